package com.welbenex.epli;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Statement kinds whose generated Java javac once refused: each program goes PL/I to Java to javac. */
class EPLIGenerationTest {

	@TempDir
	Path dir;

	/** Compiles the PL/I lines behind the licence check, then javac's every generated file; answers javac's messages. */
	String javac(String... lines) throws Exception {
		File src = dir.resolve("t.pli").toFile();
		Files.writeString(src.toPath(), String.join("\n", lines) + "\n");
		assertEquals(0, EPLICompilerTest.compile(src, dir.toFile()));
		List<String> args = new ArrayList<>(List.of("-nowarn", "-d", dir.toString(), "-cp", System.getProperty("java.class.path")));
		try (var s = Files.list(dir)) {
			s.filter(p -> p.toString().endsWith(".java")).forEach(p -> args.add(p.toString()));
		}
		ByteArrayOutputStream err = new ByteArrayOutputStream();
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, err, args.toArray(new String[0]));
		return rc == 0 ? "" : err.toString();
	}

	/** Locals that an ON unit or an internal procedure assigns are held in a Pointer, read and set through it. */
	@Test
	void onUnitsAndInternalProceduresAssignLocals() throws Exception {
		assertEquals("", javac(" ONL: PROC OPTIONS(MAIN);", "   DCL (N, K) FIXED BIN(31) INIT(0), H FIXED BIN(15);",
			"   ON ZERODIVIDE N = -1;", "   ON ERROR BEGIN; N = N + 2; END;", "   N = 1 / N; H = -N;",
			"   DO N = 1 TO 3; K = MAX(N, K); END;", "   GET LIST(N);", "   N = TWICE(N); CALL P;", "   IF N > 9 THEN GOTO L;", " L: RETURN;",
			" P: PROC; K = TWICE(N); N = N + K; END P;",
			" TWICE: PROC(M) RETURNS(FIXED BIN(31)); DCL M FIXED BIN(31); RETURN(M * 2); END TWICE;", " END ONL;"));
		String java = Files.readString(dir.resolve("Onl.java"));
		assertTrue(java.contains("Pointer<Integer> n = "), java);
		assertTrue(java.contains("k.assign("), java);
		assertTrue(java.contains("intOnl.twice(n)"), java);
	}

	/** An ENTRY VARIABLE is internal unless declared EXTERNAL, holds a runtime Entry and is called through it. */
	@Test
	void entryVariables() throws Exception {
		assertEquals("", javac(" ENT: PROC OPTIONS(MAIN);", "   DCL E ENTRY VARIABLE, F ENTRY VARIABLE EXTERNAL, X ENTRY;", "   E = Q; F = Q;", "   CALL E; CALL F;",
			" Q: PROC; END Q;", " END ENT;"));
		assertFalse(dir.resolve("E.java").toFile().exists());
	}

	@Test
	void signalledConditions() throws Exception {
		assertEquals("", javac(" SIG: PROC OPTIONS(MAIN);", "   DCL MINE CONDITION;", "   DCL N FIXED BIN(31) STATIC INIT(0);",
			"   ON CONDITION(MINE) N = 1;", "   SIGNAL CONDITION(MINE);", "   SIGNAL CONDITION(OTHER);", " END SIG;"));
		assertTrue(Files.readString(dir.resolve("Sig.java")).contains("(Condition) mine,\"MINE\""));
	}

	/** ADDR gives the target's Pointer type; the float built-ins and LENGTH give boxed values; a BASED structure is a Pointer. */
	@Test
	void builtinsAndBasedStructures() throws Exception {
		assertEquals("", javac(" BLT: PROC OPTIONS(MAIN);", "   DCL P POINTER, X FIXED BIN(31), F FLOAT BIN(53), G FLOAT DEC(6), V CHAR(9) VAR;",
			"   DCL 1 S BASED(P), 2 A FIXED BIN(31), 1 T, 2 A FIXED BIN(31);",
			"   P = ADDR(X); P = ADDR(T); S.A = 1; X = S.A;", "   F = SQRT(F); G = SQRT(G); F = SIN(F) + LOG(G); X = SQRT(X) + LENGTH(V);", " END BLT;"));
	}

	/** PUT DATA names the value of each local, not a Pointer's. */
	@Test
	void putData() throws Exception {
		assertEquals("", javac(" PDT: PROC OPTIONS(MAIN);", "   DCL I FIXED BIN(31), C CHAR(5), F FLOAT BIN(53);", "   PUT DATA(I, C, F);", "   CALL P;",
			" P: PROC;", "   DCL J FIXED BIN(31), D CHAR(5);", "   PUT DATA(J, D);", " END P;", " END PDT;"));
	}
}
