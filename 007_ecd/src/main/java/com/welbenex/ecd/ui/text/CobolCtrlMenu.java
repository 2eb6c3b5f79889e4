package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.ITextViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;

/**
 * The menu of a Ctrl-click on a word: open the copy file (search limit 0) or the declaration
 * (1) of the word, in the one program found or in one of several.
 */
public class CobolCtrlMenu {

	private final ITextViewer viewer;
	private final String word;
	private final Point location;
	private final int srchLimit;
	/**
	 * Shown in the label only when it is above 1.
	 */
	private final int programCount;
	private boolean selected;

	public CobolCtrlMenu(ITextViewer viewer, String word, Rectangle wordBounds, Point location, int srchLimit,
			int programCount) {
		this.viewer = viewer;
		this.word = word;
		this.location = location;
		this.srchLimit = srchLimit;
		this.programCount = programCount;
	}

	/** Shows the menu below the word and waits until it closes; true when its item was chosen. */
	public boolean getMenuSelection() {
		Menu menu = new Menu(viewer.getTextWidget());
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		// Example: limit 0, word X and 3 programs give "Open Copy File X (3 programs)".
		item.setText((srchLimit == 0 ? "Open Copy File " : "Open Declaration of ") + word
				+ (programCount > 1 ? " (" + programCount + " programs)" : ""));
		item.addListener(SWT.Selection, e -> selected = true);
		menu.setLocation(viewer.getTextWidget().toDisplay(location));
		menu.setVisible(true);
		Display display = viewer.getTextWidget().getDisplay();
		// Runs the event loop here, so the call blocks until the menu is hidden or disposed.
		while (!menu.isDisposed() && menu.isVisible())
			if (!display.readAndDispatch())
				display.sleep();
		// the selection event comes after the menu is hidden
		while (display.readAndDispatch())
			;
		// Disposed only after the pending events have run, so the selection listener has already
		// set the flag.
		menu.dispose();
		return selected;
	}

	/** The work set chosen in the menu ("project,program,path"); the menu offers none. */
	public String getWorkSet() {
		return "";
	}
}
