package com.welbenex.debug;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import com.welbenex.ecs.exec.Variable;

/**
 * The data watchpoints of a debugging session. The IDE adds each watchpoint of a launch to the
 * set (addToLaunch, through the debugger); a program loads those of its own name
 * (getWatchpoints) and marks the watched items, which then stand in watchPointMap. A context
 * compares the watched values around a CALL and fires the break event when one changed.
 */
public class DataWatchPoint {

    /** The data items being watched. */
    public static Set<Variable> watchPointMap = new LinkedHashSet<Variable>();

    /** Set when a watched value changed; the debugger reads and clears it. */
    public static boolean watchBreakEventFired;

    /**
     * The one shared instance. Both addToLaunch (a synchronized method) and getWatchpoints lock on
     * it, so launch is always changed and read under that lock.
     */
    private static final DataWatchPoint watchpointSet = new DataWatchPoint();

    private final Map<String, ArrayList<String>> launch = new HashMap<String, ArrayList<String>>();

    /** The set the IDE adds the launch's watchpoints to. */
    public static Object getWatchpointSet() {
        return watchpointSet;
    }

    /**
     * Add a watchpoint of a program: variable name, subscripts, whether enabled, break type
     * (1 on any change, 2 when the value is reached) and the value.
     */
    public synchronized void addToLaunch(String program, String variable, String indexes, String enabled,
            int breakType, String value) {
        // Program names are upper-cased when stored and when looked up, so "prog" and "PROG" share
        // one list. A null indexes or value is stored as an empty field.
        ArrayList<String> list = launch.get(program.toUpperCase());
        if (list == null)
            launch.put(program.toUpperCase(), list = new ArrayList<String>());
        list.add(variable + ':' + (indexes == null ? "" : indexes) + ':' + enabled + ':' + breakType + ':'
                + (value == null ? "" : value));
    }

    /** The watchpoints of the program, each "name:subscripts:enabled:breakType:value". */
    public static ArrayList<String> getWatchpoints(String program) {
        synchronized (watchpointSet) {
            ArrayList<String> list = watchpointSet.launch.get(program.toUpperCase());
            // Returns a copy, so the caller can iterate while the IDE keeps adding. An unknown
            // program gets an empty list, never null.
            return list == null ? new ArrayList<String>() : new ArrayList<String>(list);
        }
    }

    /** Where the debugger stops when a watched value changed (it sets a method breakpoint here). */
    public static void fireWatchBreakEvent() {
    }
}
