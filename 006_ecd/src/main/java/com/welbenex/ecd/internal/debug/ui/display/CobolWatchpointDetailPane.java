/*
 * Shows and edits how a selected COBOL watchpoint breaks: on any write, on a change of value, or
 * when the value equals given text. createControl builds three radio buttons and a value field;
 * each radio's listener writes its break type, 0, 1 or 2, to the watchpoint held in cwp, and the
 * value field writes the break value when it loses focus. display loads a watchpoint into these
 * widgets and must run before any listener fires, since they all use cwp. The highlight color made
 * in createControl is freed in dispose.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.debug.ui.views.ElementInfo;
import com.welbenex.ecd.internal.debug.core.breakpoints.CobolWatchpoint;

import org.eclipse.debug.ui.IDetailPane2;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

public class CobolWatchpointDetailPane implements IDetailPane2 {

	public final static String ID = "CobolWatchpointDetailPane";
	public final static String NAME = "COBOL Watchpoint Detail Pane";
	public final static String DESCRIPTION = "Pane that displays the attributes of a COBOL Watchpoint";

	Composite selectionGroup;
	/**
	 * The watchpoint shown, set by display and read by every listener.
	 */
	CobolWatchpoint cwp;
	Button writeBreakButton, changeBreakButton, valueBreakButton;
	Text valueText;
	Color editColor, greyColor;

	public CobolWatchpointDetailPane() {
	}

	@Override
	public void init(IWorkbenchPartSite site) {
	}

	@Override
	public Control createControl(Composite shell) {
		// Pale yellow background given to the value field while it has focus.
		editColor = new Color(shell.getDisplay(), 255, 255, 204);

		selectionGroup = new Composite(shell, SWT.NONE);
		final GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 2;
		selectionGroup.setLayout(gridLayout);

		selectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		writeBreakButton = new Button(selectionGroup, SWT.RADIO);
		writeBreakButton.setText("break when written to");
		writeBreakButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				// SWT also notifies the radio being deselected, so only the newly selected button
				// goes on.
				if (!writeBreakButton.getSelection())
					return;
				// modify attribute
				if (cwp.getBreakType() != 0) {
					// Set only when the type differs, so reselecting the current button writes
					// nothing.
					cwp.setBreakType(0);
				}
				valueText.setEnabled(false);
			}

		});

		// Blank label fills the second column so the next radio starts a new row.
		new Label(selectionGroup, SWT.SHADOW_IN);

		changeBreakButton = new Button(selectionGroup, SWT.RADIO);
		changeBreakButton.setText("break when value changes");
		changeBreakButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (!changeBreakButton.getSelection())
					return;
				// modify attribute
				if (cwp.getBreakType() != 1) {
					cwp.setBreakType(1);
				}
				valueText.setEnabled(false);
			}
		});

		new Label(selectionGroup, SWT.SHADOW_IN);

		valueBreakButton = new Button(selectionGroup, SWT.RADIO);
		valueBreakButton.setText("break when value equals:");
		valueBreakButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(final SelectionEvent e) {
				if (!valueBreakButton.getSelection())
					return;
				// modify attribute
				if (cwp.getBreakType() != 2) {
					cwp.setBreakType(2);
				}
				// Only the value-equals type uses the field, so it is enabled and focused here.
				valueText.setEnabled(true);
				valueText.setFocus();
			}
		});

		valueText = new Text(selectionGroup, SWT.BORDER);
		valueText.setEnabled(false);

		valueText.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
				// Saves the field's current background so focusLost can restore it.
				greyColor = valueText.getBackground();
				valueText.setBackground(editColor);
			}

			@Override
			public void focusLost(FocusEvent e) {
				valueText.setBackground(greyColor);
				// Written only when the text differs from the stored value, which is expected to
				// be non-null here.
				if (!cwp.getBreakValue().equals(valueText.getText())) {
					cwp.setBreakValue(valueText.getText());
				}
			}
		});

		Color background = new Color(shell.getDisplay(), 255, 255, 255);
		selectionGroup.setBackground(background);
		background.dispose();
		return selectionGroup;
	}

	@Override
	public void dispose() {
		editColor.dispose();
	}

	@Override
	public void display(IStructuredSelection selection) {
		if (selection.getFirstElement() instanceof CobolWatchpoint) {
			this.valueText.setSize(100, 23);
			this.selectionGroup.setVisible(true);
			this.cwp = (CobolWatchpoint) selection.getFirstElement();
			this.valueText.setText(cwp.getBreakValue());
			// Watchpoints on data pointers offer only break-on-write; the change and value radios
			// are disabled.
			if (cwp.getVarType().equals(ElementInfo.dataPointerId)) {
				this.changeBreakButton.setEnabled(false);
				this.valueBreakButton.setEnabled(false);
			} else {
				this.changeBreakButton.setEnabled(true);
				this.valueBreakButton.setEnabled(true);
			}
			// Each of types 0, 1 and 2 selects one radio, clears the other two and sets the
			// field's enabled state; any other type leaves the radios as the previous watchpoint
			// left them.
			if (cwp.getBreakType() == 0) {
				this.writeBreakButton.setSelection(true);
				this.changeBreakButton.setSelection(false);
				this.valueBreakButton.setSelection(false);
				this.valueText.setEnabled(false);
			}
			if (cwp.getBreakType() == 1) {
				this.changeBreakButton.setSelection(true);
				this.writeBreakButton.setSelection(false);
				this.valueBreakButton.setSelection(false);
				this.valueText.setEnabled(false);
			}
			if (cwp.getBreakType() == 2) {
				this.valueBreakButton.setSelection(true);
				this.writeBreakButton.setSelection(false);
				this.changeBreakButton.setSelection(false);
				this.valueText.setEnabled(true);
			}

		} else if (selection.isEmpty()) {
			// An empty selection hides the pane; other non-watchpoint selections leave it
			// unchanged.
			this.selectionGroup.setVisible(false);
		}
	}

	@Override
	public boolean setFocus() {
		return false;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	public String getDescription() {
		return DESCRIPTION;
	}

	@Override
	public ISelectionProvider getSelectionProvider() {
		return null;
	}
}
