#!/usr/bin/env bash
# Android resource step of the Maven build (called by exec-maven-plugin in generate-sources).
# Unpacks each AAR that copy-dependencies put in target/aar, puts its classes into target/classes, merges assets, and runs aapt to make the
# R classes (the app's, its in-tree libraries' and every AAR package's) and the resource APK
# that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aar
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/assets"

res=(-S "$base/src/main/res")
packages=(ir.sybevio.dolphinenglishdic ir.sybevio.inside.sharedlibs)
for aar in "$aars"/*.aar; do
    dir=$aars/$(basename "$aar" .aar)/
    [ "$dir" -nt "$aar" ] || { rm -rf "$dir"; unzip -qo "$aar" -d "$dir"; }
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$target/assets/"
    pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$target/assets/"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -A "$target/assets" \
    -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$extra"
