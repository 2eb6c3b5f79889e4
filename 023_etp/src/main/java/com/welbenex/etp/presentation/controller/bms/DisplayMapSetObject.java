package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

/**
 * A map set as shown: its name and the options that shape its symbolic maps (TIOAPFX, DSATTS).
 */
public class DisplayMapSetObject
{
	private final String name;
	private final PropertyElementNode element;

	private DisplayMapSetObject(String name, PropertyElementNode element)
	{
		this.name = name;
		this.element = element;
	}

	public static DisplayMapSetObject createDisplayMapSetObject(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo)
	{
		return new DisplayMapSetObject(formSetInfo.getName(), formSetInfo.getDocumentElement());
	}

	public String getName()
	{
		return name;
	}

	/** A map set operand (lower case name), null when not given. */
	String getAttribute(String attribute)
	{
		// Operand names are looked up as stored on the element, in lower case as DisplayMapObject
		// asks for them.
		return element.getAttribute(attribute);
	}
}
