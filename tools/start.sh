#!/usr/bin/env bash
# Starts the app as a user would see it here: builds it, starts prosody (XMPP) and the REST server
# replacement on this machine, then the app in Robolectric, printing what each screen shows.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/prosody/start.sh
mvn -B -q -DskipTests test-compile
java -cp "target/test-classes:target/classes:$(cat target/classpath.txt)" server.Start
