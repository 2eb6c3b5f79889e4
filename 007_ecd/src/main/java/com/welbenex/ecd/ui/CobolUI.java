package com.welbenex.ecd.ui;

/**
 * Utility class with the UI part IDs.
 */
public final class CobolUI
{

	/**
	 * The plug-in id.
	 */
	public static final String ID_PLUGIN = "com.welbenex.ecd.ui"; //$NON-NLS-1$

	/**
	 * The Cobol perspective id.
	 */
	public static final String ID_PERSPECTIVE = "com.welbenex.ecd.ui.CobolPerspective"; //$NON-NLS-1$

	/**
	 * The editor id.
	 */
	public static final String ID_COBOL_EDITOR = "com.welbenex.ecd.ui.coboleditor"; //$NON-NLS-1$

	/**
	 * The "new Cobol project wizard page" id.
	 */
	public static final String ID_NEW_COBOL_PJT_WIZARD = "com.welbenex.ecd.ui.wizards.CreateProjectWizard"; //$NON-NLS-1$

	/**
	 * The "new Cobol program wizard page" id.
	 */
	public static final String ID_NEW_COBOL_PGM_WIZARD = "com.welbenex.ecd.ui.wizards.NewCobolProgramCreationWizard"; //$NON-NLS-1$

	/**
	 * The "new Cobol copy file wizard page" id.
	 */
	public static final String ID_NEW_COBOL_CPF_WIZARD = "com.welbenex.ecd.ui.wizards.NewCobolCopyfileCreationWizard"; //$NON-NLS-1$

	/**
	 * The "new JCL file wizard page" id.
	 */
	public static final String ID_NEW_JCL_WIZARD = "com.welbenex.ecd.ui.wizards.NewJCLCreationWizard"; //$NON-NLS-1$

	/**
	 * The "new folder wizard page" id.
	 */
	public static final String ID_NEW_FOLDER = "org.eclipse.ui.wizards.new.folder"; //$NON-NLS-1$

}
