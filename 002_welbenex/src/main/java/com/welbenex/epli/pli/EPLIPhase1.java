package com.welbenex.epli.pli;

/**
 * Phase 1 of the compile: the symbols and attributes of the unit's declarations, blocks,
 * labels and ON units, which phase 2 (EPLIPhase2) generates Java from.
 */
public class EPLIPhase1 extends EPLIPhase1B {

	/**
	 * Block numbers and pending names are kept per instance, so use one instance per unit.
	 */
	public EPLIPhase1() {
		super();
	}
}
