package com.welbenex.ecd.ui;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	private ToolTipHandler toolTipHandler;

	interface GenericPropertyEditor {
		public Element getProperty();

		public void refresh();
	};

	/**
	 * Performs the associated actions when the checkbox is deselected.
	 * This will set the preference store to the specified property values or to the default value if none.
	 */
	private void performDeselectActions(Element property, List<Node> actions) {
		// A null list of actions means nothing is done. Only actions of type "namevalue" are
		// applied, and the other types are ignored.
		if (actions == null) {
			return;
		}
		int actionCount = actions.size();
		for (int i = 0; i < actionCount; i++) {
			Element action = (Element) actions.get(i);
			String type = getAttribute(action, "type");
			if ("namevalue".equals(type)) {
				String name = getResolvedString(getAttribute(action, "name"), property);
				if (name != null && name.length() > 0) {
					// The i-th name takes the i-th value. Names beyond the last value take the
					// whole unsplit value string. For example, names "a,b,c" with value "1,2"
					// store a=1 and b=2, and c gets "1,2".
					String[] names = getArrayFromCommaSeparatedList(name);
					if (names != null) {
						String value = getResolvedString(getAttribute(action, "value"), property);
						String[] values = getArrayFromCommaSeparatedList(value);
						int valueCount = values != null ? values.length : 0;
						int nameCount = names.length;
						for (int j = 0; j < nameCount; j++) {
							String val = null;
							if (j < valueCount) {
								val = toLocalizedString(values[j]);
							}
							else {
								val = toLocalizedString(value);
							}
							// A missing value resets that name to its default instead of storing
							// anything.
							if (val == null) {
								getPreferenceStore().setToDefault(names[j]);
							}
							else {
								getPreferenceStore().setValue(names[j], val);
							}
						}
					}
					else {
						String value = toLocalizedString(getResolvedString(getAttribute(action, "value"), property));
						if (value == null) {
							getPreferenceStore().setToDefault(name);
						}
						else {
							getPreferenceStore().setValue(name, value);
						}
					}
				}
			}
		}
	}

	/**
	 * Performs the associated actions when the checkbox is selected.
	 * This will set the preference store to the specified property values or to the default value if none.
	 */
	private void performSelectActions(Element property, List<Node> actions) {
		// This method does exactly the same steps as performDeselectActions, so a change to one
		// needs the same change in the other.
		if (actions == null) {
			return;
		}
		int actionCount = actions.size();
		for (int i = 0; i < actionCount; i++) {
			Element action = (Element) actions.get(i);
			String type = getAttribute(action, "type");
			if ("namevalue".equals(type)) {
				String name = getResolvedString(getAttribute(action, "name"), property);
				if (name != null && name.length() > 0) {
					String[] names = getArrayFromCommaSeparatedList(name);
					if (names != null) {
						String value = getResolvedString(getAttribute(action, "value"), property);
						String[] values = getArrayFromCommaSeparatedList(value);
						int valueCount = values != null ? values.length : 0;
						int nameCount = names.length;
						for (int j = 0; j < nameCount; j++) {
							String val = null;
							if (j < valueCount) {
								val = toLocalizedString(values[j]);
							}
							else {
								val = toLocalizedString(value);
							}
							if (val == null) {
								getPreferenceStore().setToDefault(names[j]);
							}
							else {
								getPreferenceStore().setValue(names[j], val);
							}
						}
					}
					else {
						String value = toLocalizedString(getResolvedString(getAttribute(action, "value"), property));
						if (value == null) {
							getPreferenceStore().setToDefault(name);
						}
						else {
							getPreferenceStore().setValue(name, value);
						}
					}
				}
			}
		}
	}

	/**
	 * Defines and displays a component in the preference dialog that fulfills the specification of a "table" tag element node.
	 */

	Table fileMappingTable;
	private void showTableProperty(Composite parent, Element property, int numColumns, int horizontalSpan) {
		boolean isEnabled = getBooleanAttribute(property, "enabled", true);
		boolean isVisible = getBooleanAttribute(property, "visible", true);
		Color bgColor = getColorAttribute(property, "bgColor", null);
		Color fgColor = getColorAttribute(property, "fgColor", null);
		Font font = getFontAttribute(property, null);
		boolean isMultiSelect = getBooleanAttribute(property, "multi", false);
		List<Node> choices = getChoices(property);
		// Without fixed choices the rows are editable; with choices they are checkable
		boolean isEditable = choices == null;
		boolean hasEditButtons = false;
		if (isEditable) {
			hasEditButtons = getAddDialogProperty(property) != null;
		}		
		String label = getAttribute(property, "label");
		if (label == null) {
			label = "";
		}
		int borderStyle = SWT.SHADOW_ETCHED_IN;
		String borderType = getAttribute(property, "border");
		if (borderType != null) {
			if ("none".equals(borderType)) {
				borderStyle = SWT.SHADOW_NONE;
			}
			else if ("in".equals(borderType)) {
				borderStyle = SWT.SHADOW_IN;
			}
			else if ("out".equals(borderType)) {
				borderStyle = SWT.SHADOW_OUT;
			}
			else if ("etchedOut".equals(borderType)) {
				borderStyle = SWT.SHADOW_ETCHED_OUT;
			}
		}
		Group cp = new Group(parent, borderStyle);
		if (font != null) {
			cp.setFont(font);
		}
		cp.setText(toLocalizedString(label));
		GridLayout layout = new GridLayout();
		if (hasEditButtons) {
			layout.numColumns = 2;
		}
		cp.setLayout(layout);
		GridData gd1 = new GridData(GridData.HORIZONTAL_ALIGN_FILL | GridData.FILL_HORIZONTAL | GridData.FILL_VERTICAL | GridData.GRAB_VERTICAL);
		gd1.horizontalSpan = horizontalSpan;
		// The group's vertical span is taken from the page column count, not from a row count.
		gd1.verticalSpan = numColumns;
		cp.setLayoutData(gd1);
		if (!isEnabled) {
			cp.setEnabled(false);
		}
		if (!isVisible) {
			cp.setVisible(false);
		}
		if (fgColor != null) {
			cp.setForeground(fgColor);
		}
		Composite parentComposite = cp;
		int style = SWT.BORDER;
		// Multi-select applies only to editable tables. Checkbox tables are always single-select
		// and hide the selection, so the check marks carry the state.
		if (isMultiSelect && isEditable) {
			style = style | SWT.MULTI;
		}
		else {
			style = style | SWT.SINGLE;
		}
		if (!isEditable) {
			style = style | SWT.CHECK | SWT.HIDE_SELECTION;
		}
		else {
			style = style | SWT.FULL_SELECTION;
		}
		if (getBooleanAttribute(property, "vScroll", false)) {
			style = style | SWT.V_SCROLL;
		}
		if (getBooleanAttribute(property, "hScroll", false)) {
			style = style | SWT.H_SCROLL;
		}
		final Table fieldEditorControl = new Table(parentComposite, style);
		String value = getAttribute(property, "id");
		if (value != null && value.equals("fileMappingTable")) {
			fileMappingTable = fieldEditorControl;
		}
		if (font != null) {
			fieldEditorControl.setFont(font);
		}
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		// A positive "rows" value fixes the height at that many item heights. Otherwise the table
		// fills the group's current client area, less 5 pixels, and grabs any extra vertical
		// space.
		int rows = getIntegerAttribute(property, "rows", -1);
		if (rows > 0) {
			gd2.verticalAlignment = GridData.BEGINNING;
			gd2.heightHint = fieldEditorControl.getItemHeight() * rows;
		}
		else {
			gd2.heightHint = parentComposite.getClientArea().height - 5;
			gd2.grabExcessVerticalSpace = true;
		}
		fieldEditorControl.setLayoutData(gd2);
		// The defining element is attached to the table so that handlers receiving only the widget
		// can get back to its property.
		fieldEditorControl.setData(property);
		fieldEditorControl.setLinesVisible(getBooleanAttribute(property, "linesVisible", true));
		fieldEditorControl.setHeaderVisible(getBooleanAttribute(property, "headerVisible", true));
		if (fgColor != null) {
			fieldEditorControl.setForeground(fgColor);
		}
		List<Node> columns = getProperties(property);
		if (columns != null) {
			for (Node column : columns) {
				showTableColumnProperty(fieldEditorControl, (Element) column);
			}
		}
		if (choices != null) {
			for (Node choice : choices) {
				TableItem item = new TableItem(fieldEditorControl, SWT.NONE);
				showTableItemChoice(item, (Element) choice);
			}
		}
		else if (hasEditButtons) {
			addEditButtons(parentComposite, property, fieldEditorControl);
		}
		if (!isEnabled) {
			fieldEditorControl.setEnabled(false);
		}
		if (!isVisible) {
			fieldEditorControl.setVisible(false);
		}
		// Activate hover help
		toolTipHandler.activateHoverHelp(fieldEditorControl);

		// This editor owns no widgets of its own. It wraps the table built above, so its layout
		// and control-creation hooks are left empty and getNumberOfControls reports 1.
		class TableFieldEditor extends FieldEditor implements GenericPropertyEditor {
			private List<TableItem> oldValues = new ArrayList<TableItem>();
			public TableFieldEditor() {
				if (!isEditable) {
					final Table table = (Table) fieldEditorControl;
					table.addListener(SWT.Selection, myListener = new Listener() {

						public void handleEvent(Event event) {
							if (event.detail == SWT.CHECK) {
								TableItem item = (TableItem) event.item;
								List<TableItem> newValues = new ArrayList<TableItem>();
								// Collections.copy writes into the destination, which here is the
								// new empty list, so it copies nothing and throws
								// IndexOutOfBoundsException when oldValues is not empty. newValues
								// therefore starts out empty and holds at most the toggled item.
								Collections.copy(oldValues, newValues);
								// A row that became checked is dropped from newValues and a row
								// that became unchecked is added. The list passed as the new value
								// is therefore built the opposite way from the checked state.
								if (item.getChecked()) {
									if (newValues.contains(item)) {
										newValues.remove(item);
									}
								}
								else {
									if (!newValues.contains(item)) {
										newValues.add(item);
									}
								}
								setPresentsDefaultValue(false);
								fireValueChanged(VALUE, oldValues, newValues);
								// The list just fired becomes the old value for the next check
								// event, so listeners always get the previous notification's list
								// as the old value.
								oldValues = newValues;
							}
						}
					});
					// The listener registered above is removed when the table is disposed, so it
					// is not called on a dead widget.
					table.addDisposeListener(new DisposeListener() {

						public void widgetDisposed(DisposeEvent e) {
							if (myListener != null) {
								table.removeListener(SWT.Selection, myListener);
							}
						}
					});
				}
				else {
					final Table table = (Table) fieldEditorControl;
					// The table's content is given as the new value, as a fixed-size view over the
					// current items.
					table.addListener(SWT.Modify, myListener2 = new Listener() {

						public void handleEvent(Event event) {
							TableItem[] items = table.getItems();
							if (items == null) {
								return;
							}
							List<TableItem> newValues = Arrays.asList(items);
							setPresentsDefaultValue(false);
							fireValueChanged(VALUE, oldValues,	newValues);
							oldValues = newValues;
						}
					});
					table.addDisposeListener(new DisposeListener() {

						public void widgetDisposed(DisposeEvent e) {
							if (myListener2 != null) {
								table.removeListener(SWT.Modify, myListener2);
							}
						}
					});
				}
			}
			private Listener myListener;
			private Listener myListener2;
			public Element getProperty() {
				return property;
			}

			public void refresh() {
			}

			public void setEnabled(boolean enabled, Composite parent) {
				// The page may outlive the table, so every entry point checks for disposal before
				// touching it.
				if (((Control) fieldEditorControl).isDisposed()) {
					return;
				}
				((Control) fieldEditorControl).setEnabled(enabled);
			}

			@Override
			public int getNumberOfControls() {
				return 1;
			}

			protected void adjustForNumColumns(int numColumns) {
				// Do nothing
			}

			@Override
			protected void doFillIntoGrid(Composite parent, int numColumns) {
				// Do nothing.
			}

			@Override
			protected void createControl(Composite parent) {
				// Do nothing.
			}

			@Override
			protected void doLoad() {
				if (((Control) fieldEditorControl).isDisposed()) {
					return;
				}
				setValues(false);
			}

			@Override
			protected void doLoadDefault() {
				if (((Control) fieldEditorControl).isDisposed()) {
					return;
				}
				setValues(true);
			}

			@Override
			protected void doStore() {
				if (((Control) fieldEditorControl).isDisposed()) {
					return;
				}
				// Every preference name this property resolves to starts out as a candidate for
				// reset. Names written below are taken out of the list, and the rest go back to
				// their defaults.
				String[] oldPrefNames = getResolvedPreferenceNames(property);
				Vector<String> names;
				if (oldPrefNames == null) {
					names = new Vector<String>();
				}
				else {
					names = new Vector<String>(Arrays.asList(oldPrefNames));
				}
				String[][] prefNamesAndValues = getPreferenceNamesAndValues();
				if (prefNamesAndValues != null) {
					for (String[] nv : prefNamesAndValues) {
						String pName = nv[0];
						String pValue = nv[1];
						// A null value, as from an unchecked row, is stored as an empty string
						// instead of being reset.
						if (pValue == null) {
							pValue = "";
						}
						getPreferenceStore().setValue(pName, pValue);
						names.remove(pName);
					}
				}
				for (String pName : names) {
					getPreferenceStore().setToDefault(pName);
				}
			}

			private void setAllChecked(Table tableControl, boolean state) {
				TableItem[] checkableItems = tableControl.getItems();
				if (checkableItems == null) {
					return;
				}
				int itemCount = checkableItems.length;
				for (int i = 0; i < itemCount; i++) {
					if (checkableItems[i].getChecked() != state) {
						// Calling setChecked in code does not raise a Selection event, so one is
						// sent by hand to keep oldValues and the property-change listeners in
						// step.
						checkableItems[i].setChecked(state);
						// It's necessary to notify the listeners directly
						Event dummyEvent = new Event();
						dummyEvent.detail = SWT.CHECK;
						dummyEvent.item = checkableItems[i];
						tableControl.notifyListeners(SWT.Selection, dummyEvent);
					}
				}
			}
			private TableItem[] getCheckedElements(Table tableControl) {
				TableItem[] checkableItems = tableControl.getItems();
				if (checkableItems == null) {
					return null;
				}
				ArrayList<TableItem> checkedItems = new ArrayList<TableItem>();
				for (TableItem checkableItem : checkableItems) {
					if (checkableItem.getChecked()) {
						checkedItems.add(checkableItem);
					}
				}
				int size = checkedItems.size();
				if (size == 0) {
					// An empty result gives null instead of an empty array.
					return null;
				}
				TableItem[] result = new TableItem[size];
				checkedItems.toArray(result);
				return result;
			}

			private void setCheckedElements(Table tableControl,	TableItem[] elements) {
				// Throws NullPointerException on a null array. The only caller passes a non-empty
				// array.
				int itemCount = elements.length;
				for (int i = 0; i < itemCount; i++) {
					if (!elements[i].getChecked()) {
						// Rows that are already checked are skipped, so no event is fired for rows
						// whose state does not change.
						elements[i].setChecked(true);
						// It's necessary to notify the listeners directly
						Event dummyEvent = new Event();
						dummyEvent.detail = SWT.CHECK;
						dummyEvent.item = elements[i];
						tableControl.notifyListeners(SWT.Selection, dummyEvent);
					}
				}
			}

			@SuppressWarnings("unchecked")
			private void setValues(boolean loadDefault) {
				HashMap<String, List<String>> nameGroups = getResolvedPreferenceNamesWithKeys(property);
				if (nameGroups == null) {
					return;
				}
				Set<String> rowKeys = nameGroups.keySet();
				int count = nameGroups.size();
				String[] keys = new String[count];
				rowKeys.toArray(keys);
				// Sorting the keys fixes the row order, because the HashMap key set has no defined
				// order.
				java.util.Arrays.sort(keys);
				Table tableControl = (Table) fieldEditorControl;
				int itemCount = tableControl.getItemCount();
				if (!isEditable) {
					List<TableItem> itemList = new ArrayList<TableItem>();
					List<TableItem> checkedList = new ArrayList<TableItem>();
					// Every row is unchecked first, and each change fires a synthetic check event,
					// so listeners see the rows clear before the stored ones are checked again.
					setAllChecked(tableControl, false);
					for (int i = 0; i < count; i++) {
						List<String> rowKeyNames = nameGroups.get(keys[i]);
						int nameCount = rowKeyNames.size();
						for (int j = 0; j < nameCount; j++) {
							String name = rowKeyNames.get(j);
							String value = loadDefault? getPreferenceStore().getDefaultString(name) : getPreferenceStore().getString(name);
							String[] values = getArrayFromCommaSeparatedList(value);
							if (values != null) {
								int valueCount = values.length;
								for (int k = 0; k < valueCount; k++) {
									value = values[k];
									// Each value from a comma-separated preference is matched on
									// its own against the choice rows. For example "a,b" under one
									// name can check two rows.
									int row = getChoiceRowThatMatchesPreferenceNameAndValue(property, name, value, itemCount);
									if (row >= 0) {
										TableItem newRow = tableControl.getItem(row);
										// A row that matches more than one name or value is
										// checked and recorded once.
										if (newRow != null && !checkedList.contains(newRow)) {
											checkedList.add(newRow);
											itemList.add(newRow);
										}
									}
								}
							}
						}
					}
					int checkedItemCount = checkedList.size();
					// When nothing matched, the table stays fully unchecked and the tracked old
					// value is emptied to match.
					if (checkedItemCount == 0) {
						oldValues.clear();
						return;
					}
					TableItem[] checkedItems = new TableItem[checkedItemCount];
					checkedList.toArray(checkedItems);
					setCheckedElements(tableControl, checkedItems);
					oldValues = itemList;
				}
				else {
					List<TableItem> itemList = new ArrayList<TableItem>();
					// Editable tables are rebuilt from the store on every load or default load, so
					// rows added or edited in the dialog are discarded.
					tableControl.removeAll();
					for (int i = 0; i < count; i++) {
						List<String> rowKeyNames = nameGroups.get(keys[i]);
						int nameCount = rowKeyNames.size();
						// Each sorted row key produces one new row, and every name in that key's
						// group writes its columns into that same row.
						new TableItem(tableControl, SWT.NONE);
						int currentRowIndex = tableControl.getItemCount() - 1;
						for (int j = 0; j < nameCount; j++) {
							String name = rowKeyNames.get(j);
							String value = loadDefault? getPreferenceStore().getDefaultString(name) : getPreferenceStore().getString(name);
							// Values are not split on commas here, so valueCount is always 1 and
							// the k > 0 branch that moves to later rows never runs.
							String[] values = {value};
							int valueCount = values.length;
							TableItem newRow = tableControl.getItem(currentRowIndex);
							int theIndex = currentRowIndex;
							for (int k = 0; k < valueCount; k++) {
								if (k > 0) {
									theIndex++;
									if (theIndex == tableControl.getItemCount()) {
										newRow = new TableItem(tableControl, SWT.NONE);
									}
									else {
										newRow = tableControl.getItem(theIndex);
									}
								}
								value = values[k];
								List<Object[]> colValues = getTableColumnValues(property, name, value);
								for (Object[] colValue : colValues) {
									int colIndex = ((Integer) colValue[0]).intValue();
									newRow.setText(colIndex, (String) colValue[1]);
								}
								itemList.add(newRow);
							}
						}
					}
					oldValues = itemList;
				}
			}

			private String[][] getPreferenceNamesAndValues() {
				Table tableControl = (Table) fieldEditorControl;
				TableItem[] items = tableControl.getItems();
				if (items == null) {
					return null;
				}
				int itemCount = items.length;
				List<String[]> prefNamesAndValues = new ArrayList<String[]>();
				for (int i = 0; i < itemCount; i++) {
					TableItem item = items[i];
					int index = tableControl.indexOf(item);
					String[][] nv = getResolvedValues(tableControl, property, index);
					if (nv != null) {
						for (String[] element : nv) {
							// For a checkable table an unchecked row still produces its name, but
							// with a null value, which doStore then writes as an empty string.
							if (!isEditable && !item.getChecked()) {
								element[1] = null;
							}
							prefNamesAndValues.add(element);
						}
					}
				}
				int count = prefNamesAndValues.size();
				if (count == 0) {
					return null;
				}
				String[][] result = new String[count][];
				prefNamesAndValues.toArray(result);
				return result;
			}

			private String[][] getResolvedValues(Table tableControl, Element propertyElement, int index) {
				TableItem item = tableControl.getItem(index);
				HashMap<String, String> values = new HashMap<String, String>();
				int columnCount = tableControl.getColumnCount();
				for (int j = 0; j < columnCount; j++) {
					String columnValue = item.getText(j);
					String key = String.valueOf(j);
					values.put(key, columnValue);
				}
				return GenericPropertyEditorPage.this.getResolvedValues(propertyElement, values);
			}
		}
		// End Class TableFieldEditor
		TableFieldEditor editor = new TableFieldEditor();
		// Defaults are registered before addField, so that loading the field, and any later
		// default load, finds them in the store. A default is set only when both its name and its
		// resolved value are present.
		String[][] prefNames = getDefaultPreferenceNamesAndValues(property);
		if (prefNames != null && prefNames.length > 0) {
			for (String[] element : prefNames) {
				String pName = element[0];
				String pValue = getResolvedString(element[1], property);
				if (pName != null && pValue != null) {
					getPreferenceStore().setDefault(pName, pValue);
				}
			}
		}
		addField(editor);
	}

	/**
	 * Defines and displays a component in the table column.
	 */
	private void showTableColumnProperty(Table tableControl, Element column) {
		int justification = SWT.LEFT;
		String justValue = getAttribute(column, "justify");
		if (justValue != null) {
			if ("center".equals(justValue)) {
				justification = SWT.CENTER;
			}
			else if ("right".equals(justValue)) {
				justification = SWT.RIGHT;
			}
		}
		TableColumn columnComponent = new TableColumn(tableControl, justification);
		String label = getAttribute(column, "label");
		if (label != null) {
			columnComponent.setText(label);
		}
		Image image = getImageAttribute(column, null);
		if (image != null) {
			columnComponent.setImage(image);
		}
		int width = getIntegerAttribute(column, "width", -1);
		// A missing, zero or negative width falls back to 100 pixels.
		if (width <= 0) {
			width = 100;
		}
		columnComponent.setWidth(width);
		columnComponent.setResizable(getBooleanAttribute(column, "resizable", true));
	}

	/**
	 * Defines and displays a component in the table item.
	 */
	private void showTableItemChoice(TableItem tableItem, Element choice) {
		Image image = getImageAttribute(choice, null);
		if (image != null) {
			tableItem.setImage(image);
		}
		String label = getAttribute(choice, "label");
		if (label != null) {
			tableItem.setText(label);
		}
		Color bgColor = getColorAttribute(choice, "bgColor", null);
		Color fgColor = getColorAttribute(choice, "fgColor", null);
		if (fgColor != null) {
			tableItem.setForeground(fgColor);
		}
		String grayedValue = getAttribute(choice, "grayed");
		// Grayed and checked are applied only when the attribute is present, so rows without them
		// keep the widget's own state.
		if (grayedValue != null) {
			boolean isGrayed = getBooleanAttribute(choice, "grayed", false);
			tableItem.setGrayed(isGrayed);
		}
		String checkedValue = getAttribute(choice, "checked");
		if (checkedValue != null) {
			boolean isChecked = getBooleanAttribute(choice, "checked", false);
			tableItem.setChecked(isChecked);
		}
		int columnCount = 0;
		// Nested choices fill the row's cells from left to right, starting again at column 0. This
		// overwrites the text or image that the row-level label set on column 0.
		List<Node> columns = getChoices(choice);
		if (columns != null) {
			for (Node column : columns) {
				Element theTableColumn = (Element) column;
				image = getImageAttribute(theTableColumn, null);
				if (image != null) {
					tableItem.setImage(columnCount, image);
				}
				label = getAttribute(theTableColumn, "label");
				if (label != null) {
					tableItem.setText(columnCount, label);
				}
				columnCount++;
			}
		}
	}
}
