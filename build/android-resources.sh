#!/usr/bin/env bash
# Runs in generate-sources, after Maven copied the AARs into target/aars/<scope>/<artifact>/:
# unpacks each AAR, rewrites the library XML that Debian's aapt1 rejects, links the app's
# resources with the libraries' into R (ph.gov.vallenor.memberapp and each library package) and
# target/app.ap_, which Robolectric loads, and puts the AARs' classes on the class paths.
set -euo pipefail
target=$1
r_dir=$2
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$r_dir"

lib_res=()
for dir in "$target"/aars/*/*/; do
  scope=$(basename "$(dirname "$dir")")
  (cd "$dir" && jar xf ./*.aar)
  case $scope in
    test) classes=$target/test-classes ;;
    provided) continue ;;
    *) classes=$target/classes ;;
  esac
  for jar in "$dir"classes.jar "$dir"libs/*.jar; do
    [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
  done
  if [ -d "$dir"res ] && [ "$scope" != test ]; then
    find "$dir"res -name '*.xml' -path '*/values*' -exec sed -E -i \
      -e 's/(<attr [^>]*name="android:[^"]*"[^>]*) format="[^"]*"/\1/g' \
      -e 's/<attr format="[^"]*" (name="android:)/<attr \1/g' \
      -e 's/<id name="([^"]*)"[ ]*\/>/<item type="id" name="\1"\/>/g' \
      -e 's/<attr name="android:lStar"[ ]*\/>/<attr name="android_lStar" format="float"\/>/g' {} +
    find "$dir"res -name '*.xml' -path '*/layout*' -exec sed -i 's/"@id\//"@+id\//g' {} +
    lib_res+=(-S "${dir}res")
  fi
done

packages=com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.cardview
packages+=:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.fragment
packages+=:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview:androidx.savedstate
packages+=:androidx.swiperefreshlayout:androidx.transition:androidx.viewpager2

# The app's resources come first: with aapt1 the first definition wins.
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$base/src/main/res" "${lib_res[@]}" \
  -J "$r_dir" --extra-packages "$packages" -F "$target/app.ap_"

echo "android_resource_apk=$target/app.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
