#!/bin/bash
# Copies src/main/java into target/src-main, leaving out the files the pom lists as not compiling yet.
#   $1 = project basedir, $2 = build dir (target), $3... = paths under src/main/java to leave out
set -euo pipefail
BASE=$1; OUT=$2; shift 2
rm -rf "$OUT/src-main" && mkdir -p "$OUT/src-main"
cp -r "$BASE/src/main/java/." "$OUT/src-main/"
for f in "$@"; do
  f=$(echo "$f" | xargs)
  [ -n "$f" ] || continue
  rm -rf "$OUT/src-main/$f"
done
