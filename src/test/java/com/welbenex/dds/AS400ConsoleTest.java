/*
 * Drives AS400Console against a DDSFile built from the CUSTOMER source below, with a scripted
 * ScreenHandler in place of a real terminal. Each test writes that source to a temp file and
 * allocates the record. It then either calls writeRecord and inspects the lines the script logged,
 * or queues typed fields and calls readRecord to check the bytes returned, the key reported and
 * the response indicators set. The static helpers fromInput, toScreen, attributes, DDSFile.color
 * and DDSFile.holds are also checked on their own. The script's typing queue must hold an entry
 * for each prompt the console makes, since ArrayDeque.pop throws on an empty queue.
 */
package com.welbenex.dds;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.term.KeyValue;
import com.welbenex.term.ScreenHandler;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.jupiter.api.Test;

/**
 * A display file on a terminal that records what is drawn and plays back typed fields: WRITE a
 * format, READ its input fields back into the record; editing, indicator and attribute rules.
 */
class AS400ConsoleTest {

	/**
	 * Record CUSTOMER holds, in order, a constant title, NAME (10 bytes), AMOUNT (5 zoned digits,
	 * 2 decimal), a message shown under indicator 30 and the output field CODE (3 bytes) shown
	 * under 31. getFields() indexes 0 to 4 in the tests follow this order, and the record length
	 * is 10 + 5 + 3 = 18. CA03 is set before the R line and CF05 inside it, and the tests expect
	 * both as response indicators 3 and 5.
	 */
	static final String DDS =
			  "     A                                      CA03(03 'Exit')\n"
			+ "     A          R CUSTOMER\n"
			+ "     A                                      CF05(05)\n"
			+ "     A                                  1  2'Customer entry'\n"
			+ "     A                                      DSPATR(HI)\n"
			+ "     A            NAME          10A  B  3 14\n"
			+ "     A            AMOUNT         5S 2B  4 14\n"
			+ "     A  30                              6  2'Amount must not be zero'\n"
			+ "     A                                      COLOR(RED)\n"
			+ "     A  31        CODE           3A  O  7  2DSPATR(RI)\n";

	/** A terminal whose fields are typed by the test: each entry is {text, key code}. */
	static class Script implements ScreenHandler {
		/**
		 * Log of the screen: each print adds "row,col,attr,fg:text", and clearScreen, beep and
		 * each input prompt add a line of their own, so tests check it with contains.
		 */
		final StringBuilder drawn = new StringBuilder();
		/**
		 * Entries are popped front first, one for each getString or getChar call; a null text
		 * means the field's shown value is returned as is.
		 */
		final Deque<Object[]> typing = new ArrayDeque<Object[]>();
		/**
		 * Set by getString from the popped key, or null when that key is TAB, which getExitKey
		 * then reports instead.
		 */
		KeyValue terminator;
		/**
		 * Cursor position and attributes as last set through move and setAttributes; print stamps
		 * them on each logged line.
		 */
		int row, col, attr, fg;

		public boolean move(int r, int c) { row = r; col = c; return true; }
		public boolean print(String s) { drawn.append(row + "," + col + "," + attr + "," + fg + ":" + s + "\n"); return true; }
		public boolean println(String s) { return print(s); }
		public boolean refresh() { return true; }
		public void forceRefresh() { }
		public void clearScreen() { drawn.append("clear\n"); }
		public void clrtoeol() { }
		public void clrtobot() { }
		public void beep() { drawn.append("beep\n"); }
		public void end() { }
		public int getLines() { return 24; }
		public int getColumns() { return 80; }
		public int getCursorX() { return col; }
		public int getCursorY() { return row; }
		public void showCursor() { }
		public void hideCursor() { }
		public void setScrollable(boolean state) { }
		public boolean setScreenResolution(int lines, int columns) { return true; }
		public void setAttributes(int a, int f, int b) { attr = a; fg = f; }
		public int getAttributes() { return attr; }
		public void clearAttributes() { }
		public void setFG(int f) { }
		public void setFG(Color f) { }
		public void setBG(int b) { }
		public void setBG(Color b) { }
		public int getFG() { return fg; }
		public int getBG() { return 0; }
		public int getDefaultFG() { return 2; }
		public int getDefaultBG() { return 0; }
		public boolean setDefaultColors(int f, int b) { return true; }
		public boolean setDefaultColors(Color f, Color b) { return true; }
		public Font getFont() { return null; }
		public void setFont(Font f) { }
		public boolean setFontSize(int size) { return true; }
		public int getCellWidth() { return 8; }
		public void setCellWidth(int width) { }
		public int getCellHeight() { return 16; }
		public void setCellHeight(int height) { }
		public Container getPanelForWindow() { return null; }
		/**
		 * A single key is also taken from the typing queue, its text ignored.
		 */
		public KeyValue getChar() { return key((Integer) typing.pop()[1]); }
		public String getString() { return null; }
		public String getString(String s, boolean exitOnEnd, boolean secure, KeyValue[] terminators, int pos,
				boolean writeCRLFOnExit, char filler, String validChars, boolean forceUpperCase, String jumpNV) {
			Object[] t = typing.pop();
			KeyValue k = key((Integer) t[1]);
			// TAB leaves no terminator and counts as an exit key; any other key, such as F5 or
			// ENTER, is kept as the terminator.
			terminator = k.getKeyCode() == KeyEvent.VK_TAB ? null : k;
			drawn.append("field " + row + "," + col + " [" + s + "]\n");
			// A null text returns s, the value the console placed in the field.
			return t[0] == null ? s : (String) t[0];
		}
		public KeyValue getTerminator() { return terminator; }
		/**
		 * Mirrors the terminator: TAB when the last key was TAB, else null.
		 */
		public KeyValue getExitKey() { return terminator == null ? key(KeyEvent.VK_TAB) : null; }
		public boolean isDataModified() { return true; }
		public char getSecureChar() { return '*'; }
		public void setSecureChar(char c) { }
		public void setGetStringTimeout(long millis) { }
		public boolean isGetStringTimeout() { return false; }
		public void forceGetStringTimeout() { }
		public void addActionListener(ActionListener l) { }
		public void removeActionListener(ActionListener l) { }

		/**
		 * Builds a KeyValue that carries only a key code, which is all the popped entries hold.
		 */
		static KeyValue key(int code) {
			KeyValue k = new KeyValue();
			k.setKeyCode(code);
			return k;
		}
	}

	/**
	 * Writes DDS in ISO-8859-1, one byte per character, to a new temp file on each call and parses
	 * it.
	 */
	private static DDSFile file() throws Exception {
		File f = File.createTempFile("CUST", ".dds");
		Files.write(f.toPath(), DDS.getBytes(StandardCharsets.ISO_8859_1));
		return new DDSFile(f.getPath());
	}

	@Test
	void writeShowsTheFormatAndReadReturnsTheFields() throws Exception {
		DDSFile file = file();
		assertTrue(file.exists());
		DisplayRecordObject r = file.allocateDisplayRecordObject("customer");
		assertEquals("CUSTOMER", file.getFirstRecordsFormatName());
		// 18 = NAME 10 + AMOUNT 5 + CODE 3; the constant title and message add nothing to the
		// record.
		assertEquals(18, r.getLength());
		assertEquals(java.util.Arrays.asList(30, 31), r.getOptionIndicators());
		assertEquals(java.util.Arrays.asList(3, 5), r.getResponseIndicators());
		Script term = new Script();
		AS400Console device = new AS400Console("Console", term, 2, 0, null);
		assertTrue(device.open());
		// Indicator 30 on and 31 off: the zero-amount message is drawn and CODE is not.
		boolean[] in = new boolean[100];
		in[30] = true;
		// Two filler bytes, then NAME "Jane" padded to 10, AMOUNT 00000 and CODE ABC; writeRecord
		// is given 2 as the place the record starts, so the dots never appear.
		byte[] data = "..Jane      00000ABC".getBytes(StandardCharsets.ISO_8859_1);
		assertEquals(0, device.writeRecord(file, r, in, 0, data, 2, 0));
		String screen = term.drawn.toString();
		// The title at DDS row 1, column 2 is logged at 0,1, so the console moves to zero-based
		// positions; the message is logged with foreground 12, the value COLOR(RED) gives in the
		// colour test.
		assertTrue(screen.contains("0,1,1024,15:Customer entry"), screen);
		assertTrue(screen.contains("2,13,8192,2:Jane      "), screen);
		assertTrue(screen.contains("5,1,0,12:Amount must not be zero"), screen);
		// CODE is conditioned on 31, which is off, so its ABC never reaches the screen.
		assertFalse(screen.contains("ABC"), screen);
		assertEquals("CUSTOMER", device.getNameOfLastRecordWritten());

		// F7 is not enabled (a beep); 12.50 is typed into AMOUNT; F5 (CF05) returns the data
		term.typing.add(new Object[] {"Ann", KeyEvent.VK_TAB});
		term.typing.add(new Object[] {"12.5", KeyEvent.VK_F7});
		term.typing.add(new Object[] {"12.5", KeyEvent.VK_F5});
		boolean[] response = new boolean[100];
		byte[] back = new byte[20];
		// Reads into back from offset 2. AMOUNT 01250 is 12.5 at two decimals, and CODE keeps ABC
		// from the last write because it is output only.
		assertEquals(0, device.readRecord(file, "CUSTOMER", response, back, 2, back.length));
		assertEquals("Ann       01250ABC", new String(back, 2, 18, StandardCharsets.ISO_8859_1));
		// CF05 gives key string 05 and sets response indicator 5, while indicator 3 of CA03 stays
		// off.
		assertEquals("05", device.getKeyPressedString());
		assertTrue(response[5]);
		assertFalse(response[3]);
		assertTrue(term.drawn.toString().contains("beep"));
		assertTrue(device.getLastRecordReadChanged());
	}

	@Test
	void badNumberIsRefusedAndCaKeyReturnsNoData() throws Exception {
		DDSFile file = file();
		DisplayRecordObject r = file.allocateDisplayRecordObject("CUSTOMER");
		Script term = new Script();
		AS400Console device = new AS400Console("Console", term, 2, 0, null);
		// Only 15 bytes are written, no CODE, and every indicator is off.
		device.writeRecord(file, r, new boolean[100], 0, "Jane      00000".getBytes(StandardCharsets.ISO_8859_1), 0, 0);
		term.typing.add(new Object[] {"Bob", KeyEvent.VK_TAB});
		// "1x" is not a number, so ENTER on it is refused with a beep.
		term.typing.add(new Object[] {"1x", KeyEvent.VK_ENTER});
		// F3 ends the read through CA03, and the null text leaves the field as shown.
		term.typing.add(new Object[] {null, KeyEvent.VK_F3});
		boolean[] response = new boolean[100];
		byte[] back = new byte[18];
		assertEquals(0, device.readRecord(file, "CUSTOMER", response, back, 0, 18));
		// CA03 returns no typed data: NAME comes back as Jane though Bob was typed, AMOUNT as
		// written, and CODE as three blanks since the write never supplied it.
		assertEquals("Jane      00000   ", new String(back, StandardCharsets.ISO_8859_1));
		assertEquals("03", device.getKeyPressedString());
		assertTrue(response[3]);
		assertTrue(term.drawn.toString().contains("beep"));
	}

	@Test
	void decimalFieldComesBackAtItsValue() throws Exception {
		DDSFile file = file();
		DisplayRecordObject r = file.allocateDisplayRecordObject("CUSTOMER");
		Script term = new Script();
		AS400Console device = new AS400Console("Console", term, 2, 0, null);
		device.writeRecord(file, r, new boolean[100], 0, "Jane      00123".getBytes(StandardCharsets.ISO_8859_1), 0, 0);
		// 00123 with two decimals is shown as 001.23 at DDS row 4, column 14.
		assertTrue(term.drawn.toString().contains("3,13,8192,2:001.23"), term.drawn.toString());
		// unchanged, the amount comes back as it went out
		term.typing.add(new Object[] {null, KeyEvent.VK_TAB});
		term.typing.add(new Object[] {null, KeyEvent.VK_ENTER});
		byte[] back = new byte[18];
		assertEquals(0, device.readRecord(file, "CUSTOMER", new boolean[100], back, 0, 18));
		// Read back unchanged, 001.23 becomes 00123 again, neither shifted nor rounded.
		assertEquals("Jane      00123   ", new String(back, StandardCharsets.ISO_8859_1));
		// a window keeps what is right of the typing: 12.50 typed over 000.00 leaves 12.500, taken at its value
		term.typing.add(new Object[] {null, KeyEvent.VK_TAB});
		// 12.500 has three decimals but its last is zero, so it is taken as 12.50;
		// fieldEditingRules shows that a non-zero third decimal is refused.
		term.typing.add(new Object[] {"12.500", KeyEvent.VK_ENTER});
		assertEquals(0, device.readRecord(file, "CUSTOMER", new boolean[100], back, 0, 18));
		assertEquals("Jane      01250   ", new String(back, StandardCharsets.ISO_8859_1));
		// None of these inputs was refused, so no beep was logged.
		assertFalse(term.drawn.toString().contains("beep"));
	}

	@Test
	void fieldEditingRules() throws Exception {
		DisplayRecordObject r = file().allocateDisplayRecordObject("CUSTOMER");
		// Indexes follow the DDS order: 0 title, 1 NAME, 2 AMOUNT.
		DisplayRecordObject.Field name = r.getFields().get(1);
		DisplayRecordObject.Field amount = r.getFields().get(2);
		// Text is padded with blanks to the field's 10 bytes.
		assertArrayEquals("Ann       ".getBytes(), AS400Console.fromInput(name, "Ann"));
		// Surrounding blanks are dropped, and 12.5 becomes 01250: integer part right-aligned to 3
		// digits and decimals filled to 2.
		assertArrayEquals("01250".getBytes(), AS400Console.fromInput(amount, " 12.5 "));
		// .12 has no integer digits, so 000 and 12 give 00012.
		assertArrayEquals("00012".getBytes(), AS400Console.fromInput(amount, ".12"));
		assertArrayEquals("00150".getBytes(), AS400Console.fromInput(amount, "1.50"));
		// A negative value keeps its first four digits plain, 0032, and has 0x75 rather than a
		// digit as its last byte.
		byte[] negative = AS400Console.fromInput(amount, "-3.25");
		assertEquals("0032", new String(negative, 0, 4));
		assertEquals(0x75, negative[4]);
		byte[] area = "Ann       00000   ".getBytes();
		// Places the negative AMOUNT at offset 10, after the 10 bytes of NAME, where toScreen
		// reads it back as 003.25-.
		System.arraycopy(negative, 0, area, 10, 5);
		assertEquals("003.25-", AS400Console.toScreen(amount, area));
		// 1000 needs four integer digits, one more than 5 digits less 2 decimals allow.
		assertNull(AS400Console.fromInput(amount, "1000"));
		// Three decimals with a non-zero last digit are refused.
		assertNull(AS400Console.fromInput(amount, "1.234"));
		assertNull(AS400Console.fromInput(amount, "12a"));
		// Minus zero gives plain zeros, with no sign in the last byte.
		assertArrayEquals("00000".getBytes(), AS400Console.fromInput(amount, "-0"));
	}

	@Test
	void attributesAndColoursFollowTheKeywords() throws Exception {
		DisplayRecordObject r = file().allocateDisplayRecordObject("CUSTOMER");
		boolean[] in = new boolean[100];
		DisplayRecordObject.Field title = r.getFields().get(0);
		DisplayRecordObject.Field code = r.getFields().get(4);
		// The title carries DSPATR(HI), NAME, a both-way field with no DSPATR, gets UNDERLINE, and
		// CODE has DSPATR(RI).
		assertEquals(AS400Console.HIGH, AS400Console.attributes(title, in));
		assertEquals(AS400Console.UNDERLINE, AS400Console.attributes(r.getFields().get(1), in));
		assertEquals(AS400Console.REVERSE, AS400Console.attributes(code, in));
		// Field 3 is the message that carries COLOR(RED).
		assertEquals(12, r.getFields().get(3).color);
		assertEquals(15, DDSFile.color("WHT"));
		// holds takes a run of indicators that must all hold, N meaning off: N30 holds but 31 is
		// off, so the result is false.
		assertTrue(DDSFile.holds("N30 31", new boolean[100]) == false);
		in[31] = true;
		// With 31 on, N30 and 31 both hold, written here with no space between them.
		assertTrue(DDSFile.holds("N3031", in));
		// Indicator 30 is still off.
		assertFalse(DDSFile.holds("30", in));
	}
}
