#!/bin/bash
# Android resources for a Maven build, with Debian's aapt2 (package `aapt`) and -I Debian's framework-res.apk.
# $1 = project.basedir, $2 = project.build.directory
# 1) unpack target/aar-files/*.aar -> target/aars/<name>/, explode classes.jar + libs/*.jar into target/classes
# 2) aapt2 compile every AAR res/ and the app res/, aapt2 link -> target/resources.ap_ + library R classes
#    (--stable-ids keeps the exact ids of the given com/galdalio/clash/R.java)
# 3) check that every resource of the given R.java that res/ defines has its given value in the table;
#    write Robolectric's test_config.properties
set -euo pipefail
export LC_ALL=C
BASE=$1; T=$2
FW=/usr/share/android-framework-res/framework-res.apk
APP_PKG=com.jsq.jikelian
GIVEN_R=$BASE/src/main/java/com/galdalio/clash/R.java
IDS=$T/stable-ids.txt
GEN=$T/generated-sources/r
AARS=$T/aars; FLAT=$T/flat
mkdir -p "$AARS" "$FLAT" "$T/classes"
for f in "$T"/aar-files/*.aar; do
  n=$(basename "$f" .aar); d=$AARS/$n
  if [ ! -f "$d/.done" ] || [ "$f" -nt "$d/.done" ]; then
    rm -rf "$d" "$FLAT/$n.zip"; mkdir -p "$d"; (cd "$d" && jar xf "$f")
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$T/classes" && jar xf "$j")
    done
    if [ -d "$d/res" ]; then
      # android:lStar is API 31; Debian's framework-res.apk is API 29 ("attribute android:lStar not found").
      # An app attr named android_lStar yields the same R field (ColorStateListItem_android_lStar) that core's code reads.
      find "$d/res" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0pi -e \
        's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
      aapt2 compile --dir "$d/res" -o "$FLAT/$n.zip"
    fi
    touch "$d/.done"
  fi
done
rm -f "$T/classes/META-INF/MANIFEST.MF"
python3 "$BASE/build/stable-ids.py" "$GIVEN_R" "$BASE/src/main/res" "$APP_PKG" > "$IDS"
aapt2 compile --dir "$BASE/src/main/res" -o "$FLAT/app.zip"
OVERLAYS=(); PKGS=()
for d in "$AARS"/*/; do
  d=${d%/}; n=$(basename "$d")
  if [ -f "$FLAT/$n.zip" ]; then
    OVERLAYS+=(-R "$FLAT/$n.zip")
    PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done
EXTRA=$(printf '%s\n' "${PKGS[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN"; mkdir -p "$GEN"
# libraries first, app last: a later -R overrides an earlier one
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest "$BASE/src/main/AndroidManifest.xml" \
  -A "$BASE/src/main/assets" --auto-add-overlay --stable-ids "$IDS" --java "$GEN" --extra-packages "$EXTRA" \
  "${OVERLAYS[@]}" -R "$FLAT/app.zip"
# The R of the manifest package (application id) is not used by the code (which has its given
# com.galdalio.clash.R): keep it aside only to check the given ids against the real table.
mkdir -p "$T/r-check"; mv "$GEN/${APP_PKG//.//}/R.java" "$T/r-check/R.java"
flat() { # R.java -> sorted lines "class/name value" (ints in decimal; int[] as comma lists)
  perl -ne '
    BEGIN { sub num { my $x = shift; $x =~ /^0x/i ? hex($x) : $x } }
    if (/static final class (\w+)/) { $c = $1; next }
    if ($arr) { $buf .= $_; if (/\}/) { @v = map { num($_) } ($buf =~ /(0x[0-9a-fA-F]+|\d+)/g); print "$c/$arr ", join(",", @v), "\n"; $arr = "" } next }
    if (/int\[\]\s+(\w+)\s*=\s*\{(.*)/) { $arr = $1; $buf = $2; if ($buf =~ /\}/) { $_ = ""; redo_arr: @v = map { num($_) } ($buf =~ /(0x[0-9a-fA-F]+|\d+)/g); print "$c/$arr ", join(",", @v), "\n"; $arr = "" } next }
    if (/\bint\s+(\w+)\s*=\s*(0x[0-9a-fA-F]+|\d+)\s*;/) { print "$c/$1 ", num($2), "\n" }' "$1" | sort
}
# R.java lists the whole original app; only the resources that res/ defines are written, and those must keep their ids
MISSING=$(join -o 0,1.2,2.2 <(flat "$GIVEN_R") <(flat "$T/r-check/R.java") | awk '$2!=$3')
if [ -n "$MISSING" ]; then
  echo "Given R.java entries with another value in the resource table (given / table):" >&2
  echo "$MISSING" >&2; exit 1
fi
echo "android-res: $(join <(flat "$GIVEN_R") <(flat "$T/r-check/R.java") | wc -l) entries of the given R.java are defined, all with their given ids"
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_merged_assets=$BASE/src/main/assets
android_custom_package=$APP_PKG
PROPS
