#!/usr/bin/env bash
# Maven puts no AAR on a class path: unpack the AARs that pom.xml copied into target/aars, put their
# classes on the main (or test) classes, and run Debian's aapt, which makes R for com.dorviza and
# for each library, and the resource package that Robolectric reads through test_config.properties.
set -euo pipefail
cd "$(dirname "$0")/.."
base=$PWD/target
rm -rf "$base/aar" "$base/generated-sources/r"
mkdir -p "$base/aar" "$base/classes" "$base/test-classes/com/android/tools" "$base/generated-sources/r"
res=() pkgs=()
unpack() { # aar, classes dir
  local d=$base/aar/$(basename "$1" .aar)
  mkdir -p "$d" && (cd "$d" && jar xf "$1")
  if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
for aar in "$base"/aars/main/*.aar; do unpack "$aar" "$base/classes"; done
for aar in "$base"/aars/test/*.aar; do unpack "$aar" "$base/test-classes"; done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$extra" -J "$base/generated-sources/r" -F "$base/dorviza.ap_"
cat > "$base/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$base/dorviza.ap_
android_custom_package=com.dorviza
PROPS
