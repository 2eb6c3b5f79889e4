package com.welbenex.examples.screens;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

/**
 * The window CALLs a program makes to give its window a menu bar: W$MENU WMENU-NEW for the bar
 * and a File menu, WMENU-ADD for the items (Open 101 checked, Exit 102), WMENU-SHOW.
 */
class MenuCalls {

	static final int WMENU_NEW = 1, WMENU_ADD = 3, WMENU_SHOW = 10, W_CHECKED = 1;

	static Object call(Context context, Object... args) throws Throwable {
		boolean[] byRef = new boolean[args.length];
		java.util.Arrays.fill(byRef, true);
		return context.call("W$MENU", 0, null, new parameterList(byRef, args));
	}

	static void install(Context context) throws Throwable {
		int bar = ((Variable) call(context, new Numeric(WMENU_NEW))).toInt();
		int file = ((Variable) call(context, new Numeric(WMENU_NEW))).toInt();
		call(context, new Numeric(WMENU_ADD), new Numeric(file), new Numeric(0), new Numeric(W_CHECKED),
				new Variable("&Open"), new Numeric(101));
		call(context, new Numeric(WMENU_ADD), new Numeric(file), new Numeric(1), new Numeric(0),
				new Variable("E&xit"), new Numeric(102));
		call(context, new Numeric(WMENU_ADD), new Numeric(bar), new Numeric(0), new Numeric(0),
				new Variable("&File"), new Numeric(0), new Numeric(file));
		call(context, new Numeric(WMENU_SHOW), new Numeric(bar));
	}
}
