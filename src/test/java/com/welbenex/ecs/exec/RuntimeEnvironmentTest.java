package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

/** Run-time settings: a configuration file's lines, the lookup order and the names' forms. */
class RuntimeEnvironmentTest {

	@Test
	void configurationLinesThenEnvironmentAndParent() {
		RuntimeEnvironment environment = new RuntimeEnvironment();
		// Four line forms are covered: set with '=', setenv with a space, a ':' separator, and a
		// bare name with no value. setenv keeps the rest of the line, spaces included.
		environment.parseConfigFile(new ByteArrayInputStream(
				("# a comment\n[section]\nset MY-FIRST=one\nsetenv MY_SECOND two words\nMY-THIRD:three\nNOVALUE\n")
						.getBytes(StandardCharsets.ISO_8859_1)));
		// '-', '_' and '.' are the same in a name, and case does not matter
		assertEquals("one", environment.getParameter("my.first"));
		assertEquals("two words", environment.getParameter("MY-SECOND"));
		assertEquals("three", environment.getParameter("my_third"));
		assertNull(environment.getParameter("NOVALUE"));

		// an environment variable (any case) comes before the table; the parent comes last
		environment.setParameter("PATH", "from table");
		// PATH must exist in the test environment. Its trimmed value wins over the table entry.
		assertEquals(System.getenv("PATH").trim(), environment.getParameter("path"));
		// The parent is asked with the name upper-cased and with '-', as the lookup of
		// "from-parent" shows.
		environment.setParent(name -> name.equals("FROM-PARENT") ? "parent" : null);
		assertEquals("parent", environment.getParameter("from-parent"));
	}
}
