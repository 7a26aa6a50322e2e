// Stand-in for the app's HTTP backend (MihuaerConfig.APIHost, e.g. "https://prod.example/app/v1.0/"), which
// cannot be had. A small working server on the JDK's com.sun.net.httpserver: it keeps its state in memory
// (Store), answers the endpoints of UserApi, PostApi and InviteApi under /app/v1.0/, and serves the uploaded
// resources back under /res/<id> (with "?type=s" giving a small version).
//
// Settings (system property, else environment variable):
//   stub.port / STUB_PORT                      port for main() and start() (default 18080)
//   stub.host / STUB_HOST                      the address put into the URLs it gives out (default 127.0.0.1)
//   stub.reference / STUB_REFERENCE            the reference lists (default stubs/server/reference-data.json)
//   stub.prosody.config / STUB_PROSODY_CONFIG  Prosody config for `prosodyctl register` (unset: no XMPP accounts)
package com.renrono.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

public final class StubServer {

	public static final String PREFIX = "/app/v1.0/";
	/** The XMPP domain handed out as openfireData.serverDomain. */
	public static final String XMPP_DOMAIN = "localhost";

	public static final int E_PARAM = 1001, E_TOKEN = 1002, E_NOT_FOUND = 1003, E_DENIED = 1004, E_CONFLICT = 1005,
			E_INTERNAL = 1099;

	/** An endpoint: returns the "data" of a success reply, or a Reply to send as it is. */
	interface Handler {
		Object handle(Call c);
	}

	/** A failure answered as {"error_code":code,"error_message":message,"data":[]}. */
	static final class ApiError extends RuntimeException {
		final int code;

		ApiError(int code, String message) {
			super(message);
			this.code = code;
		}
	}

	/** A whole reply, for answers outside the error_code/data shape (User/verifySMSCode). */
	static final class Reply extends LinkedHashMap<String, Object> {
	}

	private static Store store;
	private static StubServer current;

	private final HttpServer http;
	private final ExecutorService pool;
	private final String host;
	private final Map<String, Handler> routes = new HashMap<String, Handler>();

	private StubServer(int port, String host) throws IOException {
		this.host = host;
		InetAddress bind = host.equals("127.0.0.1") || host.equals("localhost") ? InetAddress.getLoopbackAddress() : null;
		http = HttpServer.create(bind == null ? new InetSocketAddress(port) : new InetSocketAddress(bind, port), 50);
		pool = Executors.newCachedThreadPool();
		http.setExecutor(pool);
		http.createContext("/", this::exchange);
		UserApi.register(routes);
		PostApi.register(routes);
		InviteApi.register(routes);
	}

	// ---- public API for tests and the launcher

	/** Starts a server on the given port (0: any free port) and makes it the current one. */
	public static synchronized StubServer start(int port) {
		try {
			store();
			StubServer s = new StubServer(port, setting("stub.host", "STUB_HOST", "127.0.0.1"));
			s.http.start();
			current = s;
			log("listening, API at " + s.baseUrl());
			WeiboApi.start();
			return s;
		} catch (IOException e) {
			throw new IllegalStateException("stub server cannot start on port " + port, e);
		}
	}

	/** Starts a server on the port of the settings (stub.port, default 18080). */
	public static StubServer start() {
		return start(Integer.parseInt(setting("stub.port", "STUB_PORT", "18080")));
	}

	public static void main(String[] args) {
		start(args.length > 0 ? Integer.parseInt(args[0]) : Integer.parseInt(setting("stub.port", "STUB_PORT", "18080")));
	}

	public synchronized void stop() {
		http.stop(0);
		pool.shutdownNow();
		synchronized (StubServer.class) {
			if (current == this)
				current = null;
		}
		log("stopped");
	}

	public int port() {
		return http.getAddress().getPort();
	}

	/** What the app's MihuaerConfig.APIHost should be, e.g. "http://127.0.0.1:18080/app/v1.0/". */
	public String baseUrl() {
		return "http://" + host + ":" + port() + PREFIX;
	}

	/** The URL of an uploaded resource (it also answers with "?type=s" appended). */
	public String resourceUrl(int resourceId) {
		return "http://" + host + ":" + port() + "/res/" + resourceId;
	}

	/** The running server (the last one started), or null. */
	public static synchronized StubServer current() {
		return current;
	}

	/** The state, shared by every server of this JVM; read access for tests. */
	public static synchronized Store store() {
		if (store == null)
			store = new Store(loadReference());
		return store;
	}

	/** Seeds a user (as User/mobileReg would, including the XMPP account). sex: 1 male, 2 female. */
	public static Store.User createUser(String mobile, String md5Password, String name, int sex) {
		Store s = store();
		Store.User u;
		synchronized (s) {
			if (s.userByMobile(mobile) != null)
				throw new IllegalArgumentException("mobile already registered: " + mobile);
			u = s.addUser(mobile, md5Password);
			u.name = name;
			u.sex = sex;
		}
		registerXmpp(u);
		return u;
	}

	public static Store.User findUserByMobile(String mobile) {
		return store().userByMobile(mobile);
	}

	/** The last SMS verification code generated for the mobile number (the SMS gateway is not rebuilt). */
	public static String lastSmsCode(String mobile) {
		return store().lastSmsCode(mobile);
	}

	/** Lowercase hex MD5 of the string's UTF-8 bytes, as the app computes passwd_md5 and fingerprints. */
	public static String md5(String s) {
		try {
			StringBuilder sb = new StringBuilder();
			for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8)))
				sb.append(String.format("%02x", b & 0xff));
			return sb.toString();
		} catch (java.security.NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- settings, log, XMPP accounts

	static String setting(String property, String env, String def) {
		String v = System.getProperty(property);
		if (v == null || v.isEmpty())
			v = System.getenv(env);
		return v == null || v.isEmpty() ? def : v;
	}

	static void log(String msg) {
		System.out.println("[stub-server] " + msg);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> loadReference() {
		String name = setting("stub.reference", "STUB_REFERENCE", "stubs/server/reference-data.json");
		File f = new File(name);
		// A relative name is also looked for in the parent folders, so a run from a sub-folder finds it.
		for (File dir = new File("").getAbsoluteFile(); !f.isFile() && !f.isAbsolute() && dir != null; dir = dir.getParentFile())
			if (new File(dir, name).isFile())
				f = new File(dir, name);
		try {
			return (Map<String, Object>) Json.parse(new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8));
		} catch (IOException e) {
			throw new IllegalStateException("cannot read the reference lists " + f.getAbsolutePath(), e);
		}
	}

	/** Creates the user's XMPP account on Prosody: user name = mobile number, password = the stored random one. */
	static void registerXmpp(Store.User u) {
		String config = setting("stub.prosody.config", "STUB_PROSODY_CONFIG", null);
		if (config == null) {
			log("stub.prosody.config not set: no XMPP account made for " + u.mobile);
			return;
		}
		try {
			Process p = new ProcessBuilder("prosodyctl", "--config", config, "register", u.mobile, XMPP_DOMAIN, u.xmppPassword)
					.redirectErrorStream(true).start();
			p.getOutputStream().close();
			String out = new String(readAll(p.getInputStream()), StandardCharsets.UTF_8).trim();
			if (!p.waitFor(60, TimeUnit.SECONDS))
				p.destroy();
			if (p.exitValue() == 0)
				log("XMPP account " + u.mobile + "@" + XMPP_DOMAIN + " created");
			else
				log("prosodyctl register " + u.mobile + " failed (" + p.exitValue() + "): " + out);
		} catch (IOException e) {
			log("prosodyctl not available, no XMPP account made for " + u.mobile + ": " + e.getMessage());
		} catch (InterruptedException | IllegalThreadStateException e) {
			log("prosodyctl register " + u.mobile + " did not finish");
		}
	}

	// ---- requests

	/** One request: its parameters (query, form fields, multipart text parts), files, and the server. */
	static final class Call {
		final StubServer server;
		final Store store;
		final Map<String, String> params = new LinkedHashMap<String, String>();
		final Map<String, Multipart.Part> parts = new LinkedHashMap<String, Multipart.Part>();

		Call(StubServer server, Store store) {
			this.server = server;
			this.store = store;
		}

		String opt(String name, String def) {
			String v = params.get(name);
			return v == null ? def : v;
		}

		String need(String name) {
			String v = params.get(name);
			if (v == null)
				throw new ApiError(E_PARAM, "缺少参数 " + name);
			return v;
		}

		int needInt(String name) {
			try {
				return Integer.parseInt(need(name).trim());
			} catch (NumberFormatException e) {
				throw new ApiError(E_PARAM, "参数 " + name + " 应为整数");
			}
		}

		int optInt(String name, int def) {
			return params.get(name) == null || params.get(name).trim().isEmpty() ? def : needInt(name);
		}

		double optDouble(String name, double def) {
			String v = params.get(name);
			if (v == null || v.trim().isEmpty())
				return def;
			try {
				return Double.parseDouble(v.trim());
			} catch (NumberFormatException e) {
				throw new ApiError(E_PARAM, "参数 " + name + " 应为数字");
			}
		}

		/** The signed-in user of the api_token parameter. */
		Store.User me() {
			return me(params.get("api_token"));
		}

		Store.User me(String token) {
			Store.User u = store.userByToken(token);
			if (u == null)
				throw new ApiError(E_TOKEN, "登录已失效，请重新登录");
			return u;
		}

		Store.User user(String idParam) {
			Store.User u = store.user(needInt(idParam));
			if (u == null)
				throw new ApiError(E_NOT_FOUND, "用户不存在");
			return u;
		}

		String url(Integer resourceId) {
			return resourceId == null ? "" : server.resourceUrl(resourceId);
		}
	}

	private void exchange(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			if (path.startsWith("/res/")) {
				serveResource(ex, path.substring(5), ex.getRequestURI().getRawQuery());
				return;
			}
			String route = path.startsWith(PREFIX) ? path.substring(PREFIX.length()) : path;
			Handler h = routes.get(route);
			Object reply;
			int status = 200;
			if (h == null) {
				status = 404;
				reply = error(E_NOT_FOUND, "no such endpoint: " + path);
			} else {
				Call c = parse(ex);
				try {
					Object data;
					synchronized (store) {
						data = h.handle(c);
					}
					if (data instanceof Reply)
						reply = data;
					else
						reply = Json.obj("error_code", 0, "error_message", "Succeeded", "data", data);
				} catch (ApiError e) {
					reply = error(e.code, e.getMessage());
				} catch (RuntimeException e) {
					e.printStackTrace();
					status = 500;
					reply = error(E_INTERNAL, "服务器内部错误: " + e);
				}
			}
			Object code = ((Map<?, ?>) reply).get("error_code");
			log(ex.getRequestMethod() + " " + route + " -> " + code);
			send(ex, status, "application/json; charset=utf-8", Json.write(reply).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private static Map<String, Object> error(int code, String message) {
		return Json.obj("error_code", code, "error_message", message, "data", new ArrayList<Object>());
	}

	private Call parse(HttpExchange ex) throws IOException {
		Call c = new Call(this, store);
		parseForm(ex.getRequestURI().getRawQuery(), c.params);
		byte[] body = readAll(ex.getRequestBody());
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		String boundary = Multipart.boundary(type);
		if (boundary != null) {
			for (Multipart.Part p : Multipart.parse(body, boundary).values()) {
				c.parts.put(p.name, p);
				if (p.fileName == null)
					c.params.put(p.name, p.text());
			}
		} else if (body.length > 0) {
			parseForm(new String(body, StandardCharsets.UTF_8), c.params);
		}
		return c;
	}

	private static void parseForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty())
			return;
		for (String pair : raw.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IllegalArgumentException | UnsupportedEncodingException e) {
			return s; // a stray '%': keep the text as it came
		}
	}

	private void serveResource(HttpExchange ex, String name, String query) throws IOException {
		Store.Resource r = null;
		try {
			r = store.resource(Integer.parseInt(name.replaceAll("\\..*$", "")));
		} catch (NumberFormatException e) {
			// not a resource id
		}
		if (r == null) {
			send(ex, 404, "text/plain; charset=utf-8", "not found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] bytes = r.bytes;
		String type = r.contentType;
		if (query != null && query.contains("type=s")) {
			synchronized (store) {
				if (r.small == null)
					r.small = small(r);
			}
			if (r.small != r.bytes) {
				bytes = r.small;
				type = "image/png";
			}
		}
		send(ex, 200, type, bytes);
	}

	/** A version at most 200 px on its longer side (the original bytes if they are not a readable image). */
	private static byte[] small(Store.Resource r) {
		try {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(r.bytes));
			int max = 200;
			if (img == null || Math.max(img.getWidth(), img.getHeight()) <= max)
				return r.bytes;
			double f = (double) max / Math.max(img.getWidth(), img.getHeight());
			int w = Math.max(1, (int) Math.round(img.getWidth() * f)), h = Math.max(1, (int) Math.round(img.getHeight() * f));
			BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = out.createGraphics();
			g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
			g.drawImage(img, 0, 0, w, h, null);
			g.dispose();
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			ImageIO.write(out, "png", bos);
			return bos.toByteArray();
		} catch (IOException | RuntimeException e) {
			return r.bytes;
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		for (int n; (n = in.read(buf)) > 0;)
			bos.write(buf, 0, n);
		return bos.toByteArray();
	}
}
