/*
 * Forwards document changes to the EPLI editor so it can update its folding areas. Only the
 * dirty-region reconcile does any work, and the other callbacks are empty.
 */
package com.welbenex.epli.parser;

import com.welbenex.epli.editor.EPLIEditor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

public class EPLIReconcilingStrategy 	implements IReconcilingStrategy,
									   		  			IReconcilingStrategyExtension 
{
	EPLIEditor _epliEditor;

	public void setProgressMonitor(IProgressMonitor monitor) {
		
	}

	public void initialReconcile() {
		
	}

	public void setDocument(IDocument document) {
		
	}

	public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
		_epliEditor.reconcileFoldAreas(dirtyRegion);
		
	}

	public void reconcile(IRegion partition) {
		
	}

	/**
	 * Must be called before any reconcile, because reconcile calls the stored editor directly.
	 */
	public void setEditor(EPLIEditor epliEditor) {
		_epliEditor = epliEditor;
		
	}

}
