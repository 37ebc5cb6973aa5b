#!/usr/bin/env bash
# Builds what the Android Gradle plugin would: puts each AAR's classes in target/classes, makes the
# resource package that Robolectric reads with Debian's aapt, and R.java for the library packages.
# Usage (from pom.xml): build-resources.sh CAPACITOR_SRC_MAIN
set -euo pipefail
capacitor=$1
t=target
rm -rf $t/aar-res $t/assets $t/generated-sources/r $t/generated-sources/foregroundservice
mkdir -p $t/classes $t/aar-res $t/assets $t/generated-sources/r $t/classes/com/android/tools
# The foreground-service plugin's sources, but for the receiver that the app holds itself.
cp -r node_modules/@capawesome-team/capacitor-android-foreground-service/android/src/main/java $t/generated-sources/foregroundservice
rm $t/generated-sources/foregroundservice/io/capawesome/capacitorjs/plugins/foregroundservice/NotificationActionBroadcastReceiver.java
res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar-res/$name
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d $t/classes
  done
  if [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
  fi
done
# aapt v1 knows neither <id> tags, the attribute android:lStar (API 31) nor the service type microphone (API 30).
sed 's/android:foregroundServiceType="[a-z]*"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
sed -i -e 's/<id name=/<item type="id" name=/' -e '/<attr name="android:lStar"\/>/d' $t/aar-res/*/res/values/values.xml
cp -r src/main/assets/. "$capacitor/assets/." $t/assets/
aapt package -f --auto-add-overlay -M $t/AndroidManifest.xml "${res[@]}" -A $t/assets \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_ \
  -m -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "$packages"
# ColorStateListInflaterCompat reads android:lStar; the app's attribute lStar holds the same value.
sed -i 's/\(public static \(final \)\?int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \3;/' \
  $t/generated-sources/r/androidx/core/R.java
cat > $t/classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_assets=$PWD/$t/assets
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=dk.seltario.talkyn.beta
PROPS
