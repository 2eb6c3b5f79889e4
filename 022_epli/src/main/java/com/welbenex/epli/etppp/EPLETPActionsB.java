package com.welbenex.epli.etppp;

import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Utils;
import com.welbenex.epli.tokens.SourceToken;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * The statement visitors of the transaction command preprocessor. Each EXEC CICS statement
 * becomes an EXEC JAVA block (CodeBlock) that calls its command's verb on the transaction
 * service, _transenv.obtainServiceX(null).verb(_transenv, tags, operands): the tags are the
 * option names after the command words, and the operands, in the same order, the option values
 * (null for an option without one; PL/I variables as :name host references, which get the
 * results of the output options back after the call).
 */
public class EPLETPActionsB extends PLETPBaseVisitor<Object>
{
	/**
	 * Group 1 is the line number that the directive names.
	 */
	private static final Pattern LINEDIRECTIVE = Pattern.compile("%LINE\\s*\\(\\s*(\\d+)[^;]*;");
	/**
	 * This is case-insensitive, and . matches newlines. The text must end in the keyword followed
	 * only by blanks or comments. Group 3 is set only for ON.
	 */
	private static final Pattern UNITAFTER = Pattern.compile("(?is)\\b(THEN|ELSE|OTHER(WISE)?|WHEN\\s*\\([^;]*\\)|(ON)\\s+\\w+(\\s*\\([^;]*\\))?(\\s+SNAP)?)(\\s|/\\*.*?\\*/)*$");

	protected PrintStream ppOut;
	protected boolean passThru = false;

	/**
	 * The commands: their words, the service (TransactionEnvironment.obtainServiceX), the verb,
	 * and the function code that EIBFN gets. Without a service, the verb is the program's own
	 * _context method (HANDLE CONDITION, IGNORE CONDITION, HANDLE ABEND).
	 */
	private static final String[][] COMMANDS = {
		{"LINK",				"ProgramControl",			"link",				"\\016\\002"},
		{"XCTL",				"ProgramControl",			"xctl",				"\\016\\004"},
		{"RETURN",				"ProgramControl",			"returnProgram",	"\\016\\010"},
		{"ABEND",				"ProgramControl",			"abend",			"\\016\\014"},
		{"HANDLE CONDITION",	null,						"registerHandler",	"\\002\\004"},
		{"IGNORE CONDITION",	null,						"ignoreHandler",	"\\002\\006"},
		{"HANDLE ABEND",		null,						"registerHandlerAbend","\\016\\016"},
		{"READ",				"FileControl",				"read",				"\\006\\002"},
		{"WRITE",				"FileControl",				"write",			"\\006\\004"},
		{"REWRITE",				"FileControl",				"rewrite",			"\\006\\006"},
		{"DELETE",				"FileControl",				"delete",			"\\006\\010"},
		{"UNLOCK",				"FileControl",				"unlock",			"\\006\\012"},
		{"STARTBR",				"FileControl",				"startBrowse",		"\\006\\014"},
		{"READNEXT",			"FileControl",				"readNext",			"\\006\\016"},
		{"READPREV",			"FileControl",				"readPrev",			"\\006\\020"},
		{"ENDBR",				"FileControl",				"endBrowse",		"\\006\\022"},
		{"WRITEQ TS",			"TemporaryStorageControl",	"writeQueue",		"\\012\\002"},
		{"READQ TS",			"TemporaryStorageControl",	"readQueue",		"\\012\\004"},
		{"DELETEQ TS",			"TemporaryStorageControl",	"deleteQueue",		"\\012\\006"},
		{"WRITEQ TD",			"TransientDataControl",		"writeQueue",		"\\010\\002"},
		{"READQ TD",			"TransientDataControl",		"readQueue",		"\\010\\004"},
		{"DELETEQ TD",			"TransientDataControl",		"deleteQueue",		"\\010\\006"},
		{"SEND MAP",			"BasicMappingSupport",		"sendMap",			"\\030\\004"},
		{"SEND TEXT",			"BasicMappingSupport",		"sendText",			"\\030\\006"},
		{"SEND CONTROL",		"BasicMappingSupport",		"sendControl",		"\\030\\022"},
		{"RECEIVE MAP",			"BasicMappingSupport",		"receiveMap",		"\\030\\002"},
		{"RECEIVE",				"BasicMappingSupport",		"receiveInto",		"\\004\\002"},
		{"START",				"IntervalControl",			"start",			"\\020\\010"},
		{"RETRIEVE",			"IntervalControl",			"retrieve",			"\\020\\012"},
		{"DELAY",				"IntervalControl",			"delay",			"\\020\\004"},
		{"CANCEL",				"IntervalControl",			"cancel",			"\\020\\014"},
		{"ASKTIME",				"DateTime",					"askTime",			"\\020\\002"},
		{"FORMATTIME",			"DateTime",					"formatTime",		"\\112\\002"},
		{"SYNCPOINT ROLLBACK",	"Recovery",					"syncpointRollback","\\026\\004"},
		{"SYNCPOINT",			"Recovery",					"syncpoint",		"\\026\\002"},
		{"GETMAIN",				"StorageControl",			"getmain",			"\\014\\002"},
		{"FREEMAIN",			"StorageControl",			"freemain",			"\\014\\004"},
	};

	/**
	 * The options a service answers in: it replaces an operand that is no data item (PL/I
	 * variables pass by value) by its result, which the block then assigns back to the variable.
	 */
	private static final List<String> OUTPUTS = Arrays.asList("INTO", "SET", "LENGTH", "ITEM", "NUMITEMS", "NUMREC",
			"ABSTIME", "RIDFLD", "REQID", "RTRANSID", "RTERMID", "QUEUE", "YYDDD", "YYMMDD", "YYDDMM", "DDMMYY", "MMDDYY",
			"DATE", "YYYYDDD", "YYYYMMDD", "YYYYDDMM", "DDMMYYYY", "MMDDYYYY", "FULLDATE", "TIME", "DAYCOUNT", "DAYOFWEEK",
			"DAYOFMONTH", "MONTHOFYEAR", "YEAR", "MILLISECONDS");

	protected void print(String text)
	{
		ppOut.print(text);
		// outCntr is the output offset used for the SMAP, so output that does not go through print
		// would shift every later entry.
		EPLICompiler.outCntr += text.length();
	}

	/** Maps the output at newOffset back to the source token (for the SMAP). */
	protected void updateSourceToken(Token ctxStart, int newOffset)
	{
		// For an included file, or without original tokens, the token's own position is recorded.
		// Otherwise it is mapped through the original token at the same start index, and nothing
		// is recorded when there is none.
		if (EPLICompiler.fileID != 0 || EPLICompiler.origSrcTokens == null) {
			EPLICompiler.workTokens.put(newOffset, new SourceToken(EPLICompiler.fileID, ctxStart.getStartIndex(), ctxStart.getStopIndex(), ctxStart.getLine(), ctxStart.getText()));
		} else {
			SourceToken tok = EPLICompiler.origSrcTokens.get(ctxStart.getStartIndex());
			if (tok != null)
				EPLICompiler.workTokens.put(newOffset, new SourceToken(EPLICompiler.fileID, newOffset, EPLICompiler.outCntr, -1, tok, ctxStart.getText()));
		}
	}

	@Override public Object visitExecStatement(PLETP.ExecStatementContext ctx)
	{
		// This is the offset where the block will start, taken before anything is printed.
		int newOffset = EPLICompiler.outCntr;
		List<PLETP.EtpOptionContext> options = ctx.etpOption();
		// the command: the longest list of leading words that names one; a word that has a value
		// (SEND MAP('M')) stays an option of the command too
		String[] command = null;
		int words = 0, length = 0;
		for (String[] c : COMMANDS) {
			String[] w = c[0].split(" ");
			// This skips names longer than the statement and names no longer than the best match
			// so far. RECEIVE MAP therefore wins over RECEIVE, and among names of equal length the
			// first in COMMANDS wins.
			if (w.length > options.size() || w.length <= length)
				continue;
			boolean match = true;
			for (int i = 0; i < w.length && match; i++)
				match = options.get(i).ID().getText().equalsIgnoreCase(w[i]) && (i == w.length - 1 || options.get(i).LPAREN() == null);
			if (match) {
				command = c;
				length = w.length;
				// For SEND MAP('M'), length is 2 and words is 1, so MAP('M') is read again below
				// as an option.
				words = options.get(w.length - 1).LPAREN() == null ? w.length : w.length - 1;
			}
		}
		if (command == null) {
			// With no known command, the error is reported and nothing is printed for the
			// statement.
			ErrorHandler.Error(8, ctx.getStart(), 430, options.get(0).ID().getText());
			return null;
		}
		List<String> tags = new ArrayList<String>();
		List<String> operands = new ArrayList<String>();
		StringBuilder copyBack = new StringBuilder();
		// RESP and RESP2 are the program's: they get EIBRESP and EIBRESP2, and a condition they answer is not raised
		StringBuilder resp = new StringBuilder();
		for (int i = words; i < options.size(); i++) {
			PLETP.EtpOptionContext o = options.get(i);
			// An option without a value gets the operand "null".
			String tag = o.ID().getText().toUpperCase(), operand = o.etpArgument() == null ? "null" : operand(o.etpArgument().getText().trim());
			// Only RESP or RESP2 naming a variable is taken out. Written any other way, it is
			// passed to the service like any other option.
			if ((tag.equals("RESP") || tag.equals("RESP2")) && operand.matches(":[\\w@#$.]+")) {
				resp.append(operand + " = __dfheiblk.eib" + tag.toLowerCase() + ";" + System.lineSeparator());
				continue;
			}
			tags.add("\"" + tag + "\"");
			if (OUTPUTS.contains(tag) && operand.matches(":[\\w@#$.]+"))
				copyBack.append(operand + " = _transactionParameters[" + operands.size() + "];" + System.lineSeparator());
			// SET: the service puts the storage in the operand's place; the value of a pointer, its
			// target, can't be read while it is null
			operands.add(tag.equals("SET") ? "null" : operand);
		}
		// For READ this is _transenv.obtainServiceFileControl(null).read.
		String service = "_transenv.obtainService" + command[1] + "(null)." + command[2];
		String trace = CodeBlock.Format(CodeBlock.TRACE, command[0]);
		String labels = "";
		for (TerminalNode label : ctx.LABEL())
			labels += label.getText().replaceAll("\\s", "") + " ";
		// after THEN, ELSE, WHEN (...) or OTHERWISE the command is the unit: a DO group holds its block and the directives
		// around it; after ON it is the ON unit, a BEGIN block
		Matcher after = UNITAFTER.matcher(ctx.getStart().getInputStream().getText(Interval.of(0, ctx.getStart().getStartIndex() - 1)));
		boolean unit = after.find();
		// BEGIN follows ON and DO follows the other keywords. Either one is closed by the END;
		// added after the LINE directive.
		StringBuilder sb = new StringBuilder(unit ? after.group(3) != null ? "BEGIN;" : "DO;" : "");
		sb.append(CodeBlock.Format(CodeBlock.EXECJAVA).replace("EXEC JAVA", labels + "EXEC JAVA"));
		if (command[1] == null)
			sb.append(CodeBlock.Format(CodeBlock.CONTEXTTRYBLOCK, "", "", contextCalls(ctx.getStart(), command[2], tags, operands), command[3]));
		else {
			String block = CodeBlock.Format(CodeBlock.SERVICETRYBLOCK0, String.join(",", tags), String.join(",", operands), service,
				command[3], "", "", "", resp, "", copyBack);
			// a RECEIVE ends in the AID's condition: the operands it answers in are assigned back before that goes on
			if (command[2].startsWith("receive") && copyBack.length() > 0)
				block = block.replace(service + CodeBlock.CALLARGUMENTS, CodeBlock.Format(CodeBlock.AIDCALL, service, copyBack));
			sb.append(block);
		}
		sb.append(CodeBlock.Format(CodeBlock.UNWINDCATCHBLOCK));
		sb.append(CodeBlock.Format(CodeBlock.EXITPROGRAMCATCHBLOCK));
		// Without RESP the default handling runs. With RESP, the RESP assignments take its place,
		// so the condition is not raised.
		sb.append(CodeBlock.Format(CodeBlock.TRANSACTIONCATCHBLOCK, functionCode(command[3]), trace, resp.length() == 0 ? CodeBlock.HANDLEEXCEPTION : resp));
		sb.append(CodeBlock.Format(CodeBlock.THROWABLECATCHBLOCK, trace));
		sb.append(CodeBlock.Format(CodeBlock.END));
		sb.append(CodeBlock.Format(CodeBlock.ENDEXEC));
		// the lines after the statement keep their numbers
		sb.append(CodeBlock.Format(CodeBlock.LINE, sourceLine(ctx.getStop()) + 1) + (unit ? " END;" : ""));
		print(sb.toString());
		if (EPLICompiler.GenerateSMAP)
			updateSourceToken(ctx.getStart(), newOffset);
		return null;
	}

	/**
	 * The source line of a token: its line in this stage's input, counted from the last %LINE
	 * directive an earlier stage wrote before it, if any.
	 */
	private static int sourceLine(Token token)
	{
		// This is the text up to and including the token's first character. The loop keeps the
		// last directive found.
		String before = token.getInputStream().getText(Interval.of(0, token.getStartIndex()));
		Matcher m = LINEDIRECTIVE.matcher(before);
		int line = token.getLine(), directiveEnd = -1;
		while (m.find()) {
			line = Integer.parseInt(m.group(1));
			directiveEnd = m.end();
		}
		// With no directive, the line is the token's own line in this stage's input.
		if (directiveEnd < 0)
			return token.getLine();
		// the line after the directive is the one it names
		String after = before.substring(directiveEnd);
		int newlines = after.length() - after.replace("\n", "").length();
		return line + newlines - 1;
	}

	/**
	 * The calls of the program's context for HANDLE CONDITION (a condition goes back to its
	 * default action), IGNORE CONDITION and HANDLE ABEND (PROGRAM, CANCEL, RESET). A label
	 * handler is not supported: the generated code has no case for a label it could branch to.
	 */
	private static String contextCalls(Token start, String verb, List<String> tags, List<String> operands)
	{
		StringBuilder calls = new StringBuilder();
		for (int i = 0; i < tags.size(); i++) {
			String tag = tags.get(i), operand = operands.get(i);
			// A variable as a HANDLE CONDITION operand, or as a LABEL option, is reported with
			// severity 4 and dropped to null.
			if (operand.startsWith(":") && (verb.equals("registerHandler") || tag.equals("\"LABEL\""))) {
				ErrorHandler.Error(4, start, 336, "a label as handler, " + tag.replace("\"", "") + "(" + operand.substring(1) + ")");
				operand = "null";
			}
			if (verb.equals("registerHandlerAbend") && !tag.equals("\"LABEL\""))
				calls.append("_context." + verb + (operand.equals("null") ? Utils.Cap(tag.replace("\"", "").toLowerCase()) + "()" : "(" + operand + ")"));
			else if (verb.equals("registerHandler"))
				calls.append("_context." + verb + "(" + tag + ",(com.welbenex.ecs.exec.ProcedurePointer) null)");
			else if (verb.equals("ignoreHandler"))
				calls.append("_context." + verb + "(" + tag + ")");
			else
				continue;
			// This is reached only when a call was appended, because other tags continue above.
			calls.append(";" + System.lineSeparator());
		}
		return calls.toString();
	}

	/** An option value as a Java operand: a constant as itself, a PL/I reference as :name. */
	private static String operand(String text)
	{
		if (text.matches("'[0-9A-Fa-f]*'[Xx]"))
			return "new byte[] {" + text.substring(1, text.length() - 2).replaceAll("(..)", "(byte) 0x$1,") + "}";
		if (text.startsWith("'") && text.endsWith("'") && text.length() > 1)
			return "\"" + text.substring(1, text.length() - 1).replace("''", "'").replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		if (text.startsWith("\"") && text.endsWith("\"") && text.length() > 1)
			return "\"" + text.substring(1, text.length() - 1).replace("\"\"", "\\\"") + "\"";
		if (text.matches("[0-9]+(\\.[0-9]*)?"))
			return text;
		return ":" + text;
	}

	/** The function code as the int setFcn takes (the two bytes of "\\016\\002" give 0x0E02). */
	private static String functionCode(String octal)
	{
		// substring(1) drops the leading backslash, so the split yields the two octal bytes.
		String[] b = octal.substring(1).split("\\\\");
		return "0x" + String.format("%02X%02X", Integer.parseInt(b[0], 8), Integer.parseInt(b[1], 8));
	}
}
