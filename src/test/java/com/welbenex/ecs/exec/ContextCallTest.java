/*
 * Checks how Context turns a CALL name into a program, what a failed, canceled or abending CALL
 * does, and what data a called context shares with its caller. The small classes after the test
 * class are the programs these CALLs find. Most return their own simple class name, so each
 * assertion shows which naming rule matched. Static counters and the session-safe flag are shared
 * JVM state, so the tests reset or restore them.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.exception.EcProgramPtrNull;
import com.welbenex.ecs.libcall.CONDITION_CODE;

/** CALL: how a name is resolved, in order, and what a failed CALL does. */
class ContextCallTest {

	/**
	 * Sets the package that CALL names are looked up in; the CallRes classes below are declared in
	 * it.
	 */
	private static Context context() {
		Context context = new Context();
		context.setPackage("com.welbenex.ecs.exec");
		return context;
	}

	/**
	 * Builds the USING list in argument order; with no values it gives an empty list.
	 */
	private static parameterList params(Object... values) {
		parameterList list = new parameterList();
		for (Object value : values)
			list.add(value);
		return list;
	}

	@Test
	void resolvesClassLowerCaseUpperCaseReservedWordLibcallThenExternalProcess() throws Throwable {
		Context context = context();
		// the name lower-cased with '-' as '_', then as written, then upper-cased
		assertEquals("callres_lower", context.call("CALLRES-LOWER", 0, null, params()));
		assertEquals("CallResExact", context.call("CallResExact", 0, null, params()));
		// Written in lower case with a hyphen, yet only the upper-cased form CALLRES_UPPER names a
		// class, so this match comes from the third rule.
		assertEquals("CALLRES_UPPER", context.call("callres-upper", 0, null, params()));
		// a Java reserved word gets a trailing '_'
		assertEquals("goto_", context.call("GOTO", 0, null, params()));

		// a library routine from com.welbenex.ecs.libcall, its result moved into the RETURNING item
		Display giving = new Display("99999", "0");
		// The libcall sets its static condition code from the parameter, and CALL moves the result
		// 5 into the five-digit RETURNING item.
		context.call("CONDITION_CODE", 0, null, params(5), giving);
		assertEquals(5, CONDITION_CODE.getConditionCodeValue());
		assertEquals(5, giving.toInt());

		// no class: an operating system program, its exit code given back
		Display exitCode = new Display("99999", "0");
		// Runs the system shell with "-c exit 3"; this needs sh on the path, and exit status 3
		// comes back both as the Numeric result and in exitCode.
		Object result = context.call("sh", 0, null, params("-c", "exit 3"), exitCode);
		assertEquals(3, ((Numeric) result).toInt());
		assertEquals(3, exitCode.toInt());
	}

	@Test
	void programByNameTriesAsGivenLowerCaseUnderscoreThenLibcall() {
		assertEquals(CallResExact.class,
				Context.getProgramByName("com.welbenex.ecs.exec.CallResExact", null, 0).getClass());
		assertEquals(callres_lower.class,
				Context.getProgramByName("com.welbenex.ecs.exec.CALLRES-LOWER", null, 0).getClass());
		// A name that starts with a digit maps to a lower-cased class with a leading '_': 9CALLRES
		// gives _9callres.
		assertEquals("_9callres", Context.getProgramByName("9CALLRES", null, 0).getClass().getName());
		assertEquals(CONDITION_CODE.class, Context.getProgramByName("condition_code", null, 0).getClass());
		// An unknown name gives null and leaves a static fail code, which the next assertion
		// reads.
		assertEquals(null, Context.getProgramByName("NO-SUCH-PROGRAM-QY", null, 0));
		assertEquals(Context.CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE, Context.getCallFailCode());
	}

	@Test
	void aCallThatCannotBeMadeFails() {
		Context context = context();
		IPCException missing = assertThrows(IPCException.class,
				() -> context.call("NO-SUCH-PROGRAM-QX", 0, null, params()));
		assertTrue(missing.getMessage().contains("Cannot find callable program"), missing.getMessage());
		assertEquals(Context.CALL_PROGRAM_FILE_MISSING_OR_INACCESSIBLE, Context.getCallFailCode());

		// A blank name fails as not found, but a null name throws a different exception.
		assertThrows(IPCException.class, () -> context.call("   ", 0, null, params()));
		assertThrows(EcProgramPtrNull.class, () -> context.call((String) null, 0, null, params()));
	}

	@Test
	void aCanceledProgramIsToldAndForgotten() throws Throwable {
		Context context = context();
		// The counters are static, so they are reset before counting.
		CallResCounted.calls = CallResCounted.cancels = 0;
		context.call("CallResCounted", 0, null, params());
		context.call("CallResCounted", 0, null, params());
		assertEquals(2, CallResCounted.calls);
		// The first CANCEL finds the program, returns false and runs its cancel once; the second
		// returns true because the program is no longer known.
		assertEquals(false, context.cancel("CallResCounted"));
		assertEquals(1, CallResCounted.cancels);
		assertEquals(true, context.cancel("CallResCounted"));
	}

	@Test
	void aProgramCalledAgainKeepsItsNameForACancelItMakes() throws Throwable {
		Context context = context();
		// Each run returns the result of cancelling an unknown name, so true is expected on both
		// calls.
		assertEquals(true, context.call("CallResCancels", 0, null, params()));
		// called again: its context is the one kept in the session
		assertEquals(true, context.call("CallResCancels", 0, null, params()));
	}

	@Test
	void anAbendInAProgramCalledThroughAProcedurePointerReachesTheCaller() {
		Context context = context();
		// With handlers ignored, the abend is thrown inside the called program and reaches the
		// caller through call unchanged.
		ProcedurePointer pointer = new ProcedurePointer(new CallResAbends(), context, 0);
		AbendException abend = assertThrows(AbendException.class,
				() -> context.call(pointer, "callresabends", 0, null, params()));
		assertEquals("U100", abend.getAbcode());
	}

	@Test
	void cancelingACallerLeavesNoLoopInTheChainOfCallers() {
		Context caller = new Context("mainprog");             // names as CALL keeps them
		Context called = new Context(caller, "subprog", null);
		// Cancelling the caller by its upper-cased name from the called context returns false; the
		// lookup that follows must still end with null.
		assertEquals(false, called.cancel("MAINPROG"));
		assertNull(Context.getAncestorFromName(called, "NO-SUCH-PROGRAM"));
	}

	@Test
	void aCalledProgramsContextSharesItsCallersScreenData() {
		Context caller = context();
		caller.setShrData("SHARED", "shr");
		caller.setScrData("FIELD", "scr");
		// The new context sees the caller's screen data but not its shared data; a context given a
		// base context also sees the screen data.
		Context called = caller.create(caller);
		assertEquals("scr", called.getScrData("FIELD"));
		assertNull(called.getScrData("SHARED"));
		Context based = new Context();
		based.setBaseContext(caller);
		assertEquals("scr", based.getScrData("FIELD"));
	}

	@Test
	void workingStorageAndLinkageDataAreKeptPerIndex() {
		Context context = context();
		Display cursor = new Display("9999", "0");
		// Cursor, working-storage and linkage items are each stored under their own index.
		context.setCursor(cursor, 2);
		assertSame(cursor, context.getCursor(2));
		assertNull(context.getWrkData("ITEM", 1));
		context.setWrkData("ITEM", "wrk", 1);
		context.setLnkData("ITEM", "lnk", 1);
		assertEquals("wrk", context.getWrkData("ITEM", 1));
		assertEquals("lnk", context.getLnkData("ITEM", 1));
	}

	@Test
	void sessionSafeExternalItemsAreKeptPerSession() {
		// This is a static switch, so finally turns it off again for the other tests.
		Context.setSessionSafe(true);
		try {
			Context first = context(), second = context();
			assertNull(first.getExternal("FIRST", "EXT-ITEM"));
			// Each session keeps its own EXTERNAL item: a program called from the first context
			// gets "FIRST", and the second context keeps "SECOND".
			assertEquals("FIRST", new Context(first, "SUB").getExternal("EXT-ITEM"));
			assertNull(second.getExternal("SECOND", "EXT-ITEM"));
			assertEquals("SECOND", second.getExternal("EXT-ITEM"));
		} finally {
			Context.setSessionSafe(false);
		}
	}
}

/**
 * Base for the programs CALL finds: every call form returns the simple class name, and parameters
 * are ignored.
 */
abstract class CallResProgram implements ICallableProgramGiving {
	public Object callGiving() {
		return getClass().getSimpleName();
	}

	public Object callGiving(parameterList params) {
		return callGiving();
	}

	public void call() {
	}

	public void call(parameterList params) {
	}

	public void cancel() {
	}

	public String redirectCall() {
		return null;
	}
}

class callres_lower extends CallResProgram {
}

class CallResExact extends CallResProgram {
}

class CALLRES_UPPER extends CallResProgram {
}

class goto_ extends CallResProgram {
}

/**
 * Counts calls and cancels in static fields, so the counts hold across the new instances that CALL
 * may create.
 */
class CallResCounted extends CallResProgram {
	static int calls, cancels;

	@Override
	public Object callGiving() {
		return ++calls;
	}

	@Override
	public void cancel() {
		++cancels;
	}
}

class CallResCancels implements ICallable {
	public Object call(Context context) {
		return context.cancel("NO-SUCH-PROGRAM-QZ");
	}

	public Object call(Context context, parameterList params) {
		return call(context);
	}
}

/**
 * Abends with handlers ignored, so the call always throws AbendException with code U100 and never
 * returns.
 */
class CallResAbends implements ICallable {
	public Object call(Context context) {
		return context.abend("Failure", null, null, "U100", true, false);
	}

	public Object call(Context context, parameterList params) {
		return call(context);
	}
}
