#!/usr/bin/env bash
# Unpacks the AARs that Maven copied into <build dir>/aar and puts their classes into <build dir>/classes, so that
# they are on the compile and test class paths (those in aar/test into <build dir>/test-classes). Then makes R (for
# the app, the sketching library and every AAR package with resources) and the resource apk that Robolectric loads,
# with Debian's aapt. Maven calls it in generate-sources with the build directory.
set -euo pipefail
shopt -s nullglob
base=$(cd "$(dirname "$0")/.." && pwd)
target=${1:-$base/target}
mkdir -p "$target/classes" "$target/test-classes"
for file in "$target"/aar/*.aar "$target"/aar/test/*.aar; do
    aar=${file%.aar}
    classes=$target/classes
    [[ $file == */test/* ]] && classes=$target/test-classes
    if [ ! -d "$aar" ] || [ "$file" -nt "$aar" ]; then
        rm -rf "$aar"
        unzip -q -o "$file" -d "$aar"
        for jar in "$aar/classes.jar" "$aar"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*'
        done
    fi
done
res=()
[ -d "$base/src/main/res" ] && res+=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && res+=(-A "$base/src/main/assets")
packages=com.dortatix.sketchinglibrary
for aar in "$target"/aar/*/; do
    if [ -d "$aar/res" ]; then
        res+=(-S "$aar/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)
    fi
done
gen=$(mktemp -d "$target/r.XXXXXX")
mkdir -p "$target/aapt" "$target/test-classes/com/android/tools"
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
    -F "$target/aapt/resources.ap_" --extra-packages "$packages"
rm -rf "$target/generated-sources/r"
mkdir -p "$target/generated-sources"
mv "$gen" "$target/generated-sources/r"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/aapt/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.dortatix.sketchtaskplanner
PROPS
