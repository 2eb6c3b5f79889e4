package com.welbenex.ecd.internal.ui.text;

import org.eclipse.jface.text.DefaultInformationControl.IInformationPresenter;
import org.eclipse.jface.text.DefaultInformationControl.IInformationPresenterExtension;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.graphics.Drawable;
import org.eclipse.swt.widgets.Display;

/**
 * Presents hover text given as simple HTML: tags are dropped, <code>&lt;br&gt;</code> and
 * <code>&lt;p&gt;</code> become line breaks and the common entities are decoded; with
 * <code>cutDown</code> the text is cut to the lines that fit.
 */
public class HTMLTextPresenter implements IInformationPresenter, IInformationPresenterExtension {

	private final boolean cutDown;

	public HTMLTextPresenter(boolean cutDown) {
		this.cutDown = cutDown;
	}

	public String updatePresentation(Display display, String hoverInfo, TextPresentation presentation, int maxWidth,
			int maxHeight) {
		// The Display overload only forwards to the Drawable one.
		return updatePresentation((Drawable) display, hoverInfo, presentation, maxWidth, maxHeight);
	}

	public String updatePresentation(Drawable drawable, String hoverInfo, TextPresentation presentation, int maxWidth,
			int maxHeight) {
		if (hoverInfo == null)
			return null;
		// Order matters. Break tags become newlines before all tags are dropped. &amp; is decoded
		// last, so "&amp;lt;" ends as "&lt;" instead of "<".
		String text = hoverInfo.replaceAll("(?i)<br\\s*/?>|<p>|</p>", "\n").replaceAll("<[^>]*>", "")
				.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ")
				.replace("&amp;", "&").trim();
		if (cutDown && maxHeight > 0) {
			String[] lines = text.split("\n");
			// Assumes about 16 pixels per line and keeps at least one line: a maxHeight of 100
			// keeps 6 lines.
			int max = Math.max(1, maxHeight / 16);
			if (lines.length > max) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < max; i++)
					sb.append(lines[i]).append('\n');
				// The "..." marks that lines were cut off.
				text = sb.append("...").toString();
			}
		}
		return text;
	}
}
