package com.welbenex.ecd.internal.ui.util;

import org.eclipse.jface.viewers.ILabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Item;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.Widget;

/**
 * Hover help for controls: the text of the label provider for the hovered control (or the
 * hovered item of a table or tree) becomes the control's tool tip, in lines of at most about
 * <code>maxWidth</code> pixels.
 */
public class ToolTipHandler {

	private ILabelProvider labelProvider;
	private final int maxWidth;

	/**
	 * @param maxWidth the width of a line of the tip, in pixels (about 6 per character)
	 * @param maxHeight not used beyond the platform's own limit
	 */
	public ToolTipHandler(org.eclipse.swt.widgets.Shell parent, int maxWidth, int maxHeight) {
		this.maxWidth = maxWidth;
	}

	public void setLabelProvider(ILabelProvider labelProvider) {
		this.labelProvider = labelProvider;
	}

	public void activateHoverHelp(final Control control) {
		// Recomputed on every hover, so the tip follows the item under the pointer.
		control.addListener(SWT.MouseHover, (Event e) -> {
			Widget w = control;
			Point p = new Point(e.x, e.y);
			// Over a table or tree item, the item goes to the label provider; elsewhere, the
			// control itself does.
			Item item = control instanceof Table ? ((Table) control).getItem(p)
					: control instanceof Tree ? ((Tree) control).getItem(p) : null;
			if (item != null)
				w = item;
			String text = labelProvider == null ? null : labelProvider.getText(w);
			// Null clears the tip.
			control.setToolTipText(text == null ? null : wrap(text));
		});
	}

	private String wrap(String text) {
		// About 6 pixels per character, at least 20 columns: a maxWidth of 300 gives 50.
		int cols = Math.max(20, maxWidth / 6);
		StringBuilder sb = new StringBuilder();
		int col = 0;
		for (String word : text.split(" ")) {
			// Words never split, so a word longer than a line stands alone on its own line. Only
			// spaces are break points.
			if (col > 0 && col + word.length() > cols) {
				sb.append('\n');
				col = 0;
			} else if (col > 0) {
				sb.append(' ');
				col++;
			}
			sb.append(word);
			col += word.length();
		}
		return sb.toString();
	}

	public void dispose() {
		labelProvider = null;
	}
}
