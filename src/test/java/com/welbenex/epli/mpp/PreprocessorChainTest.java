/*
 * Runs a program through all four preprocessors, then the PL/I parse and Java generation, and
 * finally javac on the result. Each preprocessor reads the acct.<stage> file written by the stage
 * before it, and the PL/I parser reads acct.dlipp. The compiler's static state is set up in a
 * fixed order before the first parse: initialize, the output directory and TRANSACTION modes,
 * compile time, error statistics, the compilation unit, the current class and the source reset.
 * After each stage the test checks the text it wrote. After generation it checks Acct.java, and
 * then that javac compiles it into Acct.class.
 */
package com.welbenex.epli.mpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Utils;
import com.welbenex.epli.dlipp.DLIPP;
import com.welbenex.epli.dlipp.DLIPPActions;
import com.welbenex.epli.dlipp.DLIPPT;
import com.welbenex.epli.etppp.EPLETPActions;
import com.welbenex.epli.etppp.PLETP;
import com.welbenex.epli.etppp.PLETPT;
import com.welbenex.epli.pli.BranchTargetBuffer;
import com.welbenex.epli.pli.EPLIPhase1;
import com.welbenex.epli.pli.EPLIPhase2;
import com.welbenex.epli.pli.PLI;
import com.welbenex.epli.pli.PLIT;
import com.welbenex.epli.sqlpp.EPLSQLActions;
import com.welbenex.epli.sqlpp.PLSQL;
import com.welbenex.epli.sqlpp.PLSQLT;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;

import javax.tools.ToolProvider;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * All four preprocessors in the order EPLICompiler.Compile runs them (behind its licence check),
 * each reading the <base>.<stage> file the one before wrote, then the PL/I parse and generation,
 * and javac on the generated Java.
 */
public class PreprocessorChainTest {

	@TempDir
	Path dir;

	/**
	 * Replaces the default console listeners on both the lexer and the parser with ErrorHandler,
	 * so every stage reports in the compiler's message format.
	 */
	private static <L extends Lexer, P extends Parser> P parser(L lexer, java.util.function.Function<CommonTokenStream, P> make) {
		lexer.removeErrorListeners();
		lexer.addErrorListener(ErrorHandler.INSTANCE);
		P parser = make.apply(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(ErrorHandler.INSTANCE);
		return parser;
	}

	/** The stream a stage writes its output to: <base>.<stage> in the output directory. */
	private PrintStream output(String stage) throws Exception {
		// The PrintStream has no charset argument, so it writes in the platform default charset.
		return new PrintStream(Files.newOutputStream(dir.resolve("acct." + stage)));
	}

	private CharStream input(String stage) throws Exception {
		// Reading with the default charset matches how output wrote the file.
		return CharStreams.fromFileName(dir.resolve("acct." + stage).toString(), java.nio.charset.Charset.defaultCharset());
	}

	@Test
	public void allStagesTurnAProgramIntoJavaThatJavacAccepts() throws Exception {
		Path file = dir.resolve("acct.pli");
		Files.writeString(file, String.join("\n",
				"%DCL TBL CHARACTER;",
				"%TBL = 'ACCOUNTS';",
				"%DCL (I, N) FIXED;",
				"%N = 2;",
				" ACCT: PROC OPTIONS(MAIN);",
				"   DCL (CNT, ID) FIXED BIN(31);",
				"   DCL BAL FIXED DEC(9,2);",
				"   DCL STATE CHAR(10);",
				"   DCL SEG CHAR(40);",
				"   EXEC SQL INCLUDE SQLCA;",
				"   EXEC SQL DECLARE C1 CURSOR FOR SELECT ID, BAL FROM TBL WHERE BAL > :BAL;",
				"   EXEC SQL SELECT COUNT(*) INTO :CNT FROM TBL;",
				"   EXEC SQL OPEN C1;",
				"   EXEC SQL FETCH C1 INTO :ID, :BAL;",
				"   EXEC SQL CLOSE C1;",
				"   EXEC SQL UPDATE TBL SET BAL = :BAL WHERE ID = :ID;",
				"   EXEC SQL COMMIT;",
				"   EXEC CICS LINK PROGRAM('SUBPGM') COMMAREA(STATE);",
				"   EXEC DLI SCHEDULE PSB(PAYROLL);",
				"   EXEC DLI GU USING PCB(1) SEGMENT(EMPLOYEE) INTO(SEG);",
				"   PUT SKIP LIST(CNT);",
				" %DO I = 1 TO N;",
				"   CNT = CNT + I;",
				" %END;",
				"   DCL NAME CHAR(20) VARYING;",
				"   DCL PTR POINTER;",
				"   EXEC SQL SELECT NAME, NAME INTO :SEG, :NAME FROM TBL WHERE ID = :ID;",
				"   EXEC CICS IGNORE CONDITION QIDERR;",
				"   EXEC CICS READQ TS QUEUE('Q1') INTO(STATE) LENGTH(CNT) NUMITEMS(ID);",
				" NOQ: EXEC CICS GETMAIN SET(PTR) FLENGTH(10) INITIMG('00'X);",
				"   EXEC CICS RETURN;",
				" END ACCT;", ""));
		// initialize comes first, so the modes set next are not cleared by it.
		EPLICompiler.initialize();
		EPLICompiler.SetMode(EPLICompiler.MODES.OUTPUTDIR, dir.toString());
		EPLICompiler.SetMode(EPLICompiler.MODES.TRANSACTION);
		try {
			EPLICompiler.CompileDateTime = new Date();
			ErrorHandler.StatsReset();
			EPLICompiler.CompUnitReinit();
			EPLICompiler.CompUnitPush(file.toString());
			// The class name comes from the base that CompUnitPush has just set; "acct" becomes
			// Acct, the name of the generated Acct.java.
			EPLICompiler.CurrentClass = Utils.CamelCase(EPLICompiler.CurrentBase.toLowerCase());
			ErrorHandler.SourceReset();
			EPLICompiler.SetRC(-2);

			// Only the macro stage reads the source itself. Each later stage reads the file
			// written by the stage before it.
			ParseTree tree = parser(new PLPT(CharStreams.fromPath(file)), PLP::new).compilationUnit();
			// try-with-resources closes the stream, so the file is complete before the next stage
			// reads it.
			try (PrintStream ps = output("mpp")) {
				new EPLPPhase2(new EPLPPhase1().visit(tree), ps).visit(tree);
			}
			tree = parser(new PLSQLT(input("mpp")), PLSQL::new).compilationUnit();
			try (PrintStream ps = output("sqlpp")) {
				new EPLSQLActions(ps).visit(tree);
			}
			tree = parser(new PLETPT(input("sqlpp")), PLETP::new).compilationUnit();
			try (PrintStream ps = output("etppp")) {
				new EPLETPActions(ps).visit(tree);
			}
			tree = parser(new DLIPPT(input("etppp")), DLIPP::new).compilationUnit();
			try (PrintStream ps = output("dlipp")) {
				new DLIPPActions(ps).visit(tree);
			}
			assertEquals(0, EPLICompiler.GetRC());
			String mpp = Files.readString(dir.resolve("acct.mpp"));
			String sqlpp = Files.readString(dir.resolve("acct.sqlpp"));
			String etppp = Files.readString(dir.resolve("acct.etppp"));
			String dlipp = Files.readString(dir.resolve("acct.dlipp"));
			// %TBL replaces TBL with ACCOUNTS inside the SQL, and with N = 2 the loop's second
			// line is CNT = CNT + 2.
			assertTrue(mpp.contains("EXEC SQL SELECT COUNT(*) INTO :CNT FROM ACCOUNTS;") && mpp.contains("CNT = CNT + 2;"), mpp);
			assertTrue(sqlpp.contains("\" FROM  ACCOUNTS \"") && sqlpp.contains(":CNT = _resultSet.getInt(1);"), sqlpp);
			assertTrue(sqlpp.contains("getConnection(_transenv, null)"), sqlpp);
			assertTrue(etppp.contains("obtainServiceProgramControl(null).link("), etppp);
			assertTrue(!dlipp.contains("EXEC DLI") && dlipp.contains("%LINE (19);\n   \n   \n   PUT SKIP LIST(CNT);\n"), dlipp);

			// The PL/I parser is stored as the current parser before it parses.
			PLI pli = parser(new PLIT(input("dlipp")), PLI::new);
			EPLICompiler.CurrentParser = pli;
			tree = pli.compilationUnit();
			assertEquals(0, EPLICompiler.GetRC());
			// The listing is prepared from the parser's token stream before either generation pass
			// runs.
			ErrorHandler.ReadyListing(false, false, false, false, (CommonTokenStream) pli.getTokenStream());
			EPLIPhase1 phase1 = new EPLIPhase1();
			EPLIPhase2 phase2 = new EPLIPhase2(dir.toString(), EPLICompiler.CurrentPackageDir);
			// The branch target buffer is set up with the generator before the first pass, fixed
			// up between the two passes and reset after them.
			BranchTargetBuffer.Init(phase2);
			phase1.visit(tree);
			BranchTargetBuffer.FixUp();
			phase2.visit(tree);
			BranchTargetBuffer.Reset();
			assertEquals(0, EPLICompiler.GetRC());
		} finally {
			// TRANSACTION mode is static, so it is removed even when an assertion fails.
			EPLICompiler.RemoveMode(EPLICompiler.MODES.TRANSACTION);
		}
		String java = Files.readString(dir.resolve("Acct.java"));
		// The generated class is named after the base, Acct, and implements Linkable.
		assertTrue(java.contains("public class Acct implements com.welbenex.etp.transaction.link.Linkable"), java);
		assertTrue(java.contains("cnt = EPLIConversion.toInteger(_resultSet.getInt(1));"), java);
		// CHAR and CHAR VARYING host variables take their text at their length, as do transaction results
		assertTrue(java.contains("seg = EPLIConversion.toString(_resultSet.getString(1),40);")
				&& java.contains("name = EPLIConversion.toString(_resultSet.getString(2),-20);"), java);
		// STATE is CHAR(10), so its transaction result is converted at length 10.
		assertTrue(java.contains("state = EPLIConversion.toString(_transactionParameters[1],10);"), java);
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// javac runs in-process with the test's own class path. Its messages go to the errors
		// stream and are shown if the return code is not 0.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-nowarn", "-proc:none",
				"-cp", System.getProperty("java.class.path"), "-d", dir.toString(), dir.resolve("Acct.java").toString());
		assertEquals(0, rc, errors.toString());
		assertTrue(Files.exists(dir.resolve("Acct.class")));
	}
}
