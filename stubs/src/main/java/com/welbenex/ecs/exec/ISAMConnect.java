package com.welbenex.ecs.exec;

/**
 * Stand-in (stubs/) for the native ISAM library connector that ISAMIndexedFile calls (protocols
 * ISAM, CISAM, DISAM). The library cannot be had here; this connector keeps the files on the
 * local disk through {@link IsamEngine}.
 */
public class ISAMConnect extends IsamEngine {
	/** Checks the declaration; 1, or 0 with errno 17 when it has no keys. */
	public int i_init(Variable masterRecord, Variable[] keyArray, int[] keyLength, boolean[] keyDuplicates,
			int[] keyOffsets, int numberOfKeys) {
		errno = (masterRecord == null || numberOfKeys <= 0) ? 17 : 0;
		return errno == 0 ? 1 : 0;
	}

	public int i_begin(IFilePtr fp) {
		errno = 0;
		return 1;
	}

	public int i_commit(IFilePtr fp, int mode) {
		errno = 0;
		return 1;
	}

	/**
	 * Nothing is undone; every change is already saved.
	 */
	public int i_rollback(IFilePtr fp, int mode) {
		errno = 0;
		return 1;
	}
}
