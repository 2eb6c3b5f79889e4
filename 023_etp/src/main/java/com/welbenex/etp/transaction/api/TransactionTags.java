package com.welbenex.etp.transaction.api;

import java.util.Arrays;

/**
 * The option names of one EXEC command, in the order of its operands: the operand of the tag
 * at index i is operands[i].
 */
public final class TransactionTags
{
	private final String[] tags;

	private TransactionTags(String[] tags)
	{
		// The array is held as given, so changes the caller makes later show here.
		this.tags = tags;
	}

	public static TransactionTags valueOf(String[] tags)
	{
		return new TransactionTags(tags);
	}

	/** Index of the tag (any case), -1 when the command does not have it. */
	public int indexOf(String tag)
	{
		for (int i = 0; i < tags.length; i++)
			if (tags[i].equalsIgnoreCase(tag)) return i;
		return -1;
	}

	public boolean contains(String tag)
	{
		return indexOf(tag) >= 0;
	}

	public String getTag(int index)
	{
		// An index outside 0 to size()-1 throws.
		return tags[index];
	}

	public int size()
	{
		return tags.length;
	}

	@Override
	public String toString()
	{
		return Arrays.toString(tags);
	}
}
