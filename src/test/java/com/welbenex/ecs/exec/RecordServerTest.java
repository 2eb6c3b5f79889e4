/*
 * Checks record locks held by two LockRecord clients, first through a RecordServer started as a
 * child JVM on a free port, then in-process with no server set. The RECORDSERVER global parameter
 * selects the server. Each server test sets it only after the port answers and clears it in
 * finally, which keeps the later in-process test local. The finally block also sends the stop
 * command and kills the server if it has not exited within 30 seconds.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Record locks between two programs: through the RecordServer main, and inside one process. */
class RecordServerTest {
	@TempDir
	Path dir;

	private static Process java(String mainClass, String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = mainClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/**
	 * Binding port 0 lets the system pick a free port, and the socket is closed on return so the
	 * server child can bind that port.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	/**
	 * Polls up to 100 times, 100 ms apart, giving the server about ten seconds to accept a
	 * connection before the test fails.
	 */
	private static void waitForPort(int port) throws Exception {
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
		fail("server did not start on " + port);
	}

	/** The second program's lock on a held record is refused until the first unlocks it. */
	private void secondLockRefusedUntilUnlock(String file) {
		LockRecord first = LockRecord.create(), second = LockRecord.create();
		assertTrue(first.open(file, FileConstants.OPEN_MANUAL));
		assertTrue(second.open(file, FileConstants.OPEN_MANUAL));
		assertTrue(first.lock(42L));
		assertFalse(second.lock(42L));
		assertTrue(second.isStatusRejectedNoErrors());
		assertTrue(second.lock(43L));
		first.unlock(42L);
		// an unlock has no reply; the next request of the same program has been served after it
		assertTrue(first.lock(44L));
		assertTrue(second.lock(42L));
		// Both programs still hold records, first on 44 and second on 42 and 43, so exclusive use
		// is refused.
		assertFalse(first.exclusive(), "records are locked");
		second.close();
		first.unlock(44L);
		// Closing second must have released its 42 and 43, since first gets exclusive use after
		// unlocking only 44.
		assertTrue(first.exclusive());
		first.close();
	}

	@Test
	void recordServerMainKeepsLocksBetweenPrograms() throws Exception {
		int port = freePort();
		Process server = java("com.welbenex.ecs.exec.RecordServer", "daemon", String.valueOf(port));
		try {
			waitForPort(port);
			RuntimeEnvironment.setGlobalParameter("RECORDSERVER", "127.0.0.1:" + port);
			secondLockRefusedUntilUnlock(dir.resolve("locked.dat").toString());
		} finally {
			RuntimeEnvironment.setGlobalParameter("RECORDSERVER", "");
			Process stop = java("com.welbenex.ecs.exec.RecordServer", String.valueOf(port), "stop");
			stop.waitFor(30, TimeUnit.SECONDS);
			if (!server.waitFor(30, TimeUnit.SECONDS))
				server.destroyForcibly();
		}
		assertEquals(0, server.exitValue());
	}

	@Test
	void exclusiveLockEndsWithTheProgramThatHeldIt() throws Exception {
		int port = freePort();
		Process server = java("com.welbenex.ecs.exec.RecordServer", "daemon", String.valueOf(port));
		try {
			waitForPort(port);
			RuntimeEnvironment.setGlobalParameter("RECORDSERVER", "127.0.0.1:" + port);
			String file = dir.resolve("exclusive.dat").toString();
			LockRecord first = LockRecord.create(), second = LockRecord.create();
			assertTrue(first.open(file, FileConstants.OPEN_MANUAL));
			assertTrue(first.exclusive());
			first.close();
			// The second program gets exclusive use only because closing the first one released
			// it.
			assertTrue(second.open(file, FileConstants.OPEN_MANUAL));
			assertTrue(second.exclusive());
			second.close();
		} finally {
			RuntimeEnvironment.setGlobalParameter("RECORDSERVER", "");
			java("com.welbenex.ecs.exec.RecordServer", String.valueOf(port), "stop").waitFor(30, TimeUnit.SECONDS);
			if (!server.waitFor(30, TimeUnit.SECONDS))
				server.destroyForcibly();
		}
	}

	@Test
	void withoutServerLocksAreKeptInProcess() {
		secondLockRefusedUntilUnlock(dir.resolve("local.dat").toString());
	}
}
