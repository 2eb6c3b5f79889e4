package com.welbenex.ecd.ui.wizards;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * Import page asking for the workspace the projects come from, so their compiler and runtime
 * settings can be copied: each project of that workspace with a settings index
 * (<code>.metadata/.plugins/org.eclipse.core.resources/.projects/&lt;name&gt;/.indexes/properties.index</code>)
 * is mapped to its index folder. Left empty, no settings are copied.
 */
public class CobolProjectSettingsPage extends WizardPage {

	/**
	 * The path is built with the platform separator because it is joined to a local workspace
	 * folder.
	 */
	private static final String PROJECTS = ".metadata" + File.separator + ".plugins" + File.separator
			+ "org.eclipse.core.resources" + File.separator + ".projects";

	private Text workspaceText;

	public CobolProjectSettingsPage(String pageName) {
		super(pageName);
		setTitle("COBOL Project Settings");
		setDescription("Copy the compiler and runtime settings of the imported projects from their workspace");
	}

	public void createControl(Composite parent) {
		Composite c = new Composite(parent, SWT.NONE);
		c.setLayout(new GridLayout(3, false));
		new Label(c, SWT.NONE).setText("Source workspace:");
		workspaceText = new Text(c, SWT.BORDER);
		workspaceText.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browse = new Button(c, SWT.PUSH);
		browse.setText("Browse...");
		browse.addListener(SWT.Selection, e -> {
			String dir = new DirectoryDialog(getShell()).open();
			if (dir != null)
				workspaceText.setText(dir);
		});
		setControl(c);
	}

	/** Project name to the folder holding its exported settings index. */
	public Map<String, String> getProjectSettingsMap() {
		Map<String, String> map = new HashMap<String, String>();
		// Before createControl there is no text field, and this counts as an empty workspace.
		String ws = workspaceText == null ? "" : workspaceText.getText().trim();
		// listFiles gives null for a missing folder or one that is not a directory, which leaves
		// the map empty.
		File[] projects = ws.isEmpty() ? null : new File(ws, PROJECTS).listFiles();
		if (projects != null)
			for (File p : projects) {
				File indexes = new File(p, ".indexes");
				// Only projects with a properties.index are mapped. Project P maps to
				// <ws>/.metadata/.plugins/org.eclipse.core.resources/.projects/P/.indexes.
				if (new File(indexes, "properties.index").isFile())
					map.put(p.getName(), indexes.getPath());
			}
		return map;
	}

	/** Whether the workspace given (if any) holds project settings; says why not on the page. */
	public boolean verifyWkSp2Proj() {
		String ws = workspaceText == null ? "" : workspaceText.getText().trim();
		// An empty field is valid and copies nothing. A workspace that is given must yield at
		// least one project.
		if (ws.isEmpty() || !getProjectSettingsMap().isEmpty()) {
			// Clears an error left from an earlier check.
			setErrorMessage(null);
			return true;
		}
		setErrorMessage("No project settings found in workspace " + ws);
		return false;
	}
}
