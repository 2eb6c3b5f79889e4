package com.welbenex.jcl;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.NoSuchElementException;

/**
 * A JCL symbol (name and value) and, through its next link, a list of symbols: the parameters of a
 * PROC or an EXEC, the SET symbols of a job, the system symbols. Lookups take the first match, so a
 * list placed in front hides the same names further on.
 */
public class NameValue implements Iterable<NameValue> {

	public static enum SymType {
		PARAMETER, STATICSYMBOL, DYNAMICSYMBOL
	}

	public String name;
	public String idValue;
	private String value;
	private SymType symType;
	private NameValue next;

	public NameValue(String name) {
		this(SymType.PARAMETER, name);
	}

	public NameValue(SymType type, String name) {
		this.symType = type;
		this.name = name;
	}

	/**
	 * Copies one symbol, without the list it stands in.
	 */
	public NameValue(NameValue cpy) {
		this.symType = cpy.symType;
		this.name = cpy.name;
		this.idValue = cpy.idValue;
		this.value = cpy.value;
	}

	/**
	 * A copy of the lists given, one after the other (null lists are skipped).
	 */
	public NameValue(NameValue... lists) {
		// Each list is duplicated, so the lists given are never changed. This object then takes
		// over the head's fields, which makes it the head of the joined copy. Example: (A,B) and
		// (C) give A,B,C.
		NameValue all = null;
		for (NameValue list : lists) {
			if (list != null) {
				all = all == null ? list.duplicate() : all.append(list.duplicate());
			}
		}
		// When every list is null, the result is a single placeholder symbol with no value.
		if (all == null) {
			all = new NameValue("$$UNDEFINED$$");
		}
		this.symType = all.symType;
		this.name = all.name;
		this.idValue = all.idValue;
		this.value = all.value;
		this.next = all.next;
	}

	public NameValue next() {
		return next;
	}

	public NameValue set(String value) {
		this.value = value;
		return this;
	}

	public NameValue set(int value) {
		return set(Integer.toString(value));
	}

	public NameValue set(Integer value) {
		return set(value == null ? null : value.toString());
	}

	public NameValue set(boolean value) {
		return set(value ? "TRUE" : "FALSE");
	}

	/**
	 * Keeps the symbol that stands for this value (given with or without its ampersand).
	 */
	public NameValue setID(String id) {
		idValue = id != null && id.startsWith("&") ? id.substring(1) : id;
		return this;
	}

	public boolean hasValue() {
		// A dynamic symbol counts as having a value even when none is set, because evaluate
		// computes one.
		return value != null || symType == SymType.DYNAMICSYMBOL;
	}

	/**
	 * Puts list after the last symbol of this list.
	 * @return this list
	 */
	public NameValue add(NameValue list) {
		return append(list);
	}

	public NameValue append(NameValue list) {
		NameValue last = this;
		// If list is already a node of this list, nothing is linked. This keeps the walk from
		// closing a loop on a list appended twice. A null list changes nothing, and any nodes
		// after list come along with it.
		while (last.next != null) {
			if (last == list) {
				return this;
			}
			last = last.next;
		}
		if (last != list) {
			last.next = list;
		}
		return this;
	}

	/**
	 * Puts a copy of list in front of this list, keeping this object as the list's head.
	 */
	public void prepend(NameValue list) {
		if (list == null) {
			return;
		}
		// Callers hold this object as the list's head. So the old head's fields move into a new
		// node behind the copy, and this object takes the copy's first symbol.
		NameValue copy = list.duplicate();
		NameValue oldHead = new NameValue(this);
		oldHead.next = this.next;
		copy.append(oldHead);
		this.symType = copy.symType;
		this.name = copy.name;
		this.idValue = copy.idValue;
		this.value = copy.value;
		this.next = copy.next;
	}

	/**
	 * Drops the symbols whose name stands earlier in the list.
	 * @return this list
	 */
	public NameValue trim() {
		// Keeps the first symbol of each name and compares names without case. Example:
		// A=1,B=2,a=3 becomes A=1,B=2. The head is never removed.
		for (NameValue nv = this; nv != null; nv = nv.next) {
			NameValue prior = nv;
			for (NameValue later = nv.next; later != null; later = later.next) {
				if (later.name != null && later.name.equalsIgnoreCase(nv.name)) {
					prior.next = later.next;
				} else {
					prior = later;
				}
			}
		}
		return this;
	}

	public NameValue duplicate() {
		NameValue head = new NameValue(this);
		NameValue tail = head;
		for (NameValue nv = next; nv != null; nv = nv.next) {
			tail.next = new NameValue(nv);
			tail = tail.next;
		}
		return head;
	}

	public NameValue get(String name) {
		if (name == null) {
			return null;
		}
		for (NameValue nv = this; nv != null; nv = nv.next) {
			if (name.equalsIgnoreCase(nv.name)) {
				return nv;
			}
		}
		return null;
	}

	public boolean contains(String name) {
		return get(name) != null;
	}

	/**
	 * The symbol's value, its own symbols replaced from context (when given); dynamic symbols
	 * without a value give the current date or time.
	 */
	public String evaluate(NameValue context) {
		String v = value;
		if (v == null && symType == SymType.DYNAMICSYMBOL) {
			v = dynamicValue(name);
		}
		// Symbols are replaced only when a context is given and the value holds an ampersand.
		if (v != null && context != null && v.indexOf('&') >= 0) {
			v = context.replace(v, 0);
		}
		return v;
	}

	/**
	 * Replaces every &amp;NAME (a following period ends the name and goes with it) by the value of
	 * NAME in this list; names without a value and &amp;&amp; (temporary datasets) stay.
	 */
	public String replace(String text) {
		return replace(text, 0);
	}

	private String replace(String text, int depth) {
		if (text == null || text.indexOf('&') < 0) {
			return text;
		}
		StringBuilder sb = new StringBuilder();
		int i = 0;
		while (i < text.length()) {
			char c = text.charAt(i);
			if (c != '&') {
				sb.append(c);
				i++;
				continue;
			}
			// &&NAME is copied unchanged.
			if (i + 1 < text.length() && text.charAt(i + 1) == '&') {
				int j = i + 2;
				while (j < text.length() && isNameChar(text.charAt(j))) {
					j++;
				}
				sb.append(text, i, j);
				i = j;
				continue;
			}
			int j = i + 1;
			while (j < text.length() && isNameChar(text.charAt(j))) {
				j++;
			}
			// A lone ampersand with no name after it is copied as it stands. The symbol found is
			// evaluated without context, so nested symbols are resolved by the recursion below.
			NameValue found = j > i + 1 ? get(text.substring(i + 1, j)) : null;
			String v = found == null ? null : found.evaluate(null);
			// Names without a value keep their period. Example: &X. stays &X. when X has no value.
			if (v == null) {
				sb.append(text, i, j);
				i = j;
				continue;
			}
			// Nesting stops after 10 levels, so a symbol that names itself can't recurse without
			// end. Example: A='&B.' and B='X' turn &A..DATA into X.DATA.
			if (depth < 10 && v.indexOf('&') >= 0) {
				v = replace(v, depth + 1);
			}
			sb.append(v);
			i = j;
			if (i < text.length() && text.charAt(i) == '.') {
				i++;
			}
		}
		return sb.toString();
	}

	private static boolean isNameChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_' || c == '#' || c == '@' || c == '$';
	}

	/**
	 * Replaces the symbols in the value of item.
	 */
	public void replace(NameValue item) {
		if (item != null) {
			item.value = replace(item.value);
		}
	}

	/**
	 * Returns new arrays. The list given and its arrays are left as they were.
	 */
	public LinkedList<String[]> replace(LinkedList<String[]> list) {
		if (list == null) {
			return null;
		}
		LinkedList<String[]> out = new LinkedList<String[]>();
		for (String[] entry : list) {
			String[] copy = new String[entry.length];
			for (int i = 0; i < entry.length; i++) {
				copy[i] = replace(entry[i]);
			}
			out.add(copy);
		}
		return out;
	}

	private static String dynamicValue(String name) {
		Date now = new Date();
		Calendar cal = Calendar.getInstance();
		// A leading L is dropped, so LHR gives the same as HR. All formats use the default time
		// zone. DS is milliseconds, padded to three digits.
		String n = name.startsWith("L") ? name.substring(1) : name;
		switch (n) {
		case "DATE":
			return new SimpleDateFormat("yyyy/DDD").format(now);
		case "DAY":
			return new SimpleDateFormat("dd").format(now);
		case "DS":
			return new SimpleDateFormat("SSS").format(now);
		case "HHMMSS":
			return new SimpleDateFormat("HHmmss").format(now);
		case "HR":
			return new SimpleDateFormat("HH").format(now);
		case "JDAY":
			return new SimpleDateFormat("DDD").format(now);
		case "MIN":
			return new SimpleDateFormat("mm").format(now);
		case "MON":
			return new SimpleDateFormat("MM").format(now);
		case "SEC":
			return new SimpleDateFormat("ss").format(now);
		case "SEQ":
			return "0";
		case "TIME":
			return new SimpleDateFormat("HH.mm.ss").format(now);
		case "WDAY":
			// DAY_OF_WEEK runs from 1 (Sunday) to 7, hence the minus one.
			return new String[] { "SUN", "MON", "TUE", "WED", "THU", "FRI", "SAT" }[cal.get(Calendar.DAY_OF_WEEK) - 1];
		case "YR2":
			return new SimpleDateFormat("yy").format(now);
		case "YR4":
			return new SimpleDateFormat("yyyy").format(now);
		case "YYMMDD":
			return new SimpleDateFormat("yyMMdd").format(now);
		default:
			return null;
		}
	}

	@Override
	public Iterator<NameValue> iterator() {
		final NameValue head = this;
		return new Iterator<NameValue>() {
			private NameValue cursor = head;

			public boolean hasNext() {
				return cursor != null;
			}

			public NameValue next() {
				if (cursor == null) {
					throw new NoSuchElementException();
				}
				NameValue nv = cursor;
				cursor = cursor.next;
				return nv;
			}
		};
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
