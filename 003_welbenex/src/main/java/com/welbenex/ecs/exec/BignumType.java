/*
 * Models a numeric data item whose working value is a Bignum, mirrored to a backing memory area
 * through the abstract fillFromMemoryNow and flushToMemoryNow hooks. Reads normally start with
 * updateFromMemory. Most writes end in one of the truncate or round helpers, which fit the value
 * to storeSize digits with place decimals and then either write memory at once when Cache.standard
 * is set or mark the item valid and dirty for a later flush. Size-error-checked operations first
 * copy the current value into safeValue so that an overflow can put it back. Plain moves truncate
 * silently, SE moves and arithmetic truncate with a size check, and SER and Rounded variants round
 * with one.
 */
package com.welbenex.ecs.exec;

import java.math.BigInteger;
import java.util.Arrays;

public abstract class BignumType extends Numeric implements Cloneable, comparableByteArray {
  static final long serialVersionUID = 1L;

  /**
   * Gives the clone its own empty safeValue, so a snapshot taken by one object before an operation
   * cannot be overwritten through the other.
   */
  @Override
  public Object clone () {
    BignumType copy = (BignumType)super.clone();
    copy.safeValue = new Bignum();
    return copy;
  }
  /**
   * Unlike clone, copies the current value into a new Bignum, so in-place arithmetic such as
   * adding on the copy leaves this item's value unchanged; safeValue again starts empty.
   */
  @Override
  public comparableByteArray copy () {
    BignumType copy = (BignumType)super.copyVariable();
    copy.value = new Bignum(this.value);
    copy.safeValue = new Bignum();
    return copy;
  }

  @Override
  public abstract String getClassName ();

  @Override
  public abstract String getUsage ();

  @Override
  public abstract Numeric odoNumeric ();

  @Override
  public abstract String toNumericString ();

  @Override
  public abstract String toInspectString ();

  @Override
  public abstract int getAcceptSize ();

  @Override
  public abstract void calcStoreSize ();

  /**
   * Reads the item's bytes into value; fillFromMemory and updateFromMemory call it only after the
   * flushes they perform, so the bytes it reads include pending writes from items sharing the
   * memory.
   */
  public abstract void fillFromMemoryNow ();

  /**
   * Writes value into the item's bytes; the helpers below call it directly when Cache.standard is
   * set, and the flush methods call it when the item holds unwritten changes.
   */
  public abstract void flushToMemoryNow ();


  /**
   * Snapshot of value taken just before each size-error-checked change; the SE helpers copy it
   * back into value with make when the result does not fit. It is transient, so Java serialization
   * skips it.
   */
  protected transient Bignum safeValue = new Bignum();
  /**
   * Digit count of the item including its place decimal digits, since canStore allows storeSize -
   * place whole digits; it starts at -1, which getNumericInfo reports as zero digits.
   */
  protected int storeSize = -1;

  public BignumType (String setPic, String setValue) {
    super(setPic, setValue);
  }

  public BignumType () {
    super();
  }

  public BignumType (long value) {
    super(value);
  }

  /**
   * Returns a new Numeric holding the negated value and leaves this item unchanged; the read
   * refreshes value from memory first.
   */
  @Override
  public Numeric negate() {
    updateFromMemory(false);
    return new Numeric(value.negate());
  }
  @Override
  public boolean isZero () {
    updateFromMemory(false);
    return value.isZero();
  }
  @Override
  public int compareZero () {
    updateFromMemory(false);
    return value.signum();
  }

  @Override
  public int getStoreSize () {
    return storeSize;
  }
  /**
   * Returns the same number as getStoreSize.
   */
  public int getNumberOfDigits() {
    return storeSize;
  }

  /**
   * Adds the digit count to place shifted left by eight: storeSize 7 and place 2 give 7 + (2 << 8)
   * = 519, and a negative storeSize counts as 0 digits.
   */
  @Override
  public int getNumericInfo () {
    int numDigits = storeSize;
    if(numDigits < 0) {
      numDigits = 0;
    }
    return numDigits + ((int)place << 8);
  }

  /**
   * Returns 0 when the text fits, 8 when it has more whole digits than storeSize - place allows,
   * and 4 when the whole digits fit but the decimal digits exceed place. Leading signs, leading
   * zeros and, when a decimal point is present, trailing zeros are ignored before counting.
   */
  @Override
  protected int canStore (String stringValue) {
    stringValue = stringValue.trim();
    int end = stringValue.length();
    int start;
    for (start = 0; start < end; ) {
      // Skips any run of leading '+' or '-' characters, so "+-5" is counted as "5"; signs found
      // later stay in and count as characters.
      if (stringValue.charAt(start) == '-' || stringValue.charAt(start) == '+') {
        start++; continue;
      }
      break;
    }
    stringValue = stringValue.substring(start, end);
    end = stringValue.length() - 1;
    // Trailing zeros are dropped only when a decimal point exists, so "1.500" counts one decimal
    // digit while "1500" keeps all four whole digits.
    if (stringValue.indexOf('.') != -1) {
      while (end >= 0 && stringValue.charAt(end) == '0') {
        end--;
      }
    }
    end = end + 1;
    // Leading zeros are dropped so they do not count as whole digits; "0.5" becomes ".5", which
    // has no whole digits.
    for (start = 0; start < end && stringValue.charAt(start) == '0'; start++) {
      ;
    }
    stringValue = stringValue.substring(start, end);
    int index = stringValue.indexOf('.');
    int length = stringValue.length();
    // Example with storeSize 5 and place 2: "-00123.4500" becomes "123.45", index 3 and length 6,
    // so 2 decimal and 3 whole digits. 3 is not above 5 - 2 and 2 is not above 2, so 0 is
    // returned, while "1234" has length 4, which is above 3, and returns 8.
    if (index >= 0) {
      int foundDecimal = length - index - 1;
      int foundWhole = length - foundDecimal - 1;
      if (foundWhole > (storeSize - place)) {
        return 8;
      } else if (foundDecimal > (int)place) {
        return 4;
      }
    } else if (length > (storeSize - place)) {
      return 8;
    }
    return 0; // zero return code means the value fits
  }

  // -------------------- basic flush to memory actions
  protected void truncate () {
    // Fits value to storeSize digits and place decimals with no size-error check; the cached
    // numericString is cleared because the value may change. Memory is not written here: in
    // Cache.forbid mode the item is only marked valid and dirty.
    this.numericString = null;
    if (scale <= 0) {
      value.truncate(storeSize, place);
      if (Cache.forbid) {
        valid = true;
        dirty = true;
      }
      return;
    }
    // With a positive scale and positive place, the point is shifted right by scale and
    // bufferPlace is reduced to match, so place 3 with scale 2 truncates at 1 decimal.
    byte bufferPlace = place;
    if (place > 0) {
      value.movingPointRight(scale);
      bufferPlace -= scale;
    } else {
      this.value.movingPointLeft(scale);
    }

    value.truncate(storeSize, bufferPlace);

    this.value.movingPoint(scale, bufferPlace);
    if (Cache.forbid) {
      valid = true;
      dirty = true;
    }
  }
  /**
   * Size-error version of truncate: when truncatePreserveOnFalse returns true, the size error flag
   * is set and value is restored from safeValue, so callers must copy value into safeValue before
   * changing it. In Cache.forbid mode, only a result that fits marks the item valid and dirty.
   */
  protected void truncateSE () {
    this.numericString = null;
    if (scale <= 0) {
      if (value.truncatePreserveOnFalse(storeSize, place)) {
        setSizeError();
        value.make(safeValue);
      } else {
        if (Cache.forbid) {
          valid = true;
          dirty = true;
        }
      }
      return;
    }
    byte bufferPlace = place;
    if (bufferPlace > 0) {
      value.movingPointRight(scale);
      bufferPlace -= scale;
    } else {
      this.value.movingPointLeft(scale);
    }
    // A fitting value has its point shifted back by scale, opposite to the shift above. An
    // overflowing value is replaced by safeValue, which was never shifted, so it gets no reverse
    // shift.
    if (value.truncatePreserveOnFalse(storeSize, bufferPlace)) {
      setSizeError();
      value.make(safeValue);
    } else {
      if (bufferPlace > 0) {
        value.movingPointLeft(scale);
      } else {
        this.value.movingPointRight(scale);
      }
      if (Cache.forbid) {
        valid = true;
        dirty = true;
      }
    }
  }
  /**
   * Same flow as truncateSE, but roundPreserve is used instead of truncatePreserveOnFalse; a true
   * result is still handled as a size error and restores safeValue.
   */
  protected void roundSE () {
    this.numericString = null;
    if (scale <= 0) {
      if (value.roundPreserve(storeSize, place)) {
        setSizeError();
        value.make(safeValue);
      } else {
        if (Cache.forbid) {
          valid = true;
          dirty = true;
        }
      }
      return;
    }
    byte bufferPlace = place;
    if (bufferPlace > 0) {
      value.movingPointRight(scale);
      bufferPlace -= scale;
    } else {
      this.value.movingPointLeft(scale);
    }
    if (value.roundPreserve(storeSize, bufferPlace)) {
      setSizeError();
      value.make(safeValue);
    } else {
      if (bufferPlace > 0) {
        value.movingPointLeft(scale);
      } else {
        this.value.movingPointRight(scale);
      }
      if (Cache.forbid) {
        valid = true;
        dirty = true;
      }
    }
  }

  /**
   * Used by the plain move methods: fits the value without a size error, applies makeUnsigned when
   * signPosition is 0, and then stores the result.
   */
  protected void truncateToMemory () {
    this.numericString = null;
    if (scale <= 0) {
      value.truncate(storeSize, place);
      if (signPosition == 0) {
        value.makeUnsigned();
      }
    } else {
      byte bufferPlace = place;
      if (place > 0) {
        value.movingPointRight(scale);
        bufferPlace -= scale;
      } else {
        this.value.movingPointLeft(scale);
      }
      value.truncate(storeSize, bufferPlace);
      this.value.movingPoint(scale, bufferPlace);
      if (signPosition == 0) {
        value.makeUnsigned();
      }
    }
    // Cache.standard writes memory at once; any other mode only marks the item valid and dirty and
    // calls cleanAncestors, leaving the write to a later flush.
    if (Cache.standard) {
      flushToMemoryNow();
    } else {
      valid = true;
      dirty = true;
      cleanAncestors();
    }
    // When this flag bit is set, odoslide runs after the store so that it works with the new
    // value.
    if ((this.flagBits & 0x10000) != 0) {
      odoslide();
    }
  }
  /**
   * Used by the SE moves and non-rounded arithmetic. For an unscaled item that overflows, the
   * switches decide the outcome: RoundOverflow rounds the oversized value, TruncateDecimal
   * truncates it, and otherwise the previous value is restored from safeValue. The size error flag
   * is set in all three cases.
   */
  protected void truncateSEToMemory () {
    this.numericString = null;
    if (scale <= 0) {
      if (value.truncatePreserveOnFalse(storeSize, place)) {
        setSizeError();
        if (Variable.RoundOverflow) {
          value.round(storeSize, place);
        } else if (Variable.TruncateDecimal) {
          value.truncate(storeSize, place);
        } else {
          value.make(safeValue);
        }
      } else if (signPosition == 0) {
        value.makeUnsigned();
      }
    } else {
      byte bufferPlace = place;
      if (bufferPlace > 0) {
        value.movingPointRight(scale);
        bufferPlace -= scale;
      } else {
        this.value.movingPointLeft(scale);
      }
      // A scaled item ignores those switches and always restores safeValue on overflow.
      if (value.truncatePreserveOnFalse(storeSize, bufferPlace)) {
        setSizeError();
        value.make(safeValue);
      } else {
        if (bufferPlace > 0) {
          value.movingPointLeft(scale);
        } else {
          this.value.movingPointRight(scale);
        }
        if (signPosition == 0) {
          value.makeUnsigned();
        }
      }
    }
    if (Cache.standard) {
      flushToMemoryNow();
    } else {
      valid = true;
      dirty = true;
      cleanAncestors();
    }
    if ((this.flagBits & 0x10000) != 0) {
      odoslide();
    }
  }
  /**
   * Rounded counterpart used by the SER moves and Rounded arithmetic; on overflow it always
   * restores safeValue and sets the size error, with no RoundOverflow or TruncateDecimal choice.
   */
  protected void roundSEToMemory () {
    this.numericString = null;
    if (scale <= 0) {
      if (value.roundPreserve(storeSize, place)) {
        setSizeError();
        value.make(safeValue);
      } else if (signPosition == 0) {
        value.makeUnsigned();
      }
    } else {
      byte bufferPlace = place;
      if (bufferPlace > 0) {
        value.movingPointRight(scale);
        bufferPlace -= scale;
      } else {
        this.value.movingPointLeft(scale);
      }
      if (value.roundPreserve(storeSize, bufferPlace)) {
        setSizeError();
        value.make(safeValue);
      } else {
        if (bufferPlace > 0) {
          value.movingPointLeft(scale);
        } else {
          this.value.movingPointRight(scale);
        }
        if (signPosition == 0) {
          value.makeUnsigned();
        }
      }
    }
    if (Cache.standard) {
      flushToMemoryNow();
    } else {
      valid = true;
      dirty = true;
      cleanAncestors();
    }
    if ((this.flagBits & 0x10000) != 0) {
      odoslide();
    }
  }

  /**
   * Unlike truncateSEToMemory, an overflowing value is not replaced by safeValue; only the size
   * error flag is set, and the memory or cache step at the end still runs.
   */
  protected void validateTruncateSEToMemory () {
    this.numericString = null;
    if (scale <= 0) {
      if (value.truncatePreserveOnFalse(storeSize, place)) {
        setSizeError();
      } else {
        valid = true;
        dirty = true;
        if (signPosition == 0) {
          value.makeUnsigned();
        }
      }
    } else {
      byte bufferPlace = place;
      if (bufferPlace > 0) {
        value.movingPointRight(scale);
        bufferPlace -= scale;
      } else {
        this.value.movingPointLeft(scale);
      }
      if (value.truncatePreserveOnFalse(storeSize, bufferPlace)) {
        setSizeError();
      } else {
        valid = true;
        dirty = true;
        if (bufferPlace > 0) {
          value.movingPointLeft(scale);
        } else {
          this.value.movingPointRight(scale);
        }
        if (signPosition == 0) {
          value.makeUnsigned();
        }
      }
    }
    if (Cache.standard) {
      flushToMemoryNow();
    } else {
      valid = true;
      dirty = true;
      cleanAncestors();
    }
    if ((this.flagBits & 0x10000) != 0) {
      odoslide();
    }
  }


  /**
   * In Cache.standard mode an alwaysFlush item is skipped; otherwise pending writes are flushed
   * through notify or, failing that, pointerMemory before the read, so the bytes are current. In
   * Cache.forbid mode a valid item is not reloaded at all.
   */
  @Override
  public final void fillFromMemory () {
    if (Cache.standard) {
      if (alwaysFlush) {
        return;
      }
      if (notify != null) {
        notify.flushToMemory();
      } else if (pointerMemory != null) {
        pointerMemory.flushToMemory(this, true);
      }
      fillFromMemoryNow();
    } else if (Cache.forbid) {
      if (valid) {
        ;
      } else {
        // Before a stale item is reloaded, each item sharing its memory through redefinition is
        // settled: a dirty one is flushed and a clean one has its children cleaned. ModifyOnce
        // rises by one per reload, even when both redefinedFrom and redefinedTo are set.
        if (this.redefinedFrom != null) {
          ModifyOnce++;
          if (this.redefinedFrom.dirty) {
            this.redefinedFrom.flushDirtyToMemory();
          } else {
            this.redefinedFrom.cleanChildren(true);
          }
        }
        if (this.redefinedTo != null) {
          if (this.redefinedFrom == null) {
            ModifyOnce++;
          }
          for (Variable tmp : this.redefinedTo) {
            if (tmp.dirty) {
              tmp.flushDirtyToMemory();
            } else {
              tmp.cleanChildren(true);
            }
          }
        }
        // The bytes are read only after those flushes, and the item is then marked valid and not
        // dirty.
        cleanChildren(true);
        fillFromMemoryNow();
        this.valid = true;
        this.dirty = false;
      }
    }
  }

  /**
   * In Cache.standard mode it clears the cached string and, unless alwaysFlush is set, clears
   * dirty and writes. In Cache.forbid mode there are three cases: dirty but not valid writes and
   * leaves dirty set, not dirty writes nothing and cleans children and ancestors, and dirty and
   * valid writes and clears dirty.
   */
  @Override
  public final void flushDirtyToMemory () {
    if (Cache.standard) {
      this.numericString = null;
      if (alwaysFlush) {
        return;
      }
      this.dirty = false;
      flushToMemoryNow();
    } else if (Cache.forbid) {
      if (dirty && !valid) {
        flushToMemoryNow();
      } else if (!dirty) { /* cache leaf error scenario, dont flush */
        cleanChildren(true);
        cleanAncestors();
      } else {
        flushToMemoryNow();
        dirty = false;
      }
    }
  }

  /**
   * In Cache.standard mode a clean item does not write itself but passes the flush on to notify or
   * pointerMemory, calling the latter with false where fillFromMemory passes true.
   */
  @Override
  public final void flushToMemory () {
    if (Cache.standard) {
      this.numericString = null;
      if (alwaysFlush) {
        return;
      }
      if (dirty == false) {
        if (notify != null) {
          notify.flushToMemory();
        } else if (pointerMemory != null) {
          pointerMemory.flushToMemory(this, false);
        }
        return;
      }
      this.dirty = false;
      flushToMemoryNow();
    } else {
      // This branch covers every mode other than Cache.standard. A dirty, stale item is written
      // and marked valid and clean; a clean item is marked stale with its ancestors cleaned and
      // nothing written; a dirty valid item is written and marked clean.
      if (dirty && !valid) {
        flushToMemoryNow();
        this.dirty = false;
        this.valid = true;
      } else if (!dirty) { /* cache leaf error scenario, don't flush */
        this.valid = false;
        cleanAncestors();
      } else {
        flushToMemoryNow();
        this.dirty = false;
      }
    }
  }

  /**
   * Called with false before reads and with true before in-place arithmetic.
   */
  @Override
  public final void updateFromMemory (boolean andMarkDirty) {
    if (Cache.standard) {
      if (alwaysFlush) {
        // With alwaysFlush, memory is reread unless the state already matches the request: a true
        // request skips the read when the item is already dirty, and a false request skips it when
        // the item is already valid.
        if (!(andMarkDirty && dirty) && !(!andMarkDirty && valid)) {
          fillFromMemoryNow();
        }
        return;
      }
      // Without alwaysFlush the work is left to setDirty or setValid.
      if (andMarkDirty) {
        setDirty();
      } else {
        setValid();
      }
    } else if (Cache.forbid) {
      if (valid) {
        ;
      } else {
        // Same redefinition flushing as fillFromMemory, except that ancestors are cleaned first
        // and ModifyOnce is incremented before the redefinition checks.
        ModifyOnce++;
        cleanAncestors();
        if (this.redefinedFrom != null) {
          if (this.redefinedFrom.dirty) {
            this.redefinedFrom.flushDirtyToMemory();
          } else {
            this.redefinedFrom.cleanChildren(true);
          }
        }
        if (this.redefinedTo != null) {
          for (Variable tmp : this.redefinedTo) {
            if (tmp.dirty) {
              tmp.flushDirtyToMemory();
            } else {
              tmp.cleanChildren(true);
            }
          }
        }
        cleanChildren(true);
        fillFromMemoryNow();
        this.valid = true;
        this.dirty = false;
      } // end else not valid
    } // end else Cache.forbid
  } // end updateFromMemory

  /** Normalize negative zero and load the value into memory */
  public final void updateToMemory () {
    // numericString is cleared only when makeUnsignedCheck returns true. Outside Cache.standard
    // the item is marked valid and dirty but, unlike the truncate helpers, no ancestors are
    // cleaned.
    if (this.signPosition == 0) {
      if (this.value.makeUnsignedCheck()) {
        this.numericString = null;
      }
    }
    if (Cache.standard) {
      flushToMemoryNow();
    } else {
      this.valid = true;
      this.dirty = true;
    }
  }

  // -------------------- arithmetic & compare
  @Override
  public final Numeric add (int param) {
    // In-place pattern shared by the single-operand operations: load and mark dirty, snapshot into
    // safeValue, change value in place, then fit with a size check. With neither switch set, a
    // 3-digit integer item holding 998 plus 5 gives 1003, which does not fit, so the item keeps
    // 998 and the size error is set.
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.adding(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Numeric add (Numeric param) {
    // An operand that already carries a size error is not used; the error passes to this item and
    // its value is left unchanged.
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    // When the operand is this item, toBignum returns the live value that adding modifies, so a
    // copy is taken first and x + x uses the original x on both sides.
    if (this == param) {
      Bignum tmp = new Bignum(param.toBignum());
      this.value.adding(tmp);
    } else {
      this.value.adding(param.toBignum());
    }
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Numeric add (Bignum param) {
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.adding(param);
    truncateSEToMemory();
    return this;
  }
  /**
   * Two-operand pattern: the old value is replaced rather than combined, so setDirty is used
   * instead of updateFromMemory(true), but the old value is still snapshotted so an overflowing
   * sum leaves the previous content in place.
   */
  @Override
  public final Variable add (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().add(param2.toBignum());
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable add (Bignum param1, Numeric param2) {
    if (param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.add(param2.toBignum());
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable add (Numeric param1, Bignum param2) {
    if (param1.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().add(param2);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable add (Bignum param1, Bignum param2) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.add(param2);
    truncateSEToMemory();
    return this;
  }

  /**
   * Same as add, but the result is fitted with roundSEToMemory, so surplus decimal digits are
   * rounded instead of cut.
   */
  @Override
  public final Numeric addRounded (Numeric param) {
    if (param.isSizeError()) {
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.adding(param.toBignum());
    roundSEToMemory();
    return this;
  }
  @Override
  public final Numeric addRounded (Bignum param) {
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.adding(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable addRounded (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().add(param2.toBignum());
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable addRounded (Bignum param1, Numeric param2) {
    if (param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.add(param2.toBignum());
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable addRounded (Numeric param1, Bignum param2) {
    if (param1.isSizeError()){
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().add(param2);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable addRounded (Bignum param1, Bignum param2) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.add(param2);
    roundSEToMemory();
    return this;
  }

  @Override
  public final Numeric sub (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    // Subtracting an item from itself copies it first, for the same aliasing reason as in add.
    if (this == param) {
      Bignum tmp = new Bignum(param.toBignum());
      this.value.subtracting(tmp);
    } else {
      this.value.subtracting(param.toBignum());
    }
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Numeric sub (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().subtract(param2.toBignum());
    truncateSEToMemory();
    return this;
  }

  @Override
  public final Numeric subRounded (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.subtracting(param.toBignum());
    roundSEToMemory();
    return this;
  }
  @Override
  public final Numeric subRounded (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().subtract(param2.toBignum());
    roundSEToMemory();
    return this;
  }

  @Override
  public final Numeric mul (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    Bignum paramValue = param.toBignum();
    this.value.multiplying(paramValue);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Numeric mul (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().multiply(param2.toBignum());
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Numeric mulRounded (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    Bignum paramValue = param.toBignum();
    this.value.multiplying(paramValue);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Numeric mulRounded (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().multiply(param2.toBignum());
    roundSEToMemory();
    return this;
  }

  @Override
  public final Numeric div (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum paramn;
    // A zero divisor sets the size error and returns before anything is loaded or snapshotted,
    // leaving value and memory untouched.
    if ((paramn = param.toBignum()).isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.dividing(paramn);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Numeric div (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum param2n;
    if ((param2n = param2.toBignum()).isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().divide(param2n);
    truncateSEToMemory();
    return this;
  }

  @Override
  public final Numeric divRounded (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum paramn;
    if ((paramn = param.toBignum()).isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.dividing(paramn);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Numeric divRounded (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum param2n;
    if ((param2n = param2.toBignum()).isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().divide(param2n);
    roundSEToMemory();
    return this;
  }

  /** Arithmetic divide, drop the float digits (a/b)*b != a */
  public final Numeric idiv (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum paramn;
    if ((paramn = param.toBignum()).isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    // integerDivide returns an array, and only element 0 is kept as the new value.
    this.value = this.value.integerDivide(paramn)[0];
    truncateSEToMemory();
    return this;
  }
  /** Arithmetic divide, drop the float digits (a/b)*b != a */
  public final Numeric idiv (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    this.safeValue.make(this.value);
    Bignum param2n;
    if ((param2n = param2.toBignum()).isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.value = param1.toBignum().integerDivide(param2n)[0];
    truncateSEToMemory();
    return this;
  }

  @Override
  public final Numeric mod (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum paramn;
    if ((paramn = param.toBignum()).isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    // remaindering works in place on the loaded value; as with division, a zero divisor was
    // rejected above with a size error.
    this.value.remaindering(paramn);
    truncateSEToMemory();
    return this;
  }

  @Override
  public final Numeric mod (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum param2n;
    if ((param2n = param2.toBignum()).isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1.toBignum().remainder(param2n);
    truncateSEToMemory();
    return this;
  }

  @Override
  public final Numeric pow (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum paramn = param.toBignum();
    // Zero raised to the power zero is rejected with a size error.
    if (this.value.isZero() && paramn.isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.powing(paramn);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Numeric pow (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum param1n = param1.toBignum();
    Bignum param2n = param2.toBignum();
    if (param1n.isZero() && param2n.isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1n.pow(param2n);
    truncateSEToMemory();
    return this;
  }

  @Override
  public final Numeric powRounded (Numeric param) {
    if (param.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum paramn = param.toBignum();
    if (this.value.isZero() && paramn.isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    updateFromMemory(true);
    this.safeValue.make(this.value);
    this.value.powing(paramn);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Numeric powRounded (Numeric param1, Numeric param2) {
    if (param1.isSizeError() || param2.isSizeError()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    Bignum param1n = param1.toBignum();
    Bignum param2n = param2.toBignum();
    if (param1n.isZero() && param2n.isZero()) {
      this.numericString = null;
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value = param1n.pow(param2n);
    roundSEToMemory();
    return this;
  }

  /**
   * Compares by number when both sides are numeric and by text otherwise. An item redefined over a
   * DataPointer compares the pointer's address rather than its own value.
   */
  @Override
  public final int compare (Numeric param) {
    Bignum thisn = this.toBignum();
    Bignum paramn = param.toBignum();
    if (!thisn.isiAmNotNumeric() && !paramn.isiAmNotNumeric()) {
      Bignum leftValue;
      if (this.redefinedFrom != null && this.redefinedFrom instanceof DataPointer) {
        leftValue = new Bignum(((DataPointer)this.redefinedFrom).getPointerAddress());
      } else {
        leftValue = this.value;
      }
      return leftValue.compareTo(paramn);
    }
    return compare(param.toString()); // when numericValues are not applicable. eg. when they are comparing numericValue to string.
  }
  /**
   * The alphabet argument is ignored; numeric items compare by value.
   */
  @Override
  public final int compare (Numeric param, String alphabet) {
    return compare(param);
  }
  /**
   * Only the int form of the value takes part, compared with the index's int, returning -1, 0 or
   * 1.
   */
  @Override
  public final int compare (Index i) {
    updateFromMemory(false);
    int v_int  = this.value.intValue();
    int i_int  = i.toInt();
    if (v_int < i_int) {
      return -1;
    } else if (v_int > i_int) {
      return 1;
    } else {
      return 0;
    }
  }

  // -------------------- conversions and moves
  @Override
  public final char toChar () {
    // The narrowing conversions cast the int form, so high bits are lost: an int form of 300 gives
    // 44 from toByte, and 70000 gives 4464 from toShort.
    updateFromMemory(false);
    return (char)this.value.intValue();
  }
  @Override
  public final byte toByte () {
    updateFromMemory(false);
    return (byte)this.value.intValue();
  }
  @Override
  public final short toShort () {
    updateFromMemory(false);
    return (short)this.value.intValue();
  }
  @Override
  public final int toInt () {
    updateFromMemory(false);
    return this.value.intValue();
  }
  @Override
  public final long toLong () {
    updateFromMemory(false);
    return this.value.longValue();
  }
  @Override
  public final String toString () {
    return getString();
  }
  @Override
  public final Bignum toBignum () {
    if (this.redefinedFrom != null && this.redefinedFrom instanceof DataPointer) {
      return new Bignum(((DataPointer)this.redefinedFrom).getPointerAddress());
    }
    updateFromMemory(false);
    return this.value; // the live value, not a copy; callers must not modify it
  }
  /**
   * Unlike toBignum, returns a new Bignum, so the caller may change it; move(Numeric) stores it
   * directly as this item's value.
   */
  @Override
  public final Bignum toModifyBignum () {
    updateFromMemory(false);
    if (this.redefinedFrom != null && this.redefinedFrom instanceof DataPointer) {
      return new Bignum(((DataPointer)this.redefinedFrom).getPointerAddress());
    }
    return new Bignum(this.value); // defensive deep copy
  }
  @Override
  public final float toFloat () {
    updateFromMemory(false);
    return this.value.floatValue();
  }
  @Override
  public final double toDouble () {
    updateFromMemory(false);
    return this.value.doubleValue();
  }
  @Override
  public final boolean toBoolean () {
    updateFromMemory(false);
    return !this.value.isZero();
  }
  @Override
  public final BigInteger toBigInteger () {
    updateFromMemory(false);
    return this.value.bigIntegerValue();
  }
  /**
   * Plain move pattern: a dirty item reuses its Bignum through make, and a clean one gets a new
   * Bignum after setDirtyNoFill, since the old value is not needed. truncateToMemory then fits and
   * stores it with no size error.
   */
  @Override
  public final Variable move (char param) {
    if (dirty) {
      this.value.make(param);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param);
    }
    truncateToMemory();
    return this;
  }
  @Override
  public final Variable move (byte param) {
    if (dirty) {
      this.value.make(param);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param);
    }
    truncateToMemory();
    return this;
  }
  @Override
  public final Variable move (short param) {
    if (dirty) {
      this.value.make(param);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param);
    }
    truncateToMemory();
    return this;
  }

  @Override
  public final Variable move (int param) {
    Handle h;
    // An attached Handle, when getHandle returns one, is also set to the int; among the primitive
    // moves only this overload does so.
    if ((h = getHandle()) != null) {
      h.set(param);
    }
    if (dirty) {
      this.value.make(param);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param);
    }
    truncateToMemory();
    return this;
  }

  @Override
  public final Variable move (long param) {
    if (dirty) {
      this.value.make(param);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param);
    }
    truncateToMemory();
    return this;
  }
  @Override
  public final Variable move (String param) {
    if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finest("move(String): Hi. param=" + param + ". this.toDebugString2()=" + toDebugString2() + ". QualifiedCobolName=" + this.getQualifiedCobolName());
    if (dirty) {
      this.value.make(param, '.');
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param, '.');
      // Text that does not parse as a number leaves dirty false; this reset happens only on the
      // branch where the item was not already dirty.
      if (this.value.isiAmNotNumeric()) {
        dirty = false;
      }
    }
    truncateToMemory();
    if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finest("move(String): Bye. param=" + param + ". this.toDebugString2()=" + toDebugString2() + ". QualifiedCobolName=" + this.getQualifiedCobolName());
    return this;
  }

  // Is Array
  @Override
  public Variable move (char[] param) {
    // The array moves parse characters or bytes like move(String), with param.length, an explicit
    // length, or an offset and length selecting the span.
    if (dirty) {
      this.value.make(param, param.length);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param, param.length);
      if (this.value.isiAmNotNumeric()) {
        dirty = false;
      }
    }
    truncateToMemory();
    return this;
  }
  @Override
  public Variable move (char[] param, int length) {
    if (dirty) {
      this.value.make(param, length);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param, length);
      if (this.value.isiAmNotNumeric()) {
        dirty = false;
      }
    }
    truncateToMemory();
    return this;
  }
  @Override
  public Variable move (char[] param, int offset, int length) {
    if (dirty) {
      this.value.make(param, offset, length);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param, offset, length);
      if (this.value.isiAmNotNumeric()) {
        dirty = false;
      }
    }
    truncateToMemory();
    return this;
  }
  @Override
  public Variable move (byte[] param) {
    if (dirty) {
      this.value.make(param, param.length);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param, param.length);
      if (this.value.isiAmNotNumeric()) {
        dirty = false;
      }
    }
    truncateToMemory();
    return this;
  }
  @Override
  public Variable move (byte[] param, int length) {
    if (dirty) {
      this.value.make(param, length);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param, length);
      if (this.value.isiAmNotNumeric()) {
        dirty = false;
      }
    }
    truncateToMemory();
    return this;
  }
  @Override
  public Variable move (byte[] param, int offset, int length) {
    if (dirty) {
      this.value.make(param, offset, length);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param, offset, length);
      if (this.value.isiAmNotNumeric()) {
        dirty = false;
      }
    }
    truncateToMemory();
    return this;
  }

  @Override
  public final Variable move (Bignum param) {
    if (dirty) {
      this.value.make(param);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param);
    }
    truncateToMemory();
    return this;
  }
  @Override
  public final Variable move (float param) {
    if (dirty) {
      this.value.make(param);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param);
    }
    truncateToMemory();
    return this;
  }
  @Override
  public final Variable move (double param) {
    if (dirty) {
      this.value.make(param);
    } else {
      setDirtyNoFill();
      this.value = new Bignum(param);
    }
    truncateToMemory();
    return this;
  }
  @Override
  public final Variable move (Numeric param) {
    if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finest("0: Numeric. Input param.toDebugString2()=" + param.toDebugString2() + ". ");
    Handle copy;
    // Handles are copied only when both this item and the source have one.
    if (this.handle != null && (copy = param.getHandle()) != null) {
      this.handle.set(copy);
    }
    // A source with children or a group move goes through move(Variable), which copies text. In
    // Cache.forbid mode the source's dirty data is flushed first, so the text read from memory is
    // current.
    if (param.getChild() != null || param.isGroupMove()) {
      if (Cache.forbid) {
        /* First move in the row, it could be a group copy and param could
           be in its conception minimal group. So flush dirty all first */
        param.flushDirtyToMemory();
      }
      move((Variable)param);
    } else {
      /* No group copy */
      setDirtyNoFill();
      // toModifyBignum supplies a copy, so later in-place arithmetic on this item does not alter
      // the source.
      this.value = param.toModifyBignum();
      truncateToMemory();
    }
    if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finest("Numeric: last(ie, after MOVE): toDebugString2()=" + this.toDebugString2() + ". ");
    if (LogSetup.IS_LOGGING_INFO) {
    // With info logging on, a mismatch between the moved value and the source's long value is
    // logged as a numeric truncation warning; the check runs after either branch.
    if (this.value.toLongAtPlace(0) != param.toLong()) LogSetup.LOGGER.warning("NUMERIC TRUNCATION at: MOVE " + (("".equals(param.getName())) ? param.toNumericString() : param.getName()) + " TO " + this.getName() + ". From field = " + param.toNumericString() + ". After MOVE, " + this.getName() + "=" + this.value.toNumericString() + ". MOVE " + (("".equals(param.getName())) ? param.toNumericString() : param.getQualifiedCobolName()) + " TO " + this.getQualifiedCobolName() + ".");
    }
    return this;
  }
  @Override
  public final Variable move (Variable param) {
    Handle copy;
    if (this.handle != null && (copy = param.getHandle()) != null) {
      this.handle.set(copy);
    }
    setDirtyNoFill();
    if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finest("move(Variable): param: QualifiedCobolName=" + param.getQualifiedCobolName() + ". toString()=" + param.toString() + ". toDisplayString()=" + param.toDisplayString() + ". toInspectString()=" + param.toInspectString() + ". toCompareString()=" + param.toCompareString() + ". toNumericString()=" + param.toNumericString() + ". this.QualifiedCobolName=" + this.getQualifiedCobolName() + ".");
    // Group source: its text is copied as characters, cut or space-padded to itemSize. itemSize 5
    // with source text "AB" stores "AB" and three spaces, and "ABCDEFG" stores "ABCDE".
    if (param.isNotRefmodVar() && param.picLength == 0 && ((param.getChild() != null) /* group Variable */ || param.isGroupMove())) /* Group Item */ {
      String paramString = param.toString();
      int paramStringLength = paramString.length();
      if (paramStringLength == this.itemSize) {
        this.setString(paramString);
      } else if (paramStringLength > this.itemSize) {
        this.setString(paramString.substring(0, this.itemSize));
      } else {
        this.setString(paramString + all(' ', this.itemSize - paramStringLength));
      }
      // After setString the item is neither dirty nor valid, so the next read reloads value from
      // the new bytes instead of using the old Bignum.
      this.dirty = false;
      this.valid = false;
      if (Cache.forbid) {
        valid = false;
      }
      this.dirty = false;
    } else {
      char[] paramCharArray;
      // An elementary source is turned into characters or into its numeric string and parsed; text
      // that is not numeric leaves dirty false, as in move(String).
      if (param.isSpecial()) {
        paramCharArray = param.specialCharArray(this);
        this.value = new Bignum(paramCharArray, 46);
        if (this.value.isiAmNotNumeric()) {
          dirty = false;
        }
      } else {
        String paramString = param.toNumericString(); // type coercion to numeric
        this.value = new Bignum(paramString, '.');
        if (this.value.isiAmNotNumeric()) {
          dirty = false;
        }
      }
      truncateToMemory();
    }
    return this;
  }
  /**
   * SE moves mark the item dirty, snapshot the old value, overwrite it and run truncateSEToMemory,
   * so an oversized source sets the size error and keeps the previous content.
   */
  @Override
  public final Variable moveSE (char param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (byte param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (short param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (int param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (long param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (String param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    // The decimal separator comes from getDecimal here, while moveSER(String) always parses with
    // '.'.
    this.value.make(param, this.getDecimal());
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (Bignum param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (float param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (double param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    truncateSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSE (Numeric param) {
    // A source already in size error passes the error on without changing this item.
    if (param.isSizeError()) {
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param.toBignum());
    truncateSEToMemory();
    return this;
  }

  @Override
  public final Variable moveSE (Variable param) {
    // The source is flushed before its size-error flag and text are read; the text then goes
    // through moveSE(String).
    param.flushToMemory();
    if (param.isSizeError()) {
      setSizeError();
      return this;
    }
    moveSE(param.toString());
    return this;
  }

  /**
   * SER moves follow the SE pattern but fit the result with roundSEToMemory, rounding surplus
   * decimals.
   */
  @Override
  public final Variable moveSER (char param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (byte param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (short param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (int param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (long param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (String param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param, '.');
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (Bignum param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (float param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (double param) {
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param);
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (Numeric param) {
    if (param.isSizeError()) {
      setSizeError();
      return this;
    }
    if (!dirty) {
      setDirty();
    }
    this.safeValue.make(this.value);
    this.value.make(param.toBignum());
    roundSEToMemory();
    return this;
  }
  @Override
  public final Variable moveSER (Variable param) {
    param.flushToMemory();
    if (param.isSizeError()) {
      setSizeError();
      return this;
    }
    moveSER(param.toString());
    return this;
  }

  /**
   * Returns the live Bignum without calling updateFromMemory; changes made through it are neither
   * marked dirty nor fitted to storeSize.
   */
  public final Bignum getValue () {
    return this.value;
  }

  @Override
  public final String toScalelessString () {
    updateFromMemory(false);
    if (scale <= 0) {
      return this.value.toString();
    }
    // Works on a copy, so the stored value keeps its point; a positive place shifts right by scale
    // and a zero or negative place shifts left, as in the truncate helpers.
    Bignum descaledValue = new Bignum(this.value);
    if (place > 0) {
      descaledValue.movingPointRight(scale);
    } else {
      descaledValue.movingPointLeft(scale);
    }
    return descaledValue.toString();
  }

  @Override
  protected final String toCompareString () {
    updateFromMemory(false);
    String valueString;
    if ((this.value).isiAmNotNumeric()) {
      valueString = toDisplayString();
    } else {
      valueString = (this.value).toString();
    }
    // Cuts at the decimal point, so "12.75" compares as "12" and ".5" as "0"; a string with no
    // point is kept whole.
    int i = valueString.indexOf('.');
    if (i > 0) {
      valueString = valueString.substring(0, i); // numeric to alphanumeric truncates the value at the decimal place, ignore the fractional portion, even if the value was in scientific notation.
    } else if (i == 0) {
      valueString = "0";
    }
    // When memoryCharset is set, the digits are encoded in it and the bytes decoded as
    // defaultCharset.
    if (memoryCharset != null) {
      valueString = new String(valueString.getBytes(memoryCharset), defaultCharset);
    }
    return valueString;
  }

  @Override
  public String toDisplayString () {
    if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finest("0: dirty=" + this.dirty + ". value=" + this.value + ". this.getName()=" + this.getName() + ". picLength=" + this.picLength + ". place=" + this.place + ". picArray=" + Arrays.toString(getPictureArray()) + ". ");
    updateFromMemory(false);
    String s = value.toString();
    // An empty rendering gives picLength zeros.
    if (s == null || s.length() == 0) {
      if (LogSetup.IS_LOGGING) LogSetup.LOGGER.finest("1: s==null: dirty=" + this.dirty + ". value=" + this.value + ". this.getName()=" + this.getName() + ". picLength=" + this.picLength + ". place=" + this.place + ". picArray=" + Arrays.toString(getPictureArray()) + ". ");
      return new String(new char[this.picLength]).replace('\0', '0');
    }
    boolean negative = (s.charAt(0) == '-');
    if (negative) s = s.substring(1);
    // Decimals are padded or cut to place digits and the point is removed. Example: -1.5 with
    // place 2, picLength 5 and signPosition 2 becomes "150", deficit 2, result "-00150".
    int right = this.place >= 0 ? this.place : 0;
    int foundDecimal = -1;
    if (right > 0) {
      foundDecimal = s.indexOf('.');
      if (foundDecimal < 0) {
        s = s + "." + new String(new char[right]).replace('\0', '0');
      } else {
        int foundPlaces = (s.length() - foundDecimal) - 1;
        if (foundPlaces != right) {
          if (foundPlaces < this.place) {
            s = s + new String(new char[right - foundPlaces]).replace('\0', '0');
          } else {
            s = s.substring(0, s.length() - (foundPlaces - right));
          }
        }
      }
    }
    s = s.replace(".", "");
    // Zero padding is held between 0 and 32 characters, so a longer picture gets at most 32
    // padding zeros.
    int deficit = this.picLength - s.length();
    if (deficit < 0) {
      deficit = 0;
    } else if (deficit > 32) {
      deficit = 32;
    }
    char signChar = (negative) ? '-' : '+';
    // signPosition 2 or 4 puts the sign first and 3 or 5 puts it last; any other value, including
    // 0, omits it. A non-negative value shows '+'.
    if (signPosition == 2 || signPosition == 4) {
      return signChar + new String(new char[deficit]).replace('\0', '0') + s;
    } else if (signPosition == 3 || signPosition == 5) {
      return new String(new char[deficit]).replace('\0', '0') + s + signChar;
    }
    return new String(new char[deficit]).replace('\0', '0') + s;
  }

  /** Returns only a non-null instance if the memory is known to hold zoned data. */
  public ZonedDescription getZonedDescriptionInstance () {
    // As written here this returns null, so isNumeric returns true; an override that returns a
    // description makes isNumeric check the zoned data instead.
    return null;
  }

  @Override
  public boolean isNumeric() {
    ZonedDescription z = getZonedDescriptionInstance();
    if (z == null) {
      return true;
    }
    return isNumeric(z);
  }

  /**
   * Sets length() bytes starting at pointerAddress to zero; the Bignum value is not touched.
   */
  @Override
  public void initData() {
    pointerMemory.set(this.pointerAddress, this.length(), (byte)0);
  }


}
