/*
 * Implements a PL/I STREAM file over Java console and disk streams, opened lazily: printStream(),
 * inputStream(), outputStream() and scanner() reach open with the stored attributes the first time
 * one is needed. Attribute queries look in the OPEN set before the DECLARE set. init adds
 * BUFFERED, SEQUENTIAL and, without UPDATE, INPUT as defaults, and open then tries the PRINT,
 * INPUT, OUTPUT and UPDATE branches in that order. getDSName derives and caches the file name from
 * TITLE or ENV text. getData parses GET DATA name=value lists through one shared Scanner, carrying
 * the last name token between calls, and endData discards the rest of a list.
 */
package com.welbenex.epli.runtime;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.EnumSet;
import java.util.NoSuchElementException;
import java.util.Scanner;
import java.util.regex.Pattern;

// PL/I STREAM file
public class PLIStream implements IPLIFile {

    public final static int         BYTES = 0;
    /**
     * Delimiter for name tokens: runs of blanks, '=', tabs and newlines, so the name token of
     * A.C.D=   17.00000 is A.C.D. A comma is not a delimiter here, which is why getData strips a
     * leading ',' from a name that follows a comma-separated value.
     */
    private static String           NAMEDELIMITERPATTERN = "[ =\t\n]+";
    /**
     * Delimiter for unquoted values. The lookahead accepts a split point only if the text after it
     * holds whole pairs of single quotes, so a blank inside 'a b' is kept. The empty (?=;) branch
     * lets 5; yield 5 and leaves ';' as the next token for the end-of-list test.
     */
    private static String           DATADELIMITERPATTERN = "(?:[ ,=]+|(?=;))(?=(?:[^']*'[^']*')*[^']*$)"; // separators outside single quotes, and before the closing ;

    /**
     * open fills these by mode. PRINT fills printStream. INPUT fills inputStream and, when
     * BUFFERED, also bufferedInputStream over it. OUTPUT and UPDATE fill outputStream, which
     * BUFFERED moves into bufferedOutputStream, leaving outputStream null. printStream() may later
     * wrap either output field.
     */
    private PrintStream             printStream;
    private InputStream             inputStream;
    /**
     * Built once by scanner() over inputStream, not bufferedInputStream, and shared by getData,
     * getNextString and endData. Its delimiter is switched between the name and data patterns as
     * tokens are read, so its state carries from one call to the next.
     */
    private Scanner                 scanner;
    private OutputStream            outputStream;
    private BufferedInputStream     bufferedInputStream;
    private BufferedOutputStream    bufferedOutputStream;
    
    /**
     * Attributes from the DECLARE. openFileAttributes holds the OPEN mode plus what the
     * console-name checks, ENV/TITLE parsing and init defaults add; is() and isIsnt() consult it
     * first.
     */
    private EnumSet<Attr>           declareFileAttributes;
    private EnumSet<Attr>           openFileAttributes;
    /**
     * Starts as <unknown>, is uppercased by the declaring constructors and may be replaced by
     * getDDName when TITLE holds a bare DD name.
     */
    private String                  ddName;
    /**
     * Cache for getDSName; once it holds a non-null value, that value is returned without parsing
     * TITLE or ENV again.
     */
    private String                  dsName;
    private boolean                 opened;     // track if savable attrs have been followed by OPEN or EXPLICIT OPEN
    private String                  attrTitle;
    private String                  attrEnvironment;
    private int                     attrLinesize;
    private int                     attrPagesize;

    // GET DATA scanner holding
    private boolean                 moreGetData;
    /**
     * Name token read ahead but not yet consumed. getData keeps it across calls while moreGetData
     * is true, so the next call with another name tests this token instead of reading a new one;
     * null or empty means a fresh token is read.
     */
    private String                  currentGetDataToken;

    /**
     * Right-justifies an empty string in a field of the given width, so Spaces(3) returns three
     * blanks.
     */
    public static String Spaces(int number) {
        return String.format("%" + number + "s", "");
    }
    
    /**
     * Appends the two-character text %n, not a line separator, so Lines(2) returns %n%n; it
     * becomes two newlines only when used as a format string.
     */
    public static String Lines(int number) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < number; i++)
            sb.append("%n");
        return sb.toString();
    }

    /**
     * Sets every field to its empty state; the two declaring constructors start here through
     * this().
     */
    public PLIStream() {
        super();

        opened = false;
        attrTitle = null;
        attrEnvironment = null;
        attrPagesize = 0;
        attrLinesize = 0;
        declareFileAttributes = null;
        openFileAttributes = null;
        ddName = "<unknown>";
        dsName = null;
        
        printStream = null;
        inputStream = null;
        scanner = null;
        outputStream = null;
        bufferedInputStream = null;
        bufferedOutputStream = null;
        
        // Scanner buffering left behind
        moreGetData = false;
        currentGetDataToken = null;
    }

    // Declare-only programmer defined
    public PLIStream(String ddName, EnumSet<Attr> declareFileAttributes) {
        this();
        
        // Stores the DECLARE set itself, not a copy, and the name uppercased for later lookups and
        // messages.
        this.declareFileAttributes = declareFileAttributes;
        this.ddName = ddName.toUpperCase();

        // The console names are compared against the ddName argument as passed, case-sensitively.
        // A match presets openFileAttributes, so a lazy open through printStream() or
        // inputStream() routes the file to System.out, System.in or System.err; any other name
        // leaves the set null.
        if ("SYSPRINT".equals(ddName) || "SYSOUT".equals(ddName) || "STDOUT".equals(ddName)) { // declare SYSPRINT
            this.openFileAttributes = EnumSet.of(Attr.PRINT, Attr.SYSOUT);
        } else if ("SYSIN".equals(ddName) || "STDIN".equals(ddName)) {  // declare SYSIN
            this.openFileAttributes = EnumSet.of(Attr.INPUT, Attr.SYSIN);
        } else if ("SYSERR".equals(ddName) || "STDERR".equals(ddName)) {
            this.openFileAttributes = EnumSet.of(Attr.PRINT, Attr.SYSERR);
        }
    }
    
    // Declare and open of programmer defined
    public PLIStream(String ddName, EnumSet<Attr> declareFileAttributes, String title, String environment, int lineSize, int pageSize) {
        // Same console-name presets as the declare-only constructor, plus the TITLE, ENV, LINESIZE
        // and PAGESIZE values kept for the later open.
        this();
        
        this.declareFileAttributes = declareFileAttributes;
        this.ddName = ddName.toUpperCase();
        this.attrTitle = title;
        this.attrEnvironment = environment;
        this.attrLinesize = lineSize;
        this.attrPagesize = pageSize;

        if ("SYSPRINT".equals(ddName) || "SYSOUT".equals(ddName) || "STDOUT".equals(ddName)) { // declare SYSPRINT
            this.openFileAttributes = EnumSet.of(Attr.PRINT, Attr.SYSOUT);
        } else if ("SYSIN".equals(ddName) || "STDIN".equals(ddName)) {  // declare SYSIN
            this.openFileAttributes = EnumSet.of(Attr.INPUT, Attr.SYSIN);
        } else if ("SYSERR".equals(ddName) || "STDERR".equals(ddName)) {
            this.openFileAttributes = EnumSet.of(Attr.PRINT, Attr.SYSERR);
        }
               
        // Adds ENV keywords to the preset open set now. open assigns its mode argument to
        // openFileAttributes, so these survive only when open is reached through printStream(),
        // inputStream() or outputStream(), which pass the current set back in.
        setFileAttributes(attrEnvironment);
    }
    
    
    // Compile-time file definition
    public PLIStream(IPLIFile dclFile, String title, String env, int lineSize, int pageSize) {
        // Does not call this(), so unset fields keep Java defaults: opened is false, the streams
        // and dsName are null, and openFileAttributes stays null until open. A null env or title
        // falls back to the declared file's value.
        if (env == null) {
            this.attrEnvironment = dclFile.getEnvironment();
        } else
            this.attrEnvironment = env; 
        if (title == null) {
            this.attrTitle = dclFile.getTitle();
        } else
            this.attrTitle = title; 
        this.ddName = dclFile.getDDName();
        this.declareFileAttributes = dclFile.getDeclareFileAttributes();
        this.attrLinesize = lineSize;
        this.attrPagesize = pageSize;
    }


    /**
     * Splits the text on comma, blank or semicolon and adds every EnvAttrs entry whose name starts
     * a piece, creating the set if needed. For an entry named NAME, the pieces NAME and NAME(Y)
     * add it, while NAME(N) skips it. A null string changes nothing.
     */
    private void setFileAttributes(String env) {
        // ENV() parsing
        if (env != null) {
            for (String anEnv : env.toUpperCase().split("[, ;]")) {
                for (Attr anAttr : EnvAttrs) {
                    if (anEnv.startsWith(anAttr.name())) {
                        if (!anEnv.substring(anAttr.name().length()).equalsIgnoreCase("(N)")) {
                            if (openFileAttributes == null) {
                                openFileAttributes = EnumSet.of(anAttr);
                            } else
                                openFileAttributes.add(anAttr);
                        }
                    }
                }
            }
        }
    }

    
    // use caution with is(attr) calls with someone else provided declare options just in case
    // they provide TRANSIENT|DIRECT|UPDATE|UNBUFFERED ...
    public boolean is(Attr attr) {
        // Union test: true if either set holds attr. Unlike isIsnt, an opposite attribute in the
        // open set does not hide attr when attr is listed in the declare set.
        if (openFileAttributes != null && openFileAttributes.contains(attr)) {
            return true;
        } else if (declareFileAttributes != null && declareFileAttributes.contains(attr)) {
            return true;
        } else
            return false;
    }

    /**
     * This public form never records anything: when neither set mentions attr or opposite it still
     * returns true, treating attr as the default.
     */
    public boolean isIsnt(Attr attr, Attr opposite) {
        return isIsnt(attr, opposite, false);
    }

    /**
     * Precedence is open attr, open opposite, declare attr, declare opposite, then a default of
     * true. Example: open {OUTPUT} with declare {INPUT} makes isIsnt(INPUT, OUTPUT) false at the
     * second test. With setAttr1AsDefault, the default is also added to the open set, so later
     * is(attr) calls see it.
     */
    private boolean isIsnt(Attr attr, Attr opposite, boolean setAttr1AsDefault) {
        if (openFileAttributes != null && openFileAttributes.contains(attr)) {
            return true;
        } else if (openFileAttributes != null && openFileAttributes.contains(opposite)) {
            return false;
        } else if (declareFileAttributes != null && declareFileAttributes.contains(attr)) {
            return true;
        } else if (declareFileAttributes != null && declareFileAttributes.contains(opposite)) {
            return false;
        } else {
            if (setAttr1AsDefault) {
                if (openFileAttributes == null) {
                    openFileAttributes = EnumSet.of(attr);
                } else
                    openFileAttributes.add(attr);
            }
            return true;
        }
    }
    
    @Override
    public boolean isStream() {
        return true;
    }

    @Override
    public String toString() {
        // The EnumSet text follows the name with no blank; for example, ddName IN declared {INPUT}
        // gives PLIStream IN[INPUT] followed by a blank. TITLE and ENVIRONMENT are added only when
        // non-empty.
        String info = "PLIStream " + ddName;
        if (declareFileAttributes != null)
            info += declareFileAttributes + " ";
        if (openFileAttributes != null)
            info += openFileAttributes + " ";
        if (attrTitle != null && !attrTitle.isEmpty()) 
            info += " TITLE[" + attrTitle + "]";
        if (attrEnvironment != null && !attrEnvironment.isEmpty()) 
            info += " ENVIRONMENT[" + attrEnvironment + "]";
        return info;
    }

    @Override
    public PrintStream printStream() {
        // Lazy open with the stored attributes. open sets opened even when no stream could be
        // created, so a failed open is not retried here.
        if (!opened)
            open(openFileAttributes, attrTitle, attrEnvironment, attrLinesize, attrPagesize);
        // An existing printStream wins. Otherwise a PrintStream is wrapped around outputStream, or
        // else bufferedOutputStream, and cached so later calls return the same object.
        if (printStream != null)
            return printStream;
        else if (outputStream != null)
            return (printStream = new PrintStream(outputStream));
        else if (bufferedOutputStream != null)
            return (printStream = new PrintStream(bufferedOutputStream));
        else {
            // Reached when no output side exists, for example for an INPUT file; null is returned
            // if RaiseCondition returns.
            Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTPRINTSTREAM, this, ddName);
            return null;
        }
    }

    @Override
    public InputStream inputStream() {
        // Returns the raw inputStream even when open also built bufferedInputStream; the scanner
        // reads this same raw stream.
        if (!opened)
            open(openFileAttributes, attrTitle, attrEnvironment, attrLinesize, attrPagesize);
        if (inputStream != null)
            return inputStream;
        else {
            Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTINPUTSTREAM, this, ddName);
            return null;
        }
    }

    @Override
    public OutputStream outputStream() {
        if (!opened)
            open(openFileAttributes, attrTitle, attrEnvironment, attrLinesize, attrPagesize);
        // The order of preference is outputStream, bufferedOutputStream, then printStream, so a
        // PRINT file can also be written as bytes.
        if (outputStream != null)
            return outputStream;
        else if (bufferedOutputStream != null)
            return bufferedOutputStream;
        else if (printStream != null)
            return printStream;
        else {
            Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTOUTPUTSTREAM, this, ddName);
            return null;
        } 
    }

    @Override
    public Scanner scanner() {
        // A cached scanner is reused as it is. Otherwise inputStream() runs the lazy open, and the
        // new Scanner starts with the name delimiter that getData expects for its first token.
        if (this.scanner != null) 
            return this.scanner;
        else if (inputStream == null) 
            inputStream();
        if (inputStream != null) {
            this.scanner = new Scanner(inputStream);
            this.scanner.useDelimiter(NAMEDELIMITERPATTERN);
            return this.scanner;
        }        
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTINPUTSTREAM, this, ddName);
        return null;
    }


    // quoted values come back without the enclosing quotes and with doubled quotes collapsed
    public String getNextString(boolean quoted) {
        String value;
        if (quoted) {
            value = this.scanner.findInLine("\'(\'\'|[^\']*)*\'");
            value = value.substring(1, value.length()-1).replace("\'\'", "\'");
        } else {
            this.scanner.useDelimiter(DATADELIMITERPATTERN) ;
            value = this.scanner.next();
        }
        return value;
    }

    //GETDATA WARNING - STREAM GRAMMAR ONLY - scanner WILL LEAVE buffered data behind
    @Override
    public Object getData(String name, Object intoVar) {
        Object ret = null;

        // PL/I Get Data grammar accepts array+content (FIRST token needs to match names)          
        boolean multipleElements = false;
        Group elementGroup = null;
        String currentGetDataName = null;
        Object elementFieldId = null;
 
        // try to initialize if first time around ...
        scanner();
        // reset restores the scanner's default delimiter; the loop below sets the name delimiter
        // before any read, and buffered input is not discarded.
        this.scanner.reset();

        try {
            // Need first data token to check if array name first or structure first
            while (currentGetDataToken == null || currentGetDataToken.isEmpty()) {
                this.scanner.useDelimiter(NAMEDELIMITERPATTERN);          //keeps quotes, removes "=" and spaces ...
                currentGetDataToken = this.scanner.next();
                if (currentGetDataToken == null || currentGetDataToken.isEmpty()) {
                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.INPUTMISMATCH, this, currentGetDataToken); 
                    return null;
                }
                if (currentGetDataToken.charAt(0) == ',')
                    currentGetDataToken = currentGetDataToken.substring(1);
            }
            // Turns the target name into a regex: parentheses are escaped and each x becomes a
            // digit run, so ARR(x,x) matches ARR(2,3). The trailing .* lets a scalar name A match
            // any token starting with A, such as A.C.D.
            String patternString = name.replace("(", "\\(").replace(")", "\\)").replace("x","[0-9]+") + ".*";
            Pattern arrayElementPattern = Pattern.compile(patternString);
            // A token starting with ';' closes the list; the loop then does not run, and the held
            // token is cleared at the end.
            moreGetData = (currentGetDataToken.charAt(0) != ';');

            // Loops while the current name belongs to this target and the list is open; a scalar
            // leaves through the return below on its first value.
            while (moreGetData && arrayElementPattern.matcher(currentGetDataToken).matches()) {
                // distilled down to a item variable nullable and element index if previously structure
                Object var = null;   

                // Handle ARR(2,3)= value ...
                if (intoVar instanceof Array<?>) {
                    Array<?> arr = (Array<?>)intoVar;
                     // NB this index is converted to the match coordinate set below in if blocks
                    int idxstart = currentGetDataToken.indexOf('(');            //ARR, ..., x,y
                    int idxend = currentGetDataToken.indexOf(')');             //ARR, ..., x,y
                    if (idxstart <= 0 || idxend <= 0 || (idxend <= idxstart)) {
                        Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.GETDATAARRAYNAME, this, currentGetDataToken); 
                        break;
                    }                
                    String[] indexes = currentGetDataToken.substring(idxstart+1, idxend).split(",");           //ARR,...,x,y)
                    int[] idx = new int[indexes.length];
                    try {
                        for (int i = 0; i<indexes.length; i++ ) 
                            idx[i] = Integer.parseInt(indexes[i]);
                    } catch(NumberFormatException e) {
                        Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.GETDATAARRAYNAME, this, currentGetDataToken); 
                        break;
                    }
                    
                    try {
                        // The element type is taken from the array's initial value. Strings are
                        // read quoted. Every other type reads an unquoted token and parses it,
                        // with FixedBin and BitN keeping the initial value's digits, scale or
                        // length. A Boolean is true only for '1'B in any case; any other token
                        // stores false.
                        if (arr.getInitial() instanceof String) {
                            @SuppressWarnings("unchecked")
                            Array<String> arrStr = (Array<String>)arr;
                            arrStr.set(getNextString(true), idx);
                        } else if (arr.getInitial() instanceof Integer) {
                            @SuppressWarnings("unchecked")
                            Array<Integer> arrInt = (Array<Integer>)arr;
                            arrInt.set(Integer.parseInt(getNextString(false)), idx);
                        } else if (arr.getInitial() instanceof Short) {
                            @SuppressWarnings("unchecked")
                            Array<Short> arrSht = (Array<Short>)arr;
                            arrSht.set(Short.parseShort(getNextString(false)), idx);
                        } else if (arr.getInitial() instanceof Long) {
                            @SuppressWarnings("unchecked")
                            Array<Long> arrLng = (Array<Long>)arr;
                            arrLng.set(Long.parseLong(getNextString(false)), idx);
                        } else if (arr.getInitial() instanceof Byte) {
                            @SuppressWarnings("unchecked")
                            Array<Byte> arrByt = (Array<Byte>)arr;
                            arrByt.set(Byte.parseByte(getNextString(false)), idx);
                        } else if (arr.getInitial() instanceof Double) {
                            @SuppressWarnings("unchecked")
                            Array<Double> arrDbl = (Array<Double>)arr;
                            arrDbl.set(Double.parseDouble(getNextString(false)), idx);
                        } else if (arr.getInitial() instanceof Float) {
                            @SuppressWarnings("unchecked")
                            Array<Float> arrFlt = (Array<Float>)arr;
                            arrFlt.set(Float.parseFloat(getNextString(false)), idx);
    
                        } else if (arr.getInitial() instanceof FixedBin) {
                            FixedBin init = (FixedBin)arr.getInitial();
                            @SuppressWarnings("unchecked")
                            Array<FixedBin> arrFxb = (Array<FixedBin>)arr;
                            arrFxb.set(new FixedBin(getNextString(false), init.digits(), init.scale()), idx);
    
                        } else if (arr.getInitial() instanceof Boolean) {
                            @SuppressWarnings("unchecked")
                            Array<Boolean> arrBln = (Array<Boolean>)arr;
                            arrBln.set(getNextString(false).equalsIgnoreCase("'1'B"), idx);
    
                        } else if (arr.getInitial() instanceof BitN) {
                            BitN init = (BitN)arr.getInitial();
                            @SuppressWarnings("unchecked")
                            Array<BitN> arrBts = (Array<BitN>)arr;
                            arrBts.set(EPLIConversion.toBitN(getNextString(false), init.length()), idx);
    
                        } else if (arr.getInitial() instanceof BigDecimal) {
                            @SuppressWarnings("unchecked")
                            Array<BigDecimal> arrBgd = (Array<BigDecimal>)arr;
                            arrBgd.set(new BigDecimal(getNextString(false)), idx);
    
                        } else if (arr.getInitial() instanceof BigInteger) {
                            @SuppressWarnings("unchecked")
                            Array<BigInteger> arrBgi = (Array<BigInteger>)arr;
                            arrBgi.set(new BigInteger(getNextString(false)), idx);
    
                        } else {
                            Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.GETDATAARRAYNAME, this, currentGetDataToken);
                            break;
                        }
                    } catch (NumberFormatException e) {
                        // A value that does not parse raises CONVERSION and leaves the loop with
                        // moreGetData still true, so the name stays held and endData can skip the
                        // rest of the list.
                        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.INPUTMISMATCH, this, currentGetDataToken); 
                        break;
                    }
                } else if (intoVar instanceof Group) {
                    // fudge for group names: get list of variables and names for current structure and substitute here ...
                    elementGroup = (Group)intoVar;   
                    // The group name comes from the runtime class name: the part after the last
                    // '$', skipping one more character, so p.Outer$1Friend gives Friend. A class
                    // name without '$' is used whole, package included.
                    multipleElements = true;
                    String className = elementGroup.getClass().getName();
                    int posn = className.lastIndexOf('$');
                    // Dot not match parent class name if given, but user-defined (nested class!) in which case name will be flagged name.Friend, need Friend
                    if (posn > 0)
                        className = className.substring(posn+2);
                    if (currentGetDataToken.isEmpty() || (!currentGetDataToken.startsWith(className))) {
                        Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.GETDATAGROUPNAME, this, ((Group)intoVar).getClass().getName(), currentGetDataToken); 
                        break;
                    } else {
                        // Peel off top level name here .. chomp "Friend=" if only
                        currentGetDataToken = currentGetDataToken.substring(className.length()+1);;
                        if (currentGetDataToken.isEmpty()) { 
                            var = intoVar;  // just top-level name was presented ...
                        } else {
                            if (currentGetDataToken.charAt(currentGetDataToken.length()-1) == '=')
                                currentGetDataToken = currentGetDataToken.substring(0, currentGetDataToken.length()-1);
                
                            currentGetDataName = currentGetDataToken; 
                            // The result is used as current value, field id, and the group to
                            // write into, in that order.
                            Object[] valueAndFieldAndGroup = elementGroup.findElement(currentGetDataName);
                            var = valueAndFieldAndGroup[0];
                            elementFieldId = valueAndFieldAndGroup[1];
                            elementGroup = (Group)valueAndFieldAndGroup[2];
                        }
                    }
                } else
                    var = intoVar;
    
                // The runtime type of the existing value picks the parser. A BitN is changed in
                // place through clear and or; the other types produce a new object in ret, which
                // is passed on by setElement or the return below.
                if (var == null) {
                    ret = null;   // no element value
                } else if (var instanceof BitN) {
                    ((BitN)var).clear();
                    ((BitN)var).or(EPLIConversion.toBitN(getNextString(false), ((BitN)var).length()));
                } else if (var instanceof String) {
                    ret = getNextString(true);
                } else if (var instanceof Integer) {
                    ret = Integer.parseInt(getNextString(false));
                } else if (var instanceof Short) {
                    ret = Short.parseShort(getNextString(false));
                } else if (var instanceof Long) {
                    ret = Long.parseLong(getNextString(false));
                } else if (var instanceof Byte) {
                    ret = Byte.parseByte(getNextString(false));
                } else if (var instanceof Double) {
                    ret = Double.parseDouble(getNextString(false));
                } else if (var instanceof FixedBin) {
                    ret = FixedBin.valueOf(getNextString(false), ((FixedBin)var).digits(), ((FixedBin)var).scale());
                } else if (var instanceof Float) {
                    ret = Float.parseFloat(getNextString(false));
                } else if (var instanceof Boolean) {
                    if (getNextString(false).equalsIgnoreCase("'1'B"))
                        ret = Boolean.TRUE;
                    else
                        ret = Boolean.FALSE;
                } else if (var instanceof BigDecimal) {
                    ret = new BigDecimal(getNextString(false));
                } else if (var instanceof BigInteger) {
                    ret = new BigInteger(getNextString(false));
                } else {
                    // An unsupported type raises NAME with GETDATATYPE and leaves the loop.
                    Condition.RaiseCondition(Condition.CONDITION.NAME, Condition.MessagesAndCodes.GETDATATYPE, this);
                    break;
                }
    
                // Flush value to element if element was array or structure, and continue if more names to be satisfied next iterations
                // or return value if simple ...
                if (elementGroup != null && elementFieldId != null && ret != null) {
                    // A group field is written back through setElement and the field reference is
                    // cleared for the next name. Array elements were already stored in the loop,
                    // so they skip both branches and go on to the next name.
                    elementGroup.setElement(elementFieldId, var, ret);
                    elementFieldId = null;
                    elementGroup = null;
                } else if (ret != null) {
                    // A scalar clears the held token so the next getData call reads a new name.
                    currentGetDataToken = null;
                    return ret;
                }
    
                // Reads the next name with the name delimiter and strips a leading comma. A ';'
                // token clears moreGetData and ends the loop, for example after ARR(3,4)= 7 ;.
                this.scanner.useDelimiter(NAMEDELIMITERPATTERN);            //keeps quotes, removes "=" and spaces ...
                currentGetDataToken = this.scanner.next();
                if (currentGetDataToken.charAt(0) == ',')
                    currentGetDataToken = currentGetDataToken.substring(1);
                moreGetData = (currentGetDataToken.charAt(0) != ';');
            }
        } catch (NoSuchElementException e) {
            // Running out of input raises ENDFILE and marks the list as finished.
            moreGetData = false;
            Condition.RaiseCondition(Condition.CONDITION.ENDFILE, Condition.MessagesAndCodes.ENDFILE, this, ddName); 
        } catch (NumberFormatException f) {
            // A scalar value that fails to parse raises CONVERSION with the parser's message;
            // moreGetData keeps its value.
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.INVINT, this, f.getMessage()); 
        }
    
        // The held token is dropped only when the list has ended. Otherwise it waits for the next
        // getData call, so a list such as input1 can be read one name per call.
        if (!moreGetData)
            currentGetDataToken = null;
        return null;
    }

    @Override
    public void endData() {
        // Needed only while a list is open. Tokens are read with whatever delimiter the scanner
        // last used and discarded until one equals ';' exactly or the input ends; moreGetData is
        // cleared either way.
        if (moreGetData) {
            // skip remaining tokens up to the terminating ;
            try {
                String token = scanner.next();  // throws NoSuchElement at end of input
                while (token != null) {
                    if (token.equals(";"))
                        break;
                    token = scanner.next();
                }
            } catch (NoSuchElementException e) { }
        }
        moreGetData = false;
    }
    
    @Override
    public String getDDName() {
        // After uppercasing, a TITLE that is a bare DD name of one to eight characters from A-Z,
        // 0-9, $, # and _ becomes the ddName, and the title is cleared, so later getDSName calls
        // fall back to ENV. Example: the title infile gives the ddName INFILE.
        if (attrTitle != null) {
            String titleUC = attrTitle.toUpperCase();
            if (!titleUC.startsWith("DSN(") &&
                !titleUC.startsWith("PATH(") &&
                !titleUC.startsWith("/") &&    // NB z/OS specific
                titleUC.matches("^[A-Z0-9$#_]{1,8}+$")) {
                ddName = titleUC;
                attrTitle = null;
            }
        }
        return ddName;
    }

    @Override
    public String getEnvironment() {
        return attrEnvironment;
    }

    @Override
    public String getTitle() {
        return attrTitle;
    }
    
    
    // TITLE option specifies DDNAME or DSN(fully-qualified-datasetname) or possibly HFS path name 
    // or PATH(CamelCase filename)
    @Override
    public String getDSName() {     
        // Cached result; the first non-null name found below is stored in dsName.
        if (dsName != null)
            return dsName;

        if (attrTitle != null) {
            String titleUC = attrTitle.toUpperCase();
            // DSN(..., ...) or PATH(...)
            int start = titleUC.indexOf("DSN(");
            // For DSN(...) in TITLE, the name is the text up to the first ')' in the title, with
            // single quotes removed, so DSN('A.B.C') gives A.B.C (start 0, end 11).
            if (start >= 0) {
                int end = attrTitle.indexOf(')');                                       // PLI string (had better not have untokenized commas inside)
                if (end > 5)
                    return dsName = attrTitle.substring(start+4, end).replace("'", "");       // TODO ignoring members, GDS etc.here
            }
            // PATH(...) works the same way with a five-character prefix, so PATH(/tmp/x) gives
            // /tmp/x.
            start = titleUC.indexOf("PATH(");
            if (start >= 0) {
                int end = attrTitle.indexOf(')');                                       // PLI string (had better not have untokenized commas inside)
                if (end > 5)
                    return dsName = attrTitle.substring(start+5, end).replace("'", "");    // TODO HFS single-quotes stripped
            }
            // Simple HFS path
            if (attrTitle.charAt(0) == '/') {
                // A title starting with '/' is a path, cut at the first comma when that comma lies
                // past index 2, so /tmp/out.txt,X gives /tmp/out.txt (comma at 12).
                int end = attrTitle.indexOf(',');                                       // Non-PLI comma-delimited list
                if (end > 2)
                    return dsName = attrTitle.substring(0, end);
                else
                    return dsName = attrTitle;
            }
            // JCL shop may specify DDNAME as quoted string. TODO GDS etc.here
            if (attrTitle.charAt(0) == '\'') {
                // A title starting with a quote loses that first character and is cut at the first
                // comma when that comma lies past index 2.
                int end = attrTitle.indexOf(',');                                       // Non-PLI comma-delimited list
                if (end > 2)
                    return dsName = attrTitle.substring(1, end);
                else
                    return dsName = attrTitle.substring(1);
            }
            // Direct 8-character DDNAME was given first instead of ENV(FILE())
            if (!titleUC.matches("^[A-Z0-9$#_]{1,8}+$"))
                return dsName = attrTitle;                      // A bare datasetname found; no DSN() specified.            
        }
        // No TITLE specified or no DSN(), PATH(), or HFS filepath found. Use compiler key-value pairs from ENV()
        String env = PLIFile.Env(ddName, attrEnvironment);
        if (env == null)
            return null;
        String envUC = env.toUpperCase();
        
        // DSN( inside the ENV text, again ended by the first ')' in the whole string.
        int start = envUC.indexOf("DSN(");
        if (start >= 0) {
            int end = env.indexOf(')');
            if (end > 5)
                return dsName = env.substring(start+4, end).replace("'", "");        // still ignoring members etc
        }
        
        start = envUC.indexOf("PATH");
        if (start >= 0) {
            int end = env.indexOf(')');
            if (end > 5)
                return dsName = env.substring(start+5, end).replace("'", "");       // still ignoring members etc
        }

        // The assignment resets start to 0, so the substrings below count from the beginning:
        // /a/b,BUFFERED gives /a/b. Without a comma past index 2, the whole text is used with
        // commas and quotes removed.
        if (env.charAt(start = 0) == '/') {
            int end = env.indexOf(',');
            if (end > 2) {
                return dsName = env.substring(start, start+end);                    // still ignoring members etc
            } else
                return dsName = env.replace(",","").replace("'","").replace("\"",""); 
        }    
        // A leading quote is skipped and the name runs to the first comma; when no comma lies past
        // index 2, all commas and quotes are removed instead.
        if (env.charAt(start = 0) == '\'') {
            int end = env.indexOf(',');
            if (end > 2) {
                return dsName = env.substring(start+1, start+end);                 // still ignoring members etc
            } else
                return dsName = env.replace(",","").replace("'","").replace("\"",""); 
        }

        // An ENV value with no '(' is a plain file name, and so is a name or relative path (no '(')
        // before the first comma of options. Otherwise the result is whatever dsName already
        // holds, which is null here.
        int comma = env.indexOf(',');
        // Example: in.txt,OPT(1) contains '(' so the second test runs; the comma is at 6 and the
        // prefix in.txt has no '(', so the result is in.txt.
        if (env.indexOf('(') < 0) {                                             // plain file name without options
            dsName = env;
            return env;
        } else if (comma > 0 && env.substring(0, comma).indexOf('(') < 0)
            return dsName = env.substring(0, comma);                           // name or relative path, then options
        else
            return dsName;
    }

    @Override
    public EnumSet<Attr> getDeclareFileAttributes() {
        return declareFileAttributes;
    }

    @Override
    public EnumSet<Attr> getOpenFileAttributes() {
        return openFileAttributes;
    }

    private void init() {
        // With neither attribute set there is nothing to open from, so NOFILEOPTS is raised; if
        // RaiseCondition returns, the defaults are still added.
        if (declareFileAttributes == null && openFileAttributes == null)
            Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOFILEOPTS, this, ddName);

        // stream default is buffered
        isIsnt(Attr.BUFFERED, Attr.UNBUFFERED, true);              
        // Like BUFFERED above, each default is added only when neither it nor its opposite appears
        // in either set. Example: declare {OUTPUT, STREAM} with no mode gives open {BUFFERED,
        // SEQUENTIAL}; INPUT is not added because the declared OUTPUT makes the test false first.
        isIsnt(Attr.SEQUENTIAL, Attr.DIRECT, true);

        // An UPDATE file gets neither INPUT nor OUTPUT by default, so open reaches the UPDATE
        // branch.
        if (!is(Attr.UPDATE))
            isIsnt(Attr.INPUT, Attr.OUTPUT, true);

        // open sets opened to true once its stream setup is done.
        opened = false;
    }

    @Override
    public boolean open(EnumSet<Attr> mode, String title, String environment, int lineSize, int pageSize) {
        // mode is stored by reference and then extended by init and setFileAttributes, so the
        // caller's set gains the defaults. A null title or environment keeps the stored value, but
        // ENV and TITLE keywords are parsed from the arguments only, so a null argument adds none.
        openFileAttributes = mode;
        if (title != null)
            attrTitle = title;
        if (environment != null)
            attrEnvironment = environment;           
        attrLinesize = lineSize;
        attrPagesize = pageSize;
        init();
        setFileAttributes(environment);
        setFileAttributes(title);
 
        try {
            // Branch order gives PRINT precedence over INPUT, OUTPUT and UPDATE. The SYSOUT and
            // SYSERR attributes preset by the console-name constructors pick System.out or
            // System.err before any file name is sought.
            if (is(Attr.PRINT)) {
                // check special console devices first ...
                if (is(Attr.SYSOUT)) {
                    printStream = System.out;
                } else if (is(Attr.SYSERR)) {
                    printStream = System.err;
                } else if (getDSName() != null) {
                    // APPEND or MOD opens the file for appending; otherwise PrintStream(String)
                    // creates or truncates it.
                    if (is(Attr.APPEND) || is(Attr.MOD))
                        printStream = new PrintStream(new FileOutputStream(getDSName(), true));
                    else
                        printStream = new PrintStream(getDSName());
                } else {
                    // TODO TRANSIENT - TEMP FILE.CREATETEMPFILE() etc
                    if (getDSName() == null && is(Attr.STREAM) && is(Attr.OUTPUT)) {
                        // A STREAM OUTPUT print file with no resolvable name falls back to
                        // System.out.
                        printStream = System.out;
                    } else
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE,    Condition.MessagesAndCodes.NOPATHSPEC, this, ddName);
                }
            } else if (is(Attr.INPUT)) {
                // SYSIN, or a STREAM INPUT file with no name, reads System.in; otherwise the named
                // file is opened.
                if (is(Attr.SYSIN)) {
                    inputStream = System.in;
                } else if (getDSName() != null) {
                    inputStream = new FileInputStream(getDSName());
                } else {
                    // TODO TRANSIENT - TEMP FILE.CREATETEMPFILE() etc
                    if (getDSName() == null && is(Attr.STREAM) && is(Attr.INPUT)) {
                        inputStream = System.in;
                    } else
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOPATHSPEC, this, ddName);
                }
                // BUFFERED input also wraps the stream in bufferedInputStream but keeps
                // inputStream set, so inputStream() and scanner() use the unbuffered stream.
                if (is(Attr.BUFFERED))
                    bufferedInputStream = new BufferedInputStream(inputStream);

            } else if (is(Attr.OUTPUT)) {
                // check special console devices first ...
                if (is(Attr.SYSOUT)) {
                    outputStream = System.out;
                } else if (is(Attr.SYSERR)) {
                    outputStream = System.err;
                } else if (getDSName() != null) {
                    // A missing file is created before the FileOutputStream opens it, and APPEND
                    // or MOD chooses append mode.
                    File file = new File(getDSName());
                    if (!file.exists())
                        file.createNewFile();
                    if (is(Attr.APPEND) || is(Attr.MOD))
                        outputStream = new FileOutputStream(getDSName(), true);
                    else
                        outputStream = new FileOutputStream(getDSName());
                } else {
                    // TODO TRANSIENT - TEMP FILE.CREATETEMPFILE() etc
                    Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE,    Condition.MessagesAndCodes.NOPATHSPEC, this, ddName);
                }
                // The file stream moves into bufferedOutputStream and outputStream is cleared, so
                // the fallbacks in outputStream(), printStream() and close() reach the buffered
                // stream. Through init, BUFFERED is present here unless UNBUFFERED was given.
                if (is(Attr.BUFFERED)) {
                    bufferedOutputStream = new BufferedOutputStream(outputStream);
                    outputStream = null;
                }
            } else if (is(Attr.UPDATE)) {
                // UPDATE opens the named file write-only through FileOutputStream; the console
                // devices raise INVUPDATE instead.
                if (!is(Attr.SYSOUT) && !is(Attr.SYSERR)) {
    
                    if (getDSName() != null) {
                        if (is(Attr.APPEND) || is(Attr.MOD))
                            outputStream = new FileOutputStream(getDSName(), true);
                        else
                            outputStream = new FileOutputStream(getDSName());
                    } else {
                        // TODO TRANSIENT - TEMP FILE.CREATETEMPFILE() etc
                        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE,    Condition.MessagesAndCodes.NOPATHSPEC, this, ddName);
                    }
                } else {
                    Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE,    Condition.MessagesAndCodes.INVUPDATE, this, ddName);
                }
                if (is(Attr.BUFFERED)) {
                    bufferedOutputStream = new BufferedOutputStream(outputStream);
                    outputStream = null;
                }              
            }
        } catch (IOException e) {
            // A FileNotFoundException from opening a path, or an IOException from createNewFile,
            // raises UNDEFINEDFILE with its message.
            Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.IOEXCEPTION, this, ddName, e.getMessage());
        }

        // opened is set and true is returned even when a branch raised a condition.
        opened = true;
        return true;
    }

    @Override
    public boolean isOpen() {
        // Counts only printStream, inputStream and outputStream. After a BUFFERED OUTPUT or UPDATE
        // open, outputStream is null, so this reports false until printStream() wraps the buffered
        // stream.
        return (printStream != null || inputStream != null || outputStream != null);
    }

    @Override
    public void close() {
        // Nothing to release before an open. Only the first non-null stream, in the order print,
        // input, output, buffered input, buffered output, is flushed and closed, and close errors
        // are ignored.
        if (!opened)
            return;
        if (printStream != null) {
            printStream.flush();
            printStream.close();
            printStream = null;
        } else if (inputStream != null) {
            // The scanner is closed and dropped first, so a later scanner() call builds a new one
            // over the reopened stream.
            if (scanner != null) {
                scanner.close();
                scanner = null;
            }
            try {
                inputStream.close();
            } catch (IOException e) { } // ignore
            inputStream = null;
        } else if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) { }  // ignore
            outputStream = null;
        } else if (bufferedInputStream != null) {
            try {
                bufferedInputStream.close();
            } catch (IOException e) { }  // ignore
            bufferedInputStream = null;
        } else if (bufferedOutputStream != null) {
            try {
                bufferedOutputStream.flush();
                bufferedOutputStream.close();
            } catch (IOException e) { }  // ignore
            bufferedOutputStream = null;
        }
        // DELETE or UNCATLG removes the file after closing. opened is cleared first, so deleteFile
        // does not call close() again.
        opened = false;
        if (is(Attr.DELETE) || is(Attr.UNCATLG)) {
            deleteFile();
        }
    }

    @Override
    public boolean deleteFile() {
        if (opened)
            close();
        // Deletes the file named by getDSName; a failed delete or a SecurityException raises
        // NOTUNCATLG and returns false.
        try { 
            File f = new File(getDSName());
            if (f.delete())
                return true;
            else {
                Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE,    Condition.MessagesAndCodes.NOTUNCATLG, this, ddName);
            }
        } catch (SecurityException e) { 
            Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE,    Condition.MessagesAndCodes.NOTUNCATLG, this, ddName);
        }
        return false;
    }

    /**
     * A STREAM file has no records or keys, so this and every keyed, read, write, rewrite and
     * delete operation below raise UNDEFINEDFILE with NOTRECORD and return false or null.
     */
    @Override
    public boolean locate(byte[] key) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }

    @Override
    public byte[] keyto() {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return null;
    }

    @Override
    public byte[] read(byte[] key) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return null;
    }

    @Override
    public byte[] read() {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return null;
    }

    @Override
    public byte[] readPrev() {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return null;
    }

    /**
     * The write, rewrite and delete variants follow the same pattern and return false.
     */
    @Override
    public boolean write(byte[] record, long rrn) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }

    @Override
    public boolean write(byte[] record) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }
 
    @Override
    public boolean write(byte[] record, byte[] externalKey) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }

    @Override
    public boolean rewrite(byte[] record) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }

    @Override
    public boolean rewrite(byte[] record, byte[] key) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }

    @Override
    public boolean deleteByPrimary(byte[] key) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }

    @Override
    public boolean delete(byte[] key) {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }

    @Override
    public boolean delete() {
        Condition.RaiseCondition(Condition.CONDITION.UNDEFINEDFILE, Condition.MessagesAndCodes.NOTRECORD, this, ddName);
        return false;
    }

    //
    // TEST HARNESS
    //
    private static String strarrformat(String[] input) {
        // Formats an array as [a, b]: the comma flag is set after the first element, so the
        // elements X and Y give [X, Y] and an empty array gives [].
        boolean needcomma = false;
        StringBuilder ret = new StringBuilder();
        ret.append('[');
        for (int i = 0; i<input.length; i++) { 
            if (needcomma)
                ret.append(", ");
            else
                needcomma = true;
            ret.append(input[i]);
        }
        ret.append(']');
        return ret.toString();    
    }
    
    /**
     * Test harness that prints two sample GET DATA inputs and how String.split cuts them under six
     * delimiter patterns; it builds no PLIStream.
     */
    public static void main(String[] args) {

        // input1 holds comma-separated name='value' pairs across lines. input2 holds group paths,
        // one value with a doubled quote inside, and two ARR(i,j) lists each closed by ';'.
        String input1 = "PROJ_NBR_CHAR='031204',INIT_PROC_MODE='R',ENV_ID='C',\nTRACE_PGM='*',DATA_TRACE='',\nTRACE_SWS='',\nINPUT_USER_ID='TESTUSR1',\nINPUT_SYS_ID='WRTE7'";
        String input2= "A.B=    2.00000 A.C.D=   17.00000 A.C.E= 'a.e value  \"''      X' A.C.F= 'a.f value' A.C.G= 'a.g value';\n"
                + "ARR(1,1)= 2 ARR(1,2)= 3 ARR(1,3)= 4 ARR(1,4)= 5 ARR(2,1)= 3 ARR(2,2)= 4 ARR(2,3)= 5 ARR(2,4)= 6 ARR(3,1)= 4 ARR(3,2)= 5 ARR(3,3)= 6 ARR(3,4)= 7 ;\n"
                + "ARR(2,2)= 4 ARR(3,2)= 5 ARR(2,3)= 5 ARR(3,3)= 6 ARR(2,4)= 6 ARR(3,4)= 7 ;";

        System.out.println();
        System.out.println("EPLI runtime PLIStream test case");
        System.out.println();
        System.out.println("input1:" + input1);
        System.out.println("input2:" + input2);
        System.out.println();
        System.out.println("results of input.split(delimiter):");

        // Patterns 2 to 4 share the lookahead of DATADELIMITERPATTERN and split only where an even
        // number of single quotes follows. Pattern 1 also requires that no parenthesis follows.
        // Pattern 5 splits at a comma only when no double quote follows anywhere later. Pattern 6
        // is NAMEDELIMITERPATTERN with a comma added.
        String delimiterPattern1 = "[\\s,=]+(?=(?:[^'()]*'[^'()]*')*[^'()]*$)";
        String delimiterPattern2 = "[\\s,=]+(?=(?:[^']*'[^']*')*[^']*$)";
        String delimiterPattern3 = "[,=](?=(?:[^']*'[^']*')*[^']*$)";
        String delimiterPattern4 = ",(?=(?:[^']*'[^']*')*[^']*$)";
        String delimiterPattern5 = ",(?=(?:[^\"]*'[^\"]*')*[^\"]*$)";
        String delimiterPattern6 =  "[ ,=\t\n]+";

        String[] results = null;
        // Pattern 6 ignores quotes, so the blanks inside the quoted A.C.E and A.C.F values split
        // them into pieces.
        results = input1.split(delimiterPattern6);
        System.out.println();
        System.out.println("input1 blank split:" + strarrformat(results));
        results = input2.split(delimiterPattern6);
        System.out.println("input2 blank split:" + strarrformat(results));

        results = input1.split(delimiterPattern5);
        System.out.println();
        System.out.println("input1 comma except double-quote split:" + strarrformat(results));
        results = input2.split(delimiterPattern5);
        System.out.println("input2 comma except double-quote split:" + strarrformat(results));

        results = input1.split(delimiterPattern4);
        System.out.println();
        System.out.println("input1 comma except single-quote split:" + strarrformat(results));
        results = input2.split(delimiterPattern4);
        System.out.println("input2 comma except single-quote split:" + strarrformat(results));

        results = input1.split(delimiterPattern3);
        System.out.println();
        System.out.println("input1 comma,equal except single-quote split:" + strarrformat(results));
        results = input2.split(delimiterPattern3);
        System.out.println("input2 comma,equal except single-quote split:" + strarrformat(results));

        // Here the quote-pair lookahead keeps each quoted value of input2 whole, since an odd
        // number of quotes follows every blank inside one.
        results = input1.split(delimiterPattern2);
        System.out.println();
        System.out.println("input1 comma,equal,space except single-quote split:" + strarrformat(results));
        results = input2.split(delimiterPattern2);
        System.out.println("input2 comma,equal,space except single-quote split:" + strarrformat(results));

        // For input1, which has no parentheses, pattern 1 splits as pattern 2 does; in input2 it
        // finds no split point before the last ')', leaving most of the text in one piece.
        results = input1.split(delimiterPattern1);
        System.out.println();
        System.out.println("input1 comma,equal,space except parenthesized,single-quote split:" + strarrformat(results));
        results = input2.split(delimiterPattern1);
        System.out.println("input2 comma,equal,space except parenthesized,single-quote split:" + strarrformat(results));

        System.out.println();
        System.out.println("end of test");
        System.out.println();

    }
}
