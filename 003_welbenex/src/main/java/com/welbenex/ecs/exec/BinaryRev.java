/*
 * A binary numeric field whose value is held as a Bignum and is written to and read from its
 * Memory only through the Memory "Reverse" accessors. flushToMemoryNow turns the Bignum into a
 * long, adjusted by scale and place, then picks a writer by itemSize. fillFromMemoryNow does the
 * inverse: it reads by itemSize, undoes sign extension for unsigned fields and rebuilds the
 * Bignum. Constructors either share a handle's storage or give the field its own Memory of
 * itemSize bytes at address 0. Any exception in either direction becomes a runtime error that
 * names the field.
 */
package com.welbenex.ecs.exec;

/**
 * BinaryRev
 */
final public class BinaryRev extends Binary implements Cloneable, comparableByteArray
{
	private static final long serialVersionUID = 1L;
	
	final public String getClassName()
{
	return "com.welbenex.ecs.exec.BinaryRev";
}

	/**
	 * Constructor BinaryRev
	 */
	public BinaryRev()
	{
		super();
		// Eight bytes selects the long writer and reader in both switches below.
		itemSize = 8;
	}
	
	public BinaryRev(Handle h)
	{
		super(h);
	}

	/*
	 *	Constructor from a long value with its own memory
	 */
	public BinaryRev(long value, boolean isSigned, int itemSize, int intDigits)
	{
		super(value);
		this.valid = true;
		this.dirty = true;
		this.signPosition = (byte) 0;
		// Only a zero signPosition counts as unsigned in fillFromMemoryNow, so any non-zero value
		// here turns off the unsigned masking on reads.
		if (isSigned) this.signPosition = (byte) 3;
		this.itemSize = itemSize;
		// A private buffer exactly itemSize bytes long, addressed from 0, so flushes from this
		// field never touch shared storage.
		this.pointerMemory = new Memory(this.itemSize, new String[0]);
		this.pointerAddress = 0; 
		// Any negative digit count is folded to -1 before calcStoreSize sees it.
		if (intDigits < 0) intDigits = -1;
		storeSize = intDigits;
		calcStoreSize();
	}
	
	/*
	 *	Constructor from a handle, optionally holding the handle number in its own memory
	 */
	public BinaryRev(Handle x, boolean forIndexInternalUse)
	{
		super(x);

		// Six bytes takes the setDataReverse/getDataReverse path, not one of the fixed-width
		// accessors.
		this.itemSize = 6;
		
		// Without this flag the field keeps the handle's storage from super(x) and only its size
		// changes to 6.
		if (forIndexInternalUse)
		{
			this.value         = new Bignum(x.getHandleNumber());
			this.dirty         = true;
			this.signPosition  = 0;
			this.pointerMemory = new Memory(this.itemSize, new String[0]);
			this.pointerAddress = 0; 

			// The storeSize is set directly here because this path does not call calcStoreSize.
			this.storeSize    = 14;
		}
	}
	
	/**
	 * Method getUsageNumber
	 */
	public int getUsageNumber()
	{
		return 3;
	}

	/**
	 * Method flushToMemory
	 */
	final public void flushToMemoryNow()
	{
		try
		{
			long temp;
			// For a scaled value, the decimal point is shifted by scale before conversion, so the
			// stored long is the unscaled integer.
			if(this.scale > 0)//scaled
			{
				byte temporaryPlace = this.place;
				Bignum storeValue = this.value;
				
				// With a positive place, the point moves right by scale and the place passed to
				// toLongAtPlace shrinks by the same amount. For example, place 3 and scale 1
				// leaves a place of 2.
				if(this.place > 0) //place scaling
				{
					storeValue = this.value.movePointRight(this.scale);
					temporaryPlace -= this.scale;
				}
				else //negative scaling
				{
					storeValue = this.value.movePointLeft(this.scale);
				}
				
				// A place of zero means the value is already whole, so a plain longValue is
				// enough.
				if(temporaryPlace == 0) //get temp long value from adjusted value
				{
					temp = storeValue.longValue();
				}
				else //get temp long value from adjusted value
				{
					temp = storeValue.toLongAtPlace(temporaryPlace);
				}
				
				// The item size picks the width that is written. Casting to int, short or byte
				// keeps only the low bits of temp, so a value too large for the field is
				// truncated, not rejected.
				switch(this.itemSize)
				{
					case 8:
						this.pointerMemory.setLongReverse(this.pointerAddress, temp);
						break;
					case 4:
						this.pointerMemory.setIntReverse(this.pointerAddress, (int) temp);
						break;
					case 2:
						this.pointerMemory.setShortReverse(this.pointerAddress, (short) temp);
						break;
					case 1:
						this.pointerMemory.setByteReverse(this.pointerAddress, (byte) temp);
						break;
					// Odd sizes and 6 or 7 bytes go through the generic writer, which is passed
					// the byte count.
					case 3:
					case 5:
					case 6:
					case 7:
						this.pointerMemory.setDataReverse(this.pointerAddress, temp, this.itemSize);
						break;

				}
			}
			else //non scaled
			{
				if(this.place == 0) //get temp long value from adjusted value
				{
					temp = this.value.longValue();
				}
				else //get temp long value from adjusted value
				{
					temp = this.value.toLongAtPlace(place);
				}
				
				switch(this.itemSize)
				{
					case 8:
						this.pointerMemory.setLongReverse(this.pointerAddress, temp);
						break;
					case 4:
						this.pointerMemory.setIntReverse(this.pointerAddress, (int) temp);
						break;
					case 2:
						this.pointerMemory.setShortReverse(this.pointerAddress, (short) temp);
						break;
					case 1:
						this.pointerMemory.setByteReverse(this.pointerAddress, (byte) temp);
						break;
					case 3:
					case 5:
					case 6:
					case 7:
						this.pointerMemory.setDataReverse(this.pointerAddress, temp, this.itemSize);
						break;

				}
			}
		}
		catch(Exception e)
		{
			CobolException.runtimeError("Error in BINARY-REV storage of " + getQualifiedCobolName(), e);
		}
	}

		/**
	 * Method fillFromMemory
	 */
	final public void fillFromMemoryNow()
	{
		try
		{
			if(this.scale > 0)//scaled
			{
				//initialize temporary place
			    byte temporaryPlace = this.place;
			    // The place is reduced by scale the same way as in flushToMemoryNow, so a read
			    // returns the number that was written.
			    if(this.place > 0) //place scaling
			    {
			    	temporaryPlace -= this.scale; //adjust place
		    	}
			    
			    long memoryValue = 0L;
			    switch(this.itemSize)
			    {
			    	case 8:
						memoryValue = this.pointerMemory.getLongReverse(this.pointerAddress);
						break;
			    	case 4:
						memoryValue = this.pointerMemory.getIntReverse(this.pointerAddress);
						break;
			    	case 2:
						memoryValue = this.pointerMemory.getShortReverse(this.pointerAddress);
						break;
			    	case 1:
						memoryValue = this.pointerMemory.getByteReverse(this.pointerAddress);
						break;
			    	case 3:
			    	case 5:
					case 6:
					case 7:
						memoryValue = this.pointerMemory.getDataReverse(this.pointerAddress, this.itemSize);
						break;
					default:
						CobolException.runtimeError("Unknown size of BINARY-REV data.", null);
			    }
			    
				// Cleared so the unsigned 8-byte case can build the value itself. The null check
				// below then fills in every other case.
				this.value = null;
				
				if(this.signPosition == 0) //if it's unsigned
				{
				    if(memoryValue < 0L) //and it's negative
				    {
				    	// Narrow reads come back sign-extended, so an unsigned field masks back to
				    	// its real width. For example, two bytes read as -1 become -1 & 0xFFFF =
				    	// 65535.
				    	switch(this.itemSize)
				    	{
				    	case 7:
				    		memoryValue = memoryValue & 0x00FFFFFFFFFFFFFFL;//masked value  
					    	break;
				    	case 6:	    		
				    		memoryValue = memoryValue & 0x0000FFFFFFFFFFFFL;//masked value  
					    	break;
				    	case 5:	    		
				    		memoryValue = memoryValue & 0x000000FFFFFFFFFFL;//masked value  
					    	break;
				    	case 4:	    		
				    		memoryValue = memoryValue & 0x00000000FFFFFFFFL;//masked value  
					    	break;
				    	case 3:	    		
				    		memoryValue = memoryValue & 0x0000000000FFFFFFL;//masked value  
					    	break;
				    	case 2:	    		
				    		memoryValue = memoryValue & 0x000000000000FFFFL;//masked value  
					    	break;
				    	case 1:	    		
				    		memoryValue = memoryValue & 0x00000000000000FFL;//masked value  
					    	break;
				    	// A full 8-byte unsigned value cannot fit a positive long, so it is built
				    	// from the masked low 63 bits and then given back its top bit, 2^63.
				    	case 8:
				    		memoryValue = memoryValue & 0x7FFFFFFFFFFFFFFFL;//masked value            
				    		this.value = new Bignum(memoryValue, temporaryPlace); //this value is positive
				    		this.value.subtracting(new Bignum(Long.MIN_VALUE, temporaryPlace));
				    		break;
				    	}
				    }
				}
				
				if(this.value == null)
				{
					this.value = new Bignum(memoryValue, temporaryPlace);
				}
				this.numericString = null;
				// The scale shift from flushToMemoryNow is reversed here, after the value is built
				// at the adjusted place.
				this.value.movingPoint(this.scale, temporaryPlace);
			}
			else
			{
				long memoryValue = 0L;
			    switch(this.itemSize)
			    {
			    	case 8:
						memoryValue = this.pointerMemory.getLongReverse(this.pointerAddress);
						break;
			    	case 4:
						memoryValue = this.pointerMemory.getIntReverse(this.pointerAddress);
						break;
			    	case 2:
						memoryValue = this.pointerMemory.getShortReverse(this.pointerAddress);
						break;
			    	case 1:
						memoryValue = this.pointerMemory.getByteReverse(this.pointerAddress);
						break;
			    	case 3:
			    	case 5:
					case 6:
					case 7:
						memoryValue = this.pointerMemory.getDataReverse(this.pointerAddress, this.itemSize);
						break;
					default:
						CobolException.runtimeError("Unknown size of BINARY-REV data.", null);
			    }

				// The same null-then-fill pattern as the scaled branch, but built at the field's
				// own place with no scale shift.
				this.value = null;
				
				if(this.signPosition == 0) //if it's unsigned
				{
				    if(memoryValue < 0L) //and it's negative
				    {
				    	switch(this.itemSize)
				    	{
				    	case 7:
				    		memoryValue = memoryValue & 0x00FFFFFFFFFFFFFFL;//masked value  
					    	break;
				    	case 6:	    		
				    		memoryValue = memoryValue & 0x0000FFFFFFFFFFFFL;//masked value  
					    	break;
				    	case 5:	    		
				    		memoryValue = memoryValue & 0x000000FFFFFFFFFFL;//masked value  
					    	break;
				    	case 4:	    		
				    		memoryValue = memoryValue & 0x00000000FFFFFFFFL;//masked value  
					    	break;
				    	case 3:	    		
				    		memoryValue = memoryValue & 0x0000000000FFFFFFL;//masked value  
					    	break;
				    	case 2:	    		
				    		memoryValue = memoryValue & 0x000000000000FFFFL;//masked value  
					    	break;
				    	case 1:	    		
				    		memoryValue = memoryValue & 0x00000000000000FFL;//masked value  
					    	break;
				    	// For example, all bits set reads as -1, masks to 2^63-1, and then gains
				    	// 2^63 to give 2^64-1.
				    	case 8:
				    		memoryValue = memoryValue & 0x7FFFFFFFFFFFFFFFL;//masked value            
				    		this.value = new Bignum(memoryValue, this.place); //this value is positive
				    		this.value.subtracting(new Bignum(Long.MIN_VALUE, this.place));
				    		break;
				    	}
				    }
				}
				
				if(this.value == null)
				{
					this.value = new Bignum(memoryValue, this.place);
				}
				// Clearing the cached string keeps the text form from showing the value from
				// before this read.
				this.numericString = null;
			}
		}
		catch(Exception e)
		{
			CobolException.runtimeError("Error in BINARY-REV retrieval of " + getQualifiedCobolName(), e);
		}
	}

	/**
	 * Method getType
	 * 
	 * @return int
	 */
	public int getType()
	{
		return getBasicType(176);
	}
}
