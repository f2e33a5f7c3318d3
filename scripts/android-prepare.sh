#!/usr/bin/env bash
# Prepares the Android side of a Maven build on a plain JDK:
#  1. unpacks every AAR that Maven resolved (the lists written by maven-dependency-plugin's
#     build-classpath goal: <build>/aar/main.list, the main code's, and <build>/aar/all.list, main
#     and test code's) into <build>/aar/main/<name>/ and <build>/aar/test/<name>/ (test-only AARs),
#  2. extracts each AAR's classes.jar and libs/*.jar into <build>/classes (main AARs) or
#     <build>/test-classes (test-only AARs): Maven puts both directories first on the class paths,
#  3. compiles the app's and the AARs' resources with Debian's aapt into a resource apk and
#     generates the R classes of the AARs' packages (not the app's: its R.java are in the sources),
#  4. writes the test_config.properties that points Robolectric at the apk and the manifest.
#
# usage: android-prepare.sh <basedir> <build directory> <local repository>   (run by exec-maven-plugin, generate-sources)
#
# Outputs:
#   <build>/aapt/resources.ap_                  the compiled resources (Robolectric's android_resource_apk)
#   <build>/aapt/R.txt                          the symbols aapt assigned
#   <build>/generated-sources/aapt-r/           R.java of every main AAR package that has resources
#   <build>/generated-test-sources/aapt-r/      the same for the test-only AARs
#   <build>/generated-test-resources/robolectric/com/android/tools/test_config.properties
# Environment:
#   AAPT_STRICT_IDS=1   fail when an id in a hand-written R.java differs from what aapt assigned
set -euo pipefail

BASEDIR=$(cd "${1:?basedir}" && pwd)
BUILD=${2:?build directory}
REPO=${3:?local Maven repository}
mkdir -p "$BUILD"
BUILD=$(cd "$BUILD" && pwd)

MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
SRC_JAVA=$BASEDIR/src/main/java
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
# framework-res.apk in Debian is Android 10 (API 29): resource directories qualified for a
# newer API level reference attributes it lacks, so they are left out.
MAX_API=29

# --- the tools: Debian's aapt, framework-res and unzip, installed when missing --------------
missing=()
command -v aapt >/dev/null 2>&1 || missing+=(aapt)
[ -f "$FRAMEWORK" ] || missing+=(android-framework-res)
command -v unzip >/dev/null 2>&1 || missing+=(unzip)
if [ ${#missing[@]} -gt 0 ]; then
  echo "[android-prepare] installing ${missing[*]} with apt-get"
  SUDO=""
  if [ "$(id -u)" != 0 ]; then SUDO=sudo; fi
  export DEBIAN_FRONTEND=noninteractive
  $SUDO apt-get update -qq
  $SUDO apt-get install -y -qq "${missing[@]}" >/dev/null
fi

# --- unpack the AARs and put their classes on the class paths --------------------------------
# main.list: the AARs of the main code; all.list: those of main and test code (':'-separated paths).
read_list() { [ -f "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
MAIN_AARS=$(read_list "$BUILD/aar/main.list")
TEST_AARS=$(comm -13 <(printf '%s\n' "$MAIN_AARS" | sort) <(read_list "$BUILD/aar/all.list" | sort) | sed '/^$/d')
# When the set of AARs changes, classes of the old set may linger in the output directories:
# then both are emptied (the sources are compiled again anyway).
stamp="$MAIN_AARS|$TEST_AARS"
if [ "$stamp" != "$(cat "$BUILD/aar/.extracted" 2>/dev/null || true)" ]; then
  rm -rf "$BUILD/classes" "$BUILD/test-classes"
fi
mkdir -p "$BUILD/classes" "$BUILD/test-classes"
AAR_DIRS=()
unpack() {   # unpack <aar> <kind> <classes dir>
  local aar=$1 kind=$2 classes=$3
  # <repo>/<group path>/<artifact>/<version>/<artifact>-<version>.aar -> <group>.<artifact>-<version>
  local rel=${aar#"$REPO"/} version_dir artifact_dir name dir
  version_dir=$(dirname "$rel"); artifact_dir=$(dirname "$version_dir")
  name="$(dirname "$artifact_dir" | tr / .).$(basename "$artifact_dir")-$(basename "$version_dir")"
  dir=$BUILD/aar/$kind/$name
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    rm -f "$dir/lint.jar" "$dir/annotations.zip"
    touch "$dir/.unpacked"
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -u -o "$jar" -d "$classes"
  done
  AAR_DIRS+=("$dir")
}
while IFS= read -r aar; do [ -n "$aar" ] && unpack "$aar" main "$BUILD/classes"; done <<< "$MAIN_AARS"
while IFS= read -r aar; do [ -n "$aar" ] && unpack "$aar" test "$BUILD/test-classes"; done <<< "$TEST_AARS"
# Not for a class path: the jars' manifests and module descriptors.
rm -rf "$BUILD/classes/module-info.class" "$BUILD/classes/META-INF/versions" \
       "$BUILD/test-classes/module-info.class" "$BUILD/test-classes/META-INF/versions"
printf '%s' "$stamp" > "$BUILD/aar/.extracted"
echo "[android-prepare] $(printf '%s\n' "$MAIN_AARS" | sed '/^$/d' | wc -l) main and $(printf '%s\n' "$TEST_AARS" | sed '/^$/d' | wc -l) test-only AARs on the class paths"

OUT=$BUILD/aapt
GEN=$BUILD/generated-sources/aapt-r
GEN_TEST=$BUILD/generated-test-sources/aapt-r
TESTRES=$BUILD/generated-test-resources/robolectric
# included-sources is copied afresh after this script (maven-resources-plugin, the pom's exclude list).
rm -rf "$OUT" "$GEN" "$GEN_TEST" "$TESTRES" "$BUILD/included-sources"
mkdir -p "$OUT/res" "$OUT/r-all" "$GEN" "$GEN_TEST" "$TESTRES/com/android/tools"

# --- stage the AARs' res directories ---------------------------------------------------------
S_ARGS=()
if [ -d "$APP_RES" ]; then S_ARGS+=(-S "$APP_RES"); fi
EXTRA_PACKAGES=()
TEST_PACKAGES=" "
for aar in "${AAR_DIRS[@]}"; do
  name=$(basename "$aar")
  pkg=""
  if [ -f "$aar/AndroidManifest.xml" ]; then
    pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q;}' "$aar/AndroidManifest.xml")
  fi
  if [ -d "$aar/res" ] && [ -n "$(ls -A "$aar/res")" ]; then
    dest=$OUT/res/$name
    mkdir -p "$dest"
    for dir in "$aar"/res/*; do
      qualifiers=$(basename "$dir")
      if [[ $qualifiers =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] > MAX_API )); then
        continue
      fi
      cp -r "$dir" "$dest/"
    done
    # aapt2 syntax that aapt (1) rejects, and attributes newer than API 29 that libraries'
    # values/ use outside -vNN directories.
    find "$dest" -name '*.xml' -path '*/values*' -print0 |
      xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:(lStar)"[^>]*\/>/d; /<item name="android:(lStar)">[^<]*<\/item>/d'
    S_ARGS+=(-S "$dest")
  fi
  # An AAR with symbols gets its R class (its code reads its own package's R at run time).
  if [ -s "$aar/R.txt" ] && [ -n "$pkg" ]; then
    EXTRA_PACKAGES+=("$pkg")
    case "$aar" in "$BUILD"/aar/test/*) TEST_PACKAGES+="$pkg ";; esac
  fi
done

# The app's feature packages that have no hand-written R.java get theirs from aapt.
EXTRA_PACKAGES+=(ai.ralvolia.feature.recordings ai.ralvolia.feature.schedule ai.ralvolia.feature.spark
                 ai.ralvolia.feature.statistics ai.ralvolia.feature.talk ai.ralvolia.feature.todo)
EXTRA=""
if [ ${#EXTRA_PACKAGES[@]} -gt 0 ]; then
  EXTRA=$(printf '%s\n' "${EXTRA_PACKAGES[@]}" | sort -u | paste -sd: -)
fi

# --- aapt --------------------------------------------------------------------------------------
# -S order: the app's res first (it takes precedence), then the libraries, each an overlay.
aapt package -f \
  --auto-add-overlay \
  --non-constant-id \
  -m \
  -M "$MANIFEST" \
  "${S_ARGS[@]}" \
  -I "$FRAMEWORK" \
  -F "$OUT/resources.ap_" \
  -J "$OUT/r-all" \
  --output-text-symbols "$OUT" \
  ${EXTRA:+--extra-packages "$EXTRA"}

# --- keep the AARs' R classes, drop those the sources already have -----------------------------
kept=0; dropped=0
while IFS= read -r -d '' r; do
  rel=${r#"$OUT/r-all/"}
  if [ -f "$SRC_JAVA/$rel" ]; then
    dropped=$((dropped + 1))      # the source's own R.java (fixed ids) wins
  else
    pkg=$(dirname "$rel" | tr / .)
    dest=$GEN
    case "$TEST_PACKAGES" in *" $pkg "*) dest=$GEN_TEST;; esac
    mkdir -p "$dest/$(dirname "$rel")"
    cp "$r" "$dest/$rel"
    kept=$((kept + 1))
  fi
done < <(find "$OUT/r-all" -name R.java -print0)
echo "[android-prepare] $(find "$OUT/res" -mindepth 1 -maxdepth 1 | wc -l) AAR res dirs, R classes: $kept generated, $dropped left to the sources"

# --- check the hand-written R.java ids against what aapt assigned ------------------------------
# R.txt lines: "int string hello 0x7f0f0020"; R.java lines: "public static int hello = 0x7f0f0020;"
# (or a decimal literal). Compared as numbers.
if [ -d "$SRC_JAVA" ]; then
  # One field a line first: some R.java files declare several fields on one line.
  mismatches=$(find "$SRC_JAVA" -name R.java | while IFS= read -r f; do sed 's/; */;\n/g' "$f" | awk -v symbols="$OUT/R.txt" -v FILE="$f" '
    function num(s,   i, c, v) {
      s = tolower(s)
      if (substr(s, 1, 2) != "0x") return s + 0
      v = 0
      for (i = 3; i <= length(s); i++) { c = index("0123456789abcdef", substr(s, i, 1)) - 1; v = v * 16 + c }
      return v
    }
    BEGIN { while ((getline line < symbols) > 0) { split(line, f, " "); if (f[1] == "int") id[f[2] "/" f[3]] = num(f[4]) } }
    /public static final class [a-z_]+/ { t = $5 }
    /public static (final )?int [A-Za-z0-9_]+ *= *(0x[0-9a-fA-F]+|[0-9]+) *;/ {
      match($0, /int [A-Za-z0-9_]+/); n = substr($0, RSTART + 4, RLENGTH - 4)
      match($0, /= *(0x[0-9a-fA-F]+|[0-9]+)/); v = substr($0, RSTART, RLENGTH); sub(/= */, "", v)
      if (!((t "/" n) in id)) { print FILE ": " t "/" n " " v " (not in the resources)" }
      else if (id[t "/" n] != num(v)) { printf "%s: %s/%s %s (aapt: 0x%08x)\n", FILE, t, n, v, id[t "/" n] }
    }'; done)
  if [ -n "$mismatches" ]; then
    count=$(printf '%s\n' "$mismatches" | wc -l)
    echo "[android-prepare] WARNING: $count R.java ids differ from the resource table; first ones:"
    printf '%s\n' "$mismatches" | sed -n '1,10p'   # (not head: SIGPIPE under pipefail)
    if [ "${AAPT_STRICT_IDS:-0}" = 1 ]; then exit 1; fi
  else
    echo "[android-prepare] all hand-written R.java ids match the resource table"
  fi
fi

# --- Robolectric: where the resources and the manifest are --------------------------------------
APP_PACKAGE=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q;}' "$MANIFEST")
cat > "$TESTRES/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$OUT/resources.ap_
android_custom_package=$APP_PACKAGE
EOF
echo "[android-prepare] wrote $TESTRES/com/android/tools/test_config.properties"
