#!/usr/bin/env bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that
# maven-dependency-plugin copied, puts their classes on the class path (target/classes), merges the
# assets and links the app's, Capacitor's and every AAR's resources in one aapt run.
# Usage: link-resources.sh <target dir> <Capacitor's src/main dir>
set -euo pipefail
target=$1
capacitor=$2
project=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk

exploded=$target/aars/exploded
res_copy=$target/aars/res
assets=$target/merged-assets
gen=$target/generated-sources/r
rm -rf "$exploded" "$res_copy" "$assets" "$gen"
mkdir -p "$exploded" "$res_copy" "$assets" "$gen" "$target/classes"

res_args=(-S "$project/src/main/res" -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$exploded/$name
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$assets/"
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$res_copy/$name"
        # Two things aapt from Debian cannot read: <id name="x"/> and core's android:lStar attr.
        find "$res_copy/$name" -path '*/values*/*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res_args+=(-S "$res_copy/$name")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done

cp -r "$capacitor/assets/." "$assets/"
cp -r "$project/src/main/assets/." "$assets/"

aapt package -f --auto-add-overlay -m -J "$gen" \
    -M "$project/src/main/AndroidManifest.xml" "${res_args[@]}" \
    --extra-packages "$packages" -I "$framework" \
    -A "$assets" -F "$target/resources.ap_"

# The app's own R.java (src/main/java) is compiled; public.xml keeps aapt's ids equal to it.
rm -f "$gen/ru/alnetia/express/R.java"
