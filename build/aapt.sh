#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes onto the classpath, resources for aapt) and generates R with aapt.
set -e
cd "$(dirname "$0")/.."
T="${1:-target}"
mkdir -p $T/classes $T/unpacked $T/generated-sources/r
res=() ; pkgs="com.miravo.clip:com.miravo.clip.audio:com.miravo.clip.utility:com.miravo.clip.analytics"
for aar in $T/aar/*.aar; do
  name=$(basename "$aar" .aar); dir=$T/unpacked/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$T/classes"
    for j in "$dir"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"; done
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    pkgs="$pkgs:$pkg"
  fi
done
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$pkgs"
