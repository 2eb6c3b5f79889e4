package com.welbenex.ecd.internal.ui.preferences;

import org.eclipse.core.runtime.Assert;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceConverter;
import org.eclipse.jface.resource.JFaceResources;
import org.eclipse.jface.util.IPropertyChangeListener;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * Field editor that shows one color button but backs several color preferences; currentIndex picks
 * which one the button displays, and each preference keeps its own chosen RGB and default flag.
 */
public class CustomColorFieldEditor {
    /**
     * Value of the "value changed" property.
     */
    public static final String VALUE = "field_editor_value";
    /**
     * Value of the "value selected by user" property
     */
    public static final String USER_SELECTED = "field_editor_value_user";
    /**
     * Metric: the horizontal gap between the label and the color button.
     */
    protected static final int HORIZONTAL_GAP = 8;
    /**
     * This field editor's color control, or <code>null</code> if none.
     */
    private Button colorButton;
    /**
     * This field editor's image, or <code>null</code> if none.
     */
    private Image image;
    /**
     * The size of the image.
     */
    private Point extent;
    /**
     * The color used in the image.  Stored so that disposal can
     * happen.
     */
    private Color color;
    /**
     * The selected colors, one per preference.
     */
    private RGB chosenColor[];
    /**
     * The preference store, or <code>null</code> if none.
     */
    private IPreferenceStore preferenceStore = null;
    /**
     * The names of the preferences.
     */
    private String preferenceNames[] = null;
    /**
     * Whether we are presenting a default value (as opposed to
     * the current value), one flag per preference.
     */
    private boolean isDefaultPresented[] = null;
    /**
     * The label's text, or <code>null</code> if none.  Used
     * only until this field editor's control is created.
     */
    private String labelText;
    /**
     * This field editor's composite control.
     */
    private Composite control;
    /**
     * This field editor's property change listener
     */
    private IPropertyChangeListener propertyChangeListener;
    /**
     * The current preference we're dealing with.
     */
    private int currentIndex = 0;

    /**
     * Creates a color field editor.
     */
    public CustomColorFieldEditor(IPreferenceStore preferenceStore, String names[], String labelText) {
        Assert.isNotNull(preferenceStore);
        Assert.isNotNull(names);
        Assert.isNotNull(labelText);
        int namesLength = names.length;
        Assert.isTrue(namesLength > 0);
        this.preferenceStore = preferenceStore;
        this.labelText = labelText;
        this.preferenceNames = names;
        this.chosenColor = new RGB[namesLength];
        this.isDefaultPresented = new boolean[namesLength];
        this.currentIndex = 0;
    }

    /**
     * Reinitializes this field editor with the given preference names.
     */
    public void init(String names[]) {
        int namesLength = names.length;
        Assert.isTrue(namesLength > 0);

        // Replaces all per-preference state, so previously chosen colors and default flags are
        // lost and the index returns to 0. The names array is kept, not copied.
        this.preferenceNames = names;
        this.chosenColor = new RGB[namesLength];
        this.isDefaultPresented = new boolean[namesLength];
        this.currentIndex = 0;
    }

    public void setCurrentPreferenceIndex(int index) {
        Assert.isTrue(index >= 0 && index < this.preferenceNames.length);
        // The old value is read before currentIndex moves, so the event reports the previous
        // preference's color against the newly selected one.
        RGB oldValue = this.chosenColor[this.currentIndex];
        this.currentIndex = index;
        RGB newValue = this.chosenColor[this.currentIndex];
        // Requires createControl to have run; colorButton is null before that and after the button
        // is disposed.
        Display display = this.colorButton.getDisplay();
        updateColorImage(index, display, newValue);
        // Switching preference clears the default flag of the newly selected entry, so a later
        // store writes its explicit color instead of resetting it to default.
        setPresentsDefaultValue(false);
        fireValueChanged(VALUE, oldValue, newValue);
    }

    public int getCurrentPreferenceIndex() {
        return this.currentIndex;
    }

    public void setColor(int index, RGB color) {
        // Only the stored value changes; the swatch is not redrawn, even when index is the current
        // one.
        this.chosenColor[index] = color;
        this.isDefaultPresented[index] = false;
    }

    /**
     * Computes the size of the color swatch for the given control.
     */
    private Point computeImageSize(Control control) {
        GC gc = new GC(control);
        Font f = JFaceResources.getFontRegistry().get(JFaceResources.DEFAULT_FONT);
        gc.setFont(f);
        int height = gc.getFontMetrics().getHeight();
        gc.dispose();
        return new Point(height * 3 - 6, height);
    }

    /**
     * Returns this field editor's label text.
     */
    public String getLabelText() {
        return this.labelText;
    }

    /**
     * Converts horizontal dialog units to pixels using the given control's font.
     */
    private int convertHorizontalDLUsToPixels(Control control, int dlus) {
        GC gc = new GC(control);
        gc.setFont(control.getFont());
        int averageWidth = gc.getFontMetrics().getAverageCharWidth();
        gc.dispose();
        // One horizontal dialog unit is a quarter of the average character width, so with an
        // 8-pixel average char, 61 DLUs round to 122 pixels.
        double horizontalDialogUnitSize = averageWidth * 0.25;
        return (int) Math.round(dlus * horizontalDialogUnitSize);
    }

    public Control createControl(Composite parent) {
        // Calling this again returns the same composite, but only for the same parent; a different
        // parent fails the assertion.
        if (this.control != null) {
            checkParent(this.control, parent);
            return this.control;
        }
        this.control = new Composite(parent, SWT.NONE);
        GridLayout layout = new GridLayout();
        layout.numColumns = 2;
        layout.marginWidth = 0;
        layout.marginHeight = 0;
        layout.horizontalSpacing = HORIZONTAL_GAP;
        this.control.setLayout(layout);
        Label label = new Label(this.control, SWT.LEFT);
        String text = getLabelText();
        if (text != null) {
            label.setText(text);
        }
        GridData gd = new GridData();
        gd.horizontalSpan = 1;
        label.setLayoutData(gd);

        // The swatch is three line-heights wide minus 6 pixels; with a 15-pixel font height the
        // image is 39 by 15.
        this.extent = computeImageSize(this.control);
        this.image = new Image(this.control.getDisplay(), this.extent.x, this.extent.y);
        this.colorButton = new Button(this.control, SWT.PUSH);
        gd = new GridData();
        // The button is at least the standard dialog button width, but never narrower than its own
        // preferred width with the image set.
        gd.widthHint = Math.max(convertHorizontalDLUsToPixels(this.colorButton, IDialogConstants.BUTTON_WIDTH),
                this.colorButton.computeSize(SWT.DEFAULT, SWT.DEFAULT, true).x);
        this.colorButton.setLayoutData(gd);

        // The image starts filled with the button background so the button shows no stale pixels
        // before any color is loaded.
        GC gc = new GC(this.image);
        gc.setBackground(this.colorButton.getBackground());
        gc.fillRectangle(0, 0, this.extent.x, this.extent.y);
        gc.dispose();
        this.colorButton.setImage(this.image);
        this.colorButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent event) {
                final ColorDialog colorDialog = new ColorDialog(CustomColorFieldEditor.this.colorButton.getShell());
                // The dialog opens on the color of the current preference; that entry is null
                // until something has been loaded or set.
                colorDialog.setRGB(CustomColorFieldEditor.this.chosenColor[CustomColorFieldEditor.this.currentIndex]);
                RGB newColor = colorDialog.open();
                // A null result means the dialog was cancelled, and then nothing changes and no
                // event fires.
                if (newColor != null) {
                    // The old value must be read before updateColorImage overwrites chosenColor at
                    // this index.
                    RGB oldValue = CustomColorFieldEditor.this.chosenColor[currentIndex];
                    updateColorImage(currentIndex, CustomColorFieldEditor.this.colorButton.getDisplay(), newColor);
                    setPresentsDefaultValue(false);
                    fireValueChanged(USER_SELECTED, oldValue, newColor);
                }
            }
        });
        // The swatch image and color are owned by this editor and must be released when the button
        // goes; nulling colorButton here also makes doLoad and doLoadDefault skip work after
        // disposal.
        colorButton.addDisposeListener(new DisposeListener() {
            public void widgetDisposed(DisposeEvent event) {
                if (CustomColorFieldEditor.this.image != null) {
                    CustomColorFieldEditor.this.image.dispose();
                }
                if (CustomColorFieldEditor.this.color != null) {
                    CustomColorFieldEditor.this.color.dispose();
                }
                CustomColorFieldEditor.this.image = null;
                CustomColorFieldEditor.this.color = null;
                CustomColorFieldEditor.this.colorButton = null;
            }
        });
        return this.control;
    }

    /**
     * Verifies that the parent is the same one as was used before.
     */
    protected void checkParent(Control control, Composite parent) {
        Assert.isTrue(control.getParent() == parent, "Different parents");
    }

    protected void updateColorImage(Display display, RGB rgb) {
        updateColorImage(this.currentIndex, display, rgb);
    }

    protected void updateColorImage(int index, Display display, RGB rgb) {
        GC gc = new GC(this.image);
        gc.setForeground(display.getSystemColor(SWT.COLOR_BLACK));
        // The black frame leaves two pixel rows free at top and bottom, and the fill starts one
        // pixel inside the frame.
        gc.drawRectangle(0, 2, this.extent.x - 1, this.extent.y - 4);
        // Only one Color is held at a time; the previous one is disposed before being replaced so
        // repeated updates do not accumulate system resources.
        if (this.color != null) this.color.dispose();
        this.color = new Color(display, rgb);
        gc.setBackground(this.color);
        gc.fillRectangle(1, 3, this.extent.x - 2, this.extent.y - 5);
        gc.dispose();
        this.colorButton.setImage(this.image);
        // Recording the RGB here is what later gets stored, so every path that changes the swatch
        // also changes chosenColor for that index.
        this.chosenColor[index] = rgb;
    }

    /**
     * Sets the property change listener for this field editor.
     */
    public void setPropertyChangeListener(IPropertyChangeListener listener) {
        this.propertyChangeListener = listener;
    }

    /**
     * Informs this field editor's listener, if it has one, about a change to
     * one of this field editor's properties.
     */
    protected void fireValueChanged(String property, Object oldValue, Object newValue) {
        if (this.propertyChangeListener == null) {
            return;
        }
        this.propertyChangeListener.propertyChange(new PropertyChangeEvent(this, property, oldValue, newValue));
    }

    /**
     * Returns whether this field editor is presenting the default value.
     *
     * @return <code>true</code> if the default value is being presented,
     *         and <code>false</code> if the current value is being presented
     */
    public boolean getPresentsDefaultValue() {
        // Reports only the flag of the current preference, not whether all of them present
        // defaults.
        return this.isDefaultPresented[this.currentIndex];
    }

    /**
     * Sets whether this field editor is presenting the default value or not
     * for the current preference.
     *
     * @param value <code>true</code> if the default value is being presented,
     *              and <code>false</code> if the current value is being presented
     */
    protected void setPresentsDefaultValue(boolean value) {
        this.isDefaultPresented[this.currentIndex] = value;
    }

    /**
     * Initializes this field editor with the preference value from
     * the preference store.
     */
    public void load() {
    	this.load(this.currentIndex);
    }
    
    public void load(int index) {
        if (this.preferenceStore != null) {
            // Loading the stored value means the editor no longer presents the default, so store
            // writes the explicit color.
            this.isDefaultPresented[index] = false;
            doLoad(index);
        }
    }

    public void loadAll() {
        if (this.preferenceStore != null) {
            for (int i = 0; i < this.preferenceNames.length; i++) {
                this.load(i); 
            }
            // Reselecting the current index redraws the swatch after all entries are loaded and
            // fires a VALUE event; it also clears that entry's default flag.
            this.setCurrentPreferenceIndex(this.currentIndex);
        }
    }

    /**
     * Initializes this field editor with the default preference value from
     * the preference store.
     */
    public void loadDefault() {
    	this.loadDefault(this.currentIndex);
    }
    
    public void loadDefault(int index) {
        if (this.preferenceStore != null) {
            // While this flag is set, store resets the preference to its default rather than
            // writing the displayed color.
            this.isDefaultPresented[index] = true;
            doLoadDefault(index);
        }
    }

    /**
     * Initializes this field editor with the default values of all
     * preferences from the preference store.
     */
    public void loadDefaults() {
        // Unlike loadAll, no event fires and the default flags stay set; after doLoadDefault draws
        // each entry in turn, the swatch is redrawn for the current index.
        if (this.preferenceStore != null) {
            for (int i = 0; i < this.preferenceNames.length; i++) {
                this.isDefaultPresented[i] = true;
                doLoadDefault(i); 
            }
            if (this.colorButton != null) {
                updateColorImage(this.currentIndex, this.colorButton.getDisplay(), this.chosenColor[this.currentIndex]);
            }
        }
    }

    /**
     * Loads a value into the color control.
     */
    protected void doLoad() {
    	doLoad(this.currentIndex);
    }

    protected void doLoad(int index) {
        // Before the control exists nothing is read, which leaves chosenColor at this index
        // unchanged.
        if (this.colorButton == null) return; // Control not created
        RGB color = PreferenceConverter.getColor(this.getPreferenceStore(), this.preferenceNames[index]);
        updateColorImage(index, this.colorButton.getDisplay(), color);
    }

    /**
     * Loads the default value from the preference store into the color
     * control.
     */
    protected void doLoadDefault() {
    	doLoadDefault(this.currentIndex);
    }

    protected void doLoadDefault(int index) {
        if (this.colorButton == null) return; // Control not created
        RGB defaultColor = PreferenceConverter.getDefaultColor(this.getPreferenceStore(), this.preferenceNames[index]);
        updateColorImage(index, this.colorButton.getDisplay(), defaultColor);
    }

    /**
     * Stores all preferences
     */
    public void storeAll() {
        if (this.preferenceStore == null) return;
        for (int i = 0; i < this.preferenceNames.length; i++) {
            store(i);
        }
    }
    
    /**
     * Stores the currently selected preference
     */
    public void store() {
    	store(this.currentIndex);
    }
    
    protected void store(int index) {
        if (this.preferenceStore == null) return;
        // A preference that is showing its default is reset in the store, so the store keeps
        // following later changes to the default.
        if (this.isDefaultPresented[index]) {
            this.preferenceStore.setToDefault(this.preferenceNames[index]);
        } else {
            doStore(index);
        }
    }

    /**
     * Stores the color value.
     */
    protected void doStore() {
    	doStore(this.currentIndex);
    }
    
    protected void doStore(int index) {
        // The chosen color at this index must be non-null; entries never loaded or set stay null.
        PreferenceConverter.setValue(this.getPreferenceStore(), this.preferenceNames[index], this.chosenColor[index]);
    }

    /** Set the preference store.
     */
    public void setPreferenceStore(IPreferenceStore store) {
        this.preferenceStore = store;
    }

    /** Returns the preference store.
     */
    public IPreferenceStore getPreferenceStore() {
        return this.preferenceStore;
    }

    /**
     * Returns the current preference name.
     */
    public String getCurrentPreferenceName() {
        return this.preferenceNames[this.currentIndex];
    }

    /**
     * Returns the array of preference names.
     */
    public String[] getPreferenceNames() {
        return this.preferenceNames;
    }

    /**
     * Sets all of the preference names.
     */
    public void setPreferenceNames(String names[]) {
        // Only the names are replaced; the color and flag arrays keep their old length, so a names
        // array of a different length goes out of step with them, unlike init.
        this.preferenceNames = names;
    }
}
