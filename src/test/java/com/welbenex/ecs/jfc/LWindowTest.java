/*
 * Builds an LWindow holding two entry fields bound to Variables and a push button, then starts
 * ACCEPT on a worker thread. While it waits, the test types into both fields and clicks the button
 * on the Swing event thread. ACCEPT must return the button's exception value and handle, and the
 * typed text must end up in the bound Variables.
 */
package com.welbenex.ecs.jfc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.IO;
import com.welbenex.ecs.exec.Variable;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** A window with two entry fields and a push button: ACCEPT ends on the button, values come back. */
class LWindowTest {

	/**
	 * The Handle is not kept here; later, ok.getHandle() is compared with the event's source.
	 */
	static <T extends LComponent> T control(LWindow w, T c, int line, int column, int size) {
		new Handle(c);
		c.setLine(line);
		c.setColumn(column);
		c.setColumns(size);
		w.add(c);
		return c;
	}

	@Test
	void acceptEndsOnTheButtonAndTheFieldsGoBackToTheirItems() throws Exception {
		LWindow w = new LWindow(44, 8, false);
		IO.setActiveIO(new Handle(w));
		Variable name = new Variable("          ");
		Variable city = new Variable("          ");
		LEntryField nameField = control(w, new LEntryField(), 2, 12, 20);
		nameField.setUsing(name);
		LEntryField cityField = control(w, new LEntryField(), 4, 12, 20);
		cityField.setUsing(city);
		LPushButton ok = control(w, new LPushButton(), 6, 30, 10);
		ok.setTitle("&OK");
		ok.setExceptionValue(13);
		ExecutorService ex = Executors.newSingleThreadExecutor();
		// accept blocks until input ends, so it runs on another thread while this one drives the
		// GUI.
		Future<AcceptEvent> accept = ex.submit(() -> nameField.accept());
		// A fixed delay, not a signal, gives ACCEPT time to start waiting before the fields
		// change.
		Thread.sleep(300);
		// Text is set and the button clicked on the event dispatch thread, as Swing requires.
		SwingUtilities.invokeAndWait(() -> {
			((JTextField) nameField.getComponent(0)).setText("Ann");
			((JTextField) cityField.getComponent(0)).setText("Boston");
			((JButton) ok.getComponent(0)).doClick(0);
		});
		// The bounded wait turns a hung ACCEPT into a test failure after five seconds.
		AcceptEvent e = accept.get(5, TimeUnit.SECONDS);
		assertEquals(13, e.getExceptionValue());
		assertEquals(ok.getHandle(), e.getSource());
		nameField.removeListeners();
		cityField.removeListeners();
		assertEquals("Ann", name.toString().trim());
		assertEquals("Boston", city.toString().trim());
		ex.shutdownNow();
		// IO holds static state, such as the active IO set above, and clearing it keeps that state
		// out of later tests.
		IO.resetStaticData();
	}
}
