package com.welbenex.ecs.exec;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.welbenex.ecs.api.DatatypeGenerator;

/**
 * Job 1: data items declared over one record, moved, compared, computed and shown, as a
 * generated program uses them.
 *
 * <pre>
 * 01 REC.
 *    05 QTY   PIC 9(3).                              *> bytes 0-2
 *    05 PRICE PIC S9(3)V99 COMP-3.                   *> bytes 3-5
 *    05 TOTAL PIC S9(5)V99 SIGN TRAILING SEPARATE.   *> bytes 6-13
 *    05 NAME  PIC X(6).                              *> bytes 14-19
 * </pre>
 */
class DataItemsTest {

    @Test
    void recordItemsMoveComputeCompareAndShow() {
        byte[] rec = new byte[20];
        Arrays.fill(rec, (byte) ' ');
        Numeric qty = (Numeric) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_ZONED, rec, 0, 3, 0, 0);
        Numeric price = (Numeric) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_PACKED_DECIMAL
                | DatatypeGenerator.TYPE_VARIANT_3 | DatatypeGenerator.TYPE_SIGN_TRAIL, rec, 3, 3, 2, 0);
        Numeric total = (Numeric) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_ZONED
                | DatatypeGenerator.TYPE_SIGN_TRAIL_SEP, rec, 6, 8, 2, 0);
        Variable name = (Variable) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_TEXT, rec, 14, 6, 0, 0);

        qty.move(12);
        price.move("3.455");                        // MOVE drops the third decimal
        name.move("WIDGET-XL");                     // cut to PIC X(6)
        total.mulRounded(qty, price);               // MULTIPLY ... GIVING TOTAL ROUNDED
        total.sub(new Numeric(100));                // SUBTRACT 100 FROM TOTAL

        assertEquals("012", new String(rec, 0, 3, StandardCharsets.ISO_8859_1));
        assertEquals("00345C", hex(rec, 3, 3));
        assertEquals("0005860-WIDGET", new String(rec, 6, 14, StandardCharsets.ISO_8859_1));
        assertEquals(new BigDecimal("-58.60"), total.toBigDecimal());
        assertEquals("WIDGET", name.toText());

        qty.add(new Numeric(990));                  // ADD 990 TO QTY ON SIZE ERROR
        assertTrue(qty.isSizeError());
        assertEquals(12, qty.toInt());              // the item keeps its value
        assertTrue(total.compare(new Numeric("-58.6")) == 0);
        assertTrue(name.compare(new Variable("WIDGET  ")) == 0);
        assertTrue(price.compare(qty) < 0);
        assertFalse(qty.isSizeError());             // the condition is read once
    }

    @Test
    void unstringSplitsAtDelimitersAndReportsDataLeftOver() {
        Variable src = new Variable("X(9)", "AB,,CDE,F");
        Variable x = new Variable("X(3)", null);
        Variable y = new Variable("X(3)", null);
        Display ptr = new Display("9(2)", "1");
        Display tally = new Display("9(2)", "0");
        // UNSTRING SRC DELIMITED BY ALL "," INTO X Y WITH POINTER PTR TALLYING IN TALLY
        boolean overflow = Unstring.unstring(src, ptr, tally).delimitedAll(",").into(x).into(y).end();
        assertEquals("AB ", x.toText());
        assertEquals("CDE", y.toText());
        assertEquals(9, ptr.toInt());
        assertEquals(2, tally.toInt());
        assertTrue(overflow);                       // "F" was not moved anywhere
    }

    @Test
    void unstringWithPointerZeroIsAnOverflow() {
        Variable src = new Variable("X(9)", "AB,,CDE,F");
        Variable x = new Variable("X(3)", "XYZ");
        Display ptr = new Display("9(2)", "0");
        // UNSTRING SRC DELIMITED BY "," INTO X WITH POINTER PTR: a pointer below 1 moves nothing
        assertTrue(Unstring.unstring(src, ptr, null).delimited(",").into(x).end());
        assertEquals("XYZ", x.toText());
    }

    @Test
    void pointersAddressItemsAndAllocatedStorage() {
        Memory ws = new Memory(20, new String[] { "WS" });
        Variable item = new Variable();
        item.declare(ws, 5, 4, "ITEM", null, "ABCD", null, null, null, 0);
        DataPointer p = new DataPointer(item);                 // SET P TO ADDRESS OF ITEM
        assertTrue(p.getPointerMemory() == ws);
        assertEquals(5, p.getPointerAddress());
        assertEquals("ABCD", new String(p.getBytes(), StandardCharsets.ISO_8859_1));
        DataPointer q = new DataPointer(new byte[DataPointer.SIZE_POINTER]);
        q.setPointerToPointer(p);                              // SET Q TO P
        assertTrue(q.equalsPointer(p));
        q.setPointerToBytes("HELLO".getBytes(StandardCharsets.ISO_8859_1));   // storage of its own
        assertEquals("HELLO", new String(q.getBytes(), StandardCharsets.ISO_8859_1));
        assertFalse(q.equalsPointer(p));
        q.setPointerToBytes(new byte[0]);                      // FREE
        assertEquals(0, q.compare(DataPointer.NULL));
    }

    @Test
    void displayFormatSetToAnotherLetterShowsAsWhenUnset() {
        RuntimeEnvironment.setGlobalParameter("display.0", "X");    // neither Internal nor External
        assertEquals("015", new DisplayH("9(2)V9", "1.5").toDisplayString());
        assertEquals("015", new DisplayMVS("9(2)V9", "1.5").toDisplayString());   // external, not EBCDIC
    }

    @Test
    void debuggerComparesANumericItemWithAnAlphanumericItem() {
        Display qty = new Display("999", "12");
        Variable name = new Variable("ABC");
        CobolBase program = new CobolBase() {
            @Override
            public Object _debug_getCobolHoverVariable(String item, String qualifier) {
                return item.equals("QTY") ? qty : name;
            }
        };
        assertTrue(program._debug_compare("QTY", "NAME") < 0);    // "012" before "ABC"
    }

    private static String hex(byte[] b, int off, int len) {
        StringBuilder sb = new StringBuilder();
        for (int i = off; i < off + len; i++) sb.append(String.format("%02X", b[i] & 0xff));
        return sb.toString();
    }
}
