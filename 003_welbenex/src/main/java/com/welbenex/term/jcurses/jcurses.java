/*
 * Runs the console's curses calls on the system's ncurses library through JNA. The nested class C
 * loads the library once and binds its static natives to the C functions, and most methods here
 * pass straight through to them. initializescreen must run first, because it stores the stdscr
 * window that keypad and scrollok pass on, and decides whether colour is available. setColorPair
 * defines each colour pair once, remembers it in pairMade, and switches the attribute bits of the
 * active pair.
 */
package com.welbenex.term.jcurses;

import com.sun.jna.Native;
import com.sun.jna.NativeLibrary;
import com.sun.jna.Pointer;
import com.welbenex.ecc.CursesInterface;

/**
 * The console's curses calls made on the system's ncurses library (ncursesw, else ncurses)
 * through JNA, for where no native NativeCurses library is installed.
 */
public class jcurses implements CursesInterface {

	/** The library's functions, bound to it by JNA. */
	static class C {
		static final NativeLibrary library;

		static {
			NativeLibrary lib;
			// Tries the wide-character ncursesw first and falls back to ncurses on
			// UnsatisfiedLinkError; if that load also fails, the error escapes the initializer.
			try {
				lib = NativeLibrary.getInstance("ncursesw");
			} catch (UnsatisfiedLinkError e) {
				lib = NativeLibrary.getInstance("ncurses");
			}
			library = lib;
			// Binds each static native below to the library function of the same name when C is
			// first used.
			Native.register(C.class, library);
		}

		static native Pointer initscr();
		static native int endwin();
		static native int raw();
		static native int noraw();
		static native int cbreak();
		static native int nl();
		static native int nonl();
		static native int echo();
		static native int noecho();
		static native int keypad(Pointer win, int bf);
		static native int scrollok(Pointer win, int bf);
		static native int scrl(int n);
		static native int move(int y, int x);
		static native int refresh();
		static native int addch(int ch);
		static native int clrtoeol();
		static native int clrtobot();
		static native int beep();
		static native int attroff(int attr);
		static native int attron(int attr);
		static native int attrset(int attr);
		static native int getch();
		static native int has_colors();
		static native int start_color();
		static native int init_pair(short pair, short fg, short bg);
	}

	/** COLOR_PAIR(n): the pair number in the colour bits of an attribute. */
	static int colorPair(int n) {
		// Moves the pair into bits 8-15, so pair 12 gives 0x0C00.
		return (n << 8) & 0xff00;
	}

	/** The pair for curses colours fg and bg (0-7): 1 + fg * 8 + bg. */
	static int pairNumber(int fg, int bg) {
		// Masks each colour to 0-7, so results run from 1 to 64; fg 1 on bg 3 gives 1 + 8 + 3 =
		// 12.
		return 1 + (fg & 7) * 8 + (bg & 7);
	}

	private Pointer stdscr;
	private boolean colors;
	/**
	 * Indexed by pair number 1-64, hence 65 slots; true once init_pair has defined that pair.
	 */
	private final boolean[] pairMade = new boolean[65];
	/**
	 * 0 means no pair has been switched on yet.
	 */
	private int currentPair;

	private static int global(String name) {
		// Reads the C int variable straight from library memory, so LINES and COLS are meaningful
		// only after initscr.
		return C.library.getGlobalVariableAddress(name).getInt(0);
	}

	public int getLines() {
		return global("LINES");
	}

	public int getColumns() {
		return global("COLS");
	}

	public boolean initializescreen() {
		stdscr = C.initscr();
		if (stdscr == null)
			return false;
		// Colour needs both terminal support and a successful start_color; otherwise setColorPair
		// returns false.
		colors = C.has_colors() != 0 && C.start_color() != -1;
		return true;
	}

	/** Draw from now on in curses colours fg on bg. */
	public boolean setColorPair(int fg, int bg) {
		if (!colors)
			return false;
		int n = pairNumber(fg, bg);
		if (!pairMade[n]) {
			if (C.init_pair((short) n, (short) (fg & 7), (short) (bg & 7)) == -1)
				return false;
			pairMade[n] = true;
		}
		// Clears the old pair's bits first, because attron ORs its bits in and would otherwise mix
		// two pairs.
		if (currentPair != 0)
			C.attroff(colorPair(currentPair));
		currentPair = n;
		return C.attron(colorPair(n)) != -1;
	}

	public int raw() {
		return C.raw();
	}

	public int noraw() {
		return C.noraw();
	}

	public int nl() {
		return C.nl();
	}

	public int nonl() {
		return C.nonl();
	}

	public int echo() {
		return C.echo();
	}

	public int noecho() {
		return C.noecho();
	}

	public int cbreak() {
		return C.cbreak();
	}

	public int keypad(boolean bf) {
		return C.keypad(stdscr, bf ? 1 : 0);
	}

	public int scrollok(boolean bf) {
		return C.scrollok(stdscr, bf ? 1 : 0);
	}

	public int endwin() {
		return C.endwin();
	}

	public int move(short row, short col) {
		return C.move(row, col);
	}

	public int refresh() {
		return C.refresh();
	}

	public int scroll() {
		return C.scrl(1);
	}

	public int addch(int ch) {
		return C.addch(ch);
	}

	public int clrtoeol() {
		return C.clrtoeol();
	}

	public int clrtobot() {
		return C.clrtobot();
	}

	public int beep() {
		return C.beep();
	}

	public int attroff(int attrib) {
		return C.attroff(attrib);
	}

	public int attron(int attrib) {
		return C.attron(attrib);
	}

	public int attrset(int attrib) {
		return C.attrset(attrib);
	}

	public int getch() {
		return C.getch();
	}
}
