package com.welbenex.ecs.exec;

/**
 * Base of the storage sections of a generated program (working-storage, linkage, file, ...),
 * which a context holds and hands on to the programs it calls.
 */
public class Section {
}
