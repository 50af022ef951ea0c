#!/bin/sh
# Build step (run by exec-maven-plugin at generate-sources): unpacks each AAR that
# maven-dependency-plugin copied to target/aars, puts its classes on the class path, then runs aapt
# once over the app's resources and theirs. The app keeps its own R.java; aapt writes an R for
# each library package and target/resources.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")/target"
res=""
packages=""
for aar in aars/*.aar; do
    name=$(basename "$aar" .aar)
    rm -rf "aar/$name"
    mkdir -p "aar/$name"
    (cd "aar/$name" && jar xf "../../$aar")
    classes=classes
    [ "$name" = monitor ] && classes=test-classes
    mkdir -p "$classes"
    [ -f "aar/$name/classes.jar" ] && (cd "$classes" && jar xf "../aar/$name/classes.jar")
    [ -d "aar/$name/res" ] && res="$res -S aar/$name/res"
    [ -s "aar/$name/R.txt" ] && packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "aar/$name/AndroidManifest.xml")"
done
packages=${packages#:}
mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -S ../src/main/res $res \
    -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r \
    --custom-package "${packages%%:*}" --extra-packages "${packages#*:}" -F resources.ap_
