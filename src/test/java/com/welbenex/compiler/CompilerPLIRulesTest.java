/*
 * Checks the PL/I compiler at three depths: the symbol table after a parse, the types the
 * expression parser gives, and the Java text the generator writes. Most tests go all the way
 * through run: the source is parsed and generated, the Java is compiled with the system compiler
 * into the temporary directory, and main is loaded and invoked while System.out is captured. Each
 * test writes its source into the same per-test directory, which is also the compiler's output
 * directory. Expected output strings follow the runtime's PUT LIST layout, where each item is
 * followed by one space.
 */
package com.welbenex.compiler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.compiler.ast.NodeExpression;
import com.welbenex.compiler.ast.TypeBigDecimal;
import com.welbenex.compiler.ast.TypeInteger;
import com.welbenex.compiler.ast.TypeShort;
import com.welbenex.compiler.ast.TypeString;
import com.welbenex.compiler.generator.Generator;
import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolTable;
import com.welbenex.compiler.symtab.decl.ProcedureDeclarator;
import com.welbenex.compiler.symtab.spec.GroupSpecifier;
import com.welbenex.epli.pli.PLII;
import com.welbenex.epli.pli.PLIT;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.tools.ToolProvider;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Symbol resolution, expression typing and the Java generated for each statement kind.
 */
class CompilerPLIRulesTest {

	/**
	 * JUnit gives each test a fresh directory; it holds the source, the generated Java and the
	 * compiled classes.
	 */
	@TempDir
	Path dir;

	/**
	 * Writes the source under name, points the compiler's output at the temporary directory and
	 * parses it. A nonzero parse result fails the test, so callers always get a parsed compiler.
	 */
	private CompilerPLI compile(String name, String source) throws Exception {
		Path file = dir.resolve(name);
		Files.writeString(file, source);
		CompilerSettings settings = new CompilerSettings();
		settings.setOption(CompilerOptions.OutputDirectory, dir.toFile());
		CompilerPLI compiler = new CompilerPLI(settings);
		assertEquals(0, compiler.parse(file.toString()));
		return compiler;
	}

	/**
	 * Whitespace runs are collapsed to single spaces, so expected snippets can be matched
	 * regardless of the generator's line breaks and indentation.
	 */
	private String generate(String name, String source) throws Exception {
		CompilerPLI compiler = compile(name, source);
		Generator generator = compiler.getGenerator();
		assertEquals(0, generator.process(name));
		return generator.getCode().replaceAll("\\s+", " ");
	}

	@Test
	void namesResolveOutwardsButNotInwards() throws Exception {
		SymbolTable table = compile("scopes.pli", String.join("\n",
				" OUTER: PROC OPTIONS(MAIN);",
				"   DCL A FIXED BIN(31);",
				"   DCL 1 S, 2 F CHAR(2), 2 G, 3 H FIXED DEC(5);",
				"   CALL INNER(A);",
				" INNER: PROC(X);",
				"   DCL X FIXED BIN(31);",
				"   DCL B CHAR(3);",
				" END INNER;",
				" END OUTER;", "")).getSymbolTable();
		// The lower-case "a" still resolves to A, and INNER reaches OUTER's declaration by
		// searching outward.
		assertNotNull(table.getScope("INNER").resolve("a"));
		assertNotNull(table.getScope("INNER").resolve("B"));
		assertNull(table.getScope("OUTER").resolve("B"));
		// inScope looks only at INNER's own declarations, unlike resolve, so the outer A is not
		// found there.
		assertNull(table.getScope("INNER").inScope("A"));
		Symbol inner = table.getScope("OUTER").resolve("INNER");
		// INNER's first parameter is X, which gets its type from the DCL inside INNER.
		Symbol x = ((ProcedureDeclarator) inner.getProcedureDeclarator()).getParameters().get(0);
		assertTrue(x.isAritmetic(), "the parameter takes its declared type");
		// H is looked up through S's group specifier and not through the scope; its qualified name
		// and level follow the nesting 1 S, 2 G, 3 H.
		Symbol h = ((GroupSpecifier) table.getScope("OUTER").resolve("S").getGroupSpecifier()).getField("H");
		assertEquals("S.G.H", h.getFullyQualifiedName());
		assertEquals(3, h.getLevel());
	}

	/**
	 * Parses text as a single expression with the generated PL/I lexer and parser, then types it
	 * against the compiled program's symbols, with "T" as the enclosing procedure.
	 */
	private NodeExpression expression(CompilerPLI compiler, String text) {
		PLII parser = new PLII(new CommonTokenStream(new PLIT(CharStreams.fromString(text))));
		return new ExpressionParser(compiler.getSymbolTable()).parseExpression(parser.expression(), "T");
	}

	@Test
	void expressionsAreTypedAsTheGeneratedJava() throws Exception {
		CompilerPLI c = compile("types.pli", String.join("\n",
				" T: PROC OPTIONS(MAIN);",
				"   DCL I FIXED BIN(15); DCL L FIXED BIN(31); DCL D FIXED DEC(7,2); DCL S CHAR(5);",
				" END T;", ""));
		// FIXED BIN(15) maps to a short, and adding a BIN(31) widens it to an integer. Any DEC
		// operand, or a literal with a decimal point, makes the result BigDecimal, and || gives a
		// string.
		assertTrue(expression(c, "I").getEvaluatedType() instanceof TypeShort);
		assertTrue(expression(c, "I + L").getEvaluatedType() instanceof TypeInteger);
		assertTrue(expression(c, "L * 2 + D").getEvaluatedType() instanceof TypeBigDecimal);
		assertTrue(expression(c, "1.5").getEvaluatedType() instanceof TypeBigDecimal);
		assertTrue(expression(c, "S || 'X'").getEvaluatedType() instanceof TypeString);
		assertTrue(expression(c, "-D").getEvaluatedType() instanceof TypeBigDecimal);
		assertNull(expression(c, "UNKNOWN + 1"), "an undefined name gives no expression");
	}

	@Test
	void eachStatementKindGeneratesItsJava() throws Exception {
		String code = generate("kinds.pli", String.join("\n",
				" KINDS: PROC OPTIONS(MAIN);",
				"   DCL (J, K) FIXED BIN(31);",
				"   DCL D FIXED DEC(7,2) INIT(1.25);",
				"   DCL T(3) FIXED BIN(31);",
				"   DCL F FILE RECORD INPUT;",
				"   DCL S CHAR(8);",
				"   J = 1;",
				"   T(2) = J;",
				"   D = D + 2;",
				"   K = (J + 1) * (J - 1);",
				"   DO K = 1 TO 3; J = J * 2; END;",
				"   DO WHILE (J > 0); J = J - 1; END;",
				"   DO UNTIL (J = 5); J = J + 1; END;",
				"   IF J = 5 THEN J = 0; ELSE J = 1;",
				"   SELECT; WHEN (J = 0) K = 1; WHEN (J = 1) K = 2; END;",
				"   SELECT (J); WHEN (0, 9) K = 1; OTHERWISE K = 3; END;",
				"   OPEN FILE(F);",
				"   READ FILE(F) INTO(S);",
				"   GOTO L1;",
				"   L1: J = FN(J);",
				"   EXEC JAVA { j = 42; } END EXEC;",
				"   PUT SKIP LIST(J);",
				" FN: PROC(P) RETURNS(FIXED BIN(31));",
				"   DCL P FIXED BIN(31);",
				"   RETURN (P + 1);",
				" END FN;",
				" END KINDS;", ""));
		// Each snippet must appear in the collapsed code. A SELECT without a subject becomes
		// nested if/else, and SELECT (J) becomes a switch. GOTO becomes a labelled block left by
		// break or by catching a Goto whose target is L1.
		String[] expected = {
				"public class Kinds", "public static void main(String[] args)",
				"private static Integer j;", "private static @DECIMAL(precision = 7, scale = 2) BigDecimal d;",
				"d = new BigDecimal(\"1.25\");", "j = 1;", "t.set(j, 2);", "d = d.add(new BigDecimal(\"2\"));", "k = (j + 1) * (j - 1);",
				"for (int k = 1; k <= 3; k++) { j = j * 2; }",
				"while (EPLIComparison.compareTo(j, 0) > 0) { j = j - 1; }",
				"do { j = j + 1; } while (!(EPLIComparison.compareTo(j, 5) == 0));",
				"if (EPLIComparison.compareTo(j, 5) == 0) { j = 0; } else { j = 1; }",
				"if (EPLIComparison.compareTo(j, 0) == 0) { k = 1; } else { if (EPLIComparison.compareTo(j, 1) == 0) { k = 2; } else { } }",
				"switch(j) { case 0, 9: k = 1; break; default: k = 3; break; }",
				"PLIFile.Open(f, null, null, null);", "s = EPLIConversion.toString(f.read());",
				"L1: { try {", "break L1; } catch (com.welbenex.epli.runtime.Goto e) { if (e.isTarget(\"L1\")) break L1; } } j = fn.call(j);",
				"{ j = 42; }", "System.out.println(); System.out.print((j) + \" \");",
				"public static class fn { public static Integer call(Integer p) { return p + 1; }" };
		for (String e : expected) {
			assertTrue(code.contains(e), e + "\n in: " + code);
		}
	}

	@Test
	void assigningADecimalConstantPrintsNothingWhileCompiling() throws Exception {
		// Only the assignment of a decimal constant is under test here; while the generator runs,
		// System.out is swapped for a buffer and restored in finally, so later tests print
		// normally.
		Generator generator = compile("dc.pli", " DC: PROC OPTIONS(MAIN);\n   DCL D FIXED DEC(7,2);\n   D = 1.25;\n END DC;\n").getGenerator();
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		try {
			System.setOut(new PrintStream(printed, true));
			assertEquals(0, generator.process("dc.pli"));
		} finally {
			System.setOut(out);
		}
		assertEquals("", printed.toString());
	}

	/**
	 * Compiles the PL/I program, javac's the generated Java and runs it here; returns its output.
	 */
	private String run(String name, String source) throws Exception {
		Generator generator = compile(name, source).getGenerator();
		assertEquals(0, generator.process(name));
		Path java = dir.resolve(generator.getOutputName() + ".java");
		Files.writeString(java, generator.getCode());
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		// The generated class is compiled against the test's own class path so it sees the runtime
		// classes. Annotation processing is turned off, and the compiler's error text becomes the
		// failure message.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, err, "-proc:none", "-d", dir.toString(), "-cp",
				System.getProperty("java.class.path"), java.toString()), err.toString());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The loader delegates to the test's loader first, so runtime classes are shared. Casting
		// the empty array to Object passes it as main's single argument and not as varargs.
		try (URLClassLoader loader = new URLClassLoader(new URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
			System.setOut(new PrintStream(printed, true));
			loader.loadClass(generator.getOutputName()).getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		} finally {
			System.setOut(out);
		}
		return printed.toString();
	}

	@Test
	void onUnitsReadsAndPutsRunAsInPLI() throws Exception {
		Path empty = Files.createFile(dir.resolve("empty.dat"));
		// DD_INF points the file INF at an empty file, so the first READ raises ENDFILE and the
		// on-unit sets N to 5.
		System.setProperty("DD_INF", empty.toString());
		String out = run("io.pli", String.join("\n",
				" IO: PROC OPTIONS(MAIN);",
				"   DCL INF FILE RECORD INPUT;",
				"   DCL S CHAR(8);",
				"   DCL N FIXED BIN(31) INIT(0);",
				"   ON ENDFILE(INF) N = 5;",
				"   OPEN FILE(INF);",
				"   READ FILE(INF) INTO(S);",
				"   PUT SKIP LIST(N, 'X');",
				"   PUT EDIT('Y', N) (A, F(1));",
				" END IO;", ""));
		// PUT SKIP starts with a line separator. LIST writes "5 " and "X ", and EDIT with A and
		// F(1) writes "Y5" with no separators.
		assertEquals(System.lineSeparator() + "5 X Y5", out, "the ENDFILE unit ran; SKIP, LIST and EDIT");
	}

	@Test
	void aGotoInAnOnUnitGoesToTheProceduresLabel() throws Exception {
		Path empty = Files.createFile(dir.resolve("none.dat"));
		// SYSIN is read from an empty file, so ENDFILE fires on the first READ and the GOTO skips
		// PUT LIST('READ').
		System.setProperty("DD_SYSIN", empty.toString());
		String out = run("og.pli", String.join("\n",
				" OG: PROC OPTIONS(MAIN);",
				"   DCL S CHAR(8);",
				"   ON ENDFILE(SYSIN) GOTO DONE;",
				"   OPEN FILE(SYSIN) RECORD INPUT;",
				"   READ FILE(SYSIN) INTO(S);",
				"   PUT LIST('READ');",
				"   DONE: PUT LIST('DONE');",
				" END OG;", ""));
		assertEquals("DONE ", out);
	}

	@Test
	void blocksSelectAndGotoGoWhereTheProgramSays() throws Exception {
		String out = run("flow.pli", String.join("\n",
				" FLOW: PROC OPTIONS(MAIN);",
				"   DCL (J, K) FIXED BIN(31);",
				"   BEGIN; J = 2; K = 0; END;",
				"   SELECT (J); WHEN (1, 2) K = K + 1; OTHERWISE K = 3; END;",
				"   IF J = 2 THEN GOTO L1;",
				"   K = 7;",
				"   L1: PUT LIST(J, K);",
				"   SELECT; WHEN (J > 5) PUT LIST('A'); OTHERWISE PUT LIST('F'); END;",
				" END FLOW;", ""));
		// Traced: the BEGIN block sets J=2, K=0; SELECT (J) matches 2, giving K=1; the GOTO skips
		// K=7; J>5 is false, so OTHERWISE prints F.
		assertEquals("2 1 F ", out);
	}

	@Test
	void arithmeticBuiltinsGiveTheTypeOfTheirArguments() throws Exception {
		String out = run("bi.pli", String.join("\n",
				" BI: PROC OPTIONS(MAIN);",
				"   DCL (J, K) FIXED BIN(31) INIT(7);",
				"   DCL I FIXED BIN(15) INIT(5);",
				"   DCL D FIXED DEC(7,2) INIT(1.25);",
				"   K = MOD(J, 3) + MAX(J, 2, 3);",
				"   I = REM(I, 2);",
				"   D = CEIL(D) + FLOOR(D);",
				"   D = MIN(D, J, 5);",
				"   PUT LIST(K, I, D);",
				"   D = D / 7;",
				"   PUT LIST(D);",
				" END BI;", ""));
		// Traced: MOD(7,3)=1 plus MAX(7,2,3)=7 gives 8. REM(5,2)=1. CEIL(1.25)+FLOOR(1.25)=3.00,
		// and MIN(3.00,7,5) keeps it. Then 3.00/7 prints as 0.42.
		assertEquals("8 1 3.00 0.42 ", out, "MAX and MIN weigh their first argument too; D keeps its two decimals");
	}

	@Test
	void aDecimalQuotientKeepsPLIsScaleAndTheTargetItsOwn() throws Exception {
		String out = run("dq.pli", String.join("\n",
				" DQ: PROC OPTIONS(MAIN);",
				"   DCL N FIXED DEC(7);",
				"   DCL C FIXED DEC(7,2);",
				"   N = 10;",
				"   C = N / 3;",
				"   PUT LIST(C, N / 3);",
				" END DQ;", ""));
		// N is DEC(7,0) and 3 is DEC(1,0), so the scale is 15-7+0-0=8, giving 3.33333333. C keeps
		// 3.33.
		assertEquals("3.33 3.33333333 ", out, "a quotient has scale 15 - p1 + q1 - q2, truncated to C's two places");
	}

	@Test
	void aQuotientOfASumAndAnArrayElementTargetKeepTheirScales() throws Exception {
		String out = run("dqs.pli", String.join("\n",
				" DQS: PROC OPTIONS(MAIN);",
				"   DCL (X, Y, N) FIXED DEC(7), W FIXED DEC(7,2), Z FIXED DEC(7), E(3) FIXED DEC(7,2);",
				"   X = 6; Y = 5; N = 10;",
				"   W = (X + Y) / 2;",
				"   Z = (X + Y) / 0.5;",
				"   E(1) = N / 6;",
				"   PUT LIST(W, Z, E(1));",
				" END DQS;", ""));
		// With scale 7-q2: (6+5)/2 has scale 7, giving 5.5000000, which W keeps as 5.50. /0.5 has
		// scale 6, giving 22.000000, which Z keeps as 22. N/6 has scale 8, and E(1) keeps 1.66 of
		// 1.66666666.
		assertEquals("5.50 22 1.66 ", out, "X + Y has precision 8, so its quotients have scale 7 - q2");
	}

	@Test
	void putListOfAWholeArrayWritesItsElements() throws Exception {
		String out = run("pa.pli", String.join("\n",
				" PA: PROC OPTIONS(MAIN);",
				"   DCL A(3) FIXED BIN(31);",
				"   A(1) = 1; A(2) = 2; A(3) = 3;",
				"   PUT LIST(A);",
				" END PA;", ""));
		// Naming the whole array in PUT LIST expands to its three elements in order.
		assertEquals("1 2 3 ", out);
	}

	@Test
	void modAndRemTakeADecimalConstantAsDecimal() throws Exception {
		String out = run("md.pli", String.join("\n",
				" MD: PROC OPTIONS(MAIN);",
				"   DCL (A, B, C) FIXED DEC(7,2), K FIXED BIN(31);",
				"   K = -7;",
				"   A = MOD(7, 2.5); B = MOD(K, 2.5); C = REM(7.5, 2);",
				"   PUT LIST(A, B, C);",
				" END MD;", ""));
		// MOD(7,2.5)=2; MOD(-7,2.5) is -7+3*2.5=0.5, not negative. REM(7.5,2)=1.5; each is kept to
		// two places.
		assertEquals("2.00 0.50 1.50 ", out);
	}

	@Test
	void aDecimalConstantTakesTheScaleOfItsFixedDecimalTarget() throws Exception {
		String out = run("dk.pli", String.join("\n",
				" DK: PROC OPTIONS(MAIN);",
				"   DCL E(3) FIXED DEC(7,2), W FIXED DEC(7,2);",
				"   E(1) = 1.5; W = 10.555;",
				"   PUT LIST(E(1), W);",
				" END DK;", ""));
		// 10.555 is truncated to W's two decimals, giving 10.55 and not 10.56.
		assertEquals("1.50 10.55 ", out);
	}

	@Test
	void factoredNamesKeepTheAttributesInsideTheParentheses() throws Exception {
		String out = run("fa.pli", String.join("\n",
				" FA: PROC OPTIONS(MAIN);",
				"   DCL (URL CHAR(6), N FIXED BIN(31));",
				"   URL = 'JDBC'; N = 2;",
				"   PUT LIST(URL, N);",
				" END FA;", ""));
		// URL CHAR(6) pads 'JDBC' with two blanks, and LIST adds a third space before N.
		assertEquals("JDBC   2 ", out);
	}

	@Test
	void anArrayHasTheBoundsOfItsDeclaration() throws Exception {
		String out = run("ab.pli", String.join("\n",
				" AB: PROC OPTIONS(MAIN);",
				"   DCL C(2) CHAR(3), K FIXED BIN(31), Z(0:2) FIXED BIN(31);",
				"   C(1) = 'AB'; C(2) = 'XYZ'; K = 9; Z(0) = 7;",
				"   PUT LIST(K, C, Z, 'END');",
				" END AB;", ""));
		assertEquals("9 AB  XYZ 7 0 0 END ", out, "C has no element 0, C(1) keeps its pad and Z(0) is an element");
	}

	@Test
	void theStatementsAfterANestedProcedureUseTheOuterNames() throws Exception {
		String out = run("np.pli", String.join("\n",
				" NP: PROC OPTIONS(MAIN);",
				"   DCL K FIXED BIN(31);",
				"   K = 1;",
				" SHOW: PROC(N);",
				"   DCL N FIXED BIN(31);",
				"   DCL K CHAR(3);",
				"   K = 'ABC';",
				"   PUT LIST(N, K);",
				" END SHOW;",
				"   K = K + 1;",
				"   CALL SHOW(K);",
				"   PUT LIST(K);",
				" END NP;", ""));
		// SHOW's own K CHAR(3) hides the outer K inside SHOW only. After END SHOW, K=K+1 uses the
		// outer binary K, giving 2, and SHOW prints N=2 and ABC.
		assertEquals("2 ABC 2 ", out);
	}

	@Test
	void aMultipleAssignmentSetsEveryTarget() throws Exception {
		String out = run("ma.pli", String.join("\n",
				" MA: PROC OPTIONS(MAIN);",
				"   DCL (A, B, K) FIXED BIN(31);",
				"   A = 0; B = 0; K = 1;",
				"   A, B = 5;",
				"   PUT LIST(A, B);",
				"   IF K = 1 THEN A, B = 7;",
				"   PUT LIST(A, B);",
				" END MA;", ""));
		// Both targets take the value, and the THEN branch of the IF does too.
		assertEquals("5 5 7 7 ", out);
	}

	@Test
	void aFixedBinary16HoldsMoreThanAShort() throws Exception {
		String out = run("b16.pli", String.join("\n",
				" B16: PROC OPTIONS(MAIN);",
				"   DCL I FIXED BIN(16);",
				"   DCL J FIXED BIN(31);",
				"   I = 40000;",
				"   I = I + 1;",
				"   J = I;",
				"   PUT LIST(I, J);",
				" END B16;", ""));
		// 40001 is above the 32767 a Java short can hold, so BIN(16) has to print it unchanged.
		assertEquals("40001 40001 ", out);
	}

	@Test
	void aNegatedBinaryValueConvertsToDecimal() throws Exception {
		String out = run("nb.pli", String.join("\n",
				" NB: PROC OPTIONS(MAIN);",
				"   DCL D FIXED DEC(7,2);",
				"   DCL (K, L) FIXED BIN(31);",
				"   K = 4;",
				"   D = -K + 1;",
				"   L = D;",
				"   PUT LIST(L);",
				" END NB;", ""));
		// -4+1 gives -3; if the sign covered K+1, the result would be -5.
		assertEquals("-3 ", out, "the sign applies to K alone");
	}

	@Test
	void aFileNamedWithItsFolderGivesTheClassAndCallsItsProcedures() throws Exception {
		// The "./" folder prefix is kept in the file name given to compile and process, and the
		// class still loads and runs SHOW.
		String out = run("./fp.pli", String.join("\n",
				" FP: PROC OPTIONS(MAIN);",
				"   CALL SHOW(3);",
				" SHOW: PROC(N);",
				"   DCL N FIXED BIN(31);",
				"   PUT LIST(N);",
				" END SHOW;",
				" END FP;", ""));
		assertEquals("3 ", out);
	}
}
