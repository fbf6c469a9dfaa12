#!/usr/bin/env bash
# Starts PostgreSQL and the Parse Server on 127.0.0.1:1337/parse, on a fresh database seeded with seed.json.
set -eu
cd "$(dirname "$0")"
APP_ID=sticker-widgets MASTER_KEY=sticker-widgets-master DB=postgres://parse:parse@127.0.0.1/stickers
pkill -f 'bin/parse-server' && sleep 1 || true
service postgresql start
su postgres -c psql <<'SQL'
DROP DATABASE IF EXISTS stickers;
DO $$ BEGIN CREATE ROLE parse LOGIN PASSWORD 'parse'; EXCEPTION WHEN duplicate_object THEN NULL; END $$;
CREATE DATABASE stickers OWNER parse;
SQL
setsid nohup node_modules/.bin/parse-server --appId $APP_ID --masterKey $MASTER_KEY --databaseURI $DB \
  --host 127.0.0.1 --port 1337 --mountPath /parse --allowCustomObjectId true > /dev/null 2>&1 < /dev/null &
for i in $(seq 60); do curl -sf http://127.0.0.1:1337/parse/health > /dev/null && break; sleep 0.5; done
curl -sf -X POST http://127.0.0.1:1337/parse/batch -H "X-Parse-Application-Id: $APP_ID" \
  -H "X-Parse-Master-Key: $MASTER_KEY" -H 'Content-Type: application/json' -d @seed.json
