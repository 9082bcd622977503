#!/usr/bin/env bash
# Build step run by Maven in generate-sources (GUIDE.md, pitfalls 2 and 3):
#  1. unzips every AAR that Maven copied to target/aars, and puts its classes.jar and libs/*.jar
#     into target/classes, which is on the compile and test class paths;
#  2. makes the fonts that storefront.R names, as copies of a Debian font;
#  3. runs Debian's aapt over the app's res and every AAR's res: the R classes of each library
#     package (target/generated-sources/r) and target/res.apk, which Robolectric loads;
#  4. fails when an id of a hand-written R class (com.pelbevex.erp.R, com.pelbevex.storefront.R)
#     differs from the one aapt gave.
set -euo pipefail
T=target; A=$T/aars; X=$T/aar-x; GEN=$T/generated-sources/r; GRES=$T/generated-res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $X

# 1. AARs
for aar in "$A"/*.aar; do
  name=$(basename "$aar" .aar); dir=$X/$name
  [ -d "$dir" ] && [ "$dir" -nt "$aar" ] && continue
  rm -rf "$dir"; mkdir -p "$dir"; unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qq -o "$jar" -d $T/classes -x 'META-INF/MANIFEST.MF' || [ $? = 11 ]  # 11: nothing else inside
  done
  # aapt1 reads neither <id name=""/> nor android:lStar (API 29 framework).
  if [ -d "$dir/res" ]; then
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar"[^/]*/>##g' {} +
    find "$dir/res" -name '*.xml' -exec sed -i -E 's# android:lStar="[^"]*"##g' {} +
  fi
  touch "$dir"
done

# 2. Fonts: storefront.R's fonts, each a copy of DejaVu Sans (fonts-dejavu-core) in the matching weight.
D=/usr/share/fonts/truetype/dejavu
mkdir -p $GRES/font
for f in $(grep -oE 'int [a-z0-9_]+ = 0x7f09' src/main/java/com/pelbevex/storefront/R.java | awk '{print $2}'); do
  case $f in *_bold) src=$D/DejaVuSans-Bold.ttf;; *_light) src=$D/DejaVuSans-ExtraLight.ttf;; *) src=$D/DejaVuSans.ttf;; esac
  [ -f $GRES/font/$f.ttf ] || cp $src $GRES/font/$f.ttf
done

# 3. aapt: the app's res first, so it wins.
res_args=(-S src/main/res -S $GRES); pkgs=()
for dir in $X/*; do
  [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
  p=$(grep -oE 'package="[^"]+"' "$dir/AndroidManifest.xml" 2>/dev/null | head -1 | cut -d'"' -f2 || true)
  [ -n "$p" ] && [ -d "$dir/res" -o -f "$dir/R.txt" ] && pkgs+=("$p")
done
rm -rf $GEN; mkdir -p $GEN
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" \
  -I $FRAMEWORK --extra-packages "$extra" -J $GEN -F $T/res.apk
# The app's own R classes are hand-written: move aapt's aside.
mkdir -p $T/aapt-r; mv $GEN/com/pelbevex/erp/R.java $T/aapt-r/R.java
# core 1.13.1 reads ColorStateListItem_android_lStar, which went out with the attribute.
for r in $(grep -rl 'ColorStateListItem_lStar' $GEN $T/aapt-r); do
  v=$(grep -oE 'int ColorStateListItem_lStar *= *[0-9]+' "$r" | head -1 | grep -oE '[0-9]+$')
  grep -q ColorStateListItem_android_lStar "$r" || \
    sed -i "s#\(public static final int ColorStateListItem_lStar *= *[0-9]*;\)#\1 public static final int ColorStateListItem_android_lStar=$v;#" "$r"
done

# 4. Hand-written ids must be aapt's.
bad=0
for hand in src/main/java/com/pelbevex/erp/R.java src/main/java/com/pelbevex/storefront/R.java; do
  cls=
  while read -r line; do
    if [[ $line =~ class\ ([a-z]+) ]]; then cls=${BASH_REMATCH[1]}; fi
    if [[ $line =~ int\ ([A-Za-z0-9_]+)\ *=\ *(0x[0-9a-fA-F]+) ]]; then
      n=${BASH_REMATCH[1]}; v=${BASH_REMATCH[2]}
      got=$(awk -v c="class $cls " -v n="$n" '$0 ~ c {inc=1} inc && $0 ~ "int "n"=" {sub(/.*=/,""); sub(/;.*/,""); print; exit}' $T/aapt-r/R.java)
      if [ "$(printf '%d' "$v")" != "$(printf '%d' "${got:-0}")" ]; then echo "R id mismatch: $hand $cls.$n = $v, aapt gave ${got:-none}"; bad=1; fi
    fi
  done < "$hand"
done
exit $bad
