#!/bin/bash
# Builds, starts the directory stand-in, sends the sample request (command Run, or the one given as
# $1) to DsModLoadLDAP with an H2 file database as server 1, prints the table and stops the stand-in.
set -e
cd "$(dirname "$0")/.."
mvn -B -q -ntp package -DskipTests org.apache.maven.plugins:maven-dependency-plugin:3.8.1:build-classpath -Dmdep.outputFile=target/cp.txt
CP="target/classes:$(cat target/cp.txt)"
PORT=${PORT:-10389}
DB="jdbc:h2:./target/demo;INIT=RUNSCRIPT FROM 'stubs/ldap_users.sql'"
java -cp "$CP" DirectoryStandIn stubs/directory.ldif "$PORT" > target/directory.log 2>&1 &
DIRECTORY=$!
trap 'kill $DIRECTORY' EXIT
until grep -q listening target/directory.log; do kill -0 $DIRECTORY; sleep 0.5; done
sed "s/^command=.*/command=${1:-Run}/" stubs/request.properties > target/request.properties
java -cp "$CP" -Dldap.url=ldap://localhost:$PORT "-Ddsproxy.url.1=$DB" DsModLoadLDAP target/request.properties
java -cp "$CP" org.h2.tools.Shell -url "$DB" -sql "SELECT * FROM LDAP_USERS"
