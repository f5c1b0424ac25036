#!/bin/bash
# Installs what the build needs: Debian's aapt and framework-res.apk, then the AARs as jars (tools/aar2jar.py).
set -euo pipefail
cd "$(dirname "$0")/.."
need=()
command -v aapt >/dev/null || need+=(aapt)
[ -f /usr/share/android-framework-res/framework-res.apk ] || need+=(android-framework-res)
if [ ${#need[@]} -gt 0 ]; then
  apt-get update -q && apt-get install -y -q "${need[@]}"
fi
python3 tools/aar2jar.py --bom com.dalrinia:android-bom:1 -f android-deps.txt
