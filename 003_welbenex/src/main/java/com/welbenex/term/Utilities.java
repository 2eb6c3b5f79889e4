package com.welbenex.term;

import com.welbenex.ecs.exec.Beep;
import com.welbenex.ecs.exec.RuntimeEnvironment;

/** Settings and small services of the character terminals, through the runtime's settings. */
public class Utilities {

	/** A setting (system property, environment, deploy.properties ...), or null. */
	public static String getParameter(String name) {
		return RuntimeEnvironment.getGlobalParameter(name);
	}

	/** Whether a setting's value means yes (true, yes, 1, on). */
	public static boolean isParameterValue(String value) {
		// The test is the one the runtime uses for its own yes/no settings.
		return RuntimeEnvironment.isParameterValue(value);
	}

	public static int parseInt(String s) {
		// Blanks are trimmed first. Non-numeric text throws NumberFormatException, and null throws
		// NullPointerException.
		return Integer.parseInt(s.trim());
	}

	public static void beep() {
		Beep.beep();
	}
}
