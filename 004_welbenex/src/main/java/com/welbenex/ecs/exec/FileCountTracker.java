package com.welbenex.ecs.exec;

import java.io.RandomAccessFile;

/** One file handle shared by several opens of the same name, with the count of its users. */
public class FileCountTracker {
	private final Object handle;
	/**
	 * The count starts at 1 for the open that created the tracker.
	 */
	private int count = 1;

	public FileCountTracker(RandomAccessFile raf) {
		handle = raf;
	}

	public FileCountTracker(idxFile file) {
		handle = file;
	}

	public synchronized void incCount() {
		count++;
	}

	/** Drops one user; true when none is left. */
	public synchronized boolean decCount() {
		// true means the count reached 0 and the handle has no user left.
		return --count <= 0;
	}

	public synchronized int getCount() {
		return count;
	}

	public RandomAccessFile getRandomAccessFile() {
		// Calling the wrong getter for the kind of handle given throws ClassCastException.
		return (RandomAccessFile) handle;
	}

	public idxFile getIdxFile() {
		return (idxFile) handle;
	}
}
