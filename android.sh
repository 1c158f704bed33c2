#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources), after the AARs are copied to target/aars.
# Maven puts no AAR on a class path, so their classes are unpacked into target/classes (main) and
# target/test-classes (test). Debian's aapt then writes R for the app and for every AAR that has
# resources, and packs manifest, resources and assets into target/resources.ap_ for Robolectric.
set -euo pipefail
target=$1 framework=$2
base=$(cd "$(dirname "$0")" && pwd)

unpack() { # $1: main or test, $2: class folder
  for aar in "$target/aars/$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$target/aars/unpacked-$1/$(basename "$aar" .aar)
    [ -d "$dir" ] || { mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"; }
    mkdir -p "$2"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
    done
  done
}
unpack main "$target/classes"
unpack test "$target/test-classes"

res=() packages=()
for dir in "$target"/aars/unpacked-main/*; do
  if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
gen=$target/generated-sources/r
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" \
  "${res[@]}" -I "$framework" -J "$gen" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$target/resources.ap_"
# aapt's -A refuses asset names holding ':', so the assets are added to the apk afterwards.
jar --update --no-manifest --no-compress --file "$target/resources.ap_" -C "$base/src/main" assets
