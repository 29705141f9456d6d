package org.alvenex.android.xl;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.alvenex.android.Chats.ChatSource;

/**
 * Chat list time label of a message stamp: "HH:mm" for today, else "dd.MM.yyyy".
 */
public class TimeFormatter {

	public static String format(String stamp) {
		try {
			Date d = new SimpleDateFormat(ChatSource.STAMP_FORMAT, Locale.US).parse(stamp);
			SimpleDateFormat day = new SimpleDateFormat("dd.MM.yyyy", Locale.US);
			if (day.format(d).equals(day.format(new Date())))
				return new SimpleDateFormat("HH:mm", Locale.US).format(d);
			return day.format(d);
		} catch (Exception e) {
			return stamp == null ? "" : stamp;
		}
	}
}
