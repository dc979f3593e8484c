#!/usr/bin/env python3
"""STAND-IN SERVER (not the real services). One local HTTP server that plays every outside server
the app talks to, so the app can be run and tested on a machine without those servers:

- the cloud backup API that CloudApi calls (/v1/auth/..., /v1/data, /v1/account); the SMS code it
  "sends" is printed to stdout instead of texted;
- the holiday sources of HolidayRepository, answered from the holiday-cn style files in --holidays;
- the update manifest /update.json and the package it names (--apk), with its real SHA-256;
- the weather service of WeatherRepository (/v1/search, /v1/forecast), answered from --places.

Every reply is computed from the request and the server's data. Point the app at it with the system
property xunshan.endpoint=http://127.0.0.1:PORT. Start: python3 stubs/server.py [--port 8765]
"""
import argparse, datetime, hashlib, json, math, os, random, secrets, sys, threading
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import urlparse, parse_qs

HERE = os.path.dirname(os.path.abspath(__file__))
ROOT = os.path.dirname(HERE)

p = argparse.ArgumentParser()
p.add_argument("--port", type=int, default=8765)
p.add_argument("--holidays", default=os.path.join(ROOT, "src/main/assets/holidays"))
p.add_argument("--places", default=os.path.join(HERE, "places.json"))
p.add_argument("--apk", default=os.path.join(ROOT, "target/xunshan.apk"))
p.add_argument("--version-code", type=int, default=81)
p.add_argument("--version-name", default="0.8.1")
p.add_argument("--down", action="append", default=[], help="path prefix that answers 503, to play a failing source")
args = p.parse_args()

lock = threading.Lock()
codes = {}      # phone -> code sent
tokens = {}     # token -> phone
data = {}       # phone -> list of revisions, newest last


def now_iso():
    return datetime.datetime.now(datetime.timezone.utc).strftime("%Y-%m-%dT%H:%M:%SZ")


def holidays(year):
    path = os.path.join(args.holidays, f"{year}.json")
    if not os.path.exists(path):
        return None
    with open(path, encoding="utf-8") as f:
        return json.load(f)


class Handler(BaseHTTPRequestHandler):
    def log_message(self, fmt, *a):
        sys.stderr.write("stub: " + fmt % a + "\n")

    def send(self, status, body, ctype="application/json; charset=utf-8"):
        raw = body if isinstance(body, bytes) else json.dumps(body, ensure_ascii=False).encode()
        self.send_response(status)
        self.send_header("Content-Type", ctype)
        self.send_header("Content-Length", str(len(raw)))
        self.end_headers()
        self.wfile.write(raw)

    def error(self, status, code, message, **extra):
        self.send(status, {"error": dict({"code": code, "message": message}, **extra)})

    def body(self):
        n = int(self.headers.get("Content-Length") or 0)
        try:
            return json.loads(self.rfile.read(n) or b"{}")
        except ValueError:
            return None

    def phone(self):
        auth = self.headers.get("Authorization", "")
        return tokens.get(auth[7:]) if auth.startswith("Bearer ") else None

    def do_GET(self):
        self.route("GET")

    def do_POST(self):
        self.route("POST")

    def do_PUT(self):
        self.route("PUT")

    def do_DELETE(self):
        self.route("DELETE")

    def route(self, method):
        url = urlparse(self.path)
        path, query = url.path, parse_qs(url.query)
        if any(path.startswith(d) for d in args.down):
            return self.send(503, {"error": True, "reason": "服务暂时不可用（stand-in --down）"})
        with lock:
            if path.startswith("/v1/auth/") or path in ("/v1/data", "/v1/account"):
                return self.cloud(method, path, query)
        if method != "GET":
            return self.send(405, {"error": {"code": "METHOD", "message": "method not allowed"}})
        parts = path.strip("/").split("/")
        if path.startswith("/v1/holidays/"):
            return self.jiejiari(parts[-1])
        if path.startswith("/holidays/year/"):
            return self.apisbo(parts[-1])
        if "holiday-cn" in path and path.endswith(".json"):
            doc = holidays(parts[-1][:-5])
            return self.send(200, doc) if doc else self.send(404, {"message": "Not Found"})
        if path == "/update.json":
            return self.update_manifest()
        if path == "/" + os.path.basename(args.apk):
            with open(args.apk, "rb") as f:
                return self.send(200, f.read(), "application/vnd.android.package-archive")
        if path == "/v1/search":
            return self.geocode(query)
        if path == "/v1/forecast":
            return self.forecast(query)
        self.send(404, {"error": {"code": "NOT_FOUND", "message": path}})

    # ---- cloud ----
    def cloud(self, method, path, query):
        body = self.body() if method in ("POST", "PUT") else {}
        if body is None:
            return self.error(400, "BAD_JSON", "请求格式错误")
        if path == "/v1/auth/sms/send" and method == "POST":
            phone = str(body.get("phone", ""))
            if len(phone) != 11 or not phone.isdigit():
                return self.error(400, "PHONE_INVALID", "手机号不正确")
            codes[phone] = "%06d" % random.randint(0, 999999)
            print(f"SMS code for {phone}: {codes[phone]}", flush=True)
            return self.send(200, {"ok": True})
        if path == "/v1/auth/sms/login" and method == "POST":
            phone, code = str(body.get("phone", "")), str(body.get("code", ""))
            if not phone or codes.get(phone) != code:
                return self.error(401, "CODE_INVALID", "验证码错误或已过期")
            del codes[phone]
            token = secrets.token_hex(16)
            tokens[token] = phone
            return self.send(200, {"token": token, "phone": phone})
        phone = self.phone()
        if phone is None:
            return self.error(401, "UNAUTHORIZED", "登录已失效，请重新登录")
        if path == "/v1/auth/logout" and method == "POST":
            for t in [t for t, ph in tokens.items() if ph == phone and "Bearer " + t == self.headers.get("Authorization")]:
                del tokens[t]
            return self.send(200, {"ok": True})
        if path == "/v1/account" and method == "DELETE":
            data.pop(phone, None)
            for t in [t for t, ph in tokens.items() if ph == phone]:
                del tokens[t]
            return self.send(200, {"ok": True})
        revisions = data.get(phone, [])
        if path == "/v1/data" and method == "GET":
            index = -2 if query.get("previous") == ["1"] else -1
            if len(revisions) < -index:
                return self.error(404, "DATA_EMPTY", "云端还没有数据")
            return self.send(200, revisions[index])
        if path == "/v1/data" and method == "PUT":
            payload, meta = body.get("payload"), body.get("meta") or {}
            if not isinstance(payload, dict):
                return self.error(400, "PAYLOAD_INVALID", "数据格式错误")
            current = revisions[-1] if revisions else None
            if current and not body.get("force") and body.get("base_revision") != current["revision"]:
                return self.error(409, "REVISION_CONFLICT", "云端数据已被其他设备更新", conflict={
                    "revision": current["revision"], "updated_at": current["updated_at"],
                    "bytes": current["summary"]["bytes"], "meta": current["summary"]["meta"]})
            size = len(json.dumps(payload, ensure_ascii=False).encode())
            entry = {"revision": (current["revision"] if current else 0) + 1, "updated_at": now_iso(),
                     "summary": {"bytes": size, "meta": {"groups": meta.get("groups", 0), "alarms": meta.get("alarms", 0)}},
                     "payload": payload}
            data[phone] = (revisions + [entry])[-2:]
            return self.send(200, {"revision": entry["revision"], "updated_at": entry["updated_at"]})
        return self.error(405, "METHOD", "method not allowed")

    # ---- holidays ----
    def jiejiari(self, year):
        doc = holidays(year)
        if not doc:
            return self.send(404, {"detail": "not found"})
        self.send(200, {d["date"]: {"date": d["date"], "name": d["name"], "isOffDay": d["isOffDay"]} for d in doc["days"]})

    def apisbo(self, year):
        doc = holidays(year)
        if not doc:
            return self.send(200, {"code": 404, "msg": "no data", "data": []})
        self.send(200, {"code": 0, "data": [{"date": d["date"], "name": d["name"],
                                            "type": "holiday" if d["isOffDay"] else "workday"} for d in doc["days"]]})

    # ---- update ----
    def update_manifest(self):
        if not os.path.exists(args.apk):
            return self.send(404, {"message": "no package"})
        with open(args.apk, "rb") as f:
            sha = hashlib.sha256(f.read()).hexdigest()
        self.send(200, {"versionCode": args.version_code, "versionName": args.version_name,
                        "apkUrl": "https://updates.example/" + os.path.basename(args.apk), "sha256": sha,
                        "changelog": f"版本 {args.version_name}", "force": False})

    # ---- weather ----
    def places(self):
        with open(args.places, encoding="utf-8") as f:
            return json.load(f)

    def geocode(self, query):
        name = (query.get("name") or [""])[0].strip()
        count = int((query.get("count") or ["10"])[0])
        found = [pl for pl in self.places() if name and (name in pl["name"] or pl["name"] in name)][:count]
        out = {"generationtime_ms": 0.1}
        if found:
            out["results"] = [{"name": pl["name"], "admin1": pl["admin1"], "latitude": pl["latitude"],
                               "longitude": pl["longitude"], "country": "中国"} for pl in found]
        self.send(200, out)

    def forecast(self, query):
        try:
            lat, lon = float(query["latitude"][0]), float(query["longitude"][0])
        except (KeyError, ValueError):
            return self.send(400, {"error": True, "reason": "Parameter latitude and longitude required"})
        if not (-90 <= lat <= 90 and -180 <= lon <= 180):
            return self.send(400, {"error": True, "reason": "Latitude must be in range of -90 to 90°."})
        pl = min(self.places(), key=lambda x: math.hypot(x["latitude"] - lat, x["longitude"] - lon))
        self.send(200, {"latitude": lat, "longitude": lon,
                        "current": {"temperature_2m": pl["temp"], "relative_humidity_2m": pl["humidity"],
                                    "weather_code": pl["code"], "wind_speed_10m": pl["wind"]},
                        "daily": {"temperature_2m_max": [pl["max"]], "temperature_2m_min": [pl["min"]]}})


server = ThreadingHTTPServer(("127.0.0.1", args.port), Handler)
print(f"stand-in server listening on http://127.0.0.1:{server.server_address[1]}", flush=True)
server.serve_forever()
