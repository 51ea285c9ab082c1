/*
 * Stand-in for the music pool's web service (WebService.BASE_URL and the download and preview
 * URLs it hands out), which cannot be had here. It serves the protocol the app's code uses on
 * 127.0.0.1, computing every answer from the tracks and users in stubs/pool/pool.json and from
 * the request: logins, tokens and devices, search with paging, charts, new releases, updates,
 * stats, queue, votes, details and downloads with their ERROR replies. Release and update dates
 * are kept as days before today. The app is pointed at it by the system property
 * torsanex.base_url. Downloads are served over HTTPS on a second port, with a certificate for
 * 127.0.0.1 that keytool makes at the first start and that shared() has this JVM trust.
 * Run alone: java stubs.PoolServer [port].
 */
package stubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.UUID;
import java.util.stream.Collectors;

/**
 * Each exchange goes through handle, which takes this instance's lock and sends paths under /dl/
 * to download, paths under /preview/ to audio, and anything else to answer, using the raw query
 * string as the call name; a null reply becomes a 404. Login keeps the first device it sees for
 * each username and returns a status: 0 for that device, 1 when it is first registered, 2 for
 * another device, 3 for a non-member, 5 for a wrong password and 6 for an unknown user. Statuses
 * up to 3 also get a new token, and that user's earlier tokens are dropped. Each download raises
 * both the user's count and the track's downloads field, so later charts and related-track ranks
 * can change. Ports stay 0 until start runs, so baseUrl and the URLs handed out need start first.
 */
public class PoolServer {
	public static final String BASE_URL_PROPERTY = "torsanex.base_url";
	static final String DATA_FILE = "stubs/pool/pool.json";
	static final int PAGE_SIZE = 50;
	static final List<String> CATEGORY_KEYS = Arrays.asList("cd", "ca", "ch", "ce", "cp", "cr", "co", "cu", "cn");
	static final String[][] VERSION_FLAGS = { { "Main", "cm" }, { "Clean", "cc" }, { "Dirty", "cd" },
			{ "Instrumental", "ci" }, { "Acapella", "ca" }, { "Intro", "cn" } };
	static final Map<String, Integer> CHART_DAYS = Map.of("1W", 7, "2W", 14, "1M", 30, "3M", 90, "1Y", 365);

	private static PoolServer shared;
	private static File keyStore;
	private static final String KEY_STORE_PASSWORD = "stand-in";

	private final Map<Integer, JsonObject> tracks = new LinkedHashMap<>();
	private final Map<String, JsonObject> users = new HashMap<>();
	/** token -> {username, device} */
	private final Map<String, String[]> tokens = new HashMap<>();
	/** username -> the one device registered for it */
	private final Map<String, String> devices = new HashMap<>();
	private final Map<String, Integer> userDownloads = new HashMap<>();
	public final Map<String, List<Integer>> queues = new HashMap<>();
	/** "username track opinion" for each vote */
	public final List<String> votes = new ArrayList<>();
	/** "call params" for each request, in order */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	private final LocalDate today = LocalDate.now();
	private HttpServer server;
	private HttpsServer secureServer;
	private int port;
	private int securePort;

	public PoolServer() throws IOException {
		try (Reader reader = Files.newBufferedReader(Paths.get(DATA_FILE))) {
			JsonObject data = JsonParser.parseReader(reader).getAsJsonObject();
			for (JsonElement e : data.getAsJsonArray("tracks")) {
				tracks.put(e.getAsJsonObject().get("id").getAsInt(), e.getAsJsonObject());
			}
			for (JsonElement e : data.getAsJsonArray("users")) {
				users.put(e.getAsJsonObject().get("username").getAsString(), e.getAsJsonObject());
			}
		}
	}

	/** The one server of this JVM, started on a free port, with the app pointed at it. */
	public static synchronized PoolServer shared() throws IOException {
		if (shared == null) {
			shared = new PoolServer();
			shared.start(0);
			System.setProperty(BASE_URL_PROPERTY, shared.baseUrl());
			System.setProperty("javax.net.ssl.trustStore", keyStore.getPath());
			System.setProperty("javax.net.ssl.trustStorePassword", KEY_STORE_PASSWORD);
			System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		}
		return shared;
	}

	public static void main(String[] args) throws IOException {
		PoolServer pool = new PoolServer();
		pool.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Music pool stand-in at " + pool.baseUrl());
	}

	/** Starts listening; port 0 takes a free port the first time and the same one again after stop. */
	public synchronized void start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port != 0 ? port : this.port), 0);
		server.createContext("/", this::handle);
		server.start();
		this.port = server.getAddress().getPort();
		secureServer = HttpsServer.create(new InetSocketAddress("127.0.0.1", securePort), 0);
		secureServer.setHttpsConfigurator(new HttpsConfigurator(tls()));
		secureServer.createContext("/", this::handle);
		secureServer.start();
		this.securePort = secureServer.getAddress().getPort();
	}

	public synchronized void stop() {
		server.stop(0);
		secureServer.stop(0);
	}

	/** TLS with a key pair for 127.0.0.1, which keytool makes once a JVM. */
	private static synchronized SSLContext tls() throws IOException {
		try {
			if (keyStore == null) {
				File file = File.createTempFile("pool", ".p12");
				file.delete();
				Process keytool = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
						"-genkeypair", "-alias", "pool", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=127.0.0.1",
						"-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12", "-keystore", file.getPath(),
						"-storepass", KEY_STORE_PASSWORD, "-keypass", KEY_STORE_PASSWORD).inheritIO().start();
				if (keytool.waitFor() != 0) {
					throw new IOException("keytool failed");
				}
				file.deleteOnExit();
				keyStore = file;
			}
			KeyStore keys = KeyStore.getInstance("PKCS12");
			try (InputStream in = new FileInputStream(keyStore)) {
				keys.load(in, KEY_STORE_PASSWORD.toCharArray());
			}
			KeyManagerFactory keyManagers = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			keyManagers.init(keys, KEY_STORE_PASSWORD.toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
			tls.init(keyManagers.getKeyManagers(), null, null);
			return tls;
		} catch (GeneralSecurityException | InterruptedException e) {
			throw new IOException(e);
		}
	}

	public String address() {
		return "127.0.0.1:" + port;
	}

	/** Where downloads are served, over HTTPS. */
	public String secureAddress() {
		return "127.0.0.1:" + securePort;
	}

	public String baseUrl() {
		return "http://" + address() + "/ws.aspx";
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		Map<String, String> form = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
		String[] parts = path.split("/");
		byte[] reply;
		String type = "application/json; charset=utf-8";
		synchronized (this) {
			if (path.startsWith("/dl/") && parts.length == 4) {
				requests.add("download " + parts[2] + "/" + parts[3]);
				reply = download(Integer.parseInt(parts[2]), Integer.parseInt(parts[3]), form.get("s"), form.get("d"));
				type = "audio/mpeg";
			} else if (path.startsWith("/preview/")) {
				JsonObject track = tracks.get(Integer.parseInt(parts[2].replace(".mp3", "")));
				reply = track == null ? null : audio(track, "Preview");
				type = "audio/mpeg";
			} else {
				String call = exchange.getRequestURI().getRawQuery();
				requests.add(call + " " + new TreeSet<>(form.entrySet().stream()
						.map(Map.Entry::toString).collect(Collectors.toList())));
				JsonElement json = answer(call, form);
				reply = json == null ? null : json.toString().getBytes(StandardCharsets.UTF_8);
			}
		}
		if (reply == null) {
			exchange.sendResponseHeaders(404, -1);
		} else {
			exchange.getResponseHeaders().set("Content-Type", type);
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		}
		exchange.close();
	}

	static Map<String, String> parseForm(String body) {
		Map<String, String> form = new HashMap<>();
		for (String pair : body.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return form;
	}

	public JsonElement answer(String call, Map<String, String> form) {
		switch (String.valueOf(call)) {
		case "authlogin":
			return login(form.get("u"), form.get("p"), form.get("d"));
		case "authval": {
			String[] issued = tokens.get(form.get("t"));
			boolean valid = issued != null && issued[1].equals(form.get("d"));
			JsonObject reply = new JsonObject();
			reply.addProperty("v", valid ? "1" : "0");
			reply.addProperty("d", valid && mayDownload(issued[0]) ? "1" : "0");
			return reply;
		}
		case "queue":
			return status(queue(form.get("t"), form.get("r")));
		case "review":
			return status(review(form.get("t"), form.get("r"), form.get("e")));
		case "stats": {
			JsonObject reply = new JsonObject();
			reply.addProperty("a", tracks.size());
			reply.addProperty("w", tracks.values().stream().filter(t -> days(t, "releasedDaysAgo") < 7).count());
			reply.addProperty("u", tracks.values().stream().filter(t -> days(t, "updatedDaysAgo") < 7).count());
			return reply;
		}
		case "charts":
			return summaries(chart(form.get("t")));
		case "updates":
			return summaries(tracks.values().stream().filter(t -> t.has("updatedDaysAgo"))
					.sorted(Comparator.comparingInt((JsonObject t) -> days(t, "updatedDaysAgo")).thenComparingInt(PoolServer::id))
					.collect(Collectors.toList()));
		case "newrel":
			return newReleases();
		case "search":
			return summaries(search(form));
		case "detail": {
			JsonObject track = tracks.get(parseInt(form.get("r")));
			if (track == null) {
				return null;
			}
			JsonObject reply = full(track, form.get("t"));
			reply.remove("id");
			return reply;
		}
		case "pload": {
			JsonArray reply = new JsonArray();
			for (String id : String.valueOf(form.get("r")).split(",")) {
				JsonObject track = tracks.get(parseInt(id));
				if (track != null) {
					JsonObject wrapper = new JsonObject();
					wrapper.add("rd", full(track, null));
					reply.add(wrapper);
				}
			}
			return reply;
		}
		default:
			return null;
		}
	}

	public JsonObject login(String username, String password, String device) {
		JsonObject reply = new JsonObject();
		JsonObject user = username == null ? null : users.get(username);
		int status;
		if (user == null) {
			status = 6;
		} else if (!user.get("password").getAsString().equals(password)) {
			status = 5;
		} else if (!user.get("poolMember").getAsBoolean()) {
			status = 3;
		} else if (!devices.containsKey(username)) {
			devices.put(username, device);
			status = 1;
		} else {
			status = devices.get(username).equals(device) ? 0 : 2;
		}
		reply.addProperty("s", status);
		if (status <= 3) {
			// a new login ends the user's earlier tokens
			tokens.values().removeIf(issued -> issued[0].equals(username));
			String token = UUID.randomUUID().toString();
			tokens.put(token, new String[] { username, device });
			reply.addProperty("t", token);
			reply.addProperty("d", mayDownload(username) ? "1" : "0");
		}
		return reply;
	}

	private String userOf(String token) {
		String[] issued = token == null ? null : tokens.get(token);
		return issued == null ? null : issued[0];
	}

	private boolean mayDownload(String username) {
		return users.get(username).get("downloads").getAsBoolean();
	}

	private boolean atDownloadLimit(String username) {
		return userDownloads.getOrDefault(username, 0) >= users.get(username).get("downloadLimit").getAsInt();
	}

	/** 0 on success, 1 for a token it did not issue, 2 for an unknown track */
	int queue(String token, String trackId) {
		String user = userOf(token);
		if (user == null) {
			return 1;
		}
		if (!tracks.containsKey(parseInt(trackId))) {
			return 2;
		}
		queues.computeIfAbsent(user, u -> new ArrayList<>()).add(parseInt(trackId));
		return 0;
	}

	/** 0 on success, 1 for a token it did not issue, 2 for an unknown track or opinion */
	int review(String token, String trackId, String opinion) {
		String user = userOf(token);
		if (user == null) {
			return 1;
		}
		if (!tracks.containsKey(parseInt(trackId)) || !("l".equals(opinion) || "e".equals(opinion))) {
			return 2;
		}
		votes.add(user + " " + parseInt(trackId) + " " + opinion);
		return 0;
	}

	private static JsonObject status(int status) {
		JsonObject reply = new JsonObject();
		reply.addProperty("s", status);
		return reply;
	}

	/** Tracks released within the key's period (all for "A"), most downloaded first. */
	public List<JsonObject> chart(String key) {
		Integer period = CHART_DAYS.get(key);
		if (period == null && !"A".equals(key)) {
			return new ArrayList<>();
		}
		return tracks.values().stream().filter(t -> period == null || days(t, "releasedDaysAgo") <= period)
				.sorted(Comparator.comparingInt((JsonObject t) -> -t.get("downloads").getAsInt()).thenComparingInt(PoolServer::id))
				.collect(Collectors.toList());
	}

	private JsonArray newReleases() {
		DateTimeFormatter format = DateTimeFormatter.ofPattern("MM/dd/yyyy");
		TreeSet<Integer> releaseDays = tracks.values().stream().map(t -> days(t, "releasedDaysAgo"))
				.collect(Collectors.toCollection(TreeSet::new));
		JsonArray reply = new JsonArray();
		for (int day : releaseDays.stream().limit(7).collect(Collectors.toList())) {
			JsonObject entry = new JsonObject();
			entry.addProperty("d", today.minusDays(day).format(format));
			entry.add("r", summaries(tracks.values().stream().filter(t -> days(t, "releasedDaysAgo") == day)
					.collect(Collectors.toList())));
			reply.add(entry);
		}
		return reply;
	}

	/** Every word in artist, title or featuring, a chosen category, BPM within sb..eb, newest first, page p. */
	List<JsonObject> search(Map<String, String> form) {
		List<String> words = Arrays.stream(String.valueOf(form.getOrDefault("s", "")).toLowerCase().split("\\s+"))
				.filter(w -> !w.isEmpty()).collect(Collectors.toList());
		double lower = parseInt(form.get("sb"));
		double upper = parseInt(form.get("eb"));
		List<JsonObject> found = tracks.values().stream().filter(t -> {
			String text = (t.get("artist").getAsString() + " " + t.get("title").getAsString() + " "
					+ t.get("featuring").getAsString()).toLowerCase();
			double bpm = t.get("bpm").getAsDouble();
			return words.stream().allMatch(text::contains) && "1".equals(form.get(t.get("category").getAsString()))
					&& bpm >= lower && bpm <= upper;
		}).sorted(Comparator.comparingInt((JsonObject t) -> days(t, "releasedDaysAgo")).thenComparingInt(PoolServer::id))
				.collect(Collectors.toList());
		int page = Math.max(1, parseInt(form.get("p")));
		int from = Math.min(found.size(), (page - 1) * PAGE_SIZE);
		return found.subList(from, Math.min(found.size(), from + PAGE_SIZE));
	}

	private JsonArray summaries(List<JsonObject> list) {
		JsonArray array = new JsonArray();
		list.forEach(t -> array.add(summary(t)));
		return array;
	}

	private JsonObject summary(JsonObject track) {
		JsonObject o = new JsonObject();
		o.addProperty("id", id(track));
		o.addProperty("a", track.get("artist").getAsString());
		o.addProperty("t", track.get("title").getAsString());
		o.addProperty("b", track.get("bpm").getAsDouble());
		o.addProperty("f", track.get("featuring").getAsString());
		if (track.has("updatedDaysAgo")) {
			long noon = today.minusDays(days(track, "updatedDaysAgo")).atTime(12, 0).atZone(ZoneId.systemDefault()).toEpochSecond();
			o.addProperty("z", noon);
			o.addProperty("o", track.get("changes").getAsString());
		}
		return o;
	}

	/** A track with its versions, preview and related tracks; "m" tells a user at the download limit. */
	private JsonObject full(JsonObject track, String token) {
		JsonObject o = summary(track);
		List<String> types = new ArrayList<>();
		track.getAsJsonArray("versions").forEach(v -> types.add(v.getAsString()));
		for (String[] flag : VERSION_FLAGS) {
			o.addProperty(flag[1], types.contains(flag[0]) ? "1" : "0");
		}
		if (track.has("description")) {
			o.addProperty("d", track.get("description").getAsString());
		}
		o.addProperty("pr", address() + "/preview/" + id(track) + ".mp3");
		String user = userOf(token);
		boolean atLimit = user != null && atDownloadLimit(user);
		JsonArray versions = new JsonArray();
		for (int i = 0; i < types.size(); i++) {
			JsonObject version = new JsonObject();
			version.addProperty("t", types.get(i));
			version.addProperty("m", atLimit ? "1" : "0");
			version.addProperty("u", secureAddress() + "/dl/" + id(track) + "/" + i);
			versions.add(version);
		}
		o.add("tr", versions);
		List<JsonObject> allTime = chart("A");
		JsonArray related = new JsonArray();
		for (JsonElement r : track.getAsJsonArray("related")) {
			JsonObject other = tracks.get(r.getAsInt());
			int rank = allTime.indexOf(other) + 1;
			JsonObject entry = new JsonObject();
			entry.addProperty("r", id(other));
			entry.addProperty("t", other.get("title").getAsString());
			entry.addProperty("a", other.get("artist").getAsString());
			entry.addProperty("k", rank <= 25 ? rank : 100);
			related.add(entry);
		}
		o.add("r", related);
		return o;
	}

	byte[] download(int trackId, int versionIndex, String token, String device) {
		String[] issued = token == null ? null : tokens.get(token);
		if (issued == null || !issued[1].equals(device)) {
			return "ERROR: DEVTOKEN".getBytes(StandardCharsets.UTF_8);
		}
		String user = issued[0];
		if (!mayDownload(user)) {
			return "ERROR: SUB".getBytes(StandardCharsets.UTF_8);
		}
		if (atDownloadLimit(user)) {
			return "ERROR: MAX".getBytes(StandardCharsets.UTF_8);
		}
		JsonObject track = tracks.get(trackId);
		if (track == null || versionIndex < 0 || versionIndex >= track.getAsJsonArray("versions").size()) {
			return "ERROR: FILE".getBytes(StandardCharsets.UTF_8);
		}
		userDownloads.merge(user, 1, Integer::sum);
		track.addProperty("downloads", track.get("downloads").getAsInt() + 1);
		return audio(trackId, versionIndex);
	}

	/** The placeholder bytes served for a version of a track. */
	public byte[] audio(int trackId, int versionIndex) {
		JsonObject track = tracks.get(trackId);
		return audio(track, track.getAsJsonArray("versions").get(versionIndex).getAsString());
	}

	private static byte[] audio(JsonObject track, String type) {
		byte[] line = ("TorsaNex stand-in audio " + id(track) + ": " + track.get("artist").getAsString() + " - "
				+ track.get("title").getAsString() + " (" + type + ")\n").getBytes(StandardCharsets.UTF_8);
		byte[] data = new byte[120 * 1024 + (id(track) % 10) * 4096 + type.length() * 100];
		for (int i = 0; i < data.length; i++) {
			data[i] = line[i % line.length];
		}
		return data;
	}

	private static int id(JsonObject track) {
		return track.get("id").getAsInt();
	}

	private static int days(JsonObject track, String field) {
		return track.has(field) ? track.get(field).getAsInt() : Integer.MAX_VALUE;
	}

	private static int parseInt(String value) {
		try {
			return Integer.parseInt(value.trim());
		} catch (RuntimeException e) {
			return 0;
		}
	}
}
