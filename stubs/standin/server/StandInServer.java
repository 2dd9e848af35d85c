/*
 * Stand-in for the app's outside servers (content server, ratings, login check, country list,
 * exchange rates, location sharing, weather): a small local HTTP server, not the real services.
 * The app reaches it through the JVM proxy settings (setAsProxy), so its URLs stay as written and
 * each request is routed by its host and path.
 */
package standin.server;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer implements HttpHandler {
	private static final List<String> CURRENCIES = Arrays.asList("EUR", "PLN", "USD", "GBP", "CZK");
	private static final double[] PER_EUR = { 1, 4.3, 1.08, 0.86, 25.2 };

	private final HttpServer server;
	private final ExecutorService executor;
	private final GuideStore guides = new GuideStore();
	// session -> user -> locations ("lat;lng")
	private final Map<String, Map<String, List<String>>> sessions = new HashMap<String, Map<String, List<String>>>();

	private StandInServer(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		executor = Executors.newCachedThreadPool(new ThreadFactory() {
			@Override
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in server");
				t.setDaemon(true);
				return t;
			}
		});
		server.setExecutor(executor);
		server.createContext("/", this);
		server.start();
	}

	/** Starts the server on port (0: any free port). */
	public static StandInServer start(int port) throws IOException {
		return new StandInServer(port);
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** Sends this JVM's plain HTTP through the server. */
	public StandInServer setAsProxy() {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(getPort()));
		System.clearProperty("http.nonProxyHosts");
		return this;
	}

	public static void main(String[] args) throws IOException {
		System.out.println(start(args.length > 0 ? Integer.parseInt(args[0]) : 0).getPort());
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			URI uri = ex.getRequestURI();
			String host = uri.getHost();
			if (host == null) {
				host = ex.getRequestHeaders().getFirst("Host");
				host = host == null ? "" : host.replaceFirst(":\\d+$", "");
			}
			Map<String, String> q = new HashMap<String, String>();
			if (uri.getRawQuery() != null) {
				for (String p : uri.getRawQuery().split("&")) {
					int i = p.indexOf('=');
					q.put(URLDecoder.decode(i < 0 ? p : p.substring(0, i), "UTF-8"), i < 0 ? "" : URLDecoder.decode(p.substring(i + 1), "UTF-8"));
				}
			}
			route(ex, host.toLowerCase(Locale.US), uri.getPath(), q);
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", e.toString().getBytes("UTF-8"));
		}
	}

	private void route(HttpExchange ex, String host, String path, Map<String, String> q) throws Exception {
		byte[] data = null;
		if (host.equals("content-host.example")) {
			if (path.startsWith("/cache/") && path.endsWith(".xml")) {
				String key = path.substring(7, path.length() - 4);
				xml(ex, guides.listing(key.equals("all") ? null : key, null));
				return;
			} else if (path.equals("/ContentServer.aspx") && q.containsKey("list")) {
				String[] user = user(q.get("user"), q.get("password"));
				if (user == null)
					xml(ex, GuideStore.XML_HEAD + "<GuidesList state=\"failed\"></GuidesList>");
				else
					xml(ex, guides.listing(q.get("country") == null ? null : GuideStore.key(q.get("country")),
							Arrays.asList(user.length > 2 ? user[2].split(",") : new String[0])));
				return;
			} else if (path.startsWith("/deploy/") && path.endsWith(".zip")) {
				data = guides.zip(path.substring(8, path.length() - 4));
				if (data != null) {
					send(ex, 200, "application/zip", data);
					return;
				}
			} else if (path.startsWith("/flags/")) {
				send(ex, 200, "image/png", flag(path.substring(7)));
				return;
			}
		} else if (host.equals("guide-images.example") && path.startsWith("/images/")) {
			data = guides.image(path.substring(8));
			if (data != null) {
				send(ex, 200, path.endsWith(".png") ? "image/png" : "image/jpeg", data);
				return;
			}
		} else if (host.equals("server.example") && path.equals("/ContentServer.aspx")) {
			if (q.containsKey("listRatings")) {
				xml(ex, guides.ratings(q.get("listRatings")));
				return;
			} else if (q.containsKey("updateRating")) {
				text(ex, String.valueOf(guides.rate(q.get("updateRating"), q.get("poi"), Double.parseDouble(q.get("rating")))));
				return;
			} else if (q.containsKey("verifyUser")) {
				text(ex, user(q.get("verifyUser"), q.get("password")) == null ? "FAILED" : "OK");
				return;
			} else if (q.containsKey("listCountries")) {
				xml(ex, guides.countries());
				return;
			} else if (q.containsKey("shareLocation")) {
				xml(ex, share(q.get("shareLocation"), q.get("user"), q.get("location"), "true".equals(q.get("path"))));
				return;
			}
		} else if (host.equals("server.example") && path.equals("/RegisterUser.aspx")) {
			send(ex, 200, "text/html; charset=utf-8", ("<html><head><title>Register</title></head><body><h1>Register</h1>"
					+ "<p>Accounts are made by the server's administrator. Ask for a user name and password.</p></body></html>").getBytes("UTF-8"));
			return;
		} else if (host.equals("rates.example") && path.equals("/rates")) {
			xml(ex, rates(q.get("from"), q.get("to")));
			return;
		} else if (host.equals("api.worldweatheronline.com") && path.equals("/free/v1/weather.ashx")) {
			xml(ex, weather());
			return;
		} else if (host.equals("www.worldweatheronline.com") && path.startsWith("/images/") && path.endsWith(".png")) {
			// the forecast's weatherIconUrl, which the app downloads
			send(ex, 200, "image/png", png(64, 64, path.hashCode()));
			return;
		}
		send(ex, 404, "text/plain", "Not found".getBytes("UTF-8"));
	}

	/** The users file line of a user whose password hash matches, or null. */
	private String[] user(String name, String passwordHash) throws Exception {
		File f = new File(System.getProperty("standin.users", "stubs/server/users.txt"));
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
			String[] p = line.trim().split(":", 3);
			if (p.length >= 2 && p[0].equals(name) && encryptString(p[1]).equals(passwordHash))
				return p;
		}
		return null;
	}

	/** As the app's encryptString: lower-case hex of the SHA-1 of the UTF-8 password. */
	static String encryptString(String s) throws Exception {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(s.getBytes("UTF-8")))
			sb.append(String.format("%02x", b & 0xff));
		return sb.toString();
	}

	private synchronized String share(String session, String user, String location, boolean path) {
		Map<String, List<String>> users = sessions.get(session);
		if (users == null)
			sessions.put(session, users = new LinkedHashMap<String, List<String>>());
		if (user != null && user.length() > 0) {
			List<String> locs = users.get(user);
			if (locs == null)
				users.put(user, locs = new ArrayList<String>());
			if (!path)
				locs.clear();
			locs.add(location);
		}
		StringBuilder sb = new StringBuilder(GuideStore.XML_HEAD).append("<SharedLocations>");
		for (Map.Entry<String, List<String>> e : users.entrySet()) {
			sb.append("<User id=\"").append(GuideStore.esc(e.getKey())).append("\">");
			for (String loc : e.getValue())
				sb.append(GuideStore.tag("Location", loc));
			sb.append("</User>");
		}
		return sb.append("</SharedLocations>").toString();
	}

	private String rates(String from, String to) {
		StringBuilder sb = new StringBuilder(GuideStore.XML_HEAD).append("<query><results>");
		int f = CURRENCIES.indexOf(String.valueOf(from).toUpperCase(Locale.US));
		int t = CURRENCIES.indexOf(String.valueOf(to).toUpperCase(Locale.US));
		if (f >= 0 && t >= 0) {
			sb.append(rate(CURRENCIES.get(f), CURRENCIES.get(t), PER_EUR[t] / PER_EUR[f]));
			sb.append(rate(CURRENCIES.get(t), CURRENCIES.get(f), PER_EUR[f] / PER_EUR[t]));
		}
		return sb.append("</results></query>").toString();
	}

	private String rate(String from, String to, double rate) {
		Date now = new Date();
		return "<rate id=\"" + from + to + "\">" + GuideStore.tag("Name", from + "/" + to)
				+ GuideStore.tag("Rate", String.format(Locale.US, "%.4f", rate))
				+ GuideStore.tag("Date", new SimpleDateFormat("M/d/yyyy", Locale.US).format(now))
				+ GuideStore.tag("Time", new SimpleDateFormat("h:mma", Locale.US).format(now).toLowerCase(Locale.US))
				+ GuideStore.tag("Ask", String.format(Locale.US, "%.4f", rate * 1.002))
				+ GuideStore.tag("Bid", String.format(Locale.US, "%.4f", rate * 0.998)) + "</rate>";
	}

	/** The forecast data file with its dates set to today and the following days. */
	private String weather() throws IOException {
		String xml = new String(Files.readAllBytes(new File(System.getProperty("standin.weather", "stubs/server/weather.xml")).toPath()), "UTF-8");
		Matcher m = Pattern.compile("<date>[^<]*</date>").matcher(xml);
		Calendar day = Calendar.getInstance();
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, "<date>" + new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(day.getTime()) + "</date>");
			day.add(Calendar.DATE, 1);
		}
		m.appendTail(sb);
		return sb.toString();
	}

	/** A flag PNG from the bundled flags48 zip, or a generated placeholder. */
	private byte[] flag(String name) throws IOException {
		File zip = new File(System.getProperty("standin.flags", "src/main/res/raw/flags48.zip"));
		if (zip.isFile()) {
			ZipInputStream zis = new ZipInputStream(new FileInputStream(zip));
			try {
				for (ZipEntry e; (e = zis.getNextEntry()) != null;) {
					if (e.getName().equals(name) || e.getName().endsWith("/" + name))
						return GuideStore.readAll(zis);
				}
			} finally {
				zis.close();
			}
		}
		return png(48, 32, name.hashCode());
	}

	/** A small RGB PNG of three horizontal bands whose colours come from seed. */
	static byte[] png(int w, int h, int seed) throws IOException {
		ByteArrayOutputStream raw = new ByteArrayOutputStream();
		for (int y = 0; y < h; y++) {
			int c = Integer.rotateLeft(seed, y * 3 / h * 11) | 0x202020;
			raw.write(0);
			for (int x = 0; x < w; x++) {
				raw.write(c >> 16);
				raw.write(c >> 8);
				raw.write(c);
			}
		}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		DeflaterOutputStream dos = new DeflaterOutputStream(z);
		dos.write(raw.toByteArray());
		dos.close();
		ByteArrayOutputStream header = new ByteArrayOutputStream();
		DataOutputStream hd = new DataOutputStream(header);
		hd.writeInt(w);
		hd.writeInt(h);
		hd.write(new byte[] { 8, 2, 0, 0, 0 });
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		chunk(out, "IHDR", header.toByteArray());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
		DataOutputStream dos = new DataOutputStream(out);
		CRC32 crc = new CRC32();
		crc.update(type.getBytes("US-ASCII"));
		crc.update(data);
		dos.writeInt(data.length);
		dos.writeBytes(type);
		dos.write(data);
		dos.writeInt((int) crc.getValue());
	}

	private static void xml(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/xml; charset=utf-8", body.getBytes("UTF-8"));
	}

	private static void text(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/plain; charset=utf-8", body.getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
