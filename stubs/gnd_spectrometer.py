#!/usr/bin/env python3
"""Stand-in for the GND station's STS spectrometer: a device, not rebuilt, only answered.

Opens a pseudo-terminal, links its name at the path given on the command line and prints that
path; type it into the Config GND field. It reads the 64-byte binary messages that the sketch
writes (C1 C0 first, message type at bytes 8..11 little-endian, immediate data length at byte 23,
immediate data from byte 24, C5 C4 C3 C2 last) and answers as the sketch reads them.

    python3 stubs/gnd_spectrometer.py /tmp/gnd
"""
import math
import os
import struct
import sys
import time
import tty

PIXELS = 1024
DARK = 1500          # dark offset in counts
GAIN = 0.04          # counts per microsecond of integration time at the lamp's peak
SET_BAUD, SET_IT, GET_TEMP, GET_SPECTRUM = 0x00000810, 0x00110010, 0x00400001, 0x00101000


def open_link(path):
    """Opens a pseudo-terminal, links its name at path and keeps its far side open, so that the
    program can close and reopen the port. Returns the master side."""
    master, slave = os.openpty()
    tty.setraw(slave)
    if os.path.lexists(path):
        os.remove(path)
    os.symlink(os.ttyname(slave), path)
    open_link.keep = slave
    print(path, flush=True)
    return master


def counts(integration_time, share=1.0):
    """A spectrum: the dark offset plus a smooth lamp-like shape scaled by the integration time
    (in microseconds) and by the share of the lamp's light, capped at 16383."""
    return [min(16383, int(DARK + share * GAIN * integration_time
                           * math.exp(-((p - 600) / 260.0) ** 2))) for p in range(PIXELS)]


def temperature():
    return 24.0 + 0.5 * math.sin(time.time() / 60.0)


def message(kind, immediate=b""):
    head = b"\xc1\xc0\x00\x10" + bytes(4) + struct.pack("<I", kind) + bytes(11)
    return head + bytes([len(immediate)]) + immediate.ljust(16, b"\0") + bytes(20) + b"\xc5\xc4\xc3\xc2"


def spectrum_reply(integration_time):
    time.sleep(integration_time / 1e6)
    header = b"\xc1\xc0\x00\x10" + bytes(4) + struct.pack("<I", GET_SPECTRUM) + bytes(28) \
        + struct.pack("<I", 2 * PIXELS + 20)
    return header + struct.pack("<%dH" % PIXELS, *counts(integration_time)) + bytes(16) \
        + b"\xc5\xc4\xc3\xc2"


def main():
    port = open_link(sys.argv[1] if len(sys.argv) > 1 else "/tmp/gnd")
    integration_time = 1000
    pending = b""
    while True:
        pending += os.read(port, 4096)
        while len(pending) >= 2 and pending[:2] != b"\xc1\xc0":
            pending = pending[1:]
        while len(pending) >= 64 and pending[:2] == b"\xc1\xc0":
            msg, pending = pending[:64], pending[64:]
            kind = struct.unpack("<I", msg[8:12])[0]
            data = msg[24:24 + msg[23]]
            if kind == SET_IT:
                integration_time = struct.unpack("<I", data)[0]
                print("IT", integration_time, "us", flush=True)
            elif kind == SET_BAUD:
                print("baud rate", struct.unpack("<I", data)[0], flush=True)
            elif kind == GET_TEMP:
                os.write(port, message(GET_TEMP, struct.pack("<f", temperature())))
            elif kind == GET_SPECTRUM:
                os.write(port, spectrum_reply(integration_time))
                print("spectrum at IT", integration_time, "us", flush=True)


if __name__ == "__main__":
    main()
