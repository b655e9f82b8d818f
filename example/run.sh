#!/usr/bin/env bash
# Starts the stand-in terminal of stubs/ and runs the example against it. Build first (mvn test).
set -euo pipefail
cd "$(dirname "$0")/.."
port=${ECR_PORT:-4560}
java -Dport="$port" stubs/StandInTerminal.java &
terminal=$!
trap 'kill "$terminal" 2>/dev/null || true' EXIT
java -cp target/classes -Dport="$port" example/EcrExample.java
wait "$terminal"
