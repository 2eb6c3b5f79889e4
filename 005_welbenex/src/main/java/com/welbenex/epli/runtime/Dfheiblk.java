/*
 * Holds one block of public, mutable fields in a Group subclass. Each field is typed by a CHAR
 * width or DECIMAL precision annotation, or is a Short or Integer. Every field starts blank, NUL
 * or zero, except the two that read the clock. The private NOTSET constants supply some of these
 * starting values, and other fields repeat the same literals inline.
 */
package com.welbenex.epli.runtime;

import com.welbenex.ecs.exec.Intrinsic;

import java.math.BigDecimal;

public class Dfheiblk extends Group {
    @CHAR(1)
    private final static String NOTSET_B = "\0";
    @CHAR(1)
    private final static String NOTSET_C1 = " ";
    @CHAR(2)
    private final static String NOTSET_C2 = "  ";
    @CHAR(4)
    private final static String NOTSET_C4 = "    ";
    @CHAR(6)
    private final static String NOTSET_C6 = "      ";
    @CHAR(8)
    private final static String NOTSET_C8 = "        ";
    private final static Short NOTSET_S = 0;
    private final static Integer NOTSET_I = 0;
    private final static BigDecimal NOTSET_BD = BigDecimal.ZERO;

    /**
     * eibtime and eibdate are set from Intrinsic's current julian time and date when each instance
     * is built, so they record its creation moment until a caller overwrites them.
     */
    @DECIMAL(precision=7, scale=0)
    public BigDecimal eibtime = new BigDecimal(Intrinsic.sr_current_julian_time());
    @DECIMAL(precision=7, scale=0)
    public BigDecimal eibdate = new BigDecimal(Intrinsic.sr_current_julian_date());
    @CHAR(4)
    public String eibtrnid = "    ";
    @DECIMAL(precision=7, scale=0)
    public BigDecimal eibtaskn = NOTSET_BD;
    @CHAR(4)
    public String eibtrmid = "    ";
    public Short eibrsvd1 = NOTSET_S;
    public Short eibcposn = NOTSET_S;
    public Short eibcalen = NOTSET_S;
    @CHAR(1)
    public String eibaid = " ";
    @CHAR(2)
    public String eibfn = "  ";
    @CHAR(6)
    public String eibrcode = "      ";
    @CHAR(8)
    public String eibds = "        ";
    @CHAR(8)
    public String eibreqid = "        ";
    @CHAR(8)
    public String eibrsrce = "        ";
    /**
     * From here the one-character fields start as NUL rather than as the space used by the CHAR
     * fields above, so a check for "not set" must match the field's own initial value.
     */
    @CHAR(1)
    public String eibsync = "\0";
    @CHAR(1)
    public String eibfree = "\0";
    @CHAR(1)
    public String eibrecv = "\0";
    @CHAR(1)
    public String eibfil01 = "\0";
    @CHAR(1)
    public String eibatt = "\0";   
    @CHAR(1)
    public String eibeoc = "\0";
    @CHAR(1)
    public String eibfmh = "\0";
    @CHAR(1)
    public String eibcompl = "\0";
    @CHAR(1)
    public String eibsig = "\0";
    @CHAR(1)
    public String eibconf = "\0";
    @CHAR(1)
    public String eiberr = "\0";
    @CHAR(4)
    public String eiberrcd = "    ";
    @CHAR(1)
    public String eibsynrb = "\0";
    @CHAR(1)
    public String eibnodat = "\0";
    public Integer eibresp = NOTSET_I;
    public Integer eibresp2 = NOTSET_I;
    @CHAR(1)
    public String eibrldbk = "\0";
    @CHAR(4)
    public String eibsend = "    ";
    @CHAR(4)
    public String eiberrmsg = "    ";

    // DIB
    @CHAR(2)
    public String dibver = NOTSET_C2;
    /**
     * The fields in this group start from the shared NOTSET constants, which are blanks of the
     * declared width or zero for dibkfbl.
     */
    @CHAR(2)
    public String dibstat = NOTSET_C2;
    @CHAR(8)
    public String dibsegm = NOTSET_C8;
    @CHAR(2)
    public String dibseglv = NOTSET_C2;
    public Short dibkfbl = NOTSET_S;
    @CHAR(8)
    public String dibdbdnm = NOTSET_C8;
    @CHAR(8)
    public String dibdborg = NOTSET_C8;

}
