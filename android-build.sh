#!/usr/bin/env bash
# The Android part of the build, run by the pom in generate-sources after Maven has copied the
# AARs to target/aar and target/test-aar:
#  - unpacks each AAR, and puts its classes into target/classes (test AARs: target/test-aar-classes);
#  - links the app's and the AARs' resources with Debian's aapt against framework-res.apk, which
#    writes the R classes (target/generated-sources/r) and the resource apk that Robolectric reads;
#  - makes the stand-in calendar site's key, the trust store and the hosts file (target/site).
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
SITE_HOST=my-calend.ru

rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/test-aar-classes $T/generated-sources/r

unpack() { # $1 aar, $2 where its classes go
    local d=$T/aar-unpacked/$(basename "$1" .aar)
    unzip -qo "$1" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2"
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$2"; done
    return 0
}
for aar in $T/aar/*.aar; do unpack "$aar" $T/classes; done
for aar in $T/test-aar/*.aar; do unpack "$aar" $T/test-aar-classes; done

# aapt v1 reads neither <id name=".."/> nor a format on an android: attr in a declare-styleable.
grep -rlE '<id name=|<attr format="[^"]*" name="android:' $T/aar-unpacked/*/res 2>/dev/null | xargs -r sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g'

# Resource folders: the app's first, material's next (others refer to its ids), then every
# other AAR's, and last a file declaring every id that any of them uses.
res=(-S src/main/res)
packages=()
for d in $T/aar-unpacked/material-* $T/aar-unpacked/*; do
    [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] || continue
    case " ${res[*]} " in *" $d/res "*) continue ;; esac
    res+=(-S "$d/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    [ "$pkg" != androidx.cardview ] && packages+=("$pkg")
done
mkdir -p $T/ids/values
{
    echo '<?xml version="1.0" encoding="utf-8"?><resources>'
    grep -rhoE '@\+?id/[A-Za-z0-9_.]+' src/main/res $T/aar-unpacked/*/res | sed 's#@+\?id/##' | sort -u |
        sed 's#.*#<item type="id" name="&"/>#'
    echo '</resources>'
} > $T/ids/values/ids.xml
res+=(-S $T/ids)

aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml "${res[@]}" -I $FRAMEWORK -A src/main/assets \
    -J $T/generated-sources/r -F $T/resources.ap_ \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# The stand-in site's key (SAN: the site's host), the trust store that holds its certificate, and
# the hosts file that points the host at this machine.
mkdir -p $T/site
if [ ! -f $T/site/trust.p12 ]; then
    keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=$SITE_HOST" \
        -ext "SAN=dns:$SITE_HOST" -keystore $T/site/site.p12 -storetype PKCS12 -storepass changeit
    keytool -exportcert -alias site -keystore $T/site/site.p12 -storepass changeit -file $T/site/site.cer
    keytool -importcert -noprompt -alias site -file $T/site/site.cer -keystore $T/site/trust.p12 \
        -storetype PKCS12 -storepass changeit
fi
printf '127.0.0.1 %s\n127.0.0.1 localhost\n' "$SITE_HOST" > $T/site/hosts
