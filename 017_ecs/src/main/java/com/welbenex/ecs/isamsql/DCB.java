/*
 * Holds the descriptive attributes of one dataset and keeps them in a shared ".dcb" properties
 * file, under keys of the form "<dataset name>-<attribute>". These attributes are organization,
 * orientation, record format, protocols, record lengths, primary and alternate keys, group limit,
 * expiry, and charset. The setters keep the attributes consistent with each other: key arrays
 * force VS organization, a limit forces GDG, and leaving VS drops the primary keys. loadDCB finds
 * the .dcb beside the dataset, locks it shared for reading or exclusive for update, and fills only
 * the fields still unset. saveDCB writes every field back into the whole table, truncates and
 * rewrites the file, and releases the lock. A loadDCB(true) must be ended by saveDCB or unlockDCB,
 * because the exclusive lock is held between these calls.
 */
package com.welbenex.ecs.isamsql;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.TimeZone;

/**
 * Each instance describes one dataset, but several datasets in one directory share a single .dcb
 * file and are told apart only by their key prefix.
 */
public class DCB {

	// indexes into Properties
	private static final String KEY_ORGANIZATION = "dsorg";
	/**
	 * Each stored key is the dataset name, a hyphen and one of these suffixes (for example
	 * "PAY.MASTER-lrecl"); loadDCB picks attributes by matching the key's ending.
	 */
	private static final String KEY_ORIENTATION = "orient";
	private static final String KEY_RECORDFORMAT = "recfm";
	private static final String KEY_PROTOOCOL = "proto";
	private static final String KEY_RECORDMINIMUM = "recmin";
	private static final String KEY_RECORDAVERAGE = "recavg";
	private static final String KEY_LRECL = "lrecl";
	private static final String KEY_BLKSIZE = "blksize";
	private static final String KEY_LIMIT = "limit";
	private static final String KEY_KEYLENGTH = "keylen";
	private static final String KEY_KEYOFFSET = "keyoff";
	private static final String KEY_ALTKEYOFFSETS = "altkeyoffs";
	private static final String KEY_ALTKEYLENGTHS = "altkeylens";
	private static final String KEY_ALTKEYDUPLICATES = "altkeydups";
	private static final String KEY_ALTKEYGROUPS = "altkeygroups";
	private static final String KEY_LABEL = "label";
	private static final String KEY_EXPDT = "expdt";
	private static final String KEY_REUSE = "reuse";
	private static final String KEY_RELATE = "relate";
	private static final String KEY_CHARSET = "charset";

	/**
	 * isFixed counts F, FB, FBS and FBA as fixed, and isVariable counts every other format, U
	 * included.
	 */
	public enum RecordFormat {
		F, V, U, FB, VB, FBS, VBS, FBA, VBA
	}

	public enum Organization {
		PS, PO, GDG, VS, TAPE
	}

	public enum Orientation {
		INDEXED, NONINDEXED, LINEAR, NUMBERED, LINESEQUENTIAL
	}

	/**
	 * Stored colon-separated in the proto entry; addProtocol(String) maps the text names, treating
	 * ECOBOL as EC and the VIS/VISUAL names as ACU.
	 */
	public enum Protocol {
		EC, MF, MF3, MF8, ENV, REMOTE, CISAM, DISAM, EISAM, AS400, ACU, IBM, IBMV, IBMVB, SYNC, VSQL, VDB
	}

	/**
	 * Static, so every DCB shares it: loadDCB sets it when the .dcb cannot be created and resets
	 * it to "" after a successful load.
	 */
	public static String LastError = "";

	private Organization organization;
	private Orientation orientation;
	private RecordFormat recordFormat;
	private EnumSet<Protocol> protocols;
	private Integer recordMinimum;
	private Integer recordAverage;
	private Integer lrecl;
	private Integer blksize;
	/**
	 * Kept only in memory: saveDCB writes no entry for it, merge copies it, and setBufno does not
	 * mark the DCB changed.
	 */
	private transient Integer bufno;
	private Integer limit;
	/**
	 * Primary key offsets and lengths, stored comma-separated; setOrganization drops both whenever
	 * the organization becomes anything but VS.
	 */
	private Integer[] keyOffset;
	private Integer[] keyLength;
	private Integer[] altKeyOffsets;
	private Integer[] altKeyLengths;
	private Boolean[] altKeyDuplicates;
	/**
	 * One group number per alternate key, with -1 meaning ungrouped; toString and toStringArray
	 * bracket runs of equal group numbers.
	 */
	private Integer[] altKeyGroups;
	/**
	 * datasetNamePath is the given path with any protocol prefixes stripped; dcbPath is where the
	 * shared .dcb file was found or will be created.
	 */
	private String datasetName;
	private String datasetNamePath;
	private String dcbPath;
	private String expdt;
	private Boolean reuse;
	private String relate;

	/**
	 * The whole .dcb table, including other datasets' entries; saveDCB rewrites all of it, so
	 * entries it does not own survive a save.
	 */
	private Properties properties;
	/**
	 * Both are non-null only while loadDCB holds the file open for update or with pending changes,
	 * until saveDCB or unlockDCB releases them.
	 */
	private RandomAccessFile randomAccessFile;
	private FileLock fileLock;
	/**
	 * onDisk becomes true after a successful load or save; changed marks edits not yet written;
	 * isDamaged, set on I/O failure, makes loadDCB, saveDCB and deleteDCB return without doing
	 * anything.
	 */
	private boolean onDisk;
	private boolean changed;
	private boolean isDamaged;
	private Integer label;
	private String charset;

	/**
	 * Resets every attribute, the file handles and the flags, so a constructor starts with nothing
	 * set and no file held.
	 */
	private void init() {
		datasetName = null;
		datasetNamePath = null;
		organization = null;
		orientation = null;
		recordFormat = null;
		protocols = null;
		recordMinimum = null;
		recordAverage = null;
		lrecl = null;
		blksize = null;
		bufno = null;
		limit = null;
		keyOffset = null;
		keyLength = null;
		altKeyOffsets = null;
		altKeyLengths = null;
		altKeyDuplicates = null;
		altKeyGroups = null;
		dcbPath = null;
		properties = null;
		randomAccessFile = null;
		label = null;
		expdt = null;
		reuse = null;
		relate = null;
		fileLock = null;
		onDisk = false;
		isDamaged = false;
		changed = false;
		charset = null;
	}

	public DCB() {
		init();
	}

	/**
	 * Takes the copy's attributes and flags but none of its table, file or lock, so the copy must
	 * call loadDCB before it can write; saveDCB relies on this. merge copies the arrays into new
	 * arrays, but the protocol set is assigned, so both DCBs refer to the same set.
	 */
	public DCB(DCB cpy) {

		merge(cpy);
		dcbPath = cpy.dcbPath;
		properties = null;
		randomAccessFile = null;
		fileLock = null;
		onDisk = cpy.onDisk;
		isDamaged = cpy.isDamaged;
		changed = cpy.changed;
	}

	/**
	 * Overlays only the non-null fields of cpy, so a null there keeps this DCB's value; it does
	 * not set changed. For example, a copy holding only lrecl 80 replaces lrecl and leaves
	 * everything else alone.
	 */
	public void merge(DCB cpy) {
		if (cpy.datasetName != null) {
			datasetName = cpy.datasetName;
		}
		if (cpy.datasetNamePath != null) {
			datasetNamePath = cpy.datasetNamePath;
		}
		if (cpy.organization != null) {
			organization = cpy.organization;
		}
		if (cpy.orientation != null) {
			orientation = cpy.orientation;
		}
		if (cpy.recordFormat != null) {
			recordFormat = cpy.recordFormat;
		}
		if (cpy.protocols != null) {
			protocols = cpy.protocols;
		}
		if (cpy.recordMinimum != null) {
			recordMinimum = cpy.recordMinimum;
		}
		if (cpy.recordAverage != null) {
			recordAverage = cpy.recordAverage;
		}
		if (cpy.lrecl != null) {
			lrecl = cpy.lrecl;
		}
		if (cpy.blksize != null) {
			blksize = cpy.blksize;
		}
		if (cpy.bufno != null) {
			bufno = cpy.bufno;
		}
		if (cpy.limit != null) {
			limit = cpy.limit;
		}
		if (cpy.keyOffset != null) {
			keyOffset = new Integer[cpy.keyOffset.length];
			System.arraycopy(cpy.keyOffset, 0, keyOffset, 0, cpy.keyOffset.length);
		}
		if (cpy.keyLength != null) {
			keyLength = new Integer[cpy.keyLength.length];
			System.arraycopy(cpy.keyLength, 0, keyLength, 0, cpy.keyLength.length);
		}
		if (cpy.altKeyOffsets != null) {
			altKeyOffsets = new Integer[cpy.altKeyOffsets.length];
			System.arraycopy(cpy.altKeyOffsets, 0, altKeyOffsets, 0, cpy.altKeyOffsets.length);
		}
		if (cpy.altKeyLengths != null) {
			altKeyLengths = new Integer[cpy.altKeyLengths.length];
			System.arraycopy(cpy.altKeyLengths, 0, altKeyLengths, 0, cpy.altKeyLengths.length);
		}
		if (cpy.altKeyDuplicates != null) {
			altKeyDuplicates = new Boolean[cpy.altKeyDuplicates.length];
			System.arraycopy(cpy.altKeyDuplicates, 0, altKeyDuplicates, 0, cpy.altKeyDuplicates.length);
		}
		if (cpy.altKeyGroups != null) {
			altKeyGroups = new Integer[cpy.altKeyGroups.length];
			System.arraycopy(cpy.altKeyGroups, 0, altKeyGroups, 0, cpy.altKeyGroups.length);
		}
		if (cpy.label != null) {
			label = cpy.label;
		}
		if (cpy.expdt != null) {
			expdt = cpy.expdt;
		}
		if (cpy.reuse != null) {
			reuse = cpy.reuse;
		}
		if (cpy.relate != null) {
			relate = cpy.relate;
		}
		if (cpy.dcbPath != null) {
			dcbPath = cpy.dcbPath;
		}
		if (cpy.charset != null) {
			charset = cpy.charset;
		}
	}

	/**
	 * Takes the record attributes of a generation (format, lengths, keys, protocols, charset) into
	 * this generation-group DCB, which keeps its own names, paths, organization and limit.
	 */
	public void mergeGDG(DCB generation) {
		// Works on a copy, so clearing these fields leaves the generation untouched; merge skips
		// the nulled fields, and this group keeps its own values for them.
		DCB attributes = new DCB(generation);
		attributes.datasetName = null;
		attributes.datasetNamePath = null;
		attributes.organization = null;
		attributes.limit = null;
		attributes.dcbPath = null;
		merge(attributes);
	}

	/**
	 * Fills the attributes this DCB leaves unset from defaults (keys as in a .dcb file: dsorg,
	 * recfm, lrecl, blksize, charset); a default that is not valid is passed over.
	 */
	public void mergeDefaultAttributes(Properties defaults) {
		// Organization and record format share one try block, so an invalid dsorg default also
		// skips the recfm default.
		try {
			if (organization == null && defaults.getProperty(KEY_ORGANIZATION) != null) {
				setOrganization(defaults.getProperty(KEY_ORGANIZATION));
			}
			if (recordFormat == null && defaults.getProperty(KEY_RECORDFORMAT) != null) {
				setRecordFormat(defaults.getProperty(KEY_RECORDFORMAT));
			}
		} catch (InvalidDCBException e) {
			// an invalid default sets nothing
		}
		// Integer.valueOf throws NumberFormatException on a non-numeric default, and this method
		// does not catch it.
		if (lrecl == null && defaults.getProperty(KEY_LRECL) != null) {
			setLrecl(Integer.valueOf(defaults.getProperty(KEY_LRECL)));
		}
		if (blksize == null && defaults.getProperty(KEY_BLKSIZE) != null) {
			setBlksize(Integer.valueOf(defaults.getProperty(KEY_BLKSIZE)));
		}
		if (charset == null && defaults.getProperty(KEY_CHARSET) != null) {
			charset = defaults.getProperty(KEY_CHARSET);
		}
	}

	/**
	 * Needs the table created by loadDCB; the merged entries reach the file only on the next
	 * saveDCB that writes.
	 */
	public void merge(Properties props) {
		properties.putAll(props);
	}

	/**
	 * A path such as "MF:IBM:/data/PAY" yields the path "/data/PAY" and the protocols MF and IBM.
	 * setProtocol clears the protocols first, which leaves changed true even when the path has no
	 * prefixes. An unknown protocol name is ignored after the names before it were added.
	 */
	public DCB(String dsn, String dsnPath) {

		init();
		datasetName = dsn;
		datasetNamePath = extractPath(dsnPath);
		try {
			setProtocol(extractProtocols(dsnPath));
		} catch (InvalidDCBException e) {
		}

		if (datasetName == null) {
			deriveDatasetName();
		}
	}

	/**
	 * Loads the .dcb before looking at the path's prefixes, so protocols stored in the file win.
	 * The path's protocols apply only when the file gave none, and applying them marks the DCB
	 * changed.
	 */
	public DCB(String dsn, String dsnPath, boolean forUpdate) {

		init();
		datasetName = dsn;
		datasetNamePath = extractPath(dsnPath);

		if (datasetName == null) {
			deriveDatasetName();
		}

		loadDCB(forUpdate);

		if (protocols == null || protocols.size() == 0) {
			try {
				setProtocol(extractProtocols(dsnPath));
			} catch (InvalidDCBException e) {
			}
		}
	}

	/**
	 * Works like the two-argument constructor plus the file lookup of loadDCB, but on a throwaway
	 * DCB with a shared lock taken only while reading. It returns true only if some key starts
	 * with "<name>-". A null path, a missing .dcb, a lock already held in this JVM or any I/O
	 * error gives false.
	 */
	public static boolean exists(String dsn, String dsnPath) {
		DCB tmp = new DCB();
		tmp.init();
		tmp.datasetName = dsn;
		tmp.datasetNamePath = extractPath(dsnPath);
		try {
			tmp.setProtocol(extractProtocols(dsnPath));
		} catch (InvalidDCBException e) {
		}

		if (tmp.datasetName == null) {
			tmp.deriveDatasetName();
		}

		// check dataset existence
		if (tmp.datasetNamePath == null) {
			return false;
		}

		// A directory path keeps its .dcb inside itself; a file path, existing or not, uses its
		// parent directory's .dcb; a bare name with no parent uses ".dcb" in the working
		// directory.
		tmp.properties = new Properties();
		File dsnFile = new File(tmp.datasetNamePath);
		File dcbFile = null;
		if (dsnFile.exists()) {
			if (dsnFile.isDirectory()) {
				tmp.dcbPath = dsnFile.getAbsolutePath() + File.separator + ".dcb";
			} else {
				if (dsnFile.getParentFile() == null) {
					tmp.dcbPath = ".dcb";
				} else {
					tmp.dcbPath = dsnFile.getParentFile().getAbsolutePath() + File.separator + ".dcb";
				}
			}
		} else {
			if (dsnFile.getParentFile() == null) {
				tmp.dcbPath = ".dcb";
			} else {
				tmp.dcbPath = dsnFile.getParentFile().getAbsolutePath() + File.separator + ".dcb";
			}
		}

		dcbFile = new File(tmp.dcbPath);
		if (!dcbFile.exists()) {
			return false;
		}

		try {
			tmp.randomAccessFile = new RandomAccessFile(dcbFile, "r");
			FileChannel rafchan = tmp.randomAccessFile.getChannel();
			// Shared lock over the whole file; the lock call throws OverlappingFileLockException
			// when this JVM already holds an overlapping lock on it.
			tmp.fileLock = rafchan.lock(0L, Long.MAX_VALUE, true);
			InputStream is = Channels.newInputStream(rafchan);
			tmp.properties.load(is);

			tmp.fileLock.release();
			tmp.randomAccessFile.close();
		} catch (OverlappingFileLockException e) {
			return false;
		} catch (FileNotFoundException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		// For example, the name "PAY.MASTER" is found through a key such as "PAY.MASTER-recfm";
		// the trailing hyphen keeps "PAY" from matching "PAY.MASTER" entries.
		if (tmp.datasetName != null) {
			String sw = tmp.datasetName + "-";
			Enumeration<Object> keys = tmp.properties.keys();
			while (keys.hasMoreElements()) {
				String aKey = (String) keys.nextElement();
				if (aKey.startsWith(sw)) {
					return true;
				}
			}
		}

		return false;
	}

	public Organization getOrganization() {
		return organization;
	}

	public Orientation getOrientation() {
		return orientation;
	}

	public RecordFormat getRecordFormat() {
		return recordFormat;
	}

	public EnumSet<Protocol> getProtocols() {
		return protocols;
	}

	/**
	 * Each protocol is followed by a colon in declaration order, for example {IBM, MF} gives
	 * "MF:IBM:"; no protocols gives "", never null.
	 */
	public String getProtocol() {
		return toString(protocols);
	}

	public Integer getRecordMinimum() {
		return recordMinimum;
	}

	public Integer getRecordAverage() {
		return recordAverage;
	}

	public Integer getLrecl() {
		return lrecl;
	}

	/**
	 * Maximum record length and lrecl are one field, so this and setRecordMaximum are the same as
	 * getLrecl and setLrecl.
	 */
	public Integer getRecordMaximum() {
		return lrecl;
	}

	public Integer getBlksize() {
		return blksize;
	}

	public Integer getBufno() {
		return bufno;
	}

	public Integer getLimit() {
		return limit;
	}

	public Integer getLabel() {
		return label;
	}

	public String getExpdt() {
		return expdt;
	}

	/**
	 * The array getters return the internal arrays; writing into them changes this DCB without
	 * setting changed.
	 */
	public Integer[] getKeyOffset() {
		return keyOffset;
	}

	public Integer[] getKeyLength() {
		return keyLength;
	}

	public Integer[] getAltKeyOffsets() {
		return altKeyOffsets;
	}

	public Integer[] getAltKeyLengths() {
		return altKeyLengths;
	}

	public Boolean[] getAltKeyDuplicates() {
		return altKeyDuplicates;
	}

	public Integer[] getAltKeyGroups() {
		return altKeyGroups;
	}

	public Boolean getReuse() {
		return reuse;
	}

	/**
	 * An unset reuse counts as not reusable.
	 */
	public boolean isReuseable() {
		return reuse != null && reuse == true;
	}

	public String getRelate() {
		return relate;
	}

	public String getDatasetName() {
		return datasetName;
	}

	public String getDatasetNamePath() {
		return datasetNamePath;
	}

	public String getDcbPath() {
		return dcbPath;
	}

	public String getCharset() {
		return charset;
	}

	public void setDatasetName(String name) {
		datasetName = name;
	}

	/**
	 * The path's prefixes replace the protocols (clearing them when there are none), and
	 * clearProtocol leaves changed true.
	 */
	public void setDatasetNamePath(String path) {
		try {
			setProtocol(extractProtocols(path));
		} catch (InvalidDCBException e) {
		}
		datasetNamePath = extractPath(path);
	}

	/**
	 * Acts only on a real change. Leaving VS drops the primary keys and leaving GDG drops the
	 * limit, while alternate keys are kept. Passing null counts as leaving both.
	 */
	public void setOrganization(Organization value) {
		if (organization != value) {
			changed = true;
			organization = value;
			if (organization != Organization.VS) {
				keyLength = null;
				keyOffset = null;
			}
			if (organization != Organization.GDG) {
				limit = null;
			}
		}
	}

	/**
	 * Passing null while an orientation is set stores null and then throws NullPointerException
	 * from the switch.
	 */
	public void setOrientation(Orientation value) {
		if (orientation != value) {
			changed = true;
			orientation = value;
			// The explicit limit = null is needed when the organization is already VS, because
			// setOrganization then does nothing. NUMBERED keeps keyLength for its relative key,
			// and NONINDEXED leaves the organization as it is.
			switch (orientation) {
			case INDEXED:
				setOrganization(Organization.VS);
				limit = null;
				break;
			case LINEAR:
				setOrganization(Organization.VS);
				limit = null;
				keyLength = null;
				keyOffset = null;
				break;
			case LINESEQUENTIAL:
				keyLength = null;
				keyOffset = null;
				break;
			case NONINDEXED:
				keyLength = null;
				keyOffset = null;
				break;
			case NUMBERED:
				setOrganization(Organization.VS);
				limit = null;
				keyOffset = null;
				break;
			}
		}
	}

	/**
	 * For a fixed format, a set minimum is replaced by lrecl, since fixed records have one length.
	 * An unset or line-sequential orientation becomes NONINDEXED. An IBMV or IBMVB protocol is
	 * then swapped to match V or VB.
	 */
	public void setRecordFormat(RecordFormat value) {
		if (recordFormat != value) {
			changed = true;
			recordFormat = value;
			if (isFixed()) {
				if (recordMinimum != null) {
					recordMinimum = lrecl;
				}
				if (orientation == null || orientation == Orientation.LINESEQUENTIAL) {
					setOrientation(Orientation.NONINDEXED);
				}
			}
			if (hasProtocol(Protocol.IBMV) && recordFormat == RecordFormat.VB) {
				removeProtocol(Protocol.IBMV);
				addProtocol(Protocol.IBMVB);
			} else if (hasProtocol(Protocol.IBMVB) && recordFormat == RecordFormat.V) {
				removeProtocol(Protocol.IBMVB);
				addProtocol(Protocol.IBMV);
			}
		}
	}

	public void setLabel(Integer value) {
		label = value;
	}

	/**
	 * Accepts "RETPD=n" as today plus n days, or an EXPDT=-prefixed year/day-of-year date; a 5- or
	 * 7-character value gets a slash before its three day digits, for example "24100" becomes
	 * "24/100" and "2024100" becomes "2024/100". Any
	 * value longer than 16 characters is parsed as a date-time. Unparsable input falls back to
	 * now, and the result is stored in the yyyy-MM-dd HH:mm:ss form.
	 */
	public void setExpdt(String text) {
		if (text != null) {
			Date d = new Date();
			if (text.startsWith("RETPD=")) {
				Calendar c = Calendar.getInstance();
				try {
					// A non-numeric day count leaves the calendar at now, so the expiry becomes
					// the current time.
					c.add(Calendar.DATE, Integer.parseInt(text.substring(6)));
				} catch (NumberFormatException e) {
				}
				d = c.getTime();
			} else {
				if (text.startsWith("EXPDT=")) {
					text = text.substring(6);
				}
				if (text.length() == 5) {
					text = text.substring(0, 2) + "/" + text.substring(2);
				} else if (text.length() == 7) {
					text = text.substring(0, 4) + "/" + text.substring(4);
				}
				try {
					// The long form is the 19-character yyyy-MM-dd HH:mm:ss text that getDateTime
					// writes, so a stored expiry read back by loadDCB keeps its value.
					if (text.length() > 16) {
						SimpleDateFormat sdf = new SimpleDateFormat("y-M-d H:m:s");
						sdf.setTimeZone(TimeZone.getDefault());
						d = sdf.parse(text);
					} else {
						// "y/D" reads a year and a day of the year; with a single y,
						// SimpleDateFormat maps a two-digit year into the window around the
						// current date.
						d = new SimpleDateFormat("y/D").parse(text);
					}
				} catch (ParseException e) {
				}
			}
			expdt = getDateTime(d);
		}
	}

	public void setReuse(Boolean reuse) {
		this.reuse = reuse;
	}

	public void setRelate(String relate) {
		this.relate = relate;
	}

	public void setCharset(String charset) {
		this.charset = charset;
	}

	public boolean isDamaged() {
		return isDamaged;
	}

	public boolean onDisk() {
		return onDisk;
	}

	/**
	 * True between a loadDCB that kept the file open and the saveDCB or unlockDCB that closes it.
	 */
	public boolean isOpen() {
		return randomAccessFile != null && randomAccessFile.getChannel().isOpen();
	}

	public boolean isOrganization(Organization x) {
		return organization == x;
	}

	public boolean isOrientation(Orientation x) {
		return orientation == x;
	}

	public boolean isIndexed() {
		return orientation == Orientation.INDEXED;
	}

	public boolean isNumbered() {
		return orientation == Orientation.NUMBERED;
	}

	public boolean isFixed() {
		if (recordFormat == null) {
			return false;
		}
		return recordFormat == RecordFormat.F || recordFormat == RecordFormat.FB || recordFormat == RecordFormat.FBS
				|| recordFormat == RecordFormat.FBA;
	}

	/**
	 * A null format is neither fixed nor variable; U counts as variable even though it is not in
	 * the fixed list.
	 */
	public boolean isVariable() {
		if (recordFormat == null) {
			return false;
		}
		if (recordFormat == RecordFormat.U) {
			return true;
		}
		return !isFixed();
	}

	/**
	 * The three spellings of code page 1047 match each other in any combination, and other names
	 * are compared ignoring case. Both name and charset must be non-null; loadDCB defaults charset
	 * to ISO-8859-1.
	 */
	public boolean isCharset(String name) {
		if ((name.equalsIgnoreCase("IBM1047") || name.equalsIgnoreCase("IBM-1047") || name.equalsIgnoreCase("Cp1047"))
				&& (charset.equalsIgnoreCase("IBM1047") || charset.equalsIgnoreCase("IBM-1047")
						|| charset.equalsIgnoreCase("Cp1047"))) {
			return true;
		}
		return charset.equalsIgnoreCase(name);
	}

	public boolean hasProtocol(Protocol x) {
		if (protocols == null) {
			return false;
		}
		return protocols.contains(x);
	}

	/**
	 * Any protocol other than ENV or REMOTE turns an unset or line-sequential orientation into
	 * NONINDEXED. The field is assigned directly, so unlike setOrientation this keeps the keys and
	 * the organization.
	 */
	public void addProtocol(Protocol x) {
		if (protocols == null) {
			protocols = EnumSet.noneOf(Protocol.class);
		}
		protocols.add(x);
		changed = true;
		if (x != Protocol.ENV && x != Protocol.REMOTE) {
			if (orientation == null || orientation == Orientation.LINESEQUENTIAL) {
				orientation = Orientation.NONINDEXED;
			}
		}
	}

	/**
	 * An emptied set becomes null, so hasProtocol and saveDCB see a single "no protocols" state,
	 * and saveDCB then removes the proto entry.
	 */
	public void removeProtocol(Protocol x) {
		if (protocols != null) {
			protocols.remove(x);
			if (protocols.isEmpty()) {
				protocols = null;
			}
			changed = true;
		}
	}

	/**
	 * Uses the same name table as addProtocol(String), so the VIS, VISUAL, VIS4 and VISUAL4 names
	 * all remove ACU. An unknown name, null included, throws.
	 */
	public void removeProtocol(String protocolName) throws InvalidDCBException {
		if ("EC".equals(protocolName) || "ECOBOL".equals(protocolName)) {
			removeProtocol(Protocol.EC);
		} else if ("MF".equals(protocolName)) {
			removeProtocol(Protocol.MF);
		} else if ("MF3".equals(protocolName)) {
			removeProtocol(Protocol.MF3);
		} else if ("MF8".equals(protocolName)) {
			removeProtocol(Protocol.MF8);
		} else if ("ENV".equals(protocolName)) {
			removeProtocol(Protocol.ENV);
		} else if ("REMOTE".equals(protocolName)) {
			removeProtocol(Protocol.REMOTE);
		} else if ("IBM".equals(protocolName)) {
			removeProtocol(Protocol.IBM);
		} else if ("IBMV".equals(protocolName)) {
			removeProtocol(Protocol.IBMV);
		} else if ("IBMVB".equals(protocolName)) {
			removeProtocol(Protocol.IBMVB);
		} else if ("SYNC".equals(protocolName)) {
			removeProtocol(Protocol.SYNC);
		} else if ("CISAM".equals(protocolName)) {
			removeProtocol(Protocol.CISAM);
		} else if ("DISAM".equals(protocolName)) {
			removeProtocol(Protocol.DISAM);
		} else if ("EISAM".equals(protocolName)) {
			removeProtocol(Protocol.EISAM);
		} else if ("AS400".equals(protocolName)) {
			removeProtocol(Protocol.AS400);
		} else if ("VSQL".equals(protocolName)) {
			removeProtocol(Protocol.VSQL);
		} else if ("VDB".equals(protocolName)) {
			removeProtocol(Protocol.VDB);
		} else if ("ACU".equals(protocolName)) {
			removeProtocol(Protocol.ACU);
		} else if ("VIS4".equals(protocolName) || "VISUAL4".equals(protocolName)) {
			removeProtocol(Protocol.ACU);
		} else if ("VIS".equals(protocolName) || "VISUAL".equals(protocolName)) {
			removeProtocol(Protocol.ACU);
		} else {
			throw new InvalidDCBException();
		}
	}

	/**
	 * Marks the DCB changed even when it had no protocols.
	 */
	public void clearProtocol() {
		protocols = null;
		changed = true;
	}

	/**
	 * The null-aware test treats equal values as no change. For fixed formats lrecl follows the
	 * minimum: with FB and lrecl 80, setRecordMinimum(100) makes lrecl 100.
	 */
	public void setRecordMinimum(Integer value) {
		if (recordMinimum != value && (recordMinimum == null || !recordMinimum.equals(value))) {
			changed = true;
			recordMinimum = value;
			if (recordFormat != null) {
				switch (recordFormat) {
				case F:
				case FB:
				case FBA:
				case FBS:
					if (lrecl != recordMinimum) {
						lrecl = recordMinimum;
					}
					break;
				}
			}
		}
	}

	/**
	 * For fixed formats the average sets both lrecl and the minimum: with FB,
	 * setRecordAverage(120) leaves lrecl, minimum and average all at 120.
	 */
	public void setRecordAverage(Integer value) {
		if (recordAverage != value && (recordAverage == null || !recordAverage.equals(value))) {
			changed = true;
			recordAverage = value;
			if (recordFormat != null) {
				switch (recordFormat) {
				case F:
				case FB:
				case FBA:
				case FBS:
					if (recordAverage != lrecl && (recordAverage == null || !recordAverage.equals(lrecl))) {
						lrecl = recordMinimum = recordAverage;
					}
					break;
				}
			}
		}
	}

	public void setRecordMaximum(Integer value) {
		if (lrecl != value && (lrecl == null || !lrecl.equals(value))) {
			changed = true;
			lrecl = value;
		}
	}

	public void setLrecl(Integer value) {
		if (lrecl != value && (lrecl == null || !lrecl.equals(value))) {
			changed = true;
			lrecl = value;
		}
	}

	public void setBlksize(Integer value) {
		if (blksize != value && (blksize == null || !blksize.equals(value))) {
			changed = true;
			blksize = value;
		}
	}

	/**
	 * Only memory changes, since bufno is never written to the .dcb.
	 */
	public void setBufno(Integer value) {
		if (bufno != value && (bufno == null || !bufno.equals(value))) {
			bufno = value;
		}
	}

	/**
	 * Any change, clearing to null included, switches the organization to GDG, which drops the
	 * primary key arrays.
	 */
	public void setLimit(Integer value) {
		if (limit != value && (limit == null || !limit.equals(value))) {
			changed = true;
			limit = value;
			setOrganization(Organization.GDG);
		}
	}

	/**
	 * The key is stored before the switch to VS, which is why setOrganization keeps it. INDEXED
	 * then removes any limit, and a null value clears the key only if one was set.
	 */
	public void setKeyOffset(Integer[] value) {
		if (value != null) {
			changed = true;
			keyOffset = new Integer[value.length];
			System.arraycopy(value, 0, keyOffset, 0, value.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);
		} else if (keyOffset != null) {
			changed = true;
			keyOffset = null;
		}
	}

	/**
	 * Forces VS but not INDEXED, so a NUMBERED dataset can keep its relative key length.
	 */
	public void setKeyLength(Integer[] value) {
		if (value != null) {
			changed = true;
			keyLength = new Integer[value.length];
			System.arraycopy(value, 0, keyLength, 0, value.length);
			setOrganization(Organization.VS);
		} else if (keyLength != null) {
			changed = true;
			keyLength = null;
		}
	}

	/**
	 * Each alternate-key setter stores a copy and forces VS and INDEXED; passing null clears a set
	 * array and leaves the organization as it is.
	 */
	public void setAltKeyOffsets(Integer[] value) {
		if (value != null) {
			changed = true;
			altKeyOffsets = new Integer[value.length];
			System.arraycopy(value, 0, altKeyOffsets, 0, value.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);
		} else if (altKeyOffsets != null) {
			changed = true;
			altKeyOffsets = value;
		}
	}

	public void setAltKeyLengths(Integer[] value) {
		if (value != null) {
			changed = true;
			altKeyLengths = new Integer[value.length];
			System.arraycopy(value, 0, altKeyLengths, 0, value.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);
		} else if (altKeyLengths != null) {
			changed = true;
			altKeyLengths = value;
		}
	}

	public void setAltKeyDuplicates(Boolean[] value) {
		if (value != null) {
			changed = true;
			altKeyDuplicates = new Boolean[value.length];
			System.arraycopy(value, 0, altKeyDuplicates, 0, value.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);
		} else if (altKeyDuplicates != null) {
			changed = true;
			altKeyDuplicates = value;
		}
	}
	
	public void setAltKeyGroups(Integer[] value) {
		if (value != null) {
			changed = true;
			altKeyGroups = new Integer[value.length];
			System.arraycopy(value, 0, altKeyGroups, 0, value.length);
			setOrganization(Organization.VS);
			setOrientation(Orientation.INDEXED);
		} else if (altKeyGroups != null) {
			changed = true;
			altKeyGroups = value;
		}
	}

	/**
	 * An inner class, so each instance is created from a DCB instance method; it carries no
	 * message, only the failure.
	 */
	public class InvalidDCBException extends Exception {
		private static final long serialVersionUID = 1L;
	};

	/**
	 * Only the exact upper-case names are accepted; anything else, null included, throws and
	 * leaves the organization unchanged.
	 */
	public void setOrganization(String name) throws InvalidDCBException {
		Organization found = null;
		if ("PS".equals(name)) {
			found = Organization.PS;
		} else if ("PO".equals(name)) {
			found = Organization.PO;
		} else if ("GDG".equals(name)) {
			found = Organization.GDG;
		} else if ("TAPE".equals(name)) {
			found = Organization.TAPE;
		} else if ("VS".equals(name)) {
			found = Organization.VS;
		} else {
			throw new InvalidDCBException();
		}

		setOrganization(found);
	}

	public void setOrientation(String name) throws InvalidDCBException {
		Orientation found = null;
		if ("INDEXED".equals(name)) {
			found = Orientation.INDEXED;
		} else if ("NONINDEXED".equals(name)) {
			found = Orientation.NONINDEXED;
		} else if ("LINEAR".equals(name)) {
			found = Orientation.LINEAR;
		} else if ("NUMBERED".equals(name)) {
			found = Orientation.NUMBERED;
		} else if ("LINESEQUENTIAL".equals(name)) {
			found = Orientation.LINESEQUENTIAL;
		} else {
			throw new InvalidDCBException();
		}

		setOrientation(found);
	}

	public void setRecordFormat(String name) throws InvalidDCBException {
		RecordFormat found = null;
		if ("F".equals(name)) {
			found = RecordFormat.F;
		} else if ("FB".equals(name)) {
			found = RecordFormat.FB;
		} else if ("FBS".equals(name)) {
			found = RecordFormat.FBS;
		} else if ("FBA".equals(name)) {
			found = RecordFormat.FBA;
		} else if ("V".equals(name)) {
			found = RecordFormat.V;
		} else if ("VB".equals(name)) {
			found = RecordFormat.VB;
		} else if ("VBS".equals(name)) {
			found = RecordFormat.VBS;
		} else if ("VBA".equals(name)) {
			found = RecordFormat.VBA;
		} else if ("U".equals(name)) {
			found = RecordFormat.U;
		} else {
			throw new InvalidDCBException();
		}

		setRecordFormat(found);
	}

	/**
	 * Null or empty text clears every protocol, which is how a path without prefixes gives none.
	 * VSQL also forces VS and INDEXED, and VDB forces VS.
	 */
	public void addProtocol(String protocolName) throws InvalidDCBException {
		if (protocolName == null || protocolName.isEmpty()) {
			clearProtocol();
		} else {
			if ("EC".equals(protocolName) || "ECOBOL".equals(protocolName)) {
				addProtocol(Protocol.EC);
			} else if ("MF".equals(protocolName)) {
				addProtocol(Protocol.MF);
			} else if ("MF3".equals(protocolName)) {
				addProtocol(Protocol.MF3);
			} else if ("MF8".equals(protocolName)) {
				addProtocol(Protocol.MF8);
			} else if ("ENV".equals(protocolName)) {
				addProtocol(Protocol.ENV);
			} else if ("REMOTE".equals(protocolName)) {
				addProtocol(Protocol.REMOTE);
			} else if ("IBM".equals(protocolName)) {
				addProtocol(Protocol.IBM);
			} else if ("IBMV".equals(protocolName)) {
				addProtocol(Protocol.IBMV);
			} else if ("IBMVB".equals(protocolName)) {
				addProtocol(Protocol.IBMVB);
			} else if ("SYNC".equals(protocolName)) {
				addProtocol(Protocol.SYNC);
			} else if ("CISAM".equals(protocolName)) {
				addProtocol(Protocol.CISAM);
			} else if ("DISAM".equals(protocolName)) {
				addProtocol(Protocol.DISAM);
			} else if ("EISAM".equals(protocolName)) {
				addProtocol(Protocol.EISAM);
			} else if ("AS400".equals(protocolName)) {
				addProtocol(Protocol.AS400);
			} else if ("VSQL".equals(protocolName)) {
				addProtocol(Protocol.VSQL);
				setOrganization(Organization.VS);
				setOrientation(Orientation.INDEXED);
			} else if ("VDB".equals(protocolName)) {
				addProtocol(Protocol.VDB);
				setOrganization(Organization.VS);
				if (getOrganization() == null) {
					setOrientation(DCB.Orientation.INDEXED);
				}
			} else if ("ACU".equals(protocolName)) {
				addProtocol(Protocol.ACU);
			} else if ("VIS4".equals(protocolName) || "VISUAL4".equals(protocolName)) {
				addProtocol(Protocol.ACU);
			} else if ("VIS".equals(protocolName) || "VISUAL".equals(protocolName)) {
				addProtocol(Protocol.ACU);
			} else {
				throw new InvalidDCBException();
			}

			// When no format is set, IBMV implies V and IBMVB implies VB.
			if (hasProtocol(Protocol.IBMV) && getRecordFormat() == null) {
				setRecordFormat(RecordFormat.V);
			} else if (hasProtocol(Protocol.IBMVB) && getRecordFormat() == null) {
				setRecordFormat(RecordFormat.VB);
			}

			// The variant is then matched to the format. With VB, adding "IBMV" ends with IBMVB
			// instead; with F, "IBMV" is removed and nothing is added. When both are present, only
			// the IBMV branch runs.
			if (hasProtocol(Protocol.IBMV)) {
				if (recordFormat != RecordFormat.V) {
					removeProtocol(Protocol.IBMV);
				}
				if (recordFormat == RecordFormat.VB) {
					addProtocol(Protocol.IBMVB);
				}
			} else if (hasProtocol(Protocol.IBMVB)) {
				if (recordFormat != RecordFormat.VB) {
					removeProtocol(Protocol.IBMVB);
				}
				if (recordFormat == RecordFormat.V) {
					addProtocol(Protocol.IBMV);
				}
			}
		}
	}

	/**
	 * Replaces the whole set from a colon-separated list; split drops trailing empty parts, so
	 * "MF:IBM:" gives {MF, IBM}. An empty middle part, as in "MF::IBM", clears the names before
	 * it. An unknown name throws with the earlier names already added.
	 */
	public void setProtocol(String protocolList) throws InvalidDCBException {
		clearProtocol();
		if (protocolList != null) {
			for (String protocolName : protocolList.split(":")) {
				addProtocol(protocolName);
			}
		}
	}

	/**
	 * A damaged DCB prints only a warning, since its fields may not match the file.
	 */
	@Override
	public String toString() {
		String rc;

		if (isDamaged()) {
			return "DCB is not to be trusted!";
		}

		rc = "DCB: ";

		if (datasetName != null) {
			rc += datasetName + "\n";
		}
		if (datasetNamePath != null) {
			rc += datasetNamePath + "\n";
		}

		if (organization != null) {
			rc += toString(organization) + " ";
		}
		if (orientation != null) {
			rc += toString(orientation) + " ";
		}
		if (recordFormat != null) {
			rc += toString(recordFormat) + " ";
		}
		rc += "\n";
		if (protocols != null) {
			rc += "PROTOCOL(" + toString(protocols) + ") ";
		}
		// RECSIZE lists minimum, average and maximum with leading commas, so lrecl 80 alone prints
		// "RECSIZE(,80) ".
		if (lrecl != null || recordMinimum != null || recordAverage != null) {
			rc += "RECSIZE(";
		}
		if (recordMinimum != null) {
			rc += recordMinimum;
		}
		if (recordAverage != null) {
			rc += "," + recordAverage;
		}
		if (lrecl != null) {
			rc += "," + lrecl;
		}
		if (lrecl != null || recordMinimum != null || recordAverage != null) {
			rc += ") ";
		}
		if (lrecl != null) {
			rc += "LRECL(" + lrecl + ") ";
		}
		if (blksize != null) {
			rc += "BLKSIZE(" + blksize + ") ";
		}
		if (bufno != null) {
			rc += "BUFNO(" + bufno + ") ";
		}
		rc += "\n";
		// Each key prints as (length,offset), but only when the two arrays have the same length.
		if (keyLength != null && keyOffset != null && keyLength.length == keyOffset.length) {
			rc += "KEY(";
			for (int i = 0; i < keyLength.length; i++) {
				rc += "(" + keyLength[i] + "," + keyOffset[i] + ")";
			}
			rc += ")\n";
		}
		// Equal group numbers are bracketed together. Groups [1,1,2] print "[(a),(b),][(c)]", all
		// -1 prints "(a),(b)" with no brackets, and [1,-1] prints "[(a),](b)".
		if (altKeyOffsets != null && altKeyLengths != null && altKeyDuplicates != null && altKeyGroups != null
				&& altKeyOffsets.length == altKeyLengths.length && altKeyOffsets.length == altKeyDuplicates.length
				&& altKeyOffsets.length == altKeyGroups.length) {
			rc += "ALTKEYS(";
			int lastSplitGroup = -1; //-1, start of list, others groups, 
			for (int i = 0; i < altKeyOffsets.length; i++) {
				if(altKeyGroups[i] != lastSplitGroup) {
					if(lastSplitGroup == -1) {
						rc += "[";
					}else
					if(altKeyGroups[i] == -1) { 
						rc += "]";
					}else {
						rc += "][";
					}
					lastSplitGroup = altKeyGroups[i];
				}
				
				rc += "(" + altKeyOffsets[i] + "," + altKeyLengths[i] + "," + altKeyDuplicates[i] + ")";
				if (i + 1 < altKeyOffsets.length) {
					rc += ",";
				}
			}
			if(lastSplitGroup != -1) {
				rc+="]";
			}
			rc += ")\n";
		}
		if (limit != null) {
			rc += "LIMIT(" + limit + ") ";
		}
		if (label != null) {
			rc += "LABEL(" + label + ") ";
		}
		if (expdt != null) {
			rc += "EXPDT(" + expdt + ") ";
		}
		if (reuse != null) {
			rc += reuse ? "REUSE " : "NOREUSE ";
		}
		if (relate != null) {
			rc += "RELATE(" + relate + ") ";
		}
		if (charset != null) {
			rc += "CHARSET(" + charset.toString() + ") ";
		}

		return rc;
	}

	/**
	 * Returns two display lines: the first holds protocols, organization, orientation, format and
	 * charset, where a null charset prints as "null"; the second holds lengths and keys.
	 */
	public String[] toStringArray() {
		String[] result = new String[2];

		StringBuilder lbl = new StringBuilder(100).append("DCB Info :");

		if (getProtocol() != null) {
			lbl.append("Protocols=[").append(getProtocol()).append("], ");
		}
		if (organization != null) {
			lbl.append("Organization=").append(organization.toString()).append(", ");
		}
		if (orientation != null) {
			lbl.append("Orientation=").append(orientation.toString()).append(", ");
		}
		if (recordFormat != null) {
			lbl.append("Record Format=").append(recordFormat.toString()).append(", ");
		}

		lbl.append("Charset=").append(charset).append(", ");

		result[0] = lbl.toString();

		lbl = new StringBuilder(100).append("          ");
		if (recordMinimum != null) {
			lbl.append("Rec Min=").append(recordMinimum.toString()).append(", ");
		}
		if (lrecl != null) {
			lbl.append("Rec Max=").append(lrecl.toString()).append(", ");
		}

		if (isOrientation(Orientation.INDEXED)) {
			// Leaving VS (for example through setLimit) drops the primary key arrays.
			if (keyOffset != null && keyLength != null) {
				lbl.append("Primary Key[Offset,Length]=>(");
				for (int i = 0; i < keyOffset.length; i++) {
					lbl.append("[");
					lbl.append(keyOffset[i].toString()).append(",").append(keyLength[i].toString());
					if (i + 1 < keyOffset.length) {
						lbl.append(",");
					}
					lbl.append("]");
				}
				lbl.append(") ");
			}
			// The loop reads altKeyGroups at every index, so it needs a group per alternate key;
			// loadDCB fills -1 for each key when the file stores no groups.
			if (altKeyOffsets != null && altKeyOffsets.length > 0) {
				lbl.append("Alternate Key Info[Offset,Length,Duplicates]=>{");
				int lastSplitGroup = -1; //-1, start of list, others groups, 
				for (int i = 0; i < altKeyOffsets.length; i++) {
					if(altKeyGroups[i] != lastSplitGroup) {
						if(lastSplitGroup == -1) {
							lbl.append("[");
						}else
						if(altKeyGroups[i] == -1) { 
							lbl.append("]");
						}else {
							lbl.append("][");
						}
						lastSplitGroup = altKeyGroups[i];
					}
					lbl.append("(").append(altKeyOffsets[i]).append(",").append(altKeyLengths[i]).append(",")
							.append(altKeyDuplicates[i]).append(")");
				}
				if(lastSplitGroup != -1) {
					lbl.append("]");
				}
				lbl.append("}");
			}
		} else if (isOrientation(Orientation.NUMBERED) && keyLength != null) {
			// A NUMBERED dataset shows only the first key length, its relative key.
			lbl.append("Relative Key Length=").append(keyLength[0].toString()).append(")  ");
		}

		result[1] = lbl.toString();
		return result;
	}

	/**
	 * Null prints as an empty string, which keeps the RECSIZE and LIMIT text free of "null".
	 */
	public String toString(Integer value) {
		if (value == null) {
			return "";
		}
		return "" + value;
	}

	/**
	 * Each name equals the constant's own name; a null argument throws NullPointerException from
	 * the switch, as in the other single-value toString methods.
	 */
	public String toString(Protocol proto) {
		switch (proto) {
		case EC:
			return "EC";
		case EISAM:
			return "EISAM";
		case MF:
			return "MF";
		case MF3:
			return "MF3";
		case MF8:
			return "MF8";
		case IBM:
			return "IBM";
		case IBMV:
			return "IBMV";
		case IBMVB:
			return "IBMVB";
		case SYNC:
			return "SYNC";
		case ACU:
			return "ACU";
		case AS400:
			return "AS400";
		case CISAM:
			return "CISAM";
		case DISAM:
			return "DISAM";
		case ENV:
			return "ENV";
		case REMOTE:
			return "REMOTE";
		case VSQL:
			return "VSQL";
		case VDB:
			return "VDB";
		}
		return "";
	}

	/**
	 * EnumSet iterates in declaration order, so the text does not depend on the order protocols
	 * were added.
	 */
	public String toString(EnumSet<Protocol> proto) {
		String protocol = "";

		if (proto != null) {
			for (Protocol p : proto) {
				protocol += toString(p) + ":";
			}
		}
		return protocol;
	}

	public String toString(Organization org) {
		switch (org) {
		case TAPE:
			return "TAPE";
		case GDG:
			return "GDG";
		case PO:
			return "PO";
		case PS:
			return "PS";
		case VS:
			return "VS";
		}
		return "";
	}

	public String toString(Orientation orient) {
		switch (orient) {
		case INDEXED:
			return "INDEXED";
		case LINEAR:
			return "LINEAR";
		case LINESEQUENTIAL:
			return "LINESEQUENTIAL";
		case NONINDEXED:
			return "NONINDEXED";
		case NUMBERED:
			return "NUMBERED";
		}
		return "";
	}

	public String toString(RecordFormat recfm) {
		switch (recfm) {
		case F:
			return "F";
		case FB:
			return "FB";
		case FBA:
			return "FBA";
		case FBS:
			return "FBS";
		case U:
			return "U";
		case V:
			return "V";
		case VB:
			return "VB";
		case VBA:
			return "VBA";
		case VBS:
			return "VBS";
		}
		return " ";
	}

	/**
	 * Scans every dataset in the loaded table, not only this one, so loadDCB must have run. Each
	 * key ending in "expdt" whose time has passed yields {name, expdt}. Cutting six characters
	 * turns "PAY.MASTER-expdt" into "PAY.MASTER", and values that fail to parse are skipped.
	 */
	public String[][] expiredDSNs() {
		Date now = new Date();
		ArrayList<String[]> expDSNs = new ArrayList<String[]>();

		Enumeration<Object> keys = properties.keys();

		while (keys.hasMoreElements()) {
			String aKey = (String) keys.nextElement();
			if (aKey.endsWith("expdt")) {
				// get value
				String expdt = properties.getProperty(aKey);
				// parse value
				SimpleDateFormat sdf = new SimpleDateFormat("y-M-d H:m:s");
				sdf.setTimeZone(TimeZone.getDefault());
				try {
					Date d = sdf.parse(expdt);
					if (d.before(now)) {
						expDSNs.add(new String[] { aKey.substring(0, aKey.length() - 6), expdt });
					}
				} catch (ParseException e) {
				}
			}
		}

		return expDSNs.toArray(new String[0][]);
	}

	/**
	 * Changes only the in-memory table; the entries leave the file on the next saveDCB, which also
	 * sees changed set.
	 */
	public void removeDCB(String dsn) {
		String sw = dsn + "-";
		Enumeration<Object> keys = properties.keys();
		while (keys.hasMoreElements()) {
			String aKey = (String) keys.nextElement();
			if (aKey.startsWith(sw)) {
				properties.remove(aKey);
				changed = true;
			}
		}
	}

	public void loadDCB(boolean forupdate) {
		// Nothing loads for a damaged DCB or one without a path, and onDisk keeps its previous
		// value.
		if (isDamaged || datasetNamePath == null) {
			return;
		}
		properties = new Properties();
		File dsnFile = new File(datasetNamePath);
		File dcbFile = null;
		if (dsnFile.exists()) {
			if (dsnFile.isDirectory()) {
				dcbPath = dsnFile.getAbsolutePath() + File.separator + ".dcb";
			} else {
				if (dsnFile.getParentFile() == null) {
					dcbPath = ".dcb";
				} else {
					dcbPath = dsnFile.getParentFile().getAbsolutePath() + File.separator + ".dcb";
				}
			}
		} else {
			if (dsnFile.getParentFile() == null) {
				dcbPath = ".dcb";
			} else {
				dcbPath = dsnFile.getParentFile().getAbsolutePath() + File.separator + ".dcb";
			}
		}

		dcbFile = new File(dcbPath);
		if (!dcbFile.exists()) {
			if (!forupdate && !changed) {
				// only reading: use defaults without creating the DCB file
				setOrganization(Organization.PS);
				setOrientation(Orientation.LINESEQUENTIAL);
				setRecordFormat(RecordFormat.V);
				setCharset("ISO-8859-1");
				onDisk = false;
				return;
			}
			// Updating, or saving pending edits, needs a file to lock, so an empty .dcb is
			// created; if that fails, LastError says where and the load stops with onDisk false.
			try {
				dcbFile.createNewFile();
			} catch (IOException e) {
				LastError = "Example Systems runtime Error: Cannot create Dataset Control Block (DCB) to hold descriptive dataset information at "
						+ dcbPath + ". Check directory permissions and ownership";
				System.err.println(LastError);
				onDisk = false;
				return;
			}
		}

		try {
			String mode;
			// A plain read uses read-only mode and a shared lock. Updating or pending edits use
			// read-write mode and an exclusive lock that stays held after this method returns.
			if (!forupdate && !changed) {
				mode = "r";
			} else {
				mode = "rw";
			}
			randomAccessFile = new RandomAccessFile(dcbFile, mode);
			FileChannel rafchan = randomAccessFile.getChannel();
			// The lock call waits for other processes to release the file and throws
			// OverlappingFileLockException when this JVM already holds an overlapping lock, for
			// example through another DCB on the same file.
			fileLock = rafchan.lock(0L, Long.MAX_VALUE, !forupdate && !changed);
			InputStream is = Channels.newInputStream(rafchan);
			properties.load(is);

			if (!forupdate && !changed) {
				fileLock.release();
				randomAccessFile.close();
				fileLock = null;
				randomAccessFile = null;
			}
			// Unlike deriveDatasetName, this fallback keeps the file name's case.
			if (datasetName == null) {
				datasetName = dsnFile.getName();
			}
		} catch (OverlappingFileLockException e) {
			// A lock already held in this JVM leaves the fields untouched, closes the file and
			// reports onDisk false.
			fileLock = null;
			try {
				randomAccessFile.close();
			} catch (IOException e1) {
			}
			randomAccessFile = null;
			onDisk = false;
			return;
		} catch (FileNotFoundException e) {
			onDisk = false;
			return;
		} catch (IOException e) {
			onDisk = false;
			return;
		}

		// Holds the changed flag from before the stored values are applied, because the setters
		// below mark the DCB changed; restoring it keeps values read from disk from counting as
		// edits.
		Boolean unchanged = changed;

		if (datasetName != null) {
			String sw = datasetName + "-";
			Enumeration<Object> keys = properties.keys();
			// Sorting fixes the order in which the setters' side effects run: the suffixes go
			// altkeydups, altkeygroups, altkeylens, altkeyoffs, blksize, charset, dsorg, expdt,
			// keylen, keyoff, label, limit, lrecl, orient, proto, recavg, recfm, recmin, relate,
			// reuse. So lrecl is read before recfm, and for a fixed format a stored recmin,
			// applied later, overwrites lrecl.
			List<String> list = Collections.list((Enumeration) keys);
			Collections.sort(list);
			for (String aKey : list) {
				if (aKey.startsWith(sw)) {
					try {
						// Only fields still null are filled, so values set in memory before the
						// load take priority over the file.
						if (organization == null && aKey.endsWith(KEY_ORGANIZATION)) {
							setOrganization(properties.getProperty(aKey));
						} else if (orientation == null && aKey.endsWith(KEY_ORIENTATION)) {
							setOrientation(properties.getProperty(aKey));
						} else if (recordFormat == null && aKey.endsWith(KEY_RECORDFORMAT)) {
							setRecordFormat(properties.getProperty(aKey));
						} else if (protocols == null && aKey.endsWith(KEY_PROTOOCOL)) {
							setProtocol(properties.getProperty(aKey));
						} else if (recordMinimum == null && aKey.endsWith(KEY_RECORDMINIMUM)) {
							setRecordMinimum(Integer.parseInt(properties.getProperty(aKey)));
						} else if (recordAverage == null && aKey.endsWith(KEY_RECORDAVERAGE)) {
							setRecordAverage(Integer.parseInt(properties.getProperty(aKey)));
						} else if (lrecl == null && aKey.endsWith(KEY_LRECL)) {
							setLrecl(Integer.parseInt(properties.getProperty(aKey)));
						} else if (blksize == null && aKey.endsWith(KEY_BLKSIZE)) {
							setBlksize(Integer.parseInt(properties.getProperty(aKey)));
						} else if (limit == null && aKey.endsWith(KEY_LIMIT)) {
							setLimit(Integer.parseInt(properties.getProperty(aKey)));
						} else if (keyLength == null && aKey.endsWith(KEY_KEYLENGTH)) {
							setKeyLength(toIntegerArray(properties.getProperty(aKey)));
						} else if (keyOffset == null && aKey.endsWith(KEY_KEYOFFSET)) {
							setKeyOffset(toIntegerArray(properties.getProperty(aKey)));
						} else if (altKeyOffsets == null && aKey.endsWith(KEY_ALTKEYOFFSETS)) {
							setAltKeyOffsets(toIntegerArray(properties.getProperty(aKey)));
						} else if (altKeyLengths == null && aKey.endsWith(KEY_ALTKEYLENGTHS)) {
							setAltKeyLengths(toIntegerArray(properties.getProperty(aKey)));
						} else if (altKeyDuplicates == null && aKey.endsWith(KEY_ALTKEYDUPLICATES)) {
							setAltKeyDuplicates(toBooleanArray(properties.getProperty(aKey)));
						} else if (altKeyGroups == null && aKey.endsWith(KEY_ALTKEYGROUPS)) {
							setAltKeyGroups(toIntegerArray(properties.getProperty(aKey)));
						} else if (label == null && aKey.endsWith(KEY_LABEL)) {
							setLabel(Integer.parseInt(properties.getProperty(aKey)));
						} else if (expdt == null && aKey.endsWith(KEY_EXPDT)) {
							setExpdt(properties.getProperty(aKey));
						} else if (reuse == null && aKey.endsWith(KEY_REUSE)) {
							setReuse("true".equals(properties.getProperty(aKey)));
						} else if (relate == null && aKey.endsWith(KEY_RELATE)) {
							setRelate(properties.getProperty(aKey));
						} else if (charset == null && aKey.endsWith(KEY_CHARSET)) {
							setCharset(properties.getProperty(aKey));
						}
					} catch (DCB.InvalidDCBException | NumberFormatException e) {
					}
				}
			}
			if(altKeyOffsets != null && altKeyGroups == null){
				// DCBs without stored altKeyGroups get every alternate key ungrouped (-1)
				Integer[] groups = new Integer [altKeyOffsets.length];
				Arrays.fill(groups, -1);
				setAltKeyGroups(groups);
			}
			
		}

		// apply defaults for this DCB
		if (organization == null) {
			// Defaults fill what neither memory nor the file set. A default LINESEQUENTIAL
			// orientation drops primary keys that were read without an orient entry, such as a
			// keylen alone.
			setOrganization(Organization.PS);
		}
		if (orientation == null) {
			setOrientation(Orientation.LINESEQUENTIAL);
		}
		if (recordFormat == null) {
			setRecordFormat(RecordFormat.V);
		}
		if (charset == null) {
			setCharset("ISO-8859-1");
		}

		changed = unchanged;

		// A plain read that carried earlier edits opened the file read-write with an exclusive
		// lock, so it saves at once and releases the file. A load for update keeps the lock for
		// the caller.
		if (!forupdate && changed) {
			saveDCB();
		}

		// Reached only after the table was read, so onDisk true means the .dcb was read
		// successfully.
		onDisk = true;
		LastError = "";
	}

	public void saveDCB() {

		if (isDamaged) {
			return;
		}

		// With no edits, only the held file and lock are released, so ending an update without
		// changes rewrites nothing.
		if (!changed) {
			if (randomAccessFile != null) {
				try {
					if (fileLock != null) {
						fileLock.release();
					}
					randomAccessFile.close();
				} catch (IOException e) {
					isDamaged = true;
				}
				fileLock = null;
				randomAccessFile = null;
			}
			return;
		}

		// When organization is PS and every listed attribute is unset, nothing is written and the
		// file is only released; charset, reuse and relate are not part of this test.
		if (organization == Organization.PS && orientation == null && recordFormat == null && protocols == null
				&& recordMinimum == null && recordAverage == null && lrecl == null && blksize == null && limit == null
				&& keyOffset == null && keyLength == null && altKeyOffsets == null && altKeyLengths == null
				&& altKeyDuplicates == null && altKeyGroups == null && expdt == null && label == null) {
			if (randomAccessFile != null) {
				try {
					if (fileLock != null) {
						fileLock.release();
					}
					randomAccessFile.close();
				} catch (IOException e) {
				}
				fileLock = null;
				randomAccessFile = null;
			}
			return;
		}
		// A DCB that never loaded has no table to write, so it returns with its edits unsaved.
		if (properties == null) {
			return;
		}

		// Each attribute is set or removed under "<name>-<key>", so the entries mirror the fields
		// exactly: lrecl 80 gives "PAY.MASTER-lrecl=80", and a null lrecl deletes that entry.
		// Without a dataset name, no entry changes.
		if (datasetName != null) {
			String sw = datasetName + "-";
			if (organization != null)
				properties.setProperty(sw + KEY_ORGANIZATION, toString(organization));
			else
				properties.remove(sw + KEY_ORGANIZATION);
			if (orientation != null)
				properties.setProperty(sw + KEY_ORIENTATION, toString(orientation));
			else
				properties.remove(sw + KEY_ORIENTATION);
			if (recordFormat != null)
				properties.setProperty(sw + KEY_RECORDFORMAT, toString(recordFormat));
			else
				properties.remove(sw + KEY_RECORDFORMAT);
			if (protocols != null)
				properties.setProperty(sw + KEY_PROTOOCOL, toString(protocols));
			else
				properties.remove(sw + KEY_PROTOOCOL);
			if (recordMinimum != null)
				properties.setProperty(sw + KEY_RECORDMINIMUM, toString(recordMinimum));
			else
				properties.remove(sw + KEY_RECORDMINIMUM);
			if (recordAverage != null)
				properties.setProperty(sw + KEY_RECORDAVERAGE, toString(recordAverage));
			else
				properties.remove(sw + KEY_RECORDAVERAGE);
			if (lrecl != null)
				properties.setProperty(sw + KEY_LRECL, toString(lrecl));
			else
				properties.remove(sw + KEY_LRECL);
			if (blksize != null)
				properties.setProperty(sw + KEY_BLKSIZE, toString(blksize));
			else
				properties.remove(sw + KEY_BLKSIZE);
			if (limit != null)
				properties.setProperty(sw + KEY_LIMIT, toString(limit));
			else
				properties.remove(sw + KEY_LIMIT);
			if (keyLength != null)
				properties.setProperty(sw + KEY_KEYLENGTH, toString(keyLength));
			else
				properties.remove(sw + KEY_KEYLENGTH);
			if (keyOffset != null)
				properties.setProperty(sw + KEY_KEYOFFSET, toString(keyOffset));
			else
				properties.remove(sw + KEY_KEYOFFSET);
			if (altKeyLengths != null)
				properties.setProperty(sw + KEY_ALTKEYLENGTHS, toString(altKeyLengths));
			else
				properties.remove(sw + KEY_ALTKEYLENGTHS);
			if (altKeyOffsets != null)
				properties.setProperty(sw + KEY_ALTKEYOFFSETS, toString(altKeyOffsets));
			else
				properties.remove(sw + KEY_ALTKEYOFFSETS);
			if (altKeyDuplicates != null)
				properties.setProperty(sw + KEY_ALTKEYDUPLICATES, toString(altKeyDuplicates));
			else
				properties.remove(sw + KEY_ALTKEYDUPLICATES);
			if (altKeyGroups != null)
				properties.setProperty(sw + KEY_ALTKEYGROUPS, toString(altKeyGroups));
			else
				properties.remove(sw + KEY_ALTKEYGROUPS);
			if (label != null)
				properties.setProperty(sw + KEY_LABEL, toString(label));
			else
				properties.remove(sw + KEY_LABEL);
			if (expdt != null)
				properties.setProperty(sw + KEY_EXPDT, expdt);
			else
				properties.remove(sw + KEY_EXPDT);
			if (reuse != null)
				properties.setProperty(sw + KEY_REUSE, toString(reuse));
			else
				properties.remove(sw + KEY_REUSE);
			if (relate != null)
				properties.setProperty(sw + KEY_RELATE, relate);
			else
				properties.remove(sw + KEY_RELATE);
			if (charset != null)
				properties.setProperty(sw + KEY_CHARSET, charset);
			else
				properties.remove(sw + KEY_CHARSET);
		}

		try {
			// While holding the file, the file is truncated and the whole table stored. The lock
			// is released before the stream closes, and a table left empty deletes the .dcb after
			// closing.
			if (randomAccessFile != null) {
				if (!properties.isEmpty()) {
					randomAccessFile.setLength(0);
					OutputStream os = Channels.newOutputStream(randomAccessFile.getChannel());
					properties.store(os, "Example Systems, Inc. - Dataset Control Block");
					os.flush();
					if (fileLock != null) {
						fileLock.release();
					}
					os.close();
				} else {
					if (fileLock != null) {
						fileLock.release();
					}
				}
				randomAccessFile.close();
				if (properties.isEmpty()) {
					File d = new File(dcbPath);
					d.delete();
				}
			} else {
				// Without a held file, a copy reloads for update under an exclusive lock, taking
				// the current table and filling its null fields from disk. merge then reapplies
				// this DCB's non-null fields over any that the load's setters altered. Because
				// null fields here take the disk's values, clearing an attribute reaches the file
				// only through a save made while holding the file.
				DCB copy = new DCB(this);
				copy.loadDCB(true);
				if (copy.onDisk) {
					copy.merge(this);
					copy.saveDCB();
				} else {
					// If the copy could not load, this DCB keeps changed true and its onDisk
					// value, so a later save can try again.
					return;
				}
			}
		} catch (OverlappingFileLockException e) {
			fileLock = null;
		} catch (IOException e) {
			// After an I/O failure the DCB is marked damaged, so later loads and saves skip it.
			isDamaged = true;
			return;
		}
		// After a save, no file or lock is held and there are no pending edits.
		randomAccessFile = null;
		fileLock = null;
		onDisk = true;
		changed = false;
	}

	/**
	 * Releases an update hold without writing; changed is kept, so a later saveDCB still writes
	 * through the copy path.
	 */
	public void unlockDCB() {
		if (randomAccessFile != null) {
			try {
				if (fileLock != null) {
					fileLock.release();
				}
				randomAccessFile.close();
			} catch (IOException e) {
				isDamaged = true;
			}
			fileLock = null;
			randomAccessFile = null;
		}
	}

	public void deleteDCB() {
		// Takes the exclusive hold and a fresh table unless the file is already open; if the file
		// could not be read or created, nothing is deleted.
		if (!isOpen()) {
			loadDCB(true);
		}
		if (!onDisk) {
			return;
		}
		if (isDamaged) {
			return;
		}

		// set all fields to null
		organization = null;
		orientation = null;
		recordFormat = null;
		protocols = null;
		recordMinimum = null;
		recordAverage = null;
		lrecl = null;
		blksize = null;
		limit = null;
		keyOffset = null;
		keyLength = null;
		altKeyOffsets = null;
		altKeyLengths = null;
		altKeyDuplicates = null;
		altKeyGroups = null;
		expdt = null;
		reuse = null;
		relate = null;
		charset = null;
		label = null;

		changed = true;

		// Datasets whose relate entry names this one are removed as well:
		// "PAY.AIX-relate=PAY.MASTER" loses its seven-character "-relate" ending and gives the
		// prefix "PAY.AIX-", so every PAY.AIX entry goes.
		ArrayList<String> allDCBstarts = new ArrayList<String>();
		Enumeration<Object> keys = properties.keys();
		while (keys.hasMoreElements()) {
			String challenge = (String) keys.nextElement();
			if (challenge.endsWith("-relate")) {
				if (datasetName.equals(properties.getProperty(challenge))) {
					allDCBstarts.add(challenge.substring(0, challenge.length() - 7) + "-");
				}
			}
		}
		allDCBstarts.add(datasetName + "-");

		for (String aDCBstart : allDCBstarts) {
			keys = properties.keys();
			while (keys.hasMoreElements()) {
				String challenge = (String) keys.nextElement();
				if (challenge.startsWith(aDCBstart)) {
					properties.remove(challenge);
				}
			}
		}

		// write out new DCB
		saveDCB();
	}

	/**
	 * Picks the dataset name from the first .dcb key prefix that ends the lower-cased path, whole
	 * or after a dot, once separators become dots; for example, path "data/my/file" checks
	 * "data.my.file" against each prefix, so "MY.FILE" or "FILE" matches but "LE" does not.
	 */
	private void deriveDatasetName() {
		File f;

		// Called only when no name was given; without a path there is nothing to derive from, so
		// the DCB is marked damaged.
		if (datasetName != null || datasetNamePath == null) {
			isDamaged = true;
			return;
		}

		f = new File(datasetNamePath);
		// Unlike loadDCB, the parent's .dcb is always used here, even when the path is a
		// directory.
		if (f.getParentFile() == null) {
			dcbPath = ".dcb";
		} else {
			dcbPath = f.getParentFile().getAbsolutePath() + File.separator + ".dcb";
		}
		File d = new File(dcbPath);

		Properties properties = new Properties();
		try {
			// A missing or unreadable .dcb leaves the table empty, so the file-name fallback
			// applies.
			if (d.exists() && d.canRead()) {
				FileInputStream fis = new FileInputStream(d);
				properties.load(fis);
				fis.close();
			}

			Enumeration<Object> keys = properties.keys();
			while (keys.hasMoreElements()) {
				// A candidate is the key up to its first hyphen, so a dataset name that contains a
				// hyphen is never matched whole. Among several matches, the table's unsorted
				// enumeration order decides.
				String possibleDSN = ((String) keys.nextElement()).split("-")[0];
				String checkDSNPath = datasetNamePath.toLowerCase().replace(File.separatorChar, '.');
				if (checkDSNPath.equals(possibleDSN.toLowerCase()) || checkDSNPath.endsWith("." + possibleDSN.toLowerCase())) {
					datasetName = possibleDSN;
					break;
				}
			}
		} catch (FileNotFoundException e) {
			// Read errors mark the DCB damaged, but a name is still set by the fallback below.
			isDamaged = true;
		} catch (IOException e) {
			isDamaged = true;
		}

		if (datasetName == null) {
			// fall back to the upper-cased file name
			datasetName = f.getName().toUpperCase();
		}
	}

	/**
	 * Strips each prefix whose colon sits at index 2 or later, so "MF:IBM:/data/PAY" becomes
	 * "/data/PAY". A colon at index 0 or 1, as in the drive path "C:\data", is left in place, so
	 * protocol names need at least two characters.
	 */
	private static String extractPath(String dsnPath) {
		int i = 0;

		if (dsnPath == null) {
			return null;
		}

		while ((i = dsnPath.indexOf(':')) > 1) {
			dsnPath = dsnPath.substring(i + 1);
		}

		return dsnPath;
	}

	/**
	 * Collects the prefixes that extractPath strips, each with its colon, so "MF:IBM:/data/PAY"
	 * gives "MF:IBM:" and a plain path gives "".
	 */
	private static String extractProtocols(String dsnPath) {
		int i = 0;

		if (dsnPath == null) {
			return null;
		}

		String protocols = "";
		while ((i = dsnPath.indexOf(':')) > 1) {
			protocols += dsnPath.substring(0, i + 1) + "";
			dsnPath = dsnPath.substring(i + 1);
		}

		return protocols;
	}

	/**
	 * "10,0,4" gives [10, 0, 4]. Any part that is not a plain integer makes the whole result null;
	 * this includes an empty string or a space after a comma.
	 */
	private static Integer[] toIntegerArray(String text) {
		if (text == null)
			return null;

		String[] parts = text.split(",");
		Integer[] result = new Integer[parts.length];

		try {
			for (int i = 0; i < parts.length; i++) {
				result[i] = Integer.parseInt(parts[i]);
			}
		} catch (NumberFormatException e) {
			return null;
		}

		return result;
	}

	/**
	 * Any part other than "true", in any case, becomes false, so a damaged entry reads as no
	 * duplicates.
	 */
	private static Boolean[] toBooleanArray(String text) {
		if (text == null)
			return null;

		String[] parts = text.split(",");
		Boolean[] result = new Boolean[parts.length];

		for (int i = 0; i < parts.length; i++) {
			result[i] = "true".equalsIgnoreCase(parts[i]);
		}

		return result;
	}

	/**
	 * Joins with commas and no spaces, the form toIntegerArray reads back.
	 */
	private static String toString(Integer[] values) {
		if (values == null)
			return null;

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				builder.append(",");
			builder.append(values[i]);
		}

		return builder.toString();
	}

	private static String toString(Boolean[] values) {
		if (values == null)
			return null;

		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < values.length; i++) {
			if (i > 0)
				builder.append(",");
			builder.append(toString(values[i]));
		}

		return builder.toString();
	}

	/**
	 * Lower-case text, matching the "true" test that loadDCB uses for reuse.
	 */
	private static String toString(Boolean value) {
		if (value == null)
			return null;

		return value.booleanValue() ? "true" : "false";
	}

	/**
	 * The 19-character form stored in expdt, which setExpdt and expiredDSNs parse back with "y-M-d
	 * H:m:s".
	 */
	private final static SimpleDateFormat HC_DT_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

	/**
	 * A null time means now, which setExpdt relies on for input it cannot parse.
	 */
	public static String getDateTime(Date t) {
		if (t == null) {
			t = new Date();
		}
		return HC_DT_FORMAT.format(t);
	}
}
