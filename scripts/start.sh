#!/usr/bin/env bash
# Starts the backend stand-in and opens the app under Robolectric as a user opens it (splash,
# upgrade, home), leaving a PNG of each screen it reaches in target/screens.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/server.sh
mvn -B -q test -Dtest=StartTest -Dsurefire.failIfNoSpecifiedTests=false
ls target/screens/*.png
