/*
 * Holds the String.format templates for the Java text the preprocessor generates, and Format fills
 * them in. Most templates begin with %n, so each fragment starts on a new line when strung
 * together. Placeholders are positional (%1$s, %4$s), so one argument array can serve templates
 * that use only some slots. A generated statement is meant to be a try-block template, then
 * catch-block templates that each close the previous brace, then END. Some templates, such as
 * HANDLEEXCEPTION and IGNORECONDITION, have no leading %n and are meant to fill another template's
 * slot.
 */
package com.welbenex.epli.etppp;

//
// CodeBlock.  Code block templates
//
public class CodeBlock
{	
	// Basic formats
	static final String NL     			= "%n";
	/**
	 * NL1 to NL3 start a new line and join their one to three arguments with no separator, so
	 * Format(NL2, "    ", "x = 1;") gives a line separator followed by "    x = 1;".
	 */
	static final String NL1 			= "%n%1$s";
	static final String NL2 			= "%n%1$s%2$s";
	static final String NL3 			= "%n%1$s%2$s%3$s";
	/**
	 * LINECOMMENTB and BLOCKCOMMENT0 give the same text; the BLOCKCOMMENTn forms put each argument
	 * on its own " * " line inside one block comment.
	 */
	static final String LINECOMMENTA 	= "%n// %1$s";
	static final String LINECOMMENTB 	= "%n/* %1$s */";
	static final String BLOCKCOMMENT0 	= "%n/* %1$s */";
	static final String BLOCKCOMMENT1 	= "%n/*%n * %1$s%n */";
	static final String BLOCKCOMMENT2 	= "%n/*%n * %1$s%n * %2$s%n */";
	static final String BLOCKCOMMENT3 	= "%n/*%n * %1$s%n * %2$s%n * %3$s%n */";
	/**
	 * The doubled %% puts a literal %LINE into the output, and %1$d needs an integer argument:
	 * Format(LINE, 42) gives a new line with "%LINE (42);", while a String argument throws
	 * IllegalFormatConversionException.
	 */
	static final String LINE			= "%n%%LINE (%1$d);";
	/**
	 * EXECJAVA and ENDEXEC are emitted as a pair, so every %PUSH written here is matched by the
	 * %POP in ENDEXEC.
	 */
	static final String EXECJAVA 		= "%n%%PUSH;%n%%NOCOMMENT;%nEXEC JAVA";		
	static final String ENDEXEC			= "%nEND EXEC;%n%%POP;";	

	/**
	 * CATCH closes the try's brace before opening its handler; %1$s is the caught type and %2$s
	 * the variable name.
	 */
	static final String TRY 			= "%ntry {";
	static final String CATCH 			= "%n} catch(%1$s %2$s) {";
	static final String END 			= "%n}";
	static final String INVOKE3 		= "%n%1$s(%2$s, %3$s);";
	/**
	 * THROWUNWIND takes no arguments, since its only specifier is %n.
	 */
	static final String THROWUNWIND		= "%nthrow new com.welbenex.ecs.exec.UnwindException(com.welbenex.ecs.exec.UnwindException.RETURN);";
	
	// Trace templates
	static final String TRACE 			= "%nif (com.welbenex.etp.transaction.api.TraceControl.TRACE_ENABLED && _transenv.isTraceSystem())%n    _transenv.trace(\"%1$s\",_transactionException);";

	// Platform templates
	static final String CLOSECURSORS	= "_context.getSqlContext().getCursors().closeAllNotHeld();";
	/**
	 * String.format does not reinterpret its arguments, so the %n inside IGNORECONDITION becomes a
	 * line break only if this template is itself passed through Format before it fills another
	 * template's slot.
	 */
	static final String IGNORECONDITION = "_context.ignoreHandler(\"IGNORE\");%n_context.ignoreHandler(\"QIDERR\");";
	/**
	 * Both trace templates refer to _transactionTags and _transactionParameters, so they compile
	 * only where the service try blocks have already declared both, as at the %5$s slot.
	 */
	static final String TRACENTRY 		= "%nif (com.welbenex.etp.transaction.api.TraceControl.TRACE_ENABLED && _transenv.isTraceSystem())%n    _transenv.traceEntry(\"%1$s\",_transactionTags,_transactionParameters);";
	static final String TRACEXIT 		= "%nif (com.welbenex.etp.transaction.api.TraceControl.TRACE_ENABLED && _transenv.isTraceSystem())%n    _transenv.traceExit(\"%1$s\",_transactionTags,_transactionParameters);";
	
	// Main Service Methods
	//-- %1$s = TransactionTags
	//-- %2$s = TransactionParameters
	//-- %3$s = service method
	//-- %4$s = Transaction ID
	//-- %5$s = Tracing code
	//-- %6$s = managed code marker
	//-- %7$s = closeAllCursors code
	//-- %8$s = ignore condition
	//-- %9$s = Tracing code
	//-- %10$s = Return code overrides
	static final String SERVICETRYBLOCK0= "%ntry {%n" +
												"String prevEibFn = new String(__dfheiblk.eibfn);%n" +
												"__dfheiblk.eibfn = \"%4$s\";%n" +
												"final com.welbenex.etp.transaction.api.TransactionTags _transactionTags = com.welbenex.etp.transaction.api.TransactionTags.valueOf(new String[] {%1$s});%n" +
												"%9$s%n" +
												"final Object[] _transactionParameters = new Object[] {%2$s};%5$s%n" +
												"%7$s%n" +
												"%3$s(_transenv,_transactionTags,_transactionParameters);%n" +
												"%10$s%6$s%n" +
												"__dfheiblk.eibresp = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE;%n" +
												"__dfheiblk.eibresp2 = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE_2;%n" +
												"__dfheiblk.eibrcode = EPLIConversion.toString(com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RCODE);%n" +
												"__dfheiblk.eiberrmsg = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_ERROR_MESSAGE;%n" +
												"%8$s";
	/**
	 * CALLARGUMENTS has no specifiers and is joined into AIDCALL when the class is initialised, so
	 * its parentheses reach the output unchanged.
	 */
	static final String CALLARGUMENTS	= "(_transenv,_transactionTags,_transactionParameters);";
	/**
	 * The service call of SERVICETRYBLOCK0 for a RECEIVE, which ends in the AID's condition: %1$s
	 * the service method, %2$s the assignments of the operands it answers in, made before the
	 * condition goes on.
	 */
	static final String AIDCALL			= "try {%n%1$s" + CALLARGUMENTS + "%n" +
												"} catch (com.welbenex.etp.transaction.exception.AIDException _aidException) {%n" +
												"%2$sthrow _aidException;%n" +
												"}";
	/**
	 * SERVICETRYBLOCK1 drops the saving of prevEibFn and the %9$s and %10$s slots, so it needs at
	 * least eight arguments; any extra arguments are ignored.
	 */
	static final String SERVICETRYBLOCK1= "%ntry {%n" +
												"__dfheiblk.eibfn = \"%4$s\";%n" +
												"final com.welbenex.etp.transaction.api.TransactionTags _transactionTags = com.welbenex.etp.transaction.api.TransactionTags.valueOf(new String[] {%1$s});%n" +
												"final Object[] _transactionParameters = new Object[] {%2$s};%5$s%n" +
												"%7$s%n" +
												"%3$s(_transenv,_transactionTags,_transactionParameters);%6$s%n" +
												"__dfheiblk.eibresp = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE;%n" +
												"__dfheiblk.eibresp2 = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE_2;%n" +
												"__dfheiblk.eibrcode = EPLIConversion.toString(com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RCODE);%n" +
												"__dfheiblk.eiberrmsg = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_ERROR_MESSAGE;%n" +
												"%8$s";
	/**
	 * SERVICETRYBLOCK2 also drops %7$s and %8$s and ends after the eiberrmsg assignment; its
	 * highest slot, %6$s, means at least six arguments.
	 */
	static final String SERVICETRYBLOCK2= "%ntry {%n" +
												"__dfheiblk.eibfn = \"%4$s\";%n" +
												"final com.welbenex.etp.transaction.api.TransactionTags _transactionTags = com.welbenex.etp.transaction.api.TransactionTags.valueOf(new String[] {%1$s});%n" +
												"final Object[] _transactionParameters = new Object[] {%2$s};%5$s%n" +
												"%3$s(_transenv,_transactionTags,_transactionParameters);%6$s%n" +
												"__dfheiblk.eibresp = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE;%n" +
												"__dfheiblk.eibresp2 = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE_2;%n" +
												"__dfheiblk.eibrcode = EPLIConversion.toString(com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RCODE);%n" +
												"__dfheiblk.eiberrmsg = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_ERROR_MESSAGE;";
	/**
	 * Only %3$s and %4$s are used, but positional indexing still requires four arguments. %3$s is
	 * the method called with "IGNORE" and then with "QIDERR".
	 */
	static final String IGNORETRYBLOCK  = "%ntry {%n" +
												"__dfheiblk.eibfn = \"%4$s\";%n" +
												"__dfheiblk.eibresp = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE;%n" +
												"__dfheiblk.eibresp2 = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE_2;%n" +
												"__dfheiblk.eibrcode = EPLIConversion.toString(com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RCODE);%n" +
												"__dfheiblk.eiberrmsg = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_ERROR_MESSAGE;%n" +
												"%3$s(\"IGNORE\");%n" +
												"%3$s(\"QIDERR\");";
	/**
	 * HANDLE CONDITION, IGNORE CONDITION and HANDLE ABEND set the program's own handlers: %3$s
	 * holds their _context calls, one a line, as in IGNORECONDITION. %4$s as in the blocks above.
	 */
	static final String CONTEXTTRYBLOCK = "%ntry {%n" +
												"__dfheiblk.eibfn = \"%4$s\";%n" +
												"%3$s" +
												"__dfheiblk.eibresp = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE;%n" +
												"__dfheiblk.eibresp2 = com.welbenex.etp.transaction.exception.TransactionException.DEFAULT_RESPONSE_CODE_2;";
	
	// Catch blocks and their tails
	static final String UNWINDCATCHBLOCK            = "%n} catch (com.welbenex.ecs.exec.UnwindException _unwindException) {%n_unwindException.unwind(_context,this);";
	/**
	 * The ExitProgramException is rethrown unchanged, so a later catch in the same chain does not
	 * handle it.
	 */
	static final String EXITPROGRAMCATCHBLOCK       = "%n} catch (com.welbenex.ecs.exec.ExitProgramException _exitProgramException) {%nthrow _exitProgramException;";

	// %1$s function code passed to setFcn
	// %2$s tracing code
	// %3$s the condition raised (HANDLEEXCEPTION), or the assignments of RESP and RESP2
	static final String TRANSACTIONCATCHBLOCK       = "%n} catch (com.welbenex.etp.transaction.exception.TransactionException _transactionException) {%2$s%n" +
													"__dfheiblk.eibfn = EPLIConversion.toString2(_transactionException.setFcn(%1$s));%n" +
													"__dfheiblk.eibresp = _transactionException.getResponseCode();%n" +
													"__dfheiblk.eibresp2 = _transactionException.getResponseCode2();%n" +
													"__dfheiblk.eibrcode = EPLIConversion.toString(_transactionException.getResponseArray());%n" +
													"__dfheiblk.eiberrmsg = _transactionException.getExceptionText();%n" +
													"%3$s";
	/**
	 * This text has no %n and refers to _transactionException, the variable that
	 * TRANSACTIONCATCHBLOCK declares, so it fits that template's %3$s slot.
	 */
	static final String HANDLEEXCEPTION             = "_context.handleException(_transactionException,_transactionException.isIgnoreByDefault(),_transactionException.getAbendCode());";
	/**
	 * Reusing the name _transactionException lets the same trace text serve as %1$s here and as
	 * %2$s of TRANSACTIONCATCHBLOCK. Java rejects a catch of a subclass that follows a Throwable
	 * catch, so this block must be the last catch in a chain.
	 */
	static final String THROWABLECATCHBLOCK         = "%n} catch (java.lang.Throwable _transactionException) {%1$s%n" +
													"__dfheiblk.eibresp = -1;%n" +
													"__dfheiblk.eibresp2 = 0;%n" +
													"_context.handleException(_transactionException,false,\"JAVA\");";
	
	// Format the templates
	public static String Format(String idiom, Object... replacements)
	{
		// The varargs pass straight to String.format: %n becomes the platform line separator, too
		// few arguments throw MissingFormatArgumentException, and a null idiom throws
		// NullPointerException.
		return String.format(idiom,  replacements);
	}
}
