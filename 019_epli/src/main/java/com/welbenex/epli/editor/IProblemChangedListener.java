/*
 * Callback through which ProblemMarkerManager reports resources whose problems changed.
 */
package com.welbenex.epli.editor;

import org.eclipse.core.resources.IResource;

public interface IProblemChangedListener
{
    void problemsChanged(IResource[] changedResources, boolean isMarkerChange);
}
