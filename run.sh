#!/usr/bin/env bash
# Starts one program of the suite in the MicroEmulator window, with the stand-ins of stubs/:
#   ./run.sh GalleryMidlet
#   ./run.sh MGMidlet
# The content stand-in is started on 127.0.0.1:8765 first and stopped when the emulator closes.
set -e
cd "$(dirname "$0")"
program=${1:?usage: ./run.sh GalleryMidlet|MGMidlet}
[ -f "jad/$program.jad" ] || { echo "no such program: $program" >&2; exit 2; }
mvn -q package -DskipTests
E=target/emulator
CP=$E/microemu-javase-swing-2.0.4.jar:$E/microemu-javase-2.0.4.jar:$E/microemu-midp-2.0.4.jar:$E/microemu-cldc-2.0.4.jar
CP=$CP:target/gallery-stubs.jar:$E/microemu-jsr-120-2.0.3.jar:$E/asm-3.3.1.jar:target/gallery.jar
java -cp target/gallery-stubs.jar ContentServer 8765 stubs/content &
server=$!
trap 'kill $server 2>/dev/null' EXIT
ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound-null.conf \
	java -Dsms.log=target/sms.log -cp "$CP" org.microemu.app.Main --usesystemclassloader \
	--resizableDevice 240 320 --propertiesjad "jad/$program.jad" "$program"
