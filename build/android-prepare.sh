#!/usr/bin/env bash
# Does what the Android Gradle plugin would do before compiling, for a plain Maven build:
# - unpacks the AARs that maven-dependency-plugin copied to target/aars: their classes into
#   target/classes, their res (edited so Debian's aapt v1 takes it) and assets beside the app's;
# - runs aapt: R classes into target/generated-sources/r, the resource apk target/resources.ap_;
# - runs protoc on src/main/proto into target/generated-sources/proto;
# - builds the native stand-ins of stubs/native with gcc into target/native;
# - writes com/android/tools/test_config.properties, where Robolectric finds manifest and resources.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r $T/generated-sources/proto

# AARs.
stamp=$T/aar/.stamp
if [ ! -f $stamp ] || [ -n "$(find $T/aars -name '*.aar' -newer $stamp)" ]; then
  rm -rf $T/aar && mkdir -p $T/aar
  for aar in $T/aars/*.aar; do
    d=$T/aar/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $T/classes; done
    [ -d "$d/res" ] && python3 build/fix-aar-res.py "$d/res"
  done
  touch $stamp
fi

res_args=(-S src/main/res)
extra=()
rm -rf $T/merged-assets && mkdir -p $T/merged-assets
[ -d src/main/assets ] && cp -r src/main/assets/. $T/merged-assets/
for d in $T/aar/*/; do
  [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && res_args+=(-S "$d/res")
  [ -d "$d/assets" ] && cp -r "$d/assets/." $T/merged-assets/
  if [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra_pkgs=$(IFS=:; echo "${extra[*]}")

if [ ! -f $T/resources.ap_ ] || [ -n "$(find src/main/res src/main/AndroidManifest.xml -newer $T/resources.ap_)" ] \
   || [ $stamp -nt $T/resources.ap_ ]; then
  rm -rf $T/generated-sources/r/*
  aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -J $T/generated-sources/r -F $T/resources.ap_ -A $T/merged-assets \
    "${res_args[@]}" --extra-packages "$extra_pkgs"
  # framework-res (API 29) has no android:lStar, which fix-aar-res.py drops; androidx.core reads
  # ColorStateListItem_android_lStar, here the index of its own lStar attribute.
  find $T/generated-sources/r -name R.java -exec sed -i \
    's/\(public static final int ColorStateListItem_lStar = \([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/' {} +
fi

# Protocol buffers.
rm -rf $T/generated-sources/proto/*
if ls src/main/proto/*.proto >/dev/null 2>&1; then
  protoc --java_out=$T/generated-sources/proto -I src/main/proto src/main/proto/*.proto
fi

# Stand-ins in stubs/native: the JNI libraries the reader library loads (found through
# -Djava.library.path=$T/native) and the reader module on its pseudo-terminal.
JDK=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac || command -v java)")")")}
mkdir -p $T/native
for lib in serial_port system_control; do
  gcc -shared -fPIC -O2 -I"$JDK/include" -I"$JDK/include/linux" -o $T/native/lib$lib.so stubs/native/$lib.c
done
gcc -O2 -o $T/native/reader-module stubs/native/reader_module.c

# Where Robolectric finds the app's manifest, resources and assets.
top=$(pwd)
case $T in /*) B=$T ;; *) B=$top/$T ;; esac
cat > $T/test-classes/com/android/tools/test_config.properties <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_merged_resources=$top/src/main/res
android_merged_assets=$B/merged-assets
android_resource_apk=$B/resources.ap_
android_custom_package=com.dornevik.handreader
EOF
