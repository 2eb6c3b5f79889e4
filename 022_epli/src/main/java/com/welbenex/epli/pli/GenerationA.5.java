package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;
import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

//////////////////////////////////////////////////////////////////////////
// Class GenerationA
//
// Description
//  Generates Java code via the Generation classes.
//
//////////////////////////////////////////////////////////////////////////
public class GenerationA extends PLIBaseVisitor<Object> {

  //////////////////////////////////////////////////////////////////////////
  // protected int procDepth
  // Procedure depth.
  //////////////////////////////////////////////////////////////////////////
  protected int procDepth = 0;

  //////////////////////////////////////////////////////////////////////////
  // private void generateGroupMethods(Symbol aVariable)
  //
  // Description
  // Writes the GROUP implicitly defined accessors for encapsulation.
  //
  // Parameters
  // aVariable symbol
  //////////////////////////////////////////////////////////////////////////
  private void generateGroupMethods(Symbol aVariable) {
    // Shared by the INITIAL loop below.
    int i;
    // attr is reassigned to each child's attributes in the loops below, so it refers to the group
    // only until then.
    Attributes attr = aVariable.getAttributes();

    EPLI.Assert(aVariable.isGroup(), "must be a group to gen con/get/set");
    // ENCAPSULATION turns on both setters and getters. GETTERS and SETTERS each turn on only their
    // own kind.
    boolean encapsulation = EPLICompiler.is(EPLICompiler.MODES.STYLE, "ENCAPSULATION");
    boolean getters = EPLICompiler.is(EPLICompiler.MODES.STYLE, "GETTERS");
    boolean setters = EPLICompiler.is(EPLICompiler.MODES.STYLE, "SETTERS");
    boolean constructors = EPLICompiler.is(EPLICompiler.MODES.STYLE, "CONSTRUCTORS");

    // default constructor
    String methodName = aVariable.className();
    if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
      generate("%n%n/**%n * %1$s(%2$s %3$s) - default constructor %2$s%n */", methodName, "", "");
    }
    generate("%npublic %1$s() {", methodName);
    {
      // initialize STRUCTURE members
      for (Symbol member : aVariable.getChildren()) {
        Attributes memberAttr = member.getAttributes();
        // Every member is first given its declared initial value. Array members of group type then
        // get the element-wise pass below.
        generate("%n%1$s = %2$s;", member.fieldName(), CodeBlock.InitialValue(memberAttr, false, member.pliName()));

        if (memberAttr.isArray()) {           // is an array
          if (memberAttr.isGroup()) {         // is of type group
            for (Symbol memberMember : member.getChildren()) {
              Attributes memberMemberAttr = memberMember.getAttributes();
              // The i-th INITIAL value of a scalar sub-member goes to array element i, converted
              // from CHAR. With three values, elements 0, 1 and 2 are assigned.
              if (!memberMemberAttr.isArray() &&        // but not an array,
                  memberMemberAttr.getInitialCount() > 0)   // and have INITIAL
                for (i = 0; i < memberMemberAttr.getInitialCount(); i++) {
                  // generate the initialization code for each one
                  generate("%n%1$s = %2$s;",
                      member.fieldName() + ".getAbsolute(" + i + ")." + memberMember.fieldName(),
                      convertObjFromTo(memberMemberAttr.getInitial(i),
                          new Attributes().addAttribute("CHAR"), memberMemberAttr));
                }
            }
          }
        }

      }
    }
    generate("%n} // of %1$s", methodName);

    // check if we need a copy constructor
    if (constructors || aVariable.getAttributes().getMisc("NEEDCOPYCONSTRUCTOR") != null) {
      // copy constructor
      methodName = aVariable.className();
      if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC))
        generate("%n%n/**%n * %1$s(%2$s %3$s) - copy constructor for %2$s%n * @param %3$s - new values for structure %2$s%n */",
            methodName, attr.getFullType(), "cpy");
      generate("%npublic %1$s(%2$s %3$s) {", methodName, methodName, "cpy");
      {
        for (Symbol aChild : aVariable.getChildren()) {
          attr = aChild.getAttributes();
          // Array and group children are rebuilt through their own copy constructors. Only scalar
          // children are assigned directly.
          if (attr.isArray())   // is an array
            generate("%n%1$s = new %2$s(%3$s);", "this." + aChild.fieldName(), attr.getFullType(), "cpy." + aChild.fieldName());
          else if (attr.isGroup())    // is of type group
            generate("%n%1$s = new %2$s(%3$s);", "this." + aChild.fieldName(), aChild.className(), "cpy." + aChild.fieldName());
          else
            generate("%n%1$s = %2$s;", "this." + aChild.fieldName(), "cpy." + aChild.fieldName());
        }
      }
      generate("%n} // of %1$s", methodName);
    }

    // set/get per STRUCTURE member
    if (encapsulation || getters || setters) {
      for (Symbol aChild : aVariable.getChildren()) {
        if (encapsulation || setters) {
          methodName = "set" + aChild.className();
          if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC))
            generate("%n%n/**%n * %1$s(%2$s %3$s) - set field %3$s to a new value%n * @param %3$s - new value for field %3$s%n */",
                methodName, aChild.getAttributes().getFullType(), aChild.fieldName());
          attr = aChild.getAttributes();
          generate("%npublic %1$s %2$s(%3$s %4$s) {", "void", methodName, attr.getFullType(), aChild.fieldName());
          generate("%n%1$s = %2$s;", "this." + aChild.fieldName(), aChild.fieldName());
          generate("%n} // of %1$s", methodName);
        }

        if (encapsulation || getters) {
          methodName = "get" + aChild.className();
          if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC))
            generate("%n%n/**%n * %1$s() - get field %3$s%n * @return %2$s field %3$s%n */",
                methodName, aChild.getAttributes().getFullType(), aChild.fieldName());
          attr = aChild.getAttributes();
          generate("%npublic %1$s %2$s() {", attr.getFullType(), methodName);
          generate("%nreturn %1$s;", aChild.fieldName());
          generate("%n} // of %1$s", methodName);
        }

      }
    }

  }

  //////////////////////////////////////////////////////////////////////////
  // protected List<Symbol> findInternalProcs(Symbol within)
  //
  // Description
  // Finds internal procedures and functions.
  //
  // Parameters
  // within block symbol
  //
  // Returns
  // List of procedures and funtions.
  //////////////////////////////////////////////////////////////////////////
  protected List<Symbol> findInternalProcs(Symbol within) {

    // With no children the result is null, not an empty list, so callers must check for both.
    if (within.getChildren() == null) return null;
    LinkedList<Symbol> internalProcs = new LinkedList<>();

    for (Symbol aChild : within.getChildren()) {
      Attributes attr = aChild.getAttributes();
      if ((attr.isProcedure() || attr.isFunction()) &&            // procedures and functions
          !attr.isBuiltin() &&                                    // not built in stuff
          !attr.hasOption("JAVA") &&                              // or JAVA languages
          !attr.hasOption("COBOL")) {                             // or COBOL languages
        internalProcs.add(aChild);
      } else if (attr.isBeginBlock()) {   // find procs in begin blocks
        List<Symbol> withinBeginBlock = findInternalProcs(aChild);
        if (withinBeginBlock != null) internalProcs.addAll(withinBeginBlock);
      }
    }
    return internalProcs;
  }

  //////////////////////////////////////////////////////////////////////////
  // protected void generateInternalProcs(Symbol within)
  //
  // Description
  // Generate source code for internal procedures.
  //
  // Parameters
  // within block symbol
  //////////////////////////////////////////////////////////////////////////
  protected void generateInternalProcs(Symbol within) {

    List<Symbol> internalProcs = findInternalProcs(within);
    if (internalProcs != null && internalProcs.size() > 0) {
      String intClassName = "Int" + within.className();
      String intVarName = "int" + within.className();

      if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
        generate("%n");
        generate("%n/**%n * %1$s%n */", "Internal Procs of " + within.className());
      }
      ErrorHandler.SourcePush();
      generate("%nclass %1$s {", intClassName);

      // Pass 5 declares the block's variables inside the internal class before the procedures that
      // use them. Pass 6 at the end runs whether or not there are internal procedures.
      generateVariables(within, 5);

      for (Symbol intProc : internalProcs) {
        ParserRuleContext intctx = EPLIPhase1.ProcContext.get(intProc);
        if (intctx != null) {
          int saveProcDepth = procDepth;
          // Each internal procedure is generated as a top-level member of the internal class. The
          // caller's depth is restored afterwards.
          procDepth = 0;
          // The enclosing block reaches these procedures through the int-prefixed instance
          // declared after the class.
          intProc.getAttributes().addAttribute("PUBLIC"); // always public
          ErrorHandler.RepositionListing(intctx.getStart());
          if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) generate("%n");
          ParserRuleContext intProcCtx = EPLIPhase1.ProcContext.get(intProc);
          if (intProcCtx != null) {
            // The offset is the declared line minus the context's start line, so listing lines map
            // back to the declaration's file and line.
            ErrorHandler.SourceOverride(intProc.getDclLocFileName(), intProc.getDclLocLineNumber() - intProcCtx.getStart().getLine());
            maybeVisit(EPLIPhase1.ProcContext.get(intProc));
          }
          // Procedures without a recorded context are skipped and never marked generated.
          intProc.setGenerated();
          if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) generate("%n");
          ErrorHandler.RepositionListing(null);
          procDepth = saveProcDepth;
        }
      }
      // This pops what SourcePush pushed above, and must stay paired with it.
      ErrorHandler.SourcePop();

      generate("%n} // of %1$s", intClassName);
      generate("%n%1$s %2$s = new %1$s();", intClassName, intVarName);
      if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) generate("%n");
    }

    // second variables pass for the block, after any internal procs
    generateVariables(within, 6);
  }

  private static final String[] SimplifyStarts = {"EPLIConversion.toVarChar(", "EPLIConversion.toFixedChar(",
      "Integer.valueOf(Integer.valueOf(",
      "Long.valueOf(Long.valueOf(", "Short.valueOf(Short.valueOf(",
      "Byte.valueOf(Byte.valueOf(", "Double.valueOf(Double.valueOf(",
      "Float.valueOf(Float.valueOf("};
  private static final String[] SimplifyEnds =
      {",0)", ",0)", ".intValue())", ".longValue())", ".shortValue())",
          ".byteValue())", ".doubleValue())", ".floatValue())"};
  /**
   * The three Simplify tables are parallel: entry i of SimplifyStarts and SimplifyEnds pairs with
   * SimplifySubstrs[i], whose two numbers are the characters cut from the front and the back. For
   * example, {16, 12} are the lengths of "Integer.valueOf(" and ".intValue())", so
   * "Integer.valueOf(Integer.valueOf(x).intValue())" becomes "Integer.valueOf(x)". Changing a
   * prefix or suffix means changing its lengths too.
   */
  private static final int[][] SimplifySubstrs =
      {{25, 3}, {27, 3}, {16, 12}, {13, 13}, {14, 14}, {13, 13}, {15, 15}, {14, 14}};

  //////////////////////////////////////////////////////////////////////////
  // protected static String simplify(String inStr)
  //
  // Description
  // Get rid of bogus expressions previous phases may or may not kicked back for now.
  //
  // Parameters
  // inStr input expression
  //
  // Returns
  // beautified expression
  //////////////////////////////////////////////////////////////////////////
  protected static String simplify(String inStr) {

    // Only the text's start and end are tested, and the first matching pair wins. Input that
    // matches no pair is returned unchanged.
    for (int i = 0; i < SimplifyStarts.length; i++) {
      if (inStr.startsWith(SimplifyStarts[i]) && inStr.endsWith(SimplifyEnds[i])) {
        // "EPLIConversion.toVarChar(s,0)" cuts 25 from the front and 3 from the back, leaving "s".
        return inStr.substring(SimplifySubstrs[i][0], inStr.length() - SimplifySubstrs[i][1]);
      }
    }

    return inStr;
  }

  // implicit cast table
  private static final String[] ConversionTypes = new String[]{
      "Byte",
      "Short",
      "Integer",
      "Long",
      "Float",
      "Double",
      "Boolean",
      "FixedBin",
      "java.math.BigDecimal",
      "java.math.BigInteger",
      "java.util.BitSet",
      "String",
      "Picture",
      "Complex",
      "Area",
      "Offset",
      "Pointer",
      "Group"
  };

  // types in table format, indexed by the ConversionTypes indexes above
  private static final int[][] ConversionTable = new int[][]{
      //BY  SH   IN  LG  FL  DB  BL  FB  BI  BG  B&  ST  PI  CM  AR  OF  PT  GP
      {0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 11, 12, 13, 14, 15, 16, 17},        // 0 byte
      {0, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 11, 12, 13, 14, 15, 16, 17},        // 1 short
      {0, 1, 2, 2, 2, 2, 6, 2, 2, 2, 2, 11, 12, 13, 14, 15, 16, 17},        // 2 int
      {0, 1, 2, 3, 3, 3, 6, 3, 3, 3, 3, 11, 12, 13, 14, 15, 16, 17},        // 3 long
      {0, 1, 2, 3, 4, 4, 6, 7, 8, 9, 4, 11, 12, 13, 14, 15, 16, 17},        // 4 float
      {0, 1, 2, 3, 4, 5, 6, 5, 8, 5, 5, 11, 12, 13, 14, 15, 16, 17},        // 5 double
      {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 11, 12, 13, 14, 15, 16, 17},        // 6 boolean
      {7, 7, 7, 7, 7, 7, 6, 8, 8, 7, 7, 11, 12, 13, 14, 15, 16, 17},        // 7 fixedbin
      {8, 8, 8, 8, 8, 8, 6, 8, 8, 8, 8, 11, 12, 13, 14, 15, 16, 17},        // 8 bigdecimal
      {9, 9, 9, 9, 9, 9, 6, 9, 9, 9, 9, 11, 12, 13, 14, 15, 16, 17},        // 9 biginteger
      {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 12, 13, 14, 15, 16, 17},  // 10 bitstring
      {11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11}, // 11 string
      {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 11, 12, 13, 14, 15, 16, 17},  // 12 picture
      {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 11, 13, 13, 14, 15, 16, 17},  // 13 complex
      {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 11, 14, 13, 14, 15, 16, 17},  // 14 area
      {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 11, 15, 13, 14, 15, 16, 17},  // 15 offset
      {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 11, 16, 13, 14, 15, 16, 17},  // 16 pointer
      {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 11, 17, 13, 14, 15, 17, 17}}; // 17 group

  //////////////////////////////////////////////////////////////////////////
  // protected String conversionType(String finalType,
  // String op1Type, int op1Scale,
  // String op2Type, int op2Scale)
  //
  // Description
  // This routine computes the correct type for the binary operation intermediate result. The
  // result is the higher type of the two if they are of the same basic type, or the higher type
  // of the handled conversion pairs.
  //
  // Parameters
  // op1Type OP1 type
  // op2Type OP2 type
  //
  // Returns
  // final type
  //////////////////////////////////////////////////////////////////////////
  protected String conversionType(String finalType, String op1Type, int op1Scale, String op2Type, int op2Scale) {
    byte op1, op2;

    // Identical types, or an operand already of the final type, decide the result before the table
    // is used.
    if (op1Type.equals(op2Type)) return op1Type;
    if (op1Type.equals(finalType)) return finalType;
    if (op2Type.equals(finalType)) return finalType;

    // Types are matched by prefix in array order, so a longer type name must not follow a shorter
    // entry it begins with. A full type with a suffix still maps to its base entry.
    for (op1 = 0; op1 < ConversionTypes.length && !op1Type.startsWith(ConversionTypes[op1]); op1++) ;
    for (op2 = 0; op2 < ConversionTypes.length && !op2Type.startsWith(ConversionTypes[op2]); op2++) ;
    // For example, "Long" with "Float" is row 3, column 4, which holds 3 and gives "Long".
    if (op1 < ConversionTypes.length && op2 < ConversionTypes.length) return ConversionTypes[ConversionTable[op1][op2]];
    // Error 310 is reported and null is returned when either type has no prefix in the table.
    ErrorHandler.Error(8, null, 310, op1Type, op2Type);
    return null;
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static Object convertObjFromTo(Object obj,
  // Attributes fromType,
  // Attributes toType)
  //
  // Description
  // Convert an object from its type to another type String values should be delineated by quotes.
  //
  // Parameters
  // obj input object
  // fromType the object from type
  // toType the object to type
  //
  // Returns
  // String conversion
  //////////////////////////////////////////////////////////////////////////
  protected static Object convertObjFromTo(Object obj, Attributes fromType, Attributes toType) {

    if (toType.isGeneric())
      return obj;
    if (toType.isGroup() && fromType.isGroup())
      return obj;

    if (toType.isPrimitive()) {
      try {

        switch (toType.getJavaType()) {
          case "Byte":
            return Utils.toByte(obj);
          case "Short":
            return Utils.toShort(obj);
          case "Integer":
            return Utils.toInteger(obj);
          case "Long":
            return Utils.toLong(obj);
          case "java.math.BigInteger":
            return Utils.toBigInteger(obj);
          case "Float":
            return Utils.toFloat(obj);
          case "Double":
            return Utils.toDouble(obj);
          case "java.math.BigDecimal":
            return Utils.toBigDecimal(obj);
          case "Boolean":
            return Utils.toBoolean(obj);
          case "java.util.BitSet":
            return Utils.toBitSet(obj, toType.getDigits());
          case "String":
            // A non-String value, or an empty String, becomes a quoted literal. A String that
            // already starts with a quote is returned as is. Any other String is treated as an
            // expression and falls through to default, which leads to the generated conversion
            // below.
            if (!(obj instanceof String) || ((String) obj).isEmpty())
              return "\"" + obj.toString() + "\"";
            if (((String) obj).charAt(0) == '"')
              return obj;
          // there was not start quote, means it is probably and expression
          default:
            break;
        }

      } catch (NumberFormatException nfe) {
        // fall thru if we cannot honor the conversion
      }
    }

    // here if want to use generated code to do the conversion

    String ft = fromType.getFullType();
    if (ft == null) ft = fromType.getJavaType();

    // When the attributes carry no type, the type is taken from the runtime class of the value.
    // Values of any other class stop at the assertion.
    if (ft == null) {
      if (obj instanceof Integer) ft = "Integer";
      else if (obj instanceof Short) ft = "Short";
      else if (obj instanceof Long) ft = "Long";
      else if (obj instanceof Byte) ft = "Byte";
      else if (obj instanceof Double) ft = "Double";
      else if (obj instanceof Float) ft = "Float";
      else if (obj instanceof String) ft = "String";
      else if (obj instanceof Boolean) ft = "Boolean";
      else if (obj instanceof BitSet) ft = "java.util.BitSet";
      else if (obj instanceof BigDecimal) ft = "java.math.BigDecimal";
      else if (obj instanceof BigInteger) ft = "java.math.BigInteger";
      else EPLI.Assert(false);
    }

    String tt = toType.getFullType();
    if (tt == null) tt = toType.getJavaType();

    // PEEK TYPE
    if (tt == null && fromType.isControlled() && toType.isControlled()) {
      // this is seen if the java generated name has .peek() which would break reassignment
      int idx = ((String) obj).lastIndexOf(".peek()");
      // The 7 is the length of ".peek()". Only a match after the first character is removed, so
      // "a.peek().b" becomes "a.b". This branch assumes obj is a String.
      if (idx > 0)
        return ((String) obj).substring(0, idx) + ((String) obj).substring(idx + 7);
    }
    // if we need to assign a PLI coded arthimetic like: int x = dcl.varyingChar.length()
    if (fromType.isOrdinalVariable() && toType.isCodedArithmetic() && obj.toString().contains(".value()"))
      return "(" + tt + ".valueOf(" + castTo(tt, null) + obj.toString() + "))";

    // check for contained by
    if (obj instanceof String) {
      // check for containment - ie no conversion needed
      if (fromType.contains(toType)) return obj;
      if (fromType.isCharacter() && toType.isGroup()) return obj;

      // A ".ref()" value of a handle, redefined or by-address type is converted from its plain
      // Java type rather than its full type.
      if ((fromType.isHandlePointer() || fromType.isRedefined() || fromType.isByAddr()) &&
          ((String) obj).endsWith(".ref()")) ft = fromType.getJavaType();

      if (toType.isHandlePointer() || toType.isRedefined() || toType.isByAddr()) tt = toType.getJavaType();

    }

    return convertObjFromTo(obj, ft, tt, false, fromType, toType);
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static Object convertObjFromTo(Object obj,
  // Attributes fromType,
  // Attributes toType,
  // Token token)
  //
  // Description
  // Convert an object from its type to another type.
  //
  // Parameters
  // obj value to convert
  // fromType from type
  // toType to type
  // token source token reference
  //
  // Returns
  // converted type or bogus string if error.
  //////////////////////////////////////////////////////////////////////////
  protected static Object convertObjFromTo(Object obj, Attributes fromType, Attributes toType, Token token) {
    Object conv;

    conv = convertObjFromTo(obj, fromType, toType);
    // A failed conversion still yields a string literal after reporting error 310, so generation
    // can continue.
    if (conv == null) {
      ErrorHandler.Error(8, token, 310, fromType.declareString(), toType.declareString());
      conv = "\"<conversion error>\"";
    }
    return conv;
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static Object convertObjFromToPrimitive(Object obj,
  // String fromType,
  // String toType)
  //
  // Description
  // Convert an object from its type to another type to primitive
  //
  // Parameters
  // obj object to convert
  // fromType from type
  // toType to type
  //
  // Returns
  // object converted
  //////////////////////////////////////////////////////////////////////////
  protected static Object convertObjFromToPrimitive(Object obj, String fromType, String toType) {
    return convertObjFromTo(obj, fromType, toType, true, null, null);
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static Object convertObjFromTo(Object obj,
  // String fromType,
  // String toType)
  //
  // Description
  // Convert an object from its type to another type.
  //
  // Parameters
  // obj object to convert
  // fromType from type
  // toType to type
  //
  // Returns
  // object converted
  //////////////////////////////////////////////////////////////////////////
  protected static Object convertObjFromTo(Object obj, String fromType, String toType) {
    return convertObjFromTo(obj, fromType, toType, false, null, null);
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static String convertObjFromToStr(Object obj, String fromType, String toType)
  //
  // Description
  // Convert an object from its type to another type as a source string.
  //
  // Parameters
  // obj object to convert
  // fromType from type
  // toType to type
  //
  // Returns
  // the obj as a string
  //////////////////////////////////////////////////////////////////////////
  protected static String convertObjFromToStr(Object obj, String fromType, String toType) {
    // if from == to return variable as a string
    if (fromType.equals(toType)) {
      if ("java.util.BitSet".equals(fromType) && obj instanceof BitSet) {
        // The words are written back as source: each long carries an "L" suffix so values beyond
        // int range still compile. An empty set is written as a single 0L word, giving an
        // all-clear set.
        long[] longArray = ((BitSet) obj).toLongArray();
        if (longArray.length == 0)
          return "java.util.BitSet.valueOf(new long[] {0L})";
        StringBuilder sb = new StringBuilder();
        sb.append("java.util.BitSet.valueOf(new long[] {");
        for (int i = 0; i < longArray.length; i++) {
          sb.append(longArray[i]);
          sb.append("L");
          if (i + 1 < longArray.length) {
            sb.append(",");
          }
        }
        sb.append("})");
        return sb.toString();
      }
      else
        return obj.toString();
    }
    // else cast to the specified type
    return castTo(toType, convertObjFromTo(obj, fromType, toType, false, null, null).toString());
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static String boxing(Object obj, Attributes attr)
  //
  // Description
  // Boxing wrapper.
  //
  // Parameters
  // obj object
  // attr attribute
  //
  // Returns
  // String based obj
  //////////////////////////////////////////////////////////////////////////
  protected static String boxing(Object obj, Attributes attr) {
    StringBuilder ret = new StringBuilder();

    // Java has data boxing for primitives, this helps with that
    switch (attr.getJavaType()) {
      case "Integer":
      case "Short":
      case "Byte":
      case "Long":
      case "Float":
      case "Double":
      case "Boolean":
        ret.append(attr.getJavaType());
        ret.append(".valueOf(");
        // Primitive wrappers get a cast inside valueOf so the argument matches the wrapper's own
        // type.
        ret.append(castTo(attr.getJavaType(), obj));
        ret.append(")");
        break;
      case "java.math.BigDecimal":
      case "java.math.BigInteger":
        ret.append(attr.getJavaType());
        ret.append(".valueOf(");
        ret.append(obj);
        ret.append(")");
        break;
      case "java.util.BitSet":
        // A BitSet value becomes a literal made of its words. A number is cast to a single long
        // word. An unquoted String is taken as an expression with a toLong() method. Anything else
        // fails the assertion and, if that returns, falls into default.
        if (obj instanceof BitSet) {
          long[] longArray = ((BitSet)obj).toLongArray();
          if (longArray.length == 0)
            return "java.util.BitSet.valueOf(new long[] {0L})";
          ret.append("java.util.BitSet.valueOf(new long[] {");
          for (int i = 0; i < longArray.length; i++) {
            ret.append(longArray[i]);
            ret.append("L");
            if (i + 1 < longArray.length)
              ret.append(",");
          }
          ret.append("})");
          break;
        }
        else if (obj instanceof Integer || obj instanceof Double)
          return "java.util.BitSet.valueOf(new long[] {(long)"+obj.toString() + "})";
        else if (obj instanceof String && obj.toString().charAt(0) != '"')
          return "java.util.BitSet.valueOf(new long[] {"+obj + ".toLong()})";
        else
          EPLI.Assert(false, "boxing(unknown)");
      default:                                         // no boxing required
        ret.append(obj.toString());
        break;
    }

    return ret.toString();
  }

}
