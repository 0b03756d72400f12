#!/usr/bin/env bash
# aapt: the R classes of the manifest's package and of the AARs whose res/ lie in $2/<package> (into
# $1/generated-sources/r), the resource apk $1/resources.ap_, and Robolectric's test_config.properties.
set -euo pipefail
t=$(mkdir -p "$1" && cd "$1" && pwd)
manifest=$(pwd)/src/main/AndroidManifest.xml
args=() pkgs=()
for d in "$2"/*/; do args+=(-S "$d"); pkgs+=("$(basename "$d")"); done
rm -rf "$t/generated-sources/r"
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$manifest" -S src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J "$t/generated-sources/r" -F "$t/resources.ap_"
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=%s\n' "$t/resources.ap_" \
  "$manifest" "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -n 1)" \
  > "$t/test-classes/com/android/tools/test_config.properties"
