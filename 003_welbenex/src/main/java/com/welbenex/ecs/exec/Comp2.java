package com.welbenex.ecs.exec;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.NumberFormat;

/**
 * This class represents the base class of all two-word (64-bit) floating
 * point numbers.  These types display in hardware format.
 */
public class Comp2 extends Numeric implements Cloneable, comparableByteArray
 { static final long serialVersionUID = 1L;

   /**
    * Indicate whether or not to display the data using its internal representation.
    * @serial
    */
   private static boolean displayInternal = false;

   /**
    * @return the fully qualified name of this class
    */
   public String getClassName()
    { return "com.welbenex.ecs.exec.Comp2";
    }


   /**
    * @return the usage name of this class
    */
   public String getUsage()
    { return "Comp2";
    }


   /**
    * @return true since this is a floating point type
    */
   public boolean isFloat()
    { return true;
    }


   /**
    * @return the storage class of this type
    */
   public int getStorageClass()
    { return 2;
    }


   /**
    * @param value - the string to be checked
    * @return 0
    */
   protected int canStore(String value)
    { return 0;
    }

   /**
    * Initialize the display-internal flag at class-load time.
    */
   static { String displaytype = RuntimeEnvironment.getGlobalParameter("display.2");
            if (displaytype != null
            && displaytype.length() > 0)
            switch(displaytype.charAt(0))
             { case 'I':
               case 'i':
                    displayInternal = true;
                    break;
             }
          }

   /**
    * This holds the double precision value.
    */
   protected double doubleValue = 0.0;
   /**
    * Indicate whether or not to reverse byte order of all native data
    */
   private static boolean reverse = false;
   /**
    * Indicate whether or not to use Mainframe-format, as opposed to Intel-format, data.
    */
   private static boolean mvs370 = false;
   /**
    * This holds a default formatter, used when there is no picture clause.
    */
   private static final NumberFormat DEFAULT_FORMAT = new DecimalFormat();
   /**
    * This holds the number formatter for output.
    */
   private NumberFormat numberFormat;


   /**
    * @return true if a value is Not-a-Number
    */
   public boolean isNaN()
    { updateFromMemory(false);
      return Double.isNaN(doubleValue);
    }


   /**
    * @return true if a value is negative infinity
    */
   public boolean isNegativeInfinity()
    { updateFromMemory(false);
      return doubleValue == Double.NEGATIVE_INFINITY;
    }


   /**
    * Set a value to negative infinity
    */
   public void setNegativeInfinity()
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = Double.NEGATIVE_INFINITY;
      updateToMemory();
    }


   /**
    * @return true if a value is positive infinity
    */
   public boolean isPositiveInfinity()
    { updateFromMemory(false);
      return doubleValue == Double.POSITIVE_INFINITY;
    }


   /**
    * Set a value to positive infinity
    */
   public void setPositiveInfinity()
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = Double.POSITIVE_INFINITY;
      updateToMemory();
    }


   /**
    * @return true if a value is infinite (positive or negative)
    */
   public boolean isInfinite()
    { updateFromMemory(false);
      return Double.isInfinite(doubleValue);
    }


   /**
    * Set a value to infinity (positive)
    */
   public void setInfinite()
    { setPositiveInfinity();
    }


   /**
    * @return Returns a new numeric copy of this data, having negated its value.
    */
   public Numeric negate()
    { updateFromMemory(false);
      // The negated result is a new Numeric; this variable is not changed.
      return new Numeric(-doubleValue);
    }


   /**
    * @return true if this value is zero
    */
   public boolean isZero()
    { updateFromMemory(false);
      return doubleValue == 0.0;
    }


   /**
    * @return 1 if positive, 0 if zero, or -1 if negative
    */
   public int compareZero()
    { updateFromMemory(false);
      if (doubleValue < 0.0)
         return -1;
      if (doubleValue > 0.0)
         return 1;
      return 0;
    }


   /**
    * Compares the specified area of memory to this Comp-2 value.
    * @param value      Variable to compare, of any numeric type.
    * @return           -1 if this value less than compare, 0 if equal, 1 if this value greater than compare.
    */
   public int compare(Variable value)
    { double thatValue = value.toDouble();
      updateFromMemory(false);
      if (doubleValue < thatValue)
         return -1;
      if (doubleValue > thatValue)
         return 1;
      return 0;
    }


   /**
    * Compares the specified float value to this Comp-2 value.
    * @param value      Comp1 value to match.
    * @return -1 if this value less than compare, 0 if equal, 1 if this value greater than compare.
    */
   public int compare(Comp1 value)
    { double thatValue = value.toDouble();
      updateFromMemory(false);
      if (doubleValue < thatValue)
         return -1;
      if (doubleValue > thatValue)
         return 1;
      return 0;
    }


   /**
    * Compares the specified double value to this Comp-2 value.
    * @param value      Comp2 value to match.
    * @return -1 if this value less than compare, 0 if equal, 1 if this value greater than compare.
    */
   public int compare(Comp2 value)
    { double thatValue = value.toDouble();
      updateFromMemory(false);
      double thisValue = doubleValue;
      if (thisValue < thatValue)
         return -1;
      if (thisValue > thatValue)
         return 1;
      return 0;
    }


   /**
    * Returns a copy of this Comp-2 variable.
    *
    * @return a clone of this Comp-2 variable.
    */
   public comparableByteArray copy()
    { return super.copyVariable();
    }


   /**
    * ODO interface to cause elementary variable to store its own value into the controlled variable.
    *
    * @return numeric that contains the new ODO value
    */
   public final Numeric odoNumeric()
    { Variable odo = findOdo();
      // Widens each enclosing group by the change in size of the occurs table; at each higher
      // level the change is multiplied by that level's maxIndex.
      if (odo != null)
       { int newSize = odo.itemSize * odo.occurs();
         odo = odo.parent;
         // difference is the growth of the direct parent, e.g. itemSize 8 and occurs 5 give
         // newSize 40.
         int difference = newSize - odo.itemSize;
         odo.itemSize = newSize;
         for (odo = odo.parent; odo != null; odo = odo.parent)
          { difference *= odo.maxIndex;
            odo.itemSize += difference;
          }
       }
      return this;
    }


   /**
    * Constructor for the Comp-2 variable.
    */
   public Comp2()
    { maxIndex = 1;
      itemSize = 8;
    }


   /**
    * Constructor for the Comp-2 variable with a value.
    * @param value - a float to initialize with
    */
   public Comp2(float value)
    { this((double) value);
    }


   /**
    * Constructor for the Comp-2 variable with a value.
    * @param value - a double to initialize with
    */
   public Comp2(double value)
    { itemSize = 8;
      // A value-constructed Comp2 gets its own 8-byte Memory at address 0.
      pointerMemory = new Memory(itemSize, new String[0]);
      pointerAddress = 0;
      picLength = itemSize;
      move(value);
    }


   /**
    * Returns a value identifying this class of variable. This is useful for printouts that may
    * require a description.
    *
    * @return 2
    */
   public int getUsageNumber()
    { return 2;
    }


   /**
    * Indicate the required storage format of COBOL comp-2 data type.
    * @param type 0=compatible;1=reverse-order;2=Intel;3=MVS370.
    */
   public static void setDatatype(int type)
    { switch (type)
       { case 0:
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
    * Update the above class from memory that has not been flushed to this class.
    */
   public final void fillFromMemory()
    { if (Cache.standard)
       { if (alwaysFlush)
            return;
         if (notify != null)
            notify.flushToMemory();
         else
         if (pointerMemory != null)
            pointerMemory.flushToMemory(this, true);
         fillFromMemoryNow();
       }
      else
       { if (valid)
         	return;
         // Otherwise, when this item redefines storage, the redefined item is flushed or its
         // children invalidated first so the bytes read here are current.
         if (redefinedFrom != null)
          { ModifyOnce++;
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
    * Flush the updated class to memory only if it is dirty.
    */
   public final void flushDirtyToMemory()
    { if (Cache.standard)
       { numericString = null;
         if (alwaysFlush)
         	return;
         dirty = false;
         flushToMemoryNow();
       }
      else
       { if (dirty && ! valid)
         	flushToMemoryNow();
         else
         if ( ! dirty)
            cleanAncestors();
         else
          { flushToMemoryNow();
            dirty = false;
          }
       }
    }


   /**
    * Flush the above class to memory.
    */
   public final void flushToMemory()
    { if (Cache.standard)
       { numericString = null;
         if (alwaysFlush)
         	return;
         if ( ! dirty)
          { if (notify != null)
               notify.flushToMemory();
            else
            if (pointerMemory != null)
               pointerMemory.flushToMemory(this, false);
            return;
          }
         dirty = false;
         flushToMemoryNow();
       }
      else
       { if (dirty && ! valid)
          { flushToMemoryNow();
            dirty = false;
            valid = true;
          }
         else
         if ( ! dirty)
            cleanAncestors();
         else
          { flushToMemoryNow();
            dirty = false;
          }
       }
    }


   /**
    * Read memory and store the result in the above class.
    */
   public void fillFromMemoryNow()
    { try
       { if (mvs370)
                  doubleValue = pointerMemory.getDouble370(pointerAddress);
         else
         if (reverse)
                  doubleValue = pointerMemory.getDoubleReverse(pointerAddress);
         else
                  doubleValue = pointerMemory.getDouble(pointerAddress);
       }
      catch (Exception e)
       { CobolException.runtimeError("Error in COMP-2 retrieval of " + getQualifiedCobolName(), e);
       }
    }


   /**
    * Write the value of the above class to memory in the selected storage format.
    */
   public void flushToMemoryNow()
    { try
       { if (mvs370)
                  pointerMemory.setDouble370(pointerAddress, doubleValue);
         else
         if (reverse)
                  pointerMemory.setDoubleReverse(pointerAddress, doubleValue);
         else
                  pointerMemory.setDouble(pointerAddress, doubleValue);
       }
      catch (Exception e)
       { CobolException.runtimeError("Error in COMP-2 storage of " + getQualifiedCobolName(), e);
       }
    }


   /**
    * Update the above class from memory if desired and mark it valid (or dirty).
    *
    * @param andMarkDirty - true if the above class is to be marked as dirty
    */
   public final void updateFromMemory(boolean andMarkDirty)
    { if (Cache.standard)
       { if (alwaysFlush
         ||  (andMarkDirty && ! dirty)
         ||  (! andMarkDirty && ! valid))
          { fillFromMemoryNow();
            if (andMarkDirty)
                  setDirty();
            else
                  setValid();
          }
       }
      else
      if (Cache.forbid && ! valid)
       { if (redefinedFrom != null)
          { ModifyOnce++;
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
    * Flush the above class to memory and mark it valid (and dirty).
    */
   public final void updateToMemory()
    { if (signPosition == 0
        &&  value.makeUnsignedCheck())
         numericString = null;
      // Standard mode writes the bytes at once; other modes only mark the value valid and dirty
      // and defer the write.
      if (Cache.standard)
         flushToMemoryNow();
      else
       { valid = true;
         dirty = true;
       }
      // Flag bit 0x10000 marks an item that controls an OCCURS DEPENDING ON table, which must be
      // slid to its new size.
      if ((flagBits & 0x10000) != 0)
         odoslide();
    }


   /**
    * Add a value to this numeric variable where ROUNDED is not specified.
    * @param value - a numeric value to add.
    */
   public final Numeric add(int value)
    { updateFromMemory(true);
      doubleValue += value;
      updateToMemory();
      return this;
    }


   /**
    * Add a value to this numeric variable where ROUNDED is not specified.
    * @param value - a numeric value to add.
    */
   public final Numeric add(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue += value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Add a value to this numeric variable where ROUNDED is not specified.
    * @param value - a numeric value to add.
    */
   public final Numeric add(Bignum value)
    { updateFromMemory(true);
      doubleValue += value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * This is a primitive routine used to avoid Stack issues with compiler-generated code.
    * Store the sum of two values into this numeric variable where ROUNDED is not specified.
    * @param value1 - a numeric value to add.
    * @param value2 - a numeric value to add.
    */
   public final Variable add(Numeric value1, Numeric value2)
    { if (value1.isSizeError()
        || value2.isSizeError())
       { setSizeError();
         return this;
       }
      // The target's old value is not needed, so it is marked dirty without reading memory.
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() + value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * This is a primitive routine used to avoid Stack issues with compiler-generated code.
    * Store the sum of two values into this numeric variable where ROUNDED is not specified.
    * @param value1 - a numeric value to add.
    * @param value2 - a numeric value to add.
    */
   public final Variable add(Bignum value1, Numeric value2)
    { if (value2.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() + value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * This is a primitive routine used to avoid Stack issues with compiler-generated code.
    * Store the sum of two values into this numeric variable where ROUNDED is not specified.
    * @param value1 - a numeric value to add.
    * @param value2 - a numeric value to add.
    */
   public final Variable add(Numeric value1, Bignum value2)
    { if (value1.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() + value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * This is a primitive routine used to avoid Stack issues with compiler-generated code.
    * Store the sum of two values into this numeric variable where ROUNDED is not specified.
    * @param value1 - a numeric value to add.
    * @param value2 - a numeric value to add.
    */
   public final Variable add(Bignum value1, Bignum value2)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() + value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Add a value to this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value - a numeric value to add.
    */
   public final Numeric addRounded(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue += value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Add a value to this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value - a numeric value to add.
    */
   public final Numeric addRounded(Bignum value)
    { updateFromMemory(true);
      doubleValue += value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * This is a primitive routine used to avoid Stack issues with compiler-generated code.
    * Store the sum of two values into this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value1 - a numeric value to add.
    * @param value2 - a numeric value to add.
    */
   public final Variable addRounded(Numeric value1, Numeric value2)
    { if (value1.isSizeError()
        || value2.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() + value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * This is a primitive routine used to avoid Stack issues with compiler-generated code.
    * Store the sum of two values into this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value1 - a numeric value to add.
    * @param value2 - a numeric value to add.
    */
   public final Variable addRounded(Bignum value1, Numeric value2)
    { if (value2.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() + value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * This is a primitive routine used to avoid Stack issues with compiler-generated code.
    * Store the sum of two values into this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value1 - a numeric value to add.
    * @param value2 - a numeric value to add.
    */
   public final Variable addRounded(Numeric value1, Bignum value2)
    { if (value1.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() + value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * This is a primitive routine used to avoid Stack issues with compiler-generated code.
    * Store the sum of two values into this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value1 - a numeric value to add.
    * @param value2 - a numeric value to add.
    */
   public final Variable addRounded(Bignum value1, Bignum value2)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() + value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Subtract a value from this numeric variable where ROUNDED is not specified.
    * @param value - a numeric value to subtract.
    */
   public final Numeric sub(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue -= value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Store the difference of two values into this numeric variable where ROUNDED is not specified.
    * @param value1 - a numeric value to subtract from.
    * @param value2 - a numeric value to subtract.
    */
   public final Numeric sub(Numeric value1, Numeric value2)
    { if (value1.isSizeError() || value2.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() - value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Subtract a value from this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    *
    * @param value - a numeric value to subtract.
    */
   public final Numeric subRounded(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue -= value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Store the difference of two values into this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value1 - a numeric value to subtract from.
    * @param value2 - a numeric value to subtract.
    */
   public final Numeric subRounded(Numeric value1, Numeric value2)
    { if (value1.isSizeError() || value2.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() - value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Multiply this numeric variable by a value where ROUNDED is not specified.
    * @param value - a numeric value to multiply.
    */
   public final Numeric mul(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue *= value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Store the product of two values into this numeric variable where ROUNDED is not specified.
    * @param value1 - a numeric value to multiply.
    * @param value2 - a numeric value to multiply.
    */
   public final Numeric mul(Numeric value1, Numeric value2)
    { if ( value1.isSizeError() || value2.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() * value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Multiply this numeric variable by a value where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value - a numeric value to multiply.
    */
   public final Numeric mulRounded(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue *= value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Store the product of two values into this numeric variable where ROUNDED is specified.
    * There is no distinction between rounded and non-rounded values in
    * double precision arithmetic.
    * @param value1 - a numeric value to multiply.
    * @param value2 - a numeric value to multiply.
    */
   public final Numeric mulRounded(Numeric value1, Numeric value2)
    { if ( value1.isSizeError() || value2.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() * value2.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Divide this value by a number without specifying ROUNDED.
    * Division by zero sets a size error.
    * @param value - a numeric value to divide by.
    * @return this value with a new value
    */
   public final Numeric div(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      double number = value.toDouble();
      // A divisor of zero sets the size error and leaves the target unchanged, without producing
      // infinity.
      if (number == 0.0)
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue /= number;
      updateToMemory();
      return this;
    }


   /**
    * Store the quotient of two values into this numeric variable without specifying ROUNDED.
    * Division by zero sets a size error.
    * @param value1 - a numeric value to divide.
    * @param value2 - a numeric value to divide by.
    * @return this value with a new value
    */
   public final Numeric div(Numeric value1, Numeric value2)
    { if (value1.isSizeError() || value2.isSizeError())
       { setSizeError();
         return this;
       }
      double number2 = value2.toDouble();
      if (number2 == 0.0)
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() / number2;
      updateToMemory();
      return this;
    }


   /**
    * Divide this value by a number where ROUNDED is specified.
    * Division by zero sets a size error.
    * @param value - a numeric value to divide by.
    * @return this value with a new value
    */
   public final Numeric divRounded(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      double number = value.toDouble();
      if (number == 0.0)
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue /= number;
      updateToMemory();
      return this;
    }


   /**
    * Store the quotient of two values into this numeric variable where ROUNDED is specified.
    * Division by zero sets a size error.
    * @param value1 - a numeric value to divide.
    * @param value2 - a numeric value to divide by.
    * @return this value with a new value
    */
   public final Numeric divRounded(Numeric value1, Numeric value2)
    { if (value1.isSizeError()
      ||  value2.isSizeError())
       { setSizeError();
         return this;
       }
      double number2 = value2.toDouble();
      if (number2 == 0.0)
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toDouble() / number2;
      updateToMemory();
      return this;
    }


   /**
    * This does integer division on the value. To do division with REMAINDER, invoke mod().
    * Both operands are truncated to whole numbers first.
    * @param value - the value to divide by.
    * @return this value with a new value
    */
   public final Numeric idiv(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      long number = value.toLong();
      if (number == 0)
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      // Both operands are truncated toward zero before dividing, so 7.9 idiv 2.5 gives 7 / 2 = 3.
      doubleValue = (long) doubleValue / number;
      updateToMemory();
      return this;
    }


   /**
    * This does integer division on the value. To do division with REMAINDER, invoke mod().
    * Divide a given value by an integer; both operands are truncated to whole numbers first.
    * @param value1 - the value to divide from.
    * @param value2 - the value to divide with.
    * @return this value with a new value
    */
   public final Numeric idiv(Numeric value1, Numeric value2)
    { if (value1.isSizeError()
       || value2.isSizeError())
       { setSizeError();
         return this;
       }
      long number2 = value2.toLong();
      if (number2 == 0)
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toLong() / number2;
      updateToMemory();
      return this;
    }


   /**
    * Divide the value by an integer and keep the integer remainder in this variable.
    * @param value - the value to divide with.
    * @return this value, holding the remainder
    */
   public final Numeric mod(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      long number = value.toLong();
      if (number == 0)
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      // The remainder uses Java's % on truncated longs and takes the sign of the dividend, e.g. -7
      // mod 2 gives -1.
      doubleValue = (long) doubleValue % number;
      updateToMemory();
      return this;
    }


   /**
    * Divide a given value by an integer and store the integer remainder in this variable.
    * @param value1 - the value to divide from.
    * @param value2 - the value to divide with.
    * @return this value, holding the remainder
    */
   public final Numeric mod(Numeric value1, Numeric value2)
    { if (value1.isSizeError() || value2.isSizeError())
       { setSizeError();
         return this;
       }
      long number2 = value2.toLong();
      if (number2 == 0)
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value1.toLong() % number2;
      updateToMemory();
      return this;
    }


   /**
    * Raise this value to a power where ROUNDED is not specified.
    * 0**0 is illegal and errors as a size-error.
    * @param value - the power of which to raise to.
    */
   public final Numeric pow(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      double number = value.toDouble();
      // The 0**0 test reads doubleValue before updateFromMemory refreshes it, so it sees the
      // cached value, which may be stale if memory was changed elsewhere.
      if (doubleValue == 0.0 && number == 0.0)
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue = Math.pow(doubleValue, number);
      updateToMemory();
      return this;
    }


   /**
    * Raise a value to a power where ROUNDED is not specified.
    * 0**0 is illegal and errors as a size-error.
    * @param value1 - the number to raise the power on.
    * @param value2 - the power to raise.
    */
   public final Numeric pow(Numeric value1, Numeric value2)
    { if (value1.isSizeError() || value2.isSizeError())
       { setSizeError();
         return this;
       }
      double number1 = value1.toDouble();
      double number2 = value2.toDouble();
      if (number1 == 0.0 && number2 == 0.0)
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = Math.pow(number1, number2);
      updateToMemory();
      return this;
    }


   /**
    * Raise this value to a power where ROUNDED is specified.
    * 0**0 is illegal and errors as a size-error.
    * @param value - the power of which to raise to.
    */
   public final Numeric powRounded(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      double number = value.toDouble();
      if (doubleValue == 0.0 && number == 0.0)
       { setSizeError();
         return this;
       }
      updateFromMemory(true);
      doubleValue = Math.pow(doubleValue, number);
      updateToMemory();
      return this;
    }


   /**
    * Raise a value to a power where ROUNDED is specified.
    * 0**0 is illegal and errors as a size-error.
    * @param value1 - the number to raise the power on.
    * @param value2 - the power to raise.
    */
   public final Numeric powRounded(Numeric value1, Numeric value2)
    { if (value1.isSizeError() || value2.isSizeError())
       { setSizeError();
         return this;
       }
      double number1 = value1.toDouble();
      double number2 = value2.toDouble();
      if (number1 == 0.0 && number2 == 0.0)
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = Math.pow(number1, number2);
      updateToMemory();
      return this;
    }


   /**
    * Compares the specified area of memory that contains a numeric to this value.
    * This is a very simple mechanism that serves all numeric types.
    * @param value - value is a Numeric variable.
    * @return 1 if this > value, 0 if equal, or -1 if this < value.
    */
   public int compare(Numeric value)
    { updateFromMemory(false);
      double number = value.toDouble();
      if (doubleValue < number)
         return -1;
      if (doubleValue > number)
         return 1;
      return 0;
    }


   /**
    * Compares the specified area of memory that contains a numeric to this value.
    *
    * @param value - value is a Numeric variable.
    * @param alphabet - always ignored for a numeric but present so there are no special cases
    * @return 1 if this > value, 0 if equal, or -1 if this < value.
    */
   public final int compare(Numeric value, String alphabet)
    { return compare(value);
    }


   /**
    * Compares the whole part of this value to an index.
    * @param index index is an Index variable.
    * @return 1 if this > index, 0 is equal, or -1 if this < index.
    */
   public final int compare(Index index)
    { updateFromMemory(false);
      // Only the whole part is compared, e.g. 3.9 equals index 3.
      int intValue = (int) doubleValue;
      if (intValue < index.toInt())
         return -1;
      if (intValue > index.toInt())
         return 1;
      return 0;
    }


   /**
    * Return this value as a character whole integral. Decimals are truncated.
    * @return a char containing the value.
    */
   public final char toChar()
    { updateFromMemory(false);
      return (char) doubleValue;
    }


   /**
    * Return this value as a byte whole integral. Decimals are truncated.
    * @return a byte containing the value.
    */
   public final byte toByte()
    { updateFromMemory(false);
      return (byte) doubleValue;
    }


   /**
    * Return this value as a short whole integral. Decimals are truncated.
    * @return a short containing the value.
    */
   public final short toShort()
    { updateFromMemory(false);
      return (short) doubleValue;
    }


   /**
    * Return this value as a Java int. Decimals are truncated.
    * @return an int containing the value.
    */
   public final int toInt()
    { updateFromMemory(false);
      return (int) doubleValue;
    }


   /**
    * Return this value as a whole long.
    * @return a long containing the value.
    */
   public final long toLong()
    { updateFromMemory(false);
      return (long) doubleValue;
    }


   /**
    * Return the stored contents of this variable as a string.
    * @return a String containing the value.
    */
   public final String toString()
    { return getString();
    }


   /**
    * Return this value as a Bignum.
    * @return a Bignum equal to this value.
    */
   public final Bignum toBignum()
    { updateFromMemory(false);
      return new Bignum(doubleValue);
    }


   /**
    * Return this value as a Bignum.
    *
    * @return a new Bignum equal to this value.
    */
   public final Bignum toModifyBignum()
    { updateFromMemory(false);
      return new Bignum(doubleValue);
    }


   /**
    * Return this value as a Java Float.
    * @return a Float containing the value.
    */
   public final float toFloat()
    { updateFromMemory(false);
      return (float) doubleValue;
    }


   /**
    * Return this value as a Java double.
    * @return a double containing the value.
    */
   public final double toDouble()
    { updateFromMemory(false);
      return doubleValue;
    }


   /**
    * Return this value as a Java boolean. Zero is false. Other values are true.
    * @return a boolean containing the value.
    */
   public final boolean toBoolean()
    { updateFromMemory(false);
      return doubleValue != 0.0;
    }


   /**
    * Stockpile a character value into this variable where ROUNDED is not specified.
    *
    * @param value - a character value to populate this class.
    */
   public final Variable move(char value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a byte integral value into this Float.
    *
    * @param value - an int or byte value to populate this class.
    */
   public final Variable move(byte value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a short integral value into this Float.
    *
    * @param value - a short value to populate this class.
    */
   public final Variable move(short value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store an integral value into this Float.
    *
    * @param value - an int or byte value to populate this class.
    */
   public final Variable move(int value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a long value into this Float.
    *
    * @param value - a long value to populate this class.
    */
   public final Variable move(long value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a string value into this Float.
    * If the string cannot be converted into this Float, it will be zeroed
    * and a runtime error will not be invoked.
    *
    * @param value - a String value to populate this class.
    */
   public final Variable move(String value)
    { if ( ! dirty)
         setDirtyNoFill();
      // Text that cannot be parsed stores 0.0 with no error reported; the moveSE and moveSER forms
      // also set a size error.
      try
       { doubleValue = Double.valueOf(massageFloatString(value)).doubleValue();
       }
      catch (Exception e)
       { doubleValue = 0.0;
       }
      updateToMemory();
      return this;
    }


   /**
    * Store a bignum value into this Float.
    *
    * @param value - a Bignum value to populate this class.
    */
   public final Variable move(Bignum value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value.doubleValue();
      updateToMemory();
      return this;
    }


   /**
    * Store a Java Float into this Float.
    *
    * @param value - a Float value to populate this class.
    */
   public final Variable move(float value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a Java double into this Float.
    *
    * @param value - a double value to populate this class.
    */
   public final Variable move(double value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store this numeric value into this Float.
    *
    * @param value - a Numeric value to populate this class.
    */
   public final Variable move(Numeric value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Store this variable into this numeric variable.
    * If this variable overlays a character field, the string
    * value is stored into this variable, using overflow rules.
    * @param value - Any type of Variable to populate this class.
    */
   public final Variable move(Variable value)
    { if (value.getChild() == null
       && ! value.isGroupMove())
         move(value.toString());
      else
       { String newString = value.toString();
         if (isJustRight())
          { if (newString.length() > itemSize)
       		newString = newString.substring(newString.length() - itemSize);
            else
       		newString = all(' ', itemSize - newString.length()) + newString;
          }
         else
          { if (newString.length() > itemSize)
       		newString = newString.substring(0, itemSize);
            else
       		newString = newString + all(' ', itemSize - newString.length());
          }
         setString(newString);
         // The bytes were written directly, so the cached double is marked both not dirty and not
         // valid, which forces the next read to refill it from memory.
         dirty = false;
         valid = false;
       }
      return this;
    }


   /**
    * Stockpile a character value into this Float as a size-error move.
    *
    * @param value - a character value to populate this class.
    */
   public final Variable moveSE(char value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a byte integral value.
    *
    * @param value - an int or byte value to populate this class.
    */
   public final Variable moveSE(byte value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a short integral value.
    *
    * @param value - a short value to populate this class.
    */
   public final Variable moveSE(short value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store an integral value into this Float.
    *
    * @param value - an int or byte value to populate this class.
    */
   public final Variable moveSE(int value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a long value into this Float.
    *
    * @param value - a long value to populate this class.
    */
   public final Variable moveSE(long value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a string value into this Float.
    * If the string cannot be converted into this Float, it will be zeroed
    * and the size error flag will be set.
    *
    * @param value - a String value to populate this class.
    */
   public final Variable moveSE(String value)
    { if ( ! dirty)
         setDirtyNoFill();
      try
       { doubleValue = Double.valueOf(massageFloatString(value)).doubleValue();
       }
      catch (Exception e)
       { doubleValue = 0.0;
         setSizeError();
       }
      updateToMemory();
      return this;
    }


   /**
    * Store a decimal value into this Float.
    *
    * @param value - a Decimal value to populate this class.
    */
   public final Variable moveSE(Bignum value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value.doubleValue();
      updateToMemory();
      return this;
    }


   /**
    * Store a Java Float into this Float.
    *
    * @param value - a Float value to populate this class.
    */
   public final Variable moveSE(float value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a Java double into this Float.
    *
    * @param value - a double value to populate this class.
    */
   public final Variable moveSE(double value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store this numeric value into this Float, keeping a size error
    * of the source.
    *
    * @param value - a Numeric value to populate this class.
    */
   public final Variable moveSE(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Store this variable into this numeric variable with size-error detection.
    * @param value - Any type of Variable to populate this class.
    */
   public final Variable moveSE(Variable value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      move(value.toString());
      return this;
    }


   /**
    * Stockpile a character value into this Float with rounding.
    *
    * @param value - a character value to populate this class.
    */
   public final Variable moveSER(char value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a byte integral value into this Float with rounding.
    *
    * @param value - an int or byte value to populate this class.
    */
   public final Variable moveSER(byte value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a short integral value into this Float with rounding.
    *
    * @param value - a short value to populate this class.
    */
   public final Variable moveSER(short value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store an integral value into this Float with rounding.
    *
    * @param value - an int or byte value to populate this class.
    */
   public final Variable moveSER(int value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a long value into this Float with rounding.
    *
    * @param value - a long value to populate this class.
    */
   public final Variable moveSER(long value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a string value into this Float with rounding.
    * If the string cannot be converted into this Float, it will be zeroed
    * and the size error flag will be set.
    *
    * @param value - a String value to populate this class.
    */
   public final Variable moveSER(String value)
    { if ( ! dirty)
         setDirtyNoFill();
      try
       { doubleValue = Double.valueOf(massageFloatString(value)).doubleValue();
       }
      catch (Exception e)
       { doubleValue = 0.0;
         setSizeError();
       }
      updateToMemory();
      return this;
    }


   /**
    * Store a decimal value into this Float with rounding.
    *
    * @param value - a Decimal value to populate this class.
    */
   public final Variable moveSER(Bignum value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value.doubleValue();
      updateToMemory();
      return this;
    }


   /**
    * Store a Java Float into this Float with rounding.
    *
    * @param value - a Float value to populate this class.
    */
   public final Variable moveSER(float value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store a Java double into this Float with rounding.
    *
    * @param value - a double value to populate this class.
    */
   public final Variable moveSER(double value)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value;
      updateToMemory();
      return this;
    }


   /**
    * Store this numeric value into this Float, keeping a size error
    * of the source.
    *
    * @param value - a Numeric value to populate this class.
    */
   public final Variable moveSER(Numeric value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      if ( ! dirty)
         setDirtyNoFill();
      doubleValue = value.toDouble();
      updateToMemory();
      return this;
    }


   /**
    * Store this variable into this numeric variable with size-error detection.
    * @param value - Any type of Variable to populate this class.
    */
   public final Variable moveSER(Variable value)
    { if (value.isSizeError())
       { setSizeError();
         return this;
       }
      move(value.toString());
      return this;
    }


   /**
    * Return this value as a Java decimal string.
    * @return a Java decimal String containing the value.
    */
   public final String toNumericString()
    { updateFromMemory(false);
      return Double.toString(doubleValue);
    }


   /**
    * Return this value as a pure Java decimal string, with no scaling.
    * @return a Java decimal String containing the value.
    */
   public final String toScalelessString()
    { updateFromMemory(false);
      return new Double(doubleValue).toString();
    }


   /**
    * A numeric value is never alphabetic.
    * @return false
    */
   public final boolean isAlphabetic()
    { return false;
    }


   /**
    * A numeric value is never alphabetic.
    * @return false
    */
   public final boolean isAlphabeticUpper()
    { return false;
    }


   /**
    * A numeric value is never alphabetic.
    * @return false
    */
   public final boolean isAlphabeticLower()
    { return false;
    }


   /**
    * A floating point value is always numeric.
    * @param zonedDescription - used to determine if a structure field is numeric
    * @return true
    */
   public boolean isNumeric(ZonedDescription zonedDescription)
    { return true;
    }


   /**
    * Calculate a display format from the picture clause.
    *
    * @return a formatter for the picture, or the default formatter if there is no picture
    */
   private NumberFormat calculateDisplayFormat()
    { char[] pic = getPictureArray();
      if (pic == null)
         return DEFAULT_FORMAT;
      StringBuffer pattern = new StringBuffer();
      int i, rep;
      char c = 0, lc = 0;
      int length = pic.length;
      boolean signed = false;
      boolean positiveShown = false;
      boolean decimalFound = false;
      // countPlace starts at place; a zero is turned into -1 so the count never reaches 0 and no
      // implied point is inserted.
      int countPlace = place;
      if (countPlace == 0)
         countPlace = -1;
      // First pass: an explicit V, '.' or E in the picture turns off inserting an implied decimal
      // point from place.
      boolean implicitDecimal = true;
      for (i = 0; i < length; i++)
       { switch(pic[i])
          { case 'V':
            case '.':
                 implicitDecimal = false;
                 break;
            case 'E': // exponential, so no decimal point hack
                 implicitDecimal = false;
                 break;
          }
       }
      // Second pass builds a DecimalFormat pattern from the picture; rep counts down a "(n)"
      // repeat so the last symbol is emitted n times in total, e.g. 9(3) yields "000".
      for (rep = 0, i = 0; i < length; i++)
       { do { if (rep > 1)
         	{ rep--;
                  c = lc;
                }
              else
               { lc = c;
                 c = Character.toUpperCase(pic[i]);
               }
              switch(c)
               { default : pattern.append('\'').append(c).append('\'');
                           break;
                 case '%': // percent sign so it doesn't get mangled/changed
                           pattern.append('%');
                           break;
                 // Reads the digits up to ')' into rep, e.g. "(12)" gives rep = 12; the symbol
                 // before '(' was already emitted once, so the do-while emits it rep - 1 more
                 // times.
                 case '(': // pick up all the repeat digits...
                           rep = 0;
                           do { c = pic[++i];
                                if (c >= '0' && c <= '9')
                                 { rep *= 10;
                                   rep += c - '0';
                                 }
                              } while (c != ')' && i < length);
                           // A repeat after V, as in V9(2), has no digit before it yet, so one '0'
                           // is emitted here and lc becomes '9' so the remaining repeats emit
                           // digits rather than more decimal points.
                           if (lc == 'V')
                            { lc = '9';
                              pattern.append('0');
                            }
                           break;
                 case ')': // found the end
                           break;
                 case '-': signed = true;
                           break;
                 case '+': positiveShown = true;
                           signed = true;
                           break;
                 case '.':
                 case 'V': pattern.append('.');
                           // Setting c to 'V' means a later repeat count repeats the decimal-point
                           // case, not the '.' character.
                           c = 'V'; // handle decimal point only once
                           break;
                 // While no explicit point exists, countPlace counts down the integer digits; when
                 // it reaches 0 an implied decimal point is placed, e.g. place 2 with 9999 gives
                 // "00.00".
                 case '9': if ( ! decimalFound)
                              countPlace--;
                           pattern.append('0');
                           if (implicitDecimal && countPlace == 0)
                            { pattern.append('.');
                              countPlace--;
                            }
                           break;
                 case 'E': pattern.append('E');
                           break;
                 case 'Z': if ( ! decimalFound)
                              countPlace--;
                           pattern.append('#');
                           if (implicitDecimal && countPlace == 0)
                            { pattern.append('.');
                              countPlace--;
                            }
                           break;
                 case ',': pattern.append(',');
                           break;
               }
           } while (rep > 1);
       }
      String patternString = pattern.toString();
      numberFormat = new DecimalFormat(patternString);
      // The positive prefix is "+" for a '+' picture, a blank for a '-' picture so signed and
      // unsigned values line up in width, and empty otherwise.
      if (positiveShown)
         ((DecimalFormat) numberFormat).setPositivePrefix("+");
      else
      if (signed)
         ((DecimalFormat) numberFormat).setPositivePrefix(" "); // leave a space for the sign place
      else
         ((DecimalFormat) numberFormat).setPositivePrefix("");
      return numberFormat;
    }


   /**
    * Return the internal or real data
    * formatted for display, depending on class flags.
    * @return a String containing the value.
    */
   public String toDisplayString()
    { if (displayInternal)
         return toString();
      updateFromMemory(false);
      // The formatter is built once per instance and kept in numberFormat.
      if (numberFormat == null)
         numberFormat = calculateDisplayFormat();
      // Without a picture, Java's own double text is used instead of the shared default formatter.
      if (numberFormat == DEFAULT_FORMAT)
         return String.valueOf(doubleValue);
      return numberFormat.format(doubleValue);
    }


   /**
    * Returns an edited numeric value, the same as the display string.
    * @return a String containing the object.
    */
   public String toInspectString()
    { return toDisplayString();
    }


   /**
    * Return the maximum number of characters that this variable can hold.
    * @return a constant 80
    */
   public int getAcceptSize()
    { return 80;
    }


   /**
    * Turn this floating-point data into the string of its whole part,
    * used for comparisons. Any fraction or exponent is cut off.
    * <p>
    * This routine does not strip out the leading sign character.
    *
    * @return a String containing the whole part of the value.
    */
   protected final String toCompareString()
    { updateFromMemory(false);
      // Finite values are written in plain notation and cut at the first '.', 'e' or 'E' in turn;
      // e.g. 1.5E10 gives "15000000000" and 123.0 gives "123". A marker at position 0 yields "0".
      String s = Double.isNaN(doubleValue) || Double.isInfinite(doubleValue)
               ? String.valueOf(doubleValue) : new BigDecimal(doubleValue).toPlainString();
      int i = s.indexOf('.');
      if (i > 0)
         s = s.substring(0, i);
      else
      if (i == 0)
         s = "0";
      i = s.indexOf('e');
      if (i > 0)
         s = s.substring(0, i);
      else
      if (i == 0)
         s = "0";
      i = s.indexOf('E');
      if (i > 0)
         s = s.substring(0, i);
      else
      if (i == 0)
         s = "0";
      // Round-trips the text through the memory character set so it compares against the stored
      // bytes in that encoding.
      if (memoryCharset != null)
         s = new String(s.getBytes(memoryCharset), defaultCharset);
      return s;
    }


   /**
    * Return the COMP data type that identifies this type of class
    *
    * @return Data type required by remote procedure call
    */
   public int getArgumentType()
    { return 0x17;
    }


   /**
    * Return this value as native COMP-2 bytes.
    *
    * @return Data buffer containing COMP-2 formatted number
    */
   public byte[] getArgument()
    { updateFromMemory(false);
      // RPC arguments carry the raw IEEE bits in native order, whatever storage format setDatatype
      // chose.
      return ConvertData.nativeLongToBytes(Double.doubleToLongBits(doubleValue));
    }


   /**
    * Accept argument in the form of a native COMP-2 data type.
    *
    * @param data
    */
   public void setArgument(byte[] data)
    { if ( ! dirty)
         setDirtyNoFill();
      doubleValue = Double.longBitsToDouble(ConvertData.nativeBytesToLong(data));
      updateToMemory();
    }


   /**
    * This method is present to allow a base-class value to participate in indirect
    * parameter passing.
    *
    * @return an Object that is a copy of the current parameter
    */
   public Object getObjectParameter()
    { return new Double(toDouble());
    }


   /**
    * @return a Java object of the COBOL data stored in this class.
    */
   public Object getSqlObject()
    { updateFromMemory(false);
      return new Double(doubleValue);
    }


   /**
    * @param trim determines whether or not data is trimmed, prior to creation of the object.
    * @return a Java object of the COBOL data stored in this class.
    */
   public Object getSqlObject(boolean trim)
    { return getSqlObject();
    }


   /**
    * Return a value in an easily-detectable base-color format
    *
    * @return the base color that identifies this class type of variable(s).
    */
   public int getType()
    { return getBasicType(112);
    }


   /**
    * Initialize data for this item.
    */
   public void initData()
    { pointerMemory.setDouble(pointerAddress, (double) 0);
    }


 }

/* end of class Comp2 */
