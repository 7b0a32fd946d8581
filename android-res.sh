#!/bin/bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and makes
# R.java and target/resources.ap_ with Debian's aapt from src/main/res and the AARs' resources.
# Arguments: target directory, framework-res.apk.
set -e
T="$1"; FRAMEWORK="$2"; RES=(); PKGS=""
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
for kind in aars test-aars; do
	out="$T/classes"; [ $kind = test-aars ] && out="$T/test-classes"
	for a in "$T/$kind"/*.aar; do
		[ -f "$a" ] || continue
		d="$T/aar/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -qo "$a" -d "$d"
		if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$out" -x 'META-INF/*' || [ $? = 11 ]; fi
		[ $kind = aars ] || continue
		if [ -d "$d/res" ]; then RES+=(-S "$d/res"); fi
		if [ -s "$d/R.txt" ]; then PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"; fi
	done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" -S src/main/res "${RES[@]}" \
	-A src/main/assets --extra-packages "${PKGS#:}" -J "$T/generated-sources/r" -F "$T/resources.ap_"
