#!/usr/bin/env bash
# Makes the sign-in stand-in's key for login.example (login.p12) and a trust store holding its
# certificate (truststore.p12) in the folder given, once.
set -e
dir=${1:-target}
mkdir -p "$dir"
[ -f "$dir/truststore.p12" ] && exit 0
keytool -genkeypair -alias login -keyalg RSA -keysize 2048 -validity 3650 -dname CN=login.example \
  -ext SAN=dns:login.example -keystore "$dir/login.p12" -storetype PKCS12 -storepass changeit -keypass changeit
keytool -exportcert -alias login -keystore "$dir/login.p12" -storepass changeit -file "$dir/login.cer"
keytool -importcert -noprompt -alias login -file "$dir/login.cer" -keystore "$dir/truststore.p12" \
  -storetype PKCS12 -storepass changeit
