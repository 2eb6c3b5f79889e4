package com.welbenex.term;

import java.awt.Color;

/**
 * Colour names and the 16-colour palette of the character screens. Index 0-7 are the regular
 * colours (black, blue, green, cyan, red, magenta, brown, white), 8-15 their high-intensity forms.
 */
public class ScreenProperty {

	/**
	 * The palette is static and setColor changes it, so a change reaches every screen that reads
	 * it.
	 */
	private static final Color[] PALETTE = new Color[] {
			new Color(0x000000), new Color(0x000084), new Color(0x008400), new Color(0x008484),
			new Color(0x840000), new Color(0x840084), new Color(0x848400), new Color(0xb8b8b8),
			new Color(0x424242), new Color(0x4242ff), new Color(0x42ff42), new Color(0x42ffff),
			new Color(0xff4242), new Color(0xff42ff), new Color(0xffff42), new Color(0xffffff)};

	private static final String[] NAMES = {"black", "blue", "green", "cyan", "red", "magenta", "brown", "white"};

	/** The palette colour of an index 0-15, or null for any other index. */
	public static Color getColorObject(int index) {
		// Any index outside 0-15 gives null rather than an exception.
		if (index < 0 || index >= PALETTE.length)
			return null;
		return PALETTE[index];
	}

	/** Replace palette colour 0-15 (the user gray and white settings do). */
	public static void setColor(int index, Color c) {
		// A bad index or a null colour is ignored without any signal.
		if (index >= 0 && index < PALETTE.length && c != null)
			PALETTE[index] = c;
	}

	/** The index 0-15 of the palette colour nearest to c. */
	public static int getClosestColorIndex(Color c) {
		// A null colour gives 0, which is black.
		if (c == null)
			return 0;
		int best = 0;
		long bestDist = Long.MAX_VALUE;
		for (int i = 0; i < PALETTE.length; i++) {
			long r = PALETTE[i].getRed() - c.getRed();
			long g = PALETTE[i].getGreen() - c.getGreen();
			long b = PALETTE[i].getBlue() - c.getBlue();
			// This is the squared RGB distance. Because the comparison is strict, ties keep the
			// lower index. For example, Color(128,128,128) gives 7, since 3 * 56² = 9408 beats 3 *
			// 62² = 11532 for index 8.
			long dist = r * r + g * g + b * b;
			if (dist < bestDist) {
				best = i;
				bestDist = dist;
			}
		}
		return best;
	}

	/**
	 * The palette index of a colour given by number (0-15) or by name ("red", "yellow" = "brown",
	 * "bright"/"light"/"high" before a name for 8-15, "gray"/"grey" = 8); -1 when not known.
	 */
	public static int getColorFromString(String s) {
		if (s == null)
			return -1;
		// Trimming and lower-casing make names and numbers match regardless of case or surrounding
		// blanks.
		s = s.trim().toLowerCase();
		try {
			int n = Integer.parseInt(s);
			// A number outside 0-15, such as "16" or "-1", gives -1 without the names being tried.
			return n >= 0 && n < PALETTE.length ? n : -1;
		} catch (NumberFormatException notNumber) {
		}
		int high = 0;
		for (String prefix : new String[] {"bright", "light", "high"}) {
			if (s.startsWith(prefix)) {
				// A single separator after the prefix is dropped, so "light-blue", "light blue"
				// and "lightblue" all give 9.
				s = s.substring(prefix.length()).replaceFirst("^[-_ ]", "");
				high = 8;
			}
		}
		// Gray is always 8, even with a prefix: "light gray" is also 8.
		if (s.equals("gray") || s.equals("grey"))
			return 8;
		// With a prefix, "bright yellow" becomes brown + 8, which is 14.
		if (s.equals("yellow"))
			s = "brown";
		for (int i = 0; i < NAMES.length; i++)
			if (NAMES[i].equals(s))
				return i + high;
		return -1;
	}
}
