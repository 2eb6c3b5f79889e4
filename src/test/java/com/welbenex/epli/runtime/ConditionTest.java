package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.welbenex.epli.runtime.Condition.CONDITION;
import com.welbenex.epli.runtime.Condition.MessagesAndCodes;
import com.welbenex.testutil.ChildJava;

/** Job 6: ON-units, SIGNAL, REVERT, enablement and GO TO out of a block. */
class ConditionTest {

	@Test
	void anOnUnitHandlesASignalUntilItIsReverted() {
		List<Condition> seen = new ArrayList<>();
		OnUnit unit = new OnUnit(CONDITION.USERDEFINED, "MINE") {
			@Override
			public void handler(Condition c) {
				seen.add(c);
			}
		};
		// The unit handles the condition only after onStatement establishes it; signalStatement
		// then raises its condition.
		unit.onStatement(false);
		unit.signalStatement();
		assertEquals(1, seen.size());
		assertEquals(CONDITION.USERDEFINED, seen.get(0).conditiion());
		assertSame(seen.get(0), Condition.LastCondition());
		// the innermost unit wins
		List<Condition> inner = new ArrayList<>();
		// This second unit is established after the first, so it is the innermost and takes the
		// raise.
		OnUnit second = new OnUnit(CONDITION.USERDEFINED) {
			@Override
			public void handler(Condition c) {
				inner.add(c);
			}
		}.onStatement(false);
		// The result 1 shows that an ON-unit handled the condition.
		assertEquals(1, Condition.RaiseCondition(CONDITION.USERDEFINED, MessagesAndCodes.SIGNALED, (Condition) null, "test"));
		assertEquals(1, inner.size());
		// Units are reverted innermost first, which leaves no unit for the condition.
		second.revertStatement();
		unit.revertStatement();
		// REVERT restores the system action: the condition is thrown
		assertEquals(CONDITION.USERDEFINED,
				assertThrows(Condition.class, () -> Condition.RaiseCondition(CONDITION.USERDEFINED)).conditiion());
	}

	/** ON ZERODIVIDE ...; REVERT ZERODIVIDE; then a division by zero takes the system action again. */
	@Test
	void aRevertedZerodivideIsRaisedWithItsSystemAction() {
		OnUnit unit = new OnUnit(CONDITION.ZERODIVIDE) {
			@Override
			public void handler(Condition c) {
			}
		}.onStatement(false);
		unit.revertStatement();
		assertEquals(CONDITION.ZERODIVIDE, assertThrows(Condition.class, () -> EPLIConversion.CheckZeroDivide(0L)).conditiion());
		assertEquals(CONDITION.ZERODIVIDE, assertThrows(Condition.class, () -> Builtin.MOD(1, 0)).conditiion());
	}

	/** ON ZERODIVIDE ...; then MOD(7,Z) and REM(7,Z) with Z = 0: the unit runs and the program goes on. */
	@Test
	void modAndRemByZeroGoOnOnceTheZerodivideUnitReturns() {
		List<Condition> seen = new ArrayList<>();
		OnUnit unit = new OnUnit(CONDITION.ZERODIVIDE) {
			@Override
			public void handler(Condition c) {
				seen.add(c);
			}
		}.onStatement(false);
		try {
			// Each division by zero runs the unit once and then goes on, giving two entries;
			// revert in finally so later tests don't inherit the unit.
			Builtin.MOD(7, 0);
			Builtin.REM(7, 0);
		} finally {
			unit.revertStatement();
		}
		assertEquals(2, seen.size());
	}

	/** A FIXED BIN(p,q) divisor, and a FIXED BIN(31) one passed boxed (the second compiler's), are 1 once the ZERODIVIDE unit returns. */
	@Test
	void aZeroDivisorOfAnyFixedTypeIsOneOnceTheZerodivideUnitReturns() {
		OnUnit unit = new OnUnit(CONDITION.ZERODIVIDE) {
			@Override
			public void handler(Condition c) {
			}
		}.onStatement(false);
		try {
			// A zero divisor comes back as 1 once the unit returns, for a boxed int as well as for
			// a FixedBin with a scale.
			assertEquals(Integer.valueOf(1), EPLIConversion.CheckZeroDivide(Integer.valueOf(0)));
			assertEquals(0, FixedBin.valueOf(1).compareTo(EPLIConversion.CheckZeroDivide(FixedBin.valueOf(0, 31, 2))));
		} finally {
			unit.revertStatement();
		}
	}

	/** BEGIN; ON ZERODIVIDE SYSTEM; ... END; inside an ON ZERODIVIDE block: the system action in it, the enclosing unit after it. */
	@Test
	void onSystemInAnInnerBlockKeepsTheEnclosingUnit() {
		List<Condition> seen = new ArrayList<>();
		OnUnit outer = new OnUnit(CONDITION.ZERODIVIDE) {
			@Override
			public void handler(Condition c) {
				seen.add(c);
			}
		}.onStatement(false);
		try {
			// While the inner system action stands, the zero divide is thrown; after REVERT the
			// outer unit sees only the second one.
			OnUnit system = Condition.OnSystem(CONDITION.ZERODIVIDE, null, null, false);
			assertThrows(Condition.class, () -> EPLIConversion.CheckZeroDivide(0L));
			system.revertStatement();
			EPLIConversion.CheckZeroDivide(0L);
			assertEquals(1, seen.size());
		} finally {
			outer.revertStatement();
		}
	}

	@Test
	void onSourceIsTheTextThatFailedToConvert() {
		List<String> seen = new ArrayList<>();
		OnUnit unit = new OnUnit(CONDITION.CONVERSION) {
			@Override
			public void handler(Condition c) {
				seen.add(Builtin.ONSOURCE());
			}
		}.onStatement(false);
		try {
			// 12Q is not a number, so CONVERSION is raised and ONSOURCE gives the text.
			EPLIConversion.toInteger("12Q");
			// a later CONVERSION whose source is not set shows a blank, not the text of the last one
			Condition.RaiseCondition(CONDITION.CONVERSION, MessagesAndCodes.SIGNALED, (Condition) null, "test");
		} finally {
			unit.revertStatement();
		}
		assertEquals(List.of("12Q", " "), seen);
	}

	@Test
	void anEnabledConditionWithoutAnOnUnitIsThrownWithItsMessage() {
		Condition c = assertThrows(Condition.class, () -> Condition.RaiseCondition(CONDITION.ERROR,
				MessagesAndCodes.WRONGPOINTER, (String) null, "Short", "Long"));
		assertEquals(CONDITION.ERROR, c.conditiion());
		assertTrue(c.getCodeAndMessage().endsWith("POINTER for variable type 'Short' cannot be used on variable type 'Long'"),
				c.getCodeAndMessage());
		// Push saves the enablement before Disable; a disabled condition is not raised and
		// RaiseCondition returns 0.
		Condition.Push(CONDITION.ERROR);
		Condition.Disable(CONDITION.ERROR);
		assertEquals(0, Condition.RaiseCondition(CONDITION.ERROR));
		Condition.Pop(CONDITION.ERROR);
		Condition.Pop(CONDITION.ERROR);
		// Enablement is back as it was for the tests that follow.
		assertTrue(Condition.IsEnabled(CONDITION.ERROR));
	}

	@Test
	void aGotoLeavesBlocksUntilItsLabelIsFound() {
		String reached = null;
		try {
			try {
				throw new Goto("L2");
			} catch (Goto g) {
				// L2 is not L1, so the Goto is rethrown and reached never becomes L1.
				g.rethrowIfNotMe("L1");
				reached = "L1";
			}
		} catch (Goto g) {
			if (g.isTarget("L2")) {
				reached = "L2";
			}
			// This does not throw once isTarget has matched, so the assert below is reached.
			g.rethrowIfNotFound();
		}
		assertEquals("L2", reached);
	}

	/** ON ... SNAP SYSTEM only establishes the unit; the program goes on past it. */
	@Test
	void onSnapSystemLetsTheProgramGoOn() throws Exception {
		// In a child JVM the exit code and the output can be checked.
		ChildJava child = ChildJava.run(new File("."), SnapSystemChild.class.getName());
		assertEquals(0, child.exitCode, child.err);
		assertEquals("went on", child.out.trim());
	}

	public static class SnapSystemChild {
		public static void main(String[] args) {
			// true asks for SNAP; the unit is reverted right after it is established.
			Condition.OnSystem(CONDITION.ZERODIVIDE, null, null, true).revertStatement();
			System.out.println("went on");
		}
	}
}
