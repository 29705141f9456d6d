#!/usr/bin/env bash
# Starts the servers the app needs on this machine: ejabberd (server/ejabberd.sh) and the HTTP backend
# stand-in (stubs/backend/backend.py, ports 80 and 443), with a self-signed certificate for
# messenger.example that the tests trust (/tmp/alvenex-backend/truststore.jks). "stop" stops both.
set -e
root="$(cd "$(dirname "$0")/.." && pwd)"
run=/tmp/alvenex-backend
if [ "$1" = stop ]; then
  [ -f $run/pid ] && kill "$(cat $run/pid)" 2>/dev/null || true
  rm -f $run/pid
  exec bash "$root/server/ejabberd.sh" stop
fi
bash "$root/server/ejabberd.sh"
mkdir -p $run/data
if [ ! -f $run/cert.pem ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 30 -subj /CN=messenger.example \
    -addext subjectAltName=DNS:messenger.example -keyout $run/key.pem -out $run/cert.pem 2>/dev/null
fi
rm -f $run/truststore.jks
keytool -importcert -noprompt -alias messenger -file $run/cert.pem -keystore $run/truststore.jks \
  -storepass changeit >/dev/null 2>&1
if ! { [ -f $run/pid ] && kill -0 "$(cat $run/pid)" 2>/dev/null; }; then
  python3 "$root/stubs/backend/backend.py" $run/data $run/cert.pem $run/key.pem >$run/log 2>&1 &
  echo $! > $run/pid
  for i in $(seq 1 20); do (exec 3<>/dev/tcp/127.0.0.1/80) 2>/dev/null && break; sleep 0.5; done
fi
