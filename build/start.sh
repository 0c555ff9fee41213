#!/usr/bin/env bash
# Starts the app: the stand-in server of stubs/ on loopback, then MainActivity under Robolectric
# (AppLauncher), its JVM pointed at the server by its proxy settings.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8089}
mvn -B -q test-compile
java -cp target/test-classes standin.StandInServer "$port" "${STORE_VERSION:-1.0}" &
server=$!
trap 'kill $server' EXIT
proxy="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$port -Dhttps.proxyHost=127.0.0.1 -Dhttps.proxyPort=$port"
mvn -B -q surefire:test -Dtest=AppLauncher "-Dapp.jvm.args=$proxy"
