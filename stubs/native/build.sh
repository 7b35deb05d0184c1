#!/usr/bin/env bash
# Builds the stand-in of the native chart engine (libnavnative.so, libhcsjpeg.so) and zips the two
# libraries into the asset brinotor_libs/libs_arm.zip that BrinotorApplication.installLibs unzips.
# Usage: build.sh JAVA_HOME TARGET_DIR   (run by Maven in generate-sources)
set -euo pipefail
java_home=$1; target=$2
here=$(cd "$(dirname "$0")" && pwd)
out=$target/native; assets=$target/assets/brinotor_libs
mkdir -p "$out" "$assets"
for lib in navnative hcsjpeg; do
  gcc -shared -fPIC -O1 -Wall -I"$java_home/include" -I"$java_home/include/linux" \
      -o "$out/lib$lib.so" "$here/$lib"/*.c
done
rm -f "$assets/libs_arm.zip"
(cd "$out" && zip -q -X "$assets/libs_arm.zip" libnavnative.so libhcsjpeg.so)
