/*
 * Drives one transaction through ProgramManager: a programs file maps transaction TPLI to program
 * PLIPGM and PLIPGM to PliProgram. PliProgram's link copies the generated prologue: it builds an
 * ETPContext, attaches the transaction environment, program name and COMMAREA, and stores a
 * Dfheiblk as the EIB. The test then checks that the context, the COMMAREA and the EIB all reach
 * the environment.
 */
package com.welbenex.epli.runtime;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Hashtable;

import javax.naming.Context;
import javax.naming.InitialContext;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.bridge.DefaultBridgeFacility;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.link.ProgramManager;

/**
 * Job 7, the transaction link: a PL/I program's link() as the generator writes it (CodeBlock
 * LINKPROLOG) attaches an ETPContext to the transaction environment, hands on the COMMAREA and
 * stores its Dfheiblk as the task's EIB.
 */
class ETPContextTest {

	/**
	 * The test never holds the PliProgram instance that ProgramManager runs, so link writes what
	 * it saw into these static fields for the assertions to read.
	 */
	static ETPContext etp;
	static TransactionEnvironment env;
	static byte[] eib;
	static CommArea commArea;

	public static class PliProgram implements Linkable {
		public void link(TransactionEnvironment _transactionEnvironment, CommArea _commArea, BridgeFacility _facility,
				Environment _environment) {
			ETPContext _etpcontext = new ETPContext();
			_etpcontext._setTransactionEnvironment(_transactionEnvironment);
			_etpcontext._setProgramCalled("PLIPGM");
			_etpcontext._setCommArea(_commArea);
			Dfheiblk __dfheiblk = new Dfheiblk();
			__dfheiblk.eibtrnid = _transactionEnvironment.getTransactionId();
			// EIBCALEN is the byte length of the COMMAREA passed in; the cast to short assumes
			// that length fits in 16 bits.
			__dfheiblk.eibcalen = (short) _commArea.toByteArrayNoCopy().length;
			_transactionEnvironment.setEIB(eib = __dfheiblk.toBytes());
			_etpcontext.close();
			etp = _etpcontext;
			env = _transactionEnvironment;
			commArea = _transactionEnvironment.getCommArea();
		}
	}

	@Test
	void linkAttachesTheContextCommAreaAndEib(@TempDir Path dir) throws Exception {
		Path programs = dir.resolve("programs.properties");
		// Two keys chain the lookup: the transaction id names the program, and the program name
		// names the class to load.
		Files.writeString(programs, "transaction.TPLI=PLIPGM\nprogram.PLIPGM=" + PliProgram.class.getName() + "\n");
		Environment environment = new Environment();
		environment.put(ProgramManager.PROGRAMS, programs.toString());
		Hashtable<String, String> jndi = new Hashtable<>();
		// Jetty's JNDI factory supplies the InitialContext that getTransaction requires.
		jndi.put(Context.INITIAL_CONTEXT_FACTORY, "org.eclipse.jetty.jndi.InitialContextFactory");
		DefaultBridgeFacility facility = new DefaultBridgeFacility("APPLA", "SYSA", "USERA", "TPLI", null, null, "U ");
		CommArea passed = new CommArea("HELLO".getBytes(StandardCharsets.US_ASCII));
		// This call runs PliProgram.link synchronously, so the static fields are set before the
		// assertions below.
		new ProgramManager().getTransaction("TPLI", environment, facility, new InitialContext(jndi), null).link(passed);

		assertSame(env, etp._transenv);
		assertSame(env, etp._cobcontext.getTransactionEnvironment());
		assertNotNull(etp._programControl);
		assertSame(passed, commArea);
		// EIBTIME and EIBDATE are FIXED DEC(7): 4 bytes each, then EIBTRNID
		assertEquals("TPLI", new String(eib, 8, 4, StandardCharsets.US_ASCII));
		// Arrays.copyOf cuts or zero-pads the environment's EIB to the stored length, so only
		// those leading bytes are compared.
		assertArrayEquals(eib, Arrays.copyOf(env.getEIB(), eib.length));
	}
}
