#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts the unpacked AARs' classes on the class path,
# makes R and the resource package with Debian's aapt, tells Robolectric where they are, and makes
# the stand-in store page's TLS certificate.
set -euo pipefail
cd "$(dirname "$0")/.."
target=$PWD/target
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

res_dirs=() packages=()
for file in "$target"/aar/*.aar; do
  aar=${file%.aar}
  rm -rf "$aar" && unzip -qo "$file" -d "$aar"
  # androidx.test (monitor, espresso-idling-resource) serves only the tests; the rest is the app's own class path
  case $(basename "$aar") in androidx.test.*) dest=$target/test-classes ;; *) dest=$target/classes ;; esac
  [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d "$dest"
  if [ -d "$aar/res" ] && [ "$dest" = "$target/classes" ]; then
    res_dirs+=(-S "$aar/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml -S src/main/res "${res_dirs[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.talsadex.mp3.freedown
PROPS

# The stand-in server serves the store page with this key; only the app's JVM trusts it.
tls=$target/stub-tls
if [ ! -f "$tls/truststore.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -keystore "$tls/keystore.p12" -storepass changeit -alias store -keyalg RSA \
    -dname CN=play.google.com -ext SAN=dns:play.google.com -validity 3650 >/dev/null
  keytool -exportcert -keystore "$tls/keystore.p12" -storepass changeit -alias store -file "$tls/store.cer"
  keytool -importcert -noprompt -keystore "$tls/truststore.p12" -storepass changeit -alias store -file "$tls/store.cer"
fi
