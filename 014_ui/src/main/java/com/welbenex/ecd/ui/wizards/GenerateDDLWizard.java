package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.util.List;

import org.eclipse.jface.wizard.Wizard;

/**
 * Single-page wizard that passes a handler and a list of DBMS names to SelectDbmsPage, which
 * writes the user's choices back into the handler.
 */
public class GenerateDDLWizard extends Wizard {
	private List<String> content;
	private SelectDbmsPage selectDbmsPage = null;
	private IGenerateHandler handler;

	public GenerateDDLWizard() {

	}

	/**
	 * @param handler
	 *            Need use this parameter pass data model between generate
	 *            handler and wizard.
	 * @param content
	 *            Need use this parameter to pass the contents of the wizard to
	 *            display.
	 */
	public GenerateDDLWizard(IGenerateHandler handler, List<String> content) {
		this();
		setHandler(handler);
		setContent(content);
	}

	public void addPages() {
		selectDbmsPage = new SelectDbmsPage("Select DBMS", getHandler(),
				getContent());
		addPage(selectDbmsPage);
	}

	/**
	 * Always true as written, because the page is created complete and never changes that, so
	 * Finish is never refused.
	 */
	public boolean performFinish() {
		return selectDbmsPage.isPageComplete();
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	public IGenerateHandler getHandler() {
		return handler;
	}

	public void setHandler(IGenerateHandler handler) {
		this.handler = handler;
	}
}
