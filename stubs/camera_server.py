#!/usr/bin/env python3
"""Stand-in for the camera server: a device, not rebuilt. A TCP server on 127.0.0.1:12345 that
prints what the sketch sends: "t..." as a status, "s<name>" as a picture taken under that name.

    python3 stubs/camera_server.py
"""
import socket

server = socket.create_server(("127.0.0.1", 12345))
print("camera server on 127.0.0.1:12345", flush=True)
while True:
    connection, _ = server.accept()
    with connection:
        for data in iter(lambda: connection.recv(4096), b""):
            text = data.decode(errors="replace")
            if text.startswith("s"):
                print("picture taken:", text[1:], flush=True)
            else:
                print("status:", text[1:] if text.startswith("t") else text, flush=True)
