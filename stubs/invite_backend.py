#!/usr/bin/env python3
"""Stand-in for the invite backend that BackendClient talks to; the real server can't be had here.

    python3 stubs/invite_backend.py [--port N] [--difficulty BITS] CONFIG_FILE INVITE...

Serves BackendClient's API on 127.0.0.1 and prints "listening on http://127.0.0.1:PORT" once ready
(--port 0 takes a free port). Each redeemed invite hands out CONFIG_FILE's text and a new account
token; a token mints further invites. State lives in memory only.
"""
import argparse
import hashlib
import json
import secrets
from http.server import BaseHTTPRequestHandler, HTTPServer


class Refused(Exception):
    def __init__(self, status, error):
        super().__init__(error)
        self.status = status
        self.error = error


def leading_zero_bits(digest):
    bits = 0
    for byte in digest:
        if byte:
            return bits + 8 - byte.bit_length()
        bits += 8
    return bits


class Backend:
    def __init__(self, config, invites, difficulty):
        self.config = config
        self.difficulty = difficulty
        self.invites = dict.fromkeys(invites, False)  # code -> used
        self.challenges = {}  # seed -> the invite it was issued for
        self.tokens = set()

    def check_unused(self, invite):
        if invite not in self.invites:
            raise Refused(404, "unknown invite")
        if self.invites[invite]:
            raise Refused(409, "invite already used")

    def challenge(self, body):
        invite = body.get("invite", "")
        self.check_unused(invite)
        seed = secrets.token_hex(16)
        self.challenges[seed] = invite
        return {"challenge": seed, "difficulty": self.difficulty}

    def redeem(self, body):
        invite, seed = body.get("invite", ""), body.get("challenge", "")
        self.check_unused(invite)
        if self.challenges.pop(seed, None) != invite:
            raise Refused(400, "unknown challenge")
        digest = hashlib.sha256(f"{seed}:{body.get('nonce', '')}".encode()).digest()
        if leading_zero_bits(digest) < self.difficulty:
            raise Refused(400, "proof of work not solved")
        self.invites[invite] = True
        token = secrets.token_hex(16)
        self.tokens.add(token)
        return {"config": self.config, "account_token": token}

    def mint(self, body):
        if body.get("account_token") not in self.tokens:
            raise Refused(403, "unknown account token")
        invite = secrets.token_hex(4)
        self.invites[invite] = False
        return {"invite": invite}


ROUTES = {
    "/api/v1/invite/challenge": Backend.challenge,
    "/api/v1/invite/redeem": Backend.redeem,
    "/api/v1/invite/mint": Backend.mint,
}


class Handler(BaseHTTPRequestHandler):
    def do_POST(self):
        try:
            route = ROUTES.get(self.path)
            if route is None:
                raise Refused(404, "no such endpoint")
            body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
            status, reply = 200, route(self.server.backend, body)
        except Refused as e:
            status, reply = e.status, {"error": e.error}
        except ValueError:
            status, reply = 400, {"error": "invalid JSON"}
        data = json.dumps(reply).encode()
        self.send_response(status)
        self.send_header("Content-Type", "application/json")
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)


def main():
    parser = argparse.ArgumentParser(description=__doc__.splitlines()[0])
    parser.add_argument("--port", type=int, default=8080)
    parser.add_argument("--difficulty", type=int, default=12, help="leading zero bits of proof of work")
    parser.add_argument("config", help="file holding the config JSON that a redeem hands out")
    parser.add_argument("invites", nargs="+", help="invite codes that can be redeemed")
    args = parser.parse_args()
    with open(args.config, encoding="utf-8") as f:
        config = f.read().strip()
    server = HTTPServer(("127.0.0.1", args.port), Handler)
    server.backend = Backend(config, args.invites, args.difficulty)
    print(f"listening on http://127.0.0.1:{server.server_port}", flush=True)
    server.serve_forever()


if __name__ == "__main__":
    main()
