#!/bin/bash
# Puts the AARs' classes on the class paths (main AARs in target/classes, test-only AARs in
# target/test-classes) and runs Debian's aapt to make R.java and the resource apk Robolectric reads.
set -e
T=$1; FRAMEWORK=$2
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"
RES=(); PKGS=()
for AAR in "$T"/aars/all/*.aar; do
  NAME=$(basename "$AAR" .aar); DIR="$T/aar/$NAME"
  unzip -qo "$AAR" -d "$DIR"
  OUT="$T/test-classes"; [ -f "$T/aars/main/$NAME.aar" ] && OUT="$T/classes"
  for JAR in "$DIR"/classes.jar "$DIR"/libs/*.jar; do
    [ -f "$JAR" ] && unzip -qo "$JAR" -d "$OUT"
  done
  rm -f "$OUT/META-INF/MANIFEST.MF"
  [ "$OUT" = "$T/classes" ] || continue
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$DIR/AndroidManifest.xml" | head -1)")
  if [ -d "$DIR/res" ]; then
    find "$DIR/res" -path '*values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item name="\1" type="id"/>|g' {} +
    RES+=(-S "$DIR/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$FRAMEWORK" \
  -S src/main/res "${RES[@]}" -J "$T/generated-sources/r" -F "$T/resources.ap_" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
# R is compiled here, before kotlinc, which then reads it as classes.
javac -nowarn -encoding UTF-8 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)
