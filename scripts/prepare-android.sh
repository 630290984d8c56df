#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied into target/aars, puts their classes on
# the class path and makes R for the app, the SDK and each library with Debian's aapt.
# Run by exec-maven-plugin in generate-sources: prepare-android.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
FRAMEWORK="$1"
T=target
rm -rf "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/apklib"
rm -rf "$T/test-aar-classes"
mkdir -p "$T/aar-x" "$T/generated-sources/r" "$T/generated-sources/apklib" "$T/classes" "$T/test-classes" "$T/test-aar-classes"
res_args=(); pkgs=(com.pellavo.mobile.sdk)
# apklibs (sources and res): the sources join the build, the res join aapt
for lib in "$T/aars/main"/*.apklib; do
  [ -e "$lib" ] || continue
  d="$T/aar-x/$(basename "$lib" .apklib)"; mkdir -p "$d"; unzip -qo "$lib" -d "$d"
  cp -r "$d/src/." "$T/generated-sources/apklib/"
  res_args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
for scope in main test; do
  # test-only AARs go beside the test classes, where surefire doesn't look for tests
  out="$T/classes"; [ "$scope" = test ] && out="$T/test-aar-classes"
  for aar in "$T/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    name=$(basename "$aar" .aar)
    # a test-scope copy of a main AAR is already unpacked
    [ "$scope" = test ] && [ -e "$T/aars/main/$name.aar" ] && continue
    d="$T/aar-x/$name"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -e "$j" ] && unzip -qo "$j" -d "$out"
    done
    if [ "$scope" = main ]; then
      [ -d "$d/res" ] && res_args+=(-S "$d/res")
      if [ -s "$d/R.txt" ]; then
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
      fi
    fi
  done
done
# IcsLinearLayout (and the two indicators built on it, which the app doesn't use) overrides a
# method that android-all exposes with wider access; it can't compile against it.
rm -f "$T"/generated-sources/apklib/com/viewpagerindicator/{IcsLinearLayout,TabPageIndicator,IconPageIndicator}.java
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  $( [ -d src/main/assets ] && echo "-A src/main/assets" ) \
  -I "$FRAMEWORK" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$extra"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.pellavo.paythunderexpress
PROPS
