#!/usr/bin/env bash
# Build glue: unpacks the AndroidX AARs that Maven copied (their classes onto the class path),
# then runs Debian's aapt over our res/ and theirs: the resource APK for Robolectric and the
# libraries' R classes. The app's own R.java is the given one, so aapt's copy is dropped.
set -euo pipefail
AAR="$1"; CLASSES="$2"; ROOT="$(cd "$(dirname "$0")/.." && pwd)"
mkdir -p "$AAR/x" "$AAR/gen" "$AAR/assets" "$CLASSES"
STAMP="$AAR/unpacked.stamp"
if [ ! -f "$STAMP" ] || [ -n "$(find "$AAR/files" -newer "$STAMP" -name '*.aar')" ] || [ ! -d "$CLASSES/androidx" ]; then
  rm -rf "$AAR/x"; mkdir -p "$AAR/x"
  for f in "$AAR"/files/*.aar; do
    d="$AAR/x/$(basename "$f" .aar)"; mkdir -p "$d"
    unzip -qo "$f" -d "$d" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$CLASSES" 2>/dev/null || true
    done
  done
  # Debian's framework-res has no android:lStar, and its aapt reads ids only as items.
  find "$AAR/x" -path '*/res/values/values.xml' -exec sed -i -e '/<attr name="android:lStar"\/>/d' \
    -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' {} +
  touch "$STAMP"
fi
RES=(-S "$ROOT/src/main/res"); PKGS=()
for d in "$AAR"/x/*; do
  [ -d "$d/res" ] || continue
  RES+=(-S "$d/res")
  PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
  -M "$ROOT/src/main/AndroidManifest.xml" "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$AAR/gen" -F "$AAR/resources.ap_"
rm -f "$AAR/gen/com/pelnonia/app/R.java"
