package com.welbenex.ecs.exec;

import java.util.ArrayList;
import java.util.List;

/**
 * The KEYSTROKE, MENU-ITEM and KEYBOARD settings of the run-time configuration, kept in the
 * order they were read for the screen handling to apply.
 */
public class KeyStroke {

    /**
     * Shared by the whole process. Each call appends, so repeated settings are all kept, in order.
     */
    static final List<String> keyStrokes = new ArrayList<String>();
    static final List<String> menuItems = new ArrayList<String>();
    static String keyboard;

    private KeyStroke() {
    }

    public static void setKeyStroke(String value) {
        keyStrokes.add(value);
    }

    public static void setMenuItem(String value) {
        menuItems.add(value);
    }

    public static void setKeyboard(String value) {
        // A later KEYBOARD setting replaces the earlier one.
        keyboard = value;
    }
}
