#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root: unpacks the AARs that
# maven-dependency-plugin copied to target/aar, puts their classes into target/classes,
# and has Debian's aapt write R for the app and for each AAR's package.
set -euo pipefail
cd "$(dirname "$0")/.."

hedef=target
acik=$hedef/aar-acik
mkdir -p "$acik" "$hedef/classes" "$hedef/generated-sources/r"

kaynaklar=()
paketler=()
for aar in "$hedef"/aar/*.aar; do
    klasor="$acik/$(basename "$aar" .aar)"
    rm -rf "$klasor"
    unzip -q -o "$aar" -d "$klasor"
    for jar in "$klasor"/classes.jar "$klasor"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$hedef/classes"; fi
    done
    if [ -d "$klasor/res" ]; then kaynaklar+=(-S "$klasor/res"); fi
    paketler+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$klasor/AndroidManifest.xml" | head -n 1)")
done

ekstra=$(IFS=:; echo "${paketler[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml \
    -S src/main/res "${kaynaklar[@]}" \
    --extra-packages "$ekstra" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$hedef/generated-sources/r" \
    -F "$hedef/resources.ap_"
