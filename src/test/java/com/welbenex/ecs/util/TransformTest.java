/*
 * Builds datasets through DCB and COBOLFile in a temporary folder and checks what comes back. One
 * test runs Transform in a child JVM with a profile file plus command-line overrides, then reads
 * the results back as an indexed file and as a PostgreSQL table. The other tests cover DCB alone:
 * the .dcb file that all datasets in a folder share, its lock, expiry dates, finding a dataset by
 * path, keeping the protocol, and a save that fails.
 */
package com.welbenex.ecs.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ecs.isamsql.COBOLFile;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.testutil.ChildJava;
import com.welbenex.testutil.PostgreSQL;

/** Job 3: Transform converts an indexed file described by its .dcb into another indexed file and into PostgreSQL. */
class TransformTest {
	/**
	 * JUnit gives each test a fresh folder, so every test starts with no .dcb file.
	 */
	@TempDir
	File dir;

	/**
	 * Reads until read() returns null and trims each record, so any blank padding does not affect
	 * the comparison. The list keeps the order the file returns.
	 */
	private static List<String> readAll(COBOLFile f) {
		List<String> records = new ArrayList<>();
		assertTrue(f.open(COBOLFile.Mode.READ));
		byte[] b;
		while ((b = f.read()) != null)
			records.add(new String(b).trim());
		f.close();
		return records;
	}

	@Test
	void convertsAnIndexedFileToAnIndexedFileAndToAnSqlTable() throws Exception {
		String in = new File(dir, "CUST").getPath();
		// A DCB made with true holds the folder's .dcb lock until unlockDCB(), as the test further
		// down shows. It is released here before the file is opened through a second DCB.
		DCB dcb = new DCB("CUST", in, true);
		dcb.setOrientation("INDEXED");
		dcb.setRecordFormat("F");
		// Primary key at offset 0, length 6: the six-digit number at the front of each record.
		dcb.setKeyOffset(new Integer[] { 0 });
		dcb.setKeyLength(new Integer[] { 6 });
		dcb.setRecordMaximum(20);
		dcb.setRecordMinimum(20);
		dcb.saveDCB();
		dcb.unlockDCB();
		COBOLFile f = new COBOLFile(new DCB("CUST", in, false));
		assertTrue(f.open(COBOLFile.Mode.WRITE));
		// Written out of key order (3, 1, 2), while the expected list is in key order (1, 2, 3).
		// Reads therefore follow the key, not the order of writing.
		for (String r : new String[] { "000003CAROL  PARIS", "000001ALICE  OSLO", "000002BOB    ROME" })
			assertTrue(f.write(r.getBytes()));
		f.close();

		// The profile has one KEY:VALUE per line. Its key offset [0] and length [6] match the
		// input DCB.
		String profile = "INFILE-DSNPATH:" + in + "\nOUTFILE-ORIENT:INDEXED\nOUTFILE-FORMAT:F\n"
				+ "OUTFILE-PRIMARY-OFFSETS:[0]\nOUTFILE-PRIMARY-LENGTHS:[6]\nOUTFILE-REC-MAXIMUM:20\nOUTFILE-CHARSET:ISO-8859-1\n";
		Files.writeString(new File(dir, "x.prof").toPath(), profile);
		List<String> expected = List.of("000001ALICE  OSLO", "000002BOB    ROME", "000003CAROL  PARIS");

		String out = new File(dir, "CUSTOUT").getPath();
		// Settings on the command line come before the profile's file name. Protocol EC writes an
		// indexed file.
		ChildJava toFile = ChildJava.run(dir, "com.welbenex.ecs.util.Transform", "OUTFILE-DSNPATH:" + out,
				"OUTFILE-PROTOCOL:EC", "x.prof");
		assertTrue(toFile.out.contains("Records written:3"), toFile.out + toFile.err);
		assertEquals(expected, readAll(new COBOLFile(new DCB("CUSTOUT", out, false))));

		String one = new File(dir, "CUSTONE").getPath();
		// CONVERTRANGE:2-2 gives BOB, which is key 000002. That is the second record in key order;
		// in write order the second was ALICE.
		ChildJava range = ChildJava.run(dir, "com.welbenex.ecs.util.Transform", "OUTFILE-DSNPATH:" + one,
				"OUTFILE-PROTOCOL:EC", "CONVERTRANGE:2-2", "x.prof");
		assertEquals(List.of("000002BOB    ROME"), readAll(new COBOLFile(new DCB("CUSTONE", one, false))), range.out + range.err);

		String sql = new File(dir, "CUSTSQL").getPath();
		// Protocol VDB writes a table. SQLCONN-ATTRIBS is a comma-separated list: P001, user,
		// password, URL and driver.
		ChildJava toSql = ChildJava.run(dir, "com.welbenex.ecs.util.Transform", "OUTFILE-DSNPATH:" + sql,
				"OUTFILE-PROTOCOL:VDB", "SQLCONN-ATTRIBS:P001," + PostgreSQL.USER + "," + PostgreSQL.PASSWORD + ","
						+ PostgreSQL.URL + "," + PostgreSQL.DRIVER, "x.prof");
		assertTrue(toSql.out.contains("Records written:3"), toSql.out + toSql.err);
		try (Connection c = PostgreSQL.connect()) {
			COBOLFile table = new COBOLFile(new DCB("CUSTSQL", sql, false));
			// The table is read back through COBOLFile under the same dataset name, using this
			// connection.
			table.setConnection(c);
			assertEquals(expected, readAll(table));
			try (Statement s = c.createStatement()) {
				// The table is named after the dataset in lower case. Dropping it lets a rerun
				// start clean.
				s.execute("DROP TABLE custsql");
			}
		}
	}

	@Test
	void aDcbLoadedWhileAnotherInItsFolderHoldsTheLockKeepsTheOtherEntries() throws Exception {
		for (String name : new String[] { "CUSTA", "CUSTB" }) {
			DCB dcb = new DCB(name, new File(dir, name).getPath(), true);
			dcb.setLrecl(20);
			dcb.saveDCB();
		}
		// first holds the folder lock while second is built. second saves only after first
		// unlocks, and the stored file must still hold CUSTA and CUSTB next to the new CUSTC.
		DCB first = new DCB("CUSTA", new File(dir, "CUSTA").getPath(), true);
		DCB second = new DCB("CUSTC", new File(dir, "CUSTC").getPath(), true);
		second.setLrecl(30);
		first.unlockDCB();
		second.saveDCB();
		String stored = Files.readString(new File(dir, ".dcb").toPath());
		assertTrue(stored.contains("CUSTA-lrecl=20") && stored.contains("CUSTB-lrecl=20") && stored.contains("CUSTC-lrecl=30"), stored);
	}

	@Test
	void aKeyedDcbThatALimitMadeAGdgStillPrintsItsSummary() {
		DCB dcb = new DCB();
		dcb.setKeyOffset(new Integer[] { 0 });
		dcb.setKeyLength(new Integer[] { 6 });
		// With keys set, setLimit is what makes this DCB a GDG; the summary's second field must
		// still be ten blanks.
		dcb.setLimit(5);
		assertEquals("          ", dcb.toStringArray()[1]);
		dcb.setOrientation(DCB.Orientation.NUMBERED);
		dcb.setLimit(6);
		assertEquals("          ", dcb.toStringArray()[1]);
	}

	@Test
	void expiryDatesKeepTheirDayAndHourAndOnlyPastOnesExpire() throws Exception {
		DCB old = new DCB("OLD", new File(dir, "OLD").getPath(), true);
		// Year 2020, day 100. In a leap year January (31), February (29) and March (31) make 91
		// days, so day 100 is 9 April.
		old.setExpdt("EXPDT=2020100");
		assertEquals("2020-04-09 00:00:00", old.getExpdt());
		// a stored date-time, as a reloaded DCB reads it back
		old.setExpdt("2020-04-09 12:30:00");
		assertEquals("2020-04-09 12:30:00", old.getExpdt());
		old.saveDCB();
		old.unlockDCB();
		DCB kept = new DCB("KEPT", new File(dir, "KEPT").getPath(), true);
		// A retention of one day puts KEPT's expiry in the future. So expiredDSNs, read from the
		// shared .dcb, lists only OLD.
		kept.setExpdt("RETPD=1");
		kept.saveDCB();
		kept.unlockDCB();
		String[][] expired = new DCB("OLD", new File(dir, "OLD").getPath(), false).expiredDSNs();
		assertEquals(1, expired.length);
		assertEquals("OLD", expired[0][0]);
	}

	@Test
	void aDatasetIsNotTakenForAnotherWhoseNameMerelyEndsItsPath() throws Exception {
		DCB le = new DCB("LE", new File(dir, "LE").getPath(), true);
		le.setLrecl(20);
		le.saveDCB();
		// The path MYFILE ends in "LE", but the name from the path must stay MYFILE. Only the
		// exact path LE finds the stored LE.
		assertEquals("MYFILE", new DCB(null, new File(dir, "MYFILE").getPath(), false).getDatasetName());
		assertEquals("LE", new DCB(null, new File(dir, "LE").getPath(), false).getDatasetName());
	}

	@Test
	void anEisamDatasetKeepsItsProtocolAfterSaveAndReload() throws Exception {
		String path = new File(dir, "CUSTE").getPath();
		DCB dcb = new DCB("CUSTE", path, true);
		dcb.setProtocol("EISAM");
		dcb.saveDCB();
		assertTrue(new DCB("CUSTE", path, false).hasProtocol(DCB.Protocol.EISAM));
	}

	@Test
	void aSaveThatCannotCreateTheDcbIsNotTakenForDone() throws Exception {
		// The folder "missing" does not exist, so the .dcb cannot be written and onDisk() must
		// report false.
		DCB dcb = new DCB("CUST", new File(dir, "missing/CUST").getPath(), false);
		dcb.setLrecl(20);
		dcb.saveDCB();
		assertFalse(dcb.onDisk());
	}
}
