package com.welbenex.examples.screens;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.libcall.W;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

/**
 * The window CALLs a program makes on its window: W$BITMAP WBITMAP-DISPLAY shows a picture at
 * line 1, column 36; W$MENU WMENU-NEW for a menu bar and a File menu, WMENU-ADD for its items
 * (Open 101, checked style, and Exit 102), WMENU-SHOW. Context.call does not find W$MENU (its
 * list of library names leaves that name out), so the menu calls go to W$MENU itself.
 */
class MenuCalls {

	static final int WBITMAP_DISPLAY = 1;
	static final int WMENU_NEW = 1, WMENU_ADD = 3, WMENU_SHOW = 10, W_CHECKED = 1;

	/**
	 * Every argument is passed by reference.
	 */
	static parameterList params(Object... args) {
		boolean[] byRef = new boolean[args.length];
		java.util.Arrays.fill(byRef, true);
		return new parameterList(byRef, args);
	}

	static Object menu(Object... args) throws Throwable {
		return new W.MENU().callGiving(params(args));
	}

	static void install(Context context) throws Throwable {
		BufferedImage logo = new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = logo.createGraphics();
		g.setColor(new Color(0x000084));
		g.fillRect(0, 0, 48, 32);
		g.setColor(Color.yellow);
		g.fillOval(8, 4, 32, 24);
		g.dispose();
		// The bitmap call takes a file path, so the picture is written to a temporary PNG first.
		File file = File.createTempFile("logo", ".png");
		ImageIO.write(logo, "png", file);
		context.call("W$BITMAP", 0, null, params(new Numeric(WBITMAP_DISPLAY), new Variable(file.getPath()),
				new Numeric(1), new Numeric(36)));

		// Two WMENU-NEW calls: one for the bar, one for the File menu's items. Each handle comes
		// back as a Variable.
		int bar = ((Variable) menu(new Numeric(WMENU_NEW))).toInt();
		int items = ((Variable) menu(new Numeric(WMENU_NEW))).toInt();
		// The items are added before the File menu is attached. The entry on the bar carries the
		// items' handle as its last argument.
		menu(new Numeric(WMENU_ADD), new Numeric(items), new Numeric(0), new Numeric(W_CHECKED),
				new Variable("&Open"), new Numeric(101));
		menu(new Numeric(WMENU_ADD), new Numeric(items), new Numeric(1), new Numeric(0), new Variable("E&xit"),
				new Numeric(102));
		menu(new Numeric(WMENU_ADD), new Numeric(bar), new Numeric(0), new Numeric(0), new Variable("&File"),
				new Numeric(0), new Numeric(items));
		// Nothing shows until WMENU-SHOW.
		menu(new Numeric(WMENU_SHOW), new Numeric(bar));
	}
}
