package com.welbenex.etp.presentation.api.model;

/**
 * A partition set: its attributes and a "partitions" element with one "partition" element a
 * partition.
 */
public class PartitionSetInfo
{
	private final String name;
	/**
	 * Root element; partitions go under a "partitions" child of it, as ActivePartitionSet reads
	 * them.
	 */
	private final PropertyElementNode documentElement = new PropertyElementNode("partitionset");

	public PartitionSetInfo(String name)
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

	/**
	 * The new element is detached; it becomes part of the document only once appended to an
	 * element of it.
	 */
	public PropertyElementNode createElement(String elementName)
	{
		return new PropertyElementNode(elementName);
	}
}
