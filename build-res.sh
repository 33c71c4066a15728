#!/usr/bin/env bash
# Run by Maven at generate-sources: puts the AARs' classes on the class path, links all resources
# into one APK with aapt, and tells Robolectric where it is.
set -eu
cap=node_modules/@capacitor/android/capacitor/src/main
t=target
res=(-S src/main/res -S $cap/res)
pkgs=
for aar in $t/aar/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -qo "$d/classes.jar" -d $t/classes -x 'META-INF/*'
    if [ -d "$d/res" ]; then
        # aapt v1 knows no <id name="…"/>
        grep -rl '<id name=' "$d/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$d/res")
        pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
    fi
done
mkdir -p $t/generated-sources/r $t/classes/com/android/tools
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A $cap/assets \
    -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.apk \
    -m -J $t/generated-sources/r --custom-package com.getcapacitor.android --extra-packages "${pkgs#:}"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' \
    "$PWD/$t/resources.apk" "$PWD/src/main/AndroidManifest.xml" \
    > $t/classes/com/android/tools/test_config.properties
