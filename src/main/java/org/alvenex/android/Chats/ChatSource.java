package org.alvenex.android.Chats;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.alvenex.android.StoragePaths;

/**
 * Static helpers of the chat screen: message time stamps, picked files, room avatar names.
 */
public class ChatSource {

	public static final String STAMP_FORMAT = "dd.MM.yyyy HH:mm:ss";

	/** Time stamp of a new message, in STAMP_FORMAT. */
	public static String currentStamp() {
		return new SimpleDateFormat(STAMP_FORMAT, Locale.US).format(new Date());
	}

	/** "HH:mm" of a stamp; the stamp itself when it does not parse. */
	public static String formatTime(String stamp) {
		try {
			Date d = new SimpleDateFormat(STAMP_FORMAT, Locale.US).parse(stamp);
			return new SimpleDateFormat("HH:mm", Locale.US).format(d);
		} catch (Exception e) {
			return stamp == null ? "" : stamp;
		}
	}

	public static void init(Activity activity) {
		new File(StoragePaths.imageDir).mkdirs();
		new File(StoragePaths.imageCacheDir).mkdirs();
	}

	/** File path of a picked content; content without a file is copied into the image cache. */
	public static String getFilePath(Context context, Uri uri) {
		if (uri == null)
			return null;
		if ("file".equals(uri.getScheme()) || uri.getScheme() == null)
			return uri.getPath();
		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] { "_data" }, null, null, null);
			if (cursor != null && cursor.moveToFirst() && cursor.getString(0) != null)
				return cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		try {
			File out = new File(StoragePaths.imageCacheDir, "pick_" + System.currentTimeMillis());
			out.getParentFile().mkdirs();
			copy(context.getContentResolver().openInputStream(uri), new FileOutputStream(out));
			return out.getAbsolutePath();
		} catch (Exception e) {
			return null;
		}
	}

	public static Uri resolveUri(Context context, Uri uri) {
		return uri;
	}

	public static String toPath(Uri uri, Context context) {
		return getFilePath(context, uri);
	}

	/** Copies a file into the image folder and returns the copy's path (the given path on failure). */
	public static String copyFile(String path, Activity activity) {
		if (path == null)
			return null;
		try {
			File src = new File(path);
			File dst = new File(StoragePaths.imageDir, System.currentTimeMillis() + "_" + src.getName());
			dst.getParentFile().mkdirs();
			copy(new java.io.FileInputStream(src), new FileOutputStream(dst));
			return dst.getAbsolutePath();
		} catch (Exception e) {
			return path;
		}
	}

	private static void copy(InputStream in, OutputStream out) throws java.io.IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1)
				out.write(buf, 0, n);
		} finally {
			in.close();
			out.close();
		}
	}

	/** Grid columns for the screen width, about 120 dp each, at least 2. */
	public static int getColumnCount(Context context) {
		DisplayMetrics dm = context.getResources().getDisplayMetrics();
		return Math.max(2, (int) (dm.widthPixels / dm.density) / 120);
	}

	/** Server file name of a room avatar: the room JID with characters other than [A-Za-z0-9._-] as '_'. */
	public static String sanitizeName(String name) {
		return name == null ? "" : name.replaceAll("[^A-Za-z0-9._-]", "_");
	}
}
