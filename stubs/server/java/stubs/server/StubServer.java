/*
 * Stand-in for the app's backend server (the host TargetCostants.BASE_URL names), for runs and
 * tests: app tokens, the sign-in service (log in, sign-up page, password reset, nickname,
 * contributors page), the news stand, local banners, UGC, UDS sync, ski weather, panoramic photos,
 * crash logs and the shop's product list. It serves only the paths the app calls, on a free loopback
 * port, working from what it is sent and from the files of its data folder (stubs/server/data); what
 * it stores lives in memory for the life of the instance. Purchases and licences are not served
 * here: no purchase is recorded, every product comes unbought. The wind forecast's grib filter,
 * which the host's network routes here, is GfsFilter.
 */
package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Start with {@link #start(File)} (or {@link #start()}), point the app at {@link #baseUrl()} with
 * {@link #writeTargetConstants(File)}, {@link #stop()} at the end. The accessors below show what
 * the app sent.
 */
public final class StubServer {

	/** System property naming the data folder for {@link #start()}; else stubs/server/data. */
	public static final String DATA_PROPERTY = "stubserver.data";

	private static final Pattern EMAIL = Pattern.compile("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}");
	/** Characters that pass unchanged through the brinotor:getResult:close:<email>:<password> address. */
	private static final Pattern PASSWORD = Pattern.compile("[A-Za-z0-9._@+!*~-]{4,}");
	private static final Pattern RESORT = Pattern.compile("(?s)<resort\\b.*?</resort>");
	private static final double EARTH_NMI = 3440.065;

	public record Review(long articleId, int userId, String nickname, String title, String text, int rate, String updatedAt) {
	}

	/** One UDS object as last sent; changedAt is the server time (s) of the change, device the app token that sent it. */
	public record UdsObject(String uuid, int type, int op, double modDate, String contents, double changedAt, String device) {
	}

	public record BannerEvent(String method, String bannerId, String session) {
	}

	private static final class Account {
		int id;
		String email, password, nickname, token;
	}

	private static final class Ugc {
		String url, name, updatedAt;
		double lat, lng;
		int x, y, author;
		JsonObject data;
		boolean deleted;
		final Set<Integer> spamBy = new HashSet<>();
	}

	private final File data;
	private final HttpServer http;
	private final ExecutorService executor;
	private final String baseUrl;

	private final Map<Long, JsonObject> articles = new TreeMap<>();
	private final Map<Long, File> articleDirs = new HashMap<>();
	private final Map<Long, JsonObject> magazines = new LinkedHashMap<>();
	private JsonArray languages = new JsonArray(), categories = new JsonArray(), banners = new JsonArray();
	/** The shop's products (data/products.json), as the products engine asks for them. */
	private JsonArray products = new JsonArray();

	private final List<Account> accounts = new ArrayList<>();
	private final List<String> passwordResets = new ArrayList<>();
	private final List<Map<String, String>> crashLogs = new ArrayList<>();
	private final List<Review> reviews = new ArrayList<>();
	private final Map<Long, Map<Integer, Integer>> rates = new HashMap<>();
	private final Map<Long, Integer> served = new HashMap<>();
	private final Map<String, Map<String, UdsObject>> uds = new HashMap<>();
	private final List<Ugc> ugc = new ArrayList<>();
	private final List<BannerEvent> bannerEvents = new ArrayList<>();
	private final Map<String, Set<String>> dismissed = new HashMap<>();
	private int sessions;
	private static StubServer shared;

	private StubServer(File dataDir) throws IOException {
		data = dataDir;
		load();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubServer");
			t.setDaemon(true);
			return t;
		});
		http.setExecutor(executor);
		http.createContext("/", this::handle);
		http.createContext(GfsFilter.PATH, new GfsFilter(new File(data, "gfs_wind.txt")));
		InetSocketAddress a = http.getAddress();
		String host = a.getAddress().getHostAddress();
		baseUrl = "http://" + (a.getAddress() instanceof Inet6Address ? "[" + host + "]" : host) + ":" + a.getPort();
	}

	public static StubServer start(File dataDir) throws IOException {
		StubServer s = new StubServer(dataDir);
		s.http.start();
		return s;
	}

	public static StubServer start() throws IOException {
		return start(new File(System.getProperty(DATA_PROPERTY, "stubs/server/data")));
	}

	/**
	 * One instance for the whole JVM, started on first use and never stopped: the app copies
	 * BASE_URL into static finals when some classes load (UdsConstants, LocalBannerConstants,
	 * ArticlesNetManager), so a later server on another port would not reach them.
	 */
	public static synchronized StubServer shared() throws IOException {
		if (shared == null)
			shared = start();
		return shared;
	}

	/** Forgets everything the app sent (accounts, reviews, rates, downloads, UDS, UGC, banners, logs). */
	public synchronized void reset() {
		accounts.clear();
		passwordResets.clear();
		crashLogs.clear();
		reviews.clear();
		rates.clear();
		served.clear();
		uds.clear();
		ugc.clear();
		bannerEvents.clear();
		dismissed.clear();
	}

	public void stop() {
		synchronized (StubServer.class) {
			if (shared == this)
				shared = null;
		}
		http.stop(0);
		executor.shutdownNow();
	}

	/** http://127.0.0.1:<port>, no trailing slash (the app appends "/path"). */
	public String baseUrl() {
		return baseUrl;
	}

	/** Writes server=<baseUrl> into <appDir>/targetconstants.prop, keeping the file's other keys. */
	public static File writeTargetConstants(File appDir, String baseUrl) throws IOException {
		appDir.mkdirs();
		File f = new File(appDir, "targetconstants.prop");
		Properties p = new Properties();
		if (f.exists())
			try (InputStream in = new FileInputStream(f)) {
				p.load(in);
			}
		p.setProperty("server", baseUrl);
		try (OutputStream out = new FileOutputStream(f)) {
			p.store(out, null);
		}
		return f;
	}

	public File writeTargetConstants(File appDir) throws IOException {
		return writeTargetConstants(appDir, baseUrl);
	}

	// ---- what tests read or seed ----

	/** The app token devices/<deviceId>/register hands out: the same for a device on every instance. */
	public static String appToken(String deviceId) {
		String a = sha("device:" + deviceId).substring(0, 16);
		return a + sha("app:" + a).substring(0, 16);
	}

	/** Registers an account as the sign-up form does; returns its user token (the remember_token cookie). */
	public synchronized String addAccount(String email, String password, String nickname) {
		Account a = account(email);
		if (a == null)
			a = newAccount(email, password);
		a.password = password;
		a.nickname = nickname;
		return a.token;
	}

	/** Form fields of every crash_log POST, oldest first. */
	public synchronized List<Map<String, String>> crashLogs() {
		return new ArrayList<>(crashLogs);
	}

	public synchronized List<Review> reviews(long articleId) {
		List<Review> out = new ArrayList<>();
		for (Review r : reviews)
			if (r.articleId() == articleId)
				out.add(new Review(r.articleId(), r.userId(), nick(r.userId()), r.title(), r.text(), rateOf(articleId, r.userId()), r.updatedAt()));
		return out;
	}

	/** User id to rate (1..5) for an article. */
	public synchronized Map<Integer, Integer> rates(long articleId) {
		return new HashMap<>(rates.getOrDefault(articleId, Collections.emptyMap()));
	}

	/** The UDS objects of a user token, by uuid. */
	public synchronized Map<String, UdsObject> udsObjects(String userToken) {
		return new TreeMap<>(uds.getOrDefault(userToken, Collections.emptyMap()));
	}

	/** Stores an object for a user as if another device had sent it, so the app's next sync gets it. */
	public synchronized void putUdsObject(String userToken, String uuid, int type, int op, double modDate, String gpx) {
		uds.computeIfAbsent(userToken, k -> new HashMap<>()).put(uuid, new UdsObject(uuid, type, op, modDate, gpx, changeTime(), null));
	}

	/** Adds a UGC object as another user's device would (ugc/add), so the tiles list it. */
	public synchronized void putUgcObject(String userToken, String name, double lat, double lng, int x, int y) {
		Ugc o = new Ugc();
		o.url = "ugc/" + (ugc.size() + 1);
		o.name = name;
		o.author = user(userToken).id;
		o.data = new JsonObject();
		o.lat = lat;
		o.lng = lng;
		o.x = x;
		o.y = y;
		o.updatedAt = iso(System.currentTimeMillis());
		ugc.add(o);
	}

	/** The UGC objects as the tiles list them. */
	public synchronized List<JsonObject> ugcObjects() {
		List<JsonObject> out = new ArrayList<>();
		for (Ugc o : ugc)
			out.add(json(o));
		return out;
	}

	public synchronized List<BannerEvent> bannerEvents() {
		return new ArrayList<>(bannerEvents);
	}

	/** Emails a password reset was asked for. */
	public synchronized List<String> passwordResets() {
		return new ArrayList<>(passwordResets);
	}

	// ---- data folder ----

	private void load() throws IOException {
		File[] dirs = new File(data, "articles").listFiles(File::isDirectory);
		if (dirs != null)
			for (File d : dirs) {
				File f = new File(d, "article.json");
				if (!f.exists())
					continue;
				JsonObject a = JsonParser.parseString(read(f)).getAsJsonObject();
				articles.put(a.get("id").getAsLong(), a);
				articleDirs.put(a.get("id").getAsLong(), d);
			}
		File ns = new File(data, "newsstand.json");
		if (ns.exists()) {
			JsonObject o = JsonParser.parseString(read(ns)).getAsJsonObject();
			languages = o.getAsJsonArray("languages");
			categories = o.getAsJsonArray("categories");
			for (JsonElement m : o.getAsJsonArray("magazines"))
				magazines.put(m.getAsJsonObject().get("id").getAsLong(), m.getAsJsonObject());
		}
		File b = new File(data, "banners.json");
		if (b.exists())
			banners = JsonParser.parseString(read(b)).getAsJsonArray();
		File p = new File(data, "products.json");
		if (p.exists())
			products = JsonParser.parseString(read(p)).getAsJsonArray();
	}

	// ---- HTTP plumbing ----

	private static final class Req {
		final String method;
		final List<String> seg = new ArrayList<>();
		final Map<String, List<String>> q = new HashMap<>();
		final Map<String, String> cookies = new HashMap<>();
		final String ifNoneMatch;
		final byte[] body;

		Req(HttpExchange ex) throws IOException {
			method = ex.getRequestMethod().toUpperCase(Locale.ROOT);
			for (String s : ex.getRequestURI().getPath().split("/"))
				if (!s.isEmpty())
					seg.add(s);
			body = ex.getRequestBody().readAllBytes();
			parse(ex.getRequestURI().getRawQuery(), StandardCharsets.UTF_8);
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.startsWith("application/x-www-form-urlencoded")) {
				Matcher m = Pattern.compile("charset=([^;\\s]+)").matcher(type);
				parse(new String(body, StandardCharsets.ISO_8859_1), m.find() ? Charset.forName(m.group(1)) : StandardCharsets.UTF_8);
			}
			List<String> cs = ex.getRequestHeaders().get("Cookie");
			if (cs != null)
				for (String c : cs)
					for (String part : c.split(";")) {
						int i = part.indexOf('=');
						String k = i < 0 ? "" : part.substring(0, i).trim();
						if (!k.isEmpty() && !k.startsWith("$"))
							cookies.put(k, part.substring(i + 1).trim().replace("\"", ""));
					}
			String inm = ex.getRequestHeaders().getFirst("If-None-Match");
			ifNoneMatch = inm == null ? null : inm.replace("W/", "").replace("\"", "").trim();
		}

		private void parse(String s, Charset cs) {
			if (s == null)
				return;
			for (String pair : s.split("&")) {
				if (pair.isEmpty())
					continue;
				int i = pair.indexOf('=');
				q.computeIfAbsent(decode(i < 0 ? pair : pair.substring(0, i), cs), k -> new ArrayList<>()).add(i < 0 ? "" : decode(pair.substring(i + 1), cs));
			}
		}

		String p(String name) {
			List<String> v = q.get(name);
			return v == null ? null : v.get(0);
		}

		String p(String name, String def) {
			String v = p(name);
			return v == null ? def : v;
		}

		List<String> all(String name) {
			return q.getOrDefault(name, Collections.emptyList());
		}

		String seg(int i) {
			return i < seg.size() ? seg.get(i) : "";
		}
	}

	private static final class Resp {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}

		Resp header(String name, String value) {
			headers.put(name, value);
			return this;
		}
	}

	private static Resp status(int code) {
		return new Resp(code, null, null);
	}

	private static Resp json(int code, JsonElement e) {
		return new Resp(code, "application/json; charset=utf-8", e.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Resp text(int code, String type, String s) {
		return new Resp(code, type + "; charset=utf-8", s.getBytes(StandardCharsets.UTF_8));
	}

	/** Adds an ETag made from the body; 304 with no body when the client holds that ETag. */
	private static Resp tagged(Req r, Resp resp) {
		String tag = sha(new String(resp.body, StandardCharsets.UTF_8)).substring(0, 16);
		// Only one tag is compared, after W/ and the quotes are stripped. HTTP lets If-None-Match
		// carry a list of tags or *, but either never gets a 304 here.
		if (tag.equals(r.ifNoneMatch))
			return status(304).header("ETag", "\"" + tag + "\"");
		return resp.header("ETag", "\"" + tag + "\"");
	}

	private void handle(HttpExchange ex) throws IOException {
		Resp resp;
		try {
			Req r = new Req(ex);
			synchronized (this) {
				resp = route(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
			resp = text(500, "text/plain", String.valueOf(e));
		}
		try {
			resp.headers.forEach(ex.getResponseHeaders()::set);
			if (resp.type != null)
				ex.getResponseHeaders().set("Content-Type", resp.type);
			boolean none = resp.body == null || resp.body.length == 0 || resp.status == 204 || resp.status == 304;
			ex.sendResponseHeaders(resp.status, none ? -1 : resp.body.length);
			if (!none)
				ex.getResponseBody().write(resp.body);
		} finally {
			ex.close();
		}
	}

	private Resp route(Req r) throws IOException {
		String m = r.method;
		int n = r.seg.size();
		switch (r.seg(0)) {
		case "":
			if (m.equals("GET") && n == 0)
				return text(200, "text/plain", "OK");
			break;
		case "devices":
			if (m.equals("POST") && n == 3 && r.seg(2).equals("register"))
				return text(200, "text/plain", appToken(r.seg(1)) + "\n");
			if (m.equals("POST") && n == 2 && r.seg(1).equals("create"))
				return login(r);
			break;
		case "sign_up":
			if (n == 1)
				return m.equals("POST") ? signUp(r) : signUpPage(r, null);
			break;
		case "passwords":
			if (m.equals("GET") && n == 2 && r.seg(1).equals("create"))
				return forgotPassword(r);
			break;
		case "users":
			if (m.equals("PUT") && n == 2)
				return nickname(r);
			break;
		case "ugc":
			if (m.equals("GET") && n == 2 && r.seg(1).equals("top_contributors"))
				return topContributors(r);
			if (m.equals("GET") && n == 5 && r.seg(1).equals("tiles"))
				return ugcTile(r);
			if (m.equals("POST") && n == 2)
				return ugcChange(r, r.seg(1));
			break;
		case "banners":
			if (m.equals("GET") && n == 1)
				return banner(r);
			if ((m.equals("DELETE") || m.equals("PUT")) && n == 2)
				return bannerEvent(r);
			break;
		case "crash_log":
			if (m.equals("POST") && n == 1) {
				Map<String, String> log = new LinkedHashMap<>();
				r.q.forEach((k, v) -> log.put(k, v.get(0)));
				crashLogs.add(log);
				return text(200, "text/plain", "OK");
			}
			break;
		case "pp":
			if (m.equals("GET") && n == 2)
				return panPhoto(r);
			break;
		case "ski_weather":
			if (m.equals("GET") && n == 1)
				return skiWeather(r);
			break;
		case "uds":
			if (n == 2)
				return uds(r, r.seg(1));
			break;
		case "articles":
			if (n >= 2)
				return articles(r);
			break;
		case "article":
			if (m.equals("GET") && n == 2 && articles.containsKey(id(r.seg(1))))
				return json(200, article(id(r.seg(1)), null));
			break;
		case "languages":
			if (m.equals("GET") && n == 1) {
				if (!validAppToken(r.p("token")))
					return status(401);
				JsonArray out = new JsonArray();
				for (JsonElement l : languages)
					out.add(wrap("language", pick(l.getAsJsonObject(), "id", "name")));
				return json(200, out);
			}
			break;
		case "in_app_purchases":
			if (m.equals("GET") && n == 1)
				return productsList(r);
			break;
		case "logos":
			if (m.equals("GET") && n == 2)
				return file(new File(data, "logos"), r.seg(1), "", "image/png");
			break;
		}
		return status(404);
	}

	/**
	 * The products list (ProductsList: total_objects, in_app_products of in_app_product). No
	 * purchase is recorded here, so every product comes unbought.
	 */
	private Resp productsList(Req r) {
		if (!validAppToken(r.p("token")))
			return status(401);
		JsonArray list = new JsonArray();
		for (JsonElement e : products) {
			JsonObject p = e.getAsJsonObject().deepCopy();
			p.addProperty("bought", false);
			p.addProperty("is_purchased", false);
			p.addProperty("expired", false);
			list.add(wrap("in_app_product", p));
		}
		JsonObject out = new JsonObject();
		out.addProperty("total_objects", list.size());
		out.add("in_app_products", list);
		return json(200, out);
	}

	// ---- tokens and accounts ----

	private static boolean validAppToken(String t) {
		return t != null && t.length() == 32 && sha("app:" + t.substring(0, 16)).startsWith(t.substring(16));
	}

	private Account account(String email) {
		for (Account a : accounts)
			if (a.email.equalsIgnoreCase(email))
				return a;
		return null;
	}

	private Account accountById(int id) {
		for (Account a : accounts)
			if (a.id == id)
				return a;
		return null;
	}

	private Account user(String token) {
		for (Account a : accounts)
			if (token != null && a.token.equals(token))
				return a;
		return null;
	}

	private Account user(Req r) {
		return user(r.cookies.get("remember_token"));
	}

	private Account newAccount(String email, String password) {
		Account a = new Account();
		a.id = accounts.size() + 1;
		a.email = email;
		a.password = password;
		a.token = sha("user:" + email.toLowerCase(Locale.ROOT)).substring(0, 32);
		accounts.add(a);
		return a;
	}

	private String nick(int userId) {
		Account a = accountById(userId);
		return a == null ? "" : a.nickname != null ? a.nickname : a.email.substring(0, a.email.indexOf('@'));
	}

	private static JsonObject userJson(Account a) {
		JsonObject u = new JsonObject();
		u.addProperty("id", a.id);
		u.addProperty("email", a.email);
		u.add("nickname", a.nickname == null ? JsonNull.INSTANCE : new JsonPrimitive(a.nickname));
		u.addProperty("token", a.token);
		// No mail leaves this stand-in, so an account counts as confirmed once registered.
		u.addProperty("email_confirmed", true);
		// The expiry is only reported. No request here compares a user token with it, so a token
		// keeps working for the life of the instance.
		u.addProperty("token_expires_at", iso(System.currentTimeMillis() + 30L * 24 * 3600 * 1000));
		return wrap("user", u);
	}

	private Resp login(Req r) {
		Account a = account(r.p("email", ""));
		if (a == null || !a.password.equals(r.p("password")))
			return json(403, error("Invalid email or password"));
		return json(200, userJson(a));
	}

	private Resp signUpPage(Req r, String error) {
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Sign up</title></head><body><h3>Create a new account</h3>");
		if (error != null)
			h.append("<p style=\"color:red\">").append(esc(error)).append("</p>");
		h.append("<form method=\"post\" action=\"sign_up\">");
		for (String k : new String[] { "device_id", "language", "client_type", "api_version" })
			h.append("<input type=\"hidden\" name=\"").append(k).append("\" value=\"").append(esc(r.p(k, ""))).append("\">");
		h.append("<p>Email<br><input type=\"email\" name=\"email\" value=\"").append(esc(r.p("email", ""))).append("\"></p>")
				.append("<p>Password<br><input type=\"password\" name=\"password\"></p>")
				.append("<p>Nickname<br><input type=\"text\" name=\"nickname\" value=\"").append(esc(r.p("nickname", ""))).append("\"></p>")
				.append("<p><input type=\"submit\" value=\"Sign up\"></p></form></body></html>");
		return text(200, "text/html", h.toString());
	}

	/** The app's register dialog takes the account from the page's move to brinotor:getResult:close:<email>:<password>. */
	private Resp signUp(Req r) {
		String email = r.p("email", "").trim(), password = r.p("password", ""), nickname = r.p("nickname", "").trim();
		if (!EMAIL.matcher(email).matches())
			return signUpPage(r, "Enter a valid email address.");
		if (!PASSWORD.matcher(password).matches())
			return signUpPage(r, "The password needs at least 4 characters among letters, digits and . _ @ + ! * ~ -");
		if (account(email) != null)
			return signUpPage(r, "This email is already registered.");
		if (!nickname.isEmpty() && (!nickname.matches("\\w+") || nicknameTaken(nickname, -1)))
			return signUpPage(r, "This nickname is not valid or already taken.");
		newAccount(email, password).nickname = nickname.isEmpty() ? null : nickname;
		String result = esc("brinotor:getResult:close:" + email + ":" + password);
		return text(200, "text/html", "<!DOCTYPE html><html><head><meta http-equiv=\"refresh\" content=\"0;url=" + result
				+ "\"></head><body><p>Account created.</p><p><a href=\"" + result + "\">Continue</a></p></body></html>");
	}

	private boolean nicknameTaken(String nickname, int exceptId) {
		for (Account a : accounts)
			if (a.id != exceptId && nickname.equalsIgnoreCase(a.nickname))
				return true;
		return false;
	}

	private Resp forgotPassword(Req r) {
		Account a = account(r.p("password[email]", ""));
		if (a == null)
			return json(404, error("Unknown email"));
		// Only the address is recorded, for passwordResets(). No instructions are sent anywhere,
		// whatever the message below says.
		passwordResets.add(a.email);
		JsonObject o = new JsonObject();
		o.addProperty("message", "Password reset instructions sent");
		return json(200, o);
	}

	private Resp nickname(Req r) {
		Account target = accountById((int) id(r.seg(1)));
		if (target == null)
			return json(404, error("Unknown user"));
		if (user(r) != target)
			return json(403, error("Not allowed"));
		String nick = r.p("user[nickname]", "");
		if (!nick.matches("\\w+") || nicknameTaken(nick, target.id))
			return json(406, error("Nickname not valid or already taken"));
		target.nickname = nick;
		return json(200, userJson(target));
	}

	private Resp topContributors(Req r) {
		if (!validAppToken(r.p("token")))
			return text(401, "text/html", "<html><body><p>Unauthorized</p></body></html>");
		Map<Integer, Integer> count = new HashMap<>();
		for (Ugc o : ugc)
			count.merge(o.author, 1, Integer::sum);
		List<Map.Entry<Integer, Integer>> top = new ArrayList<>(count.entrySet());
		top.sort(Map.Entry.<Integer, Integer> comparingByValue().reversed().thenComparing(Map.Entry.comparingByKey()));
		StringBuilder h = new StringBuilder("<!DOCTYPE html><html><head><meta name=\"viewport\" content=\"width=device-width\"><title>Top contributors</title></head><body><h3>Top contributors</h3><ol>");
		for (Map.Entry<Integer, Integer> e : top.subList(0, Math.min(10, top.size())))
			h.append("<li>").append(esc(nick(e.getKey()))).append(" (").append(e.getValue()).append(")</li>");
		return text(200, "text/html", h.append("</ol></body></html>").toString());
	}

	// ---- UGC ----

	private static int[] tile(double lat, double lng, int zoom) {
		double l = Math.toRadians(lat);
		int n = 1 << zoom;
		return new int[] { (int) ((lng + 180) / 360.0 * n), (int) ((1 - (Math.log(Math.tan(l) + 1.0 / Math.cos(l)) / Math.PI)) / 2.0 * n) };
	}

	private Resp ugcTile(Req r) {
		if (!validAppToken(r.p("token")))
			return status(401);
		int z = (int) id(r.seg(2)), x = (int) id(r.seg(3)), y = (int) id(r.seg(4));
		if (z < 0 || z > 30)
			return status(404);
		JsonArray out = new JsonArray();
		for (Ugc o : ugc) {
			int[] t = tile(o.lat, o.lng, z);
			if (t[0] == x && t[1] == y)
				out.add(json(o));
		}
		return tagged(r, json(200, out));
	}

	private JsonObject json(Ugc o) {
		JsonObject j = new JsonObject();
		j.addProperty("url", o.url);
		if (o.name != null)
			j.addProperty("name", o.name);
		j.addProperty("lat", o.lat);
		j.addProperty("lng", o.lng);
		j.addProperty("x", o.x);
		j.addProperty("y", o.y);
		j.add("data", o.data.deepCopy());
		j.addProperty("user", nick(o.author));
		j.addProperty("deleted", o.deleted);
		j.addProperty("spam_reports", o.spamBy.size());
		j.addProperty("updated_at", o.updatedAt);
		return j;
	}

	private Resp ugcChange(Req r, String op) {
		if (!validAppToken(r.p("token")))
			return status(401);
		Account u = user(r);
		if (u == null)
			return json(403, error("Log in first"));
		Ugc o = null;
		if (!op.equals("add")) {
			for (Ugc c : ugc)
				if (c.url.equals(r.p("url")))
					o = c;
			if (o == null)
				return json(404, error("Unknown object"));
		}
		JsonObject form = object(r.p("data"));
		boolean hasPosition = r.p("lat") != null && r.p("lng") != null;
		switch (op) {
		case "add":
			if (form == null || !hasPosition)
				return json(400, error("data, lat and lng are needed"));
			o = new Ugc();
			o.url = "ugc/" + (ugc.size() + 1);
			o.author = u.id;
			o.data = form;
			ugc.add(o);
			break;
		case "edit":
			if (form == null)
				return json(400, error("data is needed"));
			// the form of an existing object carries no kind of its own (-1): the object keeps its kind
			for (String k : new String[] { "id", "category" })
				if (form.has(k) && form.get(k).getAsInt() == -1 && o.data.has(k))
					form.add(k, o.data.get(k));
			o.data = form;
			break;
		case "move":
			if (!hasPosition)
				return json(400, error("lat and lng are needed"));
			if (!r.p("name", "").isEmpty())
				o.name = r.p("name");
			break;
		case "delete":
		case "undelete":
			o.deleted = op.equals("delete");
			break;
		case "suggest_spam":
			o.spamBy.add(u.id);
			break;
		default:
			return status(404);
		}
		if (hasPosition && !op.equals("delete") && !op.equals("undelete") && !op.equals("suggest_spam")) {
			o.lat = dbl(r.p("lat"), o.lat);
			o.lng = dbl(r.p("lng"), o.lng);
			o.x = (int) id(r.p("x", "-1"));
			o.y = (int) id(r.p("y", "-1"));
		}
		o.updatedAt = iso(System.currentTimeMillis());
		return json(200, json(o));
	}

	// ---- banners, pan photos, ski weather ----

	private Resp banner(Req r) {
		String session = r.cookies.get("banner_session");
		if (session == null)
			session = "s" + (++sessions) + sha("session:" + System.nanoTime()).substring(0, 8);
		String cookie = "banner_session=" + session + "; Path=/";
		Set<String> gone = dismissed.getOrDefault(session, Collections.emptySet());
		for (JsonElement e : banners) {
			JsonObject b = e.getAsJsonObject();
			if (b.has("appname") && !b.get("appname").getAsString().equals(r.p("appname")))
				continue;
			if (b.has("languages") && !b.getAsJsonArray("languages").contains(new JsonPrimitive(r.p("language", ""))))
				continue;
			if (gone.contains(b.get("id").getAsString()))
				continue;
			// a banner with a position is for boats within its radius (km) of it, on a sphere
			if (b.has("lat")) {
				if (r.p("lat") == null || r.p("long") == null)
					continue;
				double la1 = Math.toRadians(Double.parseDouble(r.p("lat"))), la2 = Math.toRadians(b.get("lat").getAsDouble());
				double dlo = Math.toRadians(Double.parseDouble(r.p("long")) - b.get("long").getAsDouble());
				double c = Math.sin(la1) * Math.sin(la2) + Math.cos(la1) * Math.cos(la2) * Math.cos(dlo);
				if (6371 * Math.acos(Math.max(-1, Math.min(1, c))) > b.get("radius_km").getAsDouble())
					continue;
			}
			return json(200, pick(b, "id", "title", "message", "link", "related_app_page")).header("Set-Cookie", cookie);
		}
		return status(204).header("Set-Cookie", cookie);
	}

	private Resp bannerEvent(Req r) {
		String id = r.seg(1), session = r.cookies.get("banner_session");
		boolean known = false;
		for (JsonElement e : banners)
			known |= e.getAsJsonObject().get("id").getAsString().equals(id);
		if (!known)
			return status(404);
		bannerEvents.add(new BannerEvent(r.method, id, session));
		if (r.method.equals("DELETE") && session != null)
			dismissed.computeIfAbsent(session, k -> new HashSet<>()).add(id);
		return json(200, new JsonObject());
	}

	private Resp panPhoto(Req r) throws IOException {
		if (!validAppToken(r.p("token")))
			return status(401);
		return file(new File(data, "pp"), r.seg(1), ".g1", "application/octet-stream");
	}

	/** The resorts of the data file, nearest to lat/long first. */
	private Resp skiWeather(Req r) throws IOException {
		File f = new File(data, "ski_weather.xml");
		if (!f.exists())
			return status(404);
		String xml = read(f);
		double lat = dbl(r.p("lat"), 0), lon = dbl(r.p("long"), 0);
		List<String> resorts = new ArrayList<>();
		Matcher m = RESORT.matcher(xml);
		int start = -1, end = 0;
		while (m.find()) {
			start = start < 0 ? m.start() : start;
			end = m.end();
			resorts.add(m.group());
		}
		if (start < 0)
			return text(200, "text/xml", xml);
		resorts.sort(Comparator.comparingDouble(s -> distance(lat, lon, dbl(tag(s, "latitude"), 0), dbl(tag(s, "longitude"), 0))));
		return text(200, "text/xml", xml.substring(0, start) + String.join("\n", resorts) + xml.substring(end));
	}

	private static String tag(String xml, String name) {
		Matcher m = Pattern.compile("<" + name + ">\\s*([^<]*?)\\s*</" + name + ">").matcher(xml);
		return m.find() ? m.group(1) : null;
	}

	private static Resp file(File dir, String name, String suffix, String type) throws IOException {
		if (!name.matches("[A-Za-z0-9_.-]+") || name.startsWith("."))
			return status(404);
		File f = new File(dir, name + suffix);
		return f.isFile() ? new Resp(200, type, Files.readAllBytes(f.toPath())) : status(404);
	}

	// ---- UDS ----

	/** Server time in seconds with two decimals, as the app sends dates back (%.2f). */
	private static double changeTime() {
		return Math.floor(System.currentTimeMillis() / 10.0) / 100.0;
	}

	private Resp uds(Req r, String op) {
		String token = r.p("token");
		Account u = user(r.p("usertoken"));
		if (!validAppToken(token) || u == null)
			return status(403);
		Map<String, UdsObject> objects = uds.computeIfAbsent(u.token, k -> new HashMap<>());
		switch (r.method + " " + op) {
		case "GET getlistofchanges": {
			double since = dbl(r.p("lastsynchdate"), 0), now = changeTime();
			JsonArray out = new JsonArray(), changes = new JsonArray();
			JsonObject date = new JsonObject();
			date.addProperty("lastsynchdate", now);
			out.add(date);
			for (UdsObject o : objects.values())
				if (o.changedAt() > since && !token.equals(o.device())) {
					JsonObject c = new JsonObject();
					c.addProperty("uuid", o.uuid());
					c.addProperty("type", o.type());
					c.addProperty("op", o.op());
					c.addProperty("modified_at", (long) o.modDate());
					changes.add(wrap("user_data_sync", c));
				}
			if (changes.size() > 0)
				out.add(changes);
			return json(200, out);
		}
		case "GET getobj": {
			UdsObject o = objects.get(r.p("uuid", ""));
			if (o == null)
				return status(404);
			JsonArray out = new JsonArray();
			out.add(property("uuid", o.uuid()));
			out.add(property("type", o.type()));
			out.add(property("op", o.op()));
			out.add(property("lastsynchdate", o.changedAt()));
			out.add(property("moddate", o.modDate()));
			JsonObject s = new JsonObject();
			s.addProperty("uuid", o.uuid());
			s.addProperty("modified_at", (long) o.modDate());
			s.addProperty("contents", o.contents());
			out.add(wrap("user_data_sync", s));
			return json(200, out);
		}
		case "POST synchobj": {
			String uuid = r.p("uuid", "");
			int type = (int) id(r.p("type", "")), sop = (int) id(r.p("op", ""));
			double modDate = dbl(r.p("moddate"), -1);
			if (uuid.isEmpty() || type < 1 || type > 4 || sop < 1 || sop > 3 || modDate < 0)
				return status(400);
			UdsObject old = objects.get(uuid);
			if (old != null && old.modDate() >= modDate)
				return status(204);
			String contents = sop == 3 ? (old == null ? "" : old.contents()) : new String(r.body, StandardCharsets.UTF_8);
			objects.put(uuid, new UdsObject(uuid, type, sop, modDate, contents, changeTime(), token));
			return status(200);
		}
		}
		return status(404);
	}

	// ---- news stand ----

	private Resp articles(Req r) throws IOException {
		String a = r.seg(1), m = r.method;
		long id = id(r.seg(2));
		int n = r.seg.size();
		if (m.equals("POST") && n == 3 && a.equals("rate"))
			return rate(r, id);
		if (m.equals("POST") && n == 3 && a.equals("review"))
			return review(r, id);
		if (!m.equals("GET"))
			return status(404);
		switch (a + "/" + n) {
		case "top/3":
			if (r.seg(2).equals("free"))
				return index(r, x -> true, false);
			break;
		case "category/3":
			return index(r, x -> x.has("category_id") && x.get("category_id").getAsLong() == id, false);
		case "magazine/3":
			return index(r, x -> x.has("magazine_id") && x.get("magazine_id").getAsLong() == id, false);
		case "article_near_location/2":
			return index(r, x -> true, true);
		case "search_keywords/2": {
			String[] words = r.p("query", "").toLowerCase(Locale.ROOT).trim().split("\\s+");
			return index(r, x -> {
				StringBuilder all = new StringBuilder();
				for (Map.Entry<String, JsonElement> e : pick(article(x.get("id").getAsLong(), null), "name", "author", "magazine", "summary", "keywords").entrySet())
					all.append(e.getValue().getAsString().toLowerCase(Locale.ROOT)).append(' ');
				for (String w : words)
					if (all.indexOf(w) < 0)
						return false;
				return true;
			}, false);
		}
		case "reviews_by_article/3":
			return reviewsPage(r, id);
		case "magazines/2": {
			if (!validAppToken(r.p("token")))
				return status(401);
			JsonArray out = new JsonArray();
			for (JsonObject g : magazines.values())
				out.add(wrap("article", pick(g, "id", "magazine_name", "publisher_logo_url")));
			return json(200, out);
		}
		case "categories/2": {
			if (!validAppToken(r.p("token")))
				return status(401);
			JsonArray out = new JsonArray();
			for (JsonElement c : categories)
				out.add(wrap("category", c.getAsJsonObject()));
			return tagged(r, json(200, out));
		}
		case "preloaded_article_list/2": {
			JsonArray out = new JsonArray();
			for (JsonObject x : articles.values())
				if (x.has("preloaded") && x.getAsJsonArray("preloaded").contains(new JsonPrimitive(r.p("app_name", "")))
						&& languageOk(x, r.all("languages[]")))
					out.add(wrap("article", article(x.get("id").getAsLong(), null)));
			return json(200, out);
		}
		case "article_by_id/3": {
			if (!articles.containsKey(id))
				return status(404);
			JsonObject o = new JsonObject();
			JsonArray list = new JsonArray();
			list.add(wrap("article", article(id, null)));
			o.add("articles", list);
			return json(200, o);
		}
		case "fetch_ndf/3": {
			if (!validAppToken(r.p("token")))
				return status(401);
			if (!articles.containsKey(id))
				return status(404);
			byte[] zip = zip(articleDirs.get(id));
			served.merge(id, 1, Integer::sum);
			return new Resp(200, "application/zip", zip);
		}
		}
		return status(404);
	}

	/** The article as index pages list it, with its counts; distance (nmi) from pos when given. */
	private JsonObject article(long id, double[] pos) {
		JsonObject base = articles.get(id), a = base.deepCopy();
		JsonObject g = base.has("magazine_id") ? magazines.get(base.get("magazine_id").getAsLong()) : null;
		if (g != null) {
			a.add("magazine", g.get("magazine_name"));
			a.add("publisher_logo_url", g.get("publisher_logo_url"));
		}
		Map<Integer, Integer> rs = rates.getOrDefault(id, Collections.emptyMap());
		a.addProperty("average_rating", rs.isEmpty() ? 0 : Math.round(rs.values().stream().mapToInt(Integer::intValue).average().orElse(0) * 10) / 10.0);
		a.addProperty("rating_count", rs.size());
		a.addProperty("reviews_count", reviews.stream().filter(v -> v.articleId() == id).count());
		a.addProperty("downloads", (base.has("downloads") ? base.get("downloads").getAsInt() : 0) + served.getOrDefault(id, 0));
		if (pos != null)
			a.addProperty("distance", Math.round(distance(pos[0], pos[1], base.get("lat").getAsDouble(), base.get("lng").getAsDouble()) * 100) / 100.0);
		return a;
	}

	/**
	 * languages[] holds active language ids, "all", and no_<code> for an excluded language; an
	 * article passes unless excluded, and when ids but no "all" are given it must have one of them.
	 */
	private boolean languageOk(JsonObject article, List<String> asked) {
		if (asked.isEmpty() || !article.has("language_id"))
			return true;
		String id = article.get("language_id").getAsString();
		for (JsonElement l : languages) {
			JsonObject o = l.getAsJsonObject();
			if (o.get("id").getAsString().equals(id) && o.has("code") && asked.contains("no_" + o.get("code").getAsString()))
				return false;
		}
		List<String> ids = new ArrayList<>(asked);
		ids.removeIf(s -> s.startsWith("no_"));
		return ids.isEmpty() || ids.contains("all") || ids.contains(id);
	}

	private Resp index(Req r, Predicate<JsonObject> filter, boolean near) {
		if (!validAppToken(r.p("token")))
			return status(401);
		double lat = dbl(r.p("lat"), -1), lon = dbl(r.p(near ? "lng" : "lon"), -1);
		double[] pos = lat == -1 && lon == -1 || r.p("lat") == null ? null : new double[] { lat, lon };
		double radius = dbl(r.p("radius"), -1);
		List<JsonObject> list = new ArrayList<>();
		for (JsonObject x : articles.values())
			if (filter.test(x) && languageOk(x, r.all("languages[]"))) {
				JsonObject a = article(x.get("id").getAsLong(), pos);
				if (!near || pos == null || radius <= 0 || a.get("distance").getAsDouble() <= radius)
					list.add(a);
			}
		String order = near ? "proximity" : r.p("order_by", "downloads");
		Comparator<JsonObject> byDownloads = Comparator.comparingInt((JsonObject a) -> -a.get("downloads").getAsInt());
		if (order.equals("proximity") && pos != null)
			list.sort(Comparator.comparingDouble(a -> a.get("distance").getAsDouble()));
		else if (order.equals("published_at"))
			list.sort(Comparator.comparing((JsonObject a) -> a.has("published_at") ? a.get("published_at").getAsString() : "").reversed());
		else
			list.sort(byDownloads);
		int page = Math.max(1, (int) id(r.p("page", "1"))), perPage = Math.max(1, (int) id(r.p("per_page", "25")));
		JsonObject o = new JsonObject();
		o.addProperty("total_objects", list.size());
		o.addProperty("page", page);
		o.addProperty("per_page", perPage);
		JsonArray out = new JsonArray();
		for (JsonObject a : slice(list, page, perPage))
			out.add(wrap("article", a));
		o.add("articles", out);
		return tagged(r, json(200, o));
	}

	private static <T> List<T> slice(List<T> list, int page, int perPage) {
		int from = (int) Math.min(list.size(), (long) (page - 1) * perPage);
		return list.subList(from, Math.min(list.size(), from + perPage));
	}

	private int rateOf(long articleId, int userId) {
		return rates.getOrDefault(articleId, Collections.emptyMap()).getOrDefault(userId, 0);
	}

	private Resp reviewsPage(Req r, long id) {
		if (!validAppToken(r.p("token")))
			return status(401);
		if (!articles.containsKey(id))
			return status(404);
		List<Review> list = reviews(id);
		Collections.reverse(list);
		JsonArray out = new JsonArray();
		for (Review v : slice(list, Math.max(1, (int) id(r.p("page", "1"))), Math.max(1, (int) id(r.p("per_page", "25"))))) {
			JsonObject p = new JsonObject();
			p.addProperty("title", v.title());
			p.addProperty("rate", v.rate());
			p.addProperty("updated_at", v.updatedAt());
			p.addProperty("nickname", v.nickname());
			p.addProperty("review", v.text());
			out.add(wrap("product_review", p));
		}
		JsonObject a = article(id, null), o = new JsonObject();
		o.add("reviews", out);
		o.addProperty("reviews_count", list.size());
		o.add("rating_count", a.get("rating_count"));
		o.add("avg_rating", a.get("average_rating"));
		return tagged(r, json(200, o));
	}

	private Resp rate(Req r, long id) {
		if (!validAppToken(r.p("token")))
			return status(401);
		Account u = user(r);
		if (u == null)
			return status(403);
		if (!articles.containsKey(id))
			return status(404);
		int rate = (int) id(r.p("rate", ""));
		if (rate < 1 || rate > 5)
			return json(400, error("rate must be 1 to 5"));
		rates.computeIfAbsent(id, k -> new HashMap<>()).put(u.id, rate);
		return json(200, pick(article(id, null), "average_rating", "rating_count"));
	}

	/** One review per user and article; the text is kept as sent (the app URL-decodes it when showing it). */
	private Resp review(Req r, long id) {
		Account u = user(r);
		if (u == null)
			return status(403);
		if (!articles.containsKey(id))
			return status(404);
		String text = r.p("review", ""), title = r.p("title", "");
		if (text.trim().isEmpty())
			return json(400, error("review is empty"));
		reviews.removeIf(v -> v.articleId() == id && v.userId() == u.id);
		reviews.add(new Review(id, u.id, null, title, text, 0, iso(System.currentTimeMillis())));
		return json(200, pick(article(id, null), "average_rating", "reviews_count"));
	}

	private static byte[] zip(File articleDir) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		Path root = articleDir.toPath();
		try (ZipOutputStream zip = new ZipOutputStream(bytes); Stream<Path> walk = Files.walk(root.resolve("toExp"))) {
			for (Path f : (Iterable<Path>) walk.filter(Files::isRegularFile).sorted()::iterator) {
				zip.putNextEntry(new ZipEntry(root.relativize(f).toString().replace(File.separatorChar, '/')));
				Files.copy(f, zip);
				zip.closeEntry();
			}
		}
		return bytes.toByteArray();
	}

	// ---- helpers ----

	/** A form without a charset may come as UTF-8 (pages) or ISO-8859-1 (the HTTP client's default). */
	private static String decode(String s, Charset cs) {
		try {
			String v = URLDecoder.decode(s, cs);
			return v.indexOf('\uFFFD') >= 0 && cs == StandardCharsets.UTF_8 ? URLDecoder.decode(s, StandardCharsets.ISO_8859_1) : v;
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	private static long id(String s) {
		try {
			return Long.parseLong(s.trim());
		} catch (RuntimeException e) {
			return -1;
		}
	}

	private static double dbl(String s, double def) {
		try {
			return Double.parseDouble(s.trim().replace(',', '.'));
		} catch (RuntimeException e) {
			return def;
		}
	}

	private static JsonObject object(String s) {
		try {
			JsonElement e = JsonParser.parseString(s);
			return e.isJsonObject() ? e.getAsJsonObject() : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static JsonObject wrap(String key, JsonElement value) {
		JsonObject o = new JsonObject();
		o.add(key, value);
		return o;
	}

	private static JsonObject property(String key, Number value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o;
	}

	private static JsonObject property(String key, String value) {
		JsonObject o = new JsonObject();
		o.addProperty(key, value);
		return o;
	}

	private static JsonObject pick(JsonObject from, String... keys) {
		JsonObject o = new JsonObject();
		for (String k : keys)
			if (from.has(k))
				o.add(k, from.get(k));
		return o;
	}

	private static JsonObject error(String message) {
		return property("error", message);
	}

	private static double distance(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1), dLon = Math.toRadians(lon2 - lon1);
		double h = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 2 * EARTH_NMI * Math.asin(Math.min(1, Math.sqrt(h)));
	}

	private static String iso(long millis) {
		SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		f.setTimeZone(TimeZone.getTimeZone("UTC"));
		return f.format(new Date(millis));
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String read(File f) throws IOException {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
	}

	private static String sha(String s) {
		try {
			StringBuilder h = new StringBuilder();
			for (byte b : MessageDigest.getInstance("SHA-256").digest(s.getBytes(StandardCharsets.UTF_8)))
				h.append(String.format("%02x", b));
			return h.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
