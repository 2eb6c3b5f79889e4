package com.welbenex.ecs.jfc;

import java.awt.FontMetrics;

/** The metrics of a font with the widths the controls size themselves by. */
public class FontCache {

	/**
	 * The metrics the widths below were measured from.
	 */
	final FontMetrics fm;
	/** The average width of the first 256 characters. */
	final double wideWidth;
	final int maxWidthChar;

	/**
	 * Made only inside the package; the values are kept as given.
	 */
	FontCache(FontMetrics fm, double wideWidth, int maxWidthChar) {
		this.fm = fm;
		this.wideWidth = wideWidth;
		this.maxWidthChar = maxWidthChar;
	}
}
