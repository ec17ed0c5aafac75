#!/bin/bash
# Build step run by Maven (generate-sources): installs Capacitor from npm, unpacks the AARs that
# maven-dependency-plugin copied to target/aar (their classes go to target/classes, on the class path),
# and links the app's, Capacitor's and the AARs' resources with Debian's aapt into target/app.apk,
# which Robolectric reads, writing the library R classes to target/r.
set -e
cap=node_modules/@capacitor/android/capacitor/src/main
[ -d $cap ] || npm ci --no-audit --no-fund
res=(-S src/main/res -S $cap/res)
packages=
for aar in target/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  unzip -qo "$dir/classes.jar" -d target/classes
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)
done
# aapt v1 wants <item type="id"> and knows no android:lStar (API 31).
find target/aar -path '*/res/values*/*.xml' -exec sed -i -E 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
mkdir -p target/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J target/r -F target/app.apk \
  --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
