#!/usr/bin/env bash
# Called by pom.xml: unpacks each AAR (Maven puts none on a class path), puts its classes on the
# class path and generates R and the resource package that Robolectric loads, with Debian's aapt.
# Usage: build-res.sh TARGET_DIR
set -e
cd "$(dirname "$0")"
t=$(realpath -m "$1")
args=(-S src/main/res)
pkgs=ua.renlalix.nkkwidgets:ua.renlalix.gcmclientlib
mkdir -p "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for f in "$t"/aar-files/*.aar; do
  d="$t/aar/$(basename "$f" .aar)"
  mkdir -p "$d" && (cd "$d" && jar xf "$f")
  out="$t/classes"
  case "$d" in */monitor|*/espresso-idling-resource) out="$t/test-classes";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && (cd "$out" && jar xf "$j")
  done
  [ -d "$d/res" ] && args+=(-S "$d/res")
  pkg=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  [ -n "$pkg" ] && pkgs="$pkgs:$pkg"
done
rm -rf "$t/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages "$pkgs"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=com.pb.kopilka
PROPS
