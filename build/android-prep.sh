#!/usr/bin/env bash
# Runs in generate-sources (exec-maven-plugin), after maven-dependency-plugin
# has copied every AAR (main: compile/provided scope, test: test/runtime scope)
# to target/aar-files/{main,test}.
#  1. classes.jar (+ libs/*.jar) of main AARs  -> target/classes      (compile + test classpath)
#     classes.jar (+ libs/*.jar) of test AARs  -> target/test-classes (test classpath only)
#  2. aapt: R.java for the app package and every AAR package (same ids) + resources apk
#  3. com/android/tools/test_config.properties for Robolectric (binary resources)
# Usage: android-prep.sh <basedir> <target dir> <app package> <framework-res.apk>
set -euo pipefail
base=$1 target=$2 pkg=$3 fw=$4
gen=$target/generated-sources/r
apk=$target/app-resources.ap_
manifest=$base/src/main/AndroidManifest.xml
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"

extract() { # <jar> <dest dir>
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}

# unzip each copied AAR once into target/aar/<scope>/<artifact>-<version>/
shopt -s nullglob
for scope in main test; do
  for f in "$target/aar-files/$scope"/*.aar; do
    d="$target/aar/$scope/$(basename "$f" .aar)"
    if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then
      rm -rf "$d"; mkdir -p "$d"; extract "$f" "$d"
    fi
  done
done

res_args=(-S "$base/src/main/res")
pkgs=()
for d in "$target"/aar/main/*/; do
  d=${d%/}
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$target/classes"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then res_args+=(-S "$d/res"); fi
  p=$(grep -o '[[:space:]]package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2 || true)
  if [ -n "$p" ] && [ "$p" != "$pkg" ]; then pkgs+=("$p"); fi
done
for d in "$target"/aar/test/*/; do
  d=${d%/}
  for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && extract "$j" "$target/test-classes"; done
done

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

set -x
aapt package -f -m --auto-add-overlay \
  -M "$manifest" "${res_args[@]}" "${assets[@]}" \
  -I "$fw" \
  -J "$gen" \
  --extra-packages "$extra" \
  -F "$apk"
set +x

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$manifest
android_resource_apk=$apk
android_custom_package=$pkg
PROPS
