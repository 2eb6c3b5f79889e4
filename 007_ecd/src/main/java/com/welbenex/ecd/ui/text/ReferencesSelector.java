/*
 * Shows a modal checkbox tree that lets the user pick either open COBOL-nature workspace projects
 * or, when SelectProg is true, individual programs grouped under their project. Check events from
 * the tree keep ProjectSel or ProgramSel in step and enable Ok only while the active set is
 * non-empty. Ok can also save the chosen set to the plugin preference store under
 * COBOL_REFERENCES_WORKSET. The constructor runs its own event loop and returns only after the
 * shell is disposed, so callers read the getters and isCancelled after construction.
 */
package com.welbenex.ecd.ui.text;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;
import com.welbenex.ecd.internal.ui.CobolPlugin;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;

public class ReferencesSelector {
	final Shell SrcSelectShell;
	public String selPrj = "";
	public String selPrg = "";
	/**
	 * Filled only in project mode, with one entry per checked project name.
	 */
	Set<String> ProjectSel;
	/**
	 * Filled only in program mode, with entries of the form project name, '?', then the program
	 * string kept as the tree item's data.
	 */
	Set<String> ProgramSel;
	/**
	 * Set only by the Cancel button; Escape clears both sets and closes but leaves this false.
	 */
	public boolean isCancelled = false;
	public static String COBOL_REFERENCES_WORKSET = "COBOL_REFERENCES_WORKSET";

	
	/**
	 * Returns the same set the dialog filled, so it is empty after Cancel or Escape.
	 */
	public Set<String> getSelectedProjects(){
		return ProjectSel;
	}

	public Set<String> getSelectedPrograms(){
		return ProgramSel;
	}

	/**
	 * Blocks the caller until the dialog is closed, because the event loop at the end of the
	 * constructor keeps dispatching until the shell is disposed.
	 */
	public ReferencesSelector(boolean SelectProg) {
		ReferencesSelector.this.isCancelled = false;
		ReferencesSelector.this.ProgramSel = new HashSet<String>();
		ReferencesSelector.this.ProjectSel = new HashSet<String>();
		SrcSelectShell = new Shell(Display.getDefault(), SWT.APPLICATION_MODAL | SWT.TITLE | SWT.RESIZE);
		Rectangle ScreenRect = null;
		int MARGIN = 4;
		int x, y;
		Display dLoc = Display.getDefault();
		Color WhiteBg = dLoc.getSystemColor(SWT.COLOR_WHITE);
		ScreenRect = dLoc.getPrimaryMonitor().getBounds();

		// Centering uses the shell's bounds as they are now, before setSize(250, 300) below; on a
		// 1920-wide monitor at x 0 with a shell width w, x becomes (1920 - w) / 2.
		Rectangle ShellBounds = SrcSelectShell.getBounds();
		x = (ScreenRect.width - ShellBounds.width) / 2;
		x += ScreenRect.x;
		y = (ScreenRect.height - ShellBounds.height) / 2;
		y += ScreenRect.y;
		
		SrcSelectShell.setLocation(x, y);
		
		SrcSelectShell.setBackground(WhiteBg);
		SrcSelectShell.setText("Select " + (SelectProg ? "Program/s" : "Project/s"));

		Tree tree = new Tree(SrcSelectShell, SWT.LEFT | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
		final Button bWork = new Button(SrcSelectShell, SWT.CHECK);
		bWork.setText("[Use as Workset]");
		bWork.setBackground(WhiteBg);
		final Button bOK = new Button(SrcSelectShell, SWT.PUSH);
		bOK.setText("Ok");

		bOK.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// The saved value is Arrays.toString of the set, so two projects A and B are
				// stored as "[A, B]" in set iteration order.
				if (bWork.getSelection()){
					IPreferenceStore store = CobolPlugin.getDefault().getPreferenceStore();
					if (store!=null){
						if (SelectProg){
							store.setValue(COBOL_REFERENCES_WORKSET, Arrays.toString(ProgramSel.toArray(new String[0])));
						}else{
							store.setValue(COBOL_REFERENCES_WORKSET, Arrays.toString(ProjectSel.toArray(new String[0])));							
						}
					}
				}
				SrcSelectShell.close();
			}
		});

		Button bCancel = new Button(SrcSelectShell, SWT.PUSH);
		bCancel.setText("Cancel");
		bCancel.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				// Cancel empties both sets so the caller sees no selection, and also marks
				// isCancelled.
				ProgramSel.clear();
				ProjectSel.clear();
				ReferencesSelector.this.isCancelled = true;
				SrcSelectShell.close();
			}
		});

		final FormLayout formLayout = new FormLayout();
		formLayout.marginWidth = MARGIN;
		formLayout.marginHeight = MARGIN;
		SrcSelectShell.setLayout(formLayout);
		// Re-runs the FormLayout on every resize so the tree and the buttons follow the new size.
		SrcSelectShell.addListener(SWT.Resize, new Listener() {
			public void handleEvent(Event event) {
				SrcSelectShell.layout();
			}
		});

		FormData data;

		data = new FormData();
		// The Cancel button is pinned to the bottom-right corner, Ok sits just left of Cancel, and
		// the workset checkbox sits at the bottom-left.
		data.right = new FormAttachment(100, -MARGIN);
		data.bottom = new FormAttachment(100, 0);
		bCancel.setLayoutData(data);

		data = new FormData();
		data.right = new FormAttachment(bCancel, -MARGIN);
		data.bottom = new FormAttachment(100, 0);
		bOK.setLayoutData(data);
		// Ok stays disabled until the selection listener finds at least one checked entry.
		bOK.setEnabled(false);

		data = new FormData();
		data.left = new FormAttachment(0, 5);
		data.bottom = new FormAttachment(100, 0);
		bWork.setLayoutData(data);

		data = new FormData();
		data.left = new FormAttachment(0, 0);
		data.right = new FormAttachment(100, 0);
		data.top = new FormAttachment(0, MARGIN);
		// The tree fills the space above the Ok button, so the buttons keep their row when the
		// shell grows.
		data.bottom = new FormAttachment(bOK, -MARGIN);
		tree.setLayoutData(data);

		// SELECT PROGRAMS
		if (SelectProg){
			boolean IsCobolProject;
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (int i = 0; i < projects.length; i++) {
				IsCobolProject = false;
				try {
					// A CoreException from isOpen or hasNature leaves IsCobolProject false, so
					// that project is skipped silently.
					if (projects[i].isOpen() && projects[i].hasNature("com.welbenex.ecd.core.cobolnature")) {
						IsCobolProject = true;

					}
				} catch (CoreException e1) {
				}
				if (IsCobolProject) {
					CobolProjectInfo pinfo = CobolCore.getProjectInfo(projects[i]);
					if (pinfo != null) {
						String[] Prgrms = pinfo.getProgramsInProject();
						// A project node is added only when the project info lists at least one
						// program, so COBOL projects without programs do not appear.
						if (Prgrms.length > 0) {
							TreeItem ProjectItem = new TreeItem(tree, SWT.NONE);
							ProjectItem.setText(projects[i].getName());
							for (int k = 0; k < Prgrms.length; k++) {
								TreeItem Program = new TreeItem(ProjectItem, SWT.NONE);
								// The label is the part after the last platform separator, so
								// "/ws/PAY/src/CALC.cbl" shows as "CALC.cbl" while the full string
								// stays in the item data.
								Program.setText(Prgrms[k].substring(Prgrms[k].lastIndexOf(File.separatorChar)+1));
								Program.setData(Prgrms[k]);
							}
						}
					}
				}
			}
		}else{
			boolean IsCobolProject;
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			for (int i = 0; i < projects.length; i++) {
				IsCobolProject = false;
				try {
					if (projects[i].isOpen() && projects[i].hasNature("com.welbenex.ecd.core.cobolnature")) {
						IsCobolProject = true;

					}
				} catch (CoreException e1) {
				}
				if (IsCobolProject) {
					// Project mode builds a flat list of project names with no child items.
					TreeItem Program = new TreeItem(tree, SWT.NONE);
					Program.setText(projects[i].getName());
				}
			}
		}



		SrcSelectShell.setSize(250, 300);
		SrcSelectShell.open();
		// Escape clears both selections and closes the shell; setting doit to false stops the
		// default traversal from acting on it as well.
		SrcSelectShell.addListener(SWT.Traverse, new Listener() {
			public void handleEvent(Event event) {
				switch (event.detail) {
				case SWT.TRAVERSE_ESCAPE:
					ProgramSel.clear(); 
					ProjectSel.clear();
					SrcSelectShell.close();
					event.detail = SWT.TRAVERSE_NONE;
					event.doit = false;
					break;
				}
			}
		});

		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// In program mode, checking a top-level project item copies its state to every
				// program beneath it and adds or removes each program's "project?data" entry.
				if (SelectProg && (event.detail == SWT.CHECK)) {
					if (((TreeItem) event.item).getParentItem() == null){
						TreeItem TI = (TreeItem)event.item;
						boolean bCheck = TI.getChecked();
						TreeItem[] Items = TI.getItems();
						String ProjSel = TI.getText();
						for (int k = 0;k<Items.length;k++){
							Items[k].setChecked(bCheck);
							if (bCheck)
								ProgramSel.add(ProjSel + "?" + Items[k].getData());
							else
								ProgramSel.remove(ProjSel + "?" + Items[k].getData());
						}
					} else if (event.detail == SWT.CHECK){
						// A checked or unchecked program item adds or removes its own entry, using
						// the parent item's text as the project part.
						if (((TreeItem) event.item).getChecked()){
							if (SelectProg){
								ProgramSel.add(((TreeItem) event.item).getParentItem().getText() + "?" + ((TreeItem) event.item).getData());
							}else
								ProjectSel.add(((TreeItem) event.item).getText());
						}else{
							if (SelectProg){
								ProgramSel.remove(((TreeItem) event.item).getParentItem().getText() + "?" + ((TreeItem) event.item).getData());
							}else
								ProjectSel.remove(((TreeItem) event.item).getText());
						}
					}
				} else if (event.detail == SWT.CHECK){
					// Project mode lands here, since its items have no parent and SelectProg is
					// false, so the item's text is added to or removed from ProjectSel.
					if (((TreeItem) event.item).getChecked()){
						if (SelectProg){
							ProgramSel.add(((TreeItem) event.item).getParentItem().getText() + "?" + ((TreeItem) event.item).getData());
						}else
							ProjectSel.add(((TreeItem) event.item).getText());
					}else{
						if (SelectProg){
							ProgramSel.remove(((TreeItem) event.item).getParentItem().getText() + "?" + ((TreeItem) event.item).getData());
						}else
							ProjectSel.remove(((TreeItem) event.item).getText());
					}
				}
				// Ok is enabled exactly when the set for the current mode holds at least one
				// entry.
				if (SelectProg){
					if (ProgramSel.size()>0)
						bOK.setEnabled(true);
					else
						bOK.setEnabled(false);
				}else{
					if (ProjectSel.size()>0)
						bOK.setEnabled(true);
					else
						bOK.setEnabled(false);
				}
			}
		});

		// Runs the shell's event loop on the default display until Ok, Cancel or Escape closes it.
		while (!SrcSelectShell.isDisposed()) {
			if (!Display.getDefault().readAndDispatch())
				Display.getDefault().sleep();
		}
	}

}
