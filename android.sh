#!/bin/sh
# Run by the build (pom.xml): puts each AAR's classes on the class path and builds the resources
# with Debian's aapt: the apk that Robolectric loads, and the R classes that the AARs' code reads.
set -e
cd target
rm -rf res gen && mkdir -p classes res gen test-classes/com/android/tools
for aar in aar/*.aar; do
  name=$(basename "$aar" .aar)
  unzip -qo "$aar" classes.jar -d "res/$name" && unzip -qo "res/$name/classes.jar" -d classes
  unzip -qo "$aar" 'res/*' -d "res/$name" 2>/dev/null || continue
  package=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')
  [ "$package" = androidx.lifecycle.viewmodel.savedstate ] || packages="$packages:$package"
  dirs="$dirs -S res/$name/res"
done
# aapt 1 knows neither <id/> nor attributes newer than its framework's.
find res -name '*.xml' -path '*/values*' | xargs sed -i -e 's/<id name=/<item type="id" name=/' -e '/android:lStar/d'
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $dirs \
  -I /usr/share/android-framework-res/framework-res.apk -J gen -F resources.ap_ --extra-packages "${packages#:}"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$(realpath ../src/main/AndroidManifest.xml)" \
  "$(realpath resources.ap_)" > test-classes/com/android/tools/test_config.properties
