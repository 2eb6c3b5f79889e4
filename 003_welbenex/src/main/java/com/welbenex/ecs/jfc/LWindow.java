/*
 * Hosts a grid of character cells as a Swing component and, when asked, wraps it in its own
 * top-level window. The constructor stacks a master window (the layer that holds controls) inside
 * a JLayeredPane, optionally inside a scroll pane, and puts a toolbar panel to the north.
 * setTextPane attaches a terminal (a ScreenHandler) at the bottom layer and pushes fonts, cell
 * sizes, resolution and colours to it. createContainingWindow reads the flags gathered by
 * setInitial, setFloating, setModal and the like to build a JDialog, JFrame or JWindow, then
 * positions, packs and shows it. Geometry setters act on that window only after it exists.
 */
package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.ColorProvider;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.IO;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.MediaImage;
import com.welbenex.ecs.exec.RuntimeEnvironment;
import com.welbenex.ecs.exec.ScreenProperty;
import com.welbenex.ecs.exec.ThreadQueue;
import com.welbenex.ecs.exec.Tiler;
import com.welbenex.ecs.exec.Utilities;
import com.welbenex.term.ScreenHandler;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.lang.reflect.Method;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLayeredPane;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JWindow;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Listens to its own key events (registered in addNotify) and to resize events of its containing
 * window (registered once that window is built), turning resizes into accept events.
 */
public class LWindow extends LComponent
                     implements KeyListener, ComponentListener {
   private static final long serialVersionUID = 1L;
   /**
    * Depth keys for layeredPane; JLayeredPane paints higher values above lower ones, so the master
    * window at 50 sits above both the text pane and the background image.
    */
   public static final int TEXT_LAYER = 0;
   public static final int BACKGROUND_LAYER = 1;
   public static final int MASTER_LAYER = 50;
   /**
    * The terminal's display component, set by setTextPane; it is read and replaced only while
    * holding the tree lock and then textPaneLock.
    */
   Component textPane;
   JScrollPane scrollPane;
   /**
    * Created in the constructor and never reassigned; cell sizes, line and column counts, colours,
    * gradients and ordinary child components are all forwarded to it.
    */
   LMasterWindow masterWindow;
   Component statusBar;
   /**
    * Created only for non-toolbar windows; setToolBar adds every toolbar here with a separator
    * after it.
    */
   LComponent toolbarPanel;
   JLayeredPane layeredPane;
   /**
    * Kept so the title can be reapplied by addNotify and setupContainingWindow once a Frame
    * exists.
    */
   private String cleanTitle;
   /**
    * Stored as Object but cast to ScreenHandler wherever it is used.
    */
   private Object term;
   private String backgroundImageText;
   private LBitmap backgroundImage;
   private ActionListener actionListener;
   private Handle menuHandle;
   /**
    * Null until createContainingWindow or setContainingWindow runs; while null, setLine,
    * setColumn, setLines, setColumns, setVisible and setEnabled change only this component's own
    * state.
    */
   private Window containingWindow;
   /**
    * True only for the duration of snatchFocus, so isFocusable reports true while requestFocus
    * runs.
    */
   private boolean overrideFocusTraversable;
   /**
    * Marks the application's initial window; set once by setInitial and handed to
    * Utilities.setMainWindow.
    */
   private boolean initial;
   private boolean systemMenu;
   private boolean floating;
   private boolean modeless;
   private boolean modal;
   private boolean bindToThread;
   private boolean linkToThread;
   private boolean titleBar;
   private boolean autoResize;
   private boolean resizable;
   private boolean autoMinimize;
   private boolean noScroll;
   private boolean noWrap;
   /**
    * -1 means no action; a stored action is replayed after a JFrame or JWindow is created, because
    * minimize, maximize and so on need a real window.
    */
   private int defaultAction = -1;
   /**
    * Set by setUpon or setFloating; selects the owner of a created dialog or JWindow, and destroy
    * makes it the active IO again.
    */
   private Handle parentWindowHandle;
   private int labelOffset = 20;
   private String iconImageString;
   private Image iconImage;
   /**
    * Always taken inside the tree lock, never the other way round, in both setTextPane and
    * getPreferredSize.
    */
   private final Object textPaneLock = new Object();
   /**
    * Defaults to the thread that ran the constructor.
    */
   public Thread controllingThread;
   /**
    * When both centered and tiled are set, setupContainingWindow uses centering and skips the
    * tiler.
    */
   private boolean centered;
   private boolean tiled = true;
   /**
    * These values match java.awt.Frame's NORMAL, ICONIFIED, MAXIMIZED_HORIZ, MAXIMIZED_VERT and
    * MAXIMIZED_BOTH, so they can go straight to setExtendedState.
    */
   private static final int STATE_NORMAL = 0;
   private static final int STATE_ICONIFIED = 1;
   @SuppressWarnings("unused")
   private static final int STATE_MAXIMIZED_HORIZ = 2;
   @SuppressWarnings("unused")
   private static final int STATE_MAXIMIZED_VERT = 4;
   private static final int STATE_MAXIMIZED_BOTH = 6;

   /**
    * With isToolBar the layered pane goes straight into the centre, with no scroll pane and no
    * toolbar panel; otherwise it is scrolled and a hidden toolbar panel is added to the north.
    */
   public LWindow(final int cols, final int rows, final boolean isToolBar) {
      super();
      // The centre holds the cell area, the north holds the toolbar panel and the south holds the
      // status bar added by setStatusBar.
      setLayout(new BorderLayout());
      setControlFont(Handle.DEFAULT_FONT);
      setCellFont(Handle.FIXED_FONT);
      final int cellWidth = getCellWidth();
      final int cellHeight = getCellHeight();
      masterWindow = new LMasterWindow();
      masterWindow.setWindow(this);
      masterWindow.setCellSize(cellWidth, cellHeight);
      // Must follow the creation of masterWindow, because setColumnLineCount forwards only when
      // masterWindow is non-null.
      setColumnLineCount(cols, rows);
      masterWindow.setOpaque(false);
      layeredPane = new JLayeredPane();
      // The Integer constraint is read by JLayeredPane as the layer number.
      layeredPane.add(masterWindow, new Integer(MASTER_LAYER));
      masterWindow.setVisible(true);
      // JLayeredPane has no layout manager, so its preferred size is copied from the master
      // window; otherwise the scroll pane and getPreferredSize would see no useful size.
      layeredPane.setPreferredSize(masterWindow.getPreferredSize());
      if (isToolBar) {
         // super.add is used because this class's own add overloads send components into
         // masterWindow instead of into the BorderLayout.
         super.add(layeredPane, BorderLayout.CENTER);
      } else {
         scrollPane = new JScrollPane(layeredPane);
         scrollPane.setBorder(null);
         scrollPane.setHorizontalScrollBarPolicy(
               JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
         scrollPane.setVerticalScrollBarPolicy(
               JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
         super.add(scrollPane, BorderLayout.CENTER);
      }
      if (!isToolBar) {
         // The FlowLayout set here is replaced on the next line; the BoxLayout along the Y axis
         // stacks each toolbar above its separator.
         toolbarPanel = new LComponent();
         toolbarPanel.setReverseOrder(false);
         toolbarPanel.setLayout(new FlowLayout(FlowLayout.LEFT, 1, 1));
         toolbarPanel.setLayout(new BoxLayout(toolbarPanel, BoxLayout.Y_AXIS));
         toolbarPanel.setVisible(false);
         super.add(toolbarPanel, BorderLayout.NORTH);
      }
      statusBar = null;
      // Negative line and column mean the position was never given; setupContainingWindow then
      // places the window at the origin or leaves placement to the tiler.
      line = -1d;
      column = -1d;
      setVisible(true);
      setEnabled(true);
      controllingThread = Thread.currentThread();
   }

   /**
    * The column and line counts come from Utilities.
    */
   public LWindow() {
      this(Utilities.getColumns(), Utilities.getLines(), false);
   }

   /* (non-Javadoc)
    * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
    */
   public void keyPressed(KeyEvent event) {
      return;
   }

   /* (non-Javadoc)
    * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
    */
   public void keyReleased(KeyEvent event) {
      final int keyCode = event.getKeyCode();
      if (keyCode == KeyEvent.VK_TAB) {
         return;
      }
      processKey(this, event);
   }

   /* (non-Javadoc)
    * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
    */
   public void keyTyped(KeyEvent event) {
      return;
   }

   /**
    * Add components that are always used.
    */
   public void addConstantListeners() {
      addKeyListener(this);
   }

   /**
    * Clean up constant listeners.
    */
   public void removeConstantListeners() {
      removeKeyListener(this);
   }

   public int getControlType() {
      return 1003;
   }

   /* (non-Javadoc)
    * @see java.awt.Component#addNotify()
    */
   public void addNotify() {
      // A stored title is reapplied once the peer exists, and key listening starts.
      super.addNotify();
      if (cleanTitle != null) {
         setCleanTitle(cleanTitle);
      }
      addConstantListeners();
   }

   /* (non-Javadoc)
    * @see java.awt.Component#removeNotify()
    */
   public void removeNotify() {
      // Besides key listening, the component listener on the containing window is removed here.
      removeConstantListeners();
      super.removeNotify();
      removeComponentListener();
   }

   public Component getMasterWindow() {
      return masterWindow;
   }

   /**
    * In this class setFont changes the cell font used by the grid; the component's own font is set
    * through the setControlFont overloads.
    */
   public void setFont(final int value) {
      setFont(Handle.getFont(value));
   }

   public void setFont(final Handle h) {
      final Font f = h.getFont();
      setFont(f);
   }

   public void setFont(final Font f) {
      super.setCellFont(f);
   }

   /**
    * The string is decoded by Handle.decodeFont before being used as the component font.
    */
   public void setControlFont(final String s) {
      final Font f = Handle.decodeFont(s);
      setControlFont(f);
   }

   public void setControlFont(final int value) {
      super.setFont(value);
   }

   public void setControlFont(final Handle h) {
      super.setFont(h.getFont());
   }

   public void setControlFont(final Font f) {
      super.setFont(f);
   }

   public void setLine(final double value) {
      line = value;
      final Window w = getMyContainingWindow();
      if (w != null) {
         final Point p = w.getLocation();
         int size = getCellHeight();
         if (size <= 0) {
            size = 8;
         }
         w.setLocation(p.x, (int) (line * size));
      }
   }

   /**
    * Same as setLine but horizontal: column 10 with 8-pixel cells moves the window to x = 80 and
    * keeps its y.
    */
   public void setColumn(final double value) {
      column = value;
      final Window w = getMyContainingWindow();
      if (w != null) {
         final Point p = w.getLocation();
         int size = getCellWidth();
         if (size <= 0) {
            size = 8;
         }
         w.setLocation((int) (column * size), p.y);
      }
   }

   /**
    * Cell-based and plain positions are the same here; both setters delegate.
    */
   public void setLineCells(final double value) {
      setLine(value);
   }

   public void setColumnCells(final double value) {
      setColumn(value);
   }

   /**
    * The containing window's visibility follows this component's; the constructor's call happens
    * before any window exists, so it affects only the component.
    */
   public void setVisible(final boolean state) {
      final Window w = getMyContainingWindow();
      if (w != null) {
         w.setVisible(state);
      }
      super.setVisible(state);
   }

   public void setEnabled(final boolean state) {
      final Window w = getMyContainingWindow();
      if (w != null) {
         w.setEnabled(state);
      }
      super.setEnabled(state);
   }

   /**
    * Works out a pixel origin from line and column, then moves the window either to the screen
    * centre or to a spot chosen by Tiler. Any failure, including a null window, is swallowed and
    * leaves the window where it is. The result is always false.
    */
   private boolean setupContainingWindow(final Window parentWindow) {
      final Window w = getMyContainingWindow();
      if (cleanTitle != null) {
         setCleanTitle(cleanTitle);
      }
      int x = 0;
      int y = 0;
      if (w != null) {
         //Is this a subwindow?
         if (line >= 0 && column < 0) {
            column = 0;
         }
         if (column >= 0 && line < 0) {
            line = 0;
         }
         if ((line > 0) || (column > 0)) {
            int width = getCellWidth();
            int height = getCellHeight();
            if (width <= 0) {
               width = 8;
            }
            if (height <= 0) {
               height = 8;
            }
            x = (int) (column * width);
            y = (int) (line * height);
         }
      }
      try {
         if (centered) {
            // Centres using the preferred size, not the window size; a 1920x1080 screen and an
            // 800x600 preferred size give the location (560, 240).
            final Dimension d = Toolkit.getDefaultToolkit().getScreenSize();
            final Dimension pref = getPreferredSize();
            w.setLocation((d.width-pref.width)/2, (d.height-pref.height)/2);
         } else if (tiled) {
            // The tiler receives the preferred size, the owner window and the origin computed
            // above, and returns the location to use.
            w.setLocation(
                  Tiler.getNextLocation(
                        getPreferredSize().width,
                        getPreferredSize().height,
                        parentWindow,
                        x,
                        y));
         }
      } catch (Throwable e) {}
      return false;
   }

   /**
    * Updates the stored line count and the master window's count (truncated), then resizes only
    * the window height to lines times cell height plus the top and bottom insets; 25 lines of 16
    * pixels with insets of 30 and 8 gives 438.
    */
   public void setLines(final double value) {
      super.setLines(value);
      setLineCount((int) value);
      final Window w = getMyContainingWindow();
      if (w != null) {
         final Dimension d = w.getSize();
         final Insets i = w.getInsets();
         final int insetHeight = i.top+i.bottom;
         w.setSize(d.width, (int) (value*getCellHeight())+insetHeight);
      }
   }

   /**
    * Mirror of setLines for width: 80 columns of 8 pixels with side insets of 4 each gives a width
    * of 648.
    */
   public void setColumns(final double value) {
      super.setColumns(value);
      setColumnCount((int) value);
      final Window w = getMyContainingWindow();
      if (w != null) {
         final Dimension d = w.getSize();
         final Insets i = w.getInsets();
         final int insetWidth = i.left+i.right;
         w.setSize((int) (value*getCellWidth())+insetWidth, d.height);
      }
   }

   /**
    * A count of zero or below is reported as 1, so callers that size or divide by it never get
    * zero.
    */
   public double getLines() {
      final double d = super.getLines();
      if (d <= 0) {
         return 1;
      }
      return d;
   }

   public double getColumns() {
      final double d = super.getColumns();
      if (d <= 0) {
         return 1;
      }
      return d;
   }

   /**
    * The null check lets these run before the constructor has created masterWindow; after that the
    * master window always gets the same cell size as this component.
    */
   public void setCellWidth(final int width) {
      super.setCellWidth(width);
      if (masterWindow != null) {
         masterWindow.setCellWidth(width);
      }
   }

   public void setCellHeight(final int height) {
      super.setCellHeight(height);
      if (masterWindow != null) {
         masterWindow.setCellHeight(height);
      }
   }

   public void setCellSize(final int width, final int height) {
      super.setCellSize(width, height);
      if (masterWindow != null) {
         masterWindow.setCellSize(width, height);
      }
   }

   public void setCellSize(final Dimension d) {
      super.setCellSize(d);
      if (masterWindow != null) {
         masterWindow.setCellSize(d);
      }
   }

   /**
    * Also marks the window as having a title bar. The title shows only when the containing window
    * is a Frame, so a JDialog or JWindow keeps whatever title it was created with.
    */
   public void setCleanTitle(final String title) {
      try {
         setTitleBar();
         cleanTitle = title;
         final Window w = getMyContainingWindow();
         if (w instanceof Frame) {
            ((Frame) w).setTitle(title);
         }
      } catch (Exception e) {
      }
   }

   /**
    * If the thread is a ThreadQueue, it is told that it controls this window's handle; for any
    * other thread the cast fails and is ignored, but the field is still set.
    */
   public void setControllingThread(final Thread t) {
      controllingThread = t;
      try {
         ((ThreadQueue) t).controlsWindow(getHandle());
      } catch (Exception e) {}
   }

   public Thread getControllingThread() {
      return controllingThread;
   }

   /**
    * The popup menu is set on both the master window and this component, so it is available over
    * either surface.
    */
   public void setPopupMenu(final int value) {
      masterWindow.setPopupMenu(value);
      super.setPopupMenu(value);
   }

   /**
    * Sizes the background image to the larger of this component's size and the preferred size of
    * the text pane (or the master window when there is none), per dimension; a 640x400 component
    * with a 720x384 text pane gives 720x400. Does nothing when there is no image.
    */
   private void updateBackgroundImage() {
      try {
         if (backgroundImage == null) {
            return;
         }
         Dimension d = getSize();
         int d_width = 0;
         int d_height = 0;
         if (d != null) {
            d_width = d.width;
            d_height = d.height;
         }
         if (textPane != null) {
            d = textPane.getPreferredSize();
         } else {
            d = masterWindow.getPreferredSize();
         }
         if (d != null) {
            if (d.width > d_width) {
               d_width = d.width;
            }
            if (d.height > d_height) {
               d_height = d.height;
            }
         }
         d = new Dimension(d_width, d_height);
         backgroundImage.setSize(d);
         backgroundImage.setPreferredSize(d);
      } catch (Throwable e) {}
   }

   /**
    * Under the tree lock, hides and removes any current image, then adds a new one for a non-blank
    * trimmed name. The untrimmed name is stored as given, and a null or blank name removes the
    * image without adding another.
    */
   public void setBackgroundImage(String name) {
      try {
         synchronized (getTreeLock()) {
            backgroundImageText = name;
            if (backgroundImage != null) {
               backgroundImage.setVisible(false);
               layeredPane.remove(backgroundImage);
            }
            if (name != null) {
               name = name.trim();
               if (name.length() > 0) {
                  backgroundImage = new LBitmap(name);
                  layeredPane.add(backgroundImage, new Integer(BACKGROUND_LAYER));
                  backgroundImage.setVisible(true);
                  updateBackgroundImage();
               }
            }
         }
      } catch (Throwable e) {}
   }

   /**
    * Same sequence as setBackgroundImage, except the new bitmap is marked tiled before it is
    * added.
    */
   public void setBackgroundImageTiled(String name) {
      try {
         synchronized (getTreeLock()) {
            backgroundImageText = name;
            if (backgroundImage != null) {
               backgroundImage.setVisible(false);
               layeredPane.remove(backgroundImage);
            }
            if (name != null) {
               name = name.trim();
               if (name.length() > 0) {
                  backgroundImage = new LBitmap(name);
                  backgroundImage.setTiled(true);
                  layeredPane.add(backgroundImage, new Integer(BACKGROUND_LAYER));
                  backgroundImage.setVisible(true);
                  updateBackgroundImage();
               }
            }
         }
      } catch (Throwable e) {}
   }

   /**
    * Same sequence as setBackgroundImage, except the new bitmap is marked scaled before it is
    * added.
    */
   public void setBackgroundImageScaled(String name) {
      try {
         synchronized (getTreeLock()) {
            backgroundImageText = name;
            if (backgroundImage != null) {
               backgroundImage.setVisible(false);
               layeredPane.remove(backgroundImage);
            }
            if (name != null) {
               name = name.trim();
               if (name.length() > 0) {
                  backgroundImage = new LBitmap(name);
                  backgroundImage.setScaled(true);
                  layeredPane.add(backgroundImage, new Integer(BACKGROUND_LAYER));
                  backgroundImage.setVisible(true);
                  updateBackgroundImage();
               }
            }
         }
      } catch (Throwable e) {}
   }

   /**
    * Returns the empty string when no image name was ever set.
    */
   public String getBackgroundImage() {
      return backgroundImageText != null ? backgroundImageText : "";
   }

   /**
    * Read only by setupContainingWindow, so it must be set before createContainingWindow to have
    * any effect.
    */
   public void setCentered() {
      centered = true;
   }
   
   public void setCentered(boolean center) {
      centered = center;
   }
   
   public boolean isCentered() {
      return centered;
   }
   
   public void setTiled(boolean state) {
      tiled = state;
   }
   
   public boolean isTiled() {
      return tiled;
   }
   
   /**
    * The term must be a ScreenHandler. Its component goes into the text layer, and the layered
    * pane takes that component's preferred size. The terminal then receives the cell font,
    * non-negative cell sizes, resolution (lines, then columns) and colours: this window's own
    * colours, else the nearest ancestor's, else the terminal's defaults. Finally the listener that
    * handles CLEAR_SCREEN is registered.
    */
   public void setTextPane(final Object term, final Component c) {
      this.term = term;
      masterWindow.setOpaque(false);
      // Takes the tree lock before textPaneLock, the same order as getPreferredSize, so the two
      // cannot deadlock each other.
      synchronized (getTreeLock()) {
         synchronized (textPaneLock) {
            textPane = c;
            layeredPane.add(textPane, new Integer(TEXT_LAYER));
            layeredPane.setPreferredSize(textPane.getPreferredSize());
            updateBackgroundImage();
         }
      }
      /*
       * See if there's a non-standard font and size:
       */
      final Font cellFont = getCellFont();
      if (cellFont != null) {
         ((ScreenHandler) term).setFont(cellFont);
      }
      final int cellWidth = getCellWidth();
      final int cellHeight = getCellHeight();
      // Zero passes this test as well, so a cell size of 0 is still sent to the terminal.
      if (cellWidth >= 0) {
         ((ScreenHandler) term).setCellWidth(cellWidth);
      }
      if (cellHeight >= 0) {
         ((ScreenHandler) term).setCellHeight(cellHeight);
      }
      final int cols = getColumnCount();
      final int lines = getLineCount();
      if ((cols >= 0) && (lines >= 0)) {
         ((ScreenHandler) term).setScreenResolution(lines, cols);
      }
      // Each loop climbs parent by parent until it finds a colour or reaches the top of the
      // hierarchy.
      Color back = getBackground();
      Color fore = getForeground();
      try {
         if (back == null) {
            Component check = (Component) this;
            while (back == null && check.getParent() != null) {
               check = check.getParent();
               if (check != null)
                  back = check.getBackground();
            }
         }
      } catch (Exception e) {}
      try {
         if (fore == null) {
            Component check = (Component) this;
            while (fore == null && check.getParent() != null) {
               check = check.getParent();
               if (check != null)
                  fore = check.getForeground();
            }
         }
      } catch (Exception e) {}
      // When no component in the chain has a colour, the terminal's default colour index is
      // converted through ScreenProperty.
      if (back == null) {
         back = ScreenProperty.getColorObject(((ScreenHandler) term).getDefaultBG());
      }
      if (fore == null) {
         fore = ScreenProperty.getColorObject(((ScreenHandler) term).getDefaultFG());
      }
      // The same pair goes to the master window and to the terminal as its default, current
      // foreground and current background, so both start out matching.
      masterWindow.setBackground(back);
      masterWindow.setForeground(fore);
      ((ScreenHandler) term).setDefaultColors(fore, back);
      ((ScreenHandler) term).setFG(fore);
      ((ScreenHandler) term).setBG(back);
      /*
       * Make sure that any menu action such as CLEAR-SCREEN gets effected:
       */
      final ActionListener l = getTextPaneListener();
      if (l != null) {
         ((ScreenHandler) term).addActionListener(l);
      }
   }

   /**
    * Created lazily and then reused, so destroy removes exactly the instance that setTextPane
    * added. A CLEAR_SCREEN command destroys every handle under this window's handle, which clears
    * the controls placed on it.
    */
   public ActionListener getTextPaneListener() {
      if (actionListener == null) {
         actionListener = new ActionListener() {
            public void actionPerformed(ActionEvent event) {
               if (event != null) {
                  final String command = event.getActionCommand();
                  if (command.equals("CLEAR_SCREEN")) {
                     Handle.destroyAll(LWindow.this.getHandle());
                  }
               }
            }
         };
      }
      return actionListener;
   }

   /**
    * Keeps the master window the same size as this component, except in LToolBar.
    */
   public void setBounds(final int x, final int y, final int w, final int h) {
      super.setBounds(x, y, w, h);
      if (this instanceof LToolBar) {
         return;
      }
      if (getMasterWindow() != null) {
         getMasterWindow().setSize(w, h);
      }
   }

   /**
    * The preferred size is the scroll or layered pane size plus the heights of the status bar and
    * toolbar; the width is never below 10. Calling it also resizes the text layer and background
    * image, under the tree lock and then textPaneLock, the order setTextPane takes them in.
    */
   public Dimension getPreferredSize() {
      // For example, a scroll pane preferring 800x400 plus a status bar 22 pixels high gives
      // 800x422. Only the width has a floor; the height can be 0.
      int w = 0;
      int h = 0;
      Dimension d = null;
      if (layeredPane != null) {
         synchronized (getTreeLock()) {
            synchronized (textPaneLock) {
               if (textPane != null) {
                  layeredPane.setPreferredSize(textPane.getPreferredSize());
               }
               updateBackgroundImage();
            }
         }
      }
      if (scrollPane != null) {
         d = scrollPane.getPreferredSize();
         w = d.width;
         h = d.height;
      } else {
         if (layeredPane != null) {
            d = layeredPane.getPreferredSize();
            w = d.width;
            h = d.height;
         }
      }
      if (statusBar != null) {
         d = statusBar.getPreferredSize();
         h += d.height;
      }
      if (toolbarPanel != null) {
         d = toolbarPanel.getPreferredSize();
         h += d.height;
      }
      if (w < 10) {
         w = 10;
      }
      return new Dimension(w, h);
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.awt.Component#getMinimumSize()
    */
   public Dimension getMinimumSize() {
      // Minimum and maximum both equal the preferred size, so layout managers that honour them
      // keep this window at a fixed size.
      return getPreferredSize();
   }

   /*
    * (non-Javadoc)
    * 
    * @see java.awt.Component#getMaximumSize()
    */
   public Dimension getMaximumSize() {
      return getPreferredSize();
   }

   public void setColumnCount(final int x) {
      if (masterWindow != null) {
         masterWindow.setColumnCount(x);
      }
   }

   public void setLineCount(final int y) {
      if (masterWindow != null) {
         masterWindow.setLineCount(y);
      }
   }

   public void setColumnLineCount(final int x, final int y) {
      if (masterWindow != null) {
         masterWindow.setColumnLineCount(x, y);
      }
   }

   /**
    * The defaults of 80 columns and 25 lines apply only when there is no master window.
    */
   public int getColumnCount() {
      return masterWindow != null ? masterWindow.getColumnCount() : 80;
   }

   public int getLineCount() {
      return masterWindow != null ? masterWindow.getLineCount() : 25;
   }

   /**
    * Tells an LComponent that this is the window it belongs to; other components are left alone.
    */
   private void updateComponent(final Component c) {
      if (c instanceof LComponent) {
         ((LComponent) c).setWindow(this);
      }
   }

   /**
    * A window does not accept an owning window, so this override does nothing.
    */
   public void setWindow(final LComponent window) {
      return;
   }

   /**
    * Records the menu's handle so getMenuHandle can return it, then installs the menu.
    */
   public Component setMenuBar(final Handle menuHandle, final LMenu menuComponent) {
      this.menuHandle = menuHandle;
      return setMenuBar(menuComponent);
   }

   public Handle getMenuHandle() {
      return menuHandle;
   }

   /**
    * The menu is installed only when this component already sits under a JRootPane; otherwise
    * nothing changes, but c is still returned.
    */
   public Component setMenuBar(final LMenu c) {
      try {
         final JRootPane rootPane = SwingUtilities.getRootPane(this);
         if (rootPane != null) {
            if (c != null) {
               c.setJMenuBarOn(rootPane);
            }
         }
      } catch (Throwable e) {}
      return c;
   }

   /**
    * Starts at the parent, or at the containing window when there is no parent, and climbs to the
    * first RootPaneContainer, returning its menu bar. Returns null when there is none or when any
    * step fails.
    */
   public Component getMenuBar() {
      try {
         Component parent = getParent();
         if (parent == null) {
            parent = getMyContainingWindow();
         }
         while (true) {
            if (parent instanceof RootPaneContainer) {
               return ((RootPaneContainer) parent).getRootPane().getJMenuBar();
            }
            parent = parent.getParent();
            if (parent == null) {
               return null;
            }
         }
      } catch (Throwable e) {
         return null;
      }
   }

   /**
    * Shows the toolbar panel and adds the toolbar followed by its own horizontal separator, so n
    * toolbars give 2n children.
    */
   public Component setToolBar(final LToolBar c) {
      toolbarPanel.setVisible(true);
      c.setWindow(this);
      toolbarPanel.add(c);
      final JSeparator sep = new JSeparator(JSeparator.HORIZONTAL);
      toolbarPanel.add(sep);
      return c;
   }

   /**
    * Sends each kind of component to its place: status bars to the south, toolbars to the toolbar
    * panel, menus to the root pane, windows to addWindow, and everything else into masterWindow
    * with the name, index or constraints given. A component already under this or masterWindow is
    * not added again; if it is a push button, it is only asked to renew its default-button status.
    * Returns this for null, and null when constraints were used.
    */
   private Component inner_add(final String name, final Component c, final int index, final Object constraints) {
      if (c == null) {
         return this;
      }
      Component result = c;
      Component parent = c.getParent();
      if (parent != this && parent != masterWindow) {
         updateComponent(c);
         if (c instanceof LStatusBar) {
            setStatusBar((LStatusBar) c);
            result = c;
         } else if (c instanceof LToolBar) {
            result = setToolBar((LToolBar) c);
         } else if (c instanceof LMenu) {
            result = setMenuBar((LMenu) c);
         } else if (c instanceof Window) {
            result = addWindow(name, c, constraints, index);
         } else {
            if (name != null) {
               result = masterWindow.add(name, c);
            } else if (constraints == null) {
               // An index of -1 comes from the overloads that give none and means append.
               if (index < 0) {
                  result = masterWindow.add(c);
               } else {
                  result = masterWindow.add(c, index);
               }
            } else {
               if (index < 0) {
                  masterWindow.add(c, constraints);
                  result = null;
               } else {
                  masterWindow.add(c, constraints, index);
                  result = null;
               }
            }
         }
      } else if (c instanceof LPushButton) {
         final LPushButton button = (LPushButton) c;
         button.notifyRootPaneIfDefaultButton();
      }
      return result;
   }

   /**
    * Every add overload goes through inner_add, so no component ever lands directly in this
    * BorderLayout container except through super.add.
    */
   public Component add(final Component c) {
      return inner_add(null, c, -1, null);
   }

   public Component add(final Component c, final int index) {
      return inner_add(null, c, index, null);
   }

   public Component add(final String name, final Component c) {
      return inner_add(name, c, -1, null);
   }

   public void add(final Component c, final Object constraints) {
      inner_add(null, c, -1, constraints);
   }

   public void add(final Component c, final Object constraints, final int index) {
      inner_add(null, c, index, constraints);
   }

   /**
    * Windows are shown, never made children. A Dialog is shown and then disposed; for a modal
    * dialog setVisible blocks until it is closed, so dispose follows the user's action.
    */
   public Component addWindow(final String name, final Component c, final Object constraints, final int index) {
      if (c == null) {
         return c;
      }
      if (c.getParent() == this) {
         return c;
      }
      if (c.getParent() == masterWindow) {
         return c;
      }
      if (c instanceof Dialog) {
         final Dialog dialog = (Dialog) c;
         dialog.setVisible(true);
         dialog.dispose();
         return c;
      }
      c.setVisible(true);
      return c;
   }

   /**
    * Places the status bar in the south region and packs the enclosing window, so its height grows
    * by the bar's preferred height.
    */
   public void setStatusBar(final LStatusBar c) {
      updateComponent(c);
      statusBar = c;
      super.add(statusBar, BorderLayout.SOUTH);
      redisplayWindow();
   }

   /**
    * Uses the actual window ancestor found by SwingUtilities, which need not be the
    * containingWindow field.
    */
   private void redisplayWindow() {
      final Window w = SwingUtilities.windowForComponent(this);
      if (w != null) {
         try {
            w.pack();
         } catch (Exception e) {}
      }
   }

   public Window getMyContainingWindow() {
      return containingWindow;
   }

   /**
    * The new window takes on this component's current visibility.
    */
   public void setContainingWindow(final Window w) {
      containingWindow = w;
      if (w != null) {
         containingWindow.setVisible(isVisible());
      }
   }

   public void requestChildFocus() {
      /*
       * Re-snatch focus from a child that somehow got it.
       */
      masterWindow.snatchFocus();
   }

   /**
    * Raises the containing window before asking for focus, so the focused component sits in a
    * front window.
    */
   public void requestFocus() {
      final Window w = getMyContainingWindow();
      if (w != null) {
         w.toFront();
      }
      super.requestFocus();
   }

   /**
    * Tears down in order: detach the terminal listener, hide, send WINDOW_CLOSING, dispose, hand
    * the active IO back to the parent window if this one was active, free this window's IO, then
    * destroy the base component. Each step swallows its own failure so the later steps still run.
    */
   public void destroy() {
      try {
         final ActionListener l = getTextPaneListener();
         if (l != null) {
            ((ScreenHandler) term).removeActionListener(l);
         }
      } catch (Throwable e) {}
      final Window w = getMyContainingWindow();
      if (w != null) {
         w.setVisible(false);
      }
      try {
         if (w != null) {
            // Lets any window listeners react to closing; since created windows use
            // DO_NOTHING_ON_CLOSE, the dispose below is what actually releases the window.
            w.dispatchEvent(new WindowEvent(getMyContainingWindow(),
                  WindowEvent.WINDOW_CLOSING));
         }
      } catch (Exception e) {}
      try {
         if (w != null) {
            w.dispose();
         }
      } catch (Throwable e) {}
      try {
         if (IO.getActiveIO().getIOHandle().getComponent() == this) {
            if (parentWindowHandle != null) {
               IO.setActiveIO(parentWindowHandle);
               parentWindowHandle = null;
            }
         }
      } catch (Throwable e) {}
      // The handle's IO is cleared after it is deallocated so nothing reuses the freed IO.
      final IO myIO = getHandle().getIO();
      if (myIO != null) {
         IO.deallocateIO(myIO);
         getHandle().setIO(null);
      }
      super.destroy();
   }

   /**
    * With initial set, setInitial throws when a main window already exists, so no window is
    * created in that case.
    */
   public Window createContainingWindow(final String defaultTitle, final boolean initial) {
      if (initial) {
         setInitial();
      }
      return createContainingWindow(defaultTitle);
   }

   public Handle getWindowHandle() {
      return getHandle();
   }

   public boolean isFocusable() {
      if (overrideFocusTraversable) {
         return true;
      }
      return super.isFocusable();
   }

   /**
    * Forces focusability only around this one request, so a window that is not normally focusable
    * can still take focus here.
    */
   public void snatchFocus() {
      overrideFocusTraversable = true;
      requestFocus();
      overrideFocusTraversable = false;
   }

   /**
    * Sets resizability on a Frame or Dialog, packs and shows the window on the event thread,
    * running the same code inline if scheduling fails. pack replaces the provisional size the
    * caller set. The calling thread then sleeps 200 ms so the window has time to appear.
    */
   private void initCreatedWindow(Window window, final boolean resizableFlag,
         final boolean visibleFlag) {
      final Window w = window;
      final boolean isResizable = resizableFlag;
      final Runnable r1 = new Runnable() {
         public void run() {
            if (w instanceof Frame) {
               final Frame f = (Frame) w;
               f.setResizable(isResizable);
            } else if (w instanceof Dialog) {
               final Dialog d = (Dialog) w;
               d.setResizable(isResizable);
            }
            try {
               w.pack();
            } catch (Throwable e1) {}
            w.setVisible(true);
         }
      };
      try {
         SwingUtilities.invokeLater(r1);
      } catch (Throwable t) {
         r1.run();
      }
      /*
       * Allow time for allocation:
       */
      try {
         Thread.sleep(200);
      } catch (Throwable e) {}
   }

   /**
    * Routes resizes of the containing window to componentResized; each creation branch calls this
    * last, once the window is set up.
    */
   private void setupComponentListener() {
      final Component c = getMyContainingWindow();
      if (c != null) {
         c.addComponentListener(this);
      }
   }

   private void removeComponentListener() {
      final Component c = getMyContainingWindow();
      if (c != null) {
         try {
            c.removeComponentListener(this);
         } catch (Throwable e) {}
      }
   }

   public boolean isSecondaryWindow() {
      /* Do not override for windows, as only internal frames take part here:
       */
      return false;
   }
   
   /**
    * The title is this component's own title, or Utilities' default when that is blank. A system
    * frame or a floating window becomes a JDialog owned by the parent window's top level if one
    * can be found, else a JFrame; any other window becomes an undecorated JWindow. Each branch
    * sets containingWindow before setupContainingWindow, since that method reads it.
    */
   public Window createContainingWindow(String defaultTitle) {
      defaultTitle = null;
      String useTitle = getTitle();
      if (useTitle == null || useTitle.trim().length() == 0) {
         useTitle = defaultTitle;
         if (useTitle == null || useTitle.trim().length() == 0) {
            useTitle = Utilities.getDefaultTitle("Graphical Application");
         }
      }
      final boolean isItResizable = resizable;
      final boolean isItVisible = isVisible();
      Window parentWindowComponent = null;
      // Any failure while building a dialog (missing parent, wrong component type, an owner that
      // is not a Frame) is caught and falls through to a plain JFrame.
      if (isSystemFrame() || isFloating()) {
         /* Try to derive a dialog from a parent component if one already exists:
          */
         try {
            if (parentWindowHandle != null) {
               final Component parentContainingWindow = ((LWindow)parentWindowHandle.getComponent()).getMyContainingWindow();
               if (parentContainingWindow instanceof Dialog) {
                  final Dialog parentDialog = (Dialog) parentContainingWindow;
                  final JDialog dialog = new JDialog(parentDialog, useTitle, modal);
                  containingWindow = dialog;
                  parentWindowComponent = parentDialog;
                  dialog.getContentPane().setLayout(new BorderLayout());
                  dialog.getContentPane().add(this, BorderLayout.CENTER);
                  dialog.setSize(getSize().width + 2, getSize().height + 2);
                  setupContainingWindow(parentWindowComponent);
                  initCreatedWindow(dialog, isItResizable, isItVisible);
                  Utilities.setMainWindow(dialog, initial, iconImage);
                  dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                  setupComponentListener();
                  return dialog;
               } else if (parentContainingWindow instanceof Frame) {
                  final Frame parentFrame = (Frame) parentContainingWindow;
                  final JDialog dialog = new JDialog(parentFrame, useTitle, modal);
                  containingWindow = dialog;
                  parentWindowComponent = parentFrame;
                  dialog.getContentPane().setLayout(new BorderLayout());
                  dialog.getContentPane().add(this, BorderLayout.CENTER);
                  dialog.setSize(getSize().width + 2, getSize().height + 2);
                  setupContainingWindow(parentWindowComponent);
                  initCreatedWindow(dialog, isItResizable, isItVisible);
                  Utilities.setMainWindow(dialog, initial, iconImage);
                  dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                  setupComponentListener();
                  return dialog;
               } else if (parentContainingWindow instanceof Window) {
                  final Window parentWindow = (Window) parentContainingWindow;
                  // When the parent window is neither a Dialog nor a Frame, its owner is used as a
                  // Frame; if the owner is something else, the cast fails and a JFrame is built
                  // instead.
                  final Frame parentFrame = (Frame) parentWindow.getOwner();
                  final JDialog dialog = new JDialog(parentFrame, useTitle, modal);
                  containingWindow = dialog;
                  parentWindowComponent = parentFrame;
                  dialog.getContentPane().setLayout(new BorderLayout());
                  dialog.getContentPane().add(this, BorderLayout.CENTER);
                  dialog.setSize(getSize().width + 2, getSize().height + 2);
                  setupContainingWindow(parentWindowComponent);
                  initCreatedWindow(dialog, isItResizable, isItVisible);
                  Utilities.setMainWindow(dialog, initial, iconImage);
                  dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
                  setupComponentListener();
                  return dialog;
               }
            }
         } catch (Throwable e) {}
         /*
          * Create a SWING JFrame:
          */
         final JFrame frame = new JFrame(useTitle);
         containingWindow = frame;
         frame.getContentPane().setLayout(new BorderLayout());
         frame.getContentPane().add(this, BorderLayout.CENTER);
         // The +2 size is only provisional; initCreatedWindow packs the window to its preferred
         // size.
         frame.setSize(getSize().width + 2, getSize().height + 2);
         if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finest("line=" + getLine() + ". col=" + getColumn() + ".");
         }
         setupContainingWindow(parentWindowComponent);
         initCreatedWindow(frame, isItResizable, isItVisible);
         // A stored minimize, maximize, restore or stacking action is applied again now that a
         // window exists.
         if (defaultAction >= 0) {
            setAction(defaultAction);
         }
         Utilities.setMainWindow(frame, initial, iconImage);
         // Clicking close does not hide or dispose the frame; the program decides what happens
         // through its listeners and destroy.
         frame.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
         setupComponentListener();
         return frame;
      } else {
         /*
          * Create a virtual window:
          */
         JWindow window = null;
         try {
            if (parentWindowHandle != null) {
               // The parent's window must be a Frame; otherwise the cast fails and an unowned
               // JWindow is created below.
               final Frame parentFrame = (Frame) ((LWindow)parentWindowHandle.getComponent()).getMyContainingWindow();
               parentWindowComponent = parentFrame;
               window = new JWindow(parentFrame);
            }
         } catch (Throwable e) {}
         if (window == null) {
            window = new JWindow();
         }
         containingWindow = window;
         window.getContentPane().setLayout(new BorderLayout());
         window.getContentPane().add(this, BorderLayout.CENTER);
         setupContainingWindow(parentWindowComponent);
         window.setSize(getSize().width + 2, getSize().height + 2);
         // A JWindow is neither a Frame nor a Dialog, so the resizable flag passed here has no
         // effect on it.
         initCreatedWindow(window, true, isItVisible);
         if (defaultAction >= 0) {
            setAction(defaultAction);
         }
         Utilities.setMainWindow(window, initial, iconImage);
         setupComponentListener();
         return window;
      }
   }

   /**
    * Apart from the flags that setInitial already sets, this adds the initial colours.
    */
   public void setStandard() {
      /*
       * Set initial frame properties:
       */
      setInitial();
      setTitleBar();
      setSystemMenu();
      /* Auto-minimize
       */
      setAutoMinimize();
      /*
       * Set color:
       */
      setInitialColors();
   }

   /**
    * Puts the user gray and white into palette slots 7 and 15, then selects palette 0 for the
    * foreground and slot 7 (the gray just installed) for the background.
    */
   public void setInitialColors() {
      setUserColors();
      setForegroundColor(0);
      setBackgroundColor(7);
   }

   /**
    * The colour goes to the terminal, this component and the master window, so text and controls
    * stay matched; the background setter does the same but skips revalidate.
    */
   public void setForeground(final Color c) {
      if (term != null) {
         ((ScreenHandler) term).setFG(c);
      }
      super.setForeground(c);
      masterWindow.setForeground(c);
      revalidate();
      repaint();
      masterWindow.repaint();
   }

   public void setBackground(final Color c) {
      if (term != null) {
         ((ScreenHandler) term).setBG(c);
      }
      super.setBackground(c);
      masterWindow.setBackground(c);
      repaint();
      masterWindow.repaint();
   }

   /**
    * Any one of these flags makes createContainingWindow build a decorated frame or dialog instead
    * of a JWindow.
    */
   public boolean isSystemFrame() {
      return (systemMenu || titleBar || autoMinimize);
   }

   /**
    * Forces modeless, so the main frame is never modal. The first call on a window throws when
    * Utilities already has a main window; later calls on the same window pass because initial is
    * already set.
    */
   public void setInitial() {
      /*
       * Set initial frame properties, except for color, which is set by the
       * associated color property:
       */
      /*
       * System menu is required for maximize, restore, and close functions:
       */
      setTitleBar();
      setSystemMenu();
      setAutoMinimize();
      /* Make sure modal not set for main frame:
       */
      setModeless();
      /*
       * Keep track of the initial window, in case run-time options are set:
       */
      if (!initial) {
         if (Utilities.hasMainWindow()) {
            throw new RuntimeException("Cannot recreate initial window.");
         }
         initial = true;
      }
   }

   public void setGraphical() {
      setCellSize(LLabel.getDefaultCellSize());
   }

   public void setSystemMenu() {
      systemMenu = true;
   }

   /**
    * Copies colours and fonts from the window of the current IO; if there is none, or any lookup
    * fails, this window is left unchanged.
    */
   public void setIndependent() {
      try {
         final LWindow currentWindow =
            (LWindow) IO.current().getIOHandle().getComponentNoCreate();
         inherit(currentWindow);
      } catch (Exception e) {}
   }
   
   /**
    * The component font is copied only when it was set explicitly, whereas the cell font is copied
    * whenever it is non-null.
    */
   private void inherit(final LWindow currentWindow) {
      if (currentWindow == null) {
         return;
      }
      final Color fore = currentWindow.getForeground();
      final Color back = currentWindow.getBackground();
      final Font cellFont = currentWindow.getCellFont();
      Font font = null;
      if (currentWindow.isFontSet()) {
         font = currentWindow.getFont();
      }
      if (fore != null) {
         setForeground(fore);
      }
      if (back != null) {
         setBackground(back);
      }
      if (font != null) {
         setFont(font);
      }
      if (cellFont != null) {
         setCellFont(cellFont);
      }
   }
   
   /**
    * Becomes modal unless setModeless was called first, so call order decides the modality. With
    * no parent yet, the active IO's window becomes the parent.
    */
   public void setFloating() {
      floating = true;
      if (!modeless) {
         setModal();
      }
      try {
         if (parentWindowHandle == null) {
            setUpon(IO.getActiveIO().getIOHandle());
         }
      } catch (Throwable e) {}
   }

   public boolean isFloating() {
      return floating;
   }
   
   public int getFloating() {
      return isFloating() ? 1 : 0;
   }
   
   public void setSubwindow() {
      throw new RuntimeException("Subwindows not supported.");
   }

   /**
    * The parent handle is stored first, so it stays set even when the handle is not an LWindow and
    * copying the colour settings fails.
    */
   public void setUpon(final Handle parentWindowHandle) {
      this.parentWindowHandle = parentWindowHandle;
      try {
         final LWindow parentComponent = (LWindow) parentWindowHandle.getComponent();
         setBackgroundHigh(parentComponent.isBackgroundHigh());
         setForegroundColor(parentComponent.getForegroundColor());
         setBackgroundColor(parentComponent.getBackgroundColor());
      } catch (Throwable e) {}
   }

   public void setUpon(final int handleNumber) {
      setUpon(Handle.getHandle(handleNumber));
   }

   /**
    * Modal and modeless are kept mutually exclusive; each setter clears the other flag.
    */
   public void setModeless() {
      modal = false;
      modeless = true;
   }

   public boolean isModeless() {
      return modeless;
   }
   
   public void setModal() {
      modeless = false;
      modal = true;
   }

   public boolean isModal() {
      return modal;
   }
   
   /**
    * Binding implies linking, so isLinkToThread is also true afterwards.
    */
   public void setBindToThread() {
      bindToThread = true;
      setLinkToThread();
   }

   public boolean isBindToThread() {
      return bindToThread;
   }
   
   public int getBindToThread() {
      return isBindToThread() ? 1 : 0;
   }
   
   public void setLinkToThread() {
      linkToThread = true;
   }
   
   public boolean isLinkToThread() {
      return linkToThread;
   }
   
   public int getLinkToThread() {
      return isLinkToThread() ? 1 : 0;
   }
   
   /**
    * Accepted and ignored; setControlValue's 0x10 bit reaches this and has no effect.
    */
   public void setReverse() {
   }
   
   public void setErase() {
   }
   
   public void setTitleBar() {
      titleBar = true;
   }

   /**
    * Also makes the window resizable; componentResized returns early for auto-resize windows, so
    * they send no resize accept event.
    */
   public void setAutoResize() {
      autoResize = true;
      setResizable();
   }
   
   public boolean isAutoResize() {
      return autoResize;
   }
   
   public int getAutoResize() {
      return isAutoResize() ? 1 : 0;
   }
   
   /**
    * These size limits are accepted and ignored.
    */
   public void setMinSize(final int value) {
   }

   public void setMaxSize(final int value) {
   }

   public void setMinLines(final int value) {
   }

   public void setMaxLines(final int value) {
   }

   /**
    * Auto-minimize brings a title bar and system menu with it, so isSystemFrame is true
    * afterwards.
    */
   public void setAutoMinimize() {
      autoMinimize = true;
      setTitleBar();
      setSystemMenu();
   }

   public void setControlsUncropped() {
   }
   
   /**
    * These flags are only stored and read back through the matching getters in this class.
    */
   public void setNoScroll() {
      noScroll = true;
   }

   public boolean isNoScroll() {
      return noScroll;
   }

   public int getNoScroll() {
      return isNoScroll() ? 1 : 0;
   }

   public void setNoWrap() {
      noWrap = true;
   }

   public boolean isNoWrap() {
      return noWrap;
   }

   public int getNoWrap() {
      return isNoWrap() ? 1 : 0;
   }

   public void setBoxed() {
   }
   
   public void setBoxed(final boolean state) {
   }

   /**
    * Boxed and shadow settings are accepted but always report false and 0.
    */
   public boolean isBoxed() {
      return false;
   }

   public int getBoxed() {
      return isBoxed() ? 1 : 0;
   }

   public void setShadow() {
   }

   public void setShadow(final boolean state) {
   }

   public boolean isShadow() {
      return false;
   }

   public int getShadow() {
      return isShadow() ? 1 : 0;
   }

   /* (non-Javadoc)
    * @see com.welbenex.ecs.jfc.LComponent#getControlValue()
    */
   public int getControlValue() {
      // Always 0, whatever flags setControlValue turned on.
      return 0;
   }

   /* (non-Javadoc)
    * @see com.welbenex.ecs.jfc.LComponent#setControlValue(int)
    */
   public void setControlValue(final int value) {
      // Each bit only turns a setting on; nothing is ever turned off. For example 0x64 sets
      // no-scroll (4), title bar (0x20) and system menu (0x40).
      if ((value & 1) == 1) {
         setBoxed();
      }
      if ((value & 2) == 2) {
         setShadow();
      }
      if ((value & 4) == 4) {
         setNoScroll();
      }
      if ((value & 8) == 8) {
         setNoWrap();
      }
      if ((value & 0x10) == 0x10) {
         setReverse();
      }
      if ((value & 0x20) == 0x20) {
         setTitleBar();
      }
      if ((value & 0x40) == 0x40) {
         setSystemMenu();
      }
      if ((value & 0x80) == 0x80) {
         setUserGray();
      }
      if ((value & 0x100) == 0x100) {
         setUserWhite();
      }
   }

   /**
    * Stores any code, even one outside the switch, so createContainingWindow can replay it later;
    * 20 minimizes, 21 maximizes, 22 restores, 1031 raises and 1032 lowers the window.
    */
   public void setAction(final int value) {
      defaultAction = value;
      switch (value) {
      case 20:
         doMinimize();
         break;
      case 21:
         doMaximize();
         break;
      case 22:
         doRestore();
         break;
      case 1031:
         doToFront();
         break;
      case 1032:
         doToBack();
         break;
      default:
         break;
      }
   }

   public void doToFront() {
      doToFront(getMyContainingWindow());
   }
   
   /**
    * The static forms do nothing for a null window, so they are safe to call before the containing
    * window exists.
    */
   public static void doToFront(final Window w) {
      if (w == null) {
         return;
      }
      w.toFront();
   }

   public void doToBack() {
      doToBack(getMyContainingWindow());
   }
   
   public static void doToBack(final Window w) {
      if (w == null) {
         return;
      }
      w.toBack();
   }

   public void doMinimize() {
      doMinimize(getMyContainingWindow());
   }

   public static void doMinimize(final Window w) {
      setFrameState(w, STATE_ICONIFIED);
   }
   
   /**
    * Calls Frame.setExtendedState through reflection and returns on success. getMethod throws
    * rather than returning null, and for a JDialog or JWindow the invoke throws, so the fallback
    * setState also fails and the state is left unchanged. In the fallback, maximized states are
    * sent as normal.
    */
   private static void setFrameState(final Window w, int state) {
      if (w == null) {
         return;
      }
      /*
       * Try to use the higher level setExtendedState function, if available:
       */
      try {
         final Class<?>[] cparams = { int.class };
         final Method m = Frame.class.getMethod("setExtendedState", cparams);
         if (m != null) {
            final Object[] oparams = new Object[1];
            oparams[0] = new Integer(state);
            m.invoke(w, oparams);
            return;
         }
      } catch (Throwable e) {}
      /*
       * Else, fall back to setState with numeric state:
       */
      /* Adjust state flags for older Java versions:
       */
      switch (state) {
      case STATE_NORMAL:
      case STATE_ICONIFIED:
         break;
      default: /* The rest are not supported */
         state = STATE_NORMAL;
         break;
      }
      try {
         final Class<?>[] cparams = { int.class };
         final Method m = Frame.class.getMethod("setState", cparams);
         if (m != null) {
            final Object[] oparams = new Object[1];
            oparams[0] = new Integer(state);
            m.invoke(w, oparams);
         }
      } catch (Throwable e) {}
   }
   
   public void doMaximize() {
      doMaximize(getMyContainingWindow());
   }

   public static void doMaximize(final Window w) {
      setFrameState(w, STATE_MAXIMIZED_BOTH);
   }

   public void doRestore() {
      doRestore(getMyContainingWindow());
   }

   public void doRestore(final Window w) {
      setFrameState(w, STATE_NORMAL);
   }

   /**
    * Writes the gray into palette slot 7 of both local arrays and of ScreenProperty's table, so
    * every user of that index sees it.
    */
   public void setUserGray() {
      final Color c = getUserGray();
      colorIntegerArray[7] = c.getRGB();
      colorArray[7] = c;
      ScreenProperty.setColor(7, c);
   }

   public void setUserWhite() {
      final Color c = getUserWhite();
      colorIntegerArray[15] = c.getRGB();
      colorArray[15] = c;
      ScreenProperty.setColor(15, c);
   }
   
   public void setUserColors() {
      setUserGray();
      setUserWhite();
   }
   
   /**
    * USER-GRAY is tried first, then USER-GREY; a missing or blank value, or one ColorProvider
    * cannot read, keeps SystemColor.controlHighlight.
    */
   public static Color getUserGray() {
      Color c = SystemColor.controlHighlight;
      try {
         String override = RuntimeEnvironment.getGlobalParameter("USER-GRAY");
         if (override == null)
            override = RuntimeEnvironment.getGlobalParameter("USER-GREY");
         if (override != null) {
            override = override.trim();
            if (override.length() > 0)
               c = ColorProvider.getColor(override.trim());
         }
      } catch (Throwable e) {}
      return c;
   }
   
   /**
    * A missing or blank USER-WHITE, or one ColorProvider cannot read, keeps SystemColor.control.
    */
   public static Color getUserWhite() {
      Color c = SystemColor.control;
      try {
         final String override = RuntimeEnvironment.getGlobalParameter("USER-WHITE");
         if (override != null) {
            final String trim = override.trim();
            if (trim.length() > 0)
               c = ColorProvider.getColor(override.trim());
         }
      } catch (Throwable e) {}
      return c;
   }
   
   public void setResizable() {
      setResizable(true);
   }
   
   /**
    * Applies at once only to a Frame; for any other window, or none, the failure is ignored, but
    * the flag is still passed to initCreatedWindow when a window is created later.
    */
   public void setResizable(final boolean state) {
      resizable = state;
      try {
         ((Frame)getMyContainingWindow()).setResizable(state);
      } catch (Throwable e) {}
   }
   
   public boolean isResizable() {
      return resizable;
   }

   /**
    * Walks up to the nearest Window ancestor and shows it; with none, it builds the containing
    * window, which initCreatedWindow shows.
    */
   public void display() {
      Component c = this;
      while (c != null && !(c instanceof Window)) {
         c = c.getParent();
      }
      if (c == null) {
         createContainingWindow(null);
      } else {
         c.setVisible(true);
      }
   }

   public void setLabelOffset(final int value) {
      labelOffset = value;
   }

   public int getLabelOffset() {
      return labelOffset;
   }

   public void componentHidden(final ComponentEvent event) {
   }

   public void componentMoved(final ComponentEvent event) {
   }

   /**
    * Converts the window's client area to hundredths of cells and sends it as an accept event,
    * lines first and then columns. For a 660x440 window with insets 30/4/4/4 and 8x16 cells:
    * 652x406 pixels, 65200/8 = 8150 and 40600/16 = 2537. A zero cell size throws
    * ArithmeticException, which is caught, so no event is sent.
    */
   public void componentResized(final ComponentEvent event) {
      /*
       * Do nothing if not visible:
       */
      if (!isVisible()) {
         return;
      }
      /*
       * Do nothing if not resizable:
       */
      if (!isResizable()) {
         return;
      }
      /*
       * Propagate the resize event as an accept event:
       */
      try {
         if (isAutoResize()) {
            return;
         }
         final Dimension d = getMyContainingWindow().getSize();
         final Insets i = getMyContainingWindow().getInsets();
         int width = d.width;
         int height = d.height;
         if (i != null) {
            width = width - i.left - i.right;
            height = height - i.top - i.bottom;
         }
         width *= 100;
         height *= 100;
         final int cellWidth = getCellWidth();
         final int cellHeight = getCellHeight();
         width = width / cellWidth;
         height = height / cellHeight;
         processAcceptEvent(
               new AcceptEvent(
                     getHandle(),
                     0,
                     4114,
                     event,
                     height,
                     width));
      } catch (Throwable e) {}
   }

   public void componentShown(final ComponentEvent event) {
   }

   /**
    * The untrimmed name is kept for getIconImage, while the trimmed name is loaded through
    * MediaImage.
    */
   public void setIconImage(final String imageName) {
      iconImageString = imageName;
      if (imageName != null) {
         final String trim = imageName.trim();
         try {
            setIconImage(MediaImage.getImage(trim));
         } catch (Throwable e) {}
      }
   }

   /**
    * The image is stored even when the window is not a Frame (the cast fails), and it is handed to
    * Utilities.setMainWindow when a window is created later.
    */
   public void setIconImage(final Image image) {
      try {
         iconImage = image;
         final Frame containingFrame = (Frame) getMyContainingWindow();
         if (containingFrame != null) {
            containingFrame.setIconImage(image);
         }
      } catch (Throwable e) {}
   }

   public void setIconImage(final int value) {
      try {
         setIconImage(Handle.getHandle(value));
      } catch (Throwable e) {}
   }

   /**
    * The handle must refer to an LBitmap; otherwise the cast fails and nothing changes.
    */
   public void setIconImage(final Handle value) {
      try {
         final LBitmap bitmap = (LBitmap) value.getComponent();
         setIconImage(bitmap.getImageObject());
      } catch (Throwable e) {}
   }

   /**
    * Returns a single space, not an empty string, when no icon name was set.
    */
   public String getIconImage() {
      return iconImageString != null ? iconImageString : " ";
   }

   /**
    * Gradient and border settings live in the master window; these methods only forward to it.
    */
   public void setGradient(final int state) {
      masterWindow.setGradient(state);
   }

   public void setGradient(final boolean state) {
      masterWindow.setGradient(state);
   }

   public boolean isGradient() {
      return masterWindow.isGradient();
   }

   public int getGradient() {
      return masterWindow.getGradient();
   }

   public void setGradientForeground(final Color c) {
      masterWindow.setGradientForeground(c);
   }

   /**
    * Set the gradient foreground based on an rgb value.
    * 
    * @param rgb any integer value.
    */
   public void setGradientForegroundRGB(final int rgb) {
      setGradientForeground(new Color(rgb));
   }

   public void setGradientForeground(final int color) {
      masterWindow.setGradientForeground(color);
   }

   /**
    * Returns -1 when there is no gradient colour; opaque white's getRGB also yields -1.
    */
   public int getGradientForegroundRGB() {
      final Color c = masterWindow.getGradientForeground();
      if (c != null) {
         return c.getRGB();
      }
      return -1;
   }

   public void setGradientBackground(final Color c) {
      masterWindow.setGradientBackground(c);
   }

   /**
    * Set the gradient background based on an rgb value.
    * 
    * @param rgb any integer value.
    */
   public void setGradientBackgroundRGB(final int rgb) {
      setGradientBackground(new Color(rgb));
   }

   public void setGradientBackground(final int color) {
      masterWindow.setGradientBackground(color);
   }

   public int getGradientBackgroundRGB() {
      final Color c = masterWindow.getGradientBackground();
      if (c != null) {
         return c.getRGB();
      }
      return -1;
   }

   public int getBorderThickness() {
      return masterWindow.getBorderThickness();
   }

   public void setBorderThickness(final int n) {
      masterWindow.setBorderThickness(n);
   }

   public boolean isGradientBorder() {
      return masterWindow.isGradientBorder();
   }

   public int getGradientBorder() {
      return masterWindow.getGradientBorder();
   }

   public void setGradientBorder(final boolean state) {
      masterWindow.setGradientBorder(state);
   }

   public void setGradientBorder(final int state) {
      masterWindow.setGradientBorder(state);
   }

   public Color getBorderColor() {
      return masterWindow.getBorderColor();
   }

   public void setBorderColor(final Color c) {
      masterWindow.setBorderColor(c);
   }

   /**
    * Set the Border color value based on an rgb value.
    * 
    * @param rgb any integer value.
    */
   public void setBorderRGB(final int rgb) {
      setBorderColor(new Color(rgb));
   }

   public void setBorderColor(final int color) {
      masterWindow.setBorderColor(color);
   }

   /**
    * Like the gradient getters, returns -1 when there is no border colour.
    */
   public int getBorderRGB() {
      final Color c = getBorderColor();
      if (c != null) {
         return c.getRGB();
      }
      return -1;
   }
}
