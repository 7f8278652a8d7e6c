#!/bin/bash
# Unpacks the AAR dependencies' classes into target/classes and runs Debian's aapt to make R for
# the app and every library package, and the resource apk that Robolectric loads.
set -e
cd "$(dirname "$0")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null || [ ! -f "$FRAMEWORK" ] || ! command -v unzip >/dev/null; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip
fi
AARS=target/aars
WORK=target/aar-unpacked
mkdir -p target/classes target/generated-sources/r "$WORK"
RES_ARGS=()
PACKAGES=()
for aar in "$AARS"/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$WORK/$name"
    if [ ! -d "$dir" ]; then
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
        for jar in "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
        done
        # aapt 10 does not read some aapt2-era syntax: rewrite the copy.
        if [ -d "$dir/res" ]; then
            find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E \
                -e 's/<id name=/<item type="id" name=/g' \
                -e 's/(<attr name="android:[^"]*") format="[^"]*"/\1/g' \
                -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' {} +
            find "$dir/res" -path '*/layout*/*.xml' -exec sed -i -e 's/"@id\//"@+id\//g' {} +
        fi
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        RES_ARGS+=(-S "$dir/res")
    fi
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && PACKAGES+=("$pkg")
done
EXTRA=$(IFS=:; echo "${PACKAGES[*]}")
aapt package -f --auto-add-overlay --no-crunch -I "$FRAMEWORK" \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES_ARGS[@]}" -A src/main/assets \
    --extra-packages "$EXTRA" -m -J target/generated-sources/r -F target/resources.ap_
