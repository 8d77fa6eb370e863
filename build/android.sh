#!/usr/bin/env bash
# Does the Android part of the build that Gradle would: fetches Capacitor's Android library from
# npm, unpacks the AARs that Maven downloaded (classes into target/classes, Robolectric's own
# androidx.test AARs into target/test-classes) and links every resource with Debian's aapt into
# target/android/resources.ap_, writing the library R classes to target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
version=$1
capacitor=target/capacitor/package/capacitor
if [ ! -d "$capacitor" ]; then
    mkdir -p target/capacitor
    (cd target/capacitor && npm pack --silent "@capacitor/android@$version" > /dev/null && tar xzf "capacitor-android-$version.tgz")
fi
out=target/android
generated=target/generated-sources/r
rm -rf "$out" "$generated"
mkdir -p "$out/aar" "$generated" target/classes target/test-classes
resources=(-S src/main/res -S "$capacitor/src/main/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    name=$(basename "$aar" .aar)
    unpacked=$out/aar/$name
    unzip -q -o "$aar" -d "$unpacked"
    classes=target/classes
    case $name in androidx.test*) classes=target/test-classes ;; esac
    for jar in "$unpacked"/classes.jar "$unpacked"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$classes"; fi
    done
    case $name in androidx.test*) continue ;; esac
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$unpacked/AndroidManifest.xml" | head -n 1)
    if [ -d "$unpacked/res" ]; then
        # aapt 1 knows neither aapt2's <id name="x"/> shorthand nor android:lStar (API 31).
        find "$unpacked/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
        resources+=(-S "$unpacked/res")
    fi
done
# framework-res.apk is API 29: attributes of later APIs are left out of the linked copy of the
# manifest; Robolectric reads the manifest itself.
sed -E -e 's/android:dataExtractionRules="[^"]*"//' -e 's/android:foregroundServiceType="[^"]*"//' \
    src/main/AndroidManifest.xml > "$out/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$out/AndroidManifest.xml" \
    -I /usr/share/android-framework-res/framework-res.apk \
    "${resources[@]}" -A "$capacitor/src/main/assets" \
    --extra-packages "$packages" -J "$generated" -F "$out/resources.ap_" \
    --min-sdk-version 23 --target-sdk-version 35
# The committed R.java is the app's R; the libraries' R classes stay.
rm "$generated/se/symevio/heimdall/mobile49/R.java"
# androidx.core's compiled ColorStateListInflaterCompat reads the styleable field of the dropped attr.
find "$generated" -name R.java -exec sed -i -E \
    's/(public static int ColorStateListItem_lStar = ([0-9]+);)/\1 public static int ColorStateListItem_android_lStar = \2;/' {} +
