#!/bin/sh
# Starts the Hoop server in Jetty at http://localhost:8080/Hoop/RPC, from the working folder run/.
# Usage: ./hoop-server.sh [PROXYPORT] [fullpull]
# PROXYPORT is the source-wiki stand-in's port (default 8081); "fullpull" starts with a full pull.
set -e
cd "$(dirname "$0")"
mkdir -p run
# Main reads its settings from a file of this literal name in the working folder.
cp src/main/webapp/WEB-INF/hoop.properties 'run/c:\www\site\WEB-INF\hoop.properties'
cd run
printf 'http.proxyHost=127.0.0.1\nhttp.proxyPort=%s\n' "${1:-8081}" > proxy.properties
exec mvn -B -f ../pom.xml jetty:run -Djetty.systemPropertiesFile="$PWD/proxy.properties" ${2:+-P$2}
