#!/bin/sh
# Unpacks the AARs that maven-dependency-plugin copied, then has aapt build R and the resource APK
# usage: prep.sh <build directory> <project directory>
set -e
root=$2
mkdir -p "$1" && cd "$1"
mkdir -p classes generated-sources/r classes/com/android/tools aar-res test-aars/monitor
unzip -q -o test-aars/monitor-*.aar classes.jar -d test-aars/monitor
packages=""; resources=""
for aar in aars/*.aar; do
  name=$(basename "$aar" .aar)
  rm -rf "aar-res/$name"; mkdir -p "aar-res/$name"
  unzip -q -o "$aar" -d "aar-res/$name"
  [ -f "aar-res/$name/classes.jar" ] && unzip -q -o "aar-res/$name/classes.jar" -d classes -x 'META-INF/*'
  if [ -n "$(ls "aar-res/$name/res" 2>/dev/null)" ]; then
    # aapt reads <item type="id">, not the newer <id> tag
    sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' "aar-res/$name"/res/values*/*.xml
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar-res/$name/AndroidManifest.xml")"
    resources="$resources -S aar-res/$name/res"
  fi
done
aapt package -f -m --auto-add-overlay --extra-packages "${packages#:}" -M "$root/src/main/AndroidManifest.xml" -S "$root/src/main/res" $resources \
  -A "$root/src/main/assets" -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.fenvevik.xreport\n' "$PWD/resources.ap_" "$root/src/main/AndroidManifest.xml" > classes/com/android/tools/test_config.properties
