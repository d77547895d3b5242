#!/usr/bin/env bash
# Called by pom.xml (generate-sources): puts the AARs' classes on the class path and links all
# Android resources with Debian's aapt into target/resources.ap_, with an R class for Capacitor
# and for each AAR that has resources. The app keeps its own R.java (ids pinned by public.xml).
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/generated-sources/aapt" "$t/classes" "$t/test-classes"

res=() pkgs=()
for scope in main test; do
  out=$t/classes; [ "$scope" = test ] && out=$t/test-classes
  for a in "$t/aars/$scope"/*.aar; do
    d=$t/aar/$(basename "$a" .aar)
    unzip -qo "$a" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
    [ "$scope" = main ] && [ -d "$d/res" ] || continue
    # aapt1 does not know the <id name=".."/> tag of newer AARs
    { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    pkgs+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  done
done

extra=$(IFS=:; echo "${pkgs[*]}")
(cd "$t/framework" && jar cfM ../framework.zip resources.arsc AndroidManifest.xml)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I "$t/framework.zip" \
  -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
