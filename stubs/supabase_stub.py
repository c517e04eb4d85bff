#!/usr/bin/env python3
"""Stand-in for the app's Supabase backend (PostgREST under /rest/v1/), for runs on this machine.

Serves only what the app calls, computed from data.json (read on every request, so writing a screen's
pairing code into it pairs that screen while both run); creatives come from criativos/ beside it.
Heartbeats and display logs are printed and appended to calls.log. Port: STUB_PORT (default 54321).
"""
import json, os, sys
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

HERE = os.path.dirname(os.path.abspath(__file__))
PORT = int(os.environ.get("STUB_PORT", "54321"))


def telas():
    with open(os.path.join(HERE, "data.json"), encoding="utf-8") as f:
        return json.load(f)["telas"]


class Handler(BaseHTTPRequestHandler):
    def send(self, code, body=b"", kind="application/json"):
        self.send_response(code)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(body)))
        self.end_headers()
        self.wfile.write(body)

    def do_GET(self):
        url = urlsplit(self.path)
        if url.path == "/rest/v1/telas":
            q = parse_qs(url.query)
            cols = q.get("select", ["*"])[0].split(",")
            rows = [t for t in telas() if "id" not in q or "eq." + t["id"] == q["id"][0]]
            rows = [{c: t.get(c) for c in cols} if cols != ["*"] else t for t in rows]
            return self.send(200, json.dumps(rows).encode())
        name = url.path.removeprefix("/criativos/")
        path = os.path.join(HERE, "criativos", os.path.basename(name))
        if name != url.path and os.path.isfile(path):
            with open(path, "rb") as f:
                return self.send(200, f.read(), "application/octet-stream")
        self.send(404)

    def do_POST(self):
        args = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        rpc = urlsplit(self.path).path.removeprefix("/rest/v1/rpc/")
        if rpc == "lookup_tela_por_codigo":
            ids = [t["id"] for t in telas() if t.get("codigo_pareamento") == args.get("p_codigo")]
            return self.send(200, json.dumps(ids[0]).encode() if ids else b"null")
        if rpc in ("heartbeat_tela", "registrar_exibicao"):
            line = f"{rpc} {json.dumps(args)}"
            print(line, flush=True)
            with open(os.path.join(HERE, "calls.log"), "a", encoding="utf-8") as f:
                f.write(line + "\n")
            return self.send(204)
        if rpc == "fila_da_tela":
            base = f"http://{self.headers.get('Host', f'127.0.0.1:{PORT}')}/criativos/"
            fila = next((t.get("fila", []) for t in telas() if t["id"] == args.get("p_tela_id")), [])
            slots = [{"criativo_id": s["criativo_id"], "url": base + s["arquivo"], "ext": s["ext"],
                      "duracao_s": s["duracao_s"]} for s in fila]
            return self.send(200, json.dumps(slots).encode())
        self.send(404)


if __name__ == "__main__":
    print(f"Supabase stand-in on http://127.0.0.1:{PORT}", file=sys.stderr)
    ThreadingHTTPServer(("127.0.0.1", PORT), Handler).serve_forever()
