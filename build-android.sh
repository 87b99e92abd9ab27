#!/usr/bin/env bash
# Fetches the androidx libraries listed in androidx.txt (their POMs' own graphs don't resolve under
# Maven, so each is taken alone), unpacks their classes into target/classes, and runs aapt over their
# resources and the manifest to make the libraries' R classes and target/res.apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
t=target
manifest=src/main/AndroidManifest.xml
if [ -f $t/res.apk ] && [ -z "$(find androidx.txt build-android.sh $manifest -newer $t/res.apk)" ]; then
    exit 0
fi
rm -rf $t/aars $t/gen $t/dependency && mkdir -p $t/aars $t/gen $t/classes $t/androidx
{
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>androidx</artifactId>'
    echo '<version>1</version><dependencies>'
    while IFS=: read -r g a v type; do
        echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-aar}</type>"
        echo '<exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>'
    done < androidx.txt
    echo '</dependencies></project>'
} > $t/androidx/pom.xml
mvn -B -q -f $t/androidx/pom.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies \
    -DoutputDirectory=../dependency
packages=() resdirs=()
for f in $t/dependency/*; do
    name=$(basename "$f")
    if [[ $name == *.jar ]]; then
        unzip -qo "$f" -d $t/classes
        continue
    fi
    d=$t/aars/${name%.aar}
    unzip -qo "$f" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$j" ] && unzip -qo "$j" -d $t/classes
    done
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    if [ -d "$d/res" ]; then
        # Debian's aapt reads neither aapt2's <id/> shorthand, android:lStar nor resources of API 31 on.
        rm -rf "$d"/res/*-v3[1-9]*
        find "$d/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/' \
            -e '/android:lStar/d' {} +
        resdirs+=(-S "$d/res")
    fi
done
# aapt refuses foregroundServiceType's flag names; Robolectric doesn't read that attribute.
sed 's/ android:foregroundServiceType="[^"]*"//' $manifest > $t/AndroidManifest.xml
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml "${resdirs[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$extra" \
    -J $t/gen -F $t/res.apk
javac -nowarn -d $t/classes $(find $t/gen -name '*.java')
