package com.welbenex.epli;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.BitSet;

/**
 * Describes each builtin type: the annotation for its declaration, its Java class and primitive,
 * and source templates for construction, assignment and default value. The tables below give the
 * result type of mixed operands and the text that converts one type into another.
 */
public enum EPLITYPES {
	/**
	 * Choose this element of the enumeration to translate a builtin type to
	 * a Java class.
	 * 
	 * BIT1 to Java Boolean
	 * BITn to Java java.util.BitSet
	 * BITVAR to Java java.util.BitSet
	 * CHAR to Java String with specified length
	 * CHARVAR to Java String
	 * COMPLEX to Java Complex
	 * FIXEDBIN07 to Java Byte
	 * FIXEDBIN15 to Java Short
	 * FIXEDBIN31 to Java Integer
	 * FIXEDBIN63 to Java Long
	 * FIXEDBINn to Java java.math.BigInteger
	 * FIXEDDECpq to Java BigDecimal
	 * FLOATBIN32 to Java Float
	 * FLOATBIN64 to Java Double
	 * FLOATDEC06 to Java Float
	 * FLOATDEC16 to Java Double
	 * PICTURE9 to Java Picture class
	 * PICTUREX to Java Picture class
	 */
	//enum name  annotations  java class name                java primitive name	constructor  							assignment								code arithmetic
	AREA(null,               "Area",                        "byte[]",            "new Area((short)?)",                    "$ = ?",                                false),
	/**
	 * ARGUMENT, BASED and POINTER all map to Pointer<!>, so eplitypeofjavaclass resolves
	 * "Pointer<!>" to ARGUMENT, which is listed first.
	 */
	ARGUMENT(null,           "Pointer<!>",                  null,                "new Pointer<!>()",                      "$.assign(?)",                          false),   // This is used for most referenced arguments.  It works for primitive,
	//                                                                                                                                                                // builtin, structures/arrays, and structured arguments.  The Java
	//                                                                                                                                                                // class name goes in the ! position.
	ARRAY(null,              "Array<!>",                    "![]",               "new Array<!(?,?,?)",                    "$ = ?",                                false),
	BASED(null,              "Pointer<!>",                  null,                "new Pointer<!>()",                      "$.assign(?)",                          false, "null"),
	BIT1(null,               "Boolean",                     "boolean",           "Boolean.valueOf(?)",                     "$ = ?",                                false, "Boolean.FALSE"),
	BITn("@BIT(#)",          "BitN",  "long",        "valueOf(new long[]{(long)?})",             "$ = ?",                                false, "0"),
	BITVAR("@BIT(#) @VARY",         "BitN",  "long",        "valueOf(new long[]{(long)?})",             "$ = ?",                                false, "0"),
	BUFFER(null,             "byte[]",            "byte[]",      "new byte[?]()",                         "$ = ?",                                false),
	/**
	 * A fixed CHAR starts as the empty string padded or cut to its declared length, where # is
	 * replaced by that length.
	 */
	CHAR("@CHAR(#)",                "String",                      "char[]",            "new String(?)",                         "$ = ?",                                false, "EPLIConversion.toFixedChar(#, \"\")"),
	CHARVAR("@CHAR(#) @VARY",       "String",                      "char[]",            "new String(?)",                         "$ = ?",                                false, "\"\""),
	/**
	 * Besides the numeric types, COMPLEX is coded arithmetic, and its constructor takes two
	 * values, with two defaults given.
	 */
	COMPLEX(null,            "Complex",                     "float",             "Complex.valueOf(?, ?)",              "$ = ?",                                true, "(double)0.0", "(double)0.0"),
	CONDITION(null,          "Condition",                   null,                "new Condition(?, ?)",                   "$ = ?",                                false,"Condition.CONDITION.UNKNOWN","Condition.MessagesAndCodes.UNKNOWN"),
	CONTROLLED(null,         "java.util.Stack<!>",          "![]",               "new java.util.Stack<!>()",              "$.push(?)",                            false),
	FILE(null,               "PLIFile",                     null,                "new PLIFile()",                         "$ = ?",                                false),
	FILERECORD(null,         "PLIRecord",                   null,                "new PLIRecord()",                       "$ = ?",                                false),
	FILESTREAM(null,         "PLIStream",                   null,                "new PLIStream()",                       "$ = ?",                                false),
	FIXEDBIN07(null,         "Byte",                        "byte",              "Byte.valueOf((byte)?)",              "$ = ?",                                true, "0"),
	FIXEDBIN15(null,         "Short",                       "short",             "Short.valueOf((short)?)",            "$ = ?",                                true, "0"),
	FIXEDBIN31(null,         "Integer",                     "int",               "Integer.valueOf((int)?)",              "$ = ?",                                true, "0"),
	FIXEDBIN63(null,         "Long",                        "long",              "Long.valueOf((long)?)",              "$ = ?",                                true, "0"),
	FIXEDBINn(null,          "java.math.BigInteger",        "long",              "java.math.BigInteger.valueOf(?)",      "$ = ?",                                true, "0"),
	FIXEDBINpq(null,         "FixedBin",             "long",              "new FixedBin(?, ?, ?)", "$ = ?",                                true, "(double)0.0"),
	FIXEDDECpq(null,         "java.math.BigDecimal",        "double",            "java.math.BigDecimal.valueOf(?, ?)",   "$ = ?",                                true, "(long)0", "(int)0"),
	FLOATBIN32(null,         "Float",                       "float",             "Float.valueOf(?)",              "$ = ?",                                true, "(float)0.0"),
	FLOATBIN64(null,         "Double",                      "double",            "Double.valueOf(?)",              "$ = ?",                                true, "(double)0.0"),
	FLOATBINn(null,          "java.math.BigDecimal",        "double",            "java.math.BigDecimal.valueOf(?, ?)",   "$ = ?",                                true, "(long)0", "(int)0"),
	FLOATDEC06(null,         "Float",                       "float",             "Float.valueOf(?)",              "$ = ?",                                true, "(long)0", "(int)0"),
	FLOATDEC16(null,         "Double",                      "double",            "Double.valueOf(?)",              "$ = ?",                                true, "(long)0", "(int)0"),
	FLOATDECpq(null,         "java.math.BigDecimal",        "double",            "java.math.BigDecimal.valueOf(?, ?)",   "$ = ?",                                true, "(long)0", "(int)0"),
	/**
	 * For GROUP, the second string slot holds a constructor pattern and the constructor slot is
	 * null, so constructorof() returns null for this type.
	 */
	GROUP(null,              "Group",                       "new ?()",           null,                                    "$.assign(?)",                          false),
	OFFSET(null,             "Offset<!>",                   null,                "new Offset<!>()",                       "$ = ?",                                false),
	ORDINAL(null,            "?",                           null,                "?",                                     "$ = ?",                                false),
	ORDINALCON(null,         "?",                           null,                "?",                                     "$ = ?",                                false),
	/**
	 * OTHER has empty templates and is the fallback for every failed lookup. convertto returns its
	 * expression unchanged.
	 */
	OTHER(null,              "",                            null,              "",                                      "",                                     false),
	PICTURE9("@PIC(?)",                "Picture",                     "double",            "new Picture(?, ?)",                  "$ = ?",                                false, "\"9(#)\"", "\"\""),
	PICTUREX("@PIC(?)",        "Picture",                      "char[]",            "new Picture(?, ?)",                  "$ = ?",                                false, "\"X(#)\"", "\"\""),
	POINTER(null,            "Pointer<!>",                  null,                "new Pointer<!>()",                      "$.assign(?)",                          false);

	/**
	 * Lists the constants that the lookup methods below search, in declaration order. A constant
	 * left out of this list can never be found by class name or by enum name.
	 */
	private static final EPLITYPES AllEPLITYPES[] = {
		AREA, ARGUMENT, ARRAY, BASED, 
		BIT1, BITn, BITVAR, BUFFER, 
		CHAR, CHARVAR, COMPLEX, CONDITION,
		CONTROLLED, FILE, FILERECORD, FILESTREAM, 
		FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, 
		FIXEDBINn, FIXEDBINpq, FIXEDDECpq,
		FLOATBIN32, FLOATBIN64, FLOATBINn,
		FLOATDEC06, FLOATDEC16, FLOATDECpq,
		GROUP, OFFSET, ORDINAL, ORDINALCON,
		OTHER, PICTURE9, PICTUREX, POINTER
	};

	// Result type of combining two operands: row is the first operand's ordinal,
	// column is the second operand's ordinal; null means no conversion.
	private static final EPLITYPES[][] BestConversion = {
			/* AREA    */ {  AREA, null, null, null, null, null, null, BUFFER,  null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* ARGUM   */ {  null, ARGUMENT, null, null, null, null, null, BUFFER,  null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* ARRAY   */ {  null, null, ARRAY, null, null, null, null, BUFFER,  null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* BASED   */ {  null, null, null, BASED, null, null, null, BUFFER,  null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* BIT1    */ {  null, null, null, null, BIT1, BITn, BITVAR, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, null, null, null, PICTURE9, PICTUREX, null},
			/* BITn    */ {  null, null, null, null, BITn, BITn, BITVAR, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, BITn, null, null, PICTURE9, PICTUREX, null},
			/* BITVAR  */ {  null, null, null, null, BITVAR, BITVAR, BITVAR, BUFFER,  null, null, null, null, null, null, null, null,  FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, BITVAR, null, null, PICTURE9, PICTUREX, null},
			/* BUFFER  */ {  BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER,  BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER,  BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER, BUFFER,  BUFFER, BUFFER, BUFFER, BUFFER, null, BUFFER, BUFFER, BUFFER},
			/* CHAR    */ {  null, null, null, null, CHAR, CHAR, CHAR, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  CHAR, CHAR, CHAR, CHAR, CHAR, CHAR, CHAR, CHAR, CHAR, CHAR, CHAR, CHAR, CHAR,  CHAR, CHAR, CHAR, CHAR, null, CHAR, CHAR, null},
			/* CHARVAR */ {  null, null, null, null, CHARVAR, CHARVAR, CHARVAR, BUFFER,  CHARVAR, CHARVAR, null, null, null, null, null, null,  CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR, CHARVAR,  CHARVAR, CHARVAR, CHARVAR, CHARVAR, null, CHARVAR, CHARVAR, null},
			/* COMPLEX */ {  null, null, null, null, null, null, null, BUFFER,  null, null, COMPLEX, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* COND    */ {  null, null, null, null, null, null, null, BUFFER,  null, null, null, CONDITION, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* CONTRO  */ {  null, null, null, null, null, null, null, BUFFER,  null, null, null, null, CONTROLLED, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* FILE    */ {  null, null, null, null, null, null, null, BUFFER,  null, null, null, null, null, FILE, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* FILEREC */ {  null, null, null, null, null, null, null, BUFFER,  null, null, null, null, null, null, FILERECORD, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* FILEST  */ {  null, null, null, null, null, null, null, BUFFER,  null, null, null, null, null, null, null, FILESTREAM,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null},
			/* FIXED0  */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FIXEDBIN07, null, null, FIXEDBIN07, null, null},
			/* FIXED1  */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN15, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FIXEDBIN15, null, null, FIXEDBIN15, null, null},
			/* FIXED3  */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN31, FIXEDBIN31, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FIXEDBIN31, null, null, FIXEDBIN31, null, null},
			/* FIXED6  */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN63, FIXEDBIN63, FIXEDBIN63, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FIXEDBIN63, null, null, FIXEDBIN63, null, null},
			/* FIXEDn  */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBINn, FIXEDBINn, FIXEDBINn, FIXEDBINn, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FIXEDBINn, null, null, FIXEDBINn, null, null},
			/* FIXEDpq */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBINpq, FIXEDBINpq, FIXEDBINpq, FIXEDBINpq, FIXEDBINpq, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FIXEDBINpq, null, null, FIXEDBINpq, null, null},
			/* FIXEDDEC*/ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDDECpq, FIXEDDECpq, FIXEDDECpq, FIXEDDECpq, FIXEDDECpq, FIXEDDECpq, FIXEDDECpq, FIXEDDECpq, FIXEDDECpq, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FIXEDDECpq, null, null, FIXEDDECpq, null, null},
			/* FLOATB3 */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FLOATBIN32, FLOATBIN32, FLOATBIN32, FLOATBIN32, FLOATBIN32, FLOATBIN32, FLOATBIN32, FLOATBIN32, FLOATBIN32, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FLOATBIN32, null, null, FLOATBIN32, null, null},
			/* FLOATB6 */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FLOATBIN64, FLOATBIN64, FLOATBIN64, FLOATBIN64, FLOATBIN64, FLOATBIN64, FLOATBIN64, FLOATBIN64, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FLOATBINn, null, null, FLOATBIN64, null, null},
			/* FLOATBn */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FLOATBINn, FLOATBINn, FLOATBINn, FLOATBINn, FLOATBINn, FLOATBINn, FLOATBINn, FLOATBINn, FLOATBINn, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FLOATBINn, null, null, FLOATBINn, null, null},
			/* FLOATD3 */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FLOATDEC06, FLOATDEC06, FLOATDEC06, FLOATDEC06, FLOATDEC06, FLOATDEC06, FLOATDEC06, FLOATDEC06, FLOATDEC06, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, FLOATDEC06, null, null, FLOATDEC06, null, null},
			/* FLOATD6 */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FLOATDEC16, FLOATDEC16, FLOATDEC16, FLOATDEC16, FLOATDEC16, FLOATDEC16, FLOATDEC16, FLOATDEC16, FLOATDEC16, FLOATBINn, FLOATDEC16, FLOATDEC16, FLOATDECpq,  null, null, FLOATDEC16, null, null, FLOATDEC16, null, null},
			/* FLOATDp */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FLOATDECpq, FLOATDECpq, FLOATDECpq, FLOATDECpq, FLOATDECpq, FLOATDECpq, FLOATDECpq, FLOATDECpq, FLOATDECpq, FLOATBINn, FLOATDECpq, FLOATDEC16, FLOATDECpq,  null, null, FLOATDECpq, null, null, FLOATDECpq, null, null},
			/* GROUP   */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  GROUP, null, null, null, null, null, null, null},
			/* OFFSET  */ {  null, null, null, null, null, null, null, BUFFER,  null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, OFFSET, null, null, null, null, null, null},
			/* ORDINAL */ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, ORDINAL, ORDINAL, null, PICTURE9, null, null},
			/* ORDINALCON*/{ null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, ORDINAL, ORDINALCON, null, PICTUREX, null, null},
			/* OTHER   */ {  null, null, null, null, null, null, null, BUFFER,  null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, OTHER, null, null, null},
			/* PICTURE9*/ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, FIXEDBINpq, FIXEDDECpq, FLOATBIN32, FLOATBIN64, FLOATBINn, FLOATDEC06, FLOATDEC16, FLOATDECpq,  null, null, PICTURE9, null, null, PICTURE9, PICTUREX, null},
			/* PICTUREX*/ {  null, null, null, null, null, null, null, BUFFER,  CHAR, CHARVAR, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, PICTUREX, null, null, PICTUREX, PICTUREX, null},
			/* POINTER */ {  null, null, null, null, null, null, null, BUFFER,  null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, null, null, null, null, null, null,  null, null, null, null, null, null, null, POINTER}
			};

	/*
	 * Conversion templates.  Each To<type> array is indexed by the ordinal of the
	 * source type; ? marks the source expression, # the target length.
	 */
	private final String[] ToBIT1 =   { null, "?.ref()", null, null,
								"?",                                  // from BIT1
								"Boolean.valueOf(?.get(0))",          // from BITn
								"Boolean.valueOf(?.get(0))",          // from BITVAR
								"Boolean.valueOf(?[0]==0\\?false:true)",// from BUFFER
								"Boolean.valueOf(\"'0'b\".equalIgnoreCase(?))", // from CHAR
								"Boolean.valueOf(\"'0'b\".equalIgnoreCase(?))", // from CHARVAR
								"Boolean.valueOf(?.intValue()!=0)",    // from COMPLEX
								null, null, null, null, null,
								"Boolean.valueOf(?.intValue()!=0)", // from FIXEDBIN07
								"Boolean.valueOf(?.intValue()!=0)", // from FIXEDBIN15
								"Boolean.valueOf(?.intValue()!=0)", // from FIXEDBIN31
								"Boolean.valueOf(?.intValue()!=0)", // from FIXEDBIN63
								"Boolean.valueOf(?.intValue()!=0)", // from FIXEDBINn
								"Boolean.valueOf(?.intValue()!=0)", // from FIXEDBINpq
								"Boolean.valueOf(?.intValue()!=0)", // from FIXEDDECpq
								"Boolean.valueOf(?.intValue()!=0)", // from FLOATBIN32
								"Boolean.valueOf(?.intValue()!=0)", // from FLOATBIN64
								"Boolean.valueOf(?.intValue()!=0)", // from FLOATBINn
								"Boolean.valueOf(?.intValue()!=0)", // from FLOATDEC06
								"Boolean.valueOf(?.intValue()!=0)", // from FLOATDEC16
								"Boolean.valueOf(?.intValue()!=0)", // from FLOATDECpq
								null, null, null, null, null,
								"Boolean.valueOf(?.intValue()!=0)", // from PICTURE9
								"Boolean.valueOf(?.intValue()!=0)", // from PICTUREX
								null};
	private final String[] ToBITn =   { null, "?.ref()", null, null,
								"BitSet.valueOf(new byte[]{(byte)(?\\?1:0)})",    // from BIT1
								"?",                                  // from BITn
								"?",                                  // from BITVAR
								"BitSet.valueOf(?)",                  // from BUFFER
								"BitSet.valueOf(?.getBytes())",       // from CHAR
								"BitSet.valueOf(?.getBytes())",       // from CHARVAR
								"BitSet.valueOf(new long[]{?.longValue()})", // from COMPLEX
								null, null, null, null, null,
								"BitSet.valueOf(new byte[]{?.byteValue()})", // from FIXEDBIN07
								"BitSet.valueOf(new long[]{?.longValue()})", // from FIXEDBIN15
								"BitSet.valueOf(new long[]{?.longValue()})", // from FIXEDBIN31
								"BitSet.valueOf(new long[]{?.longValue()})", // from FIXEDBIN63
								"BitSet.valueOf(new long[]{?.longValue()})", // from FIXEDBINn
								"BitSet.valueOf(new long[]{?.longValue()})", // from FIXEDBINpq
								"BitSet.valueOf(new long[]{?.longValue()})", // from FIXEDDECpq
								"BitSet.valueOf(new long[]{?.longValue()})", // from FLOATBIN32
								"BitSet.valueOf(new long[]{?.longValue()})",// from FLOATBIN64
								"BitSet.valueOf(new long[]{?.longValue()})",// from FLOATBINn
								"BitSet.valueOf(new long[]{?.longValue()})", // from FLOATDEC06
								"BitSet.valueOf(new long[]{?.longValue()})", // from FLOATDEC16
								"BitSet.valueOf(new long[]{?.longValue()})", // from FLOATDECpq
								null, null, null, null, null,
								"BitSet.valueOf(new long[]{?.longValue()})",  // from PICTURE9
								"BitSet.valueOf(new long[]{?.longValue()})",  // from PICTUREX
								null};
	/**
	 * Shares the same array as ToBITn, so editing one array also changes the other.
	 */
	private final String[] ToBITVAR = ToBITn;

	private final String[] ToBUFFER = { null, "?.ref()", null, null,
								"new ByteBuffer().append(?)", // from BIT1
								"new ByteBuffer().append(?)", // from BITn
								"new ByteBuffer().append(?)", // from BITVAR
								"new ByteBuffer().append(?)", // from BUFFER
								"new ByteBuffer().append(?)", // from CHAR
								"new ByteBuffer().append(?)", // from CHARVAR
								"new ByteBuffer().append(?)",// from COMPLEX
								null, null, null, null, null,
								"new ByteBuffer().append(?)",// from FIXEDBIN07
								"new ByteBuffer().append(?)",// from FIXEDBIN15
								"new ByteBuffer().append(?)",// from FIXEDBIN31
								"new ByteBuffer().append(?)",// from FIXEDBIN63
								"new ByteBuffer().append(?)",// from FIXEDBINn
								"new ByteBuffer().append(?)",// from FIXEDBINpq
								"new ByteBuffer().append(?)",// from FIXEDDECpq
								"new ByteBuffer().append(?)",// from FLOATBIN32
								"new ByteBuffer().append(?)",// from FLOATBIN64
								"new ByteBuffer().append(?)",// from FLOATBINn
								"new ByteBuffer().append(?)",// from FLOATDEC06
								"new ByteBuffer().append(?)",// from FLOATDEC16
								"new ByteBuffer().append(?)",// from FLOATDECpq
								null, null, null, null,
								"new ByteBuffer().append(?.toString())", // from OTHER
								"new ByteBuffer().append(?)",// from PICTURE9
								"new ByteBuffer().append(?)",// from PICTUREX
								null};
	private final String[] ToCHAR =    { null, "?.ref()", null, null,
								"EPLIConversion.toFixedChar(?.booleanValue()\\?\"'1'b\":\"'0'b\",@)",    // from BIT1
								null,                                  // from BITn
								null,                                  // from BITVAR
								"EPLIConversion.toFixedChar(new String(?))",                  // from BUFFER
								"EPLIConversion.toFixedChar(?,#)", // from CHAR
								"EPLIConversion.toFixedChar(?,#)", // from CHARVAR
								"EPLIConversion.toFixedChar(?.toString(),#)",// from COMPLEX
								null, null, null, null, null,
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FIXEDBIN07
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FIXEDBIN15
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FIXEDBIN31
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FIXEDBIN63
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FIXEDBINn
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FIXEDBINpq
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FIXEDDECpq
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FLOATBIN32
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FLOATBIN64
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FLOATBINn
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FLOATDEC06
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FLOATDEC16
								"EPLIConversion.toFixedChar(?.toString(),#)",// from FLOATDECpq
								null, null, null, null,
								"?.toString()",                                // from OTHER
								"EPLIConversion.toFixedChar(?.toString(),#)",// from PICTURE9
								"EPLIConversion.toFixedChar(?.toString(),#)",// from PICTUREX
								null};
	private final String[] ToCHARVAR = { null, "?.ref()", null, null,
								"EPLIConversion.toVarChar(?.booleanValue()\\?\"'1'b\":\"'0'b\",#)",    // from BIT1
								"EPLIConversion.toVarChar(?,#)", // from BITn
								null,                                  // from BITVAR
								"EPLIConversion.toVarChar(new String(?),#)",                  // from BUFFER
								"EPLIConversion.toVarChar(?,#)", // from CHAR
								"EPLIConversion.toVarChar(?,#)", // from CHARVAR
								"EPLIConversion.toVarChar(?.toString(),#)",// from COMPLEX
								null, null, null, null, null,
								"EPLIConversion.toVarChar(?.toString(),#)",// from FIXEDBIN07
								"EPLIConversion.toVarChar(?.toString(),#)",// from FIXEDBIN15
								"EPLIConversion.toVarChar(?.toString(),#)",// from FIXEDBIN31
								"EPLIConversion.toVarChar(?.toString(),#)",// from FIXEDBIN63
								"EPLIConversion.toVarChar(?.toString(),#)",// from FIXEDBINn
								"EPLIConversion.toVarChar(?.toString(),#)",// from FIXEDBINpq
								"EPLIConversion.toVarChar(?.toString(),#)",// from FIXEDDECpq
								"EPLIConversion.toVarChar(?.toString(),#)",// from FLOATBIN32
								"EPLIConversion.toVarChar(?.toString(),#)",// from FLOATBIN64
								"EPLIConversion.toVarChar(?.toString(),#)",// from FLOATBINn
								"EPLIConversion.toVarChar(?.toString(),#)",// from FLOATDEC06
								"EPLIConversion.toVarChar(?.toString(),#)",// from FLOATDEC16
								"EPLIConversion.toVarChar(?.toString(),#)",// from FLOATDECpq
								"EPLIConversion.toVarChar(?.toString(),#)",// from GROUP
								null, null, null, null,
								"?.toString()",                              // from PICTURE9
								"EPLIConversion.toVarChar(?.toString(),@)",// from PICTUREX
								"EPLIConversion.toVarChar(?.toString(),@)",// from POINTER
								null};
	private final String[] ToCOMPLEX = { null, "?.ref()", null, null,
								null,                                    // from BIT1
								null,                                  // from BITn
								null,                                  // from BITVAR
								"Complex.valueOf(new ByteBuilder().append(?).nextComplex())",                  // from BUFFER
								"Complex.valueOf(?, 0.0)",             // from CHAR
								"Complex.valueOf(?, 0.0)",             // from CHARVAR
								"?",                                    // from COMPLEX
								null, null, null, null, null,
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FIXEDBIN07
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FIXEDBIN15
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FIXEDBIN31
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FIXEDBIN63
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FIXEDBINn
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FIXEDBINpq
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FIXEDDECpq
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FLOATBIN32
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FLOATBIN64
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FLOATBINn
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FLOATDEC06
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FLOATDEC16
								"Complex.valueOf(?.doubleValue(), 0.0)", // from FLOATDECpq
								null, null, null, null,
								"Complex.valueOf(?.doubleValue(), 0.0)", // from OTHER
								"Complex.valueOf(?.doubleValue(), 0.0)", // from PICTURE9
								null,                                    // from PICTUREX
								null};
	private final String[] ToFIXEDBIN07 =     {null, "?.ref()", null, null,
								"Byte.valueOf(?.booleanValue()\\?(byte)1:(byte)0)",    // from BIT1
								null,                                  // from BITn
								null,                                  // from BITVAR
								"Byte.valueOf(?[0])",                   // from BUFFER
								"Byte.valueOf(Byte.parseByte(?))",      // from CHAR
								"Byte.valueOf(Byte.parseByte(?))",      // from CHARVAR
								"Byte.valueOf(?.byteValue())",           // from COMPLEX
								null, null, null, null, null,
								"?",                       // from FIXEDBIN07
								"Byte.valueOf((byte)(?))",// from FIXEDBIN15
								"Byte.valueOf((byte)(?))",// from FIXEDBIN31
								"Byte.valueOf((byte)(?))",// from FIXEDBIN63
								"Byte.valueOf(?.byteValue())",// from FIXEDBINn
								"Byte.valueOf(?.byteValue())",// from FIXEDBINpq
								"Byte.valueOf(?.byteValue())",// from FIXEDDECpq
								"Byte.valueOf(?.byteValue())",// from FLOATBIN32
								"Byte.valueOf(?.byteValue())",// from FLOATBIN64
								"Byte.valueOf(?.byteValue())",// from FLOATBINn
								"Byte.valueOf(?.byteValue())",// from FLOATDEC06
								"Byte.valueOf(?.byteValue())",// from FLOATDEC16
								"Byte.valueOf(?.byteValue())",// from FLOATDECpq
								null, null, null, null,
								"Byte.valueOf(?.byteValue())",// from OTHER
								"Byte.valueOf(?.byteValue())",// from PICTURE9
								null,
								null};
	private final String[] ToFIXEDBIN15 =     {null, "?.ref()", null, null,
								"Short.valueOf(?.booleanValue()\\?(short)1:(short)0)",    // from BIT1
								null,                                  // from BITn
								null,                                  // from BITVAR
								"Short.valueOf(new ByteBuilder().append(?).nextShort())",       // from BUFFER
								"Short.valueOf(Short.parseShort(?))",       // from CHAR
								"Short.valueOf(Short.parseShort(?))",       // from CHARVAR
								"Short.valueOf(?.shortValue())",               // from COMPLEX
								null, null, null, null, null,
								"Short.valueOf((short)(?))",               // from FIXEDBIN07
								"?",                 // from FIXEDBIN15
								"Short.valueOf((short)(?))",// from FIXEDBIN31
								"Short.valueOf((short)(?))",// from FIXEDBIN63
								"Short.valueOf(?.shortValue())",// from FIXEDBINn
								"Short.valueOf(?.shortValue())",// from FIXEDBINpq
								"Short.valueOf(?.shortValue())",// from FIXEDDECpq
								"Short.valueOf(?.shortValue())",// from FLOATBIN32
								"Short.valueOf(?.shortValue())",// from FLOATBIN64
								"Short.valueOf(?.shortValue())",// from FLOATBINn
								"Short.valueOf(?.shortValue())",// from FLOATDEC06
								"Short.valueOf(?.shortValue())",// from FLOATDEC16
								"Short.valueOf(?.shortValue())",// from FLOATDECpq
								null, null, null, null,
								"Short.valueOf(?.shortValue())",// from OTHER
								"Short.valueOf(?.shortValue())",// from PICTURE9
								null,
								null};
	private final String[] ToFIXEDBIN31 =     {null, "?.ref()", null, null,
								"Integer.valueOf(?.booleanValue()\\?(int)1:(int)0)",  // from BIT1
								null,                                  // from BITn
								null,                                  // from BITVAR
								"Integer.valueOf(new ByteBuilder().append(?).nextInt())",    // from BUFFER
								"Integer.valueOf(Integer.parseInt(?))",           // from CHAR
								"Integer.valueOf(Integer.parseInt(?))",           // from CHARVAR
								"Integer.valueOf(?.intValue())",                              // from COMPLEX
								null, null, null, null, null,
								"Integer.valueOf((int)(?))",               // from FIXEDBIN07
								"Integer.valueOf((int)(?))",               // from FIXEDBIN15
								"?",                  // from FIXEDBIN31
								"Integer.valueOf((int)(?))",// from FIXEDBIN63
								"Integer.valueOf(?.intValue())",// from FIXEDBINn
								"Integer.valueOf(?.intValue())",// from FIXEDBINpq
								"Integer.valueOf(?.intValue())",// from FIXEDDECpq
								"Integer.valueOf(?.intValue())",// from FLOATBIN32
								"Integer.valueOf(?.intValue())",// from FLOATBIN64
								"Integer.valueOf(?.intValue())",// from FLOATBINn
								"Integer.valueOf(?.intValue())",// from FLOATDEC06
								"Integer.valueOf(?.intValue())",// from FLOATDEC16
								"Integer.valueOf(?.intValue())",// from FLOATDECpq
								null, null, null, null,
								"Integer.valueOf(?.intValue())",// from OTHER
								"Integer.valueOf(?.intValue())",// from PICTURE9
								null,
								null};
	private final String[] ToFIXEDBIN63 =     {null, "?.ref()", null, null,
								"Long.valueOf(?.booleanValue()\\?(long)1:(long)0)",  // from BIT1
								null,                                  // from BITn
								null,                                  // from BITVAR
								"Long.valueOf(new ByteBuilder().append(?).nextLong())",    // from BUFFER
								"Long.valueOf(?.Long.parseLong(?)", // from CHAR
								"Long.valueOf(?.Long.parseLong(?)", // from CHARVAR
								"Long.valueOf(?.longValue()",                              // from COMPLEX
								null, null, null, null, null,
								"Long.valueOf((long)(?))",               // from FIXEDBIN07
								"Long.valueOf((long)(?))",               // from FIXEDBIN15
								"Long.valueOf((long)(?))",               // from FIXEDBIN31
								"?",                  // from FIXEDBIN63
								"Long.valueOf(?.longValue())",// from FIXEDBINn
								"Long.valueOf(?.longValue())",// from FIXEDBINpq
								"Long.valueOf(?.longValue())",// from FIXEDDECpq
								"Long.valueOf(?.longValue())",// from FLOATBIN32
								"Long.valueOf(?.longValue())",// from FLOATBIN64
								"Long.valueOf(?.longValue())",// from FLOATBINn
								"Long.valueOf(?.longValue())",// from FLOATDEC06
								"Long.valueOf(?.longValue())",// from FLOATDEC16
								"Long.valueOf(?.longValue())",// from FLOATDECpq
								null, null, null, null,
								"Long.valueOf(?.longValue())",// from OTHER
								"Long.valueOf(?.longValue())",// from PICTURE9
								null,
								null};
	private final String[] ToFIXEDBINn =     {null, "?.ref()", null, null,
								null,                                // from BIT1
								null,                                                      // from BITn
								null,                                                      // from BITVAR
								"new ByteBuilder().append(?).nextBigInteger()",            // from BUFFER
								"java.math.BigInteger.valueOf(?)",               // from CHAR
								"java.math.BigInteger.valueOf(?)",               // from CHARVAR
								"java.math.BigInteger.valueOf(?.longValue())",         // from COMPLEX
								null, null, null, null, null,
								"java.math.BigInteger.valueOf((long)(?))",               // from FIXEDBIN07
								"java.math.BigInteger.valueOf((long)(?))",               // from FIXEDBIN15
								"java.math.BigInteger.valueOf((long)(?))",               // from FIXEDBIN31
								"java.math.BigInteger.valueOf((long)(?))",               // from FIXEDBIN63
								"?",                  // from FIXEDBINn
								"java.math.BigInteger.valueOf(?.longValue())",   // from FIXEDBINpq
								"java.math.BigInteger.valueOf(?.longValue())",   // from FIXEDDECpq
								"java.math.BigInteger.valueOf(?.longValue())",   // from FLOATBIN32
								"java.math.BigInteger.valueOf(?.longValue())",   // from FLOATBIN64
								"java.math.BigInteger.valueOf(?.longValue())",   // from FLOATBINn
								"java.math.BigInteger.valueOf(?.longValue())",   // from FLOATDEC06
								"java.math.BigInteger.valueOf(?.longValue())",   // from FLOATDEC16
								"java.math.BigInteger.valueOf(?.longValue())",   // from FLOATDECpq
								null, null, null, null,
								"java.math.BigInteger.valueOf(?.longValue())",   // from OTHER
								"java.math.BigInteger.valueOf(?.longValue())",   // from PICTURE9
								null,
								null};
	private final String[] ToFIXEDBINpq =     {null, "?.ref()", null, null,
								null,                                // from BIT1
								null,                                                      // from BITn
								null,                                                      // from BITVAR
								"new ByteBuilder().append(?).nextFixedBin()",      // from BUFFER
								"FixedBin.valueOf(?)",               // from CHAR
								"FixedBin.valueOf(?)",               // from CHARVAR
								"FixedBin.valueOf(?.longValue())",             // from COMPLEX
								null, null, null, null, null,
								"FixedBin.valueOf((long)(?))",               // from FIXEDBIN07
								"FixedBin.valueOf((long)(?))",               // from FIXEDBIN15
								"FixedBin.valueOf((long)(?))",               // from FIXEDBIN31
								"FixedBin.valueOf((long)(?))",               // from FIXEDBIN63
								"FixedBin.valueOf(?.longValue())",               // from FIXEDBINn
								"?",                  // from FIXEDBINpq
								"FixedBin.valueOf(?.longValue())",   // from FIXEDDECpq
								"FixedBin.valueOf(?.longValue())",   // from FLOATBIN32
								"FixedBin.valueOf(?.longValue())",   // from FLOATBIN64
								"FixedBin.valueOf(?.longValue())",   // from FLOATBINn
								"FixedBin.valueOf(?.longValue())",   // from FLOATDEC06
								"FixedBin.valueOf(?.longValue())",   // from FLOATDEC16
								"FixedBin.valueOf(?.longValue())",   // from FLOATDECpq
								null, null, null, null, null,
								"FixedBin.valueOf(?.longValue())",   // from PICTURE9
								null,
								null};
	private final String[] ToFIXEDDECpq =     {null, "?.ref()", null, null,
								null,                                // from BIT1
								null,                                                      // from BITn
								null,                                                      // from BITVAR
								"new ByteBuilder().append(?).nextBigDecimal()",      // from BUFFER
								"java.math.BigDecimal.valueOf(?)",               // from CHAR
								"java.math.BigDecimal.valueOf(?)",               // from CHARVAR
								"java.math.BigDecimal.valueOf(?.doubleValue())",             // from COMPLEX
								null, null, null, null, null,
								"java.math.BigDecimal.valueOf(?.doubleValue())",               // from FIXEDBIN07
								"java.math.BigDecimal.valueOf(?.doubleValue())",               // from FIXEDBIN15
								"java.math.BigDecimal.valueOf(?.doubleValue())",               // from FIXEDBIN31
								"java.math.BigDecimal.valueOf(?.doubleValue())",               // from FIXEDBIN63
								"java.math.BigDecimal.valueOf(?.doubleValue())",               // from FIXEDBINn
								"java.math.BigDecimal.valueOf(?.doubleValue())",               // from FIXEDBINpq
								"?",  // from FIXEDDECpq
								"java.math.BigDecimal.valueOf(?.doubleValue())",   // from FLOATBIN32
								"java.math.BigDecimal.valueOf(?.doubleValue())",   // from FLOATBIN64
								"java.math.BigDecimal.valueOf(?.doubleValue())",   // from FLOATBINn
								"java.math.BigDecimal.valueOf(?.doubleValue())",   // from FLOATDEC06
								"java.math.BigDecimal.valueOf(?.doubleValue())",   // from FLOATDEC16
								"java.math.BigDecimal.valueOf(?.doubleValue())",   // from FLOATDECpq
								null, null, null, null, null,
								"java.math.BigDecimal.valueOf(?.doubleValue())",   // from PICTURE9
								null,
								null};
	private final String[] ToFLOATBIN32 =     {null, "?.ref()", null, null,
								null,                                // from BIT1
								null,                                                      // from BITn
								null,                                                      // from BITVAR
								"Float.valueOf(new ByteBuilder().append(?).nextFloat())",      // from BUFFER
								"Float.valueOf(?)",               // from CHAR
								"Float.valueOf(?)",               // from CHARVAR
								"Float.valueOf(?.floatValue())",             // from COMPLEX
								null, null, null, null, null,
								"Float.valueOf(?.floatValue())",               // from FIXEDBIN07
								"Float.valueOf(?.floatValue())",               // from FIXEDBIN15
								"Float.valueOf(?.floatValue())",               // from FIXEDBIN31
								"Float.valueOf(?.floatValue())",               // from FIXEDBIN63
								"Float.valueOf(?.floatValue())",               // from FIXEDBINn
								"Float.valueOf(?.floatValue())",               // from FIXEDBINpq
								"Float.valueOf(?.floatValue())",               // from FIXEDDECpq
								"?",  // from FLOATBIN32
								"Float.valueOf(?.floatValue())",   // from FLOATBIN64
								"Float.valueOf(?.floatValue())",   // from FLOATBINn
								"Float.valueOf(?.floatValue())",   // from FLOATDEC06
								"Float.valueOf(?.floatValue())",   // from FLOATDEC16
								"Float.valueOf(?.floatValue())",   // from FLOATDECpq
								null, null, null, null, null,
								"Float.valueOf(?.floatValue())",   // from PICTURE9
								null,
								null};
	private final String[] ToFLOATBIN64 =     {null, "?.ref()", null, null,
								null,                                // from BIT1
								null,                                                      // from BITn
								null,                                                      // from BITVAR
								"Double.valueOf(new ByteBuilder().append(?).nextDouble())",      // from BUFFER
								"Double.valueOf(?)",               // from CHAR
								"Double.valueOf(?)",               // from CHARVAR
								"Double.valueOf(?.doubleValue())",             // from COMPLEX
								null, null, null, null, null,
								"Double.valueOf(?.doubleValue())",               // from FIXEDBIN07
								"Double.valueOf(?.doubleValue())",               // from FIXEDBIN15
								"Double.valueOf(?.doubleValue())",               // from FIXEDBIN31
								"Double.valueOf(?.doubleValue())",               // from FIXEDBIN63
								"Double.valueOf(?.doubleValue())",               // from FIXEDBINn
								"Double.valueOf(?.doubleValue())",               // from FIXEDBINpq
								"Double.valueOf(?.doubleValue())",               // from FIXEDDECpq
								"Double.valueOf(?.doubleValue())",               // from FLOATBIN32
								"?",  // from FLOATBIN64
								"Double.valueOf(?.doubleValue())",   // from FLOATBINn
								"Double.valueOf(?.doubleValue())",   // from FLOATDEC06
								"Double.valueOf(?.doubleValue())",   // from FLOATDEC16
								"Double.valueOf(?.doubleValue())",   // from FLOATDECpq
								null, null, null, null, null,
								"Double.valueOf(?.doubleValue())",   // from PICTURE9
								null,
								null};
	private final String[] ToFLOATBINn =         {null, "?.ref()", null, null,
								null,                                // from BIT1
								null,                                                      // from BITn
								null,                                                      // from BITVAR
								"Double.valueOf(new ByteBuilder().append(?).nextDouble())",      // from BUFFER
								"Double.valueOf(?)",               // from CHAR
								"Double.valueOf(?)",               // from CHARVAR
								"Double.valueOf(?.doubleValue())",             // from COMPLEX
								null, null, null, null, null,
								"Double.valueOf(?.doubleValue())",               // from FIXEDBIN07
								"Double.valueOf(?.doubleValue())",               // from FIXEDBIN15
								"Double.valueOf(?.doubleValue())",               // from FIXEDBIN31
								"Double.valueOf(?.doubleValue())",               // from FIXEDBIN63
								"Double.valueOf(?.doubleValue())",               // from FIXEDBINn
								"Double.valueOf(?.doubleValue())",               // from FIXEDBINpq
								"Double.valueOf(?.doubleValue())",               // from FIXEDDECpq
								"Double.valueOf(?.doubleValue())",               // from FLOATBIN32
								"Double.valueOf(?.doubleValue())",               // from FLOATBIN64
								"?",   // from FLOATBINn
								"Double.valueOf(?.doubleValue())",   // from FLOATDEC06
								"Double.valueOf(?.doubleValue())",   // from FLOATDEC16
								"Double.valueOf(?.doubleValue())",   // from FLOATDECpq
								null, null, null, null, null,
								"Double.valueOf(?.doubleValue())",   // from PICTURE9
								null,
								null};
	private final String[] ToFLOATDEC06 =    {null, "?.ref()", null, null,
								null,                                     // from BIT1
								null,                                                      // from BITn
								null,                                                      // from BITVAR
								"Float.valueOf(new ByteBuilder().append(?).nextFloat())", // from BUFFER
								"Float.valueOf(?)",                 // from CHAR
								"Float.valueOf(?)",                 // from CHARVAR
								"Float.valueOf(?.floatValue())",                  // from COMPLEX
								null, null, null, null, null,
								"Float.valueOf(?.floatValue())", // from FIXEDBIN07
								"Float.valueOf(?.floatValue())",  // from FIXEDBIN15
								"Float.valueOf(?.floatValue())",  // from FIXEDBIN31
								"Float.valueOf(?.floatValue())", // from FIXEDBIN63
								"Float.valueOf(?.floatValue())",  // from FIXEDBINn
								"Float.valueOf(?.floatValue())",   // from FIXEDBINpq
								"Float.valueOf(?.floatValue())",   // from FIXEDDECpq
								"((float) ?)",            // from FLOATBIN32
								"Float.valueOf(?.floatValue())",   // from FLOATBIN64
								"Float.valueOf(?.floatValue())",   // from FLOATBINn
								"((float) ?)",                   // from FLOATDEC06
								"Float.valueOf(?.floatValue())",          // from FLOATDEC16
								"Float.valueOf(?.floatValue())", // from FLOATDECpq
								null, null, null, null, null,
								"Float.valueOf(?.floatValue())", // from PICTURE9
								null, null};
	private final String[] ToFLOATDEC16 = {null, "?.ref()", null, null,
								null,       // from BIT1
								null,      // from BITn
								null,        // from BITVAR
								"Double.valueOf(new ByteBuilder().append(?).nextDouble())", // from BUFFER
								"Double.valueOf(?)",  // from CHAR
								"Double.valueOf(?)", // from CHARVAR
								"Double.valueOf(?.doubleValue())", // from COMPLEX
								null, null, null, null, null,
								"Double.valueOf(?.doubleValue())", // from FIXEDBIN07
								"Double.valueOf(?.doubleValue())",  // from FIXEDBIN15
								"Double.valueOf(?.doubleValue())",  // from FIXEDBIN31
								"Double.valueOf(?.doubleValue())", // from FIXEDBIN63
								"Double.valueOf(?.doubleValue())",  // from FIXEDBINn
								"Double.valueOf(?.doubleValue())",   // from FIXEDBINpq
								"Double.valueOf(?.doubleValue())",   // from FIXEDDECpq
								"Double.valueOf(?.doubleValue())",   // from FLOATBIN32
								"((double) ?)",            // from FLOATBIN64
								"Double.valueOf(?.doubleValue())",   // from FLOATBINn
								"Double.valueOf(?.doubleValue())",   // from FLOATDEC06
								"((double) ?)",                   // from FLOATDEC16
								"Double.valueOf(?.doubleValue())",          // from FLOATDECpq
								null, null, null, null, null,
								"Double.valueOf(?.doubleValue())", // from PICTURE9
								null, null};
	/**
	 * Shares the same array as ToFIXEDDECpq, so editing one array also changes the other.
	 */
	private final String[] ToFLOATDECpq = ToFIXEDDECpq;
	private final String[] ToPICTURE9 = {null, "?.ref()", null, null,
								null,      // from BIT1
								null,       // from BITn
								null,      // from BITVAR
								"Picture.valueOf(new ByteBuilder().append(?).nextPicture())", // from BUFFER
								"Picture.valueOf(?)",                       // from CHAR
								"Picture.valueOf(?)",                        // from CHARVAR
								"Picture.valueOf(?.doubleValue())",          // from COMPLEX
								null, null, null, null, null,
								"Picture.valueOf(?.byteValue())",            // from FIXEDBIN07
								"Picture.valueOf(?.shortValue())",           // from FIXEDBIN15
								"Picture.valueOf(?.intValue())",             // from FIXEDBIN31
								"Picture.valueOf(?.longValue())",            // from FIXEDBIN63
								"Picture.valueOf(?.longValue())",            // from FIXEDBINn
								"Picture.valueOf(?.doubleValue())",          // from FIXEDBINpq
								"Picture.valueOf(?.doubleValue())",          // from FIXEDDECpq
								"Picture.valueOf(?.floatValue())",           // from FLOATBIN32
								"Picture.valueOf(?.doubleValue())",          // from FLOATBIN64
								"Picture.valueOf(?.doubleValue())",          // from FLOATBINn
								"Picture.valueOf(?.doubleValue())",          // from FLOATDEC06
								"Picture.valueOf(?.doubleValue())",          // from FLOATDEC16
								"Picture.valueOf(?.doubleValue())",          // from FLOATDECpq
								null, null, null, null,
								null, "?", null, null};
	private final String[] ToPICTUREX = {null, "?.ref()", null, null,
								null,          // from BIT1
								null,          // from BITn
								null,          // from BITVAR
								"Picture.valueOf(new ByteBuilder().append(?).nextPicture())", // from BUFFER
								"Picture.valueOf(?)",                       // from CHAR
								"Picture.valueOf(?)",                       // from CHARVAR
								"Picture.valueOf(?.doubleValue())",         // from COMPLEX
								null, null, null, null, null,
								"Picture.valueOf(?.byteValue())",           // from FIXEDBIN07
								"Picture.valueOf(?.shortValue())",          // from FIXEDBIN15
								"Picture.valueOf(?.intValue())",            // from FIXEDBIN31
								"Picture.valueOf(?.longValue())",           // from FIXEDBIN63
								"Picture.valueOf(?.longValue())",           // from FIXEDBINn
								"Picture.valueOf(?.doubleValue())",         // from FIXEDBINpq
								"Picture.valueOf(?.doubleValue())",         // from FIXEDDECpq
								"Picture.valueOf(?.floatValue())",          // from FLOATBIN32
								"Picture.valueOf(?.doubleValue())",         // from FLOATBIN64
								"Picture.valueOf(?.doubleValue())",         // from FLOATBINn
								"Picture.valueOf(?.doubleValue())",         // from FLOATDEC06
								"Picture.valueOf(?.doubleValue())",         // from FLOATDEC16
								"Picture.valueOf(?.doubleValue())",         // from FLOATDECpq
								null, null, null, null, null, "?", "?", null};
	/**
	 * Every source type from AREA through BASED, and BUFFER, passes through unchanged into an
	 * ARGUMENT. Primitives and builtins are wrapped in a Pointer of their boxed class.
	 */
	private final String[] ToARGUMENT = {"?","?","?","?",                 // from AREA, ARGUMENT, ARRAY, BASED
								"new Pointer<Boolean>(?)",     // from BIT1
								"new Pointer<java.util.Bitset>(?)",                                               // from BITn
								"new Pointer<java.util.Bitset>(?)",                                                // from BITVAR
								"?",                              // from BUFFER
								"new Pointer<String>(?)",                                // from CHAR
								"new Pointer<String>(?)",                                 // from CHARVAR
								"new Pointer<Complex>(?)",                                // from COMPLEX
								"?", "?", "?", "?", "?",
								"new Pointer<Byte>(?)",                            // from FIXEDBIN07
								"new Pointer<Short>(?)",                           // from FIXEDBIN15
								"new Pointer<Integer>(?)",                             // from FIXEDBIN31
								"new Pointer<Long>(?)",                            // from FIXEDBIN63
								"new Pointer<java.math.BigInteger>(?)", // from FIXEDBINn
								"new Pointer<FixedBin>(?)",               // from FIXEDBINpq
								"new Pointer<java.math.BigDecimal>(?)",               // from FIXEDDECpq
								"new Pointer<Float>(?)",               // from FLOATBIN32
								"new Pointer<Double>(?)",              // from FLOATBIN64
								"new Pointer<java.math.BigDecimal>(?)",           // from FLOATBINn
								"new Pointer<Float>(?)",               // from FLOATDEC06
								"new Pointer<Double>(?)",              // from FLOATDEC16
								"new Pointer<java.math.BigDecimal>(?)",               // from FLOATDECpq
								"?", "?", "?", "?", null,
							"?",
							"?",
							"?"};

	/**
	 * Maps a target type's ordinal to its template array. A null entry means nothing can be
	 * converted to that type, and convertto returns null.
	 */
	private final String[][] FromTo = { null, // from AREA
								ToARGUMENT,                                // from ARGUMENT
								null, // from ARRAY
								null, // from BASED
								ToBIT1,                                  // from BIT1
								ToBITn,// from BITn
								ToBITVAR,// from BITVAR
								ToBUFFER,                                // from BUFFER
								ToCHAR,                                  // from CHAR
								ToCHARVAR,                                // from CHARVAR
								ToCOMPLEX,                                  // from COMPLEX
								null, // from CONDITION
								null, // from CONTROLLED
								null, // from FILE
								null, // from FILEREC
								null, // from FILESTR
								ToFIXEDBIN07,                              // from FIXEDBIN07
								ToFIXEDBIN15,                              // from FIXEDBIN15
								ToFIXEDBIN31,                              // from FIXEDBIN31
								ToFIXEDBIN63,                              // from FIXEDBIN63
								ToFIXEDBINn, // from FIXEDBINn
								ToFIXEDBINpq,// from FIXEDBINpq
								ToFIXEDDECpq,                              // from FIXEDDECpq
								ToFLOATBIN32,                              // from FLOATBIN32
								ToFLOATBIN64,                              // from FLOATBIN64
								ToFLOATBINn, // from FLOATBINn
								ToFLOATDEC06,                              // from FLOATDEC06
								ToFLOATDEC16,                              // from FLOATDEC16
								ToFLOATDECpq,// from FLOATDECpq
								null, // from GROUP
								null, // from OFFSET
								null, // from ORDINAL
								null, // from ORDINALCON
								null, // from OTHER
								ToPICTURE9,                                // from PICTURE9
								ToPICTUREX,                                // from PICTUREX
								null  // from POINTER
								};
	/**
	 * These strings are read as text templates. In them, ? marks where an expression goes, ! is
	 * replaced by a Java class name, $ is the assignment target, and # is a length or count.
	 */
	private final String annotations; // @BIT(len), @CHAR(len) or @PIC(Picture String) annotation.  # designates place to put the class lengths/decimal number
	private final String javaclassname;
	private final String javaprimitivename;
	private final String constructor;  // The positions of ? indicate the expression that goes in that position(s)
	private final String assignment;
	private final boolean codedarithmetic; // True for types whose arithmetic is coded through numeric conversion
	/**
	 * These are the default initial values for the constructor template's ? positions. Some types
	 * declare none, and defaultinitof then returns an empty array, not null.
	 */
	private final String[] defaultinitial;
	EPLITYPES( String annotations, String javaclassname, String javaprimitivename, String constructor,
			String assignment, boolean codedarithmetic, String ...defaultinitial) {
		this.annotations = annotations;
		this.javaclassname = javaclassname;
		this.javaprimitivename = javaprimitivename;
		this.constructor = constructor;
		this.assignment = assignment;
		this.defaultinitial = defaultinitial;
		this.codedarithmetic = codedarithmetic;
	}
	public String javaclassnameof() { return javaclassname; }
	public String javaprimitivenameof() { return javaprimitivename; }
	public String annotationsof() { return annotations; }
	public String constructorof() { return constructor; }
	public String assignmentof() { return assignment; }
	public String[] defaultinitof() { return defaultinitial; }
	public boolean iscodedarithmetic() { return codedarithmetic; }
	/**
	 * Covers only the fixed-width binary integer types. FIXEDBINn, which is held as a BigInteger,
	 * is not included.
	 */
	public boolean isint() { 
		return this == FIXEDBIN07 || this == FIXEDBIN15 || this == FIXEDBIN31 || this == FIXEDBIN63;
	}
	/**
	 * These are the types that have a Java primitive. convertto uses this check to decide when a
	 * .xxxValue() call may become a cast.
	 */
	public boolean hasPrimitive() {
		return this == FIXEDBIN07 || this == FIXEDBIN15 || this == FIXEDBIN31 || this == FIXEDBIN63 || 
				this == FLOATBIN32 || this == FLOATBIN64 || this == FLOATDEC06 || this == FLOATDEC16 || 
				this == BIT1;
	}
	public boolean isstring() { return this == CHAR || this == CHARVAR; }
	/**
	 * Tell if an entry in the enumeration is "immutable", which cannot be changed.
	 * @return boolean
	 */
	public boolean isImmutable() {
		return this == FIXEDBIN07 || this == FIXEDBIN15 || this == FIXEDBIN31 || this == FIXEDBIN63 || 
				this == FLOATBIN32 || this == FLOATBIN64 || this == FLOATDEC06 || this == FLOATDEC16 || 
				this == BIT1 || this == COMPLEX || this == FIXEDDECpq || this == FIXEDBINn;
	}
	/**
	 * Gives the result type when this type is combined with op2Type. Identical types always give
	 * themselves, and every other pair is looked up in BestConversion. A null result means the two
	 * types do not combine.
	 */
	public EPLITYPES conversiontype(EPLITYPES op2Type) {
		int op1, op2;
		
		if (this.equals(op2Type)) return this;
		op1 = this.ordinal();
		op2 = op2Type.ordinal();
		// BestConversion is read by ordinal, so it must have exactly one row and one column for
		// each constant, in declaration order.
		return BestConversion[op1][op2];
	}
	/**
	 * Builds the Java source text that converts an expression of this type into totype, by filling
	 * a template from FromTo. Returns null when varlist is empty, its first entry is null, or no
	 * template exists for the pair.
	 */
	public String convertto(EPLITYPES totype, int tolen, String ...varlist) {
		
		if (varlist.length == 0 || varlist[0] == null) return null;
		// OTHER passes its expression through unchanged for any target. Converting a type to
		// itself also returns the expression as is, but only when a single expression is given.
		if (this == OTHER || (this == totype && varlist.length == 1) ) return varlist[0];
		// If an ARGUMENT expression has already been dereferenced, it is returned as is so that
		// ".ref()" is not applied twice.
		if (this == ARGUMENT && varlist[0].endsWith(".ref()")) return varlist[0];
		// FromTo is indexed by the target ordinal, and each row is indexed by the source ordinal,
		// so these tables must stay in enum declaration order. Adding or reordering a constant
		// means updating every row.
		String[] toArray = FromTo[totype.ordinal()];
		if (toArray == null) return null;
		String ret = toArray[this.ordinal()];
		if (ret == null) return null;
		int posn = ret.indexOf('#');
		// Only the first # in the template is replaced with tolen. The @ marks in some CHAR and
		// CHARVAR templates are left as they are.
		if (posn >= 0) ret = ret.substring(0, posn) + tolen + ret.substring(posn + 1);
		posn = ret.lastIndexOf('?');
		int num = varlist.length - 1;
		// Placeholders are filled right to left, so the last ? takes the last entry of varlist and
		// earlier ones take earlier entries. For "Complex.valueOf(?, ?)" with varlist {"a", "b"},
		// the second ? becomes b and the first becomes a. Extra ? marks are left in place once
		// varlist runs out, and surplus entries at the front of varlist are ignored.
		while (posn >= 0 && num >= 0) {
			// A ? preceded by a backslash is literal and is not replaced
			if (posn == 0 || ret.charAt(posn - 1) != '\\') {
				String endStr = ret.substring(posn + 1);
				if (this.hasPrimitive()) {
					// If from something that has a primitive, check for addressing the primitive on the right instead of 
					// converting the right to a non-primitive left
					if (endStr.startsWith(".intValue()") || endStr.startsWith(".shortValue()") ||
							endStr.startsWith(".doubleValue()") || endStr.startsWith(".floatValue()") ||
							endStr.startsWith(".longValue()") || endStr.startsWith(".byteValue()")) {
						// A bare name or field reference that feeds a .xxxValue() call is inserted
						// unchanged, and the accessor after it is kept. Either a parenthesized
						// expression or a numeric literal such as 12 or 3.5 cannot take a method
						// call, so it goes to the else branch.
						if (! varlist[num].matches("\\(.+\\)") && ! varlist[num].matches("[0-9.]+")) {
							ret = ret.substring(0,posn) + varlist[num] + endStr;
						} else { 
							int valPosn = endStr.indexOf("Value()");
							// Turns the accessor into a cast. For the source "12" and the tail
							// ".intValue())", valPosn is 4, and the result is "(int) 12)". The
							// accessor name must end in "Value()", which is 7 characters long, for
							// this slicing to work.
							ret = ret.substring(0,posn) + "(" + endStr.substring(1, valPosn) + ") " + varlist[num] + endStr.substring(valPosn+7);
						}
					} else ret = ret.substring(0,posn) + varlist[num] + endStr;
				}else ret = ret.substring(0,posn) + varlist[num] + endStr;
				--num;
			} else {
				// Drop the backslash so that only the literal ? remains
				ret = ret.substring(0, posn - 1) + ret.substring(posn);
				--posn;
			}
			// The search restarts at posn-1 in the string as it now stands. Text spliced in after
			// posn does not shift earlier positions, so a ? inside an inserted expression is never
			// looked at again.
			if (posn > 0) posn = ret.lastIndexOf('?',posn-1);
			else posn = -1;
		}
		return ret;	
	}
	/**
	 * Returns the first constant whose Java class name matches the argument, and OTHER when none
	 * does. Several constants share a class name, such as String, Float, Double or Pointer, so the
	 * first one listed wins. For example, "Float" gives FLOATBIN32. A null argument throws
	 * NullPointerException.
	 */
	public static EPLITYPES eplitypeofjavaclass(String javaclassname) {
		for (EPLITYPES eplitype : AllEPLITYPES) {
			if (javaclassname.equals(eplitype.javaclassname)) return eplitype;
		}
		return OTHER;
	}
	/**
	 * Looks up a constant by its enum name and returns OTHER when there is no match. A null
	 * argument throws NullPointerException.
	 */
	public static EPLITYPES eplitypeofepliname(String eplitypename) {
		for (EPLITYPES eplitype : AllEPLITYPES) {
			if (eplitypename.equals(eplitype.name())) return eplitype;
		}
		return OTHER;
	}
	/**
	 * Maps a boxed Java constant to a type. A String that begins with a double quote is CHARVAR;
	 * any other String, including the empty string, is OTHER. Null and unlisted classes are also
	 * OTHER.
	 */
	public static EPLITYPES eplitypeofconstant(Object constant) 
	{
		if( constant instanceof Integer ) return FIXEDBIN31;
		if (constant instanceof Short) return FIXEDBIN15;
		if (constant instanceof Long) return FIXEDBIN63;
		if (constant instanceof Byte) return FIXEDBIN07;		
		if (constant instanceof Double) return FLOATBIN64;
		if (constant instanceof Float) return FLOATBIN32;
		if( constant instanceof String ) {
			if (((String)constant).length() > 0 && ((String)constant).charAt(0) == '"')
				return CHARVAR;
			else {
				return OTHER; // Other than CHAR or CHARVAR
			}
		}
		else if( constant instanceof Boolean ) return BIT1;
		else if (constant instanceof BitSet) return BITn;
		else if( constant instanceof BigDecimal ) return FIXEDDECpq;
		else if( constant instanceof BigInteger ) return FIXEDBINn;
		else
			return OTHER;
	}
}
