package com.welbenex.etp.presentation.api;

import com.welbenex.etp.presentation.api.model.PartitionSetInfo;

import java.io.PrintWriter;

/**
 * Shows forms on a terminal and gives back what the terminal sent.
 */
public interface FormPresenter
{
	public void setTrace(boolean isTrace);

	public void dump(Object object);

	public PrintWriter getDumpPrintWriter();

	/**
	 * The form producer and the partition set producer have the same type, ModelProducer.
	 */
	public ModelProducer getFormProducer();

	public ModelProducer getPartitionSetProducer();

	public void sendPartitionSet(PartitionSetInfo partitionSetInfo);

	/** Shows the form (the page the terminal gets next). */
	public void sendForm(Form form);

	/** What the terminal sent with its last request. */
	public FormRequest receiveRequest();
}
