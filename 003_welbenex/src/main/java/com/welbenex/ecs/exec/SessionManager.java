package com.welbenex.ecs.exec;

import java.util.HashSet;

/**
 * One client session of a {@link RecordServerFile}: the record numbers it has locked and the file
 * change count it last saw.
 */
public class SessionManager {
	/** The open mode the session gave (OPEN_MANUAL, OPEN_AUTOMATIC, OPEN_MULTIPLE bits). */
	final int mode;
	/** The record numbers this session holds. */
	final HashSet<Long> records = new HashSet<Long>();
	/** The file's change count when this session last obtained a lock. */
	long seenChange;

	/**
	 * Created by RecordServerFile.addRecordSession, which sets seenChange; records changes under
	 * that file's lock.
	 */
	SessionManager(int mode) {
		this.mode = mode;
	}

	@Override
	public String toString() {
		return "Session[mode=" + mode + ", locks=" + records + "]";
	}
}
