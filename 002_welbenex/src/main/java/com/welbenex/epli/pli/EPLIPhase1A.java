package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.Trees;

/**
 * Declaration phase, first part: blocks and their numbers, labels, ON units, names used in
 * declarations before they are declared (resolved later), the values of bound and initial
 * expressions, and the completion of every declaration once the unit is read
 * ({@link #checkAndCorrect(Symbol)}, {@link #calculateStorage(Symbol, int)}).
 * EPLIPhase1B adds the declarations themselves.
 */
public class EPLIPhase1A extends PLIBaseVisitor<Object> {

	/**
	 * These are the current block's depth, number and procedure depth. enterBlock and leaveBlock
	 * keep them in step with the parse tree.
	 */
	protected int blockDepth = 0;
	protected int blockNumber = 0;
	protected int procDepth = 0;
	/** Set when an array bound is not a constant. */
	protected boolean dynamicArray = false;
	/** The value the next ORDINAL constant gets. */
	protected long nextOrdinalValue = 0;
	/** The block context of each procedure, for generating internal procedures out of order. */
	public static Map<Symbol, ParserRuleContext> ProcContext = new HashMap<Symbol, ParserRuleContext>();

	/**
	 * This only ever grows, so each block in the unit gets its own number. On leave, blockNumber
	 * returns to the enclosing block's number.
	 */
	private int newBlockNumber = 0;
	private Stack<Integer> blockNumberStack = new Stack<Integer>();
	/**
	 * Insertion order keeps resolution in first-use order.
	 */
	private Map<String, Undefined> undefined = new LinkedHashMap<String, Undefined>();

	public EPLIPhase1A() {
		// Symbol's table and ProcContext are static, so a new phase must drop what the previous
		// unit left in them.
		Symbol.Reset();
		ProcContext.clear();
	}

	/** "L&lt;line&gt;_&lt;column&gt;": where ctx starts, as declarations and ON units record it. */
	public static String loc(ParserRuleContext ctx) {
		return "L" + ctx.getStart().getLine() + "_" + ctx.getStart().getCharPositionInLine();
	}

	/** "&lt;line&gt;_&lt;column&gt;": a name part unique to the place of ctx. */
	public static String absloc(ParserRuleContext ctx) {
		// The same place gives "12_4".
		return ctx.getStart().getLine() + "_" + ctx.getStart().getCharPositionInLine();
	}

	/**
	 * Each call must be paired with leaveBlock using the same flag; an extra leave pops an empty
	 * stack, which throws. Example: the first procedure gets 1, and two BEGIN blocks inside it get
	 * 2 and 3; after each of them blockNumber is 1 again.
	 */
	protected void enterBlock(boolean procedure) {
		blockNumberStack.push(blockNumber);
		blockNumber = ++newBlockNumber;
		blockDepth++;
		if (procedure)
			procDepth++;
	}

	protected void leaveBlock(boolean procedure) {
		blockNumber = blockNumberStack.pop();
		blockDepth--;
		if (procedure)
			procDepth--;
	}

	/** A :name host variable of an EXEC JAVA block: its name (of a qualified one, the first part). */
	private static final Pattern HOSTVARIABLE = Pattern.compile(":([A-Za-z#$_][\\w#$]*)");

	/**
	 * The automatic scalars that ctx (a nested procedure, or an ON unit when proc is null) uses from
	 * outside proc are held in a Pointer: the inner class generated for ctx can assign them then.
	 */
	protected void holdNestedUses(ParserRuleContext ctx, Symbol proc) {
		// Every simple reference counts, so a name that is only read is held as well as one that
		// is assigned.
		List<String> names = new LinkedList<String>();
		for (ParseTree t : Trees.findAllRuleNodes(ctx, PLI.RULE_simpleReference))
			names.add(t.getText());
		// an EXEC JAVA's :name host variables (outside its string literals) are used there too
		for (ParseTree t : Trees.findAllRuleNodes(ctx, PLI.RULE_execJava))
			for (Matcher m = HOSTVARIABLE.matcher(t.getText().replaceAll("\"(\\\\.|[^\"\\\\])*\"", "")); m.find();)
				names.add(m.group(1));
		for (String name : names) {
			Symbol s = Symbol.Lookup(name);
			// Members, parameters, externals, and names that are not automatic variables are never
			// held here.
			if (s == null || s.isMember() || !s.getAttributes().isAutomatic() || !s.getAttributes().isVariable() || s.getAttributes().isParameter()
					|| s.getAttributes().isExternal())
				continue;
			// only a procedure around ctx (the ON unit's own one too) holds it
			for (Symbol b = proc == null ? Symbol.CurrentBlock() : proc.getParent(); b != null; b = b.getParent())
				if (b == s.inProc())
					s.getAttributes().addMisc("NESTEDUSE", "YES");
		}
	}

	/** The CALL statements of the unit, each with the block it stands in: see holdArguments. */
	private List<Object[]> calls = new LinkedList<Object[]>();

	/** A CALL: its arguments are looked at once the whole unit is read (holdArguments). */
	@Override
	public Object visitCallStatement(PLI.CallStatementContext ctx) {
		// The block is kept because holdArguments looks the names up later, after this block has
		// been left.
		calls.add(new Object[] {Symbol.CurrentBlock(), ctx});
		return visitChildren(ctx);
	}

	/** The arguments (array elements, structure members) that holdArguments finds assigned by the called procedure. */
	static Set<ParserRuleContext> storedBack = new HashSet<ParserRuleContext>();

	/**
	 * An automatic or static scalar passed by reference where the called procedure assigns its parameter (or
	 * to a COBOL entry) is held in a Pointer, as an ON unit's locals are: the Pointer is passed, so the change
	 * reaches the caller. An array element or a structure member is passed in a Pointer whose value the
	 * generated CALL stores back (storedBack).
	 */
	protected void holdArguments() {
		// storedBack is static, so a previous unit's entries are removed first.
		storedBack.clear();
		for (Object[] c : calls) {
			PLI.CallStatementContext call = (PLI.CallStatementContext) c[1];
			if (call.actualParameterList() == null)
				continue;
			// Names resolve in the CALL's own block, and this Enter is always matched by the Leave
			// below.
			Symbol.Enter((Symbol) c[0]);
			Symbol proc = Symbol.Lookup(call.entryName().getText());
			// If the entry name is not found, all of its arguments are left as they are.
			for (int i = 0; proc != null && i < call.actualParameterList().expression().size(); i++) {
				PLI.ExpressionContext arg = call.actualParameterList().expression(i);
				String name = arg.getText();
				// Subscripts are stripped innermost first: "A(I(1)).B" becomes "A(I).B", then
				// "A.B", and element is then true.
				while (name.matches(".*\\([^()]*\\).*"))
					name = name.replaceAll("\\([^()]*\\)", "");
				boolean element = !name.equals(arg.getText());
				Symbol s = Symbol.Lookup(name);
				Attributes top = s == null ? null : s.topLevel().getAttributes();
				// Skipped are unknown names, names not automatic or static at their top level,
				// externals, structures, a whole array, a subscripted scalar, and cross sections
				// such as "A(*,1)".
				if (s == null || !(top.isAutomatic() || top.isStatic()) || !s.getAttributes().isVariable() || top.isExternal() || s.getAttributes().isGroup()
						|| (s.isMember() ? s.getAttributes().isArray() && !element : s.getAttributes().isArray() != element) || arg.getText().matches(".*[(,]\\*[,)].*"))
					continue;
				// When there are more arguments than parameters, parm is null, so only the COBOL
				// test can hold.
				Symbol parm = i < proc.getParameters().size() ? proc.getParameters().get(i) : null;
				// && binds before ||. A COBOL entry that is not BYVALUE holds every argument.
				// Otherwise the parameter must be by reference, of the same base type, and
				// assigned in the called body.
				if (proc.getAttributes().hasLinkage(Attributes.LinkageAttributes.COBOL) && !proc.getAttributes().isByValue()
						|| parm != null && ProcContext.get(proc) != null && !parm.getAttributes().isByValue() && !proc.getAttributes().isByValue()
						&& String.valueOf(s.getAttributes().getBaseType()).equals(parm.getAttributes().getBaseType())
						&& assigns(ProcContext.get(proc), parm.getName()))
					if (element || s.isMember())
						storedBack.add(arg);
					else
						s.getAttributes().addMisc("NESTEDUSE", "YES");
			}
			Symbol.Leave();
		}
		// Cleared so that a second call does not look at the same CALLs again.
		calls.clear();
	}

	/** Whether the procedure assigns name: as a target of an assignment, GET, READ or DO, or passing it on in a CALL. */
	private static boolean assigns(ParserRuleContext proc, String name) {
		// Any simple reference anywhere inside these constructs counts, not only the target
		// itself, and the match ignores case.
		List<ParseTree> targets = new LinkedList<ParseTree>();
		for (int rule : new int[] {PLI.RULE_lhsReference, PLI.RULE_getStatement, PLI.RULE_getStringStatement, PLI.RULE_readStatement, PLI.RULE_doStatement,
				PLI.RULE_actualParameterList})
			targets.addAll(Trees.findAllRuleNodes(proc, rule));
		for (ParseTree t : targets)
			for (ParseTree r : Trees.findAllRuleNodes(t, PLI.RULE_simpleReference))
				if (r.getText().equalsIgnoreCase(name))
					return true;
		return false;
	}

	protected Object maybeVisit(ParserRuleContext ctx) {
		// A missing optional child gives null instead of a visit of null.
		return ctx == null ? null : visit(ctx);
	}

	protected Object maybeVisit(List<? extends ParserRuleContext> ctxs) {
		// Returns the last child's result, or null for an empty or null list.
		Object ret = null;
		if (ctxs != null)
			for (ParserRuleContext c : ctxs)
				ret = visit(c);
		return ret;
	}

	/**
	 * Names used before their declaration (a BASED locator): once declared, the symbols based on
	 * them get the declared symbol. At the end of the unit a locator still undeclared is declared
	 * POINTER, as PL/I does.
	 */
	protected void resolveUndefined() {
		// Iterates over a copy because entries are removed from the map inside the loop.
		for (Map.Entry<String, Undefined> e : new LinkedList<Map.Entry<String, Undefined>>(undefined.entrySet())) {
			Symbol sym = Symbol.Lookup(e.getKey());
			// Inside a block, an undeclared name may still be declared further on, so it defaults
			// only at depth 0.
			if (sym == null && blockDepth > 0)
				continue;
			if (sym == null)
				sym = Symbol.createOrMergeSymbol("1", e.getKey(), new Attributes().addAttribute("PTR"), null, 0, 0, null);
			// associated stays null when no symbol was attached to the name.
			if (e.getValue().associated != null) {
				for (Symbol s : e.getValue().associated)
					s.getAttributes().setBasedOn(sym);
				sym.addAssociates(e.getValue().associated);
			}
			undefined.remove(e.getKey());
		}
	}

	/**
	 * Completes the declarations under sym: structures become GROUPs with their class, every other
	 * data item gets its defaults and type.
	 */
	protected void checkAndCorrect(Symbol sym) {
		// Procedures, blocks and ON units are recursed into, so their own declarations are
		// completed too.
		for (Symbol s : sym.getChildren()) {
			Attributes a = s.getAttributes();
			if (a.isProcedure() || a.isEntry() || a.isLabel() || a.isBeginBlock() || a.getMisc("ONUNIT") != null || a.isBuiltin()
					|| a.isFile() || a.isOrdinal() || a.isGeneric()) {
				if (a.isFile())
					a.checkAndCorrect(s.getName(), true, s.getDclLoc());
				checkAndCorrect(s);
				continue;
			}
			if (s.getChildren().isEmpty() && s.getLike() != null) // LIKE: a structure of the liked one's class
				a.addAttribute("GROUP").setClassName(s.className());
			else if (!s.getChildren().isEmpty()) {
				a.removeAttribute("GENERICVARIABLE").addAttribute("GROUP").setClassName(s.className());
				checkAndCorrect(s);
			} else
				a.checkAndCorrect(s.getName(), true, s.getDclLoc());
			// a DEFINED scalar overlays its base through a Pointer: the base scalar is held in one
			if (a.isRedefined() && a.getDefined() instanceof Symbol && ((Symbol) a.getDefined()).getChildren().isEmpty())
				((Symbol) a.getDefined()).getAttributes().addMisc("NESTEDUSE", "YES");
		}
	}

	/** Lays out the structures under sym (null: the whole unit). */
	protected void calculateStorage(Symbol sym, int offset) {
		Symbol from = sym == null ? Symbol.Top() : sym;
		for (Symbol s : from.getChildren()) {
			// Only a top-level structure is laid out here; nested procedures and BEGIN blocks are
			// searched for theirs.
			if (s.getAttributes().isGroup() && s.isTopLevel())
				s.layout();
			if (s.getAttributes().isProcedure() || s.getAttributes().isBeginBlock())
				calculateStorage(s, offset);
		}
	}

	// ---- labels and ON units ----

	/** Declares the statement's labels; returns them, or null when there is none. */
	@Override
	public Object visitLabelPrefixes(PLI.LabelPrefixesContext ctx) {
		// A statement can carry several labels, and each is declared in the current block.
		List<Symbol> ret = null;
		for (PLI.LabelPrefixContext lp : ctx.labelPrefix()) {
			Symbol s = Symbol.createOrMergeSymbol("0", lp.identifier().getText(), new Attributes().addAttribute("LABEL"), loc(lp),
					blockNumber, blockDepth, lp.getStart());
			BranchTargetBuffer.Label(lp.identifier().getText(), ctx);
			if (ret == null)
				ret = new LinkedList<Symbol>();
			ret.add(s);
		}
		return ret;
	}

	/** GET reads SYSIN unless a FILE is named: a program may use SYSIN undeclared, as FILE STREAM INPUT. */
	@Override
	public Object visitGetStatement(PLI.GetStatementContext ctx) {
		// An existing SYSIN in scope keeps its own attributes, so repeated GETs create nothing
		// more.
		if (Symbol.Lookup("SYSIN") == null)
			Symbol.createOrMergeSymbol("1", "SYSIN", new Attributes().addAttribute("FILE").addAttribute("STREAM").addAttribute("INPUT"), loc(ctx),
					blockNumber, blockDepth, ctx.getStart());
		return visitChildren(ctx);
	}

	/** An ON unit: a symbol named by the ON statement's place holds its condition and its statement (none for ON ... SYSTEM). */
	@Override
	public Object visitOnStatement(PLI.OnStatementContext ctx) {
		// Labels are declared in the enclosing block before the ON unit's symbol exists.
		visit(ctx.labelPrefixes());
		// An ON with neither a statement nor SYSTEM creates no symbol.
		if (ctx.statement() != null || ctx.SYSTEM() != null) {
			Attributes a = new Attributes().addMisc("ONUNIT", ctx.condition().getText().toUpperCase());
			// The ON unit carries its condition in value and its statement in basedOn, both as
			// parse trees.
			a.setValue(ctx.condition());
			a.setBasedOn(ctx.statement());
			// Visited before the symbol is created, so CONDITION(name) has already declared name.
			visit(ctx.condition());
			// Named by its place, for example "L12_4", so two ON statements never share a symbol.
			Symbol.createOrMergeSymbol("1", loc(ctx), a, loc(ctx), blockNumber, blockDepth, ctx.getStart());
			maybeVisit(ctx.statement());
			if (ctx.statement() != null)
				holdNestedUses(ctx.statement(), null);
		}
		return null;
	}

	/** CONDITION(name) of a name not declared implies a condition of that name. */
	@Override
	public Object visitCondition(PLI.ConditionContext ctx) {
		// Lookup covers enclosing blocks, and an existing name of any kind stops the implicit
		// condition.
		if (ctx.name() != null && Symbol.Lookup(ctx.name().getText()) == null)
			Symbol.createOrMergeSymbol("1", ctx.name().getText(), new Attributes().addAttribute("COND"), loc(ctx), blockNumber, blockDepth, ctx.getStart());
		return visitChildren(ctx);
	}

	@Override
	public Object visitGotoStatement(PLI.GotoStatementContext ctx) {
		BranchTargetBuffer.Goto(ctx);
		// Only the labels are visited; the target is left to BranchTargetBuffer.
		return visit(ctx.labelPrefixes());
	}

	// ---- values of the expressions in declarations ----

	/** A declared name gives its Symbol; one not declared yet an Undefined to be resolved. */
	@Override
	public Object visitReference(PLI.ReferenceContext ctx) {
		// Without a simple reference, the text is returned unresolved.
		if (ctx.simpleReference() == null)
			return ctx.getText();
		String name = ctx.getText();
		Symbol s = Symbol.Lookup(name);
		if (s != null)
			return s;
		ParserRuleContext p = ctx.getParent();
		// Only a name inside an attribute, such as a BASED locator, is recorded as undefined;
		// elsewhere null is returned.
		while (p != null && !(p instanceof PLI.AttributeContext))
			p = p.getParent();
		if (p == null)
			return null;
		// All uses of one name share one Undefined, so its dependants collect in one list.
		Undefined u = undefined.get(name);
		if (u == null)
			undefined.put(name, u = new Undefined());
		return u;
	}

	@Override
	public Object visitExpression(PLI.ExpressionContext ctx) {
		return visit(ctx.expression7());
	}

	/** A constant or a name alone gives its value or Symbol; anything else its text (not a constant bound). */
	private Object operation(ParserRuleContext ctx) {
		// Example: a bound of 10 gives "10" through the single child, while N+1 gives the text
		// "N+1" and marks the array dynamic.
		if (ctx.getChildCount() == 1)
			return visit(ctx.getChild(0));
		dynamicArray = true;
		return ctx.getText();
	}

	@Override
	public Object visitExpression7(PLI.Expression7Context ctx) {
		return operation(ctx);
	}

	@Override
	public Object visitExpression6(PLI.Expression6Context ctx) {
		return operation(ctx);
	}

	@Override
	public Object visitExpression5(PLI.Expression5Context ctx) {
		return operation(ctx);
	}

	@Override
	public Object visitExpression4(PLI.Expression4Context ctx) {
		return operation(ctx);
	}

	@Override
	public Object visitExpression3(PLI.Expression3Context ctx) {
		return operation(ctx);
	}

	@Override
	public Object visitExpression2(PLI.Expression2Context ctx) {
		return operation(ctx);
	}

	/** A signed constant keeps its sign. */
	@Override
	public Object visitExpression1(PLI.Expression1Context ctx) {
		// "-5" gives "-" + "5"; a leading "+" is dropped.
		if (ctx.getChildCount() == 2 && ctx.expression1().expression0() != null && ctx.expression1().expression0().constant() != null) {
			Object v = visit(ctx.expression1());
			return (ctx.MINUS() != null ? "-" : "") + v;
		}
		return operation(ctx);
	}

	@Override
	public Object visitExpression0(PLI.Expression0Context ctx) {
		// A parenthesized operand stays as text and marks the array dynamic, even "(10)".
		if (ctx.expression7() != null) {
			dynamicArray = true;
			return ctx.getText();
		}
		Object v = visitChildren(ctx);
		// A declared name keeps the bound static; an Undefined or unresolved name makes it
		// dynamic.
		if (ctx.reference() != null && !(v instanceof Symbol))
			dynamicArray = true;
		return v;
	}

	@Override
	public Object visitLowerBound(PLI.LowerBoundContext ctx) {
		return visit(ctx.expression());
	}

	@Override
	public Object visitUpperBound(PLI.UpperBoundContext ctx) {
		return visit(ctx.expression());
	}

	@Override
	public Object visitDecimalConstant(PLI.DecimalConstantContext ctx) {
		return ctx.getText();
	}

	@Override
	public Object visitFloatConstant(PLI.FloatConstantContext ctx) {
		return ctx.getText();
	}

	@Override
	public Object visitComplexConstant(PLI.ComplexConstantContext ctx) {
		return ctx.getText();
	}

	@Override
	public Object visitLocatorReference(PLI.LocatorReferenceContext ctx) {
		return visit(ctx.reference());
	}
}
