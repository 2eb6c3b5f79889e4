package com.welbenex.ecd.ui.text;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.rules.ICharacterScanner;

/**
 * Reads a range of a document character by character through a buffer of the given size.
 */
public final class BufferedDocumentScanner {

	private IDocument document;
	private int rangeOffset;
	private int rangeLength;
	private final char[] buffer;
	private int bufferOffset;
	private int bufferLength;
	/**
	 * Position relative to rangeOffset. The buffer holds the range's characters from bufferOffset
	 * up to bufferOffset + bufferLength.
	 */
	private int offset;

	public BufferedDocumentScanner(int size) {
		buffer = new char[size];
	}

	/** Starts reading the document at <code>offset</code>, up to <code>length</code> characters. */
	public final void setRange(IDocument document, int offset, int length) {
		this.document = document;
		rangeOffset = offset;
		rangeLength = length;
		this.offset = 0;
		fill(0);
	}

	private void fill(int at) {
		bufferOffset = at;
		// Example: a buffer of 100, a range of 250 and at = 200 read the last 50 characters.
		bufferLength = Math.min(buffer.length, rangeLength - at);
		try {
			document.get(rangeOffset + at, bufferLength).getChars(0, bufferLength, buffer, 0);
		} catch (BadLocationException e) {
			// A failed read leaves the buffer empty.
			bufferLength = 0;
		}
	}

	public final int read() {
		if (offset >= rangeLength)
			return ICharacterScanner.EOF;
		// Refills only when the offset falls outside the buffered window.
		if (offset < bufferOffset || offset >= bufferOffset + bufferLength)
			fill(offset);
		return buffer[offset++ - bufferOffset];
	}
}
