#!/usr/bin/env bash
# Prepares what Maven cannot: the AndroidX AARs' classes as two jars (main and test), the R classes of
# the app and of those libraries, and the resource APK that Robolectric loads. Output: target/android.
# Usage: android/prepare.sh   (run from the project's root; the README's commands call it)
set -euo pipefail
cd "$(dirname "$0")/.."
OUT=target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK" ] || { echo "needs Debian's aapt and android-framework-res" >&2; exit 1; }
mkdir -p "$OUT"

# 1. Libraries: fetched by Maven from android/libs.txt (exact versions, no transitive resolution).
if [ ! -f "$OUT/libs.stamp" ] || ! cmp -s android/libs.txt "$OUT/libs.stamp"; then
  rm -rf "$OUT/aar" "$OUT/lib" "$OUT/res-lib" "$OUT"/libs-*.jar "$OUT/extra-packages"
  for scope in main test; do
    pom="$OUT/libs-$scope.pom"
    { echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
      echo "<groupId>app.cyrania.build</groupId><artifactId>libs-$scope</artifactId><version>1</version><dependencies>"
      grep "^$scope " android/libs.txt | while read -r _ gav; do
        IFS=: read -r g a v t <<<"$gav"
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$t</type>"
        echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
      done
      echo '</dependencies></project>'; } > "$pom"
    mvn -q -B -f "$pom" dependency:copy-dependencies -Dmdep.prependGroupId=true -DoutputDirectory="$PWD/$OUT/aar/$scope"
  done
  for scope in main test; do
    classes="$OUT/lib/$scope"; mkdir -p "$classes"
    for f in "$OUT/aar/$scope"/*; do
      name=$(basename "$f"); name=${name%.*}
      case "$f" in
        *.jar) (cd "$classes" && unzip -qqo "$OLDPWD/$f") ;;
        *.aar)
          tmp="$OUT/x/$name"; mkdir -p "$tmp"; unzip -qqo "$f" -d "$tmp"
          [ -f "$tmp/classes.jar" ] && (cd "$classes" && unzip -qqo "$OLDPWD/$tmp/classes.jar")
          for j in "$tmp"/libs/*.jar; do [ -f "$j" ] && (cd "$classes" && unzip -qqo "$OLDPWD/$j"); done
          if [ -s "$tmp/R.txt" ] && [ -d "$tmp/res" ]; then
            sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$OUT/extra-packages"
            mkdir -p "$OUT/res-lib"; cp -r "$tmp/res" "$OUT/res-lib/$name"
          fi ;;
      esac
    done
    rm -rf "$classes/META-INF/versions" "$classes/META-INF/MANIFEST.MF" "$classes"/META-INF/*.SF "$classes"/META-INF/*.RSA "$classes/module-info.class"
    jar cf "$OUT/libs-$scope.jar" -C "$classes" .
  done
  # aapt of the Debian framework (Android 10) reads none of: <id name=...>, folders for API 30 and up, android:lStar.
  if [ -d "$OUT/res-lib" ]; then
    find "$OUT/res-lib" -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\)\(-.*\)?' -prune -exec rm -rf {} +
    find "$OUT/res-lib" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' -e 's/ android:lStar="[^"]*"//g' {} +
  fi
  rm -rf "$OUT/x"; cp android/libs.txt "$OUT/libs.stamp"
fi

# 2. Resources: the app's R, the libraries' R classes and the APK that Robolectric loads.
rm -rf "$OUT/gen"; mkdir -p "$OUT/gen" "$OUT/test-config/com/android/tools" "$OUT/manifest"
# That aapt knows no foreground-service type newer than API 29, so its copy of the manifest keeps
# only the known ones; Robolectric reads the manifest itself from src/main.
sed -e 's/specialUse|remoteMessaging|//' src/main/AndroidManifest.xml > "$OUT/manifest/AndroidManifest.xml"
res=(-S src/main/res); for d in "$OUT"/res-lib/*; do [ -d "$d" ] && res+=(-S "$d"); done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(sort -u "$OUT/extra-packages" 2>/dev/null | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors --min-sdk-version 30 --target-sdk-version 34 \
  -M "$OUT/manifest/AndroidManifest.xml" -I "$FRAMEWORK" -J "$OUT/gen" -F "$OUT/resources.ap_" \
  ${extra:+--extra-packages "$extra"} "${res[@]}" "${assets[@]}"
# Explicit folder entries, so that Robolectric's AssetManager.list reports asset folders as folders.
[ -d src/main/assets ] && (cd src/main && find assets -type d | sed 's|$|/|' | xargs zip -q "$OLDPWD/$OUT/resources.ap_")
cat > "$OUT/test-config/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$OUT/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_custom_package=app.cyrania
PROPS
