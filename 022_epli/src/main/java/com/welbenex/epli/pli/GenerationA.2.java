package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.EPLITYPES;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;

public class GenerationA extends PLIBaseVisitor<Object> {
	class ExprResult {
		static final int FROMIDX = 0;
		static final int TOIDX = 1;
		static final int BYIDX = 2;
		static final int UPTHRUIDX = 3;
		static final int DOWNTHRUIDX = 4;
		static final int REPEATIDX = 5;
		String name = null;
		Symbol symbol = null;
		Object value;
		String javaType;
		Attributes attr;
		public ExprResult(Object value, String javaType) {
			this.value=value;
			this.javaType=javaType;
			this.attr= Attributes.valueOf(EPLITYPES.eplitypeofjavaclass(javaType)).setJavaType(javaType);
		}
		public ExprResult(Object value, String javaType, Attributes attr) {
			this.value=value;
			this.javaType=javaType;
			this.attr=attr;
		}
		public ExprResult(Object value, String javaType, Attributes attr, Symbol symbol, String name) {
			this.name=name;
			this.symbol=symbol;
			this.value=value;
			this.javaType=javaType;
			this.attr=attr;
		}
		/**
		 * Wider numbers are truncated. A string yields a number only when wrapped in double quotes
		 * with at least one character inside, so "\"42\"" gives 42. Everything else, including
		 * unparsable text, gives 0.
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
			if (javaType.startsWith("Group")) return javaType;
			if (attr != null) return attr.toString();
			return javaType;
		}
		/**
		 * Strings count only by their first character being a quote and having a length of at
		 * least 2. The closing quote is not checked.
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
		 * A string starting with '(' or a letter is taken as generated code, not a literal.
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
		/**
		 * value must not be null here.
		 */
		public String toString() {
			return "ExprResult: ["+(name == null ? "" : "{"+name+"} ")+value.toString()+", "+javaType+(attr == null ? "" : ", "+attr.toString())+"]";
		}
		/**
		 * Builds the Java source text of a comparison between this operand and op2, converted to
		 * the type from conversiontype. oper arrives padded with spaces, as in " == ". The result
		 * always carries compareToAttr. Returns null when op2 is null or after an error is
		 * reported.
		 */
		public ExprResult comparedTo(ExprResult op2, String oper, Token token) {
			if (op2 == null) return null;
			String bestType = null;
			Attributes bestAttr = attr.conversiontype(op2.attr);
			if (bestAttr != null) {
				bestType = bestAttr.getJavaType();
				// When the conversion type has no Java type, the EPLI class name is used instead.
				// If that is empty, bestType stays null and error 335 follows.
				if (bestType == null || bestType.isEmpty()) {
					String tmp = bestAttr.getEPLIType().javaclassnameof();
					if (!tmp.isEmpty()) {
						bestType = tmp;
					}
				}
			}
			if (bestType != null && bestAttr != null) {
				if ("Boolean".equals(bestType) || "java.util.BitSet".equals(bestType)) {
					if (" == ".equals(oper)) return new ExprResult("("+convertObjFromToStr(value, javaType, bestType)+".equals("+convertObjFromToStr(op2.value, op2.javaType, bestType)+"))", "Boolean", compareToAttr);
					if (" != ".equals(oper)) return new ExprResult("(!"+convertObjFromToStr(value, javaType, bestType)+".equals("+convertObjFromToStr(op2.value, op2.javaType, bestType)+"))", "Boolean", compareToAttr);
					return new ExprResult("("+convertObjFromToStr(value, javaType, "Integer")+oper+convertObjFromToStr(op2.value, op2.javaType, "Integer")+")", bestType, compareToAttr);
				}
				else if ("Integer".equals(bestType) || "Long".equals(bestType) || "Short".equals(bestType) || "Byte".equals(bestType) || "Double".equals(bestType) || "Float".equals(bestType)) {
					// Boxed numbers compare with equals() for equality because == on boxed objects
					// compares references. Ordering compares compareTo(...) against 0.
					switch (oper) {
						case " == ":
							return new ExprResult("("+convertObjFromTo(value, javaType, bestType)+".equals("+convertObjFromTo(op2.value, op2.javaType, bestType)+"))", "Boolean", compareToAttr);
						case " != ":
							return new ExprResult("(!"+convertObjFromTo(value, javaType, bestType)+".equals("+convertObjFromTo(op2.value, op2.javaType, bestType)+"))", "Boolean", compareToAttr);
						default:
							return new ExprResult("("+convertObjFromTo(value, javaType, bestType)+".compareTo("+convertObjFromTo(op2.value, op2.javaType, bestType)+")"+oper+"0)", "Boolean", compareToAttr);
					}
				}
				else if ("String".equals(bestType)) return new ExprResult("(EPLI.compareTo("+convertObjFromTo(value, attr, bestAttr, token)+","+convertObjFromTo(op2.value, op2.attr, bestAttr, token)+")"+oper+"0)", "Boolean", compareToAttr);
				else if (bestType.equals("FixedBin") || bestType.equals("java.math.BigDecimal") || bestType.equals("java.math.BigInteger") || bestType.startsWith("Group")) return new ExprResult("("+convertObjFromTo(value, attr, bestAttr, token)+".compareTo("+convertObjFromTo(op2.value, op2.attr, bestAttr, token)+")"+oper+"0)", "Boolean", compareToAttr);
				else if ("Picture".equals(bestType) || "Complex".equals(bestType)) return new ExprResult("("+convertObjFromTo(value, javaType, bestType)+".compareTo("+convertObjFromTo(op2.value, op2.javaType, bestType)+")"+oper+"0)", "Boolean", compareToAttr);
				else {
					// Only ordinal types get past this point without error 310. Their equality
					// compares the values directly, and their ordering compares ordinal()
					// positions.
					if ((bestAttr.isOrdinal() || bestAttr.isOrdinalVariable()) == false) {
						ErrorHandler.Error(8,null,310,typeString(),"numeric or string");
					} else {
						if (" == ".equals(oper) || " != ".equals(oper)) {
							return new ExprResult("("+value.toString()+oper+op2.value.toString()+")", "Boolean", compareToAttr);
						}
						return new ExprResult("("+value.toString()+".ordinal()"+oper+op2.value.toString()+".ordinal())", "Boolean", compareToAttr);
					}
				}
			} else ErrorHandler.Error(8,token,335, attr.declareString(), op2.attr.declareString());
			return null;
		}
		/**
		 * A single extra argument replaces this.value. With none, or with two or more, this.value
		 * is used. By-reference passing wraps an immutable scalar in a Pointer. Wrapping is
		 * skipped when the procedure or the formal parameter is BYVALUE or input-only, when the
		 * value is already wrappered or an array, or when it is already a Pointer, so it never
		 * wraps twice.
		 */
		public Object parameterOf(Symbol procSym, Symbol formalParmSym, Object ... value) {
			Object ret = (value != null && value.length == 1 ? value[0] : this.value);
			boolean byValue = false;
			byValue = byValue || procSym.getAttributes().isByValue() || procSym.getAttributes().isInOnly();
			byValue = byValue || formalParmSym.getAttributes().isByValue() || formalParmSym.getAttributes().isInOnly();
			if (byValue!=true && attr.isWrappered() == false) {
				if (attr.isImmutable() && attr.isArray() == false && !ret.toString().startsWith("(new Pointer<")) ret = "(new Pointer<"+attr.getJavaType()+">("+ret.toString()+"))";
			}
			return ret;
		}

	}
	class ArrayDoSpec {
		boolean isPut;
		Symbol array;
		String reference;
		int dimension, from, to;
		ArrayDoSpec nest, parent;
		public ArrayDoSpec(boolean isPut, Symbol array, int dimension, String reference, int from, int to) {
			this.isPut = isPut;
			this.array = array;
			this.dimension = dimension;
			this.from = from;
			this.to = to;
			// The loop variable name is lowercased before CamelBack.
			this.reference = Utils.CamelBack(reference.toLowerCase());
			this.nest = null;
			this.parent = null;
		}
		public ArrayDoSpec(boolean isPut, ArrayDoSpec doSpec, int dimension, String reference, int from, int to) {
			this.isPut = isPut;
			this.array = doSpec.array;
			this.dimension = dimension;
			this.from = from;
			this.to = to;
			this.reference = Utils.CamelBack(reference.toLowerCase());
			this.nest = doSpec;
			doSpec.parent = this;
		}
		public void genArrayDoSpec(String PutGetItemInfoStream) {
			// Both bounds are inclusive.
			generate("%nfor (int %1$s=%2$s; %1$s<=%3$s; %1$s++) {", reference, from, to);
			if (nest != null) {
				nest.genArrayDoSpec(PutGetItemInfoStream);
			} else {
				if (isPut) {
					StringBuilder format = new StringBuilder("String.format(\"");
					StringBuilder buffer = new StringBuilder();
					format.append(this.array.getName());
					format.append("(%d");
					buffer.append(reference);
					{
						ArrayDoSpec ascend = parent;
						while (ascend != null) {
							format.append(",%d");
							buffer.append(",");
							buffer.append(ascend.reference);
							ascend = ascend.parent;
						}
					}
					// The index list is captured before get(...) is appended, so the same list
					// feeds both the format arguments and the get call.
					String indices = buffer.toString(); buffer.append(",").append(array.referencedName()).append(".get(").append(indices).append(")");
					if (this.array.getAttributes().isString()) {
						format.append(")= \'%s\' \"");
						// Single quotes inside the value are doubled so the value stays valid
						// inside its quotes.
						buffer.append(").replace(\"\'\",\"\'\'\")"); // Simply output the string quoted
					} else
					if (this.array.getAttributes().isBit()) {
						format.append(")= \'%s\'B \"");
						buffer.append(")");
					} else {
						format.append(")= %s \"");
						buffer.append(")"); // do not output the string quoted
					}
					generate("%n%1$s.print(%2$s);", PutGetItemInfoStream, format.append(", ").append(buffer).toString());
				}
			}
			generate("%n}");
		}
		/**
		 * Returns true when the symbol is not an array or the dimension exceeds its rank. It also
		 * returns true when a bound is not an integer literal, or when from/to fall outside the
		 * bounds. dimension is 1-based.
		 */
		public boolean consistencyError() {
			if (!array.getAttributes().isArray()) return true;
			if (dimension > array.getAttributes().getDimensions()) return true;
			int bound;
			try {
				bound=Integer.parseInt(array.getAttributes().getLBound(dimension-1));
			} catch (NumberFormatException e) {
				return true;
			}
			if (from < bound) return true;
			try {
				bound=Integer.parseInt(array.getAttributes().getHBound(dimension-1));
			} catch (NumberFormatException e) {
				return true;
			}
			if (to > bound) return true;
			if (nest != null) return nest.consistencyError();
			return false;
		}
		public String toString() {
			return "ArrayDoSpec: ["+(isPut ? "PUT " : "GET ")+(array != null ? array.referencedName() : String.format("%-"+dimension*4+"s",""))+", DIM "+dimension+", (DO "+reference+"="+from+", "+to+")"+(nest != null ? "\n\t["+nest.toString() : "")+"]"; }
	}
	class OnConditionBlock {
		int blockDepth = 0;
		public Symbol blockSymbol = null;
		String conditionName = null;
		Reference fileReference = null;
		Reference conditionReference = null;
		List<Symbol> checkCondition = null;
		public String className = null;
		public String instanceName = null;
		ParserRuleContext statementctx = null;
		boolean system = false;
		boolean snap = false;
		boolean builtin = false;
		public boolean beingHandled = false;
		public int conditionNo = 0;
		public OnConditionBlock() {
		}
		public String toString() {
			return ("OnConditionBlock: ON "+conditionName+
					(fileReference != null ? "(file:"+fileReference.pliName()+")" : "")+
					(conditionReference != null ? "(condition:"+conditionReference.pliName()+")" : "")+
					(className != null ? " class "+className : "")+(instanceName != null ? " instance "+instanceName : "")+
					(system ? " SYSTEM " : "")+(snap ? " SNAP " : ""));
		}
		public boolean isGlobal() { return !isLocal(); }
		/**
		 * ENDFILE, UNDEFINEDFILE and KEY are tied to a file. Every other condition counts as
		 * global.
		 */
		public boolean isLocal() { return "ENDFILE".equals(conditionName) || "UNDEFINEDFILE".equals(conditionName) || "KEY".equals(conditionName); }
		/**
		 * Searches from the newest entry, so the most recent matching registration wins. File
		 * references match by identity, not by equals.
		 */
		public OnConditionBlock find(OnConditionBlock ocb) {
			for (int i = onConditionBlocks.size()-1; i >= 0; i--) {
				OnConditionBlock lookingAt = onConditionBlocks.get(i);
				if (lookingAt.conditionName.equals(ocb.conditionName) && lookingAt.fileReference == ocb.fileReference) return lookingAt;
			}
			return null;
		}
	}
	/**
	 * Unlike ExprResult.isConstant, this accepts Boolean, BigDecimal, BitSet and strings starting
	 * with a digit, but not Long, Short, Byte or Float.
	 */
	static protected boolean isConstant(Object rhs) {
		if ((rhs instanceof Integer) || (rhs instanceof Double) || (rhs instanceof Boolean) || (rhs instanceof BigDecimal) || (rhs instanceof BitSet)) return true;
		else if (rhs instanceof String) {
			if (((String)rhs).length() > 0) {
				char ch = ((String)rhs).charAt(0);
				if (ch == '\'' || ch == '"' || (ch >= '0' && ch <= '9')) return true;
			}
		}
		return false;
	}
	public GenerationA() {
		// The field is static, so the most recently constructed generator sets it for all of them.
		InheritClass = (EPLICompiler.is(EPLICompiler.MODES.DT, EPLICompiler.SUBMODES.JAVA) ? "Group" : "Variable");
		ErrorHandler.SkipNextNl = false;
		insideIfThenElseBlock = new Stack<Boolean>();
		// The stack starts with FALSE so the outermost level can be read without an empty check.
		insideIfThenElseBlock.push(Boolean.FALSE);
	}
	protected String genAnnotations(Symbol sym, boolean inline) {
		StringBuilder ret = new StringBuilder();
		Attributes attr = sym.getAttributes();
		if (attr.isCharacter()) ret.append(String.format(inline ? "@CHAR(%1$d) " : "%n@CHAR(%1$d)\b", attr.getDigits()));
		else if (attr.isBit()) ret.append(String.format(inline ? "@BIT(%1$d) " : "%n@BIT(%1$d)\b", attr.getDigits()));
		else if (attr.isPicture()) ret.append(String.format(inline ? "@PIC(\"%1$s\") " : "%n@PIC(\"%1$s\")\b", attr.getPicture()));
		else if (attr.isDecimal()) ret.append(String.format(inline ? "@DECIMAL(precision=%1$d,scale=%2$d) " : "%n@DECIMAL(precision=%1$d,scale=%2$d)\b", attr.getDigits(), attr.getScaling()));
		// An offset annotation is emitted only for members with a positive relative offset.
		if (sym.isMember() && sym.getRelativeOffset() > 0) ret.append(String.format(inline ? "@OFF(%1$s) " : "%n@OFF(%1$s)\b", sym.getRelativeOffset()));
		if (attr.isVarying()) {
			ret.append(" ");
			ret.append(String.format(inline ? " @VARY " : " @VARY "));
		}
		return ret.toString();
	}
	protected void generateOnBlockStart(OnConditionBlock existingConditionBlock, ParserRuleContext stmtCtx) {
	}
	/**
	 * Acts only inside a block marked ONUNITBLOCK. All ERROR handlers of the current block share
	 * one catch. Each handler is called in list order, and a SNAP one prints a traceback before
	 * its handler. The finally always follows, even when no catch was generated.
	 */
	protected void generateOnBlockEnd(OnConditionBlock existingConditionBlock, ParserRuleContext stmtCtx) {
		if (Symbol.CurrentBlock().getAttributes().getMisc("ONUNITBLOCK") != null) {
			boolean generatedCatchAlready = false;
			Iterator<OnConditionBlock> iter = onConditionBlocks.iterator();
			while (iter.hasNext()) {
				OnConditionBlock lookingAt = iter.next();
				if (lookingAt.blockSymbol == Symbol.CurrentBlock() && lookingAt.conditionName.equals("ERROR")) {
					if (!generatedCatchAlready) {
						generate("%n} catch (Throwable _condition%1$s) {", lookingAt.conditionNo);
						generatedCatchAlready = true;
					}
					if (lookingAt.snap) {
						if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
							generate("%n");
							generate("%n/**%n * %1$s%n */", "ON "+lookingAt.conditionName+" SNAP");
						}
						generate("%nif (_condition%1$d instanceof Condition) {%nSystem.err.println(\"EPLI ON CONDITION \" + ((Condition)_condition%1$d).onName() + \"RAISED\");%n} else {%nSystem.err.println(\"EPLI ON CONDITION ERROR RAISED: \"+_condition%1$d.getMessage());%n}%nSystem.err.println(\"SNAP Traceback:\");%n_condition%1$d.printStackTrace(System.err);", lookingAt.conditionNo);
					}
					generate("%n%1$s.handler(Condition.valueOf(%2$s));", lookingAt.instanceName, "_condition"+lookingAt.conditionNo);
				}
			}
			generate("%n} finally {");
			iter = onConditionBlocks.iterator();
			while (iter.hasNext()) {
				OnConditionBlock lookingAt = iter.next();
				// Every handler of this block is reverted and then removed, so a later find() no
				// longer returns it.
				if (lookingAt.blockSymbol == Symbol.CurrentBlock()) {
					generate("%n%1$s.revertStatement();", lookingAt.instanceName);
					iter.remove();
				}
			}
			generate("%n} // of ON unit block");
		}
	}
	protected static String InheritClass;
	/**
	 * Shared BIT(1) attributes for every comparison result.
	 */
	protected final Attributes compareToAttr = new Attributes().addAttribute("BIT(1)").setPrimitive();
	protected String outputDirectory = null;
	protected String packageDirectory = null;

	protected int indent = 0;
	protected int blockDepth = 0;
	protected int procDepth = 0;
	protected int doBlock = 1;
	protected List<ParserRuleContext> privateMethods = new LinkedList<ParserRuleContext>();
	protected Attributes targetType = null;
	protected LinkedList<OnConditionBlock> onConditionBlocks = new LinkedList<OnConditionBlock>();
	protected Stack<Boolean> insideIfThenElseBlock = null;
	private int statementOutputLineStart = 0;
	private int statementOutputLineCount = 1;

}
