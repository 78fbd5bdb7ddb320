// Stand-in for the app's web services: what each host answers, worked out from the data file stubserver/data.json.
package stubserver;

import static stubserver.Json.obj;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import stubserver.StubServer.Request;
import stubserver.StubServer.Response;

/**
 * The endpoints of every host. State (registered devices, users, handed-out service tokens, new
 * tweets, check-ins, tips, thanks) lives in memory for the life of the JVM; calls are serialized.
 */
@SuppressWarnings("unchecked")
final class Services {
	private final Map<String, Object> data;
	private final List<Map<String, Object>> channels, tags, tweets, twitterUsers, fbPlaces, venues, users;
	/** md5(deviceToken + "1" + deviceID) of every registered device: the token each request must carry. */
	private final Set<String> deviceTokens = new HashSet<String>();
	private final Set<String> twitterTokens = new HashSet<String>(), foursquareTokens = new HashSet<String>(), facebookTokens = new HashSet<String>();
	/** Flags, feedback, events, travel-log and tag updates, check-ins, tips, wall posts: the parameters as received, by path. */
	private final Map<String, List<Map<String, String>>> kept = new HashMap<String, List<Map<String, String>>>();
	private final SecureRandom random = new SecureRandom();
	private long nextTweetId = 500000000000000001L;

	Services() throws IOException {
		try (InputStream in = Services.class.getResourceAsStream("data.json")) {
			data = (Map<String, Object>) Json.parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		channels = list("channels"); tags = list("tags"); tweets = list("tweets"); twitterUsers = list("twitter_users");
		fbPlaces = list("fb_places"); venues = list("venues"); users = list("users");
	}

	private List<Map<String, Object>> list(String key) {return (List<Map<String, Object>>) data.get(key);}

	synchronized Response answer(Request r) {
		try {
			switch (r.host) {
			case "api.geotags.example": return geotags(r);
			case "api.service.example": return service(r);
			case "api.imagehost.example": return images(r);
			case "maps.googleapis.com": return staticMap(r);
			case "search.twitter.com": case "api.twitter.com": return twitter(r);
			case "graph.facebook.com": return facebook(r);
			case "api.foursquare.com": return foursquare(r);
			}
		} catch (RuntimeException e) {
			return json(400, obj("status", "BAD_REQUEST", "message", String.valueOf(e)));
		}
		return notFound();
	}

	// ---- api.geotags.example: channels and tags ----

	private Response geotags(Request r) {
		if (!deviceTokens.contains(r.p("token"))) return badToken();
		switch (r.path) {
		case "/v2/channels/get": {
			double lat = dbl(r.p("lat")), lon = dbl(r.p("lon")), range = dbl(r.p("r"));
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> c : channels) {
				int near = 0;
				for (Map<String, Object> t : tags)
					if (num(t.get("c_id")) == num(c.get("c_id")) && metres(t, lat, lon) <= range) near = 1;
				Map<String, Object> m = new LinkedHashMap<String, Object>(c);
				m.put("nearby", near);
				out.add(m);
			}
			return ok("channels", out);
		}
		case "/v2/tags/get": {
			double lat = dbl(r.p("lat")), lon = dbl(r.p("lon")), range = dbl(r.p("r"));
			Set<String> wanted = new HashSet<String>(Arrays.asList(r.p("c").split(":")));
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : tags)
				if (wanted.contains(String.valueOf((long) num(t.get("c_id")))) && metres(t, lat, lon) <= range) found.add(t);
			return ok("tags", page(found, lat, lon, r));
		}
		case "/v2/tags/featured": {
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> t : tags) if (num(t.get("featured")) == 1) found.add(t);
			return ok("tags", page(found, dbl(r.p("lat")), dbl(r.p("lon")), r));
		}
		case "/v2/tags/detail": {
			Map<String, Object> t = tag(r.p("id"));
			if (t == null) return json(200, obj("status", "NOT_FOUND"));
			Map<String, Object> d = summary(t);
			d.put("t_attrib", t.get("t_attrib"));
			d.put("t_lname_glu", t.getOrDefault("t_lname_glu", 0));
			d.put("hascard", t.getOrDefault("hascard", 0));
			d.put("thanks", t.getOrDefault("thanks", 0));
			d.put("media", t.get("media"));
			d.put("actions", t.get("actions"));
			d.put("services", t.getOrDefault("services", obj()));
			return ok("tag", d);
		}
		case "/v2/tags/update": {
			Map<String, Object> t = tag(r.p("id"));
			if (t == null) return json(200, obj("status", "NOT_FOUND"));
			keep(r);
			if (r.p("a").equals("update_location")) {
				t.put("t_lname", r.p("v"));
				t.put("t_lname_glu", 1);
			}
			return ok();
		}
		}
		return notFound();
	}

	/** Nearest first, then page p (from 0) of l tags. */
	private List<Object> page(List<Map<String, Object>> found, double lat, double lon, Request r) {
		found.sort((a, b) -> Double.compare(metres(a, lat, lon), metres(b, lat, lon)));
		int l = Integer.parseInt(r.p("l")), from = Integer.parseInt(r.p("p")) * l;
		List<Object> out = new ArrayList<Object>();
		for (int k = from; k < Math.min(found.size(), from + l); k++) out.add(summary(found.get(k)));
		return out;
	}

	private Map<String, Object> summary(Map<String, Object> t) {
		Map<String, Object> c = null;
		for (Map<String, Object> ch : channels) if (num(ch.get("c_id")) == num(t.get("c_id"))) c = ch;
		return obj("t_id", t.get("t_id"), "c_id", t.get("c_id"), "c_title", c.get("c_title"), "c_color", c.get("c_color"),
				"t_title", t.get("t_title"), "t_descr", t.get("t_descr"), "t_lat", t.get("t_lat"), "t_lon", t.get("t_lon"),
				"t_lname", t.get("t_lname"), "t_image", t.get("t_image"), "t_image_url", t.get("t_image_url"), "t_url", t.get("t_url"));
	}

	private Map<String, Object> tag(String id) {
		for (Map<String, Object> t : tags) if (String.valueOf((long) num(t.get("t_id"))).equals(id)) return t;
		return null;
	}

	// ---- api.service.example: devices, users, reports, connect pages ----

	private Response service(Request r) {
		if (r.path.equals("/v2/device/register")) {
			String token = hex(16), id = hex(8);
			deviceTokens.add(md5(token + "1" + id));
			return ok("deviceToken", token, "deviceID", id);
		}
		if (!deviceTokens.contains(r.p("token"))) return badToken();
		switch (r.path) {
		case "/v2/device/auth":
			if (r.p("user").length() > 0 && user(r.p("user"), r.p("pass")) == null) return json(200, obj("status", "BAD_USER"));
			return ok();
		case "/v2/user/login":
			if (user(r.p("user"), r.p("pass")) == null) return json(200, obj("status", "BAD_LOGIN", "message", "Wrong user name or password"));
			return ok();
		case "/v2/user/create":
			for (Map<String, Object> u : users)
				if (((String) u.get("user")).equalsIgnoreCase(r.p("user"))) return json(200, obj("status", "TAKEN", "message", "That user name is taken"));
			users.add(obj("user", r.p("user"), "pass", r.p("pass"), "email", r.p("email")));
			return ok();
		case "/v2/user/forgot":
			for (Map<String, Object> u : users)
				if (((String) u.get("email")).equalsIgnoreCase(r.p("email")) || ((String) u.get("user")).equalsIgnoreCase(r.p("email"))) {
					keep(r);
					return ok();
				}
			return json(200, obj("status", "UNKNOWN", "message", "No account with that e-mail"));
		case "/v2/user/flag":
			if (tag(r.p("id")) == null) return json(200, obj("status", "NOT_FOUND"));
			keep(r);
			return ok();
		case "/v2/user/event":
			if (r.p("e").equals("ACTION_THANK") && tag(r.p("id")) != null) {
				Map<String, Object> t = tag(r.p("id"));
				t.put("thanks", num(t.getOrDefault("thanks", 0)) + 1);
			}
			keep(r);
			return ok();
		case "/v2/user/feedback": case "/v2/user/travellog":
			keep(r);
			return ok();
		case "/v2/connect/twitter": {
			String t = "tw" + hex(12);
			twitterTokens.add(t);
			return redirect("https://api.service.example/v2/connect/twitter/1?oauth_token=" + t + "&oauth_verifier=" + hex(8));
		}
		case "/v2/connect/foursquare": {
			String t = "fsq" + hex(12);
			foursquareTokens.add(t);
			return redirect("https://api.service.example/v2/connect/foursquare/1?code=" + t);
		}
		}
		return notFound();
	}

	private Map<String, Object> user(String name, String pass) {
		for (Map<String, Object> u : users)
			if (((String) u.get("user")).equalsIgnoreCase(name) && u.get("pass").equals(pass)) return u;
		return null;
	}

	private void keep(Request r) {
		kept.computeIfAbsent(r.host + r.path, k -> new ArrayList<Map<String, String>>()).add(new LinkedHashMap<String, String>(r.params));
	}

	// ---- images and media ----

	private Response images(Request r) {
		if (r.path.equals("/v2/tags/image")) {
			if (!imageIds().contains((long) dbl(r.p("id")))) return notFound();
			int s = Math.max(8, Math.min(1024, r.p("s").isEmpty() ? 100 : Integer.parseInt(r.p("s"))));
			return png(s, s, r.p("id"));
		}
		if (r.path.startsWith("/v2/profile/") && r.path.endsWith(".png")) {
			String name = r.path.substring(12, r.path.length() - 4);
			if (twitterUser(name) != null) return png(48, 48, name);
		}
		if (r.path.startsWith("/v2/icons/") && r.path.endsWith("bg_44.png")) {
			String icon = r.path.substring(10, r.path.length() - 9);
			for (Map<String, Object> v : venues) if (icon.equals(v.get("icon"))) return png(44, 44, icon);
		}
		return notFound();
	}

	/** Ids the image host knows: tag images, media and channel images. */
	private Set<Long> imageIds() {
		Set<Long> ids = new HashSet<Long>();
		for (Map<String, Object> c : channels) ids.add((long) num(c.get("c_image")));
		for (Map<String, Object> t : tags) {
			ids.add((long) num(t.get("t_image")));
			for (Map<String, Object> m : (List<Map<String, Object>>) t.get("media")) ids.add((long) num(m.get("id")));
		}
		return ids;
	}

	private Response staticMap(Request r) {
		if (!r.path.equals("/maps/api/staticmap")) return notFound();
		String[] size = r.p("size").split("x");
		int w = Math.max(8, Math.min(2048, Integer.parseInt(size[0]))), h = Math.max(8, Math.min(2048, Integer.parseInt(size[1])));
		// The size is clamped to 8..2048, and every other parameter, such as center, zoom or
		// markers, is ignored: the answer is a one-colour framed image, where Google draws the
		// requested map.
		return png(w, h, "map");
	}

	// ---- Twitter: the old search and v1 reads, and twitter4j's 1.1 calls ----

	private Response twitter(Request r) {
		if (r.host.equals("search.twitter.com")) {
			if (!r.path.equals("/search.json")) return notFound();
			String q = r.p("q").toLowerCase(Locale.ROOT).trim();
			String[] geo = r.p("geocode").split(",");
			if (q.isEmpty() && geo.length < 3) return json(403, obj("error", "You must enter a query."));
			List<Object> results = new ArrayList<Object>();
			// Every match is returned in one answer, newest first, and no paging parameter is
			// read, unlike Twitter's search, which returned a limited page of results.
			for (Map<String, Object> t : newestFirst()) {
				boolean match = true;
				for (String word : q.split("\\s+")) match &= ((String) t.get("text")).toLowerCase(Locale.ROOT).contains(word);
				if (geo.length >= 3) {
					String rad = geo[2].toLowerCase(Locale.ROOT);
					double metres = dbl(rad.replaceAll("[a-z]", "")) * (rad.endsWith("mi") ? 1609.344 : 1000);
					match &= t.get("lat") != null && metres(t, dbl(geo[0]), dbl(geo[1])) <= metres;
				}
				if (!match) continue;
				Map<String, Object> u = twitterUser((String) t.get("from_user"));
				results.add(obj("id_str", t.get("id_str"), "from_user", u.get("screen_name"), "from_user_name", u.get("name"),
						"from_user_id_str", u.get("id_str"), "text", t.get("text"), "profile_image_url", u.get("profile_image_url"),
						"created_at", date("EEE, dd MMM yyyy HH:mm:ss Z", t)));
			}
			return json(200, obj("results", results, "query", r.p("q")));
		}
		switch (r.path) {
		case "/1/users/show.json": {
			Map<String, Object> u = twitterUser(r.p("screen_name"));
			return u == null ? json(404, twitterError(34, "Sorry, that page does not exist")) : json(200, userJson(u));
		}
		case "/1/statuses/user_timeline.json": {
			Map<String, Object> u = twitterUser(r.p("screen_name"));
			if (u == null) return json(404, twitterError(34, "Sorry, that page does not exist"));
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> t : newestFirst()) if (u.get("screen_name").equals(t.get("from_user"))) out.add(statusJson(t));
			return json(200, out);
		}
		}
		if (!r.path.startsWith("/1.1/")) return notFound();
		// twitter4j signs with OAuth: the access token must be one the connect page handed out
		Matcher m = Pattern.compile("oauth_token=\"([^\"]*)\"").matcher(r.headers.getOrDefault("authorization", ""));
		// Only the token is compared; the OAuth signature, nonce and timestamp go unchecked, where
		// Twitter rejects a request whose signature does not verify.
		if (!m.find() || !twitterTokens.contains(m.group(1))) return json(401, twitterError(89, "Invalid or expired token."));
		if (r.path.equals("/1.1/friendships/create.json")) {
			Map<String, Object> u = twitterUser(r.p("screen_name"));
			if (u == null) return json(404, twitterError(108, "Cannot find specified user."));
			// Each call adds a follower, even for an account already followed, whereas following
			// on Twitter changes the count only once.
			u.put("followers_count", num(u.get("followers_count")) + 1);
			return json(200, userJson(u));
		}
		if (r.path.equals("/1.1/statuses/update.json")) {
			if (r.p("status").isEmpty()) return json(400, twitterError(170, "Missing required parameter: status."));
			// Text is not compared with earlier tweets, so a repeated status is posted again,
			// unlike Twitter, which refuses duplicate statuses.
			return json(200, statusJson(tweet(r.p("status"), r.params.get("in_reply_to_status_id"))));
		}
		if (r.path.startsWith("/1.1/statuses/retweet/") && r.path.endsWith(".json")) {
			String id = r.path.substring(22, r.path.length() - 5);
			for (Map<String, Object> t : tweets)
				if (t.get("id_str").equals(id)) {
					Map<String, Object> rt = tweet("RT @" + t.get("from_user") + ": " + t.get("text"), null);
					// Each call retweets again and raises retweet_count, where Twitter refuses a
					// second retweet of the same tweet by one account.
					t.put("retweet_count", num(t.getOrDefault("retweet_count", 0)) + 1);
					Map<String, Object> out = statusJson(rt);
					out.put("retweeted_status", statusJson(t));
					return json(200, out);
				}
			return json(404, twitterError(144, "No status found with that ID."));
		}
		return notFound();
	}

	/** A new tweet of the signed-in account (the twitter user marked "me"). */
	private Map<String, Object> tweet(String text, String replyTo) {
		Map<String, Object> me = null;
		for (Map<String, Object> u : twitterUsers) if (Boolean.TRUE.equals(u.get("me"))) me = u;
		me.put("statuses_count", num(me.get("statuses_count")) + 1);
		Map<String, Object> t = obj("id_str", String.valueOf(nextTweetId++), "from_user", me.get("screen_name"), "text", text,
				"created", (double) System.currentTimeMillis(), "in_reply_to_status_id", replyTo);
		tweets.add(t);
		return t;
	}

	private List<Map<String, Object>> newestFirst() {
		List<Map<String, Object>> l = new ArrayList<Map<String, Object>>(tweets);
		l.sort((a, b) -> Long.compare(created(b), created(a)));
		return l;
	}

	/** Data tweets are "age_min" minutes old; posted ones carry their time. */
	private static long created(Map<String, Object> t) {
		if (t.get("created") != null) return (long) num(t.get("created"));
		return System.currentTimeMillis() - (long) (num(t.get("age_min")) * 60000);
	}

	private static String date(String format, Map<String, Object> t) {
		SimpleDateFormat f = new SimpleDateFormat(format, Locale.ENGLISH);
		f.setTimeZone(java.util.TimeZone.getTimeZone("UTC"));
		return f.format(new Date(created(t)));
	}

	private Map<String, Object> twitterUser(String name) {
		for (Map<String, Object> u : twitterUsers) if (((String) u.get("screen_name")).equalsIgnoreCase(name)) return u;
		return null;
	}

	private static Map<String, Object> userJson(Map<String, Object> u) {
		String id = (String) u.get("id_str");
		// Location, favourites count, creation time, protected and verified are fixed values here
		// instead of the account's own, as Twitter reports them.
		return obj("id", Long.parseLong(id), "id_str", id, "name", u.get("name"), "screen_name", u.get("screen_name"), "location", "",
				"description", u.get("description"), "url", u.get("url"), "protected", false, "followers_count", u.get("followers_count"),
				"friends_count", u.get("friends_count"), "statuses_count", u.get("statuses_count"), "favourites_count", 0,
				"created_at", "Mon Jan 02 10:00:00 +0000 2012", "profile_image_url", u.get("profile_image_url"), "verified", false);
	}

	private Map<String, Object> statusJson(Map<String, Object> t) {
		String id = (String) t.get("id_str"), reply = (String) t.get("in_reply_to_status_id");
		return obj("created_at", date("EEE MMM dd HH:mm:ss Z yyyy", t), "id", Long.parseLong(id), "id_str", id, "text", t.get("text"),
				"source", "web", "truncated", false, "in_reply_to_status_id", reply == null ? null : Long.parseLong(reply),
				"user", userJson(twitterUser((String) t.get("from_user"))), "retweet_count", t.getOrDefault("retweet_count", 0),
				"favorite_count", 0, "favorited", false, "retweeted", false, "lang", "en");
	}

	private static Map<String, Object> twitterError(int code, String message) {
		return obj("errors", Arrays.asList(obj("code", code, "message", message)));
	}

	// ---- Facebook graph ----

	private Response facebook(Request r) {
		if (r.path.equals("/oauth/access_token")) {
			// Only client_id is checked; any client_secret, code or redirect_uri is ignored and
			// every call gets a fresh token, where Facebook requires the secret and a valid code
			// or grant.
			if (r.p("client_id").isEmpty()) return json(400, fbError("Missing client_id parameter.", 101));
			String t = "fb" + hex(16);
			facebookTokens.add(t);
			return json(200, obj("access_token", t, "token_type", "bearer", "expires_in", 5184000));
		}
		// Tokens stay valid for the life of the JVM, though the reply above says they expire after
		// 5184000 s (60 days), as Facebook's do.
		if (!facebookTokens.contains(r.p("access_token"))) return json(400, fbError("Invalid OAuth access token.", 190));
		Map<String, Object> me = (Map<String, Object>) data.get("facebook_me");
		switch (r.path) {
		case "/me": return json(200, me);
		// The image is sent directly, while Facebook's picture edge answers by default with a
		// redirect to the image.
		case "/me/picture": return png(100, 100, (String) me.get("id"));
		case "/me/feed":
			if (r.p("message").isEmpty()) return json(400, fbError("(#100) Missing message or attachment", 100));
			keep(r);
			return json(200, obj("id", me.get("id") + "_" + kept.get(r.host + r.path).size()));
		case "/v2.2/search": {
			if (!r.p("type").equals("place")) return json(400, fbError("(#100) Unsupported type", 100));
			String[] c = r.p("center").split(",");
			double lat = dbl(c[0]), lon = dbl(c[1]), dist = r.p("distance").isEmpty() ? 5000 : dbl(r.p("distance"));
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> p : fbPlaces) if (metres(loc(p, "latitude", "longitude"), lat, lon) <= dist) found.add(p);
			found.sort((a, b) -> Double.compare(metres(loc(a, "latitude", "longitude"), lat, lon), metres(loc(b, "latitude", "longitude"), lat, lon)));
			int limit = r.p("limit").isEmpty() ? 25 : Integer.parseInt(r.p("limit"));
			return json(200, obj("data", new ArrayList<Object>(found.subList(0, Math.min(limit, found.size())))));
		}
		}
		return notFound();
	}

	private static Map<String, Object> fbError(String message, int code) {
		return obj("error", obj("message", message, "type", "OAuthException", "code", code));
	}

	// ---- Foursquare ----

	private Response foursquare(Request r) {
		// Venue search and venue detail need no credentials here, unlike Foursquare, which
		// requires an OAuth token or a client id and secret on every call.
		if (r.path.equals("/v2/venues/search")) {
			String[] ll = r.p("ll").split(",");
			if (ll.length != 2) return json(400, fsqMeta(400, "param_error", "Must provide parameter ll"));
			double lat = dbl(ll[0]), lon = dbl(ll[1]), radius = r.p("radius").isEmpty() ? 5000 : dbl(r.p("radius"));
			List<Map<String, Object>> found = new ArrayList<Map<String, Object>>();
			for (Map<String, Object> v : venues) if (metres(loc(v, "lat", "lng"), lat, lon) <= radius) found.add(v);
			found.sort((a, b) -> Double.compare(metres(loc(a, "lat", "lng"), lat, lon), metres(loc(b, "lat", "lng"), lat, lon)));
			List<Object> out = new ArrayList<Object>();
			for (Map<String, Object> v : found) out.add(venueJson(v));
			Map<String, Object> res = fsqMeta(200, null, null);
			res.put("response", obj("venues", out));
			return json(200, res);
		}
		if (r.path.startsWith("/v2/venues/")) {
			Map<String, Object> v = venue(r.path.substring(11));
			if (v == null) return json(400, fsqMeta(400, "param_error", "Value " + r.path.substring(11) + " is invalid for venue id"));
			Map<String, Object> res = fsqMeta(200, null, null);
			res.put("response", obj("venue", venueJson(v)));
			return json(200, res);
		}
		boolean checkin = r.path.equals("/v2/checkins/add");
		if (!checkin && !r.path.equals("/v2/tips/add")) return notFound();
		if (!foursquareTokens.contains(r.p("oauth_token"))) return json(401, fsqMeta(401, "invalid_auth", "OAuth token invalid or revoked."));
		Map<String, Object> v = venue(r.p("venueId"));
		if (v == null) return json(400, fsqMeta(400, "param_error", "Value " + r.p("venueId") + " is invalid for venue id"));
		if (!checkin && r.p("text").trim().isEmpty()) return json(400, fsqMeta(400, "other", "Please write something for your tip."));
		keep(r);
		String key = checkin ? "checkins" : "tips";
		v.put(key, num(v.getOrDefault(key, 0)) + 1);
		Map<String, Object> res = fsqMeta(200, null, null);
		Map<String, Object> item = obj("id", hex(12), "createdAt", System.currentTimeMillis() / 1000, checkin ? "shout" : "text",
				r.p(checkin ? "shout" : "text"), "venue", obj("id", v.get("id"), "name", v.get("name")));
		res.put("response", obj(checkin ? "checkin" : "tip", item));
		return json(200, res);
	}

	private Map<String, Object> venue(String id) {
		for (Map<String, Object> v : venues) if (v.get("id").equals(id)) return v;
		return null;
	}

	private static Map<String, Object> venueJson(Map<String, Object> v) {
		Map<String, Object> icon = obj("prefix", "http://api.imagehost.example/v2/icons/" + v.get("icon"), "suffix", ".png");
		return obj("id", v.get("id"), "name", v.get("name"), "location", v.get("location"),
				"categories", Arrays.asList(obj("id", "cat-" + v.get("icon"), "name", v.get("category"), "primary", true, "icon", icon)),
				"stats", obj("checkinsCount", v.getOrDefault("checkins", 0), "tipCount", v.getOrDefault("tips", 0)),
				"canonicalUrl", "https://foursquare.com/v/" + v.get("id"));
	}

	private static Map<String, Object> fsqMeta(int code, String type, String detail) {
		Map<String, Object> meta = obj("code", code);
		if (type != null) {meta.put("errorType", type); meta.put("errorDetail", detail);}
		return obj("meta", meta);
	}

	// ---- helpers ----

	private static double num(Object o) {return o == null ? 0 : ((Number) o).doubleValue();}

	private static double dbl(String s) {return Double.parseDouble(s.trim());}

	private static Map<String, Object> loc(Map<String, Object> p, String lat, String lon) {
		Map<String, Object> l = (Map<String, Object>) p.get("location");
		return obj("t_lat", l.get(lat), "t_lon", l.get(lon));
	}

	/** Great-circle distance in metres from (lat, lon) to the item's t_lat/t_lon (or tweet lat/lon). */
	private static double metres(Map<String, Object> t, double lat, double lon) {
		double la = num(t.containsKey("t_lat") ? t.get("t_lat") : t.get("lat")), lo = num(t.containsKey("t_lon") ? t.get("t_lon") : t.get("lon"));
		double p1 = Math.toRadians(lat), p2 = Math.toRadians(la), dp = p2 - p1, dl = Math.toRadians(lo - lon);
		double a = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return 2 * 6371000.0 * Math.asin(Math.min(1, Math.sqrt(a)));
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) s.append(String.format("%02x", x));
		return s.toString();
	}

	static String md5(String s) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte x : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) h.append(String.format("%02x", x));
			return h.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static Response ok(Object... kv) {
		Map<String, Object> m = obj("status", "OK");
		m.putAll(obj(kv));
		return json(200, m);
	}

	private static Response json(int code, Object body) {
		return new Response(code, "application/json; charset=utf-8", Json.write(body).getBytes(StandardCharsets.UTF_8));
	}

	private static Response badToken() {return json(403, obj("status", "BAD_TOKEN"));}

	private static Response notFound() {return new Response(404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));}

	private static Response redirect(String to) {
		Response r = new Response(302, "text/html", ("<a href=\"" + to + "\">Continue</a>").getBytes(StandardCharsets.UTF_8));
		r.location = to;
		return r;
	}

	/** A w x h PNG in one colour picked from the key, with a darker frame. */
	private static Response png(int w, int h, String key) {
		int rgb = 0x404040 | (key.hashCode() & 0xBFBFBF);
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			raw.write(0);
			for (int x = 0; x < w; x++) {
				int c = (x < 2 || y < 2 || x >= w - 2 || y >= h - 2) ? (rgb >> 1) & 0x7F7F7F : rgb;
				raw.write(c >> 16); raw.write(c >> 8 & 0xFF); raw.write(c & 0xFF);
			}
		}
		try {
			ByteArrayOutputStream png = new ByteArrayOutputStream(), z = new ByteArrayOutputStream();
			try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {raw.writeTo(d);}
			png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
			chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2).put((byte) 0).put((byte) 0).put((byte) 0).array());
			chunk(png, "IDAT", z.toByteArray());
			chunk(png, "IEND", new byte[0]);
			return new Response(200, "image/png", png.toByteArray());
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
		crc.update(t);
		crc.update(body);
		out.write(ByteBuffer.allocate(4).putInt(body.length).array());
		out.write(t);
		out.write(body);
		out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
