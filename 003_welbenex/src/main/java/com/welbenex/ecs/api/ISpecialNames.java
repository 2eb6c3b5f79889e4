package com.welbenex.ecs.api;

/**
 * The SPECIAL-NAMES items of a program: CURSOR, CRT STATUS, EVENT STATUS and SCREEN CONTROL.
 */
public interface ISpecialNames {

    /**
     * Each getter returns the item declared for that SPECIAL-NAMES clause.
     */
    IDatatype getCursor();

    IDatatype getCrtStatus();

    IDatatype getEventStatus();

    IDatatype getScreenControl();
}
