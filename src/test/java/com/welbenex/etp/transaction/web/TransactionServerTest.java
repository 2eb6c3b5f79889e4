/*
 * Runs the transaction front end over HTTP, with test programs that call the services as generated
 * code does. start() launches the server from a program table resource on a free port and records
 * the base URL. Each test uses an HttpClient with its own cookie store as one terminal, so that
 * its follow-up posts reach that terminal's next transaction. The programs share the exec
 * dispatcher, and programs that run outside any request report through the static RETRIEVED queue.
 * The queue-started case runs in a child JVM whose main starts a broker and prints the lines the
 * test checks.
 */
package com.welbenex.etp.transaction.web;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.epli.runtime.EPLIConversion;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.exception.AIDException;
import com.welbenex.etp.transaction.exception.TransactionException;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.testutil.ChildJava;

import java.net.CookieManager;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;

import org.eclipse.jetty.server.Server;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transaction front end with programs written as the generated code calls the services:
 * send/receive a map (job 1) and program control (job 2), through Jetty and HTTP.
 */
public class TransactionServerTest
{
	/**
	 * These are set by start() or, in the child JVM, by main.
	 */
	private static Server server;
	private static String base;

	@BeforeAll
	static void start() throws Exception
	{
		Properties settings = new Properties();
		// Port 0 lets the server pick a free port, which getPort reads back for base.
		settings.setProperty("port", "0");
		settings.setProperty("etp.programs",
				Paths.get(TransactionServerTest.class.getResource("etp-programs.properties").toURI()).toString());
		server = TransactionServer.start(settings);
		base = "http://127.0.0.1:" + TransactionServer.getPort(server) + "/";
	}

	@AfterAll
	static void stop() throws Exception
	{
		server.stop();
	}

	private static String get(HttpClient client, String query) throws Exception
	{
		// A GET such as ?transid=TMAP starts that transaction at the terminal; the page comes back
		// as text.
		return client.send(HttpRequest.newBuilder(URI.create(base + query)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static String post(HttpClient client, String form) throws Exception
	{
		// The post stands for the terminal's input: field values, DFH_CURSOR and one DFH_ key that
		// names the AID.
		return client.send(HttpRequest.newBuilder(URI.create(base)).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString()).body();
	}

	private static HttpClient terminal()
	{
		// The cookies kept per client are what tie successive requests to one terminal.
		return HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
	}

	static void exec(String verb, TransactionEnvironment env, String[] tags, Object... operands)
	{
		TransactionTags t = TransactionTags.valueOf(tags);
		// The tags and the operands line up one to one, and any verb not listed is taken as
		// RETURN.
		switch (verb) {
		case "SEND MAP": env.obtainServiceBasicMappingSupport(null).sendMap(env, t, operands); break;
		case "RECEIVE MAP": env.obtainServiceBasicMappingSupport(null).receiveMap(env, t, operands); break;
		case "SEND TEXT": env.obtainServiceBasicMappingSupport(null).sendText(env, t, operands); break;
		case "LINK": env.obtainServiceProgramControl(null).link(env, t, operands); break;
		case "XCTL": env.obtainServiceProgramControl(null).xctl(env, t, operands); break;
		default: env.obtainServiceProgramControl(null).returnProgram(env, t, operands); break;
		}
	}

	/** TMAP: first a map, then what RECEIVE MAP gave back, as text. */
	public static class MapProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			Variable map = new Variable("X(53)", " ");
			// A null commarea marks the first run, which sends the map and returns with TRANSID
			// TMAP and a commarea for the terminal's next input.
			if (commArea == null) {
				// The map is a 53-byte area with FIRST at offset 26, which the page shows as an
				// output field.
				byte[] b = new byte[53];
				System.arraycopy("FIRST".getBytes(), 0, b, 26, 5);
				map.fromByteArray(b);
				exec("SEND MAP", env, new String[] { "MAP", "MAPSET", "FROM", "ERASE" }, "ETPTMAP", "ETPTSET", map, null);
				exec("RETURN", env, new String[] { "TRANSID", "COMMAREA" }, "TMAP", "X");
			}
			String aid = "NONE";
			int resp = 0;
			// An AIDException gives the AID as its text with RESP 0. Any other condition gives its
			// response code, and the AID is then read from the environment.
			try {
				exec("RECEIVE MAP", env, new String[] { "MAP", "MAPSET", "INTO" }, "ETPTMAP", "ETPTSET", map);
			} catch (AIDException e) {
				aid = e.toString();
			} catch (TransactionException e) {
				resp = e.getResponseCode();
				aid = AIDException.aidName(env.getAID());
			}
			// Byte 13 of the received map is the NAME field's length and bytes 15 to 22 are its
			// data, so NAME=abc gives L=3 and abc padded to 8.
			byte[] b = map.toByteArray();
			exec("SEND TEXT", env, new String[] { "FROM", "ERASE" }, "AID=" + aid + " RESP=" + resp + " NAME=" + new String(b, 15, 8)
					+ " L=" + b[13] + " CPOSN=" + env.getCursorPosition(), null);
			exec("RETURN", env, new String[0]);
		}
	}

	@Test
	void sendAndReceiveMap() throws Exception
	{
		HttpClient client = terminal();
		// The first GET must show the map, with NAME as an input, FIRST as a value and the cursor
		// field on NAME.
		String page = get(client, "?transid=TMAP");
		assertTrue(page.contains("<input id=\"NAME\" name=\"NAME\""), page);
		assertTrue(page.contains(">FIRST"), page);
		assertTrue(page.contains("name=\"DFH_CURSOR\" value=\"NAME\""), page);
		// On PF5 the map is still received, so the page shows AID=PF5, RESP=0, NAME abc, L=3 and
		// the environment's cursor position 170.
		page = post(client, "NAME=abc&OUT=FIRST&DFH_CURSOR=NAME&DFH_PF5=PF5");
		assertTrue(page.contains("AID=PF5 RESP=0 NAME=abc      L=3 CPOSN=170"), page);

		get(client, "?transid=TMAP");
		// CLEAR with an empty NAME takes the condition path, which gives RESP=36 and the AID name
		// CLEAR from the environment.
		page = post(client, "NAME=&DFH_CURSOR=NAME&DFH_CLEAR=Clear");
		assertTrue(page.contains("AID=CLEAR RESP=36"), page);
	}

	/**
	 * TPLM: TMAP's map as a PL/I program's generated Java calls the services, its operands plain values
	 * (the map a CHAR(53)) assigned back from the operands, on the AID's condition too; then START TPLR
	 * FROM the name, which TPLR RETRIEVEs INTO a CHAR(8).
	 */
	public static class PliMapProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// The map is a CHAR(53), held as generated PL/I holds it: a plain 53-character value.
			String mapi = EPLIConversion.toString("", 53);
			if (commArea == null) {
				exec("SEND MAP", env, new String[] { "MAP", "MAPSET", "FROM", "ERASE" }, "ETPTMAP", "ETPTSET", mapi, null);
				exec("RETURN", env, new String[] { "TRANSID", "COMMAREA" }, "TPLM", "X");
			}
			// RECEIVE MAP replaces operands[2], so the new map has to be read back from the array;
			// mapi itself is not changed by the call.
			final Object[] operands = new Object[] { "ETPTMAP", "ETPTSET", mapi };
			try {
				try {
					exec("RECEIVE MAP", env, new String[] { "MAP", "MAPSET", "INTO" }, operands);
				} catch (AIDException e) {
					// On the AID condition the map was still filled, so it is taken before the
					// exception is rethrown.
					mapi = EPLIConversion.toString(operands[2], 53);
					throw e;
				}
				mapi = EPLIConversion.toString(operands[2], 53);
			} catch (TransactionException e) {
				// the condition's default action (ignored for the AID): the program goes on
			}
			// Characters 15 to 22 are NAME's data, which is sent as START's FROM data for TPLR.
			String name = mapi.substring(15, 23);
			env.obtainServiceIntervalControl(null).start(env, TransactionTags.valueOf(new String[] { "TRANSID", "FROM" }), new Object[] { "TPLR", name });
			exec("SEND TEXT", env, new String[] { "FROM", "ERASE" }, "PLI NAME=" + name, null);
			exec("RETURN", env, new String[0]);
		}
	}

	public static class PliRetrieveProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// RETRIEVE INTO replaces operands[0], which is then converted back to a CHAR(8), so
			// abc comes back padded to 8.
			String data = EPLIConversion.toString("", 8);
			final Object[] operands = new Object[] { data };
			env.obtainServiceIntervalControl(null).retrieve(env, TransactionTags.valueOf(new String[] { "INTO" }), operands);
			data = EPLIConversion.toString(operands[0], 8);
			RETRIEVED.add("PLI " + data);
		}
	}

	@Test
	void plainOperandsTakeTheMapAndTheStartData() throws Exception
	{
		HttpClient client = terminal();
		get(client, "?transid=TPLM");
		// ENTER with NAME=abc: the page and TPLR's report both carry abc padded to 8. TPLR's
		// report is awaited for up to 10 seconds.
		String page = post(client, "NAME=abc&DFH_CURSOR=NAME&DFH_ENTER=Enter");
		assertTrue(page.contains("PLI NAME=abc     "), page);
		assertEquals("PLI abc     ", RETRIEVED.poll(10, TimeUnit.SECONDS));
	}

	/** TLNK: LINK TSUB with a COMMAREA (TSUB goes on with XCTL TXCT), LINK to a program not defined, RETURN TRANSID TNXT. */
	public static class LinkProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// The 6-byte commarea starts as AB. TSUB writes S into byte 2 and TXCT writes its
			// program level, 2, into byte 3, so after the LINK the area reads ABS2.
			Variable area = new Variable("X(6)", "AB");
			exec("LINK", env, new String[] { "PROGRAM", "COMMAREA" }, "TSUB", area);
			int resp = 0;
			try {
				// A LINK to an undefined program is expected to give RESP=27.
				exec("LINK", env, new String[] { "PROGRAM" }, "NOPE");
			} catch (TransactionException e) {
				resp = e.getResponseCode();
			}
			exec("SEND TEXT", env, new String[] { "FROM" }, "CA=" + area.toText().trim() + " RESP=" + resp, null);
			// The terminal's next input starts TNXT with the commarea N1.
			exec("RETURN", env, new String[] { "TRANSID", "COMMAREA" }, "TNXT", "N1");
		}
	}

	public static class SubProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// The byte is written straight into the caller's commarea through the no-copy array,
			// and the same commarea is passed on by XCTL.
			commArea.toByteArrayNoCopy()[2] = 'S';
			exec("XCTL", env, new String[] { "PROGRAM", "COMMAREA" }, "TXCT", commArea);
		}
	}

	public static class XctlProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// The level is stored as a single ASCII digit, so it assumes a level below 10.
			commArea.toByteArrayNoCopy()[3] = (byte) ('0' + env.getProgramLevel());
			exec("RETURN", env, new String[0]);
		}
	}

	public static class NextProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			exec("SEND TEXT", env, new String[] { "FROM" }, "NEXT CA=" + commArea.toText() + " TRAN=" + env.getTransactionId(), null);
		}
	}

	@Test
	void programControl() throws Exception
	{
		HttpClient client = terminal();
		// The GET runs TLNK. The post, with no fields, starts TNXT, which shows the commarea and
		// transaction id it was given.
		assertTrue(get(client, "?transid=TLNK").contains("CA=ABS2 RESP=27"));
		assertTrue(post(client, "DFH_ENTER=Enter").contains("NEXT CA=N1 TRAN=TNXT"));
	}

	/**
	 * Programs that run outside any request put their reports here, and the tests and main take
	 * them with a timeout.
	 */
	static final BlockingQueue<String> RETRIEVED = new LinkedBlockingQueue<>();
	/**
	 * TQST sets this when it issues START, and TQRR reads it to see whether SECONDS(1) had passed;
	 * it is volatile because the two run on different threads.
	 */
	static volatile long started;

	/** TQST: START TRANSID(TQRR) FROM('QDATA') SECONDS(1). */
	public static class QueueStartProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			started = System.nanoTime();
			env.obtainServiceIntervalControl(null).start(env,
					TransactionTags.valueOf(new String[] { "TRANSID", "FROM", "SECONDS" }), new Object[] { "TQRR", "QDATA", 1 });
			exec("SEND TEXT", env, new String[] { "FROM" }, "STARTED", null);
		}
	}

	/** TQRR: RETRIEVE INTO; notes the data, whether the interval had passed and whether the queue ran it. */
	public static class QueueRetrieveProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			Variable into = new Variable("X(5)", " ");
			env.obtainServiceIntervalControl(null).retrieve(env, TransactionTags.valueOf(new String[] { "INTO" }), new Object[] { into });
			// The report holds three facts: the data, whether at least a second passed since
			// started, and whether the current thread's name begins with ActiveMQ.
			RETRIEVED.add(into.toText() + " " + (System.nanoTime() - started >= 1_000_000_000L) + " "
					+ Thread.currentThread().getName().startsWith("ActiveMQ"));
		}
	}

	/** The child JVM of startThroughTheQueue: a broker, the front end with a JMS setting, one terminal. */
	public static void main(String[] args) throws Exception
	{
		// Jetty's JNDI factory is made the default so that the InitialContext below, and the front
		// end, see the same bindings.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setBrokerName("etpweb");
		broker.start();
		InitialContext jndi = new InitialContext();
		// "default" is the factory named by jms.default.factory, and etpsysq is the queue bound
		// alongside it.
		jndi.bind("default", new ActiveMQConnectionFactory("vm://etpweb?create=false"));
		jndi.bind("etpsysq", new ActiveMQQueue("etpsysq"));
		Properties settings = new Properties();
		settings.setProperty("port", "0");
		settings.setProperty("etp.programs", args[0]);
		settings.setProperty("jms.default.factory", "default");
		server = TransactionServer.start(settings);
		base = "http://127.0.0.1:" + TransactionServer.getPort(server) + "/";
		// The page must show STARTED, and TQRR's report is awaited for up to 20 seconds; both
		// lines go to stdout for the parent test.
		System.out.println("PAGE " + get(terminal(), "?transid=TQST").contains("STARTED"));
		System.out.println("RETRIEVED " + RETRIEVED.poll(20, TimeUnit.SECONDS));
		server.stop();
		broker.stop();
		// exit ends the child JVM with status 0 whatever threads are still running.
		System.exit(0);
	}

	@Test
	void startThroughTheQueue(@TempDir java.nio.file.Path dir) throws Exception
	{
		String programs = Paths.get(TransactionServerTest.class.getResource("etp-programs.properties").toURI()).toString();
		// main runs in a separate JVM with the program table as args[0], so its broker, JNDI
		// bindings and static server stay apart from this JVM's.
		ChildJava child = ChildJava.run(dir.toFile(), TransactionServerTest.class.getName(), programs);
		assertEquals(0, child.exitCode, child.err);
		// Only the PAGE and RETRIEVED lines are compared, and the whole output is the failure
		// message.
		assertEquals("PAGE true\nRETRIEVED QDATA true true",
				String.join("\n", child.out.lines().filter(l -> l.startsWith("PAGE") || l.startsWith("RETRIEVED")).toArray(String[]::new)), child.out);
	}
}
