#!/usr/bin/env bash
# Build step for Maven: takes the classes and resources out of the AARs that
# maven-dependency-plugin copied to target/aar, has Debian's aapt make R.java
# and the resource package, and writes the file through which Robolectric
# finds them.  Usage: android-build.sh BASEDIR TARGET FRAMEWORK_RES_APK
set -euo pipefail
base=$1 target=$2 framework=$3
aars=$target/aar-unpacked
mkdir -p "$aars" "$target/classes" "$target/aar-test-classes" "$target/generated-sources/aapt"

overlays=() packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name
    rm -rf "$dir" && mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    # androidx.test is only for the tests; the support library is the app's own
    case $name in
        androidx.test*) out=$target/aar-test-classes ;;
        *) out=$target/classes ;;
    esac
    [ -f "$dir/classes.jar" ] && (cd "$out" && jar xf "$dir/classes.jar" && rm -rf META-INF)
    # the AAR's own R class is in no classes.jar: aapt makes it beside the app's
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        overlays+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
aapt package -f -m --auto-add-overlay \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${overlays[@]}" "${extra[@]}" \
    -I "$framework" -J "$target/generated-sources/aapt" -F "$target/resources.ap_"

config=$target/aar-test-classes/com/android/tools
mkdir -p "$config"
cat > "$config/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.md.videomarks
PROPS
