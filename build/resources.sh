#!/bin/bash
# Unzips the AARs that Maven copied into target/aars, puts their classes on the class paths and
# compiles the app's resources with theirs through Debian's aapt (see BUILD-NOTES).
set -euo pipefail
base=$1 target=$2
aars=$target/aars gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
libs=()
for aar in "$aars"/*.aar "$aars"/test/*.aar; do
  name=$(basename "$aar" .aar) out=$aars/unzipped/$name
  case $aar in */test/*) classes=$target/test-classes ;; *) classes=$target/classes ;; esac
  if [ ! -f "$out/.done" ] || [ ! -f "$classes/.$name" ]; then
    rm -rf "$out" && mkdir -p "$out" && unzip -q -o "$aar" -d "$out"
    for jar in "$out"/classes.jar "$out"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"; done
    if [ -d "$out/res" ]; then
      # aapt v1 reads neither <id name="x"/> nor android:lStar (API 31).
      find "$out/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' \
        -e 's#"android:lStar"#"android_lStar"#g' {} +
    fi
    touch "$out/.done" "$classes/.$name"
  fi
  case $aar in */test/*) ;; *) [ -d "$out/res" ] && libs+=(-S "$out/res") ;; esac
done
rm -rf "$gen" && mkdir -p "$gen"
# android:dataExtractionRules is API 31, past the framework apk's 29: aapt gets the manifest
# without it, Robolectric the whole one.
mkdir -p "$target/aapt" && sed '/android:dataExtractionRules/d' "$base/src/main/AndroidManifest.xml" > "$target/aapt/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$target/aapt/AndroidManifest.xml" -S "$base/src/main/res" "${libs[@]}" -A "$base/src/main/assets" \
  -I "$framework" --custom-package com.dalmero.player \
  --extra-packages androidx.media3.ui:androidx.media3.exoplayer:androidx.core:androidx.recyclerview:androidx.customview.poolingcontainer:androidx.startup:androidx.work \
  -J "$gen" -F "$target/resources.ap_"
# The committed R.java is the app's own; only the libraries' R classes are compiled from here.
rm -f "$gen/com/dalmero/player/R.java"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.dalmero.player
PROPS
