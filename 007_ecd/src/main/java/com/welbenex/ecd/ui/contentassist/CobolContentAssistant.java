package com.welbenex.ecd.ui.contentassist;

import org.eclipse.jface.text.contentassist.ContentAssistant;

/**
 * The editor's content assistant; the processor asks it whether its proposal list is showing.
 */
public class CobolContentAssistant extends ContentAssistant {

	/**
	 * Exposes the protected popup state so the processor can ask whether proposals are showing.
	 */
	public boolean isProposalActive() {
		return isProposalPopupActive();
	}
}
