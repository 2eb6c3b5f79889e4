/*
 * For each dirty region the reconciler reports, asks the editor set through setEditor to drop the
 * fold regions that region touches. Until an editor is set, reconciling does nothing.
 */
package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

/**
 * After an edit, drops the editor's fold regions that the edited region touches.
 */
public class CobolReconcilingStrategy implements IReconcilingStrategy {

	private CobolEditor editor;

	public void setEditor(CobolEditor editor) {
		this.editor = editor;
	}

	/**
	 * The document is not kept; the editor is asked directly.
	 */
	public void setDocument(IDocument document) {
	}

	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		if (editor != null)
			editor.clearDirtyCodeFoldRegions(dirtyRegion);
	}

	/**
	 * Reconciling a whole partition changes nothing.
	 */
	public void reconcile(IRegion partition) {
	}
}
