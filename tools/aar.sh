#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied to target/aar, puts their classes on the
# class paths and makes R and the resource package with Debian's aapt (see pom.xml).
set -euo pipefail
T=$1
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r" src/main/assets
res=() pkgs=""
unpack() { # unpack <aar dir> <classes dir> <collect res: 1/0>
    for aar in "$T/aar/$1"/*.aar; do
        [ -e "$aar" ] || continue
        d="$T/aar/x/$(basename "$aar" .aar)"
        rm -rf "$d" && mkdir -p "$d" && unzip -q -o "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then
                unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? = 11 ] # 11: nothing but META-INF
            fi
        done
        if [ "$3" = 1 ]; then
            if [ -n "$(ls -A "$d/res" 2>/dev/null)" ]; then res+=(-S "$d/res"); fi
            pkgs+="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1):"
        fi
    done
}
unpack main "$T/classes" 1
unpack test "$T/test-classes" 0
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$pkgs" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$T/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.calnolor.wl.chargingpile
PROPS
