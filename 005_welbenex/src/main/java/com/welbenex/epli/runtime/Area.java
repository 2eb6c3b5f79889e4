package com.welbenex.epli.runtime;

import java.util.ArrayList;
import java.util.List;

/**
 * A PL/I AREA: storage of a declared size in which OFFSET-located variables are allocated. The
 * area keeps the offsets allocated in it; its data are their targets, in the order of allocation.
 */
public class Area {

	private final String name;
	private final int size;
	private final List<Offset<Object>> offsets = new ArrayList<>();

	public Area(String name, int size) {
		this.name = name;
		this.size = size;
	}

	/** AREA without its size: PL/I's default of 1000 bytes. */
	public Area() {
		this(1000);
	}

	/** AREA(size), as the generator declares it. */
	public Area(int size) {
		this(null, size);
	}

	/**
	 * Allocates the offset's target in this area. AREA is raised when it does not fit.
	 */
	public void add(Offset<Object> offset) {
		offsets.add(offset);
		// A size of 0 or less is never checked. The offset stays in the list even when AREA is
		// raised.
		if (size > 0 && getLength() > size) {
			Condition.RaiseCondition(Condition.CONDITION.AREA, Condition.MessagesAndCodes.TOOSMALL, (String) null, name);
		}
	}

	/** The number of bytes in use: the sizes of the live targets. */
	public int getLength() {
		int len = 0;
		for (Offset<Object> o : offsets) {
			// Null offsets take no space, so freeing a target makes room for a later add.
			if (!o.isNull()) {
				len += EPLITYPES.sizeof(o.ref);
			}
		}
		return len;
	}

	/** The declared size in bytes. */
	public int getSize() {
		return size;
	}

	/** The area's storage: the bytes of its live targets, padded with zeros to its size. */
	public byte[] toBytes() {
		ByteBuilder bb = new ByteBuilder();
		for (Offset<Object> o : offsets) {
			if (!o.isNull()) {
				bb.append(EPLIConversion.toBytes(o.ref));
			}
		}
		byte[] used = bb.toBytes();
		// The result is never shorter than the bytes in use, even when they exceed the declared
		// size.
		byte[] ret = new byte[Math.max(size, used.length)];
		System.arraycopy(used, 0, ret, 0, used.length);
		return ret;
	}

	/** Sets the live targets, in order, from storage made by toBytes. */
	public void fromBytes(byte[] bytes) {
		ByteBuilder bb = new ByteBuilder(bytes);
		for (Offset<Object> o : offsets) {
			if (!o.isNull()) {
				// The bytes are read in the order toBytes wrote them, so the list and null states
				// must not change in between. Each target's current value gives the type to read.
				o.ref = EPLIConversion.fromBytes(o.ref, bb);
			}
		}
	}
}
