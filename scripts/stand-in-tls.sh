#!/usr/bin/env bash
# The run's setting that points the app at the backend stand-in (stubs/backend) without changing
# the app: ServiceConfig always uses https://api.service.example.
#   <out>/server.p12  key and certificate for api.service.example (the stand-in serves it)
#   <out>/trust.p12   that certificate alone: the run's javax.net.ssl.trustStore
#   <out>/hosts       the run's jdk.net.hosts.file: api.service.example (and localhost, this host) -> 127.0.0.1
#                     (the stand-in rewrites it with the loopback address it bound, see BackendStandIn)
# usage: stand-in-tls.sh <out dir>   (run by exec-maven-plugin, generate-test-resources)
set -euo pipefail
OUT=${1:?out dir}
HOST=api.service.example
PASS=stand-in
mkdir -p "$OUT"
if [ ! -f "$OUT/server.p12" ] || [ ! -f "$OUT/trust.p12" ]; then
  rm -f "$OUT/server.p12" "$OUT/trust.p12" "$OUT/server.crt"
  keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 \
    -dname "CN=$HOST" -ext "SAN=dns:$HOST" \
    -keystore "$OUT/server.p12" -storetype PKCS12 -storepass "$PASS" -keypass "$PASS" >/dev/null 2>&1
  keytool -exportcert -alias stand-in -keystore "$OUT/server.p12" -storepass "$PASS" -file "$OUT/server.crt" >/dev/null 2>&1
  keytool -importcert -noprompt -alias "$HOST" -file "$OUT/server.crt" \
    -keystore "$OUT/trust.p12" -storetype PKCS12 -storepass "$PASS" >/dev/null 2>&1
fi
printf '127.0.0.1 %s\n127.0.0.1 localhost\n127.0.0.1 %s\n' "$HOST" "$(hostname)" > "$OUT/hosts"
