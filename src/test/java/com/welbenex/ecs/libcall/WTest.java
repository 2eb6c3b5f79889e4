/*
 * Calls W$MENU through W.MENU and W$BITMAP through Context.call against an LWindow set as the
 * active IO. Each test then inspects the Swing components behind the returned handles. Menu
 * operations are selected by their first numeric argument, and item operations address items by
 * the id given when they were added. Each test ends with IO.resetStaticData, so the active IO it
 * set does not reach the next test.
 */
package com.welbenex.ecs.libcall;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.Handle;
import com.welbenex.ecs.exec.IO;
import com.welbenex.ecs.exec.Numeric;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.jfc.LBitmap;
import com.welbenex.ecs.jfc.LMenu;
import com.welbenex.ecs.jfc.LWindow;

import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

/** W$MENU on a window: a menu with a cascade, check and enable by id; choosing an item ends ACCEPT. */
class WTest {

	/**
	 * Every argument is passed by reference, and callGiving returns the giving value; for
	 * operation 1 that value is a Variable holding the new menu's handle number.
	 */
	static Object menu(Object... args) {
		boolean[] byRef = new boolean[args.length];
		java.util.Arrays.fill(byRef, true);
		return new W.MENU().callGiving(new parameterList(byRef, args));
	}

	@Test
	void menuIsBuiltByCallsAndItsChoiceEndsTheAccept() {
		LWindow w = new LWindow(40, 10, false);
		IO.setActiveIO(new Handle(w));
		// Two menus are created: bar, which becomes the window's menu, and file, which becomes its
		// cascade.
		int bar = ((Variable) menu(new Numeric(1))).toInt();
		int file = ((Variable) menu(new Numeric(1))).toInt();
		// The & marks the mnemonic, so the item reads "Open" with mnemonic 'O'. Its id is 101.
		menu(new Numeric(3), new Numeric(file), new Numeric(0), new Numeric(1), new Variable("&Open"), new Numeric(101));
		// The Java literal holds a backslash and t, and the text shown is just "Exit". This item
		// (id 102) starts disabled, as asserted below.
		menu(new Numeric(3), new Numeric(file), new Numeric(1), new Numeric(0x10), new Variable("E&xit\\tAlt+X"),
				new Numeric(102));
		// The trailing file handle makes this item a cascade: a JMenu titled "File" that holds the
		// file menu.
		menu(new Numeric(3), new Numeric(bar), new Numeric(0), new Numeric(0), new Variable("&File"), new Numeric(0),
				new Numeric(file));
		menu(new Numeric(10), new Numeric(bar));
		// Operation 10 on bar installs it as the window's menu handle.
		assertEquals(bar, w.getMenuHandle().getHandleNumber());

		JPopupMenu items = ((LMenu) Handle.getHandle(file).getComponent()).getJPopupMenu();
		JMenuItem open = (JMenuItem) items.getComponent(0);
		JMenuItem exit = (JMenuItem) items.getComponent(1);
		assertEquals("Open", open.getText());
		assertEquals('O', open.getMnemonic());
		assertEquals("Exit", exit.getText());
		assertFalse(exit.isEnabled());
		// Operation 8 enables item 102; operations 6 and 7 check and then uncheck item 101.
		menu(new Numeric(8), new Numeric(file), new Numeric(102));
		assertTrue(exit.isEnabled());
		menu(new Numeric(6), new Numeric(file), new Numeric(101));
		assertTrue(open.isSelected());
		menu(new Numeric(7), new Numeric(file), new Numeric(101));
		assertFalse(open.isSelected());
		JMenu cascade = (JMenu) ((LMenu) Handle.getHandle(bar).getComponent()).getJPopupMenu().getComponent(0);
		assertEquals("File", cascade.getText());

		// Clearing the accept object first means any value seen afterwards comes only from the
		// click.
		Handle.setAcceptObject(null);
		exit.doClick(0);
		assertEquals(102, Handle.getAcceptObject().getExceptionValue());
		// After operation 13, clicking Exit sets no accept object.
		menu(new Numeric(13));
		Handle.setAcceptObject(null);
		exit.doClick(0);
		assertEquals(null, Handle.getAcceptObject());
		menu(new Numeric(14));
		IO.resetStaticData();
	}

	/** Items shown as the window's menu bar are still found by id through the menu's handle. */
	@Test
	void menuBarItemsAreFoundByIdOnceShown() {
		LWindow w = new LWindow(40, 10, false);
		IO.setActiveIO(new Handle(w));
		// The window is displayed first, so operation 10 puts the items on the root pane's
		// JMenuBar.
		w.display();
		int bar = ((Variable) menu(new Numeric(1))).toInt();
		menu(new Numeric(3), new Numeric(bar), new Numeric(0), new Numeric(0), new Variable("&Help"), new Numeric(201));
		menu(new Numeric(10), new Numeric(bar));
		JMenuBar jbar = SwingUtilities.getRootPane(w).getJMenuBar();
		JMenuItem help = (JMenuItem) jbar.getComponent(0);
		// Operation 9 disables item 201 through the bar's handle even though the item now lives on
		// the shown JMenuBar.
		menu(new Numeric(9), new Numeric(bar), new Numeric(201));
		assertFalse(help.isEnabled());
		menu(new Numeric(10), new Numeric(bar));
		// Showing the bar a second time keeps the same item component.
		assertEquals(help, SwingUtilities.getRootPane(w).getJMenuBar().getComponent(0));
		w.destroy();
		IO.resetStaticData();
	}

	@Test
	void bitmapIsShownInTheWindowThroughContextCall() throws Throwable {
		LWindow w = new LWindow(40, 10, false);
		IO.setActiveIO(new Handle(w));
		File png = File.createTempFile("logo", ".png");
		ImageIO.write(new BufferedImage(48, 32, BufferedImage.TYPE_INT_RGB), "png", png);
		// Arguments 2 and 5 place the bitmap at 4 cell widths across and 1 cell height down, one
		// less than each number passed. The bitmap keeps the image's own 48 by 32 size.
		Object handle = new Context().call("W$BITMAP", 0, null, new parameterList(new boolean[] {true, true, true, true},
				new Object[] {new Numeric(1), new Variable(png.getPath()), new Numeric(2), new Numeric(5)}));
		LBitmap bitmap = (LBitmap) Handle.getHandle(((Variable) handle).toInt()).getComponent();
		assertEquals(w.getMasterWindow(), bitmap.getParent());
		Rectangle r = bitmap.getBounds();
		assertEquals(new Rectangle(4 * w.getCellWidth(), w.getCellHeight(), 48, 32), r);
		Object missing = new Context().call("W$BITMAP", 0, null, new parameterList(new boolean[] {true, true, true, true},
				new Object[] {new Numeric(1), new Variable("no-such.png"), new Numeric(2), new Numeric(5)}));
		// With the same arguments, a missing file returns -3; operation 3 with a path that does
		// not exist returns -1.
		assertEquals(-3, ((Variable) missing).toInt());
		missing = new Context().call("W$BITMAP", 0, null, new parameterList(new boolean[] {true, true},
				new Object[] {new Numeric(3), new Variable("/nonexistent/none.png")}));
		assertEquals(-1, ((Variable) missing).toInt());
		IO.resetStaticData();
	}
}
