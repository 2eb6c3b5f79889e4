package com.welbenex.ecs.zos;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

import com.welbenex.ecs.exec.bTreeNode;

/**
 * Stand-in (stubs/) for the mainframe keyed record API that zOSIndexedFile calls; it only exists
 * on the mainframe. This one keeps a key-sequenced file on the local disk: "//DD:NAME" is the
 * file the setting or environment variable NAME names (else the file NAME), "//'A.B'" is the
 * file A.B. Records are kept in the order of their bytes (the key leads the record), each
 * written with its length. locate options: 3 key equal, 5 key equal or greater, 1 greater, 2 and
 * 4 the last record not above the key, after which reads go backwards. The key is key[off] to
 * key[off+len-1] of a record image and is compared with the same bytes of each record, so an
 * offset past 0 locates on an alternate key; later reads follow that key's order.
 */
public class ZFile {
	private final File file;
	private final boolean writable;
	private final ArrayList<byte[]> records = new ArrayList<byte[]>();
	// the records in the order of the key last located on
	private ArrayList<byte[]> view = records;
	private int position;
	private int direction = 1;
	private int last = -1;
	private int viewOff, viewLen;
	// the record the last update replaced, and the record it put in its place
	private byte[] replaced, replacement;

	public ZFile(String name, String options) throws ZFileException {
		String path = name;
		if (name.startsWith("//DD:")) {
			String dd = name.substring(5);
			String value = System.getProperty(dd);
			if (value == null)
				value = System.getenv(dd);
			path = (value != null) ? value : dd;
		} else if (name.startsWith("//'") && name.endsWith("'"))
			path = name.substring(3, name.length() - 1);
		file = new File(path);
		// Only the mode before the first comma is read; the rest of the options are ignored.
		String mode = options.split(",")[0];
		writable = mode.contains("+") || mode.startsWith("a") || mode.startsWith("w");
		if (!file.exists()) {
			if (mode.startsWith("r"))
				throw new ZFileException("data set not found: " + path);
			save();
		}
		try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
			int n = in.readInt();
			for (int i = 0; i < n; i++) {
				byte[] r = new byte[in.readInt()];
				in.readFully(r);
				records.add(r);
			}
		} catch (IOException e) {
			throw new ZFileException("cannot read " + path + ": " + e.getMessage());
		}
	}

	private void save() throws ZFileException {
		try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
			out.writeInt(records.size());
			for (byte[] r : records) {
				out.writeInt(r.length);
				out.write(r);
			}
		} catch (IOException e) {
			throw new ZFileException("cannot write " + file + ": " + e.getMessage());
		}
	}

	private static int compare(byte[] record, byte[] key, int off, int len) {
		return bTreeNode.compareBytes(record, off, record.length - off, key, off, len, true);
	}

	// Orders the view on the key at off, len
	private void order(int off, int len) {
		viewOff = off;
		viewLen = len;
		view = records;
		if (off > 0) {
			// records with equal alternate keys stay in primary key order
			view = new ArrayList<byte[]>(records);
			view.sort((a, b) -> bTreeNode.compareBytes(a, off, a.length - off, b, off, len, true));
		}
	}

	/** Positions on a key; false when no record qualifies. */
	public boolean locate(byte[] key, int off, int len, int options) throws ZFileException {
		direction = 1;
		order(off, len);
		int found = -1;
		for (int i = 0; i < view.size() && found < 0; i++) {
			int c = compare(view.get(i), key, off, len);
			if (options == 3 ? c == 0 : options == 5 ? c >= 0 : options == 1 ? c > 0 : false)
				found = i;
		}
		if (options == 2 || options == 4) {
			for (int i = view.size() - 1; i >= 0 && found < 0; i--)
				if (compare(view.get(i), key, off, len) <= 0)
					found = i;
			direction = -1;
		}
		if (found < 0)
			return false;
		position = found;
		// no record has been read at the new position
		last = -1;
		return true;
	}

	/** The key order, position, direction and last record read, with the record at the position, for setPos. */
	public byte[] getPos() throws ZFileException {
		byte[] at = (position >= 0 && position < view.size()) ? view.get(position) : new byte[0];
		return ByteBuffer.allocate(24 + at.length).putInt(viewOff).putInt(viewLen).putInt(position).putInt(direction).putInt(last)
				.putInt(view.size()).put(at).array();
	}

	/**
	 * Goes back to what getPos gave; the position stays with its record, where a record was deleted
	 * or the view re-sorted by a new key since.
	 */
	public void setPos(byte[] pos) throws ZFileException {
		ByteBuffer b = ByteBuffer.wrap(pos);
		order(b.getInt(), b.getInt());
		position = b.getInt();
		direction = b.getInt();
		last = b.getInt();
		int size = b.getInt();
		byte[] at = Arrays.copyOfRange(pos, b.position(), pos.length);
		int found = -1;
		for (int i = 0; i < view.size() && found < 0 && at.length > 0; i++)
			if (Arrays.equals(view.get(i), at))
				found = i;
		if (found >= 0) {
			position = found;
			if (last >= 0)
				last = position - direction;
		} else if (view.size() == size && Arrays.equals(at, replaced)) {
			// the record at the position was rewritten: reads go on from the record they were at,
			// so the rewritten record comes next only where it stands in the order now
			int now = view.indexOf(replacement);
			if (direction > 0 ? now < position : now > position)
				position += direction;
			if (last >= 0)
				last = position - direction;
		} else if (view.size() < size && position >= 0) {
			if (position > view.size() || (position > 0 && Arrays.equals(view.get(position - 1), at)))
				position--;
			// the record at the position was deleted: backwards, reads go on from the one below it
			else if (direction < 0 && (position == view.size() || !Arrays.equals(view.get(position), at)))
				position--;
		}
	}

	/** Reads the record at the position into the buffer and moves on; -1 at the end. */
	public int read(byte[] into) throws ZFileException {
		if (position < 0 || position >= view.size())
			return -1;
		byte[] r = view.get(position);
		System.arraycopy(r, 0, into, 0, Math.min(r.length, into.length));
		last = position;
		position += direction;
		return r.length;
	}

	/** Adds a record in key order. */
	public void write(byte[] record, int off, int len) throws ZFileException {
		if (!writable)
			throw new ZFileException("not open for output");
		byte[] r = new byte[len];
		System.arraycopy(record, off, r, 0, len);
		int i = 0;
		while (i < records.size() && compare(records.get(i), r, 0, r.length) < 0)
			i++;
		records.add(i, r);
		if (view != records)
			order(viewOff, viewLen);
		// reads go on from the record they were at, or the one located; backwards, a record written
		// just below the one last read comes next
		int at = view.indexOf(r);
		if (at < position || (at == position && (direction < 0 || last < 0)) || (direction < 0 && at == last))
			position++;
		if (at <= last)
			last++;
		save();
	}

	/** Replaces the record last read. */
	public void update(byte[] record, int off, int len) throws ZFileException {
		if (!writable || last < 0)
			throw new ZFileException("no record to update");
		byte[] r = new byte[len];
		System.arraycopy(record, off, r, 0, len);
		replaced = view.get(last);
		replacement = r;
		records.set(records.indexOf(replaced), r);
		if (view != records)
			view.set(last, r);
		save();
	}

	/** Deletes the record last read. */
	public void delrec() throws ZFileException {
		if (!writable || last < 0)
			throw new ZFileException("no record to delete");
		records.remove(view.get(last));
		if (view != records)
			view.remove(last);
		if (position > last)
			position--;
		last = -1;
		save();
	}

	public void close() throws ZFileException {
		// No handle stays open, and every change was already written, so closing only drops the
		// records.
		records.clear();
	}
}
