package com.welbenex.etp.presentation.api.model;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * An element of a presentation model: named attributes and child elements.
 */
public class PropertyElementNode
{
	private final String name;
	/**
	 * Keeps attributes in the order first set; a null value is never stored, so a null result
	 * means not set.
	 */
	private final Map<String, String> attributes = new LinkedHashMap<>();
	private final List<PropertyElementNode> children = new ArrayList<>();

	public PropertyElementNode(String name)
	{
		this.name = name;
	}

	public String getNodeName()
	{
		return name;
	}

	/** Sets an attribute; a null value removes it. */
	public void setAttribute(String attribute, String value)
	{
		if (value == null) attributes.remove(attribute);
		else attributes.put(attribute, value);
	}

	public String getAttribute(String attribute)
	{
		return attributes.get(attribute);
	}

	public void appendChild(PropertyElementNode child)
	{
		children.add(child);
	}

	/** The children of this element with the name, in the order they were appended. */
	public List<PropertyElementNode> getChildren(String childName)
	{
		// A new list on each call, so changing it leaves the element unchanged; it is empty when
		// no child has the name.
		List<PropertyElementNode> list = new ArrayList<>();
		for (PropertyElementNode child : children)
			if (child.name.equals(childName)) list.add(child);
		return list;
	}
}
