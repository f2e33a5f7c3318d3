#!/usr/bin/env bash
# The start command: the app as its users start it, under Robolectric (stubs/start/StartApp.kt).
cd "$(dirname "$0")/.." && exec mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false "$@"
