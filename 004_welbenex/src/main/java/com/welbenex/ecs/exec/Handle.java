package com.welbenex.ecs.exec;

import com.welbenex.ecs.jfc.LComponent;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A USAGE HANDLE value: a number that names a window, a control, a font, a bitmap or a menu. Each
 * object gets a number when its first Handle is made; a Handle that a program MOVEs or SETs to
 * another only takes that number and reaches the same object. Also holds the state of the window
 * ACCEPT (the semaphore the waiting thread sleeps on and the event that woke it).
 */
public class Handle {

	public static final Font DEFAULT_FONT = new Font(Font.DIALOG, Font.PLAIN, 12);
	public static final Font FIXED_FONT = new Font(Font.MONOSPACED, Font.PLAIN, 12);

	/**
	 * Maps each number to the handle that holds its object. All access synchronizes on this map.
	 */
	private static final Map<Integer, Handle> handles = new HashMap<Integer, Handle>();
	/**
	 * Numbers start at 1, so 0 always means a handle that names nothing.
	 */
	private static int nextNumber = 1;

	/**
	 * All windows share this one semaphore and one event, so they all meet at a single waiting
	 * point.
	 */
	private static final Semaphore acceptSemaphore = new Semaphore();
	private static AcceptEvent acceptObject;

	private static int exceptionValue;
	private static String exceptionIdentifier;

	private int number;
	private Object object;
	private String className;
	private IO io;
	private Handle menu;
	private Handle owner;

	/** A handle that does not name anything yet (number 0). */
	public Handle() {
	}

	/** A handle for a new control of the named class, made when it is first used. */
	public Handle(String controlClass) {
		className = controlClass;
		register();
	}

	/** A handle for an object: a Component, a Font, an Image, an LMenu or an LBitmap. */
	public Handle(Object o) {
		object = o;
		register();
		if (o instanceof LComponent)
			((LComponent) o).setHandle(this);
	}

	private void register() {
		synchronized (handles) {
			// Numbers are unique until resetHandles starts counting again at 1.
			number = nextNumber++;
			handles.put(number, this);
		}
		// The owner is the master of the active I/O's window, so destroyAll can find what was made
		// under it. Any failure leaves the owner null.
		try {
			IO active = IO.getCurrentIONoCreate();
			if (active != null && active.getIOHandle() != null)
				owner = active.getIOHandle().master();
		} catch (Throwable t) {
		}
	}

	/**
	 * A handle with its own object or class is its own master. A bare handle looks its number up,
	 * and an unknown number leaves it its own master, so its getters return null.
	 */
	private Handle master() {
		if (object != null || className != null)
			return this;
		synchronized (handles) {
			Handle h = handles.get(number);
			return h == null ? this : h;
		}
	}

	public int getHandleNumber() {
		return number;
	}

	/**
	 * Make this handle name the object with the given number. The object this handle was made for
	 * keeps its number (a new Handle holds it in the table).
	 */
	public void set(int n) {
		// The object and its number are handed to a new Handle so they stay reachable. For
		// example, if handle A, number 5, owns a window and calls set(9), table entry 5 becomes
		// the new handle and A now reaches whatever 9 names.
		if ((object != null || className != null) && n != number) {
			Handle keep = new Handle();
			keep.number = number;
			keep.object = object;
			keep.className = className;
			keep.io = io;
			keep.menu = menu;
			keep.owner = owner;
			synchronized (handles) {
				// The entry is replaced only if this handle is still the registered one, which it
				// may not be after destroy or resetHandles.
				if (handles.get(number) == this)
					handles.put(number, keep);
			}
			// The component's back-reference moves to the new holder as well.
			if (object instanceof LComponent)
				((LComponent) object).setHandle(keep);
			object = null;
			className = null;
			io = null;
			menu = null;
			owner = null;
		}
		number = n;
	}

	/** Make this handle name the same object as h (none when h is null). */
	public void set(Handle h) {
		set(h == null ? 0 : h.number);
	}

	/** The handle with the given number, or null when it names nothing. */
	public static Handle getHandle(int n) {
		synchronized (handles) {
			return handles.get(n);
		}
	}

	public Object getObject() {
		Handle m = master();
		return m.object != null ? m.object : m.getComponent();
	}

	/** The control this handle names, made on first use. */
	public Component getComponent() {
		Handle m = master();
		// The control is created once, in the master, so every handle with this number shares it.
		// The class needs a no-argument constructor, and any failure is thrown as
		// IllegalStateException naming the class.
		if (m.object == null && m.className != null) {
			try {
				Component c = (Component) Class.forName(m.className).getDeclaredConstructor().newInstance();
				m.object = c;
				if (c instanceof LComponent) {
					((LComponent) c).setHandle(m);
				}
			} catch (Exception e) {
				throw new IllegalStateException("cannot create control " + m.className, e);
			}
		}
		// An object that is not a Component, such as a font, gives null.
		return m.object instanceof Component ? (Component) m.object : null;
	}

	public Component getComponentNoCreate() {
		Handle m = master();
		return m.object instanceof Component ? (Component) m.object : null;
	}

	public IO getIO() {
		return master().io;
	}

	public void setIO(IO io) {
		master().io = io;
	}

	public Handle getMenu() {
		return master().menu;
	}

	public void setMenu(Handle menuHandle) {
		Handle m = master();
		m.menu = menuHandle;
		// Only an LWindow receives a menu bar, and any failure is ignored; the menu handle stays
		// recorded either way.
		try {
			Component c = m.getComponent();
			if (c instanceof com.welbenex.ecs.jfc.LWindow)
				((com.welbenex.ecs.jfc.LWindow) c).setMenuBar(menuHandle,
						menuHandle == null ? null : (com.welbenex.ecs.jfc.LMenu) menuHandle.getComponent());
		} catch (Throwable t) {
		}
	}

	public Font getFont() {
		Object o = getObject();
		return o instanceof Font ? (Font) o : null;
	}

	/** Forget this handle's object; its number names nothing after this. */
	public void destroy() {
		// Other handles holding this number afterwards find no master and so reach nothing.
		Handle m = master();
		synchronized (handles) {
			handles.remove(m.number);
		}
		if (m.object instanceof LComponent)
			((LComponent) m.object).destroy();
		m.object = null;
		m.className = null;
	}

	public static void destroy(int n) {
		Handle h = getHandle(n);
		if (h != null)
			h.destroy();
	}

	/** Destroy every handle made while the given window was the active one. */
	public static void destroyAll(Handle window) {
		if (window == null)
			return;
		Handle w = window.master();
		// Handles are collected under the lock and destroyed after it is released, because destroy
		// itself removes entries from the map.
		List<Handle> owned = new ArrayList<Handle>();
		synchronized (handles) {
			for (Handle h : handles.values())
				if (h.owner == w)
					owned.add(h);
		}
		for (Handle h : owned)
			h.destroy();
	}

	public static void resetHandles() {
		// Handle objects still held keep their old numbers, and those numbers may be given out
		// again.
		synchronized (handles) {
			handles.clear();
			nextNumber = 1;
		}
	}

	/** The font a handle number names; the default font for 0 or an unknown number. */
	public static Font getFont(int n) {
		Handle h = getHandle(n);
		Font f = h == null ? null : h.getFont();
		return f == null ? DEFAULT_FONT : f;
	}

	public static Font getFont(String name, int style, int size) {
		return new Font(name, style, size);
	}

	/** A font from "name-style-size" (as {@link Font#decode(String)}). */
	public static Font decodeFont(String s) {
		if (s == null || s.trim().length() == 0)
			return DEFAULT_FONT;
		return Font.decode(s.trim());
	}

	public static int getFixedFontWidth() {
		FontMetrics fm = com.welbenex.ecs.util.Utils.getFontMetrics(FIXED_FONT);
		// Without font metrics, fixed fallbacks of 7 pixels wide and 15 high are used.
		return fm == null ? 7 : fm.charWidth('M');
	}

	public static int getFixedFontHeight() {
		FontMetrics fm = com.welbenex.ecs.util.Utils.getFontMetrics(FIXED_FONT);
		return fm == null ? 15 : fm.getHeight();
	}

	public static Semaphore getAcceptSemaphore() {
		return acceptSemaphore;
	}

	public static void setAcceptObject(AcceptEvent event) {
		acceptObject = event;
	}

	public static AcceptEvent getAcceptObject() {
		return acceptObject;
	}

	/** End the ACCEPT that waits on the window: it returns the given event. */
	public static void signalAccept(AcceptEvent event) {
		// The event is stored inside the same lock, before release, so the woken thread finds it
		// already set.
		synchronized (acceptSemaphore) {
			acceptObject = event;
			acceptSemaphore.release();
		}
	}

	/** Record the exception value (CRT STATUS) of the named identifier's last event. */
	public static void setExceptionValue(int value, String identifier) {
		// These are static: one value for the whole runtime, and the last caller wins.
		exceptionValue = value;
		exceptionIdentifier = identifier;
	}
}
