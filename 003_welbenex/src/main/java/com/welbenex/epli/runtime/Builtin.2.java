package com.welbenex.epli.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Static builtin routines. Each one takes plain Objects and dispatches on the EPLITYPES that
 * typeof reports for them.
 */
public class Builtin {

    /**
     * Returns the largest of {@code e} and {@code others}, converted to the type of
     * {@code targetObject}.
     */
    public static Object MAX(Object targetObject, Object e, Object... others) {
        // A null type means typeof found no mapping for this Java class. CONVERSION is raised with
        // that class name.
        EPLITYPES targetType = EPLITYPES.typeof(targetObject);
        if (targetType == null) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, targetObject.getClass().getName());
            return targetObject;
        }
        // The scalar types and default fall through to break. Aggregates, pointers, files and the
        // other listed kinds cannot be the target of a maximum, so they raise CONVERSION.
        switch (targetType) { // Can't convert to an aggregate or unknown type
            case FIXEDBIN07:
            case FIXEDBIN15:
            case FIXEDBIN31:
            case FIXEDBIN63:
            case FIXEDBINn:
            case FIXEDBINpq:
            case FLOATBIN32:
            case FLOATBIN64:
            case FIXEDDEC:
            case FLOATDEC:
            case PICTURE:
            case CHAR:
            case CHARVAR:
            case BITn:
            case BITVAR:
            case BIT1:
            // Because default shares this branch, any EPLITYPES constant not listed in either
            // group passes the check. For such a target the conversion switch leaves answer as the
            // raw e, and the loop skips every comparison.
            default:
                break;

            case COMPLEX:
            case POINTER:
            case AREA:
            case ARGUMENT:
            case ARRAY:
            case BASED:
            case BUFFER:
            case CONDITION:
            case CONTROLLED:
            case FILE:
            case FILERECORD:
            case FILESTREAM:
            case GROUP:
            case OFFSET:
            case ORDINAL:
            case ORDINALCONSTANT:
            case OTHER:
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, targetObject.getClass().getName());
                return targetObject;
        }

        // targetTYPE drives every switch below: the initial conversion, the outer dispatch of the
        // loop, and therefore the result class.
        EPLITYPES targetTYPE = EPLITYPES.typeof(targetObject);
        if (targetTYPE == null) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, targetObject.getClass().getName());
            return targetObject;
        }
        switch (targetTYPE) { // Can't convert to an aggregate or unknown type
            case FIXEDBIN07:
            case FIXEDBIN15:
            case FIXEDBIN31:
            case FIXEDBIN63:
            case FIXEDBINn:
            case FIXEDBINpq:
            case FLOATBIN32:
            case FLOATBIN64:
            case FIXEDDEC:
            case FLOATDEC:
            case PICTURE:
            case CHAR:
            case CHARVAR:
            case BITn:
            case BITVAR:
            case BIT1:
            default:
                break;

            case COMPLEX:
            case POINTER:
            case AREA:
            case ARGUMENT:
            case ARRAY:
            case BASED:
            case BUFFER:
            case CONDITION:
            case CONTROLLED:
            case FILE:
            case FILERECORD:
            case FILESTREAM:
            case GROUP:
            case OFFSET:
            case ORDINAL:
            case ORDINALCONSTANT:
            case OTHER:
                // The condition message names the class of e, although the test is on the target's
                // type.
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, e.getClass().getName());
                return targetObject;
        }

        // Invariant from here on: once the switch below has run, answer holds the Java class for
        // targetTYPE (Long, Integer, Short, Byte, BigInteger, Float, Double, BigDecimal, FixedBin,
        // Picture, String, Boolean or BitN). Every cast of answer in the loop depends on this.
        Object answer = e;
        // Only e goes through this conversion, and only the target's type is examined before it,
        // not the type of e. Pairs that share a Java class share a case: FIXEDDEC and FLOATDEC
        // both become BigDecimal, CHAR and CHARVAR become String, and BITn and BITVAR become BitN.
        switch (targetTYPE) {// Convert the original incoming value
            case FIXEDBIN63:
                answer = EPLIConversion.toLong(e);
                break;
            case FIXEDBIN31:
                answer = EPLIConversion.toInteger(e);
                break;
            case FIXEDBIN15:
                answer = EPLIConversion.toShort(e);
                break;
            case FIXEDBIN07:
                answer = EPLIConversion.toByte(e);
                break;
            case FIXEDBINn:
                answer = EPLIConversion.toBigInteger(e);
                break;
            case FLOATBIN32:
                answer = EPLIConversion.toFloat(e);
                break;
            case FLOATBIN64:
                answer = EPLIConversion.toDouble(e);
                break;
            case FIXEDDEC:
            case FLOATDEC:
                answer = EPLIConversion.toBigDecimal(e);
                break;
            case FIXEDBINpq:
                answer = EPLIConversion.toFixedBin(e);
                break;
            case PICTURE:
                answer = EPLIConversion.toPicture(e);
                break;
            case CHAR:
            case CHARVAR:
                answer = EPLIConversion.toString(e);
                break;
            case BIT1:
                answer = EPLIConversion.toBoolean(e);
                break;
            case BITn:
            case BITVAR:
                answer = EPLIConversion.toBitN(e);
                break;

            // A target type with no conversion here keeps answer as e, in whatever class e
            // arrived.
            default:
                break;
        }
        // The others are scanned left to right, each against the current maximum. If others is
        // empty, the loop body never runs and the result is e converted to the target type.
        for (Object another : others) {
            Object other = another;
            // otherTYPE decides both the cast applied to other and which inner case runs. Each
            // element is typed on its own, so the others may mix classes freely.
            EPLITYPES otherTYPE = EPLITYPES.typeof(other);
            // A bad argument part way through the list aborts the whole call. The maximum built
            // from the earlier arguments is discarded and targetObject is returned.
            if (otherTYPE == null) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, other.getClass().getName());
                return targetObject;
            }
            // Same split as for the target. Scalar types, and any constant not listed, continue to
            // the comparison. Aggregate, pointer-like and file types raise CONVERSION.
            switch (otherTYPE) { // Can't convert an aggregate or unknown type
                case FIXEDBIN07:
                case FIXEDBIN15:
                case FIXEDBIN31:
                case FIXEDBIN63:
                case FIXEDBINn:
                case FIXEDBINpq:
                case FLOATBIN32:
                case FLOATBIN64:
                case FIXEDDEC:
                case FLOATDEC:
                case PICTURE:
                case CHAR:
                case CHARVAR:
                case BITn:
                case BITVAR:
                case BIT1:
                default:
                    break;

                case COMPLEX:
                case POINTER:
                case AREA:
                case ARGUMENT:
                case ARRAY:
                case BASED:
                case BUFFER:
                case CONDITION:
                case CONTROLLED:
                case FILE:
                case FILERECORD:
                case FILESTREAM:
                case GROUP:
                case OFFSET:
                case ORDINAL:
                case ORDINALCONSTANT:
                case OTHER:
                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, null, other.getClass().getName());
                    return targetObject;
            }
            // The outer switch chooses the result class and the inner switch chooses how other is
            // cast. answer is cast to the class that the initial conversion produced for
            // targetTYPE. If a target case is added or changed here without the matching
            // conversion above, these casts fail with ClassCastException.
            switch (targetTYPE) {
                case FIXEDBIN63:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            // Each pair is compared in its own types through the matching
                            // EPLIComparison overload, and only the winner is converted. For
                            // example, with a FIXEDBIN63 target, answer is Long 4. An Integer 9 in
                            // others compares greater, so answer becomes toLong(9). A later
                            // Integer 9 would not replace it, because equal is not greater.
                            if (EPLIComparison.compareTo((Long) other, (Long) answer) > 0) {
                                // The comparison used other in its own type. answer now holds the
                                // value converted to the target's class, so later comparisons see
                                // the converted form.
                                answer = EPLIConversion.toLong((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (Long) answer) > 0) {
                                answer = EPLIConversion.toLong((Boolean) other);
                            }
                            break;

                        // An otherTYPE not handled in the target block is passed over silently:
                        // answer keeps its value and no condition is raised.
                        default:
                            break;
                    }
                    break;

                // FIXEDBIN31 target: answer is an Integer, and each winning other is converted
                // with toInteger.
                case FIXEDBIN31:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (Integer) answer) > 0) {
                                answer = EPLIConversion.toInteger((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // FIXEDBIN15 target: answer is a Short, and each winning other is converted with
                // toShort.
                case FIXEDBIN15:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (Short) answer) > 0) {
                                answer = EPLIConversion.toShort((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }

                    break;

                // FIXEDBIN07 target: answer is a Byte, and each winning other is converted with
                // toByte.
                case FIXEDBIN07:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (Byte) answer) > 0) {
                                answer = EPLIConversion.toByte((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // FIXEDBINn target: answer is a BigInteger, and each winning other is converted
                // with toBigInteger.
                case FIXEDBINn:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other, (BigInteger) answer) > 0) {
                                answer = EPLIConversion.toBigInteger((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // FLOATBIN32 target: answer is a Float, and each winning other is converted with
                // toFloat.
                case FLOATBIN32:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (Float) answer) > 0) {
                                answer = EPLIConversion.toFloat((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                case FLOATBIN64:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (Double) answer) > 0) {
                                answer = EPLIConversion.toDouble((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // FIXEDDEC and FLOATDEC targets share this block, since both hold a BigDecimal.
                // Winners are converted with toBigDecimal.
                case FIXEDDEC:
                case FLOATDEC:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (BigDecimal) answer) > 0) {
                                answer = EPLIConversion.toBigDecimal((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // FIXEDBINpq target: answer is a FixedBin, and each winning other is converted
                // with toFixedBin.
                case FIXEDBINpq:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (FixedBin) answer) > 0) {
                                answer = EPLIConversion.toFixedBin((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // PICTURE target: answer is a Picture, and each winning other is converted with
                // toPicture.
                case PICTURE:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (Picture) answer) > 0) {
                                answer = EPLIConversion.toPicture((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // CHAR and CHARVAR targets share this block, since both hold a String. The order
                // between a numeric other and the String answer is whatever the EPLIComparison
                // overload for that pair defines.
                case CHAR:
                case CHARVAR:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (String) answer) > 0) {
                                answer = EPLIConversion.toString((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            // Both sides are Strings here, so the order is the one EPLIComparison
                            // defines for two Strings.
                            if (EPLIComparison.compareTo((String) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (String) answer) > 0) {
                                answer = EPLIConversion.toString((Boolean) other);
                            }

                        default:
                            break;
                    }
                    break;

                // BITn and BITVAR targets share this block, since both hold a BitN. Winners are
                // converted with toBitN.
                case BITn:
                case BITVAR:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (BitN) answer) > 0) {
                                answer = EPLIConversion.toBitN((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // BIT1 target: answer is a Boolean. A winning other is reduced to a Boolean with
                // toBoolean.
                case BIT1:
                    switch (otherTYPE) {
                        case FIXEDBIN63:
                            if (EPLIComparison.compareTo((Long) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Long) other);
                            }
                            break;
                        case FIXEDBIN31:
                            if (EPLIComparison.compareTo((Integer) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Integer) other);
                            }
                            break;
                        case FIXEDBIN15:
                            if (EPLIComparison.compareTo((Short) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Short) other);
                            }
                            break;
                        case FIXEDBIN07:
                            if (EPLIComparison.compareTo((Byte) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Byte) other);
                            }
                            break;
                        case FIXEDBINn:
                            if (EPLIComparison.compareTo((BigInteger) other, (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((BigInteger) other);
                            }
                            break;
                        case FLOATBIN32:
                            if (EPLIComparison.compareTo((Float) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Float) other);
                            }
                            break;
                        case FLOATBIN64:
                            if (EPLIComparison.compareTo((Double) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Double) other);
                            }
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (EPLIComparison.compareTo((BigDecimal) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((BigDecimal) other);
                            }
                            break;
                        case FIXEDBINpq:
                            if (EPLIComparison.compareTo((FixedBin) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((FixedBin) other);
                            }
                            break;
                        case PICTURE:
                            if (EPLIComparison.compareTo((Picture) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Picture) other);
                            }
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (EPLIComparison.compareTo((String) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((String) other);
                            }
                            break;
                        case BITn:
                        case BITVAR:
                            if (EPLIComparison.compareTo((BitN) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((BitN) other);
                            }
                            break;
                        case BIT1:
                            if (EPLIComparison.compareTo((Boolean) other,  (Boolean) answer) > 0) {
                                answer = EPLIConversion.toBoolean((Boolean) other);
                            }
                            break;

                        default:
                            break;
                    }
                    break;

                // A target type with no block here means nothing from others can replace answer,
                // so the converted (or raw) e is returned.
                default:
                    break;
            }
        }
        // This is the converted e, or the converted form of the last strictly greater other.
        return answer;
    }

}
