package com.welbenex.ecs.jfc;

import java.awt.Graphics;
import java.awt.Image;

/** A picture loaded from a file or resource, drawn as is, scaled to the control, or tiled. */
@SuppressWarnings("serial")
public class LBitmap extends LComponent {

	private static int defaultBitmapHandle;

	private final Image image;
	private boolean tiled;
	private boolean scaled;

	public LBitmap() {
		// The cast picks the String constructor, so this is the same as LBitmap(null).
		this((String) null);
	}

	public LBitmap(String name) {
		image = getImage(name);
		if (image != null) {
			// the picture's own size, kept when the sizes in cells are worked out again (no
			// lines or size of its own)
			setPreferredSize(new java.awt.Dimension(image.getWidth(null), image.getHeight(null)));
			setSize(getPreferredSize());
			// -1 here means no lines or size in cells.
			lines = -1;
			size = -1;
		}
	}

	/** The picture; null when it could not be loaded. */
	public Image getImageObject() {
		return image;
	}

	public void setTiled(boolean state) {
		tiled = state;
		repaint();
	}

	public void setScaled(boolean state) {
		scaled = state;
		repaint();
	}

	/** The bitmap handle that bitmap controls show when none is given. */
	public static void setDefaultBitmapHandle(int handle) {
		defaultBitmapHandle = handle;
	}

	protected void paintComponent(Graphics g) {
		if (image == null)
			return;
		int iw = image.getWidth(this);
		int ih = image.getHeight(this);
		// Scaling wins when both scaled and tiled are set.
		if (scaled) {
			g.drawImage(image, 0, 0, getWidth(), getHeight(), this);
		} else if (tiled && iw > 0 && ih > 0) {
			for (int y = 0; y < getHeight(); y += ih)
				for (int x = 0; x < getWidth(); x += iw)
					g.drawImage(image, x, y, this);
		} else {
			g.drawImage(image, 0, 0, this);
		}
	}
}
