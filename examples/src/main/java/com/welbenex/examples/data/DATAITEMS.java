package com.welbenex.examples.data;

import com.welbenex.ecs.api.DatatypeGenerator;
import com.welbenex.ecs.exec.*;

/*
 * Example: data items used the way a generated program uses them, over one record.
 *
 *     WORKING-STORAGE SECTION.
 *     01 ORDER-REC.
 *        05 QTY      PIC 9(3).
 *        05 PRICE    PIC S9(3)V99 COMP-3.
 *        05 TOTAL    PIC S9(5)V99 SIGN TRAILING SEPARATE.
 *        05 ITEM     PIC X(8).
 *     01 DISCOUNT    PIC V99 VALUE .15.
 *     PROCEDURE DIVISION.
 *         MOVE 12 TO QTY. MOVE 3.455 TO PRICE. MOVE "WIDGET" TO ITEM.
 *         MULTIPLY QTY BY PRICE GIVING TOTAL ROUNDED.
 *         COMPUTE TOTAL ROUNDED = TOTAL - TOTAL * DISCOUNT.
 *         ADD 990 TO QTY ON SIZE ERROR DISPLAY "QTY TOO LARGE".
 *         IF TOTAL > 30 DISPLAY "LARGE ORDER".
 *         DISPLAY ITEM QTY " " TOTAL.
 *         DISPLAY ORDER-REC.
 *
 * Run: java -cp <class path> com.welbenex.examples.data.DATAITEMS
 * prints QTY TOO LARGE, LARGE ORDER, WIDGET  012 0003519+ and the record's bytes.
 */
public class DATAITEMS {

    // ============= BEGIN USER GENERATED CODE =============

    byte[] orderRecMemory = new byte[24];
    /**
     * Offsets in the 24-byte record: QTY 0-2, PRICE 3-5 (five packed digits and a sign nibble),
     * TOTAL 6-13 (seven digits and a sign byte), ITEM 14-21.
     */
    Variable ORDER_REC = (Variable) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_GROUP, orderRecMemory, 0, 24, 0, 0);
    Numeric QTY = (Numeric) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_ZONED, orderRecMemory, 0, 3, 0, 0);
    Numeric PRICE = (Numeric) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_PACKED_DECIMAL
            | DatatypeGenerator.TYPE_VARIANT_3 | DatatypeGenerator.TYPE_SIGN_TRAIL, orderRecMemory, 3, 3, 2, 0);
    Numeric TOTAL = (Numeric) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_ZONED
            | DatatypeGenerator.TYPE_SIGN_TRAIL_SEP, orderRecMemory, 6, 8, 2, 0);
    Variable ITEM = (Variable) DatatypeGenerator.create(DatatypeGenerator.TYPE_CLASS_TEXT, orderRecMemory, 14, 8, 0, 0);
    Display DISCOUNT = new Display("V99", ".15");

    public void dataitems() {
        // Every byte of the record starts as a space before the fields are set.
        ORDER_REC.moveSpaces();
        QTY.move(12);
        // V99 keeps two decimals: 3.455 is stored as 3.45.
        PRICE.move("3.455");
        ITEM.move("WIDGET");
        // 12 × 3.45 gives 41.40.
        TOTAL.mulRounded(QTY, PRICE);
        // 41.40 × .15 = 6.21, leaving 35.19, which prints as 0003519+.
        TOTAL.subRounded(TOTAL, new Numeric(TOTAL.toModifyBignum()).mul(DISCOUNT));
        // 12 + 990 = 1002 does not fit 9(3): a size error is raised and QTY still prints 012.
        QTY.add(new Numeric(990));
        if (QTY.isSizeError()) System.out.println("QTY TOO LARGE");
        if (TOTAL.compare(new Numeric(30)) > 0) System.out.println("LARGE ORDER");
        System.out.println(ITEM.toText() + QTY.toText() + " " + TOTAL.toText());
        System.out.println(ORDER_REC.toHexString());
    }

    // ============== END USER GENERATED CODE ==============

    public static void main(String[] args) {
        new DATAITEMS().dataitems();
    }
}
