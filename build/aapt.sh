#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aars, puts their classes where the
# compiler and the tests see them (target/classes), and has Debian's aapt make R and the resource
# package (target/resources.ap_) from src/main/res, the AARs' res and src/main/assets.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
mkdir -p $T/aar $T/classes $T/generated-sources/r
res=() packages=()
for f in $T/aars/*.aar; do
    d=$T/aar/$(basename "$f" .aar)
    if [ ! -d "$d" ]; then
        unzip -qo "$f" -d "$d"
        # aapt v1 rejects <id name="x"/> in values
        find "$d" -path '*/res/values*' -name '*.xml' -exec sed -i 's/<id name="\([^"]*\)"\/>/<item type="id" name="\1"\/>/g' {} +
    fi
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $T/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    # The support library's res clash with androidx.core's attrs; its R still comes from --extra-packages.
    case "$d" in */com.android.support.*|*/android.arch.*) continue ;; esac
    [ -d "$d/res" ] && res+=(-S "$d/res")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -A src/main/assets \
    -J $T/generated-sources/r -F $T/resources.ap_
