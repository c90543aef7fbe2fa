#!/usr/bin/env bash
# Ressourcenschritt mit Debians aapt (v1): packt die AARs aus (Klassen nach target/classes),
# baut aus den Ressourcen der App, Capacitors und der AARs target/resources.ap_ und die
# R-Klassen der Bibliotheken und schreibt Robolectrics test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
ziel=$PWD/target
capacitor=node_modules/@capacitor/android/capacitor/src/main
rm -rf "$ziel/aar" "$ziel/assets" "$ziel/generated-sources/r" "$ziel/rahmen"
mkdir -p "$ziel/aar" "$ziel/classes" "$ziel/assets" "$ziel/generated-sources/r" "$ziel/rahmen"

quellen=()
pakete=com.getcapacitor.android
for aar in "$ziel"/aars/*.aar; do
  d=$ziel/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$ziel/classes"
  done
  if [ -d "$d/res" ]; then
    # aapt v1 kennt die Kurzform <id name="x"/> von aapt2 nicht.
    find "$d/res" -name '*.xml' -path '*/values*' -exec \
      sed -i 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    quellen+=(-S "$d/res")
  fi
  if [ -d "$d/res" ] || [ -f "$d/R.txt" ]; then
    pakete+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done

# Rahmenressourcen von Android 13 fuer -I: Debians framework-res.apk (API 29) kennt android:lStar nicht.
mkdir -p "$ziel/rahmen/api33"
unzip -qo "$ziel/rahmen.jar" resources.arsc AndroidManifest.xml -d "$ziel/rahmen/api33"
(cd "$ziel/rahmen/api33" && jar cfM0 ../../rahmen.zip resources.arsc AndroidManifest.xml)

# shortService (API 34) kennen die Rahmenressourcen von API 33 nicht: aapt bekommt das Manifest ohne
# diese Angabe; Robolectric liest src/main/AndroidManifest.xml selbst.
sed 's/ android:foregroundServiceType="shortService"//' src/main/AndroidManifest.xml > "$ziel/rahmen/AndroidManifest.xml"

cp -r "$capacitor"/assets/. src/main/assets/. "$ziel/assets/"

aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
  -M "$ziel/rahmen/AndroidManifest.xml" -S src/main/res -S "$capacitor/res" "${quellen[@]}" \
  -A "$ziel/assets" -I "$ziel/rahmen.zip" -J "$ziel/generated-sources/r" \
  --extra-packages "$pakete" -F "$ziel/resources.ap_"

# Die eingecheckten R-Klassen bleiben die ihrer Pakete.
rm -f "$ziel/generated-sources/r/de/calvevik/app/R.java" "$ziel/generated-sources/r/androidx/viewpager/R.java"

mkdir -p "$ziel/test-classes/com/android/tools"
cat > "$ziel/test-classes/com/android/tools/test_config.properties" <<ENDE
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$ziel/assets
android_resource_apk=$ziel/resources.ap_
android_custom_package=de.calvevik.app
ENDE
