/*
 * Shows the edited file's program tree in the outline. The file from setInput is remembered, so
 * createControl can apply it if the tree is built later. Selecting an element with a positive line
 * number selects that whole line in the editor.
 */
package com.welbenex.ecd.ui.outline;

import java.io.File;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.views.contentoutline.ContentOutlinePage;

import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;

/**
 * The COBOL editor's outline: the program tree of the edited file; selecting an element shows
 * its line in the editor.
 */
public class CobolOutlineViewPage extends ContentOutlinePage {

	private final CobolEditor editor;
	/**
	 * Kept because setInput may be called before the tree viewer exists.
	 */
	private File input;

	public CobolOutlineViewPage(CobolEditor editor) {
		this.editor = editor;
	}

	public void createControl(Composite parent) {
		super.createControl(parent);
		TreeViewer viewer = getTreeViewer();
		viewer.setContentProvider(new CobolOutlineContentProvider(true));
		viewer.setLabelProvider(new CobolOutlineLabelProvider());
		viewer.setSorter(new CobolOutlineElementSorter());
		if (input != null)
			viewer.setInput(input);
	}

	public void setInput(File file) {
		input = file;
		// Before createControl the viewer is null; once disposed, the input is only remembered.
		if (getTreeViewer() != null && !getTreeViewer().getControl().isDisposed())
			getTreeViewer().setInput(file);
	}

	public void selectionChanged(SelectionChangedEvent event) {
		super.selectionChanged(event);
		Object o = ((IStructuredSelection) event.getSelection()).getFirstElement();
		if (!(o instanceof CobolOutlineElement) || ((CobolOutlineElement) o).getLine() <= 0)
			return;
		IDocument doc = editor.getDocumentProvider().getDocument(editor.getEditorInput());
		try {
			IRegion r = doc.getLineInformation(((CobolOutlineElement) o).getLine() - 1);
			editor.selectAndReveal(r.getOffset(), r.getLength());
		} catch (BadLocationException e) {
		}
	}
}
