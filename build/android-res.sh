#!/usr/bin/env bash
# Run by Maven (generate-sources), from the project folder. Unpacks the AARs that
# maven-dependency-plugin copied to target/aar, links the resources with Debian's aapt into R.java
# and target/app.ap_, and tells Robolectric where they are (test_config.properties).
# $1: the framework-res.apk to link against.
set -euo pipefail
framework=$1
t=$PWD/target
rm -rf "$t/aar/unpacked" "$t/aar/test-classes" "$t/generated-sources/r"
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"

res_dirs=() packages=()
for kind in main test; do
    # Main library classes go where javac looks; surefire adds target/aar/test-classes.
    out=$t/classes
    [ "$kind" = test ] && out=$t/aar/test-classes
    for aar in "$t/aar/$kind"/*.aar; do
        dir=$t/aar/unpacked/$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out"
        [ "$kind" = main ] || continue
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_dirs+=(-S "$dir/res")
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
    -I "$framework" --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/app.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$t/app.ap_
android_custom_package=com.peltero.samuelig23.swginverter
EOF
