package com.welbenex.ecs.jfc;

import javax.swing.JOptionPane;

/**
 * The message box of C$WMESSAGEBOX. Types: 1 OK, 2 Yes/No, 3 OK/Cancel, 4 Yes/No/Cancel. The
 * result: 1 OK or Yes, 2 No, 3 Cancel (also a closed box).
 */
public class LMessageBox {

	public static final int MB_OK = 1;
	public static final int MB_YES_NO = 2;
	public static final int MB_OK_CANCEL = 3;
	public static final int MB_YES_NO_CANCEL = 4;

	private final String message;
	private final String caption;
	private final int type;

	public LMessageBox(String message, String caption, int type) {
		// Blanks around the message and the caption are dropped, and null becomes empty.
		this.message = message == null ? "" : message.trim();
		this.caption = caption == null ? "" : caption.trim();
		this.type = type;
	}

	/** The option pane's button set for the type. */
	int optionType() {
		switch (type) {
			case MB_YES_NO: return JOptionPane.YES_NO_OPTION;
			case MB_OK_CANCEL: return JOptionPane.OK_CANCEL_OPTION;
			case MB_YES_NO_CANCEL: return JOptionPane.YES_NO_CANCEL_OPTION;
			// MB_OK and any unknown type show only an OK button.
			default: return JOptionPane.DEFAULT_OPTION;
		}
	}

	/** The box's result code for the option pane's answer. */
	int result(int answer) {
		if (answer == JOptionPane.CLOSED_OPTION)
			return 3;
		// OK_OPTION has the same value as YES_OPTION, so OK also gives 1.
		if (answer == JOptionPane.YES_OPTION)
			return 1;
		if (answer == JOptionPane.NO_OPTION)
			return optionType() == JOptionPane.OK_CANCEL_OPTION ? 3 : 2;
		// CANCEL_OPTION and any other answer give 3.
		return 3;
	}

	public int showOptionPane() {
		return result(JOptionPane.showConfirmDialog(null, message, caption, optionType(),
				JOptionPane.INFORMATION_MESSAGE));
	}
}
