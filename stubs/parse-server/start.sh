#!/bin/bash
# Starts PostgreSQL 15 (+PostGIS) and the local Parse backend on http://localhost:1337/parse.
# Safe to run again: returns 0 at once when the server already answers.
set -e
cd "$(dirname "$0")"
HEALTH=http://localhost:1337/parse/health
LOG=parse-server.log

if curl -sf "$HEALTH" >/dev/null 2>&1; then echo "parse-server already up"; exit 0; fi

pg_lsclusters -h | grep -q '^15 *main ' || pg_createcluster 15 main
pg_ctlcluster 15 main start >/dev/null 2>&1 || pg_lsclusters -h | grep -q '^15 *main .* online'
psql_pg() { PGOPTIONS="-c client_min_messages=warning" runuser -u postgres -- psql -v ON_ERROR_STOP=1 -qtA "$@"; }
for i in $(seq 30); do psql_pg -c 'select 1' >/dev/null 2>&1 && break; sleep 1; done
[ "$(psql_pg -c "select 1 from pg_roles where rolname='daltarix'")" = 1 ] ||
  psql_pg -c "create role daltarix login superuser password 'daltarix'"
[ "$(psql_pg -c "select 1 from pg_database where datname='daltarix'")" = 1 ] ||
  psql_pg -c "create database daltarix owner daltarix"
psql_pg -d daltarix -c 'create extension if not exists postgis'

[ -d node_modules ] || npm ci --no-audit --no-fund

nohup node index.js >>"$LOG" 2>&1 &
for i in $(seq 60); do
  if curl -sf "$HEALTH" >/dev/null 2>&1; then echo "parse-server up at http://localhost:1337/parse"; exit 0; fi
  sleep 1
done
echo "parse-server did not answer $HEALTH; last log lines:" >&2
tail -n 40 "$LOG" >&2
exit 1
