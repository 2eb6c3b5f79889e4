/*
 * Stacks every child of the composite over its whole client area and reports the largest preferred
 * width and height among them, so the folder is sized for its largest page.
 */
package com.welbenex.ecd.internal.ui.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Lays the pages of a tab folder over each other in its client area, sized to the largest.
 */
public class TabFolderLayout extends Layout {

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		// Hints that are both given come back unchanged; a missing hint is replaced by the
		// children's maximum, so pages of 200x100 and 150x300 give 200x300.
		if (wHint != SWT.DEFAULT && hHint != SWT.DEFAULT)
			return new Point(wHint, hHint);
		int x = 0, y = 0;
		for (Control c : composite.getChildren()) {
			Point size = c.computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			x = Math.max(x, size.x);
			y = Math.max(y, size.y);
		}
		return new Point(wHint != SWT.DEFAULT ? wHint : x, hHint != SWT.DEFAULT ? hHint : y);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Rectangle rect = composite.getClientArea();
		for (Control c : composite.getChildren())
			c.setBounds(rect);
	}
}
