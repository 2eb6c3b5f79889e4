package com.welbenex.ecd.ui;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.ui.CobolPlugin;
import com.welbenex.ecd.internal.ui.util.ToolTipHandler;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.eclipse.core.resources.IProject;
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
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.DisposeEvent;
import org.eclipse.swt.events.DisposeListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.ui.IWorkbenchPreferencePage;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Preference page that builds property editors from XML Element descriptions. Tree properties that
 * name a preferenceName are bound to the preference store through TreeFieldEditor.
 */
public class GenericPropertyEditorPage extends FieldEditorPreferencePage implements IWorkbenchPreferencePage {

	/**
	 * Shared empty result for tree nodes whose choices list is null, so the content provider never
	 * returns null.
	 */
	private static final Object[] EMPTY_ARRAY = new Object[0];

	private IProject project;

	private ToolTipHandler toolTipHandler;

	private ViewerFilter myFilter;
	
	/**
	 * Interface for non standard generic property editors like tree-based editors
	 * that are not direct get/set/load/store based operations on the preference store / preference fields
	 */
	interface GenericPropertyEditor {
		public Element getProperty();
		public void refresh();
	}

	@SuppressWarnings("unchecked")
	private void showTreeProperty(Composite composite, final Element property, final int rowSpan, final int colSpan) {
		boolean enabled = getBooleanAttribute(property, "enabled", true);
		boolean visible = getBooleanAttribute(property, "visible", true);
		// The result is discarded, so bgColor is never applied to the group or the tree.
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
		// An unknown or missing "border" value keeps the etched-in default.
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
			tree.setFont(font);
		}
		// With a positive "rows" attribute the height is fixed at rows times item height, for
		// example 5 rows at 18 px gives a heightHint of 90. Otherwise the tree takes the group's
		// current client height minus 5 and grabs spare vertical space.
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
		// The tree carries its XML property as widget data.
		tree.setData(property);

		if (fgColor != null) {
			tree.setForeground(fgColor);
		}

		if (isClassChooser) {
			// Set up the class chooser tree viewer
			treeViewer.setContentProvider(new StandardJavaElementContentProvider());
			// The extra 0x400 flag is ORed into the default label flags and is kept as it stands.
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
						// A COBOL project's build-intermediate folder root gets a fixed label
						// instead of its path. The comparison is against the path string, so the
						// two forms must match exactly.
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

			
			// Class choosers are sorted by default. Plain choice trees are sorted only when
			// "sorted" is explicitly true.
			if (getBooleanAttribute(property, "sorted", true)) {
				treeViewer.setComparator(new JavaElementComparator());
			}
			// The filter must be installed before setInput so the first expansion is already
			// limited to the listed projects.
			refreshClassChooserFilter(treeViewer, choices);
			treeViewer.setInput(JavaCore.create(ResourcesPlugin.getWorkspace().getRoot()));
			
		} else {
			// Set up for normal treeviewer
			if (choices != null) {
				// "__root__" is a sentinel input. The content provider maps it to the top-level
				// choices and treats every other element as an XML Element.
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

		// The tree is captured as a Control for the field editor's enable and dispose checks.
		Control treect = tree;
		
		String treePreferenceName = getAttribute(property, "preferenceName");
		if (treePreferenceName != null && treePreferenceName.length() > 0) {
			class TreeFieldEditor extends FieldEditor implements GenericPropertyEditor {
				
				private String oldValue = "";
				private boolean isValid = true;

				public TreeFieldEditor() {
					final ISelectionChangedListener mySelectionChangedListener = new ISelectionChangedListener() {
						public void selectionChanged(SelectionChangedEvent event) {
							// Any user selection means the value no longer presents the default.
							TreeFieldEditor.this.setPresentsDefaultValue(false);
	
							boolean oldValidState = isValid;
							refreshValidState();
							if (isValid != oldValidState) {
								fireStateChanged(IS_VALID, oldValidState, isValid);
							}
							
							String newValue = null;
							// For class choosers, the value is the comma-joined fully qualified
							// names of the primary types of the selected compilation units. Other
							// selected elements, and units without a primary type, are skipped.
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
								// Plain trees report labels here, but getValue stores the "value"
								// attributes. Listeners and the store can therefore see different
								// strings for the same selection.
								String[] selectedLabels = getLabels(list);
								newValue = getCommaSeparatedListFromArray(selectedLabels);
							}

							if (newValue == null) {
								newValue = "";
							}

							// A change event fires only when the string differs from the last
							// value seen. setValue resets oldValue so a load does not count as a
							// change.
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
							
					// Sets the initial validity from the selection at construction time, before
					// any load.
					refreshValidState();
				}
				
				@Override
				public boolean isValid() {
					return isValid;
				}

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
					// All store and enable operations are no-ops once the tree is disposed, since
					// the editor can outlive its widget.
					if (treect.isDisposed()) {
						return;
					}
					treect.setEnabled(enabled);
				}

				/**
				 * This editor creates no controls of its own. The tree is already built and laid
				 * out by showTreeProperty, so the grid hooks are left empty.
				 */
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
					// An empty selection is stored as an empty string rather than null.
					getPreferenceStore().setValue(getPreferenceName(), value);
				}
				
				@Override
				public int getNumberOfControls() {
					return 1;
				}

				private void setValue(String delimitedValue) {
					
					String[] array = getArrayFromCommaSeparatedList(delimitedValue);
					// A null array from parsing clears the selection.
					if (array == null) {
						treeViewer.setSelection(StructuredSelection.EMPTY);
						return;
					}
					
					int n = array.length;
					
					if (isClassChooser) {
						// In class-chooser mode the choice labels are project names. Each stored
						// class name is looked up in every listed project, so a type found in two
						// projects is selected twice and appears twice in oldValue.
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
							// Stored entries are matched to choice elements by value. Elements
							// without a label are left out of both the selection and oldValue.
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
						// An empty result becomes null, and doStore turns null back into an empty
						// string.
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

			// The default comes from "defaultValue" after resolution and localization. It is
			// registered only when non-null, and before addField so that loading can find it.
			final String treeDefaultValue = toLocalizedString(getResolvedString(getAttribute(property, "defaultValue"), property));
			if (treeDefaultValue != null) {
				getPreferenceStore().setDefault(treePreferenceName, treeDefaultValue);
			}

			addField(fe);
		}
	}
	
	/**
	 * Replaces any earlier filter from this page, so at most one class-chooser filter is installed
	 * at a time. Projects are shown only when their names appear among the choice labels. A null
	 * choices list hides every project.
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
						// A source root is shown only if at least one child passes this filter.
						// Archive and binary roots are always hidden.
						if (!root.isArchive() && root.getKind() == IPackageFragmentRoot.K_SOURCE) {
							IJavaElement[] children= root.getChildren();
							int nChildren = (children != null) ? children.length : 0;
							for (int i= 0; i < nChildren; i++) {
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
						// Packages without Java resources are hidden. Model errors are logged and
						// hide the element.
						return ((IPackageFragment) element).containsJavaResources();
					} catch (JavaModelException e) {
            			CobolPlugin.log(e.getStatus());
            			return false;
					}
            	}
			
            	// Anything not handled above passes only when it is one of the accepted Java model
            	// types, so members inside compilation units are never shown.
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
	
				// The children of an Element are its own choice nodes. A null list yields an empty
				// array.
				if (parent.equals(parentElement)) {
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
					// This counts any DOM child, including text nodes. An element can therefore
					// report children and still expand to nothing.
					return ((Element) element).hasChildNodes();
				}
			}
		};
	}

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

	private void addEditButtons(Composite parent, Element property, Control controlToEnable) {
		// All three edit-button flags are enabled.
		addEditButtons(parent, property, controlToEnable, true, true, true);
	}
}
