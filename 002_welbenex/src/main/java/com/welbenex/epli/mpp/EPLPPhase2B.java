/*
 * Expands preprocessor source by walking the PLP parse tree, emitting pass-through text and
 * expansions through emit/emitln, and evaluating preprocessor statements: declarations,
 * assignments, ACTIVATE/DEACTIVATE, DO loops, IF and SELECT. The visitDoTypeN methods only open a
 * block: they raise currentBlockNo and currentDepth and return a PPBlock. The matching
 * visitDoBlock or visitDoBlockWithinProcedure method runs the body, then undeclares that block's
 * symbols and lowers currentDepth again. SELECT values sit on the selectExpressionValues stack
 * while their WHEN clauses run. When EPLICompiler.GenerateSMAP is set, each emitted piece is keyed
 * by its output offset in EPLICompiler.workTokens.
 */
package com.welbenex.epli.mpp;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.tokens.SourceToken;

import java.util.Iterator;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;

/**
 * These visitors generate the output source by walking the parse tree and
 * emitting the original source text along with any expanded portions as we go.
 */

public class EPLPPhase2B extends EPLPPhase2A {


	/**
	 * Visits the whole unit first, then hands its last line to EPLICompiler.CompUnitPop, whose
	 * result replaces sourceLineNumber; the unit's result is the compiler's return code.
	 */
	@Override
	public Object visitCompilationUnit(PLP.CompilationUnitContext ctx) {
		visit(ctx.preprocessorUnit());
		sourceLineNumber = ctx.getStop().getLine();
		sourceLineNumber = EPLICompiler.CompUnitPop(sourceLineNumber);
		return EPLICompiler.GetRC();
	}

	// preprocessorUnit  :  preprocessorInput* ;

	@Override
	public Object visitPreprocessorUnit(PLP.PreprocessorUnitContext ctx) {
		// Index of the next child to visit; it lives outside the retry loop so that a goto can
		// move it and the walk resumes from there.
		int programCounter = 0;
		// Each pass of this loop runs the children from programCounter to the end; a caught goto
		// sets keepGoing again to restart the walk at the target.
		for (boolean keepGoing = true; keepGoing; ) {
			try {
				while (programCounter < ctx.getChildCount()) {
					visit(ctx.getChild(programCounter));
					++programCounter;
				}
				keepGoing = false;
			} catch (RuntimeException e) {
				// Code past this call treats the exception as a goto whose target is
				// activeGoToContext.
				checkRuntimeException(e);
				/**
				 * we have found a goto stmt, but are we at right depth to do anything?
				 */
				if (activeGoToContext.depth() < ctx.depth()) {
					/**
					 * no, far too deep
					 */
					throw e;
				} else /* we found a goto where we can possibly do something */ {
					// Only a direct child of this unit can be a resume point. For children A, B, C
					// with the target B, programCounter becomes 1, so B and then C are visited
					// again.
					keepGoing = false;
					for (int i = 0; i < ctx.getChildCount(); ++i) {
						if (ctx.getChild(i) == activeGoToContext) {
							programCounter = i;
							keepGoing = true;
							break;
						}
					}
					// The target is at this depth or deeper but is not a direct child, so the walk
					// cannot reach it: an error is reported and the process exits with status 16.
					if (!keepGoing) {
						ErrorHandler.Error(16, null, 405, e.getMessage());
						System.exit(16);
					}
				}
			}
		}
		return EPLICompiler.GetRC();
	}


	// nonPreprocessorInput : passThrough | possibleMacroReplacement ;

	@Override
	public Object visitNonPreprocessorInput(PLP.NonPreprocessorInputContext ctx) {
		// Output position taken before anything is emitted, so the source-map entry points at the
		// start of this text.
		int newOffset = EPLICompiler.outCntr;
		// The pass-through subtree is visited for its side effects only; the whole context text is
		// then emitted verbatim.
		visit(ctx.passThrough());
		emit(ctx.getText());
		sourceLineNumber = ctx.getStop().getLine();
		if (EPLICompiler.GenerateSMAP) {
			updateSourceToken(ctx.getStart(), newOffset);
		}

		return null;
	}

	// possibleMacroReplacement : idArrayPPVarPPFunction ;

	@Override
	public Object visitPossibleMacroReplacement(PLP.PossibleMacroReplacementContext ctx) {
		// Output offset taken before the expansion is written, for the source-map entry.
		int newOffset = EPLICompiler.outCntr;
		Object originalOrExpanded = visit(ctx.idArrayPPVarPPFunction());
		// A null result emits nothing; a non-String result, such as an Integer from a FIXED
		// variable, is written through string concatenation.
		if (originalOrExpanded != null) {
			if (originalOrExpanded instanceof String)
				emit((String)originalOrExpanded);
			else 
				emit(""+originalOrExpanded);
		}
		if (EPLICompiler.GenerateSMAP) {
			updateSourceToken(ctx.getStart(), newOffset);
			/*
			 * For DECLARE and DCL, map each actual parameter to its position in the expansion.
			 */
			if (ctx.start.getText().equalsIgnoreCase("DECLARE") ||
					 ctx.start.getText().equalsIgnoreCase("DCL") &&
					 originalOrExpanded instanceof String) {
				// The expansion string is searched for each parameter's text so each parameter
				// gets its own source-map entry.
				updateDeclMacroSourceToken(ctx, newOffset, (String) originalOrExpanded);
			}
		}

		return null;
	}


	/**
	 * Walks the actual parameters in order and finds each one's text in the expansion, starting
	 * just past the previous match so repeated names map to successive places. For the expansion
	 * "DCL A FIXED, B CHAR" with parameters A and B, A is found at 4 (search resumes at 5) and B
	 * at 13, giving entries at off+4 and off+13.
	 */
	private void updateDeclMacroSourceToken(PLP.PossibleMacroReplacementContext ctx, int off, String replStr) {
		int fromidx = 0;
		for (ParseTree pTree : ctx.children) {
			if (pTree instanceof PLP.IdArrayPPVarPPFunctionContext) {
				for (ParseTree pTree2 : ((PLP.IdArrayPPVarPPFunctionContext)pTree).children) {
					if (pTree2 instanceof PLP.ActualParameterContext ){
						Token varToken = ((PLP.ActualParameterContext)pTree2).getStart();
						int idx = replStr.indexOf(varToken.getText(), fromidx);
						updateSourceToken(varToken, off + idx);
						fromidx = idx + varToken.getText().length();
					}
				}
			}	
		}
		
	}

	/**
	 * A nonzero fileID gets a fresh token keyed by output offset, carrying the token's own start,
	 * stop and line. Otherwise the token is matched by its start index in origSrcTokens.
	 */
	private void updateSourceToken(Token ctxStart, int newOffset) {
		if (EPLICompiler.fileID != 0) {
			EPLICompiler.workTokens.put(newOffset, new SourceToken(EPLICompiler.fileID, ctxStart.getStartIndex(), ctxStart.getStopIndex(), ctxStart.getLine(), ctxStart.getText()));
		} else {
			SourceToken tok = EPLICompiler.origSrcTokens.get(ctxStart.getStartIndex());
			if (tok != null) {
				// When the emitted span sits exactly where the original token was (for example
				// original 120..125, emitted from 120 with outCntr now 125), the original token is
				// reused. Any other span gets a new token from newOffset to outCntr with line -1
				// that refers back to the original.
				if (newOffset == tok.getTokenStartIndex() && EPLICompiler.outCntr == tok.getTokenStopIndex() ) {
					EPLICompiler.workTokens.put(tok.getTokenStartIndex(), tok);
				} else {
					// Otherwise, make sure we get entries for every macro
					EPLICompiler.workTokens.put(newOffset, new SourceToken(EPLICompiler.fileID, newOffset, EPLICompiler.outCntr, -1, tok, ctxStart.getText()));
				}
			} else {
				// A start index absent from origSrcTokens fails this assertion.
				EPLI.Assert(false, "New Macro PreProcessor token does not have a match in original\nStart:" + newOffset + "   End:" + EPLICompiler.outCntr);
			}
		}
	}



	// idArrayPPVarPPFunction : (ID|keyword) (LPAREN (actualParameter(COMMA actualParameter)*)? RPAREN)?;

	@Override
	public Object visitIdArrayPPVarPPFunction(PLP.IdArrayPPVarPPFunctionContext ctx) {
		// Finds the name to look up; a keyword is visited first and its text then used as the
		// name.
		String varname;
		if (ctx.ID() != null) {
			varname = ctx.ID().getText();
		} else {
			/**
			 * NB: we are treating keywords as variable names.
			 */
			visit(ctx.keyword());
			varname = ctx.keyword().getText();
		}
		String lookupName;
		// In UPPERCASE mode the name is folded before lookup, so "abc" and "ABC" find the same
		// symbol.
		if (EPLICompiler.is(EPLICompiler.MODES.UPPERCASE)) {
			lookupName = varname.toUpperCase();
		} else {
			lookupName = varname;
		}
		// Lookup is done at the current nesting depth.
		Symbol sym = Symbol.Lookup(lookupName, currentDepth);
		// Only active symbols are replaced. Unknown or deactivated names fall through to the final
		// branch, which rebuilds the original text.
		if (sym != null && sym.isAttrActive()) {
			// A procedure call needs both the symbol's attributes and a body context registered in
			// statementLabels under the same name.
			ParserRuleContext prcctx = statementLabels.get(lookupName);
			// An ENTRY symbol that is not a procedure but has a label is reported and left
			// unexpanded.
			if (sym.getAttributes() != null && sym.getAttributes().isEntry() && !sym.getAttributes().isProcedure() && prcctx != null) {
				/**
				 * a non-p-language-entity in the preprocessor - a todo
				 */
				ErrorHandler.Error(4, ctx.getStart(), 423, lookupName);
				return lookupName;  // just return the name
			} else if (sym.getAttributes() != null && sym.getAttributes().isProcedure() && prcctx != null) {
				// This is a procedure call from a procedure.
				if(ctx.LPAREN() != null && ctx.RPAREN() != null ){
					// Actual parameters are paired with the formal children by position. For
					// formals X and Y and a call F(1), X gets the value of 1 and Y gets null.
					// Extra actuals are never read.
					Iterator<PLP.ActualParameterContext> iterActualParms = ctx.actualParameter().iterator();
					Iterator<Symbol> iterFormalParms	= sym.getChildren().iterator();
					while (iterFormalParms.hasNext()){
						Symbol formalParm = iterFormalParms.next();
						if (iterActualParms.hasNext()){
							PLP.ActualParameterContext anActualParamContext = iterActualParms.next();
							formalParm.setValue(visit(anActualParamContext));
						}else{
							formalParm.setValue( null);  // A null value indicates to swap in the actual text
						}
					}
					// The counter stays raised while the body is visited, so ExpandingProc() is
					// true during the body and a parameter redeclared inside it keeps the passed
					// value.
					CurrentlyExpandingAProc++;
					Object procExpansionResult = visit(prcctx);
					CurrentlyExpandingAProc--;
					return procExpansionResult;
				}else {
					// A procedure call with no parms is just that proc's body.
					Iterator<Symbol> iterFormalParms	= sym.getChildren().iterator();
					while (iterFormalParms.hasNext()){
						Symbol formalParm = iterFormalParms.next();
						formalParm.setValue( null);  // A null value indicates to swap in the actual text
					}
					return visit(prcctx);
				}
			} else {
				// An ordinary active variable is replaced by whatever evaluate returns for it.
				return evaluate(sym);
			}
		} else {
			// Not replaced: the text is rebuilt from the name and the visited arguments, so macros
			// inside the arguments still expand. If A evaluates to 5, FOO(A,2) becomes "FOO(5,2)".
			// Separators are plain commas with no spaces.
			StringBuilder actualParmItem = new StringBuilder(varname);

			if (ctx.LPAREN() != null && ctx.RPAREN() != null) {
				actualParmItem.append("(");
				Iterator<PLP.ActualParameterContext> iter = ctx.actualParameter().iterator();

				while (iter.hasNext()) {
					PLP.ActualParameterContext anActParmCtx = iter.next();
					Object resultOfVisit = visit(anActParmCtx);
					// A null argument result keeps the argument's own text; a non-String, non-null
					// result appends nothing.
					if (resultOfVisit == null) {
						actualParmItem.append(anActParmCtx.getText());
					} else if (resultOfVisit instanceof String) {
						actualParmItem.append((String) resultOfVisit);
					}
					if (iter.hasNext()) {
						actualParmItem.append(",");
					}
				}
				actualParmItem.append(")");
			}
			return actualParmItem.toString();
		}
	}

	@Override
	public Object visitActualParameter(PLP.ActualParameterContext ctx) {
		// Passes through the expression's value, which is a String built by visitNonPpExpression.
		return visit(ctx.nonPpExpression());
	}


	// nonPpExpression  :  nonPpExpression2 | nonPpExpression oper nonPpExpression ;

	@Override
	public Object visitNonPpExpression(PLP.NonPpExpressionContext ctx) {
		// Builds text by joining the left part, the operator text and the right part with no
		// spaces. If A evaluates to 5, A+1 becomes "5+1".
		if (ctx.nonPpExpression2() != null)
			return visit(ctx.nonPpExpression2()).toString();
		else
			return visit(ctx.nonPpExpression(0)).toString() + ctx.oper().getText() + visit((ctx.nonPpExpression(1))).toString();
	}


	// nonPpExpression2  :  constant | nonPpIdentifier | idArrayPPVarPPFunction | LPAREN nonPpExpression RPAREN ;

	@Override
	public Object visitNonPpExpression2(PLP.NonPpExpression2Context ctx) {
		// Constants are kept as written, a parenthesized expression is rebuilt with its
		// parentheses, and a context matching none of the alternatives yields null.
		if (ctx.constant() != null)
			return ctx.constant().getText();
		else if (ctx.nonPpIdentifier() != null)
			return visit(ctx.nonPpIdentifier()).toString();
		else if (ctx.idArrayPPVarPPFunction() != null)
			return visit(ctx.idArrayPPVarPPFunction()).toString();
		else if (ctx.nonPpExpression() != null)
			return "(" + visit(ctx.nonPpExpression()).toString() + ")";
		else
			return null;
	}

	// nonPpIdentifier  :  nonPpCompoundID (nonPpQualifier nonPpCompoundID)* ;

	@Override
	public Object visitNonPpIdentifier(PLP.NonPpIdentifierContext ctx) {
		// Joins the compound IDs with the qualifier text between them; qualifier i-1 sits between
		// ID i-1 and ID i. For A.B.C that is ID 0, qualifier 0, ID 1, qualifier 1, ID 2.
		StringBuilder sb;

		sb = new StringBuilder(visit(ctx.nonPpCompoundID(0)).toString());

		for (int i = 1; i < ctx.nonPpCompoundID().size(); ++i) {
			sb.append(visit(ctx.nonPpQualifier(i - 1)).toString());
			sb.append(visit(ctx.nonPpCompoundID(i)).toString());
		}

		return sb.toString();
	}

	@Override
	public Object visitNonPpQualifier(PLP.NonPpQualifierContext ctx) {
		// Qualifiers are copied verbatim, never evaluated.
		return ctx.getText();
	}

	// nonPpCompoundID  :  nonPpSimpleID (nonPpSimpleExtension)* ;

	@Override
	public Object visitNonPpCompoundID(PLP.NonPpCompoundIDContext ctx) {
		// The simple ID comes first, then each extension in order, each already expanded.
		StringBuilder sb;

		sb = new StringBuilder(visit(ctx.nonPpSimpleID()).toString());

		for (ParserRuleContext prctx : ctx.nonPpSimpleExtension())
			sb.append(visit(prctx).toString());

		return sb.toString();
	}

	// nonPpSimpleExtension  :  MINUS (nonPpSimpleID | INT) ;

	@Override
	public Object visitNonPpSimpleExtension(PLP.NonPpSimpleExtensionContext ctx) {
		// Every extension begins with "-" and then takes either the expanded ID or the literal
		// integer text, so X-1 gives "X" plus "-1".
		StringBuilder sb;

		sb = new StringBuilder("-");

		if (ctx.nonPpSimpleID() != null)
			sb.append(visit(ctx.nonPpSimpleID()).toString());
		else
			sb.append(ctx.INT().getText());

		return sb.toString();
	}

	// nonPpSimpleID	: ID | keyword ;

	@Override
	public Object visitNonPpSimpleID(PLP.NonPpSimpleIDContext ctx) {
		// Resolves the name like visitIdArrayPPVarPPFunction, including UPPERCASE folding.
		String varname;
		if (ctx.ID() != null) {
			varname = ctx.ID().getText();
		} else {
			/**
			 * NB: we are treating keywords as variable names.
			 */
			visit(ctx.keyword());
			varname = ctx.keyword().getText();
		}
		String lookupName;
		if (EPLICompiler.is(EPLICompiler.MODES.UPPERCASE)) {
			lookupName = varname.toUpperCase();
		} else {
			lookupName = varname;
		}
		Symbol sym = Symbol.Lookup(lookupName, currentDepth);

		// Unlike visitIdArrayPPVarPPFunction there is no active check here: any symbol found is
		// evaluated, and an unknown name keeps its text.
		if (sym == null)
			return ctx.getText();
		else 
			return evaluate(sym);
	}


	/**
	 * Declares each listed identifier with the same attribute set. The type is FIXED, CHAR, ENTRY
	 * or BUILTIN, defaulting to CHAR, with NORESCAN if given and always ACTIVE.
	 */
	@Override
	public Object visitPreprocessorDeclareItem(PLP.PreprocessorDeclareItemContext ctx) {
		for (ParserRuleContext idxctx : ctx.ppIdentifier()) {
			visit(idxctx);
			Attributes attr;
			attr = new Attributes();
			if (ctx.NORESCAN() != null)
				attr.addAttribute("NORESCAN");

			if (ctx.FIXED() != null)
				attr.addAttribute("FIXED");
			else if (ctx.CHARACTER() != null)
				attr.addAttribute("CHAR");
			else if (ctx.ENTRY() != null)
				attr.addAttribute("ENTRY");
			else if (ctx.BUILTIN() != null)
				attr.addAttribute("BUILTIN");
			else
				attr.addAttribute("CHAR");

			attr.addAttribute("ACTIVE");

			// BUILTIN names only activate the upper-cased builtin; no symbol is created for them.
			if (attr.isBuiltin()) {
				builtin.activate(idxctx.getText().toUpperCase());
			} else {
				// The symbol is created or merged in the current block and depth, and the merged
				// attributes are used from here on.
				Symbol sym = Symbol.createOrMergeSymbol("1", idxctx.getText(), attr, loc(idxctx), currentBlockNo, currentDepth, null);
				attr = sym.getAttributes();
				// While a procedure is being expanded, a parameter keeps the value the caller set,
				// so it is not reset.
				if ((attr.isParameter() && ExpandingProc()))
					continue;

				// Initial value: 0 for FIXED, the empty string for every other declared type,
				// including ENTRY.
				if (ctx.FIXED() != null)
					attr.setValue(0);
				else
					attr.setValue(new String(""));
			}
		}
		return null;
	}


	@Override
	public Object visitLineDirective(PLP.LineDirectiveContext ctx) {
		// The directive's own line is the base against which the offset below is computed.
		int oldLineNumber = ctx.getStart().getLine();
		int newLineNumber = oldLineNumber;

		// The INT text is parsed directly; newFileName stays null when the directive names no
		// dataset.
		newLineNumber = Integer.parseInt(ctx.INT().getText());
		String newFileName = null;

		if (ctx.dataset() != null)
			newFileName = ctx.dataset().getText();

		// The offset maps this file's own line numbering onto the declared numbering: the line after
		// the directive is the one it sets. Example: a directive on line 10 that sets line 100 gives
		// 100-10-1 = 89.
		ErrorHandler.SourceOverride(newFileName, newLineNumber - oldLineNumber - 1);

		// The directive is echoed with its % restored, so later phases see it too; the source's own
		// line end follows it, so the lines after it keep their numbers.
		emit("%");
		emit(ctx.getText());

		return null;
	}

	@Override
	/*
	 * noPrintDirective   
	 * 	: NOPRINT 
	 *  ;
	 *  
	 *  context sensitive references to ride through compiler.
	 */
	public Object visitNoPrintDirective(PLP.NoPrintDirectiveContext ctx) {
		// NOPRINT is echoed with its % and a line end so the directive passes on to later phases.
		emit("%");
		emitln(ctx.getText());
		return null;
	}

	@Override
	/*
	 * pageDirective  
	 * 	: PAGE 
	 *  ;
	 *  
	 *   This really just influences printer format/pagination, no P code
	 */
	public Object visitPageDirective(PLP.PageDirectiveContext ctx) {
		// Emits nothing, so the directive vanishes from the output text.
		return null;
	}

	@Override
	/*
	 * popDirective   
	 * 	: POP 
	 *  ;
	 */
	public Object visitPopDirective(PLP.PopDirectiveContext ctx) {
		// POP is echoed with % and a line end, like the other listing directives.
		emit("%");
		emitln(ctx.getText());
		return null;
	}

	@Override
	/*
	 * pushDirective  
	 * 	: PUSH 
	 *  ;
	 */
	public Object visitPushDirective(PLP.PushDirectiveContext ctx) {
		// PUSH is echoed with % and a line end.
		emit("%");
		emitln(ctx.getText());
		return null;
	}

	/**
	 * Returns without visiting the children, so nothing inside the option list is evaluated or
	 * emitted.
	 */
	@Override
	public Object visitProcessOptionList(PLP.ProcessOptionListContext ctx) {
		// Should we do anything with this?
		return null;
	}


	@Override
	/*
	 * printDirective 
	 * 	: PRINT 
	 *  ;
	 */
	public Object visitPrintDirective(PLP.PrintDirectiveContext ctx) {
		// PRINT is echoed with % and a line end.
		emit("%");
		emitln(ctx.getText());
		return null;
	}

	@Override
	/*
	 * skipDirective 
	 * 	: SKIP 
	 *  ;
	 *  No P
	 */
	public Object visitSkipDirective(PLP.SkipDirectiveContext ctx) {
		// Emits nothing, so SKIP does not appear in the output text.
		return null;
	}

	@Override
	/*
	 * activateStatement  
	 * :  ACTIVATE ppIdentifier+ ;
	 * 
	 */
	public Object visitActivateStatement(PLP.ActivateStatementContext ctx) {
		// Each name is looked up by its text as written, without the UPPERCASE folding used
		// elsewhere.
		for (PLP.PpIdentifierContext idctx : ctx.ppIdentifier()) {
			// ignore whatever is returned
			visit(idctx);
			Symbol sym = Symbol.Lookup(idctx.getText(), currentDepth);

			// A name that is neither a symbol nor a builtin is reported and then declared as
			// CHARACTER with the empty string as its value.
			if (sym == null) {
				if (!builtin.activate(idctx.getText().toUpperCase())) {
					// need to be declared
					ErrorHandler.Error(4, idctx.getStart(), 408, idctx.getText(), "CHARACTER", "");
					Symbol sym2;
					sym2 = Symbol.createOrMergeSymbol("1", idctx.getText(), null, loc(idctx), currentBlockNo, currentDepth, null);
					sym2.addAttribute("CHAR").setValue(new String(""));
				}
			} else {
				// An existing symbol only gains ACTIVE; its value is kept.
				sym.getAttributes().addAttribute("ACTIVE");
			}
		}
		return null;
	}

	@Override
	/*
	 * deactivateStatement  : DEACTIVATE ppIdentifier+;
	 */
	public Object visitDeactivateStatement(PLP.DeactivateStatementContext ctx) {
		// Deactivation mirrors activation: builtins first, then an error for unknown names. No
		// symbol is created here.
		for (PLP.PpIdentifierContext idctx : ctx.ppIdentifier()) {
			// ignore whatever is returned
			visit(idctx);
			Symbol sym = Symbol.Lookup(idctx.getText(), currentDepth);
			if (sym == null) {
				if (!builtin.deactivate(idctx.getText().toUpperCase())) {
					// symbol undefined
					ErrorHandler.Error(4, idctx.getStart(), 407, idctx.getText());
				}
			} else {
				// The symbol stays declared with its value; it just stops being replaced in
				// visitIdArrayPPVarPPFunction.
				sym.getAttributes().deactivate();
			}
		}
		return null;
	}

	@Override
	public Object visitAssignStatement(PLP.AssignStatementContext ctx) {
		// Both the target and the expression must be present; otherwise the statement does
		// nothing.
		if(ctx.ppVariable()!= null && ctx.ppExpression() != null){
			Object preprocExpressionValue;
			// ignore whatever is returned
			visit(ctx.ppVariable());
	
			// The value is computed before the lookup, so an implicit declaration can take its
			// type from the result.
			preprocExpressionValue = visit(ctx.ppExpression());
	
			Symbol sym = Symbol.Lookup(ctx.ppVariable().getText(), currentDepth);
	
			if (sym == null) {
				/*
				 * The variable does not exist, we are going to create it 
				 * based on the result type.
				 */
				boolean isFixed;
	
				// An Integer result makes the new variable FIXED; any other result makes it
				// CHARACTER. For an undeclared X, %X = 3 reports the implicit declaration and
				// creates X as FIXED.
				if (preprocExpressionValue instanceof Integer) {
					isFixed = true;
				} else if (preprocExpressionValue instanceof String) {
					isFixed = false;
				} else
					isFixed = false;
	
				ErrorHandler.Error(4, ctx.ppVariable().getStart(), 408, ctx.ppVariable().getText(), (isFixed ? "FIXED" : "CHARACTER"), preprocExpressionValue);
				
				sym = Symbol.createOrMergeSymbol("1", ctx.ppVariable().getText(), null, loc(ctx.ppVariable()), currentBlockNo,	currentDepth, null);
				sym.addAttribute((isFixed ? "FIXED" : "CHARACTER"));
			}
	
			// The value is stored as computed, with no conversion to the declared type.
			sym.setValue(preprocExpressionValue);
		}
		return null;
	}


	@Override
	public Object visitDoType1Statement(PLP.DoType1StatementContext ctx) {
		// Only opens the block; visitDoBlock or visitDoBlockWithinProcedure runs the body and
		// undoes both increments.
		currentBlockNo++;
		currentDepth++;
		return new PPBlock(currentBlockNo);
	}


	@Override
	public Object visitDoType2Statement(PLP.DoType2StatementContext ctx) {
		currentBlockNo++;
		currentDepth++;
		WhileUntil whileUntil;

		// Do type 2 : DO WHILE/UNTIL EXPR ;
		if (ctx.whileAndOrUntil() != null) {
			// The WHILE/UNTIL contexts are only collected here; the loop evaluates them on each
			// pass.
			whileUntil = (WhileUntil) visit(ctx.whileAndOrUntil());
		} else
			whileUntil = null;

		return new PPBlock(currentBlockNo, whileUntil);
	}


	@Override
	public Object visitDoType3Statement(PLP.DoType3StatementContext ctx) {
		currentBlockNo++;
		currentDepth++;
		// Do type 3 : DO ppIdentifier = ppExpr5 toAndOrByOrRepeat whileAndOrUntil? ;
		Symbol loopVariable;
		// Declare the loop variable if it is not defined yet.

		visit(ctx.ppIdentifier());
		String loopVariableName = ctx.ppIdentifier().getText();
		// Lookup happens after the depth increment. An implicit loop variable is created under the
		// new block number, so UndeclareAll removes it when the block ends.
		loopVariable = Symbol.Lookup(loopVariableName, currentDepth);

		if (loopVariable == null) {
			ErrorHandler.Error(4, ctx.ppIdentifier().getStart(), 408, loopVariableName, "FIXED", "0");
			loopVariable = Symbol.createOrMergeSymbol("1", loopVariableName, null, loc(ctx.ppIdentifier()), currentBlockNo, currentDepth, null);
		}

		Object startingValue = visit(ctx.ppExpr5());
		// A String start is parsed as an integer: "7" gives 7, while non-numeric text is reported
		// and replaced by 1.
		if (startingValue instanceof String)
			try {
				String initialValueString = (String) startingValue;
				startingValue = Integer.parseInt(initialValueString);
			} catch (NumberFormatException e) {
				ErrorHandler.Error(8, ctx.ppIdentifier().getStart(), 406, startingValue);
				startingValue = 1;
			}

		// TO, BY and REPEAT are stored as contexts, not values, so they are re-evaluated on every
		// pass.
		ToByRepeat toByRepeat = (ToByRepeat) visit(ctx.toAndOrByOrRepeat());

		WhileUntil whileUntil;
		if (ctx.whileAndOrUntil() != null) {
			whileUntil = (WhileUntil) visit(ctx.whileAndOrUntil());
		} else
			whileUntil = null;

		return new PPBlock(currentBlockNo, loopVariable, ((Integer) startingValue).intValue(), toByRepeat, whileUntil);
	}


	@Override
	public Object visitDoType4Statement(PLP.DoType4StatementContext ctx) {
		currentBlockNo++;
		currentDepth++;
		// true marks the block as DO FOREVER, which visitDoBlock checks with isForever.
		return new PPBlock(currentBlockNo, true);
	}


	@Override
	public Object visitDoType5Statement(PLP.DoType5StatementContext ctx) {
		currentBlockNo++;
		currentDepth++;
		// false builds the block that visitDoBlock checks with isSkip; its body is never run.
		return new PPBlock(currentBlockNo, false);
	}


	@Override
	public Object visitToAndOrByOrRepeat(PLP.ToAndOrByOrRepeatContext ctx) {
		// The grammar gives TO and BY two positions each, so either order is accepted; if both
		// positions are filled, the second one wins.
		ToByRepeat toByRepeat = new ToByRepeat();

		if (ctx.to1 != null)
			toByRepeat.toctx = ctx.to1;
		if (ctx.to2 != null)
			toByRepeat.toctx = ctx.to2;

		if (ctx.by1 != null)
			toByRepeat.byctx = ctx.by1;
		if (ctx.by2 != null)
			toByRepeat.byctx = ctx.by2;

		if (ctx.repeat != null)
			toByRepeat.repeatctx = ctx.repeat;

		return toByRepeat;
	}


	@Override
	public Object visitWhileAndOrUntil(PLP.WhileAndOrUntilContext ctx) {
		// WHILE and UNTIL likewise have two positions each; the second one is stored last and
		// wins.
		WhileUntil whileUntil = new WhileUntil();

		if (ctx.while1 != null)
			whileUntil.whilectx = ctx.while1;
		if (ctx.while2 != null)
			whileUntil.whilectx = ctx.while2;

		if (ctx.until1 != null)
			whileUntil.untilctx = ctx.until1;
		if (ctx.until2 != null)
			whileUntil.untilctx = ctx.until2;

		return whileUntil;
	}


	// ((doType1Statement preprocessorUnit)
	// | (doType2Statement preprocessorUnit*)
	// | (doType3Statement preprocessorUnit*)
	// | (doType4Statement preprocessorUnit*)
	// | (doType5Statement)

	@SuppressWarnings("unchecked")
	@Override
	public Object visitDoBlock(PLP.DoBlockContext ctx) {
		// Each looping form stops after at most the MAXLOOPS mode value of passes. Early exits
		// repeat the cleanup done at the end of the method, because they return before reaching
		// it.
		PPBlock ppBlock;

		if (ctx.doType1Statement() != null) {
			/**
			 * Do block type 1 : DO;
			 */
			ppBlock = (PPBlock) visit(ctx.doType1Statement());
			EPLI.Assert(ppBlock != null  &&  ppBlock.isNonLooping() , "do block 1 wackness");
			// A type 1 block runs its body exactly once.
			ParserRuleContext unitctx = ctx.preprocessorUnit();
			if (unitctx != null)
				visit(unitctx);
		} else if (ctx.doType2Statement() != null) {
			/**
			 * Do block type 2 : DO WHILE/UNTIL EXPR ;
			 */
			ppBlock = (PPBlock) visit(ctx.doType2Statement());
			EPLI.Assert(ppBlock != null  ,"do block 2 wackness");
			ParserRuleContext whileexpressionctx = ppBlock.getWhileExpressionContext(), untilexpressionctx = ppBlock
				.getUntilExpressionContext();
			EPLI.Assert(whileexpressionctx != null || untilexpressionctx != null , "do block 2 while/until wackness");
			int maxLoops = Integer.parseInt(EPLICompiler.GetMode(EPLICompiler.MODES.MAXLOOPS));

			// Both conditions are tested before every pass: WHILE must be nonzero and UNTIL must
			// be zero. An UNTIL that starts nonzero therefore skips the body entirely.
			while (maxLoops-- > 0 && (whileexpressionctx == null || toInteger(visit(whileexpressionctx), whileexpressionctx).intValue() != 0)
				&& (untilexpressionctx == null || toInteger(visit(untilexpressionctx), untilexpressionctx).intValue() == 0)) {
				// lineAfter on the DO statement runs before each body pass; lineAfter on the whole
				// block runs once at the end.
				lineAfter(ctx.doType2Statement());
				if (ctx.preprocessorUnit() != null)
					visit(ctx.preprocessorUnit());
			}
		} else if (ctx.doType3Statement() != null) {
			/**
			 * Do block type 3 : DO ENTRY_VARIABLE = EXPR TO/BY/REPEAT [WHILE/UNTIL EXPR];
			 */
			Object obj;


			ppBlock = (PPBlock) visit(ctx.doType3Statement());
			EPLI.Assert(ppBlock != null  , "do block 3 wackness");
			Symbol loopvariable = ppBlock.getLoopVariable();
			Integer startingvalue = ppBlock.getStartingValue();
			ParserRuleContext endingexpressionctx = ppBlock.getEndingExpressionContext(), incrementexpressionctx = ppBlock
				.getIncrementExpressionContext(), repeatexpressionctx = ppBlock.getRepeatExpressionContext();
			EPLI.Assert(startingvalue != null || endingexpressionctx != null || incrementexpressionctx != null || repeatexpressionctx != null , 
					"do block 3 start/end/incr/repeat wackness");
			ParserRuleContext whileexpressionctx = ppBlock.getWhileExpressionContext(), untilexpressionctx = ppBlock
				.getUntilExpressionContext();

			// The loop variable starts at the start value, or at the REPEAT value when no start is
			// present.
			if (startingvalue != null)
				loopvariable.setValue(startingvalue);
			else if (repeatexpressionctx != null)
				loopvariable.setValue(visit(repeatexpressionctx));
			else
				EPLI.Assert(false , "do block 3 loop var wackness");

			int byValue = 1;
			if (incrementexpressionctx != null) {

				// A BY value of zero is reported and then treated as 1.
				byValue = toInteger(visit(incrementexpressionctx), incrementexpressionctx);
				if (byValue == 0) {
					ErrorHandler.Error(16, incrementexpressionctx.getStart(), 409);
					byValue = 1;
				}
			}
			// The sign of BY decides the direction of the TO test.
			boolean goingUp = byValue > 0;
			obj = loopvariable.getValue();

			// The counter is taken from the variable: an Integer is used as is, a String is
			// parsed, anything else gives 0.
			int currentLoop;
			if (obj instanceof Integer)
				currentLoop = ((Integer) obj).intValue();
			else if (obj instanceof String) {
				currentLoop = Integer.parseInt((String) obj);
			} else
				currentLoop = 0;
			int maxLoops = Integer.parseInt(EPLICompiler.GetMode(EPLICompiler.MODES.MAXLOOPS));

			while (maxLoops-- > 0) {

				if (endingexpressionctx != null) {
					int endingValue = toInteger(visit(endingexpressionctx), endingexpressionctx);

					if ((goingUp && currentLoop > endingValue) || (!goingUp && currentLoop < endingValue)) {
						Symbol.UndeclareAll(ppBlock.getBlkno());
						--currentDepth;
						lineAfter(ctx);
						return null;
					}
				}

				// WHILE yielding 0 or UNTIL yielding nonzero ends the loop before the body runs.
				if ((whileexpressionctx != null && toInteger(visit(whileexpressionctx), whileexpressionctx)	.intValue() == 0)
						|| (untilexpressionctx != null && toInteger(visit(untilexpressionctx), untilexpressionctx) .intValue() != 0)) {
					Symbol.UndeclareAll(ppBlock.getBlkno());
					--currentDepth;
					lineAfter(ctx);
					return null;
				}

				lineAfter(ctx.doType3Statement());
				if (ctx.preprocessorUnit() != null)
					visit(ctx.preprocessorUnit());

				// REPEAT replaces the counter with its new value; otherwise BY is added. The
				// counter is kept locally, so assigning the loop variable inside the body does not
				// change the next value.
				if (repeatexpressionctx != null) {
					Integer repeatExprValue = toInteger(visit(repeatexpressionctx), repeatexpressionctx);
					currentLoop = repeatExprValue;
					loopvariable.setValue(repeatExprValue);
				} else {
					currentLoop = currentLoop + byValue;
					loopvariable.setValue(currentLoop);
				}
			}

		} else if (ctx.doType4Statement() != null) {

			// Do block type 4 : DO FOREVER;
			ppBlock = (PPBlock) visit(ctx.doType4Statement());
			EPLI.Assert(ppBlock != null && ppBlock .isForever()  , "do block 4 wackness");
			int maxLoops = Integer.parseInt(EPLICompiler.GetMode(EPLICompiler.MODES.MAXLOOPS));

			// FOREVER runs exactly MAXLOOPS passes unless an exception, such as a goto, leaves
			// earlier.
			while (maxLoops-- > 0) {
				lineAfter(ctx.doType4Statement());
				if (ctx.preprocessorUnit() != null)
					visit(ctx.preprocessorUnit());
			}

		} else if (ctx.doType5Statement() != null) {
			// Do block type 5 : DO END
			ppBlock = (PPBlock) visit(ctx.doType5Statement());

			EPLI.Assert(ppBlock != null && ppBlock .isSkip()  , "do block 5 wackness");

		} else {
			EPLI.Assert(false  , "do block not type 1..5");

			ppBlock = null;
		}

		// Common close for every form: remove the symbols declared under this block number, undo
		// the depth raised by visitDoTypeN, then call lineAfter.
		Symbol.UndeclareAll(ppBlock.getBlkno());
		--currentDepth;
		lineAfter(ctx);

		return null;
	}


	@SuppressWarnings("unchecked")
	@Override
	public Object visitDoBlockWithinProcedure(PLP.DoBlockWithinProcedureContext ctx) {
		// Same evaluation as visitDoBlock, but the body is the list of withinProcedureStatement
		// contexts and no lineBefore/lineAfter calls are made.
		PPBlock ppBlock;

		if (ctx.doType1Statement() != null) {
			/**
			 * Do block type 1 : DO;
			 */
			ppBlock = (PPBlock) visit(ctx.doType1Statement());
			EPLI.Assert(ppBlock != null  &&  ppBlock.isNonLooping() , "do block 1 within proc wackness");
			for (ParserRuleContext wipsctx : ctx.withinProcedureStatement())
				visit(wipsctx);
		} else if (ctx.doType2Statement() != null) {
			/**
			 * Do block type 2 : DO WHILE/UNTIL EXPR ;
			 */
			ppBlock = (PPBlock) visit(ctx.doType2Statement());
			EPLI.Assert(ppBlock != null  , "do block 2 within proc wackness");
			ParserRuleContext whileexpressionctx = ppBlock.getWhileExpressionContext(), untilexpressionctx = ppBlock
				.getUntilExpressionContext();
			EPLI.Assert(whileexpressionctx != null || untilexpressionctx != null ,"do block 2 within proc while/until wackness");
			int maxLoops = Integer.parseInt(EPLICompiler.GetMode(EPLICompiler.MODES.MAXLOOPS));

			// WHILE must be nonzero and UNTIL zero before each pass, as in visitDoBlock.
			while (maxLoops-- > 0 && (whileexpressionctx == null || toInteger(visit(whileexpressionctx), whileexpressionctx).intValue() != 0)
				&& (untilexpressionctx == null || toInteger(visit(untilexpressionctx), untilexpressionctx).intValue() == 0)) {
				for (ParserRuleContext wipsctx : ctx.withinProcedureStatement())
					visit(wipsctx);
			}
		} else if (ctx.doType3Statement() != null) {
			/**
			 * Do block type 3 : DO ENTRY_VARIABLE = EXPR TO/BY/REPEAT [WHILE/UNTIL EXPR];
			 */
			Object obj;

			ppBlock = (PPBlock) visit(ctx.doType3Statement());
			EPLI.Assert(ppBlock != null  , "do block 3 within proc wackness");
			Symbol loopvariable = ppBlock.getLoopVariable();
			Integer startingvalue = ppBlock.getStartingValue();
			ParserRuleContext endingexpressionctx = ppBlock.getEndingExpressionContext(), incrementexpressionctx = ppBlock
				.getIncrementExpressionContext(), repeatexpressionctx = ppBlock.getRepeatExpressionContext();
			EPLI.Assert(startingvalue != null || endingexpressionctx != null || incrementexpressionctx != null || repeatexpressionctx != null  ,
			 "do block 3 within proc incr/repeat wackness");
			ParserRuleContext whileexpressionctx = ppBlock.getWhileExpressionContext(), untilexpressionctx = ppBlock
				.getUntilExpressionContext();

			// Start or REPEAT value seeds the loop variable, as in visitDoBlock.
			if (startingvalue != null)
				loopvariable.setValue(startingvalue);
			else if (repeatexpressionctx != null)
				loopvariable.setValue(visit(repeatexpressionctx));
			else
				EPLI.Assert(false  , "do block 3 within proc wackness");

			int byValue = 1;
			if (incrementexpressionctx != null) {

				// A zero BY is reported and treated as 1.
				byValue = toInteger(visit(incrementexpressionctx), incrementexpressionctx);
				if (byValue == 0) {
					ErrorHandler.Error(16, incrementexpressionctx.getStart(), 409);
					byValue = 1;
				}
			}
			boolean goingUp = byValue > 0;
			obj = loopvariable.getValue();

			int currentLoop;
			if (obj instanceof Integer)
				currentLoop = ((Integer) obj).intValue();
			else if (obj instanceof String) {
				currentLoop = Integer.parseInt((String) obj);
			} else
				currentLoop = 0;
			int maxLoops = Integer.parseInt(EPLICompiler.GetMode(EPLICompiler.MODES.MAXLOOPS));

			while (maxLoops-- > 0) {

				// TO is re-evaluated each pass; passing it ends the loop with the block cleanup
				// done inline.
				if (endingexpressionctx != null) {
					int endingValue = toInteger(visit(endingexpressionctx), endingexpressionctx);

					if ((goingUp && currentLoop > endingValue) || (!goingUp && currentLoop < endingValue)) {
						Symbol.UndeclareAll(ppBlock.getBlkno());
						--currentDepth;
						return null;
					}
				}

				if ((whileexpressionctx != null && toInteger(visit(whileexpressionctx), whileexpressionctx)	.intValue() == 0)
						|| (untilexpressionctx != null && toInteger(visit(untilexpressionctx), untilexpressionctx)	.intValue() != 0)) {
					Symbol.UndeclareAll(ppBlock.getBlkno());
					--currentDepth;
					return null;
				}

				for (ParserRuleContext wipsctx : ctx.withinProcedureStatement())
					visit(wipsctx);

				// The next counter comes from REPEAT or from adding BY to the local counter.
				if (repeatexpressionctx != null) {
					Integer repeatExprValue = toInteger(visit(repeatexpressionctx), repeatexpressionctx);
					currentLoop = repeatExprValue;
					loopvariable.setValue(repeatExprValue);
				} else {
					currentLoop = currentLoop + byValue;
					loopvariable.setValue(currentLoop);
				}
			}

		} else if (ctx.doType4Statement() != null) {

			// Do block type 4 : DO FOREVER;
			ppBlock = (PPBlock) visit(ctx.doType4Statement());
			EPLI.Assert(ppBlock != null && ppBlock .isForever()  ,"do block 4 within proc wackness");
			int maxLoops = Integer.parseInt(EPLICompiler.GetMode(EPLICompiler.MODES.MAXLOOPS));

			// FOREVER inside a procedure is likewise bounded by MAXLOOPS.
			while (maxLoops-- > 0) {
				for (ParserRuleContext wipsctx : ctx.withinProcedureStatement())
					visit(wipsctx);
			}

		} else if (ctx.doType5Statement() != null) {
			// Do block type 5 : DO END
			ppBlock = (PPBlock) visit(ctx.doType5Statement());

			EPLI.Assert(ppBlock != null && ppBlock .isSkip()  ,"do block 5 within proc wackness");

		} else {
			EPLI.Assert(false  ,"do block within proc not type 1..5 wackness");

			ppBlock = null;
		}

		// Closing cleanup pairing with the increments in visitDoTypeN.
		Symbol.UndeclareAll(ppBlock.getBlkno());
		--currentDepth;

		return null;
	}


	@Override
	public Object visitIfBlock(PLP.IfBlockContext ctx) {
		boolean thenOrElse;
		Object value;

		value = visit(ctx.ppExpression());

		// Truth rule: an Integer is true when nonzero; a String is true unless it is "0" or empty,
		// so "1" and "ABC" are true; any other value is false.
		if (value instanceof Integer)
			thenOrElse = ((Integer) value).intValue() != 0;
		else if (value instanceof String) {
			thenOrElse = !"0".equals((String) value) && !((String) value).isEmpty();
		} else
			thenOrElse = false;

		// Depth is raised only while a branch runs. The block number advances only when a branch
		// is taken, and no symbols are undeclared afterwards.
		currentDepth++;

		if (thenOrElse) {
			currentBlockNo++;
			lineBefore(ctx.withinIfStatement().get(0));
			visit((ParseTree) ctx.withinIfStatement().get(0));

		} else if (ctx.withinIfStatement().size() == 2) {
			currentBlockNo++;
			lineBefore(ctx.withinIfStatement().get(1));
			visit((ParseTree) ctx.withinIfStatement().get(1));
		}

		--currentDepth;
		lineAfter(ctx);
		return null;
	}


	@Override
	public Object visitIfBlockWithinProcedure(PLP.IfBlockWithinProcedureContext ctx) {
		boolean thenOrElse;
		Object value;

		// Same truth rule as visitIfBlock; this variant emits no lineBefore/lineAfter calls.
		value = visit(ctx.ppExpression());

		if (value instanceof Integer)
			thenOrElse = ((Integer) value).intValue() != 0;
		else if (value instanceof String) {
			thenOrElse = !"0".equals((String) value) && !((String) value).isEmpty();
		} else
			thenOrElse = false;

		currentDepth++;

		if (thenOrElse) {
			currentBlockNo++;
			visit((ParseTree) ctx.withinIfStatementWithinProcedure().get(0));

		} else if (ctx.withinIfStatementWithinProcedure().size() == 2) {
			currentBlockNo++;
			visit((ParseTree) ctx.withinIfStatementWithinProcedure().get(1));
		}

		--currentDepth;
		return null;
	}


	@Override
	/*
	 * The select expression value, or null if absent, is pushed so that the
	 * WHEN clauses can compare against it. The first satisfied WHEN wins;
	 * otherwise the OTHERWISE clause, if any, is taken.
	 */
	public Object visitSelectBlock(PLP.SelectBlockContext ctx) {

		// A stack lets a SELECT nested inside a WHEN body compare against its own value.
		if (ctx.ppExpression() != null)
			selectExpressionValues.push(visit(ctx.ppExpression()));
		else
			selectExpressionValues.push(null);

		currentDepth++;

		boolean whenSatisfied = false;
		Object whenResult;
		PLP.WhenClauseContext whnctx;
		if (ctx.whenClause() != null) {
			for (Iterator iterator = ctx.whenClause().iterator(); iterator.hasNext();) {
				whnctx = (PLP.WhenClauseContext) iterator.next();
				whenResult = visit(whnctx);

				EPLI.Assert(whenResult != null && whenResult instanceof Boolean  ,
				 "when wackness");

				// WHEN clauses return a Boolean; the first true one ends the search, and later
				// clauses are neither evaluated nor run.
				if ((Boolean) whenResult) {
					whenSatisfied = true;
					break;
				}
			}
		}

		if (!whenSatisfied && ctx.otherwiseClause() != null) {
			whenResult = visit(ctx.otherwiseClause());

			EPLI.Assert(whenResult != null && whenResult instanceof Boolean  ,
			 "otherwise wackness");

			if (((Boolean) whenResult).booleanValue())
				whenSatisfied = true;
		}

		// A SELECT with no true WHEN and no OTHERWISE is reported but otherwise skipped.
		if (!whenSatisfied) {
			ErrorHandler.Error(4, ctx.getStart(), 410);
		}

		--currentDepth;
		// Popped only after all clauses have run, so nested SELECTs leave this level's value on
		// top.
		selectExpressionValues.pop();
		lineAfter(ctx);

		return null;
	}


	@Override
	/*
	 * SELECT (E)
	 *   WHEN (E1,E2,...)
	 *     P
	 *   WHEN (E1,E2,...)
	 *     P
	 *   OTHERWISE
	 *     P
	 * END
	 */
	public Object visitSelectBlockWithinProcedure(PLP.SelectBlockWithinProcedureContext ctx) {

		// Same flow as visitSelectBlock, but without the closing lineAfter.
		if (ctx.ppExpression() != null)
			selectExpressionValues.push(visit(ctx.ppExpression()));
		else
			selectExpressionValues.push(null);

		currentDepth++;

		boolean whenSatisfied = false;
		Object whenResult;
		PLP.WhenWithinProcedureContext whnctx;
		if (ctx.whenWithinProcedure() != null) {
			for (Iterator iterator = ctx.whenWithinProcedure().iterator(); iterator.hasNext();) {
				whnctx = (PLP.WhenWithinProcedureContext) iterator.next();
				whenResult = visit(whnctx);

				EPLI.Assert(whenResult != null && whenResult instanceof Boolean  , "when res wackness");

				if ((Boolean) whenResult) {
					whenSatisfied = true;
					break;
				}
			}
		}

		if (!whenSatisfied && ctx.otherwiseWithinProcedure() != null) {
			whenResult = visit(ctx.otherwiseWithinProcedure());

			EPLI.Assert(whenResult != null && whenResult instanceof Boolean  , "when res2 wackness");

			if (((Boolean) whenResult).booleanValue())
				whenSatisfied = true;
		}

		if (!whenSatisfied) {
			ErrorHandler.Error(4, ctx.getStart(), 410);
		}

		--currentDepth;
		selectExpressionValues.pop();

		return null;
	}


	@Override
	public Object visitWhenClause(PLP.WhenClauseContext ctx) {
		// Each listed expression is tried in order; the first match runs the body once and stops
		// the search.
		PLP.PpExpressionContext expctx;
		Object selectExpressionValue = selectExpressionValues.peek();

		Boolean whenSatisfied = Boolean.FALSE;

		for (Iterator iterator = ctx.ppExpression().iterator(); iterator.hasNext();) {
			expctx = (PLP.PpExpressionContext) iterator.next();

			Object expressionValue = visit(expctx);

			if (selectExpressionValue != null) {
				/*
				 * Do a compare between same types, where possible
				 */
				if (selectExpressionValue instanceof Integer && expressionValue instanceof Integer) {
					whenSatisfied = ((Integer) selectExpressionValue).equals((Integer) expressionValue);
				} else if (selectExpressionValue instanceof String && expressionValue instanceof Integer) {
					try {
						Integer other = Integer.parseInt((String) selectExpressionValue);
						whenSatisfied = other.equals((Integer) expressionValue);
					} catch (NumberFormatException e) {
						whenSatisfied = Boolean.FALSE;
					}
				} else if (selectExpressionValue instanceof Integer && expressionValue instanceof String) {
					try {
						Integer other = Integer.parseInt((String) expressionValue);
						whenSatisfied = other.equals((Integer) selectExpressionValue);
					} catch (NumberFormatException e) {
						whenSatisfied = Boolean.FALSE;
					}
				} else {
					// Any remaining combination is compared as strings, so 'AB' matches only 'AB'.
					whenSatisfied = ((String) selectExpressionValue).equals((String) expressionValue);
				}
			} else if (expressionValue instanceof String) {
				// With no SELECT value each WHEN expression acts as a condition. Text must parse
				// to 0 or 1; anything else is reported and counts as false.
				try {
					int intValue = Integer.parseInt((String) expressionValue);
					if (intValue == 0 || intValue == 1) {
						whenSatisfied = intValue == 1;
					} else
						throw new NumberFormatException("expecting boolean 0 or 1");
				} catch (NumberFormatException e) {
					ErrorHandler.Error(8, expctx.getStart(), 411, (String) expressionValue);
					whenSatisfied = Boolean.FALSE;
				}
			} else {
				// An Integer other than 0 or 1 is reported and, not being 1, counts as false.
				int intValue = ((Integer) expressionValue).intValue();
				if (intValue == 0 || intValue == 1) {
					// Not much to do here
				} else {
					ErrorHandler.Error(8, expctx.getStart(), 411, expressionValue);
				}
				whenSatisfied = ((Integer) expressionValue).intValue() == 1;
			}
			if (whenSatisfied) {
				// lineBefore runs on the body before it is visited, as visitIfBlock does for its
				// branches.
				lineBefore(ctx.withinIfStatement());
				visit(ctx.withinIfStatement());
				break;
			}
		}

		return whenSatisfied;
	}


	@Override
	public Object visitWhenWithinProcedure(PLP.WhenWithinProcedureContext ctx) {
		PLP.PpExpressionContext expctx;
		// Same matching rules as visitWhenClause; the body is visited without lineBefore.
		Object selectExpressionValue = selectExpressionValues.peek();

		Boolean whenSatisfied = Boolean.FALSE;

		for (Iterator iterator = ctx.ppExpression().iterator(); iterator.hasNext();) {
			expctx = (PLP.PpExpressionContext) iterator.next();

			Object expressionValue = visit(expctx);

			if (selectExpressionValue != null) {
				/*
				 * Do a compare between same types, where possible
				 */
				if (selectExpressionValue instanceof Integer && expressionValue instanceof Integer) {
					whenSatisfied = ((Integer) selectExpressionValue).equals((Integer) expressionValue);
				} else if (selectExpressionValue instanceof String && expressionValue instanceof Integer) {
					try {
						Integer other = Integer.parseInt((String) selectExpressionValue);
						whenSatisfied = other.equals((Integer) expressionValue);
					} catch (NumberFormatException e) {
						whenSatisfied = Boolean.FALSE;
					}
				} else if (selectExpressionValue instanceof Integer && expressionValue instanceof String) {
					try {
						Integer other = Integer.parseInt((String) expressionValue);
						whenSatisfied = other.equals((Integer) selectExpressionValue);
					} catch (NumberFormatException e) {
						whenSatisfied = Boolean.FALSE;
					}
				} else {
					whenSatisfied = ((String) selectExpressionValue).equals((String) expressionValue);
				}
			} else if (expressionValue instanceof String) {
				try {
					int intValue = Integer.parseInt((String) expressionValue);
					if (intValue == 0 || intValue == 1) {
						whenSatisfied = intValue == 1;
					} else
						throw new NumberFormatException("expecting boolean 0 or 1");
				} catch (NumberFormatException e) {
					ErrorHandler.Error(8, expctx.getStart(), 411, (String) expressionValue);
					whenSatisfied = Boolean.FALSE;
				}
			} else {
				int intValue = ((Integer) expressionValue).intValue();
				if (intValue == 0 || intValue == 1) {
					// Not much to do here
				} else {
					ErrorHandler.Error(8, expctx.getStart(), 411, expressionValue);
				}
				whenSatisfied = ((Integer) expressionValue).intValue() == 1;
			}
			if (whenSatisfied) {
				visit(ctx.withinIfStatementWithinProcedure());
				break;
			}
		}

		return whenSatisfied;
	}


	@Override
	public Object visitOtherwiseWithinProcedure(PLP.OtherwiseWithinProcedureContext ctx) {
		// OTHERWISE always runs its body and returns TRUE, so the enclosing SELECT counts as
		// satisfied.
		visit(ctx.withinIfStatementWithinProcedure());
		return Boolean.TRUE;
	}


	@Override
	public Object visitOtherwiseClause(PLP.OtherwiseClauseContext ctx) {
		// Visited only when no WHEN matched; returning TRUE keeps the SELECT from reporting that
		// no clause was taken.
		lineBefore(ctx.withinIfStatement());
		visit(ctx.withinIfStatement());
		return Boolean.TRUE;
	}




}
