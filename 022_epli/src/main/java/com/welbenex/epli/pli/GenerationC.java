/*
 * Translates PL/I expressions and constants into Java, returning an ExprResult for each. An
 * ExprResult holds either a constant folded now (a boxed number, BigDecimal or BitSet) or
 * generated Java source text, plus its Java type name and PL/I attributes. visitExpression enters
 * the operator chain at expression7 and applies the final conversion to the target. Each level
 * from expression7 (OR and exclusive or) down to expression0 (primaries) visits its operands
 * through the tighter levels, so precedence follows the grammar's nesting. The inherited
 * targetType field is shared state: callers set it, constants use it to pick their Java type, and
 * comparisons, concatenation and argument lists clear or replace it and then restore it.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.Token;

public class GenerationC extends GenerationB {
  //constructors
  public GenerationC() {};
  
  /**
   * Returns true only when the divisor is a constant known to be nonzero. A numeric constant equal
   * to zero is reported at the given token and gives false, as does any value it cannot classify,
   * and the caller then emits a run-time zero check. Example: Integer 4 gives true, Double 0.0 is
   * reported and gives false.
   */
  private boolean checkConstantZero(GenerationA.ExprResult op2, Token token) {
    if (op2.value instanceof Integer) 
      if(((Integer)op2.value).intValue() != 0) 
        return true;
      else
        ErrorHandler.Error(8,token,307);
    else if (op2.value instanceof Long)
      if(((Long)op2.value).longValue() != 0) 
        return true;
      else
        ErrorHandler.Error(8,token,307);
    else if (op2.value instanceof Double)
      if (((Double)op2.value).doubleValue() != 0) 
        return true;
      else
        ErrorHandler.Error(8,token,307);
    else if (op2.value instanceof BigInteger)
      if(((BigInteger)op2.value).longValue() != 0)
        return true;
      else
        ErrorHandler.Error(8,token,307);
    else if (op2.value instanceof BigDecimal)
      if (((BigDecimal)op2.value).doubleValue() != 0)
        return true;
      else
        ErrorHandler.Error(8,token,307);
    else if (op2.value instanceof String || op2.value instanceof GenerationA.Reference) {
      // Strings and references are judged by their text. A match of the first pattern is reported
      // as a zero divisor. A match of the second, a double-quoted run of digits, commas and dots
      // with an optional one- or two-digit exponent, counts as nonzero. Text matching neither,
      // such as a variable name, falls through to false.
      String op2ValueString = op2.value.toString();
      if (op2ValueString.matches("\"\"[0,.]+([eE][0]{1,2})?\"")) 
        ErrorHandler.Error(8,token,307);
        else if (op2ValueString.matches("\"[0-9,.]+([eE][0-9]{1,2})?\""))
          return true;
    } else if (op2.value instanceof Short)
      if(((Short)op2.value).shortValue() != 0) 
        return true;
      else
        ErrorHandler.Error(8,token,307);
    else if (op2.value instanceof Byte)
      if(((Byte)op2.value).byteValue() != 0) 
        return true;
      else
        ErrorHandler.Error(8,token,307);
    else if (op2.value instanceof Float)
      if(((Float)op2.value).floatValue() != 0) 
        return true;
      else
        ErrorHandler.Error(8,token,307);
    return false;
  }

  @Override
  public Object visitExpression(PLI.ExpressionContext ctx) {
    // Set when er must take the conversion type's attributes and Java type even where the usual
    // rule below would leave er's own attributes in place.
    boolean forceConversionType = false;
    // The whole expression is built first with targetType still set, so constants and operators
    // inside can already choose the target's Java type; conversion to the target comes afterwards.
    GenerationA.ExprResult er = (GenerationA.ExprResult)visit(ctx.expression7());
    if (er == null) return null; // error
    // Check compatibility with conversion type
    Attributes conversionType = targetType;
    if (conversionType != null) {
      // bestAttr is the conversion of er's attributes that the target accepts; null means the two
      // have no common conversion.
      Attributes bestAttr = conversionType.conversiontype(er.attr);
      if (bestAttr == null && conversionType.isGroup() && !er.attr.isCharacter()) {
        // A group target with a non-character value is handled as CHAR VARYING held in a String,
        // and the new attributes must be forced onto er because they differ from both sides.
        conversionType = new Attributes().addAttribute("CHAR").addAttribute("VARYING").setJavaType("String");
        forceConversionType = true;
      } else if (bestAttr != null && !conversionType.contains(bestAttr) && !conversionType.isGroup()) 
        forceConversionType = true;
    }      
    if (conversionType != null) {
      // take digits and scaling from the expression when the target has none
      if (conversionType.getDigits() == 0) {
        // Digits and scaling are copied only within one radix (decimal to decimal, binary to
        // binary), and only into a copy, so targetType keeps zero digits. Example: a FIXED DEC
        // target without digits and a FIXED DEC(7,2) expression convert to DEC(7,2).
        if ((er.attr.isDecimal() && conversionType.isDecimal()) ||
            (er.attr.isBinary() && conversionType.isBinary())) {
          conversionType = new Attributes(conversionType);
          conversionType.setDigits(er.attr.getDigits());
          conversionType.setScaling(er.attr.getScaling());
        }
      }
      // convertObjFromTo either converts a folded constant or wraps generated text; a null result
      // is passed up like the other error returns.
      er.value = convertObjFromTo(er.value,er.attr,conversionType);
      if (er.value == null) return null;
      // Attributes are replaced only when forced, or when the target has a full type and er is a
      // plain reference rather than a constant or compound expression. Constants and expressions
      // keep their own attributes. The class name always comes from er.
      if (forceConversionType || (conversionType.getFullType() != null && !er.isConstant() && !er.isExpression())) {
        // newly (re)constructed java object so override attributes
        er.attr = conversionType.setClassName(er.attr.getClassName());
        er.javaType = conversionType.getJavaType();
        er.attr.setJavaType(conversionType.getJavaType());
      }
      // Add a DIM attribute when the target is not an array
      if (er.attr.isArray() && !targetType.isArray()) er.attr.addAttribute("DIM");
    }
    return er;
  }
  
  

  @Override
  public Object visitExpression7(PLI.Expression7Context ctx) {
    // Each binary level is left-recursive: without a left operand the rule passes through to the
    // next tighter level, and for a | b | c the left visit has already built a | b.
    if (ctx.expression7() == null) return visit(ctx.expression6());
    GenerationA.ExprResult op1 = (GenerationA.ExprResult)visit(ctx.expression7());
    GenerationA.ExprResult op2 = (GenerationA.ExprResult)visit(ctx.expression6());
    // A null operand means a nested visit has failed, so nothing more is generated for this
    // operator.
    if (op1 == null || op2 == null) return null; // already an error
    // Convert to compatible java types
    String bestType = conversionType(targetType == null ? null:targetType.getJavaType(), 
        op1.javaType, op1.attr.getScaling(), op2.javaType, op2.attr.getScaling());
    // bestType is the Java type both operands are converted to, chosen from the target's Java type
    // and each operand's type and scaling. Every branch below emits the operator for that type.
    if ("Boolean".equals(bestType)) {
      // The infix NOT is emitted as Java exclusive or (^) and OR as ||. Both results keep op1's
      // Java type and take compareToAttr as their attributes.
      if (ctx.NOT() != null)
        return new GenerationA.ExprResult("("
            +convertObjFromTo(op1.value,op1.javaType,bestType,true,op1.attr,compareToAttr)+" ^ "
            +convertObjFromTo(op2.value,op2.javaType,bestType,true,op1.attr,compareToAttr)+")",op1.javaType, compareToAttr);
      else if (ctx.OR() != null)
        return new GenerationA.ExprResult("("
            +convertObjFromTo(op1.value,op1.javaType,bestType,true,op1.attr,compareToAttr)+" || "
            +convertObjFromTo(op2.value,op2.javaType,bestType,true,op1.attr,compareToAttr)+")",op1.javaType, compareToAttr);
    } else if ("java.util.BitSet".equals(bestType)) {
        // Multi-bit strings are held in BitSets and combined by EPLI helpers, so a | b becomes
        // (EPLI.BitNOr(a,b)) after each side is converted to BitSet.
        if (ctx.NOT() != null)
          return new GenerationA.ExprResult("(EPLI.BitNXor("
             +convertObjFromTo(op1.value,op1.javaType,bestType)+","
             +convertObjFromTo(op2.value,op2.javaType,bestType)+"))",bestType);
        else if (ctx.OR() != null)
          return new GenerationA.ExprResult("(EPLI.BitNOr("
              +convertObjFromTo(op1.value,op1.javaType,bestType)+","
              +convertObjFromTo(op2.value,op2.javaType,bestType)+"))",bestType); 
    } else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType)) {
      // Integral boxed types use Java's ^ and | on primitive conversions of both operands, and the
      // result keeps bestType.
      if (ctx.NOT() != null)
        return new GenerationA.ExprResult("("+convertObjFromToPrimitive(op1.value,op1.javaType,bestType)+" ^ "
            +convertObjFromToPrimitive(op2.value,op2.javaType,bestType)+")",bestType);
      else if (ctx.OR() != null)
        return new GenerationA.ExprResult("("+convertObjFromToPrimitive(op1.value,op1.javaType,bestType)+" | "
            +convertObjFromToPrimitive(op2.value,op2.javaType,bestType)+")",bestType);
    } else if ("java.math.BigDecimal".equals(bestType) || "java.math.BigInteger".equals(bestType) || "FixedBin".equals(bestType)) {
      // BigDecimal, BigInteger and FixedBin operands are narrowed to Integer before the bitwise
      // operator, yet the result is still labelled with bestType.
      if (ctx.NOT() != null)
        return new GenerationA.ExprResult("("+convertObjFromToPrimitive(op1.value,op1.javaType,"Integer")+" ^ "
            +convertObjFromToPrimitive(op2.value,op2.javaType,"Integer")+")",bestType);
      else if (ctx.OR() != null)
        return new GenerationA.ExprResult("("+convertObjFromToPrimitive(op1.value,op1.javaType,"Integer")+" | "
            +convertObjFromToPrimitive(op2.value,op2.javaType,"Integer")+")",bestType);         
    } else 
      ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"BIT(1)");
    // Reached after the error, or when a matched type carries neither an OR nor a NOT token.
    return null;
  }

  @Override
  public Object visitExpression6(PLI.Expression6Context ctx) {
    if (ctx.expression6() == null) return visit(ctx.expression5());
    GenerationA.ExprResult op1 = (GenerationA.ExprResult)visit(ctx.expression6());
    GenerationA.ExprResult op2 = (GenerationA.ExprResult)visit(ctx.expression5());
    if (op1 == null || op2 == null) return null; // already an error
    // Convert to compatible java types
    String bestType = conversionType(targetType == null ? null:targetType.getJavaType(), 
        op1.javaType, op1.attr.getScaling(), op2.javaType, op2.attr.getScaling());
    // The AND level mirrors the OR level: Boolean uses &&, BitSet uses EPLI.BitNAnd, integral
    // types use &, and the big-number types are narrowed to Integer.
    if ("Boolean".equals(bestType))
      return new GenerationA.ExprResult("("+convertObjFromTo(op1.value,op1.javaType,bestType,true,op1.attr,compareToAttr)+" && "
          +convertObjFromTo(op2.value,op2.javaType,bestType,true,op1.attr,compareToAttr)+")",op1.javaType, compareToAttr);
     else if ("java.util.BitSet".equals(bestType))
          return new GenerationA.ExprResult("(EPLI.BitNAnd("
         +convertObjFromTo(op1.value,op1.javaType,bestType)+","
         +convertObjFromTo(op2.value,op2.javaType,bestType)+"))",bestType);
     else if ("Integer".equals(bestType)||  "Long".equals(bestType)|| "Short".equals(bestType)|| "Byte".equals(bestType)) 
      return new GenerationA.ExprResult("("+convertObjFromTo(op1.value,op1.javaType,bestType)+" & "
          +convertObjFromTo(op2.value,op2.javaType,bestType)+")",bestType);
    else if ("java.math.BigDecimal".equals(bestType) || "java.math.BigInteger".equals(bestType) || "FixedBin".equals(bestType))
      return new GenerationA.ExprResult("("+convertObjFromTo(op1.value,op1.javaType,"Integer")+" & "
          +convertObjFromTo(op2.value,op2.javaType,"Integer")+")",bestType);
    else 
      ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"BIT(1)");
    // Reached only after the type error has been reported.
    return null;
  }

  @Override
  public Object visitExpression5(PLI.Expression5Context ctx) {
    if (ctx.expression5() == null) return visit(ctx.expression4());
    Attributes saveTargetType = targetType; // compares between expression5 and 4 applied to results, not operands
    // Clearing targetType lets each operand keep its own type, so a literal compared with a
    // DECIMAL variable is not first rebuilt in the enclosing target's type.
    targetType = null;
    GenerationA.ExprResult op1 = (GenerationA.ExprResult)visit(ctx.expression5());
    GenerationA.ExprResult op2 = (GenerationA.ExprResult)visit(ctx.expression4());
    if (op1 == null || op2 == null) return null; // already an error
    // Convert operands to compatible java types and compare
    String OPER = null;
    // The comparison is passed as Java operator text; OPER stays null if none of the six tokens is
    // present.
    if(ctx.EQUAL() != null) OPER = " == "; else
    if(ctx.NE() != null) OPER = " != "; else
    if(ctx.GT() != null) OPER = " > "; else
    if(ctx.GE() != null) OPER = " >= "; else
    if(ctx.LT() != null) OPER = " < "; else
    if(ctx.LE() != null) OPER = " <= ";
    // comparedTo reconciles the two operand types and builds the comparison text from op1, op2 and
    // the operator.
    GenerationA.ExprResult result = op1.comparedTo(op2, OPER, ctx.getStart());
    targetType = saveTargetType; // compares between expression5 and 4 applied to results, not operands
    return  result;
  }

  @Override
  public Object visitExpression4(PLI.Expression4Context ctx) {
    if (ctx.expression4() == null) return visit(ctx.expression3());
    // Concatenation operands are built without the surrounding target, so numbers are not
    // converted to a numeric target before they are joined.
    Attributes saveTargetType = targetType;
    targetType = null;
    GenerationA.ExprResult op1 = (GenerationA.ExprResult)visit(ctx.expression4());
    GenerationA.ExprResult op2 = (GenerationA.ExprResult)visit(ctx.expression3());
    if (op1 == null || op2 == null) return null; // already an error
    if(ctx.CAT() != null) {
      GenerationA.ExprResult result;
      // Two bit operands are joined as BitSets by EPLIConversion.cat. Any other pair, numbers
      // included, is converted to String and joined with Java +, so 'AB' || 5 becomes ("AB" + 5 as
      // String).
      if(op1.attr.isBit() && op2.attr.isBit()) {
        result = new GenerationA.ExprResult("(EPLIConversion.cat("
          +convertObjFromTo(op1.value,op1.javaType,"java.util.BitSet")+", "
          +convertObjFromTo(op2.value,op2.javaType,"java.util.BitSet")+"))","java.util.BitSet");
      } else {
        result = new GenerationA.ExprResult("("+convertObjFromTo(op1.value,op1.javaType,"String")+" + "
          +convertObjFromTo(op2.value,op2.javaType,"String")+")","String");
      }
      // The saved target is restored only on this successful path.
      targetType = saveTargetType;
      return result;
    }
    // Only CAT is generated at this level; any other alternative yields null.
    return null;
  }

  @Override
  public Object visitExpression3(PLI.Expression3Context ctx) {
    if (ctx.expression3() == null) return visit(ctx.expression2());
    GenerationA.ExprResult op1 = (GenerationA.ExprResult)visit(ctx.expression3());
    GenerationA.ExprResult op2 = (GenerationA.ExprResult)visit(ctx.expression2());
    if (op1 == null || op2 == null) return null; // already an error
    // Convert to compatible java types
    String OPER = null;
    // OPER is used only by the primitive and string branches; the big-number branches pick add or
    // subtract from the token directly.
    if(ctx.PLUS() != null) OPER = " + ";
    else if(ctx.MINUS() != null) OPER = " - ";
    // For Integer, Long, Short, Byte, Double and Float both operands are converted to primitives,
    // joined by OPER, cast back to bestType and boxed with valueOf.
    String bestType = conversionType(targetType == null ? null:targetType.getJavaType(), 
        op1.javaType, op1.attr.getScaling(), op2.javaType, op2.attr.getScaling());
    // Boolean operands occur only inside generated code: PLUS is emitted as && and MINUS as the
    // negation of that &&.
    if ("Boolean".equals(bestType)) { // Internal boolean expressions
      if(ctx.PLUS() != null)
        return new GenerationA.ExprResult("("+convertObjFromTo(op1.value,op1.javaType,bestType)+" && "+
            convertObjFromTo(op2.value,op2.javaType,bestType)+")",op1.javaType);
      else if(ctx.MINUS() != null) {
        return new GenerationA.ExprResult("(!((" +convertObjFromTo(op1.value,op1.javaType,bestType)+") && ("+
            convertObjFromTo(op2.value,op2.javaType,bestType)+")))",op1.javaType);
      }
    } else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType) || "Double".equals(bestType) || "Float".equals(bestType)) 
      return new GenerationA.ExprResult(bestType+".valueOf("+castTo(bestType,"("+convertObjFromToPrimitive(op1.value,op1.javaType,bestType)+OPER+
          convertObjFromToPrimitive(op2.value,op2.javaType,bestType))+"))",bestType);
    else if("java.math.BigDecimal".equals(bestType)) {
      // Precision and scaling come from the target when there is one, else from op1. With
      // precision 7 and scaling 2, a + b is emitted as (a.add(b, new
      // java.math.MathContext(7,java.math.RoundingMode.DOWN)).setScale(2,
      // java.math.RoundingMode.DOWN)), truncating rather than rounding.
      int decimalPrecision = targetType == null ? op1.attr.decimalPrecision():targetType.decimalPrecision();
      int decimalScaling = targetType == null ? op1.attr.decimalScaling():targetType.decimalScaling(); 
      // FixedBin, BigInteger, Picture and Complex, handled next, call add or subtract directly
      // without a MathContext or rescaling.
      return new GenerationA.ExprResult(
            "("+convertObjFromTo(op1.value,op1.javaType,bestType)+
            ((ctx.PLUS() != null) ? ".add(":".subtract(")+convertObjFromTo(op2.value,op2.javaType,bestType)+
            ", new java.math.MathContext("+decimalPrecision+",java.math.RoundingMode.DOWN)).setScale("+
            decimalScaling+", java.math.RoundingMode.DOWN))"
         ,bestType);
    } else if ("FixedBin".equals(bestType) || "java.math.BigInteger".equals(bestType) || "Picture".equals(bestType) || "Complex".equals(bestType)) 
      return new GenerationA.ExprResult(
          "("+convertObjFromTo(op1.value,op1.javaType,bestType)+
          ((ctx.PLUS() != null) ? ".add(":".subtract(")+convertObjFromTo(op2.value,op2.javaType,bestType)+"))"
          ,bestType);
    else if ("String".equals(bestType) || bestType.startsWith("Group")) {
        bestType = "Float"; // plus or minus a string converts both to Float
        // The sum is computed as float and turned back into text, so '1.5' + 2 yields the String
        // "3.5", while the type recorded for the result is Float.
        return new GenerationA.ExprResult(bestType+".valueOf("+castTo(bestType,"("+convertObjFromToPrimitive(op1.value,op1.javaType,bestType)+OPER+
            convertObjFromToPrimitive(op2.value,op2.javaType,bestType))+")).toString()",bestType);
    } else
      ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"numeric");
    // Reached after the error, or for Boolean operands with neither PLUS nor MINUS.
    return null;
  }

  @Override
  public Object visitExpression2(PLI.Expression2Context ctx) {
    if (ctx.expression2() == null) return visit(ctx.expression1());
    GenerationA.ExprResult op1 = (GenerationA.ExprResult)visit(ctx.expression2());
    GenerationA.ExprResult op2 = (GenerationA.ExprResult)visit(ctx.expression1());
    if (op1 == null || op2 == null) return null; // already an error
    // Convert to compatible java types
    String OPER = null;
    String OPEREND = null;
    // OPEREND holds the closing text that must follow the divisor in every branch; multiplication
    // needs none.
    if(ctx.STAR() != null) {OPER = " * "; OPEREND = "";} else
    if(ctx.SLASH() != null) {
      // A divisor that is a nonzero constant gets plain division. Otherwise the divisor is
      // wrapped, so a / b becomes a / (EPLIConversion.CheckZeroDivide(b)) and the check runs when
      // the program runs. The error position is the start of the left operand.
      if(checkConstantZero(op2,ctx.expression2().getStart())) {
        OPER = " / "; OPEREND = "";
      } else {OPER = " / (EPLIConversion.CheckZeroDivide("; OPEREND = "))";}
    }
    String bestType = conversionType(targetType == null ? null:targetType.getJavaType(), 
        op1.javaType, op1.attr.getScaling(), op2.javaType, op2.attr.getScaling());
    // Boolean operands occur only inside generated code: STAR is emitted as && and SLASH as a ? b
    // : !b.
    if ("Boolean".equals(bestType)) { // Internal Booleans
      if(ctx.STAR() != null) {
        return new GenerationA.ExprResult("("
            +convertObjFromTo(op1.value,op1.javaType,bestType)+" && "
            +convertObjFromTo(op2.value,op2.javaType,bestType)+")",op1.javaType);
      } else if(ctx.SLASH() != null) {
        return new GenerationA.ExprResult("(("
            +convertObjFromTo(op1.value,op1.javaType,bestType)+")?("
            +convertObjFromTo(op2.value,op2.javaType,bestType)+"):!("
            +convertObjFromTo(op2.value,op2.javaType,bestType)+"))",op1.javaType);        
      }
    } else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType) || "Double".equals(bestType) || "Float".equals(bestType)) 
      return new GenerationA.ExprResult(bestType+".valueOf("+castTo(bestType,"("+convertObjFromToPrimitive(op1.value,op1.javaType,bestType)+OPER+
          convertObjFromToPrimitive(op2.value,op2.javaType,bestType))+OPEREND+"))",bestType);
    else if ("java.math.BigDecimal".equals(bestType)) {
      // Precision and scaling follow the same rule as in addition, target first and op1 otherwise.
      int decimalPrecision = targetType == null ? op1.attr.decimalPrecision():targetType.decimalPrecision();
      int decimalScaling = targetType == null ? op1.attr.decimalScaling():targetType.decimalScaling(); 
      // OPER.substring(3) drops the three-character " * " or " / ", leaving only the zero-check
      // prefix when there is one. For multiplication and constant divisors it is empty, and for a
      // checked divisor it is "(EPLIConversion.CheckZeroDivide(".
      if(ctx.STAR() != null) {
        return new GenerationA.ExprResult(
            "("+convertObjFromTo(op1.value,op1.javaType,bestType)+".multiply("+OPER.substring(3)+
            convertObjFromTo(op2.value,op2.javaType,bestType)+
            ",new java.math.MathContext("+decimalPrecision+",java.math.RoundingMode.DOWN)).setScale("+
            decimalScaling+",java.math.RoundingMode.DOWN))"
           ,bestType);
      } else { // doing a divide
        // Division passes only the scaling and no precision. With scaling 2 and a checked divisor
        // the text is
        // (a.divide((EPLIConversion.CheckZeroDivide(b)),2,java.math.RoundingMode.DOWN)).
        return new GenerationA.ExprResult(
            "("+convertObjFromTo(op1.value,op1.javaType,bestType)+".divide("+OPER.substring(3)+
            convertObjFromTo(op2.value,op2.javaType,bestType)+
            OPEREND+","+decimalScaling+
            ",java.math.RoundingMode.DOWN))"
           ,bestType);
      }
    } else if ("FixedBin".equals(bestType) || "java.math.BigInteger".equals(bestType) || "Picture".equals(bestType) || "Complex".equals(bestType)) 
      return new GenerationA.ExprResult(
          "("+convertObjFromTo(op1.value,op1.javaType,bestType)+
          ((ctx.STAR() != null) ? ".multiply(":".divide("+OPER.substring(3))+convertObjFromTo(op2.value,op2.javaType,bestType)+OPEREND+"))"
          ,bestType);
    else if ("String".equals(bestType) || bestType.startsWith("Group")) {
        bestType = "Double"; // multiplying or dividing a string converts both to Double
        // As with addition of strings, the quotient becomes text via toString while the recorded
        // type is Double.
        return new GenerationA.ExprResult(bestType+".valueOf("+castTo(bestType,"("+convertObjFromToPrimitive(op1.value,op1.javaType,bestType)+OPER+
            convertObjFromToPrimitive(op2.value,op2.javaType,bestType))+OPEREND+")).toString()",bestType);
    } else
      ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"numeric");
    // Reached after the error, or for Boolean operands with neither STAR nor SLASH.
    return null;
  }

  @Override
  public Object visitExpression1(PLI.Expression1Context ctx) {
    // op1 is the primary; the exponent and every prefix operator in this rule apply to it.
    GenerationA.ExprResult op1 = (GenerationA.ExprResult)visit(ctx.expression0());
    if (op1 == null) return null; // already an error
    // The right operand is itself an expression1, so chained exponents group to the right: 2 ** 3
    // ** 2 is 2 ** 9.
    if(ctx.EXPO() != null) {
      GenerationA.ExprResult op2 = (GenerationA.ExprResult)visit(ctx.expression1());
      if (op2 == null) return null;
      // Exponentiation is always done with Math.pow on doubles and yields Double, whatever the
      // operand types; 2 ** 3 gives 8.0 when the program runs.
      String bestType = "Double";
      return new GenerationA.ExprResult(bestType+".valueOf(Math.pow("+convertObjFromTo(op1.value,op1.javaType,bestType,true,null, null)+", "+convertObjFromTo(op2.value,op2.javaType,bestType,true,null, null)+"))",bestType);
    } else if(ctx.NOT() != null && op1 != null) {
      // Prefix NOT is a logical not for Boolean, EPLI.BitNNot for BitSet and bitwise complement
      // for integral types; other types are reported.
      if ("Boolean".equals(op1.javaType))
        return new GenerationA.ExprResult("(!"+op1.value+")",op1.javaType);
        else if ("java.util.BitSet".equals(op1.javaType))
          return new GenerationA.ExprResult("(EPLI.BitNNot("+op1.value+"))",op1.javaType);
      else if ("Integer".equals(op1.javaType) || "Long".equals(op1.javaType) || "Short".equals(op1.javaType) || "Byte".equals(op1.javaType)) 
        return new GenerationA.ExprResult("(~"+op1.value+")",op1.javaType);
      else ErrorHandler.Error(8,ctx.NOT().getSymbol(),310,op1.typeString(),"BIT(1)"); 
      // The error is the only path that falls through here.
      return null;
    } else if(ctx.MINUS() != null) {
      // negate constants now; otherwise generate the negation
        if (op1.value instanceof Long) op1.value = ((Long)op1.value)*-1L;
        else if (op1.value instanceof Integer) op1.value = ((Integer)op1.value)*-1;
        else if (op1.value instanceof Short) op1.value = (short)(((Short)op1.value)*-1);
        else if (op1.value instanceof Byte) op1.value = (byte)(((Byte)op1.value)*-1);
        else if (op1.value instanceof Double) op1.value = ((Double)op1.value)*-1D; 
        else if (op1.value instanceof Float) op1.value = ((Float)op1.value)*-1F; 
        else if (op1.value instanceof BigInteger) op1.value = ((BigInteger)op1.value).negate();
        else if (op1.value instanceof BigDecimal) op1.value = ((BigDecimal)op1.value).negate();
        else if (op1.value instanceof BitSet) ((BitSet)op1.value).flip(0, ((BitSet)op1.value).size());
      else {
        // Only values that are not folded constants get here: generated text, String literal text
        // and references. Folded constants were negated in place above and are returned unchanged
        // as op1 below.
        if ("Boolean".equals(op1.javaType))
          return new GenerationA.ExprResult("(!("+op1.value.toString()+"))",op1.javaType,op1.attr);
        else if ("Integer".equals(op1.javaType) || "Long".equals(op1.javaType) || 
            "Short".equals(op1.javaType) || "Byte".equals(op1.javaType) || 
            "Double".equals(op1.javaType) || "Float".equals(op1.javaType)) 
          return new GenerationA.ExprResult(op1.javaType+".valueOf(-"+castTo(op1.javaType,op1.value)+")",op1.javaType,op1.attr);
        else if ("FixedBin".equals(op1.javaType) || "Picture".equals(op1.javaType) || "Complex".equals(op1.javaType) || 
            "java.math.BigDecimal".equals(op1.javaType) || "java.math.BigInteger".equals(op1.javaType)) 
          return new GenerationA.ExprResult("("+op1.value.toString()+".negate())",op1.javaType,op1.attr);
        else if ("java.util.BitSet".equals(op1.javaType))
          return new GenerationA.ExprResult("(EPLI.BitNNot("+op1.value.toString()+"))",op1.javaType,op1.attr);
        else if ("String".equals(op1.javaType) || op1.javaType.startsWith("Group"))
          return new GenerationA.ExprResult("Double.valueOf("+castTo("Double","(-"+op1.value+")).toString()")
              ,"Double"); // minus a string converts it to Double
        // After the type error, op1 is still returned below without negation.
        ErrorHandler.Error(8,ctx.getStart(),310,op1.typeString(),"numeric");
      }
    } 
    if(ctx.PLUS() != null) {
      // unary plus leaves the operand as it is
    }
    // Unary plus, folded negations and plain primaries all leave through here.
    return op1;
  }

  @Override
  public Object visitExpression0(PLI.Expression0Context ctx) {
    // A primary is a constant, a reference or a parenthesized expression.
    if (ctx.constant() != null) {
      return visit(ctx.constant());
    } else if(ctx.reference() != null) {
      GenerationA.Reference rf = (GenerationA.Reference)visit(ctx.reference());
      // A non-builtin reference becomes an ExprResult whose value is the reference's Java text,
      // keeping its type, attributes, last symbol and PL/I name. A null reference falls through to
      // null.
      if(rf != null) {
        if (rf.attributes().isBuiltin())
          return rf.indices.get(0).get(0); // builtin yields its first index expression
        else return new GenerationA.ExprResult(rf.toString(),rf.type(),rf.attributes(),rf.lastSymbol(),rf.pliName());
      }
    } else if(ctx.expression7() != null) {
      // A parenthesized expression restarts at the top of the operator chain but skips the
      // conversion step in visitExpression.
      return visit(ctx.expression7());
    }
    return null;
  }

  @Override
  public Object visitConstant(PLI.ConstantContext ctx) {
    if (ctx.stringConstant() != null) {
      // The string arrives as a Java literal with its enclosing double quotes, so two is
      // subtracted: "AB" (four characters) gives CHAR VARYING(2).
      String strConst = (String)visit(ctx.stringConstant());
      int chars = strConst.length() - 2;
      return new GenerationA.ExprResult(strConst,"String", new Attributes().addAttribute("CHAR").addAttribute("VARY").setDigits(chars).calculateStorage());
    } else if (ctx.integerConstant() != null) {
      Object erObj;
      String intConst = (String)visit(ctx.integerConstant());
      // When the target is coded arithmetic with a known Java type, the integer literal is built
      // directly in that type.
      if (targetType != null && targetType.isCodedArithmetic() && targetType.getJavaType() != null) {
        String typ = targetType.getJavaType();
        // The target's attributes are copied and the parameter and array markers removed, since
        // the literal itself is a scalar.
        Attributes att = new Attributes(targetType)
                           .removeAttribute("PARAM")
                           .removeAttribute("DIMENSION")
                           .removeAttribute("ARRAYELEMENT")
                           .setPrimitive();
        try {
          // A NumberFormatException from any case, for example Short.valueOf("40000"), is caught
          // below.
          switch(typ) {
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
              // BigDecimal literals stay as constructor text; the attributes come from the
              // literal, so "123" gives FIXED DEC with 3 digits and scale 0.
              erObj = "new java.math.BigDecimal(\"" + intConst + "\")";
              typ = "java.math.BigDecimal";
              att = new Attributes().addAttribute("FIXED").addAttribute("DEC")
                                    .setDigits(new BigDecimal(intConst).precision())
                                    .setScaling(new BigDecimal(intConst).scale()).calculateStorage();
              
              break;
            case "java.math.BigInteger":
              erObj = "new java.math.BigInteger(\"" + intConst + "\")";
              typ = "java.math.BigInteger";
              // Binary digits are estimated at eight per character less one: a 20-character
              // literal gives 159.
              att = new Attributes().addAttribute("FIXED").addAttribute("BIN")
                  .setDigits(intConst.length() * 8 - 1)
                  .setJavaType(typ);
              break;
            default:
              // Without a known target type the length decides. Up to 9 characters always fits an
              // int, so FIXED BIN(31) Integer; 10 to 19 becomes Long, FIXED BIN(63); longer
              // becomes BigInteger. A 19-digit value above Long's maximum throws and is handled by
              // the catch.
              if (intConst.length() < 10) {
                erObj = Integer.valueOf(intConst);
                typ = "Integer";
                att = new Attributes().addAttribute("FIXED").addAttribute("BIN")
                    .setDigits(31).calculateStorage();
              } else if (intConst.length() < 20) {
                erObj = Long.valueOf(intConst);
                typ = "Long";
                att = new Attributes().addAttribute("FIXED").addAttribute("BIN")
                    .setDigits(63).calculateStorage();
              } else {
                erObj = new BigInteger(intConst);
                typ = "java.math.BigInteger";
                att = new Attributes().addAttribute("FIXED").addAttribute("BIN")
                    .setDigits(intConst.length() * 8 - 1).calculateStorage();
              }
              break;
          }
        } catch(NumberFormatException e) {
          // Overflow of the chosen type falls back to a BigInteger with 127 binary digits, so
          // 40000 for a Short target becomes BigInteger 40000, FIXED BIN(127).
          try {
            erObj = new BigInteger(intConst);
          typ = "java.math.BigInteger";
          att = new Attributes().addAttribute("FIXED").addAttribute("BIN")
              .setDigits(127).calculateStorage();
          } catch(NumberFormatException f) {
            // A literal that BigInteger also rejects is reported and replaced by Integer 0 so
            // generation can go on.
            ErrorHandler.Error(8, null, 381, intConst);
            erObj = 0;
            typ = "Integer";
            att = new Attributes().addAttribute("FIXED").addAttribute("BIN")
                .setDigits(31).calculateStorage();
          }
        }
        // For an array target a folded constant is rewritten as boxed valueOf text with an
        // explicit cast, for example Short.valueOf((short)5). Constructor text starting with "new
        // " and BigInteger objects are left as they are.
        if (targetType.isArray() && (!(erObj instanceof String) || !((String)erObj).startsWith("new "))){
          att = new Attributes(att).removeAttribute("DIM");
          switch(typ) {
          case "Integer":
            // "Integer".toLowerCase() is not a Java primitive name, so int is spelled out here,
            // while the other types lower-case to their primitive names.
            erObj = typ+".valueOf((int)"+erObj.toString()+")";
            break;
          case "Short":
          case "Byte":
          case "Long":
          case "Double":
          case "Float":
            erObj = typ+".valueOf(("+typ.toLowerCase()+")"+erObj.toString()+")";
            break;
          default: // do nothing
            break;
          }
        }
        return new GenerationA.ExprResult(erObj, typ, att);
      } else {
        // Without a usable target the narrowest fit is chosen in turn: Integer, then Long, then
        // BigInteger constructor text.
        try {
          return new GenerationA.ExprResult(Integer.valueOf(Integer.parseInt(intConst)),"Integer",
              new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(31).calculateStorage());
        } catch (NumberFormatException e) {
          try {
            return new GenerationA.ExprResult(Long.valueOf(Long.parseLong(intConst)),"Long",
                new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(63).calculateStorage());
          } catch (NumberFormatException f) {
            // The digit estimate here uses the literal's raw text length, eight bits per character
            // less one.
            return new GenerationA.ExprResult("new java.math.BigInteger(\""+intConst+"\")","java.math.BigInteger",
                new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(ctx.integerConstant().getText().length()*8-1).calculateStorage());
          }
        }
      }
    } else if (ctx.binaryConstant() != null) {
      String binConstant = (String)visit(ctx.binaryConstant());
      // dig counts the binary digits without the point, and scl the digits after it: "101.11"
      // gives idx 3, dig 5, scl 2.
      int idx = binConstant.indexOf('.');
      int dig = binConstant.length() - (idx >= 0 ? 1:0);
      int scl = idx >= 0 ? dig - idx:0;
      if (targetType != null) {
        // A target can only widen digits and scaling, never narrow them.
        dig = targetType.getDigits() > dig ? targetType.getDigits():dig;
        scl = targetType.getScaling() >= scl ? targetType.getScaling():scl;
      }
      // Whole binary literals under 32 characters fit an int and under 64 a long; a fraction, or a
      // target with positive scaling, always produces FixedBin text, for example "1010" with
      // scaling 0 gives Integer 10.
      if (scl == 0 && binConstant.length() < 32) {
        return new GenerationA.ExprResult(Integer.valueOf(Integer.parseInt(binConstant, 2)),"Integer",
            new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(dig).setScaling(scl).calculateStorage());
      } else if (scl == 0 && binConstant.length() < 64) {
        return new GenerationA.ExprResult(Long.valueOf(Long.parseLong(binConstant, 2)),"Long",
            new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(dig).setScaling(scl).calculateStorage());
      } else {
        return new GenerationA.ExprResult("(FixedBin.valueOf(\""+binConstant+"B\","+dig+","+scl+"))","FixedBin",
            new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(dig).setScaling(scl).calculateStorage());
      }
    } else if (ctx.decimalConstant() != null) {
      // The visit's result is not used; the value is taken from the constant's text.
      visit(ctx.decimalConstant());
      String decConstant = ctx.decimalConstant().getText();
      // dig is the length less the point and scl the digits after it: "12.345" gives idx 2, dig 5,
      // scl 3.
      int idx = decConstant.indexOf('.');
      int dig = decConstant.length() - 1;
      int scl = dig - idx;
      if (targetType != null && targetType.getJavaType() != null) {
        if (targetType.getJavaType().startsWith("FixedBin")) {
          // FixedBin takes the target's precision when it has one. Otherwise both counts are
          // multiplied by 3.32 and truncated, so "12.345" becomes FixedBin.valueOf(12.345,16,9).
          if (targetType.getDigits() > 0) {
            return new GenerationA.ExprResult(targetType.getJavaType()+".valueOf("+decConstant+","+targetType.getDigits()+","+targetType.getScaling()+")",targetType.getJavaType(),
                  new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(targetType.getDigits()).setScaling(targetType.getScaling()).calculateStorage());
          } else {
            return new GenerationA.ExprResult(targetType.getJavaType()+".valueOf("+decConstant+","+(int)(dig*3.32)+","+(int)(scl*3.32)+")",targetType.getJavaType(),
                new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits((int)(dig*3.32)).setScaling((int)(scl*3.32)).calculateStorage());
          }
        } else if ("java.math.BigDecimal".equals(targetType.getJavaType())) {
          // With target digits the BigDecimal is built with that precision and truncated to the
          // target scaling. Without them the plain constructor is used, and the attributes carry
          // the 3.32-scaled counts.
          if (targetType.getDigits() > 0) {
            return new GenerationA.ExprResult("(new "+targetType.getJavaType()+"(\""+decConstant+
                  "\", new java.math.MathContext("+ targetType.getDigits() + ")).setScale("+targetType.getScaling()+", "+
                  "java.math.RoundingMode.DOWN"+"))",targetType.getJavaType(),
                new Attributes().addAttribute("FIXED").addAttribute("DEC").setDigits(targetType.getDigits()).setScaling(targetType.getScaling()).calculateStorage());
          } else {
            return new GenerationA.ExprResult("(new "+targetType.getJavaType()+"(\""+decConstant+"\"))",targetType.getJavaType(),
                new Attributes().addAttribute("FIXED").addAttribute("DEC").setDigits((int)(dig*3.32)).setScaling((int)(scl*3.32)).calculateStorage());
          }
        } else if ("Double".equals(targetType.getJavaType())) {
          // Float and double targets parse the literal now, so the result is a folded constant
          // rather than text.
          return new GenerationA.ExprResult(Double.valueOf(Double.parseDouble(decConstant)),"Double",
              new Attributes().addAttribute("FLOAT").addAttribute("DEC").setDigits((int)(dig*3.32)).setScaling((int)(scl*3.32)).calculateStorage());
        } else if ("Float".equals(targetType.getJavaType())) {
          return new GenerationA.ExprResult(Float.valueOf(Float.parseFloat(decConstant)),"Float",
              new Attributes().addAttribute("FLOAT").addAttribute("DEC").setDigits((int)(dig*3.32)).setScaling((int)(scl*3.32)).calculateStorage());
        } else if ("Integer".equals(targetType.getJavaType())) {
          // Integer targets keep only the part before the point: "12.345" gives 12, and ".5" gives
          // 0.
          return new GenerationA.ExprResult(Integer.valueOf(Integer.parseInt(idx > 0 ? decConstant.substring(0, idx):"0")),"Integer",
              new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(31).setScaling(0).calculateStorage());
        } else if ("Short".equals(targetType.getJavaType())) {
          return new GenerationA.ExprResult(Short.valueOf(Short.parseShort(idx > 0 ? decConstant.substring(0, idx):"0")),"Short",
              new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(15).setScaling(0).calculateStorage());
        } else if ("Long".equals(targetType.getJavaType())) {
          return new GenerationA.ExprResult(Long.valueOf(Long.parseLong(idx > 0 ? decConstant.substring(0, idx):"0")),"Long",
              new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(63).setScaling(0).calculateStorage());
        } else if ("Byte".equals(targetType.getJavaType())) {
          // A Byte target yields an Integer object labelled Byte with 7 binary digits.
          return new GenerationA.ExprResult(Integer.valueOf(Integer.parseInt(idx > 0 ? decConstant.substring(0, idx):"0")),"Byte",
              new Attributes().addAttribute("FIXED").addAttribute("BIN").setDigits(7).setScaling(0).calculateStorage());
        } // if no recognized type fall through to FIXED DEC
      }
      // Any other target, or none, gives a folded BigDecimal with the literal's own precision and
      // scale.
      return new GenerationA.ExprResult(new BigDecimal(decConstant, new MathContext(dig)).setScale(scl, CodeBlock.RoundingMode),"java.math.BigDecimal",
          new Attributes().addAttribute("FIXED").addAttribute("DECIMAL").setDigits(dig).setScaling(scl).calculateStorage());
    } else if (ctx.floatConstant() != null) {
      visit(ctx.floatConstant());
      String floatConstant = ctx.floatConstant().getText();
      // Float-typed targets get a float cast; everything else gets double text. If there is a
      // target, its Java type is recorded even when the text builds a Double.
      if (targetType != null && targetType.getJavaType() != null && targetType.getJavaType().startsWith("Float")) {
        return new GenerationA.ExprResult(targetType.getJavaType()+".valueOf((float) "+floatConstant+")",targetType.getJavaType(),
            new Attributes().addAttribute("FLOAT").addAttribute("BIN(32)").calculateStorage());
      } else {
        return new GenerationA.ExprResult("Double.valueOf((double) "+floatConstant+")",targetType == null ? "Double" : targetType.getJavaType(),
            new Attributes().addAttribute("FLOAT").addAttribute("BIN(64)").calculateStorage());
      }
    } else if (ctx.bitConstant() != null) {
      String bits = (String)visit(ctx.bitConstant());
      // Single-bit literals, matched in either case of B, become Boolean constants, and the empty
      // bit string counts as false.
      if (bits.equalsIgnoreCase("'1'B")) return new GenerationA.ExprResult(Boolean.TRUE,"Boolean",
          new Attributes().addAttribute("BIT").setDigits(1).calculateStorage());
      else if (bits.equalsIgnoreCase("'0'B") || bits.equalsIgnoreCase("''B")) return new GenerationA.ExprResult(Boolean.FALSE,"Boolean",
          new Attributes().addAttribute("BIT").setDigits(1).calculateStorage());
      else {
        // Removing the leading quote and the trailing "'B" leaves only the digits, with spaces and
        // underscores dropped.
        bits = bits.substring(1, bits.length() - 2).replace(" ", "").replace("_", "");
        int l = bits.length();
        BitSet bs = new BitSet(l);
        for(int i=0;i<l;i++) {
          // The leftmost character is the highest index: '110'B sets bits 2 and 1, value 6.
          if (bits.charAt(i) == '1') bs.set(l - i - 1);
        }
        return new GenerationA.ExprResult(bs,"java.util.BitSet",
          new Attributes().addAttribute("BIT").setDigits(bits.length()).calculateStorage());
      }
    } else if (ctx.hexConstant() != null) {
      // The hex visitor returns upper-cased digits without quotes or suffix, so only 0-9 and A-F
      // are expected here.
      String normalizedHexConstant = (String)visit(ctx.hexConstant());
      int len = normalizedHexConstant.length();
      if (len <= 16) {
        long hex = 0;
        for(int i=0;i<len;i++) {
          char ch = normalizedHexConstant.charAt(i);
          if (ch >= '0' && ch <= '9')
            hex = 16L * hex + (long)(normalizedHexConstant.charAt(i) - '0');
          else
            hex = 16L * hex + (long)(normalizedHexConstant.charAt(i) - 'A' + 10);
        }
        // Up to 8 digits are narrowed to int and up to 16 stay long; a full width wraps to
        // negative, so FFFFFFFF gives Integer -1.
        if (len <= 8) {
          return new GenerationA.ExprResult((int)hex,"Integer",
              new Attributes().addAttribute("FIXED").addAttribute("BIN(31)").setJavaType("Integer"));
        } else {
          return new GenerationA.ExprResult(hex,"Long",
              new Attributes().addAttribute("FIXED").addAttribute("BIN(63)").setJavaType("Long"));
        }
      } else {
        // More than 16 digits are parsed as a positive BigInteger.
        return new GenerationA.ExprResult(new BigInteger(normalizedHexConstant, 16),"java.math.BigInteger",
            new Attributes().addAttribute("FIXED").addAttribute("BIN("+(len * 8)+")").setJavaType("java.math.BigInteger"));
      }
    } else if (ctx.hexBitConstant() != null) {
      // Hex bit and graphic constants are reported and then fall through to the placeholder
      // result.
      ErrorHandler.Error(8,ctx.hexBitConstant().getStart(),366,ctx.hexBitConstant().getText());
    } else if (ctx.graphicConstant() != null) {
      ErrorHandler.Error(8,ctx.graphicConstant().getStart(),366,ctx.graphicConstant().getText());
    }
    // Placeholder String result that lets generation continue after an error.
    return new GenerationA.ExprResult("'I don\'\'t know'", "String");
  }

  @Override
  public Object visitQuotedString(PLI.QuotedStringContext ctx) {
    String strConst;
    if(ctx.SQUOTEDSTRING() != null) {
        strConst = ctx.SQUOTEDSTRING().getText();
        // The enclosing quotes are removed and doubled quotes undoubled, so 'it''s' becomes it's.
        // CRLF is removed before LF so that no lone carriage return is left; tabs become four
        // spaces.
        strConst = strConst.substring(1, strConst.length() - 1).replace("\'\'", "\'").replace("\r\n", "").replace("\n", "").replace("\t", "    ");
    } else {
        strConst = ctx.DQUOTEDSTRING().getText();
        strConst = strConst.substring(1, strConst.length() - 1).replace("\"\"", "\"").replace("\r\n", "").replace("\n", "").replace("\t", "    ");
    }
    return strConst;
  }

  @Override
  public Object visitRepeatedStringConstant(PLI.RepeatedStringConstantContext ctx) {
    // A null string yields an empty string, which the caller skips.
    String strConst = (String)visit(ctx.quotedString());
    if(strConst == null) return "";
    StringBuilder sb = new StringBuilder(strConst);
    if (ctx.NUMBER() != null) {
      // The repeat factor gives that many copies in total: (3)'ab' gives ababab, and a factor of 0
      // or 1 keeps one copy.
      int i = Integer.parseInt(ctx.NUMBER().getText());
      for(int j=1;j<i;j++) sb.append(strConst); 
    }
    // Backslashes must be escaped before quotes, otherwise the backslashes added for quotes would
    // be doubled again.
    if (sb.indexOf("\\") >= 0) sb = new StringBuilder(sb.toString().replace("\\","\\\\")); // escape backslashes first
    if (sb.indexOf("\"") >= 0) sb = new StringBuilder(sb.toString().replace("\"","\\\"")); // escape embedded quotes before adding the enclosing ones
    // The result is a complete Java string literal, quotes included.
    sb.insert(0,'"');
    sb.append('"');
    return sb.toString();
  }

  @Override
  public Object visitStringConstant(PLI.StringConstantContext ctx) {
    StringBuilder sb = new StringBuilder();
    // Pieces are joined into one Java concatenation, "a" + "b", with no leading plus on the first
    // piece.
    for( PLI.RepeatedStringConstantContext strctx:ctx.repeatedStringConstant()) {
      String strConst = (String)visit(strctx);
      if(strConst != null) {
        if (sb.length() == 0)
          sb.append(strConst);
        else
          sb.append(" + "+strConst);
      }
    }
    return sb.toString();
  }

  @Override
  public Object visitBinaryConstant(PLI.BinaryConstantContext ctx) {
    String strConst = ctx.BINARYCONSTANT().getText();
    // The final suffix character is dropped, so "1011B" gives "1011"; quoted forms also lose their
    // quotes.
    strConst = strConst.substring(0, strConst.length() - 1);
    char quote = strConst.charAt(0);
    if (quote == '\'' || quote == '\"') strConst = strConst.substring(1, strConst.length() - 1);
    StringBuilder sb = new StringBuilder(strConst);
    if (ctx.NUMBER() != null) {
      int i = Integer.parseInt(ctx.NUMBER().getText());
      // A repeat factor is applied only to whole binary literals; with a point it is reported and
      // one copy is kept.
      if (strConst.indexOf('.') < 0) {
        for(int j=1;j<i;j++) sb.append(strConst); 
      } else ErrorHandler.Error(8,ctx.getStart(), 246,ctx.BINARYCONSTANT().getText());
    }
    return sb.toString();
  }

  @Override
  public Object visitBitConstant(PLI.BitConstantContext ctx) {
    String strConst = ctx.BITCONSTANT().getText();
    // Removing the leading quote and the trailing two characters leaves the digits: '10'B gives
    // 10.
    strConst = strConst.substring(1, strConst.length() - 2);
    StringBuilder sb = new StringBuilder(strConst);
    if (ctx.NUMBER() != null) {
      int i = Integer.parseInt(ctx.NUMBER().getText());
      for(int j=1;j<i;j++) sb.append(strConst); 
    }
    // The repeated digits are rewrapped as '...'B with an upper-case B, which the bit-constant
    // checks rely on.
    sb.insert(0,'\'');
    sb.append("'B");
    return sb.toString();
  }

  @Override
  public Object visitIntegerConstant(PLI.IntegerConstantContext ctx) {
    // A single number is the literal itself. With two, the first is a repeat count for the second,
    // so 3 and 12 give 121212.
    if (ctx.NUMBER().size() == 1)
      return ctx.NUMBER(0).getText();
    else {
      int multiplier = Integer.parseInt(ctx.NUMBER(0).getText());
      String strConst = ctx.NUMBER(1).getText();
      StringBuilder sb = new StringBuilder(strConst);
      for(int j=1;j<multiplier;j++) sb.append(strConst); 
      return sb.toString();
    }
  }

  @Override
  public Object visitHexBitConstant(PLI.HexBitConstantContext ctx) {
    String strConst = ctx.HEXBITCONSTANT().getText();
    // Hex bit literals are unwrapped and repeated like bit literals and rewrapped as '...'X.
    strConst = strConst.substring(1, strConst.length() - 2);
    StringBuilder sb = new StringBuilder(strConst);
    if (ctx.NUMBER() != null) {
      int i = Integer.parseInt(ctx.NUMBER().getText());
      for(int j=1;j<i;j++) sb.append(strConst); 
    }
    sb.insert(0,'\'');
    sb.append("'X");
    return sb.toString();
  }

  @Override
  public Object visitGraphicConstant(PLI.GraphicConstantContext ctx) {
    return (String)visit(ctx.stringConstant());
  }

  @Override
  public Object visitHexConstant(PLI.HexConstantContext ctx) {
    // Upper-casing lets the digit decoding handle only A-F and makes the suffix test
    // case-insensitive.
    String strConst = ctx.HEXCONSTANT().getText().toUpperCase();
    // A final U or N means a two-letter suffix after the closing quote, so three characters are
    // cut instead of two: 'ff'x gives FF.
    if (strConst.charAt(strConst.length()-1) == 'U' || strConst.charAt(strConst.length()-1) == 'N') {
      strConst = strConst.substring(1, strConst.length() - 3);
    } else
      strConst = strConst.substring(1, strConst.length() - 2);
    if (ctx.NUMBER() != null) {
      StringBuilder sb = new StringBuilder(strConst);
      int i = Integer.parseInt(ctx.NUMBER().getText());
      for(int j=1;j<i;j++) sb.append(strConst); 
      return sb.toString();
    }
    return strConst;
  }

  @Override
  public Object visitLhsReference(PLI.LhsReferenceContext ctx) {
    // A pseudovariable target is passed on as is; a reference becomes an ExprResult holding the
    // Reference object itself rather than its text, unlike in expression0.
    if(ctx.pseudoVariable() != null)
      return visit(ctx.pseudoVariable());
      else if(ctx.reference() != null) {
        GenerationA.Reference rf = (GenerationA.Reference)visit(ctx.reference());
        if(rf != null) {
          return new GenerationA.ExprResult(rf, rf.type(), rf.attributes(), rf.lastSymbol(), rf.pliName());
        }
      }    
    return null;
  }

  @Override
  public  Object visitSimpleReference(PLI.SimpleReferenceContext ctx) {
    Symbol identifier = null;
    // Declared symbols are looked up first, so a declaration with a builtin's name takes
    // precedence over the builtin.
    identifier = Symbol.Lookup(ctx.identifier().getText());
    if(identifier != null) {
      return new GenerationA.Reference().add(identifier);
    } else {
      identifier = Builtin.Lookup(ctx.identifier().getText(),false);
      if(identifier != null) {
        return new GenerationA.Reference().add(identifier);
      }
    }
    // Reached only when neither lookup finds the name.
    ErrorHandler.Error(8,ctx.getStart(),212,ctx.identifier().getText());
    return null;
  }

  @Override
  public Object visitReference(PLI.ReferenceContext ctx) {
    Symbol identifier = null;
    // The left part of a qualified or subscripted reference is built first; each alternative below
    // extends or replaces it.
    GenerationA.Reference reference = (GenerationA.Reference)maybeVisit(ctx.reference());
    if(ctx.MINUSGT() != null || ctx.EQUALGT() != null) 
    {
      // -> indicates based variable qualifies it
      // => indicates instance pointer qualifies it
      identifier= Symbol.Lookup(ctx.identifier().getText());
      // An instance-pointer qualifier may only name an entry declared with the JAVA option.
      if (reference.attributes().isInstancePointer()) {
        if (identifier == null || !identifier.getAttributes().isEntry()
            || !identifier.getAttributes().hasOption("JAVA")) {
          ErrorHandler.Error(8, ctx.getStart(), 452, reference.pliName());
          return null;
        }
        reference.add(identifier);
      } else {   // walk up to the nearest based symbol
        // Otherwise the named member is replaced by its nearest based ancestor; if there is none
        // the qualification is reported.
        for (;identifier != null && !identifier.isBased(); identifier = identifier.getParent());
        if (identifier == null) {
          ErrorHandler.Error(8,ctx.getStart(),358,reference.pliName(),ctx.identifier().getText());
          return null;
        } else {
          if (identifier.isBased()) {
            // add returns null when the reference cannot take this symbol.
            if(reference.add(identifier) == null) {
              ErrorHandler.Error(8,ctx.getStart(),358,reference.pliName(),identifier.pliName());
              return null;
            }
          } else {
            ErrorHandler.Error(8,ctx.getStart(),358,reference.pliName(),identifier.pliName());
            return null;
          }
        }
      }
    } else if(ctx.builtinFunction() != null) {
       reference = (GenerationA.Reference)visit(ctx.builtinFunction());
    } else if (ctx.LPAREN() != null) {
      // if reference is null, we've already erred 
      if (reference != null) {
        Attributes saveTargetType = targetType;
        int sz = ctx.arrayExpression().size();
        // Calls to procedures and entries are recorded on the current procedure.
        if (reference.lastSymbol().getAttributes().isProcedure() || reference.lastSymbol().getAttributes().isEntry()) {
          Symbol.CurrentProc().using(reference.lastSymbol());
        }
        // For a generic entry the arguments are first evaluated without a target, only to choose
        // the alternative by their attributes; the chosen entry then replaces the reference.
        if(reference.lastSymbol().getAttributes().isGeneric()) {
          targetType = null;
          List<GenerationA.ExprResult> actualParmERs = new LinkedList<GenerationA.ExprResult>();
          for (int j=0; j < sz; j++) {
            actualParmERs.add( (GenerationA.ExprResult)visit(ctx.arrayExpression(j)) );
          }
          String entryNameMatch = matchGenericAttributes( (List<Attributes>)reference.lastSymbol().getAttributes().getList(), actualParmERs);
          if(entryNameMatch == null) {
            ErrorHandler.Error(8,ctx.getStart(),391,reference.pliName());
            return null;
          }
          Symbol entrySym = Symbol.Lookup(entryNameMatch);
          if (entrySym == null) {
            ErrorHandler.Error(8,ctx.getStart(),392,entryNameMatch,reference.pliName());
            return null;
          }
          reference = new GenerationA.Reference();
          reference.add(entrySym);
        }
        // Only functions have an iterator of formal parameters, which supply each argument's
        // target type in order.
        Iterator<?> iter = null;
        Symbol refSym = reference.lastSymbol();
        Attributes refAttr = refSym.getAttributes();
        if (refAttr.isFunction()) {
          iter = refSym.getParameters().iterator();
        }
        try {
          // Each argument gets a target: the matching formal parameter while any remain, none for
          // further arguments of an entry, and otherwise FIXED BIN(31) Integer, as used for array
          // subscripts.
          for (int j=0; j < sz; j++) {
            if (iter != null && iter.hasNext()) {
              Object obj = iter.next();
              targetType = ((Symbol)obj).getAttributes();
            } else if (refAttr.isEntry()) {
              targetType = null;
            } else {
              targetType = new Attributes();
              targetType.addAttribute("FIXED").addAttribute("BIN(31)").setJavaType("Integer").setPrimitive();
            }
            GenerationA.ExprResult er = (GenerationA.ExprResult)visit(ctx.arrayExpression(j));          
            if (er == null) return null;
            // add returns null when there are more arguments than the reference accepts.
            if(reference.add(er) == null) {
              if (refAttr.isEntry()) {
                // The UNDECLAREDPARMS marker makes the warning appear once per attribute set;
                // later calls pass silently.
                if (refAttr.getMisc("UNDECLAREDPARMS") == null) {
                  refAttr.addMisc("UNDECLAREDPARMS","WARNING");
                  ErrorHandler.Error(4,ctx.getStart(),394,refSym.pliName());
                } // else do nothing
              } else {
                ErrorHandler.Error(8,ctx.getStart(),363,reference.pliName());
                return null;
              }
            }
          }
        } finally {
          // The caller's target is restored whether the loop finishes, returns early or throws.
          targetType = saveTargetType;
        }
      }
    } else if(ctx.DOT() != null) {
      if(reference != null) {
        String id = (String)visit(ctx.identifier());
        // In upper-case mode the member name is upper-cased before the lookup among the
        // structure's children.
        if(EPLICompiler.is(EPLICompiler.MODES.UPPERCASE)) id = id.toUpperCase();
        identifier = reference.lastSymbol().lookupWithinChildren(id, true);
        if(identifier == null) {
          ErrorHandler.Error(8,ctx.getStart(),361, reference.pliName(), ctx.identifier().getText());
          return null;
        }
        if(reference.add(identifier) == null) {
          ErrorHandler.Error(8,ctx.getStart(),361, reference.pliName(), ctx.identifier().getText());
          return null;
        }
      }
    } else if(ctx.simpleReference() != null) {
      reference = (GenerationA.Reference)visit(ctx.simpleReference());
    } else {
      // Any other form of reference is not expected by this visitor.
      EPLI.Assert(false);
    }
    return reference;
  }
  /**
   * Returns the name of the first generic alternative whose WHEN attributes accept the actual
   * arguments, or null if none does. The alternatives are tried in their declared order, so an
   * alternative without a WHEN list shadows all later ones.
   */
  protected String matchGenericAttributes(List<Attributes> genericEntryList, List<GenerationA.ExprResult> actualParmERs) {
    l1: for(Attributes oneGenericEntry:genericEntryList) {
      List<Attributes> formalWhenParmAttrs = (List<Attributes>)(oneGenericEntry.getList());
      if (formalWhenParmAttrs == null) { // an entry without a WHEN clause matches anything
        return oneGenericEntry.getBasedOn().toString();
      }
      // An alternative with fewer formals than actual arguments cannot match.
      if (actualParmERs.size() <= formalWhenParmAttrs.size()) {
        Iterator<Attributes> formalIter = formalWhenParmAttrs.iterator();
        Iterator<GenerationA.ExprResult> actualIter = actualParmERs.iterator();
        while(actualIter.hasNext() && formalIter.hasNext()) {
          GenerationA.ExprResult actualER = actualIter.next();
          Attributes formalAttr = formalIter.next();
          // Each actual's attributes must contain the formal's, and the first mismatch moves on to
          // the next alternative.
          if(!actualER.attr.contains(formalAttr)) continue l1;
        }
        // Formals beyond the arguments must all be OPTIONAL. Example: with formals FIXED and CHAR,
        // a single FIXED argument matches only if CHAR is optional.
        while (formalIter.hasNext()) {
          Attributes formalAttr = formalIter.next();
          if(!formalAttr.isOptional()) continue l1;  // if actual parms exhausted, try the next
        }
        return oneGenericEntry.getBasedOn().toString();
      }
    }
    return null; // couldn't find generic
  }


  @Override
  public Object visitArrayExpression(PLI.ArrayExpressionContext ctx) {
    // An asterisk subscript has no expression and becomes Integer 0 marked ALL.
    if (ctx.expression() != null) return visit(ctx.expression());
    return new GenerationA.ExprResult(Integer.valueOf(0),"Integer",
        new Attributes().addAttribute("ALL"));  // * expression
  }

  @Override
  public Object visitIdentifier(PLI.IdentifierContext ctx) {
    // The child is visited for its side effects; the identifier's own text is returned either way.
    if (ctx.ID() != null) {
         visit(ctx.ID());
    } else if (ctx.keywords() != null) {
           visit(ctx.keywords());
    }
    return ctx.getText();
  }

}
