package com.welbenex.ecs.jfc;

/** A band of controls shown above a window's area, a window of its own without scrolling. */
@SuppressWarnings("serial")
public class LToolBar extends LWindow {

	public LToolBar() {
		// 80 columns by 2 lines.
		super(80, 2, true);
	}
}
