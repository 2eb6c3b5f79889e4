/*
 * Adds nothing to ProjectionAnnotation; its own type lets code tell these folding annotations
 * apart.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.source.projection.ProjectionAnnotation;

public class CobolStatementAnnotation extends ProjectionAnnotation
{

}
