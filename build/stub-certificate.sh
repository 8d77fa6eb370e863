#!/usr/bin/env bash
# Makes the stand-in servers' certificate for mobile.example and radio.example (target/stubs/server.p12)
# and a trust store that holds only that certificate (target/stubs/trust.p12).
set -euo pipefail
cd "$(dirname "$0")/.."
out=target/stubs
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
keytool -genkeypair -alias stub -keyalg EC -groupname secp256r1 -dname CN=mobile.example \
    -ext SAN=dns:mobile.example,dns:radio.example -validity 3650 \
    -keystore "$out/server.p12" -storetype PKCS12 -storepass heimdall -keypass heimdall
keytool -exportcert -alias stub -keystore "$out/server.p12" -storepass heimdall -file "$out/stub.cer"
keytool -importcert -noprompt -alias stub -file "$out/stub.cer" \
    -keystore "$out/trust.p12" -storetype PKCS12 -storepass heimdall
