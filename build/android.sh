#!/bin/sh
# Puts the AARs' classes on the class path (Maven leaves AARs off it), then builds R and the
# resource apk that Robolectric reads, with Debian's aapt against Debian's framework-res.apk.
set -e
target=$1
framework=$2
classes=$target/classes
tests=$target/test-classes
work=$target/aar-unpacked
res=$target/aar-res/values
rm -rf "$work" "$target/generated-sources/r"
mkdir -p "$classes" "$tests/com/android/tools" "$work" "$res" "$target/generated-sources/r"
packages=""
for aar in "$target"/aars/all/*.aar; do
  name=$(basename "$aar" .aar)
  into=$tests
  [ -f "$target/aars/main/$name.aar" ] && into=$classes
  mkdir -p "$work/$name"
  (cd "$work/$name" && jar xf "$aar")
  for jar in "$work/$name"/classes.jar "$work/$name"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$into" && jar xf "$jar")
  done
  if [ -s "$work/$name/R.txt" ]; then
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$work/$name/AndroidManifest.xml" | head -n 1)
    packages="$packages:$package"
    awk '$2 == "id" { print $3 }' "$work/$name/R.txt" >> "$work/ids.txt"
  fi
done
# Library R classes carry their id names; the values are this build's own.
{
  echo '<resources>'
  sort -u "$work/ids.txt" | sed 's/.*/  <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$res/ids.xml"
# Debian's framework-res.apk predates the camera and microphone service types; aapt gets a copy of
# the manifest without them, and Robolectric reads the manifest itself.
sed 's/foregroundServiceType="[^"]*"/foregroundServiceType="mediaPlayback"/' src/main/AndroidManifest.xml > "$work/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" \
  -M "$work/AndroidManifest.xml" -A src/main/assets -S src/main/res -S "$target/aar-res" -I "$framework" \
  -F "$target/resources.ap_" --extra-packages "${packages#:}"
javac -nowarn -d "$classes" $(find "$target/generated-sources/r" -name '*.java')
base=$(pwd)
cat > "$tests/com/android/tools/test_config.properties" <<PROPERTIES
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$base/src/main/assets
android_custom_package=com.jalrivex.kairos
PROPERTIES
# The service replacement's certificate (made here, so no key is committed), the trust store and
# the hosts file through which runs reach it on loopback.
service=$target/service
if [ ! -f "$service/service.p12" ]; then
  mkdir -p "$service"
  keytool -genkeypair -alias service -keyalg RSA -keysize 2048 -validity 365 -dname CN=calls.example \
    -ext SAN=dns:calls.example -storetype PKCS12 -keystore "$service/service.p12" -storepass kairos-service
  keytool -exportcert -alias service -keystore "$service/service.p12" -storepass kairos-service -file "$service/service.crt"
  keytool -importcert -noprompt -alias service -file "$service/service.crt" -storetype PKCS12 \
    -keystore "$service/trust.p12" -storepass kairos-service
fi
echo "127.0.0.1 calls.example" > "$service/hosts"
