#!/usr/bin/env bash
# Run by pom.xml in generate-sources, after the AARs are copied to target/aars and target/test-aars.
# Unpacks each AAR's classes into the class output, links the app's res/ with the AARs' through
# Debian's aapt v1 into target/app.ap_ (R.java for the libraries' packages), and writes the
# test_config.properties that tells Robolectric where that resource APK and the manifest lie.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/generated-sources/r
mkdir -p $T/aar $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=() pkgs=()
for a in $T/aars/*.aar $T/test-aars/*.aar; do
  d=$T/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  out=$T/classes
  case "$a" in $T/test-aars/*) out=$T/test-classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $out
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt v1 reads neither <id name=""/> nor a format= on a framework attr in a declare-styleable.
    find "$d/res" -path '*/values*/*.xml' -exec perl -0pi -e \
      's/<id name=/<item type="id" name=/g; s/<attr format="[^"]*" (name="android:)/<attr $1/g;
      s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g' {} +
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I $FW -J $T/generated-sources/r -F $T/app.ap_ --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The given R.java files of the app and of core-common are the ones compiled.
rm $T/generated-sources/r/jp/torberia/flip/image/R.java \
  $T/generated-sources/r/com/google/android/play/corecommon/R.java
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=jp.torberia.flip.image
EOF
