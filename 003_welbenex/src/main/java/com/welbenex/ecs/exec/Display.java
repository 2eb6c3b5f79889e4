/*
 * Stores a numeric field as one character per digit in a Memory buffer and converts between that
 * stored form and a Bignum value. fillFromMemoryNow decodes the characters into value, and
 * flushToMemoryNow writes value back. Both are guided by the digit count, place (digits after the
 * point), scale and signPosition, which puts the sign in the first or last digit or in a separate
 * leading or trailing byte. The characters that stand for positive, unsigned and negative digits,
 * and for the sign and decimal characters, are held in static maps shared by every instance.
 * setDatatype picks one set and rebuilds the lookup tables and byte arrays that decoding and
 * encoding use. toNumericString caches a zero-padded string that each decode clears, and
 * odoNumeric resizes enclosing groups when this field controls an OCCURS DEPENDING ON table.
 */
package com.welbenex.ecs.exec;

/**
 * DISPLAY numeric type -- zoned, character-stored precise integer or scaled decimal.
 */
public class Display extends BignumType implements java.lang.Cloneable, comparableByteArray {

  private static final long serialVersionUID = 1L;

  @Override
  public final String getClassName() { return "com.welbenex.ecs.exec.Display"; }

  @Override
  public final String getUsage() { return "Display"; }

  // ************************************************************************************
  // Constructors
  //
  
  /*! \name Constructors
  *************************************************************************************/

  /*********************************************************************************/
  /**
   *  Constructor for a Display with no place of storage defined.
   *  
   *  @internal
   */
  public Display()
    {
    }
    

  /**
   *  Creates a display field from a PICTURE clause string and an initial value
   *
   *  @param picture the PICTURE
   *  @param value the initial value
   *
   *  @internal
   */
  public Display(final String picture, final String value)
    {
    // calcStoreSize reads signPosition and length(), so it must run after the superclass
    // constructor has filled in the field's description.
    super(picture, value);
    calcStoreSize();
    }

  /*********************************************************************************/
  /**
   *  Creates a display field with the desired size, decimal/scaling, and sign
   *  
   *  @param size the size in decimal digits
   *  @param decimal the decimal location
   *  @param scale scaling (xx.xx)
   *  @param sign the DISPLAY sign when stored
   *  
   *  @internal
   */
  public Display(final int size,
                 final byte decimal,
                 final byte scale,
                 final byte sign)
  {
  itemSize = size;
  place = decimal;
  this.scale = scale;
  picLength = size;
  signPosition = sign;

  // The field gets a Memory of its own, built from the digit count and addressed from position 0.
  // calcStoreSize comes last because it depends on the signPosition set above.
  pointerMemory = new Memory(size,new String[0]);
  pointerAddress = 0;
  calcStoreSize();
  }

  /*********************************************************************************/
  /**
   *  Constructor
   *  
   *  @param initval the int initial value
   */
  public Display(int initval)
    {
    // The int is widened and handled by the long constructor, so both produce the same layout.
    this((long)initval);
    }

  /*********************************************************************************/
  /**
   *  Constructor
   *  
   *  @param initval the long initial value
   */
  public Display(long initval)
    {
    // Eighteen digits with no fraction, and the sign embedded in the last digit (position 3). move
    // runs only after storage and storeSize are ready, because writing the value lays it out
    // against them.
    itemSize = 18;
    place = 0;

    pointerMemory = new Memory(itemSize,new String[0]);
    pointerAddress = 0;
    signPosition = 3;

    picLength = itemSize;
    calcStoreSize();

    move(initval);
    }

  /*********************************************************************************/
  /**
   *  Constructor
   *  
   *  @param initval the string initial value, using '.' as the decimal point
   */
  public Display(String initval)
    {
    // Same layout as the long constructor, but with place 9, so nine of the eighteen digits lie
    // after the decimal point.
    itemSize = 18;
    place = 9;

    pointerMemory = new Memory(itemSize,new String[0]);
    pointerAddress = 0;
    signPosition = 3;

    picLength = itemSize;

    // replace '.' with the active decimal character
    char dp = getDecimal();
    // Only the first '.' is replaced. For example, with ',' active, "3.75" becomes "3,75" before
    // it is moved in. The three branches differ only in how the string is spliced around that
    // index.
    if (dp != '.')
      {
      int i = initval.indexOf('.');
      if (i >= 0)
        {
        if (i == 0)
          initval = dp + initval.substring(1);
        else if (i == initval.length()-1)
          initval = initval.substring(0,initval.length()-1) + dp;
        else
          initval = initval.substring(0,i) + dp + initval.substring(i+1);
        }
      }

    calcStoreSize();
    move(initval);
    }

  /**
   *  Returns the usage number of a DISPLAY field
   */
  @Override
  public int getUsageNumber() { return 0; }

  /*! @} */

  /***********************************************************************************/
  /**
   *  Creates a 1-byte Display with value 0
   */
  public static Display createZeroDisplay()
    {
    // Built by hand rather than through a constructor: memory holds the single character '0', and
    // value is assigned directly instead of being moved in.
    final Display result = new Display();
    result.itemSize = 1;
    result.place = 0;

    result.pointerMemory = new Memory(new byte[] { '0' });
    result.pointerAddress = 0;

    result.signPosition = 3;
    result.picLength = 1;

    result.value = new Bignum();
    result.setName("ZEROS");
    result.calcStoreSize();

    return result;
    }

  // ************************************************************************************
  // Display-specific maps
  
  /*! \name Display Maps
  *************************************************************************************/
  static public String positiveDigits = "0123456789";
  /**
   * These starting values equal the default case of setDatatype, which the static initializer runs
   * anyway. Assign the maps through setDatatype so that the lookup tables and arrays below are
   * rebuilt to match.
   */
  static public String unsignedDigits = "0123456789";
  static public String negativeDigits = "pqrstuvwxy";
  static public final String packedSigns = "";
  static public char positiveChar = '+';
  static public char negativeChar = '-';
  static public char decimalChar = '.';
  static public byte positiveByte = (byte)'+';
  static public byte negativeByte = (byte)'-';
  static public byte decimalByte = (byte)'.';

  /**
   * Ten-entry arrays indexed by digit value. flushToMemoryNow picks the byte to store as, for
   * instance, unsignedByteArray[c - '0'], and setDatatype refills all of them.
   */
  static public final char [] positiveArray = new char[10];
  static public final char [] unsignedArray = new char[10];
  static public final char [] negativeArray = new char[10];
  static public final byte [] positiveByteArray = new byte[10];
  static public final byte [] unsignedByteArray = new byte[10];
  static public final byte [] negativeByteArray = new byte[10];
  
  /**
   * Cached answer of displayInternal(); null means the parameter has not been read yet.
   */
  static private Boolean displayInternal = null;
  static private boolean displayInternal()
    {
    if (displayInternal != null) return displayInternal.booleanValue();
    final String displaytype = RuntimeEnvironment.getGlobalParameter("display.0");
    if (displaytype != null)
      {
      if (displaytype.length() > 0)
        {
        switch(displaytype.charAt(0))
          {
          case 'I' :
          case 'i' :
            displayInternal = Boolean.valueOf(true);
            break;
          case 'E' :
          case 'e' :
            displayInternal = Boolean.valueOf(false);
            break;
          default :
            displayInternal = Boolean.valueOf(false);
            break;
          }
        }
      else
        displayInternal = Boolean.valueOf(false);
      }
    else
      displayInternal = Boolean.valueOf(false);
      
    return displayInternal.booleanValue();
    }
  static public String getPositiveDigits() { return positiveDigits; }
  static public String getUnsignedDigits() { return unsignedDigits; }
  static public String getNegativeDigits() { return negativeDigits; }
  static public char getPositiveChar()     { return positiveChar; }
  static public char getNegativeChar()     { return negativeChar; }
  static public char getDecimalChar()      { return decimalChar; }

  /**
   * Decode tables indexed by character code. Each entry is the digit character '0' to '9' that the
   * stored character stands for, or char 0 when the character is not in that map. Because the
   * digit '0' is itself a non-zero char, 0 can serve as the not-found marker.
   */
  private static final char [] indexPositive = new char[256];
  private static final char [] indexNegative = new char[256];

  /***********************************************************************************/
  /**
   * Static method to set the datatype default for DISPLAY fields
   */
  static public void setDatatype(int dt)
    {
    // Each case sets all three digit maps and every sign and decimal character, so switching data
    // type leaves none of the previous choices behind. The tables are rebuilt from these values
    // afterwards.
    switch(dt)
      {
      case 4 : // ASCII-01//
        positiveDigits = "{ABCDEFGHI";
        unsignedDigits = "0123456789";
        negativeDigits = "}JKLMNOPQR";
        negativeChar = '-';
        positiveChar = '+';
        decimalChar = '.';
        negativeByte = '-';
        positiveByte = '+';
        decimalByte = '.';
        break;
      case 3 : // EBCDIC //
        // These maps are built from character codes below 256, so each one still fits the
        // 256-entry index tables.
        positiveDigits = new StringBuffer(10).
                           append((char)0xc0).
                           append((char)0xc1).
                           append((char)0xc2).
                           append((char)0xc3).
                           append((char)0xc4).
                           append((char)0xc5).
                           append((char)0xc6).
                           append((char)0xc7).
                           append((char)0xc8).
                           append((char)0xc9).toString();
        unsignedDigits = new StringBuffer(10).
                           append((char)0xf0).
                           append((char)0xf1).
                           append((char)0xf2).
                           append((char)0xf3).
                           append((char)0xf4).
                           append((char)0xf5).
                           append((char)0xf6).
                           append((char)0xf7).
                           append((char)0xf8).
                           append((char)0xf9).toString();
        negativeDigits = new StringBuffer(10).
                           append((char)0xd0).
                           append((char)0xd1).
                           append((char)0xd2).
                           append((char)0xd3).
                           append((char)0xd4).
                           append((char)0xd5).
                           append((char)0xd6).
                           append((char)0xd7).
                           append((char)0xd8).
                           append((char)0xd9).toString();
        negativeChar = '`';
        positiveChar = 'N';
        decimalChar = 'K';
        negativeByte = (byte)0x60;
        positiveByte = (byte)'N';
        decimalByte = 'K';
        break;
      case 2 : // ASCII //
        positiveDigits = "0123456789";
        unsignedDigits = "0123456789";
        negativeDigits = "IJKLMNOPQR";
        negativeChar = '-';
        positiveChar = '+';
        decimalChar = '.';
        negativeByte = '-';
        positiveByte = '+';
        decimalByte = '.';
        break;
      case 1 : // NOCHANGE //
      default :
        positiveDigits = "0123456789";
        unsignedDigits = "0123456789";
        negativeDigits = "pqrstuvwxy";
        positiveChar = '+';
        negativeChar = '-';
        decimalChar = '.';
        positiveByte = '+';
        negativeByte = '-';
        decimalByte = '.';
        break;
      }

    // The tables are cleared first so that a character belonging only to the previous data type no
    // longer decodes as a digit.
    for (int i=0; i<256; i++)
      indexPositive[i] = indexNegative[i] = 0;

    // Positive and unsigned digits share indexPositive. Unsigned entries are written second, so
    // they win for any character present in both maps. In the ASCII-01 case, 'A' and '1' both
    // decode to '1'.
    int len = positiveDigits.length();
    for (int i=0; i<len; i++)
      {
      indexPositive[positiveDigits.charAt(i)] = (char)('0' + i);
      positiveArray[i] = positiveDigits.charAt(i);
      positiveByteArray[i] = (byte)positiveDigits.charAt(i);
      }

    len = unsignedDigits.length();
    for (int i=0; i<len; i++)
      {
      indexPositive[unsignedDigits.charAt(i)] = (char)('0' + i);
      unsignedArray[i] = unsignedDigits.charAt(i);
      unsignedByteArray[i] = (byte)unsignedDigits.charAt(i);
      }

    // Negative digits go to their own table. With the default map, 'p' decodes to '0' and 'y' to
    // '9', and finding a character here is what tells fillFromMemoryNow the value is negative.
    len = negativeDigits.length();
    for (int i=0; i<len; i++)
      {
      indexNegative[negativeDigits.charAt(i)] = (char)('0' + i);
      negativeArray[i] = negativeDigits.charAt(i);
      negativeByteArray[i] = (byte)negativeDigits.charAt(i);
      }
    }

  static
    {
    // setDatatype(0) falls into the default case, so the tables are filled before any Display is
    // read or written.
    setDatatype(0);
    }

  /*****************************************************************************
   ** public   Numeric conditionCode
   **
   ** Purpose   Exposes the special field that records the return/condition code
   ** Returns   NA
   *****************************************************************************/
  public static final Numeric conditionCode = Numeric.conditionCode;
  /*****************************************************************************
   ** public   Numeric tally
   **
   ** Purpose   Exposes the special TALLY field
   ** Returns   NA
   *****************************************************************************/
  public static final Numeric tally = Numeric.tally;
  
  /*****************************************************************************
   ** public ZonedDescription getZonedDescription()
   **
   ** Purpose   Exposes the current DISPLAY sign and digit maps as a ZonedDescription object
   ** Imports
   ** Returns   ZonedDescription
   *****************************************************************************/
  static private ZonedDescription zonedDescription = null;
  /**
   * Every instance hands back the one shared description.
   */
  @Override
  public ZonedDescription getZonedDescriptionInstance()
    {
    return getZonedDescription();
    }
  public static final ZonedDescription getZonedDescription()
    {
    // Created once, on first request. The anonymous class reads the static fields on each call
    // rather than holding copies, so the same object reflects any later setDatatype call.
    if (zonedDescription != null)
      return zonedDescription;

    zonedDescription = new ZonedDescription()
        {
          @Override
          public String  getPositiveDigits() { return positiveDigits; }
          @Override
          public String  getUnsignedDigits() { return unsignedDigits; }
          @Override
          public String  getNegativeDigits() { return negativeDigits; }
          @Override
          public String  getPackedSigns()    { return packedSigns; }
          @Override
          public char    getPositiveChar()   { return positiveChar; }
          @Override
          public char    getNegativeChar()   { return negativeChar; }
          @Override
          public char    getDecimalChar()    { return decimalChar; }
        };

      return zonedDescription;
      }

  /*! @} */

  // ************************************************************************************
  // Implement abstract methods
  //

  /*! \name Abstract Methods
  *************************************************************************************/
  /*****************************************************************************
   ** public comparableByteArray copy()
   **
   ** Purpose   Makes a copy/clone of the entire object
   ** Imports
   ** Returns   comparableByteArray
   *****************************************************************************/
  @Override
  public final comparableByteArray copy()
    {
    // Clearing fillArray makes the copy allocate its own decode buffer on its first read from
    // memory.
    final Display result = (Display)super.copy();
    result.fillArray = null;

    return result;
    }

  /*****************************************************************************
   ** public Numeric odoNumeric()
   **
   ** Purpose   Called when a new ODO value has been moved into the control field.
   **           Resizes the OCCURS DEPENDING ON group and its parents.
   ** Imports
   ** Returns   Display
   *****************************************************************************/
  @Override
  public final Numeric odoNumeric() 
    {
    // The group holding the table gets a new size of element size times the current occurrence
    // count. Each further ancestor then grows by the change multiplied by its own maxIndex, and
    // the multiplier builds up level by level. Example: an element of 5 bytes with occurs() 3 and
    // a group formerly 10 gives 15 and a difference of 5, so a grandparent with maxIndex 2 grows
    // by 10. Nothing changes when findOdo returns null.
    final Variable odo = findOdo();
    if (odo != null)
      {
      int newSize = odo.itemSize * odo.occurs();
      int difference = newSize - odo.parent.itemSize;
      odo.parent.itemSize = newSize;
      Variable parent = odo.parent.parent;
      while (parent != null)
        {
        difference *= parent.maxIndex;
        parent.itemSize += difference;
        parent = parent.parent;
        }
      }

    return this;
    }

  /*****************************************************************************
   ** public String toNumericString()
   **
   ** Purpose   Returns a numerically valid string.  If the the string were ever re-evaluated for numeric
   **           content e.g. {@link Numeric#isValid()} etc. the result should evaluate as a legal number.
   **           The string may include a decimal point and decimal digits
   ** Imports
   ** Returns   String
   ** Notes:    Updates the value from memory before building the string
   *****************************************************************************/
  @Override
  public final String toNumericString()
    {
    // A clean field is refreshed from memory first. The cached numericString is then reused until
    // fillFromMemoryNow clears it.
    if (!dirty) updateFromMemory(false);
     if (numericString != null) return numericString;

    int desiredLength = length();
    // A separate sign occupies one of the length() positions but is not a digit, so it is left out
    // of the padded width.
    if (signPosition == 4 || signPosition == 5)
      --desiredLength;

    String result = value.toString();
    // Negative values are zero-padded after the minus sign. Example: length 5, signPosition 3 and
    // value -42 give desiredLength 6 and three inserted zeros, producing "-00042".
    if (result.charAt(0) == '-')
      {
      // Negative value
      ++desiredLength;  // sign is extra
      int insertLength = desiredLength - result.length();
      if (insertLength > 0)
        {
        char [] resultBuffer = new char[desiredLength];
        resultBuffer[0] = '-';
        int length = result.length();
        for (int i=1; i<=insertLength; i++)
          resultBuffer[i] = '0';
        result.getChars(1,length,resultBuffer,insertLength+1);
        // With alwaysFlush set, the padded string is returned without being cached.
        if (alwaysFlush) return new String(resultBuffer);
        return numericString = new String(resultBuffer);
        }
      }
    else
      {
      // Positive values get leading zeros, so length 5 and value 42 give "00042". A string already
      // at or beyond the width is returned and cached as it is.
      int insertLength = desiredLength - result.length();
      if (insertLength > 0)
        {
        // add leading 0's
        int length = result.length();
        char [] resultBuffer = new char[desiredLength];
        for (int i=0; i<insertLength; i++)
          resultBuffer[i] = '0';
        result.getChars(0,length,resultBuffer,insertLength);
        if (alwaysFlush) return new String(resultBuffer);
        return numericString = new String(resultBuffer);
        }
      }

    return  numericString = result; 
    }

  /*****************************************************************************
   ** public String toDisplayString()
   **
   ** Purpose   Returns a displayable string that may include non-numeric characters e.g. sign, decimal character, etc...
   ** Imports
   ** Returns   String
   *****************************************************************************/
  @Override
  public final String toDisplayString()
    {
    if (displayInternal()) return toString();

    return super.toDisplayString();
    }

  /*****************************************************************************
   ** public String toInspectString()
   **
   ** Purpose   Returns the current value as a string
   ** Imports
   ** Returns   String
   **
   ** Notes:    Updates the contents from working memory
   *****************************************************************************/
  @Override
  final public String toInspectString()
    {
    // Unlike toNumericString, this returns the value's own string with no zero padding and no
    // caching.
    if (!dirty) updateFromMemory(false);
    return value.toString();
    }

  /*****************************************************************************
   ** public int getAcceptSize()
   **
   ** Purpose   Returns number of characters retrieved by an ACCEPT operation
   ** Imports
   ** Returns   int
   ** NOTES:    Includes a character for the sign and for the decimal point where present
   *****************************************************************************/
  @Override
  public final int getAcceptSize()
    {
    // An embedded sign (positions 2 and 3) shares a digit's byte in storage but needs its own
    // character when typed, and a decimal point also needs one. Example: length 5, signPosition 3
    // and place 2 give 7. Separate signs (4 and 5) are already counted inside length().
    int result = length();
    if (signPosition == 2 || signPosition == 3) ++result;
    if (place > 0) ++result;

    return result;
    }

  /*****************************************************************************
   ** public  void calcStoreSize()
   **
   ** Purpose   Calculates the internal storage size, excluding a separate sign
   ** Imports
   ** Returns   NA
   *****************************************************************************/
  @Override
  final public void calcStoreSize()
    {
    // A separate leading or trailing sign takes one byte of length() that holds no digit, so
    // length 6 with signPosition 4 gives storeSize 5.
    if (signPosition == 4 || signPosition == 5) storeSize = length() - 1;
    else storeSize = length();
    }

  /**
   * Gets the argument type for the sign position
   */
  @Override
  public int getArgumentType()
    {
    // Sign positions other than 0, 2, 3, 4 and 5 are treated like 3.
    switch (signPosition)
      {
      case 0:  return 1;
      case 2:  return 5;
      case 3:  return 3;
      case 4:  return 4;
      case 5:  return 2;
      default: return 3;
      }
    }

  /*****************************************************************************
   ** int relativeKeyLength()
   **
   ** Purpose   Returns RELATIVE key length
   *****************************************************************************/
  @Override
  public int relativeKeyLength()
    {
      return length();
      }

  /*! @} */

  // ************************************************************************************
  // Override Variable marshal methods
  //
  
  /*! \name Marshal Methods
  *************************************************************************************/
  /**
   *  Returns the type info
   *
   */
  @Override
  public int getType() { return getBasicType(16); }

  /**
   *  Reads the DISPLAY digits from memory into the Bignum value
   *
   */
  private transient char[] fillArray;

  /**
   * Decodes the stored characters into fillArray, where slot 0 holds the sign ('0' or '-') and
   * later slots hold the digits plus at most one '.'. The first store characters are then parsed
   * into value. The buffer is length()+2: one sign slot, up to length() digits, and the point.
   */
  @Override
  public final void fillFromMemoryNow()
    {
    try
      {
      if (fillArray == null) fillArray = new char[length()+2];
      fillArray[0] = '0';
      // Any cached numericString is dropped because value is about to change.
      numericString = null;
      int address = pointerAddress;
      if (scale > 0)
        {
        // With scaling, the digits are read as though place were place minus scale (when place is
        // positive). movingPoint then applies scale and that adjusted place to the parsed value.
        byte temporaryPlace = place;
        if (place > 0) temporaryPlace -= scale;

        int store = 1;
        // decimal is the index of the first stored character after the point. A trailing separate
        // sign is not a digit, so it moves that index one to the left. A leading separate sign is
        // counted in length() and needs no change.
        int decimal = length() - temporaryPlace;
        if (signPosition == 5) --decimal;
        for (int i=0; i<length(); i++)
          {
          char bc = pointerMemory.getChar(address++);
          // A separate sign character is not a digit: a plus is skipped, and a minus only sets
          // slot 0.
          if (bc == positiveChar)
            continue;

          if (bc == negativeChar)
            {
            fillArray[0] = '-';
            continue;
            }

          // The point is inserted before the character is looked up, so it lands in place even
          // when that character is then dropped.
          if (i == decimal) fillArray[store++] = '.';
          char foundDigit = indexPositive[bc];
          // Not a positive or unsigned digit. A negative digit both sets the sign and stores its
          // digit, while a character in neither table is skipped.
          if (foundDigit == 0)
            {
            foundDigit = indexNegative[bc];
            if (foundDigit > 0)
              {
              fillArray[0] = '-';
              fillArray[store++] = foundDigit;
              }

            continue;
            }

          fillArray[store++] = foundDigit;
          }
        try
          {
          // If the characters do not parse, value falls back to a new Bignum instead of failing
          // the read.
          value = new Bignum(fillArray,store);
          }
        catch (Exception e)
          {
          value = new Bignum();
          }
        value.movingPoint(scale,temporaryPlace);
        }
      else
        {
        int store = 1;
        // Example: length 5, place 2, signPosition 3, with stored "001" followed by '2' and 'u'
        // under the default maps. A '.' is added before index 3, and 'u' decodes through
        // indexNegative to '5' and sets slot 0 to '-'. This gives "-001.25" with store 7, which
        // parses as -1.25.
        int decimal = length() - place;
        if (signPosition == 5) --decimal;
        for (int i=0; i<length(); i++)
          {
          char bc = pointerMemory.getChar(address++);
          if (bc == positiveChar)
            continue;

          if (bc == negativeChar)
            {
            fillArray[0] = '-';
            continue;
            }

          if (i == decimal) fillArray[store++] = '.';
          char foundDigit = indexPositive[bc];
          // Same lookup as in the scaled branch: a negative digit sets the sign and keeps its
          // digit, and an unknown character is skipped.
          if (foundDigit == 0)
            {
            foundDigit = indexNegative[bc];
            if (foundDigit > 0)
              {
              fillArray[store++] = foundDigit;
              fillArray[0] = '-';
              }

            continue;
            }

          fillArray[store++] = foundDigit;
          }
        try
          {
          value = new Bignum(fillArray,store);
          }
        catch (Exception e)
          {
          value = new Bignum();
          }
        }
      }
    catch (Exception e)
      {
      // Any other failure is reported as a runtime error naming the field.
      CobolException.runtimeError("Error in DISPLAY retrieval of " + getQualifiedCobolName(),e);
      }
    }

  /*****************************************************************************
   ** public void flushToMemoryNow()
   **
   ** Purpose   Writes the Bignum value to memory as DISPLAY digits
   *****************************************************************************/
  @Override
  public final void flushToMemoryNow()
    {
    // Renders value as a plain decimal string, then walks the stored positions from left to right.
    // Each position takes the string character at index load, or '0' when load falls before the
    // string or past its end, and the '.' itself is stepped over. Depending on signPosition, the
    // sign goes into the first or last digit's byte or into its own byte.
    try
      {
      // place is altered below for scaled fields and put back from bufferPlace at the end, because
      // every other method reads the field's real place.
      byte bufferPlace = place;
      Bignum storeValue = value;
      // Scaling shifts the value so that its stored digits line up with place: right by scale when
      // place is positive, left otherwise.
      if (scale > 0)
        {
        if (place > 0)
          {
          storeValue = value.movePointRight(scale);
          place -= scale;
          }
        else
          {
          storeValue = value.movePointLeft(scale);
          }
        }
      String temp = storeValue.toString();
      int length = temp.length();
      boolean negative = false;
      // Leading zeros before the point are removed so that decimal counts only real integer
      // digits. "0" and "-0" become empty, so every digit position gets '0'; "0.5" becomes ".5"
      // and "-0.5" becomes "-.5".
      check_temp:
        if (length >= 1)
        {
        char t1 = temp.charAt(0);
        negative = (t1 == '-');
        if (length == 1 && t1 == '0')
          {
          temp = "";
          length = 0;
          break check_temp;
          }
        if (length >= 2)
          {
          char t2 = temp.charAt(1);
          if (length == 2 && negative && t2 == '0')
            {
            temp = "";
            length = 0;
            break check_temp;
            }
          if (t1 == '0' && t2 == '.')
            {
            temp = temp.substring(1);
            --length;
            break check_temp;
            }
          if (length >= 3 && negative && t2 == '0' && temp.charAt(2) == '.')
            {
            temp = "-" + temp.substring(2);
            --length;
            break check_temp;
            }
          }
        }
      // decimal is the index of '.', or the string length when there is none, so it counts the
      // integer characters including any leading minus.
      int decimal = temp.indexOf('.');
      if (decimal < 0) decimal = length;
      int rightMost = length();
      if (signPosition == 5) --rightMost;
      // load is the string index that belongs in the first stored position: the integer character
      // count minus the number of integer digit positions. A negative load means leading zeros to
      // fill, and a large one drops high-order digits, so 12345 in a three-digit unsigned field
      // starts at load 2 and stores 345. A leading separate sign takes the first position, so load
      // moves on by one to match.
      int load = decimal - (rightMost - place);
      if (signPosition == 4) ++load;
      int address = pointerAddress;
      int itemSizeMinus1 = length() - 1;

      // For negative values, index 0 of the string is the minus sign, so these cases pad while
      // load is below 1 rather than below 0.
      if (negative)
        {
        switch (signPosition)
          {
          // The sign rides on the first digit's byte; the other positions use unsigned bytes.
          case 2: // sign embedded in first digit
            for (int i=0; i<length(); i++)
              {
              char c;
              if (load < 1)
                {
                c = '0';
                }
              else
                {
                if (load == decimal) ++load;
                c = load >= length ?
                    '0' :
                    temp.charAt(load);
                }
              if (i == 0)
                pointerMemory.setByte(address++,negativeByteArray[c - '0']);
              else
                pointerMemory.setByte(address++,unsignedByteArray[c - '0']);
              ++load;
              }
            break;
          // Example: -1.25 with length 5 and place 2 gives temp "-1.25", decimal 2 and load -1.
          // The positions take '0', '0', '1', '2' (load skips the point at 2) and '5', the last
          // one through negativeByteArray, which fillFromMemoryNow reads back as -1.25.
          case 3: // sign embedded in last digit
            for (int i=0; i<length(); i++)
              {
              char c;
              if (load < 1) // negative low values filled with 0's
                {
                c = '0';
                }
              else
                {
                if (load == decimal) ++load;
                c = load >= length ?
                    '0' :
                    temp.charAt(load);
                }
              if (i == itemSizeMinus1)
                pointerMemory.setByte(address++,negativeByteArray[c - '0']);
              else
                pointerMemory.setByte(address++,unsignedByteArray[c - '0']);
              ++load;
              }
            break;
            // The sign byte fills position 0 and the digits fill positions 1 onward, which is why
            // load was advanced by one.
            case 4: // separate leading sign
              pointerMemory.setByte(address++,negativeByte);
              for (int i=1; i<length(); i++)
                {
                if (load < 1)
                   {
                   pointerMemory.setByte(address++,unsignedByteArray[0]);
                   }
                else
                   {
                   if (load == decimal) ++load;
                   if (load >= length)
                     pointerMemory.setByte(address++,unsignedByteArray[0]);
                   else
                     pointerMemory.setByte(address++,unsignedByteArray[temp.charAt(load) - '0']);
                   }
                ++load;
                }
              break;
            // Digits fill all but the last position, which takes the sign byte; rightMost was
            // reduced by one for the same reason.
            case 5: // separate trailing sign
              for (int i=0; i<itemSizeMinus1; i++)
                {
                if (load < 1)
                   {
                   pointerMemory.setByte(address++,unsignedByteArray[0]);
                   }
                else
                   {
                   if (load == decimal) ++load;
                   if (load >= length)
                     pointerMemory.setByte(address++,unsignedByteArray[0]);
                   else
                     pointerMemory.setByte(address++,unsignedByteArray[temp.charAt(load) - '0']);
                   }
                ++load;
                }
              pointerMemory.setByte(address++,negativeByte);
              break;
          }
        }
      else
        {
        switch (signPosition)
          {
          // Every position takes an unsigned digit byte, and no sign is stored.
          case 0: // unsigned
            for (int i=0; i<length(); i++)
              {
              if (load < 0)
                {
                pointerMemory.setByte(address++,unsignedByteArray[0]);
                }
              else
                {
                if (load == decimal) ++load;
                if (load >= length)
                  pointerMemory.setByte(address++,unsignedByteArray[0]);
                else
                  pointerMemory.setByte(address++,unsignedByteArray[temp.charAt(load) - '0']);
                }
              ++load;
              }
            break;
          // The positive sign rides on the first digit through positiveByteArray.
          case 2: // sign embedded in first digit
            for (int i=0; i<length(); i++)
              {
              char c;
              if (load < 0)
                {
                c = '0';
                }
              else
                {
                if (load == decimal) ++load;
                c = load >= length ?
                    '0' :
                    temp.charAt(load);
                }
              if (i == 0)
                pointerMemory.setByte(address++,positiveByteArray[c - '0']);
              else
                pointerMemory.setByte(address++,unsignedByteArray[c - '0']);
              ++load;
              }
            break;
          // Example: 12.5 with length 5 and place 2 gives decimal 2 and load -1. The positions
          // take '0', '1', '2', then '5' after skipping the point, then '0' past the string's end
          // for the last position, written through positiveByteArray: 012.50.
          case 3: // sign embedded in last digit
            for (int i=0; i<length(); i++)
              {
              char c;
              if (load < 0)
                {
                c = '0';
                }
              else
                {
                if (load == decimal) ++load;
                c = load >= length ?
                    '0' :
                    temp.charAt(load);
                }
              if (i == itemSizeMinus1)
                pointerMemory.setByte(address++,positiveByteArray[c - '0']);
              else
                pointerMemory.setByte(address++,unsignedByteArray[c - '0']);
              ++load;
              }
            break;
          // The positive sign byte leads, followed by the digits in positions 1 onward.
          case 4: // separate leading sign
            pointerMemory.setByte(address++,positiveByte);
            for (int i=1; i<length(); i++)
              {
              if (load < 0)
                {
                pointerMemory.setByte(address++,unsignedByteArray[0]);
                }
              else
                {
                if (load == decimal) ++load;
                if (load >= length)
                  {
                  pointerMemory.setByte(address++,unsignedByteArray[0]);
                  }
                else
                  {
                  pointerMemory.setByte(address++,unsignedByteArray[temp.charAt(load) - '0']);
                  }
                }
              ++load;
              }
            break;
          // Digits fill all but the last position, and the positive sign byte goes last.
          case 5 : // separate trailing sign
            for (int i=0; i<length()-1; i++)
              {
              if (load < 0)
                {
                pointerMemory.setByte(address++,unsignedByteArray[0]);
                }
              else
                {
                if (load == decimal) ++load;
                if (load >= length)
                  {
                  pointerMemory.setByte(address++,unsignedByteArray[0]);
                  }
                else
                  {
                  pointerMemory.setByte(address++,unsignedByteArray[temp.charAt(load) - '0']);
                  }
                }
              ++load;
              }
            pointerMemory.setByte(address++,positiveByte);
            break;
          }
        }
      // Restores the place saved before scaling changed it.
      place = bufferPlace;
      }
    catch (Exception e)
      {
      // Failures are reported as runtime errors naming the field.
      CobolException.runtimeError("Error in DISPLAY storage of " + getQualifiedCobolName(),e);
      }
    }

  }
