/*
 * Sizing and placement share no state: computeSize takes the largest preferred width and the
 * largest preferred height over the children, each measured on its own, and layout gives every
 * child the same rectangle, so the pages lie on top of each other.
 */
package com.welbenex.epli.utils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

/**
 * Layout of a tab folder: every page fills the client area, and the folder is as large as its
 * largest page.
 */
public class TabFolderLayout extends Layout {

	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache) {
		int width = 0;
		int height = 0;
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++) {
			Point size = children[i].computeSize(SWT.DEFAULT, SWT.DEFAULT, flushCache);
			width = Math.max(width, size.x);
			height = Math.max(height, size.y);
		}
		// A hint overrides only its own axis: with children of 100x40 and 80x60 and a wHint of
		// 200, the result is 200x60.
		if (wHint != SWT.DEFAULT)
			width = wHint;
		if (hHint != SWT.DEFAULT)
			height = hHint;
		return new Point(width, height);
	}

	protected void layout(Composite composite, boolean flushCache) {
		Rectangle area = composite.getClientArea();
		Control[] children = composite.getChildren();
		for (int i = 0; i < children.length; i++)
			children[i].setBounds(area);
	}
}
