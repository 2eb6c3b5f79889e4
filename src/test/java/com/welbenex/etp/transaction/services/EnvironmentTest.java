/*
 * Runs small Linkable programs through ProgramManager as transactions and checks what they see:
 * ASSIGN values taken from the bridge facility, the TWA length from the settings, a CWA byte
 * carried from one task to the next, and the rows left after SYNCPOINT and SYNCPOINT ROLLBACK. The
 * trace tests run one program that writes a user trace entry and traces a failed LINK. They then
 * read the output from a journal file or from captured System.err. Programs report back through
 * static fields, so test and programs must share one JVM.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TraceControl;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.link.ProgramManager;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Environment (job 5): ASSIGN, the CWA shared by tasks through JNDI, the TWA, and SYNCPOINT /
 * SYNCPOINT ROLLBACK over the task's JDBC connection to PostgreSQL on this machine; the trace
 * through the journal protocol the settings name.
 */
public class EnvironmentTest
{
	private static final String URL = "jdbc:postgresql://127.0.0.1:5432/welbenex";

	/**
	 * Written by EnvProgram at the end of each task and read by the test after link returns. It is
	 * static because the program is created from its class name in programs.properties, not handed
	 * to the test as an instance.
	 */
	static String result;

	/** Inserts 1, SYNCPOINT, inserts 2, SYNCPOINT ROLLBACK; reports ASSIGN values, CWA and TWA. */
	public static class EnvProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			Variable applid = new Variable("X(8)", " ");
			Variable userid = new Variable("X(8)", " ");
			Variable twaleng = new Variable("9(4)", "0");
			env.assign("APPLID", applid);
			env.assign("USERID", userid);
			env.assign("TWALENG", twaleng);
			byte[] cwa = env.getCWA();
			// A zero byte, as on the first task, is reported as '0'. The 'C' written next is what
			// the second task reads, which proves the area outlives a task.
			char seen = cwa[0] == 0 ? '0' : (char) cwa[0];
			cwa[0] = 'C';
			try {
				Connection connection = env.getSqlConnection(null);
				for (int value = 1; value <= 2; value++) {
					try (PreparedStatement insert = connection.prepareStatement("INSERT INTO etp_env_test VALUES (?)")) {
						insert.setInt(1, value);
						insert.executeUpdate();
					}
					// Row 1 is committed by SYNCPOINT and row 2 is undone by SYNCPOINT ROLLBACK,
					// so each task leaves exactly one row, holding 1.
					if (value == 1) env.obtainServiceRecovery(null).syncpoint(env, TransactionTags.valueOf(new String[0]), new Object[0]);
					else env.obtainServiceRecovery(null).syncpointRollback(env, TransactionTags.valueOf(new String[0]), new Object[0]);
					// The connection is asked for again after each sync point rather than kept
					// from before it.
					connection = env.getSqlConnection(null);
				}
			} catch (SQLException e) {
				throw new IllegalStateException(e);
			}
			// Trimmed because the X(8) fields are padded with spaces; for example 'APPLA   '
			// becomes APPLA.
			result = applid.toText().trim() + " " + userid.toText().trim() + " TWALENG=" + twaleng.toInt() + " CWA=" + seen;
		}
	}

	@Test
	void assignAreasAndSyncpoint(@TempDir Path dir) throws Exception
	{
		Path programs = dir.resolve("programs.properties");
		// transaction.TENV maps the transaction id to a program name, and program.TENV maps that
		// name to the class to run.
		Files.writeString(programs, "transaction.TENV=TENV\nprogram.TENV=" + EnvProgram.class.getName() + "\n");
		Environment environment = new Environment();
		environment.put(ProgramManager.PROGRAMS, programs.toString());
		environment.put("sql.default.url", URL);
		environment.put("sql.default.driver", "org.postgresql.Driver");
		environment.put("sql.default.user", "welbenex");
		environment.put("sql.default.password", "welbenex");
		// TWALENG, as ASSIGNed by the program, is expected to report this size, 100.
		environment.put("twa.size", "100");
		Hashtable<String, String> jndi = new Hashtable<>();
		jndi.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		// Both tasks below get this same naming context, so the CWA the second task reads is the
		// one the first task changed.
		Context naming = new InitialContext(jndi);
		try (Connection check = DriverManager.getConnection(URL, "welbenex", "welbenex"); Statement st = check.createStatement()) {
			st.execute("DROP TABLE IF EXISTS etp_env_test");
			st.execute("CREATE TABLE etp_env_test (n INTEGER)");
			// Two tasks in a row: the first reads a zero CWA byte and the second reads the 'C' the
			// first left.
			for (char expected : new char[] { '0', 'C' }) {
				DefaultBridgeFacility facility = new DefaultBridgeFacility("APPLA", "SYSA", "USERA", "TENV", null, null, "U ");
				new ProgramManager().getTransaction("TENV", environment, facility, naming, null).link(new CommArea(new byte[0]));
				assertEquals("APPLA USERA TWALENG=100 CWA=" + expected, result);
			}
			try (ResultSet rs = st.executeQuery("SELECT n FROM etp_env_test ORDER BY n")) {
				StringBuilder rows = new StringBuilder();
				while (rs.next()) rows.append(rs.getInt(1)).append(';');
				// Each of the two tasks commits 1 and rolls back 2, so the table holds 1 twice and
				// never 2.
				assertEquals("1;1;", rows.toString());
			}
			st.execute("DROP TABLE etp_env_test");
		}
	}

	/** A user trace entry, then a failed LINK traced as the generated code does when system trace is on. */
	public static class TraceProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// User trace entry with id 7, from TTRCPGM, with resource 12; the journal test expects
			// these as the first three lines.
			env.trace(7, "TTRCPGM", "12", false);
			try {
				// NOPE is not in programs.properties, so this LINK throws a TransactionException,
				// which is traced only when system trace is on.
				env.obtainServiceProgramControl(null).link(env, TransactionTags.valueOf(new String[] { "PROGRAM" }), new Object[] { "NOPE" });
			} catch (TransactionException _transactionException) {
				if (TraceControl.TRACE_ENABLED && env.isTraceSystem())
					env.trace("LINK", _transactionException);
			}
		}
	}

	/**
	 * Writes a programs file naming only TTRC and runs it once with a fresh naming context; the
	 * caller's environment decides where the trace goes.
	 */
	private static void runTrace(Path dir, Environment environment) throws Exception
	{
		Path programs = dir.resolve("programs.properties");
		Files.writeString(programs, "transaction.TTRC=TTRC\nprogram.TTRC=" + TraceProgram.class.getName() + "\n");
		environment.put(ProgramManager.PROGRAMS, programs.toString());
		Hashtable<String, String> jndi = new Hashtable<>();
		jndi.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		DefaultBridgeFacility facility = new DefaultBridgeFacility("APPLA", "SYSA", "USERA", "TTRC", null, null, "U ");
		new ProgramManager().getTransaction("TTRC", environment, facility, new InitialContext(jndi), null).link(new CommArea(new byte[0]));
	}

	@Test
	void traceGoesToTheJournalFile(@TempDir Path dir) throws Exception
	{
		Path journal = dir.resolve("trace.txt");
		Environment environment = new Environment();
		environment.put("trace.master", "Y");
		environment.put("trace.system", "Y");
		// The textfile: prefix followed by a path chooses the journal protocol that writes plain
		// text lines to that file.
		environment.put("journal.trace", "textfile:" + journal);
		runTrace(dir, environment);
		String[] lines = Files.readString(journal).split("\\R");
		// Each line carries a seven-digit number after the transaction id; it is stripped so only
		// fixed text is compared.
		assertEquals("TTRC ++ User Trace Id: 7|TTRC    FROM: TTRCPGM|TTRC    RESOURCE: 12", lines[0].replaceFirst(" \\d{7}", "")
				+ "|" + lines[1].replaceFirst(" \\d{7}", "") + "|" + lines[2].replaceFirst(" \\d{7}", ""));
		// The failed LINK gives an EX line right after the user entry and an -X line last; the
		// lines between are not checked.
		assertEquals(true, lines[3].matches("TTRC \\d{7} EX Exception: .*: LINK"), lines[3]);
		assertEquals(true, lines[lines.length - 1].matches("TTRC \\d{7} -X .*: LINK"), lines[lines.length - 1]);
	}

	@Test
	void traceWithoutJournalSettingGoesToSyserr(@TempDir Path dir) throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			runTrace(dir, new Environment());
		} finally {
			// System.err is restored in finally, so a failing run does not leave later tests
			// writing into the buffer.
			System.setErr(err);
		}
		// system trace is off: only the user trace entry
		assertEquals(3, captured.toString().lines().filter(l -> l.startsWith("TTRC ")).count(), captured.toString());
	}
}
