package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.source.IAnnotationModelListener;
import org.eclipse.jface.text.source.IAnnotationModelListenerExtension;

/**
 *  Mix-in interface for clients of the Cobol projection model. It simply commingles
 *  the two listener interfaces that would normally be implemented separately.
 *
 */
public interface CobolProjectionListener
                      extends IAnnotationModelListener,
                              IAnnotationModelListenerExtension
{

}
