package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import org.junit.jupiter.api.Test;

/** ABEND and condition handlers of a context, and the unwind to a handler of a caller. */
class ContextAbendTest {

	@Test
	void abendGoesToTheRegisteredHandlerOrThrows() {
		Context context = new Context();

		// ignoring handlers: the abend is thrown with its code
		AbendException thrown = assertThrows(AbendException.class,
				() -> context.abend("Failure", "details", null, "U123", true, false));
		assertEquals("U123", thrown.getAbcode());
		assertFalse(thrown.hasDump());

		// a paragraph of this program: its number comes back to go to
		context.registerHandlerAbend(17);
		assertEquals(17, context.abend("Failure", null, null, "U001", false, true));

		// a program name: the name comes back, once
		context.registerHandlerAbend("RECOVER");
		assertEquals("RECOVER", context.abend("Failure", null, null, "U001", false, true));

		// a paragraph of another context: it is run here
		int[] ran = new int[1];
		Context caller = new Context();
		context.registerHandlerAbend(new ProcedurePointer((Runnable) () -> ++ran[0], caller, 3));
		assertEquals(0, context.abend("Failure", null, null, "U001", false, true));
		assertEquals(1, ran[0]);
	}

	@Test
	void aConditionHandledInACallerUnwindsToIt() {
		int[] ran = new int[1];
		Context caller = new Context();
		Runnable callerProgram = () -> ++ran[0];
		ProcedurePointer handler = new ProcedurePointer(callerProgram, caller, 9);

		Context called = new Context(caller, "SUB");
		called.registerHandler("SIZE-ERROR", handler);
		UnwindException unwind = assertThrows(UnwindException.class,
				() -> called.handleException("SIZE-ERROR", false, "U002"));
		// the called program passes it on; the caller runs its handler
		assertSame(unwind, assertThrows(UnwindException.class, () -> unwind.unwind(called, new Object())));
		unwind.unwind(caller, callerProgram);
		assertEquals(1, ran[0]);

		// a handler of the same context: its paragraph number; none registered: an abend
		called.registerHandler("OVERFLOW", 4);
		assertEquals(4, called.handleException("OVERFLOW", false, "U003"));
		assertThrows(AbendException.class, () -> called.handleException("OTHER", false, "U004"));
		assertEquals(0, called.handleException("OTHER", true, "U004"));
	}

	@Test
	void aThrownExceptionWithAMessageFindsTheHandlerOfItsClass() {
		Context context = new Context();
		context.registerHandler(IllegalStateException.class, 6);
		assertEquals(6, context.handleException(new IllegalStateException("bad state"), false, "U005"));
	}
}
