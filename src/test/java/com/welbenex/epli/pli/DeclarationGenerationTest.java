package com.welbenex.epli.pli;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.epli.EPLICompilerTest;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generator's labelled DO groups, DEFINED and LIKE declarations, procedure arguments and main starts: PL/I behind the licence check, then javac. */
class DeclarationGenerationTest {

	@TempDir
	Path dir;

	/**
	 * JUnit builds a new instance for each test method, so only transactionMainGetsTheCommarea
	 * compiles in transaction mode.
	 */
	boolean transaction = false;

	/** Compiles the PL/I lines as EPLICompilerTest does (the calls Compile makes after the check), then javac's the result; answers the Java. */
	String java(String... lines) throws Exception {
		assertEquals(0, EPLICompilerTest.compile(dir, transaction, lines));
		String java = EPLICompilerTest.generated(dir);
		assertEquals("", EPLICompilerTest.javac(dir), java);
		return java;
	}

	/** LEAVE label breaks out of the labelled DO group (also one that is an IF's THEN); END label closes it, and what follows a group left by LEAVE is reachable.
	 * ITERATE label of an outer loop ends that loop's body, so its step and UNTIL test still run; so does an unlabelled ITERATE for the innermost loop. */
	@Test
	void leaveLabelledDo() throws Exception {
		String java = java(" LVE: PROC OPTIONS(MAIN);", "   DCL (I, J) FIXED BIN(31);",
			"   OUTER: DO I = 1 TO 10;", "     DO J = 1 TO 10; IF J = 3 THEN ITERATE OUTER; IF J = 5 THEN LEAVE OUTER; END;", "   END OUTER;",
			"   L2: DO; LEAVE L2; END;", "   IF I > 3 THEN L3: DO; I = 1; LEAVE L3; END;",
			"   LEAVE_IT: DO J = 1 TO 3; IF J = 2 THEN ITERATE; LEAVE LEAVE_IT; END;",
			"   W: DO I = 1 TO 9 BY 2 UNTIL(J > 4); J = J + 1; IF J = 3 THEN ITERATE W; END W;",
			"   DO I = 1 TO 9 UNTIL(J > 7); J = J + 1; IF J = 3 THEN ITERATE; END;", " END LVE;");
		assertTrue(java.contains("break outer;") && java.contains("outer:"), java);
		assertTrue(java.contains("_iterate_outer: {") && java.contains("break _iterate_outer;"), java);
		// break _iterate_w leaves only the body block, so the UNTIL test after it still runs on
		// that pass.
		assertTrue(java.contains("break _iterate_w;\n                    }\n                }\n                if ((j.compareTo("), java);
		// The label LEAVE_IT is camel-cased to leaveIt in both the loop label and its iterate
		// block.
		assertTrue(java.contains("break _iterate_leaveIt;") && java.contains("break leaveIt;"), java);
		// An unlabelled loop's iterate block carries a generated number, so a regex matches it.
		// (?s) lets .* span lines.
		assertTrue(java.matches("(?s).*break _iterate_\\d+;\\s*}\\s*}\\s*if \\(\\(j\\.compareTo\\(Integer\\.valueOf\\(\\(int\\)7\\)\\).*"), java);
		assertTrue(java.contains("if ((i.compareTo("), java);
	}

	/** A DEFINED scalar overlays its base (held in a Pointer) at its POSITION; LIKE gives a structure the liked one's class and members. */
	@Test
	void definedAndLike() throws Exception {
		String java = java(" DFN: PROC OPTIONS(MAIN);", "   DCL Y CHAR(8) INIT('ABCDEFGH'), C CHAR(8);",
			"   DCL X CHAR(4) DEF Y;", "   DCL Z CHAR(2) DEF Y POS(3);", "   X = 'WXYZ'; Z = 'QQ'; C = Z || X; Y = 'AA';",
			"   DCL 1 A, 2 N FIXED BIN(31), 2 S CHAR(4);", "   DCL B LIKE A;", "   B.N = 3; B.S = A.S; B = A;", " END DFN;");
		assertTrue(java.contains("Pointer<String> y = new Pointer<String>(\"ABCDEFGH\")"), java);
		// POS(3) is one-based and becomes offset 2. Two blanks are Z's CHAR(2) initial value.
		assertTrue(java.contains("Pointer<String> z = new Pointer<String>(\"  \",y,2)"), java);
		assertTrue(java.contains("A b = new A();") && java.contains("b.n = "), java);
	}

	/** A BASED array overlays its declared pointer, as BASED structures and scalars do, and an element set is written back to the storage;
	 * ALLOCATE without SET sets the declared pointer, as SET does; a DEFINED array overlays its base the same way. */
	@Test
	void basedArrayAndAllocate() throws Exception {
		String java = java(" BA: PROC OPTIONS(MAIN);", "   DCL P POINTER, X FIXED BIN(31);", "   DCL Z(3) FIXED BIN(31) BASED(P);",
			"   DCL 1 S BASED(P), 2 N FIXED BIN(31);", "   ALLOCATE Z; Z(2) = 5; X = Z(1);", "   ALLOCATE S; N = 3;",
			"   DCL Y CHAR(8), C CHAR(2), W(4) CHAR(2) DEF Y;", "   W(X) = 'AB'; C = W(3);",
			"   DCL 1 T(2) BASED(P), 2 K FIXED BIN(31), 2 D CHAR(4);", "   T(2).K = 5; X = T(1).K; T(X).D = 'AB';", " END BA;");
		assertTrue(java.contains("Pointer<Array<T>> t = new Pointer<Array<T>>( new Array<T>(2, Ba.class, this, new T(), \"T\"),p);") && java.contains("x = t.ref().get(Integer.valueOf((int)1)).k;"), java);
		// Each T element takes 8 bytes, 4 for K and 4 for D. For T(2).K the offset is 0 + (2 - 1)
		// * 8 = 8, with length 4.
		assertTrue(java.contains("t.assign((0 + (((Number)(Integer.valueOf((int)2))).intValue() - 1) * 8), 4, Integer.valueOf((int)5));"), java);
		// D sits 4 bytes into its element, and 'AB' is padded to D's 4 characters.
		assertTrue(java.contains("t.assign((4 + (((Number)(((Integer)EPLIConversion.Precision(x,15,0)))).intValue() - 1) * 8), 4, \"AB  \");"), java);
		assertTrue(java.contains("Pointer<Array<String>> w = new Pointer<Array<String>>( new Array<String>(4, Ba.class, this, \"  \", \"W\"),y);"), java);
		assertTrue(java.contains("w.assign(w.ref().set(\"AB\",") && java.contains("c = w.ref().get(Integer.valueOf((int)3));"), java);
		assertTrue(java.contains("Pointer<Array<Integer>> z = new Pointer<Array<Integer>>( new Array<Integer>(3, Ba.class, this, Integer.valueOf((int)0), \"Z\"),p);"), java);
		assertTrue(java.contains("p.assign(new Array<Integer>(3,") && java.contains("p.assign(new S());"), java);
		assertTrue(java.contains("z.assign(z.ref().set(Integer.valueOf((int)5),Integer.valueOf((int)2)));") && java.contains("x = z.ref().get(Integer.valueOf((int)1));"), java);
	}

	/** Dummy arguments: a variable of another type and a constant convert to the parameter's type in a new Pointer; RETURN converts A+B to the RETURNS type. */
	@Test
	void dummyArguments() throws Exception {
		String java = java(" RTN: PROC OPTIONS(MAIN);", "   DCL I FIXED BIN(31), D FIXED DEC(7,2), E FIXED DEC(5);",
			"   D = ADDD(D, E);", "   CALL SUBD(I, '1010'B);", "   CALL SUBD(D + 1, '1'B);",
			" ADDD: PROC(A, B) RETURNS(FIXED DEC(7,2));", "   DCL A FIXED DEC(7,2), B FIXED DEC(5);", "   RETURN(A + B);", " END ADDD;",
			" SUBD: PROC(Y, Z);", "   DCL Y FIXED DEC(7,2), Z BIT(8);", " END SUBD;", " END RTN;");
		// I FIXED BIN(31) becomes FIXED DEC(7,2) by setScale(2, DOWN); SUBD receives the converted
		// copy in a new Pointer, not I.
		assertTrue(java.contains("(new Pointer<java.math.BigDecimal>((new java.math.BigDecimal(i.longValue())).setScale(2, java.math.RoundingMode.DOWN)))"), java);
		assertTrue(java.contains("(new Pointer<BitN>(EPLIConversion.toBitN("), java);
	}

	/** Complex constants: a decimal or float real part with an imaginary one. */
	@Test
	void complexConstants() throws Exception {
		String java = java(" CPX: PROC OPTIONS(MAIN);", "   DCL CX COMPLEX FLOAT BIN(53);",
			"   CX = 1+2I; CX = 1.5 - 2.5I; CX = 2.5E0 + 1I;", " END CPX;");
		assertTrue(java.contains("(Complex.valueOf((double)1.5).subtract(Complex.valueOf(\"2.5I\")))"), java);
	}

	/** A transaction-mode main procedure with a pointer parameter is linked with the commarea in that pointer. */
	@Test
	void transactionMainGetsTheCommarea() throws Exception {
		transaction = true;
		String java = java(" TRX: PROC(CAP) OPTIONS(MAIN);", "   DCL CAP POINTER;", "   DCL 1 COMM BASED(CAP), 2 F CHAR(4);", "   F = 'ABCD';", " END TRX;");
		// The main procedure's pointer parameter is bound to _dfhcommarea.
		assertTrue(java.contains("trx((new Pointer<Object>(_dfhcommarea)));"), java);
	}

	/** KEYTO into an array element (its subscript an element too) sets the element, the key padded to the element's length. */
	@Test
	void keyToArrayElement() throws Exception {
		String java = java(" KTO: PROC OPTIONS(MAIN);", "   DCL KF FILE RECORD KEYED SEQUENTIAL INPUT;",
			"   DCL K(5) CHAR(8), R CHAR(80), N(2) FIXED BIN(31);", "   READ FILE(KF) INTO(R) KEYTO(K(N(1)));", " END KTO;");
		// The key from keyto() is padded to 8, the length of K's CHAR(8) elements.
		assertTrue(java.contains("k.set(EPLIConversion.toFixedChar(EPLIConversion.toString(kf.keyto()),8), "), java);
	}
}
