package com.welbenex.epli.pli;

import static org.junit.jupiter.api.Assertions.*;

import com.welbenex.epli.EPLICompilerTest;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The generator's conversion, CONTROLLED and AREA templates: PL/I behind the licence check, then javac. */
class ConversionGenerationTest {

	@TempDir
	Path dir;

	/** Compiles the PL/I lines as EPLICompilerTest does (the calls Compile makes after the check), then javac's the result; answers the Java. */
	String java(String... lines) throws Exception {
		// A zero return code from compile and an empty javac diagnostic string are both required;
		// the generated Java is the failure message.
		assertEquals(0, EPLICompilerTest.compile(dir, false, lines));
		String java = EPLICompilerTest.generated(dir);
		assertEquals("", EPLICompilerTest.javac(dir), java);
		return java;
	}

	/** A bit string converts to numbers as an unsigned binary integer, to BIT(1) as its leftmost bit; text converts to bits by its value. */
	@Test
	void bitStrings() throws Exception {
		// Most of these assignments are checked only by javac accepting the generated code.
		String java = java(" BTS: PROC OPTIONS(MAIN);",
			"   DCL B7 FIXED BIN(7), B15 FIXED BIN(15), B31 FIXED BIN(31), B63 FIXED BIN(63), BQ FIXED BIN(31,4);",
			"   DCL D FIXED DEC(9,2), F FLOAT BIN(53), FS FLOAT DEC(6), B1 BIT(1), B8 BIT(8), BV BIT(16) VAR, C CHAR(8), CV CHAR(8) VAR;",
			"   B7 = B8; B15 = B8; B31 = BV; B63 = B8; BQ = B8; D = BV; F = B8; FS = B8; B1 = B8;",
			"   B8 = C; BV = CV;", " END BTS;");
		assertTrue(java.contains("b1 = EPLIConversion.toBoolean(b8);"), java);
		// The second argument is the declared length for BIT(8). The VARYING target's conversion
		// gets 0 even though BV is declared BIT(16).
		assertTrue(java.contains("EPLIConversion.toBitN(c, 8)") && java.contains("EPLIConversion.toBitN(cv, 0)"), java);
	}

	/** BIT(1) to FIXED BIN(7), text to FIXED BIN(p,q), COMPLEX to the other arithmetic types, BIT(1) and PICTURE, numbers to bits, bits to PICTURE and COMPLEX. */
	@Test
	void otherConversions() throws Exception {
		String java = java(" CNV: PROC OPTIONS(MAIN);",
			"   DCL B7 FIXED BIN(7), B15 FIXED BIN(15), B31 FIXED BIN(31), B63 FIXED BIN(63), BQ FIXED BIN(31,4), FS FLOAT DEC(6);",
			"   DCL P PIC '9999V99', B1 BIT(1), B8 BIT(8), C CHAR(12), CX COMPLEX FLOAT BIN(53), D FIXED DEC(9,2);",
			"   B7 = B1; BQ = C; BQ = B1; D = B7; B8 = B31; B8 = FS; P = B8; CX = B1;", "   B7 = CX; B15 = CX; B31 = CX; B63 = CX; FS = CX; B1 = CX; P = CX;", " END CNV;");
		assertTrue(java.contains("b1 = (EPLIConversion.toBoolean(cx));"), java);
	}

	/** FIXED BIN(p,q) to FIXED BIN(n) held as a BigInteger takes its integer value; a bit constant to CHARACTER is a Java string. */
	@Test
	void scaledBinaryToBigIntegerAndBitConstantToCharacter() throws Exception {
		String java = java(" SBI: PROC OPTIONS(MAIN);", "   DCL F FIXED BIN(31,3), G FIXED BIN(100), C CHAR(4);", "   G = F; C = '1'B;", " END SBI;");
		// F is FIXED BIN(31,3); longValue keeps only the integer part before it becomes a
		// BigInteger.
		assertTrue(java.contains("g = (java.math.BigInteger.valueOf(f.longValue()));"), java);
	}

	/** CONTROLLED scalars and arrays: their stacks, ALLOCATE with bounds, ALLOCATION and FREE. */
	@Test
	void controlledVariables() throws Exception {
		String java = java(" CTL: PROC OPTIONS(MAIN);",
			"   DCL CA(*) FIXED BIN(31) CONTROLLED, CB(5,2) CHAR(3) CONTROLLED, CT FIXED BIN(31) CONTROLLED, N FIXED BIN(31);",
			"   DCL 1 CS(*) CONTROLLED, 2 A FIXED BIN(31);",
			"   ALLOCATE CA(N); ALLOCATE CB; ALLOCATE CB(N, 3); ALLOCATE CS(3); ALLOCATE CT;",
			"   CA(1) = 2; CS(1).A = 1; N = ALLOCATION(CT) + ALLOCATION(CB);", "   FREE CA; FREE CB; FREE CS; FREE CT;", " END CTL;");
		assertTrue(java.contains("java.util.Stack<Integer> ct = "), java);
		// CA(*) takes its bound at ALLOCATE, with N converted to an integer before it sizes the
		// new array.
		assertTrue(java.contains("ca.push(new Array<Integer>(EPLIConversion.toInteger(n), "), java);
	}

	/** An AREA keeps its size and an OFFSET its area. */
	@Test
	void areasAndOffsets() throws Exception {
		String java = java(" ARE: PROC OPTIONS(MAIN);", "   DCL A AREA(2000), A2 AREA, O OFFSET(A), O2 OFFSET;", " END ARE;");
		// A2 without a size and O2 without an area are checked only by javac.
		assertTrue(java.contains("new Area(2000)") && java.contains("new Offset<Object>(null, a)"), java);
	}
}
