package com.welbenex.ecd.ui.handlers;

import java.io.File;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IFileEditorInput;
import org.eclipse.ui.IURIEditorInput;
import org.eclipse.ui.PlatformUI;

import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.text.CobolWordFinder;

/**
 * The COBOL word under the caret (or a given offset) of the active COBOL editor, shared by the
 * editor's context-menu handlers and the hover: {@link #loadWordInfo(int)} fills it.
 */
public abstract class CobolEditorContextBaseHandler extends AbstractHandler {

	/**
	 * All word state is static, so the last successful loadWordInfo call serves every handler and
	 * the hover. A false result leaves the previous values in place.
	 */
	public static CobolEditor editorPart;
	/** The offset of the word's start. */
	public static int offset;
	/** No word under the offset (white space or the end of the text). */
	public static boolean eos;

	private static IDocument document;
	private static IRegion region;
	private static String word = "";

	/**
	 * Loads the word at the offset (at the caret for -1) of the active COBOL editor.
	 * 
	 * @return false when the active editor is not a COBOL editor
	 */
	public static boolean loadWordInfo(int atOffset) {
		// This is null when the workbench is not running or has no active window. In that case the
		// method returns false without touching any field.
		IEditorPart part = PlatformUI.isWorkbenchRunning() && PlatformUI.getWorkbench().getActiveWorkbenchWindow() != null
				? PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor() : null;
		if (!(part instanceof CobolEditor))
			return false;
		editorPart = (CobolEditor) part;
		document = editorPart.getDocumentProvider().getDocument(editorPart.getEditorInput());
		// A negative offset means the caret's offset.
		int at = atOffset < 0 ? editorPart.getActualCaretOffset() : atOffset;
		region = CobolWordFinder.findWord(document, at, false);
		// Both a missing region and an empty one count as no word.
		eos = region == null || region.getLength() == 0;
		// Only a missing region falls back to the requested offset; an empty region keeps its own
		// offset.
		offset = region == null ? at : region.getOffset();
		try {
			word = eos ? "" : document.get(region.getOffset(), region.getLength());
		} catch (BadLocationException e) {
			// A region outside the document is treated as no word.
			word = "";
			eos = true;
		}
		return true;
	}

	public static CobolEditor getEditorPart() {
		return editorPart;
	}

	public static String getCobolWord() {
		return word;
	}

	public static boolean isReserved() {
		return CobolPlugin.isReservedWord(word);
	}

	public static IDocument getIDocument() {
		return document;
	}

	public static IDocumentPartitioner getIDocumentPartitioner() {
		return document == null ? null : document.getDocumentPartitioner();
	}

	public static IRegion getIRegion() {
		return region;
	}

	public static int getOffset() {
		return offset;
	}

	/** The line (from 0) of the word. */
	public static int getLine() throws BadLocationException {
		// Needs a prior successful loadWordInfo; an offset beyond the document throws.
		return document.getLineOfOffset(offset);
	}

	/** The file system path of the editor's file. */
	public static String getSrcPath() {
		// Needs editorPart from a successful loadWordInfo. Inputs that are neither workspace files
		// nor URIs give null.
		IEditorInput in = editorPart.getEditorInput();
		if (in instanceof IFileEditorInput)
			return ((IFileEditorInput) in).getFile().getLocation().toOSString();
		if (in instanceof IURIEditorInput)
			return new File(((IURIEditorInput) in).getURI()).getAbsolutePath();
		return null;
	}
}
