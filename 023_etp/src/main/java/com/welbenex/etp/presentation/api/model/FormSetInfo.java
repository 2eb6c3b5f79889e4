package com.welbenex.etp.presentation.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A set of forms (a BMS map set): its attributes and its forms, by name or by index.
 */
public class FormSetInfo
{
	private final String name;
	private final PropertyElementNode documentElement = new PropertyElementNode("formset");
	private final List<FormInfo> forms = new ArrayList<>();

	public FormSetInfo(String name)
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

	/** Makes a form of this set (kept, so later lookups find it). */
	public FormInfo createFormInfo(String formName)
	{
		FormInfo form = new FormInfo(formName);
		// Duplicate names are kept; getFormInfo(String) finds the first form made with the name.
		forms.add(form);
		return form;
	}

	public FormInfo getFormInfo(int index)
	{
		// An index out of range gives null, not an exception.
		return index >= 0 && index < forms.size() ? forms.get(index) : null;
	}

	/** The form of the name, any case; null when the set has none. */
	public FormInfo getFormInfo(String formName)
	{
		for (FormInfo form : forms)
			if (form.getName().equalsIgnoreCase(formName.trim())) return form;
		return null;
	}
}
