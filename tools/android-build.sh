#!/usr/bin/env bash
# Android build steps that Maven has no plugin for, run in generate-sources (see pom.xml):
# unpacks the AARs that maven-dependency-plugin copied, puts their classes on the class path
# (main AARs into target/classes, test-only ones into target/test-libs, which surefire adds), makes R with aapt
# for the app and for every library package, and writes Robolectric's test_config.properties.
# Usage: android-build.sh <basedir> <build directory> <framework-res.apk>
set -euo pipefail
base=$1; target=$2; framework=$3
aar=$target/aar
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
rm -rf "$aar/x" "$target/test-libs" "$target/generated-sources/r"/*

res_args=(-S "$base/src/main/res")
packages=com.zenvetra.dalsatra_lib
for file in "$aar"/all/*.aar; do
    name=$(basename "$file" .aar)
    dir=$aar/x/$name
    mkdir -p "$dir"
    unzip -q -o "$file" -d "$dir"
    if [ -f "$aar/main/$name.aar" ]; then out=$target/classes; else out=$target/test-libs; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -x 'META-INF/*' -d "$out"
    done
    [ "$out" = "$target/classes" ] || continue
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages=$packages:$pkg
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
    "${res_args[@]}" -A "$base/src/main/assets" \
    -J "$target/generated-sources/r" --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.dalsatra.duluxcanada
PROPS
