package DrataVik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class DrataVik_2Test {
    private Path dir;
    private Process program;

    // Starts the program as the README does, in a working directory holding only the template and
    // the model that the build trained, and waits until it listens on UDP port 7777.
    @Before
    public void start() throws Exception {
        dir = Files.createTempDirectory("dratavik");
        Files.copy(Paths.get("template.txt"), dir.resolve("template.txt"));
        Files.copy(Paths.get("RandomForestModel.model"), dir.resolve("RandomForestModel.model"));
        program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "DrataVik.DrataVik_2")
                .directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(dir.resolve("output.txt").toFile()).start();
        while (!output().contains("Waiting for signal...")) {
            assertTrue(output(), program.isAlive());
            Thread.sleep(100);
        }
    }

    @After
    public void stop() throws InterruptedException {
        program.destroy();
        program.waitFor();
    }

    private String output() throws IOException {
        return new String(Files.readAllBytes(dir.resolve("output.txt")));
    }

    private void stream(String activity) throws Exception {
        Process phone = new ProcessBuilder("python3", "stubs/phone.py", activity, "3").inheritIO().start();
        assertEquals(0, phone.waitFor());
    }

    // Checks that the program still runs, printed the activity, and that every log line is an epoch
    // second of this run and an activity, the last one the activity streamed last.
    private List<String> checkLog(long startSecond, String lastActivity) throws IOException {
        assertTrue(output(), program.isAlive());
        assertTrue(output(), output().contains(lastActivity + "..."));
        List<String> log = Files.readAllLines(dir.resolve("motion_log.txt"));
        long previous = startSecond - 1;
        for (String line : log) {
            assertTrue(line, line.matches("\\d+,(Walking|Sitting|Standing|Lying|Transitioning)"));
            long second = Long.parseLong(line.split(",")[0]);
            assertTrue(line, second > previous && second <= System.currentTimeMillis() / 1000);
            previous = second;
        }
        assertEquals(lastActivity, log.get(log.size() - 1).split(",")[1]);
        return log;
    }

    @Test
    public void streamedActivitiesArePrintedAndLoggedInOrder() throws Exception {
        long startSecond = System.currentTimeMillis() / 1000;
        stream("lying");
        stream("walking");
        List<String> log = checkLog(startSecond, "Walking");
        assertTrue(output(), output().contains("Lying..."));
        // Lying stands before the last line, Walking; not always first, as the first second may hold
        // only readings still rising from zero.
        assertTrue(log.toString(), log.subList(0, log.size() - 1).stream()
                .anyMatch(line -> line.endsWith(",Lying")));
    }

    @Test
    public void malformedPacketsAreSkipped() throws Exception {
        long startSecond = System.currentTimeMillis() / 1000;
        String[] packets = {"1,2,3", "0,0,0,0,0,0,0,0,0,0,0,0,0,0,zero",
                "NaN,NaN,NaN,0,0,0,0,0,0,0,0,0,NaN,NaN,NaN",
                "Infinity,Infinity,Infinity,0,0,0,0,0,0,0,0,0,Infinity,Infinity,Infinity"};
        try (DatagramSocket socket = new DatagramSocket()) {
            for (String packet : packets) {
                socket.send(new DatagramPacket(packet.getBytes(), packet.length(),
                        InetAddress.getLoopbackAddress(), 7777));
            }
        }
        stream("sitting");
        checkLog(startSecond, "Sitting");
    }
}
