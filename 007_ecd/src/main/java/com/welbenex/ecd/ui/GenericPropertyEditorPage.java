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

public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	private static final String PREF_NAME = "GenericPropertyEditorPage";
	private static final String PGM = "GenericPropertyEditorPage";
	private static final String DESCRIPTION_TEXT = "GenericPropertyEditorPage.description";
	private static final String CATEGORIES_TEXT = "GenericPropertyEditorPage.categories";
	private static final String PROPERTIES_TEXT = "GenericPropertyEditorPage.properties";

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

	private static final Element[] EMPTY_ELEMENT_ARRAY = new Element[0];
	private static final Object[] EMPTY_ARRAY = new Object[0];

	private GenericPropertyEditorPage parentGenericPropertyEditorPage;
	private IProject project;
	private Composite propertiesPanel; // the panel holding page properties
	private ToolTipHandler toolTipHandler;
	private Element document;
	private ResourceBundle resourceBundle;
	private List<File> imageFiles;
	private List<FontData> fontDataList;
	private List<String> imageDataList;
	private List<Font> fontList;
	private List<Image> imageList;

	private List<FieldEditor> fields;
	private FieldEditor invalidFieldEditor = null;

	private HashMap<Element, List<Element>> links = new HashMap<Element, List<Element>>();

	Button myButton = null;
	Text destNameTxt;
	Text srcNameTxt;
	Text updateDestNameTxt;
	Table fileMappingTable;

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

	public GenericPropertyEditorPage(IProject project, InputStream inputStream, ResourceBundle rb, File[] imageFiles)
			throws IOException {
		super(GRID);

		this.project = project;
		resourceBundle = rb;
		this.imageFiles = imageFiles == null ? null : Arrays.asList(imageFiles);

		// Switches the context class loader to this class's loader while the parser factory is
		// created, so the factory is located through the plug-in's loader. The caller's loader is
		// restored in the finally block.
		Thread t = Thread.currentThread();
		ClassLoader loader = t.getContextClassLoader();
		t.setContextClassLoader(getClass().getClassLoader());
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setIgnoringComments(true);
			factory.setValidating(false);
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
			// Only the root element is kept. Every category and property lookup starts from it.
			document = builder.parse(inputStream).getDocumentElement();
		} catch (ParserConfigurationException ex) {
			throw new IOException(ex.getMessage());
		} catch (org.xml.sax.SAXParseException spe) {
			String newline = System.getProperty("line.separator", "\n");
			String val = "SAXParseException:  line=" + spe.getLineNumber() + ", column=" + spe.getColumnNumber()
					+ newline;
			val += spe.toString();
			throw new IOException(val);
		} catch (Exception e) {
			throw new IOException(e.toString());
		} finally {
			t.setContextClassLoader(loader);
			// The stream is closed on every path, including failures, as the constructor contract
			// promises.
			inputStream.close();
		}

		String desc = CobolPlugin.getResourceString(DESCRIPTION_TEXT);
		if (desc != null) {
			setDescription(desc);
		}

	}

	/**
	 * Builds a page that shares an already parsed document instead of reading a stream.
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
	 * A category's parent is reached only through an enclosing categories element inside a
	 * category. Any other shape, including a top-level category, gives null.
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

	private String getCategoryLabel(Element element) {
		if (element == null) {
			return "";
		}

		String label = toLocalizedString(getAttribute(element, "label"));
		return label == null ? "" : label;
	}

	protected Control createContents(Composite parent) {

		final Composite root = new Composite(parent, SWT.NONE);
		root.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		GridLayout gl = new GridLayout();
		gl.numColumns = 4;
		gl.makeColumnsEqualWidth = false;

		// determine whether there is a category tree
		boolean hcat = (getCategories(document).length != 0);

		if (CobolCore.debugMode) {
			CobolCore.debug(PGM + ".createContents(): hasCategoryTree=" + hcat + ". ");
		}

		final TreeViewer viewer;
		final Composite pane;
		// Declared final so the dispose listener can use it. It is null when there is no category
		// tree.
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
			viewer.setContentProvider(new ITreeContentProvider() {

				public Object[] getChildren(Object element) {
					return getCategories((Element) element);
				}

				public Object getParent(Object element) {
					return getParentCategory((Element) element);
				}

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
			tooltips.setLabelProvider(new LabelProvider() {
				public String getText(Object element) {
					if (element instanceof org.eclipse.swt.widgets.TreeItem) {
						// Tree items hold their category Element as data. The tooltip falls back
						// to the label when no tooltip attribute is given.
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
		panel.setLayoutData(new GridData(SWT.LEFT, SWT.TOP, true, true));
		GridLayout gl2 = new GridLayout();
		gl2.verticalSpacing = 0;
		gl2.horizontalSpacing = 0;
		gl2.marginHeight = 0;
		gl2.marginWidth = 0;
		panel.setLayout(gl2);

		if (viewer != null) {
			viewer.addSelectionChangedListener(new ISelectionChangedListener() {

				public void selectionChanged(SelectionChangedEvent e) {

					if (e.getSelection().isEmpty()) {
						return;
					}
					if (e.getSelection() instanceof IStructuredSelection) {

						Iterator<?> i = ((IStructuredSelection) e.getSelection()).iterator();
						while (i.hasNext()) {
							Element element = (Element) i.next();
							// The root document is the viewer input and has no properties of its
							// own, so selecting it does nothing.
							if (GenericPropertyEditorPage.this.document.equals(element)) {
								return;
							}

							// descend to the first leaf category
							Element item = element;
							// Follows the first child at each level until a category has no
							// subcategories, so choosing a parent category shows the properties of
							// its first leaf. For example, selecting A, whose first child B has
							// first child C with no children, shows C.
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
							showPropertiesForCategory(panel, element);
						}
					}
				}
			});
			// Selects the first top-level category so the properties panel is filled when the page
			// opens. Getting here means the category tree was found non-empty, so index 0 always
			// exists.
			viewer.setSelection(new StructuredSelection(getCategories(document)[0]), true);
		} else {
			showPropertiesForCategory(panel, document);
		}

		// Releases tooltips, fonts and images together with the page controls. The document is
		// dropped as well, so createContents cannot be run again afterwards.
		root.addDisposeListener(new DisposeListener() {

			public void widgetDisposed(DisposeEvent e) {
				if (tooltips != null) {
					tooltips.dispose();
				}
				if (toolTipHandler != null) {
					toolTipHandler.dispose();
				}
				disposeOfImagesAndFonts();
				imageDataList = null;
				fontDataList = null;

				propertiesPanel = null;
				document = null;

			}
		});

		return root;
	}

	protected void createFieldEditors() {
	}

	/**
	 * Field editors are placed in whichever properties panel is currently shown. This returns null
	 * before one exists or after disposal.
	 */
	protected Composite getFieldEditorParent() {
		return propertiesPanel;
	}

	// /////////Property methods//////////////

	private void addToFontList(FontData fd, Font font) {
		// The FontData list and the Font list are created together and stay index-aligned. A Font
		// is found again through the position of its FontData.
		if (fontDataList == null) {
			fontDataList = new ArrayList<FontData>();
			fontList = new ArrayList<Font>();
		}
		fontDataList.add(fd);
		fontList.add(font);
	}

	private void addToImageList(String imageName, Image img) {
		if (imageDataList == null) {
			imageDataList = new ArrayList<String>();
			imageList = new ArrayList<Image>();
		}
		// A name already cached has its image replaced in place, so the name and image lists stay
		// parallel. The replaced Image is not disposed here.
		int index = imageDataList.indexOf(imageName);
		if (index >= 0) {
			imageList.set(index, img);
		} else {
			imageDataList.add(imageName);
			imageList.add(img);
		}
	}

	/**
	 * Disposes only resources this page created. Called when the root composite is disposed.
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
	 * Blank or whitespace-only attributes count as absent, so callers fall back to their defaults.
	 */
	private String getAttribute(Element element, String attrName) {
		String attr = element.getAttribute(attrName);
		if (attr == null || attr.trim().length() == 0) {
			attr = null;
		}
		return attr;
	}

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
	 * Only the first character of the value is used. For example, "xyz" gives 'x'.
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
	 * Names are matched by exact, case-sensitive string. Each index lines up with the same index
	 * in the colors array below, so the two lists must change together. Both spellings "gray" and
	 * "grey" are accepted.
	 */
	private static final List<String> colorList = Arrays.asList(new String[] { "black", "white", "blue", "cyan", "gray",
			"grey", "green", "magenta", "red", "yellow", "darkBlue", "darkCyan", "darkGray", "darkGrey", "darkGreen",
			"darkMagenta", "darkRed", "darkYellow" });

	private static final int[] colors = new int[] { SWT.COLOR_BLACK, SWT.COLOR_WHITE, SWT.COLOR_BLUE, SWT.COLOR_CYAN,
			SWT.COLOR_GRAY, SWT.COLOR_GRAY, SWT.COLOR_GREEN, SWT.COLOR_MAGENTA, SWT.COLOR_RED, SWT.COLOR_YELLOW,
			SWT.COLOR_DARK_BLUE, SWT.COLOR_DARK_CYAN, SWT.COLOR_DARK_GRAY, SWT.COLOR_DARK_GRAY, SWT.COLOR_DARK_GREEN,
			SWT.COLOR_DARK_MAGENTA, SWT.COLOR_DARK_RED, SWT.COLOR_DARK_YELLOW };

	private Color getColorAttribute(Element element, String attrName, Color defaultColor) {
		String colorName = getAttribute(element, attrName);
		if (colorName == null) {
			return defaultColor;
		}
		int index = colorList.indexOf(colorName);
		if (index < 0) {
			return defaultColor;
		}
		// System colors are owned by the Display and are not added to the dispose lists.
		return Display.getCurrent().getSystemColor(colors[index]);
	}

	private Font getFontAttribute(Element element, Font defaultFont) {
		String fontName = getAttribute(element, "font");
		if (fontName == null) {
			return defaultFont;
		}
		FontData fontData[] = Display.getCurrent().getFontList(fontName, true);
		if (fontData == null) {
			return defaultFont;
		}
		// A missing or non-numeric fontSize falls back to the height of the default font, or to
		// the system font when there is no default.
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
		// No installed face matched the requested style and size, so the caller's font is kept.
		return defaultFont;
	}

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
			// Reuses image data already loaded under this name instead of reading the file again.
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
			int width = getIntegerAttribute(element, "imageWidth", -1);
			int height = getIntegerAttribute(element, "imageHeight", -1);
			// A single dimension of -1 means "keep the image's own size" for that side. For
			// example, imageWidth=32 with no imageHeight on a 64x48 image gives 32x48.
			if (width >= 0 || height >= 0) {
				if (width < 0) {
					width = id.width;
				}
				if (height < 0) {
					height = id.height;
				}
				// Rescales only when the requested size differs from the image data in hand.
				// Clearing img forces a new Image to be built from the scaled data, and that Image
				// replaces the cached one under the same name.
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

	private String toLocalizedString(String value) {
		// Without a bundle, values are never translated, and that includes ${...} values.
		if (resourceBundle == null) {
			return value;
		}
		if (value != null && value.startsWith("${")) {
			// A value of the form ${key} is looked up in the resource bundle. Any other value, or
			// a key the bundle cannot resolve, is returned unchanged. For example, "${title}"
			// looks up "title".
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

}
