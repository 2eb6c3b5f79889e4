package com.welbenex.epli;

import com.welbenex.epli.EPLICompiler.MODES;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.BufferedTokenStream;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Messages, listings, the Java output sink, source maps (SMAP) and the Eclipse result file of the
 * PL/I compiler. Message texts come from the Messages resource bundle, one line per number.
 * <p>A message reads {@code <file> <line>: (Col <column>) <number><I|W|E|S> <text>}; the Eclipse
 * result file holds it behind '!', the sources read behind '<', the Java files written behind '>'
 * and the main class behind '*'.
 */
public class ErrorHandler {

	/** The syntax errors of the lexers and parsers, reported as message 200. */
	public static final BaseErrorListener INSTANCE = new BaseErrorListener() {
		// Reports a syntax error at the line and file that the last %LINE directive before the
		// offending token gives.
		@Override
		public void syntaxError(Recognizer<?, ?> recognizer, Object offendingSymbol, int line, int charPositionInLine,
				String msg, RecognitionException e) {
			String file = sourceName();
			int delta = lineDelta;
			// the phases follow %LINE only after the parse: the parse's own messages follow the
			// %LINE(n[, file]) directives before the offending token here
			if (recognizer instanceof Parser && offendingSymbol instanceof Token && ((Token) offendingSymbol).getTokenIndex() >= 0) {
				// Only default-channel tokens are kept, so whitespace and comments on other
				// channels cannot split the "%", "LINE", "(", digits sequence.
				List<Token> t = new ArrayList<Token>();
				for (Token tok : ((BufferedTokenStream) ((Parser) recognizer).getInputStream()).get(0, ((Token) offendingSymbol).getTokenIndex()))
					if (tok.getChannel() == Token.DEFAULT_CHANNEL)
						t.add(tok);
				// The check needs a token after the number, so a directive right at the offending
				// token is not used. When several directives come before the token, the last one
				// wins.
				for (int i = 0; i + 4 < t.size(); i++)
					if (t.get(i).getText().equals("%") && t.get(i + 1).getText().equalsIgnoreCase("LINE") && t.get(i + 2).getText().equals("(")
							&& t.get(i + 3).getText().matches("\\d+")) {
						delta = Integer.parseInt(t.get(i + 3).getText()) - t.get(i).getLine() - 1;
						// The file is taken only when a comma and a further token follow the
						// number. Surrounding quotes are stripped.
						if (t.get(i + 4).getText().equals(",") && i + 5 < t.size())
							file = t.get(i + 5).getText().replaceAll("^'(.*)'$", "$1");
					}
			}
			// ANTLR columns start at 0; message columns start at 1.
			Error(8, file, line + delta, charPositionInLine + 1, 200, msg);
		}
	};

	public static ResourceBundle Messages = null;
	public static Locale GlobalLocale = null;
	/** Messages below this severity are not shown (they still count and set the return code). */
	public static int ErrorReportingLevel = 0;

	public static PrintStream ListingStream = null;
	public static int ListingPageLength = 66;
	public static int ListingPageWidth = 132;
	public static int ListingCodeLineNo = 1;
	public static String ListingFileDisp = null;

	public static boolean SkipNextNl = false;
	public static boolean JavaLastWasNL = true;
	public static boolean Unreachable = false;
	public static Token recentToken = null;
	public static Stack<Boolean> execStmntLabelStack = new Stack<Boolean>();

	/** SMAP scope lines "fileId:block:startLine:endLine:parentBlock" and the block of each parse context. */
	public static List<String> scopeArray = new ArrayList<String>();
	public static Map<ParserRuleContext, Integer> blockScopeBeginMap = new HashMap<ParserRuleContext, Integer>();

	// message statistics of the current compile unit, by severity 0, 4, 8, 12, 16
	private static int[] counts = new int[5];
	private static long startTime = System.currentTimeMillis();

	// source position: a %LINE directive or an include moves the reported file and line
	private static String overrideFile = null;
	private static int lineDelta = 0;
	private static Stack<Object[]> sourceStack = new Stack<Object[]>();

	// the Java output sinks and their line counts
	private static PrintStream sink = null;
	private static int sinkLines = 1;
	private static Stack<Object[]> sinkStack = new Stack<Object[]>();
	private static Vector<String> javaFiles = new Vector<String>();
	private static int smapJavaLine = 1;

	// source map entries of the Java files, by Java file
	private static String smapJavaFile = null;
	private static Map<String, List<String>> smapLines = new TreeMap<String, List<String>>();

	// the Eclipse result file
	private static File eclipseFile = null;
	private static List<String> eclipseLines = new ArrayList<String>();

	// the source listing
	private static boolean listSource, listErrors, pliInJava, pliCommentsInJava;
	private static String[] sourceLines = new String[0];
	private static int[] sourceLineNumbers = new int[0];
	private static final java.util.regex.Pattern LINEDIRECTIVE = java.util.regex.Pattern.compile("^\\s*%LINE\\s*\\(\\s*(\\d+)", java.util.regex.Pattern.CASE_INSENSITIVE);
	private static int listedUpTo = 0;
	private static int savedListedUpTo = -1;
	private static StringBuilder rawLine = new StringBuilder();
	private static Map<Integer, List<String>> lineMessages = new TreeMap<Integer, List<String>>();
	private static int page = 0;

	private static String sourceName() {
		if (overrideFile != null)
			return overrideFile;
		return EPLICompiler.CurrentPath != null ? EPLICompiler.CurrentPath : "-";
	}

	/** The text of a message, its {n} fields filled from args. */
	public static String GetMessage(int msgNo, int severity, Object... args) {
		if (Messages == null) {
			try {
				Messages = ResourceBundle.getBundle("com.welbenex.epli.Messages", GlobalLocale != null ? GlobalLocale : Locale.getDefault());
			} catch (MissingResourceException e) {
				// Messages stays null here, so the next call tries to load the bundle again.
				return "message " + msgNo;
			}
		}
		String text;
		try {
			text = Messages.getString(Integer.toString(msgNo));
		} catch (MissingResourceException e) {
			text = "message " + msgNo;
		}
		// A single Object[] or List passed as the only argument is unwrapped, so callers can
		// forward their own argument lists.
		if (args.length == 1 && args[0] instanceof Object[])
			args = (Object[]) args[0];
		if (args.length == 1 && args[0] instanceof List<?>)
			args = ((List<?>) args[0]).toArray();
		return MessageFormat.format(text, args);
	}

	public static void Error(int severity, Token token, int msgNo, Object... args) {
		if (token == null)
			Error(severity, sourceName(), 0, 0, msgNo, args);
		else
			Error(severity, sourceName(), token.getLine() + lineDelta, token.getCharPositionInLine() + 1, msgNo, args);
	}

	/**
	 * Reports a message. Severity -1 is a progress line (not counted, not shown with QUIET); 0, 4,
	 * 8, 12 and 16 are information, warning, error, severe and fatal, and raise the return code.
	 */
	public static void Error(int severity, String file, int line, int col, int msgNo, Object... args) {
		String text = GetMessage(msgNo, severity, args);
		if (severity < 0) {
			if (!EPLICompiler.is(MODES.QUIET))
				System.out.println(text);
			return;
		}
		// Buckets are severity / 4, capped at 4: 0 and 3 go to I, 4 to 7 to W, 8 to E, 12 to S, 16
		// and above to U.
		counts[Math.min(4, severity / 4)]++;
		EPLICompiler.SetRC(severity);
		// Severities 1 to 4 give W, 5 to 8 give E, and everything above 8 gives S, so 16 shows as
		// S although the statistics count it as U.
		char letter = severity == 0 ? 'I' : severity <= 4 ? 'W' : severity <= 8 ? 'E' : 'S';
		// For example: "a.pli 12: (Col 5) 0200E text".
		String msg = String.format("%s %d: (Col %d) %04d%c %s", file == null ? "-" : file, line, col, msgNo, letter, text);
		// A message below the reporting level is still counted, sets the return code and goes to
		// the Eclipse file and the listing.
		if (severity >= ErrorReportingLevel)
			System.err.println(msg);
		eclipseLines.add("!" + msg);
		// Keyed by the reported line, with the %LINE delta applied. GenerateListing looks messages
		// up by the same numbering from sourceLineNumbers.
		List<String> l = lineMessages.get(line);
		if (l == null)
			lineMessages.put(line, l = new ArrayList<String>());
		l.add(String.format("%04d%c %s", msgNo, letter, text));
	}

	public static void StatsReset() {
		counts = new int[5];
		startTime = System.currentTimeMillis();
		lineMessages.clear();
		// a %LINE of the previous unit names no file of this one
		SourceReset();
	}

	public static void SourceReset() {
		overrideFile = null;
		lineDelta = 0;
		sourceStack.clear();
	}

	/** From here on messages name file (when not null) and add delta to the parser's line numbers. */
	public static void SourceOverride(String file, int delta) {
		if (file != null)
			overrideFile = file.replaceAll("^'(.*)'$", "$1"); // %LINE(n, 'file') names it in quotes
		lineDelta = delta;
	}

	public static void SourcePush() {
		sourceStack.push(new Object[] {overrideFile, lineDelta});
	}

	public static void SourcePop() {
		Object[] o = sourceStack.pop();
		overrideFile = (String) o[0];
		lineDelta = (Integer) o[1];
	}

	// ---- the Java output ----

	/** Sends the generated Java to ps (a new .java file) until SinkPop. */
	public static void SinkPush(PrintStream ps) {
		// smapJavaFile is saved here but not changed; JavaFiles sets it for the new file, and
		// SinkPop restores it.
		sinkStack.push(new Object[] {sink, sinkLines, smapJavaFile});
		sink = ps;
		sinkLines = 1;
	}

	public static void SinkPop() {
		// The sink is flushed but not closed; whoever opened it closes it.
		if (sink != null)
			sink.flush();
		Object[] o = sinkStack.pop();
		sink = (PrintStream) o[0];
		sinkLines = (Integer) o[1];
		smapJavaFile = (String) o[2];
	}

	/** Writes generated Java; unreachable code (Unreachable set) goes in as // comments. */
	public static void GenerateOutput(String text) {
		if (sink != null)
			sink.print(Unreachable ? text.replace("\n", "\n//") : text);
	}

	public static int getOutputLineNumber() {
		return sinkLines;
	}

	public static void incrementJavaOutputLines() {
		sinkLines++;
	}

	/** Records a generated Java file (and, for SMAP, starts its line table). */
	public static void JavaFiles(String path) {
		javaFiles.add(path);
		// The normalized path is the smapLines key; GenerateSMAP(className, source, dir) builds
		// its key the same way through File.getPath.
		smapJavaFile = new File(path).getPath();
		// Without GenerateSMAP no line table exists, and GenerateSMAP(int, ...) then drops its
		// entries.
		if (EPLICompiler.GenerateSMAP)
			smapLines.putIfAbsent(smapJavaFile, new ArrayList<String>());
	}

	/** Forgets the Java files of the unit (they are kept). */
	public static void ClearJavaFiles() {
		javaFiles.clear();
	}

	/** Deletes the Java files of a failed unit. */
	public static void DeleteJavaFiles() {
		for (String f : javaFiles) {
			new File(f).delete();
			// The file is also removed from EPLICompiler.JavaFiles.
			EPLICompiler.JavaFiles.remove(f);
		}
		javaFiles.clear();
	}

	// ---- source maps ----

	/** Marks the Java line where the statement being generated starts. */
	public static void setSMAPJavaOutputLineNumber() {
		// If the output so far does not end in a newline, the statement starts on the next line:
		// sinkLines 40 gives 41.
		smapJavaLine = sinkLines + (JavaLastWasNL ? 0 : 1);
	}

	public static int getSMAPJavaOutputLineNumber() {
		return smapJavaLine;
	}

	public static int getSMAPJavaOutputLineCount() {
		// smapJavaLine 41 with sinkLines 43 gives 3 lines. The result is at least 1 even when
		// nothing was written.
		return Math.max(1, sinkLines - smapJavaLine + 1);
	}

	public static void addScopeInfo(String scope) {
		scopeArray.add(scope);
	}

	public static void storeParserScope(ParserRuleContext ctx, int block) {
		blockScopeBeginMap.put(ctx, block);
	}

	public static int getParserScope(ParserRuleContext ctx) {
		Integer i = blockScopeBeginMap.get(ctx);
		return i == null ? -1 : i;
	}

	/** One line entry: PL/I line and characters of file fileId to count Java lines from javaLine, in block scope. */
	public static void GenerateSMAP(int fileId, int pliLine, int charStart, int charEnd, int javaLine, int javaCount, int repeat, int scope) {
		if (smapJavaFile == null || !smapLines.containsKey(smapJavaFile))
			return;
		// Entry format is "pliLine#fileId[,repeat]:javaLine,javaCount,scope~charStart@charEnd",
		// for example 12#0:41,3,2~5@20. The repeat part appears only above 1.
		smapLines.get(smapJavaFile).add(pliLine + "#" + fileId + (repeat > 1 ? "," + repeat : "") + ":" + javaLine + ","
				+ javaCount + "," + scope + "~" + charStart + "@" + charEnd);
	}

	/** Writes &lt;java file&gt;.smap for every Java file of the unit compiled from source path (main procedure top). */
	public static void GenerateSMAP(String name, String path, Symbol top) {
		String main = null;
		// The main name is the first procedure among the top symbol's children.
		if (top != null && top.getChildren() != null)
			for (Symbol s : top.getChildren())
				if (s.getAttributes().isProcedure()) {
					main = s.getName();
					break;
				}
		for (Map.Entry<String, List<String>> e : smapLines.entrySet()) {
			// One map per Java file, next to it, for example Foo.java.smap. Each stream is added
			// to SmapStreamList and closed by try-with-resources.
			try (PrintStream ps = new PrintStream(new FileOutputStream(e.getKey() + ".smap"))) {
				EPLICompiler.SmapStreamList.add(ps);
				ps.println("SMAP");
				ps.println(new File(e.getKey()).getName());
				ps.println("PLI");
				ps.println("*S PLI");
				ps.println("*F");
				for (Map.Entry<Integer, String> f : EPLICompiler.inputfileList.entrySet()) {
					ps.println("+ " + f.getKey() + " " + new File(f.getValue()).getName());
					ps.println(f.getValue());
				}
				// When no input files are recorded, the source itself is file 0.
				if (EPLICompiler.inputfileList.isEmpty()) {
					ps.println("+ 0 " + name);
					ps.println(path);
				}
				ps.println("*L");
				for (String l : e.getValue())
					ps.println(l);
				ps.println("*B");
				// The same block scope list goes into every Java file of the unit.
				for (String s : scopeArray)
					ps.println(s);
				if (main != null) {
					ps.println("*M");
					ps.println(main);
				}
				ps.println("*E");
			} catch (IOException ex) {
				// A failure on one file is reported as error 8, and the remaining files are still
				// written.
				Error(8, (Token) null, 155, e.getKey() + ".smap");
			}
		}
	}

	/** Starts the source map of class className, compiled from source into the Java directory dir. */
	public static void GenerateSMAP(String className, String source, String dir) {
		smapJavaFile = new File(dir, className + ".java").getPath();
		smapLines.putIfAbsent(smapJavaFile, new ArrayList<String>());
	}

	/** Ends the source maps of the unit. */
	public static void GenerateSMAP() {
		// The streams in the list are already closed; only the list is emptied.
		EPLICompiler.SmapStreamList.clear();
		smapLines.clear();
		smapJavaFile = null;
	}

	/** XFD (extended file descriptions) of the unit's record files: written with the data files, nothing to do at compile time. */
	public static void GenerateXFDs() {
	}

	// ---- the Eclipse result file ----

	/** Opens the result file (file) or writes and closes it (null). */
	public static void EclipseOutput(File file) {
		if (file != null) {
			eclipseFile = file;
			eclipseLines.clear();
			return;
		}
		if (eclipseFile == null)
			return;
		// The file is opened to append, so the results of several units collect in one file: the
		// '<' source line, then its lines.
		try (PrintStream ps = new PrintStream(new FileOutputStream(eclipseFile, true))) {
			if (EPLICompiler.CurrentPath != null)
				ps.println("<" + EPLICompiler.CurrentPath);
			for (String l : eclipseLines)
				ps.println(l);
		} catch (IOException e) {
			// The error is printed directly, not through Error, so it is neither counted nor
			// raises the return code.
			System.err.println(GetMessage(155, 16, eclipseFile.getPath()));
		}
		// Cleared whether or not the write succeeded.
		eclipseLines.clear();
	}

	/** Records a generated Java file of class className, and the class of a MAIN procedure. */
	public static void EclipseOutput(String className, String path) {
		eclipseLines.add(">" + path);
		Symbol sym = className == null ? null : Symbol.Lookup(0, className);
		// The '*' line is written only for a level-0 symbol of that name that has MAIN.
		if (sym != null && sym.getAttributes().hasMain())
			eclipseLines.add("*" + className);
	}

	// ---- listings ----

	/** The name the listing shows for the source being listed. */
	public static void GenerateListingFileName(String path) {
		ListingFileDisp = path;
	}

	public static void GenerateListingHeader(MODES kind) {
		if (ListingStream == null)
			return;
		// Nothing here resets page, so page numbers run on across units.
		page++;
		String title = kind == MODES.XREFLISTING ? "Cross reference" : kind == MODES.ATTRLISTING ? "Attributes"
				: kind == MODES.ERRORLISTING ? "Messages" : "Source";
		ListingStream.printf("%s  %s  %s  %s  Page %d%n%n", EPLIVersion.ProductVersion(), title,
				ListingFileDisp == null ? "" : ListingFileDisp, new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()), page);
	}

	public static void GenerateListingFooter(MODES kind) {
		if (ListingStream == null)
			return;
		// A null kind ends the source listing; it is followed by all messages, ordered by line.
		if (kind == null && listErrors && !lineMessages.isEmpty()) {
			ListingStream.println();
			for (Map.Entry<Integer, List<String>> e : lineMessages.entrySet())
				for (String m : e.getValue())
					ListingStream.printf("%6d  %s%n", e.getKey(), m);
		}
		ListingStream.println();
	}

	public static void GenerateListingStats() {
		if (ListingStream == null)
			return;
		// the source's last line: that of the text's end, which the %LINE directives give (the end after a final newline is on no line)
		int last = sourceLines.length == 0 ? 0 : sourceLineNumbers[sourceLines.length - 1] - (sourceLines[sourceLines.length - 1].isEmpty() ? 1 : 0);
		ListingStream.printf("Statistics: %d source lines; messages: %d I, %d W, %d E, %d S, %d U; %d ms%n",
				last, counts[0], counts[1], counts[2], counts[3], counts[4], System.currentTimeMillis() - startTime);
	}

	/** Source text as MarginsInputStream reads it; len &lt; 0 ends the source. */
	public static void GenerateListing(byte[] buffer, int offset, int len) {
		if (ListingStream == null)
			return;
		if (len < 0) {
			// A last line with no newline is listed when the source ends.
			if (rawLine.length() > 0)
				ListingStream.printf("%6d  %s%n", ListingCodeLineNo++, rawLine);
			rawLine.setLength(0);
			return;
		}
		for (int i = offset; i < offset + len; i++) {
			// Each byte becomes one character (ISO-8859-1). '\r' is dropped, so a CRLF line is
			// listed once.
			char c = (char) (buffer[i] & 0xff);
			if (c == '\n') {
				ListingStream.printf("%6d  %s%n", ListingCodeLineNo++, rawLine);
				rawLine.setLength(0);
			} else if (c != '\r')
				rawLine.append(c);
		}
	}

	/** Prepares the listing of the parsed unit and the PL/I lines copied into the Java output. */
	public static void ReadyListing(boolean source, boolean errors, boolean pliInJava, boolean pliCommentsInJava, CommonTokenStream tokens) {
		listSource = source;
		listErrors = errors;
		ErrorHandler.pliInJava = pliInJava;
		ErrorHandler.pliCommentsInJava = pliCommentsInJava;
		// The limit -1 keeps trailing empty strings, so array index + 1 equals the token line.
		sourceLines = tokens.getTokenSource().getInputStream().toString().split("\r?\n", -1);
		listedUpTo = 0;
		// the source line each line stands for: the lines after a %LINE(n[, file]) count on from n
		sourceLineNumbers = new int[sourceLines.length];
		for (int i = 0, delta = 0; i < sourceLines.length; i++) {
			sourceLineNumbers[i] = i + 1 + delta;
			java.util.regex.Matcher m = LINEDIRECTIVE.matcher(sourceLines[i]);
			if (m.find())
				delta = Integer.parseInt(m.group(1)) - (i + 1) - 1;
		}
	}

	/** The source line that line n of the listed text stands for. */
	public static int SourceLineNumber(int n) {
		// A line outside the text is returned unchanged.
		return n > 0 && n <= sourceLineNumbers.length ? sourceLineNumbers[n - 1] : n;
	}

	public static void GenerateListing(ParserRuleContext ctx) {
		GenerateListing(ctx == null ? null : ctx.getStop());
	}

	public static void GenerateListing(TerminalNode node) {
		GenerateListing(node == null ? null : node.getSymbol());
	}

	/**
	 * Lists the source lines up to that of token (null: to the end): into the listing with their
	 * messages, and as // comments into the Java output when PL/I is shown in the Java.
	 */
	public static void GenerateListing(Token token) {
		// Token lines start at 1, and listedUpTo counts the lines already listed. The upper end is
		// capped at the text's length.
		int upTo = token == null ? sourceLines.length : Math.min(token.getLine(), sourceLines.length);
		while (listedUpTo < upTo) {
			int number = sourceLineNumbers[listedUpTo];
			String line = sourceLines[listedUpTo++];
			if (ListingStream != null && listSource)
				ListingStream.printf("%6d  %s%n", number, line);
			if (ListingStream != null && listSource && lineMessages.containsKey(number))
				for (String m : lineMessages.get(number))
					ListingStream.printf("        %s%n", m);
			if (sink != null && (pliInJava || (pliCommentsInJava && line.contains("/*"))) && !line.trim().isEmpty()) {
				GenerateOutput(String.format("%n// %s", line.replace("\\u", "\\ u")));
				// Counts the line the leading newline starts.
				sinkLines++;
			}
		}
	}

	/** Moves the listing to token (an internal procedure generated out of order), null moves it back. */
	public static void RepositionListing(Token token) {
		if (token != null) {
			savedListedUpTo = listedUpTo;
			// Line - 1, so the token's own line is listed next.
			listedUpTo = Math.max(0, token.getLine() - 1);
		} else if (savedListedUpTo >= 0) {
			// The larger value is kept, so lines listed during the out-of-order part are not
			// listed again.
			listedUpTo = Math.max(listedUpTo, savedListedUpTo);
			savedListedUpTo = -1;
		}
	}
}
