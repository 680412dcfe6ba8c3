#!/bin/bash
# Run by Maven (generate-sources) after maven-dependency-plugin copied the AARs to target/aar/{main,test}:
# unzips their classes into target/classes or target/test-classes, links the app's and the libraries'
# res/ with aapt into a resource apk plus R classes, compiles those, and points Robolectric at the apk.
set -euo pipefail; shopt -s nullglob
T=target; G=$T/r-src
rm -rf $G $T/aar/*/*/ && mkdir -p $T/classes $G $T/test-classes/com/android/tools
res=() pkgs=()
for aar in $T/aar/*/*.aar; do
  d=${aar%.aar}; unzip -qo $aar -d $d
  C=$T/classes; [[ $aar == $T/aar/test/* ]] && C=$T/test-classes
  for j in $d/classes.jar $d/libs/*.jar; do unzip -qo $j -d $C; done
  # kotlinc finds top-level functions through META-INF/*.kotlin_module: give each AAR's its own name
  for m in $C/META-INF/*.kotlin_module; do [[ $m == *@* ]] || mv $m ${m%.kotlin_module}@${d##*/}.kotlin_module; done
  [ -d $d/res ] && res+=(-S $d/res)
  [ -s $d/R.txt ] && pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml))
done
# aapt 1 lacks some aapt2 syntax and attributes newer than framework-res (API 29): rewrite or drop them
find $T/aar -path '*/res/values*/*.xml' -exec sed -i -E -e 's|<id name="([^"]*)"\s*/>|<item name="\1" type="id"/>|g' -e '/android:lStar/d' {} +
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
  -J $G -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $G -name R.java)
cat > $T/test-classes/com/android/tools/test_config.properties <<EOT
android_resource_apk=$PWD/$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.evnobex.chat
EOT
