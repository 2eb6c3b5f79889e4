package com.welbenex.pgm;

import com.welbenex.ecs.exec.CobolException;
import com.welbenex.ecs.exec.Context;
import com.welbenex.ecs.exec.ICobolProgram;
import com.welbenex.ecs.exec.parameterList;
import com.welbenex.ecs.isamsql.DCB;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Date;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/**
 * 
 * This DSNTIAUL program implementation imitates the capabilities of DSNTIAUL program on mainframe
 * to easily capture data from a relational database into a file. DSNTIAUL program uses SYSIN DD entry
 * to determine the table information to be extracted.
 *
 *The extracted data gets written into a local file via SYSREC00 dd entry of the JCL.
 */
public class DSNTIAUL implements ICobolProgram {
    public transient Context _context;

    private boolean debugOn = false;
    
    private static final byte SPACEBYTE = 0x20;

    private static final byte NULLBYTE = 0x3F;

    private static final long serialVersionUID = 1L;

    public static final String _programId = "dsntiaul";

    public static void main(String[] args) {
        DSNTIAUL programInstance = null;
        try {
            programInstance = new DSNTIAUL();
            Context.initializeApplication(programInstance, args);

            programInstance.setup(null);
            System.out.println("1 DSNT490I DATA UNLOAD PROGRAM STARTED");
            System.out.println("0 DSNT505I DSNTIAUL OPTIONS USED \"SQL\"");

            List<String> sysinList = null;
            String sysin = System.getProperty("sysin");
            if (sysin != null) {
                InputStream sysinInputStream = new FileInputStream(sysin);
                sysinList = programInstance.inputStreamToList(sysinInputStream);
            } else {
                sysinList = programInstance.inputStreamToList(System.in);
            }
            
            programInstance.setDebugOn("true".equalsIgnoreCase(System.getProperty("debug")));
            if(programInstance.isDebugOn()) {
                System.out.println("0 DSNT411I SQL CONTROL STMTS START");
                System.out.println("0----------------------------------------------------------------------");
            }
            StringBuilder sb = new StringBuilder();
            Iterator<String> itr = sysinList.iterator();
            while (itr.hasNext()) {
                String sysinLine = itr.next();
                if(programInstance.isDebugOn()) {
                    System.out.println("0 DSNT411I: " + sysinLine);
                }
                
                // Lines are trimmed and joined with one space, so a statement may span several
                // SYSIN lines. Text past column 71 was already cut off when the lines were read.
                sb.append(sysinLine.trim()).append(" ");
            }

            if(programInstance.isDebugOn()) {
                System.out.println("0----------------------------------------------------------------------");
                System.out.println("0 DSNT411I SQL CONTROL STMTS END");
            }

            String sysrec00 = System.getProperty("sysrec00");
            String stmt = null;
            int fileCnt = 0;
            int i = 0, idx = 0;
            // Control text is scanned one ';'-terminated statement at a time. An empty statement
            // stops the scan, so a doubled ';' ends the run and nothing after it is unloaded.
            while (i < sb.length()) {
                idx = sb.indexOf(";", i);
                if (idx > -1) {
                    stmt = sb.substring(i, idx).trim();
                    if (stmt.isEmpty()) {
                       break;
                    }
                    // A bare name such as "EMP.DEPT" becomes "SELECT * FROM EMP.DEPT". A query
                    // written in mixed case, such as "Select ...", does not match either prefix
                    // and would also be wrapped.
                    if (!stmt.startsWith("select") && !stmt.startsWith("SELECT")) {
                        stmt = "SELECT * FROM " + stmt;
                    }
                    // The next statement starts past this ';'.
                    i = idx + 1;
                } else { // No semicolon found
                    stmt = sb.substring(i).trim();
                    if (stmt.isEmpty()) {
                        break;
                    }
                    if (!stmt.startsWith("select") && !stmt.startsWith("SELECT")) {
                        stmt = "SELECT * FROM " + stmt;
                    }
                    i = sb.length();
                }

                int rowsUnloaded = 0;
                String currentTable = "";
                
                String num = String.valueOf(fileCnt);
                // Builds a zero-padded suffix from fileCnt, for example 0 gives "00" and 7 gives
                // "07": statement n is unloaded to its own dataset SYSRECnn.
                String fileNo = ("00"+num).substring(num.length());
                sysrec00 = System.getProperty("sysrec" + fileNo);
                
                int rdwSize = 4;
                String proto = null;
                // A colon at index 1 is treated as a drive letter such as "C:\...", not as a
                // protocol prefix. In that case, or with no colon, the default is IBM with a
                // 4-byte RDW.
                int idxColon = sysrec00.indexOf(":");
                if(idxColon == 1 || idxColon == -1) {
                    proto = "IBM";
                }
                // The prefix is stripped from the path; rdwSize keeps whatever value it was set to
                // here for later statements.
                if(sysrec00.startsWith("IBM:")) {
                    proto = "IBM";
                    sysrec00 = sysrec00.replaceFirst("IBM:","");
                } else if(sysrec00.startsWith("SYNC:")) {
                    rdwSize = 2;
                    proto = "SYNC";
                    sysrec00 = sysrec00.replaceFirst("SYNC:","");
                } else if(sysrec00.startsWith("IBMV:")) {
                    proto = "IBMV";
                    sysrec00 = sysrec00.replaceFirst("IBMV:","");
                } else if(sysrec00.startsWith("IBMVB:")) {
                    proto = "IBMVB";
                    sysrec00 = sysrec00.replaceFirst("IBMVB:","");
                }
                
                // Each statement writes its own SYSRECnn afresh.
                try(BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(sysrec00))) {

                    Connection conn = programInstance._context.getSqlContext().getConnection(null);
                    PreparedStatement ps = conn.prepareStatement(stmt);
                    java.sql.ResultSetMetaData rsmd = ps.getMetaData();
                    currentTable = rsmd.getTableName(1);
                    int colCnt = rsmd.getColumnCount();
                    long recLen = 0;
                    // Record length is the sum of the column sizes the writer below puts out (a
                    // VARCHAR at its maximum, as in a fixed record) plus one byte for each
                    // nullable column, matching the indicator byte written per nullable field.
                    for (int x = 1; x <= colCnt; x++) {
                        switch (rsmd.getColumnType(x)) {
                        case java.sql.Types.BIGINT:
                            recLen += 8;
                            break;
                        case java.sql.Types.INTEGER:
                            recLen += 4;
                            break;
                        case java.sql.Types.SMALLINT:
                            recLen += 2;
                            break;
                        case java.sql.Types.DATE:
                            recLen += 10;
                            break;
                        case java.sql.Types.TIME:
                            recLen += 8;
                            break;
                        case java.sql.Types.VARCHAR:
                            recLen += 2L + rsmd.getColumnDisplaySize(x);
                            break;
                        default:
                            recLen += rsmd.getColumnDisplaySize(x);
                            break;
                        }
                        if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                            recLen++;
                        }
                    }

                    // The cast to short keeps only the low 16 bits; a record over 32767 bytes,
                    // fixed or variable, is refused before it is written.
                    short shortRecLen = (short)recLen;
                    byte[] rdw = null;
                    if("SYNC".equalsIgnoreCase(proto)) {
                        rdw = new byte[2];
                    } else {
                        rdw = new byte[4];
                    }
                    
                    Path path = Paths.get(sysrec00);
                    Path fileName = path.getFileName();
                    Path parentDir = path.getParent() != null ? path.getParent() : path.toAbsolutePath().getParent();
                    
                    // A bare file name has no parent of its own, so the working directory it
                    // was written to is used as its directory.
                    DCB dcb = new DCB(fileName.toString(), parentDir.toString(), true);
                    Integer dcbLrecl = dcb.getLrecl();
                    
                    // When no LRECL is recorded for the file, a fixed-block (FB) sequential
                    // descriptor is saved with the computed length. Setting proto to IBM here also
                    // suppresses the RDW for every row of this statement.
                    if(dcbLrecl == null) {
                        proto = "IBM";
                        dcb.setLrecl((int) recLen);
                        dcb.setRecordFormat(DCB.RecordFormat.FB);
                        dcb.setOrganization(DCB.Organization.PS);
                        dcb.setProtocol(proto);
                    }
                    
                    boolean variable = "IBMV".equalsIgnoreCase(proto) || "IBMVB".equalsIgnoreCase(proto) || "SYNC".equalsIgnoreCase(proto);
                    // A fixed record holds each column at its maximum, which a column without one
                    // (a text column's display size is Integer.MAX_VALUE) does not have.
                    if (!variable && recLen > Short.MAX_VALUE) {
                        throw new IOException("RECORD LENGTH " + recLen + " OF SYSREC" + fileNo + " EXCEEDS " + Short.MAX_VALUE);
                    }
                    dcb.saveDCB();
                    String charset = dcb.getCharset();
                    System.out.println("0 DSNT503I UNLOAD DATA SET SYSREC00 RECORD LENGTH SET TO " + recLen);
                    rowsUnloaded = 0;
                    ResultSet rs = ps.executeQuery();
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    // Each row is built in baos first so that its full length is known before the
                    // RDW is written in front of it.
                    while (rs.next()) {
                        for (int x = 1; x <= colCnt; x++) {
                            switch (rsmd.getColumnType(x)) {
                            case java.sql.Types.BIGINT:
                                // Numeric columns are written big-endian as 8, 4 or 2 raw bytes. A
                                // SQL NULL is read as 0 and written as zeros.
                                long longVal = rs.getLong(x);
                                baos.write(longToBytes(longVal));
                                if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                                    // Every nullable column gets a trailing indicator byte: '?'
                                    // for a NULL, a space for a value.
                                    baos.write(rs.wasNull() ? NULLBYTE : SPACEBYTE);
                                }
                                break;
                            case java.sql.Types.INTEGER:
                                int intVal = rs.getInt(x);
                                baos.write(intToBytes(intVal));
                                if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                                    baos.write(rs.wasNull() ? NULLBYTE : SPACEBYTE);
                                }
                                break;
                            case java.sql.Types.SMALLINT:
                                short shortVal = rs.getShort(x);
                                baos.write(shortToBytes(shortVal));
                                if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                                    baos.write(rs.wasNull() ? NULLBYTE : SPACEBYTE);
                                }
                                break;
                            case java.sql.Types.DATE:
                                Date dateVal = rs.getDate(x);
                                // A NULL DATE, TIME or TIMESTAMP returns null here and is written
                                // as blanks at the width the record length counts.
                                baos.write(rightPadding(Objects.toString(dateVal, ""), 10).getBytes(charset));
                                if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                                    baos.write(rs.wasNull() ? NULLBYTE : SPACEBYTE);
                                }
                                break;
                            case java.sql.Types.TIME:
                                Time timeVal = rs.getTime(x);
                                baos.write(rightPadding(Objects.toString(timeVal, ""), 8).getBytes(charset));
                                if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                                    baos.write(rs.wasNull() ? NULLBYTE : SPACEBYTE);
                                }
                                break;
                            case java.sql.Types.TIMESTAMP:
                                Timestamp tsVal = rs.getTimestamp(x);
                                // toString drops trailing zeros of the fraction; the text is
                                // padded to the display size the record length counts, in a
                                // variable record too.
                                baos.write(rightPadding(Objects.toString(tsVal, ""), rsmd.getColumnDisplaySize(x)).getBytes(charset));
                                if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                                    baos.write(rs.wasNull() ? NULLBYTE : SPACEBYTE);
                                }
                                break;
                            case java.sql.Types.VARCHAR:
                                String vcharVal = rs.getString(x);                                
                                if(vcharVal != null) {
                                    // Each VARCHAR is written as a 2-byte big-endian character
                                    // count followed by its bytes in the catalogue's charset,
                                    // in a fixed record padded with spaces to the column's maximum.
                                    // For example, "AB" becomes 00 02 41 42. A NULL is written as
                                    // length 0 with no data (spaces in a fixed record).
                                    Short s = (short)vcharVal.length();
                                    baos.write(shortToBytes(s.shortValue()));                                    
                                    baos.write((variable ? vcharVal : rightPadding(vcharVal, rsmd.getColumnDisplaySize(x))).getBytes(charset));
                                } else {
                                    Short s = (short)0;
                                    baos.write(shortToBytes(s.shortValue()));
                                    if (!variable) {
                                        baos.write(rightPadding("", rsmd.getColumnDisplaySize(x)).getBytes(charset));
                                    }
                                }
                                if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                                    baos.write(rs.wasNull() ? NULLBYTE : SPACEBYTE);
                                }
                                break;
                            default:
                                // Other types are padded with spaces to the display size, in a
                                // variable record too; only a column without a maximum (an
                                // unconstrained numeric's display size is over 32767) is unpadded
                                // there. A null padded out is spaces; a null left unpadded is its
                                // indicator alone, with no value bytes, as a VARCHAR's NULL is.
                                String result = variable && rsmd.getColumnDisplaySize(x) > Short.MAX_VALUE ? rs.getString(x) : rightPadding(Objects.toString(rs.getString(x), ""), rsmd.getColumnDisplaySize(x));
                                if(result != null) {
                                    baos.write(result.getBytes(charset));
                                }
                                
                                if (rsmd.isNullable(x) == ResultSetMetaData.columnNullable) {
                                    baos.write(rs.wasNull() ? NULLBYTE : SPACEBYTE);
                                }
                                break;
                            }
                        }
                        if(variable) {
                            // The RDW holds the record length including the RDW itself, as a
                            // 2-byte big-endian value. For example, a 10-byte row under IBMV gives
                            // 14, written as 00 0E followed by two zero bytes. Under SYNC the same
                            // row gives 12, written as 00 0C. Under IBMVB each record is a block
                            // of its own, led by the runtime's 4-byte big-endian block descriptor
                            // (00 00 00 12 for that row).
                            if (baos.size() + rdwSize > Short.MAX_VALUE) {
                                throw new IOException("RECORD LENGTH " + (baos.size() + rdwSize) + " OF SYSREC" + fileNo + " EXCEEDS " + Short.MAX_VALUE);
                            }
                            shortRecLen = (short) (baos.size() + rdwSize);
                            if("IBMVB".equalsIgnoreCase(proto)) {
                                bos.write(intToBytes(shortRecLen + 4));
                            }
                            rdw[0] = (byte) ((shortRecLen & 0xFF00) >> 8);
                            rdw[1] = (byte) (shortRecLen & 0x00FF);
                            bos.write(rdw);
                        }
                        baos.writeTo(bos);
                        baos.reset();
                        rowsUnloaded++;
                    }
                }
                
                System.out.println("0 DSNT495I SUCCESSFUL UNLOAD " + rowsUnloaded + " ROWS OF TABLE " + currentTable);
                fileCnt++;
            }

            programInstance._context.exit();

        } catch (Throwable _throwableException) {
            // The return code is forced to 1 only if no nonzero code was already set, so an
            // earlier specific code is preserved.
            if (programInstance != null && programInstance._context != null && programInstance._context.getReturnInt() == 0) {
                programInstance._context.setReturnCode(1);
                Context.appReturnCode = programInstance._context.getReturnInt();
            }

            CobolException.dumpError(programInstance, _throwableException, false);
        }
        Context.applicationExit();
    }

    private static String rightPadding(String str, int num) {
        return String.format("%1$-" + num + "s", str);
       
    }

    /**
     * Closes the given stream, including System.in when no sysin file is configured.
     */
    @SuppressWarnings("resource")
    private List<String> inputStreamToList(InputStream iStream) throws IOException {
        InputStreamReader iStreamReader = new InputStreamReader(iStream);
        BufferedReader bReader = new BufferedReader(iStreamReader);
        String line = null;
        List<String> sysinList = new ArrayList<String>();
        while ((line = bReader.readLine()) != null) {
            // Only the first 71 characters of each line are kept. For example, an 80-character
            // card yields columns 1 to 71, and shorter lines are kept whole.
            sysinList.add(line.substring(0, line.length() > 71 ? 71 : line.length()));
        }
        bReader.close();
        iStreamReader.close();
        iStream.close();
        return sysinList;
    }

    public Context setup(Context _passContext) {
        _context = _passContext;

        if (_context == null) {
            _context = new Context(_passContext, _programId, this);
        } else {
            _context.setupContext(_passContext, _programId, this);
        }

        return _context;
    }

    public boolean isDebugOn() {
        return debugOn;
    }

    public void setDebugOn(boolean debugOn) {
        this.debugOn = debugOn;
    }

    @Override
    public Object call(Context arg0) throws Throwable {
        return null;
    }

    @Override
    public Object call(Context arg0, parameterList arg1) throws Throwable {
        return null;
    }

    @Override
    public void cancel() {
        
    }

    @Override
    public String redirectCall() {
        return null;
    }

    @Override
    public void perform(int startPos, int endPos) throws Throwable {
        
    }

    @Override
    public void run(int startPos, int endPos) throws Throwable {
        
    }

    @Override
    public void call() throws Throwable {
        
    }

    @Override
    public void call(parameterList arg0) throws Throwable {
        
    }

    @Override
    public void run() {
       
    }

    @Override
    public Object callGiving() throws Throwable {
        return null;
    }

    @Override
    public Object callGiving(parameterList arg0) throws Throwable {
        return null;
    }

    public void setSQLConnection(Context ctx, String user, String pass, String url,
            String driver) {
        try {
            // Failures are printed and swallowed, so the context is left without a "default"
            // connection and the caller is not told.
            Class.forName(driver);
            Connection con = DriverManager.getConnection(url,user, pass);
            ctx.setSqlConnection("default", con);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * @param s a short number that needs to be converted to byte array.
     * 
     * @return a byte array containing each byte of {@code short} parameter.
     */
    public static byte[] shortToBytes(short s) {
        // These helpers produce big-endian bytes, most significant byte first. For example,
        // shortToBytes(258) gives 01 02.
        return new byte[] { (byte) ((s & 0xFF00) >> 8), (byte) (s & 0x00FF) };
    }

    /**
     * @param i an integer number that needs to be converted to byte array.
     * 
     * @return a byte array containing each byte of {@code integer} parameter.
     */
    public static byte[] intToBytes(int i) {
        // The right shifts keep the sign, but the cast to byte keeps only the low 8 bits. For
        // example, -1 gives FF FF FF FF.
        return new byte[] { (byte) (i >> 24), (byte) (i >> 16),
                (byte) (i >> 8), (byte) (i & 0x00FF) };
    }

    /**
     * @param l a {@code long} number that needs to be converted to byte array.
     * 
     * @return a byte array containing each byte of the {@code long} parameter.
     */
    public static byte[] longToBytes(long l) {
        return new byte[] {
                (byte) (l >> 56),
                (byte) (l >> 48),
                (byte) (l >> 40),
                (byte) (l >> 32),
                (byte) (l >> 24),
                (byte) (l >> 16),
                (byte) (l >> 8),
                (byte) (l & 0x00FF)
        };
    }
 }
