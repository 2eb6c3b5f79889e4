package com.welbenex.ecs.exec;

/**
 * Stand-in (stubs/) for the client of a remote ISAM and program server that AConnectIndexedFile
 * and Context call (protocol ACON). The server cannot be had here: files are kept on the local
 * disk through {@link IsamEngine}, and no remote programs are known.
 */
public class AConnect extends IsamEngine {
	/** The connection serving a file name; here always a local one. */
	public static AConnect getConnectionUsingFilename(Context context, String filename) {
		return new AConnect();
	}

	/** A program on the remote server; none is served here, so null (not found). */
	public static ICallableProgramGiving getProgramByName(Context context, String name) {
		return null;
	}

	public int i_init() {
		errno = 0;
		return 1;
	}

	public int i_begin() {
		errno = 0;
		return 1;
	}

	public int i_commit(int mode) {
		errno = 0;
		return 1;
	}

	/**
	 * Nothing is undone here; every change is already on disk.
	 */
	public int i_rollback(int mode) {
		errno = 0;
		return 1;
	}
}
