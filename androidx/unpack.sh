#!/usr/bin/env bash
# Unpacks each AAR that maven-dependency-plugin copied to target/aar: its classes.jar into this
# module's classes, the rest beside it for aapt.sh.
set -e
mkdir -p target/classes
cd target/aar
for aar in *.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  mkdir "$dir"
  (cd "$dir" && jar xf "../$aar")
  if [ -f "$dir/classes.jar" ]; then (cd ../classes && jar xf "../aar/$dir/classes.jar"); fi
  # aapt v1 does not know the <id name=.../> tag
  if [ -d "$dir/res" ]; then grep -rl '<id ' "$dir/res" | xargs -r sed -i 's/<id name=/<item type="id" name=/g'; fi
done
