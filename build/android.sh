#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the AARs' classes on the class paths and
# compiles the app's resources together with the libraries' by Debian's aapt.
#   target/aar/{main,test}/*.aar  -> classes into target/classes, target/test-classes
#   src/main/res + the AARs' res  -> target/resources.apk, R classes of the libraries
# The given R classes (com.galvonia.app, androidx.recyclerview) keep their ids: res/values/public.xml
# pins them. Their attr type is 0x04 and anim 0x01, but aapt wants attr as type 0x01, so aapt runs
# on a copy of public.xml with types 01 and 04 swapped, and ResTypeSwap swaps them back after.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
work="$target/android"
rm -rf "$work"
mkdir -p "$work/res" "$work/gen" "$target/classes" "$target/test-classes"

packages=()
resdirs=()
n=0
unpack() { # aar, class output folder
    local aar=$1 out=$2 dir="$work/aar/$n"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        local res="$work/res/$n"
        cp -r "$dir/res" "$res"
        # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
        find "$res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        resdirs+=(-S "$res")
    fi
    # A library's code reads its own R, also for its dependencies' resources.
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
    n=$((n + 1))
}
for aar in "$target"/aar/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done
# Stale versions would clash in aapt: the folders are filled again by every build.
rm -rf "$target"/aar

app_res="$work/app-res"
cp -r "$base/src/main/res" "$app_res"
sed -i -e 's/id="0x7f01/id="0x7fXX/' -e 's/id="0x7f04/id="0x7f01/' -e 's/id="0x7fXX/id="0x7f04/' \
    "$app_res/values/public.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx 'androidx.recyclerview' | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -S "$app_res" "${resdirs[@]}" \
    --extra-packages "$extra" \
    -J "$work/gen" -F "$work/resources.apk"

# The libraries' R classes, with the types swapped back; the given two stay.
rm -rf "$target/generated-sources/r"
rm -f "$work/gen/com/galvonia/app/R.java" "$work/gen/androidx/recyclerview/R.java"
find "$work/gen" -name R.java -exec sed -i -e 's/0x7f01/0x7fXX/g' -e 's/0x7f04/0x7f01/g' -e 's/0x7fXX/0x7f04/g' {} +
mkdir -p "$target/generated-sources"
mv "$work/gen" "$target/generated-sources/r"

java "$base/build/ResTypeSwap.java" "$work/resources.apk" "$target/resources.apk"

# Robolectric's binary resource mode reads the app's manifest and resources from here.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.apk
android_custom_package=com.galvonia.app
EOF
