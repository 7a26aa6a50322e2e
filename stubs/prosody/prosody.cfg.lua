-- Prosody (Debian's package) serves the app's XMPP chat here, standing in for the app's Openfire host.
-- Paths are relative to the project root, where the tests and the launcher start it (pidfile: to data_path).
run_as_root = true
daemonize = false
data_path = "target/prosody/data"
pidfile = "prosody.pid" -- relative to data_path
log = { info = "target/prosody/prosody.log" }
c2s_ports = { 5222 }
c2s_interfaces = { "127.0.0.1" }
s2s_ports = { }
http_ports = { }
https_ports = { }
c2s_require_encryption = false -- the app requires TLS; the tests' own peer clients may talk plainly
ssl = { certificate = "../../target/prosody-tls.pem"; key = "../../target/prosody-tls.pem" } -- the build's stand-in key, which the test JVM trusts; relative to this file
allow_unencrypted_plain_auth = true
authentication = "internal_plain"
modules_enabled = { "roster"; "saslauth"; "tls"; "disco"; "ping"; "offline"; "posix" }
modules_disabled = { "s2s" }
VirtualHost "localhost"
