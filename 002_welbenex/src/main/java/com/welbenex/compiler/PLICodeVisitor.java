/*
 * Turns the parse tree of a PL/I program into the compiler's node tree. Each visit method maps one
 * statement kind to a Node, and statement lists gather those results, splicing in lists and
 * dropping nulls. visitProcedureBlock drives the walk: it pushes a procedure node and sets
 * currentScope, which every expression parse, reference parse and name lookup in the nested visits
 * uses against the symbol table, then restores both when the procedure ends. Labels are collected
 * before the statements are built and placed ahead of their statements, and declarations are built
 * only from symbols the table already resolves. A simple file reference in OPEN or READ that
 * resolves to nothing is defined in the outermost procedure.
 */
package com.welbenex.compiler;

import com.welbenex.compiler.ast.Node;
import com.welbenex.compiler.ast.NodeAssignPseudo;
import com.welbenex.compiler.ast.NodeAssignStatement;
import com.welbenex.compiler.ast.NodeBeginBlock;
import com.welbenex.compiler.ast.NodeComment;
import com.welbenex.compiler.ast.NodeDataGroupDeclaration;
import com.welbenex.compiler.ast.NodeDataItemDeclaration;
import com.welbenex.compiler.ast.NodeDoBlock;
import com.welbenex.compiler.ast.NodeDoWhileBlock;
import com.welbenex.compiler.ast.NodeExecJava;
import com.welbenex.compiler.ast.NodeExpression;
import com.welbenex.compiler.ast.NodeFOpen;
import com.welbenex.compiler.ast.NodeFRead;
import com.welbenex.compiler.ast.NodeGoto;
import com.welbenex.compiler.ast.NodeIdentifier;
import com.welbenex.compiler.ast.NodeIfBlock;
import com.welbenex.compiler.ast.NodeLabel;
import com.welbenex.compiler.ast.NodeON;
import com.welbenex.compiler.ast.NodeProcedure;
import com.welbenex.compiler.ast.NodeProcedureCall;
import com.welbenex.compiler.ast.NodePutStatment;
import com.welbenex.compiler.ast.NodeReturn;
import com.welbenex.compiler.ast.NodeSelect;
import com.welbenex.compiler.ast.NodeSelectWhen;
import com.welbenex.compiler.generator.Utils;
import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolTable;
import com.welbenex.compiler.symtab.spec.FILESpecifier;
import com.welbenex.compiler.symtab.spec.GroupSpecifier;
import com.welbenex.epli.pli.PLII.*;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.logging.Logger;

import org.antlr.v4.runtime.tree.ParseTree;

/**
 * Expression and reference parsing, builtin checks, positions and the symbol table come from
 * ExpressionParser; this class adds the statement-level visits on top of them.
 */
public class PLICodeVisitor extends ExpressionParser {

	private final static Logger LOG = Logger.getLogger(PLICodeVisitor.class.getName());

	/**
	 * Open procedures, innermost on top; only NodeProcedure is ever pushed, which the casts after
	 * peek in visitStatementList and after firstElement in parseFile rely on.
	 */
	private final Stack<Node> scope = new Stack<>();

	/**
	 * Name of the procedure whose symbol-table scope every lookup and parse below uses; null
	 * before the first procedure is entered.
	 */
	private String currentScope;

	public PLICodeVisitor(SymbolTable symbolTable) {
		super(symbolTable);
	}

	@Override
	public Object visitCompilationUnit(CompilationUnitContext ctx) {
		// The loop returns on its first pass, so the result is the node of the first procedure
		// only, or null when the unit has none.
		for (ProcedureContext p : ctx.procedure()) {
			return visitProcedureBlock(p.procedureBlock());
		}
		return null;
	}

	@Override
	public Object visitProcedureBlock(ProcedureBlockContext ctx) {

		String procedure = ctx.declareProcedureEntry().entryName(0).getText();

		boolean main = false;

		// Saved so that a nested procedure, reached through the statement list, hands the
		// enclosing name back when it finishes.
		String outerScope = currentScope;
		currentScope = procedure;

		// set Main flag
		for (OptionsAndReturnssContext c : ctx.declareProcedureEntry().optionsAndReturnss()) {
			if (c.procedureOptions() != null) {
				for (ProcedureOptionContext o : c.procedureOptions().procedureOption()) {
					// Any MAIN option in any options group marks the procedure as main; several
					// MAIN options have the same effect as one.
					if (o.MAIN() != null) {
						main = true;
					}
				}
			}
		}

		NodeProcedure procedureNode = NodeProcedure.create(getStart(ctx), getStop(ctx), Node.Token.PROCEDURE, procedure, main);

		// Pushed before labels and statements are visited, so they see this procedure on top of
		// the stack; the first procedure visited stays at the bottom.
		scope.push(procedureNode);

		// Labels are gathered over the whole procedure before any statement is built, so
		// visitStatementList can find a label's node when it reaches the labelled statement.
		LabelParser labelParser = new LabelParser(symbolTable.getScope(currentScope));
		labelParser.visit(ctx);

		procedureNode.getLabels().addAll(labelParser.getLabels());

		if (ctx.statementList() != null) {
			// The visit runs before addAll, so nodes that parseFile appends to this procedure
			// during the visit stay ahead of the statements added here.
			procedureNode.getNodes().addAll((ArrayList<Node>) visit(ctx.statementList()));
		}

		currentScope = outerScope;
		// Pop returns the node pushed above, since each nested procedure pops its own node before
		// returning.
		return scope.pop();
	}

	@Override
	public Object visitStatementList(StatementListContext ctx) {

		List<Node> stmtList = new ArrayList<>();

		for (StatementContext s : ctx.statement()) {
			// A label of the procedure's own statement list goes before its statement, where the
			// generator closes that label's block.
			ParseTree first = s;
			// Only for a procedure's own list: descends through first children until a label
			// prefix or a leaf is reached; in a nested list first stays the statement itself, so
			// no label node is added there.
			while (ctx.getParent() instanceof ProcedureBlockContext && first.getChildCount() > 0 && !(first instanceof LabelPrefixesContext))
				first = first.getChild(0);
			if (first instanceof LabelPrefixesContext) {
				// Prefix names are matched against the labels of the procedure on top of the
				// stack; a prefix with no collected label adds nothing.
				for (LabelPrefixContext l : ((LabelPrefixesContext) first).labelPrefix())
					for (NodeLabel label : ((NodeProcedure) scope.peek()).getLabels())
						if (label.getName().equals(l.ID().getText()))
							stmtList.add(label);
			}
			Object node = visit(s);
			if (node != null) {
				// Lists come from DECLARE and from an assignment with no matching target; their
				// contents are spliced in, so an empty list adds nothing, and a null from a
				// statement that could not be built is dropped.
				if (node instanceof ArrayList) {
					stmtList.addAll((List<Node>) node);
				} else if (node instanceof Node)
					stmtList.add((Node) node);
			}
		}
		return stmtList;
	}

	@Override
	public Object visitDoBlock(DoBlockContext ctx) {

		NodeDoBlock doBlock = NodeDoBlock.create(getStart(ctx), getStop(ctx), Node.Token.DO);

		// WHILE and UNTIL are tested before any counted loop, so a DO that has WHILE builds only
		// the WHILE loop.
		if (ctx.doStatement().WHILE() != null) {

			NodeDoWhileBlock doWhile = NodeDoWhileBlock.create(getStart(ctx), getStop(ctx), Node.Token.WHILE);

			if (ctx.statementList() != null) {
				// The body is built before the condition; WHILE takes its condition from exp7,
				// UNTIL from exp8.
				doWhile.getNodes().addAll((List<Node>) visit(ctx.statementList()));
			}

			NodeExpression expression = parseExpression(ctx.doStatement().exp7, currentScope);
			doWhile.setExpression(expression);

			return doWhile;

		} else if (ctx.doStatement().UNTIL() != null) {

			NodeDoWhileBlock doUntil = NodeDoWhileBlock.create(getStart(ctx), getStop(ctx), Node.Token.UNTIL);

			if (ctx.statementList() != null) {
				doUntil.getNodes().addAll((List<Node>) visit(ctx.statementList()));
			}

			NodeExpression expression = parseExpression(ctx.doStatement().exp8, currentScope);

			doUntil.setExpression(expression);

			return doUntil;
		}

		/* counted loop: DO variable = start TO stop */
		if (ctx.doStatement().doSpecification().size() > 0) {

			// Only the first specification with TO is used: it gets the body, its start from exp1
			// and its stop from exp2. Example: DO I = 1 TO 10 gives variable I, start 1 and stop
			// 10. With no TO in any specification the code falls through to a plain DO block.
			NodeDoBlock forLoop = NodeDoBlock.create(getStart(ctx), getStop(ctx), Node.Token.FOR);

			// The control variable is kept as the reference's source text, not as a parsed node.
			forLoop.setVariable(ctx.doStatement().reference().getText());

			for (DoSpecificationContext s : ctx.doStatement().doSpecification()) {
				if (s.TO() != null) {

					if (ctx.statementList() != null) {
						forLoop.getNodes().addAll((List<Node>) visit(ctx.statementList()));
					}

					forLoop.setStartExpression(parseExpression(s.exp1, currentScope));
					forLoop.setStopExpression(parseExpression(s.exp2, currentScope));

					return forLoop;
				}
			}
		}

		List<Node> nodeList = new ArrayList<>();

		if (ctx.statementList() != null) {
			// Without a statement list the plain block keeps an empty body.
			nodeList = (List<Node>) visit(ctx.statementList());
		}

		doBlock.getNodes().addAll(nodeList);

		return doBlock;
	}

	@Override
	public Object visitBeginBlock(BeginBlockContext ctx) {

		NodeBeginBlock beginBlock = NodeBeginBlock.create(getStart(ctx), getStop(ctx), Node.Token.BEGIN);
		beginBlock.getNodes().addAll((List<Node>) visit(ctx.statementList()));

		return beginBlock;
	}

	@Override
	public Object visitIfStatement(IfStatementContext ctx) {

		NodeExpression condition = parseExpression(ctx.expression(), currentScope);
		// A condition that fails to parse yields only a warning and null, which the enclosing
		// statement list drops together with the THEN and ELSE parts.
		if (condition != null) {

			NodeIfBlock ifBlock = NodeIfBlock.create(getStart(ctx), getStop(ctx), Node.Token.IF, condition);

			// THEN and ELSE each hold a single statement, so each visit result is cast to one
			// Node.
			Node then = (Node) visit(ctx.thenPart);

			if (ctx.elsePart != null) {
				Node _else = (Node) visit(ctx.elsePart);
				ifBlock.setElse(_else);
			}

			ifBlock.setThen(then);

			return ifBlock;

		} else {
			LOG.warning("[" + ctx.getStart().getLine() + "] can't parse expression: " + ctx.getText());
		}

		return null;
	}

	@Override
	public Object visitSelectStatement(SelectStatementContext ctx) {

		// Each WHEN i pairs expressionList(i) with statement(i) by index, and all expressions of
		// that list become the conditions of one WHEN node.
		if (ctx.expression() != null) /* select(any-expression) */ {

			NodeExpression condition = parseExpression(ctx.expression(), currentScope);
			NodeSelect select = NodeSelect.create(getStart(ctx), getStop(ctx), Node.Token.SELECT, condition);

			for (int i = 0; i < ctx.expressionList().size(); i++) {

				ExpressionListContext when = ctx.expressionList(i);

				NodeSelectWhen w = NodeSelectWhen.create(getStart(when), getStop(when), Node.Token.SELECT);

				/*
				 * for each expression of the WHEN clause
				 */
				for (ExpressionContext expression : when.expression()) {
					NodeExpression e = parseExpression(expression, currentScope);
					w.getConditions().add(e);
				}

				// The WHEN body is the single node built from statement(i).
				w.getNodes().add((Node) visit(ctx.statement(i)));

				select.getWhens().add(w);
			}

			if (ctx.othstatement != null) {
				select.setOtherwise((Node) visit(ctx.othstatement));
			}

			return select;
		} else { /* SELECT WITHOUT EXPRESSION (SELECT) */

			// Starts with no condition, which the first WHEN expression fills; with no WHEN at all
			// it stays null and only OTHERWISE can fill its else.
			NodeIfBlock ifBlock = NodeIfBlock.create(getStart(ctx), getStop(ctx), Node.Token.IF, null);
			NodeIfBlock last = ifBlock;

			for (int i = 0; i < ctx.expressionList().size(); i++) {

				ExpressionListContext when = ctx.expressionList(i);

				/* for each expression of the WHEN clause */
				for (ExpressionContext expression : when.expression()) {

					NodeExpression condition = parseExpression(expression, currentScope);

					// Each expression of a WHEN is handled on its own: the first becomes the IF and
					// every later one an else-if, with the WHEN's statement visited again, nested
					// in the else of the one before so that only the first true one runs.
					if (last.getCondition() == null) {
						ifBlock.setCondition(condition);
						Node then = (Node) visit(ctx.statement(i));
						ifBlock.setThen(then);
					} else {
						// Example: WHEN(A,B) X; WHEN(C) Y; OTHERWISE Z gives IF A THEN X, whose
						// else-if is B THEN X, whose else-if is C THEN Y with ELSE Z; X is built
						// twice, once per expression.
						NodeIfBlock elseif = NodeIfBlock.create(getStart(ctx), getStop(ctx), Node.Token.IF, condition);
						Node elif = (Node) visit(ctx.statement(i));
						elseif.setThen(elif);
						// Each else-if goes into the else-if list of the one before, not of the
						// root, so the chain nests one level deeper per expression.
						last.getElseIf().add(elseif);
						last = elseif;
					}

				}
			}
			// OTHERWISE is the else of the last else-if
			if (ctx.othstatement != null) {
				last.setElse((Node) visit(ctx.othstatement));
			}
			return ifBlock;
		}
	}

	@Override
	public Object visitOnStatement(OnStatementContext ctx) {

		String condition = "";

		// For ENDFILE only the keyword is kept, so the file named in the condition is not part of
		// the node; any other condition keeps its whole source text.
		if (ctx.condition().ENDFILE() != null) {
			condition = ctx.condition().ENDFILE().getText();
		} else
			condition = ctx.condition().getText();

		NodeON on = NodeON.create(getStart(ctx), getStop(ctx), Node.Token.ON, condition);

		// visit the statement of the 'ON' unit
		Node x = (Node) visit(ctx.statement());

		on.addNode(x);

		return on;
	}

	@Override
	public Object visitCallStatement(CallStatementContext ctx) {
		String name = ctx.entryName().getText();

		// Looked up in the current procedure's scope; when nothing is found, no arguments are
		// parsed at all.
		Symbol symbol = symbolTable.getScope(currentScope).resolve(name);

		if (symbol != null) {

			NodeProcedureCall procedureCall = NodeProcedureCall.create(getStart(ctx), getStop(ctx), Node.Token.CALL, symbol);

			if (ctx.actualParameterList() != null) {
				for (ExpressionContext p : ctx.actualParameterList().expression()) {
					NodeExpression expression = parseExpression(p, currentScope);
					// Arguments are added in their source order.
					procedureCall.addParam(expression);
				}
			}
			return procedureCall;

		} else {
			String comment = "[" + ctx.getStart().getLine() + "] undefined procedure " + name;
			LOG.warning(comment);

			// The unresolved call becomes a COMMENT node with the same text as the warning, so the
			// statement list keeps a trace in its place.
			return NodeComment.create(getStart(ctx), getStop(ctx), Node.Token.COMMENT, comment);
		}
	}

	@Override
	public Object visitReturnStatement(ReturnStatementContext ctx) {

		NodeReturn returnStmt = NodeReturn.create(getStart(ctx), getStop(ctx), Node.Token.RETURN);

		// A bare RETURN leaves the expression unset.
		if (ctx.expression() != null) {
			NodeExpression expression = parseExpression(ctx.expression(), currentScope);
			returnStmt.setExpression(expression);
		}
		return returnStmt;
	}

	@Override
	public Object visitAssignStatement(AssignStatementContext ctx) {

		List<Node> nodes = new ArrayList<>();

		processLabel(ctx.labelPrefixes());

		List<LhsReferenceContext> lhsReference = ctx.lhsReference();

		// Each target that is a reference or pseudo-variable gets its own node; a single node is
		// returned alone, several stand in one block (a THEN, ELSE, WHEN or ON unit takes one
		// statement), and the empty list is returned when no target matches.
		for (LhsReferenceContext target : lhsReference) {

			if (target.reference() != null) {

				// parseReference must give a NodeIdentifier for a reference target, or this cast
				// fails.
				NodeIdentifier identifier = (NodeIdentifier) parseReference(target.reference(), currentScope);

				// The right side is parsed again for each target, so X, Y = 0 builds two
				// assignments with separate expression nodes inside one BEGIN block.
				NodeExpression expression = parseExpression(ctx.expression(), currentScope);

				// A failed parse only logs a warning; the assignment is still built, with a null
				// expression.
				if (expression == null) {
					LOG.warning("[" + ctx.getStart().getLine() + "] unable to parse: " + ctx.expression().getText());
				} else {
					/*
					 * mark as right side
					 */
					expression.setSide(Node.Side.RIGHT);
				}

				NodeAssignStatement assignment = NodeAssignStatement.create(getStart(ctx), getStop(ctx), Node.Token.ASSIGMENT, identifier, expression);

				nodes.add(assignment);

			} else if (target.pseudoVariable() != null) {

				// Unlike the reference case, this expression is not marked as the right side.
				NodeExpression expression = parseExpression(ctx.expression(), currentScope);

				if (expression == null) {
					LOG.warning("[" + ctx.getStart().getLine() + "] unable to parse: " + ctx.expression().getText());
				}

				NodeAssignPseudo pseudo = NodeAssignPseudo.create(getStart(ctx), getStop(ctx), Node.Token.PSEUDO, "", expression);

				nodes.add(pseudo);
			}
		}
		if (nodes.size() == 1)
			return nodes.get(0);
		if (nodes.size() > 1) {
			NodeBeginBlock block = NodeBeginBlock.create(getStart(ctx), getStop(ctx), Node.Token.BEGIN);
			block.getNodes().addAll(nodes);
			return block;
		}
		return nodes;
	}

	@Override
	public Object visitOpenStatement(OpenStatementContext ctx) {

		NodeFOpen openStmt = NodeFOpen.create(getStart(ctx), getStop(ctx), Node.Token.OPEN);

		if (ctx.openOptionsGroup() != null) {

			// Only groups naming a file add to the node; files keep the order of the OPEN, each
			// with the attribute texts written beside it, which parseFile uses only when the name
			// is still undeclared.
			for (OpenOptionsGroupContext option : ctx.openOptionsGroup()) {
				if (option.fileReference() != null) {
					List<String> attributes = new ArrayList<>();
					if (option.fileAttributes() != null)
						for (FileAttributeContext a : option.fileAttributes().fileAttribute())
							attributes.add(a.getText());
					NodeExpression file = parseFile(option.fileReference().reference(), attributes);
					openStmt.getFiles().add(file);
				}
			}
		}
		return openStmt;
	}

	@Override
	public Object visitReadStatement(ReadStatementContext ctx) {

		if (ctx.file.reference() != null) {
			// A READ passes RECORD INPUT as the attributes a still undeclared file gets.
			NodeExpression file = parseFile(ctx.file.reference(), List.of("RECORD", "INPUT"));
			NodeFRead readStmt = NodeFRead.create(getStart(ctx), getStop(ctx), Node.Token.READ, file);
			if (ctx.into != null) {
				// INTO is optional; its target is parsed as a reference in the current scope.
				NodeExpression into = parseReference(ctx.into, currentScope);
				readStmt.setInto(into);
			}
			return readStmt;
		}
		// Without a file reference the result is null, which the statement list drops.
		return null;
	}

	/**
	 * The file of an OPEN or READ. A name declared nowhere is a FILE from its context, as SYSIN
	 * needs no DECLARE: it is declared in the outermost procedure with the attributes of the
	 * statement that names it first, those written in the OPEN or the RECORD INPUT of a READ.
	 */
	private NodeExpression parseFile(ReferenceContext file, List<String> attributes) {
		// Only a simple reference that resolves to nothing from the current scope is defined here;
		// a later OPEN or READ whose lookup finds it keeps the first attributes.
		if (file.simpleReference() != null && symbolTable.getScope(currentScope).resolve(file.getText()) == null) {
			Symbol symbol = Symbol.create(getStart(file), getStop(file), file.getText());
			FILESpecifier specifier = new FILESpecifier();
			specifier.getAttributes().addAll(attributes);
			symbol.addSpecifier(specifier);
			// The bottom of the stack is the first procedure visited, so the file lands in its
			// scope even when the OPEN or READ sits in a nested procedure.
			NodeProcedure outermost = (NodeProcedure) scope.firstElement();
			symbolTable.getScope(outermost.getName()).define(symbol);
			// Appended while that procedure's statements are still being visited, so this
			// declaration ends up before all of them.
			outermost.getNodes().add(NodeDataItemDeclaration.create(getStart(file), getStop(file), Node.Token.DATADECLARATION, symbol));
		}
		// New and existing files alike are then parsed as an ordinary reference in the current
		// scope.
		return parseReference(file, currentScope);
	}

	@Override
	public Object visitDeclareStatement(DeclareStatementContext ctx) {

		LOG.fine("visitDeclareStatement" + ctx.getText());

		List<Node> declarations = new ArrayList<>();

		List<String> names = new ArrayList<>();

		List<Symbol> fields = new ArrayList<>();

		// Fills names with every declared name, names inside nested groups included.
		visitDeclareGroup(ctx.declareGroup(), names);

		for (String symbolName : names) {

			// Names that the superclass reports as builtins produce no declaration.
			if (!isBuiltin(symbolName)) {

				Symbol symbol = symbolTable.getScope(currentScope).resolve(symbolName);

				// fields holds every field, at any depth, of structures declared earlier in this
				// statement, so their names, which also appear in names, are not declared again.
				// Example: DCL 1 R, 2 A, 2 B with R first in names gives one group for R and no
				// item for A or B. A name that resolves to nothing is skipped.
				if (symbol != null && !fields.contains(symbol)) {

					// A structure produces a group declaration with all its fields.
					if (symbol.isStrucutre()) {
						// A structure takes the position of its own symbol, while a plain item
						// below takes that of the whole declare group.
						NodeDataGroupDeclaration groupDeclaration = createStructure(symbol.getStart(), symbol.getStop(), symbol);
						GroupSpecifier specifier = (GroupSpecifier) symbol.getGroupSpecifier();
						if (specifier.isBased() && specifier.isBased()) {
							// A BASED structure carries its base as a reference parsed in the
							// current scope.
							NodeExpression based = parseReference(specifier.getBased(), currentScope);
							groupDeclaration.setBased(based);
						}

						declarations.add(groupDeclaration);
						// continue skips the item declaration below, which the group declaration
						// already covers.
						addFields(symbol, fields);
						continue;
					}

					NodeDataItemDeclaration dataItemDeclaration = NodeDataItemDeclaration.create(getStart(ctx.declareGroup()), getStop(ctx.declareGroup()),
							Node.Token.DATADECLARATION, symbol);
					declarations.add(dataItemDeclaration);
				}
			}
		}
		return declarations;
	}

	/**
	 * Depth first: each field is added, then its own fields when it is itself a structure.
	 */
	private void addFields(Symbol symbol, List<Symbol> fields) {
		for (Symbol s : ((GroupSpecifier) symbol.getGroupSpecifier()).getFields()) {
			fields.add(s);
			if (s.isStrucutre())
				addFields(s, fields);
		}
	}

	/**
	 * Mirrors the field tree: inner structures become nested group nodes and other fields item
	 * nodes, in field order, each with its own symbol's position.
	 */
	private NodeDataGroupDeclaration createStructure(Position start, Position stop, Symbol symbol) {

		NodeDataGroupDeclaration group = NodeDataGroupDeclaration.create(start, stop, Node.Token.DATADECLARATION, symbol);

		GroupSpecifier specifier = (GroupSpecifier) symbol.getGroupSpecifier();

		for (Symbol s : specifier.getFields()) {
			if (s.isStrucutre()) {
				NodeDataGroupDeclaration inner = createStructure(s.getStart(), s.getStop(), s);
				group.addNode(inner);

			} else {
				NodeDataItemDeclaration fieldDeclaration = NodeDataItemDeclaration.create(s.getStart(), s.getStop(), Node.Token.DATADECLARATION, s);
				group.addNode(fieldDeclaration);
			}
		}

		return group;
	}

	public Object visitDeclareGroup(DeclareGroupContext ctx, List<String> names) {

		// The nested group is handled before this group's own item, so names fill from the
		// innermost group outward.
		if (ctx.declareGroup() != null) {
			visitDeclareGroup(ctx.declareGroup(), names);
		}

		// A name comes back only for a named item; an item that is itself a group adds its names
		// directly and returns null.
		String name = (String) visitDeclareItem(ctx.declareItem(), names);

		if (name != null) {
			names.add(name);
		}
		// The result is always null; names is the only output.
		return null;
	}

	public Object visitDeclareItem(DeclareItemContext ctx, List<String> names) {

		if (ctx.name() != null) {
			return ctx.name().getText();
		} else if (ctx.declareGroup() != null) {
			visitDeclareGroup(ctx.declareGroup(), names);
		}
		return null;

	}

	@Override
	public Object visitExecJava(ExecJavaContext ctx) {

		// The embedded code is whatever Utils.subStringBetween finds between the EXEC JAVA and END
		// EXEC markers in the statement's text.
		String code = Utils.subStringBetween(ctx.getPayload().getText(), "EXEC JAVA", "END EXEC");

		return NodeExecJava.create(getStart(ctx), getStop(ctx), Node.Token.EXECJAVA, code);
	}

	@Override
	public Object visitPutStatement(PutStatementContext ctx) {
		// The PUT node carries SKIP, EDIT and the items of LIST or EDIT in source order; the
		// formats of EDIT are not kept.
		NodePutStatment put = NodePutStatment.create(getStart(ctx), getStop(ctx), Node.Token.PUT);
		// Walks from the outermost group inward through putGroup(), reading one item per group.
		for (PutGroupContext g = ctx.putGroup(); g != null; g = g.putGroup()) {
			PutItemContext item = g.putItem();
			// SKIP and EDIT are sticky: once any item has them, the node keeps them set.
			put.setSkip(put.isSkip() || item.SCIP() != null);
			if (item.dataSpecification() != null) {
				put.setEdit(put.isEdit() || item.dataSpecification().EDIT() != null);
				List<Node> items = new ArrayList<>();
				for (DataSpecificationDataListContext list : item.dataSpecification().dataSpecificationDataList())
					for (DataListItemContext i : list.dataListItem()) {
						// Items with no expression, or whose expression fails to parse, are left
						// out.
						NodeExpression e = i.expression() == null ? null : parseExpression(i.expression(), currentScope);
						if (e != null)
							items.add(e);
					}
				// Each group's items are inserted at the front, so those of an inner group end up
				// before those of the group containing it; within one group their order is kept.
				put.getNodes().addAll(0, items);
			}
		}
		return put;
	}

	@Override
	public Object visitPutGroup(PutGroupContext ctx) {
		// Returns the item of the innermost group, as a parse-tree context rather than a node.
		if (ctx.putGroup() != null)
			return visitPutGroup(ctx.putGroup());

		return ctx.putItem();
	}

	@Override
	public Object visitGotoStatement(GotoStatementContext ctx) {

		String label = ctx.labelReference().getText();
		// The label is looked up in the current scope; an unknown label leaves a null symbol in
		// the GOTO node.
		Symbol symbol = symbolTable.getScope(currentScope).resolve(label);
		NodeGoto jumpTO = NodeGoto.create(getStart(ctx), getStop(ctx), Node.Token.GOTO, symbol);

		return jumpTO;
	}

	/**
	 * Resolves only the first label prefix in the current scope; no prefixes, or prefixes with
	 * empty text, give null.
	 */
	private Symbol processLabel(LabelPrefixesContext labelPrefixes) {

		if (labelPrefixes != null && labelPrefixes.getText().compareTo("") != 0) {

      System.out.println();

			for (LabelPrefixContext l : labelPrefixes.labelPrefix()) {
				String s = l.ID().getSymbol().getText();
				return symbolTable.getScope(currentScope).resolve(s);
			}
		}
		return null;
	}
}
