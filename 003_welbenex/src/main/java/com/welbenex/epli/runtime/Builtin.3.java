package com.welbenex.epli.runtime;

import static com.welbenex.epli.runtime.Condition.CONDITION.CONVERSION;
import static com.welbenex.epli.runtime.Condition.RaiseCondition;
import static com.welbenex.epli.runtime.EPLIComparison.compareTo;
import static com.welbenex.epli.runtime.EPLIConversion.*;

import java.math.BigDecimal;
import java.math.BigInteger;

import com.welbenex.epli.runtime.Condition.MessagesAndCodes;

/**
 * Static implementations of built-in functions. MIN takes its result type from its first argument,
 * D, and never compares D's own value.
 */
public class Builtin
{

    /**
     * MIN built-in: converts R and every value in X to the type of D and returns the smallest one.
     * Raises CONVERSION and returns D when a type cannot be handled.
     */
    public static Object MIN(Object D, Object R, Object... X)
    {
        // Determine destination type
        EPLITYPES destType = EPLITYPES.typeof(D);
        // typeof yields null for a class it does not map. CONVERSION is then raised and D itself
        // is handed back as the result. D must not be null on this path, since getClass() would
        // throw NullPointerException.
        if (destType == null) {
            RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, D.getClass().getName());
            return D;
        }
        // None of these types is ordered by this method, so each raises CONVERSION. The types that
        // pass this switch are exactly those handled by the initialization and comparison switches
        // below.
        switch (destType) {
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
                // This returns before R or any element of X is converted, so no conversion routine
                // runs for an unsupported destination.
                RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, D.getClass().getName());
                return D;
        }

        // Determine variable type
        EPLITYPES rType = EPLITYPES.typeof(D);
        if (rType == null) {
            RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, D.getClass().getName());
            return D;
        }
        switch (rType) {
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
                RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, R.getClass().getName());
                return D;
        }


        // Initialize result
        switch (destType) {
            // R is converted to the destination's Java class before any comparison. Every later
            // cast such as (Long) R depends on this step, and each update below converts S through
            // the same target, so R's class stays fixed by destType for the whole loop.
            case FIXEDBIN63:
                R = EPLIConversion.toLong(R);
                break;
            case FIXEDBIN31:
                R = EPLIConversion.toInteger(R);
                break;
            case FIXEDBIN15:
                R = EPLIConversion.toShort(R);
                break;
            case FIXEDBIN07:
                R = EPLIConversion.toByte(R);
                break;
            // FIXEDBINn is held as BigInteger, so a FIXEDBINn destination can hold values wider
            // than Long.
            case FIXEDBINn:
                R = EPLIConversion.toBigInteger(R);
                break;
            case FLOATBIN32:
                R = EPLIConversion.toFloat(R);
                break;
            case FLOATBIN64:
                R = EPLIConversion.toDouble(R);
                break;
            // FIXEDDEC and FLOATDEC share one BigDecimal representation, and later branches treat
            // them identically.
            case FIXEDDEC:
            case FLOATDEC:
                R = EPLIConversion.toBigDecimal(R);
                break;
            case FIXEDBINpq:
                R = EPLIConversion.toFixedBin(R);
                break;
            case PICTURE:
                R = EPLIConversion.toPicture(R);
                break;
            // CHAR and CHARVAR both become String, so the minimum is taken by the String
            // comparisons further down.
            case CHAR:
            case CHARVAR:
                R = EPLIConversion.toString(R);
                break;
            case BIT1:
                R = EPLIConversion.toBoolean(R);
                break;
            // BITVAR and BITn both become BitN. BIT1 on its own is held as Boolean.
            case BITVAR:
            case BITn:
                R = EPLIConversion.toBitN(R);
                break;
        }

        // Process all arguments
        for(int k = 0; k < X.length; k++) {
            // With X empty the loop never runs, so MIN(D, R) returns R converted to D's type.
            Object S = X[k];

            // Determine source type
            EPLITYPES sourceType = EPLITYPES.typeof(S);
            // An unmappable element ends the call at once. If RaiseCondition returns, D is
            // returned and the minimum built from the elements before index k is discarded.
            if (sourceType == null) {
                RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, S.getClass().getName());
                return D;
            }
            // This is the same set of unsupported types as for D. The check runs per element, so a
            // bad element is found only after earlier elements have already updated R.
            switch (sourceType) {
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
                    RaiseCondition(CONVERSION, MessagesAndCodes.CANTCONVERTTOTYPE, (Condition) null, S.getClass().getName());
                    return D;
            }

            // Find minimum value
            switch (destType) {
                // Each inner case compares S in its own type against R in the destination type,
                // using the compareTo overload for that pair. S is converted and stored only when
                // it is strictly smaller. Because the test is < 0, the first of equal values is
                // kept. For example, R = 10 and X = (7, 3, 3) gives 7, then 3, and the second 3 is
                // not stored.
                case FIXEDBIN63:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            // The cast of S assumes typeof reports FIXEDBIN63 only for Long
                            // values. The same pairing of source type and Java class holds in
                            // every branch.
                            if (compareTo((Long) S , (Long) R) < 0)
                                R = toLong((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Long) R) < 0)
                                R = toLong((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Long) R) < 0)
                                R = toLong((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Long) R) < 0)
                                R = toLong((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Long) R) < 0)
                                R = toLong((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            // The comparison sees the Float before conversion, but the stored
                            // value is whatever toLong produces. The result can therefore differ
                            // from the smaller source value itself.
                            if (compareTo((Float) S , (Long) R) < 0)
                                R = toLong((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Long) R) < 0)
                                R = toLong((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Long) R) < 0)
                                R = toLong((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S ,(Long) R) < 0)
                                R = toLong((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Long) R) < 0)
                                R = toLong((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            // A String source is compared with R through compareTo(String, Long),
                            // and only then converted with toLong. The ordering of this mixed pair
                            // is defined by that overload, not by this method.
                            if (compareTo((String) S , (Long) R) < 0)
                                R = toLong((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Long) R) < 0)
                                R = toLong((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Long) R) < 0)
                                R = toLong((BitN) S);
                            break;
                    }
                    break;
                // This is a 32-bit destination. Wider sources such as Long or BigInteger that
                // compare smaller than R are stored through toInteger. How out-of-range values are
                // handled is left to that conversion.
                case FIXEDBIN31:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Integer) R) < 0)
                                R = toInteger((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Integer) R) < 0)
                                R = toInteger((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Integer) R) < 0)
                                R = toInteger((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Integer) R) < 0)
                                R = toInteger((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Integer) R) < 0)
                                R = toInteger((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Integer) R) < 0)
                                R = toInteger((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Integer) R) < 0)
                                R = toInteger((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Integer) R) < 0)
                                R = toInteger((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Integer) R) < 0)
                                R = toInteger((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Integer) R) < 0)
                                R = toInteger((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Integer) R) < 0)
                                R = toInteger((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Integer) R) < 0)
                                R = toInteger((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Integer) R) < 0)
                                R = toInteger((BitN) S);
                            break;
                    }
                    break;
                // This is a 16-bit destination. Every source is narrowed through toShort once it
                // compares smaller than R.
                case FIXEDBIN15:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Short) R) < 0)
                                R = toShort((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Short) R) < 0)
                                R = toShort((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Short) R) < 0)
                                R = toShort((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Short) R) < 0)
                                R = toShort((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Short) R) < 0)
                                R = toShort((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Short) R) < 0)
                                R = toShort((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Short) R) < 0)
                                R = toShort((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Short) R) < 0)
                                R = toShort((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Short) R) < 0)
                                R = toShort((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Short) R) < 0)
                                R = toShort((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Short) R) < 0)
                                R = toShort((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Short) R) < 0)
                                R = toShort((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Short) R) < 0)
                                R = toShort((BitN) S);
                            break;
                    }
                    break;
                // This is an 8-bit destination. Every source is narrowed through toByte once it
                // compares smaller than R.
                case FIXEDBIN07:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Byte) R) < 0)
                                R = toByte((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Byte) R) < 0)
                                R = toByte((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Byte) R) < 0)
                                R = toByte((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Byte) R) < 0)
                                R = toByte((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Byte) R) < 0)
                                R = toByte((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Byte) R) < 0)
                                R = toByte((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Byte) R) < 0)
                                R = toByte((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S ,(Byte) R) < 0)
                                R = toByte((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Byte) R) < 0)
                                R = toByte((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Byte) R) < 0)
                                R = toByte((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Byte) R) < 0)
                                R = toByte((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Byte) R) < 0)
                                R = toByte((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Byte) R) < 0)
                                R = toByte((BitN) S);
                            break;
                    }
                    break;
                // This is a BigInteger destination. A smaller source is stored through
                // toBigInteger, so fractional sources depend on that conversion.
                case FIXEDBINn:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (BigInteger) R) < 0)
                                R = toBigInteger((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (BigInteger) R) < 0)
                                R = toBigInteger((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (BigInteger) R) < 0)
                                R = toBigInteger((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (BigInteger) R) < 0)
                                R = toBigInteger((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (BigInteger) R) < 0)
                                R = toBigInteger((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (BigInteger) R) < 0)
                                R = toBigInteger((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (BigInteger) R) < 0)
                                R = toBigInteger((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (BigInteger) R) < 0)
                                R = toBigInteger((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (BigInteger) R) < 0)
                                R = toBigInteger((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (BigInteger) R) < 0)
                                R = toBigInteger((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (BigInteger) R) < 0)
                                R = toBigInteger((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (BigInteger) R) < 0)
                                R = toBigInteger((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (BigInteger) R) < 0)
                                R = toBigInteger((BitN) S);
                            break;
                    }
                    break;
                // This is a float destination. A Double or BigDecimal source that compares smaller
                // is stored through toFloat, which may hold fewer digits than the source.
                case FLOATBIN32:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Float) R) < 0)
                                R = toFloat((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Float) R) < 0)
                                R = toFloat((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Float) R) < 0)
                                R = toFloat((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Float) R) < 0)
                                R = toFloat((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Float) R) < 0)
                                R = toFloat((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Float) R) < 0)
                                R = toFloat((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Float) R) < 0)
                                R = toFloat((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Float) R) < 0)
                                R = toFloat((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Float) R) < 0)
                                R = toFloat((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Float) R) < 0)
                                R = toFloat((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Float) R) < 0)
                                R = toFloat((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Float) R) < 0)
                                R = toFloat((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Float) R) < 0)
                                R = toFloat((BitN) S);
                            break;
                    }
                    break;
                case FLOATBIN64:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Double) R) < 0)
                                R = toDouble((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Double) R) < 0)
                                R = toDouble((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Double) R) < 0)
                                R = toDouble((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Double) R) < 0)
                                R = toDouble((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Double) R) < 0)
                                R = toDouble((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Double) R) < 0)
                                R = toDouble((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Double) R) < 0)
                                R = toDouble((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Double) R) < 0)
                                R = toDouble((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S , (Double) R) < 0)
                                R = toDouble((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Double) R) < 0)
                                R = toDouble((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Double) R) < 0)
                                R = toDouble((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Double) R) < 0)
                                R = toDouble((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Double) R) < 0)
                                R = toDouble((BitN) S);
                            break;
                    }
                    break;
                // The FIXEDDEC and FLOATDEC destinations share this branch because R is a
                // BigDecimal for both.
                case FIXEDDEC:
                case FLOATDEC:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (BigDecimal) R) < 0)
                                R = toBigDecimal((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (BigDecimal) R) < 0)
                                R = toBigDecimal((BitN) S);
                            break;
                    }
                    break;
                // This is a FixedBin destination. Each comparison goes through the compareTo
                // overload that takes a FixedBin as its second argument.
                case FIXEDBINpq:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S, (FixedBin) R) < 0)
                                R = toFixedBin((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S, (FixedBin) R) < 0)
                                R = toFixedBin((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S, (FixedBin) R) < 0)
                                R = toFixedBin((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S, (FixedBin) R) < 0)
                                R = toFixedBin((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S, (FixedBin) R) < 0)
                                R = toFixedBin((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S, (FixedBin) R) < 0)
                                R = toFixedBin((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S, (FixedBin) R) < 0)
                                R = toFixedBin((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S, (FixedBin) R) < 0)
                                R = toFixedBin((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (FixedBin) R) < 0)
                                R = toFixedBin((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S, (FixedBin) R) < 0)
                                R = toFixedBin((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S, (FixedBin) R) < 0)
                                R = toFixedBin((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S, (FixedBin) R) < 0)
                                R = toFixedBin((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S, (FixedBin) R) < 0)
                                R = toFixedBin((BitN) S);
                            break;
                    }
                    break;
                // This is a Picture destination. A smaller source is stored through toPicture, so
                // R stays a Picture after every update.
                case PICTURE:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Picture) R) < 0)
                                R = toPicture((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Picture) R) < 0)
                                R = toPicture((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Picture) R) < 0)
                                R = toPicture((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Picture) R) < 0)
                                R = toPicture((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Picture) R) < 0)
                                R = toPicture((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Picture) R) < 0)
                                R = toPicture((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Picture) R) < 0)
                                R = toPicture((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Picture) R) < 0)
                                R = toPicture((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (Picture) R) < 0)
                                R = toPicture((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Picture) R) < 0)
                                R = toPicture((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Picture) R) < 0)
                                R = toPicture((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Picture) R) < 0)
                                R = toPicture((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Picture) R) < 0)
                                R = toPicture((BitN) S);
                            break;
                    }
                    break;
                // This is a String destination for both CHAR and CHARVAR. A numeric S is compared
                // against the String R by the mixed overload, and only a smaller S is converted
                // with EPLIConversion.toString.
                case CHAR:
                case CHARVAR:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (String) R) < 0)
                                R = EPLIConversion.toString((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (String) R) < 0)
                                R = EPLIConversion.toString((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (String) R) < 0)
                                R = EPLIConversion.toString((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (String) R) < 0)
                                R = EPLIConversion.toString((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (String) R) < 0)
                                R = EPLIConversion.toString((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (String) R) < 0)
                                R = EPLIConversion.toString((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (String) R) < 0)
                                R = EPLIConversion.toString((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (String) R) < 0)
                                R = EPLIConversion.toString((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (String) R) < 0)
                                R = EPLIConversion.toString((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (String) R) < 0)
                                R = EPLIConversion.toString((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            // Both operands are Strings here. The stored value is passed through
                            // EPLIConversion.toString like every other source in this branch.
                            if (compareTo((String) S , (String) R) < 0)
                                R = EPLIConversion.toString((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (String) R) < 0)
                                R = EPLIConversion.toString((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (String) R) < 0)
                                R = EPLIConversion.toString((BitN) S);
                            break;
                    }
                    break;
                // This is a Boolean destination. Each source is compared with the current Boolean
                // R and stored through toBoolean only when it is smaller.
                case BIT1:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (Boolean) R) < 0)
                                R = toBoolean((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (Boolean) R) < 0)
                                R = toBoolean((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (Boolean) R) < 0)
                                R = toBoolean((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (Boolean) R) < 0)
                                R = toBoolean((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (Boolean) R) < 0)
                                R = toBoolean((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (Boolean) R) < 0)
                                R = toBoolean((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (Boolean) R) < 0)
                                R = toBoolean((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (Boolean) R) < 0)
                                R = toBoolean((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (Boolean) R) < 0)
                                R = toBoolean((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (Boolean) R) < 0)
                                R = toBoolean((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (Boolean) R) < 0)
                                R = toBoolean((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (Boolean) R) < 0)
                                R = toBoolean((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (Boolean) R) < 0)
                                R = toBoolean((BitN) S);
                            break;
                    }
                    break;
                // This is a BitN destination for both BITVAR and BITn. R stays a BitN because
                // every update goes through toBitN.
                case BITVAR:
                case BITn:
                    switch (sourceType) {
                        case FIXEDBIN63:
                            if (compareTo((Long) S , (BitN) R) < 0)
                                R = toBitN((Long) S);
                            break;
                        case FIXEDBIN31:
                            if (compareTo((Integer) S , (BitN) R) < 0)
                                R = toBitN((Integer) S);
                            break;
                        case FIXEDBIN15:
                            if (compareTo((Short) S , (BitN) R) < 0)
                                R = toBitN((Short) S);
                            break;
                        case FIXEDBIN07:
                            if (compareTo((Byte) S , (BitN) R) < 0)
                                R = toBitN((Byte) S);
                            break;
                        case FIXEDBINn:
                            if (compareTo((BigInteger) S , (BitN) R) < 0)
                                R = toBitN((BigInteger) S);
                            break;
                        case FLOATBIN32:
                            if (compareTo((Float) S , (BitN) R) < 0)
                                R = toBitN((Float) S);
                            break;
                        case FLOATBIN64:
                            if (compareTo((Double) S , (BitN) R) < 0)
                                R = toBitN((Double) S);
                            break;
                        case FIXEDDEC:
                        case FLOATDEC:
                            if (compareTo((BigDecimal) S , (BitN) R) < 0)
                                R = toBitN((BigDecimal) S);
                            break;
                        case FIXEDBINpq:
                            if (compareTo((FixedBin) S, (BitN) R) < 0)
                                R = toBitN((FixedBin) S);
                            break;
                        case PICTURE:
                            if (compareTo((Picture) S , (BitN) R) < 0)
                                R = toBitN((Picture) S);
                            break;
                        case CHAR:
                        case CHARVAR:
                            if (compareTo((String) S , (BitN) R) < 0)
                                R = toBitN((String) S);
                            break;
                        case BIT1:
                            if (compareTo((Boolean) S , (BitN) R) < 0)
                                R = toBitN((Boolean) S);
                            break;
                        case BITVAR:
                        case BITn:
                            if (compareTo((BitN) S , (BitN) R) < 0)
                                R = toBitN((BitN) S);
                            break;
                    }
                    break;
            }
        }

        // R is returned in the destination's representation. D supplies only the type, except on
        // the CONVERSION paths above, which return D.
        return R;
    }

}
