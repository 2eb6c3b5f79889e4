package com.welbenex.ecs.exec;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Byte-range read and write locks of one file handle, shared by the threads using it. A write
 * lock is refused (-1) while another thread holds an overlapping lock, a read lock while another
 * thread holds an overlapping write lock. Each granted lock returns a handle that unlocks it.
 */
public class lockManager {
	private static final class Range {
		final long start, end;
		final boolean write;
		/**
		 * The owner is the thread that asked for the lock.
		 */
		final Thread owner = Thread.currentThread();

		Range(long start, int length, boolean write) {
			this.start = start;
			// A zero or negative length locks one byte: start 100, length 0 covers byte 100 only.
			this.end = start + Math.max(length, 1);
			this.write = write;
		}

		boolean overlaps(long s, long e) {
			// Ranges are half-open: [0,10) and [10,20) do not overlap.
			return start < e && s < end;
		}
	}

	private final HashMap<Integer, Range> ranges = new HashMap<Integer, Range>();
	private int next = 1;

	private synchronized int lock(long start, int length, boolean write) {
		Range r = new Range(start, length, write);
		if (conflicts(r))
			return -1;
		// Handles start at 1, so -1 never names a granted lock.
		int handle = next++;
		ranges.put(handle, r);
		return handle;
	}

	private boolean conflicts(Range r) {
		for (Range o : ranges.values())
			if (o.owner != r.owner && o.overlaps(r.start, r.end) && (r.write || o.write))
				return true;
		return false;
	}

	private synchronized void unlock(long start, int length, boolean write) {
		long end = start + Math.max(length, 1);
		for (Iterator<Map.Entry<Integer, Range>> i = ranges.entrySet().iterator(); i.hasNext();) {
			Range o = i.next().getValue();
			// Only the caller's own lock with the exact same range and kind, and only one of them:
			// a range locked twice needs two unlocks.
			if (o.write == write && o.start == start && o.end == end && o.owner == Thread.currentThread()) {
				i.remove();
				break;
			}
		}
	}

	private synchronized void unlock(int handle) {
		// Removes by handle whatever thread owns it; an unknown handle changes nothing.
		ranges.remove(handle);
	}

	public int readLock(long start, int length) {
		return lock(start, length, false);
	}

	public void readUnlock(long start, int length) {
		unlock(start, length, false);
	}

	public void readUnlock(int handle) {
		unlock(handle);
	}

	public int writeLock(long start, int length) {
		return lock(start, length, true);
	}

	public void writeUnlock(long start, int length) {
		unlock(start, length, true);
	}

	public void writeUnlock(int handle) {
		unlock(handle);
	}
}
