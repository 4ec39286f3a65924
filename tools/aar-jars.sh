#!/usr/bin/env bash
# Makes every AAR in the project's dependency closure usable by plain Maven:
# for each artifact that Maven reports missing as a .jar, download its .aar and
# install the AAR's classes.jar (plus any libs/*.jar inside it) as the .jar of the
# same coordinates in the local repository. The .aar stays in the local repository
# beside it; the build's aapt step (tools/aapt.sh) reads res/ and R.txt from there.
#
#   tools/aar-jars.sh [extra Maven options, e.g. -Dmaven.repo.local=/some/dir -o]
#
# Idempotent: when nothing is missing it does one `dependency:resolve` and stops.
set -euo pipefail
cd "$(dirname "$0")/.."
MVN=(mvn -B -ntp -Dstyle.color=never "$@")
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT

# 0. The core extension of .mvn/extensions.xml: a jar holding only .mvn/aar-type/META-INF/plexus/
#    components.xml, which makes <type>aar</type> mean "the .jar, on the class path". Installed
#    from a folder outside the project, since Maven needs it to start inside the project.
ext="$work/ext"; mkdir -p "$ext"
jar cf "$ext/aar-type-handler.jar" -C .mvn/aar-type .
(cd "$ext" && "${MVN[@]}" -q org.apache.maven.plugins:maven-install-plugin:3.1.2:install-file \
   -Dfile="$ext/aar-type-handler.jar" -DgroupId=local.build -DartifactId=aar-type-handler -Dversion=1 \
   -Dpackaging=jar >"$work/ext.log" 2>&1) || { cat "$work/ext.log" >&2; exit 1; }

# Some AARs are also published as a plain jar (Glide), which Maven then resolves without the
# .aar; fetch the .aar beside such a jar too, for its res/ and R.txt.
fetch_aars_of_aar_poms() {
  "${MVN[@]}" -q dependency:build-classpath -Dmdep.outputFile="$work/cp.txt" -Dmdep.pathSeparator=$'\n' >"$work/cp.log" 2>&1 || return 0
  local repo jar dir v a g o n=0
  repo="$HOME/.m2/repository"
  for o in "${MVN[@]}"; do case $o in -Dmaven.repo.local=*) repo=${o#*=} ;; esac; done
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local.aar</groupId><artifactId>fetch-aar</artifactId><version>1</version><dependencies>'
    while IFS= read -r jar; do
      [ -f "${jar%.jar}.aar" ] || ! grep -q '<packaging>aar</packaging>' "${jar%.jar}.pom" 2>/dev/null && continue
      dir=$(dirname "$jar"); v=$(basename "$dir"); a=$(basename "$(dirname "$dir")")
      g=$(dirname "$(dirname "$dir")"); g=${g#"$repo"/}; g=${g//\//.}
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
      n=$((n + 1))
    done <"$work/cp.txt"
    echo '</dependencies></project>'
  } >"$work/fetch-aar.xml"
  [ "$n" -gt 0 ] || return 0
  mkdir -p "$work/fetch-aar"; mv "$work/fetch-aar.xml" "$work/fetch-aar/pom.xml"
  (cd "$work/fetch-aar" && "${MVN[@]}" -q dependency:resolve >"$work/fetch-aar.log" 2>&1) \
    && echo "aar-jars: fetched $n AARs published beside their jars" \
    || { grep ERROR "$work/fetch-aar.log" | head -5 >&2; exit 1; }
}

for round in 1 2 3 4 5 6; do
  # Resolve every scope (compile, provided, runtime, test); prints all missing files at once.
  if "${MVN[@]}" dependency:resolve >"$work/resolve.log" 2>&1; then
    echo "aar-jars: all dependencies resolve (round $round)"
    fetch_aars_of_aar_poms
    exit 0
  fi
  # Maven names the missing files as g:a:jar:v ("The following artifacts could not be resolved: ...",
  # "Could not find artifact ...", "... was not found in ... during a previous attempt").
  grep -E '^\[ERROR\].*(could not be resolved|Could not find artifact|was not found in)' "$work/resolve.log" \
    | sed -E 's/for project [^ ]+//g' \
    | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]*[A-Za-z0-9_]' | sort -u >"$work/missing.txt" || true
  if [ ! -s "$work/missing.txt" ]; then
    echo "aar-jars: Maven failed for another reason:" >&2
    grep -E 'ERROR' "$work/resolve.log" | head -20 >&2
    exit 1
  fi
  n=$(wc -l <"$work/missing.txt")
  echo "aar-jars: round $round: $n missing jars, fetching their AARs"

  # A throw-away POM, outside the project (so .mvn/extensions.xml and its aar handler do not
  # apply), that depends on each missing artifact as <type>aar</type>, nothing transitive.
  fetch="$work/fetch"; mkdir -p "$fetch"
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local.aar</groupId><artifactId>fetch</artifactId><version>1</version><dependencies>'
    while IFS=: read -r g a _ v; do
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type>"
      echo "<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done <"$work/missing.txt"
    echo '</dependencies></project>'
  } >"$fetch/pom.xml"
  # build-classpath lists the absolute .aar paths in the local repository.
  if ! (cd "$fetch" && "${MVN[@]}" -q org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath \
        -Dmdep.outputFile="$work/aars.txt" -Dmdep.pathSeparator=$'\n' >"$work/fetch.log" 2>&1); then
    echo "aar-jars: some of them are neither jar nor aar:" >&2
    grep -E 'ERROR' "$work/fetch.log" | head -5 >&2
    exit 1
  fi

  # Install each classes.jar as the artifact's jar, with install:install-file, all in one Maven run.
  inst="$work/install"; rm -rf "$inst"; mkdir -p "$inst/jars"
  {
    echo '<project xmlns="http://maven.apache.org/POM/4.0.0"><modelVersion>4.0.0</modelVersion>'
    echo '<groupId>local.aar</groupId><artifactId>install</artifactId><version>1</version><packaging>pom</packaging>'
    echo '<build><plugins><plugin><groupId>org.apache.maven.plugins</groupId><artifactId>maven-install-plugin</artifactId><version>3.1.2</version><executions>'
  } >"$inst/pom.xml"
  i=0
  while IFS=: read -r g a _ v; do
    i=$((i + 1))
    aar=$(grep -F "/${g//.//}/$a/$v/$a-$v.aar" "$work/aars.txt" | head -1)
    [ -n "$aar" ] || { echo "aar-jars: no .aar for $g:$a:$v" >&2; exit 1; }
    d="$inst/x$i"; mkdir -p "$d"
    unzip -q -o "$aar" 'classes.jar' 'libs/*.jar' -d "$d" 2>/dev/null || true
    jarfile="$inst/jars/$i-$a-$v.jar"
    if ls "$d"/libs/*.jar >/dev/null 2>&1; then
      # merge classes.jar and libs/*.jar into one jar
      mkdir -p "$d/merged"
      for j in "$d/classes.jar" "$d"/libs/*.jar; do [ -f "$j" ] && (cd "$d/merged" && unzip -q -o "$j"); done
      (cd "$d/merged" && jar cf "$jarfile" .)
    elif [ -f "$d/classes.jar" ]; then
      cp "$d/classes.jar" "$jarfile"
    else
      (cd "$d" && mkdir -p empty && jar cf "$jarfile" -C empty .)  # an AAR without classes
    fi
    cat >>"$inst/pom.xml" <<EOF
<execution><id>i$i</id><phase>validate</phase><goals><goal>install-file</goal></goals><configuration>
<file>$jarfile</file><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version>
<packaging>jar</packaging><generatePom>false</generatePom></configuration></execution>
EOF
  done <"$work/missing.txt"
  echo '</executions></plugin></plugins></build></project>' >>"$inst/pom.xml"
  (cd "$inst" && "${MVN[@]}" -q validate >"$work/install.log" 2>&1) || { cat "$work/install.log" >&2; echo "aar-jars: install-file failed" >&2; exit 1; }
  echo "aar-jars: installed $i jars"
done
echo "aar-jars: still failing after several rounds; see:" >&2
grep ERROR "$work/resolve.log" | head -20 >&2
exit 1
