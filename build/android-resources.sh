#!/usr/bin/env bash
# Android side of the Maven build, run in generate-sources (pom.xml):
# unpacks each AAR that maven-dependency-plugin copied to target/aar, makes its resources
# readable by Debian's aapt 1, puts its classes on the class path, links the app's resources
# with all of the libraries' (R.java for the app and for each library package, and the
# resource package), and writes the test_config.properties through which Robolectric finds them.
set -euo pipefail
cd "$(dirname "$0")/.."
root="$PWD"
target="$root/target"
unpacked="$target/aar-unpacked"
gen="$target/generated-sources/r"
framework=/usr/share/android-framework-res/framework-res.apk

command -v aapt >/dev/null || { echo "aapt is missing: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p "$unpacked" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$unpacked/$name"
    if [ ! -f "$dir/.done" ] || [ "$aar" -nt "$dir/.done" ]; then
        rm -rf "$dir"; mkdir -p "$dir"
        unzip -q -o "$aar" -d "$dir"
        if [ -d "$dir/res" ]; then
            # aapt 1 reads neither <id name=.../> nor format= on android: attributes in
            # declare-styleable, and wants @+id where an id is first named.
            find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r perl -pi -e '
                s{<id name="([^"]*)"\s*/>}{<item type="id" name="$1"/>}g;
                s{<id name="([^"]*)"\s*>\s*</id>}{<item type="id" name="$1"/>}g;
                s{<attr\b([^>]*?)\s+format="[^"]*"([^>]*\bname="android:[^"]*")}{<attr$1$2}g;
                s{<attr\b([^>]*\bname="android:[^"]*"[^>]*?)\s+format="[^"]*"}{<attr$1}g;'
            find "$dir/res" -name '*.xml' ! -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
        fi
        classes="$target/classes"
        case "$name" in monitor) classes="$target/test-classes" ;; esac
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qq -o "$jar" -d "$classes" -x 'META-INF/*' 2>/dev/null || true
        done
        touch "$dir/.done"
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res_args+=(-S "$dir/res")
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done

assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    "${assets[@]}" --auto-add-overlay --extra-packages "$extra" -I "$framework" \
    -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_custom_package=net.zetetic.strip
EOF
