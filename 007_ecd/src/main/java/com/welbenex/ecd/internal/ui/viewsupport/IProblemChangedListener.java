package com.welbenex.ecd.internal.ui.viewsupport;

import org.eclipse.core.resources.IResource;

/**
 * Told when the problem markers of resources have changed.
 */
public interface IProblemChangedListener {
	/**
	 * changedResources also holds every parent of a changed resource.
	 */
	void problemsChanged(IResource[] changedResources, boolean isMarkerChange);
}
