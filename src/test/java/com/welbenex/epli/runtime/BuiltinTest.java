package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.math.BigDecimal;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.exec.Context;
import com.welbenex.epli.EPLICompilerTest;
import com.welbenex.testutil.ChildJava;

/**
 * Job 2, builtins, called as generated code calls them. These builtins don't load EPLI (Builtin's
 * own static start doesn't either); those that round to a precision (ADD, DIVIDE, ROUND, ...) read
 * EPLI's rounding mode and so stop at the licence check, shown in a child JVM.
 */
class BuiltinTest {

	@Test
	void stringBuiltinsInTheirLongAndShortForms() {
		assertEquals("BCD", Builtin.SUBSTR("ABCDEF", 2, 3));
		assertEquals("DEF", Builtin.SUBSTR("ABCDEF", 4));
		assertEquals(2, Builtin.INDEX("ABCABC", "BC"));
		assertEquals(5, Builtin.INDEX("ABCABC", "BC", 3));
		assertEquals(5, Builtin.INDEXR("ABCABC", "BC"));
		assertEquals(3, Builtin.VERIFY("12A", "0123456789"));
		assertEquals(0, Builtin.VERIFY("123", "0123456789"));
		assertEquals("xyC", Builtin.TRANSLATE("ABC", "xy", "AB"));
		assertEquals("ABABAB", Builtin.REPEAT("AB", 2));
		assertEquals("a b", Builtin.TRIM("  a b  "));
		assertEquals("a b**", Builtin.TRIM("0a b**", "0", ""));
		assertEquals("", Builtin.TRIM("   "));
		assertEquals(5, Builtin.LENGTH("ab   "));
		assertEquals(4.0, Builtin.SQRT(16));
	}

	@Test
	void stringEdgeCases() {
		assertEquals("", Builtin.SUBSTR("ABC", 9, 0));
		assertEquals(0, Builtin.INDEX("", "A"));
		assertEquals(0, Builtin.INDEX("ABC", "X"));
		assertEquals("AXY EF", Builtin.SUBSTR("ABCDEF", 2, 3, "XY"));
		Condition c = assertThrows(Condition.class, () -> Builtin.SUBSTR("ABC", 3, 2));
		assertTrue(c.getMessage().contains("STRINGRANGE"), c.getMessage());
	}

	@Test
	void maxAndMinKeepTheLargerScaleAndTheTargetForm() {
		BigDecimal max = Builtin.MAX(new BigDecimal("1.5"), new BigDecimal("2"));
		assertEquals("2.0", max.toPlainString());
		assertEquals("-1.25", Builtin.MIN(new BigDecimal("-1.25"), new BigDecimal("3")).toPlainString());
		assertEquals(2, Builtin.MIN(3, 2));
		assertEquals(7L, Builtin.MAX(7L, -9L));
		// the first compiler's form: the first argument gives the type and is not compared
		assertEquals(7, Builtin.MAX(0, 5, 7));
		assertEquals(5, Builtin.MIN(9, 5, 7));
	}

	@Test
	void modIsNeverNegativeRemKeepsTheSignTruncGoesTowardZero() {
		assertEquals(2, Builtin.MOD(-7, 3));
		assertEquals(1, Builtin.MOD(7, -3));
		assertEquals(-1, Builtin.REM(-7, 3));
		assertEquals(-2, Builtin.TRUNC(-2.7));
		Condition c = assertThrows(Condition.class, () -> Builtin.MOD(5, 0));
		assertTrue(c.getMessage().contains("ZERODIVIDE"), c.getMessage());
	}

	@Test
	void modOfADecimalKeepsItsFraction() {
		assertEquals(new BigDecimal("0.5"), Builtin.MOD(new BigDecimal("-7.5"), 2));
	}

	@Test
	void modByADecimalDivisorKeepsTheDivisorsFraction() {
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Builtin.MOD(new BigDecimal("7.5"), new BigDecimal("2.5"))));
		assertEquals(new BigDecimal("2.0"), Builtin.MOD(7, new BigDecimal("2.5")));
		assertEquals(new BigDecimal("0.0"), Builtin.MOD(1, new BigDecimal("0.5")));
	}

	/** MOD of a whole number by a decimal, as the PL/I compiler generates it and run: decimal, with the divisor's fraction. */
	@Test
	void modOfAWholeNumberByADecimalKeepsTheFraction(@TempDir Path dir) throws Exception {
		assertEquals(0, EPLICompilerTest.compile(dir, false, " MD: PROC RETURNS(CHAR(20) VAR);", "   DCL (A, B) FIXED DEC(7,2);",
				"   A = MOD(-7,2.5); B = MOD(5,1.5);", "   RETURN(A || ' ' || B);", " END MD;"));
		assertEquals("", EPLICompilerTest.javac(dir));
		try (URLClassLoader l = new URLClassLoader(new URL[] { dir.toUri().toURL() }, getClass().getClassLoader())) {
			Class<?> c = l.loadClass("Md");
			assertEquals("0.50 0.50", c.getMethod("md").invoke(c.getDeclaredConstructor().newInstance()));
		}
	}

	@Test
	void remOfDecimalsKeepsTheirFractionsAndTheSignOfX() {
		assertEquals(new BigDecimal("1.5"), Builtin.REM(new BigDecimal("7.5"), 2));
		assertEquals(new BigDecimal("-1.5"), Builtin.REM(new BigDecimal("-7.5"), 2));
		assertEquals(0, BigDecimal.ZERO.compareTo((BigDecimal) Builtin.REM(new BigDecimal("7.5"), new BigDecimal("2.5"))));
		assertEquals(new BigDecimal("1.25"), Builtin.REM(new BigDecimal("10.25"), 3));
	}

	@Test
	void modAndRemOfAPictureKeepItsFraction() {
		Picture p = Picture.valueOf("99V9", 7.5);
		assertEquals(new BigDecimal("1.5"), ((Picture) Builtin.MOD(p, 2)).bigDecimalValue());
		assertEquals(new BigDecimal("1.5"), ((Picture) Builtin.REM(p, 2)).bigDecimalValue());
		assertEquals(0, BigDecimal.ZERO.compareTo(((Picture) Builtin.MOD(p, new BigDecimal("2.5"))).bigDecimalValue()));
	}

	@Test
	void daysCountFromTheGregorianStartAndGoBack() {
		assertEquals(1, Builtin.DAYS("15821015", "YYYYMMDD", null));
		assertEquals(161211, Builtin.DAYS("20240301", "YYYYMMDD", null));
		assertEquals("20240301", Builtin.DAYSTODATE(161211, "YYYYMMDD", null));
		assertEquals(161211 * 86400.0, Builtin.SECS("20240301", "YYYYMMDD", null));
		assertEquals(8, Builtin.DATETIME("YYYYMMDD").length());
	}

	@Test
	void daysToDateGivesTheSameDayWestOfGreenwich() {
		TimeZone zone = TimeZone.getDefault();
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			assertEquals("20240301", Builtin.DAYSTODATE(161211, "YYYYMMDD", null));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	void systemRunsACommandWithItsRedirections(@TempDir Path dir) throws Exception {
		Path out = dir.resolve("out.txt"), err = dir.resolve("err.txt");
		assertEquals(0, Builtin.SYSTEM("echo one > " + out));
		assertEquals(0, Builtin.SYSTEM("echo two >> " + out));
		assertEquals("one\ntwo\n", Files.readString(out));
		assertTrue(Builtin.SYSTEM("ls /no/such/dir 2> " + err) != 0);
		assertTrue(Files.readString(err).contains("/no/such/dir"));
	}

	@Test
	void hexAndUnspecGiveTheBytes() {
		assertEquals("4142", Builtin.HEX("AB", null));
		assertEquals(16, Builtin.UNSPEC((short) 5).toString().replaceAll("[^01]", "").length());
		// FIXED BIN as ByteBuilder (and HEX) lays it out, most significant byte first
		assertEquals("00000102", Builtin.HEX(258, null));
		assertEquals("'00000000000000000000000100000010'B", Builtin.UNSPEC(258).toString());
	}

	static class Flags extends Group {
		@BIT(16) BitN all = new BitN(16);
		@BIT(4) BitN low = new BitN(4);
	}

	/** UNSPEC of a structure: each BIT field's storage, its leftmost bit the top bit of its first byte. */
	@Test
	void unspecOfAStructureKeepsTheOrderOfItsBits() {
		Flags f = new Flags();
		f.all = new BitN("1100000000000001", 0);
		f.low = new BitN("1000", 0);
		assertEquals("'110000000000000110000000'B", Builtin.UNSPEC(f).toString());
	}

	/** Q = P: a null P gives a null Q where reading through P raises ERROR. */
	@Test
	void pointerAssignmentPassesANullPointerOn() {
		Pointer<Object> p = new Pointer<Object>(), q = new Pointer<Object>();
		assertEquals(Condition.CONDITION.ERROR, assertThrows(Condition.class, p::ref).conditiion());
		assertTrue(q.assign(p.refNoNullCheck()).isNull());
	}

	/** Untyped bytes assigned through a pointer to an integer or a string become its value. */
	@Test
	void refAssignReplacesAnImmutableValue() {
		assertEquals(258, new Pointer<Object>().assign(0).refAssign(new byte[] { 0, 0, 1, 2 }).ref());
		assertEquals("NEW", new Pointer<Object>().assign("OLD").refAssign("NEW".getBytes()).ref());
	}

	@Test
	void callCobolOfAMissingProgramRaisesError() {
		Context context = new Context("PLIMAIN");
		Condition c = assertThrows(Condition.class, () -> Builtin.CALLCOBOL("NOSUCHPGM", context));
		assertTrue(c.getMessage().contains("COBOLEXCEPTION") && c.getMessage().contains("NOSUCHPGM"), c.getMessage());
	}

	/** CALL of an ENTRY OPTIONS(COBOL) from a program whose context names its package: COBOL data items by reference. */
	@Test
	void callCobolPassesCobolDataItems() {
		Context context = new Context("PLIMAIN");
		context.setPackage("com.welbenex.epli.runtime");
		Pointer<Object> count = new Pointer<Object>().assign(41), name = new Pointer<Object>().assign("MAIN    ");
		Builtin.CALLCOBOL("PLICBL", context, count, name, -7L);
		assertEquals("41,MAIN    ,-7;42,CHANGED ", PLICBL.seen);
		// variables passed in their Pointers get the program's changes
		assertEquals(42, count.ref());
		assertEquals("CHANGED ", name.ref());
	}

	/** The builtin calls that com.welbenex.compiler generates, compiled and run by CompilerPLI. */
	@Test
	void secondCompilersBuiltinCallsCompileAndRun(@TempDir Path dir) throws Exception {
		Files.writeString(dir.resolve("bi.pli"), String.join("\n",
				" BI: PROCEDURE OPTIONS(MAIN);",
				"   DCL (COUNT, K) FIXED BIN(31) INIT(0);",
				"   DCL (NAME, T) CHAR(10) VARYING;",
				"   DCL (LENGTH, TRIM, MAX, MIN, INDEX, SUBSTR) BUILTIN;",
				"   NAME = '  ABC  ';",
				"   T = TRIM(NAME);",
				"   COUNT = LENGTH(T);",
				"   K = MAX(COUNT, 7);",
				"   COUNT = MIN(K, 2);",
				"   K = INDEX(T, 'B');",
				"   T = SUBSTR(T, 2);",
				"   EXEC JAVA { System.out.println(\"t=\" + t + \" count=\" + count + \" k=\" + k); } END EXEC;",
				" END BI;", ""));
		ChildJava r = ChildJava.run(dir.toFile(), "com.welbenex.compiler.CompilerPLI", "-out:run", "-out:dir", "out",
				"-classpath", System.getProperty("java.class.path"), "bi.pli");
		assertTrue(r.out.contains("t=BC count=2 k=2"), r.out + r.err);
	}

	/** ADD(1.25, 2.5, 5, 1) in a child JVM. */
	public static class Add {
		public static void main(String[] args) {
			System.out.println(Builtin.ADD(new BigDecimal("1.25"), new BigDecimal("2.5"), 5, 1));
		}
	}

	@Test
	void precisionBuiltinsStopAtTheLicenceCheck() throws Exception {
		ChildJava run = ChildJava.run(new File("."), Add.class.getName());
		assertTrue(run.err.contains("Elastic PL/I Runtime License Check"), run.err);
		assertEquals(16, run.exitCode);
		assertEquals("", run.out);
	}
}
