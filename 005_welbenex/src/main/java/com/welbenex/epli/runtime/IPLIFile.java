package com.welbenex.epli.runtime;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.EnumSet;
import java.util.Scanner;

/**
 * All files defined in EPLI are instances of a class that implements the IPLIFile
 * class (or derive from an existing class that does).
 *
 */
public interface IPLIFile {
	/**
	 * Attributes used to define a file in EPL
	 */
	public static enum Attr { VARIABLE,INPUT,OUTPUT,UPDATE,PRINT,STREAM,RECORD,SEQUENTIAL,DIRECT,BUFFERED,UNBUFFERED,KEYED,



		/** input-stream file to content of System.in; scanner(); **/
		SYSIN,

		/** output stream file to System.out; includes printStream() **/
		SYSOUT,

		/** output stream file to System.err; includes printStream() **/
		SYSERR,

		/** Override default for underlying DDName (i.e. filename) **/
		DDNAME,


		/** Open file for appending	(modification) */
		APPEND,


		/** BUFSIZE(N) defines a buffer size */
		BUFSIZE,

		/** CHARSET("ISO-8859-1") will change default character set */
		CHARSET,

		/**
		* Amount of time to delay writes.
		*/
		DELAY,


		/**
		 * LRECL specifies the maximum line length written or read
		  */
		LRECL,

		/**
		 * LRMSKIP(N) specifies that N records should be skipped at the beginning of the file
		 **/
		LRMSKIP,


		/**
		 *
		 * PROMPT
		 *
		 * Causes the PL/I system to prompt the user for input.
		 */
		PROMPT,


		/**
		 * PUTPAGE
		 */
		PUTPAGE,


		/*
		 * RECCOUNT
		 */
		 RECCOUNT,


		/**
		 * RECSIZE(N) specifies the fixed or maximum line size in bytes.
		 */
		 RECSIZE,


		/**
		 * SAMELINE
		 */
		SAMELINE,

		/*
		 * SKIP0
		 */
		SKIP0,



		/** TYPE */
		TYPE,

		/** MVS Share **/
		SHR,

		/** MVS Old **/
		OLD,

		/** MVS MOD **/
		MOD,

		/** MVS KEEP **/
		KEEP,

		/** MVS DELETE **/
		DELETE,

		/** MVS CATLG **/
		CATLG,

		/** MVS UNCATLG **/
		UNCATLG

	};

	/** attributes that belong to the file environment **/
	public static final EnumSet<Attr> EnvAttrs = EnumSet.of(Attr.APPEND,Attr.BUFSIZE,Attr.CHARSET,Attr.DELAY,Attr.LRECL,Attr.LRMSKIP,
			Attr.PROMPT,Attr.PUTPAGE,Attr.RECCOUNT,Attr.RECSIZE,Attr.SAMELINE,Attr.SKIP0,Attr.TYPE,
			Attr.SHR,Attr.OLD,Attr.MOD,Attr.KEEP,Attr.DELETE,Attr.CATLG,Attr.UNCATLG);


	/**
	* return true if the file is a stream file
	* @return
	*/
	public boolean isStream();

	/**
	 * Print stream of the file; the SYSOUT and SYSERR attributes document that their files include
	 * one.
	 */
	public PrintStream printStream();

	/**
	 * Raw byte input for the file, as opposed to the record-oriented read methods.
	 */
	public InputStream inputStream();

	/**
	 * Token scanner over the input; the SYSIN attribute documents one over System.in.
	 */
	public java.util.Scanner scanner();


	/**
	 * Raw byte output for the file, as opposed to the record-oriented write methods.
	 */
	public OutputStream outputStream();


   /**
    * Access system-dependend options (ie, xml file or database)
    * @return the value found or the supplied default
    */
	public Object getData(String ddName, Object defaultValue);


   /**
    * close and purge cached data environment
    */
	public void endData();


	/**
	* Get the pseudo DDName
	* @return
	*/
	public String getDDName();

	/**
	* Get the raw DSNAME that represents this file
	* @return
	*/
	public String getDSName();


	/**
	 * CICS, IMS, INFLIGHT
	 *
	 * @return
	 */
	public String getEnvironment();

	/**
	* User-defined title
	* @return
	*/
	public String getTitle();

	/**
	 * @return declared file attributes
	 */
	public EnumSet<Attr> getDeclareFileAttributes();

	/**
	 * @return attributes the file was opened with
	 */
	public EnumSet<Attr> getOpenFileAttributes();



	/**
	 * Opens a file with the supplied attributes overriding the default values and returns true if
	 * the file is opened successfully (or false if it can not me opened). recordLength and bufferSize
	 * are optional settings.
	 *
	 * @return if successful true else false
	 */
	public boolean open(EnumSet<Attr> attributes, String logicalOverRide, String jclOverRide, int recordLength, int bufferSize);



	/**
	 * Searches the data set for the record specified by the search argument, sets it as the current record,
	 * and returns true if found.
	 *
	 * @param keyArg a locator key
	 *
	 * @return true if located false if not found
	 */
	public boolean locate(byte[] keyArg);

	/**
	 * Reads the record identified by the key, then returns it.
	 *
	 * @param key a locator key
	 *
	 * @return the record bytes
	 */
	public byte[] read(byte[] key);

	/**
	 * Retrieve the next record in sequence from a file.
	 *
	 * @return the record bytes
	 */
	public byte[] read();


	/**
	 * Retrieves the record before the current one in sequence, the reverse of read().
	 */
	public byte[] readPrev();

	/**
	 * @return the key of the record last read
	 */
	public byte[] keyto();




	/**
	 * Writes a record to the data set specified and returns false if the write fails.
	 *
	 *
	 * @param buffer of data to be written
	 *
	 * @param position
	 *
	 * @return true if write sucessfull false if not
	 */
	public boolean write(byte[] buffer, long position);

	/**
	 * for streams
	 *
	 * @param buffer
	 * @return
	 */
	public boolean write(byte[] buffer);

	/**
	 * Writes a record stored under the given key, for KEYED files.
	 */
	public boolean write(byte[] buffer, byte[] keyStr);

	/**
	 * Replaces the current record, normally the one last read.
	 */
	public boolean rewrite(byte[] buffer);

	/**
	 * Replaces the record stored under the given key.
	 */
	public boolean rewrite(byte[] buffer, byte[] keyStr);

	/**
	 * Deletes by primary key, kept apart from delete(byte[]) which takes the same argument type.
	 */
	public boolean deleteByPrimary(byte[] keyStr);

	/**
	 * Deletes a record from a file.
	 *
	 * @param keyStr the key of the record to delete
	 *
	 * @return true if deleted
	 */
	public boolean delete(byte[] keyStr);

	/**
	 * Returns true if the file is open; otherwise, it returns false.
	 *
	 * @return true or false
	 */
	public boolean isOpen();

	/**
	 * Deletes the EPLI File.
	 *
	 * @return true if file deleted
	 */
	public boolean delete();

	/**
	 * Used to close an open EPLI File.
	 */
	public void close();

	/**
	 * Used to delete a file from the file system.
	 *
	 * @return true or false deleted
	 */
	public boolean deleteFile();


}
