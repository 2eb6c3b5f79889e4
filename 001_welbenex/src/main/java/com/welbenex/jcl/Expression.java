package com.welbenex.jcl;

import java.util.ArrayList;
import java.util.List;

/**
 * The relational expression of an IF statement: RC, ABEND, ABENDCC and RUN (each alone or after a
 * step name, as in STEP1.RC or STEP1.PSTEP.RUN), numbers, the relational operators (GT &gt; GE &gt;= NL ¬&lt;
 * LT &lt; LE &lt;= NG ¬&gt; EQ = NE ¬=), NOT ¬, AND &amp;, OR | and parentheses. The keywords take their values
 * from the symbols the interpreter sets before a step (RC, RUN, ABENDCC, with or without "step.").
 */
public class Expression {

	public static enum RelationalOperator {
		EQ, NE, GT, GE, LT, LE
	}

	private final String text;
	private final List<String> tokens;
	private int pos;
	private NameValue symbols;

	public Expression(String text) {
		this.text = text.trim();
		this.tokens = tokenize(this.text);
	}

	/**
	 * Unknown text gives null, which callers take as "no operator".
	 */
	public static RelationalOperator toOperator(String op) {
		switch (op.toUpperCase()) {
		case "EQ": case "=":
			return RelationalOperator.EQ;
		case "NE": case "¬=": case "^=": case "!=":
			return RelationalOperator.NE;
		case "GT": case ">":
			return RelationalOperator.GT;
		case "GE": case ">=": case "NL": case "¬<": case "^<":
			return RelationalOperator.GE;
		case "LT": case "<":
			return RelationalOperator.LT;
		case "LE": case "<=": case "NG": case "¬>": case "^>":
			return RelationalOperator.LE;
		default:
			return null;
		}
	}

	/**
	 * Example: "STEP1.RC>=4" gives STEP1.RC, >=, 4. A two-character operator is one of <>=¬^!
	 * followed by one of <>=, so "¬=" is one token and a lone "¬" is NOT. Words are upper-cased;
	 * operators are kept as written.
	 */
	private static List<String> tokenize(String s) {
		List<String> out = new ArrayList<String>();
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '(' || c == ')' || c == '&' || c == '|') {
				out.add(String.valueOf(c));
				i++;
			} else if ("<>=¬^!".indexOf(c) >= 0) {
				int j = i + 1;
				if (j < s.length() && "<>=".indexOf(s.charAt(j)) >= 0) {
					j++;
				}
				out.add(s.substring(i, j));
				i = j;
			} else {
				int j = i;
				while (j < s.length() && !Character.isWhitespace(s.charAt(j)) && "()&|<>=¬^!".indexOf(s.charAt(j)) < 0) {
					j++;
				}
				out.add(s.substring(i, j).toUpperCase());
				i = j;
			}
		}
		return out;
	}

	/**
	 * pos and symbols are fields, so each instance runs one evaluation at a time. A result that is
	 * not a Boolean, such as a bare "RC", counts as false.
	 */
	public synchronized boolean evaluate(NameValue symbols) {
		this.symbols = symbols;
		pos = 0;
		Object v = orExpr();
		return Boolean.TRUE.equals(v);
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	/**
	 * OR binds looser than AND, and AND looser than NOT, so A | B & C is A | (B & C).
	 */
	private Object orExpr() {
		Object left = andExpr();
		while ("OR".equals(peek()) || "|".equals(peek())) {
			pos++;
			Object right = andExpr();
			left = Boolean.TRUE.equals(left) || Boolean.TRUE.equals(right);
		}
		return left;
	}

	private Object andExpr() {
		Object left = notExpr();
		while ("AND".equals(peek()) || "&".equals(peek())) {
			pos++;
			Object right = notExpr();
			left = Boolean.TRUE.equals(left) && Boolean.TRUE.equals(right);
		}
		return left;
	}

	private Object notExpr() {
		String t = peek();
		if ("NOT".equals(t) || "¬".equals(t) || "^".equals(t) || "!".equals(t)) {
			pos++;
			// NOT applies to a whole relation, since notExpr reaches relation(): "NOT RC = 0"
			// negates RC = 0.
			return !Boolean.TRUE.equals(notExpr());
		}
		return relation();
	}

	private Object relation() {
		Object left;
		if ("(".equals(peek())) {
			pos++;
			left = orExpr();
			// A missing ")" is passed over without an error.
			if (")".equals(peek())) {
				pos++;
			}
		} else {
			left = operand();
		}
		String t = peek();
		RelationalOperator op = t == null ? null : toOperator(t);
		if (op == null) {
			return left;
		}
		pos++;
		// A parenthesized right side is parsed as a full relation.
		Object right = "(".equals(peek()) ? relation() : operand();
		// Two Booleans compare only with EQ or NE. Any other operator, or a missing value on
		// either side, gives false below.
		if (left instanceof Boolean && right instanceof Boolean) {
			if (op == RelationalOperator.EQ) {
				return left.equals(right);
			}
			if (op == RelationalOperator.NE) {
				return !left.equals(right);
			}
		}
		if (left == null || right == null || left instanceof Boolean || right instanceof Boolean) {
			return false;
		}
		int cmp;
		try {
			// Two numbers compare as integers, so 10 > 9. If either side is not a number, the
			// sides compare as text, where "10" < "9".
			cmp = Integer.compare(Integer.parseInt(left.toString()), Integer.parseInt(right.toString()));
		} catch (NumberFormatException e) {
			cmp = left.toString().compareTo(right.toString());
		}
		switch (op) {
		case EQ:
			return cmp == 0;
		case NE:
			return cmp != 0;
		case GT:
			return cmp > 0;
		case GE:
			return cmp >= 0;
		case LT:
			return cmp < 0;
		default:
			return cmp <= 0;
		}
	}

	/**
	 * A number or code as written, the RC/ABENDCC of a step (null when it has none), or the truth
	 * of ABEND and RUN.
	 */
	private Object operand() {
		String t = peek();
		if (t == null) {
			return null;
		}
		pos++;
		// The keyword is the text after the last dot. "STEP1.PSTEP.RC" gives keyword RC and prefix
		// "STEP1.PSTEP.".
		String keyword = t.substring(t.lastIndexOf('.') + 1);
		String prefix = t.substring(0, t.length() - keyword.length());
		switch (keyword) {
		case "RC":
		case "ABENDCC": {
			// Looked up by the whole token, step qualifiers included.
			NameValue nv = symbols == null ? null : symbols.get(t);
			return nv == null ? null : nv.evaluate(null);
		}
		case "ABEND":
			// ABEND is true when an ABENDCC symbol exists for the same step.
			return symbols != null && symbols.contains(prefix + "ABENDCC");
		case "RUN": {
			NameValue nv = symbols == null ? null : symbols.get(t);
			// RUN is true only when its symbol's value is exactly "TRUE".
			return nv != null && "TRUE".equals(nv.evaluate(null));
		}
		case "TRUE":
			return Boolean.TRUE;
		case "FALSE":
			return Boolean.FALSE;
		default:
			// Numbers stay strings here; relation() parses them when it compares.
			return t;
		}
	}

	@Override
	public String toString() {
		return text;
	}
}
