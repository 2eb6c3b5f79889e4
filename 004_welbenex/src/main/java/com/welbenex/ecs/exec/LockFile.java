package com.welbenex.ecs.exec;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Hashtable;

/**
 * File sharing (SHARING WITH ALL OTHERS / NO OTHERS / READ ONLY) between the opens of a file:
 * inside this process through a table of the holders of each file, and between processes
 * through an operating-system lock on the open handle (exclusive for NO OTHERS on a writable
 * handle, shared otherwise). A refused share throws {@link LockedFileException}; a missing file
 * gives null.
 */
public class LockFile {
	private static final int ALL_OTHERS = 0, NO_OTHERS = 1, READ_ONLY = 2;

	private static final class Holder {
		final Object handle;
		final int kind;
		final FileLock lock;

		Holder(Object handle, int kind, FileLock lock) {
			this.handle = handle;
			this.kind = kind;
			this.lock = lock;
		}
	}

	private static final Hashtable<String, ArrayList<Holder>> holders = new Hashtable<String, ArrayList<Holder>>();

	/** Whether the sharing lock is held on the open handle (LOCKWHILEOPEN, on unless set false). */
	public static boolean isLockWhileOpen() {
		String value = RuntimeEnvironment.getGlobalParameter("LOCKWHILEOPEN");
		return value == null || !(value.equalsIgnoreCase("false") || value.equalsIgnoreCase("no")
				|| value.equalsIgnoreCase("off") || value.equals("0"));
	}

	/** Maps an OPEN ... WITH LOCK request onto the exclusive open bit; other bits pass unchanged. */
	public static int transformOpenMode(int mode) {
		if ((mode & FileConstants.LOCK) != 0)
			mode |= FileConstants.OPEN_EXCLUSIVE;
		return mode;
	}

	private static String key(String filename) {
		try {
			return new File(filename).getCanonicalPath();
		} catch (IOException e) {
			return new File(filename).getAbsolutePath();
		}
	}

	private static synchronized String share(RandomAccessFile raf, String filename, int kind)
			throws LockedFileException {
		if (filename == null || !new File(filename).exists())
			return null;
		String key = key(filename);
		ArrayList<Holder> list = holders.get(key);
		if (list != null)
			for (Holder h : list)
				if (h.handle != raf || raf == null)
					if (kind == NO_OTHERS || h.kind == NO_OTHERS)
						throw new LockedFileException(filename);
		FileLock lock = null;
		if (raf != null) {
			FileChannel channel = raf.getChannel();
			boolean exclusive = kind == NO_OTHERS, refused = false;
			try {
				lock = channel.tryLock(0L, Long.MAX_VALUE, !exclusive);
				refused = lock == null;
			} catch (java.nio.channels.NonWritableChannelException e) {
				try {
					lock = channel.tryLock(0L, Long.MAX_VALUE, true);
					refused = lock == null;
				} catch (Exception x) {
					lock = null;
				}
			} catch (java.nio.channels.NonReadableChannelException e) {
				lock = null;
			} catch (java.nio.channels.OverlappingFileLockException e) {
				lock = null;
			} catch (IOException e) {
				lock = null;
			}
			if (refused)
				throw new LockedFileException(filename);
		}
		if (list == null)
			holders.put(key, list = new ArrayList<Holder>());
		list.add(new Holder(raf, kind, lock));
		return filename;
	}

	public static String sharingAllOthers(RandomAccessFile raf, String filename, int options)
			throws LockedFileException {
		return share(raf, filename, ALL_OTHERS);
	}

	public static String sharingNoOthers(RandomAccessFile raf, String filename, int options)
			throws LockedFileException {
		return share(raf, filename, NO_OTHERS);
	}

	public static String sharingReadOnly(RandomAccessFile raf, String filename, int options)
			throws LockedFileException {
		return share(raf, filename, READ_ONLY);
	}

	/** Releases the share held through a handle (or, for a null handle, one share taken by name). */
	public static synchronized void releaseSharing(RandomAccessFile raf, String filename) {
		if (filename == null)
			return;
		String key = key(filename);
		ArrayList<Holder> list = holders.get(key);
		if (list == null)
			return;
		// a handle that took no share of its own (LOCKWHILEOPEN off) releases the one taken by name
		boolean held = false;
		for (Holder h : list)
			held |= h.handle == raf;
		for (int i = 0; i < list.size(); i++) {
			Holder h = list.get(i);
			if (h.handle == raf || (!held && h.handle == null)) {
				list.remove(i);
				try {
					if (h.lock != null && h.lock.isValid())
						h.lock.release();
				} catch (IOException e) {
				}
				break;
			}
		}
		if (list.isEmpty())
			holders.remove(key);
	}
}
