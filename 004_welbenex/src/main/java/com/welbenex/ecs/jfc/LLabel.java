package com.welbenex.ecs.jfc;

import java.awt.FontMetrics;
import java.awt.Graphics;

/** A text on a window: its title, or its value when it has no title. */
@SuppressWarnings("serial")
public class LLabel extends LComponent {

	public void setTitle(String value) {
		super.setTitle(value);
		repaint();
	}

	public void setValue(String s) {
		super.setValue(s);
		repaint();
	}

	protected void paintComponent(Graphics g) {
		// A title, when set, wins over the value.
		String text = cleanTitle != null ? cleanTitle : getValue();
		g.setFont(getFont());
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		// This centers the text vertically. With height 20, font height 14 and ascent 11, the
		// baseline is 3 + 11 = 14.
		g.drawString(text, 0, (getHeight() - fm.getHeight()) / 2 + fm.getAscent());
	}
}
