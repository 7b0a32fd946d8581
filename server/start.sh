#!/bin/bash
# Starts the backend: PostgreSQL with PostGIS, the database, and the Parse Server in the background.
# Idempotent; `server/start.sh --reset` drops and recreates the database first.
set -e
cd "$(dirname "$0")"

if [ ! -d node_modules ]; then
	npm ci --no-audit --no-fund
fi

pg_ctlcluster --skip-systemctl-redirect 15 main start >/dev/null 2>&1 || pg_ctlcluster 15 main status >/dev/null
for i in $(seq 1 30); do
	su postgres -c "psql -qtAc 'select 1'" >/dev/null 2>&1 && break
	sleep 1
done

psql_pg() { su postgres -c "PGOPTIONS='-c client_min_messages=warning' psql -v ON_ERROR_STOP=1 -qtA $*"; }

if [ "$1" = "--reset" ]; then
	if [ -f server.pid ] && kill -0 "$(cat server.pid)" 2>/dev/null; then
		kill "$(cat server.pid)"
		sleep 1
	fi
	rm -f server.pid
	psql_pg "-c 'DROP DATABASE IF EXISTS gogojobo'"
fi

if [ -z "$(psql_pg "-c \"select 1 from pg_roles where rolname='gogojobo'\"")" ]; then
	psql_pg "-c \"CREATE ROLE gogojobo LOGIN PASSWORD 'gogojobo'\""
fi
if [ -z "$(psql_pg "-c \"select 1 from pg_database where datname='gogojobo'\"")" ]; then
	psql_pg "-c 'CREATE DATABASE gogojobo OWNER gogojobo'"
fi
psql_pg "-d gogojobo -c 'CREATE EXTENSION IF NOT EXISTS postgis'"

if curl -sf -o /dev/null http://127.0.0.1:1337/parse/health; then
	echo "gogojobo server already running"
	exit 0
fi

: > server.log
# Old jobs are looked for every JOB_CHECK_SECONDS (the server's default is 60); a short interval here keeps the tests quick.
export JOB_CHECK_SECONDS=${JOB_CHECK_SECONDS:-5}
nohup node index.js >> server.log 2>&1 &
echo $! > server.pid
for i in $(seq 1 120); do
	if grep -q "gogojobo server listening" server.log; then
		echo "gogojobo server listening (pid $(cat server.pid), log server/server.log)"
		exit 0
	fi
	if ! kill -0 "$(cat server.pid)" 2>/dev/null; then
		break
	fi
	sleep 1
done
echo "gogojobo server failed to start; server/server.log:" >&2
tail -50 server.log >&2
exit 1
