/*
 * Takes the run of PL/I name characters around the mouse as the hover region. When the debug
 * context is an EPLIStackFrame, it looks that text up as a variable of the frame and shows "name =
 * value". Reserved words, unknown names and errors give no hover.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.debug.core.EPLIStackFrame;
import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaVariable;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextHover;
import org.eclipse.jface.text.ITextViewer;
import org.eclipse.jface.text.Region;

/**
 * While a PL/I program is suspended, shows the value of the name under the mouse in the selected
 * PL/I stack frame.
 */
public class EPLITextHover implements ITextHover
{
	public String getHoverInfo(ITextViewer textViewer, IRegion hoverRegion)
	{
		// An empty region, such as the mouse resting between two blanks, leaves no name to look
		// up.
		if (hoverRegion == null || hoverRegion.getLength() == 0)
			return null;
		IAdaptable context = DebugUITools.getDebugContext();
		if (!(context instanceof EPLIStackFrame))
			return null;
		try
		{
			String name = textViewer.getDocument().get(hoverRegion.getOffset(), hoverRegion.getLength());
			// Reserved words are dropped before the frame lookup is made.
			if (EPLIPlugin.isReservedWord(name))
				return null;
			IJavaVariable variable = ((EPLIStackFrame) context).findVariable(name);
			if (variable == null)
				return null;
			return name + " = " + variable.getValue().getValueString();
		}
		catch (BadLocationException e)
		{
		}
		catch (DebugException e)
		{
		}
		// This is reached when the text cannot be read or the debug query fails, and no hover is
		// shown.
		return null;
	}

	/**
	 * The PL/I name (letters, digits, _ # @ $ and -) around the offset.
	 */
	public IRegion getHoverRegion(ITextViewer textViewer, int offset)
	{
		try
		{
			String text = textViewer.getDocument().get();
			int start = offset;
			// The scan runs left and then right from the offset. In "A-B C" with the offset at B
			// (2), start moves back to 0 and end stops at the blank (3), giving region (0,3),
			// "A-B".
			while (start > 0 && isNamePart(text.charAt(start - 1)))
				start--;
			int end = offset;
			while (end < text.length() && isNamePart(text.charAt(end)))
				end++;
			return new Region(start, end - start);
		}
		catch (RuntimeException e)
		{
			// An offset outside the text makes charAt throw; the empty region returned here is
			// treated by getHoverInfo as no hover.
			return new Region(offset, 0);
		}
	}

	private static boolean isNamePart(char c)
	{
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@' || c == '$' || c == '-';
	}
}
