/*
 * Builds typed syntax tree nodes from PL/I expression parse trees. The public entry points map a
 * scope name to a Scope, falling back to the symbol table's current scope, and hand the tree to
 * expression. expression walks the grammar's levels recursively: one child passes through, two
 * children make a unary node, and three make a binary node typed by compare or math. References go
 * through reference and name, which resolve a name to a procedure call, a variable or a builtin
 * call. A part that can't be handled logs a warning and yields null, and operators and subscripts
 * pass a null operand up as a null result.
 */
package com.welbenex.compiler;

import com.welbenex.compiler.ast.Node;
import com.welbenex.compiler.ast.NodeBuiltinCall;
import com.welbenex.compiler.ast.NodeComparisionExpression;
import com.welbenex.compiler.ast.NodeExpression;
import com.welbenex.compiler.ast.NodeIdentifier;
import com.welbenex.compiler.ast.NodeLiteral;
import com.welbenex.compiler.ast.NodeLogicalExpression;
import com.welbenex.compiler.ast.NodeMathExpression;
import com.welbenex.compiler.ast.NodeProcedureCall;
import com.welbenex.compiler.ast.NodeUnaryExpression;
import com.welbenex.compiler.ast.TypeBigDecimal;
import com.welbenex.compiler.ast.TypeEvaluated;
import com.welbenex.compiler.ast.TypeInteger;
import com.welbenex.compiler.ast.TypeString;
import com.welbenex.compiler.generator.Utils;
import com.welbenex.compiler.symtab.Scope;
import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolTable;
import com.welbenex.compiler.symtab.spec.BuiltinSpecifier;
import com.welbenex.compiler.symtab.spec.GroupSpecifier;
import com.welbenex.epli.pli.PLII.*;
import com.welbenex.epli.pli.PLIIBaseVisitor;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Turns PL/I expressions and references into syntax tree nodes, with names resolved in a
 * procedure's scope and each node typed. Base of the declaration and code visitors.
 */
public class ExpressionParser extends PLIIBaseVisitor<Object> {

	private final static Logger LOG = Logger.getLogger(ExpressionParser.class.getName());

	/**
	 * Names here become builtin calls only when the scope resolves no symbol of that name, so a
	 * declared variable or procedure called LENGTH hides the builtin.
	 */
	private static final Set<String> BUILTINS = new HashSet<>(Arrays.asList("ABS", "ADDR", "CEIL", "DATE", "FLOOR",
			"INDEX", "INDEXR", "LENGTH", "MAX", "MIN", "MOD", "NULL", "REM", "SQRT", "STRING", "SUBSTR", "TIME",
			"TRANSLATE", "TRIM", "TYPE", "UNSPEC", "VERIFY"));

	/**
	 * These builtins are typed as strings; every other builtin starts as an integer, and the
	 * arithmetic ones below then take their arguments' type.
	 */
	private static final Set<String> STRINGBUILTINS = new HashSet<>(Arrays.asList("DATE", "STRING", "SUBSTR", "TIME",
			"TRANSLATE", "TRIM"));

	private static final Set<String> ARITHMETICBUILTINS = new HashSet<>(Arrays.asList("ABS", "CEIL", "FLOOR", "MAX", "MIN",
			"MOD", "REM"));

	protected final SymbolTable symbolTable;

	public ExpressionParser(SymbolTable symbolTable) {
		this.symbolTable = symbolTable;
	}

	public Position getStart(ParserRuleContext ctx) {
		return new Position(ctx.getStart().getLine(), ctx.getStart().getCharPositionInLine());
	}

	public Position getStop(ParserRuleContext ctx) {
		return new Position(ctx.getStop().getLine(), ctx.getStop().getCharPositionInLine());
	}

	public boolean isBuiltin(String name) {
		return BUILTINS.contains(name.toUpperCase());
	}

	/**
	 * An expression used as a value; null when a part of it can't be turned into Java.
	 */
	public NodeExpression parseExpression(ExpressionContext ctx, String scope) {
		if (ctx == null)
			return null;
		// The top expression rule wraps expression7, where the recursion begins; marking the
		// result RIGHT flags it as a value that is read, unlike an assignment target from
		// parseReference.
		NodeExpression e = expression(ctx.expression7(), scope(scope));
		if (e != null)
			e.setSide(Node.Side.RIGHT);
		return e;
	}

	/**
	 * A reference as it stands, e.g. the target of an assignment.
	 */
	public NodeExpression parseReference(ReferenceContext ctx, String scope) {
		return ctx == null ? null : reference(ctx, scope(scope));
	}

	/**
	 * One INITIAL item: an expression, a constant or a reference.
	 */
	public NodeExpression parseItem(ParserRuleContext ctx, String scope) {
		if (ctx instanceof ExpressionContext)
			return parseExpression((ExpressionContext) ctx, scope);
		if (ctx instanceof ConstantContext)
			return constant((ConstantContext) ctx);
		NodeExpression e = parseReference((ReferenceContext) ctx, scope);
		if (e != null)
			e.setSide(Node.Side.RIGHT);
		return e;
	}

	private Scope scope(String name) {
		Scope scope = name == null ? null : symbolTable.getScope(name);
		// A null or unknown scope name silently falls back to the current scope.
		return scope != null ? scope : symbolTable.getCurrentScope();
	}

	private NodeExpression expression(ParseTree tree, Scope scope) {
		ParserRuleContext ctx = (ParserRuleContext) tree;
		// Expression0 is the primary level: a constant, a reference, or a parenthesised
		// expression7 that restarts the recursion.
		if (ctx instanceof Expression0Context) {
			Expression0Context e0 = (Expression0Context) ctx;
			if (e0.constant() != null)
				return constant(e0.constant());
			if (e0.reference() != null) {
				NodeExpression e = reference(e0.reference(), scope);
				if (e != null)
					e.setSide(Node.Side.RIGHT);
				return e;
			}
			return expression(e0.expression7(), scope);
		}
		if (ctx.getChildCount() == 1)
			return expression(ctx.getChild(0), scope);
		if (ctx.getChildCount() == 2) {
			NodeExpression operand = expression(ctx.getChild(1), scope);
			if (operand == null)
				return null;
			// Text "+" gives PLUS and "-" gives MINUS; any other prefix operator is taken as NOT,
			// whose result gets no evaluated type, while PLUS and MINUS keep the operand's type.
			Node.Token op = ctx.getChild(0).getText().equals("+") ? Node.Token.PLUS : ctx.getChild(0).getText().equals("-") ? Node.Token.MINUS : Node.Token.NOT;
			NodeUnaryExpression unary = NodeUnaryExpression.create(getStart(ctx), getStop(ctx), op, operand);
			unary.setEvaluatedType(op == Node.Token.NOT ? null : operand.getEvaluatedType());
			return unary;
		}
		// Both operands are built before the operator is looked at, and either one being null
		// makes the whole binary expression null.
		NodeExpression left = expression(ctx.getChild(0), scope);
		NodeExpression right = expression(ctx.getChild(2), scope);
		if (left == null || right == null)
			return null;
		TerminalNode operator = (TerminalNode) ctx.getChild(1);
		// Upper-cased so the keywords or and and match the same cases as | and &.
		String op = operator.getText().toUpperCase();
		NodeExpression e;
		switch (op) {
		case "|":
		case "OR":
			e = NodeLogicalExpression.create(getStart(ctx), getStop(ctx), Node.Token.OR, left, right);
			break;
		case "&":
		case "AND":
			e = NodeLogicalExpression.create(getStart(ctx), getStop(ctx), Node.Token.AND, left, right);
			break;
		case "=": e = compare(ctx, Node.Token.EQ, left, right); break;
		case "<": e = compare(ctx, Node.Token.LT, left, right); break;
		case ">": e = compare(ctx, Node.Token.GT, left, right); break;
		case "<=": e = compare(ctx, Node.Token.LE, left, right); break;
		case ">=": e = compare(ctx, Node.Token.GE, left, right); break;
		case "+": e = math(ctx, Node.Token.PLUS, left, right); break;
		case "-": e = math(ctx, Node.Token.MINUS, left, right); break;
		case "*": e = math(ctx, Node.Token.MULTIPLY, left, right); break;
		case "/": e = math(ctx, Node.Token.DIVIDE, left, right); break;
		case "||":
			// Concatenation is built as a PLUS node and its type then forced to string; 1 || 2
			// would otherwise be typed as an integer sum.
			e = math(ctx, Node.Token.PLUS, left, right);
			e.setEvaluatedType(new TypeString());
			break;
		default:
			// At the Expression5 level any operator not matched above is read as not-equal; at
			// other levels an unknown operator is logged and gives null.
			if (ctx instanceof Expression5Context) {
				e = compare(ctx, Node.Token.NE, left, right);
				break;
			}
			LOG.warning("[" + ctx.getStart().getLine() + "] operator not supported: " + operator.getText());
			return null;
		}
		return e;
	}

	private NodeExpression compare(ParserRuleContext ctx, Node.Token token, NodeExpression left, NodeExpression right) {
		return NodeComparisionExpression.create(getStart(ctx), getStop(ctx), token, left, right);
	}

	/**
	 * Arithmetic is done in BigDecimal when an operand is decimal, else in int.
	 */
	private NodeExpression math(ParserRuleContext ctx, Node.Token token, NodeExpression left, NodeExpression right) {
		NodeMathExpression e = NodeMathExpression.create(getStart(ctx), getStop(ctx), token, left, right);
		TypeEvaluated l = left.getEvaluatedType();
		TypeEvaluated r = right.getEvaluatedType();
		// Decimal wins over string, and string over integer: an integer plus a decimal is
		// BigDecimal, an integer plus a string is String, and two operands with no evaluated type
		// are Integer.
		if (l instanceof TypeBigDecimal || r instanceof TypeBigDecimal)
			e.setEvaluatedType(new TypeBigDecimal());
		else if (l instanceof TypeString || r instanceof TypeString)
			e.setEvaluatedType(new TypeString());
		else
			e.setEvaluatedType(new TypeInteger());
		return e;
	}

	private NodeExpression constant(ConstantContext ctx) {
		Position start = getStart(ctx), stop = getStop(ctx);
		String text = ctx.getText();
		NodeLiteral literal;
		if (ctx.integerConstant() != null) {
			// The regular expression drops a leading parenthesised number and the replace drops
			// underscores, so (3)1_000 becomes 1000.
			literal = NodeLiteral.create(start, stop, Node.Token.INTEGER, text.replaceFirst("^\\(\\d+\\)", "").replace("_", ""));
			literal.setEvaluatedType(new TypeInteger());
		} else if (ctx.decimalConstant() != null || ctx.floatConstant() != null) {
			literal = NodeLiteral.create(start, stop, Node.Token.DECIMAL, text);
			literal.setEvaluatedType(new TypeBigDecimal());
		} else if (ctx.stringConstant() != null) {
			StringBuilder sb = new StringBuilder("\"");
			for (RepeatedStringConstantContext r : ctx.stringConstant().repeatedStringConstant()) {
				String q = r.quotedString().getText();
				// The first character of the quoted text is the quote in use, so doubled quotes of
				// that kind are undoubled: 'IT''S' gives IT'S.
				String body = q.substring(1, q.length() - 1).replace(q.substring(0, 1) + q.substring(0, 1), q.substring(0, 1));
				// The body is appended NUMBER times when a count is given and once otherwise;
				// backslashes are escaped before double quotes so the added escapes are not
				// doubled.
				int times = r.NUMBER() != null ? Integer.parseInt(r.NUMBER().getText()) : 1;
				for (int i = 0; i < times; i++)
					sb.append(body.replace("\\", "\\\\").replace("\"", "\\\""));
			}
			literal = NodeLiteral.create(start, stop, Node.Token.STRING, sb.append('"').toString());
			literal.setEvaluatedType(new TypeString());
		} else if (ctx.bitConstant() != null && text.matches("'[01]'B")) {
			literal = NodeLiteral.create(start, stop, Node.Token.INTEGER, text.charAt(1) == '1' ? "true" : "false");
		} else {
			LOG.warning("[" + ctx.getStart().getLine() + "] constant not supported: " + text);
			return null;
		}
		return literal;
	}

	private NodeExpression reference(ReferenceContext ctx, Scope scope) {
		if (ctx.simpleReference() != null) {
			return name(ctx, ctx.simpleReference().getText(), null, scope);
		}
		if (ctx.builtinFunction() != null) {
			return name(ctx, ctx.builtinFunction().identifier().getText(), ctx.builtinFunction().expression(), scope);
		}
		// A compound reference builds its base reference first.
		NodeExpression base = reference(ctx.reference(), scope);
		if (ctx.DOT() != null || ctx.MINUSGT() != null || ctx.EQUALGT() != null) {
			// With -> or => the base is dropped and only the name after the arrow is resolved.
			if (ctx.DOT() == null)
				return name(ctx, ctx.identifier().getText(), null, scope);
			if (!(base instanceof NodeIdentifier))
				return null;
			// A dot needs an identifier base. The field is looked up in the group specifier of the
			// symbol of the node getIdentifierNode returns, and added under that node. The whole
			// reference then takes the field's type, and an unknown field logs a warning and gives
			// null.
			NodeIdentifier leaf = ((NodeIdentifier) base).getIdentifierNode();
			GroupSpecifier group = (GroupSpecifier) leaf.getSymbol().getGroupSpecifier();
			Symbol field = group == null ? null : group.getField(ctx.identifier().getText());
			if (field == null) {
				LOG.warning("[" + ctx.getStart().getLine() + "] unknown member " + ctx.getText());
				return null;
			}
			NodeIdentifier member = NodeIdentifier.create(getStart(ctx), getStop(ctx), Node.Token.IDENTIFIER, field);
			member.setEvaluatedType(Utils.getEvaluatedType(field));
			leaf.addNode(member);
			base.setEvaluatedType(member.getEvaluatedType());
			return base;
		}
		// reference ( subscripts or arguments )
		if (base instanceof NodeIdentifier) {
			NodeIdentifier leaf = ((NodeIdentifier) base).getIdentifierNode();
			for (ArrayExpressionContext a : ctx.arrayExpression()) {
				NodeExpression index = parseExpression(a.expression(), scope.getName());
				if (index == null)
					return null;
				leaf.getArrayExpressions().add(index);
			}
		}
		return base;
	}

	/**
	 * A name, with arguments when given: a variable (the arguments are subscripts), a procedure
	 * called as a function, or a builtin.
	 */
	private NodeExpression name(ParserRuleContext ctx, String name, List<ExpressionContext> args, Scope scope) {
		// Resolution order is a procedure or variable from the scope, then a builtin, then a
		// warning with null.
		Symbol symbol = scope == null ? null : scope.resolve(name);
		if (symbol != null && symbol.isProcedure()) {
			NodeProcedureCall call = NodeProcedureCall.create(getStart(ctx), getStop(ctx), Node.Token.CALL, symbol);
			call.setInExpression(true);
			if (args != null) {
				for (ExpressionContext a : args)
					call.addParam(parseExpression(a, scope.getName()));
			}
			return call;
		}
		if (symbol != null) {
			NodeIdentifier identifier = NodeIdentifier.create(getStart(ctx), getStop(ctx), Node.Token.IDENTIFIER, symbol);
			identifier.setEvaluatedType(Utils.getEvaluatedType(symbol));
			if (args != null) {
				for (ExpressionContext a : args)
					identifier.getArrayExpressions().add(parseExpression(a, scope.getName()));
			}
			return identifier;
		}
		if (isBuiltin(name)) {
			// Each builtin reference gets a fresh symbol with a BuiltinSpecifier under the
			// upper-cased name, not one taken from the symbol table.
			Symbol builtin = Symbol.create(getStart(ctx), getStop(ctx), name.toUpperCase());
			builtin.addSpecifier(new BuiltinSpecifier());
			NodeBuiltinCall call = NodeBuiltinCall.create(getStart(ctx), getStop(ctx), Node.Token.CALL, builtin);
			call.setEvaluatedType(STRINGBUILTINS.contains(name.toUpperCase()) ? new TypeString() : new TypeInteger());
			if (args != null) {
				for (ExpressionContext a : args)
					call.getParams().add(parseExpression(a, scope == null ? null : scope.getName()));
			}
			// The arithmetic builtins give the type of their first argument; MAX and MIN that of
			// the widest (decimal over binary), MOD and REM of a binary one by a decimal one decimal.
			if (ARITHMETICBUILTINS.contains(name.toUpperCase()) && !call.getParams().isEmpty() && call.getParams().get(0) != null) {
				call.setEvaluatedType(call.getParams().get(0).getEvaluatedType());
				for (NodeExpression p : call.getParams())
					if ((name.toUpperCase().matches("MAX|MIN") || name.toUpperCase().matches("MOD|REM") && call.getEvaluatedType() != null) && p != null && p.getEvaluatedType() instanceof TypeBigDecimal)
						call.setEvaluatedType(p.getEvaluatedType());
			}
			return call;
		}
		// A name that is neither declared nor a builtin is logged with its line and gives null.
		LOG.warning("[" + ctx.getStart().getLine() + "] undefined name " + name);
		return null;
	}
}
