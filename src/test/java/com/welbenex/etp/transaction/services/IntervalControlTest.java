/*
 * Runs TSTA, whose StartProgram schedules TRET tasks with START and START ATTACH, cancels one, and
 * calls POST, DELAY and WAIT. Each TRET run of RetrieveProgram reads its start data and reports
 * through the RETRIEVED queue. The parent writes its own outcome to the static parent string,
 * which is checked once link returns. The started tasks are polled from the queue with timeouts.
 * The expected outcome is two TRET runs, one with DATA1 and one with DATA3, in either order, and
 * none for the cancelled DATA2.
 */
package com.welbenex.etp.transaction.services;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.exec.Variable;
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
import java.util.Hashtable;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Interval control without a queue broker (job 4): START with data after an interval, RETRIEVE in
 * the started task, CANCEL by REQID, START ATTACH, DELAY, POST and WAIT EVENT.
 */
public class IntervalControlTest
{
	/**
	 * A blocking queue, because the started TRET tasks report on their own schedule while the test
	 * waits on it with timed polls.
	 */
	static final BlockingQueue<String> RETRIEVED = new LinkedBlockingQueue<>();
	static String parent;

	static void exec(String verb, TransactionEnvironment env, String[] tags, Object... operands)
	{
		com.welbenex.etp.transaction.api.IntervalControl ic = env.obtainServiceIntervalControl(null);
		TransactionTags t = TransactionTags.valueOf(tags);
		switch (verb) {
		case "START": ic.start(env, t, operands); break;
		case "RETRIEVE": ic.retrieve(env, t, operands); break;
		case "CANCEL": ic.cancel(env, t, operands); break;
		case "ATTACH": ic.startAttach(env, t, operands); break;
		case "POST": ic.post(env, t, operands); break;
		case "WAIT": ic.waitEvent(env, t, operands); break;
		// Any other verb, DELAY here.
		default: ic.delay(env, t, operands); break;
		}
	}

	/**
	 * TSTA: START TRET twice, cancels the second, CANCEL of an unknown REQID, START ATTACH TRET, a POST
	 * that expires during the DELAY, then WAIT EVENT on it.
	 */
	public static class StartProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// R1 starts after 0 seconds and R2 after 1 second, which leaves time to cancel R2
			// before it runs.
			exec("START", env, new String[] { "TRANSID", "FROM", "REQID", "SECONDS" }, "TRET", "DATA1", "R1", 0);
			exec("START", env, new String[] { "TRANSID", "FROM", "REQID", "SECONDS" }, "TRET", "DATA2", "R2", 1);
			exec("CANCEL", env, new String[] { "REQID" }, "R2");
			int resp = 0;
			try {
				// R9 was never started, so this CANCEL fails and its response code, 13 in the
				// expected text, is kept.
				exec("CANCEL", env, new String[] { "REQID" }, "R9");
			} catch (TransactionException e) {
				resp = e.getResponseCode();
			}
			Object ecb = new Object();
			exec("ATTACH", env, new String[] { "TRANSID", "FROM" }, "TRET", "DATA3");
			exec("POST", env, new String[] { "MILLISECS", "SET" }, 0, ecb);
			long begin = System.nanoTime();
			exec("DELAY", env, new String[] { "MILLISECS" }, 300);
			exec("WAIT", env, new String[] { "ECADDR" }, ecb);
			// DELAYED is true only if at least 300 ms, that is 300_000_000 ns, passed from DELAY
			// to the end of WAIT.
			parent = "CANCEL R9 RESP=" + resp + " DELAYED=" + ((System.nanoTime() - begin) >= 300_000_000L);
		}
	}

	/** TRET: RETRIEVE until ENDDATA. */
	public static class RetrieveProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			Variable into = new Variable("X(5)", " ");
			// The first RETRIEVE gets the start data; the second is expected to raise ENDDATA, so
			// the entry reads like DATA1 ENDDATA TRET.
			exec("RETRIEVE", env, new String[] { "INTO" }, into);
			try {
				exec("RETRIEVE", env, new String[] { "INTO" }, into);
				RETRIEVED.add(into.toText() + " MORE");
			} catch (TransactionException e) {
				RETRIEVED.add(into.toText() + " " + e + " " + env.getTransactionId());
			}
		}
	}

	@Test
	@Timeout(20)
	void startRetrieveCancelDelay(@TempDir Path dir) throws Exception
	{
		Path programs = dir.resolve("programs.properties");
		Files.writeString(programs, "transaction.TSTA=TSTA\nprogram.TSTA=" + StartProgram.class.getName()
				+ "\ntransaction.TRET=TRET\nprogram.TRET=" + RetrieveProgram.class.getName() + "\n");
		Environment environment = new Environment();
		environment.put(ProgramManager.PROGRAMS, programs.toString());
		environment.put("applid", "APPLA");
		environment.put("sysid", "SYSA");
		Hashtable<String, String> jndi = new Hashtable<>();
		jndi.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		DefaultBridgeFacility facility = new DefaultBridgeFacility("APPLA", "SYSA", "USERA", "TSTA", null, null, "U ");
		// No COMMAREA is passed; the START data reaches TRET through RETRIEVE instead.
		new ProgramManager().getTransaction("TSTA", environment, facility, new InitialContext(jndi), null).link(null);
		assertEquals("CANCEL R9 RESP=13 DELAYED=true", parent);
		// Up to five seconds for each started task; which one arrives first depends on scheduling.
		String started = RETRIEVED.poll(5, TimeUnit.SECONDS) + "," + RETRIEVED.poll(5, TimeUnit.SECONDS);
		assertTrue(started.equals("DATA1 ENDDATA TRET,DATA3 ENDDATA TRET") || started.equals("DATA3 ENDDATA TRET,DATA1 ENDDATA TRET"), started);
		// Waiting 1.5 seconds, past R2's 1-second interval, shows that the cancelled start never
		// ran.
		assertNull(RETRIEVED.poll(1500, TimeUnit.MILLISECONDS));
		assertTrue(RETRIEVED.isEmpty());
	}
}
