package com.welbenex.ecs.exec;

import com.welbenex.term.ScreenHandler;

import java.awt.BorderLayout;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/** The Swing side of {@link Utilities}: the frames a console or an applet is shown in. */
public class UtilitiesJFC {

	/** Show a console's panel in a frame of its own; true when it is shown. */
	public boolean addTextPaneToSomething(String defaultTitle, ScreenHandler term, Container textPane,
			boolean mainConsoleExists, boolean useWindowColor) {
		// An applet gets no frame of its own. Utilities.reset is called instead, and the result is
		// still true.
		if (Utilities.isApplet()) {
			Utilities.reset();
			return true;
		}
		String title = defaultTitle;
		if (title == null || title.trim().length() == 0)
			title = Utilities.getDefaultTitle("Application");
		createGenericWindow(title, textPane, useWindowColor);
		return true;
	}

	public void createGenericWindow(String title, Container pane) {
		createGenericWindow(title, pane, false);
	}

	private void createGenericWindow(final String title, final Container pane, final boolean useWindowColor) {
		// This is a one-element holder, so the frame built inside the Runnable can be read after
		// it has run.
		final JFrame[] frame = new JFrame[1];
		Runnable make = new Runnable() {
			public void run() {
				JFrame f = new JFrame(title);
				// Closing the window by its title bar does nothing; the frame stays until code
				// disposes of it.
				f.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				if (useWindowColor)
					f.getContentPane().setBackground(pane.getBackground());
				f.getContentPane().add(pane, BorderLayout.CENTER);
				f.pack();
				f.setResizable(false);
				f.setVisible(true);
				pane.requestFocusInWindow();
				frame[0] = f;
			}
		};
		try {
			// invokeAndWait throws when called on the event thread, so there the frame is built
			// directly. Elsewhere the caller waits, so frame[0] is set before setMainWindow reads
			// it.
			if (SwingUtilities.isEventDispatchThread())
				make.run();
			else
				SwingUtilities.invokeAndWait(make);
		} catch (Exception e) {
			// This wraps the InterruptedException or InvocationTargetException of invokeAndWait.
			throw new IllegalStateException(e);
		}
		Utilities.setMainWindow(frame[0], true, Utilities.getIconImage());
	}

	/** Put the console back into the main window's content pane. */
	public void reset(Container console, Container contentPane) {
		contentPane.add(console, BorderLayout.CENTER);
		contentPane.validate();
	}
}
