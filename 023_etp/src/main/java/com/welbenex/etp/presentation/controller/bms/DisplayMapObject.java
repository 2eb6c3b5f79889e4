package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A map as shown: where it starts (LINE, COLUMN), its size and its fields.  The symbolic map of
 * the program has, after a 12 byte prefix with TIOAPFX=YES, for each named field and occurrence:
 * length (2 bytes), flag/attribute (1 byte), one byte each extended attribute of DSATTS, the data.
 */
public class DisplayMapObject
{
	private final DisplayMapSetObject mapSet;
	private final String name;
	private final PropertyElementNode element;
	private final DisplayFieldObject[] fields;

	private DisplayMapObject(DisplayMapSetObject mapSet, String name, PropertyElementNode element, DisplayFieldObject[] fields)
	{
		this.mapSet = mapSet;
		this.name = name;
		this.element = element;
		this.fields = fields;
	}

	public static DisplayMapObject createDisplayMapObject(DisplayMapSetObject mapSet, FormInfo formInfo)
	{
		PropertyElementNode form = formInfo.getDocumentElement();
		List<DisplayFieldObject> list = new ArrayList<>();
		// Only fields under a "fields" element count, and their order fixes the layout of the
		// symbolic map.
		for (PropertyElementNode fields : form.getChildren("fields"))
			for (PropertyElementNode field : fields.getChildren("field"))
				list.add(new DisplayFieldObject(field));
		return new DisplayMapObject(mapSet, formInfo.getName(), form, list.toArray(new DisplayFieldObject[0]));
	}

	public String getName()
	{
		return name;
	}

	public DisplayMapSetObject getMapSet()
	{
		return mapSet;
	}

	public int getLine()
	{
		return DisplayFieldObject.toInt(element.getAttribute("line"), 1);
	}

	public int getColumn()
	{
		return DisplayFieldObject.toInt(element.getAttribute("column"), 1);
	}

	/** The columns of SIZE=(lines,columns), 0 when not given. */
	public int getMapColumns()
	{
		String[] size = DisplayFieldObject.list(element.getAttribute("size"));
		// SIZE=(24,80) gives 80; a single value gives 0.
		return size.length > 1 ? DisplayFieldObject.toInt(size[1], 0) : 0;
	}

	/** The fields in source order (the order of the symbolic map). */
	public DisplayFieldObject[] getFields()
	{
		return fields;
	}

	/** The fields in screen order. */
	public DisplayFieldObject[] getFieldsSorted()
	{
		// Sorts a copy so that getFields keeps source order; the sort is stable, so fields at the
		// same offset stay in source order.
		DisplayFieldObject[] sorted = fields.clone();
		int columns = getMapColumns() > 0 ? getMapColumns() : 80;
		Arrays.sort(sorted, Comparator.comparingInt(f -> f.getScreenOffset(columns)));
		return sorted;
	}

	/** The option of the map, else of its map set (lower case name). */
	String getOption(String option)
	{
		String value = element.getAttribute(option);
		// The map's operand overrides the map set's; the result is null when neither gives it.
		return value != null ? value : mapSet.getAttribute(option);
	}

	/** Bytes before the first field: 12 with TIOAPFX=YES. */
	int getPrefixLength()
	{
		// Any value other than YES, in any case, means no prefix.
		return "YES".equalsIgnoreCase(getOption("tioapfx")) ? 12 : 0;
	}

	/** Extended attribute bytes each field carries in the symbolic map (DSATTS). */
	int getExtendedAttributeCount()
	{
		// DSATTS=(COLOR,HILIGHT) gives 2; its order is the order of the bytes in each field's
		// slot.
		return DisplayFieldObject.list(getOption("dsatts")).length;
	}
}
