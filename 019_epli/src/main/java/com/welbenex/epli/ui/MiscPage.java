/*
 * Builds the tab section of the editor preferences: a two-character, digits-only text field for
 * tab width and a checkbox for tabs as spaces, both filled from the store when created. getControl
 * must run first; performDefaults then shows the store's defaults without saving them, and
 * performApply writes the widget values back. A width that is empty or above 20 is not saved, and
 * the field is reset to the last stored value. A dispose listener on the main panel clears every
 * field when the page closes.
 */
package com.welbenex.epli.ui;

import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;

/**
 * Preference page for misc settings
 */
class MiscPage
{
    private IPreferenceStore store;
    private Text tabWidthField;
    private Button tabsAreSpacesButton;
    private Composite mainPanel;

    private static final String PREF_NAME = "MiscPage";
    public static final String TITLE = PREF_NAME + ".title";
    public static final String TAB_GROUP = PREF_NAME + ".group_title";
    public static final String TAB_WIDTH = PREF_NAME + ".width_label";
    public static final String TABS_ARE_SPACES = PREF_NAME + ".tabs_are_spaces";
    public static final String MAX_TAB_MESSAGE = PREF_NAME + ".max_tab_value";

    MiscPage(IPreferenceStore store) {
        super();
        this.store = store;
    }

    void performDefaults() {

        // Assumes getControl has run; only the widgets change, and the store keeps its values
        // until performApply.
        tabWidthField.setText(store.getDefaultInt("EPLIEditorPreferencePage.tab_width") + "");
        tabsAreSpacesButton.setSelection(store.getDefaultBoolean("EPLIEditorPreferencePage.tabs_are_spaces"));
    }

    void performApply() {

        // Once either widget is disposed, nothing is written to the store.
        if (tabWidthField == null || tabWidthField.isDisposed()) {
            return;
        }
        if (tabsAreSpacesButton == null || tabsAreSpacesButton.isDisposed()) {
            return;
        }

        String str = tabWidthField.getText();
        // -1 stays when parsing fails, for example on an empty field, so that case falls into the
        // reject branch below.
        int val = -1;
        try {
            val = Integer.parseInt(str);
        } catch (NumberFormatException ex) {
        }

        // Example: "25" is above 20, so the field shows the stored width again and the store is
        // unchanged; "8" is stored. The checkbox value is saved in both cases.
        if (val < 0 || val > 20) {
            tabWidthField.setText(store.getInt("EPLIEditorPreferencePage.tab_width") + "");
        } else {
            store.setValue("EPLIEditorPreferencePage.tab_width", val);
        }
        store.setValue("EPLIEditorPreferencePage.tabs_are_spaces", tabsAreSpacesButton.getSelection());
       
    }

    private void dispose() {
        store = null;
        mainPanel = null;
        tabWidthField = null;
        tabsAreSpacesButton = null;
    }

    // Rejects any typed text that is not made of digits only
    final Listener numericVerifyListener = new Listener() {
        // An empty e.text, as sent on deletion, has no characters to test, so deletes always pass;
        // a paste such as "1a" is cancelled whole because one non-digit stops the event.
        public void handleEvent(Event e) {
            String string = e.text;
            char[] chars = new char[string.length()];
            string.getChars(0, chars.length, chars, 0);
            for (int i = 0; i < chars.length; i++) {
                if (!('0' <= chars[i] && chars[i] <= '9')) {
                    e.doit = false;
                    return;
                }
            }
        }
    };

    Control getControl(Composite parent) {
        mainPanel = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout(1, false);
        mainPanel.setLayout(layout);

        Group group = new Group(mainPanel, SWT.NONE);
        group.setText(EPLIPlugin.getResourceString(TAB_GROUP));
        layout = new GridLayout(2, false);
        group.setLayout(layout);
        GridData grid = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        grid.heightHint = 55;
        group.setLayoutData(grid);

        Label label = new Label(group, SWT.NONE);
        grid = new GridData(SWT.END, SWT.CENTER, false, false, 1, 1);
        label.setLayoutData(grid);
        label.setText(EPLIPlugin.getResourceString(TAB_WIDTH) + ":");

        tabWidthField = new Text(group, SWT.BORDER);
        grid = new GridData(SWT.LEFT, SWT.CENTER, true, false, 1, 1);
        grid.widthHint = 84;
        tabWidthField.setLayoutData(grid);

        // Two characters plus the digits-only verify listener keep any typed value between 0 and
        // 99; performApply narrows the accepted range to 0 to 20.
        tabWidthField.setTextLimit(2);
        tabWidthField.setText(store.getInt("EPLIEditorPreferencePage.tab_width") + "");
        tabWidthField.addListener(SWT.Verify, numericVerifyListener);

        tabsAreSpacesButton = new Button(group, SWT.CHECK);
        tabsAreSpacesButton.setText(EPLIPlugin.getResourceString(TABS_ARE_SPACES));
        grid = new GridData(SWT.LEFT, SWT.CENTER, false, false, 2, 1);
        tabsAreSpacesButton.setLayoutData(grid);
        tabsAreSpacesButton.setSelection(store.getBoolean("EPLIEditorPreferencePage.tabs_are_spaces"));

        // dispose this if preference page is closed
        mainPanel.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent e) {
                dispose();
            }
        });

        return mainPanel;
    }

}
