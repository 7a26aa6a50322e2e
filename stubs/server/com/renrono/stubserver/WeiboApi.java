// Stand-in for the Sina Weibo open API (https://api.weibo.com/2/), which cannot be had: users/show.json
// (ActivityWBLogin reads the signed-in user's profile), statuses/update.json and statuses/upload.json
// (the Weibo shares). An HTTPS server on the JDK's HttpsServer, reached with the app's URLs unchanged: the
// test JVM maps api.weibo.com to 127.0.0.1 (-Djdk.net.hosts.file=stubs/host/hosts) and trusts the
// certificate of the key store the build makes (target/weibo-stand-in.p12, its javax.net.ssl.trustStore).
// It checks the app key (source) and the access token: a token of the shape the Weibo SDK stand-in
// (SsoHandler) issues is bound to the uid it is first shown with; the statuses posted are kept.
//
// Settings (system property, else environment variable):
//   stub.weibo.keystore / STUB_WEIBO_KEYSTORE  PKCS12 key store with the api.weibo.com key (default: javax.net.ssl.trustStore; none: not started)
//   stub.weibo.storepass / STUB_WEIBO_STOREPASS  its password (default: javax.net.ssl.trustStorePassword)
//   stub.weibo.port / STUB_WEIBO_PORT          port (default 443)
package com.renrono.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class WeiboApi {

	/** A status as posted; pic holds the uploaded picture (statuses/upload.json), else null. */
	public static final class Status {
		public final long id;
		public final String uid;
		public final String text;
		public final byte[] pic;
		public final Date created = new Date();

		Status(long id, String uid, String text, byte[] pic) {
			this.id = id;
			this.uid = uid;
			this.text = text;
			this.pic = pic;
		}
	}

	/** An answer with an HTTP status other than 200: {"error","error_code","request"}. */
	private static final class WeiboError extends RuntimeException {
		final int status, code;

		WeiboError(int status, int code, String message) {
			super(message);
			this.status = status;
			this.code = code;
		}
	}

	private static final Map<String, String> TOKENS = new HashMap<String, String>(); // access token -> uid
	private static final List<Status> STATUSES = new ArrayList<Status>();
	private static long nextStatus = 4000000000000000L;
	private static HttpsServer server;

	private WeiboApi() {
	}

	/** Starts the server once per JVM when a key store is configured; a port taken by another stand-in is left to it. */
	static synchronized void start() {
		String keystore = StubServer.setting("stub.weibo.keystore", "STUB_WEIBO_KEYSTORE", System.getProperty("javax.net.ssl.trustStore"));
		if (server != null || keystore == null)
			return;
		String pass = StubServer.setting("stub.weibo.storepass", "STUB_WEIBO_STOREPASS", System.getProperty("javax.net.ssl.trustStorePassword", ""));
		int port = Integer.parseInt(StubServer.setting("stub.weibo.port", "STUB_WEIBO_PORT", "443"));
		try (InputStream in = new FileInputStream(keystore)) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(in, pass.toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
			kmf.init(ks, pass.toCharArray());
			SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
			ssl.init(kmf.getKeyManagers(), null, null);
			HttpsServer s = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 20);
			s.setHttpsConfigurator(new HttpsConfigurator(ssl));
			s.setExecutor(Executors.newCachedThreadPool());
			s.createContext("/2/", WeiboApi::exchange);
			s.start();
			server = s;
			StubServer.log("Weibo API stand-in at https://api.weibo.com:" + port + "/2/");
		} catch (java.net.BindException e) {
			StubServer.log("Weibo API stand-in: port " + port + " is taken (another stand-in answers there)");
		} catch (Exception e) {
			StubServer.log("Weibo API stand-in not started: " + e);
		}
	}

	/** The statuses posted so far, oldest first; for tests. */
	public static synchronized List<Status> statuses() {
		return new ArrayList<Status>(STATUSES);
	}

	private static void exchange(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getRawPath();
		int status = 200;
		Object reply;
		try {
			Map<String, String> params = new LinkedHashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), params);
			byte[] body = StubServer.readAll(ex.getRequestBody());
			String boundary = Multipart.boundary(ex.getRequestHeaders().getFirst("Content-Type"));
			byte[] pic = null;
			if (boundary != null) {
				for (Multipart.Part p : Multipart.parse(body, boundary).values()) {
					if (p.fileName == null)
						params.put(p.name, p.text());
					else if (p.name.equals("pic"))
						pic = p.data;
				}
			} else if (body.length > 0) {
				parseForm(new String(body, StandardCharsets.UTF_8), params);
			}
			synchronized (WeiboApi.class) {
				reply = handle(path, ex.getRequestMethod(), params, pic);
			}
		} catch (WeiboError e) {
			status = e.status;
			reply = Json.obj("error", e.getMessage(), "error_code", e.code, "request", path);
		}
		StubServer.log("Weibo " + ex.getRequestMethod() + " " + path + " -> " + status);
		byte[] bytes = Json.write(reply).getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream os = ex.getResponseBody();
		os.write(bytes);
		os.close();
	}

	private static Object handle(String path, String method, Map<String, String> p, byte[] pic) {
		if (p.get("source") == null || p.get("source").isEmpty())
			throw new WeiboError(400, 10006, "source paramter(appkey) is missing");
		String token = p.get("access_token");
		if (token == null || !token.matches("2\\.[0-9a-f]{32}"))
			throw new WeiboError(401, 21332, "invalid_access_token");
		if (path.equals("/2/users/show.json")) {
			String uid = p.get("uid");
			if (uid == null || !uid.matches("\\d{10}"))
				throw new WeiboError(400, 10008, "param error, see doc for more info");
			String bound = TOKENS.get(token);
			if (bound == null)
				TOKENS.put(token, uid);
			else if (!bound.equals(uid))
				throw new WeiboError(403, 21332, "invalid_access_token");
			return user(uid);
		}
		boolean upload = path.equals("/2/statuses/upload.json");
		if (!upload && !path.equals("/2/statuses/update.json"))
			throw new WeiboError(404, 10014, "request api not found");
		if (!method.equals("POST"))
			throw new WeiboError(405, 10021, "HTTP method is not suported for this request");
		String uid = TOKENS.get(token);
		if (uid == null)
			throw new WeiboError(401, 21332, "invalid_access_token");
		String text = p.get("status");
		if (text == null || text.trim().isEmpty())
			throw new WeiboError(400, 10016, "miss required parameter (status)");
		if (text.codePointCount(0, text.length()) > 140)
			throw new WeiboError(400, 20012, "Text too long, please input text less than 140 characters!");
		if (upload && pic == null)
			throw new WeiboError(400, 10016, "miss required parameter (pic)");
		Status s = new Status(nextStatus++, uid, text, pic);
		STATUSES.add(s);
		return Json.obj("created_at", date(s.created), "id", s.id, "idstr", String.valueOf(s.id),
				"text", s.text, "source", "<a href=\"http://app.weibo.com\" rel=\"nofollow\">" + p.get("source") + "</a>",
				"user", user(uid));
	}

	/** The profile of a uid, the same for every call. */
	private static Map<String, Object> user(String uid) {
		String name = "微博用户" + uid.substring(uid.length() - 6);
		boolean male = (uid.charAt(uid.length() - 1) - '0') % 2 == 0;
		return Json.obj("id", Long.parseLong(uid), "idstr", uid, "screen_name", name, "name", name,
				"location", "", "description", "", "gender", male ? "m" : "f",
				"profile_image_url", "http://tp1.sinaimg.cn/" + uid + "/50/0/" + (male ? 1 : 0),
				"avatar_large", "http://tp1.sinaimg.cn/" + uid + "/180/0/" + (male ? 1 : 0),
				"statuses_count", count(uid), "verified", false);
	}

	private static int count(String uid) {
		int n = 0;
		for (Status s : STATUSES)
			if (s.uid.equals(uid))
				n++;
		return n;
	}

	private static String date(Date d) {
		return new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.US).format(d);
	}

	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (!pair.isEmpty())
				into.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s;
		}
	}
}
