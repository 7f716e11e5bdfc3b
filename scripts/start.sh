#!/usr/bin/env bash
# Starts the app under Robolectric with the bank server stand-in, and prints what it shows.
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -q -B test -Dtest=AppLauncher -Dsurefire.failIfNoSpecifiedTests=false 2>&1 | grep -v 'WARN: Android SDK 3[67]'
