#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes) and packages the app's, Capacitor's
# and the AARs' resources with Debian's aapt into the resource apk and R classes that the build and
# Robolectric read. Run by Maven at generate-sources, after copy-dependencies put the AARs in
# target/aars.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$(realpath -m "${1:-target}")
CAP=node_modules/@capacitor/android/capacitor/src/main
rm -rf $T/aapt $T/aar $T/generated-sources/r $T/assets
mkdir -p $T/aapt $T/aar $T/classes $T/generated-sources/r $T/assets $T/test-classes/com/android/tools
res_args=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d $T/classes
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -q -o "$jar" -d $T/classes; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    # Android 10's aapt reads neither <id name=".."/> nor android:lStar: patch the unpacked copy.
    find "$dir/res" -name '*.xml' -path '*values*' -exec \
      sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' -e '/name="android:lStar"/d' {} +
    res_args+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    packages="$packages:$pkg"
  fi
done
# Android 10's aapt knows no foreground service type newer than its own; Robolectric reads the
# manifest itself, so only aapt's copy leaves them out.
sed -e 's/specialUse|//' -e 's/|microphone//' src/main/AndroidManifest.xml > $T/aapt/AndroidManifest.xml
for aar in $T/test-aars/*.aar; do
  [ -f "$aar" ] && [ ! -f "$T/aars/$(basename "$aar")" ] && unzip -q -o -p "$aar" classes.jar > $T/aapt/test.jar && unzip -q -o $T/aapt/test.jar -d $T/test-classes
done
cp -r $CAP/assets/. $T/assets/
[ -d src/main/assets ] && cp -r src/main/assets/. $T/assets/
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M $T/aapt/AndroidManifest.xml "${res_args[@]}" -A $T/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J $T/generated-sources/r -F $T/resources.ap_ --extra-packages "$packages"
# The committed R classes stay the ones compiled.
rm -f $T/generated-sources/r/com/zallarix/app/R.java $T/generated-sources/r/androidx/viewpager/R.java
# core reads ColorStateListItem_android_lStar only on SDK 31+; it stands at lStar's index.
CORE_R=$T/generated-sources/r/androidx/core/R.java
if [ -f $CORE_R ] && ! grep -q ColorStateListItem_android_lStar $CORE_R; then
  sed -i 's/\(public static int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1\n        public static int ColorStateListItem_android_lStar = \2;/' $CORE_R
fi
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$T/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.zallarix.app
PROPS
