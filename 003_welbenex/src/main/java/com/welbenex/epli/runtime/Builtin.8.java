package com.welbenex.epli.runtime;

import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.UnwindException;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.exec.parameterList;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.util.Vector;

public class Builtin {
	
	/*
	 * Return code of the running PL/I image
	*/
	public static int RC = 0;
	
	/**
	 * Perform a Java dump and return
	 * @param argument An array of 0 or more objects to dump.
	 * @return dump as a string
	 */
	public static String PLIDUMP(Object... argument) {
		int i = 1;
		StringBuilder ret = new StringBuilder();
		
		ret.append("\n\nElastic PL/I PLIDUMP\n");
		// Entries are numbered from #1, in argument order.
		for (Object anObj : argument) {
			ret.append("#" + i++ + " " + anObj.getClass().getName() + "=" + anObj.toString() + "\n");	
		} // for
		ret.append("\n*** Stack Trace Start ***\n");
		
		// stack trace of the current thread
		StringWriter sw = new StringWriter();
		PrintWriter  pw = new PrintWriter(sw);
		// The trace starts with this PLIDUMP frame, followed by its callers.
		new Throwable().printStackTrace(pw);
		ret.append(sw.toString());
		ret.append("\n*** Stack Trace End ***\n\n");

		return ret.toString();
	} // PLIDUMP

	/**
	 * Exit the running PL/I image
	 */
	public static void PLIEXIT() {
	    // Open files are closed first, because System.exit never returns and skips any later
	    // cleanup.
	    PLIFile.CloseAll();
	    System.exit(Builtin.RC);
	}  

	/**
	 * Set return code for the running PL/I image
	 */
	public static void PLIRETC(Integer X) {
	    // A null value leaves the current return code unchanged.
	    if (X != null) Builtin.RC = X.intValue();
	}

	/**
	 * Get return code for the running PL/I image
	 */
	public static Integer PLIRETV() {
	    return Builtin.RC;
	}
	
	/**
	 * PRECISION(x, p, q): return the value truncated to p, q:
	 *  - x: BigDecimal: p is precision, q is scale
	 *  - x: BigInteger: p is number of bits, q=0 or -123(no scale)
	 * @param X   value to be truncated
	 * @param P   precision to set
	 * @param Q   scale to set
	 * @return the truncated value
	 */
	public static Object PRECISION(Object X, int P, int Q) {
		if (X instanceof BigDecimal) {
			// -123 is the marker for "keep the current scale", so only the precision is changed.
			if (Q == -123) Q = ((BigDecimal)X).scale();
			
			MathContext mc = new MathContext(P, EPLI.RoundingTruncation);
			
			if (P != ((BigDecimal)X).precision()) 
				 return  new BigDecimal(((BigDecimal)X).toString(), mc).setScale(Q, EPLI.RoundingTruncation); 
			
			if (Q != ((BigDecimal)X).scale()) 
				return ((BigDecimal)X).setScale(Q, EPLI.RoundingTruncation);
			
			return X; // p and q match precision and scale and nothing to truncate
		}
		else if (X instanceof BigInteger) {
			// A BigInteger has no fractional part, so only a scale of 0 or the -123 marker is
			// accepted. Any other scale raises CONVERSION, and X is returned unchanged if the
			// condition handler returns.
			if (Q != -123 && Q != 0) {
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, "specified by scale " + Q);
			}
			else {
				// Converts bits to decimal digits at about 3.32 bits per digit, so P=31 gives
				// ceil(9.34)=10 digits and P=15 gives 5. P of 0 yields 0 digits and X comes back
				// unchanged.
				P = (int)Math.ceil(P/3.32);  // number of bits to number of decimal digits
				String Xstr = ((BigInteger)X).toString();
				int Xlen = Xstr.length();
				
				if (P >= Xlen) return X; 
				// Keeps only the rightmost P characters of the decimal text, so 123456 with P=10
				// bits (4 digits) gives 3456.
				if (P > 0)     return new BigInteger(Xstr.substring(Xlen - P));  // return rightmost end numbers
			}
		}
		else {
			Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (Condition)null, "specified by precision " + P);
		}
		
		return X;	
	}
	
	/**
	 * CURRENTSIZE(x)
	 * @param x   a character/charvar string
	 * @return the current size of x
	 */
	public static Integer CURRENTSIZE(Object x) {
		return EPLITYPES.sizeof(x);
	}
	
	/**
	 * SIZE(x)
	 * @param x   character string or fixedDec
	 * @param dclsize  dclsize is whatever was specified in the SIZE option in the grammar
	 * @return always returns the dclsize
	 */
	public static Integer SIZE(Object x, int dclsize) {
		// The value of x is not used. Only the declared size is returned.
		return dclsize;
	}

	/**
	 * The state of the sequence recognition for the SYSTEM command
	 */
	private enum STATE {
		SPACE,
		ARG,   // recognition of a command line argument
		ARGSQUOTE, // single quoted command line argument
		ARGDQUOTE, // double quoted command line argument		
		REDIRSTDOUTPHASE1, // preredirection state
		REDIRSTDOUT, // redirecting stdout
		REDIRSTDERRPHASE1, // preredirection state
		REDIRSTDERRPHASE2, // preredirection state
		REDIRSTDERRPHASE3, // preredirection state
		REDIRSTDERR  // redirecting stderr
	}
	
	/**
	 * Run an operating system command, with optional redirection
	 * of stdout and stderr.
	 * @param cmd the command line
	 * @return the exit code of the command, or -1 if it could not be run
	*/
	public static Integer SYSTEM(String cmd) {
		
		StringBuilder arg = new StringBuilder();
		StringBuilder redirstdout = new StringBuilder();
		StringBuilder redirstderr = new StringBuilder();
		boolean redirstdoutappend = false;
		boolean redirstderrappend = false;
		boolean combineStdOutStdErr = false;
		Vector<String> args = new Vector<String>();
		STATE state = STATE.SPACE;
		char ch;
		boolean argComplete = false;
		
		/*
		 * Parse the command passed by the user to get the arguments.
		 * Allow for redirection of stdout and stderr.
		 */
		
		for (int i = 0; i < cmd.length(); i++) {
			ch = cmd.charAt(i);
			switch (state) {
			case ARG:
				switch (ch) {
				case ' ':
					state = STATE.SPACE;
					argComplete = true;
					break;
				case '"':
					state = STATE.ARGDQUOTE;
					break;
				case '\'':
					state = STATE.ARGSQUOTE;
					break;
				case '>':
					argComplete = true;
					state = STATE.REDIRSTDOUTPHASE1;
					break;
				default:
					arg.append(ch);
				}
				break;
			case ARGDQUOTE:
				switch (ch) {
				case '"':
					// The closing quote returns to ARG, so text next to a quoted part joins the
					// same argument. For example, a"b c" becomes one argument: ab c.
					state = STATE.ARG;
					break;
				default:
					arg.append(ch);
				}
				break;
			case ARGSQUOTE:
				switch (ch) {
				case '\'':
					state = STATE.ARG;
					break;
				default:
					arg.append(ch);
				}
				break;
			case REDIRSTDERR:
				switch (ch) {
				case ' ':
					state = STATE.SPACE;
					break;
				// Quote characters are dropped from a stderr file name rather than delimiting it.
				case '"':
				case '\'':
					break;
				default:
					redirstderr.append(ch);
				}
				break;
			case REDIRSTDERRPHASE1:
				switch (ch) {
				case '"':
					arg.append(ch);
					state = STATE.ARGDQUOTE;
					break;
				case '\'':
					arg.append(ch);
					state = STATE.ARGSQUOTE;
					break;
				case '>':
					state = STATE.REDIRSTDERRPHASE2;
					break;
				default:
					arg.append(ch);
					state = STATE.ARG;
					break;
				}
				break;
			case REDIRSTDERRPHASE2:
				switch (ch) {
				case '&':
					state = STATE.REDIRSTDERRPHASE3;
					break;
				case '>':
					redirstderrappend = true;
					break;
				default:
					redirstderr.append(ch);
					state = STATE.REDIRSTDERR;
				}
				break;
			case REDIRSTDERRPHASE3:
				switch (ch) {
				// Only 2>&1 merges stderr into stdout. Any other character after 2>& ends the
				// redirection without merging.
				case '1':
					combineStdOutStdErr = true;
					state = STATE.SPACE;
					break;
				default:
					state = STATE.SPACE;
					break;
				}
				break;
			case SPACE:
				switch (ch) {
				case '"':
					state = STATE.ARGDQUOTE;
					break;
				case '\'':
					state = STATE.ARGSQUOTE;
					break;
				case ' ':
					break;
				case '>':
					// Clearing here means that when stdout is redirected more than once, the last
					// target wins.
					state = STATE.REDIRSTDOUTPHASE1;
					redirstdout.setLength(0);
					break;				
				// A 2 at the start of a word may begin a stderr redirection such as 2>, 2>> or
				// 2>&1.
				case '2':
					state = STATE.REDIRSTDERRPHASE1;
					break;
				default:
					state = STATE.ARG;
					arg.append(ch);
					break;
				}
				break;
			case REDIRSTDOUT:
				switch (ch) {
				// A space ends the file name, so a redirection target cannot contain spaces.
				case ' ':
					state = STATE.SPACE;
					break;
				default:
					redirstdout.append(ch);
					break;
				}
				break;
			case REDIRSTDOUTPHASE1:
			    switch (ch) {
			    case ' ':
				    state = STATE.REDIRSTDOUT;
				    break;
				case '>':
				    redirstdoutappend = true;
				    state = STATE.REDIRSTDOUT;
				    break;
				default:
					state = STATE.REDIRSTDOUT;
					redirstdout.append(ch);
					break;
				}
				break;
			default: // unknown state
				EPLI.Assert(false);
				break;
			}
			// the current argument is finished: store it
			if (argComplete) {
				args.add(arg.toString());
				arg.setLength(0);
				argComplete = false;
			}
		}
		// A trailing empty argument is not added.
		if (arg.length() > 0) {
			args.add(arg.toString());
		}
		String[] argArray = args.toArray(new String[0]);
		// The arguments go straight to the process with no shell, so pipes, wildcards and
		// variables in cmd are not expanded. Only the >, >>, 2>, 2>> and 2>&1 forms parsed above
		// are honoured.
		ProcessBuilder pb = new ProcessBuilder(argArray);
		if (redirstdout.length() > 0) {
			if (redirstdoutappend) {
				pb.redirectOutput(ProcessBuilder.Redirect.appendTo(new File(redirstdout.toString())));
			} else {
				pb.redirectOutput(ProcessBuilder.Redirect.to(new File(redirstdout.toString())));
			}
		} else {
			pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
		}
		// This must follow the stdout setup, because stderr copies whatever stdout redirection was
		// just chosen, including INHERIT or append.
		if (combineStdOutStdErr) {
			pb.redirectError(pb.redirectOutput());
		} else {
			if (redirstderr.length() > 0) {
				if (redirstderrappend) {
					pb.redirectError(ProcessBuilder.Redirect.appendTo(new File(redirstderr.toString())));
				} else {
					pb.redirectError(ProcessBuilder.Redirect.to(new File(redirstderr.toString())));
				}
				
			} else {
				pb.redirectError(ProcessBuilder.Redirect.INHERIT);
			}
		}
		try {
			Process p = pb.start();
			// Blocks until the command ends. An IOException, such as a missing program, or an
			// interrupt while waiting both give -1.
			return p.waitFor();
		} catch (IOException e) {
			return -1;
		} catch (InterruptedException e) {
			return -1;
		}
	} // SYSTEM
	
	/**
	 * Java main for local testing purposes
	 * @param args command to run with SYSTEM
	 */
	public static void main(String[] args) {	
		System.out.println("Elastic PL/I Builtin Functions Unit Tests");
		
		StringBuilder arg = new StringBuilder();
		if (args == null || args.length == 0) {
			arg.append("ls -ld . badfile"); // default command for the SYSTEM test
		}
		else {
			for (String anArg: args) {
				arg.append(anArg); arg.append(" ");
			} // for
			// Removes the space appended after the last argument.
			arg.delete(arg.length()-1, arg.length());
		}
		
		System.out.println("Builtin.SYSTEM(\"" + arg.toString() + "\")=" + SYSTEM(arg.toString()));
		
		System.out.println("Builtin.DIVIDE(4.4, 2.0, 3, 2)=" + DIVIDE(4.4d, 2.0d, 3, 2));
		
		System.out.println("Builtin.PLIDUMP(\"hi\", 2.0)=" + PLIDUMP("hi", 2.0d));
				
		System.out.println("Builtin.TRANSLATE(\"Ein Raetsel gibt es nicht.\", ’ABCDEFGHIJKLMNOPQRSTUVWXYZ’,\n"+
		                   "   ’abcdefghijklmnopqrstuvwxyz’)=" + TRANSLATE("Ein Raetsel gibt es nicht.", "ABCDEFGHIJKLMNOPQRSTUVWXYZ",
				                                                                                      "abcdefghijklmnopqrstuvwxyz"));
		
		System.out.println("end of tests");
	}

	// =====================================================================================================
	// Manipulation for Java/Cobol interfacing
	// =====================================================================================================
	
	/**
	 * Convert parm object array to a parameterList required by the COBOL runtime
	 * @param parms PL/I values
	 * @return the converted parameters
	 */
	private static parameterList convert(Object[] parms) {
		parameterList parameterList = new parameterList();
		  
		// The switch statements continue or break to the same effect, since nothing follows them
		// in the loop. An element that hits an unsupported case, or the default, adds nothing if
		// the condition handler returns, so the list can end up shorter than parms.
		for (Object anActualParm: parms) {
			switch(EPLITYPES.typeof(anActualParm)) {
			case FLOATBIN32: 		
		         parameterList.add(((Float)anActualParm).floatValue()); 
		         continue;
			case FLOATBIN64:
				parameterList.add(((Double)anActualParm).doubleValue()); 
				continue;			  		
			case FIXEDBIN07:
		         parameterList.add(((Byte)anActualParm).byteValue()); 
		         continue;	
			case FIXEDBIN15:
				parameterList.add(((Short)anActualParm).shortValue()); 
				continue;		
			case FIXEDBIN31:
				parameterList.add(((Integer)anActualParm).intValue()); 
				continue;		
			case FIXEDBIN63:
				parameterList.add(((Long)anActualParm).longValue()); 
				continue;	
			case FIXEDBINn: // see EPLITYPES.typeof
			case FIXEDBINpq: // see EPLITYPES.typeof
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOCOBOLTYPE, (String)null, EPLITYPES.typeof(anActualParm).toString());				
				break; 
			case FIXEDDEC:
			case FLOATDEC:
				parameterList.add((BigDecimal)anActualParm);
				continue;
			case CHAR:
				parameterList.add((String)anActualParm);
				continue;
			case CHARVAR:               // extended to support Cobol String
				parameterList.add((String)anActualParm);
				continue;
			case BIT1:
				parameterList.add(((Boolean)anActualParm).booleanValue());
				break;
			case BITVAR:
				// Only the first 64-bit word of the bit string is passed.
				parameterList.add(((BitN)anActualParm).toLongArray()[0]);
				break;
			case BITn:
				parameterList.add(((BitN)anActualParm).toLongArray()[0]); // See EPLITYPES.typeof
				break;
			case POINTER:
				// handle indirection, recursively drill down to whatever it is getting at
				Object obj = ((Pointer)anActualParm).ref();
				parameterList.add(convert(new Object[] {obj}).toObjectArray()[0]);
				break;
			case PICTURE:                   // extended to support numeric Cobol String
				if (((Picture)anActualParm).isDecimal())
				     parameterList.add(((Picture)anActualParm).bigDecimalValue());
				else parameterList.add(((Picture)anActualParm).toString());
				continue;	
			case AREA:
			case BASED:
			case BUFFER:
			case COMPLEX:
			case CONDITION:
			case ORDINAL:
			case ORDINALCONSTANT:
				
			case ARGUMENT:
			case CONTROLLED:
			case FILE:
			case FILESTREAM: 
			case FILERECORD:
			case GROUP:
			case OFFSET:
			case OTHER:
				Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOCOBOLTYPE, (String)null, EPLITYPES.typeof(anActualParm).toString());				
				break;
			default: 
				break;
			}
		}
		return parameterList;
	}	
	
	/**
	 * Call COBOL, no return variable
	 * @param pgmName    program name to call
	 * @param context    Context to call from; if null a new one is created
	 * @param actualParameters PL/I variables as actual parameters
	 */
	public static void CALLCOBOL (String pgmName, Context context, Object... actualParameters) {
		parameterList parameterList  = null;
		
		// With no actual parameters, parameterList stays null.
		if (actualParameters != null && actualParameters.length > 0) parameterList  = convert(actualParameters);
		// A called program always gets a fresh Context, nested in the caller's context when one is
		// given.
		if (context == null) context = new Context(pgmName);
		else                 context = new Context(context, pgmName);
		
		try {
			// The field name swaps '-' for '_' because COBOL program names may contain hyphens,
			// which are not allowed in Java identifiers.
			context.call(pgmName,                		// programName 
			             pgmName.replace('-', '_'),  	// fieldName   
			             -1,                 			// returnType
			             null,
			             parameterList,
			             context.getReturnCode());
		}
		catch(UnwindException _unwindException) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.COBOLEXCEPTION, (String)null, pgmName, "UnwindException", _unwindException.getMessage());
		}
		
		catch(Throwable _callException) {
			// the exception text may have no message part after the class name
			String[] exception = _callException.toString().split(":", 2);
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.COBOLEXCEPTION, (String)null, pgmName, exception[0], (exception.length == 2 ? exception[1] : ""));
		}
	}

	
	/**
	 * Call COBOL Method returns <<<GIVING>>> variable
	 * @param pgmName    program name to call
	 * @param context    Context to call from; if null a new one is created
	 * @param returnType class the GIVING value is converted to
	 * @param actualParameters PL/I variables as actual parameters
	 * @return the converted GIVING value, or null
	 */
	public static Object CALLCOBOLGIVING(String pgmName, Context context, Class<?> returnType, Object... actualParameters) {
		parameterList parameterList  = null;
		
		if (actualParameters != null && actualParameters.length > 0) parameterList  = convert(actualParameters);
		if (context == null) context = new Context(pgmName);
		else                 context = new Context(context, pgmName);
		
		try {
			Object ret = context.call(pgmName,                		// programName 
			             pgmName.replace('-', '_'),  	// fieldName   
			             -1,                 			// returnType
			             null,
			             parameterList,
			             context.getReturnCode());
			
			// A call result that is not a Variable gives null, whatever returnType is.
			if (!(ret instanceof Variable)) return null;
			// The class must match exactly. An unlisted class raises CONVERSION, and the method
			// returns null if the handler returns.
			if (returnType == Byte.class)         	return ((Variable)ret).toByte();
			if (returnType == Short.class)        	return ((Variable)ret).toShort();
			if (returnType == Integer.class)      	return ((Variable)ret).toInt();
			if (returnType == Long.class)         	return ((Variable)ret).toLong();
	        if (returnType == Float.class)        	return ((Variable)ret).toFloat();
	        if (returnType == Double.class)       	return ((Variable)ret).toDouble();
	        if (returnType == Boolean.class)      	return ((Variable)ret).toBoolean();
	        if (returnType == BigDecimal.class)   	return ((Variable)ret).toBigDecimal();
	        if (returnType == BigInteger.class)   	return ((Variable)ret).toBigInteger();
	        if (returnType == Picture.class) 		return new Picture(((Variable)ret).toString());
	        if (returnType == BitN.class) 		    return BitN.valueOf(new long[] {((Variable)ret).toLong()});
        	Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.CANTCONVERTTOTYPE, (String)null, returnType.toString());
		}
		catch(UnwindException _unwindException) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.COBOLEXCEPTION, (String)null, pgmName, "UnwindException", _unwindException.getMessage());
		}
		catch(Throwable _callException) {
			// the exception text may have no message part after the class name
			String[] exception = _callException.toString().split(":", 2);
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.COBOLEXCEPTION, (String)null, pgmName, exception[0], (exception.length == 2 ? exception[1] : ""));
		}
		return null;
	}
}
