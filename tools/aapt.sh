#!/bin/bash
# Unpacks the aar libraries that copy-dependencies put in target/aars: their classes go to
# target/classes, their res/ folders to aapt with the app's own. aapt writes the R classes to
# target/generated-sources/r and the resource package that Robolectric loads to target/resources.ap_.
set -e
cd "$(dirname "$0")/.."
gen=target/generated-sources/r
mkdir -p target/classes "$gen"
res=()
packages=()
for aar in target/aars/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -q -o "$aar" -d "$dir"
    unzip -q -o "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -A src/main/assets \
    -F target/resources.ap_ -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")"
