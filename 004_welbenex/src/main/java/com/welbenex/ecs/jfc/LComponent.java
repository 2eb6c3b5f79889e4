/*
 * Provides the base Swing component for the runtime's screen controls. It holds a COBOL-style
 * value and copies it back into a bound Variable, and it maps color numbers plus intensity and
 * reverse bits onto AWT colors. It also turns line and column positions and sizes, given in
 * character cells, font units or pixels, into component bounds. The position and size setters end
 * in setBounds, which revalidates and repaints the parent, and when a window is set the cell size
 * lives on that window, so its controls share it. accept() blocks on a shared semaphore until
 * processKey or processAcceptEvent signals an event, or returns the shared TIMEOUT event; property
 * numbers reach the typed setters through setProperty and come back as strings through
 * getProperty.
 */
package com.welbenex.ecs.jfc;

import static com.welbenex.ecs.exec.LogSetup.IS_LOGGING;
import static com.welbenex.ecs.exec.LogSetup.IS_LOGGING_INFO;
import static com.welbenex.ecs.exec.LogSetup.LOGGER;
import static com.welbenex.ecs.util.String2.makeDisplayable;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Beep;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.IO;
import com.welbenex.ecs.exec.LNF;
import com.welbenex.ecs.exec.MediaImage;
import com.welbenex.ecs.exec.ProcedurePointer;
import com.welbenex.ecs.exec.ResourceManager;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.Semaphore;
import com.welbenex.ecs.exec.TermComponent;
import com.welbenex.ecs.exec.ThreadQueue;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.util.Utils;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.HashMap;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;

/**
 * Base class for the runtime's screen controls.
 */

@SuppressWarnings("serial")
public class LComponent extends JComponent
	implements TermComponent, MouseListener {

	private static final String PGM = "LComponent";

	/**
	 * The {@code picture} value that to be used when formatting display output. This value is non-null for fields
	 * but is null when formatting is not required (e.g. most text components)
	 */
	private String picture;

	/**
	 * The data item a field's value is moved back into (its USING or TO item).
	 */
	private Variable toVariable;

	/**
	 * Current implementation does not handle non-simple numeric pictures like DB.
	 */
	private boolean isNumericEdited = false;

	/**
	 * When decimalIsComma is true we reverse the "." and "," characters for display.
	 */
	private boolean decimalIsComma = false;

	//
	// LComponents may have a QBasic-compatible "cell" specific font and height and width for unit calculation
	// without regard to any notional font specified via setFont(Font f), setFontHandle(int n), etc.
	//
	// Allow access to the FontMetrics object, and any data heavily reliant on the FontMetrics object specified in the
	// font setting methods
	//
	private static HashMap<Font, FontCache> fontCache = new HashMap<Font, FontCache>();

	/**
	 * Get a {@code FontCache} object that contains a {@code FontMetrics} object for a {@code Font} along with
	 * other font data that depends on the {@code FontMetrics} object. There is no deletion of unused fonts.
	 * <p>
	 *
	 * @param f a {@code Font} object for which we want to get data
	 * @return the {@code FontCache} object for this {@code Font}
	 */
	protected FontCache getFontCache(Font f) {
		// Entries are keyed by Font equality and stay for the life of the process. When no metrics
		// can be obtained nothing is stored and null is returned, so every caller must handle
		// null, as initializeUnits does, and the next call simply tries again.
		FontCache cache = fontCache.get(f);
		if (cache == null) {
			// Utils.getFontMetrics may return null; in that case the method falls through to
			// return the null cache without creating an entry.
			FontMetrics fm = Utils.getFontMetrics(f);
			if (fm != null) {
				int wideWidth = 0;
				int maxWidthChar = 0;
				int temp = 0;
				// Character codes 0 to 255 are measured: their widths are summed and the widest is
				// kept. For example, if the 256 widths total 1920, the mean stored as the cache's
				// wideWidth is 1920 / 256 = 7.5, and the widest glyph becomes maxWidthChar.
				for (int i = 0; i < 256; i++) {
					temp = fm.charWidth(i);
					if (temp > maxWidthChar) {
						maxWidthChar = temp;
					}
					wideWidth += temp;
				}

				cache = new FontCache(fm, (double) wideWidth / 256.0, maxWidthChar);
				fontCache.put(f, cache);
			}
		}

		return cache;
	}


	public static int COMPATIBILITY = 2;

	/**
	 * Shared double-intensity switch; setStandardHigh writes it and setBackgroundStandard reads
	 * it, so one change reaches every instance.
	 */
	private static boolean standardHigh;						//normal double-intensity for foreground and background
	/**
	 * Seeds highIntensityBackground when an instance is created and is the reference
	 * isBackgroundStandard compares against; changing it later doesn't touch existing instances'
	 * flags.
	 */
	private static boolean standardHighBackground;      //normal intensity for background
	/**
	 * Seeds highIntensityForeground at construction and is what isStandard, setStandard and
	 * setStandard(boolean) compare or copy.
	 */
	private static boolean standardHighForeground;      //normal intensity for foreground
	/**
	 * When true, adjustColor reduces every color pair to black or bright white.
	 */
	private static boolean monochrome;                          //black text on white backgrounds

	/**
	 * Owning container. When non-null it supplies the inherited font in setWindow and holds the
	 * cell font and cell size that getCellWidth, getCellHeight and getCellFont return for this
	 * control.
	 */
	public LComponent window;
	/**
	 * Layout constraint waiting for the next addComponentUsingConstraint call, which passes it to
	 * add and then clears it.
	 */
	private Object constraint;
	/**
	 * Raw title as given to setTitle, still carrying its '&' key marker; may be null.
	 */
	protected String title;
	protected String cleanTitle;                        //title without ampersand
	/**
	 * Style word: the S_ flags shared by all controls sit in the high bits, while control-specific
	 * flags such as the EFS_ or PBS_ values use the low bits.
	 */
	protected int style;
	/**
	 * Extended style bits, changed only by the StyleX methods; unlike style, changes here don't
	 * pass through setStyle(int).
	 */
	protected int stylex;
	/**
	 * When true, getComponent(n) counts children from the end instead of the start.
	 */
	private boolean reverseOrder = true;
	/**
	 * Whatever followed the key marker in the title, as stored by setKey(String); only its first
	 * character goes on to setKey(char).
	 */
	private String keyLetter;
	/**
	 * Held to 15 bits by setId.
	 */
	protected int identifier;
	private int helpId;
	/**
	 * COBOL color number last given to setForegroundColor, before any intensity shift, or -1 when
	 * none has been given; getForegroundDirect returns it ahead of the actual AWT color.
	 */
	private int foregroundColor = -1;
	/**
	 * Background counterpart of foregroundColor, set by setBackgroundColor; -1 means none given.
	 */
	private int backgroundColor = -1;
	/**
	 * Reverse video flag written by setColor; while true the foreground number is painted as the
	 * AWT background and the other way round.
	 */
	private boolean reversed;
	/**
	 * Copied from the shared default when the instance is created; setHigh, setLow, setStandard
	 * and setColor change it afterwards.
	 */
	private boolean highIntensityForeground = standardHighForeground;
	private boolean highIntensityBackground = standardHighBackground;
	/**
	 * Raw display value; getValue turns null into "".
	 */
	private String value;

	/**
	 * Internally calculated pixel width for button objects
	 */
	protected int unitWidth;

	/**
	 * Internally calculated pixel height for button objects
	 */
	protected int unitHeight;

	/**
	 * Internally calculated wide width used for button objects: the average of the mean character width of the
	 * font and unitWidth
	 */
	protected int wideWidth;

	/**
	 * Internally cached maximum character width for the button font
	 */
	protected int maxWidthChar;

	/**
	 * Handle number last passed to setFontHandle(int); the other font setters leave it alone, so
	 * getFontHandle can lag behind the font in use.
	 */
	private int fontHandle;
	/**
	 * Set by any setFont call, even one with null; once true, setWindow no longer copies the
	 * window's font.
	 */
	private boolean fontIsSet;
	private String fontName = "";
	/**
	 * Height in whichever unit is active (cells, control units, or pixels in subclasses that
	 * report isHeightInPixels); setLines stores it before converting.
	 */
	protected double lines;
	/**
	 * Width counterpart of lines, stored by setColumns before conversion.
	 */
	protected double size;
	/**
	 * One-based line position; setLinePixels recomputes it from the final y.
	 */
	protected double line;
	protected double column;

	/**
	 * Cleared by the explicit sizing and positioning setters; recalculateSizes saves and restores
	 * it so a font change doesn't count as an explicit size.
	 */
	protected boolean usingDefaultLines = true;
	protected boolean usingDefaultSize = true;
	/**
	 * Last pixel width applied by setColumnsPixelsInternal; paired with prefLines to rebuild
	 * preferredSize.
	 */
	protected int prefColumns;
	protected int prefLines;
	protected Dimension preferredSize = new Dimension(1, 1);

	/**
	 * Y offset as requested, before adjustLine is added; setLinePixelsInternal() reapplies it.
	 */
	protected int linePixels;
	protected int columnPixels;
	/**
	 * Lower bounds that setColumnsPixelsInternal and setLinesPixelsInternal clamp to.
	 */
	protected int minimumWidth;
	protected int minimumHeight;

	/**
	 * Cell font used only when no window is set; otherwise the window's cell font is used.
	 */
	private Font cellFont = Handle.FIXED_FONT;   //font used for QBasic cell units
	/**
	 * Per-component cell width, used only while window is null, the same as cellHeight.
	 */
	private int cellWidth = Handle.getFixedFontWidth();
	private int cellHeight = Handle.getFixedFontHeight();

	/**
	 * Offsets added to every pixel position and size before setBounds; getLinesPixels and
	 * getColumnsPixels subtract adjustLines and adjustSize again.
	 */
	protected int adjustLine;
	protected int adjustColumn;
	protected int adjustLines;
	protected int adjustSize;

	private Handle myHandle;
	/**
	 * Filled by setHandleIn and dropped again by setIO or destroy.
	 */
	private Handle saveHandle;    //temporary handle used for setting new AWT control
	private int systemHandle;
	/**
	 * Handle number of the popup menu; a value above 0 means this control shows its own popup on a
	 * trigger click.
	 */
	private int popupMenu;
	/**
	 * Guards against registering this object as its own MouseListener twice.
	 */
	private boolean mouseListenerAdded;
	/**
	 * Called by eventProcedure() and passed to IO.processEventProcedure by processAcceptEvent;
	 * null means no event procedure.
	 */
	protected ProcedurePointer eventProcedure;
	protected ProcedurePointer beforeProcedure;
	protected ProcedurePointer afterProcedure;
	protected ProcedurePointer exceptionProcedure;
	/**
	 * Only recorded here; addListeners sets it and removeListeners clears it.
	 */
	protected boolean listenersAdded;
	/**
	 * When true, accept beeps before waiting.
	 */
	private boolean bell;

	public LComponent() {
		// A null layout means children stay where their own bounds put them, which the cell and
		// pixel setters rely on.
		setLayout(null);
	}

	public LComponent(LComponent window) {
		this();
		// this() runs first so the null layout is in place before setWindow may set a font and
		// recalculate the bounds.
		setWindow(window);
	}

	public String getCopyright() {
		return "Copyright (C) 2010-2017 Heirloom Computing.  All Rights Reserved.";
	}

	public void destroy() {
		// Only drops the handle kept by setHandleIn, so a later setIO no longer passes the IO on.
		saveHandle = null;
	}

	public void doLayout() {
		try {
			// Any failure while laying out children is logged and swallowed, so one bad child
			// doesn't stop this container from being laid out.
			super.doLayout();
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t). ");
				t.printStackTrace();
			}
		}
	}

	public void setWindow(Component window) {
		// Cast to an LComponent
		setWindow((LComponent) window);
	}

	/**
	 * Set the container for this LComponent. This is normally an LWindow.
	 *
	 * @param window the containing LComponent for this LComponent
	 */
	public void setWindow(LComponent window) {
		this.window = window;
		// Only a font the caller hasn't set keeps being replaced, so a control's own font survives
		// being placed in a window.
		if (window != null) {
			Font f = window.getFont();
			if (f != null) {
				if (!isFontSet()) {
					setFont(f);
				}
			}
		}
	}

	/**
	 * Set the container for this LComponent. Implied is that the container is an LWindow and it is assumed that the
	 * LWindow is the component of the current IO handle.
	 */
	@SuppressWarnings("ConstantConditions")
	public void setWindow() {
		try {
			// Assumes the current IO handle's component is an LWindow. A null link or a wrong type
			// is caught and logged, and window keeps its previous value.
			setWindow((LWindow) IO.current().getIOHandle().getComponent());
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t). ");
				t.printStackTrace();
			}
		}
	}

	public LComponent getWindowObject() {
		return window;
	}

	public Handle getWindowHandle() {
		try {
			// With no window the call throws NullPointerException, which is caught, so callers get
			// null.
			return window.getHandle();
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t). ");
				t.printStackTrace();
			}
			return null;
		}
	}

	public void setLayoutManager(String s) {
		// The name must be a fully qualified class with a public no-argument constructor. A null
		// or blank name installs a null layout, while a failed load, instantiation or cast is
		// logged and leaves the current layout in place.
		try {
			Object o = null;

			if (s != null) {
				s = s.trim();

				if (s.length() > 0) {
					//
					// create a new instance of the layout manager and install it
					//

					@SuppressWarnings("UnnecessaryLocalVariable") Class<?> c = Class.forName(s);
					o = c.newInstance();
				}
			}

			setLayout((LayoutManager) o);
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t). ");
				t.printStackTrace();
			}
		}
	}

	public String getLayoutManager() {
		try {
			// Reports String.valueOf of the layout's class, which reads like "class
			// java.awt.BorderLayout", or a single space when there is no layout or any error
			// occurs.
			Object o = getLayout();

			if (o == null) {
				return " ";
			}

			return String.valueOf(o.getClass());
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t). ");
				t.printStackTrace();
			}
		}

		return " ";
	}

	public void setComponentConstraint(Object o) {
		constraint = o;
	}

	/**
	 * Stores the String form of any object, so an Integer 5 becomes "5", for layout managers that
	 * expect String constraints; null clears the constraint.
	 */
	public void setComponentConstraintString(Object o) {
		if (o == null) {
			constraint = null;
		} else {
			constraint = String.valueOf(o);
		}
	}

	private Component getComponentFromObject(Object o) {
		// Accepts a Handle, a Number taken as a handle id (3.9 becomes handle 3 through intValue),
		// a Component as is, or a String class name that is instantiated. Any other type gives
		// null, and so does any failure.
		try {
			Component c = null;

			if (o instanceof Handle) {
				c = ((Handle) o).getComponent();
			} else if (o instanceof Number) {
				int n = ((Number) o).intValue();
				c = Handle.getHandle(n).getComponent();
			} else if (o instanceof Component) {
				c = (Component) o;
			} else if (o instanceof String) {
				// A class name always produces a fresh instance of that class.
				c = (Component) Class.forName(o.toString()).newInstance();
			}

			return c;
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t). ");
				t.printStackTrace();
			}

			return null;
		}
	}

	public void addComponentUsingConstraint(Object o) {
		try {
			// The pending constraint is cleared after the attempt even when no component was
			// found, so each constraint serves one add. If add itself throws, the clearing is
			// skipped and the constraint stays pending.
			Component c = getComponentFromObject(o);

			if (c != null) {
				add(c, constraint);
			}

			constraint = null;
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t) in addComponentUsingConstraint(Object o). ");
				t.printStackTrace();
			}
		}
	}

	public void addComponentUsingConstraint(int handle) {
		try {
			Component c;

			// An unknown handle number throws here; the exception is caught and logged, and the
			// constraint is then left pending.
			c = Handle.getHandle(handle).getComponent();

			if (c != null) {
				add(c, constraint);
			}

			constraint = null;
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t) in addComponentUsingConstraint(int handle). ");
				t.printStackTrace();
			}
		}
	}

	public void removeComponent(Object o) {
		try {
			// Resolves the object the same way as addComponentUsingConstraint and removes the
			// component only when one was found.
			Component c = getComponentFromObject(o);

			if (c != null) {
				remove(c);
			}
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t) in removeComponent(Object o). ");
				t.printStackTrace();
			}
		}
	}

	public void removeComponent(int handle) {
		try {
			Component c;

			c = Handle.getHandle(handle).getComponent();

			if (c != null) {
				remove(c);
			}
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t) in removeComponent(int handle). ");
				t.printStackTrace();
			}
		}
	}

	public boolean isReverseOrder() {
		return reverseOrder;
	}

	public int getReverseOrder() {
		// Flag read back as 1 or 0 for COBOL callers, the same convention the other int getters
		// here use.
		return isReverseOrder() ? 1 : 0;
	}

	public void setReverseOrder(boolean state) {
		reverseOrder = state;
	}

	public java.awt.Component getComponent(int n) {
		// With three children and reverseOrder true, getComponent(0) returns the child at index 2
		// and getComponent(2) the one at index 0; getComponentCount itself is unchanged.
		if (reverseOrder) {
			return super.getComponent(getComponentCount() - n - 1);
		}

		return super.getComponent(n);
	}

	public void setNoTab() {
		// The S_ style accessors that follow share one pattern: setX() turns the bit on,
		// setX(boolean) sets or clears it, isX() tests it and getX() reports it as 1 or 0.
		setStyleOn(S_NOTAB);
	}

	public void setNoTab(boolean state) {
		setStyle(S_NOTAB, state);
	}

	public boolean isNoTab() {
		return isStyle(S_NOTAB);
	}

	public int getNoTab() {
		return isNoTab() ? 1 : 0;
	}

	public boolean isHandleNoTab() {
		return isNoTab();
	}

	public void setPermanent() {
		// PERMANENT and TEMPORARY exclude each other: once either bit is set, neither setter
		// changes anything, so the first request wins and even setPermanent(false) leaves it as it
		// is.
		if ((style & (S_TEMPORARY | S_PERMANENT)) == 0) {
			setStyleOn(S_PERMANENT);
		}
	}

	public void setPermanent(boolean state) {
		if ((style & (S_TEMPORARY | S_PERMANENT)) == 0) {
			setStyle(S_PERMANENT, state);
		}
	}

	public boolean isPermanent() {
		return isStyle(S_PERMANENT);
	}

	public int getPermanent() {
		return isPermanent() ? 1 : 0;
	}

	public void setTemporary() {
		// Guarded by the same check as setPermanent, so the first of the two bits to be set stays.
		if ((style & (S_TEMPORARY | S_PERMANENT)) == 0) {
			setStyleOn(S_TEMPORARY);
		}
	}

	public void setTemporary(boolean state) {
		if ((style & (S_TEMPORARY | S_PERMANENT)) == 0) {
			setStyle(S_TEMPORARY, state);
		}
	}

	public boolean isTemporary() {
		return isStyle(S_TEMPORARY);
	}

	public int getTemporary() {
		return isTemporary() ? 1 : 0;
	}

	public void setHeightInCells() {
		setStyleOn(S_HEIGHT_IN_CELLS);
	}

	public void setHeightInCells(boolean state) {
		setStyle(S_HEIGHT_IN_CELLS, state);
	}

	public boolean isHeightInCells() {
		return isStyle(S_HEIGHT_IN_CELLS);
	}

	public int getHeightInCells() {
		return isHeightInCells() ? 1 : 0;
	}

	public boolean isHeightInControlUnits() {
		// Control units are simply the absence of S_HEIGHT_IN_CELLS; there is no separate bit for
		// them.
		return !isStyle(S_HEIGHT_IN_CELLS);
	}

	public int getHeightInControlUnits() {
		return isHeightInControlUnits() ? 1 : 0;
	}

	public void setWidthInCells() {
		setStyleOn(S_WIDTH_IN_CELLS);
	}

	public void setWidthInCells(boolean state) {
		setStyle(S_WIDTH_IN_CELLS, state);
	}

	public boolean isWidthInCells() {
		return isStyle(S_WIDTH_IN_CELLS);
	}

	public int getWidthInCells() {
		return isWidthInCells() ? 1 : 0;
	}

	public boolean isWidthInControlUnits() {
		// Same as height: control units mean the S_WIDTH_IN_CELLS bit is clear.
		return !isStyle(S_WIDTH_IN_CELLS);
	}

	public int getWidthInControlUnits() {
		return isWidthInControlUnits() ? 1 : 0;
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setOverlapLeft() {
		setStyleOn(S_OVERLAP_LEFT);
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setOverlapLeft(boolean state) {
		setStyle(S_OVERLAP_LEFT, state);
	}

	public boolean isOverlapLeft() {
		return isStyle(S_OVERLAP_LEFT);
	}

	public int getOverlapLeft() {
		return isOverlapLeft() ? 1 : 0;
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setOverlapTop() {
		setStyleOn(S_OVERLAP_TOP);
	}

	public void setOverlapTop(boolean state) {
		setStyle(S_OVERLAP_TOP, state);
	}

	public boolean isOverlapTop() {
		return isStyle(S_OVERLAP_TOP);
	}

	public int getOverlapTop() {
		return isOverlapTop() ? 1 : 0;
	}

	public void set3D() {
		setStyleOn(S_3D);
	}

	public void set3D(boolean state) {
		setStyle(S_3D, state);
	}

	public boolean is3D() {
		return isStyle(S_3D);
	}

	public int get3D() {
		return is3D() ? 1 : 0;
	}

	public void setSelfAct() {
		setStyleOn(S_SELF_ACT);
	}

	public void setSelfAct(boolean state) {
		setStyle(S_SELF_ACT, state);
	}

	public boolean isSelfAct() {
		return isStyle(S_SELF_ACT);
	}

	public int getSelfAct() {
		return isSelfAct() ? 1 : 0;
	}

	public void setNotify() {
		setStyleOn(S_NOTIFY);
	}

	public void setNotify(boolean state) {
		setStyle(S_NOTIFY, state);
	}

	public boolean isNotify() {
		return isStyle(S_NOTIFY);
	}

	public int getNotify() {
		return isNotify() ? 1 : 0;
	}

	public void setStyle(int param) {
		// Replaces the whole style word. The mask-based setters all end here, so a subclass
		// overriding this method sees every style change made through them.
		style = param;
	}

	public void setBorderNoBox() {
		// A null border removes any border the look and feel would otherwise draw.
		setBorder(null);
	}

	public void setBorder3D() {
		setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED));
	}

	public void setBorderDefault() {
		setBorder(BorderFactory.createLineBorder(Color.black));
	}

	public int getStyle() {
		return style;
	}

	public boolean isStyle(int mask) {
		// Every bit of the mask must be present: with style 0x30000000, isStyle(S_NOTAB) is true
		// but isStyle(S_NOTAB | S_3D) is false.
		return (style & mask) == mask;
	}

	public void setStyle(int mask, boolean state) {
		if (state) {
			setStyle(style | mask);
		} else {
			setStyle(style & ~mask);
		}
	}

	public void setStyle(int mask, boolean state, int off) {
		if (state) {
			// Clears the off bits before adding the mask. For example, style 0x7 with mask 0x8 and
			// off 0x3 gives (0x7 & ~0x3) | 0x8 = 0xC; when state is false, only the mask bits are
			// cleared and the off bits are left untouched.
			int combo = (style & ~off) | mask;
			setStyle(combo);
		} else {
			setStyle(style & ~mask);
		}
	}

	public void setStyleOn(int mask) {
		setStyle(style | mask);
	}

	public void setStyleOn(int mask, int off) {
		// Same combination as setStyle(mask, true, off): the off bits go, then the mask bits are
		// set.
		int combo = (style & ~off) | mask;
		setStyle(combo);
	}

	public void setStyleOff(int mask) {
		setStyle(style & ~mask);
	}

	public void setStyleX(int param) {
		// The extended style word is written directly and doesn't pass through setStyle(int).
		stylex = param;
	}

	public int getStyleX() {
		return stylex;
	}

	public boolean isStyleX(int mask) {
		// All mask bits must be set, as in isStyle.
		return ((stylex & mask) == mask);
	}

	public void setStyleX(int mask, boolean state) {
		if (state) {
			stylex |= mask;
		} else {
			stylex &= ~mask;
		}
	}

	public void setStyleXOn(int mask) {
		stylex |= mask;
	}

	public void setStyleXOff(int mask) {
		stylex &= ~mask;
	}

	@SuppressWarnings("unused")
	public void setProperty(int number, Object[] properties) {
		// Element 0 is skipped and elements 1 to n-1 are applied in order through setProperty(int,
		// Object). So with {a, b, c}, b and then c are set, and for a single-valued property c
		// wins.
		if (properties == null) {
			return;
		}

		int length = properties.length;

		if (length > 0) {
			for (int i = 1; i < length; i++) {
				setProperty(number, properties[i]);
			}
		}
	}

	public boolean isUpper() {
		// Base answer for controls without UPPER or LOWER styles; entry, list and combo controls
		// can answer otherwise.
		return false; // UPPER and LOWER only used in a few controls
	}

	public boolean isLower() {
		return false; // UPPER and LOWER only used in a few controls
	}

	public void setProperty(int number, Object property) {
		// Each P_ number converts the argument with getInt, getDouble, getString or getBoolean and
		// calls the matching setter. The high, low, standard and background intensity cases ignore
		// the argument entirely, and unknown numbers do nothing.
		switch (number) {
			case P_TERMINATION_VALUE: {
				setTerminationValue(getInt(property));
				break;
			}
			case P_EXCEPTION_VALUE: {
				setExceptionValue(getInt(property));
				break;
			}
			case P_LINE: {
				setLine(getDouble(property));
				break;
			}
			case P_COLUMN: {
				setColumn(getDouble(property));
				break;
			}
			case P_SIZE: {
				// P_SIZE is a width in the active width unit and goes through setColumns, unlike
				// P_CSIZE.
				setColumns(getDouble(property));
				break;
			}
			case P_LINES: {
				setLines(getDouble(property));
				break;
			}
			case P_CSIZE: {
				// setCcolumns and setClines are empty here, so P_CSIZE and P_CLINES have an effect
				// only where a subclass overrides them.
				setCcolumns(getDouble(property));
				break;
			}
			case P_CLINES: {
				setClines(getDouble(property));
				break;
			}
			case P_TITLE: {
				setTitle(getString(property));
				break;
			}
			case P_KEY: {
				setKey(getString(property));
				break;
			}
			case P_COLOR: {
				// The argument is a full color mask as decoded by setColor, not a single color
				// number.
				setColor(getInt(property));
				break;
			}
			case P_FOREGROUND_COLOR: {
				setForegroundColor(getInt(property));
				break;
			}
			case P_BACKGROUND_COLOR: {
				setBackgroundColor(getInt(property));
				break;
			}
			case P_VALUE: {
				setValue(getString(property));
				break;
			}
			case P_FONT: {
				setFontHandle(getInt(property));
				break;
			}
			case P_BACKGROUND_HIGH: {
				setBackgroundHigh();
				break;
			}
			case P_BACKGROUND_LOW: {
				setBackgroundLow();
				break;
			}
			case P_BACKGROUND_STANDARD: {
				setBackgroundStandard();
				break;
			}
			case P_HIGHLIGHT:
			case P_HIGH:
			case P_BOLD: {
				setHigh();
				break;
			}
			case P_LOWLIGHT:
			case P_LOW: {
				setLow();
				break;
			}
			case P_STANDARD: {
				setStandard();
				break;
			}
			case P_VISIBLE: {
				setVisible(getBoolean(property));
				break;
			}
			case P_ENABLED: {
				setEnabled(getBoolean(property));
				break;
			}
			case P_ID: {
				// setId keeps only the low 15 bits of the number.
				setId(getInt(property));
				break;
			}
			case P_HELP_ID: {
				setHelpId(getInt(property));
				break;
			}
			case P_STYLE: {
				// Replaces the entire style word, so any S_ bits set earlier are lost unless the
				// new value carries them.
				setStyle(getInt(property));
				break;
			}
			default: {
			}
		}
	}

	protected String doubleToString(double value) {
		String s = String.valueOf(value);
		int i = s.indexOf('.');

		if (i < 0) {
			return s;
		} else {
			i += 2;

			if (i > s.length()) {
				s = s.substring(0, i);
			}

			return s;
		}
	}

	public String getProperty(int number) {
		// Every property comes back as a String: numbers through String.valueOf, flags as "1" or
		// "0", and "" for unknown numbers. Title and key can come back null.
		if (IS_LOGGING) {
			LOGGER.finer("Hello. ");
		}
		switch (number) {
			case P_TERMINATION_VALUE: {
				return String.valueOf(getTerminationValue());
			}
			case P_EXCEPTION_VALUE: {
				return String.valueOf(getExceptionValue());
			}
			case P_LINE: {
				return doubleToString(getLine()); //not re-calculated
			}
			case P_COLUMN: {
				return doubleToString(getColumn()); //not re-calculated
			}
			case P_SIZE: {
				return doubleToString(getColumns()); //not re-calculated
			}
			case P_LINES: {
				return doubleToString(getLines()); //not re-calculated
			}
			case P_CSIZE: {
				// P_CSIZE and P_CLINES report the same stored size and lines as P_SIZE and
				// P_LINES.
				return doubleToString(getColumns()); //not re-calculated
			}
			case P_CLINES: {
				return doubleToString(getLines()); //not re-calculated
			}
			case P_TITLE: {
				return getTitle();
			}
			case P_KEY: {
				return getKey();
			}
			case P_COLOR: {
				return String.valueOf(getColor());
			}
			case P_FOREGROUND_COLOR: {
				return String.valueOf(getForegroundColor());
			}
			case P_BACKGROUND_COLOR: {
				return String.valueOf(getBackgroundColor());
			}
			case P_VALUE: {
				return getValue();
			}
			case P_FONT: {
				return String.valueOf(getFontHandle());
			}
			case P_BACKGROUND_HIGH: {
				return isBackgroundHigh() ? "1" : "0";
			}
			case P_BACKGROUND_LOW: {
				return isBackgroundLow() ? "1" : "0";
			}
			case P_BACKGROUND_STANDARD: {
				return isBackgroundStandard() ? "1" : "0";
			}
			case P_HIGHLIGHT:
			case P_HIGH:
			case P_BOLD: {
				return isHigh() ? "1" : "0";
			}
			case P_LOWLIGHT:
			case P_LOW: {
				return isLow() ? "1" : "0";
			}
			case P_STANDARD: {
				return isStandard() ? "1" : "0";
			}
			case P_VISIBLE: {
				return isVisible() ? "1" : "0";
			}
			case P_ENABLED: {
				return isEnabled() ? "1" : "0";
			}
			case P_ID: {
				return String.valueOf(getId());
			}
			case P_HELP_ID: {
				return String.valueOf(getHelpId());
			}
			case P_STYLE: {
				return String.valueOf(getStyle());
			}
			default: {
				return "";
			}
		}
	}

	public void setVisible(boolean state) {
		// The parent is repainted only when hiding, so that the area the control covered is drawn
		// again; a failure in that repaint is only logged.
		super.setVisible(state);
		//noinspection ConstantConditions,TryWithIdenticalCatches
		try {
			if (!state) {
				java.awt.Component c = getParent();

				if (c != null) {
					c.repaint();
				}
			}
		} catch (Exception e) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception e). ");
				e.printStackTrace();
			}
		}
	}

	public void setVisible(int value) {
		// Any nonzero number counts as visible.
		setVisible(value != 0);
	}

	public int getVisible() {
		return isVisible() ? 1 : 0;
	}

	public void setEnabled(int value) {
		setEnabled(value != 0);
	}

	/**
	 * Set whether or not this component is enabled. This refines {@link JComponent#setEnabled(boolean)}.
	 *
	 * @param state true if this component should be enabled, false otherwise
	 */
	@Override
	public void setEnabled(boolean state) {
		// super runs first, so the component is already disabled when focus is passed on.
		super.setEnabled(state);

		//
		// Disabled component cannot contain an active child
		//
		if (!state) {
			// In this class hasFocusChild is just hasFocus; containers can override it to cover
			// focused children.
			if (hasFocusChild()) {
				//
				// Move the focus to the next component
				//
				this.transferFocus();
			}
		}
	}

	public int getEnabled() {
		return isEnabled() ? 1 : 0;
	}

	public void setProperty(int number, int property) {
		// Boxing lets the Object overload do the conversion, so the int and double forms behave
		// like the boxed ones.
		setProperty(number, new Integer(property));
	}

	public void setProperty(int number, double property) {
		setProperty(number, new Double(property));
	}

	/**
	 * Stored and reported through P_TERMINATION_VALUE and P_EXCEPTION_VALUE.
	 */
	protected int terminationValue = 0;
	protected int exceptionValue = 0;
	/**
	 * When null, getHelpString falls back to the help id.
	 */
	private String helpString;

	/**
	 * Control type codes; getHandleForObject maps 1 to 15 and CTL_SLIDER to classes and sends
	 * every other code to the label class.
	 */
	public static final int CTL_LABEL = 1;
	public static final int CTL_ENTRY_FIELD = 2;
	public static final int CTL_PUSH_BUTTON = 3;
	public static final int CTL_CHECK_BOX = 4;
	public static final int CTL_RADIO_BUTTON = 5;
	public static final int CTL_SCROLL_BAR = 6;
	public static final int CTL_LIST_BOX = 7;
	public static final int CTL_COMBO_BOX = 8;
	public static final int CTL_FRAME = 9;
	public static final int CTL_TAB = 10;
	public static final int CTL_BAR = 11;
	public static final int CTL_GRID = 12;
	public static final int CTL_BITMAP = 13;
	public static final int CTL_TREE_VIEW = 14;
	public static final int CTL_WEB_BROWSER = 15;
	public static final int CTL_ACTIVE_X = 16;

	//
	//  non-standard controls
	//
	public static final int CTL_SLIDER = 1000;
	/**
	 * Codes from 1000 up are kept clear of the standard range above.
	 */
	public static final int CTL_TOOLBAR = 1001;
	public static final int CTL_MESSAGE_BOX = 1002;
	public static final int CTL_WINDOW = 1003;
	public static final int CTL_STATUS_BAR = 1004;
	public static final int CTL_SPINNER = 1005;
	public static final int CTL_BITMAP_ICON = 1006;
	public static final int CTL_PAGER = 1007;
	public static final int CTL_MENU = 1008;
	public static final int CTL_MASTER_WINDOW = 1009; //special CTL_WINDOW
	public static final int CTL_PROGRESS_BAR = 1010;

	//
	//****************************************************************************
	//  The following styles are common to all controls
	//****************************************************************************
	//
	public static final int S_PERMANENT = 0x40000000;
	/**
	 * The common style bits run from 0x00200000 to 0x40000000, above the per-control style flags
	 * defined further down, so both can share one style word.
	 */
	public static final int S_TEMPORARY = 0x20000000;
	public static final int S_NOTAB = 0x10000000;
	public static final int S_HEIGHT_IN_CELLS = 0x08000000;
	public static final int S_WIDTH_IN_CELLS = 0x04000000;
	public static final int S_3D = 0x02000000;
	public static final int S_OVERLAP_LEFT = 0x01000000;
	public static final int S_OVERLAP_TOP = 0x00800000;
	public static final int S_SELF_ACT = 0x00400000;
	public static final int S_NOTIFY = 0x00200000;

	/**
	 * The OR of the ten common bits: 0x70000000 + 0x0F000000 + 0x00E00000 = 0x7FE00000, so style &
	 * S_LCOMPONENT isolates the common bits and style & ~S_LCOMPONENT the control-specific ones.
	 */
	public static final int S_LCOMPONENT = 0x7FE00000;

	//
	//****************************************************************************
	//  The following properties are common to all controls
	//****************************************************************************
	//
	public static final int P_TERMINATION_VALUE = 1;
	/**
	 * P_TERMINATION_VALUE also serves as the high word of the P_ codes defined further down.
	 */
	public static final int P_EXCEPTION_VALUE = 2;

	//
	//****************************************************************************
	//  LLabel Control properties use global values as needed
	//****************************************************************************
	//
	public static final int LS_LEFT = 0x0001;
	/**
	 * Label styles are single bits and can be combined.
	 */
	public static final int LS_RIGHT = 0x0002;
	public static final int LS_CENTER = 0x0004;
	public static final int LS_NO_KEY_LETTER = 0x0008;
	public static final int LS_TRANSPARENT = 0x0010;

	public static final int LP_LABEL_OFFSET = 0x0001;

	//
	//****************************************************************************
	//  Entry Field Control styles use global values as needed
	//****************************************************************************
	//
	public static final int EFS_LEFT = 0x0001;
	/**
	 * Some entry-field values are combinations: EFS_VSCROLL 0x60 is EFS_MULTILINE 0x20 plus
	 * EFS_VSCROLL_ONLY 0x40, EFS_VSCROLL_BAR 0xE0 adds EFS_VSCROLL_BAR_ONLY 0x80, and
	 * EFS_AUTO_SPIN 0x40040 is EFS_SPINNER plus EFS_VSCROLL_ONLY. isStyle then requires every bit
	 * of such a combination.
	 */
	public static final int EFS_RIGHT = 0x0002;
	public static final int EFS_CENTER = 0x0004;
	public static final int EFS_BOX = 0x0008;
	public static final int EFS_NO_BOX = 0x0010;
	public static final int EFS_MULTILINE = 0x0020;
	public static final int EFS_VSCROLL_ONLY = 0x0040;
	public static final int EFS_VSCROLL = 0x0060;
	public static final int EFS_VSCROLL_BAR_ONLY = 0x0080;
	public static final int EFS_VSCROLL_BAR = 0x00e0;
	public static final int EFS_USE_RETURN = 0x0100;
	public static final int EFS_USE_TAB = 0x0200;
	public static final int EFS_UPPER = 0x0400;
	public static final int EFS_LOWER = 0x0800;
	public static final int EFS_NO_AUTOSEL = 0x1000;
	public static final int EFS_READ_ONLY = 0x2000;
	public static final int EFS_AUTOTERMINATE = 0x4000;
	public static final int EFS_NOTIFY_CHANGE = 0x8000;
	public static final int EFS_SECURE = 0x10000;
	public static final int EFS_NUMERIC = 0x20000;
	public static final int EFS_SPINNER = 0x40000;
	public static final int EFS_AUTO_SPIN = 0x40040;

	//
	//****************************************************************************
	//  Entry Field Control properties use global values as needed
	//****************************************************************************
	//
	public static final int EFP_MAX_TEXT = 0x0003;
	/**
	 * Entry-field property numbers from 0x1000 up form a second range next to the small ones, the
	 * same split used by the list, combo, grid, tree and browser properties.
	 */
	public static final int EFP_MAX_LINES = 0x0004;
	public static final int EFP_MIN_VAL = 0x0005;
	public static final int EFP_MAX_VAL = 0x0006;
	public static final int EFP_AUTO_DECIMAL = 0x0007;
	public static final int EFP_CURSOR_ROW = 0x0008;
	public static final int EFP_CURSOR = 0x1000;
	public static final int EFP_ACTION = 0x1002;
	public static final int EFP_SELECTION_TEXT = 0x1003;
	public static final int EFP_CURSOR_COL = 0x1004;

	//
	//****************************************************************************
	//  Push Button Control styles use global values as needed
	//****************************************************************************
	//
	public static final int PBS_DEFAULT_BUTTON = 0x0001;
	/**
	 * Push-button flags are single bits; the appearance flags start at 0x0800 and go upward, away
	 * from the button-role flags in the lowest bits.
	 */
	public static final int PBS_ESCAPE_BUTTON = 0x0002;
	public static final int PBS_OK_BUTTON = 0x0004;
	public static final int PBS_CANCEL_BUTTON = 0x0008;
	public static final int PBS_NO_AUTO_DEFAULT = 0x0010;
	public static final int PBS_BITMAP = 0x8000;
	public static final int PBS_SQUARE = 0x4000;
	public static final int PBS_FRAMED = 0x2000; // Solid border
	public static final int PBS_UNFRAMED = 0x1000;
	public static final int PBS_FLAT = 0x0800;

	//
	//****************************************************************************
	//  Push Button Control properties use global values as needed
	//****************************************************************************
	//
	public static final int PBP_BITMAP_NUMBER = 0x0003;
	public static final int PBP_BITMAP_HANDLE = 0x0004;

	//
	//****************************************************************************
	//  Check Box Control styles use global values as needed
	//****************************************************************************
	//
	public static final int CBS_BITMAP = 0x8000;
	/**
	 * The check-box appearance flags use the same values as the push-button and radio-button ones.
	 */
	public static final int CBS_SQUARE = 0x4000;
	public static final int CBS_FRAMED = 0x2000;
	public static final int CBS_UNFRAMED = 0x1000;
	public static final int CBS_FLAT = 0x0800;
	public static final int CBS_LEFT_TEXT = 0x0002;

	//
	//****************************************************************************
	//  Check Box Control properties use global values as needed
	//****************************************************************************
	//
	public static final int CBP_BITMAP_NUMBER = 0x0003;
	public static final int CBP_BITMAP_HANDLE = 0x0004;

	//
	//****************************************************************************
	//  Radio Button Control styles use global values as needed
	//****************************************************************************
	//
	public static final int RBS_NO_GROUP_TAB = 0x0001;
	public static final int RBS_LEFT_TEXT = 0x0002;
	public static final int RBS_BITMAP = 0x8000;
	public static final int RBS_SQUARE = 0x4000;
	public static final int RBS_FRAMED = 0x2000;
	public static final int RBS_UNFRAMED = 0x1000;
	public static final int RBS_FLAT = 0x0800;

	//
	//****************************************************************************
	//  Radio Button Control properties use global values as needed
	//****************************************************************************
	//
	public static final int RBP_BITMAP_NUMBER = 0x0003;
	public static final int RBP_BITMAP_HANDLE = 0x0004;
	public static final int RBP_GROUP = 0x0005;
	public static final int RBP_GROUP_VALUE = 0x0006;

	//
	//****************************************************************************
	//  Scroll Bar Control styles use global values as needed
	//****************************************************************************
	//
	public static final int SBS_HORIZONTAL = 0x0001;
	public static final int SBS_TRACK_THUMB = 0x0002;

	//
	//****************************************************************************
	//  Scroll Bar Control properties use global values as needed
	//****************************************************************************
	//
	public static final int SBP_MIN_VAL = 0x0001;
	public static final int SBP_MAX_VAL = 0x0002;
	public static final int SBP_PAGE_SIZE = 0x0003;

	//
	//****************************************************************************
	//  Slider Control styles use global values as needed
	//****************************************************************************
	//
	public static final int SLS_HORIZONTAL = 0x0001;
	public static final int SLS_TRACK_THUMB = 0x0002;

	//
	//***************************************************************************
	//  Slider Control properties use global values as needed
	//***************************************************************************
	//
	public static final int SLP_MIN_VAL = 0x0001;
	public static final int SLP_MAX_VAL = 0x0002;
	/**
	 * The slider's paint and tick properties start at 0x3E8, that is 1000, past the min and max
	 * numbers.
	 */
	public static final int SLP_PAINT_LABELS = 0x03e8;
	public static final int SLP_PAINT_TICKS = 0x03e9;
	public static final int SLP_PAINT_TRACK = 0x03ea;
	public static final int SLP_SNAP_TO_TICKS= 0x03eb;
	public static final int SLP_INVERTED = 0x03ec;
	public static final int SLP_MAJOR_TICK = 0x03ed;
	public static final int SLP_MINOR_TICK = 0x03ee;

	//
	//****************************************************************************
	//  Common Basic Control styles use global values as needed
	//****************************************************************************
	//
	public static final int COMMON_UNSORTED = 0x0001;
	/**
	 * These shared values are reused by the list-box, combo-box and Active-X style names below, so
	 * the same bit means the same thing in each.
	 */
	public static final int COMMON_NOTIFY_DBLCLICK = 0x0100;
	public static final int COMMON_NOTIFY_SELCHANGE = 0x0200;
	public static final int COMMON_UPPER = 0x0800;
	public static final int COMMON_LOWER = 0x1000;

	//
	//****************************************************************************
	//  List Box Control styles use global values as needed
	//****************************************************************************
	//
	public static final int LBS_UNSORTED = COMMON_UNSORTED;
	/**
	 * Box and paging bits fill the gaps between the shared COMMON_ values.
	 */
	public static final int LBS_NO_BOX = 0x0002;
	public static final int LBS_BOX = 0x0004;
	public static final int LBS_NOTIFY_DBLCLICK = COMMON_NOTIFY_DBLCLICK;
	public static final int LBS_NOTIFY_SELCHANGE = COMMON_NOTIFY_SELCHANGE;
	public static final int LBS_PAGED = 0x0400;
	public static final int LBS_UPPER = COMMON_UPPER;
	public static final int LBS_LOWER = COMMON_LOWER;
	public static final int LBS_NO_SEARCH = 0x2000;

	//
	//****************************************************************************
	//  List Box Control properties use global values as needed
	//****************************************************************************
	//
	public static final int LBP_MASS_UPDATE = 0x0003;
	public static final int LBP_INSERTION_INDEX = 0x0004;
	public static final int LBP_DATA_COLUMNS = 0x0005;
	public static final int LBP_DISPLAY_COLUMNS = 0x0006;
	public static final int LBP_QUERY_INDEX = 0x0007;
	public static final int LBP_ALIGNMENT = 0x0008;
	public static final int LBP_SEPARATION = 0x0009;
	public static final int LBP_DIVIDERS = 0x000a;
	public static final int LBP_SORT_ORDER = 0x000b;

	/**
	 * From 0x1001 up are the list operations: add, reset, delete and so on.
	 */
	public static final int LBP_ITEM_TO_ADD = 0x1001;
	public static final int LBP_RESET_LIST = 0x1002;
	public static final int LBP_ITEM_TO_DELETE = 0x1003;
	public static final int LBP_SEARCH_TEXT = 0x1004;
	public static final int LBP_SELECTION_INDEX = 0x1007;
	public static final int LBP_ITEM_VALUE = 0x1008;
	public static final int LBP_THUMB_POSITION = 0x1009;

	//
	//****************************************************************************
	//  Combo Box Control styles use global values as needed
	//****************************************************************************
	//
	public static final int CMS_DROP_DOWN = 0x0000;
	/**
	 * CMS_DROP_DOWN above is 0, so isStyle(CMS_DROP_DOWN) is true for every style word.
	 */
	public static final int CMS_UNSORTED = COMMON_UNSORTED;
	public static final int CMS_STATIC_LIST = 0x0002;
	public static final int CMS_DROP_LIST = 0x0004;
	public static final int CMS_BOX = 0x0008;
	public static final int CMS_NO_BOX = 0x0010;
	public static final int CMS_NOTIFY_DBLCLICK = COMMON_NOTIFY_DBLCLICK;
	public static final int CMS_NOTIFY_SELCHANGE = COMMON_NOTIFY_SELCHANGE;
	public static final int CMS_UPPER = COMMON_UPPER;
	public static final int CMS_LOWER = COMMON_LOWER;

	//
	//****************************************************************************
	//  Combo Box Control properties use global values as needed
	//****************************************************************************
	//
	public static final int CMP_MASS_UPDATE = 0x0003;
	public static final int CMP_MAX_TEXT = 0x0004;
	public static final int CMP_INSERTION_INDEX = 0x0005;

	public static final int CMP_ITEM_TO_ADD = 0x1001;
	public static final int CMP_RESET_LIST = 0x1002;
	public static final int CMP_ITEM_TO_DELETE = 0x1003;

	//
	//****************************************************************************
	//  Frame Control styles use global values as needed
	//****************************************************************************
	//
	public static final int FS_RAISED = 0x0001;
	public static final int FS_LOWERED = 0x0002;
	public static final int FS_ENGRAVED = 0x0004;
	public static final int FS_RIMMED = 0x0008;
	public static final int FS_HEAVY = 0x0010;
	public static final int FS_VERY_HEAVY = 0x0020;
	public static final int FS_ALTERNATE = 0x0040;
	public static final int FS_FULL_HEIGHT = 0x0080;

	//
	//****************************************************************************
	//  Frame Control properties use global values as needed
	//****************************************************************************
	//
	public static final int FP_HIGH_COLOR = 0x0001;
	public static final int FP_LOW_COLOR = 0x0002;
	public static final int FP_FILL_COLOR = 0x0003;
	public static final int FP_FILL_PERCENT = 0x0004;
	public static final int FP_FILL_COLOR2 = 0x0005;
	public static final int FP_TITLE_POSITION = 0x0006;

	//
	//****************************************************************************
	//  Tab Control styles use global values as needed
	//****************************************************************************
	//
	public static final int TS_MULTILINE = 0x0001;
	public static final int TS_BUTTONS = 0x0002;
	public static final int TS_FIXED_WIDTH = 0x0004;

	//
	//****************************************************************************
	//  Tab Control properties use global values as needed
	//****************************************************************************
	//
	public static final int TP_BITMAP_HANDLE = 0x0001;
	public static final int TP_BITMAP_WIDTH = 0x0002;
	public static final int TP_BITMAP_NUMBER = 0x0003;

	public static final int TP_TAB_TO_ADD = 0x1001;
	public static final int TP_RESET_TABS = 0x1002;
	public static final int TP_TAB_TO_DELETE = 0x1003;

	//
	//****************************************************************************
	//  Bar Control styles use global values as needed
	//****************************************************************************
	public static final int BRS_DOTTED = 0x0001;
	public static final int BRS_DASHED = 0x0002;
	/**
	 * BRS_DOTDASH is BRS_DOTTED | BRS_DASHED, 1 | 2 = 3.
	 */
	public static final int BRS_DOTDASH = 0x0003;

	//
	//****************************************************************************
	//  Bar Control properties use global values as needed
	//****************************************************************************
	//
	public static final int BRP_WIDTH = 0x0001;
	public static final int BRP_COLORS = 0x0002;
	public static final int BRP_SHADING = 0x0003;
	public static final int BRP_POSITION_SHIFT = 0x0004;
	public static final int BRP_LEADING_SHIFT = 0x0005;
	public static final int BRP_TRAILING_SHIFT = 0x0006;

	//
	//****************************************************************************
	//  Bitmap Control styles use global values as needed
	//****************************************************************************
	//
	public static final int BTS_TILED = 0x0100;
	public static final int BTS_CENTERED = 0x0200;
	public static final int BTS_SCALED = 0x0400;

	//
	//****************************************************************************
	//  Bitmap Control properties use global values as needed
	//****************************************************************************
	//
	public static final int BTP_BITMAP_NUMBER = 0x0001;
	public static final int BTP_BITMAP_HANDLE = 0x0002;
	public static final int BTP_BITMAP_START = 0x0003;
	public static final int BTP_BITMAP_END = 0x0004;
	/**
	 * BTP_BITMAP_TIMER is marked internal; the properties from 0x64 up sit apart from the numbered
	 * bitmap ones.
	 */
	public static final int BTP_BITMAP_TIMER = 0x0005;    //internal

	public static final int BTP_TILE_OFFSET = 0x0064;
	public static final int BTP_BORDER_WIDTH = 0x0065;
	public static final int BTP_BORDER_HEIGHT = 0x0066;
	public static final int BTP_IMAGE = 0x0067;

	//
	//****************************************************************************
	//  Grid Control styles use global values as needed
	//****************************************************************************
	//
	public static final int GRS_BOXED = 0x0001;           //GRID
	/**
	 * Grid styles are single bits; the trailing comments note which also apply to tables.
	 */
	public static final int GRS_NO_BOX = 0x0002;              //GRID
	public static final int GRS_VSCROLL = 0x0004;             //GRID
	public static final int GRS_HSCROLL = 0x0008;             //GRID
	public static final int GRS_COLUMN_HEADINGS = 0x0010;     //GRID
	public static final int GRS_ROW_HEADINGS = 0x0020;        //GRID
	public static final int GRS_TILED_HEADINGS = 0x0040;      //GRID
	public static final int GRS_CENTERED_HEADINGS = 0x0080;   //GRID
	public static final int GRS_USE_TAB = 0x0100;             //GRID
	public static final int GRS_ADJUSTABLE_COLUMNS = 0x0200;  //GRID and TABLE
	public static final int GRS_PAGED = 0x0400;               //GRID and TABLE

	//
	//****************************************************************************
	//  Grid Control properties use global values as needed
	//****************************************************************************
	//
	public static final int GRP_ROW_DIVIDERS = 0x0001;
	public static final int GRP_VPADDING = 0x0002;
	public static final int GRP_DIVIDER_COLOR = 0x0003;
	public static final int GRP_INSERTION_INDEX = 0x0004;
	public static final int GRP_DATA_COLUMNS = 0x0005;
	public static final int GRP_DISPLAY_COLUMNS = 0x0006;
	public static final int GRP_ALIGNMENT = 0x0007;
	public static final int GRP_SEPARATION = 0x0008;
	public static final int GRP_COLUMN_DIVIDERS = 0x0009;
	public static final int GRP_ROW_COLOR_PATTERN = 0x000a;
	public static final int GRP_Y = 0x000b;
	public static final int GRP_X = 0x000c;
	public static final int GRP_COLUMN_COLOR = 0x000d;
	public static final int GRP_ROW_COLOR = 0x000e;
	public static final int GRP_CELL_COLOR = 0x000f;
	public static final int GRP_COLUMN_FONT = 0x0010;
	public static final int GRP_ROW_FONT = 0x0011;
	public static final int GRP_CELL_FONT = 0x0012;
	public static final int GRP_BITMAP = 0x0013;
	public static final int GRP_BITMAP_NUMBER = 0x0014;
	public static final int GRP_BITMAP_WIDTH = 0x0015;
	public static final int GRP_BITMAP_TRAILING = 0x0016;
	public static final int GRP_NUM_ROWS = 0x0017;
	public static final int GRP_CURSOR_Y = 0x0018;
	public static final int GRP_CURSOR_X = 0x0019;
	public static final int GRP_CURSOR_FRAME_WIDTH = 0x001a;
	public static final int GRP_VIRTUAL_WIDTH = 0x001b;
	public static final int GRP_DATA_TYPES = 0x001c;
	public static final int GRP_CURSOR_COLOR = 0x001d;
	public static final int GRP_HEADING_COLOR = 0x001e;
	public static final int GRP_HEADING_FONT = 0x001f;
	public static final int GRP_HEADING_DIVIDER_COLOR = 0x0020;
	public static final int GRP_START_X = 0x0021;
	public static final int GRP_START_Y = 0x0022;
	public static final int GRP_REGION_COLOR = 0x0023;
	public static final int GRP_MASS_UPDATE = 0x0024;
	public static final int GRP_HIDDEN_DATA = 0x0025;
	public static final int GRP_END_COLOR = 0x0026;
	public static final int GRP_FILE_POS = 0x0027;
	public static final int GRP_NUM_COL_HEADINGS = 0x0028;

	/**
	 * Grid properties from 0x1001 up are operations on records and cells rather than stored
	 * settings.
	 */
	public static final int GRP_RECORD_TO_ADD = 0x1001;
	public static final int GRP_RESET_GRID = 0x1002;
	public static final int GRP_CELL_DATA = 0x1003;
	public static final int GRP_RECORD_TO_DELETE = 0x1004;
	public static final int GRP_RECORD_DATA = 0x1005;
	public static final int GRP_LAST_ROW = 0x1006;
	public static final int GRP_VSCROLL_POS = 0x1007;
	public static final int GRP_HSCROLL_POS = 0x1008;
	public static final int GRP_ACTION = 0x1009;
	public static final int GRP_SEARCH_TEXT = 0x100a;
	public static final int GRP_SEARCH_OPTIONS = 0x100b;
	public static final int GRP_INSERT_ROWS = 0x100c;

	//
	//****************************************************************************
	//  Tree View Control styles use global values as needed
	//****************************************************************************
	//
	public static final int TVS_BOXED = 0x0001;
	public static final int TVS_NO_BOX = 0x0002;
	public static final int TVS_BUTTONS = 0x0004;
	public static final int TVS_SHOW_LINES = 0x0008;
	public static final int TVS_LINES_AT_ROOT = 0x0010;
	public static final int TVS_SHOW_SEL_ALWAYS = 0x0020;

	//
	//****************************************************************************
	//  Tree View Control properties use global values as needed
	//****************************************************************************
	public static final int TVP_PARENT = 0x0001;
	public static final int TVP_PLACEMENT = 0x0002;
	public static final int TVP_ITEM = 0x0003;
	public static final int TVP_BITMAP_HANDLE = 0x0004;
	public static final int TVP_BITMAP_WIDTH = 0x0005;

	/**
	 * Tree-view properties from 0x1001 up act on items.
	 */
	public static final int TVP_ITEM_TO_ADD = 0x1001;
	public static final int TVP_ITEM_TEXT = 0x1002;
	public static final int TVP_NEXT_ITEM = 0x1003;
	public static final int TVP_ITEM_TO_DELETE = 0x1004;
	public static final int TVP_RESET_LIST = 0x1005;
	public static final int TVP_ENSURE_VISIBLE = 0x1006;
	public static final int TVP_EXPAND = 0x1007;
	public static final int TVP_ITEM_TO_EMPTY = 0x1008;
	public static final int TVP_BITMAP_NUMBER = 0x1009;
	public static final int TVP_HIDDEN_DATA = 0x100a;
	public static final int TVP_HAS_CHILDREN = 0x100b;

	//
	//****************************************************************************
	//  Web Browser Control styles use global values as needed
	//****************************************************************************
	public static final int WBS_NOTIFY_CHANGE = 0x0001;

	//
	//****************************************************************************
	//  Web Browser Control properties use global values as needed
	//****************************************************************************
	public static final int WBP_BUSY = 0x0001;
	/**
	 * Browser properties 1 to 6 read state, while those from 0x1001 up trigger navigation.
	 */
	public static final int WBP_TYPE = 0x0002;
	public static final int WBP_STATUS_TEXT = 0x0003;
	public static final int WBP_NAVIGATE_URL = 0x0004;
	public static final int WBP_PROGRESS = 0x0005;
	public static final int WBP_MAX_PROGRESS = 0x0006;

	public static final int WBP_GO_BACK = 0x1001;
	public static final int WBP_GO_FORWARD = 0x1002;
	public static final int WBP_GO_HOME = 0x1003;
	public static final int WBP_GO_SEARCH = 0x1004;
	public static final int WBP_REFRESH = 0x1005;
	public static final int WBP_STOP = 0x1006;

	//
	//****************************************************************************
	//  Active-X Control styles use global values as needed
	//****************************************************************************
	public static final int AXS_USE_RETURN = COMMON_NOTIFY_DBLCLICK;
	/**
	 * Active-X styles reuse the values of COMMON_NOTIFY_DBLCLICK 0x100 and COMMON_NOTIFY_SELCHANGE
	 * 0x200, with 0x400 added.
	 */
	public static final int AXS_USE_TAB = COMMON_NOTIFY_SELCHANGE;
	public static final int AXS_USE_ALT = 0x0400;

	//
	//****************************************************************************
	//  Terminal Component related defines
	//****************************************************************************
	//
	public static final int COLOR_BIT_REVERSE_VIDEO = 0x0400;
	/**
	 * These bits lie above the 10-bit color field (mask & 0x3FF) that setColor decodes; reverse
	 * video at 0x400 is the first bit past it.
	 */
	public static final int COLOR_BIT_LOW_INTENSITY = 0x0800;
	public static final int COLOR_BIT_HIGH_INTENSITY = 0x1000;
	public static final int COLOR_BIT_UNDERLINE = 0x2000;
	public static final int COLOR_BIT_BLINK = 0x4000;
	public static final int COLOR_BIT_PROTECTED = 0x8000;
	public static final int COLOR_BIT_BG_LOW_INTENSITY = 0x010000;
	public static final int COLOR_BIT_BG_HIGH_INTENSITY = 0x020000;

	//
	//***************************************************************************
	//  Status Bar Control properties use global values as needed
	//***************************************************************************
	//
	public static final int SBS_GRIP = 0x0001;

	/**
	 * Status-bar properties restart at 1, like every per-control property group.
	 */
	public static final int SBP_PANEL_WIDTHS = 0x0001;
	public static final int SBP_PANEL_STYLE = 0x0002;
	public static final int SBP_PANEL_TEXT = 0x0003;
	public static final int SBP_PANEL_INDEX = 0x0004;

	//
	//****************************************************************************
	// Action defines
	//****************************************************************************
	//
	public static final int ACTION_CUT = 0x0001;
	/**
	 * Action numbers for edit actions such as cut, copy, paste and undo.
	 */
	public static final int ACTION_COPY = 0x0002;
	public static final int ACTION_PASTE = 0x0003;
	public static final int ACTION_DELETE = 0x0004;
	public static final int ACTION_UNDO = 0x0005;
	public static final int ACTION_SELECT = 0x0006;

	//
	//***************************************************************************
	//  Special Terminal Keys
	//***************************************************************************
	//
	public static final int AbortKey = 0x1b;
	/**
	 * Codes for special terminal keys; the function keys F1 to F10 run 0x01 to 0x0A and shifted F1
	 * to F10 run 0x0B to 0x14.
	 */
	public static final int ReturnKey = 0x0d;
	public static final int UpKey = 0x34;
	public static final int DownKey = 0x35;
	public static final int LeftKey = 0x32;
	public static final int RightKey = 0x33;
	public static final int TabKey = 0x09;
	public static final int ShiftTab = 0x6f;
	public static final int PageUp = 0x43;
	public static final int PageDown = 0x44;

	public static final int F1Key = 0x01;
	public static final int F2Key = 0x02;
	public static final int F3Key = 0x03;
	public static final int F4Key = 0x04;
	public static final int F5Key = 0x05;
	public static final int F6Key = 0x06;
	public static final int F7Key = 0x07;
	public static final int F8Key = 0x08;
	public static final int F9Key = 0x09;
	public static final int F10Key = 0x0a;

	public static final int Sf1Key = 0x0b;
	public static final int Sf2Key = 0x0c;
	public static final int Sf3Key = 0x0d;
	public static final int Sf4Key = 0x0e;
	public static final int Sf5Key = 0x0f;
	public static final int Sf6Key = 0x10;
	public static final int Sf7Key = 0x11;
	public static final int Sf8Key = 0x12;
	public static final int Sf9Key = 0x13;
	public static final int Sf10Key = 0x14;

	/**
	 * processAcceptEvent puts this value into the event's exception value for
	 * EVENT_ACTION_FAIL_TERMINATE; it equals W_EVENT.
	 */
	public static final int EventOccurs = 96;

	/**
	 * Each P_ code has P_TERMINATION_VALUE (1) in the high 16 bits, so P_LINE is 0x10000 and
	 * P_COLUMN 0x10001, which keeps them apart from the small control-specific property numbers.
	 */
	public static final int P_LINE = P_TERMINATION_VALUE << 16;
	public static final int P_COLUMN = P_TERMINATION_VALUE << 16 | 1;
	public static final int P_SIZE = P_TERMINATION_VALUE << 16 | 3;
	public static final int P_LINES = P_TERMINATION_VALUE << 16 | 4;
	public static final int P_CSIZE = P_TERMINATION_VALUE << 16 | 5;
	public static final int P_CLINES = P_TERMINATION_VALUE << 16 | 6;
	public static final int P_TITLE = P_TERMINATION_VALUE << 16 | 7;
	public static final int P_KEY = P_TERMINATION_VALUE << 16 | 8;
	public static final int P_COLOR = P_TERMINATION_VALUE << 16 | 9;
	public static final int P_FOREGROUND_COLOR = P_TERMINATION_VALUE << 16 | 10;
	public static final int P_BACKGROUND_COLOR = P_TERMINATION_VALUE << 16 | 11;
	public static final int P_VALUE = P_TERMINATION_VALUE << 16 | 12;
	public static final int P_FONT = P_TERMINATION_VALUE << 16 | 13;
	public static final int P_BACKGROUND_HIGH = P_TERMINATION_VALUE << 16 | 14;
	public static final int P_BACKGROUND_LOW = P_TERMINATION_VALUE << 16 | 15;
	public static final int P_BACKGROUND_STANDARD = P_TERMINATION_VALUE << 16 | 16;
	public static final int P_HIGHLIGHT = P_TERMINATION_VALUE << 16 | 17;
	public static final int P_HIGH = P_TERMINATION_VALUE << 16 | 18;
	public static final int P_BOLD = P_TERMINATION_VALUE << 16 | 19;
	public static final int P_LOWLIGHT = P_TERMINATION_VALUE << 16 | 20;
	public static final int P_LOW = P_TERMINATION_VALUE << 16 | 21;
	public static final int P_STANDARD = P_TERMINATION_VALUE << 16 | 22;
	public static final int P_VISIBLE = P_TERMINATION_VALUE << 16 | 23;
	public static final int P_ENABLED = P_TERMINATION_VALUE << 16 | 24;
	public static final int P_ID = P_TERMINATION_VALUE << 16 | 25;
	public static final int P_HELP_ID = P_TERMINATION_VALUE << 16 | 26;
	public static final int P_STYLE = P_TERMINATION_VALUE << 16 | 27;

	/**
	 * Message-box button sets, then the button results and icon choices.
	 */
	public static final int MB_OK = 1;
	public static final int MB_YES_NO = 2;
	public static final int MB_OK_CANCEL = 3;
	public static final int MB_YES_NO_CANCEL = 4;

	public static final int MB_YES = 1;
	public static final int MB_NO = 2;
	public static final int MB_CANCEL = 3;

	public static final int MB_DEFAULT_ICON = 1;
	public static final int MB_WARNING_ICON = 2;
	public static final int MB_ERROR_ICON = 3;

	public static final int WBITMAP_DISPLAY = 1;
	public static final int WBITMAP_DESTROY = 2;
	public static final int WBITMAP_LOAD = 3;
	public static final int WBITMAP_NO_FILL = 1;

	public static final int WBERR_UNSUPPORTED = 0;
	public static final int WBERR_FILE_ERROR = -1;
	public static final int WBERR_NO_MEMORY = -2;
	public static final int WBERR_NOT_BITMAP = -3;
	public static final int WBERR_FORMAT_UNSUPPORTED = -4;
	public static final int WBERR_MISSING_DLL = -5;

	/**
	 * Results of IO.processEventProcedure; processAcceptEvent decides from them whether the accept
	 * call ends and whether the event counts as handled.
	 */
	public static final int EVENT_ACTION_NORMAL = 0;  //issue from/to
	public static final int EVENT_ACTION_TERMINATE = 1;  //terminate accept/end dialog
	public static final int EVENT_ACTION_CONTINUE = 2;  //continue event procedure
	public static final int EVENT_ACTION_IGNORE = 3;  //ignore error
	public static final int EVENT_ACTION_FAIL = 4;  //fail procedure
	public static final int EVENT_ACTION_COMPLETE = 5;  //complete event procedure
	public static final int EVENT_ACTION_FAIL_TERMINATE = 7;  //fail and terminate accept call

	/**
	 * W_ codes count down from 99.
	 */
	public static final int W_TIMEOUT = 99;
	public static final int W_CONVERSION_ERROR = 98;
	public static final int W_NO_FIELDS = 97;
	public static final int W_EVENT = 96;
	public static final int W_MESSAGE = 95;

	public static final int CMD_CLOSE = 1;
	public static final int CMD_GOTO = 3;
	public static final int CMD_CLICKED = 4;
	public static final int CMD_DBLCLICK = 5;
	public static final int CMD_ACTIVATE = 6;
	public static final int CMD_TABCHANGED = 7;
	public static final int CMD_HELP = 8;
	public static final int CMD_WINDOWREMOVED = 300;

	/**
	 * Notification numbers from 0x1003 up.
	 */
	public static final int NTF_SELCHANGE = 0x1003;
	public static final int NTF_CHANGED = 0x1004;
	public static final int NTF_PL_NEXT = 0x1005;
	public static final int NTF_PL_PREV = 0x1006;
	public static final int NTF_PL_NEXTPAGE = 0x1007;
	public static final int NTF_PL_PREVPAGE = 0x1008;
	public static final int NTF_PL_FIRST = 0x1009;
	public static final int NTF_PL_LAST = 0x100A;
	public static final int NTF_PL_SEARCH = 0x100B;
	public static final int NTF_RESIZED = 0x1012;

	/**
	 * Message numbers from 0x4001 up, mostly in sequence; MSG_INIT_MENU and MSG_END_MENU are the
	 * two that handlePopup sends.
	 */
	public static final int MSG_SB_NEXT = 0x4001;
	public static final int MSG_SB_PREV = 0x4002;
	public static final int MSG_SB_NEXTPAGE = 0x4003;
	public static final int MSG_SB_PREVPAGE = 0x4004;
	public static final int MSG_SB_THUMB = 0x4005;
	public static final int MSG_SB_THUMBTRACK = 0x4006;
	public static final int MSG_VALIDATE = 0x4007;
	public static final int MSG_BEGIN_ENTRY = 0x4008;
	public static final int MSG_FINISH_ENTRY = 0x4009;
	public static final int MSG_CANCEL_ENTRY = 0x400A;
	public static final int MSG_GOTO_CELL = 0x400B;
	public static final int MSG_GOTO_CELL_MOUSE = 0x400C;
	public static final int MSG_MENU_INPUT = 0x400D;
	public static final int MSG_INIT_MENU = 0x400E;
	public static final int MSG_END_MENU = 0x400F;
	public static final int MSG_BITMAP_CLICKED = 0x4010;
	public static final int MSG_BITMAP_DBLCLICK = 0x4011;
	public static final int MSG_HEADING_CLICKED = 0x4012;
	public static final int MSG_HEADING_DBLCLICK = 0x4013;
	public static final int MSG_GOTO_CELL_DRAG = 0x4014;
	public static final int MSG_HEADING_DRAGGED = 0x4015;
	public static final int MSG_BEGIN_DRAG = 0x4016;
	public static final int MSG_END_DRAG = 0x4017;
	public static final int MSG_BEGIN_HEADING_DRAG = 0x4018;
	public static final int MSG_END_HEADING_DRAG = 0x4019;
	public static final int MSG_COL_WIDTH_CHANGED = 0x401A;
	public static final int MSG_TV_SELCHANGING = 0x401B;
	public static final int MSG_TV_SELCHANGE = 0x401C;
	public static final int MSG_TV_EXPANDING = 0x401D;
	public static final int MSG_TV_EXPANDED = 0x401D;   //same as EXPANDING
	public static final int MSG_CLOSE = 0x401F;
	public static final int MSG_SPIN_UP = 0x4020;
	public static final int MSG_SPIN_DOWN = 0x4021;
	public static final int MSG_PAGED_NEXT = 0x4023;
	public static final int MSG_PAGED_PREV = 0x4024;
	public static final int MSG_PAGED_NEXTPAGE = 0x4025;
	public static final int MSG_PAGED_PREVPAGE = 0x4026;
	public static final int MSG_PAGED_FIRST = 0x4027;
	public static final int MSG_PAGED_LAST = 0x4028;
	public static final int MSG_GRID_RBUTTON_DOWN = 0x402a;
	public static final int MSG_GRID_RBUTTON_UP = 0x402b;
	public static final int MSG_TV_DBLCLICK = 0x402c;
	public static final int MSG_WB_BEFORE_NAVIGATE = 0x402d;
	public static final int MSG_WB_NAVIGATE_COMPLETE = 0x402e;
	public static final int MSG_WB_DOWNLOAD_BEGIN = 0x402f;
	public static final int MSG_WB_DOWNLOAD_COMPLETE = 0x4030;
	public static final int MSG_WB_PROGRESS_CHANGE = 0x4031;
	public static final int MSG_WB_STATUS_TEXT_CHANGE = 0x4032;
	public static final int MSG_WB_TITLE_CHANGE = 0x4033;

	/**
	 * Action numbers for paging, window state and stacking order.
	 */
	public static final int ACTION_FIRST_PAGE = 10;
	public static final int ACTION_LAST_PAGE = 11;
	public static final int ACTION_CURRENT_PAGE = 12;

	public static final int ACTION_MINIMIZE = 20;
	public static final int ACTION_MAXIMIZE = 21;
	public static final int ACTION_RESTORE = 22;

	public static final int ACTION_TOFRONT = 0x407;
	public static final int ACTION_TOBACK = 0x408;

	/**
	 * Paged-list status values sit in the 0x7FFF high word, far above any ordinary index.
	 */
	public static final int PAGED_AT_START = 0x7FFF0001;
	public static final int PAGED_AT_END = 0x7FFF0002;
	public static final int PAGED_EMPTY = 0x7FFF0003;

	/**
	 * Grid search results, from not found to found after wrapping.
	 */
	public static final int GRDSRCH_NOT_FOUND = 0;
	public static final int GRDSRCH_FOUND = 1;
	public static final int GRDSRCH_WRAPPED = 2;

	//
	//****************************************************************************
	//  Constants for TVINSERT and TVWALK
	//****************************************************************************
	//
	public static final int TVPLACE_FIRST = -0x0ffff;
	/**
	 * TVPLACE_LAST is 0, while TVPLACE_FIRST and TVPLACE_SORT are negative.
	 */
	public static final int TVPLACE_LAST = 0;
	public static final int TVPLACE_SORT = -0x0fffd;
	public static final int TVPLACE_MASK = 3;

	/**
	 * Walk directions for tree items, numbered 1 to 8.
	 */
	public static final int TVNI_CHILD = 1;
	public static final int TVNI_FIRST_VISIBLE = 2;
	public static final int TVNI_NEXT = 3;
	public static final int TVNI_NEXT_VISIBLE = 4;
	public static final int TVNI_PARENT = 5;
	public static final int TVNI_PREVIOUS = 6;
	public static final int TVNI_PREVIOUS_VISIBLE = 7;
	public static final int TVNI_ROOT = 8;

	public static final int TVFLAG_COLLAPSE = 1;
	public static final int TVFLAG_EXPAND = 2;

	public static final int TVFLAG_PROGRAM = 0;
	public static final int TVFLAG_MOUSE = 1;
	public static final int TVFLAG_KEYBOARD = 2;

	//***************************************************************************
	//  Constants for paged lists
	//***************************************************************************
	//
	public static final int PL_SORT_DEFAULT = 0;
	/**
	 * Sort choices for paged lists.
	 */
	public static final int PL_SORT_NONE = 1;
	public static final int PL_SORT_NATIVE = 2;
	public static final int PL_SORT_NATIVE_IGNORE_CASE = 3;

	//
	//***************************************************************************
	//  TCL COLORS
	//***************************************************************************
	//
	public static final int BLACK = 0;
	/**
	 * Color numbers 0 to 7 index the normal half of colorArray; adding 8 selects the bright entry,
	 * so RED 4 becomes 12. BROWN shares YELLOW's number.
	 */
	public static final int BLUE = 1;
	public static final int GREEN = 2;
	public static final int CYAN = 3;
	public static final int RED = 4;
	public static final int MAGENTA = 5;
	public static final int YELLOW = 6;
	public static final int BROWN = YELLOW;
	public static final int WHITE = 7;

	private static final int ZERO = 0x00;
	/**
	 * Channel levels that colorIntegerArray is built from: NORM 0x42, BRIT 0x84 (NORM * 2), LITE
	 * 0xB8 for the light gray entry and PURE 0xFF.
	 */
	private static final int NORM = 0x42;
	private static final int BRIT = NORM * 2;
	private static final int LITE = 0xB8;
	private static final int PURE = 0xFF;

	/**
	 * COLOR_TRANS selects the case in adjustColor; as an uninitialized static int it starts at 0,
	 * meaning no translation.
	 */
	public static int COLOR_MODEL; //how to map color data from model to view
	public static int COLOR_TRANS;  //translate colors between model and view
	public static int INTENSITY_FLAGS; //default intensities for fg and bg

	public static int BACKGROUND_INTENSITY; //default background intensity
	public static int FOREGROUND_INTENSITY; //default foreground intensity
	public static boolean whiteFill; //fill with whitespace or blackspace
	public static boolean lines3D; //3D lines or simple line boxes for ACUCOBOL

	/**
	 * When non-null, adjustColor returns COLOR_TABLE[fg + 16 * bg] instead of the packed index
	 * itself.
	 */
	private static byte[] COLOR_TABLE; //extended color table for more complex models

	static {
		// Installs the native look and feel once, when the class is loaded and before any control
		// is built.
		LNF.setNativeLookAndFeel();

		RuntimeEnvironment.isGlobalParameter("TEMPORARY-CONTROLS");
	}

	//
	//***************************************************************************
	//  AWT/TCL COLORS
	//***************************************************************************
	//

	/**
	 * RGB values of the 16 COBOL colors
	 */
	static protected final int[] colorIntegerArray = new int[]{
			0x000000, 0x000084,
			0x008400, 0x008484,
			0x840000, 0x840084,
			0x848400, 0xb8b8b8,
			0x424242, 0x4242ff,
			0x42ff42, 0x42ffff,
			0xff4242, 0xff42ff,
			0xffff42, 0xffffff};

	/**
	 * Colors of the 16 COBOL color numbers
	 */
	static protected final Color colorArray[] = new Color[]{
			new Color(0x000000),
			new Color(0x000084),
			new Color(0x008400),
			new Color(0x008484),
			new Color(0x840000),
			new Color(0x840084),
			new Color(0x848400),
			new Color(0xb8b8b8),

			new Color(0x424242),
			new Color(0x4242ff),
			new Color(0x42ff42),
			new Color(0x42ffff),
			new Color(0xff4242),
			new Color(0xff42ff),
			new Color(0xffff42),
			new Color(0xffffff)};

	//****************************************************************************
	//  LComponent values that get set via COBOL interface
	//****************************************************************************
	//
	//****************************************************************************
	//  The following properties are common to all controls
	//****************************************************************************
	//
	public void setTerminationValue(int value) {
		terminationValue = value;
	}

	public int getTerminationValue() {
		return terminationValue;
	}

	public void setExceptionValue(int value) {
		exceptionValue = value;
	}

	public int getExceptionValue() {
		return exceptionValue;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String value) {
		// The raw string is kept as title, and a null title is cleaned as "". The first '&' marks
		// the key: "&File" gives clean title "File" and key text "File", whose 'F' reaches
		// setKey(char).
		this.title = value;
		if (value == null) {
			value = "";
		}
		int index = value.indexOf('&');        //find first embedded ampersand

		if (index >= 0) {
			try {
				// Two '&' in a row move the marker to the second one: "Save &&As" gives clean
				// title "Save &As" and key text "As". A trailing '&' makes charAt throw; that
				// exception is caught and the first index stays.
				if (value.charAt(index + 1) == '&') {  //don't fuss over double ampersand
					index = value.indexOf('&', index + 1);       //find second embedded ampersand
				}
			} catch (Exception noMoreChars) {
				if (IS_LOGGING_INFO) {
					LOGGER.info("catch(Exception noMoreChars). ");
					noMoreChars.printStackTrace();
				}
			}

			if (index >= 0) {
				String left = "";
				String right = "";

				if (index > 0) {
					left = value.substring(0, index);
				}

				// For "Go&" the marker is the last character, so nothing follows it: the clean
				// title is "Go" and setKey gets "", which sets no key character.
				if (index < value.length() - 1) {
					right = value.substring(index + 1);
				}

				value = left + right;
				// The whole remainder is passed on; setKey(String) then uses only its first
				// character.
				setKey(right);
			}
		}

		setCleanTitle(value);
	}

	public void setCleanTitle(String title) {
		cleanTitle = title;
	}

	public String getKey() {
		return keyLetter;
	}

	public void setKey(String key) {
		// keyLetter is stored before the null check, so null clears it. An empty string makes
		// charAt throw, which is caught, and setKey(char) is not called.
		keyLetter = key;

		if (key == null) {
			return;
		}

		try {
			char c = key.charAt(0);

			// setKey(char) is empty in this class; subclasses override it to bind the key.
			setKey(c);
		} catch (Exception noKeyPresent) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception noKeyPresent). ");
				noKeyPresent.printStackTrace();
			}
		}
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setKey(char key) {
	}

	public int getId() {
		return identifier;
	}

	public void setId(int value) {
		// Only the low 15 bits are kept: 40000 becomes 40000 & 0x7FFF = 7232, and a negative id
		// also comes out between 0 and 32767.
		value &= 0x7fff;
		this.identifier = value;
	}

	public int getHelpId() {
		return helpId;
	}

	public void setHelpId(int value) {
		helpId = value;
	}

	@SuppressWarnings({"EmptyCatchBlock", "UnusedDeclaration"})
	public void setHelpString(String value) {
		try {
			helpString = value;
		} catch (Exception e) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception e). ");
				e.printStackTrace();
			}
		}
	}

	public String getHelpString() {
		// With neither a help string nor a help id set, this returns "0".
		if (helpString != null) {
			return helpString;
		} else {
			return String.valueOf(helpId);
		}
	}

	public boolean isHigh() {
		return highIntensityForeground;
	}

	public int getHigh() {
		return highIntensityForeground ? 1 : 0;
	}

	public void setHigh() {
		// Reapplying the stored color number is what makes the new intensity visible. Until a
		// COBOL color has been set (foregroundColor is -1), only the flag changes.
		highIntensityForeground = true;
		if (foregroundColor >= 0) {
			setForegroundColor(foregroundColor);
		}
	}

	public void setHigh(boolean state) {
		if (state) {
			setHigh();
		} else {
			setLow();
		}
	}

	public boolean isLow() {
		return !highIntensityForeground;
	}

	public int getLow() {
		return !highIntensityForeground ? 1 : 0;
	}

	public void setLow() {
		highIntensityForeground = false;
		if (foregroundColor >= 0) {
			setForegroundColor(foregroundColor);
		}
	}

	public void setLow(boolean state) {
		if (state) {
			setLow();
		} else {
			setHigh();
		}
	}

	public boolean isStandard() {
		return highIntensityForeground == standardHighForeground;
	}

	public int getStandard() {
		return isStandard() ? 1 : 0;
	}

	public void setStandard() {
		highIntensityForeground = standardHighForeground;
		if (foregroundColor >= 0) {
			setForegroundColor(foregroundColor);
		}
	}

	public void setStandard(boolean state) {
		if (state) {
			// false picks the opposite of the shared default rather than plain low intensity.
			highIntensityForeground = standardHighForeground;
		} else {
			highIntensityForeground = !standardHighForeground;
		}
		if (foregroundColor >= 0) {
			setForegroundColor(foregroundColor);
		}
	}

	public int getForegroundDirect() {
		// A stored COBOL number wins. Otherwise the current AWT foreground's RGB is compared with
		// the 16-entry table, bright indexes 8 to 15 are folded to 0 to 7, and with no match the
		// nearest of the eight normal colors is used.
		if (foregroundColor >= 0) {
			return foregroundColor;
		}

		Color foregroundColor = getForeground();
		int rgb = foregroundColor.getRGB();
		int length = 16;

		for (int i = 0; i < length; i++) {
			if (rgb == colorIntegerArray[i]) {
				if (i > 7) {
					return i - 8;
				} else {
					return i;
				}
			}

		}

		//not an exact match of the standard colors (setForeground(Color c) can do this)
		return getClosestColorIndex(foregroundColor);
	}

	public int getForegroundColor() {
		// Under reverse video the foreground number was painted as the AWT background, so that
		// side is read back.
		int value = reversed ? getBackgroundDirect() : getForegroundDirect();
		// The result is always 0 to 7: a stored 12 (bright red) reports as 4.
		return value > 7 ? value - 8 : value;
	}

	public void setForegroundColor(int color) {
		// The field keeps the unshifted number, so getForegroundDirect and the intensity setters
		// see 0 to 7 even when a bright color is painted.
		foregroundColor = color;

		// With high intensity, 4 (red) becomes 12, which colorArray holds as 0xff4242; numbers 8
		// and up are left as given.
		if (highIntensityForeground && color < 8) {
			color += 8;
		}

		// invert the colors as needed
		if (reversed) {
			setBackgroundDirect(color);
		} else {
			setForegroundDirect(color);
		}
	}

	//no checking for highIntensityFlags or reversed for direct access
	public void setForegroundDirect(int color) {
		// adjustForeground runs the number through COLOR_TRANS, monochrome and COLOR_TABLE before
		// the colorArray lookup.
		Color c = colorArray[adjustForeground(color)];
		setForeground(c);
	}

	public int getBackgroundDirect() {
		if (backgroundColor >= 0) {
			return backgroundColor;
		}

		Color backgroundColor = getBackground();
		int rgb = backgroundColor.getRGB();
		int length = 16;

		for (int i = 0; i < length; i++) {
			if (rgb == colorIntegerArray[i]) {
				// Unlike the foreground lookup, the matched index is returned as is;
				// getBackgroundColor does the folding to 0 to 7.
				return i;
			}
		}

		//not an exact match of the standard colors (setBackground(Color c) can do this)
		return getClosestColorIndex(backgroundColor);
	}

	public int getBackgroundColor() {
		int value = reversed ? getForegroundDirect() : getBackgroundDirect();
		return value > 7 ? value - 8 : value;
	}

	public void setBackgroundColor(int color) {
		backgroundColor = color;

		{
			// Only numbers 2 to 7 are brightened for the background: 3 becomes 11, while 0 and 1
			// stay in the normal range even with high background intensity.
			if (highIntensityBackground && color < 8 && color > 1) {
				color += 8;
			}

			// invert the colors as needed
			if (reversed) {
				setForegroundDirect(color);
			} else {
				setBackgroundDirect(color);
			}
		}
	}

	//no checking for highIntensityFlags or reversed for direct access
	public void setBackgroundDirect(int color) {
		Color c = colorArray[adjustBackground(color)];
		setBackground(c);
	}

	public void setForegroundRGB(int rgb) {
		// new Color(int) uses the low 24 bits as RGB and makes the color opaque.
		setForeground(new Color(rgb));
	}

	public int getForegroundRGB() {
		Color c = getForeground();

		if (c != null) {
			return c.getRGB();
		}

		return -1;
	}

	public void setBackgroundRGB(int rgb) {
		setBackground(new Color(rgb));
	}

	public int getBackgroundRGB() {
		Color c = getBackground();

		if (c != null) {
			return c.getRGB();
		}

		return -1;
	}

	public static boolean isStandardHigh() {
		return standardHigh;
	}

	@SuppressWarnings("UnusedDeclaration")
	public void setStandardHigh(boolean state) {
		standardHigh = state;
	}

	public boolean isBackgroundHigh() {
		return highIntensityBackground;
	}

	public boolean isBackgroundLow() {
		return !highIntensityBackground;
	}

	public boolean isBackgroundStandard() {
		return highIntensityBackground == standardHighBackground;
	}

	public int getBackgroundHigh() {
		return isBackgroundHigh() ? 1 : 0;
	}

	public int getBackgroundLow() {
		return isBackgroundLow() ? 1 : 0;
	}

	public int getBackgroundStandard() {
		return isBackgroundStandard() ? 1 : 0;
	}

	public void setBackgroundHigh(boolean state) {
		// Only a real change reasserts the current AWT background, so repeated calls do nothing.
		// The stored COBOL background number is not reapplied here.
		boolean oldState = highIntensityBackground;
		highIntensityBackground = state;

		if (oldState != state) {
			setBackground(getBackground());
		}
	}

	public void setBackgroundHigh() {
		setBackgroundHigh(true);
	}

	public void setBackgroundLow() {
		setBackgroundHigh(false);
	}

	public void setBackgroundLow(boolean state) {
		setBackgroundHigh(!state);
	}

	public void setBackgroundStandard() {
		// The standard background follows the shared standardHigh switch.
		setBackgroundHigh(standardHigh);
	}

	public void setBackgroundStandard(boolean state) {
		if (state) {
			setBackgroundHigh(standardHigh);
		} else {
			setBackgroundHigh(!standardHigh);
		}
	}

	public Color getComplexBackgroundColor(int mask) {
		// Decodes the mask as setColor does, 0-based through getCobolColor0. A zero background
		// part gives -1, which getSystemColor turns into the desktop color; mask 5, for example,
		// gives the desktop color as background and red (4) as foreground.
		int color = mask & 0x03ff;
		int bg = (color / 32) - 1;
		return getCobolColor0(bg);
	}

	public Color getComplexForegroundColor(int mask) {
		int color = mask & 0x03ff;
		int fg = (color % 32) - 1;
		return getCobolColor0(fg);
	}

	public void setColor(int mask) {
		// The low 10 bits carry background * 32 + foreground, each stored plus one so that 0 can
		// mean "leave unchanged". Mask 69 gives background 69 / 32 - 1 = 1 (blue) and foreground
		// 69 % 32 - 1 = 4 (red).
		int color = mask & 0x03ff;
		boolean low = ((mask & COLOR_BIT_LOW_INTENSITY) != 0);
		boolean high = ((mask & COLOR_BIT_HIGH_INTENSITY) != 0);
		boolean bg_low = ((mask & COLOR_BIT_BG_LOW_INTENSITY) != 0);
		boolean bg_high = ((mask & COLOR_BIT_BG_HIGH_INTENSITY) != 0);
		boolean reverse = ((mask & COLOR_BIT_REVERSE_VIDEO) != 0);
		boolean read_only = ((mask & COLOR_BIT_PROTECTED) != 0);
		// Reverse video is replaced on every call, so a mask without the bit turns it off.
		reversed = reverse;

		// When neither the HIGH nor the LOW bit is present, the current intensity is kept; when
		// both are present, HIGH wins. The background bits follow the same rule.
		if (high) {
			highIntensityForeground = true;
		} else if (low) {
			highIntensityForeground = false;
		}

		if (bg_high) {
			highIntensityBackground = true;
		} else if (bg_low) {
			highIntensityBackground = false;
		}

		int bg = (color / 32) - 1;
		int fg = (color % 32) - 1;

		if (fg >= 0) {
			// & 0x0f keeps the number within the 16 colors: the largest part, 31, gives 30 and
			// then 30 & 0x0f = 14.
			setForegroundColor(fg & 0x0f);
		}

		if (bg >= 0) {
			setBackgroundColor(bg & 0x0f);
		}

		// The protected bit disables the control and its absence enables it, so every setColor
		// call decides the enabled state.
		setEnabled(!read_only);
	}

	public int getColor() {
		int mask = 0;
		// Rebuilds a mask in setColor's format: foreground 4 and background 1 give (4 + 1) + (1 +
		// 1) * 32 = 69. Exactly one of the HIGH and LOW bits is then added for each layer, plus
		// the reverse and protected bits where they apply.
		int fg = getForegroundColor() + 1;
		int bg = getBackgroundColor() + 1;
		mask = fg + bg * 32;

		if (reversed) {
			mask |= COLOR_BIT_REVERSE_VIDEO;
		}

		if (highIntensityForeground) {
			mask |= COLOR_BIT_HIGH_INTENSITY;
		} else {
			mask |= COLOR_BIT_LOW_INTENSITY;
		}

		if (highIntensityBackground) {
			mask |= COLOR_BIT_BG_HIGH_INTENSITY;
		} else {
			mask |= COLOR_BIT_BG_LOW_INTENSITY;
		}

		// a disabled component is reported as protected (read only)
		if (!isEnabled()) {
			mask |= COLOR_BIT_PROTECTED;
		}

		return mask;
	}

	//****************************************************************************
	//  LComponent values that only get displayed via COBOL interface
	//****************************************************************************
	//
	protected void updateValue() {
		// Copies the displayed text back into the bound Variable; afterProcedure and
		// removeListeners call it so the program sees what the control shows.
		final String func = "LComponent.updateValue(): ";

		if (IS_LOGGING) {
			LOGGER.finer(func + "Hi. Name of this LComponent=" + this.getName()
				+ ". toVariable.toDebugString2()="
				+ (toVariable != null ? makeDisplayable(toVariable.toDebugString2()) : null) + ".");
		}

		String text = null;
		String usaText = null;

		// Nothing is written back until setUsing, setTo or setMultipleUsing has bound a
		// destination Variable.
		if (toVariable != null) {
			text = getValue();

			usaText = makeUsaValue(text);

			if (text != null) {
				// The converted text is moved with moveNational, so the Variable receives the text
				// with the USA decimal separator.
				toVariable.moveNational(usaText);
			}

			if (IS_LOGGING) {
				LOGGER.finer(func + "Bye. name of this LComponent=" + this.getName()
					+ ". getValue()=" + text
					+ ". usaText=" + usaText
					+ ". toVariable.toDebugString2()=" + makeDisplayable(toVariable.toDebugString2()) + ".");
			}
		}
	}

	private String makeUsaValue(String displayed) {
		// Only numeric-edited fields with a picture and comma decimals are converted. '^' serves
		// as a temporary so the two swaps don't undo each other: "1.234,56" becomes "1,234.56".
		if (decimalIsComma && isNumericEdited && picture != null) {
			displayed = displayed.replace('.', '^');
			displayed = displayed.replace(',', '.');
			displayed = displayed.replace('^', ',');
			return displayed;
		}

		return displayed;
	}

	public void setValue(String s) {
		// Only stores the value; subclasses that display text override this method.
		this.value = s;

		if (IS_LOGGING) {LOGGER.finer("Value to be displayed. value=" + value + ". ");}
	}

	public String getValue() {
		if (IS_LOGGING) {LOGGER.finer("value=" + value + ".");}
		return value != null ? value : "";
	}

	//**
	//  Multi-selection methods.  Can be re-defined in controls that support mutliselection.
	//  In this implementation, class just wraps the single-selection methods.
	//**
	public String[] getMultipleValues() {
		// Wraps the raw field, so it can hold null where getValue would give "".
		return (new String[]{value});
	}

	public void setMultipleValues(String[] data) {
		// A null or empty array clears the value, which getValue then reports as "". Otherwise
		// only element 0 is used.
		if (data == null) {
			setValue((String) null);
		} else if (data.length <= 0) {
			setValue((String) null);
		} else {
			setValue(data[0]);
		}
	}

	public void setMultipleValues(Object[] data) {
		if (data == null) {
			setValue((String) null);
		} else if (data.length <= 0) {
			setValue((String) null);
		} else {
			setValue(String.valueOf(data[0]));
		}
	}

	public void setMultipleValues(IDatatype[] data) {
		if (data == null) {
			setValue((String) null);
		} else if (data.length <= 0) {
			setValue((String) null);
		} else {
			setValue(String.valueOf(data[0]));
		}
	}

	//****************************************************************************
	//  Common sized utility methods
	//****************************************************************************
	//
	protected int getUnitWidth() {
		return unitWidth;
	}

	protected int getUnitHeight() {
		return unitHeight;
	}

	public boolean isFontSet() {
		return fontIsSet;
	}

	public void setFont(int value) {
		// The number is resolved through Handle.getFont, and fontHandle is not updated, unlike in
		// setFontHandle(int).
		setFont(Handle.getFont(value));
	}

	public void setFont(Handle h) {
		setFont(h.getFont());
	}

	public void setFont(Font f) {
		// super.setFont runs first so getFont already returns f. fontIsSet becomes true even for
		// null, which stops setWindow from supplying the window's font later.
		super.setFont(f);
		fontIsSet = true;
		if (f == null) {
			return;
		}

		// Units are rebuilt from the new font before the stored lines and size are reapplied, so
		// the bounds follow the font's metrics.
		initializeUnits(f);
		recalculateSizes();
	}

	public void setFontName(String s) {
		// The name is kept exactly as given, while the font comes from Handle.decodeFont.
		fontName = s;
		setFont(Handle.decodeFont(s));
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontHandle(int value) {
		fontHandle = value;
		// Only this overload records the handle number that getFontHandle and P_FONT report.
		setFont(Handle.getFont(value));
	}

	public void setFontHandle(Handle h) {
		setFont(h.getFont());
	}

	public void setFontHandle(Font f) {
		setFont(f);
	}

	public int getFontHandle() {
		return fontHandle;
	}

	public void setControlFont(String s) {
		// Decodes the name with Handle.decodeFont, then applies the font like setFont.
		setControlFont(Handle.decodeFont(s));
	}

	public void setControlFont(int value) {
		setFont(value);
	}

	public void setControlFont(Handle h) {
		setFont(h.getFont());
	}

	public void setControlFont(Font f) {
		setFont(f);
	}

	protected void initializeUnits() {
		// Recomputes units from whatever getFont currently returns, which can be a font inherited
		// from the parent.
		initializeUnits(getFont());
	}

	protected void initializeUnits(Font f) {
		// Without a font, or without metrics for it, the unit fields keep their previous values.
		if (f == null) {
			return;
		}
		FontCache fontCache = getFontCache(f);
		if (fontCache == null) {
			return;
		}

		FontMetrics fm = fontCache.fm;
		if (fm != null) {
			// The unit sizes come from the overridable getDefaultUnit methods; in this class they
			// equal the cell measures of the same font.
			unitHeight = getDefaultUnitHeight(f, fm);
			unitWidth = getDefaultUnitWidth(f, fm);
			maxWidthChar = fontCache.maxWidthChar;
			// Averages the cache's mean glyph width with unitWidth: a mean of 7.5 and a unitWidth
			// of 8 give (7.5 + 8) / 2 = 7.75, which the cast truncates to 7.
			wideWidth = (int) ((fontCache.wideWidth + unitWidth) / 2.0);     //smooth the fonts for better estimate of screen display

			// Units are kept at least 1 pixel so sizes computed from them never collapse to zero
			// per unit.
			if (unitHeight < 1) {
				unitHeight = 1;
			}

			if (unitWidth < 1) {
				unitWidth = 1;
			}
		}
	}

	//****************************************************************************
	// QBasic sized utility methods based on character cell size calculation
	//****************************************************************************
	//
	public void setLine(double line) {
		this.line = line;
		setLinePixelsInternal((int) ((getCellHeight()) * (line - 1.0)));       // QBasic
	}

	public void setLineCells(double line) {
		setLine(line);
	}

	public double getLine() {
		return line;
	}

	public double getLineCells() {
		return line;
	}

	public void setColumn(double column) {
		this.column = column;
		// With an 8-pixel cell, column 10 gives x 8 * 9 = 72 before adjustColumn; fractional
		// columns are truncated by the int cast.
		setColumnPixelsInternal((int) ((getCellWidth()) * (column - 1.0)));          //QBasic
	}

	public void setColumnCells(double column) {
		setColumn(column);
	}

	public double getColumn() {
		return column;
	}

	public double getColumnCells() {
		return column;
	}

	/**
	 * The C-prefixed setters below are empty and their getters return 0.0 in this class;
	 * subclasses supply any real behaviour.
	 */
	public void setClines(double lines) {
	}

	public void setCcolumns(double columns) {
	}

	public void setCline(double line) {
	}

	public void setCcolumn(double column) {
	}

	public void setClinesCells(double lines) {
	}

	public void setCcolumnsCells(double columns) {
	}

	public void setClineCells(double line) {
	}

	public void setCcolumnCells(double column) {
	}

	public double getClines() {
		return (0.0);
	}

	public double getCcolumns() {
		return (0.0);
	}

	public double getCline() {
		return (0.0);
	}

	public double getCcolumn() {
		return (0.0);
	}

	public double getClinesCells() {
		return (0.0);
	}

	public double getCcolumnsCells() {
		return (0.0);
	}

	public double getClineCells() {
		return (0.0);
	}

	public double getCcolumnCells() {
		return (0.0);
	}

	//****************************************************************************
	//  AT based sized utility methods
	//****************************************************************************
	//
	public void setAt(int value) {
		if (value <           100) {
			setLine           (value              /          10);
			setColumn         (value              %          10);
		} else if (value < 10000) {
			setLine           (value              /         100);
			setColumn		  (value              %         100);
		} else if (value < 1000000) {
			setLine           (value              /        1000);
			setColumn         (value              %        1000);
		}
	}

	public void setAt(Variable identifier) {
		int length = identifier.length();
		int value = identifier.toInt();

		switch (length) {
			case 2:
			case 1: {
				setLine(value / 10);
				setColumn(value % 10);
				break;
			}

			case 4:
			case 3: {
				setLine(value / 100);
				setColumn(value % 100);
				break;
			}

			case 5:
			case 6: {
				setLine(value / 1000);
				setColumn(value % 1000);
				break;
			}

			case 7:
			case 8: {
				setLine(value / 10000);
				setColumn(value % 10000);
				break;
			}

			default: {
			}
		}
	}

	public void setAtCells(int value) {
		// Same split as setAt, passed through the cell setters, which here forward to setLine and
		// setColumn.
		if (value <           100) {
			setLineCells      (value              /          10);
			setColumnCells    (value              %          10);
		} else if (value < 10000) {
			setLineCells      (value              /         100);
			setColumnCells	  (value              %         100);
		} else if (value < 1000000) {
			setLineCells      (value              /        1000);
			setColumnCells    (value              %        1000);
		}
	}

	public void setAtCells(Variable identifier) {
		// Same length-based split as setAt(Variable), passed through the cell setters.
		int length = identifier.length();
		int value = identifier.toInt();

		switch (length) {
			case 2:
			case 1: {
				setLineCells(value / 10);
				setColumnCells(value % 10);
				break;
			}

			case 4:
			case 3: {
				setLineCells(value / 100);
				setColumnCells(value % 100);
				break;
			}

			case 5:
			case 6: {
				setLineCells(value / 1000);
				setColumnCells(value % 1000);
				break;
			}

			case 7:
			case 8: {
				setLineCells(value / 10000);
				setColumnCells(value % 10000);
				break;
			}

			default: {
			}
		}
	}

	public void setAtPixels(int value) {
		// Same split as setAt, but the parts are pixels: 1205 places the control at y 12 and x 5
		// plus the adjust offsets, and line and column are then recomputed from those pixels.
		if (value < 100) {
			setLinePixels(value / 10);
			setColumnPixels(value % 10);
		} else if (value < 10000) {
			setLinePixels(value / 100);
			setColumnPixels(value % 100);
		} else if (value < 1000000) {
			setLinePixels(value / 1000);
			setColumnPixels(value % 1000);
		}
	}

	public void setAtPixels(Variable identifier) {
		// Length-based split as in setAt(Variable), with the parts taken as pixels.
		int length = identifier.length();
		int value = identifier.toInt();

		switch (length) {
			case 2:
			case 1: {
				setLinePixels(value / 10);
				setColumnPixels(value % 10);
				break;
			}

			case 4:
			case 3: {
				setLinePixels(value / 100);
				setColumnPixels(value % 100);
				break;
			}

			case 5:
			case 6: {
				setLinePixels(value / 1000);
				setColumnPixels(value % 1000);
				break;
			}

			case 7:
			case 8: {
				setLinePixels(value / 10000);
				setColumnPixels(value % 10000);
				break;
			}

			default: {
			}
		}
	}

	//****************************************************************************
	//  LAYOUT TYPE TCL 5.0 sized utility methods
	//****************************************************************************
	//
	protected boolean isHeightInPixels() {
		// Pixel mode isn't used in this class; subclasses override this method so that setLines
		// takes its value as pixels.
		return false;
	}

	protected boolean isWidthInPixels() {
		return false;
	}

	public void setLines(double lines) {
		// Lines are converted by the active unit: in cells, 2.5 lines with a 16-pixel cell give 40
		// pixels, and in control units 2.5 with a unitHeight of 14 give 35. The int cast drops
		// fractions of a pixel.
		usingDefaultLines = false;
		this.lines = lines;

    	if (isHeightInPixels())
    		setLinesPixelsInternal ((int) (lines));
    	else
	    	if (isHeightInCells())
	    		setLinesPixelsInternal ((int) (lines * getCellHeight()));
	    	else
				setLinesPixelsInternal((int) (lines * getUnitHeight()));
	}

	public void setLinesCells(double lines) {
		// Also turns on S_HEIGHT_IN_CELLS, so a later recalculateSizes keeps converting lines as
		// cells.
		usingDefaultLines = false;
		this.lines = lines;
		setHeightInCells();
		setLinesPixelsInternal((int) (lines * getCellHeight()));    //QBasic cell!
	}

	public void setLinesUnits(double lines) {
		// Clears S_HEIGHT_IN_CELLS so later recalculations stay in control units.
		usingDefaultLines = false;
		this.lines = lines;
		setHeightInCells(false);
		setLinesPixelsInternal((int) (lines * getUnitHeight()));    //string refinement
	}

	public double getLines() {
		return lines;
	}

	public double getLinesCells() {
		// In cell mode the stored value is already in cells. In pixel mode adjustLines is added
		// back first, so 44 pixels plus 4 over a 16-pixel cell give 3.0. In unit mode the ratio
		// converts: 3 units at unitHeight 14 with cellHeight 16 give 3 * 14 / 16 = 2.625 cells.
		if (isHeightInCells())
			return lines;

		if (isHeightInPixels()) {
			int height = getCellHeight();

			if (height <= 0) {
				height = 1;
			}

			return (lines + adjustLines) / height;             //QBasic cell!
		} else {
			int height = getUnitHeight();

			if (height <= 0) {
				height = 1;
			}

			return lines * ((double) height / getCellHeight());     //string refinement

		}

	}

	public double getColumnsCells() {
		// Width counterpart: 10 columns at unitWidth 7 with an 8-pixel cell report 10 * 7 / 8 =
		// 8.75 cells.
		if (isWidthInCells())
			return size;

		if (isWidthInPixels()) {
			int width = getCellWidth();

			if (width <= 0) {
				width = 1;
			}

			return (size + adjustSize) / width;                    //QBasic cell!
		} else {
			int width = getUnitWidth();

			if (width <= 0) {
				width = 1;
			}

			return size * ((double) width / getCellWidth());          //string refinement
		}

	}

	public void setColumns(double size) {
		// Width in the active unit: 20 columns in cells with cellWidth 8 give 160 pixels, and in
		// units with unitWidth 7 give 140. The result then gets adjustSize and the minimumWidth
		// clamp.
		usingDefaultSize = false;
		this.size = size;

		if (isWidthInPixels())
			setColumnsPixelsInternal ((int) (size));
		else
			

			if (isWidthInCells())
				setColumnsPixelsInternal((int) (size * getCellWidth()));
			else
				setColumnsPixelsInternal((int) (size * getUnitWidth()));

	}

	public void setColumnsCells(double size) {
		usingDefaultSize = false;
		this.size = size;
		// Also turns on S_WIDTH_IN_CELLS, so recalculation keeps using cells.
		setWidthInCells();
		setColumnsPixelsInternal((int) (size * getCellWidth()));    //QBasic cell!
	}

	public void setColumnsUnits(double size) {
		usingDefaultSize = false;
		this.size = size;
		// Clears S_WIDTH_IN_CELLS so later recalculations use control units.
		setWidthInCells(false);
		setColumnsPixelsInternal((int) (size * getUnitWidth()));    //string refinement
	}

	public double getColumns() {
		return size;
	}

	@SuppressWarnings("ConstantConditions")
	public void recalculateSizes() {
		// Saves the default flags because setLines and setColumns clear them; restoring them keeps
		// a control that was never sized marked as default after a font change. Negative lines or
		// size are not reapplied.
		boolean defl = usingDefaultLines;
		boolean defs = usingDefaultSize;

		if (lines >= 0.0) {
			setLines(lines);
		}

		if (size >= 0.0) {
			setColumns(size);
		}

		usingDefaultLines = defl;
		usingDefaultSize = defs;
	}

	@SuppressWarnings("ConstantConditions")
    public void addNotify()
    {
        // Once the component is attached, getFont can return the parent's font when none was set,
        // so units are recomputed after super.addNotify.
        super.addNotify();

        //
        //  Calculate sizes based on font defaults
        //
        initializeUnits(getFont());

        //
        //  If the size was zero, the user didn't set it explicitly.  Thus, change units
        //  in case we initially calculated with the wrong font.
        //
        Dimension d = getSize();
        if (d.width <= 0 || d.height <= 0) {
			recalculateSizes(); //use any new units
        }

        // Hook for subclasses to pick a natural size; it does nothing here.
        determineDefaultSize();
    }

	public void removeNotify() {
		super.removeNotify();
	}

	public void setBounds(int x, int y, int w, int h) {
		// Every position or size change passes through here, including the setBounds(Rectangle)
		// calls made by the pixel setters, so each one revalidates the control and repaints its
		// parent.
		super.setBounds(x, y, w, h);
		revalidateAndDisplay();
	}

	@SuppressWarnings({"EmptyCatchBlock", "UnusedDeclaration"})
	public void revalidateAndDisplay() {
        try
        {
            // Nothing happens without a parent. A hidden control is not revalidated either, and
            // failures are logged and swallowed.
            java.awt.Component c = getParent();
            if (c != null)
            {
                if (isVisible())
                {
                    revalidate();
                    c.repaint();
                }
            }
        }
        catch (Exception e) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception e). ");
				e.printStackTrace();
			}
		}
	}

	//**
	//  If the layout manager needs a default size and the developer hasn't specified on, this
	//  routine will set it to the "natural" size of the control.  Override as needed to implement.
	//**
	public void determineDefaultSize() { //blank
	}

	//****************************************************************************
	//  pixel sized utility methods (GUI Builders, et. al.)
	//****************************************************************************
	//
	public int getLinePixels() {
		return linePixels;
	}

	public void setLinePixels(int lineParam) {
		usingDefaultLines = false;
		// Unlike the Internal variant, this also recomputes line from the final y, offset
		// included: y 40 with a 16-pixel cell gives 40 / 16 + 1 = 3, and y 47 also gives 3 because
		// the division is integer.
		linePixels = lineParam;
		Rectangle r = getBounds();
        r.y = lineParam + adjustLine;
		setBounds(r);
		line = (r.y) / getCellHeight() + 1;
	}

	public void setLinePixelsInternal(int lineParam) {
		// Leaves line untouched, so the possibly fractional value stored by setLine survives.
		usingDefaultLines = false;
        linePixels = lineParam;
	 	Rectangle r = getBounds();
        r.y = lineParam + adjustLine;
	    setBounds(r);
	}

	public void setLinePixelsInternal() {
		// Reapplies the stored offset, for instance after adjustLine has changed.
		setLinePixelsInternal(linePixels);
	}

	public int getColumnPixels() {
		return columnPixels;
	}

	public void setColumnPixels(int columnParam) {
		// Clears usingDefaultSize, not a column-specific flag, so a position change also counts as
		// an explicit width for recalculateSizes' caller.
		usingDefaultSize = false;
		columnPixels = columnParam;
		Rectangle r = getBounds();
		r.x = columnParam + adjustColumn;
		setBounds(r);
		// x 72 with an 8-pixel cell gives column 72 / 8 + 1 = 10.
		column = (r.x) / getCellWidth() + 1;
	}

	public void setColumnPixelsInternal(int columnParam) {
		usingDefaultSize = false;
		columnPixels = columnParam;
		Rectangle r = getBounds();
		r.x = columnParam + adjustColumn;
		setBounds(r);
	}

	public void setColumnPixelsInternal() {
		setColumnPixelsInternal(columnPixels);
	}

	protected void setLinesPixelsInternal(int value) {
        // Height is value plus adjustLines, raised to minimumHeight when smaller: value 35,
        // adjustLines 4 and minimumHeight 50 give 50. That final height also becomes the preferred
        // height.
        Rectangle r = getBounds();
		r.height = value + adjustLines;

		if (r.height < minimumHeight) {
			r.height = minimumHeight;
		}

        setBounds(r);
        prefLines = r.height;
		// Paired with the last width stored by setColumnsPixelsInternal, so height and width
		// updates each keep the other's preferred value.
		preferredSize = new Dimension(prefColumns, prefLines);
	}

	protected void setColumnsPixelsInternal(int value) {
		Rectangle r = getBounds();
        // Width is value plus adjustSize, raised to minimumWidth when smaller, and becomes the
        // preferred width.
        r.width = value + adjustSize;

        if (r.width < minimumWidth) {
			r.width = minimumWidth;
		}

        setBounds(r);
		prefColumns = r.width;
		preferredSize = new Dimension(prefColumns, prefLines);
	}

	public void setLinesPixels(int value) {
		// lines is then derived back from the raw value: 48 pixels in cell mode with a 16-pixel
		// cell give 3.0 lines. A zero or negative value leaves lines unchanged.
		setLinesPixelsInternal(value);                  //using setLinesPixelsInternal() allows overriding isHeightInPixels()
		int height = value;
		double divisor;

		if (isHeightInCells()) {
			divisor = getCellHeight();
		} else {
			divisor = getUnitHeight();
		}

		if (height > 0 && divisor > 0) {
			lines = (double) height / divisor;
		}
	}

	public void setColumnsPixels(int value) {
		// 140 pixels in unit mode with unitWidth 7 give size 20.0; a zero or negative width leaves
		// size unchanged.
		setColumnsPixelsInternal(value);                //using setColumnsPixelsInternal() allows overriding isWidthInPixels()
		int width = value;
		double divisor;

		if (isWidthInCells()) {
			divisor = getCellWidth();
		} else {
			divisor = getUnitWidth();
		}

		if (width > 0 && divisor > 0) {
			size = (double) width / divisor;
		}
	}

	public int getLinesPixels() {
		// Subtracting the offset mirrors what setLinesPixels was given, unless minimumHeight
		// raised the height.
		return getSize().height - adjustLines;
	}

	public int getColumnsPixels() {
		return getSize().width - adjustSize;
	}

	//utility
	public LComponent getLParent() {
		// Starts at the parent, not at this component, and skips containers that aren't
		// LComponents; returns null when no ancestor is one.
		Component c = this;

		do {
			c = c.getParent();

			if (c == null) {
				return null;
			}
		} while (!(c instanceof LComponent));

		return (LComponent) c;
	}

	//for QBasic units for cell size calculations
	public Font getCellFont() {
		// Asks the window, which in turn asks its own window, so the outermost component in the
		// chain supplies the cell font.
		if (window != null) {
			return window.getCellFont();
		} else {
			return cellFont;
		}
	}

	public void setCellFont(Font f) {
		// getFontCache is called only to fill the shared cache. The cell size comes from the font
		// metrics directly: the width of '0', and ascent + leading + 1 for the height.
		getFontCache(f);
		int fontHeight = getDefaultHeight(f);
		int fontWidth = getDefaultWidth(f);
		setCellSize(fontWidth, fontHeight);
		
		// With a window, the cell font is stored there for every control that shares that window.
		if (window != null) {
			window.cellFont = f;
		} else {
			cellFont = f;
		}
	}

	public int getCellWidth() {
		// Reading the window's field directly, not its getter, means only one level of window is
		// consulted here, unlike getCellFont.
		return window != null ? window.cellWidth : cellWidth;
	}

	public int getCellHeight() {
		return window != null ? window.cellHeight : cellHeight;
	}

	public void setCellWidth(int w) {
		if (window != null) {
			window.cellWidth = w;
		} else {
			cellWidth = w;
		}
	}

	public void setCellHeight(int h) {
		if (window != null) {
			window.cellHeight = h;
		} else {
			cellHeight = h;
		}
	}

	public void setCellWidth(Dimension d) {
		setCellWidth(d.width);
	}

	public void setCellHeight(Dimension d) {
		setCellHeight(d.height);
	}

	/**
	 * Initialize the window title
	 *
	 * @param value name of the window title
	 */
	public void setImplicitTitle(String value) {
		setTitle(value);
	}

	public boolean isFocusable() {
		// S_NOTAB removes the control from keyboard focus whatever Swing would otherwise allow.
		return isNoTab() ? false : super.isFocusable();
	}

	public static final Handle getHandleForObject(int control) {
		// Codes 1 to 15 and CTL_SLIDER map to their classes; CTL_ACTIVE_X and the other codes from
		// 1000 up fall through to the label class.
		switch (control) {
			case CTL_LABEL: {
				return getHandleForObject("com.welbenex.ecs.jfc.LLabel");
			}

			case CTL_ENTRY_FIELD: {
				return getHandleForObject("com.welbenex.ecs.jfc.LEntryField");
			}

			case CTL_PUSH_BUTTON: {
				return getHandleForObject("com.welbenex.ecs.jfc.LPushButton");
			}

			case CTL_CHECK_BOX: {
				return getHandleForObject("com.welbenex.ecs.jfc.LCheckBox");
			}

			case CTL_RADIO_BUTTON: {
				return getHandleForObject("com.welbenex.ecs.jfc.LRadioButton");
			}

			case CTL_SCROLL_BAR: {
				return getHandleForObject("com.welbenex.ecs.jfc.LScrollBar");
			}

			case CTL_LIST_BOX: {
				return getHandleForObject("com.welbenex.ecs.jfc.LListBox");
			}

			case CTL_COMBO_BOX: {
				return getHandleForObject("com.welbenex.ecs.jfc.LComboBox");
			}

			case CTL_FRAME: {
				return getHandleForObject("com.welbenex.ecs.jfc.LFrame");
			}

			case CTL_TAB: {
				return getHandleForObject("com.welbenex.ecs.jfc.LTabControl");
			}

			case CTL_BAR: {
				return getHandleForObject("com.welbenex.ecs.jfc.LBar");
			}

			case CTL_GRID: {
				return getHandleForObject("com.welbenex.ecs.jfc.LGrid");
			}

			case CTL_BITMAP: {
				return getHandleForObject("com.welbenex.ecs.jfc.LBitmap");
			}

			case CTL_TREE_VIEW: {
				return getHandleForObject("com.welbenex.ecs.jfc.LTreeView");
			}

			case CTL_WEB_BROWSER: {
				return getHandleForObject("com.welbenex.ecs.jfc.LWebBrowser");
			}

			case CTL_SLIDER: {
				return getHandleForObject("com.welbenex.ecs.jfc.LSlider");
			}

			default: {
				return getHandleForObject("com.welbenex.ecs.jfc.LLabel");
			}
		}
	}

	public static final Handle getHandleForObject(String control) {
		// The Handle is built from the fully qualified class name.
		return new Handle(control);
	}

	@SuppressWarnings("ConstantConditions")
    protected int getInt(Object property) {
		// Number gives intValue and String goes through Integer.parseInt, so "12" gives 12 while "
		// 12" or "1.5" fail and give 0.
		try {
			if (property instanceof Number) {
				return ((Number) property).intValue();
			} else if (property instanceof String) {
				return Integer.parseInt((String) property);
			} else if (property instanceof int[]) {
				int[] properties = (int[]) property;           //allow too many arguments
				// Arrays give their last element, so {3, 7} reads as 7. An empty array throws,
				// which is caught and gives 0.
				return properties[properties.length - 1];
			} else if (property instanceof double[]) {
				double[] properties = (double[]) property;           //allow too many arguments
				return (int) properties[properties.length - 1];
			} else if (property instanceof String[]) {
				String[] properties = (String[]) property;           //allow too many arguments
				return getInt(properties[properties.length - 1]);
			} else if (property instanceof Object[]) {
				// An Object array recurses on its last element, so nested arrays are unwrapped
				// until a scalar is reached.
				int length = ((Object[]) property).length;
				property = ((Object[]) property)[length - 1];      //allow too many arguments
				return getInt(property);
			} else {
				// null and unsupported types give 0.
				return 0;
			}
		} catch (Exception anyException) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception anyException). ");
				anyException.printStackTrace();
			}
			return 0;
		}
	}

	@SuppressWarnings("ConstantConditions")
    protected int[] getInts(Object property) {
		// An int[] comes back as the same array, so changes to the result reach the caller's
		// array.
		try {
			if (property instanceof int[]) {
				return (int[]) property;               //allow too many rows
			} else if (property instanceof Number) {
				return new int[]{((Number) property).intValue()};
			} else if (property instanceof String) {
				return new int[]{Integer.parseInt((String) property)};
			} else if (property instanceof double[]) {
				// Doubles truncate toward zero, so {1.9, -1.9} becomes {1, -1}.
				double[] properties = (double[]) property;           //allow too many arguments
				int[] newproperties = new int[properties.length];

				for (int i = 0; i < properties.length; i++) {
					newproperties[i] = (int) properties[i];
				}

				return newproperties;
			} else if (property instanceof String[]) {
				String[] properties = (String[]) property;           //allow too many arguments
				// Each string goes through getInt, so one unparseable entry becomes 0 without
				// failing the whole conversion.
				int[] newproperties = new int[properties.length];

				for (int i = 0; i < properties.length; i++) {
					newproperties[i] = getInt(properties[i]);
				}

				return newproperties;
			} else if (property instanceof Object[]) {
				Object[] properties = (Object[]) property;      //allow too many rows
				int[] newproperties = new int[properties.length];
				int length = properties.length;

				for (int i = 0; i < length; i++) {
					newproperties[i] = getInt(properties[i]);
				}

				return newproperties;
			}
		} catch (Exception anyException) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception anyException). ");
				anyException.printStackTrace();
			}
		}

		// null, unsupported types and failures give an empty array.
		return new int[0];
	}

	@SuppressWarnings("ConstantConditions")
    protected double getDouble(Object property) {
		try {
			// Strings go through Double.valueOf, which accepts forms such as "1.5" or "2e3"; an
			// unparseable string gives 0.0.
			if (property instanceof Number) {
				return ((Number) property).doubleValue();
			} else if (property instanceof String) {
				return Double.valueOf((String) property).doubleValue();
			} else if (property instanceof int[]) {
				int[] properties = (int[]) property;           //allow too many arguments
				return properties[properties.length - 1];
			} else if (property instanceof double[]) {
				double[] properties = (double[]) property;           //allow too many arguments
				return properties[properties.length - 1];
			} else if (property instanceof String[]) {
				String[] properties = (String[]) property;           //allow too many arguments
				return getDouble(properties[properties.length - 1]);
			} else if (property instanceof Object[]) {
				int length = ((Object[]) property).length;
				property = ((Object[]) property)[length - 1];      //allow too many arguments
				return getDouble(property);
			} else {
				return 0.0;
			}
		} catch (Exception anyException) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception anyException). ");
				anyException.printStackTrace();
			}
			return 0.0;
		}
	}

	@SuppressWarnings("ConstantConditions")
	protected String getString(Object property) {
		try {
			// An Object array uses its last element. For null, property.toString() throws, which
			// is caught, so null comes back.
			if (property instanceof Object[]) {
				int length = ((Object[]) property).length;
				property = ((Object[]) property)[length - 1];      //allow too many arguments
				return getString(property);
			} else {
				return property.toString();
			}
		} catch (Exception anyException) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception anyException). ");
				anyException.printStackTrace();
			}
			return null;
		}
	}

	public boolean getBoolean(Object property) {
		// Only a nonzero integer reading is true: "1" is true, while "yes" reads as 0 and so is
		// false.
		return getInt(property) != 0;
	}

	//****************************************************************************
	//  Return a negative AWT-defined color
	//****************************************************************************
	private static Color getSystemColor(final int n) {
		// Only -1 to -26 map to SystemColor entries; zero, positive values and anything below -26
		// give null.
		if (n >= 0) {
			return null;
		}

		switch (n) {
			case -1: { // desktop background color
				return SystemColor.desktop;
			}

			case -2: { // active caption color
				return SystemColor.activeCaption;
			}

			case -3: { // active caption text color
				return SystemColor.activeCaptionText;
			}

			case -4: { // active caption border color
				return SystemColor.activeCaptionBorder;
			}

			case -5: { // inactive caption color
				return SystemColor.inactiveCaption;
			}

			case -6: { // inactive caption text color
				return SystemColor.inactiveCaptionText;
			}

			case -7: { // inactive caption border color
				return SystemColor.inactiveCaptionBorder;
			}

			case -8: { // background color for window objects
				return SystemColor.window;
			}

			case -9: { // border color for window objects
				return SystemColor.windowBorder;
			}

			case -10: { // text color for window objects
				return SystemColor.windowText;
			}

			case -11: { // background color for menu bar
				return SystemColor.menu;
			}

			case -12: { // text color for menu bar
				return SystemColor.menuText;
			}

			case -13: { // background color for edit controls
				return SystemColor.text;
			}

			case -14: { // text color for edit controls
				return SystemColor.textText;
			}

			case -15: { // background color for selected text
				return SystemColor.textHighlight;
			}

			case -16: { // text color for a highlighted (selected) text
				return SystemColor.textHighlightText;
			}

			case -17: { // text color for inactive text
				return SystemColor.textInactiveText;
			}

			case -18: { // background color for control objects
				return SystemColor.control;
			}

			case -19: { // text color for control objects
				return SystemColor.controlText;
			}

			case -20: { // 3D highlight color for 3D objects
				return SystemColor.controlHighlight;
			}

			case -21: { // light 3D highlight color
				return SystemColor.controlLtHighlight;
			}

			case -22: { // 3D shadow color for 3D objects
				return SystemColor.controlShadow;
			}

			case -23: { // heavy (dark) 3D shadow
				return SystemColor.controlDkShadow;
			}

			case -24: { // scroll bar background color
				return SystemColor.scrollbar;
			}

			case -25: { // background color for information area of Tool Tips
				return SystemColor.info;
			}

			case -26: { // text color for information area of Tool Tips
				return SystemColor.infoText;
			}

			default: {
				return null;
			}
		}
	}

	//****************************************************************************
	//  Get a Color based on a COBOL-style color number
	//****************************************************************************
	//
	public static Color getCobolColor(int n) {
		// Plain calls use the 1-based numbering.
		return getCobolColor1(n);  //1 based 1 - 16
	}

	//0 based 0 - 15   //eliminate confusion between getCobolColor0 and getCobolColor1
	public static Color getCobolColor0(int n) {
		try {
			// Negative numbers go to the system colors and 0 to 15 index the table. An index of 16
			// or more throws inside, is caught and gives null.
			if (n < 0) {
				return getSystemColor(n);
			} else {
				return colorArray[n];
			}
		} catch (Exception e) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception e). ");
				e.printStackTrace();
			}
			return null;
		}
	}

	//1 based 1 - 16
	public static Color getCobolColor1(int n) {
		try {
			// 1 gives black from index 0 and 16 gives white. 0 reaches index -1, which is caught
			// and gives null.
			if (n < 0) {
				return getSystemColor(n);
			} else {
				return colorArray[n - 1];
			}
		} catch (Exception e) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception e). ");
				e.printStackTrace();
			}
			return null;
		}
	}

	//**************************************************************************
	//  Set a specific COBOL-style color number
	//**************************************************************************
	//
	public static void setCobolColor0(int n, Color c) { //0 based 0 - 15
		try {
			// Both tables are written so that the Color and RGB views stay in step: colorArray is
			// used for painting and colorIntegerArray for the matching in getForegroundDirect and
			// getBackgroundDirect.
			colorArray[n] = c;
			colorIntegerArray[n] = c.getRGB();
		} catch (Exception e) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception e). ");
				e.printStackTrace();
			}
		}
	}

	public static void setCobolColor1(int n, Color c) {       //1 based 1 - 16
		try {
			// 1-based form of setCobolColor0: n 1 writes index 0.
			colorArray[n - 1] = c;
			colorIntegerArray[n - 1] = c.getRGB();
		} catch (Exception e) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception e). ");
				e.printStackTrace();
			}
		}
	}

	//**************************************************************************
	//  Get the index of the closest of the 8 regular colors
	//**************************************************************************
	//
	protected int getClosestColorIndex(Color c) {
		// Uses squared RGB distance over the eight normal colors. Pure red (255,0,0) is 123
		// squared = 15129 from entry 4 (0x840000), against 65025 from black, so 4 is returned.
		int cred = c.getRed();
		int cgreen = c.getGreen();
		int cblue = c.getBlue();

		int red;
		int green;
		int blue;
		int closest_index = -1;
		double closest_dist = 0;
		double dist;
		int length = 8;         //handle only the 8 "regular colors"

		for (int i = 0; i < length; i++) {
			red = colorArray[i].getRed();
			blue = colorArray[i].getBlue();
			green = colorArray[i].getGreen();

			red -= cred;
			green -= cgreen;
			blue -= cblue;
			red *= red;
			green *= green;
			blue *= blue;

			dist = (double) red + (double) green + (double) blue;

			// A tie keeps the earlier index, because only a strictly smaller distance replaces the
			// current best.
			if (closest_index == -1 || dist < closest_dist) {
				closest_index = i;
				closest_dist = dist;
			}
		}

		return closest_index;
	}

	protected int adjustForeground(int fg) {
		// The background side comes from the stored number or the nearest color, and only the low
		// nibble, the foreground, is returned.
		return adjustColor(-1, fg) & 0x0f;  //return adjusted foreground
	}

	protected int adjustBackground(int bg) {
		// The packed index keeps the background in bits 4 to 7, so the shift and mask return it
		// after translation.
		return (adjustColor(bg, -1) >> 4) & 0x0f; //return adjusted background
	}

	protected int adjustColor(int bg, int fg) {
		// A side given as -1 comes first from the stored COBOL number and then, if that is also
		// unset, from the nearest normal color to the current AWT color, with black or white used
		// when no AWT color is set.
		int swap = 0;

		if (fg < 0) {
			fg = foregroundColor;
		}

		if (bg < 0) {
			bg = backgroundColor;
		}

		Color fgc = getForeground();
		Color bgc = getBackground();

		if (fgc == null) {
			fgc = Color.black;
		}

		if (bgc == null) {
			bgc = Color.white;
		}

		if (fg < 0) {
			fg = getClosestColorIndex(fgc);
		}

		if (bg < 0) {
			bg = getClosestColorIndex(bgc);
		}

		// The case is picked by the shared COLOR_TRANS setting; cases 6 to 15 and any unknown
		// value leave the pair as it is.
		switch (COLOR_TRANS) {
			case 0:
			default: {
				// default: no action
				break;
			}


			case 1: {            //invert
				// A full swap: foreground 12 on background 1 becomes foreground 1 on background
				// 12.
				swap = bg;

				bg = fg;
				fg = swap;

				break;
			}

			case 2: {            //invert black and white
				// Only exact 0 and 7 are exchanged; bright white 15 and bright black 8 stay as
				// they are.
				if (bg == BLACK) {
					bg = WHITE;
				} else if (bg == WHITE) {
					bg = BLACK;
				}

				if (fg == BLACK) {
					fg = WHITE;
				} else if (fg == WHITE) {
					fg = BLACK;
				}

				break;
			}

			case 3: {
				//invert only when both colors are black or white
				int fg7 = fg & 0x7;
				int bg7 = bg & 0x7;

				if (((fg7 == BLACK || fg7 == WHITE) && (bg7 == BLACK || bg7 == WHITE))) {
					swap = bg;

					bg = fg;
					fg = swap;
				}

				break;
			}

			case 4: {
				//invert when the background is black
				switch (bg & 0x07) {
					case BLACK: { //background is black
						swap = bg;

						bg = fg;
						fg = swap;
						break;
					}
					default: {
						break;
					}
				}
				break;
			}

			case 5: {        //invert white on black only
				// Swaps only white text on a black background, bright forms included.
				if ((fg & 0x7) == WHITE && (bg & 0x7) == BLACK) {
					swap = bg;

					bg = fg;
					fg = swap;
				}

				break;
			}

			case 6:
			case 7:
			case 8:
			case 9:
            case 10:
            case 11:
            case 12:
            case 13:
			case 14:
            case 15:
			{
				//colors model file indirection is not implemented
				break;
			}
		}

		if (monochrome) {
			// Anything other than black (0 or 8) becomes bright white 15. If both sides then
			// match, the pair is forced to bright white on black so the text stays visible.
			if (fg != BLACK && fg != BLACK + 8) {
				fg = WHITE + 8;
			} else {
				fg = BLACK;
			}

			if (bg != BLACK && bg != BLACK + 8) {
				bg = WHITE + 8;
			} else {
				bg = BLACK;
			}

			if (fg == bg) {
				bg = BLACK;
				fg = WHITE + 8;
			}
		}

		// Packs foreground in the low nibble and background in the high one: foreground 12 on
		// background 1 gives 12 + 16 = 28, from which adjustForeground takes 12 and
		// adjustBackground takes 1.
		int index = ((fg + (16 * bg)) & 0xFF);

		if (COLOR_TABLE == null) {
			return index;
		} else {
			return COLOR_TABLE[index];
		}
	}

	protected int adjustColor(int color) {
		// Unpacks the same layout: 0x1C gives foreground 12 and background 1.
		int foreground = color & 0x0F;
		int background = (color >> 4) & 0x0F;

		return adjustColor(background, foreground);
	}

	//**************************************************************************
	//  Make a darker version of a Java(tm) color
	//**************************************************************************
	//
	public static Color doubleDarker(Color c) {
		final double  FACTOR  = 0.5;
		// Halves each channel, so (200,100,50) becomes (100,50,25).
		int    r = (int) (c.getRed()   * FACTOR);	   if (r > 255) r = 255;
		int    g = (int) (c.getGreen() * FACTOR);  	if (g > 255) g = 255;
		int    b = (int) (c.getBlue()  * FACTOR);   if (b > 255) b = 255;
		return new Color(r, g, b);
	}

	//**************************************************************************
	//  Make a brighter version of a Java(tm) color
	//**************************************************************************
	//
	public static Color doubleBrighter(Color c) {
		final double  FACTOR  = 2;
		// Doubles each channel and clamps at 255, so (200,100,50) becomes (255,200,100).
		int    r = (int) (c.getRed()   * FACTOR);	   if (r > 255) r = 255;
		int    g = (int) (c.getGreen() * FACTOR);  	if (g > 255) g = 255;
		int    b = (int) (c.getBlue()  * FACTOR);   if (b > 255) b = 255;
		return new Color(r, g, b);
	}

	//**************************************************************************
	//  Methods and data to control the behavior of the scroll bar
	//**************************************************************************
	//

	/**
	 * Constant that determines under which circumstances scrolling bars should be displayed
	 */
	static int VERTICAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;

	/**
	 * Constant that determines under which circumstances scrolling bars should be displayed
	 */
	static int HORIZONTAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS;

	/**
	 * Constant that determines under which circumstances scrolling bars should be displayed
	 */
	static int VERTICAL_SCROLLBAR_NEVER;

	/**
	 * Constant that determines under which circumstances scrolling bars should be displayed
	 */
	static int HORIZONTAL_SCROLLBAR_NEVER;

	static {
		// The *_NEVER fields start as never, the *_ALWAYS fields as always; the methods below
		// rewrite them.
		VERTICAL_SCROLLBAR_NEVER = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;
		HORIZONTAL_SCROLLBAR_NEVER = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;
	}

	/**
	 * static method that allows to always display scrolling bars.
	 */
	public static void scrollbarOnAlways() {
		// The *_ALWAYS fields hold the policy for the "on" case and the *_NEVER fields the one for
		// the "off" case. After scrollbarOnDemand, the field named VERTICAL_SCROLLBAR_ALWAYS holds
		// the as-needed constant.
		VERTICAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;
		HORIZONTAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS;
	}

	/**
	 * static method that allows to display scrolling bars only when needed.
	 */
	public static void scrollbarOnDemand() {
		VERTICAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
		HORIZONTAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
	}

	/**
	 * static method to never display a scrolling bar
	 */
	public static void scrollbarOnNever() {
		VERTICAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;
		HORIZONTAL_SCROLLBAR_ALWAYS = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;
	}

	/**
	 * static method that allows to always display scrolling bars.
	 */
	public static void scrollbarOffAlways() {
		// The Off methods rewrite the *_NEVER fields, so their names no longer match their
		// contents after a call such as this one.
		VERTICAL_SCROLLBAR_NEVER = ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS;
		HORIZONTAL_SCROLLBAR_NEVER = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS;
	}

	/**
	 * static method that allows to display scrolling bars only when needed.
	 */
	public static void scrollbarOffDemand() {
		VERTICAL_SCROLLBAR_NEVER = ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED;
		HORIZONTAL_SCROLLBAR_NEVER = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED;
	}

	/**
	 * static method to never display a scrolling bar (default)
	 */
	public static void scrollbarOffNever() {
		VERTICAL_SCROLLBAR_NEVER = ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER;
		HORIZONTAL_SCROLLBAR_NEVER = ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER;
	}

	public void paint(Graphics g) {
        try
        {
            // Painting failures are logged and swallowed so one broken control doesn't stop the
            // repaint of the rest of the window.
            super.paint(g);
        }
        catch (Exception e) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Exception e). ");
				e.printStackTrace();
			}
		}
	}

	//****************************************************************************
	//  Target this control uses to do I/O.
	//****************************************************************************
	//
	public Handle getHandle() {
		return myHandle;
	}

	public void setHandle(Handle myHandle) {
		this.myHandle = myHandle;
	}

	public int getSystemHandle() {
		return systemHandle;
	}

	public void setSystemHandle(int value) {
		systemHandle = value;
	}

	public void setPopupArea(Variable value) {
		// The Variable is read as an integer; the int overload does nothing in this class.
		setPopupArea(value.toInt());
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setPopupArea(int value) {
	}

	public int getPopupArea() {
		return 0;
	}

	public int getPopupMenu() {
		return popupMenu;
	}

	public void setPopupMenu(Variable value) {
		setPopupMenu(value.toInt());
	}

	public void setPopupMenu(int value) {
		// Repeating the current value changes nothing.
		if (popupMenu == value) {
			return;
		}

		// The listener is removed only when going from a positive menu to 0. A negative value
		// leaves the registration as it is.
		if (value == 0 && popupMenu > 0) {
			if (mouseListenerAdded) {
				removeMouseListener(this);
				mouseListenerAdded = false;
			}
		} else if (value > 0 && popupMenu <= 0) {
			// The listener is added only on the first change from no menu to a positive one, so
			// repeated menus don't stack listeners.
			if (!mouseListenerAdded) {
				addMouseListener(this);
				mouseListenerAdded = true;
			}
		}

		popupMenu = value;
	}

	@SuppressWarnings({"ConstantConditions", "UnusedReturnValue"})
    public boolean handlePopup(MouseEvent event) {
		try {
			// A control with its own menu handles the trigger itself; otherwise the event goes up
			// the ancestors until one with a menu shows it.
			if (popupMenu > 0) {   //component with popup menu processing
				// processAcceptEvent returning true means the event procedure claimed the INIT
				// event, which cancels the popup.
				if (processAcceptEvent(new AcceptEvent(getHandle(), 0, MSG_INIT_MENU, event, 0, popupMenu)))
				{
					return false;   //popup menu vetoed
				}

				// popupMenu is checked again after the INIT event has been processed, before the
				// handle is used.
				if (popupMenu <= 0) {
					return false; //has for some reason disappeared
				}

				JPopupMenu popupGui;

				// The handle must belong to an LMenu; any other component type throws
				// ClassCastException, which is caught, and false is returned.
				popupGui = ((LMenu) Handle.getHandle(popupMenu).getComponent()).getJPopupMenu();
				// The menu opens at the mouse position within the component that received the
				// event.
				popupGui.show((JComponent) event.getSource(), event.getX(), event.getY());
				// Consuming the event stops the ancestor walk in a child that called this method.
				event.consume();
				processAcceptEvent(new AcceptEvent(getHandle(), 0, MSG_END_MENU, event, 0, popupMenu));
				return true;
			} else {                     //container with popup menu capabilities
				java.awt.Component c = getParent();
				LComponent examine = null;

				// The walk stops at the top of the hierarchy or as soon as the event has been
				// consumed.
				while (c != null && !event.isConsumed()) {
					if (c instanceof LComponent) {
						examine = (LComponent) c;

						if (examine.getPopupMenu() > 0) {
							if (examine.handlePopup(event)) {
								return true;
							}
						}
					}

					c = c.getParent();
				}

				return false;
			}
		} catch (Throwable t) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable t). ");
				t.printStackTrace();
			}
			return false;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void mouseEntered(MouseEvent event) {
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void mouseExited(MouseEvent event) {
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("UnusedDeclaration")
    public void mousePressed(MouseEvent event) {
		// isPopupTrigger is platform-dependent and becomes true on the press on some platforms and
		// on the release on others, so pressed, released and clicked all check it.
		if (event.isPopupTrigger()) {
			handlePopup(event);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("UnusedDeclaration")
    public void mouseClicked(MouseEvent event) {
		if (event.isPopupTrigger()) {
			handlePopup(event);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@SuppressWarnings("UnusedDeclaration")
    public void mouseReleased(MouseEvent event) {
		if (event.isPopupTrigger()) {
			handlePopup(event);
		}
	}

	/**
	 * Keep the supplied handle until the next setIO() call and copy this component's handle into it.
	 *
	 * @param copyHandle handle onto which this Component holds off until the next setIO() call
	 */
	public void setHandleIn(Handle copyHandle) {
		// The caller's handle receives this control's handle and is kept, so the next setIO
		// reaches it; setHandleIn must come before setIO.
		this.saveHandle = copyHandle;

		//
		// copy this component's handle into the supplied handle
		//

		copyHandle.set(myHandle);
	}

	public Handle getHandleIn() {
		return myHandle;
	}

    public void setIO(IO io) {
		// One-shot: the kept handle receives the IO and is dropped, so a second setIO without a
		// new setHandleIn does nothing.
		if (saveHandle != null) {
			saveHandle.setIO(io);
			saveHandle = null;
		}
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setInquireIndex(int componentNumber) {
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setInquireIndex(int x, int y) {
	}

	public int getControlType() {
		return 0; //not defined
	}

	//****************************************************************************
	//  TCL 5.0 event and procedure pointer processing
	//****************************************************************************
	//
	public void eventProcedure() {
		// Each procedure runs only when one has been set; with none set the call does nothing.
		if (eventProcedure != null) {
			eventProcedure.perform();
		}
	}

	public void beforeProcedure() {
		if (beforeProcedure != null) {
			beforeProcedure.perform();
		}
	}

    public void afterProcedure() {
		if (afterProcedure != null) {
			// updateValue runs first so the after procedure sees the control's current value in
			// the bound Variable; with no after procedure, no copy back happens here.
			updateValue();
			afterProcedure.perform();
		}
	}

	public void exceptionProcedure() {
		if (exceptionProcedure != null) {
			exceptionProcedure.perform();
		}
	}

	public boolean hasEventProcedure() {
		return eventProcedure != null;
	}

	public boolean hasBeforeProcedure() {
		return beforeProcedure != null;
	}

	public boolean hasAfterProcedure() {
		return afterProcedure != null;
	}

	public boolean hasExceptionProcedure() {
		return exceptionProcedure != null;
	}

	public void setEventProcedure(ProcedurePointer eventProcedure) {
		this.eventProcedure = eventProcedure;
	}

	public ProcedurePointer getEventProcedure() {
		return eventProcedure;
	}

	public void setBeforeProcedure(ProcedurePointer beforeProcedure) {
		this.beforeProcedure = beforeProcedure;
	}

	public ProcedurePointer getBeforeProcedure() {
		return beforeProcedure;
	}

	public void setAfterProcedure(ProcedurePointer afterProcedure) {
		this.afterProcedure = afterProcedure;
	}

	public ProcedurePointer getAfterProcedure() {
		return afterProcedure;
	}

	public void setExceptionProcedure(ProcedurePointer exceptionProcedure) {
		this.exceptionProcedure = exceptionProcedure;
	}

	public ProcedurePointer getExceptionProcedure() {
		return exceptionProcedure;
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setControlValue(int value) {
	}

	public int getControlValue() {
		return 0;
	}

	//**************************************
	//* Methods for getting and setting the screen file aliases for this TERMINAL component onto the PROCESSOR component
	//**************************************
	//
	//* set data fields from the supplied Variable container
	//**
	public void setFrom(String s) {
		// Only the display value changes; the destination Variable stays as it was.
		if (IS_LOGGING) {LOGGER.finer("setFrom(String s): s=" + s + ".");}
		setValue(s);
	}

	public void setFrom(Variable v) {
		// The Variable's value string is shown, but the Variable is not bound as the destination.
		setFrom(v.toValueString()); //TO VARIABLE, not USING!
		if (IS_LOGGING) {LOGGER.finer("setFrom(Variable v): Set From Variable associated with this screen component: v.toDebugString2()=" + v.toDebugString2() + ". ");}
	}

	//**
	//*
	public void setMultipleFrom(String s) {
		setFrom(s); //TO VARIABLE, not USING!
	}

	public void setMultipleFrom(Variable v) {
		setFrom(v.toValueString()); //TO VARIABLE, not USING!
	}

	//**
	//* set a specific field from the supplied Variable container
	//**
	public void setValue(Variable v) {
		// Binds the Variable as destination as well as showing its value.
		setUsing(v);
	}

	//**
	//* set data from the supplied Variable container
	//**
	public void setTo(String s) {
		setValue(s);
	}

	public void setTo(Variable v) {
		// Binds the destination only; the displayed value stays as it is.
		toVariable = v; //DESTINATION (USING Variable)
	}

	//**
	//* set data in the supplied Variable container
	//**
	public void setUsing(String s) {
		if (IS_LOGGING) {LOGGER.finer("setUsing(String s): s=" + s + ". ");}
		setValue(s);
	}

	public void setUsing(Variable v) {
		// Shows the Variable's current value and binds it as the destination, so updateValue later
		// writes back into the same item.
		setValue(v.toValueString());
		if (IS_LOGGING) {LOGGER.finer("setUsing(Variable v): Set Using Variable associated with this screen component: v.toDebugString2()=" + v.toDebugString2() + ". ");}
		toVariable = v; //DESTINATION (USING Variable)
	}

	//**
	//* set data in the supplied Variable container - multiple field string property
	//**
	public void setMultipleUsing(String s) {
		setValue(s);
	}

	//**
	//* set data from the supplied Variable container - multiple field string property
	//**
	public void setMultipleUsing(Variable v) {
		// Uses toText rather than toValueString for the display, then binds the Variable as
		// destination.
		setValue(v.toText());
		toVariable = v; //DESTINATION is USING Variable
	}

	/**
	 * Set the picture.
	 *
	 * @param s one of a String that contains a picture to use when formatting or null when no formatting is required.
	 */
	public void setPicture(String s) {
		if (IS_LOGGING) {
			LOGGER.finer("Hi. setPicture(String s): s=" + s + ". value=" + value + ". ");
		}
		// The picture is stored before setValue runs again with the current value, so a setValue
		// that formats by picture uses the new one.
		this.picture = s;
		setValue(value);
		if (IS_LOGGING) {
			LOGGER.finer("Bye. setPicture(String s): s=" + s + ". value=" + value + ". ");
		}
	}

	//****************************************************************************
	//  For setting QBasic cell size characteristics
	//****************************************************************************
	//
	public void setCellSize(Dimension d) {
		// With a window the size is stored there, so every control sharing that window gets it.
		if (window != null) {
			window.cellWidth = d.width;
			window.cellHeight = d.height;
		} else {
			cellWidth = d.width;
			cellHeight = d.height;
		}
	}

	public void setCellSize(int width, int height) {
		if (window != null) {
			window.cellWidth = width;
			window.cellHeight = height;
		} else {
			cellWidth = width;
			cellHeight = height;
		}
	}

	public void setCellSize(int height) {
		setCellHeight(height);
	}

	public Dimension getCellSize() {
		return new Dimension(getCellWidth(), getCellHeight());
	}

	public void setSeparateCellSize(Dimension d) {
		// A separate cell is 2 pixels larger each way and an overlapped one 2 smaller: 8 by 16
		// gives 10 by 18 or 6 by 14.
		setCellSize(d.width + 2, d.height + 2);
	}

	public void setOverlappedCellSize(Dimension d) {
		setCellSize(d.width - 2, d.height - 2);
	}

	public void setSeparateCellSize(int d) {
		// The int forms of setSeparateCellSize and setOverlappedCellSize change only the height.
		setCellHeight(d + 2);
	}

	public void setOverlappedCellSize(int d) {
		setCellHeight(d - 2);
	}

	public void setSeparateCellWidth(int d) {
		setCellWidth(d + 2);
	}

	public void setSeparateCellWidth(Dimension d) {
		setCellWidth(d.width + 2);
	}

	public void setSeparateCellHeight(int d) {
		setCellHeight(d + 2);
	}

	public void setSeparateCellHeight(Dimension d) {
		setCellHeight(d.height + 2);
	}

	public void setOverlappedCellWidth(int d) {
		setCellWidth(d - 2);
	}

	public void setOverlappedCellWidth(Dimension d) {
		setCellWidth(d.width - 2);
	}

	public void setOverlappedCellHeight(int d) {
		setCellHeight(d - 2);
	}

	public void setOverlappedCellHeight(Dimension d) {
		setCellHeight(d.height - 2);
	}

	public static Dimension getDefaultCellSize() {
		// Uses the font of Handle.DEFAULT_FONT.
		return getDefaultCellSize(Handle.DEFAULT_FONT);
	}

	public static Dimension getDefaultCellSize(int h) {
		return getDefaultCellSize(Handle.getHandle(h));
	}

	public static Dimension getDefaultCellSize(Handle h) {
		return getDefaultCellSize(h.getFont());
	}

	public static Dimension getDefaultCellSize(Font f) {
		FontMetrics fm = Utils.getFontMetrics(f);
		// Width is the width of '0' and height is ascent + leading + 1, measured with metrics
		// fetched directly rather than through the cache.
		return new Dimension(getDefaultWidth(f, fm), getDefaultHeight(f, fm));
	}

	protected static int getDefaultHeight(Font f, FontMetrics fm) {     //for Qbasic units
		// Since height = ascent + descent + leading, this works out to ascent + leading + 1:
		// ascent 12, descent 3 and leading 1 give (16 - 3 + 13) / 2 + 1 = 14.
		return ((fm.getHeight() - fm.getDescent() + (fm.getLeading() + fm.getAscent())) / 2) + 1;
	}

	protected static int getDefaultWidth(Font f, FontMetrics fm) {      //for QBasic units
		// The width of '0' serves as the cell width.
		return fm.charWidth('0');
	}

	protected static int getDefaultHeight(Font f) {     //for Qbasic units
    	return getDefaultHeight(f, Utils.getFontMetrics(f));
	}

	protected static int getDefaultWidth(Font f) {      //for QBasic units
		return getDefaultWidth(f, Utils.getFontMetrics(f));
	}

	//****************************************************************************
	//  For setting normal sizes
	//****************************************************************************
	//
	protected int getDefaultUnitHeight(Font f) {
		// In this class a control unit equals a cell; subclasses override these methods to give
		// controls their own unit sizes.
		return getDefaultHeight(f);
	}

	protected int getDefaultUnitWidth(Font f) {
		return getDefaultWidth(f);
	}

	protected int getDefaultUnitHeight(Font f, FontMetrics fm) {
		return getDefaultHeight(f, fm);
	}

	protected int getDefaultUnitWidth(Font f, FontMetrics fm) {
		return getDefaultWidth(f, fm);
	}

	/**
	 * Return true if accept handling needs to ignore this Component for the time being.
	 */
	public boolean isSpecialDisplay(){
		return false;
	}

	public boolean isAcceptable() {
    	// Only a control that is enabled and visible can take part in an accept.
    	return isEnabled() && isVisible();
  	}

	public void addListeners() {
		listenersAdded = true;
	}

	public void removeListeners() {
		listenersAdded = false;

		// Clearing the listeners also copies the displayed value back into the bound Variable.
		updateValue();
	}

	public void requestChildFocus() {
	}

	@Override
	public boolean hasFocusChild() {
		return hasFocus();
	}

	public AcceptEvent accept(long timeout, boolean requestFocus) {
		// The bell sounds before the wait starts.
		if (bell) {
			Beep.beep();
		}

		if (timeout < 0) {
			// Negative timeouts are treated as 0.
			timeout = 0L;
		}

		// The window is assumed to be an LWindow; any other type makes the cast throw, which is
		// caught and logged, and the wait goes ahead.
		if (window != null) {
			try {
				((LWindow) window).setControllingThread(Thread.currentThread());
			} catch (Throwable setControllingTheadException) {
				if (IS_LOGGING_INFO) {
					LOGGER.info("catch(Throwable setControllingTheadException). ");
					setControllingTheadException.printStackTrace();
				}
			}
		}

		Semaphore acceptLock;
		// One semaphore is shared by all controls, so only one accept waits at a time and
		// signalAccept from any control releases it.
		acceptLock = Handle.getAcceptSemaphore();

		synchronized (acceptLock) {
			try {
				if (requestFocus) {
					// Focus is requested inside the lock, before the wait begins.
					requestChildFocus(); //normal call
				}

				// The shared TIMEOUT event is preset as the result, so an accept that ends without
				// a signal returns it.
				Handle.setAcceptObject(TIMEOUT);

				try {
					// TIMEOUT is one static object, so its source is overwritten by each accept
					// call.
					TIMEOUT.setSource(getHandle());
				} catch (Exception e) {
					if (IS_LOGGING_INFO) {
						LOGGER.info("catch(Exception e). ");
						e.printStackTrace();
					}
				}

				//
				//***********************************************************
				// do a synchronized wait until an action occurs
				//***********************************************************
				//
				acceptLock.acquire(timeout * 10L);
			} catch (Throwable t) {
				if (IS_LOGGING_INFO) {
					LOGGER.info("catch(Throwable t). ");
					t.printStackTrace();
				}
			}

			// Whatever the wait ended with is returned: the event passed to Handle.signalAccept,
			// or TIMEOUT. The semaphore receives timeout times 10, so 5 becomes 50.
			return Handle.getAcceptObject();
		}
	}

	public AcceptEvent accept(long timeout) {
		// The plain form requests focus before waiting.
		return accept(timeout, true); //normal call
	}

	public AcceptEvent acceptWithoutRequestingFocus(long timeout) {
		return accept(timeout, false);
	}

	public AcceptEvent accept() {
		// A timeout of 0 is passed to the semaphore as 0.
		return accept(0L, true);
	}

	/**
	 * Shared by all controls, so a repeated GOTO from the same source is dropped whichever control
	 * processes it.
	 */
	private static Object lastComponentGoto;

	public static void resetLastComponentGoto() {
		lastComponentGoto = null;
	}

	public boolean processGotoEvent(AcceptEvent event) {
		Object eventSource = event.getSource();

		// A GOTO from the same source as the previous one is dropped and reported as not handled.
		// A different source replaces the remembered one before the event is processed.
		if (eventSource == lastComponentGoto) {
			return false;
		}

		lastComponentGoto = eventSource;
		return processAcceptEvent(event);
	}

	public boolean processAcceptEvent(AcceptEvent event) {
		try {
    		// Without an event procedure only the event's own terminating flag decides. A true
    		// result means the event was handled and nothing else should process it.
    		if (eventProcedure != null) {
    			switch (IO.processEventProcedure(event, eventProcedure)) {
		    		case EVENT_ACTION_TERMINATE: //terminate current accept call
		    			// TERMINATE marks the event so that it is signalled below and ends the
		    			// accept call.
		    			event.setTerminatingEvent(true);
		    			break;
		    		case EVENT_ACTION_CONTINUE:  //ignore current accept call
		    			// CONTINUE clears the terminating flag and claims the event, so the accept
		    			// call keeps waiting.
		    			event.setTerminatingEvent(false);
		    			return true;
		    		case EVENT_ACTION_IGNORE:   // results in no action here, and no action in accept call
		    			return true;
		            case EVENT_ACTION_FAIL:     //no issue from/to and no action in accept call
		                return true;    //let nothing else process this event
		            case EVENT_ACTION_COMPLETE: //no issue from/to with action in accept call
		                return true;    //let nothing else process this event
		    		case EVENT_ACTION_FAIL_TERMINATE: //terminate accept call with exception
		    			event.setTerminatingEvent(true);
		    			// FAIL_TERMINATE ends the accept call with EventOccurs as its exception
		    			// value.
		    			event.setExceptionValue(EventOccurs);
		    			break;
		    		case EVENT_ACTION_NORMAL:   //perform the normal from/to action
		    		default:
		    			break;
            	}
       		}

        	// A non-terminating event is left to other handlers without waking the accept call.
        	if (!event.isTerminating()) {
				return false;
			}

	    	// Signalling wakes the waiting accept with this event; false is still returned so that
	    	// other code can process the event too.
	    	Handle.signalAccept(event);
        }
        catch (Throwable generalAcceptException) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable generalAcceptException). ");
				generalAcceptException.printStackTrace();
			}
		}
        return false;               //let something else process this event
    }

	protected boolean processAcceptKey(AcceptEvent event) {
		// Signals unconditionally and claims the event.
		Handle.signalAccept(event);
		return true;
	}

	@SuppressWarnings("ConstantConditions")
    protected boolean processKey(LComponent component, KeyEvent key) {
        try
        {
            // IO decides which keys end a field; all other keys return false and are left to the
            // normal handling.
            if (IO.isKeyTerminatesField(key))
            {
                //
				// an unmodified ENTER is left to a visible, enabled default button
				//
                try {
                    // An unmodified ENTER is passed over when the root pane has a visible, enabled
                    // default button, so Swing can press that button instead of ending the accept.
                    if (key.getKeyCode() == KeyEvent.VK_ENTER) {	//RETURN hits on buttons that have default will fall thru this test
                        if (key.getModifiers() == 0) {      					//NO MODIFIERS
                            JRootPane p = SwingUtilities.getRootPane(component);
                            if (p != null) {
                                JButton b = p.getDefaultButton();
                                if (b != null) {
                                    if (b.isVisible() && b.isEnabled()) {   //RECIEVE RETURN HITS BUTTONS UNLESS DIALOG DEFAULT
                                        return false;
                                    }
                                }
                            }
                        }
                    }

                } catch (Throwable t) {
					if (IS_LOGGING_INFO) {
						LOGGER.info("catch(Throwable t). ");
						t.printStackTrace();
					}
				}

                // The event carries this component's handle and the key that ended the field.
                AcceptEvent event = new AcceptEvent(component.getHandle(), key);

                //
				// just normally complete the accept call and consume this event
				//
                Handle.signalAccept(event);
                // Consuming stops further handling of a key that has already ended the accept.
                key.consume();
                return true;
            }

            return false;
        }
		catch (Throwable generalKeyException) {
			if (IS_LOGGING_INFO) {
				LOGGER.info("catch(Throwable generalKeyException). ");
				generalKeyException.printStackTrace();
			}
			return false;
		}
    }

	//****************************************************************************
	//  Methods for adding beep to accept call
	//****************************************************************************
	//
	public void setBell() {
		// The bell is sounded by the next accept call.
		setBell(true);
	}

	public void setBell(boolean state) {
		bell = state;
	}

	public int getBell() {
		return bell ? 1 : 0;
	}

	//****************************************************************************
	//  Methods for setting Component background transparent or opaque
	//****************************************************************************
	//
	public void setTransparent(boolean state) {
		// Transparent simply means not opaque, so Swing paints what lies beneath the control.
		setOpaque(!state);
	}

	public void setTransparent(int state) {
		setTransparent(state != 0);
	}

	public boolean isTransparent() {
		return !isOpaque();
	}

	public int getTransparent() {
		return isTransparent() ? 1 : 0;
	}

	//****************************************************************************
	//  drag and drop methods
	//****************************************************************************
	//
	@SuppressWarnings("EmptyMethod")
    public void saveImage(String filename) {
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setSaveType(String type) {
	}

	public String getSaveType() {
		return " ";
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setDropTarget() {
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setDragSource() {
	}

	@SuppressWarnings({"EmptyMethod", "UnusedDeclaration"})
	public void setDropType(String mimeType) {
	}

	public String getDropType() {
		return " ";
	}

	//****************************************************************************
	// Methods for internal concurrent processing of events                                                                    *
	//****************************************************************************
	//
	protected void startThreadQueue(Runnable runnable) {
		// Runs the task on a new ThreadQueue instead of the calling thread.
		new ThreadQueue(runnable).start();
	}

	//
	//****************************************************************************
	// Utility methods for manipulating resource files and images                                                                    *
	//****************************************************************************
	//
	protected Image getImage(String name) {
		// Image and resource lookups go through the shared MediaImage and ResourceManager.
		return MediaImage.getImage(name);
	}

	protected String getResource(String name) {
    	return ResourceManager.get(name);
  	}

  	protected String getResource(String name, String value) {
    	return ResourceManager.get(name, value);
  	}

	protected static String getParameter(String name) {
    	return RuntimeEnvironment.getGlobalParameter(name);
  	}

	/**
	 * Return the {@code picture} value that can be used when formatting output. This value is non-null for fields
	 * but is null when formatting is not required (e.g. most text components)
	 *
	 * @return one of a String that contains a picture to use when formatting or null when no formatting is required.
	 */
	protected String getPicture() {
		return picture;
	}

	/**
	 * Set by subclasses; together with decimalIsComma and a picture it turns on the separator swap
	 * in makeUsaValue.
	 */
	protected boolean isNumericEdited() {
		return isNumericEdited;
	}

	protected void setNumericEdited(boolean numericEdited) {
		isNumericEdited = numericEdited;
	}

	protected boolean isDecimalIsComma() {
		return decimalIsComma;
	}

	protected void setDecimalIsComma(boolean decimalIsComma) {
		this.decimalIsComma = decimalIsComma;
	}

	//****************************************************************************
	//  timeout event used by accept()
	//****************************************************************************
	//
	private static final AcceptEvent TIMEOUT = new AcceptEvent(null, 3);
}
