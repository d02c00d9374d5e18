#!/usr/bin/env python3
"""Stand-in for the addon backend, an outside server: serves a catalogue JSON file on 127.0.0.1.

GET /search?q=WORDS        {"tracks": [...]}: the catalogue's tracks whose title, artist and album
                           together hold every one of the words, in catalogue order
GET /stream/ID?quality=Q   {"url", "quality"}: a URL under this server for that track at Q
                           (LOW, HIGH, LOSSLESS, HI_RES_LOSSLESS), capped at the track's best

Usage: python3 stubs/addon_server.py CATALOGUE.json PORT
"""
import json
import re
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

QUALITIES = ["LOW", "HIGH", "LOSSLESS", "HI_RES_LOSSLESS"]


def words(text):
    return re.findall(r"\w+", str(text).lower())


class Handler(BaseHTTPRequestHandler):
    def do_GET(self):
        url = urlparse(self.path)
        query = parse_qs(url.query)
        if url.path == "/search":
            asked = set(words(query.get("q", [""])[0]))
            found = [t for t in TRACKS if asked <= set(words(" ".join(str(t.get(k, "")) for k in ("title", "artist", "album"))))]
            return self.reply(200, {"tracks": found})
        if url.path.startswith("/stream/"):
            track_id = url.path[len("/stream/"):]
            track = next((t for t in TRACKS if str(t["id"]) == track_id), None)
            asked = query.get("quality", [""])[0]
            if track is None or asked not in QUALITIES:
                return self.reply(404, {"error": "no such track or quality"})
            best = QUALITIES.index(track.get("audioQuality", "LOSSLESS"))
            quality = QUALITIES[min(QUALITIES.index(asked), best)]
            host, port = self.server.server_address[:2]
            return self.reply(200, {"url": f"http://{host}:{port}/audio/{track_id}/{quality}", "quality": quality})
        self.reply(404, {"error": "not found"})

    def reply(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    with open(sys.argv[1]) as f:
        TRACKS = json.load(f)["tracks"]
    server = ThreadingHTTPServer(("127.0.0.1", int(sys.argv[2])), Handler)
    print(f"addon stand-in on http://127.0.0.1:{sys.argv[2]}", flush=True)
    server.serve_forever()
