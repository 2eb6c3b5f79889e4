package com.welbenex.epli.runtime;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Stack;

/**
 * Maps PL/I data kinds to the Java classes that carry them at run time. Several kinds share one
 * class: CHAR and CHARVAR are both String, and POINTER, ARGUMENT and BASED are all Pointer. A
 * round trip through a class or a type name therefore does not always return the kind it started
 * from.
 */
public enum EPLITYPES {
	FIXEDBIN07, FIXEDBIN15, FIXEDBIN31, FIXEDBIN63, FIXEDBINn, // TODO bit sizes
	FIXEDBINpq, FLOATBIN32, FLOATBIN64, FIXEDDEC, FLOATDEC, COMPLEX,
	BIT1, BITn, BITVAR, CHAR, CHARVAR, PICTURE,		// TODO CHARBASED
	POINTER, AREA, OFFSET, CONDITION, ORDINAL, ORDINALCONSTANT, FILESTREAM, FILERECORD, FILE, // TODO TASK, EVENT // TODO distinguishing between enums and their constants
	GROUP, ARRAY,
	ARGUMENT, BASED, CONTROLLED,	// NB using ARGUMENT to identify Pointer Arguments
	BUFFER, OTHER;

	// Return the type of the passed object. Only VARY-annotated fields of the object's own class are inspected.
	public static EPLITYPES typeof(Object x) {
		// The tests run in this order and the first match wins, so a class that is a subtype of
		// several tested types gets the earliest one. x must not be null: every instanceof fails
		// on null and the enum test then dereferences it.
		if (x instanceof Long) {
			return FIXEDBIN63;
		}
		if (x instanceof Integer) {
			return FIXEDBIN31;
		}
		if (x instanceof Short) {
			return FIXEDBIN15;
		}
		if (x instanceof Byte) {
			return FIXEDBIN07;
		}
		if (x instanceof Double) {
			return FLOATBIN64;
		}
		if (x instanceof Float) {
			return FLOATBIN32;
		}
		if (x instanceof FixedBin) {
			return FIXEDBINpq;
		}
		if (x instanceof BigDecimal) {
			return FIXEDDEC;
		}
		if (x instanceof BigInteger) {
			return FIXEDBINn;
		}
		if (x instanceof Complex) {
			return COMPLEX;
		}
		if (x instanceof Boolean) {
			return BIT1;
		}
		if (x instanceof BitN) {
			// A BitN whose own class declares a VARY field is BITVAR. getDeclaredFields does not
			// see inherited fields.
			Field[] fields = x.getClass().getDeclaredFields();
			for (Field f : fields) {
				VARY fieldAnnotation = f.getAnnotation(VARY.class);
				if (fieldAnnotation != null) {
					return BITVAR;
				}
			}
			return BITn;
		}
		if (x instanceof byte[]) {
			return BUFFER;
		}
		if (x instanceof String) {
			Field[] fields = x.getClass().getDeclaredFields();
			for (Field f : fields) {
				VARY fieldAnnotation = f.getAnnotation(VARY.class);
				if (fieldAnnotation != null) {
					return CHARVAR;
				}
			}
			return CHAR;
		}
		if (x instanceof Picture) {
			return PICTURE;
		}
		if (x instanceof Pointer) {
			return POINTER;
		}
		if (x instanceof Area) {
			return AREA;
		}
		if (x instanceof Offset) {
			return OFFSET;
		}
		if (x instanceof Condition) {
			return CONDITION;
		}
		if (x instanceof PLIStream) {
			return FILESTREAM;
		}
		if (x instanceof PLIRecord) {
			return FILERECORD;
		}
		if (x instanceof PLIFile) {
			return FILE;
		}
		if (x instanceof Group) {
			return GROUP;
		}
		if (x instanceof Array) {
			return ARRAY;
		}
		// Any enum constant is reported as ORDINAL.
		if (x.getClass().isEnum()) {
			return ORDINAL;
		}
		if (x.getClass().isEnum()) {
			return ORDINALCONSTANT;
		}
		// A Class argument is matched by its simple name. toString gives "class java.lang.Long",
		// whose second word is "java.lang.Long" and whose last dotted part is "Long". Classes with
		// the same simple name in any package therefore map alike.
		if (x instanceof Class) {
			String className = x.toString().split(" ")[1];
			String[] classNames = className.split("\\.");
			className = classNames[classNames.length-1];
			if ("String".equals(className)) {
				Field[] fields = ((Class)x).getDeclaredFields();
				for (Field f : fields) {
					VARY fieldAnnotation = f.getAnnotation(VARY.class);
					if (fieldAnnotation != null) {
						return CHARVAR;
					}
				}
				return CHAR;
			}
			if ("BitN".equals(className)) {
				Field[] fields = ((Class)x).getDeclaredFields();
				for (Field f : fields) {
					VARY fieldAnnotation = f.getAnnotation(VARY.class);
					if (fieldAnnotation != null) {
						return BITVAR;
					}
				}
				return BITn;
			}
			if ("byte[]".equals(className)) {
				return BUFFER;
			}
			if ("Long".equals(className)) {
				return FIXEDBIN63;
			}
			if ("Integer".equals(className)) {
				return FIXEDBIN31;
			}
			if ("Short".equals(className)) {
				return FIXEDBIN15;
			}
			if ("Byte".equals(className)) {
				return FIXEDBIN07;
			}
			if ("Double".equals(className)) {
				return FLOATBIN64;
			}
			if ("Float".equals(className)) {
				return FLOATBIN32;
			}
			if ("FixedBin".equals(className)) {
				return FIXEDBINpq;
			}
			if ("BigDecimal".equals(className)) {
				return FIXEDDEC;
			}
			if ("BigInteger".equals(className)) {
				return FIXEDBINn;
			}
			if ("Complex".equals(className)) {
				return COMPLEX;
			}
			if ("Boolean".equals(className)) {
				return BIT1;
			}
			if ("Picture".equals(className)) {
				return PICTURE;
			}
			if ("Pointer".equals(className)) {
				return POINTER;
			}
			if ("Area".equals(className)) {
				return AREA;
			}
			if ("Offset".equals(className)) {
				return OFFSET;
			}
			if ("Condition".equals(className)) {
				return CONDITION;
			}
			if ("PLIStream".equals(className)) {
				return FILESTREAM;
			}
			if ("PLIRecord".equals(className)) {
				return FILERECORD;
			}
			if ("PLIFile".equals(className)) {
				return FILE;
			}
			if ("Group".equals(className)) {
				return GROUP;
			}
			if ("Array".equals(className)) {
				return ARRAY;
			}
		}
		return OTHER;
	}
	
	// Return the type of the passed pointer's contents or null if its "in error".
	public static EPLITYPES typeofbase(Pointer<?> x) {
		// A null pointer, a pointer marked null and a pointer with no referent all give null
		// rather than OTHER, so callers must check for null.
		if (x == null) {
			return null;
		}
		if (x.isNull()) {
			return null;
		}
		if (x.ref() == null) {
			return null;
		}
		Object xroot = x.ref();
		return EPLITYPES.typeof(xroot);
	}

	// Return Java type name (for use during compilation). May return '.getClass().getCanonicalName()'
	//    which will need to be evaluated on the instance involved
	// Note that we ignore annotations in this operation
	public String javatypenameof() {		
		// The ".getClass().getCanonicalName()" results are a suffix for generated code to append
		// to the instance expression. eplitypeof recognises the same text, so both spellings must
		// stay identical.
		switch (this) {
			case AREA: return "Area";
			case ARRAY: return "Array<?>";
			case BIT1: return "Boolean";
			case BITVAR: return "BitN";			// In EPL Java, has runtime actual length
			case BITn: return "BitN";
			case BUFFER: return "byte[]";
			case CHAR: return "String";
			case CHARVAR: return "String";		// In EPL Java, has runtime actual length
			case COMPLEX: return "Complex";
			case CONDITION: return "Condition";
			case FILE: return "PLIFile";
			case FILERECORD: return "PLIRecord";
			case FILESTREAM: return "PLIStream";
			case FIXEDBIN07: return "Byte";
			case FIXEDBIN15: return "Short";
			case FIXEDBIN31: return "Integer";
			case FIXEDBIN63: return "Long";
			case FIXEDBINn: return "java.math.BigInteger";
			case FIXEDBINpq: return "FixedBin";
			case FIXEDDEC: return "java.math.BigDecimal";
			case FLOATBIN32: return "Float";
			case FLOATBIN64: return "Double";
			case FLOATDEC: return "java.math.BigDecimal";
			case GROUP: return "Group";
			case OFFSET: return "Offset";
			case ORDINAL: return ".getClass().getCanonicalName()";
			case ORDINALCONSTANT: return ".getClass().getCanonicalName()";
			case OTHER: return ".getClass().getCanonicalName()";
			case PICTURE: return "Picture";
			case POINTER: return "Pointer<?>";
			case ARGUMENT: return "Pointer<?>";
			case BASED: return "Pointer<?>";
			case CONTROLLED: return "java.util.Stack<?>";
		}
		return ".getClass().getCanonicalName()";
	}

	// Return EPLITYPE given Java type name (for use during compilation).
	public static EPLITYPES eplitypeof(String javatypename) {
		// This is not the inverse of javatypenameof. BITVAR comes back as BITn, CHARVAR as CHAR,
		// FLOATDEC as FIXEDDEC, ARGUMENT and BASED as POINTER, and ORDINAL and ORDINALCONSTANT as
		// OTHER. Any unknown name also gives OTHER.
		switch (javatypename) {
			case "Area": return AREA;
			case "Array<?>": return ARRAY;
			case "Boolean": return BIT1;
			case "BitN": return BITn;			// In EPL Java, has runtime actual length
			case "byte[]": return BUFFER;
			case "String": return CHAR;
			case "Complex": return COMPLEX;
			case "Condition": return CONDITION;
			case "PLIFile": return FILE;
			case "PLIRecord": return FILERECORD;
			case "PLIStream": return FILESTREAM;
			case "Byte": return FIXEDBIN07;
			case "Short": return FIXEDBIN15;
			case "Integer": return FIXEDBIN31;
			case "Long": return FIXEDBIN63;
			case "java.math.BigInteger": return FIXEDBINn;
			case "FixedBin": return FIXEDBINpq;
			case "java.math.BigDecimal": return FIXEDDEC;
			case "Float": return FLOATBIN32;
			case "Double": return FLOATBIN64;
			case "Group": return GROUP;
			case "Offset": return OFFSET;
			case ".getClass().getCanonicalName()": return OTHER;
			case "Picture": return PICTURE;
			case "Pointer<?>": return POINTER;
			case "java.util.Stack<?>": return CONTROLLED;
		}
		return OTHER;
	}

	// Return the length (of data) in the passed object depending on its type.
	//	We ignore the possible "variable" annotation of the object.
	//	One could use sizeof() to find the size of an object which seems the same but isn't
	// NB arrays and groups and areas are also GOOD here
	public static int lengthof(Object O) {
		// This differs from sizeof only for AREA (getLength here, getSize there) and for null,
		// which sizeof maps to 0 while typeof fails on it here.
		switch (EPLITYPES.typeof(O)) {
			case AREA: return ((Area) O).getLength();
			case ARRAY: return ((Array<?>) O).getSize();
			case BIT1: return 1;
			// Bits round up to whole bytes: 9 bits give (9+7)/8 = 2.
			case BITVAR: return (((BitN) O).length() + 7) / 8;
			case BITn: return (((BitN) O).length() + 7) / 8;
			case BUFFER: return ((byte[]) O).length;		// this is FIXEDBUFFER == its length
			case CHAR: return ((String) O).length();
			case CHARVAR: return ((String) O).length();		// CHARVAR has its CURRENT length
			case COMPLEX: return 16;  // TODO Double.BYTES*2;
			case CONDITION: return 0;	// has no length, immediate values, not references
			case FILE: return 0;		// has no length, only file-level options
			case FILERECORD: return 0;	// must be pre-read for length
			case FILESTREAM: return 0;	// has no length, not known at open or run
			case FIXEDBIN07: return 1; // TODO BYTES
			case FIXEDBIN15: return 2; // TODO BYTES
			case FIXEDBIN31: return 4; // TODO BYTES
			case FIXEDBIN63: return 8; // TODO BYTES
			// toByteArray includes a sign bit, so 255 needs 2 bytes while -128 needs 1.
			case FIXEDBINn: return ((BigInteger) O).toByteArray().length;
			case FIXEDBINpq: {return ((FixedBin)O).getSize();}
			// A decimal's size is whatever ByteBuilder appends for it, measured by actually
			// building it.
			case FIXEDDEC: {ByteBuilder bb=new ByteBuilder();bb.append(O);return bb.getSize();}
			case FLOATBIN32: return 4; // TODO BYTES
			case FLOATBIN64: return 8; // TODO BYTES
			case FLOATDEC: {ByteBuilder bb=new ByteBuilder();bb.append(O);return bb.getSize();}
			case GROUP: return ((Group) O).getSize();
			case OFFSET: return 4;
			case ORDINAL: return 1;
			case ORDINALCONSTANT: return 1;
			case OTHER: return 0;		// has no length, comes not from PL.I
			case PICTURE: return ((Picture) O).getSize();
			case POINTER: return 4;
			case ARGUMENT: return 4; 		// same as pointer
			case BASED: return 4;			// same as pointer
			case CONTROLLED: return 0;	// has no length, contents of stack top are inherently "virtual" and not visible 
		}
		return 0;
	}
	
	// Return the size (of the underlying data) in the passed object depending on its type.
	//	We ignore the possible "variable" annotation of the object.
	//	One could use lengthof() to find the size of an object which seems the same but isn't
	// NB arrays and groups and areas are also GOOD here
	public static int sizeof(Object O) {
		if (O == null) {
			return 0;
		}
		switch (EPLITYPES.typeof(O)) {
			case AREA: return ((Area) O).getSize();
			case ARRAY: return ((Array<?>) O).getSize();
			case BIT1: return 1;
			case BITVAR: return (((BitN) O).length() + 7) / 8;
			case BITn: return (((BitN) O).length() + 7) / 8;
			case BUFFER: return ((byte[]) O).length;		// this is FIXEDBUFFER == its length
			case CHAR: return ((String) O).length();
			case CHARVAR: return ((String) O).length();		// CHARVAR has its CURRENT length
			case COMPLEX: return 16;  // TODO Double.BYTES*2;
			case CONDITION: return 0;	// has no length, immediate values, not references
			case FILE: return 0;		// has no length, only file-level options
			case FILERECORD: return 0;	// must be pre-read for length
			case FILESTREAM: return 0;	// has no length, not known at open or run
			case FIXEDBIN07: return 1; // TODO BYTES
			case FIXEDBIN15: return 2; // TODO BYTES
			case FIXEDBIN31: return 4; // TODO BYTES
			case FIXEDBIN63: return 8; // TODO BYTES
			case FIXEDBINn: return ((BigInteger) O).toByteArray().length;
			case FIXEDBINpq: {return ((FixedBin)O).getSize();}
			case FIXEDDEC: {ByteBuilder bb=new ByteBuilder();bb.append(O);return bb.getSize();}
			case FLOATBIN32: return 4; // TODO BYTES
			case FLOATBIN64: return 8; // TODO BYTES
			case FLOATDEC: {ByteBuilder bb=new ByteBuilder();bb.append(O);return bb.getSize();}
			case GROUP: return ((Group) O).getSize();
			case OFFSET: return 4;
			case ORDINAL: return 1;
			case ORDINALCONSTANT: return 1;
			case OTHER: return 0;		// has no length, comes not from PL.I
			case PICTURE: return ((Picture) O).getSize();
			case POINTER: return 4;
			case ARGUMENT: return 4; 		// same as pointer
			case BASED: return 4;			// same as pointer
			case CONTROLLED: return 0;	// has no length, contents of stack top are inherently "virtual" and not visible 
		}
		return 0;
	}

	/** Given an EPLITYPE return the underlying Java class. */
	public Class<?> classof() {
		// ORDINAL, ORDINALCONSTANT and OTHER have no fixed class and return null.
		switch (this) {
			case AREA: return Area.class;
			case ARRAY: return Array.class;
			case BIT1: return Boolean.class;
			case BITVAR: return BitN.class;
			case BITn: return BitN.class;
			case BUFFER: return byte[].class;
			case CHAR: return String.class;
			case CHARVAR: return String.class;
			case COMPLEX: return Complex.class;
			case CONDITION: return Condition.class;
			case FILE: return PLIFile.class;
			case FILERECORD: return PLIRecord.class;
			case FILESTREAM: return PLIStream.class;
			case FIXEDBIN07: return Byte.class;
			case FIXEDBIN15: return Short.class;
			case FIXEDBIN31: return Integer.class;
			case FIXEDBIN63: return Long.class;
			case FIXEDBINn: return BigInteger.class;
			case FIXEDBINpq: return FixedBin.class;
			case FIXEDDEC: return BigDecimal.class;
			case FLOATBIN32: return Float.class;
			case FLOATBIN64: return Double.class;
			case FLOATDEC: return BigDecimal.class;
			case GROUP: return Group.class;
			case OFFSET: return Offset.class;
			case ORDINAL: return null;
			case ORDINALCONSTANT: return null;
			case OTHER: return null;
			case PICTURE: return Picture.class;
			case POINTER: return Pointer.class;
			case ARGUMENT: return Pointer.class;
			case BASED: return Pointer.class;
			case CONTROLLED: return Stack.class;
		}
		return null;
	}
	
	public static void main(String[] args) {
		// Exercises typeofbase with a null argument, a pointer built without a value and a pointer
		// holding a Long.
		Pointer<Short> ptrShort = new Pointer<Short>();
		Pointer<Long> ptrLong = new Pointer<Long>(123456789012345678L);

		System.out.println("EPLITYPES of null:" + typeofbase(null));
		System.out.println("EPLITYPES of a null Pointer<Short>:" + typeofbase(ptrShort));
		System.out.println("EPLITYPES of Pointer<Long>:" + typeofbase(ptrLong));
	}
}
