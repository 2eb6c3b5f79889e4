package com.welbenex.ecs.exec;

/**
 * Base of every COBOL file connector (sequential, relative, indexed, transaction and XML files):
 * the operations a program and its context call on any file, the DD name and ASSIGN alias
 * resolution, and the open-mode record locking tests shared by the subclasses.
 */
public abstract class basicFile implements Cloneable
{
	/** The context of the program owning this file, or null. */
	protected Context context;
	/** The DD name the file was declared with, or null. */
	protected String ddName;
	/** The character set of the record data, or null for the platform's. */
	protected String dataCharset;
	/** Whether an OUTPUT open keeps the existing records (opened as EXTEND). */
	protected boolean forceExtend;

	/** The open mode in force, after {@link #setOpenMode(int)}. */
	private int openMode;

	//------------------------------------------------------------------------------------------------
	// A L I A S E S
	//------------------------------------------------------------------------------------------------

	/**
	 * Looks a name up as a property, a setting or an environment variable, as given, upper case,
	 * and with the prefixes DD_ and dd_. Returns null when none is set.
	 */
	private static String lookupAlias(String name)
	{
		if (name == null || name.length() == 0)
			return null;
		String[] tries = { name, name.toUpperCase(), "DD_" + name, "dd_" + name };
		for (String t : tries)
		{
			String value = System.getProperty(t);
			if (value == null)
			{
				try { value = RuntimeEnvironment.getGlobalParameter(t); }
				catch (RuntimeException e) { value = null; }
			}
			if (value == null)
				value = System.getenv(t);
			if (value != null && value.length() > 0)
				return value;
		}
		return null;
	}

	/** Replaces $NAME and ${NAME} by the value of the alias NAME, leaving unknown names as written. */
	private static String expand(String text)
	{
		if (text == null || text.indexOf('$') < 0)
			return text;
		StringBuilder out = new StringBuilder();
		int i = 0;
		while (i < text.length())
		{
			char c = text.charAt(i);
			if (c != '$' || i + 1 >= text.length())
			{
				out.append(c);
				i++;
				continue;
			}
			int start = i + 1, end;
			boolean braced = text.charAt(start) == '{';
			if (braced)
			{
				end = text.indexOf('}', start);
				if (end < 0) { out.append(text.substring(i)); break; }
			}
			else
			{
				end = start;
				while (end < text.length() && (Character.isLetterOrDigit(text.charAt(end)) || text.charAt(end) == '_'))
					end++;
			}
			String name = text.substring(braced ? start + 1 : start, end);
			String value = lookupAlias(name);
			out.append(value != null ? value : text.substring(i, braced ? end + 1 : end));
			i = braced ? end + 1 : end;
		}
		return out.toString();
	}

	/**
	 * Resolves a DD name to "ddname=dataset" when an alias is set for it (its value with any
	 * $NAME references expanded), or null when there is none.
	 */
	public static String resolveExpandedAlias(String ddName)
	{
		String value = lookupAlias(ddName);
		if (value == null)
			return null;
		return ddName + "=" + expand(value);
	}

	/** The file name an ASSIGN name stands for: its alias when one is set, else the name itself. */
	public String aliasFilename(String name)
	{
		return aliasFilename(name, false);
	}

	/**
	 * The file name an ASSIGN name stands for: its alias when one is set, else the name itself.
	 * With expand, $NAME references in the result are replaced by their aliases too.
	 */
	public String aliasFilename(String name, boolean expand)
	{
		if (name == null)
			return null;
		String value = lookupAlias(name.trim());
		if (value == null)
			value = name;
		return expand ? expand(value) : value;
	}

	//------------------------------------------------------------------------------------------------
	// O P E N   M O D E   A N D   L O C K I N G
	//------------------------------------------------------------------------------------------------

	/** Records the open mode and returns the mode the file is to be opened with. */
	public int setOpenMode(int mode)
	{
		if (forceExtend && (mode & FileConstants.OPEN_MODES) == FileConstants.WRITE)
			mode |= FileConstants.EXTEND;
		openMode = mode;
		return mode;
	}

	/** The open mode recorded by the last open. */
	public int getOpenMode()
	{
		return openMode;
	}

	/** Whether an open mode asks for record locking (manual or automatic). */
	public static boolean locking(int mode)
	{
		return (mode & (FileConstants.OPEN_MANUAL | FileConstants.OPEN_AUTOMATIC)) != 0;
	}

	/** Whether an open mode asks for automatic record locking. */
	public static boolean lockingAutomatic(int mode)
	{
		return (mode & FileConstants.OPEN_AUTOMATIC) != 0;
	}

	/** Whether an open mode asks for manual record locking. */
	public static boolean lockingManual(int mode)
	{
		return (mode & FileConstants.OPEN_MANUAL) != 0;
	}

	/** Whether an open mode keeps several record locks at once (LOCK ON MULTIPLE RECORDS). */
	public static boolean lockingMultiple(int mode)
	{
		return locking(mode) && (mode & FileConstants.OPEN_MULTIPLE) != 0;
	}

	/** Whether an open mode keeps one record lock at a time. */
	public static boolean lockingSingle(int mode)
	{
		return locking(mode) && (mode & FileConstants.OPEN_MULTIPLE) == 0;
	}

	public boolean locking() { return locking(openMode); }
	public boolean lockingAutomatic() { return lockingAutomatic(openMode); }
	public boolean lockingManual() { return lockingManual(openMode); }
	public boolean lockingMultiple() { return lockingMultiple(openMode); }
	public boolean lockingSingle() { return lockingSingle(openMode); }

	//------------------------------------------------------------------------------------------------
	// O P E R A T I O N S
	//------------------------------------------------------------------------------------------------

	public abstract boolean open(int mode);
	public abstract boolean close();
	public abstract boolean read(Variable record);
	public abstract boolean write(Variable record);
	/** Releases every record lock this file holds. */
	public abstract void unlock();
	/** Closes the file if open and forgets its state (run unit end, CANCEL). */
	public abstract void init();
	public abstract String getFilename();
	/** The status code of the last operation, 0 to 99. */
	public abstract int priorError();
	public abstract Numeric getLinageCounter();
	/** The underlying file object, or null. */
	public abstract Object getObject();

	/** The two-digit FILE STATUS of the last operation. */
	public String getFileStatus()
	{
		int code = priorError();
		if (code < 0) code = -code;
		return (code < 10 ? "0" : "") + code;
	}

	/** Logs a warning from a file operation. */
	protected void warning(String function, String message)
	{
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.warning(function + ": " + message);
	}

	/** Advances one line; only print files advance. */
	public boolean advance() { return false; }
	public boolean advance(int lines) { return false; }
	public boolean advance(String mnemonic) { return false; }
	public boolean advancePage() { return false; }
	public boolean advanceTab() { return false; }
	public boolean advanceFormFeed() { return false; }

	/** Transactions: files that keep none accept each step. */
	public boolean begin() { return true; }
	public boolean commit() { return true; }
	public boolean rollback() { return true; }
	public boolean recover() { return true; }

	@Override
	public basicFile clone()
	{
		try { return (basicFile) super.clone(); }
		catch (CloneNotSupportedException e) { return null; }
	}
}
