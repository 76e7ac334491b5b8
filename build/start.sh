#!/usr/bin/env bash
# The start: starts the back-end stand-in, launches the app's launcher activity under Robolectric,
# lets it run to its first screen and writes each screen (texts and PNG) to target/screens/.
# Arguments: texts to tap in turn, field=value to type into the field whose hint or id is field, or a
# loopdevents:// link to open as another app would hand it to the app.
#   bash build/start.sh "Agenda" "email=ann@example.com" "Log in"
set -euo pipefail
cd "$(dirname "$0")/.."
taps=$(IFS='|'; echo "$*")
rm -rf target/screens
bash build/test.sh -q -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
  -Dstart.taps="$taps" -Dstart.out="$PWD/target/screens"
