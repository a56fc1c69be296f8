#!/usr/bin/env bash
# Unpacks the resolved AARs onto the class path and runs aapt once, writing R for the app and
# every library, and the resource APK Robolectric reads. Called by Maven at generate-sources.
set -euo pipefail
target=$1
gen=$2
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
aars=$target/aars
rm -rf "$aars" "$gen"
mkdir -p "$aars" "$gen" "$target/classes" "$target/test-classes"

unpack_list() { # $1 = list file from dependency:build-classpath, $2 = classes dir, $3 = prefix
    local n=0
    [ -s "$1" ] || return 0
    tr ":" "\n" < "$1" | while read -r aar || [ -n "$aar" ]; do
        [ -n "$aar" ] || continue
        n=$((n + 1))
        dir=$aars/$3$n-$(basename "$aar" .aar)
        mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && { unzip -qqo "$jar" -x "META-INF/*" -d "$2" || [ $? -eq 11 ]; }
        done
        echo "$dir"
    done
}

unpack_list "$target/aars-main.txt" "$target/classes" m > "$target/aar-dirs.txt"
unpack_list "$target/aars-test.txt" "$target/test-classes" t > /dev/null

overlays=()
packages=()
while read -r dir; do
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        overlays+=(-S "$dir/res")
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
        packages+=("$pkg")
    fi
done < "$target/aar-dirs.txt"

assets=()
[ -d "$root/src/main/assets" ] && assets=(-A "$root/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M "$root/src/main/AndroidManifest.xml" -I "$framework" \
    -S "$root/src/main/res" "${overlays[@]}" "${assets[@]}" \
    --extra-packages "$extra" -J "$gen" -F "$target/resources.ap_" 2> >(grep -v "libpng warning" >&2)
