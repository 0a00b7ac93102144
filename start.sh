#!/usr/bin/env bash
# Starts the stand-in for the vendor's servers (stubs/) and the browser in MicroEmulator's window.
# Needs a display (under Xvfb: DISPLAY=:99 ./start.sh). Extra arguments go to MicroEmulator.
set -e
cd "$(dirname "$0")"
mvn -q -DskipTests test-compile dependency:build-classpath \
    -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP=$(cat target/classpath.txt)
java -cp "target/test-classes:$CP" VendorStub stubs/data &
STUB=$!
trap 'kill $STUB 2>/dev/null' EXIT
java -cp "target/classes:$CP" org.microemu.app.Main --resizableDevice 240 320 \
    --propertiesjad src/main/resources/WebClient.jad "$@" WebClient
