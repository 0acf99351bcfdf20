#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes for javac and Robolectric, resources for
# aapt), then makes R and the resource package that Robolectric loads. Args: project dir, Capacitor's src/main.
set -e
base=$1; cap=$2
cd "$base/target"
rm -rf aarx assets; mkdir -p aarx classes assets generated-sources/r res test-classes/com/android/tools
RES=; PKGS=com.getcapacitor.android
for a in aar/*.aar; do
  n=aarx/$(basename "$a" .aar); unzip -qo "$a" -d "$n"
  if [ -f "$n/classes.jar" ]; then unzip -qo "$n/classes.jar" -d classes -x 'META-INF/*' 2>/dev/null; fi
  for j in "$n"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d classes -x 'META-INF/*' 2>/dev/null; fi; done
  if [ -d "$n/res" ]; then
    # Debian's aapt is older than some AAR resources.
    find "$n/res" -name '*.xml' -exec sed -i -e '/name="android:lStar"/d' \
      -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' {} +
    RES="$RES -S $n/res"; PKGS=$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$n/AndroidManifest.xml" | head -1)
  fi
done
cp -r "$cap/assets/." "$base/src/main/assets/." assets/
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" -S "$cap/res" $RES --auto-add-overlay \
  --extra-packages "$PKGS" --custom-package app.sylavo -A assets -I /usr/share/android-framework-res/framework-res.apk \
  -J generated-sources/r -F res/app.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=app.sylavo\n' \
  "$base/src/main/AndroidManifest.xml" "$PWD/res/app.ap_" > test-classes/com/android/tools/test_config.properties
