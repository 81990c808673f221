#!/usr/bin/env bash
# Puts the Android libraries (AARs and androidx jars, listed in build/deps.txt without transitive
# resolution) on the class paths and makes the R classes and resources.ap_ with Debian's aapt.
# Run by Maven in the initialize phase: prepare.sh <basedir> <build directory>.
set -euo pipefail
B=$1; T=$2; D=$T/deps
mkdir -p "$T/classes" "$T/test-classes"
if [ ! -f "$D/stamp" ] || [ "$B/build/deps.txt" -nt "$D/stamp" ]; then
  rm -rf "$D"; mkdir -p "$D"
  { echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    while read -r gav scope; do
      IFS=: read -r g a v t <<<"$gav"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <"$B/build/deps.txt"
    echo '</dependencies></project>'; } >"$D/pom.xml"
  mvn -B -q -f "$D/pom.xml" dependency:copy-dependencies -DincludeScope=runtime -DoutputDirectory="$D/main"
  mvn -B -q -f "$D/pom.xml" dependency:copy-dependencies -DincludeScope=test -DoutputDirectory="$D/all"
  for f in "$D"/main/*; do rm "$D/all/$(basename "$f")"; done
  # Classes: each AAR's classes.jar and libs/*.jar, each jar whole (with META-INF/*.kotlin_module).
  for set in main:classes all:test-classes; do
    for f in "$D/${set%%:*}"/*; do
      x="$D/x/$(basename "$f")"; mkdir -p "$x"
      if [[ $f == *.aar ]]; then
        unzip -q -o "$f" -d "$x"
        for j in "$x"/classes.jar "$x"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$T/${set#*:}" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'; done
      else
        unzip -q -o "$f" -d "$T/${set#*:}" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
      fi
    done
  done
  touch "$D/stamp"
fi
# Resources: the app's and each main library's, linked against Debian's framework-res (API 29).
rm -rf "$T/gen" "$D/res"; mkdir -p "$T/gen" "$D/res"
args=(); pkgs=()
for x in "$D"/x/*.aar; do
  [ -f "$D/main/$(basename "$x")" ] || continue
  if [ -s "$x/R.txt" ]; then pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -1)"); fi
  if [ -d "$x/res" ]; then
    r="$D/res/$(basename "$x")"; cp -r "$x/res" "$r"; args+=(-S "$r")
  fi
done
# aapt 1 reads <id name="x"/> only as <item type="id" name="x"/>; android:lStar (API 31) is not in
# framework-res 29, so core's ColorStateListItem gets a local attribute with the same field name.
find "$D/res" -name '*.xml' -path '*values*' -exec sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -S "$B/src/main/res" "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -J "$T/gen" -F "$T/resources.ap_"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name '*.java')
