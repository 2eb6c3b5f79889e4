package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This class represents a Comp-1 numeric variable (four byte float).  The
 * implementation is straight-forward with very quick access.
 */
@SuppressWarnings( { "unchecked", "deprecation" } )
public class Comp1 extends Numeric implements Cloneable,comparableByteArray
{
    /**
     * The required serialVersionUID for Serializable classes.
     */
    static final long serialVersionUID = 1L;
    
    /**
     * The name of this class.
     * 
     * @return The name of this class
     */
    public String getClassName()
    {
        // Always the fully qualified name of this class, matching the package declaration above.
        return "com.welbenex.ecs.exec.Comp1";
    }

    /**
     * The recognized type for this class in the interpreter.
     * 
     * @return Comp1
     */
    public String getUsage()
    {
        return "Comp1";
    }

    /**
     * Indicates that this variable holds a floating point value.
     * @return <code>true</code>
     */
    public boolean isFloat()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ecs.exec.Variable#getStorageClass()
     */
    public int getStorageClass()
    {
        // Storage class 1 is the value this type reports; callers compare it as a plain integer.
        return 1;
    }

    protected int canStore(String item)
    {
        // Always 0 for any string.
        return 0;
    }

    /**
     * The float value of this object.
     */
    protected float floatValue = (float)0;

    /**
     * Indicates if this representation is reverse endian; that is,
     * whether the bytes must be swapped when performing I/O.
     */
    private static boolean reverse = false;

    /**
     * Indicates if this representation is representing a hex float
     * in MVS370-style; that is, the number with an explicit mantissa
     * and exponent, normalized downward.
     */
    private static boolean mvs370 = false;
    
    // Set only by the static block below and never changed afterwards; when true, toDisplayString
    // returns toString() and skips the picture-based format.
    private static boolean displayInternal = false;
    
    // Reads the global parameter "display.1" once, when the class loads. Only its first character
    // matters: 'I' or 'i' turns on internal display, and anything else, an empty value or null
    // leaves the default.
    static
    {
        String displaytype =
            RuntimeEnvironment.getGlobalParameter("display.1");
        if (displaytype != null && displaytype.length() > 0)
        {
            switch (displaytype.charAt(0))
            {
            case 'I':
            case 'i':
                displayInternal = true;
                break;
            }
        }
    }

    /**
     * The format in which to print this variable when retrieving the display string.
     */
    private static final NumberFormat DEFAULT_FORMAT = new DecimalFormat();
    // Built lazily by calculateDisplayFormat and kept per instance, so the picture is parsed at
    // most once per variable. It may hold the shared DEFAULT_FORMAT instance, which
    // toDisplayString detects by identity.
    private NumberFormat numberFormat;

    /**
     * Indicates whether this value is not a number.
     * @return <code>true</code> if the value is NaN
     */
    public boolean isNaN()
    {
        // Refreshes floatValue from backing memory first, so the test sees bytes written through
        // other views of the same storage.
        updateFromMemory(false);
        return Float.isNaN(floatValue);
    }

    /**
     * Indicates whether this value is negative infinity.
     * @return <code>true</code> if the value is negative infinity
     */
    public boolean isNegativeInfinity()
    {
        updateFromMemory(false);
        return floatValue == Float.NEGATIVE_INFINITY;
    }

    /**
     * Sets this value to negative infinity.
     */
    public void setNegativeInfinity()
    {
        // Marks the variable dirty without reloading it from memory, because the old value is
        // about to be overwritten whole.
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = Float.NEGATIVE_INFINITY;
        updateToMemory();
    }

    /**
     * Indicates whether this value is positive infinity.
     * @return <code>true</code> if the value is positive infinity
     */
    public boolean isPositiveInfinity()
    {
        updateFromMemory(false);
        return floatValue == Float.POSITIVE_INFINITY;
    }

    /**
     * Sets this value to positive infinity.
     */
    public void setPositiveInfinity()
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = Float.POSITIVE_INFINITY;
        updateToMemory();
    }

    /**
     * Indicates whether the current value is infinite.
     * @return <code>true</code> if the value is infinite
     */
    public boolean isInfinite()
    {
        updateFromMemory(false);
        return Float.isInfinite(floatValue);
    }

    /**
     * Sets this value to positive infinity.
     */
    public void setInfinite()
    {
        setPositiveInfinity();
    }

    /**
     * Returns a new number holding the negated value of this object.
     * @return the negated value
     */
    public Numeric negate()
    {
        updateFromMemory(false);
        // Returns a new Numeric and leaves this variable unchanged.
        return new Numeric(-floatValue);
    }

    /**
     * Indicates whether this value is zero.
     * @return <code>true</code> if the value is zero
     */
    public boolean isZero()
    {
        updateFromMemory(false);
        return floatValue == 0.0F;
    }

    /**
     * Compares this value with zero.
     * @return -1, 0, or +1 as this value is less than, equal to,
     * or greater than zero
     */
    public int compareZero()
    {
        updateFromMemory(false);
        if (floatValue < 0.0F) return -1;
        else if (floatValue > 0.0F) return 1;
        else return 0;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ecs.exec.comparableByteArray#copy()
     */
    public comparableByteArray copy()
    {
        // Delegates to copyVariable in the superclass, so the copy follows the superclass's rules.
        return super.copyVariable();
    }

    /**
     * Resizes the containers of this variable according to its
     * OCCURS DEPENDING ON object.
     * @return this object
     */
    public final Numeric odoNumeric()
    {
        // Recomputes container sizes up the parent chain after an OCCURS DEPENDING ON count
        // changes. The immediate parent takes the new size outright. Each higher ancestor grows by
        // the difference times its own maxIndex. Worked example: if odo.itemSize is 4 and occurs()
        // returns 5, newSize is 20. A parent of size 12 gets difference 8 and becomes 20. A
        // grandparent with maxIndex 3 then grows by 24.
        Variable odo = findOdo();
        if (odo != null)
        {
            // itemSize and occurs() are read from the DEPENDING ON object before odo is moved to
            // its parent.
            int newSize = odo.itemSize * odo.occurs();
            odo = odo.parent;
            int difference = newSize - odo.itemSize;
            odo.itemSize = newSize;
            // Multiplies difference in place, so every level scales by the product of all maxIndex
            // values between it and the changed item.
            for (odo = odo.parent; odo != null; odo = odo.parent)
            {
                difference *= odo.maxIndex;
                odo.itemSize += difference;
            }
        }
        return this;
    }

    /**
     * Creates a <code>Comp1</code>.
     */
    public Comp1()
    {
        // A Comp1 is always 4 bytes, the size of a Java float. This constructor attaches no
        // memory, so pointerMemory must be set before any value is read or written.
        this.maxIndex = 1;
        this.itemSize = 4;
    }

    /**
     * Creates a <code>Comp1</code>.
     * 
     * @param flot The value for this comp
     */
    public Comp1(float flot)
    {
        // Widens to double and calls the double constructor, which narrows back to float in move.
        // A float survives that round trip exactly.
        this((double)flot);
    }

    /**
     * Creates a <code>Comp1</code>.
     * 
     * @param flot The value for this comp
     */
    public Comp1(double flot)
    {
        // Gives a standalone value its own 4-byte Memory at address 0, so move() below has
        // somewhere to write.
        itemSize = 4;
        pointerMemory = new Memory(itemSize,new String[0]);
        pointerAddress = 0;
        // picLength equals the byte size, 4, because this type has no digit picture of its own.
        picLength = itemSize;
        move(flot);
    }

    /**
     * Returns the COMP-x code for this Comp class.
     */
    public int getUsageNumber()
    {
        return 1;
    }

    /**
     * Sets the datatype of this comp number.  This method is to allow
     * this object to store numbers in different formats.
     * @param type The datatype:  0 for IEEE, 1 for Reverse IEEE,
     * 3 for MVS/370 hex float; 2 is stored as IEEE
     */
    public static void setDatatype(int type)
    {
        // Static flags apply to every Comp1 in the process at once. Types 0 and 2 both select
        // plain IEEE. A type outside 0 to 3 leaves both flags as they were.
        switch (type)
        {
        case 0:
            reverse = false;
            mvs370 = false;    
            break;
        case 1:
            reverse = true;
            mvs370 = false;
            break;
        case 2:
            reverse = false;
            mvs370 = false;
            break;
        case 3:
            reverse = false;
            mvs370 = true;
            break;
        }
    }

    /**
     * Populates or clears the memory from the real variable, as specified
     * by current cache flags.
     */
    public final void fillFromMemory()
    {

		// Under the standard cache, a variable marked alwaysFlush skips this entirely. Otherwise
		// pending writes held by the notify target or the Memory are flushed first, so the read
		// below sees them.
		if (Cache.standard) {
			if (alwaysFlush)
				return;
			if (notify != null)
				notify.flushToMemory();
			else if (pointerMemory != null)
				pointerMemory.flushToMemory(this, true);
			fillFromMemoryNow();
		} else if (!valid) {
			if (redefinedFrom != null) {
				// ModifyOnce is a counter bumped on every such redefinition sync.
				ModifyOnce++;
				if (redefinedFrom.dirty)
					redefinedFrom.flushDirtyToMemory();
				else
					redefinedFrom.cleanChildren(true);
			}

			fillFromMemoryNow();
			valid = true;
			dirty = false;
		}
    }

    /**
     * Populates or clears the memory from the real variable, as specified
     * by current cache flags.
     */
    public final void flushDirtyToMemory()
    {
        // Under the standard cache the cached numericString is dropped first, because the stored
        // value may now differ from it.
        if (Cache.standard)
        {
            numericString = null;
            if (alwaysFlush)
            	return;
            dirty = false;
			flushToMemoryNow();
        }
        else if (Cache.forbid)
        {
        	// In forbid mode the variable is flushed when dirty. A dirty but invalid entry is
        	// written without clearing dirty. A clean one only cleans its ancestors.
        	if (dirty && !valid) 
    			flushToMemoryNow();
        	else if (!dirty)
        		cleanAncestors();
        	else
        	{
        		flushToMemoryNow();
        		dirty = false;
        	}
        }
    }

    /**
     * Populates or clears the memory from the real variable, as specified
     * by current cache flags.
     */
    public final void flushToMemory()
    {
        if (Cache.standard)
        {
            numericString = null;
			if (alwaysFlush)
				return;
			// A clean variable under the standard cache writes nothing of its own. It asks the
			// notify target, or else the Memory, to flush, with false where fillFromMemory passes
			// true.
			if (!dirty) 
			{
				if (notify != null)
					notify.flushToMemory();
				else if (pointerMemory != null)
					pointerMemory.flushToMemory(this, false);
				return;
			}
	        dirty = false;
			flushToMemoryNow();
        }
        else
        {
        	// Outside the standard cache, a dirty-invalid entry is written and then marked both
        	// clean and valid. A dirty-valid one is written and marked clean.
        	if (dirty && !valid) 
        	{
        		flushToMemoryNow();
        		dirty = false;
        		valid = true;
        	}
        	else if (!dirty)
                cleanAncestors();
        	else
        	{
        		flushToMemoryNow();
        		dirty = false;
        	}
        }
    }

    /**
     * Populates this variable from memory.
     */
    public void fillFromMemoryNow()
    {
        try
        {
            // The encoding is picked by the static flags, checked in this order: MVS/370 hex
            // first, then byte-reversed IEEE, then plain IEEE. The write path uses the same order,
            // so a value reads back in the format it was written.
            if (mvs370)
                floatValue = pointerMemory.getFloat370(pointerAddress);
            else if (reverse)
                floatValue = pointerMemory.getFloatReverse(pointerAddress);
            else
                floatValue = pointerMemory.getFloat(pointerAddress);
        }
        catch (Exception e)
        {
            // Any failure while reading is reported through CobolException.runtimeError with the
            // qualified COBOL name, and floatValue is left unchanged.
            CobolException.runtimeError("Error in COMP-1 retrieval of " +
                getQualifiedCobolName(),e);
        }
    }

    /**
     * Populate memory from this variable.
     */
    public void flushToMemoryNow()
    {
        try
        {
        	if (mvs370)
                pointerMemory.setFloat370(pointerAddress,floatValue);
        	else if (reverse)
                pointerMemory.setFloatReverse(pointerAddress,floatValue);
            else
                pointerMemory.setFloat(pointerAddress,floatValue);
        }
        catch (Exception e)
        {
            // Write failures are reported the same way and leave memory as the Memory call left
            // it.
            CobolException.runtimeError("Error in COMP-1 storage of " +
                getQualifiedCobolName(),e);
        }
    }

    /**
     * Fill this variable as a particular dirty state.
     * @param andMarkDirty true if this state is to be marked dirty
     */
    public final void updateFromMemory(boolean andMarkDirty)
    {
		// With the standard cache, memory is reread when alwaysFlush is set, when a write is
		// starting and the variable is not yet dirty, or when a read finds the cache invalid.
		// Otherwise the cached floatValue is used.
		if (Cache.standard) {
			if (alwaysFlush ||
				(andMarkDirty && !dirty) ||
				(!andMarkDirty && !valid)) 
			{
				fillFromMemoryNow();
				if (andMarkDirty)
					setDirty();
				else
					setValid();
			}
		} else if (!valid) {
			if (redefinedFrom != null) {
				ModifyOnce++;
				if (redefinedFrom.dirty)
					redefinedFrom.flushDirtyToMemory();
				else
					redefinedFrom.cleanChildren(true);
			}

			fillFromMemoryNow();
			valid = true;
			dirty = false;
		}
    }

    /**
     * Send the value of this variable to memory.
     */
    public final void updateToMemory()
    {
        // Drops the cached numeric string when signPosition is 0 and value.makeUnsignedCheck()
        // returns true, so stale text is not reused.
        if (signPosition == 0 && value.makeUnsignedCheck())
            numericString = null;
        // The standard cache writes through at once. The other modes only mark the value valid and
        // dirty, leaving the actual write to a later flush.
        if (Cache.standard)
            flushToMemoryNow();
        else
        {
        	valid = true;
        	dirty = true;
        }
        // ~0xfffeffff is 0x00010000, so this tests a single flag bit, bit 16. When that bit is
        // set, odoslide() is called after every store.
        if ((flagBits & ~0xfffeffff) != 0)
            odoslide();        	
    }

    /**
     * Adds an integer to this object.
     * @param operand the integer to add
     * @return this numeric object after the addition
     */
    public final Numeric add(int operand)
    {
        // true marks the variable dirty after the load, so the updated value is written back
        // rather than discarded.
        updateFromMemory(true);
        floatValue += operand;
        updateToMemory();
        return this;
    }

    /**
     * Adds a number to this object.
     * @param operand the number to add
     * @return this comp after the addition
     */
    public final Numeric add(Numeric operand)
    {
        // An operand already in SIZE ERROR only propagates the error. This value and memory are
        // left unchanged.
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue += operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Adds a <code>Bignum</code> to this <code>Comp1</code>.
     * @param operand The number to add
     */
    public final Numeric add(Bignum operand)
    {
        updateFromMemory(true);
        floatValue += operand.toFloat();
        updateToMemory();
        return this;
    }


    /**
     * Assigns the sum of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the addition
     */
    public final Variable add(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        // A two-operand result replaces the old value, so the variable is marked dirty without
        // first reading memory.
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() + operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the sum of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the addition
     */
    public final Variable add(Bignum operand0, Numeric operand1)
    {
        if (operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() + operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the sum of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the addition
     */
    public final Variable add(Numeric operand0, Bignum operand1)
    {
        if (operand0.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() + operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the sum of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the addition
     */
    public final Variable add(Bignum operand0, Bignum operand1)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() + operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Adds a number to this object.
     * @param operand the number to add
     * @return this numeric object after the addition
     */
    public final Numeric addRounded(Numeric operand)
    {
        // The Rounded variants compute the same float result as the plain ones. Float arithmetic
        // gives no separate rounding step here.
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue += operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Adds a <code>Bignum</code> to this <code>Comp1</code>.
     * @param operand The number to add
     */
    public final Numeric addRounded(Bignum operand)
    {
        updateFromMemory(true);
        floatValue += operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the sum of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the addition
     */
    public final Variable addRounded(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() + operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the sum of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the addition
     */
    public final Variable addRounded(Bignum operand0, Numeric operand1)
    {
        if (operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() + operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the sum of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the addition
     */
    public final Variable addRounded(Numeric operand0, Bignum operand1)
    {
        if (operand0.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() + operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the sum of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the addition
     */
    public final Variable addRounded(Bignum operand0, Bignum operand1)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() + operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Subtracts a number from this object.
     * @param operand the number to substract
     * @return this comp after the subtraction
     */
    public final Numeric sub(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue -= operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the difference of two numbers to this object.
     * @param operand0 The number to subtract from
     * @param operand1 The number to subtract
     * @return this comp after the subtraction
     */
    public final Numeric sub(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() - operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Subtracts a number from this object.
     * @param operand the number to substract
     * @return this comp after the subtraction
     */
    public final Numeric subRounded(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue -= operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the difference of two numbers to this object.
     * @param operand0 The number to subtract from
     * @param operand1 The number to subtract
     * @return this comp after the subtraction
     */
    public final Numeric subRounded(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() - operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Multiply a number with this object.
     * @param operand the number to multiply
     * @return this comp after the multiplication
     */
    public final Numeric mul(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue *= operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the product of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the multiplication
     */
    public final Numeric mul(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() * operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Multiply a number with this object.
     * @param operand the number to multiply
     * @return this comp after the multiplication
     */
    public final Numeric mulRounded(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue *= operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Assigns the product of two numbers to this object.
     * @param operand0 One of the operands
     * @param operand1 The other operand
     * @return this comp after the multiplication
     */
    public final Numeric mulRounded(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() * operand1.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Divides this object by a number.  If the number to divide by
     * is zero, a SIZE ERROR is set.
     * @param operand the number by which to divide
     * @return this comp after the division
     */
    public final Numeric div(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        float op = operand.toFloat();
        // A zero divisor sets SIZE ERROR before memory is read, so the stored value stays as it
        // was.
        if (op == 0)
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue /= op;
        updateToMemory();
        return this;
    }

    /**
     * Divides a number by another number.  If the number to divide by
     * is zero, a SIZE ERROR is set.
     * @param operand0 the number to divide
     * @param operand1 the number by which to divide
     * @return this comp after the division
     */
    public final Numeric div(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        float op1 = operand1.toFloat();
        if (op1 == 0)
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() / op1;
        updateToMemory();
        return this;
    }

    /**
     * Divides this object by a number.  If the number to divide by
     * is zero, a SIZE ERROR is set.
     * @param operand the number by which to divide
     * @return this comp after the division
     */
    public final Numeric divRounded(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        float op = operand.toFloat();
        if (op == 0)
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue /= op;
        updateToMemory();
        return this;
    }

    /**
     * Divides a number by another number.  If the number to divide by
     * is zero, a SIZE ERROR is set.
     * @param operand0 the number to divide
     * @param operand1 the number by which to divide
     * @return this comp after the division
     */
    public final Numeric divRounded(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        float op1 = operand1.toFloat();
        if (op1 == 0)
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toFloat() / op1;
        updateToMemory();
        return this;
    }

    /**
     * Integer division of this object.  If the integer to divide by
     * is zero, a SIZE ERROR is set.
     * @param operand the number by which to divide
     * @return this comp after the division
     */
    public final Numeric idiv(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        // The divisor is truncated to long before the zero test, so a fractional divisor such as
        // 0.5 counts as 0 and sets SIZE ERROR.
        long op = operand.toLong();
        if (op == 0)
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        // Both sides are truncated toward zero before dividing. Worked example: 7.9 idiv 2.4 gives
        // 7 / 2 = 3, and -7.9 idiv 2 gives -3.
        long ref = (long)floatValue;
        floatValue = ref / op;
        updateToMemory();
        return this;
    }

    /**
     * Integer division.  If the integer to divide by
     * is zero, a SIZE ERROR is set.
     * @param operand0 the number to divide
     * @param operand1 the number by which to divide
     * @return this comp after the division
     */
    public final Numeric idiv(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        long op1 = operand1.toLong();
        if (op1 == 0)
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        // Integer quotient of the two truncated operands, stored back as a float.
        floatValue = operand0.toLong() / op1;
        updateToMemory();
        return this;
    }

    /**
     * Assigns the integer remainder of this object divided by a number.
     * If the integer to divide by is zero, a SIZE ERROR is set.
     * @param operand the number by which to divide
     * @return this comp after the operation
     */
    public final Numeric mod(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        long op = operand.toLong();
        if (op == 0)
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        long ref = (long)floatValue;
        // Java's % takes the sign of the dividend. Worked example: -7 mod 3 gives -1, and 7 mod -3
        // gives 1.
        floatValue = ref % op;
        updateToMemory();
        return this;
    }

    /**
     * Assigns the integer remainder of one number divided by another.
     * If the integer to divide by is zero, a SIZE ERROR is set.
     * @param operand0 the number to divide
     * @param operand1 the number by which to divide
     * @return this comp after the operation
     */
    public final Numeric mod(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        long op1 = operand1.toLong();
        if (op1 == 0)
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand0.toLong() % op1;
        updateToMemory();
        return this;
    }

    /**
     * Exponentiate this object.
     * @param operand The exponent
     * @return this comp after the exponentiation
     */
    public final Numeric pow(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        float op = operand.toFloat();
        // 0 raised to 0 sets SIZE ERROR. Other cases follow Math.pow; for example, a negative base
        // with a fractional exponent gives NaN.
        if (floatValue == 0 && op == 0)
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        // Computed in double and narrowed, so a result beyond the float range becomes infinity
        // rather than an error.
        floatValue = (float)Math.pow((double)floatValue,(double)op);
        updateToMemory();
        return this;
    }

    /**
     * Exponentiate.
     * @param operand0 The base of the expression
     * @param operand1 The exponent
     * @return this comp after the exponentiation
     */
    public final Numeric pow(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        float op0 = operand0.toFloat();
        float op1 = operand1.toFloat();
        if (op0 == 0 && op1 == 0)
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = (float)Math.pow((double)op0,(double)op1);
        updateToMemory();
        return this;
    }

    /**
     * Exponentiate this object.
     * @param operand The exponent
     * @return this comp after the exponentiation
     */
    public final Numeric powRounded(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        float op = operand.toFloat();
        if (floatValue == 0 && op == 0)
        {
            setSizeError();
            return this;
        }
        updateFromMemory(true);
        floatValue = (float)Math.pow((double)floatValue,(double)op);
        updateToMemory();
        return this;
    }

    /**
     * Exponentiate.
     * @param operand0 The base of the expression
     * @param operand1 The exponent
     * @return this comp after the exponentiation
     */
    public final Numeric powRounded(Numeric operand0, Numeric operand1)
    {
        if (operand0.isSizeError() || operand1.isSizeError())
        {
            setSizeError();
            return this;
        }
        float op0 = operand0.toFloat();
        float op1 = operand1.toFloat();
        if (op0 == 0 && op1 == 0)
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = (float)Math.pow((double)op0,(double)op1);
        updateToMemory();
        return this;
    }

    /**
     * Compares this object to another number.
     * @param operand The object with which to compare
     * @return -1, 0, or +1 as appropriate, depending on if this object
     * is less than, equal to, or greater than the object of the
     * comparison.
     */
    public int compare(Numeric operand)
    {
        updateFromMemory(false);
        float op = operand.toFloat();
        if (floatValue < op) return -1;
        else if (floatValue > op) return 1;
        else return 0;
    }

    /**
     * Compares this object to another number.  The alphabet is not used.
     * @param operand The object with which to compare
     * @param alphabet The collating alphabet
     * @return -1, 0, or +1 as appropriate, depending on if this object
     * is less than, equal to, or greater than the object of the
     * comparison.
     */
    public final int compare(Numeric operand, String alphabet)
    {
        return compare(operand);
    }

    /**
     * Compares this object to an index.
     * @param operand The index with which to compare
     * @return -1, 0, or +1 as appropriate, depending on if this object
     * is less than, equal to, or greater than the index of the
     * comparison.
     */
    public final int compare(Index operand)
    {
        updateFromMemory(false);
        // The float is truncated to int before comparing. Worked example: 3.7 compares equal to an
        // index of 3.
        int op = (int)floatValue;
        if (op < operand.toInt()) return -1;
        else if (op > operand.toInt()) return 1;
        else return 0;
    }

    /**
     * Compares this object to a variable.
     * @param operand A Variable.  It will be converted to a float
     * and then compared
     * @return -1, 0, or +1 as appropriate, depending on if this object
     * is less than, equal to, or greater than the <code>Variable</code> of the
     * comparison.
     */
    public int compare(Variable operand)
    {
        // The operand is converted before this value is refreshed. The result is the same unless
        // the two share storage.
        float op = operand.toFloat();
        updateFromMemory(false);
        if (floatValue < op) return -1;
        else if (floatValue > op) return 1;
        else return 0;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ecs.exec.Variable#compare(com.welbenex.ecs.exec.Comp1)
     */
    public int compare(Comp1 operand)
    {
        float op = operand.toFloat();
        updateFromMemory(false);
        if (floatValue < op) return -1;
        else if (floatValue > op) return 1;
        else return 0;
    }

    /**
     * Compares a Comp2 with this Comp1.
     * @param another The Comp2 to compare this one with
     * @return -1, 0, or 1, respectively as this Comp1 is less than,
     *   equal to, or greater than the Comp2.
     */
    public int compare(Comp2 another)
    {
        // Delegates to Comp2's comparison and flips the sign, because that call compares in the
        // opposite direction.
        int rc = another.compare(this);
        if (rc < 0) return 1;
        else if (rc > 0) return -1;
        else return 0;
    }

    /**
     * Converts this value back to a <code>char</code> value.  If the value
     * does not fit in a <code>char</code>, the result is undefined, but
     * generally, as many trailing bits as will "fit" in the <code>char</code>
     * will be used to create the value.
     * @return A <code>char</code> representation of this object
     */
    public final char toChar()
    {
        updateFromMemory(false);
        // Java narrowing from float: NaN becomes 0, and an out-of-range value is clamped to the
        // range of int before narrowing. Worked example: 70000.0 becomes (char)70000, which is
        // 4464.
        return (char)floatValue;
    }

    /**
     * Converts this value back to a <code>byte</code> value.  If the value
     * does not fit in a <code>byte</code>, the result is undefined, but
     * generally, as many trailing bits as will "fit" in the <code>byte</code>
     * will be used to create the value.
     * @return A <code>byte</code> representation of this object
     */
    public final byte toByte()
    {
        updateFromMemory(false);
        // The same rule as for char: 300.0 goes through int 300 and becomes (byte)44.
        return (byte)floatValue;
    }

    /**
     * Converts this value back to a <code>short</code> value.  If the value
     * does not fit in a <code>short</code>, the result is undefined, but
     * generally, as many trailing bits as will "fit" in the <code>short</code>
     * will be used to create the value.
     * @return A <code>short</code> representation of this object
     */
    public final short toShort()
    {
        updateFromMemory(false);
        return (short)floatValue;
    }

    /**
     * Converts this value back to an integer.  If the value does not fit
     * in an integer, the result is undefined, but generally, as many
     * trailing bits as will "fit" in the integer will be used to create
     * the value.
     * @return An integer representation of this object
     */
    public final int toInt()
    {
        updateFromMemory(false);
        return (int)floatValue;
    }

    /**
     * Converts this value back to a <code>long</code> value.  If the value
     * does not fit in a <code>long</code>, the result is undefined, but
     * generally, as many trailing bits as will "fit" in the <code>long</code>
     * will be used to create the value.
     * @return A <code>long</code> representation of this object
     */
    public final long toLong()
    {
        updateFromMemory(false);
        // Truncates toward zero and saturates at the long limits. NaN gives 0.
        return (long)floatValue;
    }

    /**
     * Converts this value to a <code>String</code>.
     * @return A string representation of this object
     */
    public final String toString()
    {
        return getString();
    }

    /**
     * Converts this value to a <code>Bignum</code>.
     * @return This value as a <code>Bignum</code>
     */
    public final Bignum toBignum()
    {
        updateFromMemory(false);
        return new Bignum(floatValue);
    }

    /**
     * Converts this value to a <code>Bignum</code>.  It has the same
     * effect as {@link #toBignum}.
     * @return This value as a <code>Bignum</code>
     */
    public final Bignum toModifyBignum()
    {
        updateFromMemory(false);
        return new Bignum(floatValue);
    }

    /**
     * Converts this value to a <code>float</code>.
     * @return This value as a <code>float</code>
     */
    public final float toFloat()
    {
        updateFromMemory(false);
        return floatValue;
    }

    /**
     * Converts this value to a <code>double</code>.
     * @return This value as a <code>double</code>
     */
    public final double toDouble()
    {
        updateFromMemory(false);
        return (double)floatValue;
    }

    /**
     * Converts this value to a <code>boolean</code>.
     * @return <code>true</code> if this value is not zero
     */
    public final boolean toBoolean()
    {
        updateFromMemory(false);
        // Compared as a double. NaN counts as true, because it is not equal to 0.
        return floatValue != 0.0;
    }

    /**
     * Moves a character to this object.  The character's code
     * is assigned as the value.
     * @param operand the value to assign
     */
    public final Variable move(char operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        // The UTF-16 code unit becomes the value. Worked example: 'A' stores 65.0.
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a byte to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable move(byte operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a short to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable move(short operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves an integer to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable move(int operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a long to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable move(long operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        // A long above 2^24 may lose low digits when it is narrowed to float.
        floatValue = (float)operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a string to this object.  If the String, for example,
     * is "- 123", it will be given the value -123.0.
     * If the string cannot be converted, the value is set to 0.0.
     * @param operand the value to assign
     */
    public final Variable move(String operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        try
        {
            // The string is normalized by massageFloatString and then parsed as a double. Any
            // failure, including a null or an empty result, stores 0.0 without signalling SIZE
            // ERROR.
            floatValue = (float)
                Double.valueOf(massageFloatString(operand)).doubleValue();
        }
        catch (Exception e)
        {
            floatValue = 0;
        }
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>Bignum</code> to this object.
     * @param operand the value to assign
     */
    public final Variable move(Bignum operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand.floatValue();
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>float</code> to this object.
     * @param operand the value to assign
     */
    public final Variable move(float operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>double</code> to this object.
     * @param operand the value to assign
     */
    public final Variable move(double operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = (float)operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a number to this object.
     * @param operand the value to assign
     */
    public final Variable move(Numeric operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Moves a variable to this object.  A group or group move copies
     * the raw text, padded or truncated to the size of this item.
     * @param operand
     * @return this comp after the move
     */
    public final Variable move(Variable operand)
    {
        // A group operand, or an explicit group move, copies text into the 4 raw bytes instead of
        // converting a number. Worked example: "ABCDEF" stores "ABCD" when left justified and
        // "CDEF" when right justified, and "AB" is blank-padded to 4.
        if (operand.getChild() != null || operand.isGroupMove())
        {
            String thisString = operand.toString();
            if (this.isJustRight())
            {
                if (thisString.length() > this.itemSize)
                {
                    // Truncate the beginning
                    this.setString(
                        thisString.substring(thisString.length() - this.itemSize));
                }
                else
                {
                    // Render the beginning blank.
                    this.setString(all(' ',this.itemSize - thisString.length()) +
                        thisString);
                }
            }
            else
            {
                if (thisString.length() > this.itemSize)
                {
                    // Truncate on the end
                    this.setString(thisString.substring(0,this.itemSize));
                }
                else
                {
                    // Render the end blank.
                    this.setString(thisString +
                        all(' ',this.itemSize - thisString.length()));
                }
            }
            // The bytes were written directly, so the cached float is marked invalid and the next
            // read decodes it from memory.
            this.dirty = false;
            this.valid = false;
        }
        else
        	move(operand.toString());
        return this;
    }

    /**
     * Moves a character to this object.  The character's code
     * is assigned as the value.
     * @param operand the value to assign
     */
    public final Variable moveSE(char operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a byte to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable moveSE(byte operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a short to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable moveSE(short operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves an integer to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable moveSE(int operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a long to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable moveSE(long operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = (float)operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a string to this object.  If the String, for example,
     * is "- 123", it will be given the value -123.0.
     * If the string cannot be converted, the value is set to 0.0 and
     * a SIZE ERROR is set.
     * @param operand the value to assign
     */
    public final Variable moveSE(String operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        try
        {
            floatValue = (float)
                Double.valueOf(massageFloatString(operand)).doubleValue();
        }
        catch (Exception e)
        {
            // Unlike move(String), a parse failure here also sets SIZE ERROR, after storing 0.0.
            floatValue = 0;
            setSizeError();
        }
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>Bignum</code> to this object.
     * @param operand the value to assign
     */
    public final Variable moveSE(Bignum operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand.floatValue();
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>float</code> to this object.
     * @param operand the value to assign
     */
    public final Variable moveSE(float operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>double</code> to this object.
     * @param operand the value to assign
     */
    public final Variable moveSE(double operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = (float)operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a number to this object.
     * @param operand the value to assign
     */
    public final Variable moveSE(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Moves a variable to this object by its string value.
     * @param operand
     * @return this comp after the move
     */
    public final Variable moveSE(Variable operand)
    {
        // Only the operand's size-error flag is checked here; the move itself is the same as
        // move(Variable) on the string form.
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        else
        	move(operand.toString());
        return this;
    }

    /**
     * Moves a character with rounding to this object.
     * The character's code is assigned as the value.
     * @param operand the value to assign
     */
    public final Variable moveSER(char operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a byte with rounding to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable moveSER(byte operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a short with rounding to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable moveSER(short operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves an integer with rounding to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable moveSER(int operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a long with rounding to this object.
     * Thus, moving the integer <code>123</code> to a COMP-1
     * simply sets its value to 123.0.
     * @param operand the value to assign
     */
    public final Variable moveSER(long operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        // The long is widened to float implicitly, with the same loss of precision above 2^24.
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a string with rounding to this object.  If the String, for
     * example, is "- 123", it will be given the value -123.0.
     * If the string cannot be converted, the value is set to 0.0 and
     * a SIZE ERROR is set.
     * @param operand the value to assign
     */
    public final Variable moveSER(String operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        try
        {
            floatValue = (float)
                Double.valueOf(massageFloatString(operand)).doubleValue();
        }
        catch (Exception e)
        {
            floatValue = 0;
            setSizeError();
        }
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>Bignum</code> with rounding to this object.
     * @param operand the value to assign
     */
    public final Variable moveSER(Bignum operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand.floatValue();
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>float</code> with rounding to this object.
     * @param operand the value to assign
     */
    public final Variable moveSER(float operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a <code>double</code> with rounding to this object.
     * @param operand the value to assign
     */
    public final Variable moveSER(double operand)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = (float)operand;
        updateToMemory();
        return this;
    }

    /**
     * Moves a number with size error to this object.
     * @param operand the value to assign
     */
    public final Variable moveSER(Numeric operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        if (!dirty)
        {
            setDirtyNoFill();
        }
        floatValue = operand.toFloat();
        updateToMemory();
        return this;
    }

    /**
     * Moves a variable to this object by its string value.
     * @param operand
     * @return this comp after the move
     */
    public final Variable moveSER(Variable operand)
    {
        if (operand.isSizeError())
        {
            setSizeError();
            return this;
        }
        else
        	move(operand.toString());
        return this;
    }

    /**
     * Convert this object to a numeric string for building program
     * memory values.  This string should convert back to this value.
     * @return this object as a numeric literal.
     */
    public final String toNumericString()
    {
        updateFromMemory(false);
        // Float.toString prints the shortest digits that read back to the same float.
        return Float.toString(floatValue);
    }

    /**
     * Converts this value to a <code>String</code>, without representing
     * the scale (number of decimal or leading digits).  For example,
     * a <code>Comp1</code> with the value <code>9999999999999999999999</code>
     * might possibly be returned as <code>"9.999999E22"</code>.  There
     * are no guarantees with respect to what is returned.
     * @return The scaleless version of this object
     */
    public final String toScalelessString()
    {
        updateFromMemory(false);
        return new Float(floatValue).toString();
    }

    /**
     * Indicates whether this variable is alphabetic.
     * @return <code>false</code>
     */
    public final boolean isAlphabetic()
    {
        return false;
    }

    /**
     * Indicates whether this variable is alphabetic uppercase.  This
     * is largely for the pattern <code>IS ALPHABETIC-UPPERCASE</code>.
     * @return <code>false</code>
     */
    public final boolean isAlphabeticUpper()
    {
        return false;
    }

    /**
     * Indicates whether this variable is alphabetic lowercase.  This
     * is largely for the pattern <code>IS ALPHABETIC-LOWERCASE</code>.
     * @return <code>false</code>
     */
    public final boolean isAlphabeticLower()
    {
        return false;
    }

    /**
     * Indicates whether this variable is numeric.
     * @param zd The zoned description
     * @return <code>true</code>
     */
    public boolean isNumeric(ZonedDescription zd)
    {
        return true;
    }

    /**
     * Builds the display format from the picture of this variable.
     * @return the display format, or the default format if there is
     * no picture
     */
    private NumberFormat calculateDisplayFormat()
    {
        // Translates the COBOL picture into a DecimalFormat pattern. 9 becomes 0, Z becomes #, and
        // V or . becomes a decimal point. + and - only choose the positive prefix. Any other
        // character is quoted as a literal.
        char[] pic = getPictureArray();
        if (pic == null) return DEFAULT_FORMAT;
        StringBuffer pattern = new StringBuffer();
        char t = '\0', lt = '\0';
        int length = pic.length;
        boolean signed = false;
        boolean decimalFound = false;
        boolean positiveShown = false;
        int countPlace = this.place;
        // With no decimal places, countPlace starts at -1. Counting down then never reaches 0, so
        // no implied point is inserted.
        if (countPlace == 0) countPlace = -1;
        int rep = 0;
        boolean implicitDecimal = true;
        // The first pass only finds out whether the picture places its decimal point explicitly.
        // If it does not, a point is inserted after the digit that brings countPlace to 0.
        for (int i = 0; i < length; i++)
        {
            switch (pic[i])
            {
            case 'V':
            case '.':
                implicitDecimal = false;
                break;
            case 'E':
                implicitDecimal = false;
                break;
            }
        }
        for (int i = 0; i < length; i++)
        {
            // While a repeat count is pending, the previous symbol is replayed instead of reading
            // pic[i]. Worked example: "9(3)" produces the pattern "000".
            if (rep > 1)
            {
                rep--;
                t = lt;
            }
            else
            {
                lt = t;
                t = Character.toUpperCase(pic[i]);
            }
            switch (t)
            {
            case '9':
                if (!decimalFound)
                    countPlace--;
                pattern.append('0');
                if (implicitDecimal)
                {
                    if (countPlace == 0)
                    {
                        pattern.append('.');
                        countPlace--;
                    }
                }
                break;
            case 'Z':
                if (!decimalFound)
                    countPlace--;
                pattern.append('#');
                if (implicitDecimal)
                {
                    if ( countPlace == 0)
                    {
                        pattern.append('.');
                        countPlace--;
                    }
                }
                break;
            case ',':
                pattern.append(',');
                break;
            case '.':
            case 'V':
                pattern.append('.');
                t = 'V';
                break;
            case '%':
                pattern.append('%');
                break;
            case '+':
                // Falls through to '-' on purpose, so '+' sets both positiveShown and signed.
                positiveShown = true;
            case '-':
                signed = true;
                break;
            case '(':
                rep = 0;
                // Collects the decimal digits up to ')' into rep. i is left on ')', and the
                // decrement at the end of the loop keeps it there while rep is used up.
                do
                {
                    i++;
                    t = pic[i];
                    if (t >= '0' && t <= '9')
                    {
                        rep = rep * 10 + (t - '0');
                    }
                }
                while (t != ')' && i < length);
                // A count that follows a decimal point is replayed as the digit 9, and one 0 is
                // appended at once.
                if (lt == 'V')
                {
                    lt = '9';
                    pattern.append('0');
                }
                break;
            case ')':
                break;
            case 'E':
                pattern.append('E');
                break;
            default:
                pattern.append('\'').append(t).append('\'');
                break;
            }
            // Stay on this position until the repeat count is used up
            if (rep > 1) i--;
        }
        String patternString = pattern.toString();
        numberFormat = new DecimalFormat(patternString);
        // The prefix shown before positive numbers: "+" when the picture has '+', a blank when it
        // only has '-', and nothing otherwise.
        if (positiveShown)
            ((DecimalFormat)numberFormat).setPositivePrefix("+");
        else if (signed)
            ((DecimalFormat)numberFormat).setPositivePrefix(" ");
        else
            ((DecimalFormat)numberFormat).setPositivePrefix("");
        return numberFormat;
    }

    public String toDisplayString()
    {
        if (displayInternal)
            return toString();
        updateFromMemory(false);
        if (numberFormat == null)
            numberFormat = calculateDisplayFormat();
        // A variable with no picture prints through String.valueOf instead of the shared
        // DecimalFormat.
        if (numberFormat == DEFAULT_FORMAT)
            return String.valueOf(floatValue);
        return numberFormat.format(floatValue);
    }

    /**
     * Returns the string used for INSPECT, which is the display string.
     * @return The inspection version of this object.
     */
    public String toInspectString()
    {
        return toDisplayString();
    }

    /**
     * Returns the number of characters accepted into this <code>Comp1</code>.
     * @return the accept size
     */
    public int getAcceptSize()
    {
        // Always 80 characters, whatever the stored value.
        return 80;
    }

    /* 
     * (non-Javadoc)
     * @see com.welbenex.ecs.exec.Variable#toCompareString()
     */
    protected final String toCompareString()
    {
        updateFromMemory(false);
        // Keeps only the integer digits of the float, written in plain notation for finite values.
        // Worked example: 123.75 becomes "123", and 1.0E10 becomes "10000000000".
        String floatValueString = Float.isNaN(floatValue) || Float.isInfinite(floatValue)
            ? String.valueOf(floatValue) : new BigDecimal(String.valueOf(floatValue)).toPlainString();
        int i = floatValueString.indexOf('.');
        if (i > 0)
            floatValueString = floatValueString.substring(0,i);
        else if (i == 0)
            floatValueString = "0";
        i = floatValueString.indexOf('e');
        if (i > 0)
            floatValueString = floatValueString.substring(0,i);
        else if (i == 0)
            floatValueString = "0";
        i = floatValueString.indexOf('E');
        if (i > 0)
            floatValueString = floatValueString.substring(0,i);
        else if (i == 0)
            floatValueString = "0";
        // The digits are re-encoded from the memory charset into the default charset, so they
        // compare like text held in memory.
        if (memoryCharset != null)
            floatValueString =
                new String(floatValueString.getBytes(memoryCharset),
                    defaultCharset);
        return floatValueString;
    }

    /* (non-Javadoc)
     * @see com.welbenex.ecs.exec.Variable#getArgumentType()
     */
    public int getArgumentType()
    {
        // 23 is the argument type code this class reports to callers.
        return 23;
    }

    /*
     * (non-Javadoc)
     * @see com.welbenex.ecs.exec.Variable#getArgument()
     */
    public byte[] getArgument()
    {
        updateFromMemory(false);
        // Passes the raw IEEE bits in native byte order, whatever the static reverse or mvs370
        // setting.
        return ConvertData.nativeIntToBytes(Float.floatToIntBits(floatValue));
    }

    /*
     * (non-Javadoc)
     * @see com.welbenex.ecs.exec.Variable#setArgument(byte[])
     */
    public void setArgument(byte[] data)
    {
        if (!dirty)
        {
            setDirtyNoFill();
        }
        // Expects the same native-order 4-byte layout that getArgument produces.
        floatValue = Float.intBitsToFloat(ConvertData.nativeBytesToInt(data));
        updateToMemory();
        return;
    }

    public Object getObjectParameter()
    {
        // toFloat refreshes from memory before boxing the value.
        return new Float(toFloat());
    }

    public Object getSqlObject()
    {
        updateFromMemory(false);
        return new Float(floatValue);
    }

    /**
     * Returns an object representing this object, suitable for passing to
     * a prepared statement.
     * @param trim <code>true</code> if trailing blanks should be trimmed
     * @return An object representing this object
     */
    public Object getSqlObject(boolean trim)
    {
        return getSqlObject();
    }

    public int getType()
    {
        return getBasicType(112);
    }

    public void initData()
    {
        // Always writes plain IEEE zero, whatever the static reverse or mvs370 setting. All-zero
        // bytes still read as 0.0 under each format.
        pointerMemory.setFloat(pointerAddress, 0f);
    }

}
