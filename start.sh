#!/usr/bin/env bash
# Starts MainActivity under Robolectric and plays the Dart side with the words given (README.md).
set -e
here=$(cd "$(dirname "$0")" && pwd)
mvn -q -f "$here/pom.xml" test-compile dependency:build-classpath -Dmdep.includeScope=test -Dmdep.outputFile="$here/target/classpath.txt"
exec java -Drobolectric.usePreinstrumentedJars=false -Dorg.robolectric.packagesToNotAcquire=ai.onnxruntime. \
  -cp "$here/target/test-classes:$here/target/classes:$here/target/monitor/classes.jar:$(cat "$here/target/classpath.txt")" \
  com.velsavan.music.zenmusic.start.ZenStartKt "$@"
