-- Stand-in glue for the app's XMPP server (ejabberd answers MAM in urn:xmpp:mam:1 and :2): lets the
-- app's Smack 4.3 MamManager, which only speaks urn:xmpp:mam:1, use prosody 0.12's mod_mam, which
-- only speaks urn:xmpp:mam:2. A mam:1 query is renamed to mam:2 and handed to mod_mam; its result
-- messages and its <fin/> go back to that session renamed to mam:1. Like ejabberd's archive, the
-- archive keeps only messages with a body (mod_mam also keeps delivery receipts and the like).
local filters = require "util.filters";

local mam1, mam2 = "urn:xmpp:mam:1", "urn:xmpp:mam:2";

module:depends("mam");

module:hook("archive-should-store", function(event)
	if not event.stanza:get_child("body") then
		event.reason = "no body";
		return false;
	end
end);

module:hook("account-disco-info", function(event)
	(event.reply or event.stanza):tag("feature", { var = mam1 }):up();
end);

local function to_mam1(stanza, session)
	if stanza.name == "message" then
		local result = stanza:get_child("result", mam2);
		if result and session.mam1_queries[result.attr.queryid or ""] then
			result.attr.xmlns = mam1;
		end
	elseif stanza.name == "iq" and session.mam1_iqs[stanza.attr.id or ""] then
		local fin = stanza:get_child("fin", mam2);
		if fin then
			fin.attr.xmlns = mam1;
		end
		session.mam1_iqs[stanza.attr.id] = nil;
	end
	return stanza;
end

local function query(event)
	local origin, stanza = event.origin, event.stanza;
	local q = stanza.tags[1];
	q.attr.xmlns = mam2;
	local form = q:get_child("x", "jabber:x:data");
	if form then
		for field in form:childtags("field") do
			local value = field.attr.var == "FORM_TYPE" and field:get_child("value");
			if value and value:get_text() == mam1 then
				value[1] = mam2;
			end
		end
	end
	origin.mam1_queries = origin.mam1_queries or {};
	origin.mam1_iqs = origin.mam1_iqs or {};
	origin.mam1_queries[q.attr.queryid or ""] = true;
	origin.mam1_iqs[stanza.attr.id or ""] = true;
	filters.add_filter(origin, "stanzas/out", to_mam1, 1000);
	return module:fire_event("iq-" .. stanza.attr.type .. "/self/" .. mam2 .. ":query", event);
end

module:hook("iq-set/self/" .. mam1 .. ":query", query);
module:hook("iq-get/self/" .. mam1 .. ":query", query);
