/*
 * Data holder for one friend-request entry, built from explicit values or from server JSON. Age
 * comes from the year part of the birthday, and the relationship comes from the integer state
 * field. Unlike Friend, the name and status are stored raw, without URL decoding.
 */
package com.renrono.mihuaer.personal.object;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendRequest {
	public final String mId;
	public final String mName;
	public final int mAge;
	public final int mGender;
	public final String mStatus;
	public final String mAvatarUrl;
	public int mRelationship;

	public FriendRequest(final String id,
                         final String name,
                         final int age,
                         final int gender,
                         final String status,
                         final String avatarUrl,
                         final int relationship) {
		mId = id;
		mName = name;
		mAge = age;
		mGender = gender;
		mStatus = status;
		mAvatarUrl = avatarUrl;
		mRelationship = relationship;
	}

	public FriendRequest(final JSONObject o) throws JSONException {
		mId = o.getString("user_id");
		mName = o.getString("user_name");

		String birthday = o.getString("birthday");
		// The birthday must start with a four-digit year. An empty, short or non-numeric value
		// gives age 0, while a year 25 before the current one gives 25.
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
		
		// Left mutable, unlike the other fields, so the relationship can be changed after
		// construction.
		mRelationship = o.getInt("state");
	}
}
