#!/bin/bash
# Build step run by the pom (generate-sources): unpacks the AARs' classes into target/classes (and
# the test AARs' into target/test-classes), packages the app's and the AARs' resources with Debian's
# aapt, compiles the AARs' R classes and writes the test config through which Robolectric finds them.
# Arguments: the target folder, the compile AARs and the test AARs (each list ':'-joined).
set -e
T=$1
rm -rf "$T/aar" "$T/gen"
mkdir -p "$T/aar" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=()
pkgs=()
unpack() { # an AAR, the folder its classes go to
    local d="$T/aar/$(basename "$1" .aar)"
    unzip -qo "$1" -d "$d"
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    if [ -d "$d/res" ]; then
        # aapt v1 takes no <id name=".."/>, and this framework-res (API 29) has no android:lStar.
        find "$d/res" -path '*values*' -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$d/res")
    fi
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
}
IFS=: read -ra main <<< "$2"
IFS=: read -ra test <<< "$3"
for aar in "${main[@]}"; do unpack "$aar" "$T/classes"; done
for aar in "${test[@]}"; do unpack "$aar" "$T/test-classes"; done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
    -F "$T/app.ap_" -J "$T/gen" --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# The app's own R is src/main/java/com/minonix/cattavern/R.java.
rm "$T/gen/com/minonix/cattavern/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/app.ap_
android_custom_package=com.minonix.cattavern
PROPS
