package com.welbenex.epli.runtime;

import com.welbenex.ecc.HCILicensing;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import java.math.RoundingMode;
import java.nio.charset.Charset;
import java.nio.charset.IllegalCharsetNameException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.Stack;

/**
 * This class contains builtin functions that are called directly from generated Java code.
 */
@SuppressWarnings("all")
public class EPLI {

    /* Cache of external variables, by name */
    private static HashMap<String, Object[]> Externals = new HashMap<String, Object[]>();
    private static boolean NoExecOps = false;
    private static Charset DefaultCharset = Charset.defaultCharset();

    /* true for EPLI's non-IBM packed decimal representation, false otherwise */
    static boolean EPLIPackedDecimalRepresentation = true;

    /** Default rounding mode for truncation */
    public static final RoundingMode RoundingTruncation = RoundingMode.DOWN;
    public static final String ROUNDINGTRUNCATION = "java.math.RoundingMode.DOWN";

    /** Default rounding mode for rounding */
    public static final RoundingMode RoundingRound = RoundingMode.HALF_UP;
    public static final String ROUNDINGROUND = "java.math.RoundingMode.HALF_UP";

    /* Manage general and thread specific generated Elastic PL/I classes that represent programs */
    private static HashMap<ProgramKey, Object> ProgramManager = null;

    static {
        CheckLic();
        Condition.Reset();
        ProgramManager = new HashMap<ProgramKey, Object>();
    }

    /**
     * Key used for program instance lookup. Lookup classes on the thread they belong to in addition to the generic
     * options, thus ensuring a static inner class that should only be known to one thread is always retrieved correctly.
     */
    private static class ProgramKey {
        private final String name;
        private final int hashCode;

        /**
         * Construct from the class and the thread of residence (or null).
         *
         * @param klass
         *            The class known to represent an Elastic PL/I program
         * @param thread
         *            NULL for all threads, or the thread where thread-specific
         */
        public ProgramKey(Class<?> klass, Thread thread) {
            this.name = klass.getCanonicalName();
            if (thread == null) {
                hashCode = klass.hashCode();
            } else {
                // The thread id is cut to an int and XORed into the class hash, so the same class
                // gives a different key on each thread. Two keys that end up with equal hashes are
                // treated as the same key.
                hashCode = klass.hashCode() ^ (int) thread.getId();
            }
        }

        /* Precomputed from the class and the thread */
        @Override
        public int hashCode() {
            return hashCode;
        }

        /**
         * Check if it equals another object. This should only be called by the HashMap that contains the key, so here we
         * have adopted the cheap check.
         *
         * @param another
         *            The other object
         * @return False if not another ProgramKey, true if hash codes are the same.
         */
        @Override
        public boolean equals(Object another) {
            if (another instanceof ProgramKey) {
                // Equality compares only the precomputed hash codes and never the class name, so
                // any two ProgramKeys with the same hash are equal.
                return this.hashCode == another.hashCode();
            }
            return false;
        }

        /** @return The name+hashcode of this key for toString() */
        @Override
        public String toString() {
            return name + hashCode;
        }
    }

    /**
     * Runtime options/features can be obtained or set here. NOEXECOPS and EXECOPS control whether system properties and
     * environment variables may be set or queried. Independent of those the following can be used. Query:
     * [charset|pdrep|locale] Set: charset=name, pdrep=[EPLI|IBM], locale=lang_COUNTRY_VARIANT
     *
     * @param option
     *            Query/Set control option, or property/environment name or assignment.
     * @return "TRUE", a string, or null, depending on the control option.
     */
    public static String RuntimeOption(String option) {

        if ("NOEXECOPS".equalsIgnoreCase(option)) {
            NoExecOps = true;
            return "TRUE";
        }
        if ("EXECOPS".equalsIgnoreCase(option)) {
            NoExecOps = false;
            return "TRUE";
        }
        if ("CHARSET".equalsIgnoreCase(option)) {
            return DefaultCharset.name();
        }
        // Here the prefix is matched case-sensitively, unlike the plain queries above. A charset
        // name that is rejected leaves both the runtime charset and file.encoding unchanged.
        if (option.startsWith("CHARSET=")) {
            try {
                DefaultCharset = Charset.forName(option.substring(8));
                // file.encoding is set only after Charset.forName has accepted the name.
                System.setProperty("file.encoding", option.substring(8));
            } catch (IllegalCharsetNameException e) {
                // invalid charset names are ignored
            } catch (IllegalArgumentException e) {
                // unsupported charsets are ignored
            }
        }

        /* Implementations may have a different representation of PACKED DECIMAL. */
        if ("PDREP".equalsIgnoreCase(option)) {
            return EPLIPackedDecimalRepresentation ? "EPLI" : "IBM";
        }
        if (option.startsWith("PDREP=")) {
            // Only the exact values EPLI and IBM are accepted; anything else leaves the setting
            // unchanged, and the current setting is still returned.
            if ("EPLI".equals(option.substring(6))) {
                EPLIPackedDecimalRepresentation = true;
            } else if ("IBM".equals(option.substring(6))) {
                EPLIPackedDecimalRepresentation = false;
            }
            return EPLIPackedDecimalRepresentation ? "EPLI" : "IBM";
        }

        /* Locale support, using the syntax lang[_country[_variant]] */
        if ("LOCALE".equalsIgnoreCase(option)) {
            return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()
                    + (Locale.getDefault().getVariant().isEmpty() ? "" : "_" + Locale.getDefault().getVariant());
        }
        if (option.startsWith("LOCALE=")) {
            String locale = option.substring(7);
            try {
                String[] localeParts = locale.split("_");
                Locale PLILocale = null;
                switch (localeParts.length) {
                case 1:
                    PLILocale = new Locale(localeParts[0]);
                    break;
                case 2:
                    PLILocale = new Locale(localeParts[0], localeParts[1]);
                    break;
                case 3:
                    PLILocale = new Locale(localeParts[0], localeParts[1], localeParts[2]);
                    break;
                default:
                    PLILocale = null;
                    break;
                }
                // getISO3Language and getISO3Country throw MissingResourceException for codes they
                // do not know. That case and the too-many-parts case both end in the handler
                // below.
                if ((PLILocale == null) || (PLILocale.getISO3Language() == null)
                        || (PLILocale.getISO3Country() == null)) {
                    throw new MissingResourceException("Not a valid Locale", "Locale", "ISO3Language");
                }
                /* Set new locale in case it is valid. */
                Locale.setDefault(PLILocale);
                // The condition and picture handlers are reset after the default locale changes,
                // so they pick up messages and formatting for the new locale.
                Condition.Reset(); // Reset condition handling to use new locale-based message catalog
                Picture.Reset(); // Reset picture handling to use new locale

            } catch (MissingResourceException e) { // Should not allow to set it in that case
                // If the locale is rejected, the previous default stays in effect and the reply
                // below reports it.
                Condition.RaiseCondition(Condition.CONDITION.ERROR,
                        Condition.MessagesAndCodes.INVLOCALE, (Condition) null, locale);
            }
            return Locale.getDefault().getLanguage() + "_" + Locale.getDefault().getCountry()
                    + (Locale.getDefault().getVariant().isEmpty() ? "" : "_" + Locale.getDefault().getVariant());
        }

        // The PDREP, CHARSET and LOCALE options still work under NOEXECOPS; only system-property
        // and environment access are blocked.
        if (NoExecOps) {
            return null;
        }

        if (option.contains("=")) { // Set option - no query returned result
            // The split stops at the first '=', so for example "A=B=C" sets property A to "B=C".
            String[] options = option.split("=", 2); // A=B=C sets A to B=C
            System.setProperty(options[0], options[1]);
            return null;
        }

        // A system property with the name is preferred to an environment variable with the same
        // name.
        String value = System.getProperty(option); // command line option settings take precedence
        if (value != null) {
            return value;
        }
        value = System.getenv(option); // If command line has no such, try Environment variables
        if (value != null) {
            return value;
        }

        return null;
    }

    /** @return The current default Charset of the Elastic PL/I Runtime. */
    public static Charset DefaultCharset() {
        return DefaultCharset;
    }

    /**
     * Accept the supplied (main program parameters) and set the options. All options are in the form OPTION=VALUE and that
     * the options are removed from the list of command line options.
     *
     * Note that the String[] array is overwritten but that it is not reallocated.
     *
     * @param options
     *            Original command line options
     */
    public static void RuntimeOptions(String[] options) {
        List<String> optionList = null;

        if (options == null) {
            return;
        }
        // Every argument containing '=' is applied and then removed, so a positional argument that
        // happens to contain '=' is consumed as an option too.
        for (String anOption : options) {
            if (anOption.contains("=")) {
                RuntimeOption(anOption);
                if (optionList == null) {
                    optionList = new ArrayList<String>(Arrays.asList(options));
                }

                // remove() deletes the first equal string, so duplicate option arguments are
                // removed one at a time.
                optionList.remove(anOption);
            }
        }
        /* Now need to set the hopefully remaining options in the options array */
        if (optionList != null) {
            int i = 0;
            for (String anOption : optionList) {
                // The remaining arguments are packed to the front of the caller's array and the
                // freed slots at the end are set to null; the array keeps its length. For example
                // {"A=1","x"} becomes {"x", null}.
                options[i++] = anOption;
            }
            for (int j = i; j < options.length; j++) {
                options[j] = null;
            }
        }
    }

    /**
     * Cache a pointer to an external variable into an Object array.
     *
     * @param name
     *            The name of the external variable
     * @param variable
     *            The object of the external variable
     * @return A single-element array (to create a "lvalue" for the Pointer instantiation).
     */
    public static Object[] GetExternal(String name, Object variable) {
        // Try and get it...
        Object[] ret = Externals.get(name);

        // If we got it, pass it back, ensuring that the caller provided
        // is the same type as the object cached.
        if (ret != null) {
            Class<? extends Object> variableClass = variable.getClass();
            // The cached array's component type is the type recorded for the name, so a later
            // declaration with a different runtime class raises DUPEXT. The cached array is still
            // returned in that case.
            Class<? extends Object> registeredClass = ret.getClass().getComponentType();
            if (variableClass != registeredClass && !(registeredClass == Enum.class && variable instanceof Enum
                    && (ret[0] == null || ((Enum) ret[0]).getDeclaringClass() == ((Enum) variable).getDeclaringClass()))) {
                Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.DUPEXT, (Condition) null,
                        name, variableClass.toString(), registeredClass.toString());
            }
            return ret;
        }

        // If we're here we didn't get one from the cache. So update
        Object[] created = null;
        // The array type is picked per PL/I type so that the component type check above can tell
        // declarations apart. Several PL/I types share a Java class, for example BITVAR and BITn
        // both use BitN.
        switch (EPLITYPES.typeof(variable)) {
        case AREA:
            created = new Area[] { (Area) variable };
            break;
        case ARRAY:
            created = new Array[] { (Array) variable };
            break;
        case BIT1:
            created = new Boolean[] { (Boolean) variable };
            break;
        case BITVAR:
            created = new BitN[] { (BitN) variable };
            break;
        case BITn:
            created = new BitN[] { (BitN) variable };
            break;
        case BUFFER:
            created = new Object[] { variable };
            break;
        case CHAR:
            created = new String[] { (String) variable };
            break;
        case CHARVAR:
            created = new String[] { (String) variable };
            break;
        case COMPLEX:
            created = new Complex[] { (Complex) variable };
            break;
        case CONDITION:
            created = new Condition[] { (Condition) variable };
            break;
        case FILE:
            created = new PLIFile[] { (PLIFile) variable };
            break;
        case FILERECORD:
            created = new PLIRecord[] { (PLIRecord) variable };
            break;
        case FILESTREAM:
            created = new PLIStream[] { (PLIStream) variable };
            break;
        case FIXEDBIN07:
            created = new Byte[] { (Byte) variable };
            break;
        case FIXEDBIN15:
            created = new Short[] { (Short) variable };
            break;
        case FIXEDBIN31:
            created = new Integer[] { (Integer) variable };
            break;
        case FIXEDBIN63:
            created = new Long[] { (Long) variable };
            break;
        case FIXEDBINn:
            created = new BigInteger[] { (BigInteger) variable };
            break;
        case FIXEDBINpq:
            created = new FixedBin[] { (FixedBin) variable };
            break;
        case FIXEDDEC:
            created = new BigDecimal[] { (BigDecimal) variable };
            break;
        case FLOATBIN32:
            created = new Float[] { (Float) variable };
            break;
        case FLOATBIN64:
            created = new Double[] { (Double) variable };
            break;
        case FLOATDEC:
            created = new BigDecimal[] { (BigDecimal) variable };
            break;
        case GROUP:
            created = new Group[] { (Group) variable };
            break;
        case OFFSET:
            created = new Offset[] { (Offset) variable };
            break;
        case ORDINAL:
            // has to be a superset of all enum types here
            created = new Enum[] { (Enum) variable };
            break;

        case OTHER:
            // Unknown type: raise an error
            Condition.RaiseCondition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.UNKTYPE);

        case PICTURE:
            created = new Picture[] { (Picture) variable };
            break;
        case POINTER:
            created = new Pointer[] { (Pointer) variable };
            break;
        case ARGUMENT:
            created = new Pointer[] { (Pointer) variable };
            break;
        case BASED:
            created = new Pointer[] { (Pointer) variable };
            break;
        case CONTROLLED:
            // CONTROLLED variables are cached as their Stack of generations.
            created = new Stack[] { (Stack) variable };
            break;

        case ORDINALCONSTANT:
            // has to be a superset of all enum types here
            created = new Enum[] { (Enum) variable };
            break;

        default:
        }
        // Now add the 'external' to the cache
        Externals.put(name, created);

        // And pass back out
        return created;
    }

    /**
     * The (string) input is formatted to the specified length, either by truncating or appending spaces to the full length,
     * and returned.
     *
     * @param inString
     *            The input
     * @param len
     *            The length wanted
     * @return The formatted input according to the length supplied; a null input is treated as empty.
     */
    public static String toFixedChar(String inString, int len) {
        if (inString == null) {
            inString = "";
        }
        int islen = inString.length();
        if (islen > len) {
            return inString.substring(0, len);
        }
        if (islen < len) {
            // The string is padded on the right with blanks; for example "ab" with length 4 gives
            // "ab  ".
            return String.format("%1$-" + len + "s", inString);
        }
        return inString;
    }

    /**
     * Cast a source String as a VarChar(n).
     *
     * @param inString
     *            The input
     * @param maxLen
     *            The maximum length wanted
     * @return The character string, truncated to the maximum length; a null input is treated as empty.
     */
    public static String toVarChar(String inString, int maxLen) {
        if (inString == null) {
            inString = "";
        }

        if (inString.length() > maxLen) {
            return inString.substring(0, maxLen);
        }

        return inString;
    }

    /** A CHARACTER VARYING value with no declared maximum (a commarea as CHAR(*)); null is empty. */
    public static String toVarChar(String inString) {
        return inString == null ? "" : inString;
    }

    /**
     * Make a String of the specified length with blanks.
     *
     * @param len
     *            The length wanted
     * @return The Blanks.
     */
    public static String Blanks(int len) {
        // A len of 0 gives an empty string, because "%0s" is not a valid format. A negative len
        // makes the format left-justify instead.
        return len == 0 ? "" : String.format("%1$" + len + "s", "");
    }

    /** Character comparison, the shorter string padded with blanks: EPLIComparison.compareTo. */
    public static int compareTo(String lhs, String rhs) {
        return EPLIComparison.compareTo(lhs, rhs);
    }

    /**
     * The conversion of a BitN (not declared as VarChar/BitString) to the VarChar/BitString type.
     *
     * @param inBits
     *            The source Bit String
     * @return The '01001'B-like string.
     */
    public static String toVarChar(BitN inBits) {
        return toVarChar(inBits, 0);
    }

    /**
     * The conversion of a BitN (not declared as VarChar/BitString) to the VarChar/BitString type.
     *
     * @param inBits
     *            The source Bit string
     * @param N
     *            The length wanted
     * @return The '01001'B-like string.
     */
    public static String toVarChar(BitN inBits, int N) {
        StringBuilder ret = new StringBuilder("'");

        // N of 0 means the bit string's own length() is used.
        if (N == 0) {
            N = inBits.length();
        }
        int l = inBits.length();
        l = N < l ? N : l;
        // An empty bit string gives "'0'B", not "''B".
        if (l == 0) {
            ret.append("0");
        } else {
            // Bits are written from the highest index down to 0, so bit 0 is the last digit before
            // the padding zeros.
            for (int i = l - 1; i >= 0; i--) {
                ret.append(inBits.get(i) ? "1" : "0");
            }
            for (int i = 0; i < N - l; i++) {
                ret.append("0");
            }
        }
        ret.append("'B");
        return ret.toString();
    }

    /**
     * The conversion of a BitN to another BitN.
     *
     * @param inBits
     *            The input
     * @return A 'new' BitN (well a clone),
     */
    public static BitN BitN(BitN inBits) {
        // The copy takes the source's size() and copies its bits up to length(), the declared
        // length of the bit string.
        BitN ret = new BitN(inBits.size());
        int l = inBits.length();
        for (int i = 0; i < l; i++) {
            if (inBits.get(i)) {
                ret.set(i);
            }
        }
        return ret;
    }

    /**
     * The conversion of a BitN to another BitN, but of a different length size.
     *
     * @param nbits
     *            Wanted bits
     * @param inBits
     *            The input
     * @return A 'new' BitN (well a clone), according to requirements.
     */
    public static BitN BitN(int nbits, BitN inBits) {
        BitN ret = new BitN(nbits);
        // The copy is limited to the smaller of nbits and the source length, so higher source bits
        // are dropped.
        int l = nbits < inBits.length() ? nbits : inBits.length();
        for (int i = 0; i < l; i++) {
            if (inBits.get(i)) {
                ret.set(i);
            }
        }
        return ret;
    }

    /**
     * The BitNAnd of two BitN values.
     *
     * @param op1
     *            One BitN value
     * @param op2
     *            Other BitN value
     * @return The BitNAnd of the input.
     */
    public static BitN BitNAnd(BitN op1, BitN op2) {
        int l1 = op1.length();
        int l2 = op2.length();

        // The result is sized to the shorter length(), and no bit can be set beyond it because
        // both inputs must have the bit set.
        BitN ret = new BitN(l1 > l2 ? l2 : l1);

        // Only make as much as the length of the smallest one, but
        // need to go through the larger one
        for (int i = 0; i < (l1 > l2 ? l1 : l2); i++) {
            if (op1.get(i) && op2.get(i)) {
                ret.set(i);
            }
        }

        return ret;
    }

    /**
     * The BitNOr of two BitN values.
     *
     * @param op1
     *            One BitN value
     * @param op2
     *            Other BitN value
     * @return The BitNOr of the input.
     */
    public static BitN BitNOr(BitN op1, BitN op2) {
        int l1 = op1.length();
        int l2 = op2.length();

        BitN ret = new BitN(l1 > l2 ? l1 : l2);

        int stop = l1 > l2 ? l1 : l2;
        // Make as much as the length of the larger one, and
        // go through all of it
        for (int i = 0; i < stop; i++) {
            if (op1.get(i) || op2.get(i)) {
                ret.set(i);
            }
        }

        if (l1 != l2) {
            stop = l1 > l2 ? l1 : l2;
            for (int i = l1 < l2 ? l1 + 1 : l2 + 1; i < stop; i++) {
                if ((i < l1) && op1.get(i)) {
                    ret.set(i);
                }
                if ((i < l2) && op2.get(i)) {
                    ret.set(i);
                }
                if (op1.get(i) || op2.get(i)) {
                    ret.set(i);
                }
            }
        }

        return ret;
    }

    /**
     * The BitNot of a BitN value, flipping all bits up to its length.
     *
     * @param inBits
     *            The BitN value
     * @return The BitNot of the value.
     */
    public static BitN BitNNot(BitN inBits) {
        BitN ret = (BitN) inBits.clone();
        // Every bit below length(), the declared length, is flipped; for example '0101'B becomes
        // '1010'B.
        ret.flip(0, ret.length());
        return ret;
    }

    /**
     * The BitXor of two BitN values.
     *
     * @param op1
     *            One BitN value
     * @param op2
     *            Other BitN value
     * @return The BitXor of the input.
     */
    public static BitN BitNXor(BitN op1, BitN op2) {
        BitN ret = (BitN) op1.clone();
        // The xor works on a clone, so neither operand is changed.
        ret.xor(op2);
        return ret;
    }

    /**
     * Check the Elastic PL/I Runtime License check status. Called from the static initialization.
     *
     * @return true = ok to run; false otherwise but will exit.
     */
    public static boolean CheckLic() {

        /* Environment override - short-circuit the license check */
        if ("<EPLILIC_KEY>".equals(System.getenv("EPLILIC"))) {
            return true;
        }

        // An empty result means the license check passed
        String licenseCheckResult = HCILicensing.LicenseCheck("hceplirts", 1, false);
        // The licensing call reports success as an empty string; any other text is printed and the
        // JVM exits with status 16.
        if (licenseCheckResult.compareTo("") != 0) {
            System.err.println("Elastic PL/I Runtime License Check: " + licenseCheckResult);
            System.exit(16);
            // This line is reached only if System.exit returns, which it does not do normally.
            return false;
        }

        return true;
    }

    /**
     * Raise the ASSERT error condition if the test fails.
     *
     * @param test
     *            If not true then raise the assertion error condition.
     * @param msgs
     *            Extra messages to be displayed
     */
    public static void Assert(boolean test, String... msgs) {
        if (!test) {
            StringBuilder extraMsgs = new StringBuilder();
            if ((msgs != null) && (msgs.length > 0)) {
                extraMsgs.append("Internal Error detail:");
                for (int i = 0; i < msgs.length; i++) {
                    // "%n" is kept as text here and turned into line separators by the
                    // String.format call below, so any '%' inside msgs is also read as a format
                    // code.
                    extraMsgs.append("%n\t");
                    extraMsgs.append(msgs[i]);
                }
                extraMsgs.append("%n");
            }
            Writer result = new StringWriter();
            PrintWriter printWriter = new PrintWriter(result);
            RuntimeException assertCondition = new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.ASSERT,
                    (Condition) null, (Object) String.format(extraMsgs.toString()));
            // The stack trace is printed to a StringWriter that is never read afterwards; the
            // condition is thrown whatever happens to that text.
            assertCondition.printStackTrace(printWriter);
            throw assertCondition;
        }
    }

    /**
     * This copies the values from one structure to another by reference. Fields are matched by their position in the
     * declared field lists; static and synthetic target fields are skipped. Nested groups are handled recursively,
     * anything else is assigned directly, temporarily lifting a final modifier where needed.
     *
     * @param to
     *            The structure to receive the data
     * @param from
     *            The from structure
     */
    public static void ByAddress(Object to, Object from) {
        Field[] fromFields = from.getClass().getDeclaredFields();
        Field[] toFields = to.getClass().getDeclaredFields();

        // Fields are matched by position, so both classes must declare the same number of fields.
        // The condition is raised before any copying starts.
        if (fromFields.length != toFields.length) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        }

        try {

            // Hack to change access modifiers (through 'modifiers' of field)
            Field modifiersField = Field.class.getDeclaredField("modifiers");
            modifiersField.setAccessible(true);
            // The loop is bounded by the source field count, so it relies on the length check
            // above to keep the target index in range.
            for (int i = 0; i < fromFields.length; i++) {
                Field workingFrom = fromFields[i];
                Field workingTo = toFields[i];

                workingFrom.setAccessible(true);
                workingTo.setAccessible(true);

                // Only the target field's modifiers are checked here; a static or synthetic source
                // field at the same position is still read.
                if (!(((workingTo.getModifiers() & Modifier.STATIC) == Modifier.STATIC) || workingTo.isSynthetic())) {
                    Object fromValue = workingFrom.get(from);
                    Object toValue = workingTo.get(to);

                    // If the values are the same then don't do anything...
                    if (toValue != fromValue) {
                        // FINAL is removed only for the set call and put back right after it, so
                        // the field's modifiers are the same as before once the copy is done.
                        boolean finalison = (workingTo.getModifiers()
                                & java.lang.reflect.Modifier.FINAL) != 0;
                        if (finalison) {
                            // Temporarily remove the final modifier
                            modifiersField.setInt(workingTo,
                                    workingTo.getModifiers() & ~java.lang.reflect.Modifier.FINAL);
                        }
                        // Nested groups are not replaced. Their members are copied in place, so
                        // the target keeps its own group object.
                        if ((fromValue instanceof Group) && (toValue instanceof Group)) {
                            // Group by-address
                            ByAddress(toValue, fromValue);
                        } else {
                            // anything else
                            workingTo.set(to, fromValue);
                        }

                        /* If changed, change it back. */
                        if (finalison) {
                            modifiersField.setInt(workingTo, workingTo.getModifiers() | java.lang.reflect.Modifier.FINAL);
                        }
                    }
                }
            }
        } catch (java.lang.IllegalArgumentException e) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        } catch (java.lang.IllegalAccessException e) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        } catch (java.lang.NoSuchFieldException e) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        } catch (java.lang.SecurityException e) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        }
    }

    /**
     * This copies the values from one structure to another by value. Fields are matched by their position in the
     * declared field lists; static and synthetic fields are skipped. Nested groups are handled recursively, arrays are
     * copied, and other values are converted according to the annotations of the target field.
     *
     * @param to
     *            The structure to receive the data
     * @param from
     *            The from structure
     */
    public static void ByValue(Object to, Object from) {
        Field[] fromFields = from.getClass().getDeclaredFields();
        Field[] toFields = to.getClass().getDeclaredFields();

        if (fromFields.length != toFields.length) {
            Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        }

        for (int i = 0; i < fromFields.length; i++) {
            Field workingFrom = fromFields[i];
            Field workingTo = toFields[i];

            workingFrom.setAccessible(true);
            workingTo.setAccessible(true);

            try {
                /* Skip static and synthetic fields on either side */
                if (!(workingFrom.isSynthetic() || ((workingFrom.getModifiers() & Modifier.STATIC) == Modifier.STATIC))
                        && !(workingTo.isSynthetic()
                                || ((workingTo.getModifiers() & Modifier.STATIC) == Modifier.STATIC))) {
                    Object fromValue = workingFrom.get(from);
                    Object toValue = workingTo.get(to);

                    if ((fromValue instanceof Group) && (toValue instanceof Group)) {
                        // Group by-value
                        ByValue(toValue, fromValue);
                    } else {
                        /* Array-to-Array by value: a new array copy is assigned */
                        if ((fromValue instanceof Array) && (toValue instanceof Array)) {
                            // An Array member is replaced by a new Array built from the source, so
                            // later changes to either one do not reach the other.
                            @SuppressWarnings({ "unchecked", "rawtypes" })
                            Array<?> newArray = new Array((Array) fromValue);
                            workingTo.set(to, newArray);
                        } else if ((fromValue instanceof Object[]) && (toValue instanceof Object[])) {
                            // For plain Java arrays only the shorter length is copied into the
                            // existing target array. Extra target elements keep their old values.
                            int upto = Math.min(((Object[]) fromValue).length, ((Object[]) toValue).length);
                            for (int j = 0; j < upto; j++) {
                                ((Object[]) toValue)[j] = ((Object[]) fromValue)[j];
                            }
                        } else {
                            Annotation[] workingToAnno = workingTo.getAnnotations();

                            if (workingToAnno.length > 0) {

                                boolean decimal = false;
                                boolean varying = false;
                                boolean character = false;
                                boolean bit = false;
                                int len = 0;
                                int scale = 0;
                                int precision = 0;
                                String pic = null;

                                for (Annotation anno : workingToAnno) {
                                    if (anno instanceof CHAR) {
                                        len = ((CHAR) anno).value();
                                        character = true;
                                    } else if (anno instanceof DECIMAL) {
                                        scale = ((DECIMAL) anno).scale();
                                        precision = ((DECIMAL) anno).precision();
                                        decimal = true;
                                    } else if (anno instanceof BIT) {
                                        len = ((BIT) anno).value();
                                        bit = true;
                                    } else if (anno instanceof PIC) {
                                        pic = ((PIC) anno).value();
                                    } else if (anno instanceof VARY) {
                                        varying = true;
                                    }
                                }

                                // The length from a CHAR or BIT annotation takes priority over
                                // DECIMAL and PIC on the same field.
                                if (len > 0) {
                                    if (bit) {
                                        if (fromValue instanceof BitN) {
                                            workingTo.set(to, EPLIConversion.toBitN((BitN) fromValue, len));
                                        } else if (fromValue instanceof String) {
                                            workingTo.set(to, EPLIConversion.toBitN((String) fromValue, len));
                                        } else if (fromValue instanceof Integer) {
                                            workingTo.set(to,
                                                    EPLIConversion.toBitN(Long.valueOf(((Integer) fromValue)), len));
                                        } else if (fromValue instanceof Long) {
                                            workingTo.set(to,
                                                    EPLIConversion.toBitN(Long.valueOf(((Long) fromValue)), len));
                                        } else if (fromValue instanceof Short) {
                                            workingTo.set(to,
                                                    EPLIConversion.toBitN(Long.valueOf(((Short) fromValue)), len));
                                        } else if (fromValue instanceof Byte) {
                                            workingTo.set(to,
                                                    EPLIConversion.toBitN(Long.valueOf(((Byte) fromValue)), len));
                                        } else if (fromValue instanceof Double) {
                                            // Floating-point and decimal sources are cut to a long
                                            // before conversion, so any fraction is lost; for
                                            // example 5.9 becomes 5.
                                            workingTo.set(to,
                                                    EPLIConversion.toBitN(Long.valueOf(((Double) fromValue).longValue()), len));
                                        } else if (fromValue instanceof Float) {
                                            workingTo.set(to,
                                                    EPLIConversion.toBitN(Long.valueOf(((Float) fromValue).longValue()), len));
                                        } else if (fromValue instanceof BigDecimal) {
                                            workingTo.set(to, EPLIConversion
                                                    .toBitN(Long.valueOf(((BigDecimal) fromValue).longValue()), len));
                                        } else if (fromValue instanceof BigInteger) {
                                            workingTo.set(to, EPLIConversion
                                                    .toBitN(Long.valueOf(((BigInteger) fromValue).longValue()), len));
                                        } else if (fromValue instanceof FixedBin) {
                                            workingTo.set(to,
                                                    EPLIConversion.toBitN(Long.valueOf(((FixedBin) fromValue).longValue()), len));
                                        } else {
                                            Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
                                                    Condition.MessagesAndCodes.BITFORMAT, (Condition) null, fromValue.toString());
                                        }
                                    } else if (character) {
                                        if (varying) {
                                            workingTo.set(to, toVarChar(fromValue.toString(), len));
                                        } else {
                                            workingTo.set(to, toFixedChar(fromValue.toString(), len));
                                        }
                                    } else {
                                        // A length without CHAR or BIT cannot be converted, so
                                        // this raises the same BITFORMAT condition used for
                                        // unsupported bit sources.
                                        Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
                                                Condition.MessagesAndCodes.BITFORMAT, (Condition) null, fromValue.toString());
                                    }
                                } else if (decimal) {
                                    // The value is first rounded to 'precision' significant digits
                                    // and then to 'scale' decimal places, both toward zero. For
                                    // example 123.456 with precision 4 and scale 1 becomes 123.4.
                                    MathContext mc = new MathContext(precision, RoundingTruncation);
                                    // Truncate to fit
                                    workingTo.set(to,
                                            (new BigDecimal(fromValue.toString(), mc)).setScale(scale, RoundingTruncation));
                                } else if (pic != null) {
                                    workingTo.set(to, new Picture(pic, fromValue.toString()));
                                } else {
                                    workingTo.set(to, fromValue);
                                }
                            } else {
                                // Fields without annotations are assigned by reference, the same
                                // way as in ByAddress.
                                workingTo.set(to, fromValue);
                            }
                        }
                    }
                }
            } catch (java.lang.IllegalArgumentException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
            } catch (java.lang.IllegalAccessException e) {
                Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
            }

        }
    }

    /**
     * Collects the annotations of the named member of a Java Group object into a Properties object.
     *
     * @param group
     *            The Elastic PL/I group
     * @param fullName
     *            The full name [col1.col2...], separated with ".".
     * @return A Properties object that possibly contains the annotations
     */
    public static Properties Annotations(Group group, String fullName) {
        Field[] groupMembers = group.getClass().getDeclaredFields();

        int idx = fullName.indexOf('.');
        String simpleName;
        String restofName;
        if (idx > 0) {
            simpleName = fullName.substring(0, idx);
            restofName = fullName.substring(idx + 1);
        } else {
            simpleName = fullName;
            restofName = null;
        }

        Properties ret = new Properties();
        for (int i = 0; i < groupMembers.length; i++) {
            Field aGroupMember = groupMembers[i];
            aGroupMember.setAccessible(true);

            if (!(aGroupMember.isSynthetic() || ((aGroupMember.getModifiers() & Modifier.STATIC) == Modifier.STATIC))) {
                try {
                    if (aGroupMember.getName().equals(simpleName)) {
                        String superClassName = aGroupMember.getType().getSuperclass().getName();

                        // The search goes down a level only when the member's declared type
                        // extends Group directly and the name still has parts left. Otherwise the
                        // annotations of this member are returned as they are.
                        if ((restofName != null) && Group.class.getName().equals(superClassName)) { // Recursing structure
                            ret = Annotations((Group) aGroupMember.get(group), restofName);
                            return ret;
                        }

                        Annotation[] workingToAnno = aGroupMember.getAnnotations();
                        if (workingToAnno.length > 0) {

                            for (Annotation anno : workingToAnno) {
                                if (anno instanceof CHAR) {
                                    ret.setProperty("CHAR", "" + ((CHAR) anno).value());
                                } else if (anno instanceof BIT) {
                                    // A BIT length is stored under the "CHAR" key, so callers read
                                    // the length the same way for both kinds.
                                    ret.setProperty("CHAR", "" + ((BIT) anno).value());
                                } else if (anno instanceof OFF) {
                                    ret.setProperty("OFF", "" + ((OFF) anno).value());
                                } else if (anno instanceof PIC) {
                                    ret.setProperty("PIC", ((PIC) anno).value());
                                } else if (anno instanceof VARY) {
                                    ret.setProperty("VARY", "true");
                                }
                            }
                        }

                        return ret;
                    }
                } catch (IllegalArgumentException e) {
                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                } catch (IllegalAccessException e) {
                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                }
            }
        }
        // An empty Properties object is returned when no member matches the first name part.
        return ret;
    }

    /**
     * Tests if the group has any non-static, non-synthetic member. The name is not compared.
     *
     * @param grp
     *            The generated pushdown Group object
     * @param name
     *            The member named
     * @return true if present
     */
    public static boolean Has(Group grp, String name) {

        Field[] grpFields = grp.getClass().getDeclaredFields();

        for (int i = 0; i < grpFields.length; i++) {
            Field workingField = grpFields[i];
            workingField.setAccessible(true);

            // The first non-static, non-synthetic field makes the result true; 'name' is never
            // compared.
            if (!((workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC || workingField.isSynthetic())) {
                return true;
            }
        }

        return false;
    }

    /**
     * Returns a copy of the first usable non-static, non-synthetic member, converted according to its annotations. The
     * name is not compared.
     *
     * @param grp
     *            The generated pushdown Group object
     * @param name
     *            The member named
     * @return duplicated member copied object
     */
    public static Object GetCopy(Group grp, String name) {
        Field[] grpFields = grp.getClass().getDeclaredFields();

        for (int i = 0; i < grpFields.length; i++) {
            Field workingField = grpFields[i];
            workingField.setAccessible(true);

            if (!((workingField.getModifiers() & Modifier.STATIC) == Modifier.STATIC || workingField.isSynthetic())) {
                try {
                    Object fromValue = workingField.get(grp);

                    // Sub groups cannot be copied
                    if (fromValue instanceof Group) {
                        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                        return null;
                    }
                    /* Arrays are returned as a new array copy */
                    if (fromValue instanceof Array) {
                        @SuppressWarnings({ "unchecked", "rawtypes" })
                        Array<?> newArray = new Array((Array) fromValue);
                        return newArray;
                    }
                    // Native Java arrays cannot be copied
                    if (fromValue instanceof Object[]) {
                        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                        return null;
                    }

                    Annotation[] workingFieldAnno = workingField.getAnnotations();

                    /* Annotated members are converted; members with neither a length nor a picture are skipped */
                    if (workingFieldAnno.length > 0) {
                        boolean varying = false;
                        boolean bit = false;
                        int len = 0;
                        String pic = null;

                        for (Annotation anno : workingFieldAnno) {
                            if (anno instanceof CHAR) {
                                len = ((CHAR) anno).value();
                            } else if (anno instanceof BIT) {
                                len = ((BIT) anno).value();
                                bit = true;
                            } else if (anno instanceof PIC) {
                                pic = ((PIC) anno).value();
                            } else if (anno instanceof VARY) {
                                varying = true;
                            }
                        }

                        if (len > 0) {
                            if (bit) {
                                if (fromValue instanceof BitN) {
                                    return EPLIConversion.toBitN((BitN) fromValue, len);
                                } else if (fromValue instanceof String) {
                                    return EPLIConversion.toBitN((String) fromValue, len);
                                } else if (fromValue instanceof Integer) {
                                    return EPLIConversion.toBitN(Long.valueOf(((Integer) fromValue)), len);
                                } else if (fromValue instanceof Long) {
                                    return EPLIConversion.toBitN(Long.valueOf(((Long) fromValue)), len);
                                } else if (fromValue instanceof Short) {
                                    return EPLIConversion.toBitN(Long.valueOf(((Short) fromValue)), len);
                                } else if (fromValue instanceof Byte) {
                                    return EPLIConversion.toBitN(Long.valueOf(((Byte) fromValue)), len);
                                } else if (fromValue instanceof Double) {
                                    return EPLIConversion.toBitN(Long.valueOf(((Double) fromValue).longValue()), len);
                                } else if (fromValue instanceof Float) {
                                    return EPLIConversion.toBitN(Long.valueOf(((Float) fromValue).longValue()), len);
                                } else if (fromValue instanceof BigDecimal) {
                                    return EPLIConversion.toBitN(Long.valueOf(((BigDecimal) fromValue).longValue()), len);
                                } else if (fromValue instanceof BigInteger) {
                                    return EPLIConversion.toBitN(Long.valueOf(((BigInteger) fromValue).longValue()), len);
                                } else if (fromValue instanceof FixedBin) {
                                    return EPLIConversion.toBitN(Long.valueOf(((FixedBin) fromValue).longValue()), len);
                                } else {
                                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION,
                                            Condition.MessagesAndCodes.BITFORMAT, (Condition) null, fromValue.toString());
                                    return null;
                                }
                            } else if (varying) {
                                return toVarChar(fromValue.toString(), len);
                            } else {
                                return toFixedChar(fromValue.toString(), len);
                            }
                        } else if (pic != null) {
                            return new Picture(pic, fromValue.toString());

                        }
                        // An annotated member with neither a length nor a picture is skipped, and
                        // the search moves on to the next field.
                        continue;
                    }

                    // Only a member without annotations is returned as it is, without a copy.
                    return fromValue;
                } catch (IllegalArgumentException e) {
                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                    return null;
                } catch (IllegalAccessException e) {
                    Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
                    return null;
                }
            }
        }

        // This point is reached when the group has no usable member at all, and that counts as a
        // mapping failure.
        Condition.RaiseCondition(Condition.CONDITION.CONVERSION, Condition.MessagesAndCodes.PARMGRPMAP);
        return null;
    }

    /**
     * Get the value of an annotation on the class of the given variable.
     *
     * @param annotation
     *            The annotation to lookup
     * @param variable
     *            A variable whose class may have the annotation
     * @return The Integer, String or Boolean representation of the annotation, or null.
     */
    public static Object GetAnnotation(Class<?> annotation, Object variable) {

        Annotation[] variableAnnos = variable.getClass().getAnnotations();

        // With no annotations, or none of the four kinds handled, the result is null.
        if (variableAnnos.length > 0)
            for (Annotation anno : variableAnnos) {
                // The annotation type must match exactly; annotations on the variable's class are
                // read, not those on any field.
                if (anno.annotationType() == annotation) {
                    if (anno instanceof BIT) {
                        return ((BIT) anno).value();
                    } else if (anno instanceof CHAR) {
                        return ((CHAR) anno).value();
                    } else if (anno instanceof PIC) {
                        return ((PIC) anno).value();
                    } else if (anno instanceof VARY) {
                        // VARY has no value, so its presence alone gives TRUE.
                        return Boolean.valueOf(true);
                    }
                }
            }

        return null;
    }

    /**
     * Explicitly registers an Elastic PL/I program in EPLI.ProgramManager. Optionally the program can be scoped to the
     * current thread.
     *
     * @param klass
     *            The top-level module class defining the PL/I program.
     * @param isStatic
     *            True to register for all threads, false to scope to the current thread
     * @return The single instance of the program class
     */
    public static synchronized Object RegisterProgram(Class<?> klass, boolean isStatic) {
        // A static registration uses a key with no thread, so every thread shares it; otherwise
        // the current thread's id is mixed into the hash.
        ProgramKey programKey = new ProgramKey(klass, isStatic ? null : Thread.currentThread());
        Object instance = ProgramManager.get(programKey);
        if (instance == null) {
            try {
                // A placeholder goes in before construction so that a constructor which registers
                // or looks up the same class finds an entry and does not start a second
                // construction.
                ProgramManager.put(programKey, 22); // Placeholder while the instance is constructed
                instance = klass.getConstructor().newInstance();
            } catch (InstantiationException e) {
                throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.PROCEDURENOTFOUND, (Condition) null,
                        klass.getName(), e.getMessage());
            } catch (IllegalAccessException e) {
                throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.PROCEDURENOTFOUND, (Condition) null,
                        klass.getName(), e.getMessage());
            } catch (IllegalArgumentException e) {
                throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.PROCEDURENOTFOUND, (Condition) null,
                        klass.getName(), e.getMessage());
            } catch (InvocationTargetException e) {
                throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.PROCEDURENOTFOUND, (Condition) null,
                        klass.getName(), e.getMessage());
            } catch (NoSuchMethodException e) {
                throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.PROCEDURENOTFOUND, (Condition) null,
                        klass.getName(), e.getMessage());
            } catch (SecurityException e) {
                throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.PROCEDURENOTFOUND, (Condition) null,
                        klass.getName(), e.getMessage());
            } finally {
                if (instance == null) {
                    ProgramManager.remove(programKey);
                }
            }
            // The placeholder is replaced with the finished instance only when construction
            // succeeds; every failure path throws a PROCEDURENOTFOUND condition first.
            ProgramManager.put(programKey, instance);
        }
        return instance;
    }

    /**
     * Lookup an Elastic PL/I program in EPLI.ProgramManager. First we check if on the thread and if not without such a
     * restriction.
     *
     * @param klass
     *            The top-level module class defining the PL/I program.
     * @return The registered instance of the program class
     */
    public static synchronized Object LookupProgram(Class<?> klass) {
        // The thread-scoped entry is tried first, so a registration made for the current thread
        // wins over a static registration of the same class.
        ProgramKey programKey = new ProgramKey(klass, Thread.currentThread());
        Object instance = ProgramManager.get(programKey);
        if (instance == null) {
            // With no thread entry, the lookup falls back to the all-threads key built the same
            // way as in RegisterProgram.
            programKey = new ProgramKey(klass, null);
            instance = ProgramManager.get(programKey);
        }
        if (instance == null) {
            throw new Condition(Condition.CONDITION.ERROR, Condition.MessagesAndCodes.PROCEDURENOTFOUND, (Condition) null,
                    klass.getName(), "Not registered as an Elastic PL/I program - it may be COBOL, Java or C/C++");
        }
        return instance;
    }

    /** Clear out the program map, effectively cancelling Java Elastic PL/I programs.*/
    public static synchronized void ResetProgram() {
        ProgramManager.clear();
    }

    /**
     * Test driver method.
     *
     * @param args
     *            The command line args.
     */
    public static void main(String[] args) {
        // With "-test" as the only argument, the annotation lookup is run on a String and a BitN
        // instead of printing the header.
        if ((args.length == 1) && "-test".equals(args[0])) {
            // Test EPLI.GetAnnotation
            String text = "hi";
            System.out.println("EPLI unit test for @CHAR(10)=" + GetAnnotation(com.welbenex.epli.runtime.BIT.class, text)
                    + " @VARY=" + GetAnnotation(com.welbenex.epli.runtime.VARY.class, text));
            BitN bs = BitN.valueOf(new byte[] { 5 });
            System.out.println("EPLI unit test for @BIT(8)=" + GetAnnotation(com.welbenex.epli.runtime.BIT.class, bs)
                    + " @VARY=" + GetAnnotation(com.welbenex.epli.runtime.VARY.class, bs));
            return;
        }

        // Just display header
        System.out.println(EPLIVersion.ProductVersionAndCopyright());
        System.out.println(EPLIVersion.BuildDateAndTime());
        System.out.println();
        CheckLic();
    }

}
