-- XMPP server of the xmpp and fb IM modes: Debian's prosody on 127.0.0.1, started by the tests and
-- the run as `prosody -F --config prosody.cfg.lua` with PROSODY_DIR (data, log, pid) and PROSODY_PORT set.
certificates = ENV_PROSODY_DIR
pidfile = ENV_PROSODY_DIR .. "/prosody.pid"
data_path = ENV_PROSODY_DIR .. "/data"
log = { info = ENV_PROSODY_DIR .. "/prosody.log" }
interfaces = { "127.0.0.1" }
c2s_ports = { tonumber(ENV_PROSODY_PORT) }
c2s_interfaces = { "127.0.0.1" }
modules_disabled = { "s2s" }
plugin_paths = { }
c2s_require_encryption = false
allow_unencrypted_plain_auth = true
allow_registration = true
min_seconds_between_registrations = 0
authentication = "internal_plain"
storage = "internal"
modules_enabled = { "roster"; "saslauth"; "disco"; "private"; "vcard_legacy"; "pep";
	"register"; "ping"; "offline"; "version"; "presence"; "message"; "iq" }

VirtualHost "localhost"

Component "conference.localhost" "muc"
	muc_room_locking = false
