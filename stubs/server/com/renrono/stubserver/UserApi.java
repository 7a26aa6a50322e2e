// Part of the stand-in for the app's HTTP backend (MihuaerConfig.APIHost): the account, profile, friendship and
// upload endpoints (User/*, Resource/uploadData) and the reference lists (Movie/*), as the login, main, chat
// and personal screens call them. Names, signs and texts are stored and returned as the app sends them.
package com.renrono.stubserver;

import com.renrono.stubserver.StubServer.ApiError;
import com.renrono.stubserver.StubServer.Call;
import com.renrono.stubserver.StubServer.Handler;
import com.renrono.stubserver.StubServer.Reply;
import com.renrono.stubserver.Store.Contact;
import com.renrono.stubserver.Store.Resource;
import com.renrono.stubserver.Store.User;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.renrono.stubserver.StubServer.E_CONFLICT;
import static com.renrono.stubserver.StubServer.E_DENIED;
import static com.renrono.stubserver.StubServer.E_NOT_FOUND;
import static com.renrono.stubserver.StubServer.E_PARAM;

final class UserApi {

	/** The salt the app mixes into the SMS request fingerprint: md5(sendtime + salt + mobile_no). */
	static final String SMS_SALT = "YOUR_SMS_SALT";
	private static final long SMS_VALID_MS = 10 * 60 * 1000L;

	private UserApi() {
	}

	static void register(Map<String, Handler> r) {
		r.put("User/mobileLogin", UserApi::mobileLogin);
		r.put("User/requestSMSVerifyCode", UserApi::requestSMSVerifyCode);
		r.put("User/verifySMSCode", UserApi::verifySMSCode);
		r.put("User/mobileReg", UserApi::mobileReg);
		r.put("User/ResetPassword", UserApi::resetPassword);
		r.put("Resource/uploadData", UserApi::uploadData);
		r.put("User/uploadUserPhoto", UserApi::uploadUserPhoto);
		r.put("User/modifyPersonalInfo", UserApi::modifyPersonalInfo);
		r.put("User/getPersonalInfo", UserApi::getPersonalInfo);
		r.put("User/getOthersInfo", UserApi::getOthersInfo);
		r.put("User/getMyfriendList", UserApi::getMyfriendList);
		r.put("User/getFamiliarList", UserApi::getFamiliarList);
		r.put("User/getSeenList", UserApi::getSeenList);
		r.put("User/applyFriend", UserApi::applyFriend);
		r.put("User/getApplyFriendList", UserApi::getApplyFriendList);
		r.put("User/acceptFriend", UserApi::acceptFriend);
		r.put("User/getContactList", UserApi::getContactList);
		r.put("User/uploadContactList", UserApi::uploadContactList);
		r.put("User/uploadThirdPartyProfile", UserApi::uploadThirdPartyProfile);
		r.put("Movie/getRegionList", UserApi::getRegionList);
		r.put("Movie/getMovieList", UserApi::getMovieList);
		r.put("Movie/getTheaterList", UserApi::getTheaterList);
	}

	static List<Object> list(Object... items) {
		List<Object> l = new ArrayList<Object>();
		Collections.addAll(l, items);
		return l;
	}

	// ---- user objects as the screens read them

	/** The keys every user row carries. openfireData.username is the XMPP user name: the mobile number. */
	static Map<String, Object> brief(Call c, User u) {
		return Json.obj("user_id", u.id, "user_jid", u.mobile + "@" + StubServer.XMPP_DOMAIN, "user_name", u.name,
				"sex", u.sex, "birthday", u.birthday, "sign", u.sign, "user_photo", c.url(u.photo),
				"openfireData", Json.obj("serverDomain", StubServer.XMPP_DOMAIN, "username", u.mobile));
	}

	/** brief plus the profile fields (region_id only when set). */
	static Map<String, Object> profile(Call c, User u) {
		Map<String, Object> m = brief(c, u);
		m.put("height", u.height);
		m.put("weight", u.weight);
		m.put("salary", u.salary);
		if (u.regionId != null)
			m.put("region_id", u.regionId);
		m.put("occupation", u.occupation);
		m.put("relationship", u.relationship);
		m.put("smoke", u.smoke);
		m.put("drinking", u.drinking);
		return m;
	}

	/** A row of the friend, familiar, seen, request and contact lists, seen from me. */
	static Map<String, Object> row(Call c, User me, User u) {
		Map<String, Object> m = brief(c, u);
		m.put("online", c.store.online(u) ? 1 : 0);
		m.put("state", c.store.state(me, u));
		return m;
	}

	/** The login/registration answer: the user with a new api_token and the XMPP account. */
	private static List<Object> signedIn(Call c, User u) {
		Map<String, Object> m = brief(c, u);
		m.put("api_token", c.store.newToken(u));
		m.put("openfireData", Json.obj("serverDomain", StubServer.XMPP_DOMAIN, "username", u.mobile,
				"password", u.xmppPassword));
		return list(m);
	}

	private static String mobile(Call c) {
		String mobile = c.need("mobile_no").trim();
		if (!mobile.matches("1\\d{10}"))
			throw new ApiError(E_PARAM, "手机号码格式不正确");
		return mobile;
	}

	private static String passwordMd5(Call c) {
		String md5 = c.need("passwd_md5").trim();
		if (!md5.matches("[0-9a-fA-F]{32}"))
			throw new ApiError(E_PARAM, "密码格式不正确");
		return md5;
	}

	// ---- sign-in and registration

	static Object mobileLogin(Call c) {
		String mobile = mobile(c), md5 = passwordMd5(c);
		User u = c.store.userByMobile(mobile);
		if (u == null)
			throw new ApiError(E_NOT_FOUND, "该手机号尚未注册");
		if (!u.passwdMd5.equalsIgnoreCase(md5))
			throw new ApiError(E_DENIED, "密码错误");
		return signedIn(c, u);
	}

	/** check_type 0 registration (the number must be new), 1 password reset (it must be registered). */
	static Object requestSMSVerifyCode(Call c) {
		String mobile = mobile(c), sendtime = c.need("sendtime"), fingerprint = c.need("fingerprint");
		int checkType = c.needInt("check_type");
		if (!StubServer.md5(sendtime + SMS_SALT + mobile).equalsIgnoreCase(fingerprint))
			throw new ApiError(E_DENIED, "请求校验失败");
		User u = c.store.userByMobile(mobile);
		if (checkType == 0 && u != null)
			throw new ApiError(E_CONFLICT, "该手机号已注册");
		if (checkType == 1 && u == null)
			throw new ApiError(E_NOT_FOUND, "该手机号尚未注册");
		if (checkType != 0 && checkType != 1)
			throw new ApiError(E_PARAM, "check_type 无效");
		String code = Store.randomDigits(6);
		c.store.sms.put(mobile, new Store.Sms(code, checkType, System.currentTimeMillis() + SMS_VALID_MS));
		c.store.lastSms.put(mobile, code);
		StubServer.log("SMS to " + mobile + ": verification code " + code);
		return list();
	}

	/** Answers run_ok "TRUE"/"FALSE" with run_msg; a right password-reset code allows one User/ResetPassword. */
	static Object verifySMSCode(Call c) {
		String mobile = c.opt("mobile_no", "").trim(), code = c.opt("sms_code", "").trim();
		Store.Sms sms = c.store.sms.get(mobile);
		String failure = null;
		if (sms == null || !sms.code.equals(code)) {
			failure = "验证码错误";
		} else if (sms.expires < System.currentTimeMillis()) {
			c.store.sms.remove(mobile);
			failure = "验证码已过期，请重新获取";
		} else {
			c.store.sms.remove(mobile);
			if (sms.checkType == 1)
				c.store.verified.put(mobile, System.currentTimeMillis() + SMS_VALID_MS);
		}
		Reply r = new Reply();
		r.put("error_code", failure == null ? 0 : E_DENIED);
		r.put("error_message", failure == null ? "Succeeded" : failure);
		r.put("run_ok", failure == null ? "TRUE" : "FALSE");
		r.put("run_msg", failure == null ? "验证成功" : failure);
		r.put("data", list());
		return r;
	}

	static Object mobileReg(Call c) {
		String mobile = mobile(c), md5 = passwordMd5(c);
		if (c.store.userByMobile(mobile) != null)
			throw new ApiError(E_CONFLICT, "该手机号已注册");
		User u = c.store.addUser(mobile, md5);
		StubServer.registerXmpp(u);
		return signedIn(c, u);
	}

	/** Needs a successful User/verifySMSCode for the number first; ends the number's other sessions. */
	static Object resetPassword(Call c) {
		String mobile = mobile(c), md5 = passwordMd5(c);
		User u = c.store.userByMobile(mobile);
		if (u == null)
			throw new ApiError(E_NOT_FOUND, "该手机号尚未注册");
		Long until = c.store.verified.get(mobile);
		if (until == null || until < System.currentTimeMillis())
			throw new ApiError(E_DENIED, "请先验证短信验证码");
		c.store.verified.remove(mobile);
		u.passwdMd5 = md5;
		c.store.dropTokens(u);
		return signedIn(c, u);
	}

	// ---- uploads and profile

	/** Multipart: json_data = {"api_token":..,"data_type":1}, source = the file. data {link, resource_id}. */
	@SuppressWarnings("unchecked")
	static Object uploadData(Call c) {
		Map<String, Object> json;
		try {
			json = (Map<String, Object>) Json.parse(c.need("json_data"));
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new ApiError(E_PARAM, "json_data 格式不正确");
		}
		User me = c.me(json.get("api_token") == null ? null : String.valueOf(json.get("api_token")));
		int dataType = 1;
		if (json.get("data_type") != null) {
			try {
				dataType = Integer.parseInt(String.valueOf(json.get("data_type")));
			} catch (NumberFormatException e) {
				throw new ApiError(E_PARAM, "data_type 无效");
			}
		}
		Multipart.Part source = c.parts.get("source");
		if (source == null || source.data.length == 0)
			throw new ApiError(E_PARAM, "缺少上传文件 source");
		Resource r = c.store.addResource(me.id, dataType, source.fileName, contentType(source), source.data);
		return Json.obj("link", c.url(r.id), "resource_id", r.id);
	}

	private static String contentType(Multipart.Part p) {
		byte[] b = p.data;
		if (b.length > 2 && (b[0] & 0xff) == 0xff && (b[1] & 0xff) == 0xd8)
			return "image/jpeg";
		if (b.length > 4 && (b[0] & 0xff) == 0x89 && b[1] == 'P' && b[2] == 'N' && b[3] == 'G')
			return "image/png";
		if (b.length > 4 && b[0] == 'G' && b[1] == 'I' && b[2] == 'F')
			return "image/gif";
		if (b.length > 12 && b[0] == 'R' && b[1] == 'I' && b[8] == 'W' && b[9] == 'E' && b[10] == 'B' && b[11] == 'P')
			return "image/webp";
		return p.contentType != null ? p.contentType : "application/octet-stream";
	}

	/** A resource id given as a parameter, which must be the asking user's own upload. */
	static Resource ownResource(Call c, User me, String id) {
		Resource r;
		try {
			r = c.store.resource(Integer.parseInt(id.trim()));
		} catch (NumberFormatException e) {
			r = null;
		}
		if (r == null || r.ownerId != me.id)
			throw new ApiError(E_PARAM, "资源不存在: " + id);
		return r;
	}

	static Object uploadUserPhoto(Call c) {
		User me = c.me();
		me.photo = ownResource(c, me, c.need("source")).id;
		return list(Json.obj("user_photo", c.url(me.photo)));
	}

	/** A partial update: only the fields sent change. Everything is checked before anything is stored. */
	static Object modifyPersonalInfo(Call c) {
		User me = c.me();
		String name = c.opt("user_name", null);
		if (name != null && name.trim().isEmpty())
			throw new ApiError(E_PARAM, "昵称不能为空");
		Integer sex = c.params.containsKey("sex") ? c.needInt("sex") : null;
		if (sex != null && sex != 1 && sex != 2)
			throw new ApiError(E_PARAM, "性别无效");
		String birthday = c.opt("birthday", null);
		if (birthday != null && !birthday.isEmpty()) {
			SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd");
			f.setLenient(false);
			try {
				if (!birthday.matches("\\d{4}-\\d{2}-\\d{2}"))
					throw new ParseException(birthday, 0);
				f.parse(birthday);
			} catch (ParseException e) {
				throw new ApiError(E_PARAM, "生日格式应为 yyyy-MM-dd");
			}
		}
		String height = number(c, "height"), weight = number(c, "weight");
		Integer salary = index(c, "salary"), occupation = index(c, "occupation"), relationship = index(c, "relationship");
		String smoke = habit(c, "smoke"), drinking = habit(c, "drinking");
		Integer region = c.params.containsKey("region_id") ? c.needInt("region_id") : null;
		if (region != null && region != 0 && c.store.region(region) == null)
			throw new ApiError(E_PARAM, "地区不存在: " + region);

		if (name != null)
			me.name = name;
		if (sex != null)
			me.sex = sex;
		if (birthday != null)
			me.birthday = birthday;
		if (height != null)
			me.height = height;
		if (weight != null)
			me.weight = weight;
		if (salary != null)
			me.salary = salary;
		if (occupation != null)
			me.occupation = occupation;
		if (relationship != null)
			me.relationship = relationship;
		if (smoke != null)
			me.smoke = smoke;
		if (drinking != null)
			me.drinking = drinking;
		if (region != null)
			me.regionId = region == 0 ? null : region;
		if (c.params.containsKey("sign"))
			me.sign = c.params.get("sign");
		return list();
	}

	private static String number(Call c, String name) {
		String v = c.opt(name, null);
		if (v != null && !v.trim().matches("(\\d+(\\.\\d+)?)?"))
			throw new ApiError(E_PARAM, "参数 " + name + " 应为数字");
		return v == null ? null : v.trim();
	}

	private static Integer index(Call c, String name) {
		if (!c.params.containsKey(name))
			return null;
		int v = c.needInt(name);
		if (v < 0)
			throw new ApiError(E_PARAM, "参数 " + name + " 无效");
		return v;
	}

	/** smoke and drinking: an index, or "y"/"n". */
	private static String habit(Call c, String name) {
		String v = c.opt(name, null);
		if (v != null && !v.trim().matches("\\d+|[yYnN]"))
			throw new ApiError(E_PARAM, "参数 " + name + " 无效");
		return v == null ? null : v.trim();
	}

	/** The asking user's own profile with the XMPP password and the counts the personal screens show. */
	static Object getPersonalInfo(Call c) {
		User me = c.me();
		Map<String, Object> m = profile(c, me);
		m.put("openfireData", Json.obj("serverDomain", StubServer.XMPP_DOMAIN, "username", me.mobile,
				"password", me.xmppPassword));
		m.put("mobile_no", me.mobile);
		m.put("firend_count", me.friends.size());
		m.put("view_me_count", me.viewedBy.size());
		m.put("apply_firend_count", me.requestsIn.size());
		m.put("user_post_count", c.store.postCount(me, false));
		m.put("user_invite_count", c.store.postCount(me, true));
		return list(m);
	}

	/** Another user's profile seen from me (state 0-3, counts); records my view of them. */
	static Object getOthersInfo(Call c) {
		User me = c.me(), u = c.user("target_id");
		if (u.id != me.id) {
			u.viewedBy.remove(me.id);
			u.viewedBy.put(me.id, Store.now());
		}
		Map<String, Object> m = profile(c, u);
		m.put("state", c.store.state(me, u));
		m.put("online", c.store.online(u) ? 1 : 0);
		m.put("user_post_count", c.store.postCount(u, false));
		m.put("user_invite_count", c.store.postCount(u, true));
		return list(m);
	}

	// ---- friends

	static Object getMyfriendList(Call c) {
		User me = c.me();
		List<Object> l = list();
		for (int id : me.friends)
			l.add(row(c, me, c.store.user(id)));
		return l;
	}

	/** Friends of my friends who are not my friends yet, those with the most common friends first. */
	static Object getFamiliarList(Call c) {
		final User me = c.me();
		final Map<Integer, Integer> common = new HashMap<Integer, Integer>();
		for (int f : me.friends)
			for (int ff : c.store.user(f).friends)
				if (ff != me.id && !me.friends.contains(ff))
					common.put(ff, common.containsKey(ff) ? common.get(ff) + 1 : 1);
		List<Integer> ids = new ArrayList<Integer>(common.keySet());
		Collections.sort(ids, (a, b) -> common.get(a).equals(common.get(b)) ? a - b : common.get(b) - common.get(a));
		List<Object> l = list();
		for (int id : ids) {
			Map<String, Object> m = row(c, me, c.store.user(id));
			m.put("common_count", common.get(id));
			l.add(m);
		}
		return l;
	}

	/** Who viewed my profile, the latest first. */
	static Object getSeenList(Call c) {
		User me = c.me();
		List<Map.Entry<Integer, Long>> views = new ArrayList<Map.Entry<Integer, Long>>(me.viewedBy.entrySet());
		Collections.reverse(views);
		List<Object> l = list();
		for (Map.Entry<Integer, Long> v : views) {
			Map<String, Object> m = row(c, me, c.store.user(v.getKey()));
			m.put("time", v.getValue());
			l.add(m);
		}
		return l;
	}

	/** action 1 asks target_id to be friends (if they already asked me, we become friends); 0 withdraws. */
	static Object applyFriend(Call c) {
		User me = c.me(), u = c.user("target_id");
		int action = c.optInt("action", 1);
		if (u.id == me.id)
			throw new ApiError(E_PARAM, "不能添加自己为好友");
		if (action == 1) {
			if (me.friends.contains(u.id))
				throw new ApiError(E_CONFLICT, "你们已经是好友");
			if (me.requestsIn.containsKey(u.id))
				befriend(me, u);
			else if (!u.requestsIn.containsKey(me.id))
				u.requestsIn.put(me.id, Store.now());
		} else if (action == 0) {
			u.requestsIn.remove(me.id);
		} else {
			throw new ApiError(E_PARAM, "action 无效");
		}
		return list(Json.obj("state", c.store.state(me, u)));
	}

	private static void befriend(User a, User b) {
		a.requestsIn.remove(b.id);
		b.requestsIn.remove(a.id);
		a.friends.add(b.id);
		b.friends.add(a.id);
	}

	/** Friend requests to me, the latest first (state 2: they asked). */
	static Object getApplyFriendList(Call c) {
		User me = c.me();
		List<Integer> ids = new ArrayList<Integer>(me.requestsIn.keySet());
		Collections.reverse(ids);
		List<Object> l = list();
		for (int id : ids) {
			Map<String, Object> m = row(c, me, c.store.user(id));
			m.put("time", me.requestsIn.get(id));
			l.add(m);
		}
		return l;
	}

	/** action 1 accepts target_id's request (both become friends); another action declines it. */
	static Object acceptFriend(Call c) {
		User me = c.me(), u = c.user("target_id");
		int action = c.optInt("action", 1);
		if (!me.requestsIn.containsKey(u.id))
			throw new ApiError(E_NOT_FOUND, "没有该用户的好友请求");
		if (action == 1)
			befriend(me, u);
		else
			me.requestsIn.remove(u.id);
		return list(Json.obj("state", c.store.state(me, u)));
	}

	// ---- contacts and third-party profiles (uploaded by the app's ServicePersonal)

	/** The registered users among my uploaded contacts (contact_name: the name in my phone book). */
	static Object getContactList(Call c) {
		User me = c.me();
		Set<Integer> seen = new LinkedHashSet<Integer>();
		List<Object> l = list();
		for (Contact contact : me.contacts) {
			User u = c.store.userByMobile(contact.normalized);
			if (u == null || u.id == me.id || !seen.add(u.id))
				continue;
			Map<String, Object> m = row(c, me, u);
			m.put("contact_name", contact.name);
			l.add(m);
		}
		return l;
	}

	/** contact_list = JSON array of {"name","mobile_no"}; replaces the contacts uploaded before. */
	@SuppressWarnings("unchecked")
	static Object uploadContactList(Call c) {
		User me = c.me();
		List<Object> items;
		try {
			items = (List<Object>) Json.parse(c.need("contact_list"));
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new ApiError(E_PARAM, "contact_list 格式不正确");
		}
		List<Contact> contacts = new ArrayList<Contact>();
		for (Object o : items) {
			if (!(o instanceof Map))
				throw new ApiError(E_PARAM, "contact_list 格式不正确");
			Map<String, Object> m = (Map<String, Object>) o;
			Object mobile = m.get("mobile_no"), name = m.get("name");
			if (mobile != null && !Store.normalizeMobile(String.valueOf(mobile)).isEmpty())
				contacts.add(new Contact(name == null ? "" : String.valueOf(name), String.valueOf(mobile)));
		}
		me.contacts.clear();
		me.contacts.addAll(contacts);
		return list(Json.obj("contact_count", contacts.size()));
	}

	/** profile_list = JSON object, e.g. {"qq":{...},"weibo":{...}}; each key replaces the one stored before. */
	@SuppressWarnings("unchecked")
	static Object uploadThirdPartyProfile(Call c) {
		User me = c.me();
		try {
			me.thirdPartyProfiles.putAll((Map<String, Object>) Json.parse(c.need("profile_list")));
		} catch (IllegalArgumentException | ClassCastException e) {
			throw new ApiError(E_PARAM, "profile_list 格式不正确");
		}
		return list(Json.obj("profile_count", me.thirdPartyProfiles.size()));
	}

	// ---- reference lists

	static Object getRegionList(Call c) {
		c.me();
		return c.store.regions;
	}

	static Object getMovieList(Call c) {
		c.me();
		return c.store.movies;
	}

	/** region_id 0 (or none): every theater; else the theaters of that district. */
	@SuppressWarnings("unchecked")
	static Object getTheaterList(Call c) {
		c.me();
		int region = c.optInt("region_id", 0);
		List<Object> l = list();
		for (Object t : c.store.theaters)
			if (region == 0 || ((Number) ((Map<String, Object>) t).get("region_id")).intValue() == region)
				l.add(t);
		return l;
	}
}
