/*
 * Splits the text of one variable into successive receiving variables at delimiter matches,
 * tracking a scan position, a count of receivers filled and an overflow flag. A caller builds an
 * instance with unstring, marks delimiters with delimited or delimitedAll, calls into once per
 * receiver, then calls end to write back pointer and tally and learn whether overflow occurred.
 * The marks live in delimitedVersion, parallel to value: 0 is plain text, '+' a delimiter start,
 * '=' the rest of a delimiter, '_' a repeated delimiter. Both into overloads share one static
 * scratch buffer, used only under a lock on the class.
 */
package com.welbenex.ecs.exec;

import java.nio.charset.StandardCharsets;

public class Unstring
{
	/**
	 * High performing helper function to take a stringed variable and unstring
	 * into words.
	 */

	private Variable pointerVariable;
	private Numeric tallyNumeric;
	public  char[] delimitedVersion;
	private static char[] tempUnstringChar = null;
	/**
	 * pointer is the 0-based scan position, or -1 when the start was below 1; tally counts into
	 * calls that actually ran.
	 */
	public int pointer, tally = 0;
	public String value;
	public boolean overflow, delimiterFound;
	public int delimitedSize;
	private boolean international;

	public static Unstring unstring(Variable stringVariable,
			Variable pointerVariable, Numeric tallyNumeric)
	{
		Unstring result = new Unstring();
		result.pointerVariable = pointerVariable;
		result.tallyNumeric = tallyNumeric;
		// The supplied pointer is 1-based, so 1 becomes index 0; with no pointer variable scanning
		// starts at 0.
		int pointer =  pointerVariable != null ? pointerVariable.toInt()-1 : 0;
		
		boolean international = stringVariable.isInternational();
		int delimitedSize = stringVariable.itemSize;
		result.value = stringVariable.toString();
		
		result.delimitedSize   = delimitedSize;
		result.delimitedVersion = 
				new char[delimitedSize];
		// International text doubles the position here, and end halves it back before storing it.
		if(international)
			pointer *= 2;
		// Pinning a negative start to -1 makes every into return at once; a start at or past the
		// end also blocks into and flags overflow now.
		if (pointer < 0)
		{
			pointer = -1;
		}
		else
		{
			if(pointer >= delimitedSize)
				result.overflow = true;
		}
		result.pointer = pointer;
		result.international = international;
		return result;
	}
	
	public Unstring delimited(byte[] delimitedBy)
	{
		String delim = new String(delimitedBy, StandardCharsets.UTF_8);
		return delimited(delim);
	}

	public Unstring delimited(String delimitedBy)
	{
		int i = -1;
		int k, lengthDelim = delimitedBy.length();
			while(true)
			 {
				// Searching from one past the previous match start marks every occurrence, e.g.
				// "ab" in "xabyab" marks indexes 1-2 and 4-5 as '+','='.
				i = this.value.indexOf(delimitedBy, i+1);
				if(i >= 0)
				{
					k = i;
					delimitedVersion[k++] = '+';
					for(int j=1;j<lengthDelim;j++)
						delimitedVersion[k++] = '=';
					continue;
				}
				return this;
			 }

	}

	public Unstring delimitedAll(String delimitedBy)
	{
		int i = -1, j = 0;
		// k is the position just after the previous delimiter
		int k = -1, lengthDelim = delimitedBy.length();
		while(true)
		 {
			i = this.value.indexOf(delimitedBy, i+1);
			if(i >= 0)
			{
				// A match starting right where the previous one ended is marked '_' throughout,
				// e.g. "," in "a,,b" gives '+' at 1 and '_' at 2, so into skips both as one
				// delimiter.
				if(i == k)
				{	// adjacent delims
					for(j=0;j<lengthDelim;j++)
						delimitedVersion[k++]='_'; // mark repeated delimiter
				 	continue;
				}
				k = i;
				delimitedVersion[k++]='+'; // mark delimiter start
				for(j=1;j<lengthDelim;j++)
					delimitedVersion[k++]='='; // mark rest of delimiter
				continue;
			}
			return this;
		 }

	}
	

	public Unstring into(Variable targetVariable,
			Variable delimiterVariable,
			Numeric tallyIn)
	{

		int i = this.pointer;
		if (i < 0 || i >= this.delimitedSize)
//				too many into statements, 
//				if pointer is > length then don't execute any
			return this;
		this.tally += 1;
		int k = 0, l = 0;
		int itemSize = targetVariable.itemSize;
		// Sign position 0x04 makes copying start at buffer slot 1, and 0x05 leaves one less
		// character of room.
		byte sign = targetVariable.signPosition;
		if (sign == 0x04)
			k++;
		if (sign == 0x05)
			itemSize--;

		// The copy is capped at the smaller of the receiver's room and the source length.
		int lenUnstringVar = itemSize > delimitedSize ? delimitedSize : itemSize;

		int lenTemp = lenUnstringVar > delimitedSize ? lenUnstringVar : delimitedSize;
		// Make sure we have big(temp enough)
		// The buffer is static and shared by all instances. Access is guarded by locking the class.
		synchronized (Unstring.class)
		{
			if(tempUnstringChar==null || tempUnstringChar.length < lenTemp)
				tempUnstringChar = new char[lenTemp];
			int resultingChars = 0,javaChars = 0;
			// Copies unmarked characters until the receiver is full or a delimiter mark is
			// reached.
			while (k < lenUnstringVar && i < delimitedSize
					&& delimitedVersion[i] == 0)
			{
				tempUnstringChar[k++] = value.charAt(i++);
				javaChars++;
			}
			// safei keeps where copying stopped, and ri where the uncopied tail of the field
			// begins.
			int safei = i,ri=i;
			// skip to the next delimiter, counting the characters passed
			while (i < delimitedSize && delimitedVersion[i] != '+')
			{
				i++;
				resultingChars++;
			}

			// Numeric and right-justified targets keep the rightmost
			// characters of the field before the delimiter.
			if(targetVariable.isTypeNumeric() || targetVariable.isJustRight())
			{
				// Keeps the last k characters of the field: "12345" into a 3-wide receiver copies
				// "123", resultingChars is 2, slot 0 takes '3' and slots 1-2 take '4','5' from
				// value, giving "345".
				for(l=0;l<k-resultingChars;l++)
					tempUnstringChar[l] = tempUnstringChar[l+resultingChars];
				while(l<k)
				{
					tempUnstringChar[l] = value.charAt(ri++);
					l++;
				}
			}
			if (k != 0)
				targetVariable.move(tempUnstringChar, k);
			
			// With no later delimiter the pointer returns to where copying stopped, so end sees
			// the leftover text and reports overflow.
			if (i >= delimitedSize)
				i = safei;					// oops no delimiterrr
			if (i < delimitedSize
					&& delimitedVersion[i] == '+')
			{
				this.delimiterFound = true;
				if (delimiterVariable != null)
				{
					l = 0;
					do
					{
						// The '+' and '=' characters rebuild the matched delimiter text; trailing
						// '_' repeats are skipped, not copied.
						tempUnstringChar[l++] = value.charAt(i++);
					} while (i < delimitedSize
							&& delimitedVersion[i] == '=');
					while (i < delimitedSize
							&& delimitedVersion[i] == '_')
						i++;
					delimiterVariable.move(tempUnstringChar, l);
				}
				else
				{
					do
					{
						i++;
					} while (i < delimitedSize
							&& this.delimitedVersion[i] == '=');
					while (i < delimitedSize
							&& this.delimitedVersion[i] == '_')
						i++;
				}
			}
			else
			{
				this.delimiterFound = false;
				if (delimiterVariable != null)
				{
					// With no delimiter found the delimiter receiver is cleared.
					delimiterVariable.move("");
				}
			}
			this.pointer = i;
			if(tallyIn != null)
				tallyIn.move(javaChars+resultingChars);
		}
		return this;
		
	}

	/**
	 * Same scan as the three-argument into, without a delimiter receiver or a character count.
	 */
	public Unstring into(Variable targetVariable)
	{

		int i = this.pointer;
		if (i < 0 || i >= this.delimitedSize)
//				too many into statements, 
//				if pointer is > length then don't execute any
			return this;
		this.tally += 1;
		int k = 0, l = 0;
		int itemSize = targetVariable.itemSize;
		byte sign = targetVariable.signPosition;
		if (sign == 0x04)
			k++;
		if (sign == 0x05)
			itemSize--;

		int lenUnstringVar = itemSize > delimitedSize ? delimitedSize : itemSize;

		int lenTemp = lenUnstringVar > delimitedSize ? lenUnstringVar : delimitedSize;
		// Make sure we have big(temp enough)
		synchronized (Unstring.class)
		{
			if(tempUnstringChar==null || tempUnstringChar.length < lenTemp)
				tempUnstringChar = new char[lenTemp];
			int resultingChars = 0;
			while (k < lenUnstringVar && i < delimitedSize
					&& delimitedVersion[i] == 0)
				tempUnstringChar[k++] = value.charAt(i++);
			int safei = i,ri=i;
			// skip to the next delimiter, counting the characters passed
			while (i < delimitedSize && delimitedVersion[i] != '+')
			{
				i++;
				resultingChars++;
			}

			// Numeric and right-justified targets keep the rightmost
			// characters of the field before the delimiter.
			if(targetVariable.isTypeNumeric() || targetVariable.isJustRight())
			{
				for(l=0;l<k-resultingChars;l++)
					tempUnstringChar[l] = tempUnstringChar[l+resultingChars];
				while(l<k)
				{
					tempUnstringChar[l] = value.charAt(ri++);
					l++;
				}
			}
			if (k != 0)
				targetVariable.move(tempUnstringChar, k);
			
			if (i >= delimitedSize)
				i = safei;					// oops no delimiterrr
			if (i < delimitedSize
					&& delimitedVersion[i] == '+')
			{
				this.delimiterFound = true;
				do
				{
					i++;
				} while (i < delimitedSize
						&& delimitedVersion[i] == '=');
				while (i < delimitedSize
						&& delimitedVersion[i] == '_')
					i++;
			}
			else
			{
				this.delimiterFound = false;
			}
		}
		this.pointer = i;
		return this;
		
	}
	
	public boolean end()
	{
		if (this.delimiterFound == false)
		{
			// If the last into ended without a delimiter, any unmarked text still ahead is
			// overflow.
			while (this.pointer >= 0 && this.pointer < delimitedSize
					&& delimitedVersion[this.pointer] == 0)
			{
				overflow = true;
				pointer++;
			}
			if (this.pointer != delimitedSize)
				overflow = true;
		}
		// A pointer short of the end means source text was left unread, which is overflow.
		if(this.pointer>delimitedSize)
			this.pointer = delimitedSize;
		else if(this.pointer<delimitedSize)
			this.overflow = true;
		if(international)
			pointer/=2;
		if(tallyNumeric != null)
			tallyNumeric.add(tally);
		// Converts back to the 1-based form the pointer variable started with.
		if(pointerVariable !=null)
			pointerVariable.move(pointer+1);
		return overflow;
	}
}
