#!/bin/bash
# Stand-in for the app's XMPP server: starts Debian's prosody with prosody.cfg.lua (domain
# "ejabberd" on 127.0.0.1:5222) in the background and waits until 5222 accepts connections.
# Idempotent: if it is already running, it only waits for the port. Data, pid and log live in
# /tmp/deer-prosody (log: /tmp/deer-prosody/prosody.log).
set -e
here="$(cd "$(dirname "$0")" && pwd)"
dir=/tmp/deer-prosody

port_open() { (exec 3<>/dev/tcp/127.0.0.1/5222) 2>/dev/null; }

if ! port_open; then
  pid=$(cat "$dir/prosody.pid" 2>/dev/null || true)
  if [ -z "$pid" ] || ! kill -0 "$pid" 2>/dev/null; then
    mkdir -p "$dir/data" "$dir/certs" "$dir/modules"
    cp "$here/prosody.cfg.lua" "$dir/prosody.cfg.lua"
    cp "$here"/modules/*.lua "$dir/modules/"
    if [ "$(id -u)" = 0 ]; then
      # prosody refuses to run as root: run it as its own user, which must own the data dir
      chown -R prosody:prosody "$dir"
      run=(runuser -u prosody --)
    else
      run=()
    fi
    "${run[@]}" nohup prosody --config "$dir/prosody.cfg.lua" -F >>"$dir/stdout.log" 2>&1 </dev/null &
  fi
fi

for _ in $(seq 1 100); do
  if port_open; then exit 0; fi
  sleep 0.1
done
echo "prosody did not open 127.0.0.1:5222; see $dir/prosody.log and $dir/stdout.log" >&2
exit 1
