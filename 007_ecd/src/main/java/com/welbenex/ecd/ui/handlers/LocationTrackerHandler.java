/*
 * Keeps one stack of (file path, 0-based line) pairs shared by all instances. Navigation pushes
 * entries through addLocationToStack. Each execute pops the newest entry, opens that local file in
 * an editor and selects the whole stored line.
 */
package com.welbenex.ecd.ui.handlers;

import java.io.File;
import java.util.ArrayDeque;
import java.util.Deque;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.filesystem.EFS;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PartInitException;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.ide.IDE;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * Goes back to the source locations left by Ctrl-click navigation, newest first.
 */
public class LocationTrackerHandler extends AbstractHandler {

	/**
	 * This stack is guarded by the class lock, through the synchronized static method and the
	 * synchronized block in execute.
	 */
	private static final Deque<Object[]> stack = new ArrayDeque<Object[]>();

	/** Remembers a location (file path, line from 0) to come back to. */
	public static synchronized void addLocationToStack(String file, int line) {
		// Null paths and negative lines are dropped, so every entry holds a String and a
		// non-negative Integer.
		if (file != null && line >= 0)
			stack.push(new Object[] { file, Integer.valueOf(line) });
	}

	public Object execute(ExecutionEvent event) throws ExecutionException {
		Object[] loc;
		synchronized (LocationTrackerHandler.class) {
			// poll returns null on an empty stack, where pop would throw. The entry is removed
			// even if opening it fails below.
			loc = stack.poll();
		}
		if (loc == null)
			return null;
		try {
			IEditorPart part = IDE.openEditorOnFileStore(PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage(),
					EFS.getLocalFileSystem().fromLocalFile(new File((String) loc[0])));
			// Editors that are not text editors are opened but not positioned.
			if (part instanceof ITextEditor) {
				ITextEditor te = (ITextEditor) part;
				IDocument doc = te.getDocumentProvider().getDocument(te.getEditorInput());
				// A line past the end of the document raises BadLocationException, which is
				// rethrown as an ExecutionException.
				IRegion r = doc.getLineInformation((Integer) loc[1]);
				te.selectAndReveal(r.getOffset(), r.getLength());
			}
		} catch (PartInitException | BadLocationException e) {
			throw new ExecutionException(e.getMessage(), e);
		}
		return null;
	}
}
