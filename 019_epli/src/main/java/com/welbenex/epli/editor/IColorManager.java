package com.welbenex.epli.editor;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;

/**
 * Color manager keyed by EPLI color names.
 */
public interface IColorManager extends ISharedTextColors
{
    /** 
	 * Create and return a color with the given id.
	 */
	public Color getColor(String key);
}
