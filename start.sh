#!/usr/bin/env bash
# Starts MiniHalo in MicroEmulator's window, with the JSR-75 file system on a phone under
# target/phone (roots C:/ and E:/).
#
# MiniHalo runs from the class path (--usesystemclassloader): the emulator's MIDlet class loader
# rewrites each class with an old ASM that breaks the calls to DeflateConfig's static interface
# methods. Arguments, if any, go to the emulator in place of "--usesystemclassloader MiniHalo",
# for instance to run a game that MiniHalo made:
#   ./start.sh --appclassloader relaxed target/phone/.microemulator/filesystem/E:/games/new_game/game.jar
# The stand-in for Nokia's UI API (stubs/, compiled into target/classes) is on the class path,
# and "relaxed" lets the game take it.
set -e
cd "$(dirname "$0")"
mvn -q package -DskipTests
mvn -q dependency:copy -Dartifact=org.microemu:microemulator:2.0.4 -DoutputDirectory=target/emulator
mvn -q dependency:copy -Dartifact=org.microemu:microemu-jsr-75:2.0.4 -DoutputDirectory=target/emulator
mkdir -p target/phone/.microemulator/filesystem/C: target/phone/.microemulator/filesystem/E:
[ $# -gt 0 ] || set -- --usesystemclassloader MiniHalo
exec java -Duser.home="$PWD/target/phone" \
  -cp target/emulator/microemulator-2.0.4.jar:target/emulator/microemu-jsr-75-2.0.4.jar:target/minihalo.jar:target/classes \
  org.microemu.app.Main --impl org.microemu.cldc.file.FileSystem "$@"
