/*
 * Adds per-editor COBOL state to the projection viewer. A key listener on the text widget tracks
 * the Ctrl key. setFormat passes the format to the shared text tools and repartitions the
 * document. getRenumberTarget offers renumbering only in fixed format.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.source.IOverviewRuler;
import org.eclipse.jface.text.source.IVerticalRuler;
import org.eclipse.jface.text.source.projection.ProjectionViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.widgets.Composite;

import com.welbenex.ecd.internal.ui.CobolPlugin;

/**
 * The COBOL editor's viewer: knows the source format (1 fixed, else free), whether the Ctrl
 * key is held (for Ctrl-click navigation), and renumbers the sequence area of fixed-format
 * lines.
 */
public class CobolSourceViewer extends ProjectionViewer {

	private int format;
	private boolean ctrlKeyDown;

	public CobolSourceViewer(Composite parent, IVerticalRuler ruler, IOverviewRuler overviewRuler,
			boolean showsAnnotationOverview, int styles) {
		super(parent, ruler, overviewRuler, showsAnnotationOverview, styles);
		getTextWidget().addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// True when Ctrl itself is pressed or another key is pressed with Ctrl held; any
				// other key pressed without Ctrl clears it.
				ctrlKeyDown = e.keyCode == SWT.CTRL || (e.stateMask & SWT.CTRL) != 0;
			}

			public void keyReleased(KeyEvent e) {
				if (e.keyCode == SWT.CTRL)
					ctrlKeyDown = false;
			}
		});
	}

	public int getFormat() {
		return format;
	}

	/** Sets the source format and re-partitions the document with it. */
	public void setFormat(int format) {
		this.format = format;
		// The text tools are the plug-in's single instance, so the format set here is the one
		// their partitioning uses from now on.
		CobolPlugin.getDefault().getCobolTextTools().setDocFormat(format);
		IDocument doc = getDocument();
		if (doc != null && doc.getDocumentPartitioner() != null) {
			// Disconnecting and reconnecting makes the partitioner scan the whole document again
			// under the new format; invalidating the presentation then recolours it.
			doc.getDocumentPartitioner().disconnect();
			doc.getDocumentPartitioner().connect(doc);
			invalidateTextPresentation();
		}
	}

	public boolean isCtrlKeyDown() {
		return ctrlKeyDown;
	}

	public IRenumberTarget getRenumberTarget() {
		return new IRenumberTarget() {
			public boolean canPerformRenumber() {
				return format == CobolEditor.FORMAT_FIXED && getDocument() != null;
			}

			public boolean isEditable() {
				return CobolSourceViewer.this.isEditable();
			}

			/** Writes 6-digit sequence numbers into columns 1-6 of the lines; returns the count. */
			public int renumber(int startIndex, int linesToRenumber, int startNumber, int increment) {
				IDocument doc = getDocument();
				int done = 0;
				int number = startNumber;
				// Line indices are 0-based, and the loop stops at the document's last line even if
				// more lines were asked for; the replacements add no line breaks, so later indices
				// stay valid.
				for (int line = startIndex; line < startIndex + linesToRenumber && line < doc.getNumberOfLines(); line++) {
					try {
						IRegion r = doc.getLineInformation(line);
						// The modulo keeps six digits: with start 999900 and increment 100, the
						// second line gets 000000.
						String seq = String.format("%06d", number % 1000000);
						// Only the first six characters, or the whole of a shorter line, are
						// replaced, so a 3-character line becomes the 6 digits.
						doc.replace(r.getOffset(), Math.min(6, r.getLength()), seq);
						number += increment;
						done++;
					} catch (BadLocationException e) {
						break;
					}
				}
				return done;
			}
		};
	}
}
