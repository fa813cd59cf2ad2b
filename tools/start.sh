#!/bin/sh
# The start command: builds the app and its test classpath with Maven, then boots the app in Robolectric
# (src/test/java/host/AppStart) with this shell's standard input for its commands. Maven gets no standard input,
# since it would swallow the commands meant for the app.
set -eu
cd "$(dirname "$0")/.."
mvn -B -q test-compile dependency:build-classpath -Dmdep.includeScope=test \
  -Dmdep.outputFile=target/test.classpath < /dev/null
android_all=$(tr ':' '\n' < target/test.classpath | grep '/android-all-')
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$(dirname "$android_all")" \
  -cp "target/test-classes:target/classes:$(cat target/test.classpath)" host.AppStart
