#!/usr/bin/env bash
# Whole-tree compile check, the exclusion list ignored: Kotlin errors of every .kt file, then javac
# errors of every .java file (src/main/java and stubs/), so that a part can be brought to no errors
# of its own before it joins the build. Needs one `mvn install -DskipTests` first (libs, class path).
# Output in ${CHK_OUT:-target/check}: kt.log, java.log.
set -uo pipefail
root=$(cd "$(dirname "$0")/.." && pwd); cd "$root"
out=${CHK_OUT:-$root/target/check}; rm -rf "$out"; mkdir -p "$out/kt" "$out/j"
[ -f "$root/target/classpath.txt" ] || (cd app && mvn -q -o dependency:build-classpath -Dmdep.outputFile="$root/target/classpath.txt")
CP="$(tr : "\n" < "$root/target/classpath.txt" | grep -v test-parameter-injector | paste -sd:):$root/libs/target/classes"
bash build/aapt.sh "$root/libs/target/aar" "$out/aapt" > "$out/aapt.log" 2>&1 || { cat "$out/aapt.log"; exit 1; }
R=$out/aapt/generated-sources/r
m2=~/.m2/repository; kv=$(sed -n 's:.*<kotlin.version>\(.*\)</kotlin.version>.*:\1:p' pom.xml)
kc="$m2/org/jetbrains/kotlin/kotlin-compiler/$kv/kotlin-compiler-$kv.jar"
[ -f "$kc" ] || mvn -q dependency:get -Dartifact="org.jetbrains.kotlin:kotlin-compiler:$kv" >/dev/null
stdlib="$m2/org/jetbrains/kotlin/kotlin-stdlib/$kv/kotlin-stdlib-$kv.jar"
kcp="$kc:$stdlib:$(ls $m2/org/jetbrains/annotations/*/annotations-*.jar | head -1):$m2/org/jetbrains/kotlin/kotlin-script-runtime/$kv/kotlin-script-runtime-$kv.jar:$(ls $m2/org/jetbrains/kotlin/kotlin-reflect/*/kotlin-reflect-*.jar | head -1):$(ls $m2/org/jetbrains/intellij/deps/trove4j/*/trove4j-*.jar | head -1)"
# build/kt-skip.txt: path prefixes of Kotlin files left out of this check until they compile
kts=${KT_SKIP:-build/kt-skip.txt}  # another list may be given for one check
skip=$( [ -f "$kts" ] && grep -v '^#' "$kts" | sed '/^$/d' | paste -sd'|' )
{ find src/main/java stubs/src/main/java "$R" -name '*.java'; find src/main/java -name '*.kt' | { [ -n "$skip" ] && grep -vE "^src/main/java/($skip)" || cat; }; } > "$out/kt.txt"
java -cp "$kcp" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler -no-stdlib -no-reflect -jvm-target 17 -nowarn -Xnullability-annotations=@android.annotation:ignore \
  -cp "$CP:$stdlib" -d "$out/kt" @"$out/kt.txt" > "$out/kt.log" 2>&1
find src/main/java stubs/src/main/java -name '*.java' > "$out/java.txt"
javac -nowarn -Xmaxerrs 100000 -proc:none -d "$out/j" -cp "$CP:$out/kt" $(find "$R" -name '*.java') @"$out/java.txt" > "$out/java.log" 2>&1
echo "kotlin errors: $(grep -c 'error:' "$out/kt.log")  java errors: $(grep -c 'error:' "$out/java.log")"
