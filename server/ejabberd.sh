#!/usr/bin/env bash
# Starts (or stops: "stop") the local ejabberd with the project's config; state lives in a fresh folder under /tmp.
set -e
here="$(cd "$(dirname "$0")" && pwd)"
run=/tmp/alvenex-ejabberd
if [ "$1" = stop ]; then
  [ -f $run/ejabberdctl.cfg ] && ejabberdctl -c $run/ejabberdctl.cfg stop >/dev/null 2>&1 || true
  exit 0
fi
if [ -f $run/ejabberdctl.cfg ] && ejabberdctl -c $run/ejabberdctl.cfg status >/dev/null 2>&1; then exit 0; fi
rm -rf $run; mkdir -p $run/spool $run/logs
cp "$here/ejabberd.yml" $run/ejabberd.yml
sqlite3 $run/ejabberd.db < /usr/share/ejabberd/sql/lite.sql
# The project's own module (stubs/ejabberd), compiled into the run folder, which goes on the code path.
erlc -pa "$(dpkg -L ejabberd | grep -m1 '/ebin$')" -o $run "$here/../stubs/ejabberd/mod_repassword.erl"
cat > $run/ejabberdctl.cfg <<CFG
EJABBERD_CONFIG_PATH=$run/ejabberd.yml
SPOOL_DIR=$run/spool
LOGS_DIR=$run/logs
EJABBERD_PID_PATH=$run/ejabberd.pid
ERL_OPTIONS="-pa $run"
CFG
chown -R ejabberd:ejabberd $run
ejabberdctl -c $run/ejabberdctl.cfg start
for i in $(seq 1 60); do
  ejabberdctl -c $run/ejabberdctl.cfg status >/dev/null 2>&1 && (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null && exit 0
  grep -qs critical $run/logs/error.log && break
  sleep 1
done
echo "ejabberd did not start; see $run/logs" >&2; exit 1
