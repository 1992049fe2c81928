#!/usr/bin/env bash
# Maven's generate-sources step (pom.xml): unpacks the AARs that maven-dependency-plugin copied to
# target/aar (main) and target/aar-test (tests), puts their classes on the class paths, packages the
# app's and the libraries' resources with Debian's aapt (v1) and writes Robolectric's test config.
set -euo pipefail
shopt -s nullglob
cd "$(dirname "$0")/.."
T=$PWD/target

for a in "$T"/aar/*/*.aar "$T"/aar-test/*/*.aar; do unzip -qo "$a" -d "${a%/*}"; done
mkdir -p "$T/classes" "$T/test-classes"
for j in "$T"/aar/*/classes.jar "$T"/aar/*/libs/*.jar; do unzip -qo "$j" -d "$T/classes"; done
for j in "$T"/aar-test/*/classes.jar; do unzip -qo "$j" -d "$T/test-classes"; done

# aapt v1 can't read three things in the libraries' res/; they are rewritten in place.
find "$T"/aar/*/res -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
find "$T"/aar/*/res -name '*.xml' ! -path '*/values*' -exec sed -i 's#="@id/#="@+id/#g' {} +

# R classes only for the libraries whose own classes read their R; the app's R.java is committed.
packages=com.google.android.material:androidx.appcompat:androidx.appcompat.resources:androidx.cardview
packages+=:androidx.constraintlayout.widget:androidx.coordinatorlayout:androidx.core:androidx.fragment
packages+=:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.recyclerview
packages+=:androidx.savedstate:androidx.transition:androidx.viewpager2
res=()
for r in "$T"/aar/*/res; do res+=(-S "$r"); done
rm -rf "$T/generated-sources/r" && mkdir -p "$T/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
rm "$T/generated-sources/r/com/j4m/vpn/R.java"

mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.j4m.vpn
EOF
