#!/usr/bin/env python3
"""Local stand-in for the two outside language-model servers the project calls.

Not the real services: a small HTTP server on localhost for running the server by hand.
  POST /workflow/run       plays the Coze workflow: makes total_quantity small arithmetic
                           questions of the asked type, each with its right answer.
  POST /chat/completions   plays DeepSeek chat completions: replies from the last user message.
Usage: python3 stubs/ai_standin.py PORT
"""
import json
import random
import sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer

OPERATIONS = [("+", lambda a, b: a + b), ("-", lambda a, b: a - b), ("×", lambda a, b: a * b)]
REQUIRED_INPUTS = ("type", "difficulty", "total_quantity", "knowledge_point")


def make_question(kind, difficulty, knowledge_point):
    symbol, operate = random.choice(OPERATIONS)
    a, b = sorted(random.sample(range(1, 20), 2), reverse=True)
    answer = operate(a, b)
    question = {
        "question": f"【{knowledge_point}】计算 {a} {symbol} {b} = ?",
        "answer": str(answer),
        "explanation": f"{a} {symbol} {b} 的结果是 {answer}。",
        "knowledge_point": knowledge_point,
        "difficulty": difficulty,
    }
    if kind == "选择题":
        wrong = random.sample([n for n in range(answer - 5, answer + 6) if n != answer], 3)
        options = [str(n) for n in wrong + [answer]]
        random.shuffle(options)
        question["options"] = options
    return question


def run_workflow(body):
    inputs = (body.get("parameters") or {}).get("input") or {}
    missing = [name for name in REQUIRED_INPUTS if inputs.get(name) in (None, "")]
    if missing:
        return {"code": 4000, "msg": "missing input: " + ", ".join(missing)}
    questions = [make_question(inputs["type"], inputs["difficulty"], inputs["knowledge_point"])
                 for _ in range(int(inputs["total_quantity"]))]
    return {"code": 0, "msg": "Success", "data": json.dumps({"output": questions}, ensure_ascii=False),
            "debug_url": f"http://localhost/debug/{random.randrange(10 ** 6)}"}


def chat_completion(body):
    user_messages = [m.get("content", "") for m in body.get("messages", []) if m.get("role") == "user"]
    if not user_messages:
        raise ValueError("no user message")
    asked = user_messages[-1]
    reply = f"（本地替身回答）你问的是「{asked}」，共 {len(asked)} 个字。请先说说你的思路，我们一步一步来。"
    return {"object": "chat.completion", "model": body.get("model"),
            "choices": [{"index": 0, "message": {"role": "assistant", "content": reply}, "finish_reason": "stop"}]}


ROUTES = {"/workflow/run": run_workflow, "/chat/completions": chat_completion}


class Handler(BaseHTTPRequestHandler):
    protocol_version = "HTTP/1.1"

    def read_body(self):
        if self.headers.get("Transfer-Encoding", "").lower() != "chunked":
            return self.rfile.read(int(self.headers.get("Content-Length", 0)))
        body = b""
        while (size := int(self.rfile.readline().split(b";")[0], 16)) > 0:
            body += self.rfile.read(size)
            self.rfile.readline()
        self.rfile.readline()
        return body

    def do_POST(self):
        route = next((handler for path, handler in ROUTES.items() if self.path.endswith(path)), None)
        if route is None:
            return self.reply(404, {"error": "unknown path " + self.path})
        try:
            body = json.loads(self.read_body() or b"{}")
            return self.reply(200, route(body))
        except (ValueError, TypeError, AttributeError) as error:
            return self.reply(400, {"error": str(error)})

    def reply(self, status, payload):
        data = json.dumps(payload, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


if __name__ == "__main__":
    if len(sys.argv) != 2:
        sys.exit(__doc__)
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
