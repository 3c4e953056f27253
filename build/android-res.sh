#!/bin/bash
# Android resource step for a plain Maven build (run by exec-maven-plugin in generate-sources).
#   $1 = project basedir, $2 = build dir (target), $3 = app package
# Expects maven-dependency-plugin to have copied every AAR dependency to $2/aars/<groupId>.<artifactId>.aar
set -euo pipefail
shopt -s nullglob
BASE=$1; OUT=$2; PKG=$3
AARS=$OUT/aars
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || {
  echo "android-res.sh: needs Debian's aapt and framework-res: apt-get install -y aapt android-framework-res" >&2; exit 1; }

# 0. Unpack each AAR (a zip) into $AARS/<groupId>.<artifactId>/ (jar from the JDK, no unzip needed).
for aar in "$AARS"/*.aar; do
  dir="${aar%.aar}"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
done

# 1. Classes of each AAR (classes.jar and libs/*.jar) go into target/classes, which Maven puts on
#    every compile and test class path (kotlinc, javac, surefire).
mkdir -p "$OUT/classes"
for jar in "$AARS"/*/classes.jar "$AARS"/*/libs/*.jar; do
  (cd "$OUT/classes" && jar xf "$jar")
done
rm -rf "$OUT/classes/META-INF/MANIFEST.MF"

# 2. Resource dirs (app first: it wins) and R packages of the libraries that have resources.
RES=(-S "$BASE/src/main/res")
# The purchase-path SDK's files in src/main/java use com.rallelio.sdk.R; their resources are in the app's res/.
EXTRA=(com.rallelio.sdk)
for dir in "$AARS"/*/; do
  [ -d "$dir/res" ] && RES+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    EXTRA+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

# 3. aapt: R.java for the app and every library package, plus the binary resource APK.
mkdir -p "$OUT/generated-sources/r"
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I "$FRAMEWORK" -A "$BASE/src/main/assets" \
  --extra-packages "$(printf '%s\n' "${EXTRA[@]}" | sort -u | paste -sd:)" \
  -J "$OUT/generated-sources/r" \
  -F "$OUT/resources.ap_"

# 4. Tell Robolectric where the binary resources are (same file the Android Gradle plugin writes).
mkdir -p "$OUT/test-classes/com/android/tools"
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_merged_assets=$BASE/src/main/assets
android_resource_apk=$OUT/resources.ap_
android_custom_package=$PKG
PROPS
