/*
 * Reads a display file's DDS source into a DisplayFileObject of record formats and fields. The
 * source is parsed on the first call to getDisplayFileObject and cached until close. The format
 * lookups go through objectOrNull, so a file that cannot be read looks like one with no formats.
 * parse cuts each line into fixed columns, hands keyword text to keywords, and finally assigns
 * field offsets; holds evaluates indicator conditions when fields are shown.
 */
package com.welbenex.dds;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A display file read from its DDS source (fixed columns: 7 comment, 8-16 conditioning
 * indicators, 17 R for a record format, 19-28 name, 30-34 length, 35 data type, 36-37 decimals,
 * 38 usage, 39-41 line, 42-44 position, 45-80 keywords). The keywords known are CAnn/CFnn with an
 * optional response indicator, 'constant', DSPATR, COLOR, OVERLAY, INZRCD, SFL, SFLCTL and INDARA;
 * others are kept out of the way.
 */
public class DDSFile {

	/**
	 * For example "CF03(03 'Exit')" gives F, 03 and indicator 03; the [^)]* lets text follow the
	 * indicator inside the parentheses.
	 */
	private static final Pattern KEY = Pattern.compile("C([AF])(\\d\\d)(?:\\((\\d\\d)[^)]*\\))?");
	/**
	 * The alternatives are name(args), a quoted constant with '' as an escaped quote, and a bare
	 * word; find skips characters that match none of them.
	 */
	private static final Pattern KEYWORD = Pattern.compile("(\\w+)\\(([^)]*)\\)|'((?:[^']|'')*)'|(\\w+)");

	private final File source;
	private DisplayFileObject fileObject;

	/** The display file with this name (or this name with .dds), read when first used. */
	public DDSFile(String name) {
		name = name.trim();
		File f = new File(name);
		// The extensions are tried only while the plain name is not a file, so the first existing
		// match wins; if none exists, source keeps the plain name and exists() is false.
		for (String ext : new String[] {".dds", ".DDS"})
			if (!f.isFile() && new File(name + ext).isFile())
				f = new File(name + ext);
		source = f;
	}

	public boolean exists() {
		return source.isFile();
	}

	public void close() {
		fileObject = null;
	}

	public DisplayFileObject getDisplayFileObject() throws IOException {
		if (fileObject == null)
			fileObject = parse(source);
		return fileObject;
	}

	private DisplayFileObject objectOrNull() {
		try {
			return getDisplayFileObject();
		} catch (IOException e) {
			// An I/O error turns into null here, so the lookup methods return null instead of
			// throwing.
			return null;
		}
	}

	/** The record format with the name; null when the file has none. */
	public DisplayRecordObject allocateDisplayRecordObject(String name) {
		DisplayFileObject o = objectOrNull();
		if (o == null || name == null)
			return null;
		for (DisplayRecordObject r : o.records)
			if (r.name.equalsIgnoreCase(name.trim()))
				return r;
		return null;
	}

	/** The record format after the named one (the control record after a subfile record). */
	public DisplayRecordObject allocateDisplayRecordObjectAfter(String name) {
		DisplayFileObject o = objectOrNull();
		DisplayRecordObject r = allocateDisplayRecordObject(name);
		if (r == null)
			return null;
		int i = o.records.indexOf(r);
		// The next format in file order; the last format has none and gives null.
		return i + 1 < o.records.size() ? o.records.get(i + 1) : null;
	}

	/** Formats are read only; nothing is held for a caller. */
	public void deallocateDisplayRecordObject(DisplayRecordObject r) {
	}

	public String getFirstRecordsFormatName() {
		DisplayFileObject o = objectOrNull();
		return o == null || o.records.isEmpty() ? null : o.records.get(0).name;
	}

	static DisplayFileObject parse(File f) throws IOException {
		DisplayFileObject file = new DisplayFileObject();
		DisplayRecordObject fileLevel = new DisplayRecordObject("");
		DisplayRecordObject record = null;
		DisplayRecordObject.Field field = null;
		BufferedReader in = new BufferedReader(new FileReader(f));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				if (line.trim().length() == 0)
					continue;
				StringBuilder b = new StringBuilder(line);
				// Padding to 80 columns keeps the fixed-column substrings from failing on short
				// lines.
				while (b.length() < 80)
					b.append(' ');
				String l = b.toString();
				if (l.charAt(6) == '*')
					continue;
				String condition = l.substring(7, 16).trim();
				char kind = l.charAt(16);
				String name = l.substring(18, 28).trim();
				String keywords = l.substring(44).trim();
				// Lines before the first R line collect into fileLevel, whose keys and indicators
				// are copied into each format declared afterwards.
				DisplayRecordObject target = record == null ? fileLevel : record;
				if (kind == 'R') {
					record = new DisplayRecordObject(name);
					record.keys.putAll(fileLevel.keys);
					record.keysWithoutData.addAll(fileLevel.keysWithoutData);
					record.responseIndicators.addAll(fileLevel.responseIndicators);
					file.records.add(record);
					field = null;
					target = record;
				} else if (name.length() > 0 || (l.substring(38, 44).trim().length() > 0 && keywords.startsWith("'"))) {
					field = new DisplayRecordObject.Field();
					field.name = name.length() > 0 ? name : null;
					field.length = number(l.substring(29, 34), 0);
					char type = l.charAt(34);
					field.decimals = number(l.substring(35, 37), 0);
					if (type != ' ')
						field.type = type;
					else if (l.substring(35, 37).trim().length() > 0)
						field.type = 'S';
					char usage = l.charAt(37);
					// Constants are always output; named fields default to output when column 38
					// is blank.
					field.usage = field.name == null ? 'O' : usage == ' ' ? 'O' : usage;
					field.line = number(l.substring(38, 41), 0);
					field.column = number(l.substring(41, 44), 0);
					field.condition = condition.length() > 0 ? condition : null;
					// The field keeps the line's condition, and the keywords on the same line get
					// an empty one, so a DSPATR on the field's own line has no attributeCondition
					// and follows the field's condition instead.
					condition = "";
					record.fields.add(field);
				}
				addIndicators(target.optionIndicators, condition);
				if (field != null && field.condition != null)
					addIndicators(target.optionIndicators, field.condition);
				// Unnamed continuation lines pass the current field, so their keywords attach to
				// it; R lines, and continuation lines with no current field, apply keywords to the
				// format.
				keywords(file, target, kind == 'R' || name.length() == 0 && field == null ? null : field, keywords, condition);
			}
		} finally {
			in.close();
		}
		for (DisplayRecordObject r : file.records) {
			int offset = 0;
			// Only named fields take space, in declaration order: fields of length 10 and 5 get
			// offsets 0 and 10 and the record length 15, while constants keep offset 0.
			for (DisplayRecordObject.Field fd : r.fields) {
				if (fd.name == null)
					continue;
				fd.offset = offset;
				offset += fd.length;
			}
			r.length = offset;
		}
		return file;
	}

	private static void keywords(DisplayFileObject file, DisplayRecordObject r, DisplayRecordObject.Field field,
			String text, String condition) {
		Matcher m = KEYWORD.matcher(text);
		while (m.find()) {
			if (m.group(3) != null) {
				if (field != null && field.name == null) {
					field.constant = m.group(3).replace("''", "'");
					// When the length columns are blank, a constant is as long as its text.
					if (field.length == 0)
						field.length = field.constant.length();
				}
				continue;
			}
			String word = (m.group(1) != null ? m.group(1) : m.group(4)).toUpperCase();
			String arg = m.group(2) == null ? "" : m.group(2).trim();
			Matcher k = KEY.matcher(m.group());
			if (k.matches()) {
				int key = Integer.parseInt(k.group(2));
				int indicator = k.group(3) == null ? 0 : Integer.parseInt(k.group(3));
				// A later key keyword for the same number replaces its indicator; the indicator is
				// 0 when none is given.
				r.keys.put(key, indicator);
				if (k.group(1).equals("A"))
					r.keysWithoutData.add(key);
				if (indicator > 0 && !r.responseIndicators.contains(indicator))
					r.responseIndicators.add(indicator);
			} else if (word.equals("DSPATR") && field != null) {
				// DSPATR values accumulate on the field across lines; the latest condition
				// replaces any earlier one.
				for (String a : arg.split("\\s+"))
					field.attributes.add(a.toUpperCase());
				field.attributeCondition = condition.length() > 0 ? condition : null;
			} else if (word.equals("COLOR") && field != null) {
				field.color = color(arg.toUpperCase());
			} else if (word.equals("OVERLAY")) {
				r.overlay = true;
			} else if (word.equals("INZRCD")) {
				r.initializeRecord = true;
			} else if (word.equals("SFL")) {
				r.subfile = true;
			} else if (word.equals("SFLCTL")) {
				r.subfileOf = arg;
			} else if (word.equals("INDARA")) {
				file.setUseSeparateIndicatorArea(true);
			}
		}
	}

	/** The palette index of a DDS colour name; -1 for none. */
	static int color(String name) {
		String[] names = {"BLU", "GRN", "TRQ", "RED", "PNK", "YLW", "WHT"};
		int[] index = {9, 10, 11, 12, 13, 14, 15};
		// For example "RED" gives 12; an unknown name gives -1, which leaves the device's default
		// colour in use.
		for (int i = 0; i < names.length; i++)
			if (names[i].equals(name))
				return index[i];
		return -1;
	}

	private static void addIndicators(java.util.Vector<Integer> list, String condition) {
		if (condition == null)
			return;
		Matcher m = Pattern.compile("N?(\\d\\d)").matcher(condition);
		while (m.find()) {
			Integer n = Integer.valueOf(m.group(1));
			// The N prefix is ignored here, and indicator 00 and repeats are skipped.
			if (n > 0 && !list.contains(n))
				list.add(n);
		}
	}

	/**
	 * Whether a condition such as "30", "N30" or "30N31" holds for the indicators (all must).
	 */
	static boolean holds(String condition, boolean[] indicators) {
		if (condition == null || condition.trim().length() == 0)
			return true;
		// Each pair must hold: "30N31" is true only with 30 on and 31 off. A null array, or an
		// indicator past its end, counts as off.
		Matcher m = Pattern.compile("(N?)(\\d\\d)").matcher(condition.replace(" ", ""));
		while (m.find()) {
			int n = Integer.parseInt(m.group(2));
			boolean on = indicators != null && n < indicators.length && indicators[n];
			if (m.group(1).length() > 0 ? on : !on)
				return false;
		}
		return true;
	}

	private static int number(String s, int defaultValue) {
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}
}
