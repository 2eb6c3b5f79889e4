package com.welbenex.etp.presentation.controller.bms.file;

/**
 * A field of a BMS map (DFHMDF); an unnamed field is a literal.
 */
public class BMSField
{
	private final BMSMacro macro;

	public BMSField(BMSMacro macro)
	{
		this.macro = macro;
	}

	/** The field's name, null for a literal. */
	public String getName()
	{
		String name = macro.getMacroName();
		// An empty label marks a literal and is turned into null here, so callers test for null,
		// never for empty.
		return name.isEmpty() ? null : name;
	}

	public String getOperandValue(String operand)
	{
		return macro.getOperandValue(operand);
	}
}
