#!/usr/bin/env bash
# Starts the stand-in dedicated server with the mod and its mixins (builds first when needed); arguments go to
# net.minecraft.server.Main ([--gameDir run] [--world world]); the console reads standard input.
set -euo pipefail
cd "$(dirname "$0")"
if [ -z "${JAVA_HOME:-}" ]; then JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* 2>/dev/null | head -n 1); export JAVA_HOME; fi
agent=target/kuronomics-1.0.0-mixin-agent.jar
if [ ! -f "$agent" ] || [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src/main stubs -newer "$agent" -print -quit)" ]; then
    mvn -q -B -Dstyle.color=never process-classes >&2
fi
exec "${JAVA_HOME:+$JAVA_HOME/bin/}java" -javaagent:"$agent" -Dlog4j2.loggerContextFactory=org.apache.logging.log4j.simple.SimpleLoggerContextFactory -cp "target/classes:$(cat target/classpath.txt)" net.minecraft.server.Main "$@"
