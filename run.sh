#!/usr/bin/env bash
# Builds Brivezo Commander if needed and starts it with the stand-in plugins (plugins/),
# the stand-in update server (stubs/update-server) on 127.0.0.1:18480, a D-Bus session with
# gnome-keyring for the credential store (its keyring in $BRIVEZO_HOME.keyring), and Xvfb
# when there is no display.
# Home directory: $BRIVEZO_HOME, by default .brivezo-home in this folder.
set -euo pipefail
cd "$(dirname "$0")"
export JAVA_HOME=${JAVA_HOME:-$(ls -d /usr/lib/jvm/temurin-25-jdk* | head -n 1)}
export PATH="$JAVA_HOME/bin:$PATH"
export BRIVEZO_HOME=${BRIVEZO_HOME:-$PWD/.brivezo-home}
export TERMINAL=${TERMINAL:-xterm}

mvn -q -B --no-transfer-progress -DskipTests package >&2

java stubs/update-server/UpdateServer.java >>"$BRIVEZO_HOME.update-server.log" 2>&1 &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT

start=(java -Dbrivezo.home="$BRIVEZO_HOME" -cp "target/classes:target/lib/*" dev.brivezo.commander.Brivezo "$@")
[ -n "${DISPLAY:-}" ] || start=(xvfb-run -a "${start[@]}")
# The keyring lives beside the home directory, so no other keyring's password is asked for.
dbus-run-session -- bash -c 'printf brivezo | XDG_DATA_HOME="$BRIVEZO_HOME.keyring" gnome-keyring-daemon --unlock --components=secrets >/dev/null; exec "$@"' _ "${start[@]}"
