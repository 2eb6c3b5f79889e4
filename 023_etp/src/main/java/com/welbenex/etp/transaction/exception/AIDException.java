package com.welbenex.etp.transaction.exception;

/**
 * Raised at the end of every RECEIVE: carries the attention identifier so that a HANDLE AID
 * handler registered under the key's name (ENTER, CLEAR, PF1..PF24, PA1..PA3) is taken.
 * Without a handler the program goes on.
 */
public class AIDException extends TransactionException
{
	private static final long serialVersionUID = 1L;

	private final char aid;

	public AIDException(char aid)
	{
		// Nothing else is passed to the superclass; the AID travels in this class's own field.
		super(0);
		this.aid = aid;
	}

	public char getAID() { return aid; }

	/**
	 * True lets the program go on when no HANDLE AID matches.
	 */
	@Override
	public boolean isIgnoreByDefault() { return true; }

	/** The key's name for an AID byte (3270 values), ANYKEY for others. */
	public static String aidName(char aid)
	{
		switch (aid) {
		case '\'': return "ENTER";
		case '_': return "CLEAR";
		case '%': return "PA1";
		case '>': return "PA2";
		case ',': return "PA3";
		}
		// A character's position gives the PF number: index 0 is PF1 and index 23 is PF24. The
		// order of this string must not change.
		String keys = "123456789:#@ABCDEFGHI[.<";
		int i = keys.indexOf(aid);
		// A character in neither the switch nor the string gives ANYKEY, so the name is never
		// null.
		return i >= 0 ? "PF" + (i + 1) : "ANYKEY";
	}

	@Override
	public String toString() { return aidName(aid); }
}
