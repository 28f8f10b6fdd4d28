#!/usr/bin/env bash
# Builds the plugin and the stand-ins, lays out run/ as a proxy folder (plugins/ with the plugin
# jar and the LuckPerms stand-in) and starts the stand-in proxy there, its console on this
# terminal. With --without-luckperms the LuckPerms stand-in is left out of plugins/.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
mvn -B -q -f stubs/pom.xml package
mkdir -p run/plugins/LuckPerms
cp target/BungeeList-1.0.jar run/plugins/
cp stubs/luckperms.yml run/plugins/LuckPerms/data.yml
if [ "${1:-}" = "--without-luckperms" ]; then
    rm -f run/plugins/LuckPerms.jar
else
    cp stubs/target/BungeeList-stubs-1.0-luckperms.jar run/plugins/LuckPerms.jar
fi
cd run
exec java -cp "../stubs/target/BungeeList-stubs-1.0.jar:../stubs/target/lib/*" stubs.StandInProxy ../stubs/proxy.yml
