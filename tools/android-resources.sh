#!/usr/bin/env bash
# Build step (run by maven-antrun-plugin in generate-sources): unpacks the AAR dependencies,
# adapts their values for Debian's aapt, generates R and the resource package that Robolectric reads.
set -euo pipefail
base=$1
t=${2:-$base/target}

x=$t/aar/x
mkdir -p "$x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
for kind in main test; do
  dest=$t/classes
  [ "$kind" = test ] && dest=$t/test-classes
  for aar in "$t/aar/$kind"/*.aar; do
    [ -f "$aar" ] || continue
    d=$x/$(basename "$aar" .aar)
    [ -d "$d" ] && [ "$d" -nt "$aar" ] && continue
    rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$dest"
    done
    find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr name="android:lStar" */>#<attr name="android_lStar" format="float"/>#g' {} +
  done
done
packages=$(for m in "$x"/*/AndroidManifest.xml; do sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1; done | sort -u | paste -sd:)
res=()
for r in "$x"/*/res; do [ -d "$r" ] && res+=(-S "$r"); done
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  -A "$base/src/main/assets" --extra-packages "$packages" -S "$base/src/main/res" "${res[@]}"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.belvetec.ang
PROPS
# The tests' TLS certificate for the provider's example hosts (their MockWebServer presents it), and
# the trust store the test JVM is started with.
tls=$t/test-tls
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  keytool -genkeypair -keystore "$tls/server.p12" -storetype PKCS12 -storepass changeit -alias provider \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=sub.provider.example \
    -ext SAN=dns:sub.provider.example,dns:mirror.provider.example,dns:provider.example,dns:pay.provider.example,dns:vpn-updates.example
  keytool -exportcert -keystore "$tls/server.p12" -storepass changeit -alias provider -file "$tls/provider.cer"
  keytool -importcert -noprompt -keystore "$tls/trust.p12" -storetype PKCS12 -storepass changeit -alias provider -file "$tls/provider.cer"
fi
