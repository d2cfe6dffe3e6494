#!/usr/bin/env bash
# STAND-IN: a test PKI in place of the IGC-Santé test PKI and a CPS test card, which can't be had
# here. Run from this folder; it writes, with keytool, all passwords "changeit":
#   truststoreIgcSanteTest.jks  the root CA (stands in for the main placeholder of that name)
#   keystoreIgcSanteTest.jks    the intermediate CA (likewise)
#   signer.p12                  alias "signer": RSA 2048 key, certificate issued by the intermediate,
#                               chain included (the CPS test card)
#   untrusted.p12               alias "untrusted": a self-signed certificate that no store trusts
set -euo pipefail
cd "$(dirname "$0")"
work=$(mktemp -d)
trap 'rm -rf "$work"' EXIT
pass=changeit
days=7300
kt() { keytool -storepass "$pass" -keypass "$pass" "$@"; }

rm -f truststoreIgcSanteTest.jks keystoreIgcSanteTest.jks signer.p12 untrusted.p12
kt -genkeypair -keystore "$work/ca.p12" -alias root -keyalg RSA -keysize 2048 -validity $days \
	-dname "CN=Test Root CA, O=Stand-in PKI" -ext bc:c
kt -genkeypair -keystore "$work/ca.p12" -alias intermediate -keyalg RSA -keysize 2048 -validity $days \
	-dname "CN=Test Intermediate CA, O=Stand-in PKI"
kt -certreq -keystore "$work/ca.p12" -alias intermediate \
	| kt -gencert -keystore "$work/ca.p12" -alias root -validity $days -ext bc:c -rfc > "$work/intermediate.pem"
kt -exportcert -keystore "$work/ca.p12" -alias root -rfc > "$work/root.pem"

kt -genkeypair -keystore signer.p12 -storetype PKCS12 -alias signer -keyalg RSA -keysize 2048 -validity $days \
	-dname "CN=Test Signer, O=Stand-in CPS card"
kt -certreq -keystore signer.p12 -alias signer \
	| kt -gencert -keystore "$work/ca.p12" -alias intermediate -validity $days -rfc > "$work/signer.pem"
cat "$work/signer.pem" "$work/intermediate.pem" "$work/root.pem" > "$work/chain.pem"
kt -importcert -noprompt -keystore signer.p12 -alias signer -file "$work/chain.pem"

kt -importcert -noprompt -keystore truststoreIgcSanteTest.jks -storetype JKS -alias root -file "$work/root.pem"
kt -importcert -noprompt -keystore keystoreIgcSanteTest.jks -storetype JKS -alias intermediate \
	-file "$work/intermediate.pem"
kt -genkeypair -keystore untrusted.p12 -storetype PKCS12 -alias untrusted -keyalg RSA -keysize 2048 \
	-validity $days -dname "CN=Untrusted Signer, O=Nobody"
