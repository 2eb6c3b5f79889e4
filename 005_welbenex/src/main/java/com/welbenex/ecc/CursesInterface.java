/*
 * Declares the terminal screen operations in curses style: screen setup and teardown, input modes,
 * cursor movement, character output, clearing, scrolling, attributes and key reading. NativeCurses
 * implements it through native calls, and most methods return the implementation's int status
 * unchanged.
 */
package com.welbenex.ecc;

public interface CursesInterface {
	public abstract int getLines();
	public abstract int getColumns();
	public abstract boolean initializescreen();
	public abstract boolean setColorPair(int color, int fgbg);
	public abstract int raw();
	public abstract int noraw();
	public abstract int nl();
	public abstract int nonl();
	public abstract int echo();
	public abstract int noecho();
	public abstract int keypad(boolean bf);
	public abstract int endwin();
	public abstract int move(short row, short col);
	public abstract int refresh();
	public abstract int scroll();
	public abstract int addch(int ch);
	public abstract int clrtoeol();
	public abstract int clrtobot();
	public abstract int beep();
	public abstract int scrollok(boolean bf);
	public abstract int attroff(int attrib);
    public abstract int attron(int attrib);
    public abstract int attrset(int attrib);   
    public abstract int getch();
    public abstract int cbreak();
}
