package com.welbenex.term;

import java.awt.CheckboxMenuItem;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Menu;
import java.awt.PopupMenu;
import java.awt.PrintJob;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

public class CharvaHandler implements ScreenHandler, FocusListener, MouseListener
{
	private static boolean isPrintAvailable = false;
	public static boolean debugMode = false;
	public static final int DEFAULT_LINES = 25;
	public static final int DEFAULT_COLUMNS = 80;

	static
	{
		try
		{
			isPrintAvailable = true;

			String jdkVersionStr = Utilities.getParameter("java.version");
			if(jdkVersionStr != null)
			{
				int numDigits = 0;

				loop:
				for(int i=0;i<jdkVersionStr.length();++i)
				{
					char c = jdkVersionStr.charAt(i);

					if(c >= '0' && c <= '9')
					{
						numDigits++;

						if(numDigits == 1)
						{
							if(c != '1' || (i+1 < jdkVersionStr.length() && jdkVersionStr.charAt(i+1) >= '0' && jdkVersionStr.charAt(i+1) <= '9'))
								break loop;

							numDigits++;
						}
						else
						{
							if(c <= '1')
								isPrintAvailable = false;

							// Ignore the rest...
							break loop;
						}
					}
				}
			}
		}
		catch(Throwable t)
		{
			isPrintAvailable = false;
		}
	}

	public static void debug(String msg)
	{
		System.out.println("CharvaHandler: " + msg);
	}

	public CharvaHandler() throws Throwable
	{
		this("Console",Color.green,Color.black,DEFAULT_LINES,DEFAULT_COLUMNS);
	}

	public CharvaHandler(String frameTitle) throws Throwable
	{
		this(frameTitle,Color.green,Color.black,DEFAULT_LINES,DEFAULT_COLUMNS);
	}

	public CharvaHandler(String frameTitle,Color fg,Color bg) throws Throwable
	{
		this(frameTitle,fg,bg,DEFAULT_LINES,DEFAULT_COLUMNS);
	}

	public CharvaHandler(String frameTitle,Color fg,Color bg,int rows,int columns) throws Throwable
	{
		if(debugMode)
			debug("Called CharvaHandler(), lines=" + rows);

		lines = rows;
		this.columns = columns;
		buffer = new char[rows][columns];
		attrBuffer = new int[rows][columns];
		lineChanged = new boolean[rows];

		clearBuffer = new int[columns];
		blankColumn = new char[columns];

		int i;
		int imax;
		for(i=0,imax=columns;i<imax;i++)
			blankColumn[i] = ' ';

		if(debugMode)
			debug("lines=" + lines);

		clearScreen(buffer);

		String region = null;
		String language = null;

		try {
			region = Utilities.getParameter("user.region");
		} catch (Exception e) { }
		if(region == null)
			region = "US";

		try {
			language = Utilities.getParameter("user.language");
		} catch (Exception e) { }
		if(language == null)
			language = "en";

		String curFontSizeStr = Utilities.getParameter("console_font_size_" + language + "_" + region);
		if(curFontSizeStr == null)
			curFontSizeStr = Utilities.getParameter("console_font_size_" + language);
		if(curFontSizeStr == null)
			curFontSizeStr = Utilities.getParameter("console_font_size");
		if(curFontSizeStr == null)
			curFontSizeStr = "12";

		try {
			curFontSize = Utilities.parseInt(curFontSizeStr);
		} catch (Exception e) {
			curFontSize = 12;
		}

		gfx = new CharvaTerm(curFontSize,rows,columns,fg,bg);
		if(debugMode)
			debug("gfx=" + gfx);

		Keyboard = new keyboard(128);
		keyListener kl = new keyListener(Keyboard);
		Container con = getPanelForWindow();
		con.addKeyListener(kl);
		con.addFocusListener(this);
	}

	public boolean isDataModified()
	{
		return dataModified;
	}

	public int getCellWidth()
	{
		return(gfx.getCellWidth());
	}

	public void setCellWidth(int cellWidth)
	{
		gfx.setCellWidth(cellWidth);
	}

	public int getCellHeight()
	{
		return(gfx.getCellHeight());
	}

	public void setCellHeight(int cellHeight)
	{
		gfx.setCellHeight(cellHeight);
	}

	public Container getPanelForWindow()
	{
		return (gfx.getPanelForWindow());
	}

	private void fireActionEvent(ActionEvent e)
	{
		if(debugMode)
			debug("Called fireActionEvent(" + e + ")");

		if(actionListeners != null)
		{
			if(debugMode)
				debug("synchronized on actionListeners");

			synchronized(actionListeners)
			{
				int i;
				ActionListener l;
				for(i=0;i<actionListeners.size();++i)
				{
					l = actionListeners.elementAt(i);
					if(debugMode)
						debug("l="+l);

					l.actionPerformed(e);
				}
			}
		}
	}

	public void addActionListener(ActionListener l)
	{
		if(l == null)
			return;

		if(actionListeners == null)
			actionListeners = new Vector<ActionListener> ();

		synchronized(actionListeners)
		{
			if(!actionListeners.contains(l))
				actionListeners.addElement(l);
		}
	}

	public void removeActionListener(ActionListener l)
	{
		if(l == null)
			return;

		if(actionListeners != null)
		{
			synchronized(actionListeners)
			{
				if(actionListeners.contains(l) == true)
					actionListeners.removeElement(l);
			}
		}
	}

	private void removeAllActionListeners()
	{
		if(actionListeners == null)
			return;

		synchronized(actionListeners)
		{
			actionListeners.removeAllElements();
			actionListeners = null;
		}
	}

	private void clearScreen(char buf[][])
	{
		int i;
		int imax;
		for(i=0,imax=lines;i<imax;i++)
			System.arraycopy(blankColumn,0,buf[i],0,columns);
	}

	public void end()
	{
		userClosed = false;
		gfx.end();
		removeAllActionListeners();
	}

	public void forceRefresh()
	{
		force = true;
	}

	public boolean refresh()
	{
		boolean success = innerRefresh();
		gfx.refresh();
		return success;
	}

	private boolean innerRefresh()
	{
		int i;
		int imax;
		for(i=0,imax=lines;i<imax;i++)
		{
			if(force)
			{
				lineChanged[i] = false;
				gfx.printGUI(0,i,buffer[i],attrBuffer[i]);
			}
			else
			{
				if(lineChanged[i] == true)
				{
					lineChanged[i] = false;
					gfx.printGUI(0,i,buffer[i],attrBuffer[i]);
				}
			}
		}
		gfx.setCursor(cursorx,cursory);
		force = false;
		gfx.setAttributes(curAttributes & mask);
		return true;
	}

	public boolean move(int y,int x)
	{
		if(debugMode)
		{
			debug("Called move(" + y + ", " + x + ")");
			debug("lines=" + lines + ", columns=" + columns);
		}

		if(y < lines && x < columns && y >= 0 && x >= 0 )
		{
			cursorx = x;
			cursory = y;
		}
		else
			return false;
		return true;
	}

	public void scroll()
	{
		while (paused) {
			Thread.yield();
		}
		int i;
		int imax;
		char tmpbuf[] = buffer[0];
		int[] tmpattrbuf = attrBuffer[0];
		for(i=1,imax=lines;i<imax;i++)
		{
			buffer[i-1] = buffer[i];
			attrBuffer[i-1] = attrBuffer[i];
			lineChanged[i-1] = true;
		}
		buffer[i-1] = tmpbuf;
		attrBuffer[i-1] = tmpattrbuf;
		lineChanged[i-1] = true;
		System.arraycopy(blankColumn,0,buffer[i-1],0,columns);
		System.arraycopy(clearBuffer,0,attrBuffer[i-1],0,columns);

		if (gfx != null)
		{
			int scrollAmt = getCellHeight();
			fireActionEvent(new ActionEvent(this, 0, "SCROLL +" + scrollAmt));
		}
	}

	public static final boolean isPrintable(char c)
	{
		if (c < ' ')
			return false;
		if (c == '\177')
			return false;
		if (c == '\uffff')
			return false;
		return true;
	}

	private boolean putChar(char c)
	{
		if(cursorx >= columns || cursory >= lines )
			return false;

		if (debugMode)
			debug("Called putChar(" + c + "), cursorx=" + cursorx + ", current char at position=" + buffer[cursory][cursorx]);

		if (isPrintable(c) == false)
			c = ' ';
		buffer[cursory][cursorx] = c;
		attrBuffer[cursory][cursorx] = curAttributes & mask;

		int nextx = cursorx + 1;
		if (nextx < columns)
		{
			int numCells = gfx.getCharCellsOccupied(c);
			if (debugMode)
				debug("numCells=" + numCells);

			if (numCells > 1)
			{
				buffer[cursory][nextx] = '\uffff';
				attrBuffer[cursory][nextx] = curAttributes & mask;
			}
			else if (buffer[cursory][nextx] == '\uffff')
			{
				buffer[cursory][nextx] = ' ';
				attrBuffer[cursory][nextx] = curAttributes & mask;
			}
		}

		lineChanged[cursory] = true;

		return true;
	}

	public boolean print(String s)
	{
		if (debugMode)
			debug("Called print(" + s + "), curAttributes=" + curAttributes);

		char[] tmpbuf = null;
		int[] tmpattrbuf = null;

		if(s == null)
			return false;
		int slen = s.length();
		int i;

		char c;
		int attr = curAttributes & mask;

		loop:
		for(i=0;i<slen;i++)
		{
			boolean nonSpacePrinted = false;

			c = s.charAt(i);
			if(c < ' ' || c == '\177' || c == '\uffff')  // non-printable character
			{
				switch(c)
				{
					case '\u0007':
						beep();
						continue;

					case '\t':
						int tabOutCount = 0;
						while (tabOutCount < 8)
						{
							if(cursorx >= columns)
							{
								if(clip)
								{
									cursorx = columns - 1;
									return true;
								}

								tabOutCount = 0;
								cursorx = 0;
								cursory++;
								nonSpacePrinted = false;
								continue loop;
							}
							if(cursory >= lines)
							{
								if(scroll == false)
								{
									cursory = lines - 1;
									return true;
								}

								nonSpacePrinted = false;
								cursory = lines - 1;
								scroll();
							}

							nonSpacePrinted = true;
							lineChanged[cursory] = true;
							tmpbuf = buffer[cursory];
							tmpattrbuf = attrBuffer[cursory];

							tmpbuf[cursorx] = ' ';
							tmpattrbuf[cursorx] = attr;

							cursorx++;
							tabOutCount++;
						}
						continue;

					case '\n':
						cursory++;
						nonSpacePrinted = false;
						if(cursory >= lines)
						{
							if(scroll == false)
							{
								cursory = lines - 1;
								return true;
							}

							cursory = lines - 1;
							scroll();
						}
						continue;

					case '\f':
						nonSpacePrinted = false;

						// Scroll a full screen of lines
						int scrollCount = 0;
						while (scrollCount < lines)
						{
							cursory++;
							if (cursory >= lines)
							{
								if (scroll == false)
								{
									cursory = lines - 1;
									return true;
								}

								cursory = lines - 1;
								scroll();
							}

							scrollCount++;
						}

						cursorx = 0;
						continue;

					case '\r':
						cursorx = 0;
						continue;

					default:
						c = ' ';
				}
			}
			if(cursorx >= columns)
			{
				if(clip)
				{
					cursorx = columns - 1;
					return true;
				}

				cursorx = 0;
				cursory++;
				nonSpacePrinted = false;
			}
			if(cursory >= lines)
			{
				if(scroll == false)
				{
					cursory = lines - 1;
					return true;
				}

				cursory = lines - 1;
				nonSpacePrinted = false;
				scroll();
			}
			if(nonSpacePrinted == false)
			{
				nonSpacePrinted = true;
				lineChanged[cursory] = true;
				tmpbuf = buffer[cursory];
				tmpattrbuf = attrBuffer[cursory];
			}

			tmpbuf[cursorx] = c;
			tmpattrbuf[cursorx] = attr;
			cursorx++;
			int numCells = gfx.getCharCellsOccupied(c);
			if (numCells > 1 && cursorx < columns)
			{
				tmpbuf[cursorx] = '\uffff';
				tmpattrbuf[cursorx] = attr;
				cursorx++;
			}
		}

		if (debugMode)
			debug("buffer[" + cursory + "]=" + new String(buffer[cursory]));
		return true;
	}

	public boolean println(String s)
	{
		print(s);

		if((cursory + 1) >= lines)
		{
			scroll();
			move(lines-1,0);
		}
		else
			move(cursory+1,0);
		return true;
	}

	public void clrtoeol()
	{
		fireActionEvent(new ActionEvent(this, 0, "CLRTOEOL " + cx + "," + cy));
		inner_clrtoeol();
	}

	private void inner_clrtoeol()
	{
		String s = new String(blankColumn,cursorx,columns-cursorx);
		int tmpx = cursorx;
		int tmpy = cursory;
		boolean tmpclip = clip;
		boolean tmpscroll = scroll;
		clip = true;
		scroll = false;
		int tmp = curAttributes;
		curAttributes &= ~mask;
		print(s);
		curAttributes = tmp;
		clip = tmpclip;
		scroll = tmpscroll;
		move(tmpy,tmpx);
	}

	public void clrtobot()
	{
		fireActionEvent(new ActionEvent(this, 0, "CLRTOBOT " + cursory));
		int tmpy = cursory;
		int tmpx = cursorx;
		int i;

		for(i=cursory;i<lines;i++)
		{
			move(i,0);
			inner_clrtoeol();
		}
		move(tmpy,tmpx);
		forceRefresh();
	}

	public void beep()
	{
		Utilities.beep();
	}

	public void setScrollable(boolean s)
	{
		scroll = s;
	}

	public int getLines()
	{
		return lines;
	}

	public int getColumns()
	{
		return columns;
	}

public void clearAttributes()
{
	if(debugMode)
		debug("Called clearAttributes()");
	realAttr = 0;
	realFG = defaultFG;
	realBG = defaultBG;
	curAttributes = 0;
}

	public void setFG(Color fg)
	{
		int fgIndex = -1;
		if(fg != null)
			fgIndex = ScreenProperty.getClosestColorIndex(fg);
		setFG(fgIndex);
	}

	public void setFG(int fgIndex)
	{
		setAttributes(getAttributes(),fgIndex,-1);
	}

	public void setBG(Color bg)
	{
		int bgIndex = -1;
		if(bg != null)
			bgIndex = ScreenProperty.getClosestColorIndex(bg);
		setBG(bgIndex);
	}

	public void setBG(int bgIndex)
	{
		setAttributes(getAttributes(),-1,bgIndex);
	}

public void setAttributes(int attr, int fgIndex, int bgIndex)
{
	if(debugMode)
		debug("Called setAttributes(" + attr + ", " + fgIndex + ", " + bgIndex + ")");
	realAttr = attr;
	int newAttr = attr & mask & ~colorMask;

	if(fgIndex < 0 || fgIndex >= 0x10)
		newAttr |= (fgColorSetMask | (realFG << fgShift));
	else
	{
		realFG = fgIndex;
		newAttr |= (fgColorSetMask | (realFG << fgShift));
	}

	if(bgIndex < 0 || bgIndex >= 0x10)
		newAttr |= (bgColorSetMask | (realBG << bgShift));
	else
	{
		realBG = bgIndex;
		newAttr |= (bgColorSetMask | (realBG << bgShift));
	}

	curAttributes = newAttr;
	gfx.setAttributes(newAttr);
}

	public int getAttributes()
	{
		return(realAttr);
	}

	public int getFG()
	{
		return(realFG);
	}

	public int getBG()
	{
		return(realBG);
	}

	public boolean setDefaultColors(Color fg,Color bg)
	{
		int fgIndex = -1;
		if(fg != null)
			fgIndex = ScreenProperty.getClosestColorIndex(fg);
		int bgIndex = -1;
		if(bg != null)
			bgIndex = ScreenProperty.getClosestColorIndex(bg);
		return setDefaultColors(fgIndex,bgIndex);
	}

	public int getDefaultFG()
	{
		return(defaultFG);
	}

	public int getDefaultBG()
	{
		return(defaultBG);
	}

	public boolean setDefaultColors(int fgIndex,int bgIndex)
	{
		if(debugMode)
			debug("Called setDefaultColors(" + fgIndex + ", " + bgIndex + ")");
		if(fgIndex >= 0)
		{
			curFG = fgIndex;
			defaultFG = fgIndex;
		}
		if(bgIndex >= 0)
		{
			curBG = bgIndex;
			defaultBG = bgIndex;
		}
		gfx.setDefaultColors(fgIndex,bgIndex);
		forceRefresh();
		return true;
	}

	public int getCursorX()
	{
		return cursorx;
	}

	public int getCursorY()
	{
		return cursory;
	}

public Font getFont()
{
	if(gfx == null)
		return(getPanelForWindow().getFont());
	 return(gfx.getFont());
}

public void setFont(Font font)
{
	if(font == null)
		return;

	if(debugMode)
		debug("Called setFont(" + font + ")");

	curFontSize = font.getSize();
	gfx.setCellWidth(-1);
	gfx.setCellHeight(-1);
	gfx.setFont(font);

	Component con = getPanelForWindow();
	while(con != null && con instanceof Frame == false)
	{
		con = con.getParent();
	}
	Frame frame = null;
	if(con instanceof Frame)
		frame = (Frame) con;
	if(frame != null)
	{
		frame.setVisible(true);
		frame.pack();
	}
	forceRefresh();
	innerRefresh();
}

	public boolean setFontSize(int pointSize)
	{
		if(debugMode)
			debug("Called setFontSize(" + pointSize + ")");
		curFontSize = pointSize;
		gfx.setCellWidth(-1);
		gfx.setCellHeight(-1);
		gfx.setFontSize(curFontSize);

		Component con = getPanelForWindow();
		while(con != null && con instanceof Frame == false)
		{
			con = con.getParent();
		}
		Frame frame = null;
		if(con instanceof Frame)
			frame = (Frame) con;
		if(frame != null)
		{
			frame.setVisible(true);
			frame.pack();
		}
		forceRefresh();
		innerRefresh();
		return true;
	}

	public boolean setScreenResolution(int rows,int columns)
	{
		if (debugMode)
			debug("Called setScreenResolution(" + rows + ", " + columns + ")");

		char[][] newBuf = new char[rows][columns];
		int[][] newAttrBuf = new int[rows][columns];

		lineChanged = new boolean[rows];
		blankColumn = new char[columns];
		for(int i=0;i<columns;i++)
			blankColumn[i] = ' ';
		clearBuffer = new int[columns];

		for(int row=0;row<rows;row++)
		{
			lineChanged[row] = true;
			char[] thisLine = newBuf[row];
			int[] thisAttrLine = newAttrBuf[row];
			System.arraycopy(blankColumn, 0, thisLine, 0, columns);
			System.arraycopy(clearBuffer, 0, thisAttrLine, 0, columns);
			if (row < (Math.min(rows,this.lines)))
			{
				int numCols = Math.min(columns, this.columns);
				char oldLine[] = buffer[row];
				int oldAttrLine[] = attrBuffer[row];
				for (int col = 0; col < numCols; col++)
				{
					thisLine[col] = oldLine[col];
					thisAttrLine[col] = oldAttrLine[col];
				}
			}

		}

		buffer = newBuf;
		attrBuffer = newAttrBuf;

		lines = rows;
		this.columns = columns;
		gfx.setDimension(rows, columns);

		Component con = getPanelForWindow();
		while (con != null && con instanceof Frame == false)
			con = con.getParent();

		Frame frame = null;
		if (con instanceof Frame)
			frame = (Frame)con;
		if (frame != null)
		{
			frame.setVisible(true);
			frame.pack();
		}

		forceRefresh();
		innerRefresh();

		return true;
	}

	public int getCursorMode()
	{
		try {
			String s = Utilities.getParameter("CURSOR-MODE");
			if(s == null)
				return 3;
			return(Integer.valueOf(s).intValue());
		} catch (Throwable e) {
			return 3;
		}
	}

	public void showCursor()
	{
		if(getCursorMode() == 2)
			return;
		gfx.showCursor();
	}

	public void hideCursor()
	{
		if(getCursorMode() == 1)
			return;
		gfx.hideCursor();
	}

	public void setClip(boolean b)
	{
		clip = b;
	}

	private static final String makePrintable(String s)
	{
		int i;
		char c;
		String t = "";
		for(i=0;i<s.length();i++)
		{
			c = s.charAt(i);
			if(isPrintable(c) == false)
				t += " ";
			else
				t += c;
		}
	return t;
	}

	public KeyValue getChar()
	{
		Keyboard.clearBuffer();
		forcedTimeout = false;
		return(Keyboard.getChar());
	}

	public void waitForTerminatorKey(KeyValue[] terminators)
	{
		KeyValue C;
		int i;

		requestFocus();
		terminator = null;
		exitKey = null;

		Keyboard.clearBuffer();

		forcedTimeout = false;
		while(true)
		{
			C = Keyboard.getChar();
			if(forcedTimeout)
				return;
			if(C == null)
				return;

			if(terminators == null)
				continue;

			for(i=0;i<terminators.length;i++)
			{
				if(C.equals(terminators[i]))
				{
					terminator = C;
					return;
				}
			}
		}
	}

	private void cursorback()
	{
		cx--;
		if(cx < 0)
		{
			cx = (columns-1);
			cy--;
			if(cy < 0)
			{
				cx = 0;
				cy = 0;
			}
		}

		if(buffer[cy][cx] == '\uffff')
			cx--;
		move(cy,cx);
	}

	private void cursorforward()
	{
		if(debugMode)
			debug("Called cursorforward(), cx=" + cx + ", cy=" + cy);

		cx++;
		if(cx >= columns)
		{
			cx = 0;
			cy++;
			if(cy >= lines) //scroll
			{
				cy = lines-1;
				scroll();
				starty--;
				if(starty < 0)
				{
					startpos += (columns-startx);
					startx = 0;
					starty = 0;
				}
			}
		}

		if(buffer[cy][cx] == '\uffff')
			cx++;
		move(cy,cx);
	}

	private void cursorsave()
	{
		sx = cx;
		sy = cy;
	}

	private void cursorrestore()
	{
		cx = sx;
		cy = sy;
		move(cy,cx);
	}

	private void cursorupdate()
	{
		gfx.setCursor(cx,cy);
		refresh();
	}

	private void updateChar(int pos,char c)
	{
		putChar(c);
		if(pos == text.length())
		{
			text.append(c);
			endpos++;
		}
		else
			text.setCharAt(pos,c);
	}

	public void printScreen()
	{
		Component con = getPanelForWindow();
		while(con != null && !(con instanceof Frame))
		{
			con = con.getParent();
		}
		if(con == null)
			return;

		Frame frame = (Frame)con;
		if(isPrintAvailable == false)
			return;

		try
		{
			if(printProps == null)
				printProps = new Properties();
			PrintJob printJob = frame.getToolkit().getPrintJob(frame,"Print Screen",printProps);
			if(printJob != null)
			{
				Graphics dp = printJob.getGraphics();
				if(dp != null)
				{
					Dimension size = frame.getSize();
					Dimension paperSize = printJob.getPageDimension();
					dp.translate((paperSize.width - size.width) / 2, (paperSize.height - size.height) / 2);
					dp.setClip(0,0,size.width,size.height);
					frame.printAll(dp);
					dp.dispose();
				}
			}
			printJob.end();
		}
		catch(Exception pe)
		{
		}
	}

	private void setTimeoutTimer(long t)
	{
		forcedTimeout = false;
		timeoutTimer = t;
	}

	public void setSecureChar(char c)
	{
		secureChar = c;
		secureCharSet = true;
	}

	public char getSecureChar()
	{
		if(secureCharSet)
			return secureChar;
		String s = Utilities.getParameter("SECURE-CHAR");
		if(s != null && s.length() == 1)
			return s.charAt(0);
		return '*';
	}

	private void requestFocus()
	{
		gfx.requestFocus();
	}

	//
	// Return "" if the string is all blanks.
	//
	private String rightTrimString(String s)
	{
		int slen = s.length();
		int lastIndex = slen - 1;
		int i = slen - 1;

		while(i >= 0 && s.charAt(i) == ' ')
			i--;

		if(i < 0)
			return "";

		if(i == lastIndex)
			return s;

		return s.substring(0,i+1);
	}

	public String getString(String s,boolean exitOnEnd,boolean secure,KeyValue[] terminators,int pos,boolean writeCRLFOnExit,char filler,String validCharString,boolean forceUpperCase,String jumpNVString)
	{
		Container con = getPanelForWindow();
		con.addMouseListener(this);
		String str = inner_getString(s,exitOnEnd,secure,terminators,pos,writeCRLFOnExit,filler,validCharString,forceUpperCase,jumpNVString);
		con.removeMouseListener(this);
		return str;
	}

	private String inner_getString(String s,boolean exitOnEnd,boolean secure,KeyValue[] terminators,int pos,boolean writeCRLFOnExit,char filler,String validCharString,boolean forceUpperCase,String jumpNVString)
	{
		if(s == null)
			return null;

		if(s.length() == 0)
			return null;

		dataModified = false;
		requestFocus();
		showCursor();
		terminator = null;
		exitKey = null;

		Keyboard.clearBuffer();

		s = makePrintable(s);
		cy = getCursorY();
		cx = getCursorX();
		if(debugMode)
			debug("Called getString(), cx=" + cx + ", cy=" + cy);

		gfx.setCursor(cx,cy);
		move(cy,cx);

		int beginx = cx - gfx.getCharCellsOccupied(s.substring(0,Math.max(pos,0)));
		int fieldwidth = gfx.getCharCellsOccupied(s);

		int endx = beginx + (fieldwidth-1);
		int count = pos;

		if(count < 0)
			count = 0;

		if(endx >= columns) // exceeds number of columns available...
		{
			endx = (columns-1);
			s = s.substring(0,endx-beginx+1);
		}

		if(debugMode)
			debug("endx=" + endx + ", cx=" + cx + ", cy=" + cy);

		StringBuffer text = new StringBuffer(s);
		int i;

		int lastNonSpace = text.length();
		lastNonSpace--;
		
		forcedTimeout = false;
		if(timeout > 0)
			setTimeoutTimer(timeout);

		char secChar = getSecureChar();
		KeyValue key;
		keyLoop:
		while(true)
		{
			if(secure)
			{
				//right trim since this is a secure field
				lastNonSpace = text.length() - 1;
		      	while(lastNonSpace >= 0 && text.charAt(lastNonSpace) == ' ')
		      	{
		      		lastNonSpace--;	
		      	}
		      }
	      	
			key = Keyboard.getChar();
			if(forcedTimeout)
			{
				hideCursor();
				if(writeCRLFOnExit)
					println("");
				return text.toString();
			}
			if(debugMode)
				debug("key: " + key);

			char keyChar = key.getKeyChar();
			int modifier = key.getKeyModifier();
			if(modifier != key.NO_MODIFIER)
			{
				int keycode = key.getKeyCode();

				if(modifier == key.SHIFT_MODIFIER)
				{
					if(keycode == '\t')
					{
						exitKey = key;
						hideCursor();
						if(writeCRLFOnExit)
							println("");
						return text.toString();
					}
				}
				else if(modifier == key.CTRL_MODIFIER)
				{
					if(keycode == KeyEvent.VK_HOME)
					{
						exitKey = key;
						hideCursor();
						if(writeCRLFOnExit)
							println("");
						return text.toString();
					}
					if(keycode == KeyEvent.VK_END)
					{
						exitKey = key;
						hideCursor();
						if(writeCRLFOnExit)
							println("");
						return text.toString();
					}
				}
			}
			else {
				switch(keyChar)
				{
					case '\10':
						key.setKeyCode(KeyEvent.VK_BACK_SPACE);
						break;
					case '\t':
						key.setKeyCode(KeyEvent.VK_TAB);
						break;
					case '\r':
						key.setKeyCode(KeyEvent.VK_ENTER);
						break;
					case '\33':
						key.setKeyCode(KeyEvent.VK_ESCAPE);
						break;
					case '\177':
						key.setKeyCode(KeyEvent.VK_DELETE);
						break;
					default:
						break;
				}
				switch(key.getKeyCode())
				{
					case KeyEvent.VK_TAB:
						exitKey = key;
						hideCursor();
						if(writeCRLFOnExit)
							println("");
						return text.toString();
	
					case KeyEvent.VK_INSERT:
						insertMode = !insertMode;
						if(insertMode)
							gfx.setCursorType(gfx.UNDERLINECURSOR);
						else
							gfx.setCursorType(gfx.BLOCKCURSOR);
						continue keyLoop;
	
					case KeyEvent.VK_BACK_SPACE:
						if(debugMode)
							debug("hit backspace, curPos=" + count + ", cx=" + cx + ", beginx=" + beginx + ", lastChar=" + lastNonSpace);
						if(cx <= beginx)
							continue keyLoop;
						count--;
						cursorback();
						cursorsave();
	
						if(debugMode)
							debug("curPos=" + count + ", cx=" + cx);
						String rtrimStr = rightTrimString(text.toString());
						int endIndex = lastNonSpace - (gfx.getCharCellsOccupied(rtrimStr) - rtrimStr.length());
	
						int lastmax = (endIndex);
						for(i=(count);i<lastmax;i++)
						{
							char ch = text.charAt(i+1);
							char ch2 = ch;
							if(secure)
							{
								if((i+1) <= endIndex)
									ch = secChar;
								else
									ch = filler;
							}
							else
							{
								if(ch == ' ')
									ch = filler;
							}
							putChar(ch);
							text.setCharAt(i,ch2);
							cursorforward();
						}
						putChar(filler);
						if(endIndex >= 0)
							text.setCharAt(endIndex,' ');
	
						cursorrestore();
						gfx.setCursor(cx,cy);
						dataModified = true;
						refresh();
						continue keyLoop;
	
					case KeyEvent.VK_END:
						int lastIndex = text.length();
						lastIndex--;
						while(lastIndex > 0 && text.charAt(lastIndex) == ' ')
						{
							lastIndex--;
						}
						
						if(lastIndex != 0)
						{
							count = lastIndex;
							count++;
							cx = beginx + count;
							if(cx > endx)
							{
								count--;
								cx = endx;
							}
						}
						else
						{
							count = 0;
							cx = beginx;
						}
						if(buffer[cy][cx] == '\uffff')
							cx--;
						gfx.setCursor(cx,cy);
						move(cy,cx);
						continue keyLoop;
	
					case KeyEvent.VK_HOME:
						cx = beginx;
						count = 0;
						gfx.setCursor(cx,cy);
						move(cy,cx);
						continue keyLoop;
	
					case KeyEvent.VK_LEFT:
						if(cx > beginx)
						{
							count--;
							cursorback();
							gfx.setCursor(cx,cy);
						}
						continue keyLoop;
	
					case KeyEvent.VK_RIGHT:
						if(cx < endx)
						{
							count++;
							cursorforward();
							gfx.setCursor(cx,cy);
						}
						else if(exitOnEnd)
						{
							hideCursor();
							if(writeCRLFOnExit)
								println("");
							return text.toString();
						}
						continue keyLoop;
					case KeyEvent.VK_UP:
						exitKey = key;
						hideCursor();
						if(writeCRLFOnExit)
							println("");
						return text.toString();
					case KeyEvent.VK_DOWN:
						exitKey = key;
						hideCursor();
						if(writeCRLFOnExit)
							println("");
						return text.toString();
					case KeyEvent.VK_DELETE:
						if(debugMode)
							debug("hit del, curPos=" + count + ", text='" + text + "'");
	
						cursorsave();
	
						rtrimStr = rightTrimString(text.toString());
						endIndex = lastNonSpace - (gfx.getCharCellsOccupied(rtrimStr) - rtrimStr.length());
	
						lastmax = (endIndex);
						for(i=(count);i<lastmax;i++)
						{
							char ch;
							if(secure == false)
								ch = text.charAt(i+1);
							else
							{
								if((i+1) <= endIndex)
									ch = secChar;
								else
									ch = ' ';
							}
	
							if(ch == ' ')
								ch = filler;
	
							if(debugMode)
								debug("ch=" + (int)ch);
							putChar(ch);
							text.setCharAt(i,text.charAt(i+1));
							cursorforward();
						}
						putChar(filler);
	
						cursorrestore();
						gfx.setCursor(cx,cy);
	
						if(endIndex >= 0)
							text.setCharAt(endIndex,' ');
	
						dataModified = true;
						refresh();
						continue keyLoop;
	
				}
			}

			if(debugMode)
				debug("char hit..");

		  	if(terminators != null)
		  	{
		  	  	if(debugMode)
					debug("term length: " + terminators.length);
		  	   for(i=0;i<terminators.length;i++)
		  	   {
					if(debugMode)
		  	      		debug("terminators[" + i + "]=" + terminators[i]);
		  	      	if(debugMode && terminators[i] == null)
		  	      		debug("PROBLEM!");
		  	      	if(key.equals(terminators[i]))
		  	      	{
		  	      		terminator = key;
		  	      		hideCursor();
		  	      		if(writeCRLFOnExit)
		  	      			println("");
		  	      		return text.toString();
		  	      	}
		  	      }
		  	   }

			if(keyChar == KeyEvent.CHAR_UNDEFINED || keyChar == KeyValue.UTF_UNDEFINED)
			{
				continue keyLoop;
			}

			if(isPrintable(keyChar) == false)
			{
				continue keyLoop;
			}

			char uc = keyChar;
			if(forceUpperCase)
				uc = Character.toUpperCase(keyChar);

			if(validCharString != null)
			{
				if(validCharString.indexOf(uc) < 0)
				{
					beep();
					continue keyLoop;
				}
			}

			if(debugMode)
				debug("Calling putChar(c), isSecure=" + secure );

			int numCells = gfx.getCharCellsOccupied(uc);
			{
				if (insertMode)
				{
					if(debugMode)
						debug("insert mode is on");
					String rtrimStr = rightTrimString(text.toString());
					int endIndex = lastNonSpace - (gfx.getCharCellsOccupied(rtrimStr) - rtrimStr.length());
					if (!((endIndex >= 0) && (text.charAt(endIndex) != ' ')))
					{
						for (i=endIndex;i>count;i--)
							text.setCharAt(i,text.charAt(i-1));
						text.setCharAt(count,uc);
						cursorsave();
						for(i=count;i<=endIndex;i++)
						{
							char ch = text.charAt(i);
							if(secure == false)
								putChar(ch);
							else
							{
								if((i-1) <= endIndex)
									putChar(secChar);
								else
									putChar(' ');
							}
							cursorforward();
						}
						cursorrestore();
					}
					else
						continue keyLoop;
				}
				else if(numCells > 1 && cx == endx)
				{
					continue keyLoop;
				}
				if(secure)
					putChar(secChar);
				else
					putChar(uc);

				if(debugMode)
					debug("curPos=" + count + ", c=" + uc + ", cx=" + cx + ", cy=" + cy);
				text.setCharAt(count,uc); // add the character...overwriting almost surely

				dataModified = true;
				refresh();

				if(debugMode)
					debug("text after putChar='" + text + "', cx=" + cx + ", cy=" + cy);

				if((numCells <= 1 && cx < endx) || (numCells > 1 && cx < (endx-1)))
				{
					count++;
					cursorforward();
					gfx.setCursor(cx,cy);
				}
				else if(exitOnEnd)
				{
					if(debugMode)
						debug("auto ending");
					hideCursor();
					if(writeCRLFOnExit)
						println("");
					return text.toString();
				}
			}
		}
	}

	public String getString()
	{
		Container con = getPanelForWindow();
		con.addMouseListener(this);
		String str = inner_getString();
		con.removeMouseListener(this);
		return str;
	}

	private String inner_getString()
	{
		dataModified = false;
		requestFocus();
		showCursor();
		terminator = null;
		exitKey = null;
		char c;

		Keyboard.clearBuffer();

		cy = getCursorY();
		cx = getCursorX();
		if(debugMode)
			debug("cx=" + cx + ", cy=" + cy);

		gfx.setCursor(cx,cy);
		move(cy,cx);

		startpos = 0;
		startx = cx;
		starty = cy;
		curpos = 0;
		endpos = -1;
		text = new StringBuffer();

		int i;

		KeyValue key;
		forcedTimeout = false;
		if(timeout > 0)
			setTimeoutTimer(timeout);

		keyLoop:
		while(true)
		{
			key = Keyboard.getChar();
			if(debugMode)
				debug("key: " + key);

			if(forcedTimeout)
			{
				hideCursor();
				println("");
				return text.toString();
			}
			char keyChar = key.getKeyChar();
			if(keyChar == '\r')
				key.setKeyCode(KeyEvent.VK_ENTER);
			else if(keyChar == '\10')
				key.setKeyCode(KeyEvent.VK_BACK_SPACE);
			else if(keyChar == '\t')
				key.setKeyCode(KeyEvent.VK_TAB);
			else if(keyChar == '\177')
				key.setKeyCode(KeyEvent.VK_DELETE);
			else if(keyChar == '\33')
				key.setKeyCode(KeyEvent.VK_ESCAPE);
			int keyCode = key.getKeyCode();
			switch(keyCode)
			{
			case KeyEvent.VK_INSERT:
				insertMode = !insertMode;
				if(insertMode)
					gfx.setCursorType(gfx.UNDERLINECURSOR);
				else
					gfx.setCursorType(gfx.BLOCKCURSOR);
				break;

			case KeyEvent.VK_BACK_SPACE:
				if(curpos <= startpos)
					continue;
				curpos--;
				cursorback();
				cursorsave();
				for(i=curpos;i<endpos;i++)
				{
					updateChar(i,text.charAt(i+1));
					cursorforward();
				}
				updateChar(endpos,' ');
				endpos--;
				text.setLength(endpos+1);
				cursorrestore();
				dataModified = true;
				cursorupdate();
				continue;
			case KeyEvent.VK_LEFT:
				if(curpos <= startpos)
					continue;
				curpos--;
				cursorback();
				cursorupdate();
				continue;

			case KeyEvent.VK_DELETE:
				if(debugMode)
					debug("hit del");
				if(curpos > endpos)
					continue;
				cursorsave();
				for(i=curpos;i<endpos;i++)
				{
					updateChar(i,text.charAt(i+1));
					cursorforward();
				}
				updateChar(endpos,' ');
				endpos--;
				text.setLength(endpos+1);
				cursorrestore();
				dataModified = true;
				cursorupdate();
				continue;
			case KeyEvent.VK_END:
			case KeyEvent.VK_HOME:
			case KeyEvent.VK_PAGE_UP:
			case KeyEvent.VK_PAGE_DOWN:
				continue keyLoop;
			case KeyEvent.VK_RIGHT:
				if(curpos > endpos)
					continue keyLoop;
				curpos++;
				cursorforward();
				cursorupdate();
				continue keyLoop;

			default:
				if(debugMode)
					debug("char hit..");

				if(keyCode == KeyEvent.VK_ENTER)
				{
					terminator = key;
					hideCursor();
					println("");
					return text.toString();
				}

				if(keyChar == KeyEvent.CHAR_UNDEFINED || keyChar == KeyValue.UTF_UNDEFINED)
				{
					continue keyLoop;
				}

				if(isPrintable(keyChar) == false)
					continue keyLoop;

				if(insertMode)
				{
					updateChar(endpos+1,' ');
					for(i=endpos;i>curpos;i--)
						text.setCharAt(i,text.charAt(i-1));
					text.setCharAt(curpos,keyChar);
					cursorsave();
					for(i=curpos;i<=endpos;i++)
					{
						c = text.charAt(i);
						putChar(c);
						cursorforward();
					}
					cursorrestore();
				}
				char uc = keyChar;
				updateChar(curpos,uc);
				curpos++;
				cursorforward();
				dataModified = true;
				cursorupdate();
				continue;
			}
		}
	}

	public KeyValue getTerminator()
	{
		return terminator;
	}

	public KeyValue getExitKey()
	{
		return exitKey;
	}

	private void waitFor()
	{
		synchronized(o)
		{
			count++;
			if(count == 1)
				return;

			if(timeoutTimer > 0)
			{
				long startTime = System.currentTimeMillis();
				try {
					o.wait(timeoutTimer);
				} catch(Exception e) {
					count--;
				}
				long endTime = System.currentTimeMillis();
				long diff = endTime - startTime;
				timeoutTimer -= diff;
				if(timeoutTimer <= 0)
				{
					timeoutTimer = 0;
					forcedTimeout = true;
				}
			}
			else
			{
				try {
					o.wait();
				} catch(Exception e) {
					count--;
				}
			}
		}
	}

	private void notifyOf()
	{
		synchronized(o)
		{
			if(count > 0)
				count--;
			try {
				o.notify();
			} catch(Exception e) {
			}
		}
	}

	class actionListener implements ActionListener
	{
			public void actionPerformed(ActionEvent ae)
			{
				if(ae.getActionCommand().equals("Print Screen"))
					printScreen();
			}
	}

	class mouseListener extends MouseAdapter
	{
		public void mouseReleased(MouseEvent me)
		{
			if(menu == null)
				return;

			if(me.isPopupTrigger())
				menu.show(me.getComponent(),me.getX(),me.getY());
		}

		public void mousePressed(MouseEvent me)
		{
			if(menu == null)
				return;

			if(me.isPopupTrigger())
				menu.show(me.getComponent(),me.getX(),me.getY());
		}

	}

	class itemListener implements ItemListener
	{
		public void itemStateChanged(ItemEvent ie)
		{
			String s = (String) ie.getItem();
			CheckboxMenuItem item = (CheckboxMenuItem) ie.getSource();
			int newState = -1;
			int tryIndex;
			int xIndex;
			int x;
			int y;
			int i;
			Integer I;

			if((xIndex = s.indexOf("x")) >= 0)
			{
				x = 0;
				y = 0;
				try {
					x = (Integer.valueOf(s.substring(0,xIndex).trim())).intValue();
				} catch (Exception e) {
					return;
				}
				try {
					y = (Integer.valueOf(s.substring(xIndex+1).trim())).intValue();
				} catch (Exception e) {
					return;
				}
				if(curScreenState >= 0)
					screenMenuItem[curScreenState].setState(false);

				for(i=0;i<screenMenuItem.length;i++)
				{
					if(s.equals(screenMenuItem[i].getLabel()))
					{
						curScreenState = i;
						break;
					}
				}
				item.setState(true);
				setScreenResolution(y,x);
				return;
			}

			if((tryIndex = s.indexOf("pt")) >= 0)
			{
				int pointSize = 0;
				try {
					pointSize = (Integer.valueOf(s.substring(0,tryIndex).trim())).intValue();
				} catch (Exception e) {
					return;
				}
				if(curFontState >= 0)
					fontMenuItem[curFontState].setState(false);
				for(i=0;i<fontMenuItem.length;i++)
				{
					if(s.equals(fontMenuItem[i].getLabel()))
					{
						curFontState = i;
						break;
					}
				}
				item.setState(true);
				setFontSize(pointSize);
				return;
			}
			if(((Menu)(item.getParent())).getLabel().equals("Foreground Color"))
			{
				Integer intg = colorHash.get(s);
				if(intg == null)
					return;
				int fgIndex = intg.intValue();
				if(curFGState >= 0)
					fgMenuItem[curFGState].setState(false);
				for(i=0;i<fgMenuItem.length;i++)
				{
					if(s.equals(fgMenuItem[i].getLabel()))
					{
						curFGState = i;
						break;
					}
				}
				item.setState(true);
				setDefaultColors(fgIndex,curBG);
				return;
			}
	      if(((Menu) (item.getParent())).getLabel().equals("Background Color"))
	      {
	      	I = colorHash.get(s);
	      	if(I == null)
	      		return;
	      	int bgIndex = I.intValue();
	         if(curBGState >= 0)
	            bgMenuItem[curBGState].setState(false);
				for(i=0;i<bgMenuItem.length;i++)
				{
					if(s.equals(bgMenuItem[i].getLabel()))
	            {
	               curBGState = i;
	               break;
	            }
	         }
	         item.setState(true);
	         setDefaultColors(curFG,bgIndex);
	         return;
	   	}

			if(((Menu) (item.getParent())).getLabel().equals("Cursor type"))
			{
				if(curCursorState >= 0)
					cursorMenuItem[curCursorState].setState(false);
				for(i=0;i<cursorMenuItem.length;i++)
				{
					if(s.equals(cursorMenuItem[i].getLabel()))
					{
						curCursorState = i;
						break;
					}
				}
				item.setState(true);
				if(s.equals("Block"))
					gfx.setCursorType(gfx.BLOCKCURSOR);
				if(s.equals("Underline"))
					gfx.setCursorType(gfx.UNDERLINECURSOR);
				return;
			}
		}
	}

	class keyboard
	{
		private KeyValue[] buffer = null;
		private final Object startEndLock = new Object();
		private int start = 0;
		private int end = 0;

		public keyboard(int bufferLength)
		{
			buffer = new KeyValue[bufferLength];
		}

		public void clearBuffer()
		{
			synchronized(startEndLock)
			{
				start = 0;
				end = 0;
			}
		}

		synchronized public boolean putKey(KeyValue key)
		{
			if(debugMode)
				debug("Called putKey(" + key + ")");
			synchronized(startEndLock)
			{
				if((end == start-1) || // don't let buffer "meet up"
                                   (end == buffer.length - 1 &&
                                    start == 0))
				{
					return false;
				}
				KeyValue kv = new KeyValue(key);
				buffer[end] = kv;
				end++;
				if(end == buffer.length)
					end = 0;
			}

			notifyOf();
			return true;
		}

		synchronized public KeyValue getKey()
		{
			synchronized(startEndLock)
			{
				if(start == end)
				{
					if(debugMode)
						debug("getKey() returning null");
					return null;
				}

				KeyValue k = buffer[start];
				start++;
				if(start == buffer.length)
					start = 0;
				return(k);
			}
		}

		public KeyValue getChar()
		{
			KeyValue C = null;
			boolean empty;
			while(C == null)
			{
				C = getKey();
				if(C == null) // buffer is empty, need to wait...
				{
					empty = false;
					synchronized(startEndLock)
					{
						if(start == end)
							empty = true;
					}
					if(empty)
					{
						waitFor();
						if(forcedTimeout)
						{
							return null;
						}
					}
				}
			}
			return(C);
		}
	}

	class keyListener extends KeyAdapter
	{
		private keyboard myKeyboard;
		private KeyValue key = new KeyValue();
		private char bufferedKeyCode = 0;

		public keyListener(keyboard k)
		{
			myKeyboard = k;
		}

		public void keyPressed(KeyEvent e)
		{
			if(getPanelForWindow().isVisible() == false)
				return;
			int keyCode = e.getKeyCode();

			if (bufferedKeyCode == '\uffff')
				bufferedKeyCode = 0;

			// If capslock, hide it from us.
			if(keyCode == e.VK_CAPS_LOCK)
			{
				return;
			}
			// Break key: pause
			else if(keyCode == KeyEvent.VK_PAUSE)
			{
				if (isPaused() == false)
					setPaused(true);
				key.setKeyChar('\uffff');
				key.setKeyCode(0);
				return;
			}
			// Print screen key is handled on release
			else if(keyCode == KeyEvent.VK_PRINTSCREEN)
			{
				key.setKeyChar('\uffff');
				key.setKeyCode(0);
				return;
			}
			else if (keyCode == e.VK_SHIFT)
				key.setKeyModifier(key.getKeyModifier() | key.SHIFT_MODIFIER);
			else if(keyCode == e.VK_ALT)
				key.setKeyModifier(key.getKeyModifier() | key.ALT_MODIFIER);
			else if(keyCode == e.VK_CONTROL)
				key.setKeyModifier(key.getKeyModifier() | key.CTRL_MODIFIER);
			else {
				if (e.isAltDown())
				{
					char keyChar = e.getKeyChar();
					if (keyChar >= '0' && keyChar <= '9')
					{
						int value = (keyChar - '0');
						if (bufferedKeyCode < 0x270f)
						{
							bufferedKeyCode = (char)(bufferedKeyCode * 10 + value);
							return;
						}
						else
						{
							beep();
							bufferedKeyCode = '\uffff';
							key.setKeyChar('\uffff');
							key.setKeyCode(0);
							return;
						}
					}
					else
						bufferedKeyCode = 0;
				}
				else
					bufferedKeyCode = 0;

				setPaused(false);
				char keyChar = e.getKeyChar();
				if(keyCode == e.VK_ENTER)
					keyChar = '\r';
				key.setKeyCode(keyCode);
				key.setKeyChar(keyChar);
				if(isActionKey(e) == true)
				{
					KeyValue kv = new KeyValue(key);
					myKeyboard.putKey(kv);
				}
			}
			key.setKeyChar('\uffff');
			key.setKeyCode(0);
		}

		public void keyReleased(KeyEvent e)
		{
			if(getPanelForWindow().isVisible() == false)
				return;

			int keyCode = e.getKeyCode();
			int modifier = key.getKeyModifier();

			// Unmodified up/down and tab are queued on release
			if(e.getKeyCode() == KeyEvent.VK_UP || e.getKeyCode() == KeyEvent.VK_DOWN)
			{
				if(e.isControlDown() == false && e.isAltDown() == false && e.isShiftDown() == false)
				{
					KeyValue kv = new KeyValue(e);
					myKeyboard.putKey(kv);
				}
			}
			else if(e.getKeyChar() == e.VK_TAB && e.isControlDown() == false && e.isAltDown() == false)
			{
				KeyValue kv = new KeyValue(e);
				myKeyboard.putKey(kv);
			}

			if(keyCode == e.VK_ALT)
			{
				if(bufferedKeyCode != 0 && bufferedKeyCode != '\uffff')
				{
					setPaused(false);
					key.setKeyCode((int) bufferedKeyCode);
					key.setKeyChar(bufferedKeyCode);
					myKeyboard.putKey(new KeyValue(key));
					bufferedKeyCode = 0;
				}
			}
			else if (keyCode == KeyEvent.VK_PRINTSCREEN)
			{
				printScreen();
				//Reset
				key.setKeyChar('\uffff');
				key.setKeyCode(0);
				return;
			}
       if(keyCode == e.VK_SHIFT)
      {
         if((modifier & key.SHIFT_MODIFIER) != 0)
            key.setKeyModifier(modifier & ~key.SHIFT_MODIFIER);
      }
      else if(keyCode == e.VK_ALT)
      {
         if((modifier & key.ALT_MODIFIER) != 0)
            key.setKeyModifier(modifier & ~key.ALT_MODIFIER);
      }
      else if(keyCode == e.VK_CONTROL)
      {
         if((modifier & key.CTRL_MODIFIER) != 0)
            key.setKeyModifier(modifier & ~key.CTRL_MODIFIER);
      }
		}

		public void keyTyped(KeyEvent e)
		{
			if(getPanelForWindow().isVisible() == false)
				return;

			if(isActionKey(e) == true)
				return;
			char keyChar = e.getKeyChar();
			if(keyChar == KeyEvent.CHAR_UNDEFINED || keyChar == KeyValue.UTF_UNDEFINED)
				return;

			if (bufferedKeyCode != 0)
				return;
			else
			{
				int keyCode = e.getKeyCode();
				if(keyCode == e.VK_ENTER)
					keyChar = '\r';
				key.setKeyChar(keyChar);
				key.setKeyCode(keyCode);

				if(e.getKeyChar() != e.VK_TAB)
				{
					KeyValue kv = new KeyValue(key);
					myKeyboard.putKey(kv);
				}
				else
					key.setKeyModifier(key.NO_MODIFIER); // tab is queued by keyReleased instead
				key.setKeyChar('\uffff');
				key.setKeyCode(0);
			}
		}

		private boolean isActionKey(KeyEvent e)
		{
			if(e.getKeyCode() == e.VK_UP || e.getKeyCode() == e.VK_DOWN)
				return false;
			if(e.isActionKey() == true)
				return true;
			int keyCode = e.getKeyCode();
			if(keyCode == e.VK_DELETE || keyCode == e.VK_ENTER || keyCode == KeyEvent.VK_PRINTSCREEN)
				return true;
			return false;
		}
	}

	public void setGetStringTimeout(long timeout)
	{
		this.timeout = timeout;
	}

	public void forceGetStringTimeout()
	{
		if(forcedTimeout == false)
		{
			forcedTimeout = true;
			notifyOf();
		}
	}

	public boolean isGetStringTimeout()
	{
		return forcedTimeout;
	}

	public void mousePressed(MouseEvent e)
	{
	}

	public void mouseClicked(MouseEvent e)
	{
	}

	public void mouseEntered(MouseEvent e)
	{
	}

	public void mouseExited(MouseEvent e)
	{
	}

	public void mouseReleased(MouseEvent e)
	{
		if(debugMode)
			debug("Called mouseReleased(" + e + ")");
		if(e == null)
			return;

		int cellwidth = getCellWidth();
		if(cellwidth <= 0)
			return;
		int cellheight = getCellHeight();
		if(cellheight <= 0)
			return;

		int fontx = (e.getX() / cellwidth);
		int fonty = (e.getY() / cellheight);

		if(debugMode)
			debug("Calling fireActionEvent...");
		fireActionEvent(new ActionEvent(this, 0, "MOUSE_RELEASED " + fontx + ", " + fonty));
	}

	public void focusGained(FocusEvent e)
	{
		// Nothing for GUI
	}

	public void focusLost(FocusEvent e)
	{
		if(e == null)
			return;
		if(e.isTemporary() == false && forcedTimeout == false)
			forceGetStringTimeout();
	}

	public void setPaused(boolean paused)
	{
		this.paused = paused;
	}

	public boolean isPaused()
	{
		return paused;
	}

	public void clearScreen()
	{
		fireActionEvent(new ActionEvent(this, 0, "CLEAR_SCREEN"));
		int endLines = getLines();
		for (int loopRows = 0; loopRows < endLines; loopRows++)
		{
			move(loopRows,0);
			inner_clrtoeol();
		}
		move(0,0);
		forceRefresh();
	}

	private boolean force;
	private Vector<ActionListener> actionListeners = null;
	public CheckboxMenuItem[] bgMenuItem;
	public CheckboxMenuItem[] fgMenuItem;
	public CheckboxMenuItem[] fontMenuItem;
	public CheckboxMenuItem[] screenMenuItem;
	public CheckboxMenuItem[] cursorMenuItem;

	public int curBGState = -1;
	public int curFGState = -1;
	public int curFontState = -1;
	public int curScreenState = -1;
	public int curCursorState = -1;
	public int curBG = -1;
	public int curFG = -1;
	public int curFontSize = 12;
	public Properties printProps;

	public PopupMenu menu = null;
	public Hashtable<String, Integer> colorHash = null;
	private int defaultFG = -1;
	private int defaultBG = -1;
	private long timeout = -1;

	private KeyValue terminator = null;
	private KeyValue exitKey = null;
	private boolean insertMode = false;
	private int cx = 0, cy = 0;
	private StringBuffer text = null;

	private int startpos = 0;
	private int startx = 0;
	private int starty = 0;
	private int curpos = 0;
	private int endpos = -1;
	private int sx = 0, sy = 0;
	private Object o = new Object();
	private int count = 0;

	public CharvaTerm gfx = null;
	public keyboard Keyboard = null;
	public boolean userClosed = true;


	public static final int fgShift = 14;
	public static final int bgShift = 18;
	public static final int fgColorMask = (0xf << fgShift);
	public static final int bgColorMask = (0xf << bgShift);
	public static final int bgColorSetMask = 0x00400000;
	public static final int fgColorSetMask = 0x00800000;
	public static final int colorMask = (bgColorSetMask | fgColorSetMask) | bgColorMask | fgColorMask;
	private static final int mask = 0x51fffcbc;
	private char secureChar = ' ';
	private boolean secureCharSet = false;
	private boolean forcedTimeout = false;
	private long timeoutTimer = 0;
	private boolean dataModified = false;

	public char[] blankColumn = null;
	private int[] clearBuffer = null;

	private volatile boolean paused = false;

	private char[][] buffer = null;
	private int[][] attrBuffer = null;
	private boolean[] lineChanged = null;

	private boolean scroll = true;
	private boolean clip = false;
	private int lines = DEFAULT_LINES;
	private int columns = DEFAULT_COLUMNS;

	private int cursorx = 0;
	private int cursory = 0;
	private int curAttributes = 0;
	private int realAttr = 0;
	private int realFG = -1;
	private int realBG = -1;
}
