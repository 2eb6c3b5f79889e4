package com.welbenex.etp.presentation.controller.bms.file;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One BMS macro statement: "[label] DFHMSD|DFHMDI|DFHMDF|DFHPDI|DFHPSD operand,operand,...".
 * Operand values are kept as written, but quoted strings lose their quotes ('' becomes ').
 */
public class BMSMacro
{
	/** Macro ids: 0 field, 1 map, 2 map set, 3 partition, 4 partition set, -1 other (TITLE). */
	private static final String[] MACROS = { "DFHMDF", "DFHMDI", "DFHMSD", "DFHPDI", "DFHPSD" };

	private final String macroName;
	private final int macroId;
	private final Map<String, String> operands;

	private BMSMacro(String macroName, int macroId, Map<String, String> operands)
	{
		this.macroName = macroName;
		this.macroId = macroId;
		this.operands = operands;
	}

	/** Parses a statement; null when it is not a statement this reader knows. */
	public static BMSMacro createBMSMacro(String text)
	{
		// Dropping newlines joins a statement written over several lines into one, with nothing
		// put between the pieces.
		text = text.replace("\n", "");
		String label = "";
		String rest = text;
		// A label starts in the first column, so a leading space means there is none. Text without
		// any space is not a statement.
		if (!text.startsWith(" ")) {
			int space = text.indexOf(' ');
			if (space < 0) return null;
			label = text.substring(0, space);
			rest = text.substring(space);
		}
		rest = rest.trim();
		int space = rest.indexOf(' ');
		String macro = (space < 0 ? rest : rest.substring(0, space)).toUpperCase();
		String operandText = space < 0 ? "" : rest.substring(space + 1).trim();
		int id = -1;
		for (int i = 0; i < MACROS.length; i++)
			if (MACROS[i].equals(macro)) id = i;
		// TITLE keeps its label but gets no operands; its operand text is ignored.
		if (id < 0) return "TITLE".equals(macro) ? new BMSMacro(label.toUpperCase(), -1, new LinkedHashMap<>()) : null;
		Map<String, String> operands = parseOperands(operandText);
		// Unbalanced quotes or parentheses reject the whole statement, not just the operand.
		if (operands == null) return null;
		return new BMSMacro(label.trim().toUpperCase(), id, operands);
	}

	/** KEY=value pairs split at commas outside quotes and parentheses; null when unbalanced. */
	private static Map<String, String> parseOperands(String text)
	{
		Map<String, String> operands = new LinkedHashMap<>();
		int depth = 0;
		boolean quote = false;
		int start = 0;
		// The loop runs one position past the end and reads a comma there, so the last operand is
		// stored like the others.
		for (int i = 0; i <= text.length(); i++) {
			char c = i < text.length() ? text.charAt(i) : ',';
			// An escaped '' flips the flag twice, so the quoted string stays open.
			if (c == '\'') quote = !quote;
			else if (!quote && c == '(') depth++;
			else if (!quote && c == ')') depth--;
			else if (!quote && depth == 0 && (c == ',' || c == ' ')) {
				String operand = text.substring(start, i).trim();
				// A blank right after a comma is skipped, so "A=1, B=2" still reads B.
				if (c == ' ' && operand.isEmpty()) continue;
				if (!operand.isEmpty()) {
					int eq = operand.indexOf('=');
					// An operand without '=' is kept with an empty value.
					String key = (eq < 0 ? operand : operand.substring(0, eq)).trim().toUpperCase();
					String value = eq < 0 ? "" : operand.substring(eq + 1).trim();
					// For example, 'IT''S' becomes IT'S. A lone quote is shorter than two
					// characters and is kept as written.
					if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'"))
						value = value.substring(1, value.length() - 1).replace("''", "'");
					// A repeated key takes the later value but keeps its first position in the
					// order.
					operands.put(key, value);
				}
				if (c == ' ') break; // the rest of the statement is a comment
				start = i + 1;
			}
		}
		return quote || depth != 0 ? null : operands;
	}

	public String getMacroName()
	{
		return macroName;
	}

	public int getMacroId()
	{
		return macroId;
	}

	/** TYPE=FINAL of a map set or partition set ends the source. */
	public boolean isFinal()
	{
		return (macroId == 2 || macroId == 4) && "FINAL".equalsIgnoreCase(operands.get("TYPE"));
	}

	/** The operand's value as written, null when the statement does not have it. */
	public String getOperandValue(String operand)
	{
		return operands.get(operand);
	}

	@Override
	public String toString()
	{
		// MACROS is indexed by the id, so its order must match the ids in the comment above.
		return (macroId >= 0 ? MACROS[macroId] : "TITLE") + " " + macroName + " " + operands;
	}
}
