/*
 * Runs a TCP record lock server. Each client connection is served on its own thread: the client
 * sends a file name and an open mode, then a stream of integer lock commands, and gets integer
 * status replies for the commands that lock. main parses options and calls serve(int), which binds
 * the static server socket and starts the first session thread. Each session thread accepts one
 * connection and then starts the next waiting thread, so exactly one thread waits in accept at a
 * time. Sessions on the same file name find a shared RecordServerFile in a static table, and that
 * object decides which lock requests succeed.
 */
package com.welbenex.ecs.exec;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;

import javax.swing.JOptionPane;

/**
 * Record lock server. Connections for the same file name share one cross-client lock manager.
 */
public class RecordServer extends Thread {
	// The default server port assignment
	public static final int DEFAULT_SERVER_PORT = 6586;

	public static final boolean debugMode = false;

	/**
	 * Set by service(), which makes main start without console mode, though a later "console"
	 * argument turns it back on.
	 */
	private static boolean serviceMode = false;

	/**
	 * Server supported open modes.
	 */
	public static final int OPEN_MANUAL = 0x2000;
	public static final int OPEN_AUTOMATIC = 0x4000;
	/**
	 * When this bit is absent the session is single-lock: obtaining a record lock releases the
	 * session's other record locks.
	 */
	public static final int OPEN_MULTIPLE = 0x10000;
	/**
	 * Server supported recording modes.
	 */
	public static final int OPEN_RECORD_MODES = 0x16000;

	/**
	 * Status return codes.
	 */
	public static final int STATUS_LOCK_REJECTED = 0;
	/**
	 * Lock replies are bit masks built from these values, so 5 means obtained (1) plus record
	 * changed (4), and 0 means no bits at all: rejected.
	 */
	public static final int STATUS_LOCK_OBTAINED = 1;
	public static final int STATUS_FILE_CHANGED = 2;
	public static final int STATUS_RECORD_CHANGED = 4;
	public static final int STATUS_ERROR_UNKNOWN = 8;
	public static final int STATUS_TOO_MANY = 16;

	/**
	 * Gates both verbose() and message(), and is set by the "quiet" and "verbose" arguments.
	 */
	private static boolean show = false; /* Show debugging information */
	private static boolean consoleMode = true; /* Do we have a console or not? */

	/**
	 * Copied from the eclipse flag in service(), and only used to show a dialog when the server
	 * socket cannot be opened.
	 */
	private static boolean visibleExit = false;

	/**
	 * Holds the whole argument array, option words and port number included, and is read both when
	 * choosing the bind address and when admitting remote peers.
	 */
	private static String[] acceptableHosts = null;

	private static void verbose(String message) {
		if (show)
			System.out.println(message);
	}

	private void message(String message) {
		if (show)
			System.out.println(session + ": " + message);
	}

	/**
	 * Returns true only for the OK button, whose option value is 0; cancel or closing the dialog
	 * gives false.
	 */
	private static boolean visiblePrompt(String msg) {
		int result = JOptionPane.showConfirmDialog(null, msg, msg, JOptionPane.OK_CANCEL_OPTION);
		if (result == 0)
			return true;
		return false;
	}

	/**
	 * With eclipse set, a cancelled prompt exits without starting or stopping anything.
	 */
	public static void service(boolean shutdown, boolean eclipse, String params[]) {
		serviceMode = true;
		visibleExit = (eclipse);
		if (shutdown) {
			if (eclipse && !visiblePrompt("Shutting down Record Server...")) {
				System.exit(0);
				return;
			}
			shutdown(DEFAULT_SERVER_PORT);
			System.exit(0);
		} else {
			if (eclipse && !visiblePrompt("Initializing Record Server...")) {
				System.exit(0);
				return;
			}
			main(params);
		}
	}

	/**
	 * Arguments are handled in order and a shutdown word acts on the port parsed so far, so "9000
	 * stop" stops the server on 9000 while "stop 9000" stops the one on 6586.
	 */
	public static void main(String[] args) {
		int serverPort = DEFAULT_SERVER_PORT;
		String arg = null;

		if (serviceMode)
			consoleMode = false;

		for (int i = 0; i < args.length; ++i) {
			arg = args[i];
			if (arg != null)
				if (arg.equalsIgnoreCase("quiet"))
					RecordServer.show = false;
				else if (arg.equalsIgnoreCase("verbose"))
					RecordServer.show = true;
				else if (arg.equalsIgnoreCase("daemon") || arg.equalsIgnoreCase("demon"))
					consoleMode = false;
				else if (arg.equalsIgnoreCase("console"))
					consoleMode = true;
				else if (arg.equalsIgnoreCase("quit") || arg.equalsIgnoreCase("exit") || arg.equalsIgnoreCase("stop")
						|| arg.equalsIgnoreCase("shutdown"))
					shutdown(serverPort);
				else if (arg.equalsIgnoreCase("help") || arg.equals("?")) {
					System.out.println("RecordServer [options] [server_port_#]");
					System.out.println("");
					System.out.println(
							"Options: quiet, verbose, daemon, console, stop, help, {server-port-number}");
				} else {
					try {
						// Any word that is not an option and not a number leaves the port
						// unchanged.
						serverPort = Integer.parseInt(args[i].trim());
					} catch (Exception ex) {
						// Ignore conversion failure.
					}
				}
		}

		acceptableHosts = args;

		verbose("Elastic COBOL Record Server");
		verbose("Copyright (C) 2010-2019 Example Systems Corp.  All Rights Reserved.");
		verbose("");
		verbose("Starting server on port " + serverPort + "...");
		serve(serverPort);
	}

	/**
	 * Sends the handshake that run() expects, file name then mode, with mode -1 so the server's
	 * serve(int, String) takes it as a shutdown request; the process exits whether or not the send
	 * worked.
	 */
	private static void shutdown(int serverPort) {
		/* Create a session to a local server on the given port. */
		try {
			Socket s = new Socket("127.0.0.1", serverPort);
			DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF("quit");
			out.writeInt(-1);
			out.flush();
			out.close();
			s.close();
		} catch (Exception e) {
			System.out.println("Error occurred shutting down server:");
			e.printStackTrace(System.out);
		}
		System.exit(0);
	}

	/** This machine only, unless an argument names another host (or ANY) to admit. */
	private static InetAddress bindAddress() {
		if (acceptableHosts != null)
			for (String host : acceptableHosts)
				if (host.equalsIgnoreCase("ANY") || host.indexOf('.') > 0 || host.indexOf(':') >= 0)
					return null;
		return InetAddress.getLoopbackAddress();
	}

	private static ServerSocket ssocket = null;
	/**
	 * Only the single waiting thread increments this, and each thread starts the next one after
	 * its own increment, so the increments happen one after another.
	 */
	private static int sessionCounter = 0;
	private int session = 0;

	private Socket socket = null;
	private boolean localConnection = false;
	private DataInputStream is;
	private DataOutputStream os;

	/**
	 * Replaces any earlier server socket, starts the first session thread, and then, only in
	 * console mode, reads commands from standard input until one quits.
	 */
	public static void serve(int serverPort) {
		try {
			/* Close it if we can, so we can create another. */
			if (ssocket != null) {
				ssocket.close();
				ssocket = null;
			}
			// A backlog of 50 pending connections; bindAddress() decides loopback only or all
			// addresses.
			ssocket = new ServerSocket(serverPort, 50, bindAddress());
			ssocket.setSoTimeout(0);      /* forever */
		} catch (IOException e) {
			verbose("ERROR: Could not open ServerSocket: " + e);
			if (visibleExit)
				JOptionPane.showMessageDialog(null, "Record Server Already Executing\nMust Shutdown Before Start");
			// The process exits when the port cannot be bound, for example when a server already
			// holds it.
			System.exit(0);
			return;
		}
		verbose("ServerSocket successfully opened.");

		new RecordServer().start();

		/* Can we handle console input? */
		if (!consoleMode)
			return;

		/*
		 * Read input lines coming from the user to control the server. If we
		 * see a quit command then we get out of here instead.
		 */
		try {
			BufferedReader reader = new BufferedReader(new InputStreamReader(System.in));
			String line;
			boolean quit = false;
			do {
				line = reader.readLine();
				if (line == null)
					return;
				if (line != null) {
					line = line.toUpperCase();
					// Any line starting with E, X or Q quits, so "exit", "x" and "quit" all stop
					// the server; end of input stops console reading while the server keeps
					// running.
					if (line.startsWith("E") || line.startsWith("X") || line.startsWith("Q"))
						quit = true;
					// A line starting with V prints version information and the loop keeps
					// reading.
					if (line.startsWith("V"))
						Version.outputVersion();
				}
				System.out.println("ConsoleCommand> " + line);
			} while (!quit);
		} catch (Exception ex) {
		}
		// Reached after a quit command or a console read failure, and ends the process with all
		// session threads.
		System.exit(0);
	}

	@Override
	public void run() {
		// Created before accept so the finally block below can start it whether accept succeeds or
		// throws.
		RecordServer nextSession = new RecordServer();
		try {
			sessionCounter++;
			session = sessionCounter;

			if (show)
				message("Session Waiting on Connection");
			try {
				socket = ssocket.accept();
				socket.setSoTimeout(0);      /* forever */
				socket.setTcpNoDelay(true);
			} finally {
				// start the next session waiting for a connection
				nextSession.start();
			}

			InetAddress inetAddress = socket.getInetAddress();
			if (show)
				message("Session Verifying Connection to " + inetAddress);
			byte[] address = inetAddress.getAddress();

			if (address[0] == 127 && address[1] == 0 && address[2] == 0 && address[3] == 1) {
				localConnection = true;
				message("Local Host Connection Accepted");
			} else {
				/*
				 * Is this address acceptable?
				 */
				boolean accepted = false;
				// A remote peer is admitted only if some argument equals its textual address,
				// ignoring case, or is "ANY"; otherwise its socket is closed with no reply.
				if (acceptableHosts != null)
					for (int i = 0; i < acceptableHosts.length; ++i)
						if (acceptableHosts[i].equalsIgnoreCase(inetAddress.getHostAddress()))
							accepted = true;
						else if (acceptableHosts[i].equalsIgnoreCase("ANY"))
							accepted = true;

				if (!accepted) {
					message("Connection refused to " + inetAddress + ".");
					socket.close();
					return; /* Not allowed to access this resource. */
				}
			}

			is = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
			os = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
			if (show)
				message("Session established.");
			try {
				/* Now start serving here. */
				String filename = is.readUTF();
				int mode = is.readInt();
				serve(mode, filename);
				if (show)
					message("Session is closed.");
			} catch (Exception ex) {
			}
			// Each close has its own try so a failure in one still lets the others run.
			try {
				is.close();
			} catch (Exception ex) {
			}
			try {
				os.flush();
				os.close();
			} catch (Exception ex) {
			}
			try {
				socket.close();
			} catch (Exception ex) {
			}
		} catch (Exception ex) {
		}
	}

	/* Keep track of the different file names we are locking for clients. */
	private static Hashtable<String, RecordServerFile> recordServerFiles = new Hashtable<String, RecordServerFile>();

	/**
	 * Command codes: 1 exclusive lock and 2 its release, 3 record lock, 4 record unlock, 5 unlock
	 * all, 6 record lock with timeout, 0 unlock all and end. Only 1, 3 and 6 write a reply; other
	 * codes are ignored without one.
	 */
	public void serve(int mode, String filename) {
		// A negative mode is a shutdown request: a local peer ends the whole process, any other
		// peer is just disconnected.
		if (mode < 0) {
			if (localConnection)
				System.exit(0);
			if (show)
				message("Shutdown request ignored from non-local connection.");
			return;
		}

		boolean single = ((mode & OPEN_MULTIPLE) == 0);

		RecordServerFile recordServerFile = null;
		// The get-or-create runs under the table's lock so two sessions naming the same file at
		// once end up with one shared object.
		synchronized (recordServerFiles) {
			recordServerFile = recordServerFiles.get(filename);
			if (recordServerFile == null) {
				recordServerFiles.put(filename, recordServerFile = new RecordServerFile(filename));
				if (show)
					message("Creating new RecordServerFile for '" + filename + "';" + mode + " " + recordServerFile);
			} else {
				if (show)
					message(
							"Obtained current RecordServerFile for '" + filename + "';" + mode + " " + recordServerFile);
			}
		}
		// A null session skips the command loop and goes straight to removeSession.
		SessionManager session = recordServerFile.addRecordSession(mode);

		boolean haveExclusiveLock = false;
		if (session != null)
			try {
				int command = 0;
				do {
					command = is.readInt();
					/* Exclusive LOCK command */
					if (command == 1) {
						// A repeat request while this session already holds the exclusive lock is
						// answered as obtained without asking the file again.
						if (haveExclusiveLock) {
							if (show)
								message("EXCLUSIVE (PRE-EXISTING)");
							os.writeInt(STATUS_LOCK_OBTAINED);
							os.flush();
						} else if (recordServerFile.setExclusiveLock()) {
							if (show)
								message("EXCLUSIVE OBTAINED");
							os.writeInt(STATUS_LOCK_OBTAINED);
							os.flush();
							haveExclusiveLock = true;
						} else {
							if (show)
								message("EXCLUSIVE REJECTED");
							os.writeInt(STATUS_LOCK_REJECTED);
							os.flush();
						}
					}
					/* Exclusive UNLOCK command */
					else if (command == 2) {
						if (show)
							message("UN-EXCLUSIVE");
						// Only the holder releases the exclusive lock, so an unlock from another
						// session changes nothing; no reply is written.
						if (haveExclusiveLock) {
							recordServerFile.clearExclusiveLock();
							haveExclusiveLock = false;
						}
					}
					/* Record LOCK comand */
					else if (command == 3) {
						long recordNumber = is.readLong();

						int notifyResult = recordServerFile.lock(session, recordNumber);

						boolean show_record = ((notifyResult & STATUS_RECORD_CHANGED) != 0);
						boolean show_file = ((notifyResult & STATUS_FILE_CHANGED) != 0);

						// The full mask goes back to the client, so change flags come with the
						// lock status.
						if ((notifyResult & STATUS_LOCK_OBTAINED) != 0) {
							/* Respond with the lock has been obtained. */
							os.writeInt(notifyResult);
							os.flush();

							/* Single-lock mode: release the session's other record locks. */
							if (single && recordNumber >= 0) {
								if (show)
									message("UNLOCK ALL BUT " + recordNumber);

								recordServerFile.unlockAllBut(session, recordNumber);
							}

							if (show)
								message("LOCK " + recordNumber + " OBTAINED (" + ((show_record) ? "R" : "")
										+ ((show_file) ? "F" : "") + ")");
						} else {
							os.writeInt(notifyResult);
							os.flush();
							if (show)
								message("LOCK " + recordNumber + " REJECTED (" + ((show_record) ? "R" : "")
										+ ((show_file) ? "F" : "") + ")");
						}
					} else if (command == 4) {
						long recordNumber = is.readLong();
						if (show)
							message("UNLOCK " + recordNumber);
						recordServerFile.unlock(session, recordNumber);
					} else if (command == 5 || command == 0) {
						if (show)
							message("UNLOCK ALL");
						recordServerFile.unlockSession(session);
					} else if (command == 6) {
						long recordNumber = is.readLong();
						long timeoutDelay = is.readLong();

						// Same as command 3, but the timeout delay read from the client is handed
						// to RecordServerFile.lock along with the record number.
						int notifyResult = recordServerFile.lock(session, recordNumber, timeoutDelay);

						boolean show_record = ((notifyResult & STATUS_RECORD_CHANGED) != 0);
						boolean show_file = ((notifyResult & STATUS_FILE_CHANGED) != 0);

						if ((notifyResult & STATUS_LOCK_OBTAINED) != 0) {
							/* Respond with the lock has been obtained. */
							os.writeInt(notifyResult);
							os.flush();

							/* Single-lock mode: release the session's other record locks. */
							if (single && recordNumber >= 0) {
								if (show)
									message("UNLOCK ALL BUT " + recordNumber);

								recordServerFile.unlockAllBut(session, recordNumber);
							}

							if (show)
								message("BLOCKING LOCK " + recordNumber + " OBTAINED (" + ((show_record) ? "R" : "")
										+ ((show_file) ? "F" : "") + ")");
						} else {
							os.writeInt(notifyResult);
							os.flush();
							if (show)
								message("BLOCKING LOCK " + recordNumber + " REJECTED (" + ((show_record) ? "R" : "")
										+ ((show_file) ? "F" : "") + ")");
						}
					}
				} while (command != 0);
				if (haveExclusiveLock)
					recordServerFile.clearExclusiveLock();
			} catch (Exception ex) {
				// A dropped connection ends the loop with an exception, so the exclusive lock is
				// released here as well as after a normal end.
				if (haveExclusiveLock)
					recordServerFile.clearExclusiveLock();
			}

		// Runs after both normal and failed command handling, and also when no session was
		// created.
		recordServerFile.removeSession(session);
	}
}
