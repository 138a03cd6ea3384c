#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar, puts their classes where compile and tests see
# them (target/classes), and makes R and the resource apk that Robolectric reads with Debian's aapt.
set -euo pipefail
cd "$(dirname "$0")/target"
res=() pkgs=()
for aar in aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  if [ -d "$d/res" ]; then res+=(-S "$d/res"); fi
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
done
mkdir -p r test-classes/com/android/tools
aapt package -f -m --auto-add-overlay --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" -A ../src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J r -F app.apk
javac -nowarn -d classes $(find r -name R.java)
printf 'android_resource_apk=%s\nandroid_custom_package=np.com.sanjeevneupane.rastriyagan\n' "$PWD/app.apk" \
  > test-classes/com/android/tools/test_config.properties
