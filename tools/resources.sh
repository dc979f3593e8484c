#!/usr/bin/env bash
# Packs res/, assets/ and the manifest with Debian's aapt (v1), unpacks the AARs' classes into
# target/classes and compiles the libraries' R classes, then points Robolectric at the apk.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools" "$T/lstar/res/values"
pkgs=()
res=()
for a in "$T"/aars/*.aar; do
  d="$T/aar/$(basename "$a" .aar)"
  if [ ! -d "$d" ]; then
    mkdir -p "$d" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$T/classes"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$T/classes"; done
    # aapt v1 does not know aapt2's <id name=".."/> tag.
    find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} + 2>/dev/null || true
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
# core uses android:lStar, which the framework-res of API 29 lacks.
if [ ! -f "$T/lstar.apk" ]; then
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/lstar/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > "$T/lstar/res/values/attrs.xml"
  aapt package -f -x -M "$T/lstar/AndroidManifest.xml" -S "$T/lstar/res" -F "$T/lstar.apk"
fi
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -A src/main/assets -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -I "$T/lstar.apk" \
  -F "$T/xunshan.apk" -J "$T/gen" --custom-package studio.garnovik.alarm.generated --extra-packages "$extra" \
  2> "$T/aapt.log" || { grep -v 'ResourceType W' "$T/aapt.log"; exit 1; }
find "$T/gen" -name R.java ! -path '*studio/garnovik*' > "$T/gen-r.txt"
javac -nowarn -d "$T/classes" @"$T/gen-r.txt"
echo "android_resource_apk=$(pwd)/$T/xunshan.apk" > "$T/test-classes/com/android/tools/test_config.properties"
