/*
 * Immutable data holder for one friend entry, built either from explicit values or from a server
 * JSON object. The JSON path URL-decodes the name and status, turns the birthday into an age from
 * its year part, and reads an integer online flag as a boolean.
 */
package com.renrono.mihuaer.personal.object;

import java.net.URLDecoder;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class Friend {
	public final String mId;
	public final String mName;
	public final int mAge;
	public final int mGender;
	public final String mStatus;
	public final boolean mOnlineStatus;
	public final String mAvatarUrl;

	public Friend(final String id,
                  final String name,
                  final int age,
                  final int gender,
                  final String status,
                  final boolean onlineStatus,
                  final String avatarUrl) {
		mId = id;
		mName = name;
		mAge = age;
		mGender = gender;
		mStatus = status;
		mOnlineStatus = onlineStatus;
		mAvatarUrl = avatarUrl;
	}

	public Friend(final JSONObject o) throws JSONException {
		mId = o.getString("user_id");
		// Uses URLDecoder's default-charset form; a '+' in the encoded name becomes a space.
		mName = URLDecoder.decode(o.getString("user_name"));
		String birthday = o.getString("birthday");
		// An empty birthday gives age 0. Otherwise the first four characters are taken as the
		// birth year, so a year 30 before the current one gives 30. A shorter or non-numeric value
		// also leaves 0.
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
				// The finally block ensures the final field is assigned exactly once on both the
				// success path and the caught-exception path.
				mAge = age;
			}
		}
		mGender = o.getInt("sex");
		mStatus = URLDecoder.decode(o.getString("sign"));
		mAvatarUrl = o.getString("user_photo");

		int online = o.getInt("online");
		// Only the value 1 means online; any other integer means offline.
		mOnlineStatus = online == 1;
	}
}
