#!/bin/bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes into target/classes (the
# class path of the build and the tests) and links the app's resources with theirs through
# Debian's aapt: R classes, and target/resources.ap_ that Robolectric loads.
set -e
cd target
rm -rf aar-x r classes
mkdir -p aar-x r classes
res=""
for aar in aar/*.aar; do
    dir=aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    unzip -qo "$dir/classes.jar" -d classes
    if [ -d "$dir/res" ]; then res="$res -S $dir/res"; fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J r -F resources.ap_ \
    --extra-packages android.support.v7.appcompat:android.support.v7.recyclerview:android.support.compat:android.support.coordinatorlayout
javac --release 17 -d classes $(find r -name R.java)
