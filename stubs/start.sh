#!/usr/bin/env bash
# Starts the stand-in server (stubs/server.py) for the app's tests and start: a certificate for
# the app's host names, a trust store and a hosts file in OUT, then the server itself, which ends
# with the process that ran this script (Maven).
# usage: start.sh OUT
set -euo pipefail
out=${1:-target/stubs}
here=$(cd "$(dirname "$0")" && pwd)
names="tracking.example nominatim.tracking.example nominatim.tracker.example"
mkdir -p "$out"
echo "127.0.0.1 localhost $names" > "$out/hosts"
if [ ! -f "$out/truststore.p12" ]; then
  san=$(printf 'DNS:%s,' $names localhost)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=tracking.example \
    -addext "subjectAltName=${san%,}" -keyout "$out/key.pem" -out "$out/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stand-in -file "$out/cert.pem" -keystore "$out/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
if [ -f "$out/server.pid" ]; then
  kill "$(cat "$out/server.pid")" 2>/dev/null && sleep 0.5 || true
fi
nohup python3 "$here/server.py" "$out/cert.pem" "$out/key.pem" "$PPID" < /dev/null > "$out/server.log" 2>&1 &
echo $! > "$out/server.pid"
for i in $(seq 50); do
  if (exec 3<> /dev/tcp/127.0.0.1/443) 2> /dev/null; then
    exit 0
  fi
  sleep 0.2
done
echo "the stand-in server did not start:" >&2
cat "$out/server.log" >&2
exit 1
