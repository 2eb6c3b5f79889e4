package com.welbenex.ecs.exec;

import com.welbenex.ecs.jfc.LComponent;
import com.welbenex.ecs.jfc.LWindow;
import com.welbenex.term.CharvaHandler;
import com.welbenex.term.CursesHandler;
import com.welbenex.term.ScreenHandler;

import java.awt.Color;
import java.awt.GraphicsEnvironment;
import java.awt.event.KeyEvent;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * A device a program's ACCEPT and DISPLAY go to: the console (a character terminal, in a window or
 * on the text console), the system streams, the printer, a window (an {@code LWindow}, reached
 * through its handle), and the named data areas of midrange programs. {@link #current()} is the
 * device of the active window, the console when no window is open.
 */
public class IO {

	private static final Map<String, IO> devices = new HashMap<String, IO>();
	private static IO activeIO;
	private static final Map<Object, ScreenProperty> properties = new IdentityHashMap<Object, ScreenProperty>();

	private final String name;
	private Handle ioHandle;
	private ScreenHandler screenHandler;

	private IO(String name) {
		this.name = name;
	}

	private static synchronized IO device(String name) {
		IO io = devices.get(name);
		if (io == null) {
			io = new IO(name);
			devices.put(name, io);
		}
		return io;
	}

	public static IO console() {
		return device("console");
	}

	public static IO system() {
		return device("system");
	}

	public static IO syserr() {
		return device("syserr");
	}

	public static IO printer() {
		return device("printer");
	}

	public static IO servlet() {
		return device("servlet");
	}

	public static IO ioFeedback() {
		return device("ioFeedback");
	}

	public static IO openFeedback() {
		return device("openFeedback");
	}

	public static IO dataArea() {
		return device("dataArea");
	}

	public static IO localData() {
		return device("localData");
	}

	public static IO pipData() {
		return device("pipData");
	}

	public static IO attributeData() {
		return device("attributeData");
	}

	/** The device of the active window; the console when there is none. */
	public static synchronized IO current() {
		if (activeIO == null)
			activeIO = console();
		return activeIO;
	}

	public static IO getActiveIO() {
		return current();
	}

	/** The active device, or null when nothing has made one yet. */
	public static synchronized IO getCurrentIONoCreate() {
		return activeIO;
	}

	/** Make the window the handle names the active device, giving it a device on first use. */
	public static synchronized void setActiveIO(Handle window) {
		if (window == null) {
			activeIO = null;
			return;
		}
		IO io = window.getIO();
		if (io == null) {
			io = new IO("window" + window.getHandleNumber());
			io.ioHandle = window;
			window.setIO(io);
			if (window.getComponentNoCreate() instanceof LComponent)
				((LComponent) window.getComponentNoCreate()).setIO(io);
		}
		activeIO = io;
	}

	/** A window's device is closed; the console becomes active again if it was the active one. */
	public static synchronized void deallocateIO(IO io) {
		if (activeIO == io)
			activeIO = null;
		devices.values().remove(io);
		if (io.screenHandler != null) {
			io.screenHandler.end();
			io.screenHandler = null;
		}
	}

	public static synchronized void resetStaticData() {
		devices.clear();
		activeIO = null;
		properties.clear();
	}

	/** The handle of this device's window; null for the console and the streams. */
	public Handle getIOHandle() {
		return ioHandle;
	}

	/**
	 * This device's character terminal, made on first use: a curses console when USECURSES is
	 * set or there is no display, else the text layer of this device's window, or a window of its
	 * own (CONSOLEFG/CONSOLEBG colours, LINES x COLUMNS).
	 */
	public synchronized ScreenHandler getScreenHandler(String title) {
		if (screenHandler != null)
			return screenHandler;
		int fg = colorSetting("CONSOLEFG", 2);
		int bg = colorSetting("CONSOLEBG", 0);
		Color cfg = ScreenProperty.getColorObject(fg);
		Color cbg = ScreenProperty.getColorObject(bg);
		try {
			if (useCurses()) {
				screenHandler = new CursesHandler(title, cfg, cbg, Utilities.getLines(), Utilities.getColumns());
			} else if (ioHandle != null && ioHandle.getComponentNoCreate() instanceof LWindow) {
				LWindow window = (LWindow) ioHandle.getComponentNoCreate();
				screenHandler = new CharvaHandler(title, cfg, cbg, window.getLineCount(), window.getColumnCount());
				window.setTextPane(screenHandler, screenHandler.getPanelForWindow());
			} else {
				screenHandler = new CharvaHandler(title, cfg, cbg, Utilities.getLines(), Utilities.getColumns());
				Utilities.associateNewTextPaneWithWindow(screenHandler, title, false);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Throwable t) {
			throw new IllegalStateException("no terminal for " + title + ": " + t.getMessage(), t);
		}
		return screenHandler;
	}

	/** Whether the console is the text terminal (curses) rather than a window. */
	public static boolean useCurses() {
		return RuntimeEnvironment.isGlobalParameter("USECURSES", false) || GraphicsEnvironment.isHeadless();
	}

	private static int colorSetting(String name, int defaultIndex) {
		int n = ScreenProperty.getColorFromString(RuntimeEnvironment.getGlobalParameter(name));
		return n >= 0 ? n : defaultIndex;
	}

	/** Give a program that draws on the screen its terminal before it runs. */
	public static void attachScreenHandler(Object program) {
		current().getScreenHandler(program == null ? "Console" : program.getClass().getSimpleName());
	}

	/** The screen attributes DISPLAYed with a data item, to be found again at its ACCEPT. */
	public static synchronized ScreenProperty getProperty(Object item) {
		return properties.get(item);
	}

	public static synchronized void setProperty(Object item, ScreenProperty p) {
		properties.put(item, p);
	}

	/**
	 * Run a control's event procedure for the event; the result says what the ACCEPT does next
	 * (LComponent.EVENT_ACTION_*): the normal action.
	 */
	public static int processEventProcedure(AcceptEvent event, ProcedurePointer procedure) {
		procedure.perform();
		return LComponent.EVENT_ACTION_NORMAL;
	}

	/** Keys that end an ACCEPT of a field in a window: Enter, Escape, the page keys and F1-F24. */
	public static boolean isKeyTerminatesField(KeyEvent key) {
		int code = key.getKeyCode();
		switch (code) {
			case KeyEvent.VK_ENTER:
			case KeyEvent.VK_ESCAPE:
			case KeyEvent.VK_PAGE_UP:
			case KeyEvent.VK_PAGE_DOWN:
				return true;
			default:
				return (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12)
						|| (code >= KeyEvent.VK_F13 && code <= KeyEvent.VK_F24);
		}
	}
}
