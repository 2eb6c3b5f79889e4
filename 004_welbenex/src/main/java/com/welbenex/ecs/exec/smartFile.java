package com.welbenex.ecs.exec;

import java.io.File;
import java.nio.charset.Charset;

import com.welbenex.ecs.exec.fileprotocol.file;
import com.welbenex.ecs.exec.fileprotocol.ssl;
import com.welbenex.ecs.exec.fileprotocol.sslserver;

/**
 * A byte-stream file as the sequential and indexed file classes see it: picks the transport
 * ({@link FileProtocol}) from the name (<code>ssl:</code>, <code>sslserver:</code>, else a local
 * disk file), remembers line-sequential handling, and keeps the LINAGE page position of print
 * files. Results are 0 or a negative file status; -9 reports the end of a page. An open that
 * makes the file succeeds with 0 and {@link #isNewFile()} tells it.
 */
public class smartFile {
	/** The bytes that end a line in line-sequential files. */
	public static final byte[] lineSeparatorBytes = lineSeparator().getBytes();

	private static String lineSeparator() {
		// This is read once, when the class loads. CRLF or LF in any case selects that ending;
		// anything else gives the system's.
		String separator = RuntimeEnvironment.getGlobalParameter("LINESEPARATOR");
		if (separator != null && separator.equalsIgnoreCase("CRLF"))
			return "\r\n";
		if (separator != null && separator.equalsIgnoreCase("LF"))
			return "\n";
		return System.lineSeparator();
	}

	private FileProtocol protocol;
	private String filename;
	private boolean lineSequential;
	private boolean newFile;
	private int blockSize;
	private int columns;
	private Charset charset;

	/* LINAGE: a Variable, when given, is read at each use. */
	private Variable linageVar, footerVar, topVar, bottomVar;
	private int linage = -1, footer = -1, top = -1, bottom = -1;
	private int linageCounter = 1;

	/** Normalises a file name: trims it, drops enclosing quotes and uses this system's separator. */
	public static String convertFilename(String name) {
		if (name == null)
			return null;
		name = name.trim();
		// A lone quote character is left as it is, while "a b.dat" with its quotes becomes a
		// b.dat.
		if (name.length() > 1 && (name.startsWith("\"") && name.endsWith("\"") || name.startsWith("'") && name.endsWith("'")))
			name = name.substring(1, name.length() - 1).trim();
		if (File.separatorChar == '/')
			name = name.replace('\\', '/');
		return name;
	}

	public void setFilename(String name) {
		setFilename(name, lineSequential);
	}

	/** Sets the name; a LINE: prefix makes the file line sequential. */
	public void setFilename(String name, boolean lineSequential) {
		// A LINE: prefix, in any case, forces line-sequential handling; without it, the flag given
		// replaces the stored one.
		if (name != null && name.toUpperCase().startsWith("LINE:")) {
			name = name.substring(5);
			lineSequential = true;
		}
		this.lineSequential = lineSequential;
		String upper = (name == null) ? "" : name.trim().toUpperCase();
		// The SSLSERVER: prefix is removed from the name, while SSL: and SOCKET: names are passed
		// on whole.
		if (upper.startsWith("SSLSERVER:")) {
			protocol = new sslserver();
			name = name.trim().substring(10);
		} else if (upper.startsWith("SSL:") || upper.startsWith("SOCKET:"))
			protocol = new ssl();
		else {
			if (upper.startsWith("FILE:"))
				name = name.trim().substring(5);
			// An existing disk protocol is kept and re-initialised for the new name; a protocol of
			// any other kind is replaced.
			if (!(protocol instanceof file))
				protocol = new file();
		}
		filename = name;
		protocol.init(name, lineSequential);
		// The block size is applied again to a newly chosen transport.
		if (blockSize > 0)
			protocol.setBlockSize(blockSize);
	}

	public String getFilename() {
		return (protocol instanceof file) ? convertFilename(filename) : filename;
	}

	public void setLineSequential(boolean state) {
		lineSequential = state;
		if (protocol != null)
			protocol.setLineSequential(state);
	}

	public boolean isLineSequential() {
		return lineSequential;
	}

	public void setBlockSize(int size) {
		blockSize = size;
		if (protocol != null)
			protocol.setBlockSize(size);
	}

	/** The print width of the file (kept for reports; lines are not cut). */
	public void setColumns(int columns) {
		this.columns = columns;
	}

	public void setCharset(String name) {
		try {
			charset = (name == null) ? null : Charset.forName(name);
		} catch (RuntimeException e) {
			charset = null;
		}
	}

	/** The charset of the file's data, or null for the platform's. */
	public Charset getCharset() {
		return charset;
	}

	public int open(int options) {
		if (protocol == null)
			setFilename(filename, lineSequential);
		// Only the disk transport is checked before the open; other transports can still mark the
		// file as made through ERROR_OK_NEWFILE.
		newFile = (protocol instanceof file) && filename != null && !new File(getFilename()).exists();
		linageCounter = 1;
		// EXTEND writes: the protocols write only when the output bit is set
		if ((options & FileConstants.EXTEND) != 0)
			options |= FileConstants.WRITE;
		int ok = protocol.open(options);
		// the disk protocol gives some statuses (5 optional file missing, 35 file missing) positive
		if (ok > 0)
			ok = -ok;
		if (ok == FileConstants.ERROR_OK_NEWFILE) {
			newFile = true;
			ok = 0;
		}
		return ok;
	}

	public int close() {
		return close(0);
	}

	public int close(int options) {
		if (protocol == null)
			return -42;
		return protocol.close(options);
	}

	/** Whether the last open made the file. */
	public boolean isNewFile() {
		return newFile;
	}

	public boolean isOpen() {
		return protocol != null && protocol.isOpen();
	}

	public boolean isStream() {
		return protocol != null && protocol.isStream();
	}

	public int read(byte[] buffer) {
		return read(buffer, 0, buffer.length);
	}

	public int read(byte[] buffer, int offset, int length) {
		if (protocol == null)
			return -47;
		return protocol.read(buffer, offset, length);
	}

	/** Reads length bytes, or fewer only at the end of the file, when fully is set. */
	public int read(byte[] buffer, int offset, int length, boolean fully) {
		if (!fully)
			return read(buffer, offset, length);
		int total = 0;
		while (total < length) {
			int n = read(buffer, offset + total, length - total);
			// Bytes already read are returned instead of the error, so a short count means the end
			// was reached.
			if (n < 0)
				return total > 0 ? total : n;
			total += n;
		}
		return total;
	}

	public int write(byte[] buffer) {
		return write(buffer, 0, buffer.length);
	}

	/** Writes bytes; on a print file each write is one line and may end the page (-9). */
	public int write(byte[] buffer, int offset, int length) {
		int ok = writeNoControl(buffer, offset, length);
		// A failed write is not counted, and lines are counted only when a LINAGE is set.
		if (ok != 0 || !isTrackStats())
			return ok;
		return countLines(1) ? FileConstants.ERROR_OK_EOP : 0;
	}

	/** Writes bytes without counting a line. */
	public int writeNoControl(byte[] buffer, int offset, int length) {
		if (protocol == null)
			return -48;
		return protocol.write(buffer, offset, length);
	}

	public long getFilePointer() {
		return protocol == null ? -1L : protocol.getFilePointer();
	}

	public int seek(long location) {
		return protocol == null ? -30 : protocol.seek(location);
	}

	public long length() {
		return protocol == null ? 0L : protocol.length();
	}

	public int backup() {
		return protocol == null ? -30 : protocol.backup();
	}

	public int readLock(long start, int length) {
		return protocol.readLock(start, length);
	}

	public boolean readUnlock(int handle) {
		return protocol.readUnlock(handle);
	}

	public int writeLock(long start, int length) {
		return protocol.writeLock(start, length);
	}

	public boolean writeUnlock(int handle) {
		return protocol.writeUnlock(handle);
	}

	public Object getObject() {
		return protocol == null ? null : protocol.getObject();
	}

	// ---------------------------------------------------------------------
	// LINAGE

	public void setLinage(Variable v) { linageVar = v; }
	public void setLinage(int n) { linage = n; }
	public void setFooter(Variable v) { footerVar = v; }
	public void setFooter(int n) { footer = n; }
	public void setTop(Variable v) { topVar = v; }
	public void setTop(int n) { top = n; }
	public void setBottom(Variable v) { bottomVar = v; }
	public void setBottom(int n) { bottom = n; }

	private static int value(Variable v, int n) {
		return v != null ? v.toInt() : n;
	}

	/** Whether the file keeps a page position (it has a LINAGE). */
	public boolean isTrackStats() {
		return value(linageVar, linage) > 0;
	}

	/** The LINAGE-COUNTER: the line of the page body the next line goes to, from 1. */
	public int getLinage() {
		return linageCounter;
	}

	/**
	 * Moves the page position by lines; past the page body the bottom and top margins are skipped
	 * and the counter starts again at 1. True when a page ended or the footing was reached.
	 */
	private boolean countLines(int lines) {
		int body = value(linageVar, linage);
		int footing = value(footerVar, footer);
		boolean endOfPage = false;
		for (int i = 0; i < lines; i++) {
			linageCounter++;
			// Reaching the footing line also reports an end of page: with FOOTING 55, the step
			// from 54 to 55 returns true.
			if (footing > 0 && linageCounter == footing)
				endOfPage = true;
			if (linageCounter > body) {
				// Past the page body, the bottom and top margins are written as blank lines and
				// the counter restarts at 1. With LINAGE 60, BOTTOM 3 and TOP 2, the 61st line
				// writes 5 line ends. Negative margins count as 0.
				int margin = Math.max(value(bottomVar, bottom), 0) + Math.max(value(topVar, top), 0);
				for (int m = 0; m < margin; m++)
					writeNoControl(lineSeparatorBytes, 0, lineSeparatorBytes.length);
				linageCounter = 1;
				endOfPage = true;
			}
		}
		return endOfPage;
	}

	/** Writes line ends to move down a number of lines; -9 when a page ended. */
	public int advance(int lines) {
		// All line ends are written before the page position moves, so a failed write returns with
		// the position unchanged.
		for (int i = 0; i < lines; i++) {
			int ok = writeNoControl(lineSeparatorBytes, 0, lineSeparatorBytes.length);
			if (ok != 0)
				return ok;
		}
		if (isTrackStats() && countLines(lines))
			return FileConstants.ERROR_OK_EOP;
		return 0;
	}

	@Override
	public String toString() {
		return "smartFile[" + filename + (lineSequential ? ", line sequential" : "") + ", " + columns + " columns]";
	}
}
