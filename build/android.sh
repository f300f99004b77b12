#!/bin/bash
# Unpacks the AARs Maven copied, links the app's resources with Debian's aapt, writes Robolectric's
# test config and builds the JNI stand-ins. Run by Maven (generate-sources) with TARGET and JDK_HOME set.
set -euo pipefail
cd "$(dirname "$0")/.."
T="$TARGET"
rm -rf "$T/aar/unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/aapt-r"
mkdir -p "$T/aar/unpacked" "$T/classes" "$T/test-classes" "$T/generated-sources/aapt" "$T/aapt-r" "$T/native"
RES=(); PKGS=()
for kind in main test; do
  dest="$T/classes"; [ "$kind" = test ] && dest="$T/test-classes"
  for aar in "$T"/aar/$kind/*/*.aar; do
    [ -e "$aar" ] || continue
    u="$T/aar/unpacked/$(basename "$aar" .aar)"
    mkdir -p "$u" && unzip -qo "$aar" -d "$u"
    for j in "$u"/classes.jar "$u"/libs/*.jar; do if [ -e "$j" ]; then unzip -qo "$j" -d "$dest"; fi; done
    if [ "$kind" = main ]; then
      if [ -d "$u/res" ]; then
        # aapt 10 reads no aapt2-only <id name=".."/> items
        { grep -rlE '<id name=' "$u/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
        RES+=(-S "$u/res")
      fi
      PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$u/AndroidManifest.xml" | head -1)")
    fi
  done
done
ARGS=(package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M src/main/AndroidManifest.xml
  -I /usr/share/android-framework-res/framework-res.apk -J "$T/aapt-r" -F "$T/resources.ap_")
[ -d src/main/res ] && ARGS+=(-S src/main/res)
[ -d src/main/assets ] && ARGS+=(-A src/main/assets)
aapt "${ARGS[@]}" "${RES[@]}" --extra-packages "$(IFS=:; echo "${PKGS[*]}")"
(cd "$T/aapt-r" && find . -name R.java ! -path './com/cyvevia/unity/*' -exec cp --parents {} "$T/generated-sources/aapt" \;)
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.cyvevia.unity
P
# The run's name service: the cloud login's host names point at this machine's stand-in
printf "127.0.0.1 localhost cloud.vendor.example dev.vendor.example %s\n::1 localhost\n" "$(hostname)" > "$T/hosts"
# ... and their certificate, which the stand-in serves and the test JVMs trust (surefire's argLine)
if [ ! -e "$T/cloud-trust.p12" ]; then
  K=("$JDK_HOME/bin/keytool" -storetype PKCS12 -storepass changeit -alias cloud)
  "${K[@]}" -genkeypair -keystore "$T/cloud.p12" -keyalg RSA -keysize 2048 -validity 3650 -dname CN=cloud.vendor.example \
    -ext SAN=dns:cloud.vendor.example,dns:dev.vendor.example,dns:localhost,ip:127.0.0.1 2>/dev/null
  "${K[@]}" -exportcert -keystore "$T/cloud.p12" -rfc -file "$T/cloud.crt" 2>/dev/null
  "${K[@]}" -importcert -noprompt -keystore "$T/cloud-trust.p12" -file "$T/cloud.crt" 2>/dev/null
fi
for lib in lowlatency cyvevia_sodium; do
  gcc -shared -fPIC -O2 -I"$JDK_HOME/include" -I"$JDK_HOME/include/linux" -o "$T/native/lib$lib.so" stubs/native/$lib.c -lsodium
done
