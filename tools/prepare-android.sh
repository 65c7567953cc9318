#!/usr/bin/env bash
# Run by exec-maven-plugin in the generate-sources phase (see pom.xml):
#   tools/prepare-android.sh <target dir> <AndroidManifest.xml> <app res dir>
# 1. expands the AARs that maven-dependency-plugin copied to target/aar-files/{main,test}
#    into target/aars/<groupId.artifactId>/;
# 2. puts their code on the class path by extracting each classes.jar into
#    target/classes (main AARs) or target/test-classes (test-only AARs);
# 3. runs aapt over the app's res/ plus every AAR's res/, producing R.java for the app
#    package and for each library package (--extra-packages) in target/generated-sources/r,
#    and the compiled resource table target/resources.ap_ that Robolectric loads.
set -euo pipefail
target=$1 manifest=$2 appres=$3
framework=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
[ -f "$framework" ] || { echo "missing $framework: apt-get install -y aapt android-framework-res" >&2; exit 1; }
command -v aapt >/dev/null || { echo "missing aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }

aars=$target/aars
rm -rf "$aars"
mkdir -p "$aars" "$target/classes" "$target/test-classes"
res_args=()
packages=()
for kind in main test; do
  classes=$target/classes
  [ "$kind" = test ] && classes=$target/test-classes
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir=$aars/$(basename "$aar" .aar)
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$dir/classes.jar" ]; then
      (cd "$classes" && jar xf "$dir/classes.jar")
    fi
    [ "$kind" = main ] || continue
    # the AAR's own resources
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
      res_args+=(-S "$dir/res")
    fi
    # an R class for every library whose R.txt is not empty (its code may use its own R,
    # also for resources of its dependencies), as the Android Gradle plugin does
    if [ -s "$dir/R.txt" ]; then
      packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
  done
done
# FlexibleAdapter 5.1.0, the only build Maven Central serves, is compiled for Java 21 (class
# version 65), which javac 17 and the JVM 17 refuse. It calls no Java 18+ API, so its class files
# are marked as version 61 (Java 17).
find "$target/classes" -path '*/eu/davidea/*' -name '*.class' -print0 | xargs -0 -r perl -e '
  for my $f (@ARGV) {
    open(my $h, "+<:raw", $f) or die "$f: $!";
    seek($h, 6, 0); read($h, my $v, 2);
    if (unpack("n", $v) > 61) { seek($h, 6, 0); print $h pack("n", 61); }
    close($h);
  }'
# library jars' manifests are of no use in our output folders
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"

gen=$target/generated-sources/r
rm -rf "$gen"
mkdir -p "$gen"
extra=$(IFS=:; echo "${packages[*]}")
# App res first: with several -S, the leftmost wins; --auto-add-overlay lets later
# folders add resources the first one lacks.
aapt package -f -m --auto-add-overlay \
  -M "$manifest" \
  -S "$appres" "${res_args[@]}" \
  -I "$framework" \
  -J "$gen" \
  -F "$target/resources.ap_" \
  --extra-packages "$extra"
