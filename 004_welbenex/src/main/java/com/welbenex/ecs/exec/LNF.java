package com.welbenex.ecs.exec;

import javax.swing.UIManager;

/** The Swing look and feel of the runtime's windows: the platform's own, or LOOK-AND-FEEL. */
public class LNF {

	private static String name;

	public static void setNativeLookAndFeel() {
		try {
			if (name == null) {
				name = RuntimeEnvironment.getGlobalParameter("LOOK-AND-FEEL");
				if (name == null || name.trim().length() == 0)
					name = UIManager.getSystemLookAndFeelClassName();
			}
			UIManager.setLookAndFeel(name.trim());
		} catch (Throwable t) {
			// the default look and feel stays
		}
	}

	public static void resetName() {
		name = null;
	}
}
