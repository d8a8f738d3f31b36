#!/usr/bin/env bash
# Unpacks the AARs named as arguments (main ones, then "--", then test ones), puts their classes on the
# class path and makes R for the app and each library with Debian's aapt; writes Robolectric's test config.
set -e
out=target
rm -rf $out/aar
mkdir -p $out/aar $out/classes $out/test-classes/com/android/tools $out/generated-sources/r
res=()
packages=com.just.agentweb
classes=$out/classes
for aar in "$@"; do
  if [ "$aar" = "--" ]; then classes=$out/test-classes; continue; fi
  dir=$out/aar/$(basename "$aar" .aar)
  python3 -m zipfile -e "$aar" "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then python3 -m zipfile -e "$jar" $classes; fi
  done
  if [ $classes = $out/classes ] && [ -d "$dir/res" ]; then
    # AAPT1 reads no <id name="x"/> of AAPT2's
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' {} +
    res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
      packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  -J $out/generated-sources/r --extra-packages $packages -F $out/resources.ap_
cat > $out/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$out/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=chemistry.academy.product
PROPS
