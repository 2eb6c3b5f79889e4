/*
 * Holds a fixed-point decimal number in a BigDecimal and builds it from text, character arrays,
 * and byte fields taken from arrays or Memory. Byte and Memory input is first mapped byte by byte
 * to digit text according to an InternalRep, decoded as ISO-8859-1, and passed to convert(String),
 * which does all the parsing; a place argument then shifts the decimal point. Arithmetic comes in
 * three forms, as add, adding and addingWith show: one returns a new Bignum, one changes this
 * value in place, and one does both. The rounding and truncation methods fit the value to a total
 * digit count and a number of decimal places, and report a size error. Besides the value, the
 * state holds a not-numeric flag and a sign position that only the Memory MVS reader consults.
 */
package com.welbenex.ecs.exec;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;

public final class Bignum implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public final static Bignum ZERO = new Bignum(BigDecimal.ZERO);
	
	/**
	 * The scale carries the decimal places, so 12.30 has scale 2. Because BigDecimal is immutable,
	 * every change replaces this reference.
	 */
	private BigDecimal decimal;

	/**
	 * Set to true only by convert(String), when the text parses only after filtering. Constructors
	 * and make overloads that take a number or a Bignum clear it.
	 */
	private boolean iAmNotNumeric;

	/**
	 * Read only by convert(Memory...) for DisplayMVS. A value of 4 means the first byte is a
	 * separate sign byte, and 5 means the last byte is. When that byte equals 0x60 the value is
	 * negative; any other value means there is no separate sign byte.
	 */
	private byte signPosition;
	
	/**
	 * Selects the byte-to-digit mapping in the two byte-reading convert methods. DisplayA and
	 * DisplayH use the same table.
	 */
	public enum InternalRep {
		DisplayA,
		DisplayH,
		DisplayMVS,
		DisplayP;
	}
	
	public Bignum(String val) {
		convert(val);
	}
	
	public final void make(String val) {
		convert(val);
	}
	
	public Bignum(String text, char decimalPoint) {
		make(text, decimalPoint);
	}
		
	/**
	 * With a comma as the decimal point, "1.234,5" loses its periods to give "1234,5", and the
	 * comma then becomes a point, giving 1234.5.
	 */
	public void make(String text, char decimalPoint) {
		if(decimalPoint != '.'){
			text = text.replace(".", "");
			text = text.replace(decimalPoint, '.');
		}
		convert(text);
	}
	
	public Bignum(char[] val, int length) {
		make(val, length);
	}
	
	public void make(char[] val, int length) {
			String str = new String(val);
			// The text is cut only when the array is longer than length. A shorter array is used
			// whole.
			if (val.length > length)
				str = str.substring(0, length);	
		convert(str);
	}
	
	public Bignum(char[] val, int offset, int length) {
		make(val, offset, length);
	}
	
	public void make(char[] val, int offset, int length) {
			// Copies length characters starting at offset. A range outside val throws
			// ArrayIndexOutOfBoundsException.
			char[] c = new char[length];
		
		for(int i = 0; i < length; i++)
	        c[i] = val[i + offset];
	
	    convert(new String(c));
	}

	public Bignum(byte[] val, int length) {
		make(val, length);
	}

	public void make(byte[] val, int length) {
		// The cut applies to the decoded text, counted in characters, and happens only when the
		// byte array is longer than length.
		String str = Variable.codePageToString(val);
		if (val.length > length)
			str = str.substring(0, length);	
		convert(str);
	}
	
	public Bignum(byte[] val, int offset, int length) {
		make(val, offset, length);
	}
	
	public void make(byte[] val, int offset, int length) {
		convert(val, offset, length, InternalRep.DisplayP);
	}
	
	public Bignum(byte[] val, int offset, int length, int place) {
		convert(val, offset, length, InternalRep.DisplayP);
		// Digits "12345" with place 2 become 123.45.
		if (place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
	}
	
	public Bignum(byte[] val, int offset, int length, int place, int optScale) {
		convert(val, offset, length, InternalRep.DisplayP);
		if (place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
		// This runs only when the value still has no decimal places. It multiplies by ten to the
		// optScale, so 123 with optScale 2 becomes 12300 at scale -2.
		if(optScale > 0&&decimal.scale()==0)
			decimal = decimal.scaleByPowerOfTen(optScale);
	}

	public Bignum(byte[] val, int offset, int length, int place, int optScale, InternalRep rep) {
		convert(val, offset, length, rep);
		if (place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
		if(optScale > 0&&decimal.scale()==0)
			decimal = decimal.scaleByPowerOfTen(optScale);
	}

	public Bignum(Memory val, int offset, int length, int place, int optScale, InternalRep rep) {
		convert(val, offset, length, rep);
		if (place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
		if(optScale > 0&&decimal.scale()==0)
			decimal = decimal.scaleByPowerOfTen(optScale);
	}

	public Bignum(Memory val, int offset, int length, int place, int optScale, InternalRep rep,
			byte signPos) {
		// Must come before convert, because the DisplayMVS branch reads signPosition to find the
		// sign byte.
		this.signPosition = signPos;
		convert(val, offset, length, rep);
		if (place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
		if(optScale > 0&&decimal.scale()==0)
			decimal = decimal.scaleByPowerOfTen(optScale);
	}

	public Bignum(double val) {
		// new BigDecimal(double) keeps the exact binary expansion, so 0.1 is stored with many more
		// digits than 0.1.
		decimal = new BigDecimal(val);
		iAmNotNumeric=false;
	}
	
	public final void make(double val) {
		decimal = new BigDecimal(val);
		iAmNotNumeric=false;
	}

	private Bignum(BigDecimal val) {
		decimal = val;
		iAmNotNumeric=false;
	}
	
	public Bignum(long val) {
		decimal = new BigDecimal(val);
		iAmNotNumeric=false;
	}
	
	public final void make(long val) {
		decimal = new BigDecimal(val);
		iAmNotNumeric=false;
	}

	public Bignum(long val, int place) {
		decimal = new BigDecimal(val);
		
		if(place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
		iAmNotNumeric=false;
	}
	
	public final void make(long val, int place) {
		decimal = new BigDecimal(val);
		
		if(place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
		iAmNotNumeric=false;
	}
	
	public Bignum(long val, int place, int sigDigits) {
		// Digits past sigDigits are dropped toward zero. For example, 12345 with sigDigits 3
		// becomes 12300, which place then shifts.
		MathContext mc = new MathContext(sigDigits, RoundingMode.DOWN);
		decimal = new BigDecimal(val, mc);
				
		if(place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
		iAmNotNumeric=false;
	}
	
	public final void make(long val, int place, int sigDigits) {
		MathContext mc = new MathContext(sigDigits, RoundingMode.DOWN);
		decimal = new BigDecimal(val, mc);
				
		if(place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
		iAmNotNumeric=false;
	}
	
	public static Bignum valueOf(long val, int place) {
		return new Bignum(val, place);
	}
	
	public static Bignum valueOf(long val) {
		return new Bignum(val);
	}

	public Bignum(int val) {
		decimal = new BigDecimal(val);
	}
	
	public final void make(int val) {
		// Unlike make(long), this leaves the not-numeric flag as it was.
		decimal = new BigDecimal(val);
	}

	public Bignum(int val, int place) {
		decimal = new BigDecimal(val);
		
		if(place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
	}
	
	public final void make(int val, int place) {
		decimal = new BigDecimal(val);
		
		if(place != 0)
			decimal = decimal.scaleByPowerOfTen(-place);
	}
	
	public Bignum() {
		decimal = new BigDecimal(0);
	}


	
	//convert a string.
	//Bignum will not parse any formatting characters except a minus or plus sign.
	//A two-character suffix ending in 'B' makes the value negative; one ending in 'R' is dropped.
	//A leading or trailing plus sign and a trailing minus sign are accepted.
	private void convert(String val) {
		// Stays true unless none of the suffix or sign rules matched. For empty text it stays
		// true, the empty string fails to parse, and the fallback sets the value to zero with the
		// flag set.
		boolean altered = true;
		boolean negate = false;
		val = val.trim();
		StringBuffer sb = new StringBuffer(val);
		int lastPosn = sb.length() - 1;
		if(lastPosn >= 0){
			char firstch = sb.charAt(0);
			char lastch = sb.charAt(lastPosn);
			// Only the first matching rule applies, checked in this order. For example, "12CB"
			// becomes "12" and is then negated to -12.
			if(lastch == 'B') {
				negate = true;
				sb.setLength(lastPosn - 1);
			} else
			if(lastch == 'R') {
				sb.setLength(lastPosn - 1);
			} else
			if(firstch == '+') {
				// Replacing the plus with '0' instead of deleting it keeps the length unchanged,
				// so "+12" parses as "012", which is 12.
				sb.setCharAt(0, '0');
			} else
			if(lastch == '+') {
				sb.setLength(lastPosn);
			} else
			if(lastch == '-') {
				sb.setLength(lastPosn);
				negate = true;
			} else
				altered = false;
		}
		
		try	{
			// val takes the stripped text, so the fallback below filters the text without the
			// suffix or sign.
			if(altered)
				val = sb.toString();
			decimal = new BigDecimal(val);
			iAmNotNumeric=false;
		} catch (NumberFormatException e) {
			
			setiAmNotNumeric(true);
			
			//Not numeric: keep only digits, minus signs and periods.
			//A comma becomes the decimal point when the global decimal point is a comma.
			StringBuffer eSb = new StringBuffer();
			// The comma is turned into a point only when Memory.getGlobalDecimal() returns ','.
			// Otherwise commas are dropped, so "1,234.50" becomes 1234.50 with the flag set.
			boolean changeDP = Memory.getGlobalDecimal()==',';
			for(int i = 0; i < val.length(); i++) {
				char ch = val.charAt(i);
				if(ch=='-'||ch=='.'||(ch>='0'&&ch<='9'))
					eSb.append(ch);
				else if(ch==','&&changeDP)
					eSb.append('.');
			}
			try	{
				decimal = new BigDecimal(eSb.toString());
			}catch(NumberFormatException f){
				// Filtered text that still fails, such as "1.2.3" or an empty string, gives zero.
				// The not-numeric flag stays true.
				decimal = BigDecimal.ZERO;
			}		
		}
		// The negation applies to the fallback result as well.
		if(negate)
			decimal = decimal.negate();
	}

	
	//Note: this does not scale
	public void convert(byte[] bytes, int offset, int length, InternalRep rep) {
		// A marked byte anywhere in the field makes the value negative. Because convert(String)
		// may also negate, a marked byte together with a trailing '-' cancel out.
		boolean negate = false;
		byte[] bb = new byte[length];
		byte ch;
		int i;
		switch(rep){
		case DisplayP:
			for(i = 0; i < length; i++){
				ch = bytes[i+offset];
				// Bytes from 0x70 to 0x79 become '0' to '9' and mark the value negative. For
				// example, '1', '2', 0x75 gives "125", which becomes -125.
				if(ch >= 0x70&&ch<= 0x79){
					bb[i] = (byte) (ch - 0x70 + '0');
					negate = true;
				}else{
					bb[i] = ch;
				}
			}
			break;
		case DisplayA:
			for(i = 0; i < length; i++){
				ch = bytes[i+offset];
				// '{' and 'A' to 'I' give the digits '0' to '9'. '}' and 'J' to 'R' give the same
				// digits and mark the value negative, so "12J" becomes -121.
				if(ch == '{'){
					bb[i] = '0';
				}else if(ch >= 'A'&&ch<= 'I'){
					bb[i] = (byte) (ch - 'A' + '1');
				}else if(ch == '}'){
					bb[i] = '0';
					negate = true;
				}else if(ch >= 'J'&&ch<= 'R'){
					bb[i] = (byte) (ch - 'J' + '1');
					negate = true;
				}else{
					bb[i] = ch;
				}
			}
			break;
		case DisplayH:
			// Same table as DisplayA.
			for(i = 0; i < length; i++){
				ch = bytes[i+offset];
				if(ch == '{'){
					bb[i] = '0';
				}else if(ch >= 'A'&&ch<= 'I'){
					bb[i] = (byte) (ch - 'A' + '1');
				}else if(ch == '}'){
					bb[i] = '0';
					negate = true;
				}else if(ch >= 'J'&&ch<= 'R'){
					bb[i] = (byte) (ch - 'J' + '1');
					negate = true;
				}else{
					bb[i] = ch;
				}
			}
			break;
		case DisplayMVS:
			for(i = 0; i < length; i++){
				ch = bytes[i+offset];
				// Java bytes are signed, so these ranges are negative constants. Each range covers
				// ten values that map to '0' to '9', and only the third range marks the value
				// negative. Other bytes are copied as they are.
				if(ch >= -0x10&&ch<= -0x07){
					bb[i] = (byte) (ch - -0x10 + '0');
				}else if(ch >= -0x40&&ch<= -0x37){
					bb[i] = (byte) (ch - -0x40 + '0');
				}else if(ch >= -0x30&&ch<= -0x27){
					bb[i] = (byte) (ch - -0x30 + '0');
					negate = true;
				}else{
					bb[i] = ch;
				}
			}
			break;
		}

		try {
			// ISO-8859-1 turns each byte into one character with the same code, so bytes left
			// unmapped reach convert(String) unchanged.
			convert(new String(bb, "iso-8859-1"));
		} catch (UnsupportedEncodingException e) {
			convert(new String(bb));
		}
		if(negate)
			decimal = decimal.negate();
	}

	/**
	 * Follows the byte-array version but reads through memory.getByte. Its DisplayMVS branch also
	 * honours signPosition and turns unmapped bytes into spaces.
	 */
	public void convert(Memory memory, int offset, int length, InternalRep rep) {
		boolean negate = false;
		byte[] bb = new byte[length];
		byte ch;
		int i;
		switch(rep){
		case DisplayP:
			for(i = 0; i < length; i++){
				ch = memory.getByte(i+offset);
				if(ch >= 0x70&&ch<= 0x79){
					bb[i] = (byte) (ch - 0x70 + '0');
					negate = true;
				}else{
					bb[i] = ch;
				}
			}
			break;
		case DisplayA:
			for(i = 0; i < length; i++){
				ch = memory.getByte(i+offset);
				if(ch == '{'){
					bb[i] = '0';
				}else if(ch >= 'A'&&ch<= 'I'){
					bb[i] = (byte) (ch - 'A' + '1');
				}else if(ch == '}'){
					bb[i] = '0';
					negate = true;
				}else if(ch >= 'J'&&ch<= 'R'){
					bb[i] = (byte) (ch - 'J' + '1');
					negate = true;
				}else{
					bb[i] = ch;
				}
			}
			break;
		case DisplayH:
			for(i = 0; i < length; i++){
				ch = memory.getByte(i+offset);
				if(ch == '{'){
					bb[i] = '0';
				}else if(ch >= 'A'&&ch<= 'I'){
					bb[i] = (byte) (ch - 'A' + '1');
				}else if(ch == '}'){
					bb[i] = '0';
					negate = true;
				}else if(ch >= 'J'&&ch<= 'R'){
					bb[i] = (byte) (ch - 'J' + '1');
					negate = true;
				}else{
					bb[i] = ch;
				}
			}
			break;
		case DisplayMVS:
			i = 0;
			// Skipping index 0 leaves bb[0] as a zero character. String.trim removes every
			// character at or below a space, so that character is dropped during parsing.
			if(signPosition == 4){
				if(0x60 == memory.getByte(i+offset))
					negate = true;
				i++;
			}
			if(signPosition == 5){
				if(0x60 == memory.getByte(offset+length-1))
					negate = true;
				// Shortening length makes the loop skip the sign byte. The last slot of bb stays a
				// zero character, which trim removes.
				length--;
			}
			for(; i < length; i++){
				ch = memory.getByte(i+offset);
				if(ch >= -0x10&&ch<= -0x07){
					bb[i] = (byte) (ch - -0x10 + '0');
				}else if(ch >= -0x40&&ch<= -0x37){
					bb[i] = (byte) (ch - -0x40 + '0');
				}else if(ch >= -0x30&&ch<= -0x27){
					bb[i] = (byte) (ch - -0x30 + '0');
					negate = true;
				}else{
					// A space inside the digits makes the first parse fail. The fallback then
					// drops the space and sets the flag, so '1', an unmapped byte, '2' gives 12
					// with the flag set.
					bb[i] = ' ';
				}
			}
			break;
		}
		try {
			convert(new String(bb, "iso-8859-1"));
		} catch (UnsupportedEncodingException e) {
			convert(new String(bb));
		}
		if(negate)
			decimal = decimal.negate();
	}

	
	public void scaleBy(int pow) {
		// Moves the decimal point right, so 1.23 with pow 2 becomes 123. A negative pow moves it
		// left.
		decimal = decimal.movePointRight(pow);
		
		
	}
	
	
	public void scaleUp(int places) {
		decimal = decimal.movePointRight(places);
		
		
	}
	
	public Bignum add(Bignum val) {
		// Neither operand changes.
		return new Bignum(decimal.add(val.decimal));
	}
	
	public Bignum add(long longVal) {
		return new Bignum(decimal.add(new BigDecimal(longVal)));
	}
	
	public void adding(Bignum val) {
		decimal = decimal.add(val.decimal);
		
	}

	public void adding(long value) {
		decimal = decimal.add(new BigDecimal(value));
		
	}

	public final Bignum addingWith(Bignum val) {
		// The returned Bignum wraps the same immutable BigDecimal, so later changes to this object
		// do not reach it.
		decimal = decimal.add(val.decimal);
		return new Bignum(decimal);
	}

	public final Bignum addingWith(long value) {
		decimal = decimal.add(new BigDecimal(value));
		return new Bignum(decimal);
	}

	public Bignum subtract(Bignum val) {
		return new Bignum(decimal.subtract(val.decimal));
		
	}
	
	public void subtracting(Bignum val) {
		decimal = decimal.subtract(val.decimal);
		
	}

	public final Bignum subtractingWith(Bignum val) {
		decimal = decimal.subtract(val.decimal);
		return new Bignum(decimal);
	}

	public Bignum multiply(Bignum val) {
		return new Bignum(decimal.multiply(val.decimal));
	}
		
	public Bignum multiply(long longVal) {
		return new Bignum(decimal.multiply(new BigDecimal(longVal)));
	}

	public void multiplying(Bignum val) {
		decimal = decimal.multiply(val.decimal);
		
	}
		
	public void multiplying(long value) {
		decimal = decimal.multiply(new BigDecimal(value));
		
	}

	public Bignum multiplyingWith(Bignum val) {
		decimal = decimal.multiply(val.decimal);
		return new Bignum(decimal);
	}
		
	public final Bignum multiplyingWith(long value) {
		decimal = decimal.multiply(new BigDecimal(value));
		return new Bignum(decimal);
	}
			
	public Bignum divide(Bignum val) {
		
		//precision is the sum of both operands' precisions, at least 18 digits
		int totalPrecision = decimal.precision() + val.decimal.precision();
		if(totalPrecision < 18)
			totalPrecision = 18;
		
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		
		return new Bignum(decimal.divide(val.decimal, mc));
		
	}


	public Bignum remainder(Bignum val) {

		//precision is the sum of both operands' precisions, at least 18 digits
		int totalPrecision = decimal.precision() + val.decimal.precision();
		if(totalPrecision < 18)
			totalPrecision = 18;
		
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		return new Bignum(decimal.remainder(val.decimal, mc));
		
	}

	//return as [quotient, remainder]
	public Bignum[] integerDivide(Bignum val) {
		
		Bignum[] result = new Bignum[2];
		// longValue drops the fractions first, so 7.9 and 2 give 3 and 1, and -7 and 2 give -3 and
		// -1. A divisor below one in magnitude becomes 0 and throws ArithmeticException.
		result[0] = new Bignum(this.longValue() / val.longValue());
		result[1] = new Bignum(this.longValue() % val.longValue());
		return result;
		
	}

	
	
	public void dividing(Bignum val) {
		
		//precision is the sum of both operands' precisions, at least 18 digits
		int totalPrecision = decimal.precision() + val.decimal.precision();
		if(totalPrecision < 18)
			totalPrecision = 18;
		
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		// Uses the same precision rule as divide but replaces this value.
		decimal = decimal.divide(val.decimal, mc);
	
	}
	

	public Bignum dividingWith(Bignum val) {
		
		//precision is the sum of both operands' precisions, at least 18 digits
		int totalPrecision = decimal.precision() + val.decimal.precision();
		if(totalPrecision < 18)
			totalPrecision = 18;
		
		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		// Changes this value and also returns a new Bignum over the quotient.
		decimal = decimal.divide(val.decimal, mc);
		return new Bignum(decimal);
	
	}
	

	
	public final void remaindering(Bignum val) {
		
		//precision is the sum of both operands' precisions, at least 18 digits
		int totalPrecision = decimal.precision() + val.decimal.precision();
		if(totalPrecision < 18)
			totalPrecision = 18;

		MathContext mc = new MathContext(totalPrecision, RoundingMode.HALF_UP);
		// Uses the same precision rule as remainder and replaces this value.
		decimal = decimal.remainder(val.decimal, mc);
	
	}

	
	public final int compareTo(Bignum val) {
		// Scale is ignored, so 1.0 and 1.00 compare as equal.
		return decimal.compareTo(val.decimal);
	}
	
	
	
	public Bignum movePointLeft(int n) { 
		return new Bignum(decimal.movePointLeft(n));
	}
	
	public void movingPointLeft(int n) {
			decimal = decimal.movePointLeft(n);
	}
	
	public Bignum movePointRight(int n) {
		return new Bignum(decimal.movePointRight(n));
	}
	
	public final void movingPointRight(int n) {
		decimal = decimal.movePointRight(n);
	}
	
	public final void movingPoint(int n, int place) {
		// A positive place moves the point left by n; zero or a negative place moves it right by
		// n.
		if(place > 0)
			movingPointLeft(n);
		else
			movingPointRight(n);
	}

	
	public Bignum abs() {
		return new Bignum(decimal.abs());
	}

	public Bignum negate() {
		return new Bignum(decimal.negate());
	}

	public void negating() {
		decimal = decimal.negate();
	
	}

	public Bignum negatingWith() {
		decimal = decimal.negate();
		return new Bignum(decimal);
	}

	public int signum() {
		return decimal.signum();
	}
	
	public void makeUnsigned() {
		if(decimal.signum() < 0)
			decimal = decimal.negate();
	}

	public boolean makeUnsignedCheck() {
		// Returns true only when a negative value was flipped. Zero and positive values return
		// false and are left unchanged.
		if(decimal.signum() < 0) {
			decimal = decimal.negate();
			return true;
		}
		return false;
	}
	
	public final boolean isNegative() {
		return(decimal.signum() < 0);
	}
	
	public final boolean isPositive() {
		return(decimal.signum() > 0);
	}

	public final boolean isZero() {
		return(decimal.signum() == 0);
	}

	public boolean equals(Object other) {	
		
		if(!(other instanceof Bignum))
			return false;
		Bignum bignumParam = (Bignum) other;
		// Uses compareTo, so 2.0 equals 2.00.
		return(decimal.compareTo(bignumParam.decimal) == 0);
		
	}

	public final Bignum min(Bignum val) {
		// On a tie the argument is returned, and the same holds for max.
		return (decimal.compareTo(val.decimal) < 0 ? this : val);
	}

	public final Bignum max(Bignum val) {
		return (decimal.compareTo(val.decimal) > 0 ? this : val);
	}
	
	
	public final int hashCode() {
		return decimal.hashCode();
	}
	
	public String toDebugString() {
		return "(decimal=" + decimal.toString() + ")";
	}

	public String toString() {
		// Never uses an exponent, so 1.2E+3 prints as "1200" and 1.20 keeps its trailing zero.
		return decimal.toPlainString();
	}
	
	public final String toNumericString() {
		return decimal.toPlainString();
	}
	
	public final String toEngineeringString() {
		// May use an exponent, always a multiple of three.
		return decimal.toEngineeringString();
	}

	
	public byte byteValue() {
		return(decimal.byteValue());
	}
	
	public short shortValue() {
		return(decimal.shortValue());
	}
	
	public int intValue() {
		return(decimal.intValue());
	}
	
	public long longValue() {
		return(decimal.longValue());
	}
	
	public BigDecimal decimalValue() {
		return(decimal);
	}
	
	public BigInteger bigIntegerValue() {
		return(decimal.toBigInteger());
	}
	
	public long getLong() {
		// Returns the unscaled digits and ignores the decimal point, so 12.34 gives 1234.
		return (decimal.unscaledValue().longValue());
	}
	
	public boolean fitsInLong() {
		// Eighteen digits always fit in a long, whose largest value has nineteen digits.
		return(decimal.precision()<19);
	}
	
	public long getLong(int varPlaceAndScale) {
		BigDecimal tmp;
		// When the scale already matches, the unscaled digits are the answer. Otherwise the value
		// is shifted and the fraction dropped toward zero, so 12.345 with 2 gives 1234 and -1.239
		// with 2 gives -123.
		if(varPlaceAndScale == decimal.scale()) {
			tmp = decimal;
		} else {
			tmp = decimal.scaleByPowerOfTen(varPlaceAndScale).setScale(0, RoundingMode.DOWN);
		}
		return (tmp.unscaledValue().longValue());
	}
	
	public long getLong(int varPlace, int varScale) {
		// Adds the place and scale counts and then follows the same steps as getLong(int).
		int varPlaceAndScale = varPlace + varScale;
		BigDecimal tmp;
		if(varPlaceAndScale == decimal.scale()) {
			tmp = decimal;
		} else {
			tmp = decimal.scaleByPowerOfTen(varPlaceAndScale).setScale(0, RoundingMode.DOWN);
		}
		return (tmp.unscaledValue().longValue());
	}

	public void setLong(long param) {
		make(param);
	}
	
	public float floatValue() {
		return(decimal.floatValue());
	}
	
	public double doubleValue() {
		return(decimal.doubleValue());
	}
	
	public float toFloat() {
		return(decimal.floatValue());
	}
	
	public double toDouble() {
		return(decimal.doubleValue());
	}
	
	
	public final long toLongAtPlace(int desiredPlace) {
		// 12.345 at place 2 becomes 1234.5, and longValue drops the fraction to give 1234.
		return(decimal.scaleByPowerOfTen(desiredPlace).longValue());
	}
	
	public Bignum pow(int n) {
		// The result is rounded to 16 significant digits with HALF_EVEN.
		return new Bignum(decimal.pow(n, MathContext.DECIMAL64));
	}

	
	public Bignum pow(Bignum n) {
		// Computed in double and stored without rounding, so the result carries the full binary
		// expansion of the double.
		return new Bignum(Math.pow(decimal.doubleValue(),n.decimal.doubleValue()));
	}

	
	public void powing(Bignum n) {
	  	MathContext mc = MathContext.DECIMAL64;
	  	// Rounds the double result to 16 digits, as pow(int) does, so 12 squared gives 144.
	  	decimal = new BigDecimal(Math.pow(decimal.doubleValue(),n.decimal.doubleValue()), mc);
	}

	
	public final Bignum pow(double d) {
		return new Bignum(Math.pow(decimal.doubleValue(),d));
	}

	
	public final Bignum powingWith(Bignum n) {		
	  	// Unlike powing this does not round, and it returns this object itself rather than a new
	  	// Bignum.
	  	decimal = new BigDecimal(Math.pow(decimal.doubleValue(),n.decimal.doubleValue()));

		return this;
	}

	//copy constructor
	public Bignum(Bignum val) {
		// Sharing the immutable BigDecimal is enough to copy the value. The not-numeric flag is
		// cleared, not copied.
		decimal = val.decimal;
		iAmNotNumeric=false;
	}
	
	public void make(Bignum val) {
		decimal = val.decimal;
		iAmNotNumeric=false;
	}	

	public int getScale() {
		return decimal.scale();
	}
	
	//number of significant digits
	public int getSigDigits() {
		return decimal.precision();
	}
	
	public boolean roundPreserve(int totalDigits, int decimalPlaces) {
		
		// A nonpositive digit count reports a size error and leaves the value unchanged.
		if(totalDigits <= 0)
			return true;
		
		MathContext mc = new MathContext(totalDigits, RoundingMode.HALF_UP);
		
		// With 5 total digits and 2 places, 123.456 becomes 123.46 and is stored. With 4 total
		// digits the precision of 5 is too large, so true is returned and the value stays as it
		// was.
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.HALF_UP);
	
		boolean sizeError = tmp.precision() > totalDigits;
		
		// round up or down to size of PIC
		if(!sizeError) {
			decimal = tmp.round(mc);
		}
		
		return sizeError;

	}

	public boolean truncatePreserve(int totalDigits, int decimalPlaces) {
		
		if(totalDigits <= 0)
			return true;
		
		// With 5 total digits and 2 places, 123.459 becomes 123.45. Precision counts significant
		// digits, so 0.05 counts as one digit.
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.DOWN);
	
		boolean sizeError = tmp.precision() > totalDigits;	
			
		// truncate to size of PIC
		if(!sizeError) {
			MathContext mc = new MathContext(totalDigits, RoundingMode.DOWN);
			decimal = tmp.round(mc);
		}
	
		return sizeError;

	}


	/**
	 * Performs the same steps as truncatePreserve and returns the same result.
	 */
	public boolean truncatePreserveOnFalse(int totalDigits, int decimalPlaces) {
		
		if(totalDigits <= 0)
			return true;
		
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.DOWN);
	
		boolean sizeError = tmp.precision() > totalDigits;	
			
		// truncate to size of PIC
		if(!sizeError) {
			MathContext mc = new MathContext(totalDigits, RoundingMode.DOWN);
			decimal = tmp.round(mc);
		}
	
		return sizeError;

	}

	
	public boolean round(int totalDigits, int decimalPlaces) {
		
		// Unlike the preserve variants, a nonpositive digit count sets the value to zero as well
		// as reporting an error.
		if(totalDigits <= 0) {
			decimal = BigDecimal.ZERO;
			return true;
		}
		
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.HALF_UP);
		
		boolean sizeError = tmp.precision() > totalDigits;
		
		MathContext mc = new MathContext(totalDigits, RoundingMode.HALF_UP);
		
		// The rounding to totalDigits happens before the cut, so the digits kept come from this
		// rounded value.
		tmp = tmp.round(mc);
		
		// cut off the high-order digits if size error
		if(sizeError) {

			String str;
			boolean negate;
			if(tmp.signum() < 0) {
				str = tmp.negate().toPlainString();
				negate = true;
			} else {
				str =  tmp.toPlainString();
				negate = false;
			}
			
			// On a size error, the absolute value's plain text keeps only its last totalDigits
			// minus decimalPlaces integer digits. The sign is restored afterward.
			int dp = str.indexOf('.');
			if(dp == -1)
				dp = str.length();
			
			int intlen = totalDigits - decimalPlaces;
			if(intlen < dp) {
				str = str.substring(dp - intlen);
				tmp = new BigDecimal(str, mc).setScale(decimalPlaces, RoundingMode.DOWN);
				if(negate)
					tmp = tmp.negate();			
			}
		}
		decimal = tmp;
	
		return sizeError;
	}

	public boolean truncate(int totalDigits, int decimalPlaces) {
		
		if(totalDigits <= 0) {
			decimal = BigDecimal.ZERO;
			return true;
		}
		
		// With 5 total digits and 2 places, 12345.678 becomes 12345.67, whose precision of 7 is a
		// size error. The cut below keeps "345.67".
		BigDecimal tmp = decimal.setScale(decimalPlaces, RoundingMode.DOWN);
		
		boolean sizeError = tmp.precision() > totalDigits;
		
		// cut off the high-order digits if size error
		if(sizeError) {

			String str;
			boolean negate;
			if(tmp.signum() < 0) {
				str = tmp.negate().toPlainString();
				negate = true;
			} else {
				str =  tmp.toPlainString();
				negate = false;
			}
			
			int dp = str.indexOf('.');
			if(dp == -1)
				dp = str.length();
			
			int intlen = totalDigits - decimalPlaces;
			// When there are already few enough integer digits, nothing is cut, but true is still
			// returned.
			if(intlen < dp) {
				str = str.substring(dp - intlen);
				MathContext mc = new MathContext(totalDigits, RoundingMode.DOWN);
				tmp = new BigDecimal(str, mc).setScale(decimalPlaces, RoundingMode.DOWN);
				if(negate)
					tmp = tmp.negate();			
			}
		}
		
		decimal = tmp;
	
		return sizeError;
	}

	public void truncateBinary(int itemSize, boolean signed) {
		// this assumes decimal point is aligned correctly before this is called
		// silently truncate off the high end if the value gets too big
		long longVal = decimal.unscaledValue().longValue();
		if(signed) {
			switch(itemSize) {
			case 1:
				// For one signed byte, 200 has bit 0x80 set and is sign-extended to -56, while 100
				// is masked to 100. A 2.00 value therefore becomes -0.56.
				if((longVal & 0x80) == 0x80)
					longVal = longVal | 0xFFFFFFFFFFFFFF80l;
				else
					longVal = longVal & 0x7Fl;
				break;
			case 2:
				if((longVal & 0x8000) == 0x8000)
					longVal = longVal | 0xFFFFFFFFFFFF8000l;
				else
					longVal = longVal & 0x7FFFl;
				break;
			case 3:
				if((longVal & 0x800000) == 0x800000)
					longVal = longVal | 0xFFFFFFFFFF800000l;
				else
					longVal = longVal & 0x7FFFFFl;
				break;
			case 4:
				if((longVal & 0x80000000l) == 0x80000000l)
					longVal = longVal | 0xFFFFFFFF80000000l;
				else
					longVal = longVal & 0x7FFFFFFFl;
				break;
			case 5:
				if((longVal & 0x8000000000l) == 0x8000000000l)
					longVal = longVal | 0xFFFFFF8000000000l;
				else
					longVal = longVal & 0x7FFFFFFFFFl;
				break;
			case 6:
				if((longVal & 0x800000000000l) == 0x800000000000l)
					longVal = longVal | 0xFFFF800000000000l;
				else
					longVal = longVal & 0x7FFFFFFFFFFFl;
				break;
			case 7:
				if((longVal & 0x80000000000000l) == 0x80000000000000l)
					longVal = longVal | 0xFF80000000000000l;
				else
					longVal = longVal & 0x7FFFFFFFFFFFFFl;
				break;
			}
		} else {
			// The sign is dropped before masking, so 300 with one byte becomes 44.
			longVal = Math.abs(longVal);
			// Sizes outside 1 to 7 leave the digits unchanged in both branches.
			switch(itemSize) {
			case 1:
				longVal = longVal & 0xFFl;
				break;
			case 2:
				longVal = longVal & 0xFFFFl;
				break;
			case 3:
				longVal = longVal & 0xFFFFFFl;
				break;
			case 4:
				longVal = longVal & 0xFFFFFFFFl;
				break;
			case 5:
				longVal = longVal & 0xFFFFFFFFFFl;
				break;
			case 6:
				longVal = longVal & 0xFFFFFFFFFFFFl;
				break;
			case 7:
				longVal = longVal & 0xFFFFFFFFFFFFFFl;
				break;
			}
		}
		
		int scale = decimal.scale();
		// Rebuilding with the old scale puts the decimal point back where it was.
		decimal = new BigDecimal(longVal).scaleByPowerOfTen(-scale);
	}

	public void floor() {
		// -1.5 becomes -2 here and -1 in ceil.
		decimal = decimal.setScale(0, RoundingMode.FLOOR);	
	}

	public void ceil() {
		decimal = decimal.setScale(0, RoundingMode.CEILING);		
	}

	public boolean isiAmNotNumeric() {
		return iAmNotNumeric;
	}

	public void setiAmNotNumeric(boolean iAmNotNumeric) {
		this.iAmNotNumeric = iAmNotNumeric;
	}
	
}
