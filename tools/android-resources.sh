#!/usr/bin/env bash
# Run by the pom in generate-sources. Maven fetches the AndroidX AARs but can't put them on a classpath:
# this unpacks their classes into target/classes (main) and target/test-classes (test only), packages the
# libraries' and the app's resources with Debian's aapt2 into target/resources.ap_ for Robolectric, and
# writes the libraries' R classes. The app's committed R.java stays its R: its ids are pinned.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-x" "$T/flat" "$T/generated-sources/r"
mkdir -p "$T/aar-x" "$T/flat" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"
packages=""

unpack() { # <aar> <classes dir>
  local aar=$1 name d
  name=$(basename "$aar" .aar)
  d=$T/aar-x/$name
  [ -d "$d" ] && return 0
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/MANIFEST.MF'
  for jar in "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/MANIFEST.MF'; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # framework-res.apk here is API 29 and lacks android:lStar (API 31), which androidx.core declares.
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i '/name="android:lStar"/d' {} +
    aapt2 compile --dir "$d/res" -o "$T/flat/$name.zip"
    if [ -s "$d/R.txt" ]; then
      packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
    fi
  fi
}

for aar in "$T"/aars/main/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aars/test/*.aar; do unpack "$aar" "$T/test-classes"; done

# Pin the ids that the committed R.java gives, e.g. com.dalmeria.app:style/Theme.TheHub = 0x7f0a0009.
awk '/static final class/ { type = $5 }
     /public static int/ { gsub(/;/, "", $6); name = $4; gsub(/_/, ".", name);
                           if (type != "style") name = $4;
                           print "com.dalmeria.app:" type "/" name " = " $6 }' \
  src/main/java/com/dalmeria/app/R.java > "$T/stable-ids.txt"

# aapt2 checks manifest attributes against framework-res (API 29): dataExtractionRules (API 31) is left
# out of the copy it reads; Robolectric reads the manifest itself.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$T/aapt-manifest.xml"
aapt2 compile --dir src/main/res -o "$T/flat/app.zip"
libs=()
for f in "$T"/flat/*.zip; do [ "$f" != "$T/flat/app.zip" ] && libs+=("$f"); done
aapt2 link -o "$T/resources.ap_" -I "$FW" --manifest "$T/aapt-manifest.xml" \
  --java "$T/generated-sources/r" --extra-packages "${packages#:}" --auto-add-overlay \
  --stable-ids "$T/stable-ids.txt" --emit-ids "$T/ids.txt" "${libs[@]}" -R "$T/flat/app.zip"
rm -f "$T/generated-sources/r/com/dalmeria/app/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.dalmeria.app
EOF
