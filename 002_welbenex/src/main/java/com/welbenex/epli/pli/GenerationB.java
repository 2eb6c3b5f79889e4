/*
 * Writes the Java source of one program class by walking the parse tree of a procedure, as a
 * second visitor pass layered on GenerationA. visitCompilationUnit generates the top-level
 * variables and then visits the procedure. visitProcedure opens the class file and visits the
 * procedure block, which emits declarations, the method header, nested procedures and statements
 * through generate. It then visits the queued private methods and appends the entry points, ending
 * by closing the class file. Block visitors pair enterBlock with the leaveBlock in
 * visitEndStatement, and Symbol.Enter with Symbol.Leave, so lookups resolve in the current scope.
 * Shared fields such as procDepth, targetType and procedureSymbolStack carry state between visits.
 */
package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import com.welbenex.epli.pli.helpers.ExprResult;

import java.util.LinkedList;
import java.util.List;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.TerminalNodeImpl;

/**
 * Every visit method writes Java text through generate at the moment it runs, so the order of the
 * generated source follows the order of the tree traversal and of the calls inside each method.
 */
public class GenerationB extends GenerationA {
	
	
	/**
	 * Generates the top-level variables with selector 0 before the procedure is visited. The
	 * result is the compiler's return code from EPLICompiler.GetRC, not anything built here.
	 */
	@Override
	public Object visitCompilationUnit(PLI.CompilationUnitContext ctx) {
		maybeVisit(ctx.noise());
		generateVariables(Symbol.Top(), 0);
		maybeVisit(ctx.procedure());  
		return EPLICompiler.GetRC();
	}
	
	/**
	 * Builds the whole class for the outermost procedure: open the class file, emit the procedure
	 * body, emit the private methods, then the transaction, external, allocator, main and callable
	 * entry points. The last step closes the class file. Each later section reads procSym and
	 * EPLICompiler.CurrentClass, which are set at the top.
	 */
	@Override
	public Object visitProcedure(PLI.ProcedureContext ctx) {

		// The class name is the CamelCase form of the first entry name, and
		// EPLICompiler.CurrentClass is set to it as well. Later generated strings (the Context
		// setup and the NOTINETP message) embed that static value.
		currentProcedureName = ctx.procedureBlock().declareProcedureEntry().entryName(0).getText();
		currentClass = EPLICompiler.CurrentClass = Utils.CamelCase(currentProcedureName);

		// The symbol is searched at level 0 first and then at level 1. A procedure found in
		// neither fails the assertion.
		Symbol procSym = Symbol.Lookup(0, currentProcedureName);
		if (procSym == null)
			procSym = Symbol.Lookup(1, currentProcedureName);
		EPLI.Assert(procSym != null);
		Attributes procAttr = procSym.getAttributes();


		generateClassFile(currentClass, "Class");


		// In JAVADOC mode the banners bracket the procedure body and the private methods, so
		// everything between them comes from the source program.
		if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
			generate("%n");
			generate("%n// %1$s", "============= BEGIN USER GENERATED CODE =============");
			generate("%n");
		}

		// The procedure symbol stays on procedureSymbolStack only while its block is visited.
		// Nested visits can read the enclosing procedure from the top of the stack, and the pop
		// keeps the stack balanced for the private methods that follow.
		procedureSymbolStack.push(procSym);

		visit(ctx.procedureBlock());
		procedureSymbolStack.pop();


		// procDepth is reset to 0 before each private method because visitProcedureBlock raises
		// and lowers it around a body. Each private method is therefore emitted at class level,
		// whatever depth was left over.
		for (ParserRuleContext prcctx : privateMethods) {
			procDepth = 0;
			visit(prcctx);
		}

		if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
			generate("%n");
			generate("%n// %1$s", "============== END USER GENERATED CODE ==============");
			generate("%n");
		}

		// In transaction mode the class gets a link entry that adapts the commarea bytes to the
		// procedure's parameter, plus a close entry.
		if (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)) {
			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				generate("%n");
				generate("%n/*%n * %1$s%n */", "Transaction Linkage Entry Point");
			}
				
			// Looks for the one pointer parameter that has a based variable overlaying it
			// (getLocates non-null). A second such parameter reports error 380 with severity 8 and
			// stops the scan, keeping the first one.
			Symbol parmsym = null;
			if (procSym.getChildren() != null) {
				for (Symbol aSym : procSym.getChildren()) {
					if (aSym.getAttributes().isParameter() && 
						aSym.getAttributes().isPointer() &&
						aSym.getLocates() != null) {
						if (parmsym == null)
							parmsym = aSym;
						else {
							ErrorHandler.Error(8, procSym.endToken(), 380);
							break;
						}
					}
				}
			}
			// parmstr is the argument text placed inside the call in the generated link method. An
			// empty string yields a call with no arguments, for example MYPROC(); a group overlay
			// yields MYPROC((new T(_dfhcommarea))).
			String parmstr = "";
			if (parmsym == null) {
				// a commarea pointer that no BASED variable overlays still points at the commarea's bytes
				if (procSym.getChildren() != null)
					for (Symbol aSym : procSym.getChildren())
						if (aSym.getAttributes().isParameter() && aSym.getAttributes().isPointer()) {
							parmstr = "(new " + aSym.getAttributes().getJavaType() + "(_dfhcommarea))";
							break;
						}
			} else {
				// The wrapping depends on what the pointer overlays. A group takes the raw bytes
				// directly. A string is converted from new String(_dfhcommarea): as a varying
				// string when it is VARYING or has 0 digits, otherwise as a fixed string of that
				// many digits (8 digits gives toFixedChar(...,8)). Any other type is parsed with
				// the overlay type's valueOf.
				Attributes parmattr = parmsym.getAttributes();
				Attributes parmlocatesattr = parmsym.getLocates().getAttributes();
				// the structure's class is local to the procedure: the pointer holds the commarea's bytes, which it overlays
				if (parmlocatesattr.isGroup())
					parmstr = "(new " + parmattr.getJavaType() + "(_dfhcommarea))";
				else if (parmlocatesattr.isString()) {
					if (parmlocatesattr.isVarying() || parmlocatesattr.getDigits() == 0)
						parmstr = "(new " + parmattr.getJavaType() + "(EPLI.toVarChar(new String(_dfhcommarea))))";
					else
						parmstr = "(new " + parmattr.getJavaType() + "(EPLI.toFixedChar(new String(_dfhcommarea)," + parmlocatesattr.getDigits() + ")))";
				}
				else
					parmstr = "(new " + parmattr.getJavaType() + "(" + parmlocatesattr.getJavaType() + ".valueOf(new String(_dfhcommarea))))";
			}

			// The template is passed through the format machinery, so %1$s is the declared
			// procedure name (used both as the context name and as the called method), %2$s is
			// parmstr, and %%100 becomes %100 in the output. The generated link fills the EIB
			// block. eibdate is c*100000 + y*1000 + d, with c the year's century minus 19, y the
			// year within the century and d the day of year; c=1, y=5, d=7 gives 105007. eibtime
			// is h*10000 + m*100 + s, so 13:05:09 gives 130509. The finally block restores the
			// previous commarea and writes the EIB back, even when ExitProgramException ends the
			// call early.
			generate(
			"%n" +
			"public void _setTransactionEnvironment(com.welbenex.etp.transaction.api.TransactionEnvironment _environment) {" +
			"%nif(_environment==_transenv || _environment==null) return;" +
			"%n_transenv=_environment;" +
			"%n_programControl=_transenv.obtainServiceProgramControl(null);" +
			"%n_executeInterfaceProgram=_transenv.obtainServiceExecuteInterfaceProgram(null);" +
			"%n_journal=_transenv.obtainServiceJournal(null);" +
			"%n_recovery=_transenv.obtainServiceRecovery(null);" +
			"%n_basicMappingSupport=_transenv.obtainServiceBasicMappingSupport(null);" +
			"%n_dateTime=_transenv.obtainServiceDateTime(null);" +
			"%n_temporaryStorageControl=_transenv.obtainServiceTemporaryStorageControl(null);" +
			"%n_builtInFunction=_transenv.obtainServiceBuiltInFunction(null);" +
			"%nif(_context==null) {" +
			"%n_context=new com.welbenex.ecs.exec.Context(null, \"%1$s\", this);" +
			"%n} else {" +
			"%n_context.setupContext(_context, \"%1$s\", this);" +
			"%n}" +
			"%n_context.setTransactionEnvironment(_transenv);" +
			"%n}" +
			"%n" +
            "%n@Override" +
			"%npublic void link(" +
			"%n        com.welbenex.etp.transaction.api.TransactionEnvironment _transactionEnvironment," +
			"%n        com.welbenex.etp.transaction.link.CommArea _commArea," +
			"%n        com.welbenex.etp.transaction.bridge.BridgeFacility _facility," +
			"%n        com.welbenex.etp.transaction.link.Environment _environment) {" +
			"%nbyte[] _dfhcommarea = null;" +
			"%n _setTransactionEnvironment(_transactionEnvironment);" +
			"%nif (_etpcontext == null) _etpcontext = new ETPContext();" +
			"%n_etpcontext._setTransactionEnvironment(_transactionEnvironment);" +
			"%n_etpcontext._setProgramCalled(\"%1$s\");" +
			"%ncom.welbenex.etp.transaction.link.CommArea _previousCommArea=_transactionEnvironment.getCommArea();" +
			"%n_etpcontext._setCommArea(_commArea);" +
			"%nif (_commArea!=null) {" +
			"%n_dfhcommarea = _commArea.toByteArrayNoCopy();" +
			"%n} else {" +
			"%n_dfhcommarea = new byte[0];" +
			"%n}" +
			"%nif (_dfheiblk == null) _dfheiblk = new Pointer<Dfheiblk>(__dfheiblk = new Dfheiblk());" +
			"%njava.util.Calendar _cal=_transactionEnvironment.getTaskStartTime();" +
			"%nif (_cal!=null) {" +
			"%nint _cal_c=_cal.get(java.util.Calendar.YEAR)/100-19;" +
			"%nint _cal_y=_cal.get(java.util.Calendar.YEAR)%%100;" +
			"%nint _cal_d=_cal.get(java.util.Calendar.DAY_OF_YEAR);" +
			"%n__dfheiblk.eibdate = new java.math.BigDecimal(_cal_c*100000+_cal_y*1000+_cal_d);" +
			"%nint _cal_h=_cal.get(java.util.Calendar.HOUR_OF_DAY);" +
			"%nint _cal_m=_cal.get(java.util.Calendar.MINUTE);" +
			"%nint _cal_s=_cal.get(java.util.Calendar.SECOND);" +
			"%n__dfheiblk.eibtime = new java.math.BigDecimal(_cal_h*10000+_cal_m*100+_cal_s);" +
			"%n}" +
			"%n__dfheiblk.eibtaskn = new java.math.BigDecimal(_transactionEnvironment.getTransactionNumber());" +
			"%n__dfheiblk.eibtrmid = _transactionEnvironment.getTerminalId();" +
			"%n__dfheiblk.eibtrnid = _transactionEnvironment.getTransactionId();" +
			"%n__dfheiblk.eibcposn = (short) _transactionEnvironment.getCursorPosition();" +
			"%n__dfheiblk.eibaid   = _transactionEnvironment.getAID() + \"\";" +
			"%n__dfheiblk.eibcalen = (short) _dfhcommarea.length;" +
			"%n_transactionEnvironment.setEIB(__dfheiblk.toBytes());" +
			"%ntry {" +
			"%n%1$s(%2$s);" +
			"%n} catch(com.welbenex.ecs.exec.ExitProgramException _exitProgramException) {" +
			"%nreturn; // goback" +
			"%n} finally {" +
			"%n_transactionEnvironment.setCommArea(_previousCommArea);" +
			"%n_transactionEnvironment.setEIB(__dfheiblk.toBytes());" +
			"%n}" +
			"%n} // end link",
				procSym.declaredName(), parmstr);

			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				generate("%n");
				generate("%n/*%n * %1$s%n */", "Transaction Close Entry Point");
			}
			// The generated close method forwards to the _etpcontext that the link method creates
			// on first use.
			generate(
				"%npublic void close() {" +
				"%n// close any resources that might have been left open" +
				"%n_etpcontext.close();" +
				"%n} // end close");
		}
		
		
		// The first loop only decides whether any external procedure qualifies, so that the
		// JAVADOC heading is written once and only when at least one field follows. A procedure
		// qualifies when it is a procedure or entry other than this one, has PLI or OPTLINK
		// linkage, lacks MAIN, and is used by this procedure.
		boolean hasExternals = false;
		for (Symbol aProc : Symbol.Top().getChildren()) {
			Attributes attr = aProc.getAttributes();
			if (aProc != procSym) {
				if ((attr.isProcedure() || attr.isEntry()) && (attr.hasLinkage(Attributes.LinkageAttributes.PLI) || attr.hasLinkage(Attributes.LinkageAttributes.OPTLINK)) && !attr.hasMain()) {
					if (procSym.uses(aProc) == true) {
						hasExternals = true;
						break;
					}
				}
			}
		}
		
		if (hasExternals) {
			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				generate("%n");
				generate("%n/*%n * %1$s%n */", "External Entries");
			}
			// Applies the same test as the loop above and emits one registration field per
			// qualifying procedure. The first argument is an empty string, so the field has no
			// static modifier. The fourth argument is the boolean from isStatic, formatted as true
			// or false.
			for (Symbol aProc : Symbol.Top().getChildren()) {
				Attributes attr = aProc.getAttributes();
				if (aProc != procSym) {
					if ((attr.isProcedure() || attr.isEntry()) && (attr.hasLinkage(Attributes.LinkageAttributes.PLI) || attr.hasLinkage(Attributes.LinkageAttributes.OPTLINK)) && !attr.hasMain()) {
						if (procSym.uses(aProc) == true)
							generate(
								"%nprivate%1$s %2$s %3$s = (%2$s) EPLI.RegisterProgram(%2$s.class, %4$s);",
									"",
									aProc.className(),
									aProc.instanceName(),
									aProc.getAttributes().isStatic());
					}
				}
			}
		}


		// The Allocator helper is emitted only when the top symbol carries the NEEDGROUPALLOCATOR
		// misc entry. The generated method finds the element class's constructor that takes the
		// container's class and invokes it. Any reflection failure raises SUBSCRIPTRANGE and
		// returns null.
		boolean needGroupAllocator = Symbol.Top().getAttributes().getMisc("NEEDGROUPALLOCATOR") != null;
		if (needGroupAllocator)
			generate(
			"%n/**" +
			"%n * Allocator helper method allocates new Array<Group> elements in sparse" +
			"%n * arrays which have package-level access to the class constructors." +
			"%n *     DCL 1 STRUCT1," +
			"%n *           2 STRUCT2(10)," +
			"%n *             3 ELEMENT FIXED BIN(15);" +
			"%n * Allocator(struct1-instance, struct2-instance) performs 'struct1.new Struct2();' " +
			"%n * @param container - the containing (Group or program class) instance" +
			"%n * @param element - a representative subject of the Array" +
			"%n * @return a new instance of element" +
			"%n */" +
			"%npublic static Object Allocator(Object container, Object element) {" +
			"%n    Class<Object> Cclass = (Class<Object>) container.getClass();" +
			"%n    Class<Object> Tclass = (Class<Object>) element.getClass();" +
			"%n    try {" +
			"%n        return Tclass.getDeclaredConstructor(Cclass).newInstance(container);" +
			"%n    } catch (InstantiationException | IllegalAccessException | IllegalArgumentException" +
			"%n            | java.lang.reflect.InvocationTargetException | NoSuchMethodException | SecurityException e) {" +
			"%n        Condition.RaiseCondition(Condition.CONDITION.SUBSCRIPTRANGE," +
			"%n                Condition.MessagesAndCodes.INSTANTIATION, (Condition) null, Tclass.getName());" +
			"%n    }" +
			"%n    return null;" +
			"%n}");

		// A static main method is generated only for a procedure (not an entry) that has the MAIN
		// option.
		if (procAttr.isProcedure() && procAttr.hasMain()) {

			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				generate("%n");
				generate("%n/*%n * %1$s%n */", "Main Entry Point");
			}

			// Outside transaction mode a static field registers the program instance with a fourth
			// argument of true. Transaction programs are created by the link path instead.
			if (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION) == false)
				generate("%nprivate%1$s %2$s %3$s = (%2$s) EPLI.RegisterProgram(%2$s.class, %4$s);",
					" static",
					currentClass,
					procSym.instanceName(),
					"true");
			generate("%npublic %1$s %2$s(%3$s) {", "static void", "main", "String[] args");

			// In transaction mode the generated main only raises the NOTINETP error condition,
			// naming the class.
			if (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)) {
				generate("%n// %1$s",
					"Programs compiled with -out:transaction can't be run from command line");
				generate("%nCondition.RaiseCondition(Condition.CONDITION.%1$s,"+
				 	" Condition.MessagesAndCodes.%2$s,(Condition) null,%3$s);", 
					 "ERROR",
					 "NOTINETP",
					 "\""+EPLICompiler.CurrentClass+"\"");
			}
			else {				
				// Runtime options are handled in one of two ways. NOEXECOPS, from the compiler
				// mode or from the procedure's options, sets the single NOEXECOPS option and
				// ignores args. Otherwise a LOCALE mode value is applied first, and then args is
				// passed to RuntimeOptions.
				if (EPLICompiler.is(EPLICompiler.MODES.NOEXECOPS)||procAttr.hasNoExecOps()) {
					if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
						generate("%n");
						generate("%n// %1$s", "Ignore runtime options via -out:noexecops or PROC OPTIONS(MAIN NOEXECOPS)");
					}
					generate("%n%1$s.%2$s(%3$s);", EPLI.class.getSimpleName(), "RuntimeOption", "\"NOEXECOPS\"");
				}
				else {
					if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
						generate("%n");
						generate("%n// %1$s", "Process runtime options");
					}
					if (EPLICompiler.is(EPLICompiler.MODES.LOCALE)) {
						generate("%n%1$s.%2$s(%3$s);", EPLI.class.getSimpleName(), "RuntimeOption", "\"LOCALE="+EPLICompiler.GetMode(EPLICompiler.MODES.LOCALE)+"\"");
					}
					generate("%n%1$s.%2$s(%3$s);", EPLI.class.getSimpleName(), "RuntimeOptions", "args");
				}
				
				// This try and the catch generated below are both gated by the same DT/JAVA test,
				// so the braces in the generated main always balance.
				if (EPLICompiler.is(EPLICompiler.MODES.DT,EPLICompiler.SUBMODES.JAVA)==false) {
					generate("%ntry {");
					generate("%n%1$s.%2$s(%3$s, %4$s);", "Context", "initializeApplication", "_programInstance", "args");
				}

				// parmCount counts the procedure's parameters. isChar keeps the character flag of
				// the last parameter seen, which matters only when there is exactly one.
				int parmCount = 0;
				boolean isChar = false;
				if (procSym.getChildren() != null) {
					for (Symbol aMainParm : procSym.getChildren()) {
						Attributes aMainParmAttr = aMainParm.getAttributes();

						if (aMainParmAttr.isParameter()) {
							parmCount = parmCount + 1;
							isChar = aMainParmAttr.isCharacter();
						}
					}
				}

				// With NOERRORS a second, outer try is opened here. It is closed further down by a
				// catch that discards any Throwable, so a condition escaping the main procedure
				// does not end the JVM with an exception.
				if (EPLICompiler.is(EPLICompiler.MODES.NOERRORS)) {
					if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
						generate("%n");
						generate("%n// %1$s", "Catch uncaught ON conditions within main procedure");
					}
					generate("%ntry {");
				}
				// A single character parameter receives all command-line words joined by spaces,
				// with null entries skipped and the result trimmed; args A and B give "A B".
				if (parmCount == 1 && isChar == true) {
					if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
						generate("%n// %1$s", "Combine all args into a single CHAR parameter to PROC OPTIONS(MAIN)");
					}
					generate("%n%1$s %2$s = new %1$s();", StringBuilder.class.getSimpleName(), "cmdLine");
					generate("%nfor (%1$s tmp : %2$s) {", "String", "args");
					generate("%nif (%1$s) {", "tmp != null");
					generate("%n%1$s.%2$s(%3$s);", "cmdLine", "append", "tmp");
					generate("%n%1$s.%2$s(%3$s);", "cmdLine", "append", "\" \"");
					generate("%n}");
					generate("%n}");
					if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
						generate("%n");
						generate("%n// %1$s", "Invoke main procedure");
					}
					generate("%n%1$s.%2$s(%3$s);", procSym.instanceName(), procSym.declaredName(),
						"cmdLine.toString().trim()");
				} else if (parmCount == 0) {
					if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
						generate("%n");
						generate("%n// %1$s", "Invoke main procedure");
					}
					generate("%n%1$s.%2$s();", procSym.instanceName(), procSym.declaredName());
				} else {
						// Any other parameter shape reports error 318 with severity 4. The
						// generated main then prints that message, with newlines replaced by
						// spaces, instead of calling the procedure.
						ErrorHandler.Error(4, ctx.getStart(), 318);
						generate("%n%1$s.println(%2$s);", "System.err", "\"" + ErrorHandler.GetMessage(318,0).replaceAll("\n", " ") + "\"");
				}
				// After the call the context exits. If a Throwable reaches the catch while the
				// return value is still 0, the return code becomes 1, so a failure is never
				// reported as success. Context.applicationExit runs once the try or the catch has
				// finished.
				if (EPLICompiler.is(EPLICompiler.MODES.DT,EPLICompiler.SUBMODES.JAVA)==false) {
					generate("%n%1$s.%2$s();", procSym.instanceName()+"._context", "exit");
					generate("%n} catch(%1$s %2$s) {", "Throwable", "_throwableException");
					generate("%nif (%1$s) {", procSym.instanceName()+" != null && _programInstance._context != null && _programInstance._context.getReturnInt() == 0");
					generate("%n%1$s.%2$s(%3$s);", procSym.instanceName()+"._context", "setReturnCode", "1");
					generate("%n}");
					generate("%n}");
					generate("%n%1$s.%2$s();", "Context", "applicationExit");
				}
				if (EPLICompiler.is(EPLICompiler.MODES.NOERRORS)) {
					generate("%n} catch (Throwable _condition%1$d) {", 0);
					generate("%n}");
				}
				
				if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
					generate("%n");
					generate("%n// %1$s", "Close open files; process any PLIRETC(n), EXIT, STOP conditions");
				}
				generate("%nBuiltin.PLIEXIT();");			
			}
			generate("%n} // of %1$s", "main");
			// Records this class as the one holding main.
			EPLICompiler.MainClass = EPLICompiler.CurrentClass;
		}

		// The context field and the callable interface methods are omitted in the DT/JAVA submode.
		// Otherwise every variant below routes through setup and reaches the procedure method
		// through run.
		if (EPLICompiler.is(EPLICompiler.MODES.DT,EPLICompiler.SUBMODES.JAVA)==false) {
			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				generate("%n");
				generate("%n// %1$s", "CobolBase class fields");
			}
			// _context starts null and is filled by setup, which every call variant reaches before
			// run.
			generate("%npublic %1$s %2$s = null;", "Context", "_context");
			generate("%nprivate static final %1$s %2$s = %3$s;", "long", "serialVersionUID", "-1");

			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				generate("%n");
				generate("%n// %1$s", "ICallable interface methods - callable from COBOL");
			}
			generate("%n@Override");
			generate("%npublic %1$s %2$s(%3$s) {", "String", "redirectCall", "");
			generate("%n// %1$s", "no redirection to a class of a different name");
			generate("%nreturn %1$s;", "null");
			generate("%n}");

			generate("%n@Override");
			generate("%npublic %1$s %2$s(%3$s) {", "void", "cancel", "");
			generate("%n// %1$s", "cancel async transaction operations");
			generate("%n}");

			// setup adopts the passed context. It builds a new Context named after the class when
			// that context is null, and otherwise re-targets it to this class with setupContext.
			generate("%n@Override");
			generate("%npublic %1$s %2$s(%3$s) {", "Context", "setup", "Context _passContext");
			generate("%n%1$s = %2$s;", "_context", "_passContext");
			generate("%nif (%1$s) {", "_context==null");
			generate("%n%1$s = %2$s;", "_context", "new Context(_passContext,\"" + EPLICompiler.CurrentClass + "\",this)");
			generate("%n} else {");
			generate("%n%1$s.%2$s(%3$s);", "_context", "setupContext", "_passContext,\"" + EPLICompiler.CurrentClass + "\",this");
			generate("%n}");
			generate("%nreturn %1$s;", "_context");
			generate("%n}");

			generate("%n@Override");
			// Both context-taking call variants set up first and then return whatever callGiving
			// returns, which is the context's return code.
			generate("%npublic %1$s %2$s(%3$s) {", "Object", "call", "Context _passContext");
			generate("%n%1$s(%2$s);", "setup", "_passContext");
			generate("%nreturn %1$s;", "callGiving()");
			generate("%n}");

			generate("%n@Override");
			generate("%npublic %1$s %2$s(%3$s) {", "Object", "call", "Context _passContext,parameterList _param");
			generate("%n%1$s(%2$s);", "setup", "_passContext");
			generate("%nreturn %1$s;", "callGiving(_param)");
			generate("%n}");

			generate("%n@Override");
			// The no-argument call reuses the current _context for setup and marks the program as
			// called before running.
			generate("%npublic %1$s %2$s(%3$s) {", "void", "call", "");
			generate("%n%1$s(%2$s);", "setup", "_context");
			generate("%n%1$s.%2$s();", "_context", "setProgramCalled");
			generate("%n%1$s();", "run", "-1,0");
			generate("%n}");

			generate("%n@Override");
			// callGiving runs the matching call variant and then returns the return code held by
			// _context.
			generate("%npublic %1$s %2$s(%3$s) {", "Object", "callGiving", "parameterList _param");
			generate("%n%1$s(%2$s);", "call", "_param");
			generate("%nreturn %1$s;", "_context.getReturnCode()");
			generate("%n}");

			generate("%n@Override");
			generate("%npublic %1$s %2$s(%3$s) {", "Object", "callGiving", "");
			generate("%n%1$s();", "call");
			generate("%nreturn %1$s;", "_context.getReturnCode()");
			generate("%n}");

			generate("%n@Override");
			// Unlike the no-argument call, this variant runs setup only when no context exists
			// yet, so an existing context is kept as is.
			generate("%npublic %1$s %2$s(%3$s) {", "void", "call", "parameterList _param");
			generate("%nif (%1$s) {", "_context==null");
			generate("%n%1$s(%2$s);", "setup", "_context");
			generate("%n}");
			generate("%n%1$s.%2$s();", "_context", "setProgramCalled");
			generate("%n%1$s(%2$s);", "run", "-1,0");
			generate("%n}");

			generate("%n@Override");
			// run and perform ignore their start and stop arguments and invoke the procedure's
			// method, named by the CamelBack form of the procedure name.
			generate("%npublic %1$s %2$s(%3$s) {", "void", "run", "int start, int stop");
			generate("%n%1$s();", Utils.CamelBack(currentProcedureName));
			generate("%n}");

			generate("%n@Override");
			generate("%npublic %1$s %2$s(%3$s) {", "void", "perform", "int start, int stop");
			generate("%n%1$s();", Utils.CamelBack(currentProcedureName));
			generate("%n}");

			generate("%n@Override");
			generate("%npublic %1$s %2$s(%3$s) {", "void", "run", "");
			generate("%n%1$s(%2$s);", "run", "-1,0");
			generate("%n}");

			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				generate("%n");
				generate("%n// %1$s", "ICallTarget - callable from Java");
			}
			generate("%n@Override");
			// Java callers pass parallel arrays of by-reference flags and values, which are
			// wrapped in a parameterList and sent through callGiving.
			generate("%npublic %1$s %2$s(%3$s) {", "Object", "call", "boolean[] _byRef,java.lang.Object[] _param");
			generate("%nreturn %1$s;", "callGiving(new parameterList(_byRef,_param))");
			generate("%n}");
		}
		
		// Closes the class body. generateClassFile(null, null) then ends output for this class.
		generate("%n} // of %1$s", EPLICompiler.CurrentClass);
		if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
			generate("%n");
		}
		generateClassFile(null, null);
		return EPLICompiler.GetRC();
	}

	/**
	 * A directive is echoed to the listing before its children are visited, so listing order
	 * follows source order.
	 */
	@Override
	public Object visitCompilerDirective(PLI.CompilerDirectiveContext ctx) {
		ErrorHandler.GenerateListing(ctx);
		maybeVisit(ctx.children);
		
		return null;
	}
	
	@Override
	public Object visitStatement(PLI.StatementContext ctx) {
		ErrorHandler.GenerateListing(ctx);
		maybeVisit(ctx.children);
		
		return null;
	}
	
	/**
	 * Declarative statements end with statementEnd(null, null, 0), since they have no token range
	 * or block scope to report.
	 */
	@Override
	public Object visitDeclarativeStatement(PLI.DeclarativeStatementContext ctx) {
		ErrorHandler.GenerateListing(ctx);
		maybeVisit(ctx.children);
		statementEnd(null, null, 0);

		return null;
	}

	/**
	 * A false is pushed on the label stack before the children are visited. The value popped
	 * afterwards tells whether the statement carried a label, and the push and pop keep nested
	 * statements' flags apart. The Java output line is recorded first, so the source map entry
	 * begins where this statement's code starts.
	 */
	@Override
	public Object visitExecutableStatement(PLI.ExecutableStatementContext ctx) {
		ErrorHandler.setSMAPJavaOutputLineNumber();
		ErrorHandler.execStmntLabelStack.push(false);

		ErrorHandler.GenerateListing(ctx);

		maybeVisit(ctx.children);
		
		Boolean hasLabel = ErrorHandler.execStmntLabelStack.pop();
		int scope = -1;
		ParserRuleContext parent = ctx.getParent();

		// BEGIN blocks and null statements get no statementEnd of their own. The scope search
		// walks up to the nearest BEGIN, DO or procedure block, and only when a source map is
		// being generated; otherwise scope stays -1.
		if (ctx.getChildCount()>=1 && !(ctx.getChild(0) instanceof PLI.BeginBlockContext)
								   && !(ctx.getChild(0) instanceof PLI.NullStatementContext)) {
			
			// find the scope of the nearest enclosing block
			if (EPLICompiler.GenerateSMAP) {
				while(parent != null) {
					if (parent instanceof PLI.BeginBlockContext) {
						scope = ErrorHandler.getParserScope(parent);
						break;
					} else if (parent instanceof PLI.DoBlockContext) {
						scope = ErrorHandler.getParserScope(parent);
						break;
					} else if (parent instanceof PLI.ProcedureBlockContext) {
						scope = ErrorHandler.getParserScope(parent);
						break;
					}
					parent = parent.getParent();
				}
			}
			// For a labeled statement the mapped range starts at the first token after the label,
			// so the label is not attributed to the statement's code.
			if (hasLabel) {
				statementEnd(getPostLabelExecToken(ctx), ctx.getStop(), scope);
			}
			else {
				statementEnd(ctx.getStart(), ctx.getStop(), scope);
			}
			
		}
		else {
			// For BEGIN blocks and null statements the two source-map counters are read and their
			// values discarded.
			ErrorHandler.getSMAPJavaOutputLineNumber();
			ErrorHandler.getSMAPJavaOutputLineCount();
		}
		return null;
	}
	
	// first token of the statement that does not start at the label's offset
	private Token getPostLabelExecToken(PLI.ExecutableStatementContext ctx) {
		// Scans the children of the statement's first child and returns the first whose start
		// offset differs from the statement's own start. With a label at offset 20 and the
		// statement body at offset 24, the label's node is skipped and the body's token is
		// returned.
		int lblStartOffset = ctx.getStart().getStartIndex();
		int execStmntStartOffset = lblStartOffset;
	
		int start = 0;
		ParseTree tree = ctx.getChild(start);
		int childCnt = tree.getChildCount();
		for(int i = 0; i < childCnt; ++i) {
			ParseTree child = tree.getChild(i);
			if (child instanceof TerminalNodeImpl) {
				Token symTok = ((TerminalNodeImpl)child).getSymbol();
				if (symTok.getStartIndex() != execStmntStartOffset) {
					return symTok;
				}
			} 
			else {
				Token startTok = ((ParserRuleContext)child).getStart();
				if (startTok.getStartIndex() != execStmntStartOffset) {
					return startTok;
				}
			}
		}
		
		// If every child starts at the label's offset, the assertion fires and the statement's
		// first token is used.
		EPLI.Assert(false, "getPostLabelExecToken Error");
		return ctx.getStart();
	}

	/**
	 * Shifts the source position that listings and errors report. The directive's own terminator
	 * is visited first.
	 */
	@Override
	public Object visitLineDirective(PLI.LineDirectiveContext ctx) {
		
		visit(ctx.semi());

		int oldLineNumber = ctx.getStart().getLine();
		int lineNumber = oldLineNumber;
		
		String absoluteOrRelativeAjustment = ctx.lineNumber().getText();
		// Integer.parseInt accepts a leading plus or minus sign, so both forms parse. On a parse
		// failure the assertion fires and lineNumber keeps the directive's own line.
		try {
			lineNumber = Integer.parseInt(absoluteOrRelativeAjustment);
		} catch (NumberFormatException e) {
			EPLI.Assert(false);
		}
		
		String newFileName = null;
		if (ctx.dataset() != null)
			newFileName = ctx.dataset().getText();
		
		// a signed number is a relative adjustment, otherwise an absolute line number
		if (
	     ( absoluteOrRelativeAjustment.charAt(0) == '+' 
		 | absoluteOrRelativeAjustment.charAt(0) == '-' ) 
		) {
		
			ErrorHandler.SourceOverride(newFileName, lineNumber);
		}
		else  {
			
			ErrorHandler.SourceOverride(newFileName, lineNumber - oldLineNumber - 1);
		}

		return null;
	}

	/**
	 * Only the NOMAP, NOMAPIN and NOMAPOUT lists of a procedure option are visited; any other
	 * option produces nothing here.
	 */
	@Override
	public Object visitProcedureOption(PLI.ProcedureOptionContext ctx) {
		
		maybeVisit(ctx.nomaplist);
		maybeVisit(ctx.nomapinlist);
		maybeVisit(ctx.nomapoutlist);
		return null;
	}

	@Override
	public Object visitDeclareGroup(PLI.DeclareGroupContext ctx) {
		return visitChildren(ctx);
	}

	/**
	 * A nested group is visited before the item's own name. Variables are generated with selector
	 * 4 only for symbols that are neither marked nor procedures, and a name with no symbol fails
	 * the assertion.
	 */
	@Override
	public Object visitDeclareItem(PLI.DeclareItemContext ctx) {
		
		if (ctx.declareGroup() != null)
			visit(ctx.declareGroup());
		if (ctx.name() != null) {
			visit(ctx.name());

			String name = ctx.name().getText();
			Symbol sym = Symbol.Lookup(name);

			
			if (sym != null) {
				Attributes attr = sym.getAttributes();
				if (!attr.isMarked() && !attr.isProcedure())
					generateVariables(sym, 4);
			}
			else EPLI.Assert(false);
		}
		return null;
	}
	
	/**
	 * enterBlock here is balanced by leaveBlock in visitEndStatement, or directly when the
	 * procedure is already generated. In that case the listing is moved to the block's end and
	 * nothing is emitted. Otherwise variables with selectors 2 and 3 come before the method header
	 * and selector 4 comes after it, so they fall inside the method body at the raised procDepth.
	 */
	@Override
	public Object visitProcedureBlock(PLI.ProcedureBlockContext ctx) {

		enterBlock();

		String procSymName = ctx.declareProcedureEntry().entryName(0).getText();
		Symbol procSym = Symbol.Lookup(0, procSymName);
		EPLI.Assert(procSym != null);
		if (procSym.isGenerated()) {
			leaveBlock();
			ErrorHandler.RepositionListing(ctx.getStop());
			return null;
		}

		ErrorHandler.GenerateListing(ctx.declareProcedureEntry());
		
		generateVariables(procSym, 2);

		generateVariables(procSym, 3);

		visit(ctx.declareProcedureEntry());

		procDepth = procDepth + 1;
		generateVariables(procSym, 4);


		
		// The procedure scope is entered only after its header and variables are out, and left
		// only after the closing brace. Internal procedures and statements are therefore resolved
		// inside it.
		Symbol.Enter(procSym);

		generateInternalProcs(procSym);

		maybeVisit(ctx.statementList());
		// Unreachable is cleared after the body so that code generated after this procedure does
		// not inherit the flag from its last statement.
		ErrorHandler.Unreachable = false;

		procDepth = procDepth - 1;

		visit(ctx.endStatement());

		generateOnBlockEnd(null, null);

		generate("%n} // of %1$s", (procSym.declaredName()));

		Symbol.Leave();
		
		return null;
	}
	
	/**
	 * The statement terminator and label prefixes are visited first. The first label names the
	 * block's scope, and when there is none the generated label symbol BEGIN_ plus the block's
	 * location is used, which must exist or the assertion fires.
	 */
	@Override
	public Object visitBeginBlock(PLI.BeginBlockContext ctx) {
		
		visit(ctx.semi());

		
		@SuppressWarnings("unchecked")
		List<Symbol> labelPrefixSyms = (List<Symbol>) visit(ctx.labelPrefixes());
		if (labelPrefixSyms == null)
			labelPrefixSyms = new LinkedList<Symbol>();

		enterBlock();
		
		// unlabeled blocks use the generated BEGIN_ label symbol
		if (labelPrefixSyms.size() == 0) {
			Symbol beginBlockLabelSym = Symbol.Lookup("BEGIN_"+ EPLIPhase1.absloc(ctx));
			EPLI.Assert(beginBlockLabelSym != null);

			labelPrefixSyms.add(beginBlockLabelSym);
		}
		Symbol beginBlockSym = labelPrefixSyms.get(0);

		Symbol.Enter(beginBlockSym);

		if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC))
			generate("%n// %1$s", beginBlockSym.getName());

		// The block's statements are emitted inside a Java brace block. Variables with selector 4
		// and then selector 6 are generated before the statements.
		generate("%n{");
		

		generateVariables(labelPrefixSyms.get(0),
						  4);
		// the ON units of a BEGIN block in an ON unit, whose class is built before the block's own pass
		generateVariables(labelPrefixSyms.get(0), 6);

		visit(ctx.statementList());
		// ON-block cleanup is generated before the END statement, whose visit calls leaveBlock to
		// balance the enterBlock above.
		generateOnBlockEnd(null, null);

		visit(ctx.endStatement());

		generate("%n}");

		Symbol.Leave();

		return null;
	}

	@Override
	public Object visitEndStatement(PLI.EndStatementContext ctx) {
		
		visit(ctx.semi());
		maybeVisit(ctx.labelPrefixes());
		String labelName = (String) maybeVisit(ctx.label());
		// END label of a DO group names one of the group's labels
		boolean closesDo = false;
		// The label prefixes of the enclosing DO group are compared to the END label without
		// regard to case; one match is enough.
		if (labelName != null && ctx.getParent() instanceof PLI.DoBlockContext)
			for (PLI.LabelPrefixContext lp : ((PLI.DoBlockContext) ctx.getParent()).labelPrefixes().labelPrefix())
				closesDo |= lp.identifier().getText().equalsIgnoreCase(labelName);
		
		// A label that closes neither a DO group nor the current block reports error 388 with
		// severity 4. leaveBlock runs in every case.
		if (labelName != null && !closesDo)
			if (Symbol.CurrentBlock().getName().equalsIgnoreCase(labelName) == false) {
				ErrorHandler.Error(4, ctx.getStart(),  388, labelName);
			}

		leaveBlock();

		return null;
	}

	// generic == null yields an argument list, otherwise a parameter declaration list
	private String formalParameterDefinitions(Symbol procSym, List<?> parmSyms, Boolean generic) {

		StringBuilder allParmsDecls = new StringBuilder();

		int lastLen = -(procSym.declaredName().length()+12);
		
		if (parmSyms != null) {
			for (Object anObj : parmSyms) {
				if (!(anObj instanceof Symbol))
					continue;
				Symbol parmSym = (Symbol) anObj;
				Attributes parmAttr = parmSym.getAttributes();
				
				if (parmAttr.getJavaType() != null) {
					if (allParmsDecls.length() != 0)
						allParmsDecls.append(", ");
				
					if (allParmsDecls.length() > (lastLen+60)) {
						allParmsDecls.append("\n        ");
						lastLen = allParmsDecls.length();
					}
					// A generic declaration types a group as Group. Otherwise an aliased group
					// takes its alias's full type, and anything else takes its own full type. The
					// @param lines are generated right away, so they appear in the output before
					// the header built from the returned text.
					if (generic!=null) {
						allParmsDecls.append(genAnnotations(parmSym,true));
						if (parmAttr.isGroup()&&generic)
							allParmsDecls.append("Group");
						else if (parmAttr.isGroup()&&parmSym.hasAlias()) {
							allParmsDecls.append(parmSym.getAlias().getAttributes().getFullType());
						}
						else
							allParmsDecls.append(parmAttr.getFullType());

						allParmsDecls.append(' ');
						allParmsDecls.append(parmSym.declaredName());

						if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
							generate("%n * @param %1$s (%2$s) - %3$s (%4$s)", 
								parmSym.declaredName(), 
								parmSym.pliName(), 
								(parmAttr.isGroup()&&generic) ? "Group" : parmSym.hasAlias() ? parmSym.getAlias().getAttributes().getFullType(): parmAttr.getFullType(), 
								parmAttr.declareString()
							);
						}
					}
					else {
						// In the argument form a group parameter is passed as its name plus an
						// underscore, which is the typed copy the Group overload creates.
						allParmsDecls.append(parmSym.declaredName());
						if (parmSym.isGroup())
							allParmsDecls.append("_");
					}
				}
			}
		}

		return allParmsDecls.toString();
	}

	/**
	 * Emits the method header for a procedure and leaves its brace open; visitProcedureBlock emits
	 * the body and the closing brace. Options and RETURNS come back from visitOptionsAndReturnss
	 * as contexts and are visited here. The parameter list is resolved between Symbol.Enter and
	 * Symbol.Leave so that LookupWithinCurrentProc sees the procedure's own names.
	 */
	@Override
	public Object visitDeclareProcedureEntry(PLI.DeclareProcedureEntryContext ctx) {
		

		maybeVisit(ctx.entryName());

		if (ctx.optionsAndReturnss() != null) {
			for (ParserRuleContext oARctx : ctx.optionsAndReturnss()) {
				Object subCtx = visit(oARctx);
				if (subCtx != null)
					if (subCtx instanceof PLI.AttributeListContext) {
						visit((PLI.AttributeListContext) subCtx);
					}
					else if (subCtx instanceof PLI.ProcedureOptionsContext) {
						visit((PLI.ProcedureOptionsContext) subCtx);
					}
			}
		}
		
		String procSymName = ctx.entryName(0).getText();
		Symbol procSym = Symbol.Lookup(0, procSymName);
		if (procSym == null)
			procSym = Symbol.Lookup(1, procSymName);
		EPLI.Assert(procSym != null);
		Symbol.Enter(procSym);
		Attributes procAttr = procSym.getAttributes();

		List<?> parmSyms = (List<?>) maybeVisit(ctx.formalParameterList());
		Symbol.Leave();


		// a public procedure with unaliased group parameters also gets a generic Group overload
		boolean need2methods = false;
		// need2methods can only be true when parmSyms is non-null, so the loops over parmSyms
		// below can iterate it.
		if (procAttr.isPublic() && parmSyms!=null) {
			for(Object aParmSym : parmSyms) {
				if (aParmSym instanceof Symbol && ((Symbol)aParmSym).isGroup()) {
					if (((Symbol)aParmSym).hasAlias()==false) {
						need2methods = true;
						break;
					}
				}
			}
		}
		
		if (need2methods) {
			
			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				generate("%n%n/**");
				generate("%n * Procedure %1$s (%2$s)", procSym.declaredName(), procSym.pliName());
			}
			String genParmDefs = formalParameterDefinitions(procSym,parmSyms,true);
			if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
				if (procAttr.hasReturns())  {
					generate("%n * @return %1$s (%2$s)", procAttr.getReturns().getJavaType(), procAttr.getReturns().declareString());
				}
				generate("%n */");
			}
			if (procAttr.hasReturns())
				generate("%npublic %1$s %2$s(%3$s) {", procAttr.getReturns().getJavaType(), procSym.declaredName(), genParmDefs);
			else
				generate("%npublic %1$s %2$s(%3$s) {", "void", procSym.declaredName(), genParmDefs);
			
			// Each group argument is copied field by field into a new object of its declared type
			// named with a trailing underscore. The typed method is then called with those copies.
			boolean needByAddrCopyBack = false;
			for(Object aParmSym : parmSyms) {
				if (aParmSym instanceof Symbol && ((Symbol)aParmSym).isGroup()) {
					Symbol aSym = (Symbol)aParmSym;
					Attributes aSymAttr = aSym.getAttributes();
					String tmpName = aSym.declaredName()+"_";
					generate("%n%1$s %2$s = new %1$s();", aSymAttr.getFullType(), tmpName);
					generate("%n%1$s.%2$s(%3$s);", tmpName, "assignByField", aSym.declaredName());
					needByAddrCopyBack = needByAddrCopyBack || aSymAttr.isByAddr();
				}
			}
			
			// When a BYADDR group must be copied back, the result is held in tmp_ until the
			// copy-back is done and is returned afterwards.
			if (procAttr.hasReturns()) {
				if (needByAddrCopyBack) {
					generate("%n%1$s %2$s = %3$s(%4$s);", procAttr.getBaseType(), "tmp_", procSym.declaredName(), formalParameterDefinitions(procSym,parmSyms,null));
				} else {
					generate("%nreturn %1$s(%2$s);", procSym.declaredName(), formalParameterDefinitions(procSym,parmSyms,null));
				}
			}
			else
				generate("%n%1$s(%2$s);", procSym.declaredName(), formalParameterDefinitions(procSym,parmSyms,null));

			// Only BYADDR groups are copied back from the typed copies into the caller's Group
			// objects.
			if (needByAddrCopyBack) {
				for(Object aParmSym : parmSyms) {
					if (aParmSym instanceof Symbol && ((Symbol)aParmSym).isGroup()) {
						Symbol aSym = (Symbol)aParmSym;
						Attributes aSymAttr = aSym.getAttributes();
						if (aSymAttr.isByAddr()) {
							generate("%n%1$s.%2$s(%3$s);", aSym.declaredName(), "assignByField", aSym.declaredName()+"_");
						}
					}
				}
				if (procAttr.hasReturns()) {
					generate("%nreturn %1$s;", "tmp_");
				}
			}
			
			generate("%n} // of %1$s", procSym.declaredName());
		}
		
		
		if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
			generate("%n%n/**");
			generate("%n * Procedure %1$s (%2$s)", procSym.declaredName(), procSym.pliName());
		}
		// The typed header is public or private according to the procedure's PUBLIC attribute,
		// while the Group overload above is always public.
		String formalParmDefs = formalParameterDefinitions(procSym,parmSyms,false);
				
		if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
			if (procAttr.hasReturns())
				generate("%n * @return %1$s (%2$s)", procAttr.getReturns().getJavaType(), procAttr.getReturns().declareString());
			generate("%n */");
		}
		
		if (procAttr.hasReturns())
			generate(procAttr.isPublic() ? "%npublic %1$s %2$s(%3$s) {" : "%nprivate %1$s %2$s(%3$s) {", procAttr.getReturns().getJavaType(), procSym.declaredName(), formalParmDefs);
		else
			generate(procAttr.isPublic() ? "%npublic %1$s %2$s(%3$s) {" : "%nprivate %1$s %2$s(%3$s) {", "void", procSym.declaredName(), formalParmDefs);

		return null;
	}

	/**
	 * Returns the child context itself, not its visit result, so the caller decides how to visit
	 * it. An attribute list takes precedence over procedure options.
	 */
	@Override
	public Object visitOptionsAndReturnss(PLI.OptionsAndReturnssContext ctx) {
		if (ctx.attributeList()!=null)
			return ctx.attributeList();
		
		if (ctx.procedureOptions()!=null)
			return ctx.procedureOptions();
		
		return null;
	}

	/**
	 * Each identifier is visited to obtain its name, which must resolve within the current
	 * procedure. The first unknown name reports error 307 with severity 16 and makes the whole
	 * result null, and a null list then yields an empty parameter text.
	 */
	@Override
	public Object visitFormalParameterList(PLI.FormalParameterListContext ctx) {
		
		List<Symbol> ret = new LinkedList<Symbol>();

		
		for (ParserRuleContext fplctx : ctx.identifier()) {

			String parmName = (String) visit(fplctx);
			Symbol sym = Symbol.LookupWithinCurrentProc(parmName);
			if (sym == null) {
				ErrorHandler.Error(16, fplctx.getStart(), 307, parmName);
				return null;
			}


			ret.add(sym);
		}
		

		return ret;
	}

	/**
	 * Returns the argument expressions unvisited, so the caller controls when and with what target
	 * type each is generated.
	 */
	@Override
	public Object visitActualParameterList(PLI.ActualParameterListContext ctx) {
		return ctx.expression();
	}

	/**
	 * A bare RETURN in a block with RETURNS reports error 309, and a RETURN with a value in a
	 * block without it reports error 308. Both are severity 8, and the return line is generated in
	 * either case.
	 */
	@Override
	public Object visitReturnStatement(PLI.ReturnStatementContext ctx) {
		visit(ctx.semi());
		visit(ctx.labelPrefixes());

		EPLI.Assert(Symbol.CurrentBlock() != null);
		
		if (ctx.expression() == null) {
			if (Symbol.CurrentBlock().getAttributes().hasReturns())
				ErrorHandler.Error(8, ctx.getStart(), 309, Symbol.CurrentBlock().getName());
			generate("%nreturn;");
		} else {
			if (!Symbol.CurrentBlock().getAttributes().hasReturns())
				ErrorHandler.Error(8, ctx.getStart(), 308, Symbol.CurrentBlock().getName());

			// targetType holds the block's RETURNS attributes only while the expression is
			// visited, and is reset to null before the return line is written.
			targetType = Symbol.CurrentBlock().getAttributes().getReturns();
				ExprResult exprResult = (ExprResult) visit(ctx.expression());
				String exprResultStr = exprResult.value.toString();

				targetType = null;
				generate("%nreturn %1$s;", exprResultStr);
		}
		
		// Branch-target code for the RETURN is generated after the return line itself.
		BranchTargetBuffer.GenerateReturn(ctx);

		return null;
	}

}
