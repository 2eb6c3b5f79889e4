/*
 * Checks the transaction command services in two ways. One test runs a PL/I source that uses the
 * commands through the preprocessor grammar, the PL/I parser and both generation phases, then
 * compiles the emitted Tcmd.java with javac. The other tests start tasks of transaction TCMD and
 * call each service with a tag set and an operand array, as generated code does. Every task runs
 * CommandProgram, which hands its environment to the static body that task() sets just before
 * linking. Conditions are caught by exec and appended to the static result buffer, which each
 * runtime test clears first and compares whole at the end.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.exec.AbendException;
import com.welbenex.ecs.exec.Variable;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.Utils;
import com.welbenex.epli.etppp.EPLETPActions;
import com.welbenex.epli.etppp.PLETP;
import com.welbenex.epli.etppp.PLETPT;
import com.welbenex.epli.pli.BranchTargetBuffer;
import com.welbenex.epli.pli.EPLIPhase1;
import com.welbenex.epli.pli.EPLIPhase2;
import com.welbenex.epli.pli.PLI;
import com.welbenex.epli.pli.PLIT;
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
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Hashtable;
import java.util.function.Consumer;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.tools.ToolProvider;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The services behind the transaction preprocessor's TS, TD, ASKTIME/FORMATTIME, GETMAIN/FREEMAIN
 * and ABEND commands: a PL/I program with them, through the preprocessor and the PL/I generation,
 * gives Java that javac accepts; each service run as the generated code calls it, in a task of a
 * transaction, with its conditions (QIDERR, ITEMERR, QZERO, LENGERR, INVREQ) as response codes.
 */
public class TransactionCommandsTest
{
	/**
	 * JUnit gives each test a fresh directory. It holds the program table, the preprocessor's
	 * intermediate file, the generated Java and javac's class output.
	 */
	@TempDir
	Path dir;

	/** What the task's program does. */
	static Consumer<TransactionEnvironment> body;

	/**
	 * It is shared by exec and the task bodies, so the order of the appends is what the final
	 * assertEquals checks.
	 */
	static final StringBuilder result = new StringBuilder();

	/**
	 * Program TCMD in the table written by task() names this class by its binary name.
	 */
	public static class CommandProgram implements Linkable
	{
		/**
		 * The commarea, facility and environment are ignored, and whatever body holds at the
		 * moment of the link is run.
		 */
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			body.accept(env);
		}
	}

	/** Runs the program in a new task of transaction TCMD. */
	private void task(Consumer<TransactionEnvironment> program) throws Exception
	{
		// transaction.TCMD maps the transaction id to program TCMD, and program.TCMD maps that
		// program to CommandProgram's class name, with $ for the nested class.
		Path programs = dir.resolve("programs.properties");
		Files.writeString(programs, "transaction.TCMD=TCMD\nprogram.TCMD=" + CommandProgram.class.getName() + "\n");
		Environment environment = new Environment();
		environment.put(ProgramManager.PROGRAMS, programs.toString());
		Hashtable<String, String> jndi = new Hashtable<>();
		// Each task gets its own InitialContext, built with Jetty's JNDI factory.
		jndi.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		DefaultBridgeFacility facility = new DefaultBridgeFacility("APPLA", "SYSA", "USERA", "TCMD", null, null, "U ");
		// This must be set before the link so that CommandProgram sees it; a later task() call
		// replaces it.
		body = program;
		// The link runs in this call, so an exception the program lets through, such as an abend,
		// leaves task() itself. That is why the tests read result right after task() returns.
		new ProgramManager().getTransaction("TCMD", environment, facility, new InitialContext(jndi), null).link(new CommArea(new byte[0]));
	}

	/** Runs one command as the generated code does; a condition is noted as RESP=n. */
	static void exec(Runnable command, String verb)
	{
		// Only TransactionException is caught, so the program goes on after a condition while any
		// other exception still ends the task.
		try {
			command.run();
		} catch (TransactionException e) {
			// For example, a REWRITE of item 3 in a two-item queue appends "REWRITE RESP=26;".
			result.append(verb).append(" RESP=").append(e.getResponseCode()).append(';');
		}
	}

	/**
	 * The tags and the operand array line up one to one, with null as the operand of an option
	 * that takes no value, such as REWRITE or NEXT.
	 */
	static TransactionTags tags(String... tags)
	{
		return TransactionTags.valueOf(tags);
	}

	@Test
	void generatedProgramCompiles() throws Exception
	{
		// The preprocessor has to turn each EXEC CICS form below into a service call; five of
		// these calls are looked for in the generated Java.
		Path file = dir.resolve("tcmd.pli");
		Files.writeString(file, String.join("\n",
				" TCMD: PROC OPTIONS(MAIN);",
				"   DCL REC CHAR(20);",
				"   DCL (LEN, NUM) FIXED BIN(15);",
				"   DCL ABST FIXED DEC(15);",
				"   DCL DAT CHAR(10);",
				"   DCL P POINTER;",
				"   EXEC CICS WRITEQ TS QUEUE('Q1') FROM(REC) LENGTH(20) NUMITEMS(NUM);",
				"   EXEC CICS READQ TS QUEUE('Q1') INTO(REC) LENGTH(LEN) ITEM(1);",
				"   EXEC CICS READQ TS QNAME('Q1') INTO(REC) LENGTH(LEN) NEXT;",
				"   EXEC CICS DELETEQ TS QUEUE('Q1');",
				"   EXEC CICS WRITEQ TD QUEUE('CSSL') FROM(REC);",
				"   EXEC CICS READQ TD QUEUE('CSSL') INTO(REC) LENGTH(LEN);",
				"   EXEC CICS DELETEQ TD QUEUE('CSSL');",
				"   EXEC CICS ASKTIME ABSTIME(ABST);",
				"   EXEC CICS FORMATTIME ABSTIME(ABST) YYYYMMDD(DAT) DATESEP('-');",
				"   EXEC CICS GETMAIN SET(P) FLENGTH(100) INITIMG(REC);",
				"   EXEC CICS FREEMAIN DATAPOINTER(P);",
				"   EXEC CICS ABEND ABCODE('TCMD');",
				" END TCMD;", ""));
		// The compiler keeps its state in static fields, so it is initialised, pointed at dir and
		// switched into transaction mode before any compile step.
		EPLICompiler.initialize();
		EPLICompiler.SetMode(EPLICompiler.MODES.OUTPUTDIR, dir.toString());
		EPLICompiler.SetMode(EPLICompiler.MODES.TRANSACTION);
		// The finally removes TRANSACTION mode even when an assertion fails, so later compilations
		// in the same JVM do not run in it.
		try {
			EPLICompiler.CompileDateTime = new Date();
			ErrorHandler.StatsReset();
			EPLICompiler.CompUnitReinit();
			EPLICompiler.CompUnitPush(file.toString());
			// The class name comes from CurrentBase camel-cased, which is why the file read back
			// below is Tcmd.java.
			EPLICompiler.CurrentClass = Utils.CamelCase(EPLICompiler.CurrentBase.toLowerCase());
			ErrorHandler.SourceReset();
			EPLICompiler.SetRC(-2);
			// In the first pass, the preprocessor grammar parses the raw source and EPLETPActions
			// writes the rewritten source to tcmd.etppp. The try closes that stream before the
			// PL/I parser reads the file.
			PLETP etp = new PLETP(new CommonTokenStream(new PLETPT(CharStreams.fromPath(file))));
			ParseTree tree = etp.compilationUnit();
			try (PrintStream ps = new PrintStream(Files.newOutputStream(dir.resolve("tcmd.etppp")))) {
				new EPLETPActions(ps).visit(tree);
			}
			// In the second pass, the rewritten source is parsed as PL/I with the parser
			// registered as CurrentParser. A return code still at 0 means neither pass reported an
			// error.
			PLI pli = new PLI(new CommonTokenStream(new PLIT(CharStreams.fromPath(dir.resolve("tcmd.etppp")))));
			EPLICompiler.CurrentParser = pli;
			tree = pli.compilationUnit();
			assertEquals(0, EPLICompiler.GetRC());
			ErrorHandler.ReadyListing(false, false, false, false, (CommonTokenStream) pli.getTokenStream());
			// Phase 1 walks the tree with the branch target buffer bound to phase 2, the buffer is
			// fixed up between the walks, and phase 2 writes the Java into dir. Reset clears the
			// static buffer for the next compilation.
			EPLIPhase1 phase1 = new EPLIPhase1();
			EPLIPhase2 phase2 = new EPLIPhase2(dir.toString(), EPLICompiler.CurrentPackageDir);
			BranchTargetBuffer.Init(phase2);
			phase1.visit(tree);
			BranchTargetBuffer.FixUp();
			phase2.visit(tree);
			BranchTargetBuffer.Reset();
			assertEquals(0, EPLICompiler.GetRC());
		} finally {
			EPLICompiler.RemoveMode(EPLICompiler.MODES.TRANSACTION);
		}
		String java = Files.readString(dir.resolve("Tcmd.java"));
		// The five prefixes are one call each for a TS read, a TD write, FORMATTIME, FREEMAIN and
		// ABEND. The assertion message names whichever prefix is missing.
		for (String call : new String[] { "obtainServiceTemporaryStorageControl(null).readQueue(", "obtainServiceTransientDataControl(null).writeQueue(",
				"obtainServiceDateTime(null).formatTime(", "obtainServiceStorageControl(null).freemain(", "obtainServiceProgramControl(null).abend(" })
			assertTrue(java.contains(call), call);
		ByteArrayOutputStream errors = new ByteArrayOutputStream();
		// javac runs with the test classpath so that the service API resolves, and -proc:none
		// skips annotation processing. Error text goes to the buffer, which is shown when rc is
		// not 0.
		int rc = ToolProvider.getSystemJavaCompiler().run(null, null, errors, "-nowarn", "-proc:none",
				"-cp", System.getProperty("java.class.path"), "-d", dir.toString(), dir.resolve("Tcmd.java").toString());
		assertEquals(0, rc, errors.toString());
	}

	/** TS: one task writes and rewrites, the next reads by ITEM and NEXT; ITEMERR, LENGERR, QIDERR. */
	@Test
	void temporaryStorageQueueOutlivesTheTask() throws Exception
	{
		result.setLength(0);
		// The first task writes to "TCMDQ1  " with trailing blanks, and the later "TCMDQ1"
		// operands reach the same queue.
		task(env -> {
			com.welbenex.etp.transaction.api.TemporaryStorageControl ts = env.obtainServiceTemporaryStorageControl(null);
			// ITEM on WRITEQ is an output: after each write it holds the new item's number, which
			// is 2 after the second write.
			Variable item = new Variable("S9(4) COMP", "0");
			for (String text : new String[] { "FIRST", "SECOND" })
				ts.writeQueue(env, tags("QUEUE", "FROM", "ITEM"), new Object[] { "TCMDQ1  ", String.format("%-10s", text), item });
			result.append("ITEM=").append(item.toInt()).append(';');
			// REWRITE replaces item 2 in place.
			ts.writeQueue(env, tags("QUEUE", "FROM", "ITEM", "REWRITE"), new Object[] { "TCMDQ1", "SECOND2   ", 2, null });
			// Item 3 does not exist in the two-item queue, so this REWRITE raises a condition,
			// recorded as RESP=26.
			exec(() -> ts.writeQueue(env, tags("QUEUE", "FROM", "ITEM", "REWRITE"), new Object[] { "TCMDQ1", "X", 3, null }), "REWRITE");
		});
		// The second task finds the queue written by the first, with its items as they were left.
		task(env -> {
			com.welbenex.etp.transaction.api.TemporaryStorageControl ts = env.obtainServiceTemporaryStorageControl(null);
			Variable rec = new Variable("X(10)", " ");
			Variable length = new Variable("S9(4) COMP", "10");
			Variable numitems = new Variable("S9(4) COMP", "0");
			// This reads item 2 (SECOND2), and NUMITEMS comes back as the count, 2.
			ts.readQueue(env, tags("QUEUE", "INTO", "ITEM", "NUMITEMS"), new Object[] { "TCMDQ1", rec, 2, numitems });
			result.append(rec.toText().trim()).append(" of ").append(numitems.toInt()).append(';');
			ts.readQueue(env, tags("QUEUE", "INTO", "ITEM"), new Object[] { "TCMDQ1", rec, 1 });
			// NEXT carries on after the item that ITEM(1) read, so it gives item 2, and LENGTH
			// comes back as 10.
			ts.readQueue(env, tags("QUEUE", "INTO", "LENGTH", "NEXT"), new Object[] { "TCMDQ1", rec, length, null });
			result.append(rec.toText().trim()).append(" LENGTH=").append(length.toInt()).append(';');
			// A further NEXT runs past the last item and gives the same code as the bad REWRITE,
			// 26.
			exec(() -> ts.readQueue(env, tags("QUEUE", "INTO", "NEXT"), new Object[] { "TCMDQ1", rec, null }), "NEXT");
			Variable shortArea = new Variable("X(3)", " ");
			// A 3-byte INTO for a 10-byte item raises RESP=22, yet the area still receives the
			// truncated record, FIR.
			exec(() -> ts.readQueue(env, tags("QUEUE", "INTO", "ITEM"), new Object[] { "TCMDQ1", shortArea, 1 }), "SHORT");
			result.append(shortArea.toText()).append(';');
			// a plain operand, as the generated PL/I passes it, is replaced by the record
			Object[] operands = { "TCMDQ1", "", 1 };
			ts.readQueue(env, tags("QUEUE", "INTO", "ITEM"), operands);
			// The String placeholder now holds a byte[] with the 10-byte item, so the record has
			// to be read back from the array.
			result.append(new String((byte[]) operands[1]).trim()).append(';');
			// After DELETEQ, both a read and a second delete give RESP=44.
			ts.deleteQueue(env, tags("QUEUE"), new Object[] { "TCMDQ1" });
			exec(() -> ts.readQueue(env, tags("QUEUE", "INTO"), new Object[] { "TCMDQ1", rec }), "READQ");
			exec(() -> ts.deleteQueue(env, tags("QUEUE"), new Object[] { "TCMDQ1" }), "DELETEQ");
		});
		assertEquals("ITEM=2;REWRITE RESP=26;SECOND2 of 2;SECOND2 LENGTH=10;NEXT RESP=26;SHORT RESP=22;FIR;FIRST;READQ RESP=44;DELETEQ RESP=44;",
				result.toString());
	}

	/** TD: records come off in the order written; QZERO when empty, QIDERR for a queue never written. */
	@Test
	void transientDataQueueReadsDestructively() throws Exception
	{
		result.setLength(0);
		task(env -> {
			com.welbenex.etp.transaction.api.TransientDataControl td = env.obtainServiceTransientDataControl(null);
			// This is an 8-byte INTO area. LENGTH is set back to 8 before every read because each
			// read overwrites it.
			Variable rec = new Variable("X(8)", " ");
			Variable length = new Variable("S9(4) COMP", "0");
			// FROM without LENGTH writes all of ONE (3 bytes); with LENGTH 7, only TWO-LON is
			// written.
			td.writeQueue(env, tags("QUEUE", "FROM"), new Object[] { "TCMD", "ONE" });
			td.writeQueue(env, tags("QUEUE", "FROM", "LENGTH"), new Object[] { "TCMD", "TWO-LONGER", 7 });
			// Three reads of a two-record queue give ONE/3, then TWO-LON/7, then RESP=23. On that
			// third read rec keeps TWO-LON and length keeps the 8 it was reset to.
			for (int i = 0; i < 3; i++) {
				length.fromInt(8);
				exec(() -> td.readQueue(env, tags("QUEUE", "INTO", "LENGTH"), new Object[] { "TCMD", rec, length }), "READQ");
				result.append(rec.toText().trim()).append('/').append(length.toInt()).append(';');
			}
			td.writeQueue(env, tags("QUEUE", "FROM"), new Object[] { "TCMD", "THREE" });
			// DELETEQ drops the unread THREE, and the next read gets 23 as on an empty queue,
			// whereas NOTD, never written, gets 44.
			td.deleteQueue(env, tags("QUEUE"), new Object[] { "TCMD" });
			exec(() -> td.readQueue(env, tags("QUEUE", "INTO"), new Object[] { "TCMD", rec }), "DELETED");
			exec(() -> td.readQueue(env, tags("QUEUE", "INTO"), new Object[] { "NOTD", rec }), "NOTD");
		});
		assertEquals("ONE/3;TWO-LON/7;READQ RESP=23;TWO-LON/8;DELETED RESP=23;NOTD RESP=44;", result.toString());
	}

	/**
	 * A QUEUE name's PROTOCOL: prefix picks the queue factory (SESSION is the default); an unknown
	 * protocol raises QIDERR; a TD queue of a TS queue's name is another queue.
	 */
	@Test
	void queueNameProtocolPrefix() throws Exception
	{
		result.setLength(0);
		task(env -> {
			com.welbenex.etp.transaction.api.TemporaryStorageControl ts = env.obtainServiceTemporaryStorageControl(null);
			// The lower-case session: prefix is accepted, and the bare name TCMDQ2 in the next
			// read reaches the same queue.
			ts.writeQueue(env, tags("QUEUE", "FROM"), new Object[] { "session:TCMDQ2", "ONE" });
			Object[] operands = { "TCMDQ2", "", 1 };
			ts.readQueue(env, tags("QUEUE", "INTO", "ITEM"), operands);
			// The record is exactly ONE, with no padding, because FROM was not padded.
			result.append(new String((byte[]) operands[1])).append(';');
			// The TD queue of this name was never written, so its read fails with 44.
			exec(() -> env.obtainServiceTransientDataControl(null).readQueue(env, tags("QUEUE", "INTO"), new Object[] { "TCMDQ2", "" }), "TD");
			// The upper-case SESSION: prefix names the same queue for the delete.
			ts.deleteQueue(env, tags("QUEUE"), new Object[] { "SESSION:TCMDQ2" });
			// An unknown prefix is refused with 44.
			exec(() -> ts.writeQueue(env, tags("QUEUE", "FROM"), new Object[] { "NOSUCH:TCMDQ2", "ONE" }), "NOSUCH");
		});
		assertEquals("ONE;TD RESP=44;NOSUCH RESP=44;", result.toString());
	}

	/** ASKTIME gives the milliseconds since 1900; FORMATTIME the dates, time and counts its options name. */
	@Test
	void askTimeAndFormatTime() throws Exception
	{
		result.setLength(0);
		task(env -> {
			com.welbenex.etp.transaction.api.DateTime dateTime = env.obtainServiceDateTime(null);
			Variable abstime = new Variable("S9(15) COMP-3", "0");
			// before and after bracket the call, so ASKTIME's milliseconds since 1900-01-01 00:00
			// must fall between them; all three use local time.
			long before = LocalDateTime.of(1900, 1, 1, 0, 0).until(LocalDateTime.now(), ChronoUnit.MILLIS);
			dateTime.askTime(env, tags("ABSTIME"), new Object[] { abstime });
			long after = LocalDateTime.of(1900, 1, 1, 0, 0).until(LocalDateTime.now(), ChronoUnit.MILLIS);
			result.append(abstime.toLong() >= before && abstime.toLong() <= after).append(';');
			// These are the milliseconds to 13:05:09.250 on the leap day 2024-02-29, which is day
			// 060 and a Thursday.
			long leapDay = LocalDateTime.of(1900, 1, 1, 0, 0).until(LocalDateTime.of(2024, 2, 29, 13, 5, 9, 250000000), ChronoUnit.MILLIS);
			Variable yyyymmdd = new Variable("X(10)", " ");
			Variable yyddd = new Variable("X(6)", " ");
			Variable time = new Variable("X(8)", " ");
			Variable dayofweek = new Variable("S9(8) COMP", "0");
			// One operand is given per tag. DATESEP '-' is used by YYYYMMDD and DDMMYY, the null
			// TIMESEP still yields "13:05:09", and the DDMMYY placeholder is replaced by
			// "29-02-24".
			Object[] operands = { java.math.BigDecimal.valueOf(leapDay), yyyymmdd, "-", yyddd, time, null, dayofweek, "" };
			dateTime.formatTime(env, tags("ABSTIME", "YYYYMMDD", "DATESEP", "YYDDD", "TIME", "TIMESEP", "DAYOFWEEK", "DDMMYY"), operands);
			// DAYOFWEEK comes back as 4 for the Thursday, counting Sunday as 0.
			result.append(yyyymmdd.toText()).append(' ').append(yyddd.toText()).append(' ').append(time.toText())
					.append(' ').append(dayofweek.toInt()).append(' ').append(operands[7]).append(';');
			// A negative ABSTIME is refused with RESP=16.
			exec(() -> dateTime.formatTime(env, tags("ABSTIME", "DATE"), new Object[] { -1L, "" }), "NEGATIVE");
		});
		assertEquals("true;2024-02-29 24-060 13:05:09 4 29-02-24;NEGATIVE RESP=16;", result.toString());
	}

	/** GETMAIN points SET at storage filled with INITIMG; FREEMAIN gives it back once, INVREQ after. */
	@Test
	void getmainAndFreemain() throws Exception
	{
		result.setLength(0);
		task(env -> {
			com.welbenex.etp.transaction.api.StorageControl storage = env.obtainServiceStorageControl(null);
			Variable area = new Variable("X(6)", " ");
			// SET into a 6-byte Variable, with FLENGTH 6 and the one-byte INITIMG '*', gives
			// "******".
			storage.getmain(env, tags("SET", "FLENGTH", "INITIMG"), new Object[] { area, 6, "*" });
			result.append(area.toText()).append(';');
			// With a null SET operand, the service stores a new byte[] of LENGTH 4 in operands[0];
			// only its length is checked.
			Object[] operands = { null, 4, 0 };
			storage.getmain(env, tags("SET", "LENGTH", "INITIMG"), operands);
			result.append(((byte[]) operands[0]).length).append(';');
			// FREEMAIN DATA is given that same array, and a second FREEMAIN of it gives INVREQ,
			// recorded as RESP=16.
			storage.freemain(env, tags("DATA"), new Object[] { operands[0] });
			exec(() -> storage.freemain(env, tags("DATA"), new Object[] { operands[0] }), "FREEMAIN");
		});
		assertEquals("******;4;FREEMAIN RESP=16;", result.toString());
	}

	/** ABEND ends the task with its abend code; the task's unit of work is backed out. */
	@Test
	void abendEndsTheTask() throws Exception
	{
		// An abend is not caught by exec: the AbendException leaves the program and task() itself.
		// The null operand stands for NODUMP.
		AbendException abend = assertThrows(AbendException.class, () -> task(env ->
				env.obtainServiceProgramControl(null).abend(env, tags("ABCODE", "NODUMP"), new Object[] { "TCMD", null })));
		assertEquals("TCMD", abend.getAbcode());
		assertTrue(!abend.hasDump() && !abend.isIgnoreHandler());
	}
}
