package com.welbenex.ecs.exec;

/**
 * The program switches (SWITCH-1 .. SWITCH-26, also A .. Z), set on or off from the command line.
 */
public class Switch {

    static final boolean[] switches = new boolean[27];

    private Switch() {
    }

    public static void setSwitch(int number, boolean on) {
        // number is used as the index itself, so valid values are 0 to 26.
        switches[number] = on;
    }
}
