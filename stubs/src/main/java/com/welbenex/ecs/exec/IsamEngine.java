package com.welbenex.ecs.exec;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Stand-in (stubs/) for the record engine behind the outside ISAM libraries that ISAMConnect,
 * AConnect and AS400Connect stand in for. It keeps an indexed file on the local disk: a header
 * line (LOCALISAM, the logical parameters and the key parameters as i_make got them) and the
 * records, each with its length. Keys are the record bytes the key parameters name; records
 * are ordered by key, duplicates in the order written. Errors are kept as errno values, the
 * numbers the indexed file classes map: 7 duplicate, 8 not found or end, 9 no current record,
 * 11 file locked, 15 file missing, 17 bad parameters.
 */
public abstract class IsamEngine {
	/** An open file: its records and the cursor of one key. */
	public static final class IFilePtr {
		final String filename;
		final int maxLength, minLength;
		final int[][] keys; // per key: duplicates flag, then length/offset pairs
		final ArrayList<byte[]> records = new ArrayList<byte[]>();
		final boolean writable, exclusive;
		int keyNumber;
		byte[] cursorKey;
		int cursorSeq = -1;
		/** Whether the next READ NEXT returns the cursor's own record (after a START). */
		boolean cursorInclusive;
		byte[] current;

		IFilePtr(String filename, int max, int min, int[][] keys, boolean writable, boolean exclusive) {
			this.filename = filename;
			this.maxLength = max;
			this.minLength = min;
			this.keys = keys;
			this.writable = writable;
			this.exclusive = exclusive;
		}

		@Override
		public String toString() {
			return "IFilePtr[" + filename + ", " + records.size() + " records]";
		}
	}

	private static final Map<String, Integer> openCounts = new HashMap<String, Integer>();
	private static final Map<String, Boolean> exclusiveOpens = new HashMap<String, Boolean>();

	protected int errno;
	protected int noLock;

	public int getErrno() {
		return errno;
	}

	public void setF_NO_LOCK(int value) {
		// The value is kept, but no lock is ever taken, so it changes nothing.
		noLock = value;
	}

	private static String key(String filename) {
		return new File(filename).getAbsolutePath();
	}

	private static int[] numbers(String text) {
		String[] parts = text.trim().split("\\s*,\\s*");
		int[] n = new int[parts.length];
		for (int i = 0; i < parts.length; i++)
			n[i] = Integer.parseInt(parts[i].trim());
		return n;
	}

	private static int[][] parseKeys(int nkeys, String keyParams) {
		int[] n = numbers(keyParams);
		int[][] keys = new int[nkeys][];
		int p = 0;
		for (int k = 0; k < nkeys; k++) {
			int segments = n[p++];
			keys[k] = new int[1 + 2 * segments];
			keys[k][0] = n[p++];
			for (int s = 0; s < segments; s++) {
				keys[k][1 + 2 * s] = n[p++];
				keys[k][2 + 2 * s] = n[p++];
			}
		}
		return keys;
	}

	/** Creates an empty file; 1, or 0 with errno set. */
	public int i_make(String filename, String comment, String physical, String logical, String keyParams,
			String extra) {
		errno = 0;
		try {
			int[] l = numbers(logical);
			parseKeys(l[2], keyParams);
			if (Boolean.TRUE.equals(exclusiveOpens.get(key(filename)))) {
				errno = 11;
				return 0;
			}
			try (DataOutputStream out = new DataOutputStream(new FileOutputStream(filename))) {
				out.writeUTF("LOCALISAM|" + logical + "|" + keyParams);
				out.writeInt(0);
			}
			return 1;
		} catch (IOException | RuntimeException e) {
			errno = 17;
			return 0;
		}
	}

	/** Opens a file (mode 0 input, 1 output, 2 I-O, 3 extend; 0x200 exclusive); null with errno set. */
	public IFilePtr i_open(String filename, int mode, String logical) {
		errno = 0;
		File f = new File(filename);
		if (!f.exists()) {
			errno = 15;
			return null;
		}
		String k = key(filename);
		boolean exclusive = (mode & 0x200) != 0;
		// Opens are counted only within this JVM, so another process is not locked out.
		synchronized (openCounts) {
			int count = openCounts.getOrDefault(k, 0);
			if (Boolean.TRUE.equals(exclusiveOpens.get(k)) || exclusive && count > 0) {
				errno = 11;
				return null;
			}
			try (DataInputStream in = new DataInputStream(new FileInputStream(f))) {
				String[] header = in.readUTF().split("\\|");
				if (!header[0].equals("LOCALISAM")) {
					errno = 2;
					return null;
				}
				int[] l = numbers(header[1]);
				IFilePtr fp = new IFilePtr(filename, l[0], l[1], parseKeys(l[2], header[2]), (mode & 3) != 0, exclusive);
				int n = in.readInt();
				for (int i = 0; i < n; i++) {
					byte[] r = new byte[in.readInt()];
					in.readFully(r);
					fp.records.add(r);
				}
				openCounts.put(k, count + 1);
				if (exclusive)
					exclusiveOpens.put(k, true);
				return fp;
			} catch (IOException | RuntimeException e) {
				errno = 2;
				return null;
			}
		}
	}

	public int i_close(IFilePtr fp) {
		errno = 0;
		if (fp == null) {
			errno = 1;
			return 0;
		}
		synchronized (openCounts) {
			String k = key(fp.filename);
			int count = openCounts.getOrDefault(k, 1) - 1;
			if (count <= 0)
				openCounts.remove(k);
			else
				openCounts.put(k, count);
			if (fp.exclusive)
				exclusiveOpens.remove(k);
		}
		return 1;
	}

	/** Puts "maximum, minimum, number of keys" into buf. */
	public int i_info(IFilePtr fp, int index, StringBuffer buf) {
		errno = 0;
		if (fp == null) {
			errno = 1;
			return 0;
		}
		buf.append(fp.maxLength).append(", ").append(fp.minLength).append(", ").append(fp.keys.length);
		return 1;
	}

	private void save(IFilePtr fp) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(fp.filename))) {
			StringBuilder keyParams = new StringBuilder();
			for (int k = 0; k < fp.keys.length; k++) {
				int[] key = fp.keys[k];
				if (k > 0)
					keyParams.append(", ");
				keyParams.append((key.length - 1) / 2).append(", ").append(key[0]);
				for (int i = 1; i < key.length; i++)
					keyParams.append(", ").append(key[i]);
			}
			out.writeUTF("LOCALISAM|" + fp.maxLength + ", " + fp.minLength + ", " + fp.keys.length + "|" + keyParams);
			out.writeInt(fp.records.size());
			for (byte[] r : fp.records) {
				out.writeInt(r.length);
				out.write(r);
			}
		}
	}

	// ---------------------------------------------------------------------------------------------
	// keys

	private static byte[] keyOf(IFilePtr fp, int keyNumber, byte[] record, int offset) {
		int[] key = fp.keys[keyNumber];
		int length = 0;
		for (int i = 1; i < key.length; i += 2)
			length += key[i];
		byte[] bytes = new byte[length];
		int p = 0;
		for (int i = 1; i < key.length; i += 2) {
			int n = Math.max(0, Math.min(key[i], record.length - offset - key[i + 1]));
			System.arraycopy(record, offset + key[i + 1], bytes, p, n);
			p += key[i];
		}
		return bytes;
	}

	private static int compare(byte[] a, byte[] b) {
		return bTreeNode.compareBytes(a, 0, a.length, b, 0, b.length, false);
	}

	/** The records in the order of one key: key bytes and position in the file. */
	private static TreeMap<String, Integer> order(IFilePtr fp, int keyNumber) {
		TreeMap<String, Integer> map = new TreeMap<String, Integer>();
		for (int i = 0; i < fp.records.size(); i++)
			map.put(sortable(keyOf(fp, keyNumber, fp.records.get(i), 0), i), i);
		return map;
	}

	private static String sortable(byte[] key, int seq) {
		StringBuilder s = new StringBuilder();
		for (byte b : key)
			s.append(String.format("%02x", b & 0xFF));
		return s.append(String.format(":%010d", seq)).toString();
	}

	private int find(IFilePtr fp, int keyNumber, byte[] key) {
		for (int i = 0; i < fp.records.size(); i++)
			if (compare(keyOf(fp, keyNumber, fp.records.get(i), 0), key) == 0)
				return i;
		return -1;
	}

	private void position(IFilePtr fp, int keyNumber, int index, boolean inclusive) {
		fp.keyNumber = keyNumber;
		fp.cursorKey = keyOf(fp, keyNumber, fp.records.get(index), 0);
		fp.cursorSeq = index;
		fp.cursorInclusive = inclusive;
	}

	/** Positions on a key (mode 0 =, 1 >=, 2 >, 3 <, 4 <=); 1, or 0 with errno 8. */
	public int i_start(IFilePtr fp, byte[] record, int offset, int length, int keyNumber, int keyLength, int mode) {
		errno = 0;
		byte[] full = new byte[Math.max(length, record.length - offset)];
		System.arraycopy(record, offset, full, 0, record.length - offset);
		byte[] key = keyOf(fp, keyNumber, full, 0);
		int len = Math.min(keyLength, key.length);
		int found = -1;
		String foundKey = null;
		for (Map.Entry<String, Integer> e : order(fp, keyNumber).entrySet()) {
			byte[] k = keyOf(fp, keyNumber, fp.records.get(e.getValue()), 0);
			int c = bTreeNode.compareBytes(k, 0, len, key, 0, len, true);
			boolean ok = mode == 0 ? c == 0 : mode == 1 ? c >= 0 : mode == 2 ? c > 0 : mode == 3 ? c < 0 : c <= 0;
			if (ok && (mode < 3 ? found < 0 : true)) {
				found = e.getValue();
				foundKey = e.getKey();
			}
			if (found >= 0 && mode < 3)
				break;
		}
		if (found < 0) {
			errno = 8;
			return 0;
		}
		position(fp, keyNumber, found, true);
		return foundKey != null ? 1 : 0;
	}

	private int step(IFilePtr fp, byte[] buf, int offset, int length, boolean forward) {
		errno = 0;
		TreeMap<String, Integer> order = order(fp, fp.keyNumber);
		Map.Entry<String, Integer> e;
		if (fp.cursorKey == null)
			e = forward ? order.firstEntry() : order.lastEntry();
		else {
			String at = sortable(fp.cursorKey, fp.cursorSeq);
			if (fp.cursorInclusive)
				e = forward ? order.ceilingEntry(at) : order.floorEntry(at);
			else
				e = forward ? order.higherEntry(at) : order.lowerEntry(at);
		}
		if (e == null) {
			// Past the end (or the beginning): a read the other way returns the last (or first) record.
			fp.cursorKey = null;
			errno = 8;
			return 0;
		}
		position(fp, fp.keyNumber, e.getValue(), false);
		return copyOut(fp, e.getValue(), buf, offset, length);
	}

	private int copyOut(IFilePtr fp, int index, byte[] buf, int offset, int length) {
		byte[] r = fp.records.get(index);
		fp.current = r;
		int n = Math.min(r.length, length);
		System.arraycopy(r, 0, buf, offset, n);
		return n;
	}

	public int i_next(IFilePtr fp, byte[] buf, int offset, int length) {
		return step(fp, buf, offset, length, true);
	}

	public int i_previous(IFilePtr fp, byte[] buf, int offset, int length) {
		return step(fp, buf, offset, length, false);
	}

	/** Reads the record whose key keyNumber equals the key in buf; its length, or 0 with errno 8. */
	public int i_read(IFilePtr fp, byte[] buf, int offset, int length, int keyNumber) {
		errno = 0;
		int i = find(fp, keyNumber, keyOf(fp, keyNumber, buf, offset));
		if (i < 0) {
			errno = 8;
			return 0;
		}
		position(fp, keyNumber, i, false);
		return copyOut(fp, i, buf, offset, length);
	}

	/** The errno of a record that would repeat a key without duplicates (7), else 0. */
	private int duplicateCheck(IFilePtr fp, byte[] record, int skip) {
		for (int k = 0; k < fp.keys.length; k++) {
			if (fp.keys[k][0] != 0 && k > 0)
				continue;
			byte[] key = keyOf(fp, k, record, 0);
			for (int i = 0; i < fp.records.size(); i++)
				if (i != skip && compare(keyOf(fp, k, fp.records.get(i), 0), key) == 0)
					return 7;
		}
		return 0;
	}

	/** 101 when the record repeats an alternate key that allows duplicates. */
	private int duplicateNote(IFilePtr fp, byte[] record, int skip) {
		for (int k = 1; k < fp.keys.length; k++) {
			byte[] key = keyOf(fp, k, record, 0);
			for (int i = 0; i < fp.records.size(); i++)
				if (i != skip && compare(keyOf(fp, k, fp.records.get(i), 0), key) == 0)
					return 101;
		}
		return 0;
	}

	private int store(IFilePtr fp, int index, byte[] record) {
		if (!fp.writable) {
			errno = 4;
			return 0;
		}
		int dup = duplicateCheck(fp, record, index);
		if (dup != 0) {
			errno = dup;
			return 0;
		}
		int note = duplicateNote(fp, record, index);
		if (index < 0)
			fp.records.add(record);
		else
			fp.records.set(index, record);
		try {
			save(fp);
		} catch (IOException e) {
			errno = 1;
			return 0;
		}
		errno = note;
		return 1;
	}

	public int i_write(IFilePtr fp, byte[] buf, int offset, int bufLength, int length) {
		errno = 0;
		// bufLength is not checked; exactly length bytes are copied from offset.
		byte[] record = new byte[length];
		System.arraycopy(buf, offset, record, 0, length);
		return store(fp, -1, record);
	}

	/** Replaces the record with the same primary key; 0 with errno 8 when there is none. */
	public int i_rewrite(IFilePtr fp, byte[] buf, int offset, int bufLength, int length) {
		errno = 0;
		byte[] record = new byte[length];
		System.arraycopy(buf, offset, record, 0, length);
		int i = find(fp, 0, keyOf(fp, 0, record, 0));
		if (i < 0) {
			errno = 8;
			return 0;
		}
		return store(fp, i, record);
	}

	/** Deletes the record with the primary key in buf. */
	public int i_delete(IFilePtr fp, byte[] buf, int offset, int length) {
		errno = 0;
		int i = find(fp, 0, keyOf(fp, 0, buf, offset));
		return remove(fp, i);
	}

	/** Deletes the record last read. */
	public int i_delete(IFilePtr fp) {
		errno = 0;
		int i = fp.current == null ? -1 : fp.records.indexOf(fp.current);
		if (i < 0) {
			errno = 9;
			return 0;
		}
		return remove(fp, i);
	}

	private int remove(IFilePtr fp, int i) {
		if (i < 0) {
			errno = 8;
			return 0;
		}
		if (!fp.writable) {
			errno = 4;
			return 0;
		}
		fp.records.remove(i);
		if (fp.cursorSeq > i)
			fp.cursorSeq--;
		try {
			save(fp);
		} catch (IOException e) {
			errno = 1;
			return 0;
		}
		return 1;
	}

	public int i_remove(String filename) {
		errno = new File(filename).delete() ? 0 : 15;
		return errno == 0 ? 1 : 0;
	}

	public int i_rename(String oldName, String newName) {
		File f = new File(oldName);
		errno = !f.exists() || f.renameTo(new File(newName)) ? 0 : 1;
		return errno == 0 ? 1 : 0;
	}

	/** Records are written as they change, so there is nothing to sync. */
	public int i_sync(int mode) {
		// The mode is ignored.
		errno = 0;
		return 1;
	}

	/** Locks are not kept by this engine. */
	public int i_unlock(IFilePtr fp) {
		errno = 0;
		return 1;
	}

	public int i_exit() {
		errno = 0;
		return 1;
	}

	/** Transactions: every change is already written, so each step is accepted. */
	public int i_recover() {
		errno = 0;
		return 1;
	}
}
