#!/usr/bin/env bash
# Stand-in TLS material for the test stand-ins (stubs/connector, stubs/vendor): not a real
# certificate. Makes DIR/stub-tls.p12 (self-signed key "stub") and DIR/stub-trust.p12 (that
# certificate only, as a trusted entry). Both PKCS12, password "changeit". Idempotent.
set -euo pipefail
dir="${1:?usage: certs.sh DIR}"
mkdir -p "$dir"
if [ ! -f "$dir/stub-tls.p12" ]; then
  keytool -genkeypair -keystore "$dir/stub-tls.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit -alias stub -keyalg RSA -keysize 2048 \
    -dname CN=localhost -validity 3650 \
    -ext SAN=dns:localhost,dns:vendor.example,dns:skills-host.example,ip:127.0.0.1 >/dev/null 2>&1
  rm -f "$dir/stub-trust.p12"
fi
if [ ! -f "$dir/stub-trust.p12" ]; then
  cert="$(mktemp)"
  trap 'rm -f "$cert"' EXIT
  keytool -exportcert -rfc -keystore "$dir/stub-tls.p12" -storetype PKCS12 -storepass changeit \
    -alias stub -file "$cert" >/dev/null 2>&1
  keytool -importcert -noprompt -keystore "$dir/stub-trust.p12" -storetype PKCS12 \
    -storepass changeit -alias stub -file "$cert" >/dev/null 2>&1
fi
