package com.welbenex.dds;

import com.welbenex.term.KeyValue;
import com.welbenex.term.ScreenHandler;

import java.awt.event.KeyEvent;
import java.util.ArrayList;
import java.util.List;

/**
 * A display device on a character terminal ({@link ScreenHandler}, window or console). Input
 * fields are underlined; TAB and the cursor keys move between them, ENTER ends the input, and the
 * function keys the format enables (CAnn, CFnn) end it too, setting their response indicators.
 */
public class AS400Console extends AS400TransactionDevice {

	/** Attribute bits of the terminal. */
	static final int HIGH = 0x400, REVERSE = 0x1000, UNDERLINE = 0x2000, BLINK = 0x80;

	private final ScreenHandler term;
	private final int defaultFG;
	private final int defaultBG;

	public AS400Console(String name, ScreenHandler term, int defaultFG, int defaultBG, Object as400) {
		super(name);
		this.term = term;
		this.defaultFG = defaultFG;
		this.defaultBG = defaultBG;
	}

	public boolean open() {
		term.setAttributes(0, defaultFG, defaultBG);
		term.clearScreen();
		term.refresh();
		return true;
	}

	public void close() {
		activeRecords.clear();
		subfiles.clear();
	}

	public void write() {
		term.refresh();
	}

	public boolean scroll(int linesFrom, int linesTo, boolean scrollUp, int lines) {
		return false;
	}

	/** The terminal attribute bits of a field: DSPATR HI/RI/UL/BL where they hold, inputs underlined. */
	static int attributes(DisplayRecordObject.Field f, boolean[] indicators) {
		int attr = 0;
		if (f.isInput())
			attr |= UNDERLINE;
		if (DDSFile.holds(f.attributeCondition, indicators)) {
			for (String a : f.attributes) {
				if (a.equals("HI"))
					attr |= HIGH;
				else if (a.equals("RI"))
					attr |= REVERSE;
				else if (a.equals("UL"))
					attr |= UNDERLINE;
				else if (a.equals("BL"))
					attr |= BLINK;
			}
		}
		return attr;
	}

	/** The palette index a field is drawn in: its COLOR, white when high, else the default. */
	int foreground(DisplayRecordObject.Field f, int attr) {
		if (f.color >= 0)
			return f.color;
		// 15 is WHT in the palette of DDSFile.color.
		return (attr & HIGH) != 0 ? 15 : defaultFG;
	}

	static boolean hidden(DisplayRecordObject.Field f, boolean[] indicators) {
		return f.attributes.contains("ND") && DDSFile.holds(f.attributeCondition, indicators);
	}

	/** The text of a field from its bytes in the record: numbers as digits with their decimal point, a minus after. */
	static String toScreen(DisplayRecordObject.Field f, byte[] area) {
		if (f.constant != null)
			return f.constant;
		StringBuilder b = new StringBuilder();
		boolean negative = false;
		for (int i = 0; i < f.length; i++) {
			// Bytes past the end of the area read as blanks.
			int c = f.offset + i < area.length ? area[f.offset + i] & 0xff : ' ';
			if (f.isNumeric()) {
				// A last digit with zone 0x7 marks a negative number, and its low nibble is the
				// digit. Example: 0x75 is 5, negative.
				if (i == f.length - 1 && (c & 0xf0) == 0x70) {
					negative = true;
					c = '0' + (c & 0x0f);
				}
				// Any byte that is not a digit shows as zeroCharacter.
				b.append(c >= '0' && c <= '9' ? (char) c : zeroCharacter);
			} else {
				b.append(c < ' ' ? ' ' : (char) c);
			}
		}
		if (f.isNumeric() && f.decimals > 0)
			b.insert(f.length - f.decimals, decimalSeparator);
		if (f.isNumeric() && negative)
			b.append('-');
		return b.toString();
	}

	/**
	 * The bytes of a field for what the user typed: text left justified and blank filled; numbers
	 * scaled to the field's decimals, right justified and zero filled, negative ones with the sign
	 * in the zone of the last digit; zeros past the field's decimals are dropped. Null when a number
	 * does not fit or is not a number.
	 */
	static byte[] fromInput(DisplayRecordObject.Field f, String text) {
		byte[] b = new byte[f.length];
		if (!f.isNumeric()) {
			for (int i = 0; i < b.length; i++)
				b[i] = (byte) (i < text.length() ? text.charAt(i) : ' ');
			return b;
		}
		// Grouping separators go first, so "1,234" reads as 1234.
		String s = text.trim().replace(String.valueOf(groupingSeparator), "");
		boolean negative = false;
		// The sign may lead or trail. Only one sign is stripped, so "-5-" fails the digit test
		// below.
		if (s.endsWith("-") || s.startsWith("-")) {
			negative = true;
			s = s.startsWith("-") ? s.substring(1) : s.substring(0, s.length() - 1);
		}
		if (s.startsWith("+"))
			s = s.substring(1);
		String whole = s;
		String fraction = "";
		int point = s.indexOf(decimalSeparator);
		if (point >= 0) {
			whole = s.substring(0, point);
			fraction = s.substring(point + 1);
		}
		// Example: 2 decimals, "1.500" leaves fraction "50". "1.505" keeps "505" and is refused.
		while (fraction.length() > f.decimals && fraction.endsWith("0"))
			fraction = fraction.substring(0, fraction.length() - 1);
		// \d* also matches nothing, so a blank numeric entry becomes all zeros.
		if (!(whole + fraction).matches("\\d*") || fraction.length() > f.decimals)
			return null;
		while (fraction.length() < f.decimals)
			fraction += "0";
		// Leading zeros go, but one digit is kept. Example: length 3, input "0001", gives "1" and
		// then "001".
		String digits = (whole + fraction).replaceFirst("^0+(?=\\d)", "");
		if (digits.length() > f.length)
			return null;
		while (digits.length() < f.length)
			digits = "0" + digits;
		for (int i = 0; i < b.length; i++)
			b[i] = (byte) digits.charAt(i);
		// A negative zero is stored unsigned.
		if (negative && Long.parseLong(digits) != 0)
			b[b.length - 1] = (byte) (0x70 | (b[b.length - 1] & 0x0f));
		return b;
	}

	/** The characters that may be typed into a field. */
	static String validChars(DisplayRecordObject.Field f) {
		return f.isNumeric() ? "0123456789+-" + decimalSeparator + groupingSeparator : null;
	}

	public int writeRecord(DDSFile file, DisplayRecordObject record, boolean[] indicators, int line, byte[] data,
			int dataOffset, int minbytes) {
		try {
			// Without OVERLAY both the screen and the active formats start over, so a READ finds
			// only this format and overlays written after it.
			if (!record.overlay) {
				term.setAttributes(0, defaultFG, defaultBG);
				term.clearScreen();
				activeRecords.clear();
			}
			byte[] area = new byte[record.length];
			java.util.Arrays.fill(area, (byte) ' ');
			if (data != null)
				System.arraycopy(data, dataOffset, area, 0, Math.max(0, Math.min(area.length, data.length - dataOffset)));
			// READ judges conditions with this copy, so later changes the caller makes to its
			// indicators do not count. 100 covers every two-digit indicator.
			boolean[] shown = indicators == null ? new boolean[100] : indicators.clone();
			// readRecord fills this same area array.
			activeRecords.put(record.name.toUpperCase(), new Object[] {record, area, shown});
			for (DisplayRecordObject.Field f : record.fields) {
				if (!f.isShown() || f.line <= 0 || !DDSFile.holds(f.condition, shown))
					continue;
				int attr = attributes(f, shown);
				String text = toScreen(f, area);
				if (hidden(f, shown))
					text = text.replaceAll(".", " ");
				term.move(f.line - 1, f.column - 1);
				term.setAttributes(attr, foreground(f, attr), defaultBG);
				term.print(text);
			}
			term.setAttributes(0, defaultFG, defaultBG);
			term.refresh();
			nameOfLastRecordWritten = record.name;
			return 0;
		} catch (RuntimeException e) {
			// The error code here is Integer.MIN_VALUE.
			return Integer.MIN_VALUE;
		}
	}

	private static final int[] MOVE_KEYS = {KeyEvent.VK_ENTER, KeyEvent.VK_PAGE_UP, KeyEvent.VK_PAGE_DOWN};

	/** The keys that end a field: ENTER, the page keys and F1-F24. */
	static KeyValue[] terminators() {
		List<KeyValue> keys = new ArrayList<KeyValue>();
		for (int code : MOVE_KEYS)
			keys.add(key(code));
		for (int i = 1; i <= 24; i++)
			keys.add(key(i <= 12 ? KeyEvent.VK_F1 + i - 1 : KeyEvent.VK_F13 + i - 13));
		return keys.toArray(new KeyValue[0]);
	}

	private static KeyValue key(int code) {
		KeyValue k = new KeyValue();
		k.setKeyCode(code);
		return k;
	}

	/** The function key number 1-24 of a key code, or 0. */
	static int functionKey(int code) {
		if (code >= KeyEvent.VK_F1 && code <= KeyEvent.VK_F12)
			return code - KeyEvent.VK_F1 + 1;
		if (code >= KeyEvent.VK_F13 && code <= KeyEvent.VK_F24)
			return code - KeyEvent.VK_F13 + 13;
		return 0;
	}

	public int readRecord(DDSFile file, String format, boolean[] indicators, byte[] data, int dataOffset, int length) {
		Object[] active = activeRecords.get(format.trim().toUpperCase());
		if (active == null)
			return Integer.MIN_VALUE;
		DisplayRecordObject record = (DisplayRecordObject) active[0];
		byte[] area = (byte[]) active[1];
		boolean[] shown = (boolean[]) active[2];
		List<DisplayRecordObject.Field> inputs = new ArrayList<DisplayRecordObject.Field>();
		for (DisplayRecordObject.Field f : record.fields)
			if (f.isInput() && f.line > 0 && DDSFile.holds(f.condition, shown))
				inputs.add(f);
		String[] values = new String[inputs.size()];
		for (int i = 0; i < values.length; i++)
			values[i] = toScreen(inputs.get(i), area);
		KeyValue[] terminators = terminators();
		int index = 0;
		int fkey;
		boolean changed = false;
		while (true) {
			int code;
			// With no input fields, keys are read raw, and CR or LF counts as Enter.
			if (inputs.isEmpty()) {
				KeyValue k = term.getChar();
				code = k.getKeyChar() == '\r' || k.getKeyChar() == '\n' ? KeyEvent.VK_ENTER : k.getKeyCode();
			} else {
				DisplayRecordObject.Field f = inputs.get(index);
				int attr = attributes(f, shown);
				term.move(f.line - 1, f.column - 1);
				term.setAttributes(attr, foreground(f, attr), defaultBG);
				String typed = term.getString(values[index], false, hidden(f, shown), terminators, 0, false, ' ',
						validChars(f), false, null);
				if (typed != null && !typed.equals(values[index])) {
					values[index] = typed;
					changed = true;
				}
				KeyValue t = term.getTerminator();
				// A null terminator means the field was left by a moving key. Up or a shifted key
				// goes back, anything else goes forward, and both wrap. Example: 3 fields, back
				// from 0, gives (0+2)%3 = 2.
				if (t == null) {
					KeyValue x = term.getExitKey();
					boolean back = x != null && (x.getKeyCode() == KeyEvent.VK_UP
							|| (x.getKeyModifier() & KeyValue.SHIFT_MODIFIER) != 0);
					index = (index + (back ? inputs.size() - 1 : 1)) % inputs.size();
					continue;
				}
				code = t.getKeyCode();
			}
			fkey = functionKey(code);
			// A function key the format does not enable beeps, and the input goes on.
			if (fkey > 0 && !record.keys.containsKey(fkey)) {
				term.beep();
				continue;
			}
			// Keys other than Enter, the page keys and enabled function keys are ignored.
			if (fkey == 0 && code != KeyEvent.VK_ENTER && code != KeyEvent.VK_PAGE_UP && code != KeyEvent.VK_PAGE_DOWN)
				continue;
			// CA keys skip validation, and their values are not copied back below.
			if (!record.keysWithoutData.contains(fkey)) {
				int bad = -1;
				for (int i = 0; i < inputs.size() && bad < 0; i++)
					if (fromInput(inputs.get(i), values[i]) == null)
						bad = i;
				// The cursor returns to the first field that does not convert.
				if (bad >= 0) {
					term.beep();
					index = bad;
					continue;
				}
			}
			// Example: F3 gives "03".
			keyPressed = fkey > 0 ? (fkey < 10 ? "0" : "") + fkey
					: code == KeyEvent.VK_PAGE_DOWN ? "90" : code == KeyEvent.VK_PAGE_UP ? "91" : "00";
			break;
		}
		term.setAttributes(0, defaultFG, defaultBG);
		if (!record.keysWithoutData.contains(fkey)) {
			for (int i = 0; i < inputs.size(); i++) {
				byte[] b = fromInput(inputs.get(i), values[i]);
				if (b != null)
					System.arraycopy(b, 0, area, inputs.get(i).offset, b.length);
			}
		}
		if (data != null)
			System.arraycopy(area, 0, data, dataOffset, Math.max(0, Math.min(area.length, data.length - dataOffset)));
		// Every response indicator is reset before the pressed key's one is set. indicators must
		// be non-null and longer than the highest response indicator number.
		for (Integer n : record.responseIndicators)
			indicators[n] = false;
		Integer response = record.keys.get(fkey);
		// A key enabled without an indicator (0) sets nothing.
		if (fkey > 0 && response != null && response > 0)
			indicators[response] = true;
		lastRecordReadActive = true;
		lastRecordReadChanged = changed;
		return 0;
	}
}
