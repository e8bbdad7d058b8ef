#!/usr/bin/env bash
# Links the app's resources with aapt2, keeping the ids written in the checked-in R.java.
# usage: aapt2-res.sh BASEDIR BUILDDIR PACKAGE FRAMEWORK_RES_APK JAVA_HOME
# in : BASEDIR/src/main/java/<pkg>/R.java (ids to keep), BASEDIR/src/main/res, BASEDIR/src/main/AndroidManifest.xml,
#      BASEDIR/src/main/assets (optional), BUILDDIR/aar-files/{main,test}/*.aar (copied by maven-dependency-plugin)
# out: BUILDDIR/aar/{main,test}/<name>/ (the AARs unpacked), BUILDDIR/aapt2/stable-ids.txt, BUILDDIR/app.apk,
#      BUILDDIR/generated-sources/r/**/R.java
set -euo pipefail
BASE=$1 OUT=$2 PKG=$3 FRAMEWORK=${4:-/usr/share/android-framework-res/framework-res.apk} JH=${5:-${JAVA_HOME:-}}
JAR=jar; [ -n "$JH" ] && [ -x "$JH/bin/jar" ] && JAR=$JH/bin/jar
AAPT2=${AAPT2:-aapt2}
RJAVA=$BASE/src/main/java/${PKG//.//}/R.java
RES=$BASE/src/main/res
MANIFEST=$BASE/src/main/AndroidManifest.xml
W=$OUT/aapt2 GEN=$OUT/generated-sources/r
command -v "$AAPT2" >/dev/null || { echo "aapt2 not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }
rm -rf "$W" "$GEN" "$OUT/aar"; mkdir -p "$W" "$GEN" "$OUT/aar/main" "$OUT/aar/test"

# 0. unpack the AARs (zip files): target/aar/{main,test}/<groupId>.<artifactId>/
for f in "$OUT"/aar-files/*/*.aar; do
  [ -e "$f" ] || continue
  d=$OUT/aar/$(basename "$(dirname "$f")")/$(basename "$f" .aar); mkdir -p "$d"
  (cd "$d" && "$JAR" xf "$f")
done

# 1. R.java -> aapt2 stable ids "pkg:type/name = 0x7fTTEEEE"; values in hex or decimal; only the app's 0x7f package
perl -ne '
  if (/public static final class (\w+)\s*\{/) { $t = $1; next }
  if (/public static final int (\w+)\s*=\s*(0[xX][0-9a-fA-F]+|\d+)\s*;/) {
    my ($n, $v) = ($1, $2);
    $v = hex($v) if $v =~ /^0[xX]/;
    printf "%s:%s/%s = 0x%08x\n", "'"$PKG"'", $t, $n, $v if $t ne "styleable" && ($v >> 24) == 0x7f;
  }' "$RJAVA" > "$W/stable-ids.txt"
echo "stable ids: $(wc -l < "$W/stable-ids.txt") from $RJAVA"

# 2. compile: libraries (unpacked AARs) first, the app last so that it overrides them
overlays=() extra=()
for d in "$OUT"/aar/main/*/; do
  [ -d "$d" ] || continue
  n=$(basename "$d")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    "$AAPT2" compile --dir "$d/res" -o "$W/lib-$n.zip"
    overlays+=(-R "$W/lib-$n.zip")
  fi
  if [ -f "$d/AndroidManifest.xml" ]; then            # library R classes: android.support.v7.recyclerview.R ...
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$p" ] && [ "$p" != "$PKG" ] && extra+=("$p")
  fi
done
"$AAPT2" compile --dir "$RES" -o "$W/app-res.zip"
overlays+=(-R "$W/app-res.zip")

# 3. link
args=(link -o "$OUT/app.apk" -I "$FRAMEWORK" --manifest "$MANIFEST" --stable-ids "$W/stable-ids.txt"
      --java "$GEN" --auto-add-overlay --min-sdk-version 21)
[ ${#extra[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${extra[*]}")")
[ -d "$BASE/src/main/assets" ] && args+=(-A "$BASE/src/main/assets")
"$AAPT2" "${args[@]}" "${overlays[@]}"
echo "linked $OUT/app.apk; R for $PKG and ${#extra[@]} library packages"
