/*
 * Holds the search result for a COBOL reference query and reports its label from the query's
 * counts. The constructor casts the query to CobolReferenceQuery, so any other query type fails at
 * that point. Setting isCancelled appends a cancellation marker to the label.
 */
package com.welbenex.ecd.ui.text;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.text.AbstractTextSearchResult;
import org.eclipse.search.ui.text.IEditorMatchAdapter;
import org.eclipse.search.ui.text.IFileMatchAdapter;

public class CobolReferenceResults extends AbstractTextSearchResult
{
	CobolReferenceQuery crq;
	
	boolean isCancelled;
	
	public CobolReferenceResults(ISearchQuery crq) {
		this.crq = (CobolReferenceQuery)crq;
	}

	public String getLabel() {
		return crq.getLabel() + " Scanned " + crq.getScannedPrograms() + " program/s. " + crq.getReferencesFound() + " reference/s found." + ((isCancelled) ? " (!!Search Cancelled!!)" : "");
	}

	public String getTooltip() {
		return null;
	}

	public ImageDescriptor getImageDescriptor() {
		return null;
	}

	public ISearchQuery getQuery() {
		return crq;
	}

	/**
	 * With no editor or file match adapter, the search framework does not map these matches onto
	 * open editors or workspace files.
	 */
	public IEditorMatchAdapter getEditorMatchAdapter() {
		return null;
	}

	public IFileMatchAdapter getFileMatchAdapter() {
		return null;
	}
}
