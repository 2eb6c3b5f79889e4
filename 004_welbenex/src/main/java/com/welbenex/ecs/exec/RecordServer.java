/*
 * Runs a TCP lock server that client sessions share to coordinate exclusive file access and record
 * locks on named files. main parses options and a port, then serve opens the one static
 * ServerSocket and starts a single RecordServer thread. Each thread accepts one connection and,
 * before handling it, starts the next thread, so one thread is always waiting. A session reads a
 * filename and an open mode, takes the RecordServerFile shared under that filename, and loops on
 * integer commands until command 0 or a stream error. A negative mode from the local host ends the
 * whole process, which is how shutdown stops a running server.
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

public class RecordServer extends java.lang.Thread{

	public static final int DEFAULT_SERVER_PORT = 6586;
	
	public static final boolean debugMode = false;
	/**
	 * Set by service so that main starts without the stdin console, unless a later console
	 * argument turns it back on.
	 */
	private static boolean serviceMode = false;
	
	/**
	 * Open-mode bits a client sends after the filename; only OPEN_MULTIPLE is tested here, and
	 * OPEN_RECORD_MODES ORs all three into 0x16000.
	 */
	public static final int OPEN_MANUAL = 0x00002000;
	public static final int OPEN_AUTOMATIC = 0x00004000;

	// Configuration settings
	//
	public static final int OPEN_MULTIPLE = 0x00010000;

	public static final int OPEN_RECORD_MODES = OPEN_MANUAL | OPEN_AUTOMATIC | OPEN_MULTIPLE;

	// Status results
	//
	public static final int STATUS_LOCK_REJECTED = 0x00000000;
	/**
	 * Bits of the int written back for lock commands; a reply of 0x5 means the lock was obtained
	 * and the record had changed, logged as (R).
	 */
	public static final int STATUS_LOCK_OBTAINED = 0x00000001;
	public static final int STATUS_FILE_CHANGED = 0x00000002;
	public static final int STATUS_RECORD_CHANGED = 0x00000004;
	public static final int STATUS_ERROR_UNKNOWN = 0x00000008;
	public static final int STATUS_TOO_MANY = 0x00000010;

	
	/**
	 * show enables verbose and message output, consoleMode decides whether serve then reads stdin
	 * commands, and visibleExit makes a failed bind show a dialog.
	 */
	private static boolean show = false;
	private static boolean consoleMode = true;
	private static boolean visibleExit = false;
	/**
	 * Ends up holding every command-line argument, options and port included; a remote connection
	 * is accepted if any entry equals its host address or is ANY, ignoring case.
	 */
	private static String[] acceptableHosts = null;
	
	public static void service(final boolean shutdown, final boolean eclipse, final String[] params)
	{
		serviceMode = true;
		
		visibleExit = eclipse;
		
		// Stopping sends the quit request to the default port only, ignoring any port in params,
		// and the process exits either way.
		if(shutdown)
		{
			// With the eclipse flag a confirmation dialog runs first; Cancel or closing it exits
			// without acting.
			if(eclipse && !visiblePrompt("Shutting down Record Server..."))
			{
				System.exit(0);
				return;
			}
			
			shutdown(RecordServer.DEFAULT_SERVER_PORT);
			System.exit(0);			
		}
		else
		{
			if(eclipse && !visiblePrompt("Initializing Record Server..."))
			{
				System.exit(0);
				return;
			}
			main(params);
		}
	}
	
	private static void verbose(final String message)
	{
		if(RecordServer.show){
			System.out.println(message);
		}
	}
	
	private void message(final String message)
	{
		if(RecordServer.show){ System.out.println(this.session+": " + message); }
	}
	
	private static boolean visiblePrompt(final String msg)
	{
		int result = JOptionPane.showConfirmDialog(null, msg, msg, JOptionPane.OK_CANCEL_OPTION);
		
		// 0 is JOptionPane.OK_OPTION, so only the OK button returns true.
		return (result == 0);

	}
	
	public static void main(final String[] args) {

		int serverPort = DEFAULT_SERVER_PORT;

		String arg = null;
		
		if(serviceMode)	consoleMode = false;
		
		// Arguments act in order: stop uses the port parsed so far and exits at once, so a port
		// must come before it; any other word that is not an integer is ignored.
		for(int i = 0; i < args.length; i++)
		{
			arg = args[i];
			if(arg == null)continue;
			if (arg.equalsIgnoreCase("quiet")){
				RecordServer.show = false;
			} else if (arg.equalsIgnoreCase("verbose")){
				RecordServer.show = true;
			} else if ((arg.equalsIgnoreCase("daemon")) || (arg.equalsIgnoreCase("demon"))) {
				consoleMode = false;
			} else if (arg.equalsIgnoreCase("console")) {
				consoleMode = true;
			} else if (arg.equalsIgnoreCase("quit") || arg.equalsIgnoreCase("exit") || arg.equalsIgnoreCase("stop") || arg.equalsIgnoreCase("shutdown")) {
				shutdown(serverPort);
			} else if (arg.equalsIgnoreCase("help") || arg.equals("?")) {
				System.out.println("RecordServer [options] [server_port_#]");
				System.out.println("");
				System.out.println("Options: quiet, verbose, daemon, console, stop, help, {server-port-number}");
			} else {
				try{
					serverPort = Integer.parseInt(args[i].trim());
				}catch (final Exception e){
					// keep the current server port
				}
			}
		}
		
		// the command line arguments also list the remote hosts allowed to connect
		acceptableHosts = args;

		verbose("Elastic COBOL Record Server");
		verbose("Copyright (C) 2010-2017 Example Software Inc.  All Rights Reserved.");
		verbose("");
		verbose("Starting server on port " + serverPort + "...");
		
		serve(serverPort);
	}

	private static void shutdown(final int serverPort)
	{
		try
		{
			final Socket s = new Socket("127.0.0.1", serverPort);
			final DataOutputStream out = new DataOutputStream(s.getOutputStream());
			out.writeUTF("quit");
			out.writeInt(-1);
			out.flush();
			out.close();
			s.close();
		}
		catch (final Exception e)
		{
			System.out.println("Error occurred shutting down server:");
			e.printStackTrace(System.out);
		}

		System.exit(0);
	}
	
	private static ServerSocket ssocket = null;

	private static int sessionCounter = 0;
	
	private int session = 0;
	private Socket socket = null;
	private DataInputStream is;
	private DataOutputStream os;

	public static void serve(final int serverPort) {
		
		try {
			// Closes a socket left by an earlier call so the port can be bound again; a timeout of
			// 0 makes accept wait indefinitely.
			if(ssocket != null)
			{
				ssocket.close();
				ssocket = null;
			}
			ssocket = new ServerSocket(serverPort);
			ssocket.setSoTimeout(0);
		} catch (final IOException e) {
			// A bind failure, such as another server already on the port, ends the process with
			// status 0.
			verbose("ERROR: Could not open ServerSocket: "+e);
			if(visibleExit){
				
				JOptionPane.showMessageDialog(null, "Record Server Already Executing\nMust Shutdown Before Start");
				
			}
			System.exit(0);
			return;
		}

		verbose("ServerSocket successfully opened.");

		// Only the first session thread is started here; every later one is started by its
		// predecessor in run.
		final RecordServer s = new RecordServer();
		s.start();
		
		// In daemon mode this returns, and the waiting session thread keeps the JVM alive.
		if(!consoleMode)return;

		try
		{
			final BufferedReader d = new BufferedReader(new InputStreamReader(System.in));
			String line = null;
			boolean quit = false;
			// Console lines are matched by first letter after upper-casing: E, X or Q quit and V
			// prints the version, and every line is echoed. End of input returns without exiting,
			// leaving the server running.
			do{
				line = d.readLine();
				if(line == null) return;
				if(line != null){
					line = line.toUpperCase();
					if(line.startsWith("E")) quit = true;
					else if(line.startsWith("X")) quit = true;
					else if(line.startsWith("Q")) quit = true;
					
					if(line.startsWith("V")) Version.outputVersion();
					
				}
				System.out.println("ConsoleCommand> " + line);
			}while(!quit);
		}
		catch (final Exception e){
		}
		
		System.exit(0);
	}
	
	@Override
	public void run()
	{
		// The next session thread is created up front and started in the finally block, even if
		// accept throws, so another thread is waiting before this connection is checked or served.
		RecordServer pool = new RecordServer();
		// Sessions are numbered 1, 2, 3 in the order their threads run; the number only labels
		// message output.
		RecordServer.sessionCounter++;
		
		try
		{
			//----------------Start up Session ----------------------------------//
			this.session = RecordServer.sessionCounter;
			
			if(RecordServer.show){ message("Session Waiting on Connection"); }
			try{
			this.socket = RecordServer.ssocket.accept();
			this.socket.setSoTimeout(0);
			this.socket.setTcpNoDelay(true);
			}finally{
			// start the next session waiting for a connection
			pool.start();
			}
			
			final InetAddress inetAddress = this.socket.getInetAddress();
			if(RecordServer.show){ message("Session Verifying Connection to " + inetAddress); }
			byte[] address = inetAddress.getAddress();
			final boolean localConnection = address.length == 4 && address[0] == 127 && address[1] == 0 && address[2] == 0 && address[3] == 1;
			if(!localConnection)
			{
				boolean accepted = false;
				if(acceptableHosts != null)
				{
					for(int i = 0; i < acceptableHosts.length; i++)
					{
						if(acceptableHosts[i].equalsIgnoreCase(inetAddress.getHostAddress())){ accepted = true; continue; }
						if(acceptableHosts[i].equalsIgnoreCase("ANY")){ accepted = true; continue; }
					}
				}

				if(!accepted)
				{
					message("Connection refused to " + inetAddress + ".");
					try{ this.socket.close(); }catch(final Exception e){}
					return;
				}
			}
			else
			{
				message("Local Host Connection Accepted");
			}
			
			// The output is buffered, so each reply must be followed by flush, as the command
			// handlers do.
			this.is = new DataInputStream( new BufferedInputStream(this.socket.getInputStream()));
			this.os = new DataOutputStream( new BufferedOutputStream(this.socket.getOutputStream()));
			if(RecordServer.show){ message("Session established."); }
		
			try{
				// the client sends the filename and the open mode
				final String filename = this.is.readUTF();
				final int mode = this.is.readInt();
				
				// only the local host may stop the server
				if(mode < 0 && !localConnection)
				{
					// A remote client cannot stop the server with a negative mode; its session is
					// simply closed.
					message("Shutdown refused to " + inetAddress + ".");
				}
				else
				{
					serve(mode, filename);
				}
	
				if(RecordServer.show){ message("Session is closed."); }
			}
			catch(final Exception e2)
			{
			}
			
			try{ this.is.close(); }catch(final Exception e2){}
			try{ this.os.flush(); this.os.close(); }catch(final Exception e2){}
			try{ this.socket.close(); }catch(final Exception e2){}
		}
		catch(final Exception e2)
		{
		}
	}

	/**
	 * One RecordServerFile per filename, shared by all sessions; lookup and insert happen together
	 * under the table's lock, so two sessions opening the same name get the same object.
	 */
	private static Hashtable<String, RecordServerFile> recordServerFiles = new Hashtable<String, RecordServerFile>();
	
	public void serve(final int mode, final String filename){
		
		// Reached only for a local negative mode, as sent by shutdown.
		if(mode < 0)System.exit(0);
		// Without OPEN_MULTIPLE, as in mode 0x4000, a session keeps one record lock because each
		// successful lock releases its others; with 0x14000 it may hold many.
		boolean single = ((mode & OPEN_MULTIPLE) == 0);
		RecordServerFile recordServerFile = null;
		synchronized (recordServerFiles)
		{
			recordServerFile = recordServerFiles.get(filename);
			if(recordServerFile == null)
			{
				recordServerFiles.put(filename, recordServerFile = new RecordServerFile(filename));
				if(RecordServer.show){message("Creating new RecordServerFile for '"+filename+"';"+mode+" "+recordServerFile);}
			}
			else
			{
				if(RecordServer.show){message("Obtained current RecordServerFile for '"+filename+"';"+mode+" "+recordServerFile);}
			}
		}
		
		final SessionManager session = recordServerFile.addRecordSession(mode);
		
		boolean haveExclusiveLock = false;
		long recordNumber;
		long timeoutDelay;
		int notifyResult;
		boolean show_record;
		boolean show_file;
		int command = 0;
		// When addRecordSession gives null no commands are read, and removeSession is still called
		// with null.
		if(session != null){
			try{
				do{
					// Commands are 1 exclusive, 2 release exclusive, 3 lock, 4 unlock, 5 unlock
					// all, 6 lock with timeout, and 0 unlock all and end. Only 1, 3 and 6 write a
					// reply; any other value is read and ignored.
					command = this.is.readInt();
					if(command == 1)
					{
						// Exclusive
						// command - int value (1=success, 0=fail)
						//
						if(haveExclusiveLock)
						{
							// A repeated request by the holder succeeds without asking the file
							// again.
							if(RecordServer.show){ message("EXCLUSIVE (PRE-EXISTING)"); }
							this.os.writeInt(1); this.os.flush();
						}
						else if(recordServerFile.setExclusiveLock())
						{
							if(RecordServer.show){ message("EXCLUSIVE OBTAINED"); }
							this.os.writeInt(1); this.os.flush();
							haveExclusiveLock = true;
						}
						else
						{
							if(RecordServer.show){ message("EXCLUSIVE REJECTED"); }
							this.os.writeInt(0); this.os.flush();
						}
					}
					else if(command == 2)
					{
						// Un-Exclusive
						// command - int value
						//
						if(RecordServer.show){ message("UN-EXCLUSIVE"); }
						if(haveExclusiveLock){ recordServerFile.clearExclusiveLock(); haveExclusiveLock = false; }
					}
					else if(command == 3)
					{
						// Lock
						// command - int value
						// - RecordID - long value
						// results - int value
						//
						recordNumber = this.is.readLong();
						notifyResult = recordServerFile.lock(session, recordNumber);
						show_record = (notifyResult & RecordServer.STATUS_RECORD_CHANGED) != 0;
						show_file = (notifyResult & RecordServer.STATUS_FILE_CHANGED) != 0;
						
						if((notifyResult & RecordServer.STATUS_LOCK_OBTAINED) != 0)
						{
							this.os.writeInt(notifyResult);
							this.os.flush();
							// A negative record number skips the unlock-all-but step even in
							// single mode.
							if(single && recordNumber >= 0)
							{
								if(RecordServer.show){ message("UNLOCK ALL BUT " + recordNumber); }
								recordServerFile.unlockAllBut(session, recordNumber);
							}
							if(RecordServer.show){ message("LOCK " + recordNumber + " OBTAINED ("+(show_record ? "R" : "")+(show_file ? "F" : "")+")"); }
						}
						else
						{
							this.os.writeInt(notifyResult);
							this.os.flush();
							if(RecordServer.show){ message("LOCK " + recordNumber + " REJECTED ("+(show_record ? "R" : "")+(show_file ? "F" : "")+")"); }
						}
						
					} else if(command == 4){
						// UnLock
						// command - int value
						// - RecordID - long value
						//
						recordNumber = this.is.readLong();
						if(RecordServer.show){ message("UNLOCK " + recordNumber); }
						recordServerFile.unlock(session, recordNumber);
					}
					else if((command == 5) || (command == 0))
					{
						// UnLockALL
						// command - int value
						//
						if(RecordServer.show){ message("UNLOCK ALL"); }
						recordServerFile.unlockSession(session);
					}
					else if(command == 6)
					{
						// Lock (blocking)
						// command - int value
						// - RecordID - long value
						// - timeout - long value
						// results - int value
						//
						recordNumber = this.is.readLong();
						timeoutDelay = this.is.readLong();
						// Same reply and single-mode handling as command 3, with the extra timeout
						// value handed to the file's lock.
						notifyResult = recordServerFile.lock(session, recordNumber,timeoutDelay);
						show_record = (notifyResult & RecordServer.STATUS_RECORD_CHANGED) != 0;
						show_file = (notifyResult & RecordServer.STATUS_FILE_CHANGED) != 0;
						
						if((notifyResult & RecordServer.STATUS_LOCK_OBTAINED) != 0)
						{
							this.os.writeInt(notifyResult);
							this.os.flush();
							if(single && recordNumber >= 0)
							{
								if(RecordServer.show){ message("UNLOCK ALL BUT " + recordNumber); }
								recordServerFile.unlockAllBut(session, recordNumber);
							}
							if(RecordServer.show){ message("BLOCKING LOCK " + recordNumber + " OBTAINED ("+(show_record ? "R" : "")+(show_file ? "F" : "")+")"); }
						}
						else
						{
							this.os.writeInt(notifyResult);
							this.os.flush();
							if(RecordServer.show){ message("BLOCKING LOCK " + recordNumber + " REJECTED ("+(show_record ? "R" : "")+(show_file ? "F" : "")+")"); }
						}
					}
				}while(command != 0);
				if(haveExclusiveLock){ recordServerFile.clearExclusiveLock(); haveExclusiveLock = false; }
			}catch(final Exception e){
				// A read failure, such as the client disconnecting, ends the loop here; only the
				// exclusive lock is cleared, and no unlockSession call is made on this path.
				if(haveExclusiveLock)recordServerFile.clearExclusiveLock();
			}
		}
		
		// The session is removed however the loop ended.
		recordServerFile.removeSession(session);
	}
}
