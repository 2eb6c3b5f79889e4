/*
 * Form sets are kept in creation order. createFormSetInfo both makes and registers one, and
 * lookups go by that order's index or by name.
 */
package com.welbenex.etp.presentation.api.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The form sets read from one source (a BMS file).
 */
public class FormSetBundleInfo
{
	private final String name;
	private final List<FormSetInfo> formSets = new ArrayList<>();

	public FormSetBundleInfo(String name)
	{
		this.name = name;
	}

	public String getName()
	{
		return name;
	}

	public FormSetInfo createFormSetInfo(String formSetName)
	{
		FormSetInfo formSet = new FormSetInfo(formSetName);
		formSets.add(formSet);
		return formSet;
	}

	public FormSetInfo getFormSetInfo(int index)
	{
		// An index outside 0..size-1 answers null instead of throwing.
		return index >= 0 && index < formSets.size() ? formSets.get(index) : null;
	}

	public FormSetInfo getFormSetInfo(String formSetName)
	{
		for (FormSetInfo formSet : formSets)
			if (formSet.getName().equalsIgnoreCase(formSetName.trim())) return formSet;
		return null;
	}
}
