#!/usr/bin/env bash
# Plain-Maven helper for Android AAR dependencies (Maven resolves AARs but puts none on a class path).
#
#   aar.sh classes AAR_FILES_DIR CLASSES_DIR
#       unzip classes.jar (and libs/*.jar) of every AAR in AAR_FILES_DIR into CLASSES_DIR
#   aar.sh aapt AAR_FILES_DIR WORK_DIR MANIFEST APP_RES_DIR GEN_DIR OUT_AP [ASSETS_DIR]
#       package APP_RES_DIR plus the res/ of every AAR with aapt (v1): R.java for the app package
#       and every AAR package into GEN_DIR, binary resources (resources.arsc + compiled XML) into OUT_AP
set -euo pipefail
JAR=${JAVA_HOME:+$JAVA_HOME/bin/}jar
abs() { realpath -m "$1"; }

case "$1" in
classes)
  aars=$(abs "$2") out=$(abs "$3")
  mkdir -p "$out"
  tmp=$(mktemp -d)
  trap 'rm -rf "$tmp"' EXIT
  for aar in "$aars"/*.aar; do
    [ -e "$aar" ] || continue
    d="$tmp/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar" classes.jar libs)
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$out" && "$JAR" xf "$j")
    done
  done
  rm -rf "$out/META-INF/MANIFEST.MF"
  ;;
aapt)
  aars=$(abs "$2") work=$(abs "$3") manifest=$(abs "$4") appres=$(abs "$5") gen=$(abs "$6") out=$(abs "$7")
  assets=${8:+$(abs "$8")}
  framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
  command -v aapt >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
  [ -f "$framework" ] || { echo "$framework not found: apt-get install android-framework-res" >&2; exit 1; }
  rm -rf "$work"
  mkdir -p "$work" "$gen" "$(dirname "$out")"
  args=(-S "$appres")
  pkgs=()
  for aar in $(ls "$aars"/*.aar | sort); do
    d="$work/$(basename "$aar" .aar)"
    mkdir -p "$d"
    (cd "$d" && "$JAR" xf "$aar" AndroidManifest.xml res)
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && args+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && pkgs+=("$pkg")
  done
  extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
  [ -n "$assets" ] && [ -d "$assets" ] && args+=(-A "$assets")
  set -x
  aapt package -f -m --auto-add-overlay \
    -M "$manifest" -I "$framework" \
    "${args[@]}" \
    --extra-packages "$extra" \
    -J "$gen" -F "$out"
  ;;
*)
  echo "usage: $0 classes|aapt ..." >&2; exit 2 ;;
esac
