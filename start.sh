#!/bin/bash
# Starts the app in Robolectric (see README): Robolectric's native graphics, which draw the picture, load on x86 only.
cd "$(dirname "$0")"
mode=LEGACY; [ "$(uname -m)" = x86_64 ] && mode=NATIVE
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Drobolectric.graphicsMode=$mode
