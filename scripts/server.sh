# Sourced by the test and start scripts: installs and starts the backend stand-in in the
# background, waits until it answers, and stops it when the calling script exits.
(cd stubs/server && npm ci --no-audit --no-fund --loglevel=error)
PORT=3000 node stubs/server/server.js > target-server.log 2>&1 &
server_pid=$!
trap 'kill $server_pid 2>/dev/null || true' EXIT
for _ in $(seq 1 60); do
    curl -sf http://127.0.0.1:3000/api/countries > /dev/null && break
    kill -0 $server_pid 2>/dev/null || { cat target-server.log; exit 1; }
    sleep 0.5
done
