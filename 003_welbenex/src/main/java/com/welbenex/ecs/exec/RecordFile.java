/*
 * Creates record-file handlers and broadcasts transaction and lock calls to every file a context
 * holds. The factory methods first resolve a DD alias into a DD name and a data-set name. The text
 * before the first colon of the data-set name picks a class-name prefix, and a kind suffix such as
 * "SequentialFile" is appended to it. That class is loaded through a cached lookup and
 * instantiated, or a plain default handler is used instead. Each created handler is appended to
 * the context's file vector, so later calls to the start, commit, rollback, recover, init and
 * unlock methods reach it.
 */
package com.welbenex.ecs.exec;

import java.util.Hashtable;
import java.util.Vector;

public class RecordFile {

    /**
     * Caches loaded classes by full class name. Lookup and insert are separate calls, so
     * concurrent misses may each run Class.forName, and the later put replaces the earlier entry.
     */
    private final static Hashtable<String, Class<?>> forNameTable = new Hashtable<String, Class<?>>();

    /**
     * A ClassNotFoundException propagates before the put, so nothing is cached for a missing class
     * and every later request for it searches again.
     */
    private static Class<?> forName(String classname) throws ClassNotFoundException {
	Class<?> cls = null;
	cls = forNameTable.get(classname);
	if (cls == null) {
	    cls = Class.forName(classname);
	    forNameTable.put(classname, cls);
	}
	return cls;
    }

    public static void init(Context context) {
	init(context.getFilesReadOnly());
    }

    /**
     * A null vector is a no-op. Any Throwable from one file's init is swallowed, so one failing
     * file does not stop the others from being initialised.
     */
    public static void init(Vector<basicFile> files) {
	if (files == null)
	    return;

	int size = files.size();
	for (int i = 0; i < size; i++) {
	    try {
		basicFile file;
		file = files.elementAt(i);
		file.init();
	    } catch (Throwable t) {
	    }
	}
    }

    /**
     * context is dereferenced without a null check, unlike the factory methods, so a null context
     * throws NullPointerException here and in the other transaction entry points.
     */
    public static void startTransaction(Context context) {
	startTransaction(context.getFilesReadOnly());
    }

    /**
     * There is no catch around begin, unlike init, so an exception from one file ends the loop and
     * later files in the vector are not called.
     */
    private static void startTransaction(Vector<basicFile> files) {
	if (files == null)
	    return;

	int size = files.size();
	for (int i = 0; i < size; i++) {
	    basicFile f = files.elementAt(i);
	    f.begin();
	}
    }

    public static void commitTransaction(Context context) {
	commitTransaction(context.getFilesReadOnly());
    }

    private static void commitTransaction(Vector<basicFile> files) {
	if (files == null)
	    return;

	int size = files.size();
	for (int i = 0; i < size; i++) {
	    basicFile f = files.elementAt(i);
	    f.commit();
	}
    }

    public static void rollbackTransaction(Context context) {
	rollbackTransaction(context.getFilesReadOnly());
    }

    private static void rollbackTransaction(Vector<basicFile> files) {
	if (files == null)
	    return;

	int size = files.size();
	for (int i = 0; i < size; i++) {
	    basicFile f = files.elementAt(i);
	    f.rollback();
	}
    }

    public static void recoverTransaction(Context context) {
	recoverTransaction(context.getFilesReadOnly());
    }

    private static void recoverTransaction(Vector<basicFile> files) {
	if (files == null)
	    return;

	int size = files.size();
	for (int i = 0; i < size; i++) {
	    basicFile f = files.elementAt(i);
	    f.recover();
	}
    }

    /**
     * With a null context the new default handler is returned but belongs to no file vector, so
     * transaction broadcasts never reach it.
     */
    public static seqFile getSeqFile(Context context) {
	if (context != null)
	    return getSeqFile(context.getFiles());
	else
	    return getSeqFile((Vector<basicFile>) null);
    }

    /**
     * The second argument is ignored. If the alias resolves, the value is split on "=": a value
     * "INFILE=ZOS:MY.DATA" gives ddName "INFILE" and dsName "ZOS:MY.DATA". If it does not resolve,
     * the given text becomes the data-set name and no DD name is kept.
     */
    public static seqFile getSeqFile(Context context, String unused, String ddName) {
	String dsName = null;

	if (ddName != null) {
	    String nameValue = basicFile.resolveExpandedAlias(ddName);
	    if (nameValue != null) {
		// The resolved value must hold text after an "=": "A=" splits to a single element and
		// reading index 1 throws. With "A=B=C" only "B" is kept.
		String[] nameAndValue = nameValue.split("=");
		ddName = nameAndValue[0];
		dsName = nameAndValue[1];
	    } else {
		dsName = ddName;
		ddName = null;
	    }
	}

	if ((dsName == null) && (ddName != null)) {
	    if (LogSetup.IS_LOGGING)
		LogSetup.LOGGER.warning("No DSN associated with DD name '"
			+ ddName + "'. Use property \"-D" + ddName
			+ "=protocol:datasetname\" or environment variable \""
			+ ddName + "=protocol:datasetname\" or EBP \"//"
			+ ddName.toUpperCase()
			+ " DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\"."
			+ " Using default file handler and potentially opening '"
			+ ddName + "' as file name.");
	    // This default handler gets neither name set and is not added to any file vector.
	    return new seqFile();
	}

	// A null dsName reaches the protocol lookup as null, which returns null, so the default
	// sequential handler is chosen.
	seqFile seq = getSeqFile(
		((context == null) ? (Vector<basicFile>) null : context.getFiles()),
		dsName);

	if (seq != null) {
	    if (ddName != null)
		seq.ddName = ddName;
	    // The full data-set name, protocol prefix included, is stored as the file name. The prefix
	    // is not stripped here.
	    if (dsName != null)
		seq.setFilename(dsName);
	}

	return seq;
    }

    private static seqFile getSeqFile(Vector<basicFile> files) {
	seqFile file = new seqFile();
	if (files != null)
	    files.addElement(file);
	return file;
    }

    /**
     * Follows the same resolution as the three-argument form but has no warning branch, so every
     * path goes through the protocol lookup and registration.
     */
    public static seqFile getSeqFile(Context context, String ddName) {
	String dsName = null;

	if (ddName != null) {
	    String nameValue = basicFile.resolveExpandedAlias(ddName);
	    if (nameValue != null) {
		String[] nameAndValue = nameValue.split("=");
		ddName = nameAndValue[0];
		dsName = nameAndValue[1];
	    } else {
		dsName = ddName;
		ddName = null;
	    }
	}

	seqFile seq = getSeqFile(
		((context == null) ? (Vector<basicFile>) null : context.getFiles()),
		dsName);

	if (seq != null) {
	    if (ddName != null)
		seq.ddName = ddName;
	    if (dsName != null)
		seq.setFilename(dsName);
	}

	return seq;
    }

    /**
     * "unknown" is only an initial value, since the lookup result overwrites it at once. The cast
     * runs before addElement, so a class of the wrong type is never registered. It falls into the
     * catch, is logged as severe, and is replaced by a registered default handler.
     */
    private static seqFile getSeqFile(Vector<basicFile> files, String dsn) {
	String highprotocol = "unknown";
	try {
	    highprotocol = getHighlevelProtocolMap(dsn);
	    if (highprotocol != null) {
		// The class name is built by appending the kind suffix to the mapped prefix, e.g.
		// "com.welbenex.ecs.zos.zOS" + "SequentialFile".
		String classname = highprotocol + "SequentialFile";
		Class<?> cls = forName(classname);
		seqFile file;
		file = (seqFile) cls.newInstance();
		if (files != null)
		    files.addElement(file);
		if (LogSetup.IS_LOGGING)
		    LogSetup.LOGGER.finer("Sequential file '" + dsn
			    + "' being handled by '" + classname + "'");
		return file;
	    } else {
		if (LogSetup.IS_LOGGING)
		    LogSetup.LOGGER.finer("Sequential file '" + dsn
			    + "' being handled by default handler");
	    }
	} catch (Exception e) {
	    if (LogSetup.IS_LOGGING)
		LogSetup.LOGGER.severe("Sequential file handler not found for protocol '"
			+ dsn + "' " + e.getMessage());
	}
	// This default is reached both when no protocol prefix matches and after any exception from
	// loading or creating the handler.
	seqFile file = new seqFile();
	if (files != null)
	    files.addElement(file);
	return file;
    }

    public static relFile getRelFile(Context context) {
	return getRelFile(((context == null) ? (Vector<basicFile>) null : context.getFiles()));
    }

    public static relFile getRelFile(Context context, String unused, String ddName) {
	String dsName = null;

	if (ddName != null) {
	    String nameValue = basicFile.resolveExpandedAlias(ddName);
	    if (nameValue != null) {
		String[] nameAndValue = nameValue.split("=");
		ddName = nameAndValue[0];
		dsName = nameAndValue[1];
	    } else {
		dsName = ddName;
		ddName = null;
	    }
	}

	relFile rel = getRelFile(((context == null) ? (Vector<basicFile>) null : context.getFiles()),
		dsName);

	if (rel != null) {
	    if (ddName != null)
		rel.ddName = ddName;
	    if (dsName != null)
		rel.setFilename(dsName);
	}

	return rel;
    }

    private static relFile getRelFile(Vector<basicFile> files) {
	relFile file = new relFile();
	if (files != null)
	    files.addElement(file);
	return file;
    }

    public static relFile getRelFile(Context context, String ddName) {
	String dsName = null;

	if (ddName != null) {
	    String nameValue = basicFile.resolveExpandedAlias(ddName);
	    if (nameValue != null) {
		String[] nameAndValue = nameValue.split("=");
		ddName = nameAndValue[0];
		dsName = nameAndValue[1];
	    } else {
		dsName = ddName;
		ddName = null;
	    }
	}

	if ((dsName == null) && (ddName != null)) {
	    if (LogSetup.IS_LOGGING)
		LogSetup.LOGGER.warning("No DSN associated with DD name '"
			+ ddName + "'. Use property \"-D" + ddName
			+ "=protocol:datasetname\" or environment variable \""
			+ ddName + "=protocol:datasetname\" or EBP \"//"
			+ ddName.toUpperCase()
			+ " DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\"."
			+ " Using default file handler and potentially opening '"
			+ ddName + "' as file name.");
	    return new relFile();
	}

	relFile rel = getRelFile(((context == null) ? (Vector<basicFile>) null : context.getFiles()),
		dsName);

	if (rel != null) {
	    if (ddName != null)
		rel.ddName = ddName;
	    if (dsName != null)
		rel.setFilename(dsName);
	}

	return rel;
    }

    /**
     * Uses the same lookup, fallback and registration steps as the sequential variant, with the
     * suffix "RelativeFile".
     */
    public static relFile getRelFile(Vector<basicFile> files, String dsn) {
	String highprotocol = "unknown";
	try {
	    highprotocol = getHighlevelProtocolMap(dsn);
	    if (highprotocol != null) {
		String classname = highprotocol + "RelativeFile";
		Class<?> cls = forName(classname);
		relFile file;
		file = (relFile) cls.newInstance();
		if (files != null)
		    files.addElement(file);
		if (LogSetup.IS_LOGGING)
		    LogSetup.LOGGER.finer("Relative file '" + dsn
			    + "' being handled by '" + classname + "'");
		return file;
	    } else {
		if (LogSetup.IS_LOGGING)
		    LogSetup.LOGGER.finer("Relative file '" + dsn
			    + "' being handled by default handler");
	    }
	} catch (Exception e) {
	    if (LogSetup.IS_LOGGING)
		LogSetup.LOGGER.severe("Relative file handler not found for protocol '"
			+ dsn + "' " + e.getMessage());
	}
	relFile file = new relFile();
	if (files != null)
	    files.addElement(file);
	return file;
    }

    public static idxFile getIdxFile(Context context) {
	return getIdxFile(((context == null) ? (Vector<basicFile>) null : context.getFiles()));
    }

    /**
     * A dsName that starts with "env:" is moved into ddName so that it goes through alias
     * resolution: ("env:CUST", null) resolves "env:CUST". Any other dsName is kept only when
     * ddName is null, because a non-null ddName replaces dsName with the resolved or given name.
     */
    public static idxFile getIdxFile(Context context, String dsName, String ddName) {
	if (dsName != null) {
	    if (dsName.startsWith("env:")) {
		ddName = dsName;
		dsName = null;
	    }
	}

	if (ddName != null) {
	    String nameValue = basicFile.resolveExpandedAlias(ddName);
	    if (nameValue != null) {
		String[] nameAndValue = nameValue.split("=");
		ddName = nameAndValue[0];
		dsName = nameAndValue[1];
	    } else {
		dsName = ddName;
		ddName = null;
	    }
	}

	if ((dsName == null) && (ddName != null)) {
	    if (LogSetup.IS_LOGGING)
		LogSetup.LOGGER.warning("No DSN associated with DD name '"
			+ ddName + "'. Use property \"-D" + ddName
			+ "=protocol:datasetname\" or environment variable \""
			+ ddName + "=protocol:datasetname\" or EBP \"//"
			+ ddName.toUpperCase()
			+ " DD DSN=datasetname,DCB=PROTOCOL=protocol,DISP=SHR\"."
			+ " Using default file handler and potentially opening '"
			+ ddName + "' as file name.");
	    // This default handler is not registered, so it is left out of transaction broadcasts.
	    return new idxFile();
	}

	idxFile idx = getIdxFile(
		((context == null) ? (Vector<basicFile>) null : context.getFiles()),
		dsName);

	if (idx != null) {
	    if (ddName != null)
		idx.ddName = ddName;
	    if (dsName != null)
		idx.setFilename(dsName);
	}

	return idx;
    }

    private static idxFile getIdxFile(Vector<basicFile> files) {
	idxFile file = new idxFile();
	if (files != null)
	    files.addElement(file);
	return file;
    }

    /**
     * Unlike the three-argument form, "env:" names are not moved and no warning is logged before
     * the protocol lookup.
     */
    public static idxFile getIdxFile(Context context, String ddName) {
	String dsName = null;

	if (ddName != null) {
	    String nameValue = basicFile.resolveExpandedAlias(ddName);
	    if (nameValue != null) {
		String[] nameAndValue = nameValue.split("=");
		ddName = nameAndValue[0];
		dsName = nameAndValue[1];
	    } else {
		dsName = ddName;
		ddName = null;
	    }
	}

	idxFile idx = getIdxFile(
		((context == null) ? (Vector<basicFile>) null : context.getFiles()),
		dsName);

	if (idx != null) {
	    if (ddName != null)
		idx.ddName = ddName;
	    if (dsName != null)
		idx.setFilename(dsName);
	}

	return idx;
    }

    /**
     * Uses the same lookup and fallback as the other kinds, with the suffix "IndexedFile".
     */
    public static idxFile getIdxFile(Vector<basicFile> files, String dsn) {
	String highprotocol = "unknown";
	try {
	    highprotocol = getHighlevelProtocolMap(dsn);
	    if (highprotocol != null) {
		String classname = highprotocol + "IndexedFile";
		Class<?> cls = forName(classname);
		idxFile file;
		file = (idxFile) cls.newInstance();
		if (files != null)
		    files.addElement(file);
		if (LogSetup.IS_LOGGING)
		    LogSetup.LOGGER.finer("Index file '" + dsn
			    + "' being handled by '" + classname + "'");
		return file;
	    } else {
		if (LogSetup.IS_LOGGING)
		    LogSetup.LOGGER.finer("Index file '" + dsn
			    + "' being handled by default handler");
	    }
	} catch (Exception e) {
	    if (LogSetup.IS_LOGGING)
		LogSetup.LOGGER.severe("Index file handler not found for '"
			+ dsn + "' " + e.getMessage());
	}
	idxFile file = new idxFile();
	if (files != null)
	    files.addElement(file);
	return file;
    }

    public static Object getTransactionFile(Context context) {
	return getTransactionFile(
		((context == null) ? (Vector<basicFile>) null : context.getFiles()));
    }

    /**
     * Any Throwable, such as a missing class or a failed cast, becomes a RuntimeException with a
     * fixed message, and the cause is not attached.
     */
    private static Object getTransactionFile(Vector<basicFile> files) {
	try {
	    Class<?> cls = forName("com.welbenex.ecs.exec.AS400TransactionFile");
	    TransactionFile file;
	    file = (TransactionFile) cls.newInstance();
	    if (files != null)
		files.addElement(file);
	    return file;
	} catch (Throwable t) {
	    throw new RuntimeException(
		    "AS400TransactionFile class not found.");
	}
    }

    public static Object getTransactionFile(Context context, String dsn) {
	return getTransactionFile(
		((context == null) ? (Vector<basicFile>) null : context.getFiles()), dsn);
    }

    /**
     * A null dsn goes straight to the fixed handler, whose failure throws rather than falling
     * back.
     */
    private static Object getTransactionFile(Vector<basicFile> files, String dsn) {
	if (dsn == null)
	    return getTransactionFile(files);
	else if (dsn.length() > 12) {
	    // "WORKSTATION" fills indices 0 to 10, so index 11 is the separator. "WORKSTATION-1"
	    // (length 13) matches, while "WORKSTATION-" (length 12) fails the length test and goes to
	    // protocol lookup.
	    char ch = dsn.charAt(11);
	    if ((ch == '-' || ch == '_') && dsn.toUpperCase().startsWith("WORKSTATION")) {
		try {
		    Class<?> cls = forName("com.welbenex.ecs.exec.AS400TransactionFile");
		    TransactionFile file;
		    file = (TransactionFile) cls.newInstance();
		    if (files != null)
			files.addElement(file);
		    return file;
		} catch (Throwable t) {
		    throw new RuntimeException(
			    "AS400TransactionFile class not found.");
		}
	    }
	}

	// Exceptions on the protocol path are swallowed without logging. A missing or mistyped handler
	// falls back to the fixed class, which can still throw.
	try {
	    String highprotocol = getHighlevelProtocolMap(dsn);
	    if (highprotocol != null) {
		String classname = highprotocol + "TransactionFile";
		Class<?> cls = forName(classname);
		TransactionFile file;
		file = (TransactionFile) cls.newInstance();
		if (files != null)
		    files.addElement(file);
		return file;
	    }
	} catch (Exception e) {
	}
	return getTransactionFile(files);
    }

    public static XmlFile getXmlFile(Context context) {
	return getXmlFile(((context == null) ? (Vector<basicFile>) null : context.getFiles()));
    }

    private static XmlFile getXmlFile(Vector<basicFile> files) {
	try {
	    Class<?> cls = forName("com.welbenex.ecs.exec.XmlFile");
	    XmlFile file = (XmlFile) cls.newInstance();
	    if (files != null)
		files.addElement(file);
	    return file;
	} catch (Throwable t) {
	    throw new RuntimeException("XmlFile class not found.");
	}
    }

    public static XmlFile getXmlFile(Context context, String dsn) {
	return getXmlFile(((context == null) ? (Vector<basicFile>) null : context.getFiles()), dsn);
    }

    /**
     * Uses the same decision order as the transaction-file variant, with the fixed class XmlFile
     * and the suffix "XmlFile".
     */
    private static XmlFile getXmlFile(Vector<basicFile> files, String dsn) {
	if (dsn == null)
	    return getXmlFile(files);
	else if (dsn.length() > 12) {
	    char ch = dsn.charAt(11);
	    if ((ch == '-' || ch == '_') && dsn.toUpperCase().startsWith("WORKSTATION")) {
		try {
		    Class<?> cls = forName("com.welbenex.ecs.exec.XmlFile");
		    XmlFile file = (XmlFile) cls.newInstance();
		    if (files != null)
			files.addElement(file);
		    return file;
		} catch (Throwable t) {
		    throw new RuntimeException("XmlFile class not found.");
		}
	    }
	}

	try {
	    String highprotocol = getHighlevelProtocolMap(dsn);
	    if (highprotocol != null) {
		String classname = highprotocol + "XmlFile";
		Class<?> cls = forName(classname);
		XmlFile file = (XmlFile) cls.newInstance();
		if (files != null)
		    files.addElement(file);
		return file;
	    }
	} catch (Exception e) {
	}
	// Reached when no protocol matches or the mapped class fails to load or cast.
	return getXmlFile(files);
    }

    /**
     * Keys keep their trailing colon and are matched ignoring case. Three keys share one prefix,
     * so "VSAM:X" used as a sequential file loads com.welbenex.ecs.zos.zOSSequentialFile.
     */
    private static final String[][] highlevelProtocols = {
	{ "VSQL:", "com.welbenex.ecs.isamsql.VSQL" },
	{ "VDB:", "com.welbenex.ecs.isamsql.VDB" },
	    { "ZOS:", "com.welbenex.ecs.zos.zOS" },
	    { "VSAM:", "com.welbenex.ecs.zos.zOS" },
	    { "ZFILE:", "com.welbenex.ecs.zos.zOS" },
		};

    /**
     * Returns the live array, so a caller that changes an entry changes the lookup for every later
     * request.
     */
    public static String[][] getHighlevelProtocols() {
	return highlevelProtocols;
    }

    public static int getHighlevelProtocolCount() {
	return highlevelProtocols.length;
    }

    public static String getHighlevelProtocol(int ii) {
	return highlevelProtocols[ii][0];
    }

    public static String getHighlevelProtocolMap(int ii) {
	return highlevelProtocols[ii][1];
    }

    /**
     * Stays null until the first addHighlevelProtocol call. Entries are compared to the prefix
     * with its colon, so an entry registered without the colon never matches.
     */
    public static Vector<String> additionalProtocols = null;

    /**
     * Cuts at the first colon: "zos:MY.DATA" becomes "zos:", which matches "ZOS:" and returns the
     * zOS prefix. The built-in table is searched before added entries, so an added entry that
     * repeats a built-in key is never returned. A dsn with no colon returns null.
     */
    public static String getHighlevelProtocolMap(String dsn) {
	int ii;
	if (dsn != null) {
	    ii = dsn.indexOf(':');
	    if (ii >= 0) {
		dsn = dsn.substring(0, ii + 1);
		int length = getHighlevelProtocolCount();
		for (ii = 0; ii < length; ii++) {
		    if (getHighlevelProtocol(ii).equalsIgnoreCase(dsn))
			return getHighlevelProtocolMap(ii);
		}
		if (additionalProtocols != null) {
		    length = additionalProtocols.size();
		    for (ii = 0; ii < length; ii++) {
			String temp = additionalProtocols
				.elementAt(ii);
			// For added protocols the entry without its trailing colon is returned, so callers
			// append a suffix such as "SequentialFile" to the registered text; an entry must
			// therefore be a usable class-name prefix, not just a tag.
			if (temp.equalsIgnoreCase(dsn))
			    return temp.substring(0, temp.length() - 1);
		    }
		}
	    }
	}
	return null;
    }

    /**
     * Appends without checking for duplicates. Because the first match wins, a repeated entry has
     * no effect on lookup.
     */
    public static void addHighlevelProtocol(String protocol) {
	if (additionalProtocols == null)
	    additionalProtocols = new Vector<String>();
	additionalProtocols.addElement(protocol);
    }

    public static void unlockAllRecords(Context context) {
	unlockAllRecords(context.getFilesReadOnly());
    }

    /**
     * Unlock failures are swallowed per file, as in init, so every file in the vector gets its
     * unlock attempt.
     */
    private static void unlockAllRecords(Vector<basicFile> files) {
	if (files == null)
	    return;

	int size = files.size();
	for (int i = 0; i < size; i++) {
	    try {
		basicFile file;
		file = files.elementAt(i);
		file.unlock();
	    } catch (Throwable t) {
	    }
	}
    }

}
