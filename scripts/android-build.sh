#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies left under
# target/aars, puts their classes on the class paths and builds R and target/resources.ap_
# with Debian's aapt over the app's, the stand-ins' and every AAR's res/ folder.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf "$T/aar"
mkdir -p "$T/aar" "$T/classes" "$T/test-classes" "$T/generated-sources/r"

res=(-S src/main/res -S stubs/res)
pkgs=()

# $1: folder of copied AARs, $2: where their classes go
unpack() {
  local aar dir jar
  while IFS= read -r aar; do
    dir="$T/aar/${aar#"$1"/}"
    dir="${dir%.aar}"
    [ -d "$dir" ] && continue
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      # exit 11: a jar that holds nothing but META-INF
      [ -f "$jar" ] && { unzip -qo "$jar" -d "$2" -x 'META-INF/*' || [ $? = 11 ]; }
    done
    if [ "$2" = "$T/classes" ]; then
      [ -d "$dir/res" ] && res+=(-S "$dir/res")
      pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
  done < <(find "$1" -name '*.aar' | sort)
}

unpack "$T/aars/main" "$T/classes"
# Test-scope AARs (androidx.test:monitor for Robolectric) that the main ones do not hold.
[ -d "$T/aars/test" ] && unpack "$T/aars/test" "$T/test-classes"

extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  "${res[@]}" \
  -J "$T/generated-sources/r" \
  -F "$T/resources.ap_" \
  --extra-packages "$extra"
