/*
 * Base runtime type for structures: subclasses declare member fields, and each operation here
 * walks getDeclaredFields of the runtime class by reflection, skipping synthetic and static fields
 * and recursing into members that are themselves Group objects. toBytes flattens members into one
 * ByteBuilder, using CHAR, BIT and DECIMAL annotations for widths. fromBytes reads them back from
 * one shared buffer in the same member order, choosing each reader by the type of the member's
 * current value. compareTo, assignByField and assignByName pair the fields of two groups by index,
 * and findElement resolves a dotted name to the triple that setElement needs. Reflection failures
 * are turned into calls to Condition.RaiseCondition.
 */
package com.welbenex.epli.runtime;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;

public class Group {

    /**
     * Holds the bytes of a value wrapped by the one-argument constructor, and stays null after the
     * no-argument one. getDeclaredFields returns only the fields declared by the runtime class
     * itself, so the reflective walks below see this field only when the object is a plain Group,
     * as valueOf builds. In a subclass they do not see it.
     */
    private ByteBuilder _anon;
    
    public Group() {
        _anon = null;
    }

    public Group(Object from) {
        // Appending from to a fresh ByteBuilder gives an untyped group whose only content is that
        // buffer; toBytes then returns the buffer's bytes and length counts them.
        _anon = new ByteBuilder();
        _anon.append(from);
    }

    public static Group valueOf(Object from) {
        // The result is always a plain Group and never a subclass, so its reflective walks cover
        // only the wrapped buffer.
        return new Group(from);
    }
    
    /**
     * Compares two member values of a Group
     * @param cmp2Value
     * @param cmp1Value
     * @return
     */
    private static int compareTo(Object cmp2Value, Object cmp1Value) {
        // Parameters arrive as (other group's value, this group's value), and each typed branch
        // returns the first compared with the second, so the sign follows the other group. With 6
        // here and 5 in the other group, the result is 5.compareTo(6), a negative number. Both
        // values must have the same listed type; mixed types such as Integer against Long reach
        // the GRPMISMATCH raise at the end.
        int ret = 0;
        // Identical references, including two nulls, are equal; otherwise a null on this group's
        // side sorts first with -1, and a null on the other side gives 1.
        if (cmp1Value == cmp2Value) return 0;
        if (cmp1Value == null) return -1;
        if (cmp2Value == null) return 1;
        // Nested groups go back through the public compareTo, so the positional field pairing
        // applies again one level down.
        if (cmp1Value instanceof Group && cmp2Value instanceof Group) return ((Group)cmp2Value).compareTo((Group)cmp1Value);
        if (cmp1Value instanceof Object[] && cmp2Value instanceof Object[]) {
            // Arrays compare element by element up to the shorter length with the same argument
            // order. If that prefix is equal, a shorter array on the other side gives -1, so {5,
            // 6, 7} here against {5, 6} there gives -1.
            int upto = Math.min(((Object[])cmp1Value).length, ((Object[])cmp2Value).length);
            for (int i = 0 ; i < upto ; i++) {
                ret = compareTo(((Object[])cmp2Value)[i], ((Object[])cmp1Value)[i]);
                if (ret != 0) return ret;
            }
            if (((Object[])cmp2Value).length == ((Object[])cmp1Value).length) return 0;
            if (((Object[])cmp2Value).length < ((Object[])cmp1Value).length) return -1;
            return 1;
        }
        if (cmp1Value instanceof Integer && cmp2Value instanceof Integer) return ((Integer)cmp2Value).compareTo((Integer)cmp1Value);
        if (cmp1Value instanceof String && cmp2Value instanceof String) return ((String)cmp2Value).compareTo((String)cmp1Value);
        if (cmp1Value instanceof Short && cmp2Value instanceof Short) return ((Short)cmp2Value).compareTo((Short)cmp1Value);
        if (cmp1Value instanceof Byte && cmp2Value instanceof Byte) return ((Byte)cmp2Value).compareTo((Byte)cmp1Value);
        if (cmp1Value instanceof Long && cmp2Value instanceof Long) return ((Long)cmp2Value).compareTo((Long)cmp1Value);
        if (cmp1Value instanceof Double && cmp2Value instanceof Double) return ((Double)cmp2Value).compareTo((Double)cmp1Value);
        if (cmp1Value instanceof Float && cmp2Value instanceof Float) return ((Float)cmp2Value).compareTo((Float)cmp1Value);
        if (cmp1Value instanceof FixedBin && cmp2Value instanceof FixedBin) return ((FixedBin)cmp2Value).compareTo((FixedBin)cmp1Value);
        if (cmp1Value instanceof BigDecimal && cmp2Value instanceof BigDecimal) return ((BigDecimal)cmp2Value).compareTo((BigDecimal)cmp1Value);
        if (cmp1Value instanceof BigInteger && cmp2Value instanceof BigInteger) return ((BigInteger)cmp2Value).compareTo((BigInteger)cmp1Value);
        // Reached for mixed types or for any type not listed, such as Boolean or Complex; 0 is
        // returned only if RaiseCondition comes back.
        Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, "");
        return 0;
    }

    /**
     * Compares this Group object to the specified Group parameter
     * @param anotherGroup
     * @return
     */
    public int compareTo(Group anotherGroup) {
        // Field i of this group is paired with field i of the other, in the order
        // getDeclaredFields gives for each class. Names are therefore ignored, and the two classes
        // need members of matching types in matching places. If either field of a pair is
        // synthetic, such as the outer-instance reference of an inner class, or static, the whole
        // pair is skipped and the index is not realigned. The first unequal pair decides the
        // result.
        int ret = 0;
        Field[] cmp1Fields = this.getClass().getDeclaredFields();
        Field[] cmp2Fields = anotherGroup.getClass().getDeclaredFields();
        int upto = Math.min(cmp1Fields.length, cmp2Fields.length);
        for (int i = 0 ; i < upto ; i++) {
            Field workingCmp1 = cmp1Fields[i];
            Field workingCmp2 = cmp2Fields[i];
            workingCmp1.setAccessible(true);
            workingCmp2.setAccessible(true);
            if (workingCmp1.isSynthetic() || (workingCmp1.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            if (workingCmp2.isSynthetic() || (workingCmp2.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                Object cmp1Value = workingCmp1.get(this);
                Object cmp2Value = workingCmp2.get(anotherGroup);
                // A null field in this group against a value in the other gives -1, a value here
                // against a null there gives 1, and two nulls are equal.
                if (cmp1Value != cmp2Value && (cmp1Value == null || cmp2Value == null)) {
                    if (cmp1Value == null) return -1;
                    if (cmp2Value == null) return 1;
                }
                // Both values are now non-null or the same reference, and the helper receives the
                // other group's value first.
                ret = compareTo(cmp2Value, cmp1Value);
                if (ret == 0) continue;
                return ret;
            }
            catch(IllegalArgumentException e) {
                // After a reflection failure the condition is raised, and if RaiseCondition
                // returns, the loop goes on with the next pair.
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
            catch(IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
        }
        // Reached only when every compared pair is equal. The raw field counts, including skipped
        // synthetic and static fields, then decide: an other group with fewer declared fields
        // gives -1 and one with more gives 1.
        if (cmp1Fields.length == cmp2Fields.length) return 0;
        if (cmp2Fields.length < cmp1Fields.length) return -1;
        return 1;
    }

    /**
     * Compares the String form of this Group object to the specified String parameter
     * @param op2
     * @return
     */
    public int compareTo(String op2) {
        // The string form concatenates member values with no separators, so this is a plain
        // lexicographic String comparison. A group holding 1 then "2" has the form "12", which
        // sorts after "1" and before "13".
        String op1 = this.toString();
        return op1.compareTo(op2);
    }

    /**
     * Returns the value of an embedded member field
     * @param fullName
     * @return Object[3]: {Value, Field, this}
     */
    public Object[] findElement(String fullName) {
        String thisName;
        // The first dot-separated segment names the member to find here, and the rest is left for
        // a nested group. Underscores are removed from the segment only, so "A_B.C" looks for a
        // member whose name, ignoring case, is AB, then for C inside it. A dot at position 0 is
        // not treated as a separator, so the whole string becomes one name.
        int posn = fullName.indexOf('.');
        if (posn > 0) {
            thisName = fullName.substring(0, posn).replace("_", "");
            fullName = fullName.substring(posn+1);
        }
        else {
            thisName = fullName.replace("_", "");
            fullName = null;
        }
        Field[] thisFields = this.getClass().getDeclaredFields();
        for (int i = 0 ; i < thisFields.length ; i++) {
            Field workingField = thisFields[i];
            workingField.setAccessible(true);
            String thisClassName = workingField.getName();
            // Only the part after the last '$' is compared, and the member name keeps its own
            // underscores, so a member declared as a_b does not match the requested AB.
            posn = thisClassName.lastIndexOf('$');
            if (posn > 0) thisClassName = thisClassName.substring(posn+1);
            if (workingField.isSynthetic()) continue;
            if (!thisName.equalsIgnoreCase(thisClassName)) continue;
            if ((workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                Object workingValue = workingField.get(this);
                // A matching member that is null is passed over as if absent, so if no later
                // member matches, NOTFOUND is raised for it.
                if (workingValue == null) continue;
                // A group reached with no segments left is not an element, and a scalar reached
                // with segments left is not a group. Each case raises its NAME condition and
                // returns null if RaiseCondition comes back. Otherwise the search recurses with
                // the remaining segments.
                if (workingValue instanceof Group) {
                    if (fullName == null) {
                        Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.NOTELEMENT, (Condition)null, thisName, fullName);
                        return null;
                    }
                    return ((Group)workingValue).findElement(fullName);
                }
                if (fullName != null) {
                    Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.NOTGROUP, (Condition)null, thisName, fullName);
                    return null;
                }
                // The value, its Field and the group that declares it are returned together.
                // setElement writes through that Field on the object it is called on, so it must
                // be called on the third element and not on an outer group.
                return new Object[] {workingValue, workingField, this};
            }
            catch(IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
            catch(IllegalAccessException f) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, f.toString());      
            }
        }
        // Reflection failures inside the loop only raise and continue, so a search whose matching
        // member failed to read can still end here with NOTFOUND.
        Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.NOTFOUND, (Condition)null, thisName);
        return null;
    }

    /**
     * Sets the value of an embedded member field
     * @param field
     * @param element
     * @param value
     */
    public void setElement(Object field, Object element, Object value) {
        // Anything that is not a Field is ignored without a condition. EPLI.Assert requires the
        // new value to have exactly the runtime class of the current element, so an Integer cannot
        // replace a Long. A null element or value throws NullPointerException from getClass before
        // the set.
        if (field instanceof Field) {
            Field fld = (Field)field;
            try {
                EPLI.Assert(element.getClass() == value.getClass());
                fld.set(this, value);
            }
            catch(IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
            catch(IllegalAccessException f) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, f.toString());      
            }
        }
    }

    /**
     * Compares this Group object to the specified Group parameter
     * @param anotherGroup
     * @return
     */
    public boolean equals(Group anotherGroup) {
        // This overloads rather than overrides Object.equals, so it is chosen only where the
        // argument's static type is Group, and hashCode is not tied to it. Equality means every
        // compared pair is equal and both classes declare the same number of fields.
        return compareTo(anotherGroup) == 0;
    }

    /**
     * Returns a String of this Group
     * @return String containing the contents of this Group
     */
    @Override
    public String toString() {
        // Member values are concatenated with no separators or padding: nested groups recursively,
        // and array elements one after another. Null members add nothing, but a null array element
        // is appended as "null" by StringBuilder. With 1, "2" and {5, 6, 7} in the order
        // getDeclaredFields gives, the result is "12567".
        StringBuilder ret = new StringBuilder();
        Field[] thisFields = this.getClass().getDeclaredFields();
        for (int i = 0 ; i < thisFields.length ; i++) {
            Field workingField = thisFields[i];
            workingField.setAccessible(true);
            if (workingField.isSynthetic() || (workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                Object workingValue = workingField.get(this);
                if (workingValue != null) {
                    if (workingValue instanceof Group) ret.append(((Group)workingValue).toString());
                    else if (workingValue instanceof Object[]) {
                        for (int j = 0 ; j < ((Object[])workingValue).length ; j++) {
                            ret.append(((Object[])workingValue)[j]);
                        }
                    }
                    else ret.append(workingValue.toString());
                }
            }
            catch(IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
            catch(IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
        }
        return ret.toString();
    }

    /**
     * Returns a byte[] of this Group
     * @return byte[] containing the contents of this Group
     */
    public byte[] toBytes() {
        // Members are appended to one ByteBuilder in getDeclaredFields order, the same order
        // fromBytes reads them in. A later annotation on the same member overwrites the len set by
        // an earlier one.
        ByteBuilder ret = new ByteBuilder();
        Field[] thisFields = this.getClass().getDeclaredFields();
        for (int i = 0 ; i < thisFields.length ; i++) {
            Field workingField = thisFields[i];
            workingField.setAccessible(true);
            if ((workingField.isSynthetic()) || (workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                int len = 0;
                int scale = 0;
                // CHAR and BIT both set len, which only String members and the packed-decimal
                // encoder below use. VARY and PIC are recognised but set nothing, and other types
                // go through append(Object) without a length.
                for (Annotation anno : workingField.getAnnotations()) {
                    if (anno instanceof CHAR) {
                        len = ((CHAR)anno).value();
                    }
                    else if (anno instanceof BIT) {
                        len = ((BIT)anno).value();
                    }
                    else if (anno instanceof VARY) {
                    }
                    else if (anno instanceof PIC) {
                    }
                    else if (anno instanceof DECIMAL) {
                        DECIMAL d = (DECIMAL)anno;
                        // The DECIMAL byte count is precision / 2 + 1 with integer division, since
                        // precision counts the digits after the point too: precision 5 gives 3 bytes.
                        len = d.precision()/2 + 1;
                        scale = d.scale();
                    }
                }
                // Null members write nothing. fromBytes also skips null members, so the two sides
                // stay in step only when the same members are null.
                Object workingValue = workingField.get(this);
                if (workingValue != null) {
                    // A nested group adds its own bytes in place, and a ByteBuilder member, the
                    // buffer of a plain Group, is copied as its bytes. Array elements are appended
                    // one by one with no count before them.
                    if (workingValue instanceof Group) ret.append(((Group)workingValue).toBytes());
                    else if (workingValue instanceof ByteBuilder) ret.append(((ByteBuilder)workingValue).toBytes());
                    else if (workingValue instanceof Object[]) {
                        for (int j = 0 ; j < ((Object[])workingValue).length ; j++) {
                            ret.append(((Object[])workingValue)[j]);
                        }
                    }
                    else if (workingValue instanceof String) {
                        String workingString = (String)workingValue;
                        // With a CHAR or BIT length the string goes to the two-argument append
                        // with that length; without one the whole string is appended.
                        if (len > 0) ret.append(workingString, len);
                        else ret.append(workingString);
                    }
                    else if (workingValue instanceof BigDecimal) {
                        BigDecimal bd = (BigDecimal)workingValue;
                        // The point moves right by the DECIMAL scale, so 12.34 at scale 2 is packed
                        // as 1234; digits beyond the scale are dropped. A BigDecimal field needs a
                        // DECIMAL annotation, because a len of 0 makes formatPackedBytes throw.
                        long lval = bd.movePointRight(scale).longValue();
                        // With DECIMAL(5,2) the value 12.34 becomes 1234 and is packed into 3
                        // bytes as 01 23 4C.
                        byte[] pd = formatPackedBytes(lval, len);
                        ret.append(pd);
                    }
                    else ret.append(workingValue);
                }
            }
            catch(IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
            catch(IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
        }
        return ret.toBytes();
    }

    // Encodes number as packed decimal in byteCount bytes, sign in the last low nibble
    private static byte[] formatPackedBytes(long number, int byteCount) {
        // The sign always takes the low nibble of the last byte, so the digit string is padded to
        // an odd length, and digits plus sign then fill whole bytes. 1234 becomes "01234"; five
        // digits plus the sign need 3 bytes, and it packs as 01 23 4C. -1234 ends in 4D instead.
        final int PlusSign  = 0x0C;
        final int MinusSign = 0x0D;
        final int NoSign    = 0x0F;
        final int DropHO    = 0xFF;
        final int GetLO     = 0x0F;
        byte[] bytes = new byte[byteCount];
        String data = Long.toString(number);
        int length = data.length();
        boolean isNegative = false;
        if (data.charAt(0) == '-') {
            isNegative = true;
            data = data.substring(1);
            length--;
        }
        if (length % 2 == 0) {  // if even number of digits
            data = "0" + data;  // pad with leading zero
            length++;
        }
        // Since length is odd here, this is exactly (length + 1) / 2, and the float arithmetic
        // with the 0.5 does not change it: 1 digit gives 1 byte and 5 digits give 3.
        int neededBytes = (int)((length + 1) / 2f + 0.5f);
        int extraBytes = neededBytes - byteCount;
        // A wider target leaves the leading bytes zero and shifts the digits right. 1234 into 5
        // bytes gives extraBytes -2, so now adds 2 to each byte index and the result is 00 00 01
        // 23 4C.
        if (extraBytes < 0)
            for (int i=0; i < -extraBytes; i++) bytes[i] = 0x0;
        else if (extraBytes > 0) {
            data = data.substring(extraBytes * 2);
            length -= extraBytes * 2;
            extraBytes = 0;
        }
        for (int pos=0; pos <= length - 1; pos++) {
            String digit = data.substring(pos, pos + 1);
            // Even positions write the high nibble of a fresh byte, and odd positions OR in the
            // low nibble. The last digit always sits at an even position, so the low nibble of the
            // last byte stays free for the sign.
            int now = pos / 2 - extraBytes;
            if (pos % 2 == 0) bytes[now] = (byte)(Byte.valueOf(digit).byteValue() << 4);
            else bytes[now] |= Byte.valueOf(digit).byteValue() & 0x0F;
        }
        if (isNegative)
            bytes[byteCount - 1] |= (byte)(MinusSign & 0xFF);
        else
            bytes[byteCount - 1] |= (byte)(PlusSign & 0xFF);
        return bytes;
    }
    
    public byte[] toByteArray() {
        return this.toBytes();
    }
    
    public int length() {
        // Sizes follow the runtime type of the current value, not the annotations. A String counts
        // its characters, and a BigDecimal or BigInteger counts the characters of toString, so
        // -12.50 counts 6. The buffer of a group made from a value counts its bytes. Arrays and
        // any other type raise CONVERSION.
        int ret = 0;
        Field[] thisFields = this.getClass().getDeclaredFields();
        for (int i = 0 ; i < thisFields.length ; i++) {
            Field workingField = thisFields[i];
            workingField.setAccessible(true);
            if (workingField.isSynthetic() || (workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                Object workingValue = workingField.get(this);
                // Null members add nothing. If RaiseCondition returns after an unknown type,
                // counting goes on with the next member.
                if (workingValue != null) {
                    if (workingValue instanceof Group) ret += ((Group)workingValue).length();
                    else if (workingValue instanceof Integer) ret += 4;
                    else if (workingValue instanceof Byte) ret += 1;
                    else if (workingValue instanceof Short) ret += 2;
                    else if (workingValue instanceof Long) ret += 8;
                    else if (workingValue instanceof String) ret += ((String)workingValue).length();
                    else if (workingValue instanceof Float) ret += 4;
                    else if (workingValue instanceof Double) ret += 8;
                    else if (workingValue instanceof BigDecimal) ret += ((BigDecimal)workingValue).toString().length();
                    else if (workingValue instanceof BigInteger) ret += ((BigInteger)workingValue).toString().length();
                    else if (workingValue instanceof FixedBin) ret += ((FixedBin)workingValue).size();
                    else if (workingValue instanceof Picture) ret += ((Picture)workingValue).size();
                    else if (workingValue instanceof Complex) ret += 16;
                    else if (workingValue instanceof Boolean) ret += 1;
                    else if (workingValue instanceof ByteBuilder) ret += ((ByteBuilder)workingValue).length();
                    else if (workingValue instanceof BitN) {
                        int sz = ((BitN)workingValue).size();
                        // BitN sizes round up to whole bytes: 10 bits count 2, 16 bits count 2 and
                        // 1 bit counts 1.
                        ret += (sz / 8) + ((sz % 8 == 0) ? 0 : 1);
                    }
                    else Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.ASSERT, (Condition)null, "unknown type");
                }
            }
            catch(IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
            catch(IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
        }
        return ret;
    }
    
    public int getSize() {
        return length();
    }
    
    public void fromBytes(byte[] bytes) {
        // A null array leaves every member unchanged.
        if (bytes != null) {
            ByteBuilder buffer = new ByteBuilder(bytes);
            fromBytes(buffer);
        }
    }
    
    public void fromBytes(ByteBuilder buffer) {
        // Members are read from the one buffer in getDeclaredFields order, and nested groups share
        // it as they recurse, so bytes are consumed in the member order toBytes writes.
        // JAVATYPES.typeof of the member's current value chooses the reader, so each member must
        // already hold a value of the right type. Null members are skipped and consume nothing.
        Field[] thisFields = this.getClass().getDeclaredFields();
        for (int i = 0 ; i < thisFields.length ; i++) {
            Field workingField = thisFields[i];
            workingField.setAccessible(true);
            if (workingField.isSynthetic() || (workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                boolean varying = false;
                int len = 0;
                String pic = null;
                // CHAR or BIT gives the length passed to the string, bit, byte and group readers.
                // VARY picks a varying empty string when data runs out, and PIC supplies the
                // picture pattern. DECIMAL is not read here.
                for (Annotation anno : workingField.getAnnotations()) {
                    if (anno instanceof CHAR) {
                        len = ((CHAR)anno).value();
                    }
                    else if (anno instanceof BIT) {
                        len = ((BIT)anno).value();
                    }
                    else if (anno instanceof VARY) {
                        varying = true;
                    }
                    else if (anno instanceof PIC) {
                        pic = ((PIC)anno).value();
                    }
                }
                Object workingValue = workingField.get(this);
                if (workingValue != null) {
                    if (workingValue instanceof Group) ((Group)workingValue).fromBytes(buffer);
                    else switch(JAVATYPES.typeof(workingValue)) {
                        // Whenever hasNext is false, the member is reset to an empty value of its
                        // type, such as 0, 0.0, Boolean.FALSE, a zero-filled byte array of the old
                        // length or a BitN of the old length. An ARRAY member is left as it was.
                        case AREA: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextArea());
                            else workingField.set(this, null);
                            break;
                        case ARRAY:
                            if (buffer.hasNext()) workingField.set(this, buffer.nextArray());
                            break;
                        case BIGDECIMAL: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextBigDecimal());
                            else workingField.set(this, BigDecimal.valueOf(0));
                            break;
                        case BIGINTEGER: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextBigInteger());
                            else workingField.set(this, BigInteger.valueOf(0));
                            break;
                        case BITSET: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextBitN(len));
                            else workingField.set(this, new BitN(((BitN)workingValue).length()));
                            break;
                        case BOOLEAN: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextBoolean());
                            else workingField.set(this, Boolean.FALSE);
                            break;
                        case BYTE: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextByte());
                            else workingField.set(this, (byte)0);
                            break;
                        case BYTES: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextBytes(len));
                            else workingField.set(this, new byte[((byte[])workingValue).length]);
                            break;
                        case COMPLEX: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextComplex());
                            else workingField.set(this, Complex.valueOf(0.0, 0.0));
                            break;
                        case DOUBLE: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextDouble());
                            else workingField.set(this, 0.0);
                            break;
                        case ENUM: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextOrdinal());
                            else workingField.set(this, 0);
                            break;
                        case FIXEDBIN: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextFixedBin());
                            else workingField.set(this, FixedBin.valueOf(0));
                            break;
                        case FLOAT: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextFloat());
                            else workingField.set(this, 0.0f);
                            break;
                        case GROUP:
                            if (buffer.hasNext()) workingField.set(this, buffer.nextGroup(len));
                            else workingField.set(this, "");
                            break;
                        case INTEGER: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextInteger());
                            else workingField.set(this, 0);
                            break;
                        case LONG: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextLong());
                            else workingField.set(this, 0L);
                            break;
                        case OFFSET: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextOffset());
                            else workingField.set(this, Offset.NULL);
                            break;
                        case OTHER: 
                            // Types that JAVATYPES classifies as OTHER raise CONVERSION, and the
                            // member keeps its value if RaiseCondition returns.
                            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.ASSERT, (Condition)null, "unknown type");
                            break;
                        case PICTURE: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextPicture(pic));
                            else workingField.set(this, new Picture(pic, Integer.valueOf(0)));
                            break;
                        case POINTER:
                            if (buffer.hasNext()) workingField.set(this, buffer.nextPointer());
                            else workingField.set(this, new Pointer<>());
                            break;
                        case SHORT: 
                            if (buffer.hasNext()) workingField.set(this, buffer.nextShort());
                            else workingField.set(this, (short)0);
                            break;
                        case STRING:
                            // STRING and STRINGFIXED behave alike: data is read with the CHAR
                            // length. An exhausted buffer gives an empty string, made varying or
                            // fixed at that length according to VARY.
                            if (buffer.hasNext()) workingField.set(this, buffer.nextString(len));
                            else if(varying) workingField.set(this, EPLI.toVarChar("", len));
                            else workingField.set(this, EPLI.toFixedChar("", len));
                            break;
                        case STRINGFIXED:
                            if (buffer.hasNext()) workingField.set(this, buffer.nextString(len));
                            else if (varying) workingField.set(this, EPLI.toVarChar("", len));
                            else workingField.set(this, EPLI.toFixedChar("", len));
                            break;
                        
                    }
                }
            }
            catch(IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
            catch(IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
        }
    }
    
    /**
     * Assigns this Group object the specified Group parameter without altering the
     * object reference much like ByValue.
     * @param from
     * @return Group
     */
    public Group assignByField(Group from) {
        // Values are copied by position, so field i of from goes to field i of this whatever the
        // names are. A mismatch in field count raises PARMGRPMAP before copying starts. A null on
        // either side is copied as it is.
        Field[] fromFields = from.getClass().getDeclaredFields();
        Field[] toFields = this.getClass().getDeclaredFields();
        if (fromFields.length != toFields.length) Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        for (int i = 0 ; i < fromFields.length ; i++) {
            Field workingFrom = fromFields[i];
            Field workingTo = toFields[i];
            workingFrom.setAccessible(true);
            workingTo.setAccessible(true);
            if (workingFrom.isSynthetic() || (workingFrom.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            if (workingTo.isSynthetic() || (workingTo.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                Object fromValue = workingFrom.get(from);
                Object toValue = workingTo.get(this);
                // A nested group is copied into the existing target through EPLI.ByValue, and the
                // field is not reassigned, so it still refers to the same target instance. An
                // Array member gets a new Array built from the source. A plain Java array is
                // filled in place up to the shorter length: the extra target elements keep their
                // values, and the copied elements are the source's references.
                if ((fromValue instanceof Group) && (toValue instanceof Group))
                    EPLI.ByValue(toValue, fromValue);
                else if ((fromValue instanceof Array) && (toValue instanceof Array)) {
                    Array<?> newArray = new Array<>((Array)fromValue);
                    workingTo.set(this, newArray);
                }
                else if ((fromValue instanceof Object[]) && (toValue instanceof Object[])) {
                    int upto = Math.min(((Object[])fromValue).length, ((Object[])toValue).length);
                    for (int j = 0 ; j < upto ; j++) ((Object[])toValue)[j] = ((Object[])fromValue)[j];
                }
                else if (fromValue == null || toValue == null || fromValue.getClass() == toValue.getClass()) {
                    workingTo.set(this, fromValue);
                }
                else {
                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                }
            }
            catch (IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
            }
            catch (IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
            }
        }
        return this;
    }
    
    public Group assign(Object fromObj) {
        ByteBuilder buffer;
        // A Condition raised while building or reading the buffer and not handled by an ON unit
        // reaches the caller. Fields read before it keep their new values.
        buffer = new ByteBuilder(fromObj);
        this.fromBytes(buffer);
        return this;
    }
    
    /**
     * Fields are still paired by position. Names are compared only for pairs that are neither
     * groups nor arrays. A null on either side is copied as it is.
     */
    public Group assignByName(Group from) {
        Field[] fromFields = from.getClass().getDeclaredFields();
        Field[] toFields = this.getClass().getDeclaredFields();
        if (fromFields.length != toFields.length) Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        for (int i = 0 ; i < fromFields.length ; i++) {
            Field workingFrom = fromFields[i];
            Field workingTo = toFields[i];
            workingFrom.setAccessible(true);
            workingTo.setAccessible(true);
            if (workingFrom.isSynthetic() || (workingFrom.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            if (workingTo.isSynthetic() || (workingTo.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                Object fromValue = workingFrom.get(from);
                Object toValue = workingTo.get(this);
                if ((fromValue instanceof Group) && (toValue instanceof Group))
                    EPLI.ByValue(toValue, fromValue);
                else if ((fromValue instanceof Array) && (toValue instanceof Array)) {
                    Array<?> newArray = new Array<>((Array)fromValue);
                    workingTo.set(this, newArray);
                }
                else if ((fromValue instanceof Object[]) && (toValue instanceof Object[])) {
                    int upto = Math.min(((Object[])fromValue).length, ((Object[])toValue).length);
                    for (int j = 0 ; j < upto ; j++) ((Object[])toValue)[j] = ((Object[])fromValue)[j];
                }
                else {  // if the names are the same
                    // The else below pairs with this name test. A same-class or null pair is
                    // copied whether or not the names match, so the name decides only the
                    // type-mismatch case. Equal names convert the value to the target's type;
                    // different names raise PARMGRPMAP.
                    if (workingFrom.getName().equals(workingTo.getName())) 
                        if (fromValue == null || toValue == null || fromValue.getClass() == toValue.getClass() )
                            workingTo.set(this, fromValue);
                        else {
                            int len = 0;
                            String pic = null;
                            // Only the target's annotations are read: CHAR or BIT gives the
                            // conversion length, and PIC gives the picture pattern.
                            for (Annotation anno : workingTo.getAnnotations()) {
                                if (anno instanceof CHAR) {
                                    len = ((CHAR)anno).value();
                                }
                                else if (anno instanceof BIT) {
                                    len = ((BIT)anno).value();
                                }
                                else if (anno instanceof VARY) {
                                }
                                else if (anno instanceof PIC) {
                                    pic = ((PIC)anno).value();
                                }
                            }
                            // The conversion is chosen by EPLITYPES.typeof of the target's current
                            // value, so the target type decides, with len and pic from its
                            // annotations. A source Integer reaching a CHAR member becomes a fixed
                            // string of that length built from its string form. Categories with no
                            // case here raise PARMGRPMAP.
                            switch(EPLITYPES.typeof(toValue)) {
                                case BIT1:                                  workingTo.set(this, EPLIConversion.toBoolean(fromValue));                         break;
                                case BITVAR:                                workingTo.set(this, EPLIConversion.toBitN(fromValue, len));                       break;
                                case BITn:                                  workingTo.set(this, EPLIConversion.toBitN(fromValue, len));                       break;
                                case BUFFER:                                workingTo.set(this, EPLIConversion.toBytes(fromValue));                           break;
                                case CHAR:                                  workingTo.set(this, EPLIConversion.toFixedChar(EPLIConversion.toString(fromValue), len));  break;
                                case CHARVAR:                               workingTo.set(this, EPLIConversion.toVarChar(EPLIConversion.toString(fromValue), len));    break;
                                case COMPLEX:                               workingTo.set(this, EPLIConversion.toComplex(fromValue));                         break;
                                case FIXEDBIN07:                            workingTo.set(this, EPLIConversion.toByte(fromValue));                            break;
                                case FIXEDBIN15:                            workingTo.set(this, EPLIConversion.toShort(fromValue));                           break;
                                case FIXEDBIN31:                            workingTo.set(this, EPLIConversion.toInteger(fromValue));                         break;
                                case FIXEDBIN63:                            workingTo.set(this, EPLIConversion.toLong(fromValue));                            break;
                                case FIXEDBINn:                             workingTo.set(this, EPLIConversion.toBigInteger(fromValue));                      break;
                                case FIXEDBINpq:                            workingTo.set(this, EPLIConversion.toFixedBin(fromValue));                        break;
                                case FIXEDDEC:                              workingTo.set(this, EPLIConversion.toBigDecimal(fromValue));                      break;
                                case FLOATBIN32:                            workingTo.set(this, EPLIConversion.toFloat(fromValue));                           break;
                                case FLOATBIN64:                            workingTo.set(this, EPLIConversion.toDouble(fromValue));                          break;
                                case FLOATDEC:                              workingTo.set(this, EPLIConversion.toBigDecimal(fromValue));                      break;
                                case PICTURE:                               workingTo.set(this, EPLIConversion.toPicture(fromValue, pic));                    break;
                                default:                                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                                                                                                                                                                          break;
                            }
                        }
                    else if (fromValue == null || toValue == null || fromValue.getClass() == toValue.getClass()) {
                        workingTo.set(this, fromValue);
                    }
                    else {
                        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                    }
                }
            }
            catch (IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
            }
            catch (IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
            }
        }
        return this;
    }
    
    public Group init(Object value) {
        // Every non-null member, including the members of nested groups, is converted from the one
        // value to the type of its current value; null members are skipped. A string value is
        // consumed from the left across CHAR members and pictures. A nested group receives the
        // value as it stands, and what that group consumes is not passed back, since value is only
        // a local parameter.
        Field[] thisFields = this.getClass().getDeclaredFields();
        for (int i = 0 ; i < thisFields.length ; i++) {
            Field workingField = thisFields[i];
            workingField.setAccessible(true);
            if (workingField.isSynthetic() || (workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC) continue;
            try {
                int len = 0;
                String pic = null;
                boolean varying = false;
                for (Annotation anno : workingField.getAnnotations()) {
                    if (anno instanceof CHAR) {
                        len = ((CHAR)anno).value();
                    }
                    else if (anno instanceof BIT) {
                        len = ((BIT)anno).value();
                    }
                    else if (anno instanceof VARY) {
                        varying = true;
                    }
                    else if (anno instanceof PIC) {
                        pic = ((PIC)anno).value();
                    }
                }
                Object workingValue = workingField.get(this);
                if (workingValue != null) {
                    if (workingValue instanceof Group) ((Group)workingValue).init(value);
                    else if (workingValue instanceof Integer) workingField.set(this, EPLIConversion.toInteger(value));
                    else if (workingValue instanceof Short) workingField.set(this, EPLIConversion.toShort(value));
                    else if (workingValue instanceof Long)workingField.set(this, EPLIConversion.toLong(value));
                    else if (workingValue instanceof Byte) workingField.set(this, EPLIConversion.toByte(value));
                    else if (workingValue instanceof Float) workingField.set(this, EPLIConversion.toFloat(value));
                    else if (workingValue instanceof Double) workingField.set(this, EPLIConversion.toDouble(value));
                    else if (workingValue instanceof Complex) workingField.set(this, EPLIConversion.toComplex(value));
                    else if (workingValue instanceof BigDecimal) workingField.set(this, EPLIConversion.toBigDecimal(value));
                    else if (workingValue instanceof BigInteger) workingField.set(this, EPLIConversion.toBigInteger(value));
                    else if (workingValue instanceof BitN) workingField.set(this, EPLIConversion.toBitN(value, len));
                    else if (workingValue instanceof Boolean) workingField.set(this, EPLIConversion.toBoolean(value));
                    else if (workingValue instanceof String) {
                        // String members need a CHAR length. With CHAR(3) then CHAR(2) members and
                        // "ABCDEFG", the first gets EPLI.toFixedChar("ABCDEFG", 3) and value
                        // becomes "DEFG". The second gets the fixed form of "DEFG" at length 2,
                        // leaving "FG". A non-string value is converted whole and not consumed.
                        if (len > 0) {
                            if (value instanceof String) {
                                if (varying) {
                                    workingField.set(this, EPLI.toVarChar((String)value, len));
                                }
                                else {
                                    workingField.set(this, EPLI.toFixedChar((String)value, len));
                                }
                                if (len < ((String)value).length()) value = ((String)value).substring(len);
                                else value = "";
                            }
                            else workingField.set(this, EPLIConversion.toString(value));
                        }
                        else Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.ASSERT, (Condition)null, "unknown type");
                    }
                    else if (workingValue instanceof FixedBin) workingField.set(this, EPLIConversion.toFixedBin(value));
                    else if (workingValue instanceof Picture) {
                        // A string value is parsed by the picture, and charsConsumed gives how
                        // many characters it used, so the rest passes to the next member as for
                        // CHAR strings.
                        if (value instanceof String) {
                            Picture aPic = new Picture(pic, (String)value, Boolean.FALSE);
                            workingField.set(this, aPic);
                            len = aPic.charsConsumed();
                            if (len < ((String)value).length()) value = ((String)value).substring(len);
                            else value = "";
                        }
                        else {
                            Picture aPic = new Picture(pic, value);
                            workingField.set(this, aPic);
                        }
                    }
                    else if (workingValue instanceof Array) {
                        Array workingArray = (Array)workingValue;
                    }
                    else Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.ASSERT, (Condition)null, "unknown type");
                }
            }
            catch(IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
            catch(IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.GRPMISMATCH, (Condition)null, e.toString());      
            }
        }
        return this;
    }

    /**
     * Self-test that prints PASS or FAIL lines. Grp1 and Grp3 are local classes with members of
     * matching types in matching positions under different names, as the positional pairing of
     * compareTo needs.
     */
    public static void main(String[] args) {
        System.out.println("Elastic PL/I Group (structure) unit tests");
        class Grp1 extends Group {
            Integer g1f1 = (Integer)1;
            String g1f2 = "2";
            Grp2 grp2 = new Grp2();
            Integer[] g1f3 = new Integer[] {5, 6, 7};
            class Grp2 extends Group {
                Double g2f1 = 3.0;
                String g2f2 = "4";
            }
        }
        Grp1 grp1 = new Grp1();
        class Grp3 extends Group {
            Integer g3f1 = 5;
            String g3f2 = "6";
            Grp4 grp4 = new Grp4();
            Integer[] g3f3 = new Integer[] {9, 10, 11};
            class Grp4 extends Group {
                Double g4f1 = 7.0;
                String g4f2 = "8";
            }
        }
        Grp3 grp3 = new Grp3();
        // The checks expect ByValue to copy grp3's values, including the nested group and the
        // array, into grp1. They also expect later changes to grp1 not to show in grp3.
        EPLI.ByValue(grp1, grp3);
        if (grp1.g1f1 == 5 && grp1.g1f2.equals("6") && grp1.grp2.g2f1 == 7.0 && grp1.grp2.g2f2.equals("8") && grp1.g1f3[0] == 9 && grp1.g1f3[1] == 10 && grp1.g1f3[2] == 11)
            System.out.println("  PASS: group ByValue");
        else System.out.println("  FAIL: group ByValue");
        grp1.g1f1 += 1;
        grp1.g1f2 += "b";
        grp1.grp2.g2f1 += 1.0;
        grp1.grp2.g2f2 += "b";
        grp1.g1f3[0] += 1;
        grp1.g1f3[1] += 1;
        grp1.g1f3[2] += 1;
        if (grp1.g1f1 == 6 && grp1.g1f2.equals("6b") && grp1.grp2.g2f1 == 8.0 && grp1.grp2.g2f2.equals("8b") && grp1.g1f3[0] == 10 && grp1.g1f3[1] == 11 && grp1.g1f3[2] == 12 && grp3.g3f1 == 5 && grp3.g3f2.equals("6") && grp3.grp4.g4f1 == 7.0 && grp3.grp4.g4f2.equals("8") && grp3.g3f3[0] == 9 && grp3.g3f3[1] == 10 && grp3.g3f3[2] == 11)
            System.out.println("  PASS: group independence");
        else System.out.println("  FAIL: group independence");
        if (!grp1.equals(grp3))
            System.out.println("  PASS: group independence");
        else System.out.println("  FAIL: group independence");
        // The expected negative result assumes the first pair compared is g1f1 = 6 against g3f1 =
        // 5, giving 5.compareTo(6).
        if (grp1.compareTo(grp3) < 0)
            System.out.println("  PASS: group independence");
        else System.out.println("  FAIL: group independence");
        grp1 = new Grp1();
        grp3 = new Grp3();
        // The checks expect grp3 to show grp1's values after this call. Once the finally block has
        // called ByAddress the other way, even if a check throws, grp1 is expected to show the
        // changes made through grp3.
        EPLI.ByAddress(grp3, grp1);
        try { 
            if (grp1.g1f1 == 1 && grp1.g1f2.equals("2") && grp1.grp2.g2f1 == 3.0 && grp1.grp2.g2f2.equals("4") && grp1.g1f3[0] == 5 && grp1.g1f3[1] == 6 && grp1.g1f3[2] == 7 && grp3.g3f1 == 1 && grp3.g3f2.equals("2") && grp3.grp4.g4f1 == 3.0 && grp3.grp4.g4f2.equals("4") && grp3.g3f3[0] == 5 && grp3.g3f3[1] == 6 && grp3.g3f3[2] == 7)
                System.out.println("  PASS: group ByAddress");
            else System.out.println("  FAIL: group ByAddress");
            grp3.g3f1 += 1;
            grp3.g3f2 += "c";
            grp3.grp4.g4f1 += 1.0;
            grp3.grp4.g4f2 += "c";
            grp3.g3f3[0] += 1;
            grp3.g3f3[1] += 1;
            grp3.g3f3[2] += 1;
        } finally {
            EPLI.ByAddress(grp1, grp3);
        }
        if (grp1.g1f1 == 2 && grp1.g1f2.equals("2c") && grp1.grp2.g2f1 == 4.0 && grp1.grp2.g2f2.equals("4c") && grp1.g1f3[0] == 6 && grp1.g1f3[1] == 7 && grp1.g1f3[2] == 8 && grp3.g3f1 == 2 && grp3.g3f2.equals("2c") && grp3.grp4.g4f1 == 4.0 && grp3.grp4.g4f2.equals("4c") && grp3.g3f3[0] == 6 && grp3.g3f3[1] == 7 && grp3.g3f3[2] == 8)
            System.out.println("  PASS: group dependence");
        else System.out.println("  FAIL: group dependence");
        // Both groups are expected to hold the same values now, so equals and compareTo must
        // report equality.
        if (grp1.equals(grp3))
            System.out.println("  PASS: group dependence");
        else System.out.println("  FAIL: group dependence");
        if (grp1.compareTo(grp3) == 0)
            System.out.println("  PASS: group dependence");
        else System.out.println("  FAIL: group dependence");
    }
}
