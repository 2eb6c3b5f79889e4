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
	@TempDir
	Path dir;

	private static Process java(File cwd, String mainClass, String... args) throws Exception {
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = mainClass;
		System.arraycopy(args, 0, cmd, 4, args.length);
		return new ProcessBuilder(cmd).directory(cwd).redirectErrorStream(true).start();
	}

	/** Asks the server to open a plain file; true when it agrees. */
	private static boolean serverOpens(int port, String name) throws Exception {
		try (Socket s = new Socket("127.0.0.1", port)) {
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeByte(fileserver.INIT_COMMAND);
			out.writeBoolean(false);
			out.writeInt(name.length());
			out.writeChars(name);
			out.flush();
			return new DataInputStream(s.getInputStream()).readBoolean();
		}
	}

	@Test
	void remoteIndexedFileAndSecurityRules() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.createDirectories(dir.resolve("served/sub"));
		Files.writeString(dir.resolve("security.txt"), "not begin secret\nend .dat\n");
		Process server = java(dir.toFile(), "com.welbenex.ecs.exec.fileserver", "start", "-p", String.valueOf(port),
				"-d", dir.resolve("served").toString(), "-f", dir.resolve("security.txt").toString());
		try {
			for (int i = 0; i < 100; i++) {
				try (Socket s = new Socket("127.0.0.1", port)) {
					break;
				} catch (java.io.IOException e) {
					Thread.sleep(100);
				}
			}
			Memory m = new Memory(100, "WS");
			Variable rec = new Variable(), key = new Variable(), status = new Variable();
			rec.declare(m, 0, 20, "REC", null, null, null, null, null, 0);
			key.declare(m, 0, 5, "K", null, null, rec, null, null, 0);
			status.declare(m, 30, 2, "ST", null, "00", null, null, null, 0);
			String name = "remote:127.0.0.1:" + port + ":MF:sub/remote.dat";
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
