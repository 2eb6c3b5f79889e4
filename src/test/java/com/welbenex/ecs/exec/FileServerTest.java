/*
 * Starts the fileserver main in a child JVM on a free port with a security file, and reaches it
 * through "remote:" names on indexed files declared in this JVM. The sharing test writes a record
 * and reopens the file for input. A second child JVM running OtherProgram then opens the same
 * remote file, reads it and exits, and the test checks that this JVM's open file still reads. The
 * other test writes and then reads in two rounds, checks where the file lands on disk, checks that
 * two names are refused with status 37, and sends raw INIT commands over a socket. Each test sends
 * a stop command in finally and kills the server if it has not ended within 30 seconds.
 */
package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The fileserver main serves an indexed file to a remote program and applies its security file. */
class FileServerTest {
	/**
	 * The temporary directory is the working folder of every child process and the served root, or
	 * its parent.
	 */
	@TempDir
	Path dir;

	private static Process java(File cwd, String mainClass, String... args) throws Exception {
		// There are four fixed slots: the java binary of the running JVM, -cp, this JVM's class
		// path and the main class, followed by the arguments.
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = mainClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// stderr is merged into stdout, so reading getInputStream sees the child's errors as well.
		return new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
	}

	/** Asks the server to open a plain file; true when it agrees. */
	private static int freePort() throws Exception {
		// Port 0 makes the OS pick an unused port; the socket closes on return so the child server
		// can bind it.
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static void waitForPort(int port) throws Exception {
		// Tries up to 100 times, 100 ms apart (about 10 seconds), and returns on the first
		// connection; on timeout it returns anyway, and the first open then fails.
		for (int i = 0; i < 100; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				return;
			} catch (java.io.IOException e) {
				Thread.sleep(100);
			}
		}
	}

	private static boolean serverOpens(int port, String name) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			// Sends the INIT command byte, a false flag, the name's length in chars and the name
			// as two-byte chars from writeChars, then reads one boolean reply.
			out.writeByte(fileserver.INIT_COMMAND);
			out.writeBoolean(false);
			out.writeInt(name.length());
			out.writeChars(name);
			out.flush();
			return new DataInputStream(s.getInputStream()).readBoolean();
		}
	}

	/** A record of 20 bytes keyed by its first 5, as both programs of the sharing test declare it. */
	static idxFile declareRemote(String name, Variable rec, Variable key, Variable status) {
		Memory m = new Memory(100, "WS");
		rec.declare(m, 0, 20, "REC", null, null, null, null, null, 0);
		// The key is declared under REC, so it overlays bytes 0-4 of the record; status sits at
		// bytes 30-31 and starts as "00".
		key.declare(m, 0, 5, "K", null, null, rec, null, null, 0);
		status.declare(m, 30, 2, "ST", null, "00", null, null, null, 0);
		// The cast picks the Context overload of getIdxFile.
		idxFile f = RecordFile.getIdxFile((Context) null);
		f.declare(false, name, 0, status, FileConstants.DYNAMIC, key, 0, 0, false, 20, 20, null);
		f.endDeclare();
		return f;
	}

	/** The other program: reads record 00007 of the file the server shares, closes it and ends. */
	public static class OtherProgram {
		/**
		 * args[0] is the full remote name passed in by the test, and the printed line is what the
		 * test searches for.
		 */
		public static void main(String[] args) {
			Variable rec = new Variable(), key = new Variable(), status = new Variable();
			idxFile f = declareRemote(args[0], rec, key, status);
			f.open(FileConstants.READ);
			key.move("00007");
			f.read(rec);
			f.close();
			System.out.println("read " + rec.toString().trim() + " status " + status);
		}
	}

	@Test
	void fileStaysOpenForItsOtherUserWhenOneProgramEnds() throws Exception {
		int port = freePort();
		// "matchall" is the only rule in this security file.
		Files.writeString(dir.resolve("security.txt"), "matchall\n");
		Process server = java(dir.toFile(), "com.welbenex.ecs.exec.fileserver", "start", "-p", String.valueOf(port),
				"-d", dir.toString(), "-f", dir.resolve("security.txt").toString());
		try {
			waitForPort(port);
			String name = "remote:127.0.0.1:" + port + ":MF:shared.dat";
			Variable rec = new Variable(), key = new Variable(), status = new Variable();
			idxFile f = declareRemote(name, rec, key, status);
			assertTrue(f.open(FileConstants.WRITE));
			rec.move("00007served by them");
			// write and read return false here when status stays "00", as the later checks show.
			assertFalse(f.write(rec));
			f.close();
			// The file stays open for input while the second program uses it.
			assertTrue(f.open(FileConstants.READ));
			// a second program shares the open file, then closes it and ends
			Process other = java(dir.toFile(), OtherProgram.class.getName(), name);
			assertTrue(other.waitFor(60, TimeUnit.SECONDS));
			String said = new String(other.getInputStream().readAllBytes());
			assertTrue(said.contains("read 00007served by them status 00"), said);
			// the server ends that program's session once its connection is gone
			Thread.sleep(500);
			// The record is blanked first, so only the read below can refill it.
			rec.move(" ");
			key.move("00007");
			assertFalse(f.read(rec));
			assertEquals("00", status.toString());
			assertEquals("00007served by them", rec.toString().trim());
			f.close();
		} finally {
			java(dir.toFile(), "com.welbenex.ecs.exec.fileserver", "stop", "-p", String.valueOf(port))
					.waitFor(30, TimeUnit.SECONDS);
			if (!server.waitFor(30, TimeUnit.SECONDS))
				server.destroyForcibly();
		}
	}

	@Test
	void remoteIndexedFileAndSecurityRules() throws Exception {
		int port = freePort();
		Files.createDirectories(dir.resolve("served/sub"));
		// With these rules, secret.dat is refused for its "secret" prefix, while other.txt and
		// refused.txt are refused for lacking the .dat ending; allowed.dat passes both rules.
		Files.writeString(dir.resolve("security.txt"), "not begin secret\nend .dat\n");
		Process server = java(dir.toFile(), "com.welbenex.ecs.exec.fileserver", "start", "-p", String.valueOf(port),
				"-d", dir.resolve("served").toString(), "-f", dir.resolve("security.txt").toString());
		try {
			waitForPort(port);
			Memory m = new Memory(100, "WS");
			Variable rec = new Variable(), key = new Variable(), status = new Variable();
			rec.declare(m, 0, 20, "REC", null, null, null, null, null, 0);
			key.declare(m, 0, 5, "K", null, null, rec, null, null, 0);
			status.declare(m, 30, 2, "ST", null, "00", null, null, null, 0);
			String name = "remote:127.0.0.1:" + port + ":MF:sub/remote.dat";
			// Round 0 writes through one declaration, and round 1 reads through a fresh one, so
			// the record must come back from the server.
			for (int round = 0; round < 2; round++) {
				idxFile f = RecordFile.getIdxFile((Context) null);
				f.declare(false, name, 0, status, FileConstants.DYNAMIC, key, 0, 0, false, 20, 20, null);
				f.endDeclare();
				if (round == 0) {
					assertTrue(f.open(FileConstants.WRITE));
					rec.move("00007served by them");
					assertFalse(f.write(rec));
				} else {
					assertTrue(f.open(FileConstants.READ));
					key.move("00007");
					assertFalse(f.read(rec));
					assertEquals("00007served by them", rec.toString().trim());
				}
				f.close();
				assertEquals("00", status.toString());
			}
			// the name keeps its folder and its format, and the file lives under -d
			assertTrue(Files.exists(dir.resolve("served/sub/remote.idx")));
			// an indexed file goes through the security file too
			for (String refused : new String[] { "secret.dat", "other.txt" }) {
				idxFile f = RecordFile.getIdxFile((Context) null);
				f.declare(false, "remote:127.0.0.1:" + port + ":MF:" + refused, 0, status, FileConstants.DYNAMIC, key,
						0, 0, false, 20, 20, null);
				f.endDeclare();
				assertFalse(f.open(FileConstants.WRITE));
				assertEquals("37", status.toString());
				// A refused open must create nothing, either under -d or in its parent.
				assertFalse(Files.exists(dir.resolve(refused)) || Files.exists(dir.resolve("served").resolve(refused)));
			}
			assertTrue(serverOpens(port, "allowed.dat"));
			assertFalse(serverOpens(port, "refused.txt"));
		} finally {
			java(dir.toFile(), "com.welbenex.ecs.exec.fileserver", "stop", "-p", String.valueOf(port))
					.waitFor(30, TimeUnit.SECONDS);
			if (!server.waitFor(30, TimeUnit.SECONDS))
				server.destroyForcibly();
		}
	}
}
