/*
 * Drives a PL/I compilation from option state to running program. The option settings live in
 * static fields, which the SetMode, RemoveMode, is and GetMode overloads write and read. Compile
 * sends one source through the enabled macro, SQL, ETP and DLI preprocessor stages; each stage
 * writes a temporary file that becomes the next stage's input, ending with the main PL/I parse and
 * two visitor passes. Load, Link and Go then run javac, jar and java as child processes. Every
 * stage checks the shared return code kept by SetRC and runs only while GetRC() is at most 4.
 */
package com.welbenex.epli;

import com.welbenex.ecc.HCILicensing;
import com.welbenex.epli.dlipp.DLIPP;
import com.welbenex.epli.dlipp.DLIPPActions;
import com.welbenex.epli.dlipp.DLIPPT;
import com.welbenex.epli.etppp.EPLETPActions;
import com.welbenex.epli.etppp.PLETP;
import com.welbenex.epli.etppp.PLETPT;
import com.welbenex.epli.mpp.EPLPPhase1;
import com.welbenex.epli.mpp.EPLPPhase2;
import com.welbenex.epli.mpp.PLP;
import com.welbenex.epli.mpp.PLPT;
import com.welbenex.epli.pli.BranchTargetBuffer;
import com.welbenex.epli.pli.EPLIPhase1;
import com.welbenex.epli.pli.EPLIPhase2;
import com.welbenex.epli.pli.PLI;
import com.welbenex.epli.pli.PLIT;
import com.welbenex.epli.sqlpp.EPLSQLActions;
import com.welbenex.epli.sqlpp.PLSQL;
import com.welbenex.epli.sqlpp.PLSQLT;
import com.welbenex.epli.tokens.SourceToken;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URISyntaxException;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.nio.charset.UnsupportedCharsetException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Set;
import java.util.Stack;
import java.util.TreeMap;
import java.util.Vector;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.tree.ParseTree;


/**
 * Holds nearly all compiler state in static fields, so one compilation's settings and unit stacks
 * are visible to every caller; initialize puts the options back to their start values between
 * runs.
 */
public class EPLICompiler {




	
	/**
	 * Option keys for the SetMode, RemoveMode, is and GetMode overloads; each overload handles
	 * only some of them and asserts or returns true for the others.
	 */
	public enum MODES
	{
		CHECKSYNTAX, GENERATEPLI, GENERATEJAVA, GENERATECLASS, GENERATEJAR, GENERATESMAP, GENERATEXFD, PLIINJAVA, NOPLIINJAVA, JAVADOC,
		NOJAVADOC, PLICOMMENTSINJAVA, NOPLICOMMENTSINJAVA, QUIET, ERRORS, NOERRORS, ALLLISTING, NOLISTING, INSOURCELISTING, ERRORLISTING, STATSLISTING, ATTRLISTING, XREFLISTING, 
		SOURCELISTING, MACROLISTING, SQLLISTING, ETPLISTING, DLILISTING, LISTINGPAGELENGTH, LISTINGPAGEWIDTH, EXECUTEPROGRAM, EXECUTEARGS, EXECUTEDIR, EXECUTEDEBUG, EXECUTESUSPEND, EXECUTENOSUSPEND, EXECUTEPORT, EXECUTEENVS, EXECUTEPROPS, 
		DEBUGPROGRAM, UPPERCASE, ASIS, TABS, STYLE, LISTINGDIR, OUTPUTDIR, JAVAC, JAR, JAVA, PACKAGE, CLASSPATH, LOCALE, MSGLOCALE, RC, LEVEL, MACRO, PPMACRO, PPSQL, PPETP, 
		PPDLI, PPDCL, MAXLOOPS, HEXCODEPAGE, INCLUDEPATHS, DELETETEMP, DT, TRANSACTION, DELETEUNUSEDVARS, KEEPUNUSEDVARS, COPYRIGHT, ECLIPSE,
		PROCESS, NOMARGINS, MARGINS, USESTDIN, TRACE, SYSTEM, CHARSET, FIXED, NOEXECOPS
	};
	
	/**
	 * Arguments for the PPMACRO, PPSQL, PPETP, PPDLI, RC and DT forms of SetMode and is; DT keeps
	 * three independent groups (data type, truncation, binary order).
	 */
	public enum SUBMODES {ECLIPSE, EBP, COMMANDLINE, NONE, MACRO, NOMACRO, ALL, ONLY, RESCAN, NORESCAN, JAVA, EC, MF, IBM, AIX, TRUNCBIN, TRUNCSTD, TRUNCOPT, BIN, BINREV};

	/**
	 * Chosen through SetMode(RC, SUBMODES); is(RC) is true for every style except ECLIPSE.
	 */
	public enum RETURNCODESTYLE {COMMANDLINE, ECLIPSE, NONE, EBP};
	
	public static String CurrentClass = null;
	public static String MainClass = null;
	public static String CurrentPackageName = "";
	public static String CopyRight = "";
	public static String CurrentPackageDir = "";
	public static String[] CopyLibs = null;
	public static String CurrentPath = null;
	/**
	 * UnitPathStack, UnitNameStack, UnitDirStack and UnitLineStack move together: CompUnitPush
	 * pushes one entry on each and CompUnitPop removes one from each, so their tops always
	 * describe the same nested unit.
	 */
	public static Stack<String> UnitPathStack = new Stack<String>();
	/**
	 * Unlike the stacks, UnitPathList and UnitNameList only grow; LinePathAdd records each
	 * distinct path once, keeping the two lists index-aligned.
	 */
	public static List<String> UnitPathList = new ArrayList<String>();
	public static String CurrentName = null;
	public static String CurrentBase = null;
	public static String CurrentSuffix = null;
	public static Stack<String> UnitNameStack = new Stack<String>();
	public static List<String> UnitNameList = new ArrayList<String>();
	public static String CurrentDir = null;
	public static PLI CurrentParser = null;
	public static Stack<String> UnitDirStack = new Stack<String>();
	/**
	 * Line counter inside the current unit; CompUnitPush saves it on UnitLineStack and restarts at
	 * 1, and CompUnitPop restores the saved value.
	 */
	public static int SourceLineNumber = 1;
	public static Stack<Integer> UnitLineStack = new Stack<Integer>();
	/**
	 * Sum of the includeLines counts passed to CompUnitPop.
	 */
	public static int TotalLOC = 0;
	/**
	 * True while Margins covers columns 1 to 1000; SetMode(MARGINS) clears it only for an accepted
	 * margin triple.
	 */
	public static boolean DefaultMargins = true;
	/**
	 * Passed to MarginsInputStream when the raw source is read; the FIXED option sets it and
	 * is(FIXED) is true only for values above zero.
	 */
	public static int FixedWidth = 0;
	public static boolean UseStdinAsInput = false;
	public static Date CompileDateTime = null;
	public static List<PrintStream> SmapStreamList = new ArrayList<PrintStream>();
	public static final String NL = System.getProperty("line.separator");
	private static final int PREPROCMAXLOOPSDEFAULT = 10000;


	public static final String[] SUFFIXES = {"", ".inc", ".pli", ".pl1", ".INC", ".PLI", ".PL1"};
	public static String Args = "";
	public static String FileNames = "";
	/**
	 * Name of the stage now running; each preprocessor also uses it as the extension of its output
	 * file, so base name prog gives prog.mpp, prog.sqlpp, prog.etppp and prog.dlipp.
	 */
	public static String CompilerStage = "epli";
	private static Vector<String> ExecuteArgs = null;
	private static Vector<String> ExecuteEnvs = null;
	private static Properties ExecuteProperties = null;
	/**
	 * Only field that is not static; it is read solely by isModeSet, and the static option methods
	 * never touch it.
	 */
	private HashSet<MODES> modes = new HashSet<MODES>();
	/**
	 * The defaults below (syntax check, Java and class generation on, macro preprocessing on) are
	 * the same values initialize restores.
	 */
	private static boolean CheckSyntax = true;
	private static boolean GenerateJava = true;
	private static boolean GenerateClass = true;
	private static boolean GeneratePLI = false;
	private static boolean GenerateJar = false;
	private static boolean ExecuteProgram = false;
	private static boolean GeneratePLIinJava = false;
	private static boolean GeneratePLIcommentsInJava = false;
	private static boolean GenerateJavaDoc = true;
	public static boolean GenerateSMAP = false;
	private static boolean PreprocessMacro = true;
	private static boolean PreprocessSQL = false;
	private static boolean PreprocessETP = false;
	private static boolean PreprocessDLI = false;
	/**
	 * False only while the macro preprocessor parses, so PROCESS directives take effect there;
	 * Compile sets it to true afterwards and Directive then ignores them.
	 */
	private static boolean RejectProcessDirective = false;
	private static boolean NoExecOps = false;
	private static boolean ForETP = false;
	private static boolean GenTrace = false;
	private static boolean DeleteTempFiles = true;
	private static boolean AsIs = false;
	private static String Style = "";
	private static boolean Rescan = true;
	private static boolean Quiet = false;
	private static boolean IgnoreErrors = false;
	private static boolean Debugging = false;
	private static boolean DeleteUnusedVars;
	/**
	 * Defaults to 10000; is(MAXLOOPS) reports whether it differs from that.
	 */
	private static int PreProcMaxLoops = PREPROCMAXLOOPSDEFAULT;
	private static final String HEXCODEPAGEDEFAULT = "Cp1047";
	private static String HexCodePage = HEXCODEPAGEDEFAULT;
	/**
	 * Enabled listing kinds; an empty set means no listing, which is how is(NOLISTING) and
	 * is(ALLLISTING) decide.
	 */
	private static Set<MODES> ListingLevel = new HashSet<MODES>();
	private static RETURNCODESTYLE ReturnCodeStyle = RETURNCODESTYLE.COMMANDLINE;
	static File ListingDirectory = new File(".");
	private static File EclipseOutputFile = null;
	private static File OutputDirectory = new File(".");
	private static File ExecuteDirectory = new File(".");
	private static boolean ExecuteDebug = false;
	
	/**
	 * Margin text in the same left,right,third form that SetMode(MARGINS) parses.
	 */
	public static String CardMargins = "2,72,1";
	/**
	 * Left margin 1 and right margin 1000, so practically no column falls outside; Compile
	 * switches to these margins when it lists preprocessed text.
	 */
	private static int[] WideMargins = {1, 1000, 0};
	/**
	 * Margins[0] and Margins[1] are the inclusive left and right columns used by OutsideMargins;
	 * Compile saves this reference on entry and restores it on exit.
	 */
	private static int[] Margins = WideMargins;
	
	public enum DIALECTS {EPLI, ETP, MVS, CICS, IMS, TSO, ZOS};
	private static DIALECTS Dialect = DIALECTS.EPLI;
	
	/**
	 * Falls back to UTF-8 if the platform reports no default charset.
	 */
	private static Charset DefaultCharset = Charset.defaultCharset() != null ? Charset.defaultCharset() : Charset.forName("UTF-8");
	/**
	 * Used only for the first read of the raw source; Compile reads intermediate files with
	 * DefaultCharset and puts the requested value back at the end.
	 */
	private static Charset InputCharset = DefaultCharset;
	
	private static final int EXECUTEPORTDEFAULT = 8000;
	private static int ExecutePort = EXECUTEPORTDEFAULT;
	/**
	 * Three states: null means not chosen, and DEBUGPROGRAM then turns it on, while an explicit
	 * choice is kept; Go and is(EXECUTESUSPEND) treat null as no suspend.
	 */
	private static Boolean ExecuteSuspend = null;
	/**
	 * Open only while a preprocessor writes its output file; is(OUTPUTDIR) reports whether it is
	 * open, not which directory was chosen.
	 */
	private static PrintStream OutputStream = null;
	/**
	 * Java sources for javac; Select adds inputs ending in .java and Load passes them after the -d
	 * argument.
	 */
	public static Vector<String> JavaFiles = new Vector<String>();
	private static Vector<String> ClassFiles = new Vector<String>();
	private static Vector<String> JarFiles = new Vector<String>();
	private static Vector<String> PreprocessConstants = new Vector<String>();
	private static SUBMODES DataType = SUBMODES.JAVA;
	private static SUBMODES Truncation = SUBMODES.TRUNCSTD;
	private static SUBMODES Binary = SUBMODES.BIN;
	/**
	 * MaximumRC is the highest code over all compilations, while compilationRC belongs to the
	 * current one and is reset by SetRC(-2).
	 */
	private static Integer MaximumRC = 0;
	private static Integer compilationRC = 0;
	private static String JavaC = "javac";
	private static String Java = "java";
	private static String Jar = "jar";
	private static String ClassPath = null;
	private static Locale PLILocale = null;
	public static int CurrentConditionBlockNo = 0;
	/**
	 * Maps a token's start character index to the SourceToken it came from; the first preprocessor
	 * that runs builds it, later stages replace it with a copy of workTokens, and getOriginalToken
	 * reads it.
	 */
	public static TreeMap<Integer, SourceToken> origSrcTokens = null;
	public static TreeMap<Integer, SourceToken> workTokens = new TreeMap<Integer, SourceToken>();
	public static int outCntr;
	public static int fileID;
	public static Map<Integer, String> inputfileList = new HashMap<Integer, String>();
	/**
	 * Null means XFD generation is off; GENERATEXFD alone sets ALL, and GENERATEXFD with a value
	 * appends comma-separated names.
	 */
	public static String GenerateXFD = null;
	/**
	 * TABS n stores n - 1, so this default of 7 is what TABS 8 would give; is(TABS, "8") is true
	 * by default.
	 */
	private static final int TabsExtraSpacesDefault = 7;
	private static int TabsExtraSpaces = TabsExtraSpacesDefault;
	
	
	
	
	/**
	 * Applies a flag option that needs no value. Many flags imply others: GENERATECLASS, for
	 * example, also turns on Java generation and syntax checking and turns off execution. Options
	 * that need a value reach the default case and assert. The method always returns false.
	 */
	public static boolean SetMode(MODES mode)
	{
		switch (mode)
		{
		// Syntax checking alone means no generated Java, no classes and no execution.
		case CHECKSYNTAX:
			CheckSyntax = true;
			ExecuteProgram = false;
			GenerateClass = false;
			GenerateJava = false;
			break;
		case GENERATEPLI:
			PreprocessMacro = true;
			GeneratePLI = true;
			break;
		case GENERATEJAVA:
			GenerateJava = true;
			CheckSyntax = true;
			ExecuteProgram = false;
			GenerateClass = false;
			break;
		case GENERATECLASS:
			GenerateClass = true;
			GenerateJava = true;
			CheckSyntax = true;
			ExecuteProgram = false;
			break;
		case GENERATEJAR:
			GenerateJar = true;
			GenerateClass = true;
			GenerateJava = true;
			CheckSyntax = true;
			ExecuteProgram = false;
			break;
		case GENERATESMAP:
			GenerateSMAP = true;
			GenerateJava = true;
			CheckSyntax = true;
			break;
		case GENERATEXFD:
			GenerateXFD = "ALL";
			break;
		// Debugging implies execution and every stage before it; suspend is set only when nothing
		// chose it yet, so an earlier EXECUTENOSUSPEND survives and a later one still overrides.
		case DEBUGPROGRAM:
			ExecuteProgram = true;
			GenerateClass = true;
			GenerateJava = true;
			CheckSyntax = true;
			ExecuteDebug = true;
			if (ExecuteSuspend == null)
			{
				ExecuteSuspend = true;
			}
			break;
		case EXECUTEPROGRAM:
			ExecuteProgram = true;
			GenerateClass = true;
			GenerateJava = true;
			CheckSyntax = true;
			break;
		case ASIS:
			AsIs = true;
			break;
		case UPPERCASE:
			AsIs = false;
			break;
		case PLIINJAVA:
			GeneratePLIinJava = true;
			GeneratePLIcommentsInJava = true;
			GenerateJavaDoc = true;
			break;
		case NOPLIINJAVA:
			GeneratePLIinJava = false;
			GeneratePLIcommentsInJava = false;
			GenerateJavaDoc = false;
			break;
		case PLICOMMENTSINJAVA:
			GeneratePLIcommentsInJava = true;
			break;
		case NOPLICOMMENTSINJAVA:
			GeneratePLIcommentsInJava = false;
			break;
		case JAVADOC:
			GenerateJavaDoc = true;
			break;
		case NOJAVADOC:
			GenerateJavaDoc = false;
			break;
		case TRANSACTION:
			ForETP = true;
			PreprocessETP = true;
			PreprocessSQL = true;
			break;
		case TRACE:
			GenTrace = true;
			break;
		case DELETEUNUSEDVARS:
			DeleteUnusedVars = true;
			break;
		case KEEPUNUSEDVARS:
			DeleteUnusedVars = false;
			break;
		case QUIET:
			Quiet = true;
			break;
		case ERRORS:
			IgnoreErrors = false;
			break;
		case NOERRORS:
			IgnoreErrors = true;
			break;
		// Enables every listing kind; INSOURCELISTING through SOURCELISTING is the full set that
		// DoListing and is test.
		case ALLLISTING:
			ListingLevel.clear();
			ListingLevel.add(MODES.INSOURCELISTING);
			ListingLevel.add(MODES.MACROLISTING);
			ListingLevel.add(MODES.SQLLISTING);
			ListingLevel.add(MODES.ETPLISTING);
			ListingLevel.add(MODES.DLILISTING);
			ListingLevel.add(MODES.ERRORLISTING);
			ListingLevel.add(MODES.STATSLISTING);
			ListingLevel.add(MODES.XREFLISTING);
			ListingLevel.add(MODES.ATTRLISTING);
			ListingLevel.add(MODES.SOURCELISTING);
			break;
		case NOLISTING:
			ListingLevel.clear();
			break;
		case INSOURCELISTING:
		case MACROLISTING:
		case SQLLISTING:
		case ETPLISTING:
		case DLILISTING:
		case ERRORLISTING:
		case STATSLISTING:
		case XREFLISTING:
		case ATTRLISTING:
		case SOURCELISTING:
			ListingLevel.add(mode);
			// An error listing always brings the statistics listing with it.
			if (mode == MODES.ERRORLISTING)
				ListingLevel.add(MODES.STATSLISTING);
			break;
		case PPMACRO:
			PreprocessMacro = true;
			break;
		case PPSQL:
			PreprocessSQL = true;
			break;	
		case PPETP:
			PreprocessETP = true;
			break;
		case PPDLI:
			PreprocessDLI = true;
			break;
		case NOEXECOPS:
			NoExecOps = true;
			break;
		case DELETETEMP:
			DeleteTempFiles = true;
			break;
		case EXECUTESUSPEND:
			ExecuteSuspend = true;
			break;
		case EXECUTENOSUSPEND:
			ExecuteSuspend = false;
			break;
		case EXECUTEDEBUG:
			ExecuteDebug = true;
			break;
		// Builds a fresh {1, 1000, 0} array rather than pointing back at WideMargins.
		case NOMARGINS:
			Margins = new int[] {1, 1000, 0};
			DefaultMargins = true;
			break;
		case USESTDIN:
			UseStdinAsInput = true;
			break;
		default:
			EPLI.Assert(false);
			break;
		}
		return false;
	}
	
	/**
	 * Must run after options are parsed and before Compile. With no preprocessor and no generation
	 * chosen, it falls back to class generation; for example, PPMACRO with NONE followed by
	 * CHECKSYNTAX leaves nothing to do, so Java and class generation are switched back on. For
	 * class building or execution, it then makes sure eplirt.jar is on the class path.
	 */
	public static void sanityCheck()
	{
		if (!PreprocessMacro && !PreprocessSQL && !PreprocessETP)
		{
			if (!GenerateJava && !GenerateClass && !ExecuteProgram )
			{
				GenerateClass = true;
				GenerateJava = true;
				CheckSyntax = true;
			}
		}

		if (GenerateClass || ExecuteProgram || ExecuteDebug)
		{
			// An explicit CLASSPATH option wins over the CLASSPATH environment variable.
			String cp = GetMode(MODES.CLASSPATH);
			if (cp == null)
			{
				cp = System.getenv("CLASSPATH");
			}
			if (cp == null || !cp.contains("eplirt.jar"))
			{
				try {
					// Finds the directory of the compiler's own code source; the runtime jar is
					// looked for first beside it, then in ../lib relative to it.
					File compilerJar = new File(EPLICompiler.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
					String compilerDir = compilerJar.getParent();
					File runtimeJar = new File(compilerDir + File.separator + "eplirt.jar");
					if (runtimeJar.exists())
					{
						// The current directory is appended after the runtime jar so classes built
						// in place stay visible.
						if (cp == null || cp.isEmpty())
							cp = runtimeJar.getAbsolutePath() + File.pathSeparator + ".";
						else
							cp += File.pathSeparator + runtimeJar.getAbsolutePath() + File.pathSeparator + ".";
					}
					else
					{
						runtimeJar = new File(compilerDir + File.separator + ".." + File.separator + "lib" + File.separator + "eplirt.jar");
						if (runtimeJar.exists())
						{
							if (cp == null || cp.isEmpty())
								cp = runtimeJar.getAbsolutePath() + File.pathSeparator + ".";
							else
								cp += File.pathSeparator + runtimeJar.getAbsolutePath() + File.pathSeparator + ".";
						}
					}
				} catch (URISyntaxException e) {		
				}
			}
			// Storing the result through SetMode(CLASSPATH) is what lets Load and Go pass the
			// found runtime jar on to javac and java.
			if (cp != null)
				SetMode(MODES.CLASSPATH, cp);

			// The class path must end up with eplirt.jar, and also with ecobol.jar unless the DT
			// data type is JAVA; otherwise ErrorHandler.Error is called with code 151.
			if (cp == null || !cp.contains("eplirt.jar") || !(cp.contains("ecobol.jar") || is(MODES.DT,SUBMODES.JAVA)))
				ErrorHandler.Error(0, (String)null, 0, 0, 151);
		}
	}
	
	/**
	 * Applies an option with an enumerated argument. It returns true only for a mode or DT
	 * argument it does not handle. An unknown argument to a preprocessor or RC mode asserts and
	 * then returns false.
	 */
	public static boolean SetMode(MODES mode, SUBMODES arg)
	{
		switch (mode)
		{
		case PPMACRO: 	
			// NOMACRO on the macro preprocessor also turns off PL/I generation and the SQL and ETP
			// stages, but leaves DLI as it was.
			if (arg == SUBMODES.NOMACRO)
			{
				GeneratePLI = false;
				PreprocessETP = false;
				PreprocessSQL = false;
				PreprocessMacro = false;
				break;
			}
			// ONLY runs just this preprocessor: parsing, generation and execution stop and
			// temporary files are kept, so the preprocessed output stays on disk.
			if (arg == SUBMODES.ONLY)
			{
				PreprocessMacro = true;
				PreprocessDLI = false;
				ExecuteProgram = false;
				GenerateClass = false;
				GenerateJava = false;
				CheckSyntax = false;
				PreprocessETP = false;
				PreprocessSQL = false;
				DeleteTempFiles = false;
				break;
			}
			if (arg == SUBMODES.ALL)
			{
				PreprocessDLI = true;
				PreprocessETP = true;
				PreprocessSQL = true;
				PreprocessMacro = true;
				break;
			}
			if (arg == SUBMODES.NONE)
			{
				PreprocessDLI = false;
				PreprocessETP = false;
				PreprocessSQL = false;
				PreprocessMacro = false;
				break;
			}
			if (arg == SUBMODES.MACRO)
			{
				PreprocessMacro = true;
				break;
			}
			if (arg == SUBMODES.RESCAN)
			{
				Rescan = true;
				break;
			}
			if (arg == SUBMODES.NORESCAN)
			{
				Rescan = false;
				break;
			}
			EPLI.Assert(false);
			break;
		case PPSQL: 	
			if (arg == SUBMODES.NOMACRO)
			{
				PreprocessSQL = false;
				break;
			}
			if (arg == SUBMODES.ALL)
			{
				PreprocessDLI = true;
				PreprocessETP = true;
				PreprocessSQL = true;
				PreprocessMacro = true;
				break;
			}
			if (arg == SUBMODES.ONLY)
			{
				PreprocessSQL = true;
				PreprocessDLI = false;
				ExecuteProgram = false;
				GenerateClass = false;
				GenerateJava = false;
				CheckSyntax = false;
				PreprocessETP = false;
				PreprocessMacro = false;
				DeleteTempFiles = false;
				break;
			}
			if (arg == SUBMODES.MACRO)
			{
				PreprocessSQL = true;
				break;
			}
			EPLI.Assert(false);
			break;	
		case PPETP: 	
			if (arg == SUBMODES.NOMACRO)
			{
				PreprocessETP = false;
				break;
			}
			if (arg == SUBMODES.ALL)
			{
				PreprocessDLI = true;
				PreprocessETP = true;
				PreprocessSQL = true;
				PreprocessMacro = true;
				break;
			}
			if (arg == SUBMODES.ONLY)
			{
				PreprocessETP = true;
				PreprocessDLI = false;
				ExecuteProgram = false;
				GenerateClass = false;
				GenerateJava = false;
				CheckSyntax = false;
				PreprocessSQL = false;
				PreprocessMacro = false;
				DeleteTempFiles = false;
				break;
			}
			if (arg == SUBMODES.MACRO)
			{
				PreprocessETP = true;
				break;
			}
			EPLI.Assert(false);
			break;	
		case PPDLI: 	
			if (arg == SUBMODES.NOMACRO)
			{
				PreprocessDLI = false;
				break;
			}
			if (arg == SUBMODES.ALL)
			{
				PreprocessDLI = true;
				PreprocessETP = true;
				PreprocessSQL = true;
				PreprocessMacro = true;
				break;
			}
			if (arg == SUBMODES.ONLY)
			{
				PreprocessDLI = true;
				PreprocessETP = false;
				ExecuteProgram = false;
				GenerateClass = false;
				GenerateJava = false;
				CheckSyntax = false;
				PreprocessSQL = false;
				PreprocessMacro = false;
				DeleteTempFiles = false;
				break;
			}
			if (arg == SUBMODES.MACRO)
			{
				PreprocessDLI = true;
				break;
			}
			EPLI.Assert(false);
			break;	
		case RC:
			if (arg == SUBMODES.ECLIPSE)
			{
				ReturnCodeStyle = RETURNCODESTYLE.ECLIPSE;
				break;
			}
			if (arg == SUBMODES.EBP)
			{
				ReturnCodeStyle = RETURNCODESTYLE.EBP;
				break;
			}
			if (arg == SUBMODES.COMMANDLINE)
			{
				ReturnCodeStyle = RETURNCODESTYLE.COMMANDLINE;
				break;
			}
			if (arg == SUBMODES.NONE)
			{
				ReturnCodeStyle = RETURNCODESTYLE.NONE;
				break;
			}
			EPLI.Assert(false);
			break;
		// The three DT groups are independent, so setting TRUNCBIN leaves the data type and binary
		// order unchanged.
		case DT:
			switch (arg)
			{
			case EC:	
			case MF:
			case IBM:	
			case AIX: 
			case JAVA : 
				DataType = arg;
				return false;
			case TRUNCBIN: 
			case TRUNCSTD: 
			case TRUNCOPT:
				Truncation = arg;
				return false;
			case BIN:	
			case BINREV:
				Binary = arg;
				return false;
			default:
				return true;
			}
		default:
			return true;
		}
		return false;
	}

	/**
	 * Undoes a flag set by SetMode(MODES). Some flags invert the meaning: removing UPPERCASE sets
	 * AsIs, removing ERRORS ignores errors, and removing NOLISTING enables every listing. It
	 * returns true for modes it does not handle.
	 */
	public static boolean RemoveMode(MODES mode)
	{
		switch (mode)
		{
		case CHECKSYNTAX:
			CheckSyntax = false;
			break;
		case GENERATEPLI:
			PreprocessMacro = false;
			GeneratePLI = false;
			break;
		case GENERATEJAVA:
			GenerateJava = false;
			CheckSyntax = false;
			break;
		case GENERATECLASS:
			GenerateClass = false;
			GenerateJava = false;
			CheckSyntax = false;
			ExecuteProgram = false;
			break;
		case GENERATEJAR:
			GenerateJar = false;
			GenerateClass = false;
			GenerateJava = false;
			CheckSyntax = false;
			break;
		case GENERATESMAP:
			GenerateSMAP = false;
			GenerateJava = false;
			CheckSyntax = false;
			break;
		case GENERATEXFD:
			GenerateXFD = null;
			break;
		// No break: removing DEBUGPROGRAM also falls through to clear execution, generation and
		// syntax checking.
		case DEBUGPROGRAM:
			ExecuteSuspend = false;
		case EXECUTEPROGRAM:
			ExecuteProgram = false;
			GenerateClass = false;
			GenerateJava = false;
			CheckSyntax = false;
			break;
		case ASIS:
			AsIs = false;
			break;
		case UPPERCASE:
			AsIs = true;
			break;
		case PLIINJAVA:
			GenerateJavaDoc = false;
			GeneratePLIcommentsInJava = false;
			GeneratePLIinJava = false;
			break;
		case PLICOMMENTSINJAVA:
			GeneratePLIcommentsInJava = false;
			break;
		case JAVADOC:
			GenerateJavaDoc = false;
			break;
		case TRANSACTION:
			PreprocessSQL = false;
			PreprocessETP = false;
			ForETP = false;
			break;
		case TRACE:
			GenTrace = false;
			break;
		case DELETEUNUSEDVARS:
			DeleteUnusedVars = false;
			break;
		case KEEPUNUSEDVARS:
			DeleteUnusedVars = true;
			break;
		case QUIET:
			Quiet = false;
			break;
		case ERRORS:
			IgnoreErrors = true;
			break;
		case NOERRORS:
			IgnoreErrors = false;
			break;
		case ALLLISTING:
			ListingLevel.clear();
			break;
		case NOLISTING:
			ListingLevel.clear();
			ListingLevel.add(MODES.INSOURCELISTING);
			ListingLevel.add(MODES.MACROLISTING);
			ListingLevel.add(MODES.SQLLISTING);
			ListingLevel.add(MODES.ETPLISTING);
			ListingLevel.add(MODES.DLILISTING);
			ListingLevel.add(MODES.ERRORLISTING);
			ListingLevel.add(MODES.STATSLISTING);
			ListingLevel.add(MODES.ATTRLISTING);
			ListingLevel.add(MODES.XREFLISTING);
			ListingLevel.add(MODES.SOURCELISTING);
			break;
		case INSOURCELISTING:
		case MACROLISTING:
		case SQLLISTING:
		case ETPLISTING:
		case DLILISTING:
		case ERRORLISTING:
		case STATSLISTING:
		case XREFLISTING:
		case ATTRLISTING:
		case SOURCELISTING:
			ListingLevel.remove(mode);
			break;
		case PPMACRO: 	
			PreprocessMacro = false;
			break;
		case PPSQL: 	
			PreprocessSQL = false;
			break;	
		case PPETP: 	
			PreprocessETP = false;
			break;
		case PPDLI: 	
			PreprocessDLI = false;
			break;
		case NOEXECOPS:
			NoExecOps = false;
			break;
		case DELETETEMP:
			DeleteTempFiles = false;
			break;
		case EXECUTESUSPEND:
			ExecuteSuspend = false;
			break;
		case EXECUTEDEBUG:
			ExecuteDebug = false;
			break;
		case USESTDIN:
			UseStdinAsInput = false;
			break;
		case TABS:
			TabsExtraSpaces = TabsExtraSpacesDefault;
			break;
		case LISTINGPAGELENGTH:
			// Back to 66 lines and 132 columns, the defaults this method restores.
			ErrorHandler.ListingPageLength = 66;
			break;
		case LISTINGPAGEWIDTH:
			ErrorHandler.ListingPageWidth = 132;
			break;
		default:
			return true;
		}
		return false;
	}
	
	/**
	 * Splits on underscores into one to three parts, so en_US gives language en and country US;
	 * four or more parts give null. A language or country with no ISO three-letter code makes
	 * getISO3Language or getISO3Country throw MissingResourceException. Both failures report code
	 * 168 and return null.
	 */
	private static Locale parseLocale(String arg)
	{
		try {
			String[] localeParts = arg.split("_");
			Locale aLocale;
			switch (localeParts.length) {
				case 1:
					aLocale = new Locale(localeParts[0]);
					break;
				case 2:
					aLocale = new Locale(localeParts[0],localeParts[1]);
					break;
				case 3:
					aLocale = new Locale(localeParts[0],localeParts[1],localeParts[2]);
					break;
				default:
					aLocale = null;
					break;
			}
			if (aLocale == null || aLocale.getISO3Language() == null || aLocale.getISO3Country() == null)
				throw new MissingResourceException("Not a valid Locale", "Locale", "ISO3Language");
			return aLocale;
		}
		catch (MissingResourceException e)
		{
			ErrorHandler.Error(4, null, 168, arg);
			return null;
		}
	}

	/**
	 * Applies an option that carries a text value. It returns true when the value is rejected with
	 * an error in the LISTINGDIR, OUTPUTDIR, EXECUTEDIR, ECLIPSE, LEVEL, MAXLOOPS, EXECUTEPORT and
	 * DT cases. Other bad values are reported or ignored without a true result.
	 */
	public static boolean SetMode(MODES mode, String arg)
	{
		int no;
		switch (mode)
		{
		// After the flag form set ALL, adding X gives ALL,X.
		case GENERATEXFD:
			if (GenerateXFD == null)
				GenerateXFD = arg;
			else
				GenerateXFD += "," + arg;
			break;
		case NOEXECOPS:
			Directive("NOEXECOPS", 0, arg, null);
			break;
		case COPYRIGHT:
			CopyRight = arg;
			break;
		case DELETETEMP:
			// Any value except no, in any case, keeps temporary files deleted.
			DeleteTempFiles = !"no".equalsIgnoreCase(arg);
			break;
		case NOMARGINS:
			SetMode(MODES.NOMARGINS);
			break;
		case DT:	
			if ("ec".equals(arg))
			{
				DataType = SUBMODES.EC;
				break;
			}
			if ("mf".equals(arg))
			{
				DataType = SUBMODES.MF;
				break;
			}
			if ("aix".equals(arg))
			{
				DataType = SUBMODES.AIX;
				break;
			}
			if ("ibm".equals(arg))
			{
				DataType = SUBMODES.IBM;
				break;
			}
			if ("java".equals(arg))
			{
				DataType = SUBMODES.JAVA;
				break;
			}
			if ("truncbin".equals(arg))
			{
				Truncation = SUBMODES.TRUNCBIN;
				break;
			}
			if ("truncstd".equals(arg))
			{
				Truncation = SUBMODES.TRUNCSTD;
				break;
			}
			if ("truncopt".equals(arg))
			{
				Truncation = SUBMODES.TRUNCOPT;
				break;
			}
			if ("bin".equals(arg))
			{
				Binary = SUBMODES.BIN;
				break;
			}
			if ("binrev".equals(arg))
			{
				Binary = SUBMODES.BINREV;
				break;
			}
			return true;
		case TABS:
			try {
				// Stores one less than the tab width, so TABS 4 gives 3 extra spaces; a non-number
				// restores the default.
				TabsExtraSpaces = Integer.parseInt(arg) - 1;
			}
			catch (NumberFormatException e) {
				TabsExtraSpaces = TabsExtraSpacesDefault;
			}
			break;
		case LISTINGPAGELENGTH:
		{
			try {
				no = Integer.parseInt(arg);
				// Lengths of 20 or fewer are ignored silently, and a non-number returns false
				// without a message.
				if (no > 20)
					ErrorHandler.ListingPageLength = no;
			}
			catch (NumberFormatException e) {
				return false;
			}
		}
			break;
		case LISTINGPAGEWIDTH:
		{
			try {
				no = Integer.parseInt(arg);
				// Widths of 80 or fewer are ignored silently.
				if (no > 80)
					ErrorHandler.ListingPageWidth = no;
			}
			catch (NumberFormatException e){
				return false;
			}
			break;
		}
		case ECLIPSE:		
			try {
				EclipseOutputFile = new File(arg);
				// Creates the file if it is missing; a file that cannot be written returns true,
				// while an I/O failure resets the IDE output and returns false.
				EclipseOutputFile.createNewFile();
				 if (EclipseOutputFile.canWrite())
					 ErrorHandler.EclipseOutput(EclipseOutputFile);
				 else
				 {
					ErrorHandler.Error(16, (String)null, 0, 0, 156, arg);
					return true;
				 }
			}
			catch (IOException e) {
				ErrorHandler.Error(16, (String)null, 0, 0, 155, arg);
				ErrorHandler.EclipseOutput((File)null);
				return false;
			}
			break;
		case LISTINGDIR:
			// Reset to the current directory first, so a rejected directory leaves the current
			// directory in force rather than an earlier choice.
			ListingDirectory = new File(".");
			File theListingDirectory = new File(arg);
			if (!theListingDirectory.isDirectory())
			{
				ErrorHandler.Error(16, (String)null, 0, 0, 162, arg);
				return true;
			}
			else
				ListingDirectory = theListingDirectory;
			break;
		case OUTPUTDIR:
			OutputDirectory = new File(".");
			File theOutputDirectory = new File(arg);
			if (!theOutputDirectory.isDirectory())
			{
				ErrorHandler.Error(16, (String)null, 0, 0, 162, arg);
				return true;
			}
			else
				OutputDirectory = theOutputDirectory;
			break;
		case PACKAGE:
			CurrentPackageName = arg;
			// Turns a.b into a/b/ on Unix-like systems, with a trailing separator; Compile later
			// rebuilds it without one.
			CurrentPackageDir = arg.replace('.', File.separatorChar) + File.separator;
			break;
		case JAVAC:
			JavaC = arg;
			break;
		case JAR:
			Jar = arg;
			break;
		case JAVA:
			Java = arg;
			break;
		case CLASSPATH:
			ClassPath = arg;
			break;
		case STYLE:
			// Accumulates rather than replaces: a,b then c gives "A B C ", which is(STYLE, text)
			// searches as a substring.
			Style += arg.toUpperCase().replace(',',' ')+" ";
			break;
		case LOCALE:
			Locale aLocale = parseLocale(arg);
			if (aLocale != null)
			{
				PLILocale = aLocale;
				// Also becomes the JVM's default locale, which GetMode(LOCALE) then reads back; an
				// invalid locale was already reported by parseLocale and changes nothing.
				Locale.setDefault(PLILocale);
				ErrorHandler.Messages = null;
			}
			break;
		case MSGLOCALE:
			aLocale = parseLocale(arg);
			if (aLocale != null)
			{
				ErrorHandler.GlobalLocale = aLocale;
				ErrorHandler.Messages = null;
			}
			break;
		case LEVEL:
			// The first letter or a number selects the reporting level: warning or 4 gives 4, s or
			// 16 gives 16, and an empty value counts as i. The numeric strings 16, 32 and 64 start
			// with a digit, so only the string tests catch them.
			char ch = arg.length() > 0 ? arg.toLowerCase().charAt(0) : 'i';
			if (ch == 'd')
			{
				ErrorHandler.ErrorReportingLevel = 0;
				Debugging = true;
			}
			else if (ch == 'i' || "0".equals(arg))
				ErrorHandler.ErrorReportingLevel = 0;
			else if (ch == 'w' || "1".equals(arg) || "4".equals(arg))
				ErrorHandler.ErrorReportingLevel = 4;
			else if (ch == 'e' || "2".equals(arg) || "8".equals(arg))
				ErrorHandler.ErrorReportingLevel = 8;
			else if (ch == 's' || "3".equals(arg) || "16".equals(arg))
				ErrorHandler.ErrorReportingLevel = 16;
			else if (ch == 'c' || "32".equals(arg))
				ErrorHandler.ErrorReportingLevel = 32;
			else if (ch == 'q' || "64".equals(arg))
			{
				ErrorHandler.ErrorReportingLevel = 64;
				Quiet = true;
			}
			else
			{
				ErrorHandler.ErrorReportingLevel = 0;
				return true;
			}
			break;
		case MAXLOOPS:		
			try {
				PreProcMaxLoops = Integer.parseInt(arg);
			}
			catch (NumberFormatException e) {
				ErrorHandler.Error(16, null, 152, arg);
				return true;
			}
			break;
		case PPDCL: 	
			PreprocessConstants.add(arg);
			break;
		case HEXCODEPAGE:
			HexCodePage = arg;
			break;
		case INCLUDEPATHS:
			// Replaces any earlier list instead of adding to it.
			CopyLibs = arg.split(File.pathSeparator);
			break;
		case EXECUTEARGS:
			if (ExecuteArgs == null)
				ExecuteArgs = new Vector<String>();
			ExecuteArgs.add(arg);
			break;
		case EXECUTEENVS:
			if (ExecuteEnvs == null)
				ExecuteEnvs = new Vector<String>();
			ExecuteEnvs.add(arg);
			break;
		case EXECUTEPROPS:
			if (ExecuteProperties == null)
				ExecuteProperties = new Properties();
			if (arg.startsWith("-D"))
				arg = arg.substring(2);
			// The split stops at the first '=', so -Dkey=a=b stores key with value a=b and -Dflag
			// stores flag with an empty value.
			String[] nameValue = arg.split("=", 2);
			ExecuteProperties.put(nameValue[0], nameValue.length == 2 ? nameValue[1] : "");
			break;
		case EXECUTEDIR:
			// Unlike LISTINGDIR, a rejected directory keeps the earlier execution directory.
			File theExecuteDirectory = new File(arg);
			if (!theExecuteDirectory.isDirectory())
			{
				ErrorHandler.Error(16, (String)null, 0, 0, 162, arg);
				return true;
			}
			else
				ExecuteDirectory = theExecuteDirectory;
			break;
		case EXECUTEPORT:
			try {
				ExecutePort = Integer.parseInt(arg);
			}
			catch (NumberFormatException e) {
				ErrorHandler.Error(16, null, 164, arg);
				return true;
			}
			break;
		case PROCESS:
			Directive("PROCESS", 0, arg, null);
			break;
		case SYSTEM:		
			// Matched case-sensitively; OS selects ZOS, and any other text falls back to EPLI with
			// a warning.
			switch (arg)
			{
			case "EPLI" :
				Dialect = DIALECTS.EPLI;
				break;
			case "MVS" :
				Dialect = DIALECTS.MVS;
				break;
			case "ETP" :
				Dialect = DIALECTS.ETP;
				break;
			case "CICS" :
				Dialect = DIALECTS.CICS;
				break;
			case "TSO" :
				Dialect = DIALECTS.TSO;
				break;
			case "IMS" :
				Dialect = DIALECTS.IMS;
				break;
			case "OS" :
				Dialect = DIALECTS.ZOS;
				break;
			default:
				Dialect = DIALECTS.EPLI;
				ErrorHandler.Error(4, null, 166, arg);
				break;
			}
			break;
		case CHARSET:		
			try {
				// An unknown or malformed name is reported and leaves InputCharset unchanged.
				if (Charset.isSupported(arg))
					InputCharset =  Charset.forName(arg);
				else
					ErrorHandler.Error(4, null, 169, arg);
			}
			catch (IllegalCharsetNameException e) { 
				ErrorHandler.Error(4, null, 169, arg);
			}
			catch (UnsupportedCharsetException e) {
				ErrorHandler.Error(4, null, 169, arg);
			}
			break;
		case FIXED:		
			try {
				FixedWidth =  Integer.parseInt(arg);
				if (FixedWidth < 0)
					throw new NumberFormatException("line length can't be negative");
			}
			catch (NumberFormatException e) {
				ErrorHandler.Error(4, null, 167, arg);
			}
			break;
		case MARGINS:		
			// Missing parts default to a right margin of 1000 and a third value of 0. The triple
			// is rejected when either margin is outside 1 to 1000, the left is not below the
			// right, the third is negative or it lies inside the margins. So 2,72,1 is accepted,
			// while 2,72,10 is rejected and falls back to NOMARGINS.
			String[] mstrs = arg.split(",");
			try {
				Margins = new int[] {Integer.parseInt(mstrs[0]),
										mstrs.length > 1 ? Integer.parseInt(mstrs[1]) : 1000,
										mstrs.length > 2 ? Integer.parseInt(mstrs[2]) : 0};
				if (!(Margins[0] < 1 || Margins[1] < 1 || Margins[2] < 0 ||
						Margins[0] > 1000 || Margins[1] > 1000 || Margins[0] >= Margins[1] || 
						(Margins[2] >= Margins[0] && Margins[2] <= Margins[1])))
					DefaultMargins = false;
				else
				{
					ErrorHandler.Error(4, null, 165, arg);
					SetMode(MODES.NOMARGINS);
				}
			}
			catch (NumberFormatException e) {
				ErrorHandler.Error(4, null, 165, arg);
				SetMode(MODES.NOMARGINS);
			}
			break;
		default:
			EPLI.Assert(false);
			return true;
		}
		return false;
	}

	/**
	 * Reports whether an option is in effect; for value options it mostly reports whether the
	 * value differs from its default. For example, JAVAC is true only when the command is not
	 * plain javac, and MAXLOOPS only when it is not 10000.
	 */
	public static boolean is(MODES mode)
	{
		switch (mode)
		{
		case CHECKSYNTAX:
			return CheckSyntax;
		case GENERATEPLI:
			return GeneratePLI;
		case GENERATEJAVA:
			return GenerateJava;
		case GENERATECLASS:
			return GenerateClass;
		case GENERATEJAR:
			return GenerateJar;
		case GENERATESMAP:
			return GenerateSMAP;
		case GENERATEXFD:
			return GenerateXFD != null;
		case DEBUGPROGRAM:
			return ExecuteDebug;
		case EXECUTEPROGRAM:
			return ExecuteProgram;
		case ASIS:
			return AsIs;
		case UPPERCASE:
			return !AsIs;
		case PLIINJAVA:
			return GeneratePLIinJava;
		case NOPLIINJAVA:
			return !GeneratePLIinJava;
		case PLICOMMENTSINJAVA:
			return GeneratePLIcommentsInJava;
		case NOPLICOMMENTSINJAVA:
			return !GeneratePLIcommentsInJava;
		case JAVADOC:
			return GenerateJavaDoc;
		case NOJAVADOC:
			return !GenerateJavaDoc;
		case TRANSACTION:
			return ForETP;
		case TRACE:
			return GenTrace;
		case DELETEUNUSEDVARS:
			return DeleteUnusedVars;
		case KEEPUNUSEDVARS:
			return !DeleteUnusedVars;
		case QUIET:
			return Quiet;
		case ERRORS:
			return !IgnoreErrors;
		case NOERRORS:
			return IgnoreErrors;
		case ALLLISTING:
			return !ListingLevel.isEmpty();
		case NOLISTING:
			return ListingLevel.isEmpty();
		case INSOURCELISTING:
		case MACROLISTING:
		case SQLLISTING:
		case ETPLISTING:
		case DLILISTING:
		case ERRORLISTING:
		case STATSLISTING:
		case XREFLISTING:
		case ATTRLISTING:
		case SOURCELISTING:
			return ListingLevel.contains(mode);
		case PPMACRO:
		case MACRO:
			return PreprocessMacro;
		case PPSQL:
			return PreprocessSQL;
		case PPETP:
			return PreprocessETP;
		case PPDLI:
			return PreprocessDLI;
		case NOEXECOPS:
			return NoExecOps;
		case DELETETEMP:
			return DeleteTempFiles;
		case EXECUTESUSPEND:
			// An unset suspend choice reads as no suspend, matching the suspend=n that Go builds.
			return ExecuteSuspend == null ? false : ExecuteSuspend.booleanValue();
		case EXECUTENOSUSPEND:
			return ExecuteSuspend == null ? true : !ExecuteSuspend.booleanValue();
		case EXECUTEDEBUG:
			return ExecuteDebug;
		case NOMARGINS:
			return DefaultMargins;
		case USESTDIN:
			return UseStdinAsInput;
		case RC:
			// True for every return-code style except ECLIPSE, including the default COMMANDLINE.
			return ReturnCodeStyle != RETURNCODESTYLE.ECLIPSE;
		case DT:
			return DataType != SUBMODES.JAVA;
		case TABS:
			// True for TABS 2 and above, and also for the default of 7.
			return TabsExtraSpaces > 0;
		case ECLIPSE:
			return EclipseOutputFile != null;
		case LISTINGDIR:
			return ErrorHandler.ListingStream != null;
		case OUTPUTDIR:
			return OutputStream != null;
		case PACKAGE:
			return !CurrentPackageName.isEmpty();
		case JAVAC:
			return !JavaC.equals("javac");
		case JAR:
            return !Jar.equals("jar");
		case JAVA:
            return !Java.equals("java");
		case CLASSPATH:
			return ClassPath != null;
		case LOCALE:
			// True only when a LOCALE option was applied and it is still the JVM default.
			if (PLILocale == null)
				return false;
			return Locale.getDefault().equals(PLILocale);
		case MSGLOCALE:
			return ErrorHandler.GlobalLocale != null;
		case LEVEL:
			return ErrorHandler.ErrorReportingLevel != 0;
		case MAXLOOPS:		
			return PreProcMaxLoops != PREPROCMAXLOOPSDEFAULT;
		case PPDCL: 	
			return !PreprocessConstants.isEmpty();
		case HEXCODEPAGE:
			return !HexCodePage.equals(HEXCODEPAGEDEFAULT);
		case INCLUDEPATHS:
			return CopyLibs != null;
		case COPYRIGHT:
			return !CopyRight.isEmpty();
		case EXECUTEARGS:
			return ExecuteArgs != null;
		case EXECUTEENVS:
			return ExecuteEnvs != null;
		case EXECUTEPROPS:
			return ExecuteProperties != null && !ExecuteProperties.isEmpty();
		case EXECUTEDIR:
			return ExecuteDirectory != null;
		case EXECUTEPORT:
			return ExecutePort != EXECUTEPORTDEFAULT;
		case PROCESS:
			return RejectProcessDirective;
		case SYSTEM:
			return Dialect == DIALECTS.EPLI;
		case CHARSET:
			return InputCharset == DefaultCharset;
		case FIXED:
			return FixedWidth > 0;
		case MARGINS:
			return !DefaultMargins;
		case STYLE:
			return !Style.isEmpty();
		default:
			EPLI.Assert(false);
			return true;
		}
	}
	
	/**
	 * Compares an option with a given text value; modes other than TABS, SYSTEM, CHARSET and STYLE
	 * assert.
	 */
	public static boolean is(MODES mode, String arg)
	{
		switch (mode)
		{
		case TABS:
			try {
				// Compares against the stored value plus one, so the default 7 matches "8".
				return TabsExtraSpaces + 1 == Integer.parseInt(arg);
			}
			catch (NumberFormatException e) {
				return false;
			}
			
		case SYSTEM:
			switch (Dialect)
			{
			case CICS:
				return arg.equalsIgnoreCase(DIALECTS.CICS.name());
			case EPLI:
				return arg.equalsIgnoreCase(DIALECTS.EPLI.name());
			case ETP:
				return arg.equalsIgnoreCase(DIALECTS.ETP.name());
			case IMS:
				return arg.equalsIgnoreCase(DIALECTS.IMS.name());
			case MVS:
				return arg.equalsIgnoreCase(DIALECTS.MVS.name());
			case TSO:
				return arg.equalsIgnoreCase(DIALECTS.TSO.name());
			case ZOS:
				return arg.equalsIgnoreCase(DIALECTS.ZOS.name());
			default:
				return false;
			}
		case CHARSET:
			return arg.equalsIgnoreCase(InputCharset.displayName());
		case STYLE:
			// A substring test on the accumulated uppercased style list.
			return Style.contains(arg.toUpperCase());
		default:
			EPLI.Assert(false);
			return false;
		}
	}

	/**
	 * For ONLY, the test is true when that preprocessor is the only one of macro, SQL and ETP
	 * switched on and checking, PL/I generation, Java generation and execution are all off. RC
	 * with an unlisted argument tests for COMMANDLINE, and DT is true when the argument matches
	 * any of its three groups.
	 */
	public static boolean is(MODES mode, SUBMODES arg)
	{
		switch (mode)
		{
		case PPMACRO: 	
			if (arg == SUBMODES.MACRO)
				return PreprocessMacro;
			if (arg == SUBMODES.NOMACRO)
				return !PreprocessMacro;
			if (arg == SUBMODES.ONLY)
				return PreprocessMacro && !PreprocessSQL && !PreprocessETP &&
				!CheckSyntax && !GeneratePLI && !GenerateJava && !ExecuteProgram;
			if (arg == SUBMODES.RESCAN)
				return Rescan;
			if (arg == SUBMODES.NORESCAN)
				return !Rescan;
			return false;
		case PPSQL: 	
			if (arg == SUBMODES.MACRO)
				return PreprocessSQL;
			if (arg == SUBMODES.NOMACRO)
				return !PreprocessSQL;
			if (arg == SUBMODES.ONLY)
				return PreprocessSQL && !PreprocessMacro && !PreprocessETP &&
				!CheckSyntax && !GeneratePLI && !GenerateJava && !ExecuteProgram;
			return false;
		case PPETP: 	
			if (arg == SUBMODES.MACRO)
				return PreprocessETP;
			if (arg == SUBMODES.NOMACRO)
				return !PreprocessETP;
			if (arg == SUBMODES.ONLY)
				return PreprocessETP && !PreprocessMacro && !PreprocessSQL &&
				!CheckSyntax && !GeneratePLI && !GenerateJava && !ExecuteProgram;
			return false;
		case RC:
			if (arg == SUBMODES.ECLIPSE)
				return ReturnCodeStyle == RETURNCODESTYLE.ECLIPSE;
			if (arg == SUBMODES.EBP)
				return ReturnCodeStyle == RETURNCODESTYLE.EBP;
			if (arg == SUBMODES.NONE)
				return ReturnCodeStyle == RETURNCODESTYLE.NONE;
			return ReturnCodeStyle == RETURNCODESTYLE.COMMANDLINE;
		case DT:
			return arg == DataType || arg == Truncation || arg == Binary;
		default:
			EPLI.Assert(false);
			return true;
		}
	}

	/**
	 * Both margins are inclusive: with margins 2 and 72, columns 1 and 73 are outside and 2
	 * through 72 are inside.
	 */
	public static boolean OutsideMargins(int col)
	{
		return col < Margins[0] || col > Margins[1];
	}
	
	public static int LeftMargin()
	{
		return Margins[0];
	}

	public static int RightMargin()
	{
		return Margins[1];
	}

	/**
	 * Stored as tab width minus one, for example 7 for the default width of 8.
	 */
	public static int TabsAsExtraSpaces()
	{
		return TabsExtraSpaces;
	}
	
	/**
	 * Returns an option's value as text, or null after an assertion for modes it does not handle.
	 * DT gives JAVA,TRUNCSTD,BIN by default, and locales come out as language, then _country and
	 * _variant when present, such as en_US.
	 */
	public static String GetMode(MODES mode)
	{
		switch (mode)
		{
		case DT:
			return DataType.name() + "," + Truncation.name() + "," + Binary.name();   
		case LISTINGDIR:
			return ListingDirectory == null ? null :ListingDirectory.getPath();
		case OUTPUTDIR:
			return OutputDirectory == null ? null :OutputDirectory.getPath();
		case CLASSPATH:
			return ClassPath;
		case LOCALE:
			return Locale.getDefault().getLanguage() + 
					(Locale.getDefault().getCountry().isEmpty() ? "" : "_" + Locale.getDefault().getCountry()) +
					(Locale.getDefault().getVariant().isEmpty() ? "" : "_" + Locale.getDefault().getVariant());
		case MSGLOCALE:
			if (ErrorHandler.GlobalLocale != null)
				return ErrorHandler.GlobalLocale.getLanguage() + 
						(ErrorHandler.GlobalLocale.getCountry().isEmpty() ? "" : "_" + ErrorHandler.GlobalLocale.getCountry()) +
						(ErrorHandler.GlobalLocale.getVariant().isEmpty() ? "" : "_" + ErrorHandler.GlobalLocale.getVariant());
			else
				return Locale.getDefault().getLanguage() + 
					(Locale.getDefault().getCountry().isEmpty() ? "" : "_" + Locale.getDefault().getCountry()) +
					(Locale.getDefault().getVariant().isEmpty() ? "" : "_" + Locale.getDefault().getVariant());
		case MAXLOOPS:		
			return "" + PreProcMaxLoops;
		case PPDCL: 	
			// Every constant is followed by a comma, trailing one included: A=1,B=2,.
			String ret = "";
			for (String aConstantExpression : PreprocessConstants)
				ret += aConstantExpression + ",";
			return ret;
		case HEXCODEPAGE:
			return HexCodePage;
		case INCLUDEPATHS:		
			ret = "";
			if (CopyLibs != null)
				for (String aLib : CopyLibs)
					ret += aLib + File.pathSeparatorChar;
			return ret;
		// Arguments are joined with single spaces, and null means none were ever given.
		case EXECUTEARGS:		
			if (ExecuteArgs != null)
			{
				StringBuilder sb = new StringBuilder();
				for (String anArg : ExecuteArgs)
				{
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(anArg);
				}
				return sb.toString();
			}
			return null;
		case EXECUTEENVS:		
			if (ExecuteEnvs != null)
			{
				StringBuilder sb = new StringBuilder();
				for (String anArg : ExecuteEnvs)
				{
					if (sb.length() > 0)
						sb.append(" ");
					sb.append(anArg);
				}
				return sb.toString();
			}
			return null;
		case EXECUTEPROPS:		
			if (ExecuteProperties != null)
			{
				StringBuilder sb = new StringBuilder();
				// Only string keys with string values are written, as key=value joined by spaces.
				for (Map.Entry<Object, Object> anArg : ExecuteProperties.entrySet())
					if (anArg.getKey() instanceof String && anArg.getValue() instanceof String)
					{
						if (sb.length() > 0)
							sb.append(" ");
						sb.append((String)anArg.getKey() + "=" + (String)anArg.getValue());
					}
				return sb.toString();
			}
			return null;
		case EXECUTEDIR:
			return ExecuteDirectory == null ? null :ExecuteDirectory.getPath();
		case EXECUTEPORT:		
			return ""+ExecutePort;
		case STYLE:
			return Style;
		default:
			EPLI.Assert(false);
			return null;
		}
	}

	/**
	 * Only raises the current code, also raising the overall maximum: after SetRC(8), SetRC(4)
	 * leaves 8. SetRC(-2) resets the current code to 0 but keeps the maximum, so each compilation
	 * starts fresh while Go still returns the worst code. SetRC(0) therefore changes nothing once
	 * the code is 0 or more.
	 */
	public static void SetRC(int rc)
	{
		if (rc > compilationRC)
		{
			compilationRC = rc;
			if (compilationRC > MaximumRC)
				MaximumRC = compilationRC;
		}
		else if (rc == -2)
			compilationRC = 0;
	}

	public static int GetRC()
	{
		return compilationRC;
	}

	public static int GetMaxRC()
	{
		return MaximumRC;
	}

	/**
	 * Without an open listing stream nothing is listed. ALLLISTING asks whether any listing kind
	 * is on; any other kind asks whether that kind is on.
	 */
	public static boolean DoListing(MODES listingMode)
	{
		if (ErrorHandler.ListingStream == null)
			return false;
		if (listingMode == MODES.NOLISTING && ListingLevel.isEmpty())
			return false;
		if (listingMode == MODES.ALLLISTING && !ListingLevel.isEmpty())
			return true;
		return ListingLevel.contains(listingMode);
	}
	


	/**
	 * Empties the unit stacks and lists before a new top-level source is pushed.
	 */
	public static void CompUnitReinit() 
	{
		UnitPathStack.clear();
		UnitNameStack.clear();
		UnitPathList.clear();
		UnitNameList.clear();
		UnitDirStack.clear();
		UnitLineStack.clear();
	}
	
	/**
	 * Adds a path and its file name only the first time, keeping both lists at the same index.
	 */
	public static void LinePathAdd(String fullSourcePath)
	{
		if (!UnitPathList.contains(fullSourcePath))
		{
			UnitPathList.add(fullSourcePath);
			UnitNameList.add(new File(fullSourcePath).getName());
		}
	}
	
	/**
	 * Enters a new unit. The current path, name, base, suffix and directory all come from the
	 * path, and the caller's line number is saved before the count restarts at 1. The base stops
	 * at the first dot and the suffix is the lowercased part after the last dot, so a.b.PLI gives
	 * base a and suffix pli; a name without a dot, such as stdin, is both base and suffix. The
	 * unit's listing is also opened.
	 */
	public static void CompUnitPush(String fullSourcePath)
	{
		CurrentPath = fullSourcePath;
		UnitPathStack.push(CurrentPath);
		File currentProgramFile = new File(CurrentPath);
		CurrentName = currentProgramFile.getName();
		String[] xx = CurrentName.split("\\.");
		CurrentBase = xx[0];
		CurrentSuffix = xx[xx.length-1].toLowerCase();
		UnitNameStack.push(CurrentName);
		LinePathAdd(CurrentPath);
		CurrentDir = currentProgramFile.getParent();
		UnitDirStack.push(CurrentDir);
		UnitLineStack.push(SourceLineNumber);
		SourceLineNumber = 1;
		initListing(CurrentPath);
	}
	
	/**
	 * Leaves an included unit and returns the line number at which the enclosing unit resumes. The
	 * outermost unit is never popped, since the size check needs at least two entries.
	 * includeLines is added to TotalLOC even when nothing is popped.
	 */
	public static int CompUnitPop(int includeLines)
	{
		if (UnitPathStack.size() > 1)
		{
			UnitPathStack.pop();
			if (UnitPathStack.size() > 0)
				CurrentPath = UnitPathStack.peek();
			UnitNameStack.pop();
			if (UnitNameStack.size() > 0)
			{
				CurrentName = UnitNameStack.peek();
				String[] xx = CurrentName.split("\\.");
				CurrentBase = xx[0];
				CurrentSuffix = xx[xx.length-1].toLowerCase();
			}
			UnitDirStack.pop();
			if (UnitDirStack.size() > 0)
				CurrentDir = UnitDirStack.peek();
			SourceLineNumber =  UnitLineStack.peek();
			UnitLineStack.pop();
		}
		TotalLOC += includeLines;
		return SourceLineNumber;
	}

	/**
	 * Works on CurrentSuffix, so the file must have been pushed with CompUnitPush first. PL/I
	 * sources return true for compiling. Java, class and jar inputs are kept for Load and Link and
	 * return false; any other suffix is reported with code 153.
	 */
	public static boolean Select(String inputFileName) {
		if ("pli".equalsIgnoreCase(CurrentSuffix) || "pl1".equalsIgnoreCase(CurrentSuffix))
			return true;
		if ("java".equals(CurrentSuffix))
			JavaFiles.add(inputFileName);
		else if ("class".equals(CurrentSuffix))
			ClassFiles.add(inputFileName);
		else if ("jar".equals(CurrentSuffix))
			JarFiles.add(inputFileName);
		else
			ErrorHandler.Error(8, null, 153, inputFileName);
		return false;
	}


	public static final Pattern NAMEPARENPATTERN2 = Pattern.compile("([A-Za-z0-9]+)(\\\\(([A-Za-z0-9,]+)\\\\))");
	/**
	 * Group 1 is the option name and group 3 its argument, quotes included: MARGINS(2,72) gives
	 * MARGINS and 2,72, while INCDIR('dir') gives INCDIR and 'dir'.
	 */
	public static final Pattern NAMEPARENOPTPATTERN2 = Pattern.compile("([A-Za-z0-9]+)(\\(([A-Za-z0-9,]+|'[^']*')\\))?");
	
	/**
	 * Handles a compiler directive with integer and string parameters. LINE and PROCESS change
	 * state, NOEXECOPS sets its flag and listing-control names are accepted without effect. Any
	 * other name is reported with code 163.
	 */
	public static void Directive(String dirName, int parm1, String parm2, String parm3)
	{
		if ("LINE".equalsIgnoreCase(dirName))
		{
			int lineDelta;
			try {
				// A signed value is a relative shift; an unsigned one is a target line turned into
				// a shift from parm1. With parm1 10 and parm2 50 the shift is 50 - 10 - 1 = 39,
				// and a non-number uses parm1 itself.
				if (parm2.charAt(0) == '+' ||  parm2.charAt(0) == '-')
					lineDelta = Integer.parseInt(parm2);
				else
					lineDelta = Integer.parseInt(parm2) - parm1  - 1;
			} catch(NumberFormatException e) { lineDelta = parm1; }
			if (parm3 != null)
				parm3 = parm3.substring(1, parm3.length()-1);
			ErrorHandler.SourceOverride(parm3, lineDelta);
		}
		else if ("NOEXECOPS".equalsIgnoreCase(dirName))
			NoExecOps = true;
		else if ("PROCESS".equalsIgnoreCase(dirName))
		{
			// Once the macro stage has finished, PROCESS options no longer take effect.
			if (RejectProcessDirective)
				return;
			// Each match is a "double-quoted" string (group 1), a 'single-quoted' string (group 2)
			// or a bare word, which keeps a quoted argument such as INCDIR('dir'). Quoted strings
			// are stored without their quotes.
			Matcher m = Pattern.compile("\"([^\"]*)\"|'([^']*)'|(?:[^\\s\"']+|'[^']*')+").matcher(parm2);
			ArrayList<String> dequotedArgs = new ArrayList<String>();
			while (m.find()) 
				if (m.group(2) != null) 
					dequotedArgs.add(m.group(2));
				else if (m.group(1) != null)
					dequotedArgs.add(m.group(1));
				else
					dequotedArgs.add(m.group(0));

			int i = 0;
			String[] pair = new String[2];
			while  (i < dequotedArgs.size())
			{
				final String tmp = dequotedArgs.get(i++);
				// A word starting with '-' is already a command-line option: "-x y" splits at its
				// first space, and a bare -x takes the next word as its value when that word is
				// not itself an option and does not match NAMEPARENPATTERN2.
				if (tmp.charAt(0) == '-')
				{
					pair = tmp.split(" ", 2);
					if (pair.length == 1 && i < dequotedArgs.size() && dequotedArgs.get(i).charAt(0)!= '-' && !NAMEPARENPATTERN2.matcher(dequotedArgs.get(i)).matches())
						pair = new String[] {pair[0], dequotedArgs.get(i++)};
				}
				else
				{
					Matcher matcher = NAMEPARENOPTPATTERN2.matcher(tmp);
					// A word that is not a name with an optional argument stops the whole
					// directive, so options after it are dropped.
					if (!matcher.matches())
					{
						ErrorHandler.Error(4, (String)null, 0, 0, 154, tmp);
						return;
					}
					pair = new String[2];
					pair[0] = matcher.group(1);
					pair[1] = matcher.group(3);
					// PL/I-style options are rewritten as command-line options, for example
					// TRUNC(BIN) as -dt:truncbin and OBJECT as -out:class.
					if ("TRUNC".equalsIgnoreCase(pair[0]) && pair[1] != null)
					{
						pair[0] = "-dt:trunc" + pair[1].toLowerCase();
						pair[1] = null;
					}
					else if ("MACRO".equalsIgnoreCase(pair[0]))
						pair[0] =  "-pp:macro";
					else if ("NOMACRO".equalsIgnoreCase(pair[0]))
						pair[0] =  "-pp:nomacro";
					else if ("LIST".equalsIgnoreCase(pair[0]))
						pair[0] =  "-listing:all";
					else if ("ATTRIBUTES".equalsIgnoreCase(pair[0]) || "A".equalsIgnoreCase(pair[0]))
						pair[0] =  "-listing:cross";
					else if ("NOATTRIBUTES".equalsIgnoreCase(pair[0]) || "NA".equalsIgnoreCase(pair[0]))
						pair[0] =  "-listing:no";
					else if ("SOURCE".equalsIgnoreCase(pair[0]) || "S".equalsIgnoreCase(pair[0]))
						pair[0] =  "-listing:all";
					else if ("NOSOURCE".equalsIgnoreCase(pair[0]) || "NS".equalsIgnoreCase(pair[0]))
						pair[0] =  "-listing:no";
					else if ("NOLIST".equalsIgnoreCase(pair[0]))
						pair[0] =  "-listing:no";
					else if ("NOEXECOPS".equalsIgnoreCase(pair[0]))
						pair[0] =  "-out:noexecops";
					else if ("OBJECT".equalsIgnoreCase(pair[0]))
						pair[0] =  "-out:class";
					else if ("NOOBJECT".equalsIgnoreCase(pair[0]))
						pair[0] =  "-out:java";
					else if ("XREF".equalsIgnoreCase(pair[0]))
						pair[0] =  "-listing:cross";
					else if ("NOXREF".equalsIgnoreCase(pair[0]))
						pair[0] =  "-listing:java";
					else if (tmp.toUpperCase().startsWith("PPMACRO('"))
					{
						// Splitting on parentheses and quotes turns PPMACRO('x') into PPMACRO and
						// x, giving the single option -pp:x.
						pair = tmp.split("[(')]+");
						pair = new String[] {"-pp:" + pair[1]};
					}
					else if (tmp.toUpperCase().startsWith("PPSQL('"))
					{
						pair = tmp.split("[(')]+");
						pair = new String[] {"-sql:" + pair[1]};
					}
					else if (tmp.toUpperCase().startsWith("INCDIR('"))
					{
						pair = tmp.split("[(')]+");
						// INCDIR('a/b') becomes the pair -source:incpath and a/b.
						pair[0] = "-source:incpath";
					}
					else if (pair[0].toUpperCase().startsWith("NOMAR"))
						pair =  new String[] {"-source:nomargins"};
					else if (pair[0].toUpperCase().startsWith("MAR"))
						pair[0] =  "-source:margins";
					else if (pair[0].toUpperCase().startsWith("SYSTEM"))
						pair[0] =  "-source:system";
					else 
					{
						// An unrecognised name is reported with code 154 and ends processing of
						// the directive.
						ErrorHandler.Error(4, (String)null, 0, 0, 154, pair[0]);
						return;
					}
				}
				// Each translated option goes through EPLI.Process, the same handler the -option
				// form of each word is built for.
				EPLI.Process(pair);
			}
		}
		else if ("SKIP".equalsIgnoreCase(dirName) || 
				"PAGE".equalsIgnoreCase(dirName) || 
				"PRINT".equalsIgnoreCase(dirName) ||
				"NOPRINT".equalsIgnoreCase(dirName) ||
				"COMMENT".equalsIgnoreCase(dirName) ||
				"NOCOMMENT".equalsIgnoreCase(dirName) ||
				"PUSH".equalsIgnoreCase(dirName) ||
				"POP".equalsIgnoreCase(dirName))
		{
			// listing control directives are accepted and ignored
		}
		else
			ErrorHandler.Error(4, (String)null, 0, 0, 163, dirName);
		
	}

	
	/**
	 * Compiles one source and returns its own return code, not the maximum. The text passes
	 * through each enabled preprocessor in the order macro, SQL, ETP, DLI; each stage reparses the
	 * previous stage's output and is skipped once the code exceeds 4. The main parse then feeds
	 * two passes that generate Java. Input charset and margins are restored before returning, so
	 * options apply the same way to the next call.
	 */
	public static int Compile(String sourceFileName)
	{
		// make sure the ErrorHandler class is loaded and initialized
		try {
			Class.forName("com.welbenex.epli.ErrorHandler");
		} catch (ClassNotFoundException e) { }
		CompileDateTime = new Date();
		// With no file name the unit is called stdin; the text comes from System.in only when
		// USESTDIN is set.
		if (sourceFileName == null)
			sourceFileName = "stdin";
				
		// Statistics and unit stacks are reset before the source becomes the outermost unit, which
		// also opens its listing.
		ErrorHandler.StatsReset();
		CompUnitReinit();
		CompUnitPush(sourceFileName);
		
		// The class name comes from the base name with dashes turned into underscores, so
		// pay-roll.pli starts from pay_roll.
		CurrentClass = Utils.CamelCase(CurrentBase.toLowerCase().replace('-', '_'));

		// Rebuilt here without the trailing separator that SetMode(PACKAGE) adds.
		if (CurrentPackageName == null || CurrentPackageName.isEmpty())
		{
			CurrentPackageName = "";
			CurrentPackageDir = "";
		}
		else
			CurrentPackageDir = CurrentPackageName.replace('.', File.separatorChar);	

		String sourceFilePath = sourceFileName;
		ErrorHandler.GenerateListingFileName(sourceFilePath);
		String sourceFileType = "pli";
		int posn;
		// The type is taken after the last dot only when that dot is not the first character;
		// anything but pli or pl1 turns syntax checking off.
		if ((posn = sourceFileName.lastIndexOf('.')) > 0)
			sourceFileType = sourceFileName.substring(posn+1).toLowerCase();
		if (!"pli".equals(sourceFileType) && !"pl1".equals(sourceFileType))
			CheckSyntax = false;

		ErrorHandler.SourceReset();	
		
		CompilerStage = "licensing";
		// The licensing check runs unless the EPLILIC environment variable holds the override
		// value; a non-empty result is reported and the compiler exits with 16.
		if (!"LICENSE_OVERRIDE_PLACEHOLDER".equals(System.getenv("EPLILIC"))) {
			String licenseCheckResult = HCILicensing.LicenseCheck("hceplicmp", 1, false);
			if (licenseCheckResult.compareTo("") != 0) {
				ErrorHandler.Error(16, null, 901, licenseCheckResult);
				// the refusal reaches the IDE through the result file before the compiler ends
				ErrorHandler.EclipseOutput((File)null);
				EPLI.Exit(16);
			}
		}
		File tempGeneratedFile1 = null;
		File tempGeneratedFile2 = null;
		// Kept so they can be restored at the end, since preprocessor listings switch to
		// WideMargins and later reads use DefaultCharset.
		Charset requestedCharset = InputCharset;
		int[] requestedMargins = Margins;
		if (DoListing(MODES.NOLISTING))
			initListing(null);
		else
			initListing(sourceFilePath);

		try {
			String PreprocessedSource = null;
			
			// Clears the previous compilation's code so it cannot block this one's stages.
			SetRC(-2);
			CharStream in;
			if (UseStdinAsInput)
				in = CharStreams.fromStream(new MarginsInputStream(System.in, InputCharset, FixedWidth, MODES.INSOURCELISTING));
			else
				in = CharStreams.fromStream(new MarginsInputStream(sourceFilePath, InputCharset, FixedWidth, MODES.INSOURCELISTING));
			// Preprocessor output is written through a PrintStream in the platform charset, so
			// only the raw source is read in the requested charset.
			InputCharset = DefaultCharset;
			origSrcTokens = null;
			inputfileList.clear();
			inputfileList.put(fileID, CurrentPath);
			
			// Also runs when only expanded PL/I output is wanted.
			if (PreprocessMacro || GeneratePLI)
			{
				CompilerStage = "mpp";
				ErrorHandler.Error(-1, null, 11, "PL/I Macro Preprocessing '" + CurrentClass + "'...");
				PLPT pplexer = new PLPT(in);
				pplexer.removeErrorListeners();
				pplexer.addErrorListener(ErrorHandler.INSTANCE);
				CommonTokenStream pptokens = new CommonTokenStream(pplexer);
				PLP ppparser = new PLP(pptokens);
				ppparser.removeErrorListeners();
				ppparser.addErrorListener(ErrorHandler.INSTANCE);
				RejectProcessDirective = false;
				ParseTree pptree = ppparser.compilationUnit();
				// The first preprocessor to run records where each of its tokens came from; a
				// later stage replaces the map with a copy of workTokens instead.
				if (origSrcTokens == null) {
					buildSrcTokenInfo(pptokens.getTokens());
				} else {
					origSrcTokens = (TreeMap<Integer, SourceToken>) workTokens.clone();
				}
				workTokens.clear();
				outCntr = 0;
				fileID = 0;
				RejectProcessDirective = true;
				// A failed parse or a code above 4 is raised to 8, which makes every later stage
				// skip.
				if (pptree == null || (GetRC() > 4))
				{
					SetRC(8);
				}
				else 
				{
					// Named from the base and stage, such as prog.mpp, in the current directory or
					// under the output directory's canonical path.
					if (OutputDirectory.getName().equals("."))
						PreprocessedSource = CurrentBase + '.' + CompilerStage;
					else
						PreprocessedSource = OutputDirectory.getCanonicalPath() + File.separator + CurrentBase + '.' + CompilerStage;
					tempGeneratedFile1 = new File(PreprocessedSource); 
					tempGeneratedFile1.createNewFile();
					OutputStream = new PrintStream(new FileOutputStream(tempGeneratedFile1));
					EPLPPhase1  ppphase1 = new EPLPPhase1();
					// The first pass's result is handed to the second, which writes the expanded
					// source to OutputStream.
					Object statementLabels = ppphase1.visit(pptree);
					EPLPPhase2  ppphase2 = new EPLPPhase2(statementLabels, OutputStream);
					ppphase2.visit(pptree);
					OutputStream.flush();
					OutputStream.close();
					OutputStream = null;
					sourceFilePath = PreprocessedSource;
					// For a listing the output is read back through MarginsInputStream with wide
					// margins so it appears in the listing; otherwise it is read directly.
					if (DoListing(MODES.MACROLISTING))
					{
						ErrorHandler.GenerateListingFileName(sourceFilePath);
						Margins = WideMargins;						
						in = CharStreams.fromStream(new MarginsInputStream(sourceFilePath, InputCharset, 0, MODES.MACROLISTING));
					}
					else
						in = CharStreams.fromFileName(sourceFilePath, InputCharset);
				}
			}
			else
				SetRC(0);
			
			
			if (PreprocessSQL)
			{
				if (GetRC() <= 4)
				{
					CompilerStage = "sqlpp";
					ErrorHandler.Error(-1, null, 11, "PL/I SQL Preprocessing '" + CurrentClass + "'...");
					PLSQLT pplexer = new PLSQLT(in);
					pplexer.removeErrorListeners();
					pplexer.addErrorListener(ErrorHandler.INSTANCE);
					CommonTokenStream pptokens = new CommonTokenStream(pplexer);
					PLSQL ppparser = new PLSQL(pptokens);
					ppparser.removeErrorListeners();
					ppparser.addErrorListener(ErrorHandler.INSTANCE);
					ParseTree pptree = ppparser.compilationUnit();
					if (origSrcTokens == null) {
						buildSrcTokenInfo(pptokens.getTokens());
					} else {
						origSrcTokens = (TreeMap<Integer, SourceToken>) workTokens.clone();
					}
					workTokens.clear();
					outCntr = 0;
					fileID = 0;
					if (pptree == null || (GetRC() > 4))
					{
						SetRC(8);
					}
					else 
					{
						if (OutputDirectory.getName().equals("."))
							PreprocessedSource = CurrentBase + '.' + CompilerStage;
						else
							PreprocessedSource = OutputDirectory.getCanonicalPath() + File.separator + CurrentBase + '.' + CompilerStage;
						// tempGeneratedFile2 holds the previous stage's output for deletion, while
						// tempGeneratedFile1 holds the newest file.
						tempGeneratedFile2 = tempGeneratedFile1;
						tempGeneratedFile1 = new File(PreprocessedSource); 
						tempGeneratedFile1.createNewFile();
						OutputStream = new PrintStream(new FileOutputStream(tempGeneratedFile1));
						EPLSQLActions preproc = new EPLSQLActions(OutputStream);
						preproc.visit(pptree);
						OutputStream.flush();
						OutputStream.close();
						OutputStream = null;
						sourceFilePath = PreprocessedSource;
						if (DoListing(MODES.SQLLISTING))
						{
							ErrorHandler.GenerateListingFileName(sourceFilePath);
							Margins = WideMargins;						
							in = CharStreams.fromStream(new MarginsInputStream(sourceFilePath, InputCharset, 0, MODES.SQLLISTING));
						}
						else
							in = CharStreams.fromFileName(sourceFilePath, InputCharset);
					}
				}
			}
			else
				SetRC(0);
			// The previous stage's file can be deleted because CharStreams reads a whole file into
			// memory, so the stream in use no longer needs it.
			if (tempGeneratedFile2 != null && DeleteTempFiles)
			{
				try {
					tempGeneratedFile2.delete();
				} catch (Exception e) {}
				tempGeneratedFile2 = tempGeneratedFile1;
			}
			

			if (PreprocessETP)
			{
				if (GetRC() <= 4)
				{
					CompilerStage = "etppp";
					ErrorHandler.Error(-1, null, 11, "PL/I ETP Preprocessing '" + CurrentClass + "'...");
					PLETPT pplexer = new PLETPT(in);
					pplexer.removeErrorListeners();
					pplexer.addErrorListener(ErrorHandler.INSTANCE);
					CommonTokenStream pptokens = new CommonTokenStream(pplexer);
					PLETP ppparser = new PLETP(pptokens);
					ppparser.removeErrorListeners();
					ppparser.addErrorListener(ErrorHandler.INSTANCE);
					ParseTree pptree = ppparser.compilationUnit();
					if (origSrcTokens == null) {
						buildSrcTokenInfo(pptokens.getTokens());
					} else {
						origSrcTokens = (TreeMap<Integer, SourceToken>) workTokens.clone();
					}
					workTokens.clear();
					outCntr = 0;
					fileID = 0;
					if (pptree == null || (GetRC() > 4))
					{
						SetRC(8);
					}
					else 
					{
						if (OutputDirectory.getName().equals("."))
							PreprocessedSource = CurrentBase + '.' + CompilerStage;
						else
							PreprocessedSource = OutputDirectory.getCanonicalPath() + File.separator + CurrentBase + '.' + CompilerStage;
						tempGeneratedFile2 = tempGeneratedFile1;
						tempGeneratedFile1 = new File(PreprocessedSource); 
						tempGeneratedFile1.createNewFile();
						OutputStream = new PrintStream(new FileOutputStream(tempGeneratedFile1));
						EPLETPActions preproc = new EPLETPActions(OutputStream);
						preproc.visit(pptree);
						OutputStream.flush();
						OutputStream.close();
						OutputStream = null;
						sourceFilePath = PreprocessedSource;
						if (DoListing(MODES.ETPLISTING))
						{
							ErrorHandler.GenerateListingFileName(sourceFilePath);
							Margins = WideMargins;						
							in = CharStreams.fromStream(new MarginsInputStream(sourceFilePath, InputCharset, 0, MODES.ETPLISTING));
						}
						else
							in = CharStreams.fromFileName(sourceFilePath, InputCharset);
					}
				}
			}
			else
				SetRC(0);
			if (tempGeneratedFile2 != null && DeleteTempFiles)
			{
				try {
					tempGeneratedFile2.delete();
				} catch (Exception e) {}
				tempGeneratedFile2 = tempGeneratedFile1;
			}
			
			if (PreprocessDLI)
			{
				if (GetRC() <= 4)
				{
					CompilerStage = "dlipp";
					ErrorHandler.Error(-1, null, 11, "PL/I DLI Preprocessing '" + CurrentClass + "'...");
					DLIPPT pplexer = new DLIPPT(in);
					pplexer.removeErrorListeners();
					pplexer.addErrorListener(ErrorHandler.INSTANCE);
					CommonTokenStream pptokens = new CommonTokenStream(pplexer);
					DLIPP ppparser = new DLIPP(pptokens);
					ppparser.removeErrorListeners();
					ppparser.addErrorListener(ErrorHandler.INSTANCE);
					// Unlike the other preprocessors, this stage leaves origSrcTokens and
					// workTokens untouched.
					ParseTree pptree = ppparser.compilationUnit();
					outCntr = 0;
					fileID = 0;
					if (pptree == null || (GetRC() > 4))
					{
						SetRC(8);
					}
					else 
					{
						if (OutputDirectory.getName().equals("."))
							PreprocessedSource = CurrentBase + '.' + CompilerStage;
						else
							PreprocessedSource = OutputDirectory.getCanonicalPath() + File.separator + CurrentBase + '.' + CompilerStage;
						tempGeneratedFile2 = tempGeneratedFile1;
						tempGeneratedFile1 = new File(PreprocessedSource); 
						tempGeneratedFile1.createNewFile();
						OutputStream = new PrintStream(new FileOutputStream(tempGeneratedFile1));
						DLIPPActions preproc = new DLIPPActions(OutputStream);
						preproc.visit(pptree);
						OutputStream.flush();
						OutputStream.close();
						OutputStream = null;
						sourceFilePath = PreprocessedSource;
						if (DoListing(MODES.DLILISTING))
						{
							ErrorHandler.GenerateListingFileName(sourceFilePath);
							Margins = WideMargins;						
							in = CharStreams.fromStream(new MarginsInputStream(sourceFilePath, InputCharset, 0, MODES.DLILISTING));
						}
						else
							in = CharStreams.fromFileName(sourceFilePath, InputCharset);
					}
				}
			}
			else
				SetRC(0);
			if (tempGeneratedFile2 != null && DeleteTempFiles)
			{
				try {
					tempGeneratedFile2.delete();
				} catch (Exception e) {}
				tempGeneratedFile2 = tempGeneratedFile1;
			}
			
			if (CheckSyntax)
			{
				if (GetRC() <= 4)
				{
					// When any preprocessor built a token map, it is replaced by the tokens
					// collected since, so positions map from the text the main parser sees.
					if (origSrcTokens != null)
						origSrcTokens = (TreeMap<Integer, SourceToken>) workTokens.clone();
					workTokens.clear();
					
					CompilerStage = "epli";
					ErrorHandler.Error(-1, null, 11, "PL/I Compiling '" + CurrentClass + "'...");
					ErrorHandler.SourceReset(); // a preprocessor's %LINE holds for its own output only
					PLIT lexer = new PLIT(in);
					lexer.removeErrorListeners();
					lexer.addErrorListener(ErrorHandler.INSTANCE);
					CommonTokenStream tokens = new CommonTokenStream(lexer);
					// Kept in a static field so code outside Compile can reach the running parser.
					CurrentParser = new PLI(tokens);
					CurrentParser.removeErrorListeners();
					CurrentParser.addErrorListener(ErrorHandler.INSTANCE);
					ParseTree tree = CurrentParser.compilationUnit();
					

					// Java is generated only from a successful parse with the code still at 4 or
					// below.
					if (GenerateJava && tree != null && GetRC() <= 4)
					{
						OutputStream = null;
						ErrorHandler.ReadyListing(DoListing(MODES.SOURCELISTING), DoListing(MODES.ERRORLISTING), is(MODES.PLIINJAVA), is(MODES.PLICOMMENTSINJAVA), tokens);
						if (DoListing(MODES.SOURCELISTING) || DoListing(MODES.ERRORLISTING))
						{
							ErrorHandler.GenerateListingFileName(CurrentPath);
							ErrorHandler.GenerateListingHeader(DoListing(MODES.SOURCELISTING) ? MODES.SOURCELISTING : MODES.ERRORLISTING);
						}
						EPLIPhase1 phase1 = new EPLIPhase1();
						// BranchTargetBuffer must be set up with phase2 before the first pass,
						// fixed up between the passes and reset afterwards.
						EPLIPhase2 phase2 = new EPLIPhase2(OutputDirectory.getPath(), CurrentPackageDir);
						BranchTargetBuffer.Init(phase2);
						// each pass meets the %LINE directives again from the first line
						ErrorHandler.SourceReset();
						phase1.visit(tree);
						// The second pass, which writes the Java, runs only if the first pass kept
						// the code at 4 or below.
						if (GetRC() <= 4)
						{
							BranchTargetBuffer.FixUp();
							ErrorHandler.SourceReset();
							phase2.visit(tree);
							if (OutputStream != null)
							{
								OutputStream.flush();
								OutputStream.close();
								OutputStream = null;
							}
							if (GenerateSMAP) 
								ErrorHandler.GenerateSMAP(CurrentName, CurrentPath, Symbol.Top());
							if (is(MODES.GENERATEXFD))
								ErrorHandler.GenerateXFDs();
							if (DoListing(MODES.SOURCELISTING) || DoListing(MODES.ERRORLISTING))
								ErrorHandler.GenerateListing((Token)null);
							if (DoListing(MODES.XREFLISTING))
							{
								ErrorHandler.GenerateListingHeader(MODES.XREFLISTING);
								Symbol.Dump(CurrentName, true);
								ErrorHandler.GenerateListingFooter(MODES.XREFLISTING);
							}
							else if (DoListing(MODES.ATTRLISTING))
							{
								ErrorHandler.GenerateListingHeader(MODES.ATTRLISTING);
								Symbol.Dump(CurrentName, false);
								ErrorHandler.GenerateListingFooter(MODES.ATTRLISTING);
							}
							if (DoListing(MODES.STATSLISTING))
								ErrorHandler.GenerateListingStats();
							// With errors and temp deletion on, the generated Java files are
							// removed; otherwise ErrorHandler.ClearJavaFiles is called and the
							// files stay.
							if (GetRC() > 4 && DeleteTempFiles)
								ErrorHandler.DeleteJavaFiles();
							else
								ErrorHandler.ClearJavaFiles();
						}
						else
						{
							// When the first pass fails, the last preprocessor output is deleted,
							// as it is when Java generation is skipped.
							if (OutputStream != null)
							{
								OutputStream.close();
							}
							if (DeleteTempFiles)
							{
								try {
									tempGeneratedFile1.delete();
								} catch (Exception e) {}
								tempGeneratedFile1 = null;
							}
						}
						
						BranchTargetBuffer.Reset();
					}
					else
					{
						if (OutputStream != null)
						{
							OutputStream.close();
						}
						if (DeleteTempFiles)
						{
							try {
								tempGeneratedFile1.delete();
							} catch (Exception e) {}
							tempGeneratedFile1 = null;
						}
							
					}
				}
			}
			if (tempGeneratedFile2 != null && DeleteTempFiles)
			{
				try {
					tempGeneratedFile2.delete();
				} catch (Exception e) {}
				tempGeneratedFile2 = tempGeneratedFile1;
			}
		}
		catch (IOException e){
			// Any read or write failure in the stages ends the compilation with code 16.
			if (!is(MODES.QUIET))
				ErrorHandler.Error(16, null, 156, sourceFileName);
			SetRC(16);
		}

		// The listing is completed with its footer and closed, so the next Compile opens its own.
		if (ErrorHandler.ListingStream != null)
		{
			ErrorHandler.GenerateListingFooter(null);
			ErrorHandler.ListingStream.flush();
			ErrorHandler.ListingStream.close();
			ErrorHandler.ListingStream = null;
		}
		ErrorHandler.EclipseOutput((File)null);
		// SMAP data for this source is written out and its scope maps emptied before the next
		// compilation.
		if (GenerateSMAP)
		{
			ErrorHandler.GenerateSMAP();
			ErrorHandler.blockScopeBeginMap.clear();
			ErrorHandler.scopeArray.clear();
		}
		if (tempGeneratedFile1 != null && DeleteTempFiles)
		{
			try {
				tempGeneratedFile1.delete();
			} catch (Exception e) {}
			tempGeneratedFile1 = null;
		}
		
		InputCharset = requestedCharset;
		Margins = requestedMargins;
		return GetRC();
	}
	

	/**
	 * Records each token of the first preprocessor's input by start character index, with line and
	 * text; a later token with the same start index replaces an earlier one.
	 */
	private static void buildSrcTokenInfo(List<Token> list) {
		origSrcTokens = new TreeMap<Integer, SourceToken>();
		for (Token itm : list) {
			origSrcTokens.put(itm.getStartIndex(), new SourceToken(0, itm.getStartIndex(), itm.getStopIndex(), itm.getLine(), itm.getText()));
		}
	}

	/**
	 * Adds one token in the same form; origSrcTokens must already exist.
	 */
	public static void insertPreProcToken(Token itm) {
		origSrcTokens.put(itm.getStartIndex(), new SourceToken(0, itm.getStartIndex(), itm.getStopIndex(), itm.getLine(), itm.getText()));
	}

	public static boolean hasPreProcTokens() {
		if (origSrcTokens == null) { return false; }
		return true;
	}

	/**
	 * Finds the source token a token came from by its start index, then follows the parent chain
	 * to the outermost origin. A token whose text starts with EXEC JAVA and has no exact entry
	 * uses the nearest entry at or before its start: a start of 120 with entries at 100 and 150
	 * uses 100. No match at all fails the assertion.
	 */
	public static SourceToken getOriginalToken(Token tok) {
		SourceToken ret;
		ret = origSrcTokens.get(tok.getStartIndex());
		if (ret == null) {
			if (tok.getText().startsWith("EXEC JAVA")) {
				Map.Entry<Integer, SourceToken> entry = origSrcTokens.floorEntry(tok.getStartIndex());
				if (entry != null) {
					ret = entry.getValue();
				}
			}
			EPLI.Assert( ret != null, "Token reference that does not have a mapped token\nStart:" + tok.getStartIndex() + "   End:" + tok.getStopIndex() );
		}
		while (ret != null && ret.parent != null) {
			ret = ret.parent;
		}
		return ret;
	}

	/**
	 * With no listings requested or no path, any stale listing for the current base is deleted
	 * from the listing directory. An already open stream is kept, so include files pushed later
	 * write into the same listing. Otherwise a new listing named after the base is opened, such as
	 * prog.lst, and a failure to open it turns listings off.
	 */
	private static void initListing(String sourceFilePath)
	{
		if (is(MODES.NOLISTING) || sourceFilePath == null)
		{
			ErrorHandler.ListingStream = null;
			if (ListingDirectory != null)
			{
				try
				{
					String lf = ListingDirectory.getCanonicalPath() + File.separator + CurrentBase + '.' + "lst";
					File listFile = new File(lf);
					listFile.delete();
				}
				catch (IOException e) {}
			}
		}
		else if (is(MODES.NOLISTING) || ErrorHandler.ListingStream != null || sourceFilePath == null)
		{
			// listing already open
		}	
		else
		{
			String lf = "";
			try
			{
				lf = ListingDirectory.getCanonicalPath() + File.separator + CurrentBase + '.' + "lst";
				File listFile = new File(lf); 
				ErrorHandler.ListingStream = new PrintStream(new FileOutputStream(listFile));
			}
			catch (IOException e){
				ErrorHandler.Error(4, null, 155, lf);
				SetMode(MODES.NOLISTING);
			}
		}
	}

	/**
	 * Builds class files by running javac, only when class generation is on and the code is at
	 * most 4. It returns javac's raw exit code and maps that onto the compilation code.
	 */
	public static int Load()
	{
		int rc = 0;
		if (GenerateClass)
		{
			if (GetRC() <= 4)
			{
				ErrorHandler.Error(-1, null, 11, "Building:  Class files");
				CompilerStage = "javac";
				Vector<String> javacCommandArray = new Vector<String>();

				int posn = 0;
				// Splits the command on spaces outside double quotes, so javac -g "a b" stays
				// three words with the quotes kept.
				for (String subarg : JavaC.split(" +(?=([^\"]*\"[^\"]*\")*[^\"]*$)"))
					javacCommandArray.insertElementAt(subarg, posn++);
				if (ClassPath != null || JarFiles.size() > 0)
				{
					// -cp and its value go right after the executable, ahead of any extra words in
					// the javac command.
					javacCommandArray.insertElementAt("-cp", 1);
					StringBuilder classPath = new StringBuilder();
					if (ClassPath != null)
						classPath.append(ClassPath);
					for (String aJar : JarFiles)
					{
						if (classPath.length() > 0)
							classPath.append(File.pathSeparator);
						classPath.append(aJar);
					}
					String preCWD = File.pathSeparator + ".";
					String postCWD = "." + File.pathSeparator;
					// The current directory is added unless ":." or ".:" already appears, and a
					// non-default output directory is added unless already present.
					if (classPath.indexOf(preCWD) < 0 && classPath.indexOf(postCWD) < 0)
					{
						if (classPath.length() > 0)
							classPath.append(File.pathSeparator);
						classPath.append(".");
					}
					if (!OutputDirectory.getName().equals(".") && classPath.indexOf(OutputDirectory.getPath()) < 0)
					{
						if (classPath.length() > 0)
							classPath.append(File.pathSeparator);
						classPath.append(OutputDirectory.getPath());
					}
					javacCommandArray.insertElementAt(classPath.toString(), 2);
				}
				javacCommandArray.add("-d");
				javacCommandArray.add(OutputDirectory.getPath());
				// ClassFiles are passed to javac after the Java sources.
				javacCommandArray.addAll(JavaFiles);
				javacCommandArray.addAll(ClassFiles);

				ProcessBuilder pb = new ProcessBuilder(javacCommandArray.toArray(new String[0]));
				pb.inheritIO();
				Process p = null;
				try { 
					if (Debugging)
					{
						// The echoed command quotes arguments containing a quote, space or dollar
						// sign in double quotes, and otherwise arguments containing a double quote
						// in single quotes.
						StringBuilder cmd = new StringBuilder();
						for (String arg : pb.command())
						{
							if (arg.contains("'") || arg.contains(" ") || arg.contains("$"))
							{
								cmd.append("\"");
								cmd.append(arg);
								cmd.append("\"");
							}
							else if (arg.contains("\""))
							{
								cmd.append("'");
								cmd.append(arg);
								cmd.append("'");
							}
							else
								cmd.append(arg);
							cmd.append(" ");
						}
						ErrorHandler.Error(0, null, 16, cmd.toString());
					}
					p = pb.start();
				} catch (IOException e1) {
					ErrorHandler.Error(16, null, 157, pb.command());
					EPLI.Exit(16);
				}
				try {
					rc = p.waitFor();
					// Exit 0 leaves the code alone; exit 1 gives 16 when Java sources were
					// compiled and 32 when there were none; any other exit gives 16.
					if (rc == 0)
						SetRC(0);
					else if (rc == 1)
						SetRC(JavaFiles.size() > 0 ? 16 : 32);
					else
					{
						SetRC(16);
						ErrorHandler.Error(16, null, 158, JavaC);
					}
				} catch (InterruptedException e) {
					ErrorHandler.Error(16, null, 159, JavaC);
					EPLI.Exit(16);
				}
			}
		}
		return rc;
	}

	/**
	 * Walks dir recursively and adds each class file's path relative to origdir by dropping its
	 * length plus one separator: origdir out and file out/a/B.class give a/B.class. An I/O error
	 * prints its trace and stops the walk of that directory.
	 */
	public static void addAllClassFiles(Vector<String> fileNames, Path origdir, Path dir)
	{
		int strip = origdir.toString().length()+1;
		try (DirectoryStream<Path> stream = Files.newDirectoryStream(dir))
		{
			final String CLASSEXTENSION = ".class"; 
			for (Path path: stream)
			{
				if (path.toFile().isDirectory())
					addAllClassFiles(fileNames, origdir, path);
				else if (path.getFileName().toString().endsWith(CLASSEXTENSION))
					fileNames.add(path.toString().substring(strip));
			}
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Unpacks a readable jar into the output directory with the first word of the jar command and
	 * xf, then adds the jar's entry names, which the jar tool will pick up from that directory. A
	 * directory entry loses its trailing slash; names containing File.separator are skipped, and
	 * an unreadable jar adds nothing.
	 */
	private static void addAllFromJar(Vector<String> fileNames, String jarFileName)
	{
		Vector<String> jarCommandArray = new Vector<String>();
		if (Jar == null || Jar.length() <= 0)
			jarCommandArray.addElement("jar");
		else
			jarCommandArray.addElement(Jar.split(" +(?=([^\"]*\"[^\"]*\")*[^\"]*$)")[0]);
		jarCommandArray.addElement("xf");
		
		File jarFile = new File(jarFileName);
		if (jarFile.canRead())
		{
			jarCommandArray.addElement(jarFile.getAbsolutePath());


			ProcessBuilder pb = new ProcessBuilder(jarCommandArray.toArray(new String[0]));
			pb.directory(OutputDirectory);
			pb.inheritIO();
			Process p = null;
			try {
				if (Debugging)
				{
					StringBuilder cmd = new StringBuilder();
					for (String arg : pb.command())
					{
						if (arg.contains("'") || arg.contains(" ") || arg.contains("$"))
						{
							cmd.append("\"");
							cmd.append(arg);
							cmd.append("\"");
						}
						else if (arg.contains("\""))
						{
							cmd.append("'");
							cmd.append(arg);
							cmd.append("'");
						}
						else
							cmd.append(arg);
						cmd.append(" ");
					}
					ErrorHandler.Error(0, null, 16, cmd.toString());
				}
				p = pb.start();
			} catch (IOException e1) {
				ErrorHandler.Error(16, null, 157, pb.command());
				EPLI.Exit(16);
			}
			try {
				int rc = p.waitFor();
				if (rc == 0)
					SetRC(0);
				else if (rc == 1)
					SetRC(JavaFiles.size() > 0 ? 16 : 32);
				else
				{
					SetRC(16);
					ErrorHandler.Error(16, null, 158, pb.command());
				}
			} catch (InterruptedException e) {
				ErrorHandler.Error(16, null, 159, pb.command());
				EPLI.Exit(16);
			}

			try
			{
				JarFile jf = new JarFile(jarFile);
				Enumeration<JarEntry> enumje = jf.entries();
				while (enumje.hasMoreElements())
				{
					JarEntry je = enumje.nextElement();
					String jename = je.getName();
					if (je.isDirectory())
					{
						String jenametrimmed = jename.substring(0,  jename.length()-1);
						if (!jenametrimmed.contains(File.separator))
							fileNames.addElement(jenametrimmed);
					}
					else
					{
						if (!jename.contains(File.separator))
							fileNames.addElement(jename);
					}
				}
			} catch (IOException e) {
			}
		}
	}
	
	/**
	 * Packages the output directory into a jar, only when jar output is on and the code is at most
	 * 4. The jar runs inside the output directory, which is why class files are listed with
	 * relative paths.
	 */
	public static int Link()
	{
		int rc = 0;
		if (GenerateJar)
		{
			if (GetRC() <= 4)
			{
				ErrorHandler.Error(-1, null, 11, "Building:  Jar file");
				CompilerStage = "jar";
				Vector<String> jarCommandArray = new Vector<String>();
				int posn = 0;
				boolean needsJarArgs = true;
				for (String subarg : Jar.split(" +(?=([^\"]*\"[^\"]*\")*[^\"]*$)"))
				{
					jarCommandArray.insertElementAt(subarg, posn++);
					// A jar command that already names cf, cfm, MANIFEST.MF or a .jar file is used
					// as given; otherwise the mode and jar name are added here.
					if (subarg.equals("cf") || subarg.equalsIgnoreCase("cfm") || subarg.equalsIgnoreCase("MANIFEST.MF") || subarg.endsWith(".jar"))
						needsJarArgs = false;
				}
				if (needsJarArgs)
				{
					if (MainClass == null)
					{
						// With no main class the jar is PLI.jar, and MainClass itself becomes PLI,
						// which Go sees if it is called later.
						MainClass = "PLI";
						jarCommandArray.insertElementAt("cf", posn++);
						jarCommandArray.insertElementAt(MainClass + ".jar", posn++);
					}
					else
					{
						// With a main class, a manifest naming it is written into the output
						// directory and packed with cfm.
						File manfest = new File(OutputDirectory.getAbsolutePath() + File.separator + "MANIFEST.MF");
						try {
							manfest.createNewFile();
							PrintStream manfeststream = new PrintStream(manfest);
							manfeststream.println("Manifest-Version: 1.0");
							manfeststream.println("Main-Class: " + MainClass);
							manfeststream.close();
							jarCommandArray.insertElementAt("cfm", posn++);
							jarCommandArray.insertElementAt(MainClass + ".jar", posn++);
							jarCommandArray.insertElementAt("MANIFEST.MF", posn++);
						} catch (IOException e) {
							EPLI.Assert(true);
						}
					}
				}
				// Class files already in the output directory are listed before the input jars and
				// class-path jars are unpacked into it.
				addAllClassFiles(jarCommandArray, OutputDirectory.toPath(), OutputDirectory.toPath());
				jarCommandArray.addAll(ClassFiles);
				for (String anItem : JarFiles)
					if (anItem.endsWith(".jar"))
						addAllFromJar(jarCommandArray, anItem);
				if (ClassPath != null)
				{
					for (String anItem : ClassPath.split(File.pathSeparator))
						if (anItem.endsWith(".jar"))
							addAllFromJar(jarCommandArray, anItem);
				}

				ProcessBuilder pb = new ProcessBuilder(jarCommandArray.toArray(new String[0]));
				pb.directory(OutputDirectory);
				pb.inheritIO();
				Process p = null;
				try {
					if (Debugging)
					{
						StringBuilder cmd = new StringBuilder();
						for (String arg : pb.command())
						{
							if (arg.contains("'") || arg.contains(" ") || arg.contains("$"))
							{
								cmd.append("\"");
								cmd.append(arg);
								cmd.append("\"");
							}
							else if (arg.contains("\""))
							{
								cmd.append("'");
								cmd.append(arg);
								cmd.append("'");
							}
							else
								cmd.append(arg);
							cmd.append(" ");
						}
						ErrorHandler.Error(0, null, 16, cmd.toString());
					}
					p = pb.start();
				} catch (IOException e1) {
					ErrorHandler.Error(16, null, 157, pb.command());
					EPLI.Exit(16);
				}
				try {
					rc = p.waitFor();
					if (rc == 0)
						SetRC(0);
					else if (rc == 1)
						SetRC(JavaFiles.size() > 0 ? 16 : 32);
					else
					{
						SetRC(16);
						ErrorHandler.Error(16, null, 158, JavaC);
					}
				} catch (InterruptedException e) {
					ErrorHandler.Error(16, null, 159, JavaC);
					EPLI.Exit(16);
				}
			}
		}
		return rc;
	}
	

	/**
	 * Runs the compiled main class with java when execution is on, the code is at most 4 and a
	 * main class is known. When execution is requested but no main class exists, it only prints a
	 * message. It normally returns the maximum return code over all compilations.
	 */
	public static int Go()
	{
		if (ExecuteProgram && GetRC() <= 4 && MainClass != null)
		{
			CompilerStage = "java";
			if (ExecuteDebug)
				ErrorHandler.Error(-1, null, 11, "Debugging: " + MainClass);
			else
				ErrorHandler.Error(-1, null, 11, "Executing: " + MainClass);

			if (MainClass == null)
				ErrorHandler.Error(8, null, 160);
			else
			{
				Vector<String> javaCommandArray = new Vector<String>();

				int posn = 0;
				for (String subarg : Java.split(" +(?=([^\"]*\"[^\"]*\")*[^\"]*$)"))
					javaCommandArray.insertElementAt(subarg, posn++);
				if (ClassPath != null || JarFiles.size() > 0)
				{
					// The class path starts with the absolute output directory, unless it is the
					// current one, then ClassPath and then input jars; with neither ClassPath nor
					// jars, no -cp is passed.
					javaCommandArray.insertElementAt("-cp", 1);
					StringBuilder classPath = new StringBuilder();
					if (!OutputDirectory.getName().equals("."))
					{
						classPath.append(OutputDirectory.getAbsolutePath());
						classPath.append(File.pathSeparator);
					}
					if (ClassPath != null)
						classPath.append(ClassPath);
					for (String aJar : JarFiles)
					{
						if (classPath.length() > 0)
							classPath.append(File.pathSeparator);
						classPath.append(aJar);
					}
					javaCommandArray.insertElementAt(classPath.toString(), 2);
				}
				if (ExecuteProperties != null)
				{
					Enumeration<Object> enumer = ExecuteProperties.keys(); 
					while (enumer.hasMoreElements())
					{
						Object oneKey = enumer.nextElement();
						if (oneKey instanceof String)
						{
							String name = (String)oneKey;
							String value = ExecuteProperties.getProperty(name);
							javaCommandArray.add( "-D" + name + "=" + value );
						}
					}
				}
				// With the default port and suspend on, this adds
				// -agentlib:jdwp=transport=dt_socket,server=y,suspend=y,address=8000.
				if (ExecuteDebug)
					javaCommandArray.add("-agentlib:jdwp=transport=dt_socket,server=y,suspend="
							+ (ExecuteSuspend ==  null ? "n" : (ExecuteSuspend ? "y" : "n")) + ",address=" + ExecutePort);
				// The main class is qualified with the package when one is set.
				if (CurrentPackageName != null && ! CurrentPackageName.isEmpty())
					javaCommandArray.add(CurrentPackageName + '.' + MainClass);
				else
					javaCommandArray.add(MainClass);
				if (ExecuteArgs != null)
					javaCommandArray.addAll(ExecuteArgs);

				ProcessBuilder pb = new ProcessBuilder(javaCommandArray.toArray(new String[0]));
				if (ExecuteDirectory != null)
					pb.directory(ExecuteDirectory);
				pb.inheritIO();
				if (ExecuteEnvs != null)
				{
					Map<String, String> env = pb.environment();
					for (String aNameValue : ExecuteEnvs)
					{
						// Each entry splits at its first '=', and one without a name before '=' is
						// stored whole with an empty value.
						int idx = aNameValue.indexOf('=');
						if (idx > 0)
							env.put(aNameValue.substring(0, idx), aNameValue.substring(idx + 1)); 
						else
							env.put(aNameValue, "");
					}
				}
				Process p = null;
				try { 
					if (Debugging)
					{
						StringBuilder cmd = new StringBuilder();
						for (String arg : pb.command())
						{
							if (arg.contains("'") || arg.contains(" ") || arg.contains("$"))
							{
								cmd.append("\"");
								cmd.append(arg);
								cmd.append("\"");
							}
							else if (arg.contains("\""))
							{
								cmd.append("'");
								cmd.append(arg);
								cmd.append("'");
							}
							else
								cmd.append(arg);
							cmd.append(" ");
						}
						ErrorHandler.Error(0, null, 16, cmd.toString());
					}
					p = pb.start();
				} catch (IOException e1) {
					ErrorHandler.Error(16, null, 161, pb.command());
					EPLI.Exit(16);
				}
				try {
					int rc = p.waitFor();
					// When the TESTING environment variable is set, the program's own exit code is
					// returned directly, skipping the closing messages.
					if (System.getenv("TESTING") != null)
						return rc;
					// The program's exit code is reported but never raised into the return code.
					SetRC(0);
					ErrorHandler.Error(-1, null, 10);
					ErrorHandler.Error(-1, null, 11, "Exit Code: " + rc);
				} catch (InterruptedException e) {
					if (System.getenv("TESTING") != null)
						return -1;
					ErrorHandler.Error(16, null, 159, Java);
					EPLI.Exit(16);
				}
			}
		}
		else if ((ExecuteProgram || ExecuteDebug) && GetRC() <= 4)
			ErrorHandler.Error(-1, null, 11, "Executing: Can't execute, No PROC OPTIONS(MAIN) Procedure");
		return GetMaxRC();
	}
	
	private boolean isModeSet(MODES mode)
	{
		return modes.contains(mode);
	}

	/**
	 * Restores every option and unit field to its start value, making fresh collections rather
	 * than emptying the old ones. PLILocale, origSrcTokens, workTokens, CompilerStage, Args and
	 * FileNames are left as they are.
	 */
	public static void initialize()
	{
		CurrentClass = null;  
		MainClass = null;
		CurrentPackageName = "";
		CopyRight = "";
		CurrentPackageDir = "";
		CopyLibs = null;
		CurrentPath = null;
		UnitPathStack = new Stack<String>();
		UnitPathList = new ArrayList<String>();
		CurrentName = null;
		CurrentBase = null;
		CurrentSuffix = null;
		UnitNameStack = new Stack<String>();
		UnitNameList = new ArrayList<String>();
		CurrentDir = null;
		CurrentParser = null;

		UnitDirStack = new Stack<String>();
		SourceLineNumber = 1;
		UnitLineStack = new Stack<Integer>();
		TotalLOC = 0;
		DefaultMargins = true;
		FixedWidth = 0;
		UseStdinAsInput = false;
		CompileDateTime = new Date();
		SmapStreamList = new ArrayList<PrintStream>();
		ExecuteArgs = null;
		ExecuteEnvs = null;
		ExecuteProperties = null;
		CheckSyntax = true;
		GenerateJava = true;
		GenerateClass = true;
		GeneratePLI = false;
		GenerateJar = false;
		ExecuteProgram = false;
		GeneratePLIinJava = false;
		GeneratePLIcommentsInJava = false;
		GenerateJavaDoc = true;
		GenerateSMAP = false;
		PreprocessMacro = true;
		PreprocessSQL = false;
		PreprocessETP = false;
		PreprocessDLI = false;
		RejectProcessDirective = false;
		NoExecOps = false;
		ForETP = false;
		GenTrace = false;
		DeleteTempFiles = true;
		AsIs = false;
		Style = "";
		Rescan = true;
		Quiet = false;
		IgnoreErrors = false;
		Debugging = false;
		PreProcMaxLoops = PREPROCMAXLOOPSDEFAULT;
		HexCodePage = HEXCODEPAGEDEFAULT;
		ListingLevel = new HashSet<MODES>();
		ReturnCodeStyle = RETURNCODESTYLE.COMMANDLINE;
		ListingDirectory = new File(".");
		EclipseOutputFile = null;
		OutputDirectory = new File(".");
		ExecuteDirectory = new File(".");
		ExecuteDebug = false;
		CardMargins = "2,72,1";
		WideMargins = new int[] {1, 1000, 0};
		Margins = WideMargins;
		OutputStream = null;
		JavaFiles = new Vector<String>();
		ClassFiles = new Vector<String>();
		JarFiles = new Vector<String>();
		PreprocessConstants = new Vector<String>();
		DataType = SUBMODES.JAVA;
		Truncation = SUBMODES.TRUNCSTD;
		Binary = SUBMODES.BIN;
		MaximumRC = 0;
		compilationRC = 0;
		JavaC = "javac";
		Java = "java";
		Jar = "jar";
		ClassPath = null;
		Dialect = DIALECTS.EPLI;
		InputCharset = DefaultCharset;
		ExecutePort = EXECUTEPORTDEFAULT;
		ExecuteSuspend = null;
		TabsExtraSpaces = TabsExtraSpacesDefault;
		GenerateXFD = null;
		DeleteUnusedVars = false;
	}
}
