package com.welbenex.term;

import java.awt.event.KeyEvent;

/**
 * One key read from a character terminal: its character, its key code (the {@link KeyEvent} VK_
 * codes, so that function and cursor keys read alike from a window and from a console) and the
 * shift, control and alt modifiers held with it (the AWT modifier masks 1, 2 and 8).
 */
public class KeyValue {

	/** The character of a key that has none. */
	public static final char UTF_UNDEFINED = '\uffff';

	public static final int NO_MODIFIER = 0;
	public static final int SHIFT_MODIFIER = 1;
	public static final int CTRL_MODIFIER = 2;
	public static final int ALT_MODIFIER = 8;

	private char keyChar = UTF_UNDEFINED;
	private int keyCode;
	private int keyModifier = NO_MODIFIER;

	public KeyValue() {
	}

	public KeyValue(KeyEvent e) {
		// A key with no character always holds UTF_UNDEFINED.
		keyChar = e.getKeyChar() == KeyEvent.CHAR_UNDEFINED ? UTF_UNDEFINED : e.getKeyChar();
		keyCode = e.getKeyCode();
		// The bits combine; for example, shift with control held gives 1 | 2 = 3.
		if (e.isShiftDown())
			keyModifier |= SHIFT_MODIFIER;
		if (e.isControlDown())
			keyModifier |= CTRL_MODIFIER;
		if (e.isAltDown())
			keyModifier |= ALT_MODIFIER;
	}

	public KeyValue(KeyValue k) {
		keyChar = k.keyChar;
		keyCode = k.keyCode;
		keyModifier = k.keyModifier;
	}

	public char getKeyChar() {
		return keyChar;
	}

	public void setKeyChar(char c) {
		keyChar = c;
	}

	public int getKeyCode() {
		return keyCode;
	}

	public void setKeyCode(int code) {
		keyCode = code;
	}

	public int getKeyModifier() {
		return keyModifier;
	}

	public void setKeyModifier(int modifier) {
		keyModifier = modifier;
	}

	/**
	 * Two keys are the same key when their codes and modifiers agree; keys without a code (plain
	 * characters) compare by character.
	 */
	public boolean equals(Object o) {
		if (!(o instanceof KeyValue))
			return false;
		KeyValue k = (KeyValue) o;
		if (keyCode != k.keyCode || keyModifier != k.keyModifier)
			return false;
		// The character decides only when keyCode is 0. Keys that have a code compare equal
		// whatever chars they carry.
		return keyCode != 0 || keyChar == k.keyChar;
	}

	public int hashCode() {
		// This matches equals: the char enters the hash only when keyCode is 0. For example, code
		// 0, no modifier and 'a' (97) give 97 * 961 = 93217.
		return keyCode * 31 + keyModifier + (keyCode == 0 ? keyChar * 961 : 0);
	}

	public String toString() {
		return "KeyValue[char=" + (int) keyChar + ",code=" + keyCode + ",mod=" + keyModifier + "]";
	}
}
