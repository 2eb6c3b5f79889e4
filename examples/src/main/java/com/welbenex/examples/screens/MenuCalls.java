package com.welbenex.examples.screens;

import com.welbenex.ecs.exec.Context;

/** The window CALLs a program makes to give its window a menu (W$MENU). */
class MenuCalls {

	static void install(Context context) throws Exception {
	}
}
