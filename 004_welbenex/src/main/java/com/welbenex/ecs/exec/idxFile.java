package com.welbenex.ecs.exec;

import java.util.Hashtable;

/**
 * Front end for one indexed file: collects the declaration, picks a file-system class from the
 * file name prefix or the FILESYSTEM settings, and forwards every operation to that IndexedFile.
 * Every operation checks for a missing file first and returns false, null, -1 or -30 instead of
 * throwing.
 */
public class idxFile extends basicFile {
	private static final String PGM = "idxFile";
	public static void debug(String s) {
		LogSetup.LOGGER.finer(PGM + ": " + s);
	}
	
	/**
	 * Always throws, so a declaration asking for duplicate primary keys fails as soon as it is
	 * built.
	 */
	public idxFile setDuplicatePrimary() {
		throw new RuntimeException("Duplicate primary keys are not supported");
	}
	
	private Variable fileStatus2 = null;
	public idxFile setFileStatus2(Variable v) {
		fileStatus2 = v;
		return this;
	}

	// Accepted for compatibility; the value is ignored.
	public idxFile setFileStatus3(Variable v) {
		return this;
	}

	private boolean defaultMicroFocus = false;
	private boolean defaultAConnect = false;
	private boolean defaultISAM = false;
	private boolean defaultACU = false;
	private boolean defaultAS400 = false;
	private boolean defaultUpdated = false;

	/**
	 * Reads the default file system only once per instance; defaultUpdated is set before the
	 * lookup, so a later change to the setting is not seen by this file.
	 */
	private void updateDefaultFileSystems() {
		if (defaultUpdated)
			return;
		defaultUpdated = true;
		
		// Which file system is the default?
		String s = RuntimeEnvironment.getGlobalParameter("FILESYSTEMIDX");
		if (s == null) {
			s = RuntimeEnvironment.getGlobalParameter("FILESYSTEM");
		}
		if (s != null) {
			// The value is upper-cased, and every test below also ignores case, so "mf8" and "MF8"
			// pick the same format.
			s = s.toUpperCase();

			if (s.equalsIgnoreCase("MF")) {
				defaultMicroFocus = true;
				idxFormat = 3;
			} else if (s.equalsIgnoreCase("MFU")) {
				defaultMicroFocus = true;
				idxFormat = 3;
			} else if (s.equalsIgnoreCase("MFW")) {
				defaultMicroFocus = true;
				idxFormat = 3;
			} else if (s.equalsIgnoreCase("MF3")) {
				defaultMicroFocus = true;
				idxFormat = 3;
			} else if (s.equalsIgnoreCase("MF8")) {
				defaultMicroFocus = true;
				// MF8 is the only name here that selects index format 8; every other Micro Focus
				// name selects format 3.
				idxFormat = 8;
			} else if (s.equalsIgnoreCase("MICROFOCUS")) {
				defaultMicroFocus = true;
				idxFormat = 3;
			} else if (s.equalsIgnoreCase("MERANT")) {
				defaultMicroFocus = true;
				idxFormat = 3;
			} else if (s.equalsIgnoreCase("ACON")) {
				defaultAConnect = true;
			} else if (s.equalsIgnoreCase("ACONNECT")) {
				defaultAConnect = true;
			} else if (s.equalsIgnoreCase("ACUCONNECT")) {
				defaultAConnect = true;
			} else if (s.equalsIgnoreCase("AS400")) {
				defaultAS400 = true;
			} else if (s.equalsIgnoreCase("OS400")) {
				defaultAS400 = true;
			} else if (s.equalsIgnoreCase("ISAM")) {
				defaultISAM = true;
			} else if (s.equalsIgnoreCase("CISAM")) {
				defaultISAM = true;
			} else if (s.equalsIgnoreCase("C-ISAM")) {
				defaultISAM = true;
			} else if (s.equalsIgnoreCase("C_ISAM")) {
				defaultISAM = true;
			} else if (s.equalsIgnoreCase("DISAM")) {
				defaultISAM = true;
			} else if (s.equalsIgnoreCase("D-ISAM")) {
				defaultISAM = true;
			} else if (s.equalsIgnoreCase("D_ISAM")) {
				defaultISAM = true;
			} else if (s.equalsIgnoreCase("ACU")) {
				defaultACU = true;
			} else if (s.equalsIgnoreCase("ACUCOBOL")) {
				defaultACU = true;
			} else if (s.equalsIgnoreCase("VIS4")) {
				defaultACU = true;
			} else if (s.equalsIgnoreCase("VISION4")) {
				defaultACU = true;
			} else if (s.equalsIgnoreCase("VIS")) {
				defaultACU = true;
			} else if (s.equalsIgnoreCase("VISION")) {
				defaultACU = true;
			}
		}
		// Runs on every first call whatever the setting, even when no Micro Focus default was
		// chosen.
		MFFile.InitCompression();
	}

	/**
	 * Caches the loaded classes by name for all instances, so each file-system class is looked up
	 * by name at most once. Hashtable is synchronized, so files on different threads can share the
	 * cache.
	 */
	private static Hashtable<String,Class<?>> bufferedClasses = new Hashtable<String,Class<?>>();

	/**
	 * Must stay in step with supportedTypes: entry i here is the class for the name at index i
	 * there, and getSupportedType returns that index. Adding a name to one array without the other
	 * shifts every later entry onto the wrong class.
	 */
	private static final String [] supportedTypesClasses = {
		"com.welbenex.ecs.exec.SynkronixIndexedFile", // EC
		"com.welbenex.ecs.exec.SynkronixIndexedFile", // EISAM
		"com.welbenex.ecs.exec.SynkronixIndexedFile", // E-ISAM
		"com.welbenex.ecs.exec.SynkronixIndexedFile", // E_ISAM
		"com.welbenex.ecs.exec.MFIndexedFile", // MF
		"com.welbenex.ecs.exec.MFIndexedFile", // MFU
		"com.welbenex.ecs.exec.MFIndexedFile", // MFW
		"com.welbenex.ecs.exec.MFIndexedFile", // MF3
		"com.welbenex.ecs.exec.MFIndexedFile", // MF8
		"com.welbenex.ecs.exec.AConnectIndexedFile", // ACON
		"com.welbenex.ecs.exec.AS400IndexedFile", // AS400
		"com.welbenex.ecs.exec.ISAMIndexedFile", // ISAM
		"com.welbenex.ecs.exec.ISAMIndexedFile", // CISAM
		"com.welbenex.ecs.exec.ISAMIndexedFile", // C-ISAM
		"com.welbenex.ecs.exec.ISAMIndexedFile", // C_ISAM
		"com.welbenex.ecs.exec.ISAMIndexedFile", // DISAM
		"com.welbenex.ecs.exec.ISAMIndexedFile", // D-ISAM
		"com.welbenex.ecs.exec.ISAMIndexedFile", // D_ISAM
		"com.welbenex.ecs.exec.ACUIndexedFile", // ACU
		"com.welbenex.ecs.exec.ACUIndexedFile", // ACUCOBOL
		"com.welbenex.ecs.exec.ACUIndexedFile", // VIS4
		"com.welbenex.ecs.exec.ACUIndexedFile", // VISION4
		"com.welbenex.ecs.exec.ACUIndexedFile", // VIS
		"com.welbenex.ecs.exec.ACUIndexedFile" // VISION
	};

	/**
	 * Names accepted as a "NAME:" prefix on the file name or as a protocol. MICROFOCUS and MERANT
	 * are default names only, not prefixes, so a "MICROFOCUS:" prefix counts as no prefix in
	 * sortKeys.
	 */
	private static final String [] supportedTypes = {"EC", "EISAM", "E-ISAM", "E_ISAM", "MF", "MFU", "MFW",
		"MF3", "MF8", "ACON", "AS400", "ISAM", "CISAM", "C-ISAM", "C_ISAM", "DISAM", "D-ISAM", "D_ISAM",
		"ACU", "ACUCOBOL", "VIS4", "VISION4", "VIS", "VISION"};

	private String protocol = null;

	private boolean remote = false;
	private int port;
	private String site;
	private IndexedFile file = null;
	private idxFile externalFile = null;

	private Variable filenameVariable = null;
	private boolean optional;
	protected String assignTo;
	private int reserve;
	private Variable fileStatus;
	private int accessMode;
	private int blockFrom;
	private int blockTo;
	private boolean isRecords;
	private int recordFrom;
	private int recordTo;
	protected Variable dependingOn;
	private int newModes=0;

	private int numberOfKeys = 0;
	/**
	 * Slot 0 holds the primary key and slots 1 upward the alternate keys in declaration order;
	 * keyDuplicates uses the same index. More than 255 alternate keys overflow the array in
	 * alternateKey.
	 */
	private Variable keyArray[] = new Variable[256];
	private boolean keyDuplicates[] = new boolean[256];

	private int keyCompression = 0;
	private int dataCompression = 0;

	private boolean dataEncryption = false;

	/**
	 * 3 unless a setting, an MF8 or MF3 protocol or setIdxFormat changes it.
	 */
	private int idxFormat = 3;	// index format

	/**
	 * Orders the alternate keys for the chosen file system before the file is set up. The primary
	 * key in slot 0 never moves, and keyDuplicates moves with its key so each flag stays with the
	 * same key. The order applies to every later file.init call.
	 */
	private void sortKeys() {
		String fname = "";
		boolean ignoreDefault = false;
		if (filenameVariable != null) {
			fname = filenameVariable.toString();
		} else {
			fname = assignTo;
		}
		if (fname == null)
			return;
		if (fname.trim().isEmpty())
			return;
		
		// An "env:" prefix is replaced by the named setting, or by the name itself if unset;
		// "env:ORDERS" with ORDERS=MF:/data/ord gives "MF:/data/ord".
		if (fname.toLowerCase().startsWith("env:")) {
			String envname = fname.substring(4).trim();
			fname = RuntimeEnvironment.getGlobalParameter(envname);
			if (fname == null) {
				fname = envname;
			}
		}
		
		// An explicit prefix on the name overrides the FILESYSTEM default for this file.
		for (int i = 0; i < supportedTypes.length; i++) {
			if (fname.startsWith(supportedTypes[i] + ":")) {
				ignoreDefault = true;
				break;
			}
		}

		// If file name specifies MicroFocus, don't sort keys.
		if (fname.startsWith("MF:") ||
				fname.startsWith("MFU:") ||
				fname.startsWith("MFW:") ||
				fname.startsWith("MF3:") ||
				fname.startsWith("MF8:") ||
				fname.startsWith("MICROFOCUS:") ||
				fname.startsWith("MERANT:") ||
				(!ignoreDefault && defaultMicroFocus)) {
			// Micro Focus keeps the declared key order.
			return;
		}
		// With fewer than three keys there are at most one alternate key, so there is nothing to
		// order.
		if (numberOfKeys < 3)
			return;
		
		// If file name specifies ACUCOBOL, sort alternate keys by address of their first field.
		if (fname.startsWith("ACU:") || 
				(!ignoreDefault && defaultACU)) {
			// Bubble sort over slots 1 to numberOfKeys-1 until a pass makes no swap. A split key
			// is placed by the address of its first field; with keys at addresses 40, 10, 30 after
			// the primary key, the result is 10, 30, 40.
			boolean found = true;
			while (found) {
				found = false;
				for (int j = 1; j < numberOfKeys - 1; j++) {
					int addressj;
					int addressj1;
					
					if (keyArray[j] instanceof VariableList) {
						// Assumes a VariableList key holds at least one field.
						addressj = ((VariableList)keyArray[j]).getList()[0].getAddress();
					} else {
						addressj = keyArray[j].getAddress();
					}
					
					if (keyArray[j+1] instanceof VariableList) {
						addressj1 = ((VariableList)keyArray[j+1]).getList()[0].getAddress();
					} else {
						addressj1 = keyArray[j+1].getAddress();
					}
					if (addressj > addressj1) {
						Variable tempVar = keyArray[j];
						keyArray[j] = keyArray[j+1];
						keyArray[j+1] = tempVar;
						boolean tempBool = keyDuplicates[j];
						keyDuplicates[j] = keyDuplicates[j+1];
						keyDuplicates[j+1] = tempBool;
						found = true;
					}
				}
			}
			return;
		}
		
		// Any other file system: sort the alternate keys by address after the primary key,
		// moving split keys behind plain ones.
		for (int A = 1; A < numberOfKeys - 1; A++) {
			for (int B = A + 1; B < numberOfKeys; B++) {
				boolean AisVL = keyArray[A] instanceof VariableList;
				boolean BisVL = keyArray[B] instanceof VariableList;

				if ((AisVL && !BisVL) ||
						(keyArray[B].getAddress() < keyArray[A].getAddress())) {
					Variable tempVar = keyArray[B];
					keyArray[B] = keyArray[A];
					keyArray[A] = tempVar;
					boolean tempBool = keyDuplicates[B];
					keyDuplicates[B] = keyDuplicates[A];
					keyDuplicates[A] = tempBool;
				}
			}
		}
		return;
	}

	/**
	 * Return the name of the file specified in the ASSIGNTO field.
	 *
	 * @return The name of the file specified in the ASSIGNTO field.
	 */
	@Override
	public String getFilename() {
		String filename = "";
		if (filenameVariable != null) {
			filename = filenameVariable.toString();
		} else {
			filename = assignTo;
		}
		if (filename != null)
			filename = filename.trim();
		
		return filename;
	}

	/**
	 * Set the name of the file specified in the ASSIGNTO field.
	 *
	 * @param filename The name of the file specified for the ASSIGNTO field.
	 */
	public void setFilename(String filename) {
		assignTo = filename;
	}

	/**
	 * Only the ASSIGN TO text is passed through aliasFilename; a filename variable's value goes
	 * straight to filterFilename.
	 */
	private String getFilteredFilename() {
		String filename = "";
		if (filenameVariable != null) {
			filename = filenameVariable.toString();
		} else {
			filename = aliasFilename(assignTo);
		}
		return filterFilename(filename);
	}

	/**
	 * Returns an AcuConnect name starting with '@', taken either from the file name itself or from
	 * the setting named by the file name; returns null in every other case, including blank input.
	 */
	private String getAConnectFilename(String filename) {
		if (filename == null || filename.trim().length() == 0) {
			return null;
		}
		if (filename.trim().charAt(0) == '@') {
			return filename;
		}
		String name = RuntimeEnvironment.getGlobalParameter(filename);
		if (name == null || name.trim().length() == 0) {
			return null;
		}
		if (name.trim().charAt(0) == '@') {
			return name;
		}
		return null;
	}
	
	/**
	 * Turns the declared name into the name handed to the file system, and sets protocol, and for
	 * remote names remote, site and port, as side effects. Order matters: AcuConnect names first,
	 * then "env:", then aliases, then quotes, then "remote:" and the protocol prefix.
	 */
	private String filterFilename(String filename) {
		if (filename == null)
			return null;
		String func = "idxFile.filterFilename(): ";
		String origFilename = filename;
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(func + "0. filename=" + filename + ". ");
		}
		
		if (filename != null) {
			filename = filename.trim();
		}
		String newFilename = null;
		
		//   1. Is it an AcuConnect name (starting with '@')?
		//   2. Does the filename start with "ENV:"? 
		String temp = getAConnectFilename(filename);
		// An AcuConnect name is used as is; none of the later steps run on it.
		if (temp != null) {
			filename = temp;
			protocol = "ACON";
		} else {
			// A name from an "env:" setting skips the alias lookup and quote removal below.
			if (filename.toLowerCase().startsWith("env:")) {
				String envname = filename.substring(4).trim();
				filename = RuntimeEnvironment.getGlobalParameter(envname);
				if (filename == null) {
					filename = envname;
				}
			} else {
			
			//   3. Is it an environment alias?
			newFilename = RuntimeEnvironment.getGlobalParameter(filename);
			if (newFilename != null) {
				filename = newFilename;
			}
			
			//   4. Strip any surrounding quotes
			if (filename.startsWith("\"") && filename.endsWith("\"")) {
				filename = filename.substring(1, filename.length()-1);
			}
			}
			// With an AcuConnect default every plain name becomes "@site:name". A "remote:" prefix
			// sets site, but remote is then cleared, so the file is not opened as a plain remote
			// file.
			if (defaultAConnect) {
				filename = filterRemote(filename);
				filename = filterProtocol(filename);
				
				//   5. Assume strict filename and convert to @hostname:filename
				protocol = "ACON";
				remote = false;
				// SERVER_PORT and the port from the name are kept in step: an unset or non-numeric
				// setting is filled from a positive port, and a positive setting always replaces
				// the port.
				String portNum = RuntimeEnvironment.getGlobalParameter("SERVER_PORT");
				if (portNum == null) {
					try {
						if (port > 0) {
							RuntimeEnvironment.setGlobalParameter("SERVER_PORT", String.valueOf(port));
						}
					} catch (Exception e) {
					}
				} else {
					int myPort = 0;
					try {
						myPort = Integer.valueOf(portNum);
					} catch (Exception e) {
					}
					if (myPort > 0) {
						if (port <= 0) {
							port = myPort;
						} else if (port != myPort) {
							port = myPort;
						}
					} else {
						try {
							if (port > 0) {
								RuntimeEnvironment.setGlobalParameter("SERVER_PORT", String.valueOf(port));
							}
						} catch (Exception e) {
						}
					}
				}
				// When no "remote:" prefix set site, site is still null and the name becomes
				// "@null:name".
				filename = '@' + site + ":" + filename;
			} else {
				filename = filterRemote(filename);
				filename = filterProtocol(filename);
			}
		}
		
		
		if (LogSetup.IS_LOGGING) {
			LogSetup.LOGGER.finer(func + "last. origFilename=" + origFilename + ". FINAL filename=" + filename + ". ");
		}
		return filename;
	}
	
	/**
	 * True when running on OS/400 or iSeries, or when AS400CONNECT_SERVER is set; any failure,
	 * such as a missing os.name, gives false.
	 */
	private boolean isAS400Connection() {
		try {
			// Check which operating system we are running on before looking at the configuration.
			String osName = System.getProperty("os.name").toUpperCase().trim();
			if ((osName.indexOf("OS/400") >= 0) || (osName.indexOf("OS400") >= 0) || osName.indexOf("ISERIES") >= 0){
				return true;
			}
			return RuntimeEnvironment.getGlobalParameter("AS400CONNECT_SERVER") != null;
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * Splits a "NAME:" prefix off into protocol and returns the rest. A colon at index 0 or 1 is
	 * not a prefix, so drive letters such as "C:\data" keep their colon.
	 */
	private String filterProtocol(String filename) {
		if (filename == null)
			return null;
			
		// If DISP=MOD then use extend mode during open.
		String [] splits = filename.split("[_-]");
		// Only need to check the last segment to see if disposition is on it.
		String dispMod = RuntimeEnvironment.getGlobalParameter(splits[splits.length-1] + ".disp");
		if (dispMod != null && dispMod.equalsIgnoreCase("mod")) {
			forceExtend = true;
		}
		
		// Cleared here so a protocol left over from an earlier name does not carry over.
		protocol = null;
		int index = filename.indexOf(':');
		if (index >= 2) {
			protocol = filename.substring(0, index);
			if (index < filename.length()-1) {
				filename = filename.substring(index+1);
			} else
				filename = "";
		} else {
			// "DATABASE_X" or "DATABASE-X" selects AS400 only when isAS400Connection is true; the
			// first nine characters are removed, giving "X". The name must be longer than nine
			// characters.
			if (filename.length() > 9) {
				char ch = filename.charAt(8);
				if ((ch == '_' || ch == '-') && filename.toUpperCase().startsWith("DATABASE")) {
					if (isAS400Connection()) {
						protocol = "AS400";
						filename = filename.substring(9);
					}
				}
			}
			// Same rule for "DISK_" or "DISK-", which removes five characters: "DISK-ORDERS" gives
			// "ORDERS".
			if (filename.length() > 5) {
				char ch = filename.charAt(4);
				if ((ch == '_' || ch == '-') && filename.toUpperCase().startsWith("DISK")) {
					if (isAS400Connection()) {
						protocol = "AS400";
						filename = filename.substring(5);
					}
				}
			}
		}
		return filename;
	}

	/**
	 * Handles a "remote:" prefix in any case; "remote:" alone gives an empty name.
	 */
	private String filterRemote(String filename) {
		if (filename == null)
			return null;
		filename = filename.trim();
		if (filename.toLowerCase().startsWith("remote:")) {
			int index = 7;
			if (index >= filename.length())
				return "";
			filename = filename.substring(index);
			filename = setRemote(filename);
		}
		return filename;
	}

	/**
	 * Parses "site:port:name" after the "remote:" prefix and sets remote, site and port. Clears
	 * filenameVariable, so from now on the file name comes from assignTo.
	 */
	private String setRemote(String filename) {
		if (filename == null)
			return null;
		remote = true;
		filenameVariable = null;
		// Get Site
		site = null;
		int index = filename.indexOf(':');
		if (index >= 0) {
			site = filename.substring(0, index);
			if (index < filename.length()-1) {
				filename = filename.substring(index+1);
			} else
				filename = "";
		}
		// Site falls back to the code base, then REMOTEHOST, then 127.0.0.1.
		if (site == null) {
			try {
				site = Utilities.getCodeBase().toString();
			} catch (Exception e) {
			}
		}
		if (site == null) {
			site = RuntimeEnvironment.getGlobalParameter("REMOTEHOST");
		}
		if (site == null) {
			site = "127.0.0.1";
		}
		index = filename.indexOf(':');
		// Default port when none is given. The port is taken only when the text before the next
		// colon decodes as an integer, so "host:8000:a.dat" gives port 8000 and name "a.dat", and
		// "host:a:b" keeps port 6584 with name "a:b".
		port = 6584;
		if (index >= 0 && index < filename.length()-1) {
			try {
				// Get Port
				port = Integer.decode(filename.substring(0, index)).intValue();
				filename = filename.substring(index+1);
			} catch (Exception e){
			}
		}
		// Convert directory separators in the server file name: hunt for all slashes,
		// then for all global file characters stored in Context. The server reads "//" as a
		// literal '/' and '/' as its separator; with no global file character set the name is
		// sent as it is.
		if (Context.getGlobalFileCharacter() != 0xFFFF && Context.getGlobalFileCharacter() != '/') {
			for (int i = 0; ;) {
				i = filename.indexOf('/', i);
				if ( i >= 0) {
					filename = filename.substring(0, i) + '/' + filename.substring(i);
					i = i + 2;
				} else break;
			}
			
			for (int i = 0; ;) {
				i = filename.indexOf(Context.getGlobalFileCharacter(), i);
				if ( i >= 0) {
					filename = filename.substring(0, i) + '/' + filename.substring(i+1);
					i++;
				} else break;
			}
		}

		return filename;
	}

	/**
	 * Returns the index into supportedTypes and supportedTypesClasses, or -1. Matches ignore case,
	 * while the MF8 and MF3 tests compare with == against the array's own literals, which works
	 * because the matched entry is that same constant.
	 */
	private int getSupportedType(String protocol) {
		if (protocol != null) {
			for (int i = 0; i < supportedTypes.length; i++) {
				if (protocol.equalsIgnoreCase(supportedTypes[i])) {
					if (supportedTypes[i] == "MF8")
						idxFormat = 8;
					if (supportedTypes[i] == "MF3")
						idxFormat = 3;					
					return i;
				}
			}
		}
		
		// If we get here, then no specific protocol was set. 
		// See if default is set:
		for (int i = 0; i < supportedTypes.length; i++) {
			if (defaultMicroFocus && "MF".equalsIgnoreCase(supportedTypes[i]))
				return i;
			if (defaultACU && "ACU".equalsIgnoreCase(supportedTypes[i]))
				return i;
			if (defaultAConnect && "ACON".equalsIgnoreCase(supportedTypes[i]))
				return i;
			if (defaultAS400 && "AS400".equalsIgnoreCase(supportedTypes[i]))
				return i;
			if (defaultISAM && "ISAM".equalsIgnoreCase(supportedTypes[i]))
				return i;
		}
		
		return -1;
	}

	/**
	 * Creates the file-system object and passes it the whole declaration. Returns false when the
	 * class cannot be loaded or created, after reporting a runtime error. A protocol name that is
	 * not in supportedTypes falls back to SynkronixIndexedFile.
	 */
	private boolean initFile(String filename) {
		updateDefaultFileSystems();
		
		file = null;
		
		// Default order when several defaults are set: MF, ACU, ACON, AS400, ISAM. Only one can be
		// set by updateDefaultFileSystems.
		if (protocol == null) {
			if (defaultMicroFocus)
				protocol = "MF";
			else if (defaultACU)
				protocol = "ACU";
			else if (defaultAConnect)
				protocol = "ACON";
			else if (defaultAS400)
				protocol = "AS400";
			else if (defaultISAM)
				protocol = "ISAM";
		}
		
		if (protocol != null) {
			final int n = getSupportedType(protocol);
			if (n >= 0) {
				try {
					String cname = supportedTypesClasses[n];
					Class<?> cl = bufferedClasses.get(cname);
					if (cl == null) {
						cl = Class.forName(cname);
						if (cl == null)
							throw new RuntimeException("File system not supported");
						bufferedClasses.put(cname, cl);
					}
					// A new object is made each time, so every initFile call drops the previous
					// file object without closing it.
					file = (IndexedFile) cl.newInstance();
					file.setContext(context);
				} catch (Throwable t) {
					try {
						// Errors raised while reporting are swallowed so the caller still gets
						// false.
						CobolException.runtimeError("This version of Elastic COBOL does not support the file system '" + protocol + "' specified.", t);
					} catch (Throwable t2) {
					}
					return false;
				}
			}
		}
		if (file == null) {
			file = new SynkronixIndexedFile();
		}

		// A remote file system gets the protocol back on the front of the name, "MF:a.dat" rather
		// than "a.dat".
		if (remote && protocol != null) {
			filename = protocol + ":" + filename;
		}
		return file.init(remote,
				site,
				port,
				filename,
				numberOfKeys,
				keyArray,
				keyDuplicates,
				optional,
				reserve,
				fileStatus,
				accessMode,
				blockFrom,
				blockTo,
				isRecords,
				recordFrom,
				recordTo,
				dependingOn,
				newModes,
				keyCompression,
				dataCompression,
				idxFormat,
				dataEncryption);
	}

	/**
	 * Return the byte length of the record key at the beginning of each
	 * record in the file, as reported by the connected file system.
	 * 
	 * @return The length of the key on the front of each record, or -1 if there is no file.
	 */
	public synchronized int getFileMarkerKeyOffset() {
		if (file == null)
			return -1;
		return file.getFileMarkerKeyOffset();
	}

	public idxFile setIdxFormat(int format) {
		idxFormat = format; return this;
	}

	public int getIdxFormat() { return idxFormat; }

	public idxFile setKeyCompress  (int factor) { keyCompression  = factor; return this;}
	public           int getKeyCompress  () { return keyCompression; }
	public idxFile setDataCompress (int factor) { dataCompression = factor; return this;}
	public           int getDataCompress () { return dataCompression; }
	public idxFile setDataCompression ()      { setDataCompression(1); return this;}
	/**
	 * Sets key and data compression to the same factor.
	 */
	public idxFile setDataCompression (int n) { setDataCompress (n); setKeyCompress  (n); return this;}
	public           int getDataCompression () { return dataCompression; }

	public idxFile setDataEncryption ( boolean flag) { dataEncryption  = flag; return this;}
	public boolean getDataEncryption()               { return dataEncryption; }

	/**
	 * The declare overloads that take newModes only store it and hand on to the forms without it,
	 * which leave newModes as it was.
	 */
	public synchronized idxFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, Variable dependingOn,int newModes)
	{
		this.newModes=newModes;
		return declare(optional,filenameVariable,reserve,fileStatus,accessMode,recordKey,blockFrom,blockTo,isRecords,recordFrom,recordTo,dependingOn);

	}

	public synchronized idxFile declare(boolean optional, Variable filenameVariable, int reserve, Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords, int recordFrom, int recordTo, Variable dependingOn)
	{
		this.filenameVariable = filenameVariable;
		// The filename variable's value at declare time also becomes assignTo; later opens read
		// the variable again.
		String assignTo = filenameVariable.toString();
		return declare(optional,assignTo,reserve,fileStatus,accessMode,recordKey,blockFrom,blockTo,isRecords,recordFrom,recordTo,dependingOn);
	}

	public synchronized idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords,int recordFrom, int recordTo, Variable dependingOn,int newModes)
	{
		this.newModes=newModes;
		return declare(optional,assignTo,reserve,fileStatus,accessMode,recordKey,blockFrom,blockTo,isRecords,recordFrom,recordTo,dependingOn);

	}

	/**
	 * Builds a COBOL-style description for diagnostics. Any RuntimeException, such as a null file
	 * with no FILE STATUS or a record shorter than two key lengths, gives the short fixed text
	 * instead.
	 */
	@Override 
	public String toString() {
		try {
			String linesep = System.getProperty("line.separator");
			if (linesep == null) linesep = "\n";
			StringBuffer result = new StringBuffer();
			result.append("ORGANIZATION IS INDEXED").append(linesep);
			if (accessMode == 2) {
				result.append("ACCESS MODE IS RANDOM").append(linesep);
			} else if (accessMode == 4) {
				result.append("ACCESS MODE IS DYNAMIC").append(linesep);
			} else if (accessMode == 1) {
				result.append("ACCESS MODE IS SEQUENTIAL").append(linesep);
			}
			if (optional) {
				result.append("OPTIONAL").append(linesep);
			}
			if (filenameVariable != null) {
				result.append("ASSIGN TO ").append(filenameVariable.getName()).append("=\"").append(filenameVariable.toString().trim()).append("\"").append(linesep);
			} else if (file != null) {
				result.append("ASSIGN TO \"").append(file.filename).append("\"").append(linesep);
			}
			if (isOpen()) {
				result.append("CURRENTLY OPEN").append(linesep);
			} else {
				result.append("CURRENTLY CLOSED").append(linesep);
			}
			if (externalFile != null) {
				result.append("EXTERNAL").append(linesep);
			}
			if (fileStatus != null) {
				result.append("FILE STATUS IS ").append(fileStatus.getName()).append("=").append(fileStatus.toDisplayString()).append(linesep);
			} else {
				// The implicit status is shown without its sign: -23 shows as 23.
				if (file.priorErrorCode < 0) {
					result.append("IMPLICIT FILE STATUS IS ").append(-file.priorErrorCode).append(linesep);
				} else {
					result.append("IMPLICIT FILE STATUS IS ").append(file.priorErrorCode).append(linesep);
				}
			}
			if (fileStatus2 != null) {
				result.append("FILE STATUS 2 IS ").append(fileStatus2.getName()).append("=").append(fileStatus2.toDisplayString()).append(linesep);
			}
			if (recordFrom == recordTo) {
				result.append("RECORDING MODE IS FIXED").append(linesep);
			} else {
				result.append("RECORDING MODE IS VARIABLE").append(linesep);
			}
			if (dependingOn != null) {
				result.append("DEPENDING ON ").append(dependingOn.getName()).append('=').append(dependingOn.toInt()).append(linesep);
			}
			if (blockFrom != 0 || blockTo != 0) {
				String type = null;
				if (isRecords) {
					type = " RECORDS";
				} else {
					type = " CHARACTERS";
				}
				if (blockFrom >= blockTo) {
					result.append("BLOCK CONTAINS ").append(blockFrom).append(type).append(linesep);
				} else {
					result.append("BLOCK CONTAINS ").append(blockFrom).append(" TO ").append(blockTo).append(type).append(linesep);
				}
			}
			// Shows only the default file system, not a protocol chosen by a prefix; ACUCOBOL wins
			// over Micro Focus and ISAM over both if several are set.
			String prot = "ECOBOL PROTOCOL";
			if (defaultMicroFocus) {
				prot = "MICRO FOCUS PROTOCOL";
			}
			if (defaultACU) {
				prot = "ACUCOBOL PROTOCOL";
			}
			if (defaultISAM) {
				prot = "ISAM PROTOCOL";
			}
			result.append(prot).append(linesep);
			if (remote) {
				result.append("IS REMOTE (HOST='" + site + "', PORT='" + port + "')").append(linesep);
			}
			if (recordFrom != -1 || recordTo != -1) {
				if (recordFrom >= recordTo) {
					result.append("RECORD CONTAINS ").append(recordFrom).append(" CHARACTERS").append(linesep);
				} else {
					result.append("RECORD CONTAINS ").append(recordFrom).append(" TO ").append(recordTo).append(" CHARACTERS").append(linesep);
				}
			}
			
			// Display the record
			if (file.masterRecord != null) {
				result.append("RECORD NAME=").append(file.masterRecord.name).append(linesep);
				int keyLen;
				// Shows at most 64 characters of key and the same number of data characters
				// starting right after the full key; "..." marks a cut.
				if (file.keyLength[0] > 64) {
					keyLen = 64;
				} else {
					keyLen = file.keyLength[0];
				}
				String masterKey = file.masterRecord.toDisplayString().substring(0, keyLen);
				result.append("RECORD KEY =").append(masterKey);
				if (keyLen == 64)
					result.append("...");
				result.append(linesep);
				String masterDat = file.masterRecord.toDisplayString().substring(file.keyLength[0], file.keyLength[0] + keyLen);
				result.append("RECORD DATA=").append(masterDat);
				if (keyLen == 64)
					result.append("...");
				result.append(linesep);
			}
			
			return result.toString();
		} catch (RuntimeException t) {
			// On any error just return a simple description.
			return "INDEXED FILE (LOOKUP EXCEPTION OCCURRED)";
		}
	}

	/**
	 * Stores the declaration and resets the key list to just the primary key, so alternate keys
	 * must be added after this call. A null assignTo keeps the earlier one; a null record key
	 * leaves no keys.
	 */
	public synchronized idxFile declare(boolean optional, String assignTo, int reserve, Variable fileStatus, int accessMode, Variable recordKey, int blockFrom, int blockTo, boolean isRecords ,int recordFrom, int recordTo, Variable dependingOn)
	{
		this.optional = optional;
		if (assignTo != null)
			this.assignTo = assignTo;
		this.reserve = reserve;
		this.fileStatus = fileStatus;
		this.accessMode = accessMode;
		keyArray[0] = recordKey;
		keyDuplicates[0] = false;
		this.blockFrom = blockFrom;
		this.blockTo = blockTo;
		this.isRecords = isRecords;
		this.recordFrom = recordFrom;
		this.recordTo = recordTo;
		this.dependingOn = dependingOn;
		if (recordKey != null) {
			numberOfKeys = 1;
		} else {
			numberOfKeys = 0;
		}
		return this;
	}

	/**
	 * Appends a key in declaration order; sortKeys may reorder it later. A duplicates value of 512
	 * means duplicates allowed, and any other value means unique.
	 */
	public synchronized idxFile alternateKey(Variable alternateKey, int duplicates) {
		keyArray[numberOfKeys] = alternateKey;
		keyDuplicates[numberOfKeys] = duplicates == 512;
		numberOfKeys++;
		return this;
	}

	/**
	 * Call after the last alternateKey. On failure the file is dropped, so later operations return
	 * false, and FILE STATUS is set to -92.
	 */
	public synchronized idxFile endDeclare() {
		sortKeys();
		if (!initFile(getFilteredFilename())) {
			file = null;
			if (fileStatus != null) {
				fileStatus.move(-92);
			}
		}
		return this;
	}

	@Override
	public synchronized boolean open(int mode) {
		if (file == null)
			return false;

		// A file named by a variable is set up again on every open, so a change to the variable's
		// value takes effect; this also replaces the file object.
		if (filenameVariable != null) {
			sortKeys();
			if (!initFile(getFilteredFilename())) {
				file = null;
				if (fileStatus != null) {
					fileStatus.move(-92);
				}
				return false;
			}
		}

		mode = LockFile.transformOpenMode(mode);

		// Adds bit 4 to mode 2 when a "mod" disposition was found in filterFilename. Which open
		// mode these bits stand for is set by LockFile and the file system.
		if (mode == 2 && forceExtend) {
			mode |= 4;
		}

		file.setOpenMode(mode);

		try {
			String filename = getFilteredFilename();
			if (file.setFilename(filename) == false)
				return false;
			// Bit 8 is added for OPTIONAL files, and for Micro Focus defaults whenever bit 4 is
			// set.
			if (optional || (defaultMicroFocus && (mode & 4) != 0)) {
				mode |= 8;
			}
			file.setCharsetName(dataCharset);
			return file.open(mode);
		} catch (Exception e) {
			CobolException.runtimeError("Error in indexed file OPEN.", e);
			return false;
		}
	}

	/**
	 * Retries the open every half second until it succeeds or the time runs out; the open is tried
	 * at least once even with a timeout of zero or less. FILE STATUS is reset before each try, so
	 * a failure shows only the last attempt's status.
	 */
	public synchronized boolean openTimeoutSeconds(int mode, Numeric timeout) {
		// Convert the integer open modes to Synkronix-specific ones.
		mode = LockFile.transformOpenMode(mode);
		// Strip the timeout bits and set our own
		int timeout_mask = 34603008;
		// Clears the mode's own timeout bits so that open does not wait on its own as well.
		mode = mode & ~timeout_mask;

		double seconds = timeout.toDouble();
		boolean success = false;
		long currentTime = System.currentTimeMillis();
		long finalTime = currentTime + (long)(seconds * 1000.);

		do {
			iostatus(0);
			// open passes the mode through LockFile.transformOpenMode a second time.
			success = open(mode);
			if (!success) {
				if (System.currentTimeMillis() < finalTime) {
					try { Thread.sleep(500); } catch (Exception E) {};
				}
			}
		} while (!success && System.currentTimeMillis() < finalTime);
		return success;
	}
	
	// Same as open, but based on retries
	public synchronized boolean openTimeoutRetries(int mode, Numeric timeout) {
		// Convert the integer open modes to Synkronix-specific ones.
		mode = LockFile.transformOpenMode(mode);
		// Strip the timeout bits and set our own
		int timeout_mask = 34603008;
		mode = mode & ~timeout_mask;

		int attempts = timeout.toInt();
		if (attempts < 0)
			attempts = 0;
		attempts++;
		boolean success = false;

		do {
			iostatus(0);
			success = open(mode);
			attempts--;
			if (!success) {
				if (attempts > 0) {
					try { Thread.sleep(500); } catch (Exception E) {};
				}
			}
		} while (!success && attempts > 0);
		return success;
	}

	// Retries until the open succeeds
	public synchronized boolean openTimeoutRetries(int mode) {
		// Convert the integer open modes to Synkronix-specific ones.
		mode = LockFile.transformOpenMode(mode);

		// Strip the timeout bits
		mode &= 0xfdefffff;

		boolean success = false;

		do {
			iostatus(0);
			success = open(mode);
			if (!success) {
				try { Thread.sleep(500); } catch (Exception E) {};
			}
		} while (!success);
		return success;
	}

	@Override
	public synchronized boolean close() {
		return close(0);
	}

	public synchronized boolean close(int mode) {
		if (file != null) {
			return file.close(mode);
		}
		return false;
	}
	
	public synchronized boolean start(String format, Variable nullKeyMap, int mode, int keyOffset, byte[] replacementData) {		
		return start(mode, keyOffset, replacementData);
	}

	public synchronized boolean start(int mode, int keyOffset, byte[] replacementData) {
		try {
			if (file == null)
				return false;
			return file.start(mode, keyOffset, replacementData);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file START.", t);
			return false;
		}
	}

	public synchronized boolean start(String format, Variable nullKeyMap, int mode, int keyOffset) {
		return start(mode, keyOffset);
	}

	public synchronized boolean start(int mode, int keyOffset) {
		try {
			if (file == null)
				return false;
			return file.start(mode, keyOffset);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file START.", t);
			return false;
		}
	}

	public synchronized boolean start(String format, Variable nullKeyMap, int mode, Variable currentKey) {
		return start(mode, currentKey);
	}

	public synchronized boolean start(int mode, Variable currentKey) {
		try {
			if (file == null)
				return false;
			return file.start(mode, currentKey);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file START.", t);
			return false;
		}
	}

	public synchronized boolean start(String format, Variable nullKeyMap, int mode) {
		return start(mode);
	}

	public synchronized boolean start(int mode) {
		try {
			if (file == null)
				return false;
			return file.start(mode);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file START.", t);
			return false;
		}
	}

	public synchronized boolean start(String format, Variable nullKeyMap, Variable currentKey) {
		return start(currentKey);
	}

	/**
	 * Same as a START with mode 0.
	 */
	public synchronized boolean start(Variable currentKey) {
		try {
			return start(0, currentKey);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file START.", t);
			return false;
		}
	}
	
	public synchronized byte [] readNetwork(boolean seqOverride, int keyOffset, byte [] keyData, int mode, double timeout) {
		return readNetwork(seqOverride, keyOffset, keyData, mode, timeout, 1);
	}
	
	public synchronized byte [] readNetwork(boolean seqOverride, int keyOffset, byte [] keyData, int mode, double timeout, int direction) {
		try {
			if (file == null)
				return null;
			return file.read(seqOverride, keyOffset, keyData, mode, timeout, direction);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file remote READ.", t);
			return null;
		}
	}

	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
		return read(intoVar, keyIs, mode, timeout);
	}

	public synchronized boolean read(Variable intoVar, Variable keyIs, int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.read(intoVar, keyIs, mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file READ.", t);
			return false;
		}
	}

	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, Variable keyIs) {
		return read(intoVar, keyIs);
	}

	public synchronized boolean read(Variable intoVar, Variable keyIs) {
		return read(intoVar, keyIs, 0, null);
	}

	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
		return read(intoVar, mode, timeout);
	}

	public synchronized boolean read(Variable intoVar, int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.read(intoVar, mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file READ.", t);
			return false;
		}
	}

	public synchronized boolean read(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return read(intoVar);
	}

	@Override
	public synchronized boolean read(Variable intoVar) {
		return read(intoVar, 0, null);
	}

	public synchronized boolean readFirst(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
		return readFirst(intoVar, mode, timeout);
	}

	public synchronized boolean readFirst(Variable intoVar, int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.readFirst(intoVar, mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file READ FIRST.", t);
			return false;
		}
	}

	public synchronized boolean readFirst(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return readFirst(intoVar);
	}

	public synchronized boolean readFirst(Variable intoVar) {
		return readFirst(intoVar, 0, null);
	}

	public synchronized boolean readLast(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
		return readLast(intoVar, mode, timeout);
	}

	public synchronized boolean readLast(Variable intoVar, int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.readLast(intoVar, mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file READ LAST.", t);
			return false;
		}
	}

	public synchronized boolean readLast(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return readLast(intoVar);
	}

	public synchronized boolean readLast(Variable intoVar) {
		return readLast(intoVar, 0, null);
	}

	public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
		return readNext(intoVar, mode, timeout);
	}

	public synchronized boolean readNext(Variable intoVar, int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.readNext(intoVar, mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file READ NEXT.", t);
			return false;
		}
	}

	public synchronized boolean readNext(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return readNext(intoVar);
	}

	public synchronized boolean readNext(Variable intoVar) {
		return readNext(intoVar, 0, null);
	}

	public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar, int mode, Numeric timeout) {
		return readPrevious(intoVar, mode, timeout);
	}

	public synchronized boolean readPrevious(Variable intoVar, int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.readPrevious(intoVar, mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file READ PREVIOUS.", t);
			return false;
		}
	}

	public synchronized boolean readPrevious(String format, Variable nullKeyMap, Variable nullMap, Variable intoVar) {
		return readPrevious(intoVar);
	}

	public synchronized boolean readPrevious(Variable intoVar) {
		return readPrevious(intoVar, 0, null);
	}
	
	public synchronized boolean writeNetwork(boolean seqOverride, int dependingOnLength, byte [] data, int mode, double timeout) {
		try {
			if (file == null)
				return false;
			return file.write(seqOverride, dependingOnLength, data, mode, timeout);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file remote WRITE.", t);
			return false;
		}
	}

	/**
	 * write, rewrite and delete with a mode and timeout are not synchronized, unlike the rest of
	 * the operations.
	 */
	public boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode, Numeric timeout) {
		return write(fromVar, mode, timeout);
	}

	public boolean write(Variable fromVar, int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.write(fromVar, mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file WRITE.", t);
			return false;
		}
	}

	public synchronized boolean write(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar ) {
		return write(fromVar);
	}

	@Override
	public synchronized boolean write(Variable fromVar) {
		return write(fromVar, 0, null);
	}

	public synchronized boolean writeNext(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar) {
		return writeNext(fromVar);
	}

	public synchronized boolean writeNext(Variable fromVar) {
		try {
			if (file == null)
				return false;
			return file.writeNext(fromVar);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file WRITE NEXT.", t);
			return false;
		}
	}

	public boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar, int mode, Numeric timeout) {
		return rewrite(fromVar, mode, timeout);
	}

	public boolean rewrite(Variable fromVar, int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.rewrite(fromVar, mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file REWRITE.", t);
			return false;
		}
	}

	public synchronized boolean rewrite(String format, Variable nullKeyMap, Variable nullMap, Variable fromVar ) {
		return rewrite(fromVar);
	}

	public synchronized boolean rewrite(Variable fromVar) {
		return rewrite(fromVar, 0, null);
	}
	
	public synchronized boolean rewriteNetwork(int dependingOnLength, byte [] data, int mode, double timeout) {
		try {
			if (file == null)
				return false;
			return file.rewrite(dependingOnLength, data, mode, timeout);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file remote REWRITE.", t);
			return false;
		}
	}

	public boolean delete(String format, Variable nullKeyMap, int mode, Numeric timeout) {
		return delete(mode, timeout);
	}

	public boolean delete(int mode, Numeric timeout) {
		try {
			double to = 0.0;
			if (timeout != null)
				to = timeout.toDouble();
			if (file == null)
				return false;
			return file.delete(mode, to);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file DELETE.", t);
			return false;
		}
	}

	public synchronized boolean delete(String format, Variable nullKeyMap) {
		return delete();
	}

	public synchronized boolean delete() {
		return delete(0, null);
	}

	public synchronized boolean delete(String format, Variable nullKeyMap, byte [] keyData, int mode, double timeout) {
		return delete(keyData, mode, timeout);
	}
	
	public synchronized boolean delete(byte [] keyData, int mode, double timeout) {
		try {
			if (file == null)
				return false;
			return file.delete(keyData, mode, timeout);
		} catch (Throwable t) {
			CobolException.runtimeError("Error in indexed file DELETE.", t);
			return false;
		}
	}

	@Override
	public synchronized void init() {
		try {
			if (file != null) {
				file.init();
			}
		} catch (RuntimeException e) {
		}
	}

	@Override
	public synchronized int priorError() {
		return getPriorError();
	}
	
	/**
	 * This function is the same as {@link idxFile#priorError()}.
	 * <p>Returns the prior error code of the external file if there is one, otherwise of this file.</p>
	 * 
	 * @return the prior error code, or -30 if there is no file.
	 */
	public synchronized int getPriorError() {
		if (externalFile != null) {
			return externalFile.getPriorError();
		} else if (file != null) {
			return file.getPriorError();
		}
		return -30;
	}

	public synchronized void setPriorError(int priorError) {
		if (externalFile != null) {
			externalFile.setPriorError(priorError);
		} else if (file != null) {
			file.setPriorError(priorError);
		}
	}
	
	public synchronized int iostatus(int x) {
		return setIOStatus(x);
	}

	/**
	 * Set the FILE STATUS of the file to the given integer value.
	 *
	 * @param x
	 * 			The new value for the FILE STATUS.
	 * @return the value returned by the file, or -30 if there is no file.
	 */
	public synchronized int setIOStatus(int x) {
		if (file != null) {
			return file.setIOStatus(x);
		}
		// -30 is the same code getPriorError gives with no file.
		return -30;
	}

	/**
	 * This function is the same as {@link idxFile#setIOStatus(String)}.
	 *
	 * @return the value returned by the file, or -30 if there is no file.
	 */
	public synchronized int iostatus(String x) {
		return setIOStatus(x);
	}

	public synchronized int setIOStatus(String x) {
		if (file != null) {
			return file.setIOStatus(x);
		}
		return -30;
	}

	public synchronized boolean isAtEnd(int ts) {
		if (file != null) {
			return file.isAtEnd(ts);
		}
		// With no file, both AT END and INVALID KEY tests report true.
		return true;
	}

	public synchronized boolean isInvalidKey(int ts) {
		if (file != null)
			return file.isInvalidKey(ts);
		return true;
	}

	/**
	 * OK means the prior error code is between -9 and 9.
	 */
	public synchronized boolean isOK() {
		int priorErrorCode = getPriorError();
		return priorErrorCode > -10 && priorErrorCode < 10;
	}

	/**
	 * Return true if COBOL exception handling should be done, excluding the
	 * INVALID KEY conditions -22, -23 and -24 (in either sign).
	 *
	 * @return True if COBOL exception handling should be done, otherwise false.
	 */
	public boolean useExceptionNotInvalid() {
		// Folds the sign, so 30 and -30 are treated alike; any code whose size is 10 or more
		// counts, except -22, -23 and -24.
		int rc = priorError();
		if (rc > 0) rc = -rc;
		return rc <= -10 && rc != -22
		&& rc != -23
		&& rc != -24;
	}

	/**
	 * Return true if the absolute value of the prior error code is 10 or more.
	 *
	 * @return True if exception handling should be done, otherwise false.
	 */
	public synchronized boolean useException() {
		int priorErrorCode = getPriorError();
		if (priorErrorCode < 0) priorErrorCode = -priorErrorCode;
		return priorErrorCode >= 10;
	}

	/**
	 * Return the appropriate rule number (or -1) to enter if {@link idxFile#useException()} is true.
	 * <p>The highest priority is the rule passed to the parameter <i>specific</i>, if it is not negative;
	 * otherwise the rule matching the open mode of the file is chosen.</p>
	 *
	 * @param specific
	 * 			The rule to enter regardless of the open mode.
	 * @param input
	 * 			The rule to enter if the file is open for input.
	 * @param output
	 * 			The rule to enter if the file is open for output.
	 * @param io
	 * 			The rule to enter if the file is open for I-O.
	 * @param extend
	 * 			The rule to enter if the file is open for extend.
	 * @return The rule number (or -1) to enter.
	 */
	public synchronized int useException(int specific, int input, int output, int io, int extend) {
		if (useException()) {
			if (specific >= 0) return specific;
			// Rules are tried in the order input, output, I-O, extend; a file in none of these
			// modes gives -1.
			if (isInput()) return input;
			if (isOutput()) return output;
			if (isIO()) return io;
			if (isExtend()) return extend;
		}
		return -1;
	}

	/**
	 * Return <i>specific</i> if {@link idxFile#useException()} is true, otherwise -1.
	 */
	public synchronized int useException(int specific) {
		if (useException()) return specific;
		return -1;
	}
	
	/**
	 * Return the appropriate rule number (or -1) to enter if {@link idxFile#useExceptionNotInvalid()} is true.
	 * <p>The highest priority is the rule passed to the parameter <i>specific</i>, if it is not negative;
	 * otherwise the rule matching the open mode of the file is chosen.</p>
	 *
	 * @param specific
	 * 			The rule to enter regardless of the open mode.
	 * @param input
	 * 			The rule to enter if the file is open for input.
	 * @param output
	 * 			The rule to enter if the file is open for output.
	 * @param io
	 * 			The rule to enter if the file is open for I-O.
	 * @param extend
	 * 			The rule to enter if the file is open for extend.
	 * @return The rule number (or -1) to enter.
	 */
	public synchronized int useExceptionNotInvalid(int specific, int input, int output, int io, int extend) {
		if (useExceptionNotInvalid()) {
			if (specific >= 0) return specific;
			if (isInput()) return input;
			if (isOutput()) return output;
			if (isIO()) return io;
			if (isExtend()) return extend;
		}
		return -1;
	}


	/**
	 * Return <i>specific</i> if {@link idxFile#useExceptionNotInvalid()} is true, otherwise -1.
	 */
	public synchronized int useExceptionNotInvalid(int specific) {
		if (useExceptionNotInvalid()) return specific;
		return -1;
	}
	

	
	/**
	 * Return true if the prior error code is an AT END condition (10 or 14, in either sign).
	 *
	 * @return True if exception handling should be done, otherwise false.
	 */
	public synchronized boolean useAtEnd() {
		int priorErrorCode = getPriorError();
		return priorErrorCode == -10
		|| priorErrorCode == 10
		|| priorErrorCode == 14
		|| priorErrorCode == -14;
	}

	
	/**
	 * Return the appropriate rule number (or -1) to enter if {@link idxFile#useAtEnd()} is true.
	 * <p>The highest priority is the rule passed to the parameter <i>specific</i>, if it is not negative;
	 * otherwise the rule matching the open mode of the file is chosen.</p>
	 *
	 * @param specific
	 * 			The rule to enter regardless of the open mode.
	 * @param input
	 * 			The rule to enter if the file is open for input.
	 * @param output
	 * 			The rule to enter if the file is open for output.
	 * @param io
	 * 			The rule to enter if the file is open for I-O.
	 * @param extend
	 * 			The rule to enter if the file is open for extend.
	 * @return The rule number (or -1) to enter.
	 */
	public synchronized int useAtEnd(int specific, int input, int output, int io, int extend) {
		if (useAtEnd()) {
			if (specific >= 0) return specific;
			if (isInput()) return input;
			if (isOutput()) return output;
			if (isIO()) return io;
			if (isExtend()) return extend;
		}
		return -1;
	}

	
	/**
	 * Return <i>specific</i> if {@link idxFile#useAtEnd()} is true and <i>specific</i> is not negative, otherwise -1.
	 */
	public synchronized int useAtEnd(int specific) {
		if (useAtEnd()) {
			if (specific >= 0) return specific;
		}
		return -1;
	}	
	
	
	/**
	 * This function will return true if the file is currently open.
	 * 
	 * @return The open status of the file; true when open, false otherwise.
	 */
	public synchronized boolean isOpen() {
		if (file == null)
			return false;
		return file.isOpen();
	}

	/**
	 * This function will return true if the file is open and in input mode.
	 * 
	 * @return The input status of the file; true when open for input otherwise false.
	 */
	public synchronized boolean isInput() {
		if (file == null)
			return false;
		return file.isInput();
	}

	/**
	 * This function will return true if the file is open and in output mode.
	 * 
	 * @return The output status of the file; true when open for output otherwise false.
	 */
	public synchronized boolean isOutput() {
		if (file == null)
			return false;
		return file.isOutput();
	}

	/**
	 * This function will return true if the file is open and in I-O mode.
	 * 
	 * @return The I-O status of the file; true when open for I-O otherwise false.
	 */
	public synchronized boolean isIO() {
		if (file == null)
			return false;
		return file.isIO();
	}

	/**
	 * This function will return true if the file is open and in extend mode.
	 * 
	 * @return The extend status of the file; true when open for extend otherwise false.
	 */
	public synchronized boolean isExtend() {
		if (file == null)
			return false;
		return file.isExtend();
	}

	/**
	 * This function will return true if the file is open as output or extend.
	 * 
	 * @return The output or extend status of the file; true when open for output or extend otherwise false.
	 */
	public synchronized boolean isWritable() {
		if (file == null)
			return false;
		return file.isWritable();
	}

	
	/**
	 * This function will return true if the file is optional.
	 * 
	 * @return The optional status of the file; true when optional otherwise false.
	 */
	public synchronized boolean isOptional() {
		if (file == null)
			return false;
		return file.isOptional();
	}

	/**
	 * This function will return true if the file is accessed randomly.
	 * 
	 * @return The random access mode of the file; true when random otherwise false.
	 */
	public synchronized boolean isRandom() {
		if (file == null)
			return false;
		return file.isRandom();
	}

	/**
	 * This function will return true if the file is accessed dynamically.
	 * 
	 * @return The dynamic access mode of the file; true when dynamic otherwise false.
	 */
	public synchronized boolean isDynamic() {
		if (file == null)
			return false;
		return file.isDynamic();
	}

	/**
	 * This function will return true if the file is accessed sequentially.
	 * 
	 * @return The sequential access mode of the file; true when sequential otherwise false.
	 */
	public synchronized boolean isSequential() {
		if (file == null)
			return false;
		return file.isSequential();
	}


	/**
	 * Return the file's ignoreAtEnd setting, or false if there is no file.
	 */
	public synchronized boolean ignoreAtEnd() {
		if (file == null) return false;
		return file.ignoreAtEnd();
	}


	/**
	 * Get the size of the file's data buffer in bytes.
	 *
	 * @return The size in bytes of the buffer, or -1 if there is no file.
	 */
	public synchronized int getSize() {
		if (file == null)
			return -1;
		return file.getSize();
	}

	
    /**
     * Return true if the file has fixed-length records.
     *
     * @return True for fixed-length records, false otherwise or if there is no file.
     */
    public synchronized boolean fixed() 
    {
            if (file == null) return false;
            return file.isFixed();
    }


    /**
     * Return true if the file has variable-length records.
     *
     * @return True for variable-length records, false otherwise or if there is no file.
     */
    public synchronized boolean variable() 
    {
            if (file == null) return false;
            return file.isVariable();
    }
    
	

	/**
	 * Indexed files have no LINAGE; the counter always reads 1.
	 */
	@Override
	public synchronized Numeric getLinageCounter() {
		return new Numeric(1);
	}

	@Override
	public Object getObject() {
		return null;
	}

	/**
	 * Deletes the physical file using the current filtered name. FILE STATUS is reset first and
	 * set to -5 when the delete fails or there is no file.
	 */
	public boolean deleteFile() {
		boolean flag = false;
		iostatus(0);
		if (file != null) {
			file.setFilename(getFilteredFilename());
			flag = file.deleteFile();
		}
		if (!flag) iostatus(-5);
		return flag;
    }
	
	/**
	 * Finalize the indexed file.
	 * 
	 * @exception Throwable if an error occurs.
	 */
	@Override
	public void finalize() throws Throwable {
		// Called by the garbage collector; only reinitializes the file system and does not close
		// it.
		init();
		super.finalize();
	}
	
	/**
	 * Shares the file object of an external file with the same name in the context. Nothing
	 * changes when there is none, it is not an idxFile, or it is this object.
	 */
	public idxFile settingExternalFile(Context context, String name) {
		Object copy = context.getExternalFile(this, name);
		if (copy == null) return this;
		if (!(copy instanceof idxFile)) return this;
		if (copy == this) return this;
		externalFile = (idxFile)copy;
		// Both objects now use one file object, so an open or close on either affects the other.
		file = externalFile.file;
		return this;
	}

	@Override
	public void unlock() {
		if (file != null) file.unlock();
	}

	public void exclusive() {
		if (file != null) file.exclusive();
	}

	public void exclusiveConditionally() {
		if (file != null) file.exclusiveConditionally();
	}

	public void unexclusive() {
		if (file != null) file.unexclusive();
	}

	public boolean flushCache() {
		if (file != null) return file.flushCache();
		return false;
	}

	public boolean reset() {
		if (file != null) return file.resetCache();
		return false;
	}

	/**
	 * Return true if this file system supports transactions.
	 * @return true if the file system implements transactions.
	 */
	public boolean supportsTransactions() {
		if (file != null) return file.supportsTransactions();
		return false;
	}
	
	/**
	 * Begin a transaction if the file system supports transactions.
	 * @return If begin was successful then true is returned, otherwise false.
	 */
	@Override
	public boolean begin() {
		// Without transaction support, begin, commit, rollback and recover return false and do
		// nothing.
		if (supportsTransactions()) return file.begin();
		return false;
	}
	
	/**
	 * Commit the transaction if the file system supports transactions.
	 * @return If commit was successful then true is returned, otherwise false.
	 */
	@Override
	public boolean commit() {
		if (supportsTransactions()) return file.commit();
		return false;
	}
	
	/**
	 * Roll back the transaction if the file system supports transactions.
	 * @return If rollback was successful then true is returned, otherwise false.
	 */
	@Override
	public boolean rollback() {
		if (supportsTransactions()) return file.rollback();
		return false;
	}
	
	
	/**
	 * Recover the file if the file system supports transactions.
	 *
	 * @return If recover was successful then true is returned, otherwise false.
	 */
	@Override
	public boolean recover() {
		if (supportsTransactions()) return file.recover();
		return false;
	}
	
	/**
	 * The password is ignored by this file type.
	 * 
	 * @param vb The password.
	 * @return this
	 */
	public idxFile setPassword(Variable vb) {
		return this;
	}

	@Override
	public idxFile clone() {
		throw new RuntimeException("Multi browser sessions not supported by this file type.");
	}

}
