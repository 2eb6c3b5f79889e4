package com.welbenex.epli.runtime;

import java.math.BigDecimal;
import java.util.HashMap;

import com.welbenex.epli.runtime.Condition.CONDITION;

/**
 * A POINTER, which is a type safe reference. If the pointer is the target 
 * of a BASED variable, then it is an alias for that name (as opposed
 * to a fashion statement). Constructing a POINTER object with 
 * an Object reference remembers the type of the reference so it can be 
 * enforced elsewhere, for instance, in the SET and REF() built-in functions.
 * 
 * This class is also a wrapper class for a reference so we can use EPLI
 * built-in functions which manipulate POINTER's and wrap them around an
 * untyped reference.
 * 
 *
 */
public class Pointer<T> implements Comparable<Pointer<T>> {

	/**
	 * Number of bytes in the storage for a Pointer.
	 */
	public static final int BYTES = 4;
	
	/**
	 * Make a pointer null.
	 */
	public static final Pointer<Object> NULL = new Pointer<Object>();
	
	/**
	 * Pointers made persistent by toBytes(), keyed by hash code.
	 */
	static HashMap<Integer,Pointer<?> > Remember = null;

	/**
	 * The 'pointer' ... target is a variable in storage.
	 * Think in C language terms here.
	 */
	protected T ref = null;
	
	/**
	 * The model object for creating an EPLI pair of *dcl BASED() and 
	 * dcl POINTER; overlays.
	 */
	public final T model;
	
	/**
	 * The handler for *DCL POINTER; overlays so we can capture ref()'s
	 */
	private Pointer<?> handle = null;
	
	/**
	 * The offset of the handler for *DCL POINTER; overlays.
	 */
	final private int offset;
	
	/**
	 * The type for Null Pointers
	 */
	final private EPLITYPES type;
	
	/**
	 * Construct a null pointer.
	 */
	public Pointer() {
		// An untyped null pointer has a null type; toString shows it as Object.
		model = null;
		handle = null;
		offset = 0;
		type = null;
	}
	
	/**
	 * Construct a null pointer.
	 */
	public Pointer(EPLITYPES type) {
		model = null;
		handle = null;
		offset = 0;
		this.type = type;
	}
	
	/**
	 * Construct a pointer to something
	 * @param ref
	 */
	public Pointer(T ref) {
		// A direct pointer needs a target; its type is fixed from that target and later enforced
		// by force and ref(check).
		EPLI.Assert(ref != null);
		this.ref = ref;
		model = null;
		handle = null;
		offset = 0;
		type = EPLITYPES.typeof(ref);
	}
	
	/**
	 * Construct a pointer to something
	 * @param model - the model variable
	 * @param handle - the actual variable being overlayed
	 */
	public Pointer(T model, Pointer<?> handle) {
		// ref stays null for an overlay; every read goes through the handle.
		EPLI.Assert(model != null);
		EPLI.Assert(handle != null);
		this.ref = null;
		this.model = model;
		this.handle = handle;
		this.offset = 0;
		type = EPLITYPES.typeof(model);
	}
	
	/**
	 * Construct a pointer to something
	 * @param model - the model variable
	 * @param handle - the actual variable being overlayed
	 * @param offset - the offset into the overlayed variable
	 */
	public Pointer(T model, Pointer<?> handle, int offset) {
		EPLI.Assert(model != null);
		EPLI.Assert(handle != null);
		this.ref = null;
		this.model = model;
		this.handle = handle;
		this.offset = offset;
		type = EPLITYPES.typeof(model);
	}
	
	/**
	 * Get a the reference from the pointer.
	 * 
	 * @return the reference
	 */
	@SuppressWarnings("unchecked")
	public T ref() {
		// Overlay read: each call reinterprets the handle's current target at offset through the
		// model. Later writes to the base therefore show through, as with BASEVAR and REDEFINEDVAR
		// in main.
		if (handle != null && !handle.isNull()) {
			// get the target from the handler
			Object fromObj = handle.ref();
			if (fromObj == null) {
				return null;
			} else {
				return EPLIConversion.redefine(model, fromObj, offset);
			}
		} else {
			// return the reference we enclose directly
			if (ref == null) {
				Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
			}
			return ref;
		}
	}

	/**
	 * The reference as ref() gives it, but a null pointer gives null instead of raising
	 * NULLPOINTER: the value of a pointer assigned to another (Q = P), which may be null.
	 */
	@SuppressWarnings("unchecked")
	public T refNoNullCheck() {
		if (handle != null && !handle.isNull()) {
			Object fromObj = handle.ref();
			return fromObj == null ? null : EPLIConversion.redefine(model, fromObj, offset);
		}
		return ref;
	}

	/**
	 * Get a the reference from the pointer and ensures it is
	 * of the same type as the passed reference. This ss how we
	 * implement the REF() built-in. If the POINTER was constructed
	 * from *DCL CHAR() and there is an attempt to use it as a *DCL
	 * FIXED BIN(31) it is an error.
	 * 
	 * @param check - the class name to check
	 * @return the reference
	 */
	public T ref(String check) {
		// This checks the enclosed ref, not the handle. An overlay pointer always has a null ref,
		// so it raises NULLPOINTER here.
		if (ref == null) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
		}
		// ensure the check class is the same as the reference class
		if ((type != null ? type : EPLITYPES.typeof(ref)) != EPLITYPES.eplitypeof(check)) {
			// there must be a wrong pointer (BASED()?) condition armed
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.WRONGPOINTER, (Condition) null, ref.getClass().getName(), check);
		}
		// Delegates after the checks, so the overlay and null handling of ref() still apply.
		return ref();
	}

	/**
	 * Get a the reference from the pointer and ensures it is
	 * of the same type as the passed reference. This ss how we
	 * implement the REF() built-in. If the POINTER was constructed
	 * from *DCL CHAR() and there is an attempt to use it as a *DCL
	 * FIXED BIN(31) it is an error.
	 * 
	 * @param check - the type to check
	 * @return the reference
	 */
	public T ref(EPLITYPES check) {
		if (ref == null) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
		}
		// ensure the check class is the same as the reference class
		if ((type != null ? type : EPLITYPES.typeof(ref)) != check) {
			// there must be a wrong pointer (BASED()?) condition armed
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.WRONGPOINTER, (Condition) null, ref.getClass().getName(), check);
		}
		return ref();
	}

	/**
	 * Assign an untyped object. If we are not a handler, just
	 * update out reference. Otherwise, call the redefines conversion function.
	 *
	 * @param source is the object to assign.
	 * @return the Pointer with new storage.
	 */
	public Pointer<T> assign(T source) {
		// For an overlay, derefine converts the source into the handle's storage at offset. force
		// then writes it back and checks its type.
		if (handle == null) {
			// assign the object to our reference
			this.ref = source;
		} else {
			// assign with the redefine function
			handle.force(EPLIConversion.derefine(handle.ref, source, offset));
		}
		return this;
	}

	/**
	 * Assign raw data into the storage of an overlay pointer.
	 *
	 * @param off - the offset in the storage received
	 * @param len - the length of the storage received
	 * @param source - the source object to assign.
	 * @return the Pointer with new storage.
	 */
	@SuppressWarnings("incomplete-switch")
	public Pointer<T> assign(int off, int len, Object source) {
		// Only an overlay whose handle has a target can take raw data; the switch dispatches on
		// the handle's type, not the model's.
		if (handle == null || handle.ref == null) {
			// only an overlay pointer with storage can be assigned
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.INVADDRPOINTER);
		}
		// get read access to the source
		ByteBuilder sourcebb = new ByteBuilder(source);
		// get write access to the dest
		Pointer<?> dest = handle;
		// see what the pointer expects as input
        EPLITYPES desttype = dest.typeof();
        // The casts of handle.ref() below throw ClassCastException when the target is not the
        // expected class; that is reported as ADDRPOINTERASSIGN.
        try {
    		// force the assignment
        		switch(desttype) {
        		case COMPLEX:
        			// not supported
        			break;
        		case BUFFER:
        			// replace the bytes
        			handle.force(sourcebb.nextBytes(len));
        			break;
        		case BIT1:
        			handle.force(sourcebb.nextBoolean());
        			break;
        		case BITn: 
        		case BITVAR:
        			handle.force(sourcebb.nextBitN(len));
        			break;
        		case CHAR: {
        			// overstrike the string
        			String deststr = (String)dest.ref();
        			// CHAR is fixed length, so len is clipped to stay inside the string. With
        			// "aaaa", off 2 and len 5, len becomes 2 and the result keeps length 4.
        			if ((off + len) > deststr.length()) {
        				len = deststr.length() - off;
        			}
        			StringBuilder updatesb = new StringBuilder();
        			if (off > 0) {
        				updatesb.append(deststr.substring(0, off));
        			}
        			updatesb.append(sourcebb.nextString(len));
        			if (deststr.length() > (off + len)) {
        				updatesb.append(deststr.substring(off + len));
        			}
        			handle.force(updatesb.toString());
        			} break;
        		// CHARVAR is not clipped, so the write may lengthen the string. With "aaaa", off 2
        		// and len 5, the result is 2 old chars plus 5 new, length 7.
        		case CHARVAR: {
        			// overstrike the string
        			String deststr = (String)dest.ref();
        			StringBuilder updatesb = new StringBuilder();
        			if (off > 0) {
        				updatesb.append(deststr.substring(0, off));
        			}
        			updatesb.append(sourcebb.nextString(len));
        			if (deststr.length() > (off + len)) {
        				updatesb.append(deststr.substring(off + len));
        			}
        			handle.force(updatesb.toString());
        			} break;
        		case FLOATDEC:
        			// use length from input as digits
        			handle.force(sourcebb.nextBigDecimal(sourcebb.getSize(), 0));
        			break;
        		case FLOATBIN32:
        			handle.force(sourcebb.nextFloat());
        			break;
        		case FLOATBIN64:
        			handle.force(sourcebb.nextDouble());
        			break;
        		case FIXEDDEC: {
        			// get the digits and scale from the target, input may be e.g. String
        			BigDecimal destbd = (BigDecimal)handle.ref();
        			handle.force(sourcebb.nextBigDecimal(destbd.precision(), destbd.scale()));
        			} break;
        		case FIXEDBIN07:
        			handle.force(sourcebb.nextByte());
        			break;
        		case FIXEDBIN15:
        			handle.force(sourcebb.nextShort());
        			break;
        		case FIXEDBIN31:
        			handle.force(sourcebb.nextInteger());
        			break;
        		case FIXEDBIN63:
        			handle.force(sourcebb.nextLong());
        			break;
        		case FIXEDBINn: {
        			// get the digits and scale from the target, input may be e.g. String
        			FixedBin destfb = (FixedBin)handle.ref();
        			handle.force(sourcebb.nextFixedBin(sourcebb.getSize(), destfb.digits(), destfb.scale()));
        			} break;
        		case FIXEDBINpq:
        			// not supported
        			break;
        		case PICTURE:
        			//  get the picture from the target, input may be e.g. String
        			Picture destpic = (Picture)handle.ref();
        			// The new value is parsed with the target's own picture.
        			handle.force(sourcebb.nextPicture(destpic.getPicture()));
        			break;
        		default:
        			// type of handler is not yet supported
        			Condition.RaiseCondition(
        					Condition.CONDITION.ERROR, 
        					Condition.MessagesAndCodes.ADDRPOINTERASSIGN,
        					(Condition) null,
        					handle.typeof().name());
        			break;
        		}
        } catch (ClassCastException e) {
        	// type of handler is not compatible
			Condition.RaiseCondition(
					Condition.CONDITION.ERROR, 
					Condition.MessagesAndCodes.ADDRPOINTERASSIGN,
					(Condition) null,
					handle.typeof().name());
        }
		return this;
	}

	/**
	 * Assign one pointer to another.
	 * 
	 * @param ptr is the pointer to copy.
	 * @return the Pointer with new storage.
	 */
	@SuppressWarnings("unchecked")
	public Pointer<T> assign(Pointer<T> ptr) {
		// Without a handle, the target reference is shared, not copied. With a handle, the overlay
		// is re-pointed at ptr itself, and ref is cleared so reads go through the new handle.
		if (handle == null) {
			// copy the object reference
			this.ref = ptr.refNoNullCheck();
		} else {
			// update the handler
			handle = ptr;
			ref = null;
			// an untyped pointer cannot overlay storage
			if (type == null && Condition.IsEnabled(CONDITION.ERROR)) {
				Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
			}
		}
		return this;
	}

	/**
	 * Assign an untyped object to the pointer. If we are not a handler, just
	 * update out reference. Otherwise, call the redefines conversion function.
	 * The Area is not used.
	 *
	 * @param ref is the untyped object to assign.
	 * @param inArea is the Area in which to assign it.
	 * @return the Pointer with new storage.
	 */
	public Pointer<T> assign(T ref, Area inArea) {
		// The Area argument plays no part.
		assign(ref);
		return this;
	}

	/**
	 * Assign an untyped object.  This bypasses all the type checking usually
	 * done with the POINTER datatype.
	 *
	 * @param bytes is the object to assign.
	 * @return the Pointer with new storage.
	 */
	@SuppressWarnings("unchecked")
	public Pointer<T> refAssign(byte[] bytes){
		// no type checking here
		ref = EPLIConversion.fromBytes(ref, bytes);
		return this;
	}
	
	/**
	 * Get the handle of an overlay pointer.
	 * 
	 * @return the handle
	 */
	public Pointer<?> handle() {
		if (handle != null) {
			return handle;
		} else {
			// If the raise returns, the result is null.
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.INVADDRPOINTER);
			return handle;
		}
	}

	/**
	 * Get the model of an overlay pointer.
	 * 
	 * @return the model
	 */
	public T model() {
		if (model != null) {
			return model;
		} else {
			Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.INVADDRPOINTER);
			return model;
		}
	}

	/**
	 * Update the target of a handle based pointer. A null
	 * target makes the pointer null.
	 * 
	 * @param forcedRef - the updated target
	 * @return a pointer
	 */
	@SuppressWarnings("unchecked")
	Pointer<T> force(Object forcedRef) {
		if (forcedRef != null) {
			// verify type compatible assignment
			EPLITYPES forcedType = EPLITYPES.typeof(forcedRef);
			// A non-null value must have exactly this pointer's type, fixed at construction;
			// otherwise WRONGPOINTER is raised. A null value makes the pointer null.
			if (forcedType != this.type) {
				// there must be a wrong pointer (BASED()?) condition armed
				Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.WRONGPOINTER, (Condition) null, type.name(), forcedType.name());
			}
			try {
				this.ref = (T) forcedRef;
			} catch (ClassCastException e) {
				EPLI.Assert(false);
			}
		} else {
			// null pointer
			this.ref = null;
		}
		return this;
	}

	/**
	 * Deallocate the object that was allocated using
	 * this pointer. The contract here is that we are
	 * only freeing the object, not who else might
	 * have a particular copy of the same reference.
	 */
	public void free() {
		// ERROR is raised only when ERROR is enabled and there is no target; an overlay also
		// raises ADDRPOINTERFREE first. ref is cleared in every case, and other holders of the
		// object keep it.
		if (ref == null && Condition.IsEnabled(CONDITION.ERROR)) {
			// possibility of a handler being freed needs to be investigated
			if (handle != null) {
				Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.ADDRPOINTERFREE);
			}
			// freeing null pointer has no effect but ERROR every time
			Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTERFREE);
		}
		ref = null;
	}

	/**
	 * Deallocate the object that was allocated using
	 * this pointer. The contract here is that we are
	 * only freeing the object, not who else might
	 * have a particular copy of the same reference.
	 * 
	 * @param ignore - ignore ERROR condition to enable special case FREE of NULL pointerS
	 */
	public void free(boolean ignore) {
		// With ignore set, freeing a null pointer raises nothing.
		if (!ignore && ref == null && Condition.IsEnabled(CONDITION.ERROR)) {
			// possibility of a handler being freed needs to be investigated
			if (handle != null) {
				Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.ADDRPOINTERFREE);
			}
			// freeing null pointer has no effect but ERROR
			Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.NULLPOINTER);
		}
		ref = null;
	}

	/**
	 * Determine if a pointer is null. A variety
	 * of things can signal this.
	 *
	 * @return true iff this pointer is null.
	 */
	public boolean isNull() {
		// An overlay is null when its handle is, following the chain of handles.
		if (handle != null) {
			return handle.isNull();
		} else {
			return ref == null;
		}
	}

	/**
	 * Get the class type of this pointer for those functions
	 * who care about such things like ALLOCATION()
	 *
	 * @return the EPLITYPE of our storage
	 */
	public EPLITYPES typeof() {
		// An overlay reports its storage's type, which assign(int, int, Object) dispatches on.
		if (handle != null) {
			return handle.typeof();
		} else {
			return this.type; 
		}
	}

	/**
	 * Prepare a persistent version of our pointer.
	 *
	 * @return the byte array identifying a persistent pointer.
	 */
	public byte[] toBytes() {
		// Registers this pointer in a static map keyed by hashCode. Pointers with the same hash
		// code replace each other, and this class never removes entries. The key is written
		// big-endian: 0x12345678 becomes bytes 12 34 56 78.
		int hash = hashCode();
		if (Remember == null) {
			Remember = new HashMap<Integer,Pointer<?> >();
		} 
		Remember.put(hash, this);
		byte[] bytes = new byte[4];
		bytes[0] = (byte) ((hash >> 24) & 0xff);
		bytes[1] = (byte) ((hash >> 16) & 0xff);
		bytes[2] = (byte) ((hash >> 8) & 0xff);
		bytes[3] = (byte) (hash & 0xff);
		return bytes;
	}

	/**
	 * Deserialize a persistent version of our pointer.
	 *
	 * @return this pointer.
	 */
	@SuppressWarnings("unchecked")
	public Pointer<T> fromBytes(byte[] bytes) {
		if (Remember == null || bytes.length != 4) {
			if (Condition.IsEnabled(CONDITION.ERROR)) {
				Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.NOTPERSISTANT);
			}
		}
		// The & 0xff undoes sign extension; byte 0x80 reads as -128 and becomes 128.
		int hash = ((bytes[0] & 0xff) << 24 | (bytes[1] & 0xff) << 16 | (bytes[2] & 0xff) << 8 | (bytes[3] & 0xff));
		Pointer<?> ptr = Remember.get(hash);
		if (ptr == null) {
			if (Condition.IsEnabled(CONDITION.ERROR)) {
				Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.NOTPERSISTANT);
			}
		}
		try {
			// The cast is unchecked, so a remembered pointer of another element type is not
			// rejected here. Only its target reference is copied.
			Pointer<T> thisPtr = (Pointer<T>)ptr;
			this.ref = thisPtr.ref;
		} catch (Exception e) {
			// can pull ConditionError out if persistant pointer is wrong class
			if (Condition.IsEnabled(CONDITION.ERROR)) {
				Condition.RaiseCondition(CONDITION.ERROR, Condition.MessagesAndCodes.NOTPERSISTANT);
			}
		}
		return this;
	}

	/**
	 * Get a readable version of this pointer.
	 * <code>POINTER<T>{=null|HANDLE{handleNode}|ref.toString()}</code>
	 * 
	 * @return a readable version of this pointer.
	 */
	public String toString() {
		StringBuilder ret = new StringBuilder();
		ret.append("POINTER<");
		if (type == null) {
			ret.append("Object");
		} else {
			ret.append(type.name());
		}
		ret.append(">=");
		// A direct pointer prints its target. An overlay has no ref and prints its handle,
		// recursively.
		if (ref != null) {
			if (this.isNull()) {
				ret.append("NULL");
			} else {
				ret.append(ref().toString());
			}
		} else if (handle != null) {
			ret.append("HANDLE[");
			ret.append(handle.toString());
			ret.append("]");
		} else {
			ret.append("NULL");
		}
		return ret.toString();
	}
	
	public static void main(String[] args) {
		System.out.println("Elastic PL/I POINTER datatype unit test");
		System.out.println();
		
		System.out.println("test pointers");
		Pointer<Integer> intptr = new Pointer<Integer>();
		Pointer<Object> genptr = new Pointer<Object>();
		intptr.assign(22);
		System.out.println("Pointer<Integer> intptr.ref()=" + intptr.ref());
		genptr.assign(44);
		System.out.println("Pointer<Object> genptr.ref()=" + genptr.ref());
		System.out.println("Pointer<Object> intptr.free().");
		intptr.free();
		try {
			System.out.print("Pointer<Integer> intptr.ref() after free=");
			System.out.println(intptr.ref());
		} catch (Condition c) {
			System.out.println("Access to Freed Pointer caused Condition: " + c.getMessage());
		}
		try {
			System.out.println("Pointer<Integer> intptr.free().");
			intptr.free();
		} catch (Condition c) {
			System.out.println("Double free of Pointer caused Condition:" + c.getMessage());
		}
		try {
			System.out.print("Pointer<Integer> genptr.ref(Integer)=");
			System.out.println(genptr.ref("Integer"));
			System.out.print("Pointer<Integer> genptr.ref(Double).");
			System.out.println(genptr.ref("Double"));
		} catch (Condition c) {
			System.out.println("Invalid class reference caused Condition:" + c.getMessage());
		}
		System.out.println();
		System.out.println("test handles");
		System.out.println("DCL BASEVAR FIXED BIN(31) INIT(88);");
		Pointer<Integer> baseVar = new Pointer<Integer>(88);
		System.out.println("DCL REDEFINEDVAR FLOAT BIN(32) BASED(ADDR(BASEVAR));");
		Pointer<Float> redefinedVar = new Pointer<Float>(0.0f, baseVar);
		System.out.println("baseVar=" + baseVar.ref().intValue() + " redefinedVar=" + redefinedVar.ref().floatValue());
		System.out.println("BASEVAR = 44;");
		baseVar.assign(44);
		System.out.println("baseVar=" + baseVar.ref().intValue() + " redefinedVar=" + redefinedVar.ref().floatValue());
		System.out.println("REDEFINEDVAR = 4.6;");
		redefinedVar.assign(4.60f);
		System.out.println("baseVar=" + baseVar.ref().intValue() + " redefinedVar=" + redefinedVar.ref().floatValue());
		System.out.println("DCL CHAR_VAR CHAR(4) INIT('aaaa');");
		Pointer<String> charVar = new Pointer<String>("aaaa");
		System.out.println("DCL CHAR_AS_INT FIXED BIN(31) BASED(ADDR(CHAR_VAR));");
		// Views the four characters of "aaaa" as a 31-bit integer.
		Pointer<Integer> charAsInt = new Pointer<Integer>(0, charVar);
		System.out.println("charVar=" + charVar.ref().toString() + " charAsInt=" + charAsInt.ref().intValue() + String.format(" (0x%08x)", charAsInt.ref().intValue()));
		System.out.println("CHAR_AS_INT = X'62626262';");
		charAsInt.assign(0x62626262);
		System.out.println("charVar=" + charVar.ref().toString() + " charAsInt=" + charAsInt.ref().intValue() + String.format(" (0x%08x)", charAsInt.ref().intValue()));
	}
	
	@Override
	public int compareTo(Pointer<T> op2) {
		// Orders by target identity. A null target sorts first; otherwise targets are ordered by
		// hashCode.
		if (this.ref == op2.ref) {
			return 0;
		} else if (this.ref == null || op2.ref == null) {
			if (this.ref == null) {
				return -1;
			} else {
				return 1;
			}
		} else if (this.ref.hashCode() < op2.ref.hashCode()) {
			return -1;
		} else {
			return 1;
		}
	}

	/**
	 * Named equal, so it does not override Object.equals and collections never call it. Two
	 * overlays compare true here because both have null ref.
	 */
	public boolean equal(Object ob2) {
		if (ob2 instanceof Pointer) {
			@SuppressWarnings("rawtypes")
			Pointer op2 = (Pointer)ob2;
			if (this.ref == op2.ref) {
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
	}
}
