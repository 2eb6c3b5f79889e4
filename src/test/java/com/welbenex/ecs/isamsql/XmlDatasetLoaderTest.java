/*
 * Writes small XML record layouts into a temporary directory and checks what XmlDatasetLoader
 * builds from them. Its main, run in a child JVM from that directory, must print both table names.
 * XmlToTable must give each table's columns ordered by offset, leaving out columns that sit in a
 * group redefining another. The second test reads a date column's value out of a raw record
 * through snagValue.
 */
package com.welbenex.ecs.isamsql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.testutil.ChildJava;

/** Job 4: XmlDatasetLoader reads the record layout ./itable.xml into the columns of each table. */
class XmlDatasetLoaderTest {
	@TempDir
	File dir;

	@Test
	void mainPrintsTheTablesAndColumnsComeInRecordOrder() throws Exception {
		File layout = new File(dir, "itable.xml");
		Files.writeString(layout.toPath(), "<?xml version=\"1.0\"?>\n<dataset>\n"
				+ " <group name=\"cust-rec\">\n"
				+ "  <column table=\"customer\" name=\"cust_name\" offset=\"6\" length=\"20\" sqltype=\"A\"/>\n"
				+ "  <column table=\"customer\" name=\"cust_id\" offset=\"0\" length=\"6\" sqltype=\"A\"/>\n"
				+ "  <group name=\"old\" redefines=\"cust_name\">\n"
				+ "   <column table=\"customer\" name=\"old_name\" offset=\"6\" length=\"10\" sqltype=\"A\"/>\n"
				+ "  </group>\n"
				+ " </group>\n"
				+ " <column table=\"orders\" name=\"ord_no\" offset=\"0\" length=\"8\" sqltype=\"A\"/>\n</dataset>\n");
		// The child's working directory is dir, where the layout was just written under the name
		// itable.xml.
		ChildJava run = ChildJava.run(dir, "com.welbenex.ecs.isamsql.XmlDatasetLoader");
		// The child's stdout and stderr form the failure message, so a crash in the child shows up
		// in the report.
		assertTrue(run.out.contains("customer") && run.out.contains("orders"), run.out + run.err);

		Vector<SqlColumn> columns = XmlDatasetLoader.XmlToTable(layout.getPath()).get("customer");
		// old_name sits in a group that redefines cust_name, so only cust_id and cust_name are
		// counted.
		assertEquals(2, columns.size(), "a redefinition is left out");
		// cust_id was written second but has offset 0, so it comes first.
		assertEquals("cust_id", columns.get(0).getName());
		assertEquals(6, columns.get(1).getOffset());
		// Index 1 is cust_name with its declared length of 20, not old_name's 10 at the same
		// offset.
		assertEquals(20, columns.get(1).getLength());
	}

	@Test
	void aDateColumnGivesTheDateOfItsDigits() throws Exception {
		File layout = new File(dir, "dates.xml");
		Files.writeString(layout.toPath(), "<?xml version=\"1.0\"?>\n<dataset>\n"
				+ " <column table=\"orders\" name=\"ord_no\" offset=\"0\" length=\"4\" sqltype=\"A\"/>\n"
				+ " <column table=\"orders\" name=\"ord_date\" offset=\"4\" length=\"8\" sqltype=\"D\"/>\n</dataset>\n");
		SqlColumn date = XmlDatasetLoader.XmlToTable(layout.getPath()).get("orders").get(1);
		// With a base of 0 and the column's offset 4, the eight bytes read are 20240315; the
		// leading 0001 belongs to ord_no.
		assertEquals("2024-03-15", date.snagValue("000120240315".getBytes(), 0).toString());
	}
}
