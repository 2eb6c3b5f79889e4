package com.welbenex.epli.editor;

import org.eclipse.jface.text.source.projection.ProjectionAnnotation;

/**
 * A folding region of a PL/I block (PROC, BEGIN, DO, SELECT ... END).
 */
public class EPLIFoldAnnotation extends ProjectionAnnotation
{
}
