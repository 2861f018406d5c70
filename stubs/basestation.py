#!/usr/bin/env python3
"""Stand-in for the serial base station: it is not the device and measures nothing.

It makes a pseudo-terminal, links ./COM5 to it and writes, every few seconds until stopped,
the frames that it encodes from the readings given on its command line:
  --info HEAD:BATTERY,ID:BATTERY,...   a CLUSTERINFO frame (the head first)
  --data HEAD:LIGHT:TEMPERATURE        a CLUSTERDATA frame (raw temperature)
"""
import argparse, os, pty, signal, struct, sys, termios, time, tty


def frame(kind, words):
    body = b"\0" * 7 + struct.pack("<%dH" % (len(words) + 1), kind, *words)
    if b"\x7e" in body:
        sys.exit("a value gives the byte 0x7e, which only marks a frame's ends: %s" % words)
    return b"\x7e" + body + b"\x7e"


def numbers(text):
    return [int(n) for n in text.replace(":", ",").split(",")]


parser = argparse.ArgumentParser(description="Writes base-station frames to ./COM5.")
parser.add_argument("--info", action="append", default=[], help="HEAD:BATTERY,ID:BATTERY,...")
parser.add_argument("--data", action="append", default=[], help="HEAD:LIGHT:TEMPERATURE")
parser.add_argument("--every", type=float, default=5, help="seconds between rounds")
args = parser.parse_args()

frames = []
for info in args.info:
    pairs = numbers(info)
    # CLUSTERINFO: a size in bytes of 2 + 4 per sensor, then battery and id of each sensor
    frames.append(frame(4, [2 + 2 * len(pairs)] + [w for i in range(0, len(pairs), 2) for w in (pairs[i + 1], pairs[i])]))
for data in args.data:
    frames.append(frame(5, numbers(data)))

master, slave = pty.openpty()
tty.setraw(slave)
if os.path.islink("COM5"):
    os.remove("COM5")
os.symlink(os.ttyname(slave), "COM5")
print("COM5 ->", os.ttyname(slave), flush=True)
signal.signal(signal.SIGTERM, lambda *_: sys.exit())
try:
    while True:
        time.sleep(args.every)
        termios.tcflush(slave, termios.TCIFLUSH)  # what nobody read is lost, as on a real line
        for f in frames:
            os.write(master, f)
except KeyboardInterrupt:
    pass
finally:
    os.remove("COM5")
