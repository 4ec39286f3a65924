#!/usr/bin/env bash
# Copies the source tree to the folder the build compiles, without the files that the
# exclusion list names (one path or glob per line, relative to the source tree; '#' starts
# a comment). Every build starts from a fresh copy.
#
#   tools/filter-src.sh <src/main/java> <build-exclusions.txt> <target/filtered-src>
set -euo pipefail
src=$1; list=$2; out=$3
rm -rf "$out"; mkdir -p "$out"; cp -r "$src"/. "$out"/
sed -e 's/#.*//' -e 's/[[:space:]]*$//' "$list" | while IFS= read -r f; do
  if [ -n "$f" ]; then rm -rf "$out"/$f; fi
done
exit 0
