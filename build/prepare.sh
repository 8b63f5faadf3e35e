#!/usr/bin/env bash
# Maven's generate-sources step: puts the AARs' classes on the class path, links the resources with
# Debian's aapt2 into target/app.ap_ (what Robolectric loads), writes the R classes, builds the native
# stand-in from stubs/native and gathers the sources that compile into target/active.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
t=$root/target
fw=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$t/classes" "$t/aar-x" "$t/flat" "$t/native"

# 1. Each AAR: classes.jar and libs/*.jar into target/classes; res compiled once (cached by stamp).
for aar in "$t"/aars/*.aar; do
  n=$(basename "$aar" .aar); d=$t/aar-x/$n
  if [ ! -f "$d/.done" ] || [ "$aar" -nt "$d/.done" ] || [ "$0" -nt "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$t/classes" -x 'META-INF/*'
      # Kotlin finds a library's top-level functions (core-ktx's View.isVisible...) through its .kotlin_module.
      [ -f "$j" ] && { unzip -qo "$j" 'META-INF/*.kotlin_module' -d "$t/classes" || true; }
    done
    if [ -d "$d/res" ]; then
      python3 "$root/build/aar_res.py" "$d/res"
      aapt2 compile --dir "$d/res" -o "$t/flat/$n.zip"
    fi
    touch "$d/.done"
  fi
done

# 2. Link the AARs' resources, then the app's (the last overlay wins).
aapt2 compile --dir "$root/src/main/res" -o "$t/flat/app.zip.new"
mv "$t/flat/app.zip.new" "$t/flat/app.zip"
overlays=()
for z in "$t"/flat/*.zip; do [ "$(basename "$z")" = app.zip ] || overlays+=(-R "$z"); done
rm -rf "$t/r-java"; mkdir -p "$t/r-java"
aapt2 link --auto-add-overlay -I "$fw" --manifest "$root/src/main/AndroidManifest.xml" \
  "${overlays[@]}" -R "$t/flat/app.zip" -o "$t/app.ap_" \
  --java "$t/r-java" --output-text-symbols "$t/R.txt"

# 3. Sources that compile: src/main/java less the pending list, stubs/, and the R classes.
rm -rf "$t/active"; mkdir -p "$t/active"
(cd "$root/src/main/java" && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' |
  grep -vxF -f <(sed -n 's|^src/main/java/||p' "$root/build/pending-sources.txt") |
  tar -cf - -T - | tar -xf - -C "$t/active")
if [ -d "$root/stubs" ]; then
  (cd "$root/stubs" && find . -type f \( -name '*.kt' -o -name '*.java' \) | tar -cf - -T - | tar -xf - -C "$t/active")
fi
python3 "$root/build/r_classes.py" "$t" "$root/src/main/java"

# 4. The native engine stand-in.
if ls "$root"/stubs/native/*.c >/dev/null 2>&1; then
  jh=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
  gcc -shared -fPIC -O1 -I"$jh/include" -I"$jh/include/linux" -o "$t/native/libatomicengine.so" "$root"/stubs/native/*.c
fi
