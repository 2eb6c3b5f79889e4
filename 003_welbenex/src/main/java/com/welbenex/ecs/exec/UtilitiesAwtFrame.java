package com.welbenex.ecs.exec;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Frame;

/** The AWT frame a console (or an applet) is shown in when Swing is not used. */
@SuppressWarnings("serial")
public class UtilitiesAwtFrame extends Frame {

	public UtilitiesAwtFrame(String title, Container pane, boolean useWindowColor) {
		super(title);
		setLayout(new BorderLayout());
		if (useWindowColor) {
			setBackground(pane.getBackground());
			setForeground(pane.getForeground());
		}
		add(pane, BorderLayout.CENTER);
		pack();
		setVisible(true);
		// Focus is requested only after setVisible, because a component that is not showing cannot
		// take it.
		pane.requestFocus();
	}
}
