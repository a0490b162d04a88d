#!/usr/bin/env bash
# Starts the server stand-ins of stubs/ and Mobidgets in MicroEmulator.
#   ./run.sh              in the MicroEmulator window (needs a display, e.g. DISPLAY=:99 under Xvfb)
#   ./run.sh --headless   without a window
# Environment: PORT (stand-in server port, default 8089), ACCOUNTS (default demo:demo),
# WIDGETS (the widget server's folder, default stubs/widgets), JOBS (device report jobs),
# LOCALE (the phone's locale, default en-US; fr-FR starts in French).
set -eu
cd "$(dirname "$0")"
PORT=${PORT:-8089}
[ -f target/mobidgets.jad ] || mvn -q -DskipTests package
[ -f target/classpath.txt ] || mvn -q dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
CP="target/classes:$(cat target/classpath.txt)"
java -cp "$CP" stubs.StubServer --port "$PORT" --widgets "${WIDGETS:-stubs/widgets}" \
    --accounts "${ACCOUNTS:-demo:demo}" --jobs "${JOBS:-cjavax.microedition.lcdui.Canvas|cjavax.bluetooth.LocalDevice|pmicroedition.platform}" &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
sleep 1
# the emulated phone's system properties, which the MIDlet reads with System.getProperty
PROPS="-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=$PORT -Dmicroedition.profiles=MIDP-2.0 -Dmicroedition.configuration=CLDC-1.1 -Dmicroedition.locale=${LOCALE:-en-US}"
if [ "${1:-}" = "--headless" ]; then
    java -Djava.awt.headless=true $PROPS -cp "$CP" org.microemu.app.Headless --rms file \
        --appclassloader system --propertiesjad target/mobidgets.jad com.brimelia.engine.MobidgetsMain
else
    java $PROPS -Duser.home="$PWD/target/emulator-home" -cp "$CP" org.microemu.app.Main \
        --appclassloader system --propertiesjad target/mobidgets.jad com.brimelia.engine.MobidgetsMain
fi
