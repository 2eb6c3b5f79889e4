/*
 * Checks ScreenProperty's colour lookups and KeyValue equality. Colour names match in any case
 * with surrounding spaces, numbers 0 to 15 are accepted and anything else gives -1. Keys with a
 * key code compare by code and modifiers.
 */
package com.welbenex.term;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Color;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/** Colour names and the palette, and when two keys are the same key. */
class ScreenPropertyTest {

	@Test
	void colourNamesMapToThePalette() {
		assertEquals(4, ScreenProperty.getColorFromString("red"));
		assertEquals(6, ScreenProperty.getColorFromString(" Yellow "));
		assertEquals(14, ScreenProperty.getColorFromString("bright-yellow"));
		assertEquals(8, ScreenProperty.getColorFromString("grey"));
		assertEquals(11, ScreenProperty.getColorFromString("11"));
		// 16 is one past the last palette index, so it is refused like an unknown name, and
		// getColorObject(16) below gives null.
		assertEquals(-1, ScreenProperty.getColorFromString("16"));
		assertEquals(-1, ScreenProperty.getColorFromString("mauve"));
		assertEquals(9, ScreenProperty.getClosestColorIndex(new Color(0x5050f0)));
		assertEquals(0, ScreenProperty.getClosestColorIndex(Color.black));
		assertEquals(null, ScreenProperty.getColorObject(16));
	}

	@Test
	void keysCompareByCodeAndModifiersOrByCharacter() {
		KeyValue f3 = new KeyValue();
		f3.setKeyCode(KeyEvent.VK_F3);
		KeyValue typedF3 = new KeyValue(f3);
		typedF3.setKeyChar('x');
		// These are equal although only one carries a character, since both have key code F3 and
		// no modifier.
		assertEquals(f3, typedF3);
		KeyValue shiftF3 = new KeyValue(f3);
		shiftF3.setKeyModifier(KeyValue.SHIFT_MODIFIER);
		assertEquals(false, f3.equals(shiftF3));
		KeyValue a = new KeyValue();
		a.setKeyChar('a');
		KeyValue b = new KeyValue();
		b.setKeyChar('b');
		assertEquals(false, a.equals(b));
		assertEquals(KeyEvent.ALT_MASK, KeyValue.ALT_MODIFIER);
	}
}
