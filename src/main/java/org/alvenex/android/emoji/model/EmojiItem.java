/*
 * Holds the fixed list of smileys the panel offers, each pairing the single char kept in the input
 * with its text code. codeOf maps a char back to its code by a linear search of that list.
 */
package org.alvenex.android.emoji.model;

/**
 * One smiley of the panel: the placeholder character the input holds and the text code it is sent as
 * (the send button turns placeholders back into these codes).
 */
public class EmojiItem {
	/**
	 * The order here is the order of cells in the panel grid and the order codeOf searches in.
	 */
	public static final EmojiItem[] ALL = {
			new EmojiItem('\u222a', ":-)"), new EmojiItem('\u444a', ":-("), new EmojiItem('\u555a', ";-)"),
			new EmojiItem('\u666a', ":-P"), new EmojiItem('\u777a', "8-)"), new EmojiItem('\u888a', ":-D"),
			new EmojiItem('\u999a', ":-["), new EmojiItem('\u119a', "O:-)"), new EmojiItem('\u118a', "=-O"),
			new EmojiItem('\u111b', ":-*"), new EmojiItem('\u112b', "8-("), new EmojiItem('\u113b', "X-."),
			new EmojiItem('\u114b', ">:O"), new EmojiItem('\u564b', ":-|"), new EmojiItem('\u111a', "[:-}"),
			new EmojiItem('\u333a', "*SCRATCH*"), new EmojiItem('\u117b', "*jokingly*"), new EmojiItem('\u118b', "]:->"),
			new EmojiItem('\u119b', "*KISSED*"), new EmojiItem('\u110b', "*ROFL*"), new EmojiItem('\u411b', "8-|"),
			new EmojiItem('\u413b', ":help:"), new EmojiItem('\u414b', "*wassup*"), new EmojiItem('\u415b', ":STOP:"),
			new EmojiItem('\u416b', "*KISSING*"), new EmojiItem('\u417b', "@}->--"), new EmojiItem('\u418b', ":FIGA:"),
			new EmojiItem('\u419b', ":BEER:"), new EmojiItem('\u420b', ":IN LOVE:"), new EmojiItem('\u512b', ":JOKINGLY:"),
			new EmojiItem('\u513b', "=:OO"), new EmojiItem('\u514b', ":HI:"), new EmojiItem('\u515b', "*BYE*"),
			new EmojiItem('\u516b', "*YES*"), new EmojiItem('\u517b', ":reads:"), new EmojiItem('\u518b', ":WALL:"),
			new EmojiItem('\u519b', "*WRITE*"), new EmojiItem('\u520b', ":dntknw:"), new EmojiItem('\u612b', ":-#"),
			new EmojiItem('\u613b', "*OK*"), new EmojiItem('\u614b', "*SORRY*"), new EmojiItem('\u615b', ":lol:"),
			new EmojiItem('\u616b', "*PARDON*"), new EmojiItem('\u6171', "*NO*"), new EmojiItem('\u618b', ":crazy:"),
			new EmojiItem('\u619b', ":BRAVO:")
	};

	/**
	 * The single char that stands for the smiley in the edit text, so one backspace erases it.
	 */
	public final char glyph;
	/**
	 * The text form, also the key EmojiFormatter uses to find the smiley's picture file.
	 */
	public final String code;

	public EmojiItem(char glyph, String code) {
		this.glyph = glyph;
		this.code = code;
	}

	/**
	 * Returns the code of the first item whose glyph equals c, or null for any other char. The
	 * edit field's watcher calls this for every char after each change, e.g. a typed letter gives
	 * null and is left alone.
	 */
	public static String codeOf(char c) {
		for (EmojiItem item : ALL) {
			if (item.glyph == c) {
				return item.code;
			}
		}
		return null;
	}
}
