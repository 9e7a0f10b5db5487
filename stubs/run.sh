#!/usr/bin/env bash
# Starts a class of this project or of stubs/ with the project's classpath and the JVM flags
# Hive needs; builds first when target/ is missing. Usage: stubs/run.sh <main class> [args...]
set -e
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] || mvn -q -B -DskipTests test-compile dependency:build-classpath \
    -Dmdep.includeScope=test -Dmdep.outputFile=target/classpath.txt
mkdir -p target/standin
exec java --add-opens=java.base/java.net=ALL-UNNAMED --add-opens=java.base/java.util=ALL-UNNAMED \
    --add-opens=java.base/java.util.concurrent.atomic=ALL-UNNAMED --add-opens=java.base/java.util.regex=ALL-UNNAMED \
    -cp "target/classes:$(cat target/classpath.txt)" "$@"
