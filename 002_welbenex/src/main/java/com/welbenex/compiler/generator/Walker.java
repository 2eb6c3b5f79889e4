/*
 * Walks an AST depth-first without producing anything: every visit overload delegates to explore,
 * which passes this walker to each child's accept, so the walk recurses until nodes with no
 * children. Subclasses override only the overloads they need; an override that skips explore stops
 * the descent at that node. process, dump, getCode and getOutputName are inert defaults, so a
 * subclass that only walks need not implement them.
 */
package com.welbenex.compiler.generator;

import com.welbenex.compiler.ast.Node;
import com.welbenex.compiler.ast.NodeAssignPseudo;
import com.welbenex.compiler.ast.NodeAssignStatement;
import com.welbenex.compiler.ast.NodeBeginBlock;
import com.welbenex.compiler.ast.NodeBuiltinCall;
import com.welbenex.compiler.ast.NodeComment;
import com.welbenex.compiler.ast.NodeComparisionExpression;
import com.welbenex.compiler.ast.NodeDataGroupDeclaration;
import com.welbenex.compiler.ast.NodeDataItemDeclaration;
import com.welbenex.compiler.ast.NodeDoBlock;
import com.welbenex.compiler.ast.NodeDoWhileBlock;
import com.welbenex.compiler.ast.NodeExecJava;
import com.welbenex.compiler.ast.NodeExpression;
import com.welbenex.compiler.ast.NodeFOpen;
import com.welbenex.compiler.ast.NodeFRead;
import com.welbenex.compiler.ast.NodeFWrite;
import com.welbenex.compiler.ast.NodeGoto;
import com.welbenex.compiler.ast.NodeIdentifier;
import com.welbenex.compiler.ast.NodeIfBlock;
import com.welbenex.compiler.ast.NodeLabel;
import com.welbenex.compiler.ast.NodeLiteral;
import com.welbenex.compiler.ast.NodeLogicalExpression;
import com.welbenex.compiler.ast.NodeMathExpression;
import com.welbenex.compiler.ast.NodeON;
import com.welbenex.compiler.ast.NodeProcedure;
import com.welbenex.compiler.ast.NodeProcedureCall;
import com.welbenex.compiler.ast.NodePutStatment;
import com.welbenex.compiler.ast.NodeReturn;
import com.welbenex.compiler.ast.NodeSelect;
import com.welbenex.compiler.ast.NodeSelectWhen;
import com.welbenex.compiler.ast.NodeUnaryExpression;

public class Walker implements Generator {

	@Override
	public int process(String filename) {
		return 0;
	}

	@Override
	public void dump() {
	}

	/**
	 * Visits only the children, in getNodes order, not the node itself, which its caller is
	 * already handling. Child results are discarded and null is always returned, so a value
	 * returned by a subclass's visit reaches only a caller that invoked that visit directly, never
	 * one higher in the tree. A node with no children ends the recursion.
	 */
	public Object explore(Node node) {
		for (Node n : node.getNodes()) {
			n.accept(this);
		}
		
		return null;
	}

	@Override
	public Object visit(NodeDataItemDeclaration node) {
		// Every overload below has this same body; its only job is to fix the parameter type, so
		// that a subclass overriding that one type intercepts those nodes while the rest keep
		// descending.
		return explore(node);
	}

	@Override
	public Object visit(NodeDataGroupDeclaration node) {
		return explore(node);
	}

	@Override
	public Object visit(NodeAssignStatement node) {
	    return explore(node);
	}

    @Override
	public Object visit(NodeProcedure node) {
	    return explore(node);
	}

    @Override
    public Object visit(NodeProcedureCall node) {
	    return explore(node);
    }

    @Override
    public Object visit(NodeReturn node) {
	    return explore(node);
    }

    @Override
    public Object visit(NodeON node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeDoBlock node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeDoWhileBlock node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeBeginBlock node) { return explore(node); }

    @Override
    public Object visit(NodeIfBlock node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeSelect node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeSelectWhen node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeFOpen node) { return explore(node); }

    @Override
    public Object visit(NodeFRead node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeFWrite node) { return explore(node); }

    @Override
    public Object visit(NodeExpression node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeMathExpression node)
    {
	    return explore(node);
    }

    @Override
    public Object visit(NodeComparisionExpression node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeLogicalExpression node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeUnaryExpression node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeIdentifier node) {
	    return explore(node);
    }

    @Override
    public Object visit(NodeLiteral node) {
        return explore(node);
    }

    @Override
    public Object visit(NodeBuiltinCall node) {
	    return explore(node);
    }

    @Override
    public Object visit(NodeComment node) {
	    return explore(node);
    }

    @Override
    public Object visit(NodeExecJava node) { return explore(node); }

    @Override
    public Object visit(NodeAssignPseudo node) { return explore(node); }

    @Override
    public Object visit(NodePutStatment node) { return explore(node); }

    @Override
    public Object visit(NodeGoto node) { return explore(node); }

    @Override
    public Object visit(NodeLabel node) { return explore(node); }

    /**
     * An empty string rather than null lets callers of the base walker concatenate or compare the
     * result without a null check.
     */
    @Override
    public String getCode() {
        return "";
    }

    @Override
    public String getOutputName() { return ""; }
}
