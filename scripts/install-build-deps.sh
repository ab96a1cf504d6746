#!/usr/bin/env bash
# Installs what the build needs beside Java and Maven: Debian's aapt2 (in the aapt package), the
# framework resources it links against, and unzip for the AARs.
set -euo pipefail
if [ -x /usr/lib/android-sdk/build-tools/debian/aapt2 ] && [ -f /usr/share/android-framework-res/framework-res.apk ] && command -v unzip >/dev/null; then
  exit 0
fi
apt-get update
apt-get install -y --no-install-recommends aapt android-framework-res unzip
