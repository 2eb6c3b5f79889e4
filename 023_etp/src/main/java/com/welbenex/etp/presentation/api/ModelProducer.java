package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;

/**
 * Where a presenter's form sets and partition sets are kept, and how it makes its forms.
 */
public interface ModelProducer
{
	public FormSetBundleInfoProducer getFormSetBundleInfoProducer();

	public PartitionSetInfoProducer getPartitionSetInfoProducer();

	/** A form showing the map. */
	public Form createForm(DisplayMapSetObject mapSet, DisplayMapObject map);

	/** A form showing text (SEND TEXT). */
	public Form createForm(String text);
}
