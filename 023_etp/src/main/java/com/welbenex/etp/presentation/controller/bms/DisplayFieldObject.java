package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PropertyElementNode;

/**
 * A field of a map as shown, from its DFHMDF operands.  ATTRB becomes the attribute byte:
 * 0x20 protected, 0x10 numeric (ASKIP both), 0x08 bright, 0x0C dark, 0x01 FSET, on 0xC0;
 * COLOR, HILIGHT and OUTLINE become the 3270 extended attribute values.
 */
public class DisplayFieldObject
{
	private final PropertyElementNode element;

	DisplayFieldObject(PropertyElementNode element)
	{
		this.element = element;
	}

	/**
	 * Surrounding blanks are ignored; null or non-numeric values give the default.
	 */
	static int toInt(String value, int otherwise)
	{
		try {
			return value == null ? otherwise : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}

	/** The items of "(A,B)" or "A"; none for null. */
	static String[] list(String value)
	{
		if (value == null || value.trim().isEmpty()) return new String[0];
		value = value.trim();
		// Parentheses are dropped only when both are present; "(brt, fset)" gives BRT and FSET.
		if (value.startsWith("(") && value.endsWith(")")) value = value.substring(1, value.length() - 1);
		String[] items = value.split(",");
		for (int i = 0; i < items.length; i++)
			items[i] = items[i].trim().toUpperCase();
		return items;
	}

	private boolean hasAttrb(String option)
	{
		for (String item : list(element.getAttribute("attrb")))
			if (item.equals(option)) return true;
		return false;
	}

	/** The field's name, null for a literal. */
	public String getName()
	{
		return element.getAttribute("name");
	}

	public int getAttributes()
	{
		int attrb = 0xC0;
		// No ATTRB at all means ASKIP, which is protected and numeric: 0xF0.
		if (element.getAttribute("attrb") == null || hasAttrb("ASKIP")) attrb |= 0x30;
		else if (hasAttrb("PROT")) attrb |= 0x20;
		if (hasAttrb("NUM")) attrb |= 0x10;
		// BRT wins over DRK; 0x0C includes the BRT bit.
		if (hasAttrb("BRT")) attrb |= 0x08;
		else if (hasAttrb("DRK")) attrb |= 0x0C;
		if (hasAttrb("FSET")) attrb |= 0x01;
		return attrb;
	}

	/** ATTRB=IC: the cursor goes here when nothing else places it. */
	public boolean isInitialCursor()
	{
		return hasAttrb("IC");
	}

	public boolean isProtected()
	{
		// ASKIP also counts as protected, because it sets 0x20.
		return (getAttributes() & 0x20) != 0;
	}

	public int getColor()
	{
		String color = element.getAttribute("color");
		if (color == null) return 0;
		int i = java.util.Arrays.asList("BLUE", "RED", "PINK", "GREEN", "TURQUOISE", "YELLOW", "NEUTRAL").indexOf(color.trim().toUpperCase());
		// BLUE gives 0xF1 through NEUTRAL 0xF7; an unknown name gives 0.
		return i < 0 ? 0 : 0xF1 + i;
	}

	public int getHighlight()
	{
		String hilight = element.getAttribute("hilight");
		if (hilight == null) return 0;
		switch (hilight.trim().toUpperCase()) {
		case "BLINK": return 0xF1;
		case "REVERSE": return 0xF2;
		case "UNDERLINE": return 0xF4;
		default: return 0;
		}
	}

	public int getOutline()
	{
		int outline = 0;
		for (String item : list(element.getAttribute("outline"))) {
			switch (item) {
			// Bits combine, so (UNDER,OVER) gives 5; unknown items are ignored.
			case "BOX": outline |= 0xF; break;
			case "UNDER": outline |= 1; break;
			case "RIGHT": outline |= 2; break;
			case "OVER": outline |= 4; break;
			case "LEFT": outline |= 8; break;
			}
		}
		return outline;
	}

	/** POS=(line,column): the line, 1-based; 0 with POS=offset. */
	public int getLine()
	{
		String[] pos = list(element.getAttribute("pos"));
		// A non-numeric part gives 0.
		return pos.length > 1 ? toInt(pos[0], 0) : 0;
	}

	public int getColumn()
	{
		String[] pos = list(element.getAttribute("pos"));
		return pos.length > 1 ? toInt(pos[1], 0) : 0;
	}

	/** POS=offset: the offset in the map, -1 with POS=(line,column). */
	public int getPosition()
	{
		String[] pos = list(element.getAttribute("pos"));
		return pos.length == 1 ? toInt(pos[0], -1) : -1;
	}

	/** Where the field's attribute byte stands on the map, counted from 0. */
	int getScreenOffset(int columns)
	{
		int position = getPosition();
		// POS=(3,10) on 80 columns gives 2 × 80 + 9 = 169. Without POS, the result is negative:
		// -81 on 80 columns.
		return position >= 0 ? position : (getLine() - 1) * columns + getColumn() - 1;
	}

	public int getLength()
	{
		return toInt(element.getAttribute("length"), 0);
	}

	public int getOccurs()
	{
		// Defaults to 1; callers treat 0 or less as one occurrence without a suffix.
		return toInt(element.getAttribute("occurs"), 1);
	}

	public String getInitial() { return element.getAttribute("initial"); }

	public String getHexInitial() { return element.getAttribute("xinit"); }

	public String getGINIT() { return element.getAttribute("ginit"); }

	public String getPICIN() { return element.getAttribute("picin"); }

	public String getPICOUT() { return element.getAttribute("picout"); }

	public String getEvent() { return element.getAttribute("event"); }

	public String getFmask() { return element.getAttribute("fmask"); }

	public String getNmask() { return element.getAttribute("nmask"); }

	public String getHtmlInput() { return element.getAttribute("htmlinput"); }
}
