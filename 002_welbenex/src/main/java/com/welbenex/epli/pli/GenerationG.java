/*
 * Generates Java source text, through generate(), for PL/I ON, SIGNAL, REVERT, ALLOCATE, FREE and
 * GOTO statements, label prefixes and the wrapper around every statement. Condition statements
 * meet in OnConditionBlock objects: ON takes the block attached to its unit's symbol and records
 * its SYSTEM, SNAP and block data, while SIGNAL and REVERT build a fresh block in visitCondition.
 * Allocation is chosen by storage class: a CONTROLLED variable gets a push of a new generation, a
 * BASED one an assign through its pointer, and FREE emits pop or free to match. visitStatement
 * brackets each statement with BranchTargetBuffer calls and tracks unreachable code in a static
 * flag kept from one statement to the next. Several statements the runtime lacks only report
 * message 336 at severity 0.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import com.welbenex.epli.pli.helpers.ExprResult;
import com.welbenex.epli.pli.helpers.OnConditionBlock;
import com.welbenex.epli.pli.helpers.Reference;

import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;

public class GenerationG extends GenerationF {
	
	public GenerationG() {
		super();
	}

	// ONstatement
	//
	@Override
	public Object visitOnStatement(PLI.OnStatementContext ctx) {
		if(ctx.semi() != null) visit(ctx.semi());
		
		// The ON unit's symbol is looked up by the statement's source location (EPLIPhase1.loc),
		// not by a name; the based-on object of its attributes carries the OnConditionBlock.
		Symbol onUnitSym = Symbol.Lookup(null, EPLIPhase1.loc(ctx));
		
		OnConditionBlock conditionBlock = (OnConditionBlock) onUnitSym.getAttributes().getBasedOn();
		EPLI.Assert(conditionBlock != null, "on unit symbol missing");
		
		conditionBlock.system = (ctx.SYSTEM() != null);
		// The flags are stored on the block that is shared with later lookups, so REVERT can see
		// whether the unit was SYSTEM. SNAP reaches the generated calls as ctx.SNAP() formatted
		// with %b, which prints false for a null token and true otherwise.
		conditionBlock.snap = (ctx. SNAP() != null);
		conditionBlock.blockDepth = blockDepth;
		conditionBlock.blockSymbol = Symbol.CurrentBlock();
		// The try that wraps a block's ON units is opened once per block: the ONUNITBLOCK marker
		// on the current block symbol stops a second ON statement in the same block from opening
		// another.
		if(Symbol.CurrentBlock().getAttributes().getMisc("ONUNITBLOCK") == null) {
			generate("%ntry { // of ON unit block");
			Symbol.CurrentBlock().getAttributes().addMisc("ONUNITBLOCK", "ON");
		}
		// ON ... SYSTEM holds the unit of the runtime's system action, with the condition and its file or condition
		// variable (else null) as a unit gets them, reverted at the block's end as a unit is.
		if(conditionBlock.system)
			generate("%n%1$s = Condition.OnSystem(Condition.CONDITION.%2$s, (IPLIFile) %3$s, (Condition) %4$s, %5$b);", conditionBlock.instanceName,
					conditionBlock.conditionName, conditionBlock.fileReference != null ? conditionBlock.fileReference.referencedName() : "null",
					conditionBlock.conditionReference != null ? conditionBlock.conditionReference.referencedName() : "null", ctx.SNAP());
		else
			generate("%n%1$s.onStatement(%2$b);", conditionBlock.instanceName, ctx.SNAP());
		
		return null;
	}
	
	// SIGNAL STATEMENT  
	//

	@Override
	public Object visitSignalStatement(PLI.SignalStatementContext ctx) {
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		OnConditionBlock onCondition = (OnConditionBlock) visit(ctx.condition());
		
		// builtin is true when the condition has no name; a built-in raise passes a null
		// Condition, while a user condition passes its variable and its PL/I name. In both forms
		// the statement location is quoted as a Java string literal.
		if(onCondition.builtin) {
			// Built in condition
			generate("%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s,(Condition) null,%3$s);", onCondition.conditionName, "SIGNALED","\"" + EPLIPhase1.loc(ctx) + "\"");
		} else {
			// User defined condition
			generate("%nCondition.RaiseCondition(Condition.CONDITION.%1$s, Condition.MessagesAndCodes.%2$s,(Condition) %3$s,%4$s,%5$s);", "CONDITION", "SIGNALEDUSER",
					onCondition.conditionReference.referencedName(), "\"" + onCondition.conditionReference.pliName() + "\"", "\"" + EPLIPhase1.loc(ctx) + "\"");
		}
		
		return null;
	}

	// REVERT STATEMENT
	//
	@Override public Object visitRevertStatement(PLI.RevertStatementContext ctx) { 
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		
		OnConditionBlock conditionBlock = (OnConditionBlock) visit(ctx.condition());
		
		// The block just built is passed to find, and its result replaces it; when find returns
		// null no code is emitted for the REVERT.
		conditionBlock = conditionBlock.find(conditionBlock);
		if(conditionBlock != null) {
			// For a SYSTEM unit the generated code tests the instance for null before calling
			// revertStatement; other units call it directly.
			generate(conditionBlock.system ? "%nif (%1$s != null) %1$s.revertStatement();" : "%n%1$s.revertStatement();", conditionBlock.instanceName);
		}
		return null;
	}

	// condition (used for SIGNAL and REVERT statements)
	//
	@Override
	public Object visitCondition(PLI.ConditionContext ctx) {
		OnConditionBlock ret = new OnConditionBlock(this);
		
		ret.blockDepth = 0;
		ret.snap = false;
		ret.system = false;
		ret.statementctx = null;
		// The first token, upper-cased, names the CONDITION enum constant in the generated code,
		// so "endfile" becomes ENDFILE.
		ret.conditionName = ctx.getChild(0).getText().toUpperCase();
		// Each call takes the next number from the compiler-wide counter, so two SIGNALs of the
		// same condition get different numbers.
		ret.conditionNo = ++EPLICompiler.CurrentConditionBlockNo;
		ret.builtin = (ctx.name() == null);
		
		// At most one of fileReference and conditionReference is set. A file reference is checked
		// first, then an explicit condition reference, then CONDITION(name); with none of them
		// both stay null.
		if(ctx.fileReference() != null) {
			ret.fileReference = (Reference) visit(ctx.fileReference());
			ret.conditionReference = null;
		} else {
			if(ctx.conditionReference() != null) {
				ret.conditionReference = (Reference) visit(ctx.conditionReference());
				ret.fileReference = null;
			} else if(ctx.name() != null) {
				// CONDITION(name): the condition variable, declared or implied in phase 1
				ret.conditionReference = new Reference(this).add(Symbol.Lookup(ctx.name().getText()));
				ret.fileReference = null;
			} else {
				ret.fileReference = null;
				ret.conditionReference = null;
			}	
		}
		
		// An identifier that does not resolve reports message 212 at severity 8 and is skipped.
		// checkCondition is created only for the first one that resolves, so it stays null when
		// none do.
		if(ctx.identifier() != null && !ctx.identifier().isEmpty()) {
			for(ParserRuleContext idctx: ctx.identifier()) {
				visit(idctx);
				String identifier = idctx.getText();
				Symbol sym = Symbol.Lookup(identifier);
				if(sym == null) {
					ErrorHandler.Error(8, ctx.getStart(), 212, identifier);
					continue;
				}
				if(ret.checkCondition == null) ret.checkCondition = new LinkedList<>();
				ret.checkCondition.add(Symbol.Lookup(identifier));
			}
		}
		return ret;
	}

	@Override
	public Object visitAllocateStatement(PLI.AllocateStatementContext ctx) {
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		
		// The individual allocations are generated by whichever allocate visitors match the
		// children.
		visitChildren(ctx);
		
		return null;
	}

	@Override
	public Object visitControlledAllocate(PLI.ControlledAllocateContext ctx) {
		// The level defaults to 1 when none is written; below it must equal the declared level of
		// the variable, or message 355 is reported.
		int level = 1;
		if(ctx.level() != null) {
			visit(ctx.level());
			level = Integer.parseInt(ctx.level().getText());
		}
		List<ExprResult> dimensions = null;
		ExprResult character = null;
		ExprResult bit = null;
		String initial = null;
		
		// ALLOCATE X(n,...) of a CONTROLLED array: the list gives the bounds of the new generation.
		Reference controlledVariable;
		PLI.BuiltinFunctionContext bfCtx = ctx.reference().builtinFunction();
		// bfSym stays null when the reference has no function form or its name is unknown; the
		// ordinary reference visit is then used.
		Symbol bfSym = bfCtx == null ? null : Symbol.Lookup(bfCtx.identifier().getText());
		if(bfSym != null && bfSym.getAttributes().isControlled() && bfSym.getAttributes().isArray()) {
			dimensions = new LinkedList<>();
			for(PLI.ExpressionContext dimCtx: bfCtx.expression()) dimensions.add((ExprResult) visit(dimCtx));
			controlledVariable = new Reference(this).add(bfSym);
		} else
			controlledVariable = (Reference) visit(ctx.reference());
		// A reference that fails to resolve yields null, and nothing is generated.
		if(controlledVariable == null) return null;
		Attributes basedAttr = controlledVariable.attributes();
		// ALLOCATE of a BASED variable without SET sets the pointer of its declaration, as SET does.
		if(basedAttr.isBased() && !basedAttr.isControlled() && ctx.controlledAttribute().isEmpty()) {
			// Only a based-on object that is a Symbol can be assigned; any other reports message
			// 357. The value is built from the attributes with BASED removed, and the BASED case
			// ends here without the CONTROLLED checks.
			if(basedAttr.getBasedOn() instanceof Symbol)
				generate("%n%2$s.assign(%1$s);", CodeBlock.InitialValue(new Attributes(basedAttr).removeAttribute("BASED"), true, controlledVariable.lastSymbol().pliName()), ((Symbol) basedAttr.getBasedOn()).referencedName());
			else
				ErrorHandler.Error(8, ctx.getStart(), 357, controlledVariable.pliName());
			return null;
		}
		// From here on the variable must be CONTROLLED (message 354) and allocated at its declared
		// level (message 355, severity 4).
		if(!controlledVariable.attributes().isControlled()) {
			ErrorHandler.Error(8, ctx.getStart(), 354, "CONTROLLED", controlledVariable.pliName());
			return null;
		}
		
		if(level != controlledVariable.lastSymbol().getLevel()) {
			ErrorHandler.Error(4, ctx.getStart(), 355, controlledVariable.pliName());
			return null;
		}
		
		// Each attribute visit returns ExprResults whose first entry carries the attribute kind; a
		// DIM list replaces any bounds taken from the function form, and INITIAL keeps its value
		// as text.
		for(ParserRuleContext alAtCtx: ctx.controlledAttribute()) {
			@SuppressWarnings("unchecked")
			List<ExprResult> alAtEr = (List<ExprResult>) visit(alAtCtx);
			if(alAtEr.get(0).attr.getMisc("DIM") != null) {
				dimensions = alAtEr;
			} else if(alAtEr.get(0).attr.isCharacter()) {
				character = alAtEr.get(0);
			} else if(alAtEr.get(0).attr.isBit()) {
				bit = alAtEr.get(0);
			} else if(alAtEr.get(0).attr.isInitial()) {
				initial = "" + alAtEr.get(0).value;
			} 
		} 
	
		// Without INITIAL the declaration's own initial value is used, and failing that a
		// no-argument constructor of the symbol's generated class.
		if(initial == null) {
			initial = CodeBlock.InitialValue(controlledVariable.attributes(), true, controlledVariable.pliName());
			if(initial == null) {
				initial = "new " + controlledVariable.lastSymbol().className() + "()";
			}
		}
		
		String stripped = controlledVariable.toString();
		
		// The generated reference ends in ".peek()" for the current generation; removing those
		// seven characters leaves the object that push is generated on, so "x.peek()" becomes "x".
		if(stripped.endsWith(".peek()")) stripped = stripped.substring(0, stripped.length()-7);
		
		if(controlledVariable.attributes().isArray()) {
			if(dimensions != null) {
				// Example: bounds n and m give "EPLIConversion.toInteger(n),
				// EPLIConversion.toInteger(m)", wrapped below as new int[]{...}; a single bound is
				// passed bare.
				StringBuilder dimExprs = new StringBuilder();
				for(ExprResult er: dimensions) {
					if(dimExprs.length() > 0) dimExprs.append(", ");
					dimExprs.append("EPLIConversion.toInteger(" + er.value + ")");
				}
				
				// Dimension expressions come from the ALLOCATE statement; they take the place of
				// the declared bounds in the array's initial value.
				String bounds = dimensions.size() > 1 ? "new int[]{" + dimExprs + "}" : dimExprs.toString();
				// The regex keeps the leading "new Array<...>(" and the following ", Name.class, "
				// and replaces only the text between them with the new bounds; quoteReplacement
				// keeps any $ or backslash in the bounds literal.
				generate("%n%2$s.push(%1$s);", CodeBlock.InitialValue(controlledVariable.attributes(), true, controlledVariable.lastSymbol().pliName())
						.replaceFirst("^(new Array<.*?>\\().*?(, [\\w.]+\\.class, )", "$1" + java.util.regex.Matcher.quoteReplacement(bounds) + "$2"), stripped);
				
			} else {
				// An array generation is always built from its declaration's initial value; the
				// initial computed above is used only for scalars.
				generate("%n%2$s.push(%1$s);", CodeBlock.InitialValue(controlledVariable.attributes(), true, controlledVariable.lastSymbol().pliName()), stripped);
			}
		} else {
			generate("%n%2$s.push(%1$s);", initial, stripped);
		}
		
		return null;
	}

	@Override
	public Object visitControlledAttribute(PLI.ControlledAttributeContext ctx) {
		// Every expression of one attribute gets the same kind marker merged into its attributes,
		// and visitControlledAllocate reads that marker back from the first entry.
		LinkedList<ExprResult> ret = new LinkedList<>();
		
		Attributes attr = new Attributes();
		
		// Attribute
		if(ctx.CHARACTER() != null) {
			attr.addAttribute("CHAR");
		} else if(ctx.BIT() != null) {
			attr.addAttribute("BIT");
		} else if(ctx.GRAPHIC() != null) {
			// GRAPHIC and WIDECHAR report message 336 at severity 0 but still mark the
			// expressions.
			ErrorHandler.Error(0, ctx.getStart(), 336, "GRAPHIC ALLOCATE");
			attr.addAttribute("GRAPHIC");
		} else if(ctx.WIDECHAR() != null) {
			ErrorHandler.Error(0, ctx.getStart(), 336, "WIDECHAR ALLOCATE");
			attr.addAttribute("WIDECHAR");
		} else if(ctx.AREA() != null) {
			attr.addAttribute("AREA");
		} else if(ctx.INITIAL() != null) {
			attr.addAttribute("INIT");
		} else {
			// An attribute with none of the listed keywords is taken as a dimension list.
			attr.addAttribute("DIM");
		}
		
		for(ParserRuleContext expctx: ctx.expression()) {
			ExprResult er = (ExprResult) visit(expctx);
			// Expressions whose visit yields null are dropped, so the list can be shorter than the
			// source list, or empty.
			if(er != null) {
				er.attr.merge(attr);
				ret.add(er);
			}
		}
		
		return ret;
	}

	// BASED ALLOCATE
	
	@Override
	public Object visitBasedAllocate(PLI.BasedAllocateContext ctx) {
		Symbol areaSym = null;
		Symbol pointerSym = null;
		
		
		// Options are sorted by the type of the symbol visitBasedAttribute returns; a later option
		// of the same kind replaces an earlier one, and null results are skipped.
		for(ParserRuleContext bactx: ctx.basedAttribute()) {
			Symbol oneSym = (Symbol) visit(bactx);
			if(oneSym != null) {
				if(oneSym.getAttributes().isArea()) areaSym = oneSym;
				else if(oneSym.getAttributes().isPointer()) pointerSym = oneSym;
			}
		}
		
		Reference rf = (Reference) visit(ctx.reference());
		if(rf != null) {
			Attributes attr = rf.attributes();
			// The new storage is a value of the based variable's type, not the overlay Pointer its declaration builds.
			String initial = CodeBlock.InitialValue(new Attributes(attr).removeAttribute("BASED"), true, rf.lastSymbol().pliName());
			// An empty initial makes the generated call "p.assign();" with no argument.
			if(initial == null) initial = "";
			if(attr.isBased()) {
				// SET(p) names the pointer directly; otherwise the name in the declaration's ON
				// entry is looked up, and message 357 is reported when it is absent or does not
				// resolve.
				if(pointerSym != null) {
					generate("%n%2$s.assign(%1$s);", initial, pointerSym.referencedName());
				} else {
					String basedOn = attr.getMisc("ON");
					if(basedOn != null) {
						Symbol basedOnPtr = Symbol.Lookup(basedOn);
						if(basedOnPtr != null) {
							generate("%n%2$s.assign(%1$s);", initial, basedOnPtr.referencedName());
						} else {
							ErrorHandler.Error(8, ctx.getStart(), 357, rf.pliName());
						}
					} else {
						ErrorHandler.Error(8, ctx.getStart(), 357, rf.pliName());
					}
				}
			} else {
				ErrorHandler.Error(8, ctx.getStart(), 354, "BASED", rf.pliName());
			}
		}
		
		return null;
	}
	
	@Override
	public Object visitBasedAttribute(PLI.BasedAttributeContext ctx) {
		// The referenced symbol is returned only when IN names an AREA or SET names a POINTER; a
		// mismatch reports message 354 and returns null.
		Reference ref = (Reference) visit(ctx.reference());
		if(ref != null) {
			if(ctx.IN() != null && !ref.attributes().isArea()) {
				ErrorHandler.Error(8, ctx.getStart(), 354, "AREA", ref.lastSymbol().getName());
			} else if(ctx.SET() != null && !ref.attributes().isPointer()) {
				ErrorHandler.Error(8, ctx.getStart(), 354, "POINTER", ref.lastSymbol().getName());
			} else {
				return ref.lastSymbol();
			}
		}
		return null;
	}
	

	// Non prefixed non-array allocate: based and controlled
	//
	@Override
	public Object visitGenericAllocate(PLI.GenericAllocateContext ctx) {
		Reference ref = (Reference) visit(ctx.reference());
		if(ref == null) return null;
		if(ref == null) return null;
		
		Attributes attr = ref.attributes();
		
		// As in visitBasedAllocate, BASED is removed before the value is built, and a null result
		// becomes an empty argument list.
		String initial = CodeBlock.InitialValue(new Attributes(attr).removeAttribute("BASED"), true, ref.lastSymbol().pliName());
		if(initial == null) initial = "";
		
		// CONTROLLED is tested before BASED, so a variable with both attributes gets a push.
		if(attr.isControlled()) {
			String stripped = ref.toString();
			
			if(stripped.endsWith(".peek()")) stripped = stripped.substring(0, stripped.length()-7);

			generate("%n%2$s.push(%1$s);", initial, stripped);
			
		} else if(attr.isBased()) {
			Object basedOnObj = attr.getBasedOn();
			String basedOnExpr = null;
			
			String refStr = ref.toString();
			// A reference ending in ".ref()" gives its prefix as the assign target, so "p.ref()"
			// yields "p".
			if(refStr.endsWith(".ref()")) basedOnExpr = refStr.substring(0, refStr.length() - 6);

			// A based-on expression held as a parse context is visited and replaces that prefix. A
			// based-on Symbol must be a pointer (message 313) and is used only when no prefix was
			// found. Otherwise the ON entry is looked up.
			if(basedOnObj != null && basedOnObj instanceof ParserRuleContext) {
				Reference basedOnRef = (Reference) visit((ParserRuleContext) basedOnObj);
				if(basedOnRef != null) {
					basedOnExpr = basedOnRef.referencedName();
				}
			} else if(basedOnObj != null && basedOnObj instanceof Symbol) {
				Symbol basedOnPtr = (Symbol) basedOnObj;
				if(!basedOnPtr.getAttributes().isPointer()) {
					ErrorHandler.Error(8, ctx.getStart(), 313, basedOnPtr.pliName());
				} else {
					if(basedOnExpr == null || basedOnExpr.isEmpty()) basedOnExpr = basedOnPtr.referencedName();
				}
			} else {
				String basedOn = attr.getMisc("ON");
				if(basedOn != null) {
					Symbol basedOnPtr = Symbol.Lookup(basedOn);
					if(basedOnPtr != null) {
						basedOnExpr = basedOnPtr.referencedName();
					}
				} else {
					ErrorHandler.Error(8, ctx.getStart(), 357, ref.pliName());
				}
			}
			// Message 357 covers every path that leaves no target, including an ON name that does
			// not resolve.
			if(basedOnExpr != null) {
				generate("%n%2$s.assign(%1$s);", initial, basedOnExpr);
			} else {
				ErrorHandler.Error(8, ctx.getStart(), 357, ref.pliName());
			}
		} else {
			ErrorHandler.Error(8, ctx.getStart(), 354, "BASED or CONTROLLED", ref.pliName());
		}
		
		return null;
	}

	@Override
	public Object visitFreeStatement(PLI.FreeStatementContext ctx) {
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		for(ParserRuleContext cvctx: ctx.reference()) {
			Reference ref = (Reference) visit(cvctx);
			if(ref == null) continue;
	
			Attributes attr = ref.attributes();

			if(attr.isControlled()) {
				// A CONTROLLED variable is released by popping its newest generation.
				generate("%n%1$s.pop();", ref.lastSymbol().referencedName());
			} else if(attr.isBased() && ref.lastSymbol().getLevel() == 1) {
				// Qualified by a pointer: free through that pointer
				if(ref.symbols.size() > 1 && ref.symbols.get(ref.symbols.size()-2).getAttributes().isPointer()) {
					// The symbol before the last in the qualification, when it is a pointer, is
					// the one freed; only level-1 BASED variables get here, and members fall
					// through to message 354.
					generate("%n%1$s.free();", ref.symbols.get(ref.symbols.size()-2).referencedName());
				} else if(attr.getBasedOn() instanceof Symbol) {
					// free through the declared pointer
					generate("%n%1$s.free();", ((Symbol) attr.getBasedOn()).referencedName());
				} else if(attr.getMisc("ON") != null) {
					// Get the pointer on which it is based on
					Symbol basedOnSym = Symbol.Lookup(attr.getMisc("ON"));
					if(basedOnSym != null) {
						generate("%n%1$s.free();", basedOnSym.referencedName());
					} else {
						ErrorHandler.Error(8, ctx.getStart(), 357, ref.pliName());
						continue;
					}
				} else {
					ErrorHandler.Error(8, ctx.getStart(), 357, ref.pliName());
					continue;
				}
			} else {
				ErrorHandler.Error(8, ctx.getStart(), 354, "CONTROLLED or BASED level 1", ref.pliName());
			}
		}
		
		return null;
	}

	// LABEL PREFIXES
	@Override
	public Object visitLabelPrefixes(PLI.LabelPrefixesContext ctx) {
		List<Symbol> ret = null;
		
		// Each true label prefix sets the top of execStmntLabelStack to true, replacing the entry
		// there or pushing onto an empty stack.
		for(ParserRuleContext prc:ctx.labelPrefix()) {
			if(prc instanceof PLI.LabelPrefixContext) {
				if(!ErrorHandler.execStmntLabelStack.isEmpty()) ErrorHandler.execStmntLabelStack.pop();
				ErrorHandler.execStmntLabelStack.push(true);
			}
			visit(prc);
			// Labels that resolve to symbols are returned in source order; ret stays null when
			// none resolve.
			Symbol labsym = Symbol.Lookup(prc.getText());
			if(labsym != null) {
				if(ret == null) ret = new LinkedList<Symbol>();
				ret.add(labsym);
			}
			// A labelled DO group carries its label in Java too, so LEAVE label can break out of it;
			// inside an IF the group then opens its own brace.
			if(ctx.getParent() instanceof PLI.DoBlockContext && prc instanceof PLI.LabelPrefixContext) {
				// Utils.CamelBack gives the Java label name for the PL/I label.
				generate("%n%1$s:", Utils.CamelBack(((PLI.LabelPrefixContext) prc).identifier().getText()));
				if(!insideIfThenElseBlock.isEmpty()) insideIfThenElseBlock.set(insideIfThenElseBlock.size() - 1, false);
			}
		}
		
		return ret;
	}
	
	// LABEL REFERENCE
	//
	@Override
	public Object visitLabelReference(PLI.LabelReferenceContext ctx) {
		Reference labelRef = (Reference) visit(ctx.reference());
		// A reference counts as a label only when it has a last symbol; otherwise message 375 at
		// severity 8 and null.
		if(labelRef != null && labelRef.lastSymbol() != null) {
			return labelRef;
		}
		ErrorHandler.Error(8, ctx.getStart(), 375, ctx.getText());
		return null;
	}

	// GOTO STATEMENT
	// 
	@Override public Object visitGotoStatement(PLI.GotoStatementContext ctx) {
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		// All code for the jump and its target comes from BranchTargetBuffer.
		BranchTargetBuffer.GenerateGoto(ctx);
		return null;

	}

	// Statement
	//
	private static boolean FirstUnreachable = true;
	
	@Override
	public Object visitStatement(PLI.StatementContext ctx) { 
		// The statement rule wraps one concrete statement, its first child, which is checked for
		// reachability and then visited.
		ParserRuleContext theStmtCtx = (ParserRuleContext) ctx.getChild(0);
		
		// Detect unreachable code. Report it only once per run of unreachable statements.
		if(BranchTargetBuffer.IsUnreachable(theStmtCtx)) {
			// FirstUnreachable is static, so one message covers a run of unreachable statements
			// until a reachable one resets it; ErrorHandler.Unreachable holds the state of the
			// current statement.
			if(FirstUnreachable) { 
				ErrorHandler.Error(4, theStmtCtx.getStart(), 378);
				FirstUnreachable = false;
			}
			ErrorHandler.Unreachable = true;
		} else {
			FirstUnreachable = true;
			ErrorHandler.Unreachable = false;
		}
			
		// We always preprocess the block_statement or statement to generate labels
		BranchTargetBuffer.GenerateBefore(ctx);
		visit(theStmtCtx);
		// GenerateAfter runs after the statement's own code, so anything it emits follows that
		// code.
		BranchTargetBuffer.GenerateAfter(ctx);
		
		return null;
	}

	// FORMAT STATEMENT
	// 
	// FORMAT statement is not implemented -- ignore
	@Override 
	public Object visitFormatStatement(PLI.FormatStatementContext ctx) { 
		visit(ctx.semi());
		ErrorHandler.Error(0, ctx.getStart(), 336, "FORMAT");
		return null;
	}

	// Display
	//
	@Override
	public Object visitDisplayStatement(PLI.DisplayStatementContext ctx) { 
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		
		ErrorHandler.Error(0, ctx.getStart(), 336, "DISPLAY");
		
		return null; 
	}

	
	// FREE option statement
	@Override public Object visitFreeOptionStatement(PLI.FreeOptionStatementContext ctx) { 
		visit(ctx.semi());
		visit(ctx.labelPrefixes());

		ErrorHandler.Error(0, ctx.getStart(), 336, "FREE option");
		
		return null;
	}

	// Allocate statement
	@Override public Object visitAllocateDeclareStatement(PLI.AllocateDeclareStatementContext ctx) { 
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		
		// ALLOCATE with declarations is only reported; no allocation code is generated for it.
		ErrorHandler.Error(0, ctx.getStart(), 336, "ALLOCATE");
		
		return null; 
	}
	
	// FETCH
	@Override public Object visitFetchStatement(PLI.FetchStatementContext ctx) {
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		
		ErrorHandler.Error(0, ctx.getStart(), 336, "FETCH");
	
		// Unlike FORMAT and DISPLAY, the children are still visited after the report.
		visitChildren(ctx);
		return null;
	}


	// RELEASE statement
	@Override
	public Object visitReleaseStatement(PLI.ReleaseStatementContext ctx) {
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		
		ErrorHandler.Error(0, ctx.getStart(), 336, "RELEASE");

		// RELEASE is reported as unsupported but still emits a request for Java garbage
		// collection.
		generate("%nRuntime.getRuntime().gc();");
		
		visitChildren(ctx);
		return null;
	}


	// CANCEL THREAD statement
	@Override public Object visitCancelThreadStatement(PLI.CancelThreadStatementContext ctx) { 
		visit(ctx.semi());
		visit(ctx.labelPrefixes());

		ErrorHandler.Error(0, ctx.getStart(), 336, "CANCEL THREAD");
		
		visitChildren(ctx);
		return null;
	}

	// WAIT THREAD statement
	@Override public Object visitWaitThreadStatement(PLI.WaitThreadStatementContext ctx) { 
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		
		ErrorHandler.Error(0, ctx.getStart(), 336, "WAIT THREAD");
		
		visitChildren(ctx);
		return null;
	}

	// DETACH THREAD statement
	@Override public Object visitDetachThreadStatement(PLI.DetachThreadStatementContext ctx) { 
		visit(ctx.semi());
		visit(ctx.labelPrefixes());
		
		ErrorHandler.Error(0, ctx.getStart(), 336, "DETACH THREAD");
		
		visitChildren(ctx);
		return null;
	}

	// PACKAGE statement
	@Override public Object visitPackageStatement(PLI.PackageStatementContext ctx) { 
		visit(ctx.semi());

		ErrorHandler.Error(0, ctx.getStart(), 336, "PACKAGE");
		
		visitChildren(ctx);
		return null; 
	}

}
