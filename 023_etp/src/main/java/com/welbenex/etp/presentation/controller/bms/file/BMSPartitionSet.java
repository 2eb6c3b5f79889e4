package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Iterator;
import java.util.Map;

/**
 * A BMS partition set (DFHPSD) and its partitions. Its maps are looked up by name (any case); an index follows the map's own order.
 */
public class BMSPartitionSet
{
	private final BMSMacro macro;
	private final Map<String, BMSPartition> elements;

	public BMSPartitionSet(BMSMacro macro, Map<String, BMSPartition> elements)
	{
		this.macro = macro;
		this.elements = elements;
	}

	public String getName()
	{
		return macro.getMacroName();
	}

	public String getOperandValue(String operand)
	{
		return macro.getOperandValue(operand);
	}

	public BMSPartition getBMSPartition(String name)
	{
		// This finds a partition only if its key was stored trimmed and upper-cased. A null name
		// gives null.
		return name == null ? null : elements.get(name.trim().toUpperCase());
	}

	public BMSPartition getBMSPartition(int index)
	{
		// A new array is built on every call, so each indexed lookup copies the whole map.
		return index >= 0 && index < elements.size() ? elements.values().toArray(new BMSPartition[0])[index] : null;
	}

	public Iterator<BMSPartition> getBMSPartitions()
	{
		// This uses the same order as the index lookup above.
		return elements.values().iterator();
	}
}
