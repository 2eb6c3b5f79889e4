/*
 * Carries the result of visiting an expression during generation: value is either a Java constant
 * or Java source text, together with its Java type name and PL/I attributes. comparedTo builds the
 * source of a comparison with another result, picking a common type from the attributes and
 * converting both sides through the GenerationA helpers. parameterOf decides how the value is
 * passed to a procedure parameter, wrapping it in a Pointer when it is passed by reference.
 * intValue, isConstant and isExpression classify value by its Java class or its first character.
 */
package com.welbenex.epli.pli.helpers;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLITYPES;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import com.welbenex.epli.pli.GenerationA;
import com.welbenex.epli.runtime.BitN;

import java.math.BigDecimal;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

/**
 * The result of visiting an expression: its Java text or value, Java type and PL/I attributes.
 */
public class ExprResult {
	private GenerationA generationA;
	public static final int FROMIDX = 0;
	public static final int TOIDX = 1;
	public static final int BYIDX = 2;
	public static final int UPTHRUIDX = 3;
	public static final int DOWNTHRUIDX = 4;
	public static final int REPEATIDX = 5;
	public String name = null;
	public Symbol symbol = null;
	public Object value;
	public String javaType;
	public Attributes attr;
	public ExprResult(GenerationA generationA, Object value, String javaType) {
		this.generationA = generationA;
		this.value=value;
		this.javaType=javaType;
		// The attributes are derived from the Java type name through its EPLI type, and that name
		// is recorded on them.
		this.attr= Attributes.valueOf(EPLITYPES.eplitypeofjavaclass(javaType)).setJavaType(javaType);
	}
	public ExprResult(GenerationA generationA, Object value, String javaType, Attributes attr) {
		this.generationA = generationA;
		this.value=value;
		this.javaType=javaType;
		this.attr=attr;
	}
	public ExprResult(GenerationA generationA, Object value, String javaType, Attributes attr, Symbol symbol, String name) {
		this.generationA = generationA;
		this.name=name;
		this.symbol=symbol;
		this.value=value;
		this.javaType=javaType;
		this.attr=attr;
	}
	/**
	 * Boxed numbers are narrowed as Java narrows them: a Double 3.9 gives 3, and a Long above the
	 * int range wraps. A string counts only when it is longer than two characters and enclosed in
	 * double quotes, so "\"12\"" gives 12. Anything else, including null or unparsable text, gives
	 * 0.
	 */
	public int intValue() {
		if (value != null) {
			if (value instanceof Integer) return ((Integer)value).intValue();
			if (value instanceof Short) return ((Short)value).intValue();
			if (value instanceof Byte) return ((Byte)value).intValue();
			if (value instanceof Long) return ((Long)value).intValue();
			if (value instanceof Float) return ((Float)value).intValue();
			if (value instanceof Double) return ((Double)value).intValue();
			if (value instanceof String) {
				if (((String)value).length() > 2) {
					if (((String)value).charAt(0) == '"' && ((String)value).charAt(((String)value).length()-1) == '"') {
						try {
							return Integer.parseInt(((String)value).substring(1, ((String)value).length()-1));
						} catch (NumberFormatException e) {
							return 0;
						}
					}
				}
			}
		}
		return 0;
	}
	public String typeString() {
		// Group types report their Java type name; the others report the attribute text when
		// attributes are present.
		if (javaType.startsWith("Group")) return javaType;
		if (attr != null) return attr.toString();
		return javaType;
	}
	/**
	 * A string counts as a constant when it is at least two characters long and starts with a
	 * single or double quote; source text such as a.get() does not.
	 */
	public boolean isConstant() {
		if (value == null) return false;
		return ((value instanceof Integer) ||
				(value instanceof Short) ||
				(value instanceof Byte) ||
				(value instanceof Long) ||
				(value instanceof Float) ||
				(value instanceof Double) ||
				((value instanceof String) && (((String)value).length() > 1) &&
				(((String)value).charAt(0) == '\'' || ((String)value).charAt(0) == '"')));
	}
	/**
	 * Source text starting with a parenthesis or an ASCII letter is taken as an expression, for
	 * example "(a+b)" or "x.get()". Quoted constants, numbers and empty text are not.
	 */
	public boolean isExpression() {
		if (value instanceof String) {
			if (((String)value).length() > 0) {
				char c = ((String)value).charAt(0);
				return (c == '(' || (c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z'));
			}
		}
		return false;
	}
	public String toString() {
		return "ExprResult: ["+(name == null ? "" : "{"+name+"} ")+value.toString()+", "+javaType+(attr == null ? "" : ", "+attr.toString())+"]";
	}
	/** Pointers compare their targets: p.ref() or a Pointer (a parameter, a function's value) read without raising NULLPOINTER. */
	private static String pointerTarget(Object value) {
		// "p.ref()" becomes "p.refNoNullCheck()", "q" becomes "q.refNoNullCheck()", and the null
		// literal stays as it is.
		String v = String.valueOf(value);
		return "null".equals(v) ? v : (v.endsWith(".ref()") ? v.substring(0, v.length()-6) : v) + ".refNoNullCheck()";
	}

	/**
	 * Builds the Java source text of a comparison between this operand and op2, converted to
	 * the type from conversiontype. oper arrives padded with spaces, as in " == ". The result
	 * always carries generationA.compareToAttr. Returns null when op2 is null or after an error is
	 * reported.
	 */
	public ExprResult comparedTo(ExprResult op2, String oper, Token token) {
		if (op2 == null) return null;
		// Locators are compared by target only for equality; other operators on them fall through
		// to the common-type path below.
		if (attr.isLocator() && op2.attr.isLocator() && (" == ".equals(oper) || " != ".equals(oper)))
			return new ExprResult(generationA, "("+pointerTarget(value)+oper+pointerTarget(op2.value)+")", "Boolean", generationA.compareToAttr);
		String bestType = null;
		// arithmetictype gives the common attributes of both operands; null means they cannot be
		// compared, which is reported at the end as error 335.
		Attributes bestAttr = attr.arithmetictype(op2.attr);
		if (bestAttr != null) {
			bestType = bestAttr.getJavaType();
			// When the common attributes carry no Java type, the class name of their EPLI type is
			// used instead, if it has one.
			if (bestType == null || bestType.isEmpty()) {
				String tmp = bestAttr.getEPLIType().javaclassnameof();
				if (!tmp.isEmpty()) {
					bestType = tmp;
				}
			}
		}
		if (bestType != null && bestAttr != null) {
			if ("Boolean".equals(bestType) || "BitN".equals(bestType)) {
				// For bits and booleans, equality uses equals on both converted values, while
				// ordering operators compare them as Integer.
				if (" == ".equals(oper)) return new ExprResult(generationA, "("+generationA.convertObjFromToStr(value, javaType, bestType)+".equals("+generationA.convertObjFromToStr(op2.value, op2.javaType, bestType)+"))", "Boolean", generationA.compareToAttr);
				if (" != ".equals(oper)) return new ExprResult(generationA, "(!"+generationA.convertObjFromToStr(value, javaType, bestType)+".equals("+generationA.convertObjFromToStr(op2.value, op2.javaType, bestType)+"))", "Boolean", generationA.compareToAttr);
				return new ExprResult(generationA, "("+generationA.convertObjFromToStr(value, javaType, "Integer")+oper+generationA.convertObjFromToStr(op2.value, op2.javaType, "Integer")+")", "Boolean", generationA.compareToAttr);
			}
			else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType) || "Double".equals(bestType) || "Float".equals(bestType)) {
				// Boxed numbers use equals rather than ==, since == on boxed objects compares
				// identity. Ordering uses compareTo, so " < " gives (a.compareTo(b) < 0).
				switch (oper) {
					case " == ":
						return new ExprResult(generationA, "("+generationA.convertObjFromTo(value, javaType, bestType)+".equals("+generationA.convertObjFromTo(op2.value, op2.javaType, bestType)+"))", "Boolean", generationA.compareToAttr);
					case " != ":
						return new ExprResult(generationA, "(!"+generationA.convertObjFromTo(value, javaType, bestType)+".equals("+generationA.convertObjFromTo(op2.value, op2.javaType, bestType)+"))", "Boolean", generationA.compareToAttr);
					default:
						return new ExprResult(generationA, "("+generationA.convertObjFromTo(value, javaType, bestType)+".compareTo("+generationA.convertObjFromTo(op2.value, op2.javaType, bestType)+")"+oper+"0)", "Boolean", generationA.compareToAttr);
				}
			}
			else if ("String".equals(bestType)) return new ExprResult(generationA, "(EPLI.compareTo("+generationA.convertObjFromTo(value, attr, bestAttr, token)+","+generationA.convertObjFromTo(op2.value, op2.attr, bestAttr, token)+")"+oper+"0)", "Boolean", generationA.compareToAttr);
			else if (bestType.equals("FixedBin") || bestType.equals("java.math.BigDecimal") || bestType.equals("java.math.BigInteger") || bestType.startsWith("Group")) return new ExprResult(generationA, "("+generationA.convertObjFromTo(value, attr, bestAttr, token)+".compareTo("+generationA.convertObjFromTo(op2.value, op2.attr, bestAttr, token)+")"+oper+"0)", "Boolean", generationA.compareToAttr);
			else if ("Picture".equals(bestType) || "Complex".equals(bestType)) return new ExprResult(generationA, "("+generationA.convertObjFromTo(value, javaType, bestType)+".compareTo("+generationA.convertObjFromTo(op2.value, op2.javaType, bestType)+")"+oper+"0)", "Boolean", generationA.compareToAttr);
			else {
				// Any other common type is accepted only for ordinals; otherwise error 310 is
				// reported and null is returned.
				if ((bestAttr.isOrdinal() || bestAttr.isOrdinalVariable()) == false) {
					ErrorHandler.Error(8,null,310,typeString(),"numeric or string");
				} else {
					if (" == ".equals(oper) || " != ".equals(oper)) {
						// Ordinal equality compares the values directly, while ordering operators
						// compare their ordinal() numbers.
						return new ExprResult(generationA, "("+value.toString()+oper+op2.value.toString()+")", "Boolean", generationA.compareToAttr);
					}
					return new ExprResult(generationA, "("+value.toString()+".ordinal()"+oper+op2.value.toString()+".ordinal())", "Boolean", generationA.compareToAttr);
				}
			}
		} else ErrorHandler.Error(8,token,335, attr.declareString(), op2.attr.declareString());
		return null;
	}
	public Object parameterOf(Symbol procSym, Symbol formalParmSym, Object ... value) {
		// A single extra argument replaces this.value as the text to pass; with none or several,
		// value is used.
		Object ret = (value != null && value.length == 1 ? value[0] : this.value);
		boolean byValue = false;
		// BYVALUE or input-only on either the procedure or the formal parameter makes the pass by
		// value, and the text is then returned unchanged.
		byValue = byValue || procSym.getAttributes().isByValue() || procSym.getAttributes().isInOnly();
		byValue = byValue || formalParmSym.getAttributes().isByValue() || formalParmSym.getAttributes().isInOnly();
		if (byValue!=true && attr.isWrappered() == false) {
			// An unwrapped immutable scalar is put in a new Pointer so the callee gets a holder.
			// Text that already starts with a new Pointer is not wrapped twice, and arrays pass as
			// they are.
			if (attr.isImmutable() && attr.isArray() == false && !ret.toString().startsWith("(new Pointer<")) ret = "(new Pointer<"+attr.getJavaType()+">("+ret.toString()+"))";
		} else if (byValue!=true && ret.toString().endsWith(".ref()")) {
			// a wrapped variable is passed by its holder, an expression of one (B) in a new Pointer
			ret = symbol == null ? "(new Pointer<"+attr.getBaseType()+">("+ret.toString()+"))" : ret.toString().substring(0, ret.toString().length()-6);
		} else if (byValue!=true && ret.toString().startsWith("\"")) {
			// a character constant is passed in a new Pointer (a dummy)
			ret = "(new Pointer<"+attr.getBaseType()+">("+ret.toString()+"))";
		}
		// Text that matches none of the cases above is passed unchanged.
		return ret;
	}

}
