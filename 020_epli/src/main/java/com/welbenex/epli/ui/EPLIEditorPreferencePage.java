/*
 * Preference page with a highlighting tab and a miscellaneous tab, both backed by the plugin's
 * preference store. Each tab's page object is stored in its TabItem data, so selecting a tab
 * updates curPage. Defaults resets only the tab that is shown, while OK and Apply save both tabs.
 * initDefaults seeds the store with highlighting on, tabs as spaces, a tab width of 8 and one
 * color per colorArray row. It reads rows through index constants that must stay in step with the
 * array's row order.
 */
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

public class EPLIEditorPreferencePage extends PreferencePage implements IWorkbenchPreferencePage {

    private static final String PREF_NAME = "EPLIEditorPreferencePage"; //$NON-NLS-1$

    private static final String DESCRIPTION_TXT = PREF_NAME + ".description"; //$NON-NLS-1$

    // 0th index should always be multi-line comment
    // 1th index should always be single-line comment
    // 7th index should always be procedure tags call
    // 8th index should always be default color
    public static final String colorArray[][] = {
    		{PREF_NAME + ".epli_ml_comment_rgb", "Multi-line comments"},
    		{PREF_NAME + ".epli_sl_comment_rgb", "Single-line comments"},
    		{PREF_NAME + ".epli_sq_string_rgb", "Single Quoted Strings"},
    		{PREF_NAME + ".epli_dq_string_rgb", "Double Quoted Strings"},
            {PREF_NAME + ".epli_compiler_rgb", "Compiler Options"},
            {PREF_NAME + ".epli_numerics_rgb", "Numerics"},
            {PREF_NAME + ".epli_keywrds_rgb", "Keywords"},
            {PREF_NAME + ".epli_procedure_tags_rgb", "Procedure Begin/End"},
            {PREF_NAME + ".epli_default_rgb", "Default"},
            {PREF_NAME + ".epli_exec_cics_rgb", "Exec CICS"},
    		};

    public static final String HIGHLIGHTING_ENABLED = PREF_NAME + ".highlighting_enabled";
    /**
     * Row indices into colorArray, 0 to 9 for its ten rows; for example,
     * colorArray[keywordsIdx][0] is "EPLIEditorPreferencePage.epli_keywrds_rgb". Inserting a row
     * shifts every later index.
     */
    public static final int multiCommentIdx     = 0;
    public static final int singleCommentIdx    = 1;
    public static final int singleQuoteIdx      = 2;
    public static final int doubleQuoteIdx      = 3;
    public static final int compilerOptsIdx     = 4;
    public static final int numericIdx          = 5;
    public static final int keywordsIdx         = 6;
    public static final int procTagIdx          = 7;
    public static final int defaultIdx          = 8;
    public static final int execCICS            = 9;

    public static final String TABS_ARE_SPACES  = PREF_NAME + ".tabs_are_spaces";
    public static final String TAB_WIDTH  = PREF_NAME + ".tab_width";

    /**
     * Static, so all instances share one lock; it guards curPage in tabChanged, performDefaults
     * and performOk.
     */
    private static final Object lockCurPage = new Object ();
    /**
     * Page object of the selected tab; null before createTabControl runs and after dispose.
     */
    private Object curPage = null;
    private HighlightPage highlightPage = null;
    private MiscPage miscPage = null;

    public EPLIEditorPreferencePage() {

        // The description is set only when the resource lookup returns non-null.
        String desc = EPLIPlugin.getResourceString(DESCRIPTION_TXT);
        if(desc!=null) {
        	setDescription(desc);
        }
        // force the page's store to point into the Plugin property store
        setPreferenceStore (EPLIPlugin.getDefault().getPreferenceStore());
    }

    /**
     * @see PreferencePage#createContents(Composite)
     */
    protected Control createContents(Composite parent) {
        return createTabControl(parent);
    }

    /**
     * Records the page object attached to the selected tab, so Defaults acts on that tab only.
     */
    private void tabChanged(Widget page) {
		// Only TabItem selections change curPage; an item of any other type leaves it as it is.
		synchronized (lockCurPage) {
			if(page instanceof TabItem)
				curPage = ((TabItem)page).getData();
		}
	}

    /**
     * @param parent
     *            The Composite to create the top-level control under
     * @return Return the top-level control
     */
    public Control createTabControl(Composite parent) {
    	Composite composite = new Composite (parent, SWT.NONE);
    	GridLayout gL = new GridLayout ();
    	gL.marginWidth = 0;
    	gL.marginHeight = 5;
    	gL.numColumns = 1;
    	composite.setLayout(gL);

        final TabFolder tabs = new TabFolder(composite, SWT.NONE);
        tabs.setLayout(new TabFolderLayout ());

        GridData gD = new GridData();
        gD.horizontalAlignment = GridData.FILL;
        gD.grabExcessHorizontalSpace = true;
        gD.verticalAlignment = GridData.FILL;
        gD.grabExcessVerticalSpace = true;
        tabs.setLayoutData(gD);
        // The selected item is passed to tabChanged, which reads the page object attached with
        // setData below.
        tabs.addSelectionListener(new SelectionAdapter () {
	        public void widgetSelected(SelectionEvent e) {
	        	tabChanged (e.item);
	        }
	        });

        IPreferenceStore store = null;

		// If the store cannot be obtained, the error is logged and no control is returned; curPage
		// then stays null, so performOk returns false and performDefaults does nothing.
		try {
			store = getPreferenceStore();
		} catch (Exception e) {
			EPLIPlugin.log(e);
			return null;
		}

		// create "Highlight" tab page
		HighlightPage highlight = new HighlightPage (store);
		TabItem hi_tab = new TabItem(tabs, SWT.NONE);
		hi_tab.setText(EPLIPlugin.getResourceString("HighlightPage.title"));
		// setData links the tab to its page object so tabChanged can find it.
		hi_tab.setData(highlight);
		hi_tab.setControl(highlight.getControl(tabs));

		// create "Misc" tab page
		MiscPage miscellaneous = new MiscPage (store);
		TabItem miscel_tab = new TabItem(tabs, SWT.NONE);
		miscel_tab.setText(EPLIPlugin.getResourceString("MiscPage.title"));
		miscel_tab.setData(miscellaneous);
		miscel_tab.setControl(miscellaneous.getControl(tabs));

		// The highlight tab is created first and counts as selected until the user switches tabs.
		curPage = highlight;
		highlightPage = highlight;
		miscPage = miscellaneous;

        return composite;
    }


    /*
     * @see IWorkbenchPreferencePage#init(IWorkbench)
     */
    public void init(IWorkbench workbench) {

    }

    /**
     * Apply and OK share one path, so both save every tab.
     */
    protected void performApply() {
    	performOk();
	}

	/*
     * @see PreferencePage#performDefaults()
     */
    protected void performDefaults() {
    	// Superclass defaults run first, then only the current tab resets; the other tab keeps its
    	// values.
    	super.performDefaults ();
   		synchronized (lockCurPage) {
  			if(curPage==null)
				return ;
			if(curPage instanceof HighlightPage)
				((HighlightPage)curPage).performDefaults ();
			else if(curPage instanceof MiscPage)
				((MiscPage)curPage).performDefaults ();
		}
    }

    
    /**
     * Returns false without saving when no tab pages exist; otherwise both tabs save, whichever
     * tab is shown.
     */
    public boolean performOk() {
		synchronized (lockCurPage) {
			if(curPage==null)
				return false;
			highlightPage.performApply ();
			miscPage.performApply ();
		}
        return true;
    }

    public void dispose () {
    	super.dispose ();
    	// With curPage cleared, later performOk calls return false and performDefaults does
    	// nothing.
    	curPage = null;
    }

    /**
     * Static, so the store can be seeded without a page instance; setDefault changes only default
     * values, so values the user has stored still take effect.
     */
    public static void initDefaults (IPreferenceStore store) {

        // Text editor defaults are set first, then the EPLI keys.
        TextEditorPreferenceConstants.initializeDefaultValues (store);

        store.setDefault (HIGHLIGHTING_ENABLED, true);
        store.setDefault (TABS_ARE_SPACES, true);
        store.setDefault (TAB_WIDTH, 8);

        PreferenceConverter.setDefault (store, colorArray [multiCommentIdx] [0],
                new RGB(0,100,0));  // Dark Green
        PreferenceConverter.setDefault (store, colorArray [singleCommentIdx] [0],
        		new RGB(0,100,0));  // Dark Green
        PreferenceConverter.setDefault (store, colorArray [singleQuoteIdx] [0],
        		new RGB(169, 169, 169));  // Dark Grey
        PreferenceConverter.setDefault (store, colorArray [doubleQuoteIdx] [0],
        		new RGB(169, 169, 169));  // Dark Grey
        PreferenceConverter.setDefault (store, colorArray [compilerOptsIdx] [0],
        		new RGB(0, 206, 209));    // Dark Turquoise
        PreferenceConverter.setDefault (store, colorArray [numericIdx] [0],
        		new RGB(139, 69, 19));    // Brown
        PreferenceConverter.setDefault (store, colorArray [keywordsIdx] [0],
                new RGB(0, 0, 255));  // Blue
        PreferenceConverter.setDefault (store, colorArray [procTagIdx] [0],
        		new RGB(255,0,255));  // Purple
        PreferenceConverter.setDefault (store, colorArray [defaultIdx] [0],
        		new RGB(0,0,0));  // Black
        PreferenceConverter.setDefault (store, colorArray [execCICS] [0],
        		new RGB(244, 116, 66));  // Orange
    }
}
