/*
 * Implements PL/I runtime conditions as an unchecked exception, along with an enum of condition
 * kinds and an enum of numbered message templates. Class-wide state holds, for each condition
 * kind, a stack of enabled flags and a stack of active ON-units, plus the last condition
 * constructed and the last one found disabled. RaiseCondition builds a Condition and checks the
 * top of its enabled stack. If the condition is enabled, handle() runs the innermost applicable
 * ON-unit, and the condition is thrown when no unit applies. Activate, Revert, Enable, Disable,
 * Push and Pop keep both stacks in step with block entry and exit, and Reset swaps in message text
 * from a locale-specific properties resource.
 */
package com.welbenex.epli.runtime;

import java.io.InputStream;
import java.util.Locale;
import java.util.Properties;
import java.util.Stack;

/**
 * Elastic PL/I object RUNTIME CONDITION implementation class.
 * 
 */
public class Condition extends RuntimeException {

      public static final int BYTES = 0;
      private static final long serialVersionUID = 1L;

      /**
       * Each constant's ordinal indexes the Enabled and ActivatedOnUnits arrays. Both arrays are
       * sized from values() when the class loads, so every constant gets its own pair of stacks.
       */
      public enum CONDITION {
            ANYCONDITION,
            AREA,
            ATTENTION,
            CONDITION,
            CONVERSION,
            ENDFILE,
            ENDPAGE,
            ERROR,
            FINISH,
            FIXEDOVERFLOW,
            INVALIDOP,
            KEY,
            NAME,
            OVERFLOW,
            RECORD,
            SIZE,
            SQLEXCEPTION,
            STORAGE,
            STRINGRANGE,
            STRINGSIZE,
            SUBSCRIPTRANGE,
            TRANSMIT,
            UNDEFINEDFILE,
            UNDERFLOW,
            USERDEFINED,
            ZERODIVIDE;

            /**
             * Used as the start of every Condition's Throwable message. The trailing space
             * separates it from the message text appended after it.
             */
            public String summary() {
                  return "Elastic PL/I " + name() + " CONDITION RAISED. ";
            }
      };

      /**
       * Each constant pairs a numeric code with a String.format pattern. %1$s, %2$d and the like
       * are filled from a constructor's otherMessages, and %n becomes the platform line separator.
       * The codes are all distinct, so Convert finds at most one constant per code. Judging by the
       * texts, codes under 100 cover file statuses, 100s file setup, 200s arrays, conversions and
       * built-ins, 300s internal errors, and 400s size, signals, division by zero and JDBC.
       */
      public enum MessagesAndCodes {
            OK(0, "OK"),
            DUPKEY(2, "OK, duplicate key on file '%1$s' (READ)"),
            READMISMATCH(4, "Error, read length mismatch on file '%1$s' (READ)"),
            OPTMISSING(5, "OK, but OPTIONAL is missing (OPEN); Error, file could not be deleted on file '%1$s' (DELETE)"),
            OKNONREEL(7, "OK, but non tape reel (file) was opened on file '%1$s' (OPEN)"),
            OKFILECREATED(8, "OK, a new file was created on file '%1$s' (OPEN)"),
            OKENDPAGE(9, "OK, but an end-of-page condition occurred on file '%1$s' (OPEN)"),
            ENDFILE(10, "Error, End of file reached on file '%1$s' (READ, GET)"),
            RECORDMISSING(23, "Error, Record missing on file '%1$s' (READ)"), 
            IOEXCEPTION(30, "Error, I/O exception during transmission for FILE '%1$s', detail: %2$s"),
            FILEMISSING(35, "Error, file is missing or not accessible on file '%1$s' (OPEN)"),
            OPENNOTSUPPORTED(37, "Error, open mode not supported for this file type on file '%1$s' (OPEN)"),
            LOCKED(38, "Error, attempted open on locked file on file '%1$s' (OPEN)"),
            FILEATTRMISMATCH(39, "Error, FILE or ENVIRONMENT attribute mismatch with how it was declared on file '%1$s' (OPEN)"),
            ALREADYOPEN(41, "Error, file '%1$s is already open (OPEN)"),
            ALREADYCLOSED(42, "Error, file '%1$s' is already closed (CLOSE)"),
            NOREADBEFOREREWRITEDELETE(43, "Error, rewrite or delete must follow read  on file '%1$s'(REWRITE, DELETE)"),
            REWRITELENGTHMISMATCH(44, "Error, rewrite structure not the same length as original record on file '%1$s' (REWRITE)"),
            PRIORCONDITIONNOTHANDLED(46, "Error, prior Condition was not caught or ignored: %1$s"),
            NOTOPENINPUT(47, "Error, attempt to read on a file not open for INPUT/UPDATE on file '%1$s' (READ)"),
            NOTOPENOUTPUT(48, "Error, attempt to write on a file not open for OUTPUT/UPDATE on file '%1$s' (WRITE, REWRITE)"),
            NOTOPENUPDATE(49, "Error, attempt to rewrite or delete a record but file not open for UPDATE on file '%1$s' (REWRITE, DELETE)"),
            IBM90(90, "Error, implementor defined condition 90 on file '%1$s'"),
            IBM91(91, "Error, implementor defined condition 91 on file '%1$s'"),
            BADFILEVERSION(92, "Error, implementor defined condition 92 or incorrect or outdated internal version of file '%1$s' (OPEN)"),
            NETWORKERROR(93, "Error, file is locked (OPEN) or network error occurred during transmission on file '%1$s' (READ, WRITE)"),
            IBM94(94, "Error, implementor defined condition 94 on file '%1$s'"),
            READLOCKED(95, "Error, implementor defined condition 95 (OPEN) or attempt to read on a locked record on file '%1$s' (READ)"),
            IBM96(96, "Error, implementor defined condition 96 on file '%1$s'"),
            IBM97(97, "Error, implementor defined condition 97 on file '%1$s'"),
            IBM98(98, "Error, implementor defined condition 98 on file '%1$s'"),
            IBM99(99, "Error, unknown error or record is locked on file '%1$s' (REWRITE)"),
            FILEHANDLERERROR(100, "Error, File Handler error code '%1$s' on file '%2$s'"),
            INVDCB(101, "Error, invalid DCB parameter for FILE '%1$s' within ENVIRONMENT: '%2$s'"),
            NOFILEOPTS(102, "Error, no FILE options given on declare or open for FILE '%1$s'"),
            MISSINGFILEOPTS(103, "Error, can't open FILE: Missing DSN, DDNAME or PATH in TITLE option%nfor this file or specified in the DD_%1$s environment variable or the '%1$s' system property for FILE '%1$s'"),
            MISMATCHEDFILEOPTS(104, "Error, mismatched file attributes. KEYED attribute differs%n from file organization for FILE '%1$s'"),
            NOTSTREAM(105, "Error, STREAM FILE operation invalid on a RECORD FILE '%1$s'"),
            NOTPRINTSTREAM(106, "Error, print FILE operation invalid on a non-PRINT STREAM FILE '%1$s' (PUT)"),
            NOTINPUTSTREAM(107, "Error, GET FILE operation invalid on a non-INPUT STREAM FILE '%1$s' (GET)"),
            NOTOUTPUTSTREAM(108, "Error, PUT FILE operation invalid on a non-OUTPUT STREAM FILE '%1$s' (PUT)"),
            NOTRECORD(109, "Error, RECORD FILE operation invalid on a STREAM FILE '%1$s'"),
            NOECOBOLJAR(110, "Error, Elastic PL/I RECORD FILE operations require Elastic COBOL 'ecobol.jar' on the CLASSPATH on file '%1$s'"),
            NOPATHSPEC(111, "Error, no PATH specified on FILE options or associated DD name for FILE '%1$s'"),
            INVUPDATE(112, "Error, Can't open SYSIN, SYSOUT or SYSERR for UPDATE for FILE '%1$s'"),
            NOTUNCATLG(113, "Error, ENVIRONMENT specified UNCATLG or DELETE after close, but deleteFile() failed for FILE '%1$s'"),
            NOTASSIGNED(114, "Error, FILE VARIABLE '%1$s' was not assigned a FILE CONSTANT prior to use on file '%1$s' (OPEN)"),

            DIMZERO(201, "Error, Array<T>: Zero dimensioned arrays not allowed"),
            DIMERROR(202, "Error, Array<T>: Upper dimension less than lower"),
            DIMCHANGE(203, "Error, Array<T>: Number of dimensions differ from defined array"),
            DIMINVALID(204, "Error, Array<T>: Invalid dimension number: '%1$d'"),
            SLICENOTNULL(205, "Error, Array<T>.getSlice(): Some dimensions must be given as 'null' to return an array slice"),
            RANGE(206, "Error, Array<T>: Dimension #%1$d is out of range, value '%2$d' is not between '%3$d'and '%4$d', inclusive"),
            INSTANTIATION(207, "Error, Array<T>: Can't create new element of array '%1$s'"),
            
            INVINT(211, "Error, cannot convert to integer: '%1$s'"),
            PARMGRPMAP(212, "Error, element within group type mismatch between calling procedure and called procedure"),
            GRPMISMATCH(213, "Error, group type mismatch during compare '%1$s'"),
            BITFORMAT(214, "Error, BIT(n) string is invalid format '%1$s'"),
            INPUTMISMATCH(215, "Error, GET LIST/EDIT/DATA unexpected data: '%1$s'"),
            CANTCONVERTTOTYPE(216, "Can't convert to type '%1$s'"),
            NUMBERFORMAT(217, "Invalid number format for type '%1$s': '%2$s' '%3$s'"),
            NUMBERFORMATGET(218, "Invalid number format on GET at or before input '%1$s'"),
            ENDOFLINE(219, "Insufficient GET input data before end-of-line"),
            MISMATCHEDARRAY(220, "Array assignment or arithmetic operations perfromed on mismatched array dimensions or extents"),
            INVPICSPEC(221, "Invalid PICTURE specification '%1$s' on character '%2$s'"),
            INVPICDATA(222, "Invalid PICTURE data '%1$s' does not conform to specification '%2$s'"),
            PICNOTNUMERIC(223, "PICTURE does not hold numeric data and a numeric operation was requested, value is '%1$s'"),
            CANTCONVERTDATESPEC(224, "Can't use converted DATETIME specification '%1$s' on Java SimpleDateFormat conversions"),
            INVBYTELENGTH(225, "Invalid length of byte array for conversion to type '%1$s'"),
            INVDECFORMAT(226, "Invalid Java DecimalFormat '%1$s' converted from PIC format '%2$s'. Ensure correct JVM Locale."),
            ARITHMETIC(227, "Exception during arithmetic operation or conversion '%1$s'"),
            CANTCONVERTTOCOBOLTYPE(228, "Can't convert PL/I type '%1$s' to COBOL type"),
            TOOFEWARGS(229, "Too few arguments to '%1$s'"),
            GETDATANAME(230, "GET DATA name '%1$s' expected in input stream, but found '%2$s'"),
            GETDATATYPE(231, "GET DATA item is of an unknown or unsupported type"),
            GETDATAARRAYNAME(232, "GET DATA array must specify indices (e.g., \"ARR(1,2)=\"), found '%1$s' in input stream"),
            GETDATAGROUPNAME(233, "GET DATA group (structure) name must match with input stream name/values:  Expected '%1$s' but found '%2$s'"),
            NOTELEMENT(234, "GET DATA must be supplied a name that resolves to an element variable, not a Group: '%1$s'"),
            NOTGROUP(235, "GET DATA has been supplied a name ('%1$s') that attempts to  further qualify another Group or element variable ('$2$s')"),
            NOTFOUND(236, "GET DATA has been supplied a Group/element name that is not defined within the structure: '%1$s')"),
            NOTENTRY(237, "ENTRY name cannot be resolved at runtime: '%1$s'"),
            ENTRYPARMCOUNT(238, "Number of parameters on invocation of ENTRY name '%1$s' do not match declared number"),
            ENTRYPARMMISMATCH(239, "Parameter number '%2$s' type mismatch on invocation of ENTRY name '%1$s'"),
            NOTALLOC(240, "The area '%1$s' has not been allocated"),
            POINTERNOTFOUND(241, "The pointer was not allocated in area '%1$s'"),

            BUILTINVERIFY(250, "VERIFY(x,y,n) n is not within length of x"),
            BUILTINREPEAT(251, "REPEAT(x,y) n must be positive or zero"),
            BUILTINSUBSTR(252, "SUBSTR(s,x,y) pseudovariable range x:x+y must fall within the length of s"),
            STRINGRANGE(253, "Starting position or length in '%1$s' is out of range"),
            
            OUTOFRANGE(260, "Error, conversion to lower precision would change value"),
            NAN(261, "Error, IEEE floating point calculation resulted in a value which is not-a-number"),
            POSITIVEINFINITY(262, "Error, IEEE floating point calculation resulted in a value which is positive infinity"),
            NEGATIVEINFINITY(263, "Error, IEEE floating point calculation resulted in a value which is negative infinity"), 

            INVTYPE(301, "Internal Error, invalid type for '%1$s' operation"),
            TOOSMALL(302, "Buffer too small for '%1$s' operation (Group assignment mismatch)"),
            SEQUENCE(303, "Operation on '%1$s' is out of sequence (Group assignment mismatch)"),
            DUPEXT(304, "Error, EXTERNALs defined with the same name (%1$s) are not of the same type '%2$s' and '%3$s'"),
            UNKTYPE(305, "Internal Error, unknown base type." +
                  "  Contact support@vendor.example."),
            ASSERT(306, "%n" +
                  "\tInternal Error ASSERT failed." +
                  "  Contact support@vendor.example. %1$s"),
            NOTIMPL(307, "Feature or function not yet implemented"),
            NOOTHERWISE(308, "No WHEN satisfies the SELECT and lacks an OTHERWISE"),
            NULLPOINTER(309, "POINTER is NULL or has been freed"),
            NULLPOINTERFREE(310, "Attempt to free a NULL or previously freed POINTER"),
            WRONGPOINTER(311, "POINTER for variable type '%1$s' cannot be used on variable type '%2$s'"),
            NULLVALUE(312, "Value is NULL"),
            ENTRYINVOCATION(313, "Error during ENTRY '%1$s' invocation: '%2$s'"),
            ADDRINSTANTIATION(314, "Could not map an object instance to another variable and return a POINTER to it for class '%1$s'; error: %2$s"),
            INVALIDARGUMENT(315, "An argument to a built-in function in out-of-range or an invalid type"),
            NOTPERSISTANT(316, "Pointers cannot be saved and restored across process boundaries"),
            NOTINETP(317, "This program '%1$s' must be initiated from the Elastic Transaction Platform environment"),
            INVLOCALE(318, "Invalid Java Locale specified in RuntimeOption(LOCALE=%1$s)"),
            ERRORSTRING(319, "STRING(x) cannot convert x to a string"),
            ADDRPOINTERFREE(320, "POINTER associated with ADDR of another object (i.e., a handle) cannot be freed"),
            INVADDRPOINTER(321, "POINTER associated with ADDR of another object (i.e., a handle) is invalid (was not created with a 'model')"),
            ADDRPOINTERASSIGN(322, "Assignment through POINTER based on ADDR of a variable of type '%1$s' not implemented"),
            PROCEDURENOTFOUND(323, "EXTERNAL PROCEDURE '%1$s' could not be found (corresponding Java class could not be loaded: %n%2$s)"),
            ARRAYELEMENTINSTANTIATION(324, "Array '%1$s' element could not be instantiated"),
            JAVAEXCEPTION(325, "Java Exception: %1$s"),
            COBOLEXCEPTION(326, "Exception raised within called COBOL program '%1$s', exception '%2$s', message '%3$s'"),

            VALUETOOSMALL(401, "Value is too small to be held in type '%1$s'"),
            VALUETOOLARGE(402, "Value is too large to be held in type '%1$s'"),
            SIGNALED(411, "SIGNALed from '%1$s'"),
            SIGNALEDUSER(412, "SIGNALed '%1$s' from '%2$s'"),
            DIVIDEBYZERO(421, "Expression attempted to divide by zero"),
            JDBCWARN(431, "JDBC SqlException raised with warning SQLCODE '%1$s', SQLSTATE '%2$s', message '%3$s'"),
            JDBCERROR(432, "JDBC SqlException raised with error SQLCODE '%1$s', SQLSTATE '%2$s', message '%3$s'");

            private int code;
            private String status;
            /**
             * Not final because Reset replaces it with localized text. Enum constants are single
             * instances, so a replaced message is seen by every later Condition.
             */
            private String message;

            MessagesAndCodes(int code, String message) {
                  this.code = code;
                  // The code is zero-padded to at least two digits: 2 gives "02", 46 gives "46",
                  // and 100 stays "100".
                  this.status = String.format("%1$02d", code);
                  this.message = message;
            }

            public String condition() {
                return name();
            }

            public int code() {
                  return code;
            }

            public String status() {
                  return status;
            }

            public String message() {
                  // Code 0 (OK) returns the bare text. Otherwise the constant name and code are
                  // prepended, e.g. ENDFILE gives "ENDFILE(10): Error, End of file reached on file
                  // '%1$s' (READ, GET)". The placeholders are still unfilled at this point.
                  if (code != 0) {
                        return name() + "(" + code + "): " + message;
                  } else {
                        return message;
                  }
            }

            /**
             * Find a MessagesAndCodes enum value from a given code
             * 
             * @param code
             *            error (message) code
             * @return enum corresponding to this error code
             */
            public static MessagesAndCodes Convert(int code) {
                  // Linear scan over all constants. For example, 23 gives RECORDMISSING, and a
                  // code no constant has, such as 3, gives null.
                  for (MessagesAndCodes aCode : MessagesAndCodes.values()) {
                        if (aCode.code == code) {
                              return aCode;
                        }
                  }
                  return null;
            }

            /**
             * Find a MessagesAndCodes enum value from a given code
             * 
             * @param strCode
             *            error (message) string code
             * @return enum corresponding to this error code
             */
            public static MessagesAndCodes Convert(String strCode) {
                  int code;
                  try {
                        // "23" parses to RECORDMISSING. A non-numeric string such as "9x" falls
                        // back to code 100, so it maps to FILEHANDLERERROR. A numeric string with
                        // no match, such as "55", still returns null.
                        code = Integer.parseInt(strCode);
                  } catch (NumberFormatException e) {
                        code = FILEHANDLERERROR.code;
                  }
                  for (MessagesAndCodes aCode : MessagesAndCodes.values()) {
                        if (aCode.code == code) {
                              return aCode;
                        }
                  }
                  return null;
            }
      }

      /**
       * Every constructor overwrites this, so it holds the most recently built Condition, even one
       * that was never raised (e.g. from valueOf).
       */
      private static Condition LastCondition = null;
      /**
       * Written only by the IsEnabled methods when they report a condition as disabled.
       */
      private static CONDITION LastIgnoredCondition = null;

      /**
       * Java cannot create arrays of a parameterized type, so the stacks are raw and entries are
       * cast on use. Each stack holds Booleans, and its top is the current enabled state of that
       * condition.
       */
      private static Stack<?>[] Enabled = new Stack[CONDITION.values().length];
      /**
       * Per-condition stacks of OnUnit, with the most recently activated unit on top. handle and
       * IsEnabled(Condition) search them from the top down.
       */
      private static Stack<?>[] ActivatedOnUnits = new Stack[CONDITION.values().length];
      /** What the last CONVERSION unit left in ONSOURCE (null when none ran): the conversion is retried with it. */
      static String RetrySource;
      /**
       * The condition kind, which selects the stacks used by handle.
       */
      private CONDITION condition;
      /**
       * Null when the Condition was built from a description alone, or when a numeric description
       * has no matching code.
       */
      private MessagesAndCodes messageAndCode;
      /**
       * Arguments for the message pattern, or free-text pieces when there is no messageAndCode.
       */
      private Object[] otherMessages;
      /**
       * Extra detail code, shown in getCodeAndMessage and compared by equals.
       */
      private int subcode1;
      private String onName;

      /**
       * The file this condition is raised for. It is matched by identity against each unit's
       * getFile() when choosing a unit.
       */
      private IPLIFile onFile;
      /**
       * The user condition this one is qualified by. It is matched by identity against each unit's
       * getUserCondition().
       */
      private Condition onCondition;

      static {
            // Runs once at class load, so each stack starts with exactly one flag. Pop never
            // removes that bottom entry, so peek always has a value.
            for (int i = 0; i < CONDITION.values().length; i++) {
                  Enabled[i] = new Stack();
                  // SIZE and STRINGSIZE start disabled and every other condition starts enabled.
                  // They take effect only once enabled explicitly or through an activated unit.
                  if (i != CONDITION.SIZE.ordinal() && i != CONDITION.STRINGSIZE.ordinal()) {
                        ((Stack) Enabled[i]).push(Boolean.TRUE);
                  } else {
                        ((Stack) Enabled[i]).push(Boolean.FALSE);
                  }
                  ActivatedOnUnits[i] = new Stack();
            }
      }

      public static Condition LastCondition() {
            return LastCondition;
      }

      public static CONDITION LastIgnoredCondition() {
            return LastIgnoredCondition;
      }

      /**
       * Leaves the kind and message null, so methods that dereference them, such as code(),
       * summary() or handle(), need a Condition built another way.
       */
      public Condition() {
            super();
            condition = null;
            messageAndCode = null;
            otherMessages = null;
            subcode1 = 0;
            onName = null;
            onCondition = null;
            onFile = null;
            LastCondition = this;
      }

      public Condition(CONDITION condition, MessagesAndCodes messageAndCode) {
            // The message pattern goes in unformatted, so any %1$s placeholders appear literally
            // in getMessage().
            super(condition.summary() + messageAndCode.message());
            this.condition = condition;
            this.messageAndCode = messageAndCode;
            this.otherMessages = null;
            subcode1 = 0;
            onName = null;
            onFile = null;
            onCondition = null;
            LastCondition = this;
      }

      public Condition(CONDITION condition, MessagesAndCodes messageAndCode, int subcode1) {
            // Same as the two-argument form, but also records the detail code.
            super(condition.summary() + messageAndCode.message());
            this.condition = condition;
            this.messageAndCode = messageAndCode;
            this.otherMessages = null;
            this.subcode1 = subcode1;
            this.onName = null;
            onFile = null;
            onCondition = null;
            LastCondition = this;
      }

      public Condition(CONDITION condition, MessagesAndCodes messageAndCode, String on) {
            super(condition.summary() + messageAndCode.message());
            this.condition = condition;
            this.messageAndCode = messageAndCode;
            this.otherMessages = null;
            subcode1 = 0;
            this.onName = null;
            onFile = null;
            onCondition = null;
            LastCondition = this;
      }

      public Condition(CONDITION condition, MessagesAndCodes messageAndCode, int subcode1, String on) {
            super(condition.summary() + messageAndCode.message());
            this.condition = condition;
            this.messageAndCode = messageAndCode;
            this.otherMessages = null;
            this.subcode1 = subcode1;
            this.onName = null;
            onFile = null;
            onCondition = null;
            LastCondition = this;
      }

      public Condition(CONDITION condition, MessagesAndCodes messageAndCode, String on, Object... otherMessages) {
            // The pattern is formatted with otherMessages. For example, NOTALLOC with "A1" yields
            // "NOTALLOC(240): The area 'A1' has not been allocated" after the summary prefix.
            super(condition.summary() + String.format(messageAndCode.message(), otherMessages));
            this.condition = condition;
            this.messageAndCode = messageAndCode;
            this.otherMessages = otherMessages;
            subcode1 = 0;
            onName = on;
            onCondition = null;
            onFile = null;
            LastCondition = this;
      }

      public Condition(CONDITION condition, MessagesAndCodes messageAndCode, IPLIFile on, Object... otherMessages) {
            // Ties the condition to a file, so handle picks only a unit established for that same
            // file object.
            super(condition.summary() + String.format(messageAndCode.message(), otherMessages));
            this.condition = condition;
            this.messageAndCode = messageAndCode;
            this.otherMessages = otherMessages;
            subcode1 = 0;
            this.onFile = on;
            onCondition = null;
            onName = null;
            LastCondition = this;
      }

      public Condition(CONDITION condition, MessagesAndCodes messageAndCode, Condition on, Object... otherMessages) {
            // Ties the condition to another Condition. onName() then falls back to that
            // condition's name when none is set here.
            super(condition.summary() + String.format(messageAndCode.message(), otherMessages));
            this.condition = condition;
            this.messageAndCode = messageAndCode;
            this.otherMessages = otherMessages;
            subcode1 = 0;
            this.onCondition = on;
            onName = null;
            onFile = null;
            LastCondition = this;
      }

      public Condition(String description) {
            // Always an ERROR condition. The description is kept as the sole otherMessages entry,
            // so getCodeAndMessage prints it.
            super(CONDITION.ERROR.summary() + description);
            condition = CONDITION.ERROR;
            messageAndCode = null;
            otherMessages = new String[] { description };
            subcode1 = 0;
            onName = null;
            onFile = null;
            onCondition = null;
            LastCondition = this;
      }

      public Condition(CONDITION condition, String... description) {
            // The Throwable message uses the first description, or nothing when none is given.
            super(condition.summary() + (description.length > 0 ? description[0] : ""));
            this.condition = condition;
            // With zero or several descriptions, messageAndCode and otherMessages stay at their
            // default null.
            if (description.length == 1) {
                  try {
                        // A numeric description is read as a message code, e.g. "23" gives
                        // RECORDMISSING. A code with no constant leaves messageAndCode null.
                        messageAndCode = MessagesAndCodes.Convert(Integer.parseInt(description[0]));
                        otherMessages = null;
                  } catch (Exception e) {
                        // Text such as "bad input" makes parseInt throw, so the description is
                        // kept as free text instead.
                        messageAndCode = null;
                        otherMessages = description;
                  }
            }
            subcode1 = 0;
            LastCondition = this;
      }

      /**
       * Converts any Throwable into a Condition so it can be raised and handled uniformly. An
       * existing Condition is returned unchanged rather than wrapped.
       */
      public static Condition valueOf(Throwable throwable) {
            if (throwable instanceof Condition) {
                  return (Condition) throwable;
            }
            String info = "";
            MessagesAndCodes mad;
            // NumberFormatException maps to NUMBERFORMAT, NullPointerException to NULLPOINTER, and
            // anything else to JAVAEXCEPTION. The result is always an ERROR condition.
            if (throwable instanceof NumberFormatException) {
                  mad = MessagesAndCodes.NUMBERFORMAT;
            } else if (throwable instanceof NullPointerException) {
                  mad = MessagesAndCodes.NULLPOINTER;
            } else {
                  mad = MessagesAndCodes.JAVAEXCEPTION;
            }
            // The null is cast so the Condition-qualified constructor is chosen; the formatting
            // arguments are empty strings, enough for every placeholder of the chosen message.
            return new Condition(CONDITION.ERROR, mad, (Condition)null, info, info, info);
      }

      /**
       * Returns 1 when an ON-unit handled the condition and 0 when the condition is disabled,
       * letting the caller branch on the outcome. It throws the new Condition when the condition
       * is enabled but no applicable unit exists.
       */
      public static int RaiseCondition(CONDITION condition, MessagesAndCodes messageAndCode, String on,
            Object... otherMessages) {
            // Besides this assignment, the constructor itself already records the new object in
            // LastCondition.
            LastCondition = new Condition(condition, messageAndCode, on, otherMessages);
            // Only the plain enabled flag is checked here. Matching a file or user condition to a
            // unit is left to handle.
            if (IsEnabled(condition)) {
                  if (!LastCondition.handle()) {
                        throw LastCondition;
                  }
                  return 1; // continue after handled condition
            } else {
                  return 0; // continue after ignored condition
            }
      }

      /**
       * Same contract, for a condition qualified by another Condition.
       */
      public static int RaiseCondition(CONDITION condition, MessagesAndCodes messageAndCode, Condition on,
            Object... otherMessages) {
            LastCondition = new Condition(condition, messageAndCode, on, otherMessages);
            if (IsEnabled(condition)) {
                  if (!LastCondition.handle()) {
                        throw LastCondition;
                  }
                  return 1; // continue after handled condition
            } else {
                  return 0; // continue after ignored condition
            }
      }

      /**
       * Same contract, for a condition raised on a file. A unit for a different file does not
       * handle it.
       */
      public static int RaiseCondition(CONDITION condition, MessagesAndCodes messageAndCode, IPLIFile on,
            Object... otherMessages) {
            LastCondition = new Condition(condition, messageAndCode, on, otherMessages);
            if (IsEnabled(condition)) {
                  if (!LastCondition.handle()) {
                        throw LastCondition;
                  }
                  return 1; // continue after handled condition
            } else {
                  return 0; // continue after ignored condition
            }
      }

      /**
       * Same contract, with the message pattern left unformatted.
       */
      public static int RaiseCondition(CONDITION condition, MessagesAndCodes messageAndCode) {
            LastCondition = new Condition(condition, messageAndCode);
            if (IsEnabled(condition)) {
                  if (!LastCondition.handle()) {
                        throw LastCondition;
                  }
                  return 1; // continue after handled condition
            } else {
                  return 0; // continue after ignored condition
            }
      }

      /**
       * Same contract. The Condition comes from the varargs description constructor with no
       * descriptions, so it carries no message code.
       */
      public static int RaiseCondition(CONDITION condition) {
            LastCondition = new Condition(condition);
            if (IsEnabled(condition)) {
                  if (!LastCondition.handle()) {
                        throw LastCondition;
                  }
                  return 1; // continue after handled condition
            } else {
                  return 0; // continue after ignored condition
            }
      }

      /**
       * Same contract. A numeric description is resolved to a message code by the varargs
       * constructor.
       */
      public static int RaiseCondition(CONDITION condition, String description) {
            LastCondition = new Condition(condition, description);
            if (IsEnabled(condition)) {
                  if (!LastCondition.handle()) {
                        throw LastCondition;
                  }
                  return 1; // continue after handled condition
            } else {
                  return 0; // continue after ignored condition
            }
      }

      public CONDITION conditiion() {
            return condition;
      }

      /**
       * Requires messageAndCode. Conditions built from a description alone can have it null.
       */
      public Integer code() {
            return messageAndCode.code();
      }

      public int subcode() {
            return subcode1;
      }

      /**
       * Returns the named pattern with its placeholders unfilled. getMessage() and
       * getCodeAndMessage carry the formatted text.
       */
      public String message() {
            return messageAndCode.message();
      }

      /**
       * Checks this condition's own name first, then recurses into the qualifying condition's
       * onName(), then the file's DD name. Returns null when none is set.
       */
      public String onName() {
            if (this.onName != null) {
                  return this.onName;
            } else if (this.onCondition != null) {
                  return onCondition.onName();
            } else if (onFile != null) {
                  return onFile.getDDName();
            }
            return null;
      }

    /**
     * Checks in the reverse order of onName(): the file's DD name first, then the qualifying
     * condition's own name field (not its file, because this does not recurse), then this name.
     * Returns "" rather than null when none is set.
     */
    public String onFile() {
        if (onFile != null) {
            return onFile.getDDName();
        } else if (onCondition != null) {
            return onCondition.onName;
        } else if (onName != null) {
            return onName;
        } else {
            return "";
        }
    }

      public Condition onCondition() {
            return onCondition;
      }

      public String condition() {
            return condition.name();
      }

      public String summary() {
            return condition.summary();
      }

      @Override
      public boolean equals(Object other) {
            if (other instanceof Condition) {
                  // Two Conditions are equal when their kind and subcode match. The message,
                  // arguments and qualifiers are ignored. A bare CONDITION constant compares by
                  // kind only.
                  return condition == ((Condition) other).condition && subcode1 == ((Condition) other).subcode1;
            } else if (other instanceof CONDITION) {
                  return condition == (CONDITION) other;
            } else
                  return false;
      }

      /**
       * Name comparison ignores case. A Condition with no resolvable name never matches, and
       * otherOn must be non-null.
       */
      public boolean equals(CONDITION otherCONDITION, String otherOn) {
            return condition == otherCONDITION && otherOn.equalsIgnoreCase(this.onName());
      }

      /**
       * @return The condition code and message (might be "OK")
       */
      public String getCodeAndMessage() {
            // Example: ENDFILE with subcode 0 and argument "IN" gives "ENDFILE:10: ENDFILE(10):
            // Error, End of file reached on file 'IN' (READ, GET)". The name appears twice because
            // message() also prefixes it.
            StringBuilder msg = new StringBuilder();
            if (messageAndCode != null) {
                  msg.append(messageAndCode.toString());
                  msg.append(":");
                  msg.append(messageAndCode.code());

                  // With subcode 3, the same example would instead read "ENDFILE:10(3): ...".
                  if (subcode1 != 0) {
                        msg.append("(");
                        msg.append(subcode1);
                        msg.append("): ");
                  } else {
                        msg.append(": ");
                  }

                  if (otherMessages != null) {
                        msg.append(String.format(messageAndCode.message(), otherMessages));
                  } else {
                        msg.append(messageAndCode.message());
                  }
            } else {
                  // Without a message code, each free-text piece is followed by one space. With
                  // neither a code nor pieces, the result is "".
                  if (otherMessages != null) {
                        for (Object aMessage : otherMessages) {
                              msg.append(aMessage);
                              msg.append(" ");
                        }
                  }
            }
            return msg.toString();
      }

      @Override
      public String toString() {
            // Gives the full formatted Throwable message, including the summary prefix.
            return getMessage();
      }

      /**
       * Reads only the top of the condition's enabled stack. When it is false, the condition is
       * also recorded as the last ignored one.
       */
      public static boolean IsEnabled(CONDITION condition) {
            int ord = condition.ordinal();
            if ((boolean) Enabled[ord].peek()) {
                  return true;
            } else {
                  LastIgnoredCondition = condition;
                  return false;
            }
      }

      /**
       * Unlike the CONDITION form, this also asks whether a unit exists for the condition's file
       * or user condition.
       */
      public static boolean IsEnabled(Condition condition) {
            int ord = condition.condition.ordinal();
            if ((boolean) Enabled[ord].peek()) {
                  // && binds tighter than ||. So this is true for an unqualified condition, or
                  // whenever no unit is active at all.
                  if ((condition.onCondition == null) && (condition.onFile == null) || (ActivatedOnUnits[ord].size() <= 0)) {
                        return true;
                  }

                  // Searches from the most recent unit down. A qualified condition counts as
                  // enabled only if some unit was set for that exact file or user condition.
                  for (int i = ActivatedOnUnits[ord].size() - 1; i >= 0; i--) {
                        if ((condition.onFile != null) && (condition.onFile == ((OnUnit) ActivatedOnUnits[ord].get(i))
                              .getFile())) {
                              return true;
                        } else if ((condition.onCondition != null) && (condition.onCondition == ((OnUnit) ActivatedOnUnits[ord].get(i)).getUserCondition())) {
                              return true;
                        }
                  }
                  LastIgnoredCondition = condition.condition;
                  return false;
            } else {
                  LastIgnoredCondition = condition.condition;
                  return false;
            }
      }

      /**
       * Returns true after running a unit, or false when none applies so the caller can throw. The
       * chosen unit's handler may itself throw.
       */
      public boolean handle() {
            if (!ActivatedOnUnits[condition.ordinal()].isEmpty()) {
                  // Find the first one applicable
                  int belowTop = ActivatedOnUnits[condition.ordinal()].size() - 1;
                  // The unit on top of the stack is the default choice. An unqualified condition
                  // uses it regardless of any file or user condition that unit was set for.
                  OnUnit currentOnUnit = (OnUnit) ActivatedOnUnits[condition.ordinal()].get(belowTop);
                  // Example: with units [A for file F, B for file G] and a raise on F, B is
                  // skipped, belowTop drops to 0, and A matches.
                  if (onFile != null || this.onCondition != null) {
                        do {
                              if ((onFile != null && onFile == currentOnUnit.getFile()) 
                                    || (onCondition != null && onCondition == currentOnUnit.getUserCondition())) {
                                    break;
                              }
                              // When no unit matches, belowTop ends at -1 and currentOnUnit is
                              // left on the bottom unit, but the check below then skips it.
                              if (--belowTop >= 0) {
                                    currentOnUnit = (OnUnit) ActivatedOnUnits[condition.ordinal()].get(belowTop);
                              }
                        } while (belowTop >= 0);
                  }

                  if (belowTop >= 0) {
                        // Printing the trace comes before the handler runs, so it is printed even
                        // if the handler throws.
                        if (currentOnUnit.getSnap()) {
                              Snap(currentOnUnit.getCondition());
                        }
                        // ONSOURCE is this raise's own: blank again once a CONVERSION unit is done, what
                        // the unit left in it kept for the conversion's retry
                        try {
                              currentOnUnit.handler(this);
                        } finally {
                              // Running in finally means the CONVERSION retry value is captured
                              // and ONSOURCE reset even when the unit throws or passes the
                              // condition on.
                              if (condition == CONDITION.CONVERSION) {
                                    RetrySource = Builtin.ONSOURCE();
                                    Builtin.ONSOURCE(" ");
                              }
                        }
                        return true;
                  }
            }
            return false;
      }

      /**
       * Pushes the unit and also pushes TRUE onto the enabled stack. Establishing an ON-unit
       * therefore enables the condition until Revert pops that entry.
       */
      public static void Activate(OnUnit onUnit) {
            int ord = onUnit.getCondition().ordinal();
            ((Stack) ActivatedOnUnits[ord]).push(onUnit);
            Enable(onUnit.getCondition());
      }

      /**
       * Removes the given unit and every unit stacked above it, popping the TRUE that Activate
       * pushed for each, so the condition is enabled as before the ON statement and, with no unit
       * left, takes its system action. If the unit is not active, nothing changes.
       */
      public static void Revert(OnUnit onUnit) {
            int ord = onUnit.getCondition().ordinal();
            // Search from the top, so the most recent activation of the unit is the one removed.
            for (int i = ActivatedOnUnits[ord].size() - 1; i >= 0; i--) {
                  if (ActivatedOnUnits[ord].get(i) == onUnit) {
                        OnUnit popped = null;
                        // Example: with units [U1, U2, U3], Revert(U2) pops U3 and then U2,
                        // calling Pop twice, and leaves U1 active.
                        while (!ActivatedOnUnits[ord].isEmpty() && popped != onUnit) {
                              popped = (OnUnit) ActivatedOnUnits[ord].pop();
                              Pop(onUnit.getCondition());
                        }
                        break;
                  }
            }
      }

      /**
       * Establishes the system action for the condition (of the file or user condition, if one is
       * given) in the issuing block: a unit that passes the condition on is activated above the
       * enclosing blocks' units, which are kept and handle the condition again once the block
       * reverts the returned unit at its end.
       */
      public static OnUnit OnSystem(CONDITION condition, IPLIFile onFile, Condition onCondition, boolean snap) {
            // A file-qualified unit is built unless a user condition is given. A non-null
            // onCondition takes precedence, and onFile is then unused.
            OnUnit system = onCondition == null ? new SystemUnit(condition, onFile, snap) : new SystemUnit(condition, onCondition, snap);
            Activate(system);
            return system;
      }

      /** The unit of ON ... SYSTEM: it passes the condition on, which then takes its system action. */
      private static class SystemUnit extends OnUnit {
            /**
             * When set, the handler ends the process instead of passing the condition on.
             */
            private final boolean snap;

            SystemUnit(CONDITION condition, IPLIFile onFile, boolean snap) {
                  super(condition, onFile);
                  this.snap = snap;
            }

            SystemUnit(CONDITION condition, Condition onCondition, boolean snap) {
                  super(condition, onCondition);
                  this.snap = snap;
            }

            @Override
            public void handler(Condition theCondition) {
                  // With snap set, this prints a trace and ends the JVM with exit status 16.
                  if (snap) {
                        System.err.println("Elastic PL/I ON CONDITION '" + getCondition().name()
                              + "' has been raised and there is no ON CONDITION set to handle it.");
                        new Throwable().printStackTrace(System.err);
                        System.exit(16);
                  }
                  // Rethrowing from inside handle() sends the condition out through RaiseCondition
                  // to the raising code, as if no unit had been active.
                  throw theCondition;
            }
      }

      /**
       * Only prints the message and a stack trace to standard error. Execution then continues with
       * the unit's handler.
       */
      public static void Snap(CONDITION condition) {
            System.err.println("Elastic PL/I ON CONDITION '" + condition.name()
                  + "' has been raised and there is no ON CONDITION set to handle it.");
            new Throwable().printStackTrace(System.err);
      }

      /**
       * Pushes rather than overwrites, so a later Pop restores the previous state.
       */
      public static void Enable(CONDITION condition) {
            int ord = condition.ordinal();
            ((Stack) Enabled[ord]).push(Boolean.TRUE);
      }

      /**
       * Pushes FALSE. Raising the condition then returns 0 from RaiseCondition without running any
       * unit.
       */
      public static void Disable(CONDITION condition) {
            int ord = condition.ordinal();
            ((Stack) Enabled[ord]).push(Boolean.FALSE);
      }

      /**
       * Duplicates the current state, so a block can change it with Enable or Disable and restore
       * it later with Pop.
       */
      public static void Push(CONDITION condition) {
           int ord = condition.ordinal();
           ((Stack) Enabled[ord]).push(Enabled[ord].peek());
     }

      public static boolean Pop(CONDITION condition) {
           int ord = condition.ordinal();
           // The bottom entry from the static initializer is never popped. At depth 1 this only
           // reports the current state, so an extra Pop cannot empty the stack.
           if (Enabled[ord].size() > 1) {
               return ((Boolean)Enabled[ord].pop()).booleanValue();
           } else {
               return ((Boolean)Enabled[ord].peek()).booleanValue();
           }
     }
     
      /**
       * Replaces message texts JVM-wide from the first condition properties resource found on the
       * classpath. Properties keys are decimal codes: for example, key "10" replaces ENDFILE's
       * text. Codes missing from the file, or given empty values, keep their current text.
       */
      public static void Reset() {
	      String[] parts = new String[3];
	      parts[0] = Locale.getDefault().getLanguage();
	      parts[1] = Locale.getDefault().getCountry();
	      parts[2] = Locale.getDefault().getVariant();
	      
	      InputStream in = null;
	      StringBuilder msgFileName = null;
	      
	      int max;
	      // max is the number of locale parts used by the most specific name. Example: language
	      // "en", country "US" and an empty variant give max 2, so the code tries condition_en_US,
	      // then condition_en, then condition.
	      if ((parts[2] != null) && !parts[2].isEmpty()) {
	    	  max = 3;
	      } else if ((parts[1] != null) && !parts[1].isEmpty()) {
	    	  max = 2;
	      } else if ((parts[0] != null) && !parts[0].isEmpty()) {
	    	  max = 1;
	      } else {
	    	  max = 0;
	      }

	      // Try the most specific locale resource first, falling back to the base file
	      for (int i = max; i >= 0; i--) {
		        msgFileName = new StringBuilder();
		        msgFileName.append("/com/welbenex/epli/runtime/condition");
		        // Parts are appended in order and empty ones are not skipped. A variant with no
		        // country therefore yields a name with a double underscore.
		        for (int j = 0; j < i; j++) {
		            msgFileName.append('_');
		            msgFileName.append(parts[j]);
		        }
		        msgFileName.append(".properties");
		        in = Condition.class.getResourceAsStream(msgFileName.toString());
		        // Stops at the first resource found. Less specific files are not merged in.
		        if (in != null) {
			        break;
		        }
	      }
	      try {
		         if (in != null) {
		               Properties prop = new Properties();
		               prop.load(in);
		               String newMessage;
		               for (MessagesAndCodes mAc : MessagesAndCodes.values()) {
		                    // Any failure to read or parse the resource is caught and swallowed
		                    // below, leaving the texts as they were.
		                    newMessage = prop.getProperty(""+mAc.code());
		                    if (newMessage != null && !newMessage.isEmpty()) {
		                    	mAc.message = newMessage;
		                    }
		               }
		         }
	      } catch (Exception ex) { }

      }
      
      /**
       * Runs the checks in order: disabling SIZE, converting an out-of-range value, then raising
       * an ERROR with no unit active.
       */
      public static void main(String[] args) {
            System.out.println("Condition test cases");

            // SIZE already starts disabled from the static initializer. This pushes a second
            // FALSE.
            Disable(CONDITION.SIZE);
            if (IsEnabled(CONDITION.SIZE)) {
                  System.out.println("PASS: SIZE is being ignored");
            } else {
                  System.out.println("FAIL: SIZE is not being ignored");
            }

            try {
                  // 33000 is above Short.MAX_VALUE (32767), so the conversion exceeds the target
                  // type's range.
                  short s = EPLIConversion.toshort(Integer.valueOf(33000));
                  System.out.println("PASS: SIZE was ignored"+s);
            } catch (Condition e) {
                  System.out.println("FAIL: SIZE was not ignored");
            }

            System.out.println("PASS: throw an uncaught, unignored ERROR condition:");
            // "one bad type" is passed as the on name and "another bad type" as the only
            // formatting argument. ERROR is enabled and no unit is active.
            RaiseCondition(CONDITION.ERROR, MessagesAndCodes.WRONGPOINTER, "one bad type", "another bad type");
            System.out.println("FAIL: condition not raised");
      }

}
