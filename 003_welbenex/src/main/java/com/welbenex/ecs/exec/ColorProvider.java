package com.welbenex.ecs.exec;

import java.awt.Color;

/**
 * A colour from a setting's text: "#rrggbb", "0xrrggbb" or a decimal RGB number, or a colour name
 * of the screens (see {@link ScreenProperty#getColorFromString(String)}); null when not a colour.
 */
public class ColorProvider {

	public static Color getColor(String s) {
		if (s == null)
			return null;
		s = s.trim();
		try {
			// Color.decode reads a leading 0 as octal, so "010" gives RGB 8. Text that is not a
			// number is looked up as a colour name.
			return Color.decode(s);
		} catch (NumberFormatException notNumber) {
			return ScreenProperty.getColorObject(ScreenProperty.getColorFromString(s));
		}
	}
}
