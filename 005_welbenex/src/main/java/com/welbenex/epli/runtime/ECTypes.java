/*
 * Wraps one runtime value of any EPLITYPES kind so it can be handled through IDatatype. The
 * constructor classifies the value once. getType, getLength, getDecimalPositions and both byte
 * conversions then switch on that stored kind and cast ref to the matching runtime class. Bytes
 * pass through ByteBuilder in both directions: append encodes the value, and its next readers
 * decode input, which is written back through EPLI.ByAddress, or through fromBytes for arrays and
 * areas. The typed conversions toBoolean to toBigDecimal, fromBoolean to fromText, and getElements
 * never convert; each raises a CONVERSION condition naming the requested type.
 */
package com.welbenex.epli.runtime;

import com.welbenex.ecs.api.IDatatype;

import java.math.BigDecimal;
import java.math.BigInteger;

public class ECTypes implements IDatatype {
    /**
     * The wrapped value is final, so decoding never replaces it here; the decoded result is handed
     * to EPLI.ByAddress or to the object's own fromBytes.
     */
    private final Object ref;
    /**
     * The kind is chosen once by EPLITYPES.typeof, and each switch below casts ref to the class
     * that kind implies.
     */
    private final EPLITYPES type;

    public ECTypes(Object value) {
        ref = value;
        type = EPLITYPES.typeof(ref);
    }

    /**
     * Maps the kind to a numeric code. Bit, fixed-binary integer and ordinal kinds share 48;
     * binary float, scaled fixed binary and complex give 112; decimal gives 80; character kinds
     * give 0, arrays 64 and groups 32. A picture is classified by content with decimal tested
     * first, so a picture that reports both decimal and string gets 80. Any other picture, and
     * each non-data kind, gives -1.
     */
    @Override
    public int getType() {
        switch (type) {
            case BIT1, BITn, BITVAR -> {return 48;}
            case FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn -> {return 48;}
            case FLOATBIN32, FLOATBIN64, FIXEDBINpq, COMPLEX -> {return 112;}
            case FIXEDDEC, FLOATDEC -> {return 80;}
            case BUFFER, CHAR, CHARVAR -> {return 0;}
            case PICTURE -> {
                if (((Picture)ref).isDecimal()) return 80;
                if (((Picture)ref).isString()) return 0;
                if (((Picture)ref).isDate()) return 0;
                return -1;
            }
            case ARRAY -> {return 64;}
            case GROUP -> {return 32;}
            case ORDINAL -> {return 48;}
            case AREA, CONDITION, FILE, FILERECORD, FILESTREAM, OFFSET, POINTER, OTHER, ARGUMENT, BASED, CONTROLLED, ORDINALCONSTANT -> {
                return -1;
            }
        }
        return -1;
    }

    /**
     * Fixed-width kinds give constant byte counts, and variable kinds ask the value. FIXEDBINn
     * counts BigInteger's minimal two's-complement bytes, so 255 needs 2, with a leading zero sign
     * byte, and -1 needs 1.
     */
    public int getLength() {
        switch (type) {
            case BIT1 -> {return 1;}
            case BITVAR -> {return ((BitN)ref).length();}
            case BITn -> {return ((BitN)ref).length();}
            case FIXEDBIN07 -> {return 1;}
            case FIXEDBIN15 -> {return 2;}
            case FIXEDBIN31 -> {return 4;}
            case FIXEDBIN63 -> {return 8;}
            case FIXEDBINn -> {return ((BigInteger)ref).toByteArray().length;}
            case FLOATBIN32 -> {return 4;}
            case FLOATBIN64 -> {return 8;}
            case FIXEDBINpq -> {return ((FixedBin)ref).size();}
            case COMPLEX -> {return 16;}
            // This counts characters of BigDecimal.toString, sign and point included, so -12.50
            // gives 6.
            case FIXEDDEC, FLOATDEC -> {return ((BigDecimal)ref).toString().length();}
            case BUFFER, CHAR, CHARVAR -> {return ((String)ref).length();}
            case PICTURE -> {return ((Picture)ref).size();}
            case ARRAY -> {return ((Array)ref).getSize();}
            // Measuring a group serialises the whole group, so each call pays for a full
            // toByteArray.
            case GROUP -> {return ((Group)ref).toByteArray().length;}
            case CONDITION -> {return 0;}
            case FILE -> {return 0;}
            case FILERECORD -> {return 0;}
            case FILESTREAM -> {return 0;}
            case OFFSET -> {return 4;}
            case AREA -> {return ((Area)ref).getSize();}
            case POINTER -> {return 4;}
            case OTHER -> {return 0;}
            case ARGUMENT, BASED, CONTROLLED, ORDINALCONSTANT -> {return -1;}
            case ORDINAL -> {return 1;}
        }
        return -1;
    }

    /**
     * Alias of getLength; no kind gives a size that differs from its length.
     */
    public int getSize() {
        return getLength();
    }

    /**
     * For decimals this is BigDecimal.precision, the count of all significant digits rather than
     * the scale, so 123.45 gives 5. FIXEDBINpq reports digits(), a decimal picture reports the
     * full length of its picture string, and every other kind gives 0.
     */
    public int getDecimalPositions() {
        switch (type) {
            case FLOATDEC, FIXEDDEC -> {
                return ((BigDecimal)ref).precision();
            }
            case FIXEDBINpq -> {
                return ((FixedBin)ref).digits();
            }
            case PICTURE -> {
                Picture pic = (Picture)ref;
                if (pic.isDecimal()) {
                    return pic.getPicture().length();
                } else {
                    return 0;
                }
            }
        }
        return 0;
    }

    public byte[] toByteArray() {
        // Each call gets a fresh builder, so no state carries over between calls; ByteBuilder
        // receives the kind so it can pick the layout.
        ByteBuilder bb = new ByteBuilder();
        bb.append(type, ref);
        return bb.toBytes();
    }

    public void toByteArray(byte[] buffer, int off, int maxlen) {
        ByteBuilder bb = new ByteBuilder();
        bb.append(type, ref);
        byte[] b = bb.toBytes();
        // Copies at most maxlen bytes. A 6-byte encoding with maxlen 4 writes only the first 4; a
        // 3-byte encoding with maxlen 4 leaves buffer[off+3] untouched.
        System.arraycopy(b, 0, buffer, off, b.length < maxlen ? b.length : maxlen);
    }

    /**
     * Stores decoded bytes into the wrapped value by address.
     */
    public void fromByteArray(byte[] bytes) {
        // The builder reads the input from its start. Each case decodes one value, sized by
        // bytes.length where the kind has no fixed width.
        ByteBuilder bb = new ByteBuilder(bytes);
        switch (type) {
            case BIT1 ->  {
                // Only the first byte counts: any nonzero value becomes true, and an empty array
                // throws ArrayIndexOutOfBoundsException.
                EPLI.ByAddress(ref, (bytes[0] == 0 ? false : true));
            }
            case BITVAR -> {
                EPLI.ByAddress(ref, bb.nextBitN(bytes.length));
            }
            case BITn -> {
                EPLI.ByAddress(ref, bb.nextBitN(bytes.length));
            }
            case FIXEDBIN07 ->  {
                EPLI.ByAddress(ref, bb.nextByte());
            }
            case FIXEDBIN15 ->  {
                EPLI.ByAddress(ref, bb.nextShort());
            }
            case FIXEDBIN31 ->  {
                EPLI.ByAddress(ref, bb.nextInteger());
            }
            case FIXEDBIN63 -> {
                EPLI.ByAddress(ref, bb.nextLong());
            }
            case FIXEDBINn -> {
                EPLI.ByAddress(ref, bb.nextBigInteger(bytes.length));
            }
            case FLOATBIN32 ->  {
                EPLI.ByAddress(ref, bb.nextFloat());
            }
            case FLOATBIN64 -> {
                EPLI.ByAddress(ref, bb.nextDouble());
            }
            case FIXEDBINpq -> {
                // Digits and scale come from the current value, so the decoded number keeps the
                // shape of the field it replaces.
                EPLI.ByAddress(ref, bb.nextFixedBin(bytes.length, ((FixedBin)ref).digits(), ((FixedBin)ref).scale()));
            }
            case FIXEDDEC -> {
                // The whole array is one packed decimal field, as toByteArray writes it, its
                // point nibble giving the scale.
                EPLI.ByAddress(ref, bb.nextBigDecimal());
            }
            case FLOATDEC -> {
                EPLI.ByAddress(ref, bb.nextBigDecimal());
            }
            case COMPLEX -> {
                EPLI.ByAddress(ref, bb.nextComplex());
            }
            case BUFFER -> {
                // Raw bytes are passed on as given, without going through the builder.
                EPLI.ByAddress(ref, bytes);
            }
            case CHAR -> {
                EPLI.ByAddress(ref, bb.nextString(bytes.length));
            }
            case CHARVAR -> {
                EPLI.ByAddress(ref, bb.nextString(bytes.length));
            }
            case PICTURE -> {
                // A picture is decoded against its own picture string, so the layout comes from
                // the existing value rather than from the input length.
                EPLI.ByAddress(ref, bb.nextPicture(((Picture)ref).getPicture()));
            }
            // Arrays, and areas below, decode into the existing object through its fromBytes
            // instead of through EPLI.ByAddress.
            case ARRAY -> {
                ((Array)ref).fromBytes(bytes);
            }
            case GROUP -> {
                EPLI.ByAddress(ref, bb.nextGroup((Integer) bytes.length));
            }
            case AREA -> {
                ((Area)ref).fromBytes(bytes);
            }
            case CONDITION -> {
                // Kinds with no byte layout here raise a CONVERSION condition naming IDatatype
                // instead of decoding. The same call repeats for the file, other, ordinal,
                // argument, based, controlled and constant kinds below.
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case FILE -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case FILERECORD -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case FILESTREAM -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case OFFSET -> {
                EPLI.ByAddress(ref, bb.nextOffset((Integer)bytes.length));
            }
            case POINTER -> {
                EPLI.ByAddress(ref, bb.nextPointer((Integer)bytes.length));
            }
            case OTHER -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case ORDINAL -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case ARGUMENT -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case BASED -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case CONTROLLED -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
            case ORDINALCONSTANT -> {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
            }
        }
    }

    /**
     * Decodes a window of the input. With bytes 10 long, off 2 and maxlen 4, bytes 2 to 5 are
     * copied into a fresh array before decoding. The copy is skipped only when the window is the
     * whole array. If off plus maxlen runs past the end, arraycopy throws
     * IndexOutOfBoundsException.
     */
    public void fromByteArray(byte[] bytes, int off, int maxlen) {
        if (bytes.length == maxlen && off == 0) {
            fromByteArray(bytes);
        } else {
            byte [] buff = new byte[maxlen];
            System.arraycopy(bytes, off, buff, 0, maxlen);
            fromByteArray(buff);
        }
    }

    /**
     * Data reached through a pointer is treated exactly like an inline byte image.
     */
    public void fromDataPointer(byte[] bytes) {
        fromByteArray(bytes);
    }

    /**
     * Every typed read follows this pattern: raise CONVERSION with the target type name, then
     * return a default that is reached only if RaiseCondition returns normally.
     */
    public boolean toBoolean() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "boolean");
        return false;
    }

    public byte toByte() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "byte");
        return 0;
    }

    public char toChar() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "char");
        return 0;
    }

    public short toShort() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "short");
        return 0;
    }

    @Override
    public int toInt() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "int");
        return 0;
    }

    public long toLong() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "long");
        return 0;
    }

    public float toFloat() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "float");
        return 0;
    }

    public double toDouble() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "double");
        return 0;
    }

    public BigDecimal toBigDecimal() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "BigDecimal");
        return null;
    }

    /**
     * The wrapper is already an IDatatype, so it returns itself.
     */
    public IDatatype toDatatype() {
        return this;
    }

    /**
     * Text comes from the wrapped object's own toString, not from its byte encoding; a null ref
     * throws NullPointerException.
     */
    @Override
    public String toText() {
        return ref.toString();
    }

    /**
     * Assignment from a Java value is refused the same way for every kind, and nothing in these
     * methods touches ref.
     */
    public void fromBoolean(boolean value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "boolean");
    }

    public void fromByte(byte value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "byte");
    }

    public void fromChar(char value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "char");
    }

    public void fromShort(short value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "short");
    }

    public void fromInt(int value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "int");
    }

    public void fromLong(long value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "long");
    }

    public void fromFloat(float value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "float");
    }

    public void fromDouble(double value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "double");
    }

    public void fromBigDecimal(BigDecimal value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "BigDecimal");
    }

    public void fromDatatype(IDatatype value) {
       Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "IDatatype");
    }

    public void fromText(String value) {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "String");
    }

    /**
     * Elements are not exposed even for ARRAY or GROUP kinds: the call raises CONVERSION naming
     * Group and yields null if it returns.
     */
    public Object[] getElements() {
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, "Group");
        return null;
    }
}
