#!/usr/bin/env python3
"""Stand-in for an OpenAI-compatible chat-completions server, for trying the app on this machine,
where no language model can be had. Each reply is computed from the request it answers: the
character's name (the system message's "You are NAME.") and the last user message, cut to
max_tokens words; streamed as SSE chunks when the request asks for "stream".

    python3 stubs/chat_server.py [PORT] [--key KEY] [--models NAME,NAME]

POST .../chat/completions answers a chat; GET .../models lists the model names. With --key, a
request whose Bearer key differs gets a 401 with a JSON error. It listens on 127.0.0.1 only.
"""
import argparse
import json
import re
import time
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer


def reply_to(request):
    messages = request.get("messages") or []
    system = next((m.get("content", "") for m in messages if m.get("role") == "system"), "")
    found = re.search(r"You are (.+?)\.", system)
    name = found.group(1) if found else "The character"
    said = next((m.get("content", "") for m in reversed(messages) if m.get("role") == "user"), "")
    words = f"{name} heard you say: {said}".split()
    limit = request.get("max_tokens") or request.get("max_completion_tokens") or len(words)
    return " ".join(words[:max(1, int(limit))])


class Handler(BaseHTTPRequestHandler):
    def send_json(self, status, body):
        data = json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def authorized(self):
        if self.server.key is None or self.headers.get("Authorization", "") == f"Bearer {self.server.key}":
            return True
        self.send_json(401, {"error": {"message": "Incorrect API key provided", "type": "invalid_request_error"}})
        return False

    def do_GET(self):
        if not self.path.rstrip("/").endswith("/models"):
            return self.send_json(404, {"error": {"message": f"No route {self.path}"}})
        if self.authorized():
            self.send_json(200, {"object": "list", "data": [{"id": m, "object": "model"} for m in self.server.models]})

    def do_POST(self):
        if not self.path.rstrip("/").endswith("/chat/completions"):
            return self.send_json(404, {"error": {"message": f"No route {self.path}"}})
        if not self.authorized():
            return
        try:
            request = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        except ValueError as e:
            return self.send_json(400, {"error": {"message": f"Bad JSON: {e}"}})
        reply = reply_to(request)
        if not request.get("stream"):
            return self.send_json(200, {"object": "chat.completion", "model": request.get("model"),
                                        "choices": [{"index": 0, "message": {"role": "assistant", "content": reply},
                                                     "finish_reason": "stop"}]})
        # No length: the stream ends when the connection closes (HTTP/1.0).
        self.send_response(200)
        self.send_header("Content-Type", "text/event-stream")
        self.end_headers()
        for i, word in enumerate(reply.split(" ")):
            chunk = {"choices": [{"index": 0, "delta": {"content": word if i == 0 else " " + word}}]}
            self.wfile.write(f"data: {json.dumps(chunk)}\n\n".encode())
            self.wfile.flush()
            time.sleep(0.1)
        self.wfile.write(b"data: [DONE]\n\n")


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("port", nargs="?", type=int, default=8080)
    parser.add_argument("--key", help="the only API key accepted")
    parser.add_argument("--models", default="stub-chat,stub-chat-mini", help="comma-separated model names")
    args = parser.parse_args()
    server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
    server.key = args.key
    server.models = [m for m in args.models.split(",") if m]
    print(f"chat server stand-in on http://127.0.0.1:{args.port}/v1/chat/completions", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
