package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLITYPES;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Utils;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;

/**
 * Parse-tree visitor; convertObjFromTo emits the Java source text for PL/I type conversions.
 */
public class GenerationA extends PLIBaseVisitor<Object> {

	/**
	 * Name of the current left-hand side, used when naming generated arrays. It is static, so it
	 * is shared by every instance and must be set before a conversion that uses it.
	 */
	protected static String LHSPLIName;
	
	/**
	 * Kind of an expression's text, used to decide whether it can be emitted directly as a
	 * literal.
	 */
	private enum CONSTANT
	{
		NONCONST,
		FIXEDCONST,
		FLOATCONST,
		BOOLCONST,
		STRINGCONST
	}
	
	/*
	 * Converts a value from one PL/I-mapped Java type to another and produces
	 * the source text for the converted expression.
	 */
	protected static Object convertObjFromTo(Object obj, String fromType, String toType, boolean primitive, Attributes fromAttr, Attributes toAttr)
	{
		// A null target type means no conversion, and obj is returned unchanged.
		if (toType == null) 
		{
			return obj;
		}

		// Missing attributes are replaced by defaults, so later attribute reads need no null
		// checks.
		if (fromAttr == null)
		{
			fromAttr = new Attributes();
		}
		
		if (toAttr == null)
		{
			toAttr = new Attributes();
		}

		if (fromAttr.isGroup() && toAttr.isGroup())
		{
			return obj;
		}

		// A value going to a primitive target is returned as is. Boxed numeric constants going to
		// a boxed numeric type are cast directly.
		if (primitive)
		{
			if (toAttr.isPrimitive())
			{
				return obj;
			}
			else if (("Integer".equals(toType) || "Short".equals(toType) || "Byte".equals(toType) || "Long".equals(toType) || "Double".equals(toType) || "Float".equals(toType))
				&&
				(obj instanceof Integer || obj instanceof Short || obj instanceof Byte || obj instanceof Long || obj instanceof Double || obj instanceof Float))
			{
				return castTo(toType, obj);
			}
		}
		
		// Strips "java.util.Stack<" (16 characters) and the closing '>' so conversion works on the
		// element type; "java.util.Stack<Integer>" becomes "Integer".
		if (toType.startsWith("java.util.Stack<"))
		{
			toType = toType.substring(16,toType.length()-1);
		}
		// fromType must be non-null from here on.
		EPLI.Assert(fromType != null);
		if (fromType.equals(toType)) {
			if (obj instanceof Integer || obj instanceof Long || obj instanceof Short || obj instanceof Byte
					|| obj instanceof Double || obj instanceof Float)
				return toType+".valueOf("+castTo(toType, obj)+")";
			else if (obj instanceof String || obj instanceof Reference) {
				String str = obj.toString();
				// Only a double-quoted literal is sized here, while the code is being generated. A
				// parenthesised expression is sized at run time by the next branch.
				if (str.charAt(0) == '"' && "String".equals(toType) && toAttr.getDigits()>0) {
					StringBuilder sb = new StringBuilder(str.substring(1,str.length()-1));
					int posn = 0;
					int len = 0;
					while (posn<sb.length() && len<toAttr.getDigits()) {

						// A unicode escape is six source characters but one target character.
						if (sb.substring(posn).matches("\\\\u[0-9a-fA-F]{4}.*"))
						{
							posn += 6;
							len++; // Note len increments in the 'if' braces below...
						}
						else if (sb.substring(posn).matches("\\\\[0-7]{3}.*"))
						{
							// A backslash is inserted so Java does not read the digits as an octal
							// escape.
							sb.insert(posn, "\\");
							posn += 4;
							len++;
						}
						else if (sb.substring(posn).startsWith("\"\""))
						{
							posn += 2;
							len++;
						}
						else if (sb.charAt(posn) == '\b' || sb.charAt(posn) == '\t' || sb.charAt(posn) == '\n' || sb.charAt(posn) == '\f' || sb.charAt(posn) == '\r')
						{
							sb.insert(posn, '\\');
							posn += 2;
							len++;
						}
						else if (sb.charAt(posn) == '\\')
						{
							posn += 2;
							len++;
						}
						else
						{
							posn++;
							len++;
						}
					}
					// A longer literal is truncated at the last counted character. A shorter one
					// is blank-padded only for fixed-length targets; VARYING keeps its own length.
					if (posn<sb.length())
					{
						sb.delete(posn, sb.length());
					}
					else if (len < toAttr.getDigits() && !toAttr.isVarying())
					{
						// Left-justifying one blank in a field of width n gives exactly n blanks;
						// n is at least 1 here because len < digits. For CHAR(5) from "ab" this
						// appends three blanks.
						sb.append(String.format("%-"+(toAttr.getDigits()-len)+"s"," "));
					}
					sb.insert(0, "\"");
					sb.append("\"");
					return sb.toString();
				}
				else if ("String".equals(toType) && toAttr.getDigits() > 0 && str instanceof String && str.charAt(0) == '(') {
					if (toAttr.isVarying())
					{
						return castTo(toType, "EPLIConversion.toVarChar("+str+","+toAttr.getDigits()+")");
					}
					else
					{
						return castTo(toType, "EPLIConversion.toFixedChar("+str+","+toAttr.getDigits()+")");
					}
				}
				else if (!primitive && !toAttr.isPrimitive())
				{
					// Wraps the value in a Pointer when the target is a Pointer to the source
					// type. The startsWith test keeps an existing Pointer construction from being
					// wrapped twice.
					if (toAttr.getFullType() != null && toAttr.getFullType().equals("Pointer<"+fromType+">") && !str.startsWith("new Pointer<"))
					{
						return "new Pointer<"+fromType+">("+str+")";
					}					
					else if (fromAttr.isCodedArithmetic() && fromAttr.getDigits() > toAttr.getDigits())
					{
						return CodeBlock.Format("((%1$s)EPLIConversion.Precision(%2$s,%3$s,%4$s))", toAttr.getFullType(), str, toAttr.binaryPrecision(), toAttr.binaryScaling());
					}
					else if (fromAttr.isDecimal() && fromAttr.getScaling() > toAttr.getScaling())
					{
						return CodeBlock.Format("(%1$s).setScale(%2$s,java.math.RoundingMode.DOWN)", str, toAttr.getScaling());
					}
					else
					{
						return str;
					}
				}
				else
				{
					return castTo(toType,str);
				}
			} else if (obj instanceof BigDecimal) {
				BigDecimal wtf = (BigDecimal)obj;
				// Rebuilds the constant from its own string, precision and scale so the generated
				// value equals it exactly. For 12.50 this gives precision 4 and scale 2, both
				// truncating.
				return "new java.math.BigDecimal(\""+wtf.toString()+"\", new java.math.MathContext("+wtf.precision()+", "+"java.math.RoundingMode.DOWN"+")).setScale("+wtf.scale()+", "+"java.math.RoundingMode.DOWN"+")";
			} else if (obj instanceof BigInteger) {
				return "new java.math.BigInteger(\""+((BigInteger)obj).toString()+"\")";
			} else if (obj instanceof BitSet) {
				// BitSet length() is the index of the highest set bit plus one, so up to 64 bits
				// fit in a long. Longer sets go through character form, sized by the target digits
				// when positive, otherwise by the bit length.
				if (((BitSet)obj).length() <= 64) {
					return "EPLIConversion.toBitN((long)"+ Utils.toBinary((BitSet)obj)+")";
				} else {
					return "EPLIConversion.toBitN(\""+Utils.toVarChar((BitSet)obj)+"\","+(toAttr.getDigits()>0?toAttr.getDigits():(((BitSet)obj).length()))+")";
				}
			}
			return obj;
		} else if (fromType.startsWith("Group")) {
			if (toType.equals("String")) {
				return obj + ".toString()";
			} else if (toType.startsWith("Group")) {
				ErrorHandler.Error(4,null,305,new Object[]{fromType,toType});
				return ".fromBytes("+obj+".toBytes())";
			} else {
				ErrorHandler.Error(8,null,306,new Object[]{fromType,toType});
				return null;
			}
		} else if (obj instanceof String || obj instanceof Reference) {
			String expr = obj.toString();
			boolean arrayToArray = false;
			if (fromType.startsWith("java.util.Stack<"))
			{
				fromType = fromType.substring(16,fromType.length()-1);
			}
			// Array to array converts element types, with "Array<" being 6 characters.
			// arrayToArray later selects unboxed accessors.
			if (fromType.startsWith("Array<") && toType.startsWith("Array<"))
			{
				fromType = fromType.substring(6,fromType.length()-1);
				toType   = toType.substring(6,toType.length()-1);
				arrayToArray = true;
			}
			if (fromType.startsWith("Array<")) {
				String baseType = fromType.substring(6,fromType.length()-1); // trailing ">"
				// Arrays of groups or nested arrays cannot be converted element-wise; error 310 is
				// raised and null is returned.
				if (baseType.startsWith("Group") || baseType.startsWith("Array<")) {
					ErrorHandler.Error(8,null,310,new Object[]{fromType,toType});
					return null;
				} else if (toType.equals("String")) {
					return "(Array.toString("+expr+",null,0))";
				} else {
					fromType = baseType;
				}
			}

			expr = CodeBlock.zeroTrim(expr, "java.math.BigDecimal".equals(toType) || "Double".equals(toType) || "Float".equals(toType) || "FixedBin".equals(toType));

			if (fromType.equals("String")) {
				if (toType.equals("java.math.BigDecimal")) {
					// The target digits become the MathContext precision, and the scale is then
					// truncated to the target scaling.
					return "(new "+toType+"("+expr+", new java.math.MathContext("+toAttr.getDigits()+")).setScale("+toAttr.getScaling()+", "+"java.math.RoundingMode.DOWN"+"))";
				} else if (toType.equals("java.math.BigInteger")) {
					return "(new "+toType+"("+expr+"))";
				} else if (toType.equals("Boolean")) {
					// Recognises bit-string literal text so a constant Boolean can be emitted
					// directly, without a run-time conversion.
					if ("'1'B".equalsIgnoreCase(expr)) {
						return "Boolean.TRUE";
					} else if ("'0'B".equalsIgnoreCase(expr)) {
						return "Boolean.FALSE";
					} else if (expr.length() >=2 && (expr.charAt(0) == '\'' || expr.charAt(0) == '"')) {
						char endchar = expr.charAt(expr.length()-1);
						if (expr.charAt(0) == endchar) {
							// The all-zero test must come first, because the 0/1 pattern also
							// matches an all-zero string. Any string of 0s and 1s with at least
							// one 1 is TRUE. Anything else raises diagnostic 372 at severity 4 and
							// gives FALSE.
							if (expr.matches("['\"][0]+['\"]")) {
								return "Boolean.FALSE";
							} else if (expr.matches("['\"][01]+['\"]")) {
								return "Boolean.TRUE";
							} else {
								ErrorHandler.Error(4,null,372,expr);
								return "Boolean.FALSE";
							}
						} else if (endchar == 'b' || endchar == 'B') {
							if (expr.matches("'[0]+'[bB]")) {
								return "Boolean.FALSE";
							} else if (expr.matches("['\"][01]+['\"]")) {
								return "Boolean.TRUE";
							} else {
								ErrorHandler.Error(4,null,372,expr);
								return "Boolean.FALSE";
							}
						}
					}
					// Text that is not a recognised bit literal is left to the run-time
					// conversion.
					return "EPLIConversion.toBoolean("+expr+")";
				} else if (toType.equals("FixedBin")) {
					return "(FixedBin.valueOf((long)"+expr+","+toAttr.getDigits()+","+toAttr.getScaling()+"))";
				} else if (toType.equals("Picture")) {
					return "(Picture.valueOf("+(toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\","))+expr+"))";
				} else if (toType.endsWith("BitSet")) {
					return "EPLIConversion.toBitN(\""+expr+"\", 0)";
				} else if (toType.startsWith("Group") && fromType.startsWith("Group")) {
					return "(new "+toType.substring(6)+"().copyByValue("+expr+"))";
				} else if (toType.equals("Array<"+fromType+">")) {
					return "new "+toType+"(1,1,this,new "+toType.substring(6,toType.length()-1)+"("+castTo(fromType,expr)+"))";
				} else if (toType.startsWith("Array<")) {
					String baseType = toType.substring(6,toType.indexOf('>',6));
					// Non-EPLI element types are built and assigned. Others become a one-element
					// array with bounds 1..1, named after LHSPLIName or "" when it is unset.
					if (EPLITYPES.eplitypeofjavaclass(baseType) == EPLITYPES.OTHER)
					{
						return "((" + baseType + ") (new " + baseType + "().assign(" + expr + ")))";
					}
					else
					{
						return CodeBlock.Format("new Array<%1$s>(%2$s, null, null, %3$s, \"%4$s\")",baseType,"1, 1",baseType+".valueOf("+castTo(baseType,expr)+")",LHSPLIName==null?"":LHSPLIName);
					}
				} else if (EPLITYPES.eplitypeofjavaclass(toType) == EPLITYPES.OTHER) {
					return "((" + toType + ") (new " + toType + "()).assign(" + expr + "))";
				}
				return "(EPLIConversion.to" + toType + "(" + expr + "))";
			} else if (fromType.equals("Picture") || fromType.equals("Complex")) {
				if (toType.equals("String")) {
					return "(" + expr + ".toString())";
				} else if (useFactory(toType)) {
					return "(" + toType + ".valueOf(" + expr + baseAccessor(fromType) + "))";
				} else {
					return "(new "+toType+"("+expr+baseAccessor(fromType)+"))";
				}
			} else if (fromType.equals("Integer") || fromType.equals("Short") || fromType.equals("Long")
					|| fromType.equals("Byte") || fromType.equals("Double") || fromType.equals("Float")
					|| fromType.equals("Picture") || fromType.equals("Complex") || fromType.equals("FixedBin")
					|| fromType.equals("java.math.BigDecimal") || fromType.equals("java.math.BigInteger")) {

				// Text starting with '(' is an already-built expression, so it is converted
				// without constant classification.
				if (expr.charAt(0) == '(')
				{
					if (toType.equals("String")) {
						return "(\"\"+" + expr + ")";
					} else if (useFactory(toType)) {
						return "(" + toType + ".valueOf(" + castTo(toType, expr) + "))";
					} else {
						return "(new " + toType + "(" + castTo(toType, expr) + "))";
					}					
				}
				
				// Classifies the expression text by its first character. "-1.5" is FLOATCONST,
				// "42" is FIXEDCONST, and a name such as x.y is NONCONST because its first
				// character is not a digit or '-'.
				CONSTANT constType;

				if (expr.charAt(0) == '"') 
				{ 
					constType = CONSTANT.STRINGCONST; 
				} else if ("true".equals(expr) || "false".equals(expr)) { 
					constType = CONSTANT.BOOLCONST; 
				} else if ("-0123456789".indexOf(expr.charAt(0)) >= 0 && expr.indexOf('.') >= 0) {
					constType = CONSTANT.FLOATCONST;
				} else if ("-0123456789".indexOf(expr.charAt(0)) >= 0) { 
					constType = CONSTANT.FIXEDCONST; 
				} else { 
					constType = CONSTANT.NONCONST; 
				}

				if (toType.equals("Integer")) {
					if (constType == CONSTANT.FIXEDCONST) {
						return expr;
					} else if (constType == CONSTANT.NONCONST) {
						// Primitive targets and element-wise array conversions take the unboxed
						// value. Other targets are re-boxed through valueOf.
						if (arrayToArray || toAttr.isPrimitive())
							return expr+".intValue()";
						else
							return toType+".valueOf("+expr+".intValue())";
					} else {
						// Only fixed constants and non-constants are expected for an Integer
						// target.
						EPLI.Assert(false);
					}
				} else if (toType.equals("Short") || toType.equals("Long")
						|| toType.equals("Byte") || toType.equals("Double") || toType.equals("Float")) {
					if (constType == CONSTANT.FIXEDCONST) {
						return expr;
					} else if (constType == CONSTANT.NONCONST) {
						if (arrayToArray || toAttr.isPrimitive())
							return expr+"."+toType.toLowerCase()+"Value()";
						else
							return toType + ".valueOf(" + expr + "." + toType.toLowerCase() + "Value())";
					} else {
						EPLI.Assert(false);
					}
				} else if (toType.equals("FixedBin")) {
					return "(FixedBin.valueOf("+expr+"))";
				} else if (toType.equals("java.math.BigDecimal")) {
					if (fromType.equals("Integer") || fromType.equals("Short") || fromType.equals("Long")) {
						return "(new java.math.BigDecimal(" + expr + ".longValue()))";
					} else if (fromType.equals("Double") || fromType.equals("Float")
							|| fromType.equals("Picture") || fromType.equals("FixedBin") || fromType.equals("Complex"))
					{
						if (toAttr.getDigits() > 0) {
							// With declared digits, the double is truncated to that precision and
							// then to the target scale. For digits 5 and scaling 2, 123.456
							// becomes 123.45.
							return "(new java.math.BigDecimal("+expr+".doubleValue(), new java.math.MathContext("+toAttr.getDigits()+", "+"java.math.RoundingMode.DOWN"+")).setScale("+toAttr.getScaling()+", "+"java.math.RoundingMode.DOWN"+"))";
						} else {
							return "(new java.math.BigDecimal(" + expr + ".doubleValue()))";
						}
					}
					else if (fromType.equals("java.math.BigInteger"))
					{
						if (toAttr.getDigits() > 0) {
							return "(new java.math.BigDecimal("+expr+", new java.math.MathContext("+toAttr.getDigits()+", "+"java.math.RoundingMode.DOWN"+")))";
						} else {
							return "(new java.math.BigDecimal(" + expr + "))";
						}
					}
				} else if (toType.equals("java.math.BigInteger")) {
					if (fromType.equals("FixedBin"))
						return "(new java.math.BigDecimal("+expr+".toLong()))";
					else
						return "(new java.math.BigInteger("+expr+".toBigInteger()))";
				} else if (toType.equals("Picture")) {
					return "(new "+toType+(toAttr.getPicture()==null?"(":("(\""+toAttr.getPicture()+"\",")) + expr + "))";
				} else if (toType.equals("Complex")) {
					return "(" + toType + ".valueOf(" + expr + "))";
				} else if(toType.equals("String")) {
					if (constType == CONSTANT.STRINGCONST) {
						return expr;
					} else {
						return expr + ".toString()";
					}
				} else if(toType.equals("Boolean")) {
					if (constType == CONSTANT.BOOLCONST) {
						return expr;
					} else {
						return "("+expr+".intValue()!=0)";
					}
				}
			}

			if (fromType.endsWith("BitSet")) {
				if (toType.equals("String")) {
					if (fromAttr.isVarying()) {
						return "EPLIConversion.toVarChar("+expr+")";
					} else {
						return "EPLIConversion.toVarChar("+expr+", "+fromAttr.getDigits()+")";
					}
				} else if (toType.equals("Boolean")) {
					return "(("+expr+".nextSetBit(0) == -1)?Boolean.TRUE:Boolean.FALSE)";
				} else if (toType.equals("Integer")) {
					return "((int)" + expr + ".get(0))";
				} else if (toType.equals("Short")) {
					return "((short)" + expr + ".get(0))";
				} else if (toType.equals("Byte")) {
					return "((byte)" + expr + ".get(0))";
				} else if (toType.equals("Long")) {
					return expr + ".get(0)";
				} else if (toType.equals("Double")) {
					return "((double)" + expr + ".get(0))";
				} else if (toType.equals("Float")) {
					return "((float)" + expr + ".get(0))";
				} else if (toType.equals("FixedBin")) {
					return "(FixedBin.valueOf("+expr+".get(0),"+toAttr.getDigits()+","+toAttr.getScaling()+"))";
				} else if (toType.equals("java.math.BigDecimal")) {
					return "(" + toType + ".valueOf("+expr+".get(0)))";
				} else if (toType.equals("java.math.BigDecimal")) {
					return "(" + toType + ".valueOf("+expr+".get(0)))";
				}
			}

			if ("Boolean".equals(fromType)) {
				if (toType.equals("Integer")) {
					return "(" + expr + "?1:0)";
				} else if (toType.equals("Short")) {
					return "(" + expr + "?(short)1:(short)0)";
				} else if (toType.equals("Long")) {
					return "(" + expr + "?(long)1:(long)0)";
				} else if (toType.equals("Byte")) {
					return "(" + expr + "?(short)1:(short)0)";
				} else if (toType.equals("Double")) {
					return "(" + expr + "?1.0:0.0)";
				} else if (toType.equals("Float")) {
					return "(" + expr + "?(float)1.0:(float)0.0)";
				} else if (toType.equals("FixedBin")) {
					return "(FixedBin.valueOf(" + expr + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
				} else if (toType.equals("FixedBin") || toType.equals("java.math.BigDecimal")) {
					return "(new " + toType + "(" + expr + "?1:0))";
				} else if (toType.equals("String")) {
					return "(" + expr + "?\"'1'B\":\"'0'B\")";
				}
			}

            if (fromType.equals("java.math.BigDecimal")) {
                // The fraction is discarded before narrowing, so 12.9 gives 12.
                if (toType.equals("Integer")) {
                    return "(" + expr + ".toBigInteger().intValue())";
                } else if (toType.equals("Short")) {
                    return "(" + expr + ".toBigInteger().shortValue())";
                } else if (toType.equals("Long")) {
                    return "(" + expr + ".toBigInteger().longValue())";
                } else if (toType.equals("Byte")) {
                    return "(" + expr + ".toBigInteger().byteValue())";
                } else if (toType.equals("Double")) {
                    return "(" + expr + ".toBigInteger().doubleValue())";
                } else if (toType.equals("Float")) {
                    return "(" + expr + ".toBigInteger().floatValue())";
                } else if (toType.equals("FixedBin")) {
                    return "(FixedBin.valueOf(" + expr + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
                } else if (toType.equals("java.math.BigInteger")) {
                    return "(" + toType + ".valueOf(" + expr + ".longValue()))";
                } else if (toType.equals("String")) {
                    return "(" + expr + "?\"'1'B\":\"'0'B\")";
                }
            }
			
			if (toType.equals("String")) {
				return expr + ".toString()";
			}
		} else {
			// constant values: produce the literal source text directly
			if (obj instanceof Integer) {
				Integer iobj = (Integer)obj;
				switch (toType) {
					case "String":
						return "\"" + iobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + iobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + iobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + iobj.byteValue() + ")";
					case "Long":
						// The L suffix keeps values beyond int range compilable, for example
						// 3000000000L.
						return "Long.valueOf((long)" + iobj.longValue() + "L)";
					case "Double":
						// Appending ".0" makes a double literal, so 7 becomes (double)7.0.
						return "Double.valueOf((double)" + iobj.intValue() + ".0)";
					case "Float":
						return "Float.valueOf((float)" + iobj.intValue() + ".0)";
					case "Boolean":
						return iobj.intValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "((int)" + iobj.intValue() + "))";
					case "java.math.BigInteger":
						return "(new " + toType + "((int)" + iobj.intValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((int)" + iobj.intValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + iobj.intValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + iobj.intValue() + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + iobj.intValue() + ")";
					default:
						if (toAttr.isGroup()) {
							return "" + iobj.intValue();
						}
						break;
				}
			} else if (obj instanceof Short) {
				Short sobj = (Short)obj;
				switch (toType) {
					case "String":
						return "\"" + sobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + sobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + sobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + sobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + sobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + sobj.intValue() + ".0)";
					case "Float":
						return "Float.valueOf((float)" + sobj.intValue() + ".0)";
					case "Boolean":
						return sobj.shortValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "((int)" + sobj.intValue() + "))";
					case "java.math.BigInteger":
						return "(new " + toType + "((int)" + sobj.intValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((int)" + sobj.intValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + sobj.intValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + sobj.intValue() + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + sobj + ")";
					default:
						break;
				}
			} else if (obj instanceof Byte) {
				Byte bobj = (Byte)obj;
				switch (toType) {
					case "String":
						return "\"" + bobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + bobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + bobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + bobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + bobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + bobj.intValue() + ".0)";
					case "Float":
						return "Float.valueOf((float)" + bobj.intValue() + ".0)";
					case "Boolean":
						return bobj.byteValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "((int)" + bobj.intValue() + "))";
					case "java.math.BigInteger":
						return "(new " + toType + "((int)" + bobj.intValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((int)" + bobj.intValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + bobj.intValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + bobj.intValue() + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + bobj + ")";
					default:
						break;
				}
			} else if (obj instanceof Boolean) {
				Boolean bobj = (Boolean)obj;
				// Boolean constants map to 1 and 0; the String target gets the bit literal '1'B or
				// '0'B.
				String ival = bobj.booleanValue() ? "1" : "0";
				switch (toType) {
					case "String":
						return "'" + ival + "'B";
					case "Integer":
						return "Integer.valueOf((int)" + ival + ")";
					case "Short":
						return "Short.valueOf((short)" + ival + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + ival + ")";
					case "Long":
						return "Long.valueOf((long)" + ival + ")";
					case "Double":
						return "Double.valueOf((double)" + ival + ".0)";
					case "Float":
						return "Float.valueOf((float)" + ival + ".0)";
					case "Boolean":
						return bobj.booleanValue() ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "((int)" + ival + "))";
					case "java.math.BigInteger":
						return "(new " + toType + "((int)" + ival + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((int)" + ival + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + ival + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + ival + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + ival + ")";
					default:
						break;
				}
			} else if (obj instanceof Long) {
				Long lobj = (Long)obj;
				switch (toType) {
					case "String":
						return "\"" + lobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + lobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + lobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + lobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + lobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + lobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + lobj.floatValue() + ")";
					case "Boolean":
						return lobj.longValue() != 0L ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						// Built from a string so the digits are kept exactly.
						return "(new " + toType + "(\"" + lobj.longValue() + "\"))";
					case "java.math.BigInteger":
						return "(" + toType + ".valueOf((long)" + lobj.longValue() + "L))";
					case "FixedBin":
						return "(FixedBin.valueOf((long)" + lobj.longValue() + "L," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + lobj.longValue() + "L})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + lobj.longValue() + "L))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + lobj + ")";
					default:
						break;
				}
			} else if (obj instanceof BigInteger) {
				BigInteger biobj = (BigInteger)obj;
				switch (toType) {
					case "String":
						return "\"" + biobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + biobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + biobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + biobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + biobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + biobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + biobj.floatValue() + ")";
					case "Boolean":
						return biobj.intValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						// These cases return a number object rather than source text.
						return new BigDecimal(biobj.toString());
					case "java.math.BigInteger":
						return biobj;
					case "FixedBin":
						return "(new " + toType + "(\"" + biobj.toString() + "\"))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + biobj.longValue() + "L})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + biobj.toString() + "L))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + biobj.toString() + ")";
					default:
						break;
				}
			} else if (obj instanceof BigDecimal) {
				BigDecimal bdobj = (BigDecimal)obj;
				switch (toType) {
					case "String":
						return "\"" + bdobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + bdobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + bdobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + bdobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + bdobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + bdobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + bdobj.floatValue() + ")";
					case "Boolean":
						return bdobj.intValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return bdobj;
					case "java.math.BigInteger":
						return bdobj.toBigInteger();
					case "FixedBin":
						return "(new " + toType + "(\"" + bdobj.toString() + "\"))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + bdobj.longValue() + "L})";
					case "Picture":
						// The value is passed as quoted text so its decimal digits are kept
						// exactly.
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,\"":("\""+toAttr.getPicture()+"\",\"")) + bdobj.toString() + "\"))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + bdobj.toString() + ")";
					default:
						break;
				}
			} else if (obj instanceof Double) {
				Double dobj = (Double)obj;
				switch (toType) {
					case "String":
						return "\"" + dobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + dobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + dobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + dobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + dobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + dobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + dobj.floatValue() + ")";
					case "Boolean":
						return dobj.doubleValue() != 0.0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "(\"" + dobj.doubleValue() + "\"))";
					case "java.math.BigInteger":
						return "(new " + toType + "((long)" + dobj.longValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((double)" + dobj.doubleValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + dobj.longValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + dobj.doubleValue() + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + dobj + ")";
					default:
						break;
				}
			} else if (obj instanceof Float) {
				Float fobj = (Float)obj;
				switch (toType) {
					case "String":
						return "\"" + fobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + fobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + fobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + fobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + fobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + fobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + fobj.floatValue() + ")";
					case "Boolean":
						return fobj.floatValue() != 0.0F ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "(\"" + fobj.floatValue() + "\"))";
					case "java.math.BigInteger":
						return "(new " + toType + "((long)" + fobj.longValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((long)" + fobj.longValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + fobj.longValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + fobj.floatValue() + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + fobj + ")";
					default:
						break;
				}
			} else if (obj instanceof BitSet) {
				BitSet bsobj = (BitSet)obj;
				switch (toType) {
					case "Integer":
						return "Integer.valueOf((int)" + bsobj.toLongArray()[0] + ")";
					case "Short":
						return "Short.valueOf((short)" + bsobj.toLongArray()[0] + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + bsobj.toLongArray()[0] + ")";
					case "Long":
						return "Long.valueOf((long)" + bsobj.toLongArray()[0] + ")";
					case "Double":
						return "Double.valueOf((double)" + bsobj.toLongArray()[0] + ")";
					case "Float":
						return "Float.valueOf((float)" + bsobj.toLongArray()[0] + ")";
					case "Boolean":
						return "Boolean.valueOf((" + bsobj.get(0) + "!=0))";
					case "String":
					{
						StringBuilder ret = new StringBuilder("\"");
						ret.append(Utils.toVarChar(bsobj));
						ret.append("\"");
						return ret.toString();
					}
					case "java.math.BigDecimal":
						return "(new " + toType + "(" + bsobj.toLongArray()[0] + "L))";
					case "java.math.BigInteger":
						return "(new " + toType + "(" + bsobj.toLongArray()[0] + "L))";
					case "FixedBin":
						return "(FixedBin.valueOf(" + bsobj.toLongArray()[0] + "L," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "java.util.BitSet":
						return toType + ".valueOf(new long[]{(long)" + bsobj.toLongArray()[0] + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + bsobj.toLongArray()[0] + "L))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + bsobj.toLongArray()[0] + ")";
					default:
						break;
				}
			}
		}

		// A scalar assigned to an array target becomes a one-element array with bounds 1..1.
		if (toType.startsWith("Array<") && !fromType.equals("Group"))
		{
			return CodeBlock.Format("new Array<%1$s>(%2$s, null, null, %3$s, \"%4$s\")",fromType,"1, 1",obj.toString(), "");
		}
		
		// Wraps a T into Pointer<T>. Unquoted text is used as is, while a quoted literal is first
		// boxed through valueOf.
		String tmp = "Pointer<"+fromType+">";
		if (tmp.equals(toType) ) {
			if (obj instanceof String && ((String)obj).length()>0 && ((String)obj).charAt(0) != '"') {
				return "(new "+tmp+"("+obj.toString()+"))";
			} else {
				return "(new "+tmp+"("+fromType+".valueOf("+castTo(fromType,obj.toString())+")))";
			}
		}
		tmp = "Pointer<"+toType+">";
		// Pointer<T> to T dereferences with ref(), unless the text already ends in it.
		if (tmp.equals(fromType) ) {
			if (obj.toString().endsWith(".ref()")) {
				return obj.toString();
			} else {
				return "(" + obj.toString()+".ref())";
			}
		}
		
		if (fromType.startsWith("Pointer<") && toType.startsWith("Pointer<"))
		{
			return castTo(toType, obj.toString());
		}
				
		if (toType.startsWith("Pointer<")) {
			if (isConstant(obj)) {
				String bt = toAttr.getBaseType();
				if (toAttr.isWrappered()) {
					// Wrappered constants are boxed from a primitive cast: "Integer" uses int, and
					// other types use the lower-cased name, such as long for "Long".
					String pt = "Integer".equals(bt)?"int":bt.toLowerCase();
					return "(new "+toType+"("+bt+".valueOf(("+pt+")"+obj.toString()+")))";
				} else {
					return "(new "+toType+"(new "+bt+"("+obj.toString()+")))";
				}
			} else if (obj instanceof String) {
				return "(new "+toType+"("+obj.toString()+"))";
			}
		}

		// Every combination not handled above raises error 331 at severity 8 and returns null.
		ErrorHandler.Error(8,null,331,new Object[]{obj,fromType,toType});
		return null;
	}
}
