#!/bin/sh
# A stand-in for the app's Parse backend: starts a private PostgreSQL cluster (data/pg, 127.0.0.1:5433)
# and parse-server (http://127.0.0.1:1337/parse, pid in run/parse-server.pid, log in run/parse-server.log),
# which seeds the ParseConfig from config-params.json, and the video compression service stand-in. Idempotent; fails loudly. ./stop.sh stops both.
set -eu
cd "$(dirname "$0")"
PGPORT=${PGPORT:-5433}
PARSE_PORT=${PARSE_PORT:-1337}
export PGPORT PARSE_PORT
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
PGDATA=$PWD/data/pg
PID_FILE=run/parse-server.pid
LOG=run/parse-server.log
mkdir -p data run

# PostgreSQL refuses to run as root: the cluster belongs to the postgres user then.
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
running() { [ -f "$PID_FILE" ] && grep -q server.js "/proc/$(cat "$PID_FILE")/cmdline" 2>/dev/null; }

if [ ! -f "$PGDATA/PG_VERSION" ]; then
	mkdir -p "$PGDATA"
	[ "$(id -u)" != 0 ] || chown postgres: "$PGDATA"
	as_pg "$PGBIN/initdb" -D "$PGDATA" -U postgres -A trust -E UTF8 --locale=C >run/initdb.log
	# Test data only: no unix socket, no durability.
	printf "listen_addresses = '127.0.0.1'\nunix_socket_directories = ''\nfsync = off\nsynchronous_commit = off\nfull_page_writes = off\n" >>"$PGDATA/postgresql.conf"
fi
if ! "$PGBIN/pg_isready" -q -h 127.0.0.1 -p "$PGPORT"; then
	as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -l "$PGDATA/server.log" -o "-p $PGPORT" -w start >/dev/null
fi
if [ -z "$("$PGBIN/psql" -h 127.0.0.1 -p "$PGPORT" -U postgres -tAc "SELECT 1 FROM pg_database WHERE datname = 'parse'")" ]; then
	"$PGBIN/createdb" -h 127.0.0.1 -p "$PGPORT" -U postgres parse
fi

[ -d node_modules ] || npm ci --no-audit --no-fund

# The video compression service stand-in (compression/server.js, 127.0.0.1:1338, needs ffmpeg).
if ! curl -fs http://127.0.0.1:1338/ >/dev/null; then
	setsid node compression/server.js </dev/null >run/compression.log 2>&1 &
	echo $! >run/compression.pid
fi

if running; then
	echo "parse-server already running (pid $(cat "$PID_FILE"))"
else
	setsid node server.js </dev/null >"$LOG" 2>&1 &
	echo $! >"$PID_FILE"
fi
i=0
while [ $i -lt 120 ]; do
	if grep -q "parse-server ready" "$LOG" && curl -fs "http://127.0.0.1:$PARSE_PORT/parse/health" >/dev/null; then
		echo "parse-server ready on http://127.0.0.1:$PARSE_PORT/parse"
		curl -fs --retry 20 --retry-connrefused --retry-delay 1 http://127.0.0.1:1338/ >/dev/null && exit 0
		echo "start.sh: compression service did not come up (see $PWD/run/compression.log)" >&2
		exit 1
	fi
	sleep 0.5
	running || break
	i=$((i + 1))
done
tail -n 40 "$LOG" >&2
echo "start.sh: parse-server did not come up (see $PWD/$LOG)" >&2
exit 1
