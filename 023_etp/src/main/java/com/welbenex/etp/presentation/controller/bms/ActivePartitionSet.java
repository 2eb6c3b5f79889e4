/*
 * Holds the terminal's partitions by upper-cased name, in definition order, and tracks which one
 * is current. The first constructor makes a single BASE partition with the given translation
 * setting; the second makes one partition per partition element of the set's document, each with
 * translation off. Lookups ignore case and surrounding blanks, and switching to an unknown name
 * fails and leaves the current partition as it was.
 */
package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PropertyElementNode;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The partitions of the terminal: the base set has one, a partition set one per partition
 * (named by its "name" attribute, else by its number from 1).
 */
public class ActivePartitionSet
{
	private final String name;
	private final PartitionSetInfo partitionSetInfo;
	private final Map<String, ActivePartition> partitions = new LinkedHashMap<>();
	private ActivePartition currentActivePartition;

	public ActivePartitionSet(boolean isUpperCaseTranslation, boolean isTrace)
	{
		this.name = null;
		this.partitionSetInfo = null;
		currentActivePartition = new ActivePartition("BASE", isUpperCaseTranslation);
		partitions.put("BASE", currentActivePartition);
	}

	public ActivePartitionSet(String name, PartitionSetInfo partitionSetInfo, boolean isTrace)
	{
		this.name = name;
		this.partitionSetInfo = partitionSetInfo;
		int number = 1;
		for (PropertyElementNode list : partitionSetInfo.getDocumentElement().getChildren("partitions"))
			for (PropertyElementNode partition : list.getChildren("partition")) {
				String partitionName = partition.getAttribute("name");
				// Every partition advances the number, named or not: unnamed, then A, then unnamed
				// gives the keys 1, A and 3.
				if (partitionName == null) partitionName = String.valueOf(number);
				number++;
				// A repeated name replaces the earlier partition but keeps its first place in the
				// order.
				partitions.put(partitionName.toUpperCase(), new ActivePartition(partitionName.toUpperCase(), false));
			}
		// A set without partition elements still gets BASE, so there is always a current
		// partition.
		if (partitions.isEmpty()) partitions.put("BASE", new ActivePartition("BASE", false));
		currentActivePartition = partitions.values().iterator().next();
	}

	public String getName()
	{
		return name;
	}

	public PartitionSetInfo getPartitionSetInfo()
	{
		return partitionSetInfo;
	}

	public ActivePartition getCurrentActivePartition()
	{
		return currentActivePartition;
	}

	public ActivePartition getActivePartition(String partitionName)
	{
		return partitions.get(partitionName.trim().toUpperCase());
	}

	public boolean setCurrentActivePartition(String partitionName)
	{
		ActivePartition partition = getActivePartition(partitionName);
		if (partition == null) return false;
		currentActivePartition = partition;
		return true;
	}
}
