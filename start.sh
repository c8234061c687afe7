#!/usr/bin/env bash
# Starts NetMail and the servers it talks to, all reached on 127.0.0.1:
#   GreenMail standalone (mail server): SMTP on 25, IMAP on 143, users alice and bob (password "secret")
#   UnboundID in-memory directory server: port 3389, base dc=example,dc=com, people from stubs/directory.ldif
#   NetMailServlet in Jetty: http://127.0.0.1:8080/NetMailServlet
# The stand-in profiles are copied to target/users (the tracked ones are never changed).
# The mail and directory servers are stopped when Jetty ends.
set -eu
cd "$(dirname "$0")"

servers=target/servers
mkdir -p "$servers" target/users
mvn -B -q dependency:copy -Dartifact=com.icegreen:greenmail-standalone:1.6.15 -DoutputDirectory="$servers"
mvn -B -q dependency:copy -Dartifact=com.unboundid:unboundid-ldapsdk:6.0.11 -DoutputDirectory="$servers"
for profile in stubs/users/*.profile; do
    [ -e "target/users/${profile##*/}" ] || cp "$profile" target/users/
done

java -Dgreenmail.smtp.hostname=127.0.0.1 -Dgreenmail.smtp.port=25 \
     -Dgreenmail.imap.hostname=127.0.0.1 -Dgreenmail.imap.port=143 \
     -Dgreenmail.users=alice:secret@localhost,bob:secret@localhost \
     -jar "$servers/greenmail-standalone-1.6.15.jar" &
mail_server=$!
java -cp "$servers/unboundid-ldapsdk-6.0.11.jar" com.unboundid.ldap.listener.InMemoryDirectoryServerTool \
     --baseDN dc=example,dc=com --port 3389 --ldifFile stubs/directory.ldif &
directory_server=$!
trap 'kill $mail_server $directory_server 2>/dev/null' EXIT

mvn -B jetty:run -Dstubs.users=target/users
