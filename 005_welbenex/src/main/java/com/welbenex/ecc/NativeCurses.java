/*
 * Implements CursesInterface by handing each method to a matching private static native function,
 * passing arguments through unchanged. Most methods return the native int status directly, while
 * initializescreen and setColorPair turn a -1 native result into false. setBkgd is an extra method
 * outside the interface that also turns its native result into a boolean. The object holds no
 * fields; any screen state lives on the native side.
 */
package com.welbenex.ecc;

/**
 * Forwards each call to a static native method of the library NativeCurses
 * (libNativeCurses.so), loaded with the class; without that library the class does not load and
 * the console uses another curses implementation.
 */
public class NativeCurses implements CursesInterface{

	static {
		// Runs once when the class is initialized; if the library cannot be found, loadLibrary
		// throws UnsatisfiedLinkError and the class fails to load before any instance exists.
		System.loadLibrary("NativeCurses");
	}

	public NativeCurses()
	{
	}
	
	@Override
	public int getLines() {
		return nativeGetLines();
	}

	private static native int nativeGetLines();
	
	@Override
	public boolean setColorPair(int color, int fgbg) {
		// A native result of -1 means failure; any other value, including 0, is reported as
		// success.
		int ret = nativeUseColorPair(color, fgbg);
		return ret != -1;
	}

	private static native int nativeUseColorPair(int color, int fgbg);
	
	/**
	 * Not part of CursesInterface, so it can be called only through a NativeCurses reference, not
	 * through the interface type.
	 */
	public boolean setBkgd(int ch, int attr) {
		int ret = nativeSetBkgd(ch,attr);
		return ret != 1;
	}

	private static native int nativeSetBkgd(int ch, int attr);
	

	@Override
	public int getColumns() {
		return nativeGetColumns();
	}

	private static native int nativeGetColumns();

	@Override
	public boolean initializescreen() {
		// A native result of -1 maps to false; any other value maps to true.
		int ret = nativeInitScr();
		return ret != -1;
	}
	
	private static native int nativeInitScr();

	@Override
	public int raw() {
		return nativeRaw();
	}

	private static native int nativeRaw();

	@Override
	public int noraw() {
		return nativeNoRaw();
	}

	private static native int nativeNoRaw();

	@Override
	public int nl() {
		return nativeNl();
	}

	private static native int nativeNl();

	@Override
	public int nonl() {
		return nativeNoNl();
	}

	private static native int nativeNoNl();

	@Override
	public int echo() {
		return nativeEcho();
	}

	private static native int nativeEcho();

	@Override
	public int noecho() {
		return nativeNoEcho();
	}

	private static native int nativeNoEcho();

	@Override
	public int keypad(boolean bf) {
		return nativeKeypad(bf);
	}

	private static native int nativeKeypad(boolean bf);

	@Override
	public int endwin() {
		return nativeEndWin();
	}

	private static native int nativeEndWin();

	@Override
	public int move(short row, short col) {
		return nativeMove(row, col);
	}
	
	private static native int nativeMove(short row, short col);

	@Override
	public int refresh() {
		return nativeRefresh();
	}

	private static native int nativeRefresh();

	@Override
	public int scroll() {
		return nativeScroll();
	}
	
	private static native int nativeScroll();
	
	@Override
	public int addch(int ch) {
		return nativeAddCh(ch);
	}

	private static native int nativeAddCh(int ch);

	@Override
	public int clrtoeol() {
		return nativeClrToEol();
	}

	private static native int nativeClrToEol();

	@Override
	public int clrtobot() {
		return nativeClrToBot();
	}

	private static native int nativeClrToBot();

	@Override
	public int beep() {
		return nativeBeep();
	}

	private static native int nativeBeep();

	@Override
	public int scrollok(boolean bf)
	{
		return nativeScrollOk(bf);
	}
	
	private static native int nativeScrollOk(boolean bf);

	@Override
	public int attroff(int attrib)
	{
		return nativeAttrOff(attrib);
	}
	
	private static native int nativeAttrOff(int attrib);

	@Override
	public int attron(int attrib)
	{
		return nativeAttrOn(attrib);
	}
	
	private static native int nativeAttrOn(int attrib);
	
	@Override
	public int attrset(int attrib)
	{
		return nativeAttrSet(attrib);
	}
	
	private static native int nativeAttrSet(int attrib);

	@Override
	public int getch()
	{
		// Returns the native read result unfiltered, so key codes and error values alike reach the
		// caller.
		return nativeGetCh();
	}

	private static native int nativeGetCh();

	@Override
	public int cbreak()
	{
		return nativeCBreak();
	}

	private static native int nativeCBreak();
}
