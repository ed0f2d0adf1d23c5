#!/bin/bash
# Puts the AndroidX AARs' classes on the class path and builds R and the resource APK with aapt.
# Maven resolves the AARs (dependency:build-classpath); this script unpacks them and runs aapt.
set -euo pipefail
FRAMEWORK_RES="$1"
T="${2:-target}"
mkdir -p $T/aar $T/classes $T/test-classes $T/generated-sources/aapt $T/android/assets

unpack() { # aar, destination of its classes
    local aar="$1" dest="$2" dir
    dir=$T/aar/$(basename "$aar" .aar)
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        # aapt (v1) reads neither <id name=".."/> nor a format on a re-declared android: attr.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i -E \
                -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
        fi
    fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$dest"; fi
    done
}

main_aars=$(tr ':' '\n' < $T/aars-main.txt | sed '/^$/d')
test_aars=$(tr ':' '\n' < $T/aars-test.txt | sed '/^$/d')
res_args=()
packages=()
for aar in $main_aars; do
    unpack "$aar" $T/classes
    dir=$T/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
for aar in $test_aars; do
    if ! grep -qxF "$aar" <<< "$main_aars"; then unpack "$aar" $T/test-classes; fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK_RES" \
    -S src/main/res "${res_args[@]}" -J $T/generated-sources/aapt \
    --extra-packages "$extra" -F $T/android/resources.ap_
