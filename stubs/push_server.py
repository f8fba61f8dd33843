#!/usr/bin/env python3
"""Stand-in for the push-registration server, which can't be had here.

POST /fcmTokenSave takes the JSON that the app sends (token, program, comid, id, uname, gu),
keeps it by token and answers {"result_code": "E000", ...} when it carries a token and an id,
else another result_code with a message naming what is missing. GET /registrations lists what
it holds. Usage: python3 stubs/push_server.py [port]  (default 8089, the app's push_server_url)
"""
import json
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

registrations = {}


class Handler(BaseHTTPRequestHandler):
    def reply(self, body, status=200):
        data = json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        if self.path == "/registrations":
            self.reply(list(registrations.values()))
        else:
            self.reply({"result_code": "E404", "message": "not found"}, 404)

    def do_POST(self):
        if self.path != "/fcmTokenSave":
            return self.reply({"result_code": "E404", "message": "not found"}, 404)
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError:
            return self.reply({"result_code": "E400", "message": "body is not JSON"}, 400)
        missing = [key for key in ("token", "id") if not request.get(key)]
        if missing:
            return self.reply({"result_code": "E001", "message": "missing " + ", ".join(missing)})
        registrations[request["token"]] = request
        self.reply({"result_code": "E000", "message": "registered " + request["id"]})


if __name__ == "__main__":
    port = int(sys.argv[1]) if len(sys.argv) > 1 else 8089
    print(f"push stand-in on http://localhost:{port}/", flush=True)
    ThreadingHTTPServer(("localhost", port), Handler).serve_forever()
