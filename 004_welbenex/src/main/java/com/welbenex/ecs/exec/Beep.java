package com.welbenex.ecs.exec;

import java.awt.Toolkit;

/** The terminal bell, switched off by the BEEP setting. */
public class Beep {

	/**
	 * This setting is static, so turning it off silences every bell in the JVM.
	 */
	private static boolean beepEnabled = true;

	public static void setBeepEnabled(boolean state) {
		beepEnabled = state;
	}

	public static void beep() {
		if (!beepEnabled)
			return;
		try {
			Toolkit.getDefaultToolkit().beep();
		} catch (Throwable headless) {
			// Without a usable toolkit, such as in a headless JVM, the BEL character goes to
			// standard output instead.
			System.out.print('\007');
			System.out.flush();
		}
	}
}
