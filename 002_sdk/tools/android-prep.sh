#!/usr/bin/env bash
# Called by Maven (exec-maven-plugin, phase generate-sources) after
# dependency:copy-dependencies has put the AARs in target/aar/{main,test}/.
#  1. unpacks each AAR's classes.jar into target/classes (main AARs) or
#     target/test-classes (test AARs): Maven puts no .aar on a class path;
#  2. runs Debian's aapt on src/main/res (+ src/main/assets) + the AARs' res/ -> R.java for the
#     library package and every AAR package, and target/resources.ap_;
#  3. writes com/android/tools/test_config.properties so that Robolectric
#     (binary resources mode) loads target/resources.ap_.
# Usage: android-prep.sh BUILD_DIR MANIFEST RES_DIR PACKAGE [MORE_RES_DIR...]
# (an app adds the SDK's res dir: the SDK finds its resources by name in the app's package)
set -euo pipefail
out=$1 manifest=$2 res=$3 pkg=$4
shift 4
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
need() { command -v "$1" >/dev/null || { echo "android-prep: '$1' missing: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; }
need aapt; need unzip
[ -f "$framework" ] || { echo "android-prep: $framework missing: apt-get install -y android-framework-res" >&2; exit 1; }

res_args=()
for r in "$res" "$@"; do
  res_args+=(-S "$r")
  if [ -d "${r%/*}/assets" ]; then res_args+=(-A "${r%/*}/assets"); fi
done
pkgs=()
for scope in main test; do
  dest=$out/classes; [ "$scope" = test ] && dest=$out/test-classes
  mkdir -p "$dest"
  for aar in "$out/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=${aar%.aar}
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
    done
    if [ "$scope" = main ]; then
      if [ -d "$dir/res" ]; then res_args+=(-S "$dir/res"); fi
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
      if [ -n "$p" ]; then pkgs+=("$p"); fi
    fi
  done
done

gen=$out/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
extra=()
if [ ${#pkgs[@]} -gt 0 ]; then extra=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")"); fi
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" -I "$framework" \
  -J "$gen" "${extra[@]}" -F "$out/resources.ap_"

cfg=$out/test-classes/com/android/tools
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$out/resources.ap_
android_custom_package=$pkg
PROPS
