package com.welbenex.etp.presentation.controller.bms.html;

import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;

/**
 * Makes HTML forms: one for a map, or one from a page of its own (custom form) whose
 * &amp;NAME; symbols are filled in when it is shown.
 */
public class HTMLFormBuilder
{
	public static HTMLForm createForm(DisplayMapSetObject mapSet, DisplayMapObject map, String postAction)
	{
		// postAction is the URL the page posts back to; the same holds for the custom form below.
		return new HTMLForm(mapSet, map, postAction);
	}

	public static HTMLForm createForm(String customForm, String postAction)
	{
		// The text is used as the page; its &NAME; symbols stay until values are given.
		return new HTMLForm(customForm, postAction);
	}
}
