#!/usr/bin/env bash
# Maven picks the NEAREST version of a dependency, Gradle (which the AndroidX POMs were made
# for) the HIGHEST. This lists every artifact whose chosen version is lower than another one
# that the graph asks for, as <dependency> lines to paste into <dependencyManagement>.
# Repeat until it prints nothing (a raised version can bring new requests).
#
#   tools/upper-bounds.sh [extra Maven options]
set -euo pipefail
cd "$(dirname "$0")/.."
out=$(mktemp); trap 'rm -f "$out"' EXIT
mvn -B -ntp -q -Dstyle.color=never "$@" dependency:tree -Dverbose -DoutputFile="$out" >/dev/null
awk '
  function vkey(v,   n, i, p, k) {   # 1.10.2 -> sortable key
    n = split(v, p, /[.-]/); k = ""
    for (i = 1; i <= 4; i++) k = k sprintf("%08d", (i <= n && p[i] ~ /^[0-9]+$/) ? p[i] : 0)
    return k v
  }
  match($0, /[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:(jar|aar|pom):[A-Za-z0-9_.-]+:[a-z]+/) {
    split(substr($0, RSTART, RLENGTH), c, ":"); ga = c[1] ":" c[2]; v = c[4]
    if ($0 !~ /omitted for (conflict|duplicate)/) chosen[ga] = v
    if (!(ga in max) || vkey(v) > vkey(max[ga])) max[ga] = v
  }
  END {
    for (ga in chosen) if (vkey(chosen[ga]) < vkey(max[ga])) {
      split(ga, p, ":")
      printf "<dependency><groupId>%s</groupId><artifactId>%s</artifactId><version>%s</version></dependency> <!-- was %s -->\n", p[1], p[2], max[ga], chosen[ga]
    }
  }' "$out" | sort
