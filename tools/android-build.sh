#!/bin/sh
# Android resource/AAR step of the Maven build (run by exec-maven-plugin in generate-sources).
#
#  1. unpacks every AAR listed in $AAR_DIR/main.path (compile+runtime scope) to $AAR_DIR/x/<name>/
#     and extracts its classes.jar (and libs/*.jar) into $CLASSES_DIR (= target/classes, which is
#     on both the compile and the test classpath);
#  2. extracts the classes of test-only AARs ($AAR_DIR/all.path minus main.path, e.g. Robolectric's
#     androidx.test:monitor) into $TEST_CLASSES_DIR;
#  3. runs aapt once over the app's res/ and every library res/ to produce
#       $GEN_DIR/r/**/R.java         (app package + one R per library package, same ids)
#       $GEN_DIR/resources.ap_       (binary resources apk read by Robolectric)
#
# Inputs (environment): JAR AAPT FRAMEWORK_RES APP_PACKAGE MANIFEST RES_DIR ASSETS_DIR AAR_DIR GEN_DIR
#                       CLASSES_DIR TEST_CLASSES_DIR
set -eu

: "${JAR:=jar}" "${AAPT:=aapt}"
: "${FRAMEWORK_RES:=/usr/share/android-framework-res/framework-res.apk}"

command -v "$AAPT" >/dev/null 2>&1 || {
  echo "android-build.sh: '$AAPT' not found; run: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || {
  echo "android-build.sh: $FRAMEWORK_RES missing; run: apt-get install -y android-framework-res" >&2; exit 1; }

mkdir -p "$AAR_DIR/x" "$GEN_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR"

# extract zip $1 into directory $2 (unzip when installed: faster than the JDK's jar tool)
if command -v unzip >/dev/null 2>&1; then
  extract() { unzip -q -o "$1" -d "$2"; }
else
  extract() { (cd "$2" && "$JAR" xf "$1"); }
fi

# split a ':'-separated list file into lines
list() { if [ -s "$1" ]; then tr ':' '\n' < "$1" | sed '/^$/d'; fi; }

# unpack one AAR (once per version) and extract its jars into $2
unpack() {
  aar=$1 dest=$2
  name=$(basename "$aar" .aar)
  dir=$AAR_DIR/x/$name
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    extract "$aar" "$dir"
    # aapt v1 does not know the AAPT2 shorthand <id name="x"/> (used by lifecycle, savedstate, ...):
    # rewrite it to the equivalent <item type="id" name="x"/>.
    for f in "$dir"/res/values*/*.xml; do
      if [ -f "$f" ]; then sed -i -e 's/<id name=/<item type="id" name=/g' -e 's#</id>#</item>#g' "$f"; fi
    done
    touch "$dir/.unpacked"
  fi
  if [ ! -f "$dest/.aar-$name" ] || [ "$dir/.unpacked" -nt "$dest/.aar-$name" ]; then
    for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$j" ]; then extract "$j" "$dest"; fi
    done
    rm -f "$dest/META-INF/MANIFEST.MF"
    touch "$dest/.aar-$name"
  fi
}

main_aars=$(list "$AAR_DIR/main.path")
all_aars=$(list "$AAR_DIR/all.path")

res_args=""
packages=""
for aar in $main_aars; do
  unpack "$aar" "$CLASSES_DIR"
  dir=$AAR_DIR/x/$(basename "$aar" .aar)
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ]; then
    case ":$packages:" in *":$pkg:"*) ;; *) packages=${packages:+$packages:}$pkg ;; esac
  fi
  if [ -d "$dir/res" ]; then res_args="$res_args -S $dir/res"; fi
done

for aar in $all_aars; do
  case " $(echo $main_aars) " in *" $aar "*) continue ;; esac
  unpack "$aar" "$TEST_CLASSES_DIR"
done

# Generated R.java files must not outlive a resource rename.
rm -rf "$GEN_DIR/r"; mkdir -p "$GEN_DIR/r"

# App res first: with several -S the leftmost wins; library res are overlays (--auto-add-overlay).
# shellcheck disable=SC2086
"$AAPT" package -f -m \
  --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$RES_DIR" $res_args \
  ${ASSETS_DIR:+-A "$ASSETS_DIR"} \
  ${packages:+--extra-packages "$packages"} \
  -J "$GEN_DIR/r" \
  --output-text-symbols "$GEN_DIR" \
  -F "$GEN_DIR/resources.ap_"

echo "android-build.sh: R.java for $APP_PACKAGE${packages:+:$packages}; resources apk $GEN_DIR/resources.ap_"
