#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has put every
# resolved AAR at target/aar/<scope>/<groupId>.<artifactId>.aar.
#  1. unzips each AAR's classes.jar (+ libs/*.jar) into target/classes (test-scoped AARs: target/test-classes)
#  2. compiles src/main/res + all AAR res with Debian's aapt; R.java for the library package and every AAR package
#  3. writes com/android/tools/test_config.properties (Robolectric binary-resources "build system API")
# Usage: build-res.sh <basedir> <build-dir> <framework-res.apk> <custom-package>
set -euo pipefail
BASE=$1; OUT=$2; FRAMEWORK=$3; PKG=$4
X=$OUT/aar-exploded; GEN=$OUT/generated-sources/r; APK=$OUT/robolectric/resources.ap_
TCFG=$OUT/generated-test-resources/robolectric/com/android/tools
rm -rf "$X" "$GEN" "$(dirname "$APK")" "$TCFG" "$OUT/kotlin-sources"; mkdir -p "$X" "$GEN" "$(dirname "$APK")" "$TCFG" "$OUT/classes" "$OUT/test-classes"
pkgs=(); sargs=()
for aar in "$OUT"/aar/*/*.aar; do
  scope=$(basename "$(dirname "$aar")"); name=$(basename "$aar" .aar); d=$X/$name
  unzip -q -o "$aar" -d "$d"
  dest=$OUT/classes; [ "$scope" = test ] && dest=$OUT/test-classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -q -o "$j" -d "$dest"; fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then sargs+=(-S "$d/res"); fi
done
# androidx.core >= 1.7 declares <attr name="android:lStar"/> (API 31); API-29 framework-res lacks it.
# Turn it into a local float attr named android_lStar: the generated field name stays
# R.styleable.ColorStateListItem_android_lStar, which core's classes.jar references.
grep -rl 'name="android:lStar"' "$X" --include='*.xml' | xargs -r sed -i 's#<attr name="android:lStar"/>#<attr format="float" name="android_lStar"/>#g'
# aapt (v1) rejects aapt2's <id name="x"/> shorthand in values files: rewrite to <item type="id" .../>.
grep -rl '<id name=' "$X" --include='*.xml' | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g'
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx "$PKG" | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M "$BASE/src/main/AndroidManifest.xml" -I "$FRAMEWORK" -S "$BASE/src/main/res" "${sargs[@]}" \
  --custom-package "$PKG" --extra-packages "$extra" -J "$GEN" -F "$APK"
cat > "$TCFG/test_config.properties" <<PROPS
android_resource_apk=$APK
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_custom_package=$PKG
PROPS
