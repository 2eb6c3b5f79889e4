package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.source.projection.ProjectionAnnotation;

/**
 *  This class represents a single program element (data item, section label,
 *  paragraph label, etc.) within an enclosing program unit
 */
public class CobolElementAnnotation extends ProjectionAnnotation
{

}
