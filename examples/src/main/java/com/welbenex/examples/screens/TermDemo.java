package com.welbenex.examples.screens;

import com.welbenex.ecs.exec.IO;
import com.welbenex.term.KeyValue;
import com.welbenex.term.ScreenHandler;

import java.awt.event.KeyEvent;

/**
 * A character screen: a title, a field to fill in, and the key that ended it. Runs in a window,
 * or on the text console with -DUSECURSES=true (or without a display).
 */
public class TermDemo {

	public static void main(String[] args) {
		ScreenHandler t = IO.current().getScreenHandler("Terminal demo");
		t.clearScreen();
		// move takes line, then column.
		t.move(0, 0);
		t.setAttributes(0x400, 15, 1);
		t.print(" Customer entry                                     F3=Exit ");
		t.move(2, 2);
		t.setAttributes(0, 2, 0);
		t.print("Name . . . :");
		t.move(3, 2);
		t.print("Status . . :");
		t.setAttributes(0x1000, 14, 0);
		// "Status . . :" is 12 characters from column 2, so values start at column 15.
		t.move(3, 15);
		t.print(" ACTIVE ");
		// The cursor and the attributes are left where getString reads the name.
		t.move(2, 15);
		t.setAttributes(0x2000, 14, 0);
		t.refresh();
		KeyValue enter = new KeyValue();
		enter.setKeyCode(KeyEvent.VK_ENTER);
		KeyValue f3 = new KeyValue();
		f3.setKeyCode(KeyEvent.VK_F3);
		// Enter and F3 are passed as the keys that end the input.
		String name = t.getString("                    ", false, false, new KeyValue[] {enter, f3}, 0, false, ' ',
				null, false, null);
		// Both the terminator and name may be null, so each use below guards for it.
		KeyValue key = t.getTerminator();
		t.setAttributes(0, 2, 0);
		t.move(5, 2);
		t.print("Typed [" + (name == null ? "" : name.trim()) + "], ended by "
				+ (key == null ? "?" : key.getKeyCode() == KeyEvent.VK_F3 ? "F3" : "Enter") + ". Press a key.");
		t.refresh();
		// Waits for a key so the message is read before end().
		t.getChar();
		t.end();
		System.out.println("name=" + (name == null ? "" : name.trim()) + " key=" + (key == null ? 0 : key.getKeyCode()));
		System.exit(0);
	}
}
