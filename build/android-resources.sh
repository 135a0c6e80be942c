#!/usr/bin/env bash
# Unpacks the AARs, runs Debian's aapt over the app's and the AARs' resources (R classes + resources apk)
# and writes Robolectric's test_config.properties. Called by Maven in generate-sources.
set -euo pipefail
base=$1
target=$2
framework=/usr/share/android-framework-res/framework-res.apk
gen=$target/generated-sources/r
mkdir -p "$gen" "$target/assets" "$target/classes" "$target/test-classes/com/android/tools" "$target/aar" "$target/aar-test"

unpack() {  # $1 = folder of .aar files, $2 = unzip folder, $3 = classes folder
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$2/$name
        if [ ! -d "$dir" ]; then
            mkdir -p "$dir"
            unzip -qo "$aar" -d "$dir"
        fi
        if [ -f "$dir/classes.jar" ]; then
            unzip -qo "$dir/classes.jar" -x 'META-INF/*' -d "$3"
        fi
    done
}
unpack "$target/aars/main" "$target/aar" "$target/classes"
# test-only AARs (Robolectric's androidx.test ones)
mkdir -p "$target/aars/test-only"
for aar in "$target/aars/test"/*.aar; do
    [ -e "$aar" ] || continue
    [ -e "$target/aars/main/$(basename "$aar")" ] || cp "$aar" "$target/aars/test-only/"
done
unpack "$target/aars/test-only" "$target/aar-test" "$target/test-classes"

packages=net.zalnorio.mobilocker
res_args=()
for dir in "$target"/aar/*/; do
    if [ -d "$dir/res" ]; then
        res_args+=(-S "$dir/res")
    fi
    if [ -d "$dir/res" ] || [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
        packages="$packages:$pkg"
    fi
done

aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" \
    -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" \
    -J "$gen" \
    --extra-packages "$packages" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=net.purifeye.appatropas
PROPS
