#!/usr/bin/env bash
# Unpacks each AAR that Maven copied to <build>/aar, puts its classes with the compiled classes
# (androidx.test:monitor's with the test classes), then compiles the app's res with every unpacked AAR's res in one aapt call: writes R for the app
# (com.lorranix.android.res) and for each library package, the resource APK, and the test config
# that Robolectric reads to find them. Argument: the build directory (target).
set -euo pipefail
out=$1
base=$(cd "$(dirname "$0")" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
res=(-S "$base/src/main/res")
packages=()
for aar in "$out"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case $(basename "$dir") in monitor) classes=$out/test-classes ;; *) classes=$out/classes ;; esac
  mkdir -p "$classes" && (cd "$classes" && jar xf "$dir/classes.jar")
  rm -rf "$classes/META-INF"
  dir=$dir/
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
done
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  -A "$base/src/main/assets" -I "$framework" -J "$out/generated-sources/r" \
  --custom-package com.lorranix.android.res --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<CONF
android_resource_apk=$out/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lorranix.android.res
CONF
