package com.welbenex.ecd.ui;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.StringTokenizer;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage
{
    private GenericPropertyEditorPage parentGenericPropertyEditorPage;

    private void addEditButtons(Composite parent, Element eltField, Control control, boolean hasEdit, boolean hasRemove, boolean hasUpDown)
    {
        if (eltField == null)
            return;

        // Only a single-line Text counts as vertical. In that case the buttons are centred next to
        // the field instead of aligned to the top of a list or table.
        boolean isVertical = control instanceof Text && (((Text) control).getStyle() & SWT.MULTI) != SWT.MULTI;

        String addButtonLabel = toLocalizedString(getAttribute(eltField, "addButtonLabel"));
        if (addButtonLabel == null)
            addButtonLabel = "Add...";

        String editButtonLabel = toLocalizedString(getAttribute(eltField, "editButtonLabel"));
        if (editButtonLabel == null)
            editButtonLabel = "Edit...";

        String removeButtonLabel = toLocalizedString(getAttribute(eltField, "removeButtonLabel"));
        if (removeButtonLabel == null)
            removeButtonLabel = "Remove";

        // All the buttons share one composite, so they stack in a single column beside the edited
        // control.
        Composite comp = new Composite(parent, SWT.NULL);
        GridLayout glComp = new GridLayout();
        glComp.verticalSpacing = 2;
        glComp.marginHeight = 1;
        glComp.marginWidth = 1;
        comp.setLayout(glComp);

        GridData gdComp;
        if (isVertical)
            gdComp = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
        else
            gdComp = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL);

        comp.setLayoutData(gdComp);

        final Button addButton = new Button(comp, SWT.PUSH);
        addButton.setText(addButtonLabel);
        GridData gdAddButton;
        if (isVertical)
            gdAddButton = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
        else
            gdAddButton = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);

        addButton.setLayoutData(gdAddButton);
        // The data string is the command that the shared listener switches on, so it must match
        // the strings tested in widgetSelected.
        addButton.setData("Add");

        final Element addDialogType = getAddDialogProperty(eltField);

        Button editButton;
        if (hasEdit)
        {
            editButton = new Button(comp, SWT.PUSH);
            editButton.setText(editButtonLabel);
            GridData gdEditButton = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
            editButton.setLayoutData(gdEditButton);
            editButton.setData("Edit");
        }
        else
        {
            editButton = null;
        }

        final Element editDialogType = getEditDialogProperty(eltField);

        // One listener serves every button, and it picks the action from the button's data string.
        final SelectionAdapter myListener = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                String command = (String) e.widget.getData();
                if ("Add".equals(command))
                {
                    // A null result means the dialog was cancelled, so the control is left
                    // unchanged.
                    PreferenceStore result = showAddDialog(addButton.getShell(), addDialogType);
                    if (result != null)
                        performEditAddItem(control, result);
                }
                else if ("Edit".equals(command))
                {
                    // showEditDialog also returns null when nothing is selected, so Edit with no
                    // selection does nothing.
                    PreferenceStore result = showEditDialog(editButton.getShell(), editDialogType, control);
                    if (result != null)
                        performEditReplaceSelectedItems(control, result);
                }
                else if ("Remove".equals(command))
                {
                    performEditRemoveSelectedItems(control);
                }
                else if ("Up".equals(command))
                {
                    performEditMoveSelectedItems(control, true);
                }
                else if ("Down".equals(command))
                {
                    performEditMoveSelectedItems(control, false);
                }
            }
        };

        addButton.addSelectionListener(myListener);
        // Detaches the shared listener when the button goes away.
        addButton.addDisposeListener(new DisposeListener()
        {
            public void widgetDisposed(DisposeEvent e)
            {
                if (!addButton.isDisposed())
                    addButton.removeSelectionListener(myListener);
            }
        });

        if (editButton != null)
        {
            editButton.addSelectionListener(myListener);
            editButton.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent e)
                {
                    if (!editButton.isDisposed())
                        editButton.removeSelectionListener(myListener);
                }
            });
        }

        if (hasRemove)
        {
            final Button removeButton = new Button(comp, SWT.PUSH);
            removeButton.setText(removeButtonLabel);
            GridData gdRemoveButton = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);

            removeButton.setLayoutData(gdRemoveButton);
            removeButton.setData("Remove");
            removeButton.addSelectionListener(myListener);
            removeButton.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent e)
                {
                    if (!removeButton.isDisposed())
                        removeButton.removeSelectionListener(myListener);
                }
            });
        }

        if (hasUpDown)
        {
            Composite compArrow = new Composite(comp, SWT.NULL);
            GridLayout glCompArrow = new GridLayout();
            glCompArrow.marginHeight = 7;
            glCompArrow.marginWidth = 0;
            glCompArrow.verticalSpacing = 1;
            compArrow.setLayout(glCompArrow);
            GridData gdCompArrow = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
            compArrow.setLayoutData(gdCompArrow);

            final Button upButton = new Button(compArrow, SWT.ARROW | SWT.UP);
            GridData gdUpButton = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
            upButton.setLayoutData(gdUpButton);
            upButton.setData("Up");
            upButton.addSelectionListener(myListener);

            final Button downButton = new Button(compArrow, SWT.ARROW | SWT.DOWN);
            GridData gdDownButton = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_BEGINNING);
            downButton.setLayoutData(gdDownButton);
            downButton.setData("Down");
            downButton.addSelectionListener(myListener);

            // The arrow buttons are unhooked when their composite is disposed, not from each
            // button's own dispose event.
            compArrow.addDisposeListener(new DisposeListener()
            {
                public void widgetDisposed(DisposeEvent e)
                {
                    if (!upButton.isDisposed())
                        upButton.removeSelectionListener(myListener);
                    if (!downButton.isDisposed())
                        downButton.removeSelectionListener(myListener);
                }
            });
        }
    }

    private void setParentGenericPropertyEditorPage(GenericPropertyEditorPage parentGenericPropertyEditorPage)
    {
        this.parentGenericPropertyEditorPage = parentGenericPropertyEditorPage;
    }

    /**
     * Opens a modal dialog backed by a new, empty store. It returns that store unless the user
     * cancelled. The size defaults to 400 x 300 when the element gives none.
     */
    private PreferenceStore showAddDialog(Shell shell, Element eltAddDialog)
    {
        PreferenceStore store = new PreferenceStore();

        int width = getIntegerAttribute(eltAddDialog, "width", 400);
        int height = getIntegerAttribute(eltAddDialog, "height", 300);

        GenericPreferenceDialog dialog = new GenericPreferenceDialog(shell, store, this, eltAddDialog, width, height);
        dialog.setBlockOnOpen(true);
        String dialogTitle = getAttribute(eltAddDialog, "title");
        if(dialogTitle == null)
        {
            dialogTitle = "Add dialog";
        }

        dialog.setTitle(dialogTitle);
        dialog.open();
        if (dialog.getReturnCode() == Window.CANCEL)
            return null;

        return store;
    }

    /**
     * Preloads the store from the first selected entry only. A List entry goes under "value", and
     * table cell i goes under "column.i.value". These are the same keys that the add and replace
     * code reads back. It returns null when nothing is selected.
     */
    private PreferenceStore showEditDialog(Shell shell, Element eltAddDialog, Control control)
    {
        PreferenceStore store = new PreferenceStore();

        if (control instanceof org.eclipse.swt.widgets.List)
        {
            org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) control;
            int[] selectedIndices = list.getSelectionIndices();
            if (selectedIndices == null || selectedIndices.length == 0)
                return null;
            store.setValue("value", list.getItem(selectedIndices[0]));
        }
        else if (control instanceof Table)
        {
            Table table = (Table) control;
            int[] selectedIndices = table.getSelectionIndices();
            if (selectedIndices == null || selectedIndices.length == 0)
                return null;

            TableItem item = table.getItem(selectedIndices[0]);
            int columnCount = table.getColumnCount();
            for (int i = 0; i < columnCount; i++)
                store.setValue("column." + i + ".value", item.getText(i));
        }

        int width = getIntegerAttribute(eltAddDialog, "width", 400);
        int height = getIntegerAttribute(eltAddDialog, "height", 300);

        GenericPreferenceDialog dialog = new GenericPreferenceDialog(shell, store, this, eltAddDialog, width, height);
        dialog.setBlockOnOpen(true);
        String dialogTitle = getAttribute(eltAddDialog, "title");
        if(dialogTitle == null)
        {
            dialogTitle = "Edit dialog";
        }

        dialog.setTitle(dialogTitle);
        dialog.open();
        if (dialog.getReturnCode() == Window.CANCEL)
            return null;

        return store;
    }

    private void performEditAddItem(Control control, PreferenceStore store)
    {
        if (control instanceof org.eclipse.swt.widgets.List)
        {
            org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) control;
            String value = store.getString("value");
            // Adding a comma-separated value adds one list entry per part. A single part, or a
            // blank value, is added unchanged.
            String[] values = getArrayFromCommaSeparatedList(value);
            if (values != null && values.length > 1)
            {
                for (String s : values)
                    list.add(s);
                list.notifyListeners(SWT.Modify, new Event());
            }
            else
            {
                list.add(value);
                list.notifyListeners(SWT.Modify, new Event());
            }
        }
        else if (control instanceof Text)
        {
            ((Text) control).setText(store.getString("value"));
        }
        else if (control instanceof Combo)
        {
            ((Combo) control).setText(store.getString("value"));
        }
        else if (control instanceof Table)
        {
            Table table = (Table) control;
            int columnCount = table.getColumnCount();
            if (columnCount > 0)
            {
            	String[] values = new String[columnCount];
            	String[] columnValues;
                for (int i = 0; i < columnCount; i++)
                	values[i] = store.getString("column." + i + ".value");
                
            	// When the first column's value holds more than one comma-separated entry, each
            	// entry becomes its own row. Column j of row i takes the i-th entry of column j's
            	// value, or "" if that column has fewer entries. For example, with two columns
            	// holding "a,b" and "x", the rows are [a, x] and [b, ""]. Entries beyond the first
            	// column's count are dropped.
            	columnValues = getArrayFromCommaSeparatedList(values[0]);
                if(columnValues != null && columnValues.length > 1)
                {
                	int nSize = columnValues.length;
                	String [][] valuesNew = new String[nSize][];
                	int index = 0;
                	TableItem item;
                	do
                	{
	                	for(int i = 0; i < nSize; i++)
	                	{
	                		// Each row array is allocated while filling the first column, because
	                		// the outer loop walks the columns and the inner loop walks the rows.
	                		if(index == 0)
	                			valuesNew[i] = new String[columnCount];
	                		// Row i of this column takes the i-th comma separated value
	                		if(columnValues != null && i < columnValues.length)
	                			valuesNew[i][index] = columnValues[i];
	                		else
	                			valuesNew[i][index] = "";
	                	}
	                	index++;
	                	if(index < columnCount)
	                		columnValues = getArrayFromCommaSeparatedList(values[index]);
                	}while(index < columnCount);
                	
                	for(int i = 0; i < nSize; i++)
                	{
	                    item = new TableItem(table, 0);
	                    item.setText(valuesNew[i]);
                	}
                }
                else
                {
	                // A single entry, or an empty first column, adds exactly one row with the raw
	                // column values.
	                item = new TableItem(table, 0);
	                item.setText(values);
                }
                table.notifyListeners(SWT.Modify, new Event());
            }
        }
    }

    /**
     * Only the first selected entry is overwritten, even when several are selected.
     */
    private void performEditReplaceSelectedItems(Control control, PreferenceStore store)
    {
        if (control instanceof org.eclipse.swt.widgets.List)
        {
            org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) control;
            int[] selectedIndices = list.getSelectionIndices();
            if (selectedIndices == null || selectedIndices.length == 0)
                return;

            String newValue = store.getString("value");
            list.setItem(selectedIndices[0], newValue);
            list.notifyListeners(SWT.Modify, new Event());
        }
        else if (control instanceof Table)
        {
            Table table = (Table) control;
            int[] selectedIndices = table.getSelectionIndices();
            if (selectedIndices == null || selectedIndices.length == 0)
                return;

            TableItem item = table.getItem(selectedIndices[0]);
            int columnCount = table.getColumnCount();
            String values[] = new String[columnCount];
            for (int i = 0; i < columnCount; i++)
                values[i] = store.getString("column." + i + ".value");
            item.setText(values);
            table.notifyListeners(SWT.Modify, new Event());
        }
    }

    private void performEditRemoveSelectedItems(Control control)
    {
        if (control instanceof org.eclipse.swt.widgets.List)
        {
            org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) control;
            int[] selectedIndices = list.getSelectionIndices();
            if (selectedIndices == null || selectedIndices.length == 0)
                return;

            // Remembers the last selected index so that, after the removal, the item now at that
            // slot is selected. If that index is past the new end, the selection steps back one.
            // For example, removing rows 3 and 4 of 5 selects row 2. If nothing is left, nothing
            // is selected.
            int selectedIndex = selectedIndices[selectedIndices.length - 1];
            list.remove(selectedIndices);
            list.notifyListeners(SWT.Modify, new Event());
            if (selectedIndex >= list.getItemCount())
                selectedIndex--;
            if (selectedIndex >= 0)
                list.setSelection(selectedIndex);
        }
        else if (control instanceof Table)
        {
            Table table = (Table) control;
            int[] selectedIndices = table.getSelectionIndices();
            if (selectedIndices == null || selectedIndices.length == 0)
                return;

            int selectedIndex = selectedIndices[selectedIndices.length - 1];
            table.remove(selectedIndices);
            table.notifyListeners(SWT.Modify, new Event());
            if (selectedIndex >= table.getItemCount())
                selectedIndex--;
            if (selectedIndex >= 0)
                table.setSelection(selectedIndex);
        }
    }

    /**
     * Moves every selected item one step up or down and then selects the same items again. Targets
     * are clamped to the range 0 to itemCount-1, so an item already at either end keeps its place.
     * The Modify event is sent whenever the method gets past the null check, even if nothing
     * moved.
     */
    private void performEditMoveSelectedItems(Control control, boolean up)
    {
        if (control instanceof org.eclipse.swt.widgets.List)
        {
            org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) control;
            String[] selection = list.getSelection();
            if (selection == null)
                return;

            int nSelection = selection.length;
            int nItemCount = list.getItemCount();
            int indexRef = up ? -1 : 1;
            for (int i = 0; i < nSelection; i++)
            {
                String s = selection[i];
                // Items are located by their text, so with duplicate strings indexOf finds the
                // first match, which may not be the selected entry.
                int nOldIndex = list.indexOf(s);
                int nIndex = nOldIndex + indexRef;
                if (nIndex < 0)
                    nIndex = 0;
                else if (nIndex >= nItemCount)
                    nIndex = nItemCount - 1;
                if (nIndex != nOldIndex)
                {
                    // Moving up inserts a copy at nIndex first, which pushes the old entry one
                    // slot down, so it is then removed at nOldIndex + 1. For example, with
                    // nOldIndex = 3 the copy goes in at 2 and the old entry is removed at 4.
                    if (up)
                    {
                        list.add(s, nIndex);
                        list.remove(nOldIndex - indexRef);
                    }
                    else
                    {
                        list.remove(nOldIndex);
                        list.add(s, nIndex);
                    }
                }
            }
            list.setSelection(selection);
            list.notifyListeners(SWT.Modify, new Event());
        }
        else if (control instanceof Table)
        {
            Table table = (Table) control;
            TableItem[] selection = table.getSelection();
            if (selection == null)
                return;

            int nSelection = selection.length;
            int nItemCount = table.getItemCount();
            int nColumnCount = table.getColumnCount();
            int indexRef = up ? -1 : 1;
            for (int i = 0; i < nSelection; i++)
            {
                TableItem item = selection[i];
                int nOldIndex = table.indexOf(item);
                int nIndex = nOldIndex + indexRef;
                if (nIndex < 0)
                    nIndex = 0;
                else if (nIndex >= nItemCount)
                    nIndex = nItemCount - 1;
                if (nIndex != nOldIndex)
                {
                    // SWT has no way to move a TableItem, so a new item is built at the target
                    // slot, every column's text and image and the item state are copied to it, and
                    // the old item is removed. selection[i] is updated to point at the copy so
                    // that the reselection at the end covers the moved rows.
                    if (up)
                    {
                        TableItem newItem = new TableItem(table, 0, nIndex);
                        for (int j = 0; j < nColumnCount; j++)
                        {
                            newItem.setText(j, item.getText(j));
                            newItem.setImage(j, item.getImage(j));
                        }
                        newItem.setBackground(item.getBackground());
                        newItem.setForeground(item.getForeground());
                        newItem.setChecked(item.getChecked());
                        newItem.setData(item.getData());
                        newItem.setGrayed(item.getGrayed());
                        selection[i] = newItem;
                        // Inserting at nIndex, above the old row, pushes the old row down by one,
                        // so it is removed at nOldIndex + 1.
                        table.remove(nOldIndex - indexRef);
                    }
                    else
                    {
                        // The copy goes in at nIndex + 1 because the old row is still present. For
                        // example, with nOldIndex = 3 the copy is inserted at 5 and removing 3
                        // leaves it at 4.
                        TableItem newItem = new TableItem(table, 0, nIndex + 1);
                        for (int j = 0; j < nColumnCount; j++)
                        {
                            newItem.setText(j, item.getText(j));
                            newItem.setImage(j, item.getImage(j));
                        }
                        newItem.setBackground(item.getBackground());
                        newItem.setForeground(item.getForeground());
                        newItem.setChecked(item.getChecked());
                        newItem.setData(item.getData());
                        newItem.setGrayed(item.getGrayed());
                        selection[i] = newItem;
                        table.remove(nOldIndex);
                    }
                }
            }
            table.setSelection(selection);
            table.notifyListeners(SWT.Modify, new Event());
        }
    }

    /**
     * Joins the non-blank entries with commas. It returns null for a null or empty array, and ""
     * when every entry is blank.
     */
    private String getCommaSeparatedListFromArray(String list[])
    {
        if (list == null || list.length == 0)
            return null;
        String s = "";
        for (String item : list)
        {
            if( item == null || item.trim().length() == 0)
                continue;
            if (s.length() == 0)
                s = item;
            else
                s += "," + item;
        }
        return s;
    }

    /**
     * Returns null for a null or blank string. StringTokenizer skips empty tokens, so "a,,b" gives
     * [a, b], and spaces are kept as they are. A string made only of commas, such as ",", yields
     * no tokens and is returned whole as a one-element array.
     */
    private String[] getArrayFromCommaSeparatedList(String s)
    {
        if (s == null || s.trim().length() == 0)
            return null;
        StringTokenizer st = new StringTokenizer(s, ",");
        List<Object> list = new ArrayList<Object>();
        while(st.hasMoreElements())
        	list.add(st.nextElement());
        int nSize = list.size();
        if (nSize == 0)
            return new String[] { s };
        String[] valuesList = new String[nSize];
        list.toArray(valuesList);
        return valuesList;
    }

    @SuppressWarnings("unchecked")
    private Element getChoiceElementFromValue(List<Node> choices, String value)
    {
        if (choices == null)
            return null;

        // Searches depth-first: a choice's own value is checked before its nested choices. A null
        // value matches a choice that has no value attribute.
        for (Element eltChoice : (List<Element>) (List<?>) choices)
        {
            String val = getAttribute(eltChoice, "value");
            if (val == null ? value == null : val.equals(value))
                return eltChoice;
            List<Node> subChoices = getChoices(eltChoice);
            Element subRtn = getChoiceElementFromValue(subChoices, value);
            if (subRtn != null)
                return subRtn;
        }
        return null;
    }

    private String getLabelFromValue(List<Node> choices, String value)
    {
        Element choice = getChoiceElementFromValue(choices, value);
        if (choice == null)
            return null;
        return getAttribute(choice, "label");
    }

    @SuppressWarnings("unchecked")
    private String getValueFromLabel(List<Node> choices, String label)
    {
        if (choices == null)
            return null;

        // Unlike getChoiceElementFromValue, this search does not descend into nested choices. It
        // compares against the localized label.
        for (Element eltChoice : (List<Element>) (List<?>) choices)
        {
            String lbl = toLocalizedString(getAttribute(eltChoice, "label"));
            if (lbl == null ? label == null : lbl.equals(label))
                return getAttribute(eltChoice, "value");
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    private String[] getLabels(List<Node> choices)
    {
        if (choices == null)
            return null;
        java.util.List<Object> list = new ArrayList<Object>();

        // Choices without a label are skipped, so the result can be shorter than the list of
        // choices.
        for (Element eltChoice : (List<Element>) (List<?>) choices)
        {
            String lbl = toLocalizedString(getAttribute(eltChoice, "label"));
            if (lbl != null)
                list.add(lbl);
        }
        String[] strings = new String[list.size()];
        list.toArray(strings);
        return strings;
    }

    private List<Node> getChoices(Element choice)
    {
        return getSubNodes(choice, "choices", "choice");
    }

    private List<Node> getProperties(Element ed)
    {
    	 return getSubNodes(ed, "properties", "property");
    }

    private List<Node> getDefaultValues(Element ed)
    {
    	 return getSubNodes(ed, "defaultValues", "defaultValue");
    }

    private List<Node> getSelectActions(Element ed)
    {
    	 return getSubNodes(ed, "selectActions", "selectAction");
    }

   private List<Node> getDeselectActions(Element ed)
    {
    	 return getSubNodes(ed, "deselectActions", "deselectAction");
    }

   @SuppressWarnings("unchecked")
   private Element getAddDialogProperty(Element ed)
    {
    	// Returns the first dialog element whose type attribute is "add", or null if there is
    	// none.
    	List<Node> nodes = getSubNodes(ed, "dialogs", "dialog");
    	if(nodes == null)
    		return null;
    	
    	for (Element eltDialog : (List<Element>) (List<?>) nodes)
    	{
    		String dialogType = getAttribute(eltDialog, "type");
    		if("add".equals(dialogType))
    			return eltDialog;
    	}
        return null;
    }

    @SuppressWarnings("unchecked")
    private Element getEditDialogProperty(Element ed)
    {
    	List<Node> nodes = getSubNodes(ed, "dialogs", "dialog");
    	if(nodes == null)
    		return null;
    	
    	for (Element eltDialog : (List<Element>) (List<?>) nodes)
    	{
    		String dialogType = getAttribute(eltDialog, "type");
    		if("add".equals(dialogType))
    			return eltDialog;
    	}
        return null;
    }

    /**
     * A choice row matches when every (column index, value) pair from the preference equals the
     * resolved value of that column's sub-choice. A null pair value matches only a null choice
     * value.
     */
    private boolean isChoiceRowMatchesPreferenceNameAndValue(Element ed, String prefsValue, String prefName, int nChoice)
    {
    	List<Object[]> colValues = getTableColumnValues(ed, prefsValue, prefName);
    	if(colValues == null)
    		return false;

    	int nSize = colValues.size();
    	
    	int columnIndex = 0;
    	String propColValue;
    	Object[] pair;
    	String choiceValue;
    	Node eltChoice;
    	Element eltSubChoice;
    	eltChoice = getSubNode(ed, "choices", "choice", nChoice);
    	for(int i = 0; i < nSize; i++)
    	{
    		pair = colValues.get(i);
    		columnIndex = (Integer)pair[0];
    		propColValue = (String)pair[1];
    		
	    	eltSubChoice = (Element)getSubNode(eltChoice, "choices", "choice", columnIndex);
	    	
	    	choiceValue = getAttribute(eltSubChoice, "value");
	    	choiceValue = getResolvedString(choiceValue);
	    	if(propColValue == null ? choiceValue != null : !propColValue.equals(choiceValue))
	    		return false;
    	}
        return true;
    }

    /**
     * Returns the first matching row below nChoices, or -1 if no row matches.
     */
    private int getChoiceRowThatMatchesPreferenceNameAndValue(Element ed, String prefsValue, String prefName, int nChoices)
    {
        for (int j = 0; j < nChoices; j++)
        	if(isChoiceRowMatchesPreferenceNameAndValue(ed, prefsValue, prefName, j))
                return j;

        return -1;
    }

    private Element getChoiceAt(Element ed, int nChoice, int nRow)
    {
    	Node eltSubChoice = getSubNode(ed, "choices", "choice", nChoice);
    	return (Element)getSubNode(eltSubChoice, "choices", "choice", nRow);        	
    }

    /**
     * Collects the values of consecutive sibling elements, starting at the first defaultValue,
     * under keys "0", "1" and so on in document order. Those keys are then resolved against ed.
     */
    private String[][] getResolvedDefaultValues(Element ed, Element eltDefaultValue)
    {
        int index = 0;
        Element eltDefaultVal = (Element)getSubNode(eltDefaultValue, "defaultValues", "defaultValue", 0);
        HashMap<String, String> map = new HashMap<String, String>();
        
        String name;
        String value;
        while (eltDefaultVal != null)
        {
            value = getAttribute(eltDefaultVal, "value");
            name = String.valueOf(index);
            map.put(name, value);

            // Now get the next default value.
            eltDefaultVal = (Element)eltDefaultVal.getNextSibling();
            
            index++;
        }
        
        return getResolvedValues(ed, map);
    }

    /**
     * Flattens the resolved rows of every defaultValues group into one array. It returns null when
     * no rows result.
     */
    @SuppressWarnings("unchecked")
    private String[][] getDefaultPreferenceNamesAndValues(Element ed)
    {
        List<Object> list = new ArrayList<Object>();
        
        List<Node> defaultValues = getDefaultValues(ed);
        if(defaultValues != null)
        {
        	String[][] valuesList;
    		for(Element eltDefVal : (List<Element>) (List<?>) defaultValues)
            {
   				valuesList = getResolvedDefaultValues(ed, eltDefVal);
   				if(valuesList != null)
   				{
   					for(String[] values : valuesList)
   					{
	   					list.add(values);
   					}
   				}
            }
        }
        
        int nSize = list.size();
        if(nSize == 0)
        	return null;
        
        String[][] valuesResolved = new String[nSize][];
        list.toArray(valuesResolved);
        return valuesResolved;
    }
}
