/*
 * Declares the visitor that turns a PL/I syntax tree into output: one visit overload per AST node
 * class, plus process, getCode, getOutputName and dump to run the generator and read back what it
 * built. Walker reaches these overloads by passing itself to each child's accept call, so the
 * overload that runs is the one for that node's class. Each visit returns Object, so an
 * implementation may hand back a value or null; Walker returns null from all of them, and
 * GroupWalker overrides only the group form to collect group declarations.
 */
package com.welbenex.compiler.generator;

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

/**
 * Generate code for a PL/I program from its AST
 * 
 */
public interface Generator {

	/**
	 * Walker and GroupWalker both return 0 here without reading the named file, so from those
	 * implementations the int carries no result.
	 */
	public int process(String filename);

    /**
     * A subclass that overrides only one declaration overload, as GroupWalker does for groups,
     * still has every other node class handled by the inherited overloads.
     */
    public Object visit(NodeDataItemDeclaration node);
	public Object visit(NodeDataGroupDeclaration node);

    public Object visit(NodeAssignStatement node);
	public Object visit(NodeProcedure node);
    public Object visit(NodeProcedureCall node);
	public Object visit(NodeReturn node);
	public Object visit(NodeON node);
	public Object visit(NodeDoBlock node);
	public Object visit(NodeDoWhileBlock node);
	public Object visit(NodeBeginBlock node);
	public Object visit(NodeIfBlock node);
	public Object visit(NodeSelect node);
	public Object visit(NodeSelectWhen node);
	public Object visit(NodeFOpen node);
	public Object visit(NodeFRead node);
	public Object visit(NodeFWrite node);
	public Object visit(NodeExpression node);
	public Object visit(NodeMathExpression node);
	public Object visit(NodeComparisionExpression node);
	public Object visit(NodeLogicalExpression node);
	public Object visit(NodeUnaryExpression node);

	public Object visit(NodeBuiltinCall node);
	public Object visit(NodeIdentifier node);
	public Object visit(NodeLiteral node);

	/**
	 * Comments get an overload of their own, so a generator can carry them into its output or drop
	 * them.
	 */
	public Object visit(NodeComment node);

    public Object visit(NodeExecJava node);
	public Object visit(NodeAssignPseudo node);
	public Object visit(NodePutStatment node);

	public Object visit(NodeGoto node);
	public Object visit(NodeLabel node);
    /**
     * Walker returns "" rather than null from both getters, so a caller of the base class gets an
     * empty string when nothing was produced.
     */
    public String getCode();
    public String getOutputName();

    public void dump();
}
