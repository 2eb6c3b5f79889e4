package com.welbenex.ecs.exec;

import java.awt.Image;
import java.awt.image.BufferedImage;

/**
 * Builds a small icon from rows of letters, one letter a pixel: B black, W white, R red, G green,
 * U blue, Y yellow; any other letter is transparent.
 */
public class StringToIcon {

	private final BufferedImage image;
	private int row;

	public StringToIcon(int width, int height) {
		image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
	}

	/** The next row of pixels. */
	public void setPixels(String pixels) {
		// Rows past the height are ignored.
		if (row >= image.getHeight())
			return;
		// Letters past the width are dropped, and pixels never set stay transparent.
		for (int x = 0; x < pixels.length() && x < image.getWidth(); x++)
			image.setRGB(x, row, argb(pixels.charAt(x)));
		row++;
	}

	private static int argb(char c) {
		// Case does not matter: b and B are both black.
		switch (Character.toUpperCase(c)) {
			case 'B': return 0xff000000;
			case 'W': return 0xffffffff;
			case 'R': return 0xffff0000;
			case 'G': return 0xff00ff00;
			case 'U': return 0xff0000ff;
			case 'Y': return 0xffffff00;
			default: return 0;
		}
	}

	public Image createImage() {
		return image;
	}
}
