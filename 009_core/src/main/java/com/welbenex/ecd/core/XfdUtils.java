/*
 * Turns an XFD XML layout file into SQL text: either a CREATE TABLE column listing, or a CREATE
 * VIEW that slices one binary data column of a table into typed columns by byte offset and length.
 * Each generator makes one StAX pass over the file and acts only on start tags named dataset
 * (which gives the table name) and column (name, sqltype, piclen, place, length, offset), printing
 * one SQL line per column. Output goes to System.out, which is swapped for a file stream when an
 * output path is given and restored in a finally block. The view generators first print helper
 * function definitions for the target database, so the script creates them before the view that
 * calls them. Parse and I/O errors are printed to stderr instead of thrown, and a non-numeric
 * offset ends the process.
 */
package com.welbenex.ecd.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;
import javax.xml.stream.events.XMLEvent;

/**
 * Static-only utility with no fields: every value lives in locals of a single call. The one piece
 * of global state it touches is System.out, which the generators replace for the length of a call
 * when an output file is named and put back afterwards.
 */
public class XfdUtils {

    /**
     * Selects the SQL dialect for generateView: MYSQL has its own generator, while POSTGRES, DB2
     * and ORACLE are all routed to the Postgres generator and its PL/pgSQL helpers.
     */
    public enum Database {
        POSTGRES,
        MYSQL,
        DB2,
        ORACLE;
    }

    /**
     * Command-line entry point. The first argument is the XFD file and the optional second one is
     * the DDL output path. With a single argument the DDL is printed to the console. The
     * two-argument generateDDL overload supplies the remaining defaults.
     */
    public static void main(String args[]) {
        // An empty argument array is rejected before any file is opened. The message shows the
        // expected order of the input and output arguments.
        if (args.length < 1) {
            throw new IllegalArgumentException("Arguments required ==> Input:xfd_xml_file, [Output:outputDDL_file]");
        }
        String xfdFile = args[0];
        String outputFile = null;
        // When no second argument is given, outputFile stays null, and generateDDL reads that as
        // "keep writing to the current System.out".
        if (args.length > 1) {
            outputFile = args[1];
        }
        // Errors during generation are reported inside generateDDL and do not reach main, so the
        // process exits normally unless the offset path calls System.exit.
        XfdUtils.generateDDL(xfdFile, outputFile);
    }

    /**
     * Convenience overload for console output: passing null as the path means no redirection
     * happens and the DDL goes to whatever System.out is at call time.
     */
    public static void generateDDL(String xfdFile) {
        XfdUtils.generateDDL(xfdFile, null);
    }

    /**
     * Fills in POSTGRES and fixed-width text (varying false) as the defaults for the four-argument
     * overload.
     */
    public static void generateDDL(String xfdFile, String outputFile) {
        XfdUtils.generateDDL(xfdFile, outputFile, Database.POSTGRES, false);
    }

    /**
     * Reads the XFD file in one streaming pass and prints a CREATE TABLE whose columns follow the
     * column elements in document order. Each column's SQL type is chosen from its sqltype
     * attribute, with piclen and place supplying width, precision and scale. The method writes to
     * System.out, optionally redirected to outputFile for the duration of the call.
     */
    public static void generateDDL(String xfdFile, String outputFile, Database database, boolean varying) {
        // The console stream is saved before any redirection so the finally block can put it back.
        // Without this, every later print in the JVM would keep going into the output file.
        PrintStream originalOut = System.out;
        try {
            PrintStream ps = null;
            // Only a non-null path redirects. new PrintStream(File) creates the file or truncates
            // an existing one, and throws FileNotFoundException if it cannot be opened; that
            // exception is an IOException and is handled by the IOException catch below.
            if (outputFile != null) {
                ps = new PrintStream(new File(outputFile));
                System.setOut(ps);
            }

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Disable XXE
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false); // disable external entities
            // FileReader decodes with the platform default charset, and because the reader is
            // built from characters rather than bytes, the encoding named in the XML prolog does
            // not decide how non-ASCII names are read.
            XMLStreamReader streamReader =
                    inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFile)));

            String tableName;
            String dataType;
            String gnuCobolType;
            String gnuCobolUsage;
            String piclen = null;
            String picType = null;
            String place = null;
            String sqltype = null;
            // The separator starts as a single space and becomes a comma after the first column,
            // giving lines such as " A CHAR(1)" then ",B INTEGER". Writing the comma in front of
            // each later column avoids a trailing comma before the closing parenthesis without
            // knowing which column is last.
            String first_sep = " ";
            boolean isFirst = true;
            String columnName;
            String cobolOffset = null;
            String length = null;


            // Pulls one event per next() call until the document ends. Only START_ELEMENT events
            // produce output; the rest pass through the switch unchanged.
            while (streamReader.hasNext()) {
                int eventType = streamReader.next();
                // Every per-column value is cleared on each event, so an attribute missing from
                // one column element cannot inherit the previous column's value. For example, a
                // column without place would otherwise reuse the scale of the column before it.
                tableName = null;
                columnName = null;
                dataType = null;
                gnuCobolType = null;
                gnuCobolUsage = null;
                piclen = null;
                place = null;
                sqltype = null;
                picType = null;
                cobolOffset = null;
                length = null;
                int cobolOffsetInt = 0;
                // End tags, text and comments fall out of the switch silently, and nesting is not
                // checked. As a result, a column element anywhere in the document produces a line,
                // whether or not it sits inside a dataset.
                switch (eventType) {
                    case XMLEvent.START_ELEMENT:
                        if (streamReader.getLocalName().equals("dataset")) {
                            // Attributes are matched by local name, so namespace prefixes are
                            // ignored. If the dataset has no name attribute, tableName stays null
                            // and string concatenation prints the word null in the statement.
                            for (int i = 0; i < streamReader.getAttributeCount(); i++) {
                                if (streamReader.getAttributeLocalName(i).equals("name")) {
                                    tableName = streamReader.getAttributeValue(i);
                                }
                            }
                            // The header is printed once per dataset start tag, but the closing
                            // ");" is printed only once after the whole document, so the input is
                            // expected to hold a single dataset.
                            System.out.println("CREATE TABLE "+tableName);
                            System.out.println("(");
                        }
                        else if (streamReader.getLocalName().equals("column")) {
                            // Attribute order in the element does not matter. Attributes other
                            // than the five tested here are skipped, including length and offset,
                            // which only the view generators read.
                            for (int i = 0; i < streamReader.getAttributeCount(); i++) {
                                String localName = streamReader.getAttributeLocalName(i);
                                if (localName.equals("name")) {
                                    columnName = streamReader.getAttributeValue(i);
                                } else if (localName.equals("sqltype")) {
                                    sqltype = streamReader.getAttributeValue(i);
                                } else if (localName.equals("piclen")) {
                                    piclen = streamReader.getAttributeValue(i);
                                } else if (localName.equals("place")) {
                                    place = streamReader.getAttributeValue(i);
                                } else if (localName.equals("usage")) {
                                    picType = streamReader.getAttributeValue(i);
                                }
                            }
                            // sqltype must be present on every column. Without it, equals is
                            // called on null, and the NullPointerException goes to the catch-all
                            // below, leaving a partial statement. Type A becomes fixed-width CHAR:
                            // name CUST-NAME with piclen 30 prints " CUST-NAME" padded to 35
                            // characters, followed by "CHAR(30)" padded to 15.
                            if (sqltype.equals("A")) {
                                System.out.println(first_sep + String.format("%1$-35s%2$-15s", columnName, "CHAR" + "(" + piclen + ")"));
                            } else if (sqltype.equals("NZ") || sqltype.equals("NP")) {
                                dataType = "NUMERIC";
                                piclen = piclen + (place != null ? "," + place : "");
                                System.out.println(first_sep + String.format("%1$-35s%2$-15s", columnName, dataType + "(" + piclen + ")"));
                            } else {
                                dataType = "INTEGER";
                                piclen = piclen;
                                System.out.println(first_sep + String.format("%1$-35s%2$-15s", columnName, dataType));
                            }
                            // The flag makes the separator change exactly once, right after the
                            // first column line has been printed; every later column line starts
                            // with the comma.
                            if (isFirst) {
                                first_sep = ",";
                                isFirst = false;
                            }
                        }
                        break;
                }
            }

            // The closing parenthesis and statement terminator are printed after the event loop
            // has reached the end of the document.
            System.out.println(");");

        } catch (FactoryConfigurationError e) {
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The original stream is restored only when it was replaced, so a run without an
            // output file leaves whatever System.out the caller had in place.
            if (outputFile != null) {
                System.setOut(originalOut);
            }
        }
    }

    /**
     * Console variant of generateView; a null output path means no redirection.
     */
    public static void generateView(String xfdFile) {
        XfdUtils.generateView(xfdFile, null);
    }

    /**
     * Uses POSTGRES and fixed-width character columns as defaults.
     */
    public static void generateView(String xfdFile, String outputFile) {
        XfdUtils.generateView(xfdFile, outputFile, Database.POSTGRES, false);
    }

    /**
     * Chooses a view generator by dialect and passes the path and varying flag through unchanged.
     * A null database makes the enum switch throw NullPointerException before any file is opened.
     */
    public static void generateView(String xfdFile, String outputFile, Database database, boolean varying) {
        switch (database) {
            // POSTGRES, DB2, ORACLE and the default branch all call the Postgres generator, so
            // their output is identical; only MYSQL changes the syntax of the script.
            case POSTGRES:
                XfdUtils.generatePostgresView(xfdFile, outputFile, varying);
                break;
            case MYSQL:
                XfdUtils.generateMySQLView(xfdFile, outputFile, varying);
                break;
            case DB2:
                XfdUtils.generatePostgresView(xfdFile, outputFile, varying);
                break;
            case ORACLE:
                XfdUtils.generatePostgresView(xfdFile, outputFile, varying);
                break;
            default:
                XfdUtils.generatePostgresView(xfdFile, outputFile, varying);
                break;
        }
    }

    /**
     * Prints a Postgres script: the helper function definitions first, then CREATE VIEW
     * <name>_view selecting from the table named by the dataset. Each column becomes one
     * expression that cuts the column's bytes out of the table's data column by offset and length
     * and converts them. Type A is cast to char(piclen) or character varying, NZ is decoded by
     * zoned_numeric_bytes, NP by unpack_numeric_bytes, and any other sqltype by bytea_to_int.
     * Redirection and error reporting work as in generateDDL.
     */
    public static void generatePostgresView(String xfdFile, String outputFile, boolean varying) {
        PrintStream originalOut = System.out;
        try {
            PrintStream ps = null;
            if (outputFile != null) {
                ps = new PrintStream(new File(outputFile));
                System.setOut(ps);
            }

            // The helpers are printed before the view, so running the output top to bottom creates
            // the functions before the view definition refers to them.
            XfdUtils.printPostgresFunctions();

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Disable XXE
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false); // disable external entities
            XMLStreamReader streamReader =
                    inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFile)));

            // Unlike the per-column values, tableName is not cleared inside the loop. The column
            // expressions and the final FROM clause all reuse the name read from the dataset start
            // tag.
            String tableName = null;
            String dataType;
            String gnuCobolType;
            String gnuCobolUsage;
            String piclen = null;
            String picType = null;
            String place = null;
            String sqltype = null;
            String length = null;
            // Starts empty because each column line already carries five spaces of indent. The
            // first expression gets no separator, and each later one gets a leading comma.
            String first_sep = "";
            boolean isFirst = true;
            String columnName;
            String cobolOffset = null;;

            // One pass, one event per iteration; only start tags named dataset or column produce
            // output.
            while (streamReader.hasNext()) {
                int eventType = streamReader.next();
                columnName = null;
                dataType = null;
                gnuCobolType = null;
                gnuCobolUsage = null;
                piclen = null;
                piclen = null;
                place = null;
                sqltype = null;
                picType = null;
                cobolOffset = null;
                length = null;
                // cobolOffsetInt is declared inside the loop and starts at 0 for each event, so a
                // column without an offset attribute is written with position 0 in its substring
                // call.
                int cobolOffsetInt = 0;
                switch (eventType) {
                    case XMLEvent.START_ELEMENT:
                        // Each dataset start tag prints its own CREATE VIEW header, while FROM is
                        // printed once at the end using the last name read.
                        if (streamReader.getLocalName().equals("dataset")) {
                            /* get the table name from the xfd */
                            for (int i = 0; i < streamReader.getAttributeCount(); i++) {
                                if (streamReader.getAttributeLocalName(i).equals("name")) {
                                    tableName = streamReader.getAttributeValue(i);
                                }
                            }
                            System.out.println("CREATE VIEW " + tableName + "_view AS");
                            System.out.println("SELECT");
                        } else if (streamReader.getLocalName().equals("column")) {
                            // Besides name, sqltype, piclen and place, this generator reads length
                            // (the byte count passed to substring and the helpers) and offset (the
                            // column's starting byte in the record).
                            for (int i = 0; i < streamReader.getAttributeCount(); i++) {
                                String localName = streamReader.getAttributeLocalName(i);
                                if (localName.equals("name")) {
                                    columnName = streamReader.getAttributeValue(i);
                                } else if (localName.equals("sqltype")) {
                                    sqltype = streamReader.getAttributeValue(i);
                                } else if (localName.equals("length")) {
                                    length = streamReader.getAttributeValue(i);
                                } else if (localName.equals("piclen")) {
                                    piclen = streamReader.getAttributeValue(i);
                                } else if (localName.equals("place")) {
                                    place = streamReader.getAttributeValue(i);
                                } else if (localName.equals("offset")) {
                                    cobolOffset = streamReader.getAttributeValue(i);
                                    // A non-numeric offset prints the stack trace and ends the JVM
                                    // with exit status 99. Because System.exit does not return,
                                    // the finally block below does not run to restore System.out.
                                    try {
                                        cobolOffsetInt = Integer.parseInt(cobolOffset);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        System.exit(99);
                                    }
                                    cobolOffsetInt = cobolOffsetInt + 1; // add 1 bc cobol is using index 0
                                }
                            }
                            // Text columns are cut straight out of the data column and cast. For
                            // example, offset 10, length 20 and piclen 20 print
                            // substring(T.data,11,20)::char(20) AS NAME, because the zero-based
                            // offset becomes the 1-based position 11. With varying, the cast is to
                            // character varying, and piclen does not appear.
                            if (sqltype.equals("A")) {
                                String type = "";
                                if (varying) {
                                    type = "character varying";
                                } else {
                                    type = "char(" + piclen + ")";
                                }
                                System.out.println("     " + first_sep + "substring(" + tableName + ".data," + cobolOffsetInt + "," + length + ")::" + type + " AS " + columnName);
                            } else if (sqltype.equals("NZ") || sqltype.equals("NP")) {
                                dataType = "numeric";
                                piclen = "(" + piclen + (place != null ? "," + place : "") + ")";
                                if (sqltype.equals("NZ")) {
                                    // Zoned values are decoded by zoned_numeric_bytes, which is
                                    // printed earlier in this output. It returns signed text,
                                    // which the ::numeric cast parses. The place attribute, when
                                    // given, scales it as on the packed path.
                                    System.out.println("     " + first_sep + "zoned_numeric_bytes(" + tableName + ".data," + cobolOffsetInt + "," + length + ")::" + dataType + zonedScale(place) + " AS " + columnName);
                                } else {
                                    // unpack_numeric_bytes returns signed digit text with no
                                    // decimal point, so the scale is applied by multiplying with a
                                    // literal built from place. With place 2, format "%02d" turns
                                    // 1 into "01" and the multiplier becomes ".01". Bytes 12 3C
                                    // then unpack to "+123", which gives 1.23.
                                    if (place != null) {
                                        String divisor = "1";
                                        int numZeros = 1;
                                        try {
                                            numZeros = Integer.parseInt(place);
                                        } catch (NumberFormatException e) { numZeros = 1; }
                                        String formatSpecifier = "%0" + numZeros + "d";
                                        divisor = "." + String.format(formatSpecifier, 1);
                                        piclen = "(" + piclen + "," + place + ")";

                                        System.out.println("     " + first_sep + "unpack_numeric_bytes(" + tableName + ".data," + cobolOffsetInt + "," + length + ")::" + dataType + " * " + divisor + " AS " + columnName);
                                    } else {
                                        piclen = "(" + piclen + ")";
                                        System.out.println("     " + first_sep + "unpack_numeric_bytes(" + tableName + ".data," + cobolOffsetInt + "," + length + ")::" + dataType + " AS " + columnName);
                                    }
                                }
                            } else { /* it's binary */
                                dataType = "integer";
                                piclen = piclen + "," + "0";
                                System.out.println("     " + first_sep + "bytea_to_int(substring(" + tableName + ".data," + cobolOffsetInt + "," + length + ")," + length + ") AS " + columnName);
                            }
                            // The separator becomes a comma once the first expression has been
                            // printed, whatever its column type.
                            if (isFirst) {
                                first_sep = ",";
                                isFirst = false;
                            }
                        }
                        break;
                }
            }

            // A single FROM clause serves the whole view, naming the table whose data column every
            // expression reads. The separate ";" line ends the CREATE VIEW statement.
            System.out.println("  FROM " + tableName);
            System.out.println(";");

        } catch (FactoryConfigurationError e) {
            // As in generateDDL, errors go to stderr and the method returns normally, leaving any
            // text printed before the failure in place.
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Puts the console stream back only when an output file replaced it.
            if (outputFile != null) {
                System.setOut(originalOut);
            }
        }
    }

    /**
     * Same single pass as the Postgres generator, but written in MySQL syntax. It uses the helpers
     * from printMySQLFunctions, cast(... as type) instead of ::type, decimal instead of numeric,
     * varchar(piclen) for varying text, and blob_to_int for binary columns. Unlike the Postgres
     * branch, the decimal casts carry piclen and place as precision and scale.
     */
    public static void generateMySQLView(String xfdFile, String outputFile, boolean varying) {
        PrintStream originalOut = System.out;
        try {
            PrintStream ps = null;
            if (outputFile != null) {
                ps = new PrintStream(new File(outputFile));
                System.setOut(ps);
            }

            // The helpers are printed first, so the CREATE FUNCTION statements come before the
            // CREATE VIEW that calls them.
            XfdUtils.printMySQLFunctions();

            XMLInputFactory inputFactory = XMLInputFactory.newInstance();
            // Disable XXE
            inputFactory.setProperty("javax.xml.stream.isSupportingExternalEntities", false); // disable external entities
            XMLStreamReader streamReader =
                    inputFactory.createXMLStreamReader(new BufferedReader(new FileReader(xfdFile)));

            // tableName survives across events so that the column expressions and the FROM line
            // can use the dataset's name.
            String tableName = null;
            String dataType;
            String gnuCobolType;
            String gnuCobolUsage;
            String piclen = null;
            String picType = null;
            String place = null;
            String sqltype = null;
            String length = null;
            // Empty at first so the first expression has no leading comma; it becomes "," after
            // the first column.
            String first_sep = "";
            boolean isFirst = true;
            String columnName;
            String cobolOffset = null;
            ;

            while (streamReader.hasNext()) {
                int eventType = streamReader.next();
                dataType = null;
                gnuCobolType = null;
                gnuCobolUsage = null;
                piclen = null;
                columnName = null;
                piclen = null;
                place = null;
                sqltype = null;
                picType = null;
                cobolOffset = null;
                length = null;
                // Starts at 0 for each event, so a column without an offset is written with
                // position 0.
                int cobolOffsetInt = 0;
                switch (eventType) {
                    case XMLEvent.START_ELEMENT:
                        // A CREATE VIEW header is printed for each dataset start tag, and the FROM
                        // line is printed once after the loop.
                        if (streamReader.getLocalName().equals("dataset")) {
                            /* get the table name from the xfd */
                            for (int i = 0; i < streamReader.getAttributeCount(); i++) {
                                if (streamReader.getAttributeLocalName(i).equals("name")) {
                                    tableName = streamReader.getAttributeValue(i);
                                }
                            }
                            System.out.println("CREATE VIEW " + tableName + "_view AS");
                            System.out.println("SELECT");
                        } else if (streamReader.getLocalName().equals("column")) {
                            // Reads the same six attributes as the Postgres generator, matched by
                            // local name in any order.
                            for (int i = 0; i < streamReader.getAttributeCount(); i++) {
                                String localName = streamReader.getAttributeLocalName(i);
                                if (localName.equals("name")) {
                                    columnName = streamReader.getAttributeValue(i);
                                } else if (localName.equals("sqltype")) {
                                    sqltype = streamReader.getAttributeValue(i);
                                } else if (localName.equals("length")) {
                                    length = streamReader.getAttributeValue(i);
                                } else if (localName.equals("piclen")) {
                                    piclen = streamReader.getAttributeValue(i);
                                } else if (localName.equals("place")) {
                                    place = streamReader.getAttributeValue(i);
                                } else if (localName.equals("offset")) {
                                    cobolOffset = streamReader.getAttributeValue(i);
                                    // A bad offset prints the stack trace and stops the JVM with
                                    // status 99, before the finally block could restore
                                    // System.out.
                                    try {
                                        cobolOffsetInt = Integer.parseInt(cobolOffset);
                                    } catch (NumberFormatException e) {
                                        e.printStackTrace();
                                        System.exit(99);
                                    }
                                    cobolOffsetInt = cobolOffsetInt + 1; // add 1 bc cobol is using index 0
                                }
                            }
                            // For example, offset 0, length 8 and piclen 8 print
                            // cast(substring(T.data,1,8) as char(8)) AS NAME. With varying, the
                            // type becomes varchar(8), so piclen is kept as the length.
                            if (sqltype.equals("A")) {
                                String type = "";
                                if (varying) {
                                    type = "varchar(" + piclen + ")";
                                } else {
                                    type = "char(" + piclen + ")";
                                }

                                System.out.println("     " + first_sep + "cast(substring(" + tableName + ".data," + cobolOffsetInt + "," + length + ") as " + type + ") AS " + columnName);
                            } else if (sqltype.equals("NZ") || sqltype.equals("NP")) {
                                // NZ and NP both end in a cast to decimal, whose precision and
                                // scale come from piclen and place.
                                dataType = "decimal";
                                if (sqltype.equals("NZ")) {
                                    // piclen is rewritten as the "(p[,s])" suffix of the decimal
                                    // type: piclen 5 with place 2 gives "(5,2)", and piclen 5
                                    // alone gives "(5)".
                                    piclen = "(" + piclen + (place != null ? "," + place : "") + ")";
                                    // The zoned text is scaled by place, when given, and then
                                    // cast to decimal(piclen[,place]).
                                    System.out.println("     " + first_sep + "cast(zoned_numeric_bytes(" + tableName + ".data," + cobolOffsetInt + "," + length + ")" + zonedScale(place) + " as " + dataType + piclen + ") AS " + columnName);
                                } else {
                                    // Packed with a scale: the unpacked text is multiplied by the
                                    // divisor inside the cast. With piclen 7 and place 2 the line
                                    // reads cast((unpack_numeric_bytes(T.data,5,4) *.01) as
                                    // decimal(7,2)) AS X, assuming offset 4 and length 4.
                                    if (place != null) {
                                        String divisor = "1";
                                        int numZeros = 1;
                                        try {
                                            numZeros = Integer.parseInt(place);
                                        } catch (NumberFormatException e) { numZeros = 1; }
                                        String formatSpecifier = "%0" + numZeros + "d";
                                        divisor = "." + String.format(formatSpecifier, 1);
                                        piclen = "(" + piclen + "," + place + ")";

                                        System.out.println("     " + first_sep + "cast((unpack_numeric_bytes(" + tableName + ".data," + cobolOffsetInt + "," + length + ") *" + divisor + ") as " + dataType + piclen + ") AS " + columnName);
                                    } else {
                                        piclen = "(" + piclen + ")";
                                        System.out.println("     " + first_sep + "cast(unpack_numeric_bytes(" + tableName + ".data," + cobolOffsetInt + "," + length + ") as " + dataType + piclen + ") AS " + columnName);
                                    }

                                }
                            } else { /* it's binary */
                                // blob_to_int receives the byte slice and its length. It reads the
                                // slice as an unsigned hex number and folds values above
                                // 2147483647 into negative integers.
                                dataType = "integer";
                                piclen = piclen + "," + "0";
                                System.out.println("     " + first_sep + "blob_to_int(substring(" + tableName + ".data," + cobolOffsetInt + "," + length + ")," + length + ") AS " + columnName);
                            }
                            // The separator becomes a comma after the first expression of the
                            // view.
                            if (isFirst) {
                                first_sep = ",";
                                isFirst = false;
                            }
                        }
                        break;
                }
            }
            // One FROM clause naming the table whose data column the expressions read.
            System.out.println("  FROM " + tableName);

        } catch (FactoryConfigurationError e) {
            // Errors are reported on stderr and the method returns normally; text printed before
            // the failure stays in the output.
            System.err.println("FactoryConfigurationError" + e.getMessage());
        } catch (XMLStreamException e) {
            System.err.println("XMLStreamException" + e.getMessage());
        } catch (IOException e) {
            e.printStackTrace();
            System.err.println("IOException" + e.getMessage());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // The console stream is restored only if it was replaced at the start.
            if (outputFile != null) {
                System.setOut(originalOut);
            }
        }
    }

    /**
     * Builds the multiplier suffix for zoned columns from place. null gives "" (no scaling), "2"
     * gives " * .01" and "3" gives " * .001". A non-numeric place falls back to 1 and gives " *
     * .1", while zero or a negative count gives "", so String.format only runs with a width of at
     * least 1. The leading space lets the suffix follow both "::numeric" and the closing
     * parenthesis of the MySQL call.
     */
    private static String zonedScale(String place) {
        int numZeros = 1;
        if (place == null) {
            return "";
        }
        try {
            numZeros = Integer.parseInt(place);
        } catch (NumberFormatException e) { numZeros = 1; }
        return numZeros > 0 ? " * ." + String.format("%0" + numZeros + "d", 1) : "";
    }

    /**
     * Writes a fixed PL/pgSQL script of four functions, each declared with CREATE OR REPLACE in
     * the public schema, so running the generated file again redefines them instead of failing.
     * The view lines call bytea_to_int, unpack_numeric_bytes and zoned_numeric_bytes, and their
     * argument order (data, 1-based start, byte length) must match the signatures declared here.
     */
    private static void printPostgresFunctions() {
        // bytea_to_int combines 1 to 4 bytes big-endian (00 00 01 00 gives 256) and raises an
        // error for other sizes. pack_numeric_bytes removes ".", "+" and "-", keeps the second hex
        // digit of each character, appends "c" or "d" for the sign, and left-pads with zeros to
        // twice i_pd_size: "-12.5" with size 3 gives "00125d". unpack_numeric_bytes treats a last
        // hex digit of "d" as minus. zoned_numeric_bytes maps a final character p through y to a
        // minus sign and digit 0 through 9, so "0012r" gives "-00122".
        String functions[] = {
                "-- Function: public.bytea_to_int(bytea, integer)                                              ",
                "                                                                                              ",
                "-- DROP FUNCTION public.bytea_to_int(bytea, integer);                                         ",
                "                                                                                              ",
                "CREATE OR REPLACE FUNCTION public.bytea_to_int(                                               ",
                "    i_bytes bytea,                                                                            ",
                "    i_bytes_len integer)                                                                      ",
                "  RETURNS integer AS                                                                          ",
                "$BODY$               DECLARE                                                                  ",
                "      v_hex_bytes TEXT;                                                                       ",
                "      v_ret_val INTEGER;                                                                      ",
                "      b1 INTEGER;                                                                             ",
                "      b2 INTEGER;                                                                             ",
                "      b3 INTEGER;                                                                             ",
                "      b4 INTEGER;                                                                             ",
                "                                                                                              ",
                "   BEGIN                                                                                      ",
                "       IF i_bytes_len = 1 THEN                                                                ",
                "             b1 = get_byte(i_bytes, 0);                                                       ",
                "             v_ret_val = b1;                                                                  ",
                "       ELSE                                                                                   ",
                "          IF i_bytes_len = 2 THEN                                                             ",
                "                b1 = get_byte(i_bytes, 0);                                                    ",
                "                b2 = get_byte(i_bytes, 1);                                                    ",
                "                v_ret_val = (b1 << 8) + b2;                                                   ",
                "          ELSE                                                                                ",
                "             IF i_bytes_len = 3 THEN                                                          ",
                "                  b1 = get_byte(i_bytes, 0);                                                  ",
                "                  b2 = get_byte(i_bytes, 1);                                                  ",
                "                  b3 = get_byte(i_bytes, 2);                                                  ",
                "                  v_ret_val = (b1 << 16) + (b2 << 8) + b3;                                    ",
                "             ELSE                                                                             ",
                "                IF i_bytes_len = 4 THEN                                                       ",
                "                     b1 = get_byte(i_bytes, 0);                                               ",
                "                     b2 = get_byte(i_bytes, 1);                                               ",
                "                     b3 = get_byte(i_bytes, 2);                                               ",
                "                     b4 = get_byte(i_bytes, 3);                                               ",
                "                     v_ret_val = (b1 << 24) + (b2 << 16) + (b3 << 8) + b4;                    ",
                "                ELSE                                                                          ",
                "                    RAISE EXCEPTION 'Unimplemented integer size --> %', i_bytes_len           ",
                "                         USING HINT = 'Please check with programmer';                         ",
                "                END IF;                                                                       ",
                "             END IF;                                                                          ",
                "          END IF;                                                                             ",
                "       END IF;                                                                                ",
                "                                                                                              ",
                "       return v_ret_val;                                                                      ",
                "                                                                                              ",
                "   END;$BODY$                                                                                 ",
                "  LANGUAGE plpgsql VOLATILE                                                                   ",
                "  COST 100;                                                                                   ",
                "                                                                                              ",
                "                                                                                              ",
                "-- Function: public.pack_numeric_bytes(text, integer)                                         ",
                "                                                                                              ",
                "-- DROP FUNCTION public.pack_numeric_bytes(text, integer);                                    ",
                "                                                                                              ",
                "CREATE OR REPLACE FUNCTION public.pack_numeric_bytes(                                         ",
                "    i_numeric_string text,                                                                    ",
                "    i_pd_size integer)                                                                        ",
                "  RETURNS text AS                                                                             ",
                "$BODY$    DECLARE                                                                             ",
                "                                                                                              ",
                "      v_numeric_string TEXT;                                                                  ",
                "      v_hex_string TEXT := '';                                                                ",
                "      v_ret_pd_string TEXT := '';                                                             ",
                "      v_num_str_len INTEGER := 0;                                                             ",
                "      v_sign_ind INTEGER := 0;                                                                ",
                "      v_remainder INTEGER := 0;                                                               ",
                "      v_hex_size INTEGER := i_pd_size * 2;                                                    ",
                "   BEGIN                                                                                      ",
                "       select position('-' in i_numeric_string) into v_sign_ind;                              ",
                "       select replace(replace(replace(i_numeric_string,'.',''),'+',''),'-','')                ",
                "         into v_numeric_string;                                                               ",
                "       select encode(v_numeric_string::BYTEA,'hex') into v_hex_string;                        ",
                "       select length(v_hex_string) into v_num_str_len;                                        ",
                "                                                                                              ",
                "        FOR i IN 1 .. v_num_str_len LOOP                                                      ",
                "           v_remainder := i % 2;                                                              ",
                "           IF v_remainder = 0 THEN                                                            ",
                "              v_ret_pd_string := v_ret_pd_string || substring(v_hex_string,i,1);              ",
                "           END IF;                                                                            ",
                "        END LOOP;                                                                             ",
                "                                                                                              ",
                "        IF v_sign_ind = 0 THEN                                                                ",
                "           v_ret_pd_string := v_ret_pd_string || 'c'::TEXT;                                   ",
                "        ELSE                                                                                  ",
                "           v_ret_pd_string := v_ret_pd_string || 'd'::TEXT;                                   ",
                "        END IF;                                                                               ",
                "        IF length(v_ret_pd_string) < v_hex_size THEN                                          ",
                "           v_ret_pd_string := lpad(v_ret_pd_string, v_hex_size, '0');                         ",
                "        ELSE                                                                                  ",
                "           v_remainder := length(v_ret_pd_string) - v_hex_size;                               ",
                "           v_ret_pd_string := substring(v_ret_pd_string from v_remainder);                    ",
                "        END IF;                                                                               ",
                "                                                                                              ",
                "        RETURN v_ret_pd_string;                                                               ",
                "    END;$BODY$                                                                                ",
                "  LANGUAGE plpgsql VOLATILE                                                                   ",
                "  COST 100;                                                                                   ",
                "                                                                                              ",
                "                                                                                              ",
                "-- Function: public.unpack_numeric_bytes(bytea, integer, integer)                             ",
                "                                                                                              ",
                "-- DROP FUNCTION public.unpack_numeric_bytes(bytea, integer, integer);                        ",
                "                                                                                              ",
                "CREATE OR REPLACE FUNCTION public.unpack_numeric_bytes(                                       ",
                "    i_bytes bytea,                                                                            ",
                "    i_bytes_start integer,                                                                    ",
                "    i_bytes_len integer)                                                                      ",
                "  RETURNS text AS                                                                             ",
                "$BODY$            DECLARE                                                                     ",
                "        v_length INTEGER;                                                                     ",
                "        v_hex_sign TEXT;                                                                      ",
                "        v_hex_string TEXT;                                                                    ",
                "        v_sign TEXT;                                                                          ",
                "        v_num_edited TEXT;                                                                    ",
                "                                                                                              ",
                "    BEGIN                                                                                     ",
                "        select encode(                                                                        ",
                "        \t\tsubstring(i_bytes ::bytea from i_bytes_start for i_bytes_len),'hex')           ",
                "\t      into v_hex_string;                                                                   ",
                "        select length(v_hex_string) into v_length;                                            ",
                "        select substring(v_hex_string from v_length for 1) into v_hex_sign;                   ",
                "        IF v_hex_sign = 'd' THEN                                                              ",
                "           v_sign := '-';                                                                     ",
                "        ELSE                                                                                  ",
                "           v_sign := '+';                                                                     ",
                "        END If;                                                                               ",
                "        select v_sign || substring(v_hex_string from 1 for (v_length - 1)::INTEGER)           ",
                "          into v_num_edited;                                                                  ",
                "                                                                                              ",
                "        RETURN v_num_edited;                                                                  ",
                "    END;$BODY$                                                                                ",
                "  LANGUAGE plpgsql VOLATILE                                                                   ",
                "  COST 100;                                                                                   ",
                "                                                                                              ",
                "                                                                                              ",
                "-- Function: public.zoned_numeric_bytes(bytea, integer, integer)                              ",
                "                                                                                              ",
                "-- DROP FUNCTION public.zoned_numeric_bytes(bytea, integer, integer);                         ",
                "                                                                                              ",
                "CREATE OR REPLACE FUNCTION public.zoned_numeric_bytes(                                        ",
                "    i_bytes bytea,                                                                            ",
                "    i_bytes_start integer,                                                                    ",
                "    i_bytes_len integer)                                                                      ",
                "  RETURNS text AS                                                                             ",
                "$BODY$            DECLARE                                                                     ",
                "        v_edit_str TEXT;                                                                      ",
                "        v_length INTEGER;                                                                     ",
                "        v_x_sign TEXT;                                                                        ",
                "        v_last_digit TEXT;                                                                    ",
                "        v_sign TEXT;                                                                          ",
                "        v_num_edited TEXT;                                                                    ",
                "                                                                                              ",
                "    BEGIN                                                                                     ",
                "        RAISE INFO 'i_bytes --> %', i_bytes;                                                  ",
                "        select encode(substring(i_bytes from i_bytes_start for i_bytes_len),'escape')         ",
                "          into v_edit_str;                                                                    ",
                "        select length(v_edit_str) into v_length;                                              ",
                "        select substring(v_edit_str from v_length for 1) into v_x_sign;                       ",
                "        RAISE INFO 'v_x_sign --> %', v_x_sign;                                                ",
                "        IF v_x_sign = 'p' THEN                                                                ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '0';                                                               ",
                "        ELSE IF v_x_sign = 'q' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '1';                                                               ",
                "        ELSE IF v_x_sign = 'r' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '2';                                                               ",
                "        ELSE IF v_x_sign = 's' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '3';                                                               ",
                "        ELSE IF v_x_sign = 't' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '4';                                                               ",
                "        ELSE IF v_x_sign = 'u' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '5';                                                               ",
                "        ELSE IF v_x_sign = 'v' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '6';                                                               ",
                "        ELSE IF v_x_sign = 'w' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '7';                                                               ",
                "        ELSE IF v_x_sign = 'x' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '8';                                                               ",
                "        ELSE IF v_x_sign = 'y' THEN                                                           ",
                "           v_sign := '-';                                                                     ",
                "           v_last_digit := '9';                                                               ",
                "        ELSE                                                                                  ",
                "           v_sign := '+';                                                                     ",
                "           v_last_digit := v_x_sign;                                                          ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        RAISE INFO 'v_sign --> %', v_sign;                                                    ",
                "        RAISE INFO 'v_last_digit --> %', v_last_digit;                                        ",
                "        select v_sign || substring(v_edit_str from 1 for (v_length - 1)) || v_last_digit      ",
                "          into v_num_edited;                                                                  ",
                "                                                                                              ",
                "        RAISE INFO 'v_num_edited --> %', v_num_edited;                                        ",
                "                                                                                              ",
                "        RETURN v_num_edited;                                                                  ",
                "    END; $BODY$                                                                               ",
                "  LANGUAGE plpgsql VOLATILE                                                                   ",
                "  COST 100;                                                                                   ",
                "                                                                                              ",
                "                                                                                              "
        };

        // Lines are printed in array order, one println each, with their trailing padding.
        // zoned_numeric_bytes in this script raises INFO notices for its input and intermediate
        // values on every call, and these appear as server notices when the view is queried.
        for (String s : functions) {
            System.out.println(s);
        }

    }

    /**
     * Writes the MySQL versions of the same four helpers (blob_to_int, pack_numeric_bytes,
     * unpack_numeric_bytes, zoned_numeric_bytes) as plain CREATE FUNCTION statements, each
     * followed by a line holding ";". The DROP statements are present only as SQL comments.
     */
    private static void printMySQLFunctions() {
        // blob_to_int reads the whole blob as one unsigned number via conv and treats values above
        // 2147483647 as 32-bit two's complement: FF FF FF FE is 4294967294, and 4294967296 minus
        // that is 2, returned as -2. MySQL hex() yields upper-case digits, which is why unpack
        // compares the sign digit with "D". In pack, a start position of 0 is raised to 1 because
        // MySQL substring from position 0 returns an empty string. zoned_numeric_bytes uses the
        // same p-to-y mapping and passes intermediate values to log_msg.
        String functions[] = {
                "                                                                                              ",
                "-- DROP FUNCTION blob_to_int;                                                                 ",
                "CREATE FUNCTION blob_to_int(                                                                  ",
                "    i_blob blob,                                                                              ",
                "    i_blob_len integer) RETURNS integer                                                       ",
                "BEGIN                                                                                         ",
                "      DECLARE v_ret_unsigned INTEGER UNSIGNED;                                                ",
                "      DECLARE v_hold_unsigned INTEGER UNSIGNED;                                               ",
                "      DECLARE v_ret_int INTEGER;                                                              ",
                "      DECLARE i INTEGER;                                                                      ",
                "                                                                                              ",
                "      select cast(conv(hex(i_blob),16,10) AS UNSIGNED) into v_ret_unsigned;                   ",
                "      IF v_ret_unsigned > 2147483647 THEN                                                     ",
                "           set v_hold_unsigned = cast((4294967296 - v_ret_unsigned) AS UNSIGNED);             ",
                "           set v_ret_int = cast(v_hold_unsigned AS SIGNED) * -1;                              ",
                "      ELSE                                                                                    ",
                "           set v_ret_int = cast(v_ret_unsigned AS SIGNED);                                    ",
                "      END IF;                                                                                 ",
                "                                                                                              ",
                "      RETURN v_ret_int;                                                                       ",
                "END                                                                                           ",
                ";                                                                                             ",
                "                                                                                              ",
                "-- DROP FUNCTION pack_numeric_bytes;                                                          ",
                "CREATE FUNCTION pack_numeric_bytes(                                                           ",
                "    i_numeric_string text,                                                                    ",
                "    i_pd_size integer) RETURNS text                                                           ",
                "BEGIN                                                                                         ",
                "      DECLARE v_numeric_string TEXT;                                                          ",
                "      DECLARE v_hex_string TEXT;                                                              ",
                "      DECLARE v_ret_pd_string TEXT;                                                           ",
                "      DECLARE v_num_str_len INTEGER;                                                          ",
                "      DECLARE v_sign_ind INTEGER;                                                             ",
                "      DECLARE v_remainder INTEGER;                                                            ",
                "      DECLARE v_hex_size INTEGER;                                                             ",
                "      DECLARE i INTEGER;                                                                      ",
                "                                                                                              ",
                "                                                                                              ",
                "      SET v_hex_string = '';                                                                  ",
                "      SET v_ret_pd_string = '';                                                               ",
                "      SET v_num_str_len = 0;                                                                  ",
                "      SET v_sign_ind  = 0;                                                                    ",
                "      SET v_remainder = 0;                                                                    ",
                "      SET v_hex_size = i_pd_size * 2;                                                         ",
                "                                                                                              ",
                "       select position('-' in i_numeric_string) into v_sign_ind;                              ",
                "       select replace(replace(replace(i_numeric_string,'.',''),'+',''),'-','')                ",
                "         into v_numeric_string;                                                               ",
                "       select hex(v_numeric_string) into v_hex_string;                                        ",
                "       select length(v_hex_string) into v_num_str_len;                                        ",
                "                                                                                              ",
                "\t   SET i=0;                                                                                ",
                "\t   myloop:LOOP                                                                             ",
                "           SET i = i + 1;                                                                     ",
                "           IF i > v_num_str_len THEN                                                          ",
                "              LEAVE myloop;                                                                   ",
                "\t\t   END IF;                                                                             ",
                "           SET v_remainder = i % 2;                                                           ",
                "           IF v_remainder = 0 THEN                                                            ",
                "              select concat(v_ret_pd_string, substring(v_hex_string,i,1))                     ",
                "                into v_ret_pd_string;                                                         ",
                "           END IF;                                                                            ",
                "        END LOOP myloop;                                                                      ",
                "                                                                                              ",
                "        IF v_sign_ind = 0 THEN                                                                ",
                "           select concat(v_ret_pd_string, 'C') into v_ret_pd_string;                          ",
                "        ELSE                                                                                  ",
                "           select concat(v_ret_pd_string, 'D') into v_ret_pd_string;                          ",
                "        END IF;                                                                               ",
                "                                                                                              ",
                "        IF length(v_ret_pd_string) < v_hex_size THEN                                          ",
                "           select lpad(v_ret_pd_string, v_hex_size, '0') into v_ret_pd_string;                ",
                "        ELSE                                                                                  ",
                "           SET v_remainder = length(v_ret_pd_string) - v_hex_size;                            ",
                "           IF v_remainder = 0 THEN                                                            ",
                "              SET v_remainder = 1;                                                            ",
                "\t\t   END IF;                                                                             ",
                "           select substring(v_ret_pd_string, v_remainder) into v_ret_pd_string;               ",
                "        END IF;                                                                               ",
                "                                                                                              ",
                "        RETURN (v_ret_pd_string);                                                             ",
                "END                                                                                           ",
                ";                                                                                             ",
                "                                                                                              ",
                "-- DROP FUNCTION unpack_numeric_bytes;                                                        ",
                "CREATE FUNCTION unpack_numeric_bytes(                                                         ",
                "    i_bytes blob,                                                                             ",
                "    i_bytes_start integer,                                                                    ",
                "    i_bytes_len integer) RETURNS text                                                         ",
                "BEGIN                                                                                         ",
                " DECLARE v_length INTEGER;                                                                    ",
                " DECLARE v_hex_sign TEXT;                                                                     ",
                " DECLARE v_hex_string TEXT;                                                                   ",
                " DECLARE v_sign TEXT;                                                                         ",
                " DECLARE v_num_edited TEXT;                                                                   ",
                "                                                                                              ",
                "        select hex(substring(i_bytes,i_bytes_start, i_bytes_len)) into v_hex_string;          ",
                "        select length(v_hex_string) into v_length;                                            ",
                "        select substring(v_hex_string,v_length,1) into v_hex_sign;                            ",
                "        case v_hex_sign                                                                       ",
                "        when 'D' THEN                                                                         ",
                "           SET v_sign = '-';                                                                  ",
                "        ELSE                                                                                  ",
                "           SET v_sign = '+';                                                                  ",
                "        END case;                                                                             ",
                "        set v_length = v_length - 1;                                                          ",
                "        select concat(v_sign, substring(v_hex_string,1,v_length)) into v_num_edited;          ",
                "                                                                                              ",
                "        RETURN (v_num_edited);                                                                ",
                "END                                                                                           ",
                ";                                                                                             ",
                "                                                                                              ",
                "-- DROP FUNCTION zoned_numeric_bytes;                                                         ",
                "                                                                                              ",
                "CREATE FUNCTION zoned_numeric_bytes(                                                          ",
                "    i_bytes blob,                                                                             ",
                "    i_bytes_start integer,                                                                    ",
                "    i_bytes_len integer)                                                                      ",
                "  RETURNS text                                                                                ",
                "                                                                                              ",
                "BEGIN                                                                                         ",
                "  DECLARE v_edit_str TEXT;                                                                    ",
                "  DECLARE v_length INTEGER;                                                                   ",
                "  DECLARE v_x_sign TEXT;                                                                      ",
                "  DECLARE v_last_digit TEXT;                                                                  ",
                "  DECLARE v_sign TEXT;                                                                        ",
                "  DECLARE v_num_edited TEXT;                                                                  ",
                "                                                                                              ",
                "        select substring(i_bytes,i_bytes_start,i_bytes_len)                                   ",
                "          into v_edit_str;                                                                    ",
                "        call log_msg(concat('v_edit_str is: ', v_edit_str));                                  ",
                "        select length(v_edit_str) into v_length;                                              ",
                "        select substring(v_edit_str,v_length,1) into v_x_sign;                                ",
                "        call log_msg(concat('v_x_sign is: ', v_x_sign));                                      ",
                "                                                                                              ",
                "        IF v_x_sign = 'p' THEN                                                                ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '0';                                                            ",
                "        ELSE IF v_x_sign = 'q' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '1';                                                            ",
                "        ELSE IF v_x_sign = 'r' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '2';                                                            ",
                "        ELSE IF v_x_sign = 's' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '3';                                                            ",
                "        ELSE IF v_x_sign = 't' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '4';                                                            ",
                "        ELSE IF v_x_sign = 'u' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '5';                                                            ",
                "        ELSE IF v_x_sign = 'v' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '6';                                                            ",
                "        ELSE IF v_x_sign = 'w' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '7';                                                            ",
                "        ELSE IF v_x_sign = 'x' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '8';                                                            ",
                "        ELSE IF v_x_sign = 'y' THEN                                                           ",
                "           set v_sign = '-';                                                                  ",
                "           set v_last_digit = '9';                                                            ",
                "        ELSE                                                                                  ",
                "           set v_sign = '+';                                                                  ",
                "           set v_last_digit = v_x_sign;                                                       ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        END If;                                                                               ",
                "        select concat(v_sign, substring(v_edit_str,1,(v_length - 1)), v_last_digit)           ",
                "          into v_num_edited;                                                                  ",
                "                                                                                              ",
                "                                                                                              ",
                "        RETURN v_num_edited;                                                                  ",
                "END                                                                                           ",
                ";                                                                                             ",
                "                                                                                              "
        };

        // Printed line by line in array order, so the helper definitions reach the output before
        // the view statement that generateMySQLView prints next.
        for (String s : functions) {
            System.out.println(s);
        }
    }


}
