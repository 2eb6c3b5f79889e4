package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import org.eclipse.core.filesystem.URIUtil;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.preference.FieldEditor;
import org.eclipse.jface.preference.FieldEditorPreferencePage;
import org.eclipse.jface.preference.IPreferencePageContainer;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceStore;
import org.eclipse.jface.util.PropertyChangeEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A generic field editor page.
 */
public class GenericPropertyEditorPage extends FieldEditorPreferencePage
	implements IWorkbenchPreferencePage {
	
	/** The parent page */
	private GenericPropertyEditorPage parentGenericPropertyEditorPage;
	
	/** The project */
	private IProject project;
	
	/** The XML descriptor element */
	private Element document;
	
	/** The resource bundle for the properties. */
	private ResourceBundle resourceBundle;
	
	/** The image files associated with the property page. */
	private List<File> imageFiles;
	
	/** The registered field editors. */
	private List<FieldEditor> fields;
	
	/** The invalid field editor. */
	private FieldEditor invalidFieldEditor = null;
	
	/** Hashmap of links maintained for all the property elements. */
	private HashMap<Element, List<Element>> links = new HashMap<Element, List<Element>>();

	/**
	 * Resolves one "${...}" reference to text. Project lists are comma-separated; folder
	 * references give an OS path, or null when the folder cannot be found.
	 */
	private String getResolvedVariable(String referenceString, Element currentNode) {
		if ("${PROJECTS}".equals(referenceString)) {
			String[] projectNames = getProjectNames(null, false);
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			String resolvedNode = getCommaSeparatedListFromArray(projectNames);
			return resolvedNode;
		} else if ("${JAVAPROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames("org.eclipse.jdt.core.javanature", false); //$NON-NLS-1$
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			String resolvedNode = getCommaSeparatedListFromArray(projectNames);
			return resolvedNode;
		} else if ("${COBOLPROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames("com.welbenex.ecd.core.cobolnature", false); //$NON-NLS-1$
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			String resolvedNode = getCommaSeparatedListFromArray(projectNames);
			return resolvedNode;
		} else if ("${OTHER_PROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames(null, true);
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			String resolvedNode = getCommaSeparatedListFromArray(projectNames);
			return resolvedNode;
		} else if ("${OTHER_JAVAPROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames("org.eclipse.jdt.core.javanature", true); //$NON-NLS-1$
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			String resolvedNode = getCommaSeparatedListFromArray(projectNames);
			return resolvedNode;
		} else if ("${OTHER_COBOLPROJECTS}".equals(referenceString)) { //$NON-NLS-1$
			String[] projectNames = getProjectNames("com.welbenex.ecd.core.cobolnature", true); //$NON-NLS-1$
			if (projectNames == null)
				return ""; //$NON-NLS-1$
			String resolvedNode = getCommaSeparatedListFromArray(projectNames);
			return resolvedNode;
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
			String copylibs = ""; //$NON-NLS-1$
			IProject[] projects = null;
			try {
				projects = project.getReferencedProjects();
			} catch (CoreException e) {
				CobolPlugin.log(e);
			}
			// Without referenced projects, the list is only this project's folder; a missing own
			// folder returns the reference unresolved in both branches.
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
					// The project itself and non-COBOL projects are skipped; each remaining folder
					// is appended after File.pathSeparatorChar, e.g. "/a/copy:/b/copy" on a ':'
					// platform.
					if (referencedProject == project) continue;
					if (!CobolCore.isCobolProject(referencedProject)) continue;
					IResource referencedResource = CobolCore.getFolderResource(referencedProject, CobolCore.getCopylibFolder(referencedProject));
					// Unlike this project's folder, the referenced folder is not checked for null
					// before its location is read.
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
				// Same assembly as for copylibs: this project's resources folder first, then those
				// of referenced COBOL projects, separated by File.pathSeparatorChar.
				for (IProject referencedProject : projects) {
					if (referencedProject == project) continue;
					if (!CobolCore.isCobolProject(referencedProject)) continue;
					IResource referencedResource = CobolCore.getFolderResource(referencedProject, CobolCore.getResourcesFolder(referencedProject));
					resources += File.pathSeparatorChar + URIUtil.toPath(referencedResource.getLocationURI()).toOSString();
				}
			}
			return resources;
		} else if (referenceString.startsWith("${PATH:")) { //$NON-NLS-1$
			// The text between "${PATH:" and the last character is resolved first, so the
			// reference is assumed to end with a single closing brace; the result is then turned
			// into an OS path.
			String resolvedNode = getResolvedString(referenceString.substring("${PATH:".length(), referenceString.length() - 1)); //$NON-NLS-1$
			String path = getOSPath(resolvedNode);
			return path;
		} else if (referenceString.startsWith("${VALUE:")) { //$NON-NLS-1$
			String resolvedNode = getResolvedString(referenceString.substring("${VALUE:".length(), referenceString.length() - 1), currentNode); //$NON-NLS-1$
			// A ";" after the property id selects a column, as in "${VALUE:tbl; COLUMN:2}", which
			// yields id "tbl" and column 2; a ";" at position 0 is not treated as a separator.
			int n = resolvedNode.indexOf(";"); //$NON-NLS-1$
			int b = -1;
			if (n > 0) {
				String x = resolvedNode.substring(n + 1).trim();
				if (x.startsWith("COLUMN:")) {
					x = x.substring(7).trim();
					try {
						// A non-numeric column leaves b at -1, so each row contributes an empty
						// string rather than a column value.
						b = Integer.parseInt(x);
					} catch (Exception e) {
						// No number
					}
				}
				resolvedNode = resolvedNode.substring(0, n).trim();
			}
			Element element = getPropertyById(resolvedNode);
			if (element != null) {
				// Records that currentNode depends on the referenced property, so a later change
				// to that property refreshes and reloads currentNode's editor.
				link(currentNode, element);
				String type = element.getAttribute("type"); //$NON-NLS-1$
				if ("table".equalsIgnoreCase(type)) { //$NON-NLS-1$
					String[] localPreferenceNames = null;
					IPreferenceStore localPreferenceStore = null;
					GenericPropertyEditorPage currentPage = this;
					// Walks up the chain of parent pages until one of them resolves preference
					// names for the table; the store used is the one of the page that resolved
					// them.
					while (localPreferenceNames == null && currentPage != null) {
						localPreferenceNames = currentPage.getResolvedPreferenceNames(element);
						localPreferenceStore = currentPage.getPreferenceStore();
						currentPage = currentPage.parentGenericPropertyEditorPage;
					}
					// No page in the chain knows the table, so the reference resolves to an empty
					// string.
					if (localPreferenceNames == null)
						return ""; //$NON-NLS-1$
					String values = ""; //$NON-NLS-1$
					for (String name : localPreferenceNames) {
						// Each row is one preference; with a column requested, only that column's
						// value is kept, and a missing column becomes an empty entry so positions
						// stay aligned across rows.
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
						// Rows are joined with commas, so three rows with values a, empty and c
						// give "a,,c".
						if (values.length() == 0)
							values = xvalue;
						else
							values = values + "," + xvalue; //$NON-NLS-1$
					}
					return values;
				} else {
					String preferenceName = element.getAttribute("preferenceName"); //$NON-NLS-1$
					if (preferenceName != null) {
						String value = null;
						GenericPropertyEditorPage currentPage = this;
						// The first page up the parent chain whose store contains the name wins;
						// if none contains it the result is null.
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
			String programNames = getResolvedString(referenceString.substring("${COBOLPGMS:".length(), referenceString.length() - 1), currentNode); //$NON-NLS-1$
			String[] names = getArrayFromCommaSeparatedList(programNames);
			// A value that does not split into a list is treated as a single program name.
			if (names == null) {
				names = new String[] { programNames };
			}
			programNames = getCommaSeparatedListFromArray(getCobolProgramNames(names));
			return programNames;
		}
		// Unknown references, and a "${VALUE:" whose property is missing or has no preference
		// name, fall through and return the reference text unchanged.
		return referenceString;
	}

	/**
	 * Set up links between the property elements
	 * @param element
	 * @param referencedElement
	 */
	private void link(Element element, Element referencedElement) {
		// The map is keyed by the referenced element and lists its dependants; duplicates are not
		// added, so repeated resolution does not cause repeated refreshes.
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
		List<Element> linkedElements = links.get(element);
		if (linkedElements == null)
			return;
		for (Element linkedElement : linkedElements) {
			// Dependants that have no editor on this page are skipped.
			GenericPropertyEditor field = getFieldWithElement(linkedElement);
			if (field == null)
				continue;
			// refresh comes before load so the editor rebuilds its content from the new referenced
			// value before reading its own stored value.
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
		if (fields != null) {
			for (Iterator<FieldEditor> i = fields.iterator(); i.hasNext(); ) {
				try {
					// Editors that are not GenericPropertyEditor fail the cast and are skipped by
					// the catch.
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
		attribute = attribute.trim();
		if (attribute.startsWith("${CHOICES:")) { //$NON-NLS-1$
			// The id inside "${CHOICES:...}" is itself resolved, then looked up by ID in the
			// owning document.
			attribute = attribute.substring("${CHOICES:".length(), attribute.length() - 1); //$NON-NLS-1$
			attribute = getResolvedString(attribute, currentNode);
			Document doc = document.getOwnerDocument();
			Node n = doc.getElementById(attribute);
			if (n == null) {
				return null;
			}
			// Climbs to the nearest ancestor named referenceNodeName, then on to its enclosing
			// element, whose referenceNodeName child supplies the choices. If no such ancestor
			// exists the walk reaches a null parent and fails.
			do {
				n = n.getParentNode();
			} while (!referenceNodeName.equals(n.getNodeName()));
			do {
				n = n.getParentNode();
			} while (n.getNodeType() != Element.ELEMENT_NODE);
			return getSubNodes((Element) n, referenceNodeName, nodeName, currentNode);
		} else if (attribute.startsWith("${")) { //$NON-NLS-1$
			// Any other variable is expanded to a comma-separated list, and each entry becomes a
			// synthetic element whose label and value are both the entry text.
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
				// A linked node takes its entries from the linked source; offset indexes that list
				// directly and is not bounds-checked.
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
			// offset counts only children named subnodeName, so the 0th match is the first such
			// child, whatever other nodes come before it.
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
		
		// Only the first child named nodeName is used; a link attribute on it replaces its own
		// children with the linked entries.
		tmpNode = getElementByTagName(element, nodeName);
		if (tmpNode == null) {
			return null;
		}
		
		// Get the sub values
		String attribute = getAttribute((Element)tmpNode, "link");
		if (attribute != null && attribute.length() != 0)
		{
			return getReferencedSubNodes((Element)tmpNode, nodeName, subnodeName, attribute, currentNode);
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
		// An empty result is returned as null, not as an empty list, so callers test for null
		// only.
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
				// The column count is the largest control count among the fields, so every editor
				// fits in the shared grid; with no fields it is 0.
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
			// Stops at the first invalid editor and remembers it, so setVisible can move focus to
			// it.
			for (int i = 0; i < size; i++) {
				FieldEditor editor = (FieldEditor) fields.get(i);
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
				// Detaching page, listener and store breaks the references between editors and
				// this page once it is disposed.
				fieldEditor.setPage(null);
				fieldEditor.setPropertyChangeListener(null);
				fieldEditor.setPreferenceStore(null);
			}
			fields.clear();
		}
	}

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
				// Each editor is bound to this page and its store before load, so load reads from
				// the page's current store.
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
		// Only value changes from generic editors refresh dependants; other events just store
		// through the inherited performOk.
		if (!FieldEditor.VALUE.equals(event.getProperty()) || !(fieldEditor instanceof GenericPropertyEditor)) {
			return super.performOk();
		}
		if (fields != null)
		{
			for (FieldEditor otherFieldEditor : fields)
			{
				// All fields are stored before or while refreshing, so dependants that read the
				// store see current values; only the changed field's dependants are refreshed.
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
	 * Modal dialog that hosts a nested page over its own preference store, with this page as the
	 * parent, so "${VALUE:" references can fall back to values in the outer page.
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
			super(parentShell);
			this.preferenceStore = preferenceStore;
			this.rootNode = rootNode;
			this.initialSize = new Point(xWidth, yHeight);
		}
		
		@Override
		protected void okPressed() {
			// The dialog stays open when the nested page refuses to save.
			if (!genericPropertyEditorPage.performOk())
				return;
			super.okPressed();
		}
		
		protected Point getInitialSize() {
			return initialSize;
		}
	    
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
	   	    		// Must be called before super.createControl, because the buttons are created
	   	    		// there.
	   	    		noDefaultAndApplyButton();
					super.createControl(parent);
				}
				
				@Override
				public void propertyChange(
					PropertyChangeEvent event)
				{
					super.propertyChange(event);
					// Every change is stored immediately into the dialog's store, so linked fields
					// in the dialog update while it is open.
					super.performOkAfterPropertyChangeEvent(event);
				}
	    	};
	    	
	    	genericPropertyEditorPage.setContainer(this);
	    	genericPropertyEditorPage.setPreferenceStore(this.getPreferenceStore());
	    	// Gives the nested page its parent so reference resolution can walk up to this page's
	    	// store.
	    	genericPropertyEditorPage.setParentGenericPropertyEditorPage(GenericPropertyEditorPage.this);
	    	genericPropertyEditorPage.createControl(composite);
	    	genericPropertyEditorPage.getControl().setLayoutData(new GridData(GridData.FILL_BOTH));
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
	    	Control retVal = super.createButtonBar(parent);
	    	// The OK button exists only after the button bar is created, so its enabled state is
	    	// set here from the page's validity.
	    	updateButtons();
	    	return retVal;
	    }
		
		public void updateTitle() {
	    	// Do nothing
	    }
		
	    public void updateMessage() {
	    	// Do nothing
	    }
	    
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
	
	interface GenericPropertyEditor {
		public Element getProperty();
		public void refresh();
	}
}
