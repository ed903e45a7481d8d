#!/bin/bash
# Build step run by Maven (exec-maven-plugin, generate-sources): unpacks the AARs that the dependency plugin
# copied to target/aar, puts their classes in target/classes, links the app's resources with theirs by Debian's
# aapt against Debian's framework-res.apk (Android 10), writes every R class in one id space, and tells
# Robolectric where the linked resources are (com/android/tools/test_config.properties).
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# Packages of this app whose R classes the code reads, beside the manifest's own.
APP_PACKAGES=com.miui.org.chromium.chrome:miui.support:miui.globalbrowser.common:miui.globalbrowser.common_business:miui.globalbrowser.ui:miui.globalbrowser.download:miui.globalbrowser.news:miui.globalbrowser.homepage:miui.globalbrowser.exo

rm -rf "$T/generated-sources/aapt"
mkdir -p "$T/classes" "$T/aar-test/classes" "$T/generated-sources/aapt" "$T/test-classes/com/android/tools"
RES=()
PKGS=$APP_PACKAGES
for aar in "$T"/aar/*.aar; do
    d="$T/aar-x/$(basename "$aar" .aar)"
    if [ ! -f "$d/.done" ]; then
        rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
        # This aapt refuses <id name=.../> in values files.
        if [ -d "$d/res" ]; then
            find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
        fi
        touch "$d/.done"
    fi
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes" -x "META-INF/*" > /dev/null 2>&1 || true
    done
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
for aar in "$T"/aar-test/*.aar; do
    unzip -qo -p "$aar" classes.jar > "$T/aar-test/$(basename "$aar" .aar).jar"
    unzip -qo "$T/aar-test/$(basename "$aar" .aar).jar" -d "$T/aar-test/classes" -x "META-INF/*" > /dev/null
done

ASSETS=()
[ -d src/main/assets ] && ASSETS=(-A src/main/assets)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" "${ASSETS[@]}" \
    -I "$FRAMEWORK" -J "$T/generated-sources/aapt" --extra-packages "$PKGS" \
    -F "$T/resources.ap_"

# miui.support.R.drawable is the first-commit class miui/support/R$drawable.java (same ids, fixed by
# res/values/public.xml): leave the generated copy out so that the two don't clash.
python3 - "$T/generated-sources/aapt/miui/support/R.java" <<'PY'
import re, sys
p = sys.argv[1]
s = open(p).read()
s = re.sub(r'\n    public static final class drawable \{.*?\n    \}\n', '\n', s, flags=re.S)
open(p, 'w').write(s)
PY

# The R classes go straight to the classes folder: the compiler's exclusion list must not reach them.
find "$T/generated-sources/aapt" -name R.java | sort > "$T/r-sources.txt"
# Their ids are constants that javac copies into every class: when they change, everything is compiled again.
R_SUM=$(cat $(cat "$T/r-sources.txt") | md5sum | cut -d' ' -f1)
if [ "$R_SUM" != "$(cat "$T/r.md5" 2>/dev/null)" ]; then
    rm -rf "$T/maven-status"
    echo "$R_SUM" > "$T/r.md5"
fi
javac -nowarn --release 17 -encoding UTF-8 -d "$T/classes" @"$T/r-sources.txt"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
android_custom_package=com.mi.globalbrowser.mini
PROPS
