#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the classes of the AARs that maven-dependency-plugin
# copied to target/aar, makes R and the resource APK with Debian's aapt, and tells Robolectric
# where they are.
set -euo pipefail
t=target
rm -rf $t/aar-res $t/generated-sources/r
mkdir -p $t/classes/com/android/tools $t/aar-res $t/generated-sources/r
res=() pkgs=()
for aar in $t/aar/*.aar; do
    n=$(basename "$aar" .aar)
    d=$t/aar-res/$n
    unzip -q -o "$aar" -d "$d"
    [ ! -f "$d/classes.jar" ] || unzip -q -o "$d/classes.jar" -d $t/classes
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    # support-compat 28's resources clash with androidx.core's; its R class still comes from
    # --extra-packages.
    if [ -d "$d/res" ] && [[ $n != support-compat-* ]]; then
        # aapt1 rejects <id name="x"/> in values.
        find "$d/res" -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$d/res")
    fi
done
aapt package -f --auto-add-overlay -m -J $t/generated-sources/r -F $t/resources.apk \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
printf 'android_merged_manifest=src/main/AndroidManifest.xml\nandroid_resource_apk=%s\nandroid_custom_package=com.orvaal.dallya\n' \
    $t/resources.apk > $t/classes/com/android/tools/test_config.properties
