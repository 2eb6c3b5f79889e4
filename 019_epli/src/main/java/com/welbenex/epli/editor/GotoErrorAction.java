/*
 * Editor action that moves to the next or previous error in an EPLI editor, with the direction
 * fixed at construction; its label and related texts come from the plugin resource bundle under
 * the given prefix.
 */
package com.welbenex.epli.editor;

import com.welbenex.epli.ui.EPLIPlugin;

import org.eclipse.ui.texteditor.ITextEditor;
import org.eclipse.ui.texteditor.TextEditorAction;

public class GotoErrorAction
    extends TextEditorAction
{
    private boolean fForward;
    
    public GotoErrorAction(String prefix, boolean forward)
    {
        super(EPLIPlugin.getDefault().getResourceBundle(), prefix, null);
        fForward= forward;
    }
    
    public void run()
    {
        EPLIEditor editor= (EPLIEditor) getTextEditor();
        editor.gotoError(fForward);
    }
           
    /** 
     * Sets the editor to operate on.
     */
    @Override
    public void setEditor(ITextEditor editor) 
    {
        // Other editor types are ignored, which leaves any previously set editor in place.
        if (editor instanceof EPLIEditor)
            super.setEditor(editor);
    }
    
    public void update()
    {
        setEnabled(true);
    }
}
