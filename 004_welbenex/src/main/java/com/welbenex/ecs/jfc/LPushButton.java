package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JRootPane;
import javax.swing.SwingUtilities;

/**
 * A push button: a click ends the window's ACCEPT with the button's exception value (its
 * termination value when that is set instead), through the button's event procedure if any.
 */
@SuppressWarnings("serial")
public class LPushButton extends LComponent {

	private final JButton button = new JButton();
	private boolean defaultButton;

	public LPushButton() {
		setLayout(new java.awt.BorderLayout());
		add(button);
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				click(e);
			}
		});
	}

	void click(ActionEvent e) {
		// An exception value of 0 counts as unset, and the termination value is used instead.
		int value = exceptionValue != 0 ? exceptionValue : terminationValue;
		processAcceptEvent(new AcceptEvent(getHandle(), value, CMD_CLICKED, e));
	}

	public void setTitle(String value) {
		super.setTitle(value);
		button.setText(cleanTitle);
	}

	public void setEnabled(boolean state) {
		super.setEnabled(state);
		button.setEnabled(state);
	}

	/** ENTER anywhere in the window presses a default button. */
	public void setDefaultButton(boolean state) {
		defaultButton = state;
		notifyRootPaneIfDefaultButton();
	}

	public void notifyRootPaneIfDefaultButton() {
		if (!defaultButton)
			return;
		// There is no root pane until the button is in a window; addNotify calls this again when
		// it is added.
		JRootPane root = SwingUtilities.getRootPane(this);
		if (root != null)
			root.setDefaultButton(button);
	}

	public void addNotify() {
		// super runs first so that the component is attached and getRootPane finds the window.
		super.addNotify();
		notifyRootPaneIfDefaultButton();
	}
}
