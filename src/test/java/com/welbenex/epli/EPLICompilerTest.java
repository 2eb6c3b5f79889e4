/*
 * Tests the PL/I compiler mainly through a helper that repeats, in order, what
 * EPLICompiler.Compile does after its licence check. That order is lexing through
 * MarginsInputStream, parsing with PLIT and PLI, phase 1, branch fix-up, phase 2, then optional
 * SMAP and listing output. The macro and sql helpers run the two preprocessing stages on their
 * own, writing .mpp and .sqlpp files beside the source, so tests can chain them into compile. Much
 * compiler state lives in static fields of EPLICompiler and ErrorHandler. So compile resets them
 * before starting, and tests put flags such as GenerateSMAP back in finally blocks. Other tests
 * cover the command-line start, javac and a run of generated code, the Eclipse result file,
 * listings and source maps.
 */
package com.welbenex.epli;

import static org.junit.jupiter.api.Assertions.*;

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
import com.welbenex.testutil.ChildJava;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import javax.tools.ToolProvider;

/**
 * The PL/I compiler: its command-line start (which meets the licence check), and behind the
 * check the calls EPLICompiler.Compile makes after it, in the same order, on PL/I programs.
 */
public class EPLICompilerTest {

	/**
	 * A fresh directory per test holds the sources, generated Java, listings and result files.
	 */
	@TempDir
	Path dir;

	/** EPLICompiler.Compile after its licence check: margins, PLIT/PLI, phase 1, FixUp, phase 2. */
	static int compile(File src, File out) throws Exception {
		// No SMAP, no listing, not in transaction mode.
		return compile(src, out, false, false, false);
	}

	/** Writes the PL/I lines to t.pli in dir and compiles them there (in transaction mode if asked). */
	public static int compile(Path dir, boolean transaction, String... lines) throws Exception {
		// The name is always t.pli, so a second call on the same dir overwrites the first source.
		File src = dir.resolve("t.pli").toFile();
		Files.writeString(src.toPath(), String.join("\n", lines) + "\n");
		return compile(src, dir.toFile(), false, false, transaction);
	}

	/** javac's every Java file generated in dir; answers javac's messages, empty when it accepts them. */
	public static String javac(Path dir) throws Exception {
		// Class files go into dir beside the sources, and the test's own class path lets the
		// generated code find the runtime classes.
		List<String> args = new ArrayList<>(List.of("-nowarn", "-d", dir.toString(), "-cp", System.getProperty("java.class.path")));
		try (var s = Files.list(dir)) {
			s.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// Null in and out streams leave those at the defaults; only the error stream, where javac
		// writes its diagnostics, is captured.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, err, args.toArray(new String[0]));
		return rc == 0 ? "" : err.toString();
	}

	/** The text of every Java file generated in dir. */
	public static String generated(Path dir) throws Exception {
		StringBuilder java = new StringBuilder();
		try (var s = Files.list(dir)) {
			// Sorting by path gives a stable order of concatenation; the cast lets the stream's
			// iterator drive a for-each loop.
			for (Path p : (Iterable<Path>) s.filter(p -> p.toString().endsWith(".java")).sorted()::iterator)
				java.append(Files.readString(p));
		}
		return java.toString();
	}

	static int compile(File src, File out, boolean smap, boolean listing) throws Exception {
		return compile(src, out, smap, listing, false);
	}

	static int compile(File src, File out, boolean smap, boolean listing, boolean transaction) throws Exception {
		EPLICompiler.initialize();
		if (transaction)
			EPLICompiler.SetMode(EPLICompiler.MODES.TRANSACTION);
		// GenerateSMAP is static and stays as set after the call, which is why tests that pass
		// true set it back to false in finally.
		EPLICompiler.GenerateSMAP = smap;
		if (listing) {
			// Listings go into out, the same directory as the Java; for example, lst.pli gives
			// lst.lst there.
			EPLICompiler.SetMode(EPLICompiler.MODES.LISTINGDIR, out.getPath());
			EPLICompiler.SetMode(EPLICompiler.MODES.ALLLISTING);
		}
		EPLICompiler.SetMode(EPLICompiler.MODES.OUTPUTDIR, out.getPath());
		EPLICompiler.CompileDateTime = new Date();
		// ErrorHandler is used statically by every compile in the JVM, so its counts and source
		// position are reset before each one.
		ErrorHandler.StatsReset();
		EPLICompiler.CompUnitReinit();
		EPLICompiler.CompUnitPush(src.getPath());
		// For calc.pli the base lower-cased and camel-cased gives Calc, matching the Calc.java a
		// test reads.
		EPLICompiler.CurrentClass = Utils.CamelCase(EPLICompiler.CurrentBase.toLowerCase());
		ErrorHandler.GenerateListingFileName(src.getPath());
		ErrorHandler.SourceReset();
		// The checks below go on only while GetRC() is 4 or less, that is, warnings at most. Tests
		// see 4 for a lone 0388W and 8 when an E message appears.
		EPLICompiler.SetRC(-2);
		// A width of 0 is given here; with 20, fixedWidthSourceInAnotherCharset shows the input
		// cut into 20-character lines.
		PLIT lexer = new PLIT(CharStreams.fromStream(new MarginsInputStream(src.getPath(), Charset.defaultCharset(), 0, EPLICompiler.MODES.INSOURCELISTING)));
		// ANTLR's default console listeners are swapped for ErrorHandler, so syntax errors raise
		// the RC and are written to the result file, as
		// syntaxErrorsReachTheEclipseResultFileWithNumberAndLine expects.
		lexer.removeErrorListeners();
		lexer.addErrorListener(ErrorHandler.INSTANCE);
		CommonTokenStream tokens = new CommonTokenStream(lexer);
		EPLICompiler.CurrentParser = new PLI(tokens);
		EPLICompiler.CurrentParser.removeErrorListeners();
		EPLICompiler.CurrentParser.addErrorListener(ErrorHandler.INSTANCE);
		// Lexer and parser errors found while parsing the whole unit decide, through the RC,
		// whether the phases run.
		ParseTree tree = EPLICompiler.CurrentParser.compilationUnit();
		if (EPLICompiler.GetRC() <= 4) {
			ErrorHandler.ReadyListing(listing && EPLICompiler.DoListing(EPLICompiler.MODES.SOURCELISTING), false, false, false, tokens);
			EPLIPhase1 phase1 = new EPLIPhase1();
			EPLIPhase2 phase2 = new EPLIPhase2(out.getPath(), EPLICompiler.CurrentPackageDir);
			// BranchTargetBuffer gets phase 2 before phase 1 walks the tree, is fixed up between
			// the phases and reset after them, so one compile's targets do not reach the next.
			BranchTargetBuffer.Init(phase2);
			ErrorHandler.SourceReset();
			phase1.visit(tree);
			// Phase 2 and the SMAP and listing steps run only if phase 1 kept the RC at 4 or less.
			if (EPLICompiler.GetRC() <= 4) {
				BranchTargetBuffer.FixUp();
				ErrorHandler.SourceReset();
				phase2.visit(tree);
				if (EPLICompiler.GenerateSMAP)
					ErrorHandler.GenerateSMAP(EPLICompiler.CurrentName, EPLICompiler.CurrentPath, Symbol.Top());
				if (listing) {
					ErrorHandler.GenerateListing((org.antlr.v4.runtime.Token) null);
					Symbol.Dump(EPLICompiler.CurrentName, true);
					ErrorHandler.GenerateListingStats();
				}
			}
			BranchTargetBuffer.Reset();
		}
		// The static listing stream is closed and cleared even when parsing failed, so the next
		// compile starts without an open listing.
		if (ErrorHandler.ListingStream != null) {
			ErrorHandler.GenerateListingFooter(null);
			ErrorHandler.ListingStream.close();
			ErrorHandler.ListingStream = null;
		}
		// This sets the result file back to null, so tests that read it call EclipseOutput(result)
		// before every compile.
		ErrorHandler.EclipseOutput((File) null);
		// TRANSACTION is removed so a transaction-mode compile does not carry its mode into the
		// next one.
		EPLICompiler.RemoveMode(EPLICompiler.MODES.TRANSACTION);
		int rc = EPLICompiler.GetRC();
		if (EPLICompiler.GenerateSMAP)
			ErrorHandler.GenerateSMAP();
		return rc;
	}

	/** The macro stage Compile runs first: src expanded into <base>.mpp beside it, the file the compile then reads. */
	static File macro(File src) throws Exception {
		// Only pushes the unit, without CompUnitReinit; phase 1's result drives phase 2, which
		// prints the expanded source to the .mpp file.
		EPLICompiler.CompUnitPush(src.getPath());
		ParseTree tree = new PLP(new CommonTokenStream(new PLPT(CharStreams.fromPath(src.toPath())))).compilationUnit();
		// For example, loop.pli becomes loop.mpp; a path that does not end in .pli is kept as it
		// is.
		File mpp = new File(src.getPath().replaceAll("\\.pli$", ".mpp"));
		try (PrintStream ps = new PrintStream(mpp)) {
			new EPLPPhase2(new EPLPPhase1().visit(tree), ps).visit(tree);
		}
		return mpp;
	}

	/** The SQL stage Compile runs after the macro stage: mpp rewritten into <base>.sqlpp beside it. */
	static File sql(File mpp) throws Exception {
		// The RC is reset because this stage runs separately from compile, which resets it again
		// itself.
		EPLICompiler.SetRC(-2);
		ParseTree tree = new PLSQL(new CommonTokenStream(new PLSQLT(CharStreams.fromPath(mpp.toPath())))).compilationUnit();
		// For example, smq.mpp becomes smq.sqlpp.
		File sqlpp = new File(mpp.getPath().replaceAll("\\.mpp$", ".sqlpp"));
		try (PrintStream ps = new PrintStream(sqlpp)) {
			new EPLSQLActions(ps).visit(tree);
		}
		return sqlpp;
	}

	File write(String name, String text) throws Exception {
		File f = dir.resolve(name).toFile();
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	void commandLineStartEndsInTheLicenceRefusal() throws Exception {
		write("hello.pli", " HELLO: PROC OPTIONS(MAIN); END HELLO;\n");
		ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.epli.EPLI", "-out:dir", ".", "hello.pli");
		// Exit code 16 with message 0901S, and no Hello.java, means the real start stopped at the
		// licence check before generating code.
		assertEquals(16, r.exitCode, r.out + r.err);
		assertTrue(r.err.contains("0901S"), r.err);
		assertFalse(dir.resolve("Hello.java").toFile().exists());
	}

	@Test
	void compilesAProgramToJava() throws Exception {
		File src = write("calc.pli", String.join("\n",
			" CALC: PROC OPTIONS(MAIN);",
			"   DCL (I, J) FIXED BIN(31), A FIXED DEC(7,2) INIT(1.5), V CHAR(20) VARYING INIT('abc');",
			"   DCL 1 REC, 2 NAME CHAR(10), 2 AGE FIXED BIN(15);",
			"   DO I = 1 TO 10; J = J + I; END;",
			"   IF J > 3 THEN V = 'big'; ELSE V = 'small';",
			"   SELECT (J); WHEN (1, 2) V = 'low'; OTHERWISE V = SUBSTR(V, 1, 2) || 'x'; END;",
			"   REC.NAME = 'JOE'; AGE = 42; A = A * 2;",
			"   CALL INNER(J); J = TWICE(J);",
			"   IF J = 0 THEN GOTO DONE;",
			"   J = LENGTH(V);",
			" DONE:",
			"   RETURN;",
			" INNER: PROC(N); DCL N FIXED BIN(31); N = N + 1; END INNER;",
			" TWICE: PROC(N) RETURNS(FIXED BIN(31)); DCL N FIXED BIN(31); RETURN(N * 2); END TWICE;",
			" END CALC;", ""));
		// 0 means no message of any severity.
		assertEquals(0, compile(src, dir.toFile()));
		String java = Files.readString(dir.resolve("Calc.java"));
		assertTrue(java.contains("public class Calc"), java);
		assertTrue(java.contains("public void calc()"), java);
		assertTrue(java.contains("intCalc.inner("), java);
		assertTrue(java.contains("continue _dispatch"), java);
		assertTrue(java.contains("public static void main(String[] args)"), java);
	}

	@Test
	void aCompiledProgramIsBuiltByJavacAndItsRunMeetsTheRuntimeLicenceGate() throws Exception {
		File src = write("files.pli", String.join("\n",
			" FILES: PROC OPTIONS(MAIN);",
			"   DCL OUTF FILE RECORD SEQUENTIAL OUTPUT, INF FILE RECORD SEQUENTIAL INPUT;",
			"   DCL 1 REC, 2 ID FIXED BIN(31), 2 NAME CHAR(8);",
			"   DCL EOF BIT(1) STATIC INIT('0'B), X FIXED BIN(31) STATIC INIT(0);",
			"   DCL T(10) FIXED BIN(31), U(0:4) FIXED DEC(5), M(3,4) FLOAT BIN(53), N(0:2,-1:1) CHAR(3);",
			"   ON ENDFILE(INF) EOF = '1'B;",
			"   ON ZERODIVIDE BEGIN; PUT SKIP LIST('zerodivide'); X = -1; END;",
			"   X = 10 / X;",
			"   GET LIST(X);",
			"   T(2) = 4; U(0) = T(2); M(2,3) = 1.5; N(0,-1) = 'ABC';",
			"   OPEN FILE(OUTF) TITLE('recs.dat');",
			"   REC.ID = 1; REC.NAME = 'ONE'; WRITE FILE(OUTF) FROM(REC);",
			"   CLOSE FILE(OUTF);",
			"   OPEN FILE(INF) TITLE('recs.dat');",
			"   READ FILE(INF) INTO(REC);",
			"   DO WHILE (^EOF); PUT SKIP LIST(REC.ID, REC.NAME, U(0), N(0,-1)); READ FILE(INF) INTO(REC); END;",
			"   CLOSE FILE(INF);",
			" END FILES;", ""));
		assertEquals(0, compile(src, dir.toFile()));
		String bin = System.getProperty("java.home") + File.separator + "bin" + File.separator;
		EPLICompiler.SetMode(EPLICompiler.MODES.EXECUTEPROGRAM);
		EPLICompiler.SetMode(EPLICompiler.MODES.JAVAC, bin + "javac");
		EPLICompiler.SetMode(EPLICompiler.MODES.JAVA, bin + "java");
		EPLICompiler.SetMode(EPLICompiler.MODES.CLASSPATH, System.getProperty("java.class.path"));
		EPLICompiler.SetMode(EPLICompiler.MODES.EXECUTEDIR, dir.toString());
		EPLICompiler.SetMode(EPLICompiler.MODES.EXECUTEPROPS, "user.home=" + dir);
		// Load runs the javac named above on the generated Java in dir; EXECUTEPROPS gives the run
		// a user.home of dir.
		EPLICompiler.Load();
		assertEquals(0, EPLICompiler.GetRC());
		assertTrue(dir.resolve("Files.class").toFile().exists());
		java.io.PrintStream out = System.out;
		java.io.ByteArrayOutputStream progress = new java.io.ByteArrayOutputStream();
		// Go's progress text goes to System.out, captured here and restored in finally even if Go
		// throws.
		System.setOut(new java.io.PrintStream(progress, true));
		try {
			EPLICompiler.Go();
		} finally {
			System.setOut(out);
		}
		// Exit code 16 and no recs.dat show that the run stopped at the runtime licence gate
		// before OUTF was opened.
		assertTrue(progress.toString().contains("Exit Code: 16"), progress.toString());
		assertFalse(dir.resolve("recs.dat").toFile().exists());
	}

	@Test
	void syntaxErrorsReachTheEclipseResultFileWithNumberAndLine() throws Exception {
		File result = dir.resolve("result.txt").toFile();
		ErrorHandler.EclipseOutput(result);
		File src = write("bad.pli", " BAD: PROC;\n   X = ;\n END BAD;\n");
		assertTrue(compile(src, dir.toFile()) >= 8);
		String lines = Files.readString(result.toPath());
		assertTrue(lines.contains("<" + src.getPath()), lines);
		// A result line is ! and the path, the source line, the column in parentheses, the message
		// number and its text.
		assertTrue(lines.matches("(?s).*!" + java.util.regex.Pattern.quote(src.getPath()) + " 2: \\(Col \\d+\\) 0200E Syntax error.*"), lines);
	}

	/** After a %DO loop, a skipped %IF branch or an %INCLUDE, messages (syntax errors too) and the listing name the source's file and line. */
	@Test
	void messagesAndListingNameTheSourceLineAfterMacroExpansion() throws Exception {
		File result = dir.resolve("result.txt").toFile();
		ErrorHandler.EclipseOutput(result);
		File src = write("loop.pli", String.join("\n", "%DCL I FIXED;", " T: PROC OPTIONS(MAIN);", "   DCL K FIXED BIN(31);",
				" %DO I = 1 TO 3;", "   K = K + I;", " %END;", " %IF I = 0 %THEN %DO;", "   K = 0;", " %END;", "   K = 1;", " END X;", ""));
		assertEquals(4, compile(macro(src), dir.toFile(), false, true));
		String lines = Files.readString(result.toPath());
		assertTrue(lines.contains("!" + src.getPath() + " 11: (Col 2) 0388W"), lines);
		String lst = Files.readString(dir.resolve("loop.lst"));
		assertTrue(lst.matches("(?s).*\\n    10     K = 1;\n    11   END X;\n        0388W.*"), lst);
		Files.createDirectories(dir.resolve("incl"));
		File member = write("incl/syn.inc", "   K = ;\n");
		ErrorHandler.EclipseOutput(result);
		EPLICompiler.SetMode(EPLICompiler.MODES.INCLUDEPATHS, dir.resolve("incl").toString());
		src = write("ps.pli", " PS: PROC OPTIONS(MAIN);\n   DCL K FIXED BIN(31);\n   %INCLUDE SYN;\n   K = 1;\n END PS;\n");
		assertTrue(compile(macro(src), dir.toFile()) >= 8);
		lines = Files.readString(result.toPath());
		assertTrue(lines.contains("!" + member.getPath() + " 1: (Col 8) 0200E Syntax error"), lines);
		ErrorHandler.EclipseOutput(result);
		src = write("lsql.pli", String.join("\n", "%DCL I FIXED;", " T: PROC OPTIONS(MAIN);", "   DCL K FIXED BIN(31);",
				" %DO I = 1 TO 3;", "   K = K + I;", " %END;", "   EXEC SQL DELETE FROM T WHERE ID = :K;", "   K = 1;", " END X;", ""));
		// macro pushes a unit without reinit, so units left by the previous chain are cleared
		// first.
		EPLICompiler.CompUnitReinit();
		assertEquals(4, compile(sql(macro(src)), dir.toFile()));
		lines = Files.readString(result.toPath());
		assertTrue(lines.contains("!" + src.getPath() + " 9: (Col 2) 0388W"), lines);
	}

	/** Inside a taken %ELSE branch, in each pass of a %DO loop and after a %SELECT, messages, cross-reference and statistics count source lines. */
	@Test
	void messagesAndListingNameTheSourceLineInsideMacroBranchesAndLoops() throws Exception {
		File result = dir.resolve("result.txt").toFile();
		ErrorHandler.EclipseOutput(result);
		File src = write("br.pli", String.join("\n", "%DCL (I, X) FIXED;", "%X = 1;", " T: PROC OPTIONS(MAIN);", "   DCL K FIXED BIN(31);",
				" %IF X = 2 %THEN %DO;", "   K = 1;", " %END; %ELSE %DO;", "   K = BADE;", " %END;", " %DO I = 1 TO 3;", "   K = BADL;", " %END;",
				" %SELECT (X);", " %WHEN (1) %I = 0;", " %END;", "   K = BADS;", "   DCL J FIXED BIN(31);", " END T;", ""));
		EPLICompiler.CompUnitReinit();
		// X is 1, so the %ELSE branch is taken. BADE, BADL and BADS each give 0212E, hence RC 8.
		assertEquals(8, compile(macro(src), dir.toFile(), false, true));
		String lines = Files.readString(result.toPath());
		for (String m : new String[] { " 8: (Col 8) 0212E BADE", " 11: (Col 8) 0212E BADL", " 16: (Col 8) 0212E BADS" })
			assertTrue(lines.contains("!" + src.getPath() + m), lines);
		assertFalse(lines.matches("(?s).*!\\S+ (9|10|12|13|14|15): .*"), lines);
		String lst = Files.readString(dir.resolve("br.lst"));
		assertTrue(lst.matches("(?s).*\\nJ +17 +FIXED BIN\\(31\\).*"), lst);
		assertTrue(lst.contains("Statistics: 18 source lines;"), lst);
	}

	/** Inside the taken %WHEN and %OTHERWISE branches of a %SELECT, messages name the source line. */
	@Test
	void messagesNameTheSourceLineInsideATakenMacroWhen() throws Exception {
		File result = dir.resolve("result.txt").toFile();
		ErrorHandler.EclipseOutput(result);
		File src = write("sel.pli", String.join("\n", "%DCL X FIXED;", "%X = 2;", " T: PROC OPTIONS(MAIN);", "   DCL K FIXED BIN(31);",
				" %SELECT (X);", " %WHEN (1) %DO;", "   K = 1;", "   K = 2;", " %END;", " %WHEN (2) %DO;", "   K = BADW;", "   K = BADX;",
				" %END;", " %END;", " %SELECT (X);", " %OTHERWISE %DO;", "   K = BADO;", " %END;", " %END;", " END T;", ""));
		EPLICompiler.CompUnitReinit();
		// X is 2, so the first %SELECT's %WHEN (2) lines and the second's %OTHERWISE are compiled,
		// and %WHEN (1)'s K = 1 and K = 2 are skipped.
		assertEquals(8, compile(macro(src), dir.toFile()));
		String lines = Files.readString(result.toPath());
		for (String m : new String[] { " 11: (Col 8) 0212E BADW", " 12: (Col 8) 0212E BADX", " 17: (Col 8) 0212E BADO" })
			assertTrue(lines.contains("!" + src.getPath() + m), lines);
	}

	@Test
	void sourceMapMapsPliLinesToJavaLines() throws Exception {
		try {
			File src = write("map.pli", " MAP: PROC OPTIONS(MAIN);\n   DCL I FIXED BIN(31);\n   I = 1;\n   I = I + 1;\n END MAP;\n");
			assertEquals(0, compile(src, dir.toFile(), true, false));
			String smap = Files.readString(dir.resolve("Map.java.smap"));
			assertTrue(smap.startsWith("SMAP\nMap.java\nPLI\n*S PLI\n*F\n"), smap);
			java.util.List<String> lines = Files.readAllLines(dir.resolve("Map.java"));
			java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?m)^3#\\d+:(\\d+),").matcher(smap);
			assertTrue(m.find(), smap);
			assertTrue(lines.get(Integer.parseInt(m.group(1)) - 1).contains("i = "), lines.get(Integer.parseInt(m.group(1)) - 1));
		} finally {
			// GenerateSMAP is static and must not stay true for later tests.
			EPLICompiler.GenerateSMAP = false;
		}
	}

	/** With -ppsql first, Compile maps the SQL stage's input tokens, and then its output's (the DO group around a THEN unit too), back to the source: the SMAP is written. */
	@Test
	void sourceMapOfAnSqlProgram() throws Exception {
		File src = write("smq.mpp", " SMQ: PROC;\n   DCL ID FIXED BIN(31);\n   EXEC SQL INCLUDE SQLCA;\n"
				+ "   EXEC SQL DELETE FROM T WHERE ID = :ID;\n   ID = 2;\n   IF ID > 1 THEN EXEC SQL DELETE FROM T WHERE ID = :ID;\n   ELSE ID = 3;\n END SMQ;\n");
		compileWithSourceMap(src, false);
		String smap = Files.readString(dir.resolve("Smq.java.smap"));
		assertTrue(smap.matches("(?s).*\n5#.*"), smap);
	}

	/** Compiles src with -out:smap as the start does: its tokens mapped, then the macro stage when asked, the SQL stage and Compile. */
	private void compileWithSourceMap(File src, boolean macroFirst) throws Exception {
		try {
			EPLICompiler.GenerateSMAP = true;
			EPLICompiler.CompUnitPush(src.getPath());
			// File ID 0 is the source path, and outCntr starts at 0, as a fresh token mapping
			// needs.
			EPLICompiler.inputfileList.clear();
			EPLICompiler.inputfileList.put(EPLICompiler.fileID = EPLICompiler.outCntr = 0, EPLICompiler.CurrentPath);
			EPLICompiler.origSrcTokens = new java.util.TreeMap<>();
			CommonTokenStream tokens = new CommonTokenStream(macroFirst ? new PLPT(CharStreams.fromPath(src.toPath())) : new PLSQLT(CharStreams.fromPath(src.toPath())));
			// fill reads every token so that getTokens holds the whole file before each is
			// recorded.
			tokens.fill();
			tokens.getTokens().forEach(EPLICompiler::insertPreProcToken);
			if (macroFirst) {
				src = macro(src);
				// The macro stage's output tokens become the originals the SQL stage maps from, so
				// each stage's map leads back to the source.
				EPLICompiler.origSrcTokens = new java.util.TreeMap<>(EPLICompiler.workTokens);
				EPLICompiler.workTokens.clear();
				EPLICompiler.outCntr = 0;
			}
			File sqlpp = sql(src);
			EPLICompiler.origSrcTokens = new java.util.TreeMap<>(EPLICompiler.workTokens);
			EPLICompiler.workTokens.clear();
			assertEquals(0, compile(sqlpp, dir.toFile(), true, false));
		} finally {
			EPLICompiler.GenerateSMAP = false;
			// Left null so a later compile does not map through this test's tokens.
			EPLICompiler.origSrcTokens = null;
		}
	}

	/** After the macro stage too (it maps a run such as " = 1;" by its first character), the DO group around an ELSE unit is mapped: the SMAP is written. */
	@Test
	void sourceMapOfAnSqlElseUnitAfterTheMacroStage() throws Exception {
		File src = write("sme.pli", " SME: PROC;\n   DCL K FIXED BIN(31);\n   EXEC SQL INCLUDE SQLCA;\n"
				+ "   IF K = 3 THEN K = 4;\n   ELSE\n      EXEC SQL UPDATE T SET NAME = 'UPD' WHERE ID = 1;\n END SME;\n");
		compileWithSourceMap(src, true);
		assertTrue(Files.exists(dir.resolve("Sme.java.smap")));
	}

	/** With -charset and -fixed the source is read in that charset and cut into lines of the fixed width. */
	@Test
	void fixedWidthSourceInAnotherCharset() throws Exception {
		File src = dir.resolve("fx.pli").toFile();
		Files.write(src.toPath(), String.format("%-20s%-20s", " FX: PROC;", " END FX;").getBytes(java.nio.charset.StandardCharsets.UTF_16BE));
		// The UTF-16BE bytes must decode, and a width of 20 cuts them into two 20-character lines
		// joined by a newline.
		assertEquals(String.format("%-20s\n%-20s", " FX: PROC;", " END FX;"), CharStreams.fromStream(
			new MarginsInputStream(src.getPath(), java.nio.charset.StandardCharsets.UTF_16BE, 20, EPLICompiler.MODES.NOLISTING)).toString());
	}

	@Test
	void listingShowsTheSourceTheSymbolsAndTheStatistics() throws Exception {
		File src = write("lst.pli", " LST: PROC OPTIONS(MAIN);\n   DCL COUNT FIXED BIN(31);\n   COUNT = 1;\n END LST;\n");
		assertEquals(0, compile(src, dir.toFile(), false, true));
		String lst = Files.readString(dir.resolve("lst.lst"));
		assertTrue(lst.matches("(?s).*\\n\\s+2\\s+DCL COUNT FIXED BIN\\(31\\);.*"), lst);
		assertTrue(lst.matches("(?s).*COUNT\\s+2\\s+FIXED BIN\\(31\\).*"), lst);
		assertTrue(lst.contains("Statistics: "), lst);
	}
}
