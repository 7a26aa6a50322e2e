package com.renrono.mihuar.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

public class MihuaUtil {

	/**
	 * Age in whole years on today's date of a "yyyy-MM-dd" birthday, as text ("25"); "n/a" when
	 * the text is not such a date.
	 */
	public static String AgeCalculator(String birthday) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		sdf.setLenient(false);
		Date date;
		try {
			date = sdf.parse(birthday);
		} catch (ParseException e) {
			return "n/a";
		}
		Calendar birth = Calendar.getInstance();
		birth.setTime(date);
		Calendar now = Calendar.getInstance();
		int age = now.get(Calendar.YEAR) - birth.get(Calendar.YEAR);
		if (now.get(Calendar.MONTH) < birth.get(Calendar.MONTH)
				|| (now.get(Calendar.MONTH) == birth.get(Calendar.MONTH)
						&& now.get(Calendar.DAY_OF_MONTH) < birth.get(Calendar.DAY_OF_MONTH))) {
			age--;
		}
		return String.valueOf(age);
	}

	/**
	 * The name the map holds for the id, or null when the id is null or not in the map.
	 */
	public static String convertedName(Map<?, ?> map, String id) {
		if (map == null || id == null) {
			return null;
		}
		Object name = map.get(id);
		return name == null ? null : name.toString();
	}

	/**
	 * Relative time of an epoch time in milliseconds: "刚刚" under a minute (or in the future),
	 * "N分钟前", "N小时前", "N天前", "N周前" under four weeks, else the date and time
	 * "yyyy-MM-dd HH:mm:ss". Null for 0.
	 */
	public static String DateDistance(long Time) {
		String s = null;
		if (Time == 0) {
			return s;
		}

		long timeLong = Calendar.getInstance().getTimeInMillis() - Time;

		if (timeLong < 1000 * 60) {
			s = "刚刚";
		} else if (timeLong < 1000 * 60 * 60) {
			s = timeLong / 1000 / 60 + "分钟前";
		} else if (timeLong < 1000 * 60 * 60 * 24) {
			s = timeLong / 1000 / 60 / 60 + "小时前";
		} else if (timeLong < 1000 * 60 * 60 * 24 * 7) {
			s = timeLong / 1000 / 60 / 60 / 24 + "天前";
		} else if (timeLong < 1000 * 60 * 60 * 24 * 7 * 4L) {
			s = timeLong / 1000 / 60 / 60 / 24 / 7 + "周前";
		} else {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			sdf.setTimeZone(TimeZone.getDefault());
			s = sdf.format(Time);
		}
		return s;
	}
}
