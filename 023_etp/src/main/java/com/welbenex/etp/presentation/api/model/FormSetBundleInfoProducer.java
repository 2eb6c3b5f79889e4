package com.welbenex.etp.presentation.api.model;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the form set bundles made so far, by source name, so that a map set is read once.
 */
public class FormSetBundleInfoProducer
{
	private final Map<String, FormSetBundleInfo> bundles = new ConcurrentHashMap<>();

	/** The bundle made before for the source, null when there is none. */
	public FormSetBundleInfo readFormSetBundleInfo(String name) throws IOException
	{
		// The name is upper-cased in both methods, so lookup ignores case.
		return bundles.get(name.toUpperCase());
	}

	public FormSetBundleInfo createFormSetBundleInfo(String name)
	{
		FormSetBundleInfo bundle = new FormSetBundleInfo(name);
		// Creating a bundle again under the same name replaces the earlier one.
		bundles.put(name.toUpperCase(), bundle);
		return bundle;
	}
}
