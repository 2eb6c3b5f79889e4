package com.welbenex.ecs.exec;

/**
 * How a zoned (DISPLAY) usage writes its digits and signs; each usage answers with its own maps.
 */
public abstract class ZonedDescription {
    public abstract String getPositiveDigits();

    public abstract String getUnsignedDigits();

    public abstract String getNegativeDigits();

    public abstract String getPackedSigns();

    public abstract char getPositiveChar();

    public abstract char getNegativeChar();

    public abstract char getDecimalChar();
}
