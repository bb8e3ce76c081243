#!/usr/bin/env python3
"""Stand-in for the app's session server (not the real one), for runs and tests on this machine:
sessions in memory, straight routes through the controls, progress through the gates, place search
over places.json and one-colour tiles, on 127.0.0.1 only.  Usage: python3 stubs/server.py PORT"""
import json, math, os, random, string, struct, sys, time, uuid, zlib
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlparse

COLORS = ["#ff5a5f", "#3fa7ff", "#ffd23f", "#7bd389", "#c47dff", "#ff9f1c"]
PLACES = json.load(open(os.path.join(os.path.dirname(__file__), "places.json")))
sessions = {}


def now():
    return int(time.time() * 1000)


def metres(a, b):
    la, lb = math.radians(a["lat"]), math.radians(b["lat"])
    h = math.sin((lb - la) / 2) ** 2 + math.cos(la) * math.cos(lb) * math.sin(math.radians(b["lng"] - a["lng"]) / 2) ** 2
    return 2 * 6371000 * math.asin(math.sqrt(min(h, 1)))


def chunk(kind, data):
    return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))


TILE = b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 256, 256, 8, 2, 0, 0, 0)) + chunk(b"IDAT", zlib.compress((b"\0" + bytes((222, 226, 214)) * 256) * 256)) + chunk(b"IEND", b"")


def add_player(session, name):
    player = {"id": uuid.uuid4().hex[:12], "name": name, "color": COLORS[len(session["players"]) % len(COLORS)],
              "point": None, "speed": None, "accuracy": None, "updatedAt": now(), "demo": False, "progress": None}
    session["players"].append(player)
    return player["id"]


def lay(route):
    controls = [{"lat": float(c["lat"]), "lng": float(c["lng"])} for c in route["controls"]]
    distance = sum(metres(a, b) for a, b in zip(controls, controls[1:]))
    return {"name": route.get("name", "Route"), "distance": distance, "duration": distance / (50 / 3.6), "points": controls,
            "controls": controls, "mode": route.get("mode", "convoy"), "laps": int(route.get("laps", 1)),
            "path": route.get("path", "roads"), "gates": controls}


def record(session, player):
    """Reaching gates[next] (within 40 m) passes it; the last gate ends a lap, the last lap the drive."""
    route, point = session["route"], player["point"]
    progress = player["progress"] or {"laps": 0, "next": 0, "startedAt": None, "finishedAt": None, "passedAt": None}
    if not route or progress["finishedAt"] or metres(point, route["gates"][progress["next"]]) > 40:
        return
    t = now()
    if progress["startedAt"] is None:
        progress["startedAt"] = max(t, session["startsAt"] or 0)
    progress["passedAt"] = t
    if progress["next"] < len(route["gates"]) - 1:
        progress["next"] += 1
    else:
        progress["laps"] += 1
        progress["next"] = 1
        if progress["laps"] >= route["laps"]:
            progress["finishedAt"] = t
    player["progress"] = progress


class Handler(BaseHTTPRequestHandler):
    def reply(self, status, body, kind="application/json"):
        data = body if isinstance(body, bytes) else json.dumps(body).encode()
        self.send_response(status)
        self.send_header("Content-Type", kind)
        self.send_header("Content-Length", str(len(data)))
        self.end_headers()
        self.wfile.write(data)

    def view(self, session, **extra):
        self.reply(200, dict(extra, session=dict(session, serverTime=now())))

    def do_GET(self):
        url = urlparse(self.path)
        parts = url.path.strip("/").split("/")
        if parts[0] == "tiles" and len(parts) == 4:
            return self.reply(200, TILE, "image/png")
        if parts == ["search"]:
            q = parse_qs(url.query).get("q", [""])[0].strip().lower()
            return self.reply(200, [p for p in PLACES if q and q in p["name"].lower()])
        if len(parts) == 2 and parts[0] == "sessions" and parts[1] in sessions:
            return self.view(sessions[parts[1]])
        self.reply(404, {"error": "Not found"})

    def do_POST(self):
        parts = urlparse(self.path).path.strip("/").split("/")
        body = json.loads(self.rfile.read(int(self.headers.get("Content-Length", 0))) or b"{}")
        if parts == ["sessions"]:
            code = "".join(random.choice(string.ascii_uppercase) for _ in range(4))
            session = sessions[code] = {"code": code, "hostId": "", "startsAt": None, "routeVersion": 0, "demo": False, "route": None, "players": []}
            session["hostId"] = add_player(session, body.get("name", "Driver"))
            return self.view(session, playerId=session["hostId"])
        if len(parts) != 3 or parts[0] != "sessions":
            return self.reply(404, {"error": "Not found"})
        session = sessions.get(parts[1])
        if session is None:
            return self.reply(404, {"error": "No session " + parts[1]})
        if parts[2] == "join":
            return self.view(session, playerId=add_player(session, body.get("name", "Driver")))
        player = next((p for p in session["players"] if p["id"] == body.get("playerId")), None)
        if player is None:
            return self.reply(403, {"error": "Not in this session"})
        if parts[2] == "location":
            player.update(point={"lat": body["lat"], "lng": body["lng"]}, speed=body.get("speed"), accuracy=body.get("accuracy"), updatedAt=now())
            record(session, player)
        elif parts[2] in ("route", "start") and player["id"] != session["hostId"]:
            return self.reply(403, {"error": "Only the host can do that"})
        elif parts[2] == "route":
            session.update(route=lay(body["route"]), routeVersion=session["routeVersion"] + 1, startsAt=None)
            for p in session["players"]:
                p["progress"] = None
        elif parts[2] == "start":
            session["startsAt"] = now() + 10_000
        else:
            return self.reply(404, {"error": "Not found"})
        self.view(session)


if __name__ == "__main__":
    ThreadingHTTPServer(("127.0.0.1", int(sys.argv[1])), Handler).serve_forever()
