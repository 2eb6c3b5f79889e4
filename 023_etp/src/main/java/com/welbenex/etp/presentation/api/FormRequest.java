package com.welbenex.etp.presentation.api;

import java.util.HashMap;
import java.util.Map;

/**
 * What a terminal sent back: the values of the form's fields, the attention identifier and the
 * field the cursor was in.
 */
public class FormRequest
{
	/**
	 * The map is copied at construction, so later changes to the caller's map do not show here.
	 */
	private final Map<String, String> fieldValues = new HashMap<>();
	private final char aid;
	private final String cursorField;

	public FormRequest(Map<String, String> fieldValues, char aid, String cursorField)
	{
		// A null map gives an empty request, in which every field value is null.
		if (fieldValues != null) this.fieldValues.putAll(fieldValues);
		this.aid = aid;
		this.cursorField = cursorField;
	}

	/** The value sent for the field, null when the form did not send it. */
	public String getFieldValue(String fieldName)
	{
		return fieldValues.get(fieldName);
	}

	public char getAID()
	{
		return aid;
	}

	public String getCursorField()
	{
		return cursorField;
	}
}
