package com.welbenex.ecs.exec;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;

/**
 * Places tiled windows: a window with a position goes there (relative to its parent window);
 * one without goes a step down and right of the last placed one, back to the top left when it
 * would leave the screen.
 */
public class Tiler {

	private static final int STEP = 24;
	private static int nextX;
	private static int nextY;

	public static synchronized Point getNextLocation(int width, int height, Window parent, int x, int y) {
		// A position counts as given only when x or y is above 0. At 0,0 the window goes into the
		// cascade instead.
		if (x > 0 || y > 0) {
			if (parent != null) {
				Point p = parent.getLocation();
				return new Point(p.x + x, p.y + y);
			}
			return new Point(x, y);
		}
		Dimension screen;
		try {
			screen = Toolkit.getDefaultToolkit().getScreenSize();
		} catch (Throwable headless) {
			screen = new Dimension(1024, 768);
		}
		// The cascade restarts at the top left once the window would cross the right or bottom
		// edge. For example, a 600-wide window on a 1024-wide screen fits at x 408 (408 + 600 =
		// 1008) but wraps at x 432 (432 + 600 = 1032).
		if (nextX + width > screen.width || nextY + height > screen.height) {
			nextX = 0;
			nextY = 0;
		}
		Point p = new Point(nextX, nextY);
		nextX += STEP;
		nextY += STEP;
		return p;
	}
}
