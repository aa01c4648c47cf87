#!/usr/bin/env bash
# Makes the copy of android-all that only kotlinc compiles against (initialize phase).
# android-all marks framework methods such as View.findViewById with android.annotation.Nullable, which the SDK's
# android.jar that this code was written against does not; Kotlin would make those returns strictly nullable.
# The annotation names are renamed in place to names of the same length, so that the class files stay valid.
# Usage: kotlin-android-all.sh ANDROID_ALL_JAR OUTPUT_DIR
set -euo pipefail
jar=$1; out=$2
[ -f "$out/.done" ] && [ "$out/.done" -nt "$jar" ] && exit 0
rm -rf "$out"
mkdir -p "$out"
unzip -q -o "$jar" '*.class' -d "$out"
grep -rlZ --binary-files=text -e 'Landroid/annotation/Nullable;' -e 'Landroid/annotation/NonNull;' "$out" \
    | LC_ALL=C xargs -0 -r sed -i -e 's#Landroid/annotation/Nullable;#Landroid/annotation/NullablX;#g' \
                                   -e 's#Landroid/annotation/NonNull;#Landroid/annotation/NonNulX;#g'
touch "$out/.done"
