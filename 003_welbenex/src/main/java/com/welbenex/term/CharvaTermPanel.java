package com.welbenex.term;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Panel;

/** The AWT panel a {@link CharvaTerm} draws into where Swing is not there. */
@SuppressWarnings("serial")
public class CharvaTermPanel extends Panel {

	private final CharvaTerm term;

	public CharvaTermPanel(CharvaTerm term) {
		// The null layout means no layout manager moves or sizes anything; the terminal paints all
		// cells.
		super(null);
		this.term = term;
		// TAB and the other focus keys then reach the terminal's key listener instead of moving
		// focus.
		setFocusTraversalKeysEnabled(false);
	}

	public void addNotify() {
		// The peer must exist before the terminal is told.
		super.addNotify();
		term.addNotify();
	}

	/** The cell buffer covers the whole panel, so the background is not cleared first. */
	public void update(Graphics g) {
		paint(g);
	}

	public void paint(Graphics g) {
		term.paint(g);
	}

	public Dimension getPreferredSize() {
		return term.getPreferredSize();
	}

	public boolean isFocusable() {
		// This is needed so the panel can take focus and receive key events.
		return true;
	}
}
