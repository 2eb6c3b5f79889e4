package com.welbenex.etp.presentation.controller.bms.file;

/**
 * A partition of a BMS partition set (DFHPDI).
 */
public class BMSPartition
{
	private final BMSMacro macro;

	public BMSPartition(BMSMacro macro)
	{
		this.macro = macro;
	}

	public String getName()
	{
		// The label as parsed: upper-cased, and empty when the statement had none.
		return macro.getMacroName();
	}

	public String getOperandValue(String operand)
	{
		return macro.getOperandValue(operand);
	}
}
