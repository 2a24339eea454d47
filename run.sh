#!/usr/bin/env bash
# Builds Flyber and starts it in MicroEmulator's window, with the stand-in
# server (hovr gateway and score server, stubs/StandInServer.java) on port 8765.
# The server stops when the emulator closes.
set -e
cd "$(dirname "$0")"
mvn -q -B package dependency:copy -DskipTests -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target
java stubs/StandInServer.java 8765 &
SERVER=$!
trap 'kill $SERVER' EXIT
until (exec 3<>/dev/tcp/localhost/8765) 2>/dev/null; do sleep 0.2; done
java -Dhttp.proxyHost=localhost -Dhttp.proxyPort=8765 -cp target/microemulator-2.0.4.jar org.microemu.app.Main \
    --propertiesjad flyber.jad --appclasspath target/flyber.jar --quit "$@" WRAPPER
