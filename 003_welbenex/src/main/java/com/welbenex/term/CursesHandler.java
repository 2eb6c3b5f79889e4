/*
 * Drives a text terminal through a CursesInterface object, which the first constructor call loads
 * by reflection from one of two classes tried in turn and then puts into raw, no-echo, keypad
 * mode. The terminal, the cursor position and the keyboard reader are static, so every instance
 * shares one screen and one logical cursor. Output goes through print, which tracks the cursor
 * itself and applies wrap, clip and scroll before each addch. Input flows from the inner keyboard
 * class, which turns getch codes into KeyValue objects, into two line editors: a fixed-width field
 * editor and a free-form editor whose text may span rows.
 */
package com.welbenex.term;

import com.welbenex.ecc.CursesInterface;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;

// Implementation of ScreenHandler backed by a curses library.

public class CursesHandler implements ScreenHandler
{
	/**
	 * Static switch; when true, print, putChar, key reading and both line editors write trace
	 * lines through debug to standard output.
	 */
	public static boolean debugMode= false;
	private static void debug(String s) { System.out.println("CursesHandler: "+s); }

	/**
	 * Shared by every instance and set only by the first successful constructor; later
	 * constructors see it non-null and skip loading and initialisation. end() calls endwin but
	 * leaves the reference in place.
	 */
	private static CursesInterface Term;
	/**
	 * Logical cursor column and row, static like Term; move records them before moving the
	 * terminal cursor, and print, println and the editors read and advance them instead of asking
	 * curses.
	 */
	private static int cursorx, cursory;
	/**
	 * Created only inside the Term==null branch of the constructor, so it exists only once a
	 * terminal has been opened.
	 */
	private static keyboard Keyboard;

	/**
	 * secureChar holds the masking character given to setSecureChar; secureCharSet tells
	 * getSecureChar whether to use it or fall back to the SECURE-CHAR parameter.
	 */
	private char secureChar=' ';
	private boolean secureCharSet=false;

    /**
     * Reset to false at the start of each getString call and set whenever an edit changes the
     * buffer (typing, backspace or delete), so it reports on the most recent input only.
     */
    private boolean dataModified=false;

    public boolean isDataModified() { return dataModified; }

	/**
	 * Passed by the no-argument constructor; the five-argument constructor does not read its name,
	 * colour or size parameters, and screen size always comes from Term.
	 */
	public final static int DEFAULT_LINES=25;
	public final static int DEFAULT_COLUMNS=80;

	boolean clip=false;		// if false, then if we print a line that spills over
							// the end of the line, wrap it onto the next line.
							// if true, then if we print a line that spills over
							// into the next line(s), then just clip it at the
							// end of the current line.

	boolean scroll=false;	// if true, automatically scroll screen up when lines
							// go off the bottom of the screen.

	private int realAttr=0;


	/**
	 * Restores the terminal through endwin when one was opened; a no-op before any successful
	 * construction.
	 */
	public void end() { if(Term!=null) Term.endwin(); }


    /**
     * Delegates to the full constructor with fixed name, colours and default size.
     */
    public CursesHandler() throws Throwable
    {
        this("Console", Color.green, Color.black, DEFAULT_LINES, DEFAULT_COLUMNS);
    }

	/**
	 * Loads and configures the shared terminal only when none exists yet; any failure to load or
	 * open it surfaces as a RuntimeException, so a constructed instance always has a usable Term.
	 */
	public CursesHandler(String name, Color FG, Color BG, int lines, int columns) throws Throwable {
		String interfaceClassName=null;

		// Guarded so that a second instance reuses the already initialised terminal instead of
		// opening it again.
		if(Term==null) {
			try {
				interfaceClassName= "com.welbenex.ecc.NativeCurses";
				// Any failure here, such as the class being absent or its native part failing to
				// load, is swallowed so the next candidate can be tried.
				Term= (CursesInterface)Class.forName(interfaceClassName).newInstance();
			} catch(Throwable t) { }

			// Second candidate, tried only if the first left Term null.
			if(Term==null) {
				try {
					interfaceClassName= "com.welbenex.term.jcurses.jcurses";
					Term= (CursesInterface)Class.forName(interfaceClassName).newInstance();
				} catch(Throwable t) { }
			}

			// Both candidates failed; construction stops here and Term stays null for the next
			// attempt.
			if(Term==null)
				throw new RuntimeException("Could not load any curses implementation");

			// A false return throws inside the try, so both that case and any exception from
			// initializescreen end with the same "Could not open term" message from the catch.
			try {
				if(! Term.initializescreen()) throw new RuntimeException("Could not initialize term");
			} catch(Throwable t) {
				throw new RuntimeException("Could not open term");
			}
			// Raw input, no newline translation, keypad decoding and no echo: the keyboard class
			// depends on keypad mode to receive single codes above 255 for special keys, and the
			// editors draw typed characters themselves because echo is off.
			Term.raw();
			Term.nonl();
			Term.keypad(true);
			Term.noecho();

			// The buffer size is accepted by the keyboard constructor but not stored.
			Keyboard= new keyboard(128);
		}
	}

	/**
	 * Records the position before calling Term.move, so if curses throws, cursorx and cursory
	 * already hold the new values while the method returns false.
	 */
	public boolean move(int y, int x)
	{
		if(Term==null) return false;
		try {
			cursorx= x;
			cursory= y;
			Term.move((short)cursory, (short)cursorx);
			return true;
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * A curses result of -1 or any exception gives false; without a terminal it also returns
	 * false.
	 */
	public boolean refresh()
	{
		if(Term==null) return false;
		try {
            return (Term.refresh() != -1);
		} catch(Exception e) {
			return false;
		}
	}

	/**
	 * Does nothing here; clearScreen still calls it after clearing.
	 */
	public void forceRefresh() { }

	private void scroll() { Term.scroll(); }


	/**
	 * Rejects codes below 32, DEL (127) and 0xFFFF, which is what a char cast of -1 yields; every
	 * other char passes, e.g. 'A' (65) is printable and '\t' (9) is not.
	 */
	public static final boolean isPrintable(char c)
	{
		return (c>=32 && c!=127 && c!=0xFFFF);
	}

	/**
	 * Writes s at the logical cursor one cell at a time, moving the terminal cursor before each
	 * addch and advancing cursorx after it. Returns false only for null; stopping early because of
	 * clip or a full screen without scrolling still returns true, leaving the cursor clamped to
	 * the last column or row.
	 */
	public boolean print(String s)
	{
		boolean result=false;

		if(debugMode) debug("Called print("+s+")");

		if(s==null) return false;

		int n=s.length(), i;
		for(i=0; i<n; i++) {
			char c= s.charAt(i);

			// Printable characters skip all control handling and fall through to the
			// regular-character code below.
			if(isPrintable(c)) {

			} else if(c=='\007') {
				this.beep();
				continue;
			} else if(c=='\t') {
				int j;
				for(j=0; j<8; j++) {
					if(cursorx>=Term.getColumns()) {
						if(clip) {
							cursorx=Term.getColumns()-1;
							return true;
						} else {
							cursorx=0;
							cursory++;
							break;			// go to next regular char
						}
					}
					if(cursory>=Term.getLines()) {
						if(scroll) {
							cursory=Term.getLines()-1;
							this.scroll();
						} else {
							cursory=Term.getLines()-1;
							return true;
						}
					}
					this.move(cursory, cursorx);
					Term.addch(' ');
					cursorx++;
				}
				continue;			// go to next regular char
			} else if(c=='\n') {
				cursory++;
				if(cursory>=Term.getLines()) {
					if(scroll) {
						cursory=Term.getLines()-1;
						this.scroll();
					} else {
						cursory=Term.getLines()-1;
						return true;
					}
				}
				continue;
			} else if(c=='\f') {
				int j;
				for(j=0; j<Term.getLines(); j++) {
					cursory++;
					if(cursory>=Term.getLines()) {
						if(scroll) {
							cursory=Term.getLines()-1;
							this.scroll();
						} else {
							cursory=Term.getLines()-1;
							return true;
						}
					}
				}
				cursorx=0;
				continue;
			} else if(c=='\r') {
				cursorx=0;
				continue;
			} else {				// render as blanks
				c=' ';
			}


			// print regular char---
			if(cursorx>=Term.getColumns()) {
				if(clip) {
					cursorx=Term.getColumns()-1;
					return true;
				} else {
					cursorx=0;
					cursory++;
					// (go on to print the char on the next line)
				}
			}
			// Checked after a possible wrap, so a wrap from the last row either scrolls and writes
			// on the bottom row or ends the print.
			if(cursory>=Term.getLines()) {
				if(scroll) {
					cursory=Term.getLines()-1;
					this.scroll();
				} else {
					cursory=Term.getLines()-1;
					return true;
				}
			}

			this.move(cursory, cursorx);
			// Always true at this point, since unprintables were replaced by a space above; the
			// else branch writes the same space.
			if(isPrintable(c)) {
				Term.addch(c);
			} else {
				Term.addch(' ');
			}
			cursorx++;
		}

		result=true;

		return result;
	}

	/**
	 * After printing, moves to column 0 of the next row; on the last row it scrolls and stays on
	 * the bottom row whatever the scroll flag says.
	 */
	public boolean println(String s)
	{
		this.print(s);

		if(cursory+1>=Term.getLines()) {
			this.scroll();
			this.move(Term.getLines()-1, 0);
			return true;
		} else {
			this.move(cursory+1, 0);
			return true;
		}
	}

	public void clrtoeol() {
		if(Term==null) return;
		Term.clrtoeol();
	}

	public void clrtobot()
	{
		if(Term==null) return;
		Term.clrtobot();
	}

	public void beep()
	{
		if(Term==null) return;
		Term.beep();
	}

	/**
	 * Keeps the local scroll flag, which print consults, in step with curses' own scrollok
	 * setting; without a terminal neither is changed.
	 */
	public void setScrollable(boolean enable)
	{
		if(Term==null) return;
		scroll= enable;
		Term.scrollok(enable);
	}

	/**
	 * Each of the five mode helpers switches one curses attribute on or off using the constant it
	 * passes to attron/attroff; setAttributes and clearAttributes call them.
	 */
	private void blinkMode(boolean enable)
	{
		if(enable)
			Term.attron(0x80000);
		else
			Term.attroff(0x80000);
	}

	private void underlineMode(boolean enable)
	{
		if(enable)
			Term.attron(0x20000);
		else
			Term.attroff(0x20000);
	}

	private void reverseMode(boolean enable)
	{
		if(enable)
			Term.attron(0x40000);
		else
			Term.attroff(0x40000);
	}

	private void highlightMode(boolean enable)
	{
		if(enable)
			Term.attron(0x200000);
		else
			Term.attroff(0x200000);
	}

	private void lowlightMode(boolean enable)
	{
		if(enable)
			Term.attron(0x100000);
		else
			Term.attroff(0x100000);
	}

	/**
	 * Returns -1 when no terminal exists, which makes clearScreen's row loop run zero times.
	 */
	public int getLines()
	{
		if(Term==null)
			return -1;
		else
			return Term.getLines();
	}

	public int getColumns()
	{
		if(Term==null)
			return -1;
		else
			return Term.getColumns();
	}

	/**
	 * Translates the caller's attribute bits into curses calls: every flag is set explicitly on or
	 * off, so attributes missing from bits are cleared rather than left over. The raw bits are
	 * stored so getAttributes returns them in the caller's encoding.
	 */
	public void setAttributes(int bits, int color_index, int reserved)
	{
		if(Term==null) return;

		this.realAttr= bits;

		if((bits & 0x2000) !=0) underlineMode(true); else underlineMode(false);
		if((bits & 0x1000) !=0) reverseMode(true); else reverseMode(false);
		if((bits & 0x400) !=0) highlightMode(true); else highlightMode(false);
		if((bits & 0x800) !=0) lowlightMode(true); else lowlightMode(false);
		if((bits & 0x80) !=0) blinkMode(true); else blinkMode(false);

		// A colour pair is set only when both indexes are given; -1 in either leaves the current
		// colours.
		if(color_index==-1 || reserved==-1) { } else {
			Term.setColorPair(mapCursesColor(color_index), mapCursesColor(reserved));
		}
	}

	// maps a palette index (0-15, the high colours as their low ones) to the curses colour:
	// blue 1 and red 4 swap, as do cyan 3 and brown/yellow 6
	private int mapCursesColor(int ega_colorid)
	{
		// Only the low three bits count, so e.g. 9 becomes 1 and then 4, 14 becomes 6 and then 3,
		// while 2 stays 2.
		int term_colorid= ega_colorid & 7;
		switch(term_colorid) {
		case 1:
			term_colorid= 4;
			break;
		case 4:
			term_colorid= 1;
			break;
		case 3:
			term_colorid= 6;
			break;
		case 6:
			term_colorid= 3;
			break;
		default:
			break;
		}
		return term_colorid;
	}

	/**
	 * Switches every attribute mode off and zeroes the stored bits; colours are not touched.
	 */
	public void clearAttributes()
	{
		if(Term==null) return;

		this.realAttr= 0;

		underlineMode(false);
		reverseMode(false);
		highlightMode(false);
		lowlightMode(false);
		blinkMode(false);
	}

	/**
	 * Returns the bits last given to setAttributes, or 0 after clearAttributes or without a
	 * terminal.
	 */
	public int getAttributes()
	{
		if(Term==null) return 0; else return this.realAttr;
	}

	public int getFG() { return -1; }
	public int getBG() { return -1; }

	/**
	 * Passes the indexes to setColorPair without mapCursesColor, unlike setAttributes; without a
	 * terminal it reports success.
	 */
	public boolean setDefaultColors(int fgcolor, int bgcolor) { if(Term==null) return true; return Term.setColorPair(fgcolor, bgcolor); }

	public boolean setDefaultColors(Color FG, Color BG) { return true; }

	public boolean setScreenResolution(int x, int y)
	{
	    return false;
	}

	public boolean setFontSize(int s) { return false; }

    public void showCursor() { if(Term==null) return; }
	public void hideCursor() { if(Term==null) return; }

	/**
	 * Return the logical cursor this class tracks, not a value read from curses.
	 */
	public int getCursorX() { return cursorx; }
	public int getCursorY() { return cursory; }

	/**
	 * Writes at the terminal's current position without moving or advancing cursorx, so callers
	 * move first and step the cursor themselves. Returns false and writes nothing when the logical
	 * cursor lies outside the screen; unprintables are drawn as a space.
	 */
	private boolean putChar(char c)
	{
		if(debugMode) debug("Called putChar("+c+")");
		if(cursorx<Term.getColumns() && cursory<Term.getLines()) {
			if(!isPrintable(c)) c=' ';
			Term.addch(c);
			return true;
		}
		return false;
	}



	// Reads single keystrokes from curses and maps them to key values.

	class keyboard
	{

		/**
		 * The buffer size is not kept; reading goes straight to Term.getch each time.
		 */
		public keyboard(int bufferSize)
		{
		}

		/**
		 * Has no effect; callers invoke it before reading but no input is buffered here.
		 */
		public void clearBuffer() { }

        /**
         * Blocks until getch yields a recognised key and returns it as a KeyValue. Codes above 255
         * are special keys mapped through the first switch; lower codes either map to a control
         * key or, if printable, become the key character. Any unmatched code, including -1 which
         * the char cast turns into 0xFFFF, restarts the loop, so the caller never sees an unknown
         * key.
         */
        public KeyValue getChar()
		{
			KeyValue retnKey= null;
			char c;

			while(true)
			{
                // A fresh object each pass keeps settings from a skipped code from leaking into
                // the returned key.
                retnKey= new KeyValue();
				c= (char)Term.getch();

				if(debugMode) debug("key typed: "+c+"  value="+(int)c);

				if(c>255) {
					switch(c) {
						// arrows, home, backspace
						case 0x102: retnKey.setKeyCode(KeyEvent.VK_DOWN); break;
						case 0x103: retnKey.setKeyCode(KeyEvent.VK_UP); break;
						case 0x104: retnKey.setKeyCode(KeyEvent.VK_LEFT); break;
						case 0x105: retnKey.setKeyCode(KeyEvent.VK_RIGHT); break;
						case 0x106: retnKey.setKeyCode(KeyEvent.VK_HOME); break;
						case 0x107: retnKey.setKeyCode(KeyEvent.VK_BACK_SPACE); break;

						// function keys F1-F12
						case 0x109: retnKey.setKeyCode(KeyEvent.VK_F1); break;
						case 0x10a: retnKey.setKeyCode(KeyEvent.VK_F2); break;
						case 0x10b: retnKey.setKeyCode(KeyEvent.VK_F3); break;
						case 0x10c: retnKey.setKeyCode(KeyEvent.VK_F4); break;
						case 0x10d: retnKey.setKeyCode(KeyEvent.VK_F5); break;
						case 0x10e: retnKey.setKeyCode(KeyEvent.VK_F6); break;
						case 0x10f: retnKey.setKeyCode(KeyEvent.VK_F7); break;
						case 0x110: retnKey.setKeyCode(KeyEvent.VK_F8); break;
						case 0x111: retnKey.setKeyCode(KeyEvent.VK_F9); break;
						case 0x112: retnKey.setKeyCode(KeyEvent.VK_F10); break;
						case 0x113: retnKey.setKeyCode(KeyEvent.VK_F11); break;
						case 0x114: retnKey.setKeyCode(KeyEvent.VK_F12); break;

						// function keys F1-F12 with modifiers
						case 0x115: retnKey.setKeyCode(KeyEvent.VK_F1); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x116: retnKey.setKeyCode(KeyEvent.VK_F2); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x117: retnKey.setKeyCode(KeyEvent.VK_F3); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x118: retnKey.setKeyCode(KeyEvent.VK_F4); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x119: retnKey.setKeyCode(KeyEvent.VK_F5); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x11a: retnKey.setKeyCode(KeyEvent.VK_F6); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x11b: retnKey.setKeyCode(KeyEvent.VK_F7); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x11c: retnKey.setKeyCode(KeyEvent.VK_F8); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x11d: retnKey.setKeyCode(KeyEvent.VK_F9); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x11e: retnKey.setKeyCode(KeyEvent.VK_F10); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x11f: retnKey.setKeyCode(KeyEvent.VK_F11); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x120: retnKey.setKeyCode(KeyEvent.VK_F12); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;

						case 0x121: retnKey.setKeyCode(KeyEvent.VK_F1); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x122: retnKey.setKeyCode(KeyEvent.VK_F2); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x123: retnKey.setKeyCode(KeyEvent.VK_F3); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x124: retnKey.setKeyCode(KeyEvent.VK_F4); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x125: retnKey.setKeyCode(KeyEvent.VK_F5); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x126: retnKey.setKeyCode(KeyEvent.VK_F6); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x127: retnKey.setKeyCode(KeyEvent.VK_F7); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x128: retnKey.setKeyCode(KeyEvent.VK_F8); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x129: retnKey.setKeyCode(KeyEvent.VK_F9); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x12a: retnKey.setKeyCode(KeyEvent.VK_F10); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x12b: retnKey.setKeyCode(KeyEvent.VK_F11); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x12c: retnKey.setKeyCode(KeyEvent.VK_F12); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;

						case 0x12d: retnKey.setKeyCode(KeyEvent.VK_F1); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x12e: retnKey.setKeyCode(KeyEvent.VK_F2); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x12f: retnKey.setKeyCode(KeyEvent.VK_F3); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x130: retnKey.setKeyCode(KeyEvent.VK_F4); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x131: retnKey.setKeyCode(KeyEvent.VK_F5); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x132: retnKey.setKeyCode(KeyEvent.VK_F6); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x133: retnKey.setKeyCode(KeyEvent.VK_F7); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x134: retnKey.setKeyCode(KeyEvent.VK_F8); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x135: retnKey.setKeyCode(KeyEvent.VK_F9); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x136: retnKey.setKeyCode(KeyEvent.VK_F10); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x137: retnKey.setKeyCode(KeyEvent.VK_F11); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x138: retnKey.setKeyCode(KeyEvent.VK_F12); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;

						// editing and other special keys
						case 0x14a: retnKey.setKeyCode(KeyEvent.VK_DELETE); break;
						case 0x14b: retnKey.setKeyCode(KeyEvent.VK_INSERT); break;
						case 0x14c: retnKey.setKeyCode(KeyEvent.VK_INSERT); break;
						case 0x14d: retnKey.setKeyCode(KeyEvent.VK_CLEAR); break;
						// Besides the key code this sets the key character to '\r', which the
						// free-form getString also maps to Enter.
						case 0x157: retnKey.setKeyCode(KeyEvent.VK_ENTER); retnKey.setKeyChar('\r'); break;
						case 0x15a: retnKey.setKeyCode(KeyEvent.VK_PRINTSCREEN); break;
						case 0x161: retnKey.setKeyCode(KeyEvent.VK_TAB); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x163: retnKey.setKeyCode(KeyEvent.VK_CANCEL); break;
						case 0x166: retnKey.setKeyCode(KeyEvent.VK_C); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x168: retnKey.setKeyCode(KeyEvent.VK_END); break;
						case 0x16a: retnKey.setKeyCode(KeyEvent.VK_F); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x16b: retnKey.setKeyCode(KeyEvent.VK_HELP); break;
						case 0x16f: retnKey.setKeyCode(KeyEvent.VK_TAB); break;
						case 0x170: retnKey.setKeyCode(KeyEvent.VK_O); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x172: retnKey.setKeyCode(KeyEvent.VK_TAB); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x173: retnKey.setKeyCode(KeyEvent.VK_Y); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x179: retnKey.setKeyCode(KeyEvent.VK_S); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x17b: retnKey.setKeyCode(KeyEvent.VK_CANCEL); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x17d: retnKey.setKeyCode(KeyEvent.VK_C); retnKey.setKeyModifier(3); break;
						case 0x17f: retnKey.setKeyCode(KeyEvent.VK_DELETE); break;
						case 0x182: retnKey.setKeyCode(KeyEvent.VK_END); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x185: retnKey.setKeyCode(KeyEvent.VK_F); retnKey.setKeyModifier(3); break;
						case 0x186: retnKey.setKeyCode(KeyEvent.VK_HELP); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x187: retnKey.setKeyCode(KeyEvent.VK_HOME); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x189: retnKey.setKeyCode(KeyEvent.VK_LEFT); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x18c: retnKey.setKeyCode(KeyEvent.VK_END); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x18e: retnKey.setKeyCode(KeyEvent.VK_HOME); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x18f: retnKey.setKeyCode(KeyEvent.VK_PRINTSCREEN); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x190: retnKey.setKeyCode(KeyEvent.VK_Y); retnKey.setKeyModifier(3); break;
						case 0x192: retnKey.setKeyCode(KeyEvent.VK_RIGHT); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x194: retnKey.setKeyCode(KeyEvent.VK_S); retnKey.setKeyModifier(3); break;
						case 0x196: retnKey.setKeyCode(KeyEvent.VK_Z); retnKey.setKeyModifier(3); break;
						case 0x198: retnKey.setKeyCode(KeyEvent.VK_Z); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;

						// letters A-Z with modifier
						case 0x1a1: retnKey.setKeyCode(KeyEvent.VK_A); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1a2: retnKey.setKeyCode(KeyEvent.VK_B); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1a3: retnKey.setKeyCode(KeyEvent.VK_C); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1a4: retnKey.setKeyCode(KeyEvent.VK_D); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1a5: retnKey.setKeyCode(KeyEvent.VK_E); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1a6: retnKey.setKeyCode(KeyEvent.VK_F); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1a7: retnKey.setKeyCode(KeyEvent.VK_G); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1a8: retnKey.setKeyCode(KeyEvent.VK_H); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1a9: retnKey.setKeyCode(KeyEvent.VK_I); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1aa: retnKey.setKeyCode(KeyEvent.VK_J); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ab: retnKey.setKeyCode(KeyEvent.VK_K); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ac: retnKey.setKeyCode(KeyEvent.VK_L); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ad: retnKey.setKeyCode(KeyEvent.VK_M); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ae: retnKey.setKeyCode(KeyEvent.VK_N); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1af: retnKey.setKeyCode(KeyEvent.VK_O); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b0: retnKey.setKeyCode(KeyEvent.VK_P); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b1: retnKey.setKeyCode(KeyEvent.VK_Q); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b2: retnKey.setKeyCode(KeyEvent.VK_R); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b3: retnKey.setKeyCode(KeyEvent.VK_S); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b4: retnKey.setKeyCode(KeyEvent.VK_T); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b5: retnKey.setKeyCode(KeyEvent.VK_U); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b6: retnKey.setKeyCode(KeyEvent.VK_V); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b7: retnKey.setKeyCode(KeyEvent.VK_W); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b8: retnKey.setKeyCode(KeyEvent.VK_X); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1b9: retnKey.setKeyCode(KeyEvent.VK_Y); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ba: retnKey.setKeyCode(KeyEvent.VK_Z); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;

						case 0x1bb: retnKey.setKeyCode(KeyEvent.VK_LEFT); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1bc: retnKey.setKeyCode(KeyEvent.VK_RIGHT); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1bd: retnKey.setKeyCode(KeyEvent.VK_PAGE_UP); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1be: retnKey.setKeyCode(KeyEvent.VK_PAGE_DOWN); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1bf: retnKey.setKeyCode(KeyEvent.VK_HOME); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1c0: retnKey.setKeyCode(KeyEvent.VK_END); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1dd: retnKey.setKeyCode(KeyEvent.VK_INSERT); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1de: retnKey.setKeyCode(KeyEvent.VK_DELETE); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1df: retnKey.setKeyCode(KeyEvent.VK_INSERT); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1e0: retnKey.setKeyCode(KeyEvent.VK_UP); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1e1: retnKey.setKeyCode(KeyEvent.VK_DOWN); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1e2: retnKey.setKeyCode(KeyEvent.VK_TAB); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1e3: retnKey.setKeyCode(KeyEvent.VK_TAB); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1e4: retnKey.setKeyCode(KeyEvent.VK_MINUS); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1e5: retnKey.setKeyCode(KeyEvent.VK_EQUALS); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1e6: retnKey.setKeyCode(KeyEvent.VK_HOME); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1e7: retnKey.setKeyCode(KeyEvent.VK_PAGE_UP); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1e8: retnKey.setKeyCode(KeyEvent.VK_PAGE_DOWN); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1e9: retnKey.setKeyCode(KeyEvent.VK_END); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ea: retnKey.setKeyCode(KeyEvent.VK_UP); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1eb: retnKey.setKeyCode(KeyEvent.VK_DOWN); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ec: retnKey.setKeyCode(KeyEvent.VK_RIGHT); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ed: retnKey.setKeyCode(KeyEvent.VK_LEFT); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ee: retnKey.setKeyCode(KeyEvent.VK_ENTER); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1ef: retnKey.setKeyCode(KeyEvent.VK_ESCAPE); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1f1: retnKey.setKeyCode(KeyEvent.VK_OPEN_BRACKET); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1f2: retnKey.setKeyCode(KeyEvent.VK_CLOSE_BRACKET); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1f3: retnKey.setKeyCode(KeyEvent.VK_SEMICOLON); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x1f5: retnKey.setKeyCode(KeyEvent.VK_COMMA); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;

						// numeric keypad with modifiers
						case 0x1fa: retnKey.setKeyCode(KeyEvent.VK_NUMPAD0); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1fb: retnKey.setKeyCode(KeyEvent.VK_NUMPAD0); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1fc: retnKey.setKeyCode(KeyEvent.VK_NUMPAD1); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1fd: retnKey.setKeyCode(KeyEvent.VK_NUMPAD2); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1fe: retnKey.setKeyCode(KeyEvent.VK_NUMPAD3); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x1ff: retnKey.setKeyCode(KeyEvent.VK_NUMPAD4); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x200: retnKey.setKeyCode(KeyEvent.VK_NUMPAD5); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x201: retnKey.setKeyCode(KeyEvent.VK_NUMPAD6); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x202: retnKey.setKeyCode(KeyEvent.VK_NUMPAD7); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x203: retnKey.setKeyCode(KeyEvent.VK_NUMPAD8); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x204: retnKey.setKeyCode(KeyEvent.VK_NUMPAD9); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x205: retnKey.setKeyCode(KeyEvent.VK_NUMPAD0); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x206: retnKey.setKeyCode(KeyEvent.VK_NUMPAD1); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x207: retnKey.setKeyCode(KeyEvent.VK_NUMPAD2); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x208: retnKey.setKeyCode(KeyEvent.VK_NUMPAD3); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x209: retnKey.setKeyCode(KeyEvent.VK_NUMPAD4); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x20a: retnKey.setKeyCode(KeyEvent.VK_NUMPAD5); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x20b: retnKey.setKeyCode(KeyEvent.VK_NUMPAD6); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x20c: retnKey.setKeyCode(KeyEvent.VK_NUMPAD7); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x20d: retnKey.setKeyCode(KeyEvent.VK_NUMPAD8); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x20e: retnKey.setKeyCode(KeyEvent.VK_NUMPAD9); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;

						case 0x211: retnKey.setKeyCode(KeyEvent.VK_ENTER); retnKey.setKeyModifier(KeyValue.CTRL_MODIFIER); break;
						case 0x223: retnKey.setKeyCode(KeyEvent.VK_UP); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;
						case 0x224: retnKey.setKeyCode(KeyEvent.VK_DOWN); retnKey.setKeyModifier(KeyValue.SHIFT_MODIFIER); break;

						// digits 0-9 with modifier
						case 0x225: retnKey.setKeyCode(KeyEvent.VK_0); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x226: retnKey.setKeyCode(KeyEvent.VK_1); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x227: retnKey.setKeyCode(KeyEvent.VK_2); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x228: retnKey.setKeyCode(KeyEvent.VK_3); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x229: retnKey.setKeyCode(KeyEvent.VK_4); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x22a: retnKey.setKeyCode(KeyEvent.VK_5); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x22b: retnKey.setKeyCode(KeyEvent.VK_6); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x22c: retnKey.setKeyCode(KeyEvent.VK_7); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x22d: retnKey.setKeyCode(KeyEvent.VK_8); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;
						case 0x22e: retnKey.setKeyCode(KeyEvent.VK_9); retnKey.setKeyModifier(KeyValue.ALT_MODIFIER); break;

						// Special codes not listed above are dropped and another key is read.
						default:
							continue;		// unknown key, wait for another one
					}

				} else {
					switch(c) {
						case 8: retnKey.setKeyCode(KeyEvent.VK_BACK_SPACE); break;
						case 9: retnKey.setKeyCode(KeyEvent.VK_TAB); break;
						// Only this control key keeps its character as well as its code.
						case 13: retnKey.setKeyChar(c); retnKey.setKeyCode(KeyEvent.VK_ENTER); break;
						case 27: retnKey.setKeyCode(KeyEvent.VK_ESCAPE); break;
						case 127: retnKey.setKeyCode(KeyEvent.VK_DELETE); break;

						default:
							// Printable codes, including 128-255, are returned as characters with
							// no key code set here.
							if(isPrintable(c)) {
								retnKey.setKeyChar(c);
								break;
							} else {
								continue;		// let them type another key, this one is bogus
							}
					}
				}

				return retnKey;
			}		// end of loop to get key
		}		// end of 'getChar'

	}		// end of 'keyboard' class



	/**
	 * Once called, the explicit character overrides the parameter lookup for this instance.
	 */
	public void setSecureChar(char c) { this.secureChar= c; this.secureCharSet=true; }
	/**
	 * Uses the explicit character if one was set; otherwise looks up SECURE-CHAR on every call,
	 * using it only when it is exactly one character, and defaults to '*'.
	 */
	public char getSecureChar()
	{
		if(secureCharSet) {
			return this.secureChar;
		} else {
			String sc=Utilities.getParameter("SECURE-CHAR");
			if(sc!=null && sc.length()==1)
				return sc.charAt(0);
			else
				return '*';
		}
	}

	/**
	 * Returns a copy of the same length with each unprintable character replaced by a space, so
	 * positions in the field still line up with screen columns.
	 */
	private static final String makePrintable(String inputString)
	{
		int length = inputString.length();
		StringBuffer buffer = new StringBuffer(inputString);
		for (int i = 0; i < length; i++)
			if (!isPrintable(buffer.charAt(i)))
				buffer.setCharAt(i, ' ');
		return buffer.toString();
	}




	// Getting a string at the current cursor position, with
	// support for traversing in/out of and searching for key
	// val codes, auto-return, lots of stuff.

	private boolean insertMode;
	/**
	 * Set to the terminatorList key that ended the last field edit, otherwise null; reset at the
	 * start of each getString.
	 */
	private KeyValue terminator;
	public KeyValue getTerminator() { return terminator; }
	/**
	 * Set to the navigation key (Tab, Shift+Tab, Up, Down, Ctrl+Home, Ctrl+End) that left the last
	 * field edit; stays null when the edit ends by terminator or auto-return.
	 */
	private KeyValue exitKey;
	public KeyValue getExitKey() { return exitKey; }

    /**
     * Reads one key directly, for callers outside the line editors.
     */
    public KeyValue getChar()
    {
        Keyboard.clearBuffer();
        return Keyboard.getChar();
    }

	/**
	 * Cursor of the free-form editor and its helpers; the ten-argument getString declares locals
	 * with the same names and leaves these fields untouched.
	 */
	private int cx=0;
	private int cy=0;

	/**
	 * Edits a fixed-width field in place on the current row and returns its contents, always as
	 * long as the field and padded with spaces. The field starts cursorOffset cells left of the
	 * cursor and its width comes from inputText, truncated at the right edge. Navigation keys and
	 * terminatorList keys end the edit and are recorded in exitKey or terminator. Returns null
	 * when there is no terminal or inputText is null or empty.
	 */
	public String getString(String inputText, boolean autoReturn, boolean secure, KeyValue []
		terminatorList, int cursorOffset, boolean newLine, char blankChar, String validChars, boolean translateUpper,
		String validTerminatorRegExpr)
	{
		if(Term==null) return null;

        if (inputText == null || inputText.length() == 0)
                return null;

        dataModified = false;

		showCursor();

		terminator= null;
		exitKey= null;

		Keyboard.clearBuffer();

		// The field is sized and edited from this printable copy, so control characters in
		// inputText become blanks in the result.
		String tmp = makePrintable(inputText);

		int cy= this.getCursorY();
		int cx= this.getCursorX();

		if(debugMode) debug("cx="+cx+", cy="+cy);

		move(cy, cx);

		refresh();

		// E.g. cursor at column 10, cursorOffset 3 and an 8-character text give a field from
		// column 7 to 14 with the cursor starting at index 3.
		int startCursorPos= cx-cursorOffset;
		int endCursorPos= startCursorPos + (tmp.length() - 1);
		// E.g. on 80 columns, a field starting at 75 with 10 characters would end at 84; it is
		// clamped to 79 and the text cut to its first 5 characters.
		if (endCursorPos >= Term.getColumns())
		{
			endCursorPos = Term.getColumns() - 1;
			tmp = tmp.substring(0, endCursorPos-startCursorPos+1);
		}

		StringBuffer temp = new StringBuffer(tmp);
		KeyValue key = null;
		int pos=0, actualEnd=-1;

        char ch_secureChar= this.getSecureChar();
		while (true)
		{
			int x, y;
			char ch;

			// actualEnd is the index of the last non-space stored character, or -1 when the field
			// is blank; shifts use it to decide whether a masked cell shows secureChar or a blank.
			if (secure)
			{
				for (pos=temp.length()-1; pos>=0; pos--)
				{
					if (temp.charAt(pos) != ' ') break;
				}
				actualEnd = pos;
			}
			key = Keyboard.getChar();
			if(debugMode) debug("key: "+key);

			// Only Shift+Tab, Ctrl+Home and Ctrl+End leave the field; other modified keys fall
			// through to terminator matching and character entry below.
			if(key.getKeyModifier()!=0) {
				if(key.getKeyModifier()==KeyValue.SHIFT_MODIFIER) {
					if (key.getKeyCode() == KeyEvent.VK_TAB)
					{
						exitKey = key;
						hideCursor();
						if (newLine) println("");
						return temp.toString();
					}
				} else if(key.getKeyModifier()==KeyValue.CTRL_MODIFIER) {
					if (key.getKeyCode() == KeyEvent.VK_HOME)
					{
						exitKey = key;
						hideCursor();
						if (newLine) println("");
						return temp.toString();
					}
					if (key.getKeyCode() == KeyEvent.VK_END)
					{
						exitKey = key;
						hideCursor();
						if (newLine) println("");
						return temp.toString();
					}
				}
			} else {
				// insertMode is a field, so the mode chosen in one edit carries over to the next
				// call.
				if (key.getKeyCode() == KeyEvent.VK_INSERT)	 // insert-char key
				{
					insertMode = !insertMode;
					if (insertMode)
						setCursorType(1);
					else
						setCursorType(0);
					continue;
				}
				// Tab, Up and Down leave the field unchanged from the current contents, recording
				// the key in exitKey.
				if (key.getKeyCode() == KeyEvent.VK_TAB)
				{
					exitKey = key;
					hideCursor();
					if (newLine) println("");
					return temp.toString();
				}
				if (key.getKeyCode() == KeyEvent.VK_UP)
				{
					exitKey = key;
					hideCursor();
					if (newLine) println("");
					return temp.toString();
				}
				if (key.getKeyCode() == KeyEvent.VK_DOWN)
				{
					exitKey = key;
					hideCursor();
					if (newLine) println("");
					return temp.toString();
				}
				// Moves to the first cell of the field; nothing in the buffer changes.
				if (key.getKeyCode() == KeyEvent.VK_HOME)
				{
	 				x = startCursorPos;
					y = cy;
					cx = x;
					cy = y;
					move(y , x);
					refresh();
					continue;
				}
				// Places the cursor just after the last non-space character, e.g. "ab   " gives
				// index 2. Because the scan stops at index 1, a field whose only text is at index
				// 0 puts the cursor at the start, not after it.
				if (key.getKeyCode() == KeyEvent.VK_END)
				{
					for (pos=temp.length()-1; pos>0; pos--)
						if (temp.charAt(pos) != ' ') break;
					if (pos!=0) x = startCursorPos + pos + 1;
					else x = startCursorPos;
					if (x > endCursorPos) x = endCursorPos;
					y = cy;
					cx = x;
					cy = y;
					move(y , x);
					refresh();
					continue;
				}
				// At the last cell, Right ends the edit only when autoReturn is set, and then
				// exitKey stays null.
				if (key.getKeyCode() == KeyEvent.VK_RIGHT)
				{
					if (cx < endCursorPos)
					{
						x = cx + 1;
						y = cy;
						cx = x;
						cy = y;
						move(y , x);
						refresh();
						continue;
					}
					else if (autoReturn)
					{
						hideCursor();
						if (newLine) println("");
						return temp.toString();
					}
					else continue;
				}
				if (key.getKeyCode() == KeyEvent.VK_LEFT)
				{
					if (cx > startCursorPos)
					{
						x = cx - 1;
						y = cy;
						cx = x;
						cy = y;
						move(y , x);
						refresh();
						continue;
					}
					else continue;
				}
				// Shifts every character after the deleted one left by one, redrawing each cell,
				// then blanks the last cell. E.g. "abc  " with the cursor at index 2 becomes "ac
				// " with the cursor at index 1.
				if (key.getKeyCode() == KeyEvent.VK_BACK_SPACE)
				{
					if (cx > startCursorPos)
					{
						x = cx - 1;
						y = cy;
						int pos1 = x - startCursorPos;
						int end = endCursorPos - startCursorPos;
						cx = x;
						cy = y;
						move(y , x);
						for (pos=pos1; pos<end; pos++)
						{
							move(y , pos + startCursorPos);
							if (!secure) ch = temp.charAt(pos+1);
							else if ((pos+1)<=actualEnd) ch = ch_secureChar;
							else ch = ' ';
							// Stored blanks are shown as blankChar, while the buffer itself keeps
							// spaces.
							if (ch == ' ') ch = blankChar;
							putChar(ch);
							temp.setCharAt(pos, temp.charAt(pos+1));
						}
						move(y, end+startCursorPos);
						putChar(blankChar);
						move(y, x);
						if (end >= 0) temp.setCharAt(end, ' ');
						dataModified =true;
						refresh();
						continue;
					}
					else continue;
				}
				// Same shift as backspace but starting at the cursor cell, which stays put; at the
				// last cell only that cell is blanked.
				if (key.getKeyCode() == KeyEvent.VK_DELETE)
				{
					if(debugMode) debug("hit del");
					int pos1 = cx - startCursorPos;
					int end = endCursorPos - startCursorPos;
					for (pos=pos1; pos<end; pos++)
					{
						move(cy, pos + startCursorPos);
						if (!secure) ch = temp.charAt(pos+1);
						else if ((pos+1)<=actualEnd) ch = ch_secureChar;
						else ch = ' ';
						if (ch == ' ') ch = blankChar;
						putChar(ch);
						temp.setCharAt(pos, temp.charAt(pos+1));
					}
					move(cy, end+startCursorPos);
					putChar(blankChar);
					move(cy, cx);
					if (end >= 0) temp.setCharAt(end, ' ');
					dataModified = true;
					refresh();
					continue;
				}
			}

			if(debugMode) debug("char hit..");
				// Terminators are checked before character entry, so a printable key listed in
				// terminatorList ends the edit instead of being typed.
				if (terminatorList != null)
				{
					if(debugMode) debug("term length: "+terminatorList.length);
					for (int j=0; j<terminatorList.length; j++)
					{
						if(debugMode && terminatorList[j]==null) debug("PROBLEM!");
						if (key.equals(terminatorList[j]))
						{
							terminator = key;
							hideCursor();
							if (newLine) println("");
							return temp.toString();
						}
					}
				}

				if(debugMode) debug("getting keychar..");
				ch = key.getKeyChar();
				if(debugMode) debug("keychar="+ch);

				boolean isPrintableChar = isPrintable(ch);

				if (ch == '\uffff' || !isPrintableChar) continue;		// skip undefined or unprintable chars

				// Conversion happens before validation, so with translateUpper validChars must
				// contain the upper-case letters.
				if (translateUpper) ch = Character.toUpperCase(ch);

				// Characters outside validChars beep and are discarded without moving the cursor.
				if (validChars != null && validChars.indexOf(ch)<0)
				{
					beep();
					continue;
				}

				if(debugMode) debug("Calling putChar(c)");

				// In insert mode the key is refused when the last cell holds a non-space, so
				// typing never pushes text off the field's end; otherwise characters from the
				// cursor to the end move right by one.
				if (insertMode)
				{
					int pos1 = cx - startCursorPos;
					int end = endCursorPos - startCursorPos;
					if (end >= 0 && temp.charAt(end) != ' ') continue;
					for (pos=end; pos>pos1; pos--)
					{
						move(cy, pos + startCursorPos);
						if (!secure) putChar(temp.charAt(pos-1));
						else if ((pos-1)<=actualEnd) putChar(ch_secureChar);
						else putChar(' ');
						temp.setCharAt(pos, temp.charAt(pos-1));
					}
					move(cy, cx);
				}
				if (secure)
					putChar(ch_secureChar);
				else
					putChar(ch);

				// Stores the real character even in secure mode; only the screen shows the mask.
				temp.setCharAt(cx-startCursorPos, ch);
				dataModified = true;
				refresh();
			// After typing in the last cell the cursor stays there, and autoReturn ends the edit
			// at once.
			if (cx < endCursorPos)
			{
				x = cx + 1;
				y = cy;
				cx = x;
				cy = y;
				move(y , x);
				continue;
			}
			if (autoReturn)
			{
				hideCursor();
				if (newLine) println("");
				return temp.toString();
			}
			move(cy, cx);
			refresh();
		}
	}


	// Cursor control for ongoing getString() call

	private void cursorback()
	{
		cx--;
		if (cx < 0)
		{
			cx = Term.getColumns() - 1;
			cy--;
		}
		move(cy, cx);
	}

	/**
	 * Steps forward one cell, wrapping to the next row. At the bottom it scrolls and moves the
	 * start anchor up a row; once the anchor would go above row 0, the text shown there advances
	 * by the cells its row held, e.g. 70 on 80 columns with startx 10, and the anchor resets to
	 * the top-left cell.
	 */
	private void cursorforward()
	{
		cx++;
		if (cx >= Term.getColumns())
		{
			cx = 0;
			cy++;
			if (cy >= Term.getLines())
			{
				scroll();
				cy = Term.getLines() - 1;
				starty--; startsc -= Term.getColumns();
				if (starty < 0)
				{
					startpos += Term.getColumns() - startx;
					startsc = 0;
					startx = 0;
					starty = 0;
				}
			}
		}
		move(cy, cx);
	}

	/**
	 * Saved editor cursor, used around the shifting loops so the cursor returns to the edit point.
	 */
	private int sx=0, sy=0;

	private void cursorsave()
	{
		sx = cx;
		sy = cy;
	}

	private void cursorrestore()
	{
		cx = sx;
		cy = sy;
		move(cy, cx);
	}

	private void cursorupdate() {}

	// writes a char at the cursor and stores it in the text buffer,
	// appending when the position is just past the end
	private void updateChar(int pos, char c)
	{
		putChar(c);
		if (pos == text.length())
		{
			text.append(c);
			endpos++;
		}
		else
			text.setCharAt(pos, c);
	}

	// moves the cursor to the screen cell of the given text position
	private void cursormove(int pos)
	{
		cy = (int)((float)(pos - startpos + startsc) / Term.getColumns());
		cx = pos - startpos + startsc - cy * Term.getColumns();
		if (cy >= Term.getLines())
		{
			cy = Term.getLines() - 1;
			scroll();
			starty--; startsc -= Term.getColumns();
			if (starty < 0)
			{
				startpos += Term.getColumns() - startx;
				startsc = 0;
				startx = 0;
				starty = 0;
			}
		}
		move(cy, cx);
	}


	public Container getPanelForWindow() { return null; }

	public void addActionListener(ActionListener a) { }
	public void removeActionListener(ActionListener a) { }

	private void setCursorType(int __cursorType)
	{
	}
	/**
	 * startpos is the text index shown at the anchor cell (startx, starty), startsc that cell's
	 * linear index, curpos the cursor's text index, and endpos the last text index, -1 when empty.
	 */
	private int startpos, startx, starty, startsc, curpos, endpos=-1;

	private StringBuffer text=null;


	public int getCellWidth() { return -1; }
	public void setCellWidth(int i) { }
	public int getCellHeight() { return -1; }
	public void setCellHeight(int i) { }
	public Font getFont() { return null; }
	public void setFont(Font f) { }

	/**
	 * Clears row by row from column 0 and homes the cursor; without a terminal the row count is -1
	 * and only the failed move remains.
	 */
	public void clearScreen()
	{
		for (int i=0; i<getLines(); i++)
		{
			move(i, 0);
			clrtoeol();
		}
		move(0, 0);
		forceRefresh();
	}

	public void setFG(Color c) { }
	public void setBG(Color c) { }
	public void setFG(int c) { }
	public void setBG(int c) { }
	public int getDefaultFG() { return -1; }
	public int getDefaultBG() { return -1; }

	public void setGetStringTimeout(long millis) { }
	public void forceGetStringTimeout() { }
	public boolean isGetStringTimeout() { return false; }


	// Free-form line input at the current cursor position, ended by Enter.
	public String getString() {
		dataModified = false;
		showCursor();
		terminator= null;
		exitKey= null;
		Keyboard.clearBuffer();

		cy= this.getCursorY();
		cx= this.getCursorX();
		if(debugMode) debug("cx="+cx+", cy="+cy);
		move(cy, cx);

		// The text starts empty at the current cell, so startsc is that cell's linear index, e.g.
		// column 5, row 2 on 80 columns gives 165.
		startpos= 0;
		startx= cx;
		starty= cy;
		startsc= startx + starty*Term.getColumns();
		curpos= 0;
		endpos= -1;
		text= new StringBuffer();

		while (true)
		{
			KeyValue key= Keyboard.getChar();
			if(debugMode) debug("key: "+key);

			// map control characters onto their key codes
			char ch= key.getKeyChar();
			// Gives keys that arrive as control characters the matching key code, so the switch
			// below handles them the same as the coded keys.
			if (ch == '\r') key.setKeyCode(KeyEvent.VK_ENTER);
			else if (ch == '\b') key.setKeyCode(KeyEvent.VK_BACK_SPACE);
			else if (ch == '\t') key.setKeyCode(KeyEvent.VK_TAB);
			else if (ch == 127) key.setKeyCode(KeyEvent.VK_DELETE);
			else if (ch == 27) key.setKeyCode(KeyEvent.VK_ESCAPE);

			int code= key.getKeyCode();
			switch (code)
			{
				// Moves back one character, then redraws the tail shifted left and blanks the old
				// last cell. E.g. "abcd" with curpos 2 becomes "acd" with curpos 1 and endpos 2.
				case KeyEvent.VK_BACK_SPACE:
					if (curpos > startpos)
					{
						curpos--;
						cursorback();
						cursorsave();
						for (int pos=curpos; pos<endpos; pos++)
						{
							updateChar(pos, text.charAt(pos+1));
							cursorforward();
						}
						updateChar(endpos, ' ');
						endpos--;
						text.setLength(endpos+1);
						cursorrestore();
						dataModified = true;
						cursorupdate();
					}
					continue;
				// These navigation keys are read and ignored.
				case KeyEvent.VK_PAGE_UP:
				case KeyEvent.VK_PAGE_DOWN:
				case KeyEvent.VK_END:
				case KeyEvent.VK_HOME:
					continue;
				case KeyEvent.VK_LEFT:
					if (curpos > startpos)
					{
						curpos--;
						cursorback();
						cursorupdate();
					}
					continue;
				case KeyEvent.VK_RIGHT:
					// Allows curpos to reach endpos+1, one past the text, where typing appends.
					if (curpos <= endpos)
					{
						curpos++;
						cursorforward();
						cursorupdate();
					}
					continue;
				case KeyEvent.VK_DELETE:
					if(debugMode) debug("hit del");
					// Removes the character under the cursor with the same shift as backspace;
					// does nothing when the cursor is past the end.
					if (curpos <= endpos)
					{
						cursorsave();
						for (int pos=curpos; pos<endpos; pos++)
						{
							updateChar(pos, text.charAt(pos+1));
							cursorforward();
						}
						updateChar(endpos, ' ');
						endpos--;
						text.setLength(endpos+1);
						cursorrestore();
						dataModified = true;
						cursorupdate();
					}
					continue;
				case KeyEvent.VK_INSERT:	 // insert-char key
					insertMode = !insertMode;
					if (insertMode)
						setCursorType(1);
					else
						setCursorType(0);
					continue;
				default:
					if(debugMode) debug("char hit..");
					// VK_ENTER from KeyEvent has the value 10.
					if (code == 10)
					{
						terminator= key;
						hideCursor();
						println("");
						return text.toString();
					}
					if (ch != '\uffff' && isPrintable(ch))
					{
						if(debugMode) debug("Calling putChar(c)");
						// Grows the text by a blank, jumps to the new last cell, and walks back
						// copying each character one place right until the cursor's index is free
						// for the new character.
						if (insertMode)
						{
							updateChar(endpos+1, ' ');
							cursormove(endpos);
							for (int pos=endpos; pos>curpos; pos--)
							{
								updateChar(pos, text.charAt(pos-1));
								cursorback();
							}
						}
						// In overwrite mode this replaces the character at curpos, or appends when
						// curpos is just past the end.
						updateChar(curpos, ch);
						curpos++;
						if(debugMode) debug("curpos="+curpos+"  endpos="+endpos);
						cursorforward();
						dataModified = true;
						cursorupdate();
					}
					continue;
			}
		}
	}

}
