package com.welbenex.etp.presentation.api.model;

/**
 * The layout of one form (a BMS map): its document element holds the map's attributes and a
 * "fields" element with one "field" element a field.
 */
public class FormInfo
{
	private final String name;
	private final PropertyElementNode documentElement = new PropertyElementNode("form");

	public FormInfo(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public PropertyElementNode getDocumentElement()
	{
		return documentElement;
	}

	public PropertyElementNode createElement(String elementName)
	{
		// The element belongs to no parent; the caller places it under the document element.
		return new PropertyElementNode(elementName);
	}
}
