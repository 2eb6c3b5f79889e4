package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Map;

/**
 * A BMS map set (DFHMSD) and its maps. Its maps are looked up by name (any case); an index follows the map's own order.
 */
public class BMSMapSet
{
	private final BMSMacro macro;
	private final Map<String, BMSMap> elements;

	public BMSMapSet(BMSMacro macro, Map<String, BMSMap> elements)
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

	public BMSMap getBMSMap(String name)
	{
		// This finds a map only if the map's key was stored trimmed and upper-cased. A null name
		// gives null.
		return name == null ? null : elements.get(name.trim().toUpperCase());
	}

	public BMSMap getBMSMap(int index)
	{
		// A new array is built on every call, so each indexed lookup copies the whole map.
		return index >= 0 && index < elements.size() ? elements.values().toArray(new BMSMap[0])[index] : null;
	}
}
