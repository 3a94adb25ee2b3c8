#!/bin/sh
# A stand-in for the app's Parse backend: stops parse-server (run/parse-server.pid) and the private
# PostgreSQL cluster (data/pg, its postmaster.pid through pg_ctl). Safe to run twice.
set -eu
cd "$(dirname "$0")"
PGBIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -n 1)
PGDATA=$PWD/data/pg
PID_FILE=run/parse-server.pid

as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
running() { grep -q server.js "/proc/$1/cmdline" 2>/dev/null; }

if [ -f "$PID_FILE" ]; then
	pid=$(cat "$PID_FILE")
	if running "$pid"; then
		kill -TERM "$pid"
		i=0
		while running "$pid" && [ $i -lt 20 ]; do sleep 0.5; i=$((i + 1)); done
		! running "$pid" || kill -KILL "$pid"
		echo "parse-server stopped"
	fi
	rm -f "$PID_FILE"
fi
if [ -f run/compression.pid ]; then
	grep -q compression "/proc/$(cat run/compression.pid)/cmdline" 2>/dev/null && kill -TERM "$(cat run/compression.pid)"
	rm -f run/compression.pid
fi
if [ -f "$PGDATA/PG_VERSION" ] && as_pg "$PGBIN/pg_ctl" -D "$PGDATA" status >/dev/null 2>&1; then
	as_pg "$PGBIN/pg_ctl" -D "$PGDATA" -m fast -w stop >/dev/null
	echo "postgresql stopped"
fi
