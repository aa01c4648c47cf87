#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources):
# unpacks the AARs that Maven copied to target/aar-files, puts their classes on the class paths,
# merges their manifests into the app's, runs Debian's aapt to make R (app and library packages) and the
# resources apk, merges the assets,
# and writes Robolectric's test_config.properties.
# The app's settings name the local content server at 127.0.0.1:8765; a build whose server has another PORT writes
# that port into the settings and the config asset it builds.
# Usage: android-res.sh BASEDIR BUILDDIR PACKAGE FRAMEWORK_RES_APK PORT [EXTRA_R_PACKAGE...]
set -euo pipefail
base=$1; build=$2; pkg=$3; framework=$4; port=$5; shift 5
extra_packages=("$@")
aars=$build/aar-unpacked
android=$build/android
gen=$build/generated-sources/r
rm -rf "$aars" "$android" "$gen" "$build/app-res"
mkdir -p "$aars" "$android/assets" "$gen" "$build/classes" "$build/test-classes"

res=$base/src/main/res
if [ "$port" != 8765 ]; then
    res=$build/app-res
    cp -r "$base/src/main/res" "$res"
    sed -i "s#127\.0\.0\.1:8765#127.0.0.1:$port#g" "$res"/values*/strings.xml
fi
res_args=(-S "$res")
for scope in main test; do
    [ -d "$build/aar-files/$scope" ] || continue
    for aar in "$build"/aar-files/$scope/*.aar; do
        [ -e "$aar" ] || continue
        name=$(basename "$aar" .aar)
        dir=$aars/$name
        mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        out=$build/classes
        [ "$scope" = test ] && out=$build/test-classes
        classes=$dir/classes.jar
        # a copy relocated in the initialize phase takes the place of the AAR's own classes
        [ -f "$build/relocated/$name.jar" ] && classes=$build/relocated/$name.jar
        for jar in "$classes" "$dir"/libs/*.jar; do
            # META-INF keeps only the Kotlin module files, which kotlinc needs to find top-level functions;
            # unzip exits 11 when the jar has none
            [ -e "$jar" ] && { unzip -q -o "$jar" -x 'META-INF/*' -d "$out" || [ $? -eq 11 ]; } \
                && { unzip -q -o "$jar" 'META-INF/*.kotlin_module' -d "$out" 2>/dev/null || [ $? -eq 11 ]; }
        done
        if [ "$scope" = main ]; then
            if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
                res_args+=(-S "$dir/res")
                extra_packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
            fi
            [ -d "$dir/assets" ] && cp -r "$dir/assets/." "$android/assets/"
        fi
    done
done

# The libraries' manifests are merged into the app's, as the Android Gradle plugin does
library_manifests=()
[ -d "$build/aar-files/main" ] && for aar in "$build"/aar-files/main/*.aar; do
    [ -f "$aars/$(basename "$aar" .aar)/AndroidManifest.xml" ] && library_manifests+=("$aars/$(basename "$aar" .aar)/AndroidManifest.xml")
done
manifest=$android/AndroidManifest.xml
java "$base/build-support/MergeManifests.java" "$base/src/main/AndroidManifest.xml" "$manifest" "${library_manifests[@]}"
[ -d "$base/src/main/assets" ] && cp -r "$base/src/main/assets/." "$android/assets/"
{ grep -rlZ "127\.0\.0\.1:8765" "$android/assets" || true; } | xargs -0 -r sed -i "s#127\.0\.0\.1:8765#127.0.0.1:$port#g"

joined=$(printf '%s\n' "${extra_packages[@]}" | grep -v "^$pkg\$" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M "$manifest" -I "$framework" "${res_args[@]}" \
    -A "$android/assets" -J "$gen" --custom-package "$pkg" ${joined:+--extra-packages "$joined"} \
    -F "$android/resources.ap_"

config=$build/generated-test-resources/android/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$android/AndroidManifest.xml
android_merged_assets=$android/assets
android_resource_apk=$android/resources.ap_
android_custom_package=$pkg
PROPS
