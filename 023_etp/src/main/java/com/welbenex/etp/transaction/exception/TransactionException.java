package com.welbenex.etp.transaction.exception;

/**
 * Condition raised by a transaction service.  The response code is the EIBRESP value, the
 * second response code the EIBRESP2 value; the condition name (toString) is what HANDLE
 * CONDITION registers its handlers under.
 */
public class TransactionException extends RuntimeException
{
	/**
	 * Fixed so that serialized conditions stay readable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	/** EIBRESP after a command that ends normally. */
	public static final int DEFAULT_RESPONSE_CODE = 0;
	/** EIBRESP2 after a command that ends normally. */
	public static final int DEFAULT_RESPONSE_CODE_2 = 0;
	/** EIBRCODE after a command that ends normally. */
	public static final byte[] DEFAULT_RCODE = new byte[6];
	/** EIBERRMSG after a command that ends normally. */
	public static final String DEFAULT_ERROR_MESSAGE = "";

	/** Condition names by response code. */
	private static final String[] CONDITIONS = {
		"NORMAL", "ERROR", "RDATT", "WRBRK", "EOF", "EODS", "EOC", "INBFMH", "ENDINPT", "NONVAL",
		"NOSTART", "TERMIDERR", "DSIDERR", "NOTFND", "DUPREC", "DUPKEY", "INVREQ", "IOERR", "NOSPACE", "NOTOPEN",
		"ENDFILE", "ILLOGIC", "LENGERR", "QZERO", "SIGNAL", "QBUSY", "ITEMERR", "PGMIDERR", "TRANSIDERR", "ENDDATA",
		"INVTSREQ", "EXPIRED", "RETPAGE", "RTEFAIL", "RTESOME", "TSIOERR", "MAPFAIL", "INVERRTERM", "INVMPSZ", "IGREQID",
		"OVERFLOW", "INVLDC", "NOSTG", "JIDERR", "QIDERR", "NOJBUFSP", "DSSTAT", "SELNERR", "FUNCERR", "UNEXPIN",
		"NOPASSBKRD", "NOPASSBKWR", "ERROR", "SYSIDERR", "ISCINVREQ", "ENQBUSY", "ENVDEFERR", "IGREQCD", "SESSIONERR", "SYSBUSY",
		"SESSBUSY", "NOTALLOC", "CBIDERR", "INVEXITREQ", "INVPARTNSET", "INVPARTN", "PARTNFAIL", "ERROR", "ERROR", "USERIDERR",
		"NOTAUTH", "VOLIDERR", "SUPPRESSED", "ERROR", "ERROR", "RESIDERR", "ERROR", "ERROR", "ERROR", "ERROR",
		"NOSPOOL", "TERMERR", "ROLLEDBACK", "END", "DISABLED", "ALLOCERR", "STRELERR", "OPENERR", "SPOLBUSY", "SPOLERR",
		"NODEIDERR", "TASKIDERR", "TCIDERR", "DSNNOTFOUND", "LOADING", "MODELIDERR", "OUTDESCRERR", "PARTNERIDERR", "PROFILEIDERR", "NETNAMEIDERR",
		"LOCKED", "RECORDBUSY", "UOWNOTFOUND", "UOWLNOTFOUND", "LINKABEND", "CHANGED", "PROCESSBUSY", "ACTIVITYBUSY", "PROCESSERR", "ACTIVITYERR",
		"CONTAINERERR", "EVENTERR", "TOKENERR", "NOTFINISHED", "POOLERR", "TIMEDOUT", "PROCESSERR", "ERROR", "ERROR", "ERROR",
		"ERROR", "CHANNELERR", "CCSIDERR"
	};

	/**
	 * Index into CONDITIONS; codes outside it still work, named ERROR.
	 */
	private final int responseCode;
	private final int responseCode2;
	private final String exceptionText;
	/**
	 * 0 until setFcn records the failing command's function code.
	 */
	private int fcn;
	/**
	 * Set only through the (code, message, responseCode) constructor, which the (code, message)
	 * one also reaches; null otherwise.
	 */
	private String abendCode;

	public TransactionException(int responseCode) { this(null, null, responseCode, 0); }
	public TransactionException(int responseCode, int responseCode2) { this(null, null, responseCode, responseCode2); }
	/**
	 * Without a code the condition is 1, ERROR.
	 */
	public TransactionException(String message) { this(null, message, 1, 0); }
	public TransactionException(String message, int responseCode) { this(null, message, responseCode, 0); }
	public TransactionException(String message, int responseCode, int responseCode2) { this(null, message, responseCode, responseCode2); }
	public TransactionException(String code, String message) { this(code, message, 1); }
	/**
	 * Assigned after this(...) because the four-argument constructor has no abend code parameter.
	 */
	public TransactionException(String code, String message, int responseCode) { this(null, message, responseCode, 0); this.abendCode = code; }
	public TransactionException(Throwable cause) { this(cause, cause == null ? null : cause.getMessage(), 1, 0); }
	public TransactionException(Throwable cause, int responseCode) { this(cause, cause == null ? null : cause.getMessage(), responseCode, 0); }
	public TransactionException(Throwable cause, String message, int responseCode) { this(cause, message, responseCode, 0); }

	public TransactionException(Throwable cause, String message, int responseCode, int responseCode2)
	{
		// With no message the condition name becomes the message, e.g. "NOTFND" for 13.
		super(message == null ? conditionName(responseCode) : message, cause);
		this.responseCode = responseCode;
		this.responseCode2 = responseCode2;
		// Never null: empty when no message was given.
		this.exceptionText = message == null ? "" : message;
	}

	/** The condition name of a response code, e.g. NOTFND for 13. */
	public static String conditionName(int responseCode)
	{
		// Negative or too-large codes give ERROR, as do the table's ERROR slots for unnamed codes.
		return responseCode >= 0 && responseCode < CONDITIONS.length ? CONDITIONS[responseCode] : "ERROR";
	}

	public int getResponseCode() { return responseCode; }

	public int getResponseCode2() { return responseCode2; }

	/** EIBRCODE: the response code in its first byte. */
	public byte[] getResponseArray()
	{
		byte[] rcode = new byte[6];
		// Only the low 8 bits survive the cast, e.g. 200 gives -56; the other five bytes stay 0.
		rcode[0] = (byte) responseCode;
		return rcode;
	}

	public String getExceptionText() { return exceptionText; }

	/** Records the function code of the failing command and gives it back for EIBFN. */
	public int setFcn(int fcn)
	{
		this.fcn = fcn;
		return fcn;
	}

	public int getFcn() { return fcn; }

	/** Conditions whose default action is to go on (no abend without a handler). */
	public boolean isIgnoreByDefault()
	{
		// Only NORMAL (0) goes on; every other condition abends unless handled.
		return responseCode == 0;
	}

	/**
	 * The abend code used when the condition has no handler: the code it was raised with, else
	 * AEI and the condition's number.
	 */
	public String getAbendCode()
	{
		if (abendCode != null) return abendCode;
		// The number is written in base 36, e.g. 13 gives AEID and 28 gives AEIS.
		return "AEI" + Integer.toString(responseCode, 36).toUpperCase();
	}

	/** The condition name, the key HANDLE CONDITION registers under. */
	@Override
	public String toString()
	{
		return conditionName(responseCode);
	}
}
