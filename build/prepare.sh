#!/usr/bin/env bash
# Brings the AARs that Maven copied to target/aar into the build: their classes onto the class
# paths, their res/ into aapt beside the app's, with R classes for their packages, and points
# Robolectric at the linked resources. Usage: prepare.sh <target dir>
set -euo pipefail
target=$1
root=$(cd "$(dirname "$0")/.." && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aar-unpacked
gen=$target/generated-sources/aapt
rm -rf "$work" "$gen"
mkdir -p "$work" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

resources=()
packages=()
for scope in compile test; do
  classes=$target/classes
  [ "$scope" = test ] && classes=$target/test-classes
  for aar in "$target/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$work/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      # API 29's framework-res has no android:lStar, and aapt1 refuses <id name="x"/>.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i \
        -e '/android:lStar/d' -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resources+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done

# API 29's framework-res does not name the specialUse service type: aapt links a copy without it.
sed '/foregroundServiceType/d' "$root/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -I "$framework" \
  -M "$work/AndroidManifest.xml" -S "$root/src/main/res" "${resources[@]}" \
  -J "$gen" --extra-packages "$extra" -F "$target/resources.ap_"
# The app's own R class is the committed one; its ids are pinned in res/values/public.xml.
rm -f "$gen/io/github/bravonia/correctip/R.java"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=io.github.bravonia.correctip
PROPS
