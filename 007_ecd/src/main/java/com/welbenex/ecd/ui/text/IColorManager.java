/*
 * Adds color lookup by string key to the shared text-colors contract.
 */
package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.source.ISharedTextColors;
import org.eclipse.swt.graphics.Color;

public interface IColorManager extends ISharedTextColors
{
	public Color getColor(String key);
}
