#!/bin/bash
# The key and certificate of the node stand-in (stubs/backend/backend/Node.java), made once under DIR for the node
# names of stubs/backend/nodes.hosts, and DIR/trust.p12, the trust store that runs and tests trust it by
# (-Djavax.net.ssl.trustStore, pom.xml).  Usage: tools/node-cert.sh DIR
set -e
dir=$1; hosts=$(dirname "$0")/../stubs/backend/nodes.hosts
[ -f "$dir/node.p12" ] && [ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"; rm -f "$dir/node.p12" "$dir/trust.p12"
san=$(grep -v '^#' "$hosts" | tr -s ' \t' '\n' | grep '[a-z]' | sed 's/^/dns:/' | paste -sd,)
keytool -genkeypair -alias node -keyalg EC -groupname secp256r1 -dname CN=nodes.test -ext "SAN=$san" -validity 3650 \
  -keystore "$dir/node.p12" -storetype PKCS12 -storepass changeit
keytool -exportcert -rfc -alias node -keystore "$dir/node.p12" -storepass changeit -file "$dir/node.pem"
keytool -importcert -noprompt -alias node -file "$dir/node.pem" -keystore "$dir/trust.p12" -storetype PKCS12 -storepass changeit
