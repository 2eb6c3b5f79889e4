/*
 * Translates PL/I expression parse contexts into ExprResult objects. Each ExprResult holds either
 * a compile-time constant or a fragment of Java source, together with a Java type name and
 * Attributes. Each binary operator level first visits its left and right operands. It then asks
 * expressionType for a common Java type, wraps each operand in a conversion, and joins them with
 * the operator's Java spelling. Constants are parsed from token text by the visit*Constant
 * methods, and names become Reference chains through visitReference and visitSimpleReference. The
 * inherited field targetType steers constant typing and conversion: comparisons and concatenation
 * clear it while their operands are visited, and argument lists set it for each parameter. A null
 * operand makes the enclosing operator return null as well.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.runtime.BitN;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.pli.helpers.ExprResult;
import com.welbenex.epli.pli.helpers.Reference;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.Token;

/**
 * Handles the rest of the expression processing.
 */

public class GenerationC extends GenerationB {

    /** The loop variables of an element-wise array assignment, which subscript each whole array of its right side. */
    protected List<String> elementwise = null;

    /* Check for known zero divide */
    private boolean checkConstantZero(ExprResult op2,Token token) {
        // Returns true only when op2 is a constant known to be non-zero. A zero constant reports
        // an error and returns false, so the caller then emits the runtime divisor check instead
        // of a plain slash.
        if (op2.value instanceof Integer) {
            if (((Integer) op2.value).intValue() != 0) return true;
            ErrorHandler.Error(8,token,307);
        } else if (op2.value instanceof Long) {
            if (((Long) op2.value).longValue() != 0) return true;
            ErrorHandler.Error(8,token,307);
        } else if (op2.value instanceof Double) {
            if (((Double) op2.value).doubleValue() != 0) return true;
            ErrorHandler.Error(8,token,307);
        } else if (op2.value instanceof BigInteger) {
            if (((BigInteger) op2.value).longValue() != 0) return true;
            ErrorHandler.Error(8,token,307);
        } else if (op2.value instanceof BigDecimal) {
            if (((BigDecimal) op2.value).doubleValue() != 0) return true;
            ErrorHandler.Error(8,token,307);
        } else if ((op2.value instanceof String) || (op2.value instanceof Reference)) {
            // For String or Reference values the text itself is tested. A literal matching the
            // float-zero pattern reports the error, and any other text returns true only when it
            // reads as a float constant. A name or a generated expression therefore yields false.
            String literal = op2.value.toString();
            if (FLOATZEROPATTERN.matcher(literal).matches()) ErrorHandler.Error(8,token,307);
            else return FLOATCONSTANTPATTERN.matcher(literal).matches();
        } else if (op2.value instanceof Short) {
            if (((Short) op2.value).shortValue() != 0) return true;
            ErrorHandler.Error(8,token,307);
        } else if (op2.value instanceof Byte) {
            if (((Byte) op2.value).byteValue() != 0) return true;
            ErrorHandler.Error(8,token,307);
        } else if (op2.value instanceof Float) {
            if (((Float) op2.value).floatValue() != 0) return true;
            ErrorHandler.Error(8,token,307);
        }
        // Reached after the error for a zero constant, and for a null value or a value of a type
        // that none of the branches test.
        return false;
    }

    @Override
    public Object visitExpression(PLI.ExpressionContext ctx) {
        // The top of an expression: this visits the lowest-precedence level first. When targetType
        // is set, as visitReference does for each argument, the result is then converted and given
        // attributes that fit the target.
        ExprResult er = (ExprResult) visit(ctx.expression7());
        if (er == null) return null;
        boolean forceConversionType = false;

        /* Decide whether the expression must be forced to a type that fits both
         * the targetType and the expression's own attributes. */
        Attributes expressionType = targetType;

        // arithmetictype yields a best common attribute set or null. With no common set, a group
        // target and an operand that is neither character nor group, the target becomes CHAR VAR
        // String so the value is turned into text. A common set the target does not already
        // contain also forces the target's type.
        if (expressionType != null) {
            Attributes bestAttr = expressionType.arithmetictype(er.attr);
            if (bestAttr == null && expressionType.isGroup() && !er.attr.isCharacter() && !er.attr.isGroup()) {
                expressionType = new Attributes().addAttribute("CHAR").addAttribute("VAR").setJavaType("String");
                forceConversionType = true;
            } else if (bestAttr != null && !expressionType.contains(bestAttr) && !expressionType.isGroup()) forceConversionType = true;
        }

        /* Are we doing an assignment? */
        if (expressionType != null) {
            /* Special handling for assignment statements: When initially assigning
             * a constant to a variable of fixed point decimal, we must make sure
             * that the number of digits of precision doesn't default to the minimum
             * needed to represent the value of the constant. */

            if ((expressionType.getDigits() == 0) &&
                ((er.attr.isDecimal() && expressionType.isDecimal()) ||
                 (er.attr.isBinary()  && expressionType.isBinary()))) {
                expressionType = new Attributes(expressionType); /* we are going to modify, avoid stepping on original */
                // Example: a FIXED DEC target with zero digits and a constant of DEC(5,2) gives a
                // copy with 5 digits and scale 2. The conversion then keeps the constant's own
                // precision instead of a default.
                expressionType.setDigits(er.attr.getDigits());
                expressionType.setScaling(er.attr.getScaling());
            }

            // An entry constant assigned to an ENTRY VARIABLE becomes the runtime Entry of its method.
            if (expressionType.isEntry() && expressionType.isVariable() && er.symbol != null && !er.attr.isVariable()) {
                // An external procedure is built from its instance name and its camel-cased name.
                // Any other procedure is built from its qualifier, or from this, plus its declared
                // name. The result takes the ENTRY VARIABLE attributes so the conversion below
                // sees matching types.
                Symbol proc = er.symbol;
                er.value = proc.getAttributes().isExternal() ? "new Entry(" + proc.instanceName() + ", \"" + com.welbenex.epli.Utils.CamelBack(proc.getName()) + "\")"
                        : "new Entry(" + (proc.getQualifier() != null ? proc.getQualifier() : "this") + ", \"" + proc.declaredName() + "\")";
                er.attr = expressionType;
            }

            /* Insert conversion if needed */
            Object oldERvalue = er.value;
            // convertObjFromTo may hand back the same object when no conversion applies. The
            // identity test just after it tells whether the attributes must now follow the target.
            er.value = convertObjFromTo(er.value, er.attr, expressionType);
            if (er.value == null) return null; /* couldn't convert, errors already posted */

            // A new value object means the value now has the target's type, so the attributes are
            // replaced to match.
            if (oldERvalue != er.value) er.attr = expressionType;

            // Variables and other operands that are neither constants nor expressions take on the
            // target's attributes when it has a full type, keeping their own class name. A forced
            // conversion does this in every case.
            if (forceConversionType || ((expressionType.getFullType() != null) && !er.isConstant() && !er.isExpression())) {
                er.attr = expressionType.setClassName(er.attr.getClassName());
                er.javaType = expressionType.getJavaType();
                er.attr.setJavaType(expressionType.getJavaType());
            }
            if (er.attr.isArray() && !targetType.isArray()) er.attr.addAttribute("DIM");
        }
        return er;
    }

    @Override
    public Object visitExpression7(PLI.Expression7Context ctx) {
        // A context without a left expression7 is just the next lower level and passes straight
        // through. In the binary form the NOT token stands for exclusive-or and OR for
        // inclusive-or.
        if (ctx.expression7() == null) return visit(ctx.expression6());
        ExprResult op1 = (ExprResult) visit(ctx.expression7());
        ExprResult op2 = (ExprResult) visit(ctx.expression6());
        if ((op1 == null) || (op2 == null)) return null;

        // The common type is chosen from the target's Java type, when there is one, and from both
        // operands' Java types and scales. Only that name drives which branch emits code.
        String bestType = expressionType((targetType == null)?null:targetType.getJavaType(),op1.javaType,op1.attr.getScaling(),op2.javaType,op2.attr.getScaling());
        if ("Boolean".equals(bestType)) {
            // For Boolean operands exclusive-or becomes ^ and or becomes ||. The result is typed
            // with op1's javaType and compareToAttr.
            if (ctx.NOT() != null) return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType,true,op1.attr,compareToAttr) + " ^ " + convertObjFromTo(op2.value, op2.javaType, bestType,true,op1.attr,compareToAttr) + ")",op1.javaType,compareToAttr);
            if (ctx.OR() != null) return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType,true,op1.attr,compareToAttr) + " || " + convertObjFromTo(op2.value, op2.javaType, bestType,true,op1.attr,compareToAttr) + ")",op1.javaType,compareToAttr);
        } else if ("BitN".equals(bestType)) {
            // BitN operands call the runtime helpers EPLI.BitNXor and EPLI.BitNOr on values
            // converted to BitN.
            if (ctx.NOT() != null) return new ExprResult(this,"(EPLI.BitNXor(" + convertObjFromTo(op1.value, op1.javaType, bestType) + "," + convertObjFromTo(op2.value, op2.javaType, bestType) + "))",bestType);
            if (ctx.OR() != null) return new ExprResult(this,"(EPLI.BitNOr("  + convertObjFromTo(op1.value, op1.javaType, bestType) + "," + convertObjFromTo(op2.value, op2.javaType, bestType) + "))",bestType);
        } else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType)) {
            if (ctx.NOT() != null) return new ExprResult(this,"(" + convertObjFromToPrimitive(op1.value, op1.javaType, bestType) + " ^ " + convertObjFromToPrimitive(op2.value, op2.javaType, bestType) + ")",bestType);
            if (ctx.OR()  != null) return new ExprResult(this,"(" + convertObjFromToPrimitive(op1.value, op1.javaType, bestType) + " | " + convertObjFromToPrimitive(op2.value, op2.javaType, bestType) + ")",bestType);
        } else if ("java.math.BigDecimal".equals(bestType) || "java.math.BigInteger".equals(bestType) || "FixedBin".equals(bestType)) {
            // Decimal, big-integer and FixedBin operands are converted to Integer primitives for
            // the bitwise operator, while the result keeps bestType as its Java type.
            if (ctx.NOT() != null) return new ExprResult(this,"(" + convertObjFromToPrimitive(op1.value, op1.javaType, "Integer") + " ^ " + convertObjFromToPrimitive(op2.value, op2.javaType, "Integer") + ")",bestType);
            if (ctx.OR()  != null) return new ExprResult(this,"(" + convertObjFromToPrimitive(op1.value, op1.javaType, "Integer") + " | " + convertObjFromToPrimitive(op2.value, op2.javaType, "Integer") + ")",bestType);
        } else ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"BIT(1)");
        // Reached after the error for an unsupported type, or when the context holds neither NOT
        // nor OR.
        return null;
    }

    @Override
    public Object visitExpression6(PLI.Expression6Context ctx) {
        // The AND level works like the OR level. Boolean uses &&, BitN uses EPLI.BitNAnd, the
        // integer kinds use &, and decimal, big-integer and FixedBin operands are converted to
        // Integer and give an Integer result.
        if (ctx.expression6() == null) return visit(ctx.expression5());
        ExprResult op1 = (ExprResult) visit(ctx.expression6());
        ExprResult op2 = (ExprResult) visit(ctx.expression5());
        if ((op1 == null) || (op2 == null)) return null;

        String bestType = expressionType((targetType == null)?null:targetType.getJavaType(),op1.javaType,op1.attr.getScaling(),op2.javaType,op2.attr.getScaling());
        if ("Boolean".equals(bestType)) return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType,true,op1.attr,compareToAttr) + " && " + convertObjFromTo(op2.value, op2.javaType, bestType,true,op1.attr,compareToAttr) + ")",op1.javaType,compareToAttr);
        else if ("BitN".equals(bestType)) return new ExprResult(this,"(EPLI.BitNAnd(" + convertObjFromTo(op1.value, op1.javaType, bestType) + "," + convertObjFromTo(op2.value, op2.javaType, bestType) + "))",bestType);
        else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType))
            return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType) + " & " + convertObjFromTo(op2.value, op2.javaType, bestType) + ")",bestType);
        else if ("java.math.BigDecimal".equals(bestType) || "java.math.BigInteger".equals(bestType) || "FixedBin".equals(bestType))
            return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, "Integer") + " & " + convertObjFromTo(op2.value, op2.javaType, "Integer") + ")","Integer");
        else ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"BIT(1)");
        // Only the unsupported-type branch reaches this return.
        return null;
    }

    @Override
    public Object visitExpression5(PLI.Expression5Context ctx) {
        if (ctx.expression5() == null) return visit(ctx.expression4());
        // Comparison operands must not be typed by the enclosing assignment target. targetType is
        // therefore cleared while both sides are visited, and it is restored once comparedTo has
        // built the result.
        Attributes saveTargetType = targetType;
        targetType = null;

        ExprResult op1 = (ExprResult) visit(ctx.expression5());
        ExprResult op2 = (ExprResult) visit(ctx.expression4());
        ExprResult result = null;
        if ((op1 == null) || (op2 == null)) return null;

        // OPER stays null if none of the six tokens is present, and comparedTo receives it as is.
        String OPER = null;
        if (ctx.EQUAL() != null) OPER = " == ";
        else if (ctx.NE()    != null) OPER = " != ";
        else if (ctx.GT()    != null) OPER = " > ";
        else if (ctx.GE()    != null) OPER = " >= ";
        else if (ctx.LT()    != null) OPER = " < ";
        else if (ctx.LE()    != null) OPER = " <= ";

        // comparedTo on op1 builds the comparison from both operands and the operator, and it
        // receives the start token of the context.
        result = op1.comparedTo(op2,OPER,ctx.getStart());
        targetType = saveTargetType;
        return result;
    }

    @Override
    public Object visitExpression4(PLI.Expression4Context ctx) {
        if (ctx.expression4() == null) return visit(ctx.expression3());
        // Concatenation, like comparison, visits its operands with no target type, so a constant
        // on either side keeps its own type.
        Attributes saveTargetType = targetType;
        targetType = null;

        ExprResult op1 = (ExprResult) visit(ctx.expression4());
        ExprResult op2 = (ExprResult) visit(ctx.expression3());
        ExprResult result;
        if ((op1 == null) || (op2 == null)) return null;

        // Two BIT operands are joined as bit strings by EPLIConversion.cat on BitN values. Any
        // other mix is converted to String and joined with Java's + operator.
        if (ctx.CAT() != null) {
            if (op1.attr.isBit() && op2.attr.isBit()) {
                result = new ExprResult(this,"(" + "EPLIConversion.cat(" + convertObjFromTo(op1.value,op1.javaType,"BitN") + ", " + convertObjFromTo(op2.value,op2.javaType,"BitN") + "))","BitN");
            } else {
                // For example, CHAR(3) and CHAR(5) operands give a CHAR(8) VAR result. Any other
                // mix keeps the attributes the String ExprResult is created with.
                result = new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, "String")  + " + " + convertObjFromTo(op2.value, op2.javaType, "String") + ")","String");
                // two character strings give one as long as both, which a comparison does not cut
                if (op1.attr.isCharacter() && op2.attr.isCharacter())
                    result.attr = new Attributes().addAttribute("CHAR").addAttribute("VAR").setDigits(op1.attr.getDigits() + op2.attr.getDigits()).calculateStorage();
            }
        } else return null;
        // Any context without a CAT token has already returned null before this line.
        targetType = saveTargetType;
        return result;
    }

    @Override
    public Object visitExpression3(PLI.Expression3Context ctx) {
        // Addition and subtraction. OPER holds the Java operator for the primitive and Double
        // branches, and the decimal and object branches use add or subtract calls instead.
        if (ctx.expression3() == null) return visit(ctx.expression2());
        ExprResult op1 = (ExprResult) visit(ctx.expression3());
        ExprResult op2 = (ExprResult) visit(ctx.expression2());
        if ((op1 == null) || (op2 == null)) return null;

        String OPER = null;
        if (ctx.PLUS() != null) OPER = " + ";
        else if (ctx.MINUS()  != null) OPER = " - ";
        // The same common-type rule as the logical levels applies, so an Integer target with
        // Integer operands stays in primitive arithmetic.
        String bestType = expressionType((targetType == null)?null:targetType.getJavaType(),op1.javaType,op1.attr.getScaling(),op2.javaType,op2.attr.getScaling());

        // Boolean operands give && for plus and the negated conjunction for minus, typed with
        // op1's javaType.
        if ("Boolean".equals(bestType)) {
            if (ctx.PLUS()  != null) return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType) + " && " + convertObjFromTo(op2.value, op2.javaType, bestType) + ")",op1.javaType);
            else if (ctx.MINUS() != null) return new ExprResult(this,"(!((" + convertObjFromTo(op1.value, op1.javaType, bestType) + ") && (" + convertObjFromTo(op2.value, op2.javaType, bestType) + ")))",op1.javaType);
        } else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType) ||
                "Double".equals(bestType) || "Float".equals(bestType)) return new ExprResult(this,bestType + ".valueOf(" + castTo(bestType,"(" + convertObjFromToPrimitive(op1.value, op1.attr.getFullType(), bestType) + OPER + convertObjFromToPrimitive(op2.value, op2.attr.getFullType(), bestType)) + "))",bestType);
        else if ("java.math.BigDecimal".equals(bestType)) {
            int decimalScaling;
            int decimalPrecision;
            Attributes bestAttr;
            // With no decimal target (none, or a PICTURE, CHARACTER or binary one the result is converted to),
            // the result keeps the larger scale and the larger integer-digit count; for example DEC(5,2) + DEC(7,3)
            // gives scale 3 and 4+3 = 7 digits.
            if (targetType == null || !bestType.equals(targetType.getJavaType())) {
                decimalScaling = Math.max(op1.attr.decimalScaling(),op2.attr.decimalScaling());
                decimalPrecision = Math.max(op1.attr.decimalPrecision() - op1.attr.decimalScaling(), op2.attr.decimalPrecision() - op2.attr.decimalScaling()) + decimalScaling;
                bestAttr = new Attributes().addAttribute("FIXED").addAttribute("DEC(" + decimalPrecision + "," + decimalScaling + ")").setJavaType(bestType);
            } else {
                // A decimal target sets both precision and scale, and its base attributes become
                // the result's, so the sum is cut straight to the target's DEC(p,q).
                decimalPrecision = targetType.decimalPrecision();
                decimalScaling   = targetType.decimalScaling();
                bestAttr = targetType.baseAttributes();
            }
            // The sum uses a MathContext of decimalPrecision digits with RoundingMode.DOWN, and
            // then setScale with DOWN, so extra digits are truncated rather than rounded. With
            // precision 7 and scale 3, a sum of 1234.5678 becomes 1234.567.
            return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType) + ((ctx.PLUS() != null)?".add(":".subtract(") + convertObjFromTo(op2.value, op2.javaType, bestType) + ", new java.math.MathContext(" + decimalPrecision + ",java.math.RoundingMode.DOWN)).setScale(" + decimalScaling + ", java.math.RoundingMode.DOWN))",bestType,bestAttr);
        } else if ("FixedBin".equals(bestType) || "java.math.BigInteger".equals(bestType) || "Picture".equals(bestType) || "Complex".equals(bestType))
            return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType) + ((ctx.PLUS() != null)?".add(":".subtract(") + convertObjFromTo(op2.value, op2.javaType, bestType) + "))",bestType);
        else if ("String".equals(bestType) || bestType.startsWith("Group")) {
            // Character and group operands are added as Double after a primitive conversion, and
            // the result is boxed with Double.valueOf.
            bestType = "Double";
            return new ExprResult(this,bestType + ".valueOf(" + castTo(bestType,"(" + convertObjFromToPrimitive(op1.value, op1.javaType, bestType) + OPER + convertObjFromToPrimitive(op2.value, op2.javaType, bestType)) + "))",bestType);
        } else ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"numeric");
        return null;
    }

    @Override
    public Object visitExpression2(PLI.Expression2Context ctx) {
        // Multiplication and division. For division, OPER and OPEREND carry either a plain slash
        // or a call that checks the divisor at run time.
        if (ctx.expression2() == null) return visit(ctx.expression1());
        ExprResult op1 = (ExprResult) visit(ctx.expression2());
        ExprResult op2 = (ExprResult) visit(ctx.expression1());
        if ((op1 == null) || (op2 == null)) return null;

        String OPER    = null;
        String OPEREND = null;
        if (ctx.STAR() != null) {
            OPER    = " * ";
            OPEREND = "";
        } else if  (ctx.SLASH() != null) {
            // OPEREND closes both the opening parenthesis and the CheckZeroDivide call, so a / b
            // becomes a / (EPLIConversion.CheckZeroDivide(b)).
            if (checkConstantZero(op2,ctx.expression2().getStart())) {
                OPER    = " / ";
                OPEREND = "";
            } else {
                /* If divisor isn't certified non-zero, generate runtime zerodivide check */
                OPER    = " / (EPLIConversion.CheckZeroDivide(";
                OPEREND = "))";
            }
        }
        // bestType is chosen after OPER, so the same operator text serves every numeric branch
        // below.
        String bestType = expressionType((targetType == null)?null:targetType.getJavaType(),op1.javaType,op1.attr.getScaling(),op2.javaType,op2.attr.getScaling());
        if ("Boolean".equals(bestType)) {
            // Boolean operands give && for a star. For a slash they give op1 ? op2 : !op2, which
            // converts op2 twice.
            if (ctx.STAR()  != null) return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType) + " && " + convertObjFromTo(op2.value, op2.javaType, bestType) + ")",op1.javaType);
            else if (ctx.SLASH() != null) return new ExprResult(this,"((" + convertObjFromTo(op1.value, op1.javaType, bestType) + ")?(" + convertObjFromTo(op2.value, op2.javaType, bestType) + ")" + ":!(" + convertObjFromTo(op2.value, op2.javaType, bestType) + "))",op1.javaType);
        } else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType)  ||
                "Double".equals(bestType) || "Float".equals(bestType)) {
            // For an integer bestType the divisor is first converted to INTEGER attributes, then
            // given the accessor for bestType.
            String divValue = ("Double".equals(bestType) || "Float".equals(bestType)) ? String.valueOf(convertObjFromToPrimitive(op2.value, op2.javaType, bestType)) : convertObjFromTo(op2.value,op2.attr,Attributes.INTEGER).toString() + baseAccessor(bestType);
            // The operator, divisor and OPEREND are placed inside castTo, and the boxed result
            // comes from bestType.valueOf. With Integer operands a and b and no proven divisor,
            // the text reads Integer.valueOf(cast of (a / (EPLIConversion.CheckZeroDivide(b…)))).
            return new ExprResult(this,bestType + ".valueOf(" + castTo(bestType,"(" + convertObjFromToPrimitive(op1.value, op1.javaType, bestType) + OPER + divValue + OPEREND + "))"),bestType);
        } else if ("java.math.BigDecimal".equals(bestType)) {
            int decimalScaling;
            int decimalPrecision;
            Attributes bestAttr;

            // The same rule as addition sets the shape: DEC(5,2) and DEC(3,1) give scale max(2,1)
            // = 2 and max(3,2) + 2 = 5 digits, so the result is DEC(5,2).
            if (targetType == null || !bestType.equals(targetType.getJavaType())) {
                decimalScaling = Math.max(op1.attr.decimalScaling(), op2.attr.decimalScaling());
                decimalPrecision = Math.max(op1.attr.decimalPrecision() - op1.attr.decimalScaling(), op2.attr.decimalPrecision() - op2.attr.decimalScaling()) + decimalScaling;
                bestAttr = new Attributes().addAttribute("FIXED").addAttribute("DEC(" + decimalPrecision + "," + decimalScaling + ")").setJavaType(bestType);
            } else {
                decimalPrecision = targetType.decimalPrecision();
                decimalScaling = targetType.decimalScaling();
                bestAttr = targetType.baseAttributes();
            }
            // OPER.substring(3) drops the leading " * " or " / ". It leaves nothing, or
            // "(EPLIConversion.CheckZeroDivide(", in front of the divisor, and OPEREND closes it.
            // A decimal division keeps decimalScaling places, truncated, so 10 / 3 at scale 2
            // gives 3.33.
            if (ctx.STAR() != null)
                return new ExprResult(this, "(" + convertObjFromTo(op1.value, op1.javaType, bestType) + ".multiply(" + (OPER.substring(3) + convertObjFromTo(op2.value, op2.javaType, bestType) + ",new java.math.MathContext(" + decimalPrecision) + ",java.math.RoundingMode.DOWN)).setScale(" + decimalScaling + ",java.math.RoundingMode.DOWN))", bestType, bestAttr);
            else
                return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType) + ".divide(" + (OPER.substring(3) + convertObjFromTo(op2.value, op2.javaType, bestType) + OPEREND) + "," + decimalScaling + ",java.math.RoundingMode.DOWN))",bestType,bestAttr);
        } else if ("FixedBin".equals(bestType) || "java.math.BigInteger".equals(bestType) || "Picture".equals(bestType) || "Complex".equals(bestType))
            return new ExprResult(this,"(" + convertObjFromTo(op1.value, op1.javaType, bestType) + ((ctx.STAR() != null)?".multiply(":(".divide(" + OPER.substring(3))) + convertObjFromTo(op2.value, op2.javaType, bestType) + OPEREND + "))",bestType);
        else if ("String".equals(bestType) || bestType.startsWith("Group")) {
            // Character and group operands are divided or multiplied as Double primitives, with
            // the same divisor check wrapped around op2.
            bestType = "Double";
            return new ExprResult(this,bestType + ".valueOf(" + castTo(bestType,"(" + convertObjFromToPrimitive(op1.value, op1.javaType, bestType) + OPER + convertObjFromToPrimitive(op2.value, op2.javaType, bestType)) + OPEREND + "))",bestType);
        } else ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"numeric");
        // Reached after the error for a type that has no arithmetic form.
        return null;
    }

    @Override
    public Object visitExpression1(PLI.Expression1Context ctx) {
        // a prefix operator applies to the expression1 that follows it
        ExprResult op1 = (ExprResult) visit(ctx.expression0() != null ? ctx.expression0() : ctx.expression1());
        // A null operand has already had its error reported, so the prefix or power operator is
        // not applied.
        if (op1 == null) return null;

        // The exponent is the nested expression1, visited after the base. Both are converted to
        // Double for Math.pow, so 2 ** 3 yields the Double 8.0.
        if (ctx.EXPO() != null) {
            ExprResult op2 = (ExprResult) visit(ctx.expression1());
            if (op2 == null) return null;
            /* Exponentiation is a Double operation, even if the operands are integers */
            String bestType = "Double";
            return new ExprResult(this,bestType + ".valueOf(Math.pow(" +  convertObjFromTo(op1.value, op1.javaType, bestType,true,null,null) + ", " + convertObjFromTo(op2.value, op2.javaType, bestType,true,null,null) + "))",bestType);
        } else if (ctx.NOT() != null) {
            if (op1 == null) return null;
            if ("Boolean".equals(op1.javaType)) return new ExprResult(this,"(!" + (op1.value) + ")",op1.javaType);
            if ("BitN".equals(op1.javaType)) return new ExprResult(this,"(EPLI.BitNNot(" + op1.value + "))",op1.javaType);
            else if ("Integer".equals(op1.javaType) || "Long".equals(op1.javaType) || "Short".equals(op1.javaType) || "Byte".equals(op1.javaType)) return new ExprResult(this,"(~" + (op1.value) + ")",op1.javaType);
            else ErrorHandler.Error(8,ctx.NOT().getSymbol(),310,op1.typeString(),"BIT(1)");
            return null;
        } else if (ctx.MINUS() != null) {
            // A constant operand is negated at compile time and then returned through op1, so -5
            // stays the Integer constant -5 rather than generated code. A BitN constant has every
            // one of its bits flipped.
            if (op1.value instanceof Long) op1.value = ((Long) op1.value) * -1L;
            else if (op1.value instanceof Integer) op1.value = ((Integer) op1.value) * -1;
            else if (op1.value instanceof Short) op1.value = (short) (((Short) op1.value) * -1);
            else if (op1.value instanceof Byte) op1.value = (byte) (((Byte) op1.value) * -1);
            else if (op1.value instanceof Double) op1.value = (Double) op1.value * -1.0;
            else if (op1.value instanceof Float) op1.value = (Float) op1.value * -1.0F;
            else if (op1.value instanceof BigInteger) op1.value = ((BigInteger) op1.value).negate();
            else if (op1.value instanceof BigDecimal) op1.value = ((BigDecimal) op1.value).negate();
            else if (op1.value instanceof BitN) ((BitN) op1.value).flip(0,((BitN) op1.value).size());
            else if ("Boolean".equals(op1.javaType)) {
                // For a Boolean expression, a prefix minus produces the logical negation.
                return new ExprResult(this,"(!(" + op1.value.toString() + "))",op1.javaType,op1.attr);
            } else if ("Integer".equals(op1.javaType) || "Long".equals(op1.javaType) || "Short".equals(op1.javaType) || "Byte".equals(op1.javaType)  ||
                    "Double".equals(op1.javaType) || "Float".equals(op1.javaType)) return new ExprResult(this,op1.javaType + ".valueOf(-" + castTo(op1.javaType,op1.value) + ")",op1.javaType,op1.attr.baseAttributes());
            else if ("FixedBin".equals(op1.javaType) || "Picture".equals(op1.javaType) || "Complex".equals(op1.javaType) || "java.math.BigDecimal".equals(op1.javaType) || "java.math.BigInteger".equals(op1.javaType))
                return new ExprResult(this,"(" + op1.value.toString() + ".negate())",op1.javaType,op1.attr);
            else if ("BitN".equals(op1.javaType)) return new ExprResult(this,"(EPLI.BitNNot(" + op1.value.toString() + "))",op1.javaType,op1.attr);
            else if ("String".equals(op1.javaType) || op1.javaType.startsWith("Group")) return new ExprResult(this,"Double.valueOf(" + castTo("Double","(-" + convertObjFromToPrimitive(op1.value, op1.javaType, "Double")) + "))","Double");
            else ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"numeric");
        }
        // A prefix plus leaves the operand as it is.
        if (ctx.PLUS() != null) {
            /* not an operation */
        }
        // Reached for a plain expression0, for a prefix plus, and after a constant was negated in
        // place.
        return op1;
    }

    @Override
    public Object visitExpression0(PLI.Expression0Context ctx) {
        // An expression0 is a constant, a reference, or a parenthesised expression7, and each is
        // handled in turn.
        if (ctx.constant() != null) return visit(ctx.constant());
        if (ctx.reference() != null) {
            Reference rf = (Reference) visit(ctx.reference());
            // A null first index list marks a reference written without any argument list.
            if (rf != null && rf.attributes().isBuiltin() && rf.indices.get(0) == null) {
                // A builtin named without an argument list (NULL, DATE) is called with none.
                PLI.BuiltinFunctionContext call = new PLI.BuiltinFunctionContext(ctx, ctx.invokingState);
                // A synthetic builtin-function context, holding the reference as its only child
                // and keeping the same start token, lets the normal builtin call path handle the
                // reference.
                call.addAnyChild(ctx.reference());
                call.start = ctx.getStart();
                rf = (Reference) visit(call);
            }
            if (rf != null && elementwise != null && targetType != null && !targetType.isArray() && rf.hasAll()) {
                // in an element-wise array assignment a whole array (or a member of a structure array) stands for its element (not as an array argument)
                int dims = 0;
                // dims adds up the declared dimensions of every level that allLevels returns, so a
                // 2-D member of a 1-D structure array gives 3. Only when dims equals the number of
                // loop variables are those levels' subscripts cleared and replaced by the loop
                // variables in order.
                for (int i : rf.allLevels()) dims += rf.symbols.get(i).getAttributes().getDimensions();
                if (dims == elementwise.size()) {
                    for (int i : rf.allLevels()) rf.indices.get(i).clear();
                    rf.add(elementwise);
                }
            }
            if (rf!= null) {
                // A builtin reference returns the first entry of its first index list, and not a
                // new ExprResult for the reference.
                if (rf.attributes().isBuiltin()) return rf.indices.get(0).get(0);
                else return new ExprResult(this,rf,rf.type(),rf.attributes(),rf.lastSymbol(),rf.pliName());
            }
        }
        if (ctx.expression7() != null) {
            // Only a result that carries a symbol is rebuilt without it; a result without a symbol
            // is returned unchanged.
            Object er = visit(ctx.expression7());
            // a parenthesised reference is an expression, no longer the variable: passed as a dummy argument
            return er instanceof ExprResult && ((ExprResult) er).symbol != null ? new ExprResult(this, ((ExprResult) er).value, ((ExprResult) er).javaType, ((ExprResult) er).attr) : er;
        }
        return null;
    }

    @Override
    public Object visitConstant(PLI.ConstantContext ctx) {
        // Each kind of constant is tried in turn. Most kinds return from their own branch, and
        // only hex-bit and graphic constants fall through to the final return after their error.
        if (ctx.stringConstant() != null) {
            String strConst = (String) visit(ctx.stringConstant());
            // strConst is the Java literal including its surrounding double quotes, so subtracting
            // 2 counts characters. A single piece 'ABC' becomes "ABC" and gives 3.
            int chars = strConst.length() - 2;
            return new ExprResult(this,strConst,"String",new Attributes().addAttribute("CHAR").addAttribute("VAR").setDigits(chars).calculateStorage());
        } else if (ctx.integerConstant() != null) {
            String intConst = (String) visit(ctx.integerConstant());
            // With a coded arithmetic target that has a Java type, the digits are parsed straight
            // into that type. So 5 with a Short target becomes Short 5, carrying the target's
            // attributes.
            if ((targetType != null) && targetType.isCodedArithmetic() && (targetType.getJavaType() != null)) {
                String typ = targetType.getJavaType();
                Object erObj;
                // The copied target attributes lose PARAM, DIM and ARRAYELEMENT and are marked
                // primitive, so the constant is typed as a plain scalar.
                Attributes att = new Attributes(targetType).removeAttribute("PARAM").removeAttribute("DIM").removeAttribute("ARRAYELEMENT").setPrimitive();
                try {
                    switch (typ) {
                        case "Integer":
                            erObj = Integer.valueOf(intConst);
                            break;
                        case "Short":
                            erObj = Short.valueOf(intConst);
                            break;
                        case "Byte":
                            erObj = Byte.valueOf(intConst);
                            break;
                        case "Long":
                            erObj = Long.valueOf(intConst);
                            break;
                        case "Float":
                            erObj = Float.valueOf(intConst);
                            break;
                        case "Double":
                            erObj = Double.valueOf(intConst);
                            break;
                        case "java.math.BigDecimal":
                            erObj = "new java.math.BigDecimal(\"" + intConst + "\")";
                            typ = "java.math.BigDecimal";
                            // For example, 12345 gives FIXED DEC(5,0), taken from BigDecimal's own
                            // precision and scale.
                            att = new Attributes().addAttribute("FIXED").addAttribute("DEC").setDigits(new BigDecimal(intConst).precision()).setScaling(new BigDecimal(intConst).scale()).calculateStorage();
                            break;
                        case "java.math.BigInteger":
                            erObj = "new java.math.BigInteger(\"" + intConst + "\")";
                            typ = "java.math.BigInteger";
                            // For example, a 10-digit literal gets ceil(10 * 3.32) = 34 binary
                            // digits.
                            att = new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits((int) Math.ceil(intConst.length() * 3.32)).setJavaType(typ);
                            break;
                        default:
                            // Other target types choose by length: up to 9 characters fit Integer,
                            // up to 19 try Long, and longer text is a BigInteger. A 19-digit value
                            // above Long's range throws and lands in the catch below.
                            if (intConst.length() < 10) {
                                erObj = Integer.valueOf(intConst);
                                typ = "Integer";
                                att = new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(31).calculateStorage();
                            } else if (intConst.length() < 20) {
                                erObj = Long.valueOf(intConst);
                                typ = "Long";
                                att = new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(63).calculateStorage();
                            } else {
                                erObj = new BigInteger(intConst);
                                typ = "java.math.BigInteger";
                                att = new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits((int) Math.ceil(intConst.length() * 3.32)).calculateStorage();
                            }
                            break;
                    }
                } catch (NumberFormatException e) {
                    // A value too large for the chosen type, such as 40000 for a Short target,
                    // falls back to BigInteger. Text that is no number at all reports an error and
                    // becomes Integer 0.
                    try {
                        erObj = new BigInteger(intConst);
                        typ = "java.math.BigInteger";
                        att = new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits((int) Math.ceil(intConst.length() * 3.32)).calculateStorage();
                    } catch (NumberFormatException f) {
                        ErrorHandler.Error(8, null, 381, intConst);
                        erObj = 0;
                        typ = "Integer";
                        att = new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(31).calculateStorage();
                    }
                }
                // For an array target a numeric constant becomes a boxed cast expression, such as
                // Integer.valueOf((int)5) or Short.valueOf((short)5), and its attributes lose DIM.
                // Source text starting with new, and types with no case below, are left as they
                // are.
                if (targetType.isArray() && (!(erObj instanceof String) || !((String) erObj).startsWith("new "))) {
                    att = new Attributes(att).removeAttribute("DIM");
                    switch (typ) {
                        case "Integer":
                            erObj = typ + ".valueOf((int)" + erObj.toString() + ")";
                            break;
                        case "Short":
                        case "Byte":
                        case "Long":
                        case "Double":
                        case "Float":
                            erObj = typ + ".valueOf((" + typ.toLowerCase() + ")" + erObj.toString() + ")";
                            break;
                    }
                }
                return new ExprResult(this, erObj, typ, att);
            } else try {
                // With no usable target, the constant tries Integer, then Long, then BigInteger
                // source text. So 3000000000 overflows int and becomes a Long of 63 binary digits.
                return new ExprResult(this, Integer.valueOf(Integer.parseInt(intConst)), "Integer",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(31).calculateStorage());
            } catch (NumberFormatException e) {
                try {
                    return new ExprResult(this, Long.valueOf(Long.parseLong(intConst)), "Long",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(63).calculateStorage());
                } catch (NumberFormatException f) {
                    return new ExprResult(this, "new java.math.BigInteger(\"" + intConst + "\")", "java.math.BigInteger",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits((int) Math.ceil(ctx.integerConstant().getText().length() * 3.32)).calculateStorage());
                }
            }
        } else if (ctx.binaryConstant() != null) {
            // binConstant holds only the digits, with no quotes and no B, already repeated by any
            // repetition factor.
            String binConstant = (String) visit(ctx.binaryConstant());
            int idx = binConstant.indexOf('.');
            // The point is left out of the digit count, and the scale counts the digits after it.
            // For 101.11, idx is 3 and the length is 6, giving dig 5 and scl 2.
            int dig = binConstant.length() - ((idx >= 0) ? 1 : 0), scl = (idx >= 0) ? dig - idx : 0;
            // A target may widen the precision, and it sets the scale whenever its scale is at
            // least the constant's. So a target with scale 2 turns even 101 into a FixedBin with
            // scale 2.
            if (targetType != null) {
                dig = (targetType.binaryPrecision() > dig) ? targetType.binaryPrecision() : dig;
                scl = (targetType.binaryScaling() >= scl) ? targetType.binaryScaling() : scl;
            }
            // Without a fraction, fewer than 32 characters still fit a positive int and fewer than
            // 64 fit a long. Anything longer, or scaled, becomes FixedBin.valueOf source text.
            if ((scl == 0) && (binConstant.length() < 32))
                return new ExprResult(this, Integer.valueOf(Integer.parseInt(binConstant, 2)), "Integer",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(dig).setScaling(scl).calculateStorage());
            else if ((scl == 0) && (binConstant.length() < 64))
                return new ExprResult(this, Long.valueOf(Long.parseLong(binConstant, 2)), "Long",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(dig).setScaling(scl).calculateStorage());
            else
                return new ExprResult(this, "FixedBin.valueOf(\"" + binConstant + "B\"," + dig + "," + scl + ")", "FixedBin",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(dig).setScaling(scl).calculateStorage());
        } else if (ctx.decimalConstant() != null) {
            visit(ctx.decimalConstant());
            String decConstant = ctx.decimalConstant().getText();
            // dig counts every character except the point, and scl counts those after it. So
            // 12.345 gives idx 2, dig 5 and scl 3.
            int idx = decConstant.indexOf('.'), dig = decConstant.length() - 1, scl = dig - idx;
            if ((targetType != null) && (targetType.getJavaType() != null)) {
                if (targetType.getJavaType().startsWith("FixedBin")) {
                    // A FixedBin target with digits uses its own precision and scale. Otherwise
                    // 12.345 gives (int)(5 * 3.32) = 16 digits and (int)(3 * 3.32) = 9 for the
                    // scale.
                    if (targetType.getDigits()>0) return new ExprResult(this,targetType.getJavaType()+".valueOf(" + decConstant + "," + targetType.getDigits() + "," + targetType.getScaling() +")",targetType.getJavaType(),new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(targetType.getDigits()).setScaling(targetType.getScaling()).calculateStorage());
                    else return new ExprResult(this,targetType.getJavaType()+".valueOf(" + decConstant + "," + (int) (dig * 3.32) + "," + (int) (scl * 3.32) +")",targetType.getJavaType(),new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits((int) (dig * 3.32)).setScaling((int) (scl * 3.32)).calculateStorage());
                } else if ("java.math.BigDecimal".equals(targetType.getJavaType())) {
                    // The decimal kind follows the target's FIXED or FLOAT, and the Java result is
                    // always new BigDecimal source text.
                    Attributes newType = new Attributes().addAttribute("DEC");
                    if (targetType.isFixed()) newType.addAttribute("FIXED");
                    else newType.addAttribute("FLOAT");

                    // 1.23456 into DEC(5,2) gives new BigDecimal("1.23456",
                    // MathContext(5)).setScale(2, DOWN). That is 1.2346, then 1.23 at run time.
                    if (targetType.getDigits()>0) {
                        newType.setDigits(targetType.decimalPrecision());
                        newType.setScaling(targetType.decimalScaling());
                        return new ExprResult(this, "(new " + targetType.getJavaType() + "(\"" + decConstant + "\", new java.math.MathContext(" + targetType.decimalPrecision() + ")).setScale(" + targetType.decimalScaling() + ", " + "java.math.RoundingMode.DOWN" + "))", targetType.getJavaType(), newType);
                    } else {
                        newType.setDigits(dig);
                        newType.setScaling(scl);
                        return new ExprResult(this, "(new " + targetType.getJavaType() + "(\"" + decConstant + "\", new java.math.MathContext(" + dig + ")).setScale(" + scl + ", " + "java.math.RoundingMode.DOWN" + "))", targetType.getJavaType(), newType);
                    }

                } else if ("Double".equals(targetType.getJavaType()))
                    return new ExprResult(this,Double.valueOf(Double.parseDouble(decConstant)),"Double",new Attributes().addAttribute("FLOAT").addAttribute("DEC").setDigits((int) (dig * 3.32)).setScaling((int) (scl * 3.32)).calculateStorage());
                else if ("Float".equals(targetType.getJavaType()))
                    return new ExprResult(this,Float.valueOf(Float.parseFloat(decConstant)),"Float",new Attributes().addAttribute("FLOAT").addAttribute("DEC").setDigits((int) (dig * 3.32)).setScaling((int) (scl * 3.32)).calculateStorage());
                    /* They are requesting coding the constant as a primitive integer type -- fix up the attributes;
                     * one with a fraction stays decimal, so K * 1.5 is computed in decimal and only its result is cut */
                else if (scl == 0 && "Integer".equals(targetType.getJavaType()))
                    return new ExprResult(this,Integer.valueOf(Integer.parseInt((idx > 0) ? decConstant.substring(0, idx) : "0")),"Integer",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(31).setScaling(0).calculateStorage());
                else if (scl == 0 && "Short".equals(targetType.getJavaType()))
                    return new ExprResult(this,Short.valueOf(Short.parseShort((idx > 0) ? decConstant.substring(0, idx) : "0")),"Short",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(15).setScaling(0).calculateStorage());
                else if (scl == 0 && "Long".equals(targetType.getJavaType()))
                    return new ExprResult(this,Long.valueOf(Long.parseLong((idx > 0) ? decConstant.substring(0, idx) : "0")),"Long",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(63).setScaling(0).calculateStorage());
                else if (scl == 0 && "Byte".equals(targetType.getJavaType()))
                    return new ExprResult(this,Integer.valueOf(Integer.parseInt((idx > 0) ? decConstant.substring(0, idx) : "0")),"Byte",new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(7).setScaling(0).calculateStorage());
            }
            // Without a matching target, the constant becomes a BigDecimal object of exactly dig
            // digits and scale scl, rounded with CodeBlock.RoundingMode and typed FIXED
            // DEC(dig,scl).
            return new ExprResult(this,new BigDecimal(decConstant, new MathContext(dig)).setScale(scl, CodeBlock.RoundingMode),"java.math.BigDecimal",new Attributes().addAttribute("FIXED").addAttribute("DEC").setDigits(dig).setScaling(scl).calculateStorage());
        } else if (ctx.complexConstant() != null) {
            visit(ctx.complexConstant());
            String complexConstant = ctx.complexConstant().getText();
            // A complex constant is not parsed here: its text is handed to Complex.valueOf at run
            // time.
            return new ExprResult(this,"Complex.valueOf(\"" + complexConstant + "\")","Complex",new Attributes().addAttribute("COMPLEX").calculateStorage());
        } else if (ctx.floatConstant() != null) {
            visit(ctx.floatConstant());
            // A target whose Java type starts with Float gets a float cast and FLOAT BIN
            // PRECISION(32). All other cases get a Double of PRECISION(64).
            String floatConstant = ctx.floatConstant().getText();
            // getJavaType() is checked for null before startsWith.
            if ((targetType != null) && (targetType.getJavaType() != null) && targetType.getJavaType().startsWith("Float")) return new ExprResult(this,targetType.getJavaType() + ".valueOf((float) " + floatConstant + ")",targetType.getJavaType(),new Attributes().addAttribute("FLOAT").addAttribute("BIN").addAttribute("PRECISION(32)").calculateStorage());
            else return new ExprResult(this,"Double.valueOf((double) " + floatConstant + ")","Double",new Attributes().addAttribute("FLOAT").addAttribute("BIN").addAttribute("PRECISION(64)").calculateStorage());
        } else if (ctx.bitConstant() != null) {
            String bits = (String) visit(ctx.bitConstant());
            // visitBitConstant returns text such as '1'B, so the compare ignores case. One-bit and
            // empty constants become Boolean values with BIT(1).
            if (bits.equalsIgnoreCase("'1'B"))
                return new ExprResult(this,Boolean.TRUE,"Boolean",new Attributes().addAttribute("BIT").setDigits(1).calculateStorage());
            else if (bits.equalsIgnoreCase("'0'B") || bits.equalsIgnoreCase("''B"))
                return new ExprResult(this,Boolean.FALSE,"Boolean",new Attributes().addAttribute("BIT").setDigits(1).calculateStorage());
            else {
                // For example, '1010'B has text length 7, and removing the two quotes and the B
                // leaves BIT(4).
                BitN bs = new BitN(bits,0);
                // The digit count leaves out the quotes and B.
                return new ExprResult(this,bs,"BitN",new Attributes().addAttribute("BIT").setDigits(bits.length() - 3).calculateStorage());
            }
        } else if (ctx.hexConstant() != null) {
            /* Hex constants become Integer, Long or BigInteger numbers depending on their length */
            String normalizedHexConstant = (String) visit(ctx.hexConstant());
            // The digits come upper-cased and without quotes or suffix. Up to 16 are accumulated
            // in a long, and up to 8 are returned as an int.
            int len = normalizedHexConstant.length();
            if (len <= 16) {
                long hex = 0;
                for (int i = 0; i < len; i++) {
                    // Digits map to 0–9 and letters to A = 10 through F = 15, so FF accumulates 15
                    // * 16 + 15 = 255.
                    if (normalizedHexConstant.charAt(i) >= '0' && normalizedHexConstant.charAt(i) <= '9')
                        hex = hex * 16 + (normalizedHexConstant.charAt(i) - '0');
                    else hex = hex * 16 + (normalizedHexConstant.charAt(i) - 'A' + 10);
                }
                // More than 16 digits become a BigInteger. For example, 20 hex digits give
                // BIN(ceil(20 * 3.32)) = BIN(67).
                if (len <= 8) return new ExprResult(this,Integer.valueOf((int) hex),"Integer",new Attributes().addAttribute("FIXED").addAttribute("BIN").addAttribute("PRECISION(31)").setJavaType("Integer"));
                else return new ExprResult(this,Long.valueOf(hex),"Long",new Attributes().addAttribute("FIXED").addAttribute("BIN").addAttribute("PRECISION(63)").setJavaType("Long"));
            } else return new ExprResult(this,new BigInteger(normalizedHexConstant,16),"java.math.BigInteger",new Attributes().addAttribute("FIXED").addAttribute("BIN(" + (int) Math.ceil(len * 3.32) + ")").setJavaType("java.math.BigInteger"));
        } else if (ctx.hexBitConstant() != null) ErrorHandler.Error(8,ctx.hexBitConstant().getStart(),366,ctx.hexBitConstant().getText());
        // The graphic test stands outside the else-chain. It is reached only when no other kind of
        // constant returned first.
        if (ctx.graphicConstant() != null) ErrorHandler.Error(8,ctx.graphicConstant().getStart(),366,ctx.graphicConstant().getText());
        // Hex-bit and graphic constants, after their error, and any unmatched kind return a
        // CHAR-typed String result, so the caller still gets an ExprResult.
        return new ExprResult(this,"'I don''t know'","String");
    }

    @Override
    public Object visitQuotedString(PLI.QuotedStringContext ctx) {
        String strConst;
        // Outer quotes are dropped and doubled quotes collapse to one, so 'IT''S' gives IT'S. Line
        // breaks are removed and tabs become four spaces.
        if (ctx.SQUOTEDSTRING() != null) {
            strConst = ctx.SQUOTEDSTRING().getText();
            strConst = strConst.substring(1,strConst.length()-1).replace("''","'").replace("\r\n","").replace("\n","").replace("\t","    ");
        } else {
            strConst = ctx.DQUOTEDSTRING().getText();
            strConst = strConst.substring(1,strConst.length()-1).replace("\"\"","\"").replace("\r\n","").replace("\n","").replace("\t","    ");
        }
        return strConst;
    }

    @Override
    public Object visitRepeatedStringConstant(PLI.RepeatedStringConstantContext ctx) {
        // A missing string yields the empty text, and a repetition factor NUMBER appends the text
        // NUMBER - 1 more times, so (3)'AB' gives ABABAB.
        String strConst = (String) visit(ctx.quotedString());
        if (strConst == null) return "";
        StringBuilder sb = new StringBuilder(strConst);
        if (ctx.NUMBER() != null) {
            int i = Integer.parseInt(ctx.NUMBER().getText());
            for (int j = 1; j < i; j++) sb.append(strConst);
        }
        // Backslashes are escaped before double quotes, so the backslashes added for quotes are
        // not doubled again. The result is wrapped as a Java string literal.
        if (sb.indexOf("\\") >= 0) sb = new StringBuilder(sb.toString().replace("\\","\\\\"));
        if (sb.indexOf("\"") >= 0) sb = new StringBuilder(sb.toString().replace("\"","\\\""));
        sb.insert(0,'"');
        sb.append('"');
        return sb.toString();
    }

    @Override
    public Object visitStringConstant(PLI.StringConstantContext ctx) {
        // Pieces are joined with " + ", so adjacent constants become a Java concatenation such as
        // "AB" + "CD".
        StringBuilder sb = new StringBuilder();
        for (PLI.RepeatedStringConstantContext strctx : ctx.repeatedStringConstant()) {
            String strConst = (String) visit(strctx);
            if (strConst != null) {
                if (sb.length() == 0)  sb.append(strConst);
                else sb.append(" + " + strConst);
            }
        }
        return sb.toString();
    }

    @Override
    public Object visitBinaryConstant(PLI.BinaryConstantContext ctx) {
        // The trailing B is cut first, then any surrounding quotes. Repetition is applied only to
        // a constant without a point, and one with a point reports an error.
        String strConst = ctx.BINARYCONSTANT().getText();
        strConst = strConst.substring(0,strConst.length()-1);
        char quote  = strConst.charAt(0);
        if ((quote == '\'') || (quote == '\"')) strConst = strConst.substring(1,strConst.length()-1);
        StringBuilder sb = new StringBuilder(strConst);
        if (ctx.NUMBER() != null) {
            int i = Integer.parseInt(ctx.NUMBER().getText());
            if (strConst.indexOf('.') < 0)
                for (int j = 1; j < i; j++) sb.append(strConst);
            else
                ErrorHandler.Error(8,ctx.getStart(),246,ctx.BINARYCONSTANT().getText());
        }
        return sb.toString();
    }

    @Override
    public Object visitBitConstant(PLI.BitConstantContext ctx) {
        // substring(1, length-2) drops the opening quote and the closing quote with its B. The
        // text is rebuilt as 'bits'B after repetition, so (2)'10'B gives '1010'B.
        String strConst = ctx.BITCONSTANT().getText();
        strConst = strConst.substring(1,strConst.length()-2);
        StringBuilder sb = new StringBuilder(strConst);
        if (ctx.NUMBER() != null) {
            int i = Integer.parseInt(ctx.NUMBER().getText());
            for (int j = 1; j < i; j++) sb.append(strConst);
        }
        sb.insert(0,'\'');
        sb.append("'B");
        return sb.toString();
    }

    @Override
    public Object visitIntegerConstant(PLI.IntegerConstantContext ctx) {
        // With two NUMBER tokens, the first is a repetition count for the second's text, so counts
        // 3 and 12 give 121212.
        if (ctx.NUMBER().size() == 1) return ctx.NUMBER(0).getText();
        int multiplier = Integer.parseInt(ctx.NUMBER(0).getText());
        String strConst = ctx.NUMBER(1).getText();
        StringBuilder sb = new StringBuilder(strConst);
        for (int j = 1; j < multiplier; j++) sb.append(strConst);
        return sb.toString();
    }

    @Override
    public Object visitHexBitConstant(PLI.HexBitConstantContext ctx) {
        // Works as visitBitConstant does, but the rebuilt text ends in 'X.
        String strConst = ctx.HEXBITCONSTANT().getText();
        strConst = strConst.substring(1,strConst.length()-2);
        StringBuilder sb = new StringBuilder(strConst);
        if (ctx.NUMBER() != null) {
            int i = Integer.parseInt(ctx.NUMBER().getText());
            for (int j = 1; j < i; j++) sb.append(strConst);
        }
        sb.insert(0,'\'');
        sb.append("'X");
        return sb.toString();
    }

    @Override
    public Object visitGraphicConstant(PLI.GraphicConstantContext ctx) {
        // A graphic constant keeps its string-constant text, which is the joined Java literal
        // form.
        return (String) (visit(ctx.stringConstant()));
    }

    @Override
    public Object visitHexConstant(PLI.HexConstantContext ctx) {
        // The text is upper-cased, so the digit loop in visitConstant sees only 0–9 and A–F.
        String strConst = ctx.HEXCONSTANT().getText().toUpperCase();
        // A suffix ending in U or N is one character longer, so three trailing characters are cut
        // instead of two.
        if ((strConst.charAt(strConst.length()-1) == 'U') ||  (strConst.charAt(strConst.length()-1) == 'N'))
            strConst = strConst.substring(1,strConst.length()-3);
        else strConst = strConst.substring(1,strConst.length()-2);
        if (ctx.NUMBER() != null) {
            StringBuilder sb = new StringBuilder(strConst);
            int i = Integer.parseInt(ctx.NUMBER().getText());
            for (int j = 1; j < i; j++) sb.append(strConst);
            return sb.toString();
        } else return strConst;
    }

    @Override
    public Object visitLhsReference(PLI.LhsReferenceContext ctx) {
        // A pseudo-variable context is handled by its own visitor. Otherwise the reference becomes
        // an ExprResult, just as in expression0.
        if (ctx.pseudoVariable() != null) return visit(ctx.pseudoVariable());
        if (ctx.reference() != null) {
            Reference rf = (Reference) visit(ctx.reference());
            // The pseudo-variable table is searched under the reference's own text prefixed with
            // PV. Only a builtin reference written without an argument list takes this path.
            if (rf != null && rf.attributes().isBuiltin() && rf.indices.get(0) == null && Builtin.Lookup("PV" + ctx.getText(), false) != null) {
                // A pseudovariable named without an argument list (ONSOURCE) is set as one with none.
                PLI.PseudoVariableContext pv = new PLI.PseudoVariableContext(ctx, ctx.invokingState);
                // A synthetic pseudo-variable context wraps the reference with the same start
                // token, so the usual pseudo-variable visitor handles it.
                pv.addAnyChild(ctx.reference());
                pv.start = ctx.getStart();
                return visit(pv);
            }
            if (rf!= null) return new ExprResult(this,rf,rf.type(),rf.attributes(),rf.lastSymbol(),rf.pliName());
        }
        return null;
    }

    @Override
    public Object visitSimpleReference(PLI.SimpleReferenceContext ctx) {
        // Declared symbols are looked up before builtins, so a declared name hides a builtin of
        // the same name. A name found in neither place reports an error.
        Symbol identifier = Symbol.Lookup(ctx.identifier().getText());
        if (identifier != null) return new Reference(this).add(identifier);
        identifier = Builtin.Lookup(ctx.identifier().getText(),false);
        if (identifier != null) return new Reference(this).add(identifier);
        ErrorHandler.Error(8,ctx.getStart(),212,ctx.identifier().getText());
        return null;
    }

    @Override
    public Object visitReference(PLI.ReferenceContext ctx) {
        // The left part of the reference is visited first. This level then adds one pointer,
        // argument list or member qualification to that chain, or starts a new chain from a
        // builtin call or a simple name.
        Symbol identifier = null;
        Reference reference = (Reference) maybeVisit(ctx.reference());
        // A pointer-qualified reference needs a valid left part. A null left part ends the visit
        // with null.
        if ((ctx.MINUSGT() != null) || (ctx.EQUALGT() != null)) {
            if (reference == null) return null;
            identifier = Symbol.Lookup(ctx.identifier().getText());
            // Through an instance pointer, only an entry declared with the JAVA option may be
            // named.
            if (reference.attributes().isInstancePointer()) {
                if ((identifier != null) && identifier.getAttributes().isEntry() && identifier.getAttributes().hasOption("JAVA"))
                reference.add(identifier);
                else {
                    ErrorHandler.Error(8,ctx.getStart(),452,reference.pliName());
                    return null;
                }
            } else {
                while ((identifier != null) && !identifier.isBased()) identifier = identifier.getParent();
                if (identifier == null) {
                    ErrorHandler.Error(8, ctx.getStart(), 358, reference.pliName(), ctx.identifier().getText());
                    return null;
                }
                if (!identifier.isBased()) {
                    ErrorHandler.Error(8, ctx.getStart(), 358, reference.pliName(), identifier.pliName());
                    return null;
                }
                // add returns null when the chain rejects the new symbol, and that is reported
                // with the same message as an unbased name.
                if (reference.add(identifier) == null) {
                    ErrorHandler.Error(8, ctx.getStart(), 358, reference.pliName(), identifier.pliName());
                    return null;
                }
            }
        } else if (ctx.builtinFunction() != null) reference = (Reference) visit(ctx.builtinFunction());
        else if (ctx.LPAREN() != null) {
            if (reference != null) {
                Attributes saveTargetType = targetType;
                int sz = ctx.arrayExpression().size();

                // A call to a procedure or entry is recorded as used by the current procedure.
                if (reference.lastSymbol().getAttributes().isProcedure() || reference.lastSymbol().getAttributes().isEntry()) Symbol.CurrentProc().using(reference.lastSymbol());

                /* For a generic entry, visit the arguments without a target type and
                 * match them against the alternatives to pick the actual entry. */
                if (reference.lastSymbol().getAttributes().isGeneric()) {
                    // The arguments are visited without a target type so their own attributes can
                    // be matched. They are visited again below against the chosen entry's
                    // parameters.
                    targetType = null;
                    List<ExprResult> actualParmERs = new LinkedList<ExprResult>();
                    for (int j = 0; j < sz; j++) actualParmERs.add((ExprResult) visit(ctx.arrayExpression(j)));
                    String entryNameMatch;
                    // Given alternatives (FIXED) and (CHAR) and a CHAR(5) argument, the first
                    // fails and the second's entry name is returned. That name must then resolve
                    // through Symbol.Lookup.
                    entryNameMatch = matchGenericAttributes(reference.lastSymbol().getAttributes().getParmList(), actualParmERs);
                    if (entryNameMatch == null) {
                        ErrorHandler.Error(8, ctx.getStart(), 391, reference.pliName());
                        return null;
                    }
                    Symbol entrySym = Symbol.Lookup(entryNameMatch);
                    if (entrySym == null) {
                        ErrorHandler.Error(8, ctx.getStart(), 392, entryNameMatch, reference.pliName());
                        return null;
                    }
                    // A new Reference holding only the chosen entry replaces the generic one.
                    reference = new Reference(this);
                    reference.add(entrySym);
                }

                /* Process the parameter list */
                Iterator<?> iter = null;
                Symbol    refSym  = reference.lastSymbol();
                Attributes refAttr = refSym.getAttributes();
                // For a function, each argument is typed by the next declared parameter. Arguments
                // past the parameters, or to an entry without parameters, get no target, and
                // subscripts get FIXED BIN(31) Integer primitives.
                if (refAttr.isFunction()) iter = refSym.getParameters().iterator();

                try {
                    for (int j = 0; j < sz; j++) {
                        if ((iter != null) && iter.hasNext()) {
                            Object obj = iter.next();
                            targetType = ((Symbol) obj).getAttributes();
                        } else if (refAttr.isEntry()) {
                            targetType = null;
                        } else {
                            targetType = new Attributes();
                            targetType.addAttribute("FIXED").addAttribute("BIN").addAttribute("PRECISION(31)").setJavaType("Integer").setPrimitive();
                        }
                        ExprResult er = (ExprResult) visit(ctx.arrayExpression(j));
                        if (er == null) return null;
                        // add returns null when the chain rejects another argument. For a
                        // non-entry that is an error, and for an entry a warning is given once per
                        // symbol, remembered through the UNDECLAREDPARMS misc flag.
                        if (reference.add(er) == null) {
                            if (!refAttr.isEntry()) {
                                ErrorHandler.Error(8, ctx.getStart(), 363, reference.pliName());
                                return null;
                            }
                            /* This generates messages for extra parameters passed to entry without declared parameters */
                            if (refAttr.getMisc("UNDECLAREDPARMS") == null) {
                                refAttr.addMisc("UNDECLAREDPARMS", "WARNING");
                                ErrorHandler.Error(4, ctx.getStart(), 394, refSym.pliName());
                            }
                        }
                    }
                } finally {
                    // finally restores the caller's targetType even when an argument fails and the
                    // method returns early.
                    targetType = saveTargetType;
                }
            }
        } else if (ctx.DOT() != null) {
            if (reference != null) {
                // In UPPERCASE mode the member name is upper-cased before lookupWithin searches
                // the left part's last symbol.
                String id = (String) visit(ctx.identifier());
                if (EPLICompiler.is(EPLICompiler.MODES.UPPERCASE)) id = id.toUpperCase();
                identifier = reference.lastSymbol().lookupWithin(id,true);
                if (identifier == null) {
                    ErrorHandler.Error(8, ctx.getStart(), 361, reference.pliName(), ctx.identifier().getText());
                    return null;
                }
                if (reference.add(identifier) == null) {
                    ErrorHandler.Error(8, ctx.getStart(), 361, reference.pliName(), ctx.identifier().getText());
                    return null;
                }
            }
        } else if (ctx.simpleReference() != null) reference = (Reference) visit(ctx.simpleReference());
        else EPLI.Assert(false);
        // Returns null when the left part was null for a subscript or a member qualification.
        return reference;
    }

    /* Returns the entry name of the first generic alternative whose parameter
     * attributes match the actual arguments (missing trailing ones must be
     * OPTIONAL), or null if none matches. */
    protected String matchGenericAttributes(List<Attributes> genericEntryList,List<ExprResult> actualParmERs) {
        parmCheckLoop:
        for (Attributes oneGenericEntry : genericEntryList) {
            List<Attributes> formalWhenParmAttrs = oneGenericEntry.getParmList();
            // An alternative without a parameter list matches any arguments, so the first such
            // alternative wins at once.
            if (formalWhenParmAttrs == null) return oneGenericEntry.getBasedOn().toString();
            // An alternative with fewer formal parameters than there are arguments is skipped.
            if (actualParmERs.size() > formalWhenParmAttrs.size()) continue parmCheckLoop;
            Iterator<Attributes> formalIter = formalWhenParmAttrs.iterator();
            Iterator<ExprResult> actualIter = actualParmERs.iterator();
            while (actualIter.hasNext() && formalIter.hasNext()) {
                ExprResult actualER = actualIter.next();
                Attributes formalAttr = formalIter.next();
                // Arguments are paired with formals in order, and each actual's attributes must
                // contain its formal's attributes.
                if (!actualER.attr.contains(formalAttr)) continue parmCheckLoop;
            }
            // Formals left over after the arguments run out must all be OPTIONAL.
            while (formalIter.hasNext()) {
                Attributes formalAttr = formalIter.next();
                if (!formalAttr.isOptional()) continue parmCheckLoop;
            }
            // The first alternative that passes every test wins, so the order of the alternatives
            // matters.
            return oneGenericEntry.getBasedOn().toString();
        }
        // No alternative matched, and the caller reports the error.
        return null;
    }

    @Override
    public Object visitArrayExpression(PLI.ArrayExpressionContext ctx) {
        // An argument without an expression yields Integer 0 marked with ALL.
        if (ctx.expression() != null) return visit(ctx.expression());
        return new ExprResult(this,0,"Integer",new Attributes().addAttribute("ALL"));
    }

    @Override
    public Object visitIdentifier(PLI.IdentifierContext ctx) {
        // The child is visited, but the text is returned exactly as written. Upper-casing is left
        // to callers such as visitReference.
        if (ctx.ID() != null) visit(ctx.ID());
        else if (ctx.keywords() != null) visit(ctx.keywords());
        return ctx.getText();
    }
}
