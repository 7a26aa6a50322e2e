/*
 * One entry of the viewer list, parsed from server JSON. Age is the current year minus the leading
 * four-digit year of the birthday, or 0 when that cannot be read. The name and status stay
 * URL-encoded and are decoded by the list when a row is shown.
 */
package com.renrono.mihuaer.personal.object;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Viewer {
	public final String mId;
	public final String mName;
	public final int mAge;
	public final int mGender;
	public final String mStatus;
	public final String mAvatarUrl;
	public int mRelationship;

	public Viewer(final JSONObject o) throws JSONException {
		mId = o.getString("user_id");
		mName = o.getString("user_name");

		String birthday = o.getString("birthday");
		if (birthday.isEmpty()) {
			mAge = 0;
		} else {
			int age = 0;
			try {
				int year = Integer.valueOf(birthday.substring(0, 4));
				int now_year = Calendar.getInstance().get(Calendar.YEAR);
				age = now_year - year;
			} catch (IndexOutOfBoundsException | NumberFormatException e) {
				e.printStackTrace();
			} finally {
				mAge = age;
			}
		}

		mGender = o.getInt("sex");
		mStatus = o.getString("sign");
		mAvatarUrl = o.getString("user_photo");
		
		// FragmentViewer matches this value against the Config WATCHER_ constants and sets it to
		// the request-sent value after a successful friend request.
		mRelationship = o.getInt("state");
	}
}
