package com.welbenex.ecs.exec;

import java.io.File;
import java.util.Calendar;

/** Object-orient runtime support for file management (subtype for sequential files).
<br>
** To support negative values for iostatus, first negates value.
*/
public class seqFile extends basicFile
{
	/** The name of this class. */
	private static final String PGM="seqFile";

	/**
	 * Defaults taken from the FILESYSTEMSEQ or FILESYSTEM global parameter. They are re-read on
	 * every setFilename call and, when set, override any protocol prefix given in the ASSIGN name.
	 */
	private static boolean defaultMicrofocus, defaultAcucobol, defaultIbmV, defaultIbmVB, defaultSyncSort;

	/**
	 * Resets every default before reading the parameters, so clearing the parameter between calls
	 * returns the file to prefix-selected protocols.
	 */
	private static void initFilesystems()
	{
		defaultMicrofocus=false;
		defaultAcucobol=false;
		defaultIbmV=false;
		defaultIbmVB=false;
		defaultSyncSort=false;
		String temp = RuntimeEnvironment.getGlobalParameter("FILESYSTEMSEQ");
		// FILESYSTEMSEQ takes precedence; FILESYSTEM is only consulted when the
		// sequential-specific parameter is absent.
		if (temp==null) temp = RuntimeEnvironment.getGlobalParameter("FILESYSTEM");
		if (temp!=null) {
			temp = temp.toUpperCase();
			if (temp.equalsIgnoreCase("MF"))
				defaultMicrofocus = true;
			else if (temp.equalsIgnoreCase("MICROFOCUS"))
				defaultMicrofocus = true;
			else if (temp.equalsIgnoreCase("MERANT"))
				defaultMicrofocus = true;
			else if (temp.equalsIgnoreCase("ACU"))
				defaultAcucobol = true;
			else if (temp.equalsIgnoreCase("ACUCOBOL"))
				defaultAcucobol = true;
			else if (temp.equalsIgnoreCase("ACUCORP"))
				defaultAcucobol = true;
			else if (temp.equalsIgnoreCase("IBMV"))
				defaultIbmV = true;
			else if (temp.equalsIgnoreCase("IBMVB"))
				defaultIbmVB = true;
			else if (temp.equalsIgnoreCase("SYNCSORT"))
				defaultSyncSort = true;
		}
		
		// INSERTNULL and STRIPNULL default to on. They are off only when the parameter is exactly
		// NO, FALSE or OFF in any case, so an unset (null) parameter enables them.
		String insertNull = RuntimeEnvironment.getGlobalParameter("INSERTNULL");
		if (!"NO".equalsIgnoreCase(insertNull) && !"FALSE".equalsIgnoreCase(insertNull) && !"OFF".equalsIgnoreCase(insertNull))
			isInsertNull = true;
		else
			isInsertNull = false;
		String stripNull = RuntimeEnvironment.getGlobalParameter("STRIPNULL");
		if (!"NO".equalsIgnoreCase(stripNull) && !"FALSE".equalsIgnoreCase(stripNull) && !"OFF".equalsIgnoreCase(stripNull))
			isStripNull = true;
		else
			isStripNull = false;
	}
	
	/**
	 * Shared by all instances and rewritten by every initFilesystems call, so the last setFilename
	 * in the process decides the null handling for every file.
	 */
	private static boolean isInsertNull, isStripNull;

	/**
	 * Pads short records up to the declared maximum for fixed-length files and for the Micro Focus
	 * protocol, unless the file is line sequential or a VARYING/VARIABLE override is active.
	 * Example: maximum 80, record 50, fixed: 80 bytes are written.
	 */
	private final int determineWriteSize(int length)
	{
		if ((fixed() || protocol==Protocol.MICROFOCUS) && length<maximum && !lineSequential && !override_varying && !override_variable)
			return maximum;
		return length;
	}
	
	/** Returns whether the file uses the raw protocol. */
	public boolean isRaw()
	{
		return protocol==Protocol.RAWMODE;
	}

	/** The data management protocol in use. */
	protected Protocol protocol;

	/** The data management protocol. */
	protected enum Protocol
	{
		/** Native protocol. */
		ECOBOL,
		/** ACUCOBOL data management protocol. */
		ACUCOBOL,
		/** Open file as black box input/output stream. */
		RAWMODE,
		/** IBM variable-record protocol. */
		IBMV, 
		/** IBM blocked variable-record protocol. */
		IBMVB, 
		/** SyncSort protocol. */
		SYNCSORT,
		/** Microfocus file format. */
		MICROFOCUS;
	}

	/** Minimum record length. */
	protected int minimum = -1;
	/** Maximum record length. */
	protected int maximum = -1;
	/** Variable indicating the record length. */
	protected Variable dependingOn;
	/** The LINAGE variable for this file within memory. */
	protected Variable linageId;
	/** The FOOTING variable for this file within memory. */
	protected Variable footingId;
	/** The TOP variable for this file within memory. */
	protected Variable topId;
	/** The BOTTOM variable for this file within memory. */
	protected Variable bottomId;
	/** The number of lines in the paged report body. */
	protected int linage = -1;
	/** The line at which the paged report footing begins. */
	protected int footing = -1;
	/** Number of lines from top of page to line 1 in paged report. */
	protected int top = -1;
	/** Number of lines from end of page to end of paged report. */
	protected int bottom = -1;

	/** Variable that holds the file status on return from file I/O operations. */
	protected Variable fileStatus;
	/** Variable indicating the file should be treated as an optional file. */
	protected boolean optional;
	/** Whether the file is open. */
	protected boolean isOpen;
	/** The number of bytes in the record returned in call to 'write', 'rewrite', and 'delete'. */
	protected int size;
	/** The number of bytes in the record returned in call to 'read'. */
	protected int readSize;
	/** The number of bytes in the record previously read in call to 'rewrite'. */
	protected int rewriteSize;
	/** The CODESET used by the file. */
	protected String codeSet;

	/** Flag controlling whether records can be read from this file. */
	protected boolean readable;
	/** Flag controlling whether records can be written to this file. */
	protected boolean writable;
	/** Flag controlling whether records can be added to this file. */
	protected boolean extend;
	/** Prior error code. */
	protected int priorErrorCode;

	/** The external file to use in place of this, if EXTERNAL was declared, or null. */
	protected seqFile externalFile;

	/** Variable that receives the filename when the ASSIGN is done using a variable. */
	protected Variable filenameVariable;

	/**
	 * Bit mask applied at open: 1 forces fixed, 2 forces variable, 4 forces varying. setFixed and
	 * setVariable replace the whole mask rather than adding a bit.
	 */
	protected int newModes;

	/** Whether this file is line-sequential. */
	protected boolean lineSequential;
	/**
	* The number of bytes to add for padding any variable-length records.
	*
	* This allows a seqFile to potentially handle multiple protocols.  The alignment currently
	* only differs for the MicroFocus protocols (so is 1 for all other protocols).  Under MicroFocus protocols,
	* the record is aligned.
	**/
	protected int alignment = 1;
	/** Whether this data is written as if by a MicroFocus on a Unix OS. */
	protected boolean microfocus_unix;
	/** Whether this data is written as if by a MicroFocus on a Windows OS. */
	protected boolean microfocus_win;
	/** Whether overriding the variable-length appearance of the data. */
	protected boolean override_variable;
	/** Whether overriding the fixed-length appearance of the data. */
	protected boolean override_fixed;
	/** Whether overriding to varying a variable-length file. */
	protected boolean override_varying;
	/** The alignment used while in read() or write(). */
	protected int usedAlignment;

	/** Four bytes for reading and writing variable-length record prefixes. */
	protected byte[] fourbytes = new byte[4];

	/** Underlying file object. */
	protected smartFile file = new smartFile();

	/** Lock record object. */
	protected LockRecord lockRecord = LockRecord.create(file);

	/** Whether the file uses the low-level I/O modifications and 'with lock' semantics. */
	protected boolean lowLevel;
	/** The minimum block size to use when reading and writing to the file. */
	protected int blockFrom;
	/** The maximum block size to use when reading and writing to the file. */
	protected int blockTo;
	
	/** MF-style data compression algorithm (0 for no compression). */
	protected int dataCompression = 0;
	
	/* Private state variables for IBMVB */
	private int blkSize, blkSizeCurrent;
	/**
	 * File offset of the block descriptor currently being filled, so its length can be patched
	 * once the block is closed or the file is closed.
	 */
	private long blkSizeLastPosn;
	/**
	 * True while the last block written is not exactly blkSize long, which means its descriptor
	 * still holds the provisional size.
	 */
	private boolean blkSizePartial;
	private Variable fileStatus2;

	/* Cached internals */
	private boolean cached;
	private boolean cachedInput, cachedOutput, cachedIO, cachedFixed, cachedVariable;

	/* Buffering variables */
	private byte[] temporaryStorage;
    /**
     * Two-character buffer for single-digit statuses. The leading '0' is never changed, so status
     * 4 is moved as "04".
     */
    private final char[] smallChar = {'0','0'};
    
	// Saving line-separators

	/** Are we line sequential permanently, regardless of ASSIGN settings? **/
	private boolean permanentLineSequential;
	/**
	 * Line separator bytes in the memory charset; rebuilt on each open when the file charset
	 * differs from memory.
	 */
	private byte[] lineSep = null;

	/**
	 * Snapshots the open-mode answers and the fixed/variable decision so the hot read/write paths
	 * need not recompute them. Called in open after the override flags are set; any later change
	 * to modes or overrides is not seen until the cache is invalidated at close.
	 */
	private final void cacheValues()
	{
		boolean readable=isReadable();
		boolean writable=isWritable();
		boolean extend=isExtend();
		boolean lowLevel=isLowLevel();
		// Low-level files report both input and output as true, so mode checks based on these
		// flags never reject them.
		cachedInput = lowLevel||(readable&&!writable);
		cachedOutput = lowLevel||(writable&&!readable&&!extend);
		cachedIO = (readable&&writable);
		cachedFixed = fixed();
		cachedVariable = variable();
		cached=true;
	}
	
	private void invalidateCacheValues()
	{
		cached=false;
	}

	/** Shares the underlying file with the EXTERNAL file of the given name, if there is one. */
	public final seqFile settingExternalFile(Context context, String name)
	{
		// When another program already holds this EXTERNAL name, the underlying smartFile is
		// shared and mode flags and status are delegated to that object. A non-seqFile entry, or
		// this object itself, leaves the file independent.
		Object copy = context.getExternalFile(this, name);
		if (copy==null) return this;
		if (!(copy instanceof seqFile)) return this;
		if (copy==this) return this;
		externalFile = (seqFile)copy;
		file = externalFile.file;
		return this;
	}
	
	/** Gets the underlying smartFile. */
	smartFile getSmartFile()
	{
		return file;
	}
	
	/** Sets the underlying smartFile. */
	public final void setSmartFile(smartFile file)
	{
		this.file=file;
	}
	
	/** Retrieve if the file is opened for read mode (captures if INPUT or IO was specified). */
	public boolean isReadable()
	{
		// Delegates to the EXTERNAL owner so every program sharing the file sees the same open
		// mode.
		return externalFile!=null? externalFile.isReadable(): readable;
	}
	
	/** Retrieve if the file is opened for write mode (captures if OUTPUT or IO was specified). */
	public boolean isWritable()
	{
		return externalFile!=null? externalFile.isWritable(): writable;
	}
	
	/** Retrieve if the file is opened for extend mode (captures if EXTEND was specified). */
	public boolean isExtend()
	{
		return externalFile!=null? externalFile.isExtend(): extend;
	}
	
	/** Set if the file is opened for read mode (captures if INPUT or IO was specified). */
	public void setReadable(boolean b)
	{
		// Writes both the owner and the local copy, so the local flag stays meaningful if
		// externalFile is later unset.
		if (externalFile!=null) externalFile.setReadable(b);
		readable=b;
	}
	
	/** Set if the file is opened for write mode (captures if OUTPUT or IO was specified). */
	public void setWritable(boolean b)
	{
		if (externalFile!=null) externalFile.setWritable(b);
		writable=b;
	}
	
	/** Set if the file is opened for extend mode (captures if EXTEND was specified). */
	public void setExtend(boolean b)
	{
		if (externalFile!=null) externalFile.setExtend(b);
		extend=b;
	}
	
	/**
	** Sets the FILE STATUS data item.
	**
	** @param status Variable in which to receive the FILE STATUS (or null).
	*/
	public seqFile setFileStatus(Variable status)
	{
		fileStatus = status;
		return this;
	}

	/**
	** Sets the FILE STATUS2 data item.
	**
	** @param status Variable in which to receive the FILE STATUS2 (or null).
	*/
	public seqFile setFileStatus2(Variable status)
	{
		fileStatus2 = status;
		return this;
	}

	/**
	** Accepts a FILE STATUS3 data item, which is not used.
	**
	** @param status Variable in which to receive the FILE STATUS3 (or null).
	*/
	public seqFile setFileStatus3(Variable status)
	{
		return this;
	}

	/**
	** Gets the FILE STATUS data item.
	**
	** @return Variable in which to receive the FILE STATUS (or null).
	*/
	public Variable getFileStatusVar()
	{
		return fileStatus;
	}

	/**
	** Gets the FILE STATUS2 data item.
	**
	** @return Variable in which to receive the FILE STATUS2 (or null).
	*/
	public Variable getFileStatusVar2()
	{
		return fileStatus2;
	}

	/**
	** Sets whether this file is to support the low-level I/O modifications.
	**
	** @param flag Whether the low-level I/O modifications are supported.
	*/
	public void setLowLevel(boolean flag)
	{
		lowLevel=flag;
	}

	/**
	** Gets the low-level I/O modifications status.
	*/
	public boolean isLowLevel()
	{
		return lowLevel;
	}

	//------------------------------------------------------------------------------------------------
	// A N S W E R S
	//------------------------------------------------------------------------------------------------

	/** Determines whether the file is open for input only. */
	public boolean isInput()
	{
		if (cached) return cachedInput;
		return isLowLevel()||(isReadable()&&!isWritable());
	}

	/** Determines whether the file is open for output only. */
	public boolean isOutput()
	{
		if (cached) return cachedOutput;
		return isLowLevel()||(isWritable()&&!isReadable()&&!isExtend());
	}

	/** Determines whether the file is open for input and output. */
	public boolean isIO()
	{
		if (cached) return cachedIO;
		return isReadable()&&isWritable();
	}

	/**
	** Determines whether an exception should be raised based on the current values and the return
	** code of the last file operation.
	**
	** A file I/O exception occurs if within a DECLARATIVES section of the program, and the desired
	** I/O operation (READ, WRITE, etc.) has an error, or if the file is not in a valid state for
	** the operation (e.g., a REWRITE on a file that was open for INPUT).  It may also occur on
	** a file specific basis, if the DECLARATIVES contain an appropriate SECTION header.
	*/
	public boolean useException()
	{
		// Status 0 (success), 10 (at end) and 7 never raise the exception; -10 is included only
		// because callers may pass the value unnegated.
		return priorError()!=0 && priorError()!=-10 && priorError()!=10 && priorError()!=7;
	}

	/** Determines whether the last operation indicated an AT END condition, sequential files only. */
	public boolean useAtEnd()
	{
		return priorError()==-10 || priorError()==10;
	}

	/** Determines whether the last operation had no errors. */
	public boolean isOK()
	{
		return priorError()>-10 && priorError()<10;
	}

	/**
	** Determines whether an exception should be raised based on the current values and the return
	** code of the last file operation, and based on the specific numbers given.
	**
	** A file I/O exception occurs if within a DECLARATIVES section of the program, and the desired
	** I/O operation (READ, WRITE, etc.) has an error, or if the file is not in a valid state for
	** the operation (e.g., a REWRITE on a file that was open for INPUT).  It may also occur on
	** a file specific basis, if the DECLARATIVES contain an appropriate SECTION header.
	*/
	public int useException(int specific, int input, int output, int io, int extend)
	{
		if (useException())
		{
			// A non-negative specific handler wins. Otherwise the open mode selects the handler,
			// with EXTEND checked first because an EXTEND file also looks write-only.
			if (specific>=0)
				return specific;
			else if (isExtend())
				return extend;
			else if (isInput())
				return input;
			else if (isOutput())
				return output;
			else if (isIO())
				return io;
		}
		// -1 means no handler applies.
		return -1;
	}

	/**
	** Determines whether an exception should be raised based on the current values and the return
	** code of the last file operation, and based on the specific numbers given.
	**
	** A file I/O exception occurs if within a DECLARATIVES section of the program, and the desired
	** I/O operation (READ, WRITE, etc.) has an error, or if the file is not in a valid state for
	** the operation (e.g., a REWRITE on a file that was open for INPUT).  It may also occur on
	** a file specific basis, if the DECLARATIVES contain an appropriate SECTION header.
	*/
	public final synchronized int useException(int specific)
	{
		if (useException())
			return specific;
		return -1;
	}

	/**
	** Determines whether an AT END/INVALID KEY condition should occur.
	*/
	public int useAtEnd(int specific, int input, int output, int io, int extend)
	{
		int errc=priorError();
		if (errc==10 || errc==-10)
		{
			if (specific>=0)
				return specific;
			else if (isExtend())
				return extend;
			else if (isInput())
				return input;
			else if (isOutput())
				return output;
			else if (isIO())
				return io;
		}
		return -1;
	}

	/**
	** Determines whether an AT END/INVALID KEY condition should occur.
	*/
	public int useAtEnd(int specific)
	{
		int errc=priorError();
		// A negative specific value disables AT END handling even when the last status was 10.
		if (specific>=0 && (errc==10 || errc==-10))
			return specific;
		return -1;
	}

	//------------------------------------------------------------------------------------------------
	// I / O   S T A T U S
	//------------------------------------------------------------------------------------------------

	/**
	*	Changes the file status to the value returned by the instruction that was just executed.
	*
	*	@param x New status for the file, as text.
	*/
	public void iostatus(String x)
	{
		try
		{
			// The text is parsed with Integer.decode and then negated, because iostatus(int) only
			// stores negative arguments. A leading 0 makes decode read octal, and any unparseable
			// text is stored as status 0.
			iostatus(-Integer.decode(x.trim()).intValue());
		}
		catch (Exception error)
		{
			iostatus(0);
		}
	}

	/**
	*	Changes the file status to the value returned by the instruction that was just executed.
	*
	*	@param status New status for the file.
	*/
	public void iostatus(int status)
	{
		try
		{
			// a READ after the end-of-file status answers 46, and so does every READ after that
			if (status==FileConstants.ERROR_EOF&&(priorError()==-FileConstants.ERROR_EOF||priorError()==-FileConstants.ERROR_LOGIC_READ_ALREADY_ERRORED))
				status = FileConstants.ERROR_LOGIC_READ_ALREADY_ERRORED;
			// Negative values carry the real status; priorErrorCode is stored as the positive
			// number. Example: -35 stores 35 and moves 35 to FILE STATUS.
			if (status < 0)
			{
				status = -status;
				// Status 9 is treated as success and stored as 0.
				if (status==9) status=0;
				setPriorError(status);
				if (fileStatus!=null)
				{
					if (status==0)
						fileStatus.moveZeroes();
					else if (status<10)
					{
						// Builds the two-digit form for 1..9. Example: -4 gives "04".
						smallChar[1] = (char)(status+48);
						fileStatus.move(smallChar);
					}
					else
						fileStatus.move(status);
				}
			}
			else {
				// Any zero or positive argument is recorded as success.
				status = 0;
				setPriorError(status);
				if (fileStatus!=null)
					fileStatus.moveZeroes();
			}
		}
		catch (Exception error)
		{
		}
	}

	@Override
	public int priorError()
	{
		// The status is shared through the EXTERNAL owner so all programs using the file observe
		// the same last result.
		return externalFile!=null? externalFile.priorError(): priorErrorCode;
	}

	/** Sets the prior error code. */
	public void setPriorError(int specificError)
	{
		priorErrorCode = specificError;
		if (externalFile!=null) externalFile.setPriorError(specificError);
	}

	public void setLinage(int l, int f, int t, int b)
	{
		linage = l;
		footing = f;
		top = t;
		bottom = b;
	}

	//------------------------------------------------------------------------------------------------
	// D E C L A R A T I O N S
	//------------------------------------------------------------------------------------------------

	/** Declare this file's information (exported constructor only).
	* @param fileOptional True if marked as an optional file.
	* @param fileFilename The name of the variable containing the filename.
	* @param fileReservation The number of buffers to be reserved at runtime (1..255).
	* @param filePaddingCharacterId The name of the data item used as the PADDING CHARACTER.
	* @param filePaddingCharacterValue The character used as padding for unwritable records.
	* @param fileStatus Variable that receives the file status codes.
	* @param fileBlockFrom The minimum block size for the file.
	* @param fileBlockTo The maximum block size for the file.
	* @param fileRecordsFlag True if block size is given in records (RECORD CONTAINS x TO y).
	* @param fileRecordFrom The minimum record size for the file.
	* @param fileRecordTo The maximum record size for the file.
	* @param fileRecordsDependingOn The variable that defines the record size.
	* @param fileIsNoLabel True if the file has no labels associated with it.
	* @param fileLinageId The name of the data item used as the LINAGE item.
	* @param fileLinage The number of lines in the paged report body.
	* @param fileFootingId The name of the data item used as the FOOTING item.
	* @param fileFooting The line at which the paged report footing begins.
	* @param fileTopId The name of the data item used as the TOP item.
	* @param fileTop Number of lines from top of page to line 1 in paged report.
	* @param fileBottomId The name of the data item used as the BOTTOM item.
	* @param fileBottom Number of lines from end of page to end of paged report.
	* @param codeSet The CODE-SET for the file.
	* @param newModes Can change to FIXED or VARIABLE.
	*/
	public seqFile declare(boolean fileOptional, Variable fileFilename, int fileReservation,Variable filePaddingCharacterId,char filePaddingCharacterValue,Variable fileStatus,int fileBlockFrom,int fileBlockTo,boolean fileRecordsFlag,int fileRecordFrom,int fileRecordTo,Variable fileRecordsDependingOn,boolean fileIsNoLabel,Variable fileLinageId,int fileLinage,Variable fileFootingId,int fileFooting,Variable fileTopId,int fileTop,Variable fileBottomId,int fileBottom, String codeSet, int newModes) {
		// Records the mode overrides before delegating; the overload without newModes leaves the
		// previous value in place.
		this.newModes=newModes;
		return declare(fileOptional,fileFilename,fileReservation,filePaddingCharacterId,filePaddingCharacterValue,fileStatus,fileBlockFrom,fileBlockTo,fileRecordsFlag,fileRecordFrom,fileRecordTo,fileRecordsDependingOn,fileIsNoLabel,fileLinageId,fileLinage,fileFootingId,fileFooting,fileTopId,fileTop,fileBottomId,fileBottom, codeSet);
	}
	
	/** Declare this file's information (exported constructor only).
	* @param fileOptional True if marked as an optional file.
	* @param fileFilename The name of the variable containing the filename.
	* @param fileReservation The number of buffers to be reserved at runtime (1..255).
	* @param filePaddingCharacterId The name of the data item used as the PADDING CHARACTER.
	* @param filePaddingCharacterValue The character used as padding for unwritable records.
	* @param fileStatus Variable that receives the file status codes.
	* @param fileBlockFrom The minimum block size for the file.
	* @param fileBlockTo The maximum block size for the file.
	* @param fileRecordsFlag True if block size is given in records (RECORD CONTAINS x TO y).
	* @param fileRecordFrom The minimum record size for the file.
	* @param fileRecordTo The maximum record size for the file.
	* @param fileRecordsDependingOn The variable that defines the record size.
	* @param fileIsNoLabel True if the file has no labels associated with it.
	* @param fileLinageId The name of the data item used as the LINAGE item.
	* @param fileLinage The number of lines in the paged report body.
	* @param fileFootingId The name of the data item used as the FOOTING item.
	* @param fileFooting The line at which the paged report footing begins.
	* @param fileTopId The name of the data item used as the TOP item.
	* @param fileTop Number of lines from top of page to line 1 in paged report.
	* @param fileBottomId The name of the data item used as the BOTTOM item.
	* @param fileBottom Number of lines from end of page to end of paged report.
	* @param codeSet The CODE-SET for the file.
	*/
	public seqFile declare(boolean fileOptional, Variable fileFilename, int fileReservation,Variable filePaddingCharacterId,char filePaddingCharacterValue,Variable fileStatus,int fileBlockFrom,int fileBlockTo,boolean fileRecordsFlag,int fileRecordFrom,int fileRecordTo,Variable fileRecordsDependingOn,boolean fileIsNoLabel,Variable fileLinageId,int fileLinage,Variable fileFootingId,int fileFooting,Variable fileTopId,int fileTop,Variable fileBottomId,int fileBottom, String codeSet)
	{
		String fileName=null;
		// The variable is kept so currentFilename can re-read the name at each OPEN; only its
		// value at declare time is used here.
		this.filenameVariable = fileFilename;
		if (fileFilename!=null) fileName=fileFilename.toString();
		return declare(fileOptional, fileName, fileReservation,filePaddingCharacterId,filePaddingCharacterValue,fileStatus,fileBlockFrom,fileBlockTo,fileRecordsFlag,fileRecordFrom,fileRecordTo,fileRecordsDependingOn,fileIsNoLabel,fileLinageId,fileLinage,fileFootingId,fileFooting,fileTopId,fileTop,fileBottomId,fileBottom, codeSet);
	}

	/** Declare this file's information (exported constructor only).
	* @param fileOptional True if marked as an optional file.
	* @param fileFilename The literal assigning the fileoption to a filename.
	* @param fileReservation The number of buffers to be reserved at runtime (1..255).
	* @param filePaddingCharacterId The name of the data item used as the PADDING CHARACTER.
	* @param filePaddingCharacterValue The character used as padding for unwritable records.
	* @param fileStatus Variable that receives the file status codes.
	* @param fileBlockFrom The minimum block size for the file.
	* @param fileBlockTo The maximum block size for the file.
	* @param fileRecordsFlag True if block size is given in records (RECORD CONTAINS x TO y).
	* @param fileRecordFrom The minimum record size for the file.
	* @param fileRecordTo The maximum record size for the file.
	* @param fileRecordsDependingOn The variable that defines the record size.
	* @param fileIsNoLabel True if the file has no labels associated with it.
	* @param fileLinageId The name of the data item used as the LINAGE item.
	* @param fileLinage The number of lines in the paged report body.
	* @param fileFootingId The name of the data item used as the FOOTING item.
	* @param fileFooting The line at which the paged report footing begins.
	* @param fileTopId The name of the data item used as the TOP item.
	* @param fileTop Number of lines from top of page to line 1 in paged report.
	* @param fileBottomId The name of the data item used as the BOTTOM item.
	* @param fileBottom Number of lines from end of page to end of paged report.
	* @param codeSet The CODE-SET for the file.
	* @param newModes Can change to FIXED or VARIABLE.
	*/
	public seqFile declare(boolean fileOptional, String fileFilename, int fileReservation,Variable filePaddingCharacterId,char filePaddingCharacterValue,Variable fileStatus,int fileBlockFrom,int fileBlockTo,boolean fileRecordsFlag,int fileRecordFrom,int fileRecordTo,Variable fileRecordsDependingOn,boolean fileIsNoLabel,Variable fileLinageId,int fileLinage,Variable fileFootingId,int fileFooting,Variable fileTopId,int fileTop,Variable fileBottomId,int fileBottom, String codeSet, int newModes)
	{
		this.newModes=newModes;
		return declare(fileOptional,fileFilename,fileReservation,filePaddingCharacterId,filePaddingCharacterValue,fileStatus,fileBlockFrom,fileBlockTo,fileRecordsFlag,fileRecordFrom,fileRecordTo,fileRecordsDependingOn,fileIsNoLabel,fileLinageId,fileLinage,fileFootingId,fileFooting,fileTopId,fileTop,fileBottomId,fileBottom, codeSet);
	}

	/** Declare this file's information (exported constructor only).
	* @param fileOptional True if marked as an optional file.
	* @param fileFilename The literal assigning the fileoption to a filename.
	* @param fileReservation The number of buffers to be reserved at runtime (1..255).
	* @param filePaddingCharacterId The name of the data item used as the PADDING CHARACTER.
	* @param filePaddingCharacterValue The character used as padding for unwritable records.
	* @param fileStatus Variable that receives the file status codes.
	* @param fileBlockFrom The minimum block size for the file.
	* @param fileBlockTo The maximum block size for the file.
	* @param fileRecordsFlag True if block size is given in records (RECORD CONTAINS x TO y).
	* @param fileRecordFrom The minimum record size for the file.
	* @param fileRecordTo The maximum record size for the file.
	* @param fileRecordsDependingOn The variable that defines the record size.
	* @param fileIsNoLabel True if the file has no labels associated with it.
	* @param fileLinageId The name of the data item used as the LINAGE item.
	* @param fileLinage The number of lines in the paged report body.
	* @param fileFootingId The name of the data item used as the FOOTING item.
	* @param fileFooting The line at which the paged report footing begins.
	* @param fileTopId The name of the data item used as the TOP item.
	* @param fileTop Number of lines from top of page to line 1 in paged report.
	* @param fileBottomId The name of the data item used as the BOTTOM item.
	* @param fileBottom Number of lines from end of page to end of paged report.
	* @param codeSet The CODE-SET for the file.
	*/
	public seqFile declare(boolean fileOptional, String fileFilename, int fileReservation,Variable filePaddingCharacterId,char filePaddingCharacterValue,Variable fileStatus,int fileBlockFrom,int fileBlockTo,boolean fileRecordsFlag,int fileRecordFrom,int fileRecordTo,Variable fileRecordsDependingOn,boolean fileIsNoLabel,Variable fileLinageId,int fileLinage,Variable fileFootingId,int fileFooting,Variable fileTopId,int fileTop,Variable fileBottomId,int fileBottom, String codeSet)
	{
		// Any failure during declaration is swallowed, leaving the object partly initialised
		// rather than throwing into generated code.
		try {
		// input parameter cleansing
		optional = fileOptional;
		this.fileStatus = fileStatus;
		dependingOn = fileRecordsDependingOn;
		minimum = fileRecordFrom;
		maximum = fileRecordTo;
		// Normalises the record range. A negative bound becomes -1, a missing bound copies the
		// other, and a minimum above the maximum raises the maximum. Example: from -1 to 80 gives
		// 80..80; from 100 to 80 gives 100..100.
		if (maximum < 0) maximum = -1;
		if (minimum < 0) minimum = -1;
		if (minimum < 0 && maximum >= 0) minimum = maximum;
		if (maximum < 0 && minimum >= 0) maximum = minimum;
		if (minimum > maximum) maximum = minimum;
		// The buffer holds a record plus a 4-byte length prefix, with a floor of 1024 bytes.
		// Example: maximum 80 gives 84, raised to 1024.
		int storageSpace = maximum + 4;
		if (storageSpace<1024) storageSpace = 1024; // 1k minimum
		temporaryStorage = new byte[storageSpace];
		try
		{
			file.setColumns(maximum); // may not be applicable
		}
		catch (Throwable error)
		{
		}

		linageId = fileLinageId;
		footingId = fileFootingId;
		topId = fileTopId;
		bottomId = fileBottomId;
		linage = fileLinage;
		footing = fileFooting;
		top = fileTop;
		bottom = fileBottom;
		this.codeSet = codeSet;

		// A block range that runs backwards is collapsed to its lower bound.
		if(fileBlockTo < fileBlockFrom) fileBlockTo = fileBlockFrom;
		if(fileRecordsFlag) {
			// When BLOCK CONTAINS is given in records, it is converted to bytes using the maximum
			// record size. Example: 10 records of 80 gives 800.
			if(fileBlockTo > 0) fileBlockTo *= fileRecordTo;
			if(fileBlockFrom > 0) fileBlockFrom *= fileRecordTo;
		}
		blockFrom = fileBlockFrom;
		blockTo = fileBlockTo;

		// Must come after the block sizes are set, because setFilename derives the IBMVB block
		// size and the smartFile block size from them.
		if(fileFilename!=null) setFilename(fileFilename);
		}
		catch (Throwable error)
		{
		}
		return this;
	}

	/** Ends the "declare" call. */
	public seqFile endDeclare()
	{
		return this;
	}

	//------------------------------------------------------------------------------------------------
	// S P E C I A L
	//------------------------------------------------------------------------------------------------

	/** True if the file has fixed-length records. */
	public boolean fixed()
	{
		// Once the file is open, the cached answer is used; a FIXED override always wins over the
		// record range.
		if (cached) return cachedFixed;
		if (override_fixed) return true;
		return !variable();
	}

	/** True if the file has variable-length records. */
	public boolean variable()
	{
		if (cached) return cachedVariable;

		if (override_variable) return true;
		if (override_fixed) return false;
		// Under Micro Focus, a different minimum and maximum alone does not make the file
		// variable; only DEPENDING ON or the VARYING override does.
		if (protocol==Protocol.MICROFOCUS) {
			if (override_varying) return true; 
			return dependingOn!=null&&!lineSequential;
		}
		// A file is variable when its record range is not a single size or it has DEPENDING ON.
		// Line-sequential files are never variable, because the line delimiter marks record
		// length.
		return (minimum!=maximum||dependingOn!=null)&&!lineSequential;
	}

	/** Designates the file as a line sequential file. */
	public seqFile setLineSequential()
	{
		return setLineSequential(true);
	}

	/** Designates the file as a line sequential file (if b is true). */
	public seqFile setLineSequential(boolean b)
	{
		// The permanent flag survives later setFilename calls, which would otherwise recompute
		// lineSequential from the name.
		permanentLineSequential=b;
		lineSequential = b;
		file.setLineSequential(permanentLineSequential);
		return this;
	}

	//------------------------------------------------------------------------------------------------
	// D Y N A M I C   O V E R R I D E S
	//------------------------------------------------------------------------------------------------

	/**
	* Set the filename.
	*
	* This is the filename that will be opened.  By default, it is set from the "assignTo" shown
	* in the FileControl annotation.  If the "assignTo" starts with UT_S these characters are
	* trimmed as well as the following underscore and both forms, underscore and dash, are allowed.
	* If it starts with "LINE:" then the "LINE:" label is trimmed.
	*
	* Additional prefixes may be attached to indicate that a specific data format is to be used
	* (in the case this sequential file should use record delimiters).
	*
	* @param assignToParm The filename (with or without a seqFile prefix).
	*/
	public void setFilename(String assignToParm)
	{
		final String func = "seqFile.setFilename(): ";
		// Re-reads the global filesystem defaults every time a name is assigned.
		initFilesystems();

		if(assignToParm == null) {
			return;
		}

		// The UT-S- / UT_S_ forms, with or without LINE:, are stripped before aliasing. LINE: is
		// only removed here; line-sequential handling is decided by the smartFile.
		if(assignToParm.toUpperCase().startsWith("UT_S_") || assignToParm.toUpperCase().startsWith("UT-S-")) { // allow underscore or dash
			assignToParm = assignToParm.substring(5);
		} else if(assignToParm.toUpperCase().startsWith("LINE:UT_S_") || assignToParm.toUpperCase().startsWith("LINE:UT-S-")) {
			assignToParm = assignToParm.substring(10);
		} else if(assignToParm.toUpperCase().startsWith("LINE:")) {
			assignToParm = assignToParm.substring(5);
		}

		String assignTo = aliasFilename(assignToParm);
		if (LogSetup.IS_LOGGING)
			LogSetup.LOGGER.finer(func+"1. assignToParm="+assignToParm+". assignTo="+assignTo+". ");

		// The lowercase copy is taken before any protocol prefix is stripped, so every later
		// prefix test checks the aliased name as given, not the shortened one.
		final String loAssignTo=assignTo.toLowerCase();
		protocol = Protocol.ECOBOL;

		if (loAssignTo.startsWith("raw:")) {
			assignTo=assignTo.substring(4);
			protocol = Protocol.RAWMODE;
		}
		// An ims: prefix selects raw mode but is left in the name passed to the smartFile.
		if (loAssignTo.startsWith("ims:")) {
			protocol = Protocol.RAWMODE;
		}
		if (loAssignTo.startsWith("ec:")) {
			assignTo=assignTo.substring(3);
			protocol = Protocol.ECOBOL;
		} else if (loAssignTo.startsWith("ecobol:")) {
			assignTo=assignTo.substring(7);
			protocol = Protocol.ECOBOL;
		} else if (loAssignTo.startsWith("mf:")) {
			assignTo=assignTo.substring(3);
			protocol = Protocol.MICROFOCUS;
		} else if (loAssignTo.startsWith("mf3:")||loAssignTo.startsWith("mf8:")) {
			assignTo=assignTo.substring(4);
			protocol = Protocol.MICROFOCUS;
		} else if (loAssignTo.startsWith("acu:")) {
			assignTo=assignTo.substring(4);
			protocol = Protocol.ACUCOBOL;
		} else if (loAssignTo.startsWith("ibm:")) {
			assignTo=assignTo.substring(4);
			if (blockFrom==blockTo&&blockFrom>0) {
				protocol = Protocol.IBMVB;
			} else {
				protocol = Protocol.IBMV;
			}
			protocol = Protocol.IBMV;
		} else if (loAssignTo.startsWith("ibmv:")) {
			assignTo=assignTo.substring(5);
			protocol = Protocol.IBMV;
		} else if (loAssignTo.startsWith("ibmvb:")) {
			assignTo=assignTo.substring(6);
			protocol = Protocol.IBMVB;
			blkSize = 0;
			blkSizeCurrent = 0;
			blkSizeLastPosn = 0;
			blkSizePartial = false;
		} else if (loAssignTo.startsWith("sync:")) {
			assignTo=assignTo.substring(5);
			protocol = Protocol.SYNCSORT;
		}
		// Global defaults are applied after prefix parsing, so they override ec:, acu: and similar
		// prefixes. They reset the IBMVB block state in the same way the ibmvb: prefix does.
		if (defaultMicrofocus) protocol=Protocol.MICROFOCUS;
		else if (defaultAcucobol) protocol=Protocol.ACUCOBOL;
		else if (defaultIbmV) protocol=Protocol.IBMV;
		else if (defaultIbmVB) {
			protocol=Protocol.IBMVB;
			blkSize = 0;
			blkSizeCurrent = 0;
			blkSizeLastPosn = 0;
			blkSizePartial = false;
		} else if (defaultSyncSort) protocol=Protocol.SYNCSORT;

		if (protocol==Protocol.MICROFOCUS) {
			// Micro Focus records are padded to 4-byte boundaries. The operating system name
			// selects between the Windows and Unix variants.
			alignment = 4;
			String os = RuntimeEnvironment.getGlobalParameter("os.name");
			os = os!=null? os.toUpperCase(): ""; // Solaris, Linux, Windows XP, OS/2
			if (os.startsWith("WIN")||os.startsWith("OS2")||os.startsWith("OS/2")) {
				microfocus_win = true;
			} else {
				microfocus_unix = true;
			}
		}
		// mfu: and mfw: are tested after the global defaults, so they are the only prefixes that
		// override a FILESYSTEM setting.
		if (loAssignTo.startsWith("mfu:")) {
			assignTo=assignTo.substring(4);
			protocol=Protocol.MICROFOCUS;
			microfocus_unix=true;
			microfocus_win=false;
			alignment = 4;
		}
		if (loAssignTo.startsWith("mfw:")) {
			assignTo=assignTo.substring(4);
			protocol=Protocol.MICROFOCUS;
			microfocus_unix=false;
			microfocus_win=true;
			alignment = 4;
		}
		
		file.setFilename(assignTo,permanentLineSequential);
		// The smartFile decides line-sequential handling from the name and the permanent flag; the
		// local flag follows it.
		lineSequential = file.isLineSequential();

		if (blockFrom>blockTo) blockTo=blockFrom;
		if (blockTo>0) file.setBlockSize(blockTo);

		if (protocol==Protocol.IBMVB) {
			if (maximum!=0&&blockTo!=0) {
				// The IBMVB block holds a 4-byte block descriptor plus a 4-byte record descriptor
				// per record. Example: blockTo 800, maximum 80 gives 4+800+40 = 844. The
				// maximum!=0 test prevents a division by zero.
				blkSize=4+blockTo+4*(blockTo/maximum);
			} else {
				blkSize=0;
			}
		}
	}
	
	/** Gets the current filename. */
	@Override
	public String getFilename()
	{
		return file!=null? file.getFilename(): null;
	}

	/** Treat the file as a fixed length file. */
	public void setFixed()
	{
		newModes=1;
	}

	/** Treat the file as a variable length file. */
	public void setVariable()
	{
		newModes=2;
	}

	//------------------------------------------------------------------------------------------------
	// O P E N   A N D   C L O S E
	//------------------------------------------------------------------------------------------------

	/** Decide on a filename based on how the file was set up. */
	private String currentFilename()
	{
		// A name held in a variable is re-read at each call with double quotes removed, so a MOVE
		// to the variable before OPEN changes the file used.
		if (filenameVariable!=null) {
			String f=filenameVariable.toString().replaceAll("\"", "");
			if (f!=null) {
				f=f.trim();
				setFilename(f);
			}
		} else if (ddName!=null) {
			String oldFilename = getFilename();
			String f=aliasFilename(ddName);
			// A DD name only re-runs setFilename when its alias differs from the current name,
			// which avoids resetting protocol state needlessly.
			if (f!=null && oldFilename!=null && !f.equalsIgnoreCase(oldFilename)) {
				setFilename(f);
			}
		}
		return getFilename();
	}
	
	/** Opens this sequential file with the specified modes. */
	@Override
	public boolean open(int openMode)
	{
		try
		{
			// Mode bits are normalised before the name is resolved and before the mode is
			// recorded.
			openMode = LockFile.transformOpenMode(openMode);
			String filename = currentFilename();

			openMode = setOpenMode(openMode);
			
			// Overrides are applied from newModes before cacheValues, so the cached fixed/variable
			// answer reflects them.
			override_fixed = (newModes&1)!=0;
			override_variable = (newModes&2)!=0;
			override_varying = (newModes&4)!=0;

			// Record locking is optional; a failure to open the lock store leaves the file usable
			// without locks.
			try {
				lockRecord.open(filename, openMode&0x16000);
			} catch (Exception error) {
				// if LockRecord open fails, continue without it
			}
			// -1 marks "no record read yet", which makes a REWRITE before any READ fail with
			// status 43.
			readSize = -1;
			if((openMode & 1) != 0) {
				setReadable(true);
			} else {
				setReadable(false);
			}
			if((openMode & 2) != 0) {
				setWritable(true);
			} else {
				setWritable(false);
			}
			// EXTEND forces write-only, even if the input bit was also set.
			if((openMode & 4) != 0) {
				setReadable(false);
				setWritable(true);
				setExtend(true);
			} else {
				setExtend(false);
			}
			try
			{
				if (topId!=null) {
					file.setTop(topId);
				} else {
					file.setTop(top);
				}
				if (bottomId!=null) {
					file.setBottom(bottomId);
				} else {
					file.setBottom(bottom);
				}
				if (footingId!=null) {
					file.setFooter(footingId);
				} else {
					file.setFooter(footing);
				}
				if (linageId!=null) {
					file.setLinage(linageId);
				} else if (linage>0) {
					file.setLinage(linage);
				}
			}
			catch (Exception error) {}
			// Each open starts a fresh block-tracking state for IBMVB output.
			if (protocol==Protocol.IBMVB)
			{
				blkSizeCurrent = 0;
				blkSizeLastPosn = 0;
				blkSizePartial = false;
			}

			// Bit 8 is added for OPTIONAL files and for Micro Focus EXTEND.
			if (optional || (protocol==Protocol.MICROFOCUS && (openMode&4) != 0))
				openMode |= 8;
			// Caching must follow every mode and override change above and precede the header
			// handling, which calls variable().
			cacheValues();

			try {
				int ok = file.open(openMode);
				iostatus(ok);
				file.setCharset(dataCharset);
       			// The separator is converted to the memory charset so line-sequential output
       			// matches the rest of the record bytes.
       			lineSep = smartFile.lineSeparatorBytes;
       			if (Variable.memoryCharset!=null && file.getCharset()!=null && Variable.memoryCharset != file.getCharset() )
       				lineSep = new String( smartFile.lineSeparatorBytes, file.getCharset() ).getBytes(Variable.memoryCharset);
				// Statuses -9..0 count as a successful open.
				boolean opened = (ok>=-9&&ok<=0);
				// Variable Micro Focus files carry a 128-byte header. An existing file's header is
				// read, and may replace minimum and maximum. A new file gets a header written.
				if (!lineSequential&&opened&&protocol==Protocol.MICROFOCUS&&variable()) {
					boolean fileAlreadyExists = !file.isNewFile();
					if (fileAlreadyExists) {
						ok=readHeader();
					} else {
						writeHeader();
					}
					iostatus(ok);
					opened = (ok>=-9&&ok<=0);
				}
				return opened;
			} catch (Exception oe) {
				iostatus(-35);
				isOpen=false;
				return false;
			}
		}
		catch (Throwable error)
		{
			iostatus(-98);
			isOpen=false;
			return false;
		}
	}

	public synchronized boolean openTimeoutSeconds(int openMode, Numeric timeout)
	{
		try
		{
			openMode = LockFile.transformOpenMode(openMode);
			// These mask bits are cleared before open, so the retry loop itself decides how long
			// to wait.
			int timeout_mask=34603008;
			openMode &= ~timeout_mask;
			double seconds = timeout.toDouble();
			boolean success=false;
			long currentTime = System.currentTimeMillis();
			long finalTime = currentTime+(long)(seconds*1000);
			// At least one attempt is always made. Retries follow every 500 ms until the deadline,
			// and the status is cleared before each try so a previous failure does not linger.
			do
			{
				iostatus(0);
				success=open(openMode);
				if (!success && System.currentTimeMillis()<finalTime) try { Thread.sleep(500); } catch (Exception error) {};
			} while (!success && System.currentTimeMillis()<finalTime);
			return success;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			isOpen=false;
			return false;
		}
	}

	public synchronized boolean openTimeoutRetries(int openMode, Numeric timeout)
	{
		try
		{
			openMode = LockFile.transformOpenMode(openMode);
			int timeout_mask=34603008;
			openMode &= ~timeout_mask;
			// A count n allows n+1 attempts; a negative count still allows exactly one.
			int attempts = timeout.toInt();
			if (attempts<0) attempts=0;
			attempts++;
			boolean success=false;
			do
			{
				iostatus(0);
				success=open(openMode);
				attempts--;
				if (!success && attempts>0) try { Thread.sleep(500); } catch (Exception error) {};
			} while (!success && attempts>0);
			return success;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			isOpen=false;
			return false;
		}
	}

	public synchronized boolean openTimeoutRetries(int openMode)
	{
		try
		{
			openMode = LockFile.transformOpenMode(openMode);
			int timeout_mask=34603008;
			openMode &= ~timeout_mask;
			boolean success=false;
			// Retries every 500 ms with no limit until the open succeeds.
			do
			{
				iostatus(0);
				success=open(openMode);
				if (!success)
					try { Thread.sleep(500); } catch (Exception error) {};
			} while (!success);
			return success;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			isOpen=false;
			return false;
		}
	}

	/** Close the file. */
	@Override
	public boolean close()
	{
		return close(0);
	}

	/** Close the file (distinguishes REEL/UNIT modifiers). */
	public boolean close(int modifier)
	{
		try
		{
			// An unfinished IBMVB block still has the provisional size in its descriptor. Here
			// that descriptor is rewritten big-endian with the actual byte count, and the file
			// position is returned to the end.
			if (protocol==Protocol.IBMVB&&blkSizePartial)
			{
				if (blkSizeCurrent!=0&&blkSizeCurrent!=blkSize)
				{
					file.seek(blkSizeLastPosn);
					fourbytes[3] = (byte)(blkSizeCurrent&0xff);
					fourbytes[2] = (byte)((blkSizeCurrent>>8)&0xff);
					fourbytes[1] = (byte)((blkSizeCurrent>>16)&0xff);
					fourbytes[0] = (byte)((blkSizeCurrent>>24)&0xff);
					file.write(fourbytes, 0, 4);
					file.seek(file.length());
					blkSizePartial=false;
				}
			}
			// Dropping the cache makes the mode and record-format answers recompute from fields
			// again after close.
			invalidateCacheValues();
			readSize = -1;
			lockRecord.close();
			int ok = file.close(modifier);
			iostatus(ok);
			// A nonzero close result leaves isOpen true, and close then returns false.
			isOpen=ok!=0;
			return !isOpen;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			isOpen=false;
			return false;
		}
	}

	//------------------------------------------------------------------------------------------------
	// R E A D
	//------------------------------------------------------------------------------------------------
	
	/** Read next record (sequential files). */
	public boolean readNext(Variable record)
	{
		return read(record);
	}
	
	/** Read previous record. */
	public boolean readPrevious(Variable record)
	{
		// Sequential files cannot read backwards; READ PREVIOUS reads the next record.
		return readNext(record);
	}

	/** Read next record with options (sequential files). */
	public boolean readNext(Variable record, int openMode, Numeric timeout)
	{
		return read(record, openMode, timeout);
	}
	
	/** Read previous record with options (sequential files). */
	public boolean readPrevious(Variable record, int openMode, Numeric timeout)
	{
		return readNext(record, openMode, timeout);
	}
	
	public boolean read(Variable record,int openMode,Numeric timeout) {
	if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("variable, int, Numeric: 0.");
		try
		{
			// Locking applies under automatic locking unless bit 0x400000 is set, or under manual
			// locking when bit 0x1000000 is set.
			boolean locking = (lockingAutomatic()&&(openMode&0x400000)==0
				||lockingManual()&&(openMode&0x1000000)!=0);
			if (!locking)
			{
				boolean readFlag = read(record);
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("variable, int, Numeric: not locking. readFlag="+readFlag+". ");
				return readFlag;
			}
			else
			{
				int retries=0;
				long currentTime=0;
				long finalTime=0;
				if ((openMode&0x100000)!=0&&timeout!=null)
				{
					double seconds = timeout.toDouble();
					currentTime = System.currentTimeMillis();
					finalTime = currentTime+(long)(seconds*1000);
				}

				long lockNumber = 0;
				// The lock is keyed by the file position before the read, which is the start of
				// the record.
				if (locking) lockNumber = file.getFilePointer();

				boolean retry=false;
				do
				{
					int determineSize;
					// The lock length is the DEPENDING ON value, or else the maximum, or else the
					// record size.
					if (dependingOn!=null)
					{
						determineSize=dependingOn.toInt();
					}
					else
					{
						determineSize=maximum;
						if (determineSize<=0) determineSize=record.length();
					}

					if (lockRecord.lock(lockNumber, determineSize))
					{
						boolean status = read(record, determineSize);
						// INPUT files never keep record locks.
						if (isInput()) // if INPUT
						{
							lockRecord.unlock(lockNumber);
							return status;
						}
						if (isOK())
						{
							// if single lock, lock is held
							if (lockingSingle()) return status;
							// Bit 0x200000 releases the lock after a successful read; without it,
							// manual locking keeps the lock only when the 0x1000000 bit was given.
							if ((openMode&0x200000)!=0)
							{
								lockRecord.unlock(lockNumber);
								return status;
							}
							// if manual locking
							else if (lockingManual()&&(openMode&0x1000000)==0)
							{
								lockRecord.unlock(lockNumber);
								return status;
							}
							// keep the lock
							return status;
						}
						else
						{
							// After a failed read, the lock is kept only in single-lock mode or
							// when bit 0x200000 is set.
							if (lockingSingle()) return status;
							else if ((openMode&0x200000)!=0) return status;
							lockRecord.unlock(lockNumber);
							return status;
						}
					}
					else
					{
						retry=false;
						// Bit 0x2000000 retries up to timeout times, or without limit when timeout
						// is null. Bit 0x100000 retries until the time deadline. Otherwise a
						// refused lock fails at once with status 99.
						if ((openMode&0x2000000)!=0)
						{
							++retries;
							if (timeout==null||retries<timeout.toInt())
							{
								try { Thread.sleep(500); } catch (Exception error) {};
								retry = true;
							}
						}
						else if ((openMode&0x100000)!=0&&System.currentTimeMillis()<finalTime)
						{
							try { Thread.sleep(500); } catch (Exception error) {};
							if (System.currentTimeMillis()<finalTime) retry=true;
						}
					}
				} while (retry);
				iostatus(-99);
			}
			return false;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	/** Read the next record from the file and store in the specified data item. */
	@Override
	public boolean read(Variable record) {
		// Reads with the declared maximum as the default record length.
		return read(record,maximum);
	}

	/** Read the next record from the file and store in the specified data item. */
	public boolean read(Variable record,int size)
	{
		try
		{
			// A READ on a file opened EXTEND fails with status 47.
			if(isExtend())
			{
				iostatus(-47);
				return false;
			}
			// The record's memory is prepared before any bytes are copied into it.
			record.prepareMemoryForWrite();

			// readSize starts at the requested length; variable-length protocols overwrite it from
			// the record prefix.
			readSize=size;
			int ok=0, align = 0;
			if (!lineSequential&&variable()&&protocol!=Protocol.RAWMODE)
			{
				// Variable records begin with a length prefix whose layout depends on the
				// protocol.
				switch (protocol)
				{
					case MICROFOCUS: {
						align = MF_prefixSize();
						ok = file.read(temporaryStorage, 0, align);
						if(ok < 0) {
							iostatus(ok);
							readSize = -1;
							// A failed prefix read is end of file when the status is 10.
							return ok == -10;
						}
						if (align==4) {
							// The length uses only the low 4 bits of the first byte; the upper
							// bits carry flags, which writeData sets to 0x40.
							readSize = (temporaryStorage[0]&0xF)<<24 |
							           (temporaryStorage[1]&0xFF)<<16 |
							           (temporaryStorage[2]&0xFF)<<8 |
							           (temporaryStorage[3]&0xFF);
						} else {
							readSize = (temporaryStorage[0]&0xF)<<8 |
							           (temporaryStorage[1]&0xFF);
						}
						// Pad bytes bring prefix plus data up to a multiple of 4. Example: 2-byte
						// prefix and 13 data bytes: (2+13)&3 = 3, so 1 pad byte is read after the
						// data.
						align = (align + readSize) & 3;
						if (align>0) align=4-align;
					}
					break;

					case ACUCOBOL:
					{
						ok = file.read(fourbytes, 0, 2);
						if(ok < 0) {
							iostatus(ok);
							readSize = -1;
							return ok == -10;
						}
						// The ACUCOBOL prefix is a 2-byte big-endian length.
						readSize = ((fourbytes[0] & 0xFF)<<8) | (fourbytes[1] & 0xFF);
					}
					break;

					case IBMV:
					{
						ok = file.read(fourbytes, 0, 4);
						// The IBM descriptor is a big-endian length in the first two bytes that
						// includes the 4-byte descriptor itself. Example: 0x0054 gives 84-4 = 80
						// data bytes.
						readSize = (((fourbytes[0] & 0xFF)<<8) | (fourbytes[1] & 0xFF)) - 4;
					}
					break;

					case IBMVB:
					{
						// A new block descriptor is read whenever the current block is used up.
						// blkSizeCurrent counts bytes consumed in the block, including the 4-byte
						// block descriptor.
						if (blkSizeCurrent==0||blkSizeCurrent>=blkSize)
						{
							ok = file.read(fourbytes, 0, 4);
							blkSize = (((fourbytes[0] & 0xFF)<<24) | ((fourbytes[1] & 0xFF)<<16)
								| ((fourbytes[2] & 0xFF)<<8) | (fourbytes[3] & 0xFF)) - 4;
							blkSizeCurrent=4;
						}
						ok = file.read(fourbytes, 0, 4);
						readSize = (((fourbytes[0] & 0xFF)<<8) | (fourbytes[1] & 0xFF)) - 4;
						blkSizeCurrent += 4 + readSize;
					}
					break;

					case SYNCSORT:
					{
						// The SYNCSORT prefix is a 2-byte big-endian length.
						ok = file.read(fourbytes, 0, 2);
						readSize = ((fourbytes[0] & 0xFF)<<8) | (fourbytes[1] & 0xFF);
					}
					break;

					default:
					{
						// The native prefix is a 4-byte little-endian length.
						ok = file.read(fourbytes, 0, 4);
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finer("variable, int. 6: returnCode="+ok);
						readSize = ((fourbytes[3] & 0xFF)<<24) | ((fourbytes[2] & 0xFF)<<16)
							| ((fourbytes[1] & 0xFF)<<8) | (fourbytes[0] & 0xFF);
					}
					break;
				}
				if (ok<0)
				{
					iostatus(ok);
					readSize = -1;
					// A prefix failure returns true only for statuses at or beyond the AT END
					// range.
					return ok<=-10;
				}
			}
			// At this point:
			// readSize is the record length (without trailing record-delimiters).
			// align is the alignment of the record

			if (maximum>0&&readSize>maximum)
			{
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("Variable length specified within the record of "+readSize+" larger than maximum for this FD of "+maximum);
				iostatus(-4);
				return false;
			}
			if (minimum>0&&readSize<minimum)
			{
				if (LogSetup.IS_LOGGING) LogSetup.LOGGER.severe("Variable length specified within the record of "+readSize+" smaller than minimum for this FD of "+minimum);
				iostatus(-4);
				return false;
			}

			// Padded records are read together with their pad bytes, so the next prefix starts at
			// the aligned offset.
			if (align>0)
			{
				int tempSize = align + readSize;
				if (tempSize>temporaryStorage.length)
				{
					temporaryStorage = new byte[tempSize];
				}
				ok = file.read(temporaryStorage, 0, tempSize);
				// Compressed Micro Focus records are expanded, and readSize becomes the expanded
				// length.
				if (dataCompression!=0&&MFFile.GetCompression(dataCompression)!=null)
				{
					temporaryStorage=MFFile.GetCompression(dataCompression).decompress(temporaryStorage,0,readSize);
					readSize=temporaryStorage.length;
				}
				if (ok>0) ok -= align;
				record.getMemory().copy(temporaryStorage, 0, record.getAddress(), readSize);
			}
			else
			{
				// With no usable length, a buffer of the record's size is allocated, but the read
				// still requests readSize bytes.
				byte[] buf=new byte[readSize<=0? record.getSize(): readSize];
				ok = file.read(buf, 0, readSize);
				if (ok>=0)
					record.getMemory().copy(buf, 0, record.getAddress(), readSize>ok? readSize: ok);
			}

			usedAlignment = align;
			// CODE-SET translation is applied in place after the bytes reach record memory.
			if (codeSet!=null) readCodesetInPlace(record.getMemory(), record.getAddress(), readSize);

			if (ok>=0) readSize=ok;
			// A record shorter than requested reports status 4, except on line-sequential files,
			// where short lines are normal.
			if (ok>=0&&ok!=readSize&&!lineSequential) ok=-4; // TODO: determine special case for truncation
			// DEPENDING ON receives the actual length read.
			if (dependingOn!=null) dependingOn.move(readSize);
			if (ok>=0) ok=0;

			iostatus(ok);
			// The return value signals the AT END/error condition, not success: any status above
			// -10 returns false. readSize stays set for a following REWRITE only on that path.
			if (ok>-10)
				return false;
			readSize = -1;
			return true;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}
	
	/**
	** Reads the next record from the file and stores in the byte array given.
	**
	** NOTE: The dependingOn object must NOT be a subpart of the record to be read.
	**
	** @return 0 if OK, otherwise the negative status code.
	*/
	public int read(byte[] record)
	{
		// Returns the negative status instead of a boolean. DEPENDING ON must be outside the
		// array, because it is updated after the read.
		int ok=0, align = 0;
		
		if(isExtend())
		{
			ok = -47;
			iostatus(-47);
			return ok;
		}
	
		// The starting length comes from DEPENDING ON, the array length when no maximum is
		// declared, or the maximum.
		if(dependingOn!=null)
			readSize = dependingOn.toInt();
		else if (maximum<=0)
			readSize = record.length;
		else
			readSize = maximum;
		if (!lineSequential&&variable()&&protocol!=Protocol.RAWMODE)
		{
			switch (protocol)
			{
				case MICROFOCUS: {
					align = MF_prefixSize();
					ok = file.read(temporaryStorage, 0, align);
					if (align==4) {
						readSize = (temporaryStorage[0]&0xF)<<24 |
						           (temporaryStorage[1]&0xFF)<<16 |
						           (temporaryStorage[2]&0xFF)<<8 |
						           (temporaryStorage[3]&0xFF);
					} else {
						readSize = (temporaryStorage[0]&0xF)<<8 |
						           (temporaryStorage[1]&0xFF);
					}
					align = (align + readSize) & 3;
					if (align>0) align=4-align;
				}
				break;

				case ACUCOBOL:
				{
					ok = file.read(fourbytes, 0, 2);
					readSize = ((fourbytes[0] & 0xFF)<<8) | (fourbytes[1] & 0xFF);
				}
				break;

				case IBMV:
				{
					ok = file.read(fourbytes, 0, 4);
					readSize = ((fourbytes[0] & 0xFF)<<8) | (fourbytes[1] & 0xFF);
				}
				break;

				case IBMVB:
				{
					if (blkSizeCurrent==0||blkSizeCurrent>=blkSize)
					{
						ok = file.read(fourbytes, 0, 4);
						blkSize = ((fourbytes[0] & 0xFF)<<24) | ((fourbytes[1] & 0xFF)<<16)
							| ((fourbytes[2] & 0xFF)<<8) | (fourbytes[3] & 0xFF);
						blkSizeCurrent=4;
					}
					ok = file.read(fourbytes, 0, 4);
					readSize = (((fourbytes[0] & 0xFF)<<8) | (fourbytes[1] & 0xFF)) - 4;
					blkSizeCurrent += 4 + readSize;
				}
				break;

				case SYNCSORT:
				{
					ok = file.read(fourbytes, 0, 2);
					readSize = ((fourbytes[0] & 0xFF)<<8) | (fourbytes[1] & 0xFF);
				}
				break;

				default:
				{
					ok = file.read(fourbytes, 0, 4);
					readSize = ((fourbytes[3] & 0xFF)<<24) | ((fourbytes[2] & 0xFF)<<16)
						| ((fourbytes[1] & 0xFF)<<8) | (fourbytes[0] & 0xFF);
				}
				break;
			}
			if (ok<0)
			{
				iostatus(ok);
				readSize = -1;
				return ok;
			}
		}
		// At this point:
		// readSize is the record length (without trailing record-delimiters).
		// align is the alignment of the record
		if (readSize>maximum) readSize=maximum;
		if (align>0)
		{
			int tempSize = align + readSize;
			if (tempSize>temporaryStorage.length)
			{
				temporaryStorage = new byte[tempSize];
			}
			ok = file.read(temporaryStorage, 0, tempSize);
			if (ok>0) ok -= align;
			// Copies the full array length out of the buffer, so the array must not be longer than
			// the buffer.
			System.arraycopy(temporaryStorage, 0, record, 0, record.length);
		}
		else
		{
			ok = file.read(record, 0, readSize);
		}

		usedAlignment = align;

		if (ok>0) readSize=ok;
		if (ok>0&&ok!=readSize&&!lineSequential) ok=-4; // TODO: determine special case for truncation
		if (dependingOn!=null) dependingOn.move(readSize);
		if (ok>=0) ok=0;

		iostatus(ok);
		if (ok==-10)
		{
			readSize = -1;
			return ok;
		}
		else if (ok<=-10)
		{
			readSize = -1;
		}
		return ok;
	}

	//------------------------------------------------------------------------------------------------
	// W R I T E
	//------------------------------------------------------------------------------------------------

	/** Write next record (sequential files). */
	public boolean write(Variable record, int openMode, Numeric timeout) 
	{
		return write(record,openMode,timeout, false);
	}

	/**
	 * Builds one line: trailing spaces, and NULs when STRIPNULL is on, are trimmed, then the
	 * separator is added. An all-space record on a line-sequential file becomes an empty line.
	 */
	private byte[] formatLineSequential(byte[] source, int offset, int max) {
		for (int i=max-1; i>=0; --i) {
			if (lineSequential&&i==0) max=0;
			if (source[offset+i]==32||(isStripNull&& source[offset+i]==0x00)) continue;
			max=i+1;
			break;
		}

		int specialChars = 0;
		byte ch = 0;
		// With INSERTNULL, each NUL, LF, CR or Ctrl-Z byte, and under Micro Focus line-sequential
		// every other control byte below 32, is preceded by a 0. This keeps the byte from
		// splitting the line when it is read back. Example: bytes A LF B become A 0 LF B plus the
		// separator.
		if (isInsertNull) {
			for (int i=0; i<max; ++i) {
			        ch = source[offset+i];
			        switch (source[offset+i]) {
				        case 0:     // imbedded NULL
				        case 0x0A:  // NL or LF
				        case 0x0D:  // CR
				        case 0x1A:  // Ctrl-Z (EOF indicator on Windows)
				        	++specialChars;
				        break;
				        default:
				        	if (lineSequential&&protocol==Protocol.MICROFOCUS&&ch<32&&ch>0) ++specialChars;
					break;
			        }
			}
		}
		if (specialChars>0) {
		        byte[] end = smartFile.lineSeparatorBytes;
	        	int endLen = end.length;
	        	// The output size is trimmed length + separator + one extra byte per escaped
	        	// character.
	        	byte[] data = new byte[max+endLen+specialChars];
			int store = 0;
	        	for (int i=0; i<max; ++i) {
	        	        ch = source[offset+i];
	        	        switch (ch) {
	        			case 0:     // imbedded NULL
	        			case 0x0A:  // NL or LF
	        			case 0x0D:  // CR
	        			case 0x1A:  // Ctrl-Z (EOF indicator on Windows)
	        				// This evades line-value-splitting by inserting nulls.  Unfortunate side-effect is removing nulls
	        				// at the end of non-alphanumeric fields.
	        				data[store++] = 0;
	        			break;
	        			default:
			        	if (lineSequential&&protocol==Protocol.MICROFOCUS&&ch<32&&ch>0) {
			        		data[store++]=0;
			        	}
	        			break;
	        		}
		                data[store++] = ch;
	        	}
	        	System.arraycopy(end, 0, data, store, endLen);
	        	return data;
		} else {
		        int endLen = lineSep.length;
	        	byte[] data = new byte[max+endLen];
	        	try { System.arraycopy(source, offset, data, 0, max); } catch (Throwable error) {}
	        	System.arraycopy(lineSep, 0, data, max, endLen);
	        	return data;
		}
	}

	/**
	 * Keeps the rewritten line exactly rewriteSize bytes plus separator, so the line occupies the
	 * same bytes it replaces. Shorter data is padded with spaces; longer data is cut.
	 */
	private byte[] formatLineSequentialRewrite(byte[] source, int offset, int max) {
		if (rewriteSize<0) rewriteSize=max;

		int specialChars = 0;
		if (isInsertNull) {
			for (int i=0; i<max; ++i) {
			        switch (source[offset+i]) {
				        case 0:     // imbedded NULL
				        case 0x0A:  // NL or LF
				        case 0x0D:  // CR
				        case 0x1A:  // Ctrl-Z (EOF indicator on Windows)
				        	++specialChars;
				        break;
				        default:
					break;
			        }
			}
		}
		byte ch = 0;
		if (specialChars>0) {
		        byte[] end = smartFile.lineSeparatorBytes;
	        	int endLen = end.length;
	        	int desiredLength = rewriteSize + endLen;
	        	byte[] data = new byte[rewriteSize + endLen];
			int store = 0;
	        	// Spaces fill past the end of the source. If an inserted 0 would take the last
	        	// slot, it becomes a space so the escaped byte is not split from its prefix.
	        	for (int i=0, ch2=32; store<desiredLength; ) {
	        	        if (i<max) ch = source[offset+i];
	        	        else ch = (byte)ch2;
	        	        switch (ch) {
	        			case 0:     // imbedded NULL
	        			case 0x0A:  // NL or LF
	        			case 0x0D:  // CR
	        			case 0x1A:  // Ctrl-Z (EOF indicator on Windows)
	        				// This evades line-value-splitting by inserting nulls.  Unfortunate side-effect is removing nulls
	        				// at the end of non-alphanumeric fields.
	        				data[store++] = 0;
	        				if (store>=desiredLength) {
	        					data[store-1] = 32;
	        					System.arraycopy(end, 0, data, desiredLength-endLen, endLen);
	        					return data;
	        				}
	        			break;
	        			default:
	        			break;
	        		}
	        		data[store++] = ch;
	        		i++;
	        	}
	        	System.arraycopy(end, 0, data, desiredLength-endLen, endLen);
	        	return data;
		} else {
		        byte[] end = smartFile.lineSeparatorBytes;
		        int endLen = end.length;
		        byte[] data;
		        int ch2=32;
		        if (max<rewriteSize) {
	        		data = new byte[rewriteSize + endLen];
	        		try { System.arraycopy(source, offset, data, 0, max); } catch (Throwable error) {} // won't happen
	        		for (int i=max; i<rewriteSize; i++) {
					data[i] = (byte)ch2;
	        		}
	        		System.arraycopy(end, 0, data, rewriteSize, endLen);
	        	} else if (max>rewriteSize) {
        			data = new byte[rewriteSize + endLen];
        			try { System.arraycopy(source, offset, data, 0, rewriteSize); } catch (Throwable error) {} // won't happen
        			System.arraycopy(end, 0, data, rewriteSize, endLen);
	        	} else {
	        		data = new byte[max + endLen];
	        		try { System.arraycopy(source, offset, data, 0, max); } catch (Throwable error) {} // won't happen
				System.arraycopy(end, 0, data, max, endLen);
			}
	        	return data;
		}
	}

	/**
	 * Trims trailing spaces and appends the separator, with no NUL escaping.
	 */
	private byte[] formatLineSequentialNoControl(byte[] source, int offset, int max) {
		for (int i=max-1; i>=0; --i) {
			if (source[offset+i]==32) continue;
			max=i+1;
			break;
		}
	        byte[] end = smartFile.lineSeparatorBytes;
        	int endLen = end.length;
        	byte[] data = new byte[max+endLen];
        	try { System.arraycopy(source, offset, data, 0, max); } catch (Throwable error) {}
        	System.arraycopy(end, 0, data, max, endLen);
        	return data;
	}

	/** Write next record (sequential files). */
	public boolean write(Variable record, int openMode, Numeric timeout, boolean printSequential) 
	{
		try
		{
			record.flushToMemory();
			int recordAddress = record.getAddress();

			int recordLength;
			if (dependingOn!=null)
				recordLength=dependingOn.toInt();
			else
				recordLength=record.length();
			size = determineWriteSize(recordLength);

			// A failed preparation on a print file still advances one line.
			if (!writeDataPrep()) return printSequential? advance(): false;
			byte[] data = record.getMemory().getBytes(recordAddress, size);
			recordAddress=0;
			if (printSequential) {
				data = formatLineSequential(data, recordAddress, size);
				recordAddress=0;
				size=data.length;
			}

			// Locking follows the same bit rules as read. The lock is keyed by the current file
			// position, which is where the record will be written.
			boolean locking = (lockingAutomatic()&&(openMode&0x400000)==0
					|| (lockingManual()&&(openMode&0x1000000)!=0));
			if (!locking)
			{
				return writeData(data, recordAddress, size);
			}
			else
			{
				int retries=0;
				long currentTime=0;
				long finalTime=0;
				if ((openMode&0x100000)!=0&&timeout!=null)
				{
					double seconds = timeout.toDouble();
					currentTime = System.currentTimeMillis();
					finalTime = currentTime+(long)(seconds*1000);
				}

				long lockNumber = 0;
				if (locking) lockNumber = file.getFilePointer();
				boolean retry = false;
				do
				{
					if (lockRecord.lock(lockNumber,size))
					{
						boolean status = writeData(data, recordAddress, size);
						// The lock is kept in single-lock mode or under manual locking; otherwise
						// it is released after the write.
						if (lockingSingle()) return status;
						if ((openMode&0x1000000)!=0) return status;
						lockRecord.unlock(lockNumber);
						return status;
					}
					else
					{
						retry=false;
						if ((openMode&0x2000000)!=0)
						{
							++retries;
							if (timeout==null||retries<timeout.toInt())
							{
								try { Thread.sleep(500); } catch (Exception error) {};
								retry = true;
							}
						}
						else if ((openMode&0x100000)!=0&&System.currentTimeMillis()<finalTime)
						{
							try { Thread.sleep(500); } catch (Exception error) {};
							if (System.currentTimeMillis()<finalTime) retry=true;
						}
					}
				} while (retry);
				iostatus(-99);
			}
			return false;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	/** Write next record (sequential files). */
	@Override
	public boolean write(Variable record) 
	{
		return write(record, false);
	}

	/** Write next record (sequential files).  Converts to lineSequential format if printSequential is true. */
	public boolean write(Variable record, boolean printSequential) 
	{
		try
		{
			record.flushToMemory();
			int recordAddress = record.getAddress();

			int recordLength;
			if (dependingOn!=null)
				recordLength=dependingOn.toInt();
			else
				recordLength=record.length();

			size = determineWriteSize(recordLength);
			
			byte[] recordValue = record.getMemory().getBytes(recordAddress, size);
			recordAddress=0;
			// Line-sequential files are formatted before preparation, so the size check sees the
			// trimmed length plus the separator.
			if (printSequential||lineSequential) {
				recordValue = formatLineSequential(recordValue, recordAddress, size);
				recordAddress=0;
				size=recordValue.length;
			}
			
			if (!writeDataPrep()) return printSequential? advance(): false;
			return write(recordValue, recordAddress, size);
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	/** Write next record without control information at the end (only trimming spaces). */
	public boolean writeNoControl(Variable record) 
	{
		return writeNoControl(record,false);
	}

	public boolean writeNoControl(Variable record, boolean printSequential) 
	{
		try
		{
			record.flushToMemory();
			int recordAddress = record.getAddress();

			int recordLength;
			if (dependingOn!=null)
				recordLength=dependingOn.toInt();
			else
				recordLength=record.length();

			size = determineWriteSize(recordLength);

			byte[] recordValue = record.getMemory().getBytes(recordAddress, size);

			recordAddress=0;
			if (printSequential) {
				recordValue = formatLineSequentialNoControl(recordValue, recordAddress, size);
				recordAddress=0;
				size=recordValue.length;
			}

			return writeNoControl(recordValue, recordAddress, size);
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	/** Write the specified data item out to the associated output file. */
	public boolean writeNoControl(byte[] recordValue, int offset, int len)
	{
		size = determineWriteSize(len);
		// Writing needs OUTPUT or EXTEND mode unless the smartFile is a stream; otherwise status
		// 48.
		if (!isOutput()&&!isExtend()&&(file==null||!file.isStream()))
		{
			int ok=-48;
			iostatus(ok);
			return false;
		}
		// EXTEND files seek to the end before every write.
		if (file!=null&&(getOpenMode()&4)!=0&&!file.isStream())
			file.seek(file.length());
		readSize = -1;

		int ok = file.writeNoControl(recordValue, offset, size);
		usedAlignment = 0;
		// -9 and -93 report a page overflow after a successful write, and are turned into status 0
		// with a true result.
		if(ok == -9 || ok== -93) // go to the next page after writing
		{
			ok=0;
			iostatus(ok);
			return true;
		}
		else
		{
			iostatus(ok);
			return false;
		}
	}
	
	/** Write len bytes from the byte array data.  Internal call only. */
	public boolean write(byte[] recordValue, int offset, int len)
	{
		if (!isOutput()&&!isExtend()&&(file==null||!file.isStream()))
		{
			int ok=-48;
			iostatus(ok);
			return false;
		}
		size = determineWriteSize(len);
		if (writeDataPrep()) return writeData(recordValue, offset, size);
		return false;
	}

	/**
	 * Checks the mode and the size range, clears the read position so a following REWRITE needs a
	 * new READ, and positions EXTEND files at the end.
	 */
	protected boolean writeDataPrep() {
		boolean sizeError=false;

		if (!isOutput()&&!isExtend()&&(file==null||!file.isStream()))
		{
			iostatus(-48);
			return false;
		}

		readSize = -1;
		if (!lineSequential)
		{
			// Sizes outside minimum..maximum fail with status 44. VARYING and VARIABLE overrides
			// relax only the minimum.
			if (size<0||size>maximum) sizeError=true;
			if (size<minimum&&!override_varying && !override_variable) sizeError=true;
		}
		else if (size<0||size>maximum+2) sizeError=true; // +2 for line-sequential terminator

		if (sizeError)
		{
			iostatus(-44);
			return false;
		}

		if (file!=null&&(getOpenMode()&4)!=0&&!file.isStream()) file.seek(file.length());
		return true;
	}

	/**
	 * Returns true when the write ended a page, not when it succeeded; the outcome is in the file
	 * status.
	 */
	protected boolean writeData(byte[] recordValue, int offset, int len)
	{
			int ok=0, align=0;
			boolean endOfPage = false;
			/*
			*	For non line-sequential files, need to write the record-length
			*/
			if (!lineSequential&&variable()&&protocol!=Protocol.RAWMODE)
			{
				switch (protocol)
				{
					case MICROFOCUS: {
						// Compression happens before the prefix is built, so the prefix holds the
						// compressed length.
						if (dataCompression!=0&&MFFile.GetCompression(dataCompression)!=null) {
							recordValue=MFFile.GetCompression(dataCompression).compress(recordValue,offset,len);
							offset=0;
							len=recordValue.length;
						}
						align = MF_prefixSize();
						if (align==2)
						{
							// The 0x40 bit in the first prefix byte marks a data record; read
							// masks the first byte to its low 4 bits.
							temporaryStorage[0] = (byte)(((len>>8)&0xff)|0x40);
							temporaryStorage[1] = (byte)(len&0xff);
						}
						else
						{
							temporaryStorage[0] = (byte)(((len>>24)&0xff)|0x40);
							temporaryStorage[1] = (byte)((len>>16)&0xff);
							temporaryStorage[2] = (byte)((len>>8)&0xff);
							temporaryStorage[3] = (byte)(len&0xff);
						}
						ok = file.write(temporaryStorage, 0, align);
						if (ok == -9) {
							ok = 0;
							endOfPage = true;
						}
						// Same pad rule as read: prefix plus data is rounded up to 4 bytes.
						align = (align + len) & 3;
						if (align>0) align=4-align;
					}
					break;

					case ACUCOBOL:
					{
						fourbytes[0] = (byte)((len>>8)&0xff);
						fourbytes[1] = (byte)(len&0xff);
						ok = file.write(fourbytes, 0, 2);
					}
					break;

					case IBMV:
					{
						fourbytes[3] = 0;
						fourbytes[2] = 0;
						// The IBM descriptor length includes its own 4 bytes, big-endian, with the
						// last two bytes zero.
						fourbytes[1] = (byte)((len+4)&0xff);
						fourbytes[0] = (byte)(((len+4)>>8)&0xff);
						ok = file.write(fourbytes, 0, 4);
					}
					break;

					case IBMVB:
					{
						// With no block size derived from BLOCK CONTAINS, the first record sets
						// the block size to one record with both descriptors.
						if (blkSize==0)
						{
							blkSize=8+len;
							blkSizeCurrent=0;
						}
						// A new block starts when the record would not fit. First the previous
						// block's descriptor is patched with its actual size, then a descriptor is
						// written with the provisional full size.
						if (blkSizeCurrent==0||(blkSizeCurrent+len+4)>=blkSize)
						{
							if (blkSizeCurrent!=0&&blkSizeCurrent!=blkSize)
							{
								file.seek(blkSizeLastPosn);
								fourbytes[3] = (byte)(blkSizeCurrent&0xff);
								fourbytes[2] = (byte)((blkSizeCurrent>>8)&0xff);
								fourbytes[1] = (byte)((blkSizeCurrent>>16)&0xff);
								fourbytes[0] = (byte)((blkSizeCurrent>>24)&0xff);
								file.write(fourbytes, 0, 4);
								file.seek(file.length());
							}
							blkSizeLastPosn = file.length();
							fourbytes[3] = (byte)(blkSize&0xff);
							fourbytes[2] = (byte)((blkSize>>8)&0xff);
							fourbytes[1] = (byte)((blkSize>>16)&0xff);
							fourbytes[0] = (byte)((blkSize>>24)&0xff);
							file.write(fourbytes, 0, 4);
							blkSizeCurrent=4;
						}
						fourbytes[3] = 0;
						fourbytes[2] = 0;
						fourbytes[1] = (byte)((len+4)&0xff);
						fourbytes[0] = (byte)(((len+4)>>8)&0xff);
						ok = file.write(fourbytes, 0, 4);
						blkSizeCurrent += 4 + len;
						// Marks the block partial so close or the next block start patches its
						// descriptor.
						blkSizePartial = blkSizeCurrent!=blkSize;
					}
					break;

					case SYNCSORT:
					{
						fourbytes[1] = (byte)(len&0xff);
						fourbytes[0] = (byte)((len>>8)&0xff);
						ok = file.write(fourbytes, 0, 2);
					}
					break;

					default:
					{
						fourbytes[0] = (byte)(len&0xff);
						fourbytes[1] = (byte)((len>>8)&0xff);
						fourbytes[2] = (byte)((len>>16)&0xff);
						fourbytes[3] = (byte)((len>>24)&0xff);
						ok = file.write(fourbytes, 0, 4);
					}
					break;
				}
				if (ok == -9) {
					endOfPage = true;
					ok = 0;
				}
			}
			// CODE-SET output is translated into a new array, so the write starts at offset 0.
			if (align == 0) {
				if (codeSet==null) ok = file.write(recordValue, offset, len);
				else {
					recordValue = writeCodeset(recordValue, offset, len);
					ok = file.write(recordValue, 0, len);
				}
			} else {
				// The pad bytes written after the data are whatever the buffer already holds.
				if (codeSet==null) {
					int tempSize = align + len;
					if (tempSize>temporaryStorage.length) {
						temporaryStorage = new byte[tempSize];
					}
					System.arraycopy(recordValue, offset, temporaryStorage, 0, len);
					ok = file.write(temporaryStorage, 0, tempSize);
				} else {
					recordValue=writeCodeset(recordValue, offset, len);
					byte[] temp = new byte[align + len];
					System.arraycopy(recordValue, 0, temp, 0, len);
					ok = file.write(temp, 0, align + len);
				}
			}
			
			usedAlignment = align;

			if(ok == -9 || ok== -93) // go to the next page after writing
			{
				endOfPage = true;
				ok = 0;
			}

			iostatus(ok);
			return endOfPage;
	}

	//------------------------------------------------------------------------------------------------
	// R E W R I T E
	//------------------------------------------------------------------------------------------------

	/** Rewrite as next record (sequential files). */
	public boolean rewrite(Variable record, int openMode, Numeric timeout) 
	{
		return rewrite(record, openMode, timeout, false);
	}
	
	/** Rewrite as next record (sequential files). */
	public boolean rewrite(Variable record, int openMode, Numeric timeout, boolean printSequential) 
	{
		try
		{
			record.flushToMemory();

			// REWRITE must be the same length as the record last read.
			if (dependingOn!=null)
				size=dependingOn.toInt();
			else
				size=record.length();

			// Preparation happens before the bytes are taken, so a rejected REWRITE does not touch
			// the file.
			if (!rewritePrep())
				return printSequential? advance(): false;

			int recordAddress = record.getAddress();
			byte[] recordValue = record.getMemory().getBytes(recordAddress, size);
			recordAddress=0;

			if (printSequential) {
				recordValue = formatLineSequentialRewrite(recordValue, recordAddress, size);
				recordAddress=0;
				size=recordValue.length;
			}

			boolean locking = (lockingAutomatic()&&(openMode&0x400000)==0
					|| (lockingManual()&&(openMode&0x1000000)!=0));
			if (!locking)
			{
				return rewriteData(recordValue, recordAddress, size);
			}
			else
			{
				int retries=0;
				long currentTime=0;
				long finalTime=0;
				if((openMode&0x100000)!=0&&timeout!=null)
				{
					double seconds = timeout.toDouble();
					currentTime = System.currentTimeMillis();
					finalTime = currentTime+(long)(seconds*1000);
				}

				long lockNumber = 0;
				if (locking) lockNumber = file.getFilePointer();
				boolean retry=false;
				do
				{
					if (lockRecord.lock(lockNumber,size))
					{
						boolean status = rewriteData(recordValue, recordAddress, size);
						if (isOK())
						{
							if (lockingMultiple()&&(openMode&0x200000)==0) return status;
							// if MANUAL_LOCK
							if ((openMode&0x1000000)!=0) return status;
							// on exclusive mode
							else if (lockingSingle()) return status;
							lockRecord.unlock(lockNumber);
							return status;
						}
						else
						{
							return status;
						}
					}
					else
					{
						retry=false;
						if ((openMode&0x2000000)!=0)
						{
							++retries;
							if(timeout==null||retries<timeout.toInt())
							{
								try { Thread.sleep(500); } catch (Exception error) {};
								retry = true;
							}
						}
						else if((openMode&0x100000)!=0&&System.currentTimeMillis()<finalTime)
						{
							try { Thread.sleep(500); } catch (Exception error) {};
							if(System.currentTimeMillis()<finalTime) retry=true;
						}
					}
				} while (retry);
				iostatus(-99);
			}
			return false;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	/** Rewrite as next record (sequential files). */
	public boolean rewrite(Variable record) {
		return rewrite(record,false);
	}

	/** Rewrite as next record (sequential files). */
	public boolean rewrite(Variable record, boolean printSequential) {
		try
		{
			record.flushToMemory();

			if (dependingOn!=null)
				size=dependingOn.toInt();
			else
				size=record.length();

			int recordAddress = record.getAddress();
			byte[] recordValue = record.getMemory().getBytes(recordAddress, size);
			recordAddress=0;

			if(!rewritePrep()) return false;

			if (printSequential) {
				recordValue = formatLineSequentialRewrite(recordValue, recordAddress, size);
				recordAddress=0;
				size=recordValue.length;
			}

			return rewriteData(recordValue, recordAddress, size);
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	/**
	 * Requires a preceding successful READ: readSize -1 gives status 43, a length mismatch gives
	 * 44. On success the smartFile is stepped back over the last record, so the write overwrites
	 * it.
	 */
	private boolean rewritePrep() {
		if (readSize==-1)
		{
			iostatus(-43);
			return false;
		}
		else if (size<minimum||size>maximum||size!=readSize)
		{
			readSize=-1;
			iostatus(-44);
			return false;
		}
		// rewriteSize keeps the original line length for formatLineSequentialRewrite.
		rewriteSize=readSize;
		readSize=-1;

		int ok = file.backup();

		// A smartFile that cannot step back reports status 49.
		if(ok==-90||ok==-48)
		{
			iostatus(-49);
			return false;
		}
		return true;
	}

	private boolean rewriteData(byte[] recordValue, int offset, int len) {
		int ok = 0;

		// Reuses the alignment recorded by the last read, so the rewritten record has the same
		// padded length.
		if (usedAlignment==0) {
			if (codeSet==null) ok = file.write(recordValue, offset, len);
			else {
				recordValue = writeCodeset(recordValue, offset, len);
				ok = file.write(recordValue, 0, len);
			}
		} else {
			if (codeSet==null) {
				int tempSize = usedAlignment + len;
				if (tempSize>temporaryStorage.length) {
					temporaryStorage = new byte[tempSize];
				}
				System.arraycopy(recordValue, offset, temporaryStorage, 0, len);
				ok = file.write(temporaryStorage, 0, tempSize);
			} else {
				recordValue=writeCodeset(recordValue, offset, len);
				byte[] temp = new byte[usedAlignment + len];
				System.arraycopy(recordValue, 0, temp, 0, len);
				ok = file.write(temp, 0, usedAlignment + len);
			}
		}

		// Mode errors from the smartFile are reported as a size error on REWRITE.
		if(ok==-48) ok=-44;
		iostatus(ok);
		return ok==-9;
	}

	//------------------------------------------------------------------------------------------------
	// A D V A N C E
	//------------------------------------------------------------------------------------------------

	/** Advance one line (sequential files). */
	@Override
	public boolean advance()
	{
		try
		{
			int ok = file.advance(1);
			if(ok == -9)
			{
				iostatus(0);
				return true;
			}
			iostatus(ok);
			return false;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	/** Advance to new page (sequential files). */
	@Override
	public boolean advancePage()
	{
		try
		{
			if (!file.isTrackStats())
			{
				advance();
				return true;
			}
			// With page tracking, single lines are advanced until the LINAGE counter returns to 1.
			// Without it, PAGE advances just one line.
			while (file.getLinage()!=1)
			{
				advance();
			}
			return true;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	/** Advance according to a mnemonic (sequential files). */
	@Override
	public boolean advance(String mnemonic)
	{
		// Unknown or null mnemonics do nothing and return false.
		if (mnemonic!=null)
		{
			if (mnemonic.equalsIgnoreCase("PAGE"))
				return advancePage();
			if (mnemonic.equalsIgnoreCase("LINE"))
				return advance();
			if (mnemonic.equalsIgnoreCase("TAB"))
				return advanceTab();
			if (mnemonic.equalsIgnoreCase("FORMFEED"))
				return advanceFormFeed();
		}
		return false;
	}

	/** Advance a -TAB character. */
	@Override
	public boolean advanceTab()
	{
		return false;
	}

	/** Advance a -FORMFEED character. */
	@Override
	public boolean advanceFormFeed()
	{
		return false;
	}

	/** Advance a number of lines (sequential files). */
	@Override
	public boolean advance(int lines)
	{
		try
		{
			boolean state=false;
			int ok = file.advance(lines);
			if (ok==-9)
			{
				state=true;
				ok=0;
			}
			iostatus(ok);
			return state;
		}
		catch (Throwable error)
		{
			iostatus(-98);
			return false;
		}
	}

	//------------------------------------------------------------------------------------------------
	// M I S C E L L A N E O U S
	//------------------------------------------------------------------------------------------------

	/**
	*	Resets the read state and closes the file if it is open.
	*/
	@Override
	public void init()
	{
		try
		{
			// Forgets the last read, so a REWRITE after init fails with status 43.
			readSize = -1;
			if (file!=null&&file.isOpen())
				close();
		}
		catch (RuntimeException error) { }
	}

	//-----------------------------------------------------------------------------------------------
	// SPECIALS
	//-----------------------------------------------------------------------------------------------

	int seek(long offset)
	{
		int ok = file.seek(offset);
		iostatus(ok);
		return ok;
	}

	long getFilePointer()
	{
		return file.getFilePointer();
	}
	
	@Override
	public Object getObject()
	{
		return file!=null? file.getObject(): null;
	}
	
	/** Delete the file on disk. */
	public boolean deleteFile()
	{
		boolean deleted=false;
		String filename = currentFilename();
		if (filename!=null)
		{
			File ref = new File(filename);
			// A missing file or failed delete gives status 5.
			if (ref.exists()) deleted = ref.delete();
		}
		if (deleted)
			iostatus(0);
		else
			iostatus(-5);
		return deleted;
	}
	
	/**
	*	Pretty-print contents of object.
	*/
	@Override
	public String toString()
	{
		try
		{
		String linesep = System.getProperty("line.separator");
		if (linesep==null) linesep="\n";
		StringBuffer result= new StringBuffer();
		if (!lineSequential && !permanentLineSequential)
			result.append("ORGANIZATION IS SEQUENTIAL").append(linesep);
		else
			result.append("ORGANIZATION IS LINE SEQUENTIAL").append(linesep);
		result.append("ACCESS MODE IS SEQUENTIAL").append(linesep);
		if (optional) result.append("OPTIONAL").append(linesep);
		if (filenameVariable!=null)
			result.append("ASSIGN TO ").append(filenameVariable.getName()).append("=\"").append(filenameVariable.toString().trim()).append("\"").append(linesep);
		else if (file!=null)
			result.append("ASSIGN TO \"").append(file.getFilename()).append("\"").append(linesep);
		if (file.isOpen())
			result.append("CURRENTLY OPEN").append(linesep);
		else
			result.append("CURRENTLY CLOSED").append(linesep);
		if (externalFile!=null) result.append("EXTERNAL").append(linesep);
		if (fileStatus != null)
			result.append("FILE STATUS IS ").append(fileStatus.getName()).append("=").append(fileStatus.toDisplayString()).append(linesep);
		else
		{
			// Prints the stored code as a positive number whichever sign it holds.
			if (priorErrorCode<0)
			{
				result.append("IMPLICIT FILE STATUS IS ").append(-priorErrorCode).append(linesep);
			}
			else
			{
				result.append("IMPLICIT FILE STATUS IS ").append(priorErrorCode).append(linesep);
			}
		}
		if (fixed())
			result.append("RECORDING MODE IS FIXED").append(linesep);
		else
			result.append("RECORDING MODE IS VARIABLE").append(linesep);
		if (dependingOn!=null) result.append("DEPENDING ON ").append(dependingOn.getName()).append('=').append(dependingOn.toInt()).append(linesep);
		if (linageId!=null)
		{
			result.append("LINAGE IS ").append(linageId.getName()).append('=').append(linageId.toInt()).append(" LINES").append(linesep);
		}
		else if (linage>0)
		{
			result.append("LINAGE IS ").append(linage).append(" LINES").append(linesep);
		}
		if (footingId!=null)
		{
			result.append("WITH FOOTING AT ").append(footingId.getName()).append('=').append(footingId.toInt()).append(linesep);
		}
		else if (footing>0)
		{
			result.append("WITH FOOTING AT ").append(footing).append(linesep);
		}
		if (topId!=null)
		{
			result.append("LINES AT TOP ").append(topId.getName()).append('=').append(topId.toInt()).append(linesep);
		}
		else if (top>0)
		{
			result.append("LINES AT TOP ").append(top).append(linesep);
		}
		if (bottomId!=null)
		{
			result.append("LINES AT BOTTOM ").append(bottomId.getName()).append('=').append(bottomId.toInt()).append(linesep);
		}
		else if (bottom>0)
		{
			result.append("LINES AT BOTTOM ").append(bottom).append(linesep);
		}
		if (blockFrom!=0||blockTo!=0)
		{
			if (blockFrom==blockTo)
				result.append("BLOCK CONTAINS ").append(blockFrom).append(" CHARACTERS").append(linesep);
			else
				result.append("BLOCK CONTAINS ").append(blockFrom).append(" TO ").append(blockTo).append(" CHARACTERS").append(linesep);
		}
		switch (protocol)
		{
			case MICROFOCUS:
				result.append("MICRO FOCUS PROTOCOL").append(linesep);
				break;
			case ACUCOBOL:
				result.append("ACUCOBOL PROTOCOL").append(linesep);
				break;
			case IBMV:
				result.append("IBMV PROTOCOL").append(linesep);
				break;
			case IBMVB:
				result.append("IBMVB PROTOCOL").append(linesep);
				break;
			case SYNCSORT:
				result.append("SYNCSORT PROTOCOL").append(linesep);
				break;
			default:
				result.append("ECOBOL PROTOCOL").append(linesep);
				break;
		}
		if (minimum!=-1||maximum!=-1) {
			if (minimum==maximum)
				result.append("RECORD CONTAINS ").append(minimum).append(" CHARACTERS").append(linesep);
			else
				result.append("RECORD CONTAINS ").append(minimum).append(" TO ").append(maximum).append(" CHARACTERS").append(linesep);
		}
		return result.toString();
		}
		catch (RuntimeException error)
		{
			return "SEQUENTIAL FILE (LOOKUP EXCEPTION OCCURRED)";
		}
	}

	/** Get the LINAGE-COUNTER. */
	@Override
	public final Numeric getLinageCounter()
	{
		return new Numeric(file.getLinage());
	}

	/** Translate a string from input form to memory form. */
	public String readCodeset(String convert)
	{
		int length = convert.length();
		StringBuffer result = new StringBuffer(length);
		for (int i=0; i<length; ++i)
		{
			char c = convert.charAt(i);
			try
			{
				// codeSet is used as a table indexed by the byte value; values beyond its length
				// become 0.
				c = codeSet.charAt(c);
			}
			catch (Exception error)
			{
				c=0;
			}
			result.append(c);
		}
		return result.toString();
	}

	/** Translate a byte array from input form to memory form. */
	public byte[] readCodeset(byte[] convert)
	{
		int length = convert.length;
		byte[] result = new byte[length];
		for (int i=0; i<length; ++i)
		{
			char c = (char)(convert[i]&0xFF);
			try
			{
				c = codeSet.charAt(c);
			}
			catch (Exception error)
			{
				c=0;
			}
			result[i]=(byte)c;
		}
		return result;
	}

	/** Translate part of a byte array from input form to memory form. */
	public byte[] readCodeset(byte[] convert, int offset, int length)
	{
		if (length>convert.length-offset)
			length=convert.length-offset;
		byte[] result = new byte[length];
		for (int i=0; i<length; ++i)
		{
			char c = (char)(convert[offset+i]&0xFF);
			try
			{
				c = codeSet.charAt(c);
			}
			catch (Exception error)
			{
				c=0;
			}
			result[i]=(byte)c;
		}
		return result;
	}
	
	/** Translate memory in place from input form to memory form. */
	public void readCodesetInPlace(Memory convert, int offset, int length)
	{
		if (length>convert.getTopOfMemory()-offset) length=convert.getTopOfMemory()-offset;
		for (int i=0; i<length; ++i)
		{
			char c = (char)(convert.getByte(offset+i)&0xFF);
			try
			{
				c = codeSet.charAt(c);
			}
			catch (Exception error)
			{
				c=0;
			}
			convert.setByte(offset+i, (byte)c);
		}
	}

	/** Translate a string from memory form to output form. */
	public String writeCodeset(String convert)
	{
		int length = convert.length();
		StringBuffer result = new StringBuffer(length);
		for (int i=0; i<length; ++i)
		{
			char c = convert.charAt(i);
			// The reverse mapping is the position of the character in codeSet.
			int index = codeSet.indexOf(c);
			result.append(index>=0? (char)index: (char)0);
		}
		return result.toString();
	}

	/** Translate a byte array from memory form to output form. */
	public byte[] writeCodeset(byte[] convert)
	{
		int length = convert.length;
		byte[] result = new byte[length];
		for (int i=0; i<length; ++i)
		{
			char c = (char)(convert[i]&0xFF);
			int index = codeSet.indexOf(c);
			result[i]=(byte)(index>=0? index: 0);
		}
		return result;
	}
	
	/** Translate part of a byte array from memory form to output form. */
	public byte[] writeCodeset(byte[] convert, int offset, int length)
	{
		if (length>convert.length-offset)
			length=convert.length-offset;
		byte[] result = new byte[length];
		for (int i=0; i<length; ++i)
		{
			char c = (char)(convert[offset+i]&0xFF);
			int index = codeSet.indexOf(c);
			result[i]=(byte)(index>=0? index: 0);
		}
		return result;
	}
	
	@Override
	public void finalize()
	{
		init();
	}
	
	//--------------------------------------------------------------------------------
	// MicroFocus Protocol
	//--------------------------------------------------------------------------------
	
	protected final boolean writeHeader()
	{
		if (protocol==Protocol.MICROFOCUS)
		{
			// Fixed-length Micro Focus files have no header.
			if (fixed()) return true;
			file.seek(0);
			byte[] data = MF_header();
			// The 128-byte header is written under a write lock at offset 0, bypassing record
			// formatting.
			int lock = file.writeLock(0,data.length);
			file.writeNoControl(data, 0, data.length);
			file.writeUnlock(lock);
			return true;
		}
		return true;
	}

	protected final int readHeader()
	{
		if (protocol==Protocol.MICROFOCUS)
		{
			// Reads the 128-byte header and reports status 39 when it is not accepted.
			if (fixed()) return 0;

			file.seek(0);
			int lock = file.readLock(0,128);
			byte[] header = new byte[128];
			file.read(header, 0, 128);
			boolean result = MF_header(header);
			file.readUnlock(lock);
			return result? 0: -39;
		}
		return 0;
	}

	/** Size of the record-length prefix: 4 bytes for records of 4096 bytes or more, otherwise 2. */
	final int MF_prefixSize()
	{
		// Records of 4096 bytes or more use a 4-byte length prefix; smaller ones use 2 bytes.
		return maximum>=4096? 4: 2;
	}
	
	/**
	 * Builds the 128-byte header; the layout depends on the same 4096-byte prefix rule.
	 */
	protected final byte[] MF_header()
	{
		byte[] result = new byte[128];
		if (maximum<4096)
		{
			result[0] = 0x30;
			result[1] = 0x7E;
			result[2] = 0x00;
			result[3] = 0x00;
		}
		else
		{
			result[0] = 0x30;
			result[1] = 0x00;
			result[2] = 0x00;
			result[3] = 0x7C;
		}
		result[5]=result[4]=result[7]=result[6]=0;
		Calendar cal = Calendar.getInstance();
		int cen = cal.get(Calendar.YEAR);
		int year=cen-2000;
		int month=cal.get(Calendar.MONTH)+1;
		int date=cal.get(Calendar.DATE);
		int hour=cal.get(Calendar.HOUR);
		int min=cal.get(Calendar.MINUTE);
		int sec=cal.get(Calendar.SECOND);
		// The creation timestamp is written twice, starting at offsets 8 and 22.
		result[ 8]=result[22]=(byte)((year/10)+'0');
		result[ 9]=result[23]=(byte)((year%10)+'0');
		result[10]=result[24]=(byte)((month/10)+'0');
		result[11]=result[25]=(byte)((month%10)+'0');
		result[12]=result[26]=(byte)((date/10)+'0');
		result[13]=result[27]=(byte)((date%10)+'0');
		result[14]=result[28]=(byte)((hour/10)+'0');
		result[15]=result[29]=(byte)((hour%10)+'0');
		result[16]=result[30]=(byte)((min/10)+'0');
		result[17]=result[31]=(byte)((min%10)+'0');
		result[18]=result[32]=(byte)((sec/10)+'0');
		result[19]=result[33]=(byte)((sec%10)+'0');
		result[20]=result[34]=(byte)((cen/10)+'0');
		result[21]=result[35]=(byte)((cen%10)+'0');
		result[36]=0;
		
		result[37]=(byte)'>';
		
		result[38]=0;
		
		result[39] = 1;
		if (lowLevel) result[39] = 2;
		
		result[40]=0;
		
		// Writing the header also sets this file's compression to the current default, so the
		// records that follow use it.
		dataCompression = result[41] = (byte)MFFile.CurrentCompression(-1);
				
		result[42]=0;
		result[43]=0;
		result[44]=result[45]=result[46]=result[47]=0; // reserved
		result[48]=(byte)(variable()? 1: 0);
		result[49]=result[50]=result[51]=result[52]=result[53]=result[54]=result[55]=0; // reserved
		// Maximum and minimum record lengths are stored big-endian in two bytes each. Example: 300
		// is stored as 1, 44.
		result[56]=(byte)(maximum/256);
		result[57]=(byte)(maximum&255);
		result[58]=result[59]=0;
		result[60]=(byte)(minimum/256);
		result[61]=(byte)(minimum&255);
		for (int i=62; i<108; ++i) result[i]=0;
		if (lowLevel) result[76] = 4;
		result[108]=0x43;
		result[109]=0x00;
		result[110]=0x1F;
		result[111]=(byte)0xF7;
		for (int i=112; i<128; ++i) result[i]=0;
		return result;
	}

	/**
	 * Rejects an unknown compression code or an unexpected value at offset 43. Replaces minimum
	 * and maximum with the header values and accepts them only when minimum does not exceed
	 * maximum.
	 */
	protected boolean MF_header(byte[] header)
	{
		if (header[41]!=0&&MFFile.GetCompression(header[41])==null) return false;
		if (header[43]!=3&&header[43]!=0) return false;
		maximum = ((header[56]&0xFF)*256)|(header[57]&0xFF);
		minimum = ((header[60]&0xFF)*256)|(header[61]&0xFF);
		return minimum<=maximum;
	}
	
	//--------------------------------------------------------------------------------
	// File Locking
	//--------------------------------------------------------------------------------

	@Override
	public void unlock()
	{
		try
		{
			lockRecord.unlockAll();
			iostatus(0);
		}
		catch (Throwable error)
		{
			iostatus(-98);
		}
	}
	
	public void exclusive()
	{
		try
		{
			// Retries every 500 ms without limit, reporting status 93 while waiting.
			while (!lockRecord.exclusive())
			{
				iostatus(-93);
		 		try { Thread.sleep(500); } catch (Exception error) {};
			}
			iostatus(0);
		}
		catch (Throwable error)
		{
			iostatus(-98);
		}
	}

	public void exclusiveConditionally()
	{
		try
		{
			// A single attempt: 93 when refused, 0 when granted.
			if (!lockRecord.exclusive())
			{
				iostatus(-93);
			}
			else
			{
				iostatus(0);
			}
		}
		catch (Throwable error)
		{
			iostatus(-98);
		}
	}

	public void unexclusive()
	{	
		try
		{
			lockRecord.unexclusive();
			iostatus(0);
		}
		catch (Throwable error)
		{
			iostatus(-98);
		}
	}
	
	//--------------------------------------------------------------------------------
	// Locally-defined
	//--------------------------------------------------------------------------------
	
	public void flushCache()
	{		
	}

	public seqFile setPassword(Variable identifier)
	{
		return this;
	}
	
	public int getReadSize()
	{
		return readSize;
	}

	/** Multiple browse sessions are not supported. */
	@Override
	public seqFile clone()
	{
		throw new RuntimeException("Multi browser sessions not supported by this file type.");
	}

}
