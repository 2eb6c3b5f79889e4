package com.welbenex.epli.pli;

import com.welbenex.epli.Attributes;
import com.welbenex.epli.runtime.Condition;
import com.welbenex.epli.tokens.SourceToken;
import com.welbenex.epli.EPLI;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.EPLITYPES;
import com.welbenex.epli.EPLIVersion;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Symbol;
import com.welbenex.epli.Utils;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import com.welbenex.epli.runtime.BitN;
import java.util.IllegalFormatException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingFormatArgumentException;
import java.util.Stack;
import java.util.regex.Pattern;
import com.welbenex.epli.pli.helpers.ArrayDoSpec;
import com.welbenex.epli.pli.helpers.ExprResult;
import com.welbenex.epli.pli.helpers.OnConditionBlock;
import com.welbenex.epli.pli.helpers.Reference;

import org.antlr.v4.runtime.ParserRuleContext;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.TerminalNode;

/**
 * Visit results are untyped Objects: besides generated text a visit can return a helper object, as
 * generateOnUnitClass relies on an OnConditionBlock coming back from visiting an ON statement's
 * stored context.
 */
public class GenerationA extends PLIBaseVisitor<Object> {
	protected static final int INDENT = 4;

	/**
	 * Matches a whole expression that ends in an all-null get call, e.g. "a.b.get(null,null)"; the
	 * second pattern finds just that ".get(null,null)" tail wherever it occurs in the text.
	 */
	public static final Pattern ARRAYSTARSEARCHPATTERN = Pattern.compile(".*\\.get\\(null(,null)*\\)");
	public static final Pattern ARRAYSTARREPLACEPATTERN = Pattern.compile("\\.get\\(null(,null)*\\)");
	/**
	 * A float or decimal literal whose digits are all zero, e.g. "0.0", "0E0" or "0.00e+5".
	 */
	protected static final Pattern FLOATZEROPATTERN = Pattern.compile("[+-]?(0+\\.?0*|\\.0+)([eE][+-]?\\d+)?[dDfF]?");
	/**
	 * A float or decimal literal as the generator writes it, e.g. "1.5", "2E3" or "-0.25e-2".
	 */
	protected static final Pattern FLOATCONSTANTPATTERN = Pattern.compile("[+-]?(\\d+\\.?\\d*|\\.\\d+)([eE][+-]?\\d+)?[dDfF]?");

	// INHERITS CLASS
	protected static String InheritClass = null;
	/**
	 * Name passed as the last Array constructor argument when a String converts to an Array
	 * target; null is written as an empty name. Being static, its value is seen by every generator
	 * instance.
	 */
	protected static String LHSPLIName = null;
	protected int blockDepth = 0;
  /**
   * generateInternalProcs sets this to 0 while each internal procedure is visited and puts the
   * saved value back afterwards, so depth counting starts over inside the Int class.
   */
  protected int procDepth = 0;

	/**
	 * Kinds of expression text told apart in the numeric-source branch of convertObjFromTo: a
	 * leading quote, true or false, a number with a point, a number without one, or anything else.
	 */
	private enum CONSTANT {
		NONCONST,
		FIXEDCONST,
		FLOATCONST,
		BOOLCONST,
		STRINGCONST
	}

	// Block/Group Handling
	protected int blockNumber = 0;
	/**
	 * Highest block number handed out so far; it only grows, so each enterBlock gets a number not
	 * used before, even after earlier blocks have been left.
	 */
	protected int newBlockNumber = 0;
	protected Stack<Integer> blockNumberStack = new Stack<>();
	
	/**
	 * Saves the current number and switches to a fresh one. Example from zero: enter gives 1,
	 * enter gives 2, leave returns to 1, enter gives 3. Every call must be matched by leaveBlock;
	 * a leaveBlock without one pops an empty Stack, which throws EmptyStackException.
	 */
	protected int enterBlock() {
		blockNumberStack.push(blockNumber);
		blockNumber = ++newBlockNumber;
		return blockNumber;
	}
	
	protected int leaveBlock() {
		blockNumber = blockNumberStack.pop();
		return blockNumber;
	}

	/**
	 * One shared final instance of primitive BIT(1) attributes.
	 */
	public final Attributes compareToAttr = new Attributes().addAttribute("BIT(1)").setPrimitive();

	protected String outputDirectory = null;
	protected String packageDirectory = null;
	protected String currentProcedureName; // Java name (!!!) of current procedure name
	protected Stack<Symbol> procedureSymbolStack = new Stack<>();
	protected String currentClass; // Java name (!!!) of current procedure class name
	/**
	 * Holds a single saved name: generateClassFile(name, typ) fills it and generateClassFile(null,
	 * null) restores currentClass from it and sets it back to null.
	 */
	protected String pushedClass; // save area while doing label generation
    /**
     * Current indentation in columns. generate() inserts this many spaces after each newline,
     * raises it by four at '{' and lowers it at '}'.
     */
    protected int indent = 0;
	protected int doBlock = 1;
	protected List<ParserRuleContext> privateMethods = new LinkedList<ParserRuleContext>();

	public Attributes targetType = null;

	/**
	 * Prebuilt attribute sets for a FIXED BIN(31) Integer, a zero-length VARYING character String
	 * and a generic Group value, shared by all generators.
	 */
	protected static final Attributes FIXEDBIN31 = new Attributes().addAttribute("FIXED").addAttribute("BIN(31)").setJavaType("Integer");
	protected static final Attributes CHARVAR = new Attributes().addAttribute("CHAR(0)").addAttribute("VARYING").setJavaType("String");
	protected static final Attributes GROUP = new Attributes().addAttribute("GENERICVARIABLE").setJavaType("Group");

	/**
	 * ON units known for the blocks being generated: generateOnUnitClass adds each one,
	 * generateErrorCatch reads the current block's entries, and generateOnBlockEnd removes them
	 * once their revert calls are written.
	 */
	public LinkedList<OnConditionBlock> onConditionBlocks = new LinkedList<OnConditionBlock>();
	protected boolean putGetDataLabels; // Are we emitting GET/PUT DATA labels?

	/**
	 * One entry per nesting level; the constructor seeds it with FALSE so the outermost level
	 * already has an entry to read.
	 */
	protected Stack<Boolean> insideIfThenElseBlock = null;

	/**
	 * Output line on which the current statement's first code character was written, or 0 before
	 * any; generate() sets it once per statement and statementEnd resets it.
	 */
	private int statementOutputLineStart = 0;
	/**
	 * Number of output lines the current statement spans, counted up at each newline generate()
	 * writes and reset to 1 by statementEnd.
	 */
	private int statementOutputLineCount = 1;



	/**
	 * Unlike ExprResult.isConstant, this accepts Boolean, BigDecimal, BitN and strings starting
	 * with a digit, but not Long, Short, Byte or Float.
	 */
	static protected boolean isConstant(Object rhs) {
		// Worked cases: Integer 5, Boolean true and any BitN are constants. For a String only the
		// first character is tested, so "7+i" counts while "-1", "x" and the empty string do not.
		if ((rhs instanceof Integer) || (rhs instanceof Double) || (rhs instanceof Boolean) || (rhs instanceof BigDecimal) || (rhs instanceof BitN)) return true;
		else if (rhs instanceof String) {
			if (((String)rhs).length() > 0) {
				char ch = ((String)rhs).charAt(0);
				if (ch == '\'' || ch == '"' || (ch >= '0' && ch <= '9')) return true;
			}
		}
		return false;
	}
	public GenerationA() {
		// InheritClass is static, so the mode in force when the latest generator is built decides
		// the base class of every nested group class written afterwards: Group in DT mode with the
		// JAVA submode, Variable otherwise.
		InheritClass = (EPLICompiler.is(EPLICompiler.MODES.DT, EPLICompiler.SUBMODES.JAVA) ? "Group" : "Variable");
		// Clears any pending swallowed newline left in the static ErrorHandler flag before this
		// generator writes anything.
		ErrorHandler.SkipNextNl = false;
		insideIfThenElseBlock = new Stack<Boolean>();
		insideIfThenElseBlock.push(Boolean.FALSE);
	}
	protected String genAnnotations(Symbol sym, boolean inline) {
		StringBuilder ret = new StringBuilder();
		Attributes attr = sym.getAttributes();
		// The format runs here, so %n is already a line separator when generate() formats the
		// returned text a second time.
		if (attr.isCharacter()) ret.append(String.format(inline ? "@CHAR(%1$d) " : "%n@CHAR(%1$d)\b", attr.getDigits()));
		else if (attr.isBit()) ret.append(String.format(inline ? "@BIT(%1$d) " : "%n@BIT(%1$d)\b", attr.getDigits()));
		else if (attr.isPicture()) ret.append(String.format(inline ? "@PIC(\"%1$s\") " : "%n@PIC(\"%1$s\")\b", attr.getPicture()));
		else if (attr.isDecimal()) ret.append(String.format(inline ? "@DECIMAL(precision=%1$d,scale=%2$d) " : "%n@DECIMAL(precision=%1$d,scale=%2$d)\b", attr.getDigits(), attr.getScaling()));
		if (sym.isMember() && sym.getRelativeOffset() > 0) ret.append(String.format(inline ? "@OFF(%1$s) " : "%n@OFF(%1$s)\b", sym.getRelativeOffset()));
		if (attr.isVarying()) {
			ret.append(" ");
			ret.append(String.format(inline ? " @VARY " : " @VARY "));
		}
		return ret.toString();
	}
	/**
	 * Writes nothing in this class; the closing side of an ON-unit block is generateOnBlockEnd.
	 */
	protected void generateOnBlockStart(OnConditionBlock existingConditionBlock, ParserRuleContext stmtCtx) {
	}
	/**
	 * Only blocks whose attributes carry ONUNITBLOCK get closing text: the ERROR catch unless
	 * ERRORCATCH is set, then a finally that reverts each ON unit registered for this block. The
	 * emitted braces close a try that the generated block must already have opened.
	 */
	protected void generateOnBlockEnd(OnConditionBlock existingConditionBlock, ParserRuleContext stmtCtx) {
		if (Symbol.CurrentBlock().getAttributes().getMisc("ONUNITBLOCK") != null) {
			// the block's dispatch loop holds the catch when a GOTO out of an ERROR unit goes back into it
			if (Symbol.CurrentBlock().getAttributes().getMisc("ERRORCATCH") == null)
				generateErrorCatch();
			generate("%n} finally {");
			// Entries of this block are removed as their revert lines are written; the Iterator
			// lets the list shrink during the walk without a ConcurrentModificationException.
			Iterator<OnConditionBlock> iter = onConditionBlocks.iterator();
			while (iter.hasNext()) {
				OnConditionBlock lookingAt = iter.next();
				if (lookingAt.blockSymbol == Symbol.CurrentBlock()) {
					// A SYSTEM unit's instance is declared as null and set only when its ON
					// statement runs, so its revert is guarded; the other units are constructed
					// where they are declared.
					generate(lookingAt.system ? "%nif (%1$s != null) %1$s.revertStatement();" : "%n%1$s.revertStatement();", lookingAt.instanceName);
					iter.remove();
				}
			}
			generate("%n} // of ON unit block");
		}
	}
	/** The catch of the current block's ERROR units. */
	protected void generateErrorCatch() {
			// The first non-SYSTEM ERROR unit of the current block opens the catch and names its
			// variable after its own condition number, e.g. unit 3 gives "} catch (Throwable
			// _condition3) {"; each further ERROR unit adds its handler call inside the same
			// catch.
			boolean generatedCatchAlready = false;
			int catchNo = 0;
			Iterator<OnConditionBlock> iter = onConditionBlocks.iterator();
			while (iter.hasNext()) {
				OnConditionBlock lookingAt = iter.next();
				if (lookingAt.blockSymbol == Symbol.CurrentBlock() && lookingAt.conditionName.equals("ERROR") && !lookingAt.system) {
					if (!generatedCatchAlready) {
						generate("%n} catch (Throwable _condition%1$s) {", lookingAt.conditionNo);
						generatedCatchAlready = true;
						catchNo = lookingAt.conditionNo;
					}
					// SNAP units print the condition's name or message and a stack trace to
					// System.err before their handler is called; JAVADOC mode also puts a doc
					// comment above that code.
					if (lookingAt.snap) {
						if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
							generate("%n");
							generate("%n/**%n * %1$s%n */", "ON "+lookingAt.conditionName+" SNAP");
						}
						generate("%nif (_condition%1$d instanceof Condition) {%nSystem.err.println(\"EPLI ON CONDITION \" + ((Condition)_condition%1$d).onName() + \"RAISED\");%n} else {%nSystem.err.println(\"EPLI ON CONDITION ERROR RAISED: \"+_condition%1$d.getMessage());%n}%nSystem.err.println(\"SNAP Traceback:\");%n_condition%1$d.printStackTrace(System.err);", lookingAt.conditionNo);
					}
					// Condition.valueOf turns the caught Throwable into the Condition argument
					// that the unit's handler takes.
					generate("%n%1$s.handler(Condition.valueOf(%2$s));", lookingAt.instanceName, "_condition"+lookingAt.conditionNo);
				}
			}
			// a procedure with RETURNS has no value to return once its ERROR units are done: the condition goes on
			if (generatedCatchAlready && Symbol.CurrentBlock().getAttributes().hasReturns())
				generate("%nthrow Condition.valueOf(_condition%1$d);", catchNo);
	}






    /**
     * With a name, starts a new .java file for that class and makes it the output; with a null
     * name, ends the current one. Calls must pair: the close pops the sink the open pushed and
     * restores the class saved in pushedClass. Path example: outputDirectory "gen",
     * packageDirectory "a/b" and class "Pay" give gen/a/b/Pay.java, and an empty packageDirectory
     * gives gen/Pay.java.
     */
    protected void generateClassFile(String name, String typ) {
        if (name != null) {
            pushedClass = currentClass;
            currentClass = name;
            // The compiler-wide CurrentClass is kept equal to currentClass on both the open and
            // the close path.
            EPLICompiler.CurrentClass = name;
            String intermediateJavaSource = this.outputDirectory + File.separator + (this.packageDirectory.isEmpty() ? "" : this.packageDirectory + File.separator) + currentClass + ".java";
            // Source-map output is started only for typ "Class" and only when source maps are
            // requested.
            if ("Class".equals(typ) && EPLICompiler.GenerateSMAP)
                ErrorHandler.GenerateSMAP(currentClass, EPLICompiler.CurrentName, this.outputDirectory + File.separator + (this.packageDirectory.isEmpty() ? "" : this.packageDirectory));

            try {
                File outFile = new File(intermediateJavaSource);
                // Creates missing package directories; a null parent means the path has no
                // directory part to create.
                if (outFile.getParentFile() != null)
                    outFile.getParentFile().mkdirs();

                // The stream becomes the output for generate() through ErrorHandler.SinkPush until
                // the matching close calls SinkPop; the path is also reported to
                // ErrorHandler.JavaFiles.
                PrintStream ps = new PrintStream(new FileOutputStream(outFile));
                ErrorHandler.SinkPush(ps);
                ErrorHandler.JavaFiles(intermediateJavaSource);
            } catch (FileNotFoundException e) {
                ErrorHandler.Error(16, null, 303, intermediateJavaSource);
                throw new Condition(Condition.CONDITION.ERROR, "Can't create output file '" + intermediateJavaSource + "'");
            }
            ErrorHandler.EclipseOutput(currentClass, intermediateJavaSource);
            // The compile time, with its time zone, goes into the class header comment.
            String compiledOn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz").format(EPLICompiler.CompileDateTime);
            String classPrologTemplate;
            if (EPLICompiler.is(EPLICompiler.MODES.DT, EPLICompiler.SUBMODES.JAVA)) {
                if ("Group".equals(typ))
                    classPrologTemplate = "package %1$s;%nimport com.welbenex.epli.runtime.*;%n/*%n * %2$s%n * generated by %3$s%n * transpiled  %4$s%n * from source %5$s with command%n *     epli %7$s%n */%n%n /**%n  * %8$s %6$s%n  */%npublic class %6$s extends Group {";
                else if ("Variable".equals(typ))
                    classPrologTemplate = "package %1$s;%nimport com.welbenex.epli.runtime.*;%n/*%n * %2$s%n * generated by %3$s%n * transpiled  %4$s%n * from source %5$s with command%n *     epli %7$s%n */%n%n /**%n  * %8$s %6$s%n  */%n@SuppressWarnings(\"unchecked\")%npublic class %6$s {";
                else if (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION))
                    classPrologTemplate = "package %1$s;%nimport com.welbenex.epli.runtime.*;%n/*%n * %2$s%n * generated by %3$s%n * transpiled  %4$s%n * from source %5$s with command%n *     epli %7$s%n */%n%n /**%n  * %8$s %6$s%n  */%n@SuppressWarnings(\"unchecked\")%npublic class %6$s implements com.welbenex.etp.transaction.link.Linkable {";
                else
                    classPrologTemplate = "package %1$s;%nimport com.welbenex.epli.runtime.*;%n/*%n * %2$s%n * generated by %3$s%n * transpiled  %4$s%n * from source %5$s with command%n *     epli %7$s%n */%n%n /**%n  * %8$s %6$s%n  */%n@SuppressWarnings(\"unchecked\")%npublic class %6$s {";
            } else {
                classPrologTemplate = "package %1$s;%nimport com.welbenex.epli.runtime.*;%nimport com.welbenex.ecs.exec.*;%nimport com.welbenex.ecs.api.ICallTarget;%n/*%n * %2$s%n * generated by %3$s%n * transpiled  %4$s%n * from source %5$s with command%n *     epli %7$s%n */%npublic class %6$s extends CobolBase implements ICobolProgram, ICallTarget {";
            }
            // Percent signs in the command arguments are doubled so they are not read as format
            // specifiers when this text is formatted; splitOnCol72 wraps the arguments over
            // comment lines with escaped line ends.
            String prolog = CodeBlock.Format(classPrologTemplate, EPLICompiler.CurrentPackageName, EPLICompiler.CopyRight, EPLIVersion.ProductVersion(), compiledOn, EPLICompiler.CurrentPath, currentClass, splitOnCol72(EPLICompiler.Args.replace("%", "%%"), true), typ);
            // An empty package name leaves "package ;" and a line separator at the start of the
            // prolog, and that line is deleted.
            if (EPLICompiler.CurrentPackageName.isEmpty())
                prolog = prolog.replace("package ;" + System.lineSeparator(), "");
            generate(prolog);
            // TRANSACTION mode adds the transaction environment fields right after the class's
            // opening brace; _transenv has no initializer and the others start as null.
            if (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)) {
                generate("%n" +
                        "private com.welbenex.etp.transaction.api.TransactionEnvironment _transenv;%n" +
                        "private com.welbenex.etp.transaction.api.ProgramControl _programControl=null;%n" +
                        "com.welbenex.etp.transaction.api.ExecuteInterfaceProgram _executeInterfaceProgram=null;%n" +
                        "private com.welbenex.etp.transaction.api.Journal _journal=null;%n" +
                        "private com.welbenex.etp.transaction.api.Recovery _recovery=null;%n" +
                        "private com.welbenex.etp.transaction.api.BasicMappingSupport _basicMappingSupport=null;%n" +
                        "private com.welbenex.etp.transaction.api.DateTime _dateTime=null;%n" +
                        "private com.welbenex.etp.transaction.api.TemporaryStorageControl _temporaryStorageControl=null;%n" +
                        "private com.welbenex.etp.transaction.api.BuiltInFunction _builtInFunction=null;%n" +
                        "private com.welbenex.ecs.exec.Context _context=null;%n" +
                        "private ETPContext _etpcontext = null;%n" +
                        "private Dfheiblk __dfheiblk = null;%n" +
                        "private Pointer<Dfheiblk> _dfheiblk = null;" +
                        "");
            }
        } else {
            // Closing path: output stops going to the file first, then the file's path is added to
            // EPLICompiler.JavaFiles only when GetRC() is at most 4.
            ErrorHandler.SinkPop();
            if (EPLICompiler.GetRC() <= 4) {
                // The path is rebuilt from currentClass, which still names the class being closed
                // at this point.
                String intermediateJavaSource = this.outputDirectory + File.separator + (this.packageDirectory.isEmpty() ? "" : this.packageDirectory + File.separator) + currentClass + ".java";
                EPLICompiler.JavaFiles.add(intermediateJavaSource);
            }
            // Restores the class that was current before the open and empties the save slot.
            EPLICompiler.CurrentClass = currentClass = pushedClass;
            pushedClass = null;
        }
    }

    /**
     * Copies args, replacing a space or colon with a line break when the word after it would pass
     * column 72. A break writes NL: a newline (after a backslash when escape is set), indent
     * spaces and the comment continuation " *     "; a colon is kept at the start of the new line,
     * a space is dropped. Example with indent 0: at lineoff 70 a space followed by a five-letter
     * word gives 70 + 6 = 76 > 72, so the line breaks and lineoff restarts at 7.
     */
    private String splitOnCol72(String args, boolean escape) {
        int COLUMN = 72;
        String NL;
        if (escape)
            NL = String.format("\\%n%" + (indent > 0 ? Integer.valueOf(indent) : "") + "s *     ", "");
        else
            NL = String.format("%n%" + (indent > 0 ? Integer.valueOf(indent) : "") + "s *     ", "");
        StringBuilder ret = new StringBuilder();
        int argoff;

        int nextspace;
        int nextcolon;
        int lookahead;
        int argstart = 0;

        char ch;
        int linestart = indent;
        int lineoff = linestart;

        for (argoff = argstart; argoff < args.length(); argoff++) {
            ch = args.charAt(argoff);
            switch (ch) {
                case ' ':
                case ':':
                    nextspace = args.indexOf(' ', argoff + 1);
                    nextcolon = args.indexOf(':', argoff + 1);
                    // no further separator: the next word runs to the end of args
                    if (nextspace < 0)
                        nextspace = args.length();
                    if (nextcolon < 0)
                        nextcolon = args.length();
                    // The word after this separator ends at the nearer of the next space or the
                    // next colon.
                    lookahead = (nextspace < nextcolon ? nextspace : nextcolon);
                    if ((lineoff + (lookahead - argoff)) > COLUMN) {
                        ret.append(NL);
                        if (ch == ':')
                            ret.append(ch);
                        linestart = linestart + lineoff;
                        // Seven is the width of the " *     " continuation that NL writes after
                        // the indentation.
                        lineoff = indent + 7;
                    } else {
                        ret.append(ch);
                        lineoff++;
                    }
                    break;
                default:
                    ret.append(ch);
                    lineoff++;
            }
        }
        return ret.toString();
    }

    /**
     * Raises indentation by one step of four columns.
     */
    protected void indent() {
        this.indent += 4;
    }

    /**
     * Lowers indentation by four only when at least four remain, so indent() and undent() alone
     * cannot take it below zero.
     */
    protected void undent() {
        if (this.indent >= 4)
            this.indent -= 4;
    }

    /**
     * Lexical state of the generated text, kept between generate() calls because one comment or
     * statement can span several calls; it decides when a '/' opens or closes a comment and when
     * the first code of a statement is seen.
     */
    private enum GENSTATES {INSPACE,INBLOCKCOMMENT,INLINECOMMENT,INSTRING,INCODE}
    private GENSTATES currentGenState = GENSTATES.INSPACE;
    /**
     * Formats block with replacements, adjusts it and writes it out. Label lines ending in ':' are
     * set one step left, a backspace suppresses the next newline, each newline is followed by the
     * current indentation (one step less before a '}'), braces adjust the indentation, and the
     * first code character after whitespace records the statement's output start line for the
     * source map. Empty input is ignored.
     */
    public void generate(String block, Object... replacements) {
        if (block.isEmpty())
            return; // Don't mess with zero length strings.
        StringBuilder ret = null;
        // A format error is reported with severity 16 and message 602, its stack trace printed,
        // and the whole fragment is dropped.
        try { ret = new StringBuilder(String.format(block, replacements)); }
        catch (java.util.MissingFormatArgumentException e) { ErrorHandler.Error(16, null, 602, "MissingFormatArgumentException: " + e.getMessage()); e.printStackTrace(); return; }
        catch (java.util.IllegalFormatException f) { ErrorHandler.Error(16, null, 602, "IllegalFormatException: " + f.getMessage()); f.printStackTrace(); return; }
        // A fragment ending in ':' with no "//" is a label: indentation drops one step before the
        // text is laid out and rises again after it, so only the label line sits to the left.
        // Example: at indent 8, "%nL1:" is written after 4 spaces, and the next line gets 8 again.
        if (ret.length() > 0 && ret.charAt(ret.length()-1) == ':')
            if (!ret.toString().contains("//"))
                undent();
        int in;
        // Local copy of the output line number, advanced here per newline so the statement start
        // recorded below is right within this fragment.
        int currentOutputLineNumber = ErrorHandler.getOutputLineNumber();
        loop:
        for (int p = 0; p < ret.length(); p++) {
            switch (ret.charAt(p)) {
                case '\b': // BackSpace
                    // SkipNextNl is static in ErrorHandler, so the newline it swallows can be the
                    // first one of a later generate() call, as genAnnotations relies on.
                    ErrorHandler.SkipNextNl = true;
                    ret.replace(p, p+1, " ");
                    break;
                case '\n': // Line Feed, Newline
                    if (currentGenState == GENSTATES.INLINECOMMENT)
                        currentGenState = GENSTATES.INSPACE;
                    // The suppressed newline is deleted; when the platform separator is a carriage
                    // return plus line feed, the carriage return before it goes too.
                    if (ErrorHandler.SkipNextNl) {
                        ErrorHandler.SkipNextNl = false;
                        if (System.lineSeparator().equals("\n"))
                            ret.replace(p, p+1, "");
                        else
                            ret.replace(p-1, p+1, "");
                    } else {
                        // Counts the line for this fragment, for the current statement and in
                        // ErrorHandler's running total of Java output lines.
                        currentOutputLineNumber++;
                        statementOutputLineCount++;
                        ErrorHandler.incrementJavaOutputLines();
                        // Inserts indentation after the newline, one step less when the next line
                        // begins with '}', and moves past the inserted spaces so they are not
                        // scanned again.
                        if (indent > 0) {
                            in = indent;
                            if (p + 1 < ret.length())
                                if (ret.charAt(p + 1) == '}')
                                    in -= 4;
                            if (in > 0)
                                ret.insert(p + 1, String.format("%1$-" + in + "s", ""));
                            p += in;
                        }
                        // Records that the output now ends in a newline; any visible character
                        // below clears the flag.
                        ErrorHandler.JavaLastWasNL = true;
                    }
                    continue loop;
                // Braces adjust indentation whatever the scanning state is.
                case '{':
                    indent();
                    ErrorHandler.JavaLastWasNL = false;
                    break;
                case '}':
                    undent();
                    ErrorHandler.JavaLastWasNL = false;
                    break;
                case '"':
                    // An unescaped double quote outside a comment ends the string state; a quote
                    // at the first position of a fragment is not examined.
                    if (currentGenState != GENSTATES.INBLOCKCOMMENT && currentGenState != GENSTATES.INLINECOMMENT && p > 0) {
                        if (ret.charAt(p - 1) != '\\') {
                            if (currentGenState == GENSTATES.INSTRING)
                                currentGenState = GENSTATES.INSPACE;
                        }
                    }
                    break;
                case '/':
                    switch (currentGenState) {
                        // Inside a block comment, a '/' preceded by '*' returns to the whitespace
                        // state.
                        case INBLOCKCOMMENT:
                            if (p > 0) {
                                if (ret.charAt(p - 1) == '*') {
                                    currentGenState = GENSTATES.INSPACE;
                                }
                            }
                            break;
                        case INSPACE:
                        case INCODE:
                            if (p > 0) {
                                if (ret.charAt(p - 1) == '/') {
                                    currentGenState = GENSTATES.INLINECOMMENT;
                                    break;
                                }
                            }
                            if (p + 1 < ret.length()) {
                                if (ret.charAt(p + 1) == '*') {
                                    currentGenState = GENSTATES.INBLOCKCOMMENT;
                                }
                            }
                            break;
                    }
                    break;
                case '\t': // Tab, HorTab
                case ' ': // Space
                    break;
                // Any other visible character: when no statement start is recorded yet and the
                // scanner is in whitespace state, this output line becomes the statement's start
                // and its line count restarts at 1.
                default:
                    ErrorHandler.JavaLastWasNL = false;
                    if (statementOutputLineStart == 0) {
                        switch (currentGenState) {
                            case INSPACE:
                                currentGenState = GENSTATES.INCODE;
                                statementOutputLineStart = currentOutputLineNumber;
                                statementOutputLineCount = 1;
                                break;
                            default:
                                break;
                        }
                    }
            }
        }
        // Second half of the label handling: indentation goes back up after the label line is
        // written.
        if (ret.length() > 0) {
            if (ret.charAt(ret.length() - 1) == ':') {
                if (!ret.toString().contains("//"))
                    indent();
            }
        }
        // The finished fragment is passed to ErrorHandler.GenerateOutput.
        ErrorHandler.GenerateOutput(ret.toString());
    }

    /**
     * Closes a statement: with source maps on, it records the mapping from the PL/I statement to
     * the output lines written for it, then resets the statement start and count for the next
     * statement. A null tokenStart only resets them.
     */
    protected void statementEnd(Token tokenStart, Token tokenEnd, int scope) {
        if (tokenStart == null) { // just reset if tokenstart is null
            statementOutputLineStart = 0;
            statementOutputLineCount = 1;
            return;
        }
        if (EPLICompiler.GenerateSMAP) {
            int pliLine, characterPosition, characterPositionTo, fileNum;
            // With preprocessor tokens, the start token is traced back to its original source
            // token, whose own line, start and stop index and file id are used; tokenEnd is not
            // read on this path.
            if (EPLICompiler.hasPreProcTokens()) {
                SourceToken startToken = EPLICompiler.getOriginalToken(tokenStart);
                pliLine = startToken.getTokenLine();
                characterPosition = startToken.getTokenStartIndex();
                characterPositionTo = startToken.getTokenStopIndex();
                fileNum = startToken.getFileid();
            } else {
                // Without them, the range runs from tokenStart's start to tokenEnd's stop index,
                // in the current file.
                pliLine = tokenStart.getLine();
                characterPosition = tokenStart.getStartIndex();
                characterPositionTo = tokenEnd.getStopIndex();
                fileNum = EPLICompiler.fileID;
            }
            // The Java output line and line count come from ErrorHandler; scope is passed through
            // as given.
            ErrorHandler.GenerateSMAP(fileNum, pliLine, characterPosition, characterPositionTo, ErrorHandler.getSMAPJavaOutputLineNumber(), ErrorHandler.getSMAPJavaOutputLineCount(), 0, scope);
        }
        statementOutputLineStart = 0;
        statementOutputLineCount = 1;
    }
    /**
     * Builds the argument list for PLIFile.New: the file's ordinal value in quotes and its file
     * attributes, then title and environment if any of title, environment, line size or page size
     * is set, then line size and page size if either of those is. Missing values are written as
     * null, or 0 for the sizes. Example: only a TITLE of 'DD1' gives the ordinal value and
     * attributes followed by "DD1", null.
     */
    private String fileInit(Symbol fsym) {
        Attributes fileAttributes = fsym.getAttributes();
        String lineSize = fileAttributes.getMisc("LINESIZE");
        String pageSize = fileAttributes.getMisc("PAGESIZE");
        String title = fileAttributes.getMisc("TITLE");
        String env = fileAttributes.getMisc("ENVIRONMENT");
        StringBuilder fileInit = new StringBuilder();
        fileInit.append("\"");
        fileInit.append(fsym.ordinalValue());
        fileInit.append("\", ");
        fileInit.append(fileAttributes.toPLIFileAttrs());
        if (title != null || env != null || lineSize != null || pageSize != null) {
            if (title == null)
                title = "null";
            else
                title = title.replace('\'', '"');
            if (env == null)
                env = "null";
            else
                env = "\"" + env + "\"";
            fileInit.append(", ");
            fileInit.append(title);
            fileInit.append(", ");
            fileInit.append(env);
            if (lineSize != null || pageSize != null) {
                if (lineSize == null)
                    lineSize = "0";
                if (pageSize == null)
                    pageSize = "0";
                fileInit.append(", ");
                fileInit.append(lineSize);
                fileInit.append(", ");
                fileInit.append(pageSize);
            }
        }
        return fileInit.toString();
    }



    /**
     * Generate variables, and groups, bottom-up
     * @param blockSym the block whose declarations are generated
     * @param request the generation stage being requested
     */
    protected void generateVariables(Symbol blockSym, int request) {
        // Requests: 0 looks for external top-level groups and variables and switches to 1 to
        // generate them; 1 and -1 external ones; 2 and -2 statics, ordinals, files and used
        // external entries; 3 and -3 groups and group parameters; 4 and 5 (and -4, -5) automatics
        // without and with a qualifier; 6 and -6 ON-unit classes and instances. The recursions
        // into a group's members pass the negative value, which loosens the storage-class filters.
        // Any other value fails the assertion.
        if (blockSym == null)
            return;
        Attributes attr = blockSym.getAttributes();
        if (attr.isBuiltin())
            return;

        List<Symbol> vars = null;
        // Request 4 on an automatic group or variable generates that symbol itself rather than its
        // children.
        if (request == 4 && (blockSym.isGroup() || attr.isVariable()) && attr.isAutomatic() ) {
            // Process block symbol itself
            vars = new ArrayList<Symbol>();
            vars.add(blockSym);
        } else {
            // Process definitions inside block symbol
            vars = blockSym.getChildren();
        }
        if (vars == null)
            return;

        for (Symbol aVariable : vars) {
            attr = aVariable.getAttributes();
            if (attr.isBuiltin())
                continue;
            switch (request) {
                // BEGIN blocks are entered so that their ON units are declared at this level too.
                case -6:
                case 6: // ON-unit instances
                    if (attr.isBeginBlock()) {
                        generateVariables(aVariable, request);
                        continue;
                    }
                    // The constructor's subject is the file reference if present, otherwise the
                    // condition reference, otherwise null.
                    // A unit is made once: its class clears the value.
                    if (attr.isUnspecified() && attr.getMisc("ONUNIT") != null && attr.getValue() != null) {
                        // The class is built here first; it replaces basedOn with the
                        // OnConditionBlock that the cast below reads.
                        generateOnUnitClass(aVariable, attr);
                        OnConditionBlock conditionBlock = (OnConditionBlock) attr.getBasedOn();
                        // ON ... SYSTEM: its ON statement sets the unit Condition.OnSystem gives
                        if (conditionBlock.system) {
                            generate("%nOnUnit %1$s = null;", conditionBlock.instanceName);
                        } else if (conditionBlock.fileReference != null) {
                            generate("%n%1$s %2$s = new %1$s(Condition.CONDITION.%3$s, %4$s);",
                                    conditionBlock.className, conditionBlock.instanceName, conditionBlock.conditionName,
                                    conditionBlock.fileReference != null ? conditionBlock.fileReference.referencedName() : "null");
                        } else if (conditionBlock.conditionReference != null) {
                            generate("%n%1$s %2$s = new %1$s(Condition.CONDITION.%3$s, %4$s);",
                                    conditionBlock.className, conditionBlock.instanceName, conditionBlock.conditionName,
                                    conditionBlock.conditionReference != null ? conditionBlock.conditionReference.referencedName() : "null");
                        } else {
                            generate("%n%1$s %2$s = new %1$s(Condition.CONDITION.%3$s, %4$s);",
                                    conditionBlock.className, conditionBlock.instanceName, conditionBlock.conditionName, "null");
                        }
                        aVariable.setGenerated();
                        attr.mark();
                    }
                    continue;

                case -5:
                case -4:
                case 4:
                case 5: // Automatics, with and without a qualifier
                {
                    // Requests 4 and -4 take only symbols without a qualifier, 5 and -5 only those
                    // with one: request 4 with a qualifier gives true == true and skips it. The
                    // qualifier is cleared while the declaration is written and set back after the
                    // if-chain.
                    String saveQualifier = aVariable.getQualifier();
                    if( (request == 4 || request == -4) == (saveQualifier != null) )
                        continue;
                    if( saveQualifier != null )
                        aVariable.setQualifier(null);
                    // Externals are skipped; at negative requests every other member qualifies,
                    // otherwise only automatics, i.e. not STATIC and not BASED unless the BASED
                    // item is a handle pointer. STATIC and based ones are handled by request 2.
                    if (!attr.isExternal() && (request < 0 || !attr.isStatic() && (!attr.isBased() || attr.isHandlePointer()))) {
                        if (aVariable.endToken() != null) {
                            ErrorHandler.GenerateListing(aVariable.endToken());
                        }
                        if( attr.isBeginBlock()){
                            generateVariables(aVariable, request);
                        }
                        else
                        if( attr.isParameter() && attr.isGroup() ){
                            // A BYVALUE or INONLY group parameter that may be modified is replaced
                            // by a copy made with its class's copy constructor (the alias's class
                            // when aliased), so changes stay local; other group parameters are
                            // only marked.
                            if ((attr.isByValue() || attr.isInOnly()) && attr.mightBeModified() ) {
                                generate("%n%1$s = new %2$s(%3$s);", aVariable.declaredName(),
                                        aVariable.hasAlias()? aVariable.getAlias().className():aVariable.className(),
                                        aVariable.declaredName());
                            }
                            aVariable.setGenerated();
                            attr.mark();
                        } else {
                            // A symbol already declared on an earlier pass is not declared again.
                            if (aVariable.isGenerated())
                                continue;
                            // Non-LIKE groups get a nested class whose members come from request
                            // -4, followed by the field holding it.
                            if (attr.isGroup() ) {
                                if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) )
                                    generate("%n/**%n * %1$s%n */", "Group "+aVariable.pliName());
                                if (aVariable.getLike() == null) { // LIKE uses the liked structure's class
                                    generate("%nclass %1$s extends %2$s {", aVariable.className(), InheritClass);
                                    generateVariables(aVariable, -4);
                                    generateGroupMethods(aVariable);
                                    generate("%n} // of %1$s", aVariable.className());
                                }
                                // Arrays of groups get the full Array type unless BASED without a
                                // handle pointer: CONTROLLED ones are created empty, the others
                                // from CodeBlock.InitialValue with the PL/I name.
                                if (attr.isArray()) {
                                    if (!attr.isBased() || attr.isHandlePointer()) {
                                        if (attr.isControlled()) {
                                            generate(genAnnotations(aVariable,false));
                                            // A member is declared without an initializer because
                                            // the enclosing group's default constructor, written
                                            // by generateGroupMethods, assigns each child its
                                            // initial value.
                                            if( aVariable.isMember() )
                                                generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                            else
                                                generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                        } else {
                                            generate(genAnnotations(aVariable,false));
                                            if( aVariable.isMember() )
                                                generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                            else
                                                generate("%n%1$s %2$s = %3$s;",
                                                        attr.getFullType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                        }
                                        aVariable.setGenerated();
                                        attr.mark();
                                    }
                                } else if (!attr.isBased() || attr.isHandlePointer()) {
                                    // Scalar groups: CONTROLLED ones are created empty, wrapped or
                                    // handle-pointer ones from their initial value, the rest as a
                                    // new instance of their class.
                                    if (attr.isControlled()) {
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                        else
                                            generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                        aVariable.setGenerated();
                                        attr.mark();
                                    } else if (attr.isWrappered() || attr.isHandlePointer()) {
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                        else {
                                            String init = CodeBlock.InitialValue(attr, false);
                                            generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                                        }
                                        aVariable.setGenerated();
                                        attr.mark();
                                    } else {
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%n%1$s %2$s;", aVariable.className(), aVariable.declaredName());
                                        else
                                            generate("%n%1$s %2$s = new %1$s();", aVariable.className(), aVariable.declaredName());
                                        aVariable.setGenerated();
                                        attr.mark();
                                    }
                                }
                            } else if (attr.isOrdinalVariable() && !attr.isParameter()) {
                                if (attr.isBased() && !attr.isHandlePointer())
                                    continue;
                                String init;
                                if (attr.isControlled()) {
                                    init = "new " + attr.getFullType() + "()";
                                } else {
                                    init = attr.getInitial(0);
                                }
                                if (init == null) {
                                    Symbol ordVal = Symbol.Lookup(attr.getMisc("ORDINAL"));
                                    if (ordVal != null && ordVal.getChildren() != null && !ordVal.getChildren().isEmpty()) {
                                        init = ordVal.getChildren().get(0).ordinalName();
                                    } else {
                                        EPLI.Assert(false);
                                    }
                                }
                                generate(genAnnotations(aVariable,false));
                                if( aVariable.isMember() )
                                    generate("%n%1$s %2$s;", attr.getJavaType(), aVariable.declaredName());
                                else
                                    generate("%n%1$s %2$s = %3$s;", attr.isControlled() ? attr.getFullType() : attr.getJavaType(), aVariable.declaredName(), init);
                                aVariable.setGenerated();
                                attr.mark();
                            } else if (attr.isFile() && !attr.isParameter()) {
                                generate(genAnnotations(aVariable,false));
                                if( aVariable.isMember() )
                                    generate("%n%1$s %2$s;", "IPLIFile", aVariable.declaredName());
                                else
                                    generate("%n%1$s %2$s = %3$s(%4$s);", "IPLIFile", aVariable.declaredName(), "PLIFile.New", fileInit(aVariable));
                                aVariable.setGenerated();
                                attr.mark();
                            } else if (attr.isVariable() && !attr.isParameter()) {
                                if (attr.isArray()) {
                                    if (!attr.isBased() || attr.isHandlePointer()) {
                                        // A DYNAMIC array that is not CONTROLLED gets no
                                        // declaration here; DYNAMIC is only removed, the
                                        // attributes being unlocked for the change and locked
                                        // again.
                                        if( attr.getMisc("DYNAMIC") != null && !attr.isControlled() ){
                                            attr.resetImmutable().removeAttribute("DYNAMIC").setImmutable();
                                        } else if (attr.isControlled()) {
                                            generate(genAnnotations(aVariable,false));
                                            if( aVariable.isMember() )
                                                generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                            else
                                                generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                            aVariable.setGenerated();
                                            attr.mark();
                                        } else {
                                            generate(genAnnotations(aVariable,false));
                                            if( aVariable.isMember() )
                                                generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                            else
                                                generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                            aVariable.setGenerated();
                                            attr.mark();
                                        }
                                    }
                                } else if (attr.isWrappered() || attr.isHandlePointer()) {
                                    String init = CodeBlock.InitialValue(attr, false);
                                    generate(genAnnotations(aVariable,false));
                                    if( aVariable.isMember() )
                                        generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                    else
                                        generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                                    aVariable.setGenerated();
                                    attr.mark();
                                } else {
                                    // A BASED scalar is not declared in this request.
                                    if (attr.isBased())
                                        continue;
                                    String init;
                                    if (attr.isControlled()) {
                                        init = "new " + attr.getFullType() +"()";
                                    } else {
                                        init = CodeBlock.InitialValue(attr, false);
                                    }
                                    generate(genAnnotations(aVariable,false));
                                    if( aVariable.isMember() )
                                        generate("%n%1$s %2$s;", attr.getJavaType(), aVariable.declaredName());
                                    else
                                        generate("%n%1$s %2$s = %3$s;", attr.isControlled() ? attr.getFullType() : attr.getJavaType(), aVariable.declaredName(), init);
                                    aVariable.setGenerated();
                                    attr.mark();
                                }
                            } else if (attr.isParameter() && (attr.isByValue() || attr.isInOnly()) && attr.mightBeModified()) {
                                // Array or Complex parameters BYVALUE or INONLY get a 'copy' of the parameter, if allowed to be modified.
                                if (attr.isArray()) {
                                    // Example: a BYVALUE Array<Integer> parameter p gives "p = new
                                    // Array<Integer>(p);". Immutable scalar parameters are left as
                                    // they are.
                                    generate("%n%2$s = new Array<%1$s>(%2$s);",
                                            attr.getBaseType(), aVariable.declaredName());
                                } else if (attr.isGroup()) {
                                    generate(genAnnotations(aVariable,false));
                                    generate("%n%2$s = new %1$s(%2$s);",
                                            attr.getBaseType(), aVariable.declaredName());
                                } else if (!attr.isImmutable()) {
                                    generate(genAnnotations(aVariable,false));
                                    generate("%n%2$s = new %1$s(%2$s);",
                                            attr.getBaseType(), aVariable.declaredName());
                                }
                                aVariable.setGenerated();
                                attr.mark();
                            }
                        }
                    }
                    if( saveQualifier != null )
                        aVariable.setQualifier(saveQualifier);
                    continue;
                }

                case -3:
                case 3: // Groups, and group parameters
                    // Taken at negative requests for anything but procedures and labels, and at
                    // request 3 for group parameters only.
                    if (!attr.isProcedure() && !attr.isLabel()
                            && (request < 0 || attr.isParameter() && attr.isGroup())) {
                        if (attr.isGroup()) {
                            if (aVariable.endToken() != null) {
                                ErrorHandler.GenerateListing(aVariable.endToken());
                            }
                            if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
                                if (aVariable.hasAlias()) {
                                    generate("%n/** %1$s */", "Group "+aVariable.pliName()+" Parameter aliased for Group "
                                            +aVariable.getAlias().pliName());
                                } else {
                                    generate("%n/**%n * %1$s%n */", "Group "+aVariable.pliName()+" Parameter");
                                }
                            }
                            // An aliased group parameter gets only its doc comment; no class is
                            // written for it.
                            if (!aVariable.hasAlias()) {
                                // STATIC groups become static nested classes; the members are
                                // generated with -3 before the accessors and the closing brace.
                                if (attr.isStatic()) {
                                    generate("%nstatic class %1$s extends %2$s {", aVariable.className(), InheritClass);
                                } else {
                                    generate("%nclass %1$s extends %2$s {", aVariable.className(), InheritClass);
                                }
                                aVariable.setGenerated();
                                attr.mark();
                                generateVariables(aVariable, -3);
                                generateGroupMethods(aVariable);
                                generate("%n} // of %1$s", aVariable.className());
                                // Only non-parameter groups get a field here: an Array, a
                                // CONTROLLED holder or a plain instance of the new class.
                                if (!attr.isParameter()) {
                                    if (attr.isArray()) {
                                        if (attr.isBased() && !attr.isHandlePointer())
                                            continue;
                                        if (attr.isControlled()) {
                                            generate(genAnnotations(aVariable,false));
                                            generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                            aVariable.setGenerated();
                                            attr.mark();
                                            continue;
                                        }
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                        else
                                            generate("%nArray<%1$s> %2$s = %3$s;",
                                                    attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                        aVariable.setGenerated();
                                        attr.mark();
                                        continue;
                                    }
                                    if (attr.isBased() && !attr.isHandlePointer())
                                        continue;
                                    if (attr.isControlled()) {
                                        generate(genAnnotations(aVariable,false));
                                        if( aVariable.isMember() )
                                            generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                        else
                                            generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                        aVariable.setGenerated();
                                        attr.mark();
                                        continue;
                                    }
                                    generate(genAnnotations(aVariable,false));
                                    if( aVariable.isMember() )
                                        generate("%n%1$s %2$s;", aVariable.className(), aVariable.declaredName());
                                    else
                                        generate("%n%1$s %2$s = new %1$s();", aVariable.className(), aVariable.declaredName());
                                    aVariable.setGenerated();
                                    attr.mark();
                                }
                            }
                            continue;
                        }
                        if (attr.isOrdinalVariable()) {
                            if (aVariable.endToken() != null) {
                                ErrorHandler.GenerateListing(aVariable.endToken());
                            }
                            // The same INITIAL-or-first-value rule as for automatic ordinals gives
                            // the starting value.
                            String init = attr.getInitial(0);
                            if (init == null) {
                                Symbol ordVal = Symbol.Lookup(attr.getMisc("ORDINAL"));
                                if (ordVal != null && ordVal.getChildren() != null && !ordVal.getChildren().isEmpty()) {
                                    init = ordVal.getChildren().get(0).ordinalName();
                                } else {
                                    EPLI.Assert(false);
                                }
                            }
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", attr.getJavaType(), aVariable.declaredName());
                            else if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", attr.getJavaType(), aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                            aVariable.setGenerated();
                            attr.mark();
                            continue;
                        }
                        if (attr.isFile()) {
                            if (aVariable.endToken() != null) {
                                ErrorHandler.GenerateListing(aVariable.endToken());
                            }
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", "IPLIFile", aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = %3$s(%4$s);", "IPLIFile", aVariable.declaredName(), "PLIFile.New", fileInit(aVariable));
                            aVariable.setGenerated();
                            attr.mark();
                            continue;
                        }
                        // Scalars in a group class: arrays from their initial value, CONTROLLED
                        // ones created empty, wrapped ones by full type, the rest by Java type
                        // with CodeBlock.InitialValue.
                        if (attr.isVariable()) {
                            if (aVariable.endToken() != null) {
                                ErrorHandler.GenerateListing(aVariable.endToken());
                            }
                            if (attr.isArray()) {
                                if (attr.isBased() && !attr.isHandlePointer())
                                    continue;
                                if (attr.isControlled()) {
                                    generate(genAnnotations(aVariable,false));
                                    generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                    aVariable.setGenerated();
                                    attr.mark();
                                    continue;
                                }
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(),
                                        CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            if (attr.isBased() && !attr.isHandlePointer())
                                continue;
                            if (attr.isControlled()) {
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            if (attr.isWrappered()) {
                                String init = CodeBlock.InitialValue(attr, false);
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            String init = CodeBlock.InitialValue(attr, false);
                            generate(genAnnotations(aVariable,false));
                            generate("%n%1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                            aVariable.setGenerated();
                            attr.mark();
                        }
                    }
                    continue;

                case -2:
                case 2: // Static variables and groups, ordinals, files and external entries
                    if (!attr.isProcedure() && !attr.isLabel()) {
                        // External entries are declared only when used, and only for OPTLINK or
                        // PLI linkage: a private field holding the program registered with
                        // EPLI.RegisterProgram, whose second argument is the entry's STATIC flag.
                        // Example: class Sub in package pkg gives the type pkg.Sub; an empty
                        // package gives Sub.
                        if (attr.isEntry() && attr.isExternal()) {
                            if ( !aVariable.getUsed().isEmpty() ) {
                                switch( attr.getLinkage() ) {
                                    case OPTLINK:
                                    case PLI:
                                        if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) )
                                            generate("%n/**%n * %1$s%n * %2$s%n */", "External PROCEDURE OPTIONS(LINKAGE("+attr.getLinkage().toString()+")) "+
                                                    aVariable.pliName(), "instance variable");
                                        String klass = (aVariable.packageName().isEmpty()?"":aVariable.packageName()+".")+aVariable.className();
                                        generate("%nprivate%1$s %2$s %3$s = (%2$s) EPLI.RegisterProgram(%2$s.class, %4$s);", "",
                                                klass, aVariable.instanceName(), attr.isStatic() );
                                        continue;
                                    default:
                                        continue;
                                }
                            }
                            continue;
                        }
                        // At non-negative requests, automatics (left to requests 4 and 5) and
                        // externals (left to 0 and 1) are skipped, so fields and STATIC or based
                        // storage remain.
                        if (request >= 0 && (!attr.isStatic() && !attr.isField() &&
                                (!attr.isBased() || attr.isHandlePointer()) || attr.isExternal())) {
                            continue;
                        }
                        if (aVariable.endToken() != null) {
                            ErrorHandler.GenerateListing(aVariable.endToken());
                        }
                        if (attr.isGroup()) {
                            if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
                                generate("%n/**%n * %1$s%n */", "Group "+aVariable.pliName()+" Parameter");
                            }
                            if (attr.isStatic()) {
                                generate("%nstatic class %1$s extends %2$s {", aVariable.className(), InheritClass);
                            } else {
                                generate("%nclass %1$s extends %2$s {", aVariable.className(), InheritClass);
                            }
                            aVariable.setGenerated();
                            attr.mark();
                            generateVariables(aVariable, -2);
                            generateGroupMethods(aVariable);
                            generate("%n} // of %1$s", aVariable.className());
                            if (!attr.isParameter()) {
                                if (attr.isArray()) {
                                    if (!attr.isBased() || attr.isHandlePointer()) {
                                        if (attr.isControlled()) {
                                            generate(genAnnotations(aVariable,false));
                                            generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                        } else {
                                            generate(genAnnotations(aVariable,false));
                                            if( aVariable.isMember() )
                                                generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                            else
                                                generate("%nArray<%1$s> %2$s = %3$s;", attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                        }
                                    }
                                    aVariable.setGenerated();
                                    attr.mark();
                                    continue;
                                }
                                if (attr.isBased() && !attr.isHandlePointer())
                                    continue;
                                if (attr.isControlled()) {
                                    generate(genAnnotations(aVariable,false));
                                    generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                    aVariable.setGenerated();
                                    attr.mark();
                                    continue;
                                }
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = new %1$s();", aVariable.className(), aVariable.declaredName());
                                aVariable.setGenerated();
                                attr.mark();
                                aVariable.setGenerated();
                            }
                            continue;
                        }
                        if (attr.isOrdinalVariable()) {
                            if (attr.isBased() && !attr.isHandlePointer())
                                continue;
                            String init;
                            if (attr.isControlled()) {
                                init = "new " + attr.getFullType() + "()";
                            } else {
                                init = attr.getInitial(0);
                                if (init == null) {
                                    Symbol ordVal = Symbol.Lookup(attr.getMisc("ORDINAL"));
                                    if (ordVal != null && ordVal.getChildren() != null && !ordVal.getChildren().isEmpty()) {
                                        init = ordVal.getChildren().get(0).ordinalName();
                                    } else {
                                        EPLI.Assert(false);
                                    }
                                }
                            }
                            // A STATIC ordinal becomes a private static field, any other an
                            // instance field.
                            if (attr.isStatic()) {
                                generate(genAnnotations(aVariable,false));
                                generate("%nprivate static %1$s %2$s = %3$s;", attr.getJavaType(),
                                        aVariable.declaredName(), init);
                            } else {
                                generate(genAnnotations(aVariable,false));
                                generate("%n%1$s %2$s = %3$s;", attr.isControlled() ? attr.getFullType() : attr.getJavaType(), aVariable.declaredName(), init);
                            }
                            aVariable.setGenerated();
                            attr.mark();
                            continue;
                        }
                        // An ORDINAL type becomes a public static enum. With COMPLEXORDINAL each
                        // constant carries its own value cast to the storage type and value()
                        // returns it; otherwise value() casts ordinal(), so values A, B, C give 0,
                        // 1 and 2. The comma left before the semicolon is legal Java.
                        if (attr.isOrdinal()) {
                            if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
                                generate("%n/**%n * %1$s%n */", "Ordinal "+aVariable.pliName());
                            }
                            generate("%npublic static enum %1$s {", aVariable.ordinalName());
                            aVariable.setGenerated();
                            attr.mark();
                            // The value type of the enum comes from the INTERNALSTORAGE attribute
                            // through Utils.toBasicType.
                            String valueType = Utils.toBasicType(aVariable.getAttributes().getMisc("INTERNALSTORAGE"));
                            if (attr.getMisc("COMPLEXORDINAL") != null) {
                                for (Symbol ordValue : aVariable.getChildren()) {
                                    generate("%n%1$s((%3$s) %2$s), ", ordValue.ordinalValue(), ordValue.getValue(), valueType);
                                }
                                generate(";%n%2$s value;%n%1$s(%2$s i) { value=i; }%n%2$s value() { return value; }%n}",
                                    aVariable.ordinalName(),valueType);
                                continue;
                            }
                            for (Symbol ordValue : aVariable.getChildren()) {
                                generate("%n%1$s, ", ordValue.ordinalValue());
                            }
                            generate(";%npublic %1$s value() {%nreturn (%1$s) ordinal();%n}%n}", valueType );
                            continue;
                        }
                        if (attr.isFile()) {
                            if( aVariable.isMember() )
                                generate(attr.isStatic()?
                                    "%nprivate static %1$s %2$s;":
                                    "%nprivate %1$s %2$s;", "IPLIFile",aVariable.declaredName());
                            else
                                generate(attr.isStatic()?
                                    "%nprivate static %1$s %2$s = %3$s(%4$s);":
                                    "%nprivate %1$s %2$s = %3$s(%4$s);",
                                        "IPLIFile", aVariable.declaredName(), "PLIFile.New", fileInit(aVariable));
                            aVariable.setGenerated();
                            attr.mark();
                            continue;
                        }
                        // Variables that are not BASED, or are handle pointers; a STATIC one
                        // becomes a private static field, any other a private instance field.
                        if (attr.isVariable() && (!attr.isBased() || attr.isHandlePointer())) {
                            String init;
                            if (attr.isControlled()) {
                                init = "new " + attr.getFullType() + "()";
                            } else {
                                init = attr.getInitial(0);
                            }
                            if (attr.isArray()) {
                                if (attr.isBased() && !attr.isHandlePointer())
                                    continue;
                                if (attr.isControlled()) {
                                    generate(genAnnotations(aVariable,false));
                                    if( aVariable.isMember() )
                                        generate( attr.isStatic()?
                                            "%nprivate static %1$s %2$s;":
                                            "%nprivate %1$s %2$s;",
                                            attr.getFullType(), aVariable.declaredName());
                                    else
                                        generate( attr.isStatic()?
                                                    "%nprivate static %1$s %2$s = new %1$s(%3$s);":
                                                    "%nprivate %1$s %2$s = new %1$s(%3$s);",
                                                    attr.getFullType(), aVariable.declaredName(), "");
                                    aVariable.setGenerated();
                                    attr.mark();
                                    continue;
                                }
                                generate(genAnnotations(aVariable,false));
                                if( aVariable.isMember() )
                                    generate(attr.isStatic()?
                                        "%nprivate static Array<%1$s> %2$s;":
                                        "%nprivate Array<%1$s> %2$s;",
                                        attr.getBaseType(), aVariable.declaredName());
                                else
                                    generate(attr.isStatic()?
                                            "%nprivate static Array<%1$s> %2$s = %3$s;":
                                            "%nprivate Array<%1$s> %2$s = %3$s;",
                                            attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true));
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            // Wrapped variables are declared with their full type and initial
                            // value.
                            if (attr.isWrappered()) {
                                init = CodeBlock.InitialValue(attr, false);
                                generate(genAnnotations(aVariable,false));
                                if (attr.isStatic()) {
                                    if( aVariable.isMember() )
                                        generate("%nprivate static %1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                    else
                                        generate("%nprivate static %1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(),init);
                                } else {
                                    if( aVariable.isMember() )
                                        generate("%nprivate %1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                    else
                                        generate("%nprivate %1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(),init);
                                }
                                aVariable.setGenerated();
                                attr.mark();
                                continue;
                            }
                            // Plain scalars left after the checks above; BASED ones are skipped.
                            if (attr.isBased())
                                continue;
                            if (attr.isControlled()) {
                                init = "new " + attr.getFullType() + "()";
                            } else {
                                init = CodeBlock.InitialValue(attr, false);
                            }
                            generate(genAnnotations(aVariable,false));
                            if (attr.isStatic()) {
                                if( aVariable.isMember() )
                                    generate("%nprivate static %1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                                else
                                    generate("%nprivate static %1$s %2$s = %3$s;", attr.getJavaType(), aVariable.declaredName(), init);
                            } else
                                generate("%nprivate %1$s %2$s = %3$s;", attr.isControlled() ? attr.getFullType() : attr.getJavaType(), aVariable.declaredName(), init);
                            aVariable.setGenerated();
                            attr.mark();
                        }
                        continue;
                    }
                    // Procedures and labels are not declared but searched, with the same request,
                    // for their own declarations.
                    generateVariables(aVariable, request);
                    continue;

                // External groups and variables are handled after the switch.
                case -1:
                case 1: // External groups and variables, handled below
                    break;

                // On the first external top-level group or variable, request becomes 1 and the
                // symbol is generated below; the new value stays in force for the rest of this
                // loop. Other symbols are skipped, and procedures and labels are searched with
                // request 0.
                case 0: // Look for external top-level groups and variables
                    if (!attr.isProcedure() && !attr.isLabel()) {
                        if (attr.isExternal() && (attr.isGroup() || attr.isVariable()) && aVariable.isTopLevel()) {
                            request = 1;
                            break;
                        }
                        continue;
                    }
                    generateVariables(aVariable, request);
                    continue;

                default:
                    EPLI.Assert(false);
                    continue;
            }

            // External groups and variables, each top-level one in its own class file
            if (!attr.isProcedure() && !attr.isLabel()) {
                // At non-negative requests only externals get past this point.
                if (request >= 0 && !attr.isExternal())
                    continue;
                // Each top-level external group or variable starts its own class file, typed Group
                // or Variable, which is closed at the end of this pass.
                if ((attr.isGroup() || attr.isVariable()) && aVariable.isTopLevel()) {
                    generateClassFile(aVariable.className(), attr.isProcedure() ? "Procedure": attr.isGroup()?"Group":"Variable");
                    if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) ){
                        generate("%n");
                        generate("%n// %1$s","External level-1 structure  "+aVariable.pliName());
                    }
                    aVariable.setGenerated();
                }
                if (attr.isGroup() ) {
                    if (aVariable.endToken() != null)
                        ErrorHandler.GenerateListing(aVariable.endToken());
                    // Nested external groups become static nested classes of the class being
                    // written, with their members generated at -1.
                    if( !aVariable.isTopLevel() ) {
                        if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) )
                            generate("%n/**%n * %1$s%n */", "Group "+aVariable.className());
                        generate(genAnnotations(aVariable,false));
                        generate("%nstatic class %1$s extends %2$s {", aVariable.className(), InheritClass);
                        aVariable.setGenerated();
                    }
                    generateVariables(aVariable, -1);
                    if (attr.isArray()) {
                        if (!attr.isBased() || attr.isHandlePointer()) {
                            if (attr.isControlled()) {
                                if( aVariable.isMember() )
                                    generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                                else
                                    generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                                attr.mark();
                                aVariable.setGenerated();
                            } else {
                                if( aVariable.isMember() )
                                    generate("%nArray<%1$s> %2$s;", attr.getBaseType(), aVariable.declaredName());
                                else
                                    generate("%nArray<%1$s> %2$s = %3$s;",
                                            attr.getBaseType(), aVariable.declaredName(), CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                attr.mark();
                                aVariable.setGenerated();
                            }
                        }
                    } else if (!attr.isBased() || attr.isHandlePointer()) {
                        if (attr.isControlled()) {
                            generate(genAnnotations(aVariable,false));
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                            attr.mark();
                            aVariable.setGenerated();
                        } else if (!attr.isStatic() && (attr.isHandlePointer() || attr.isRedefined() || attr.isByAddr())) {
                            String init = CodeBlock.InitialValue(attr, false);
                            generate(genAnnotations(aVariable,false));
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                            aVariable.setGenerated();
                            attr.mark();
                        } else if (!attr.isStatic()) {
                            generate(genAnnotations(aVariable,false));
                            if( aVariable.isMember() )
                                generate("%n%1$s %2$s;", aVariable.className(), aVariable.declaredName());
                            else
                                generate("%n%1$s %2$s = new %1$s();", aVariable.className(), aVariable.declaredName());
                            attr.mark();
                            aVariable.setGenerated();
                        }
                    }
                } else if (attr.isOrdinalVariable()) {
                    if (aVariable.endToken() != null) {
                        ErrorHandler.GenerateListing(aVariable.endToken());
                    }
                    String init = attr.getInitial(0);
                    if (attr.isBased() && !attr.isHandlePointer())
                        continue;
                    if (attr.isControlled()) {
                        init = "new " + attr.getFullType() + "()";
                    } else if (init == null) {
                        Symbol ordVal = Symbol.Lookup(attr.getMisc("ORDINAL"));
                        if (ordVal != null && ordVal.getChildren() != null && !ordVal.getChildren().isEmpty()) {
                            init = ordVal.getChildren().get(0).ordinalName();
                        } else {
                            EPLI.Assert(false);
                        }
                    }
                    generate(genAnnotations(aVariable,false));
                    // External ordinals and files are public static fields of the class being
                    // written.
                    generate("%npublic static %1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                    attr.mark();
                    aVariable.setGenerated();
                } else if (attr.isFile()) {
                    if (aVariable.endToken() != null) {
                        ErrorHandler.GenerateListing(aVariable.endToken());
                    }
                    generate(genAnnotations(aVariable,false));
                    generate("%npublic static %1$s %2$s = %3$s(%4$s);", "IPLIFile",
                            aVariable.declaredName(), "PLIFile.New", fileInit(aVariable));
                    attr.mark();
                    aVariable.setGenerated();
                } else if (attr.isVariable() ) {
                    if (aVariable.endToken() != null)
                        ErrorHandler.GenerateListing(aVariable.endToken());
                    String init = attr.getInitial(0);
                    if( attr.isArray() ){
                        if (!attr.isBased() || attr.isHandlePointer()) {
                            if (attr.isControlled() ) {
                                generate(genAnnotations(aVariable,false));
                                // request > 0 means a top-level external (request 1), whose fields
                                // are public static; at -1 they are instance fields of the nested
                                // class.
                                generate((request>0)?"%npublic static %1$s %2$s = new %1$s(%3$s);":"%npublic %1$s %2$s = new %1$s(%3$s);", attr.getFullType(), aVariable.declaredName(), "");
                                attr.mark();
                                aVariable.setGenerated();
                            } else {
                                generate(genAnnotations(aVariable,false));
                                if( aVariable.isMember() )
                                    generate("%nArray<%1$s> %2$s;",
                                            attr.getBaseType(), aVariable.declaredName());
                                else
                                    generate("%nArray<%1$s> %2$s = %3$s;",
                                            attr.getBaseType(), aVariable.declaredName(),
                                            CodeBlock.InitialValue(attr, true, aVariable.pliName()));
                                attr.mark();
                                aVariable.setGenerated();
                            }
                        }
                    } else if (attr.isWrappered()) {
                        init = CodeBlock.InitialValue(attr, false);
                        generate(genAnnotations(aVariable,false));
                        generate((request>0)?"%npublic static %1$s %2$s = %3$s;":"%npublic %1$s %2$s = %3$s;", attr.getFullType(), aVariable.declaredName(), init);
                        aVariable.setGenerated();
                        attr.mark();
                    } else {
                        if (attr.isBased())
                            continue;
                        if( attr.isControlled() )
                            init = "new " + attr.getFullType() + "()";
                        else
                            init = CodeBlock.InitialValue(attr, false);
                        generate(genAnnotations(aVariable,false));
                        if( aVariable.isMember() )
                            generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                        else
                            generate((request>0)?"%npublic static %1$s %2$s = %3$s;":"%npublic %1$s %2$s = %3$s;", attr.isControlled() ? attr.getFullType() : attr.getJavaType(), aVariable.declaredName(), init);
                        attr.mark();
                        aVariable.setGenerated();
                    }
                }
                // Closing part for groups and top-level symbols that are not entries (or are entry
                // variables): group accessors, then for an unmarked level-1 non-file symbol one
                // shared public static instance, then the class's closing brace. A nested group at
                // level 2 or deeper also gets its field in the enclosing class after that brace.
                if ((attr.isGroup() || aVariable.isTopLevel()) && (!attr.isEntry() || attr.isVariable())) {
                    if (attr.isGroup())
                        generateGroupMethods(aVariable);
                    if (aVariable.getLevel() == 1 && !attr.isFile() && !attr.isMarked()) {
                        if( EPLICompiler.is(EPLICompiler.MODES.JAVADOC) ){
                            generate("%n");
                            generate("%n// %1$s","Single instance for this static external variable " + aVariable.className() + " (" + aVariable.pliName() + ")");
                        }
                        generate("%npublic static %1$s %2$s = new %1$s();", attr.getFullType(), aVariable.declaredName());
                        aVariable.setGenerated();
                        attr.mark();
                    }
                    generate("%n} // of %1$s", aVariable.className());
                    if (aVariable.getLevel() > 1) {
                        generate("%n%1$s %2$s;", attr.getFullType(), aVariable.declaredName());
                        aVariable.setGenerated();
                        attr.mark();
                    }
                }
                // Only top-level groups and variables opened a class file, so only they close one
                // here.
                if (!attr.isGroup() && !attr.isVariable() || !aVariable.isTopLevel())
                    continue;
                // Close the class file of the top-level structure
                generateClassFile(null, null);
                continue;
            }
            generateVariables(aVariable, request);
        }
    }


  /**
   * The class of an ON unit, built from its stored ON statement once the block's automatics and
   * internal procedures stand before it (request 6), so that its handler can use them.
   */
  private void generateOnUnitClass(Symbol aVariable, Attributes attr) {
    // Visiting the stored ON statement context must return an OnConditionBlock. The instance name
    // is the class name with its second character lowercased, e.g. "ABC" gives "AbC"; a class name
    // shorter than two characters makes substring throw.
    OnConditionBlock conditionBlock = (OnConditionBlock) visit((ParserRuleContext) attr.getValue());
    conditionBlock.className = aVariable.className();
    conditionBlock.instanceName = new StringBuilder(conditionBlock.className).replace(1, 2, conditionBlock.className.substring(1, 2).toLowerCase())
            .toString();
    // Before this call basedOn holds the unit's statement context; at the end it is replaced by
    // the OnConditionBlock, which is why generateVariables reads it only after calling this.
    conditionBlock.statementctx = (ParserRuleContext) attr.getBasedOn();
    // ON ... SYSTEM has no statement and no class of its own.
    conditionBlock.system = (conditionBlock.statementctx == null);
    if (!conditionBlock.system) {
        // The handler class takes the condition and a subject typed IPLIFile for a file condition,
        // Condition otherwise; its handler body is produced by visiting the statement between the
        // emitted opening and closing braces.
        generate("%n/**%n * ON UNIT for %2$s%n */%nclass %1$s extends OnUnit {"+
                "%npublic %1$s(Condition.CONDITION _condition, %3$s _subject) {"+
                "%nsuper(_condition, _subject);%n}%n%n@Override%npublic void handler(" +
                "Condition _condition) {",
                conditionBlock.className, conditionBlock.conditionName, conditionBlock.fileReference != null?
                        "IPLIFile" : "Condition");
        // Generate the ON-unit handler statements
        visit(conditionBlock.statementctx);
        generate("%n} // of handler%n} // of %1$s ON UNIT", conditionBlock.className);
    }
    // SYSTEM units are registered too, so the block's end writes their null-guarded revert.
    onConditionBlocks.add(conditionBlock);
    attr.setValue(null);
    attr.setBasedOn(conditionBlock);
  }

  //////////////////////////////////////////////////////////////////////////
  // protected int procDepth
  // Procedure depth.
  //////////////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////////////
  // private void generateGroupMethods(Symbol aVariable)
  //
  // Description
  // Writes the GROUP implicitly defined accessors for encapsulation.
  //
  // Parameters
  // aVariable symbol
  //////////////////////////////////////////////////////////////////////////
  private void generateGroupMethods(Symbol aVariable) {
    int i;
    Attributes attr = aVariable.getAttributes();

    // The STYLE options ENCAPSULATION, GETTERS, SETTERS and CONSTRUCTORS decide which of the copy
    // constructor and accessors are written; the default constructor is written in every case.
    EPLI.Assert(aVariable.isGroup(), "must be a group to gen con/get/set");
    boolean encapsulation = EPLICompiler.is(EPLICompiler.MODES.STYLE, "ENCAPSULATION");
    boolean getters = EPLICompiler.is(EPLICompiler.MODES.STYLE, "GETTERS");
    boolean setters = EPLICompiler.is(EPLICompiler.MODES.STYLE, "SETTERS");
    boolean constructors = EPLICompiler.is(EPLICompiler.MODES.STYLE, "CONSTRUCTORS");

    // default constructor
    String methodName = aVariable.className();
    if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
      generate("%n%n/**%n * %1$s(%2$s %3$s) - default constructor %2$s%n */", methodName, "", "");
    }
    generate("%npublic %1$s() {", methodName);
    {
      // initialize STRUCTURE members
      for (Symbol member : aVariable.getChildren()) {
        Attributes memberAttr = member.getAttributes();
        // Each child field is assigned its initial value here, so the declarations
        // generateVariables writes for members can stay without initializers.
        generate("%n%1$s = %2$s;", member.fieldName(), CodeBlock.InitialValue(memberAttr, false, member.pliName()));

        // For an array of groups, each non-array sub-member with INITIAL values sets element i's
        // field to the i-th value, converted from CHAR text to the sub-member's type. Example:
        // three INITIAL values fill elements 0, 1 and 2 through getAbsolute(0) to getAbsolute(2).
        if (memberAttr.isArray()) {           // is an array
          if (memberAttr.isGroup()) {         // is of type group
            for (Symbol memberMember : member.getChildren()) {
              Attributes memberMemberAttr = memberMember.getAttributes();
              if (!memberMemberAttr.isArray() &&        // but not an array,
                  memberMemberAttr.getInitialCount() > 0)   // and have INITIAL
                for (i = 0; i < memberMemberAttr.getInitialCount(); i++) {
                  // generate the initialization code for each one
                  generate("%n%1$s = %2$s;",
                      member.fieldName() + ".getAbsolute(" + i + ")." + memberMember.fieldName(),
                      convertObjFromTo(memberMemberAttr.getInitial(i),
                          new Attributes().addAttribute("CHAR"), memberMemberAttr));
                }
            }
          }
        }

      }
    }
    generate("%n} // of %1$s", methodName);

    // check if we need a copy constructor
    if (constructors || aVariable.getAttributes().getMisc("NEEDCOPYCONSTRUCTOR") != null) {
      // copy constructor
      methodName = aVariable.className();
      if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC))
        generate("%n%n/**%n * %1$s(%2$s %3$s) - copy constructor for %2$s%n * @param %3$s - new values for structure %2$s%n */",
            methodName, attr.getFullType(), "cpy");
      generate("%npublic %1$s(%2$s %3$s) {", methodName, methodName, "cpy");
      {
        for (Symbol aChild : aVariable.getChildren()) {
          // attr is reused for each child, so after this loop it no longer holds the group's own
          // attributes.
          attr = aChild.getAttributes();
          if (attr.isArray())   // is an array
            generate("%n%1$s = new %2$s(%3$s);", "this." + aChild.fieldName(), attr.getFullType(), "cpy." + aChild.fieldName());
          else if (attr.isGroup())    // is of type group
            generate("%n%1$s = new %2$s(%3$s);", "this." + aChild.fieldName(), aChild.className(), "cpy." + aChild.fieldName());
          else
            generate("%n%1$s = %2$s;", "this." + aChild.fieldName(), "cpy." + aChild.fieldName());
        }
      }
      generate("%n} // of %1$s", methodName);
    }

    // set/get per STRUCTURE member
    if (encapsulation || getters || setters) {
      for (Symbol aChild : aVariable.getChildren()) {
        // Setters and getters are per child, named set or get plus the child's class name and
        // typed by its full type.
        if (encapsulation || setters) {
          methodName = "set" + aChild.className();
          if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC))
            generate("%n%n/**%n * %1$s(%2$s %3$s) - set field %3$s to a new value%n * @param %3$s - new value for field %3$s%n */",
                methodName, aChild.getAttributes().getFullType(), aChild.fieldName());
          attr = aChild.getAttributes();
          generate("%npublic %1$s %2$s(%3$s %4$s) {", "void", methodName, attr.getFullType(), aChild.fieldName());
          generate("%n%1$s = %2$s;", "this." + aChild.fieldName(), aChild.fieldName());
          generate("%n} // of %1$s", methodName);
        }

        if (encapsulation || getters) {
          methodName = "get" + aChild.className();
          if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC))
            generate("%n%n/**%n * %1$s() - get field %3$s%n * @return %2$s field %3$s%n */",
                methodName, aChild.getAttributes().getFullType(), aChild.fieldName());
          attr = aChild.getAttributes();
          generate("%npublic %1$s %2$s() {", attr.getFullType(), methodName);
          generate("%nreturn %1$s;", aChild.fieldName());
          generate("%n} // of %1$s", methodName);
        }

      }
    }

  }

  //////////////////////////////////////////////////////////////////////////
  // protected List<Symbol> findInternalProcs(Symbol within)
  //
  // Description
  // Finds internal procedures and functions.
  //
  // Parameters
  // within block symbol
  //
  // Returns
  // List of procedures and funtions.
  //////////////////////////////////////////////////////////////////////////
  protected List<Symbol> findInternalProcs(Symbol within) {

    // Collects procedures and functions directly inside within, and those inside its BEGIN blocks
    // in declaration order, leaving out built-ins and those with the JAVA or COBOL option. Returns
    // null when within has no children and an empty list when none qualify.
    if (within.getChildren() == null) return null;
    LinkedList<Symbol> internalProcs = new LinkedList<>();

    for (Symbol aChild : within.getChildren()) {
      Attributes attr = aChild.getAttributes();
      if ((attr.isProcedure() || attr.isFunction()) &&            // procedures and functions
          !attr.isBuiltin() &&                                    // not built in stuff
          !attr.hasOption("JAVA") &&                              // or JAVA languages
          !attr.hasOption("COBOL")) {                             // or COBOL languages
        internalProcs.add(aChild);
      } else if (attr.isBeginBlock()) {   // find procs in begin blocks
        List<Symbol> withinBeginBlock = findInternalProcs(aChild);
        if (withinBeginBlock != null) internalProcs.addAll(withinBeginBlock);
      }
    }
    return internalProcs;
  }

  //////////////////////////////////////////////////////////////////////////
  // protected void generateInternalProcs(Symbol within)
  //
  // Description
  // Generate source code for internal procedures.
  //
  // Parameters
  // within block symbol
  //////////////////////////////////////////////////////////////////////////
  protected void generateInternalProcs(Symbol within) {

    // Example: for a block class Main the procedures go into class IntMain, with one instance
    // field intMain written after it. With no procedures only the ON-unit pass at the end runs.
    List<Symbol> internalProcs = findInternalProcs(within);
    if (internalProcs != null && internalProcs.size() > 0) {
      String intClassName = "Int" + within.className();
      String intVarName = "int" + within.className();

      if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) {
        generate("%n");
        generate("%n/**%n * %1$s%n */", "Internal Procs of " + within.className());
      }
      // Source position handling is saved before the class opens and restored by SourcePop after
      // the last procedure.
      ErrorHandler.SourcePush();
      generate("%nclass %1$s {", intClassName);

      // Request 5, the automatics with a qualifier, places those declarations inside the Int class
      // ahead of the procedures.
      generateVariables(within, 5);

      for (Symbol intProc : internalProcs) {
        ParserRuleContext intctx = EPLIPhase1.ProcContext.get(intProc);
        // A procedure without a stored context is skipped. Each other one is visited at depth 0
        // and marked PUBLIC, with the listing positioned at its start; the source offset is its
        // declared line minus its context's start line, e.g. declared at 120 with the context
        // starting at 20 gives 100.
        if (intctx != null) {
          int saveProcDepth = procDepth;
          procDepth = 0;
          intProc.getAttributes().addAttribute("PUBLIC"); // always public
          ErrorHandler.RepositionListing(intctx.getStart());
          if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) generate("%n");
          ParserRuleContext intProcCtx = EPLIPhase1.ProcContext.get(intProc);
          if (intProcCtx != null) {
            ErrorHandler.SourceOverride(intProc.getDclLocFileName(), intProc.getDclLocLineNumber() - intProcCtx.getStart().getLine());
            maybeVisit(EPLIPhase1.ProcContext.get(intProc));
          }
          intProc.setGenerated();
          if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) generate("%n");
          ErrorHandler.RepositionListing(null);
          procDepth = saveProcDepth;
        }
      }
      ErrorHandler.SourcePop();

      generate("%n} // of %1$s", intClassName);
      generate("%n%1$s %2$s = new %1$s();", intClassName, intVarName);
      if (EPLICompiler.is(EPLICompiler.MODES.JAVADOC)) generate("%n");
    }

    // second variables pass for the block, after any internal procs
    generateVariables(within, 6);
  }

  /**
   * Prefix and suffix pairs that simplify strips, matched by index with SimplifyEnds and
   * SimplifySubstrs.
   */
  private static final String[] SimplifyStarts = {"EPLIConversion.toVarChar(", "EPLIConversion.toFixedChar(",
      "Integer.valueOf(Integer.valueOf(",
      "Long.valueOf(Long.valueOf(", "Short.valueOf(Short.valueOf(",
      "Byte.valueOf(Byte.valueOf(", "Double.valueOf(Double.valueOf(",
      "Float.valueOf(Float.valueOf("};
  private static final String[] SimplifyEnds =
      {",0)", ",0)", ".intValue())", ".longValue())", ".shortValue())",
          ".byteValue())", ".doubleValue())", ".floatValue())"};
  /**
   * Characters cut from the start and end for each pair: "EPLIConversion.toVarChar(" is 25 long
   * and ",0)" 3, while the wrapper pairs cut only the outer valueOf( and the inner accessor with
   * its closing parenthesis, 16 and 12 for Integer.
   */
  private static final int[][] SimplifySubstrs =
      {{25, 3}, {27, 3}, {16, 12}, {13, 13}, {14, 14}, {13, 13}, {15, 15}, {14, 14}};

  //////////////////////////////////////////////////////////////////////////
  // protected static String simplify(String inStr)
  //
  // Description
  // Get rid of bogus expressions previous phases may or may not kicked back for now.
  //
  // Parameters
  // inStr input expression
  //
  // Returns
  // beautified expression
  //////////////////////////////////////////////////////////////////////////
  protected static String simplify(String inStr) {

    // Only the first matching pair is applied, and only once. Examples:
    // "EPLIConversion.toVarChar(s,0)" gives "s", and
    // "Integer.valueOf(Integer.valueOf(x).intValue())" gives "Integer.valueOf(x)".
    for (int i = 0; i < SimplifyStarts.length; i++) {
      if (inStr.startsWith(SimplifyStarts[i]) && inStr.endsWith(SimplifyEnds[i])) {
        return inStr.substring(SimplifySubstrs[i][0], inStr.length() - SimplifySubstrs[i][1]);
      }
    }

    return inStr;
  }

  // implicit cast table
  private static final String[] ConversionTypes = new String[]{
      "Byte",
      "Short",
      "Integer",
      "Long",
      "Float",
      "Double",
      "Boolean",
      "FixedBin",
      "java.math.BigDecimal",
      "java.math.BigInteger",
      "BitN",
      "String",
      "Picture",
      "Complex",
      "Area",
      "Offset",
      "Pointer",
      "Group"
  };

  // types in table format, indexed by the ConversionTypes indexes above
  private static final int[][] ConversionTable = new int[][]{
      //BY  SH   IN  LG  FL  DB  BL  FB  BI  BG  B&  ST  PI  CM  AR  OF  PT  GP
      {0, 0, 0, 0, 0, 0, 6, 0, 0, 0, 0, 11, 12, 13, 14, 15, 16, 17},        // 0 byte
      {0, 1, 1, 1, 1, 1, 2, 1, 1, 1, 1, 11, 12, 13, 14, 15, 16, 17},        // 1 short
      {0, 1, 2, 2, 2, 2, 6, 2, 2, 2, 2, 11, 12, 13, 14, 15, 16, 17},        // 2 int
      {0, 1, 2, 3, 3, 3, 6, 3, 3, 3, 3, 11, 12, 13, 14, 15, 16, 17},        // 3 long
      {0, 1, 2, 3, 4, 4, 6, 7, 8, 9, 4, 11, 12, 13, 14, 15, 16, 17},        // 4 float
      {0, 1, 2, 3, 4, 5, 6, 5, 8, 5, 5, 11, 12, 13, 14, 15, 16, 17},        // 5 double
      {6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 6, 11, 12, 13, 14, 15, 16, 17},        // 6 boolean
      {7, 7, 7, 7, 7, 7, 6, 8, 8, 7, 7, 11, 12, 13, 14, 15, 16, 17},        // 7 fixedbin
      {8, 8, 8, 8, 8, 8, 6, 8, 8, 8, 8, 11, 12, 13, 14, 15, 16, 17},        // 8 bigdecimal
      {9, 9, 9, 9, 9, 9, 6, 9, 9, 9, 9, 11, 12, 13, 14, 15, 16, 17},        // 9 biginteger
      {10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 10, 11, 12, 13, 14, 15, 16, 17},  // 10 bitstring
      {11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11, 11}, // 11 string
      {12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 12, 11, 12, 13, 14, 15, 16, 17},  // 12 picture
      {13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 13, 11, 13, 13, 14, 15, 16, 17},  // 13 complex
      {14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 14, 11, 14, 13, 14, 15, 16, 17},  // 14 area
      {15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 15, 11, 15, 13, 14, 15, 16, 17},  // 15 offset
      {16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 16, 11, 16, 13, 14, 15, 16, 17},  // 16 pointer
      {17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 17, 11, 17, 13, 14, 15, 17, 17}}; // 17 group

  //////////////////////////////////////////////////////////////////////////
  // protected String expressionType(String finalType,
  // String op1Type, int op1Scale,
  // String op2Type, int op2Scale)
  //
  // Description
  // This routine computes the correct type for the binary operation intermediate result. The
  // result is the higher type of the two if they are of the same basic type, or the higher type
  // of the handled conversion pairs.
  //
  // Parameters
  // op1Type OP1 type
  // op2Type OP2 type
  //
  // Returns
  // final type
  //////////////////////////////////////////////////////////////////////////
  protected String expressionType(String finalType, String op1Type, int op1Scale, String op2Type, int op2Scale) {
    byte op1, op2;

    // Identical types, or an operand already of the final type (the other one without fractional
    // digits to lose), decide the result before the table is used.
    if (op1Type.equals(op2Type)) return op1Type;
    if (op1Type.equals(finalType) && op2Scale <= 0) return finalType;
    if (op2Type.equals(finalType) && op1Scale <= 0) return finalType;
    // An operand with fractional digits leads the table, so 2 * G is typed as G * 2.
    if (op2Scale > 0 && op1Scale <= 0) return expressionType(finalType, op2Type, op2Scale, op1Type, op1Scale);

    for (op1 = 0; op1 < ConversionTypes.length && !op1Type.startsWith(ConversionTypes[op1]); op1++) ;
    for (op2 = 0; op2 < ConversionTypes.length && !op2Type.startsWith(ConversionTypes[op2]); op2++) ;
    // A type not found by prefix reports error 310 with severity 8 and returns null.
    if (op1 < ConversionTypes.length && op2 < ConversionTypes.length) return ConversionTypes[ConversionTable[op1][op2]];
    ErrorHandler.Error(8, null, 310, op1Type, op2Type);
    return null;
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static Object convertObjFromTo(Object obj,
  // Attributes fromType,
  // Attributes toType)
  //
  // Description
  // Convert an object from its type to another type String values should be delineated by quotes.
  //
  // Parameters
  // obj input object
  // fromType the object from type
  // toType the object to type
  //
  // Returns
  // String conversion
  //////////////////////////////////////////////////////////////////////////
  public static Object convertObjFromTo(Object obj, Attributes fromType, Attributes toType) {

    if (toType.isGeneric())
      return obj;
    if (toType.isGroup() && fromType.isGroup())
      return obj;

    // A primitive target with a known Java type is converted now through Utils; a
    // NumberFormatException there falls through to generated conversion code.
    if (toType.isPrimitive()) {
      try {

        switch (toType.getJavaType()) {
          case "Byte":
            return Utils.toByte(obj);
          case "Short":
            return Utils.toShort(obj);
          case "Integer":
            return Utils.toInteger(obj);
          case "Long":
            return Utils.toLong(obj);
          case "java.math.BigInteger":
            return Utils.toBigInteger(obj);
          case "Float":
            return Utils.toFloat(obj);
          case "Double":
            return Utils.toDouble(obj);
          case "java.math.BigDecimal":
            return Utils.toBigDecimal(obj);
          case "Boolean":
            return Utils.toBoolean(obj);
          case "BitN":
            return Utils.toBitSet(obj, toType.getDigits());
          // For a String target, a non-string or empty value is written in quotes through
          // toString, so 12 becomes "12" with its quotes; a string that already starts with a
          // double quote is kept.
          case "String":
            if (!(obj instanceof String) || ((String) obj).isEmpty())
              return "\"" + obj.toString() + "\"";
            if (((String) obj).charAt(0) == '"')
              return obj;
          // there was not start quote, means it is probably and expression
          default:
            break;
        }

      } catch (NumberFormatException nfe) {
        // fall thru if we cannot honor the conversion
      }
    }

    // here if want to use generated code to do the conversion

    String ft = fromType.getFullType();
    if (ft == null) ft = fromType.getJavaType();

    if (ft == null) {
      if (obj instanceof Integer) ft = "Integer";
      else if (obj instanceof Short) ft = "Short";
      else if (obj instanceof Long) ft = "Long";
      else if (obj instanceof Byte) ft = "Byte";
      else if (obj instanceof Double) ft = "Double";
      else if (obj instanceof Float) ft = "Float";
      else if (obj instanceof String) ft = "String";
      else if (obj instanceof Boolean) ft = "Boolean";
      else if (obj instanceof BitN) ft = "BitN";
      else if (obj instanceof BigDecimal) ft = "java.math.BigDecimal";
      else if (obj instanceof BigInteger) ft = "java.math.BigInteger";
      else EPLI.Assert(false);
    }

    String tt = toType.getFullType();
    if (tt == null) tt = toType.getJavaType();

    // PEEK TYPE
    if (tt == null && fromType.isControlled() && toType.isControlled()) {
      // this is seen if the java generated name has .peek() which would break reassignment
      int idx = ((String) obj).lastIndexOf(".peek()");
      // idx > 0 leaves alone a text that starts with .peek(); seven is the length of ".peek()".
      if (idx > 0)
        return ((String) obj).substring(0, idx) + ((String) obj).substring(idx + 7);
    }
    // if we need to assign a PLI coded arthimetic like: int x = dcl.varyingChar.length()
    if (fromType.isOrdinalVariable() && toType.isCodedArithmetic() && obj.toString().contains(".value()"))
      return "(" + tt + ".valueOf(" + castTo(tt, null) + obj.toString() + "))";

    // check for contained by
    if (obj instanceof String) {
      // check for containment - ie no conversion needed
      // a character string of another length, or a VARYING one, still takes the target's length
      if (fromType.contains(toType) && !("BitN".equals(tt) && fromType.getDigits() != toType.getDigits())
          && !("String".equals(toType.getJavaType()) && toType.getDigits() > 0 && (toType.isVarying() ? fromType.getDigits() > toType.getDigits()
              : fromType.getDigits() != toType.getDigits() || fromType.isVarying()))) return obj;
      // A character value into a group is used as it stands.
      if (fromType.isCharacter() && toType.isGroup()) return obj;

      // A ".ref()" value of a handle, redefined, by-address or other wrapped type is converted
      // from its plain Java type rather than its full type.
      if ((fromType.isHandlePointer() || fromType.isRedefined() || fromType.isByAddr() || fromType.isWrappered()) &&
          ((String) obj).endsWith(".ref()")) ft = fromType.getJavaType();

      if (toType.isHandlePointer() || toType.isRedefined() || toType.isByAddr() || toType.isWrappered()) tt = toType.getJavaType();

    }

    return convertObjFromTo(obj, ft, tt, false, fromType, toType);
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static Object convertObjFromTo(Object obj,
  // Attributes fromType,
  // Attributes toType,
  // Token token)
  //
  // Description
  // Convert an object from its type to another type.
  //
  // Parameters
  // obj value to convert
  // fromType from type
  // toType to type
  // token source token reference
  //
  // Returns
  // converted type or bogus string if error.
  //////////////////////////////////////////////////////////////////////////
  public static Object convertObjFromTo(Object obj, Attributes fromType, Attributes toType, Token token) {
    Object conv;

    conv = convertObjFromTo(obj, fromType, toType);
    if (conv == null) {
      ErrorHandler.Error(8, token, 310, fromType.declareString(), toType.declareString());
      conv = "\"<conversion error>\"";
    }
    return conv;
  }

  //////////////////////////////////////////////////////////////////////////
  // public static Object convertObjFromToPrimitive(Object obj,
  // String fromType,
  // String toType)
  //
  // Description
  // Convert an object from its type to another type to primitive
  //
  // Parameters
  // obj object to convert
  // fromType from type
  // toType to type
  //
  // Returns
  // object converted
  //////////////////////////////////////////////////////////////////////////
  protected static Object convertObjFromToPrimitive(Object obj, String fromType, String toType) {
    // primitive set to true keeps values for primitive targets and casts numeric constants for
    // numeric targets.
    return convertObjFromTo(obj, fromType, toType, true, null, null);
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static Object convertObjFromTo(Object obj,
  // String fromType,
  // String toType)
  //
  // Description
  // Convert an object from its type to another type.
  //
  // Parameters
  // obj object to convert
  // fromType from type
  // toType to type
  //
  // Returns
  // object converted
  //////////////////////////////////////////////////////////////////////////
  public static Object convertObjFromTo(Object obj, String fromType, String toType) {
    return convertObjFromTo(obj, fromType, toType, false, null, null);
  }

  //////////////////////////////////////////////////////////////////////////
  // public static String convertObjFromToStr(Object obj, String fromType, String toType)
  //
  // Description
  // Convert an object from its type to another type as a source string.
  //
  // Parameters
  // obj object to convert
  // fromType from type
  // toType to type
  //
  // Returns
  // the obj as a string
  //////////////////////////////////////////////////////////////////////////
  public static String convertObjFromToStr(Object obj, String fromType, String toType) {
    // if from == to return variable as a string
    if (fromType.equals(toType)) {
      if ("BitN".equals(fromType) && obj instanceof BitN) {
        long[] longArray = ((BitN) obj).toLongArray();
        if (longArray.length == 0)
          return "BitN.valueOf(new long[] {0L})";
        StringBuilder sb = new StringBuilder();
        sb.append("BitN.valueOf(new long[] {");
        for (int i = 0; i < longArray.length; i++) {
          sb.append(longArray[i]);
          sb.append("L");
          if (i + 1 < longArray.length) {
            sb.append(",");
          }
        }
        sb.append("})");
        return sb.toString();
      }
      else
        return obj.toString();
    }
    // else cast to the specified type
    return castTo(toType, convertObjFromTo(obj, fromType, toType, false, null, null).toString());
  }

  //////////////////////////////////////////////////////////////////////////
  // protected static String boxing(Object obj, Attributes attr)
  //
  // Description
  // Boxing wrapper.
  //
  // Parameters
  // obj object
  // attr attribute
  //
  // Returns
  // String based obj
  //////////////////////////////////////////////////////////////////////////
  protected static String boxing(Object obj, Attributes attr) {
    StringBuilder ret = new StringBuilder();

    // Java has data boxing for primitives, this helps with that
    switch (attr.getJavaType()) {
      case "Integer":
      case "Short":
      case "Byte":
      case "Long":
      case "Float":
      case "Double":
      case "Boolean":
        ret.append(attr.getJavaType());
        ret.append(".valueOf(");
        ret.append(castTo(attr.getJavaType(), obj));
        ret.append(")");
        break;
      case "java.math.BigDecimal":
      case "java.math.BigInteger":
        ret.append(attr.getJavaType());
        ret.append(".valueOf(");
        ret.append(obj);
        ret.append(")");
        break;
      case "BitN":
        // A BitN value becomes a literal made of its words. A number is cast to a single long
        // word. An unquoted String is taken as an expression with a toLong() method. Anything else
        // fails the assertion and, if that returns, falls into default.
        if (obj instanceof BitN) {
          long[] longArray = ((BitN)obj).toLongArray();
          if (longArray.length == 0)
            return "BitN.valueOf(new long[] {0L})";
          ret.append("BitN.valueOf(new long[] {");
          for (int i = 0; i < longArray.length; i++) {
            ret.append(longArray[i]);
            ret.append("L");
            if (i + 1 < longArray.length)
              ret.append(",");
          }
          ret.append("})");
          break;
        }
        else if (obj instanceof Integer || obj instanceof Double)
          return "BitN.valueOf(new long[] {(long)"+obj.toString() + "})";
        else if (obj instanceof String && obj.toString().charAt(0) != '"')
          return "BitN.valueOf(new long[] {"+obj + ".toLong()})";
        else
          EPLI.Assert(false, "boxing(unknown)");
      default:                                         // no boxing required
        ret.append(obj.toString());
        break;
    }

    return ret.toString();
  }



	
	
	/*
	 * Converts a value from one PL/I-mapped Java type to another and produces
	 * the source text for the converted expression.
	 */
	protected static Object convertObjFromTo(Object obj, String fromType, String toType, boolean primitive, Attributes fromAttr, Attributes toAttr)
	{
		// A null target type means no conversion.
		if (toType == null) 
		{
			return obj;
		}

		// Missing attributes become empty ones so the attribute tests below need no null checks.
		if (fromAttr == null)
		{
			fromAttr = new Attributes();
		}
		
		if (toAttr == null)
		{
			toAttr = new Attributes();
		}

		if (fromAttr.isGroup() && toAttr.isGroup())
		{
			return obj;
		}

		// The primitive flag keeps any value for a primitive target and casts numeric constants
		// for numeric targets: Integer 5 to "Long" gives "(long)5".
		if (primitive)
		{
			if (toAttr.isPrimitive())
			{
				return obj;
			}
			else if (("Integer".equals(toType) || "Short".equals(toType) || "Byte".equals(toType) || "Long".equals(toType) || "Double".equals(toType) || "Float".equals(toType))
				&&
				(obj instanceof Integer || obj instanceof Short || obj instanceof Byte || obj instanceof Long || obj instanceof Double || obj instanceof Float))
			{
				return castTo(toType, obj);
			}
		}
		
		// A Stack target converts as its element type; 16 is the length of "java.util.Stack<".
		if (toType.startsWith("java.util.Stack<"))
		{
			toType = toType.substring(16,toType.length()-1);
		}
		EPLI.Assert(fromType != null);
		// A Pointer<T> already dereferenced (a parameter's or an ON unit's local) converts as its T.
		if (fromType.startsWith("Pointer<") && !toType.startsWith("Pointer<") && obj != null && obj.toString().endsWith(".ref()"))
			fromType = fromType.substring(8, fromType.length() - 1);
		// A dummy argument: a value of another type converts to the type the Pointer holds, in a new Pointer.
		if (toType.startsWith("Pointer<") && !fromType.startsWith("Pointer<") && !fromType.startsWith("Array<") && !toType.equals("Pointer<" + fromType + ">")) {
			// Example: Integer 5 into Pointer<Long> converts to Long.valueOf((long)5L) and gives
			// (new Pointer<Long>(Long.valueOf((long)5L))); a null inner result lets the later
			// Pointer rules try.
			Object dummy = convertObjFromTo(obj, fromType, toType.substring(8, toType.length() - 1), primitive, fromAttr, toAttr.baseAttributes());
			if (dummy != null)
				return "(new " + toType + "(" + dummy + "))";
		}
		// Same type: numeric constants become valueOf of a cast, Integer 7 giving
		// Integer.valueOf((int)7).
		if (fromType.equals(toType)) {
			if (obj instanceof Integer || obj instanceof Long || obj instanceof Short || obj instanceof Byte
					|| obj instanceof Double || obj instanceof Float)
				return toType+".valueOf("+castTo(toType, obj)+")";
			else if (obj instanceof String || obj instanceof Reference) {
				String str = obj.toString();
				// Only a double-quoted literal is sized here, while the code is being generated. Any
				// other expression not of the target's length is sized at run time by the next branch.
				if (str.charAt(0) == '"' && "String".equals(toType) && toAttr.getDigits()>0) {
					StringBuilder sb = new StringBuilder(str.substring(1,str.length()-1));
					int posn = 0;
					int len = 0;
					while (posn<sb.length() && len<toAttr.getDigits()) {

						if (sb.substring(posn).matches("\\\\u[0-9a-fA-F]{4}.*"))
						{
							posn += 6;
							len++; // Note len increments in the 'if' braces below...
						}
						else if (sb.substring(posn).matches("\\\\[0-7]{3}.*"))
						{
							sb.insert(posn, "\\");
							posn += 4;
							len++;
						}
						else if (sb.substring(posn).startsWith("\"\""))
						{
							posn += 2;
							len++;
						}
						else if (sb.charAt(posn) == '\b' || sb.charAt(posn) == '\t' || sb.charAt(posn) == '\n' || sb.charAt(posn) == '\f' || sb.charAt(posn) == '\r')
						{
							sb.insert(posn, '\\');
							posn += 2;
							len++;
						}
						else if (sb.charAt(posn) == '\\')
						{
							posn += 2;
							len++;
						}
						else
						{
							posn++;
							len++;
						}
					}
					// Text too long is cut where the count stopped; text too short is padded with
					// spaces for a non-VARYING target. Examples: "AB" into CHAR(4) gives "AB  ",
					// and "ABCDE" into CHAR(3) gives "ABC".
					if (posn<sb.length())
					{
						sb.delete(posn, sb.length());
					}
					else if (len < toAttr.getDigits() && !toAttr.isVarying())
					{
						sb.append(String.format("%-"+(toAttr.getDigits()-len)+"s"," "));
					}
					sb.insert(0, "\"");
					sb.append("\"");
					return sb.toString();
				}
				else if ("String".equals(toType) && toAttr.getDigits() > 0 && str instanceof String
						&& !(fromAttr != null && fromAttr.isCharacter() && fromAttr.getDigits() > 0 && (toAttr.isVarying() ? fromAttr.getDigits() <= toAttr.getDigits()
							: fromAttr.getDigits() == toAttr.getDigits() && !fromAttr.isVarying()))) {
					// Other expressions are sized at run time through toVarChar or toFixedChar
					// with the target length, unless the source is a character value that already
					// fits: no longer than a VARYING target, or of the same length and not VARYING
					// for a fixed one.
					if (toAttr.isVarying())
					{
						return castTo(toType, "EPLIConversion.toVarChar("+str+","+toAttr.getDigits()+")");
					}
					else
					{
						return castTo(toType, "EPLIConversion.toFixedChar("+str+","+toAttr.getDigits()+")");
					}
				}
				else if (!primitive && !toAttr.isPrimitive())
				{
					// Non-primitive targets: wrapped in a new Pointer when the target is a pointer
					// to this type, cut to the target precision when a coded arithmetic source has
					// more digits, rescaled for FIXED DEC, sized for a fixed BIT target of another
					// length, otherwise unchanged.
					if (toAttr.getFullType() != null && toAttr.getFullType().equals("Pointer<"+fromType+">") && !str.startsWith("new Pointer<"))
					{
						return "new Pointer<"+fromType+">("+str+")";
					}					
					else if (fromAttr.isCodedArithmetic() && fromAttr.getDigits() > toAttr.getDigits())
					{
						return CodeBlock.Format("((%1$s)EPLIConversion.Precision(%2$s,%3$s,%4$s))", toAttr.getFullType(), str, toAttr.binaryPrecision(), toAttr.binaryScaling());
					}
					// a FIXED DEC target holds its own scale: places beyond it are cut, fewer filled with zeros
					else if (fromAttr.isDecimal() && fromAttr.getScaling() != toAttr.getScaling())
					{
						// Example: DEC(7,3) into DEC(7,1) gives
						// (x).setScale(1,java.math.RoundingMode.DOWN), so 1.239 becomes 1.2.
						return CodeBlock.Format("(%1$s).setScale(%2$s,java.math.RoundingMode.DOWN)", str, toAttr.getScaling());
					}
					else if ("BitN".equals(toType) && !toAttr.isVarying() && toAttr.getDigits() > 0 && fromAttr.getDigits() != toAttr.getDigits())
					{
						// a bit string of another length is cut, or padded with '0'B, on the right
						return "EPLIConversion.toBitN(" + str + ", " + toAttr.getDigits() + ")";
					}
					else
					{
						return str;
					}
				}
				else
				{
					return castTo(toType,str);
				}
			} else if (obj instanceof BigDecimal) {
				BigDecimal decimal = (BigDecimal)obj;
				// A decimal constant keeps its precision and scale: 12.50 gives precision 4 and
				// scale 2 in the generated constructor.
				return "new java.math.BigDecimal(\""+decimal.toString()+"\", new java.math.MathContext("+decimal.precision()+", "+"java.math.RoundingMode.DOWN"+")).setScale("+decimal.scale()+", "+"java.math.RoundingMode.DOWN"+")";
			} else if (obj instanceof BigInteger) {
				return "new java.math.BigInteger(\""+((BigInteger)obj).toString()+"\")";
			} else if (obj instanceof BitN) {
				// A bit constant goes through its character form (its leading zeros kept), cut or padded
				// with '0'B on the right to the target digits when positive, otherwise of its own length.
				return "EPLIConversion.toBitN(\""+Utils.toVarChar((BitN)obj)+"\","+(toAttr.getDigits()>0&&!toAttr.isVarying()?toAttr.getDigits():(((BitN)obj).length()))+")";
			}
			return obj;
		} else if (fromType.startsWith("Group")) {
			if (toType.equals("String")) {
				return obj + ".toString()";
			} else if (toType.startsWith("Group")) {
				ErrorHandler.Error(4,null,305,new Object[]{fromType,toType});
				return ".fromBytes("+obj+".toBytes())";
			} else {
				ErrorHandler.Error(8,null,306,new Object[]{fromType,toType});
				return null;
			}
		} else if (obj instanceof String || obj instanceof Reference) {
			// Expression sources, given as text. Stack and matching Array wrappers are removed
			// first, so conversion is per element; an Array source converts as its base type
			// except into String, and arrays of groups or of arrays are error 310.
			String expr = obj.toString();
			boolean arrayToArray = false;
			if (fromType.startsWith("java.util.Stack<"))
			{
				fromType = fromType.substring(16,fromType.length()-1);
			}
			if (fromType.startsWith("Array<") && toType.startsWith("Array<"))
			{
				fromType = fromType.substring(6,fromType.length()-1);
				toType   = toType.substring(6,toType.length()-1);
				arrayToArray = true;
			}
			if (fromType.startsWith("Array<")) {
				String baseType = fromType.substring(6,fromType.length()-1); // trailing ">"
				if (baseType.startsWith("Group") || baseType.startsWith("Array<")) {
					ErrorHandler.Error(8,null,310,new Object[]{fromType,toType});
					return null;
				} else if (toType.equals("String")) {
					return "(Array.toString("+expr+",null,0))";
				} else {
					fromType = baseType;
				}
			}

			// Utils.zeroTrim gets true for BigDecimal, Double, Float and FixedBin targets.
			expr = Utils.zeroTrim(expr, "java.math.BigDecimal".equals(toType) || "Double".equals(toType) || "Float".equals(toType) || "FixedBin".equals(toType), false);

			if (fromType.equals("String")) {
				if (toType.equals("java.math.BigDecimal")) {
					// The runtime reads the text (CONVERSION with ONSOURCE when it is no number), the target
					// digits become the MathContext precision, and the extra digits are dropped, not rounded, as the scale then is.
					return "(EPLIConversion.toBigDecimal("+expr+").round(new java.math.MathContext("+toAttr.getDigits()+", "+"java.math.RoundingMode.DOWN"+")).setScale("+toAttr.getScaling()+", "+"java.math.RoundingMode.DOWN"+"))";
				} else if (toType.equals("java.math.BigInteger")) {
					return "(new "+toType+"("+expr+"))";
				} else if (toType.equals("Boolean")) {
					// Literal text decides now: '1'B is TRUE and '0'B FALSE; a quoted string or
					// bit literal of zeros only is FALSE, of zeros and ones with a one TRUE, e.g.
					// '0010'B; a quoted literal with other characters is warning 372 and FALSE.
					// Everything else is tested at run time by EPLIConversion.toBoolean.
					if ("'1'B".equalsIgnoreCase(expr)) {
						return "Boolean.TRUE";
					} else if ("'0'B".equalsIgnoreCase(expr)) {
						return "Boolean.FALSE";
					} else if (expr.length() >=2 && (expr.charAt(0) == '\'' || expr.charAt(0) == '"')) {
						char endchar = expr.charAt(expr.length()-1);
						if (expr.charAt(0) == endchar) {
							if (expr.matches("['\"][0]+['\"]")) {
								return "Boolean.FALSE";
							} else if (expr.matches("['\"][01]+['\"]")) {
								return "Boolean.TRUE";
							} else {
								ErrorHandler.Error(4,null,372,expr);
								return "Boolean.FALSE";
							}
						} else if (endchar == 'b' || endchar == 'B') {
							if (expr.matches("'[0]+'[bB]")) {
								return "Boolean.FALSE";
							} else if (expr.matches("'[01]+'[bB]")) {
								return "Boolean.TRUE";
							} else {
								ErrorHandler.Error(4,null,372,expr);
								return "Boolean.FALSE";
							}
						}
					}
					return "EPLIConversion.toBoolean("+expr+")";
				} else if (toType.equals("FixedBin")) {
					return "(FixedBin.valueOf(EPLIConversion.toBigDecimal("+expr+"),"+toAttr.getDigits()+","+toAttr.getScaling()+"))";
				} else if (toType.equals("Picture")) {
					return "(Picture.valueOf("+(toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\","))+expr+"))";
				} else if (toType.endsWith("BitN")) {
					return "EPLIConversion.toBitN("+expr+", "+(toAttr.isVarying()?0:toAttr.getDigits())+")";
				} else if (toType.startsWith("Group") && fromType.startsWith("Group")) {
					return "(new "+toType.substring(6)+"().copyByValue("+expr+"))";
				} else if (toType.equals("Array<"+fromType+">")) {
					return "new "+toType+"(1,1,this,new "+toType.substring(6,toType.length()-1)+"("+castTo(fromType,expr)+"))";
				} else if (toType.startsWith("Array<")) {
					String baseType = toType.substring(6,toType.indexOf('>',6));
					if (EPLITYPES.eplitypeofjavaclass(baseType) == EPLITYPES.OTHER)
					{
						return "((" + baseType + ") (new " + baseType + "().assign(" + expr + ")))";
					}
					else
					{
						return CodeBlock.Format("new Array<%1$s>(%2$s, null, null, %3$s, \"%4$s\")",baseType,"1, 1",baseType+".valueOf("+castTo(baseType,expr)+")",LHSPLIName==null?"":LHSPLIName);
					}
				} else if (EPLITYPES.eplitypeofjavaclass(toType) == EPLITYPES.OTHER) {
					return "((" + toType + ") (new " + toType + "()).assign(" + expr + "))";
				}
				// Remaining targets use the runtime converter named after the type, e.g. Integer
				// gives (EPLIConversion.toInteger(x)).
				return "(EPLIConversion.to" + toType + "(" + expr + "))";
			} else if (fromType.equals("Picture") || fromType.equals("Complex")) {
				// Picture and Complex sources read their value through baseAccessor,
				// .toRawString() for Picture and .doubleValue() for Complex. Example: a Picture p
				// into FixedBin gives (FixedBin.valueOf(p.toRawString())), and into DEC(7,2) a new
				// BigDecimal followed by setScale(2, ...).
				if (toType.equals("String")) {
					return "(" + expr + ".toString())";
				} else if (toType.matches("Byte|Short|Integer|Long|Float|Double|Boolean")) {
					return "(EPLIConversion.to" + toType + "(" + expr + "))";
				} else if (toType.equals("Picture")) {
					return "(Picture.valueOf(\"" + toAttr.getPicture() + "\"," + expr + baseAccessor(fromType) + "))";
				} else if (useFactory(toType)) {
					return "(" + toType + ".valueOf(" + expr + baseAccessor(fromType) + "))";
				} else {
					// into a FIXED DEC the value takes the target's scale
					return "(new "+toType+"("+expr+baseAccessor(fromType)+"))" + decimalScale(toType, toAttr);
				}
			} else if (fromType.equals("Integer") || fromType.equals("Short") || fromType.equals("Long")
					|| fromType.equals("Byte") || fromType.equals("Double") || fromType.equals("Float")
					|| fromType.equals("Picture") || fromType.equals("Complex") || fromType.equals("FixedBin")
					|| fromType.equals("java.math.BigDecimal") || fromType.equals("java.math.BigInteger")) {

				// A parenthesized numeric expression: to String by concatenation, so (a+b) gives
				// ("" + (a+b)); to Long it gives (Long.valueOf((long)(a+b))) through castTo; types
				// without a factory get a constructor.
				if (expr.charAt(0) == '(')
				{
					if (toType.equals("String")) {
						return "(\"\"+" + expr + ")";
					} else if (toType.equals("Picture")) {
						// the target's picture edits the value, as for a variable below
						return "(new "+toType+(toAttr.getPicture()==null?"(":("(\""+toAttr.getPicture()+"\",")) + expr + "))";
					} else if (useFactory(toType)) {
						return "(" + toType + ".valueOf(" + castTo(toType, expr) + "))";
					} else {
						return "(new " + toType + "(" + castTo(toType, expr) + "))";
					}					
				}
				
				CONSTANT constType;

				// Examples: "-3" is FIXEDCONST, "2.5" FLOATCONST and "x.y" NONCONST.
				if (expr.charAt(0) == '"') 
				{ 
					constType = CONSTANT.STRINGCONST; 
				} else if ("true".equals(expr) || "false".equals(expr)) { 
					constType = CONSTANT.BOOLCONST; 
				} else if ("-0123456789".indexOf(expr.charAt(0)) >= 0 && expr.indexOf('.') >= 0) {
					constType = CONSTANT.FLOATCONST;
				} else if ("-0123456789".indexOf(expr.charAt(0)) >= 0) { 
					constType = CONSTANT.FIXEDCONST; 
				} else { 
					constType = CONSTANT.NONCONST; 
				}

				// Integer target: an integer literal is kept; an expression x gives x.intValue()
				// when the target is primitive or this is an array-to-array conversion, else
				// Integer.valueOf(x.intValue()); other constant kinds fail the assertion.
				if (toType.equals("Integer")) {
					if (constType == CONSTANT.FIXEDCONST) {
						return expr;
					} else if (constType == CONSTANT.NONCONST) {
						if (arrayToArray || toAttr.isPrimitive())
							return expr+".intValue()";
						else
							return toType+".valueOf("+expr+".intValue())";
					} else {
						EPLI.Assert(false);
					}
				} else if (toType.equals("Short") || toType.equals("Long")
						|| toType.equals("Byte") || toType.equals("Double") || toType.equals("Float")) {
					// The accessor is built from the lowercased type name, so Double gives
					// x.doubleValue().
					if (constType == CONSTANT.FIXEDCONST) {
						return expr;
					} else if (constType == CONSTANT.NONCONST) {
						if (arrayToArray || toAttr.isPrimitive())
							return expr+"."+toType.toLowerCase()+"Value()";
						else
							return toType + ".valueOf(" + expr + "." + toType.toLowerCase() + "Value())";
					} else {
						EPLI.Assert(false);
					}
				} else if (toType.equals("FixedBin")) {
					return "(FixedBin.valueOf("+expr+"))";
				} else if (toType.equals("java.math.BigDecimal")) {
					// Integer sources go through longValue, e.g. x into DEC(7,2) gives (new
					// java.math.BigDecimal(x.longValue())).setScale(2,
					// java.math.RoundingMode.DOWN); floating, picture, FixedBin and complex
					// sources go through doubleValue, cut to the target digits and scale when
					// digits are given.
					if (fromType.equals("Integer") || fromType.equals("Short") || fromType.equals("Long") || fromType.equals("Byte")) {
						return "(new java.math.BigDecimal(" + expr + ".longValue()))" + decimalScale(toType, toAttr);
					} else if (fromType.equals("Double") || fromType.equals("Float")
							|| fromType.equals("Picture") || fromType.equals("FixedBin") || fromType.equals("Complex"))
					{
						if (toAttr.getDigits() > 0) {
							return "(new java.math.BigDecimal("+expr+".doubleValue(), new java.math.MathContext("+toAttr.getDigits()+", "+"java.math.RoundingMode.DOWN"+")).setScale("+toAttr.getScaling()+", "+"java.math.RoundingMode.DOWN"+"))";
						} else {
							return "(new java.math.BigDecimal(" + expr + ".doubleValue()))";
						}
					}
					else if (fromType.equals("java.math.BigInteger"))
					{
						if (toAttr.getDigits() > 0) {
							return "(new java.math.BigDecimal("+expr+", new java.math.MathContext("+toAttr.getDigits()+", "+"java.math.RoundingMode.DOWN"+")))";
						} else {
							return "(new java.math.BigDecimal(" + expr + "))";
						}
					}
				} else if (toType.equals("java.math.BigInteger")) {
					// FixedBin goes through longValue, the other numeric sources through
					// toBigInteger.
					if (fromType.equals("FixedBin"))
						return "(java.math.BigInteger.valueOf("+expr+".longValue()))";
					else
						return "(new java.math.BigInteger("+expr+".toBigInteger()))";
				} else if (toType.equals("Picture")) {
					return "(new "+toType+(toAttr.getPicture()==null?"(":("(\""+toAttr.getPicture()+"\",")) + expr + "))";
				} else if (toType.equals("Complex")) {
					return "(" + toType + ".valueOf(" + expr + "))";
				} else if(toType.equals("String")) {
					if (constType == CONSTANT.STRINGCONST) {
						return expr;
					} else {
						return expr + ".toString()";
					}
				} else if(toType.equals("Boolean")) {
					if (constType == CONSTANT.BOOLCONST) {
						return expr;
					} else {
						return "("+expr+".intValue()!=0)";
					}
				}
			}

			// Bit string sources: to String as bit text, with the source length when not VARYING;
			// to Boolean and numeric types by EPLIConversion; to FixedBin through a long with the
			// target digits and scale.
			if (fromType.endsWith("BitN")) {
				if (toType.equals("String")) {
					if (fromAttr.isVarying()) {
						return "EPLIConversion.toVarChar("+expr+")";
					} else {
						return "EPLIConversion.toVarChar("+expr+", "+fromAttr.getDigits()+")";
					}
				} else if (toType.equals("Boolean")) {
					return "EPLIConversion.toBoolean("+expr+")";
				} else if (toType.equals("Integer")) {
					return "(EPLIConversion.toInteger(" + expr + "))";
				} else if (toType.equals("Short")) {
					return "(EPLIConversion.toShort(" + expr + "))";
				} else if (toType.equals("Byte")) {
					return "(EPLIConversion.toByte(" + expr + "))";
				} else if (toType.equals("Long")) {
					return "(EPLIConversion.toLong(" + expr + "))";
				} else if (toType.equals("Double")) {
					return "(EPLIConversion.toDouble(" + expr + "))";
				} else if (toType.equals("Float")) {
					return "(EPLIConversion.toFloat(" + expr + "))";
				} else if (toType.equals("FixedBin")) {
					return "(FixedBin.valueOf(EPLIConversion.toLong("+expr+"),"+toAttr.getDigits()+","+toAttr.getScaling()+"))";
				} else if (toType.equals("java.math.BigDecimal")) {
					return "(EPLIConversion.toBigDecimal("+expr+"))";
				} else if (toType.equals("java.math.BigInteger")) {
					return "(EPLIConversion.toBigInteger("+expr+"))";
				}
			}

			// Boolean sources become 1 or 0 of the target type, or the text '1'B or '0'B for
			// String.
			if ("Boolean".equals(fromType)) {
				if (toType.equals("Integer")) {
					return "(" + expr + "?1:0)";
				} else if (toType.equals("Short")) {
					return "(" + expr + "?(short)1:(short)0)";
				} else if (toType.equals("Long")) {
					return "(" + expr + "?(long)1:(long)0)";
				} else if (toType.equals("Byte")) {
					return "(" + expr + "?(byte)1:(byte)0)";
				} else if (toType.equals("Double")) {
					return "(" + expr + "?1.0:0.0)";
				} else if (toType.equals("Float")) {
					return "(" + expr + "?(float)1.0:(float)0.0)";
				} else if (toType.equals("FixedBin")) {
					return "(FixedBin.valueOf((" + expr + "?1:0)," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
				} else if (toType.equals("FixedBin") || toType.equals("java.math.BigDecimal")) {
					return "(new " + toType + "(" + expr + "?1:0))";
				} else if (toType.equals("String")) {
					return "(" + expr + "?\"'1'B\":\"'0'B\")";
				}
			}

            // Decimal sources reach primitive targets through toBigInteger, so the fraction is
            // dropped first: 2.7 gives 2. toPlainString writes the String without exponent
            // notation.
            if (fromType.equals("java.math.BigDecimal")) {
                if (toType.equals("Integer")) {
                    return "(" + expr + ".toBigInteger().intValue())";
                } else if (toType.equals("Short")) {
                    return "(" + expr + ".toBigInteger().shortValue())";
                } else if (toType.equals("Long")) {
                    return "(" + expr + ".toBigInteger().longValue())";
                } else if (toType.equals("Byte")) {
                    return "(" + expr + ".toBigInteger().byteValue())";
                } else if (toType.equals("Double")) {
                    return "(" + expr + ".toBigInteger().doubleValue())";
                } else if (toType.equals("Float")) {
                    return "(" + expr + ".toBigInteger().floatValue())";
                } else if (toType.equals("FixedBin")) {
                    return "(FixedBin.valueOf(" + expr + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
                } else if (toType.equals("java.math.BigInteger")) {
                    return "(" + toType + ".valueOf(" + expr + ".longValue()))";
                } else if (toType.equals("String")) {
                    return "(" + expr + ".toPlainString())";
                }
            }
			
			// Fallback targets for any expression source not handled above; a VARYING bit target
			// passes length 0.
			if (toType.equals("String")) {
				return expr + ".toString()";
			} else if (toType.endsWith("BitN")) {
				return "EPLIConversion.toBitN(" + expr + ", " + (toAttr.isVarying() ? 0 : toAttr.getDigits()) + ")";
			} else if (toType.equals("Picture")) {
				return "EPLIConversion.toPicture(" + expr + ", \"" + toAttr.getPicture() + "\")";
			} else if (toType.equals("Complex")) {
				return "EPLIConversion.toComplex(" + expr + ")";
			}
		} else {
			// constant values: produce the literal source text directly
			if (obj instanceof Integer) {
				Integer iobj = (Integer)obj;
				switch (toType) {
					case "String":
						return "\"" + iobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + iobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + iobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + iobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + iobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + iobj.intValue() + ".0)";
					case "Float":
						return "Float.valueOf((float)" + iobj.intValue() + ".0)";
					case "Boolean":
						return iobj.intValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "((int)" + iobj.intValue() + "))";
					case "java.math.BigInteger":
						return "(new " + toType + "((int)" + iobj.intValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((int)" + iobj.intValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + iobj.intValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + iobj.intValue() + "))";
					case "Complex":
						return "Complex.valueOf((double)" + iobj.intValue() + ")";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + iobj.intValue() + ")";
					default:
						if (toAttr.isGroup()) {
							return "" + iobj.intValue();
						}
						break;
				}
			} else if (obj instanceof Short) {
				// Short and Byte constants follow the Integer rules, without the Complex and group
				// cases.
				Short sobj = (Short)obj;
				switch (toType) {
					case "String":
						return "\"" + sobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + sobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + sobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + sobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + sobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + sobj.intValue() + ".0)";
					case "Float":
						return "Float.valueOf((float)" + sobj.intValue() + ".0)";
					case "Boolean":
						return sobj.shortValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "((int)" + sobj.intValue() + "))";
					case "java.math.BigInteger":
						return "(new " + toType + "((int)" + sobj.intValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((int)" + sobj.intValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + sobj.intValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + sobj.intValue() + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + sobj + ")";
					default:
						break;
				}
			} else if (obj instanceof Byte) {
				Byte bobj = (Byte)obj;
				switch (toType) {
					case "String":
						return "\"" + bobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + bobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + bobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + bobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + bobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + bobj.intValue() + ".0)";
					case "Float":
						return "Float.valueOf((float)" + bobj.intValue() + ".0)";
					case "Boolean":
						return bobj.byteValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "((int)" + bobj.intValue() + "))";
					case "java.math.BigInteger":
						return "(new " + toType + "((int)" + bobj.intValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((int)" + bobj.intValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + bobj.intValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + bobj.intValue() + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + bobj + ")";
					default:
						break;
				}
			} else if (obj instanceof Boolean) {
				// Boolean constants use 1 or 0; the String form is the bit literal text '1'B or
				// '0'B in quotes, and a BitN target pads to the target digits through toBitN.
				Boolean bobj = (Boolean)obj;
				String ival = bobj.booleanValue() ? "1" : "0";
				switch (toType) {
					case "String":
						return "\"'" + ival + "'B\"";
					case "Integer":
						return "Integer.valueOf((int)" + ival + ")";
					case "Short":
						return "Short.valueOf((short)" + ival + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + ival + ")";
					case "Long":
						return "Long.valueOf((long)" + ival + ")";
					case "Double":
						return "Double.valueOf((double)" + ival + ".0)";
					case "Float":
						return "Float.valueOf((float)" + ival + ".0)";
					case "Boolean":
						return bobj.booleanValue() ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "((int)" + ival + "))";
					case "java.math.BigInteger":
						return "(new " + toType + "((int)" + ival + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((int)" + ival + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "BitN":
						// '1'B or '0'B padded with '0'B on the right to the target digits
						return "EPLIConversion.toBitN(Boolean." + (bobj.booleanValue() ? "TRUE" : "FALSE") + ", " + (toAttr.isVarying() ? 0 : toAttr.getDigits()) + ")";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + ival + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + ival + ")";
					default:
						break;
				}
			} else if (obj instanceof Long) {
				// Long constants go into BigDecimal through their decimal string, keeping every
				// digit.
				Long lobj = (Long)obj;
				switch (toType) {
					case "String":
						return "\"" + lobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + lobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + lobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + lobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + lobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + lobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + lobj.floatValue() + ")";
					case "Boolean":
						return lobj.longValue() != 0L ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "(\"" + lobj.longValue() + "\"))";
					case "java.math.BigInteger":
						return "(" + toType + ".valueOf((long)" + lobj.longValue() + "L))";
					case "FixedBin":
						return "(FixedBin.valueOf((long)" + lobj.longValue() + "L," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + lobj.longValue() + "L})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + lobj.longValue() + "L))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + lobj + ")";
					default:
						break;
				}
			} else if (obj instanceof BigInteger) {
				// For BigDecimal and BigInteger targets a BigInteger constant comes back as a Java
				// number object rather than source text.
				BigInteger biobj = (BigInteger)obj;
				switch (toType) {
					case "String":
						return "\"" + biobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + biobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + biobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + biobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + biobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + biobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + biobj.floatValue() + ")";
					case "Boolean":
						return biobj.intValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return new BigDecimal(biobj.toString());
					case "java.math.BigInteger":
						return biobj;
					case "FixedBin":
						return "(new " + toType + "(\"" + biobj.toString() + "\"))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + biobj.longValue() + "L})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + biobj.toString() + "L))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + biobj.toString() + ")";
					default:
						break;
				}
			} else if (obj instanceof BigDecimal) {
				// BigDecimal constants: BigDecimal and BigInteger targets get number objects back,
				// and a Picture receives the digits as a quoted string.
				BigDecimal bdobj = (BigDecimal)obj;
				switch (toType) {
					case "String":
						return "\"" + bdobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + bdobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + bdobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + bdobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + bdobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + bdobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + bdobj.floatValue() + ")";
					case "Boolean":
						return bdobj.intValue() != 0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return bdobj;
					case "java.math.BigInteger":
						return bdobj.toBigInteger();
					case "FixedBin":
						return "(new " + toType + "(\"" + bdobj.toString() + "\"))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + bdobj.longValue() + "L})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,\"":("\""+toAttr.getPicture()+"\",\"")) + bdobj.toString() + "\"))";
					case "Complex":
						return "Complex.valueOf((double)" + bdobj.doubleValue() + ")";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + bdobj.toString() + ")";
					default:
						break;
				}
			} else if (obj instanceof Double) {
				// Double constants into BigDecimal use the double's text, e.g. 0.1 gives new
				// java.math.BigDecimal("0.1").
				Double dobj = (Double)obj;
				switch (toType) {
					case "String":
						return "\"" + dobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + dobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + dobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + dobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + dobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + dobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + dobj.floatValue() + ")";
					case "Boolean":
						return dobj.doubleValue() != 0.0 ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "(\"" + dobj.doubleValue() + "\"))";
					case "java.math.BigInteger":
						return "(new " + toType + "((long)" + dobj.longValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((double)" + dobj.doubleValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + dobj.longValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + dobj.doubleValue() + "))";
					case "Complex":
						return "Complex.valueOf((double)" + dobj.doubleValue() + ")";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + dobj + ")";
					default:
						break;
				}
			} else if (obj instanceof Float) {
				// Float constants into FixedBin go through longValue, so the fraction is cut: 2.5
				// gives 2.
				Float fobj = (Float)obj;
				switch (toType) {
					case "String":
						return "\"" + fobj.toString() + "\"";
					case "Integer":
						return "Integer.valueOf((int)" + fobj.intValue() + ")";
					case "Short":
						return "Short.valueOf((short)" + fobj.shortValue() + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + fobj.byteValue() + ")";
					case "Long":
						return "Long.valueOf((long)" + fobj.longValue() + "L)";
					case "Double":
						return "Double.valueOf((double)" + fobj.doubleValue() + ")";
					case "Float":
						return "Float.valueOf((float)" + fobj.floatValue() + ")";
					case "Boolean":
						return fobj.floatValue() != 0.0F ? "Boolean.TRUE" : "Boolean.FALSE";
					case "java.math.BigDecimal":
						return "(new " + toType + "(\"" + fobj.floatValue() + "\"))";
					case "java.math.BigInteger":
						return "(new " + toType + "((long)" + fobj.longValue() + "))";
					case "FixedBin":
						return "(FixedBin.valueOf((long)" + fobj.longValue() + "," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + fobj.longValue() + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + fobj.floatValue() + "))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + fobj + ")";
					default:
						break;
				}
			} else if (obj instanceof BitN) {
				// Bit constants use their first 64-bit word for numeric targets, bit 0 for Boolean
				// and their bit text for String.
				BitN bsobj = (BitN)obj;
				switch (toType) {
					case "Integer":
						return "Integer.valueOf((int)" + bsobj.toLongArray()[0] + ")";
					case "Short":
						return "Short.valueOf((short)" + bsobj.toLongArray()[0] + ")";
					case "Byte":
						return "Byte.valueOf((byte)" + bsobj.toLongArray()[0] + ")";
					case "Long":
						return "Long.valueOf((long)" + bsobj.toLongArray()[0] + ")";
					case "Double":
						return "Double.valueOf((double)" + bsobj.toLongArray()[0] + ")";
					case "Float":
						return "Float.valueOf((float)" + bsobj.toLongArray()[0] + ")";
					case "Boolean":
						return "Boolean.valueOf((" + bsobj.get(0) + "!=0))";
					case "String":
					{
						StringBuilder ret = new StringBuilder("\"");
						ret.append(Utils.toVarChar(bsobj));
						ret.append("\"");
						return ret.toString();
					}
					case "java.math.BigDecimal":
						return "(new " + toType + "(" + bsobj.toLongArray()[0] + "L))";
					case "java.math.BigInteger":
						return "(new " + toType + "(" + bsobj.toLongArray()[0] + "L))";
					case "FixedBin":
						return "(FixedBin.valueOf(" + bsobj.toLongArray()[0] + "L," + toAttr.getDigits() + "," + toAttr.getScaling() + "))";
					case "BitN":
						return toType + ".valueOf(new long[]{(long)" + bsobj.toLongArray()[0] + "})";
					case "Picture":
						return "(Picture.valueOf(" + (toAttr.getPicture()==null?"null,":("\""+toAttr.getPicture()+"\",")) + bsobj.toLongArray()[0] + "L))";
					case "byte":
					case "short":
					case "int":
					case "long":
					case "float":
					case "double":
						return "((" + toType + ")" + bsobj.toLongArray()[0] + ")";
					default:
						break;
				}
			}
		}

		// An Array target not handled above wraps the value as a one-element array with bounds 1,
		// 1.
		if (toType.startsWith("Array<") && !fromType.equals("Group"))
		{
			return CodeBlock.Format("new Array<%1$s>(%2$s, null, null, %3$s, \"%4$s\")",fromType,"1, 1",obj.toString(), "");
		}
		
		// Pointer-to-source target: an expression is wrapped as it is, a constant object is first
		// converted to its own type, and a quoted literal becomes the source type's valueOf of a
		// cast inside the Pointer.
		String tmp = "Pointer<"+fromType+">";
		if (tmp.equals(toType) ) {
			if ((obj instanceof String || obj instanceof Reference) && obj.toString().length()>0 && obj.toString().charAt(0) != '"') {
				return "(new "+tmp+"("+obj.toString()+"))";
			} else if (!(obj instanceof String || obj instanceof Reference)) {
				// a constant (a BitN, a BigDecimal) converts as to its own type first
				return "(new "+tmp+"("+convertObjFromTo(obj, fromType, fromType, primitive, fromAttr, toAttr.baseAttributes())+"))";
			} else {
				return "(new "+tmp+"("+fromType+".valueOf("+castTo(fromType,obj.toString())+")))";
			}
		}
		// From a pointer to the target type the value is dereferenced with .ref(), added only if
		// not already there.
		tmp = "Pointer<"+toType+">";
		if (tmp.equals(fromType) ) {
			if (obj.toString().endsWith(".ref()")) {
				return obj.toString();
			} else {
				return "(" + obj.toString()+".ref())";
			}
		}
		
		// Between two other pointer types the text gets a cast, e.g. ((Pointer<X>)p).
		if (fromType.startsWith("Pointer<") && toType.startsWith("Pointer<"))
		{
			return castTo(toType, obj.toString());
		}
				
		// Any other pointer target: a constant is boxed into the base type, with a primitive cast
		// for wrapped bases (int for Integer, otherwise the lowercased name, so a Long base gives
		// Long.valueOf((long)value)), or else constructed; a text expression is wrapped directly.
		if (toType.startsWith("Pointer<")) {
			if (isConstant(obj)) {
				String bt = toAttr.getBaseType();
				if (toAttr.isWrappered()) {
					String pt = "Integer".equals(bt)?"int":bt.toLowerCase();
					return "(new "+toType+"("+bt+".valueOf(("+pt+")"+obj.toString()+")))";
				} else {
					return "(new "+toType+"(new "+bt+"("+obj.toString()+")))";
				}
			} else if (obj instanceof String) {
				return "(new "+toType+"("+obj.toString()+"))";
			}
		}

		// No rule matched: error 331 with the value and both types, and null.
		ErrorHandler.Error(8,null,331,new Object[]{obj,fromType,toType});
		return null;
	}


	/** The setScale that gives a FIXED DEC target with digits its scale, for 3 into DEC(7,2) 3.00. */
	private static String decimalScale(String toType, Attributes toAttr) {
		return "java.math.BigDecimal".equals(toType) && toAttr.getDigits() > 0 ? ".setScale(" + toAttr.getScaling() + ", java.math.RoundingMode.DOWN)" : "";
	}

	/**
	 * Types created through valueOf; Group, String, BigDecimal and BigInteger are created with a
	 * constructor instead.
	 */
	private static boolean useFactory(String type) {
		return !"Group".equals(type) && !"String".equals(type) && !"java.math.BigDecimal".equals(type) && !"java.math.BigInteger".equals(type);
	}

	/**
	 * Accessor text appended after an expression of the given type to read its base value, e.g.
	 * Picture gives .toRawString() and FixedBin .toString().
	 */
	protected static String baseAccessor(String type) {
		switch (type) {
		default:
			// Unlisted types lowercase their name, so "Double" gives ".doubleValue()". BitN
			// values need no accessor.
			return "." + type.toLowerCase() + "Value()";
		case "Picture":
			return ".toRawString()";
		case "Integer":
			return ".intValue()";
		case "Complex":
			return ".doubleValue()";
		case "String":
		case "java.math.BigDecimal":
		case "java.math.BigInteger":
		case "FixedBin":
			return ".toString()";
		case "BitN":
			return "";
		}
	}

	// Unwraps "Type.valueOf(x)" to "x", otherwise appends the matching xxxValue() accessor.
	private static String toPrimitive(String expr, String type) {
		// Example: ("Integer.valueOf(5)", "Integer") gives "5", 16 being the length of
		// "Integer.valueOf("; ("x", "Long") gives "x.longValue()".
		if (expr.startsWith(type + ".valueOf(")) {
			return expr.substring(type.length() + 9, expr.length() - 1);
		}
		StringBuilder ret = new StringBuilder();
		ret.append(expr);
		if (type.equals("Integer")) {
			ret.append(".intValue()");
		} else {
			ret.append(".");
			ret.append(type.toLowerCase());
			ret.append("Value()");
		}
		return ret.toString();
	}

	/**
	 * Tells whether the generated expression appears to be a single wrapped value, i.e. it has no
	 * top-level operator, numeric or boolean literal, primitive cast or primitive accessor.
	 *
	 * @param expr the object to be casted
	 * @return whether the expression "appears" wrapped
	 */
	private static boolean isWrappered(Object expr) {
		if (expr == null || !(expr instanceof String)) { return false; }
		// wrapped is true while the scan is at top level, paren counts depth inside calls, and
		// inName tells whether the last character belongs to a name.
		int paren = 0;
		boolean wrapped = true;
		boolean inName = false;
		String exprstr = expr.toString();
		if (exprstr.length() > 0 && exprstr.charAt(0) == '"') {
			return false;
		}
		for (int i = 0; i < exprstr.length(); i ++) {
			switch (exprstr.charAt(i)) {
				case '*':
				case '+':
				case '-':
				case '/':
				case '<':
				case '>':
				case '^':
				case '=':
				case '!':
					// An operator at top level means more than one value.
					if (wrapped) {
						return false;
					}
					inName = false;
					break;
				case 'a':
				case 'c':
				case 'e':
				case 'g':
				case 'h':
				case 'j':
				case 'k':
				case 'm':
				case 'n':
				case 'o':
				case 'p':
				case 'q':
				case 'r':
				case 'u':
				case 'v':
				case 'w':
				case 'x':
				case 'y':
				case 'z':
				case 'A':
				case 'B':
				case 'C':
				case 'D':
				case 'E':
				case 'F':
				case 'G':
				case 'H':
				case 'I':
				case 'J':
				case 'K':
				case 'L':
				case 'M':
				case 'N':
				case 'O':
				case 'P':
				case 'Q':
				case 'R':
				case 'S':
				case 'U':
				case 'V':
				case 'W':
				case 'X':
				case 'Y':
				case 'Z':
				case '_':
				case '$':
					inName = true;
					break;
				case '.':
					inName = false;
					break;
				case '0':
				case '1':
				case '2':
				case '3':
				case '4':
				case '5':
				case '6':
				case '7':
				case '8':
				case '9':
					// A digit starting a token at top level is a numeric literal; inside a name,
					// as in x1, it is allowed.
					if (wrapped && !inName) {
						return false;
					}
					break;
				case '(':
					// A '(' after a name opens a call and the scan leaves top level until its ')'
					// closes; a leading '(' not after a name is passed over. Example: "a.b(1+2).c"
					// gives true, since 1+2 is inside the call.
					if (!wrapped || inName) {
						paren ++;
						wrapped = false;
					}
					inName = false;
					break;
				case ')':
					if (!wrapped) {
						paren --;
						wrapped = (paren == 0);
					}
					inName = false;
					break;
				// At top level the start of a primitive accessor or cast such as shortValue() or
				// short) marks an unboxed value; otherwise the letter is part of a name. The cases
				// below do the same for their types and for true and false.
				case 's':
					if (wrapped && (exprstr.substring(i).startsWith("shortValue()") || exprstr.substring(i).startsWith("short)"))) {
						return false;
					}
					inName = true;
					break;
				case 'i':
					if (wrapped && (exprstr.substring(i).startsWith("intValue()") || exprstr.substring(i).startsWith("int)"))) {
						return false;
					}
					inName = true;
					break;
				case 'l':
					if (wrapped && (exprstr.substring(i).startsWith("longValue()") || exprstr.substring(i).startsWith("long)"))) {
						return false;
					}
					inName = true;
					break;
				case 'f':
					if (wrapped && (exprstr.substring(i).startsWith("floatValue()") || exprstr.substring(i).startsWith("float)") || exprstr.substring(i).startsWith("false"))) {
						return false;
					}
					inName = true;
					break;
				case 'd':
					if (wrapped && (exprstr.substring(i).startsWith("doubleValue()") || exprstr.substring(i).startsWith("double)"))) {
						return false;
					}
					inName = true;
					break;
				case 'b':
					if (wrapped && (exprstr.substring(i).startsWith("byteValue()") || exprstr.substring(i).startsWith("byte)") || exprstr.substring(i).startsWith("booleanValue()") || exprstr.substring(i).startsWith("boolean)"))) {
						return false;
					}
					inName = true;
					break;
				case 't':
					if (wrapped && exprstr.substring(i).startsWith("true")) {
						return false;
					}
					inName = true;
					break;
				default:
					inName = true;
					break;
			}
		}
		return true;
	}

	// Produces generated code converting obj to the given type, by accessor, conversion call or cast.
	protected static String castTo(String type, Object obj) {
		StringBuilder ret = new StringBuilder();
		boolean wrappered = false;
		// Numeric and Boolean types: a wrapped object expression is unboxed by toPrimitive, e.g.
		// ("Integer", "a.b") gives a.b.intValue(); an empty string literal becomes a zero or
		// false, another quoted literal is read by EPLIConversion, and a Java cast prefix is
		// added, so ("Long", 5L) gives (long)5L.
		switch (type) {
			case "Integer":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Integer");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0.0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.intValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(int)");
				break;
			case "Short":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Short");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.shortValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(short)");
				break;
			case "Byte":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Byte");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.byteValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(byte)");
				break;
			case "Long":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Long");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0L";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.longValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(long)");
				break;
			case "Double":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Double");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0.0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.doubleValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(double)");
				break;
			case "Float":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Float");
					}
					if (obj instanceof String) {
						if (obj.toString().equals("\"\"")) {
							obj = "0.0";
						} else if (obj.toString().startsWith("\"")) {
							obj = "EPLIConversion.floatValue(" + obj.toString() + ")";
						}
					}
				}
				ret.append("(float)");
				break;
			case "Boolean":
				if (obj != null) {
					if (isWrappered(obj)) {
						return toPrimitive(obj.toString(), "Boolean");
					}
					if (obj instanceof String && obj.toString().equals("\"\"")) {
						obj = "false";
					}
				}
				ret.append("(boolean)");
				break;
			default:
				// Pointer types wrap the value in a cast, ((Pointer<X>)p); any other type gives
				// the text unchanged, or an empty string for null.
				if (type.startsWith("Pointer")) {
					ret.append("((");
					ret.append(type);
					ret.append(")");
					wrappered = true;
				} else {
					if (obj != null) {
						return obj.toString();
					}
				}
		}
		if (obj != null) {
			if (ret.length() == 0) {
				return obj.toString();
			}
			ret.append(obj);
			// A Long object needs the L suffix to stay a long literal in the generated source.
			if (obj instanceof Long && "Long".equals(type)) {
				ret.append("L");
			}
		}
		if (wrappered) {
			ret.append(")");
		}
		return ret.toString();
	}

	/**
	 * Removes the first cast, i.e. a parenthesized type name, from the generated expression.
	 * The text is returned unchanged when no such cast is found.
	 */
	public static String deCast(String text) {
		int cnt = 0;
		int lastlparen = 0;
		// The cast must open the text, possibly after other opening parentheses: "(int)x" gives
		// "x" and "((int)x)" gives "(x)", while "f((int)x)" and "(a+b)" come back unchanged. A
		// text with no closing parenthesis, the empty one included, fails the assertion.
		for (int i = 0; i < text.length(); i ++) {
			if (text.charAt(i) == '(') {
				cnt ++;
				lastlparen = i;
			} else if (text.charAt(i) == ')') {
				if (cnt > 0) {
					if (lastlparen > 0) {
						return text.substring(0, lastlparen) + text.substring(i + 1);
					} else {
						return text.substring(i + 1);
					}
				} else {
					EPLI.Assert(false, "decast");
					return text;
				}
			} else if (cnt == 0) {
				return text;
			} else if (text.charAt(i) >= 'a' && text.charAt(i) <= 'z'
					|| text.charAt(i) >= 'A' && text.charAt(i) <= 'Z'
					|| text.charAt(i) >= '0' && text.charAt(i) <= '9'
					|| text.charAt(i) == '.' || text.charAt(i) == '_' || text.charAt(i) == '$') {
				// type name character, keep scanning
			} else {
				return text;
			}
		}
		EPLI.Assert(false, "decast");
		return text;
	}

	// Strips parentheses that enclose the whole expression.
	public static String deParen(String text) {
		// Returns text unchanged when a character outside all parentheses appears before the end;
		// otherwise one outer pair is stripped and the step repeats while the result starts with
		// '('. Examples: "((a))" gives "a", "(a+b)" gives "a+b", "(a)+(b)" and the empty string
		// are unchanged.
		int cnt = 0;
		int len = text.length();
		for (int i = 0; i < len; i ++) {
			if (text.charAt(i) == '(') {
				cnt ++;
			} else if (text.charAt(i) == ')') {
				cnt --;
			} else if (cnt == 0) {
				return text;
			}
		}
		if (cnt == 0 && len > 0) {
			text = text.substring(1, len - 1);
			if (!text.isEmpty() && text.charAt(0) == '(') {
				return deParen(text);
			}
			return text;
		}
		return text;
	}

	protected Object reqVisit(ParserRuleContext ctx, String name, ParserRuleContext near) {
		// Visits a required child; when it is missing, error 341 naming it is reported at near's
		// first token and null returned, so near must not be null then.
		if (ctx != null) {
			return visit(ctx);
		}
		else {
			ErrorHandler.Error(8, near.getStart(), 341, name);
			return null;
		}
	}

	protected Object notSupportedVisit(ParserRuleContext ctx, String option) {
		// Unsupported optional parts are still visited, after a severity 0 message 336 naming the
		// option; a missing part gives null without a message.
		if (ctx != null) {
			ErrorHandler.Error(0, ctx.getStart(), 336, option);
			return visit(ctx);
		}
		else {
			return null;
		}
	}

	protected Object notSupportedVisit(List<?> ctxlist, String option) {
		// The message points at the first element's token; then every rule context in the list is
		// visited and the first non-null result returned.
		if (ctxlist != null && ctxlist.size() != 0) {
			Object obj = ctxlist.get(0);
			if (obj instanceof ParserRuleContext) {
				ErrorHandler.Error(0, ((ParserRuleContext)obj).getStart(), 336, option);
			} else if (obj instanceof TerminalNode) {
				ErrorHandler.Error(0, ((TerminalNode)obj).getSymbol(), 336, option);
			} else {
				EPLI.Assert(false);
			}
			return maybeVisit(ctxlist);
		}
		else {
			return null;
		}
	}

	protected void notSupportedVisit(TerminalNode tn, String option) {
		// A terminal only gets the message; there is nothing to visit.
		if (tn != null) {
			ErrorHandler.Error(0, tn.getSymbol(), 336, option);
		}
	}

	protected Object maybeVisit(ParserRuleContext ctx) {
		// Visits ctx when present, else returns null.
		if (ctx != null) {
			return visit(ctx);
		}
		else {
			return null;
		}
	}

	protected Object maybeVisit(List<?> ctx) {
		// Visits each rule context in order, skipping other elements such as terminal nodes, and
		// returns the first non-null result: while first is still null each new visit may set it.
		Object first = null;
		if (ctx != null) {
			for (Object aCtx : ctx) {
				if (aCtx instanceof ParserRuleContext) {
					if (first == null) {
						first = visit((ParserRuleContext) aCtx);
					} else {
						visit((ParserRuleContext) aCtx);
					}
				}
			}
		}
		return first;
	}
}
