#!/usr/bin/env python3
"""Stand-in for the AIR station on the drone: a device, not rebuilt, only answered.

Opens a pseudo-terminal, links its name at the first path on the command line and prints that
path; type it into the Config AIR field. It answers the sketch's text lines as the station does:
"c" -> "echo"; "I <us>" -> "IT=<us>"; "S" -> a line of 50 counts and temperature, IT and spectrum
number; "m <time>" -> the same line, after appending the spectrum (header and 1024 counts) to
SPEC.CSV, at the second path on the command line (measurements/SPEC.CSV when none is given).
Each line typed on its standard input is sent as it is, e.g. "TRG" as the autopilot sends it.

    python3 stubs/air_station.py /tmp/air measurements/SPEC.CSV
"""
import os
import sys
import threading
import time

from gnd_spectrometer import counts, open_link, temperature

REFLECTED = 0.3      # the share of the lamp's light that reaches the AIR station


def main():
    port = open_link(sys.argv[1] if len(sys.argv) > 1 else "/tmp/air")
    record = sys.argv[2] if len(sys.argv) > 2 else os.path.join("measurements", "SPEC.CSV")
    send = lambda line: os.write(port, (line + "\n").encode())
    threading.Thread(target=lambda: [send(l.rstrip("\n")) for l in sys.stdin], daemon=True).start()
    integration_time, number, pending = 1000, 0, b""
    while True:
        pending += os.read(port, 4096)
        while b"\n" in pending:
            line, pending = pending.split(b"\n", 1)
            line = line.decode(errors="replace").strip()
            print(">", line, flush=True)
            if line == "c":
                send("echo")
            elif line.startswith("I "):
                integration_time = int(line[2:])
                send("IT=%d" % integration_time)
            elif line == "S" or line.startswith("m "):
                time.sleep(integration_time / 1e6)
                spectrum, temp = counts(integration_time, REFLECTED), temperature() - 3
                if line.startswith("m "):
                    os.makedirs(os.path.dirname(record) or ".", exist_ok=True)
                    with open(record, "a") as f:
                        f.write("%s; temp=;%.2f;IT = ;%d;spec num=;%d\n" % (line[2:], temp, integration_time, number))
                        f.write("".join("%d;" % c for c in spectrum) + "\n")
                send(";".join(str(c) for c in spectrum[0:1000:20]) + ";%.2f;%d;%d" % (temp, integration_time, number))
                number += 1


if __name__ == "__main__":
    main()
