#!/usr/bin/env bash
# Called by Maven (generate-sources): unpacks the AARs that target/aar holds, puts their classes on the
# class path, and links the app's res with theirs into target/r (R.java) and target/res.apk (read by Robolectric).
set -euo pipefail
cd target
mkdir -p classes test-classes r
res=() pkgs=()
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  case $aar in aar/androidx.test*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$out" -x 'META-INF/*'
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J r \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F res.apk
