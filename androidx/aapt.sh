#!/usr/bin/env bash
# Runs Debian's aapt in a module's folder over its manifest and res, and over the AndroidX AARs'
# res when $1 is "androidx". Writes R.java to target/generated-sources/r, the resource apk
# target/resources.apk and the test_config.properties by which Robolectric finds that apk.
set -e
args=(-S src/main/res)
if [ "$1" = androidx ]; then
  packages=()
  for manifest in "$(dirname "$0")"/target/aar/*/AndroidManifest.xml; do
    dir=$(dirname "$manifest")
    if [ -d "$dir/res" ]; then args+=(-S "$dir/res"); fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)")
  done
  args+=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
fi
mkdir -p target/generated-sources/r target/test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r -F target/resources.apk
cat > target/test-classes/com/android/tools/test_config.properties <<PROPERTIES
android_resource_apk=$PWD/target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ru.obretec.ebs.sdk.adapter
PROPERTIES
