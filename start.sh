#!/bin/bash
# Starts the app in Robolectric on this machine, with the stand-ins of stubs/.
#   ./start.sh [phone|tv] [STEP ...]     e.g. ./start.sh phone 'type:Server URL=http://127.0.0.1:8090' 'tap:Connect'
# Steps are listed in start/com/dalmero/player/Start.java; the screen's texts are printed and a
# screenshot is written to target/screen.png.
set -e
cd "$(dirname "$0")"
device=${1:-phone}; shift || true
mkdir -p target && printf '%s\n' "$@" > target/start-steps.txt
exec mvn -q test -Dtest=Start -Dsurefire.failIfNoSpecifiedTests=false -Dstart.device="$device" \
  -Dstart.steps="$PWD/target/start-steps.txt" -Dstart.png="$PWD/target/screen.png"
