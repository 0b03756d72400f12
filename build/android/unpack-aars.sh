#!/usr/bin/env bash
# Unpacks the AARs in $1/aar: their classes (classes.jar, libs/*.jar) into $1/classes, and each non-empty res/
# into $1/res/<package of the AAR> for aapt.
set -euo pipefail
t=$(cd "$1" && pwd)
rm -rf "$t/res" "$t/unpacked"
mkdir -p "$t/classes" "$t/res"
for aar in "$t"/aar/*.aar; do
  u=$t/unpacked/$(basename "$aar" .aar)
  mkdir -p "$u"
  (cd "$u" && jar xf "$aar")
  for j in "$u"/classes.jar "$u"/libs/*.jar; do
    if [ -f "$j" ]; then (cd "$t/classes" && jar xf "$j"); fi
  done
  if [ -n "$(find "$u/res" -type f 2>/dev/null | head -n 1)" ]; then
    cp -r "$u/res" "$t/res/$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$u/AndroidManifest.xml" | head -n 1)"
  fi
done
rm -f "$t/classes/META-INF/MANIFEST.MF"
