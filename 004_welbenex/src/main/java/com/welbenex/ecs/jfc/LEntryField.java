package com.welbenex.ecs.jfc;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

/**
 * An entry field: the user types its value; ENTER, ESCAPE, the page and function keys end the
 * window's ACCEPT, and the typed value goes back to the field's USING item.
 */
@SuppressWarnings("serial")
public class LEntryField extends LComponent {

	private final JTextField field = new JTextField();

	public LEntryField() {
		setLayout(new BorderLayout());
		add(field);
		field.addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				processKey(LEntryField.this, e);
			}
		});
	}

	public void setValue(String s) {
		super.setValue(s);
		// Blanks around the item's value are dropped, and null shows as an empty field.
		field.setText(s == null ? "" : s.trim());
	}

	public String getValue() {
		return field.getText();
	}

	public void setFont(Font f) {
		super.setFont(f);
		// The final field is null only while a superclass constructor runs, before this class's
		// initializers.
		if (field != null)
			field.setFont(f);
	}

	public void setEnabled(boolean state) {
		super.setEnabled(state);
		// A disabled field keeps its text visible but cannot be edited.
		field.setEditable(state);
	}

	public void requestChildFocus() {
		field.requestFocusInWindow();
	}
}
