package com.welbenex.epli.pli;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.ErrorHandler;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.TerminalNode;

// Helper routines for choosing accessors and casts for generated expressions, plus visitor
// fallbacks that report unsupported or missing parse tree nodes.
public class GenerationA extends PLIBaseVisitor<Object> {

	private static boolean useFactory(String type) {
		return !"Group".equals(type) && !"String".equals(type) && !"java.math.BigDecimal".equals(type) && !"java.math.BigInteger".equals(type);
	}

	private static String baseAccessor(String type) {
		switch (type) {
		default:
			// Unlisted types lowercase their name, so "Double" gives ".doubleValue()". BitSet
			// values need no accessor.
			return "." + type.toLowerCase() + "Value()";
		case "Picture":
			return ".toRawString()";
		case "Integer":
			return ".intValue()";
		case "Complex":
			return ".doubleValue()";
		case "String":
		case "java.math.BigDecimal":
		case "java.math.BigInteger":
		case "FixedBin":
			return ".toString()";
		case "java.util.BitSet":
			return "";
		}
	}

	// Unwraps "Type.valueOf(x)" to "x", otherwise appends the matching xxxValue() accessor.
	private static String toPrimitive(String expr, String type) {
		if (expr.startsWith(type + ".valueOf(")) {
			// ".valueOf(" is 9 characters and the final character is taken as the call's closing
			// parenthesis. For example, "Integer.valueOf(x)" with type "Integer" gives
			// substring(16, 17), which is "x".
			return expr.substring(type.length() + 9, expr.length() - 1);
		}
		StringBuilder ret = new StringBuilder();
		ret.append(expr);
		if (type.equals("Integer")) {
			ret.append(".intValue()");
		} else {
			ret.append(".");
			ret.append(type.toLowerCase());
			ret.append("Value()");
		}
		return ret.toString();
	}

	/**
	 * Tells whether the generated expression appears to be a single wrapped value, i.e. it has no
	 * top-level operator, numeric or boolean literal, primitive cast or primitive accessor.
	 *
	 * @param expr the object to be casted
	 * @return whether the expression "appears" wrapped
	 */
	private static boolean isWrappered(Object expr) {
		if (expr == null || !(expr instanceof String)) { return false; }
		int paren = 0;
		boolean wrapped = true;
		boolean inName = false;
		String exprstr = expr.toString();
		if (exprstr.length() > 0 && exprstr.charAt(0) == '"') {
			return false;
		}
		for (int i = 0; i < exprstr.length(); i ++) {
			switch (exprstr.charAt(i)) {
				case '*':
				case '+':
				case '-':
				case '/':
				case '<':
				case '>':
				case '^':
				case '=':
				case '!':
					if (wrapped) {
						return false;
					}
					inName = false;
					break;
				case 'a':
				case 'c':
				case 'e':
				case 'g':
				case 'h':
				case 'j':
				case 'k':
				case 'm':
				case 'n':
				case 'o':
				case 'p':
				case 'q':
				case 'r':
				case 'u':
				case 'v':
				case 'w':
				case 'x':
				case 'y':
				case 'z':
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
				case 'G':
				case 'H':
				case 'I':
				case 'J':
				case 'K':
				case 'L':
				case 'M':
				case 'N':
				case 'O':
				case 'P':
				case 'Q':
				case 'R':
				case 'S':
				case 'U':
				case 'V':
				case 'W':
				case 'X':
				case 'Y':
				case 'Z':
				case '_':
				case '$':
					inName = true;
					break;
				case '.':
					inName = false;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					// A digit outside a name starts a numeric literal. Digits inside an identifier
					// such as "v1" are allowed.
					if (wrapped && !inName) {
						return false;
					}
					break;
				case '(':
					// A '(' after a name starts a call. Its arguments are skipped until the
					// matching ')', so operators and literals inside them do not count. A leading
					// '(' that is not after a name is not counted, so "(int)x" still reaches the
					// "int)" check.
					if (!wrapped || inName) {
						paren ++;
						wrapped = false;
					}
					inName = false;
					break;
				case ')':
					if (!wrapped) {
						paren --;
						// The expression counts as wrapped again only once the call's parenthesis
						// depth returns to zero.
						wrapped = (paren == 0);
					}
					inName = false;
					break;
				case 's':
					if (wrapped && (exprstr.substring(i).startsWith("shortValue()") || exprstr.substring(i).startsWith("short)"))) {
						return false;
					}
					inName = true;
					break;
				case 'i':
					if (wrapped && (exprstr.substring(i).startsWith("intValue()") || exprstr.substring(i).startsWith("int)"))) {
						return false;
					}
					inName = true;
					break;
				case 'l':
					if (wrapped && (exprstr.substring(i).startsWith("longValue()") || exprstr.substring(i).startsWith("long)"))) {
						return false;
					}
					inName = true;
					break;
				case 'f':
					if (wrapped && (exprstr.substring(i).startsWith("floatValue()") || exprstr.substring(i).startsWith("float)") || exprstr.substring(i).startsWith("false"))) {
						return false;
					}
					inName = true;
					break;
				case 'd':
					if (wrapped && (exprstr.substring(i).startsWith("doubleValue()") || exprstr.substring(i).startsWith("double)"))) {
						return false;
					}
					inName = true;
					break;
				case 'b':
					if (wrapped && (exprstr.substring(i).startsWith("byteValue()") || exprstr.substring(i).startsWith("byte)") || exprstr.substring(i).startsWith("booleanValue()") || exprstr.substring(i).startsWith("boolean)"))) {
						return false;
					}
					inName = true;
					break;
				case 't':
					if (wrapped && exprstr.substring(i).startsWith("true")) {
						return false;
					}
					inName = true;
					break;
				default:
					inName = true;
					break;
			}
		}
		return true;
	}

	// Produces generated code converting obj to the given type, by accessor, conversion call or cast.
	protected static String castTo(String type, Object obj) {
		StringBuilder ret = new StringBuilder();
		boolean wrappered = false;
		switch (type) {
			case "Integer":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Integer");
					}
					if (obj instanceof String) {
						// An empty string literal becomes a zero literal, and any other string
						// literal goes through EPLIConversion. The cast prefix is then applied to
						// the result, for example "(int)0.0".
						if (obj.toString().equals("\"\"")) {
							obj = "0.0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.intValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(int)");
				break;
			case "Short":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Short");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.shortValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(short)");
				break;
			case "Byte":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Byte");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.byteValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(byte)");
				break;
			case "Long":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Long");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0L";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.longValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(long)");
				break;
			case "Double":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Double");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0.0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.doubleValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(double)");
				break;
			case "Float":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Float");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0.0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.floatValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(float)");
				break;
			case "Boolean":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Boolean");
					}
					if (obj instanceof String && obj.toString().equals("\"\"")) {
						obj = "false";
					}
				}
				ret.append("(boolean)");
				break;
			default:
				if (type.startsWith("Pointer")) {
					// Pointer types are wrapped as "((Type)obj)". A non-null value of any other
					// unlisted type is returned unchanged.
					ret.append("((");
					ret.append(type);
					ret.append(")");
					wrappered = true;
				} else {
					if (obj != null) {
						return obj.toString();
					}
				}
		}
		if (obj != null) {
			if (ret.length() == 0) {
				return obj.toString();
			}
			ret.append(obj);
			// A Long value gets an L suffix so the generated literal is a long, for example
			// "(long)5L".
			if (obj instanceof Long && "Long".equals(type)) {
				ret.append("L");
			}
		}
		// When obj is null, the result is only the cast prefix, such as "(int)", closed for
		// pointer types.
		if (wrappered) {
			ret.append(")");
		}
		return ret.toString();
	}

	/**
	 * Removes the first cast, i.e. a parenthesized type name, from the generated expression.
	 * The text is returned unchanged when no such cast is found.
	 */
	public static String deCast(String text) {
		int cnt = 0;
		int lastlparen = 0;
		for (int i = 0; i < text.length(); i ++) {
			if (text.charAt(i) == '(') {
				cnt ++;
				lastlparen = i;
			} else if (text.charAt(i) == ')') {
				if (cnt > 0) {
					if (lastlparen > 0) {
						// Only a cast at the start, possibly after opening parentheses, is
						// removed. For example, "(int)x" gives "x", and "((int)x)" gives "(x)".
						// Text starting with any other character is returned at once.
						return text.substring(0, lastlparen) + text.substring(i + 1);
					} else {
						return text.substring(i + 1);
					}
				} else {
					// A ')' with no '(' before it, or text ending inside an open parenthesis, is
					// reported as an assertion failure, and the text is returned unchanged.
					EPLI.Assert(false, "decast");
					return text;
				}
			} else if (cnt == 0) {
				return text;
			} else if (text.charAt(i) >= 'a' && text.charAt(i) <= 'z'
					|| text.charAt(i) >= 'A' && text.charAt(i) <= 'Z'
					|| text.charAt(i) >= '0' && text.charAt(i) <= '9'
					|| text.charAt(i) == '.' || text.charAt(i) == '_' || text.charAt(i) == '$') {
				// type name character, keep scanning
			} else {
				return text;
			}
		}
		EPLI.Assert(false, "decast");
		return text;
	}

	// Strips parentheses that enclose the whole expression.
	public static String deParen(String text) {
		int cnt = 0;
		int len = text.length();
		for (int i = 0; i < len; i ++) {
			if (text.charAt(i) == '(') {
				cnt ++;
			} else if (text.charAt(i) == ')') {
				cnt --;
			} else if (cnt == 0) {
				// Any non-parenthesis character at depth zero means the outer parentheses do not
				// enclose everything. For example, "(a)+(b)" is returned unchanged.
				return text;
			}
		}
		if (cnt == 0 && len > 0) {
			text = text.substring(1, len - 1);
			if (!text.isEmpty() && text.charAt(0) == '(') {
				// Nested enclosing parentheses are stripped one pair per call, so "((a+b))"
				// becomes "a+b".
				return deParen(text);
			}
			return text;
		}
		return text;
	}

	protected Object reqVisit(ParserRuleContext ctx, String name, ParserRuleContext near) {
		if (ctx != null) {
			return visit(ctx);
		}
		else {
			// A missing required child is reported at the start of the nearby node, and nothing is
			// visited.
			ErrorHandler.Error(8, near.getStart(), 341, name);
			return null;
		}
	}

	protected Object notSupportedVisit(ParserRuleContext ctx, String option) {
		if (ctx != null) {
			ErrorHandler.Error(0, ctx.getStart(), 336, option);
			// The unsupported option is reported, but the node is still visited so its children
			// are processed.
			return visit(ctx);
		}
		else {
			return null;
		}
	}

	protected Object notSupportedVisit(List<?> ctxlist, String option) {
		if (ctxlist != null && ctxlist.size() != 0) {
			Object obj = ctxlist.get(0);
			if (obj instanceof ParserRuleContext) {
				// A single report is made, at the first element's position, and then every element
				// is visited.
				ErrorHandler.Error(0, ((ParserRuleContext)obj).getStart(), 336, option);
			} else if (obj instanceof TerminalNode) {
				ErrorHandler.Error(0, ((TerminalNode)obj).getSymbol(), 336, option);
			} else {
				EPLI.Assert(false);
			}
			return maybeVisit(ctxlist);
		}
		else {
			return null;
		}
	}

	protected void notSupportedVisit(TerminalNode tn, String option) {
		if (tn != null) {
			ErrorHandler.Error(0, tn.getSymbol(), 336, option);
		}
	}

	protected Object maybeVisit(ParserRuleContext ctx) {
		if (ctx != null) {
			return visit(ctx);
		}
		else {
			return null;
		}
	}

	protected Object maybeVisit(List<?> ctx) {
		Object first = null;
		if (ctx != null) {
			for (Object aCtx : ctx) {
				if (aCtx instanceof ParserRuleContext) {
					if (first == null) {
						// Only rule contexts are visited, and terminal nodes are skipped. If a
						// visit returns null, the next rule context's result becomes the one
						// returned.
						first = visit((ParserRuleContext) aCtx);
					} else {
						visit((ParserRuleContext) aCtx);
					}
				}
			}
		}
		return first;
	}
}
