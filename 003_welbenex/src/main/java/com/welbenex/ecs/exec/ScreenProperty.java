/*
 * Holds the display settings of one screen field and turns them into calls on its
 * java.awt.Component. Terminal attributes are bit flags in properties, with extra positioning, tab
 * and update bits in additionalProperties. Colours, line, column and size are either fixed values
 * or Variables read each time a getter runs, and colour words, packed colour ints and Wang FAC
 * bytes are decoded into the same flags. Named handle properties such as "setFont(%s)" are queued
 * by addProperty, with EARLY_PROPERTIES entries moved to the front, and copied to a group's
 * descendants by setMainProperties, so they must be added before that call. applyHandleProperties
 * then finds each named method on the main Variable's component by reflection and invokes it in
 * queue order.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;
import com.welbenex.ecs.util.String2;

import java.awt.Component;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

public class ScreenProperty extends com.welbenex.term.ScreenProperty {
	// %b=boolean should get translated to Boolean
	// %a=character array should get translated to IDatatype[]
	// %s - String
	
	// These properties are evaluated *before* other positional properties
	// so that positional properties set here in code (i.e. setTop(x, y))
	// override properties set via the control-string.
	// Unless you really know what you are doing, never add to this list.
	private final static String[] EARLY_PROPERTIES = {"setUnsorted(", "setPaged(", "setUpper(", "setLower(", "setFontHandle(", "setFontName(", "setFont(", "setControlFont("};

	/**
	 * These bits belong to the packed colour int read by parseColor, not to properties; the two
	 * layouts differ, e.g. COLOR_BIT_HIGH_INTENSITY 0x1000 sets the highlight bit 0x400 in
	 * properties, while 0x1000 in properties is reverse video.
	 */
	public final static int COLOR_BIT_REVERSE_VIDEO = 0x400;
	public final static int COLOR_BIT_LOW_INTENSITY = 0x800;
	public final static int COLOR_BIT_HIGH_INTENSITY = 0x1000;
	public final static int COLOR_BIT_UNDERLINE = 0x2000;
	public final static int COLOR_BIT_BLINK = 0x4000;
	public final static int COLOR_BIT_PROTECTED = 0x8000;
	public final static int COLOR_BIT_BG_LOW_INTENSITY = 0x10000;
	public final static int COLOR_BIT_BG_HIGH_INTENSITY = 0x20000;

	public final static boolean debugMode = false;

	/**
	 * Parameter-type lists for getDeclaredMethod, chosen by the letter after '%' in a handle
	 * property name; the numeric and boolean ones use the primitive TYPE, so they match setX(int)
	 * or setX(boolean) but not setX(Integer).
	 */
	private static final Class<String>[] templateString = new Class[] { String.class };
	private static final Class<Integer>[] templateInteger = new Class[] { Integer.TYPE };
	private static final Class<Double>[] templateDouble = new Class[] { Double.TYPE };
	private static final Class<Boolean>[] templateBoolean = new Class[] { Boolean.TYPE };
	private static final Class<Long>[] templateLong = new Class[] { Long.TYPE };
	private static final Class<ProcedurePointer>[] templateProcedurePointer = new Class[] { ProcedurePointer.class };
	private static final Class<Variable>[] templateVariable = new Class[] { Variable.class };
	private static final Class<?>[] templateEmpty = new Class[] { };
	private static final Class<IDatatype[]>[] templateArray = new Class[] { IDatatype[].class };

	/**
	 * Attribute flags tested by the is* methods: 0x1 to 0x8000 are terminal attributes, 0x1000000
	 * and above are GUI attributes. parseColor and withControl only OR bits in; only the
	 * constructors, setProperties, setMainProperties and setFAC replace the whole word.
	 */
	private int properties;
	/**
	 * Separate flag word for relative-minus, pixel, no-tab and no-update bits;
	 * withAdditionalProperties replaces it whole rather than OR-ing into it.
	 */
	private int additionalProperties;
	/**
	 * -1 is the starting value and what the plain-number constructors store when both colours are
	 * given as 0; parseColor writes a colour only when its decoded value is 0 or more.
	 */
	private int fg = -1;
	private int bg = -1;
	/**
	 * -1 means no fixed size; isSize is true when this is 0 or more or when sizeSym is set, and
	 * withSize keeps only one of the two.
	 */
	private int size = -1;
	/**
	 * When set, getSize, getColumn, getLine and the colour getters read these Variables on every
	 * call instead of the fixed fields, so the result follows later changes to the variable.
	 */
	private Variable sizeSym;
	private Variable colSym;
	private Variable lineSym;
	private Variable colorSym;
	/**
	 * A single number holding both line and column, split by getLine and getColumn according to
	 * the variable's length; it takes precedence over lineSym, line, colSym and col.
	 */
	private Variable atSym;
	private float line = -1;
	private float col = -1;

	class HandleScreenProperty
	{
		private boolean late;					// parameters are converted when applied
		String methodName;
		Method method;
		Object[] params;
		/**
		 * Filled in by applyHandleProperties from the letter after '%' in methodName, and read
		 * there to choose how late parameters are converted.
		 */
		char type;
		
		@Override
		public boolean equals(Object o)
		{
			if (o instanceof HandleScreenProperty)
			{
				return methodName.equals(((HandleScreenProperty)o).methodName);
			}
			
			return false;
		}
		
		@Override
		public String toString()
		{
			return "HandleScreenProperty [name='" + methodName + "', lateBound=" + late + ", type=" + type + ", m=" + method + ", params=" + params + "]";
		}

		public String toDebugString()
		{
			StringBuilder sb = new StringBuilder();
			sb.append("HandleScreenProperty [");

			sb.append("methodName=");
			sb.append(methodName);

			sb.append(". late=");
			sb.append(late);

			sb.append(". type=");
			sb.append(type);

			sb.append(". Method m=");
			sb.append(method);

			sb.append(". Object[] params=");
	        // deepToString prints the contents of the parameter array, where toString above shows
	        // only the array's identity.
	        String paramsString = Arrays.deepToString(params);
			sb.append(paramsString);

			sb.append("]");

			String result = sb.toString();

			return result;
		}
		
		/**
		 * Only the name, parameter array and late flag are carried over; method stays null and
		 * type '\0', so applyHandleProperties looks the method up again for the copy, and both
		 * copies share one params array.
		 */
		public HandleScreenProperty(HandleScreenProperty copy)
		{
			this.late = copy.late;
			this.methodName = copy.methodName;
			this.params = copy.params;
		}
		
		public HandleScreenProperty(String name, Object[] params)
		{
			this.methodName = name;
			this.params = params;
		}
		
		public HandleScreenProperty(String name, Object[] params, boolean late)
		{
			this.methodName = name;
			this.params = params;
			this.late = late;
		}
		
		public String getName()
		{
			return methodName;
		}
	}
	
	/**
	 * Null until the first addProperty; the order of this list is the order in which
	 * applyHandleProperties invokes the methods.
	 */
	private Vector<HandleScreenProperty> handleScreenProperties;

	private Variable mainVariable;
	
	private String defaultValue;
	private char prompt;
	
	/**
	 * Leaves properties 0, fg, bg and size -1, and line and column -1 unless set later.
	 */
	public ScreenProperty()
	{
	}
	
	public ScreenProperty(int flags, int foreground, int background, float line, float column)
	{
		// Both colours 0 is taken as "no colour given": (flags, 0, 0, 5, 10) stores fg = bg = -1,
		// while (flags, 0, 1, 5, 10) keeps black on blue.
		if (foreground == 0 && background == 0)
		{
			foreground = -1;
			background = -1;
		}
		
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.line = line;
		this.col = column;
	}
	
	public ScreenProperty(int flags, int foreground, int background)
	{
		if (foreground == 0 && background == 0)
		{
			foreground = -1;
			background = -1;
		}
		
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.line = 1;
		this.col = 1;
	}
	
	public ScreenProperty(int flags, int foreground, int background, int line, int column)
	{
		this(flags, foreground, background, (float)line, (float)column);
	}
	
	public ScreenProperty(int flags, int foreground, int background, Numeric line, int column)
	{
		this(flags, foreground, background, line, (float)column);

	}
	
	/**
	 * A Numeric position is kept as the Variable lineSym and read when getLine runs; these
	 * constructors store the colours as given, without mapping 0 and 0 to -1.
	 */
	public ScreenProperty(int flags, int foreground, int background, Numeric line, float column)
	{
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.lineSym = line;
		this.col = column;
	}
	
	public ScreenProperty(int flags, int foreground, int background, int line, Numeric column)
	{
		this(flags, foreground, background, (float)line, column);
	}
	
	public ScreenProperty(int flags, int foreground, int background, float line, Numeric column)
	{
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.line = line;
		this.colSym = column;
	}
	
	public ScreenProperty(int flags, int foreground, int background, Numeric line, Numeric column) 
	{
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.lineSym = line;
		this.colSym = column;
	}
	
	public ScreenProperty(int flags, int foreground, int background, int line, int column, int prompt)
	{
		this(flags, foreground, background, (float)line, (float)column, prompt);
	}
	
	/**
	 * The prompt int is narrowed to a char, keeping its low 16 bits.
	 */
	public ScreenProperty(int flags, int foreground, int background, float line, float column, int prompt)
	{
		this.prompt = (char)prompt;

		if (foreground == 0 && background == 0)
		{
			foreground = -1;
			background = -1;
		}
		
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.line = line;
		this.col = column;
	}
	
	public ScreenProperty(int flags, int foreground, int background, Numeric line, int column, int prompt)
	{
		this(flags, foreground, background, line, (float)column, prompt);
	}
	
	public ScreenProperty(int flags, int foreground, int background, Numeric line, float column, int prompt)
	{
		this.prompt = (char)prompt;
		
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.lineSym = line;
		this.col = column;
	}
	
	public ScreenProperty(int flags, int foreground, int background, int line, Numeric column, int prompt)
	{
		this(flags, foreground, background, (float)line, column, prompt);
	}
	
	public ScreenProperty(int flags, int foreground, int background, float line, Numeric column, int prompt)
	{
		this.prompt = (char) prompt;
		
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.line = line;
		this.colSym = column;
	}
	
	public ScreenProperty(int flags, int foreground, int background, Numeric line, Numeric column, int prompt) 
	{
		this.prompt = (char) prompt;
		
		this.properties = flags;
		this.fg = foreground;
		this.bg = background;
		this.lineSym = line;
		this.colSym = column;
	}
	
	public final boolean isBlankScreen() {
		// Each of these tests a single bit of properties; the bit values match those set by the
		// with* methods and by parseColor, withControl and setFAC.
		return !((properties & 0x1) == 0);
	}

	public final boolean isBlankLine() {
		return !((properties & 0x2) == 0);
	}

	public final boolean isAuto() {
		return !((properties & 0x4) == 0);
	}

	public final boolean isSecure() {
		return !((properties & 0x8) == 0);
	}

	public final boolean isRequired() {
		return !((properties & 0x10) == 0);
	}

	public final boolean isFull() {
		return !((properties & 0x20) == 0);
	}

	public final boolean isBell() {
		return !((properties & 0x40) == 0);
	}

	public final boolean isBlink() {
		return !((properties & 0x80) == 0);
	}

	public final boolean isEraseEOL() {
		return !((properties & 0x100) == 0);
	}

	public final boolean isEraseEOS() {
		return !((properties & 0x200) == 0);
	}

	public final boolean isHighlight() {
		return !((properties & 0x400) == 0);
	}

	public final boolean isLowlight() {
		return !((properties & 0x800) == 0);
	}

	public final boolean isReverseVideo() {
		return !((properties & 0x1000) == 0);
	}

	public final boolean isUnderline() {
		return !((properties & 0x2000) == 0);
	}

	public final boolean isLineRelative() {
		return !((properties & 0x4000) == 0);
	}

	public final boolean isColumnRelative() {
		return !((properties & 0x8000) == 0);
	}

	/**
	 * Re-decodes colorSym on every call, so a colour variable changed after withColor is seen
	 * here; its attribute bits are also OR-ed into properties each time.
	 */
	public final int getForegroundColor() {
		parseColor();
		return fg;
	}

	public final int getBackgroundColor() {
		parseColor();
		return bg;
	}

	// GUI
	
	public final boolean isGrid() {
		// GUI flags share the properties word with the terminal flags, at bits 0x1000000 and
		// above.
		return !((properties & 0x10000000) == 0);
	}
	
	public final boolean isLeftline() {
		return !((properties & 0x40000000) == 0);
	}

	public final boolean isOverline() {
		return !((properties & 0x1000000) == 0);
	}
	
	public final boolean isSpaceFill() {
		return !((properties & 0x2000000) == 0);
	}
	
	public final boolean isZeroFill() {
		return !((properties & 0x4000000) == 0);
	}
	
	public final boolean isPosition() {
		return !((properties & 0x8000000) == 0);
	}

	public final char getPrompt() {
		return prompt;
	}
	
	public String getDefaultValue() {
		return defaultValue;
	}

	public boolean isSize() {
		return sizeSym != null || size >= 0;
	}
	
	public int getSize() {
		// Read from sizeSym when one is set, otherwise the fixed size, which is -1 if none was
		// given.
		return sizeSym != null ? sizeSym.toInt() : size;
	}

	public final void setForegroundColor(int fg) {
		// Clearing colorSym stops a later getForegroundColor from decoding the colour variable
		// again and overwriting the value set here.
		colorSym = null;
		this.fg = fg;
	}

	public final void setBackgroundColor(int bg) {
		colorSym = null;
		this.bg = bg;
	}

	public final boolean isLineRelativeMinus() {
		// These four read additionalProperties; 0x8 and 0x4 mark negative relative moves, 0x20 and
		// 0x10 a line or column given in pixels.
		return !((additionalProperties & 0x8) == 0);
	}

	public final boolean isColumnRelativeMinus() {
		return !((additionalProperties & 0x4) == 0);
	}

	public final boolean isLineInPixels() {
		return !((additionalProperties & 0x20) == 0);
	}

	public final boolean isColumnInPixels() {
		return !((additionalProperties & 0x10) == 0);
	}

	public final float getLine() 
	{
		// With atSym set, the line is the leading digits and the column the trailing ones, the
		// split chosen by the variable's length; a length outside 1 to 8 falls through to lineSym
		// or line.
		if (atSym != null) {
			switch (atSym.length()) {
			case 1:
			case 2:
				return atSym.toInt() / 10;
			case 3:
			case 4:
				return atSym.toInt() / 100;
			case 5:
			case 6:
				return atSym.toInt() / 1000;
			case 7:
			case 8:
				return atSym.toInt() / 10000;
			}
		}
		
		return lineSym != null ? lineSym.toFloat() : line;
	}

	public final float getColumn() {
		if (atSym != null) {
			switch (atSym.length()) {
			case 1:
			case 2:
				// Remainder by the same power of ten as getLine: 1205 with length 4 gives column
				// 5, and 35 with length 2 gives column 5.
				return atSym.toInt() % 10;
			case 3:
			case 4:
				return atSym.toInt() % 100;
			case 5:
			case 6:
				return atSym.toInt() % 1000;
			case 7:
			case 8:
				return atSym.toInt() % 10000;
			}
		}
		
		return colSym != null ? colSym.toFloat() : col;
	}
	
	public final void setLine(int line)
	{
		setLine((float)line);
	}
	
	public final void setLine(float line) 
	{
		// When the line comes from a variable, the new value is moved into that variable and the
		// fixed field is zeroed, so getLine, which prefers lineSym, returns the new line; a set
		// atSym still takes precedence.
		if (lineSym != null) {
			lineSym.move(line);
			this.line = 0;
		}
		else
			this.line = line;
	}
	
	public final void setColumn(int column)
	{
		setColumn((float)column);
	}
	
	public final void setColumn(float column) {
		// Same as setLine: a bound column variable receives the value and col is zeroed.
		if (colSym != null) {
			colSym.move(column);
			this.col = 0;
		}
		else
			this.col = column;
	}

	/**
	 * Each with* method ORs one bit into properties and returns this, so calls can be chained; no
	 * bit is ever cleared this way.
	 */
	public final ScreenProperty withBlankScreen() {
		properties |= 0x1;
		return this;
	}

	public final ScreenProperty withBlankLine() {
		properties |= 0x2;
		return this;
	}

	public final ScreenProperty withAuto() {
		properties |= 0x4;
		return this;
	}

	public final ScreenProperty withSecure() {
		properties |= 0x8;
		return this;
	}

	public final ScreenProperty withRequired() {
		properties |= 0x10;
		return this;
	}

	public final ScreenProperty withFull() {
		properties |= 0x20;
		return this;
	}

	public final ScreenProperty withBell() {
		properties |= 0x40;
		return this;
	}

	public final ScreenProperty withBlink() {
		properties |= 0x80;
		return this;
	}

	public final ScreenProperty withEraseEOL() {
		properties |= 0x100;
		return this;
	}

	public final ScreenProperty withEraseEOS() {
		properties |= 0x200;
		return this;
	}

	public final ScreenProperty withHighlight() {
		properties |= 0x400;
		return this;
	}

	public final ScreenProperty withLowlight() {
		properties |= 0x800;
		return this;
	}

	public final ScreenProperty withReverseVideo() {
		properties |= 0x1000;
		return this;
	}

	public final ScreenProperty withUnderline() {
		properties |= 0x2000;
		return this;
	}
	
	public final ScreenProperty withLineRelative() {
		properties |= 0x4000;
		return this;
	}
	
	public final ScreenProperty withColumnRelative() {
		properties |= 0x8000;
		return this;
	}

	public final ScreenProperty withForegroundColor(int fg) {
		// Unlike setForegroundColor this leaves colorSym in place, so a colour variable set by
		// withColor still wins when the colour is read.
		this.fg = fg;
		return this;
	}

	public final ScreenProperty withBackgroundColor(int bg) {
		this.bg = bg;
		return this;
	}

	// GUI
	
	public final ScreenProperty withGrid() {
		properties |= 0x10000000;
		return this;
	}
	
	public final ScreenProperty withLeftline() {
		properties |= 0x40000000;
		return this;
	}
	
	public final ScreenProperty withOverline() {
		properties |= 0x1000000;
		return this;
	}

	public final ScreenProperty withSpaceFill() {
		properties |= 0x2000000;
		return this;
	}
	
	public final ScreenProperty withZeroFill() {
		properties |= 0x4000000;
		return this;
	}
	
	public final ScreenProperty withSize(int size) {
		// A fixed size and a size variable exclude each other: setting one clears the other.
		this.size = size;
		sizeSym = null;
		return this;
	}
	
	public final ScreenProperty withSize(Variable size) {
		sizeSym = size;
		this.size = -1;
		return this;
	}
	
	public final ScreenProperty withColor(Variable color)
	{
		// Only stored; decoding happens in getForegroundColor and getBackgroundColor, which read
		// the variable's current value each time.
		colorSym = color;
		return this;
	}
	
	public final ScreenProperty withColor(int color)
	{
		// Decoded at once: the attribute bits go into properties and the colour fields are set,
		// e.g. 101 gives background 2 and foreground 4.
		parseColor(color);
		return this;
	}
	
	public final ScreenProperty withDefault(String def)
	{
		defaultValue = def;
		return this;
	}
	
	public final ScreenProperty withDefault(Variable def)
	{
		// Takes the variable's text now, so later changes to the variable do not alter the
		// default.
		defaultValue = def.toText();
		return this;
	}
	
	public final ScreenProperty withControl(Variable v)
	{
		String controlString = v.toString();
		return withControl(controlString);
	}
	
	public final ScreenProperty withControl(String controlString)
	{
		// Lower-cased, with commas turned into spaces and split on runs of whitespace:
		// "Foreground-Color Red, Reverse" becomes foreground-color, red, reverse, which sets
		// foreground 4 and the reverse-video bit.
		String[] controls = controlString.toLowerCase().replaceAll(",", " ").split("\\s+");
		int count = controls.length;
		
		for(int i = 0;i < count;i ++)
		{
			if(controls[i].equals("foreground-color")) 
			{
				// Colour numbers are black 0, blue 1, green 2, cyan 3, red 4, magenta 5, yellow or
				// brown 6 and white 7; an unknown name leaves the colour unchanged, and the colour
				// word is then visited as a token of its own and matches nothing.
				if(controls[i + 1].equals("black")) 
				{
					setForegroundColor(0);
				} 
				else 
					if(controls[i + 1].equals("blue")) 
					{
						setForegroundColor(1);
					} 
					else 
						if(controls[i + 1].equals("green")) 
						{
							setForegroundColor(2);
						} 
						else 
							if(controls[i + 1].equals("cyan")) 
							{
								setForegroundColor(3);
							} 
							else 
								if(controls[i + 1].equals("red")) 
								{
									setForegroundColor(4);
								} 
								else 
									if(controls[i + 1].equals("magenta")) 
									{
										setForegroundColor(5);
									} 
									else 
										if(controls[i + 1].equals("yellow")) 
										{
											setForegroundColor(6);
										} 
										else
											if(controls[i + 1].equals("brown")) 
											{
												setForegroundColor(6);
											} 
											else
												if(controls[i + 1].equals("white")) 
												{
													setForegroundColor(7);
												}
			} 
			else 
				if(controls[i].equals("background-color")) 
				{
					if(controls[i + 1].equals("black")) 
					{
						setBackgroundColor(0);
					} 
					else 
						if(controls[i + 1].equals("blue")) 
						{
							setBackgroundColor(1);
						} 
						else 
							if(controls[i + 1].equals("green")) 
							{
								setBackgroundColor(2);
							} 
							else 
								if(controls[i + 1].equals("cyan")) 
								{
									setBackgroundColor(3);
								} 
								else 
									if(controls[i + 1].equals("red")) 
									{
										setBackgroundColor(4);
									} 
									else 
										if(controls[i + 1].equals("magenta")) 
										{
											setBackgroundColor(5);
										} 
										else 
											if(controls[i + 1].equals("yellow")) 
											{
												setBackgroundColor(6);
											} 
											else
												if(controls[i + 1].equals("brown")) 
												{
													setBackgroundColor(6);
												} 
												else
													if(controls[i + 1].equals("white")) 
													{
														setBackgroundColor(7);
													} 
				} 
				else if (controls[i].equals("high") || controls[i].equals("highlight") || controls[i].equals("bright") || controls[i].equals("bold"))
				{
					properties |= 0x400;
				}	
				else if (controls[i].equals("low") || controls[i].equals("lowlight") || controls[i].equals("dim"))
				{
					properties |= 0x800;
				}	
				else if (controls[i].equals("underline"))
				{
					properties |= 0x2000;
				}	
				else if (controls[i].equals("reverse"))
				{
					properties |= 0x1000;
				}
		}

		return this;
	}
	
	private void parseColor() 
	{
		// Does nothing without a colour variable, so colours set by number are returned as stored.
		if (colorSym != null)
			parseColor(colorSym.toInt());
	}
	
	// The low 10 bits hold (background + 1) * 32 + (foreground + 1); higher bits are attributes.
	private void parseColor(int color) 
	{
		// The colour value lives in the low 10 bits; the attribute bits above them are mapped one
		// by one into properties, which uses different bit positions.
		int colorBits = color & 0x3ff;
		
		if ((color & COLOR_BIT_LOW_INTENSITY) != 0)
			properties |= 0x800;
		if ((color & COLOR_BIT_HIGH_INTENSITY) != 0)
			properties |= 0x400;
		if ((color & COLOR_BIT_REVERSE_VIDEO) != 0)
			properties |= 0x1000;
		if ((color & COLOR_BIT_UNDERLINE) != 0)
			properties |= 0x2000;
		if ((color & COLOR_BIT_BLINK) != 0)
			properties |= 0x80;
		// Example: (2 + 1) * 32 + (4 + 1) = 101 gives 101 / 32 - 1 = 2 for background and 101 % 32
		// - 1 = 4 for foreground; a 0 in either part gives -1, which leaves that colour as it was.
		int background = colorBits / 32 - 1;
		int foreground = (colorBits % 32) - 1;
		if (background >= 0)
			bg = background & 0xf;
		if (foreground >= 0)
			fg = foreground & 0xf;
	}
	
	public final ScreenProperty withAdditionalProperties(int value) 
	{
		this.additionalProperties = value;
		return this;
	}

	public final int getAdditionalProperties() 
	{
		return this.additionalProperties;
	}

	public final int getProperties() 
	{
		return this.properties;
	}

	/**
	 * Replaces every flag at once and returns the new word; setFAC relies on this to drop the
	 * previous attributes.
	 */
	public final int setProperties(int properties) 
	{
		this.properties = properties;
		return this.properties;
	}

	public final boolean isNoUpdate()
	{
		// No-update is bit 0x40 of additionalProperties and no-tab bit 0x2; isUpdate is simply its
		// negation.
		return (additionalProperties & 0x40) != 0;	
	}
	
	public final boolean isUpdate()
	{
		return !(isNoUpdate());	
	}
	
	public final boolean isNoTab()
	{
		return (additionalProperties & 0x2) != 0;	
	}
	
	public Variable getMainVariable()
	{
		return this.mainVariable;
	}

	/**
	 * Overwrites all flags and both colours, then passes this to IO.setProperty before recording
	 * mainVariable, which applyHandleProperties later needs to reach the component.
	 */
	public ScreenProperty setMainProperties(Variable mainVariable, int properties, int fg, int bg)
	{
		this.properties = properties;
		this.fg = fg;
		this.bg = bg;

		IO.setProperty(mainVariable, this);
		
		this.mainVariable = mainVariable;
		
		// a group passes its handle properties on to its descendants
		if (mainVariable.getChild() != null)
		{
			// Descendants receive only the handle properties registered by now; ones added after
			// this call stay on this object alone.
			if (handleScreenProperties != null)
			{
				setMainGroupProperties(mainVariable);
			}
		}

		return this;
	}
	
	/**
	 * Leaves mainVariable and the handle-property queue untouched.
	 */
	public ScreenProperty setMainProperties(int properties, int fg, int bg)
	{
		this.properties = properties;
		this.fg = fg;
		this.bg = bg;
		
		return this;
	}
	
	public ScreenProperty withLine(int line)
	{
		// Sets only the fixed line; a lineSym or atSym set earlier is still read first by getLine.
		this.line = line;
		return this;
	}

	public ScreenProperty withLine(double line)
	{
		this.line = (float)line;
		return this;
	}

	public ScreenProperty withLine(Variable line)
	{
		this.lineSym = line;
		return this;
	}
	
	public ScreenProperty withAt(int value, int size)
	{
		switch (size) {
		case 1:
		case 2:
			this.withLine(value / 10);
			this.withColumn(value % 10);
			break;
		case 3:
		case 4:
			this.withLine(value / 100);
			this.withColumn(value % 100);
			break;
		case 5:
		case 6:
			this.withLine(value / 1000);
			this.withColumn(value % 1000);
			break;
		case 7:
		case 8:
			this.withLine(value / 10000);
			this.withColumn(value % 10000);
			break;
		}
		
		return this;
	}
	
	public ScreenProperty withAt(double value, int size)
	{
		return withAt((int)value, size);
	}
	
	public ScreenProperty withAt(Variable v, int size)
	{
		// The size argument is ignored here; getLine and getColumn use the variable's own length
		// when they split it.
		this.atSym = v;
		return this;
	}
	
	public ScreenProperty withColumn(int column)
	{
		this.col = column;
		return this;
	}

	public ScreenProperty withColumn(double column)
	{
		this.col = (float)column;
		return this;
	}

	public ScreenProperty withColumn(Variable column)
	{
		this.colSym = column;
		return this;
	}
	
	public ScreenProperty withPrompt(int ch)
	{
		prompt = (char)ch;
		return this;
	}
	
	public ScreenProperty withPrompt(char ch)
	{
		prompt = ch;
		return this;
	}

	public ScreenProperty withPrompt(double ch)
	{
		prompt = (char)(int)ch;
		return this;
	}

	public ScreenProperty withPrompt(Variable ch)
	{
		// Goes through the String overload, so the prompt is the first character of the variable's
		// text, or unchanged if that text is empty.
		return withPrompt(ch.toString());
	}
	
	public ScreenProperty withPrompt(Numeric ch)
	{
		return withPrompt(ch.toInt());
	}
	
	public ScreenProperty withPrompt(String ch)
	{
		// A null or empty string leaves the prompt as it was.
		if (ch != null && ch.length() > 0)
			return withPrompt(ch.charAt(0));
		return this;
	}

	// the lower-cased character following '%' in the property name, or '\0'
	private char propertyType(String propertyName)
	{
		// For "setFont(%s)" this gives 's', and "%I" gives 'i'; a name ending in '%' makes charAt
		// throw, which the catch turns into '\0'.
		try
		{
			if (propertyName == null)
				return '\0';
			
			int index = propertyName.indexOf('%');
			if (index < 0)
				return '\0';
			
			return Character.toLowerCase(propertyName.charAt(index + 1));
		}
		catch (Exception e)
		{
    		if (LogSetup.IS_LOGGING_INFO)
    		{
    			LogSetup.LOGGER.info("catch(Exception e). ");
    			e.printStackTrace();
    		}
		}
		
		return '\0';
	}
	
	/**
	 * Variable, Index and Object arguments are stored unconverted and marked late, so
	 * applyHandleProperties reads their value only when it applies them.
	 */
	public void addProperty(String name, Variable value) {
		registerLateProperty(name, new Variable[] {value});
	}
	
	public void addProperty(String name, Index value) {
		registerLateProperty(name, new Index[] {value});
	}
	
	public void addProperty(String name, Object value) {
		registerLateProperty(name, new Object[] {value});
	}
	
	public void addProperty(String name, int columns, int length) {
		registerLateProperty(name, new Object[] {columns, length});
	}
	
	public void addProperty(String name, boolean allowed) {
		// A boolean becomes 1 or 0 for the numeric and string types; there is no %p case here, so
		// such a name goes to the default with no parameters.
		switch (propertyType(name))
		{
			case 'b':
				registerProperty(name, new Boolean[] {new Boolean(allowed)});
				break;
		
			case 'd':
				registerProperty(name, new Double[] {new Double(allowed ? 1 : 0)});
				break;
		
			case 'i':
				registerProperty(name, new Integer[] {new Integer(allowed ? 1 : 0)});
				break;
		
			case 'l':
				registerProperty(name, new Long[] {new Long(allowed ? 1 : 0)});
				break;
		
			case 's':
				registerProperty(name, new String[] {allowed ? "1" : "0"});
				break;
		
			case 'v':
				registerProperty(name, new Numeric[] {allowed ? new Numeric(1) : new Numeric()});
				break;
				
			default:
				registerProperty(name, null); // no params..
				break;
		}
	}
	
	public void addProperty(String name, byte value) {
		switch (propertyType(name))
		{
			case 'b':
				registerProperty(name, new Boolean[] {new Boolean(value != 0)});
				break;
		
			case 'd':
				registerProperty(name, new Double[] {new Double(value)});
				break;
		
			case 'i':
				registerProperty(name, new Integer[] {new Integer(value)});
				break;
		
			case 'l':
				registerProperty(name, new Long[] {new Long(value)});
				break;
		
			// Kept late as an Integer; applyHandleProperties accepts only a ProcedurePointer for
			// %p, throws for anything else, and its per-property catch logs this, so the entry is
			// skipped while the rest still run.
			case 'p':
				// add Procedure Pointer to parameters to be 'filtered'
				registerLateProperty(name, new Integer[] {new Integer(value)});
				break;
				
			case 's':
				registerProperty(name, new String[] {String.valueOf(value)});
				break;
		
			case 'v':
				registerProperty(name, new Numeric[] {new Numeric(value)});
				break;
				
			default:
				registerProperty(name, null); // no params..
				break;
		}
	}
	
	public void addProperty(String name, short value) {
		switch (propertyType(name))
		{
			case 'b':
				// %b
				registerProperty(name, new Boolean[] {new Boolean(value != 0)});
				break;
				
			case 'd':
				// %d 
				registerProperty(name, new Double[] {new Double(value)});
				break;
				
			case 'i':
				// %i
				registerProperty(name, new Integer[] {new Integer(value)});
				break;
				
			case 'l':
				// %l
				registerProperty(name, new Long[] {new Long(value)});
				break;
				
			case 'p':
				// add Procedure Pointer to parameters to be 'filtered'
				registerLateProperty(name, new Integer[] {new Integer(value)});
				break;
				
			case 's':
				// %s
				registerProperty(name, new String[] {String.valueOf(value)});
				break;
				
			case 'v':
				// %v 
				registerProperty(name, new Numeric[] {new Numeric(value)});
				break;
				
			default:
				registerProperty(name, null); // no params..
				break;
		}
	}

	public void addProperty(String name, int value) {
		// Converted now into the type named by the letter, e.g. "setRows(%i)" with 3 gives Integer
		// 3 and "setText(%s)" gives "3"; an unknown letter or no '%' registers the name with no
		// parameters.
		switch (propertyType(name))
		{
			case 'b':
				// %b
				registerProperty(name, new Boolean[] {new Boolean(value != 0 ? true : false)});
				break;
				
			case 'd':
				// %d 
				registerProperty(name, new Double[] {new Double(value)});
				break;
				
			case 'i':
				// %i
				registerProperty(name, new Integer[] {new Integer(value)});
				break;
				
			case 'l':
				// %l
				registerProperty(name, new Long[] {new Long(value)});
				break;
				
			case 'p':
				// add Procedure Pointer to parameters to be 'filtered'
				registerLateProperty(name, new Integer[] {new Integer(value)});
				break;
				
			case 's':
				// %s
				registerProperty(name, new String[] {String.valueOf(value)});
				break;
				
			case 'v':
				// %v 
				registerProperty(name, new Numeric[] {new Numeric(value)});
				break;
				
			default:
				registerProperty(name, null); // no params..
				break;
		}
	}
	
	public void addProperty(String name, long value) {
		switch (propertyType(name))
		{
			case 'b':
				// %b
				registerProperty(name, new Boolean[] {new Boolean(value != 0)});
				break;
				
			case 'd':
				// %d 
				registerProperty(name, new Double[] {new Double(value)});
				break;
				
			case 'i':
				// %i
				registerProperty(name, new Integer[] {new Integer((int)value)});
				break;
				
			case 'l':
				// %l
				registerProperty(name, new Long[] {new Long(value)});
				break;
				
			case 'p':
				// add Procedure Pointer to parameters to be 'filtered'
				registerLateProperty(name, new Integer[] {new Integer((int)value)});
				break;
				
			case 's':
				// %s
				registerProperty(name, new String[] {String.valueOf(value)});
				break;
				
			case 'v':
				// %v 
				registerProperty(name, new Numeric[] {new Numeric(value)});
				break;
				
			default:
				registerProperty(name, null); // no params..
				break;
		}
	}
	
	public void addProperty(String name, float value) {
		switch (propertyType(name))
		{
			case 'b':
				// %b
				registerProperty(name, new Boolean[] {new Boolean(value != 0)});
				break;
				
			case 'd':
				// %d 
				registerProperty(name, new Double[] {new Double(value)});
				break;
				
			case 'i':
				// %i
				registerProperty(name, new Integer[] {new Integer((int) value)});
				break;
				
			case 'l':
				// %l
				registerProperty(name, new Long[] {new Long((long) value)});
				break;
					
			case 's':
				registerProperty(name, new String[] {String.valueOf(value)});
				break;
				
			case 'v':
				// %v 
				registerProperty(name, new Comp1[] {new Comp1(value)});
				break;
				
			default:
				registerProperty(name, null); // no params..
				break;
		}
	}
	
	public void addProperty(String name, double value) {
		switch (propertyType(name))
		{
			case 'b':
				// %b
				registerProperty(name, new Boolean[] {new Boolean(value != 0)});
				break;
				
			case 'd':
				// %d 
				registerProperty(name, new Double[] {new Double(value)});
				break;
				
			case 'i':
				// %i
				registerProperty(name, new Integer[] {new Integer((int) value)});
				break;
				
			case 'l':
				// %l
				registerProperty(name, new Long[] {new Long((long) value)});
				break;
					
			case 's':
				registerProperty(name, new String[] {String.valueOf(value)});
				break;
				
			case 'v':
				// %v 
				registerProperty(name, new Comp2[] {new Comp2(value)});
				break;
				
			default:
				registerProperty(name, null); // no params..
				break;
		}
	}
	
	public void addProperty(String name, String parameter) {
		String value = null;
		char propertyType = propertyType(name);
		switch (propertyType)
		{
			// Both %a and %v wrap the string in a new Variable; for %a, applyHandleProperties sees
			// a late-free Variable parameter and passes the array as given.
			case 'a':
				registerProperty(name, new Variable[] {new Variable(parameter)});
				break;
				
			case 'b':
				// %b
				boolean newValue = false;
				try
				{
					if (parameter != null && parameter.length() > 0)
					{
						value = parameter.trim();
						// Only the first non-blank character is checked for T or F, so "true",
						// "Yes" and "1" differ: "true" gives true, "Yes" fails to parse and stays
						// false, and "1" gives true.
						switch (value.charAt(0))
						{
							case 'T':
							case 't':
								newValue = true;
								break;
	
							case 'F':
							case 'f':
								break;
							
							default:
								newValue = Integer.parseInt(value) != 0;
								break;
						}
					}
				}
				catch (Exception e)
				{
		    		if (LogSetup.IS_LOGGING_INFO)
		    		{
		    			LogSetup.LOGGER.info("catch(Exception e). ");
		    			e.printStackTrace();
		    		}
				}
					
				registerProperty(name, new Boolean[] {new Boolean(newValue)});
				break;
				
			case 'd':
				// %d 
				registerProperty(name, new Double[] {new Double(parameter)});
				break;
				
			case 'i':
				// %i
				Integer integerParameter = null;
				
				try
				{
					// Surrounding spaces are trimmed, so " 12 " gives 12; a null or unparsable
					// string falls back to 0.
					integerParameter = new Integer(parameter.trim());
				}
				catch (Exception e)
				{
					integerParameter = new Integer(0);
		    		if (LogSetup.IS_LOGGING_INFO)
		    		{
		    			LogSetup.LOGGER.info("catch(Exception e). ");
		    			e.printStackTrace();
		    		}
				}
					
				registerProperty(name, new Integer[] {integerParameter});
				break;
				
			case 'l':
				// %l
				Long longParameter = null;
					
				try
				{
					longParameter = new Long(parameter.trim());
				}
				catch (Exception e)
				{
					longParameter = new Long(0);
		    		if (LogSetup.IS_LOGGING_INFO)
		    		{
		    			LogSetup.LOGGER.info("catch(Exception e). ");
		    			e.printStackTrace();
		    		}
				}
					
				registerProperty(name, new Long[] {longParameter});
				break;
					
			case 's':
				// %s
				registerProperty(name, new String[] {parameter});
				break;
				
			case 'v':
				registerProperty(name, new Variable[] {new Variable(parameter)});
				break;
				
			default:
				registerProperty(name, null); // no params..
				break;
		}
	}

	public void addProperty(String name) {
		// Only a lower-case "%b" is recognised here, and it always passes true; any other name is
		// registered without parameters.
		if (name.indexOf("%b") >= 0)
			registerProperty(name, new Boolean[] {new Boolean(true)});
		else
			registerProperty(name, null); // no params..
	}
	
	private void registerProperty(String name, Object[] arguments) {
		// Created lazily, so a property that never had anything added keeps a null list and
		// applyHandleProperties returns at once.
		if (handleScreenProperties == null)
		{
			handleScreenProperties = new Vector<HandleScreenProperty>();
		}
		
		HandleScreenProperty elem = new HandleScreenProperty(name, arguments);
		// Early names go to the front one by one, so among themselves they end up in reverse
		// order: adding setUpper then setFont leaves setFont first, then setUpper, then all other
		// properties in the order they were added.
		for (int i = 0; i < EARLY_PROPERTIES.length; i++)
			if (name.startsWith(EARLY_PROPERTIES[i])) {
				handleScreenProperties.insertElementAt(elem, 0);
				return;
			}

		handleScreenProperties.addElement(elem);
	}
	
	private void registerLateProperty(String name, Object[] arguments) {
		if (handleScreenProperties == null)
		{
			handleScreenProperties = new Vector<HandleScreenProperty>();
		}
		
		// Same placement rules as registerProperty; the only difference is the late flag, which
		// defers conversion of the arguments until they are applied.
		HandleScreenProperty elem = new HandleScreenProperty(name, arguments, true);
		for (int i = 0; i < EARLY_PROPERTIES.length; i++)
			if (name.startsWith(EARLY_PROPERTIES[i])) {
				handleScreenProperties.insertElementAt(elem, 0);
				return;
			}

		handleScreenProperties.addElement(elem);
	}

	// Add parent properties on to all descendants.
	private final void setMainGroupProperties(Variable v) {
		// The loop walks the children through getChild and getSibling; for each child with a
		// non-null IO.getProperty result it adds every parent entry whose name the child does not
		// already have.
		if (handleScreenProperties == null) {
			return;
		}

		// The parent's list size is read once, which stays valid because entries are only added to
		// the children's lists.
		int handleLength = handleScreenProperties.size();
		
		for (v = v.getChild(); v != null; v = v.getSibling())
		{
			ScreenProperty other = IO.getProperty(v);
			if (other != null)
			{
				Vector<HandleScreenProperty> otherVector = other.handleScreenProperties;
				if (otherVector == null)
					otherVector = other.handleScreenProperties = new Vector<HandleScreenProperty>();
				boolean found = false;
				// Size taken before adding, so entries added here are not re-searched; names in
				// the parent list are distinct only if added that way.
				int otherVectorSize = otherVector.size();
				for (int i = 0; i < handleLength; i++) {
					found = false;
					HandleScreenProperty element = handleScreenProperties.elementAt(i);
					for (int j = 0; j < otherVectorSize; j++) {
						// The same HandleScreenProperty object is added, not a copy, so the child
						// shares its params and the method resolved on it later.
						if (element.equals(otherVector.elementAt(j))) {
							found = true;
							break;
						}
					}
					if (!found) {
						found = false;
						for (int j = 0; j < EARLY_PROPERTIES.length; j++)
							if (element.getName().startsWith(EARLY_PROPERTIES[j])) {
								found = true;
								break;
							}
						if (!found) {
							otherVector.addElement(element);
						}
						else {
							otherVector.insertElementAt(element, 0);
						}
					}
				}
			}
			
			// This hands the child to the recursive call, which then starts from the child's own
			// first child, so the grandchild and its siblings are given the properties too.
			if (v.getChild() != null) {
				setMainGroupProperties(v);
			}
		}
	}

	private void applyHandlePropertiesToGroup(Variable v)
	{
		// A group forwards the call to each child in turn; only leaves receive entries.
		if (v.getChild() != null)
		{
			Variable child = v.getChild();
			do
			{
				applyHandlePropertiesToGroup(child);
				child = child.getSibling();
			}
			while (child != null);
			
			return;
		}
		else
		{
			ScreenProperty prop = IO.getProperty(v);
			// A leaf that has no list of its own gets nothing.
			if (prop.handleScreenProperties == null)
				return;
		
			int size = handleScreenProperties.size();
			for (int i = 0; i < size; i++) {
				try {
					HandleScreenProperty property = handleScreenProperties.elementAt(i);
					// Each copy is inserted at index 0, so the parent's entries end up in reverse
					// order and ahead of the leaf's own entries.
					prop.handleScreenProperties.insertElementAt(new HandleScreenProperty(property), 0);
				}
				catch (Throwable t)
				{
					if (LogSetup.IS_LOGGING_INFO)
					{
						LogSetup.LOGGER.info("catch(Throwable t). ");
						t.printStackTrace();
					}
				}
			}
		}
	}

	public void applyHandleProperties()
	{
		if (handleScreenProperties == null)
			return;
		
		try
		{
			Component mainComponent = null;
			try
			{
				// Fails when mainVariable is unset or has no handle; the exception is logged and
				// nothing is applied.
				mainComponent = mainVariable.getHandle().getComponent();
			}
			catch (Throwable formMainComponent)
			{
				if (LogSetup.IS_LOGGING_INFO)
				{
					LogSetup.LOGGER.info("catch(Throwable formMainComponent). ");
					formMainComponent.printStackTrace();
				}
					
				return;
			}
				
			int len = handleScreenProperties.size();
			for (int i = 0; i < len; i++) {
				try {
					HandleScreenProperty property = handleScreenProperties.elementAt(i);
					String str = null;
					
					if (LogSetup.IS_LOGGING)
					{
						str = String2.makeDisplayable("1. property=" + property.toDebugString() + ". ");
						LogSetup.LOGGER.finest(str);
					}

					// The method is looked up once and kept on the entry, so later calls skip the
					// reflection search.
					if (property.method == null) {
						try 
						{
							String name = property.methodName;
							// "setFont(%s)" splits into the method name "setFont" and the text
							// "%s)" whose letter after '%' chooses the parameter types.
							int parametersIndex = name.indexOf('(');
							if (parametersIndex >= 0) {
								String parameters = name.substring(parametersIndex + 1);
								name = name.substring(0, parametersIndex);
								
								int typeIndex = parameters.indexOf('%');
								// Without a '%' the index is -1 and charAt(0) reads the first
								// parameter character, e.g. ')' for "setVisible()", which selects
								// the empty template.
								char ch = parameters.charAt(typeIndex + 1);
								property.type = Character.toLowerCase(ch);
								
								// setFrom is called with a Variable rather than a String so that
								// the variable's identity is kept.
								if ("setFrom".equals(name) && property.type == 's')
								{
									property.type = 'v';
									ch = 'v';
								}
								
								Class<?>[] method = null;
								switch (ch) {
								case 's':
									method = ScreenProperty.templateString;
									break;
								case 'i':
									method = ScreenProperty.templateInteger;
									break;
								case 'd':
									method = ScreenProperty.templateDouble;
									break;
								case 'b':
									method = ScreenProperty.templateBoolean;
									break;
								case 'l':
									method = ScreenProperty.templateLong;
									break;
								case 'p':
									method = templateProcedurePointer;
									break;
								case 'v':
									method = templateVariable;
									break;
								case 'a':
									method = templateArray;
									break;
								default:
									method = ScreenProperty.templateEmpty;
								}
								
								// search the component's class and its superclasses for the method
								Class<?> tryClass = mainComponent.getClass();
								// Starts at the component's own class and moves to each superclass
								// until a match is found or Object has been searched; if none is
								// found the method stays null and the entry is skipped.
								while (property.method == null) {
									try {
										property.method = tryClass.getDeclaredMethod(name, method);
									}
									catch (Throwable t)
									{
										if (LogSetup.IS_LOGGING_INFO)
										{
											LogSetup.LOGGER.info("catch(Throwable t). t=" + t + ". ");
										}
									}
									
									if (property.method != null)
										break;
									
									tryClass = tryClass.getSuperclass();
									if (tryClass == null)
										break;
								}
							}
						}
						catch (Throwable t2)
						{
							if (LogSetup.IS_LOGGING_INFO)
							{
								LogSetup.LOGGER.info("catch(Throwable t2). ");
								t2.printStackTrace();
							}
						}
					}
					if (property.method != null) {
						Object[] params = property.params;
						// Late arguments are converted now: a Variable or Index is read for its
						// current int, long, double or boolean value; for 'b', 'l', 'd' and 'i'
						// any other argument type leaves a null parameter.
						if (property.late) {
							Object[] vParams = null;
							switch (property.type) {
							case 'v':
								vParams = new Object[1];
								// A non-Variable argument is turned into a new Variable from its
								// toString text; a Variable is passed as it is.
								if (!(params[0] instanceof Variable)) {
									vParams[0] = new Variable(params[0].toString());
								}
								else
								{
									vParams[0] = params[0];
								}
							
								break;
							case 's':
								vParams = new Object[1];
								vParams[0] = String.valueOf(params[0]);
								break;
							case 'b':
								vParams = new Object[1];
								if (params[0] instanceof Variable) {
									vParams[0] = new Boolean(((Variable)params[0]).toInt() != 0);
								}
								else if (params[0] instanceof Index) {
									vParams[0] = new Boolean(((Index)params[0]).toInt() != 0);
								}
								
								break;
							case 'l':
								vParams = new Object[1];
								if (params[0] instanceof Variable) {
									vParams[0] = new Long(((Variable)params[0]).toLong());
								}
								else if (params[0] instanceof Index) {
									vParams[0] = new Long(((Index)params[0]).toInt());
								}
							
								break;
							case 'd':
								vParams = new Object[1];
								if (params[0] instanceof Variable) {
									vParams[0] = new Double(((Variable)params[0]).toDouble());
								}
								else if (params[0] instanceof Index) {
									vParams[0] = new Double(((Index)params[0]).toInt());
								}
							
								break;
							case 'i':
								vParams = new Object[1];
								if (params[0] instanceof Variable) {
									vParams[0] = new Integer(((Variable)params[0]).toInt());
								}
								else if (params[0] instanceof Index) {
									vParams[0] = new Integer(((Index)params[0]).toInt());
								}
							
								break;
							case 'p':
								if (params[0] instanceof ProcedurePointer) {
									vParams = new Object[1];
									vParams[0] = params[0];
								}
								else {
									throw new RuntimeException("Old Procedure Pointer Style Used.  Recompile to resolve.");
								}
							
								break;
							case 'a':
								vParams = new Object[1];
								// An array is passed on directly; an IDatatype is passed as its
								// element array, matching the IDatatype[] template.
								if (params[0] instanceof Object[]) {
									vParams[0] = params[0];
								}
								else if (params[0] instanceof IDatatype) {
									vParams[0] = ((IDatatype) params[0]).getElements();
								}
							
								break;
							default:
								// Types without a conversion here are invoked with no arguments.
								vParams = new Object[0];
							}
						
							params = vParams;
						}
						try {
							str = null;
							if (LogSetup.IS_LOGGING)
							{
								str = String2.makeDisplayable("2. property=<" + property.toDebugString() +  ">. property.m=<" + property.method.getName() + ">. mainComponent=<" + mainComponent + ">. params=" + Arrays.toString(params) + ".");
								LogSetup.LOGGER.finer(str);
							}
							
							// Non-late entries pass the array built by addProperty, e.g. Integer[]
							// {3} for setRows(int); a null array invokes a method without
							// parameters.
							property.method.invoke(mainComponent, params);
						}
						catch (Throwable invocationException)
						{
							if (LogSetup.IS_LOGGING_INFO)
							{
								LogSetup.LOGGER.info("catch(Throwable invocationException). ");
								invocationException.printStackTrace();
							}
						}
					}
				}
				catch (Throwable masterPropertyCatch)
				{
					if (LogSetup.IS_LOGGING_INFO)
					{
						LogSetup.LOGGER.info("catch(Throwable masterPropertyCatch). ");
						masterPropertyCatch.printStackTrace();
					}
				}
			}
		}
		catch (Throwable masterAllCatch)
		{
			if (LogSetup.IS_LOGGING_INFO)
			{
				LogSetup.LOGGER.info("catch(Throwable masterAllCatch). ");
				masterAllCatch.printStackTrace();
			}
		}
	}

	// WANG SUPPORT
	public static final int WANG_FAC = 0x80;
	public static final int WANG_UL = 0x20;					// Underline
	public static final int WANG_PRO = 0x4;					// Protected
	public static final int WANG_NUM = 0x2;					// Force NUM
	public static final int WANG_UPR = 0x1;					// Force UPR
	/**
	 * WANG_SU is WANG_FL and WANG_LO together, so the two bits set gives one mode, and only one of
	 * them gives blink or low intensity; WANG_BELL spans 0x80, 0x40 and 0x20.
	 */
	public static final int WANG_SU = 0x18;
	public static final int WANG_FL = 0x10;
	public static final int WANG_LO = 0x8;					// Lower intensity 
	public static final int WANG_HI = 0x0;					// Higher intensity 
	public static final int WANG_BELL = 0xe0;				// BELL

	public void setFAC(int fac)
	{
		// A byte without the 0x80 FAC bit is ignored and the current properties are kept.
		if ((fac & WANG_FAC) != WANG_FAC)
			return;
		
		int synkronixProperties = 0;
		
		if ((fac & WANG_UL) == WANG_UL)
			synkronixProperties |= 0x2000;
		
		// SU is tested first because it contains both the FL and LO bits; e.g. 0x98 sets the
		// secure bit 0x8, 0x90 blink, 0x88 lowlight, and 0x80 alone gives highlight.
		if ((fac & WANG_SU) == WANG_SU)
			synkronixProperties |= 0x8;
		else if ((fac & WANG_FL) == WANG_FL)
			synkronixProperties |= 0x80;
		else if ((fac & WANG_LO) == WANG_LO)
			synkronixProperties |= 0x800;
		else
			synkronixProperties |= 0x400;
		
		// The test needs all three of 0x80, 0x40 and 0x20, so the bell flag is set only when the
		// underline bit is also present: 0xE0 gives underline and bell.
		if ((fac & WANG_BELL) == WANG_BELL)
			synkronixProperties |= 0x40;
		
		// Replaces all earlier flags, including colour attributes and any GUI bits, with those
		// decoded from the FAC.
		setProperties(synkronixProperties);
	}
	
	public void setFAC(char fac)
	{
		setFAC((int)fac);
	}
	
	public void setFAC(String fac)
	{
		if (fac != null && fac.length() > 0)
			setFAC(fac.charAt(0));
	}
	
	public int getFAC()
	{
		// Inverse of setFAC: secure maps back to 0x18, blink to 0x10, lowlight to 0x8, otherwise
		// high intensity, which adds no bit; secure alone round-trips through 0x98 back to 0x8.
		int synkronixProperties = getProperties();
		int wang = WANG_FAC;
		
		if ((synkronixProperties & 0x2000) == 0x2000)
			wang |= WANG_UL;
		
		if ((synkronixProperties & 0x8) == 0x8)
			wang |= WANG_SU;
		else if ((synkronixProperties & 0x80) == 0x80)
			wang |= WANG_FL;
		else if ((synkronixProperties & 0x800) == 0x800)
			wang |= WANG_LO;
		else
			wang |= WANG_HI;
		
		if ((synkronixProperties & 0x40) == 0x40)
			wang |= WANG_BELL;
		
		return wang;
	}
}
