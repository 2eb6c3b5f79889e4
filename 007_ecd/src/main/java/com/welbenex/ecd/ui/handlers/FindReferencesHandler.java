/*
 * Loads the COBOL word at the caret, lets the user choose the projects and programs to search, and
 * runs a reference query for that word as a background search.
 */
package com.welbenex.ecd.ui.handlers;

import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.search.ui.NewSearchUI;

import com.welbenex.ecd.ui.text.CobolReferenceQuery;
import com.welbenex.ecd.ui.text.ReferencesSelector;

/**
 * Searches the programs the user picks for references to the COBOL word at the caret.
 */
public class FindReferencesHandler extends CobolEditorContextBaseHandler {

	public Object execute(ExecutionEvent event) throws ExecutionException {
		// Nothing happens outside a COBOL editor, or when the caret is on white space or at the
		// end of the text.
		if (!loadWordInfo(-1) || eos)
			return null;
		ReferencesSelector selector = new ReferencesSelector(true);
		// If the selector reports cancellation, no search is started.
		if (selector.isCancelled)
			return null;
		NewSearchUI.runQueryInBackground(new CobolReferenceQuery(getCobolWord(), selector.getSelectedProjects(),
				selector.getSelectedPrograms()));
		return null;
	}
}
