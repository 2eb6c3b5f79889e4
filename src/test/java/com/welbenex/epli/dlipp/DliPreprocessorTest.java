/*
 * Runs the DL/I preprocessor stage by itself on a small PL/I file and checks the exact text it
 * writes. The test writes the source to a temporary directory, resets the shared error counters
 * and return code, and pushes the file as the current compilation unit. It then lexes and parses
 * the file with ErrorHandler as the only listener and visits the tree with DLIPPActions writing to
 * an in-memory stream.
 */
package com.welbenex.epli.dlipp;

import static org.junit.jupiter.api.Assertions.assertEquals;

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
 * The DL/I preprocessor stage as EPLICompiler.Compile runs it (behind its licence check):
 * DLIPPT/DLIPP and DLIPPActions, on a PL/I source of the test's own.
 */
public class DliPreprocessorTest {

	@TempDir
	Path dir;

	@Test
	public void dropsExecDliStatementsAndKeepsTheRest() throws Exception {
		Path file = dir.resolve("dli.pli");
		Files.write(file, ("%PUSH;\n" +
				"DCL SEG CHAR(40);\n" +
				"EXEC DLI SCHEDULE PSB(PAYROLL);\n" +
				"EXEC DLI GU USING PCB(1) SEGMENT(EMPLOYEE) INTO(SEG);\n" +
				"EXEC JAVA System.out.println(1); END EXEC;\n" +
				"%POP;\n").getBytes(StandardCharsets.UTF_8));
		ErrorHandler.StatsReset();
		// The return code starts at -2, and the assertion after the visit expects 0, so the run
		// itself must set it.
		EPLICompiler.SetRC(-2);
		EPLICompiler.CompUnitPush(file.toString());
		DLIPPT lexer = new DLIPPT(CharStreams.fromPath(file));
		lexer.removeErrorListeners();
		lexer.addErrorListener(ErrorHandler.INSTANCE);
		DLIPP parser = new DLIPP(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(ErrorHandler.INSTANCE);
		ParseTree tree = parser.compilationUnit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		new DLIPPActions(ps).visit(tree);
		assertEquals(0, EPLICompiler.GetRC());
		assertEquals("%PUSH;\nDCL SEG CHAR(40);\n\n\nEXEC JAVA System.out.println(1); END EXEC;\n%POP;\n", out.toString("UTF-8"));
	}
}
