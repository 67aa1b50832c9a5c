#!/usr/bin/env bash
# Starts the stand-in backend on this machine, then opens the launcher activity under Robolectric
# (StartApp), which prints the texts on screen and writes target/start.png.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8080}
java stubs/server/RideServer.java "$port" &
server=$!
trap 'kill $server' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do sleep 0.5; done
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dmoveit.scheme=http:// -Dmoveit.host="127.0.0.1:$port/"
