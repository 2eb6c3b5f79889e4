package com.welbenex.epli.mpp;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;

import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Macro preprocessor, second pass, first half: the state of the walk, the output, the evaluation
 * of preprocessor expressions and variables, preprocessor procedures, %GOTO and %INCLUDE. The
 * expansion of the source and the preprocessor statements that control it are in EPLPPhase2B.
 */
public class EPLPPhase2A extends PLPBaseVisitor<Object> {

	/** Thrown by %GOTO; the preprocessor unit that holds the target resumes there. */
	protected static class GoToException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		GoToException(String label) {
			super(label);
		}
	}

	/** Thrown by RETURN; it carries the value out of the procedure body. */
	protected static class ReturnException extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final Object value;
		ReturnException(Object value) {
			super(null, null, false, false);
			this.value = value;
		}
	}

	/** The preprocessor built-in functions and whether each one is active. */
	protected static class Builtins {
		private static final String[] NAMES = {"COUNTER", "INDEX", "LENGTH", "MAX", "MIN", "SUBSTR", "TRANSLATE", "TRIM"};
		private Set<String> active = new HashSet<String>();
		private int counter = 0;

		Builtins() {
			for (String n : NAMES)
				active.add(n);
		}

		/** false: not a built-in function */
		public boolean activate(String name) {
			for (String n : NAMES)
				if (n.equals(name)) {
					active.add(name);
					return true;
				}
			return false;
		}

		/** false: not a built-in function */
		public boolean deactivate(String name) {
			for (String n : NAMES)
				if (n.equals(name)) {
					active.remove(name);
					return true;
				}
			return false;
		}

		boolean isActive(String name) {
			return active.contains(name.toUpperCase());
		}

		Object call(EPLPPhase2A pp, String name, List<Object> args, ParserRuleContext ctx) {
			switch (name.toUpperCase()) {
			case "COUNTER":
				return String.format("%05d", ++counter);
			case "LENGTH":
				return str(args, 0).length();
			case "INDEX":
				return str(args, 0).indexOf(str(args, 1)) + 1;
			case "SUBSTR": {
				String s = str(args, 0);
				int from = pp.toInteger(args.get(1), ctx) - 1;
				int len = args.size() > 2 ? pp.toInteger(args.get(2), ctx) : s.length() - from;
				if (from < 0 || len < 0 || from + len > s.length()) {
					ErrorHandler.Error(8, ctx.getStart(), 412, s, from + 1, len);
					return "";
				}
				return s.substring(from, from + len);
			}
			case "TRANSLATE": {
				String s = str(args, 0), to = str(args, 1), from = args.size() > 2 ? str(args, 2) : "";
				StringBuilder sb = new StringBuilder();
				for (char c : s.toCharArray()) {
					int i = from.indexOf(c);
					sb.append(i < 0 ? c : i < to.length() ? to.charAt(i) : ' ');
				}
				return sb.toString();
			}
			case "TRIM":
				return str(args, 0).trim();
			case "MAX":
			case "MIN": {
				int r = pp.toInteger(args.get(0), ctx);
				for (Object a : args)
					r = name.equalsIgnoreCase("MAX") ? Math.max(r, pp.toInteger(a, ctx)) : Math.min(r, pp.toInteger(a, ctx));
				return r;
			}
			}
			return null;
		}

		private static String str(List<Object> args, int i) {
			return i < args.size() && args.get(i) != null ? args.get(i).toString() : "";
		}
	}

	protected PrintStream ppOut;
	protected Map<String, ParserRuleContext> statementLabels;
	protected ParserRuleContext activeGoToContext;
	protected Builtins builtin = new Builtins();
	protected int currentBlockNo = 0;
	protected int currentDepth = 0;
	protected Stack<Object> selectExpressionValues = new Stack<Object>();
	protected int sourceLineNumber = 0;
	protected int CurrentlyExpandingAProc = 0;

	/** procedure body -> its procedure symbol and block number */
	private Map<ParserRuleContext, Symbol> procedures = new HashMap<ParserRuleContext, Symbol>();
	private Map<ParserRuleContext, Integer> procedureBlocks = new HashMap<ParserRuleContext, Integer>();
	private static final int PROCEDUREBLOCKS = 1000000;
	private int procedureCount = 0;
	/** the variables being rescanned, so that a value that names itself is not expanded again */
	private Set<Symbol> rescanning = new HashSet<Symbol>();

	protected void emit(String text) {
		ppOut.print(text);
		EPLICompiler.outCntr += text.length();
	}

	protected void emitln(String text) {
		emit(text + "\n");
	}

	protected String loc(ParserRuleContext ctx) {
		return "L" + ctx.getStart().getLine() + "_" + ctx.getStart().getCharPositionInLine();
	}

	protected boolean ExpandingProc() {
		return CurrentlyExpandingAProc > 0;
	}

	/** Anything but a %GOTO being unwound goes on up. */
	protected void checkRuntimeException(RuntimeException e) {
		if (!(e instanceof GoToException))
			throw e;
	}

	protected Integer toInteger(Object value, ParserRuleContext ctx) {
		if (value instanceof Integer)
			return (Integer) value;
		try {
			return Integer.parseInt(value == null ? "" : value.toString().trim());
		} catch (NumberFormatException e) {
			ErrorHandler.Error(8, ctx.getStart(), 406, value);
			return 0;
		}
	}

	/** A preprocessor variable's value (FIXED: Integer, CHARACTER: String, rescanned unless NORESCAN). */
	protected Object evaluate(Symbol sym) {
		ParserRuleContext body = statementLabels.get(sym.getName());
		if (sym.getAttributes().isProcedure() && body != null) {
			// a procedure named without arguments: its parameters have no values
			for (Symbol formal : sym.getChildren())
				formal.setValue(null);
			CurrentlyExpandingAProc++;
			try {
				return visit(body);
			} finally {
				CurrentlyExpandingAProc--;
			}
		}
		Object value = valueOf(sym);
		if (value == null)
			return sym.getName();
		if (value instanceof String && !(" " + sym.getAttributes().declareString() + " ").contains(" NORESCAN ") && !rescanning.contains(sym)) {
			rescanning.add(sym);
			try {
				return rescan((String) value);
			} finally {
				rescanning.remove(sym);
			}
		}
		return value;
	}

	private Object valueOf(Symbol sym) {
		return sym.getValue() != null ? sym.getValue() : sym.getAttributes().getValue();
	}

	/** Replaces the active preprocessor variables named in text by their values. */
	private String rescan(String text) {
		PLPT lexer = new PLPT(CharStreams.fromString(text));
		lexer.removeErrorListeners();
		StringBuilder sb = new StringBuilder();
		for (Token t : lexer.getAllTokens()) {
			Symbol sym = t.getType() == PLPT.ID ? Symbol.Lookup(t.getText(), currentDepth) : null;
			if (sym != null && sym.isAttrActive() && !sym.getAttributes().isProcedure() && !sym.getAttributes().isEntry())
				sb.append(evaluate(sym));
			else
				sb.append(t.getText());
		}
		return sb.toString();
	}

	// ---- expressions

	@Override
	public Object visitPpExpression(PLP.PpExpressionContext ctx) {
		return visit(ctx.ppExpr5());
	}

	@Override
	public Object visitPpExpr5(PLP.PpExpr5Context ctx) {
		if (ctx.ppPrimary() != null)
			return visit(ctx.ppPrimary());
		if (ctx.ppExpr5().size() == 1) {
			Object v = visit(ctx.ppExpr5(0));
			if (ctx.NOT() != null)
				return isTrue(v) ? 0 : 1;
			return ctx.MINUS() != null ? -toInteger(v, ctx) : toInteger(v, ctx);
		}
		Object l = visit(ctx.ppExpr5(0)), r = visit(ctx.ppExpr5(1));
		int op = ((Token) ctx.getChild(1).getPayload()).getType();
		switch (op) {
		case PLP.CAT:
			return String.valueOf(l) + r;
		case PLP.AND:
			return isTrue(l) && isTrue(r) ? 1 : 0;
		case PLP.OR:
			return isTrue(l) || isTrue(r) ? 1 : 0;
		case PLP.EQ: case PLP.NE: case PLP.LT: case PLP.GT: case PLP.LE: case PLP.GE: {
			int c;
			if (l instanceof Integer && r instanceof Integer)
				c = ((Integer) l).compareTo((Integer) r);
			else
				c = String.valueOf(l).compareTo(String.valueOf(r));
			boolean b = op == PLP.EQ ? c == 0 : op == PLP.NE ? c != 0 : op == PLP.LT ? c < 0 : op == PLP.GT ? c > 0 : op == PLP.LE ? c <= 0 : c >= 0;
			return b ? 1 : 0;
		}
		}
		int a = toInteger(l, ctx), b = toInteger(r, ctx);
		switch (op) {
		case PLP.PLUS:
			return a + b;
		case PLP.MINUS:
			return a - b;
		case PLP.STAR:
			return a * b;
		case PLP.SLASH:
			if (b == 0) {
				ErrorHandler.Error(8, ctx.getStart(), 413);
				return 0;
			}
			return a / b;
		default:
			return (int) Math.pow(a, b);
		}
	}

	private static boolean isTrue(Object v) {
		if (v instanceof Integer)
			return (Integer) v != 0;
		return v != null && !"0".equals(v) && !"".equals(v);
	}

	@Override
	public Object visitPpPrimary(PLP.PpPrimaryContext ctx) {
		if (ctx.constant() != null)
			return visit(ctx.constant());
		if (ctx.ppReference() != null)
			return visit(ctx.ppReference());
		return visit(ctx.ppExpression());
	}

	@Override
	public Object visitConstant(PLP.ConstantContext ctx) {
		if (ctx.INT() != null)
			return Integer.parseInt(ctx.INT().getText());
		String s = ctx.getText();
		char q = s.charAt(0);
		return s.substring(1, s.lastIndexOf(q)).replace("" + q + q, "" + q);
	}

	@Override
	public Object visitPpReference(PLP.PpReferenceContext ctx) {
		String name = ctx.ID().getText();
		String lookupName = EPLICompiler.is(EPLICompiler.MODES.UPPERCASE) ? name.toUpperCase() : name;
		List<Object> args = new ArrayList<Object>();
		for (PLP.PpExpressionContext e : ctx.ppExpression())
			args.add(visit(e));
		Symbol sym = Symbol.Lookup(lookupName, currentDepth);
		ParserRuleContext body = statementLabels.get(lookupName);
		if (sym != null && sym.getAttributes().isProcedure() && body != null) {
			List<Symbol> formals = sym.getChildren();
			for (int i = 0; i < formals.size(); i++)
				formals.get(i).setValue(i < args.size() ? args.get(i) : null);
			CurrentlyExpandingAProc++;
			try {
				return visit(body);
			} finally {
				CurrentlyExpandingAProc--;
			}
		}
		if (sym == null && builtin.isActive(name))
			return builtin.call(this, name, args, ctx);
		if (sym == null) {
			// not declared: taken as a CHARACTER variable holding its own name
			ErrorHandler.Error(4, ctx.getStart(), 408, name, "CHARACTER", name);
			return name;
		}
		Object value = valueOf(sym);
		return value == null ? "" : value;
	}

	// ---- procedures

	@Override
	public Object visitProcedureBlock(PLP.ProcedureBlockContext ctx) {
		// Declares the procedure and its parameters; the body runs only where the procedure is
		// invoked.
		String name = ctx.label(0).ID().getText();
		// a block number of its own, far from those of the DO groups, which the body's DO groups
		// count up from while it expands
		int blockNo = ++procedureCount * PROCEDUREBLOCKS;
		Symbol proc = Symbol.createOrMergeSymbol("0", name, new Attributes().addAttribute("PROCEDURE").addAttribute("ACTIVE"), loc(ctx), blockNo, currentDepth, null);
		for (PLP.PpIdentifierContext pctx : ctx.procedureStatement().ppIdentifier())
			Symbol.createOrMergeSymbol("1", pctx.getText(), new Attributes().addAttribute("PARAMETER").addAttribute("CHAR").addAttribute("ACTIVE"), loc(pctx), blockNo, currentDepth + 1, null);
		procedures.put(ctx.procedureBody(), proc);
		procedureBlocks.put(ctx.procedureBody(), blockNo);
		return null;
	}

	@Override
	public Object visitProcedureBody(PLP.ProcedureBodyContext ctx) {
		Symbol proc = procedures.get(ctx);
		int savedBlockNo = currentBlockNo;
		currentBlockNo = procedureBlocks.get(ctx);
		currentDepth++;
		Symbol.Enter(proc);
		Object result = null;
		try {
			for (PLP.WithinProcedureStatementContext sctx : ctx.withinProcedureStatement())
				visit(sctx);
		} catch (ReturnException r) {
			result = r.value;
		} finally {
			Symbol.Leave();
			currentDepth--;
			currentBlockNo = savedBlockNo;
		}
		PLP.ReturnsAttributeContext rctx = ((PLP.ProcedureBlockContext) ctx.getParent()).procedureStatement().returnsAttribute();
		if (rctx != null && rctx.FIXED() != null)
			return toInteger(result, ctx);
		return result == null ? "" : result.toString();
	}

	@Override
	public Object visitReturnStatement(PLP.ReturnStatementContext ctx) {
		throw new ReturnException(visit(ctx.ppExpression()));
	}

	@Override
	public Object visitGotoStatement(PLP.GotoStatementContext ctx) {
		ParserRuleContext target = statementLabels.get(ctx.ID().getText());
		if (target == null || target instanceof PLP.ProcedureBodyContext) {
			ErrorHandler.Error(8, ctx.ID().getSymbol(), 405, ctx.ID().getText());
			return null;
		}
		activeGoToContext = target;
		throw new GoToException(ctx.ID().getText());
	}

	// ---- directives that need no output

	@Override
	public Object visitProcessDirective(PLP.ProcessDirectiveContext ctx) {
		// handled by the parser (EPLICompiler.Directive)
		return null;
	}

	@Override
	public Object visitLabel(PLP.LabelContext ctx) {
		return null;
	}

	@Override
	public Object visitEndStatement(PLP.EndStatementContext ctx) {
		return null;
	}

	// ---- %INCLUDE

	@Override
	public Object visitIncludeStatement(PLP.IncludeStatementContext ctx) {
		for (PLP.DatasetContext dctx : ctx.dataset()) {
			String member = dctx.ID().size() > 1 ? dctx.ID(1).getText() : dctx.ID().size() == 1 ? dctx.ID(0).getText() : dctx.getText();
			if (member.startsWith("'") || member.startsWith("\""))
				member = member.substring(1, member.length() - 1);
			String fullPath = findInclude(member);
			if (fullPath == null) {
				ErrorHandler.Error(8, dctx.getStart(), 802, member);
				continue;
			}
			int parentLine = ctx.getStop().getLine();
			CharStream in;
			try {
				in = CharStreams.fromFileName(fullPath);
			} catch (IOException e) {
				ErrorHandler.Error(8, dctx.getStart(), 404, fullPath);
				continue;
			}
			String parentPath = EPLICompiler.CurrentPath;
			int parentFileID = EPLICompiler.fileID;
			// the included text is mapped (SMAP) under the file's own number
			EPLICompiler.fileID = 0;
			for (Map.Entry<Integer, String> e : EPLICompiler.inputfileList.entrySet())
				if (e.getValue().equals(fullPath))
					EPLICompiler.fileID = e.getKey();
			if (EPLICompiler.fileID == 0) {
				while (EPLICompiler.inputfileList.containsKey(++EPLICompiler.fileID))
					;
				EPLICompiler.inputfileList.put(EPLICompiler.fileID, fullPath);
			}
			EPLICompiler.CompUnitPush(fullPath);
			emitln(String.format("%%LINE(1,'%s');", fullPath));
			PLPT lexer = new PLPT(in);
			lexer.removeErrorListeners();
			lexer.addErrorListener(ErrorHandler.INSTANCE);
			PLP parser = new PLP(new CommonTokenStream(lexer));
			parser.removeErrorListeners();
			parser.addErrorListener(ErrorHandler.INSTANCE);
			ParseTree tree = parser.compilationUnit();
			@SuppressWarnings("unchecked")
			Map<String, ParserRuleContext> labels = (Map<String, ParserRuleContext>) new EPLPPhase1().visit(tree);
			labels.forEach(statementLabels::putIfAbsent);
			// visitCompilationUnit pops the unit
			visit(tree);
			EPLICompiler.fileID = parentFileID;
			emit(String.format("%n%%LINE(%d,'%s');", parentLine + 1, parentPath));
		}
		return null;
	}

	/** Writes a %LINE after ctx, whose expansion may have written more or fewer lines than it has, so the text after it keeps its source line. */
	protected void lineAfter(ParserRuleContext ctx) {
		emit(String.format("%n%%LINE(%d,'%s');", ctx.getStop().getLine() + 1, EPLICompiler.CurrentPath));
	}

	/** Writes a %LINE before ctx, after text that may have been skipped, so the text ctx writes from its first line keeps its source line. */
	protected void lineBefore(ParserRuleContext ctx) {
		emit(String.format("%n%%LINE(%d,'%s');", ctx.getStart().getLine() + 1, EPLICompiler.CurrentPath));
	}

	/** The include member's file: the current directory, then the include paths, each with the usual suffixes. */
	private static String findInclude(String member) {
		List<String> dirs = new ArrayList<String>();
		if (new File(member).isAbsolute())
			dirs.add("");
		if (EPLICompiler.CurrentDir != null)
			dirs.add(EPLICompiler.CurrentDir);
		if (EPLICompiler.CopyLibs != null)
			for (String lib : EPLICompiler.CopyLibs)
				dirs.add(lib);
		dirs.add(".");
		for (String dir : dirs)
			for (String suffix : EPLICompiler.SUFFIXES)
				for (String name : new String[] {member, member.toLowerCase()}) {
					File f = dir.isEmpty() ? new File(name + suffix) : new File(dir, name + suffix);
					if (f.isFile() && f.canRead())
						return f.getPath();
				}
		return null;
	}
}
