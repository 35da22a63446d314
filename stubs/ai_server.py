#!/usr/bin/env python3
"""A stand-in for the app's AI service, for running and testing the app on this machine.

It speaks the request and reply shapes that the README gives for AiClient and keeps a knowledge
store: the entries in knowledge.json beside it, plus what contributions add while it runs. It
answers a question from the entry that matches it best, learns contributed answers, and reports an
update when the caller's version code is older than its own. For the join screen it chats from the
same store, reports on it, opens the shared codes in shared_codes.json and reviews uploads.

    python3 stubs/ai_server.py [--port 8765] [--version-code 4] [--version-name 1.0.3]
"""
import argparse
import json
import os
import re
import threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

HERE = os.path.dirname(os.path.abspath(__file__))
CONTRIBUTED = "胶易开放共创库"
MATCH_THRESHOLD = 0.25


def grams(text):
    """Character bigrams of the text's letters and digits: the unit questions are compared in."""
    chars = [c for c in text.lower() if c.isalnum()]
    return {a + b for a, b in zip(chars, chars[1:])} or set(chars)


def similarity(a, b):
    ga, gb = grams(a), grams(b)
    return len(ga & gb) / len(ga | gb) if ga and gb else 0.0


class Knowledge:
    def __init__(self, entries):
        self.entries = entries
        self.lock = threading.Lock()

    def best(self, question, topic=""):
        """The entry whose question matches best, among those of the topic or source when one is given."""
        entries = [e for e in self.entries if not topic or topic in (e.get("topic"), e.get("source"))]
        scored = [(similarity(question, e["question"]), e) for e in entries]
        score, entry = max(scored, key=lambda item: item[0], default=(0.0, None))
        return entry if score >= MATCH_THRESHOLD else None

    def ask(self, question, topic=""):
        with self.lock:
            entry = self.best(question, topic)
            if entry is None:
                return {"answer": "胶易还不知道这个问题。知道的话，点回答下的“补充”教教胶易。",
                        "source": "", "suggestions": []}
            related = sorted(
                (e for e in self.entries if e is not entry),
                key=lambda e: (e.get("topic") != entry.get("topic"), -similarity(e["question"], entry["question"])),
            )
            suggestions = [e["question"] for e in related
                           if e.get("topic") == entry.get("topic") or similarity(e["question"], entry["question"]) > 0][:3]
            return {"answer": entry["answer"], "source": entry["source"], "suggestions": suggestions}

    def report(self):
        with self.lock:
            learned = sum(e["source"] == CONTRIBUTED for e in self.entries)
        if learned == 0:
            return {"kind": "guide", "title": "开放共创指南",
                    "text": f"知识库有 {len(self.entries)} 条，还没有共创内容：在回答下点“补充”，写下你知道的。"}
        return {"kind": "summary", "title": "共创进度",
                "text": f"知识库有 {len(self.entries)} 条，其中 {learned} 条来自开放共创。"}

    def review(self, text):
        """Why an upload can't be taken: too short, a phone number in it, or what the store already says."""
        reasons = []
        if len(text.strip()) < 10:
            reasons.append(f"内容太短（{len(text.strip())} 字），至少 10 字")
        if re.search(r"1\d{10}", text):
            reasons.append("请不要写手机号")
        with self.lock:
            if any(similarity(text, e["answer"]) >= 0.8 for e in self.entries):
                reasons.append("和已有内容重复")
        return reasons

    def learn(self, question, answer):
        with self.lock:
            entry = self.best(question)
            if entry is not None and similarity(question, entry["question"]) == 1.0:
                entry.update(answer=answer, source=CONTRIBUTED)
            else:
                self.entries.append({"question": question, "topic": "共创", "source": CONTRIBUTED, "answer": answer})


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body):
        data = json.dumps(body, ensure_ascii=False).encode("utf-8")
        self.send_response(status)
        self.send_header("Content-Type", "application/json; charset=utf-8")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def chat(self, body):
        """Answers from the store within the source sent; a short follow-up that matches nothing on
        its own is read together with the last question of the turns sent."""
        text = str(body.get("text", "")).strip()
        if not text:
            return self.reply(400, {"error": "问题是空的"})
        knowledge = self.server.knowledge
        source = str(body.get("sourceId", "")).strip()
        answer = knowledge.ask(text, source)
        turns = [t.get("user", "") for t in body.get("turns") or [] if t.get("user")]
        if not answer["source"] and turns and len(text) <= 6:
            answer = knowledge.ask(turns[-1] + text, source)
        local = self.server.settings.local_brain
        self.reply(200, {
            "text": answer["answer"], "url": answer["source"], "terminal": not answer["source"],
            "suggestions": answer["suggestions"],
            "status": {"message": f"胶易服务在线，知识库 {len(knowledge.entries)} 条", "localFirst": local},
        })

    def do_GET(self):
        url = urlparse(self.path)
        settings = self.server.settings
        if url.path == "/api/update":
            code = int(parse_qs(url.query).get("versionCode", ["0"])[0])
            update = None
            if code < settings.version_code:
                update = {"versionName": settings.version_name, "notes": settings.notes,
                          "pageUrl": f"http://127.0.0.1:{settings.port}/download"}
            self.reply(200, {"update": update})
        elif url.path == "/api/view":
            self.reply(200, {"report": self.server.knowledge.report()})
        elif url.path == "/download":
            self.reply(200, {"versionName": settings.version_name, "notes": settings.notes})
        else:
            self.reply(404, {"error": "没有这个接口"})

    def do_POST(self):
        length = int(self.headers.get("Content-Length", 0))
        try:
            body = json.loads(self.rfile.read(length) or b"{}")
        except ValueError:
            return self.reply(400, {"error": "请求格式不对"})
        knowledge = self.server.knowledge
        path = urlparse(self.path).path
        if path == "/api/ask":
            question = str(body.get("question", "")).strip()
            if not question:
                return self.reply(400, {"error": "问题是空的"})
            answer = knowledge.ask(question)
            answer["localBrainAvailable"] = self.server.settings.local_brain
            self.reply(200, answer)
        elif path == "/api/chat":
            self.chat(body)
        elif path == "/api/open-shared-code":
            code = self.server.codes.get(str(body.get("code", "")).strip())
            if code is None:
                return self.reply(404, {"error": "没有这个共创码"})
            self.reply(200, code)
        elif path == "/api/pro-upload":
            reasons = knowledge.review(str(body.get("text", "")))
            self.reply(200, {"accepted": not reasons, "reasons": reasons})
        elif path == "/api/contribute":
            content = str(body.get("content", "")).strip()
            context = body.get("context") or []
            questions = [t.get("text", "") for t in context if t.get("role") == "user"]
            if not content or not questions:
                return self.reply(400, {"error": "补充需要内容和它补充的问题"})
            knowledge.learn(questions[-1], content)
            self.reply(200, {"answer": f"谢谢补充！以后再问“{questions[-1]}”，胶易会这样回答：{content}",
                             "autoApplied": True, "status": "learned"})
        else:
            self.reply(404, {"error": "没有这个接口"})

    def log_message(self, format, *args):
        pass


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8765)
    parser.add_argument("--version-code", type=int, default=4, help="the newest app version code")
    parser.add_argument("--version-name", default="1.0.3")
    parser.add_argument("--notes", default="回答更快，支持更多胶州本地问题")
    parser.add_argument("--no-local-brain", dest="local_brain", action="store_false",
                        help="report that the local brain does not answer")
    settings = parser.parse_args()
    with open(os.path.join(HERE, "knowledge.json"), encoding="utf-8") as f:
        entries = json.load(f)
    server = ThreadingHTTPServer(("127.0.0.1", settings.port), Handler)
    server.settings = settings
    server.knowledge = Knowledge(entries)
    with open(os.path.join(HERE, "shared_codes.json"), encoding="utf-8") as f:
        server.codes = json.load(f)
    print(f"AI service stand-in on http://127.0.0.1:{settings.port}/", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
