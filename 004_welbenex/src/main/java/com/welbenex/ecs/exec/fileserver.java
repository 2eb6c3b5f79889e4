/*
 * Runs a TCP file server bound to the loopback address. main parses the command line, then may
 * send a shutdown byte to a running server, start a new one, or both; server gives each accepted
 * connection its own fileserver thread. Each thread's run loop reads a one-byte command and its
 * big-endian fields, passes them to a sequential file object or to an indexed file declared over
 * the connection, and writes the result back. Names sent by clients go through localFilename,
 * which applies the security file and the server directory that main loaded. Connections opening
 * the same indexed file name share one open file through the static registries, and run's cleanup
 * releases that sharing when a client leaves.
 */
package com.welbenex.ecs.exec;

import com.welbenex.ecs.exec.fileprotocol.file;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JOptionPane;

public class fileserver extends Thread
{
	public static String version()
	{
		return Version.getVersion();
	}

	/**
	 * Destination of msg output. These settings are static, so every connection thread shares
	 * them, and main sets them before the server starts.
	 */
	private static PrintStream pout = System.out;
	/**
	 * When true, run also traces each command byte, the status before it, and exceptions in
	 * indexed commands; log level 2 or higher sets it.
	 */
	private static boolean logging = false;
	/**
	 * Gates all msg output; log levels 1 and up set it.
	 */
	private static boolean show = false;
	/**
	 * Set by service from its eclipse flag, so that a failed server start shows a dialog before
	 * exiting.
	 */
	private static boolean visibleExit = false;

	/**
	 * Prints to pout only when show is true. With log level 0 the server is silent except for
	 * usage and argument errors, which are written to System.err directly.
	 */
	public static void msg(String string)
	{
		if (show == true)
			pout.println(string);
	}

	/**
	 * main uses it for both shutdown and start, and service uses it for shutdown; -p replaces it
	 * before either happens.
	 */
	private static int defaultServerPort = 6584;

	/**
	 * Command bytes of the wire protocol, read one per request by run. 0 returns the version, 1 to
	 * 20 drive the sequential file object, and 21 asks for shutdown.
	 */
	public static final byte INFO_COMMAND						= 0;
	public static final byte INIT_COMMAND						= 1;
	public static final byte OPEN_COMMAND						= 2;
	public static final byte CLOSE_COMMAND						= 3;
	public static final byte READ_COMMAND						= 4;
	public static final byte WRITE_COMMAND						= 5;
	public static final byte BACKUP_COMMAND						= 6;
	public static final byte LENGTH_COMMAND						= 7;
	public static final byte SEEK_COMMAND						= 8;
	public static final byte GETFILEPOINTER_COMMAND				= 9;
	public static final byte ISSTREAM_COMMAND					= 10;
	public static final byte ISREADABLE_COMMAND					= 11;
	public static final byte ISWRITABLE_COMMAND					= 12;
	public static final byte ISSEEKABLE_COMMAND					= 13;
	public static final byte ISOPEN_COMMAND						= 14;
	public static final byte READLOCK_COMMAND					= 15;
	public static final byte READUNLOCK_COMMAND					= 16;
	public static final byte READUNLOCK2_COMMAND				= 17;
	public static final byte WRITELOCK_COMMAND					= 18;
	public static final byte WRITEUNLOCK_COMMAND				= 19;
	public static final byte WRITEUNLOCK2_COMMAND				= 20;
	public static final byte SHUTDOWN_COMMAND					= 21;

	/**
	 * Commands for the indexed file. They are ints, but run compares them with the command byte,
	 * which can hold them because all are below 128.
	 */
	public static final int IDX_DECLARE							= 64;
	public static final int IDX_END_DECLARE						= 65;
	public static final int IDX_OPEN							= 66;
	public static final int IDX_CLOSE							= 67;
	public static final int IDX_START							= 68;
	public static final int IDX_READ							= 69;
	public static final int IDX_READNEXT						= 70;
	public static final int IDX_WRITE							= 71;
	public static final int IDX_WRITENEXT						= 72;
	public static final int IDX_REWRITE							= 73;
	public static final int IDX_DELETE							= 74;
	public static final int IDX_INIT							= 75;
	public static final int IDX_ISINPUT							= 76;
	public static final int IDX_ISOUTPUT						= 77;
	public static final int IDX_ISIO							= 78;
	public static final int IDX_ISEXTEND						= 79;
	public static final int IDX_ISWRITABLE						= 80;
	public static final int IDX_FLUSH							= 85;
	public static final int IDX_RESET							= 86;
	public static final int IDX_UNLOCK							= 87;
	public static final int IDX_EXCLUSIVE						= 88;
	public static final int IDX_EXCLUSIVE_CONDITIONALLY			= 89;
	public static final int IDX_UNEXCLUSIVE						= 90;
	public static final int IDX_READPREVIOUS					= 91;

	/**
	 * Set by -d, with a trailing separator added. When non-null, localFilename prefixes every
	 * client name with it and refuses names that leave it.
	 */
	private static String serverDirectory = null;
	/**
	 * Lines of the security file given by -f. Null means no filtering; a loaded but empty file
	 * refuses every name, because no rule sets found.
	 */
	private static Vector<String> allowFiles = null;

	/**
	 * Binds to the loopback address only, with a backlog of 50, so only local clients can connect.
	 * The accept loop runs until accept throws.
	 */
	public final static void server(int serverPort)
	{
		ServerSocket	s;
		Socket			incoming;

		msg("fileserver Copyright (C) 2010-2017 Example Software.  All rights reserved.");
		msg("");
		msg("Starting fileserver on port " + serverPort);

		try
		{
			msg("Waiting for connection on " + new java.util.Date());
			s = new ServerSocket(serverPort, 50, java.net.InetAddress.getLoopbackAddress());
		}
		catch (Exception ex)
		{
			msg("Could not create server socket on port " + serverPort);
			if (visibleExit)
			{
				JOptionPane.showMessageDialog(null,
                    "File Server Already Executing\n" +
		            "Must Shutdown Before Start");
			}
			// A bind failure ends the whole process with status 0, after the dialog when
			// visibleExit is set; the return after it is never reached.
			System.exit(0);
			return;
		}

		try
		{
			while (true)
			{
				// Each accepted socket gets its own fileserver thread, so clients are served
				// concurrently while this loop goes back to accept.
				incoming = s.accept();

				fileserver serverThread = new fileserver(incoming);
				serverThread.start();
			}
		}
		catch (Exception ex)
		{
			// Leaving the loop only logs a message; the method then returns while existing
			// connection threads keep running.
			msg("Could not accept socket connection on port " + serverPort);
		}
	}

	/**
	 * Shows an OK/Cancel dialog that uses the text as both message and title; only OK returns
	 * true.
	 */
	private static boolean visiblePrompt(String msg)
	{
		int result = JOptionPane.showConfirmDialog(null, msg, msg, JOptionPane.OK_CANCEL_OPTION);
		return (result == JOptionPane.OK_OPTION) ? true : false;
	}

	/**
	 * Entry point with a GUI flag. When eclipse is set, both paths ask for confirmation first, and
	 * cancelling exits the process without doing anything else.
	 */
	public static void service(boolean shutdown, boolean eclipse, String[] args)
	{
		visibleExit = eclipse;
		if (shutdown)
		{
			// shutdown server
			if (eclipse)
			{
				if (!visiblePrompt("Shutting down File Server..."))
				{
					System.exit(0);
					return;
				}
			}
			// Sends the shutdown byte to the default port and then exits. main does not run on
			// this path, so no -p argument can have changed the port.
			shutdown(defaultServerPort);
			System.exit(0);
		}
		else
		{
			// startup server
			if (eclipse)
			{
				if (!visiblePrompt("Initializing File Server..."))
				{
					System.exit(0);
					return;
				}
			}
			// Starting goes through main, so args may still carry a port, directory, security file
			// or log level.
			main(args);
		}
	}

	public static void shutdown(int serverPort)
	{
		// shutdown server

		try
		{
			Socket s = new Socket("127.0.0.1", serverPort);
			DataOutputStream out =
				new DataOutputStream(s.getOutputStream());
		
			out.writeByte(SHUTDOWN_COMMAND);
			out.flush();
			out.close();
			s.close();

			msg("Shutdown fileserver.");
		}
		catch (Exception ex)
		{
			msg("Problem occurred during shutdown of fileserver:\n" + ex);
		}
	}

	/**
	 * Lists the command words and options main accepts, and the rule words localFilename
	 * understands in a security file.
	 */
	private static void usage(PrintStream msgPS)
	{
		msgPS.println("fileserver Copyright (C) 2010-2017 Example Software.  All rights reserved.");
		msgPS.println("");
		msgPS.println("Usage: java fileserver [start|shutdown|quit|exit|stop|restart] [-p|--port port#]");
		msgPS.println("                       [-l|--log 0|1|2] [-d|--directory server_directory]");
		msgPS.println("                       [-f|--securityfile security_file]");
		msgPS.println("");
		msgPS.println("Security File Commands:");
		msgPS.println("");
		msgPS.println("not directory");
		msgPS.println("match x\t\t\tnot match x\ncimatch x\t\tnot cimatch x");
		msgPS.println("begin x\t\t\tnot begin x\ncibegin x\t\tnot cibegin x");
		msgPS.println("end x\t\t\tnot end x\nciend x\t\t\tnot ciend x");
		msgPS.println("contain x\t\tnot contain x\ncicontain x\t\tnot cicontain x");
		msgPS.println("matchall");
	}

	/**
	 * Parses arguments left to right. An option word sets extraArg so that the next argument is
	 * taken as its value, and an error clears both start and stop. Shutdown runs before start,
	 * which is how restart stops a running server and then serves from this process; server then
	 * blocks in its accept loop.
	 */
	public static void main(String [] args)
	{
		boolean stop = false, start = true;

		// 0 means the next argument is a command word; 1 expects a port, 2 a directory, 3 a
		// security file and 4 a log level.
		int extraArg = 0;
		// Kept only for the error message when the last option has no value.
		String priorArg = "";

		for (String anArg : args)
		{
			switch (extraArg)
			{
				case 1:
				{
					// port number
					try
					{
						// Integer.decode also accepts hex and octal forms, so '0x10' gives port
						// 16.
						defaultServerPort = Integer.decode(anArg).intValue();
					}
					catch (Exception ex)
					{
						System.err.println("fileserver:  invalid port number");
						System.err.println("");
						usage(System.err);
						stop = start = false;
					}
					extraArg = 0;
					break;
				}
				case 2:
				{
					// server directory
					serverDirectory = anArg;
					// The trailing separator lets localFilename concatenate directly: 'data'
					// becomes 'data/' on a '/' system.
					if (!serverDirectory.endsWith(File.separator))
						serverDirectory += File.separator;
					msg("Serving for directory '" + serverDirectory + "'");
					extraArg = 0;
					break;
				}
				case 3:
				{
					// security file
					try
					{
						// Each line of the file becomes one rule, stored as read. A read error
						// stops loading and keeps the lines read so far; only a failure to open
						// the file is reported as an error.
						BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(anArg)));
						try
						{
							String allow;
							allowFiles = new Vector<String>();
							while (true)
							{
								allow = in.readLine();
								if (allow == null)
									break;
								allowFiles.addElement(allow);
							}
							in.close();
						}
						catch (Exception ex1)
						{
							try
							{
								in.close();
							}
							catch (Exception ex2)
							{
							}
						}
					}
					catch (Exception ex1)
					{
						System.err.println("fileserver: Could not find security file '" + anArg + "'");
						System.err.println("");
						usage(System.err);
						stop = start = false;
					}
					extraArg = 0;
					break;
				}
				case 4:
				{
					try
					{
						// Level 0 turns output off, 1 enables msg only, and 2 or any other number
						// also enables per-command tracing in run. A value that is not a number is
						// an error.
						switch (Integer.decode(anArg).intValue())
						{
							case 0:
								show = logging = false;
								break;
							case 1:
								show = true;
								logging = false;
								break;
							case 2:
								show   = true;
								logging = true;
								break;
							default:
								show   = true;
								logging = true;
						}
					}
					catch (Exception ex)
					{
						System.err.println("fileserver: invalid log level '" + anArg + "'");
						System.err.println("");
						usage(System.err);
						stop = start = false;
					}
					extraArg = 0;
					break;
				}
				default:
				{
					if (anArg.equalsIgnoreCase("start"))
					{
						start = true;
						stop = false;
					}
					else if (anArg.equalsIgnoreCase("restart"))
						stop = start = true;
					else if (anArg.equalsIgnoreCase("shutdown") ||
						     anArg.equalsIgnoreCase("quit") ||
						     anArg.equalsIgnoreCase("exit") ||
						     anArg.equalsIgnoreCase("stop"))
					{
						stop = true;
						start = false;
					}
					else if (anArg.equals("-p") || anArg.equals("--port"))
  						extraArg = 1;
					else if (anArg.equals("-d") || anArg.equals("--directory"))
  						extraArg = 2;
					else if (anArg.equals("-f") || anArg.equals("--securityfile"))
  						extraArg = 3;
					else if (anArg.equals("-l") || anArg.equals("--log"))
  						extraArg = 4;
					else if (anArg.equals("-h") || anArg.equals("--help"))
  					{
						usage(System.out);
						stop = start = false;
					}
					else
					{
						System.err.println("fileserver:  command '" + anArg + "' invalid");
						System.err.println();
						usage(System.err);
						stop = start = false;
					}

					break;
				}
			}
			priorArg = anArg;
		}

		// An option at the end without its value is an error, for example 'start -p'.
		if (extraArg != 0)
		{
			System.err.println("fileserver:  expecting argument following '" + priorArg + "'");
			System.err.println();
			usage(System.err);
			stop = start = false;
		}

		if (stop)
			shutdown(defaultServerPort);

		if (start)
			server(defaultServerPort);
	}

	/**
	 * Per-connection state: the socket, a sequence number for log lines, and the indexed file this
	 * connection has declared or now shares.
	 */
	private Socket			client = null;
	private int				clientNumber = 0;
	private idxFile			serverIdxFile = null;
	/**
	 * Set by IDX_END_DECLARE; duplicates ends up holding the flag of the last key read.
	 */
	private int				masterRecordAddress = 0;
	private boolean			duplicates = false;
	private int				numberOfKeys = 0;
	/**
	 * Last status returned by the indexed file. It is sent back in most indexed replies and shown
	 * in trace output.
	 */
	private int				iostatus = 0;
	/**
	 * Local name from the last IDX_DECLARE. It is the key into fileregistry, so connections that
	 * declare the same name share one open file.
	 */
	private String			filename = null;

	/**
	 * Incremented for each accepted connection to number it; the number is used for logging and as
	 * the clientregistry key.
	 */
	private static int			clientCount = 0;
	/**
	 * Maps a local indexed file name to the tracker that holds the shared open file and its user
	 * count. IDX_OPEN, IDX_CLOSE and run's cleanup access it under its own lock.
	 */
	private static Hashtable<String, FileCountTracker>		fileregistry = new Hashtable<String, FileCountTracker>();
	/**
	 * Maps a connection number to the file name it has opened or is sharing. This lets IDX_OPEN
	 * and cleanup tell a connection's own registration apart from another connection's.
	 */
	private static Hashtable<Integer, String>			clientregistry = new Hashtable<Integer, String>();

	/**
	 * Runs on the accepting thread, so numbers are handed out in accept order before the
	 * connection thread starts.
	 */
	public fileserver(Socket client)
	{
		clientCount++;
		this.clientNumber = clientCount;

		msg(clientNumber + ": Serving remote connection " + client.getInetAddress() + ":" + client.getPort() +
			" to local connection " + client.getLocalAddress() + ":" + client.getLocalPort() +
			" on " + new java.util.Date());

		this.client = client;
	}

	/**
	 * Compares canonical paths, which resolve '..' and symbolic links. Path.startsWith matches
	 * whole name elements, so '/srv/data2/x' is not inside '/srv/data/'. An empty directory means
	 * the working directory, and any error counts as outside.
	 */
	private static boolean isInsideDirectory(String directory, String path)
	{
		try
		{
			File base = new File(directory.isEmpty() ? "." : directory).getCanonicalFile();
			File target = new File(path).getCanonicalFile();
			return target.toPath().startsWith(base.toPath());
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Reads an int length followed by that many bytes. Any failure, including end of stream or a
	 * negative length, yields null, which callers treat as a broken connection.
	 */
	private final byte[] readBytes(DataInputStream in)
	{
		try
		{
			int length = in.readInt();
			byte[] byteArray = new byte[length];
			in.readFully(byteArray);
			return byteArray;
		}
		catch (Exception ex)
		{
			return null;
		}
	}

	/**
	 * Reads an int count followed by that many two-byte chars, in the form
	 * DataOutputStream.writeChar produces; any failure yields null.
	 */
	private final String readString(DataInputStream in)
	{
		try
		{
			int length = in.readInt();
			char[] charArray = new char[length];
			for (int i = 0; i < length; i++)
			{
				charArray[i] = in.readChar();
			}
			return new String(charArray);
		}
		catch (Exception ex)
		{
			return null;
		}
	}
	
	/**
	 * Writes the array length and then its bytes, the form readBytes expects. A null array or a
	 * write error gives false, which callers do not check.
	 */
	private final boolean writeBytes(DataOutputStream out, byte[] byteArray)
	{
		try
		{
			int length = byteArray.length;
			out.writeInt(length);
			out.write(byteArray, 0, length);
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}

	/**
	 * Writes the char count and then one byte per char, keeping only the low eight bits of each
	 * char, unlike the two bytes per char that readString takes. Only the INFO reply uses it.
	 */
	private final boolean writeString(DataOutputStream out, String string)
	{
		try
		{
			int length = string.length();
			out.writeInt(length);
			for (int i = 0; i < length; i++)
			{
				out.write((byte)string.charAt(i));
			}
			return true;
		}
		catch (Exception ex)
		{
			return false;
		}
	}
	
	/**
	 * Serves one connection. Each loop pass reads one command byte and its fields, calls the file
	 * object and writes the reply, flushing because output is buffered. A command byte with no
	 * case is ignored. End of stream or any uncaught exception leaves the loop through the outer
	 * catch; the code after it closes files, releases shared registrations and closes the socket.
	 */
	@Override
	public void run()
	{
		DataInputStream in = null;
		DataOutputStream out = null;

		try
		{
			in = new DataInputStream(
					new BufferedInputStream(client.getInputStream()));
			out = new DataOutputStream(
					new BufferedOutputStream(client.getOutputStream()));
		}
		catch (Exception ex)
		{
			msg(clientNumber + ": Could not obtain input/output stream from client.");
			try
			{
				in.close();
				out.flush();
				out.close();
				client.close();
			}
			catch (Exception ex2)
			{
			}
			return;
		}

		// Handles commands 1 to 20 for one sequential file per connection; INIT_COMMAND gives it
		// its file.
		file		fileProtocol = new file();

		try
		{
			// leaving this loop closes the connection
			commandLoop:
			while (true)
			{
				if (logging)
					msg(clientNumber + ":Waiting for Command (IOStatus=" + iostatus + ")");
				byte command = in.readByte();
				if (logging)
					msg(clientNumber + ":*" + command);

				switch (command)
				{
					case INFO_COMMAND:
					{
						// The reply is the version string followed by a zero byte.
						writeString(out, version());

						out.writeByte(0);
						out.flush();
						break;
					}
					case INIT_COMMAND:
					{
						// Fields: a boolean line-sequential flag, then the file name as an int
						// count followed by two-byte chars.
						boolean lineSequential = in.readBoolean();
	
						String tempString = readString(in);

						// A broken name string ends the connection without a reply. A name refused
						// by localFilename gets a false reply before the connection ends.
						if (tempString == null)
							break commandLoop;

						tempString = localFilename(tempString);
						if (tempString == null)
						{
							out.writeBoolean(false);
							out.flush();
							break commandLoop;
						}

						msg(clientNumber + ": Opening file '" + tempString + "', lineSequential=" + lineSequential);

						boolean tempBoolean = fileProtocol.initWithLocalFilename(tempString, lineSequential);
						out.writeBoolean(tempBoolean);
						out.flush();
						break;
					}
					case OPEN_COMMAND:
					{
						int tempInt = in.readInt();
						// Bit 0x800 is always set on the mode passed to the sequential file's open
						// and close, whereas the indexed open and close clear it.
						tempInt |= 0x800;
						tempInt = fileProtocol.open(tempInt);
						out.writeInt(tempInt);
						out.flush();
						break;
					}
					case CLOSE_COMMAND:
					{
						int tempInt = in.readInt();
						tempInt |= 0x800;
						tempInt = fileProtocol.close(tempInt);
						out.writeInt(tempInt);
						out.flush();

						// When bit 0x10 is set in the close result, the reply is still sent and
						// then the connection ends.
						if ((tempInt & 0x10) != 0)
						{
							msg(clientNumber + ": Closed with lock, cannot be reopened, connection closing.");
							break commandLoop;
						}
						break;
					}
					case READ_COMMAND:
					{
						// The client gives the byte count. The reply is the int result followed by
						// the whole buffer with its length prefix, whatever the result. A negative
						// count throws and ends the connection.
						int length = in.readInt();
						byte[] byteArray = new byte[length];
						int tempInt = fileProtocol.read(byteArray, 0, length);
						out.writeInt(tempInt);
						writeBytes(out, byteArray);
						out.flush();
						break;
					}
					case WRITE_COMMAND:
					{
						// A broken byte array ends the connection without a reply.
						byte[] tempByteArray = readBytes(in);

						if (tempByteArray == null)
							break commandLoop;

						int tempInt = fileProtocol.write(tempByteArray, 0, tempByteArray.length);
						out.writeInt(tempInt);
						out.flush();
						break;
					}
					case BACKUP_COMMAND:
					{
						int tempInt = fileProtocol.backup();
						out.writeInt(tempInt);
						out.flush();
						break;
					}
					case LENGTH_COMMAND:
					{
						long tempLong = fileProtocol.length();
						out.writeLong(tempLong);
						out.flush();
						break;
					}
					case SEEK_COMMAND:
					{
						long tempLong = in.readLong();
						int tempInt = fileProtocol.seek(tempLong);
						out.writeInt(tempInt);
						out.flush();
						break;
					}
					case GETFILEPOINTER_COMMAND:
					{
						long tempLong = fileProtocol.getFilePointer();
						out.writeLong(tempLong);
						out.flush();
						break;
					}
					case ISSTREAM_COMMAND:
					{
						boolean tempBoolean = fileProtocol.isStream();
						out.writeBoolean(tempBoolean);
						out.flush();
						break;
					}
					case ISREADABLE_COMMAND:
					{
						boolean tempBoolean = fileProtocol.isReadable();
						out.writeBoolean(tempBoolean);
						out.flush();
						break;
					}
					case ISWRITABLE_COMMAND:
					{
						boolean tempBoolean = fileProtocol.isWritable();
						out.writeBoolean(tempBoolean);
						out.flush();
						break;
					}
					case ISSEEKABLE_COMMAND:
					{
						boolean tempBoolean = fileProtocol.isSeekable();
						out.writeBoolean(tempBoolean);
						out.flush();
						break;
					}
					case ISOPEN_COMMAND:
					{
						boolean tempBoolean = fileProtocol.isOpen();
						out.writeBoolean(tempBoolean);
						out.flush();
						break;
					}
					case READLOCK_COMMAND:
					{
						long tempLong = in.readLong();
						int tempInt = in.readInt();
						tempInt = fileProtocol.readLock(tempLong, tempInt);
						out.writeInt(tempInt);
						out.flush();
						break;
					}
					case READUNLOCK_COMMAND:
					{
						long tempLong = in.readLong();
						int tempInt = in.readInt();
						// The four unlock commands send no reply, so the client gets nothing back
						// for them.
						fileProtocol.readUnlock(tempLong, tempInt);
						break;
					}
					case READUNLOCK2_COMMAND:
					{
						int tempInt = in.readInt();
						fileProtocol.readUnlock(tempInt);
						break;
					}
					case WRITELOCK_COMMAND:
					{
						long tempLong = in.readLong();
						int tempInt = in.readInt();
						tempInt = fileProtocol.writeLock(tempLong, tempInt);
						out.writeInt(tempInt);
						out.flush();
						break;
					}
					case WRITEUNLOCK_COMMAND:
					{
						long tempLong = in.readLong();
						int tempInt = in.readInt();
						fileProtocol.writeUnlock(tempLong, tempInt);
						break;
					}
					case WRITEUNLOCK2_COMMAND:
					{
						int tempInt = in.readInt();
						fileProtocol.writeUnlock(tempInt);
						break;
					}
					case SHUTDOWN_COMMAND:
					{
						if (client.getInetAddress().getHostAddress().equals("127.0.0.1"))
						{
							msg(clientNumber + ": Shutting down by request of " + client.getInetAddress());
							try
							{
								in.close();
								out.flush();
								out.close();
								client.close();
							}
							catch (Exception ex2)
							{
							}
							// Exits the whole process, which ends every other connection thread
							// without running its cleanup.
							System.exit(0);
						}
						msg(clientNumber + ": Ignoring shutdown request of " + client);
						break;
					}
					case IDX_DECLARE:
					{
						synchronized (this)
						{
							try
							{
								Display			dependingOn;
								boolean			id_optional;
								int				id_reserve;
								int				id_accessMode;
								int				id_blockFrom, id_blockTo;
								boolean			id_isRecords;
								int				id_recordFrom, id_recordTo;
								int				id_newModes;
								int				id_keyCompression, id_dataCompression, id_idxFormat;
	
								dependingOn = null;
								// Fields in order: optional flag, name, reserve, access mode,
								// block range, records flag, record range, depending-on flag, new
								// modes, then key compression, data compression and index format.
								// Any exception here ends the connection.
								id_optional = in.readBoolean();
								filename = readString(in);

								msg(clientNumber + ": Declare Index file '" + filename + "'");

								// The index file object is obtained with the name exactly as sent,
								// prefix included, before the name is split and mapped.
								serverIdxFile = RecordFile.getIdxFile((Vector<basicFile>)null, filename);
								// the format ("MF:") stays on the name the file is declared with
								String format = "";
								// Everything up to the last ':' is kept as a format prefix, the
								// rest is mapped to a local name, and the two are joined again for
								// declare. For example, 'MF:data.idx' gives format 'MF:' and name
								// 'data.idx'. A colon at position 0 is not split off.
								int lio = filename.lastIndexOf(':');
								if (lio > 0)
								{
									format = filename.substring(0, lio + 1);
									filename = filename.substring(lio + 1);
								}
								filename = localFilename(filename);
								// A refused name ends the connection without reading the remaining
								// fields or replying.
								if (filename == null)
									break commandLoop;
			
								id_reserve = in.readInt();
								id_accessMode = in.readInt();
					
								id_blockFrom = in.readInt();
								id_blockTo = in.readInt();
					
								id_isRecords = in.readBoolean();
								id_recordFrom = in.readInt();
								id_recordTo = in.readInt();
		
								// Only a presence flag is sent. When it is true a Display(1) is
								// created; otherwise null is passed.
								if (in.readBoolean())
								{
									dependingOn = new Display(1);
								}
					
								id_newModes = in.readInt();
	
								id_keyCompression = in.readInt();
								id_dataCompression = in.readInt();
								id_idxFormat = in.readInt();
	
								serverIdxFile.declare(id_optional, format + filename, 
										id_reserve, null,
										id_accessMode, null,
										id_blockFrom, id_blockTo, id_isRecords, id_recordFrom, id_recordTo, 
										dependingOn, id_newModes);
	
								// Compression and format settings are applied after declare.
								// IDX_DECLARE sends no reply.
								serverIdxFile.setKeyCompress(id_keyCompression);
								serverIdxFile.setDataCompress(id_dataCompression);
								serverIdxFile.setIdxFormat(id_idxFormat);
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_DECLARE");
								break commandLoop;
							}
							break;
						}
					}
					// Needs a prior IDX_DECLARE: while serverIdxFile is still null, endDeclare
					// throws and the connection ends.
					case IDX_END_DECLARE:
					{
						synchronized (this)
						{
							try
							{
								// One Memory object is shared by all keys of this declaration.
								Memory m = new Memory(16384);
	
								masterRecordAddress = in.readInt();
	
								numberOfKeys = in.readInt();
	
								// Each key arrives as a class name, a duplicates flag, an int that
								// is read and discarded, and the key bytes.
								for (int i = 0; i < numberOfKeys; i++)
								{
									String className = readString(in);
									duplicates = in.readBoolean();
									// The first key never allows duplicates, whatever the client
									// sent. Other keys pass 512 when their flag is set and 0
									// otherwise.
									if (i == 0)
										duplicates = false;
									in.readInt();
					
									byte[] tempByteArray = readBytes(in);
					
									serverIdxFile.alternateKey(
										Variable.fromIdxByteArray(className, tempByteArray, m, masterRecordAddress), 
										(duplicates? 512: 0)
									);
								}
	
								serverIdxFile.endDeclare();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_END_DECLARE");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_OPEN:
					{
						// IDX_OPEN, IDX_CLOSE and cleanup all lock fileregistry, so looking up,
						// opening and registering a shared file happen as one step across
						// connections.
						synchronized (fileregistry)
						{
							try
							{
								int tempInt = in.readInt();

								// remove lock option
								tempInt &= ~0x800;

								// Looked up by the name from this connection's last IDX_DECLARE.
								FileCountTracker thisfile = fileregistry.get(filename);

								msg(clientNumber + ": Opening Index file '" + filename + "', mode=" + tempInt);
								boolean tempBoolean;

								Integer ci = new Integer(clientNumber);

								// First opener: it opens its own file and registers it only when
								// the status lies strictly between -10 and 10. Status 0 registers
								// the file; status 35 leaves it unregistered, so the next opener
								// of the name opens its own file.
								if (thisfile == null)
								{
									tempBoolean = serverIdxFile.open(tempInt);
									iostatus = serverIdxFile.priorError();
									if ((iostatus > -10) && (iostatus < 10))
									{
										fileregistry.put(filename, thisfile = new FileCountTracker(serverIdxFile));
										clientregistry.put(ci, filename);
									}
								}
								else
								{
									// If the same connection opens its registered name again, it
									// reopens its own file object. Another connection instead
									// joins the shared file: it counts itself in, swaps its own
									// declared file for the shared one, and reports status 0 and
									// true without calling open.
									String fname = clientregistry.get(ci);
									if (filename.equals(fname))
									{
										msg(clientNumber + ": Attempting to reopen a file without closing it first.");
										tempBoolean = serverIdxFile.open(tempInt);
										iostatus = serverIdxFile.priorError();
									}
									else
									{
										msg(clientNumber + ": Sharing previously opened indexed file.");
										thisfile.incCount();
										serverIdxFile = thisfile.getIdxFile();
										iostatus = 0;
										tempBoolean = true;
										clientregistry.put(ci, filename);
									}
								}
								// Reply: the status int, then the boolean result.
								out.writeInt(iostatus);
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_OPEN");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_CLOSE:
					{
						synchronized (fileregistry)
						{
							try
							{
								int tempInt = in.readInt();
								// remove lock option
								tempInt &= ~0x800;

								FileCountTracker thisfile = fileregistry.get(filename);

								msg(clientNumber + ": Closing Index file '" + filename + "', mode=" + tempInt);

								boolean tempBoolean;

								try
								{
									// The connection's registration is dropped only if it points
									// at this file name.
									Integer ci = new Integer(clientNumber);
									String fname = clientregistry.get(ci);
									if (filename.equals(fname))
									{
										clientregistry.remove(ci);
									}
								}
								catch (Exception e)
								{
								}

								if (thisfile != null)
								{
									synchronized (thisfile)
									{
										// When decCount returns false, nothing is closed and
										// success with status 0 is reported. When it returns true,
										// this connection closes the file and removes the registry
										// entry.
										if (!thisfile.decCount())
										{
											iostatus = 0;
											tempBoolean = true;
										}
										else
										{
											tempBoolean = serverIdxFile.close(tempInt);
											iostatus = serverIdxFile.priorError();
											fileregistry.remove(filename);
										}
									}
								}
								else
								{
									// A file that was never registered, for example because its
									// open status fell outside the sharing window, is closed
									// directly.
									tempBoolean = serverIdxFile.close(tempInt);
									iostatus = serverIdxFile.priorError();
								}
								out.writeInt(iostatus);
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_CLOSE");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_START:
					{
						synchronized (this)
						{
							try
							{
								// Fields: comparison operator, a records int and the key bytes.
								// The reply is the status, the key offset from
								// getFileMarkerKeyOffset, and the boolean result.
								int comparisonOperator = in.readInt();
								int records = in.readInt();
					
								byte[] tempByteArray = readBytes(in);
					
								boolean tempBoolean = serverIdxFile.start(comparisonOperator, records, tempByteArray);
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeInt(serverIdxFile.getFileMarkerKeyOffset());
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_START");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_READ:
					{
						synchronized (this)
						{
							try
							{
								// Fields: mode, timeout as a double, an int and the record bytes;
								// the reply carries status, key offset and the returned bytes.
								// READ passes false as the first readNetwork argument, READNEXT
								// and READPREVIOUS pass true, and READPREVIOUS adds a trailing -1.
								int mode = in.readInt();
								double timeout = in.readDouble();
								int tempInt = in.readInt();
								byte[] tempByteArray = readBytes(in);
					
								tempByteArray = serverIdxFile.readNetwork(false, tempInt, tempByteArray, mode, timeout);
			
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeInt(serverIdxFile.getFileMarkerKeyOffset());
					
								writeBytes(out, tempByteArray);
					
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_READ");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_READPREVIOUS:
					{
						synchronized (this)
						{
							try
							{
								int mode = in.readInt();
								double timeout = in.readDouble();
								int tempInt = in.readInt();
								byte[] tempByteArray = readBytes(in);
					
								tempByteArray = serverIdxFile.readNetwork(true, tempInt, tempByteArray, mode, timeout, -1);
			
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeInt(serverIdxFile.getFileMarkerKeyOffset());
					
								writeBytes(out, tempByteArray);
					
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_READNEXT");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_READNEXT:
					{
						synchronized (this)
						{
							try
							{
								int mode = in.readInt();
								double timeout = in.readDouble();
								int tempInt = in.readInt();
								byte[] tempByteArray = readBytes(in);
					
								tempByteArray = serverIdxFile.readNetwork(true, tempInt, tempByteArray, mode, timeout);
			
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeInt(serverIdxFile.getFileMarkerKeyOffset());
					
								writeBytes(out, tempByteArray);
					
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_READNEXT");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_WRITE:
					{
						synchronized (this)
						{
							try
							{
								int mode = in.readInt();
								double timeout = in.readDouble();
								// Fields: mode, timeout, a boolean, an int and the record bytes.
								// The boolean and the int go to writeNetwork unchanged.
								boolean tempBoolean = in.readBoolean();
									
								int tempInt = in.readInt();
								byte[] tempByteArray = readBytes(in);

								tempBoolean = serverIdxFile.writeNetwork(tempBoolean, tempInt, tempByteArray, mode, timeout);
			
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeInt(serverIdxFile.getFileMarkerKeyOffset());
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_WRITE");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_WRITENEXT:
					{
						synchronized (this)
						{
							try
							{
								boolean tempBoolean = in.readBoolean();
									
								int tempInt = in.readInt();
								byte[] tempByteArray = readBytes(in);

								// IDX_WRITENEXT sends no mode or timeout, so 0 and 0 are passed.
								tempBoolean = serverIdxFile.writeNetwork(tempBoolean, tempInt, tempByteArray, 0, 0);
			
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeInt(serverIdxFile.getFileMarkerKeyOffset());
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_WRITENEXT");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_REWRITE:
					{
						synchronized (this)
						{
							try
							{
								int mode = in.readInt();
								double timeout = in.readDouble();
								int tempInt = in.readInt();
								byte[] tempByteArray = readBytes(in);
					
								// Same request and reply shape as IDX_READ, except that the reply
								// ends with a boolean instead of bytes.
								boolean tempBoolean = serverIdxFile.rewriteNetwork(tempInt, tempByteArray, mode, timeout);
			
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeInt(serverIdxFile.getFileMarkerKeyOffset());
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_REWRITE");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_DELETE:
					{
						synchronized (this)
						{
							try
							{
								int mode = in.readInt();
								double timeout = in.readDouble();
								byte[] tempByteArray = readBytes(in);
					
								// Only mode, timeout and key bytes are sent; no int precedes the
								// bytes as it does in the other record commands.
								boolean tempBoolean = serverIdxFile.delete(tempByteArray, mode, timeout);
			
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeInt(serverIdxFile.getFileMarkerKeyOffset());
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_DELETE");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_INIT:
					{
						synchronized (this)
						{
							try
							{
								// Replies with the status only.
								serverIdxFile.init();
								out.writeInt(iostatus = serverIdxFile.priorError());

								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_INIT");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_ISINPUT:
					{
						synchronized (this)
						{
							try
							{
								// The IS queries reply with a single boolean and send no status.
								boolean tempBoolean = serverIdxFile.isInput();
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_ISINPUT");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_ISOUTPUT:
					{
						synchronized (this)
						{
							try
							{
								boolean tempBoolean = serverIdxFile.isOutput();
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_ISOUTPUT");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_ISIO:
					{
						synchronized (this)
						{
							try
							{
								boolean tempBoolean = serverIdxFile.isIO();
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_ISIO");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_ISEXTEND:
					{
						synchronized (this)
						{
							try
							{
								boolean tempBoolean = serverIdxFile.isExtend();
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_ISEXTEND");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_ISWRITABLE:
					{
						synchronized (this)
						{
							try
							{
								boolean tempBoolean = serverIdxFile.isWritable();
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_ISWRITABLE");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_FLUSH:
					{
						synchronized (this)
						{
							try
							{
								// Flush and reset reply with the status followed by the boolean
								// result.
								boolean tempBoolean = serverIdxFile.flushCache();
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_FLUSH");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_RESET:
					{
						synchronized (this)
						{
							try
							{
								boolean tempBoolean = serverIdxFile.reset();
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.writeBoolean(tempBoolean);
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_RESET");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_UNLOCK:
					{
						synchronized (this)
						{
							try
							{
								// Unlock and the three exclusive commands reply with the status
								// only.
								serverIdxFile.unlock();
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_UNLOCK");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_EXCLUSIVE:
					{
						synchronized (this)
						{
							try
							{
								serverIdxFile.exclusive();
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_EXCLUSIVE");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_EXCLUSIVE_CONDITIONALLY:
					{
						synchronized (this)
						{
							try
							{
								serverIdxFile.exclusiveConditionally();
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_EXCLUSIVE_CONDITIONALLY");
								break commandLoop;
							}
							break;
						}
					}
					case IDX_UNEXCLUSIVE:
					{
						synchronized (this)
						{
							try
							{
								serverIdxFile.unexclusive();
								out.writeInt(iostatus = serverIdxFile.priorError());
								out.flush();
							}
							catch (Exception ex)
							{
								if (logging)
									msg("Exception " + ex + " in IDX_UNEXCLUSIVE");
								break commandLoop;
							}
							break;
						}
					}
				}
			}
		}
		catch (Throwable			ex) { }
		// Cleanup after the loop, whatever ended it, starts by closing the sequential file if it
		// is still open.
		if (fileProtocol != null)
			if (fileProtocol.isOpen())
				fileProtocol.close(0);

		Integer ci = new Integer(clientNumber);

		// Registry release runs under the same lock as IDX_OPEN and IDX_CLOSE.
		synchronized (fileregistry)
		{
			FileCountTracker shared = (filename != null) ? fileregistry.get(filename) : null;
			boolean sharer = (shared != null) && filename.equals(clientregistry.get(ci));
			// A registered sharer of a file with count above 1 only counts down and unregisters,
			// leaving the file open. Otherwise the connection's own file is closed if open, when
			// it is the last sharer, when nothing is registered under the name, or when the
			// registered file is a different object. Example: with three sharers, the first two
			// leave the file open; the last, at count 1, closes it.
			if (sharer && (shared.getCount() > 1))
			{
				// other clients still share the file, leave it open for them
				shared.decCount();
				clientregistry.remove(ci);
			}
			else if ((serverIdxFile != null) && (sharer || (shared == null) || (shared.getIdxFile() != serverIdxFile)))
				// a shared file this client has closed already stays open for the others
				if (serverIdxFile.isOpen())
					serverIdxFile.close(0);

			// When the count is exactly 1 and this connection still holds the registration, the
			// entry is removed and counted down, so a later IDX_OPEN of the name opens a fresh
			// file.
			if (filename != null)
			{
				FileCountTracker thisfile = fileregistry.get(filename);
				if (thisfile != null)
				{
					if (thisfile.getCount() == 1)
					{
						String fname = clientregistry.get(new Integer(clientNumber));
						if (filename.equals(fname))
						{
							try
							{
								fileregistry.remove(filename);
								thisfile.decCount();
							}
							catch (Exception ex0)
							{
							}
						}
					}
				}
			}
		}

		try
		{
			// The registration is removed in every case, so the connection number leaves no entry
			// behind.
			clientregistry.remove(ci);
		}
		catch (Exception ex0)
		{
		}

		msg(clientNumber + ": Connection closed at " + new java.util.Date() + ".");

		try
		{
			in.close();
			out.flush();
			out.close();
			client.close();
		}
		catch (Exception ex2) { }
	}

	/**
	 * Turns a name sent by a client into the local name: separators converted, the security file
	 * applied and the name placed under the server directory. Returns null when the name is refused.
	 */
	private String localFilename(String tempString)
	{
		// "//" stands for a literal '/', a single '/' for the local separator
		if (File.separatorChar != '/')
		{
			// On systems whose separator is not '/', this runs three passes. First each '//'
			// becomes the placeholder char U+0100, then each remaining '/' becomes the local
			// separator, then each placeholder turns back into '/'. On Windows, 'a//b/c' ends as
			// 'a/b' followed by a backslash and 'c'.
			int i = 0;
			do
			{
				if ((i = tempString.indexOf("//", i)) < 0)
					break;
				tempString = tempString.substring(0, i) + '\u0100' + tempString.substring(i + 2);
				// Advancing past the replacement keeps the search from rescanning it. For '///',
				// the first two slashes become the placeholder and the third is handled by the
				// next pass.
				i++;
			} while (i >= 0);
			i = 0;
			do
			{
				if ((i = tempString.indexOf('/', i)) < 0)
					break;
				tempString = tempString.substring(0, i) + File.separator + tempString.substring(i + 1);
				i++;
			} while (i >= 0);
			i = 0;
			do
			{
				if ((i = tempString.indexOf('\u0100', i)) < 0)
					break;
				tempString = tempString.substring(0, i) + '/' + tempString.substring(i + 1);
				i++;
			} while (i >= 0);
		}
		
		// Rules are checked in file order. match and cimatch accept at once. begin, end, contain,
		// their ci forms and matchall only mark the name accepted and keep scanning, so a later
		// 'not' rule can still refuse it. Any 'not' rule that hits refuses at once. Lines in no
		// known form are skipped, and a name that no rule accepts is refused.
		if (allowFiles != null)
		{
			boolean found = false;
			String allow;
			for (int i = 0; i < allowFiles.size(); ++i)
			{
				allow = allowFiles.elementAt(i);
				// Checked after separator conversion, it refuses any name that contains the local
				// separator, so only names directly in the base directory pass.
				if (allow.startsWith("not directory"))
				{
					if (tempString.indexOf(File.separatorChar) >= 0)
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("match "))
				{
					if (tempString.equals(allow.substring(6)))
					{
						found = true;
						break;
					}
				}
				else if (allow.startsWith("not match "))
				{
					if (tempString.equals(allow.substring(10)))
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("begin "))
				{
					// With rules 'begin data' then 'not end .tmp', 'data1.dat' is accepted after
					// both lines, while 'data1.tmp' is accepted by the first and refused by the
					// second. With the lines swapped, 'data1.tmp' is refused at the first line.
					if (tempString.startsWith(allow.substring(6)))
						found = true;
				}
				else if (allow.startsWith("not begin "))
				{
					if (tempString.startsWith(allow.substring(10)))
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("end "))
				{
					if (tempString.endsWith(allow.substring(4)))
						found = true;
				}
				else if (allow.startsWith("not end "))
				{
					if (tempString.endsWith(allow.substring(8)))
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("contain "))
				{
					if (tempString.indexOf(allow.substring(8)) >= 0)
						found = true;
				}
				else if (allow.startsWith("not contain "))
				{
					if (tempString.indexOf(allow.substring(12)) >= 0)
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("cimatch "))
				{
					if (tempString.equalsIgnoreCase(allow.substring(8)))
					{
						found = true;
						break;
					}
				}
				else if (allow.startsWith("not cimatch "))
				{
					if (tempString.equalsIgnoreCase(allow.substring(12)))
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("cibegin "))
				{
					// The ci forms compare upper-cased copies of both strings.
					if (tempString.toUpperCase().startsWith(allow.substring(8).toUpperCase()))
						found = true;
				}
				else if (allow.startsWith("not cibegin "))
				{
					if (tempString.toUpperCase().startsWith(allow.substring(12).toUpperCase()))
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("ciend "))
				{
					if (tempString.toUpperCase().endsWith(allow.substring(6).toUpperCase()))
						found = true;
				}
				else if (allow.startsWith("not ciend "))
				{
					if (tempString.toUpperCase().endsWith(allow.substring(10).toUpperCase()))
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("cicontain "))
				{
					if (tempString.toUpperCase().indexOf(allow.substring(10).toUpperCase()) >= 0)
						found = true;
				}
				else if (allow.startsWith("not cicontain "))
				{
					if (tempString.toUpperCase().indexOf(allow.substring(14).toUpperCase()) >= 0)
					{
						found = false;
						break;
					}
				}
				else if (allow.startsWith("matchall"))
				{
					found = true;
				}
			}
			if (!found)
			{
				msg(clientNumber + ": Disallowing initialization of file '" + tempString + "' because of security file (client=" + client + ").");
				return null;
			}
		}
		
		// The name is joined to the server directory only after the rules pass, so the rules see
		// the client's relative name.
		if (serverDirectory != null)
		{
			// With directory '/srv/files/', 'a/b.dat' becomes '/srv/files/a/b.dat' and is kept,
			// while '../x' resolves outside the directory and is refused.
			tempString = serverDirectory + tempString;
			if (!isInsideDirectory(serverDirectory, tempString))
			{
				msg(clientNumber + ": Disallowing initialization of file '" + tempString + "' outside of server directory (client=" + client + ").");
				return null;
			}
		}
		return tempString;
	}
}
