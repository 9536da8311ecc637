#!/usr/bin/env bash
# Builds the project and runs its tests. Starts the local PostgreSQL server that the
# PostgreSQL tests use (installing Debian's package only where it is missing) and makes
# their role and database; the other tests run on embedded Derby.
set -euo pipefail
cd "$(dirname "$0")"

if ! command -v pg_ctlcluster >/dev/null 2>&1; then
    apt-get update -q && DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
fi
if ! pg_isready -h localhost -q 2>/dev/null; then
    service postgresql start
    for _ in $(seq 1 30); do pg_isready -h localhost -q && break; sleep 1; done
fi
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_roles WHERE rolname='backend'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE ROLE backend LOGIN PASSWORD 'backend'\""
su postgres -c "psql -qtAc \"SELECT 1 FROM pg_database WHERE datname='backend'\"" | grep -q 1 \
    || su postgres -c "psql -qc \"CREATE DATABASE backend OWNER backend\""

export BACKEND_PG_URL="${BACKEND_PG_URL:-jdbc:postgresql://localhost:5432/backend}"
mvn -B package
