package com.welbenex.etp.transaction.env.ejb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import com.welbenex.etp.transaction.api.TransactionEnvironment;
import com.welbenex.etp.transaction.bridge.BridgeFacility;
import com.welbenex.etp.transaction.link.CommArea;
import com.welbenex.etp.transaction.link.Environment;
import com.welbenex.etp.transaction.link.Linkable;
import com.welbenex.etp.transaction.link.ProgramManager;
import com.welbenex.linkdispatcher.LinkDispatcherServer;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javax.ejb.EJBException;
import javax.rmi.CORBA.Util;
import javax.rmi.PortableRemoteObject;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.omg.CORBA.ORB;

/**
 * Remote LINK (job 6): the client ORB turns the dispatcher's object reference into
 * _LinkDispatcherRemote_Stub, whose link goes over IIOP on loopback to the stand-in dispatcher,
 * which runs the program through ProgramManager and sends the changed COMMAREA back.
 */
public class LinkDispatcherRemoteStubTest
{
	/** RLNK: upper-cases its COMMAREA and marks it with its program name. */
	public static class RemoteProgram implements Linkable
	{
		public void link(TransactionEnvironment env, CommArea commArea, BridgeFacility facility, Environment environment)
		{
			String text = new String(commArea.toByteArray(), StandardCharsets.ISO_8859_1);
			// The prefix pushes the end off, so the cut keeps the COMMAREA its own length. For
			// example, "hello world" (11 characters) becomes "RLNK:HELLO " (11 characters).
			commArea.fromByteArray(("RLNK:" + text.toUpperCase()).substring(0, text.length()).getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	static {
		// the client takes the stub classes beside the interfaces (_LinkDispatcherRemote_Stub), not proxies
		System.setProperty("com.sun.corba.ee.ORBUseDynamicStub", "false");
	}

	@Test
	void linkRunsTheProgramOverIiop(@TempDir Path dir) throws Exception
	{
		Path programs = dir.resolve("programs.properties");
		Files.writeString(programs, "program.RLNK=" + RemoteProgram.class.getName() + "\n");
		Environment environment = new Environment();
		environment.put(ProgramManager.PROGRAMS, programs.toString());
		environment.put("applid", "APPLR");
		environment.put("sysid", "SYSR");
		// Separate server and client ORBs make the call go over IIOP rather than stay inside one
		// ORB.
		ORB server = ORB.init(new String[0], LinkDispatcherServer.orbProperties(0));
		ORB client = ORB.init(new String[0], LinkDispatcherServer.orbProperties(0));
		try {
			// serve returns the stringified object reference that the client resolves.
			String ior = new LinkDispatcherServer(environment).serve(server);
			LinkDispatcherRemote remote = (LinkDispatcherRemote) PortableRemoteObject.narrow(client.string_to_object(ior),
					LinkDispatcherRemote.class);
			// This holds only if the static setting is made before the ORBs are initialised.
			assertEquals(_LinkDispatcherRemote_Stub.class, remote.getClass());
			// The stub is not local, so link marshals its arguments instead of calling the servant
			// directly.
			assertFalse(Util.isLocal((_LinkDispatcherRemote_Stub) remote));
			CommArea sent = new CommArea("hello world".getBytes(StandardCharsets.ISO_8859_1));
			CommArea back = remote.link("ETPENV", "RLNK", sent, true);
			assertEquals("RLNK:HELLO ", new String(back.toByteArray(), StandardCharsets.ISO_8859_1));
			// The caller's CommArea is left as it was. The changed data comes back only in the
			// returned one.
			assertEquals("hello world", new String(sent.toByteArray(), StandardCharsets.ISO_8859_1));
			// a program the server doesn't have: the failure comes back once, not a call loop
			assertTimeoutPreemptively(Duration.ofSeconds(10),
					() -> assertThrows(EJBException.class, () -> remote.link("ETPENV", "NOPE", sent, true)));
		} finally {
			// Both ORBs are shut down even when an assertion fails. false does not wait for
			// pending requests.
			client.shutdown(false);
			server.shutdown(false);
		}
	}
}
