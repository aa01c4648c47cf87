#!/usr/bin/env bash
# Makes the copy of android-all that only kotlinc compiles against (initialize phase).
# android-all marks framework methods such as View.findViewById with android.annotation.Nullable, which the SDK's
# android.jar that this code was written against does not; Kotlin would make those returns strictly nullable.
# The annotation names are renamed in place to names of the same length, so that the class files stay valid.
# View's hidden field mContext, which android.jar doesn't show either, is renamed the same way, since subclasses
# that declare their own mContext would otherwise be ambiguous.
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
LC_ALL=C sed -i 's/\x00\x08mContext/\x00\x08mContexX/' "$out/android/view/View.class"
touch "$out/.done"
