#!/usr/bin/env bash
# Build step (exec-maven-plugin, generate-sources): unpacks the AndroidX/Material AARs onto the
# class path, links the app's resources with theirs through Debian's aapt2, generates the
# libraries' R classes, writes Robolectric's test_config.properties, and makes the stand-in
# server's TLS certificate (README.md, "Stand-ins").
set -euo pipefail
target=$1
gen=$2
root=$(cd "$(dirname "$0")/.." && pwd)
aapt2=/usr/lib/android-sdk/build-tools/debian/aapt2
framework=/usr/share/android-framework-res/framework-res.apk
work=$target/aapt
rm -rf "$work" "$gen"
mkdir -p "$work/zips" "$gen" "$target/classes" "$target/test-classes"

unpack() { # aar classes-dir
  local dir="$work/aar/$(basename "$1" .aar)"
  mkdir -p "$dir"
  unzip -qo "$1" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -x 'META-INF/MANIFEST.MF' -d "$2"
  for jar in "$dir"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' -d "$2"; done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    "$aapt2" compile --dir "$dir/res" -o "$work/zips/$(basename "$dir").zip"
    printf '%s %s %s\n' "$(wc -l < "$dir/R.txt" 2>/dev/null || echo 0)" "$work/zips/$(basename "$dir").zip" \
      "$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)" >> "$work/libs.txt"
  fi
  return 0
}
: > "$work/libs.txt"
for aar in "$target"/aars/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

"$aapt2" compile --dir "$root/src/main/res" -o "$work/app.zip"
args=()
packages=()
while read -r _ zip pkg; do args+=(-R "$zip"); packages+=("$pkg"); done < <(sort -n "$work/libs.txt")
"$aapt2" link -o "$target/resources.ap_" -I "$framework" --manifest "$root/src/main/AndroidManifest.xml" \
  "${args[@]}" -R "$work/app.zip" --auto-add-overlay --java "$gen" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")"
# The committed R.java is the app's R; public.xml makes the linked ids equal to it.
rm -f "$gen/com/privavel/tiyo2mp3/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.privavel.tiyo2mp3
PROPS

# The stand-in server's certificate, naming every host in stubs/hosts, and a truststore with it.
tls=$target/standin
if [ ! -f "$tls/trust.p12" ]; then
  mkdir -p "$tls"
  san=$(awk '!/^#/ && NF > 1 { for (i = 2; i <= NF; i++) printf "%sdns:%s", (n++ ? "," : ""), $i }' "$root/stubs/hosts")
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
    -ext "SAN=$san" -keystore "$tls/server.p12" -storetype PKCS12 -storepass standin -keypass standin
  keytool -exportcert -alias standin -keystore "$tls/server.p12" -storepass standin -file "$tls/standin.crt"
  keytool -importcert -noprompt -alias standin -file "$tls/standin.crt" -keystore "$tls/trust.p12" \
    -storetype PKCS12 -storepass standin
fi
