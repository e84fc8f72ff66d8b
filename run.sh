#!/usr/bin/env bash
# Starts the score server stand-in on a free local port and MicroEmulator's window with the MIDlet
# (240x320, the descriptor autumn.jad), its HTTP going to the stand-in through the JVM proxy setting.
# Needs a display (e.g. under Xvfb). Extra arguments go to MicroEmulator (e.g. --rms memory).
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
rm -f target/scoreserver.port
java -cp "$CP" scoreserver.ScoreServer 0 stubs/data > target/scoreserver.port &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
until grep -q '^port=' target/scoreserver.port; do sleep 0.2; done
PORT=$(sed -n 's/^port=//p' target/scoreserver.port)
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" -Dsms.outbox=target/sms-outbox.txt -cp "$CP" \
  org.microemu.app.Main --resizableDevice 240 320 "$@" \
  com.rennevan.autumn.main.MainMidlet --propertiesjad autumn.jad
