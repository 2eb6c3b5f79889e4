package com.welbenex.epli.utils;

import org.eclipse.jface.text.DefaultInformationControl;
import org.eclipse.jface.text.TextPresentation;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.widgets.Display;

/**
 * Shows hover text that may hold simple HTML as plain text: tags are dropped (line and paragraph
 * breaks become new lines) and entities decoded; with the line limit on, only the lines that fit
 * the hover's height are kept.
 */
public class HTMLTextPresenter implements DefaultInformationControl.IInformationPresenter {

	private boolean enforceUpperLineLimit;

	public HTMLTextPresenter(boolean enforceUpperLineLimit) {
		this.enforceUpperLineLimit = enforceUpperLineLimit;
	}

	public String updatePresentation(Display display, String hoverInfo, TextPresentation presentation, int maxWidth, int maxHeight) {
		if (hoverInfo == null)
			return null;
		// Break tags become new lines before the remaining tags are stripped, so "a<br>b" keeps
		// two lines.
		String text = hoverInfo.replaceAll("(?i)<br\\s*/?>|</?p>|</li>|</dd>", "\n").replaceAll("<[^>]*>", "");
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;" and not "<".
		text = text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&").trim();
		// Without a display or a positive height, no line limit applies.
		if (enforceUpperLineLimit && maxHeight > 0 && display != null) {
			// The GC holds a native resource and is disposed right after the metrics are read.
			GC gc = new GC(display);
			int lineHeight = gc.getFontMetrics().getHeight();
			gc.dispose();
			String[] lines = text.split("\n");
			// With height 100 and line height 15, 6 lines are kept; at least one line is always
			// kept, and a zero line height cannot divide by zero.
			int maxLines = Math.max(1, maxHeight / Math.max(1, lineHeight));
			if (lines.length > maxLines) {
				StringBuilder cut = new StringBuilder();
				for (int i = 0; i < maxLines; i++)
					cut.append(i == 0 ? "" : "\n").append(lines[i]);
				text = cut.toString();
			}
		}
		return text;
	}
}
