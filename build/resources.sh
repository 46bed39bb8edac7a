#!/usr/bin/env bash
# Unpacks the AARs and the apklib that Maven copied into target/aars, puts their classes on the
# class paths, and runs aapt over the app's and the libraries' res/ to make R and the resource
# package that Robolectric reads.
set -euo pipefail
base=$1
target=$2
framework=$3
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r"

resdirs=(-S "$base/src/main/res")
packages=com.melratix
for aar in "$aars"/*.aar "$aars"/*.apklib; do
  [ -e "$aar" ] || continue
  name=$(basename "${aar%.*}")
  dir=$aars/$name
  if [ ! -d "$dir" ] || [ "$aar" -nt "$dir" ]; then
    rm -rf "$dir" && mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  if [ "$name" = library ]; then # ViewPagerIndicator: its private method clashes with API 35's LinearLayout
    sed -i 's/\bhasDividerBeforeChildAt\b/icsHasDividerBeforeChildAt/g' "$dir/src/com/viewpagerindicator/IcsLinearLayout.java"
  fi
  if [ "$name" = monitor ] || [ "$name" = espresso-idling-resource ]; then # androidx.test, for Robolectric
    unzip -q -o "$dir/classes.jar" -d "$target/test-classes" -x 'META-INF/*'
    continue
  fi
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do # an apklib's libs/ holds an old support-v4: not taken
    [ "${aar##*.}" = aar ] || break
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes" -x 'META-INF/*'
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    resdirs+=(-S "$dir/res")
  fi
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages=$packages:$package
done

aapt package -f -m --auto-add-overlay \
  -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" \
  "${resdirs[@]}" \
  -I "$framework" \
  --extra-packages "$packages" \
  -F "$target/resources.ap_"

config=$target/test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.solo.v2.android
EOF
