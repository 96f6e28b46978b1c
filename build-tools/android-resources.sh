#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs, puts their classes on the class paths,
# compiles the app's resources with aapt (R for the app and each library package) and writes
# the file Robolectric reads to find the manifest and the resource apk.
# Arguments: <target dir> <app package> <framework-res.apk> <extra R packages, colon separated>
set -euo pipefail
target=$1; pkg=$2; framework=$3; extra=${4:-}
root=$(pwd)
for tool in aapt unzip; do
  command -v "$tool" >/dev/null || { echo "android-resources: '$tool' is missing (apt-get install aapt unzip)" >&2; exit 1; }
done
[ -f "$framework" ] || { echo "android-resources: $framework is missing (apt-get install android-framework-res)" >&2; exit 1; }

aar="$target/aar"
mkdir -p "$aar" "$target/classes" "$target/test-classes"

read_list() { # a build-classpath file: paths separated by ':' (no trailing newline)
  [ -f "$1" ] || return 0
  { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'
}

# 1. unpack each AAR once: <group last segment>.<artifact>-<version>
unpacked() { # path of the jar in the local repository -> unpack dir
  local f=$1 version artifact group
  version=$(basename "$(dirname "$f")"); artifact=$(basename "$(dirname "$(dirname "$f")")")
  group=$(basename "$(dirname "$(dirname "$(dirname "$f")")")")
  echo "$aar/$group.$artifact-$version"
}
main_aars=(); test_aars=()
while read -r f; do main_aars+=("$f"); done < <(read_list "$aar/main.list")
while read -r f; do
  case " ${main_aars[*]} " in *" $f "*) ;; *) test_aars+=("$f") ;; esac
done < <(read_list "$aar/all.list")
for f in "${main_aars[@]}" "${test_aars[@]}"; do
  d=$(unpacked "$f")
  if [ ! -f "$d/.stamp" ] || [ "$f" -nt "$d/.stamp" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$f" -d "$d"; touch "$d/.stamp"
  fi
done

# 2. AAR classes onto the class paths (main into classes, test-only into test-classes);
#    the entries of the last run are removed first
extract_classes() { # dest, record file, aars...
  local dest=$1 record=$2; shift 2
  if [ -f "$record" ]; then (cd "$dest" && xargs -d '\n' rm -f < "$record"); fi
  : > "$record"
  for f in "$@"; do
    d=$(unpacked "$f")
    for jar in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -x 'META-INF/*' -d "$dest" || [ $? -eq 11 ]
      unzip -Z1 "$jar" | grep -v '/$' | grep -v '^META-INF/' >> "$record" || true
    done
  done
}
extract_classes "$target/classes" "$target/classes.aar-entries" "${main_aars[@]}"
extract_classes "$target/test-classes" "$target/test-classes.aar-entries" "${test_aars[@]}"

# 3. res dirs readable by aapt v1 (aapt2-era constructs rewritten in copies)
fix_res() { # src dir, dest dir
  rm -rf "$2"; mkdir -p "$2"; cp -r "$1"/. "$2"/
  find "$2" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
    -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
  find "$2" -name '*.xml' -not -path '*/values*' -print0 | xargs -0 -r sed -i -e 's#"@id/#"@+id/#g'
}
res_args=(); asset_args=(); packages=()
if [ -d src/main/res ]; then fix_res src/main/res "$target/aapt/app-res"; res_args+=(-S "$target/aapt/app-res"); fi
[ -d src/main/assets ] && asset_args+=(-A src/main/assets)
for f in "${main_aars[@]}"; do
  d=$(unpacked "$f")
  if [ -d "$d/res" ]; then
    fix_res "$d/res" "$d/res-aapt"; res_args+=(-S "$d/res-aapt")
  fi
  [ -d "$d/assets" ] && asset_args+=(-A "$d/assets")
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
[ -n "$extra" ] && IFS=':' read -r -a more <<< "$extra" && packages+=("${more[@]}")
extra_packages=$(IFS=':'; echo "${packages[*]}")

# 4. aapt once: R.java for the app and every package, and the resource apk
rm -rf "$target/aapt/r-java"; mkdir -p "$target/aapt/r-java" "$target/robolectric" "$target/generated-sources/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" "${asset_args[@]}" \
  -I "$framework" -J "$target/aapt/r-java" --custom-package "$pkg" \
  ${extra_packages:+--extra-packages "$extra_packages"} -F "$target/robolectric/resources.ap_"
# only changed R files are copied on, so that javac stays incremental
(cd "$target/aapt/r-java" && find . -name R.java) | while read -r r; do
  if ! cmp -s "$target/aapt/r-java/$r" "$target/generated-sources/aapt/$r"; then
    mkdir -p "$(dirname "$target/generated-sources/aapt/$r")"; cp "$target/aapt/r-java/$r" "$target/generated-sources/aapt/$r"
  fi
done

# 5. what Robolectric reads to find the manifest and the resources
cfg="$target/generated-test-resources/android/com/android/tools"
mkdir -p "$cfg"
cat > "$cfg/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$target/robolectric/resources.ap_
android_custom_package=$pkg
EOF
