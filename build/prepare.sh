#!/usr/bin/env bash
# Build step (generate-sources): unpacks the Android archives Maven can't put on a class path
# and runs Debian's aapt to make R and the resource package that Robolectric reads.
set -euo pipefail
base=$1 target=$2
arch=$target/archives
mkdir -p "$target/classes" "$target/monitor-classes" "$target/generated-sources/r" "$target/classes/com/android/tools"
if [ ! -f "$target/classes/android/support/v4/app/Fragment.class" ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$arch/support-v4.aar" classes.jar libs/internal_impl-23.2.1.jar)
  (cd "$target/classes" && jar xf "$tmp/classes.jar" && jar xf "$tmp/libs/internal_impl-23.2.1.jar")
  rm -rf "$tmp" "$target/classes/META-INF"
fi
if [ ! -f "$target/monitor-classes/androidx/test/platform/app/InstrumentationRegistry.class" ]; then
  tmp=$(mktemp -d)
  (cd "$tmp" && jar xf "$arch/monitor.aar" classes.jar)
  (cd "$target/monitor-classes" && jar xf "$tmp/classes.jar")
  rm -rf "$tmp"
fi
if [ ! -d "$target/pulltorefresh/src" ]; then
  mkdir -p "$target/pulltorefresh"
  (cd "$target/pulltorefresh" && jar xf "$arch/library.apklib")
fi
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --extra-packages com.handmark.pulltorefresh.library \
  -J "$target/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$target/pulltorefresh/res" "${assets[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=com.lz
PROPS
