/*
 * Orders two values of different runtime kinds and returns a negative, zero or positive int. For
 * most pairs of types, one worker overload converts the right operand and compares. The overload
 * with the arguments reversed calls that worker with them swapped and negates its result. Booleans
 * compare by truth, with false first; BitN and String operands are read as big-endian byte
 * strings; numeric workers convert the right operand to the left operand's type. Pairs involving
 * Group compare through the other side's string form. The class keeps no state, and main prints
 * sample results.
 */
package com.welbenex.epli.runtime;

import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Runtime helpers comparing values of mixed types; each method returns a negative, zero or positive result.
 */
public class EPLIComparison
{


  /**
   * False orders before true, and equal values fall through to 0. The == tests unbox both
   * arguments, so a null argument throws NullPointerException.
   */
  public static int compareTo(Boolean lhs, Boolean rhs)
  {
    if (lhs == false && rhs == true) {
      return -1;
    }
    if (lhs == true && rhs == false) {
      return 1;
    }
    else
      return 0;
  }
  
  /**
   * A BitN counts as true when any bit is set, because nextSetBit(0) is negative only when none
   * is. The result then follows the false-before-true rule of the Boolean pair.
   */
  public static int compareTo(BitN  lhs, Boolean rhs)
  {
    if (lhs.nextSetBit(0) < 0 && rhs == true)
      return -1;
    
    if (lhs.nextSetBit(0) >= 0 && rhs == false)
      return 1;
    
    return 0;
  }
  
  public static int compareTo(String  lhs, Boolean rhs)
  {
    // An empty string, or one whose first char is NUL, counts as false; any other string counts as
    // true, whatever follows. Example: "" against true gives -1, and "0" against false gives +1
    // because the char '0' is not NUL.
    if (lhs.isEmpty() || lhs.charAt(0) == 0) {
      if (rhs)
        return -1;       
    }
    else {
      if (!rhs)
        return 1;
    }
    
    return 0;
  }
  
  /**
   * Zero counts as false and any other value, negative ones included, as true. So (byte)-3 against
   * false gives +1, and 0 against false gives 0. The numeric overloads below repeat this test,
   * each with its own zero.
   */
  public static int compareTo(Byte  lhs, Boolean rhs)
  {
    if (lhs == 0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  public static int compareTo(Short  lhs, Boolean rhs)
  {
    if (lhs == 0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  public static int compareTo(Integer  lhs, Boolean rhs)
  {
    if (lhs == 0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  public static int compareTo(Long  lhs, Boolean rhs)
  {
    if (lhs == 0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  /**
   * A BigInteger is zero when compareTo against BigInteger.ZERO reports equality.
   */
  public static int compareTo(BigInteger  lhs, Boolean rhs)
  {
    if (lhs.compareTo(BigInteger.ZERO) == 0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  /**
   * Zero here is whatever FixedBin.compareTo reports equal to FixedBin.ZERO.
   */
  public static int compareTo(FixedBin  lhs, Boolean rhs)
  {
    if (lhs.compareTo(FixedBin.ZERO) == 0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  /**
   * BigDecimal.compareTo ignores scale, so 0.00 counts as zero just as 0 does, where equals would
   * tell them apart.
   */
  public static int compareTo(BigDecimal  lhs, Boolean rhs)
  {
    if (lhs.compareTo(BigDecimal.ZERO) == 0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  public static int compareTo(Float  lhs, Boolean rhs)
  {
    // The == test unboxes to float and widens to double. -0.0f equals 0.0, so it counts as false,
    // while NaN is unequal to zero and counts as true.
    if (lhs == 0.0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  public static int compareTo(Double  lhs, Boolean rhs)
  {
    if (lhs == 0.0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  /**
   * Zero is whatever Picture.compareTo reports equal to Picture.ZERO.
   */
  public static int compareTo(Picture  lhs, Boolean rhs)
  {
    if (lhs.compareTo(Picture.ZERO) == 0) {
      if (rhs == true)
        return -1;       
    }
    else {
      if (rhs == false)
        return 1;
    }
    
    return 0;
  }
  
  /**
   * Swaps the operands and negates the worker's result, so compareTo(true, bits) has the opposite
   * sign of compareTo(bits, true). Most reversed overloads in this class follow this pattern.
   */
  public static int compareTo(Boolean lhs, BitN rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, String rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, Byte rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, Short rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, Integer rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, Long rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, BigInteger rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, FixedBin rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, BigDecimal rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Boolean lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, BitN rhs)
  {
    // delegate to BitN.compareTo(#)
    return lhs.compareTo(rhs);
  }
  
  /**
   * The string is encoded with getBytes(), which uses the platform default charset, and the BitN
   * with toByteArray(). The shared prefix decides first, compared as unsigned bytes; only then do
   * the leftover bytes of the longer array count.
   */
  public static int compareTo(String lhs, BitN rhs)
  {
    // bytes past the shorter array must be zero to compare equal
    // compare unsigned byte by unsigned byte
    byte [] rBytes = rhs.toByteArray();
    byte [] sBytes = lhs.getBytes();

    int len ;
    
    // len is the shorter of the two lengths, so the prefix loop never indexes past either array.
    if (rBytes.length < sBytes.length) {
      len = rBytes.length;
    }
    else {
      len = sBytes.length;
    }
    
    // Masking with 0xff reads each byte as 0..255, so 0x80 sorts above 0x7f instead of below it as
    // a signed byte would.
    for (int i = 0; i < len; i++) {
      if ((sBytes[i]&0xff) < (rBytes[i]&0xff))
        return -1;
      else if ((sBytes[i]&0xff) > (rBytes[i]&0xff))
        return 1;
    }
    
    // When len equals the string length, the string is the shorter or equal side, so only BitN
    // bytes can remain; equal lengths skip both tail loops. Example: "A" (0x41) against {0x41,
    // 0x00} gives 0, and against {0x41, 0x01} gives -1.
    if (len == sBytes.length) {
      for (int i = len; i < rBytes.length; i++) {
        if (rBytes[i] != 0)
          return -1;
      }
    }
    else {
      for (int i = len; i < sBytes.length; i++) {
        if (sBytes[i] != 0)
          return 1;
      }
    }
    
    return 0;
  }
  
  public static int compareTo(Byte lhs, BitN rhs)
  {
    // fit rhs BitN into byte
    // compare numerically
    byte[] rBytes = rhs.toByteArray();
    // An empty byte array leaves the BitN value at 0.
    byte rValue  = 0;
    
    if (rBytes.length > 0)
    {
      // Only the first byte is used, and it stays signed, so a first byte of 0x85 reads as -123
      // and 4 against it gives +1.
      rValue = rBytes[0];
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    // When the first byte ties, any set bit at index 8 or above makes the BitN the larger side.
    // nextSetBit returns -1 when no such bit exists.
    if (rhs.nextSetBit(8) > 0)
      return -1;
    
    return 0;
  }
  
  public static int compareTo(Short lhs, BitN rhs)
  {
    // fit rhs BitN into short
    // compare numerically
    byte [] rBytes = rhs.toByteArray();
    short rValue = 0;
    
    switch (rBytes.length) {
    case 0:
      rValue = 0;
      break;
    case 1:
      // A single byte is placed in the high half, so {0x01} reads as 256, not 1.
      rValue = (short) (rBytes[0] << 8);
      break;
    default:
      // Only the first two bytes count, and the first keeps its sign as the high half. Example:
      // {0x12, 0x34, 0x56} reads as 0x1234 = 4660, and {0x80, 0x00} reads as -32768.
      rValue = (short) ((rBytes[0] << 8) | (rBytes[1] & 0xff));
      break;
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(Integer lhs, BitN rhs)
  {
    // fit rhs BitN into integer
    // compare numerically
    byte [] rBytes = rhs.toByteArray();
    int rValue = 0;
    
    switch (rBytes.length) {
    case 0:
      rValue = 0;
      break;
    case 1:
      // Bytes are left-aligned: a short array fills the high bytes and leaves the low ones zero,
      // so {0x01} reads as 16777216.
      rValue = rBytes[0] << 24;
      break;
    case 2:
      rValue = (rBytes[0] << 24) | ((rBytes[1] & 0xff) << 16);
      break;
    case 3:
      rValue = (rBytes[0] << 24) | ((rBytes[1] & 0xff) << 16) | ((rBytes[2] & 0xff) << 8);
      break;
    default:
      // The first byte is not masked, so a high bit there makes the value negative, and bytes past
      // the fourth are ignored. Example: {0x00, 0x00, 0x01, 0x00} reads as 256.
      rValue = (rBytes[0] << 24) | ((rBytes[1] & 0xff) << 16) | ((rBytes[2] & 0xff) << 8) | (rBytes[3] & 0xff);
      break;
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(Long lhs, BitN rhs)
  {
    // fit rhs BitN into long long
    // compare numerically
    byte [] rBytes = rhs.toByteArray();
    long rValue;
    
    switch (rBytes.length) {
    case 0:
      rValue = 0;
      break;
    case 1:
      // Every byte is masked with 0xffL before shifting, so the sign of the result comes only from
      // bit 63. {0x80} reads as Long.MIN_VALUE, and {0x01, 0x02} reads as 0x0102000000000000.
      rValue = (rBytes[0] & 0xffL) << 56;
      break;
    case 2:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48);
      break;
    case 3:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40);
      break;
    case 4:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32);
      break;
    case 5:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32) | ((rBytes[4] & 0xffL) << 24);
      break;
    case 6:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32) | ((rBytes[4] & 0xffL) << 24) | ((rBytes[5] & 0xffL) << 16);
      break;
    case 7:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32) | ((rBytes[4] & 0xffL) << 24) | ((rBytes[5] & 0xffL) << 16) | ((rBytes[6] & 0xffL) << 8);
      break;
    default:
      // Arrays longer than eight bytes contribute only their first eight.
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32) | ((rBytes[4] & 0xffL) << 24) | ((rBytes[5] & 0xffL) << 16) | ((rBytes[6] & 0xffL) << 8) | (rBytes[7] & 0xffL);
      break;
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(BigInteger lhs, BitN rhs)
  {
    // treat both the same as string of bytes and compare unsigned byte by byte 
    int len;
    // BigInteger.toByteArray gives a big-endian two's-complement array of minimal length. It adds
    // a leading 0x00 when the top bit of a positive value is set, as in 255 giving {0x00, 0xff},
    // while 65 gives {0x41}.
    byte [] sBytes = lhs.toByteArray();
    byte [] rBytes = rhs.toByteArray();
    
    // All three branches pick the shorter length; equal lengths take the last branch.
    if (sBytes.length > rBytes.length)
      len = rBytes.length;
    else if (sBytes.length < rBytes.length)
      len = sBytes.length;
    else
      len = sBytes.length;
    
    for (int i = 0; i < len; i++) {
      if ((sBytes[i]&0xff) < (rBytes[i]&0xff))
        return -1;
      else if ((sBytes[i]&0xff) > (rBytes[i]&0xff))
        return 1;
    }
    
    // This uses the same tail rule as the String-BitN pair: extra bytes on the longer side decide
    // only when they are non-zero.
    if (len == sBytes.length) {
      for (int i = len; i < rBytes.length; i++) {
        if (rBytes[i] != 0)
          return -1;
      }
    }
    else {
      for (int i = len; i < sBytes.length; i++) {
        if (sBytes[i] != 0)
          return 1;
      }
    }
    
    return 0;
  }
  
  /**
   * Runs the same unsigned prefix-then-tail comparison as the BigInteger-BitN pair, over the bytes
   * that FixedBin.toByteArray returns.
   */
  public static int compareTo(FixedBin lhs, BitN rhs)
  {
    // treat both the same BitN string of bytes and compare unsigned byte by byte 
    int len;
    byte [] sBytes = lhs.toByteArray();
    byte [] rBytes = rhs.toByteArray();
    
    if (sBytes.length > rBytes.length)
      len = rBytes.length;
    else if (sBytes.length < rBytes.length)
      len = sBytes.length;
    else
      len = sBytes.length;
    
    for (int i = 0; i < len; i++) {
      if ((sBytes[i]&0xff) < (rBytes[i]&0xff))
        return -1;
      else if ((sBytes[i]&0xff) > (rBytes[i]&0xff))
        return 1;
    }
    
    if (len == sBytes.length) {
      for (int i = len; i < rBytes.length; i++) {
        if (rBytes[i] != 0)
          return -1;
      }
    }
    else {
      for (int i = len; i < sBytes.length; i++) {
        if (sBytes[i] != 0)
          return 1;
      }
    }
    
    return 0;
  }
  
  public static int compareTo(BigDecimal lhs, BitN rhs)
  {
    BigDecimal byteBase = BigDecimal.valueOf(256L);
    
    byte [] rBytes = rhs.toByteArray();
    BigDecimal rValue = BigDecimal.ZERO;
    
    // Reads the bytes as an unsigned big-endian number in base 256: {0x01, 0x02} gives 1*256 + 2 =
    // 258. The sum is exact in BigDecimal, and an empty array leaves 0.
    for (int i = 0; i < rBytes.length; i++) {
      rValue = rValue.multiply(byteBase).add(BigDecimal.valueOf(rBytes[i]&0xff));
    }
    
    // BigDecimal.compareTo ignores scale, so an lhs of 258.0 against 258 gives 0.
    return lhs.compareTo(rValue);
  }
  
  public static int compareTo(Float lhs, BitN rhs)
  {
    // convert BitN -> float
    byte [] rBytes = rhs.toByteArray();
    float rValue = 0;
    
    // This is the same base-256 accumulation as the BigDecimal case, but in float arithmetic. Once
    // the running value passes 2^24, each step is rounded to float precision.
    for (int i = 0; i < rBytes.length; i++) {
      rValue = (rValue * 256.0f) + (rBytes[i]&0xff);
    }
    
    // A NaN lhs fails both tests and yields 0.
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(Double lhs, BitN rhs)
  {
    // convert BitN -> double
    byte [] rBytes = rhs.toByteArray();
    double rValue = 0.0;
    
    // A double holds integers exactly up to 2^53, so arrays of up to six bytes convert without
    // rounding.
    for (int i = 0; i < rBytes.length; i++) {
      rValue = (rValue * 256.0) + (rBytes[i]&0xff);
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(Picture lhs, BitN rhs)
  {
    // convert BitN to Picture
    byte [] rBytes = rhs.toByteArray();
    // byteBase holds 256 under the pattern "999". Each step multiplies the running Picture by it
    // and adds the next unsigned byte, as in the BigDecimal case.
    Picture byteBase = Picture.valueOf("999", 256);
    // The starting 0 is built with a pattern string whose count is three times the byte count, so
    // two bytes give "9(6)".
    Picture rValue = Picture.valueOf("9("+(3*rBytes.length)+")", 0); // 0

    for (int i = 0; i < rBytes.length; i++) {
      rValue = rValue.multiply(byteBase).add(Picture.valueOf("999", rBytes[i]&0xff));
    }
    
    return lhs.compareTo(rValue);
  }
  
  /**
   * Each overload with BitN on the left delegates to the worker taking BitN on the right and
   * negates the result.
   */
  public static int compareTo(BitN lhs, String rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, Byte rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, Short rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, Integer rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, Long rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, BigInteger rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, FixedBin rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, BigDecimal rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BitN lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  /**
   * Pads the shorter string on the right with spaces to the longer length, then compares char by
   * char with String.compareTo. Example: "AB" and "AB  " compare equal, while "AB" against "ABC"
   * becomes "AB " against "ABC" and gives -35, the difference of ' ' and 'C'. The result is that
   * char difference, not only -1, 0 or +1.
   */
  public static int compareTo(String lhs, String rhs)
  {
    // be sure to pad the shorter with spaces
    if (rhs.length() < lhs.length()) {
      // pad with spaces
      rhs = String.format("%-"+lhs.length()+"s", rhs);
    }
    // This test sees the lengths after the first pad, so at most one pad runs; when lhs was
    // longer, the lengths are already equal here.
    if (rhs.length() > lhs.length()) {
      // pad string on right with spaces
      lhs = String.format("%-"+rhs.length()+"s", lhs);
    }
    
    return lhs.compareTo(rhs); // use String.compareTo(String)
  }
  
  public static int compareTo(Byte lhs, String rhs)
  {
    // getBytes() encodes with the platform default charset, and only the first byte is used,
    // signed. Example: 5 against "4" reads "4" as 0x34 = 52 and gives -1. An empty string reads as
    // 0.
    byte [] rBytes = rhs.getBytes();
    byte rValue = 0;
    
    if (rBytes.length > 0) {
      rValue = rBytes[0];
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
 
    return 0;
  }
  
  public static int compareTo(Short lhs, String rhs)
  {
    byte [] rBytes = rhs.getBytes();
    short rValue = 0;
    
    switch (rBytes.length) {
    case 0:
      rValue = 0;
      break;
    case 1:
      // Uses the same layout as the Short-BitN pair: one byte fills the high half, so "4" reads as
      // 0x34 << 8 = 13312 and 5 against it gives -1.
      rValue = (short) (rBytes[0] << 8);
      break;
    default:
      rValue = (short) ((rBytes[0] << 8) | (rBytes[1] & 0xff));
      break;
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(Integer lhs, String rhs)
  {
    byte [] rBytes = rhs.getBytes();
    int rValue = 0;
    
    switch (rBytes.length) {
    case 0:
      rValue = 0;
      break;
    case 1:
      // "4" reads as 0x34 << 24 = 872415232. Up to four bytes fill the int from the top, and later
      // bytes are ignored.
      rValue = rBytes[0] << 24;
      break;
    case 2:
      rValue = (rBytes[0] << 24) | ((rBytes[1] & 0xff) << 16);
      break;
    case 3:
      rValue = (rBytes[0] << 24) | ((rBytes[1] & 0xff) << 16) | ((rBytes[2] & 0xff) << 8);
      break;
    default:
      rValue = (rBytes[0] << 24) | ((rBytes[1] & 0xff) << 16) | ((rBytes[2] & 0xff) << 8) | (rBytes[3] & 0xff);
      break;
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(Long lhs, String rhs)
  {
    byte [] rBytes = rhs.getBytes();
    long rValue;
    
    switch (rBytes.length) {
    case 0:
      rValue = 0;
      break;
    case 1:
      // Bytes fill the long from the top, each masked unsigned, so "4" reads as 0x34 << 56. Only
      // the first eight bytes are used.
      rValue = (rBytes[0] & 0xffL) << 56;
      break;
    case 2:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48);
      break;
    case 3:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40);
      break;
    case 4:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32);
      break;
    case 5:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32) | ((rBytes[4] & 0xffL) << 24);
      break;
    case 6:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32) | ((rBytes[4] & 0xffL) << 24) | ((rBytes[5] & 0xffL) << 16);
      break;
    case 7:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32) | ((rBytes[4] & 0xffL) << 24) | ((rBytes[5] & 0xffL) << 16) | ((rBytes[6] & 0xffL) << 8);
      break;
    default:
      rValue =  ((rBytes[0] & 0xffL) << 56) | ((rBytes[1] & 0xffL) << 48) | ((rBytes[2] & 0xffL) << 40) | ((rBytes[3] & 0xffL) << 32) | ((rBytes[4] & 0xffL) << 24) | ((rBytes[5] & 0xffL) << 16) | ((rBytes[6] & 0xffL) << 8) | (rBytes[7] & 0xffL);
      break;
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(BigInteger lhs, String rhs)
  {
    // treat both the same as string of bytes and compare unsigned byte by byte 
    int len;
    // Both sides are compared as unsigned byte strings with the prefix-then-tail rule. BigInteger
    // 65 gives {0x41}, which ties with "A" when the default charset encodes 'A' as 0x41.
    byte [] sBytes = lhs.toByteArray();
    byte [] rBytes = rhs.getBytes();
    
    if (sBytes.length > rBytes.length)
      len = rBytes.length;
    else if (sBytes.length < rBytes.length)
      len = sBytes.length;
    else
      len = sBytes.length;
    
    for (int i = 0; i < len; i++) {
      if ((sBytes[i]&0xff) < (rBytes[i]&0xff))
        return -1;
      else if ((sBytes[i]&0xff) > (rBytes[i]&0xff))
        return 1;
    }
    
    // Leftover bytes decide only when they are non-zero, as in the BitN pairs.
    if (len == sBytes.length) {
      for (int i = len; i < rBytes.length; i++) {
        if (rBytes[i] != 0)
          return -1;
      }
    }
    else {
      for (int i = len; i < sBytes.length; i++) {
        if (sBytes[i] != 0)
          return 1;
      }
    }
    
    return 0;
  }
  
  /**
   * Runs the same comparison as the BigInteger-String pair, over the array from
   * FixedBin.toByteArray.
   */
  public static int compareTo(FixedBin lhs, String rhs)
  {
    // treat both the same as string of bytes and compare unsigned byte by byte 
    int len;
    byte [] sBytes = lhs.toByteArray();
    byte [] rBytes = rhs.getBytes();
    
    if (sBytes.length > rBytes.length)
      len = rBytes.length;
    else if (sBytes.length < rBytes.length)
      len = sBytes.length;
    else
      len = sBytes.length;
    
    for (int i = 0; i < len; i++) {
      if ((sBytes[i]&0xff) < (rBytes[i]&0xff))
        return -1;
      else if ((sBytes[i]&0xff) > (rBytes[i]&0xff))
        return 1;
    }
    
    if (len == sBytes.length) {
      for (int i = len; i < rBytes.length; i++) {
        if (rBytes[i] != 0)
          return -1;
      }
    }
    else {
      for (int i = len; i < sBytes.length; i++) {
        if (sBytes[i] != 0)
          return 1;
      }
    }
    
    return 0;
  }
  
  public static int compareTo(BigDecimal lhs, String rhs)
  {
    BigDecimal byteBase = BigDecimal.valueOf(256L);
    
    byte [] rBytes = rhs.getBytes();
    BigDecimal rValue = BigDecimal.ZERO;
    
    // Reads the string's bytes as an unsigned base-256 number: "4" gives 52, and "AB" gives 65*256
    // + 66 = 16706.
    for (int i = 0; i < rBytes.length; i++) {
      rValue = rValue.multiply(byteBase).add(BigDecimal.valueOf(rBytes[i]&0xff));
    }
    
    return lhs.compareTo(rValue);
  }
  
  public static int compareTo(Float lhs, String rhs)
  {
    // convert String -> float
    byte [] rBytes = rhs.getBytes();
    float rValue = 0;
    
    // This is the same base-256 reading, in float, so "4" gives 52.0f.
    for (int i = 0; i < rBytes.length; i++) {
      rValue = (rValue * 256.0f) + (rBytes[i]&0xff);
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(Double lhs, String rhs)
  {
    // convert String -> double
    byte [] rBytes = rhs.getBytes();
    double rValue = 0.0;
    
    // This is the same reading, in double; strings that encode to six bytes or fewer convert
    // exactly.
    for (int i = 0; i < rBytes.length; i++) {
      rValue = (rValue * 256.0) + (rBytes[i]&0xff);
    }
    
    if (lhs < rValue)
      return -1;
    if (lhs > rValue)
      return +1;
    
    return 0;
  }
  
  public static int compareTo(Picture lhs, String rhs)
  {
    // convert String -> Picture
    byte [] rBytes = rhs.getBytes();
    // Builds the Picture form of the same base-256 reading, starting from a zero whose pattern
    // count is three times the byte count.
    Picture byteBase = Picture.valueOf("999", 256);
    Picture rValue = Picture.valueOf("9("+(3*rBytes.length)+")", 0); // 0

    for (int i = 0; i < rBytes.length; i++) {
      rValue = rValue.multiply(byteBase).add(Picture.valueOf("999", rBytes[i]&0xff));
    }
    
    return lhs.compareTo(rValue);
  }
    
  /**
   * The overloads with a string on the left reverse the numeric workers above, so the string is
   * still read as bytes, not parsed as digits: compareTo("4", (Byte)5) gives +1.
   */
  public static int compareTo(String lhs, Byte rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(String lhs, Short rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(String lhs, Integer rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(String lhs, Long rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(String lhs, BigInteger rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(String lhs, FixedBin rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(String lhs, BigDecimal rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(String lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(String lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);   
  }

  public static int compareTo(String lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, Byte rhs)
  {
    return lhs.compareTo(rhs); // delegate to Byte.compareTo(Byte)
  }
  
  /**
   * Widens rhs to the lhs type, which keeps its value exactly. The casts unbox rhs, so a null rhs
   * throws NullPointerException.
   */
  public static int compareTo(Short lhs, Byte rhs)
  {
    Short rr = new Short((short) (byte) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Integer lhs, Byte rhs)
  {
    Integer rr = new Integer((int) (byte) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Long lhs, Byte rhs)
  {
    Long rr = new Long((long) (byte) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigInteger lhs, Byte rhs)
  {
    BigInteger rr = BigInteger.valueOf((long) (byte) rhs);
    return lhs.compareTo(rr);
  }
  
  /**
   * Converts rhs through FixedBin.valueOf and uses FixedBin ordering.
   */
  public static int compareTo(FixedBin lhs, Byte rhs)
  {
    FixedBin rr = FixedBin.valueOf((byte) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigDecimal lhs, Byte rhs)
  {
    BigDecimal rr = BigDecimal.valueOf((long) (byte) rhs);
    return lhs.compareTo(rr);
  }
  
  /**
   * Float.compareTo differs from the < operator: it orders -0.0f below 0.0f and places NaN above
   * every other value, so a NaN lhs gives +1 here.
   */
  public static int compareTo(Float lhs, Byte rhs)
  {
    Float rr = (Float) (float) (byte) rhs;
    return lhs.compareTo(rr);
  }
  
  /**
   * Double.compareTo uses the same total order as Float.compareTo, with -0.0 before 0.0 and NaN
   * last.
   */
  public static int compareTo(Double lhs, Byte rhs)
  {
    Double rr = (Double) (double) (byte) rhs;
    return lhs.compareTo(rr);
  }
  
  /**
   * Builds a Picture from the boxed byte through its constructor, then compares with
   * Picture.compareTo.
   */
  public static int compareTo(Picture lhs, Byte rhs)
  {
    Picture rr = new Picture((Byte) (byte) rhs);
    return lhs.compareTo(rr);
  }
  
  /**
   * The overloads with Byte on the left negate the workers that widen the byte. For example,
   * compareTo((Byte)5, (Short)4) calls compareTo((Short)4, (Byte)5), gets -1 from Short.compareTo
   * and returns +1.
   */
  public static int compareTo(Byte lhs, Short rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, Integer rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, Long rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, BigInteger rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, FixedBin rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, BigDecimal rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Byte lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Short lhs, Short rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  /**
   * A short converts to Integer, Long, BigInteger and BigDecimal without any change of value.
   */
  public static int compareTo(Integer lhs, Short rhs)
  {
    Integer rr = new Integer((short) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Long lhs, Short rhs)
  {
    Long rr = new Long((short) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigInteger lhs, Short rhs)
  {
    BigInteger rr = BigInteger.valueOf((short) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(FixedBin lhs, Short rhs)
  {
    FixedBin rr = FixedBin.valueOf((short) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigDecimal lhs, Short rhs)
  {
    BigDecimal rr = BigDecimal.valueOf((short) rhs);
    return lhs.compareTo(rr);
  }
  
  /**
   * Every short fits a float exactly, so the result differs from a plain numeric compare only in
   * how Float.compareTo orders NaN and -0.0f.
   */
  public static int compareTo(Float lhs, Short rhs)
  {
    Float rr = (Float) (float) (short) rhs;
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Double lhs, Short rhs)
  {
    Double rr = (Double) (double) (short) rhs;
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Picture lhs, Short rhs)
  {
    Picture rr = new Picture((Short) (short) rhs);
    return lhs.compareTo(rr);
  }
  
  /**
   * Each overload with Short on the left negates the worker that takes Short on the right.
   */
  public static int compareTo(Short lhs, Integer rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Short lhs, Long rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Short lhs, BigInteger rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Short lhs, FixedBin rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Short lhs, BigDecimal rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Short lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Short lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Short lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Integer lhs, Integer rhs)
  {
    return lhs.compareTo(rhs);
  }  
  
  /**
   * Long.compareTo returns only -1, 0 or 1, so the negated reverse calls built on this worker stay
   * in that set.
   */
  public static int compareTo(Long lhs, Integer rhs)
  {
    Long rr = new Long((int) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigInteger lhs, Integer rhs)
  {
    BigInteger rr = BigInteger.valueOf((int) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(FixedBin lhs, Integer rhs)
  {
    FixedBin rr = FixedBin.valueOf((int) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigDecimal lhs, Integer rhs)
  {    
    BigDecimal rr = BigDecimal.valueOf((int) rhs);
    return lhs.compareTo(rr);
  }
  
  /**
   * An int above 2^24 in magnitude may round when cast to float; for example, 16777217 becomes
   * 16777216.0f and then compares equal to a Float of that value.
   */
  public static int compareTo(Float lhs, Integer rhs)
  {    
    Float rr = (Float) (float) (int) rhs;
    return lhs.compareTo(rr);
  }
  
  /**
   * Every int converts to double exactly.
   */
  public static int compareTo(Double lhs, Integer rhs)
  {    
    Double rr = (Double) (double) (int) rhs;
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Picture lhs, Integer rhs)
  {    
    Picture rr = new Picture((Integer) (int) rhs);
    return lhs.compareTo(rr);
  }
  
  /**
   * compareTo(5, 4L) runs Long.compareTo(4L, 5L) in the worker, gets -1 and returns +1.
   */
  public static int compareTo(Integer lhs, Long rhs)
  {    
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Integer lhs, BigInteger rhs)
  {    
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Integer lhs, FixedBin rhs)
  {    
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Integer lhs, BigDecimal rhs)
  {    
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Integer lhs, Float rhs)
  {    
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Integer lhs, Double rhs)
  {    
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Integer lhs, Picture rhs)
  {    
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Long lhs, Long rhs)
  {
    return lhs.compareTo(rhs); // use Long.compareTo(Long)
  }
  
  /**
   * BigInteger.valueOf(long) is exact for every long.
   */
  public static int compareTo(BigInteger lhs, Long rhs)
  {
    BigInteger rr = BigInteger.valueOf(rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(FixedBin lhs, Long rhs)
  {
    FixedBin rr = FixedBin.valueOf((long) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigDecimal lhs, Long rhs)
  {
    BigDecimal rr = BigDecimal.valueOf((long) rhs);
    return lhs.compareTo(rr);
  }
  
  /**
   * Casting a long to float keeps 24 significant bits, so a long that needs more is rounded before
   * the compare.
   */
  public static int compareTo(Float lhs, Long rhs)
  {
    Float rr = (Float) (float) (long) rhs;
    return lhs.compareTo(rr);
  }
  
  /**
   * A long above 2^53 in magnitude may round when cast to double.
   */
  public static int compareTo(Double lhs, Long rhs)
  {
    Double rr = (Double) (double) (long) rhs;
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Picture lhs, Long rhs)
  {
    Picture rr = new Picture((Long) (long) rhs);
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Long lhs, BigInteger rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Long lhs, FixedBin rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Long lhs, BigDecimal rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Long lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Long lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Long lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BigInteger lhs, BigInteger rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  /**
   * rhs is reduced with BigInteger.longValue(), which keeps the low-order 64 bits, before
   * FixedBin.valueOf(long). The BigDecimal, Float, Double and Picture workers below reduce it the
   * same way.
   */
  public static int compareTo(FixedBin lhs, BigInteger rhs)
  {
    FixedBin rr = FixedBin.valueOf(rhs.longValue());
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigDecimal lhs, BigInteger rhs)
  {
    BigDecimal rr = BigDecimal.valueOf(rhs.longValue());
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Float lhs, BigInteger rhs)
  {
    Float rr = (Float) (float) rhs.longValue();
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Double lhs, BigInteger rhs)
  {
    Double rr = (Double) (double) rhs.longValue();
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Picture lhs, BigInteger rhs)
  {
    Picture rr = new Picture((Long) rhs.longValue());
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigInteger lhs, FixedBin rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BigInteger lhs, BigDecimal rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BigInteger lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BigInteger lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BigInteger lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(FixedBin lhs, FixedBin rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  /**
   * rhs enters through FixedBin.longValue(). The Float, Double and Picture workers below convert
   * it the same way.
   */
  public static int compareTo(BigDecimal lhs, FixedBin rhs)
  {
    BigDecimal rr = BigDecimal.valueOf(rhs.longValue());
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Float lhs, FixedBin rhs)
  {
    Float rr = (Float) (float) rhs.longValue();
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Double lhs, FixedBin rhs)
  {
    Double rr = (Double) (double) rhs.longValue();
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Picture lhs, FixedBin rhs)
  {
    Picture rr = new Picture((Long) rhs.longValue());
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(FixedBin lhs, BigDecimal rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(FixedBin lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(FixedBin lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(FixedBin lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
    
  public static int compareTo(BigDecimal lhs, BigDecimal rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  /**
   * rhs.floatValue() is autoboxed to a Float, so Float.compareTo applies; a BigDecimal beyond
   * float range becomes an infinity.
   */
  public static int compareTo(Float lhs, BigDecimal rhs)
  {
    return lhs.compareTo(rhs.floatValue());
  }
  
  /**
   * doubleValue() rounds rhs to the nearest double, and Double.compareTo then orders the two
   * values.
   */
  public static int compareTo(Double lhs, BigDecimal rhs)
  {
    Double rr = (Double) rhs.doubleValue();
    return lhs.compareTo(rr);
  }
  
  /**
   * BigDecimal.longValue() drops any fraction, so 4.7 becomes 4 before it is wrapped in a Picture.
   */
  public static int compareTo(Picture lhs, BigDecimal rhs)
  {
    Picture rr = new Picture((Long) rhs.longValue());
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(BigDecimal lhs, Float rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BigDecimal lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(BigDecimal lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Float lhs, Float rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  /**
   * Widening a float to double is exact, so 0.1f compares as the double 0.10000000149011612.
   */
  public static int compareTo(Double lhs, Float rhs)
  {
    Double rr = (Double) (rhs).doubleValue();
    return lhs.compareTo(rr);
  }
  
  /**
   * Float.longValue() truncates toward zero, so 4.7f becomes 4 and NaN becomes 0.
   */
  public static int compareTo(Picture lhs, Float rhs)
  {
    Picture rr = new Picture((Long) (rhs).longValue());
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Float lhs, Double rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Float lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Double lhs, Double rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  /**
   * Double.longValue() truncates toward zero before the Picture is built, so 9.9 becomes 9.
   */
  public static int compareTo(Picture lhs, Double rhs)
  {
    Picture rr = new Picture((Long) (rhs).longValue());
    return lhs.compareTo(rr);
  }
  
  public static int compareTo(Double lhs, Picture rhs)
  {
    return -compareTo(rhs, lhs);
  }
  
  public static int compareTo(Picture lhs, Picture rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  /**
   * The order of two Groups is entirely what Group.compareTo reports.
   */
  public static int compareTo(Group lhs, Group rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  /**
   * The Boolean becomes "1" or "0", and Group.compareTo(String) compares it. The result is negated
   * because the Group was the right operand.
   */
  public static int compareTo(Boolean lhs, Group rhs)
  {
    return -(rhs.compareTo( ((boolean) lhs) ? "1": "0" ));
  }

  /**
   * The BitN is passed as its toString() text, not its bit value, so the order is whatever
   * Group.compareTo gives for that text.
   */
  public static int compareTo(BitN lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  public static int compareTo(String lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs ));
  }
  
  public static int compareTo(Byte lhs, Group rhs)
  {
    // Numbers are likewise compared as text: an Integer 5 is passed to the Group as "5".
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  public static int compareTo(Short lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  public static int compareTo(Integer lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  public static int compareTo(Long lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  public static int compareTo(BigInteger lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  public static int compareTo(FixedBin lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  /**
   * BigDecimal.toString may use exponent notation, as in 1E+3, and that text is what the Group
   * compares.
   */
  public static int compareTo(BigDecimal lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  /**
   * Float.toString writes 8.0f as "8.0", so the Group compares against that text.
   */
  public static int compareTo(Float lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  public static int compareTo(Double lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  public static int compareTo(Picture lhs, Group rhs)
  {
    return -(rhs.compareTo( lhs.toString() ));
  }
  
  /**
   * With the Group on the left, the converted text goes straight to Group.compareTo with no
   * negation.
   */
  public static int compareTo(Group lhs, Boolean rhs)
  {
    return lhs.compareTo( (boolean) rhs ? "1" : "0");
  }

  public static int compareTo(Group lhs, BitN rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, String rhs)
  {
    return lhs.compareTo(rhs);
  }
  
  public static int compareTo(Group lhs, Byte rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, Short rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, Integer rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, Long rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, BigInteger rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, FixedBin rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, BigDecimal rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, Float rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, Double rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  
  public static int compareTo(Group lhs, Picture rhs)
  {
    return lhs.compareTo(rhs.toString());
  }
  /**
   * Prints sample comparisons. The labels of the first four lines carry the expected result after
   * the '=', so the output can be checked by eye.
   */
  public static void main(String[] args)
  {
    System.out.println("unit test for EPLIComparison");
    System.out.println();
    
    System.out.println("compareTo(Boolean.TRUE, Boolean.FALSE)= +1:"+compareTo(Boolean.TRUE, Boolean.FALSE));
    System.out.println("compareTo(Boolean.FALSE, Boolean.TRUE)= -1:"+compareTo(Boolean.FALSE, Boolean.TRUE));
    System.out.println("compareTo(Boolean.FALSE, Boolean.FALSE)= 0:"+compareTo(Boolean.FALSE, Boolean.FALSE));
    System.out.println("compareTo(Boolean.TRUE, Boolean.TRUE)=   0:"+compareTo(Boolean.TRUE, Boolean.TRUE));
    System.out.println();

    Boolean BooleanTrue = Boolean.TRUE; // true
    BitN BitN11 = new BitN(2);
    BitN11.set(0);
    BitN11.set(1);
    Byte Byte4 = (byte) 4; // 4
    Short Short5 = (short) 5; // 5
    Integer Integer6 = 6; // 6
    Long Long7 = (long) 7; // 7
    Float Float8 = (float) 8.0;
    Double Double9 = 9.0;
    Picture Picture10 = new Picture("99", (Integer) 10);
    String String11 = new String("11");

    // BitN11 has set bits, so it counts as true against BooleanTrue, and both orders print 0.
    System.out.println("compareTo(BooleanTrue, BitN11)="+compareTo(BooleanTrue, BitN11));
    System.out.println("compareTo(BitN11, BooleanTrue)="+compareTo(BitN11, BooleanTrue));

    System.out.println("compareTo(BitN11, Byte4)="+compareTo(BitN11, Byte4));
    System.out.println("compareTo(Byte4, BitN11)="+compareTo(Byte4, BitN11));

    System.out.println("compareTo(BitN11, Short5)="+compareTo(BitN11, Short5));
    System.out.println("compareTo(Short5, BitN11)="+compareTo(Short5, BitN11));

    System.out.println("compareTo(BitN11, Integer6)="+compareTo(BitN11, Integer6));
    System.out.println("compareTo(Integer6, BitN11)="+compareTo(Integer6, BitN11));

    System.out.println("compareTo(BitN11, Long7)="+compareTo(BitN11, Long7));
    System.out.println("compareTo(Long7, BitN11)="+compareTo(Long7, BitN11));

    System.out.println("compareTo(BitN11, Float8)="+compareTo(BitN11, Float8));
    System.out.println("compareTo(Float8, BitN11)="+compareTo(Float8, BitN11));

    System.out.println("compareTo(BitN11, Double9)="+compareTo(BitN11, Double9));
    System.out.println("compareTo(Double9, BitN11)="+compareTo(Double9, BitN11));

    System.out.println("compareTo(BitN11, Picture10)="+compareTo(BitN11, Picture10));
    System.out.println("compareTo(Picture10, BitN11)="+compareTo(Picture10, BitN11));
    
    System.out.println("compareTo(BitN11, String11)="+compareTo(BitN11, String11));
    System.out.println("compareTo(String11, BitN11)="+compareTo(String11, BitN11));
    System.out.println();

    // (Byte)5 is non-zero, so against true it prints 0. Against "4", the string is read as byte
    // 52, and the result is -1.
    System.out.println("compareTo((Byte)5, (Boolean)'1'B)="+compareTo( (Byte) (byte) 5, (Boolean) true ));
    System.out.println("compareTo((Byte)5, (BitN)'0100'B)="+compareTo( (Byte) (byte) 5, new BitN(4)) );
    System.out.println("compareTo((Byte)5, (String)\"4\")="+compareTo( (Byte) (byte) 5, "4" ));

    // Byte.compareTo returns the difference of the values, so 5 against 4 prints 1.
    System.out.println("compareTo((Byte)5, (Byte)4)="+compareTo((Byte) (byte) 5, (Byte) (byte) 4));
    System.out.println("compareTo((Byte)5, (Short)4)="+compareTo((Byte) (byte) 5, (Short) (short) 4));
    System.out.println("compareTo((Byte)5, (Integer)4)="+compareTo((Byte) (byte) 5, (Integer) 4));
    System.out.println("compareTo((Byte)5, (Long)4)="+compareTo((Byte) (byte) 5, (Long) (long) 4));
    System.out.println("compareTo((Byte)5, (BigInteger)4)="+compareTo((Byte) (byte) 5, BigInteger.valueOf(4L)));
    // BigDecimal.valueOf(4.0) has scale 1, but compareTo ignores scale. The reversed call gives
    // -1, so this prints 1.
    System.out.println("compareTo((Byte)5, (BigDecimal)4.0)="+compareTo((Byte) (byte) 5, BigDecimal.valueOf(4.0)));
    System.out.println("compareTo((Byte)5, (Float)4.0)="+compareTo((Byte) (byte) 5, (Float) (float) 4.0));
    System.out.println("compareTo((Byte)5, (Double)4.0)="+compareTo((Byte) (byte) 5, (Double) 4.0));
    System.out.println("compareTo((Byte)5, (Picture)4.0)="+compareTo((Byte) (byte) 5, Picture.valueOf("9.9",4.0)));
    
    System.out.println();
    System.out.println("compareTo((Short)5, (Boolean)'1'B)="+compareTo( (Short) (short) 5, (Boolean) true ));
    System.out.println("compareTo((Short)5, (BitN)'0100'B)="+compareTo( (Short) (short) 5, new BitN(4)) );
    // Against "4", which reads as 13312 here, (Short)5 prints -1.
    System.out.println("compareTo((Short)5, (String)\"4\")="+compareTo( (Short) (short) 5, "4" ));

    System.out.println("compareTo((Short)5, (Short)4)="+compareTo((Short) (short) 5, (Short) (short) 4));
    System.out.println("compareTo((Short)5, (Short)4)="+compareTo((Short) (short) 5, (Short) (short) 4));
    System.out.println("compareTo((Short)5, (Integer)4)="+compareTo((Short) (short) 5, (Integer) 4));
    System.out.println("compareTo((Short)5, (Long)4)="+compareTo((Short) (short) 5, (Long) (long) 4));
    System.out.println("compareTo((Short)5, (BigInteger)4)="+compareTo((Short) (short) 5, BigInteger.valueOf(4L)));
    System.out.println("compareTo((Short)5, (BigDecimal)4.0)="+compareTo((Short) (short) 5, BigDecimal.valueOf(4.0)));
    System.out.println("compareTo((Short)5, (Float)4.0)="+compareTo((Short) (short) 5, (Float) (float) 4.0));
    System.out.println("compareTo((Short)5, (Double)4.0)="+compareTo((Short) (short) 5, (Double) 4.0));
    System.out.println("compareTo((Short)5, (Picture)4.0)="+compareTo((Short) (short) 5, Picture.valueOf("9.9",4.0)));

    
    System.out.println();
    System.out.println("compareTo((Integer)5, (Boolean)'1'B)="+compareTo( (Integer) 5, (Boolean) true ));
    System.out.println("compareTo((Integer)5, (BitN)'0100'B)="+compareTo( (Integer) 5, new BitN(4)) );
    // Against "4", which reads as 872415232 here, (Integer)5 prints -1.
    System.out.println("compareTo((Integer)5, (String)\"4\")="+compareTo( (Integer) 5, "4" ));

    System.out.println("compareTo((Integer)5, (Integer)4)="+compareTo((Integer) 5, (Integer) 4));
    System.out.println("compareTo((Integer)5, (Integer)4)="+compareTo((Integer) 5, (Integer) 4));
    System.out.println("compareTo((Integer)5, (Integer)4)="+compareTo((Integer) 5, (Integer) 4));
    System.out.println("compareTo((Integer)5, (Long)4)="+compareTo((Integer) 5, (Long) (long) 4));
    System.out.println("compareTo((Integer)5, (BigInteger)4)="+compareTo((Integer) 5, BigInteger.valueOf(4L)));
    System.out.println("compareTo((Integer)5, (BigDecimal)4.0)="+compareTo((Integer) 5, BigDecimal.valueOf(4.0)));
    System.out.println("compareTo((Integer)5, (Float)4.0)="+compareTo((Integer) 5, (Float) (float) 4.0));
    System.out.println("compareTo((Integer)5, (Double)4.0)="+compareTo((Integer) 5, (Double) 4.0));
    System.out.println("compareTo((Integer)5, (Picture)4.0)="+compareTo((Integer) 5, Picture.valueOf("9.9",4.0)));

    System.out.println();
    System.out.println("compareTo((Long)5, (Boolean)'1'B)="+compareTo( (Long) (long) 5, (Boolean) true ));
    System.out.println("compareTo((Long)5, (BitN)'0100'B)="+compareTo( (Long) (long) 5, new BitN(4)) );
    // "4" reads as 0x34 << 56, a large positive long, so (Long)5 prints -1.
    System.out.println("compareTo((Long)5, (String)\"4\")="+compareTo( (Long) (long) 5, "4" ));

    System.out.println("compareTo((Long)5, (Long)4)="+compareTo((Long) (long) 5, (Long) (long) 4));
    System.out.println("compareTo((Long)5, (Long)4)="+compareTo((Long) (long) 5, (Long) (long) 4));
    System.out.println("compareTo((Long)5, (Long)4)="+compareTo((Long) (long) 5, (Long) (long) 4));
    System.out.println("compareTo((Long)5, (Long)4)="+compareTo((Long) (long) 5, (Long) (long) 4));
    // The path is -compareTo(BigInteger 4, Long 5): the worker builds BigInteger.valueOf(5) and
    // gets -1, so this prints 1.
    System.out.println("compareTo((Long)5, (BigLong)4)="+compareTo((Long) (long) 5, BigInteger.valueOf(4L)));
    System.out.println("compareTo((Long)5, (BigDecimal)4.0)="+compareTo((Long) (long) 5, BigDecimal.valueOf(4.0)));
    System.out.println("compareTo((Long)5, (Float)4.0)="+compareTo((Long) (long) 5, (Float) (float) 4.0));
    System.out.println("compareTo((Long)5, (Double)4.0)="+compareTo((Long) (long) 5, (Double) 4.0));
    System.out.println("compareTo((Long)5, (Picture)4.0)="+compareTo((Long) (long) 5, Picture.valueOf("9.9",4.0)));

  }

}
