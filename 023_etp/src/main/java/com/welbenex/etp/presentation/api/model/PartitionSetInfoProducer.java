/*
 * Keeps each partition set made by createPartitionSetInfo under its upper-cased name, so
 * getPartitionSetInfo finds it in any case and returns null before it is made.
 */
package com.welbenex.etp.presentation.api.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps the partition sets made so far, by name.
 */
public class PartitionSetInfoProducer
{
	private final Map<String, PartitionSetInfo> partitionSets = new ConcurrentHashMap<>();

	public PartitionSetInfo getPartitionSetInfo(String name)
	{
		return partitionSets.get(name.toUpperCase());
	}

	public PartitionSetInfo createPartitionSetInfo(String name)
	{
		PartitionSetInfo partitionSet = new PartitionSetInfo(name);
		// A second create with the same name, in any case, replaces the earlier set.
		partitionSets.put(name.toUpperCase(), partitionSet);
		return partitionSet;
	}
}
