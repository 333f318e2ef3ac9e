#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AARs that maven-dependency-plugin copied
# to target/aars, puts their classes where the compilers and tests see them (target/classes), links
# the app's and the AARs' resources with Debian's aapt2 against framework-res.apk (the app's ids
# pinned to the checked-in R.java), writes and compiles one R class per library package, and points
# Robolectric at the linked resources and the manifest.
set -euo pipefail
cd "$(dirname "$0")/.."
FW=/usr/share/android-framework-res/framework-res.apk
APP=com.example.apihealthapp
OUT=${OUT:-target}   # another folder lets a resource check run beside a build
T=$OUT/android
CLASSES=$OUT/classes
rm -rf "$T"
mkdir -p "$T/aar" "$T/flat" "$T/gen" "$CLASSES" "$OUT/test-classes/com/android/tools"

# 1. Unpack each AAR: classes for the class path, resources compiled per AAR.
for aar in target/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$T/aar/$name"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$CLASSES"
  done
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$T/flat/$name.zip"
  fi
done
aapt2 compile --dir src/main/res -o "$T/flat/zz-app.zip"

# 2. Stable ids from the checked-in R.java (styles have '.' where R.java has '_').
awk -v pkg="$APP" '
  /static final class [a-z]+ /  { type = $5 }
  /public static int /          { name = $4; val = $6; sub(";", "", val)
                                  if (type == "style") gsub("_", ".", name)
                                  printf "%s:%s/%s = 0x%08x\n", pkg, type, name, val }
' src/main/java/com/example/apihealthapp/R.java > "$T/stable-ids.txt"

# 3. Link everything into one resource apk; the app's own resources come last.
overlays=()
for f in "$T"/flat/*.zip; do overlays+=(-R "$f"); done
aapt2 link -I "$FW" --manifest src/main/AndroidManifest.xml --auto-add-overlay "${overlays[@]}" \
  --stable-ids "$T/stable-ids.txt" --output-text-symbols "$T/R.txt" --no-version-vectors \
  -o "$T/resources.apk"

# 4. The linked app ids must be R.java's values.
awk 'NR == FNR { split($1, a, ":"); ids[a[2]] = $3; next }
     $1 == "int" { key = $2 "/" $3; if ($2 == "style") gsub("_", ".", key)
                   if ((key in ids) && tolower(ids[key]) != tolower($4)) { print "id drift: " key " " ids[key] " != " $4; bad = 1 } }
     END { exit bad }' "$T/stable-ids.txt" "$T/R.txt"

# 5. One R class per library package, holding that library's names with the linked values.
for dir in "$T"/aar/*/; do
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && [ ! -f "$T/gen/${pkg//./\/}/R.java" ] || continue
  mkdir -p "$T/gen/${pkg//./\/}"
  awk -v pkg="$pkg" '
    NR == FNR { key = $2 " " $3; line[key] = $0; next }
    { key = $2 " " $3; if (!(key in line)) next
      split(line[key], f, " "); type = f[2]
      v = line[key]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
      if (f[1] == "int[]") v = "new int[] " v
      body[type] = body[type] "    public static " (f[1] == "int" ? "final " : "") f[1] " " f[3] " = " v ";\n" }
    END { print "package " pkg ";\npublic final class R {"
          for (t in body) print "  public static final class " t " {\n" body[t] "  }"
          print "}" }
  ' "$T/R.txt" "$dir/R.txt" > "$T/gen/${pkg//./\/}/R.java"
done
find "$T/gen" -name R.java > "$T/gen-sources.txt"
javac -nowarn -d "$CLASSES" @"$T/gen-sources.txt"

# 6. Robolectric reads this from the test class path.
cat > "$OUT/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$(realpath "$T/resources.apk")
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$APP
EOF
