/*
 * Shows and edits the settings of a selected COBOL line breakpoint in a debug detail pane.
 * createControl builds a grid of checkboxes, radios and text fields once and wires listeners that
 * write each change straight back to the breakpoint held in clbp. display loads a breakpoint's hit
 * count, trigger flag, suspend policy and condition into those widgets. display must run before
 * any listener fires, because every listener writes to clbp, which starts out null. The hit count
 * field accepts only digits and is committed on focus loss through setHitCount.
 */
package com.welbenex.ecd.internal.debug.ui.display;

import com.welbenex.ecd.internal.debug.core.breakpoints.CobolLineBreakpoint;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.ui.IDetailPane2;
import org.eclipse.jdt.debug.core.IJavaBreakpoint;
import org.eclipse.jface.viewers.ISelectionProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.IWorkbenchPartSite;

public class CobolLineBreakpointDetailPane implements IDetailPane2 {

	public final static String ID = "CobolLineBreakpointDetailPane";
	public final static String NAME = "COBOL Line Breakpoint Detail Pane";
	public final static String DESCRIPTION = "Pane that displays the attributes of a COBOL Line Breakpoint";
	/**
	 * The breakpoint currently shown; it is replaced by each display call that gets a
	 * CobolLineBreakpoint and is read by every listener.
	 */
	CobolLineBreakpoint clbp;
	Composite selectionGroup;
	private Text countText;
	private Text ConditionText;
	Button HitBttn, TriggBttn, ThreadBttn, VmBttn, ConditionBttn;

	public CobolLineBreakpointDetailPane() {
		clbp = null;
	}

	@Override
	public void init(IWorkbenchPartSite site) {
	}

	@Override
	public Control createControl(Composite shell) {
		selectionGroup = new Composite(shell, SWT.NONE);
		selectionGroup.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		// With five columns the rows fill as: trigger checkbox plus four blank labels; hit
		// checkbox, count field, blank label, two suspend radios; condition checkbox plus four
		// blanks; then the condition field spanning all five.
		GridLayout layout = new GridLayout(5, false);
		layout.verticalSpacing = 10;

		selectionGroup.setLayout(layout);

		TriggBttn = new Button(selectionGroup, SWT.CHECK);
		TriggBttn.setText("Trigger Point");
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);
		HitBttn = new Button(selectionGroup, SWT.CHECK);
		HitBttn.setText("Hit count:");

		countText = new Text(selectionGroup, SWT.BORDER);
		GridData gridData = new GridData(SWT.FILL, SWT.CENTER, false, false, 1, 1);
		gridData.widthHint = 44;
		countText.setLayoutData(gridData);

		// Stays disabled until the hit count checkbox is ticked or display finds a positive count.
		countText.setEnabled(false);
		countText.addListener(SWT.Verify, numericVerifyListener);
		countText.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				// Committing on focus loss rather than on each keystroke means a partly typed
				// number is never written to the breakpoint.
				setHitCount();
			}
		});

		new Label(selectionGroup, SWT.NONE);
		ThreadBttn = new Button(selectionGroup, SWT.RADIO);
		ThreadBttn.setText("Suspend Thread");
		ThreadBttn.setSelection(true);
		VmBttn = new Button(selectionGroup, SWT.RADIO);
		VmBttn.setText("Suspend VM");

		ConditionBttn = new Button(selectionGroup, SWT.CHECK);
		ConditionBttn.setText("Enable Condition");
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);
		new Label(selectionGroup, SWT.NONE);

		ConditionText = new Text(selectionGroup, SWT.BORDER);
		ConditionText.setEnabled(true);
		GridData gridData_1 = new GridData(SWT.FILL, SWT.FILL, true, true, 5, 1);
		gridData_1.widthHint = 434;
		ConditionText.setLayoutData(gridData_1);

		ConditionText.addFocusListener(new FocusListener() {

			@Override
			public void focusGained(FocusEvent e) {
			}

			@Override
			public void focusLost(FocusEvent e) {
				try {
					// Whatever text is in the field, empty included, is stored as the condition
					// when the field loses focus.
					clbp.setCondition(ConditionText.getText());
				} catch (CoreException e1) {
					e1.printStackTrace();
				}
			}
		});

		// One listener serves all five buttons and branches on the event's source widget. SWT also
		// sends a selection event to the radio button being deselected, so each suspend branch
		// acts only when its button's selection is now true.
		SelectionListener selectionListener = new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					if (e.widget.equals(TriggBttn)) {
						if (TriggBttn.getSelection()) {
							clbp.setTriggerPoint(true);
						} else {
							clbp.setTriggerPoint(false);
						}
					} else if (e.widget.equals(ConditionBttn)) {
						if (ConditionBttn.getSelection()) {
							clbp.setConditionEnabled(true);
							ConditionText.setEnabled(true);
							ConditionText.setFocus();
						} else {
							clbp.setConditionEnabled(false);
							ConditionText.setEnabled(false);
						}
					} else if (e.widget.equals(ThreadBttn) && ThreadBttn.getSelection()) {
						// suspend policy 2: suspend thread
						clbp.setSuspendPolicy(IJavaBreakpoint.SUSPEND_THREAD);
					} else if (e.widget.equals(VmBttn) && VmBttn.getSelection()) {
						// suspend policy 1: suspend VM
						clbp.setSuspendPolicy(IJavaBreakpoint.SUSPEND_VM);
					} else if (e.widget.equals(HitBttn)) {
						if (HitBttn.getSelection()) {
							countText.setEnabled(true);
							countText.setFocus();
						} else {
							// Unticking clears the field and sets the hit count to -1, the same
							// value setHitCount sends to clear it.
							countText.setText("");
							countText.setEnabled(false);
							try {
								clbp.setHitCount(-1);
							} catch (CoreException | NumberFormatException e1) {
								e1.printStackTrace();
							}
						}
					}
				} catch (CoreException e1) {
					e1.printStackTrace();
				}

			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		};

		TriggBttn.addSelectionListener(selectionListener);
		ConditionBttn.addSelectionListener(selectionListener);
		ThreadBttn.addSelectionListener(selectionListener);
		VmBttn.addSelectionListener(selectionListener);
		HitBttn.addSelectionListener(selectionListener);

		return selectionGroup;
	}

	/**
	 * Reads the count field and writes it to the breakpoint: "12" is sent as 12, while an empty
	 * field or "0" unticks the checkbox and sends -1 instead. Text too large for an int, such as
	 * "99999999999", throws NumberFormatException, which is printed and leaves the breakpoint
	 * unchanged.
	 */
	private void setHitCount() {
		String hitCountText = countText.getText();
		if ((hitCountText).isEmpty() || hitCountText.equals("0")) {
			HitBttn.setSelection(false);
			countText.setText("");
			hitCountText = "-1"; // clears hit count
		}

		try {
			this.clbp.setHitCount(Integer.parseInt(hitCountText));
		} catch (CoreException | NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Vetoes any insertion whose text holds a non-digit, so pasting "1a" inserts nothing at all;
	 * deletions carry empty text and pass.
	 */
	Listener numericVerifyListener = new Listener() {
		@Override
		public void handleEvent(Event e) {
			String string = e.text;
			char[] chars = new char[string.length()];
			string.getChars(0, chars.length, chars, 0);
			for (int i = 0; i < chars.length; i++) {
				if (!('0' <= chars[i] && chars[i] <= '9')) {
					e.doit = false;
					return;
				}
			}
		}
	};

	@Override
	public void dispose() {
	}

	@Override
	public void display(IStructuredSelection selection) {
		if (selection.getFirstElement() instanceof CobolLineBreakpoint) {
			// The group is hidden when an empty selection arrives, so it has to be shown again
			// here.
			if (!this.selectionGroup.isVisible()) {
				this.selectionGroup.setVisible(true);
			}
			try {
				clbp = (CobolLineBreakpoint) selection.getFirstElement();
				// Only a positive count ticks the checkbox; 0 and -1 both show as no hit count.
				int hc = clbp.getHitCount();
				if (hc > 0) {
					HitBttn.setSelection(true);
					countText.setEnabled(true);
					countText.setText(hc + "");
				} else {
					HitBttn.setSelection(false);
					countText.setEnabled(false);
					countText.setText("");
				}

				if (clbp.isTriggerPoint()) {
					TriggBttn.setSelection(true);
				} else {
					TriggBttn.setSelection(false);
				}

				// Any policy other than SUSPEND_THREAD is shown as Suspend VM.
				if (clbp.getSuspendPolicy() == IJavaBreakpoint.SUSPEND_THREAD) {
					ThreadBttn.setSelection(true);
					VmBttn.setSelection(false);
				} else {
					ThreadBttn.setSelection(false);
					VmBttn.setSelection(true);
				}

				if (clbp.isConditionEnabled()) {
					ConditionBttn.setSelection(true);
					ConditionText.setEnabled(true);
				} else {
					ConditionBttn.setSelection(false);
					ConditionText.setEnabled(false);
				}
				// A null condition shows as an empty field.
				if (clbp.getCondition() != null) {
					ConditionText.setText(clbp.getCondition());
				} else {
					ConditionText.setText("");
				}
			} catch (CoreException e) {
				e.printStackTrace();
			}
		} else if (selection.isEmpty()) {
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
