package com.welbenex.epli.ui;

import com.welbenex.epli.utils.TabFolderLayout;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.preference.PreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.eclipse.ui.editors.text.TextEditorPreferenceConstants;

/**
 * The "Editor" preference page of the workbench. Fill with tabs.
 */
public class EPLIEditorPreferencePage extends PreferencePage implements
		IWorkbenchPreferencePage {

	static private final String PREF_NAME = "EPLIEditorPreferencePage";
	static private final String DESCRIPTION_TXT = PREF_NAME + ".description";
	
	// This array references the resource strings for the color rgb values to
	// use on syntax highlighting, and the user friendly name for the rgb in the
	// UI.
	// To add new colors to be used for syntax highlighting:
	//		1. Create/define a new IPreferenceStore key (similar to how it is 
	//		   done just after this description) for the color.
	//		2. Add the name of the key, and a user friendly name to the array
	//		   colorArray which appears just after this description. Make sure
	//		   this new entry is in the same order as the new preference store's
	//		   key.
	//		3. Add an integer value here (similar to how it is done in the next
	//		   statements of this file) that is used to reference the new 
	//		   color's array element.
	public static final String[][] colorArray = {
		{ PREF_NAME + ".epli_ml_comment_rgb",
		    		"Multi-line comments" },
		{ PREF_NAME + ".epli_sl_comment_rgb",
		    		"Single-line comments" },
		{ PREF_NAME + ".epli_sq_string_rgb",
		    		"Single Quoted Strings" },
		{ PREF_NAME + ".epli_dq_string_rgb", 
		    		"Double Quoted Strings" },
		{ PREF_NAME + ".epli_compiler_rgb", 
					"Compiler Options" },
		{ PREF_NAME + ".epli_numerics_rgb", 
		    		"Numerics" },
		{ PREF_NAME + ".epli_keywrds_rgb",  
		    		"Keywords" },
		{ PREF_NAME + ".epli_procedure_tags_rgb",  
					"Procedure Begin/End" },
		{ PREF_NAME + ".epli_default_rgb", 
		    		"Default" },
	};

	/**
	 * Each string key below is a preference-store key; initDefaults sets its default value.
	 */
	public final static String HIGHLIGHTING_ENABLED = PREF_NAME + ".highlighting_enabled";

	// These references are relative to the declarations of colorArray above
	public final static int multiCommentIdx = 0;
	/**
	 * Each index must match its row in colorArray; a reordered row silently links a color to the
	 * wrong label.
	 */
	public final static int singleCommentIdx = 1;
	public final static int singleQuoteIdx = 2;
	public final static int doubleQuoteIdx = 3;
	public final static int compilerOptsIdx = 4;
	public final static int numericIdx = 5;
	public final static int keywordsIdx = 6;
	public final static int procTagIdx = 7;
	public final static int defaultIdx = 8;
	
	public final static String TABS_ARE_SPACES = PREF_NAME + ".tabs_are_spaces";
	public final static String TAB_WIDTH = PREF_NAME + ".tab_width";

	// Object representing the current visible "tab page"
	private static final Object lockCurPage = new Object();
    /**
     * Holds the HighlightPage or MiscPage on the selected tab; Defaults acts only on that
     * one.
     */
    private Object curPage = null;
    private HighlightPage highlightTab = null;
    private MiscPage miscTab = null;
	
	public EPLIEditorPreferencePage() {
		super();
		String desc = EPLIPlugin.getResourceString(DESCRIPTION_TXT);
		if (desc != null) {
			setDescription(desc);
		}
		setPreferenceStore(EPLIPlugin.getDefault().getPreferenceStore());
	}

	
	/*
	 * @see org.eclipse.jface.preference.PreferencePage#dispose()
	 */
	public void dispose() {
	    super.dispose();
	    // Clearing this makes a late performOk return false and a late performDefaults do nothing.
	    curPage = null;
	}
	
	@Override protected Control createContents(Composite parent) {
	    return createTabControl(parent);
	}
	
	/*
	 * Set the new UI tab we are viewing.
	 */
	private void tabChanged(Widget widget) 
	{
	    synchronized(lockCurPage)
	    {
			if (widget instanceof TabItem)
		    		curPage = ((TabItem) widget).getData();
	    }
	}
	
    /**
     * Create the tab folder.
     */
    public Control createTabControl(Composite parent) {

		// Create the panel to hold this UI component.
		Composite panel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 5;
		layout.numColumns = 1;
		panel.setLayout(layout);		

		TabFolder tabFolder = new TabFolder(panel, SWT.NONE);	
		tabFolder.setLayout(new TabFolderLayout());   
		GridData tabData = new GridData();
		tabData.horizontalAlignment = SWT.FILL;
		tabData.grabExcessHorizontalSpace = true;
		tabData.verticalAlignment = SWT.FILL;
		tabData.grabExcessVerticalSpace = true;
		tabFolder.setLayoutData(tabData);
		
		tabFolder.addSelectionListener(new SelectionAdapter() {
		    @Override
		    public void widgetSelected(SelectionEvent sel)
		    {
		    	// sel.item is the selected TabItem, whose data was set to its page object when the
		    	// tabs were built.
		    	tabChanged(sel.item);
		    }
		});
		
		IPreferenceStore preferences;
		try {
	        preferences = getPreferenceStore();
        } catch (Exception e) {
			EPLIPlugin.log(e);
	        // Returns no control when the store cannot be read, so the page shows no contents.
	        return null;
        }

		HighlightPage higlightPage = new HighlightPage(preferences);
		TabItem tabItem = new TabItem(tabFolder, SWT.NONE); 
		tabItem.setText(EPLIPlugin.getResourceString("HighlightPage.title"));
		tabItem.setData(higlightPage);
		tabItem.setControl(higlightPage.getControl(tabFolder));

		MiscPage miscPage = new MiscPage(preferences);
		tabItem = new TabItem(tabFolder, SWT.NONE); 
		tabItem.setText(EPLIPlugin.getResourceString("MiscPage.title"));
		tabItem.setData(miscPage);
		tabItem.setControl(miscPage.getControl(tabFolder));

		highlightTab = higlightPage;
		miscTab = miscPage;

		// Set the current page
		curPage = higlightPage;

		return panel;
    }

    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.jface.preference.IPreferencePage#performOk()
     */
    @Override public boolean performOk() {
    synchronized(lockCurPage)
    {
			// Every tab is applied, whichever one is visible.
			if (curPage == null)
					return false;

			if (highlightTab != null)
			    highlightTab.performApply();
			if (miscTab != null)
			    miscTab.performApply();
		}

		return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see PreferencePage#performApply()
     */
    @Override protected void performApply() {
		performOk();
	}
    
	/*
     * (non-Javadoc)
     * 
     * @see PreferencePage#performDefaults()
     */
    @Override protected void performDefaults() {
		super.performDefaults();
	    synchronized(lockCurPage)
	    {
			if (curPage == null)
			    return;

			if (curPage instanceof HighlightPage) 
			{
			    HighlightPage hlPage = (HighlightPage) curPage;
			    hlPage.performDefaults();
			}
			else if (curPage instanceof MiscPage) {
			    MiscPage mPage = (MiscPage) curPage;
			    mPage.performDefaults();
			}
	    }
    }
	
    /*
     * (non-Javadoc)
     * 
     * @see org.eclipse.ui.IWorkbenchPreferencePage#init(org.eclipse.ui.IWorkbench)
     */
    public void init(IWorkbench workbench) {
        // Nothing to do
    }


	/**
	 * Initialize the default values for this preferences.
	 * 
	 * @param store
	 *            the preference store
	 */
	public static void initDefaults(IPreferenceStore store) {
		IPreferenceStore default_store = store;
		TextEditorPreferenceConstants.initializeDefaultValues(default_store);

		// 	Highlighting is on by default.
		default_store.setDefault(HIGHLIGHTING_ENABLED,true);
		// Use Spaces instead of tabs by default.
		default_store.setDefault(TABS_ARE_SPACES,true);

		// Default tab width
		default_store.setDefault(TAB_WIDTH, 8);

		PreferenceConverter.setDefault(default_store,
		    colorArray[EPLIEditorPreferencePage.multiCommentIdx][EPLIEditorPreferencePage.colorArray.length-9],
		    new RGB(0, 100, 000));
		PreferenceConverter.setDefault(default_store,
		    colorArray[EPLIEditorPreferencePage.singleCommentIdx][EPLIEditorPreferencePage.colorArray.length-9],
		    new RGB(0, 100, 000));
		PreferenceConverter.setDefault(default_store,
		    colorArray[EPLIEditorPreferencePage.singleQuoteIdx][EPLIEditorPreferencePage.colorArray.length-9],
		    new RGB(169, 169, 169));
		PreferenceConverter.setDefault(default_store,
		    colorArray[EPLIEditorPreferencePage.doubleQuoteIdx][EPLIEditorPreferencePage.colorArray.length-9],
		    new RGB(169, 169, 169));
		PreferenceConverter.setDefault(default_store,
		    colorArray[EPLIEditorPreferencePage.compilerOptsIdx][EPLIEditorPreferencePage.colorArray.length-9],
		    new RGB(0, 206, 209));
		PreferenceConverter.setDefault(default_store,
		    colorArray[EPLIEditorPreferencePage.numericIdx][EPLIEditorPreferencePage.colorArray.length-9],
		    new RGB(139, 69, 19));
		PreferenceConverter.setDefault(default_store,
		    colorArray[EPLIEditorPreferencePage.keywordsIdx][EPLIEditorPreferencePage.colorArray.length-9],
		    new RGB(0, 0, 255));
		PreferenceConverter.setDefault(default_store,
			colorArray[EPLIEditorPreferencePage.procTagIdx][EPLIEditorPreferencePage.colorArray.length-9],
			new RGB(255, 0, 255));
		PreferenceConverter.setDefault(default_store,
		    colorArray[EPLIEditorPreferencePage.defaultIdx][EPLIEditorPreferencePage.colorArray.length-9],
		    new RGB(0, 0, 0));
	}
}
