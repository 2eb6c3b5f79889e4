package com.welbenex.etp.transaction.link;

/**
 * Encodes communication areas for passing in a URL.
 */
public class EncodingManager
{
	/** Letters, digits and -_.* stay, a space becomes +, any other byte %XX. */
	public static String toURLEncodedString(byte[] bytes)
	{
		// This is only the minimum capacity, since each escaped byte takes three chars. bytes must
		// not be null.
		StringBuilder sb = new StringBuilder(bytes.length);
		for (byte b : bytes) {
			// The mask maps negative bytes to 0x80-0xFF, so c >> 4 stays within 0-15. For example,
			// byte -1 gives "%FF" and '/' gives "%2F".
			char c = (char) (b & 0xff);
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.*".indexOf(c) >= 0)
				sb.append(c);
			else if (c == ' ')
				sb.append('+');
			else
				sb.append('%').append(Character.toUpperCase(Character.forDigit(c >> 4, 16)))
				  .append(Character.toUpperCase(Character.forDigit(c & 0xf, 16)));
		}
		return sb.toString();
	}
}
