#!/usr/bin/env bash
# Android resources without the Android SDK: Debian's aapt (1) + android-framework-res.
# Run by exec-maven-plugin in generate-sources (see pom.xml):
#
#   tools/aapt.sh <manifest> <res dir> <classpath file> <build dir> <test-classes dir> [package ...]
#
# Each extra package (a module of the app whose resources live in the app's res/) gets a copy of
# the app's R class under its own name (Debian's aapt can't do --extra-packages).
#
# <classpath file> is what dependency:build-classpath wrote: every dependency jar; a jar whose
# sibling .aar exists in the local repository is an AAR (tools/aar-jars.sh put it there).
# Produces
#   <build dir>/generated-sources/aapt/        R.java of the app (final ids) and an R class for
#                                              every AAR package, with the ids its R.txt names
#   <build dir>/aapt/resources.ap_             compiled resources + binary manifest
#   <build dir>/aapt/R.txt                     all symbols
#   <test-classes>/com/android/tools/test_config.properties   for Robolectric (binary resources)
set -Eeuo pipefail
trap 'echo "aapt.sh: failed at line $LINENO" >&2' ERR
manifest=$(realpath "$1"); appres=$(realpath "$2"); assets=$(dirname "$appres")/assets; cpfile=$3; build=$(realpath -m "$4"); testclasses=$(realpath -m "$5")
shift 5; extrapkgs=("$@")
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
command -v "$AAPT" >/dev/null || { echo "aapt.sh: aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "aapt.sh: $FRAMEWORK_RES not found: apt-get install android-framework-res" >&2; exit 1; }

# aapt 1 (Android 10) vs. resources written for aapt2 and newer platforms. Cheap fix-ups:
fix_res() {
  local res=$1
  # - folders for API 30+ (values-v31, color-v31, ...): aapt 1 lacks their framework attributes;
  #   at run time the plain folders serve instead
  find "$res" -mindepth 1 -maxdepth 1 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
  # - framework attributes newer than API 29 (android:lStar in core, appcompat and material):
  #   drop the XML attribute, the <attr> of a declare-styleable and the <item> of a style
  local unknown a
  unknown=$( { grep -rhoE '( android:[A-Za-z_]+=|name="android:[A-Za-z_]+")' "$res" 2>/dev/null || true; } \
            | sed -E 's/.*android:([A-Za-z_]+).*/\1/' | sort -u | comm -23 - "$out/framework-attrs.txt")
  for a in $unknown; do
    { grep -rlE "android:$a\b" "$res" || true; } | xargs -r sed -i -E \
      -e "s/ android:$a=\"[^\"]*\"//g" -e "/<attr name=\"android:$a\"[^>]*\/>/d" -e "/<item name=\"android:$a\">.*<\/item>/d"
  done
  # - <macro> (aapt2 only, material 1.12): inline every @macro/name, then drop the definitions
  local macros; macros=$(grep -rhoE '<macro name="[^"]+">[^<]*</macro>' "$res" || true)
  if [ -n "$macros" ]; then
    printf '%s\n' "$macros" | sed -E 's#<macro name="([^"]+)">([^<]*)</macro>#s|@macro/\1"|\2"|g; s|@macro/\1<|\2<|g#' >"$res/../macros.sed"
    { grep -rlE '@macro/' "$res" || true; } | xargs -r sed -i -E -f "$res/../macros.sed"
    { grep -rlE '@macro/' "$res" || true; } | xargs -r sed -i -E -f "$res/../macros.sed"   # macros naming macros
  fi
  # - forward references to ids (@id/x above the @+id/x that defines it; aapt2 allows them)
  { grep -rlE '"@id/' "$res"/layout* "$res"/xml* "$res"/menu* 2>/dev/null || true; } | xargs -r sed -i 's#"@id/#"@+id/#g'
  # - <id name=".."/> (aapt2 only) -> <item type="id" name=".."/>, drop <macro> lines, and drop a
  #   repeated one-line <attr .../> inside a <declare-styleable> and the format of an android:
  #   attr there (constraintlayout 2.2)
  local f
  for f in $(grep -rlE '<declare-styleable|<macro |<id |%</dimen>' "$res"/values* 2>/dev/null || true); do
    awk '
      /<declare-styleable/ { ds = 1; split("", seen) }
      /<\/declare-styleable>/ { ds = 0 }
      /<macro / { next }
      ds && /<attr [^>]*\/>/ { if (match($0, /name="[^"]*"/)) { n = substr($0, RSTART, RLENGTH); if (n in seen) next; seen[n] = 1 } }
      ds && /<attr [^>]*[^\/]>/ { if (match($0, /name="[^"]*"/)) seen[substr($0, RSTART, RLENGTH)] = 1 }
      ds && /<attr [^>]*name="android:/ { gsub(/ format="[^"]*"/, "") }   # no format for framework attrs
      /<dimen name="[^"]*">[-0-9.]+%<\/dimen>/ { sub(/<dimen /, "<item type=\"dimen\" format=\"fraction\" "); sub(/<\/dimen>/, "</item>") }  # 30% (material)
      { gsub(/<id name="/, "<item type=\"id\" name=\""); gsub(/<\/id>/, "</item>"); print }
    ' "$f" >"$f.tmp" && mv "$f.tmp" "$f"
  done
}

out=$build/aapt; gen=$build/generated-sources/aapt; libs=$out/aar

# up to date? (same class path, same app resources and manifest, same script)
stamp=$( { cat "$cpfile"; echo "${extrapkgs[@]}"; find "$manifest" "$appres" "$assets" -type f -printf '%p %s %T@\n' | sort; cat "$0"; } | md5sum | cut -d' ' -f1)
if [ -f "$out/stamp" ] && [ "$(cat "$out/stamp")" = "$stamp" ] && [ -f "$out/test_config.properties" ]; then
  mkdir -p "$testclasses/com/android/tools"; cp "$out/test_config.properties" "$testclasses/com/android/tools/"
  echo "aapt.sh: up to date"; exit 0
fi
rm -rf "$out" "$gen"; mkdir -p "$out" "$gen" "$libs" "$assets"
# the public attributes of the platform aapt links against (Android 10)
"$AAPT" dump resources "$FRAMEWORK_RES" | grep -oE 'spec resource 0x0101[0-9a-f]+ android:attr/[A-Za-z_0-9]+' \
  | sed 's#.*android:attr/##' | sort -u >"$out/framework-attrs.txt"

# 1. unpack res/, R.txt and the manifest of each AAR (in class-path order: nearer first)
resargs=(-S "$appres")   # the first -S wins; AARs are overlays (--auto-add-overlay)
tr ':' '\n' <"$cpfile" | while IFS= read -r jar; do
  aar=${jar%.jar}.aar
  [ -f "$aar" ] || continue
  echo "$aar"
done >"$out/aars.txt"
i=0
while IFS= read -r aar; do
  i=$((i + 1)); d=$libs/$i-$(basename "${aar%.aar}")
  mkdir -p "$d"
  unzip -q -o "$aar" 'res/*' 'R.txt' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  echo "$pkg" >"$d/package"
  if [ -d "$d/res" ]; then
    fix_res "$d/res"
    resargs+=(-S "$d/res")
  fi
done <"$out/aars.txt"

# 2. compile + package all resources; the app's R.java has final ids
"$AAPT" package -f --auto-add-overlay --no-version-vectors \
  -M "$manifest" "${resargs[@]}" -I "$FRAMEWORK_RES" \
  -J "$gen" --output-text-symbols "$out" \
  -F "$out/resources.ap_"
# assets go in with jar (aapt 1 refuses non-ASCII file names), stored, as AssetManager.openFd needs
jar -u -0 -M -f "$out/resources.ap_" -C "$(dirname "$assets")" "$(basename "$assets")"

# Debian's aapt writes R.java into the -J folder itself: move it to its package folder,
# where kotlinc looks for it
apppkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
if [ -f "$gen/R.java" ]; then mkdir -p "$gen/${apppkg//.//}"; mv "$gen/R.java" "$gen/${apppkg//.//}/R.java"; fi
for p in "${extrapkgs[@]}"; do
  mkdir -p "$gen/${p//.//}"; sed "s/^package .*/package $p;/" "$gen/${apppkg//.//}/R.java" >"$gen/${p//.//}/R.java"
done

# 3. an R class for each AAR package, holding the symbols of that AAR's R.txt with the final ids
awk -v gen="$gen" -v app="$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)" '
  FNR == 1 { nf++ }
  nf == 1 { key = $2 " " $3; line[key] = $0; next }         # all ids: "<int|int[]> <type> <name> <value>"
  FILENAME ~ /\/package$/ { pkg = $1; next }
  { key = $2 " " $3
    if (pkg == "" || pkg == app) next
    # the index of a framework attribute aapt 1 lacks (android:lStar, dropped by fix_res) is that
    # of the library attribute of the same name, which the library reads in its place
    alias = key; sub(/_android_/, "_", alias)
    if (!(key in line) && $1 == "int" && $2 == "styleable" && alias != key && (alias in line)) {
      split(line[alias], w, " "); line[key] = "int styleable " $3 " " w[4]
    }
    if (!(key in line)) next
    if (!((pkg, key) in seen)) { seen[pkg, key] = 1; want[pkg] = want[pkg] key "\n"; pkgs[pkg] = 1 } }
  END {
    for (p in pkgs) {
      dir = gen "/" p; gsub(/\./, "/", dir)
      system("mkdir -p \"" dir "\"")
      f = dir "/R.java"
      print "package " p ";\n\npublic final class R {" > f
      n = split(want[p], keys, "\n")
      # group by resource type
      delete bytype
      for (k = 1; k <= n; k++) { if (keys[k] == "") continue; split(keys[k], kv, " "); bytype[kv[1]] = bytype[kv[1]] keys[k] "\n" }
      for (t in bytype) {
        print "  public static final class " t " {" > f
        m = split(bytype[t], tk, "\n")
        for (k = 1; k <= m; k++) {
          if (tk[k] == "") continue
          split(line[tk[k]], w, " ")
          v = line[tk[k]]; sub(/^[^ ]+ [^ ]+ [^ ]+ /, "", v)
          if (w[1] == "int[]") print "    public static final int[] " w[3] " = " v ";" > f
          else                print "    public static final int " w[3] " = " v ";" > f
        }
        print "  }" > f
      }
      print "}" > f
      close(f)
    }
  }' "$out/R.txt" $(for d in "$libs"/*; do [ -f "$d/R.txt" ] && echo "$d/package" "$d/R.txt"; done)

# 4. where Robolectric finds the app's resources (binary mode, like AGP's unit-test config)
cat >"$out/test_config.properties" <<EOF
android_merged_manifest=$manifest
android_merged_resources=$appres
android_merged_assets=$assets
android_resource_apk=$out/resources.ap_
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$manifest" | head -1)
EOF
mkdir -p "$testclasses/com/android/tools"; cp "$out/test_config.properties" "$testclasses/com/android/tools/"
echo "$stamp" >"$out/stamp"
echo "aapt.sh: $(wc -l <"$out/aars.txt") AARs, $(find "$gen" -name R.java | wc -l) R classes, $(stat -c %s "$out/resources.ap_") bytes of resources"
