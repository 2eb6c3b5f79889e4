/*
 * Runs the macro preprocessor stage on small PL/I sources and checks the text it writes. Each
 * source is parsed with PLP and then walked twice: once by EPLPPhase1, and once by EPLPPhase2,
 * which receives the first pass's result and writes the output. The compiler's modes, such as
 * include paths, PROCESS options and submodes, are static shared state. Tests that change them set
 * them before they preprocess, and most tests put them back afterwards.
 */
package com.welbenex.epli.mpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The macro preprocessor stage as EPLICompiler.Compile runs it (behind its licence check):
 * PLPT/PLP, EPLPPhase1, EPLPPhase2, on PL/I sources of the test's own.
 */
public class MacroPreprocessorTest {

	@TempDir
	Path dir;

	/** The .mpp text the stage writes for source (a file in dir). */
	private String preprocess(String name, String source) throws Exception {
		// The file name matters: messages and %LINE directives report it.
		Path file = dir.resolve(name);
		Files.write(file, source.getBytes(StandardCharsets.UTF_8));
		ErrorHandler.StatsReset();
		EPLICompiler.SetRC(-2);
		EPLICompiler.CompUnitPush(file.toString());
		PLPT lexer = new PLPT(CharStreams.fromPath(file));
		lexer.removeErrorListeners();
		lexer.addErrorListener(ErrorHandler.INSTANCE);
		PLP parser = new PLP(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(ErrorHandler.INSTANCE);
		ParseTree tree = parser.compilationUnit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		// Both passes walk the same tree. The second pass needs the first pass's result, so the
		// order cannot be swapped.
		Object labels = new EPLPPhase1().visit(tree);
		new EPLPPhase2(labels, ps).visit(tree);
		ps.flush();
		return out.toString("UTF-8");
	}

	/** The non-blank lines of text but the %LINE directives that keep the source's line numbers, each trimmed. */
	private static String lines(String text) {
		StringBuilder sb = new StringBuilder();
		// Only directives written exactly as "%LINE(" at the start of a line are dropped;
		// everything else is compared trimmed.
		for (String l : text.split("\\R"))
			if (!l.trim().isEmpty() && !l.startsWith("%LINE("))
				sb.append(l.trim()).append('\n');
		return sb.toString();
	}

	@Test
	public void expandsVariablesLoopsAndConditions() throws Exception {
		String out = preprocess("loop.pli",
				"%DCL (N, I) FIXED;\n" +
				"%DCL NAME CHARACTER;\n" +
				"%NAME = 'TOTAL';\n" +
				"%N = 3;\n" +
				"DCL NAME FIXED BIN(31);\n" +
				"%DO I = 1 TO N;\n" +
				"NAME = NAME + I;\n" +
				"%END;\n" +
				"%IF N > 2 %THEN %DO;\n" +
				"PUT LIST('BIG');\n" +
				"%END;\n" +
				"%ELSE %DO;\n" +
				"PUT LIST('SMALL');\n" +
				"%END;\n");
		assertEquals("DCL TOTAL FIXED BIN(31);\nTOTAL = TOTAL + 1;\nTOTAL = TOTAL + 2;\nTOTAL = TOTAL + 3;\nPUT LIST('BIG');\n", lines(out));
		// the text outside the preprocessor statements stays on its own line
		assertEquals("DCL TOTAL FIXED BIN(31);", out.split("\\R")[4]);
	}

	@Test
	public void evaluatesProceduresSelectGotoAndActivation() throws Exception {
		// A is 'B' and B is 'X', so P2 = A is rescanned to X. After %DEACTIVATE, P3 keeps A. K =
		// 2*3-1 = 5 selects WHEN (5, 6), so B becomes SUBSTR('FIVE!',1,4) = FIVE. The WHILE loop
		// then lowers K from 5 to 3, giving P5 = 3. GEN(2) builds F1F2, ONE gives 1 and GEN(ONE)
		// gives F1. %GOTO DONE drops SKIPPED, and after %ACTIVATE, P7 = A goes through B to FIVE.
		String out = preprocess("eval.pli",
				"%DCL K FIXED;\n" +
				"%DCL (A, B) CHARACTER;\n" +
				"%A = 'B';\n" +
				"%B = 'X';\n" +
				"%TWICE: PROC(S) RETURNS(CHARACTER);\n" +
				"  DCL S CHARACTER;\n" +
				"  IF LENGTH(S) = 0 THEN RETURN('NONE');\n" +
				"  RETURN(S || '_' || S);\n" +
				"%END;\n" +
				"P1 = TWICE(Q);\n" +
				"P2 = A;\n" +
				"%DEACTIVATE A;\n" +
				"P3 = A;\n" +
				"%K = 2 * 3 - 1;\n" +
				"%SELECT (K);\n" +
				"%WHEN (4) %B = 'FOUR';\n" +
				"%WHEN (5, 6) %B = SUBSTR('FIVE!', 1, 4);\n" +
				"%OTHERWISE %B = 'OTHER';\n" +
				"%END;\n" +
				"P4 = B;\n" +
				"%DO WHILE (K > 3);\n" +
				"%K = K - 1;\n" +
				"%END;\n" +
				"%GOTO DONE;\n" +
				"SKIPPED;\n" +
				"%DONE: ;\n" +
				"P5 = K;\n" +
				"%GEN: PROC(N) RETURNS(CHARACTER);\n" +
				"  DCL N CHARACTER; DCL I FIXED; DCL R CHARACTER;\n" +
				"  R = '';\n" +
				"  DO I = 1 TO N; R = R || 'F' || I; END;\n" +
				"  RETURN(R);\n" +
				"%END GEN;\n" +
				"%ONE: PROC RETURNS(FIXED); RETURN(1); %END;\n" +
				"P6 = GEN(2) + ONE + GEN(ONE);\n" +
				"%ACTIVATE A;\n" +
				"P7 = A;\n");
		assertEquals("P1 = Q_Q;\nP2 = X;\nP3 = A;\nP4 = FIVE;\nP5 = 3;\nP6 = F1F2 + 1 + F1;\nP7 = FIVE;\n", lines(out));
	}

	@Test
	public void includesNestedMembersFromTheIncludePaths() throws Exception {
		// outer.inc includes INNER, which is found as inner.pli in the same directory. V, set to 7
		// in the outer member, is still known in the inner member and in the main file after the
		// include.
		Path lib = Files.createDirectories(dir.resolve("lib"));
		Files.write(lib.resolve("outer.inc"), "%DCL V FIXED;\n%V = 7;\nDCL OUTER FIXED;\n%INCLUDE INNER;\n".getBytes(StandardCharsets.UTF_8));
		Files.write(lib.resolve("inner.pli"), "DCL INNER(V) FIXED;\n".getBytes(StandardCharsets.UTF_8));
		// The include path is static state and stays set after this test.
		EPLICompiler.SetMode(EPLICompiler.MODES.INCLUDEPATHS, lib.toString());
		String out = preprocess("main.pli", "%INCLUDE OUTER;\nX = V;\n");
		assertTrue(out.contains("DCL OUTER FIXED;"), out);
		assertTrue(out.contains("DCL INNER(7) FIXED;"), out);
		assertTrue(out.contains("X = 7;"), out);
		// %LINE directives give the included lines their own numbers and bring the main file back
		assertTrue(out.matches("(?s).*%LINE\\(1,'[^']*inner.pli'\\);.*%LINE\\(2,'[^']*main.pli'\\);.*"), out);
	}

	/** The line after %LINE(n, file) is line n of file, in the stage's messages and in its output, which keeps the source's lines. */
	@Test
	public void lineDirectivesNumberTheLinesAfterThem() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		String out;
		try {
			out = preprocess("line.pli", " LN: PROC;\n %LINE(100, 'other.pli');\n %DEACTIVATE NOSUCH;\n   CALL NOSUCH;\n END LN;\n");
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString("UTF-8").contains("other.pli 100: (Col 14) 0407W"), captured.toString("UTF-8"));
		// Line index 3 is the fourth output line, the CALL, so the output keeps the source's line
		// positions.
		assertEquals("   CALL NOSUCH;", out.split("\\R")[3], out);
	}

	@Test
	public void processOptionsReachTheCompilerWhileParsing() throws Exception {
		// NOEXECOPS is cleared before the run, so the assertion proves that the *PROCESS line set
		// it. It is cleared again in finally.
		EPLICompiler.RemoveMode(EPLICompiler.MODES.NOEXECOPS);
		try {
			String out = preprocess("opts.pli", "*PROCESS NOEXECOPS;\nX = 1;\n");
			assertTrue(EPLICompiler.is(EPLICompiler.MODES.NOEXECOPS));
			// The *PROCESS line is consumed and leaves an empty line in its place.
			assertEquals("\nX = 1;\n", out);
		} finally {
			EPLICompiler.RemoveMode(EPLICompiler.MODES.NOEXECOPS);
		}
	}

	@Test
	public void processPreprocessorOptionsTakeTheirQuotedSubmode() throws Exception {
		// The PPSQL submode in force before the test is saved and restored afterwards; PPMACRO is
		// always reset to RESCAN.
		boolean sql = EPLICompiler.is(EPLICompiler.MODES.PPSQL, EPLICompiler.SUBMODES.MACRO);
		try {
			EPLICompiler.SetMode(EPLICompiler.MODES.PPSQL, EPLICompiler.SUBMODES.MACRO);
			// PPSQL starts as MACRO, so the NOMACRO assertion proves the option's quoted submode
			// was applied.
			preprocess("ppopts.pli", "*PROCESS PPMACRO('NORESCAN') PPSQL('NOMACRO');\nX = 1;\n");
			assertEquals(0, EPLICompiler.GetRC());
			assertTrue(EPLICompiler.is(EPLICompiler.MODES.PPMACRO, EPLICompiler.SUBMODES.NORESCAN));
			assertTrue(EPLICompiler.is(EPLICompiler.MODES.PPSQL, EPLICompiler.SUBMODES.NOMACRO));
		} finally {
			EPLICompiler.SetMode(EPLICompiler.MODES.PPMACRO, EPLICompiler.SUBMODES.RESCAN);
			EPLICompiler.SetMode(EPLICompiler.MODES.PPSQL, sql ? EPLICompiler.SUBMODES.MACRO : EPLICompiler.SUBMODES.NOMACRO);
		}
	}

	@Test
	public void includesFromTheDirectoryThatProcessIncdirNames() throws Exception {
		// The directory name contains a space, so INCDIR must take the quoted path as a whole.
		Path lib = Files.createDirectories(dir.resolve("inc dir"));
		Files.write(lib.resolve("incmem.inc"), "DCL FROMINCDIR FIXED;\n".getBytes(StandardCharsets.UTF_8));
		Files.write(lib.resolve("pctmem.inc"), "DCL FROMPCTPROCESS FIXED;\n".getBytes(StandardCharsets.UTF_8));
		// The include path points to a directory that is never created, so the member can only be
		// found through INCDIR.
		EPLICompiler.SetMode(EPLICompiler.MODES.INCLUDEPATHS, dir.resolve("elsewhere").toString());
		String out = preprocess("incdir.pli", "*PROCESS INCDIR('" + lib + "');\n%INCLUDE INCMEM;\n");
		assertEquals(0, EPLICompiler.GetRC(), out);
		assertTrue(out.contains("DCL FROMINCDIR FIXED;"), out);
		EPLICompiler.SetMode(EPLICompiler.MODES.INCLUDEPATHS, dir.resolve("elsewhere").toString());
		// The same check in the %PROCESS form, with INCDIR after another option.
		out = preprocess("pctincdir.pli", "%PROCESS NOEXECOPS, INCDIR('" + lib + "');\n%INCLUDE PCTMEM;\n");
		assertEquals(0, EPLICompiler.GetRC(), out);
		assertTrue(out.contains("DCL FROMPCTPROCESS FIXED;"), out);
		// The second source set NOEXECOPS, so it is cleared here.
		EPLICompiler.RemoveMode(EPLICompiler.MODES.NOEXECOPS);
	}

	@Test
	public void reportsBadPreprocessorStatements() throws Exception {
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			// UPTO is not a keyword in %DO, so the statement fails to parse at the DO, which is
			// column 2 after the '%'.
			preprocess("bad.pli", "%DCL I FIXED;\n%DO I = 1 UPTO 3;\nX;\n%END;\n");
			// The three statements give three different messages: a warning for deactivating an
			// unknown name, an error for a member that cannot be found, and an error for a %GOTO
			// to an unknown label.
			preprocess("unknown.pli", "%DEACTIVATE NOSUCH;\n%INCLUDE NOSUCHMEMBER;\n%GOTO NOWHERE;\n");
		} finally {
			System.setErr(err);
		}
		String messages = captured.toString("UTF-8");
		assertTrue(messages.contains("bad.pli 2: (Col 2) 0200E Syntax error"), messages);
		assertTrue(messages.contains("unknown.pli 1: (Col 13) 0407W"), messages);
		assertTrue(messages.contains("unknown.pli 2: (Col 10) 0802E"), messages);
		assertTrue(messages.contains("unknown.pli 3: (Col 7) 0405E"), messages);
		// After these errors the return code is at least 8.
		assertTrue(EPLICompiler.GetRC() >= 8);
	}
}
