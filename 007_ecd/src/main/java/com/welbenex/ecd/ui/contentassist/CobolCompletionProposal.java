/*
 * Holds a completion proposal's fixed data. apply replaces the stored range with the text, and
 * getSelection places the caret relative to the replacement offset.
 */
package com.welbenex.ecd.ui.contentassist;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.contentassist.ICompletionProposal;
import org.eclipse.jface.text.contentassist.IContextInformation;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;

/**
 * A proposal that replaces <code>replacementLength</code> characters at
 * <code>replacementOffset</code> with its text and puts the caret <code>cursorPosition</code>
 * characters after the offset.
 */
public class CobolCompletionProposal implements ICompletionProposal {

	private final String replacementString;
	private final int replacementOffset;
	/**
	 * The number of existing characters removed at the offset; 0 inserts without removing
	 * anything.
	 */
	private final int replacementLength;
	private final int cursorPosition;
	private final Image image;
	private final String displayString;
	private final IContextInformation contextInformation;
	private final String additionalProposalInfo;

	public CobolCompletionProposal(String replacementString, int replacementOffset, int replacementLength,
			int cursorPosition) {
		// The short form leaves image, display string, context information and extra info null, so
		// the list shows the replacement text.
		this(replacementString, replacementOffset, replacementLength, cursorPosition, null, null, null, null);
	}

	public CobolCompletionProposal(String replacementString, int replacementOffset, int replacementLength,
			int cursorPosition, Image image, String displayString, IContextInformation contextInformation,
			String additionalProposalInfo) {
		this.replacementString = replacementString;
		this.replacementOffset = replacementOffset;
		this.replacementLength = replacementLength;
		this.cursorPosition = cursorPosition;
		this.image = image;
		this.displayString = displayString;
		this.contextInformation = contextInformation;
		this.additionalProposalInfo = additionalProposalInfo;
	}

	public void apply(IDocument document) {
		try {
			// A range outside the document throws BadLocationException, which is ignored and
			// leaves the document unchanged.
			document.replace(replacementOffset, replacementLength, replacementString);
		} catch (BadLocationException e) {
		}
	}

	public Point getSelection(IDocument document) {
		// The caret lands cursorPosition characters after the start, with nothing selected: offset
		// 100 and cursorPosition 5 give 105.
		return new Point(replacementOffset + cursorPosition, 0);
	}

	public String getReplacementString() {
		return replacementString;
	}

	public String getAdditionalProposalInfo() {
		return additionalProposalInfo;
	}

	public String getDisplayString() {
		return displayString != null ? displayString : replacementString;
	}

	public Image getImage() {
		return image;
	}

	public IContextInformation getContextInformation() {
		return contextInformation;
	}
}
