#!/usr/bin/env bash
# Brings Capacitor's Android core from npm, unpacks the AARs that Maven copied to target/aar (their
# classes into target/classes), and links all resources with Debian's aapt: target/app.apk, which
# Robolectric reads, and the R classes in target/generated-sources/r.
set -euo pipefail
cd "$(dirname "$0")/.."
npm ci --no-audit --no-fund
cap=node_modules/@capacitor/android/capacitor/src/main
res=(-S src/main/res -S "$cap/res")
packages=
for aar in target/aar/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d target/classes
    if [ -d "$dir/res" ]; then
        # aapt v1 takes ids only as <item type="id">
        { grep -rlZ '<id ' "$dir/res" || true; } | xargs -0r sed -i 's/<id /<item type="id" /g'
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets -A "$cap/assets" \
    -I /usr/share/android-framework-res/framework-res.apk -F target/app.apk -J target/generated-sources/r \
    --custom-package com.getcapacitor.android --extra-packages "${packages#:}"
