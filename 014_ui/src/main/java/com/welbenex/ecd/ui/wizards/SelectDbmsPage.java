/*
 * Shows the wizard page where the user picks one target DBMS from the supplied content strings and
 * sets a VARCHAR option. Both choices go straight into the shared generate handler. createControl
 * builds a checkbox table and preselects its first row. A selection listener keeps at most one row
 * checked and reports each newly checked row's text to the handler. A check-state listener decides
 * whether Next is enabled.
 */
package com.welbenex.ecd.ui.wizards;

import com.welbenex.ecd.ui.handlers.IGenerateHandler;

import java.util.List;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CheckStateChangedEvent;
import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.ICheckStateListener;
import org.eclipse.jface.viewers.ILabelProviderListener;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public class SelectDbmsPage extends WizardPage {
	private CheckboxTableViewer checkboxTableViewer;
	private Button useVarcharButton;
	private boolean enableNext;
	/**
	 * The row this page treats as the current choice, or null after the user unchecks it.
	 */
	private TableItem checkedItem = null;
	private Table ckbTable;
	private List<String> content;
	private IGenerateHandler handler;

	public SelectDbmsPage(String pageName, IGenerateHandler handler,
			List<String> content) {
		super(pageName);
		setTitle(pageName);
		setHandler(handler);
		setContent(content);
		// The page is complete from the start, so GenerateDDLWizard.performFinish, which returns
		// isPageComplete, succeeds even if the user never touches the table.
		setPageComplete(true);
	}

	@Override
	public void createControl(Composite parent) {
		Composite container = new Composite(parent, SWT.NONE);
		container.setLayout(new GridLayout());
		container.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
				true));

		checkboxTableViewer = CheckboxTableViewer.newCheckList(container,
				SWT.BORDER | SWT.FULL_SELECTION);
		checkboxTableViewer.getTable().setLinesVisible(true);
		setCkbTable(checkboxTableViewer.getTable());

		checkboxTableViewer.setContentProvider(new ArrayContentProvider());
		checkboxTableViewer.setLabelProvider(new ITableLabelProvider() {

			@Override
			public void removeListener(ILabelProviderListener listener) {

			}

			@Override
			public boolean isLabelProperty(Object element, String property) {
				return false;
			}

			@Override
			public void dispose() {

			}

			@Override
			public void addListener(ILabelProviderListener listener) {

			}

			@Override
			public String getColumnText(Object element, int columnIndex) {

				return element.toString();
			}

			@Override
			public Image getColumnImage(Object element, int columnIndex) {

				return null;
			}
		});
		// Each string becomes one row, labelled by its toString in getColumnText.
		checkboxTableViewer.setInput(getContent().toArray());

		// Assumes content has at least one entry, since getItem throws on an index out of range.
		// The handler thus starts with the first DBMS already chosen.
		checkedItem = checkboxTableViewer.getTable().getItem(0);
		checkedItem.setChecked(true);
		handler.setDbms(checkedItem.getText());

		// Keep at most one item checked at a time
		getCkbTable().addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Only clicks on a checkbox count, not plain row selection.
				if (event.detail == SWT.CHECK) {
					// Example with row A checked: checking B unchecks A, makes B current and sends
					// B's text to the handler. Unchecking A instead clears checkedItem, and the
					// handler keeps A's text.
					if (checkedItem != null) {
						checkedItem.setChecked(false);
					}
					if (checkedItem != (TableItem) event.item) {
						checkedItem = (TableItem) event.item;
						handler.setDbms(checkedItem.getText());
					} else {
						checkedItem = null;
					}
				}
			}
		});

		checkboxTableViewer.addCheckStateListener(new ICheckStateListener() {

			@Override
			public void checkStateChanged(CheckStateChangedEvent event) {
				// Next is enabled only while some row is checked.
				if (checkboxTableViewer.getCheckedElements().length > 0) {
					enableNext = true;
				} else {
					enableNext = false;
				}
				checkStatus();
			}

			private void checkStatus() {

			}
		});

		useVarcharButton = new Button(container, SWT.CHECK);
		useVarcharButton.setText("Use VARCHAR for CHAR(PIC X)");
		useVarcharButton.setLayoutData(new GridData(SWT.FILL,
				SWT.FILL, true,
				false));
		// Runs after the selection toggles, so the box already shows the new state
		useVarcharButton.addListener(SWT.Selection, new Listener() {

			@Override
			public void handleEvent(Event e) {
				// Example: box now checked, so the handler gets true.
				if (useVarcharButton.getSelection()) {
					handler.setUseVarchar(true);
				} else {
					handler.setUseVarchar(false);
				}
			}

		});
		setControl(container);
	}

	@Override
	public boolean canFlipToNextPage() {
		return enableNext;
	}

	public List<String> getContent() {
		return content;
	}

	public void setContent(List<String> content) {
		this.content = content;
	}

	public TableItem getCheckedItem() {
		return checkedItem;
	}

	private Table getCkbTable() {
		return ckbTable;
	}

	private void setCkbTable(Table ckbTable) {
		this.ckbTable = ckbTable;
	}

	public IGenerateHandler getHandler() {
		return handler;
	}

	public void setHandler(IGenerateHandler handler) {
		this.handler = handler;
	}
}
