package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** CALL of a name that is no Java class: a C function of a loaded library, else a program of the system. */
class NativeCallTest {

	private static parameterList params(Object... values) {
		parameterList list = new parameterList();
		for (Object value : values)
			list.add(value);
		return list;
	}

	@Test
	void callRunsACFunctionOfALoadedLibrary() throws Throwable {
		Path dir = Files.createTempDirectory("nativecall");
		Path source = Files.writeString(dir.resolve("hosttest.c"), "long add3(long a, long b, long c) { return a + b + c; }\n");
		String library = dir.resolve("libhosttest.so").toString();
		// Needs gcc on the path; the library is built fresh on each run.
		assertEquals(0, new ProcessBuilder("gcc", "-shared", "-fPIC", "-o", library, source.toString()).inheritIO().start().waitFor());

		Context context = new Context();
		// a CALL of the library loads it, as DLL-LINK does; then its functions are called by name
		context.call(library, 0, null, params());
		Display giving = new Display("99999", "0");
		// 40 + 1 + 1 = 42 is stored in the GIVING item.
		context.call("add3", 0, null, params(new Display("9(4)", "40"), 1, 1), giving);
		assertEquals(42, giving.toInt());

		// a name that is no function still runs the program of that name
		assertEquals(3, ((Numeric) context.call("sh", 0, null, params("-c", "exit 3"))).toInt());
		// neither a function nor a program
		IPCException missing = assertThrows(IPCException.class,
				() -> context.call("no_such_function_qz", 0, null, params()));
		assertTrue(missing.getMessage().contains("Cannot find callable program"), missing.getMessage());
		// a parameter that is no number is not passed
		assertThrows(NumberFormatException.class, () -> new NativeCall("add3").callGiving(params("forty", 1, 1)));
	}
}
