/*
 * Builds and drives the syntax-highlighting section of the editor preferences: a checkbox that
 * turns highlighting on, a list of code classes, a color editor that follows the list selection,
 * and a read-only preview viewer. getControl creates the widgets and fills the fields that
 * performDefaults, performApply and updateKeywordValues later reset, save or reload. Code-class
 * names come from column 1 and preference keys from column 0 of the same
 * EPLIEditorPreferencePage.colorArray rows, so list index i and color-editor index i always refer
 * to the same row. Applying also copies the stored colors into the shared color manager and
 * repaints the preview and every loaded EPLIEditor in the active page.
 */
package com.welbenex.epli.ui;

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
import org.eclipse.ui.PlatformUI;

/**
 * Preference page for syntax highlighting.
 */
class HighlightPage
{
    private IPreferenceStore store;
    private Button enableHighlightButton;
    /**
     * Holds one color per colorArray key; its current index picks which of those colors the single
     * color control shows and edits.
     */
    private CustomColorFieldEditor colorEditor;
    private List codeClassList;
    /**
     * Set in getControl; performDefaults takes it off the list while it moves the selection back
     * to row 0 and puts it back afterwards.
     */
    private SelectionAdapter listListener = null;
    private EPLISourceViewer viewer = null;
    private String previewText;
    private Document previewDocument;
    private static final String PREVIEW_FILE = "HighlightPagePreviewCode.txt";
    private static final String PREF_NAME = "HighlightPage";
    public static final String TITLE = PREF_NAME + ".title";
    private static final String ENABLE_HIGHLIGHT = PREF_NAME + ".enable_highlight";
    private static final String CODE_CLASS = PREF_NAME + ".code_class";
    private static final String CODE_PREVIEW = PREF_NAME + ".code_preview";
    public static final String CODE_CLASS_KEYWORDS_PREFIX = PREF_NAME + ".keyword_class_";
    private static final String FOREGROUND_COLOR = PREF_NAME + ".fg_color";

    /**
     * When set, it is detached from the color editor during each bulk load, store or reset and
     * reattached afterwards.
     */
    private IPropertyChangeListener colorListener = null;

    HighlightPage(IPreferenceStore store) {
        super();
        this.store = store;
    }

    /**
     * Copies column 1 of each colorArray row in row order, so a list built from this lines up
     * index for index with the keys built from column 0.
     */
    public static final String[] getCodeClasses(IPreferenceStore store) {

        String[] classes = new String[EPLIEditorPreferencePage.colorArray.length];
        for (int i = 0; i < EPLIEditorPreferencePage.colorArray.length; i++) {
            classes[i] = EPLIEditorPreferencePage.colorArray[i][1];
        }
        return classes;
    }

    /**
     * Only the widgets and the color editor's values change; the enabled flag is not written to
     * the store here, which is left to performApply.
     */
    void performDefaults() {

        // The color listener stays detached for the whole reset, while defaults are loaded and the
        // index moves.
        if (colorEditor != null && colorListener != null) {
            colorEditor.setPropertyChangeListener(null);
        }

        if (enableHighlightButton != null) {
            enableHighlightButton
                    .setSelection(store
                            .getDefaultBoolean("EPLIEditorPreferencePage.highlighting_enabled"));
        }
        if (codeClassList != null) {
            if (listListener != null) {
                codeClassList.removeSelectionListener(listListener);
            }
            // Any exception from selecting or scrolling to the first row is swallowed so the color
            // reset below still runs.
            try {
                codeClassList.setSelection(0);
                codeClassList.showSelection();
            } catch (Exception e) {
            }
            if (listListener != null) {
                codeClassList.addSelectionListener(listListener);
            }
        }
        if (colorEditor != null) {
            colorEditor.loadDefaults();
            // Index 0 matches the list row selected above, keeping list and editor on the same
            // code class.
            colorEditor.setCurrentPreferenceIndex(0);
        }

        if (colorEditor != null && colorListener != null) {
            colorEditor.setPropertyChangeListener(colorListener);
        }

    }

    /**
     * Order matters: colors are stored before PreferenceConverter.getColor reads them back, so the
     * color manager receives the values just edited rather than the old ones.
     */
    void performApply() {

        if (colorEditor != null && colorListener != null) {
            colorEditor.setPropertyChangeListener(null);
        }

        // save preferences
        if (enableHighlightButton != null) {
            store.setValue("EPLIEditorPreferencePage.highlighting_enabled",
                    enableHighlightButton.getSelection());
        }
        if (colorEditor != null) {
            // storeAll writes every edited color to the store, then loadAll reloads the editor
            // from what was stored.
            colorEditor.storeAll();
            colorEditor.loadAll();

        }
        EPLITextTools epliTextTools = EPLIPlugin.getDefault().getEPLITextTools();
        try {
            // Each manager key is tied to a fixed colorArray row by position, rows 0 to 8, so
            // reordering colorArray changes which token type gets which color. Any exception in
            // this block, such as a failed cast or a shorter array, is swallowed and the preview
            // refresh below still runs.
            EPLIColorManager colorManager = (EPLIColorManager) epliTextTools.getColorManager();

            colorManager.put("epli_ml_comment", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[0][0]));
            colorManager.put("epli_sl_comment", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[1][0]));
            colorManager.put("epli_sq_string", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[2][0]));
            colorManager.put("epli_dq_string", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[3][0]));
            colorManager.put("epli_compiler", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[4][0]));
            colorManager.put("epli_numerics", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[5][0]));
            colorManager.put("epli_keywrds", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[6][0]));
            colorManager.put("epli_procedure_tags", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[7][0]));
            colorManager.put("epli_default", PreferenceConverter.getColor(store,
                    EPLIEditorPreferencePage.colorArray[8][0]));
        } catch (Exception any) {
        }
        // Preview the highlighting
        int topIndex = viewer.getTopIndex();
        // Setting the document to its own text makes it report a full change so the viewer
        // repaints with the new colors; the top index saved before and restored after keeps the
        // preview scrolled to the same line.
        previewDocument.set(previewDocument.get());
        viewer.resetPresentation();
        viewer.setTopIndex(topIndex);

        if (colorEditor != null && colorListener != null) {
            colorEditor.setPropertyChangeListener(colorListener);
        }
        // Refresh the open EPLI editors
        IEditorReference[] editorReferences = PlatformUI.getWorkbench().getActiveWorkbenchWindow()
                .getActivePage().getEditorReferences();

        // getEditor(false) does not restore editors that are not loaded yet; those return null and
        // are skipped, so only instantiated EPLIEditor instances are reset.
        for (IEditorReference ref : editorReferences) {
            IEditorPart editor = ref.getEditor(false);
            if (editor != null && (editor instanceof EPLIEditor)) {
                ((EPLIEditor) editor).resetViewerPresentation();
            }
        }

    }

    /**
     * Runs from the panel's dispose listener; the color listener is detached while colorEditor is
     * still reachable, before that field is cleared. The list and its selection listener are
     * cleared by the list's own dispose listener instead.
     */
    private void dispose() {
        store = null;
        enableHighlightButton = null;
        if (colorEditor != null && colorListener != null) {
            colorEditor.setPropertyChangeListener(null);
        }
        colorEditor = null;
        viewer = null;
        previewText = null;
        previewDocument = null;
        colorListener = null;
    }

    /**
     * Assert.isTrue throws when the control's direct parent is not the given composite.
     */
    protected void checkParent(Control control, Composite parent) {
        Assert.isTrue(control.getParent() == parent, "Different parents");
    }

    /**
     * Reloads the list items and the color editor's key set from colorArray, reselects row 0 and
     * repaints the preview; it returns early when getControl has not run yet or the list is
     * already disposed.
     */
    void updateKeywordValues() {
        if (codeClassList == null || codeClassList.isDisposed() || colorEditor == null) {
            return;
        }

        if (colorEditor != null && colorListener != null) {
            colorEditor.setPropertyChangeListener(null);
        }

        String[] codeClasses = HighlightPage.getCodeClasses(store);
        codeClassList.setItems(codeClasses);
        try {
            codeClassList.setSelection(0);
            codeClassList.showSelection();
        } catch (Exception e) {
        }
        String[] keys = new String[EPLIEditorPreferencePage.colorArray.length];
        for (int i = 0; i < EPLIEditorPreferencePage.colorArray.length; i++) {
            keys[i] = EPLIEditorPreferencePage.colorArray[i][0];
        }

        // init replaces the editor's keys before loadAll reads their stored colors; index 0
        // matches list row 0 selected above.
        colorEditor.init(keys);
        colorEditor.loadAll();
        colorEditor.setCurrentPreferenceIndex(0);

        // Preview the highlighting
        int topIndex = viewer.getTopIndex();
        previewDocument.set(previewDocument.get());
        viewer.resetPresentation();
        viewer.setTopIndex(topIndex);
        if (colorEditor != null && colorListener != null) {
            colorEditor.setPropertyChangeListener(colorListener);
        }
    }

    /**
     * Lays out a two-column panel: checkbox and spacer on the first row, then the code-class group
     * beside an editor panel that holds the color control and a preview spanning both of that
     * panel's columns.
     */
    Control getControl(Composite parent) {

        Composite panel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(2, false);
        panel.setLayout(layout);
        enableHighlightButton = new Button(panel, 32);
        enableHighlightButton.setText(EPLIPlugin.getResourceString(ENABLE_HIGHLIGHT));
        enableHighlightButton.setSelection(store.getBoolean("EPLIEditorPreferencePage.highlighting_enabled"));
        // The empty label fills the second column so the group and editor panel start on a new
        // row.
        new Label(panel, SWT.NONE); // spacer
        Group group = new Group(panel, SWT.NONE);
        layout = new GridLayout(1, false);
        group.setLayout(layout);
        GridData gridData = new GridData(SWT.LEFT, SWT.FILL, false, true, 1, 1);
        gridData.widthHint = 152;
        group.setLayoutData(gridData);
        group.setText(EPLIPlugin.getResourceString(CODE_CLASS));
        codeClassList = new List(group, SWT.BORDER | SWT.V_SCROLL | SWT.SINGLE);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        codeClassList.setLayoutData(gridData);
        String[] codeClasses = HighlightPage.getCodeClasses(store);
        codeClassList.setItems(codeClasses);
        try {
            codeClassList.setSelection(0);
            codeClassList.showSelection();
        } catch (Exception e) {
        }
        Composite editorPanel = new Composite(panel, SWT.NONE);
        layout = new GridLayout(2, false);
        editorPanel.setLayout(layout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        editorPanel.setLayoutData(gridData);
        // Keys are taken in the same row order as the list's names, so list index and editor index
        // agree.
        String[] keys = new String[EPLIEditorPreferencePage.colorArray.length];
        for (int i = 0; i < EPLIEditorPreferencePage.colorArray.length; i++) {
            keys[i] = EPLIEditorPreferencePage.colorArray[i][0];
        }
        colorEditor = new CustomColorFieldEditor(store, keys, EPLIPlugin
                .getResourceString(FOREGROUND_COLOR)
                + ":");
        colorEditor.createControl(editorPanel);
        colorEditor.loadAll();
        colorEditor.setCurrentPreferenceIndex(0);

        Group previewGroup = new Group(editorPanel, SWT.FILL);
        previewGroup.setText(EPLIPlugin.getResourceString(CODE_PREVIEW) + ":");
        layout = new GridLayout(1, false);
        previewGroup.setLayout(layout);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 2, 1);
        previewGroup.setLayoutData(gridData);

        EPLITextTools epliTools = EPLIPlugin.getDefault().getEPLITextTools();
        viewer = new EPLISourceViewer(previewGroup, null, 0x300);
        // Configured with the same text tools that performApply later takes the color manager
        // from.
        viewer.configure(new EPLISourceViewerConfiguration(epliTools, null));
        viewer.getTextWidget()
                .setFont(JFaceResources.getFontRegistry().get(JFaceResources.TEXT_FONT));
        viewer.setEditable(false);
        gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        viewer.getControl().setLayoutData(gridData);
        // Create a temporary document and let the editor highlight it
        previewDocument = new Document();
        previewText = loadPreviewFile(PREVIEW_FILE);
        previewDocument.set(previewText);
        IDocumentPartitioner partitioner = epliTools.createDocumentPartitioner();
        partitioner.connect(previewDocument);
        previewDocument.setDocumentPartitioner(partitioner);
        viewer.setDocument(previewDocument);

        // Once the list is disposed, its selection listener is removed and both the list and
        // listener fields are cleared; nothing happens if listListener is already null.
        codeClassList.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                if (listListener != null) {
                    if (codeClassList != null && !codeClassList.isDisposed()) {
                        codeClassList.removeSelectionListener(listListener);
                        listListener = null;
                        codeClassList = null;
                    }
                }
            }
        });

        // Selecting a row makes the color editor show and edit the color at the same index; with
        // no selection SWT reports -1, which is passed on unchanged.
        listListener = new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                if (e == null) {
                    return;
                }

                if (codeClassList != null && colorEditor != null) {
                    colorEditor.setCurrentPreferenceIndex(codeClassList.getSelectionIndex());
                }
            }
        };

        // dispose this if preference page is closed
        panel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                dispose();
            }
        });

        // Attached last, once the list items, color editor and preview all exist.
        codeClassList.addSelectionListener(listListener);
        return panel;
    }

    /**
     * Reads a resource found relative to this class line by line and rejoins the lines with the
     * platform line separator, so each line, including the last, ends with that separator whatever
     * the file used. On IOException the trace is printed and whatever was read so far is returned.
     */
    private String loadPreviewFile(String path) {
        String EOL = System.getProperty("line.separator");
        StringBuffer buf = new StringBuffer(512);
        BufferedReader in;
        try {
            in = new BufferedReader(new InputStreamReader(getClass().getResourceAsStream(path)));

            String line;
            while ((line = in.readLine()) != null) {
                buf.append(line).append(EOL);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return buf.toString();
    }

}
