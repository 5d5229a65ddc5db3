#!/bin/bash
# An Android build's steps before javac: the AARs' classes go to target/classes, and Debian's aapt
# packs the resource APK that Robolectric loads and writes the libraries' R classes.
set -e
t=target
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf $t/aar-res $t/gen
mkdir -p $t/aar-res $t/classes $t/gen $t/test-classes/com/android/tools
res=()
packages=com.getcapacitor.android
for aar in $t/aar/*.aar; do
    d=$t/aar-res/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    unzip -qo "$d/classes.jar" -d $t/classes
    packages+=:$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)
    if [ -d "$d/res" ]; then
        # aapt 1 knows neither AAPT2's <id name=""/> nor Android 12's android:lStar.
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
    -A $cap/assets -I /usr/share/android-framework-res/framework-res.apk -F $t/res.apk -J $t/gen \
    --extra-packages $packages
# The committed R.java is the app's R.
rm $t/gen/com/talveria/rkpos/R.java
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$PWD/$t/res.apk" "$PWD/src/main/AndroidManifest.xml" \
    > $t/test-classes/com/android/tools/test_config.properties
