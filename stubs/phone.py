#!/usr/bin/env python3
"""Stand-in for the phone, a device: streams made-up sensor readings of one activity over UDP.

Each packet is one CSV line of 15 fields: accelerometer x,y,z (m/s^2), nine fields that the
program ignores (sent as 0), gyroscope x,y,z (rad/s); about 50 lines a second.
Usage: python3 stubs/phone.py ACTIVITY SECONDS [HOST [PORT]]
ACTIVITY is walking, sitting, standing, lying or transitioning; HOST and PORT default to
localhost and 7777.
"""
import math
import random
import socket
import sys
import time

G = 9.81
RATE = 50
# Gravity lies along one axis of the phone in each posture.
POSTURES = {"standing": (0, G, 0), "sitting": (0, 0, G), "lying": (G, 0, 0)}


def reading(activity, t):
    """Accelerometer and gyroscope x,y,z of the activity t seconds in, before noise."""
    if activity == "walking":
        # Two steps a second bounce the upright phone along y; the thigh swings once a second.
        step = 2 * math.pi * t
        return (0, G + 3 * math.sin(2 * step), 2 * math.sin(step)), (0, 1.5 * math.cos(step), 0)
    if activity == "transitioning":
        # Turning about x at a steady pace: standing to sitting in one second, back in the next.
        rising = t % 2 > 1
        angle = math.pi / 2 * (2 - t % 2 if rising else t % 2)
        turn = -math.pi / 2 if rising else math.pi / 2
        return (0, G * math.cos(angle), G * math.sin(angle)), (turn, 0, 0)
    return POSTURES[activity], (0, 0, 0)


def main():
    if len(sys.argv) < 3 or sys.argv[1] not in ("walking", "transitioning", *POSTURES):
        sys.exit(__doc__)
    activity, seconds = sys.argv[1], float(sys.argv[2])
    address = (sys.argv[3] if len(sys.argv) > 3 else "localhost",
               int(sys.argv[4]) if len(sys.argv) > 4 else 7777)
    sock = socket.socket(socket.AF_INET, socket.SOCK_DGRAM)
    start = time.time()
    for n in range(int(seconds * RATE)):
        acc, gyro = reading(activity, n / RATE)
        fields = ([a + random.gauss(0, 0.1) for a in acc] + [0] * 9
                  + [w + random.gauss(0, 0.02) for w in gyro])
        sock.sendto((",".join("%.3f" % f for f in fields) + "\n").encode(), address)
        time.sleep(max(0, start + (n + 1) / RATE - time.time()))


if __name__ == "__main__":
    main()
