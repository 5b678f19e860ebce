// A small working stand-in for the app's web server, written from the app's calls (DataHandler).
// It answers the app's JSON posts from stubs/server/data.json and serves the pictures in stubs/server/img.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer implements HttpHandler {
	private final String baseUrl;
	private final File dir;
	private final JSONObject data;
	private int version;
	private HttpServer server;
	private final SecureRandom random = new SecureRandom();
	// user name -> password, user name -> favourite ids, session id -> user name
	private final Map<String, String> passwords = new HashMap<String, String>();
	private final Map<String, TreeSet<Integer>> favs = new HashMap<String, TreeSet<Integer>>();
	private final Map<String, String> sessions = new HashMap<String, String>();

	private StubServer(String serverUrl) throws IOException {
		baseUrl = serverUrl.endsWith("/") ? serverUrl : serverUrl + "/";
		// The data folder, relative to the working directory (the project root under Maven).
		dir = new File("stubs/server");
		try {
			data = new JSONObject(new String(Files.readAllBytes(new File(dir, "data.json").toPath()), "UTF-8"));
			version = data.getInt("version");
		} catch (JSONException e) {
			throw new IOException("bad data.json", e);
		}
	}

	/** Binds to the host and port of the app's serverUrl, e.g. "http://127.0.0.1:8089/". */
	public static StubServer start(String serverUrl) throws IOException {
		URI uri = URI.create(serverUrl);
		int port = uri.getPort() == -1 ? 80 : uri.getPort();
		StubServer s = new StubServer(serverUrl);
		s.server = HttpServer.create(new InetSocketAddress(uri.getHost(), port), 0);
		s.server.createContext("/", s);
		s.server.start();
		System.out.println("stubserver: listening on " + s.baseUrl);
		return s;
	}

	public void stop() {
		server.stop(0);
	}

	/** The password sent to the user at registration (the e-mail a real server would send). */
	public synchronized String passwordOf(String username) {
		return passwords.get(username);
	}

	/** The version number advlist_uj_4.php reports. */
	public synchronized void setVersion(int version) {
		this.version = version;
	}

	public synchronized void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String body = read(ex.getRequestBody());
		int code = 200;
		String type = "application/json; charset=utf-8";
		String note = "";
		byte[] out;
		try {
			if (path.startsWith("/img/")) {
				File f = new File(new File(dir, "img"), new File(path).getName());
				if (f.isFile()) {
					out = Files.readAllBytes(f.toPath());
					type = "image/png";
				} else {
					code = 404;
					out = new byte[0];
				}
			} else {
				JSONObject req = body.trim().length() == 0 ? new JSONObject() : new JSONObject(body);
				JSONObject resp = answer(path.substring(1), req);
				if (resp == null) {
					code = 404;
					resp = new JSONObject().put("status", "error");
				}
				if (resp.has("status")) {
					note = " " + resp.getString("status");
				}
				out = resp.toString().getBytes("UTF-8");
			}
		} catch (Exception e) {
			code = 500;
			note = " " + e;
			out = String.valueOf(e).getBytes("UTF-8");
		}
		System.out.println("stubserver: " + ex.getRequestMethod() + " " + path + " " + body + " -> " + code + note);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	private JSONObject answer(String name, JSONObject req) throws JSONException {
		String lang = req.optString("user_lang", "en");
		if (name.equals("login.php")) {
			return login(req, lang);
		} else if (name.equals("register.php")) {
			return register(req, lang);
		} else if (name.equals("advlist_uj_4.php")) {
			return advlist(lang);
		} else if (name.equals("advprofile.php")) {
			return profile(req, lang);
		} else if (name.equals("listfav.php") || name.equals("addfav.php") || name.equals("delfav.php")) {
			return fav(name, req, lang);
		} else if (name.equals("logout.php")) {
			if (sessions.remove(req.optString("session_id")) == null) {
				return reply("error", msg("session_unknown", lang));
			}
			return reply("ok", msg("logout_ok", lang));
		}
		return null;
	}

	private JSONObject login(JSONObject req, String lang) throws JSONException {
		String pass = passwords.get(req.optString("username"));
		if (pass == null || !pass.equals(req.optString("password"))) {
			return reply("error", msg("login_failed", lang)).put("session_id", "");
		}
		String sid = token(16);
		sessions.put(sid, req.optString("username"));
		return reply("ok", msg("login_ok", lang)).put("session_id", sid);
	}

	private JSONObject register(JSONObject req, String lang) throws JSONException {
		String user = req.optString("username");
		String email = req.optString("email");
		if (user.length() == 0 || email.length() == 0) {
			return reply("error", msg("register_empty", lang)).put("session_id", "");
		}
		if (passwords.containsKey(user)) {
			return reply("error", msg("register_taken", lang)).put("session_id", "");
		}
		String pass = token(4);
		passwords.put(user, pass);
		favs.put(user, new TreeSet<Integer>());
		System.out.println("stubserver: mail to " + email + ": user " + user + ", password " + pass);
		return reply("ok", msg("register_ok", lang)).put("session_id", "");
	}

	private JSONObject advlist(String lang) throws JSONException {
		JSONArray advs = new JSONArray();
		JSONArray all = data.getJSONArray("advertisers");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			JSONObject o = new JSONObject();
			Iterator<?> keys = a.keys();
			while (keys.hasNext()) {
				String key = (String) keys.next();
				if (!key.equals("html") && !key.equals("images")) {
					o.put(key, a.get(key));
				}
			}
			o.put("pic", img(a.getInt("pic")));
			advs.put(o);
		}
		JSONArray cos = new JSONArray();
		JSONArray groups = data.getJSONArray("coworkers");
		for (int i = 0; i < groups.length(); i++) {
			JSONObject g = groups.getJSONObject(i);
			cos.put(new JSONObject().put("pid", g.getInt("pid")).put("pname", g.getString("pname")).put("purl", g.getString("purl")));
		}
		// Index 0: every service, 1: partners, 2: massage.
		JSONArray country = new JSONArray();
		for (int service = 0; service <= 2; service++) {
			country.put(countries(service, lang));
		}
		JSONObject resp = new JSONObject();
		resp.put("advertisers", advs);
		resp.put("coworkers", cos);
		resp.put("country", country);
		resp.put("contacts", text(data.get("contacts"), lang));
		resp.put("version", version);
		return resp;
	}

	/** {countryId: {name, county: {countyId: {name, city: {cityId: "Name (count)"}}}}}, places without advertisers left out. */
	private JSONObject countries(int service, String lang) throws JSONException {
		JSONObject out = new JSONObject();
		JSONObject all = data.getJSONObject("countries");
		Iterator<?> ck = all.keys();
		while (ck.hasNext()) {
			String countryId = (String) ck.next();
			JSONObject country = all.getJSONObject(countryId);
			JSONObject counties = new JSONObject();
			Iterator<?> cok = country.getJSONObject("county").keys();
			while (cok.hasNext()) {
				String countyId = (String) cok.next();
				JSONObject county = country.getJSONObject("county").getJSONObject(countyId);
				JSONObject cities = new JSONObject();
				Iterator<?> cik = county.getJSONObject("city").keys();
				while (cik.hasNext()) {
					String cityId = (String) cik.next();
					int n = count(service, Integer.parseInt(countryId), Integer.parseInt(countyId), Integer.parseInt(cityId));
					if (n > 0) {
						cities.put(cityId, county.getJSONObject("city").getString(cityId) + " (" + n + ")");
					}
				}
				if (cities.length() > 0) {
					counties.put(countyId, new JSONObject().put("name", county.getString("name")).put("city", cities));
				}
			}
			if (counties.length() > 0) {
				out.put(countryId, new JSONObject().put("name", text(country.get("name"), lang)).put("county", counties));
			}
		}
		return out;
	}

	private int count(int service, int country, int county, int city) throws JSONException {
		int n = 0;
		JSONArray all = data.getJSONArray("advertisers");
		for (int i = 0; i < all.length(); i++) {
			JSONObject a = all.getJSONObject(i);
			JSONArray addr = a.getJSONArray("address");
			if ((service == 0 || a.getInt("service") == service) && addr.getInt(0) == country
					&& addr.getInt(1) == county && addr.getInt(2) == city) {
				n++;
			}
		}
		return n;
	}

	private JSONObject profile(JSONObject req, String lang) throws JSONException {
		boolean couple = req.has("coprofileid");
		int id = couple ? req.getInt("coprofileid") : req.optInt("profileid", -1);
		JSONObject src = null;
		if (id == 0) {
			src = new JSONObject().put("html", data.get(couple ? "couple_template" : "profile_template")).put("images", new JSONArray());
		} else {
			JSONArray all = data.getJSONArray(couple ? "coworkers" : "advertisers");
			for (int i = 0; i < all.length(); i++) {
				if (all.getJSONObject(i).getInt(couple ? "pid" : "id") == id) {
					src = all.getJSONObject(i);
				}
			}
		}
		if (src == null) {
			return reply("error", msg("profile_unknown", lang));
		}
		JSONArray images = new JSONArray();
		JSONArray nums = src.getJSONArray("images");
		for (int i = 0; i < nums.length(); i++) {
			images.put(img(nums.getInt(i)));
		}
		return new JSONObject().put("html", text(src.get("html"), lang)).put("images", images);
	}

	private JSONObject fav(String name, JSONObject req, String lang) throws JSONException {
		String user = sessions.get(req.optString("session_id"));
		if (user == null) {
			return reply("error", msg("session_unknown", lang));
		}
		TreeSet<Integer> set = favs.get(user);
		JSONArray ids = req.optJSONArray("ids");
		if (name.equals("addfav.php")) {
			// The app sends its whole local list: it becomes the user's set.
			set.clear();
			for (int i = 0; ids != null && i < ids.length(); i++) {
				set.add(ids.getInt(i));
			}
			return reply("ok", msg("fav_saved", lang));
		} else if (name.equals("delfav.php")) {
			for (int i = 0; ids != null && i < ids.length(); i++) {
				set.remove(ids.getInt(i));
			}
			return reply("ok", msg("fav_removed", lang));
		}
		JSONArray list = new JSONArray();
		for (Integer id : set) {
			list.put(id.intValue());
		}
		return reply("ok", "").put("ids", list);
	}

	private JSONObject reply(String status, String message) throws JSONException {
		return new JSONObject().put("status", status).put("alert_message", message);
	}

	private String msg(String key, String lang) throws JSONException {
		return text(data.getJSONObject("messages").get(key), lang);
	}

	/** A text of the data: a plain string, or {hu, de, en} (English when the language is missing). */
	private String text(Object value, String lang) throws JSONException {
		if (value instanceof JSONObject) {
			JSONObject o = (JSONObject) value;
			return o.has(lang) ? o.getString(lang) : o.getString("en");
		}
		return (String) value;
	}

	private String img(int n) {
		return baseUrl + "img/" + n + ".png";
	}

	private String token(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(String.format("%02x", b[i] & 0xff));
		}
		return sb.toString();
	}

	private static String read(InputStream in) throws IOException {
		ByteArrayOutputStream buf = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		int n;
		while ((n = in.read(b)) > 0) {
			buf.write(b, 0, n);
		}
		return new String(buf.toByteArray(), "UTF-8");
	}
}
