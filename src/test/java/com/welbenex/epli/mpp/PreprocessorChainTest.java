package com.welbenex.epli.mpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.dlipp.DLIPP;
import com.welbenex.epli.dlipp.DLIPPActions;
import com.welbenex.epli.dlipp.DLIPPT;
import com.welbenex.epli.etppp.EPLETPActions;
import com.welbenex.epli.etppp.PLETP;
import com.welbenex.epli.etppp.PLETPT;
import com.welbenex.epli.sqlpp.EPLSQLActions;
import com.welbenex.epli.sqlpp.PLSQL;
import com.welbenex.epli.sqlpp.PLSQLT;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Lexer;
import org.antlr.v4.runtime.Parser;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * All four preprocessors in the order EPLICompiler.Compile runs them (behind its licence check),
 * each reading the source the one before wrote.
 */
public class PreprocessorChainTest {

	@TempDir
	Path dir;

	private static <L extends Lexer, P extends Parser> P parser(L lexer, java.util.function.Function<CommonTokenStream, P> make) {
		lexer.removeErrorListeners();
		lexer.addErrorListener(ErrorHandler.INSTANCE);
		P parser = make.apply(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(ErrorHandler.INSTANCE);
		return parser;
	}

	@Test
	public void runsMacroSqlTransactionAndDliStagesInTurn() throws Exception {
		Path file = dir.resolve("chain.pli");
		Files.write(file, ("%DCL TBL CHARACTER;\n" +
				"%TBL = 'ACCOUNTS';\n" +
				"DCL N FIXED BIN(31);\n" +
				"EXEC SQL SELECT COUNT(*) INTO :N FROM TBL;\n" +
				"EXEC CICS RETURN;\n" +
				"EXEC DLI SCHEDULE PSB(P1);\n" +
				"PUT LIST(N);\n").getBytes(StandardCharsets.UTF_8));
		ErrorHandler.StatsReset();
		EPLICompiler.SetRC(-2);
		EPLICompiler.CompUnitPush(file.toString());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PLP plp = parser(new PLPT(CharStreams.fromPath(file)), PLP::new);
		PLP.CompilationUnitContext mtree = plp.compilationUnit();
		new EPLPPhase2(new EPLPPhase1().visit(mtree), new PrintStream(out, true, "UTF-8")).visit(mtree);
		String mpp = out.toString("UTF-8");

		out.reset();
		new EPLSQLActions(new PrintStream(out, true, "UTF-8")).visit(parser(new PLSQLT(CharStreams.fromString(mpp)), PLSQL::new).compilationUnit());
		String sqlpp = out.toString("UTF-8");

		out.reset();
		new EPLETPActions(new PrintStream(out, true, "UTF-8")).visit(parser(new PLETPT(CharStreams.fromString(sqlpp)), PLETP::new).compilationUnit());
		String etppp = out.toString("UTF-8");

		out.reset();
		new DLIPPActions(new PrintStream(out, true, "UTF-8")).visit(parser(new DLIPPT(CharStreams.fromString(etppp)), DLIPP::new).compilationUnit());
		String dlipp = out.toString("UTF-8");

		assertEquals(0, EPLICompiler.GetRC());
		assertTrue(mpp.contains("EXEC SQL SELECT COUNT(*) INTO :N FROM ACCOUNTS;"), mpp);
		assertTrue(sqlpp.contains("\" FROM  ACCOUNTS \"") && sqlpp.contains(":N = _resultSet.getInt(1);"), sqlpp);
		assertTrue(etppp.contains("obtainServiceProgramControl(null).returnProgram("), etppp);
		assertTrue(!dlipp.contains("EXEC DLI") && dlipp.contains("%LINE (6);\n\nPUT LIST(N);\n"), dlipp);
		assertTrue(dlipp.startsWith("\n\nDCL N FIXED BIN(31);\n"), dlipp);
	}
}
