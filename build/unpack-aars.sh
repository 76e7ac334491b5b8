#!/usr/bin/env bash
# Unpacks each AAR that libs/ names: its classes (and libs/*.jar) go onto the libs jar's class path,
# the rest (res/, AndroidManifest.xml) stays under target/aar/NAME for aapt (see build/aapt.sh).
# An AAR whose classes still name the old support library (android/support/...), and not yet androidx, is first rewritten
# to the androidx names by Jetifier (build/Jetify.java, class path given as the fourth argument).
set -euo pipefail
files=$1 out=$2 classes=$3 jetifier=${4:-}
here=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$classes"
for f in "$files"/*.aar; do
  name=$(basename "$f" .aar)
  if [ -n "$jetifier" ] && unzip -p "$f" classes.jar > "$out.classes.jar" 2>/dev/null \
      && unzip -p "$out.classes.jar" > "$out.classes" && grep -qaE 'android/support/v[0-9]+/[a-z]' "$out.classes" && ! grep -qa 'androidx/' "$out.classes"; then
    java -cp "$jetifier" "$here/Jetify.java" "$f" "$f.jetified" && mv "$f.jetified" "$f"
  fi
  rm -rf "$out/$name" && mkdir -p "$out/$name"
  unzip -qo "$f" -d "$out/$name"
  for j in "$out/$name"/classes.jar "$out/$name"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$classes" -x 'META-INF/*'; fi
  done
done
rm -f "$out.classes.jar" "$out.classes"
