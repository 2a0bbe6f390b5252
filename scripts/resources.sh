#!/usr/bin/env bash
# Unpacks the AARs (classes into target/classes, or target/test-classes for androidx.test; res/ beside them) and compiles the
# app's res/ with theirs through Debian's aapt into R.java and target/app.ap_, which Robolectric reads.
set -euo pipefail
# OUT is the build folder (Maven passes its own; target by default).
t=${OUT:-target}
out=$t/aar-unpacked
rm -rf "$out"
mkdir -p "$out" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S src/main/res)
pkgs=()
for a in "$t"/aars/*.aar; do
  d=$out/$(basename "$a" .aar)
  mkdir -p "$d"
  unzip -qo "$a" -d "$d"
  # androidx.test comes with Robolectric: its classes belong to the tests only.
  case "$a" in */androidx.test.*) cls=$t/test-classes ;; *) cls=$t/classes ;; esac
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$cls" -x 'META-INF/*' || [ $? = 11 ]; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    res+=(-S "$d/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/app.ap_" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.lormevio.accounting\n' \
  "$PWD/src/main/AndroidManifest.xml" "$(cd "$t" && pwd)/app.ap_" > "$t/test-classes/com/android/tools/test_config.properties"
