#!/bin/bash
# generate-sources step: unpacks the AARs that maven-dependency-plugin copied to target/aar,
# puts their classes into target/classes, then has aapt write R.java (app + every AAR
# package) and the resource apk (target/app.ap_) that Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")"
T=target
mkdir -p $T/classes $T/r
S=(); P=()
for a in $T/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; unzip -qo "$a" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d $T/classes; done
  [ -d "$d"/res ] && S+=(-S "$d"/res)
  P+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d"/AndroidManifest.xml))
done
# aapt 1 knows no <id name=".."/> tag (AGP writes it in values.xml): spell it as <item type="id"/>
grep -rl '<id name=' $T/aar --include='*.xml' | xargs -r sed -i 's/<id name=/<item type="id" name=/g'
# core 1.7+ declares the API 31 attr android:lStar, unknown to Debian's framework-res.apk:
# a local attr named android_lStar keeps the field R.styleable.ColorStateListItem_android_lStar
grep -rl 'android:lStar' $T/aar --include='*.xml' | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/'
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${S[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${P[*]}")" \
  -J $T/r -F $T/app.ap_
javac -nowarn -d $T/classes $(find $T/r -name R.java)
