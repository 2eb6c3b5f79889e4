/*
 * Checks which device IO.current() returns as a Handle on an LWindow is made active and then
 * deallocated, and that the USECURSES property makes useCurses() true. It also checks how Handle
 * numbers keep resolving to a lazily created component after the handle is repointed and until
 * destroyAll, and which key codes isKeyTerminatesField accepts.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.jfc.LWindow;

import javax.swing.JButton;
import java.awt.event.KeyEvent;

import org.junit.jupiter.api.Test;

/** The device choice: the console until a window is active, and back when it closes. */
class IOTest {

	@Test
	void currentDeviceFollowsTheActiveWindow() {
		// The state is static, so it is reset first to clear anything left by other tests.
		IO.resetStaticData();
		assertSame(IO.console(), IO.current());
		assertNull(IO.current().getIOHandle());
		LWindow w = new LWindow(40, 10, false);
		Handle window = new Handle(w);
		IO.setActiveIO(window);
		IO io = IO.current();
		assertSame(window, io.getIOHandle());
		assertSame(w, io.getIOHandle().getComponent());
		assertSame(io, window.getIO());
		IO.deallocateIO(io);
		assertSame(IO.console(), IO.current());
		System.setProperty("USECURSES", "true");
		try {
			assertTrue(IO.useCurses());
		} finally {
			// The property is cleared in finally, so it cannot leak into other tests even when the
			// assertion fails.
			System.clearProperty("USECURSES");
		}
	}

	@Test
	void handlesNameObjectsByNumber() {
		// Handles are numbered in static state, which is reset so earlier tests don't affect the
		// lookups.
		Handle.resetHandles();
		Handle window = new Handle(new LWindow(20, 5, false));
		IO.setActiveIO(window);
		Handle button = new Handle("javax.swing.JButton");
		// No component exists until the first getComponent call, which makes a JButton from the
		// class name.
		assertNull(button.getComponentNoCreate());
		assertTrue(button.getComponent() instanceof JButton);
		Handle copy = new Handle();
		copy.set(button);
		assertSame(button.getComponent(), copy.getComponent());
		assertSame(button, Handle.getHandle(copy.getHandleNumber()));
		JButton made = (JButton) button.getComponent();
		// After the button handle is pointed at the window, the copy's number still resolves to
		// the JButton made earlier.
		button.set(window);
		assertSame(made, Handle.getHandle(copy.getHandleNumber()).getComponent());
		assertSame(made, copy.getComponent());
		assertSame(window.getComponent(), button.getComponent());
		Handle.destroyAll(window);
		assertNull(Handle.getHandle(copy.getHandleNumber()));
		assertNull(copy.getComponentNoCreate());
		// Static state is reset again so this test leaves nothing behind.
		IO.resetStaticData();
	}

	@Test
	void keysThatEndAWindowField() {
		JButton b = new JButton();
		// Enter, Escape, F1, F12, F24 and Page Down are expected to end a field; a letter, Tab and
		// the arrow keys are not.
		for (int code : new int[] {KeyEvent.VK_ENTER, KeyEvent.VK_ESCAPE, KeyEvent.VK_F1, KeyEvent.VK_F12,
				KeyEvent.VK_F24, KeyEvent.VK_PAGE_DOWN})
			assertTrue(IO.isKeyTerminatesField(new KeyEvent(b, KeyEvent.KEY_PRESSED, 0, 0, code, KeyEvent.CHAR_UNDEFINED)));
		for (int code : new int[] {KeyEvent.VK_A, KeyEvent.VK_TAB, KeyEvent.VK_LEFT, KeyEvent.VK_UP})
			assertFalse(IO.isKeyTerminatesField(new KeyEvent(b, KeyEvent.KEY_PRESSED, 0, 0, code, 'a')));
	}
}
