#!/usr/bin/env python3
"""Stand-in for the fleet web service and the reverse address look-up that the app calls; not the
real services. It serves, over HTTPS, the customers, vehicles, alarms, routes and places of
data.json beside it, each vehicle driving its route every day.

usage: server.py CERT KEY [PARENT_PID]   (listens on 127.0.0.1:443; ends with PARENT_PID)
"""
import datetime
import hashlib
import http.server
import json
import math
import os
import secrets
import ssl
import sys
import threading
import time
import urllib.parse
from xml.sax.saxutils import escape

DATA = json.load(open(os.path.join(os.path.dirname(os.path.abspath(__file__)), "data.json"), encoding="utf-8"))
TOKENS = {}      # (customer, user) -> token handed out and not yet used
SESSIONS = {}    # session id -> customer
ACCEPTED = {}    # alarm id -> notice given when it was accepted
LOCK = threading.Lock()


def md5hex(text):
    return hashlib.md5(text.encode("utf-8")).hexdigest()


def error(text, code=None):
    err = {"global": text}
    if code:
        err["code"] = code
    return {"err": err}


def position(vehicle_id, now):
    """The last point of the vehicle's route at or before now, dated; yesterday's last one early on."""
    route = DATA["routes"].get(vehicle_id)
    if not route:
        return None
    clock = now.strftime("%H:%M:%S")
    passed = [p for p in route if p[0] <= clock]
    day = now.date() if passed else now.date() - datetime.timedelta(days=1)
    t, lat, lon = (passed or route)[-1]
    return datetime.datetime.combine(day, datetime.time.fromisoformat(t)), lat, lon


def time_diff(seconds):
    minutes = int(seconds // 60)
    return f"{minutes} min" if minutes < 60 else f"{minutes // 60} godz. {minutes % 60} min"


def open_alarms(customer):
    return [a for a in DATA["alarms"] if a["customer"] == customer and a["id"] not in ACCEPTED]


def vehicles(customer):
    now = datetime.datetime.now().replace(microsecond=0)
    alarms = open_alarms(customer)
    result = []
    for vehicle in DATA["customers"][customer]["vehicles"]:
        v = dict(vehicle)
        pos = position(v["id"], now)
        if pos:
            v["dt"] = pos[0].strftime("%Y-%m-%d %H:%M:%S")
            v["lat"], v["lon"] = pos[1], pos[2]
            v["dd"] = time_diff((now - pos[0]).total_seconds())
        else:
            v["dt"] = v["lat"] = v["lon"] = None
        v["an"] = sum(1 for a in alarms if a["regno"] == v["regno"])
        result.append(v)
    return result


def login_gettoken(form):
    customer, user = form.get("clogin", ""), form.get("ulogin", "")
    if user not in DATA["customers"].get(customer, {}).get("users", {}):
        return error("Nieznany klient lub użytkownik"), None
    token = secrets.token_hex(16)
    TOKENS[(customer, user)] = token
    return {"token": token}, None


def login(form):
    customer, user = form.get("clogin", ""), form.get("ulogin", "")
    token = TOKENS.pop((customer, user), None)
    password = DATA["customers"].get(customer, {}).get("users", {}).get(user)
    if token is None or password is None:
        return error("Brak żądania logowania"), None
    if form.get("code") != md5hex(token + customer + user + md5hex(password)):
        return error("Błędne hasło", "bad_password"), None
    session = secrets.token_hex(16)
    SESSIONS[session] = customer
    return {"ok": "1"}, session


def monit(form, customer):
    return {"m": vehicles(customer)}


def alarms_monit(form, customer):
    today = datetime.date.today().isoformat()
    listed = []
    for alarm in open_alarms(customer):
        a = {k: v for k, v in alarm.items() if k != "customer"}
        a["fdt"], a["tdt"] = today + " " + alarm["fdt"], today + " " + alarm["tdt"]
        listed.append(a)
    return {"alarms": listed}


def alarms_accept(form, customer):
    alarm_id = form.get("alarms", "")
    if not any(a["id"] == alarm_id for a in open_alarms(customer)):
        return {"err": f"Nie znaleziono alarmu {alarm_id} do akceptacji"}
    ACCEPTED[alarm_id] = form.get("description", "")
    return {}


def route(form, customer):
    owned = {v["id"] for v in DATA["customers"][customer]["vehicles"]}
    vehicle_id, begin, end = form.get("id", ""), form.get("from_date", ""), form.get("to_date", "")
    if vehicle_id not in owned or len(begin) < 10:
        return {"points": []}
    dated = [(begin[:10] + " " + t, lat, lon) for t, lat, lon in DATA["routes"].get(vehicle_id, [])]
    return {"points": [{"dt": dt, "lat": lat, "lon": lon} for dt, lat, lon in dated if begin <= dt <= end]}


def reverse(query):
    lat, lon = float(query["lat"][0]), float(query["lon"][0])
    scale = math.cos(math.radians(lat))
    place = min(DATA["places"], key=lambda p: (p["lat"] - lat) ** 2 + ((p["lon"] - lon) * scale) ** 2)
    # nothing known within about 50 km: the look-up finds no address
    if (place["lat"] - lat) ** 2 + ((place["lon"] - lon) * scale) ** 2 > 0.2:
        return '<?xml version="1.0" encoding="UTF-8"?>\n<reversegeocode><error>Unable to geocode</error></reversegeocode>\n'
    parts = "".join(f"<{k}>{escape(str(place[k]))}</{k}>" for k in ("road", "village", "town", "city", "postcode", "country_code") if k in place)
    return ('<?xml version="1.0" encoding="UTF-8"?>\n<reversegeocode>'
            f'<result lat="{place["lat"]}" lon="{place["lon"]}">{escape(place.get("road", ""))}</result>'
            f"<addressparts>{parts}</addressparts></reversegeocode>\n")


OPEN = {"/app/login/gettoken/": login_gettoken, "/app/login/": login}
IN_SESSION = {"/app/monit/": monit, "/app/alarms/monit": alarms_monit, "/app/alarms/accept": alarms_accept, "/app/route": route}


class Handler(http.server.BaseHTTPRequestHandler):
    def send(self, body, content_type, cookie=None):
        data = body.encode("utf-8")
        self.send_response(200)
        self.send_header("Content-Type", content_type)
        self.send_header("Content-Length", str(len(data)))
        if cookie:
            self.send_header("Set-Cookie", f"session={cookie}; Path=/")
        self.end_headers()
        self.wfile.write(data)

    def do_GET(self):
        url = urllib.parse.urlsplit(self.path)
        if url.path != "/nominatim/reverse.php":
            return self.send_error(404)
        try:
            self.send(reverse(urllib.parse.parse_qs(url.query)), "text/xml; charset=UTF-8")
        except (KeyError, ValueError):
            self.send_error(400)

    def do_POST(self):
        length = int(self.headers.get("Content-Length") or 0)
        form = {k: v[0] for k, v in urllib.parse.parse_qs(self.rfile.read(length).decode("utf-8"), keep_blank_values=True).items()}
        cookies = dict(c.strip().split("=", 1) for c in (self.headers.get("Cookie") or "").split(";") if "=" in c)
        new_session = None
        with LOCK:
            if self.path in OPEN:
                answer, new_session = OPEN[self.path](form)
            elif self.path in IN_SESSION:
                customer = SESSIONS.get(cookies.get("session"))
                if customer is None:
                    answer = error("Sesja wygasła, zaloguj się ponownie", "session_destroy")
                else:
                    answer = IN_SESSION[self.path](form, customer)
            else:
                return self.send_error(404)
        self.send(json.dumps(answer, ensure_ascii=False), "application/json; charset=UTF-8", new_session)

    def log_message(self, fmt, *args):
        pass


def watch(parent):
    while True:
        try:
            os.kill(parent, 0)
        except OSError:
            os._exit(0)
        time.sleep(0.5)


def main():
    context = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    context.load_cert_chain(sys.argv[1], sys.argv[2])
    server = http.server.ThreadingHTTPServer(("127.0.0.1", 443), Handler)
    server.socket = context.wrap_socket(server.socket, server_side=True)
    if len(sys.argv) > 3:
        threading.Thread(target=watch, args=(int(sys.argv[3]),), daemon=True).start()
    server.serve_forever()


if __name__ == "__main__":
    main()
