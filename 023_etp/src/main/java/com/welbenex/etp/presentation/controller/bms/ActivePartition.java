package com.welbenex.etp.presentation.controller.bms;

import com.welbenex.etp.presentation.api.Form;
import com.welbenex.etp.presentation.api.FormPresenter;
import com.welbenex.etp.presentation.api.FormRequest;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A partition of the terminal: the map it shows with the field values on the screen, where the
 * cursor is, and the terminal's last input.  Field keys are the field names, NAME_n for the
 * occurrences of a field with OCCURS; NAME___ecobol_attrb holds the attribute bytes a program
 * sent for a field (attribute, color, ps, highlight, validation, outline).
 */
public class ActivePartition
{
	/**
	 * The index in this list is the slot in the six-character attribute string; slot 0 is the
	 * basic attribute byte, so an index of 0 or -1 stores nothing.
	 */
	private static final List<String> EXTENDED = Arrays.asList("", "COLOR", "PS", "HILIGHT", "VALIDN", "OUTLINE");

	private final String name;
	private boolean isUpperCaseTranslation;
	private boolean isASIS;
	private DisplayMapSetObject mapSet;
	private DisplayMapObject map;
	private final Map<String, String> values = new HashMap<>();
	private final Map<String, String> attributes = new HashMap<>();
	/**
	 * -1 means no cursor was given; -2 means the field flagged in the symbolic map; 0 or more is a
	 * screen position.
	 */
	private int cursor = -1;
	private int cursorPosition;
	private char previousAID = '\'';
	private int erase;
	private int controlCode;
	private boolean formfeed;
	private boolean accumulate;
	private int justify;
	private String header = "";
	private String trailer = "";
	private FormRequest pendingRequest;
	private String abendCode;
	private int responseCode;
	private int responseCode2;
	private String statusMessage;

	public ActivePartition(String name, boolean isUpperCaseTranslation)
	{
		this.name = name;
		this.isUpperCaseTranslation = isUpperCaseTranslation;
	}

	public String getName() { return name; }

	public void setUpperCaseTranslation(boolean isUpperCaseTranslation) { this.isUpperCaseTranslation = isUpperCaseTranslation; }

	public boolean isUpperCaseTranslationAndNotASIS() { return isUpperCaseTranslation && !isASIS; }

	public void setASIS(boolean isASIS) { this.isASIS = isASIS; }

	public void setCursor(int cursor) { this.cursor = cursor; }

	/** EIBCPOSN: where the cursor was at the last input (or is after the last send). */
	public int getCursor() { return cursorPosition; }

	public char getPreviousAID() { return previousAID; }

	public void setFormfeed(boolean formfeed) { this.formfeed = formfeed; }

	public void setErase(int erase) { this.erase = erase; }

	public void setControlCode(int controlCode) { this.controlCode = controlCode; }

	public void setAccumulate(boolean accumulate) { this.accumulate = accumulate; }

	public void setJustify(int justify) { this.justify = justify; }

	public void setHeader(String header, char substChar) { this.header = header; }

	public void clearHeader() { this.header = ""; }

	public void setTrailer(String trailer, char substChar) { this.trailer = trailer; }

	public void clearTrailer() { this.trailer = ""; }

	public DisplayMapSetObject getMapSet() { return mapSet; }

	public DisplayMapObject getMap() { return map; }

	public String getAbendCode() { return abendCode; }

	public int getResponseCode() { return responseCode; }

	public int getResponseCode2() { return responseCode2; }

	public String getStatusMessage() { return statusMessage; }

	private boolean fail(int response, String message)
	{
		abendCode = null;
		responseCode = response;
		responseCode2 = 0;
		statusMessage = message;
		return false;
	}

	private static String key(DisplayFieldObject field, int occurrence)
	{
		// Only a field with OCCURS above 1 gets a suffix, counted from 1: OCCURS 3 gives NAME_1,
		// NAME_2, NAME_3.
		return field.getOccurs() > 1 ? field.getName() + "_" + occurrence : field.getName();
	}

	/** Loads a map: the screen shows its initial values. */
	public void setMap(DisplayMapSetObject mapSet, DisplayMapObject map)
	{
		this.mapSet = mapSet;
		this.map = map;
		// Values and attributes of the previous map must not survive into the new one.
		values.clear();
		attributes.clear();
		for (DisplayFieldObject field : map.getFields())
			if (field.getName() != null)
				for (int j = 1; j <= Math.max(1, field.getOccurs()); j++)
					values.put(key(field, j), field.getInitial() == null ? "" : field.getInitial());
	}

	/**
	 * SEND MAP: merges the symbolic map (unless MAPONLY): a field whose data starts with X'00' keeps
	 * its value, a non-zero attribute byte replaces the map's, length -1 marks the cursor field.
	 */
	public boolean sendMap(FormPresenter formPresenter, byte[] data, int dataLength, boolean mapOnly, boolean dataOnly)
	{
		// ERASE between 1 and 3 with DATAONLY resets the screen to the map's initial values before
		// merging; a map must already be loaded.
		if (erase > 0 && erase < 4 && dataOnly) setMap(mapSet, map);
		String symbolicCursor = null;
		if (!mapOnly && data != null) {
			// A negative length means the whole array; a length past the array is cut to it.
			int limit = Math.min(dataLength < 0 ? data.length : dataLength, data.length);
			int offset = map.getPrefixLength();
			int extended = map.getExtendedAttributeCount();
			String[] dsatts = DisplayFieldObject.list(map.getOption("dsatts"));
			fields:
			for (DisplayFieldObject field : map.getFields()) {
				if (field.getName() == null) continue;
				for (int j = 1; j <= Math.max(1, field.getOccurs()); j++) {
					int length = field.getLength();
					// A field that does not fit whole ends the merge, and it and all later fields
					// keep their values. With prefix 12, one DSATTS item and length 5, the first
					// field needs a limit of at least 21.
					if (offset + 3 + extended + length > limit) break fields;
					String key = key(field, j);
					// X'FFFF' is length -1 as a halfword; the last field flagged this way wins,
					// and it is used only when cursor is -2.
					if (data[offset] == (byte) 0xFF && data[offset + 1] == (byte) 0xFF) symbolicCursor = key;
					char[] attrb = new char[6];
					attrb[0] = (char) (data[offset + 2] & 0xFF);
					for (int k = 0; k < extended; k++) {
						int index = EXTENDED.indexOf(dsatts[k]);
						if (index > 0) attrb[index] = (char) (data[offset + 3 + k] & 0xFF);
					}
					// A zero attribute byte keeps the earlier attributes, so extended bytes are
					// stored only together with a non-zero basic byte.
					if (attrb[0] != 0) attributes.put(key, new String(attrb));
					int start = offset + 3 + extended;
					// The field's bytes are read as ISO-8859-1, so each byte becomes one char.
					if (length > 0 && data[start] != 0)
						values.put(key, new String(data, start, length, StandardCharsets.ISO_8859_1));
					// The offset advances even when the data is skipped, so later fields stay
					// aligned with the symbolic map.
					offset = start + length;
				}
			}
		}
		// When no field matches, the map's IC field is used, else its first unprotected field.
		String cursorField = cursor >= 0 ? fieldAt(cursor) : cursor == -2 ? symbolicCursor : null;
		if (cursorField == null) cursorField = initialCursorField();
		cursorPosition = positionOf(cursorField);
		// A copy, so the attribute keys never enter the screen values.
		Map<String, String> symbols = new HashMap<>(values);
		for (Map.Entry<String, String> attribute : attributes.entrySet())
			symbols.put(attribute.getKey() + "___ecobol_attrb", attribute.getValue());
		if (cursorField != null) symbols.put("DFH_CURSOR", cursorField);
		Form form = formPresenter.getFormProducer().createForm(mapSet, map);
		form.setSymbolValues(symbols);
		formPresenter.sendForm(form);
		return true;
	}

	private int columns()
	{
		// 80 columns when SIZE gives none.
		return map.getMapColumns() > 0 ? map.getMapColumns() : 80;
	}

	/** The key of the named field whose data holds the screen position, else null. */
	private String fieldAt(int position)
	{
		for (DisplayFieldObject field : map.getFields()) {
			if (field.getName() == null) continue;
			int start = field.getScreenOffset(columns());
			for (int j = 1; j <= Math.max(1, field.getOccurs()); j++) {
				// Positions count from 0 like the offset, and the attribute byte does not count: a
				// field at offset 100 with length 5 holds 101 to 105. Each occurrence follows the
				// previous one after its own attribute byte.
				if (position > start && position <= start + field.getLength()) return key(field, j);
				start += field.getLength() + 1;
			}
		}
		return null;
	}

	/** ATTRB=IC, else the first unprotected named field. */
	private String initialCursorField()
	{
		String first = null;
		// Screen order, so the first unprotected field is the top-left one; only first occurrences
		// are considered.
		for (DisplayFieldObject field : map.getFieldsSorted()) {
			if (field.getName() == null) continue;
			if (field.isInitialCursor()) return key(field, 1);
			if (first == null && !field.isProtected()) first = key(field, 1);
		}
		return first;
	}

	/** The screen position of the first data byte of the field, 0 when unknown. */
	private int positionOf(String fieldKey)
	{
		if (fieldKey == null || map == null) return 0;
		for (DisplayFieldObject field : map.getFields()) {
			if (field.getName() == null) continue;
			int start = field.getScreenOffset(columns()) + 1;
			for (int j = 1; j <= Math.max(1, field.getOccurs()); j++) {
				if (key(field, j).equals(fieldKey)) return start;
				start += field.getLength() + 1;
			}
		}
		return 0;
	}

	/** SEND CONTROL: ERASE clears the screen; ERASEAUP the unprotected fields of the map. */
	public boolean sendControl(FormPresenter formPresenter)
	{
		// ERASE 4 empties only unprotected fields and resends the map without data; the map,
		// attributes and protected values stay.
		if (erase == 4 && map != null) {
			for (DisplayFieldObject field : map.getFields())
				if (field.getName() != null && !field.isProtected())
					for (int j = 1; j <= Math.max(1, field.getOccurs()); j++)
						values.put(key(field, j), "");
			return sendMap(formPresenter, null, 0, true, true);
		}
		// Any other erase drops the map, so RECEIVE MAP ends in MAPFAIL until a map is sent again.
		if (erase > 0) {
			map = null;
			mapSet = null;
			values.clear();
			formPresenter.sendForm(formPresenter.getFormProducer().createForm(""));
		}
		return true;
	}

	/** SEND TEXT: the text, between header and trailer, on a cleared screen. */
	public boolean sendText(FormPresenter formPresenter, String text)
	{
		// With no map on the screen, a later RECEIVE MAP ends in MAPFAIL.
		map = null;
		mapSet = null;
		values.clear();
		formPresenter.sendForm(formPresenter.getFormProducer().createForm(header + (text == null ? "" : text) + trailer));
		return true;
	}

	public boolean purgeMessage(FormPresenter formPresenter)
	{
		return true;
	}

	/** The terminal's input arrived: its attention identifier and cursor become current. */
	public void updateFormRequest(FormPresenter formPresenter, FormRequest request)
	{
		// Kept for the next receive, which consumes it; a null request clears the pending input.
		pendingRequest = request;
		if (request == null) return;
		previousAID = request.getAID();
		cursorPosition = positionOf(request.getCursorField());
	}

	/** RECEIVE MAP TERMINAL: the terminal's input. */
	public BMSReceiveResult receiveMap(FormPresenter formPresenter, boolean asis)
	{
		return receive(pendingRequest != null ? pendingRequest : formPresenter.receiveRequest(), asis);
	}

	/**
	 * RECEIVE MAP: without FROM (data null) the input the task was started with; a FROM data
	 * stream is not read by this terminal (INVREQ).
	 */
	public BMSReceiveResult receiveMap(FormPresenter formPresenter, byte[] data, int dataLength)
	{
		// Uses the ASIS state set on the partition.
		if (data == null) return receive(pendingRequest != null ? pendingRequest : formPresenter.receiveRequest(), isASIS);
		// The null result tells the caller to read the response code that fail set.
		fail(16, "RECEIVE MAP FROM is not supported by the HTML terminal");
		return null;
	}

	/**
	 * The symbolic map holds, for each field changed on the screen, its length, flag X'80' when it
	 * was emptied, and its data padded with blanks (upper case unless ASIS where translation is
	 * on); other fields have length 0 and low values.  MAPFAIL (36) when nothing was changed or a
	 * key without data (CLEAR, PA) was pressed.
	 */
	private BMSReceiveResult receive(FormRequest request, boolean asis)
	{
		// The input is consumed even when the receive fails, so the next receive asks the
		// presenter again.
		pendingRequest = null;
		if (request == null || map == null) {
			fail(36, "No input for the map");
			return null;
		}
		char aid = request.getAID();
		previousAID = aid;
		cursorPosition = positionOf(request.getCursorField());
		// These are the keys without data; the AID and cursor have already been recorded.
		if (aid == '_' || aid == '%' || aid == '>' || aid == ',') {
			fail(36, "No data with the key");
			return null;
		}
		int extended = map.getExtendedAttributeCount();
		int size = map.getPrefixLength();
		// Every occurrence takes its full slot. With prefix 12, one DSATTS item, length 5 and
		// OCCURS 2, the map is 12 + 2 × 9 = 30 bytes. Unchanged slots stay X'00'.
		for (DisplayFieldObject field : map.getFields())
			if (field.getName() != null) size += Math.max(1, field.getOccurs()) * (3 + extended + field.getLength());
		byte[] data = new byte[size];
		int offset = map.getPrefixLength();
		boolean any = false;
		for (DisplayFieldObject field : map.getFields()) {
			if (field.getName() == null) continue;
			for (int j = 1; j <= Math.max(1, field.getOccurs()); j++) {
				String key = key(field, j);
				int length = field.getLength();
				String posted = request.getFieldValue(key);
				String old = values.get(key);
				// FSET comes from the attribute byte the program last sent, else from the map; an
				// FSET field is returned even when unchanged.
				boolean fset = attributes.containsKey(key) ? (attributes.get(key).charAt(0) & 1) != 0 : (field.getAttributes() & 1) != 0;
				// A field that was not posted counts as unchanged; the comparison ignores trailing
				// blanks and X'00'.
				if (posted != null && (fset || !trim(posted).equals(trim(old == null ? "" : old)))) {
					any = true;
					// The untrimmed posted value is what the screen shows next.
					values.put(key, posted);
					String value = trim(posted);
					// Cut to the field length so the copy stays within the field's slot.
					if (value.length() > length) value = value.substring(0, length);
					if (isUpperCaseTranslation && !asis) value = value.toUpperCase();
					// Length as a big-endian halfword, e.g. 5 gives X'0005'.
					data[offset] = (byte) (value.length() >> 8);
					data[offset + 1] = (byte) value.length();
					data[offset + 2] = (byte) (value.isEmpty() ? 0x80 : 0);
					// ISO-8859-1 gives one byte per char; characters outside it become '?'.
					byte[] bytes = value.getBytes(StandardCharsets.ISO_8859_1);
					int start = offset + 3 + extended;
					System.arraycopy(bytes, 0, data, start, bytes.length);
					Arrays.fill(data, start + bytes.length, start + length, (byte) ' ');
				}
				offset += 3 + extended + length;
			}
		}
		// MAPFAIL when no field qualified, even if some were posted.
		if (!any) {
			fail(36, "No field was changed");
			return null;
		}
		return new BMSReceiveResult(data, aid, cursorPosition);
	}

	/**
	 * Removes only trailing blanks and X'00'; leading blanks stay, so " AB \0" gives " AB".
	 */
	private static String trim(String value)
	{
		int end = value.length();
		while (end > 0 && (value.charAt(end - 1) == ' ' || value.charAt(end - 1) == 0)) end--;
		return value.substring(0, end);
	}
}
