#!/usr/bin/env bash
# Start command: builds, starts the gateway stand-in on 127.0.0.1 and runs the app's MainActivity
# under Robolectric (the host), taking commands from stdin (`help` lists them).
#   ./start.sh                 interactive
#   ./start.sh < commands.txt  scripted (e.g. pair, wait for the chat, `shot chat.png`, quit)
# IRIS_GATEWAY_PORT (default 8791) and IRIS_TOKEN (default pair-token) set the stand-in's port and token;
# IRIS_LATEST_TAG (default v1.1.0) the latest release of the release-feed stand-in the host runs.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile >&2
CP=$(cat target/classpath.txt)
PORT=${IRIS_GATEWAY_PORT:-8791}
TOKEN=${IRIS_TOKEN:-pair-token}
java -cp "$CP" iris.stubs.gateway.GatewayStubKt "$PORT" "$TOKEN" &
GATEWAY=$!
trap 'kill $GATEWAY 2>/dev/null || true' EXIT
for _ in $(seq 50); do
    (exec 3<>"/dev/tcp/127.0.0.1/$PORT") 2>/dev/null && break
    sleep 0.2
done
echo "pair with: URL http://127.0.0.1:$PORT  token $TOKEN  (or: open iris://pair?host=127.0.0.1&port=$PORT&token=$TOKEN)"
java -Xmx3g -Drobolectric.usePreinstrumentedJars=false --add-opens java.base/java.io=ALL-UNNAMED -cp "$CP" iris.stubs.start.StartRunnerKt
