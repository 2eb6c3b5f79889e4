package com.welbenex.ecd.ui.outline;

import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;

public class CobolOutlineElementSorter extends ViewerSorter {

	/**
	 * Orders outline elements by source line; other elements fall back to the default label
	 * ordering.
	 */
	@Override
	public int compare(Viewer viewer, Object e1, Object e2) {
		if(e1 instanceof CobolOutlineElement && e2 instanceof CobolOutlineElement){
			return ((CobolOutlineElement)e1).line - ((CobolOutlineElement)e2).line;

		}
		return super.compare(viewer, e1, e2);
	}
}
