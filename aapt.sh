# Runs in generate-sources, after maven-dependency-plugin copied every AAR to target/dependency:
# AAR classes -> target/classes, R.java for the app and each AAR package -> compiled into target/classes,
# the web pages zipped into the assets, the resources apk + com/android/tools/test_config.properties
# for Robolectric's binary resources mode.
set -e
cd target
S= P=
for a in dependency/*.aar; do
  d=${a%.aar}; unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/res ] || S="$S -S $d/res"
  sed -i 's/<id name=/<item type="id" name=/' $d/res/values/values.xml 2>/dev/null || true  # aapt 1 has no <id>
  [ ! -s $d/R.txt ] || P="$P:$(sed -n 's/.* package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml)"
done
rm -rf r assets && mkdir -p r assets test-classes/com/android/tools
(cd ../src/main/web && zip -qr ../../../target/assets/stacks_webroot_base.zip .)
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $S \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "${P#:}" -A assets -J r -F app.ap_
javac -nowarn -d classes $(find r -name R.java)
printf 'android_merged_manifest=%s/src/main/AndroidManifest.xml\nandroid_resource_apk=%s/app.ap_\n' \
  "${PWD%/target}" "$PWD" > test-classes/com/android/tools/test_config.properties
