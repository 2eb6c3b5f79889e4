/*
 * This handler adds the COBOL data item at the editor caret or selection to the COBOL monitor
 * view. isEnabled does nearly all the work. It checks that the debugger is suspended on a frame
 * whose source is the file in the active editor, and reads the selected or surrounding word. It
 * strips a subscript, applies the frame's COPY REPLACING text, then asks the debuggee for the
 * variable object and stores what it learns in static fields. execute only reads those static
 * fields, so it relies on a successful isEnabled call having run just before. updateElement
 * supplies the menu element whose label isEnabled rewrites.
 */
package com.welbenex.ecd.debug.ui.handlers;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.ICobolRuntime;
import com.welbenex.ecd.core.LocaleMessages;
import com.welbenex.ecd.debug.core.CDIDebugModel;
import com.welbenex.ecd.debug.ui.views.CobolMonitorView;
import com.welbenex.ecd.debug.ui.views.ElementInfo;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;
import com.welbenex.ecd.internal.debug.core.model.CDIVariable;
import com.welbenex.ecd.internal.debug.ui.CDIDebugUIPlugin;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.coboleditor.CobolEditor;
import com.welbenex.ecd.ui.contentassist.CobolSmapProgInfo;
import com.welbenex.ecd.ui.contentassist.CobolVariableElement;
import com.welbenex.ecd.ui.text.CobolTextTools;
import com.welbenex.ecd.ui.text.CobolWordFinder;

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
import org.eclipse.jdt.debug.core.IJavaValue;
import org.eclipse.jdt.internal.debug.core.model.JDINullValue;
import org.eclipse.jface.text.BadLocationException;
import org.eclipse.jface.text.IDocument;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.text.IRegion;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.ui.IEditorInput;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IWorkbenchPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.commands.IElementUpdater;
import org.eclipse.ui.menus.UIElement;
import org.eclipse.ui.part.FileEditorInput;
import org.eclipse.ui.texteditor.ITextEditor;

public class AddToMonitorHandler extends AbstractHandler implements
		IElementUpdater, ICobolRuntime {

	/**
	 * Display text for the item: the lowercased name with whitespace runs collapsed to one space,
	 * plus a "(i,j)" suffix for tables; isEnabled clears it at the start of every call.
	 */
	private static String monitorText;
	/**
	 * Only replaced once the debuggee resolves the name, so a check that fails before that point
	 * leaves the previous item's description here.
	 */
	private static ElementInfo elementInfo;
	/**
	 * Child count from the debuggee's getChildrenCount; reset to 0 per resolved item and left at 0
	 * for Level88 and Index objects.
	 */
	private static int childcount;
	/**
	 * Set by updateElement; null until the menu item has been rendered, and isEnabled leaves the
	 * label alone until then.
	 */
	private static UIElement uiElement;
	static String menuLabel = LocaleMessages.AddToMonitorHandler_AddToMonitorView;
	/**
	 * Picture string found in the SMAP variable tree for the item, or empty when none is found.
	 */
	static String picString = "";

	/**
	 * Shows the monitor view, or brings it forward, then adds the item described by the static
	 * fields. Any exception is printed and swallowed, and the result is always null.
	 */
	public Object execute(ExecutionEvent event) throws ExecutionException {

		try {
			CDIDebugUIPlugin.getActivePage().showView("com.welbenex.ecd.debug.ui.views.CobolMonitorView"); //$NON-NLS-1$
			IWorkbenchPart viewPart = PlatformUI.getWorkbench()
					.getActiveWorkbenchWindow().getActivePage()
					.findView("com.welbenex.ecd.debug.ui.views.CobolMonitorView"); //$NON-NLS-1$
			CobolMonitorView cobolMonitor = viewPart
					.getAdapter(CobolMonitorView.class);

			cobolMonitor.addMonitorItem(monitorText, "", picString, //$NON-NLS-1$
					elementInfo, childcount);

			cobolMonitor.updateData();

		} catch (Exception e1) {
			e1.printStackTrace();
		}

		return null;
	}

	/**
	 * Returns false at the first failed check. Only when every check passes does it return true,
	 * leaving monitorText, elementInfo, childcount and picString ready for execute.
	 */
	public boolean isEnabled() {
		// The plain label is restored first so that a "[ item ]" suffix from an earlier call does
		// not linger when this call returns false.
		if (uiElement != null) {
			uiElement.setText(menuLabel);
		}

		IEditorPart part = PlatformUI.getWorkbench()
				.getActiveWorkbenchWindow().getActivePage().getActiveEditor();
		monitorText = ""; //$NON-NLS-1$

		IAdaptable ds = DebugUITools.getDebugContext();
		if (ds == null || !(ds instanceof CDIStackFrame)) {
			return false;
		}
		CDIStackFrame frame = ds
				.getAdapter(CDIStackFrame.class);

		if (frame == null) {
			return false;
		}

		// verify sourcefile matches editor
		IResource resource = CDIDebugModel.getSourceResource(frame);
		// The active editor must be file-backed; the debug frame's source must be the same
		// workspace file as the editor.
		IEditorInput input = part == null ? null : part.getEditorInput();
		if (resource == null || !(input instanceof FileEditorInput)) {
			return false;
		}
		IFile file = ((FileEditorInput) input).getFile();
		if (!resource.getFullPath().equals(file.getFullPath())) {
			return false;
		}

		// only allow selections when stopped
		if (frame.getCobolThread().isStepping()
				|| !frame.getCobolThread().isSuspended()) {
			return false;
		}

		// determine if we can safely send a message to this debug target
		if (!frame.getCDIDebugTarget().canIDESendMessage()) {
			return false;
		}

		// Reaching here means input is a FileEditorInput, so part is non-null; its selection is
		// assumed to be a text selection.
		ITextSelection selection = (ITextSelection) part.getSite()
				.getSelectionProvider().getSelection();

		int textOffset = selection.getOffset();
		int textLength = selection.getLength();

		ITextEditor textEditor = (ITextEditor) part;
		IDocument document = textEditor.getDocumentProvider().getDocument(input);

		CobolTextTools tools = CobolPlugin.getDefault().getCobolTextTools();
		// A partitioner is created and attached only if the document has none, so later calls
		// reuse the same one.
		IDocumentPartitioner partitioner = document.getDocumentPartitioner();
		if (partitioner == null) {
			partitioner = tools.createDocumentPartitioner();
			partitioner.connect(document);
			document.setDocumentPartitioner(partitioner);
		}

		// verify not in comment etc
		String contentType = partitioner.getContentType(textOffset);
		if (contentType.equals("__cobol_ignore_area") //$NON-NLS-1$
				|| contentType
						.equals("__cobol_single_line_comment") //$NON-NLS-1$
				|| contentType
						.equals("__cobol_multi_line_comment") //$NON-NLS-1$
				|| contentType.equals("__cobol_string") //$NON-NLS-1$
				|| contentType.equals("__cobol_string")) { //$NON-NLS-1$
			return false;
		}

		// verify text selection is identifier
		if (textLength == 0) {
			IRegion wordRegion = CobolWordFinder.findWord(document,
					textOffset, false);
			textLength = wordRegion.getLength();
			textOffset = wordRegion.getOffset();

		}
		String word;
		try {
			word = document.get(textOffset, textLength);
		} catch (BadLocationException e2) {
			e2.printStackTrace();
			return false;
		}

		// A subscript is cut off and kept separately. For example, "ws-tab (2, 3)" gives idxtext
		// "2, 3" and word "ws-tab ". If ")" is missing or comes before "(", idxtext stays empty
		// but the word is still cut at "(".
		int parenStart = word.indexOf('(');
		int parenEnd = word.indexOf(')');
		String idxtext = "";
		if (parenStart != -1) {
			if (parenEnd != -1 && parenEnd > parenStart) {
				idxtext = word.substring(parenStart + 1, parenEnd);
			}
			word = word.substring(0, parenStart);
		}

		if (CobolPlugin.isReservedWord(word.toUpperCase())) {
			return false;
		}

		// Example: "cust-name of cust-rec" becomes tokens joined as "cust-name_of_cust-rec", then
		// "cust-name_OF_cust-rec", then "cust_name_OF_cust_rec". Both "of" and "in" map to "_OF_".
		word = parseCopyReplace(word.toLowerCase(), frame);
		monitorText = word.replaceAll("\\s+", " ");

		String[] tokens = word.split("\\s+"); //$NON-NLS-1$

		String varname = tokens[0];
		for (int i = 1; i < tokens.length; i++) {
			varname += "_" + tokens[i]; //$NON-NLS-1$
		}

		// The qualified name needs "of" & "in" as "_OF_" to be used to
		// get variable data
		varname = varname.replaceAll("_of_", "_OF_"); //$NON-NLS-1$ //$NON-NLS-2$
		varname = varname.replaceAll("_in_", "_OF_"); //$NON-NLS-1$ //$NON-NLS-2$

		varname = varname.replace('-', '_');

		if (varname.isEmpty()) {
			return false;
		}

		// The frame's top variable holds the locals object. The debuggee's
		// _debug_getCobolHoverVariable(name, "") is invoked on it to resolve the item.
		CDIVariable cobolLocali = (CDIVariable) frame.getTopVariable();
		{
			IJavaValue ret = null;
			try {
				IJavaObject cobLocVar = (IJavaObject) cobolLocali.getValue();
				IJavaValue cevarname = frame.getCDIDebugTarget().newValue(
						varname);
				IJavaValue witharray = frame.getCDIDebugTarget().newValue(
						""); //$NON-NLS-1$

				ret = frame
						.getCDIDebugTarget()
						.sendMessageIDE(
								"AddToMonitorHandler", frame, cobLocVar, //$NON-NLS-1$
								"_debug_getCobolHoverVariable", //$NON-NLS-1$
								"(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/Object;", //$NON-NLS-1$
								new IJavaValue[] { cevarname, witharray });

			} catch (DebugException e1) {
				e1.printStackTrace();
			}

			// A null reference, or a DebugException that left ret null, means the name could not
			// be resolved.
			if ((ret instanceof JDINullValue) || ret == null) {
				return false;
			}

			elementInfo = new ElementInfo();

			elementInfo.isVariable = true;
			elementInfo.isCobol = true;
			elementInfo.isInit = true;
			elementInfo.isEdit = true;
			elementInfo.name = varname;
			elementInfo.varData = ret;

			IJavaObject jo = (IJavaObject) ret;

			int dimensions = 0;
			try {
				// The runtime class of the returned object decides the kind of item. A String is
				// rejected, and so is any class whose suffix from the last dot, dot included, is
				// listed in CobolCore.fileTypeExts.
				String refTypName = jo.getReferenceTypeName();

				if (refTypName.equals("java.lang.String")) { //$NON-NLS-1$
					return false;
				}

				// Can't add files
				String fileExt = refTypName.substring(refTypName
						.lastIndexOf('.'));
				if (CobolCore.fileTypeExts.contains(fileExt)) {
					// TODO: Determine if I need to do anything special when
					// adding a file so it can be handled when a user expands
					// the element in the Monitor view
					return false;
				}

				boolean isIndex = false;
				if (refTypName.equals("com.welbenex.ecs.exec.Level88")) { //$NON-NLS-1$
					elementInfo.is88 = true;
				}
				if (refTypName.equals("com.welbenex.ecs.exec.Index")) { //$NON-NLS-1$
					isIndex = true;
				}

				// Ordinary items query children, occurs and dimensions. Level88 items skip the
				// first two. Index items skip all three, so dimensions stays 0 for them.
				childcount = 0;
				if (!isIndex) {
					if (!elementInfo.is88) {
						IJavaValue reply = null;
						reply = frame.getCDIDebugTarget()
								.sendMessageIDE("AddToMonitorHandler", frame, //$NON-NLS-1$
										jo, "getChildrenCount", "()I", null); //$NON-NLS-1$ //$NON-NLS-2$

						// Each reply's string form is parsed as the int the debuggee method
						// returned.
						childcount = Integer.parseInt(reply.toString());
						if (childcount > 0) {
							elementInfo.isGroup = true;
						}

						reply = frame.getCDIDebugTarget()
								.sendMessageIDE("AddToMonitorHandler", frame, //$NON-NLS-1$
										jo, "occurs", "()I", null); //$NON-NLS-1$ //$NON-NLS-2$
						elementInfo.occursVal = Integer.parseInt(reply
								.toString());
					}

					IJavaValue reply = frame.getCDIDebugTarget()
							.sendMessageIDE("AddToMonitorHandler", frame, jo, //$NON-NLS-1$
									"dimensions", "()I", null); //$NON-NLS-1$ //$NON-NLS-2$
					dimensions = Integer.parseInt(reply.toString());
				}

				picString = ""; //$NON-NLS-1$
				if (elementInfo.isCobol && elementInfo.isVariable
						&& !elementInfo.isCluster && !elementInfo.is88) {
					IJavaValue reply = frame.getCDIDebugTarget()
							.sendMessageIDE("AddToMonitorHandler", //$NON-NLS-1$
									frame, (IJavaObject) elementInfo.varData,
									"getQualifiedName", "()Ljava/lang/String;", //$NON-NLS-1$ //$NON-NLS-2$
									null);
					// The debuggee's qualified name for the object is used to look up the picture
					// string; only the first element of the result is kept.
					String[] res = getAddtlVarInfo(reply.getValueString(),
							frame);
					if (res != null) {
						picString = res[0];
					}
				}
			} catch (DebugException e) {
				e.printStackTrace();
				return false;
			}

			if (dimensions > 0) {
				elementInfo.isIndexed = true;
			}

			// Example with dimensions 2: idxtext "2, 3" loses its spaces, splits into "2" and "3",
			// and gives "(2,3)" with idxVal [2,3]. Empty items, as in "2,,3", are skipped.
			if (dimensions > 0) {
				String index_string = "";
				boolean index_ok = true;
				if (idxtext.isEmpty()) {
					index_ok = false;
				} else if (idxtext.indexOf('(') == -1
						&& idxtext.indexOf(')') == -1
						&& idxtext.indexOf(':') == -1) {

					String[] idxitems = idxtext.replaceAll("\\s+", "")
							.split(","); //$NON-NLS-1$ //$NON-NLS-2$
					try {
						index_string = "(";
						for (String idxitem : idxitems) {
							if (!idxitem.trim().isEmpty()) {
								if (index_string.length() != 1) {
									index_string += ",";
								}
								index_string += idxitem;
								elementInfo.idxVal.add(Integer
										.parseInt(idxitem));
							}
						}
						index_string += ")";

						// verify all dimensions specified
						if (elementInfo.idxVal.size() != dimensions) {
							index_ok = false;
						}
					} catch (NumberFormatException e) {
						index_ok = false;
					}
				} else {
					index_ok = false;
				}

				// fall back to the first element of every dimension
				if (!index_ok) {
					index_string = "(";
					// Values added before a parse failure are cleared so idxVal holds exactly one
					// entry per dimension. For example, dimensions 3 gives "(1,1,1)".
					elementInfo.idxVal.clear();
					for (int i = 0; i < dimensions; i++) {
						if (i != 0) {
							index_string += ",";
						}
						index_string += "1";
						elementInfo.idxVal.add(1);
					}
					index_string += ")";
				}

				elementInfo.dim = dimensions;
				monitorText += index_string;
			}

			// The menu label then shows which item will be added, e.g. "[ cust_rec(1) ]" style
			// text built from monitorText.
			if (uiElement != null) {
				uiElement.setText(menuLabel + " [ " + monitorText + " ] "); //$NON-NLS-1$ //$NON-NLS-2$
			}
		}

		return true;
	}

	/**
	 * The qualified name is lowercased and split at "_of_", e.g. "field_of_grp_of_rec" into
	 * [field, grp, rec]. The last, outermost qualifier is matched first among the children of each
	 * data item under each top-level section. The first match found wins. The result is {picture
	 * string, filler flag} or null.
	 */
	private String[] getAddtlVarInfo(String value, CDIStackFrame frame) {

		String qualifiedname = value.toLowerCase();
		String[] qlfs = qualifiedname.split("_of_"); //$NON-NLS-1$

		String smappath = frame.getSMAPSourcePath();
		CobolSmapProgInfo pinfo = CobolEditor.getSmapProgInfo(smappath);
		if (pinfo == null) {
			return null;
		}

		CobolVariableElement stack = pinfo.getVariableStack();
		if (stack == null) {
			return null;
		}

		CobolVariableElement[] children = stack.getChildren();
		for (CobolVariableElement log_section : children) {
			CobolVariableElement[] children2 = log_section.getChildren();

			if (children2 != null) {
				for (CobolVariableElement dataitem : children2) {
					String[] res = searchVarInGroup(dataitem,
							qlfs.length - 1, qlfs);
					if (res != null) {
						return res;
					}
				}
			}
		}

		return null;

	}

	// search nested groups
	private String[] searchVarInGroup(CobolVariableElement var, int qlf,
			String[] qlfs) {
		// Descends one qualifier per level, comparing only the first space-separated word of each
		// child name, case-insensitively. The first matching child at a level is followed with no
		// backtracking, and fillers never match.
		CobolVariableElement[] children = var.getChildren();
		if (children == null) {
			return null;
		}

		for (CobolVariableElement child : children) {
			if (child.isFiller()) {
				continue;
			}

			String[] lhs = String.valueOf(child.getName()).split(" "); //$NON-NLS-1$
			if (lhs[0].equalsIgnoreCase(qlfs[qlf])) {
				if (qlf == 0) {
					// found it!
					return new String[] { String.valueOf(child.getPicString()),
							String.valueOf(child.isFiller()) };
				}
				// qlf is decremented before the call, so the child's children are matched against
				// the next inner qualifier.
				return searchVarInGroup(child, --qlf, qlfs);
			}
		}

		return null;
	}

	/**
	 * Text after the first '|' of the frame's copy-replace string is read as pairs of
	 * tilde-delimited tokens, "~from~~to~". With no '|', the whole string is used. Matching is
	 * done on the lowercased pairs.
	 */
	String parseCopyReplace(String word, CDIStackFrame frame) {
		String copyReplString = frame.getCopyReplString();
		String workstr = word;

		if (copyReplString != null) {

			int fnp = copyReplString.indexOf('|');
			copyReplString = copyReplString.substring(fnp + 1);
			String copyRepstr = copyReplString.toLowerCase();

			boolean copyRepWholeWord = true;
			int tsidx = 0;

			// Any of these characters in the word switches to replacing every pair everywhere.
			// Otherwise only the first pair whose text occurs in the word is applied, once.
			if (workstr.indexOf('(') != -1 || workstr.indexOf(')') != -1
					|| workstr.indexOf('|') != -1 || workstr.indexOf('*') != -1
					|| workstr.indexOf(':') != -1 || workstr.indexOf('&') != -1
					|| workstr.indexOf('#') != -1 || workstr.indexOf('\'') != -1
					|| workstr.indexOf('\"') != -1) {
				copyRepWholeWord = false;
			}

			if (!copyRepWholeWord) {
				// The word is non-empty here, because it contains at least one of the special
				// characters.
				String firstChar = workstr.substring(0, 1);
				String lastChar = workstr.substring(workstr.length() - 1);
				// if 1st char is NOT special and last char IS, treat as whole word
				if (!firstChar.matches("[()|*:&#'\"]") && lastChar.matches("[()|*:&#'\"]")) { //$NON-NLS-1$ //$NON-NLS-2$
					copyRepWholeWord = true;
				}
			}

			while (true) {
				// get next token
				int newst = copyRepstr.indexOf('~', tsidx);
				if (newst == -1) {
					break;
				}

				int newend = copyRepstr.indexOf('~', newst + 1);
				String from = copyRepstr.substring(newst + 1, newend);

				newst = copyRepstr.indexOf('~', newend + 1);
				newend = copyRepstr.indexOf('~', newst + 1);
				String to = copyRepstr.substring(newst + 1, newend);

				tsidx = newend + 1;

				// search for token
				if (copyRepWholeWord) {
					// check for whole-word match
					int widx = workstr.indexOf(from);
					if (widx != -1) {
						// found match, replace the first occurrence
						workstr = workstr.replaceFirst(from, to);
						break;
					}
				} else {
					// replace all matches
					workstr = workstr.replace(from, to);
				}
			}

		}

		return workstr;
	}

	@Override
	public void updateElement(UIElement element, Map parameters) {
		// Kept statically so isEnabled can update this element's label on later calls.
		uiElement = element;
	}

}
