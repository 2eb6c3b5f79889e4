package com.welbenex.epli.runtime;

import java.util.HashMap;

/**
 * An OFFSET in PL/I contains an address value that is relative to the start of the AREA.
 *
 */
public class Offset<T> extends Pointer<T>{

	Area inArea;

	/** null version of a Offset **/
	public static final Offset<Object> NULL=new Offset<Object>(null, null);

	/** size of an offset in bytes **/
	public static final int BYTES=4;

	/** A null offset, as an OFFSET variable starts. */
	public Offset() {
	}

	public Offset(T ref, Area inArea) {
		super(ref);
		this.inArea=inArea;
		// Registers itself with its area; the shared NULL has no area and is never registered.
		if(this.inArea!=null)
			this.inArea.add((Offset<Object>)this);
	}


	/**
	 * Free the offset
	 */
	@Override
	public void free() {
		super.free();
	}


	/**
	 * Free the offset from this address
	 * @param ifReleased
	 */
	@Override
	public void free(boolean ifReleased) {
		super.free(ifReleased);
		// Clears the area link only on this overload; free() without arguments leaves it.
		this.inArea=null;
	}


	/**
	 * Convert to a set of bytes; the offset is remembered so it can be restored by fromBytes
	 */
	@Override
	public byte[] toBytes() {
		// The 4 bytes hold only the identity hash and a map entry; the object itself is not
		// serialised, e.g. hash 0x01020304 gives bytes 01 02 03 04.
		int hascode = this.hashCode();
		if(Remember==null)
			Remember=new HashMap<Integer,Pointer<?>>();
		// Stored in a shared map so fromBytes can find it again; entries are never removed here.
		Remember.put(hascode, this);
		byte[] bytes=new byte[4];
		bytes[0]=(byte) (hascode >> 24 & 0xFF);
		bytes[1]=(byte) (hascode >> 16 & 0xFF);
		bytes[2]=(byte) (hascode >> 8 & 0xFF);
		bytes[3]=(byte) (hascode & 0xFF);
		return bytes;
	}


	/**
	 * Restore an offset from bytes produced by toBytes
	 */
	@Override
	public Pointer<T> fromBytes(byte[] bytes) {
		// The key is rebuilt big-endian from exactly 4 bytes, the reverse of toBytes.
		if(Remember==null || bytes.length != 4)
			Condition.RaiseCondition(Condition.CONDITION.ERROR,Condition.MessagesAndCodes.NOTPERSISTANT);
		int hascode=0;
		hascode |= ((bytes[0] & 0xFF) << 24);
		hascode |= ((bytes[1] & 0xFF) << 16);
		hascode |= ((bytes[2] & 0xFF) << 8);
		hascode |= (bytes[3] & 0xFF);
		Pointer<?> ptr=Remember.get(hascode);
		if(ptr==null)
			Condition.RaiseCondition(Condition.CONDITION.ERROR,Condition.MessagesAndCodes.NOTPERSISTANT);
		try {
			@SuppressWarnings("unchecked")
			Pointer<T>thisPtr=(Pointer<T>)ptr;
			this.ref=thisPtr.ref;
			// The restored offset is put in a new empty area, not in the area of the remembered
			// one.
			this.inArea = new Area("restored",0);
			(this.inArea).add((Offset<Object>)this);
		}catch(Exception e) {
			Condition.RaiseCondition(Condition.CONDITION.ERROR,Condition.MessagesAndCodes.NOTPERSISTANT);
		}
		return this;
	}

}
