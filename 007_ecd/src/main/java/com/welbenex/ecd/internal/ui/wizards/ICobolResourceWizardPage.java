/*
 * Wizard page contract that adds a finish hook for completing the page's work.
 */
package com.welbenex.ecd.internal.ui.wizards;

import org.eclipse.jface.wizard.IWizardPage;

public interface ICobolResourceWizardPage extends IWizardPage {

	public void finish();
}
