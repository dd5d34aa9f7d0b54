#!/usr/bin/env bash
# Installs what the build needs and a new machine lacks: Debian's aapt and the framework
# resources that aapt links against.
set -eu
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res
fi
