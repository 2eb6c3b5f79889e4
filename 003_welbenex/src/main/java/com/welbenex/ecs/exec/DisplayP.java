/*
 * DisplayP keeps a COBOL numeric value as ASCII digit characters in a Memory region starting at
 * pointerAddress, and places the sign in one of several layouts chosen by signPosition. Static
 * tables built once map each digit to its positive or negative byte, where a negative overpunched
 * digit uses the letters p through y. fillFromMemoryNow parses the stored bytes into a Bignum in
 * value, and flushToMemoryNow writes value back right to left, using a long fast path when it can.
 * toNumericString and toInspectString re-read memory first whenever dirty is false, and
 * toNumericString caches its padded result in numericString.
 */
package com.welbenex.ecs.exec;

/**
 * This class implements the COBOL DISPLAY-P numeric datatype. The digits and
 * the sign are stored according to signPosition.
 */
public final class DisplayP extends BignumType implements Cloneable, comparableByteArray{
    private static final long serialVersionUID = 1999907802242966744L;

    public final String getClassName() {
        return "com.welbenex.ecs.exec.DisplayP";
    }

    public final String getUsage() {
        return "DisplayP";
    }
    
    /**
     * Cached result of the display.0 lookup; null means the global parameter has not been read
     * yet.
     */
    private static Boolean displayInternal= null;

    private static boolean displayInternal() {
        if (displayInternal != null) {      // once configured, it never changes
            return displayInternal;
        }
        // Only the first character of display.0 matters: 'I' or 'i' selects internal display, and
        // any other letter, an empty string or a missing parameter selects external display. The
        // result is cached, so later changes to the parameter are not seen.
        String displaytype= RuntimeEnvironment.getGlobalParameter("display.0");
        if (displaytype != null) {
            if (displaytype.length() > 0) {
                switch(displaytype.charAt(0)) {
                case 'I':
                case 'i':
                    displayInternal= true;
                    break;
                case 'E':
                case 'e':
                    displayInternal= false;
                    break;
                default:
                    displayInternal= false;
                    break;
                }
            } else {
                displayInternal= false;
            }
        } else {
            displayInternal= false;
        }
        return displayInternal;

    }
    public static final String positiveDigits  = "0123456789";
    public static final String unsignedDigits  = "0123456789";
    /**
     * Index i holds the overpunched form of digit i for a negative value, so a trailing -3 is
     * stored as 's' and a trailing -0 as 'p'.
     */
    public static final String negativeDigits  = "pqrstuvwxy";
    public static final String packedSigns     = "";              // no packed signs in ascii zones
    public static final char positiveChar      = '+';
    public static final char negativeChar      = '-';
    public static final char decimalChar       = '.';
    
    public static final byte positiveByte = (byte)positiveChar;
    public static final byte negativeByte = (byte)negativeChar;
    public static final byte decimalByte = (byte)decimalChar;

    /**
     * These arrays are sized here but filled by setDatatype, so their contents are valid only
     * after the static initializer has run.
     */
    public static final char [] positiveArray= new char [positiveDigits.length()];
    public static final char [] unsignedArray= new char [unsignedDigits.length()];
    public static final char [] negativeArray= new char [negativeDigits.length()];
    public static final byte [] positiveByteArray= new byte [positiveDigits.length()];
    public static final byte [] unsignedByteArray= new byte [unsignedDigits.length()];
    public static final byte [] negativeByteArray= new byte [negativeDigits.length()];

    private static final char [] indexPositive= new char[256];
    private static final char [] indexNegative= new char[256];

    static {
        // This block appears after the array declarations, so Java's textual initialization order
        // guarantees that the arrays exist before setDatatype writes into them.
        setDatatype();
    }

    private static void setDatatype() {
        int length = positiveDigits.length();
        for(int i=0;i<length;i++){
            indexPositive[positiveDigits.charAt(i)]= (char)(i+'0');
            positiveArray[i]= positiveDigits.charAt(i);
            positiveByteArray[i]= (byte)positiveDigits.charAt(i);
        }
        length = unsignedDigits.length();
        for(int i=0;i<length;i++){
            // unsignedDigits equals positiveDigits, so this loop rewrites the same indexPositive
            // entries with identical values.
            indexPositive[unsignedDigits.charAt(i)]= (char)(i+'0');
            unsignedArray[i]= unsignedDigits.charAt(i);
            unsignedByteArray[i]= (byte)unsignedDigits.charAt(i);
        }
        length = negativeDigits.length();
        for(int i=0;i<length;i++){
            indexNegative[negativeDigits.charAt(i)]= (char)(i+'0');
            negativeArray[i]= negativeDigits.charAt(i);
            negativeByteArray[i]= (byte)negativeDigits.charAt(i);
        }
    }

    private static ZonedDescription zonedDescription = null;

    /**
     * The descriptor is built on the first call and the same instance is returned afterwards; it
     * only exposes the static digit strings and sign characters of this class.
     */
    public static final ZonedDescription getZonedDescription () {
        if (zonedDescription != null) return zonedDescription;
        zonedDescription = new ZonedDescription() {
            @Override
            public String getPositiveDigits() {
                return positiveDigits;
            }
            @Override
            public String getUnsignedDigits() {
                return unsignedDigits;
            }
            @Override
            public String getNegativeDigits() {
                return negativeDigits;
            }
            @Override
            public String getPackedSigns() {
                return packedSigns;
            }
            @Override
            public char getPositiveChar() {
                return positiveChar;
            }
            @Override
            public char getNegativeChar() {
                return negativeChar;
            }
            @Override
            public char getDecimalChar() {
                return decimalChar;
            }
        };
        return zonedDescription;
    }

    @Override
    public ZonedDescription getZonedDescriptionInstance() {
        return getZonedDescription ();
    }

    /*
     * Adjusts the item sizes of the ODO's parents to the current occurrence count.
     * The place and scale are not changed by this method.
     */
    public final Numeric odoNumeric() {
        Variable odo = findOdo();

        if (odo != null) {
            // Worked example: if the ODO item is 5 bytes long and occurs() is 3, the parent
            // becomes 15 bytes; with an old parent size of 25, difference is -10.
            int newSize = odo.itemSize * odo.occurs();
            odo = odo.parent;
            int difference = newSize - odo.itemSize;
            odo.itemSize = newSize;
            odo = odo.parent;
            while(odo != null) {
                // The difference compounds upward, multiplied by each ancestor's maxIndex; with a
                // grandparent maxIndex of 2, the -10 above shrinks the grandparent by 20.
                difference *= odo.maxIndex;
                odo.itemSize += difference;
                odo = odo.parent;
            }
        }

        return this;
    }

    public DisplayP() {}

    public DisplayP(String setPic,String setValue) {
        super(setPic,setValue);
        calcStoreSize();
    }

    public DisplayP(int itemSize,byte place,byte scale,byte signPosition) {
        this.itemSize= itemSize;
        this.place= place;
        this.scale= scale;
        this.picLength= itemSize;
        this.signPosition= signPosition;
        pointerMemory= new Memory(itemSize);
        calcStoreSize();
    }

    public DisplayP(int number) {
        this((long)number);
    }

    /**
     * Default layout: 18 digit positions, no decimal places, and a trailing overpunched sign
     * (signPosition 3).
     */
    public DisplayP(long number) {
        this.itemSize= 18;
        this.place= 0;
        this.maxIndex= 1;
        pointerMemory= new Memory(itemSize);
        this.signPosition= 3;
        this.picLength= itemSize;

        calcStoreSize();

        move(number);
    }

    /**
     * Same 18-position trailing-sign layout as the long constructor, but with 9 decimal places.
     */
    public DisplayP(String text) {
        this.itemSize= 18;
        this.place= 9;
        this.maxIndex= 1;
        pointerMemory= new Memory(itemSize);
        this.signPosition= 3;
        this.picLength= itemSize;

        // If text contains a '.' and it's not the same as our decimal character
        // replace it with ours.
        char c = getDecimal();
        // Only the first '.' is replaced; with a decimal character of ',', "12.5" becomes "12,5"
        // before it is moved in.
        if (c != '.') {
            int i;
            i = text.indexOf('.');
            if (i >= 0) {
                if (i == 0) {
                    text = c + text.substring(1);

                } else if (i == (text.length()-1)) {
                    text = text.substring(0, text.length()-1) + c;

                } else {
                    text = text.substring(0, i) + c + text.substring(i+1);
                }
            }
        }
        calcStoreSize();

        move(text);
    }
    
    public int getUsageNumber() {
        return 0;
    }
    /*
     * This method will fill the currently in-use value from the current
     * contents of the Memory instance.
     */
     public final void fillFromMemoryNow() {
         value= null;
         try {
             numericString       = null;
             int _bufferOffset   = pointerAddress;
             // Bignum parses length() bytes from pointerAddress as DISPLAY-P digits, applying
             // place and scale.
             value               = new Bignum(pointerMemory,_bufferOffset,length(),place,scale,Bignum.InternalRep.DisplayP);
             
             // Non-numeric contents clear dirty, so toNumericString and toInspectString will read
             // memory again on their next call.
             if(value.isiAmNotNumeric()){
                 dirty= false;
             }
         }
         catch(Exception e) {
             CobolException.runtimeError("Error in DISPLAY-P retrieval of " +getQualifiedCobolName(),e);
         }
         // Reached when parsing threw after runtimeError reported it; the item then reads as zero
         // instead of leaving value null.
         if (value == null) {
             value= new Bignum(0);
         }
     }
     
     @SuppressWarnings("fallthrough") /* Removes fall-through warning */
	public final void flushToMemoryNow() {
         if (LogSetup.IS_LOGGING) {
             LogSetup.LOGGER.finest("hello. getName()="+getName()+". ");
         }
         try {
             if (value.fitsInLong()) {
                 // When place is 0 but scale is positive, the long is taken at the scale position
                 // instead.
                 int bignumPlace = (scale>0 && place == 0) ? scale : place;
                 long l = value.getLong(bignumPlace);
                 int _bufferOffset = pointerAddress;
                 boolean sign = false;
                 // offset starts at the end of the field, and digits are written right to left by
                 // repeated l % 10; once l reaches 0 the remaining positions get '0', and digits
                 // that do not fit are dropped, so 1234 in a 3-digit field stores "234".
                 int offset = _bufferOffset + lengthBO();
                 sign = (l < 0);
                 if(sign){
                     l = -l;
                 }
                  switch(signPosition) { // SEPARATE     :4
                                         // PACKED       :0
                                         // NONE         :1
                                         // LEADING      :2
                                         // TRAILING     :3
                                         // LEADSEPARATE :4
                                         // TRAILSEPARATE:5
                  case 4:
                      // The leading separate sign takes the first byte, then control falls through
                      // to the plain digit loop for the remaining positions.
                      pointerMemory.setByte(_bufferOffset++,(sign ? negativeByte : positiveByte));
                  case 0:
                      while (offset>_bufferOffset) {
                          pointerMemory.setByte(--offset,(byte)('0'+(int)(l %10)));
                          l /=10;
                      }
                      break;
                  case 5:
                      // The trailing separate sign takes the last byte, and the digits fill the
                      // bytes before it.
                      pointerMemory.setByte(--offset,(sign ? negativeByte : positiveByte));
                      while (offset>_bufferOffset) {
                          pointerMemory.setByte(--offset,(byte)('0'+(int)(l %10)));
                          l /=10;
                      }
                      break;
                  case 3:
                      // The units digit is written as a sign-encoded byte; -125 in 4 positions
                      // stores "012u", since 'u' is negative 5.
                      pointerMemory.setByte(--offset,(sign ? negativeByteArray[(int)(l%10)] : positiveByteArray[(int)(l%10)]));
                      l/=10;
                      while (offset>_bufferOffset) {
                          pointerMemory.setByte(--offset,(byte)('0'+(int)(l %10)));
                          l /=10;
                      }
                      break;
                  case 2:
                      // The first byte is skipped while the lower digits are filled, and then
                      // whatever digit is left in l is written there with the sign encoding; -125
                      // in 4 positions gives "p125".
                      _bufferOffset++;
                      while (offset>_bufferOffset) {
                          pointerMemory.setByte(--offset,(byte)('0'+(int)(l %10)));
                          l /=10;
                      }
                      pointerMemory.setByte(--_bufferOffset,(sign ? negativeByteArray[(int)(l %10)] : positiveByteArray[(int)(l %10)]));
                  }
             } else {
                 /*
                  * Value doesn't fit in a long. Move the string representation
                  * with the decimal point compacted out of the number.
                  */
                 int _bufferOffset= pointerAddress;
                 // The slow path works on the decimal string: the '-' is stripped into neg, and
                 // the last '.' is removed, so the digits line up with the field's implied decimal
                 // point.
                 String str = value.toString();
                 boolean neg = false;
                 if (str.charAt(0) == '-') {
                     neg = true;
                     str = str.substring(1);
                 }
                 
                 // Remove decimal point
                 int len = str.length();
                 int dec = -1;
                 for (int i = len - 1; i >= 0; --i) {
                     if (str.charAt(i) == '.') {
                         dec = i;
                         break;
                     }
                 }
                 if (dec > 0) {
                     str = str.substring(0, dec) + str.substring(dec+1);
                     --len;
                     
                 } else if (dec == 0) {  // just in case
                     str = str.substring(1);
                     --len;
                 }
                     
                 // Move string into Memory using signPosition
                 int offset = _bufferOffset + length(pointerMemory.getTopOfMemory()-_bufferOffset);
                 switch(signPosition) { // SEPARATE     :4
                                        // PACKED       :0
                                        // NONE         :1
                                        // LEADING      :2
                                        // TRAILING     :3
                                        // LEADSEPARATE :4
                                        // TRAILSEPARATE:5
                 case 4:
                     pointerMemory.setByte(_bufferOffset++,(neg ? negativeByte : positiveByte));
                 case 0:
                     while (offset>_bufferOffset) {
                         // len serves as a read cursor moving backward through str; after str runs
                         // out, the remaining high-order positions get '0'.
                         pointerMemory.setChar(--offset, (len-- > 0) ? str.charAt(len) : '0');
                     }
                     break;
                 case 5:
                     pointerMemory.setByte(--offset,(neg ? negativeByte : positiveByte));
                     while (offset>_bufferOffset) {
                         pointerMemory.setChar(--offset, (len-- > 0) ? str.charAt(len) : '0');
                     }
                     break;
                 case 3:
                     // Only one branch of the outer conditional runs, so len is decremented just
                     // once for the signed units digit.
                     pointerMemory.setByte(--offset,neg ? negativeByteArray[(len-- > 0) ? str.charAt(len) - '0' : 0] : positiveByteArray[(len-- > 0) ? str.charAt(len) - '0' : 0]);
                     while (offset>_bufferOffset) {
                         pointerMemory.setChar(--offset,(len-- > 0) ? str.charAt(len) : '0');
                     }
                     break;
                 case 2:
                     _bufferOffset++;
                     while (offset>_bufferOffset) {
                         pointerMemory.setChar(--offset, (len-- > 0) ? str.charAt(len) : '0');
                     }
                     // Like the trailing case, but the high-order digit left at the cursor
                     // receives the sign encoding at the first byte.
                     pointerMemory.setByte(--_bufferOffset,neg ? negativeByteArray[(len-- > 0) ? str.charAt(len)-'0' : 0] : positiveByteArray[(len-- > 0) ? str.charAt(len)-'0' : 0]);
                 }
             }
         } catch(Exception e) {
             CobolException.runtimeError("Error in DISPLAY-P storage of " + getQualifiedCobolName(), e);
         }
     }

     public final String toNumericString() {
         // dirty false means memory may hold newer data than value, so the value is re-parsed
         // before the string is built.
         if (!dirty) {
             updateFromMemory(false);
         }
         if(numericString != null) {
             return(numericString);
         }
         int targetLength=length();
         // A separate sign takes a byte that holds no digit, so the digit count is one less than
         // the field length.
         if (signPosition==4 || signPosition==5) {
             --targetLength; // need to account for extra character position from sign
         }
         String result= value.toString();
         
         // again need to insert 0s after the sign
         if (result.charAt(0) == '-') {
             // Example: a 5-digit trailing field holding -42 gives targetLength 6, l = 3, and the
             // result "-00042", with the zeros after the minus sign.
             ++targetLength; // The post-insertion positional value is one longer
             int l = targetLength-result.length();

             if (l > 0) {
                 char[] c= new char[targetLength];
                 c[0] = '-';
                 final int resultLength= result.length();
                 for(int i=1; i<=l; i++) {
                     c[i]= '0';
                 }
                 result.getChars (1, resultLength, c, l+1);
                 // With alwaysFlush set, the padded string is returned without caching, so every
                 // call rebuilds it.
                 if (alwaysFlush) {
                     return new String(c);
                 }
                 return numericString= new String(c);
             }
             
         } else {
             int l = targetLength-result.length();
             if (l > 0) {
                 final int resultLength= result.length();
                 char[] c= new char[targetLength];

                 for(int i=0; i < l; i++) {
                     c[i]= '0';
                 }
                 result.getChars(0, resultLength, c, l);
                 if (alwaysFlush) {
                     return new String(c);
                 }
                 return numericString= new String(c);
             }
         }
         // Reached when no padding is needed, including when the value string is longer than the
         // target; it is cached as is.
         numericString= result;
         return(result);
    }

     /*
      * Display prints in external format unless display.0 begins with the
      * letter I or the letter i, in which case the internal (signed) version
      * is displayed.
      */
     public final String toDisplayString() {
         if (displayInternal() == true) {
             return toString();
         }
         // Only fields with no decimal places and an unsigned or separate sign skip the superclass
         // formatting.
         if (place <= 0) {
             // Unsigned and separate signs print the same in external format
             if (signPosition == 0 ||
                 signPosition == 4 ||
                 signPosition == 5) {
                 return toString();
             }
         }
         return super.toDisplayString();
     }

    /**
     * Get a string value of this numeric item suitable for inspection
     * without regard to any insertions that might be applied when
     * actually displaying.
     * @return String
     */
    public final String toInspectString() {
        if (!dirty) {
            updateFromMemory(false);
        }
        return value.toString();
    }

    public final int getAcceptSize() {
        // Example: 3 significant digits in a trailing overpunched field with place 2 gives 3 + 1 +
        // 1 = 5. Separate signs (4 and 5) add no position here.
        int digitCount= value.getSigDigits();
        int count= digitCount;
        switch(signPosition) { // SEPARATE     :4
        // PACKED       :0
        // NONE         :1
        // LEADING      :2
        // TRAILING     :3
        case 3:
        case 2:
            count++;
        }
        if(place > 0) {
            count++;   // The decimal point needs to be counted
        }
        return count;
    }

    public final void calcStoreSize() {
        if (signPosition == 4 ||
            signPosition == 5) {
            // storeSize leaves out the separate sign byte, so it counts digit positions only.
            storeSize= length()-1;
        } else {
            storeSize= length();
        }
    }

    public int getArgumentType() {
        // Each signPosition maps to a fixed argument type code; positions not listed, such as 1,
        // fall back to 3, the same code as trailing.
        switch(signPosition) {  // SEPARATE     :4
                                // PACKED       :0
                                // NONE         :1
                                // LEADING      :2
                                // TRAILING     :3
        case 0:  return 1;
        case 2:  return 5;
        case 3:  return 3;
        case 4:  return 4;
        case 5:  return 2;
        }
        return  3;
    }

     @Override
    public int relativeKeyLength() {
        // The whole field, including any separate sign byte, is used as the relative key length.
        return(length());
    }     
    
	 public int getType() {
		 return getBasicType (16);
	 }

	public void initData() {
		// Every byte, including any sign position, is set to the character '0'.
		for (int i = 0; i < length(); i++)
			setChar(i, '0');
	}
}
