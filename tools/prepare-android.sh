#!/usr/bin/env bash
# Build step (run by Maven in generate-sources): unpacks the support library's AARs, which Maven
# resolves but cannot put on a class path, and runs aapt over the app's res and theirs.
# Args: main-aar-list test-aar-list target-dir
set -euo pipefail
aars() { tr ':' '\n' < "$1" | grep '\.aar$' || true; }
classes() { if unzip -l "$1" classes.jar >/dev/null 2>&1; then unzip -p "$1" classes.jar > "$3/tmp.jar"; unzip -qo "$3/tmp.jar" -d "$2"; rm "$3/tmp.jar"; fi; }
target=$3; res=(); pkgs=()
for aar in $(aars "$1"); do
  dir="$target/aars/$(basename "$aar" .aar)"
  mkdir -p "$dir"; unzip -qo "$aar" "res/*" R.txt AndroidManifest.xml -d "$dir" 2>/dev/null || true
  classes "$aar" "$target/classes" "$target"
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  if [ -s "$dir/R.txt" ]; then pkgs+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)"); fi
done
for aar in $(aars "$2"); do
  if ! grep -qF "$aar" "$1"; then classes "$aar" "$target/test-aar-classes" "$target"; fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A src/main/assets -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$target/resources.ap_"
