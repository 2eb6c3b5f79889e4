package com.welbenex.ecs.exec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * Record locks of one open file. When the RECORDSERVER setting names a {@link RecordServer}
 * ("port" or "host:port"), the locks are kept there and shared with other programs; otherwise
 * they are kept in this process, shared by every file connector of the same file name. A lock
 * that is not opened, or whose server cannot be reached, grants every request.
 */
public class LockRecord {
	/** Locks kept in this process when no server is set, by file name. */
	private static final Hashtable<String, RecordServerFile> localFiles = new Hashtable<String, RecordServerFile>();

	private Object fileObject;
	private int mode;
	private boolean opened;
	private boolean haveExclusive;
	/**
	 * Starts as obtained, so status queries before any request report success.
	 */
	private int status = RecordServer.STATUS_LOCK_OBTAINED;

	/* in-process locking */
	private RecordServerFile localFile;
	private SessionManager session;

	/* locking through a RecordServer */
	private Socket socket;
	private DataInputStream in;
	private DataOutputStream out;

	/** Hold counts of the read and write locks, by record number. */
	private final HashMap<Long, Integer> holds = new HashMap<Long, Integer>();

	public static LockRecord create() {
		return new LockRecord();
	}

	public static LockRecord create(Object file) {
		LockRecord lockRecord = new LockRecord();
		lockRecord.fileObject = file;
		return lockRecord;
	}

	/** The file object the locks belong to. */
	public void setFileObject(Object file) {
		fileObject = file;
	}

	/** Starts a lock session for a file with the OPEN_MANUAL, OPEN_AUTOMATIC and OPEN_MULTIPLE bits of mode. */
	public synchronized boolean open(String filename, int mode) {
		// Reopening first releases the locks of the previous session.
		close();
		if (filename == null)
			return false;
		this.mode = mode;
		String name;
		try {
			// Different spellings of one path resolve to one name and share locks. The absolute
			// path is used when resolving fails.
			name = new File(filename).getCanonicalPath();
		} catch (IOException e) {
			name = new File(filename).getAbsolutePath();
		}
		String server = RuntimeEnvironment.getGlobalParameter("RECORDSERVER");
		if (server != null && server.trim().length() > 0) {
			server = server.trim();
			String host = "127.0.0.1";
			int port = RecordServer.DEFAULT_SERVER_PORT;
			int colon = server.lastIndexOf(':');
			try {
				if (colon >= 0) {
					host = server.substring(0, colon);
					port = Integer.parseInt(server.substring(colon + 1));
				} else
					port = Integer.parseInt(server);
			} catch (NumberFormatException e) {
				host = server;
			}
			try {
				socket = new Socket(host, port);
				// Each request waits for a small reply, so it is sent at once rather than held
				// back.
				socket.setTcpNoDelay(true);
				in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
				out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
				// The session opens with the canonical name and the mode, before any command.
				out.writeUTF(name);
				out.writeInt(mode);
				out.flush();
			} catch (IOException e) {
				if (LogSetup.IS_LOGGING)
					LogSetup.LOGGER.warning("LockRecord: record server " + server + " not reached: " + e);
				// The lock stays unopened, so every later request is granted.
				disconnect();
				return false;
			}
		} else {
			// Under the map's lock, two connectors opening the same name at once get the same
			// RecordServerFile.
			synchronized (localFiles) {
				localFile = localFiles.get(name);
				if (localFile == null)
					localFiles.put(name, localFile = new RecordServerFile(name));
			}
			session = localFile.addRecordSession(mode);
		}
		opened = true;
		status = RecordServer.STATUS_LOCK_OBTAINED;
		return true;
	}

	/** Ends the session, releasing its locks. */
	public synchronized void close() {
		if (!opened)
			return;
		if (socket != null) {
			try {
				// Command 0 ends the session. The read waits up to 5 seconds for the server to
				// close, so its locks are gone before this returns.
				out.writeInt(0);
				out.flush();
				// the server ends the connection once the session's locks are released
				socket.setSoTimeout(5000);
				in.read();
			} catch (IOException e) {
			}
			disconnect();
		} else if (localFile != null) {
			// The exclusive lock is released before the session is removed.
			if (haveExclusive)
				localFile.clearExclusiveLock();
			localFile.removeSession(session);
		}
		localFile = null;
		session = null;
		haveExclusive = false;
		holds.clear();
		opened = false;
	}

	private void disconnect() {
		try {
			if (socket != null)
				socket.close();
		} catch (IOException e) {
		}
		socket = null;
		in = null;
		out = null;
	}

	/** Sends a command and reads the status reply; a broken connection grants nothing. */
	private int request(int command, long recordNumber, long timeout, boolean reply) {
		try {
			out.writeInt(command);
			// Record numbers go with commands 3 and above. Only command 6, the waiting lock,
			// carries a timeout.
			if (command >= 3)
				out.writeLong(recordNumber);
			if (command == 6)
				out.writeLong(timeout);
			out.flush();
			// Requests sent without a reply read nothing back and count as obtained.
			return reply ? in.readInt() : RecordServer.STATUS_LOCK_OBTAINED;
		} catch (IOException e) {
			disconnect();
			// After a broken connection the lock is unopened, so later requests are granted.
			opened = false;
			return RecordServer.STATUS_ERROR_UNKNOWN;
		}
	}

	/** Obtains the exclusive lock of the file; false when another session holds it or holds records. */
	public synchronized boolean exclusive() {
		// With no session every request is granted, and an exclusive lock already held is not
		// asked for again.
		if (!opened || haveExclusive)
			return true;
		if (socket != null)
			status = request(1, 0, 0, true);
		else
			status = localFile.setExclusiveLock() ? RecordServer.STATUS_LOCK_OBTAINED : RecordServer.STATUS_LOCK_REJECTED;
		haveExclusive = (status & RecordServer.STATUS_LOCK_OBTAINED) != 0;
		return haveExclusive;
	}

	public synchronized void unexclusive() {
		if (!opened || !haveExclusive)
			return;
		if (socket != null)
			request(2, 0, 0, false);
		else
			localFile.clearExclusiveLock();
		haveExclusive = false;
	}

	/** Tries once to lock a record; false when another session holds it. */
	public synchronized boolean lock(long recordNumber) {
		return lock(recordNumber, -1L, false);
	}

	/** Tries once to lock the record that starts at a position and has a size. */
	public synchronized boolean lock(long recordNumber, int size) {
		return lock(recordNumber);
	}

	private boolean lock(long recordNumber, long timeout, boolean blocking) {
		if (!opened) {
			// Unopened: granted, and any earlier failed status is cleared.
			status = RecordServer.STATUS_LOCK_OBTAINED;
			return true;
		}
		if (socket != null)
			status = blocking ? request(6, recordNumber, timeout, true) : request(3, recordNumber, 0, true);
		else {
			status = blocking ? localFile.lock(session, recordNumber, timeout) : localFile.lock(session, recordNumber);
			// Without OPEN_MULTIPLE a newly obtained lock releases the session's other records, so
			// it holds one at a time.
			if ((status & RecordServer.STATUS_LOCK_OBTAINED) != 0 && (mode & RecordServer.OPEN_MULTIPLE) == 0)
				localFile.unlockAllBut(session, recordNumber);
		}
		return (status & RecordServer.STATUS_LOCK_OBTAINED) != 0;
	}

	public synchronized void unlock(long recordNumber) {
		if (!opened)
			return;
		// Drops the hold count whatever its value, so nested blocking holds end here too.
		holds.remove(recordNumber);
		if (socket != null)
			request(4, recordNumber, 0, false);
		else
			localFile.unlock(session, recordNumber);
	}

	public synchronized void unlockAll() {
		if (!opened)
			return;
		holds.clear();
		if (socket != null)
			request(5, 0, 0, false);
		else
			localFile.unlockSession(session);
	}

	/** Waits for a lock on a record that may be taken more than once (index blocks). */
	private boolean blockingLock(long recordNumber) {
		// A record already held is taken again by counting, without asking, so nested index-block
		// locks do not wait on themselves.
		Integer count = holds.get(recordNumber);
		if (count != null) {
			holds.put(recordNumber, count + 1);
			status = RecordServer.STATUS_LOCK_OBTAINED;
			return true;
		}
		if (!lock(recordNumber, 0L, true))
			return false;
		// With no session no count is kept, and later unlocks return at once.
		if (opened)
			holds.put(recordNumber, 1);
		return true;
	}

	private void blockingUnlock(long recordNumber) {
		Integer count = holds.get(recordNumber);
		// Only the last release unlocks: locked twice, the first unlock lowers the count to 1.
		if (count != null && count > 1) {
			holds.put(recordNumber, count - 1);
			return;
		}
		unlock(recordNumber);
	}

	/**
	 * Read and write locks share one hold count per record.
	 */
	public synchronized boolean blockingReadLock(long recordNumber) {
		return blockingLock(recordNumber);
	}

	public synchronized boolean blockingWriteLock(long recordNumber) {
		return blockingLock(recordNumber);
	}

	public synchronized void readUnlock(long recordNumber) {
		blockingUnlock(recordNumber);
	}

	public synchronized void writeUnlock(long recordNumber) {
		blockingUnlock(recordNumber);
	}

	/** Whether another session locked the record since this one last locked. */
	public boolean isStatusRecordChanged() {
		return (status & RecordServer.STATUS_RECORD_CHANGED) != 0;
	}

	/** Whether the last request was refused because the record is held, without an error. */
	public boolean isStatusRejectedNoErrors() {
		// None of the obtained, error or too-many bits is set.
		return (status & (RecordServer.STATUS_LOCK_OBTAINED | RecordServer.STATUS_ERROR_UNKNOWN | RecordServer.STATUS_TOO_MANY)) == 0;
	}

	public boolean isStatusTooMany() {
		return (status & RecordServer.STATUS_TOO_MANY) != 0;
	}

	@Override
	public String toString() {
		return "LockRecord[" + (socket != null ? "server" : "local") + ", " + fileObject + "]";
	}
}
