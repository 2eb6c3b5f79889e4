/*
 * Renders a character-cell terminal onto an AWT or Swing container by drawing text into an
 * offscreen image whose cells are sized from a monospaced font's metrics; paint copies that image
 * to the panel and stretches it when the window size differs from the cell grid. printGUI walks a
 * char array alongside a parallel attribute array, turning each run of equal attributes into a
 * background fill, line decorations and glyphs, and grows a dirty rectangle that refresh repaints
 * on Swing. A daemon thread blinks an XOR-drawn cursor under a shared static lock, and hiding,
 * moving or retyping the cursor waits on that lock until it is erased. Font settings are read once
 * from parameters into static fields shared by every instance. Locks are taken as the cursor lock,
 * then the panel tree lock, then the buffer lock.
 */
package com.welbenex.term;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;

import javax.swing.JLabel;

public class CharvaTerm {

    public static final boolean debugMode = false;
    public static final String preferredFontName = "Monospaced";
    public final int CURSORBLINKRATE = 276;

    /**
     * Cursor shapes accepted by setCursorType; any other value is ignored there.
     */
    public static final int BLOCKCURSOR = 0;
    public static final int UNDERLINECURSOR = 1;

    public int curCursor = BLOCKCURSOR;

    /**
     * Grid size in cells; setDimension multiplies these by the cell size to get the pixel size of
     * the buffer.
     */
    public int lines = 24;
    public int columns = 80;
    /**
     * Always one of plainFont or boldFont; setAttributes switches it when highlight mode changes.
     */
    public font curFont;
    public font boldFont;
    public font plainFont;

    // Screen dimensions.
    public int screenHeight = 0;
    /**
     * Pixel size of the offscreen buffer, equal to cell size times the grid size.
     */
    public int screenWidth = 0;

    // Window dimensions.
    public int realHeight = 0;
    /**
     * Pixel size of the panel; it differs from the screen size after setSize, and redrawScreen
     * then stretches the buffer to fit.
     */
    public int realWidth = 0;

    /**
     * Cursor position in cells; a position outside the grid draws no cursor.
     */
    public int cursorx = 0;
    public int cursory = 0;

    /**
     * Stays null only if construction threw, and every cursor method then does nothing.
     */
    private cursorComponent cursor = null;
    public CursorHandler cursorHandler = null;

    /**
     * cursorHidden is the requested visibility, while cursorOn records whether the XOR cursor is
     * currently drawn; because XOR drawing twice erases, the blink thread toggles cursorOn on each
     * draw.
     */
    public boolean cursorHidden = true;
    public boolean cursorOn = false;

    /**
     * Offscreen image; it is null until addNotify creates it and again after setDimension drops
     * it.
     */
    private Image              buffer;
    /**
     * While accumulating, width and height hold the right and bottom pixel coordinates
     * (inclusive), not sizes; getDirtyBufferRegionBounds converts them.
     */
    private Rectangle          dirtyBufferRegion = new Rectangle();
    /**
     * True means the dirty region is empty, so the next update starts a new rectangle instead of
     * merging.
     */
    private boolean            resetDirtyBufferRegion = true;
    private final Object       lockBufferObject = new Object();

    /**
     * Color indices kept at their attribute bit positions (14 for foreground, 18 for background),
     * so they compare directly with masked attribute words.
     */
    public int bg;
    public int fg;
    public Color fgc;
    public Color bgc;
    /**
     * Attribute word used for any cell whose attribute is zero.
     */
    private int defaultAttr = 0;
    /**
     * A negative value means the size is recomputed from plainFont on the next getter call.
     */
    private int cellWidth = -1;
    private int cellHeight = -1;

    private Container panelForWindow;
    /**
     * Chooses the refresh path: Swing paints the dirty rectangle immediately, AWT calls update.
     */
    private boolean isJFC = false;

    // Cursor object to prevent race conditions
    private static final Object cursorOnLock = new Object();

    private CharvaTermJFC termJFC;
    /**
     * One shared Dimension, updated in place under its own monitor and returned as is by
     * getPreferredSize.
     */
    private Dimension pSize = new Dimension(0,0);

    /**
     * Set false when refresh requests painting and set true again by paint.
     */
    public boolean refreshed = true;
    private boolean reverseMode = false;
    private boolean underlineMode = false;
    private boolean highlightMode = false;
    private boolean lowlightMode = false;
    /**
     * True while fg/bg and fgc/bgc are held swapped for reverse video.
     */
    private boolean reverseIt = false;
    private boolean leftlineMode = false;
    private boolean overlineMode = false;
    private boolean gridlineMode = false;

    /**
     * Set from the console_cell parameter in setupFont.
     */
    public static boolean consoleCellByCell = false;
    public static char[] consoleCell = null;

    /**
     * Cached Graphics of the buffer; cleared when a new buffer is created so the next call fetches
     * one for that image.
     */
    private Graphics curBufferGraphics = null;
	/**
	 * Resolved once by reflection, so the code compiles and runs without Swing.
	 */
	private Method paintImmediatelyMethod = null;
	private Object[] paintImmediatelyParam = new Object[1];
	/**
	 * Static, so the first font setup decides the font for all instances; a non-null value also
	 * skips the parameter lookup in setupFont.
	 */
	public static String defaultFontName = null;
	/**
	 * A value of -1 means the cell width comes from the width of '0' in the font.
	 */
	public static int defaultFontWidth = -1;
	public static int defaultFontWidthMin = -1;
	public static int defaultFontWidthMax = -1;
	public static double defaultFontWidthMult = 1.0;

	private static final void debug(String s) {
        // Handy for tracing and debugging
        System.out.println("CharvaTerm: " + s);
    }

	/**
	 * Order matters: the panel must exist before setFontSize measures the font against it and
	 * setDimension sizes it. Failures starting the cursor thread are swallowed, leaving
	 * cursorHandler null so cursor calls become no-ops.
	 */
	public CharvaTerm(int sz, int lines, int columns, Color fg, Color bg) {
        this.lines = lines;
        this.columns = columns;
        createPanelForWindow();

        try {
            cursorHidden = true;
            cursorOn = false;
            cursor = new cursorComponent();
            cursorHandler = new CursorHandler();
			cursorHandler.setDaemon(true);
            cursorHandler.start();
        } catch (Throwable t) {
        }

        // Passes false because no buffer exists yet; addNotify creates it later at the size
        // computed here.
        setFontSize(sz, false);

        // Colors are snapped to the nearest palette index, so fgc and bgc may differ from the
        // colors passed in.
        int fgi = ScreenProperty.getClosestColorIndex(fg);
        int bgi = ScreenProperty.getClosestColorIndex(bg);
        this.fgc = ScreenProperty.getColorObject(fgi);
        this.bgc = ScreenProperty.getColorObject(bgi);
        setDefaultColors(fgi,bgi);
        // Foreground color index lives at bit 14, background at bit 18
        this.fg = fgi << 14;
        this.bg = bgi << 18;

        // Set the cursor to a text cursor
        Cursor c = Cursor.getPredefinedCursor(Cursor.TEXT_CURSOR);
        getPanelForWindow().setCursor(c);
	}

	/**
	 * Returns 1 when the character fits in one plain-font cell and 2 when it is wider.
	 */
	public final int getCharCellsOccupied(char c) {
   		return plainFont.getCharCellsOccupied(c, getCellWidth());
	}

	public final int getCharCellsOccupied(String s) {
   		return plainFont.getCharCellsOccupied(s, getCellWidth());
	}

    /**
     * Swing is detected by constructing a JLabel; a missing class raises a Throwable and selects
     * the AWT panel. If the Swing helper returns no panel, the AWT panel is used as well.
     */
    private void createPanelForWindow() {
        try {
            new JLabel();
            isJFC = true;
        } catch (Throwable t) {
            isJFC = false;
        }

        if (isJFC) {
            if (termJFC == null) termJFC = new CharvaTermJFC();
            panelForWindow = termJFC.createPanelForWindow(this);
            if (panelForWindow != null) return;
        }

        isJFC = false;
        panelForWindow = new CharvaTermPanel(this);
    }

    /*
     * Gets the panel for the window.
     */
    public Container getPanelForWindow() {
        return panelForWindow;
    }

    public void setBackground(Color c) {
        getPanelForWindow().setBackground(c);
    }

    public void setForeground(Color c) {
        getPanelForWindow().setForeground(c);
    }

    public void resetBackground() {
        getPanelForWindow().setBackground(bgc);
    }

    public void resetForeground() {
        getPanelForWindow().setForeground(fgc);
    }

    /**
     * The public form always recreates the buffer, discarding what was drawn.
     */
    public void setDimension(int linesToUse, int colsToUse) {
        setDimension(linesToUse, colsToUse, true);
    }

    /**
     * Example: 8 by 16 pixel cells and an 80 by 24 grid give a 640 by 384 buffer and panel. When
     * recreateBuffer is set, the old image is flushed and dropped and addNotify builds one of the
     * new size, so all drawn content is lost.
     */
    private void setDimension(int linesToUse, int colsToUse,
    	boolean recreateBuffer)
	{
    	Container panel = getPanelForWindow();
    	// The cursor is hidden first, so an XOR cursor is never left drawn at the old
    	// geometry. It is hidden before the locks below, as the blink thread takes the cursor
    	// lock before them.
    	hideCursor();
        synchronized(panel.getTreeLock()) {
        	synchronized(lockBufferObject) {
				lines = linesToUse;
				columns = colsToUse;
	        	screenHeight = getCellHeight() * linesToUse;
	        	screenWidth = getCellWidth() * colsToUse;
	        	realWidth = screenWidth;
	        	realHeight = screenHeight;

				synchronized(this.pSize) {
					this.pSize.width = this.realWidth;
					this.pSize.height = this.realHeight;
				}

        	   	panel.setSize(realWidth, realHeight);
	        	// The cursor's init only returns true, so this call has no effect on geometry.
	        	if (cursorHandler!=null && cursor!=null)  {
	               cursor.init();
	        	}
	   			// Only an existing buffer is replaced; if none exists yet, addNotify is left to
	   			// the normal component lifecycle.
	   			if (recreateBuffer && buffer != null) {
                    try {
    	            	buffer.getGraphics().dispose();
                    } catch (Throwable t) {
                    }
                    buffer.flush();
                    buffer = null;
                    resetDirtyBufferRegion = true;
					addNotify();
				}
			}
		}
    }

    public int getWidth() {
        return realWidth;
    }

    public int getHeight() {
        return realHeight;
    }

	/**
	 * Shifts the stored field back to a palette index, for example 7 << 14 = 114688 gives 7.
	 */
	public int getFG() {
		return (fg >> 14);
	}

	public int getBG() {
		return (bg >> 18);
	}

    /**
     * Callers receive the live object, which setSize and setDimension change later.
     */
    public Dimension getPreferredSize() {
        synchronized(pSize) {
			return pSize;
		}
    }

    /**
     * Indices outside 0 to 15 are ignored, and if both are invalid defaultAttr keeps its old
     * value. Example: fg 7, bg 0 give 0x1C000 | 0x800000 | 0x400000 = 0xC1C000.
     */
    public void setDefaultColors(int fgColor, int bgColor) {
        int attr = 0;
        if (fgColor>=0 && fgColor<(1<<4)) {
            // 0x800000 marks the foreground as set
            attr |= (fgColor << 14) | 0x800000;
        }
        if (bgColor>=0 && bgColor<(1<<4)) {
            // 0x400000 marks the background as set
            attr |= (bgColor << 18) | 0x400000;
        }
        if(attr != 0) {
            defaultAttr = attr;
        }
    }

	/**
	 * Copies the buffer one to one when both sizes match, otherwise stretches the screen-sized
	 * buffer to the panel size.
	 */
	private void redrawScreen(Graphics g) {
		if (realWidth == screenWidth && realHeight == screenHeight) {
			g.drawImage(buffer, 0, 0, getPanelForWindow());
		} else {
			g.drawImage(buffer, 0, 0, realWidth, realHeight, 0, 0, screenWidth, screenHeight, getPanelForWindow());
		}
	}

	/**
	 * With no buffer it draws nothing and only marks the screen refreshed. After a refresh request
	 * the whole buffer reaches the panel, so the dirty region is cleared too.
	 */
	public void paint(Graphics g) {
		synchronized(panelForWindow.getTreeLock()) {
			synchronized(lockBufferObject) {
				if(buffer == null) {
					if(refreshed) return;
					resetDirtyBufferRegion = true;
					refreshed = true;
					return;
				}
				if(refreshed) {
					redrawScreen(g);
					return;
				}
				redrawScreen(g);
				resetDirtyBufferRegion = true;
				refreshed = true;
			}
		}
	}

    /**
     * Reports the preferred size, which tracks the last setSize or setDimension.
     */
    public Dimension getSize() {
        return getPreferredSize();
    }

    public void setSize(Dimension d) {
        setSize(d.width, d.height);
    }

    /**
     * Changes only the displayed size; the grid and buffer keep their size, and paint scales the
     * buffer to fit.
     */
    public void setSize(int w, int h) {
        getPanelForWindow().setSize(w, h);
        realWidth = w;
        realHeight = h;

		synchronized(pSize) {
			pSize.width = realWidth;
			pSize.height = realHeight;
		}
        if (cursorHandler!=null && cursor!=null) cursor.init();
        repaint();
    }

    /**
     * Does nothing when a buffer exists. The image can be null while the panel is not yet
     * displayable, in which case printGUI later draws nothing.
     */
    public void addNotify() {
    	synchronized(panelForWindow.getTreeLock()) {
			synchronized(lockBufferObject) {
        		if ( buffer != null ) return;
        		resetDirtyBufferRegion = true;
	            buffer = panelForWindow.createImage( screenWidth, screenHeight );
	            if (buffer == null) {
		           	return;
                }
                curBufferGraphics = null;
			}
		}
    }

    /**
     * Applies an attribute word to the current drawing state. When reverse mode turns off, the
     * swapped colors are swapped back before new colors are applied; when it is on, they are
     * swapped again after, so the new foreground paints the background. Bit 0x400 selects the bold
     * font.
     */
    public void setAttributes(int attr) {
        // reverse
        if((attr&0x1000)!=0 != reverseMode) {
            reverseMode= !reverseMode;
            if (reverseMode) {
                reverseIt = true;
            }
        }

        if(reverseIt && !reverseMode) {
            reverseIt = false;
            int tmp = bg;
            bg = fg;
            fg = tmp;
            Color ctmp = bgc;
            bgc = fgc;
            fgc = ctmp;
        }

        // foreground set
        if((attr&0x800000)>0) {
            // 0x3c000 keeps bits 14 to 17, the four-bit foreground index, for example index 5
            // gives 0x14000; the palette lookup runs only when that value changes.
            int fgv = attr & 0x3c000;
            if(fg != fgv) {
                fg = fgv;
                Color cfg = ScreenProperty.getColorObject((fg >> 14));
                if(cfg != null) {
                    fgc = cfg;
                }
            }
        }
        // background set
        if((attr&0x400000)>0) {
            // 0x3c0000 keeps bits 18 to 21, the four-bit background index.
            int bgv = attr & 0x3c0000;
            if(bg != bgv) {
                bg = bgv;
                Color cbg = ScreenProperty.getColorObject((bg >> 18));
                if(cbg != null) {
                    bgc = cbg;
                }
            }
        }

        if(reverseIt && reverseMode) {
            int tmp = bg;
            bg = fg;
            fg = tmp;
            Color ctmp = bgc;
            bgc = fgc;
            fgc = ctmp;
        }

        // underline
        if((attr&0x2000)!=0 != underlineMode) {
            underlineMode= !underlineMode;
        }
        // left line
        if((attr&0x40000000)!=0 != leftlineMode) {
            leftlineMode= !leftlineMode;
        }
        // overline
        if((attr&0x1000000)!=0 != overlineMode) {
            overlineMode= !overlineMode;
        }
        // grid line
        if((attr&0x10000000)!=0 != gridlineMode) {
            gridlineMode= !gridlineMode;
        }

        // highlight
        if((attr&0x400)!=0 != highlightMode) {
            highlightMode = !highlightMode;
        }

        // lowlight
        if((attr&0x800)!=0 != lowlightMode) {
            lowlightMode = !lowlightMode;
        }

        // The font is set on the cached buffer Graphics so the next drawChars uses it.
        if(highlightMode) {
            if(curFont != boldFont) {
                curFont = boldFont;
                curFont.setFont(getBufferGraphics());
            }
        } else {
            if(curFont != plainFont) {
                curFont = plainFont;
                curFont.setFont(getBufferGraphics());
            }
        }
  	}

    /**
     * Consumes the region: it returns null when nothing is dirty and marks it empty after reading.
     * Example: x from 8 to 23 gives a width of 16.
     */
    public Rectangle getDirtyBufferRegionBounds() {
        if(resetDirtyBufferRegion) {
            return null;
        }
        Rectangle rv = new Rectangle(dirtyBufferRegion.x, dirtyBufferRegion.y, dirtyBufferRegion.width - dirtyBufferRegion.x + 1, dirtyBufferRegion.height - dirtyBufferRegion.y + 1);
        resetDirtyBufferRegion = true;
        return rv;
    }
    /**
     * Arguments are inclusive corner coordinates, and the region grows to their bounding box.
     */
    private void updateDirtyBufferRegion(int xx1, int yy1, int xx2, int yy2) {
        if (resetDirtyBufferRegion) {
            dirtyBufferRegion.x = xx1;
            dirtyBufferRegion.y = yy1;
            dirtyBufferRegion.width = xx2;
            dirtyBufferRegion.height = yy2;
            resetDirtyBufferRegion = false;
        } else {
            if (xx1 < dirtyBufferRegion.x) {
                dirtyBufferRegion.x = xx1;
            }
            if (xx2 > dirtyBufferRegion.width) {
                dirtyBufferRegion.width = xx2;
            }
            if (yy1 < dirtyBufferRegion.y) {
                dirtyBufferRegion.y = yy1;
            }
            if (yy2 > dirtyBufferRegion.height) {
                dirtyBufferRegion.height  = yy2;
            }
        }
    }

    /**
     * Brightens by dividing each component by 0.6 and clamping at 255, for example 128 becomes 213
     * and 200 becomes 255. Pure black becomes gray 102, any nonzero component below 102 is raised
     * to 102, and a zero component stays zero.
     */
    private Color getHighlightedColor(Color col) {
        final double factor = 0.6;
        int r = col.getRed();
        int g = col.getGreen();
        int b = col.getBlue();

        // For black, we return gray
        if (r == 0 && g == 0 && b == 0) {
            int newVal = (int)(255*(1-factor));
            return new Color(newVal, newVal, newVal);
        }
        int min = (int)(255*(1-factor));

        if (r > 0 && r < min) {
           r = min;
        } else {
           r = (int)(r / factor);
        }
        if (g > 0 && g < min) {
           g = min;
        } else {
           g = (int)(g / factor);
        }
        if (b > 0 && b < min) {
           b = min;
        } else {
           b = (int)(b / factor);
        }

        // Clamp to the valid color range
        r = Math.min(r, 255);
        g = Math.min(g, 255);
        b = Math.min(b, 255);

        return new Color(r, g, b);
    }


    /**
     * Scales the color by 0.7, for example 200 becomes 140; if the other color is brighter on
     * average, the color is brightened instead so it still stands out against it.
     */
    private Color getLowlightedColor(Color col, Color inverseCol) {
        int r = col.getRed();
        int g = col.getGreen();
        int b = col.getBlue();

        int avg = (r+g+b) / 3;

        int invR = inverseCol.getRed();
        int invG = inverseCol.getGreen();
        int invB = inverseCol.getBlue();

        int invAvg = (invR+invG+invB) / 3;

        // Highlight instead if the color is darker than the inverse color
        if (invAvg > avg) {
            return getHighlightedColor(col);
        }

        final double factor = 0.7;
        r = Math.max( (int)(r*factor), 0);
        g = Math.max( (int)(g*factor), 0);
        b = Math.max( (int)(b*factor), 0);
        return new Color(r, g, b);
    }

    /**
     * Adjusts only one color of the pair: the foreground in normal mode, and the background in
     * reverse mode, which then holds the original foreground. Highlight takes priority over
     * lowlight.
     */
    private Color getColorBasedOnMode(Color col, boolean isBackgroundColor) {
        Color newCol = col;
        if (highlightMode) {
            if (isBackgroundColor) {
                if (reverseMode) {
                    newCol = getHighlightedColor(col);
                }
            } else {
                if (!reverseMode) newCol = getHighlightedColor(col);;
            }
        } else {
            if (lowlightMode) {
                if (isBackgroundColor) {
                    if (reverseMode) {
                        newCol = getLowlightedColor(col, fgc);
                    }
                } else {
                    if (!reverseMode) newCol = getLowlightedColor(col, bgc);
                }
            }
        }
        return newCol;

    }

    /**
     * Fills a run of l pixels by one cell high with the background, then leaves the foreground
     * color set for the glyphs. Grid ticks are two pixels tall at the bottom; with l 24 and width
     * 8, count is 3 and ticks fall at xo-1, xo+7, xo+15 and xo+23.
     */
    private void setAttributes(int attr, Graphics g, int xo, int yo, int l, int h, int width) {
        updateDirtyBufferRegion(xo, yo, xo+l-1, yo+h-1);
        this.setAttributes(attr);
        g.setColor(getColorBasedOnMode(bgc, true));
        g.fillRect(xo, yo, l, h);
        g.setColor(getColorBasedOnMode(fgc, false));
        if (this.underlineMode) {
            g.drawLine(xo, yo + h - 1, xo + l - 1, yo + h - 1);
        }
        if (this.overlineMode) {
            g.drawLine(xo, yo, xo + l - 1, yo);
        }
        if (this.leftlineMode) {
            g.drawLine(xo, yo, xo, yo + h - 1);
        }
        if (this.gridlineMode && width>0) {
                int gridHeight = 2;

                int yl = yo+h-1;
                int count = l/width;
                int xx = xo-1;

                g.drawLine(xx, yl - gridHeight + 1, xx, yl);
                for (int i=0;i<count;i++) {
                    xx += width;
                    g.drawLine(xx, yl - gridHeight + 1, xx, yl);
                }
        }
    }

    /**
     * Returns null when there is no buffer; a freshly fetched Graphics gets the current font so
     * text matches the attributes.
     */
    private Graphics getBufferGraphics() {
        if (buffer == null) return null;
        if (curBufferGraphics != null) {
            return curBufferGraphics;
        }
        curBufferGraphics = buffer.getGraphics();
        if (curFont != null) curFont.setFont(curBufferGraphics);
        return curBufferGraphics;
    }

    /**
     * Copies the string into a char array for the array form.
     */
    public void printGUI(int col, int row, String s, int[] ad)
    {
    	if (s!=null && panelForWindow!=null) {
	    	int n = (s!=null)? s.length() : 0;
	    	char[] c = new char[n];
	    	s.getChars(0, n, c, 0);
	    	printGUI(col, row, c, ad);
    	}
    }

	/**
	 * Expects ad to have at least as many entries as c, with one attribute per cell, and draws
	 * every character at a fixed cell width starting at the given column and row.
	 */
	public void printGUI(int col, int row, char[] c, int[] ad)
    {
    	if (c == null || panelForWindow == null) return;
        int n = c.length;

		if (n == 0) {
			return;
		}

		int stdCellWidth = getCellWidth();
        int h = getCellHeight();
        int xo = col * stdCellWidth;
        int yo = row * h;
        // The baseline sits a font descent above the cell bottom, for example row 2, height 16 and
        // descent 4 give yo 32 and baseY 44.
        int baseY = yo + h - getCellHeightGap();
        int i = 0;
        int j = 0;
        boolean inWhiteSpace = true;

        synchronized(panelForWindow.getTreeLock()) {
            synchronized(lockBufferObject) {
                Graphics g = getBufferGraphics();
                if (g == null) return;
                while (i != n) {
                    // Each pass handles one run of equal attributes, from index i up to but not
                    // including j.
                    int a = ad[j++];
                    // Extend the run over cells sharing the same attributes
                    for (; j < n && ad[j] == a; j++) {
                    }
                    try {
                        // An attribute of zero falls back to defaultAttr.
                        setAttributes((a==0)?defaultAttr:a, g, xo + i*stdCellWidth, yo, (((j-i)*stdCellWidth)), h, stdCellWidth);
                        int runStartIdx = i;
                        // Draw each run of non-blank characters starting at its own cell boundary
                        for (; i<j; i++) {
                            char a_i = c[i];
                            // Spaces and 0xffff are not drawn, since the background fill already
                            // covers them; each non-blank stretch starts at its own cell boundary,
                            // so text realigns to the grid after every blank.
                            if (a_i != ' ' && a_i != 0xffff) {
                                if (inWhiteSpace) {
                                    // Buffer them up
                                    inWhiteSpace = false;
                                    runStartIdx = i;
                                }
                            } else {
                                if (!inWhiteSpace) {
                                    // We're in whitespace for the first time, draw the accumulated chars
                                    if (runStartIdx < i) {
                                        g.drawChars(c, runStartIdx, i - runStartIdx, xo + runStartIdx*stdCellWidth, baseY);
                                    }
                                    inWhiteSpace = true;
                                }
                            }
                        }
                        //Now that the loop has exited, catch any stragglers
                        if (!inWhiteSpace && runStartIdx < i) {
                            g.drawChars(c, runStartIdx, i - runStartIdx, xo + runStartIdx*stdCellWidth, baseY);
                        }
                    } catch(Exception e) {
                    }
                }
            }
        }
    }


    /**
     * cursor handling code
     */
    public void setCursor(int x, int y) {
        if (cursorHandler==null) return;
        if (cursor!=null) {
            cursor.setCursor(x, y);
        } else {
                cursorx = x;
                cursory = y;
        }
    }

    /**
     * When the cursor is hidden, it first waits until the blink thread has erased it, so the erase
     * uses the shape that was drawn; when visible, it hides, switches and shows. The nested
     * hideCursor call reenters the same monitor.
     */
    public void setCursorType(int ct) {
        if(ct != BLOCKCURSOR && ct != UNDERLINECURSOR) {
        	return;
        }
        synchronized(cursorOnLock) {
            if(cursorHidden) {
            	while (cursorOn) {
	                try {
	                    cursorOnLock.wait(10);
	                } catch (Throwable t) {
	                }
	            }
                curCursor = ct;
            } else {
                hideCursor();
                curCursor = ct;
                showCursor();
            }
        }
    }

    public void requestFocus() {
         getPanelForWindow().requestFocus();
    }

    public void showCursor() {
        if (cursorHandler==null) return;
        if (cursor!=null) cursor.showCursor();
    }

    public void hideCursor() {
         if (cursorHandler==null) return;
        if (cursor!=null) cursor.hideCursor();
    }

    public void repaint() {
        final Component compd = getPanelForWindow();
        if (compd != null) {
            compd.repaint();
        }
    }

	/**
	 * Repaints only the dirty rectangle, and does nothing when none is pending; any reflection
	 * failure is swallowed.
	 */
	public void refreshJFC() {
		try {
			// Look up paintImmediately reflectively; without Swing this fails and is ignored.
			if (paintImmediatelyMethod == null) {
				paintImmediatelyMethod = panelForWindow.getClass().getMethod("paintImmediately", new Class[] {Rectangle.class});
			}
			Rectangle r = getDirtyBufferRegionBounds();
			if (r != null) {
				paintImmediatelyParam[0] = r;
				paintImmediatelyMethod.invoke(panelForWindow, paintImmediatelyParam);
			}
		} catch(Throwable t) {
		}
	}

    /**
     * Both paths mark the screen unrefreshed so that paint copies the buffer and clears the dirty
     * region; the AWT path skips painting when the panel has no Graphics yet.
     */
    public void refresh() {
        if (panelForWindow != null) {
            synchronized(panelForWindow.getTreeLock()) {
                synchronized(lockBufferObject) {
	                if(isJFC) {
						refreshed = false;
						refreshJFC();
	                    return;
	                }
	                Graphics g = panelForWindow.getGraphics();
	                if(g != null) {
						refreshed = false;
	                    panelForWindow.update(g);
	                }
				}
            }
        }
    }

	/**
	 * Does nothing when the bold font already has this size and the default font name.
	 */
	public void setFontSize(int sz) {
        // Skips rebuilding when the size and font name are unchanged, since a rebuild recreates
        // the buffer and loses its contents.
        if (boldFont!=null && boldFont.getSize()==sz && boldFont.getFont().getName().equals(defaultFontName)) return;
        setFontSize(sz, true);
    }

    /**
     * Rebuilds both fonts, invalidates the cached cell size so it is measured from the new plain
     * font, and resizes the grid to the new pixel size.
     */
    private void setFontSize(int sz, boolean resizeBuffer) {
        Container panel = getPanelForWindow();
    	plainFont = new font(sz, false, panel);
        boldFont = new font(sz, true, panel);
        cellWidth = -1;
        cellHeight = -1;
        curFont = plainFont;
        setDimension(lines, columns, resizeBuffer);
	}

    public Font getFont() {
        return curFont.getFont();
    }

    /**
     * The name is stored statically, so fonts built later by every instance use it.
     */
    public void setFont(Font f) {
        if (f != null) {
            defaultFontName = f.getName();
            setFontSize(f.getSize());
        }
    }

    /**
     * Lazily measured from plainFont; a value from setCellWidth holds until the next font change.
     */
    public final int getCellWidth() {
        if (cellWidth < 0) {cellWidth = plainFont.getWidth();}
        return cellWidth;
    }
    public void setCellWidth(int w) {
        cellWidth = w;
    }


    public final int getCellHeight() {
        if (cellHeight < 0) {cellHeight = plainFont.getHeight();}
        return cellHeight;
    }
    public void setCellHeight(int h) {
        cellHeight = h;
    }

    /**
     * Returns the plain font's descent, which printGUI subtracts from the cell bottom to get the
     * baseline.
     */
    public int getCellHeightGap() {
        if (cellHeight < 0) {
            return plainFont.getGap();
        } else {
            return plainFont.getGap();
        }
    }

    public void updateCursor() {
        if (cursorHandler==null) return;
        if (cursor!=null) cursor.updateCursor();
    }

    /**
     * Sets the stop flag; the thread exits after its current blink cycle.
     */
    public void end() {
        if (cursorHandler!=null) cursorHandler.stopThread();
    }

    /**
     * Each cycle holds cursorOnLock and waits in 12 steps of 23 ms, 276 ms in all, releasing the
     * lock during each wait. The wait ends early when the cursor is hidden but still drawn, so a
     * hide request is served within about one step. The cursor is then toggled if it should show
     * or is still drawn.
     */
    class CursorHandler extends Thread {
        boolean stopThreadSw = false;

        public CursorHandler() {
        	stopThreadSw = false;
        }

        public void stopThread() {
	 		stopThreadSw = true;
	 	}

        public void run() {
        	int ct;
           	while (stopThreadSw == false) {
	            synchronized (cursorOnLock) {
	                int cnt = 23;
	                for (ct = 0; ct < 12 && ((cursorHidden == false) || (cursorOn == false)); ct++) {
	                    try {
							cursorOnLock.wait(cnt);
	                    } catch (Exception ex) {
	                    }
                	}
            		if (cursorHidden == false || cursorOn == true) {
	                    cursorOn = ! cursorOn;
	                    updateCursor();
	            	}
            	}
        	}
        }
    }

    /**
     * Coordinates cursor changes with the blink thread through cursorOnLock.
     */
    class cursorComponent {
		public boolean init() {
			return true;
		}

        /**
         * Only clears the hidden flag; the blink thread draws the cursor on its next toggle.
         */
        public void showCursor() {
            synchronized (cursorOnLock) {
                setCursorHidden(false);	    //visible
            }
        }

        private synchronized void setCursorHidden(boolean hidden) {
        	cursorHidden = hidden;
        }

        /**
         * Sets the hidden flag, then waits in 10 ms steps until the blink thread has erased the
         * cursor, so on return no XOR cursor remains on screen.
         */
        public void hideCursor() {
            synchronized (cursorOnLock) {
                if (cursorHidden) {
                	while (cursorOn) {
		                try {
							cursorOnLock.wait(10);
		                } catch (Throwable t) {
		                }
                	}
	                //Already hidden
	                return;
	            }

                setCursorHidden(true);

                while (cursorOn) {
                    try {
                        cursorOnLock.wait(10);
                    } catch (Throwable t) {
                    }
                }
            }
        }

        /**
         * Draws straight onto the panel rather than the buffer; each call toggles the cursor
         * because it uses XOR.
         */
        public synchronized void updateCursor() {
	        Graphics g = getPanelForWindow().getGraphics();
            if (g != null) {
                paintCursor(g);
            }
        }

        /**
         * When hidden, it waits until the cursor is erased and then moves; when visible, it hides,
         * moves and shows so no stale cursor stays at the old cell.
         */
        public void setCursor(int x, int y) {
            synchronized (cursorOnLock) {
                if (cursorHidden) {
					while (cursorOn) {
	                    try {
	                        cursorOnLock.wait(10);
	                    } catch (Throwable t) {
	                    }
                	}

	                cursorx = x;
	                cursory = y;
	                return;
            	}

                hideCursor();

                cursorx = x;
                cursory = y;

                showCursor();
            }
        }

        /**
         * XOR with the background swaps foreground and background pixels, so a second paint
         * restores the cell. The underline shape covers the bottom fifth of the cell, for example
         * a height of 16 gives an offset of 12.8, rounded, and a height of 3.
         */
        public synchronized void paintCursor(Graphics g) {
        	synchronized(getPanelForWindow().getTreeLock()) {
            	synchronized(lockBufferObject) {
		            if (g == null) return;

		            int cx = cursorx;
		            int cy = cursory;

		            Color lfg = fgc;
		            Color lbg = bgc;

		            if (lbg == null || lfg == null) return;

		            Color oldColor = g.getColor();
		            g.setXORMode(lbg);
		            g.setColor(lfg);
		            if (cx < 0 || cx >= columns || cy < 0 || cy >= lines) {
		            	// Off screen
		            } else if (curCursor == BLOCKCURSOR) {
                        int cellWidth = getCellWidth();
                        int cellHeight = getCellHeight();
                        Rectangle r = new Rectangle( Math.round(cx * cellWidth), Math.round(cy * cellHeight), Math.round(cellWidth), Math.round(cellHeight));
                        updateDirtyBufferRegion(r.x, r.y, r.x + r.width - 1, r.y + r.height - 1);
                        g.fillRect( r.x, r.y, r.width, r.height);
		            } else {
                        int cellWidth = getCellWidth();
                        int cellHeight = getCellHeight();
                        Rectangle r = new Rectangle(Math.round(cx*cellWidth), Math.round(cy*cellHeight + (cellHeight - cellHeight/5f)), Math.round(cellWidth), Math.round(cellHeight/5f));
                        updateDirtyBufferRegion(r.x, r.y, r.x + r.width - 1, r.y + r.height - 1);
                        g.fillRect(r.x, r.y, r.width, r.height);
                    }
		            g.setPaintMode();
		            if (oldColor!=null) g.setColor(oldColor);
		        }
			}
        }
    }


    /**
     * Pairs a Font with its metrics and fixes the cell width either from the width of '0' or from
     * the configured width.
     */
    class font {
    	private Font myFont;
        private FontMetrics metrics;

        private int height;
        private int width;
        private int descent;
        private int leading;
        private int gap;
        private boolean bold;
        private int size;

        public String toString() {
            return ""+myFont;
        }

		/**
		 * A configured width above 2 wins, clamped to the min and max when they are set, for
		 * example width 10 with max 9 gives 9.
		 */
		private int getMaxAdvance(FontMetrics fm) {
			if (CharvaTerm.defaultFontWidth > 2) {
				if (CharvaTerm.defaultFontWidthMin != -1 && CharvaTerm.defaultFontWidth < CharvaTerm.defaultFontWidthMin)
					return CharvaTerm.defaultFontWidthMin;
				if (CharvaTerm.defaultFontWidthMax != -1 && CharvaTerm.defaultFontWidth > CharvaTerm.defaultFontWidthMax)
					return CharvaTerm.defaultFontWidthMax;
				return CharvaTerm.defaultFontWidth;
			}
			return fm.charWidth('0');
        }

		/**
		 * The parameter lookup runs only while defaultFontName is null. Locale keys are tried from
		 * most to least specific, for example with en and US: console_font_en_US, then
		 * console_font_en, then console_font.
		 */
		private void setupFont(boolean isBold, int sz)
		{
			bold = isBold;

			if (CharvaTerm.defaultFontName == null) {
				String l_region = null;
				try {
					l_region = Utilities.getParameter("user.region");
				} catch (Exception e) {
				}
				if (l_region == null) l_region = "US";
				String l_lang = null;
				try {
					l_lang = Utilities.getParameter("user.language");
				} catch (Exception e) {
				}
				if (l_lang == null) l_lang = "en";

				try {
					// Allow separate specification of locale specific fonts
					CharvaTerm.defaultFontName = Utilities.getParameter("console_font_" + l_lang + "_" + l_region);
					if (CharvaTerm.defaultFontName == null)
						CharvaTerm.defaultFontName = Utilities.getParameter("console_font_" + l_lang);
					if (CharvaTerm.defaultFontName == null) CharvaTerm.defaultFontName = Utilities.getParameter("console_font");
				} catch(Throwable t) { }

				String l_cell = Utilities.getParameter("console_cell");
				String l_width = Utilities.getParameter("console_width");
				String l_width_max = Utilities.getParameter("console_width_max");
				String l_width_min = Utilities.getParameter("console_width_min");
				String l_width_mult = Utilities.getParameter("console_width_mult");
				String l_props = null;
				try {
					l_props = Utilities.getParameter("console_" + l_lang + "_" + l_region);
					if (l_props == null) l_props = Utilities.getParameter("console_" + l_lang);
					if (l_props == null) l_props = Utilities.getParameter("console");
					// Comma-separated fields: the first sets the width, then min, max, width
					// multiplier and font name, while blank fields keep earlier values.
					if (l_props != null) {
						// Comma separated list of console settings
						int pos;
						int propCount = 0;
						do {
							pos = l_props.indexOf(',');
							String val;
							if (pos >= 0) {
								try {
									val = l_props.substring(0, pos);
									l_props = l_props.substring(pos + 1);
								} catch (Exception e) {
									val = null;
									l_props = null;
								}
							} else {
								val = l_props;
								l_props = null;
							}
							propCount++;
							if (val != null && (val = val.trim()).length() > 0) {
								switch(propCount) {
									case 0:
										l_cell = val;
										break;
									case 1:
										l_width = val;
										break;
									case 2:
										l_width_min = val;
										break;
									case 3:
										l_width_max = val;
										break;
									case 4:
										l_width_mult = val;
										break;
									case 5:
										CharvaTerm.defaultFontName = val;
										break;
									default:
										break;
								}
							}
						} while (pos >= 0);
					}
				} catch (Throwable t) { 
				}
				// Any console_cell value creates a one-character array, while the flag itself
				// follows isParameterValue.
				if (l_cell != null) {
					CharvaTerm.consoleCellByCell = Utilities.isParameterValue(l_cell);
					CharvaTerm.consoleCell = new char[1];
				}
				if (l_width_mult != null) {
					CharvaTerm.defaultFontWidthMult = Double.valueOf(l_width_mult.trim()).doubleValue();
				}
				// A width below 3 becomes -1, which falls back to the measured width.
				if (l_width != null) {
					CharvaTerm.defaultFontWidth = Utilities.parseInt(l_width.trim());
					if (CharvaTerm.defaultFontWidth < 3) CharvaTerm.defaultFontWidth = -1;
				}
				if (l_width_max != null) {
					CharvaTerm.defaultFontWidthMax = Utilities.parseInt(l_width_max.trim());
					if (CharvaTerm.defaultFontWidthMax < 1) CharvaTerm.defaultFontWidthMax = -1;
				}
				if (l_width_min != null) {
					CharvaTerm.defaultFontWidthMin = Utilities.parseInt(l_width_min.trim());
					if (CharvaTerm.defaultFontWidthMin < 1) CharvaTerm.defaultFontWidthMin = -1;
				}

				// Falls back to Courier when the vendor name starts with MICROSOFT, otherwise to
				// Monospaced.
				if (CharvaTerm.defaultFontName == null) {
	        		String l_vendor = null;
					try {
						l_vendor = Utilities.getParameter("java.vendor");
					} catch(Exception e) {
					}

					if (l_vendor != null) {
						l_vendor = l_vendor.toUpperCase();
						if (l_vendor.startsWith("MICROSOFT")) {
							CharvaTerm.defaultFontName = "Courier";
						}
					}
					// Don't know, use this
					if (CharvaTerm.defaultFontName == null) CharvaTerm.defaultFontName = preferredFontName;
				}
			}

			if (bold) {
				myFont = new Font(CharvaTerm.defaultFontName, Font.BOLD, sz);
			} else {
				myFont = new Font(CharvaTerm.defaultFontName, Font.PLAIN, sz);
			}
		}

		/**
		 * The gap equals the descent and serves as the baseline offset from the cell bottom.
		 */
		private void setupMetrics(FontMetrics fm) 
		{
			if (myFont == null) return;
			size = myFont.getSize();
			height = fm.getHeight();
			descent = fm.getDescent();
			leading = fm.getLeading();
			gap = descent;
			width = getMaxAdvance(fm);
		}

		/**
		 * Any failure is swallowed, leaving the metrics null and the sizes at zero.
		 */
		public font(int sz, boolean isBold, Graphics g) {
		    try {
				setupFont(isBold, sz);
				metrics = g.getFontMetrics(myFont);
				setupMetrics(metrics);
			} catch(Exception e) {
			}
		}

        /**
         * Uses the component's Graphics when it has one, otherwise a 1 by 1 image.
         */
        public font(int sz, boolean isBold, Component c) {
            try {
				setupFont(isBold, sz);
	            Graphics gr = c.getGraphics();
	            if (gr != null) {
	                metrics = gr.getFontMetrics(myFont);
					setupMetrics(metrics);
	            } else {
	                // No graphics available yet, so use a small image just to get the font metrics.
	                Graphics2D bg = new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics();
	                metrics = bg.getFontMetrics(myFont);
	                bg.dispose();
					setupMetrics(metrics);
	            }
			} catch(Exception e) {
			}
		}
		
        public void setFont(Graphics g) {
			g.setFont(myFont);
        }

        public void setFont(Component c) {
			c.setFont(myFont);
        }

        public Font getFont() {
            return myFont;
        }

        /*
         * How many of the specified cell/character width cells does the character take up
         * Normally 1 for western or 2 for eastern
         */
		public final int getCharCellsOccupied(char c, int genericCellWidth) {
			try {
	    		if (getCharWidth(c) <= genericCellWidth) {
					return 1;
				} else {
					return 2;
				}
			} catch(Exception e) {
			}
			return -1;
		}
		
		public final int getCharWidth(char c) {
			if (metrics == null) return -1;
			
			return metrics.charWidth(c);
		}
		
		/*
         * How many of the specified cell/character width cells does the string take up
         * Normally 1 for western or 2 for eastern
         */
		public final int getCharCellsOccupied(String s, int genericCellWidth) {
			try {
	    		return (int)Math.ceil(((double)getStringWidth(s) / genericCellWidth));
			} catch(Exception e) {
			}
			return -1;
		}
		
		public final int getStringWidth(String s) {
			if (metrics == null) return -1;
			
			return metrics.stringWidth(s);
		}

        public int getSize() {
            return size;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        public int getDescent() {
            return descent;
        }

        public int getLeading() {
            return leading;
        }

        public int getGap() {
            return gap;
        }

        public boolean isBold() {
            return bold;
        }

        public boolean isPlain() {
            return !bold;
        }
    }

    /**
     * Call this method for debugging to get a stacktrace printed to stdout so you can
     * pin point who is calling into CharvaTerm.
     */
    protected static final void whereAmI() {
        try {
            throw new RuntimeException("whereAmI?");
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }
}
