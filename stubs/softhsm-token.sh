#!/usr/bin/env bash
# STAND-IN for the smart card: makes a SoftHSM2 token (Debian's softhsm2, a real PKCS#11 module)
# labelled "btsigner" with the given PIN, puts the test signer's key and certificate chain on it
# and links the module as /usr/local/lib/pkcs11/softhsm2-pkcs11.so, where MacTokenManager's
# driver discovery finds it. Needs root for the default token directory and the link.
#   stubs/softhsm-token.sh <pki-dir> [pin]
set -euo pipefail
pki=${1:?usage: softhsm-token.sh <pki-dir> [pin]}
pin=${2:-1234}
module=$(ls /usr/lib/softhsm/libsofthsm2.so /usr/lib/*/softhsm/libsofthsm2.so 2>/dev/null | head -n 1)
[ -n "$module" ] || { echo "softhsm2 is not installed" >&2; exit 1; }

softhsm2-util --delete-token --token btsigner >/dev/null 2>&1 || true
softhsm2-util --init-token --free --label btsigner --pin "$pin" --so-pin 87654321 >&2

cfg=$(mktemp)
trap 'rm -f "$cfg"' EXIT
printf 'name=SoftHSMImport\nlibrary=%s\nslotListIndex=0\n' "$module" > "$cfg"
keytool -importkeystore -noprompt \
	-srckeystore "$pki/signer.p12" -srcstoretype PKCS12 -srcstorepass changeit \
	-destkeystore NONE -deststoretype PKCS11 -deststorepass "$pin" \
	-addprovider SunPKCS11 -providerArg "$cfg" >&2

mkdir -p /usr/local/lib/pkcs11
ln -sf "$module" /usr/local/lib/pkcs11/softhsm2-pkcs11.so
echo "Token btsigner ready (PIN $pin), module linked at /usr/local/lib/pkcs11/softhsm2-pkcs11.so" >&2
