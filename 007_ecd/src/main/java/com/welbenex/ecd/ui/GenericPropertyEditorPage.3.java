package com.welbenex.ecd.ui;

import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import java.util.Arrays;
import java.util.List;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {
	
	interface GenericPropertyEditor {
		void refresh();
		Element getProperty();
	}
	private ToolTipHandler toolTipHandler;
	
	/**
	 * Control objects and related fields created when the configuration is processed
	 */
	Button myButton = null;
	Text destNameTxt;
	Text srcNameTxt;
	Text updateDestNameTxt;
	Table fileMappingTable;
	private void showButtonProperty(Composite contents, Element property, int verticalSpan, int horizontalSpan) {
		boolean enabled = getBooleanAttribute(property, "enabled", true);
		boolean visible = getBooleanAttribute(property, "visible", true);
		getColorAttribute(property, "bgColor", null);
		Color fgColor = getColorAttribute(property, "fgColor", null);
		Font font = getFontAttribute(property, null);
		List<Node> choices = getChoices(property);
		// A property counts as a group only when it has choices and its behavior is check, toggle
		// or radio. Radio groups hold a single value, while check and toggle groups hold a
		// comma-separated list.
		boolean isGroup = choices != null;
		boolean isListType = isGroup;
		boolean isLink = false;
		int style = SWT.PUSH;
		String direction = null;
		
		String behavior = getAttribute(property, "behavior");
		if(behavior != null) {
			if("check".equals(behavior)) {
				style = SWT.CHECK;
			} else if("toggle".equals(behavior)) {
				style = SWT.TOGGLE;
			} else if("radio".equals(behavior)) {
				style = SWT.RADIO;
				isListType = false;
			} else if("arrow".equals(behavior)) {
				isGroup = false;
				style = SWT.ARROW;
				isLink = true;
				// The "direction" attribute only applies if the behavior attribute is set to "arrow"
				direction = getAttribute(property, "direction");
				if(direction != null) {
					if("up".equals(direction)) {
						style |= SWT.UP;
					} else if("down".equals(direction)) {
						style |= SWT.DOWN;
					} else if("left".equals(direction)) {
						style |= SWT.LEFT;
					} else if("right".equals(direction)) {
						style |= SWT.RIGHT;
					}
				}
			} else {
				isGroup = false;
			}
		} else {
			isGroup = false;
		}
		// Arrow buttons get no justify flag, font, image or label, since their direction bits
		// share the style word with the alignment bits.
		if(!isLink) {
			String justify = getAttribute(property, "justify");
			if(justify != null) {
				if("center".equals(justify)) {
					style |= SWT.CENTER;
				} else if("right".equals(justify)) {
					style |= SWT.RIGHT;
				} else if("left".equals(justify)) {
					style |= SWT.LEFT;
				}
			}
		}
		if(getBooleanAttribute(property, "flat", false)) {
			style |= SWT.FLAT;
		}
		Group group = null;
		if(isGroup) {
			int border = SWT.SHADOW_ETCHED_IN;
			String borderAttr = getAttribute(property, "border");
			if(borderAttr != null) {
				if("none".equals(borderAttr)) {
					border = SWT.SHADOW_NONE;
				} else if("in".equals(borderAttr)) {
					border = SWT.SHADOW_IN;
				} else if("out".equals(borderAttr)) {
					border = SWT.SHADOW_OUT;
				} else if("etchedOut".equals(borderAttr)) {
					border = SWT.SHADOW_ETCHED_OUT;
				}
			}
			group = new Group(contents, border);
			GridData gridData = new GridData(GridData.FILL_BOTH);
			gridData.horizontalSpan = horizontalSpan;
			gridData.verticalSpan = verticalSpan;
			group.setLayoutData(gridData);
			String labelText = getAttribute(property, "label");
			if(labelText != null) {
				group.setText(toLocalizedString(labelText));
			}
			group.setData(property);
			group.setLayout(new GridLayout());
			if(!enabled) {
				group.setEnabled(false);
			}
			if(!visible) {
				group.setVisible(false);
			}
			if(fgColor != null) {
				group.setForeground(fgColor);
			}
			
			// Create the buttons within the group
			Composite parent = group;
			int size = choices != null ? choices.size() : 0;
			for(int i = 0; i < size; ++i) {
				Element choice = (Element)choices.get(i);
				myButton = new Button(parent, style);
				GridData buttonData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_CENTER);
				myButton.setLayoutData(buttonData);
				if(font != null) {
					myButton.setFont(font);
				}
				Image image = getImageAttribute(choice, null);
				if(image != null) {
					myButton.setImage(image);
				}
				String value = getAttribute(choice, "label");
				if(value != null) {
					myButton.setText(toLocalizedString(value));
				}
				// Save the choice object for future reference
				myButton.setData(choice);
				if(fgColor != null) {
					myButton.setForeground(fgColor);
				}
				if(!enabled) {
					myButton.setEnabled(false);
				}
				if(!visible) {
					myButton.setVisible(false);
				}
				// Each choice button gets its own hover help. The group itself is also registered
				// further down.
				toolTipHandler.activateHoverHelp(myButton);
			}
		} else {
			myButton = new Button(contents, style);
			GridData gridData = new GridData(GridData.FILL_HORIZONTAL | GridData.GRAB_VERTICAL | GridData.VERTICAL_ALIGN_CENTER);
			gridData.horizontalSpan = horizontalSpan;
			gridData.verticalSpan = verticalSpan;
			myButton.setLayoutData(gridData);
			if(!isLink) {
				if(font != null) {
					myButton.setFont(font);
				}
				Image image = getImageAttribute(property, null);
				if(image != null) {
					myButton.setImage(image);
				}
				String value = getAttribute(property, "label");
				if(value != null) {
					myButton.setText(toLocalizedString(value));
				}
			}
			// Save the property object for future reference
			myButton.setData(property);
			if(fgColor != null) {
				myButton.setForeground(fgColor);
			}
			if(!enabled) {
				myButton.setEnabled(false);
			}
			if(!visible) {
				myButton.setVisible(false);
			}
		}
		String id = getAttribute(property, "id");
		if((id != null) &&
				(id.equals("browseDCB") || id.equals("updateDest")) ){
			
			/**
			 * Button handler - browse the DCB or update the destination paths
			 */
			 SelectionAdapter myButtonListener = new SelectionAdapter() {
			        public void widgetSelected(SelectionEvent  event ) { 
			          // The text fields and table are read from instance fields when the button is
			          // clicked, not when it is built. They must be assigned before then or this
			          // handler throws.
			          if( id.equals("browseDCB")) {
			        	  Shell parent  = new Shell();
					      BrowseDCB dlg = new BrowseDCB( parent, SWT.NONE );
					      boolean rc    = dlg.OpenDialog ();
					      if( rc ) {  
					    	  //get the dcb filespath and set to field
					    	  destNameTxt.setText( dlg.dspath);
					    	  //get the dcb name and set to field
					    	  srcNameTxt.setText( dlg.dsname);
					
					      }
					      dlg = null;
					} else if( id.equals("updateDest")) { // replace the path in existing <destination> tags
				    	  // An empty folder field means the click does nothing. Only column 1 (the
				    	  // destination) of each mapping row is rewritten.
				    	  if(!updateDestNameTxt.getText().isEmpty()) {
					    	  for( TableItem tbi :fileMappingTable.getItems()) {
					    		  String destText = tbi.getText(1);
					    		  // The separator is picked per string: backslash if one occurs
					    		  // anywhere, otherwise forward slash. Rows whose destination has
					    		  // neither separator are left untouched.
					    		  int nosep1 = destText.lastIndexOf('\\');
					    		  char sep = '\\';
					    		  if(nosep1 == -1) {
					    			  sep = '/';
					    		  }
					    		  int nosep2 = destText.lastIndexOf(sep);
					    		  if(nosep2 != -1) {
					    			  // The same separator choice is made again for the new folder
					    			  // text. A folder with no separator at all leaves the row
					    			  // unchanged.
					    			  nosep1 = updateDestNameTxt.getText().lastIndexOf('\\');
					    			  sep = '\\';
					    			  if(nosep1 == -1) {
						    			  sep = '/';
						    		  }
					    			  int nosep3 = updateDestNameTxt.getText().lastIndexOf(sep);
					    			  if(nosep3 != -1) {
					    				  // Keeps any drive or scheme prefix up to the first ':'
					    				  // (empty when there is none), then the new folder, then
					    				  // the old file name after its last separator. A
					    				  // separator is added only when the new folder doesn't
					    				  // already end in one. Example: "C:\old\a.dat" with
					    				  // "D:\new" gives "C:D:\new\a.dat".
					    				  tbi.setText(1, (destText.substring(0, destText.indexOf(":")+1) +
					    						  updateDestNameTxt.getText() + ((nosep3 == updateDestNameTxt.getText().length()-1) ? "" : sep) +
							    				  destText.substring(nosep2+1))); 
					    			  }
					    		  }
					    	  }
					    	 
					      }
					}

			        } 
			      }; // end of button selectionlistener
			      // Handlers are attached only to the last button made. For a group that is the
			      // last choice button.
			      myButton.addSelectionListener((SelectionListener) myButtonListener);
			      myButton.addDisposeListener(new DisposeListener() {
			         public void widgetDisposed( DisposeEvent e ) {
			              // myButton is the most recently created button, not necessarily the one
			              // being disposed. A later call to this method changes which button this
			              // check and removal refer to.
			              if (!myButton.isDisposed()) {
			            	  myButton.removeSelectionListener((SelectionListener) myButtonListener);
			              }
			        } // end widgetDisposed()
			     }
			    ); //end addDisposeListener
		}
		
		// Now attach a field editor to the Control.
		// This is required so that the standard "Restore Defaults" and
		// "Apply" buttons work correctly.
		final boolean fieldEditorIsGroup = isGroup;
		final boolean fieldEditorIsListTypeGroup = isListType;
		// For a group the field editor works on the Group and reaches the buttons through its
		// children, so the group must hold only Buttons.
		final Control fieldEditorControl = isGroup ? (Control)group : (Control)myButton;
		toolTipHandler.activateHoverHelp(fieldEditorControl);
		String preferenceName = getAttribute(property, "preferenceName");
		if(preferenceName != null && preferenceName.length() > 0) {
			class ButtonFieldEditor extends FieldEditor implements GenericPropertyEditor {
				/**
				 * Empty until the first load or selection. It is used to fire VALUE changes only
				 * when the string actually differs.
				 */
				private String oldValue = "";
				public ButtonFieldEditor() {
					if(!fieldEditorIsGroup) {
						addListeners((Button)fieldEditorControl);
					} else {
						Control[] children = ((Group)fieldEditorControl).getChildren();
						int size = children != null ? children.length : 0;
						for(int i = 0; i < size; ++i) {
							addListeners((Button)children[i]);
						}
					}
				}
				public Element getProperty() {
					return property;
				}
				public void refresh() {
					// Intentionally do nothing
				}
				private void addListeners(final Button button) {
					SelectionAdapter mySelectionListener;
					button.addSelectionListener(mySelectionListener = new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							if(!fieldEditorIsGroup) {
								// A single button stores "true" or "false" from its selection
								// state.
								String value = (new Boolean(button.getSelection())).toString();
								if(!value.equals(oldValue)) {
									setPresentsDefaultValue(false);
									fireValueChanged(FieldEditor.VALUE, oldValue, value);
									oldValue = value;
								}
							} else {
								if(!fieldEditorIsListTypeGroup) {
									// Radio buttons fire for both the button losing selection and
									// the one gaining it. Only the newly selected one reports a
									// value.
									if(!button.getSelection()) {
										return;
									}
									// The events carry the visible label, while doStore maps
									// labels back to values through the choices.
									String value = button.getText();
									if(!value.equals(oldValue)) {
										setPresentsDefaultValue(false);
										fireValueChanged(FieldEditor.VALUE, oldValue, value);
										oldValue = value;
									}
								} else {
									Control[] children = ((Group)fieldEditorControl).getChildren();
									int size = children != null ? children.length : 0;
									String value = "";
									// Rebuilds the whole selection in child order, e.g. "A,C" when
									// the first and third boxes are checked.
									for(int i = 0; i < size; ++i) {
										Button b = (Button)children[i];
										if(!b.getSelection()) {
											continue;
										}
										String s = b.getText();
										if(value.length() != 0) {
											value += ("," + s);
										} else {
											value = s;
										}
									}
									if(!value.equals(oldValue)) {
										setPresentsDefaultValue(false);
										fireValueChanged(FieldEditor.VALUE, oldValue, value);
										oldValue = value;
									}
								}
							}
						}
					});
					
					button.addDisposeListener(new DisposeListener() {
				         public void widgetDisposed( DisposeEvent e ) {
				              if (mySelectionListener != null) {
				            	  button.removeSelectionListener((SelectionListener) mySelectionListener);
				              }
				        } // end widgetDisposed()
				     }
					);
				}
				public void setEnabled(boolean enabled, Composite parent) {
					if(fieldEditorControl.isDisposed()) {
						return;
					}
					fieldEditorControl.setEnabled(enabled);
					if(fieldEditorIsGroup) {
						Control[] children = ((Group)fieldEditorControl).getChildren();
						int size = children != null ? children.length : 0;
						for(int i = 0; i < size; ++i) {
							children[i].setEnabled(enabled);
						}
					}
				}
				/**
				 * The control is already built by showButtonProperty, so the grid layout hooks
				 * below are left empty.
				 */
				public int getNumberOfControls() {
					return 1;
				}
				protected void adjustForNumColumns(int numColumns) {
					// Intentionally does nothing
				}
				protected void doFillIntoGrid(Composite parent, int numColumns) {
					// Intentionally does nothing
				}
				protected void createControl(Composite parent) {
					// Intentionally does nothing
				}
				/**
				 * Each load and store returns early once the controls are gone, so calls after the
				 * page closes are harmless.
				 */
				protected void doLoad() {
					if(fieldEditorControl.isDisposed()) {
						return;
					}
					setPresentsDefaultValue(false);
					// A missing key yields the store's empty string, which sets a single button to
					// false and clears every choice in a group.
					setValue(getPreferenceStore().getString(getPreferenceName()));
				}
				protected void doLoadDefault() {
					if(fieldEditorControl.isDisposed()) {
						return;
					}
					setPresentsDefaultValue(true);
					setValue(getPreferenceStore().getDefaultString(getPreferenceName()));
				}
				protected void doStore() {
					if(fieldEditorControl.isDisposed()) {
						return;
					}
					String value = getValue();
					if(value == null) {
						// With nothing selected, an empty string is stored rather than leaving the
						// old value in place.
						value = "";
					}
					getPreferenceStore().setValue(getPreferenceName(), value);
				}
				/**
				 * Set the selection of the button(s) from the stored string value.
				 */
				private void setValue(String value) {
					if(!fieldEditorIsGroup) {
						((Button)fieldEditorControl).setSelection((new Boolean(value).booleanValue()));
						oldValue = value;
					} else if(!fieldEditorIsListTypeGroup) {
						Group groupControl = (Group)fieldEditorControl;
						// The stored value is mapped to its label, because the buttons are matched
						// by their text.
						String s = getLabelFromValue(choices, value);
						// If the stored value is not in the choices (any longer) then
						// make all of the buttons in the group deselected
						if(s == null) {
							s = "";
						}
						Control[] children = groupControl.getChildren();
						int size = children != null ? children.length : 0;
						for(int i = 0; i < size; ++i) {
							Button button = (Button)children[i];
							if(s.equals(button.getText())) {
								 button.setSelection(true);
								 oldValue = s;
							} else {
								 button.setSelection(false);
							}
						}
					} else {
						Group groupControl = (Group)fieldEditorControl;
						// Stored values are compared against each button's label after it is
						// mapped to its value. oldValue then keeps the labels, to match what
						// selection events fire.
						List<String> valuesList = Arrays.asList(getArrayFromCommaSeparatedList(value));
						String newValue = "";
						Control[] children = groupControl.getChildren();
						int size = children != null ? children.length : 0;
						for(int i = 0; i < size; ++i) {
							Button button = (Button)children[i];
							String s = button.getText();
							String s2 = getValueFromLabel(choices, s);
							if(valuesList.contains(s2)) {
								button.setSelection(true);
								if(newValue.length() == 0) {
									newValue = s;
								} else {
									newValue += ("," + s);
								}
							} else {
								 button.setSelection(false);
							}
						}
						oldValue = newValue;
					}
				}
				/**
				 * Transform the currently selected strings into the format
				 * used for the string value.
				 */
				private String getValue() {
					if(!fieldEditorIsGroup) {
						Button button = (Button)fieldEditorControl;
						return (new Boolean(button.getSelection())).toString();
					} else if(!fieldEditorIsListTypeGroup) {
						Control[] children = ((Group)fieldEditorControl).getChildren();
						int size = children != null ? children.length : 0;
						for(int i = 0; i < size; ++i) {
							Button button = (Button)children[i];
							if(!button.getSelection()) {
								continue;
							}
							String s = button.getText();
							// Get the "value" from the "label"
							return getValueFromLabel(choices, s);
						}
						// Returns null when no radio is selected.
						return null;
					} else {
						Control[] children = ((Group)fieldEditorControl).getChildren();
						int size = children != null ? children.length : 0;
						if(size == 0) {
							return null;
						}
						String newValue = "";
						for(int i = 0; i < size; ++i) {
							Button button = (Button)children[i];
							String s = button.getSelection() ? button.getText() : null;
							if(s != null) {
								// Get the "value" from the "label"
								String s2 = getValueFromLabel(choices, s);
								// A selected label with no matching value becomes an empty entry,
								// so "a,,b" can be stored.
								if(s2 == null) {
									s2 = "";
								}
								if(newValue.length() == 0) {
									newValue = s2;
								} else {
									newValue += ("," + s2);
								}
							}
						}
						// A list made only of empty or blank entries is treated as no value.
						if(newValue.trim().length() == 0) {
							newValue = null;
						}
						return newValue;
					}
				}
			}
			
			// Resolve and localize the "defaultValue" attribute and, if there is
			// a result, put it in the preference store as the default
			ButtonFieldEditor fieldEditor = new ButtonFieldEditor();
			fieldEditor.setPreferenceName(preferenceName);
			// The default is set only when the attribute resolves to something. Otherwise the
			// store's existing default stays.
			String defaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
			if(defaultValue != null) {
				getPreferenceStore().setDefault(preferenceName, defaultValue);
			}
			addField(fieldEditor);
		}
	}
	
	/**
	 * Only the exact words "lowercase" and "uppercase" change the case, ignoring their own case.
	 * Any other transform value returns the input unchanged.
	 */
	private String transform(Element property, String value) {
		if(value == null) {
			return null;
		}
		String transform = getAttribute(property, "transform");
		if("lowercase".equalsIgnoreCase(transform)) {
			return value.toLowerCase();
		} else if("uppercase".equalsIgnoreCase(transform)) {
			return value.toUpperCase();
		}
		return value;
	}
}
