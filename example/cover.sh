#!/bin/sh
# Stand-in for a real coverage tool, for the example only. Usage: cover.sh [-o DIR] ID... METHOD
# For each bytecode id it prints, as one JSON line, the test DIR/METHOD_ID that covers that id.
dir=.
if [ "$1" = -o ]; then dir=$2; shift 2; fi
eval "method=\${$#}"
while [ $# -gt 1 ]; do
  printf '{"test": "%s/%s_%s", "coveredBytecode": ["%s"]}\n' "$dir" "$method" "$1" "$1"
  shift
done
