package com.welbenex.ecs.exec;

/**
 * A byte-stream transport a {@link smartFile} reads and writes through: a local disk file
 * (<code>fileprotocol.file</code>) or a TLS connection (<code>fileprotocol.ssl</code>,
 * <code>fileprotocol.sslserver</code>). Status results are 0 or a negative file status.
 */
public interface FileProtocol {
	boolean init(String filename, boolean lineSequential);
	void setLineSequential(boolean state);
	void setBlockSize(int blockSize);
	/**
	 * Like every status result here, this returns 0 or a negative file status.
	 */
	int open(int options);
	int close(int options);
	/** Returns 0 or a negative file status. */
	int write(byte[] buffer, int offset, int length);
	/** Returns the number of bytes read or a negative file status (-10 at end of file). */
	int read(byte[] buffer, int offset, int length);
	long getFilePointer();
	/**
	 * Returns 0 or a negative file status.
	 */
	int seek(long location);
	long length();
	/** Steps back to the start of the record last read. */
	int backup();
	boolean isStream();
	boolean isReadable();
	boolean isWritable();
	boolean isSeekable();
	boolean isOpen();
	/**
	 * Each lock call has unlock forms both by range and by int index.
	 */
	int readLock(long start, int length);
	boolean readUnlock(long start, int length);
	boolean readUnlock(int index);
	int writeLock(long start, int length);
	boolean writeUnlock(long start, int length);
	boolean writeUnlock(int index);
	Object getObject();
	void flush();
}
