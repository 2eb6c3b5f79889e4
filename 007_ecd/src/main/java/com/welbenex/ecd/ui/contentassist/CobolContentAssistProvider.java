/*
 * Feeds a tree viewer with a program's data items and turns a chosen item into editor text. The
 * content methods read the CobolVariableElement hierarchy. inputChanged hooks a default-selection
 * listener on the tree, and that listener replaces the characters before the offset with the
 * item's text and then closes the popup shell.
 */
package com.welbenex.ecd.ui.contentassist;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TreeItem;

/**
 * The tree of a program's data items in the variable popup. Choosing an item (Enter or double
 * click) inserts its name in the document in place of the <code>replace</code> characters
 * before <code>offset</code> and closes the popup; with Shift the name is lower case, with Alt
 * it is qualified ("A OF B").
 */
public class CobolContentAssistProvider implements ITreeContentProvider {

	private static final Object[] NONE = new Object[0];

	private final ITextViewer textViewer;
	private final IDocument document;
	private final int offset;
	private final int replace;
	private final Shell shell;

	public CobolContentAssistProvider(ITextViewer textViewer, IDocument document, int offset, int replace, Shell shell,
			String proposalPrefix) {
		this.textViewer = textViewer;
		this.document = document;
		this.offset = offset;
		this.replace = replace;
		this.shell = shell;
	}

	public Object[] getElements(Object input) {
		// The input itself is not shown; its children are the top-level rows.
		return getChildren(input);
	}

	public Object[] getChildren(Object element) {
		CobolVariableElement[] c = element instanceof CobolVariableElement ? ((CobolVariableElement) element).getChildren() : null;
		return c == null ? NONE : c;
	}

	public Object getParent(Object element) {
		return element instanceof CobolVariableElement ? ((CobolVariableElement) element).getParent() : null;
	}

	public boolean hasChildren(Object element) {
		return element instanceof CobolVariableElement && ((CobolVariableElement) element).hasChildren();
	}

	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		// Hooked only when the old input is null, so the listener is added once unless the input
		// is cleared and later set again.
		if (oldInput == null && viewer instanceof TreeViewer)
			((TreeViewer) viewer).getTree().addListener(SWT.DefaultSelection, (Event e) -> {
				if (e.item instanceof TreeItem && e.item.getData() instanceof CobolVariableElement)
					insert((CobolVariableElement) e.item.getData(), e.stateMask);
			});
	}

	/** The text inserted for an item. */
	static String getInsertText(CobolVariableElement element, int stateMask) {
		StringBuilder sb = new StringBuilder(new String(element.getName()));
		// Alt walks up the parents and stops at the first one without a name: item C under B under
		// A gives "C OF B OF A", and with Shift as well, "c of b of a".
		if ((stateMask & SWT.ALT) != 0)
			for (CobolVariableElement p = element.getParent(); p != null && p.getName() != null; p = p.getParent())
				sb.append(" OF ").append(p.getName());
		String text = sb.toString();
		return (stateMask & SWT.SHIFT) != 0 ? text.toLowerCase() : text;
	}

	private void insert(CobolVariableElement element, int stateMask) {
		String text = getInsertText(element, stateMask);
		try {
			// Rewrites the replace characters before offset, so offset 50 and replace 3 rewrites
			// offsets 47 to 49; the caret then goes just after the inserted text.
			document.replace(offset - replace, replace, text);
			if (textViewer != null)
				textViewer.setSelectedRange(offset - replace + text.length(), 0);
		} catch (BadLocationException e) {
		}
		// The popup closes even when the replacement failed.
		shell.dispose();
	}

	public void dispose() {
	}
}
