/*
 * Reading goes top down: the bundle comes first through a producer, and form sets and forms are
 * then looked up within it by index or by name. Partition sets are read through their own
 * producer.
 */
package com.welbenex.etp.presentation.api.io;

import com.welbenex.etp.presentation.api.model.FormInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfo;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.FormSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;

/**
 * A source of forms (such as a BMS file) read into the presentation model.
 */
public interface PresentationFile
{
	public FormSetBundleInfo getFormSetBundleInfo(FormSetBundleInfoProducer formSetBundleInfoProducer);

	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, int formSetIndex);

	public FormSetInfo getFormSetInfo(FormSetBundleInfo formSetBundleInfo, String formSetName);

	/**
	 * Each form lookup needs both the bundle and the form set read before it.
	 */
	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, int formInfoIndex);

	public FormInfo getFormInfo(FormSetBundleInfo formSetBundleInfo, FormSetInfo formSetInfo, String formName);

	public PartitionSetInfo getPartitionSetInfo(PartitionSetInfoProducer partitionSetInfoProducer);

	public void close();
}
