package com.welbenex.ecd.ui;

import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import java.util.ArrayList;
import java.util.List;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Preference page whose controls are built from XML property elements; each element with a
 * preferenceName attribute is also bound to the preference store through a local FieldEditor.
 */
public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private ToolTipHandler toolTipHandler;

	Text destNameTxt;
	Text srcNameTxt;
	Text updateDestNameTxt;

	/**
	 * Builds one labelled text, combo, list or checkbox-table control for a property element, and
	 * registers a field editor when the element names a preference. A combo is used only when the
	 * element has choices and isList is false; otherwise a Text is built unless isList is set.
	 */
	private void showTextProperty(final Composite parent,
			final Element property, final int rowsFill, final int lineWidth,
			final boolean isList) {

		Label label = null;
		Group group = null;
		// container for the value control; replaced by the label composite or group
		Composite composite = parent;

		final boolean enabled1 = getBooleanAttribute(property, "enabled", true);
		final boolean visible1 = getBooleanAttribute(property, "visible", true);
		getColorAttribute(property, "bgColor", null);
		final Color fgColor = getColorAttribute(property, "fgColor", null);
		final Font font = getFontAttribute(property, null);
		final List<Node> choices = getChoices(property);
		final boolean isCombo = !isList && choices != null;
		final boolean isText = !isCombo & !isList;
		final boolean multiline = getBooleanAttribute(property, "multi", false);
		int style;

		int sWidth = getIntegerAttribute(property, "textWidth", -1);
		final boolean editable = getBooleanAttribute(property, "editable", true);
		// Edit buttons are added only for editable text or list properties that also declare an
		// add dialog; for a left label this costs an extra grid column.
		final boolean addable = editable & (isText | isList)
				&& getAddDialogProperty(property) != null;

		final String nameText = getAttribute(property, "label");
		final boolean showLabel = nameText != null;
		if (showLabel) {
			// Lists always put the label above the control, whatever labelPos says; an unknown
			// labelPos creates no label and no container, so the control goes straight into
			// parent.
			final String labelPos = isList ? "top" : getAttribute(property, "labelPos");
			if (labelPos == null || "left".equals(labelPos)) {
				int sStyle = 0;
				if (getBooleanAttribute(property, "border", false)) {
					sStyle |= SWT.BORDER;
				}
				composite = new Composite(parent, sStyle);
				final GridData sGd = new GridData(GridData.FILL_BOTH);
				composite.setLayoutData(sGd);

				final int labelWidth = getIntegerAttribute(property,
						"textLabelWidth", -1);
				final GridLayout sLayout = new GridLayout();
				if (addable) {
					sLayout.numColumns = 3;
				} else {
					sLayout.numColumns = 2;
				}
				sLayout.marginHeight = 1;
				sLayout.marginWidth = 1;
				// Columns are made equal only when neither the label nor the text has an explicit
				// width, so one hint is not stretched to match the other.
				sLayout.makeColumnsEqualWidth = labelWidth < 0 && sWidth < 0;
				composite.setLayout(sLayout);
				if (multiline && fgColor != null) {
					composite.setForeground(fgColor);
				}
				label = new Label(composite, SWT.RIGHT);
				if (font != null) {
					label.setFont(font);
				}
				label.setText(toLocalizedString(nameText));
				label.setData(property);
				// Multi-line fields pin the label to the top so it lines up with the first row of
				// text instead of floating in the middle.
				final GridData gd = new GridData(multiline
						? (GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_BEGINNING)
						: (GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER
								| GridData.GRAB_VERTICAL));
				if (labelWidth > 0) {
					gd.widthHint = labelWidth;
				}
				label.setLayoutData(gd);
				if (fgColor != null) {
					label.setForeground(fgColor);
				}
				if (!enabled1) {
					label.setEnabled(false);
				}
				if (!visible1) {
					label.setVisible(false);
				}
			} else if ("top".equals(labelPos)) {
				// Etched-in is the default group shadow; an unrecognised border value also leaves
				// it etched-in.
				style = SWT.SHADOW_ETCHED_IN;
				String bStyle = getAttribute(property, "border");
				if (bStyle != null) {
					if ("none".equals(bStyle)) {
						style = SWT.SHADOW_NONE;
					} else if ("in".equals(bStyle)) {
						style = SWT.SHADOW_IN;
					} else if ("out".equals(bStyle)) {
						style = SWT.SHADOW_OUT;
					} else if ("etchedOut".equals(bStyle)) {
						style = SWT.SHADOW_ETCHED_OUT;
					}
				}
				group = new Group(parent, style);
				final GridData gData = new GridData(
						(!isList & !multiline)
								? (GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL
										| GridData.VERTICAL_ALIGN_CENTER)
								: GridData.FILL_BOTH);
				// The group spans the caller's lineWidth columns and rowsFill rows of the parent
				// grid, unlike the left-label composite, which takes one cell.
				gData.horizontalSpan = lineWidth;
				gData.verticalSpan = rowsFill;
				group.setLayoutData(gData);
				if (font != null) {
					group.setFont(font);
				}
				group.setText(toLocalizedString(nameText));
				final GridLayout gLayout = new GridLayout();
				// With edit buttons the group gets a second column for them; otherwise the
				// GridLayout default of one column applies.
				if (addable) {
					gLayout.numColumns = 2;
				}
				group.setLayout(gLayout);
				if (!enabled1) {
					group.setEnabled(false);
				}
				if (!visible1) {
					group.setVisible(false);
				}
				if (fgColor != null) {
					group.setForeground(fgColor);
				}
				composite = group;
			}
		}
		final CheckboxTableViewer tv;
		final Control control;
		final ListViewer lv;

		if (isText) {
			style = SWT.NONE;
			style |= (multiline ? SWT.MULTI : SWT.SINGLE) | SWT.BORDER;
			if (multiline) {
				if (getBooleanAttribute(property, "vScroll", false)) {
					style |= SWT.V_SCROLL;
				}
				if (getBooleanAttribute(property, "hScroll", false)) {
					style |= SWT.H_SCROLL;
				}
			}
			final String justify = getAttribute(property, "justify");
			if (justify != null) {
				if ("center".equals(justify)) {
					style |= SWT.CENTER;
				} else if ("right".equals(justify)) {
					style |= SWT.RIGHT;
				} else {
					style |= SWT.LEFT;
				}
			}
			if (getBooleanAttribute(property, "wrap", false)) {
				style |= SWT.WRAP;
			}
			if (!editable) {
				style |= SWT.READ_ONLY;
			}
		} else {
			style = SWT.NONE;
			style |= SWT.BORDER;
			// A single-line combo is a drop-down; a multi-line combo becomes SWT.SIMPLE, which
			// shows its item list permanently and is the only case where scrollbars apply to a
			// combo.
			if (isCombo & !multiline) {
				style |= SWT.DROP_DOWN;
			} else {
				if (isCombo) {
					style |= SWT.SIMPLE;
				} else if (multiline) {
					style |= SWT.MULTI;
				} else {
					style |= SWT.SINGLE;
				}
				if (getBooleanAttribute(property, "vScroll", false)) {
					style |= SWT.V_SCROLL;
				}
				if (getBooleanAttribute(property, "hScroll", false)) {
					style |= SWT.H_SCROLL;
				}
			}
			// Lists never get READ_ONLY; whether a list is editable decides between edit buttons
			// and selection tracking instead.
			if (!isList & !editable) {
				style |= SWT.READ_ONLY;
			}
		}
		if (isCombo) {
			control = new Combo(composite, style);
			lv = null;
			tv = null;
		} else if (isList) {
			// A checkbox table is used only for a multi-line, non-editable list with choices;
			// every other list is a plain SWT List wrapped in a ListViewer, so exactly one of lv
			// and tv is non-null for lists.
			if (multiline && !editable && choices != null) {
				tv = CheckboxTableViewer.newCheckList(composite, style);
				control = tv.getTable();
				lv = null;
			} else {
				control = new org.eclipse.swt.widgets.List(composite, style);
				lv = new ListViewer((org.eclipse.swt.widgets.List) control);
				tv = null;
			}
		} else {
			control = new Text(composite, style);
			lv = null;
			tv = null;
		}

		if (font != null) {
			control.setFont(font);
		}

		final GridData gd = new GridData((!isList & !multiline)
				? (GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER)
				: (GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_FILL));
		// Inside a group the control always grabs width; otherwise textWidth above 0 is a pixel
		// hint, 0 means fill, and a negative value leaves the natural size.
		if (group != null) {
			gd.grabExcessHorizontalSpace = true;
		} else if (sWidth > 0) {
			gd.widthHint = sWidth;
		} else if (sWidth == 0) {
			gd.grabExcessHorizontalSpace = true;
		}

		if (isList | multiline) {
			final int rows = getIntegerAttribute(property, "rows", -1);
			// Height is rows times the row height, e.g. rows=4 with 17-pixel list items gives a
			// heightHint of 68. A simple combo adds its text field height plus 2 for the edit box
			// above the list.
			if (rows > 0) {
				gd.verticalAlignment = SWT.BEGINNING;
				if (isCombo) {
					gd.heightHint = ((Combo) control).getItemHeight() * rows
							+ ((Combo) control).getTextHeight() + 2;
				} else if (isList) {
					if (tv != null) {
						gd.heightHint = ((Table) control).getItemHeight()
								* rows;
					} else {
						gd.heightHint = ((org.eclipse.swt.widgets.List) control)
								.getItemHeight()
								* rows;
					}
				} else {
					gd.heightHint = ((Text) control).getLineHeight() * rows;
				}
			} else {
				// Without rows, a control in a group takes the group's current client height less
				// 5; this is read while the group is still being laid out, so
				// grabExcessVerticalSpace does the real sizing.
				if (group != null) {
					gd.heightHint = composite.getClientArea().height - 5;
					gd.grabExcessVerticalSpace = true;
				}
			}
		}
		control.setLayoutData(gd);

		// The property element is stored on the control so tooltip and edit-button code can find
		// it from the widget.
		control.setData(property);

		String attr;

		if (isText) {
			attr = getAttribute(property, "id");
			if (attr != null) {
				// Keeps direct references to these three text fields by id so other page code can
				// read or update them.
				if (attr.equals("sourceNameFCT")) {
					srcNameTxt = (Text) control;
				} else if (attr.equals("destNameFCT")) {
					destNameTxt = (Text) control;
				} else if (attr.equals("updateDestName")) {
					updateDestNameTxt = (Text) control;
				}
			}
			final Text text = (Text) control;
			final char echoChar = getCharacterAttribute(property, "echoChar",
					'\0');
			// A NUL echo character is treated as "not set", so the password echo is applied only
			// when the attribute gives a real character.
			if (echoChar != '\0') {
				text.setEchoChar(echoChar);
			}
			final int textLimit = getIntegerAttribute(property, "textLimit",
					Text.LIMIT);
			// Text.LIMIT is the platform maximum, so the limit is changed only when the attribute
			// gives something else.
			if (textLimit != Text.LIMIT) {
				text.setTextLimit(textLimit);
			}
			text.setEditable(editable);
			if (addable) {
				addEditButtons(composite, property, text, false, false, false);
			}
		} else if (isCombo) {
			final Combo combo = (Combo) control;
			final int textLimit = getIntegerAttribute(property, "textLimit",
					Text.LIMIT);
			if (textLimit != Text.LIMIT) {
				combo.setTextLimit(textLimit);
			}
			final String[] labels = getLabels(choices);
			if (labels != null) {
				combo.setItems(labels);
			}
			// A SIMPLE combo is repacked after its items change so the visible list matches the
			// new item count.
			if (multiline) {
				combo.pack();
				combo.redraw();
			}
		} else {
			if (choices != null) {
				final String[] labels = getLabels(choices);
				if (labels != null) {
					final boolean isSorted = getBooleanAttribute(property,
							"sorted", false);
					if (lv != null) {
						if (isSorted) {
							lv.setSorter(new ViewerSorter() {
							});
						}
						lv.add(labels);
					} else {
						if (isSorted) {
							tv.setSorter(new ViewerSorter() {

							});
						}
						tv.add(labels);
					}
				}
			}
			if (editable) {
				addEditButtons(composite, property, control);
			}
		}
		if (fgColor != null) {
			control.setForeground(fgColor);
		}
		if (!enabled1) {
			control.setEnabled(false);
		}
		if (!visible1) {
			control.setVisible(false);
		}
		toolTipHandler.activateHoverHelp(control);
		final List<Node> selectActions = getSelectActions(property);
		final List<Node> deselectActions = getDeselectActions(property);

		/*
		 * Field editor implementation allowing us to take advantage of ability
		 * to save values to preference store
		 */
		final List<Node> fieldEditorChoices = choices;
		final Control fieldEditorControl = control;
		final boolean fieldEditorEditable = editable;
		final boolean fieldEditorIsMulti = multiline;
		class TextFieldEditor extends FieldEditor implements
				GenericPropertyEditor {

			/**
			 * Reference value to avoid multiple fires when there was not really
			 * a change
			 */
			private String oldValue = ""; //$NON-NLS-1$

			private boolean isValid = true;

			private List<Node> choices = fieldEditorChoices;

			/**
			 * Hooks the matching change listener to whichever widget was built and removes it
			 * again when the widget is disposed. Non-editable lists report selection or check
			 * state; editable lists report their full item list.
			 */
			public TextFieldEditor() {
				if (isText) {
					final Text control = (Text) fieldEditorControl;
					final ModifyListener myModifyListener;
					control.addModifyListener(myModifyListener = new ModifyListener() {
						@Override
						public void modifyText(final ModifyEvent event) {
							setPresentsDefaultValue(false);
							final boolean oldState = isValid;
							refreshValidState();

							if (isValid != oldState) {
								fireStateChanged(IS_VALID, oldState, isValid);
							}

							// The text is passed through transform before comparing, so the value
							// sent to listeners is in stored form and may differ from what is
							// shown.
							String newValue = transform(property, control.getText());
							if (newValue == null) {
								newValue = "";//$NON-NLS-1$
							}
							if (!newValue.equals(oldValue)) {
								fireValueChanged(VALUE, oldValue, newValue);
								oldValue = newValue;
							}
						}
					});
					control.addDisposeListener(new DisposeListener() {
						@Override
						public void widgetDisposed(final DisposeEvent event) {
							if (myModifyListener != null) {
								control.removeModifyListener(myModifyListener);
							}
						}
					});
				} else if (isCombo) {
					final Combo control = (Combo) fieldEditorControl;
					final ModifyListener modifyListener;
					// A read-only combo cannot be typed into, so only its selection listener is
					// hooked.
					if (fieldEditorEditable) {
						control.addModifyListener(modifyListener = new ModifyListener() {
							@Override
							public void modifyText(final ModifyEvent event) {
								setPresentsDefaultValue(false);
								final boolean oldState = isValid;
								refreshValidState();

								if (isValid != oldState) {
									fireStateChanged(IS_VALID, oldState,
											isValid);
								}

								String newValue = control.getText();
								if (newValue == null) {
									newValue = "";//$NON-NLS-1$
								}
								if (!newValue.equals(oldValue)) {
									fireValueChanged(VALUE, oldValue, newValue);
									oldValue = newValue;
								}
							}
						});
					} else {
						modifyListener = null;
					}
					final SelectionAdapter mySelectionListener;
					control
							.addSelectionListener(mySelectionListener = new SelectionAdapter() {
								@Override
								public void widgetSelected(final SelectionEvent event) {
									setPresentsDefaultValue(false);
									final boolean oldState = isValid;
									refreshValidState();

									if (isValid != oldState) {
										fireStateChanged(IS_VALID, oldState,
												isValid);
									}

									// Combo.getText never returns null, so no empty-string
									// fallback is needed here, unlike the modify path.
									final String newValue = control.getText();
									if (!newValue.equals(oldValue)) {
										fireValueChanged(VALUE, oldValue,
												newValue);
										oldValue = newValue;
									}
								}
							});
					control.addDisposeListener(new DisposeListener() {
						@Override
						public void widgetDisposed(final DisposeEvent event) {
							if (modifyListener != null) {
								control.removeModifyListener(modifyListener);
							}
							if (mySelectionListener != null) {
								control
										.removeSelectionListener(mySelectionListener);
							}
						}
					});
				} else {
					if (!fieldEditorEditable) {
						if (lv != null) {
							final ListViewer control = lv;
							final ISelectionChangedListener mySelectionChangedListener;
							control
									.addSelectionChangedListener(mySelectionChangedListener = new ISelectionChangedListener() {
										@Override
										public void selectionChanged(final SelectionChangedEvent event) {
											final List<String> selections = ((IStructuredSelection) control
													.getSelection()).toList();
											final String[] sels = new String[selections
													.size()];
											selections.toArray(sels);
											String newValue = getCommaSeparatedListFromArray(sels);
											if (newValue == null) {
												newValue = "";//$NON-NLS-1$
											}
											if (!newValue.equals(oldValue)) {
												setPresentsDefaultValue(false);
												fireValueChanged(VALUE,
														oldValue, newValue);
												oldValue = newValue;
											}
										}
									});
							control.getList().addDisposeListener(
									new DisposeListener() {
										@Override
										public void widgetDisposed(
												final DisposeEvent event) {
											if (mySelectionChangedListener != null) {
												control
														.removeSelectionChangedListener(mySelectionChangedListener);
											}
										}
									});
						} else {
							final CheckboxTableViewer control = tv;
							final ICheckStateListener myCheckStateListener;
							control
									.addCheckStateListener(myCheckStateListener = new ICheckStateListener() {
										@Override
										public void checkStateChanged(
												final CheckStateChangedEvent event) {
											// Deselect actions run on every uncheck, even when the
											// joined value does not change; select actions run
											// only on a check that actually changes the value.
											if (deselectActions != null
													&& !event.getChecked()) {
												performDeselectActions(
														property,
														deselectActions);
											}

											final Object[] selObj = control
													.getCheckedElements();
											String[] sels = null;
											if (selObj != null) {
												final int je = selObj.length;
												sels = new String[je];
												for (int j = 0; j < je; j++) {
													sels[j] = (String) selObj[j];
												}
											}
											String newValue = getCommaSeparatedListFromArray(sels);
											if (newValue == null) {
												newValue = "";//$NON-NLS-1$
											}
											if (!newValue.equals(oldValue)) {
												setPresentsDefaultValue(false);
												fireValueChanged(VALUE,
														oldValue, newValue);
												oldValue = newValue;
												if (selectActions != null
														&& event.getChecked()) {
													performSelectActions(
															property,
															selectActions);
												}
											}
										}
									});
							control.getTable().addDisposeListener(
									new DisposeListener() {
										@Override
										public void widgetDisposed(
												final DisposeEvent event) {
											if (myCheckStateListener != null) {
												control
														.removeCheckStateListener(myCheckStateListener);
											}
										}
									});
						}
					} else {
						final org.eclipse.swt.widgets.List control = lv.getList();
						final Listener myListener;
						// Editable lists report their whole item list, not their selection, as the
						// value; SWT.Modify is raised for the List by the edit buttons.
						control.addListener(SWT.Modify, myListener = new Listener() {
							@Override
							public void handleEvent(final Event event) {
								final String[] selections = control.getItems();
								String newValue = getCommaSeparatedListFromArray(selections);
								if (newValue == null) {
									newValue = "";//$NON-NLS-1$
								}
								if (!newValue.equals(oldValue)) {
									setPresentsDefaultValue(false);
									fireValueChanged(VALUE, oldValue, newValue);
									oldValue = newValue;
								}
							}
						});
						control.addDisposeListener(new DisposeListener() {
							@Override
							public void widgetDisposed(final DisposeEvent event) {
								if (myListener != null) {
									control.removeListener(SWT.Modify,
											myListener);
								}
							}
						});
					}
				}
				// Sets the initial validity so a required field that starts empty is invalid
				// before any edit.
				refreshValidState();
			}

			@Override
			public Element getProperty() {
				return property;
			}

			/**
			 * Reloads choices from the element and refills the control, keeping the combo index or
			 * viewer selection. If there are no choices the widget is left as it is; oldValue is
			 * cleared so the next change always fires.
			 */
			@Override
			public void refresh() {
				oldValue = ""; //$NON-NLS-1$
				choices = getChoices(property);
				if (choices == null) {
					return;
				}
				if (isCombo) {
					final Combo control = (Combo) fieldEditorControl;
					final String[] labels = getLabels(choices);
					if (labels != null) {
						final int index = control.getSelectionIndex();
						control.setItems(labels);
						if (fieldEditorIsMulti) {
							control.pack();
							control.redraw();
						}
						// The old index is restored by position, so it may point at a different
						// label if the choice list changed.
						control.select(index);
					} else {
						control.removeAll();
					}
				} else {
					String[] labels = getLabels(choices);
					if (labels != null) {
						if (lv != null) {
							final ISelection currSelection = lv
									.getSelection();
							lv.getList()
									.removeAll();
							lv.add(labels);
							lv.setSelection(
									currSelection, true);
						} else {
							if (tv != null) {
								final ISelection currSelection = tv
										.getSelection();
								tv.getTable()
										.removeAll();
								tv.add(labels);
								tv.setSelection(
										currSelection, true);
							}
						}
					}
				}

			}

			@Override
			public void refreshValidState() {
				String value = null;
				// Only combos and texts marked required can be invalid; a value that is empty or
				// whitespace after transform fails.
				if ((isCombo | isText)
						&& getBooleanAttribute(property, "required", false)) {
					if (isCombo) {
						value = ((Combo) fieldEditorControl).getText();

					} else {
						value = transform(property,
								((Text) fieldEditorControl).getText());
					}
					if (value == null || value.trim().length() == 0) {
						isValid = false;
						return;
					}
				}
				isValid = true;
			}

			@Override
			public boolean isValid() {
				return isValid;
			}

			/**
			 * Only the single value control is toggled; the label and group are left alone.
			 */
			@Override
			public void setEnabled(final boolean enabled1, final Composite parent1) {
				fieldEditorControl.setEnabled(enabled1);
			}

			@Override
			public int getNumberOfControls() {
				return 1;
			}

			/**
			 * These are empty because the page builds and lays out the controls itself; the editor
			 * is used only for loading, defaults and storing.
			 */
			@Override
			protected void adjustForNumColumns(final int numColumns) {
			}

			@Override
			protected void doFillIntoGrid(final Composite parent1, final int numColumns) {
			}

			@Override
			protected void createControl(final Composite parent1) {
			}

			/**
			 * Disposed controls are skipped so a store or load after the page closes does not
			 * touch dead widgets.
			 */
			@Override
			protected void doLoad() {
				if (fieldEditorControl.isDisposed()) {
					return;
				}
				setPresentsDefaultValue(false);
				setValue(getPreferenceStore().getString(getPreferenceName()));
			}

			@Override
			protected void doLoadDefault() {
				if (fieldEditorControl.isDisposed()) {
					return;
				}
				setPresentsDefaultValue(true);
				setValue(getPreferenceStore().getDefaultString(
						getPreferenceName()));
			}

			@Override
			protected void doStore() {
				if (fieldEditorControl.isDisposed()) {
					return;
				}
				String value2 = getValue();
				if (value2 == null) {
					value2 = "";//$NON-NLS-1$
				}
				// An empty value is stored as "", never null.
				getPreferenceStore().setValue(getPreferenceName(), value2);
			}

			/**
			 * Sets this field editor's value.
			 *
			 * @param value
			 *            the new value, or <code>null</code> meaning the empty
			 *            string
			 */
			private void setValue(final String value) {
				if (isCombo) {
					final Combo combo = (Combo) fieldEditorControl;
					// The stored value is mapped to its display label; an editable combo shows an
					// unknown value as-is, while a read-only one shows empty.
					String label = getLabelFromValue(choices, value);
					if (label == null && fieldEditorEditable) {
						label = value;
					}
					if (label == null) {
						label = "";//$NON-NLS-1$
					}
					combo.setText(label);
					oldValue = label;
				} else if (isText) {
					String valueText = value;
					if (valueText == null) {
						valueText = "";//$NON-NLS-1$
					}

					((Text) fieldEditorControl).setText(valueText);
					oldValue = valueText;
				} else {
					if (!fieldEditorEditable) {
						final String oldString = value;
						String[] sels = getArrayFromCommaSeparatedList(oldString);
						if (sels == null) {
							if (tv != null) {
								tv.setAllChecked(false);
							} else {
								lv.setSelection(StructuredSelection.EMPTY);
							}
							return;
						}
						final int je = sels.length;
						final List<String> selList = new ArrayList<>();
						// Values with no matching choice are dropped, so oldValue holds only the
						// labels actually selected, e.g. "a,zz" with only a known becomes "A".
						String newString = "";
						for (int j = 0; j < je; j++) {
							final String map = getLabelFromValue(choices,
									sels[j]);
							if (map != null) {
								selList.add(map);
								if (newString.length() == 0) {
									newString = map;
								} else {
									newString = newString + "," + map;
								}
							}
						}
						sels = new String[selList.size()];
						selList.toArray(sels);

						if (tv != null) {
							tv.setCheckedElements(sels);
						} else {
							lv.setSelection(new StructuredSelection(sels), true);
						}
						oldValue = newString;
					} else {
						// An editable list is rebuilt entirely from the stored comma list; blank
						// input leaves it empty.
						lv.getList().removeAll();
						if (value == null || value.trim().length() == 0) {
							oldValue = "";
							return;
						}
						String[] out = getArrayFromCommaSeparatedList(value);
						if (out == null || out.length == 0) {
							oldValue = "";
							return;
						}
						final String value2 =
								getCommaSeparatedListFromArray(
										out);
						lv.add(out);
						oldValue = value2;
					}
				}
			}

			/**
			 * Returns this field editor's value.
			 *
			 * @return the value
			 */
			private String getValue() {
				if (isCombo) {
					String label = ((Combo) fieldEditorControl).getText();
					// Labels are mapped back to stored values; whitespace-only results become
					// null, which doStore writes as "".
					String val = getValueFromLabel(choices, label);
					if (val == null && fieldEditorEditable) {
						val = label;
					}
					if (val != null && val.trim().length() == 0) {
						val = null;
					}
					return val;

				} else if (isText) {
					final String value1 = transform(property,
							((Text) fieldEditorControl).getText());
					return value1.trim().length() == 0 ? null : value1;
				} else {
					if (!fieldEditorEditable) {
						String[] labels = null;
						List<String> selections;
						int j = 0;
						if (lv != null) {
							selections = ((IStructuredSelection) lv
									.getSelection()).toList();
							if (selections == null) {
								// An empty array still goes through the join below and yields
								// null, same as nothing checked.
								labels = new String[0]; //signal nothing selected
							} else {
								labels = new String[selections.size()];
								selections.toArray(labels);
							}
						} else {
							final Object[] selObj = tv
									.getCheckedElements();
							if (selObj != null) {
								final int je = selObj.length;
								labels = new String[je];
								for (j = 0; j < je; j++) {
									labels[j] = (String) selObj[j];
								}
							}
						}
						if (labels == null) {
							return null;
						} else {
							final int je = labels.length;
							String newString = "";
							for (j = 0; j < je; j++) {
								final String map = getValueFromLabel(
										choices, labels[j]);
								if (map != null) {
									if (newString.length() == 0) {
										newString = map;
									} else {
										newString = newString + "," + map;
									}
								}
							}
							if (newString.trim().length() == 0) {
								newString = null;
							}
							return newString;
						}
					} else {
						final String[] widgetValues = lv.getList()
								.getItems();
						if (widgetValues == null
								|| widgetValues.length == 0) {
							return null;
						} else {
							return getCommaSeparatedListFromArray(widgetValues);
						}
					}
				}
			}

		}

		// A field editor is registered only for a non-empty preferenceName; the default comes from
		// defaultValue after resolving and localising it.
		attr = getAttribute(property, "preferenceName");
		if (attr != null && attr.length() > 0) {
			final TextFieldEditor fieldEditor = new TextFieldEditor();
			fieldEditor.setPreferenceName(attr);
			attr = toLocalizedString(getResolvedString(
					getAttribute(property, "defaultValue"), property));
			if (attr != null) {
				getPreferenceStore().setDefault(fieldEditor.getPreferenceName(),
						attr);
			}

			addField(fieldEditor);
		}

	}

	/**
	 * Lets page code refresh choice lists and find the element behind each field editor.
	 */
	interface GenericPropertyEditor {
		public void refresh();

		public Element getProperty();

	}
}
