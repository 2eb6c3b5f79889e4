package com.welbenex.ecs.util;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/** Small helpers of the screen runtime. */
public class Utils {

	private static Graphics2D graphics;

	/**
	 * The metrics of a font, taken from an offscreen image, so they are there without a window
	 * and without a display; null for a null font.
	 */
	public static synchronized FontMetrics getFontMetrics(Font f) {
		if (f == null)
			return null;
		if (graphics == null)
			graphics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
		return graphics.getFontMetrics(f);
	}
}
