package com.welbenex.ecs.api;

import java.math.BigDecimal;

/**
 * A value passed between a program and its callers: its type, its length and its bytes, and
 * conversions to and from the Java types.
 */
public interface IDatatype {

    int getType();

    /** Length in bytes. */
    int getLength();

    /** Size in digits or characters. */
    int getSize();

    /**
     * Number of digits after the decimal point.
     */
    int getDecimalPositions();

    byte[] toByteArray();

    /**
     * Writes the value into length bytes of target, starting at offset.
     */
    void toByteArray(byte[] target, int offset, int length);

    void fromByteArray(byte[] data);

    /**
     * Sets the value from length bytes of data, starting at offset.
     */
    void fromByteArray(byte[] data, int offset, int length);

    void fromDataPointer(byte[] data);

    boolean toBoolean();

    byte toByte();

    char toChar();

    short toShort();

    int toInt();

    long toLong();

    float toFloat();

    double toDouble();

    BigDecimal toBigDecimal();

    IDatatype toDatatype();

    String toText();

    void fromBoolean(boolean data);

    void fromByte(byte data);

    void fromChar(char data);

    void fromShort(short data);

    void fromInt(int data);

    void fromLong(long data);

    void fromFloat(float data);

    void fromDouble(double data);

    void fromBigDecimal(BigDecimal data);

    void fromDatatype(IDatatype data);

    void fromText(String data);

    Object[] getElements();
}
