#!/bin/sh
# Maven puts no AAR on a class path: unpack each AAR that copy-dependencies left in target/aar,
# put its classes into target/classes and link all resources with aapt, making R for every package.
set -e
t=target
mkdir -p $t/classes $t/generated-sources/r
res=""; pkgs=""
for f in $t/aar/*.aar; do
  d=${f%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && unzip -qo "../$(basename "$f")")
  [ -f "$d/classes.jar" ] && (cd $t/classes && unzip -qo "../aar/$(basename "$d")/classes.jar")
  [ -d "$d/res" ] && res="$res -S $d/res"
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  pkgs="$pkgs${pkgs:+:}$p"
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res $res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ --extra-packages "$pkgs:com.drarilia.filebrowser"
