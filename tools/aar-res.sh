#!/usr/bin/env bash
# Run by exec-maven-plugin in generate-sources, after dependency:copy-dependencies has put
# every AAR dependency in target/aars/*.aar (compile/runtime scope) and
# target/aars-test/*.aar (test scope). It
#  1. unzips each AAR to target/aars/<name>/ and its classes.jar (+ libs/*.jar) into
#     target/classes (test AARs: target/test-classes), so javac and surefire see them;
#  2. runs Debian's aapt over app res + every AAR res dir -> R.java for the app package and
#     every library package (--extra-packages), plus the binary resource apk for Robolectric.
set -euo pipefail
cd "${1:-.}"
T=target
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
command -v aapt >/dev/null || { echo "aapt missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "$FRAMEWORK missing: apt-get install -y android-framework-res" >&2; exit 1; }

explode() { # $1 = dir holding *.aar, $2 = classes destination
  [ -d "$1" ] || return 0
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -f "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -qqo "$j" -d "$2"; fi
    done
  done
  return 0
}
explode $T/aars $T/classes
explode $T/aars-test $T/test-classes

RES_ARGS=()
PKGS=()
for d in $T/aars/*/; do
  [ -d "${d}res" ] && [ -n "$(ls -A "${d}res")" ] && RES_ARGS+=(-S "${d}res")
  if [ -f "${d}AndroidManifest.xml" ]; then
    p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "${d}AndroidManifest.xml" | head -1)
    [ -n "$p" ] && PKGS+=("$p")
  fi
done
EXTRA=$(printf "%s\n" "${PKGS[@]}" com.widget.library | sort -u | paste -sd:)

GEN=$T/generated-sources/r
rm -rf "$GEN" $T/assets; mkdir -p "$GEN" $T/assets
if [ -d src/main/assets ]; then cp -r src/main/assets/. $T/assets/; fi
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -S src/main/res "${RES_ARGS[@]}" \
  -A $T/assets \
  -I "$FRAMEWORK" \
  -J "$GEN" \
  ${EXTRA:+--extra-packages "$EXTRA"} \
  -F $T/resources.ap_
echo "aar-res: ${#PKGS[@]} AARs, ${#RES_ARGS[@]} -S args, R for: $EXTRA"
