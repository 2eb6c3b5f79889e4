/*
 * Reconciling strategy that only forwards incremental dirty-region reconciles to the attached
 * editor, so the editor can update its fold areas; the other callbacks do nothing.
 */
package com.welbenex.epli.parser;

import com.welbenex.epli.editor.EPLIEditor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.reconciler.DirtyRegion;
import org.eclipse.jface.text.reconciler.IReconcilingStrategy;
import org.eclipse.jface.text.reconciler.IReconcilingStrategyExtension;

public class EPLIReconcilingStrategy implements IReconcilingStrategy, IReconcilingStrategyExtension {

   EPLIEditor _epliEditor;

   public void setProgressMonitor(IProgressMonitor monitor) {
   }

   public void initialReconcile() {
   }
   
   public void setDocument(IDocument document) {
   }

   /**
    * Does nothing until setEditor has supplied an editor, so setEditor must be called before
    * reconciling starts to have any effect.
    */
   public void reconcile(DirtyRegion dirtyRegion, IRegion subRegion) {
       if (_epliEditor != null) {
           _epliEditor.reconcileFoldAreas(dirtyRegion);
       }
   }
   
   public void reconcile(IRegion partition) {
   }
   
   public void setEditor (EPLIEditor editor) {
       _epliEditor = editor;
   }

}
