package com.welbenex.epli.mpp;

import java.util.Map;
import java.util.TreeMap;

import org.antlr.v4.runtime.ParserRuleContext;

/**
 * First pass of the macro preprocessor: collects the statement labels (for %GOTO, the input of the
 * preprocessor unit that holds the labelled statement) and the preprocessor procedures (their
 * bodies, which EPLPPhase2 expands where their names appear).
 */
public class EPLPPhase1 extends PLPBaseVisitor<Object> {

	private Map<String, ParserRuleContext> statementLabels = new TreeMap<String, ParserRuleContext>(String.CASE_INSENSITIVE_ORDER);

	@Override
	public Object visitCompilationUnit(PLP.CompilationUnitContext ctx) {
		visitChildren(ctx);
		return statementLabels;
	}

	@Override
	public Object visitProcedureBlock(PLP.ProcedureBlockContext ctx) {
		for (PLP.LabelContext lctx : ctx.label())
			statementLabels.put(lctx.ID().getText(), ctx.procedureBody());
		return null;
	}

	@Override
	public Object visitLabel(PLP.LabelContext ctx) {
		// the target of a GOTO is the input of the enclosing preprocessor unit
		ParserRuleContext target = ctx;
		while (target.getParent() != null && !(target.getParent() instanceof PLP.PreprocessorUnitContext))
			target = target.getParent();
		statementLabels.put(ctx.ID().getText(), target.getParent() != null ? target : ctx.getParent());
		return null;
	}
}
