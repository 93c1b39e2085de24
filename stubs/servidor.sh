#!/usr/bin/env bash
# Stand-in for the company's database server: PostgreSQL from Debian on 127.0.0.1, port 1988
# (the port jdbcMaxLib uses for any address outside 192.*), with database "separacao" holding
# stubs/schema.sql. Installs PostgreSQL when missing, starts it, creates the database and loads
# the schema; it can be run again.
set -e
PORTA=1988
BANCO=separacao
DADOS=${SEPARACAO_PGDATA:-/tmp/separacao-pg}
AQUI=$(cd "$(dirname "$0")" && pwd)

if ! ls /usr/lib/postgresql/*/bin/postgres >/dev/null 2>&1; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq postgresql >/dev/null
fi
BIN=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)

if [ "$(id -u)" = 0 ]; then como() { su postgres -s /bin/bash -c "$*"; }; else como() { bash -c "$*"; }; fi

if [ ! -s "$DADOS/PG_VERSION" ]; then
  mkdir -p "$DADOS"
  [ "$(id -u)" = 0 ] && chown postgres "$DADOS"
  como "$BIN/initdb -D $DADOS -A trust -U postgres -E UTF8" >/dev/null
fi
if ! como "$BIN/pg_ctl -D $DADOS status" >/dev/null 2>&1; then
  como "$BIN/pg_ctl -D $DADOS -l $DADOS/servidor.log -w -o \"-h 127.0.0.1 -p $PORTA -k /tmp\" start" >/dev/null
fi

PSQL="psql -h 127.0.0.1 -p $PORTA -U postgres -v ON_ERROR_STOP=1 -q"
$PSQL -d postgres -tAc "select 1 from pg_database where datname = '$BANCO'" | grep -q 1 \
  || $PSQL -d postgres -c "create database $BANCO"
$PSQL -d $BANCO -f "$AQUI/schema.sql"
echo "servidor pronto: 127.0.0.1:$PORTA/$BANCO"
