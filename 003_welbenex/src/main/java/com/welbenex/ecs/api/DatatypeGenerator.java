package com.welbenex.ecs.api;

import com.welbenex.ecs.exec.Binary;
import com.welbenex.ecs.exec.BinaryRev;
import com.welbenex.ecs.exec.Comp1;
import com.welbenex.ecs.exec.Comp1MVS;
import com.welbenex.ecs.exec.Comp1R;
import com.welbenex.ecs.exec.Comp2;
import com.welbenex.ecs.exec.Comp2MVS;
import com.welbenex.ecs.exec.Comp2R;
import com.welbenex.ecs.exec.CompD;
import com.welbenex.ecs.exec.CompD2;
import com.welbenex.ecs.exec.DisplayA;
import com.welbenex.ecs.exec.DisplayH;
import com.welbenex.ecs.exec.DisplayMVS;
import com.welbenex.ecs.exec.DisplayP;
import com.welbenex.ecs.exec.LogSetup;
import com.welbenex.ecs.exec.PackedDecimal6;
import com.welbenex.ecs.exec.PackedDecimalA;
import com.welbenex.ecs.exec.PackedDecimalI;
import com.welbenex.ecs.exec.PackedDecimalP;
import com.welbenex.ecs.exec.UnbufferedMemory;
import com.welbenex.ecs.exec.Variable;

/**
 * Creates a generic datatype specified at runtime from an integer specification.
 */
public class DatatypeGenerator {

    public static final int TYPE_INVALID = -1;
    public static final int TYPE_SIGN_MASK         =     7;
    public static final int TYPE_JUST_MASK         =     8;
    public static final int TYPE_NUMERIC_MASK      =    16;
    public static final int TYPE_CLASS_MASK        =   112;
    public static final int TYPE_VARIANT_MASK      =   896;
    public static final int TYPE_SIGN_NONE         =     0;
    public static final int TYPE_SIGN_LEAD         =     1;
    public static final int TYPE_SIGN_TRAIL        =     2;
    public static final int TYPE_SIGN_LEAD_SEP     =     3;
    public static final int TYPE_SIGN_TRAIL_SEP    =     4;
    public static final int TYPE_JUST_LEFT         =     0;
    public static final int TYPE_JUST_RIGHT        =     8;
    public static final int TYPE_NUMERIC           =    16;
    public static final int TYPE_NON_NUMERIC       =     0;
    public static final int TYPE_CLASS_ZONED       =    16;
    public static final int TYPE_CLASS_BINARY      =    48;
    public static final int TYPE_CLASS_PACKED_DECIMAL      =    80;
    public static final int TYPE_CLASS_FLOAT       =   112;
    public static final int TYPE_CLASS_TEXT        =     0;
    public static final int TYPE_CLASS_GROUP       =    32;
    public static final int TYPE_CLASS_TABLE       =    64;
    public static final int TYPE_VARIANT_0         =     0;
    public static final int TYPE_VARIANT_1         =   128;
    public static final int TYPE_VARIANT_2         =   256;
    public static final int TYPE_VARIANT_3         =   384;
    public static final int TYPE_VARIANT_4         =   512;
    public static final int TYPE_VARIANT_5         =   640;
    public static final int TYPE_VARIANT_6         =   768;
    public static final int TYPE_VARIANT_7         =   896;
    public static final int TYPE_REDEFINES         =  0x1000;

    /**
     * Simply calls {@code create(int, ...)} with null, 0, -1, 0, 0.
     * @see create(int, byte[], int, int, int, int)
     */
    public static IDatatype create(int type) {
        return create(type, null, 0, -1, 0, 0);
    }

    /**
     * Simply calls {@code create(int, ...)} with offset of 0, a length of -1, decimal positions of 0, and a scale of 0.
     * @see create(int, byte[], int, int, int, int)
     */
    public static IDatatype create(int type, byte[] memory) {
        return create(type, memory, 0, -1, 0, 0);
    }

    /**
     * Simply calls {@code create(int, ...)} with a length of -1, decimal positions of 0, and a scale of 0.
     * @see create(int, byte[], int, int, int, int)
     */
    public static IDatatype create(int type, byte[] memory, int offset) {
        return create(type, memory, offset, -1, 0, 0);
    }

    /**
     * Simply calls {@code create(int, ...)} with decimal positions of 0, and a scale of 0.
     * @see create(int, byte[], int, int, int, int)
     */
    public static IDatatype create(int type, byte[] memory, int offset, int length) {
        return create(type, memory, offset, length, 0, 0);
    }

    /**
     * Simply calls {@code create(int, ...)} with a scale of 0.
     * @see create(int, byte[], int, int, int, int)
     */
    public static IDatatype create(int type, byte[] memory, int offset, int length, int decimalPositions) {
        return create(type, memory, offset, length, decimalPositions, 0);
    }

    /**
     * Simply calls {@code create(int, ...)} with a picture length of 0.
     * @see create(int, byte[], int, int, int, int, int)
     */
    public static IDatatype create(int type, byte[] memory, int offset, int length, int decimalPositions, int scale) {
        return create(type, memory, offset, length, decimalPositions, scale, 0);
    }

    /**
     * Creates the datatype selected by the class and variant bits of {@code type}. Negative arguments are replaced by
     * defaults, and a missing {@code memory} array is allocated.
     *
     * @return the new datatype, or {@code null} when {@code type} is negative.
     */
    public static IDatatype create(int type, byte[] memory, int offset, int length, int decimalPositions, int scale, int pictureLength) {
        // A negative type, including TYPE_INVALID, returns null before anything is allocated or
        // clamped.
        if (type < 0) {
            return null;
        }
        // The class field takes bits 4 to 6 and the variant bits 7 to 9, so 0x1000 and the sign
        // and justification bits never affect which class is built. For example, 0x53 (83) gives
        // class 80, packed decimal, with variant 0.
        int typeClass = type & TYPE_CLASS_MASK;
        int variant = type & TYPE_VARIANT_MASK;
        Variable result = null;
        switch (typeClass) {
            case TYPE_CLASS_BINARY:
                // The default length applies only when length is negative, so an explicit 0 is
                // passed through unchanged.
                if (length < 0) {
                    length = 4;
                }
                // A variant with no case here leaves result null, and the dynamicType call below
                // then throws a NullPointerException instead of returning null.
                switch (variant) {
                    case TYPE_VARIANT_0:
                        result = new Binary();
                        break;
                    case TYPE_VARIANT_1:
                        result = new BinaryRev();
                        break;
                }
                break;
            case TYPE_CLASS_FLOAT:
                if (length < 0) {
                    length = 8;
                }
                switch (length) {
                    // An unsupported float length is forced to 8 and falls through into the 8-byte
                    // case, so only 4 and 8 ever reach dynamicType. For example, a length of 6
                    // builds an 8-byte float.
                    default:
                        length = 8;
                    case 8:
                        // Variants other than 0, 1 and 6 leave result null, and dynamicType then
                        // fails on it.
                        switch (variant) {
                            case TYPE_VARIANT_0:
                                result = new Comp2();
                                break;
                            case TYPE_VARIANT_1:
                                result = new Comp2R();
                                break;
                            case TYPE_VARIANT_6:
                                result = new Comp2MVS();
                                break;
                        }
                        break;
                    case 4:
                        switch (variant) {
                            case TYPE_VARIANT_0:
                                result = new Comp1();
                                break;
                            case TYPE_VARIANT_1:
                                result = new Comp1R();
                                break;
                            case TYPE_VARIANT_6:
                                result = new Comp1MVS();
                                break;
                        }
                        break;
                }
                break;
            case TYPE_CLASS_ZONED:
                if (length < 0) {
                    // With no length given, a zoned field defaults to 18 bytes.
                    length = 18;
                }
                // Only variants 0, 1, 3, 5, 6 and 7 are mapped; 2 and 4 leave result null.
                switch (variant) {
                    case TYPE_VARIANT_0:
                        result = new DisplayP();
                        break;
                    case TYPE_VARIANT_1:
                        result = new DisplayA();
                        break;
                    case TYPE_VARIANT_3:
                        result = new DisplayH();
                        break;
                    case TYPE_VARIANT_5:
                        result = new CompD();
                        break;
                    case TYPE_VARIANT_6:
                        result = new DisplayMVS();
                        break;
                    case TYPE_VARIANT_7:
                        result = new CompD2();
                        break;
                }
                break;
            case TYPE_CLASS_PACKED_DECIMAL:
                if (length < 0) {
                    length = 4;
                }
                // Only variants 0, 1, 3 and 5 are mapped; any other variant leaves result null.
                switch (variant) {
                    case TYPE_VARIANT_0:
                        result = new PackedDecimalP();
                        break;
                    case TYPE_VARIANT_1:
                        result = new PackedDecimalA();
                        break;
                    case TYPE_VARIANT_3:
                        result = new PackedDecimalI();
                        break;
                    case TYPE_VARIANT_5:
                        result = new PackedDecimal6();
                        break;
                }
                break;
            case TYPE_CLASS_GROUP:
                if (length < 0) {
                    length = 1;
                }
                // Group, text and table all build a plain Variable and ignore the variant bits.
                result = new Variable();
                break;
            case TYPE_CLASS_TEXT:
                if (length < 0) {
                    length = 1;
                }
                result = new Variable();
                break;
            case TYPE_CLASS_TABLE:
                if (length < 0) {
                    length = 1;
                }
                result = new Variable();
                break;
        }
        // Offset is clamped to 0 before the array size is computed, so a negative offset cannot
        // make the allocation too small.
        if (offset < 0) {
            offset = 0;
        }
        // This only catches classes whose case did not set a length; every listed class already
        // replaced a negative length.
        if (length < 0) {
            length = 1;
        }
        if (memory == null) {
            // The cap applies only when this method allocates the array, and it caps length only,
            // not the total size. With offset 10 and length 40000, the array is 10 + 32767 = 32777
            // bytes and length becomes 32767.
            if (length > 32767) {
                length = 32767;
            }
            // The array covers the offset as well as the field, so the field's bytes start at
            // index offset.
            memory = new byte[offset + length];
        }
        if (scale < 0) {
            scale = 0;
        }
        if (decimalPositions < 0) {
            decimalPositions = 0;
        }
        if (pictureLength < 0) {
            pictureLength = 0;
        }
        if (LogSetup.IS_LOGGING) {
            LogSetup.LOGGER.finer(
                "parms int, byte[], int, int, int, int, int: " +
                    "Before calling variable.dynamicType(): "+
                    ". type=" + type +
                    ". length=" + length +
                    ". decimalPositions=" + decimalPositions +
                    ". scale=" + scale +
                    ". pictureLength=" + pictureLength +
                    ". ");
        }
        result.dynamicType(type, memory, offset, length, decimalPositions, scale, pictureLength);
        return result;
    }

    /**
     * This currently only supports dynamic types with memory set to an underlying byte array, so if the column is not a
     * {@code Variable}, it will do nothing. If the underlying type is a {@code Variable}, it will check to
     * see if the current memory is set to this byte array, and if so, the memory is kept. Otherwise a new
     * UnbufferedMemory set to the {@code data} is set on the Variable. In any case, the
     * data offset will be set to the indicated {@code offset}.
     *
     * @param datatypeColumn A datatype column
     * @param data a byte array
     * @param offset the initial offset in the byte array
     */
    public static void setMemory(IDatatype datatypeColumn, byte[] data, int offset) {
        // Datatypes that are not a Variable are left untouched, and no error is signalled.
        if (datatypeColumn instanceof Variable) {
            Variable variable = (Variable) datatypeColumn;
            // The existing memory is kept when it already refers to data, so only a different
            // array is wrapped in new UnbufferedMemory.
            if (!variable.getMemory().isSetTo(data)) {
                variable.setMemory(new UnbufferedMemory(data));
            }
            // The address is set on both paths, so a Variable already on this array can still be
            // moved to a new offset.
            variable.setAddress(offset);
        }
    }
    
}
