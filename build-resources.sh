#!/usr/bin/env bash
# Called by the pom before compiling: unpacks the classes of the AARs that Maven copied to
# target/aar (compile-scope ones to target/classes, test-scope ones to target/test-classes),
# makes R for this library and each library's own package with Debian's aapt, and tells
# Robolectric where the manifest and the resource apk are.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")"

res=()
packages=()
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r
for aar in target/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir=target/aar/unpacked/$name
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "target/aar/main/$name.aar" ]; then
        classes=target/classes
        [ -d "$dir/res" ] && res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    else
        classes=target/test-classes
    fi
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F target/resources.apk

cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=src/main/AndroidManifest.xml
android_resource_apk=target/resources.apk
android_custom_package=idig.za.net.freeads
EOF
