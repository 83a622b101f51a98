#!/usr/bin/env bash
# Android part of the build, run by Maven (pom.xml, generate-sources): puts the classes of the AARs
# that Maven copied to target/aar-files on both class paths, links the app's resources (and its
# assets, src/main/assets, where that folder exists) with theirs by Debian's aapt (R classes for the
# AAR packages; the app keeps its own R.java), and builds the stand-in of the native library
# (stubs/control.c) into target/native/libcontrol.so.
# Usage: android.sh TARGET_DIR JAVA_HOME
set -euo pipefail
base=$(cd "$(dirname "$0")" && pwd)
target=$1
java_home=$2
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/aapt"
mkdir -p "$target/aar" "$target/generated-sources/aapt" "$target/classes" "$target/native"

res_args=()
packages=()
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
assets=()
if [ -d "$base/src/main/assets" ]; then
    assets=(-A "$base/src/main/assets")
fi
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" "${assets[@]}" \
    --extra-packages "$extra" \
    --custom-package com.tencent.trro.control.example.aapt \
    -J "$target/generated-sources/aapt" \
    -F "$target/app.apk"
# The app's own R is the first commit's R.java; the one aapt wrote for it is not used.
rm -rf "$target/generated-sources/aapt/com"

gcc -shared -fPIC -O2 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
    "$base/stubs/control.c" -o "$target/native/libcontrol.so" -lpthread
