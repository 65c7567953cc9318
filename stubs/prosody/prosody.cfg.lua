-- Stand-in for the app's XMPP server (an ejabberd at xmpp.server.example, domain "ejabberd"):
-- configuration for Debian's prosody, used on this machine by the tests, .ci/run and the start.
-- Domain "ejabberd" on 127.0.0.1:5222, SCRAM-SHA-1 (hashed passwords), no TLS, MAM, offline
-- messages, stream management. In-band registration only from 127.0.0.1 (the REST stand-in
-- registers each user: username = uid, password = its TOKEN). start.sh copies this file to
-- /tmp/deer-prosody and starts prosody from there.

pidfile = "/tmp/deer-prosody/prosody.pid"
data_path = "/tmp/deer-prosody/data"
plugin_paths = { "/tmp/deer-prosody/modules" }   -- mod_mam1 (start.sh copies modules/ there)
certificates = "/tmp/deer-prosody/certs"
log = { { levels = { min = "info" }, to = "file", filename = "/tmp/deer-prosody/prosody.log" } }

interfaces = { "127.0.0.1" }
c2s_ports = { 5222 }
c2s_direct_tls_ports = { }
s2s_ports = { }

modules_enabled = {
	"roster"; "saslauth"; "disco"; "ping"; "posix";
	"register";     -- in-band registration (allowlist below)
	"mam";          -- message archive (XEP-0313, urn:xmpp:mam:2)
	"mam1";         -- the same archive in urn:xmpp:mam:1, which the app's Smack 4.3 uses
	"offline";      -- store messages for users who are away
	"smacks";       -- stream management (XEP-0198)
	"carbons";
}
modules_disabled = { "s2s"; "tls" }

authentication = "internal_hashed"   -- offers SCRAM-SHA-1
storage = "internal"

c2s_require_encryption = false
s2s_require_encryption = false
allow_unencrypted_plain_auth = false

allow_registration = true
allowlist_registration_only = true
registration_allowlist = { "127.0.0.1", "::1" }

default_archive_policy = true
archive_expires_after = "1w"
max_archive_query_results = 200

smacks_hibernation_time = 60

VirtualHost "ejabberd"
