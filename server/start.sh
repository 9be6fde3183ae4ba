#!/usr/bin/env bash
# Starts the Uppercut backend in the background: PostgreSQL from Debian, then parse-server on
# http://localhost:1337/parse with the app's application id (res/values/strings.xml, parseApplicationId).
set -euo pipefail
cd "$(dirname "$0")"
health=http://localhost:1337/parse/health
if curl -sf "$health" >/dev/null; then echo "parse-server already running"; exit 0; fi

if ! command -v pg_ctlcluster >/dev/null; then
    apt-get update && DEBIAN_FRONTEND=noninteractive apt-get install -y postgresql
fi
version=$(ls /usr/lib/postgresql | sort -n | tail -n 1)
pg_lsclusters -h | grep -q "^$version main" || pg_createcluster "$version" main
pg_ctlcluster "$version" main start 2>/dev/null || pg_lsclusters -h | grep -q "^$version main .* online"
if ! su postgres -c "psql -tAc \"SELECT 1 FROM pg_roles WHERE rolname = 'uppercut'\"" | grep -q 1; then
    su postgres -c "psql -c \"CREATE ROLE uppercut LOGIN PASSWORD 'uppercut'\" && createdb -O uppercut uppercut"
fi

npm ci --no-audit --no-fund
nohup node_modules/.bin/parse-server --appId uppercut --masterKey uppercut-local-master \
    --databaseURI postgres://uppercut:uppercut@localhost:5432/uppercut \
    --port 1337 --mountPath /parse --allowClientClassCreation true > parse-server.log 2>&1 &
for _ in $(seq 60); do
    if curl -sf "$health" >/dev/null; then echo "parse-server is up"; exit 0; fi
    sleep 1
done
cat parse-server.log
exit 1
