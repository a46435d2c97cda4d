#!/usr/bin/env bash
# Android pre-compile step, run by exec-maven-plugin in generate-sources.
#  1. explode every AAR listed by maven-dependency-plugin:build-classpath in target/aar/{main,test}.path
#  2. put each AAR's classes.jar (+ libs/*.jar) into target/classes (main) or target/test-classes (test)
#  3. aapt2: src/main/res + every main AAR's res -> the app's R.java and target/resources.ap_
#     (binary manifest, resources.arsc, res, assets) that Robolectric loads through
#     com/android/tools/test_config.properties; gen-lib-r.py then writes an R.java for every AAR
#     package with the symbols of that AAR's R.txt and the app's ids.
# Usage: android-prep.sh <basedir> <build-dir> <framework apk or android-all jar> <its API level>
set -euo pipefail
base=$1; target=$2; framework=$3; fwapi=$4
tools=$(cd "$(dirname "$0")" && pwd)

if [[ "$framework" == *.jar ]]; then
  # an android-all jar: aapt2 can't open a Zip64 jar (android-all 13), so copy its
  # AndroidManifest.xml + resources.arsc into a small apk once
  fwapk=$target/aapt-framework-$fwapi.apk
  if [ ! -f "$fwapk" ] || [ "$framework" -nt "$fwapk" ]; then
    rm -rf "$target/aapt-framework"; mkdir -p "$target/aapt-framework"
    unzip -qq -o "$framework" AndroidManifest.xml resources.arsc -d "$target/aapt-framework"
    jar cf0M "$fwapk" -C "$target/aapt-framework" AndroidManifest.xml -C "$target/aapt-framework" resources.arsc
  fi
  framework=$fwapk
fi

exploded=$target/aar/exploded
mkdir -p "$exploded"
dirof() {  # .../<group-last>/<artifactId>/<version>/<artifactId>-<version>.aar -> exploded dir
  echo "$exploded/$(echo "$1" | awk -F/ '{print $(NF-3)"."$(NF-2)"-"$(NF-1)}')"
}
explode() {   # $1 = main|test, $2 = class output dir
  local kind=$1 out=$2 f d j q v
  local list=$target/aar/$kind.path
  [ -s "$list" ] || return 0
  # another set of AARs than last time: start the class output afresh (no stale classes)
  if ! cmp -s "$list" "$list.done"; then
    rm -rf "$out"; rm -f "$exploded"/*/".$kind"
  fi
  mkdir -p "$out"
  for f in $(tr ':' ' ' < "$list"); do
    d=$(dirof "$f")
    if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
      rm -rf "$d"; mkdir -p "$d"
      unzip -qq -o "$f" -d "$d"
      if [ -d "$d/res" ]; then
        # res dirs for API levels above the link framework's (e.g. material's values-v34 names
        # @android:color/system_* of API 34) can't link: drop them
        for q in "$d"/res/*-v[0-9]*; do
          [ -d "$q" ] || continue
          v=$(basename "$q" | sed -n 's/.*-v\([0-9][0-9]*\)$/\1/p')
          if [ -n "$v" ] && [ "$v" -gt "$fwapi" ]; then rm -rf "$q"; fi
        done
        if grep -rqs '<macro' "$d/res"; then python3 "$tools/inline-macros.py" "$d/res"; fi
      fi
      touch "$d/.stamp"
    fi
    if [ ! -f "$d/.$kind" ]; then
      # everything, META-INF too: kotlinc needs META-INF/*.kotlin_module to see top-level functions
      for j in "$d/classes.jar" "$d"/libs/*.jar; do
        if [ -f "$j" ]; then unzip -qq -o "$j" -d "$out"; fi
      done
      touch "$d/.$kind"
    fi
  done
  cp "$list" "$list.done"
}
explode main "$target/classes"
# stand-ins in stubs/ take the place of served classes of the same name (the modified Cordova):
# drop the served ones, so that javac's output is the only copy
if [ -d "$base/stubs" ]; then
  (cd "$base/stubs" && find . -name '*.java') | while read -r j; do
    c=$target/classes/${j%.java}
    if [ -f "$c.class" ] && [ ! "$c.class" -nt "$base/stubs/$j" ]; then rm -f "$c.class" "$c"\$*.class; fi
  done
fi
explode test "$target/test-classes"

# aapt2 (aapt, from the same Debian package, rejects <id name=".."/> and <attr format=".." name="android:x"/>
# in declare-styleable, both common in AndroidX res). Each res dir is compiled once to a zip of .flat files;
# link takes them as overlays (-R, later wins): each AAR after the AARs it depends on, the app last.
gen=$target/generated-sources/aapt
flat=$target/aapt2
mkdir -p "$flat" "$gen"
overlays=()
librs=()
libassets=()
if [ -s "$target/aar/main.path" ]; then
  for f in $(python3 "$tools/aar-order.py" "$target/aar/main.path"); do
    d=$(dirof "$f")
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    if [ -n "$p" ] && [ -s "$d/R.txt" ]; then librs+=("$p=$d/R.txt"); fi
    if [ -d "$d/assets" ]; then libassets+=(-A "$d/assets"); fi
    if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
      z=$flat/$(basename "$d").zip
      if [ ! -f "$z" ] || [ "$d/.stamp" -nt "$z" ]; then aapt2 compile --dir "$d/res" -o "$z"; fi
      overlays+=(-R "$z")
    fi
  done
fi
aapt2 compile --dir "$base/src/main/res" -o "$flat/app.zip"
overlays+=(-R "$flat/app.zip")
assets=()
if [ -d "$base/src/main/assets" ]; then assets=(-A "$base/src/main/assets"); fi
assets+=("${libassets[@]}")

# the app's R (final ids: app code may switch on R.id.*) goes to a scratch dir; R.java files are
# rewritten only when their text changed, so an unchanged build compiles nothing
rm -rf "$target/aapt2-java"; mkdir -p "$target/aapt2-java"
# ids the code names by number keep their values (FlashActivity's raw video)
stable=()
if [ -f "$base/src/main/stable-ids.txt" ]; then stable=(--stable-ids "$base/src/main/stable-ids.txt"); fi
aapt2 link -I "$framework" --manifest "$base/src/main/AndroidManifest.xml" "${stable[@]}" \
  --auto-add-overlay "${overlays[@]}" "${assets[@]}" \
  --java "$target/aapt2-java" --output-text-symbols "$target/R.txt" -o "$target/resources.ap_" \
  2> >(grep -v "Unknown chunk type '200'" >&2)
(cd "$target/aapt2-java" && find . -name R.java) | while read -r r; do
  if ! cmp -s "$target/aapt2-java/$r" "$gen/$r"; then mkdir -p "$(dirname "$gen/$r")"; cp "$target/aapt2-java/$r" "$gen/$r"; fi
done
python3 "$tools/gen-lib-r.py" "$target/R.txt" "$gen" "${librs[@]}"
