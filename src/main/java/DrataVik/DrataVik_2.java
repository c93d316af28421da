/*
 * Receives comma-separated sensor lines on UDP port 7777, smooths the accelerometer and gyroscope
 * values, and classifies each sample with a Weka classifier read from a serialized model file.
 * Each sample is added as one data row to the ARFF header read from template.txt, parsed into a
 * one-row dataset and evaluated, and the predicted class is taken from the confusion matrix.
 * Predictions build up until the wall-clock second changes. Then the most frequent class is
 * printed and appended with its second to motion_log.txt. The smoothing state and the prediction
 * list carry over from one loop pass to the next.
 */
package DrataVik;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.TimeUnit;

import weka.classifiers.Classifier;
import weka.classifiers.Evaluation;
import weka.core.Instances;
import weka.core.SerializationHelper;

public class DrataVik_2 {
    /**
     * Weight for the gravity low-pass filter: g keeps 30% of its previous value and takes 70% from
     * the smoothed acceleration.
     */
    final static double cutoffF = 0.3;
    /**
     * Each new reading moves its running average a tenth of the way toward it, e.g. average 0 and
     * reading 10 gives 1.
     */
    final static int smoothing = 10;

    public static void main(String[] args) throws SocketException, IOException, Exception
    {   
        DatagramSocket serverSocket = new DatagramSocket(7777);
        System.out.println("Loading database...");
   
        // Get classifier model
        Classifier classifier = (Classifier) SerializationHelper.read("RandomForestModel.model");        
            
        // One buffer is reused for every packet, so datagrams longer than 1024 bytes are cut
        // short.
        byte[] receiveData = new byte[1024];
        
        // Averages start at zero, so early outputs lag the real signal until enough samples
        // arrive.
        double accAVG[] = {0,0,0}, gyroAVG[] = {0,0,0};
        double bodyACC[] = new double[3], g[] = new double[3];
        // Zero means no second has been recorded yet.
        long sec = 0;
        
        ArrayList<Integer> motionCollector = new ArrayList<Integer>();
        
        System.out.println("Waiting for signal...");
        
        // Create file
        File file = new File ("motion_log.txt");
        if (!file.exists()) {
            file.createNewFile();
        }
        
        // Append mode keeps earlier log lines across runs.
        PrintWriter pw = new PrintWriter(new BufferedWriter(
                new FileWriter(file, true)));
        
        while ( true ){
            
            // Get data from UDP socket
            DatagramPacket receivePacket = new DatagramPacket(
                    receiveData, receiveData.length);
            serverSocket.receive(receivePacket);
            // getLength bounds the text to this packet's bytes because the reused buffer may still
            // hold a longer earlier packet. Only the first line is used.
            String[] data = new String(receivePacket.getData(), 0, receivePacket.getLength()).split("\n")[0].split(",");
            // Accelerometer fields are read from indices 0 to 2 and gyroscope fields from 12 to
            // 14, so 15 fields are needed.
            if (data.length < 15) {
                continue;
            }
            double accIn[] = new double[3], gyroIn[] = new double[3];
            boolean valid = true;
            try {
                for(int i = 0; i<3; i++) {
                    accIn[i] = Double.parseDouble(data[i]);
                    gyroIn[i] = Double.parseDouble(data[i+12]);
                    // A NaN or infinite value would stay in every later running average, so the
                    // whole sample is dropped.
                    if (Double.isNaN(accIn[i]) || Double.isInfinite(accIn[i])
                            || Double.isNaN(gyroIn[i]) || Double.isInfinite(gyroIn[i])) {
                        valid = false;
                    }
                }
            } catch (NumberFormatException e) {
                valid = false;
            }
            if (!valid) {
                continue;
            }
            // Smooth accelerometer and gyroscope readings, split gravity from body acceleration
            for(int i = 0; i<3; i++) {
                accAVG[i] += ((accIn[i]-accAVG[i])/smoothing);
                g[i] = cutoffF * g[i] + (1 - cutoffF) * accAVG[i];               
                bodyACC[i] = accAVG[i] - g[i];              
                gyroAVG[i] += ((gyroIn[i]-gyroAVG[i])/smoothing);
            }               
            
            // The twelve features must follow the template's attribute order. The trailing 1 fills
            // the class column so the row is complete.
            String templateString = generateTemplate() + accAVG[0] + "," 
                    + accAVG[1] + "," + accAVG[2] + "," 
                    + bodyACC[0] + "," + bodyACC[1] + "," + bodyACC[2] + "," 
                    + g[0] + "," + g[1] + "," + g[2] + "," 
                    + gyroAVG[0] + "," + gyroAVG[1] + "," + gyroAVG[2] + ","
                    + 1;
            
            BufferedReader reader = new BufferedReader(new StringReader(templateString));
            Instances dataset = new Instances(reader);   
            dataset.setClassIndex(dataset.numAttributes() - 1);
            
            // Match the data in the dataset with classifier model
            Evaluation eval = new Evaluation(dataset);
            // With one instance, the confusion matrix holds a single 1, in the column of the
            // predicted class.
            eval.evaluateModel(classifier, dataset);
            
            // Get current system time
            long sec_tmp = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            
            // The prediction is stored before the clock check, so the sample that starts a new
            // second still counts toward the old one.
            motionCollector.add(getPrediction(eval.confusionMatrix()[0]));      
            
            if(sec == 0) {
                sec = sec_tmp;
            }
            else {
                // If packets stop for several seconds, only one line is written, under the last
                // recorded second.
                if(sec_tmp > sec){
                    
                    int iOccur[] = new int[5];
                    
                    for(int i=0; i<5; i++){    
                        iOccur[i] = Collections.frequency(motionCollector, i);
                    }
                    
                    // Write into file motion log
                    switch (findIndexMaxValue(iOccur)) {
                        case 0:
                            System.out.println("Walking...");
                            pw.append(sec+",Walking\n");
                            break;
                        case 1:
                            System.out.println("Sitting...");
                            pw.append(sec+",Sitting\n");
                            break;
                        case 2:
                            System.out.println("Standing...");
                            pw.append(sec+",Standing\n");
                            break;
                        case 3:
                            System.out.println("Lying...");
                            pw.append(sec+",Lying\n");
                            break;
                        default:
                            System.out.println("Transitioning...");
                            pw.append(sec+",Transitioning\n");
                            break;
                    }
                    
                    // Flushing makes each second's line show up in the file at once.
                    pw.flush();
                    sec = sec_tmp;
                    motionCollector.clear();            
                }
            }            
        }
    }    

    /**
     * Returns the first of the first five columns that equals 1. If none does, it returns 4, which
     * is logged as Transitioning.
     */
    private static int getPrediction(double[] confusionMatrix) {
        for(int i=0; i<5; i++) {
            if(confusionMatrix[i] == 1)
                return i;
        }
        
        return 4;
    }

    /**
     * Strict greater-than keeps the first maximum, e.g. {2,5,5,0,1} gives 1.
     */
    private static int findIndexMaxValue(int[] array) {
        int index = 0;
        for(int i = 1; i < array.length; i++){
            if(array[i] > array[index]) {
                index = i;
            }
        }
        return index;
    }                
    
    /**
     * Every line gets a newline, so the data row appended after the header starts on its own line.
     * The file is read again on each call.
     */
    private static String generateTemplate() throws FileNotFoundException, IOException {
        String templateString = "";
        
        try (BufferedReader reader = new BufferedReader(new FileReader("template.txt"))) {
            String line;
            while ((line = reader.readLine()) != null) {
                templateString += line + "\n";
            }
        }
        
        return templateString;
    }
}
