#!/usr/bin/env bash
# Unpacks each AAR that libs/ names: its classes (and libs/*.jar) go onto the libs jar's class path,
# the rest (res/, AndroidManifest.xml) stays under target/aar/NAME for aapt (see build/aapt.sh).
set -euo pipefail
files=$1 out=$2 classes=$3
mkdir -p "$classes"
for f in "$files"/*.aar; do
  name=$(basename "$f" .aar)
  rm -rf "$out/$name" && mkdir -p "$out/$name"
  unzip -qo "$f" -d "$out/$name"
  for j in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$classes" -x 'META-INF/*'; fi
  done
done
