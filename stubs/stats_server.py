#!/usr/bin/env python3
"""Stand-in for the anonymous stats server that Analytics posts to (the real one can't be had here).

POST /v1/ping.php with Content-Type application/json and a body as Analytics.payload builds it:
an "id" of 32 hex digits, "ev" "day" or "open", and "c" holding only the counters of
Analytics.COUNTERS, each 0-9999. Answers 200 and adds the counters to the tally kept for that id
(printed, and kept in the tally file), 400 for a body it can't take, 415 for another content type.

    python3 stubs/stats_server.py [--port 8765] [--tally target/stats-tally.json]
"""
import argparse
import json
import os
import re
from http.server import BaseHTTPRequestHandler, HTTPServer

COUNTERS = ("quiz", "ok", "bad", "parent", "forgot", "reset")


def check(body):
    """The ping's id and counters, or None for a body Analytics would not build."""
    try:
        ping = json.loads(body)
    except ValueError:
        return None
    if not isinstance(ping, dict) or ping.get("ev") not in ("day", "open"):
        return None
    pid, counts = ping.get("id"), ping.get("c")
    if not isinstance(pid, str) or not re.fullmatch(r"[0-9a-f]{32}", pid) or not isinstance(counts, dict):
        return None
    for k, n in counts.items():
        if k not in COUNTERS or type(n) is not int or not 0 <= n <= 9999:
            return None
    return pid, counts


def main():
    ap = argparse.ArgumentParser()
    ap.add_argument("--port", type=int, default=8765)
    ap.add_argument("--tally", default="target/stats-tally.json")
    args = ap.parse_args()
    tally = json.load(open(args.tally)) if os.path.exists(args.tally) else {}

    class Handler(BaseHTTPRequestHandler):
        def do_POST(self):
            body = self.rfile.read(int(self.headers.get("Content-Length") or 0))
            ctype = (self.headers.get("Content-Type") or "").split(";")[0].strip().lower()
            if self.path != "/v1/ping.php":
                return self.answer(404)
            if ctype != "application/json":
                return self.answer(415)
            ping = check(body)
            if ping is None:
                return self.answer(400)
            pid, counts = ping
            mine = tally.setdefault(pid, {k: 0 for k in COUNTERS})
            for k, n in counts.items():
                mine[k] += n
            os.makedirs(os.path.dirname(os.path.abspath(args.tally)), exist_ok=True)
            with open(args.tally, "w") as f:
                json.dump(tally, f, indent=1)
            print(f"{json.loads(body)['ev']} {pid}: {counts} -> tally {mine}", flush=True)
            self.answer(200)

        def answer(self, code):
            self.send_response(code)
            self.send_header("Content-Length", "0")
            self.end_headers()

        def log_message(self, fmt, *a):
            pass

    print(f"stats stand-in on http://127.0.0.1:{args.port}/v1/ping.php, tally in {args.tally}", flush=True)
    HTTPServer(("127.0.0.1", args.port), Handler).serve_forever()


if __name__ == "__main__":
    main()
