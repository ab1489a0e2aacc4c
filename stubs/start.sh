#!/usr/bin/env bash
# Starts the stand-in services (wiki + paste, standin.Services) on loopback, then the game stand-in with the
# mod, pointed at them. Usage: stubs/start.sh [gameDir]   (gameDir defaults to ./run; SERVICES_PORT, default 8765)
# The game runs with gameDir as its working directory, as the game's launcher starts it.
set -euo pipefail
root="$(cd "$(dirname "$0")/.." && pwd)"
port="${SERVICES_PORT:-8765}"
game="$(mkdir -p "${1:-run}" && cd "${1:-run}" && pwd)"
cd "$root"
# classpath.txt is written last, so it marks the last build; any newer source means building again.
if [ ! -f target/classpath.txt ] || [ -n "$(find pom.xml src stubs/src -newer target/classpath.txt -print -quit)" ]; then
    mvn -q -B compile
    mvn -q -B dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
    touch target/classpath.txt
fi
cp="$root/target/classes:$(cat target/classpath.txt)"
cd "$game"

java -cp "$cp" standin.Services --port "$port" --wiki "$root/stubs/wiki" >"$root/target/services.log" 2>&1 &
services=$!
trap 'kill "$services" 2>/dev/null || true' EXIT
until (exec 3<>"/dev/tcp/127.0.0.1/$port") 2>/dev/null; do
    kill -0 "$services" 2>/dev/null || { cat "$root/target/services.log" >&2; exit 1; }
    sleep 0.2
done

java -Dttyclient.wikiBaseUrl="http://127.0.0.1:$port" -Dttyclient.uploadUrl="http://127.0.0.1:$port/1/log" \
    -cp "$cp" net.minecraft.client.main.Main --gameDir "$game"
