package com.welbenex.ecd.internal.ui.wizards;

import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.util.ArrayList;
import java.util.Vector;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.dialogs.SelectionDialog;

// ************************************************************************************
/**
 * General-purpose dialog for selecting a Cobol project.
 * 
 */
public class ProjectSelectionDialog
	extends SelectionDialog
{
	private static final String PREFIX = "ProjectSelectionDialog"; //$NON-NLS-1$
	private static final String TITLE = PREFIX + ".title"; //$NON-NLS-1$
	private static final String MESSAGE = PREFIX + ".msg"; //$NON-NLS-1$

	private List group;

	private String initialSelection;

	/**
	 * Both filters default to on; setters below change them only for a dialog not yet opened.
	 */
	private boolean showClosedProjects = true;
	
	private boolean showOnlyCobolProjects = true;

	// sizing constants
	private static final int SIZING_SELECTION_PANE_HEIGHT = 250;

	private static final int SIZING_SELECTION_PANE_WIDTH = 300;

	// ************************************************************************************
	/**
	 * Creates a new project selection dialog.
	 * 
	 * @param parentShell
	 *            the parent shell
	 * @param initialSelection
	 * 			  the actual selection or null if none
	 * @param message
	 *            the message to be displayed at the top of this dialog, or
	 *            <code>null</code> to display a default message
	 */
	public ProjectSelectionDialog(Shell parentShell,
			IProject initialSelection, String message)
	{
		super(parentShell);
		setTitle(CobolPlugin.getResourceString(TITLE)); 
		if (initialSelection != null)
		{
			// Stored as the workspace full path (for example "/MyProj") because the list items are
			// those same strings.
			this.initialSelection = initialSelection.getFullPath().toString();
		}
		else
		{
			this.initialSelection = null;
		}
		if (message != null)
		{
			setMessage(message);
		}
		else
		{
			setMessage(CobolPlugin.getResourceString(MESSAGE)); 
		}
		// Adds RESIZE to the inherited style so the FILL_BOTH list can grow with the shell.
		setShellStyle(getShellStyle() | SWT.RESIZE);
	}

	// ************************************************************************************
	/*
	 * (non-Javadoc) Method declared on Dialog.
	 */
	protected Control createDialogArea(Composite parent)
	{
		// top level composite
		Composite parentComposite = (Composite)super.createDialogArea(parent);

		// create message
		createMessageArea(parentComposite).setLayoutData(
				new GridData(GridData.FILL_HORIZONTAL));

		// project selection group
		group = new List(parentComposite, SWT.BORDER | SWT.SINGLE | SWT.V_SCROLL);
		GridData data = new GridData(GridData.FILL_BOTH);
		data.widthHint = SIZING_SELECTION_PANE_WIDTH;
		data.heightHint = SIZING_SELECTION_PANE_HEIGHT;
		group.setLayoutData(data);

		// add the projects to the list of available projects
		IProject[] projects = ResourcesPlugin.getWorkspace().getRoot()
				.getProjects();
		if (projects != null)
		{
			Vector v = new Vector();
			int size = projects.length;
			for (int i = 0; i < size; ++i)
			{
				try
				{
					IProject project = projects[i];

					// Filters are read here, when the dialog area is built, so showClosedProjects
					// and showOnlyCobolProjects must be set before the dialog is opened; later
					// calls have no effect on the list.
					if (showClosedProjects || project.isOpen())
					{
						// hasNature throws CoreException for a closed project, so with closed
						// projects shown and the Cobol filter on, closed projects land in the
						// catch and are left out.
						if (!showOnlyCobolProjects
								|| project
										.hasNature("com.welbenex.ecd.core.cobolnature"))
						{
							v.addElement(project.getFullPath().toString());
						}
					}
				}
				catch (CoreException e)
				{
					// just skip the project if we get a core error
				}
			}
			// individual items must be selectable
			size = v.size();
			// Leaves the list empty rather than calling setItems with a zero-length array when no
			// project passes the filters.
			if (size > 0)
			{
				String[] array = new String[size];
				v.copyInto(array);
				group.setItems(array);
			}
		}

		if (initialSelection != null)
		{
			// Matching is by the full-path string stored in the constructor; if that project was
			// filtered out or no longer exists, nothing is selected.
			group.setSelection(new String[] { initialSelection });
		}
		return parentComposite;
	}

	// ************************************************************************************
	/*
	 * (non-Javadoc) Override method declared on SelectionDialog.
	 */
	protected void okPressed()
	{
		// Build a list of selected projects.
		ArrayList result = new ArrayList();
		String[] selectedProjects = group.getSelection();
		// The list is SWT.SINGLE, so at most one path is taken; with nothing selected the result
		// is an empty list, not null.
		if (selectedProjects != null && selectedProjects.length > 0)
		{
			result.add(selectedProjects[0]);
		}
		setResult(result);
		super.okPressed();
	}

	// ************************************************************************************
	/**
	 * Set whether closed projects are visible in the selection list
	 * 
	 * @param showClosedProjects
	 */
	public void showClosedProjects(boolean showClosedProjects)
	{
		this.showClosedProjects = showClosedProjects;
	}

	// ************************************************************************************
	/**
	 * Set whether to show only Cobol projects
	 * 
	 * @param showOnlyCobolProjects
	 */
	public void showOnlyCobolProjects(boolean showOnlyCobolProjects)
	{
		this.showOnlyCobolProjects = showOnlyCobolProjects;
	}
}
