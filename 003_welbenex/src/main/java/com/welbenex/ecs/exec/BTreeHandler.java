package com.welbenex.ecs.exec;

/**
 *	Base for handlers that drive a bTree
 **/

abstract public class BTreeHandler
{
	public static final boolean debugMode = false;
	
	private static final void debug(String msg)
	{
		System.out.println("BTreeHandler: " + msg);
	}

	/**
	 * Created by init; every navigation method delegates to it and fails if init was not called
	 * first.
	 */
	protected bTree tree = null;
	
	// The following are used to support seek_prev, seek_last, start.
	protected comparableByteArray savedKey = null;
	/**
	 * Together with savedKey, identifies one entry among duplicates of the same key so
	 * restoreCurrentLocation can return to it.
	 */
	protected Object   savedLocation = null;
	
	// if there is no current record
	protected boolean cursorIsUndefined = false;
	
	// Set where restoreCurrentLocation(int) leaves the cursor before the first entry, so that a
	// save there keeps that place rather than an undefined cursor.
	protected boolean cursorIsBeforeFirst = false;
	
	// The entry a browse in the given direction reads after the saved one, kept by
	// saveCurrentLocation(int); null when the saved entry is the last that way.
	protected comparableByteArray aheadKey = null;
	protected Object   aheadLocation = null;
	
	/* The maximum key size. */  
	protected int maxKeySize = -1;

	protected Object rootLocation = null;
	
	
	protected boolean allowsDuplicates   = false;
	
	
	abstract bTreeNode getBTreeNode(comparableByteArray keys);
	abstract bTreeNode getBTreeNode(comparableByteArray keys, Object data);
	abstract int compareLocation(Object loc0, Object loc1, boolean allowDuplicates);
	

	protected void warning(String funcName, String msg)
	{
		if (LogSetup.IS_LOGGING)
		{
			LogSetup.LOGGER.warning("BTreeHandler." + funcName + ": " + msg);
		}
	}
	
	int init(comparableByteArray keyTemplate, int maxKeySize, 
		boolean allowsDuplicates, boolean cacheReadOnly)
	{
		this.maxKeySize = maxKeySize;

		this.allowsDuplicates = allowsDuplicates;
		// A fresh node from the template becomes the root of a new tree, and its location is
		// remembered as the root.
		bTreeNode btn = getBTreeNode(keyTemplate);
		tree = new bTree(btn, getBTreeType(), allowsDuplicates,
			cacheReadOnly);
		rootLocation = btn.getLocation();

		return 0;
	}

	int init(comparableByteArray keyTemplate, int maxKeySize, Object rootLocation, 
		boolean allowsDuplicates, boolean cacheReadOnly)
	{
		this.maxKeySize = maxKeySize;
		
		this.allowsDuplicates = allowsDuplicates;
		
		// Swap the nibbles of each packed decimal byte in the key template
		if ((keyTemplate instanceof PackedDecimalP))
		{
			int pos = ((PackedDecimalP) keyTemplate).getAddress();
			int itemsize = ((PackedDecimalP) keyTemplate).itemSize;
			for (int i = pos; i < pos + itemsize; i++)
			{
				((PackedDecimalP)keyTemplate).getMemory().setByte(i,(byte)(((((PackedDecimalP)keyTemplate).getMemory().getByte(i)& 0xff) << 4 ) |
					((((PackedDecimalP)keyTemplate).getMemory().getByte(i)& 0xff) >> 4)) );
			}
		}
		bTreeNode btn = getBTreeNode(keyTemplate, rootLocation);
		tree = new bTree(btn, getBTreeType(), allowsDuplicates,
			cacheReadOnly);
		this.rootLocation = rootLocation;
		
		return 0;
	}
	
	void updateRootLocation(Object loc)
	{
		rootLocation = loc;
		tree.setRootLocation(loc);
	}
		
	int getBTreeType()
	{
		return 0;
	}
	
	long getTreeHeight()
	{
		return tree.getHeight();
	}
	
	int getBTreeOrder()
	{
		return 5;
	}
	
	int getMaximumKeySize()
	{
		return maxKeySize;
	}
	
	Object getRootLocation()
	{
		return rootLocation;
	}
	
	void flushCache()
	{
		tree.flushCache();
	}
	
	void seekToBeginning()
	{
		tree.seekToBeginning();
	}
	
	boolean seekPrevious()
	{
		return tree.seekToPrevious();
	}
	
	boolean seekNext()
	{
		return tree.seekToNext();
	}
	
	long seekToNextNonDuplicateKey(comparableByteArray key)
	{
		return tree.seekToNextNonDuplicateKey(key);
	}

	int seekToEnd()
	{
		tree.seekToEnd();
		return 0;
	}
	
	/**
	 * Modes follow the key relation: 0 exact, 1 at or after, 2 strictly after, -1 at or before, -2
	 * strictly before. Returns -23 when no record qualifies, else 0.
	 */
	int    seek(int mode, comparableByteArray currentKey)
	{ 
		boolean foundKey = tree.seekToKey(currentKey);
		if (mode == 0)
		{
			if (!foundKey) 
			{
				warning("seek", "invalid key, random record missing");
				return -23; 
			}
		}
		else if (mode == 2)
		{
			// For a strictly-greater search, a found key must be skipped along with all its
			// duplicates.
			if (foundKey) tree.seekToNextNonDuplicateKey(currentKey);
			
			// normalise positions
			if (tree.isAtEnd()) 
			{
				warning("seek", "invalid key, random record missing");
				return -23; 
			}
		}
		else if (mode == 1)
		{
			// normalise positions
			if (tree.isAtEnd())
			{
				warning("seek", "invalid key, random record missing");
				return -23; 
			}
		}
		else if (mode == -2)
		{
			// Always steps back, since even an exact match must not be returned for a
			// strictly-less search.
			tree.seekToPrevious();
			if (tree.isAtBeginning()) 
			{
				warning("seek", "invalid key, random record missing");
				return -23; 
			}
		}
		else if (mode == -1)
		{
			// An exact match already satisfies at-or-before; step back only when the key is
			// absent.
			if (!foundKey)
			{
				tree.seekToPrevious();
				if (tree.isAtBeginning()) 
				{
					warning("seek", "invalid key, random record missing");
					return -23; 
				}
			}
		}
		
		return 0;
	}
	
	byte[] getNextData()
	{ 
		return (byte[])tree.getNextData();
	}
	
	byte[] getCurrentData()
	{ 
		return (byte[])tree.getData();
	}
	
	byte[] getData(comparableByteArray key)
	{ 
		return (byte[]) tree.getData(key);
	}
	
	boolean isNextKeyDuplicate()
	{ 
		return tree.isNextKeyDuplicate();
	}
	
	boolean  isAtEnd(comparableByteArray key)
	{
		return tree.isAtEnd(key);
	}
	
	boolean  isAtEnd()
	{
		return tree.isAtEnd();
	}
	
	boolean  isAtBeginning()
	{
		return tree.isAtBeginning();
	}
	
	boolean  isNextAtEnd()
	{
		return tree.isNextAtEnd();
	}
	
	boolean  isPreviousAtBeginning()
	{
		return tree.isPreviousAtBeginning();
	}
	
	boolean findKey(comparableByteArray currentKey)
	{
		boolean res = tree.seekToKey(currentKey);
		
		return res;
	}
	
	Object getCurrentLocation()
	{
		return tree.getCurrentNodeDataLocation();
	}
	
	/**
	 * Records key and location so the position can be recovered after the tree changes; a null key
	 * with the cursor defined means the cursor was at the end.
	 */
	void saveCurrentLocation()
	{
		if (tree.getCursorPosition() < 0)
		{
			savedKey = null;
			// the cursor position is undefined, unless it was left before the first entry
			cursorIsUndefined = !cursorIsBeforeFirst;
			return;
		}
		
		cursorIsUndefined = cursorIsBeforeFirst = false;
		
		if (tree.isAtEnd()) 
		{
			savedKey = null; 
			return;
		}
		
		savedKey     = tree.getCurrentKey();
		savedLocation = getCurrentLocation();
	}
	
	void restoreCurrentLocation()
	{
		if (savedKey == null) 
		{
			if (cursorIsUndefined) 
			{
				return;
			}
			if (cursorIsBeforeFirst)
			{
				seekToBeginning();
				seekPrevious();
				return;
			}
			tree.seekToEnd();
			return;
		}
		
		// If the saved key no longer exists, the cursor is left on the entry just before where it
		// would sort.
		if (!findKey(savedKey)) 
		{
			seekPrevious();
			return;
		}
		
		// walk the duplicates of the saved key until the saved location is reached
		Object cLoc = getCurrentLocation();
		while (true)
		{
			// Compared with duplicates allowed so that only the exact location ends the walk;
			// without a saved location the first duplicate is kept.
			if (savedLocation != null && compareLocation(cLoc, savedLocation, true) == 0) break;
			if (!seekNext()) 
			{
				return;
			}
			
			Variable nKey = (Variable) tree.getCurrentKey();
			if (nKey == null)
			{
				seekPrevious();
				return;
			}
			
			// Walking past the last duplicate of the saved key steps back onto it and stops.
			if (savedKey.compare(nKey, true) != 0)
			{
				seekPrevious();
				return;
			}
			
			cLoc = getCurrentLocation();
			if (cLoc == null) break;
		}
	}
	
	/**
	 * As saveCurrentLocation, and also keeps the entry a browse in the direction (below zero
	 * backwards) reads after the saved one.
	 */
	void saveCurrentLocation(int direction)
	{
		saveCurrentLocation();
		aheadKey = null;
		if (savedKey == null)
			return;
		if ((direction < 0 ? seekPrevious() : seekNext()) && !isAtEnd())
		{
			aheadKey = tree.getCurrentKey();
			aheadLocation = getCurrentLocation();
		}
		restoreCurrentLocation();
	}
	
	/**
	 * As restoreCurrentLocation; where the saved entry is gone (deleted, or rewritten to another
	 * key), the cursor goes just before the entry kept ahead of it (after it backwards), so a
	 * browse in the direction reads that entry next. Returns whether the cursor is left on the
	 * saved entry (which follows its record to a new location, see setDataForKey).
	 */
	boolean restoreCurrentLocation(int direction)
	{
		restoreCurrentLocation();
		// tested first: getCurrentKey would move a cursor left before the first entry onto it
		if (savedKey == null)
			return true;
		comparableByteArray key = tree.getCurrentKey();
		if (key != null && savedKey.compare(key, true) == 0
				&& compareLocation(getCurrentLocation(), savedLocation, true) == 0)
			return true;
		if (aheadKey != null)
			align(aheadKey, aheadLocation);
		else if (direction < 0)
		{
			// the saved entry was the first: backwards the browse ends there
			seekToBeginning();
			return false;
		}
		else
			seekToEnd();
		if (direction < 0)
			seekNext();
		else
			cursorIsBeforeFirst = !seekPrevious();
		return false;
	}
	
	/**
	 * Positions the cursor on the entry whose key and location both match, scanning forward
	 * through duplicates; returns -23 if it is not found.
	 */
	int align(comparableByteArray currentKey, Object location)
	{
		if (!findKey(currentKey))
		{
			warning("align", "invalid key, random record missing");
			return -23; 
		}
		
		Object cLoc = getCurrentLocation();
		while (compareLocation(cLoc, location, false) != 0)
		{
			if (!seekNext()) 
			{
				warning("align", "invalid key, random record missing");
				return -23; 
			}
			
			Variable nKey = (Variable) tree.getCurrentKey();
			
			if (nKey == null)
			{
				warning("align", "invalid key, random record missing");
				return -23; 
			}
			
			if (currentKey.compare(nKey, true) != 0)
			{
				warning("align", "invalid key, random record missing");
				return -23; 
			}
			
			cLoc = getCurrentLocation();
		}
		
		return 0;
	}
	
	int insertKey(comparableByteArray currentKey, Object location)
	{ 
		boolean result = tree.addKey(currentKey, location);
		if (!result) 
		{
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.warning("BTreeHandler Error: could not add key");
			warning("insertKey", "could not add key");
			return -30; 
		}
		
		// Inserting may split the root, so the cached root location is refreshed after every
		// successful change.
		rootLocation = tree.getRootLocation();
		return 0;
	}
	
	int insertKeyAtCursor(comparableByteArray currentKey, Object location, long counterValue)
	{
		boolean result = tree.addKeyAtCursor(currentKey, location, counterValue);
		if (!result) 
		{
			if (LogSetup.IS_LOGGING) LogSetup.LOGGER.warning("BTreeHandler Error: could not add key at cursor");
			warning("insertKeyAtCursor", "could not add key");
			return -30; 
		}
		
		rootLocation = tree.getRootLocation();
		return 0;
	}
	
	int deleteKey(comparableByteArray currentKey, Object location)
	{
		// Deletion works on the cursor, so the exact key/location entry must be aligned first.
		int returnCode = align(currentKey, location);
		if (returnCode != 0) return returnCode;
		
		boolean result = tree.deleteCurrentKey();
		if (!result) 
		{
			warning("deleteKey", "invalid key, random record missing");
			return -23; 
		}
		
		rootLocation = tree.getRootLocation();
		return 0;
	}
	
	int setDataForKey(comparableByteArray currentKey, Object currentLocation, Object newLocation)
	{
		int returnCode = align(currentKey, currentLocation);
		if (returnCode != 0) return returnCode;
		
		boolean result = tree.setCurrentNodeDataLocation(newLocation);
		if (!result) 
		{
			warning("setDataForKey", "invalid key, random record missing");
			return -23; 
		}
		// a saved position on the entry stays on it
		if (savedLocation != null && compareLocation(savedLocation, currentLocation, true) == 0)
			savedLocation = newLocation;
		
		return 0;
	}
	
	void outputTree()
	{
		tree.outputTree();
	}

	
	public long getNumberOfSplits() 
	{
		return tree.getNumberOfSplits();
	}
	
	
	public long getNumberOfRedistributes() 
	{
		return tree.getNumberOfRedistributes();
	}
	

}
