#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes into
# target/classes, and links the app's, Capacitor's and the AARs' resources into target/app.apk
# with aapt, writing the R classes of Capacitor and of each library into target/generated-sources/r.
# The app's own R is the hand-written src/main/java/.../R.java, its ids pinned by public.xml.
set -eu
capacitor=$1
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p target/classes target/generated-sources/r
res=()
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
    done
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        # aapt 1 reads neither AAPT2's <id name="x"/> nor android:lStar (API 31).
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|"android:lStar"|"android_lStar" format="float"|g' {} +
        res+=(-S "$dir/res")
        packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res -S "$capacitor/res" "${res[@]}" \
    -A src/main/assets -A "$capacitor/assets" -I "$framework" -F target/app.apk \
    -J target/generated-sources/r --custom-package com.getcapacitor.android \
    --extra-packages "$packages"
