package com.welbenex.ecs.jfc;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;

/** The line under a window's controls that shows a status text (its value). */
@SuppressWarnings("serial")
public class LStatusBar extends LComponent {

	public LStatusBar() {
		setBorder(BorderFactory.createLoweredBevelBorder());
	}

	public void setValue(String s) {
		super.setValue(s);
		repaint();
	}

	public Dimension getPreferredSize() {
		// Only the height counts here: one cell plus 6 pixels for the bevel and margins.
		return new Dimension(1, getCellHeight() + 6);
	}

	protected void paintComponent(Graphics g) {
		g.setColor(getForeground());
		g.setFont(getFont());
		// The baseline sits 6 pixels above the bottom, with a left margin of 4.
		g.drawString(getValue(), 4, getHeight() - 6);
	}
}
