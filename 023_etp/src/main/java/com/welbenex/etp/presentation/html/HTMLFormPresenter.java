package com.welbenex.etp.presentation.html;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;
import com.welbenex.etp.presentation.api.ModelProducer;
import com.welbenex.etp.presentation.api.model.FormSetBundleInfoProducer;
import com.welbenex.etp.presentation.api.model.PartitionSetInfo;
import com.welbenex.etp.presentation.api.model.PartitionSetInfoProducer;
import com.welbenex.etp.presentation.controller.bms.DisplayMapObject;
import com.welbenex.etp.presentation.controller.bms.DisplayMapSetObject;
import com.welbenex.etp.presentation.controller.bms.html.HTMLForm;
import com.welbenex.etp.presentation.controller.bms.html.HTMLFormBuilder;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Presents a terminal's forms as HTML pages: the last form sent is the page the terminal gets;
 * its post (the request) is what the next RECEIVE reads.  Scripts injected (START for the
 * terminal) go into the next page.
 */
public class HTMLFormPresenter implements FormPresenter, ModelProducer
{
	/** The page SEND TEXT and SEND CONTROL show: the text, an entry for the next transaction and the keys. */
	private static final String TEXT_PAGE = "<!DOCTYPE html>" + System.lineSeparator()
			+ "<html><head><title>" + HTMLForm.DEFAULT_TITLE + "</title></head><body>" + System.lineSeparator()
			+ "<form method=\"POST\" action=\"&DFH_ACTION_URL;\">" + System.lineSeparator()
			+ "<pre>&DFH_TEXT;</pre>" + System.lineSeparator()
			+ "<input type=\"text\" name=\"transid\" size=\"4\" maxlength=\"4\" autofocus>" + System.lineSeparator()
			+ "<input type=\"submit\" name=\"DFH_ENTER\" value=\"Enter\"> <input type=\"submit\" name=\"DFH_CLEAR\" value=\"Clear\">"
			+ System.lineSeparator() + "</form></body></html>";

	/**
	 * These are static, so every presenter shares the same two producers.
	 */
	private static final FormSetBundleInfoProducer FORM_SETS = new FormSetBundleInfoProducer();
	private static final PartitionSetInfoProducer PARTITION_SETS = new PartitionSetInfoProducer();

	private final String actionURL;
	private boolean isTrace;
	/**
	 * Autoflush is on, so each dump line reaches stderr as soon as it is written.
	 */
	private final PrintWriter dumpPrintWriter = new PrintWriter(System.err, true);
	private Form form;
	private FormRequest request;
	/**
	 * inject adds to this list and getDisplay empties it. Each single add or clear is
	 * synchronized.
	 */
	private final List<String> injections = Collections.synchronizedList(new ArrayList<>());

	/** actionURL: where the pages post back to. */
	public HTMLFormPresenter(String actionURL)
	{
		this.actionURL = actionURL;
	}

	public void setTrace(boolean isTrace) { this.isTrace = isTrace; }

	public void dump(Object object)
	{
		if (object instanceof Throwable) ((Throwable) object).printStackTrace(dumpPrintWriter);
		else dumpPrintWriter.println(object);
	}

	public PrintWriter getDumpPrintWriter() { return dumpPrintWriter; }

	/**
	 * One object produces both forms and partition sets.
	 */
	public ModelProducer getFormProducer() { return this; }

	public ModelProducer getPartitionSetProducer() { return this; }

	public FormSetBundleInfoProducer getFormSetBundleInfoProducer() { return FORM_SETS; }

	public PartitionSetInfoProducer getPartitionSetInfoProducer() { return PARTITION_SETS; }

	public Form createForm(DisplayMapSetObject mapSet, DisplayMapObject map)
	{
		return HTMLFormBuilder.createForm(mapSet, map, actionURL);
	}

	public Form createForm(String text)
	{
		// Every text page starts from the same TEXT_PAGE template; only DFH_TEXT differs from one
		// page to the next.
		Form textForm = HTMLFormBuilder.createForm(TEXT_PAGE, actionURL);
		textForm.setSymbolValues(Collections.singletonMap("DFH_TEXT", text));
		return textForm;
	}

	/** A partition set has no page of its own: its partitions show the forms. */
	public void sendPartitionSet(PartitionSetInfo partitionSetInfo)
	{
		// Nothing is shown for a partition set; the call is only traced.
		if (isTrace) dump("Partition set " + partitionSetInfo.getName());
	}

	public void sendForm(Form form)
	{
		// This replaces the form sent before. Nothing is rendered until getDisplay, and then only
		// this last form is shown.
		this.form = form;
	}

	/**
	 * This is null until the first setRequest, and the same request is returned until it is
	 * replaced.
	 */
	public FormRequest receiveRequest() { return request; }

	/** The terminal's post, for the next RECEIVE. */
	public void setRequest(FormRequest request) { this.request = request; }

	/** Adds a script to the next page. */
	public void inject(String name, String script)
	{
		// The name is not used; scripts go into the page in the order they arrive.
		injections.add(script);
	}

	/** The page of the last form sent (with the scripts injected since), null when none was sent. */
	public String getDisplay()
	{
		if (form == null) return null;
		// Only an HTMLForm takes scripts. For any other form they stay queued for a later page.
		if (form instanceof HTMLForm) {
			((HTMLForm) form).setInjectItems(new ArrayList<>(injections));
			injections.clear();
		}
		// The cast expects the display object to be a String.
		return (String) form.getDisplayObject(true);
	}
}
