#!/usr/bin/env bash
# Android glue for the Maven build (run by exec-maven-plugin in generate-sources).
#   $1 project.basedir  $2 project.build.directory  $3 java.home  $4 extra R packages (colon separated)
#   $5 android-all jar (only used to look up ids of android: attrs newer than framework-res API 29)
# Needs: aapt (Debian 'aapt'), framework-res.apk (Debian 'android-framework-res'), unzip, gcc.
# Before it runs, maven-dependency-plugin has copied the AARs: target/aar/main (compile+runtime), target/aar/all (+test).
set -euo pipefail
base=$1; target=$2; jhome=$3; extra=${4:-}; androidall=${5:-}
fw=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
x=$target/aar-x; gen=$target/generated-sources/r
rm -rf "$x" "$gen"; mkdir -p "$x" "$gen" "$target/classes" "$target/test-classes"

manifest_pkg() { grep -o 'package="[^"]*"' "$1" | head -1 | cut -d'"' -f2; }

res=(); pkgs=" $(echo "$extra" | tr ':' ' ') "
for f in "$target"/aar/all/*.aar; do
  n=$(basename "$f" .aar); d=$x/$n
  unzip -q -o "$f" -d "$d"
  # AAR classes (classes.jar + libs/*.jar) -> main or test output dir, so javac and surefire see them
  if [ -e "$target/aar/main/$n.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -qq -o "$j" -d "$out" -x 'META-INF/*' 2>/dev/null
  done
  # resources of runtime AARs are linked into the app; each AAR package gets its own R
  if [ "$out" = "$target/classes" ] && [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt1 only knows <item type="id" name=".."/>, AARs built by aapt2 use <id name=".."/>
    { grep -rl '<id ' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g'
    res+=(-S "$d/res")
    p=$(manifest_pkg "$d/AndroidManifest.xml")
    case "$pkgs" in *" $p "*) ;; *) pkgs="$pkgs$p ";; esac
  fi
done
pkgs=$(echo $pkgs | tr ' ' ':')
# copy-dependencies never deletes AARs of an older resolution: move this run's copies away so the next build starts clean
rm -rf "$target/aar-last"; mv "$target/aar" "$target/aar-last"

# android: attrs used by AAR res but unknown to API-29 framework-res (e.g. lStar, API 31): declare them with their
# real ids (from android-all's android.R$attr) in a stub "android" package passed as a second -I.
inc=(-I "$fw")
if [ -n "$androidall" ]; then
  stub=$target/android-stub; mkdir -p "$stub/res/values"
  { grep -rhoE '(<attr|<item) name="android:[A-Za-z_]+"' "$x"/*/res 2>/dev/null || true; } | sed -E 's/.*android:([A-Za-z_]+)"/\1/' | sort -u > "$stub/need.txt"
  aapt dump resources "$fw" | grep -oE 'android:attr/[A-Za-z_]+' | cut -d/ -f2 | sort -u > "$stub/have.txt"
  comm -23 "$stub/need.txt" "$stub/have.txt" > "$stub/missing.txt"
  if [ -s "$stub/missing.txt" ]; then
    javap -constants -cp "$androidall" 'android.R$attr' | sed -nE 's/.* int ([A-Za-z_]+) = ([0-9]+);/\1 \2/p' > "$stub/ids.txt"
    { echo '<resources>'
      while read -r a; do id=$(awk -v a="$a" '$1==a {printf "0x%08x", $2}' "$stub/ids.txt")
        [ -n "$id" ] && echo "  <attr name=\"$a\"/><public type=\"attr\" name=\"$a\" id=\"$id\"/>"
      done < "$stub/missing.txt"
      echo '</resources>'; } > "$stub/res/values/attrs.xml"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$stub/AndroidManifest.xml"
    aapt package -f -x -M "$stub/AndroidManifest.xml" -S "$stub/res" -F "$stub/stub.apk" 2>&1 | { grep -v '^ResourceType W' || true; }
    inc+=(-I "$stub/stub.apk")
    echo "android-build: stub attrs for: $(tr '\n' ' ' < "$stub/missing.txt")"
  fi
fi

# (aapt warns "ResourceType W ... entry index beyond type entryCount" for the stub ids: harmless, filtered)
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res[@]}" \
  "${inc[@]}" -J "$gen" --extra-packages "$pkgs" -F "$target/app-resources.ap_" 2> >(grep -v '^ResourceType W' >&2)

# Robolectric "build system API": binary resources + manifest
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/app-resources.ap_
android_custom_package=$(manifest_pkg "$base/src/main/AndroidManifest.xml")
PROPS

# JNI library for tests (java.library.path=target/native in surefire argLine)
mkdir -p "$target/native"
if ls "$base"/src/main/c/*.c >/dev/null 2>&1; then
  gcc -shared -fPIC -O2 -I"$jhome/include" -I"$jhome/include/linux" -o "$target/native/libsmarttip.so" "$base"/src/main/c/*.c
fi
