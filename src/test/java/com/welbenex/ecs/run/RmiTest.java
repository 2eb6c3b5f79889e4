package com.welbenex.ecs.run;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.Naming;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RMISocketFactory;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.api.ICallRemoteTarget;
import com.welbenex.ecs.exec.Display;
import com.welbenex.ecs.exec.Variable;

/** A program bound in an RMI registry on loopback, called by a client through ICallRemoteTarget. */
class RmiTest {

	private static final String CALLSUB = "com.welbenex.examples.call.CALLSUB";

	private static int loopbackRegistry() throws Exception {
		// The socket factory is JVM-wide and setSocketFactory throws once one is set, so a factory
		// already in place is kept as it is.
		if (RMISocketFactory.getSocketFactory() == null)
			RMISocketFactory.setSocketFactory(new RMISocketFactory() {
				@Override
				public Socket createSocket(String host, int port) throws IOException {
					return new Socket(host, port);
				}

				@Override
				public ServerSocket createServerSocket(int port) throws IOException {
					// Server sockets, the registry's and the exported program's, listen on
					// loopback only, with a backlog of 50.
					return new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				}
			});
		int port;
		// Port 0 lets the system pick a free port. The probe is closed at once so that the
		// registry can bind that same port.
		try (ServerSocket probe = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			port = probe.getLocalPort();
		}
		// The registry is created in this JVM and takes its server socket from the factory
		// installed above, so it listens on loopback.
		LocateRegistry.createRegistry(port);
		return port;
	}

	@Test
	void boundProgramIsCalledByARemoteClient() throws Throwable {
		int port = loopbackRegistry();
		// as main binds "bind=program_id": the program under the name given
		Naming.rebind("//127.0.0.1:" + port + "/SUB", new rmi("SUB", CALLSUB, null));

		Registry registry = LocateRegistry.getRegistry("127.0.0.1", port);
		ICallRemoteTarget target = (ICallRemoteTarget) registry.lookup("SUB");
		// callGiving(parameterList): the program runs with the items passed and gives its RETURN-CODE
		Serializable result = target.call(new Serializable[] {new Display("9(4)", "41"), new Variable("X(8)", "RMI")});
		assertEquals(7, ((Display) result).toInt());

		// a parameter of the wrong kind fails in the program, and the client is told
		InvocationTargetException bad = assertThrows(InvocationTargetException.class,
				() -> target.call(new Serializable[] {"41", "RMI"}));
		// The client sees the program's ClassCastException as the cause of an
		// InvocationTargetException, so the cause's type is checked rather than the exception
		// itself.
		assertTrue(bad.getCause() instanceof ClassCastException, String.valueOf(bad.getCause()));
	}

	@Test
	void unknownProgramOrMethodIsNotBound() {
		assertThrows(ClassNotFoundException.class, () -> new rmi("X", "com.welbenex.NO_SUCH_PGM", null));
		// program_id:method:signature names a method the program does not have
		assertThrows(NoSuchMethodException.class, () -> new rmi("X", CALLSUB, "callGiving:(I)"));
	}
}
