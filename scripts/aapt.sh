#!/usr/bin/env bash
# Runs from Maven (generate-sources): puts the unpacked AARs' classes on the class path, makes
# R.java and target/resources.ap_ with Debian's aapt, and writes Robolectric's test config.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

rm -rf "$target/aar" && mkdir -p "$target/aar"
for file in "$target"/aar-files/*.aar; do
    unzip -qo "$file" -d "$target/aar/$(basename "$file" .aar)"
done

resources=()
packages=()
assets=()
for aar in "$target"/aar/*/; do
    name=$(basename "$aar")
    # androidx.test's monitor is Robolectric's, so only the tests see it.
    classes="$target/classes"
    case "$name" in monitor-*) classes="$target/test-classes" ;; esac
    for jar in "$aar"classes.jar "$aar"libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$classes"
    done
    [ "$classes" = "$target/test-classes" ] && continue
    if [ -d "$aar"res ]; then
        # aapt v1 reads ids only as <item type="id">.
        find "$aar"res -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
        resources+=(-S "$aar"res)
    fi
    [ -d "$aar"assets ] && assets+=(-A "$aar"assets)
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$aar"AndroidManifest.xml | head -n 1)")
done

aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${resources[@]}" "${assets[@]}" \
    -I "$framework" -J "$target/generated-sources/r" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$target/resources.ap_
android_custom_package=com.cylenex.moveit
PROPS
