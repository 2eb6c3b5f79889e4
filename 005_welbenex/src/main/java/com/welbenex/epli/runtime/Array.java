package com.welbenex.epli.runtime;

/**
 * A PL/I array of elements of type T with inclusive lower and upper bounds in each dimension.
 * The generator declares it as new Array&lt;T&gt;(bounds, owner class, owner, initial, "name"), the
 * bounds being hb or lb, hb for one dimension, and new int[]{hb1, hb2...} or new int[]{lb1, lb2...},
 * new int[]{hb1, hb2...} for several. Every element starts as the initial value; structure arrays
 * are then filled with their own elements through fill(). A subscript out of its bounds raises
 * SUBSCRIPTRANGE.
 */
public class Array<T> {

	private final int[] lbound;
	private final int[] hbound;
	private final Object[] elements;
	private final T initial;
	private final String name;
	/**
	 * How many elements fill() has placed so far, counting from 0 in row-major order.
	 */
	private int filled = 0;

	public Array(int hb1, Class<?> owner, Object outer, T initial, String name) {
		this(1, hb1, owner, outer, initial, name);
	}

	public Array(int lb1, int hb1, Class<?> owner, Object outer, T initial, String name) {
		this(new int[] { lb1 }, new int[] { hb1 }, initial, name);
	}

	public Array(int[] hbound, Class<?> owner, Object outer, T initial, String name) {
		this(ones(hbound.length), hbound, owner, outer, initial, name);
	}

	public Array(int[] lbound, int[] hbound, Class<?> owner, Object outer, T initial, String name) {
		this(lbound, hbound, initial, name);
	}

	/*
	 * The same with a list of initial values (INIT(1,2,3)): they go to the elements in row-major
	 * order; elements past the list keep the first value.
	 */
	public Array(int hb1, Class<?> owner, Object outer, T[] initial, String name) {
		this(1, hb1, owner, outer, initial, name);
	}

	public Array(int lb1, int hb1, Class<?> owner, Object outer, T[] initial, String name) {
		this(new int[] { lb1 }, new int[] { hb1 }, owner, outer, initial, name);
	}

	public Array(int[] hbound, Class<?> owner, Object outer, T[] initial, String name) {
		this(ones(hbound.length), hbound, owner, outer, initial, name);
	}

	public Array(int[] lbound, int[] hbound, Class<?> owner, Object outer, T[] initial, String name) {
		// An empty list gives null as the initial value.
		this(lbound, hbound, initial.length > 0 ? initial[0] : null, name);
		// A list longer than the element count is cut off.
		System.arraycopy(initial, 0, elements, 0, Math.min(initial.length, elements.length));
	}

	private static int[] ones(int n) {
		int[] lbound = new int[n];
		java.util.Arrays.fill(lbound, 1);
		return lbound;
	}

	/** A copy of another array: same bounds, same elements. */
	public Array(Array<T> from) {
		// The bounds are cloned so the copy owns them; the element objects themselves are shared.
		this(from.lbound.clone(), from.hbound.clone(), from.initial, from.name);
		System.arraycopy(from.elements, 0, elements, 0, elements.length);
		filled = from.filled;
	}

	private Array(int[] lbound, int[] hbound, T initial, String name) {
		this.lbound = lbound;
		this.hbound = hbound;
		this.initial = initial;
		this.name = name;
		int count = 1;
		for (int d = 0; d < lbound.length; d++) {
			// An upper bound below the lower one raises ERROR, and the dimension is made empty (hb
			// = lb - 1). This changes the passed bounds array itself, and the count of 0 then
			// raises DIMZERO too.
			if (hbound[d] < lbound[d]) {
				Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.DIMERROR, (String) null, name);
				hbound[d] = lbound[d] - 1;
			}
			// The count is the product of the extents: bounds (0:2, 1:4) give 3 * 4 = 12.
			count *= hbound[d] - lbound[d] + 1;
		}
		if (count == 0) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.DIMZERO, (String) null, name);
		}
		// After DIMZERO the array still exists, with no elements.
		elements = new Object[count];
		java.util.Arrays.fill(elements, initial);
	}

	/** The place of an element in the row-major storage, or -1 after SUBSCRIPTRANGE. */
	private int index(int... idx) {
		if (idx.length != lbound.length) {
			Condition.RaiseCondition(Condition.CONDITION.SUBSCRIPTRANGE, Condition.MessagesAndCodes.DIMCHANGE, (String) null, name);
			return -1;
		}
		int at = 0;
		for (int d = 0; d < idx.length; d++) {
			if (idx[d] < lbound[d] || idx[d] > hbound[d]) {
				Condition.RaiseCondition(Condition.CONDITION.SUBSCRIPTRANGE, Condition.MessagesAndCodes.RANGE, (String) null,
						d + 1, idx[d], lbound[d], hbound[d]);
				return -1;
			}
			// Row-major place: for bounds (1:2, 1:3), subscripts (2,3) give (0*2 + 1)*3 + 2 = 5,
			// the last of 6 places.
			at = at * (hbound[d] - lbound[d] + 1) + idx[d] - lbound[d];
		}
		return at;
	}

	/** The element at the subscripts, or null when they are out of range. */
	@SuppressWarnings("unchecked")
	public T get(int... idx) {
		int at = index(idx);
		// An out-of-range subscript gives null here, not the initial value.
		return at < 0 ? null : (T) elements[at];
	}

	/**
	 * A cross-section, as a new array holding copies of the elements: a null subscript (*) and
	 * the subscripts left out at the end run over their dimension, the others fix theirs. M(1,*)
	 * of a 2 by 3 array is the row of M(1,1), M(1,2), M(1,3).
	 */
	public Array<T> getSlice(Integer... idx) {
		int dims = lbound.length;
		// Fixed subscripts are not checked here; for a bad one, get raises SUBSCRIPTRANGE for each
		// element and stores null. Subscripts past the last dimension are ignored.
		int[] at = lbound.clone();
		int free = 0;
		for (int d = 0; d < dims; d++) {
			if (d < idx.length && idx[d] != null) {
				at[d] = idx[d];
			} else {
				free++;
			}
		}
		int[] lb = new int[free], hb = new int[free];
		for (int d = 0, f = 0; d < dims; d++) {
			if (d >= idx.length || idx[d] == null) {
				lb[f] = lbound[d];
				hb[f++] = hbound[d];
			}
		}
		// With no free dimension, the bounds are empty and the slice holds one element.
		Array<T> ret = new Array<T>(lb, hb, initial, name);
		for (int i = 0; i < ret.elements.length; i++) {
			ret.elements[i] = get(at);
			// the next free subscripts, the last one running fastest
			for (int d = dims - 1; d >= 0; d--) {
				if (d < idx.length && idx[d] != null) {
					continue;
				}
				// A subscript past its upper bound wraps to its lower bound, and the free
				// dimension before it steps on.
				if (++at[d] <= hbound[d]) {
					break;
				}
				at[d] = lbound[d];
			}
		}
		return ret;
	}

	/** Sets the element at the subscripts; nothing is set when they are out of range. */
	public Array<T> set(T value, int... idx) {
		int at = index(idx);
		if (at >= 0) {
			elements[at] = value;
		}
		return this;
	}

	/** Sets every element to the value (an array assignment of a scalar). */
	public Array<T> assign(T value) {
		// Every element gets the same reference, so a mutable value is shared by all of them.
		java.util.Arrays.fill(elements, value);
		return this;
	}

	/**
	 * Array assignment: the elements of from in row-major order; a one-element array (a scalar
	 * the generator converted) sets every element. Other counts raise ERROR (DIMCHANGE).
	 */
	public Array<T> assign(Array<T> from) {
		if (from.elements.length == 1) {
			java.util.Arrays.fill(elements, from.elements[0]);
		} else if (from.elements.length == elements.length) {
			// Different bounds with the same count are accepted; only the element order matters.
			System.arraycopy(from.elements, 0, elements, 0, elements.length);
		} else {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.DIMCHANGE, (String) null, name);
		}
		return this;
	}

	/**
	 * Puts the element in the next place not yet filled.
	 * @return true while places remain to be filled
	 */
	public boolean fill(T element) {
		// Calls after the last place are ignored and keep returning false.
		if (filled < elements.length) {
			elements[filled++] = element;
		}
		return filled < elements.length;
	}

	public T getInitial() {
		return initial;
	}

	/** The lower bound of dimension dim (from 1); DIMINVALID for another dimension. */
	public int getLBound(Integer dim) {
		// dim is unboxed, so a null dim throws NullPointerException. After DIMINVALID the result
		// is 0.
		if (dim < 1 || dim > lbound.length) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.DIMINVALID, (String) null, dim);
			return 0;
		}
		return lbound[dim - 1];
	}

	/** The upper bound of dimension dim (from 1); DIMINVALID for another dimension. */
	public int getHBound(Integer dim) {
		if (dim < 1 || dim > hbound.length) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.DIMINVALID, (String) null, dim);
			return 0;
		}
		return hbound[dim - 1];
	}

	/** The element at place i (from 0) of the row-major storage. */
	@SuppressWarnings("unchecked")
	public T getAbsolute(int i) {
		// There is no bounds check of its own: a place outside the storage throws
		// ArrayIndexOutOfBoundsException.
		return (T) elements[i];
	}

	/** The storage size in bytes: the sizes of all elements. */
	public int getSize() {
		int size = 0;
		for (Object e : elements) {
			// Each element adds its own size, so elements of different lengths are summed as they
			// are.
			size += EPLITYPES.sizeof(e);
		}
		return size;
	}

	/** The storage of the elements in row-major order. */
	public byte[] toBytes() {
		ByteBuilder bb = new ByteBuilder();
		for (Object e : elements) {
			bb.append(EPLIConversion.toBytes(e));
		}
		return bb.toBytes();
	}

	/** Sets the elements, in row-major order, from storage made by toBytes. */
	public void fromBytes(byte[] bytes) {
		ByteBuilder bb = new ByteBuilder(bytes);
		for (int i = 0; i < elements.length; i++) {
			// Each current element gives the type to read, so the bytes must come from an array of
			// the same shape and element types.
			elements[i] = EPLIConversion.fromBytes(elements[i], bb);
		}
	}

	/**
	 * The elements as PUT LIST writes them (name null), separated by blanks, or as PUT DATA does,
	 * each as name(subscripts)=value. mode 1: character elements, quoted for PUT DATA with their
	 * quotes doubled; mode 2: bit elements, written as '0101'B; 0: the others, as their text.
	 */
	public static String toString(Array<?> array, String name, int mode) {
		StringBuilder ret = new StringBuilder();
		// idx follows the subscripts of element i for the PUT DATA names.
		int[] idx = array.lbound.clone();
		for (int i = 0; i < array.elements.length; i++) {
			Object e = array.elements[i];
			if (i > 0) {
				ret.append(' ');
			}
			if (name != null) {
				ret.append(name).append('(');
				for (int d = 0; d < idx.length; d++) {
					ret.append(d > 0 ? "," : "").append(idx[d]);
				}
				ret.append(")=");
			}
			if (mode == 2) {
				// A bit element not held as a Boolean is written as its text.
				ret.append(e instanceof Boolean ? ((Boolean) e ? "'1'B" : "'0'B") : String.valueOf(e));
			} else if (mode == 1 && name != null) {
				ret.append('\'').append(EPLIConversion.toString(e).replace("'", "''")).append('\'');
			} else {
				ret.append(EPLIConversion.toString(e));
			}
			// the next subscripts, the last one running fastest
			for (int d = idx.length - 1; d >= 0 && ++idx[d] > array.hbound[d]; d--) {
				idx[d] = array.lbound[d];
			}
		}
		return ret.toString();
	}
}
