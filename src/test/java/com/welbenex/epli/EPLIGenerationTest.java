package com.welbenex.epli;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.EnumSet;

import com.welbenex.epli.runtime.IPLIFile;
import com.welbenex.epli.runtime.PLIFile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Statement kinds whose generated Java javac once refused: each program goes PL/I to Java to javac. */
class EPLIGenerationTest {

	@TempDir
	Path dir;

	/** Compiles the PL/I lines behind the licence check, then javac's every generated file; answers javac's messages. */
	String javac(String... lines) throws Exception {
		assertEquals(0, EPLICompilerTest.compile(dir, false, lines));
		return EPLICompilerTest.javac(dir);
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

	/** A variable passed where the called procedure assigns its parameter, or to a COBOL entry, is held in a Pointer and
	 * that Pointer is passed: the change reaches the caller. */
	@Test
	void callByReferenceKeepsTheCalledProceduresChanges() throws Exception {
		assertEquals("", javac(" T1: PROC OPTIONS(MAIN);", "   DCL COBPGM ENTRY OPTIONS(COBOL);", "   DCL (B, K, N) FIXED BIN(31) INIT(1);",
			"   CALL BUMP(B); CALL LOOK(K); CALL COBPGM(N);", "   PUT LIST(B);",
			" BUMP: PROC(X); DCL X FIXED BIN(31); X = X + 100; END BUMP;", " LOOK: PROC(Y); DCL Y FIXED BIN(31); PUT LIST(Y); END LOOK;", " END T1;"));
		String java = Files.readString(dir.resolve("T1.java"));
		assertTrue(java.contains("intT1.bump(b);"), java);
		assertTrue(java.contains("print((b.ref().toString()));"), java);
		assertTrue(java.contains("intT1.look((new Pointer<Integer>(k)));"), java);
		assertTrue(java.contains("Builtin.CALLCOBOL(\"COBPGM\", null, n);"), java);
	}

	/** A STATIC scalar the called procedure assigns is held in a Pointer as an automatic one is; an array element or a structure
	 * member goes in a Pointer whose value is stored back after the call. */
	@Test
	void callByReferenceOfStaticsElementsAndMembers() throws Exception {
		assertEquals("", javac(" T1: PROC OPTIONS(MAIN);", "   DCL ST FIXED BIN(31) STATIC INIT(1), A(3) FIXED BIN(31), 1 S, 2 K FIXED BIN(31);",
			"   CALL BUMP(ST); CALL BUMP(A(2)); CALL BUMP(S.K);", " BUMP: PROC(X); DCL X FIXED BIN(31); X = X + 100; END BUMP;", " END T1;"));
		String java = Files.readString(dir.resolve("T1.java"));
		assertTrue(java.contains("intT1.bump(st);"), java);
		assertTrue(java.matches("(?s).*Pointer<Integer> (_arg\\d+) = \\(new Pointer<Integer>\\(a.get\\(Integer.valueOf\\(\\(int\\)2\\)\\)\\)\\);\\s+"
			+ "intT1.bump\\(\\1\\);\\s+a.set\\(\\1.ref\\(\\), Integer.valueOf\\(\\(int\\)2\\)\\);.*"), java);
		assertTrue(java.matches("(?s).*intT1.bump\\((_arg\\d+)\\);\\s+s.k = \\1.ref\\(\\);.*"), java);
	}

	/** A parenthesised argument (B) is an expression: passed in a new Pointer (a dummy), B's own Pointer is not. */
	@Test
	void parenthesisedArgumentIsADummy() throws Exception {
		assertEquals("", javac(" T2: PROC OPTIONS(MAIN);", "   DCL B FIXED BIN(31) INIT(1);", "   CALL BUMP(B); CALL BUMP((B));",
			" BUMP: PROC(X); DCL X FIXED BIN(31); X = X + 100; END BUMP;", " END T2;"));
		assertTrue(Files.readString(dir.resolve("T2.java")).contains("intT2.bump(b);\n        intT2.bump((new Pointer<Integer>(b.ref())));"));
	}

	/** A character constant passed to a CHARACTER(n) parameter goes in a new Pointer (a dummy) of n characters, as a numeric one does. */
	@Test
	void characterConstantArgument() throws Exception {
		assertEquals("", javac(" CCA: PROC OPTIONS(MAIN);", "   DCL N FIXED BIN(31);", "   N = NUM('12'); CALL SHOW('A');",
			" NUM: PROC(C) RETURNS(FIXED BIN(31)); DCL C CHAR(2); RETURN(C); END NUM;", " SHOW: PROC(C); DCL C CHAR(2); PUT SKIP LIST(C); END SHOW;", " END CCA;"));
		String java = Files.readString(dir.resolve("Cca.java"));
		assertTrue(java.contains("n = intCca.num((new Pointer<String>(\"12\")));\n        intCca.show((new Pointer<String>(\"A \")));"), java);
	}

	/** Runs the method of a new instance of the generated class (a procedure without OPTIONS(MAIN), so the runtime's gate is not loaded); answers its value. */
	Object run(String cls, String method) throws Exception {
		try (java.net.URLClassLoader l = new java.net.URLClassLoader(new java.net.URL[] {dir.toUri().toURL()}, getClass().getClassLoader())) {
			Class<?> c = l.loadClass(cls);
			return c.getMethod(method).invoke(c.getDeclaredConstructor().newInstance());
		}
	}

	/** Runs the method as run(cls, method) does, with the input as SYSIN. */
	Object run(String cls, String method, String input) throws Exception {
		java.io.InputStream in = System.in;
		System.setIn(new java.io.ByteArrayInputStream(input.getBytes()));
		try {
			return run(cls, method);
		} finally {
			System.setIn(in);
		}
	}

	/** A value assigned to CHARACTER(n) is padded or cut to n, to a VARYING one cut to its maximum; GET LIST's items too. */
	@Test
	void characterAssignmentsTakeTheTargetLength() throws Exception {
		assertEquals("", javac(" CHL: PROC RETURNS(CHAR(30) VAR);", "   DCL C CHAR(8), E CHAR(3), V CHAR(4) VAR, W CHAR(2);",
			"   E = 'XY'; C = E; V = C; W = C;", "   RETURN(C || '!' || V || '!' || W || '!' || LENGTH(C));",
			" RD: PROC; DCL G CHAR(40), H CHAR(6) VAR; GET LIST(G, H); END RD;", " END CHL;"));
		String java = Files.readString(dir.resolve("Chl.java"));
		assertTrue(java.contains("g = EPLIConversion.toFixedChar(_in.useDelimiter(\"\\\\p{javaWhitespace}+\").next(),40);"), java);
		assertTrue(java.contains("h = EPLIConversion.toVarChar(_in.useDelimiter(\"\\\\p{javaWhitespace}+\").next(),6);"), java);
		assertEquals("XY      !XY  !XY!8", run("Chl", "chl"));
	}

	/** CHARACTER to FIXED DEC takes the text's number, trailing blanks and all; text that is no number raises CONVERSION with ONSOURCE. */
	@Test
	void characterToFixedDecimal() throws Exception {
		assertEquals("", javac(" CFD: PROC RETURNS(CHAR(40) VAR);", "   DCL C CHAR(8) INIT('12.50'), X CHAR(4) INIT('1A'), D FIXED DEC(7,2), R CHAR(40) VAR STATIC INIT('');",
			"   ON CONVERSION R = R || '[' || ONSOURCE() || ']';", "   D = C; R = R || D;", "   D = X;", "   RETURN(R);", " END CFD;"));
		assertEquals("12.50[1A  ]", run("Cfd", "cfd"));
	}

	/** ONSOURCE = x, the pseudovariable named without an argument list, sets ONSOURCE in a CONVERSION unit. */
	@Test
	void onsourcePseudovariable() throws Exception {
		assertEquals("", javac(" ONS: PROC RETURNS(FIXED BIN(31));", "   DCL C CHAR(2) INIT('X1'), V FIXED BIN(31) INIT(0);",
			"   ON CONVERSION ONSOURCE = '7';", "   V = C;", "   RETURN(V + 100);", " END ONS;"));
		assertTrue(Files.readString(dir.resolve("Ons.java")).contains("Builtin.ONSOURCE(\"7\");"));
		assertEquals(107, run("Ons", "ons"));
	}

	/** ONCHAR = x in a CONVERSION unit replaces the character in error: 'X1' is retried as '41'. */
	@Test
	void oncharPseudovariable() throws Exception {
		assertEquals("", javac(" ONC: PROC RETURNS(FIXED BIN(31));", "   DCL C CHAR(2) INIT('X1'), V FIXED BIN(31) INIT(0);",
			"   ON CONVERSION ONCHAR = '4';", "   V = C;", "   RETURN(V + 100);", " END ONC;"));
		assertEquals(141, run("Onc", "onc"));
	}

	/** ONCHAR is the character in error where it is an embedded blank or a sign out of place; replacing it retries the conversion. */
	@Test
	void oncharIsAnEmbeddedBlankOrSign() throws Exception {
		assertEquals("", javac(" OCB: PROC RETURNS(CHAR(60) VAR);", "   DCL C CHAR(5) INIT('12 45'), E CHAR(4) INIT('12-3'), (V, W) FIXED BIN(31) STATIC INIT(0),",
			"     R CHAR(40) VAR STATIC INIT('');", "   ON CONVERSION BEGIN; R = R || 'C[' || ONSOURCE || '|' || ONCHAR || ']'; ONCHAR = TRANSLATE(ONCHAR, '00', ' -'); END;",
			"   V = C; W = E;", "   RETURN(R || ' ' || V || ' ' || W);", " END OCB;"));
		assertEquals("C[12 45| ]C[12-3|-] 12045 1203", run("Ocb", "ocb"));
	}

	/** CHARACTER to FIXED DEC(7,2) drops the digits past the scale: '12345.678' gives 12345.67, not a rounded 12345.68. */
	@Test
	void characterToFixedDecimalDropsExtraDigits() throws Exception {
		assertEquals("", javac(" CDR: PROC RETURNS(FIXED DEC(7,2));", "   DCL C CHAR(10) INIT('12345.678'), D FIXED DEC(7,2);", "   D = C;", "   RETURN(D);", " END CDR;"));
		assertEquals(new java.math.BigDecimal("12345.67"), run("Cdr", "cdr"));
	}

	/** A FIXED DEC expression assigned to a PICTURE is edited by the picture, as a FIXED BIN one is. */
	@Test
	void decimalExpressionToPicture() throws Exception {
		assertEquals("", javac(" DPC: PROC RETURNS(CHAR(40) VAR);", "   DCL L PIC'ZZZ9V.99', E FIXED DEC(7,2) INIT(12.5), R CHAR(40) VAR;",
			"   L = E + 1; R = L;", "   L = E * 2; R = R || '!' || L;", "   L = E / 100; R = R || '!' || L;", "   RETURN(R);", " END DPC;"));
		assertEquals("  13.50!  25.00!   0.12", run("Dpc", "dpc"));
	}

	/** A FIXED DEC operand with fractional digits keeps its product decimal when it is assigned to FIXED BIN: 12.75 * 2 and 2 * 12.75 give 25. */
	@Test
	void decimalProductToBinary() throws Exception {
		assertEquals("", javac(" DPB: PROC RETURNS(FIXED BIN(31));", "   DCL G FIXED DEC(7,2) INIT(12.75), (N, M) FIXED BIN(31);", "   N = G * 2; M = 2 * G;", "   RETURN(N * 100 + M);", " END DPB;"));
		assertEquals(2525, run("Dpb", "dpb"));
	}

	/** A decimal constant with a fraction keeps the expression decimal when it is assigned to FIXED BIN: only the result is cut. */
	@Test
	void decimalConstantInAnExpressionToBinary() throws Exception {
		assertEquals("", javac(" DB3: PROC RETURNS(CHAR(80) VAR);", "   DCL G FIXED DEC(7,2) INIT(12.75), K FIXED BIN(31) INIT(3), (N1, N2, N3, N4, N5) FIXED BIN(31);",
			"   N1 = K * 1.5;  N2 = 1.5 * K;  N3 = G * 1.5;  N4 = (K + 0.5) * 2;  N5 = K * 0.5 * 2;",
			"   RETURN(N1 || ' ' || N2 || ' ' || N3 || ' ' || N4 || ' ' || N5);", " END DB3;"));
		assertEquals("4 4 19 7 3", run("Db3", "db3"));
	}

	/** A FIXED DEC(7,2) target holds two places whatever is assigned: a PICTURE, a builtin's result, a DEC(5,0), a FIXED BIN. */
	@Test
	void fixedDecimalTargetKeepsItsScale() throws Exception {
		assertEquals("", javac(" FDS: PROC RETURNS(CHAR(80) VAR);", "   DCL G PIC'ZZZZ', P PIC'99V9', (T, A, U, W) FIXED DEC(7,2), D FIXED DEC(5,0), X FIXED BIN(31);",
			"   G = 0; T = G; P = 7.5; A = MOD(P, 2); D = 3; U = D; X = 4; W = X;", "   RETURN(T || ' ' || A || ' ' || U || ' ' || W);", " END FDS;"));
		assertEquals("0.00 1.50 3.00 4.00", run("Fds", "fds"));
	}

	/** SUBSTR(C,3,2) = 'XYZ' puts the value, cut or padded to 2, in C's characters 3 and 4. */
	@Test
	void substrPseudovariable() throws Exception {
		assertEquals("", javac(" SBP: PROC RETURNS(CHAR(6));", "   DCL C CHAR(6) INIT('ABCDEF');", "   SUBSTR(C,3,2) = 'XYZ';", "   RETURN(C);", " END SBP;"));
		assertEquals("ABXYEF", run("Sbp", "sbp"));
	}

	/** SUBSTR(C,3) = x replaces C's characters from 3 on; SUBSTR of an array element sets the element. */
	@Test
	void substrPseudovariableWithoutALengthOrOfAnElement() throws Exception {
		assertEquals("", javac(" SB2: PROC RETURNS(CHAR(20) VAR);", "   DCL C CHAR(6) INIT('ABCDEF'), TAB(3) CHAR(4) INIT((3)(1)'BBBB'), I FIXED BIN(31) INIT(2);",
			"   SUBSTR(C,3) = 'XY';", "   SUBSTR(TAB(I),2,2) = '--';", "   RETURN(C || '!' || TAB(2) || '!');", " END SB2;"));
		assertEquals("ABXY  !B--B!", run("Sb2", "sb2"));
	}

	/** GET LIST's item that its type can't read raises CONVERSION with the item's text as ONSOURCE. */
	@Test
	void getListConversionSetsOnsource() throws Exception {
		assertEquals("", javac(" GCV: PROC RETURNS(CHAR(40) VAR);", "   DCL N FIXED BIN(15), R CHAR(40) VAR STATIC INIT('');",
			"   ON CONVERSION R = 'ONSOURCE=[' || ONSOURCE() || ']';", "   GET LIST(N);", "   RETURN(R);", " END GCV;"));
		assertEquals("ONSOURCE=[77Z]", run("Gcv", "gcv", "77Z\n"));
	}

	/** ONSOURCE = x in the CONVERSION unit of a GET LIST item retries the item's conversion with x; the GET goes on. */
	@Test
	void getListConversionRetriesWithOnsource() throws Exception {
		assertEquals("", javac(" GLR: PROC RETURNS(CHAR(80) VAR);", "   DCL (A, B) FIXED BIN(31) STATIC INIT(0), R CHAR(40) VAR STATIC INIT('');",
			"   ON CONVERSION BEGIN; R = R || 'C[' || ONSOURCE || ']'; ONSOURCE = '9'; END;", "   GET LIST(A, B);", "   RETURN(R || ' A=' || A || ' B=' || B);", " END GLR;"));
		assertEquals("C[Q] A=5 B=9", run("Glr", "glr", "5 Q\n"));
	}

	/** GET LIST at the end of the input raises ENDFILE(SYSIN): its unit runs and the program goes on after the GET. */
	@Test
	void getListAtTheEndOfInputRaisesEndfile() throws Exception {
		assertEquals("", javac(" EOI: PROC RETURNS(FIXED BIN(31));", "   DCL MORE BIT(1) STATIC INIT('1'B), (N, T) FIXED BIN(31) INIT(0);",
			"   ON ENDFILE(SYSIN) MORE = '0'B;", "   GET LIST(N);", "   DO WHILE(MORE); T = T + N; GET LIST(N); END;", "   RETURN(T);", " END EOI;"));
		assertEquals(6, run("Eoi", "eoi", "1 2 3\n"));
	}

	/** GET EDIT's F(w) at the end of the input raises ENDFILE(SYSIN), as GET LIST does. */
	@Test
	void getEditAtTheEndOfInputRaisesEndfile() throws Exception {
		assertEquals("", javac(" EOE: PROC RETURNS(FIXED BIN(31));", "   DCL MORE BIT(1) STATIC INIT('1'B), (N, T) FIXED BIN(31) STATIC INIT(0);",
			"   ON ENDFILE(SYSIN) MORE = '0'B;", "   GET EDIT(N)(F(4));", "   DO WHILE(MORE); T = T + N; GET EDIT(N)(F(4)); END;", "   RETURN(T);", " END EOE;"));
		assertEquals(6, run("Eoe", "eoe", "   1   2   3\n"));
	}

	/** After an ON ZERODIVIDE unit returns normally the program goes on after the division (FIXED BIN and FIXED DEC). */
	@Test
	void zeroDivideUnitReturnsNormally() throws Exception {
		assertEquals("", javac(" ZDV: PROC RETURNS(CHAR(40) VAR);", "   DCL (N, Z) FIXED BIN(31), (D, E) FIXED DEC(7,2), R CHAR(40) VAR STATIC INIT('');",
			"   ON ZERODIVIDE R = R || 'ZD ';", "   Z = 0; N = 1 / Z; E = 0; D = D / E;", "   RETURN(R || 'AFTER');", " END ZDV;"));
		assertEquals("ZD ZD AFTER", run("Zdv", "zdv"));
	}

	/** A GOTO in an ON unit goes to the label of the block that holds the unit: the unit's class throws a Goto that the block's dispatch loop catches. */
	@Test
	void gotoOutOfAnOnUnit() throws Exception {
		assertEquals("", javac(" GTU: PROC RETURNS(CHAR(40) VAR);", "   DCL (N, Z) FIXED BIN(31), R CHAR(40) VAR STATIC INIT(''), SYSIN FILE STREAM INPUT;",
			"   BEGIN;", "     ON ENDFILE(SYSIN) GOTO DONE;", "     ON ZERODIVIDE BEGIN; R = R || 'ZD '; GOTO DONE; END;",
			"     Z = 0; N = 1 / Z; R = R || 'NOT HERE ';", "   DONE: R = R || 'DONE ';", "   END;", "   RETURN(R || 'AFTER');", " END GTU;"));
		assertEquals("ZD DONE AFTER", run("Gtu", "gtu"));
	}

	/** A GOTO in a RETURNS procedure to a label at its level, from the procedure or from its ZERODIVIDE unit, goes there and returns that value. */
	@Test
	void gotoInAReturnsProcedure() throws Exception {
		assertEquals("", javac(" GRP: PROC RETURNS(FIXED BIN(31));", "   DCL N FIXED BIN(31) STATIC INIT(0), Z FIXED BIN(31) INIT(0);",
			"   ON ZERODIVIDE BEGIN; N = 5; GOTO DONE; END;", "   N = 1 / Z;", "   RETURN(1);", " DONE: IF N > 3 THEN GOTO BIG;", "   RETURN(2);", " BIG: RETURN(3);", " END GRP;"));
		assertEquals(3, run("Grp", "grp"));
	}

	/** A GOTO out of an ON ERROR unit, run for a condition that no other unit handles, goes to the label of the unit's block. */
	@Test
	void gotoOutOfAnErrorUnit() throws Exception {
		assertEquals("", javac(" GTE: PROC RETURNS(CHAR(40) VAR);", "   DCL (N, Z) FIXED BIN(31) STATIC INIT(0), R CHAR(40) VAR STATIC INIT('');",
			"   ON ERROR BEGIN; R = R || 'ERR '; GOTO DONE; END;", "   N = 1 / Z;", "   R = R || 'NOT HERE ';", " DONE: RETURN(R || 'DONE');", " END GTE;"));
		assertEquals("ERR DONE", run("Gte", "gte"));
	}

	/** ON ZERODIVIDE SYSTEM in a BEGIN block holds only there: after the block the enclosing block's unit runs again. */
	@Test
	void onSystemInABeginBlockEndsWithTheBlock() throws Exception {
		assertEquals("", javac(" ZDS: PROC RETURNS(CHAR(40) VAR);", "   DCL (N, Z) FIXED BIN(31), R CHAR(40) VAR STATIC INIT('');",
			"   ON ZERODIVIDE R = R || 'OUTER ';", "   Z = 0;", "   BEGIN; ON ZERODIVIDE SYSTEM; END;", "   N = 1 / Z;", "   RETURN(R || 'AFTER');", " END ZDS;"));
		assertEquals("OUTER AFTER", run("Zds", "zds"));
	}

	/** ON ZERODIVIDE SYSTEM in the ZERODIVIDE unit's BEGIN block holds only there: the unit runs again at the next division. */
	@Test
	void onSystemInAnOnUnitEndsWithTheUnit() throws Exception {
		assertEquals("", javac(" ZDU: PROC RETURNS(CHAR(40) VAR);", "   DCL (N, Z) FIXED BIN(31), R CHAR(40) VAR STATIC INIT('');",
			"   ON ZERODIVIDE BEGIN; ON ZERODIVIDE SYSTEM; R = R || 'ZD '; END;", "   Z = 0; N = 1 / Z; N = 2 / Z;", "   RETURN(R || 'AFTER');", " END ZDU;"));
		assertEquals("ZD ZD AFTER", run("Zdu", "zdu"));
	}

	/** ON ... SYSTEM in a DO group holds in its block after the group, up to the block's end. */
	@Test
	void onSystemInADoGroupHoldsInItsBlock() throws Exception {
		assertEquals("", javac(" ZDG: PROC RETURNS(CHAR(40) VAR);", "   DCL (N, Z) FIXED BIN(31), R CHAR(40) VAR STATIC INIT('');",
			"   ON ZERODIVIDE R = R || 'OUTER ';", "   Z = 0;",
			"   BEGIN; IF Z = 0 THEN DO; ON ZERODIVIDE SYSTEM; END; ON ERROR R = R || 'SYS '; N = 1 / Z; END;", "   N = 1 / Z;",
			"   RETURN(R || 'AFTER');", " END ZDG;"));
		assertEquals("SYS OUTER AFTER", run("Zdg", "zdg"));
	}

	/** A procedure with RETURNS and an ERROR unit returns its value (the unit's catch passes the condition on). */
	@Test
	void returnsProcedureWithAnErrorUnit() throws Exception {
		assertEquals("", javac(" RET: PROC RETURNS(FIXED BIN(31));", "   DCL N FIXED BIN(31) STATIC INIT(0);", "   ON ERROR N = 2;", "   RETURN(1);", " END RET;"));
		assertEquals(1, run("Ret", "ret"));
	}

	/** SELECT on a CHARACTER value compares each WHEN value blank-padded (EPLI.compareTo), as IF does, not by a switch's exact match. */
	@Test
	void selectOnCharacterComparesBlankPadded() throws Exception {
		assertEquals("", javac(" SEL: PROC OPTIONS(MAIN);", "   DCL C CHAR(8) INIT('BOB'), N FIXED BIN(31);",
			"   SELECT (C); WHEN ('BOB') N = 1; OTHERWISE N = 2; END;", " END SEL;"));
		String java = Files.readString(dir.resolve("Sel.java"));
		assertFalse(java.contains("switch"), java);
		assertTrue(java.matches("(?s).*if \\(\\(EPLI\\.compareTo\\(_sel\\d+,\"BOB\"\\) == 0\\)\\) \\{\\s+n = Integer\\.valueOf\\(\\(int\\)1\\);.*"), java);
	}

	/** A concatenation of character strings is as long as both: compared with a shorter literal, it is not cut to the literal's length. */
	@Test
	void concatenationComparedWithAShorterLiteral() throws Exception {
		assertEquals("", javac(" CCT: PROC OPTIONS(MAIN);", "   DCL F CHAR(5) INIT('AB'), V CHAR(5) VAR INIT('ABCDE'), N FIXED BIN(31);",
			"   IF F || V = 'AB   AB' THEN N = 1;", "   IF V || 'XYZ' = 'ABC' THEN N = 2;", " END CCT;"));
		String java = Files.readString(dir.resolve("Cct.java"));
		assertTrue(java.contains("if ((EPLI.compareTo((f + v),\"AB   AB\") == 0))"), java);
		assertTrue(java.contains("if ((EPLI.compareTo((v + \"XYZ\"),\"ABC\") == 0))"), java);
	}

	/** PUT EDIT's A(w) left-justifies its item in w columns and cuts it to w; P'...' edits the item by the runtime's Picture. */
	@Test
	void putEditAlphaAndPictureFormats() throws Exception {
		assertEquals("", javac(" PED: PROC RETURNS(CHAR(40) VAR);",
			"   DCL S CHAR(4) INIT('LOC '), L CHAR(12) INIT('ABCDEFGHIJKL'), D FIXED DEC(5,2) INIT(3.5), R CHAR(30) VAR;",
			"   PUT STRING(R) EDIT(S, L, D) (A(8), A(8), P'999.99');", "   RETURN(R || '!');", " END PED;"));
		String java = Files.readString(dir.resolve("Ped.java"));
		assertTrue(java.contains("String.format(\"%-8.8s%-8.8s%s\", s,l,(new Picture(\"999.99\",d)))"), java);
		assertEquals("LOC     ABCDEFGH003.50!", run("Ped", "ped"));
	}

	/** PUT STRING into CHARACTER(n) leaves n characters, cut or padded; into a VARYING one at most its maximum. A GET after it reads SYSIN. */
	@Test
	void putStringTakesTheTargetLength() throws Exception {
		assertEquals("", javac(" PST: PROC RETURNS(CHAR(40) VAR);", "   DCL F CHAR(5), G CHAR(5), R CHAR(5) VAR;",
			"   PUT STRING(F) EDIT('ABCDEFGH')(A); PUT STRING(G) EDIT('AB')(A); PUT STRING(R) EDIT('ABCDEFGH')(A);",
			"   RETURN(F || '!' || G || '!' || R || '!');", " RD: PROC; DCL N FIXED BIN(31); GET LIST(N); END RD;", " END PST;"));
		assertEquals("ABCDE!AB   !ABCDE!", run("Pst", "pst"));
	}

	/** PUT STRING into an array element sets the element; into a variable an internal procedure assigns, sets it through its Pointer. */
	@Test
	void putStringIntoAnElementOrAHeldVariable() throws Exception {
		assertEquals("", javac(" PSE: PROC OPTIONS(MAIN);", "   DCL TAB(3) CHAR(4), S CHAR(5);", "   PUT STRING(TAB(2)) EDIT('ABCDEFG')(A);",
			"   PUT STRING(S) EDIT('XY')(A);", " Q: PROC; S = ''; END Q;", " END PSE;"));
		String java = Files.readString(dir.resolve("Pse.java"));
		assertTrue(java.contains("tab.set(EPLIConversion.toFixedChar(String.format(\"%s\", \"ABCDEFG\"),4), Integer.valueOf((int)2));"), java);
		assertTrue(java.contains("s.assign(EPLIConversion.toFixedChar(String.format(\"%s\", \"XY\"),5));"), java);
	}

	/** GET EDIT's P format reads as many characters as its picture describes. */
	@Test
	void getEditPictureFormatReadsThePicturesWidth() throws Exception {
		assertEquals("", javac(" GPE: PROC RETURNS(FIXED BIN(31));", "   DCL (N, M) FIXED BIN(31) STATIC INIT(0);",
			"   GET EDIT(N, M)(P'ZZ9', P'(2)9');", "   RETURN(N * 100 + M);", " END GPE;"));
		assertEquals(4217, run("Gpe", "gpe", " 4217\n"));
	}

	/** A P format moves the column by its picture's width, so a COLUMN after it in GET or PUT EDIT lands where it names. */
	@Test
	void columnAfterAPictureFormat() throws Exception {
		assertEquals("", javac(" GPC: PROC RETURNS(CHAR(40) VAR);", "   DCL (N, M) FIXED BIN(31) STATIC INIT(0), S CHAR(12);",
			"   GET EDIT(N, M)(P'ZZ9', COLUMN(6), P'99');", "   PUT STRING(S) EDIT(N, M)(P'999', COLUMN(6), F(2));",
			"   RETURN(N || '!' || M || '!' || S || '!');", " END GPC;"));
		assertEquals("42!17!042  17     !", run("Gpc", "gpc", " 42..17\n"));
	}

	/** GET STRING reads its LIST and EDIT items from the string, as GET reads SYSIN. */
	@Test
	void getStringReadsTheString() throws Exception {
		assertEquals("", javac(" GST: PROC RETURNS(CHAR(40) VAR);", "   DCL S CHAR(8) INIT('12 AB'), T CHAR(6) INIT('  42XY'), (A, C) FIXED BIN(31), B CHAR(4);",
			"   GET STRING(S) LIST(A, B);", "   GET STRING(T) EDIT(C)(F(4));", "   RETURN(A || '!' || B || '!' || C);", " END GST;"));
		assertEquals("12!AB  !42", run("Gst", "gst"));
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

	/** ON ... SYSTEM passes the condition with its file or condition variable, as an ON statement with a unit does. */
	@Test
	void onSystemWithAFileOrACondition() throws Exception {
		assertEquals("", javac(" ONS: PROC OPTIONS(MAIN);", "   DCL F FILE RECORD INPUT, X CONDITION, N FIXED BIN(31);",
			"   ON ENDFILE(F) N = 1;", "   ON ENDFILE(F) SYSTEM;", "   ON CONDITION(X) SYSTEM;", " END ONS;"));
		String java = Files.readString(dir.resolve("Ons.java"));
		assertTrue(java.contains("Condition.OnSystem(Condition.CONDITION.ENDFILE, (IPLIFile) f, (Condition) null, false);"), java);
		assertTrue(java.contains("Condition.OnSystem(Condition.CONDITION.CONDITION, (IPLIFile) null, (Condition) x, false);"), java);
	}

	/** ADDR gives the target's Pointer type; the float built-ins and LENGTH give boxed values; a BASED structure is a Pointer,
	 * Q->S.A lays S's model over Q; NULL() and SYSNULL() empty a pointer; ALLOCATE S SET(Q) points Q at a new S. */
	@Test
	void builtinsAndBasedStructures() throws Exception {
		assertEquals("", javac(" BLT: PROC OPTIONS(MAIN);", "   DCL (P, Q) POINTER, X FIXED BIN(31), F FLOAT BIN(53), G FLOAT DEC(6), V CHAR(9) VAR;",
			"   DCL 1 S BASED(P), 2 A FIXED BIN(31), 1 T, 2 A FIXED BIN(31);",
			"   P = ADDR(X); P = ADDR(T); S.A = 1; X = S.A;", "   F = SQRT(F); G = SQRT(G); F = SIN(F) + LOG(G); X = SQRT(X) + LENGTH(V);",
			"   Q = ADDR(T); X = Q->S.A; Q->S.A = X + 1;", "   P = NULL(); Q = SYSNULL(); ALLOCATE S SET(Q);", " END BLT;"));
		String java = Files.readString(dir.resolve("Blt.java"));
		assertTrue(java.contains("q.assign(new S());"), java);
		assertTrue(java.contains("x = new Pointer<S>(s.model, q).ref().a;"), java);
		assertTrue(java.contains("p = new Pointer<Object>();"), java);
	}

	/** PUT DATA names the value of each local, not a Pointer's, and each element of a structure among other items; GET DATA reads SYSIN as GET FILE DATA reads its file. */
	@Test
	void putData() throws Exception {
		assertEquals("", javac(" PDT: PROC OPTIONS(MAIN);", "   DCL I FIXED BIN(31), C CHAR(5), F FLOAT BIN(53), 1 S, 2 A FIXED BIN(31), 2 B CHAR(3);",
			"   PUT DATA(I, C, F);", "   PUT DATA(I, S, C);", "   GET DATA(I, C);", "   CALL P;",
			" P: PROC;", "   DCL J FIXED BIN(31), D CHAR(5);", "   PUT DATA(J, D);", " END P;", " END PDT;"));
		String java = Files.readString(dir.resolve("Pdt.java"));
		assertTrue(java.contains("\" I= %9d%n S.A= %9d%n S.B= '%3s'%n C= '%5s'\", i,s.a,"), java);
		assertTrue(java.contains("i = (Integer)sysin.getData(\"I\", i);"), java);
	}

	/** OPEN without options and with LINESIZE/PAGESIZE leaves the file unassigned for an internal procedure; READ INTO a FIXED DEC or FIXED BIN(p,q) scalar keeps its scale, a target held in a Pointer is set through it. */
	@Test
	void openAndReadIntoScalars() throws Exception {
		assertEquals("", javac(" RDI: PROC OPTIONS(MAIN);", "   DCL F FILE RECORD INPUT, G FILE STREAM OUTPUT PRINT;",
			"   DCL D FIXED DEC(7,2), B FIXED BIN(15,3), N FIXED BIN(31), K FIXED BIN(7);", "   OPEN FILE(F); OPEN FILE(G) LINESIZE(80) PAGESIZE(60);",
			"   READ FILE(F) INTO(D); READ FILE(F) INTO(B); READ FILE(F) INTO(N); READ FILE(F) INTO(K); CALL P;",
			" P: PROC; DCL Q FIXED DEC(7,2) BASED(ADDR(D)); READ FILE(F) INTO(N); END P;", " END RDI;"));
		String java = Files.readString(dir.resolve("Rdi.java"));
		assertTrue(java.contains("        PLIFile.Open(f, java.util.EnumSet.noneOf(IPLIFile.Attr.class), null, null);"), java);
		assertTrue(java.contains(", Integer.valueOf((int)80), Integer.valueOf((int)60));"), java);
		assertTrue(java.contains("d.assign(EPLIConversion.fromBytes(d.ref(), f.read()));"), java);
		assertTrue(java.contains("b = FixedBin.valueOf(f.read(), 15, 3);"), java);
		assertTrue(java.contains("k = EPLIConversion.fromBytes(k, f.read());"), java);
		assertTrue(java.contains("n.assign(EPLIConversion.toInteger(f.read()));"), java);
	}

	/** A FILE declared without its attributes takes them at OPEN: STREAM for GET, RECORD for READ. */
	@Test
	void fileAttributesGivenAtOpen() throws Exception {
		assertEquals("", javac(" FAO: PROC RETURNS(CHAR(20) VAR);", "   DCL (F, G) FILE;", "   DCL N FIXED BIN(31) STATIC INIT(0), REC CHAR(5) STATIC INIT('');",
			"   OPEN FILE(F) STREAM INPUT; GET FILE(F) LIST(N);", "   OPEN FILE(G) RECORD INPUT; READ FILE(G) INTO(REC);", "   RETURN(N || '!' || REC);", " END FAO;"));
		Files.writeString(dir.resolve("f.dat"), "10 20\n");
		System.setProperty("DD_F", dir.resolve("f.dat").toString());
		System.setProperty("DD_G", dir.resolve("g.dat").toString());
		try {
			IPLIFile g = PLIFile.Open(PLIFile.New("G", EnumSet.of(IPLIFile.Attr.RECORD)), EnumSet.of(IPLIFile.Attr.OUTPUT));
			g.write("ABCDE".getBytes());
			g.close();
			assertEquals("10!ABCDE", run("Fao", "fao"));
		} finally {
			System.clearProperty("DD_F");
			System.clearProperty("DD_G");
		}
	}

	/** KEYFROM and KEY reach write(bytes, key) and rewrite(bytes, key); KEYTO converts the key to its target; LOCATE always passes a key. */
	@Test
	void keyedRecordStatements() throws Exception {
		assertEquals("", javac(" KEYS: PROC OPTIONS(MAIN);", "   DCL KF FILE RECORD KEYED, 1 REC, 2 ID CHAR(3), 2 NAME CHAR(8);",
			"   DCL K CHAR(8), N FIXED BIN(31), LINE CHAR(11), B CHAR(11) BASED;", "   OPEN FILE(KF) UPDATE TITLE('keys.dat');",
			"   WRITE FILE(KF) FROM(REC) KEYFROM('001') KEYTO(K);", "   WRITE FILE(KF) FROM(REC) KEYTO(N);",
			"   LOCATE B FILE(KF);", "   LOCATE B FILE(KF) KEYFROM('002');",
			"   READ FILE(KF) INTO(REC) KEY('001') KEYTO(K);", "   READ FILE(KF) INTO(LINE) KEY(K) KEYTO(N);",
			"   REWRITE FILE(KF) FROM(REC) KEY('001');", "   REWRITE FILE(KF) FROM(LINE);", " END KEYS;"));
		String java = Files.readString(dir.resolve("Keys.java"));
		assertTrue(java.contains("kf.write(EPLIConversion.toBytes(rec), EPLIConversion.toBytes(\"001\"));"), java);
		assertTrue(java.contains("kf.rewrite(EPLIConversion.toBytes(rec), EPLIConversion.toBytes(\"001\"));"), java);
		assertTrue(java.contains("kf.locate(new byte[0]);"), java);
		assertTrue(java.contains("line = EPLIConversion.toString(kf.read(EPLIConversion.toBytes(k)));\n        n = (EPLIConversion.toInteger(EPLIConversion.toString(kf.keyto())));"), java);
	}

	/** P->Y is the BASED scalar Y's model laid over P; a based scalar takes the value assigned, not a new Pointer; EXEC JAVA's :P = x; re-points P. */
	@Test
	void basedScalarsThroughLocatorsAndExecJavaPointers() throws Exception {
		assertEquals("", javac(" LOC: PROC OPTIONS(MAIN);", "   DCL (P, Q) POINTER, X FIXED BIN(31), V CHAR(4);",
			"   DCL Y FIXED BIN(31) BASED(Q), C CHAR(4) BASED;", "   P = ADDR(X); Q = ADDR(X);", "   X = P->Y + 1; P->Y = X * 2; Y = 7;",
			"   P = ADDR(V); V = P->C; P->C = 'AB';", "   EXEC JAVA { Object o = Integer.valueOf(5); :P = o; } END EXEC;", "   CALL S(P);",
			" S: PROC(R); DCL R POINTER; R->Y = 5; X = R->Y; END S;", " END LOC;"));
		String java = Files.readString(dir.resolve("Loc.java"));
		assertTrue(java.contains("new Pointer<Integer>(y.model, p).ref()"), java);
		assertTrue(java.contains("y.assign(Integer.valueOf((int)7));"), java);
		assertTrue(java.contains("new Pointer<String>(c.ref(), p).assign(\"AB  \");"), java);
		assertTrue(java.contains("p.assign( o);"), java);
	}

	/** A pointer takes a pointer parameter's value as it takes a local pointer's. */
	@Test
	void pointerAssignedFromAPointerParameter() throws Exception {
		assertEquals("", javac(" MENU: PROC(COMMPTR);", "   DCL COMMPTR POINTER;", "   DCL P POINTER;", "   DCL CA CHAR(5) BASED(P);",
			"   P = COMMPTR;", "   CA = 'HELLO';", " END MENU;"));
		assertTrue(Files.readString(dir.resolve("Menu.java")).contains("p.assign(commptr.refNoNullCheck());"));
	}

	/** Pointers (a parameter's too) compare their targets, a null one without raising NULLPOINTER; NULL needs no parentheses;
	 * a pointer an internal procedure uses is set in place. */
	@Test
	void pointerComparisons() throws Exception {
		assertEquals("", javac(" PCM: PROC OPTIONS(MAIN);", "   DCL (P, Q) POINTER, N FIXED BIN(31);",
			"   P = NULL; Q = ADDR(N);", "   IF P = Q THEN N = 1;", "   IF P ^= NULL() THEN N = 2;", "   IF Q = NULL THEN N = 3;", "   CALL S(P);",
			" S: PROC(R); DCL R POINTER; IF R ^= Q THEN N = 4; END S;", " END PCM;"));
		String java = Files.readString(dir.resolve("Pcm.java"));
		assertTrue(java.contains("if ((p.refNoNullCheck() == q.refNoNullCheck()))"), java);
		assertTrue(java.contains("if ((p.refNoNullCheck() != null))"), java);
		assertTrue(java.contains("if ((r.refNoNullCheck() != q.refNoNullCheck()))"), java);
		assertTrue(java.contains("q.assign(((Pointer<Object>) Builtin.ADDR("), java);
		assertTrue(java.contains("p = new Pointer<Object>();"), java);
	}

	/** A CONTROLLED scalar sets its Stack's top; a structure goes into a structure-array element in place; an array
	 * expression, or one for a member of a structure array, is assigned element by element; subscripts of a multi-dimensional or nested structure array all reach their arrays. */
	@Test
	void arrayStructureAndControlledAssignments() throws Exception {
		assertEquals("", javac(" ASG: PROC OPTIONS(MAIN);", "   DCL CT FIXED BIN(31) CONTROLLED, N FIXED BIN(31);",
			"   DCL 1 T(3), 2 X FIXED BIN(31), 2 Y CHAR(4), 1 U, 2 X FIXED BIN(31), 2 Y CHAR(4);",
			"   DCL M(4) FIXED BIN(31), G(2,3) FLOAT BIN(53), 1 S(2,3), 2 V, 3 X FIXED BIN(31), 1 A(2), 2 B(3), 3 C FIXED BIN(31), D(4) FIXED DEC(7,2);",
			"   ALLOCATE CT; CT = 3; CT = CT * 2; FREE CT;", "   T(1) = U; T.X = T.X + 1;", "   M = M + 1; G = G / 2; M(*) = M(*) * N; M = D;",
			"   S(1,2).V.X = 5; A(1,2).C = S(2,3).V.X; N = A(2,3).B.C;", "   CALL P(M);",
			" P: PROC(E); DCL E(*) FIXED BIN(31); E = E - 1; END P;", " END ASG;"));
		String java = Files.readString(dir.resolve("Asg.java"));
		assertTrue(java.contains("ct.set(ct.size()-1, Integer.valueOf((int)3));"), java);
		assertTrue(java.contains("t.get(Integer.valueOf((int)1)).assign("), java);
		assertTrue(java.contains("for (int _doVar_1_1=g.getLBound(1); _doVar_1_1<=g.getHBound(1); _doVar_1_1++) {"), java);
		assertTrue(java.contains("m.set(Integer.valueOf((int)(m.get(_doVar_1_1).intValue() + (int)1)), _doVar_1_1);"), java);
		assertTrue(java.contains("m.set(Integer.valueOf(d.get(_doVar_1_1).intValue()), _doVar_1_1);"), java);
		assertTrue(java.contains("t.get(_doVar_1_1).x = Integer.valueOf((int)(t.get(_doVar_1_1).x.intValue() + (int)1));"), java);
		assertTrue(java.contains("e.set("), java);
		assertTrue(java.contains("a.get(Integer.valueOf((int)1)).b.get(Integer.valueOf((int)2)).c = "), java);
		assertTrue(java.contains("n = a.get(Integer.valueOf((int)2)).b.get(Integer.valueOf((int)3)).c;"), java);
	}

	/** A bit string assigned to one of another length is cut, or padded with '0'B, on the right: a variable, a constant, a concatenation.
	 * One of the same length is copied, so the two variables don't share one mutable BitN. */
	@Test
	void bitAssignmentsTakeTheTargetLength() throws Exception {
		assertEquals("", javac(" BTX: PROC OPTIONS(MAIN);", "   DCL B8 BIT(8), BV BIT(16), B4 BIT(4), B8B BIT(8);",
			"   B8 = BV; BV = B8; B8 = '1'B; B4 = '101'B; B8 = B4 || B4 || B4; B8 = B8B;", " END BTX;"));
		String java = Files.readString(dir.resolve("Btx.java"));
		assertTrue(java.contains("b8 = EPLIConversion.toBitN(bv, 8);\n        bv = EPLIConversion.toBitN(b8, 16);"), java);
		assertTrue(java.contains("b8 = EPLIConversion.toBitN(Boolean.TRUE, 8);\n        b4 = EPLIConversion.toBitN(\"101\",4);"), java);
		assertTrue(java.contains("b8 = EPLIConversion.toBitN((EPLIConversion.cat("), java);
		assertTrue(java.contains("b8 = EPLIConversion.toBitN(b8b);"), java);
	}

	/** A function that is neither declared nor built in (an array one the runtime lacks too) is reported, not dropped without a word. */
	@Test
	void unknownFunctionIsReported() throws Exception {
		File src = dir.resolve("unk.pli").toFile();
		Files.writeString(src.toPath(), " UNK: PROC;\n   DCL F(3) FIXED BIN(31), X FIXED BIN(31);\n   X = NOSUCH(F);\n END UNK;\n");
		java.io.PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(captured, true));
		try {
			assertEquals(8, EPLICompilerTest.compile(src, dir.toFile()));
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().contains(src.getPath() + " 3: (Col 8) 0317E"), captured.toString());
	}

	/** A transaction main is linked to with its commarea pointer, whether or not a BASED variable overlays it. */
	@Test
	void transactionMainTakesItsCommareaPointer() throws Exception {
		assertEquals(0, EPLICompilerTest.compile(dir, true, " MENU: PROC(COMMPTR) OPTIONS(MAIN);", "   DCL COMMPTR POINTER;",
			"   DCL N FIXED BIN(31);", "   N = 1;", " END MENU;"));
		assertEquals("", EPLICompilerTest.javac(dir));
		assertTrue(EPLICompilerTest.generated(dir).contains("menu((new Pointer<Object>(_dfhcommarea)));"), EPLICompilerTest.generated(dir));
	}

	/** A %LINE directive names the file (without its quotes) and line of its unit's messages, from its own line on
	 * in every pass, and no longer than that unit. */
	@Test
	void lineDirectivesHoldWithinTheirUnit() throws Exception {
		File src = dir.resolve("lin.pli").toFile();
		Files.writeString(src.toPath(), " LIN: PROC;\n   CALL FIRST;\n %LINE(400, 'other.pli');\n   CALL NOSUCH;\n END LIN;\n");
		java.io.PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new java.io.PrintStream(captured, true));
		try {
			EPLICompilerTest.compile(src, dir.toFile());
			// a next unit, begun with StatsReset as EPLICompiler.Compile begins one
			ErrorHandler.StatsReset();
			EPLICompiler.CompUnitPush(dir.resolve("next.txt").toString());
			EPLICompiler.Select(dir.resolve("next.txt").toString());
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().startsWith(src.getPath() + " 2: (Col 4) 0317E"), captured.toString());
		assertTrue(captured.toString().contains("\nother.pli 400: (Col 4) 0317E"), captured.toString());
		assertTrue(captured.toString().contains("\n" + dir.resolve("next.txt") + " 0: (Col 0) 0153E"), captured.toString());
	}

	/** DO ... WHILE tests its condition before the body runs; LEAVE in a loop of several specifications leaves the whole loop. */
	@Test
	void whileIsTestedFirstAndLeaveEndsTheWholeLoop() throws Exception {
		assertEquals("", javac(" LVW: PROC RETURNS(FIXED BIN(31));", "   DCL (I, K) FIXED BIN(31) STATIC INIT(0), F BIT(1) STATIC INIT('0'B);",
			"   DO I = 1 TO 5 WHILE (F); K = K + 1; END;", "   DO I = 1 TO 3, 7 TO 9;", "     IF I = 2 THEN LEAVE;", "     K = K + 10;", "   END;",
			"   RETURN(K);", " END LVW;"));
		assertEquals(10, run("Lvw", "lvw"));
	}

	/** A compound assignment (+=, -=, *=, /=, **=) to a value held in a Pointer (a parameter, a local an internal procedure sets) applies its operator. */
	@Test
	void compoundAssignmentsKeepTheirOperator() throws Exception {
		assertEquals("", javac(" CMQ: PROC OPTIONS(MAIN);", "   DCL N FIXED BIN(31) INIT(2), K FIXED BIN(31) STATIC INIT(2), D FIXED DEC(7,2) INIT(10);",
			"   K **= 3;", "   CALL Q(N);", "   CALL R;", " Q: PROC(M); DCL M FIXED BIN(31); M *= 5; END Q;", " R: PROC; N -= 1; D /= 3; END R;", " END CMQ;"));
		String java = Files.readString(dir.resolve("Cmq.java"));
		assertTrue(java.contains("m.assign(Integer.valueOf((int)(m.ref() * Integer.valueOf((int)5))));"), java);
		assertTrue(java.contains("n.assign(Integer.valueOf((int)(n.ref() - Integer.valueOf((int)1))));"), java);
		assertTrue(java.contains("d.assign(d.ref().divide("), java);
	}

	/** GET LIST sets a BIT array's element; GET SKIP(2) skips two lines. */
	@Test
	void getListIntoABitElementAfterSkippedLines() throws Exception {
		assertEquals("", javac(" GBA: PROC RETURNS(FIXED BIN(31));", "   DCL T(3) BIT(1), (K, N) FIXED BIN(31) STATIC INIT(0);",
			"   GET LIST(T(2), N);", "   GET SKIP(2) LIST(K);", "   IF T(2) THEN K = K + 100;", "   RETURN(K + N * 1000);", " END GBA;"));
		assertEquals(5107, run("Gba", "gba", "1 5\n99\n7\n"));
	}

	/** A hex bit constant ('A5'B4) initialises a BIT variable with its bits. */
	@Test
	void hexBitConstantInitialValue() throws Exception {
		assertEquals("", javac(" HXB: PROC RETURNS(BIT(8));", "   DCL B BIT(8) INIT('A5'B4);", "   RETURN(B);", " END HXB;"));
		assertEquals("'10100101'B", run("Hxb", "hxb").toString());
	}
}
