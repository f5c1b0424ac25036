#!/bin/bash
# Staged build: copy src/main/java, less the files that the README's section "Kept out of the build"
# names, and each stand-in folder of stubs/ but the backend and credentials (test side), into one source folder that the build compiles.
# usage: tools/stage.sh OUT_DIR
set -euo pipefail
cd "$(dirname "$0")/.."
out=$1
rm -rf "$out"; mkdir -p "$out"
sed -n '/^## Kept out of the build/,/^## /p' README.md | { grep -o '^- `[^`]*`' || true; } | cut -d'`' -f2 \
  | sort -u > "$out.excluded"
(cd src/main/java && find . -type f \( -name '*.kt' -o -name '*.java' \) | sed 's|^\./||' | sort) \
  | comm -23 - "$out.excluded" > "$out.included"
(cd src/main/java && tar -cf - -T "$out.included") | tar -xf - -C "$out"
for d in stubs/*/; do
  [ -d "$d" ] && [ "$d" != stubs/backend/ ] && [ "$d" != stubs/credentials/ ] && cp -r "$d". "$out/"; true
done
