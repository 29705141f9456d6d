/*
 * Loads a smiley pack from storage and draws smiley text codes as pictures, both one code at a
 * time and inside longer text. A shared instance parses the pack's table on first use into a map
 * from each code to a picture path, plus a list of the codes. getDrawable decodes bitmaps, caches
 * them by path and scales them to a height. format scans text for codes and covers each one with
 * an image span. Both public methods load the pack first.
 */
package org.alvenex.android.emojis;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Xml;
import android.widget.TextView;

import org.alvenex.android.StoragePaths;
import org.xmlpull.v1.XmlPullParser;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.List;

/**
 * Turns smiley codes into pictures. The pack is the one MainActivity copies to smilesDir/default:
 * icondef.xml (or table.xml) lists each icon as text codes and an object file name:
 * {@code <icon><text>:-)</text><object mime="image/png">smile.png</object></icon>}.
 */
public class EmojiFormatter {
	private static EmojiFormatter instance;

	private final Context context;
	/**
	 * Code to full picture path; the codes of one icon all share its path.
	 */
	private final Hashtable<String, String> smileFiles = new Hashtable<String, String>();
	private final List<String> codes = new ArrayList<String>();
	/**
	 * Decoded bitmaps by path, so each file is decoded once and its bitmap shared by all drawables
	 * made from it.
	 */
	private final Hashtable<String, Bitmap> bitmaps = new Hashtable<String, Bitmap>();

	public EmojiFormatter(Context context) {
		// The application context is kept when there is one, so the long-lived shared instance
		// holds on to no activity.
		this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
	}

	public static synchronized EmojiFormatter getInstance(Context context) {
		if (instance == null) {
			instance = new EmojiFormatter(context);
		}
		return instance;
	}

	// The pack is copied in the background at first start, so an empty table is read again.
	private synchronized void loadPack() {
		if (!smileFiles.isEmpty()) {
			return;
		}
		String dir = StoragePaths.smilesDir + "/default/";
		File table = new File(dir + "icondef.xml");
		// icondef.xml is tried first and table.xml only when it is missing. With neither file,
		// nothing is loaded and format returns text unchanged.
		if (!table.exists()) {
			table = new File(dir + "table.xml");
		}
		if (!table.exists()) {
			return;
		}
		try {
			FileInputStream in = new FileInputStream(table);
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(in, null);
				// texts and file gather the children of the current icon. At the icon's end tag
				// each non-empty text is mapped to the file, and then both are reset.
				List<String> texts = new ArrayList<String>();
				String file = null;
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.START_TAG && parser.getName().equals("text")) {
						texts.add(parser.nextText().trim());
					} else if (event == XmlPullParser.START_TAG && parser.getName().equals("object")) {
						file = parser.nextText().trim();
					} else if (event == XmlPullParser.END_TAG && parser.getName().equals("icon")) {
						for (String text : texts) {
							// E.g. an icon listing :-) and :) with the object smile.png maps both
							// codes to the same path in the default folder.
							if (file != null && text.length() > 0) {
								smileFiles.put(text, dir + file);
							}
						}
						texts.clear();
						file = null;
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			// A parse error keeps the icons read before it.
			e.printStackTrace();
		}
		codes.clear();
		codes.addAll(smileFiles.keySet());
		// longest first, so "O:-)" wins over ":-)"
		Collections.sort(codes, new Comparator<String>() {
			@Override
			public int compare(String a, String b) {
				return b.length() - a.length();
			}
		});
	}

	public Drawable getDrawable(String code, int size) {
		loadPack();
		String path = smileFiles.get(code);
		// An unknown code or a size of 0 or less gives null, which callers treat as no picture.
		if (path == null || size <= 0) {
			return null;
		}
		Bitmap bmp = bitmaps.get(path);
		if (bmp == null) {
			bmp = BitmapFactory.decodeFile(path);
			if (bmp == null) {
				return null;
			}
			bitmaps.put(path, bmp);
		}
		Drawable d = new BitmapDrawable(context.getResources(), bmp);
		// Width keeps the aspect ratio at the asked height, e.g. a 20x16 bitmap at size 26 gets
		// width 20*26/16 = 32 after integer division.
		int width = bmp.getHeight() > 0 ? bmp.getWidth() * size / bmp.getHeight() : size;
		d.setBounds(0, 0, width, size);
		return d;
	}

	public SpannableStringBuilder format(TextView tv, SpannableStringBuilder text, int start, String account, String jid) {
		loadPack();
		if (codes.isEmpty()) {
			return text;
		}
		// Same 1.3 times the text size as the edit field uses.
		int size = (int) (tv.getTextSize() * 1.3f);
		String plain = text.toString();
		// Scanning begins at start, so text before it is left as it is; a negative start counts as
		// 0.
		int i = Math.max(start, 0);
		while (i < plain.length()) {
			String found = null;
			for (String code : codes) {
				// Each position tries every code in turn, so the scan costs the text length times
				// the number of codes.
				if (plain.startsWith(code, i)) {
					found = code;
					break;
				}
			}
			if (found == null) {
				i++;
				continue;
			}
			Drawable d = getDrawable(found, size);
			if (d != null) {
				text.setSpan(new ImageSpan(d, ImageSpan.ALIGN_BOTTOM), i, i + found.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			// The scan jumps past a matched code even when it has no picture, so its chars are not
			// matched again as shorter codes.
			i += found.length();
		}
		return text;
	}
}
