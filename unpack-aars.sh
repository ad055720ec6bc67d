#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that copy-dependencies put in target/aar/main and
# target/aar/test, puts their classes in target/classes or target/test-classes, and builds the
# resources with Debian's aapt: target/resources.ap_ for Robolectric and one R.java per library
# package in target/generated-sources/r. The app's own R.java stays the one in src/main/java.
set -eu
cd "$(dirname "$0")"
t=target
res=() pkgs=()
for aar in $t/aar/*/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  out=$t/classes; [[ $aar == $t/aar/test/* ]] && out=$t/test-classes
  mkdir -p $out
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$jar" ] && unzip -qo "$jar" -d $out; done
  # aapt 10 can't read <id name=".."/> nor core's API 31 attribute android:lStar.
  if [ -d "$d/res" ]; then
    grep -rlE '<id name=|android:lStar' "$d/res" | xargs -r sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g; /<attr name="android:lStar"/d'
    res+=(-S "$d/res")
  fi
  pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f $t/generated-sources/r/com/example/crosslogtv/R.java
