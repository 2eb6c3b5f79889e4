package com.welbenex.epli.pli;

import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.Trees;

/**
 * GOTO in Java. Phase 1 records the labels and the GOTO statements; FixUp picks the statement
 * lists that hold GOTO targets, and phase 2 turns each such list into a dispatch loop:
 * <pre>
 * int _goto1 = 0;
 * _dispatch1: while (true) { switch (_goto1) { case 0:
 *     ...  case 1: // label L  ...
 * } break _dispatch1; }
 * </pre>
 * where GOTO L is {@code { _goto1 = 1; continue _dispatch1; }}; in an ON unit (another class) it is
 * {@code throw new Goto("_goto1=1");}, which a try around the switch catches. A GOTO reaches the labels of the
 * statement lists that enclose it in the same procedure. It also tells which statements end in an
 * unconditional branch and which follow one unlabelled (unreachable).
 */
public class BranchTargetBuffer {

	private static EPLIPhase2 generator;
	private static Map<String, List<ParserRuleContext>> labels = new HashMap<String, List<ParserRuleContext>>();
	private static List<PLI.GotoStatementContext> gotos = new ArrayList<PLI.GotoStatementContext>();
	/** The dispatch number of each statement list that holds targets. */
	private static Map<PLI.StatementListContext, Integer> lists = new IdentityHashMap<PLI.StatementListContext, Integer>();
	/** The case number of each target (a statement, or the END of the list's block). */
	private static Map<ParserRuleContext, Integer> targets = new IdentityHashMap<ParserRuleContext, Integer>();
	/** The target of each GOTO. */
	private static Map<PLI.GotoStatementContext, ParserRuleContext> jumps = new IdentityHashMap<PLI.GotoStatementContext, ParserRuleContext>();
	/** The targets of each list that a GOTO out of an ON unit reaches (the unit's class throws a Goto the loop catches). */
	private static Map<PLI.StatementListContext, List<ParserRuleContext>> unitTargets = new IdentityHashMap<PLI.StatementListContext, List<ParserRuleContext>>();
	/** The block lists that a GOTO out of the block's ERROR unit reaches: their loop holds the catch that runs the unit. */
	private static Map<PLI.StatementListContext, Boolean> errorTargets = new IdentityHashMap<PLI.StatementListContext, Boolean>();
	/**
	 * Reset does not clear this, so dispatch numbers keep rising across Reset.
	 */
	private static int dispatchNo = 0;
	/** Whether each statement of the lists looked at so far is unreachable. */
	private static Map<ParserRuleContext, Boolean> unreachable = new IdentityHashMap<ParserRuleContext, Boolean>();

	public static void Init(EPLIPhase2 phase2) {
		generator = phase2;
	}

	public static void Reset() {
		labels.clear();
		gotos.clear();
		lists.clear();
		targets.clear();
		jumps.clear();
		unitTargets.clear();
		errorTargets.clear();
		unreachable.clear();
	}

	/** Phase 1: the statement of labelPrefixes is labelled name. */
	static void Label(String name, PLI.LabelPrefixesContext labelPrefixes) {
		// Names are stored upper-cased, so FixUp's lookup is case-insensitive. One name may label
		// several statements.
		labels.computeIfAbsent(name.toUpperCase(), k -> new ArrayList<ParserRuleContext>()).add(labelPrefixes);
	}

	/** Phase 1: a GOTO. */
	static void Goto(PLI.GotoStatementContext ctx) {
		gotos.add(ctx);
	}

	/** The statement (or END statement) a label prefix belongs to. */
	private static ParserRuleContext labelled(ParserRuleContext labelPrefixes) {
		// A label on END makes the END itself the target. Otherwise the enclosing statement is the
		// target, or null if there is none.
		ParserRuleContext p = labelPrefixes.getParent();
		if (p instanceof PLI.EndStatementContext)
			return p;
		while (p != null && !(p instanceof PLI.StatementContext))
			p = p.getParent();
		return p;
	}

	/** The statement list the target is in (for an END, the list of its block). */
	private static PLI.StatementListContext listOf(ParserRuleContext target) {
		if (target instanceof PLI.EndStatementContext) {
			ParserRuleContext block = target.getParent();
			// Null when the END's block has no statement list.
			for (ParseTree c : block.children)
				if (c instanceof PLI.StatementListContext)
					return (PLI.StatementListContext) c;
			return null;
		}
		// A statement not directly in a list cannot be a target.
		return target.getParent() instanceof PLI.StatementListContext ? (PLI.StatementListContext) target.getParent() : null;
	}

	private static boolean encloses(ParserRuleContext outer, ParserRuleContext inner) {
		for (ParserRuleContext p = inner; p != null; p = p.getParent()) {
			if (p == outer)
				return true;
			// The walk stops at any procedure other than inner itself, so a GOTO never reaches a
			// list outside its own procedure.
			if (p instanceof PLI.ProcedureBlockContext && p != inner)
				return false;
		}
		return false;
	}

	/** True when the GOTO is in an ON unit within the list, so in the unit's class. */
	private static boolean inOnUnit(ParserRuleContext g, PLI.StatementListContext list) {
		// The list must enclose g, as encloses checks. Otherwise p runs past the root.
		for (ParserRuleContext p = g; p != list; p = p.getParent())
			if (p instanceof PLI.OnStatementContext)
				return true;
		return false;
	}

	/** True when the GOTO is in an ON ERROR unit of the block whose statements list is (the unit runs from the block's catch). */
	private static boolean inErrorUnit(ParserRuleContext g, PLI.StatementListContext list) {
		boolean error = false;
		// Walking outward, the ON or block nearest the list decides. An ERROR unit sets it and a
		// nested PROCEDURE or BEGIN clears it.
		for (ParserRuleContext p = g; p != list; p = p.getParent())
			if (p instanceof PLI.OnStatementContext)
				error = ((PLI.OnStatementContext) p).condition().getText().equalsIgnoreCase("ERROR");
			else if (p instanceof PLI.ProcedureBlockContext || p instanceof PLI.BeginBlockContext)
				error = false;
		// Only a block's own list counts, not the list of a DO group.
		return error && (list.getParent() instanceof PLI.ProcedureBlockContext || list.getParent() instanceof PLI.BeginBlockContext);
	}

	/** Between the phases: the target of every GOTO, and the lists and case numbers they need. */
	public static void FixUp() {
		for (PLI.GotoStatementContext g : gotos) {
			List<ParserRuleContext> candidates = labels.get(g.labelReference().getText().toUpperCase());
			// An unknown label records no jump. GenerateGoto reports the error.
			if (candidates == null)
				continue;
			for (ParserRuleContext lp : candidates) {
				ParserRuleContext target = labelled(lp);
				PLI.StatementListContext list = target == null ? null : listOf(target);
				// The first candidate whose list encloses the GOTO wins.
				if (list != null && encloses(list, g)) {
					if (!lists.containsKey(list))
						lists.put(list, ++dispatchNo);
					if (!targets.containsKey(target))
						targets.put(target, targets.size() + 1);
					jumps.put(g, target);
					if (inOnUnit(g, list) && !unitTargets.computeIfAbsent(list, k -> new ArrayList<ParserRuleContext>()).contains(target))
						unitTargets.get(list).add(target);
					if (inErrorUnit(g, list))
						errorTargets.put(list, true);
					break;
				}
			}
		}
	}

	private static void generate(String block, Object... args) {
		// The flag is cleared so the dispatch code is always emitted, then restored for the
		// statement itself.
		boolean unreachable = ErrorHandler.Unreachable;
		ErrorHandler.Unreachable = false;
		generator.generate(block, args);
		ErrorHandler.Unreachable = unreachable;
	}

	/** Before a statement: the dispatch loop that starts with it, and its case. */
	public static void GenerateBefore(PLI.StatementContext ctx) {
		if (!(ctx.getParent() instanceof PLI.StatementListContext))
			return;
		PLI.StatementListContext list = (PLI.StatementListContext) ctx.getParent();
		// an ON statement in a DO group or IF of the block: the try of the block's ON units opens before the statement that holds it
		if ((list.getParent() instanceof PLI.ProcedureBlockContext || list.getParent() instanceof PLI.BeginBlockContext)
				&& Symbol.CurrentBlock().getAttributes().getMisc("ONUNITBLOCK") == null && hasOnUnit(ctx, list)) {
			generate(CodeBlock.ONUNITBLOCKBEGIN);
			Symbol.CurrentBlock().getAttributes().addMisc("ONUNITBLOCK", "ON");
		}
		Integer n = lists.get(list);
		if (n == null)
			return;
		if (list.statement(0) == ctx) {
			// the try of the block's ON units (closed at its END) encloses the dispatch loop
			if (Symbol.CurrentBlock().getAttributes().getMisc("ONUNITBLOCK") == null && hasOnUnit(list, list)) {
				generate(CodeBlock.ONUNITBLOCKBEGIN);
				Symbol.CurrentBlock().getAttributes().addMisc("ONUNITBLOCK", "ON");
			}
			// With n=2 and no unit targets this gives "int _goto2 = 0; _dispatch2: while (true) {
			// switch (_goto2) { case 0:". The one or two trys are closed in GenerateAfter.
			generate("%nint _goto%1$d = 0;%n_dispatch%1$d: while (true) { %2$sswitch (_goto%1$d) {%ncase 0:", n, unitTargets.containsKey(list) ? errorTargets.containsKey(list) ? "try { try { " : "try { " : "");
		}
		Integer k = targets.get(ctx);
		// Entering at this case falls through all later cases, so execution continues from the
		// label.
		if (k != null)
			generate("%ncase %1$d:", k);
	}

	/** An ON statement in tree of the block whose statements list is (not of a block nested in it). */
	private static boolean hasOnUnit(ParserRuleContext tree, PLI.StatementListContext list) {
		for (ParseTree on : Trees.findAllRuleNodes(tree, PLI.RULE_onStatement)) {
			ParserRuleContext b = ((ParserRuleContext) on).getParent();
			// The ON counts only if its nearest enclosing block is the list's own block.
			while (!(b instanceof PLI.ProcedureBlockContext || b instanceof PLI.BeginBlockContext) && b != list.getParent())
				b = b.getParent();
			if (b == list.getParent())
				return true;
		}
		return false;
	}

	/** After a statement: the end of the dispatch loop when it is the last of its list. */
	public static void GenerateAfter(PLI.StatementContext ctx) {
		if (!(ctx.getParent() instanceof PLI.StatementListContext))
			return;
		PLI.StatementListContext list = (PLI.StatementListContext) ctx.getParent();
		Integer n = lists.get(list);
		// The loop closes only after the last statement of its list.
		if (n == null || list.statement(list.statement().size() - 1) != ctx)
			return;
		// a last statement that always leaves (a LEAVE's break leaves the switch only) and no case at the END: nothing comes out of the loop
		boolean out = !ContainsUnconditionalBranch(ctx) || !Trees.findAllRuleNodes(ctx, PLI.RULE_leaveStatement).isEmpty();
		for (Map.Entry<ParserRuleContext, Integer> t : targets.entrySet())
			if (t.getKey() instanceof PLI.EndStatementContext && listOf(t.getKey()) == list) {
				generate("%ncase %1$d:", t.getValue());
				out = true;
			}
		if (unitTargets.containsKey(list)) {
			// a GOTO out of an ON unit: the Goto its class throws names the case
			StringBuilder cases = new StringBuilder();
			for (ParserRuleContext t : unitTargets.get(list))
				cases.append(String.format("%nif (_g%1$d.isTarget(\"_goto%1$d=%2$d\")) _goto%1$d = %2$d; else", n, targets.get(t)));
			if (errorTargets.containsKey(list)) {
				// the block's ERROR units run in the loop, so the Goto of their GOTO is caught below; one that returns ends the block
				generate("%n} } catch (Goto _g%1$d) {%nthrow _g%1$d;", n);
				generator.generateErrorCatch();
				// Without RETURNS, a finished error unit ends the loop.
				if (!Symbol.CurrentBlock().getAttributes().hasReturns())
					generate("%nbreak _dispatch%1$d;", n);
				Symbol.CurrentBlock().getAttributes().addMisc("ERRORCATCH", "ON");
			}
			// A matched case continues the loop at that case.
			generate("%n} } catch (Goto _g%1$d) {%2$s%nthrow _g%1$d;%ncontinue _dispatch%1$d;%n}", n, cases);
		} else
			generate("%n}");
		// This closes the while. When the switch falls through, the break ends the loop.
		generate(out ? "%nbreak _dispatch%1$d;%n}" : "%n}", n);
	}

	public static void GenerateGoto(PLI.GotoStatementContext ctx) {
		ParserRuleContext target = jumps.get(ctx);
		if (target == null) {
			// Raised when no label of that name is in a list that encloses the GOTO in its
			// procedure. No code is emitted.
			ErrorHandler.Error(8, ctx.getStart(), 336, "GOTO " + ctx.labelReference().getText() + " (out of the enclosing blocks)");
			return;
		}
		if (inOnUnit(ctx, listOf(target)))
			generate(CodeBlock.GOTOOUTER, String.format("_goto%1$d=%2$d", lists.get(listOf(target)), targets.get(target)));
		else
			generate("%n{ _goto%1$d = %2$d; continue _dispatch%1$d; }", lists.get(listOf(target)), targets.get(target));
	}

	/** After RETURN nothing is to be generated: the following statements are unreachable. */
	public static void GenerateReturn(PLI.ReturnStatementContext ctx) {
	}

	/** True when the statement always leaves (GOTO, RETURN, STOP, EXIT, LEAVE), also through a DO group without LEAVE, BEGIN or IF-ELSE. */
	public static boolean ContainsUnconditionalBranch(ParserRuleContext ctx) {
		if (ctx instanceof PLI.GotoStatementContext || ctx instanceof PLI.ReturnStatementContext || ctx instanceof PLI.StopStatementContext
				|| ctx instanceof PLI.ExitStatementContext || ctx instanceof PLI.LeaveStatementContext)
			return true;
		if (ctx instanceof PLI.StatementContext || ctx instanceof PLI.ExecutableStatementContext)
			return ctx.getChildCount() > 0 && ctx.getChild(0) instanceof ParserRuleContext && ContainsUnconditionalBranch((ParserRuleContext) ctx.getChild(0));
		if (ctx instanceof PLI.IfStatementContext) {
			PLI.IfStatementContext i = (PLI.IfStatementContext) ctx;
			// An IF without ELSE can fall through, so both branches must leave.
			return i.ELSE() != null && ContainsUnconditionalBranch(i.statement(0)) && ContainsUnconditionalBranch(i.statement(1));
		}
		PLI.StatementListContext list = null;
		if (ctx instanceof PLI.BeginBlockContext)
			list = ((PLI.BeginBlockContext) ctx).statementList();
		else if (ctx instanceof PLI.DoBlockContext && ((PLI.DoBlockContext) ctx).doStatement().getChildCount() == 2
				&& Trees.findAllRuleNodes(ctx, PLI.RULE_leaveStatement).isEmpty()) // a LEAVE goes on after the group
			list = ((PLI.DoBlockContext) ctx).statementList();
		// An empty list never leaves.
		if (list != null && list.statement().size() > 0)
			return ContainsUnconditionalBranch(list.statement(list.statement().size() - 1));
		return false;
	}

	private static boolean labelled(PLI.StatementContext s) {
		ParseTree c = s;
		// The walk follows first children down to the label prefixes. The statement is labelled
		// only if there is at least one prefix.
		while (c instanceof ParserRuleContext && c.getChildCount() > 0 && !(c instanceof PLI.LabelPrefixesContext))
			c = c.getChild(0);
		return c instanceof PLI.LabelPrefixesContext && ((PLI.LabelPrefixesContext) c).labelPrefix().size() > 0;
	}

	/** True for an unlabelled statement that follows one that always leaves. */
	public static boolean IsUnreachable(ParserRuleContext ctx) {
		ParserRuleContext stmt = ctx;
		while (stmt != null && !(stmt instanceof PLI.StatementContext))
			stmt = stmt.getParent();
		if (stmt == null || !(stmt.getParent() instanceof PLI.StatementListContext))
			return false;
		// the statements of its list are looked at once, in order, each after the one before it
		if (!unreachable.containsKey(stmt)) {
			List<PLI.StatementContext> list = ((PLI.StatementListContext) stmt.getParent()).statement();
			for (int i = 0; i < list.size(); i++) {
				PLI.StatementContext s = list.get(i);
				// The first statement is never marked. A label, a GOTO target or a non-executable
				// statement ends the run.
				unreachable.put(s, i > 0 && !labelled(s) && !targets.containsKey(s) && s.getChild(0) instanceof PLI.ExecutableStatementContext
						&& (ContainsUnconditionalBranch(list.get(i - 1)) || unreachable.get(list.get(i - 1))));
			}
		}
		return unreachable.get(stmt);
	}
}
