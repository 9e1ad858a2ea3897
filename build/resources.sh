#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to TARGET/aar (their classes into TARGET/classes), then links
# their res/ and the app's with aapt2 into TARGET/resources.ap_ and the R classes into R_DIR.
set -euo pipefail
target=$1 framework=$2 rdir=$3
base=$(cd "$(dirname "$0")/.." && pwd)
work=$target/aapt
rm -rf "$work" "$rdir"
mkdir -p "$work/aar" "$target/classes" "$rdir"

links=() packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$work/aar/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qqo "$jar" -d "$target/classes"
  done
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  if [ -n "$(ls -A "$dir/res" 2>/dev/null)" ]; then
    aapt2 compile --dir "$dir/res" -o "$work/$name.zip"
    links+=(-R "$work/$name.zip")
  fi
done

# framework-res (API 29) lacks android:attr/lStar, which androidx core uses: a tiny package adds it.
lstar=$work/lstar
mkdir -p "$lstar/res/values"
cat > "$lstar/res/values/lstar.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
aapt2 compile --dir "$lstar/res" -o "$lstar/res.zip"
aapt2 link --manifest "$lstar/AndroidManifest.xml" \
  -o "$lstar/lstar.apk" "$lstar/res.zip"

aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
mkdir -p "$base/src/main/assets"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" -I "$lstar/lstar.apk" --manifest "$base/src/main/AndroidManifest.xml" \
  --auto-add-overlay "${links[@]}" -R "$work/app.zip" --extra-packages "$extra" \
  --java "$rdir" -A "$base/src/main/assets" -o "$target/resources.ap_"
