#!/usr/bin/env bash
# Called by Maven (pom.xml) before compiling: unpacks the AARs that copy-dependencies put in
# target/aars, puts their classes on the class path (target/classes), links the app's resources
# with theirs through Debian's aapt, compiles the R classes, and tells Robolectric where all is.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/r
mkdir -p $t/aar $t/r $t/classes/com/android/tools
res=() packages=()
for aar in $t/aars/*.aar; do
    d=$t/aar/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $t/classes
    done
    if [ -d "$d/res" ]; then
        # aapt 1 reads ids only as <item type="id" .../>
        find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
        res+=(-S "$d/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -m -J $t/r -F $t/app.apk
javac -nowarn -d $t/classes $(find $t/r -name R.java)
cat > $t/classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/app.apk
android_merged_assets=$PWD/src/main/assets
android_custom_package=kr.co.pelribex.compose
END
