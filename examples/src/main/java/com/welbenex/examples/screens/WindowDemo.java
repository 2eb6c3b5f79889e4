package com.welbenex.examples.screens;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.IO;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.jfc.LEntryField;
import com.welbenex.ecs.jfc.LLabel;
import com.welbenex.ecs.jfc.LPushButton;
import com.welbenex.ecs.jfc.LWindow;

/**
 * A window built as a screen section builds it: a label, two entry fields and an OK button. The
 * program waits in ACCEPT until OK (or ENTER), then reads the typed values back from the fields'
 * USING items. The window's menu comes from W$MENU when args[0] is "menu".
 */
public class WindowDemo {

	/** Make a control of the class at line/column (cells), size columns wide, and add it. */
	static <T extends com.welbenex.ecs.jfc.LComponent> T control(LWindow w, T c, int line, int column, int size) {
		new Handle(c);
		c.setLine(line);
		c.setColumn(column);
		// Each control is 1.3 lines tall.
		c.setLines(1.3);
		c.setColumns(size);
		w.add(c);
		return c;
	}

	public static void main(String[] args) throws Throwable {
		LWindow w = new LWindow(44, 8, false);
		Handle window = new Handle(w);
		w.setTitle("Customer");
		// The window is made the active IO before any control is added or accepted.
		IO.setActiveIO(window);
		control(w, new LLabel(), 2, 2, 10).setTitle("Name");
		control(w, new LLabel(), 4, 2, 10).setTitle("City");
		Variable name = new Variable("                    ");
		Variable city = new Variable("                    ");
		LEntryField nameField = control(w, new LEntryField(), 2, 12, 20);
		nameField.setUsing(name);
		LEntryField cityField = control(w, new LEntryField(), 4, 12, 20);
		cityField.setUsing(city);
		LPushButton ok = control(w, new LPushButton(), 6, 30, 10);
		ok.setTitle("&OK");
		// OK ends the ACCEPT with exception value 13, which main prints.
		ok.setExceptionValue(13);
		w.display();
		// The menu is installed only after the window is displayed.
		if (args.length > 0 && args[0].equals("menu"))
			MenuCalls.install(new Context());
		// ACCEPT on the name field returns once OK or ENTER ends input. The typed text is already
		// in name and city through USING.
		AcceptEvent e = nameField.accept();
		// Listeners are removed before the window is destroyed.
		nameField.removeListeners();
		cityField.removeListeners();
		System.out.println("exception=" + e.getExceptionValue() + " name=" + name.toString().trim() + " city="
				+ city.toString().trim());
		w.destroy();
		System.exit(0);
	}
}
