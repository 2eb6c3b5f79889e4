/*
 * Runs a child JVM whose main starts an embedded, non-persistent ActiveMQ broker and binds a
 * connection factory and the etpsysq queue in JNDI. StandardJMSModule then consumes start requests
 * from that queue. Two TSTQ transactions each START TRQR with data. Each started TRQR task
 * retrieves the data and posts a line to a shared queue, which main polls and prints. The JUnit
 * test writes the program table, launches the child, and expects two lines showing the data, start
 * code SD and a broker thread.
 */
package com.welbenex.ecs.mqi.jms.module;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.welbenex.ecs.exec.Variable;
import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.api.TransactionTags;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.testutil.ChildJava;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jms.Connection;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerService;
import org.apache.activemq.command.ActiveMQQueue;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Interval control through the system queue (job 4): START with data goes as a message to
 * etpsysq on an embedded broker, StandardJMSModule consumes it and the started task RETRIEVEs the
 * data. Run in a child JVM, since the JMS module's naming context is made once per JVM.
 */
public class StandardJMSModuleTest
{
	/**
	 * Shared between RetrieveProgram, which adds to it on the consumer's thread, and main, which
	 * polls it; being static, it needs no reference passed through the transaction layer.
	 */
	static final BlockingQueue<String> RETRIEVED = new LinkedBlockingQueue<>();

	/** TSTQ: START TRANSID(TRQR) FROM(QDATA) SECONDS(0). */
	public static class StartProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// SECONDS of 0 asks for no delay; QDATA is the data TRQR later retrieves.
			env.obtainServiceIntervalControl(null).start(env,
					TransactionTags.valueOf(new String[] { "TRANSID", "FROM", "SECONDS" }), new Object[] { "TRQR", "QDATA", 0 });
		}
	}

	/** TRQR: RETRIEVE INTO, noting the data, start code and the thread it runs on. */
	public static class RetrieveProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			// Picture X(5) blank-filled: exactly wide enough for QDATA.
			Variable into = new Variable("X(5)", " ");
			env.obtainServiceIntervalControl(null).retrieve(env, TransactionTags.valueOf(new String[] { "INTO" }),
					new Object[] { into });
			// The last field is true when the task runs on an ActiveMQ-named thread, showing it
			// came through the broker rather than the starting thread.
			RETRIEVED.add(into.toText() + " " + facility.getCurrentTaskInformation().getStartCode() + " "
					+ Thread.currentThread().getName().startsWith("ActiveMQ"));
		}
	}

	public static void main(String[] args) throws Exception
	{
		// Every InitialContext made in this JVM uses Jetty's JNDI factory; the names default and
		// etpsysq bound below are the ones consumeStarts is given.
		System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		BrokerService broker = new BrokerService();
		broker.setPersistent(false);
		broker.setUseJmx(false);
		broker.setBrokerName("etp");
		broker.start();
		InitialContext jndi = new InitialContext();
		jndi.bind("default", new ActiveMQConnectionFactory("vm://etp?create=false"));
		jndi.bind("etpsysq", new ActiveMQQueue("etpsysq"));
		Environment environment = new Environment();
		// args[0] is the programs.properties path from the test, mapping TSTQ and TRQR to the
		// nested classes.
		environment.put(ProgramManager.PROGRAMS, args[0]);
		environment.put("applid", "APPLA");
		environment.put("sysid", "SYSA");
		StandardJMSModule module = new StandardJMSModule();
		module.initNamingContext();
		// The returned JMS connection stays open while both tasks run and is closed once they have
		// reported.
		Connection consumer = module.consumeStarts("default", "etpsysq", environment);
		// two tasks, each with its own interval control: both starts go through the queue
		for (int task = 0; task < 2; task++) {
			// A fresh facility per run gives each TSTQ task its own interval control.
			DefaultBridgeFacility facility = new DefaultBridgeFacility("APPLA", "SYSA", "USERA", "TSTQ", null, null, "U ");
			new ProgramManager().getTransaction("TSTQ", environment, facility, jndi, null).link(null);
			// Waits up to 20 seconds; a timeout prints RETRIEVED null, which the test's comparison
			// rejects.
			System.out.println("RETRIEVED " + RETRIEVED.poll(20, TimeUnit.SECONDS));
		}
		consumer.close();
		broker.stop();
		// System.exit ends the JVM even if broker or JMS threads are still alive.
		System.exit(0);
	}

	@Test
	void startGoesThroughTheSystemQueue(@TempDir Path dir) throws Exception
	{
		Path programs = dir.resolve("programs.properties");
		Files.writeString(programs, "transaction.TSTQ=TSTQ\nprogram.TSTQ=" + StartProgram.class.getName()
				+ "\ntransaction.TRQR=TRQR\nprogram.TRQR=" + RetrieveProgram.class.getName() + "\n");
		// The properties path is the child main's only argument.
		ChildJava child = ChildJava.run(new File(dir.toString()), StandardJMSModuleTest.class.getName(), programs.toString());
		assertEquals(0, child.exitCode, child.err);
		// Only lines starting with RETRIEVED are compared, so other output from the broker does
		// not matter.
		assertEquals("RETRIEVED QDATA SD true\nRETRIEVED QDATA SD true",
				String.join("\n", child.out.lines().filter(l -> l.startsWith("RETRIEVED")).toArray(String[]::new)), child.out);
	}
}
