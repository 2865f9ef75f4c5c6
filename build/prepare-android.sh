#!/usr/bin/env bash
# Run by the pom (exec:exec, phase generate-sources) from the project root: bash build/prepare-android.sh TARGET_DIR
# Does for a plain Maven build what the Android Gradle plugin would:
#  1. build/aars.py: AAR classes onto the class path (target/classes, test-only AARs into target/test-classes),
#     AAR res mended for aapt 10, list of the library packages whose R the AAR classes reference;
#  2. Debian's aapt (Android 10) links the app's res with the AARs' res against framework-res.apk:
#     R.java for the app's package, com.solrinix.genesis_core and each of those library packages (all with the
#     same ids) into TARGET_DIR/generated-sources/r, and TARGET_DIR/resources.ap_ for Robolectric.
# Needs the Debian packages aapt and android-framework-res (.ci/run installs them) and python3.
set -euo pipefail

TARGET=${1:-target}
MANIFEST=src/main/AndroidManifest.xml
APP_RES=src/main/res
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
R_DIR=$TARGET/generated-sources/r
APK=$TARGET/resources.ap_
# Packages whose R class is a source file here, not generated: Play's core-common (manifest package
# com.google.android.play.corecommon), kept in src/main/java with its id pinned in res/values/public.xml.
KEEP_R="com.google.android.play.corecommon"

python3 build/aars.py "$TARGET" "$APP_RES"

if [ ! -f "$MANIFEST" ]; then
  echo "[prepare-android] ERROR: $MANIFEST is missing: no R classes, no resources.ap_" >&2
  exit 1
fi
command -v aapt >/dev/null || { echo "[prepare-android] ERROR: aapt missing (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "[prepare-android] ERROR: $FRAMEWORK missing (apt-get install android-framework-res)" >&2; exit 1; }

# --extra-packages: genesis_core, then every library package whose R the AAR classes reference,
# less the app's own package (aapt writes that R anyway) and those whose R is kept as a source.
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)
EXTRA=com.solrinix.genesis_core
while read -r pkg; do
  [ -z "$pkg" ] && continue
  [ "$pkg" = "$APP_PKG" ] && continue
  [ "$pkg" = com.solrinix.genesis_core ] && continue
  case $pkg in android|android.*) continue ;; esac   # the framework's own R (android.R) comes from android-all
  case " $KEEP_R " in *" $pkg "*) continue ;; esac
  [ -f "src/main/java/${pkg//.//}/R.java" ] && continue
  EXTRA="$EXTRA:$pkg"
done < "$TARGET/android/r-packages.txt"

RES_ARGS=()
[ -d "$APP_RES" ] && RES_ARGS+=(-S "$APP_RES")
while read -r dir; do
  [ -n "$dir" ] && RES_ARGS+=(-S "$dir")
done < "$TARGET/android/res-dirs.txt"

# Skip aapt when nothing it reads changed since its last run.
STAMP=$TARGET/android/aapt.args
ARGS_NOW="$EXTRA ${RES_ARGS[*]}"
if [ -f "$APK" ] && [ -f "$STAMP" ] && [ "$(cat "$STAMP")" = "$ARGS_NOW" ] && [ -d "$R_DIR" ] \
   && [ -z "$(find "$MANIFEST" "$APP_RES" "$TARGET/android/ids" -newer "$APK" -print -quit 2>/dev/null)" ]; then
  echo "[prepare-android] resources up to date"
  exit 0
fi

rm -rf "$R_DIR" "$APK"
mkdir -p "$R_DIR"
echo "[prepare-android] aapt --extra-packages $EXTRA"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -I "$FRAMEWORK" \
  "${RES_ARGS[@]}" \
  --extra-packages "$EXTRA" \
  -J "$R_DIR" \
  -F "$APK"
echo "$ARGS_NOW" > "$STAMP"
echo "[prepare-android] wrote $APK and R classes for $(find "$R_DIR" -name R.java | wc -l) packages"
