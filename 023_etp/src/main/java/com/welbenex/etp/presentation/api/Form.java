package com.welbenex.etp.presentation.api;

import java.util.Map;

/**
 * A form ready to be shown: symbol values (&amp;NAME;) are merged into it when its display
 * object is made.
 */
public interface Form
{
	/**
	 * The values are merged when getDisplayObject makes the display object, so they must be set
	 * before it.
	 */
	public void setSymbolValues(Map<String, String> symbolValues);

	public Object getDisplayObject(boolean substitute);
}
