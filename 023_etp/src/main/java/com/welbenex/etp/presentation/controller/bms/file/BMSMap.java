package com.welbenex.etp.presentation.controller.bms.file;

import java.util.Iterator;
import java.util.List;

/**
 * A map of a BMS map set (DFHMDI) and its fields in source order.
 */
public class BMSMap
{
	private final BMSMacro macro;
	private final List<BMSField> fields;

	public BMSMap(BMSMacro macro, List<BMSField> fields)
	{
		this.macro = macro;
		// The list is held as given, so changes the caller makes later show in getBMSFields.
		this.fields = fields;
	}

	public String getName()
	{
		return macro.getMacroName();
	}

	public String getOperandValue(String operand)
	{
		return macro.getOperandValue(operand);
	}

	public Iterator<BMSField> getBMSFields()
	{
		return fields.iterator();
	}
}
