#!/bin/sh
# Builds the game and starts it in MicroEmulator's 240x320 device, with the score server
# stand-in (stubs/server/ScoreServer.java) running beside it on localhost:8765.
set -e
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
for artifact in microemulator microemu-device-large; do
  mvn -B -q dependency:copy -Dartifact=org.microemu:$artifact:2.0.4 -DoutputDirectory=target/emulator
done
java stubs/server/ScoreServer.java 8765 &
server=$!
trap 'kill $server' EXIT
java -cp target/emulator/microemulator-2.0.4.jar:target/emulator/microemu-device-large-2.0.4.jar \
  org.microemu.app.Main --device org/microemu/device/large/device.xml target/Battleships.jad
