package com.welbenex.ecs.exec;

import com.welbenex.ecs.api.IDatatype;

import java.awt.BorderLayout;
import java.awt.Button;
import java.awt.CardLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Label;
import java.awt.Panel;
import java.awt.SystemColor;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;

/**
 * Handles runtime errors and other exceptions arriving from COBOL programs.
 *
 */
public class CobolException {

    /**
     * Disposition codes returned by abend and internalRuntimeError and chosen in the dialog. Their
     * values 0, 1 and 2 are also matched by getEnvReturnCode, so keep them unchanged.
     */
    public static final int IGNORE_EXCEPTION    = 0;                // Ignore the error
    public static final int RETHROW_EXCEPTION   = 1;                // Rethrow the exception
    public static final int EXIT_PROGRAM        = 2;                // Terminate the program
    public static final int DEFAULT_BEHAVIOR    = EXIT_PROGRAM;     // Default behavior

    /**
     * Labels for the dialog buttons. They are also the words offered at the console prompt, where
     * only the first letter is tested.
     */
    public static final String IGNORE   = "Ignore";
    public static final String PROCEED  = "Proceed";
    public static final String EXIT     = "Exit";
    public static final String DETAILS  = "Details";

    // Output streams captured when this class is loaded.
    private static final PrintStream    out = System.out;
    /**
     * These streams are read once, when the class loads, so a later System.setOut or System.setErr
     * does not redirect this class's own messages. The dumpError overloads without a stream
     * instead read System.out at call time.
     */
    private static final PrintStream    err = System.err;

    //
    // INTERNALLY GENERATED EXCEPTION MESSAGES
    //

    public static final String EXCEPTION_TABLE_INDEX    = "*** TABLE INDEX BOUND EXCEPTION ***";
    public static final String ERROR_UNSPECIFIED        = "*** UNSPECIFIED RUNTIME ERROR ***";
    public static final String EXCEPTION_UNSPECIFIED    = "*** UNSPECIFIED RUNTIME EXCEPTION ***";
    public static final String EXCEPTION_SECURITY       = "*** PROGRAM ATTEMPTED TO PERFORM OPERATION FORBIDDEN BY ENVIRONMENT SECURITY ***";

    private static final String PGM = "CobolException";

    /**
     * One-shot latch for dumpCobolStack. Outside the IDE, once it is set, later COBOL stack dumps
     * in this JVM print nothing.
     */
    private static boolean cobolStackOut = false;

    /**
     * Decides what to do with an error without any AbendException rethrow logic, and returns
     * IGNORE_EXCEPTION, RETHROW_EXCEPTION or EXIT_PROGRAM. An AbendException that carries its own
     * default behavior (0 or more) wins before shutdown procedures or prompting run.
     */
    public static final int abend(String msg, String details, Throwable t) {
        int behavior;
        Throwable abendThrowable;

        // Unwraps a chain of AbendExceptions. Each one is marked presented, so a second pass over
        // the same exception returns RETHROW_EXCEPTION instead of prompting the operator again.
        // The loop stops on a self-reference or a null cause, which prevents an endless loop on a
        // cyclic chain.
        while (t instanceof AbendException) {
            AbendException ae = (AbendException) t;
            if (ae.hasBeenPresented()) {
                return RETHROW_EXCEPTION;
            }
            ae.setPresented(true);
            behavior = ae.getDefaultBehavior();
            if (behavior >= 0) {
                return behavior;
            }
            msg = ae.getMessage();
            details = ae.getLongMessage();
            abendThrowable = ae.getAbendException();
            if ((t == abendThrowable) || (abendThrowable == null)) {
                break;
            }
            t = abendThrowable;
        }

        // When shutdown error procedures handle the error, no message is shown and the error is
        // ignored.
        if (Shutdown.performErrorProcedures()) {
            return IGNORE_EXCEPTION;
        }

        // Applet exits are turned into a fresh AppletExitException, so an applet can never
        // terminate the JVM through this path.
        if (t instanceof AppletExitException) {
            throw new AppletExitException("Applet cannot STOP RUN or otherwise force termination");
        }

        // A caller-supplied or abend-supplied message is kept. Otherwise a message is built from
        // the throwable's type, checking the most specific types first.
        if (msg == null) {
            if (t instanceof Error) {
                if (t instanceof OutOfMemoryError) {
                    msg = "*** Out Of Memory ***";
                }
                else {
                    msg = ERROR_UNSPECIFIED;
                }
            }
            else if (t instanceof RuntimeException) {
                if (t instanceof ArrayIndexOutOfBoundsException) {
                    msg = EXCEPTION_TABLE_INDEX;
                }
                else if (t instanceof SecurityException) {
                    msg = EXCEPTION_SECURITY;
                }
                else if (t instanceof IPCException) {
                    msg = "Error calling program";
                    IPCException ie = (IPCException) t;
                    String imsg = ie.getMessage();
                    if (imsg != null) {
                        if (details == null) {
                            details = imsg;
                        }
                        msg += ": " + imsg;
                    }
                    // For an IPCException, the nested cause (when present) replaces t, so the dump
                    // and dialog show the failure inside the called program. The message itself
                    // still names the call failure.
                    Throwable t2 = ie.getIPCException();
                    if (t2 != null) {
                        t = t2;
                    }
                }
                else {
                    msg = "*** RUNTIME EXCEPTION " + t + " ***";
                }
            }
            else if (t instanceof IOException) {
                msg = "*** I-O EXCEPTION " + t + " ***";
            }
            else {
                msg = EXCEPTION_UNSPECIFIED;
            }
        }

        return internalRuntimeError(msg, details, t);

    }

    /**
     * Dump a message describing the attributes of an Object reference to the default output stream.
     * @param data Object to describe.
     * @param t      exception
     */
    public static final void dumpError(Object data, Throwable t) {
        // Uses System.out as it is now, not the stream captured at class load.
        PrintStream out = System.out;
        dumpError(data, out, t, false);
    }

    /**
     * Dump a message describing the attributes of an Object reference to the default output stream.
     * @param data Object to describe.
     * @param t      exception
     * @param dumpdata true to dump the actual data elements
     */
    public static final void dumpError(Object data, Throwable t, boolean dumpdata) {
        PrintStream out = System.out;
        dumpError(data, out, t, dumpdata);
    }

    /**
     * Dump a message describing the attributes of an Object reference.
     * @param t      exception
     * @param out  Output stream to print the message.
     * @param data Object to describe.
     */
    public static final void dumpError(Object data, PrintStream out, Throwable t) {
        dumpError(data, out, t, false);
    }

    /**
     * Dump a message describing the attributes of an Object reference.
     * @param out  Output stream to print the message.
     * @param data Object to describe.
     * @param dumpdata true to dump the actual data elements
     */
    public static final void dumpError(Object data, PrintStream out, Throwable t, boolean dumpdata) {

        // An AbendException created without the dump flag suppresses the whole dump.
        if (t instanceof AbendException) {
            AbendException ae = (AbendException) t;
            if (!ae.hasDump()) {
                return;
            }
        }

        // quick check for special dumps
        if (t instanceof ExitProgramException || t instanceof SecurityException) {
            return;
        }

        // dump the COBOL stack followed by the Java stack
        out.println("----");
        out.println("EXCEPTION STACK TRACE");
        out.println("----");
        dumpCobolStack(t);
        out.println("JAVA STACK TRACE");
        out.println("----");
        t.printStackTrace(out);
        out.println("");

        // dump the COBOL variables
        out.println("----");
        out.println("PROGRAM INFORMATION");
        out.println("----");
        // The indent of 0 selects the object-describing overload, not the message overload.
        dumpError(0, data, out, dumpdata);
        out.println("");
    }
    // dump java based stack trace with corresponding Cobol lines
    static void dumpCobolStack(Throwable t) {
        // cobolStackOut is used to check the output occured only once
        if(cobolStackOut)
            return;
        // cobolStackOut is used only for Runtime environment
        if(!RuntimeEnvironment.returnExcepToIDE())
            cobolStackOut = true;

        StackTraceElement[] stack = t.getStackTrace();
        String lastFileName = "";
        int jline           = 0;
        TreeMap<Integer, int[]> lineMap = new TreeMap<Integer, int[]>();
        HashMap<Integer, String[]> fileMap = new HashMap<Integer, String[]>();
        // SMAP_DIR may list several directories separated by File.pathSeparator. The directory
        // separators inside it are normalised to the platform's separator.
        String smapDir = System.getenv("SMAP_DIR");
        String[] dirList = new String[0];

        for(int i = 0; i < stack.length; i++){
            // skip other java packages method calls to avoid repetitive call
            if (stack[i].getClassName().startsWith("com.welbenex") ||
                    stack[i].getClassName().startsWith("java.") ||
                    stack[i].getClassName().startsWith("javax.") ||
                    stack[i].getClassName().startsWith("com.ibm.") ||
                    stack[i].getClassName().startsWith("com.sun.") ||
                    stack[i].getClassName().startsWith("org.apache.") ||
                    stack[i].getClassName().startsWith("org.aspectj.") ||
                    stack[i].getClassName().startsWith("sun.") ||
                    stack[i].getClassName().startsWith("sunw.") ||
                    stack[i].getMethodName().equals( "call" ) ||
                    stack[i].getMethodName().equals( "callGiving"  ) ||
                    stack[i].getMethodName().equals( "run" ) ||
                    stack[i].getMethodName().equals( "main" ) ||
                    stack[i].getMethodName().equals( "perform" )
                    )
                continue;
            jline = stack[i].getLineNumber();
            // The SMAP is parsed again only when the source file changes between consecutive
            // frames. Both maps are cleared first, so a frame is never resolved against another
            // file's mappings.
            if(!lastFileName.equalsIgnoreCase(stack[i].getFileName())){
                lineMap.clear();
                fileMap.clear();
                lastFileName = stack[i].getFileName();
                File f = null;
                // A SMAP found on the classpath takes precedence over one found in a SMAP_DIR
                // directory when the reader is opened.
                InputStream is =
                        CobolException.class.getClassLoader().getResourceAsStream(lastFileName + ".smap");
                // With neither a directory setting nor a classpath SMAP for the first file
                // reached, the whole COBOL trace is abandoned with a hint, not just this frame.
                if((smapDir == null || smapDir.isEmpty()) &&
                        is == null){
                    out.println("\n\n----");
                    out.println("COBOL Stack trace unavailable.");
                    out.println("Use 'SMAP_DIR' environment variable to point to SMAP file location " +
                            "or ensure they are on $CLASSPATH.");
                    return;
                }
                // The directory list and the header are built once, at the first frame that
                // reaches this point. dirList stays empty when SMAP_DIR is not set.
                if (dirList.length == 0 && smapDir != null) {
                    if(File.separatorChar == '/')
                        smapDir = smapDir.replace('\\', '/');
                    else
                    if(File.separatorChar == '\\')
                        smapDir = smapDir.replace('/', '\\');
                    out.println("\n\n----");
                    out.println("COBOL STACK TRACE");
                    out.println("----");

                    dirList = smapDir.split(File.pathSeparator);
                }
                // The first directory holding a regular file named <source>.smap is used.
                for(String dirPath: dirList) {
                    if(dirPath.endsWith(File.separator))
                        dirPath += stack[i].getFileName() + ".smap";
                    else
                        dirPath += (File.separatorChar + stack[i].getFileName() + ".smap");
                    f = new File(dirPath);
                    if(!f.exists() || f.isDirectory()) {
                        f = null;
                        continue;
                    }
                    break;
                }
                // A frame with no SMAP available is skipped silently, and nothing is printed for
                // it.
                if(f == null && is == null)
                    continue;
                if((f == null || !f.exists() || f.isDirectory()) &&
                        is == null) {
                    continue;
                }
                try {
                    BufferedReader br;
                    if (is == null) {
                        br = new BufferedReader(new FileReader(f));
                    } else {
                        br = new BufferedReader(new InputStreamReader(is));
                    }
                    String line = null;
                    int fnum = 0;
                    int cobline = 0;
                    int javaLine = 0;
                    int totJavaLines = 0;
                    // Skips ahead to the line section, which starts at the "*L" marker.
                    while((line = br.readLine()) != null){
                        if(line.startsWith("*L"))
                            break;
                    }
                    // Each line entry reads "cob!start!end#file:java,count~", the '!' parts being
                    // optional, or, without '#', reuses the previous file number, and without ','
                    // maps a single Java line. Example:
                    // "120#1:45,3~" gives COBOL line 120 in file 1 for Java lines 45 through 48.
                    while((line = br.readLine()) != null){
                        if(line.startsWith("*"))
                            break;
                        String splits = line.split("[!#:]", 2)[0];
                        int ret = Integer.valueOf(splits);
                        cobline = ret;

                        if(line.indexOf('#') != -1){
                            splits = line.substring(line.indexOf('#') + 1, line.indexOf(':'));
                            ret = Integer.valueOf(splits);
                            fnum = ret;
                        }
                        totJavaLines = 0;
                        if(line.indexOf(',') != -1){
                            splits = line.substring(line.indexOf(':') + 1, line.indexOf(','));
                            ret = Integer.valueOf(splits);
                            javaLine = ret;
                            splits = line.substring(line.indexOf(',') + 1, line.lastIndexOf('~'));
                            ret = Integer.valueOf(splits);
                            totJavaLines = ret;
                        } else {
                            splits = line.substring(line.indexOf(':') + 1, line.lastIndexOf('~'));
                            ret = Integer.valueOf(splits);
                            javaLine = ret;
                        }
                        int[] remInfo = new int[3];
                        remInfo[0] = totJavaLines;
                        remInfo[1] = fnum;
                        remInfo[2] = cobline;
                        // Keyed by the first Java line. A later entry for the same Java line
                        // replaces the earlier one.
                        lineMap.put(javaLine, remInfo);
                    }
                    // Skips ahead to the file section, which starts at the "*F" marker.
                    while((line = br.readLine()) != null){
                        if(line.startsWith("*F"))
                            break;
                    }
                    // File entries read "[+] id name". The '+' form carries the path on the
                    // following line, while the plain form uses "./name" as the path.
                    while((line = br.readLine()) != null){
                        if(line.startsWith("-"))
                            continue;
                        if(line.startsWith("*"))
                            break;
                        String [] splitarr = line.split(" ");
                        int len = splitarr.length;
                        if(line.startsWith("+")){
                            line = br.readLine();
                            fileMap.put(Integer.valueOf(splitarr[len - 2]),
                                    new String[]{splitarr[len - 1], line});
                        } else
                            fileMap.put(Integer.valueOf(splitarr[len - 2]),
                                    new String[]{splitarr[len - 1], "./" + splitarr[len - 1]});
                    }
                    br.close();
                } catch (FileNotFoundException e2) {
                } catch (IOException | NumberFormatException e) {
                }
            }
            // Finds the closest mapping at or below the frame's Java line. It matches if the line
            // falls within that entry's count. Example: key 45 with count 3 matches lines 45 to
            // 48, and line 49 prints nothing.
            Map.Entry<Integer, int[]> probLine = lineMap.floorEntry(jline);
            if(probLine != null){
                if(probLine.getKey() == jline || (jline > probLine.getKey() &&
                        jline <= probLine.getKey() +
                                (probLine.getValue())[0]))
                    out.println("==>" + (fileMap.get((probLine.getValue())[1]))[0] + "::" +
                            (probLine.getValue())[2] + "::" + (fileMap.get((probLine.getValue())[1]))[1]);
            }
        }
        out.println("----\n");
    }

    /**
     * Dump a message to the specified output stream.
     * @param indent Indentation level.
     * @param out  Output stream to print the message.
     * @param msg  Message to output.
     */
    private static void dumpError(int indent, PrintStream out, String msg) {
        try {
            out.print(spaces(indent));
        }
        catch (Exception e) {
            ;
        }
        out.println(msg);
    }

    /**
     * Returns a character string consisting of the specified number of spaces.
     * @param indent Number of spaces in the string.
     */
    private static String spaces(int indent) {
        if (indent > SPACES.length()) {
            indent = SPACES.length();
        }
        return SPACES.substring(0, indent);
    }

    /*
     * Constants used by the metadata dump subroutines.
     */
    private static final String SPACES = "                    ";
    /**
     * Pairs of generated field name and section heading, read two at a time. Only declared fields
     * whose names match an even slot are dumped.
     */
    private static final String[] SECTION_NAMES = {
        "wrk", "WORKING-STORAGE SECTION:",
        "lcl", "LOCAL-STORAGE SECTION:",
        "shr", "SHARED-STORAGE SECTION:",
        "fil", "FILE SECTION:",
        "scr", "SCREEN SECTION:",
        "lnk", "LINKAGE SECTION:",
        "cmn", "COMMUNICATION SECTION:",
        "rpt", "REPORT SECTION:",
        "cns", "CONSTANT SECTION:"
    };

    /**
     * Output to the specified output stream a set of lines describing the
     * specified object. This is used by the COBOL runtime system to generate
     * post-mortem dumps.
     * @param indent Indentation level.
     * @param data Data to dump. Data is dumped in accordance with its data
     *             type.
     * @param out  Output stream to print the message.
     * @param dumpdata true to dump the data sections of the object
     */
    private static void dumpError(int indent, Object data, PrintStream out, boolean dumpdata) {
        dumpError(indent, out, "Object:");
        indent = indent + 1;
        if (data == null) {
            dumpError(indent, out, "null");
            return;
        }

        Class<? extends Object> klass = data.getClass();
        ClassLoader classLoader = klass.getClassLoader();
        dumpError(indent, out, "Class              : " + klass);
        dumpError(indent, out, "Class Loader       : " + classLoader);
        dumpError(indent, out, "Text Representation: " + data);
        if (dumpdata) {
            Field[] fields = klass.getDeclaredFields();
            if ((fields == null) || fields.length < 1) {
                return;
            }
            int sectionNamesLength = SECTION_NAMES.length;
            for (int i = 0; i < fields.length; ++i) {
                Field examine = fields[i];
                String fieldName = examine.getName();
                if (fieldName != null) {
                    for (int j = 0; j < sectionNamesLength; j += 2) {
                        if (fieldName.equals(SECTION_NAMES[j])) {
                            dumpError(indent, out, SECTION_NAMES[j + 1]);
                            // Dump the elements of this work area.
                            try {
                                Object result = examine.get(data);
                                Field[] dataFields = result.getClass().getFields();
                                for (int k = 0; k < dataFields.length; ++k) {
                                    dumpError(indent + 1, out, dataFields[k], result);
                                }
                            }
                            catch (Exception e) {
                                ;
                            }
                        }
                    } // next section index
                } // end if fieldName != null
            } // next field

        } // end if dumpdata
    } // end method dumpError(int, Object, PrintStream)


    /**
     * Returns the hexadecimal representation of the specified number in a
     * range 0 to 15.
     * @param n Number.
     * @return Single character with hexadecimal character code.
     */
    private static char toHexChar(int n) {
        if (n >= 0 && n <= 9) {
            return (char) ((int) ('0') + n);
        }
        else
        if (n >= 10 && n <= 15) {
            return (char) ((int) ('A') + (n - 10));
        }
        else {
            return '0';
        }
    }

    /**
     * Output to the specified output stream a set of lines describing the
     * specified field. This is used by the COBOL runtime system to generate
     * post-mortem dumps.
     * @param indent Indentation level.
     * @param out  Output stream to print the message.
     * @param field Field to dump.
     * @param data Object holding the field.
     */
    private static void dumpError(int indent, PrintStream out, Field field, Object data) {
        // Prepare the stuff to output.
        try {
            String fieldName = field.getName();
            if (fieldName == null) {
                return;
            }

            // Skip names starting with an underscore.
            if (fieldName.startsWith("_")) {
                return;
            }

            // Convert special field names such as var_OF_rec to "var OF rec".
            try {
                int index = -1;
                do {
                    index = fieldName.indexOf("_OF_", index + 1);
                    if (index >= 0) {
                        String left = "";
                        String right = "";
                        try {
                            left = fieldName.substring(0, index);
                        }
                        catch (Exception e) {
                            ;
                        }
                        try {
                            right = fieldName.substring(index + 4);
                        }
                        catch (Exception e) {
                            ;
                        }
                        fieldName = left + " OF " + right;
                        index += 4;
                    }
                } while (index >= 0);
            }
            catch (Exception e) {
                ;
            }

            fieldName = fieldName.replace('_', '-');
            fieldName = fieldName.toUpperCase();

            Object result = field.get(data);
            String fieldValue = null;
            // IDatatype values use their COBOL text form. Any other value uses String.valueOf, so
            // a null value prints as "null".
            if (result instanceof IDatatype) {
                fieldValue = ((IDatatype) result).toText();
            }
            else {
                fieldValue = String.valueOf(result);
            }

            StringBuffer hexValue = new StringBuffer();
            StringBuffer unicodeValue = new StringBuffer();
            boolean unicode = false;

            int value = 0;
            int j = 0;
            String linesep = "\n";

            try {
                linesep = System.getProperty("line.separator");
            }
            catch (Exception e) {
                ;
            }

            try {
                for (int i = 0; i < fieldValue.length(); ++i) {
                    value = fieldValue.charAt(i);
                    if (value > 0xFF) {
                        unicode = true;
                    }
                    // Two hex digits per character, with a line break every 16 characters. For
                    // characters above 0xFF the high digit exceeds 15 and prints as '0', so only
                    // the Unicode section carries the full value.
                    hexValue.append(toHexChar(value / 16));
                    hexValue.append(toHexChar(value & 0x0F));
                    ++j;
                    if (j == 16) {
                        hexValue.append(linesep).append(spaces(indent + 2));
                        j = 0;
                    }
                    else {
                        hexValue.append(' ');
                    }
                }
            }
            catch (Exception e) {
                ;
            }

            try {
                j = 0;
                if (unicode) {
                    // Four hex digits per character, with a line break every 8 characters.
                    for (int i = 0; i < fieldValue.length(); ++i) {
                        value = fieldValue.charAt(i);
                        unicodeValue.append(toHexChar((value / 0x1000) & 0x0F));
                        unicodeValue.append(toHexChar((value / 0x100) & 0x0F));
                        unicodeValue.append(toHexChar((value / 16) & 0x0F));
                        unicodeValue.append(toHexChar(value & 0x0F));
                        ++j;
                        if (j == 8) {
                            unicodeValue.append(linesep).append(spaces(indent + 2));
                            j = 0;
                        }
                        else {
                            unicodeValue.append(' ');
                        }
                    }
                }
            }
            catch (Exception e) {
                ;
            }

            dumpError(indent, out, fieldName + ":");
            dumpError(indent + 1, out, "Text Value   :");
            dumpError(indent + 2, out, "'" + fieldValue + "'");
            dumpError(indent + 1, out, "Hex Value    :");
            dumpError(indent + 2, out, hexValue.toString());
            if (unicode) {
                dumpError(indent + 1, out, "Unicode Value:");
                dumpError(indent + 2, out, unicodeValue.toString());
            }
        }
        catch (Exception e) {
            ;
        }

    }

    /**
     * Return the proper exit code for the current runtime environment.
     * @param rccode return code
     * @return the return code mapped for the current environment
     */
    public static final int getEnvReturnCode(int rccode) {
        // In the EBP environment, rethrow, exit and the exit code 10 are all reported as 0x20.
        // Every other code passes through unchanged.
        if (RuntimeEnvironment.isEBPEnv()) {
            switch (rccode) {
            case RETHROW_EXCEPTION:
            case EXIT_PROGRAM:
            case 10:
                rccode = 0x20;
                break;
            default:
                break;
            }
        }
        return rccode;
    }

    /**
     * Generate and display an error message panel
     * @param throwable    the exception thrown
     * @return a JPanel with the error message to be shown to the end user.
     */
    private static JPanel getErrorPanel(Throwable throwable) {
        JPanel pan = new JPanel(new BorderLayout());
        JTextPane jtp = new JTextPane();
        jtp.setEditable(false);
        jtp.setText("A runtime method invoked by the " + RuntimeEnvironment.getIDEComponentDesc()
                + " component of the IDE has caused an Exception.\n" + "It is recommended that the component be restarted. "
                + "The stacktrace info for the exception is shown below.");
        JTextArea textArea = new JTextArea(5, 20);
        JScrollPane jsp = new JScrollPane(textArea, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
                JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
        textArea.setEditable(false);
        pan.add(jtp, BorderLayout.NORTH);
        pan.add(jsp, BorderLayout.CENTER);
        pan.setPreferredSize(new Dimension(600, 300));

        for (StackTraceElement ste : throwable.getStackTrace())
        {
            textArea.append(ste.getClassName()+"::"+ste.getFileName()+"::"+ste.getMethodName()+"::"
                    +ste.getLineNumber()+"\n");
        }
        textArea.setCaretPosition(1);

        return pan;
    }
    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process. The program may or may not terminate, depending on
     * environment settings.
     * @param msg Message text to present to the operator.
     * @param details Message details text to present to the operator in
     *                certain cases.
     * @param t Throwable instance. This may be null.
     */
    public static final void runtimeError(String msg, String details, Throwable t) {
        reportDetails(err, t, msg, details);
        // show the exception in the IDE
        if (RuntimeEnvironment.returnExcepToIDE()) {
            JOptionPane.showMessageDialog(null, getErrorPanel(t != null ? t : new Throwable()),
                    "RecordEditor:COBOL Runtime Error",
                    JOptionPane.ERROR_MESSAGE);
            return;
        }
        if (RuntimeEnvironment.canJVMExit()) {
            System.exit(getEnvReturnCode(EXIT_PROGRAM));
        }

        // preserve the original exception
        Throwable originalException = t;

        if (Shutdown.performErrorProcedures()) {
            return;
        }

        if (t instanceof AbendException) {
            AbendException ae;
            // Same chain walk as in abend, but an already-presented exception is thrown instead of
            // returned. The walk stops at the first cause that is not an AbendException.
            for (;;) {
                ae = (AbendException) t;
                if (ae.hasBeenPresented()) {
                    if (originalException instanceof AbendException) {
                        throw (AbendException) originalException;
                    }
                    else {
                        throw ae;
                    }
                }
                ae.setPresented(true);
                msg = ae.getMessage();
                details = ae.getLongMessage();
                Throwable abendThrowable = ae.getAbendException();
                if ((t == abendThrowable) || (abendThrowable == null)) {
                    break;
                }
                t = abendThrowable;
                if (!(t instanceof AbendException))
                    break;
            }
            // The innermost AbendException reached decides. Its default behavior of -1 falls
            // through to the message and prompt handling below.
            switch (ae.getDefaultBehavior()) {
            case IGNORE_EXCEPTION:
                return;
            case EXIT_PROGRAM:
                try {
                    Shutdown.exit(10);
                }
                catch (Exception e) {
                }
                // rethrow if the exit returned
            case RETHROW_EXCEPTION:
                // create new one a new AbendException based on the this exception
                if (originalException instanceof AbendException) {
                    throw (AbendException) originalException;
                }
                else {
                    // The new exception is marked presented, so handlers higher up do not prompt
                    // the operator again.
                    AbendException newEx = new AbendException(msg, details, ae, msg, false);
                    newEx.setPresented(true);
                    throw newEx;
                }
            default:
                break;
            }
        }

        if (t instanceof AppletExitException) {
            throw new AppletExitException("Applet cannot STOP RUN or otherwise force termination");
        }

        if (msg == null) {
            if (t instanceof Error) {
                if (t instanceof OutOfMemoryError) {
                    msg = "*** Out Of Memory ***";
                }
                else {
                    msg = ERROR_UNSPECIFIED;
                }
            }
            else if (t instanceof RuntimeException) {
                if (t instanceof ArrayIndexOutOfBoundsException) {
                    msg = EXCEPTION_TABLE_INDEX;
                }
                else if (t instanceof SecurityException) {
                    msg = EXCEPTION_SECURITY;
                }
                else if (t instanceof IPCException) {
                    msg = "Error calling program";
                    IPCException ie = (IPCException) t;
                    String imsg = ie.getMessage();
                    if (imsg != null) {
                        if (details == null) {
                            details = imsg;
                        }
                        msg += ": " + imsg;
                    }
                    Throwable t2 = ie.getIPCException();
                    if (t2 != null) {
                        t = t2;
                    }
                }
                else {
                    msg = "*** RUNTIME EXCEPTION " + t + " ***";
                }
            }
            else if (t instanceof IOException) {
                msg = "*** I-O EXCEPTION " + t + " ***";
            }
            else {
                msg = EXCEPTION_UNSPECIFIED;
            }
        }

        // The operator's choice is mapped here. An exit that returns also ends in a rethrow, and
        // an unknown code is ignored.
        switch (internalRuntimeError(msg, details, t)) {
        case IGNORE_EXCEPTION:
            return;
        case RETHROW_EXCEPTION:
            break;
        case EXIT_PROGRAM:
            try {
                Shutdown.exit(10);
            }
            catch (Exception e) {
                ;
            }
            break;
        default:
            return;
        }

        // create new one a new AbendException based on the original Exception
        if (originalException instanceof AbendException) {
            throw (AbendException) originalException;
        }
        // The new exception is marked presented, so handlers higher up do not prompt the operator
        // again.
        AbendException newEx = new AbendException(msg, details, t, "AUSR", false);
        newEx.setPresented(true);
        throw newEx;

    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process.
     * @param throwable Throwable instance. This may be null.
     */
    public static final void runtimeError(Throwable throwable) {
        runtimeError((String) null, null, throwable);
    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process.
     * @param s Message text.
     */
    public static final void runtimeError(String s) {
        runtimeError(s, null, null);
    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process.
     */
    public static final void runtimeError() {
        runtimeError((String) null, null, null);
    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process.
     * @param s Message text.
     * @param throwable Throwable instance. This may be null.
     */
    public static final void runtimeError(String s, Throwable throwable) {
        runtimeError(s, null, throwable);
    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process. The program may or may not terminate, depending on
     * environment settings.
     * @param context Context in which the exception was generated.
     * @param msg Message text to present to the operator.
     * @param details Message details text to present to the operator in certain cases.
     * @param t Throwable instance. This may be null.
     */
    public static final int runtimeError(Context context, String msg, String details, Throwable t) {
        if (context == null) {
            runtimeError(msg, details, t);
            return IGNORE_EXCEPTION;
        }
        reportDetails(err, t, msg, details);
        Object result = context.abend(msg, details, t, "PCBL", true, true);
        if (result instanceof Integer) {
            int resultCode = ((Integer) result).intValue();
            if (resultCode == -1) {
                Shutdown.exit(10);
            }
            return resultCode;
        }
        else {
            return IGNORE_EXCEPTION;
        }
    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process. The program may or may not terminate, depending on
     * environment settings.
     * @param context Context in which the exception was generated.
     * @param throwable Throwable instance. This may be null.
     */
    public static final int runtimeError(Context context, Throwable throwable) {
        return runtimeError(context, null, throwable);
    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process. The program may or may not terminate, depending on
     * environment settings.
     * @param context Context in which the exception was generated.
     * @param s Message.
     */
    public static final int runtimeError(Context context, String s) {
        return runtimeError(context, s, null);
    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process. The program may or may not terminate, depending on
     * environment settings.
     * @param context Context in which the exception was generated.
     */
    public static final int runtimeError(Context context) {
        return runtimeError(context, null, null);
    }

    /**
     * Method that may be called by the runtime system to initiate a runtime
     * error process. The program may or may not terminate, depending on
     * environment settings.
     * @param context Context in which the exception was generated.
     * @param s Message.
     * @param throwable Throwable instance. This may be null.
     */
    public static final int runtimeError(Context context, String s, Throwable throwable) {
        return runtimeError(context, s, null, throwable);
    }

    /**
     * Report the details of the specified exception on the specified stream,
     * with a message.
     * @param out Stream.
     * @param t Throwable.
     * @param msg Message.
     * @param details of the exception (possibly empty).
     */
    private static void reportDetails(PrintStream out, Throwable t, String msg, String details) {
        if (RuntimeEnvironment.returnExcepToIDE()) {
            out.println("\n" + PGM + ":" + RuntimeEnvironment.getIDEComponentDesc());
        }
        else {
            out.println("\n" + PGM + ":");
        }
        if (msg != null || details != null) {
            String m = (msg == null) ? "" : msg;
            String d = (details == null) ? "" : details;
            out.println(m + "\n" + d);
        }
        // A fresh Throwable is created so that a call without an exception still prints the stack
        // of the reporting site.
        if (t == null) {
            t = new Throwable();
        }
        dumpCobolStack(t);
        t.printStackTrace(out);
    }

    /**
     * Test the specified exception to see if it requires an automatic dump.
     * The answer is true unless the exception is an AbendException with the
     * noDump flag set to true.
     * @param exception an Exception or Error being examined by a dump exit or
     *                  a catch block.
     * @return True if a dump is required.
     */
    public static boolean isDumpRequested(Throwable exception) {
        try {
            if (exception == null) {
                return true;
            }
            if (!(exception instanceof AbendException)) {
                return true;
            }
            AbendException ae = (AbendException) exception;
            return ae.hasDump();
        }
        catch (Exception e) {
            return true;
        }
    }

    /**
     * Provides a description to a dump exit.
     * @param exception an Exception or Error being examined by a dump exit or
     *                  a catch block.
     * @return Description from the exception to display to the user on a
     *         COBOL format dump. If there is no such description the string
     *         representation of the Exception object is returned.
     */
    public static String getDumpMessage(Throwable exception) {
        try {
            if (exception instanceof AbendException) {
                AbendException ae = (AbendException) exception;
                return ae.getDumpMessage();
            }
        }
        catch (Exception e) {
            ;
        }
        // Throws NullPointerException when exception is null.
        return exception.toString();
    }

    /**
     * Handle a runtime error of the specified type, dump the program,
     * etc.
     * @param msg Message.
     * @param details of the exception (possibly empty).
     * @param t Throwable to report.
     * @return <code>IGNORE_EXCEPTION     (0) - ignore the error<br>
     * RETHROW_EXCEPTION    (1) - throw an exception upwards<br>
     * EXIT_PROGRAM         (2) - terminate the program</code>
     *
     */
    private static int internalRuntimeError(String msg, String details, Throwable t) {

        // If we're not in the main application context, do not attempt to display
        // information to the operator or exit. Instead we simply throw an
        // exception.

        if (!Context.isMainApplication()) {
            return RETHROW_EXCEPTION;
        }

        if (t instanceof AbendException) {
            AbendException ae = (AbendException) t;
            if (ae.hasBeenPresented()) {
                return RETHROW_EXCEPTION;
            }
            ae.setPresented(true);
        }

        String paramCobolException;
        paramCobolException = RuntimeEnvironment.getGlobalParameter("COBOL-EXCEPTION");

        boolean textModeOnly = false;
        if (paramCobolException != null) {
            paramCobolException = paramCobolException.trim().toUpperCase();
            if (paramCobolException.length() > 0) {
                if (paramCobolException.indexOf('D') >= 0) {
                    reportDetails(CobolException.out, t, msg, details);
                }
                switch (paramCobolException.charAt(0)) {
                case 'C':
                case 'P':
                    if (paramCobolException.equalsIgnoreCase("PROMPT")) {
                        break;
                    }
                    return RETHROW_EXCEPTION;
                case 'T':
                    textModeOnly = true;
                    break;
                case 'X':
                case 'E':
                    return EXIT_PROGRAM;
                case 'S':
                case 'I':
                    return IGNORE_EXCEPTION;
                default:
                    break;
                }
            }
        }

        /*
         * Popup dialog, wait for response. If the dialog fails to display, try
         * the command line.
         */
        if (!textModeOnly) {
            // The lock ensures only one dialog is shown at a time across threads. If the dialog
            // cannot be built or shown, for example in a headless JVM, the console prompt is used
            // instead.
            synchronized (CobolException.class) {
                try {
                    CobolExceptionDialog cobolException = new CobolExceptionDialog(msg, details, t);
                    cobolException.setVisible(true);
                    // Blocks until a button or a window close sets the result. An interrupt gives
                    // -1, which callers handle as their default case.
                    int result = cobolException.getResult();
                    cobolException.setVisible(false);
                    cobolException.dispose();
                    return result;
                }
                catch (Throwable x) {
                    textModeOnly = true;
                }
            }
        }

        /*
         * Dialog did not display. Output the message and prompt on the console.
         */
        if (CobolException.out == null) {
            return RETHROW_EXCEPTION;
        }

        CobolException.out.println("");
        CobolException.out.println("*** " + msg + " ***");
        CobolException.out.println("");

        String text = null;
        int counter;
        try {
            counter = 0;
            // At most 16 answers are read. An empty answer or end of input stops the loop, and
            // "Details" prints the report and asks again.
            while (counter < 16) {
                text = Dialog.singleLineOfTextInput("Details, Ignore, Proceed, Exit: ");
                if (text == null || text.length() <= 0) {
                    break;
                }
                text = text.toUpperCase();

                // IGNORE

                if (text.startsWith("I") || text.startsWith("S")) {
                    return IGNORE_EXCEPTION;
                }

                // PROCEED

                if (text.startsWith("P") || text.startsWith("C")) {
                    return RETHROW_EXCEPTION;
                }

                // EXIT

                if (text.startsWith("E") || text.startsWith("X")) {
                    return EXIT_PROGRAM;
                }

                // DETAILS

                if (text.startsWith("D")) {
                    reportDetails(CobolException.out, t, msg, details);
                }
                ++counter;
            }
        }
        catch (Exception e) {
            ;
        }

        // Exit if no response other than details is received.

        reportDetails(CobolException.out, t, msg, details);
        return EXIT_PROGRAM;

    }

    /**
     * Runtime disposition dialog.
     */
    static class CobolExceptionDialog extends Frame implements ActionListener, WindowListener {

        private Container centerPanel;
        private Button detailsButton;
        private CardLayout cardLayout;
        private TextArea textArea;
        private Button ignoreButton;
        private Button proceedButton;
        private Button exitButton;

        private static final String PANEL_DETAILS_BUTTON = "button";
        private static final String PANEL_TRACE_DISPLAY = "trace";

        /**
         * Used only if notify happens without a result being chosen.
         */
        private int resultCode = IGNORE_EXCEPTION;

        /**
         * Constructor.
         * @param msg     Main message.
         * @param details Additional message text.
         * @param t Throwable.
         */
        CobolExceptionDialog(String msg, String details, Throwable t) {
            super("COBOL Runtime Exception");
            setBackground(SystemColor.control);
            setForeground(SystemColor.controlText);

            Panel northPanel = new Panel();
            northPanel.setLayout(new GridLayout(0, 1));
            Label label = new Label(msg, Label.CENTER);
            northPanel.add(label);

            centerPanel = new Panel();
            centerPanel.setLayout(cardLayout = new CardLayout());

            Panel detailsButtonPanel = new Panel();
            detailsButtonPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));
            detailsButton = new Button(DETAILS);
            detailsButtonPanel.add(detailsButton);
            centerPanel.add(PANEL_DETAILS_BUTTON, detailsButtonPanel);

            String traceMessage = null;

            if (t != null) {
                StringBufferOutput stackTrace = new StringBufferOutput();
                PrintWriter printWriter = new PrintWriter(stackTrace);
                if (details != null) {
                    printWriter.println(details);
                    printWriter.println("");
                }
                t.printStackTrace(printWriter);
                printWriter.close();
                traceMessage = stackTrace.toString().trim();
            }

            // After this fallback traceMessage is never null, so the trace card is always added.
            if (traceMessage == null || traceMessage.length() == 0) {
                traceMessage = details;
                if (traceMessage == null) {
                    traceMessage = "No trace information available.";
                }
            }

            if (traceMessage != null) {
                Panel tracePanel = new Panel();
                tracePanel.setLayout(new BorderLayout());

                // TextArea
                textArea = new TextArea(traceMessage, 5, 60, TextArea.SCROLLBARS_VERTICAL_ONLY);
                tracePanel.add(textArea);
                textArea.setEditable(false);
                centerPanel.add(PANEL_TRACE_DISPLAY, tracePanel);
            }

            // Build south panel.

            Panel southPanel = new Panel();
            southPanel.setLayout(new FlowLayout(FlowLayout.RIGHT));

            ignoreButton = new Button(IGNORE);
            proceedButton = new Button(PROCEED);
            exitButton = new Button(EXIT + " Program");

            southPanel.add(ignoreButton);
            southPanel.add(proceedButton);
            southPanel.add(exitButton);

            // Listen interested events.
            ignoreButton.addActionListener(this);
            proceedButton.addActionListener(this);
            exitButton.addActionListener(this);
            detailsButton.addActionListener(this);

            // Select card.
            cardLayout.show(centerPanel, PANEL_DETAILS_BUTTON);

            // build dialog.

            setLayout(new BorderLayout());
            add("North", northPanel);
            add("Center", centerPanel);
            add("South", southPanel);
            addWindowListener(this);
        }

        @Override
        public void addNotify() {
            // Sizing and centering happen once the native peer exists, so pack sees real component
            // sizes.
            super.addNotify();
            pack();
            center();
        }

        /**
         * Center this frame in the screen.
         */
        public void center() {
            Dimension ourSize = this.getSize();
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
            setLocation((screenSize.width - ourSize.width) / 2, (screenSize.height - ourSize.height) / 2);
        }

        // Event handling.

        /** Response to action events. */
        @Override
        public void actionPerformed(ActionEvent event) {
            Object source = event.getSource();
            if (source == detailsButton) {
                cardLayout.show(centerPanel, PANEL_TRACE_DISPLAY);
            }
            else if (source == ignoreButton) {
                setResult(IGNORE_EXCEPTION);
            }
            else if (source == proceedButton) {
                setResult(RETHROW_EXCEPTION);
            }
            else if (source == exitButton) {
                setResult(EXIT_PROGRAM);
            }
        }

        /** Response to window events. */
        @Override
        public void windowClosing(WindowEvent e) {
            // Closing the window counts as choosing Exit Program.
            setResult(EXIT_PROGRAM);
        }

        /** Response to window events. */
        @Override
        public void windowActivated(WindowEvent e) {
        }

        /** Response to window events. */
        @Override
        public void windowClosed(WindowEvent e) {
        }

        /** Response to window events. */
        @Override
        public void windowDeactivated(WindowEvent e) {
        }

        /** Response to window events. */
        @Override
        public void windowDeiconified(WindowEvent e) {
        }

        /** Response to window events. */
        @Override
        public void windowIconified(WindowEvent e) {
        }

        /** Response to window events. */
        @Override
        public void windowOpened(WindowEvent e) {
        }

        /**
         * Set the result code and signal the main dialog thread to continue
         * processing.
         * @param result Result code.
         */
        synchronized final void setResult(int result) {
            try {
                resultCode = result;
            }
            catch (Exception e) {
                resultCode = -1;
            }
            notify();
        }

        /**
         * Wait for a notification that the result code has been set, and then
         * return it as the result of this dialog.
         */
        synchronized final int getResult() {
            try {
                wait();
            }
            catch (InterruptedException e) {
                return -1;
            }
            return resultCode;
        }

    } // end class CobolExceptionDialog

    /**
     * Output stream that collects the written bytes into a string buffer.
     */
    static class StringBufferOutput extends OutputStream {

        private StringBuffer result = new StringBuffer();

        @Override
        public String toString() {
            return result.toString();
        }

        @Override
        public void close() throws IOException {
        }

        @Override
        public void flush() throws IOException {
        }

        @Override
        public void write(byte[] b) throws IOException {
            if (b != null) {
                result.append(new String(b));
            }
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            result.append(new String(b, off, len));
        }

        @Override
        public void write(int b) {
            result.append((char) b);
        }

    } // end class StringBufferOutput

}
