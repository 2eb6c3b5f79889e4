/*
 * Passes workspace problem-marker changes on to its listeners. It registers for post-change
 * resource events only while it has at least one listener. Each event is reduced to the resources
 * whose problem markers changed, plus all their ancestors.
 */
package com.welbenex.ecd.internal.ui.viewsupport;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.ResourcesPlugin;

/**
 * Tells its listeners which resources had problem markers added, removed or changed.
 */
public class ProblemMarkerManager implements IResourceChangeListener {

	private final List<IProblemChangedListener> listeners = new ArrayList<IProblemChangedListener>();

	public synchronized void addListener(IProblemChangedListener listener) {
		if (listeners.isEmpty())
			ResourcesPlugin.getWorkspace().addResourceChangeListener(this, IResourceChangeEvent.POST_CHANGE);
		listeners.add(listener);
	}

	public synchronized void removeListener(IProblemChangedListener listener) {
		listeners.remove(listener);
		if (listeners.isEmpty())
			ResourcesPlugin.getWorkspace().removeResourceChangeListener(this);
	}

	public void resourceChanged(IResourceChangeEvent event) {
		Set<IResource> changed = new HashSet<IResource>();
		// Problem subtypes are included, and every ancestor up to the root is added so that views
		// of folders and projects hear of changes below them.
		for (IMarkerDelta d : event.findMarkerDeltas(IMarker.PROBLEM, true))
			for (IResource r = d.getResource(); r != null; r = r.getParent())
				changed.add(r);
		if (changed.isEmpty())
			return;
		IResource[] res = changed.toArray(new IResource[changed.size()]);
		List<IProblemChangedListener> ls;
		synchronized (this) {
			// Listeners are copied under the lock and called outside it, so a listener may add or
			// remove listeners while being notified.
			ls = new ArrayList<IProblemChangedListener>(listeners);
		}
		for (IProblemChangedListener l : ls)
			l.problemsChanged(res, true);
	}
}
