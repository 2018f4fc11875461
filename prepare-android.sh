#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) in the project directory, after
# maven-dependency-plugin wrote the paths of the resolved AARs to target/aars-{main,test}.txt.
#  1. unpacks every AAR; its classes.jar (and libs/*.jar) go into target/classes
#     (test-only AARs into target/test-classes), where javac and Surefire find them;
#  2. patches the AARs' res/ so that Debian's aapt (linking against the API 29 framework) takes it;
#  3. runs aapt: R.java for the app and for every library package (target/generated-sources/r)
#     and the resource APK that Robolectric loads (target/resources.ap_).
set -eu
T="$(pwd)/target"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk

unpack() { # $1: file with AAR paths separated by ':'; $2: unpack them there; $3: their classes go there
  mkdir -p "$3"
  [ -s "$1" ] || return 0
  { tr ':' '\n' < "$1"; echo; } | while IFS= read -r aar; do
    [ -n "$aar" ] || continue
    d="$2/$(basename "$aar" .aar)"
    mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      if [ -f "$j" ]; then unzip -q -o "$j" -d "$3"; fi
    done
  done
}
rm -rf "$T/aar" "$T/generated-sources/r"
unpack "$T/aars-main.txt" "$T/aar/main" "$T/classes"
unpack "$T/aars-test.txt" "$T/aar/test" "$T/test-classes"

S="" P=""
for d in "$T"/aar/main/*/; do
  if [ -d "$d/res" ]; then
    # API 31+ resource folders reference framework names that the API 29 framework lacks
    find "$d/res" -mindepth 1 -maxdepth 1 -type d | grep -E -- '-v(3[1-9]|[4-9][0-9])$' | xargs rm -rf
    # aapt2-only syntax in values: <id name=..>; format on a framework attr; a fraction in <dimen>;
    # android:lStar (API 31) becomes a library attr named android_lStar, which keeps the
    # R.styleable.ColorStateListItem_android_lStar field that androidx.core reads at SDK >= 31
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr name="android_lStar" format="float"/>#g' \
      -e 's#<dimen name="([^"]+)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt2 takes @id/x before the @+id/x that creates it; aapt does not
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    S="$S -S $d/res"
  fi
  # like the Android Gradle plugin: an R class for each AAR whose R.txt is not empty
  if [ -s "$d/R.txt" ]; then
    P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
  fi
done

A=""
if [ -d src/main/assets ]; then A="-A src/main/assets"; fi
mkdir -p "$T/generated-sources/r"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res $S $A \
  -I "$FRAMEWORK" --extra-packages "${P#:}" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
