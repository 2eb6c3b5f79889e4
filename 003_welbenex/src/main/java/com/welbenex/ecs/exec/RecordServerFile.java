package com.welbenex.ecs.exec;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The record locks of one file name, shared by every session that opened it (through the
 * {@link RecordServer} or, without a server, inside one process). A record is held by at most one
 * session; the exclusive lock is held by at most one session, and only while no record is locked.
 */
public class RecordServerFile {
	private final String filename;
	/** Record number to the session holding it. */
	private final HashMap<Long, SessionManager> owners = new HashMap<Long, SessionManager>();
	/** Record number to the file change count when another session last locked it. */
	private final HashMap<Long, Long> changed = new HashMap<Long, Long>();
	private final HashSet<SessionManager> sessions = new HashSet<SessionManager>();
	private boolean exclusive;
	private long changeCount;

	public RecordServerFile(String filename) {
		this.filename = filename;
	}

	public synchronized SessionManager addRecordSession(int mode) {
		SessionManager session = new SessionManager(mode);
		// A new session starts as having seen every change so far.
		session.seenChange = changeCount;
		sessions.add(session);
		return session;
	}

	public synchronized void removeSession(SessionManager session) {
		if (session == null)
			return;
		// Dropping a session releases its records before waiters are woken.
		unlockSession(session);
		sessions.remove(session);
		notifyAll();
	}

	/**
	 * Obtains the exclusive lock of the file when no one holds it and no record is locked. The
	 * server keeps which connection holds it; record locks are not refused by it.
	 */
	public synchronized boolean setExclusiveLock() {
		// A held record blocks the exclusive lock, but the exclusive lock does not block record
		// locks.
		if (exclusive || !owners.isEmpty())
			return false;
		exclusive = true;
		return true;
	}

	public synchronized void clearExclusiveLock() {
		exclusive = false;
		notifyAll();
	}

	/** Tries once to lock a record; returns STATUS_* bits. */
	public synchronized int lock(SessionManager session, long recordNumber) {
		return tryLock(session, recordNumber);
	}

	/** Waits up to timeout milliseconds (0 or less: forever) for a record lock. */
	public synchronized int lock(SessionManager session, long recordNumber, long timeout) {
		long end = System.currentTimeMillis() + timeout;
		int status;
		while (((status = tryLock(session, recordNumber)) & RecordServer.STATUS_LOCK_OBTAINED) == 0) {
			// With a timeout of 0 or less, wait(0) waits until notified.
			long left = (timeout <= 0) ? 0 : end - System.currentTimeMillis();
			if (timeout > 0 && left <= 0)
				break;
			try {
				// Woken by any unlock, session removal or clearing of the exclusive lock, the loop
				// tries the record again.
				wait(left);
			} catch (InterruptedException e) {
				// When interrupted, the last status is returned, and it lacks
				// STATUS_LOCK_OBTAINED.
				break;
			}
		}
		return status;
	}

	private int tryLock(SessionManager session, long recordNumber) {
		if (session == null)
			return RecordServer.STATUS_ERROR_UNKNOWN;
		SessionManager owner = owners.get(recordNumber);
		// A session that locks its own record again succeeds.
		if (owner != null && owner != session)
			return RecordServer.STATUS_LOCK_REJECTED;
		int status = RecordServer.STATUS_LOCK_OBTAINED;
		Long recordChange = changed.get(recordNumber);
		// The record was locked by another session after this session's last lock.
		if (recordChange != null && recordChange > session.seenChange)
			status |= RecordServer.STATUS_RECORD_CHANGED;
		if (changeCount > session.seenChange)
			status |= RecordServer.STATUS_FILE_CHANGED;
		owners.put(recordNumber, session);
		session.records.add(recordNumber);
		// Every successful lock counts as a change of the file.
		changeCount++;
		changed.put(recordNumber, changeCount);
		session.seenChange = changeCount;
		return status;
	}

	public synchronized void unlock(SessionManager session, long recordNumber) {
		if (owners.get(recordNumber) == session) {
			owners.remove(recordNumber);
			session.records.remove(recordNumber);
			notifyAll();
		}
	}

	public synchronized void unlockAllBut(SessionManager session, long recordNumber) {
		for (Iterator<Long> i = session.records.iterator(); i.hasNext();) {
			Long r = i.next();
			// r unboxes here, so the comparison is by value.
			if (r != recordNumber) {
				owners.remove(r);
				i.remove();
			}
		}
		notifyAll();
	}

	public synchronized void unlockSession(SessionManager session) {
		if (session == null)
			return;
		for (Long r : session.records)
			owners.remove(r);
		session.records.clear();
		notifyAll();
	}

	@Override
	public String toString() {
		return "RecordServerFile[" + filename + ", " + sessions.size() + " sessions, " + owners.size() + " locks]";
	}
}
