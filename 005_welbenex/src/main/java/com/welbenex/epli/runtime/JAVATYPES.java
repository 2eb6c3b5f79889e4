/*
 * Enumerates the Java value types the runtime handles, each with a boxed name, a primitive name
 * (null where there is none) and a class. typeof classifies an object through a fixed chain of
 * instanceof tests, typeofbase applies it to what a Pointer refers to, and eplitypeof maps each
 * constant to its EPLITYPES counterpart, so typeof(5).eplitypeof() yields FIXEDBIN31.
 */
package com.welbenex.epli.runtime;

import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.BigInteger;

/**
 * Java types with their boxed and unboxed names.
 */
public enum JAVATYPES {
	AREA("Area",null,Area.class),
	ARRAY("Array",null,Array.class),
	BIGDECIMAL("java.math.BigDecimal",null,BigDecimal.class),
	BIGINTEGER("java.math.BigInteger",null,BigInteger.class),
	BITSET("BitN",null,BitN.class),

	BOOLEAN("Boolean","boolean",Boolean.class),
	BYTE("Byte","byte",Byte.class),
	BYTES("Byte[]","byte[]",Byte[].class),//byte is a primitive but can not be used for generics
	COMPLEX("Complex",null,Complex.class),
	DOUBLE("Double","double",Double.class),
	ENUM("Enum","enum",Enum.class),


	FIXEDBIN("FixedBin",null,FixedBin.class),
	FLOAT("Float","float",Float.class),
	GROUP("Group",null,Group.class),
	INTEGER("Integer","int",Integer.class),
	LONG("Long","long",Long.class),

	OFFSET("Offset",null,Offset.class),
	/**
	 * OTHER carries no names and no class, so boxedName(), unboxedName() and klass() all return
	 * null for it and callers must check.
	 */
	OTHER(null,null,null),
	PICTURE("Picture",null,Picture.class),
	POINTER("Pointer",null,Pointer.class),
	SHORT("Short","short",Short.class),
	STRING("String","String",String.class),
	/**
	 * STRINGFIXED shares every field with STRING; only typeof and eplitypeof tell them apart,
	 * giving CHAR versus CHARVAR.
	 */
	STRINGFIXED("String","String",String.class); //Some Strings have a VARY annotation

	private String boxedName;
	private String unboxedName;
	private Class<?> klass;

	private JAVATYPES(String boxedName,String unboxedName, Class<?> klass) {
		this.boxedName=boxedName;
		this.unboxedName=unboxedName;
		this.klass=klass;
	}

	public String boxedName() {
		return this.boxedName;
	}

	public String unboxedName() {
		return this.unboxedName;
	}

	public Class<?> klass() {
		return this.klass;
	}

	/**
	 * Get the underlying Java type or OTHER
	 * @param x
	 * @return
	 */
	public static JAVATYPES typeof(Object x) {
		// Tests run top to bottom and the first match wins, so a value matching several tests gets
		// the earliest one; x must not be null, since a null fails every instanceof and then
		// reaches x.getClass() below.
		if(x instanceof Long)
			return LONG;
		if(x instanceof Integer)
			return INTEGER;
		if(x instanceof Short)
			return SHORT;
		if(x instanceof Byte)
			return BYTE;
		if(x instanceof Double)
			return DOUBLE;
		if(x instanceof Float)
			return FLOAT;
		if(x instanceof FixedBin)
			return FIXEDBIN;
		if(x instanceof BigDecimal)
			return BIGDECIMAL;
		if(x instanceof BigInteger)
			return BIGINTEGER;
		if(x instanceof Complex)
			return COMPLEX;

		if(x instanceof Boolean)
			return BOOLEAN;
		if(x instanceof BitN)
			return BITSET;
		if(x instanceof byte[])
			return BYTES;

		if(x instanceof String) {
			// Looks through the fields declared by the string's own class and reports STRINGFIXED
			// as soon as one carries VARY; with none it is a plain STRING.
			Field[] fields=x.getClass().getDeclaredFields();
			for(Field f : fields) {
				VARY fieldAnnotation = f.getAnnotation(VARY.class);
				if(fieldAnnotation != null)
					return STRINGFIXED;
			}
			return STRING;
		}
		if(x instanceof Picture)
			return PICTURE;

		if(x instanceof Pointer)
			return POINTER;
		if(x instanceof Area)
			return AREA;
		if(x instanceof Offset)
			return OFFSET;
		if(x instanceof Group)
			return GROUP;
		if(x instanceof Array)
			return ARRAY;

		// Any enum not caught above maps to ENUM, which eplitypeof turns into ORDINAL.
		if(x.getClass().isEnum())
			return JAVATYPES.ENUM;

		return OTHER;
	}

	public static JAVATYPES typeofbase(Pointer<?> x) {
		// Returns null rather than OTHER when there is no referenced object, so callers can tell
		// an unset pointer from an unrecognised type.
		if(x==null || x.isNull() || x.ref()==null)
			return null;
		Object ref=x.ref();
		return typeof(ref);
	}

	//------------------

	/**
	 * Map PL/I types to JAVATYPES here
	 * @return
	 */
	public EPLITYPES eplitypeof() {
		switch(this) {
		case AREA: return EPLITYPES.AREA;
		case ARRAY: return EPLITYPES.ARRAY;
		case BIGDECIMAL: return EPLITYPES.FIXEDDEC;
		case BIGINTEGER: return EPLITYPES.FIXEDBINn;
		case BITSET: return EPLITYPES.BITn;
		case BOOLEAN: return EPLITYPES.BIT1;
		case BYTE: return EPLITYPES.FIXEDBIN07;
		case BYTES: return EPLITYPES.BUFFER;
		case COMPLEX: return EPLITYPES.COMPLEX;
		case DOUBLE: return EPLITYPES.FLOATBIN64;
		case ENUM: return EPLITYPES.ORDINAL;
		case FIXEDBIN: return EPLITYPES.FIXEDBINpq;
		case FLOAT: return EPLITYPES.FLOATBIN32;
		case GROUP: return EPLITYPES.GROUP;
		case INTEGER: return EPLITYPES.FIXEDBIN31;
		case LONG: return EPLITYPES.FIXEDBIN63;
		case OFFSET: return EPLITYPES.OFFSET;
		case OTHER: return EPLITYPES.OTHER;
		case PICTURE: return EPLITYPES.PICTURE;
		case POINTER: return EPLITYPES.POINTER;
		case SHORT: return EPLITYPES.FIXEDBIN15;
		case STRING: return EPLITYPES.CHARVAR;
		case STRINGFIXED: return EPLITYPES.CHAR;
		}
		// Every constant has a case above, so this is reached only if a constant is added without
		// one.
		return null;
	}

	//--------------

	public static void main(String[] args) {
		// Prints typeofbase for a null argument, a pointer made with the no-argument constructor
		// and a pointer holding a long, as a quick manual check.
		Pointer<Short> ptrShort=new Pointer<Short>();
		Pointer<Long> ptrLong=new Pointer<Long>(123456789012345678L);

		System.out.println("JAVATYPES of null:"+JAVATYPES.typeofbase(null));
		System.out.println("JAVATYPES of a null Pointer<Short>:"+JAVATYPES.typeofbase(ptrShort));
		System.out.println("JAVATYPES of Pointer<Long>:"+JAVATYPES.typeofbase(ptrLong));
	}





}
