#!/usr/bin/env bash
# Installs what the build needs when missing: aapt, framework-res (the -I of aapt) and unzip.
# Native build tools for Android resources (Debian 12 packages, amd64 and arm64).
set -euo pipefail
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
  export DEBIAN_FRONTEND=noninteractive
  apt-get update -q
  apt-get install -y -q --no-install-recommends aapt android-framework-res unzip
fi
