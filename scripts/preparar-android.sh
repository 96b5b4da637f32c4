#!/usr/bin/env bash
# Põe as classes dos AARs em target/classes e gera R e a tabela de recursos com o aapt do Debian.
set -euo pipefail
cd "$(dirname "$0")/.."
alvo="${1:-target}"
if [ -f "$alvo/resources.ap_" ] && [ -d "$alvo/classes/androidx" ] && [ -z "$(find src/main/res src/main/AndroidManifest.xml "$alvo"/aars -newer "$alvo/resources.ap_" | head -1)" ]; then
    exit 0
fi
rm -rf "$alvo/aars-x" "$alvo/gen-r"
mkdir -p "$alvo/aars-x" "$alvo/gen-r" "$alvo/classes" "$alvo/test-classes/com/android/tools"
recursos=()
pacotes=()
for aar in "$alvo"/aars/*.aar; do
    dir="$alvo/aars-x/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$alvo/classes"
    if [ -d "$dir/res" ]; then
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g' {} +
        recursos+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
extras=$(IFS=:; echo "${pacotes[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${recursos[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J "$alvo/gen-r" -F "$alvo/resources.ap_" \
    --extra-packages "$extras"
find "$alvo/gen-r" -name R.java > "$alvo/gen-r/fontes.txt"
javac -nowarn -d "$alvo/classes" @"$alvo/gen-r/fontes.txt"
echo "android_resource_apk=$(cd "$alvo" && pwd)/resources.ap_" > "$alvo/test-classes/com/android/tools/test_config.properties"
