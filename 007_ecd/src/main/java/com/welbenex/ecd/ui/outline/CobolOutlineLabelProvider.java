package com.welbenex.ecd.ui.outline;

import java.util.HashSet;
import java.util.Set;

import org.eclipse.jface.viewers.IColorProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.widgets.Display;

/**
 * Labels of the program tree: the element's name; elements that come from a copy file are
 * shown in grey.
 */
public class CobolOutlineLabelProvider extends LabelProvider implements IColorProvider {

	/**
	 * Looked up through the elements' equals and hashCode. It grows until clearCopyElements is
	 * called.
	 */
	private final Set<CobolOutlineElement> copyElements = new HashSet<CobolOutlineElement>();

	public String getText(Object element) {
		if (element instanceof CobolOutlineElement)
			return ((CobolOutlineElement) element).getName();
		return super.getText(element);
	}

	/** Marks the elements of a copy file's model. */
	public void addCopyElements(CobolOutlineElement root) {
		// Only descendants are marked, never the given root itself. Recursion depth follows the
		// depth of the tree.
		CobolOutlineElement[] children = root.getChildren();
		if (children != null)
			for (CobolOutlineElement c : children) {
				copyElements.add(c);
				addCopyElements(c);
			}
	}

	public void clearCopyElements() {
		copyElements.clear();
	}

	public Color getForeground(Object element) {
		// Null keeps the viewer's default colour.
		return copyElements.contains(element) ? Display.getDefault().getSystemColor(SWT.COLOR_DARK_GRAY) : null;
	}

	public Color getBackground(Object element) {
		return null;
	}
}
