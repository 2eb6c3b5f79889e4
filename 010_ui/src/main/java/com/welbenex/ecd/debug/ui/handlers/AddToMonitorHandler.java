/*
 * Works out which COBOL data item under the cursor or selection in the editor for the current
 * stack frame can be watched, and adds it to the Cobol monitor view when the command runs.
 * isEnabled does all the work: it checks the debug context and editor, extracts the text, splits
 * off subscripts, rejects reserved words, applies copy replacement, builds the runtime name, and
 * asks the debuggee for the variable through a remote method call. It then fills an ElementInfo
 * with group, level 88, occurs and dimension data. Its results are kept in static fields that
 * execute reads later, so execute adds a meaningful item only after isEnabled has returned true.
 * updateElement supplies the menu element whose label isEnabled rewrites.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.ui.views.CobolMonitorView;
import com.welbenex.ecd.debug.ui.views.ElementInfo;
import com.welbenex.ecd.internal.debug.core.model.CDIDebugTarget;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;
import com.welbenex.ecd.ui.text.ICobolReservedWords;

import java.util.Map;

import org.eclipse.core.commands.AbstractHandler;
import org.eclipse.core.commands.ExecutionEvent;
import org.eclipse.core.commands.ExecutionException;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.IAdaptable;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.ui.DebugUITools;
import org.eclipse.jdt.debug.core.IJavaObject;
import org.eclipse.jdt.debug.core.IJavaThread;
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

/**
 * An action that adds variables to the CobolMonitor view.
 */
public class AddToMonitorHandler extends AbstractHandler implements IElementUpdater
{
	/**
	 * Base menu text; isEnabled shows it alone when it rejects the selection and appends the
	 * monitored text when it accepts it.
	 */
	static String menuLabel = LocaleMessages.AddToMonitorHandler_AddToMonitorView;

	/**
	 * Text shown in the monitor, such as "ws-item of ws-group (2,3)", set by isEnabled and read by
	 * execute.
	 */
	private static String monitorText;
	private static ElementInfo ei;
	/**
	 * Number of children reported by the debuggee for the last accepted item; it is reset to 0
	 * only once the item's type has passed the filter.
	 */
	private static int childcount;
	private static UIElement uiElement;

	/**
	 * Opens the monitor view, looks it up again to get the instance, and adds the item prepared by
	 * the last isEnabled call; updateData then refreshes the view. Any failure, including a
	 * missing view, is printed and swallowed, so the command always returns null.
	 */
	@SuppressWarnings("null")
	@Override
	public Object execute(ExecutionEvent event) throws ExecutionException
	{
		try
		{
			CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView"); //$NON-NLS-1$
			IWorkbenchPart view = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView"); //$NON-NLS-1$
			CobolMonitorView aView = (CobolMonitorView) view.getAdapter(CobolMonitorView.class);

			aView.addMonitorItem(monitorText, "", ei, childcount);  //$NON-NLS-1$
			aView.updateData();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Returns true only when the current debug context is a CDIStackFrame, the active editor shows
	 * that frame's source file, and the text at the cursor resolves to a watchable variable in the
	 * debuggee; as a side effect it stores the item for execute.
	 */
	@SuppressWarnings("nls")
	@Override
	public boolean isEnabled()
	{
		if (uiElement != null)
			uiElement.setText(menuLabel);
		int offset, length;
		IEditorPart part = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		// Cleared first so a rejected selection never leaves the previous item's text in place.
		monitorText = "";
		IDocument document;
		IEditorInput input;
		IFile file;
		IAdaptable adaptable = DebugUITools.getDebugContext();
		if (adaptable == null || !(adaptable instanceof CDIStackFrame))
			return false;
		CDIStackFrame stackFrame = (CDIStackFrame) (adaptable.getAdapter(CDIStackFrame.class));

		IResource resource = CDIDebugModel.getSourceResource(stackFrame);

		input = part == null ? null : part.getEditorInput();
		if (resource == null || !(input instanceof FileEditorInput))
			return false;
		file = ((FileEditorInput) input).getFile();
		// Offsets only make sense in the file the frame is executing, so another open file
		// disables the command.
		if (!resource.getFullPath().equals(file.getFullPath())) {
			//we are not in the editor for the current stack frame
			return false;
		}
		final ISelectionProvider selectionProvider = part.getSite().getSelectionProvider();
		ITextSelection selection = (ITextSelection) selectionProvider.getSelection();
		offset = selection.getOffset();
		length = selection.getLength();
		document = ((ITextEditor) part).getDocumentProvider().getDocument(input);

		// Is our cursor in a non code area
		CobolTextTools plugin = CobolPlugin.getDefault().getCobolTextTools();
		// A document without a partitioner gets the COBOL one attached here, so content types can
		// be queried at the cursor offset.
		IDocumentPartitioner partitioner = document.getDocumentPartitioner();
		if (partitioner == null)
		{
			partitioner = plugin.createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}
		String cType = partitioner.getContentType(offset);
		// Reject the cursor in ignore areas, comments or string literals, where no data name can
		// be monitored.
		if ( cType.equals("__cobol_ignore_area") //$NON-NLS-1$
				|| cType.equals("__cobol_single_line_comment") //$NON-NLS-1$
				|| cType.equals("__cobol_multi_line_comment") //$NON-NLS-1$
				|| cType.equals("__cobol_string")  //$NON-NLS-1$
				|| cType.equals("__cobol_string") ) //$NON-NLS-1$
			return false;

		String s;
		IRegion r;
		if (length == 0)
		{
			// no selection, so use the word at the cursor
			r = CobolWordFinder.findWord(document, offset, false);
			length = r.getLength();
			offset = r.getOffset();
		}
		try
		{
			// With an empty selection, offset and length now come from the word found at the
			// cursor.
			s = document.get(offset, length);
		}
		catch (BadLocationException e)
		{
			e.printStackTrace();
			return false;
		}

		String subs = "";
		// we now have a string possibly containing subscripts
		int ixLo = s.indexOf('(');
		int ixHi = s.indexOf(')');
		if (ixLo != -1)
		{
			if (ixHi != -1 && ixHi > ixLo)
			{
				subs = s.substring(ixLo + 1, ixHi);
			}
			s = s.substring(0, ixLo);
		}
		// Only the whole string is checked, so a multi-word reference such as "a of b" is never
		// taken for a reserved word.
		String tmp = s.toUpperCase();
		if (	   ICobolReservedWords.CobolStandardWords.contains(tmp)
				|| ICobolReservedWords.Cobol85Words.contains(tmp)
				|| ICobolReservedWords.DGWords.contains(tmp)
				|| ICobolReservedWords.HPWords.contains(tmp)
				|| ICobolReservedWords.IBMWords.contains(tmp)
				|| ICobolReservedWords.RMWords.contains(tmp)
				|| ICobolReservedWords.VaxWords.contains(tmp)
				|| ICobolReservedWords.ACUGTWords.contains(tmp) )
			// is a reserved word
			return false;
		// Lowercased to match the copy replacement pairs, which parseCopyReplace also lowercases.
		s = s.toLowerCase();

		// resolve any copy replacement
		CDIStackFrame frame = stackFrame;
		s = parseCopyReplace(s, frame);

		// Runs of whitespace collapse to one space for display, for example "ws-item   of
		// ws-group" becomes "ws-item of ws-group".
		monitorText = s.replaceAll("\\s+", " ");

		// The runtime name joins the words with '_', maps "of" and "in" qualifiers to "_OF_" and
		// hyphens to '_'. Example: "ws-item of ws-group" becomes "ws_item_OF_ws_group".
		String[] sList = s.split("\\s+");
		String sNew = sList[0];
		for (int i = 1; i < sList.length; i++)
		{
			sNew = sNew + '_' + sList[i];
		}
		sNew = sNew.replaceAll("_of_", "_OF_");
		sNew = sNew.replaceAll("_in_", "_OF_");
		String sOut = sNew.replace('-', '_');
		// An empty name, for example from an empty word at the cursor, cannot be evaluated.
		if (sOut.isEmpty())
			return false;

		String evalText = sOut;
		// The frame's top variable is the object the lookup is invoked on. It receives the runtime
		// name and an empty second string, and runs on the frame's Java thread.
		CDIVariable v = (CDIVariable) frame.getTopVariable();
		IJavaThread jt = frame.getCobolThread().getJavaThread();
		IJavaValue varVal = null;
		try
		{
			IJavaObject jo = (IJavaObject) v.getValue();
			IJavaValue jValue = ((CDIDebugTarget) frame.getDebugTarget()).getJavaDebugTarget().newValue(evalText);
			IJavaValue csId = ((CDIDebugTarget) frame.getDebugTarget()).getJavaDebugTarget().newValue("");
			varVal = jo.sendMessage("_debug_getCobolHoverVariable", "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", new IJavaValue[] { jValue, csId }, jt, false);
		}
		catch (DebugException e)
		{
			e.printStackTrace();
		}
		// A Java null or no result at all, for instance after a DebugException, means the name is
		// not a variable in scope.
		if (varVal instanceof JDINullValue)
		{
			return false;
		}

		if (varVal == null)
		{
			return false;
		}

		ei = new ElementInfo();
		ei.isVariable = true;
		ei.isCobol = true;
		ei.isInit = true;
		ei.isEdit = true;
		ei.name = sOut;
		ei.varData = varVal;
		// The lookup result is treated as an object whose runtime class name and methods describe
		// the item.
		IJavaObject type = (IJavaObject)varVal;

		int dims;
		try
		{
			// Filter cases where we dont really have a variable of interest
			String referenceTypeName = type.getReferenceTypeName();
			// Filter string literals and file objects
			if (referenceTypeName.equals("java.lang.String")
					|| referenceTypeName.contains(".idxFile")
					|| referenceTypeName.contains(".relFile")
					|| referenceTypeName.contains(".seqFile")
					|| referenceTypeName.contains(".TransactionFile")
					|| referenceTypeName.contains(".XmlFile")
					|| referenceTypeName.contains(".XmlFile")
					|| referenceTypeName.contains(".VSQLIndexedFile")
					|| referenceTypeName.contains(".VDBIndexedFile")
					|| referenceTypeName.contains(".VDBRelativeFile")
					|| referenceTypeName.contains(".VDBSequentialFile")
					|| referenceTypeName.contains(".smFile")
					|| referenceTypeName.contains(".VSQLIndexedFile"))
				return false;
			// special cases for 88, group, index
			boolean is88 = false;
			// A level 88 condition name is not asked for children or occurs, but is still asked
			// for dimensions.
			if (referenceTypeName.endsWith("Level88"))
				is88 = true;
			if (is88)
				ei.is88 = true;
			boolean isIndex = false;
			// An Index item is asked nothing further, so it ends with zero dimensions and zero
			// children.
			if (referenceTypeName.equals("com.welbenex.ecs.exec.Index"))
				isIndex = true;

			// Determine dimensions
			dims = 0;

			// set defaults
			childcount = 0;

			if (!isIndex)
			{
				if (!is88)
				{
					// Each count comes back as a debuggee int value whose string form is parsed to
					// a Java int.
					IJavaValue propertyValue = type.sendMessage("getChildrenCount", "()I", null, jt, false);
					childcount = Integer.parseInt(propertyValue.toString());
					if (childcount > 0)
					{
						ei.isGroup = true;
					}
					propertyValue = type.sendMessage("occurs", "()I", null, jt, false);
					ei.occursVal = Integer.parseInt(propertyValue.toString());
				}

				// dimensions is got from type object
				IJavaValue dVal = type.sendMessage("dimensions", "()I", null, jt, false);
				dims = Integer.parseInt(dVal.toString());
			}
		}
		catch (DebugException e)
		{
			e.printStackTrace();
			return false;
		}
		// Subscripted items need one index per dimension. The typed subscripts are used only if
		// they are all plain integers and their count equals dims; otherwise every index defaults
		// to 1.
		if (dims > 0)
		{

			ei.isIndexed = true;
			boolean bOK = true;
			String iStr = "";
			if (subs.isEmpty())
			{
				// no subscripts given, default them all to 1
				bOK = false;
			}
			else
			{
				// Nested parentheses or a ':' range in the subscript text cannot be mapped to
				// plain indexes, so the defaults are used.
				int ix = subs.indexOf('(');
				if (ix != -1)
				{
					bOK = false;
				}
				else
				{
					ix = subs.indexOf(')');
					if (ix != -1)
					{
						bOK = false;
					}
					else
					{
						ix = subs.indexOf(':');
						if (ix != -1)
						{
							bOK = false;
						}
						else
						{
							// Whitespace is removed before splitting, so "2, 3" yields "2" and
							// "3", giving "(2,3)" and idxVal [2, 3].
							String[] subList = subs.replaceAll("\\s+", "").split(",");
							try
							{
								int numDims = 0;
								iStr = "(";
								for (String nextSub : subList)
								{
									// Empty entries, as in "2,,3", are skipped and not counted.
									if (!nextSub.trim().isEmpty() )
									{
										if (iStr.length() != 1)
											iStr = iStr + ',';
										iStr = iStr + nextSub;
										ei.idxVal.add(Integer.parseInt(nextSub));
										numDims++;
									}
								}
								iStr = iStr + ')';
								if (numDims != dims)
								{
									bOK = false;
								}
							}
							catch (NumberFormatException e)
							{
								bOK = false;
							}
						}
					}
				}
			}
			// Example: dims 3 with subs "2,3" gives "(1,1,1)" and idxVal [1, 1, 1]. idxVal is
			// cleared first so no partly parsed values remain.
			if (bOK == false)
			{
				iStr = "(";
				ei.idxVal.clear();
				int di;
				for (di = 0; di < dims; di++)
				{
					if (di != 0)
						iStr = iStr + ',';
					iStr = iStr + '1';
					ei.idxVal.add(1);
				}
				iStr = iStr + ')';
			}
			ei.dim = dims;

			monitorText += iStr;
		}

		// An accepted item shows in the menu, for example as "<label> [ tab (2,3) ] ".
		if (uiElement != null)
			uiElement.setText(menuLabel + " [ " + monitorText + " ] ");

		return true;
	}

	/**
	 * Applies the frame's COPY REPLACING pairs to text. The pairs follow the first '|' in the
	 * frame's string, each written as "~old~" then "~new~". For example "~old~~new~" gives word1
	 * "old" and word2 "new". With no string, text is returned unchanged.
	 */
	String parseCopyReplace(String text, CDIStackFrame frame)
	{
		String s = frame.getCopyReplString();
		if (s != null)
		{
			// the replacement pairs follow the first '|'
			int ix = s.indexOf('|');
			s = s.substring(ix + 1);
			s = s.toLowerCase();
			boolean bWord = true;
			ix = 0;
			int ix1, ix2, ix3, ix4;
			String word1, word2;
			// Text with any of these characters counts as an expression rather than a single word.
			if (text.indexOf('(') != -1
					|| text.indexOf(')') != -1
					|| text.indexOf('|') != -1
					|| text.indexOf('*') != -1
					|| text.indexOf(':') != -1
					|| text.indexOf('&') != -1
					|| text.indexOf('#') != -1
					|| text.indexOf('\'') != -1
					|| text.indexOf('"') != -1 )
			{
				bWord = false;
			}
			else
			{
				bWord = true;    		// no special characters, so treat it as a single word
			}
			if (!bWord)
			{
				// if the text does not start with a special character but ends with one,
				// then it is treated as a single word
				String fc = text.substring(0, 1);
				// Text that has a special character is never empty, so taking its first and last
				// character is in range.
				boolean bStartSpecial = fc.matches("[()|*:&#\'\"]");
				fc = text.substring(text.length() - 1);
				boolean bEndSpecial = fc.matches("[()|*:&#\'\"]");

				if (!bStartSpecial && bEndSpecial)
					bWord = true;   // ignore the end character
			}
			while ( (ix1 = s.indexOf('~', ix)) != -1)
			{
				ix2 = s.indexOf('~', ix1 + 1);
				word1 = s.substring(ix1 + 1, ix2);
				ix3 = s.indexOf('~', ix2 + 1);
				ix4 = s.indexOf('~', ix3 + 1);
				word2 = s.substring(ix3 + 1, ix4);
				ix = ix4 + 1;

				// a single word gets only the first matching replacement, otherwise every occurrence is replaced
				if (bWord)
				{
					// For a single word only the first pair whose old text occurs anywhere in it
					// is applied, and only to its first occurrence. replaceFirst treats word1 as a
					// regular expression.
					if (text.indexOf(word1) != -1 )
					{
						text = text.replaceFirst(word1, word2);
						break;
					}
				}
				else
				{
					// For an expression every pair is applied in turn, and replace matches word1
					// literally at every occurrence.
					text = text.replace(word1, word2);
				}
			}
		}
		return text;
	}

	/**
	 * This stores the menu element so that isEnabled() can change its label. Until it is called,
	 * isEnabled() leaves the label alone.
	 */
	@Override
	public void updateElement(UIElement element, @SuppressWarnings("rawtypes") Map parameters)
	{
		uiElement = element;
	}
}
