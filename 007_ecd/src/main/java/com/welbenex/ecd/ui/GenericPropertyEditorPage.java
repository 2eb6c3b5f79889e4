/*
 * Builds an Eclipse preference page from an XML page definition: the constructor parses the
 * definition into a DOM, and createContents shows an optional category tree beside a panel that
 * lays the chosen category's property elements on a grid. Each property becomes an SWT control
 * plus a local FieldEditor subclass, registered through addField, wired to the page's preference
 * store in initialize and loaded or stored as strings, with lists joined by commas. Attribute
 * values may hold ${...} variables that resolve against the workspace, the project and other
 * properties' stored values. Properties referenced this way are recorded in links, so that
 * dependent editors are refreshed and reloaded when a referenced value changes. Mutex properties
 * and add/edit dialogs reuse this class on a sub-element, with their own store and a parent
 * pointer that variable resolution follows upward.
 */
package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.eclipse.core.resources.IProject;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITreeContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerFilter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXParseException;
import java.util.Collections;
import java.util.Comparator;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Widget;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ListViewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import java.util.Set;
import java.util.Vector;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.jdt.core.ICompilationUnit;
import org.eclipse.jdt.core.IJavaElement;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.IPackageFragment;
import org.eclipse.jdt.core.IPackageFragmentRoot;
import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.Signature;
import org.eclipse.jdt.ui.JavaElementComparator;
import org.eclipse.jdt.ui.JavaElementLabelProvider;
import org.eclipse.jdt.ui.StandardJavaElementContentProvider;
import java.util.StringTokenizer;
import org.eclipse.jface.window.Window;
import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.IWorkspaceRoot;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.graphics.Point;
import org.w3c.dom.Document;

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final String PREF_NAME = "GenericPropertyEditorPage";
	/**
	 * Prefix for the debug messages written through CobolCore.debug.
	 */
	private static final String PGM = "GenericPropertyEditorPage";
	/**
	 * Resource keys read with CobolPlugin.getResourceString, not from the page's own resource
	 * bundle.
	 */
	private static final String DESCRIPTION_TEXT = "GenericPropertyEditorPage.description";
	private static final String CATEGORIES_TEXT = "GenericPropertyEditorPage.categories";
	private static final String PROPERTIES_TEXT = "GenericPropertyEditorPage.properties";

	/**
	 * Variable names that getResolvedVariable compares against; the prefix forms take an argument
	 * that runs up to the closing brace.
	 */
	private static final String VAR_PROJECTS = "${PROJECTS}";
	private static final String VAR_OTHER_PROJECTS = "${OTHER_PROJECTS}";
	private static final String VAR_JAVAPROJECTS = "${JAVAPROJECTS}";
	private static final String VAR_OTHER_JAVAPROJECTS = "${OTHER_JAVAPROJECTS}";
	private static final String VAR_COBOLPROJECTS = "${COBOLPROJECTS}";
	private static final String VAR_OTHER_COBOLPROJECTS = "${OTHER_COBOLPROJECTS}";
	private static final String VAR_LISTING_DIR = "${LISTDIR}";
	private static final String VAR_COPYLIB_DIR = "${COPYLIB}";
	private static final String VAR_RESOURCES_DIR = "${RESRC}";
	private static final String VAR_CBLSRC_DIR = "${CBLSRC}";
	private static final String VAR_JAVASRC_DIR = "${JAVASRC}";
	private static final String VAR_INTERMEDIATE_DIR = "${INTR}";
	private static final String VAR_PROJECT_DIR = "${PROJ}";
	private static final String VAR_WORK_DIR = "${WRKDIR}";
	private static final String VAR_COPYLIB_DIRS = "${COPYLIBS}";
	private static final String VAR_RESOURCES_DIRS = "${RESRCS}";
	private static final String VAR_PATH_PREFIX = "${PATH:";
	private static final String VAR_CHOICES_PREFIX = "${CHOICES:";
	private static final String VAR_COLUMN_PREFIX = "${COLUMN:";
	private static final String VAR_VALUE_PREFIX = "${VALUE:";
	private static final String VAR_COBOLPGMS_PREFIX = "${COBOLPGMS:";

	/**
	 * Shared empty results, so callers can test the length instead of checking for null.
	 */
	private static final Element[] EMPTY_ELEMENT_ARRAY = new Element[0];
	private static final Object[] EMPTY_ARRAY = new Object[0];

	/**
	 * Set only on nested pages (mutex pages and dialog pages); getResolvedVariable follows this
	 * chain upward to find values held in the stores of enclosing pages.
	 */
	private GenericPropertyEditorPage parentGenericPropertyEditorPage;
	private IProject project;
	/**
	 * Recreated by showPropertiesForCategory each time a category is shown; getFieldEditorParent
	 * returns it.
	 */
	private Composite propertiesPanel; // the panel holding page properties
	/**
	 * Tooltip handler for the current properties panel, replaced together with the panel.
	 */
	private ToolTipHandler toolTipHandler;
	/**
	 * Root element of the page definition, or the sub-element a nested page was built on; it is
	 * set to null when the root control is disposed.
	 */
	private Element document;
	private ResourceBundle resourceBundle;
	/**
	 * Files an "image" attribute can name, matched by file name only; when this is null, every
	 * image attribute falls back to its default.
	 */
	private List<File> imageFiles;
	/**
	 * Parallel caches: fontDataList[i] describes fontList[i], and imageDataList[i] is the image
	 * name of imageList[i]; disposeOfImagesAndFonts releases the fonts and images together.
	 */
	private List<FontData> fontDataList;
	private List<String> imageDataList;
	private List<Font> fontList;
	private List<Image> imageList;

	/**
	 * Editors of the currently shown category, in creation order; initialize, checkState,
	 * performOk and performDefaults walk this list, and disposeFields empties it.
	 */
	private List<FieldEditor> fields;
	/**
	 * First invalid editor found by checkState or reported by propertyChange; setVisible gives it
	 * focus.
	 */
	private FieldEditor invalidFieldEditor = null;

	/**
	 * Maps a referenced property element to the property elements whose values or choices depend
	 * on it; link fills it and refreshLinkedListeners reads it.
	 */
	private HashMap<Element, List<Element>> links = new HashMap<Element, List<Element>>();

	/**
	 * Widgets captured by their id attribute so that the browseDCB and updateDest button handlers
	 * can reach them; each field holds the last widget created for that role.
	 */
	Button myButton = null;
	Text destNameTxt;
	Text srcNameTxt;
	Text updateDestNameTxt;
	Table fileMappingTable;

	/**
	 * Current class chooser filter, kept so it can be removed before a replacement is added.
	 */
	private ViewerFilter myFilter;

	/**
	 * Creates an instance from the XML page definition read from the given
	 * stream.
	 * 
	 * @param project
	 *            the project the page belongs to
	 * @param inputStream
	 *            the stream containing the page definition; it is closed
	 * @throws IOException
	 */
	public GenericPropertyEditorPage(IProject project, InputStream inputStream) throws IOException {
		this(project, inputStream, null, null);
	}

	public GenericPropertyEditorPage(IProject project, InputStream inputStream, ResourceBundle rb) throws IOException {
		this(project, inputStream, rb, null);
	}

	/**
	 * Main constructor; the one- and two-argument forms pass null for the missing bundle and image
	 * files.
	 */
	public GenericPropertyEditorPage(IProject project, InputStream inputStream, ResourceBundle rb, File[] imageFiles)
			throws IOException {
		super(GRID);

		this.project = project;
		resourceBundle = rb;
		// The array is wrapped rather than copied; null disables images.
		this.imageFiles = imageFiles == null ? null : Arrays.asList(imageFiles);

		// The parser factory is looked up with this class's loader as the thread's context loader,
		// and the caller's loader is restored in finally whether or not parsing succeeds.
		Thread t = Thread.currentThread();
		ClassLoader loader = t.getContextClassLoader();
		t.setContextClassLoader(getClass().getClassLoader());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			factory.setValidating(false);
			// Comments are skipped so that child-node scans only meet elements and text.
			factory.setIgnoringElementContentWhitespace(true);

			// new Xerces features to turn off dtd loading
			try {
				factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-external-dtd", new Boolean(
						false));
			} catch (Exception e) {
			}
			try {
				factory.setAttribute("http://apache.org/xml/features/nonvalidating/load-dtd-grammar", new Boolean(false));
			} catch (Exception e) {
			}
			// do not resolve external entities
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}

			DocumentBuilder builder = factory.newDocumentBuilder();
			// Only the root element is kept; getPropertyById and getReferencedSubNodes reach the
			// whole DOM again through getOwnerDocument.
			document = builder.parse(inputStream).getDocumentElement();
		} catch (ParserConfigurationException ex) {
			// Every failure is reported as IOException, the only checked exception callers see.
			throw new IOException(ex.getMessage());
		} catch (org.xml.sax.SAXParseException spe) {
			// Parse errors keep their line and column, so a broken definition can be located.
			String newline = System.getProperty("line.separator", "\n");
			String val = "SAXParseException:  line=" + spe.getLineNumber() + ", column=" + spe.getColumnNumber()
					+ newline;
			val += spe.toString();
			throw new IOException(val);
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			t.setContextClassLoader(loader);
			// The stream is closed here in every case, so callers must not reuse it.
			inputStream.close();
		}

		// The description comes from the plugin's resources, not from the XML definition.
		String desc = CobolPlugin.getResourceString(DESCRIPTION_TEXT);
		if (desc != null) {
			setDescription(desc);
		}

	}

	/**
	 * Used for nested pages: it shares an already parsed element, the bundle and the image list,
	 * and does no parsing.
	 */
	private GenericPropertyEditorPage(IProject project, Element document, ResourceBundle rb, List<File> imageFiles) {
		super(GRID);

		this.project = project;
		resourceBundle = rb;
		this.imageFiles = imageFiles;
		this.document = document;

		String desc = CobolPlugin.getResourceString(DESCRIPTION_TEXT);
		if (desc != null) {
			setDescription(desc);
		}
	}

	/**
	 * Nothing to set up; all content is built from the XML in createContents.
	 */
	@Override
	public void init(IWorkbench workbench) {
	}

	// ===================== Property handling for pages ===========
	// /////////Category methods//////////////
	private Element[] getCategories(Element compare) {
		if (compare == null) {
			return EMPTY_ELEMENT_ARRAY;
		}

		Element categoriesElement = null;
		if ("categories".equals(compare.getNodeName())) {
			categoriesElement = compare;
		} else {
			categoriesElement = getElementByTagName(compare, "categories");
			if (categoriesElement == null) {
				return EMPTY_ELEMENT_ARRAY;
			}
		}

		NodeList categories = categoriesElement.getChildNodes();

		if (categories == null || categories.getLength() == 0) {
			return EMPTY_ELEMENT_ARRAY;
		}

		int n = categories.getLength();
		ArrayList<Node> list = new ArrayList<Node>();
		for (int i = 0; i < n; i++) {
			Node node = categories.item(i);
			if ("category".equals(node.getNodeName())) {
				list.add(node);
			}
		}

		Element[] values = new Element[list.size()];
		list.toArray(values);
		return values;
	}

	/**
	 * A category's parent is found two levels up, on the path category > categories > category;
	 * null is returned when any step is missing or differently named, which ends the tree viewer's
	 * upward walk.
	 */
	public Element getParentCategory(Element element) {
		if (element == null) {
			return null;
		}

		Node pnode = element.getParentNode();
		if (pnode == null) {
			return null;
		}
		if (!"categories".equals(pnode.getNodeName())) {
			return null;
		}

		pnode = pnode.getParentNode();
		if (pnode == null) {
			return null;
		}
		if (!"category".equals(pnode.getNodeName())) {
			return null;
		}

		return (Element) pnode;
	}

	/**
	 * Localized label of a category, never null, so the tree label provider needs no null check.
	 */
	private String getCategoryLabel(Element element) {
		if (element == null) {
			return "";
		}

		String label = toLocalizedString(getAttribute(element, "label"));
		return label == null ? "" : label;
	}

	/**
	 * Builds a four-column root: with categories, a one-column group holding the category tree and
	 * a three-column group for properties; without them, one borderless container spanning all
	 * four columns. Disposing the root disposes the tooltip handlers, fonts and images and drops
	 * the document.
	 */
	protected Control createContents(Composite parent) {

		final Composite root = new Composite(parent, SWT.NONE);
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		// Four columns so that the category group takes one and the properties group three.
		gl.numColumns = 4;
		gl.makeColumnsEqualWidth = false;

		// determine whether there is a category tree
		boolean hcat = (getCategories(document).length != 0);

		// Debug output only when CobolCore's debug switch is on.
		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".createContents(): hasCategoryTree=" + hcat + ". ");
		}

		final TreeViewer viewer;
		final Composite pane;
		// Declared final so the dispose listener created below can capture it.
		final ToolTipHandler tooltips; // needed for display dispose, defined here
		// to make it final
		if (hcat) {

			gl.marginWidth = 8;
			gl.marginHeight = 4;
			root.setLayout(gl);

			// create category viewer
			String label = CobolPlugin.getResourceString(CATEGORIES_TEXT);
			Group container = new Group(root, SWT.NONE);
			container.setText(label);

			GridLayout gl2 = new GridLayout();
			gl2.verticalSpacing = 0;
			gl2.horizontalSpacing = 0;
			gl2.marginHeight = 8;
			gl2.marginWidth = 8;
			container.setLayout(gl2);

			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = false;
			gd.grabExcessVerticalSpace = true;
			gd.verticalAlignment = GridData.FILL;
			gd.horizontalAlignment = GridData.FILL;
			gd.horizontalSpan = 1;
			container.setLayoutData(gd);

			Tree tree = new Tree(container, SWT.SINGLE | SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL);
			GridData pgd = new GridData(SWT.FILL, SWT.FILL, true, true);
			tree.setLayoutData(pgd);
			viewer = new TreeViewer(tree);
			// Children of any element are its category elements, so using the document as input
			// yields the top-level categories and each category expands to its subcategories.
			viewer.setContentProvider(new ITreeContentProvider() {

				public Object[] getChildren(Object element) {
					return getCategories((Element) element);
				}

				public Object getParent(Object element) {
					return getParentCategory((Element) element);
				}

				// Computes the children to decide whether an expand arrow is shown.
				public boolean hasChildren(Object element) {
					return getChildren(element).length > 0;
				}

				public Object[] getElements(Object element) {
					return getChildren(element);
				}

				public void dispose() {
				}

				public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				} // not used
			});
			// Tree text is the localized category label.
			viewer.setLabelProvider(new LabelProvider() {

				public String getText(Object element) {
					if (element == null) {
						return "";
					}
					return getCategoryLabel((Element) element);
				}

			});

			// fill the tree from the document
			viewer.setInput(document);

			// register tooltips
			tooltips = new ToolTipHandler(tree.getShell(), 300, 400);
			// A category's tooltip is its tooltip attribute, or its label when there is none, both
			// localized.
			tooltips.setLabelProvider(new LabelProvider() {
				public String getText(Object element) {
					if (element instanceof org.eclipse.swt.widgets.TreeItem) {
						// The viewer stores each category Element as the TreeItem's data.
						Element el = (Element) ((org.eclipse.swt.widgets.TreeItem) element).getData();
						if (el == null) {
							return null;
						}

						String str = getAttribute(el, "tooltip");
						if (str == null) {
							str = getAttribute(el, "label");
						}
						return toLocalizedString(str);
					}
					return null;
				}
			});
			tooltips.activateHoverHelp(tree);

			// create properties panel
			container = new Group(root, SWT.NONE);
			container.setText(CobolPlugin.getResourceString(PROPERTIES_TEXT));

			GridLayout gl3 = new GridLayout();
			gl3.verticalSpacing = 0;
			gl3.horizontalSpacing = 0;
			gl3.marginHeight = 8;
			gl3.marginWidth = 8;
			container.setLayout(gl3);

			GridData gd2 = new GridData();
			gd2.grabExcessHorizontalSpace = true;
			gd2.horizontalSpan = 3;
			gd2.grabExcessVerticalSpace = true;
			gd2.verticalAlignment = GridData.FILL;
			gd2.horizontalAlignment = GridData.FILL;
			container.setLayoutData(gd2);

			// The properties panel below is created inside this group.
			pane = container;

		} else {
			viewer = null;
			tooltips = null;

			gl.marginWidth = 0;
			gl.marginHeight = 0;
			root.setLayout(gl);

			Composite container = new Composite(root, SWT.NONE);
			GridLayout gl2 = new GridLayout();
			gl2.verticalSpacing = 0;
			gl2.horizontalSpacing = 0;
			gl2.marginHeight = 0;
			gl2.marginWidth = 0;
			container.setLayout(gl2);

			GridData gd = new GridData();
			gd.grabExcessHorizontalSpace = true;
			gd.horizontalSpan = 4;
			gd.grabExcessVerticalSpace = true;
			gd.verticalAlignment = GridData.FILL;
			gd.horizontalAlignment = GridData.FILL;
			container.setLayoutData(gd);

			pane = container;

		}

		// create the panel showing the properties
		final Composite panel = new Composite(pane, SWT.NONE);
		// Top-left aligned so that a small property grid does not stretch across the group.
		panel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
		GridLayout gl2 = new GridLayout();
		gl2.verticalSpacing = 0;
		gl2.horizontalSpacing = 0;
		gl2.marginHeight = 0;
		gl2.marginWidth = 0;
		panel.setLayout(gl2);

		if (viewer != null) {
			// Showing a category replaces the properties panel and its field editors with those of
			// the selected category.
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {

				public void selectionChanged(SelectionChangedEvent e) {

					// An empty selection leaves the current panel as it is.
					if (e.getSelection().isEmpty()) {
						return;
					}
					if (e.getSelection() instanceof IStructuredSelection) {

						Iterator<?> i = ((IStructuredSelection) e.getSelection()).iterator();
						while (i.hasNext()) {
							Element element = (Element) i.next();
							// Selecting the input element itself shows nothing.
							if (GenericPropertyEditorPage.this.document.equals(element)) {
								return;
							}

							// descend to the first leaf category
							Element item = element;
							// Walks first children down to a leaf: with A containing B and C, and
							// B containing D, the walk goes A, B, D and stops because D has no
							// categories, so D's properties are shown; a non-leaf category never
							// shows its own properties.
							for (;;) {
								element = item;
								Element[] children = getCategories(element);
								int len = children.length;
								if (len > 0) {
									item = children[0];
								}
								if (len == 0) {
									break;
								}
							}
							// The tree is SWT.SINGLE, so this runs once per selection change.
							showPropertiesForCategory(panel, element);
						}
					}
				}
			});
			// Selecting the first top-level category at startup fires the listener and builds the
			// first panel; hcat guarantees that index 0 exists.
			viewer.setSelection(new StructuredSelection(getCategories(document)[0]), true);
		} else {
			// Without categories the document itself is shown: showPropertiesForCategory uses its
			// properties child, or the element itself when it is named properties.
			showPropertiesForCategory(panel, document);
		}

		// Releases everything this page created for the control tree once the root goes away.
		root.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				if (tooltips != null) {
					tooltips.dispose();
				}
				if (toolTipHandler != null) {
					toolTipHandler.dispose();
				}
				// Fonts and images created by getFontAttribute and getImageAttribute are owned by
				// this page and are disposed here.
				disposeOfImagesAndFonts();
				imageDataList = null;
				fontDataList = null;

				propertiesPanel = null;
				// After disposal the page cannot rebuild its panels, since the definition is gone.
				document = null;

			}
		});

		return root;
	}

	/**
	 * Left empty because editors are created per category in showPropertiesForCategory, not once
	 * for the page.
	 */
	protected void createFieldEditors() {
	}

	/**
	 * Field editors are parented on the current properties panel, which may be null before
	 * createContents runs or after disposal.
	 */
	protected Composite getFieldEditorParent() {
		return propertiesPanel;
	}

	// /////////Property methods//////////////

	private void addToFontList(FontData fd, Font font) {
		if (fontDataList == null) {
			fontDataList = new ArrayList<FontData>();
			fontList = new ArrayList<Font>();
		}
		fontDataList.add(fd);
		fontList.add(font);
	}

	/**
	 * An image already cached under the same name is replaced at its index; otherwise the name and
	 * image are appended.
	 */
	private void addToImageList(String imageName, Image img) {
		if (imageDataList == null) {
			imageDataList = new ArrayList<String>();
			imageList = new ArrayList<Image>();
		}
		int index = imageDataList.indexOf(imageName);
		if (index >= 0) {
			imageList.set(index, img);
		} else {
			imageDataList.add(imageName);
			imageList.add(img);
		}
	}

	/**
	 * Disposes each font and image not yet disposed and clears the lists; the name lists are kept
	 * here and set to null by the dispose listener in createContents.
	 */
	private void disposeOfImagesAndFonts() {
		if (fontList != null) {
			int size = fontList.size();
			for (int i = 0; i < size; i++) {
				Font font = fontList.get(i);
				if (font != null && !font.isDisposed()) {
					font.dispose();
				}
			}
			fontList.clear();
		}
		if (imageList != null) {
			int size = imageList.size();
			for (int i = 0; i < size; i++) {
				Image image = imageList.get(i);
				if (image != null && !image.isDisposed()) {
					image.dispose();
				}
			}
			imageList.clear();
		}
	}

	/**
	 * DOM getAttribute returns an empty string for a missing attribute, so both missing and blank
	 * values become null and callers treat them alike; non-blank values are returned untrimmed.
	 */
	private String getAttribute(Element element, String attrName) {
		String attr = element.getAttribute(attrName);
		if (attr == null || attr.trim().length() == 0) {
			attr = null;
		}
		return attr;
	}

	/**
	 * Boolean.valueOf yields true only for "true" in any case, so any other non-blank text such as
	 * "yes" gives false rather than the default.
	 */
	private boolean getBooleanAttribute(Element element, String attrName, boolean defaultValue) {
		String attr = getAttribute(element, attrName);
		if (attr == null) {
			return defaultValue;
		}
		try {
			return Boolean.valueOf(attr).booleanValue();
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Takes the first character of the untrimmed value; blank or missing values give the default.
	 */
	private char getCharacterAttribute(Element element, String attrName, char defaultValue) {
		String attr = getAttribute(element, attrName);
		if (attr == null) {
			return defaultValue;
		}
		try {
			return attr.charAt(0);
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * For example "12" gives 12, while "abc" or " 12" give the default, because the value is not
	 * trimmed and Integer.parseInt rejects spaces.
	 */
	private int getIntegerAttribute(Element element, String attrName, int defaultValue) {
		String attr = getAttribute(element, attrName);
		if (attr == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(attr);
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * Names are matched case-sensitively; the index into this list selects the SWT constant at the
	 * same index in colors.
	 */
	private static final List<String> colorList = Arrays.asList(new String[] { "black", "white", "blue", "cyan", "gray",
			"grey", "green", "magenta", "red", "yellow", "darkBlue", "darkCyan", "darkGray", "darkGrey", "darkGreen",
			"darkMagenta", "darkRed", "darkYellow" });

	/**
	 * Index-aligned with colorList; the gray/grey spellings map to the same constants.
	 */
	private static final int[] colors = new int[] { SWT.COLOR_BLACK, SWT.COLOR_WHITE, SWT.COLOR_BLUE, SWT.COLOR_CYAN,
			SWT.COLOR_GRAY, SWT.COLOR_GRAY, SWT.COLOR_GREEN, SWT.COLOR_MAGENTA, SWT.COLOR_RED, SWT.COLOR_YELLOW,
			SWT.COLOR_DARK_BLUE, SWT.COLOR_DARK_CYAN, SWT.COLOR_DARK_GRAY, SWT.COLOR_DARK_GRAY, SWT.COLOR_DARK_GREEN,
			SWT.COLOR_DARK_MAGENTA, SWT.COLOR_DARK_RED, SWT.COLOR_DARK_YELLOW };

	/**
	 * For example "darkRed" gives index 16 and SWT.COLOR_DARK_RED; unknown names give the default.
	 * System colors come from the current Display, so this must run on the UI thread, and they are
	 * not added to the disposal lists.
	 */
	private Color getColorAttribute(Element element, String attrName, Color defaultColor) {
		String colorName = getAttribute(element, attrName);
		if (colorName == null) {
			return defaultColor;
		}
		int index = colorList.indexOf(colorName);
		if (index < 0) {
			return defaultColor;
		}
		return Display.getCurrent().getSystemColor(colors[index]);
	}

	/**
	 * Looks up scalable fonts with the given face name, takes the size from fontSize, else from
	 * the default font, else from the system font, maps fontStyle to bold, boldItalic or italic
	 * (anything else is normal), and returns the first listed font data whose style and height
	 * match exactly.
	 */
	private Font getFontAttribute(Element element, Font defaultFont) {
		String fontName = getAttribute(element, "font");
		if (fontName == null) {
			return defaultFont;
		}
		FontData fontData[] = Display.getCurrent().getFontList(fontName, true);
		if (fontData == null) {
			return defaultFont;
		}
		// For example, with fontSize missing, no default font and a 9-point system font, only
		// 9-point entries can match.
		int size = getIntegerAttribute(element, "fontSize", -1);
		if (size < 0) {
			if (defaultFont != null) {
				size = defaultFont.getFontData()[0].getHeight();
			} else {
				size = Display.getCurrent().getSystemFont().getFontData()[0].getHeight();
			}
		}
		String fontStyle = getAttribute(element, "fontStyle");
		int style = SWT.NORMAL;
		if (fontStyle != null) {
			if ("bold".equals(fontStyle)) {
				style = SWT.BOLD;
			} else if ("boldItalic".equals(fontStyle)) {
				style = SWT.BOLD | SWT.ITALIC;
			} else if ("italic".equals(fontStyle)) {
				style = SWT.ITALIC;
			}
		}
		// look up font in array
		for (FontData element2 : fontData) {
			if (element2.getStyle() == style && element2.getHeight() == size) {
				if (fontDataList != null) {
					int index = fontDataList.indexOf(element2);
					if (index >= 0) {
						return fontList.get(index);
					}
				}
				Font newFont = new Font(Display.getCurrent(), element2);
				addToFontList(element2, newFont);
				return newFont;
			}
		}
		// No matching style and size, including an empty font list, gives the default.
		return defaultFont;
	}

	/**
	 * Finds the file whose name equals the image attribute, reuses the cached image when no
	 * resizing is asked for, and otherwise scales the image data and caches the new image under
	 * the same name.
	 */
	private Image getImageAttribute(Element element, Image defaultImage) {
		if (imageFiles == null) {
			return defaultImage;
		}
		String imageName = getAttribute(element, "image");
		if (imageName == null) {
			return defaultImage;
		}
		File imageFile = null;
		for (File f : imageFiles) {
			if (imageName.equals(f.getName())) {
				imageFile = f;
				break;
			}
		}
		if (imageFile == null) {
			return defaultImage;
		}
		try {
			ImageData id = null;
			Image img = null;
			// A cached image's data is taken from it instead of reading the file again.
			if (imageDataList != null) {
				int index = imageDataList.indexOf(imageName);
				if (index >= 0) {
					img = imageList.get(index);
					id = img.getImageData();
				}
			}
			if (id == null) {
				id = new ImageData(imageFile.getCanonicalPath());
			}
			// A missing dimension keeps the original size: a 32x32 image with imageWidth="16" only
			// is scaled to 16x32, and a new Image replaces the cached entry under that name.
			int width = getIntegerAttribute(element, "imageWidth", -1);
			int height = getIntegerAttribute(element, "imageHeight", -1);
			if (width >= 0 || height >= 0) {
				if (width < 0) {
					width = id.width;
				}
				if (height < 0) {
					height = id.height;
				}
				if (id == null || id.width != width || id.height != height) {
					id = id.scaledTo(width, height);
					img = null;
				}
			}
			if (img != null) {
				return img;
			}
			Image newImage = new Image(Display.getCurrent(), id);
			addToImageList(imageName, newImage);
			return newImage;
		} catch (IOException e) {
			return defaultImage;
		}
	}

	/**
	 * Only with a bundle set, and only for values starting with "${", the text between "${" and
	 * the last character is used as the key: "${title.main}" looks up "title.main"; a missing key
	 * leaves the value as it was, and other values pass through unchanged.
	 */
	private String toLocalizedString(String value) {
		if (resourceBundle == null) {
			return value;
		}
		if (value != null && value.startsWith("${")) {
			String key = value.substring(2, value.length() - 1);
			try {
				String s = resourceBundle.getString(key);
				return s == null ? value : s;
			} catch (Exception e) {
				return value;
			}
		}
		return value;
	}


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

		// The old editors are detached before their controls are disposed, so no editor keeps
		// working on a dead panel.
		if (propertiesPanel != null && !propertiesPanel.isDisposed()) {
			disposeFields();
			propertiesPanel.dispose();
		}

		propertiesPanel = new Composite(parent, SWT.NONE);
		propertiesPanel.setLayoutData(new GridData(GridData.FILL_BOTH));

		if (toolTipHandler != null)
			toolTipHandler.dispose();

		// A fresh tooltip handler per panel, so hover help never refers to disposed widgets.
		toolTipHandler = new ToolTipHandler(propertiesPanel.getShell(), 300, 400);
		toolTipHandler.setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {

				Object data = null;

				// Table items whose data is not a property element fall back to the table's data,
				// which is the table's property.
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
				if (tooltip == null)
					tooltip = getAttribute(property, "label");

				return toLocalizedString(tooltip);
			}
		});

		// Type elements are collected and passed on to showProperty.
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

		// Without a properties child, elem is used only when it is itself named properties;
		// otherwise the new panel stays empty.
		Element properties = getElementByTagName(elem, "properties");
		if (properties == null) {
			if (!"properties".equals(elem.getNodeName()))
				return;
			properties = elem;
		}

		// Both default to 1, so the grid is at least one cell.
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
		// Equal-width columns make x and width attributes map directly onto column fractions.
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

		// Placement below relies on this order: properties are visited row by row and left to
		// right.
		props = sortByScreenOrder(props, width, height);
		n = props.size();
		// Marks occupied cells, so that cells covered by a property spanning several rows are not
		// filled again when later rows are reached.
		boolean[][] used = new boolean[height][width];
		List<Composite> comps = new ArrayList<Composite>();
		int currentRow = 0;
		int currentCol = 0;

		// Runs one extra pass with no property (i == n) that fills the free cells between the last
		// placed property and the final cell of the grid.
		for (int i = 0; i <= n; ++i) {
			Element prop = null;
			if (i < n)
				prop = (Element)props.get(i);

			// Past the last column, placement wraps to the start of the next row.
			if (currentCol >= width) {
				currentCol = 0;
				++currentRow;
			}

			// Properties that do not fit in the grid are not shown.
			if (currentRow >= height)
				break;

			int x = 0;
			int y = 0;

			if (i < n) {
				// The y attribute is 1-based and defaults to the current row: y="3" gives row
				// index 2.
				y = getIntegerAttribute(prop, "y", currentRow + 1) - 1;
				if (y >= height)
					break;
			}
			else
				y = height - 1;

			// A row above the current one cannot be revisited, so such a property goes to the
			// current row instead.
			if (y < currentRow)
				y = currentRow;
			else if (y > currentRow) {
				// fill the free cells of the rows skipped before the property
				for (; currentRow < y; ++currentRow) {
					// Each run of free cells between used cells becomes one filler composite: in a
					// row of width 4 where column 1 is held by a taller property, with currentCol
					// 0, column 0 gets a filler of span 1 and columns 2 and 3 share a filler of
					// span 2.
					int start = currentCol;
					int end = start - 1;

					for (int j = currentCol; j < width; ++j) {
						if (used[currentRow][j]) {
							if (end >= start) {
								for (int k = start; k <= end; ++k)
									used[currentRow][k] = true;

								addComposite(propertiesPanel, 1, end - start + 1);
								start = j + 1;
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

					// Each skipped row is filled from its first column onward.
					currentCol = 0;
				}
			}

			if (i < n) {
				// The x attribute is 1-based and defaults to the current column.
				x = getIntegerAttribute(prop, "x", currentCol + 1) - 1;
				if (x >= width)
					break;
			}
			else
				x = width - 1;

			// A column left of the current one is clamped to it, since cells are filled left to
			// right.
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
							start = j + 1;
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

			// The extra pass has done its filling and places nothing itself.
			if (i == n)
				break;

			// Spans are clipped to the grid: in a 3-row grid, a property at row index 2 with
			// height 2 gets maxY 4, clipped to 3, so h becomes 1.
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

			// Marks the whole rectangle, so rows reached later treat these cells as taken.
			for (int j = currentRow; j < maxY; ++j)
				for (int k = currentCol; k < maxX; ++k)
					used[j][k] = true;

			// The composite's spans are read back below when the property's control is built.
			Composite composite = addComposite(propertiesPanel, h, w, true);
			comps.add(composite);
			currentCol += w;
		}

		// comps holds the property cells in sorted order, so the i-th composite receives the i-th
		// sorted property; properties cut off by the grid have no composite and are not shown.
		n = comps.size();

		for (int i = 0; i < n; ++i) {
			Composite c = comps.get(i);
			int h = ((GridData)c.getLayoutData()).verticalSpan;
			int w = ((GridData)c.getLayoutData()).horizontalSpan;
			Element elem1 = (Element)props.get(i);
			showProperty(c, elem1, h, w, types);
		}

		// Layout first, so the new controls are sized; initialize then connects the editors to the
		// store and loads their values, and checkState sets the page's validity.
		parent.layout();
		initialize();
		checkState();
	}


	/**
	 * Filler cell: an empty composite with the given spans.
	 */
	private Composite addComposite(Composite parent, int height, int width) {
		return addComposite(parent, height, width, false);
	}


	/**
	 * Returns a composite with a FILL_BOTH GridData carrying the row and column spans.
	 */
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


	/**
	 * Orders by y, then by x, with missing values read as -1 so such properties sort first;
	 * Collections.sort is stable, so equal positions keep document order. The list is sorted in
	 * place and also returned.
	 */
	private List<Node> sortByScreenOrder(List<Node> properties, final int columns, final int rows) {
		Collections.sort(properties, new Comparator() {
			public int compare(Object properyObject1, Object properyObject2) {
				Element prop1 = (Element)properyObject1;
				Element prop2 = (Element)properyObject2;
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


	/**
	 * Gives the cell a one-column layout without margins or spacing, then builds the control for
	 * the type attribute; a missing or unrecognised type leaves the cell empty.
	 */
	private void showProperty(Composite parent, Element prop, int verticalSpan, int horizontalSpan, List<Node> types) {
		GridLayout layout = new GridLayout();
		layout.verticalSpacing = 0;
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		layout.horizontalSpacing = 0;
		parent.setLayout(layout);

		String type = getAttribute(prop, "type");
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

		// Searches the whole owner document, so the controller may sit in another category.
		Element optionProperty = getPropertyById(getAttribute(property, "controllerId"));
		final String optionPreferenceName = getAttribute(optionProperty, "preferenceName");
		// Created once per mutex, so the nested store survives each rebuild of the nested page in
		// refresh.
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
		// Records this mutex as dependent on the controller: when the controller's value changes,
		// performOkAfterPropertyChangeEvent reaches refreshLinkedListeners, which calls refresh
		// and load on this editor.
		link(property, optionProperty);
		String preferenceName = getAttribute(property, "preferenceName");

		// Without a preferenceName only the composite is created, and no nested page is shown.
		if (preferenceName != null && preferenceName.length() > 0) {

			// shows the nested page chosen by the current value of the controller property
			class MutexFieldEditor extends FieldEditor implements GenericPropertyEditor, IPreferencePageContainer {

				/**
				 * The nested page currently shown; replaced on every refresh.
				 */
				private GenericPropertyEditorPage genericPropertyEditorPage;
				private boolean isValid = true;

				/**
				 * Builds the first nested page before setPreferenceName is called, so
				 * getPreferenceName is still null and refresh skips the load and store.
				 */
				public MutexFieldEditor() {
					refresh();
				}

				@Override
				public boolean isValid() {
					return isValid;
				}

				public Element getProperty() {
					return property;
				}

				/**
				 * Disposes the previous nested page and its control, then rebuilds it for the
				 * controller's current value read from this page's store, using the default when
				 * the value is empty.
				 */
				public void refresh() {
					if (genericPropertyEditorPage != null) {
						genericPropertyEditorPage.dispose();
						genericPropertyEditorPage.getControl().dispose();
					}

					String value = GenericPropertyEditorPage.this.getPreferenceStore().getString(optionPreferenceName);
					if (value == null || value.length() == 0)
						value = GenericPropertyEditorPage.this.getPreferenceStore().getDefaultString(optionPreferenceName);

					// For example a controller value "net" shows the properties element with id
					// "net" under this mutex property; an unknown value falls back to id "custom".
					Element properties = getElement(property, "properties", value);
					if (properties == null)
						properties = getElement(property, "properties", "custom");

					// The nested page has no description label and no Restore Defaults/Apply
					// buttons; every property change inside it stores the nested values, refreshes
					// the nested links and is re-fired as this editor's own value change, so the
					// enclosing page sees it.
					genericPropertyEditorPage = new GenericPropertyEditorPage(project, properties, resourceBundle, imageFiles) {

						@Override
						protected Label createDescriptionLabel(Composite parent) {
							return null;
						}

						@Override
						public void createControl(Composite parent) {
							noDefaultAndApplyButton();
							super.createControl(parent);
						}

						@Override
						public void propertyChange(PropertyChangeEvent event) {
							super.propertyChange(event);
							super.performOkAfterPropertyChangeEvent(event);
							MutexFieldEditor.this.setPresentsDefaultValue(false);
							MutexFieldEditor.this.fireValueChanged(event.getProperty(), event.getOldValue(), event.getNewValue());
						}
					};

					// The editor acts as container, so the nested page's validity changes reach
					// updateButtons here.
					genericPropertyEditorPage.setContainer(this);
					genericPropertyEditorPage.setPreferenceStore(preferenceStore);
					// The parent link lets ${VALUE:...} references inside the nested page find
					// values stored in this page.
					genericPropertyEditorPage.setParentGenericPropertyEditorPage(GenericPropertyEditorPage.this);
					genericPropertyEditorPage.createControl(fieldEditorControl);
					genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
					fieldEditorControl.layout();

					// Load then store pushes this page's saved value into the nested store and
					// writes the nested result back.
					if (getPreferenceName() != null) {
						doLoad();
						doStore();
					}

					updateButtons();
				}

				/**
				 * Mirrors the nested page's validity and fires IS_VALID only when it changes, so
				 * the enclosing page rechecks its state.
				 */
				public void updateButtons() {
					boolean oldValid = isValid;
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

				/**
				 * An empty stored value counts as unset and loads the default instead.
				 */
				@Override
				protected void doLoad() {
					if (fieldEditorControl.isDisposed())
						return;

					setPresentsDefaultValue(false);
					String property = getPreferenceName();

					if (property != null) {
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

					// A missing value is stored as an empty string.
					String value = getValue();
					if (value == null)
						value = "";

					String property = getPreferenceName();
					if (property != null)
						GenericPropertyEditorPage.this.getPreferenceStore().setValue(property, value);
				}

				@Override
				protected void createControl(Composite parent) {
				}

				/**
				 * Writes the value under the nested store's "value" key and reinitializes the
				 * nested page so its editors reload.
				 */
				private void setValue(String value) {
					genericPropertyEditorPage.getPreferenceStore().setValue("value", value);
					genericPropertyEditorPage.initialize();
				}

				private String getValue() {
					return genericPropertyEditorPage.getPreferenceStore().getString("value");
				}
			}

			// The default value has its variables resolved first and is then localized; it is set
			// as the store default before the editor is registered.
			MutexFieldEditor editor = new MutexFieldEditor();
			editor.setPreferenceName(preferenceName);
			String value = getAttribute(property, "defaultValue");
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

		// The property element is stored as widget data so that the tooltip label provider can
		// find its tooltip.
		labelWidget.setData(prop);

		if (!enabled)
			labelWidget.setEnabled(false);

		if (!visible)
			labelWidget.setVisible(false);

		toolTipHandler.activateHoverHelp(labelWidget);
	}

	/**
	 * Builds either one button or, when the property has choices and behavior check, toggle or
	 * radio, a group holding one button per choice. Check and toggle groups hold a comma list of
	 * selected values, radio groups a single value, and a single button holds "true" or "false".
	 */
	private void showButtonProperty(Composite contents, Element property, int verticalSpan, int horizontalSpan) {
		boolean enabled = getBooleanAttribute(property, "enabled", true);
		boolean visible = getBooleanAttribute(property, "visible", true);
		getColorAttribute(property, "bgColor", null);
		Color fgColor = getColorAttribute(property, "fgColor", null);
		Font font = getFontAttribute(property, null);
		List<Node> choices = getChoices(property);
		// Choices alone do not make a group: behavior="check" with three choices gives three
		// checkboxes, while a missing behavior gives one push button and the choices are ignored.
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
				// Radio groups hold one value, not a list.
				isListType = false;
			} else if("arrow".equals(behavior)) {
				// Arrow buttons never form a group and get no label, image, font or justification.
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
		// Justification applies to every style except arrows, whose direction bits use the same
		// SWT constants.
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
			// The group border defaults to etched-in.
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
				// The field is overwritten for each choice, so after the loop it holds the last
				// button of the group.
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
				toolTipHandler.activateHoverHelp(myButton);
			}
		} else {
			// Single button spanning the whole cell.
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
		// Two ids get extra behavior on the button in myButton.
		String id = getAttribute(property, "id");
		if((id != null) &&
				(id.equals("browseDCB") || id.equals("updateDest")) ){
			
			/**
			 * Button handler - browse the DCB or update the destination paths
			 */
			 SelectionAdapter myButtonListener = new SelectionAdapter() {
			        public void widgetSelected(SelectionEvent  event ) { 
			          // The id is effectively final, so the listener can read it when the button
			          // is pressed.
			          if( id.equals("browseDCB")) {
			        	  // Opens BrowseDCB in a new top-level shell; on success its dspath and
			        	  // dsname fill the text fields captured with the ids destNameFCT and
			        	  // sourceNameFCT.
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
				    	  // Only with text in the field captured as updateDestName; column 1 of
				    	  // every row of the table captured as fileMappingTable is rewritten.
				    	  if(!updateDestNameTxt.getText().isEmpty()) {
					    	  for( TableItem tbi :fileMappingTable.getItems()) {
					    		  String destText = tbi.getText(1);
					    		  // The separator is a backslash when one is present and a slash
					    		  // otherwise, chosen separately for the old path and the new
					    		  // folder; rows whose path has no separator stay unchanged.
					    		  int nosep1 = destText.lastIndexOf('\\');
					    		  char sep = '\\';
					    		  if(nosep1 == -1) {
					    			  sep = '/';
					    		  }
					    		  int nosep2 = destText.lastIndexOf(sep);
					    		  if(nosep2 != -1) {
					    			  nosep1 = updateDestNameTxt.getText().lastIndexOf('\\');
					    			  sep = '\\';
					    			  if(nosep1 == -1) {
						    			  sep = '/';
						    		  }
					    			  int nosep3 = updateDestNameTxt.getText().lastIndexOf(sep);
					    			  if(nosep3 != -1) {
					    				  // Keeps any drive or scheme prefix up to the first ':'
					    				  // (empty when there is none, or when it is a drive and
					    				  // the new folder has its own), then the new folder, then
					    				  // the old file name after its last separator. A
					    				  // separator is added only when the new folder doesn't
					    				  // already end in one. Example: "C:\old\a.dat" with
					    				  // "D:\new" gives "D:\new\a.dat", "VDB:C:\old\a.dat" gives
					    				  // "VDB:D:\new\a.dat".
					    				  tbi.setText(1, ((updateDestNameTxt.getText().indexOf(":") == 1 && destText.indexOf(":") == 1 ? "" : destText.substring(0, destText.indexOf(":")+1)) +
					    						  updateDestNameTxt.getText() + ((nosep3 == updateDestNameTxt.getText().length()-1) ? "" : sep) +
							    				  destText.substring(nosep2+1))); 
					    			  }
					    		  }
					    	  }
					    	 
					      }
					}

			        } 
			      }; // end of button selectionlistener
			      // The listener is removed again when the button is disposed.
			      myButton.addSelectionListener((SelectionListener) myButtonListener);
			      myButton.addDisposeListener(new DisposeListener() {
			         public void widgetDisposed( DisposeEvent e ) {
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
		// Final copies of the flags, so the local editor class can capture them.
		final boolean fieldEditorIsListTypeGroup = isListType;
		// The group is the editor's control for groups, and the single button otherwise.
		final Control fieldEditorControl = isGroup ? (Control)group : (Control)myButton;
		toolTipHandler.activateHoverHelp(fieldEditorControl);
		String preferenceName = getAttribute(property, "preferenceName");
		// Without a preferenceName the buttons are shown but nothing is saved or loaded.
		if(preferenceName != null && preferenceName.length() > 0) {
			class ButtonFieldEditor extends FieldEditor implements GenericPropertyEditor {
				/**
				 * Last value announced, so that a selection that does not change the value fires
				 * no event.
				 */
				private String oldValue = "";
				public ButtonFieldEditor() {
					// A single button gets a listener on itself; a group gets one on each child
					// button.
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
				/**
				 * Fires VALUE changes: "true"/"false" for a single button, the newly selected
				 * label for a radio group, and the comma list of selected labels for a check or
				 * toggle group; these are labels, while doStore writes values through getValue.
				 */
				private void addListeners(final Button button) {
					SelectionAdapter mySelectionListener;
					button.addSelectionListener(mySelectionListener = new SelectionAdapter() {
						public void widgetSelected(SelectionEvent e) {
							if(!fieldEditorIsGroup) {
								String value = (new Boolean(button.getSelection())).toString();
								if(!value.equals(oldValue)) {
									setPresentsDefaultValue(false);
									fireValueChanged(FieldEditor.VALUE, oldValue, value);
									oldValue = value;
								}
							} else {
								if(!fieldEditorIsListTypeGroup) {
									// A radio click also sends a selection event to the button
									// being deselected; it is ignored so that one change fires
									// once.
									if(!button.getSelection()) {
										return;
									}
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
				/**
				 * Groups pass the state on to every child button as well.
				 */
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
				 * Editors read the store given by initialize, which is this page's store.
				 */
				protected void doLoad() {
					if(fieldEditorControl.isDisposed()) {
						return;
					}
					setPresentsDefaultValue(false);
					setValue(getPreferenceStore().getString(getPreferenceName()));
				}
				/**
				 * Shows the store default and marks the editor as presenting the default.
				 */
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
						value = "";
					}
					getPreferenceStore().setValue(getPreferenceName(), value);
				}
				/**
				 * Set the selection of the button(s) from the stored string value.
				 */
				private void setValue(String value) {
					// A single button is selected only for "true" in any case.
					if(!fieldEditorIsGroup) {
						((Button)fieldEditorControl).setSelection((new Boolean(value).booleanValue()));
						oldValue = value;
					} else if(!fieldEditorIsListTypeGroup) {
						// Radio group: the stored value is mapped to its choice label and the
						// button with that text is selected; a value with no matching choice
						// deselects all buttons.
						Group groupControl = (Group)fieldEditorControl;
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
						// Check group: each button whose choice value is in the stored list is
						// selected. With value "a,c" and choices a as "Alpha", b as "Beta", c as
						// "Gamma", Alpha and Gamma are selected and oldValue becomes
						// "Alpha,Gamma".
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
					// Single button: "true" or "false"; radio group: the choice value of the first
					// selected button, or null when none is selected.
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
						return null;
					} else {
						// Check group: selected labels mapped back to choice values and joined, so
						// Alpha and Gamma give "a,c"; nothing selected gives null, which doStore
						// saves as an empty string.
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
			// The editor must have its preference name before addField, since initialize loads it
			// right away.
			fieldEditor.setPreferenceName(preferenceName);
			String defaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
			if(defaultValue != null) {
				getPreferenceStore().setDefault(preferenceName, defaultValue);
			}
			addField(fieldEditor);
		}
	}

	
	/**
	 * Applies the transform attribute, compared without case: "lowercase" or "uppercase" change
	 * case with the default locale; anything else leaves the value unchanged, and null stays null.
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


	/**
	 * Builds a Text, Combo, List or checkbox table according to isList, choices, multi and
	 * editable, with an optional label on the left in a small grid or on top as a group title,
	 * plus add/edit buttons where a dialog is defined. A TextFieldEditor then keeps the control
	 * and the preference string in step.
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
		// A text property with choices becomes a combo; lists never do, and the remaining case is
		// a plain Text.
		final boolean isCombo = !isList && choices != null;
		final boolean isText = !isCombo & !isList;
		final boolean multiline = getBooleanAttribute(property, "multi", false);
		int style;

		int sWidth = getIntegerAttribute(property, "textWidth", -1);
		final boolean editable = getBooleanAttribute(property, "editable", true);
		// Add buttons need an editable text or list and a dialog of type "add".
		final boolean addable = editable & (isText | isList)
				&& getAddDialogProperty(property) != null;

		final String nameText = getAttribute(property, "label");
		final boolean showLabel = nameText != null;
		if (showLabel) {
			// Lists always take their label on top, as a group title.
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
				// A third column takes the add button beside the label and the control.
				if (addable) {
					sLayout.numColumns = 3;
				} else {
					sLayout.numColumns = 2;
				}
				sLayout.marginHeight = 1;
				sLayout.marginWidth = 1;
				// Columns are equal only when neither the label width nor the text width is set.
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
				gData.horizontalSpan = lineWidth;
				gData.verticalSpan = rowsFill;
				group.setLayoutData(gData);
				if (font != null) {
					group.setFont(font);
				}
				group.setText(toLocalizedString(nameText));
				final GridLayout gLayout = new GridLayout();
				// A second column takes the buttons beside the control.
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

		// Text style: single or multi-line with a border, optional scroll bars for multi-line,
		// justification and wrapping, and read-only when not editable.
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
			// Combo and list style: a single-line combo drops down, a multi combo uses SWT.SIMPLE
			// so its list is always shown, and lists choose single or multi selection.
			style = SWT.NONE;
			style |= SWT.BORDER;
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
			// Only non-editable combos become read-only; a list's editable flag only decides
			// whether the buttons below are added.
			if (!isList & !editable) {
				style |= SWT.READ_ONLY;
			}
		}
		if (isCombo) {
			control = new Combo(composite, style);
			lv = null;
			tv = null;
		} else if (isList) {
			// A non-editable multi list with choices becomes a checkbox table; every other list is
			// a plain List wrapped in a ListViewer.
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
		// Width: inside a group the control grabs the spare space; textWidth above 0 is a width
		// hint, 0 grabs the spare space, and a negative value keeps the natural size.
		if (group != null) {
			gd.grabExcessHorizontalSpace = true;
		} else if (sWidth > 0) {
			gd.widthHint = sWidth;
		} else if (sWidth == 0) {
			gd.grabExcessHorizontalSpace = true;
		}

		if (isList | multiline) {
			// The rows attribute becomes a height hint: for a List with 15-pixel items and
			// rows="4" the hint is 60; for a combo, the item height times rows plus the text
			// height plus 2.
			final int rows = getIntegerAttribute(property, "rows", -1);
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
				if (group != null) {
					// Without rows, inside a group the height comes from the group's client area
					// at this moment, minus 5, and the control grabs the spare vertical space.
					gd.heightHint = composite.getClientArea().height - 5;
					gd.grabExcessVerticalSpace = true;
				}
			}
		}
		control.setLayoutData(gd);

		// The property element is stored as widget data for tooltip lookup.
		control.setData(property);

		String attr;

		if (isText) {
			// Text fields with these ids are captured for the browseDCB and updateDest button
			// handlers.
			attr = getAttribute(property, "id");
			if (attr != null) {
				if (attr.equals("sourceNameFCT")) {
					srcNameTxt = (Text) control;
				} else if (attr.equals("destNameFCT")) {
					destNameTxt = (Text) control;
				} else if (attr.equals("updateDestName")) {
					updateDestNameTxt = (Text) control;
				}
			}
			final Text text = (Text) control;
			// An echo character of '\0' means none, and a limit equal to Text.LIMIT means no limit
			// is set.
			final char echoChar = getCharacterAttribute(property, "echoChar",
					'\0');
			if (echoChar != '\0') {
				text.setEchoChar(echoChar);
			}
			final int textLimit = getIntegerAttribute(property, "textLimit",
					Text.LIMIT);
			if (textLimit != Text.LIMIT) {
				text.setTextLimit(textLimit);
			}
			text.setEditable(editable);
			if (addable) {
				// A text field gets only the Add button; a dialog result then replaces its text
				// through performEditAddItem.
				addEditButtons(composite, property, text, false, false, false);
			}
		} else if (isCombo) {
			final Combo combo = (Combo) control;
			final int textLimit = getIntegerAttribute(property, "textLimit",
					Text.LIMIT);
			if (textLimit != Text.LIMIT) {
				combo.setTextLimit(textLimit);
			}
			// Combo items are the localized choice labels; choices without a label are left out.
			final String[] labels = getLabels(choices);
			if (labels != null) {
				combo.setItems(labels);
			}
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
					// A plain ViewerSorter orders items by their label text.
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
			// Editable lists get Add, Edit, Remove and Up/Down buttons; checkbox tables get none.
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
		// Select and deselect actions are run only by the checkbox table listener.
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
		// Field editor for every control built here; oldValue suppresses events that would
		// announce an unchanged value.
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
			 * Wires one listener by control kind and removes it when the widget is disposed.
			 */
			public TextFieldEditor() {
				if (isText) {
					final Text control = (Text) fieldEditorControl;
					final ModifyListener myModifyListener;
					// Every keystroke rechecks validity, fires IS_VALID when it changes, and fires
					// VALUE with the transformed text when that differs from oldValue.
					control.addModifyListener(myModifyListener = new ModifyListener() {
						@Override
						public void modifyText(final ModifyEvent event) {
							setPresentsDefaultValue(false);
							final boolean oldState = isValid;
							refreshValidState();

							if (isValid != oldState) {
								fireStateChanged(IS_VALID, oldState, isValid);
							}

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
					// Editable combos also react to typing; every combo reacts to picking an item.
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
					// Non-editable list viewer: the value is the comma list of the selected
					// labels.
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
							// Checkbox table: an uncheck runs the deselect actions before the
							// value is recomputed; a check runs the select actions only after the
							// value has changed.
							final CheckboxTableViewer control = tv;
							final ICheckStateListener myCheckStateListener;
							control
									.addCheckStateListener(myCheckStateListener = new ICheckStateListener() {
										@Override
										public void checkStateChanged(
												final CheckStateChangedEvent event) {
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
						// Editable list: the value is every item joined by commas; Modify events
						// on the List are sent by the performEdit methods after they change items.
						final org.eclipse.swt.widgets.List control = lv.getList();
						final Listener myListener;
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
				// Sets the starting validity before any event arrives.
				refreshValidState();
			}

			@Override
			public Element getProperty() {
				return property;
			}

			/**
			 * Re-reads the choices, which may come from a linked reference that has changed, and
			 * rebuilds the combo items or viewer contents while keeping the current selection;
			 * with no choices now the old items stay. Resetting oldValue lets the following load
			 * announce its value again.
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

			/**
			 * Only combos and text fields with required="true" can be invalid: blank text, after
			 * the transform for text fields, makes the editor invalid; lists and tables are always
			 * valid.
			 */
			@Override
			public void refreshValidState() {
				String value = null;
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

			@Override
			public void setEnabled(final boolean enabled1, final Composite parent1) {
				fieldEditorControl.setEnabled(enabled1);
			}

			@Override
			public int getNumberOfControls() {
				return 1;
			}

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
			 * Loads the stored value into the control.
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
				// A combo shows the label of the choice whose value matches, so value "x2" with
				// choice value x2 labelled "Option 2" shows "Option 2"; editable combos show the
				// raw value when no choice matches, and others show an empty text.
				if (isCombo) {
					final Combo combo = (Combo) fieldEditorControl;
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
					// Non-editable lists: each stored value is mapped to its label and values with
					// no matching choice are dropped; a blank value clears the selection or
					// checks.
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
						// Editable lists: the items are replaced by the parts of the stored comma
						// list.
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
				// Combo: the selected label is mapped back to its choice value, an editable
				// combo's raw text is kept when no choice matches, and blank text gives null.
				if (isCombo) {
					String label = ((Combo) fieldEditorControl).getText();
					String val = getValueFromLabel(choices, label);
					if (val == null && fieldEditorEditable) {
						val = label;
					}
					if (val != null && val.trim().length() == 0) {
						val = null;
					}
					return val;

				} else if (isText) {
					// Text: the transformed text, or null when it is blank.
					final String value1 = transform(property,
							((Text) fieldEditorControl).getText());
					return value1.trim().length() == 0 ? null : value1;
				} else {
					// Non-editable lists: the selected or checked labels are mapped to choice
					// values and joined; labels with no matching choice are skipped, and an empty
					// result gives null.
					if (!fieldEditorEditable) {
						String[] labels = null;
						List<String> selections;
						int j = 0;
						if (lv != null) {
							selections = ((IStructuredSelection) lv
									.getSelection()).toList();
							if (selections == null) {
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
						// Editable lists: all items, comma-joined.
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

		// The control is shown even without a preferenceName, but then no editor saves or loads
		// it.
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
	 * Performs the associated actions when the checkbox is deselected.
	 * This will set the preference store to the specified property values or to the default value if none.
	 */
	private void performDeselectActions(Element property, List<Node> actions) {
		if (actions == null) {
			return;
		}
		// For each action of type "namevalue", the name may be a comma list and the value is split
		// the same way: the j-th name gets the j-th value, and names beyond the value count get
		// the whole value string, so name "A,B,C" with value "1,2" sets A=1, B=2 and C="1,2"; a
		// null value resets the name to its default.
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
						// Reached only when the name is whitespace, since
						// getArrayFromCommaSeparatedList returns null only for blank text.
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
	 * Builds a bordered group holding a table. Without choices the rows are user entries edited
	 * through add/edit dialogs; with choices each choice is a fixed checkable row. Rows are stored
	 * under preference names produced from the property's nameValueTemplate elements with
	 * ${COLUMN:n} placeholders, so each row may own several preference entries.
	 */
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
			// Editing buttons appear only for editable tables that define an add dialog.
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
		// The third argument is the vertical span passed on by showProperty.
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
		// Multi-selection only for editable tables; check tables keep single selection and hide
		// it.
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
		// Captured for the updateDest button handler.
		if (value != null && value.equals("fileMappingTable")) {
			fileMappingTable = fieldEditorControl;
		}
		if (font != null) {
			fieldEditorControl.setFont(font);
		}
		GridData gd2 = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		int rows = getIntegerAttribute(property, "rows", -1);
		// rows sets the height hint as item height times rows; otherwise the group's current
		// client area minus 5 is used and the table grabs spare space.
		if (rows > 0) {
			gd2.verticalAlignment = GridData.BEGINNING;
			gd2.heightHint = fieldEditorControl.getItemHeight() * rows;
		}
		else {
			gd2.heightHint = parentComposite.getClientArea().height - 5;
			gd2.grabExcessVerticalSpace = true;
		}
		fieldEditorControl.setLayoutData(gd2);
		fieldEditorControl.setData(property);
		fieldEditorControl.setLinesVisible(getBooleanAttribute(property, "linesVisible", true));
		fieldEditorControl.setHeaderVisible(getBooleanAttribute(property, "headerVisible", true));
		if (fgColor != null) {
			fieldEditorControl.setForeground(fgColor);
		}
		// Columns are the nested property elements of this property, in document order.
		List<Node> columns = getProperties(property);
		if (columns != null) {
			for (Node column : columns) {
				showTableColumnProperty(fieldEditorControl, (Element) column);
			}
		}
		// One table item per choice, built before any stored values are loaded.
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

		// Field editor mapping the table rows to many preference names at once; oldValues holds
		// the items last announced.
		class TableFieldEditor extends FieldEditor implements GenericPropertyEditor {
			private List<TableItem> oldValues = new ArrayList<TableItem>();
			public TableFieldEditor() {
				if (!isEditable) {
					final Table table = fieldEditorControl;
					// Only check-box toggles (event detail CHECK) are treated as value changes.
					table.addListener(SWT.Selection, myListener = new Listener() {

						public void handleEvent(Event event) {
							if (event.detail == SWT.CHECK) {
								TableItem item = (TableItem) event.item;
								List<TableItem> newValues = new ArrayList<TableItem>();
								Collections.copy(oldValues, newValues);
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
								oldValues = newValues;
							}
						}
					});
					table.addDisposeListener(new DisposeListener() {

						public void widgetDisposed(DisposeEvent e) {
							if (myListener != null) {
								table.removeListener(SWT.Selection, myListener);
							}
						}
					});
				}
				else {
					final Table table = fieldEditorControl;
					// Editable tables announce the full item list whenever a performEdit method
					// sends Modify.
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
			/**
			 * Listeners are kept in fields so that the dispose listeners can remove them.
			 */
			private Listener myListener;
			private Listener myListener2;
			public Element getProperty() {
				return property;
			}

			public void refresh() {
			}

			public void setEnabled(boolean enabled, Composite parent) {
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

			/**
			 * Collects every stored name that matches this table's templates, writes the names and
			 * values produced by the current rows and removes those from the collection, then
			 * resets the rest to default, so entries of deleted rows disappear. For example,
			 * stored names file.A and file.B with only row A left leave file.B reset to its
			 * default.
			 */
			@Override
			protected void doStore() {
				if (((Control) fieldEditorControl).isDisposed()) {
					return;
				}
				// getResolvedPreferenceNames casts the store to PreferenceStore, so this editor
				// needs that store type.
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

			/**
			 * Sets every item to the given check state; setChecked sends no event, so listeners
			 * are notified with a synthesized selection event carrying detail CHECK.
			 */
			private void setAllChecked(Table tableControl, boolean state) {
				TableItem[] checkableItems = tableControl.getItems();
				if (checkableItems == null) {
					return;
				}
				int itemCount = checkableItems.length;
				for (int i = 0; i < itemCount; i++) {
					if (checkableItems[i].getChecked() != state) {
						checkableItems[i].setChecked(state);
						// It's necessary to notify the listeners directly
						Event dummyEvent = new Event();
						dummyEvent.detail = SWT.CHECK;
						dummyEvent.item = checkableItems[i];
						tableControl.notifyListeners(SWT.Selection, dummyEvent);
					}
				}
			}
			/**
			 * Returns the checked items, or null when none is checked.
			 */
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
					return null;
				}
				TableItem[] result = new TableItem[size];
				checkedItems.toArray(result);
				return result;
			}

			/**
			 * Checks each given item that is not yet checked, with the same synthesized
			 * notification as setAllChecked.
			 */
			private void setCheckedElements(Table tableControl,	TableItem[] elements) {
				int itemCount = elements.length;
				for (int i = 0; i < itemCount; i++) {
					if (!elements[i].getChecked()) {
						elements[i].setChecked(true);
						// It's necessary to notify the listeners directly
						Event dummyEvent = new Event();
						dummyEvent.detail = SWT.CHECK;
						dummyEvent.item = elements[i];
						tableControl.notifyListeners(SWT.Selection, dummyEvent);
					}
				}
			}

			/**
			 * Groups the stored names by their parsed column key, sorts the keys so rows come out
			 * in key order, then either checks the matching choice rows or rebuilds the rows of an
			 * editable table from the stored entries.
			 */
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
				java.util.Arrays.sort(keys);
				Table tableControl = fieldEditorControl;
				int itemCount = tableControl.getItemCount();
				if (!isEditable) {
					List<TableItem> itemList = new ArrayList<TableItem>();
					List<TableItem> checkedList = new ArrayList<TableItem>();
					// Check table: everything is unchecked first; each comma part of each stored
					// value checks the first choice row whose sub-choice values equal the columns
					// parsed from the name and value.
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
									int row = getChoiceRowThatMatchesPreferenceNameAndValue(property, name, value, itemCount);
									if (row >= 0) {
										TableItem newRow = tableControl.getItem(row);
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
					// Editable table: one row per key; each name in the key's group writes its
					// parsed columns into that row. With template name "file.${COLUMN:0}",
					// template value "${COLUMN:1}" and stored file.A=x, the row gets "A" in column
					// 0 and "x" in column 1.
					tableControl.removeAll();
					for (int i = 0; i < count; i++) {
						List<String> rowKeyNames = nameGroups.get(keys[i]);
						int nameCount = rowKeyNames.size();
						new TableItem(tableControl, SWT.NONE);
						int currentRowIndex = tableControl.getItemCount() - 1;
						for (int j = 0; j < nameCount; j++) {
							String name = rowKeyNames.get(j);
							String value = loadDefault? getPreferenceStore().getDefaultString(name) : getPreferenceStore().getString(name);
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

			/**
			 * For each row, resolves the templates with the row's column texts; rows left
			 * unchecked in a check table get a null value, which doStore writes as an empty
			 * string.
			 */
			private String[][] getPreferenceNamesAndValues() {
				Table tableControl = fieldEditorControl;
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

			/**
			 * Builds the map "0", "1", ... to the row's column texts and resolves the property's
			 * templates with it.
			 */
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
		// Defaults from the defaultValues rows are written as store defaults, each value with its
		// variables resolved.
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


	/**
	 * Builds a tree in a bordered group: a class chooser shows the workspace Java model filtered
	 * to the projects named by the choices, any other type shows the choice hierarchy. The stored
	 * value is a comma list of fully qualified primary type names, or of choice values.
	 */
	@SuppressWarnings("unchecked")
	private void showTreeProperty(Composite composite, final Element property, final int rowSpan, final int colSpan) {
		boolean enabled = getBooleanAttribute(property, "enabled", true);
		boolean visible = getBooleanAttribute(property, "visible", true);
		getColorAttribute(property, "bgColor", null);
		Color fgColor = getColorAttribute(property, "fgColor", null);
		Font font = getFontAttribute(property, null);
		List<Node> choices = getChoices(property);

		boolean isClassChooser = "classchooser".equalsIgnoreCase(getAttribute(property, "type"));
		boolean multi = getBooleanAttribute(property, "multi", false);
		String labelText = getAttribute(property, "label");
		if (labelText == null) {
			labelText = "";
		}
		String border = getAttribute(property, "border");
		int borderStyle = SWT.SHADOW_ETCHED_IN;
		if (border != null) {
			if ("none".equals(border)) {
				borderStyle = SWT.SHADOW_NONE;
			} 
			else if ("in".equals(border)) {
				borderStyle = SWT.SHADOW_IN;
			}
			else if ("out".equals(border)) {
				borderStyle = SWT.SHADOW_OUT;
			}
			else if ("etchedOut".equals(border)) {
				borderStyle = SWT.SHADOW_ETCHED_OUT;
			}
		}

		Group g = new Group(composite, borderStyle);
		if (font != null) {
			g.setFont(font);
		}
		g.setText(toLocalizedString(labelText));
		g.setLayout(new GridLayout());
		GridData gd = new GridData(GridData.FILL_BOTH);
		gd.horizontalSpan = colSpan;
		gd.verticalSpan = rowSpan;
		g.setLayoutData(gd);
		if (!enabled) {
			g.setEnabled(false);
		}
		if (!visible) {
			g.setVisible(false);
		}
		if (fgColor != null) {
			g.setForeground(fgColor);
		}

		int style = SWT.BORDER;
		if (multi) {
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
		
		Composite parent = g;
		Tree tree = new Tree(parent, style);
		final TreeViewer treeViewer = new TreeViewer(tree);
		if (font != null) {
			// Height from rows times item height, or from the group's current client area minus 5.
			tree.setFont(font);
		}
		gd = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		int rows = getIntegerAttribute(property, "rows", -1);
		if (rows > 0) {
			gd.verticalAlignment = GridData.BEGINNING;
			gd.heightHint = tree.getItemHeight() * rows;
		}
		else {
			gd.heightHint = parent.getClientArea().height - 5;
			gd.grabExcessVerticalSpace = true;
		}
		tree.setLayoutData(gd);
		tree.setData(property);

		if (fgColor != null) {
			tree.setForeground(fgColor);
		}

		if (isClassChooser) {
			// Set up the class chooser tree viewer
			treeViewer.setContentProvider(new StandardJavaElementContentProvider());
			treeViewer.setLabelProvider(new JavaElementLabelProvider(JavaElementLabelProvider.SHOW_DEFAULT | 0x400) {
				@Override
				public String getText(Object element) {
					
					String text;
					
					if (element instanceof ICompilationUnit) {
						// Show the compilation unit name without its ".java" suffix
						text = Signature.getQualifier(((ICompilationUnit) element).getElementName());
					}
					else if (element instanceof IPackageFragmentRoot) {
						IPackageFragmentRoot froot = (IPackageFragmentRoot) element;
						IProject iproject = froot.getJavaProject().getProject();
						// A COBOL project's source root whose path equals its build intermediate
						// folder is shown with a fixed caption instead of its path.
						if (CobolCore.isCobolProject(iproject) && CobolCore.getBuildIntermediateFolder(iproject).equals(froot.getPath().toString())) {
							text = "Elastic COBOL Executables";
						}
						else {
							text = super.getText(element);
						}
					}
					else {
						text = super.getText(element);
					}
					return text;
				}
			});

			
			// Class chooser trees are sorted unless sorted="false"; choice trees only when
			// sorted="true".
			if (getBooleanAttribute(property, "sorted", true)) {
				treeViewer.setComparator(new JavaElementComparator());
			}
			refreshClassChooserFilter(treeViewer, choices);
			// The input is the workspace's Java model, filtered to the chosen projects.
			treeViewer.setInput(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()));
			
		} else {
			// Set up for normal treeviewer
			if (choices != null) {
				// The sentinel string "__root__" is the input; the content provider returns the
				// top-level choices for it.
				treeViewer.setContentProvider(getTreeChoicesContentProvider("__root__", choices));
				treeViewer.setLabelProvider(getTreeChoicesLabelProvider());

				if (getBooleanAttribute(property, "sorted", false)) {
					ViewerSorter sorter = new ViewerSorter() {
						// nothing to do; uses the default label comparison
					};
					treeViewer.setSorter(sorter);
				}
				
				treeViewer.setInput("__root__");
			}
		}
		if (!enabled) {
			tree.setEnabled(false);
		}
		if (!visible) {
			tree.setVisible(false);
		}

		toolTipHandler.activateHoverHelp(tree);

		Control treect = tree;
		
		String treePreferenceName = getAttribute(property, "preferenceName");
		if (treePreferenceName != null && treePreferenceName.length() > 0) {
			// Field editor for either kind of tree; oldValue suppresses repeated events for the
			// same selection.
			class TreeFieldEditor extends FieldEditor implements GenericPropertyEditor {
				
				private String oldValue = "";
				private boolean isValid = true;

				public TreeFieldEditor() {
					// Recomputes validity, then announces the selection: primary type names of the
					// selected compilation units for a class chooser, or the selected choice
					// labels otherwise.
					final ISelectionChangedListener mySelectionChangedListener = new ISelectionChangedListener() {
						public void selectionChanged(SelectionChangedEvent event) {
							TreeFieldEditor.this.setPresentsDefaultValue(false);
	
							boolean oldValidState = isValid;
							refreshValidState();
							if (isValid != oldValidState) {
								fireStateChanged(IS_VALID, oldValidState, isValid);
							}
							
							String newValue = null;
							if (isClassChooser) {
								List<?> list = ((IStructuredSelection) treeViewer.getSelection()).toList();
								if (list != null) {
									int n = list.size();
									for (int i = 0; i < n; i++) {
										IJavaElement je = (IJavaElement) list.get(i);
										if (je.getElementType() == IJavaElement.COMPILATION_UNIT) {
											IType type = ((ICompilationUnit) je).findPrimaryType();
											if (type != null) {
												if (newValue == null) {
													newValue = type.getFullyQualifiedName();
												}
												else {
													newValue = newValue + "," + type.getFullyQualifiedName();
												}
											}
										}
									}
								}
							}
							else {
								List<Node> list = (List<Node>) ((IStructuredSelection) treeViewer.getSelection()).toList();
								String[] selectedLabels = getLabels(list);
								newValue = getCommaSeparatedListFromArray(selectedLabels);
							}

							if (newValue == null) {
								newValue = "";
							}

							if (!newValue.equals(oldValue)) {
								fireValueChanged(VALUE, oldValue, newValue);
								oldValue = newValue;
							}
						}
					};
					treeViewer.addSelectionChangedListener(mySelectionChangedListener);
					// Remove the selection listener once the tree is disposed
					treeViewer.getTree().addDisposeListener(new DisposeListener() {
						public void widgetDisposed(DisposeEvent e) {
							if (mySelectionChangedListener != null) {
								treeViewer.removeSelectionChangedListener(mySelectionChangedListener);
							}
						}
					});
							
					refreshValidState();
				}
				
				@Override
				public boolean isValid() {
					return isValid;
				}

				/**
				 * With required="true" a selection is needed, and for a class chooser at least one
				 * selected item must be a compilation unit.
				 */
				public void refreshValidState() {
					
					boolean required = getBooleanAttribute(property, "required", false);
					if (required) {
						List<?> list = ((IStructuredSelection) treeViewer.getSelection()).toList();
						if (list == null || list.size() == 0) {
							isValid = false;
							return;
						}

						if (isClassChooser) {
							int n = list.size();
							for (int i = 0; i < n; i++) {
								Object element = list.get(i); 
								if (element instanceof ICompilationUnit) {
									isValid = true;
									return;
								}
							}
							isValid = false;
							return;
						}
					}
					
					isValid = true;
				}

				@Override
				public Element getProperty() {
					return property;
				}

				@Override
				public void refresh() {
				}

				@Override
				public void setEnabled(boolean enabled, Composite parent) {
					if (treect.isDisposed()) {
						return;
					}
					treect.setEnabled(enabled);
				}

				@Override
				protected void adjustForNumColumns(int numColumns) {
				}

				@Override
				protected void doFillIntoGrid(Composite parent, int numColumns) {
				}

				@Override
				protected void createControl(Composite parent) {
				}

				@Override
				protected void doLoad() {
					if (treect.isDisposed()) {
						return;
					}
					setPresentsDefaultValue(false);
					setValue(getPreferenceStore().getString(getPreferenceName()));
				}

				@Override
				protected void doLoadDefault() {
					if (treect.isDisposed()) {
						return;
					}
					setPresentsDefaultValue(true);
					setValue(getPreferenceStore().getDefaultString(getPreferenceName()));
				}

				@Override
				protected void doStore() {
					if (treect.isDisposed()) {
						return;
					}
					String value = getValue();
					if (value == null) {
						value = "";
					}
					getPreferenceStore().setValue(getPreferenceName(), value);
				}
				
				@Override
				public int getNumberOfControls() {
					return 1;
				}

				/**
				 * Blank text clears the selection. For a class chooser, each name is looked up
				 * with findType in every project named by the choices and every compilation unit
				 * found is selected; for a choice tree, each value is found by recursive search
				 * and selected when its choice has a label.
				 */
				private void setValue(String delimitedValue) {
					
					String[] array = getArrayFromCommaSeparatedList(delimitedValue);
					if (array == null) {
						treeViewer.setSelection(StructuredSelection.EMPTY);
						return;
					}
					
					int n = array.length;
					
					if (isClassChooser) {
						// Project names come from the choice labels; a class chooser is expected
						// to have choices here.
						String[] pnamearray = getLabels(choices);
						int pnamecount = pnamearray.length;
		
						IJavaModel javamodel = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
						List<IJavaElement> nodelist = new ArrayList<IJavaElement>();
		
						String labelList = "";
		
						for (int i = 0; i < n; i++) {
							String element = array[i];
		
							for (int j = 0; j < pnamecount; j++) {
								
								IJavaProject jproject = javamodel.getJavaProject(pnamearray[j]);
								if (jproject != null) {
									try {
										IType jtree = jproject.findType(element);
										if (jtree != null) {
											nodelist.add(jtree.getCompilationUnit());
											if (labelList.length() == 0) {
												labelList = element;
											}
											else {
												labelList = labelList + "," + element;
											}
										}
									} catch (JavaModelException e1) {
										// don't account for the element
									}
								}
							}
						}
						
						IJavaElement elements[] = new IJavaElement[nodelist.size()];
						nodelist.toArray(elements);
						treeViewer.setSelection(new StructuredSelection(elements), true);
						
						oldValue = labelList;
					}
					else {
						List<Node> nodelist = new ArrayList<Node>();
						String labelList = "";
						for (int i = 0; i < n; i++) {
							Element e = getChoiceElementFromValue(choices, array[i]);
							if (e != null) {
								String label = getAttribute(e, "label");
								if (label != null) {
									nodelist.add(e);
									if (labelList.length() == 0) {
										labelList = label;
									}
									else {
										labelList = labelList + "," + label;
									}
								}
							}
						}
		
						Element elements[] = new Element[nodelist.size()];
						nodelist.toArray(elements);
		
						treeViewer.setSelection(new StructuredSelection(elements), true);
		
						oldValue = labelList;
					}
				}

				/**
				 * Class chooser: primary type names of selected compilation units; choice tree:
				 * the value attributes of the selected choices; an empty result gives null.
				 */
				private String getValue() {
					
					if (isClassChooser) {
						List<?> list = ((IStructuredSelection) treeViewer.getSelection()).toList();
						int n = list.size();
						String newValue = "";
						for (int i = 0; i < n; i++) {
							IJavaElement je = (IJavaElement) list.get(i);
							if (je.getElementType() == IJavaElement.COMPILATION_UNIT) {
								IType type = ((ICompilationUnit) je).findPrimaryType();
								if (type != null) {
									String classname = type.getFullyQualifiedName();
									if (newValue.length() == 0) {
										newValue = classname;
									}
									else {
										newValue = newValue + "," + classname;
									}
								}
							}
							
						}
						if (newValue.trim().length() == 0) {
							newValue = null;
						}
						return newValue;
					}
					else {
						List<?> list = ((IStructuredSelection) treeViewer.getSelection()).toList();
						int n = list.size();
						String newValue = "";
						for (int i = 0; i < n; i++) {
							Element e = (Element) list.get(i);
							String value = getAttribute(e, "value");
							if (value != null) {
								if (newValue.length() == 0) {
									newValue = value;
								}
								else {
									newValue = newValue + "," + value;
								}
							}
						}
						if (newValue.trim().length() == 0) {
							newValue = null;
						}
						return newValue;
					}
				}

			}

			TreeFieldEditor fe = new TreeFieldEditor();

			fe.setPreferenceName(treePreferenceName);

			// As for the other editors, the default value has its variables resolved and is then
			// localized before it is set.
			final String treeDefaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
			if (treeDefaultValue != null) {
				getPreferenceStore().setDefault(treePreferenceName, treeDefaultValue);
			}

			addField(fe);
		}
	}

	
	/**
	 * Replaces the class chooser filter: a project passes only when its name is among the choice
	 * labels (no choices means no project passes); source folders that are not archives pass when
	 * some child package passes; packages pass when they contain Java resources; the Java model
	 * and compilation units pass by type, and everything else is rejected.
	 */
	private void refreshClassChooserFilter(TreeViewer treeViewer, List<Node> choices) {
		if (myFilter != null) {
			treeViewer.removeFilter(myFilter);
		}
		
		List<String> projectsList = null;
		if (choices != null) {
			String[] projects = getLabels(choices);
			projectsList = Arrays.asList(projects);
		}
		final List<String> projectsList_ = projectsList;
				
		final Class<?>[] fAcceptedTypes = new Class[] {
			IJavaModel.class,
			IJavaProject.class,
			IPackageFragmentRoot.class,
			IPackageFragment.class,
			ICompilationUnit.class
		};
		
		this.myFilter = new ViewerFilter() {
            public boolean select(Viewer viewer, Object parentElement, Object element) {

            	if (element instanceof IJavaProject) {
            		if (projectsList_ == null) {
            			return false;
            		}
            		String prjName = ((IJavaProject) element).getElementName();
            		return projectsList_.contains(prjName);
            	}
            	else if (element instanceof IPackageFragmentRoot) {
            		try {
            			IPackageFragmentRoot root= (IPackageFragmentRoot) element;
						if (!root.isArchive() && root.getKind() == IPackageFragmentRoot.K_SOURCE) {
							IJavaElement[] children= root.getChildren();
							int nChildren = (children != null) ? children.length : 0;
							for (int i= 0; i < nChildren; i++) {
								// A source folder is checked through its children, so folders
								// without Java sources are hidden.
								if (select(viewer, root, children[i])) {
									return true;
								}
							}
						}
						return false;
            			
            		} catch (JavaModelException e) {
            			CobolPlugin.log(e.getStatus());
            			return false;
            		}
            	}
            	else if (element instanceof IPackageFragment) {
            		try {
						return ((IPackageFragment) element).containsJavaResources();
					} catch (JavaModelException e) {
            			CobolPlugin.log(e.getStatus());
            			return false;
					}
            	}
			
            	for (int i= 0; i < fAcceptedTypes.length; i++) {
            		if (fAcceptedTypes[i].isInstance(element)) {
            			return true;
            		}
            	}
			
            	return false;					
            }
		};
		treeViewer.addFilter(this.myFilter);
	}

	
	/**
	 * Content provider for choice trees: the sentinel parent yields the top-level choices, any
	 * other element its own choices, and the parent is found two levels up (choice, choices,
	 * choice); for a top-level choice that is the element holding the top-level choices list.
	 */
	private ITreeContentProvider getTreeChoicesContentProvider(final Object parent, final List<Node> rootNodeChoices) {
		return new ITreeContentProvider() {
		
			public void dispose() {
				
			}
	
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				
			}
	
			public Object[] getElements(Object inputElement) {	
				return getChildren(inputElement);
			}
	
			public Object[] getChildren(Object parentElement) {
	
				if (parent.equals(parentElement)) {
					// A new array on each call, built from the list given to this method.
					return rootNodeChoices.toArray();
				}
				
				List<Node> nodelist = getChoices((Element) parentElement);
				if (nodelist == null) {
					return EMPTY_ARRAY;
				}
				else {
					return nodelist.toArray();
				}
			}
	
			public Object getParent(Object element) {
				if (parent.equals(element)) {
					return null;
				}
				else {
					// parent is two levels up in the tree
					return (Element) ((Element) element).getParentNode().getParentNode();
				}
			}
	
			public boolean hasChildren(Object element) {
				
				if (parent.equals(element)) {
					return true;
				}
				else {
					// Any child node counts here, while getChildren returns only choice elements.
					return ((Element) element).hasChildNodes();
				}
			}
		};
	}


	/**
	 * Tree labels are the raw label attribute, without localization; a missing label shows as
	 * empty text.
	 */
	private LabelProvider getTreeChoicesLabelProvider() {
		return new LabelProvider() {
			public String getText(Object element) {	
				if (element == null) {
					return "";
				}
	
				Element e = (Element)element;
				String label = getAttribute(e, "label");
				return (label == null) ? "" : label;
			}
		};
	}


	/**
	 * Full button set: Add, Edit, Remove and Up/Down.
	 */
	private void addEditButtons(Composite parent, Element property, Control controlToEnable) {
		addEditButtons(parent, property, controlToEnable, true, true, true);
	}


    /**
     * Adds a column of buttons beside the control; one listener serves them all and dispatches on
     * the command string stored as each button's data. Add always exists; Edit, Remove and the
     * arrows are optional.
     */
    private void addEditButtons(Composite parent, Element eltField, Control control, boolean hasEdit, boolean hasRemove, boolean hasUpDown)
    {
        if (eltField == null)
            return;

        // Single-line text fields center their buttons vertically; every other control aligns them
        // to the top.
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
        addButton.setData("Add");

        // Add does nothing without a dialog of type "add".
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

        // The edit dialog falls back to the add dialog.
        final Element editDialogType = getEditDialogProperty(eltField);

        final SelectionAdapter myListener = new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent e)
            {
                String command = (String) e.widget.getData();
                if ("Add".equals(command) && addDialogType != null)
                {
                    // A cancelled dialog returns null and leaves the control unchanged.
                    PreferenceStore result = showAddDialog(addButton.getShell(), addDialogType);
                    if (result != null)
                        performEditAddItem(control, result);
                }
                else if ("Edit".equals(command))
                {
                    // editButton is assigned once on each branch, so the listener can capture it;
                    // the Edit command only comes from it.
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
        // Each button drops the shared listener when it is disposed.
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
            // Up and Down arrows sit in a nested composite, with one dispose listener for both.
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


    /**
     * Sets the page whose store variable lookups fall back to.
     */
    private void setParentGenericPropertyEditorPage(GenericPropertyEditorPage parentGenericPropertyEditorPage)
    {
        this.parentGenericPropertyEditorPage = parentGenericPropertyEditorPage;
    }


    /**
     * Opens a modal dialog whose nested page writes into a fresh in-memory store; returns that
     * store on OK or null on cancel. The size comes from width and height, 400 by 300 by default.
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
     * Seeds the store from the first selected item, under "value" for a list or "column.i.value"
     * per column for a table, then opens the same kind of dialog; with nothing selected it returns
     * null without opening it.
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


    /**
     * Adds the dialog's result to the control: a list adds one item per comma part of "value", a
     * text field or combo takes "value" as its text, and a table adds one or more rows from the
     * "column.i.value" entries.
     */
    private void performEditAddItem(Control control, PreferenceStore store)
    {
        if (control instanceof org.eclipse.swt.widgets.List)
        {
            org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) control;
            String value = store.getString("value");
            String[] values = getArrayFromCommaSeparatedList(value);
            if (values != null && values.length > 1)
            {
                for (String s : values)
                    list.add(s);
                // Modify tells the editor's listener to announce the new item list.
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
                
            	TableItem item;
            	// When column 0 holds several comma parts, one row is made per part, and each
            	// other column takes its part at the same position, or "" when it has fewer: with
            	// two columns, "a,b" and "x" give rows (a, x) and (b, "").
            	columnValues = getArrayFromCommaSeparatedList(values[0]);
                if(columnValues != null && columnValues.length > 1)
                {
                	int nSize = columnValues.length;
                	String [][] valuesNew = new String[nSize][];
                	int index = 0;
                	do
                	{
	                	for(int i = 0; i < nSize; i++)
	                	{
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
	                    item = new TableItem(table, SWT.NONE);
	                    item.setText(valuesNew[i]);
                	}
                }
                else
                {
	                item = new TableItem(table, SWT.NONE);
	                item.setText(values);
                }
                // Sent once after every row is added.
                table.notifyListeners(SWT.Modify, new Event());
            }
        }
    }


    /**
     * Replaces only the first selected item with the dialog's values.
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


    /**
     * Removes all selected items, then selects the item now at the last removed index, or the one
     * before it when the list ended there: with five items and {1,2} selected, three remain and
     * index 2 (formerly item 4) is selected.
     */
    private void performEditRemoveSelectedItems(Control control)
    {
        if (control instanceof org.eclipse.swt.widgets.List)
        {
            org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) control;
            int[] selectedIndices = list.getSelectionIndices();
            if (selectedIndices == null || selectedIndices.length == 0)
                return;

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
     * Moves each selected item one step up or down, clamped at the ends: a list item moved up is
     * inserted at its new index and the old copy, now one further down, is removed, so moving b up
     * in [a,b,c] goes through [b,a,b,c] to [b,a,c].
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
                int nOldIndex = list.indexOf(s);
                int nIndex = nOldIndex + indexRef;
                if (nIndex < 0)
                    nIndex = 0;
                else if (nIndex >= nItemCount)
                    nIndex = nItemCount - 1;
                if (nIndex != nOldIndex)
                {
                    if (up)
                    {
                        // When moving up, inserting first shifts the old item down by one, hence
                        // nOldIndex - indexRef.
                        list.add(s, nIndex);
                        list.remove(nOldIndex - indexRef);
                    }
                    else
                    {
                        // When moving down, the item is removed first and then inserted at its new
                        // index.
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
                    if (up)
                    {
                        // Table items cannot be moved, so a copy with the same texts, images,
                        // colors, check state, data and grayed state is inserted and the old item
                        // removed; the selection array is updated to the copies so they stay
                        // selected.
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
                        table.remove(nOldIndex - indexRef);
                    }
                    else
                    {
                        // Moving b down in [a,b,c] inserts the copy at index 3, giving [a,b,c,b'],
                        // then removing index 1 gives [a,c,b'].
                        TableItem newItem = new TableItem(table, SWT.NONE, nIndex + 1);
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
     * Joins the non-blank items with commas: ["a", " ", "b"] gives "a,b"; a null or empty array
     * gives null, and all-blank items give "".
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
     * Splits on commas with StringTokenizer, which drops empty parts and keeps spaces: "a,,b"
     * gives [a, b] and "a, b" gives ["a", " b"]; blank text gives null, and text with no tokens
     * such as ",,," comes back as a single element.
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


    /**
     * Depth-first: each choice is tested before its nested choices, and the first whose value
     * attribute equals value is returned.
     */
    @SuppressWarnings("unchecked")
    private Element getChoiceElementFromValue(List<Node> choices, String value)
    {
        if (choices == null)
            return null;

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


    /**
     * Localized label of the choice with this value, or null when none matches.
     */
    private String getLabelFromValue(List<Node> choices, String value)
    {
        Element choice = getChoiceElementFromValue(choices, value);
        if (choice == null)
            return null;
        return toLocalizedString(getAttribute(choice, "label"));
    }


    /**
     * Only top-level choices are searched, comparing localized labels; returns the matching
     * choice's value attribute.
     */
    @SuppressWarnings("unchecked")
    private String getValueFromLabel(List<Node> choices, String label)
    {
        if (choices == null)
            return null;

        for (Element eltChoice : (List<Element>) (List<?>) choices)
        {
            String lbl = toLocalizedString(getAttribute(eltChoice, "label"));
            if (lbl == null ? label == null : lbl.equals(label))
                return getAttribute(eltChoice, "value");
        }
        return null;
    }


    /**
     * Localized labels of the choices; choices without a label are left out, so indexes need not
     * line up with the choices list.
     */
    @SuppressWarnings("unchecked")
    private String[] getLabels(List<Node> choices)
    {
        if (choices == null)
            return null;
        java.util.List<Object> list = new ArrayList<Object>();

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


    /**
     * Child elements of the element's choices container, or a linked list when the container has a
     * link attribute.
     */
    private List<Node> getChoices(Element choice)
    {
        return getSubNodes(choice, "choices", "choice");
    }


    /**
     * Nested property elements, used as table columns.
     */
    private List<Node> getProperties(Element ed)
    {
    	 return getSubNodes(ed, "properties", "property");
    }


    /**
     * Default row elements of a table property.
     */
    private List<Node> getDefaultValues(Element ed)
    {
    	 return getSubNodes(ed, "defaultValues", "defaultValue");
    }


    /**
     * Actions run when a checkbox table item is checked.
     */
    private List<Node> getSelectActions(Element ed)
    {
    	 return getSubNodes(ed, "selectActions", "selectAction");
    }


   /**
    * Actions run when a checkbox table item is unchecked.
    */
   private List<Node> getDeselectActions(Element ed)
    {
    	 return getSubNodes(ed, "deselectActions", "deselectAction");
    }


   /**
    * First dialog element whose type is "add", or null.
    */
   @SuppressWarnings("unchecked")
   private Element getAddDialogProperty(Element ed)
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
     * First dialog of type "edit", else the add dialog.
     */
    @SuppressWarnings("unchecked")
    private Element getEditDialogProperty(Element ed)
    {
    	List<Node> nodes = getSubNodes(ed, "dialogs", "dialog");
    	if(nodes == null)
    		return null;
    	
    	for (Element eltDialog : (List<Element>) (List<?>) nodes)
    	{
    		String dialogType = getAttribute(eltDialog, "type");
    		if("edit".equals(dialogType))
    			return eltDialog;
    	}
        return getAddDialogProperty(ed);
    }


    /**
     * Parses the first string against the template names and the second, in fallback mode, against
     * the template values, then checks each parsed column against the resolved value of the
     * matching sub-choice of choice row nChoice; any difference, or no parse at all, means no
     * match.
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
     * Index of the first matching choice row, or -1.
     */
    private int getChoiceRowThatMatchesPreferenceNameAndValue(Element ed, String prefsValue, String prefName, int nChoices)
    {
        for (int j = 0; j < nChoices; j++)
        	if(isChoiceRowMatchesPreferenceNameAndValue(ed, prefsValue, prefName, j))
                return j;

        return -1;
    }


    /**
     * The nRow-th sub-choice of the nChoice-th choice.
     */
    private Element getChoiceAt(Element ed, int nChoice, int nRow)
    {
    	Node eltSubChoice = getSubNode(ed, "choices", "choice", nChoice);
    	return (Element)getSubNode(eltSubChoice, "choices", "choice", nRow);        	
    }


    /**
     * Collects the values of the sibling defaultValue elements, starting at the first defaultValue,
     * under keys "0", "1" and so on in document order. Those keys are then resolved against ed.
     */
    private String[][] getResolvedDefaultValues(Element ed, Element eltDefaultValue)
    {
        int index = 0;
        // The entries are read from eltDefaultValue's own defaultValues child: with nested values
        // "A" then "x", the map is {"0": "A", "1": "x"}, and a template name "file.${COLUMN:0}"
        // with value "${COLUMN:1}" gives the pair file.A and x.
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
            Node next = eltDefaultVal.getNextSibling();
            // Skips whitespace and other nodes between sibling entries.
            while (next != null && !"defaultValue".equals(next.getNodeName()))
                next = next.getNextSibling();
            eltDefaultVal = (Element)next;
            
            index++;
        }
        
        return getResolvedValues(ed, map);
    }


    /**
     * Concatenates the resolved name/value pairs of every default row; returns null when there are
     * none.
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


	/**
	 * Replaces each ${COLUMN:n} with the map's entry for "n". Text in square brackets is optional:
	 * when a placeholder inside is blank, the text built since the bracket opened is dropped and
	 * the rest is skipped until it closes, so "a[.${COLUMN:1}]" gives "a.x" for "x" and "a" for a
	 * blank column. A blank placeholder outside brackets becomes "", and a missing brace or
	 * non-numeric column gives null.
	 */
	private String getResolvedValue(Element propertyElement, HashMap<String, String> columnValueMap, String resolvedName) {
		// Note: code is similar to getTableColumnValuesFromResolvedValue
		// It also handles some nesting with brackets
		String prefix = "${COLUMN:";
		int prefixLen = prefix.length();
		int pos = 0;
		int nameLen = resolvedName.length();
		StringBuffer sb = new StringBuffer();
		int depth = 0;
		int optionalPos = -1;
		boolean skipMode = false;
		int skipDepth = 0;
		while (pos < nameLen) {
			char c = resolvedName.charAt(pos);
			switch (c) {
				case '[':
					++depth;
					++pos;
					if (!skipMode)
						optionalPos = sb.length();
					continue;
				case ']':
					--depth;
					++pos;
					// Skipping ends when the bracket that started it closes.
					if (skipMode) {
						if (depth == skipDepth)
							skipMode = false;
					}
					continue;
				case '$':
					if (resolvedName.indexOf(prefix, pos) == pos) {
						pos += prefixLen;
						int closePos = resolvedName.indexOf('}', pos);
						if (closePos < 0)
							return null;
						if (skipMode) {
							pos = closePos + 1;
							continue;
						}
						int col = -1;
						try {
							col = Integer.parseInt(resolvedName.substring(pos, closePos));
						} catch (Exception e) { }
						if (col < 0)
							return null;
						String resolvedColumn = columnValueMap.get(String.valueOf(col));
						if (resolvedColumn == null || resolvedColumn.trim().length() == 0) {
							if (optionalPos >= 0) {
								sb.setLength(optionalPos);
								skipMode = true;
								skipDepth = depth - 1;
								continue;
							} else
								resolvedColumn = "";
						}
						sb.append(resolvedColumn);
						pos = closePos + 1;
						continue;
					}
			}
			if (skipMode) {
				++pos;
				continue;
			}
			sb.append(c);
			++pos;
		}
		return sb.toString();
	}


	/**
	 * Resolves every nameValueTemplate below the property (getElementsByTagName searches all
	 * depths) with the given column values; templates lacking a name or value, or failing to
	 * resolve, are skipped, and null is returned when none is left.
	 */
	private String[][] getResolvedValues(Element propertyElement, HashMap<String, String> columnValueMap) {
		NodeList nodes = propertyElement.getElementsByTagName("nameValueTemplate");
		if (nodes == null)
			return null;
		List<String[]> values = new ArrayList<String[]>();
		int len = nodes.getLength();
		for (int i = 0; i < len; ++i) {
			Element nameValueTemplate = (Element)nodes.item(i);
			String resolvedName = getAttribute(nameValueTemplate, "name");
			if (resolvedName == null)
				continue;
			String resolvedValue = getAttribute(nameValueTemplate, "value");
			if (resolvedValue == null)
				continue;
			resolvedName = getResolvedValue(propertyElement, columnValueMap, resolvedName);
			if (resolvedName == null)
				continue;
			resolvedValue = getResolvedValue(propertyElement, columnValueMap, resolvedValue);
			if (resolvedValue == null)
				continue;
			values.add(new String[] { resolvedName, resolvedValue });
		}
		int count = values.size();
		if (count == 0)
			return null;
		String[][] arrayValues = new String[count][];
		values.toArray(arrayValues);
		return arrayValues;
	}


	/**
	 * Parses value against each template's name and, when valueFallback is given, valueFallback
	 * against the template's value, and collects the (column index, text) pairs of every template
	 * whose name matches; null when none does.
	 */
	private List<Object[]> getTableColumnValues(Element propertyElement, String value, String valueFallback) {
		// Note: see similar code in getTableColumnValuesFromResolvedValue
		NodeList nodes = propertyElement.getElementsByTagName("nameValueTemplate");
		if (nodes == null)
			return null;
		List<Object[]> allColumnValues = new ArrayList<Object[]>();
		int len = nodes.getLength();
		for (int i = 0; i < len; ++i) {
			Element nameValueTemplate = (Element)nodes.item(i);
			String resolvedName = getAttribute(nameValueTemplate, "name");
			if (resolvedName == null)
				continue;
			String resolvedValue = getAttribute(nameValueTemplate, "value");
			if (resolvedValue == null)
				continue;
			List<Object[]> columnValues = getTableColumnValuesFromResolvedValue(propertyElement, value, resolvedName);
			if (columnValues == null)
				continue;
			allColumnValues.addAll(columnValues);
			if (valueFallback != null) {
				columnValues = getTableColumnValuesFromResolvedValue(propertyElement, valueFallback, resolvedValue, true);
				if (columnValues != null)
					allColumnValues.addAll(columnValues);
			}
		}
		int count = allColumnValues.size();
		if (count == 0)
			return null;
		return allColumnValues;
	}



	private List<Object[]> getTableColumnValuesFromResolvedValue(Element propertyElement, String value, String resolvedName) {
		return getTableColumnValuesFromResolvedValue(propertyElement, value, resolvedName, false);
	}


	/**
	 * Matches value against a template: literal characters must match in order, and a placeholder
	 * captures text up to the next occurrence of the template's following literal character, or to
	 * the end. "file.${COLUMN:0}.${COLUMN:1}" against "file.A.B" gives column 0 "A" and column 1
	 * "B"; against "file.A.B.C" the last capture would contain a dot, so outside fallback mode the
	 * result is null.
	 */
	private List<Object[]> getTableColumnValuesFromResolvedValue(Element propertyElement, String value, String resolvedName, boolean fallbackMode) {
		// Note: see similar code in getResolvedValue
		// It also handles some nesting with brackets
		String prefix = "${COLUMN:";
		int prefixLen = prefix.length();
		List<Object[]> columnValues = new ArrayList<Object[]>();
		int vpos = 0; // position in value string
		int pos = 0; // position in resolved name
		int nameLen = resolvedName.length();
		int valueLen = value.length();
		Object[] currentColumnValue = null;
		int startPos = -1, optionalPos = -1;
		int depth = 0;
		boolean skipMode = false;
		int skipDepth = 0;

		while (pos < nameLen) {
			char c = resolvedName.charAt(pos);
			switch (c) {
				case '[':
					++depth;
					++pos;
					if (skipMode)
						continue;
					// Remembers where the optional section started in value, so a failed match can
					// restart there.
					optionalPos = vpos;
					continue;
				case ']':
					--depth;
					++pos;
					if (skipMode) {
						if (depth == skipDepth)
							skipMode = false;
					}
					continue;
				case '$':
					if (resolvedName.indexOf(prefix, pos) == pos) {
						pos += prefixLen;
						int closePos = resolvedName.indexOf('}', pos);
						if (closePos < 0)
							return null;
						if (skipMode) {
							pos = closePos + 1;
							continue;
						}
						int col = -1;
						try {
							col = Integer.parseInt(resolvedName.substring(pos, closePos));
						} catch (Exception e) { }
						if (col < 0)
							return null;
						startPos = vpos;
						currentColumnValue = new Object[2];
						currentColumnValue[0] = new Integer(col);
						columnValues.add(currentColumnValue);
						pos = closePos + 1;
						continue;
					}
					break;
			}
			if (skipMode) {
				++pos;
				continue;
			}
			if (startPos >= 0) {
				// Ends the running capture at the next occurrence of this literal character.
				vpos = value.indexOf(c, vpos);
				if (vpos < 0) {
					if (optionalPos >= 0) {
						vpos = optionalPos;
						skipMode = true;
						skipDepth = depth - 1;
						continue;
					} else
						return null;
				}
				currentColumnValue[1] = value.substring(startPos, vpos);
				startPos = -1;
			} else {
				// A literal mismatch inside an optional section restores the position in value and
				// stops scanning; outside one it fails the whole match.
				if (vpos >= valueLen || c != value.charAt(vpos)) {
					if (optionalPos >= 0) {
						vpos = optionalPos;
						break;
					} else
						return null;
				}
			}
			++pos;
			++vpos;
		} // while (pos < nameLen)
		if (startPos >= 0) {
			if (!fallbackMode && value.indexOf('.', vpos) >= 0)
				return null; // De-ambiguation
			vpos = valueLen;
			currentColumnValue[1] = value.substring(startPos);
		}
		// Text of value left over after the whole template means no match.
		if (pos >= nameLen && vpos < valueLen)
			return null;
		return columnValues;
	}



	/**
	 * Groups the store's names by a key built from their parsed name columns: file.A under
	 * template "file.${COLUMN:0}" gets key "0A". PreferenceStore.preferenceNames lists only names
	 * with values other than their defaults, and the cast requires the page's store to be a
	 * PreferenceStore.
	 */
	private HashMap<String, List<String>> getResolvedPreferenceNamesWithKeys(Element propertyElement) {
		String[] names = ((PreferenceStore)getPreferenceStore()).preferenceNames();
		if (names == null)
			return null;
		HashMap<String, List<String>> namesWithKeys = new HashMap<String, List<String>>();
		StringBuffer keyBuf = new StringBuffer();
		int len = names.length;
		for (int i = 0; i < len; ++i) {
			String name = names[i];
			List<Object[]> columnValues = getTableColumnValues(propertyElement, name, null);
			if (columnValues == null)
				continue;
			int length = columnValues.size();
			keyBuf.setLength(0);
			for (int j = 0; j < length; ++j) {
				Object[] c = columnValues.get(j);
				keyBuf.append(String.valueOf(((Integer)c[0]).intValue()));
				keyBuf.append((String)c[1]);
			}
			String key = keyBuf.toString();
			List<String> nameList = namesWithKeys.get(key);
			if (nameList == null) {
				nameList = new ArrayList<String>();
				namesWithKeys.put(key, nameList);
			}
			nameList.add(name);
		}
		if (namesWithKeys.size() == 0)
			return null;
		return namesWithKeys;
	}



	/**
	 * Sorted store names that parse against this table's templates, or null when none do.
	 */
	private String[] getResolvedPreferenceNames(Element propertyElement) {
		String[] names = ((PreferenceStore)getPreferenceStore()).preferenceNames();
		if (names == null)
			return null;
		Arrays.sort(names);
		List<String> namesList = new ArrayList<String>();
		int len = names.length;
		for (int i = 0; i < len; ++i) {
			String name = names[i];
			List<Object[]> columnValues = getTableColumnValues(propertyElement, name, null);
			if (columnValues != null)
				namesList.add(name);
		}
		int count = namesList.size();
		if (count == 0)
			return null;
		String[] reducedNames = new String[count];
		namesList.toArray(reducedNames);
		return reducedNames;
	}



	/**
	 * Turns a colon-separated list of slash paths into OS form: '/' becomes File.separator and ':'
	 * becomes File.pathSeparator, except, where ';' is the separator, a colon two characters after
	 * the previous separator colon, which is kept as a drive colon. With spaces allowed every
	 * entry is quoted, so on such a system "C:/a:D:/b" gives "C:\a";"D:\b" with the quotes.
	 */
	private String getOSPath(String path) {
		String trimmedPath = path.trim();
		StringBuffer sb = new StringBuffer();
		char[] chars = trimmedPath.toCharArray();
		int len = chars.length;
		boolean spacesAllowed = CobolCore.spacesAllowedInPath();
		boolean quoteEntries = true;
		boolean semicolonSeparator = (';' == File.pathSeparatorChar);
		int lastColon = -1;
		boolean atEnd = false;
		if (spacesAllowed)
			sb.append('"');
		for (int i = 0; i < len; ++i) {
			char c = chars[i];
			switch (c) {
			case ':':
				// A colon right after a drive letter stays as it is on Windows
				if (semicolonSeparator && lastColon == i - 2)
					sb.append(c);
				else {
					if (spacesAllowed && quoteEntries)
						sb.append('"');
					sb.append(File.pathSeparator);
					lastColon = i;
					if (spacesAllowed && quoteEntries) {
						// A trailing separator gets no opening quote after it, and the final
						// closing quote is then left out.
						if (i == len - 1) {
							atEnd = true;
						} else
							sb.append('"');
					}
				}
				break;
			case '/':
				sb.append(File.separator);
				break;
			default:
				sb.append(c);
				break;
			}
		}
		if (spacesAllowed) {
			if (quoteEntries) {
				if (!atEnd)
					sb.append('"');
			} else
				sb.append('"');
		}
		return sb.toString();
	}


	private String getResolvedString(String str) {
		return getResolvedString(str, null);
	}


	/**
	 * Resolves the last ${...} first and then resolves the result again, so variables go right to
	 * left and a value containing "${" is itself resolved; an unknown variable, returned unchanged
	 * by getResolvedVariable, becomes "", and a missing closing brace gives null.
	 */
	private String getResolvedString(String str, Element propertyElement) {
		if (str == null)
			return null;
		int varStart = str.lastIndexOf("${");
		if (varStart >= 0) {
			int varEnd = str.indexOf("}", varStart + 2);
			if (varEnd < 0)
				return null;
			++varEnd;
			String s = str.substring(0, varStart);
			String var = str.substring(varStart, varEnd);
			String value = getResolvedVariable(var);
			if (value == null || value.equals(var))
				value = "";
			String bal = str.substring(varEnd);
			String resolved = s + value + bal;
			// When the leftmost variable expands to a comma list inside other text, the text is
			// distributed over the items: "${OTHER_PROJECTS}.jar" with projects P1 and P2 gives
			// "P1.jar,P2.jar".
			if (resolved != null && resolved.indexOf('$') < 0 && value.indexOf(',') > 0) {
				if ((varStart > 0 || bal != null && bal.length() > 0)) {
					String[] values = getArrayFromCommaSeparatedList(value);
					if (values != null) {
						int len = values.length;
						if (len > 1) {
							String[] newValues = new String[len];
							for (int i = 0; i < len; ++i)
								newValues[i] = s + values[i] + bal;
							return getCommaSeparatedListFromArray(newValues);
						}
					}
				}
			}
			return getResolvedString(resolved, propertyElement);
		}
		return str;
	}


	/**
	 * Searches the whole owner document, not only this page's element, and returns the first
	 * property with this id in document order.
	 */
	private Element getPropertyById(String id) {
		return getElement(document.getOwnerDocument().getDocumentElement(), "property", id);
	}


	/**
	 * Deep search by tag name ("*" matches any element) for the first element whose id attribute
	 * equals id.
	 */
	private Element getElement(Element startElement, String tagName, String id) {
		NodeList nodes = startElement.getElementsByTagName(tagName);
		int len = nodes.getLength();
		for (int i = 0; i < len; ++i) {
			Element element = (Element)nodes.item(i);
			if (element.hasAttribute("id") && element.getAttribute("id").equals(id))
				return element;
		}
		return null;
	}


	private String getResolvedVariable(String varName) {
		return getResolvedVariable(varName, null);
	}


	/**
	 * Lists the top-level .class files in each open project's Java output folder and keeps names
	 * without '.' or '$' and of at most 8 characters: "PAYROLL.class" gives PAYROLL, while
	 * "Main$1.class" and "CUSTOMERS1.class" are skipped; errors are logged and that project is
	 * skipped.
	 */
	private String[] getCobolProgramNames(String[] projectNames) {
		if (projectNames == null || projectNames.length == 0)
			return null;
		List<String> names = new ArrayList<String>();
		IWorkspaceRoot root = ResourcesPlugin.getWorkspace().getRoot();
		int len = projectNames.length;
		for (int i = 0; i < len; ++i) {
			IProject project = root.getProject(projectNames[i]);
			if (project != null && project.isOpen()) {
				try {
					IJavaProject javaProject = JavaCore.create(project);
					IFolder folder = root.getFolder(javaProject.getOutputLocation());
					IResource[] resources = folder.members();
					if (resources == null)
						continue;
					int rescount = resources.length;
					for (int j = 0; j < rescount; ++j) {
						IResource resource = resources[j];
						if (resource.getType() != IResource.FILE)
							continue;
						String ext = resource.getFileExtension();
						if (!"class".equals(ext))
							continue;
						String name = resource.getName();
						if (name == null)
							continue;
						name = name.substring(0, name.length() - 6);
						if (name.indexOf('.') >= 0 || name.indexOf('$') >= 0 || name.length() >= 9)
							continue;
						names.add(name);
					}
				} catch (JavaModelException e) {
					CobolPlugin.log(e);
				} catch (CoreException e) {
					CobolPlugin.log(e);
				}
			}
		} // for projects
		int count = names.size();
		if (count == 0)
			return null;
		String[] reducedNames = new String[count];
		names.toArray(reducedNames);
		return reducedNames;
	}


	/**
	 * Names of open workspace projects with the given nature (any project when natureId is null),
	 * leaving out this page's project when ignoreSelf is set; projects whose nature check throws
	 * are skipped, and null is returned when no name is left.
	 */
	private String[] getProjectNames(String natureId, boolean ignoreSelf) {
		IProject[] projects = project.getWorkspace().getRoot().getProjects();
		if (projects == null)
			return null;
		int len = projects.length;
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < len; ++i) {
			if (ignoreSelf && projects[i].equals(project))
				continue;
			if (!projects[i].isOpen())
				continue;
			try {
				if (natureId == null || projects[i].hasNature(natureId))
					names.add(projects[i].getName());
			} catch (CoreException e) { }
		}
		int count = names.size();
		if (count == 0)
			return null;
		String[] reducedNames = new String[count];
		names.toArray(reducedNames);
		return reducedNames;
	}


	/**
	 * Resolves one variable reference: project lists as comma strings ("" when empty), folder
	 * variables as the OS path of the folder resource CobolCore returns (null when there is none),
	 * and the PATH, VALUE and COBOLPGMS forms by their argument. Any other reference is returned
	 * unchanged.
	 */
	private String getResolvedVariable(String referenceString, Element currentNode) {
		if ("${PROJECTS}".equals(referenceString)) {
			String[] projectNames = getProjectNames(null, false);
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			return getCommaSeparatedListFromArray(projectNames);
		} else if ("${JAVAPROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames("org.eclipse.jdt.core.javanature", false); //$NON-NLS-1$
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			return getCommaSeparatedListFromArray(projectNames);
		} else if ("${COBOLPROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames("com.welbenex.ecd.core.cobolnature", false); //$NON-NLS-1$
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			return getCommaSeparatedListFromArray(projectNames);
		} else if ("${OTHER_PROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames(null, true);
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			return getCommaSeparatedListFromArray(projectNames);
		} else if ("${OTHER_JAVAPROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames("org.eclipse.jdt.core.javanature", true); //$NON-NLS-1$
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			return getCommaSeparatedListFromArray(projectNames);
		} else if ("${OTHER_COBOLPROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames("com.welbenex.ecd.core.cobolnature", true); //$NON-NLS-1$
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			return getCommaSeparatedListFromArray(projectNames);
		} else if ("${LISTDIR}".equals(referenceString)) { //$NON-NLS-1$
			IResource resource = CobolCore.getFolderResource(project, CobolCore.getListingFolder(project));
			return resource != null ? URIUtil.toPath(resource.getLocationURI()).toOSString() : null;
		} else if ("${COPYLIB}".equals(referenceString)) { //$NON-NLS-1$
			IResource resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
			return resource != null ? URIUtil.toPath(resource.getLocationURI()).toOSString() : null;
		} else if ("${RESRC}".equals(referenceString)) { //$NON-NLS-1$
			IResource resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
			return resource != null ? URIUtil.toPath(resource.getLocationURI()).toOSString() : null;
		} else if ("${WRKDIR}".equals(referenceString)) { //$NON-NLS-1$
			IResource resource = CobolCore.getFolderResource(project, CobolCore.getWorkingDirFolder(project));
			return resource != null ? URIUtil.toPath(resource.getLocationURI()).toOSString() : null;
		} else if ("${PROJ}".equals(referenceString)) { //$NON-NLS-1$
			IResource resource = project;
			return resource != null ? URIUtil.toPath(resource.getLocationURI()).toOSString() : null;
		} else if ("${CBLSRC}".equals(referenceString)) { //$NON-NLS-1$
			IResource resource = CobolCore.getFolderResource(project, CobolCore.getCobolSourceFolder(project));
			return resource != null ? URIUtil.toPath(resource.getLocationURI()).toOSString() : null;
		} else if ("${JAVASRC}".equals(referenceString)) { //$NON-NLS-1$
			IResource resource = CobolCore.getFolderResource(project, CobolCore.getJavaSourceFolder(project));
			return resource != null ? URIUtil.toPath(resource.getLocationURI()).toOSString() : null;
		} else if ("${INTR}".equals(referenceString)) { //$NON-NLS-1$
			IResource resource = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
			return resource != null ? URIUtil.toPath(resource.getLocationURI()).toOSString() : null;
		} else if ("${COPYLIBS}".equals(referenceString)) { //$NON-NLS-1$
			// The project's own folder comes first, then each referenced COBOL project's folder,
			// joined by the path separator; when the own folder is missing the reference comes
			// back unchanged, which getResolvedString turns into "".
			String copylibs = ""; //$NON-NLS-1$
			IProject[] projects = null;
			try {
				projects = project.getReferencedProjects();
			} catch (CoreException e) {
				CobolPlugin.log(e);
			}
			if (projects == null || projects.length == 0) {
				IResource resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
				if (resource != null) {
					copylibs = URIUtil.toPath(resource.getLocationURI()).toOSString();
				} else
					return referenceString;
			} else {
				IResource resource = CobolCore.getFolderResource(project, CobolCore.getCopylibFolder(project));
				if (resource != null) {
					copylibs += URIUtil.toPath(resource.getLocationURI()).toOSString();
				} else
					return referenceString;
				for (IProject referencedProject : projects) {
					if (referencedProject == project) continue;
					if (!CobolCore.isCobolProject(referencedProject)) continue;
					IResource referencedResource = CobolCore.getFolderResource(referencedProject, CobolCore.getCopylibFolder(referencedProject));
					// A referenced project without a copylib folder adds nothing to the list.
					if (referencedResource == null) continue;
					copylibs += File.pathSeparatorChar + URIUtil.toPath(referencedResource.getLocationURI()).toOSString();
				}
			}
			return copylibs;
		} else if ("${RESRCS}".equals(referenceString)) { //$NON-NLS-1$
			String resources = ""; //$NON-NLS-1$
			IProject[] projects = null;
			try {
				projects = project.getReferencedProjects();
			} catch (CoreException e) {
				CobolPlugin.log(e);
			}
			if (projects == null || projects.length == 0) {
				IResource resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
				if (resource != null) {
					resources = URIUtil.toPath(resource.getLocationURI()).toOSString();
				} else
					return referenceString;
			} else {
				IResource resource = CobolCore.getFolderResource(project, CobolCore.getResourcesFolder(project));
				if (resource != null) {
					resources += URIUtil.toPath(resource.getLocationURI()).toOSString();
				} else
					return referenceString;
				for (IProject referencedProject : projects) {
					if (referencedProject == project) continue;
					if (!CobolCore.isCobolProject(referencedProject)) continue;
					IResource referencedResource = CobolCore.getFolderResource(referencedProject, CobolCore.getResourcesFolder(referencedProject));
					if (referencedResource == null) continue;
					resources += File.pathSeparatorChar + URIUtil.toPath(referencedResource.getLocationURI()).toOSString();
				}
			}
			return resources;
		} else if (referenceString.startsWith("${PATH:")) { //$NON-NLS-1$
			// The argument is resolved first, then converted by getOSPath.
			String resolvedNode = getResolvedString(referenceString.substring("${PATH:".length(), referenceString.length() - 1)); //$NON-NLS-1$
			return getOSPath(resolvedNode);
		} else if (referenceString.startsWith("${VALUE:")) { //$NON-NLS-1$
			// The argument is "id" or "id;COLUMN:n"; the property with that id is linked to
			// currentNode so that currentNode refreshes when it changes.
			String resolvedNode = getResolvedString(referenceString.substring("${VALUE:".length(), referenceString.length() - 1), currentNode); //$NON-NLS-1$
			int n = resolvedNode.indexOf(";"); //$NON-NLS-1$
			int b = -1;
			if (n > 0) {
				String x = resolvedNode.substring(n + 1).trim();
				if (x.startsWith("COLUMN:")) {
					x = x.substring(7).trim();
					try {
						b = Integer.parseInt(x);
					} catch (Exception e) {
						// No number
					}
				}
				resolvedNode = resolvedNode.substring(0, n).trim();
			}
			Element element = getPropertyById(resolvedNode);
			if (element != null) {
				link(currentNode, element);
				String type = element.getAttribute("type"); //$NON-NLS-1$
				// For a table, the stored names are looked up from this page upward until some
				// page has them, and the result is the comma list of column n of each stored
				// entry: rows file.A=x and file.B=y with "${VALUE:t;COLUMN:1}" give "x,y".
				if ("table".equalsIgnoreCase(type)) { //$NON-NLS-1$
					String[] localPreferenceNames = null;
					IPreferenceStore localPreferenceStore = null;
					GenericPropertyEditorPage currentPage = this;
					while (localPreferenceNames == null && currentPage != null) {
						localPreferenceNames = currentPage.getResolvedPreferenceNames(element);
						localPreferenceStore = currentPage.getPreferenceStore();
						currentPage = currentPage.parentGenericPropertyEditorPage;
					}
					if (localPreferenceNames == null)
						return ""; //$NON-NLS-1$
					String values = ""; //$NON-NLS-1$
					for (String name : localPreferenceNames) {
						String value = localPreferenceStore.getString(name);
						String xvalue = null;
						if (b >= 0) {
							List<Object[]> columnValues = getTableColumnValues(element, name, value);
							if (columnValues != null) {
								for (Object[] values2 : columnValues) {
									if (((Integer)values2[0]).intValue() == b) {
										xvalue = (String)values2[1];
										break;
									}
								}
							}
						}
						if (xvalue == null) xvalue = ""; //$NON-NLS-1$
						if (values.length() == 0)
							values = xvalue;
						else
							values = values + "," + xvalue; //$NON-NLS-1$
					}
					return values;
				} else {
					// For other properties, the value comes from the nearest store up the parent
					// chain that contains the preference name, or null when none does.
					String preferenceName = element.getAttribute("preferenceName"); //$NON-NLS-1$
					if (preferenceName != null) {
						String value = null;
						GenericPropertyEditorPage currentPage = this;
						while (currentPage != null) {
							if (currentPage.getPreferenceStore().contains(preferenceName)) {
								value = currentPage.getPreferenceStore().getString(preferenceName);
								break;
							}
							currentPage = currentPage.parentGenericPropertyEditorPage;
						}
						return value;
					}
				}
			}
		} else if (referenceString.startsWith("${COBOLPGMS:")) { //$NON-NLS-1$
			// The argument is resolved to a comma list of project names whose program names are
			// collected.
			String programNames = getResolvedString(referenceString.substring("${COBOLPGMS:".length(), referenceString.length() - 1), currentNode); //$NON-NLS-1$
			String[] names = getArrayFromCommaSeparatedList(programNames);
			if (names == null) {
				names = new String[] { programNames };
			}
			programNames = getCommaSeparatedListFromArray(getCobolProgramNames(names));
			return programNames;
		}
		return referenceString;
	}


	/**
	 * Set up links between the property elements
	 * @param element
	 * @param referencedElement
	 */
	private void link(Element element, Element referencedElement) {
		// The key is the referenced element; each dependent is listed at most once.
		List<Element> list = links.get(referencedElement);
		if (list == null) {
			list = new ArrayList<Element>();
			links.put(referencedElement, list);
		}
		if (!list.contains(element))
			list.add(element);
	}


	/**
	 * Refresh listeners linked to this single element
	 * @param element
	 */
	private void refreshLinkedListeners(Element element) {
		// refresh rebuilds the dependent editor's choices and load re-reads its value from the
		// store.
		List<Element> linkedElements = links.get(element);
		if (linkedElements == null)
			return;
		for (Element linkedElement : linkedElements) {
			GenericPropertyEditor field = getFieldWithElement(linkedElement);
			if (field == null)
				continue;
			field.refresh();
			((FieldEditor)field).load();
		}
	}


	/**
	 * Retrieve the field editor linked to this element.
	 * @param element
	 * @return the field editor
	 */
	private GenericPropertyEditor getFieldWithElement(Element element) {
		// Returns the first editor whose property is this element; editors that are not
		// GenericPropertyEditor fail the cast and are skipped.
		if (fields != null) {
			for (Iterator<FieldEditor> i = fields.iterator(); i.hasNext(); ) {
				try {
					GenericPropertyEditor field = (GenericPropertyEditor) i.next();
					if (!element.equals(field.getProperty()))
						continue;
					return field;
				} catch (Exception e) {
					// Not a generic property editor
				}
			}
		}
		return null;
	}

	
	/**
	 * Resolve a link
	 * @param contextNode top level element to start from
	 * @param referenceNodeName node name containing references
	 * @param nodeName node element(s) containing choice link name attribute
	 * @param attribute the link attribute connecting them
	 * @return the list of links for this label or value
	 */
	private List<Node> getReferencedSubNodes(Element contextNode, String referenceNodeName, String nodeName, String attribute, Element currentNode) {
		// A "${CHOICES:id}" link resolves the id, finds that element by DOM id or id attribute,
		// climbs to its nearest ancestor named referenceNodeName and then to that ancestor's
		// parent element, and returns that element's list; the referenced element must have such
		// an ancestor.
		attribute = attribute.trim();
		if (attribute.startsWith("${CHOICES:")) { //$NON-NLS-1$
			attribute = attribute.substring("${CHOICES:".length(), attribute.length() - 1); //$NON-NLS-1$
			attribute = getResolvedString(attribute, currentNode);
			Document doc = document.getOwnerDocument();
			Node n = doc.getElementById(attribute);
			if (n == null)
				n = getElement(doc.getDocumentElement(), "*", attribute);
			if (n == null) {
				return null;
			}
			do {
				n = n.getParentNode();
			} while (!referenceNodeName.equals(n.getNodeName()));
			do {
				n = n.getParentNode();
			} while (n.getNodeType() != Element.ELEMENT_NODE);
			return getSubNodes((Element) n, referenceNodeName, nodeName, currentNode);
		} else if (attribute.startsWith("${")) { //$NON-NLS-1$
			String attr = getResolvedVariable(attribute, currentNode);
			String[] attrs = getArrayFromCommaSeparatedList(attr);
			if (attrs == null) return null;
			Document doc = document.getOwnerDocument();
			int cnt = attrs.length;
			List<Node> nodes = new ArrayList<Node>();
			for (int i = 0; i < cnt; i++) {
				String str = attrs[i];
				Element element = doc.createElement(nodeName);
				element.setAttribute("label", str); //$NON-NLS-1$
				element.setAttribute("value", str); //$NON-NLS-1$
				nodes.add(element);
			}
			return nodes;
		} else {
			return null;
		}
	}

	
	/**
	 * Retrieve the values associated with the element.
	 * @param element the element
	 * @param nodeName the node name
	 * @return the result
	 */
	private Node getSubNode(Node element, String nodeName, String subnodeName, int offset) {
		NodeList nodeL;
		int ii, cntt;
		Node tmpNodeL;
		
		// Must be an element
		Node tmpNode = null;
		nodeL = element.getChildNodes();
		if (nodeL != null) {
			cntt = nodeL.getLength();
			for (ii = 0; ii < cntt; ii++) {
				tmpNodeL = nodeL.item(ii);
				if (!nodeName.equals(tmpNodeL.getNodeName()))
					continue;
				tmpNode = tmpNodeL;
				break;
			}
		}
		
		// No element found
		if (tmpNode == null)
			return null;
		
		if (tmpNode instanceof Element)
		{
			String attribute = getAttribute((Element)tmpNode, "link");
			if (attribute != null && attribute.length() != 0)
			{
				List<Node> nodes = getReferencedSubNodes((Element)tmpNode, nodeName, tmpNode.getNodeName(), attribute, (Element) element);
				if (nodes == null)
					return null;
				return (Element)nodes.get(offset);
			}
		}
		
		// Get the sub values
		if (subnodeName == null)
			return tmpNode;
		int count = 0;
		nodeL = tmpNode.getChildNodes();
		if (nodeL == null)
			return null;
		cntt = nodeL.getLength();
		for (ii = 0; ii < cntt; ii++) {
			tmpNodeL = nodeL.item(ii);
			if (!subnodeName.equals(tmpNodeL.getNodeName()))
				continue;
			if (count == offset)
				return (Element) tmpNodeL;
			count++;
		}
		
		return null;
	}

	
	/**
	 * Retrieve an element.
	 * @param element the parent element
	 * @param nodeName the node name
	 * @return the result
	 */
	private List<Node> getElementsByTagName(Element element, String nodeName) {
		NodeList nodeL;
		int ii, cntt;
		Node tmpNodeL;
		
		nodeL = element.getChildNodes();
		if (nodeL == null)
			return null;
		cntt = nodeL.getLength();
		List<Node> list = new ArrayList<Node>();
		for (ii = 0; ii < cntt; ii++) {
			tmpNodeL = nodeL.item(ii);
			if (!nodeName.equals(tmpNodeL.getNodeName()))
				continue;
			list.add(tmpNodeL);
		}
		return list;
	}

	
	/**
	 * Retrieve an element.
	 * @param element the parent element
	 * @param nodeName the node name
	 * @return the result
	 */
	private Element getElementByTagName(Element element, String nodeName) {
		NodeList nodeL;
		int ii, cntt;
		Node tmpNodeL;
		
		nodeL = element.getChildNodes();
		if (nodeL == null)
			return null;
		cntt = nodeL.getLength();
		for (ii = 0; ii < cntt; ii++) {
			tmpNodeL = nodeL.item(ii);
			if (!nodeName.equals(tmpNodeL.getNodeName()))
				continue;
			return (Element) tmpNodeL;
		}
		
		return null;
	}

	
	/**
	 * Retrieve the values associated with the element.
	 * @param element the element
	 * @param nodeName the node name
	 * @return the result
	 */
	private List<Node> getSubNodes(Element element, String nodeName, String subnodeName) {
		return getSubNodes(element, nodeName, subnodeName, element);
	}

	
	/**
	 * Retrieve the values associated with the element.
	 * @param element the element
	 * @param nodeName the node name
	 * @return the result
	 */
	private List<Node> getSubNodes(Element element, String nodeName, String subnodeName, Element currentNode) {
		Element tmpNode;
		NodeList nodeL;
		int ii, cntt;
		Node tmpNodeL;
		
		tmpNode = getElementByTagName(element, nodeName);
		if (tmpNode == null) {
			return null;
		}
		
		// Get the sub values
		String attribute = getAttribute(tmpNode, "link");
		if (attribute != null && attribute.length() != 0)
		{
			return getReferencedSubNodes(tmpNode, nodeName, subnodeName, attribute, currentNode);
		}
		nodeL = tmpNode.getChildNodes();
		if (nodeL == null)
			return null;
		cntt = nodeL.getLength();
		List<Node> list = new ArrayList<Node>();
		tmpNode = null;
		for (ii = 0; ii < cntt; ii++) {
			tmpNodeL = nodeL.item(ii);
			if (!subnodeName.equals(tmpNodeL.getNodeName()))
				continue;
			list.add(tmpNodeL);
		}
		if (list.size() == 0)
			return null;
		else
			return list;
	}

	
	/**
	 * Adds a field editor to this page.
	 * 
	 * @param editor
	 *            the field editor to be added to this page
	 */
	protected void addField(FieldEditor editor) {
		if (fields == null)
			fields = new ArrayList<FieldEditor>();
		fields.add(editor);
	}


	/**
	 * Leaves the grid layout of the field editor parent unchanged.
	 */
	protected void adjustGridLayout() {
		// No code required
	}


	/**
	 * Calculates the appropriate number of columns for the field editors.
	 * @return the number of columns
	 */
	private int calcNumberOfColumns() {
		int result = 0;
		if (fields != null)
		{
			for (FieldEditor fieldEditor : fields) {
				result = Math.max(result, fieldEditor.getNumberOfControls());
			}
		}
		return result;
	}


	/**
	 * Checks to determine whether this page is valid.
	 */
	protected void checkState() {
		boolean valid = true;
		
		invalidFieldEditor = null;
		if (fields != null)
		{
			int size = fields.size();
			for (int i = 0; i < size; i++) {
				FieldEditor editor = fields.get(i);
				valid = valid && editor.isValid();
				if (!valid) {
					invalidFieldEditor = editor;
					break;
				}
			}
		}
		
		setValid(valid);
	}


	/**
	 * Disposes the field editors to prevent resource leaks.
	 */
	private void disposeFields() {
		if (fields != null)
		{
			for (FieldEditor fieldEditor : fields) {
				fieldEditor.setPage(null);
				fieldEditor.setPropertyChangeListener(null);
				fieldEditor.setPreferenceStore(null);
			}
			fields.clear();
		}
	}


    /**
     * Clears the editors and the dependency map after the inherited disposal.
     */
    @Override
	public void dispose() {
        super.dispose();
        disposeFields();
        links.clear();
	}


	/*
	 * (non-Javadoc) Method declared in PreferencePage.
	 */
	protected void initialize() {
		if (fields != null)
		{
			for (FieldEditor fieldEditor : fields) {
				fieldEditor.setPage(this);
				fieldEditor.setPropertyChangeListener(this);
				fieldEditor.setPreferenceStore(getPreferenceStore());
				fieldEditor.load();
			}
		}
	}


	/*
	 * (non-Javadoc) Method declared on PreferencePage
	 */
    @Override
	protected void performDefaults() {
		if (fields != null)
		{
			for (FieldEditor fieldEditor : fields)
				fieldEditor.loadDefault();
		}
		// Ensure that the page is still valid
		checkState();
		super.performDefaults();
	}



	/**
	 * Leaves the fonts of the controls unchanged.
	 */
	protected void applyFont() {
		// No code required
	}


	/**
	 * Saves all field editors by calling <code>FieldEditor.store</code>.
	 * @return true
	 */
    @Override
	public boolean performOk() {
		if (fields != null)
		{
			for (FieldEditor fieldEditor : fields)
			{
				fieldEditor.store();
			}
		}
		return true;
	}


	/**
	 * Same as {@link #performOk()} to be invoked after performDefaults(),
	 * also refreshing the linked fields.
	 * @return true
	 */
	public boolean performOkAfterPerformDefaults() {
		if (fields != null)
		{
			for (FieldEditor fieldEditor : fields)
			{
				fieldEditor.store();
				if (fieldEditor instanceof GenericPropertyEditor)
			    	refreshLinkedListeners(((GenericPropertyEditor)fieldEditor).getProperty());
			}
		}
		return true;
	}


	/**
	 * Same as {@link #performOk()} to be invoked after a property change event,
	 * also refreshing the fields linked to the changed field.
	 * @return true, or the result of the inherited performOk()
	 */
	public boolean performOkAfterPropertyChangeEvent(PropertyChangeEvent event) {
		FieldEditor fieldEditor = (FieldEditor) event.getSource();
		if (!FieldEditor.VALUE.equals(event.getProperty()) || !(fieldEditor instanceof GenericPropertyEditor)) {
			return super.performOk();
		}
		if (fields != null)
		{
			for (FieldEditor otherFieldEditor : fields)
			{
				otherFieldEditor.store();
				if (fieldEditor == otherFieldEditor)
					refreshLinkedListeners(((GenericPropertyEditor)otherFieldEditor).getProperty());
			}
		}
		return true;
	}


	/**
	 * @see IPropertyChangeListener#propertyChange(
	 *      org.eclipse.jface.util.PropertyChangeEvent)
	 */
    @Override
	public void propertyChange(PropertyChangeEvent event) {
		FieldEditor fieldEditor = (FieldEditor) event.getSource();
		// if event property is equal to the field is_valid
		if (FieldEditor.IS_VALID.equals(event.getProperty())) {
			boolean isValid = ((Boolean) event.getNewValue()).booleanValue();
			// If the new value is true then we must check all field editors.
			// If it is false, then the page is invalid in any case.
			if (isValid) {
				checkState();
			} else {
				invalidFieldEditor = fieldEditor;
				setValid(isValid);
			}
		}
	}


	/*
	 * (non-Javadoc) Method declared on DialogPage. Focuses the invalid
	 * field editor when the page becomes visible.
	 */
    @Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if (visible && invalidFieldEditor != null) {
			invalidFieldEditor.setFocus();
		}
	}

	  
	/**
	 * Modal dialog hosting a nested page built on a dialog element and writing into the given
	 * store; OK closes the dialog only when the nested page's performOk returns true, and the OK
	 * button follows the nested page's validity.
	 */
	class GenericPreferenceDialog extends Dialog implements IPreferencePageContainer {
		/** The property editor page */
		private GenericPropertyEditorPage genericPropertyEditorPage;
	
		/** The preference store. */
		private PreferenceStore preferenceStore;
		private Element rootNode;
		
		/** Title for this dialogue. */
		private String title;
		
		private Point initialSize;
		
		/**
		 * @param parentShell the shell.
		 * @param preferenceStore the preference store.
		 * @param page the original parent page
		 */
		public GenericPreferenceDialog(final Shell parentShell, final PreferenceStore preferenceStore, GenericPropertyEditorPage page, final Element rootNode, final int xWidth, final int yHeight) {
			// The page argument is not kept; the enclosing instance becomes the nested page's
			// parent in createDialogArea.
			super(parentShell);
			this.preferenceStore = preferenceStore;
			this.rootNode = rootNode;
			this.initialSize = new Point(xWidth, yHeight);
		}
		
		@Override
		protected void okPressed() {
			if (!genericPropertyEditorPage.performOk())
				return;
			super.okPressed();
		}
		
		/**
		 * Size taken from the dialog element's width and height.
		 */
		protected Point getInitialSize() {
			return initialSize;
		}
	    
	    /**
	     * The nested page has no default or apply buttons and stores every value change straight
	     * into the dialog's store, which showAddDialog and showEditDialog then read.
	     */
	    protected Control createDialogArea(Composite parent) {
	    	Composite composite = parent;
	    	genericPropertyEditorPage = new GenericPropertyEditorPage(
	    			project,
	    			rootNode,
	    			resourceBundle,
	    			imageFiles)
	    	{

	    		@Override
				public void createControl(Composite parent)
				{
	   	    		noDefaultAndApplyButton();
					super.createControl(parent);
				}
				
				@Override
				public void propertyChange(
					PropertyChangeEvent event)
				{
					super.propertyChange(event);
					super.performOkAfterPropertyChangeEvent(event);
				}
	    	};
	    	
	    	genericPropertyEditorPage.setContainer(this);
	    	genericPropertyEditorPage.setPreferenceStore(this.getPreferenceStore());
	    	genericPropertyEditorPage.setParentGenericPropertyEditorPage(GenericPropertyEditorPage.this);
	    	genericPropertyEditorPage.createControl(composite);
	    	genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
	    	// The title must be set through setTitle before open for the shell to show it.
	    	if (title != null)
	    	{
	    		Shell shell = getShell();
	    		if (shell != null)
	    			shell.setText(title);
	    	}
	    	return composite;
	    }
	    
	    public void setTitle(String title)
	    {
	    	this.title = title;
	    }
	    
	    @Override
	    protected Control createButtonBar(Composite parent)
	    {
	    	// The OK button exists only after the inherited button bar is built, so its enabled
	    	// state is set here.
	    	Control retVal = super.createButtonBar(parent);
	    	updateButtons();
	    	return retVal;
	    }
		
		public void updateTitle() {
	    	// Do nothing
	    }
		
	    public void updateMessage() {
	    	// Do nothing
	    }
	    
	    /**
	     * Called by the nested page as its container whenever its validity may have changed.
	     */
	    public void updateButtons() {
	    	Button button = this.getButton(Dialog.OK);
	    	if (button != null)
	    		button.setEnabled(genericPropertyEditorPage.isValid());
	    }
	    
		/**
		 * @see org.eclipse.jface.preference.IPreferencePageContainer#getPreferenceStore()
		 */
		public IPreferenceStore getPreferenceStore() {
			return preferenceStore;
		}
	}
}
