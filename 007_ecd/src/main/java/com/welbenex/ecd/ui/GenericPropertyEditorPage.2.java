package com.welbenex.ecd.ui;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements
		IWorkbenchPreferencePage {

	/*
	 * ***************************************************************************************************
	 * Modifiable class fields
	 * ***************************************************************************************************
	 */

	private IProject project;

	private Composite propertiesPanel;
	private ToolTipHandler toolTipHandler;

	private ResourceBundle resourceBundle;

	private List<File> imageFiles;

	/*
	 * ***************************************************************************************************
	 * Inner classes
	 * ***************************************************************************************************
	 */

	static interface GenericPropertyEditor {
		Element getProperty();
		void refresh();
	}

	/*
	 * ***************************************************************************************************
	 * Build UI for category
	 * ***************************************************************************************************
	 */

	private void showPropertiesForCategory(Composite parent, Element elem) {

		// Rebuilding for another category first disposes the previous field editors and panel, so
		// old editors do not keep writing to the store.
		if (propertiesPanel != null && !propertiesPanel.isDisposed()) {
			disposeFields();
			propertiesPanel.dispose();
		}

		propertiesPanel = new Composite(parent, SWT.NONE);
		propertiesPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (toolTipHandler != null)
			toolTipHandler.dispose();

		// The hover handler is bound to this panel's shell, so it is recreated each time the panel
		// is rebuilt.
		toolTipHandler = new ToolTipHandler(propertiesPanel.getShell(), 300, 400);
		toolTipHandler.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {

				Object data = null;

				// Table rows without their own Element fall back to the table's data, so a whole
				// table shares one tooltip.
				if (element instanceof TableItem) {
					data = ((TableItem)element).getData();
					if (!(data instanceof Element))
						data = ((TableItem)element).getParent().getData();
				}
				else
					data = ((Widget)element).getData();

				if (data == null)
					return null;

				if (!(data instanceof Element))
					return null;

				Element property = (Element)data;

				String tooltip = getAttribute(property, "tooltip");
				// With no tooltip attribute the label text is shown instead.
				if (tooltip == null)
					tooltip = getAttribute(property, "label");

				return toLocalizedString(tooltip);
			}
		});

		List<Node> types = new ArrayList<Node>();
		Element typesElement = getElementByTagName(elem, "types");
		if (typesElement != null) {
			NodeList typeList = typesElement.getChildNodes();
			if (typeList != null) {
				int n = typeList.getLength();

				for (int i = 0; i < n; ++i) {
					Node node = typeList.item(i);
					if ("type".equals(node.getNodeName()))
						types.add(node);
				}
			}
		}

		Element properties = getElementByTagName(elem, "properties");
		// A category element may itself be the properties element; any other element with no
		// properties child shows an empty panel.
		if (properties == null) {
			if (!"properties".equals(elem.getNodeName()))
				return;
			properties = elem;
		}

		int width = getIntegerAttribute(properties, "width", 1);
		int height = getIntegerAttribute(properties, "height", 1);
		getColorAttribute(properties, "bgColor", null);
		Color fgColor = getColorAttribute(properties, "fgColor", null);
		Font font = getFontAttribute(properties, null);

		if (fgColor != null)
			propertiesPanel.setForeground(fgColor);

		if (font != null)
			propertiesPanel.setFont(font);

		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.horizontalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		// Each grid cell is one column of equal width, so a property's width attribute counts
		// cells, not pixels.
		layout.numColumns = width;
		layout.makeColumnsEqualWidth = true;

		propertiesPanel.setLayout(layout);

		NodeList nodeList = properties.getChildNodes();
		if (nodeList == null)
			return;

		int n = nodeList.getLength();

		List<Node> props = new ArrayList<Node>();

		for (int i = 0; i < n; ++i) {
			Node node = nodeList.item(i);
			if ("property".equals(node.getNodeName()))
				props.add(node);
		}

		// The layout loop relies on this row-then-column order: a property whose cell lies before
		// the cursor is moved to the cursor rather than placed back in its stated cell.
		props = sortByScreenOrder(props, width, height);
		n = props.size();
		// Marks grid cells already taken by an earlier property's span (row by row, height x
		// width), so the filler composites never cover those cells twice.
		boolean[][] used = new boolean[height][width];
		List<Composite> comps = new ArrayList<Composite>();
		int currentRow = 0;
		int currentCol = 0;

		// Runs one step past the last property (i == n) so the loop also pads the cells left free
		// up to the bottom-right corner; that pass stops before any property is placed.
		for (int i = 0; i <= n; ++i) {
			Element prop = null;
			if (i < n)
				prop = (Element)props.get(i);

			if (currentCol >= width) {
				currentCol = 0;
				++currentRow;
			}

			if (currentRow >= height)
				break;

			int x = 0;
			int y = 0;

			if (i < n) {
				// "y" and "x" are 1-based in the XML; with no attribute the property goes to the
				// current row or column.
				y = getIntegerAttribute(prop, "y", currentRow + 1) - 1;
				if (y >= height)
					break;
			}
			else
				y = height - 1;

			// A stated row above the cursor is clamped to the current row; cells already passed
			// are never revisited.
			if (y < currentRow)
				y = currentRow;
			else if (y > currentRow) {
				// fill the free cells of the rows skipped before the property
				for (; currentRow < y; ++currentRow) {
					// Free cells run from start to end; each unbroken run of cells not in used
					// becomes one filler composite, so a 4-wide row with column 2 taken by an
					// earlier span gives fillers of width 1 and 2.
					int start = currentCol;
					int end = start - 1;

					for (int j = currentCol; j < width; ++j) {
						if (used[currentRow][j]) {
							if (end >= start) {
								for (int k = start; k <= end; ++k)
									used[currentRow][k] = true;

								addComposite(propertiesPanel, 1, end - start + 1);
								start = end + 1;
							}
							else
								start = j + 1;
						}
						else
							end = j;
					}

					if (end >= start) {
						for (int k = start; k <= end; ++k)
							used[currentRow][k] = true;

						addComposite(propertiesPanel, 1, end - start + 1);
					}

					currentCol = 0;
				}
			}

			if (i < n) {
				x = getIntegerAttribute(prop, "x", currentCol + 1) - 1;
				if (x >= width)
					break;
			}
			else
				x = width - 1;

			// A stated column left of the cursor is clamped to the cursor, so two properties
			// claiming the same cell are placed side by side.
			if (x < currentCol)
				x = currentCol;
			else if (x > currentCol) {
				// fill the free cells of the current row left of the property
				int start = currentCol;
				int end = start - 1;

				for (int j = currentCol; j < x; ++j) {
					if (used[currentRow][j]) {
						if (end >= start) {
							for (int k = start; k <= end; ++k)
								used[currentRow][k] = true;

							addComposite(propertiesPanel, 1, end - start + 1);
							start = end + 1;
						}
						else
							start = j + 1;
					}
					else
						end = j;
				}

				if (end >= start) {
					for (int k = start; k <= end; ++k)
						used[currentRow][k] = true;

					addComposite(propertiesPanel, 1, end - start + 1);
				}

				currentCol = x;
			}

			if (i == n)
				break;

			// Spans are clipped to the grid, e.g. height 3 starting on row 2 of a 4-row grid
			// becomes height 2, so used is never indexed out of range.
			int h = getIntegerAttribute(prop, "height", 1);
			int maxY = currentRow + h;
			if (maxY > height) {
				maxY = height;
				h = maxY - currentRow;
			}

			int w = getIntegerAttribute(prop, "width", 1);
			int maxX = currentCol + w;
			if (maxX > width) {
				maxX = width;
				w = maxX - currentCol;
			}

			for (int j = currentRow; j < maxY; ++j)
				for (int k = currentCol; k < maxX; ++k)
					used[j][k] = true;

			Composite composite = addComposite(propertiesPanel, h, w, true);
			comps.add(composite);
			currentCol += w;
		}

		// comps and props are paired by index; a property dropped by a break has no composite, and
		// the loop covers only the composites made.
		n = comps.size();

		for (int i = 0; i < n; ++i) {
			Composite c = comps.get(i);
			int h = ((GridData)c.getLayoutData()).verticalSpan;
			int w = ((GridData)c.getLayoutData()).horizontalSpan;
			Element elem1 = (Element)props.get(i);
			showProperty(c, elem1, h, w, types);
		}

		// Fields are added by showProperty, so initialize and checkState must come after all
		// editors exist to load their values and validity.
		parent.layout();
		initialize();
		checkState();
	}

	private Composite addComposite(Composite parent, int height, int width) {
		return addComposite(parent, height, width, false);
	}

	private Composite addComposite(Composite parent, int height, int width, boolean includesEditor) {
		Composite composite = null;

		if (includesEditor)
			composite = new Composite(parent, SWT.NONE);
		else
			composite = new Composite(parent, SWT.NONE);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = width;
		gridData.verticalSpan = height;
		composite.setLayoutData(gridData);
		return composite;
	}

	private List<Node> sortByScreenOrder(List<Node> properties, final int columns, final int rows) {
		Collections.sort(properties, new Comparator() {
			public int compare(Object properyObject1, Object properyObject2) {
				Element prop1 = (Element)properyObject1;
				Element prop2 = (Element)properyObject2;
				// Properties without "y" or "x" get -1 and sort before every positioned property,
				// so they fill the first free cells from the top-left.
				int y1 = getIntegerAttribute(prop1, "y", -1);
				int y2 = getIntegerAttribute(prop2, "y", -1);

				if (y1 == y2) {
					int x1 = getIntegerAttribute(prop1, "x", -1);
					int x2 = getIntegerAttribute(prop2, "x", -1);

					if (x1 == x2)
						return 0;

					return x1 < x2 ? -1 : 1;
				}

				return y1 < y2 ? -1 : 1;
			}
		});

		return properties;
	}

	private void showProperty(Composite parent, Element prop, int verticalSpan, int horizontalSpan, List<Node> types) {
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		parent.setLayout(layout);

		String type = getAttribute(prop, "type");
		// A property with no type or an unknown type leaves its composite empty but still takes
		// its cells.
		if (type == null)
			return;

		if (type.equals("label"))
			showLabelProperty(parent, prop, verticalSpan, horizontalSpan);
		else if (type.equals("button"))
			showButtonProperty(parent, prop, verticalSpan, horizontalSpan);
		else if (type.equals("text"))
			showTextProperty(parent, prop, verticalSpan, horizontalSpan, false);
		else if (type.equals("list"))
			showTextProperty(parent, prop, verticalSpan, horizontalSpan, true);
		else if (type.equals("table"))
			showTableProperty(parent, prop, verticalSpan, horizontalSpan);
		else if (type.equals("classchooser"))
			showTreeProperty(parent, prop, verticalSpan, horizontalSpan);
		else if (type.equals("mutex"))
			showMutexProperty(parent, prop, verticalSpan, horizontalSpan);
	}

	/*
	 * ***************************************************************************************************
	 * Mutex control
	 * ***************************************************************************************************
	 */

	private void showMutexProperty(Composite parent, final Element property, int height, int width) {

		// The controller property's preference decides which nested page this mutex shows.
		Element optionProperty = getPropertyById(getAttribute(property, "controllerId"));
		final String optionPreferenceName = getAttribute(optionProperty, "preferenceName");
		// The nested page writes into its own private store; doStore copies its "value" key into
		// this page's store under the mutex preference name.
		final PreferenceStore preferenceStore = new PreferenceStore();

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = width;
		gridData.verticalSpan = height;
		composite.setLayoutData(gridData);

		final Composite fieldEditorControl = composite;
		link(property, optionProperty);
		String preferenceName = getAttribute(property, "preferenceName");

		if (preferenceName != null && preferenceName.length() > 0) {

			// shows the nested page chosen by the current value of the controller property
			class MutexFieldEditor extends FieldEditor implements GenericPropertyEditor, IPreferencePageContainer {

				private GenericPropertyEditorPage genericPropertyEditorPage;
				private boolean isValid = true;

				public MutexFieldEditor() {
					// Builds the nested page at once, so the editor always has a page before load
					// or store is called.
					refresh();
				}

				@Override
				public boolean isValid() {
					return isValid;
				}

				public Element getProperty() {
					return property;
				}

				public void refresh() {
					// The previous nested page and its controls are thrown away before a new one
					// is made for the controller's current value.
					if (genericPropertyEditorPage != null) {
						genericPropertyEditorPage.dispose();
						genericPropertyEditorPage.getControl().dispose();
					}

					String value = GenericPropertyEditorPage.this.getPreferenceStore().getString(optionPreferenceName);
					if (value == null || value.length() == 0)
						value = GenericPropertyEditorPage.this.getPreferenceStore().getDefaultString(optionPreferenceName);

					// Falls back to the "custom" properties when no properties element matches the
					// controller value.
					Element properties = getElement(property, "properties", value);
					if (properties == null)
						properties = getElement(property, "properties", "custom");

					genericPropertyEditorPage = new GenericPropertyEditorPage(project, properties, resourceBundle, imageFiles) {

						@Override
						protected Label createDescriptionLabel(Composite parent) {
							return null;
						}

						@Override
						public void createControl(Composite parent) {
							// Must come before super.createControl, which decides whether to build
							// the Default and Apply buttons.
							noDefaultAndApplyButton();
							super.createControl(parent);
						}

						@Override
						public void propertyChange(PropertyChangeEvent event) {
							super.propertyChange(event);
							// Every change on the nested page is passed up as a value change of
							// this mutex editor, so the outer page sees the edit.
							super.performOkAfterPropertyChangeEvent(event);
							MutexFieldEditor.this.setPresentsDefaultValue(false);
							MutexFieldEditor.this.fireValueChanged(event.getProperty(), event.getOldValue(), event.getNewValue());
						}
					};

					genericPropertyEditorPage.setContainer(this);
					genericPropertyEditorPage.setPreferenceStore(preferenceStore);
					genericPropertyEditorPage.setParentGenericPropertyEditorPage(GenericPropertyEditorPage.this);
					genericPropertyEditorPage.createControl(fieldEditorControl);
					genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
					fieldEditorControl.layout();

					// The preference name is set only after construction, so the first refresh
					// from the constructor skips loading and storing.
					if (getPreferenceName() != null) {
						doLoad();
						doStore();
					}

					updateButtons();
				}

				public void updateButtons() {
					boolean oldValid = isValid;
					// Validity mirrors the nested page; a state event fires only when it actually
					// changes.
					isValid = genericPropertyEditorPage.isValid();
					if (oldValid != isValid)
						fireStateChanged(IS_VALID, oldValid, isValid);
				}

				public void updateMessage() {
				}

				public void updateTitle() {
				}

				public void setEnabled(boolean enabled, Composite parent) {
					if (fieldEditorControl.isDisposed())
						return;
					fieldEditorControl.setEnabled(enabled);
				}

				public int getNumberOfControls() {
					return 1;
				}

				@Override
				protected void adjustForNumColumns(int numColumns) {
				}

				@Override
				protected void doFillIntoGrid(Composite parent, int numColumns) {
				}

				@Override
				protected void doLoad() {
					if (fieldEditorControl.isDisposed())
						return;

					setPresentsDefaultValue(false);
					String property = getPreferenceName();

					if (property != null) {
						// An empty stored string counts as unset and loads the default instead.
						if (GenericPropertyEditorPage.this.getPreferenceStore().getString(property).isEmpty())
							doLoadDefault();
						else {
							String value = GenericPropertyEditorPage.this.getPreferenceStore().getString(property);
							setValue(value);
						}
					}
				}

				@Override
				protected void doLoadDefault() {
					if (fieldEditorControl.isDisposed())
						return;

					setPresentsDefaultValue(true);
					String property = getPreferenceName();

					if (property != null) {
						String value = GenericPropertyEditorPage.this.getPreferenceStore().getDefaultString(property);
						setValue(value);
					}
				}

				@Override
				protected void doStore() {
					if (fieldEditorControl.isDisposed())
						return;

					String value = getValue();
					// A missing value is stored as an empty string, which doLoad treats as unset.
					if (value == null)
						value = "";

					String property = getPreferenceName();
					if (property != null)
						GenericPropertyEditorPage.this.getPreferenceStore().setValue(property, value);
				}

				@Override
				protected void createControl(Composite parent) {
				}

				private void setValue(String value) {
					genericPropertyEditorPage.getPreferenceStore().setValue("value", value);
					genericPropertyEditorPage.initialize();
				}

				private String getValue() {
					return genericPropertyEditorPage.getPreferenceStore().getString("value");
				}
			}

			MutexFieldEditor editor = new MutexFieldEditor();
			editor.setPreferenceName(preferenceName);
			String value = getAttribute(property, "defaultValue");
			// The default value is resolved against the property and localized before it is
			// registered in the store.
			value = getResolvedString(value, property);
			value = toLocalizedString(value);

			if (value != null)
				getPreferenceStore().setDefault(preferenceName, value);

			addField(editor);
		}
	}

	/*
	 * ***************************************************************************************************
	 * Label control
	 * ***************************************************************************************************
	 */

	private void showLabelProperty(Composite parent, Element prop, int height, int width) {
		boolean enabled = getBooleanAttribute(prop, "enabled", true);
		boolean visible = getBooleanAttribute(prop, "visible", true);
		getColorAttribute(prop, "bgColor", null);
		Color fgColor = getColorAttribute(prop, "fgColor", null);
		Font font = getFontAttribute(prop, null);

		int style = SWT.LEFT;
		String justify = getAttribute(prop, "justify");

		if (justify != null) {
			if ("center".equals(justify))
				style = SWT.CENTER;
			else if ("right".equals(justify))
				style = SWT.RIGHT;
		}

		String border = getAttribute(prop, "border");

		if (border != null) {
			if ("in".equals(border))
				style |= SWT.SHADOW_IN;
			else if ("out".equals(border))
				style |= SWT.SHADOW_OUT;
			else if ("true".equals(border))
				style |= SWT.BORDER;
		}

		boolean wrap = getBooleanAttribute(prop, "wrap", false);
		if (wrap)
			style |= SWT.WRAP;

		String label = getAttribute(prop, "label");

		if (label != null) {
			// A label of "-" or "|" makes a horizontal or vertical separator with no text.
			if ("-".equals(label)) {
				style |= SWT.SEPARATOR | SWT.HORIZONTAL;
				label = null;
			}
			else if ("|".equals(label)) {
				style |= SWT.SEPARATOR | SWT.VERTICAL;
				label = null;
			}
		}

		boolean multi = getBooleanAttribute(prop, "multi", false);
		Label labelWidget = new Label(parent, style);
		// Only multi labels fill both ways; others fill horizontally and center vertically in
		// their cell.
		GridData gridData = new GridData(multi ? GridData.FILL_BOTH
				: (GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER
						| GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL));
		gridData.horizontalSpan = width;
		gridData.verticalSpan = height;
		labelWidget.setLayoutData(gridData);

		if (font != null)
			labelWidget.setFont(font);

		if (fgColor != null)
			labelWidget.setForeground(fgColor);

		Image image = getImageAttribute(prop, null);

		if (image != null)
			labelWidget.setImage(image);

		String text = label;

		if (text != null)
			labelWidget.setText(toLocalizedString(text));

		// The Element is stored on the widget so the hover handler can look up its tooltip.
		labelWidget.setData(prop);

		if (!enabled)
			labelWidget.setEnabled(false);

		if (!visible)
			labelWidget.setVisible(false);

		toolTipHandler.activateHoverHelp(labelWidget);
	}
}
