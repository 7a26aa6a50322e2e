// Part of the stand-in for the app's HTTP backend (MihuaerConfig.APIHost): the dates (Invite/*), as DWDating
// (MihuaDataService/MihuaHttpTaskHelper), DatingDetailActivity and DatingApproveActivity call them.
package com.renrono.stubserver;

import com.renrono.stubserver.StubServer.ApiError;
import com.renrono.stubserver.StubServer.Call;
import com.renrono.stubserver.StubServer.Handler;
import com.renrono.stubserver.Store.Application;
import com.renrono.stubserver.Store.Comment;
import com.renrono.stubserver.Store.Invite;
import com.renrono.stubserver.Store.Post;
import com.renrono.stubserver.Store.User;

import java.util.List;
import java.util.Map;

import static com.renrono.stubserver.StubServer.E_CONFLICT;
import static com.renrono.stubserver.StubServer.E_DENIED;
import static com.renrono.stubserver.StubServer.E_NOT_FOUND;
import static com.renrono.stubserver.StubServer.E_PARAM;
import static com.renrono.stubserver.UserApi.list;

final class InviteApi {

	private InviteApi() {
	}

	static void register(Map<String, Handler> r) {
		r.put("Invite/getDateList", InviteApi::getDateList);
		r.put("Invite/getParticularDate", InviteApi::getParticularDate);
		r.put("Invite/getCommentList", InviteApi::getCommentList);
		r.put("Invite/publishDate", InviteApi::publishDate);
		r.put("Invite/applyDate", InviteApi::applyDate);
		r.put("Invite/publishComment", InviteApi::publishComment);
		r.put("Invite/getApprovalList", InviteApi::getApprovalList);
		r.put("Invite/approveDate", InviteApi::approveDate);
	}

	private static Invite invite(Call c) {
		return (Invite) PostApi.post(c, true);
	}

	private static String name(Map<String, Object> item, String key) {
		return item == null ? "" : String.valueOf(item.get(key));
	}

	/** A date row; approval_status and apply_flag (1 if I applied) are the asking user's own. */
	static Map<String, Object> row(Call c, User me, Invite d) {
		User u = c.store.user(d.userId);
		Application mine = d.applications.get(me.id);
		long region = Long.parseLong(d.regionId);
		return Json.obj("post_id", d.id, "user_id", u.id, "user_jid", u.mobile + "@" + StubServer.XMPP_DOMAIN,
				"user_name", u.name, "user_photo", c.url(u.photo), "sex", u.sex, "birthday", u.birthday,
				"refer_type", d.referType, "time", d.time, "content", d.content, "source", list(),
				"address", d.address, "latitude", d.latitude, "longitude", d.longitude,
				"region_id", region, "region_name", name(c.store.region(region), "region_name"),
				"theater_id", d.theaterId, "theater_name", name(c.store.theater(d.theaterId), "theater_name"),
				"movie_id", d.movieId, "movie_name", name(c.store.movie(d.movieId), "movie_name"),
				"apply_flag", mine == null ? 0 : 1, "invite_way", d.inviteWay, "invite_target", d.inviteTarget,
				"invite_max_count", d.inviteMaxCount,
				"invite_approval_count", d.count(Application.APPROVED),
				"invite_apply_count", d.count(Application.APPLY) + d.count(Application.APPROVED),
				"invite_time", d.inviteTime, "invite_time_str", d.inviteTimeStr,
				"isview", d.viewers.contains(me.id) ? 1 : 0, "approval_status", mine == null ? 0 : mine.state,
				"view_count", d.viewers.size(), "comment_count", d.comments.size());
	}

	/**
	 * Every date (target_id empty) or that user's dates, newest first; refer_time (whole seconds) 0 =
	 * newest, else older than it (see PostApi.onPage); at most count (20 when not sent).
	 */
	static Object getDateList(Call c) {
		User me = c.me();
		Integer target = c.opt("target_id", "").trim().isEmpty() ? null : c.user("target_id").id;
		int refer = c.optInt("refer_time", 0);
		int count = PostApi.count(c);
		List<Object> rows = list();
		for (Post p : c.store.posts(true)) {
			if (!PostApi.onPage(p.time, refer) || (target != null && p.userId != target))
				continue;
			rows.add(row(c, me, (Invite) p));
			if (rows.size() >= count)
				break;
		}
		return rows;
	}

	/** One date, as an array; asking for it counts as a view. */
	static Object getParticularDate(Call c) {
		User me = c.me();
		Invite d = invite(c);
		PostApi.view(d, me);
		return list(row(c, me, d));
	}

	/** data.comment_list (an object here, unlike the board), oldest first. */
	static Object getCommentList(Call c) {
		c.me();
		Invite d = invite(c);
		List<Object> l = list();
		for (Comment m : d.comments)
			l.add(PostApi.commentRow(c, m));
		return Json.obj("comment_list", l);
	}

	private static int choice(Call c, String name, int max) {
		int v = c.needInt(name);
		if (v < 0 || v > max)
			throw new ApiError(E_PARAM, "参数 " + name + " 超出范围");
		return v;
	}

	/** The 14 form fields of MihuaHttpTaskHelper; movie, theater and region are ids of the Movie/* lists (0: none). */
	static Object publishDate(Call c) {
		User me = c.me();
		int way = choice(c, "invite_way", 2), target = choice(c, "invite_target", 2), max = choice(c, "invite_max_count", 10);
		long inviteTime;
		try {
			inviteTime = Long.parseLong(c.need("invite_time").trim());
		} catch (NumberFormatException e) {
			throw new ApiError(E_PARAM, "invite_time 应为 Unix 秒数");
		}
		int region = c.optInt("region_id", 0), theater = c.optInt("theater_id", 0), movie = c.optInt("movie_id", 0);
		if (region != 0 && c.store.region(region) == null)
			throw new ApiError(E_PARAM, "地区不存在: " + region);
		if (theater != 0 && c.store.theater(theater) == null)
			throw new ApiError(E_PARAM, "影城不存在: " + theater);
		if (movie != 0 && c.store.movie(movie) == null)
			throw new ApiError(E_PARAM, "电影不存在: " + movie);
		String content = c.need("content");
		if (content.trim().isEmpty())
			throw new ApiError(E_PARAM, "约会内容不能为空");
		Invite d = c.store.addInvite(me.id);
		d.referType = c.opt("refer_type", "4");
		d.inviteWay = String.valueOf(way);
		d.inviteTarget = String.valueOf(target);
		d.inviteMaxCount = max;
		d.inviteTime = inviteTime;
		d.inviteTimeStr = c.opt("invite_time_str", "");
		d.address = c.opt("address", "");
		d.regionId = String.valueOf(region);
		d.theaterId = theater;
		d.movieId = movie;
		d.latitude = c.opt("latitude", "0");
		d.longitude = c.opt("longitude", "0");
		d.content = content;
		return Json.obj("post_id", d.id, "refer_type", d.referType, "invite_way", d.inviteWay,
				"invite_target", d.inviteTarget, "invite_max_count", d.inviteMaxCount, "invite_time", d.inviteTime,
				"region_id", region, "theater_id", theater, "movie_id", movie, "latitude", d.latitude,
				"longitude", d.longitude, "content", d.content);
	}

	/**
	 * action 1 signs up with a message (not for the owner, only for the gender the date asks for: invite_target
	 * 0 men, 1 women, 2 anyone); action 0 withdraws the application (a rejected one stays).
	 */
	static Object applyDate(Call c) {
		User me = c.me();
		Invite d = invite(c);
		int action = c.needInt("action");
		Application a = d.applications.get(me.id);
		if (action == 1) {
			if (d.userId == me.id)
				throw new ApiError(E_DENIED, "不能报名自己发起的约会");
			if ((d.inviteTarget.equals("0") && me.sex != 1) || (d.inviteTarget.equals("1") && me.sex != 2))
				throw new ApiError(E_DENIED, d.inviteTarget.equals("0") ? "该约会只限男生报名" : "该约会只限女生报名");
			if (a != null)
				throw new ApiError(a.state == Application.REJECTED ? E_DENIED : E_CONFLICT,
						a.state == Application.REJECTED ? "报名已被拒绝" : "已经报名");
			String content = c.need("content");
			if (content.trim().isEmpty())
				throw new ApiError(E_PARAM, "报名留言不能为空");
			d.applications.put(me.id, new Application(me.id, content));
		} else if (action == 0) {
			if (a == null)
				throw new ApiError(E_NOT_FOUND, "尚未报名");
			if (a.state == Application.REJECTED)
				throw new ApiError(E_DENIED, "报名已被拒绝");
			d.applications.remove(me.id);
		} else {
			throw new ApiError(E_PARAM, "action 无效");
		}
		return list(Json.obj("approval_status", action == 1 ? Application.APPLY : 0,
				"invite_apply_count", d.count(Application.APPLY) + d.count(Application.APPROVED)));
	}

	static Object publishComment(Call c) {
		User me = c.me();
		Invite d = invite(c);
		String content = c.need("content");
		if (content.trim().isEmpty())
			throw new ApiError(E_PARAM, "评论内容不能为空");
		Comment m = c.store.addComment(d, me.id, c.opt("comment_refer_type", "0"), content);
		return list(Json.obj("comment_id", m.id, "comment_count", d.comments.size()));
	}

	/** data[0] with the apply (state 1), approval (2) and reject (3) lists; post_time in Unix seconds. */
	static Object getApprovalList(Call c) {
		c.me();
		Invite d = invite(c);
		List<Object> apply = list(), approval = list(), reject = list();
		for (Application a : d.applications.values()) {
			User u = c.store.user(a.userId);
			Map<String, Object> m = Json.obj("user_id", u.id, "user_jid", u.mobile + "@" + StubServer.XMPP_DOMAIN,
					"user_name", u.name, "user_photo", c.url(u.photo), "birthday", u.birthday, "sex", u.sex,
					"content", a.content, "post_time", String.valueOf(a.time), "state_approval", a.state);
			(a.state == Application.APPROVED ? approval : a.state == Application.REJECTED ? reject : apply).add(m);
		}
		return list(Json.obj("apply", apply, "approval", approval, "reject", reject));
	}

	/** The owner's decision on target_id's application: action 1 approve (not past invite_max_count), 2 reject. */
	static Object approveDate(Call c) {
		User me = c.me();
		Invite d = invite(c);
		if (d.userId != me.id)
			throw new ApiError(E_DENIED, "只有发起人可以审核报名");
		Application a = d.applications.get(c.user("target_id").id);
		if (a == null)
			throw new ApiError(E_NOT_FOUND, "该用户没有报名");
		int action = c.needInt("action");
		if (action == 1) {
			if (a.state != Application.APPROVED && d.inviteMaxCount > 0
					&& d.count(Application.APPROVED) >= d.inviteMaxCount)
				throw new ApiError(E_DENIED, "人数已满");
			a.state = Application.APPROVED;
		} else if (action == 2) {
			a.state = Application.REJECTED;
		} else {
			throw new ApiError(E_PARAM, "action 无效");
		}
		return list(Json.obj("state_approval", a.state, "invite_approval_count", d.count(Application.APPROVED)));
	}
}
