package com.welbenex.epli.ui;

import com.welbenex.ecd.internal.ui.preferences.CustomColorFieldEditor;
import com.welbenex.epli.editor.EPLIColorManager;
import com.welbenex.epli.editor.EPLIEditor;
import com.welbenex.epli.editor.EPLISourceViewer;
import com.welbenex.epli.editor.EPLISourceViewerConfiguration;
import com.welbenex.epli.editor.EPLITextTools;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.text.Document;
import org.eclipse.jface.text.IDocumentPartitioner;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorReference;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;

/**
 * Property page to set up Syntax Highlighting preferences
 */
class HighlightPage
{
	/** Name of the file containing the Preview Code for this page */
	private static final String PREVIEW_FILE = "HighlightPagePreviewCode.txt";
	/** Used to find  properties for this page */
	private static final String PREF_NAME = "HighlightPage";
	
	/** Property key */
	public  static final String TITLE               = PREF_NAME + "." + "title";
	/** Property key */
	private static final String ENABLE_HIGHLIGHT    = PREF_NAME + "." + "enable_highlight";
	/** Property key  */
	private static final String CODE_CLASS          = PREF_NAME + "." + "code_class";
	/** Property key  */
	private static final String CODE_PREVIEW        = PREF_NAME + "." + "code_preview";
	/** Property key prefix; suffix is same as colorArray array */
	public  static final String CODE_CLASS_KEYWORDS_PREFIX = PREF_NAME + "." + "keyword_class_";
	/** Property key */
	private static final String FOREGROUND_COLOR    = PREF_NAME + "." + "fg_color";
	
	/** Root preference store for page data */
	private IPreferenceStore store;
	/** Allow or disallow syntax highlighting */
	private Button enableHighlightButton;
	/** Edits the color preferences for each code class */
	private CustomColorFieldEditor colorEditor;
	/** Provides user with a list of the code classes */
	private List codeClassList;
	
	/** For selections in list */ 
	private SelectionAdapter listListener = null;
	/** Shows what changes look like */
	private EPLISourceViewer viewer = null;
	
	/** Sample code */
	private String previewText;
	/** Sample code as a document */
	private Document previewDocument;
	/** For listening for changes to the colors */
	private IPropertyChangeListener colorListener = null;

	/**
	 * Constructor; initialize with root <code>IPreferenceStore</code>
	 * 
	 * @param storeIn Initalize with this
	 */
	HighlightPage(IPreferenceStore storeIn)
	{
		store = storeIn;
	}

	/**
	 * Returns the names associated with the preference colors as a
	 * string array in the order they are listed in the colorArray
	 * array in <code>EPLIEditorPreferencePage</code>.
	 * 
	 * @param storeIn Unused
	 * 
	 * @return Names for <code>colorArray</code> preference pairs
	 * 
	 * @see EPLIEditorPreferencePage#colorArray
	 */
	public static final String[] getCodeClasses(IPreferenceStore storeIn)
	{
		// The entries keep the order of colorArray rows, and the parameter is ignored. For
		// example, a 10-row colorArray yields 10 display names, one per row.
		String[] codeClasses = new String[EPLIEditorPreferencePage.colorArray.length];
		
		for (int i = 0; i < EPLIEditorPreferencePage.colorArray.length; i++) 
		{
			codeClasses[i] = EPLIEditorPreferencePage.colorArray[i][1];
		}
		
		return codeClasses;
	}
	
	/**
	 * Initialize the settings for this page back to their defaults.
	 */
	void performDefaults()
	{
		// Ignore property changes while we perform this function
		if ((colorEditor != null) && (colorListener != null))
		{
			// The listener is detached so that loading defaults and resetting the index below do
			// not fire change events part way through. The same listener is attached again at the
			// end.
			colorEditor.setPropertyChangeListener(null);
		}
		
		if (enableHighlightButton != null)
		{
			enableHighlightButton.setSelection(store.getDefaultBoolean("EPLIEditorPreferencePage.highlighting_enabled"));
		}
		
		if (codeClassList != null)
		{
			if (listListener != null) 
			{
				// The selection listener is removed while the selection is forced to row 0, so the
				// color editor is not moved to a stale index. The index is then set explicitly
				// after the defaults are loaded.
				codeClassList.removeSelectionListener(listListener);
			}
			try
			{
				// This throws if the list is empty; the failure is ignored and the page stays
				// usable.
				codeClassList.setSelection(0);
				codeClassList.showSelection();
			}
			catch (Exception e) {}
			
			if (listListener != null)
			{
				codeClassList.addSelectionListener(listListener);
			}
		}
		
		if (colorEditor != null)
		{
			colorEditor.loadDefaults();
			colorEditor.setCurrentPreferenceIndex(0);
		}
		
		// Reactivate changes
		if ((colorEditor != null) && (colorListener != null))
		{
			colorEditor.setPropertyChangeListener(colorListener);
		}
	}

	/**
	 * Save the settings entered on this page.
	 */
	void performApply()
	{
		// Ignore property changes while we perform this function
		if ((colorEditor != null) && (colorListener != null))
		{
			colorEditor.setPropertyChangeListener(null);
		}
		
		// Persist settings to the Preference Store

		if (enableHighlightButton != null)
		{
			store.setValue("EPLIEditorPreferencePage.highlighting_enabled",
					enableHighlightButton.getSelection());
		}
		if (colorEditor != null) 
		{
			// The values are stored first and then reloaded, so the editor shows exactly what was
			// persisted.
			colorEditor.storeAll();
			colorEditor.loadAll();
		}
		
		// Update the whole color manager
		EPLITextTools textTools = EPLIPlugin.getDefault().getEPLITextTools();

		// Any failure here, such as a color manager of another type, is swallowed, so the stored
		// preferences are still saved even if editors keep their old colors.
		try {
    	    EPLIColorManager cm = (EPLIColorManager)textTools.getColorManager();
    	    // Each color manager key is tied to a fixed row of colorArray by index, so rows 0 to 9
    	    // must keep this order. Column 0 of a row is the preference key; column 1 is the
    	    // display name used by getCodeClasses.
    	    cm.put("epli_ml_comment", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[0][0]));
    	    cm.put("epli_sl_comment", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[1][0]));
    	    cm.put("epli_sq_string",  PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[2][0]));
    	    cm.put("epli_dq_string",  PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[3][0]));
    	    cm.put("epli_compiler",   PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[4][0]));
    	    cm.put("epli_numerics",   PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[5][0]));
    	    cm.put("epli_keywrds",    PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[6][0]));
    	    cm.put("epli_procedure_tags", PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[7][0]));
    	    cm.put("epli_default",    PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[8][0]));
    	    cm.put("epli_exec_cics",  PreferenceConverter.getColor(store, EPLIEditorPreferencePage.colorArray[9][0]));
		}
		catch(Exception e) {}
			
		// Update display colors
		int lastline = viewer.getTopIndex();
		// Setting the document to its own text makes the partitioner and viewer re-scan it, so the
		// preview repaints with the colors just stored in the color manager.
		previewDocument.set(previewDocument.get());
		viewer.resetPresentation();	
		viewer.setTopIndex(lastline);
		
		// Reactivate changes
		if ((colorEditor != null) && (colorListener != null))
		{
			colorEditor.setPropertyChangeListener(colorListener);
		}

		
		// Iterate through all the open editors, and refresh each of
		// the EPLI type editor ones
		// Get reference to active workbench window
		IWorkbenchWindow window = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
		
		// Get reference to the current active page
		IWorkbenchPage page = window.getActivePage();
		
		IEditorReference[] references = page.getEditorReferences();
		for (IEditorReference reference : references) 
		{
			// Passing false does not restore editors that were never opened, so those return null
			// and are skipped; they pick up the new colors when they are created.
			IEditorPart editor = reference.getEditor(false);
			if ((editor != null) && (editor instanceof EPLIEditor)) 
			{
				((EPLIEditor)editor).resetViewerPresentation();
			}
		}
	}
		
	/**
	 * Do clean up actions when disposing of page.
	 */
	private void dispose()
	{
		// Insure no null pointer exceptions when disposing
		store           = null;
		enableHighlightButton = null;
		// The color editor is detached before its field is cleared, so no property change can
		// reach this page after disposal.
		if (colorEditor != null && colorListener != null) {
			colorEditor.setPropertyChangeListener(null);
		}
		colorEditor     = null;
		viewer          = null;
		previewText     = null;
		previewDocument = null;
		colorListener   = null;
	}
	
	/**
	 * Assert that the given control has the correct parent.
	 * 
	 * @param controlIn The control to check
	 * @param parentIn Confirm the control has this parent
	 */
	protected void checkParent(Control controlIn, Composite parentIn) 
	{
		Assert.isTrue(controlIn.getParent() == parentIn, "Different parents");
	}
	
	/**
	 * Set all the highlight colors to the values in the preference store
	 */
	void updateKeywordValues() 
	{	
		// This is a no-op when the page controls were never created or are already disposed. It
		// must stay ahead of the viewer and preview document uses below.
		if ( (codeClassList == null) || (codeClassList.isDisposed() == true ) || (colorEditor == null) )
		{
			return;
		}
		
		// Ignore property changes while we perform this function
		if ((colorEditor != null) && (colorListener != null)) 
		{
			colorEditor.setPropertyChangeListener(null);
		}
		
		// Reset the list items and the selection
		String[] itemsIn = HighlightPage.getCodeClasses(store);  	
		// The list items and the color editor keys are both rebuilt from colorArray in the same
		// order, so list row i always edits preference key i.
		codeClassList.setItems(itemsIn);
		try
		{
			codeClassList.setSelection(0);
			codeClassList.showSelection();
		}
		catch (Exception e) {}	
		
		// Update the color editor for each keyword class
		String[] keysIn = new String[EPLIEditorPreferencePage.colorArray.length];
		for (int i = 0; i < EPLIEditorPreferencePage.colorArray.length; i++) 
		{
			keysIn[i] = EPLIEditorPreferencePage.colorArray[i][0];
		}
		colorEditor.init(keysIn);
		colorEditor.loadAll();
		colorEditor.setCurrentPreferenceIndex(0);
		
		// Update display colors
		int lastline = viewer.getTopIndex();
		previewDocument.set(previewDocument.get());
		viewer.resetPresentation();
		viewer.setTopIndex(lastline);
		
		// Reactivate changes
		if ((colorEditor != null) && (colorListener != null)) 
		{
			colorEditor.setPropertyChangeListener(colorListener);
		}
	}

	/**
	 * Creates contents of UI for this page 
	 * 
	 * @param parentIn Attach control to this parent
	 * 
	 * @return Resulting control
	 */
	Control getControl(Composite parentIn)
	{
		Composite parent = new Composite(parentIn, SWT.NONE);
		parent.setLayout(new GridLayout(2, false));
		
		// Create check box to allow or disallow syntax highlighting
		enableHighlightButton = new Button(parent, SWT.CHECK);
		enableHighlightButton.setText(EPLIPlugin.getResourceString(ENABLE_HIGHLIGHT));
		enableHighlightButton.setSelection(
				store.getBoolean("EPLIEditorPreferencePage.highlighting_enabled"));
		
		// Spacer for second column
		new Label(parent, SWT.NONE);
		
		// Add the 'Code Class' group
		Group codeClassGroup = new Group(parent, SWT.NONE);
		codeClassGroup.setLayout(new GridLayout(1,false));
		GridData codeClassGDATA = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
		// This fixed width keeps the code class column narrow while the preview pane takes the
		// remaining space.
		codeClassGDATA.widthHint = 152;
		codeClassGroup.setLayoutData(codeClassGDATA);
		codeClassGroup.setText(EPLIPlugin.getResourceString(CODE_CLASS));
		
		// Add list showing code class
		codeClassList = new List(codeClassGroup, SWT.SINGLE | SWT.V_SCROLL | SWT.BORDER);
		codeClassList.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		String[] kws = HighlightPage.getCodeClasses(store);
		codeClassList.setItems(kws);
		try
		{
			codeClassList.setSelection(0);
			codeClassList.showSelection();
		}
		catch (Exception e) {}
		
		// Add 'Properties' panes
		final Composite nameColorComposite = new Composite(parent, SWT.NONE);
		nameColorComposite.setLayout(new GridLayout(2, false));
		nameColorComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));	
		
		//////////////////////////// Foreground Color //////////////////////////////////
		
		// Set up color editor so it will be consistent with the other fields
		String[] storeKeys = new String[EPLIEditorPreferencePage.colorArray.length];
		for (int i = 0; i < EPLIEditorPreferencePage.colorArray.length; i++) 
		{
			// Column 0 of each colorArray row is the preference key under which that color is
			// stored.
			storeKeys[i] = EPLIEditorPreferencePage.colorArray[i][0]; // preference keys
		}
		colorEditor = new CustomColorFieldEditor(store, storeKeys, 
				EPLIPlugin.getResourceString(FOREGROUND_COLOR) + ":");
		colorEditor.createControl(nameColorComposite);
		colorEditor.loadAll();
		colorEditor.setCurrentPreferenceIndex(0);
		
		// Setup Syntax Group
		Group syntaxGroup = new Group(nameColorComposite, SWT.SHADOW_IN);
		syntaxGroup.setText(EPLIPlugin.getResourceString(CODE_PREVIEW) + ":");
		syntaxGroup.setLayout(new GridLayout(1, false));
		syntaxGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1));
		
		// Create EPLI formatted example
		EPLITextTools textTools = EPLIPlugin.getDefault().getEPLITextTools();
		// No vertical ruler is passed, and the viewer is made read-only below; it only previews
		// the colors.
		viewer = new EPLISourceViewer(syntaxGroup, null, SWT.H_SCROLL | SWT.V_SCROLL); 
		viewer.configure(new EPLISourceViewerConfiguration(textTools, null));
		// The workbench text font is used so the preview matches what the editors show.
		viewer.getTextWidget().setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
		viewer.setEditable(false);
		viewer.getControl().setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1));
		
		previewDocument = new Document();
		previewText = loadPreviewFile(PREVIEW_FILE);
		previewDocument.set(previewText);
		
		IDocumentPartitioner partitioner = textTools.createDocumentPartitioner();
		// The partitioner is connected to the document before it is installed, so partitions
		// already exist when the viewer first shows the text.
		partitioner.connect(previewDocument);
		previewDocument.setDocumentPartitioner(partitioner);
		
		viewer.setDocument(previewDocument);
		
		///////////////////////////////////////////////////////////////////////////////
		////////////////////////// ALL THE INTRO C0DE FOR THIS PAGE IS FINISHED ///////
		////////////////////////// AND NOW FOR THE ACTIVE BITS! ///////////////////////
		///////////////////////////////////////////////////////////////////////////////
		
		// Remove listeners emanating from list on widget disposal
		codeClassList.addDisposeListener(new DisposeListener() 
		{
                public void widgetDisposed(DisposeEvent e)
                {
                	// The listener is removed only while the list is still alive. Afterwards the
                	// fields are cleared so later callers see null and skip their list work.
                	if ((listListener != null) && (codeClassList != null) && (!codeClassList.isDisposed()))
                	{
                	    codeClassList.removeSelectionListener(listListener);
                		listListener = null;
                		codeClassList = null;
                	}
                }
         });
		
		// Set selection change listener for code class list
		listListener = new SelectionAdapter() {
			public void widgetSelected(SelectionEvent selEvent)
			{
				if (selEvent == null)
				{
					return;
				}
				
				if ((codeClassList != null) && (colorEditor != null))
				{
					// The list row index is used directly as the preference index. This relies on
					// the list order matching colorArray, and getSelectionIndex returns -1 when
					// nothing is selected.
					colorEditor.setCurrentPreferenceIndex(codeClassList.getSelectionIndex());
				}
			}
		};
		
		// Remove all listeners on widget disposal
		parent.addDisposeListener(new DisposeListener() 
		{
                public void widgetDisposed(DisposeEvent e)
                {
                	// When the page composite goes away, its fields are released and the color
                	// listener is detached.
                	dispose();
                }
		});
		
		// The selection listener is added last, after the list, color editor and preview are fully
		// built, so any selection event finds them ready.
		codeClassList.addSelectionListener(listListener);
		
		return parent;
	}
	
	/**
	 * Loads the preview code text from a file and returns the
	 * result.
	 * 
	 * @param filenameIn Name of file to use
	 * 
	 * @return Text read from file
	 */
	private String loadPreviewFile(final String filenameIn)
	{
		String ls = System.getProperty ( "line.separator" );
		
		StringBuffer text = new StringBuffer(512);
		
		try
		{
			// The resource is looked up relative to this class's package. If it is absent, the
			// stream is null and the failure is not an IOException, so it is not caught here.
			BufferedReader buff = new BufferedReader(
				new InputStreamReader(getClass().getResourceAsStream(filenameIn)));
			
			String aline;
			while ((aline = buff.readLine()) != null)
			{
				text.append(aline);
				// Every line, the last one included, ends with the platform line separator. For
				// example, 3 lines read on Windows produce 3 CRLF pairs.
				text.append(ls);
			}
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
		} 
		
		return text.toString();
	}
}
