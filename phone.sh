#!/usr/bin/env bash
# Starts one phone of the app under Robolectric and takes typed commands (README, "Start").
# usage: ./phone.sh [device-id] [account] [server-port]     NO_BUILD=1 skips the build (for a second phone)
set -euo pipefail
cd "$(dirname "$0")"
[ -n "${NO_BUILD:-}" ] || mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/phone-cp.txt -Dmdep.includeScope=test
# A new start of the phone is a new boot: no alarm of an earlier process is left.
alarms="target/phones/${1:-phone-1}.alarms"
rm -f "$alarms"
while :; do
  rc=0
  java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Djava.library.path=target/native -Dstandin.deviceId="${1:-phone-1}" \
    -Dstandin.account="${2:-user@example.com}" -Dstandin.port="${3:-8765}" \
    -cp "target/test-classes:target/classes:$(cat target/phone-cp.txt)" com.code.bluegeny.myhomeview.Launcher || rc=$?
  # The app ended its process and left an alarm: Android starts the app again by it; the commands go on.
  [ -s "$alarms" ] || exit $rc
done
