#!/bin/bash
# Run by the pom: unpacks the AARs' classes and compiles res/ into R.java and resources.apk for Robolectric.
set -e
cd target
mkdir -p aar-unpacked generated-sources/r test-classes/com/android/tools
res= packages=
for aar in aar/*.aar; do
    dir=aar-unpacked/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    case $aar in aar/androidx.test*) out=test-classes ;; *) out=classes ;; esac
    unzip -qo "$dir/classes.jar" -d $out
    [ -d "$dir/res" ] && res="$res -S $dir/res"
    packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")"
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${packages#:}" -J generated-sources/r -F resources.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s/../src/main/AndroidManifest.xml\nandroid_custom_package=com.prisavan.NL\n' \
    "$PWD/resources.apk" "$PWD" > test-classes/com/android/tools/test_config.properties
