package com.welbenex.term;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;

/**
 * A character terminal a program writes to and reads fields from: a window that draws character
 * cells ({@link CharvaHandler}) or a curses console ({@link CursesHandler}). Rows and columns
 * count from 0; attributes and colours are those of {@link CharvaTerm#setAttributes(int)}.
 */
public interface ScreenHandler {

	/**
	 * Row and column count from 0, as for every position in this interface.
	 */
	boolean move(int row, int column);
	boolean print(String s);
	boolean println(String s);
	boolean refresh();
	void forceRefresh();
	void clearScreen();
	void clrtoeol();
	void clrtobot();
	void beep();
	void end();

	int getLines();
	int getColumns();
	int getCursorX();
	int getCursorY();
	void showCursor();
	void hideCursor();
	void setScrollable(boolean state);
	boolean setScreenResolution(int lines, int columns);

	/**
	 * The attr, fg and bg values follow CharvaTerm#setAttributes(int).
	 */
	void setAttributes(int attr, int fg, int bg);
	int getAttributes();
	void clearAttributes();
	void setFG(int fg);
	/**
	 * The Color forms stand beside the int forms of the same setting.
	 */
	void setFG(Color fg);
	void setBG(int bg);
	void setBG(Color bg);
	int getFG();
	int getBG();
	int getDefaultFG();
	int getDefaultBG();
	boolean setDefaultColors(int fg, int bg);
	boolean setDefaultColors(Color fg, Color bg);

	Font getFont();
	void setFont(Font f);
	boolean setFontSize(int size);
	int getCellWidth();
	void setCellWidth(int width);
	int getCellHeight();
	void setCellHeight(int height);
	Container getPanelForWindow();

	/**
	 * Reads one key, including its code and modifiers.
	 */
	KeyValue getChar();
	String getString();
	/**
	 * Read a field at the cursor: s is its first text, exitOnEnd ends it when it is full, secure
	 * echoes the secure character, terminators are the keys that end it (as do ENTER and the
	 * handler's own exit keys), pos is the first cursor offset, filler pads the field, validChars
	 * limits what may be typed, forceUpperCase folds letters and jumpNV is a pattern of keys that
	 * end the field as well.
	 */
	String getString(String s, boolean exitOnEnd, boolean secure, KeyValue[] terminators, int pos,
			boolean writeCRLFOnExit, char filler, String validChars, boolean forceUpperCase, String jumpNV);
	KeyValue getTerminator();
	KeyValue getExitKey();
	boolean isDataModified();
	char getSecureChar();
	void setSecureChar(char c);
	void setGetStringTimeout(long millis);
	boolean isGetStringTimeout();
	void forceGetStringTimeout();

	void addActionListener(ActionListener l);
	void removeActionListener(ActionListener l);
}
