// Part of the stand-in for the app's HTTP backend (MihuaerConfig.APIHost): the state it keeps in memory
// (users, tokens, SMS codes, uploaded resources, friendships, board posts, dates, comments, likes, views,
// applications, contacts, third-party profiles) and the reference lists read from reference-data.json.
// The server calls in while holding this object's monitor; the public accessors take it too, for tests.
package com.renrono.stubserver;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public final class Store {

	public static final class User {
		public final int id;
		public final String mobile;
		public String passwdMd5;
		public final String xmppPassword;
		public String name; // as sent (the app URL-encodes it on some screens, not on others)
		public int sex = 1; // 1 male, 2 female
		public String birthday = ""; // yyyy-MM-dd or ""
		public String sign = ""; // URL-encoded, as sent
		public String height = "";
		public String weight = "";
		public int salary, occupation, relationship;
		public String smoke = "0", drinking = "0";
		public Integer regionId; // null: not set
		public Integer photo; // resource id, null: none
		public final Set<Integer> friends = new LinkedHashSet<Integer>();
		public final Map<Integer, Long> requestsIn = new LinkedHashMap<Integer, Long>(); // from user id -> time
		public final Map<Integer, Long> viewedBy = new LinkedHashMap<Integer, Long>(); // viewer id -> last view time
		public final List<Contact> contacts = new ArrayList<Contact>();
		public final Map<String, Object> thirdPartyProfiles = new LinkedHashMap<String, Object>();

		User(int id, String mobile, String passwdMd5, String xmppPassword) {
			this.id = id;
			this.mobile = mobile;
			this.passwdMd5 = passwdMd5;
			this.xmppPassword = xmppPassword;
			this.name = mobile;
		}
	}

	public static final class Contact {
		public final String name;
		public final String mobile; // as uploaded
		public final String normalized; // digits only, without a leading 86 country code

		Contact(String name, String mobile) {
			this.name = name;
			this.mobile = mobile;
			this.normalized = normalizeMobile(mobile);
		}
	}

	public static final class Resource {
		public final int id;
		public final int ownerId;
		public final int dataType;
		public final String fileName;
		public final String contentType;
		public final byte[] bytes;
		public byte[] small; // the "?type=s" version, made on first request

		Resource(int id, int ownerId, int dataType, String fileName, String contentType, byte[] bytes) {
			this.id = id;
			this.ownerId = ownerId;
			this.dataType = dataType;
			this.fileName = fileName;
			this.contentType = contentType;
			this.bytes = bytes;
		}
	}

	public static final class Comment {
		public final int id;
		public final int userId;
		public final int targetId; // the user the comment answers: the post's author
		public final String referType;
		public final String content; // URL-encoded, as sent
		public final long time = now();

		Comment(int id, int userId, int targetId, String referType, String content) {
			this.id = id;
			this.userId = userId;
			this.targetId = targetId;
			this.referType = referType;
			this.content = content;
		}
	}

	/** A board post (refer_type 1); dates (Invite) extend it and share the id sequence. */
	public static class Post {
		public final int id;
		public final int userId;
		public final long time = now();
		public String referType = "1";
		public String content = "";
		public String address = "";
		public String regionId = "";
		public String latitude = "0", longitude = "0";
		public String social = "";
		public final List<Integer> source = new ArrayList<Integer>(); // resource ids
		public final Set<Integer> likes = new LinkedHashSet<Integer>();
		public final Set<Integer> viewers = new LinkedHashSet<Integer>();
		public final List<Comment> comments = new ArrayList<Comment>();

		Post(int id, int userId) {
			this.id = id;
			this.userId = userId;
		}
	}

	public static final class Application {
		public static final int APPLY = 1, APPROVED = 2, REJECTED = 3;
		public final int userId;
		public final String content; // URL-encoded, as sent
		public final long time = now();
		public int state = APPLY;

		public Application(int userId, String content) {
			this.userId = userId;
			this.content = content;
		}
	}

	/** A date (Invite, refer_type 4). */
	public static final class Invite extends Post {
		public String inviteWay = "0", inviteTarget = "2";
		public int inviteMaxCount; // 0 = no limit
		public long inviteTime;
		public String inviteTimeStr = "";
		public int theaterId, movieId;
		public final Map<Integer, Application> applications = new LinkedHashMap<Integer, Application>();

		Invite(int id, int userId) {
			super(id, userId);
			referType = "4";
		}

		public int count(int state) {
			int n = 0;
			for (Application a : applications.values())
				if (a.state == state)
					n++;
			return n;
		}
	}

	public static final class Report {
		public final int userId;
		public final int postId;
		public final long time = now();
		/** The reason the reporter typed. */
		public String content = "";

		Report(int userId, int postId) {
			this.userId = userId;
			this.postId = postId;
		}
	}

	static final class Sms {
		final String code;
		final int checkType;
		final long expires;

		Sms(String code, int checkType, long expires) {
			this.code = code;
			this.checkType = checkType;
			this.expires = expires;
		}
	}

	private static final SecureRandom RANDOM = new SecureRandom();

	private int nextUser = 1, nextResource = 1, nextPost = 1, nextComment = 1;
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<String, Integer> tokens = new HashMap<String, Integer>();
	final Map<Integer, Resource> resources = new HashMap<Integer, Resource>();
	final TreeMap<Integer, Post> posts = new TreeMap<Integer, Post>();
	final List<Report> reports = new ArrayList<Report>();
	final Map<String, Sms> sms = new HashMap<String, Sms>();
	final Map<String, Long> verified = new HashMap<String, Long>(); // mobile -> until (ms), for ResetPassword
	final Map<String, String> lastSms = new HashMap<String, String>();

	/** The reference lists: provinces with their districts, movies, theaters (as in reference-data.json). */
	final List<Object> regions, movies, theaters;

	@SuppressWarnings("unchecked")
	Store(Map<String, Object> reference) {
		regions = (List<Object>) reference.get("regions");
		movies = (List<Object>) reference.get("movies");
		theaters = (List<Object>) reference.get("theaters");
	}

	public static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static String randomHex(int bytes) {
		byte[] b = new byte[bytes];
		RANDOM.nextBytes(b);
		StringBuilder sb = new StringBuilder();
		for (byte x : b)
			sb.append(String.format("%02x", x & 0xff));
		return sb.toString();
	}

	static String randomDigits(int n) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < n; i++)
			sb.append(RANDOM.nextInt(10));
		return sb.toString();
	}

	public static String normalizeMobile(String s) {
		String d = s == null ? "" : s.replaceAll("\\D", "");
		if (d.length() == 13 && d.startsWith("86"))
			d = d.substring(2);
		return d;
	}

	// ---- users and tokens

	synchronized User addUser(String mobile, String passwdMd5) {
		User u = new User(nextUser++, mobile, passwdMd5, randomHex(8));
		users.put(u.id, u);
		return u;
	}

	public synchronized User user(int id) {
		return users.get(id);
	}

	public synchronized User userByMobile(String mobile) {
		for (User u : users.values())
			if (u.mobile.equals(mobile))
				return u;
		return null;
	}

	public synchronized User userByToken(String token) {
		Integer id = token == null ? null : tokens.get(token);
		return id == null ? null : users.get(id);
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users.values());
	}

	/** Signs the user in: a new token (the user counts as online while holding one). */
	synchronized String newToken(User u) {
		String t = randomHex(16);
		tokens.put(t, u.id);
		return t;
	}

	synchronized void dropTokens(User u) {
		tokens.values().removeAll(Collections.singleton(u.id));
	}

	public synchronized boolean online(User u) {
		return tokens.containsValue(u.id);
	}

	/** Friendship state of other as seen from me: 0 none, 1 I asked, 2 they asked, 3 friends. */
	public synchronized int state(User me, User other) {
		if (me.friends.contains(other.id))
			return 3;
		if (other.requestsIn.containsKey(me.id))
			return 1;
		if (me.requestsIn.containsKey(other.id))
			return 2;
		return 0;
	}

	// ---- SMS codes

	/** The last SMS code generated for a mobile number, or null. */
	public synchronized String lastSmsCode(String mobile) {
		return lastSms.get(mobile);
	}

	// ---- resources

	public synchronized Resource addResource(int ownerId, int dataType, String fileName, String contentType, byte[] bytes) {
		Resource r = new Resource(nextResource++, ownerId, dataType, fileName, contentType, bytes);
		resources.put(r.id, r);
		return r;
	}

	public synchronized Resource resource(int id) {
		return resources.get(id);
	}

	// ---- posts, dates, comments

	public synchronized Post addPost(int userId) {
		Post p = new Post(nextPost++, userId);
		posts.put(p.id, p);
		return p;
	}

	public synchronized Invite addInvite(int userId) {
		Invite p = new Invite(nextPost++, userId);
		posts.put(p.id, p);
		return p;
	}

	public synchronized Post post(int id) {
		return posts.get(id);
	}

	/** Newest first: board posts (invites false) or dates (invites true). */
	public synchronized List<Post> posts(boolean invites) {
		List<Post> l = new ArrayList<Post>();
		for (Post p : posts.descendingMap().values())
			if ((p instanceof Invite) == invites)
				l.add(p);
		return l;
	}

	public synchronized Comment addComment(Post p, int userId, String referType, String content) {
		Comment c = new Comment(nextComment++, userId, p.userId, referType, content);
		p.comments.add(c);
		return c;
	}

	public synchronized List<Report> reports() {
		return new ArrayList<Report>(reports);
	}

	public synchronized int postCount(User u, boolean invites) {
		int n = 0;
		for (Post p : posts.values())
			if (p.userId == u.id && (p instanceof Invite) == invites)
				n++;
		return n;
	}

	// ---- reference lists

	@SuppressWarnings("unchecked")
	public synchronized Map<String, Object> region(long regionId) {
		for (Object prov : regions)
			for (Object r : (List<Object>) ((Map<String, Object>) prov).get("regions"))
				if (((Number) ((Map<String, Object>) r).get("region_id")).longValue() == regionId)
					return (Map<String, Object>) r;
		return null;
	}

	public synchronized Map<String, Object> movie(long movieId) {
		return find(movies, "movie_id", movieId);
	}

	public synchronized Map<String, Object> theater(long theaterId) {
		return find(theaters, "theater_id", theaterId);
	}

	@SuppressWarnings("unchecked")
	private static Map<String, Object> find(List<Object> list, String key, long id) {
		for (Object o : list)
			if (((Number) ((Map<String, Object>) o).get(key)).longValue() == id)
				return (Map<String, Object>) o;
		return null;
	}
}
