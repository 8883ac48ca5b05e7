#!/bin/sh
# Mounts the remote space: runs CysaRen's jar (built by mvn package) with the given options.
exec java -jar "$(dirname "$0")/target/cysaren.jar" "$@"
