/*
 * Damager and repairer for partitions painted in one attribute. getDamageRegion narrows an edit to
 * the lines it touches inside the partition, and createPresentation paints the region with the
 * fixed foreground, background and style. setDocument must be called before getDamageRegion, which
 * reads the document.
 */
package com.welbenex.epli.parser;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.DocumentEvent;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITypedRegion;
import org.eclipse.jface.text.Region;
import org.eclipse.jface.text.TextAttribute;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.jface.text.presentation.IPresentationDamager;
import org.eclipse.jface.text.presentation.IPresentationRepairer;
import org.eclipse.swt.custom.StyleRange;

/**
 * Colours a whole partition (comment, string, compiler option or EXEC statement) with one text
 * attribute; a change damages the lines it touches, up to the end of the partition.
 */
public class NonRuleBasedDamagerRepairer implements IPresentationDamager, IPresentationRepairer {

	private IDocument document;
	private TextAttribute defaultTextAttribute;

	public NonRuleBasedDamagerRepairer(TextAttribute defaultTextAttribute) {
		this.defaultTextAttribute = defaultTextAttribute;
	}

	public void setDocument(IDocument document) {
		this.document = document;
	}

	public IRegion getDamageRegion(ITypedRegion partition, DocumentEvent event, boolean documentPartitioningChanged) {
		// When partition boundaries have moved, the whole partition is redrawn.
		if (documentPartitioningChanged)
			return partition;
		try {
			// The damage starts at the start of the changed line, but never before the partition.
			int start = Math.max(partition.getOffset(), document.getLineInformationOfOffset(event.getOffset()).getOffset());
			int partitionEnd = partition.getOffset() + partition.getLength();
			// When the event has no text, the event's length is used instead.
			int changeLength = event.getText() == null ? event.getLength() : event.getText().length();
			// The offset is clamped to the document length so the line lookup is never asked for a
			// point past the end.
			IRegion lastLine = document.getLineInformationOfOffset(Math.min(event.getOffset() + changeLength, document.getLength()));
			int end = Math.min(partitionEnd, lastLine.getOffset() + lastLine.getLength());
			// If end falls before start, the damage runs to the end of the partition instead.
			if (end < start)
				end = partitionEnd;
			return new Region(start, end - start);
		} catch (BadLocationException e) {
			// An offset the document cannot resolve falls back to redrawing the whole partition.
			return partition;
		}
	}

	public void createPresentation(TextPresentation presentation, ITypedRegion region) {
		// One style range covers the whole region; the text is not scanned.
		presentation.addStyleRange(new StyleRange(region.getOffset(), region.getLength(),
				defaultTextAttribute.getForeground(), defaultTextAttribute.getBackground(), defaultTextAttribute.getStyle()));
	}
}
