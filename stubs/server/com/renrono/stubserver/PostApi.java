// Part of the stand-in for the app's HTTP backend (MihuaerConfig.APIHost): the activity board (Post/*), as
// ActivityBoardData, CreateActivity and UploadPopupWindowActivityBoard call it.
package com.renrono.stubserver;

import com.renrono.stubserver.StubServer.ApiError;
import com.renrono.stubserver.StubServer.Call;
import com.renrono.stubserver.StubServer.Handler;
import com.renrono.stubserver.Store.Comment;
import com.renrono.stubserver.Store.Invite;
import com.renrono.stubserver.Store.Post;
import com.renrono.stubserver.Store.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static com.renrono.stubserver.StubServer.E_NOT_FOUND;
import static com.renrono.stubserver.StubServer.E_PARAM;
import static com.renrono.stubserver.UserApi.list;

final class PostApi {

	/** "Around": within this distance of the asking position. */
	private static final double NEAR_KM = 50;

	private PostApi() {
	}

	static void register(Map<String, Handler> r) {
		r.put("Post/getPostList", PostApi::getPostList);
		r.put("Post/getParticularPost", PostApi::getParticularPost);
		r.put("Post/getCommentList", PostApi::getCommentList);
		r.put("Post/publishComment", PostApi::publishComment);
		r.put("Post/likePost", PostApi::likePost);
		r.put("Post/reportPost", PostApi::reportPost);
		r.put("Post/publishPost", PostApi::publishPost);
	}

	/**
	 * The paging rule of the post and date lists: refer_time 0 asks for the newest rows, any other value for
	 * rows strictly older than it. The board asks for its first page with the device's "now" (whole seconds,
	 * e.g. 1734567891), so a refer_time within a second of the present also means the newest rows: posts
	 * made in the same second as the request are not lost.
	 */
	static boolean onPage(long time, double referTime) {
		return referTime <= 0 || referTime >= Store.now() - 1 || time < referTime;
	}

	static int count(Call c) {
		return Math.max(1, Math.min(100, c.optInt("count", 20)));
	}

	static Post post(Call c, boolean invite) {
		Post p = c.store.post(c.needInt("post_id"));
		if (p == null || (p instanceof Invite) != invite)
			throw new ApiError(E_NOT_FOUND, invite ? "约会不存在" : "动态不存在");
		return p;
	}

	/** A view of a post by someone other than its author. */
	static void view(Post p, User me) {
		if (p.userId != me.id)
			p.viewers.add(me.id);
	}

	static Map<String, Object> row(Call c, User me, Post p) {
		User u = c.store.user(p.userId);
		List<Object> source = list();
		for (int id : p.source)
			source.add(c.url(id));
		return Json.obj("post_id", p.id, "user_id", u.id, "user_jid", u.mobile + "@" + StubServer.XMPP_DOMAIN,
				"user_name", u.name, "user_photo", c.url(u.photo), "sex", u.sex, "birthday", u.birthday,
				"content", p.content, "refer_type", p.referType, "social", p.social, "address", p.address,
				"region_id", p.regionId, "latitude", p.latitude, "longitude", p.longitude,
				"like_count", p.likes.size(), "islike", p.likes.contains(me.id) ? 1 : 0,
				"isview", p.viewers.contains(me.id) ? 1 : 0, "comment_count", p.comments.size(),
				"view_count", p.viewers.size(), "time", p.time, "source", source);
	}

	/**
	 * source_from 1: posts around latitude/longitude (a 0,0 position counts as unknown and matches all);
	 * 3: posts of my friends and my own; a non-empty target_id: that user's posts whatever source_from says.
	 */
	static Object getPostList(Call c) {
		User me = c.me();
		String from = c.opt("source_from", "1").trim(), target = c.opt("target_id", "").trim();
		Integer targetId = target.isEmpty() ? null : c.user("target_id").id;
		double lat = c.optDouble("latitude", 0), lon = c.optDouble("longitude", 0), refer = c.optInt("refer_time", 0); // whole seconds
		int count = count(c);
		List<Object> rows = list();
		for (Post p : c.store.posts(false)) {
			if (!onPage(p.time, refer))
				continue;
			if (targetId != null) {
				if (p.userId != targetId)
					continue;
			} else if (from.equals("3")) {
				if (p.userId != me.id && !me.friends.contains(p.userId))
					continue;
			} else if (from.equals("1") && !near(lat, lon, p)) {
				continue;
			}
			rows.add(row(c, me, p));
			if (rows.size() >= count)
				break;
		}
		return rows;
	}

	private static boolean near(double lat, double lon, Post p) {
		double plat, plon;
		try {
			plat = Double.parseDouble(p.latitude);
			plon = Double.parseDouble(p.longitude);
		} catch (NumberFormatException e) {
			return true;
		}
		if ((lat == 0 && lon == 0) || (plat == 0 && plon == 0))
			return true;
		double dLat = Math.toRadians(plat - lat), dLon = Math.toRadians(plon - lon);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
				+ Math.cos(Math.toRadians(lat)) * Math.cos(Math.toRadians(plat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		return 2 * 6371 * Math.asin(Math.min(1, Math.sqrt(a))) <= NEAR_KM;
	}

	/** One post; asking for it counts as a view. */
	static Object getParticularPost(Call c) {
		User me = c.me();
		Post p = post(c, false);
		view(p, me);
		return list(row(c, me, p));
	}

	static Map<String, Object> commentRow(Call c, Comment m) {
		User u = c.store.user(m.userId), t = c.store.user(m.targetId);
		return Json.obj("comment_id", m.id, "user_id", u.id, "user_jid", u.mobile + "@" + StubServer.XMPP_DOMAIN,
				"user_name", u.name, "user_photo", c.url(u.photo), "sex", u.sex, "birthday", u.birthday,
				"target_id", t.id, "target_jid", t.mobile + "@" + StubServer.XMPP_DOMAIN, "target_name", t.name,
				"time", m.time, "content", m.content, "source", list());
	}

	/** The comments, oldest first: data[0].comment_list. */
	static Object getCommentList(Call c) {
		c.me();
		Post p = post(c, false);
		List<Object> l = list();
		for (Comment m : p.comments)
			l.add(commentRow(c, m));
		return list(Json.obj("comment_list", l));
	}

	static Object publishComment(Call c) {
		User me = c.me();
		Post p = post(c, false);
		String content = c.need("content");
		if (content.trim().isEmpty())
			throw new ApiError(E_PARAM, "评论内容不能为空");
		Comment m = c.store.addComment(p, me.id, c.opt("comment_refer_type", "1"), content);
		return list(Json.obj("comment_id", m.id, "comment_count", p.comments.size()));
	}

	/** action 1 likes, 0 takes the like back. */
	static Object likePost(Call c) {
		User me = c.me();
		Post p = post(c, false);
		int action = c.optInt("action", 1);
		if (action == 1)
			p.likes.add(me.id);
		else if (action == 0)
			p.likes.remove(me.id);
		else
			throw new ApiError(E_PARAM, "action 无效");
		return list(Json.obj("like_count", p.likes.size()));
	}

	/** Records a report of a post or a date (both share the id sequence). */
	static Object reportPost(Call c) {
		User me = c.me();
		Post p = c.store.post(c.needInt("post_id"));
		if (p == null)
			throw new ApiError(E_NOT_FOUND, "动态不存在");
		Store.Report r = new Store.Report(me.id, p.id);
		r.content = c.opt("content", "");
		c.store.reports.add(r);
		return list();
	}

	/** source = comma-joined resource ids of my uploads, which become the post's image URLs. */
	static Object publishPost(Call c) {
		User me = c.me();
		String content = c.opt("content", ""), source = c.opt("source", "");
		List<Integer> ids = new ArrayList<Integer>();
		for (String id : source.split(","))
			if (!id.trim().isEmpty())
				ids.add(UserApi.ownResource(c, me, id).id);
		if (content.trim().isEmpty() && ids.isEmpty())
			throw new ApiError(E_PARAM, "内容不能为空");
		Post p = c.store.addPost(me.id);
		p.referType = c.opt("refer_type", "1");
		p.content = content;
		p.address = c.opt("address", "");
		p.regionId = c.opt("region_id", "");
		p.latitude = c.opt("latitude", "0");
		p.longitude = c.opt("longitude", "0");
		p.social = c.opt("social", "");
		p.source.addAll(ids);
		return list(row(c, me, p));
	}
}
