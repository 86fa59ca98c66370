#!/bin/bash
# Run by exec-maven-plugin in generate-sources, after maven-dependency-plugin copied
# every AAR to target/aar/{main,test}/<artifactId>-<version>.aar.
#  1. classes.jar (+ libs/*.jar) of main AARs -> target/classes, of test AARs -> target/test-classes
#  2. aapt (Debian, framework-res API 29): R.java for the app + every AAR package,
#     and a binary resource apk for Robolectric
#  3. com/android/tools/test_config.properties for Robolectric (binary resources mode)
set -euo pipefail
B=${1:-target}
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "need: apt-get install aapt android-framework-res" >&2; exit 1; }

mkdir -p $B/classes $B/test-classes $B/generated-sources/r $B/android/res-filtered
# unzip each AAR (copied by maven-dependency-plugin copy-dependencies) into a folder
for scope in main test; do
  for f in $B/aar/$scope/*.aar; do
    [ -f "$f" ] || continue
    # copy-dependencies of test scope also copies the main AARs: keep those in main only
    if [ $scope = test ] && [ -f "$B/aar/main/$(basename "$f")" ]; then rm -f "$f"; continue; fi
    d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$f" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || true
  done
done
for scope in main test; do
  dest=$B/classes; [ $scope = test ] && dest=$B/test-classes
  for d in $B/aar/$scope/*/; do
    [ -d "$d" ] || continue
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $dest
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $dest; done
  done
done

# resources of all AARs (test ones too: ui-test-manifest etc. are harmless)
pkgs=()
resargs=(-S src/main/res)
for d in $B/aar/main/*/ $B/aar/test/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  p=$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  [ -n "$p" ] && pkgs+=("$p")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    r=$B/android/res-filtered/$n
    rm -rf "$r"; cp -r "$d/res" "$r"
    # framework-res here is API 29: drop resource dirs qualified for API 30+
    # and attributes that API 29 does not know (android:lStar = API 31)
    find "$r" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\)\(-.*\)?$' -exec rm -rf {} +
    { grep -rl 'android:lStar' "$r" || true; } | xargs -r sed -i -E 's/ android:lStar="[^"]*"//g; /<attr name="android:lStar"\s*\/>/d'
    # aapt v1 does not know the <id name="x"/> shorthand of aapt2
    { grep -rl '<id ' "$r" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g; s#<id name="([^"]*)"\s*>\s*</id>#<item type="id" name="\1"/>#g'
    resargs+=(-S "$r")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.example.familytracker | paste -sd:)

rm -rf $B/generated-sources/r/*
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml "${resargs[@]}" -I $FW \
  -J $B/generated-sources/r --extra-packages "$extra" \
  -F $B/android/resources.ap_

mkdir -p $B/test-classes/com/android/tools
cat > $B/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$(realpath $B/android/resources.ap_)
android_merged_manifest=$(realpath src/main/AndroidManifest.xml)
android_merged_assets=$(realpath $B/android)/assets
android_custom_package=com.example.familytracker
EOF
echo "android-prep: $(ls -d $B/aar/*/*/ | wc -l) AARs, $(find $B/generated-sources/r -name R.java | wc -l) R.java"
