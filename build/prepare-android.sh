#!/bin/sh
# Build step run by Maven (generate-sources): unpacks the AARs that the dependency plugin copied,
# links every resource with Debian's aapt into one package that Robolectric reads, and writes the
# R classes of the library packages (the app's own R.java is the one under src/main/java).
set -eu
base="$1"            # project directory
target="$base/target"
capacitor="$base/node_modules/@capacitor/android/capacitor/src/main"
framework=/usr/share/android-framework-res/framework-res.apk

unpack() {           # unpack <aar folder> <classes output>
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aar-x/$(basename "$aar" .aar)"
    if [ ! -d "$dir" ]; then
      mkdir -p "$dir"
      unzip -q -o "$aar" -d "$dir"
    fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -e "$jar" ] || continue
      # unzip answers 11 when a jar has no META-INF to leave out.
      unzip -q -o "$jar" -d "$2" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]
    done
  done
  return 0
}
mkdir -p "$target/classes" "$target/test-classes"
unpack "$target/aar/main" "$target/classes"
unpack "$target/aar/test" "$target/test-classes"

# Resources: copies of each library's res, mended where aapt 1 can't read them.
res="$target/res"
rm -rf "$res" && mkdir -p "$res"
resdirs="-S $base/src/main/res -S $res/capacitor"
packages="com.getcapacitor.android"
cp -r "$capacitor/res" "$res/capacitor"
for aar in "$target/aar/main"/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  [ -d "$dir/res" ] || continue
  cp -r "$dir/res" "$res/$name"
  rm -rf "$res/$name/values-v31"
  find "$res/$name" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +
  resdirs="$resdirs -S $res/$name"
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  packages="$packages:$pkg"
done

# Assets: the app's and Capacitor's native-bridge.js in one folder.
assets="$target/assets"
rm -rf "$assets" && mkdir -p "$assets"
cp -r "$base/src/main/assets/." "$assets/"
cp "$capacitor/assets/native-bridge.js" "$assets/"

# aapt 1 knows the flags of API 29 only: its copy of the manifest leaves out the service type
# "health" (API 34), which the manifest that Robolectric reads keeps.
manifest="$target/AndroidManifest.xml"
sed 's/ android:foregroundServiceType="health"//' "$base/src/main/AndroidManifest.xml" > "$manifest"

gen="$target/generated-sources/r"
rm -rf "$gen" && mkdir -p "$gen"
# shellcheck disable=SC2086
aapt package -f -m --auto-add-overlay -M "$manifest" $resdirs \
  -A "$assets" -I "$framework" -J "$gen" --extra-packages "$packages" \
  -F "$target/selretra.ap_" --min-sdk-version 24 --target-sdk-version 34
# The first commit's R.java stands for the app's own package.
rm -f "$gen/top/selretra/app/R.java"

mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/selretra.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$assets
android_custom_package=top.selretra.app
PROPS
