#!/usr/bin/env bash
# Builds the app and runs its Robolectric tests against the backend stand-in (stubs/server),
# which this script installs, starts on 127.0.0.1:3000 and stops afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
source scripts/server.sh
mvn -B test "$@"
