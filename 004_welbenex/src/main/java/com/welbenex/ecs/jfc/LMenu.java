package com.welbenex.ecs.jfc;

import com.welbenex.ecs.exec.AcceptEvent;
import com.welbenex.ecs.exec.Handle;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JRootPane;

/**
 * A menu built item by item (W$MENU): an item is added, and the calls after it (enable, id,
 * check style) apply to that item. Choosing an item with an id ends the window's ACCEPT with the
 * id as exception value. The items show in a window's menu bar or as a popup.
 */
@SuppressWarnings("serial")
public class LMenu extends LComponent {

	private static final String ID = "LMenu.id";

	private static int blockingCount;

	private boolean preferPopup;
	private JMenu jmenu;
	private JMenuBar bar;
	private JMenuItem current;
	private boolean createMorphable;

	public void setPreferMenuBar() {
		preferPopup = false;
	}

	public void setPreferPopup() {
		preferPopup = true;
	}

	/** Start the menu's item list. */
	public void setJMenu() {
		jmenu = new JMenu();
	}

	/** Items made from now on are ordinary items (rather than cascades). */
	public void setCreateMorphable(boolean state) {
		createMorphable = state;
	}

	private int index(int position) {
		int n = jmenu.getMenuComponentCount();
		return position <= 0 ? 0 : Math.min(position, n);
	}

	/** Show the text without its '&' (the letter after it becomes the mnemonic; "&&" is an '&'). */
	static void label(JMenuItem item, String text) {
		int i = text.indexOf('&');
		while (i >= 0 && i + 1 < text.length() && text.charAt(i + 1) == '&')
			i = text.indexOf('&', i + 2);
		if (i >= 0 && i + 1 < text.length()) {
			item.setMnemonic(Character.toUpperCase(text.charAt(i + 1)));
			text = text.substring(0, i) + text.substring(i + 1);
		}
		item.setText(text.replace("&&", "&"));
	}

	/** Add an item after the first position items (0: at the top). */
	public void setItemToAdd(String text, int position) {
		JMenuItem item = new JMenuItem();
		label(item, text);
		item.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				select((JMenuItem) e.getSource());
			}
		});
		jmenu.insert(item, index(position));
		current = item;
	}

	/** Add the menu that the submenu handle names as a cascade. */
	public void setItemToAdd(String text, int position, int submenu) {
		LMenu sub = (LMenu) Handle.getHandle(submenu).getComponent();
		label(sub.jmenu, text);
		jmenu.insert(sub.jmenu, index(position));
		current = sub.jmenu;
	}

	public void setSeparator() {
		jmenu.addSeparator();
		current = null;
	}

	/** Enable or disable the last added item (the whole menu when there is none). */
	public void setEnabled(boolean state) {
		if (current != null)
			current.setEnabled(state);
		else
			super.setEnabled(state);
	}

	/** Give the last added item the id its choice reports. */
	public void setId(int id) {
		if (current != null)
			current.putClientProperty(ID, Integer.valueOf(id));
	}

	/** Make the last added item a check item that toggles when chosen. */
	public void setAcuCheck(boolean state) {
		if (!state || current == null || current instanceof JMenu)
			return;
		JCheckBoxMenuItem check = new JCheckBoxMenuItem(current.getText());
		check.setMnemonic(current.getMnemonic());
		check.setEnabled(current.isEnabled());
		check.putClientProperty(ID, current.getClientProperty(ID));
		for (ActionListener l : current.getActionListeners())
			check.addActionListener(l);
		int i = indexOf(jmenu, current);
		jmenu.remove(current);
		jmenu.insert(check, i);
		current = check;
	}

	private static int indexOf(JMenu menu, Component c) {
		for (int i = 0; i < menu.getMenuComponentCount(); i++)
			if (menu.getMenuComponent(i) == c)
				return i;
		return menu.getMenuComponentCount();
	}

	private JMenuItem find(Container menu, int id) {
		for (Component c : menu.getComponents()) {
			if (c instanceof JMenuItem && Integer.valueOf(id).equals(((JMenuItem) c).getClientProperty(ID)))
				return (JMenuItem) c;
			if (c instanceof JMenu) {
				JMenuItem found = find(((JMenu) c).getPopupMenu(), id);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** Check or uncheck the item with the id. */
	public void check(int id, boolean state) {
		JMenuItem item = find(jmenu.getPopupMenu(), id);
		if (item == null && bar != null)
			item = find(bar, id);
		if (item != null)
			item.setSelected(state);
	}

	/** Enable or disable the item with the id. */
	public void enable(int id, boolean state) {
		JMenuItem item = find(jmenu.getPopupMenu(), id);
		if (item == null && bar != null)
			item = find(bar, id);
		if (item != null)
			item.setEnabled(state);
	}

	/** Choose an item: an item with an id ends the ACCEPT with its id. */
	public void select(JMenuItem item) {
		Object id = item.getClientProperty(ID);
		if (id instanceof Integer && blockingCount == 0)
			Handle.signalAccept(new AcceptEvent(getHandle(), ((Integer) id).intValue()));
	}

	/** Show the items as the menu bar of the window that has the root pane (they move to the bar). */
	public void setJMenuBarOn(JRootPane rootPane) {
		if (bar == null)
			bar = new JMenuBar();
		while (jmenu.getMenuComponentCount() > 0) {
			Component c = jmenu.getMenuComponent(0);
			jmenu.remove(c);
			bar.add(c);
		}
		rootPane.setJMenuBar(bar);
		java.awt.Window w = javax.swing.SwingUtilities.getWindowAncestor(rootPane);
		if (w != null)
			w.pack();
	}

	public JPopupMenu getJPopupMenu() {
		return jmenu.getPopupMenu();
	}

	/** While blocking is on, choosing an item does not end the ACCEPT. */
	public static synchronized void setBlocking(boolean state) {
		blockingCount = state ? blockingCount + 1 : Math.max(0, blockingCount - 1);
	}

	public static synchronized int getBlockingCount() {
		return blockingCount;
	}

	public static synchronized void setBlockingCount(int n) {
		blockingCount = Math.max(0, n);
	}
}
