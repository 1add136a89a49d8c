#!/usr/bin/env bash
# Android build steps that plain Maven lacks, run in generate-sources: unpacks the AARs that
# maven-dependency-plugin copied, compiles the resources with aapt into target/resources.ap_ with
# the libraries' R classes, writes Robolectric's test_config.properties, and makes the stand-in
# server's certificate, trust store and hosts file (stubs/server).
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar/res" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/res" "$T/generated-sources/r"

unpack() { # AAR, folder for its classes
  local tmp; tmp=$(mktemp -d)
  unzip -qo "$1" -d "$tmp"
  [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d "$2"
  for jar in "$tmp"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2"; done
  if [ -d "$tmp/res" ] && [ -n "$(ls -A "$tmp/res")" ]; then
    local name; name=$(basename "$1" .aar)
    mv "$tmp/res" "$T/aar/res/$name"
    sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -1 >> "$T/aar/packages"
  fi
  rm -rf "$tmp"
}

: > "$T/aar/packages"
for aar in "$T"/aar/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar/test/*.aar; do
  [ -f "$T/aar/main/$(basename "$aar")" ] || unpack "$aar" "$T/test-classes"
done

# aapt v1 rejects <id name=".."/> and android:lStar (API 31) in the libraries' resources.
find "$T/aar/res" -name '*.xml' -exec sed -i -e 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' \
  -e '/<attr name="android:lStar"\s*\/>/d' {} +

args=()
for res in "$T"/aar/res/*; do args+=(-S "$res"); done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${args[@]}" \
  -I "$FRAMEWORK" -F "$T/resources.ap_" -J "$T/generated-sources/r" \
  --extra-packages "$(sort -u "$T/aar/packages" | grep -vx hu.dorbenia.presence | paste -sd:)"
# src/main/java/hu/dorbenia/presence/R.java stays the app's R.
rm -f "$T/generated-sources/r/hu/dorbenia/presence/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=hu.dorbenia.presence
PROPS

# The stand-in server answers as app.presence-portal.example on 127.0.0.1, trusted by the JVM.
P=$T/portal
if [ ! -f "$P/truststore.jks" ]; then
  mkdir -p "$P"
  echo "127.0.0.1 app.presence-portal.example" > "$P/hosts"
  keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 -storetype PKCS12 \
    -keystore "$P/server.p12" -storepass changeit -keypass changeit \
    -dname CN=app.presence-portal.example -ext SAN=dns:app.presence-portal.example
  keytool -exportcert -alias portal -keystore "$P/server.p12" -storepass changeit -file "$P/server.crt"
  cacerts=$(dirname "$(readlink -f "$(command -v java)")")/../lib/security/cacerts
  keytool -importkeystore -srckeystore "$cacerts" -srcstorepass changeit -destkeystore "$P/truststore.jks" \
    -deststoretype JKS -deststorepass changeit -noprompt >/dev/null 2>&1
  keytool -importcert -noprompt -alias portal -file "$P/server.crt" -keystore "$P/truststore.jks" -storepass changeit
fi
