package com.welbenex.term;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

/**
 * The Swing panel a {@link CharvaTerm} draws into: it paints the terminal's cell buffer and takes
 * its size from the terminal. TAB and the other focus keys reach the terminal's key listener.
 */
public class CharvaTermJFC {

	public Container createPanelForWindow(final CharvaTerm term) {
		try {
			// The null layout places no children; the terminal draws every cell itself.
			JPanel panel = new JPanel(null) {
				public void addNotify() {
					super.addNotify();
					// This runs after super.addNotify so the panel already has its native peer
					// when the terminal reacts.
					term.addNotify();
				}

				protected void paintComponent(Graphics g) {
					term.paint(g);
				}

				public Dimension getPreferredSize() {
					return term.getPreferredSize();
				}

				public boolean isFocusable() {
					return true;
				}
			};
			panel.setOpaque(true);
			panel.setDoubleBuffered(false);
			// Without this, the focus manager would consume TAB and shift-TAB before the terminal
			// sees them.
			panel.setFocusTraversalKeysEnabled(false);
			return panel;
		} catch (Throwable t) {
			// Any failure while building the panel, including a missing Swing, gives null, so
			// callers must handle null.
			return null;
		}
	}
}
