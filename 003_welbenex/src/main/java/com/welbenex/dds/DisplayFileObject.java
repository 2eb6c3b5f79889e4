package com.welbenex.dds;

import java.util.ArrayList;
import java.util.List;

/** The record formats of a display file and how its indicators are passed. */
public class DisplayFileObject {

	/**
	 * Records are kept in source order. allocateDisplayRecordObjectAfter relies on this order to
	 * find the next format.
	 */
	final List<DisplayRecordObject> records = new ArrayList<DisplayRecordObject>();
	private boolean useSeparateIndicatorArea;

	/** The indicators go in an area of their own (INDARA) rather than in front of the record. */
	public void setUseSeparateIndicatorArea(boolean state) {
		useSeparateIndicatorArea = state;
	}

	public boolean getUseSeparateIndicatorArea() {
		return useSeparateIndicatorArea;
	}
}
