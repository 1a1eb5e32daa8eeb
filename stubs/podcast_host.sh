#!/bin/sh
# Stand-in for the podcast's host, which can't be had here: serves the episode files of host/
# over HTTP on this machine (Python's http.server does the work). The app's track URLs
# (res/values/arrays.xml) point at http://localhost:8383/.
cd "$(dirname "$0")/host" && exec python3 -m http.server "${PORT:-8383}" --bind 127.0.0.1
