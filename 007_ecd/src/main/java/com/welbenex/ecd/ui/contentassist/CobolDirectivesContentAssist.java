/*
 * Shows the compiler's directives in a popup list at a given screen location and inserts the
 * chosen one into the document. The list comes from CobolCore.getCompilerDirectives(). Enter or a
 * double click inserts the selected directive just after the typed prefix, and then the popup
 * closes. Losing focus also closes it.
 */
package com.welbenex.ecd.ui.contentassist;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;

import com.welbenex.ecd.core.CobolCore;

/**
 * A popup listing the compiler's directives; choosing one (Enter or double click) inserts it
 * (after the directives already chosen) at the insertion offset. Escape or leaving it closes
 * it.
 */
public class CobolDirectivesContentAssist {

	private final Shell parent;
	private final Point location;
	private final IDocument document;
	private final int insertionOffset;
	private final String proposalPrefix;

	public CobolDirectivesContentAssist(Shell parent, Point location, IDocument document, int insertionOffset,
			String proposalPrefix) {
		this.parent = parent;
		this.location = location;
		this.document = document;
		this.insertionOffset = insertionOffset;
		// A null prefix becomes an empty one, so the length() and isEmpty() calls below need no
		// null checks.
		this.proposalPrefix = proposalPrefix == null ? "" : proposalPrefix;
	}

	public void open() {
		// Without a parent the popup is a top-level shell; either way it stays on top and can be
		// resized.
		final Shell shell = parent == null ? new Shell(SWT.ON_TOP | SWT.RESIZE) : new Shell(parent, SWT.ON_TOP | SWT.RESIZE);
		shell.setLayout(new FillLayout());
		final List list = new List(shell, SWT.SINGLE | SWT.V_SCROLL);
		String[] directives = CobolCore.getCompilerDirectives();
		if (directives != null)
			list.setItems(directives);
		list.addListener(SWT.DefaultSelection, (Event e) -> {
			if (list.getSelectionIndex() >= 0) {
				// A leading space separates the directive from a typed prefix, and a trailing
				// space always follows it. For example, prefix "-x" (length 2) and item "-a:b"
				// insert " -a:b " at insertionOffset + 2.
				String text = (proposalPrefix.isEmpty() ? "" : " ") + list.getItem(list.getSelectionIndex()) + " ";
				try {
					document.replace(insertionOffset + proposalPrefix.length(), 0, text);
				} catch (BadLocationException ex) {
				}
			}
			// The popup closes even when no item is selected.
			shell.dispose();
		});
		list.addListener(SWT.FocusOut, e -> shell.dispose());
		shell.setBounds(location.x, location.y, 300, 200);
		shell.open();
		// The list takes focus so that keys reach it and the FocusOut listener fires when the user
		// leaves.
		list.setFocus();
	}
}
