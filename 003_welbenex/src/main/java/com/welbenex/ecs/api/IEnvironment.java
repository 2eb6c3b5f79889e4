package com.welbenex.ecs.api;

/**
 * A table of named values that a program reads and changes through its environment (the
 * runtime's parameters, or the transaction environment's values).
 */
public interface IEnvironment {

    /**
     * get, put and remove all work on one table, and keys may be any object.
     */
    Object get(Object key);

    Object put(Object key, Object value);

    Object remove(Object key);
}
