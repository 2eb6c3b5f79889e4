/*
 * Drives FileControl commands from Linkable programs run as transactions and records each outcome
 * in the shared result text. A condition is written as VERB RESP=n, and the programs append the
 * record text they read. Each test saves a DCB for an indexed file with 20-byte records and a
 * 4-byte key, maps a file name to that dataset in the Environment, then runs the transaction
 * through link. For a table-backed file, link also points the file at the SQL connection and drops
 * the table before and after the run. The tests compare result, or the operand arrays the program
 * left behind, with the expected text.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.link.ProgramManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * File control (job 3): a program written as the generated code calls FileControl works an
 * indexed file (key 4 bytes, records of 20, kept in PostgreSQL) through FileControlFILE and
 * COBOLFile: DUPREC on a second WRITE of a key, REWRITE, NOTFND after DELETE, a browse forward
 * and back, FILENOTFOUND for a file no DCB describes; plain operands (PL/I passes values)
 * replaced by the record, its length and the browsed key.
 */
public class FileControlTest
{
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/welbenex";

	/**
	 * Cleared by link before each transaction and appended to by exec and the programs; its final
	 * text is the whole expectation of a test.
	 */
	static final StringBuilder result = new StringBuilder();

	/** Runs one command; a condition is noted as RESP=n. */
	static void exec(TransactionEnvironment env, String verb, String[] tags, Object... operands)
	{
		// The tags give the operand names in order, so the operands must line up with them one for
		// one.
		com.welbenex.etp.transaction.api.FileControl fc = env.obtainServiceFileControl(null);
		TransactionTags t = TransactionTags.valueOf(tags);
		try {
			switch (verb) {
			case "READ": fc.read(env, t, operands); break;
			case "WRITE": fc.write(env, t, operands); break;
			case "REWRITE": fc.rewrite(env, t, operands); break;
			case "DELETE": fc.delete(env, t, operands); break;
			case "STARTBR": fc.startBrowse(env, t, operands); break;
			case "READNEXT": fc.readNext(env, t, operands); break;
			case "READPREV": fc.readPrev(env, t, operands); break;
			// Any other verb, ENDBR here, ends the browse.
			default: fc.endBrowse(env, t, operands); break;
			}
		} catch (TransactionException e) {
			// Only a TransactionException is recorded; a command that succeeds adds nothing, which
			// is why result stays empty in the plain-operand test.
			result.append(verb).append(" RESP=").append(e.getResponseCode()).append(';');
		}
	}

	public static class FileProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			Variable rec = new Variable("X(20)", " ");
			Variable key = new Variable("X(4)", " ");
			String[] write = { "FILE", "FROM", "RIDFLD" };
			String[] read = { "FILE", "INTO", "RIDFLD" };
			// Four writes; the last repeats key 0002, so it alone fails with RESP=15, and the
			// record for 0002 stays BRAVO.
			for (String r : new String[] { "0003CHARLIE", "0001ALPHA", "0002BRAVO", "0002AGAIN" }) {
				key.fromText(r.substring(0, 4));
				exec(env, "WRITE", write, "CUSTFILE", String.format("%-20s", r), key);
			}
			key.fromText("0002");
			exec(env, "READ", read, "CUSTFILE", rec, key);
			result.append(rec.toText().trim()).append(';');
			// No RIDFLD is given; the record text itself starts with 0002, and the later browse
			// shows 0002BRAVO2 in place of BRAVO.
			exec(env, "REWRITE", new String[] { "FILE", "FROM" }, "CUSTFILE", String.format("%-20s", "0002BRAVO2"));
			key.fromText("0001");
			exec(env, "DELETE", new String[] { "FILE", "RIDFLD" }, "CUSTFILE", key);
			// Reading the deleted key 0001 gives RESP=13, and nothing is appended after this read.
			exec(env, "READ", read, "CUSTFILE", rec, key);
			// GTEQ from 0001, which is now deleted, starts the browse at 0002; the null fills the
			// GTEQ slot.
			exec(env, "STARTBR", new String[] { "FILE", "RIDFLD", "GTEQ" }, "CUSTFILE", key, null);
			// Expected browse: NEXT gives 0002BRAVO2, NEXT gives 0003CHARLIE, PREV steps back to
			// 0002BRAVO2, and NEXT gives 0003CHARLIE again.
			for (String verb : new String[] { "READNEXT", "READNEXT", "READPREV", "READNEXT" }) {
				// rec is blanked first, so a read that returned nothing shows up as an empty field
				// between semicolons.
				rec.fromText(" ");
				exec(env, verb, new String[] { "FILE", "INTO" }, "CUSTFILE", rec);
				result.append(rec.toText().trim()).append(';');
			}
			exec(env, "ENDBR", new String[] { "FILE" }, "CUSTFILE");
			// NOFILE has no file. setting in the environment, which gives RESP=12.
			exec(env, "READ", read, "NOFILE", rec, key);
		}
	}

	/** Saves the DCB of an indexed file: records of 20, a key of 4 at keyOffset. */
	static void indexed(String name, String dataset, int keyOffset)
	{
		DCB dcb = new DCB(name, dataset, true);
		dcb.setOrientation(DCB.Orientation.INDEXED);
		dcb.setRecordFormat(DCB.RecordFormat.F);
		dcb.setLrecl(20);
		// Offsets and lengths are arrays with one element each here, so the file has a single key.
		dcb.setKeyOffset(new Integer[] { keyOffset });
		dcb.setKeyLength(new Integer[] { 4 });
		dcb.saveDCB();
	}

	/** Runs transaction tran (its program given) in the environment, its file name.table kept in PostgreSQL when table is given. */
	static void link(Path dir, String tran, Class<?> program, Environment environment, String name, String table) throws Exception
	{
		// Rewrites the programs file on each call, mapping tran to itself and that name to the
		// program class.
		Path programs = dir.resolve("programs.properties");
		Files.writeString(programs, "transaction." + tran + "=" + tran + "\nprogram." + tran + "=" + program.getName() + "\n");
		environment.put(ProgramManager.PROGRAMS, programs.toString());
		Hashtable<String, String> jndi = new Hashtable<>();
		jndi.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		DefaultBridgeFacility facility = new DefaultBridgeFacility("APPLA", "SYSA", "USERA", tran, null, null, "U ");
		// Cleared here so each test sees only its own transaction's output.
		result.setLength(0);
		// Without a table the file is used directly, and no SQL settings are added.
		if (table == null) {
			new ProgramManager().getTransaction(tran, environment, facility, new InitialContext(jndi), null).link(new CommArea(new byte[0]));
			return;
		}
		// file.<name>.connection names the sql.default settings below as the connection for this
		// file.
		environment.put("file." + name + ".connection", "default");
		environment.put("sql.default.url", URL);
		environment.put("sql.default.driver", "org.postgresql.Driver");
		environment.put("sql.default.user", "welbenex");
		environment.put("sql.default.password", "welbenex");
		try (Connection check = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement st = check.createStatement()) {
			// Dropped before the run so a leftover table cannot turn the first writes into DUPREC,
			// and dropped after to leave the database as it was found.
			st.execute("DROP TABLE IF EXISTS " + table);
			new ProgramManager().getTransaction(tran, environment, facility, new InitialContext(jndi), null).link(new CommArea(new byte[0]));
			st.execute("DROP TABLE IF EXISTS " + table);
		}
	}

	@Test
	void indexedFileCommandsAndConditions(@TempDir Path dir) throws Exception
	{
		// With the VDB: prefix and the table etpfctest passed to link below, this file is the one
		// kept in PostgreSQL.
		String dataset = "VDB:" + dir.resolve("ETPFCTEST");
		indexed("ETPFCTEST", dataset, 0);
		Environment environment = new Environment();
		environment.put("file.CUSTFILE", dataset);
		link(dir, "TFIL", FileProgram.class, environment, "CUSTFILE", "etpfctest");
		assertEquals("WRITE RESP=15;0002BRAVO;READ RESP=13;0002BRAVO2;0003CHARLIE;0002BRAVO2;0003CHARLIE;READ RESP=12;", result.toString());
	}

	/** TDEL on a plain indexed file (no SQL): DELETE RIDFLD of the key at offset 2 removes that record only. */
	public static class DeleteProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			Variable rec = new Variable("X(20)", " ");
			Variable key = new Variable("X(4)", " ");
			for (String r : new String[] { "AA0001ALPHA", "BB0002BRAVO" }) {
				// The key is taken from characters 2 to 5, matching key offset 2 in the DCB; for
				// example AA0001ALPHA has key 0001.
				key.fromText(r.substring(2, 6));
				exec(env, "WRITE", new String[] { "FILE", "FROM", "RIDFLD" }, "PLAINFILE", String.format("%-20s", r), key);
			}
			key.fromText("0001");
			exec(env, "DELETE", new String[] { "FILE", "RIDFLD" }, "PLAINFILE", key);
			for (String k : new String[] { "0001", "0002" }) {
				key.fromText(k);
				exec(env, "READ", new String[] { "FILE", "INTO", "RIDFLD" }, "PLAINFILE", rec, key);
				result.append(rec.toText().trim()).append(';');
			}
		}
	}

	@Test
	void deleteByKeyOnPlainIndexedFile(@TempDir Path dir) throws Exception
	{
		String dataset = dir.resolve("ETPPLAIN").toString();
		indexed("ETPPLAIN", dataset, 2);
		Environment environment = new Environment();
		environment.put("file.PLAINFILE", dataset);
		link(dir, "TDEL", DeleteProgram.class, environment, "PLAINFILE", null);
		// After the DELETE of 0001, reading it gives RESP=13 and an empty rec, then 0002 reads
		// BB0002BRAVO.
		assertEquals("READ RESP=13;;BB0002BRAVO;", result.toString());
	}

	/**
	 * Static so the test can inspect, once the transaction ends, what FileControl put into these
	 * arrays.
	 */
	static Object[] readOperands, browseOperands;

	/** As generated PL/I calls it: plain String and Short operands, the outputs replaced in the operands. */
	public static class PlainOperandProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			for (String r : new String[] { "0001ALPHA", "0002BRAVO" })
				exec(env, "WRITE", new String[] { "FILE", "FROM", "RIDFLD" }, "PLAINFILE", String.format("%-20s", r), r.substring(0, 4));
			String[] into = { "FILE", "INTO", "LENGTH", "RIDFLD" };
			// INTO is a blank 20-character String, LENGTH a Short 20, and RIDFLD the key; results
			// are expected back in these same array slots.
			readOperands = new Object[] { "PLAINFILE", String.format("%20s", ""), (short) 20, "0002" };
			exec(env, "READ", into, readOperands);
			// The browse starts at 0000, before any key, so the first READNEXT gets 0001ALPHA and
			// its key replaces 0000 in browseOperands.
			exec(env, "STARTBR", new String[] { "FILE", "RIDFLD", "GTEQ" }, "PLAINFILE", "0000", null);
			browseOperands = new Object[] { "PLAINFILE", String.format("%20s", ""), (short) 20, "0000" };
			exec(env, "READNEXT", into, browseOperands);
		}
	}

	@Test
	void plainOperandsTakeTheResults(@TempDir Path dir) throws Exception
	{
		String dataset = "VDB:" + dir.resolve("ETPFCPLAIN");
		indexed("ETPFCPLAIN", dataset, 0);
		Environment environment = new Environment();
		environment.put("file.PLAINFILE", dataset);
		link(dir, "TPLN", PlainOperandProgram.class, environment, "PLAINFILE", "etpfcplain");
		assertEquals("", result.toString());
		// LENGTH is expected back as the Integer 20 rather than the Short passed in, since
		// assertArrayEquals compares elements with equals.
		assertArrayEquals(new Object[] { "PLAINFILE", String.format("%-20s", "0002BRAVO"), 20, "0002" }, readOperands);
		assertArrayEquals(new Object[] { "PLAINFILE", String.format("%-20s", "0001ALPHA"), 20, "0001" }, browseOperands);
	}
}
