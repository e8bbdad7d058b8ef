#!/usr/bin/env bash
# Builds lib<name>.so from every stubs/jni/*.c (the LIBNAME line in a file names its library) with the running JDK's jni.h.
# usage: jni.sh SRC_DIR OUT_DIR JAVA_HOME
set -euo pipefail
SRC=$1 OUT=$2 JH=$3
[ -f "$JH/include/jni.h" ] || JH=$(dirname "$JH")          # java.home may be .../jre on old JDKs
CC=${CC:-gcc}
mkdir -p "$OUT"
for c in "$SRC"/*.c; do
  [ -e "$c" ] || continue
  lib=$(sed -n 's,.*LIBNAME: *\([A-Za-z0-9_]*\).*,\1,p' "$c" | head -1)
  [ -n "$lib" ] || lib=$(basename "$c" .c)
  "$CC" -shared -fPIC -O2 -Wall -I"$JH/include" -I"$JH/include/linux" -o "$OUT/lib$lib.so" "$c" -lm
  echo "built $OUT/lib$lib.so ($(uname -m))"
done
