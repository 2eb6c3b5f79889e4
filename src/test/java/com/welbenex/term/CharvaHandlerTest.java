/*
 * Exercises CharvaHandler without a keyboard. Key events are built by hand and given straight to
 * the panel's first key listener while getString blocks on another thread until a terminator key
 * ends the field. Further tests change the font size and screen size each time the cursor blink
 * turns on, and swap the font family at an unchanged size.
 */
package com.welbenex.term;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.Frame;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.time.Duration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** The window terminal: a field read with getString from keys typed into its panel. */
class CharvaHandlerTest {

	/**
	 * The handler gets press, typed and release events in the order AWT sends them. Keys with no
	 * character, such as function keys, get no KEY_TYPED event.
	 */
	private static void press(Container panel, int code, char c) {
		KeyListener l = panel.getKeyListeners()[0];
		KeyEvent pressed = new KeyEvent(panel, KeyEvent.KEY_PRESSED, 0, 0, code, c);
		l.keyPressed(pressed);
		if (c != KeyEvent.CHAR_UNDEFINED)
			l.keyTyped(new KeyEvent(panel, KeyEvent.KEY_TYPED, 0, 0, KeyEvent.VK_UNDEFINED, c));
		l.keyReleased(new KeyEvent(panel, KeyEvent.KEY_RELEASED, 0, 0, code, c));
	}

	@Test
	void fieldIsTypedAndEndedByAFunctionKey() throws Throwable {
		CharvaHandler h = new CharvaHandler("test", Color.green, Color.black, 25, 80);
		h.getPanelForWindow().setVisible(true);
		// The cursor row set here is checked to be unchanged after the field ends.
		h.move(3, 10);
		// F3 is the only terminator given to getString, so other function keys do not end the
		// field.
		KeyValue f3 = new KeyValue();
		f3.setKeyCode(KeyEvent.VK_F3);
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// getString blocks until a terminator arrives, so it runs on its own thread. The initial
		// value is a 10-blank field.
		Future<String> field = ex.submit(() -> h.getString("          ", false, false, new KeyValue[] {f3}, 0, false,
				' ', null, true, null));
		// The pause gives getString time to set up the field before keys are sent.
		Thread.sleep(300);
		Container panel = h.getPanelForWindow();
		press(panel, KeyEvent.VK_A, 'a');
		press(panel, KeyEvent.VK_N, 'n');
		// F5 is not a terminator, so typing carries on afterwards.
		press(panel, KeyEvent.VK_F5, KeyEvent.CHAR_UNDEFINED);
		press(panel, KeyEvent.VK_N, 'n');
		press(panel, KeyEvent.VK_F3, KeyEvent.CHAR_UNDEFINED);
		// The typed "ann" comes back upper-cased, and trim removes the field's trailing blanks.
		// The timeout turns a field that never ends into a failure, not a hang.
		assertEquals("ANN", field.get(5, TimeUnit.SECONDS).trim());
		assertEquals(KeyEvent.VK_F3, h.getTerminator().getKeyCode());
		assertEquals(3, h.getCursorY());
		assertTrue(h.isDataModified());
		ex.shutdownNow();
	}

	@Test
	void fontSizeAndScreenSizeChangeWhileTheCursorBlinks() throws Throwable {
		CharvaHandler h = new CharvaHandler("test", Color.green, Color.black, 25, 80);
		// The panel sits in a shown frame, so painting and cursor blinking run on a displayed
		// component.
		Frame frame = new Frame();
		frame.add(h.getPanelForWindow());
		frame.pack();
		frame.setVisible(true);
		// If cursorOn never turns true, the preemptive timeout fails the test instead of letting
		// it spin.
		assertTimeoutPreemptively(Duration.ofSeconds(20), () -> {
			for (int size = 10; size < 14; size++) {
				h.showCursor();
				while (!h.gfx.cursorOn)
					Thread.sleep(10);
				// Sizes 10 and 12 change the font size, and 11 and 13 set the screen to 24 by 80.
				// Each change happens while the cursor is drawn.
				if (size % 2 == 0)
					h.setFontSize(size);
				else
					h.setScreenResolution(24, 80);
			}
		});
	}

	@Test
	void fontOfAnotherFamilyAndTheSameSizeIsUsed() throws Throwable {
		CharvaHandler h = new CharvaHandler("test", Color.green, Color.black, 25, 80);
		// The size is kept so only the family differs between the fonts set.
		int size = h.getFont().getSize();
		h.setFont(new Font(Font.SERIF, Font.PLAIN, size));
		assertEquals(Font.SERIF, h.getFont().getName());
		h.setFont(new Font(Font.MONOSPACED, Font.PLAIN, size));
		assertEquals(Font.MONOSPACED, h.getFont().getName());
	}
}
