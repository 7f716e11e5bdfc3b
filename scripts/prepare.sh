#!/usr/bin/env bash
# Build step run by Maven (generate-sources): fetches Cordova Android 6.1.2 and the whitelist plugin
# from npm, merges the web assets, and runs Debian's aapt to make R.java and the resource APK.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FRAMEWORK_RES" ] || {
  echo "prepare.sh: needs Debian's aapt and android-framework-res (apt-get install aapt android-framework-res)" >&2; exit 1; }

mkdir -p "$T/npm"
for pkg in cordova-android@6.1.2 cordova-plugin-whitelist@1.3.5; do
  name=${pkg%@*}
  if [ ! -d "$T/npm/$name" ]; then
    (cd "$T/npm" && npm pack --silent "$pkg" >/dev/null)
    mkdir -p "$T/npm/$name" && tar -xzf "$T/npm/$name"-*.tgz -C "$T/npm/$name"
  fi
done

rm -rf "$T/assets" && mkdir -p "$T/assets"
cp -r src/main/assets/. "$T/assets/"
cp "$T/npm/cordova-android/package/bin/templates/project/assets/www/cordova.js" "$T/assets/www/cordova.js"

mkdir -p "$T/generated-sources/r"
aapt package -f -m -J "$T/generated-sources/r" -M src/main/AndroidManifest.xml -S src/main/res \
  -A "$T/assets" -I "$FRAMEWORK_RES" -F "$T/resources.ap_"
