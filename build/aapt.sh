#!/usr/bin/env bash
# Unpacks the AAR dependencies copied by the build, makes their resources readable to Debian's
# aapt (v1), and runs aapt once for the app's resources apk and every R class.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/generated-res"
mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/generated-res/values"

packages=()
res_dirs=()
for scope in main test; do
  classes="$target/classes"
  [ "$scope" = test ] && classes="$target/test-classes"
  for aar in "$target/aars/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    # the test scope's copy also holds the main AARs
    [ "$scope" = test ] && [ -e "$target/aars/main/$(basename "$aar")" ] && continue
    dir="$target/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*'
    done
    [ "$scope" = main ] || continue
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
      # aapt v1 knows no resources of API 30 and up
      find "$dir/res" -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?' -exec rm -rf {} +
      find "$dir/res" -path '*/values*/*.xml' -exec perl -0pi -e '
        s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
        s/(<attr name="android:[^"]*")\s+format="[^"]*"/$1/g;
        s/<attr\s+format="[^"]*"\s+(name="android:[^"]*")/<attr $1/g;
        s/<dimen name="([^"]*)">([^<]*%)<\/dimen>/<item name="$1" type="dimen">$2<\/item>/g;
      ' {} +
      res_dirs+=(-S "$dir/res")
    fi
  done
done

# aapt v1 resolves no @id/x before the @+id/x that makes it: every such id is declared first
{
  echo '<?xml version="1.0" encoding="utf-8"?>'
  echo '<resources>'
  grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$target"/aar/*/res 2>/dev/null | sed 's/@+id\///' | sort -u \
    | sed 's/.*/    <item type="id" name="&"\/>/'
  echo '</resources>'
} > "$target/generated-res/values/ids.xml"

extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_dirs[@]}" -S "$target/generated-res" \
  --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
