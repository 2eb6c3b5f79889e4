package com.welbenex.compiler;

import com.welbenex.compiler.ast.Node;
import com.welbenex.compiler.ast.NodeLabel;
import com.welbenex.compiler.symtab.Scope;
import com.welbenex.epli.pli.PLII.LabelPrefixContext;
import com.welbenex.epli.pli.PLII.ProcedureBlockContext;
import com.welbenex.epli.pli.PLIIBaseVisitor;

import java.util.ArrayList;
import java.util.List;

/**
 * Collects the statement labels of one procedure (not of the procedures inside it), last label
 * first: the generator nests one labelled block per label, the first label innermost.
 */
public class LabelParser extends PLIIBaseVisitor<Object> {
	/**
	 * Null means every label is kept; otherwise only names that the scope resolves are kept.
	 */
	private final Scope scope;
	private final List<NodeLabel> labels = new ArrayList<>();
	private boolean inProcedure = false;

	public LabelParser(Scope scope) {
		this.scope = scope;
	}

	@Override
	public Object visitProcedureBlock(ProcedureBlockContext ctx) {
		// Only the first procedure block is entered; every later one, including any nested inside
		// it, is skipped. The flag is never reset, so use one instance per procedure.
		if (inProcedure)
			return null;
		inProcedure = true;
		return visitChildren(ctx);
	}

	@Override
	public Object visitLabelPrefix(LabelPrefixContext ctx) {
		String name = ctx.ID().getText();
		if (scope == null || scope.inScope(name) != null) {
			Position p = new Position(ctx.getStart().getLine(), ctx.getStart().getCharPositionInLine());
			// Inserting at index 0 reverses source order: labels A, B, C give [C, B, A].
			labels.add(0, NodeLabel.create(p, p, Node.Token.IDENTIFIER, name));
		}
		return null;
	}

	public List<NodeLabel> getLabels() {
		return labels;
	}
}
