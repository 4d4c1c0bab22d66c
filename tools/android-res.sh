#!/bin/sh
# Runs in generate-sources (see pom.xml). Input: the AARs that maven-dependency-plugin copied
# to target/aar. Output: AAR classes in target/classes, R.java for the app, its extra packages
# and every AAR package in target/generated-sources/r, the resource apk target/resources.apk,
# and the Robolectric config target/test-classes/com/android/tools/test_config.properties.
set -eu
APP_PACKAGE=com.ixledor.benben                                # package= of src/main/AndroidManifest.xml
EXTRA_PACKAGES=com.selravel.office:uni.dcloud.io.uniplugin_richalert  # the plug-in's packages that use R
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
T=target
for tool in aapt unzip; do
  command -v $tool >/dev/null || { echo "$tool missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }
done
[ -f $FRAMEWORK ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

# up to date? (nothing newer than the apk among the inputs)
if [ -f $T/resources.apk ] && [ -f $T/test-classes/com/android/tools/test_config.properties ] &&
   [ -z "$(find pom.xml tools src/main/AndroidManifest.xml src/main/res $T/aar -newer $T/resources.apk 2>/dev/null | head -n 1)" ]; then
  exit 0
fi

rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res="" pkgs=$EXTRA_PACKAGES
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d $T/classes; fi
  done
  if [ -d "$d/res" ]; then res="$res -S $d/res"; fi
  # an AAR whose R.txt is empty has no R references in its classes
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done

# the app's res first: aapt gives the first -S priority over later ones
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res \
  -I $FRAMEWORK -J $T/generated-sources/r --extra-packages "$pkgs" -F $T/resources.apk

cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.apk
android_custom_package=$APP_PACKAGE
PROPS
