/*
 * Editor action that calls the COBOL editor's gotoError with a direction fixed at construction,
 * and takes its texts from the plugin's resource bundle under the given prefix.
 */
package com.welbenex.ecd.internal.ui.coboleditor;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class GotoErrorAction extends TextEditorAction
{
	private boolean fForward;

	public GotoErrorAction (String prefix, boolean forward)
	{
		super (CobolPlugin.getDefault ().getResourceBundle (),
		       prefix,
		       null);
		fForward = forward;
	}

	/** (non-Javadoc)
	 * Method declared in IAction
	 */
	public void run ()
	{
		// The cast relies on setEditor accepting only CobolEditor instances.
		CobolEditor e = (CobolEditor) getTextEditor ();
		e.gotoError (fForward);
	}

	/**
	 * @see org.eclipse.ui.texteditor.ITextEditorAction#setEditor(org.eclipse.ui.texteditor.ITextEditor)
	 */
	public void setEditor (ITextEditor editor)
	{
		// Any other editor type is ignored, and the previously set editor stays in place.
		if (editor instanceof CobolEditor)
		{
			super.setEditor (editor);
		}
	}

	/**
	 * @see org.eclipse.ui.texteditor.TextEditorAction#update()
	 */
	public void update ()
	{
		// The action stays enabled whatever the editor's state.
		setEnabled (true);
	}
}
