/*
 * Watches workspace resource deltas, collects each resource whose problem markers were added,
 * removed or changed severity, along with its ancestors, and reports them to registered
 * IProblemChangedListeners on the UI thread. It is subscribed to the workspace only while at least
 * one listener is registered. Both annotation-model callbacks are empty.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.core.EPLICore;
import com.welbenex.epli.ui.EPLIPlugin;

import java.util.HashSet;

import org.eclipse.core.resources.IMarker;
import org.eclipse.core.resources.IMarkerDelta;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IResourceChangeEvent;
import org.eclipse.core.resources.IResourceChangeListener;
import org.eclipse.core.resources.IResourceDelta;
import org.eclipse.core.resources.IResourceDeltaVisitor;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.ListenerList;
import org.eclipse.jface.text.source.AnnotationModelEvent;
import org.eclipse.jface.text.source.IAnnotationModel;
import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;
import org.eclipse.swt.widgets.Display;

public class ProblemMarkerManager
    implements IResourceChangeListener, IAnnotationModelListener, IAnnotationModelListenerExtension
{
    /**
     * IDENTITY compares listeners by ==, so one object added twice is held only once.
     */
    private ListenerList fListeners= new ListenerList(ListenerList.IDENTITY);
    
    private static class ProjectErrorVisitor implements IResourceDeltaVisitor {
        
        private HashSet<IResource> fChangedElements;
        
        public ProjectErrorVisitor(HashSet<IResource> changedElements) {
            fChangedElements= changedElements;
        }

        /*
         * @see IResourceDeltaVisitor#visit(IResourceDelta)
         */
        public boolean visit(IResourceDelta delta) throws CoreException {
            IResource res= delta.getResource();
            // Changed projects that are closed or lack the EPLI nature are pruned, since returning
            // false skips their children; added or removed projects are not pruned.
            if (res instanceof IProject && delta.getKind() == IResourceDelta.CHANGED) {
                try {
                    IProject project= (IProject)res;
                    if (!project.isAccessible() || !project.hasNature(EPLICore.NATURE_ID)) {
                        return false; // don't go into projects that do not have an epli nature
                    }
                } catch (CoreException e) {
                    EPLIPlugin.log(e);
                    return false;
                }
            }
            checkInvalidate(delta, res);
            // Returning true lets the visitor descend into children.
            return true;
        }

        private void checkInvalidate(IResourceDelta delta, IResource resource) {
            int kind= delta.getKind();
            boolean invalidate;
            // An added or removed resource always counts; a changed one counts only when a problem
            // marker changed.
            if (kind == IResourceDelta.REMOVED || kind == IResourceDelta.ADDED) {
                invalidate= true;
            } else {
                invalidate= kind == IResourceDelta.CHANGED && isErrorDelta(delta);
            }
            if (invalidate) {
                // Adds the resource and each ancestor below the workspace root. When add returns
                // false the resource and its ancestors are already recorded, so the walk stops.
                // Example: a/b/x.pli then a/b/y.pli adds x.pli, b and a, then only y.pli.
                while (resource.getType() != IResource.ROOT) {
                    if (!fChangedElements.add(resource)) {
                        return;
                    }
                    resource= resource.getParent();
                }
            }
        }

        private boolean isErrorDelta(IResourceDelta delta) {
            // Marker deltas are examined only when the delta's MARKERS flag is set.
            if ((delta.getFlags() & IResourceDelta.MARKERS) != 0) {
                IMarkerDelta[] markerDeltas= delta.getMarkerDeltas();
                for (int i= 0; i < markerDeltas.length; i++) {
                    if (markerDeltas[i].isSubtypeOf(IMarker.PROBLEM)) {
                        // Any added or removed problem marker counts, whatever its severity.
                        int kind= markerDeltas[i].getKind();
                        if (kind == IResourceDelta.ADDED || kind == IResourceDelta.REMOVED) {
                            return true;
                        }
                        // For a changed marker, the delta holds the old severity and the marker
                        // the current one, with -1 when the attribute is missing, so a warning
                        // becoming an error counts.
                        int severity= markerDeltas[i].getAttribute(IMarker.SEVERITY, -1);
                        int newSeverity= markerDeltas[i].getMarker().getAttribute(IMarker.SEVERITY, -1);
                        if (newSeverity != severity) {
                            return true;
                        }
                    }
                }
            }
            return false;
        }
    }
    
    public void resourceChanged(IResourceChangeEvent event) 
    {
        HashSet<IResource> changedElements= new HashSet<IResource>();
        try {
            // The delta can be null for some event types, in which case nothing is fired.
            IResourceDelta delta= event.getDelta();
            if (delta != null) {
                delta.accept(new ProjectErrorVisitor(changedElements));
            }
        } catch(CoreException e) {
            EPLIPlugin.log(e.getStatus());
        }
        if (!changedElements.isEmpty()) {
            fireChanges(changedElements.toArray(new IResource[changedElements.size()]), true);
        }
    }
    
    public void modelChanged(IAnnotationModel model) 
    {
    }
    
    public void modelChanged(AnnotationModelEvent event) 
    {
    }

    public void addListener(IProblemChangedListener listener) 
    {
        // The workspace subscription is made for the first listener, checked before adding, and
        // removeListener drops it once the list is empty.
        if (fListeners.isEmpty()) {
            EPLIPlugin.getWorkspace().addResourceChangeListener(this);
        }
        fListeners.add(listener);
    }
    
    public void removeListener(IProblemChangedListener listener) 
    {
        fListeners.remove(listener);
        if (fListeners.isEmpty()) {
            EPLIPlugin.getWorkspace().removeResourceChangeListener(this);
        }
    }
    
    private void fireChanges(final IResource[] changes, final boolean isMarkerChange) {
        // Listeners run later on the UI thread through asyncExec; without a live display the
        // change is dropped.
        Display display= EPLIPlugin.getStandardDisplay();
        if (display != null && !display.isDisposed()) {
            display.asyncExec(new Runnable() {
                public void run() {
                    // Listeners are read when the runnable runs, not when the change is fired.
                    Object[] listeners= fListeners.getListeners();
                    for (int i= 0; i < listeners.length; i++) {
                        ((IProblemChangedListener) listeners[i]).problemsChanged(changes, isMarkerChange);
                    }
                }
            });
        }
    }

}
