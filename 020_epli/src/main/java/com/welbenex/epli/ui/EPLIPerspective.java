package com.welbenex.epli.ui;

import org.eclipse.ui.IFolderLayout;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;

/**
 * The PL/I perspective (EPLIPlugin.ID_PERSPECTIVE): projects on the left, the editor, problems
 * and console below, outline on the right; the new-project wizard in the File > New menu.
 */
public class EPLIPerspective implements IPerspectiveFactory {

	public void createInitialLayout(IPageLayout layout) {
		String editorArea = layout.getEditorArea();
		// The project explorer takes 25% of the width to the left of the editor; the bottom folder
		// takes the lower 25%, and the outline the right 25%.
		layout.addView(IPageLayout.ID_PROJECT_EXPLORER, IPageLayout.LEFT, 0.25f, editorArea);
		IFolderLayout bottom = layout.createFolder("bottom", IPageLayout.BOTTOM, 0.75f, editorArea);
		bottom.addView(IPageLayout.ID_PROBLEM_VIEW);
		// The console view is referred to by its literal id.
		bottom.addView("org.eclipse.ui.console.ConsoleView");
		layout.addView(IPageLayout.ID_OUTLINE, IPageLayout.RIGHT, 0.75f, editorArea);
		layout.addNewWizardShortcut(EPLIPlugin.ID_NEW_PLI_PJT_WIZARD);
	}
}
