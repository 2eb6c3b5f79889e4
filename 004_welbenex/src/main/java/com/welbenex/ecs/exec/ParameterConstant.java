/*
 * Defines, as interface constants, the names of the runtime's configuration parameters and the
 * metadata for showing and defaulting them. For a fully described parameter X, PARAM_X holds the
 * key string, and the sibling fields X_CATEGORY, X_LIST, X_DEFAULT, X_SHORT, X_LONG, X_TYPE and
 * X_LEVEL hold its category array, allowed values, default, descriptions, TYPE_ code and LEVEL_
 * code. Many parameters have only some of these siblings, and many have just the key. The
 * category, type and level constants near the top are the shared vocabulary the groups point to.
 * Several list and category arrays are shared by reference across parameters. The interface holds
 * no methods, only fields.
 */
package com.welbenex.ecs.exec;

/**
 * Fields in a Java interface are implicitly public, static and final, so the modifiers below only
 * restate that. Each String or int field set from a literal or from another such constant is a
 * compile-time constant, and the compiler copies it into every class that reads it, so after
 * changing a value every class that uses it must be recompiled. Array fields are not compile-time
 * constants. Their final reference cannot be reassigned, but any code can overwrite their
 * elements.
 */
public interface ParameterConstant
{
    // Below are definitions of parameters, separated
    // by category groups.
    //
    // For each parameter there are a list of other constants defined:
    //
    // -- Parameter visibility level; 0 = public, 1 = expert, 2 = hidden
    // -- Parameter category; an array of strings
    // -- Parameter name list: a list of possible parameter values (null if no list)
    // -- Parameter default: value to assign if no user value is present (null if no default)
    // -- Parameter short description: short description of parameter for UI usage
    // -- Parameter long description: long description of parameter if different from the short one
    // -- Parameter type; used for UI display


    public static final String    CATEGORY_CONSOLE    =    "Console";
    /**
     * The category constants are human-readable labels, not lookup keys. Every _CATEGORY field in
     * this interface is set to one of the one-element _ARRAY wrappers declared below, never to a
     * bare label. A parameter's category is therefore read as element 0 of its array, for example
     * "Keyboard" for PFTERMS, TERMINATE and KEYCODESTYLE.
     */
    public static final String    CATEGORY_KEYBOARD   =    "Keyboard";
    public static final String    CATEGORY_GFXSCREEN  =    "Graphics Screen Section";
    public static final String    CATEGORY_CALL       =    "CALL";
    public static final String    CATEGORY_FILESYS    =    "Filesystem";
    public static final String    CATEGORY_IDX        =    "Indexed Files";
    public static final String    CATEGORY_MQSERIES   =    "MQSeries";
    public static final String    CATEGORY_MISC       =    "Misc";
    public static final String    CATEGORY_USERDEF    =    "User defined";



    /**
     * Used only through CATEGORY_SWITCH_ARRAY, which the thirty s1 to s30 switch definitions
     * further down all share.
     */
    public static final String    CATEGORY_SWITCH       =    "Switch";
    /**
     * Aliases CATEGORY_MISC, so its value is "Misc". Both fields are compile-time constants with
     * the same literal, so Java interns them as one String object, and == as well as equals()
     * reports them equal.
     */
    public static final String    CATEGORY_DEFAULT      =    CATEGORY_MISC;


    /**
     * Every parameter in a category points at the same wrapper array object, not at a copy. For
     * example, all eleven console parameters with a _CATEGORY field share CATEGORY_CONSOLE_ARRAY,
     * so writing a new label into element 0 of it would relabel all of them at once.
     */
    public static final String[]  CATEGORY_CONSOLE_ARRAY     =    { CATEGORY_CONSOLE };


    public static final String[]  CATEGORY_KEYBOARD_ARRAY    =    { CATEGORY_KEYBOARD };
    public static final String[]  CATEGORY_GFXSCREEN_ARRAY   =    { CATEGORY_GFXSCREEN };
    public static final String[]  CATEGORY_CALL_ARRAY        =    { CATEGORY_CALL };
    public static final String[]  CATEGORY_FILESYS_ARRAY     =    { CATEGORY_FILESYS };
    public static final String[]  CATEGORY_IDX_ARRAY         =    { CATEGORY_IDX };
    public static final String[]  CATEGORY_MQSERIES_ARRAY    =    { CATEGORY_MQSERIES };
    public static final String[]  CATEGORY_SWITCH_ARRAY      =    { CATEGORY_SWITCH };


    // Types of parameters
    public static final int TYPE_STRING     =   0;
    /**
     * The type codes run from 0 to 6 without gaps, one per kind of value, so a consumer can use
     * them as indexes into a seven-slot table or as switch cases. A type code describes how a
     * value is meant to be read; the defaults themselves are still stored as Strings even when the
     * type is TYPE_INTEGER or TYPE_DOUBLE.
     */
    public static final int TYPE_INTEGER    =   1;
    public static final int TYPE_DOUBLE     =   2;
    public static final int TYPE_BOOLEAN    =   3;
    public static final int TYPE_FONT       =   4;
    public static final int TYPE_COLOR      =   5;
    public static final int TYPE_FILENAME   =   6;
    /**
     * Resolves to 0, the same code as TYPE_STRING, so a parameter given TYPE_DEFAULT cannot be
     * told apart from one explicitly typed as a string.
     */
    public static final int TYPE_DEFAULT    =   TYPE_STRING;

    // Visibility of parameters
    public static final int LEVEL_PUBLIC    =   0;
    /**
     * The levels rise with how much they hide, so one comparison can filter them. Keeping the
     * parameters whose level is at most LEVEL_EXPERT (1) yields public and expert entries such as
     * CONSOLE and LOG_SQL and leaves out hidden ones such as DEBUGGFX and MPETRACE.
     */
    public static final int LEVEL_EXPERT    =   1;
    public static final int LEVEL_HIDDEN    =   2;
    /**
     * Resolves to 0, the same code as LEVEL_PUBLIC.
     */
    public static final int LEVEL_DEFAULT   =   LEVEL_PUBLIC;

    // Definition of console colors
    public static final String[] CONSOLE_COLOR_LIST = {
            "BLACK", "BLUE", "GREEN", "CYAN", "RED",
            "MAGENTA", "YELLOW", "BROWN", "WHITE", 
            "BRIGHT-BLACK", "BRIGHT-BLUE", "BRIGHT-GREEN", "BRIGHT-CYAN", "BRIGHT-RED", 
            "BRIGHT-MAGENTA", "BRIGHT-YELLOW", "BRIGHT-BROWN", "BRIGHT-WHITE"
            , null };


    // Definition of filesystems
	public static final String[] FILESYSTEM_ALL_LIST = {
		"ECOBOL", "MICROFOCUS", "ACUCOBOL", "ACUCONNECT", "ISAM", "OS400", null
	};

    /**
     * Holds the first three names of FILESYSTEM_ALL_LIST, in the same order, followed by a null.
     * Its length is therefore 4 with 3 usable choices. The sequential and relative parameters both
     * point at this same array object.
     */
    public static final String[] FILESYSTEM_RELSEQ_LIST = {
		"ECOBOL", "MICROFOCUS", "ACUCOBOL", null
	};

    /**
     * Holds the same six names and trailing null as FILESYSTEM_ALL_LIST, but it is a separate
     * array object. Because of that, FILESYSTEM_LIST and FILESYSTEMIDX_LIST start out equal
     * element by element, but an element written into one is not seen through the other.
     */
    public static final String[] FILESYSTEM_IDX_LIST = {
		"ECOBOL", "MICROFOCUS", "ACUCOBOL", "ACUCONNECT", "ISAM", "OS400", null
	};

    /**
     * The first parameter with the full set of sibling fields: key, category, list, default, short
     * and long text, type and level. It is the template the other documented parameters below
     * follow, with some fields left out or set to null.
     */
    public static final String PARAM_FILESYSTEM          =  "FILESYSTEM";
    public static final String[] FILESYSTEM_CATEGORY     =  CATEGORY_FILESYS_ARRAY;
    /**
     * Refers to the same array object as FILESYSTEM_ALL_LIST, not a copy. Its length is 7: six
     * filesystem names and a trailing null, which marks the end of the choices as the list
     * convention in the header comment describes.
     */
    public static final String[] FILESYSTEM_LIST         =  FILESYSTEM_ALL_LIST;
    /**
     * "ECOBOL" is element 0 of FILESYSTEM_ALL_LIST, FILESYSTEM_RELSEQ_LIST and FILESYSTEM_IDX_LIST
     * alike. The defaults of all four filesystem parameters are therefore always one of their own
     * listed choices.
     */
    public static final String   FILESYSTEM_DEFAULT      =  "ECOBOL";
    public static final String   FILESYSTEM_SHORT        =  "Default filesystem";
    public static final String   FILESYSTEM_LONG         =  "Changes the default filesystem used by Elastic COBOL.  "
                                                              + "If a protocol is not specified in an ASSIGN TO, the default filesystem is used where applicable.";

    public static final int      FILESYSTEM_TYPE         =  TYPE_STRING;
    public static final int      FILESYSTEM_LEVEL        =  LEVEL_PUBLIC;

    /**
     * One of three per-file-kind variants of FILESYSTEM: sequential, relative and indexed. Each
     * has its own key, but the default, type and level match the general parameter. Only the list
     * differs: this one and FILESYSTEMREL accept the three-name list, and FILESYSTEMIDX accepts
     * all six names.
     */
    public static final String PARAM_FILESYSTEMSEQ       =  "FILESYSTEMSEQ";
    public static final String[] FILESYSTEMSEQ_CATEGORY  =  CATEGORY_FILESYS_ARRAY;
    public static final String[] FILESYSTEMSEQ_LIST      =  FILESYSTEM_RELSEQ_LIST;
    public static final String   FILESYSTEMSEQ_DEFAULT   =  "ECOBOL";
    public static final String   FILESYSTEMSEQ_SHORT     =  "Default sequential filesystem";
    public static final String   FILESYSTEMSEQ_LONG      =  "Changes the default filesystem for sequential files.  "
                                                              + "If a protocol is not specified in an ASSIGN TO, the default filesystem is used where applicable.";

    public static final int      FILESYSTEMSEQ_TYPE      =  TYPE_STRING;
    public static final int      FILESYSTEMSEQ_LEVEL     =  LEVEL_PUBLIC;

    /**
     * Shares the FILESYSTEM_RELSEQ_LIST array object with FILESYSTEMSEQ_LIST, so both parameters
     * always offer exactly the same choices, in the same order.
     */
    public static final String PARAM_FILESYSTEMREL       =  "FILESYSTEMREL";
    public static final String[] FILESYSTEMREL_CATEGORY  =  CATEGORY_FILESYS_ARRAY;
    public static final String[] FILESYSTEMREL_LIST      =  FILESYSTEM_RELSEQ_LIST;
    public static final String   FILESYSTEMREL_DEFAULT   =  "ECOBOL";
    public static final String   FILESYSTEMREL_SHORT     =  "Default relative filesystem";
    public static final String   FILESYSTEMREL_LONG      =  "Changes the default filesystem for relative files.  "
                                                              + "If a protocol is not specified in an ASSIGN TO, the default filesystem is used where applicable.";

    public static final int      FILESYSTEMREL_TYPE      =  TYPE_STRING;
    public static final int      FILESYSTEMREL_LEVEL     =  LEVEL_PUBLIC;

    /**
     * The indexed-file variant accepts the full six-name list, which adds the three names after
     * "ACUCOBOL" to what the sequential and relative variants allow.
     */
    public static final String PARAM_FILESYSTEMIDX       =  "FILESYSTEMIDX";
    public static final String[] FILESYSTEMIDX_CATEGORY  =  CATEGORY_FILESYS_ARRAY;
    public static final String[] FILESYSTEMIDX_LIST      =  FILESYSTEM_IDX_LIST;
    public static final String   FILESYSTEMIDX_DEFAULT   =  "ECOBOL";
    public static final String   FILESYSTEMIDX_SHORT     =  "Default indexed filesystem";
    public static final String   FILESYSTEMIDX_LONG      =  "Changes the default filesystem for indexed files.  "
                                                              + "If a protocol is not specified in an ASSIGN TO, the default filesystem is used where applicable.";

    public static final int      FILESYSTEMIDX_TYPE      =  TYPE_STRING;
    public static final int      FILESYSTEMIDX_LEVEL     =  LEVEL_PUBLIC;

    /**
     * Only the key is declared for this name; no category, list, default, description, type or
     * level field accompanies it here.
     */
    public static final String PARAM_FILESYSTEMCOMPRESSION =  "FILESYSTEMCOMPRESSION";


    /**
     * The list holds two modes plus a trailing null. The default is the second entry, "READONLY",
     * so the default is one of the listed values.
     */
    public static final String PARAM_IDXCACHEMODE        =  "IDXCACHEMODE";
    public static final String[] IDXCACHEMODE_CATEGORY   =  CATEGORY_IDX_ARRAY;
    public static final String[] IDXCACHEMODE_LIST       =  { "READWRITE", "READONLY", null };
    public static final String   IDXCACHEMODE_DEFAULT    =  "READONLY";
    public static final String   IDXCACHEMODE_SHORT      =  "Default cache mode setting";
    public static final String   IDXCACHEMODE_LONG       =  "Changes the default indexed file cache mode setting.  "
                                                              + "Read only caching is slower, but also safer.  "
                                                              + "NOTE: If this value is not set and the indexed file "
                                                              + "is open for MASS UPDATE, then read-write caching is used.";

    public static final int      IDXCACHEMODE_TYPE       =  TYPE_STRING;
    public static final int      IDXCACHEMODE_LEVEL      =  LEVEL_PUBLIC;

    public static final String PARAM_IDXCACHE            =  "IDXCACHE";
    public static final String[] IDXCACHE_CATEGORY       =  CATEGORY_IDX_ARRAY;
    /**
     * Both list and default are null, so, following the header convention, the value is free-form
     * and nothing is assigned when the user gives none. The long text treats the number as a
     * percentage of the normal size: for example, 150.0 gives 150 / 100 = 1.5 times the cache, and
     * 100.0 leaves it unchanged.
     */
    public static final String[] IDXCACHE_LIST           =  null;
    public static final String   IDXCACHE_DEFAULT        =  null;
    public static final String   IDXCACHE_SHORT          =  "Indexed file cache size";
    public static final String   IDXCACHE_LONG           =  "Changes the indexed file cache size percentage setting.  "
                                                              + "To double the cache size use 200.0, to halve it use 50.0.  "
                                                              + "This setting enables fine tuning of indexed file performance in some cases.";

    /**
     * TYPE_DOUBLE (2) is used because the value is a fractional percentage such as 50.0 or 200.0,
     * not a whole count.
     */
    public static final int      IDXCACHE_TYPE           =  TYPE_DOUBLE;
    public static final int      IDXCACHE_LEVEL          =  LEVEL_PUBLIC;

    // Console parameters
    public static final String PARAM_CONSOLEFG           = "CONSOLEFG";
    public static final String[] CONSOLEFG_CATEGORY      = CATEGORY_CONSOLE_ARRAY;
    /**
     * Both console color parameters point at the one CONSOLE_COLOR_LIST array. It has 19 elements:
     * nine base names from "BLACK" to "WHITE", nine "BRIGHT-" forms of the same names in the same
     * order, then a null. Each bright name sits 9 slots after its base name, for example "GREEN"
     * at index 2 and "BRIGHT-GREEN" at index 11.
     */
    public static final String[] CONSOLEFG_LIST          = CONSOLE_COLOR_LIST;
    /**
     * "GREEN" is index 2 of the shared color list, so the default is a listed choice. The
     * background default "BLACK" is index 0.
     */
    public static final String   CONSOLEFG_DEFAULT       = "GREEN";
    public static final String   CONSOLEFG_SHORT         = "Default console foreground color";
    public static final String   CONSOLEFG_LONG          = "Foreground color used by default in the graphically "
                                                              + "emulated text console.";
    public static final int      CONSOLEFG_TYPE          = TYPE_STRING;
    public static final int      CONSOLEFG_LEVEL         = LEVEL_PUBLIC;

    public static final String PARAM_CONSOLEBG           = "CONSOLEBG";
    public static final String[] CONSOLEBG_CATEGORY      = CATEGORY_CONSOLE_ARRAY;
    /**
     * Same array object as CONSOLEFG_LIST, so the foreground and background offer identical
     * choices and a change to an element of one shows through the other.
     */
    public static final String[] CONSOLEBG_LIST          = CONSOLE_COLOR_LIST;
    public static final String   CONSOLEBG_DEFAULT       = "BLACK";
    public static final String   CONSOLEBG_SHORT         = "Default console background color";
    public static final String   CONSOLEBG_LONG          = "Background color used by default in the "
                                                              + "graphically emulated text console.";
    public static final int      CONSOLEBG_TYPE          = TYPE_STRING;
    public static final int      CONSOLEBG_LEVEL         = LEVEL_PUBLIC;

    /**
     * The key string uses a hyphen where the Java name uses an underscore. Lookups go by the
     * string, so configuration must spell it "SECURE-CHAR". Most console keys up to
     * CONSOLE-WIDTH-MULT follow the same hyphenated form.
     */
    public static final String PARAM_SECURE_CHAR         = "SECURE-CHAR";
    public static final String[] SECURE_CHAR_CATEGORY    = CATEGORY_CONSOLE_ARRAY;
    /**
     * The list offers only the default "*" before its null terminator. The list is a list of
     * suggested values, and whether other characters are accepted is not decided by anything here.
     */
    public static final String[] SECURE_CHAR_LIST        = { "*", null };
    public static final String   SECURE_CHAR_DEFAULT     = "*";
    public static final String   SECURE_CHAR_SHORT       = "Secure character for password fields";
    public static final String   SECURE_CHAR_LONG        = "This character is used in password fields as "
                                                              + "a substitute for sensitive information.";
    public static final int      SECURE_CHAR_TYPE        = TYPE_STRING;
    public static final int      SECURE_CHAR_LEVEL       = LEVEL_PUBLIC;

    public static final String PARAM_LINES               = "LINES";
    public static final String[] LINES_CATEGORY          = CATEGORY_CONSOLE_ARRAY;
    /**
     * The single listed value equals the default, so a chooser built from this list offers one
     * choice before the null terminator.
     */
    public static final String[] LINES_LIST              = { "25", null };
    public static final String   LINES_DEFAULT           = "25";
    public static final String   LINES_SHORT             = "Screen lines";
    public static final String   LINES_LONG              = "Changes the default number of screen lines "
                                                               + "for the console.";
    /**
     * The value is an integer even though the default is held as the text "25". Together with the
     * "80" COLUMNS default this gives 25 × 80 = 2000 character cells on the default console.
     */
    public static final int      LINES_TYPE              = TYPE_INTEGER;
    public static final int      LINES_LEVEL             = LEVEL_PUBLIC;

    public static final String PARAM_COLUMNS             = "COLUMNS";
    public static final String[] COLUMNS_CATEGORY        = CATEGORY_CONSOLE_ARRAY;
    /**
     * As with LINES, the list contains only the default value and the terminating null.
     */
    public static final String[] COLUMNS_LIST            = { "80",  null };
    public static final String   COLUMNS_DEFAULT         = "80";
    public static final String   COLUMNS_SHORT           = "Screen columns";
    public static final String   COLUMNS_LONG            = "Changes the default number of screen columns "
                                                               + "for the console.";
    public static final int      COLUMNS_TYPE            = TYPE_INTEGER;
    public static final int      COLUMNS_LEVEL           = LEVEL_PUBLIC;

    public static final String PARAM_CURSOR_MODE         = "CURSOR-MODE";
    public static final String[] CURSOR_MODE_CATEGORY    = CATEGORY_CONSOLE_ARRAY;
    /**
     * Three mode codes held as strings, followed by the null terminator. The default "3" is the
     * last of them, and the type field marks all three as integers.
     */
    public static final String[] CURSOR_MODE_LIST        = { "1", "2", "3", null };
    public static final String   CURSOR_MODE_DEFAULT     = "3";
    public static final String   CURSOR_MODE_SHORT       = "Cursor visibility mode";
    public static final String   CURSOR_MODE_LONG        = "Determines when the cursor should be visible: "
                                                               + "1=Always, 2=Never, and 3=Only during ACCEPT.";
    public static final int      CURSOR_MODE_TYPE        = TYPE_INTEGER;
    public static final int      CURSOR_MODE_LEVEL       = LEVEL_PUBLIC;

    /**
     * No list and no default, so by the header convention the font override stays absent unless
     * the user sets it. TYPE_FONT (4) tells a settings display to present it as a font rather than
     * plain text.
     */
    public static final String PARAM_CONSOLE_FONT        = "CONSOLE-FONT";
    public static final String[] CONSOLE_FONT_CATEGORY   = CATEGORY_CONSOLE_ARRAY;
    public static final String[] CONSOLE_FONT_LIST       = null;
    public static final String   CONSOLE_FONT_DEFAULT    = null;
    public static final String   CONSOLE_FONT_SHORT      = "Console font override";
    public static final String   CONSOLE_FONT_LONG       = "Override the default console font where applicable.";
    public static final int      CONSOLE_FONT_TYPE       = TYPE_FONT;
    public static final int      CONSOLE_FONT_LEVEL      = LEVEL_PUBLIC;

    /**
     * An integer companion to CONSOLE-FONT with the same null list and default, so it too applies
     * only when set explicitly.
     */
    public static final String PARAM_CONSOLE_FONT_SIZE   = "CONSOLE-FONT-SIZE";
    public static final String[] CONSOLE_FONT_SIZE_CATEGORY= CATEGORY_CONSOLE_ARRAY;
    public static final String[] CONSOLE_FONT_SIZE_LIST  = null;
    public static final String   CONSOLE_FONT_SIZE_DEFAULT= null;
    public static final String   CONSOLE_FONT_SIZE_SHORT = "Console font size override";
    public static final String   CONSOLE_FONT_SIZE_LONG  = "Override the default console font size where applicable.";
    public static final int      CONSOLE_FONT_SIZE_TYPE  = TYPE_INTEGER;
    public static final int      CONSOLE_FONT_SIZE_LEVEL = LEVEL_PUBLIC;

    /**
     * TYPE_BOOLEAN (3) with a null default, so when the user gives no value nothing is assigned.
     * Whether that reads as false is left to the code that looks the key up.
     */
    public static final String PARAM_CONSOLE_CELL        = "CONSOLE-CELL";
    public static final String[] CONSOLE_CELL_CATEGORY   = CATEGORY_CONSOLE_ARRAY;
    public static final String[] CONSOLE_CELL_LIST       = null;
    public static final String   CONSOLE_CELL_DEFAULT    = null;
    public static final String   CONSOLE_CELL_SHORT      = "Draw cell-by-cell";
    public static final String   CONSOLE_CELL_LONG       = "Force console to draw text cell-by-cell "
                                                               + "rather than relying on font spacing.";
    public static final int      CONSOLE_CELL_TYPE       = TYPE_BOOLEAN;
    public static final int      CONSOLE_CELL_LEVEL      = LEVEL_PUBLIC;

    /**
     * Starts a group of four font-width settings: a fixed width, a maximum, a minimum and a
     * multiplier. All have null lists and null defaults, so each takes effect only when the user
     * sets it.
     */
    public static final String PARAM_CONSOLE_WIDTH       = "CONSOLE-WIDTH";
    public static final String[] CONSOLE_WIDTH_CATEGORY  = CATEGORY_CONSOLE_ARRAY;
    public static final String[] CONSOLE_WIDTH_LIST      = null;
    public static final String   CONSOLE_WIDTH_DEFAULT   = null;
    public static final String   CONSOLE_WIDTH_SHORT     = "Override font width";
    public static final String   CONSOLE_WIDTH_LONG      = "Overrides the console's font width setting.";
    public static final int      CONSOLE_WIDTH_TYPE      = TYPE_INTEGER;
    public static final int      CONSOLE_WIDTH_LEVEL     = LEVEL_PUBLIC;

    /**
     * The maximum is declared before the minimum here, but the CONSOLE long text lists MIN before
     * MAX. The declaration order does not set the order of the combined value.
     */
    public static final String PARAM_CONSOLE_WIDTH_MAX   = "CONSOLE-WIDTH-MAX";
    public static final String[] CONSOLE_WIDTH_MAX_CATEGORY = CATEGORY_CONSOLE_ARRAY;
    public static final String[] CONSOLE_WIDTH_MAX_LIST  = null;
    public static final String   CONSOLE_WIDTH_MAX_DEFAULT   = null;
    public static final String   CONSOLE_WIDTH_MAX_SHORT = "Font max width";
    public static final String   CONSOLE_WIDTH_MAX_LONG  = "Sets the maximum width of font allowed.";
    public static final int      CONSOLE_WIDTH_MAX_TYPE  = TYPE_INTEGER;
    public static final int      CONSOLE_WIDTH_MAX_LEVEL = LEVEL_PUBLIC;

    public static final String PARAM_CONSOLE_WIDTH_MIN   = "CONSOLE-WIDTH-MIN";
    public static final String[] CONSOLE_WIDTH_MIN_CATEGORY = CATEGORY_CONSOLE_ARRAY;
    public static final String[] CONSOLE_WIDTH_MIN_LIST  = null;
    public static final String   CONSOLE_WIDTH_MIN_DEFAULT   = null;
    public static final String   CONSOLE_WIDTH_MIN_SHORT = "Font min width";
    public static final String   CONSOLE_WIDTH_MIN_LONG  = "Sets the minimum width of font allowed.";
    public static final int      CONSOLE_WIDTH_MIN_TYPE  = TYPE_INTEGER;
    public static final int      CONSOLE_WIDTH_MIN_LEVEL = LEVEL_PUBLIC;


    /**
     * The multiplier is the only width setting typed TYPE_DOUBLE, so fractional factors such as
     * 1.25 fit. It is also the only width setting at LEVEL_EXPERT.
     */
    public static final String PARAM_CONSOLE_WIDTH_MULT  = "CONSOLE-WIDTH-MULT";
    public static final String[] CONSOLE_WIDTH_MULT_CATEGORY = CATEGORY_CONSOLE_ARRAY;
    public static final String[] CONSOLE_WIDTH_MULT_LIST = null;
    public static final String   CONSOLE_WIDTH_MULT_DEFAULT   = null;
    public static final String   CONSOLE_WIDTH_MULT_SHORT = "Font width multiplier";
    public static final String   CONSOLE_WIDTH_MULT_LONG  = "Sets a multiplier for the font width heuristic.";
    public static final int      CONSOLE_WIDTH_MULT_TYPE  = TYPE_DOUBLE;
    public static final int      CONSOLE_WIDTH_MULT_LEVEL = LEVEL_EXPERT;




    // Combined list of the console font settings above
    public static final String PARAM_CONSOLE             = "CONSOLE";
    /**
     * A single key that packs the console settings above into one comma-separated value, at
     * LEVEL_EXPERT. Written in the stated order, a value would look like
     * "true,8,6,10,1.0,Monospaced": cell drawing, width, minimum, maximum, multiplier, then font.
     * Because CONSOLE-FONT-SIZE is not among the six, the combined form cannot carry a font size.
     */
    public static final String[] CONSOLE_CATEGORY        = CATEGORY_CONSOLE_ARRAY;
    public static final String[] CONSOLE_LIST            = null;
    public static final String   CONSOLE_DEFAULT         = null;
    public static final String   CONSOLE_SHORT           = "Console font settings";
    public static final String   CONSOLE_LONG            = "List of console font settings, separated by commas, "
                                                                + "in this order: <CONSOLE-CELL>, "
                                                                + "<CONSOLE-WIDTH>, <CONSOLE-WIDTH-MIN>, "
                                                                + "<CONSOLE-WIDTH-MAX>, <CONSOLE-WIDTH-MULT>, "
                                                                + "<CONSOLE-FONT>.";
    public static final int      CONSOLE_TYPE            = TYPE_STRING;
    public static final int      CONSOLE_LEVEL           = LEVEL_EXPERT;



    /**
     * Starts the graphics screen category, which holds only USER-GRAY and USER-WHITE. The value is
     * a 24-bit RGB integer, so it ranges from 0 to 16777215. For example, the same light gray can
     * be written as 12632256 decimal, 060140300 octal or 0xC0C0C0 hexadecimal.
     */
    public static final String PARAM_USER_GRAY           = "USER-GRAY";
    public static final String[] USER_GRAY_CATEGORY      = CATEGORY_GFXSCREEN_ARRAY;
    public static final String[] USER_GRAY_LIST          = null;
    public static final String   USER_GRAY_DEFAULT       = null;
    public static final String   USER_GRAY_SHORT         = "Color 7 override";
    public static final String   USER_GRAY_LONG          = "Used to override color number 7, low intensity white.  "
                                                               + "This value should be a decimal, octal, or hexadecimal 24-bit integer (RGB).";
    /**
     * Typed TYPE_STRING rather than TYPE_INTEGER, so the text is kept as written, including a
     * leading 0 or 0x that marks octal or hexadecimal.
     */
    public static final int      USER_GRAY_TYPE          = TYPE_STRING;
    public static final int      USER_GRAY_LEVEL         = LEVEL_PUBLIC;

    public static final String PARAM_USER_WHITE          = "USER-WHITE";
    public static final String[] USER_WHITE_CATEGORY     = CATEGORY_GFXSCREEN_ARRAY;
    public static final String[] USER_WHITE_LIST         = null;
    public static final String   USER_WHITE_DEFAULT      = null;
    public static final String   USER_WHITE_SHORT        = "Color 15 override";
    /**
     * The largest value this 24-bit setting can hold is 0xFFFFFF, which is 16777215 decimal and
     * full intensity in all three channels.
     */
    public static final String   USER_WHITE_LONG         = "Used to override color number 15, high intensity white.  "
                                                               + "This value should be a decimal, octal, or hexadecimal 24-bit integer (RGB).";
    public static final int      USER_WHITE_TYPE         = TYPE_STRING;
    public static final int      USER_WHITE_LEVEL        = LEVEL_PUBLIC;

    // Alternate spelling of USER-GRAY
    public static final String PARAM_USER_GREY           = "USER-GREY";

    // Font definitions
    public static final String PARAM_FIXED_FONT          = "FIXED-FONT";
    /**
     * Six font keys, including FIXED-FONT above, are declared with no category, type or level
     * fields beside them.
     */
    public static final String PARAM_TRADITIONAL_FONT    = "TRADITIONAL-FONT";
    public static final String PARAM_LARGE_FONT          = "LARGE-FONT";
    public static final String PARAM_MEDIUM_FONT         = "MEDIUM-FONT";
    public static final String PARAM_SMALL_FONT          = "SMALL-FONT";
    public static final String PARAM_DEFAULT_FONT        = "DEFAULT-FONT";

    /**
     * Free-form string with no list or default. In the long-text example "4-6,!9,10", the range
     * 4-6 expands to F4, F5 and F6, the "!" prefix turns F9 off, and the bare 10 adds F10. That
     * makes four user-defined terminators and one disabled key, and every other function key stays
     * system-defined.
     */
    public static final String PARAM_PFTERMS             = "PFTERMS";
    public static final String[] PFTERMS_CATEGORY        = CATEGORY_KEYBOARD_ARRAY;
    public static final String[] PFTERMS_LIST            = null;
    public static final String   PFTERMS_DEFAULT         = null;
    public static final String   PFTERMS_SHORT           = "Assign function key terminators";
    public static final String   PFTERMS_LONG            = "Controls function key terminator assignments.  "
                                                               + "For example: 4-6,!9,10  will assign F4,F5,F6 and F10 to be user "
                                                               + "defined function key terminators.  F9 will be disabled "
                                                               + "as a terminator, and the function keys that are "
                                                               + "not in the list will be assigned as system defined "
                                                               + "function key terminators.";
    public static final int      PFTERMS_TYPE            = TYPE_STRING;
    public static final int      PFTERMS_LEVEL           = LEVEL_PUBLIC;

    public static final String PARAM_TERMINATE           = "TERMINATE";
    public static final String[] TERMINATE_CATEGORY      = CATEGORY_KEYBOARD_ARRAY;
    /**
     * The list names only "ENTER", which is also the default. The long-text example shows that one
     * value can name several keys separated by commas, such as three keys in "ESCAPE, ENTER,
     * CONTROL-G".
     */
    public static final String[] TERMINATE_LIST          = { "ENTER", null };
    public static final String   TERMINATE_DEFAULT       = "ENTER";
    public static final String   TERMINATE_SHORT         = "Assign normal terminators";
    public static final String   TERMINATE_LONG          = "Controls normal terminator assignments.  "
                                                               + "For example: ESCAPE, ENTER, CONTROL-G  "
                                                               + "will allow the escape, enter, and "
                                                               + "control-G keys to terminate an ACCEPT.";
    public static final int      TERMINATE_TYPE          = TYPE_STRING;
    public static final int      TERMINATE_LEVEL         = LEVEL_PUBLIC;


    public static final String PARAM_KEYCODESTYLE        =  "KEYCODESTYLE";
    public static final String[] KEYCODESTYLE_CATEGORY   =  CATEGORY_KEYBOARD_ARRAY;
    /**
     * Four style codes and the null terminator. The default "ACU" is element 0.
     */
    public static final String[] KEYCODESTYLE_LIST       =  { "ACU", "MF", "CHAR", "JAVA", null };
    public static final String   KEYCODESTYLE_DEFAULT    =  "ACU";
    public static final String   KEYCODESTYLE_SHORT      =  "Assign key code style";
    public static final String   KEYCODESTYLE_LONG       =  "Controls which raw key codes are returned "
                                                               + "in CRT-STATUS.  For example, JAVA "
                                                               + "will return VK_ KeyEvent codes, "
                                                               + "CHAR will return ASCII codes, "
                                                               + "MF returns Micro Focus style codes, "
                                                               + "ACU returns AcuCOBOL style codes.";
    public static final int      KEYCODESTYLE_TYPE       =  TYPE_STRING;
    public static final int      KEYCODESTYLE_LEVEL      =  LEVEL_PUBLIC;

    /**
     * Only the key is declared; no metadata fields accompany it.
     */
    public static final String PARAM_CRTKEY1          =    "CRTKEY1";

    // MQSeries parameters
    public static final String PARAM_MQSERVER    =    "MQSERVER";
    /**
     * Starts the category that holds the six connection parameters below: server, client host,
     * port, channel, user id and password. All have null lists and null defaults, so each applies
     * only when set.
     */
    public static final String[] MQSERVER_CATEGORY   =  CATEGORY_MQSERIES_ARRAY;
    public static final String[] MQSERVER_LIST       =  null;
    public static final String   MQSERVER_DEFAULT    =  null;
    public static final String   MQSERVER_SHORT      =  "Server identification";
    public static final String   MQSERVER_LONG       =  "Assigns MQSeries server hostname or IP address.";
    public static final int      MQSERVER_TYPE       =  TYPE_STRING;
    public static final int      MQSERVER_LEVEL      =  LEVEL_PUBLIC;

    public static final String PARAM_MQ_HOSTNAME    =    "MQ_HOSTNAME";
    public static final String[] MQ_HOSTNAME_CATEGORY   =  CATEGORY_MQSERIES_ARRAY;
    public static final String[] MQ_HOSTNAME_LIST       =  null;
    public static final String   MQ_HOSTNAME_DEFAULT    =  null;
    public static final String   MQ_HOSTNAME_SHORT      =  "Client identification";
    public static final String   MQ_HOSTNAME_LONG       =  "Assigns MQSeries client hostname or IP address.";
    public static final int      MQ_HOSTNAME_TYPE       =  TYPE_STRING;
    public static final int      MQ_HOSTNAME_LEVEL      =  LEVEL_PUBLIC;

    /**
     * The only integer-typed entry in the group. Nothing here bounds its value, though an IP port
     * number fits in 16 bits, from 0 to 65535.
     */
    public static final String PARAM_MQ_PORT        =    "MQ_PORT";
    public static final String[] MQ_PORT_CATEGORY   =  CATEGORY_MQSERIES_ARRAY;
    public static final String[] MQ_PORT_LIST       =  null;
    public static final String   MQ_PORT_DEFAULT    =  null;
    public static final String   MQ_PORT_SHORT      =  "MQSeries port number";
    public static final String   MQ_PORT_LONG       =  "Assigns MQSeries port number.";
    public static final int      MQ_PORT_TYPE       =  TYPE_INTEGER;
    public static final int      MQ_PORT_LEVEL      =  LEVEL_PUBLIC;

    public static final String PARAM_MQ_CHANNEL     =    "MQ_CHANNEL";
    public static final String[] MQ_CHANNEL_CATEGORY   =  CATEGORY_MQSERIES_ARRAY;
    public static final String[] MQ_CHANNEL_LIST       =  null;
    public static final String   MQ_CHANNEL_DEFAULT    =  null;
    public static final String   MQ_CHANNEL_SHORT      =  "MQSeries channel";
    public static final String   MQ_CHANNEL_LONG       =  "Assigns MQSeries channel setting.";
    public static final int      MQ_CHANNEL_TYPE       =  TYPE_STRING;
    public static final int      MQ_CHANNEL_LEVEL      =  LEVEL_PUBLIC;

    public static final String PARAM_MQ_USER_ID     =    "MQ_USER_ID";
    public static final String[] MQ_USER_ID_CATEGORY   =  CATEGORY_MQSERIES_ARRAY;
    public static final String[] MQ_USER_ID_LIST       =  null;
    public static final String   MQ_USER_ID_DEFAULT    =  null;
    public static final String   MQ_USER_ID_SHORT      =  "MQSeries user-id";
    public static final String   MQ_USER_ID_LONG       =  "Assigns MQSeries user identification.";
    public static final int      MQ_USER_ID_TYPE       =  TYPE_STRING;
    public static final int      MQ_USER_ID_LEVEL      =  LEVEL_PUBLIC;

    public static final String PARAM_MQ_PASSWORD    =    "MQ_PASSWORD";
    public static final String[] MQ_PASSWORD_CATEGORY   =  CATEGORY_MQSERIES_ARRAY;
    public static final String[] MQ_PASSWORD_LIST       =  null;
    public static final String   MQ_PASSWORD_DEFAULT    =  null;
    public static final String   MQ_PASSWORD_SHORT      =  "MQSeries password";
    public static final String   MQ_PASSWORD_LONG       =  "Assigns MQSeries user password.";
    public static final int      MQ_PASSWORD_TYPE       =  TYPE_STRING;
    public static final int      MQ_PASSWORD_LEVEL      =  LEVEL_PUBLIC;


    /**
     * Starts the CALL category. Per the long text, a suffix of "X" turns a call to "PROG" into a
     * call to "PROGX". A null default means no suffix unless one is configured.
     */
    public static final String PARAM_CODE_SUFFIX         =  "CODE-SUFFIX";
    public static final String[] CODE_SUFFIX_CATEGORY    =  CATEGORY_CALL_ARRAY;
    public static final String[] CODE_SUFFIX_LIST        =  null;
    public static final String   CODE_SUFFIX_DEFAULT     =  null;
    public static final String   CODE_SUFFIX_SHORT       =  "Suffix for calls";
    public static final String   CODE_SUFFIX_LONG        =  "Appends a string to the end of program names for all CALL statements.";
    public static final int      CODE_SUFFIX_TYPE        =  TYPE_STRING;
    public static final int      CODE_SUFFIX_LEVEL       =  LEVEL_PUBLIC;

    public static final String PARAM_CODE_CASE           =  "CODE-CASE";
    public static final String[] CODE_CASE_CATEGORY      =  CATEGORY_CALL_ARRAY;
    /**
     * Three case codes listed as strings, with no null element after them, so the array length is
     * 3. The default "0" is element 0.
     */
    public static final String[] CODE_CASE_LIST          =  { "0", "1", "2" };
    public static final String   CODE_CASE_DEFAULT       =  "0";
    public static final String   CODE_CASE_SHORT         =  "Forces case for CALLs";
    public static final String   CODE_CASE_LONG          =  "Forces uppercase or lowercase program names for all CALL statements.  0 = No force (default), 1 = Force lowercase, 2 = Force uppercase.";
    /**
     * The codes are digits, but the type is TYPE_STRING rather than TYPE_INTEGER, so the value is
     * handled as text.
     */
    public static final int      CODE_CASE_TYPE          =  TYPE_STRING;
    public static final int      CODE_CASE_LEVEL         =  LEVEL_PUBLIC;

    /**
     * Boolean switch with a null default. Per the long text, if it is enabled and a parameter
     * named PAYROLL is set to "PAY2", a CALL of "PAYROLL" runs "PAY2". Any configured parameter
     * can therefore redirect a call whose program name matches its key.
     */
    public static final String PARAM_CODE_MAPPING        =  "CODE-MAPPING";
    public static final String[] CODE_MAPPING_CATEGORY   =  CATEGORY_CALL_ARRAY;
    public static final String[] CODE_MAPPING_LIST       =  null;
    public static final String   CODE_MAPPING_DEFAULT    =  null;
    public static final String   CODE_MAPPING_SHORT      =  "Enable name mapping";
    public static final String   CODE_MAPPING_LONG       =  "Enables program name mapping for CALL statements.  "
                                                                + "At the time of a CALL, if CODE-MAPPING is enabled "
                                                                + "and a configuration parameter matching the CALL "
                                                                + "statement's program name is set to a value, the "
                                                                + "value of the parameter is used in place of the "
                                                                + "program name.";
    public static final int      CODE_MAPPING_TYPE       =  TYPE_BOOLEAN;
    public static final int      CODE_MAPPING_LEVEL      =  LEVEL_PUBLIC;

    /**
     * The two DLL keys are declared with no metadata fields.
     */
    public static final String PARAM_DLL_LINK            =  "DLL-LINK";
    public static final String PARAM_DLL_CONVENTION      =  "DLL-CONVENTION";



    /**
     * SQL keys use lower case and dots, unlike the upper-case hyphenated console keys.
     * "sql.readonly" here is a different key string from "SQL-READ-ONLY" further down.
     */
    public static final String PARAM_SQLDRIVER            = "sqldriver";
    public static final String PARAM_SQL_AUTOCOMMIT       = "sql.autocommit";
    public static final String PARAM_SQL_ISOLATION        = "sql.isolation";
    public static final String PARAM_SQL_CATALOG          = "sql.catalog";
    public static final String PARAM_SQL_READONLY         = "sql.readonly";
    public static final String PARAM_SQL_ENCODING         = "sql.encoding";
    public static final String PARAM_SQL_DEFAULT_CONNECTION
                                                         = "sql.default.connection";

    public static final String PARAM_HTML_TEMPLATE_PREFIX = "HTML-TEMPLATE-PREFIX";

    /**
     * These three key strings match the standard CGI request environment variable names.
     */
    public static final String PARAM_REQUEST_METHOD       = "REQUEST_METHOD";
    public static final String PARAM_QUERY_STRING         = "QUERY_STRING";
    public static final String PARAM_CONTENT_LENGTH       = "CONTENT_LENGTH";


    /**
     * Keys from here through EBP-ENVIRONMENT are declared as bare names, with no category, type or
     * level fields.
     */
    public static final String PARAM_WINVERSION           = "WINVERSION";
    public static final String PARAM_CICS_CLIENT          = "CICS_CLIENT";


    public static final String PARAM_LOCK_THREAD_TIME_LIMIT = "LOCK-THREAD-TIME-LIMIT";

    public static final String PARAM_FINISHED_MESSAGE       = "FINISHED-MESSAGE";
    public static final String PARAM_CONTINUE_RUN_MESSAGE   = "CONTINUE-RUN-MESSAGE";
    public static final String PARAM_CONFIG_DUMP_LOAD_PARAMS= "CONFIG-DUMP-LOAD-PARAMS";

    public static final String PARAM_AUTO_EXIT            = "AUTO-EXIT";

    public static final String PARAM_OVERRIDEVERSION      = "OVERRIDEVERSION";
    public static final String PARAM_WINDOW_TITLE         = "WINDOW-TITLE";

    public static final String PARAM_REMOTEHOST           = "REMOTEHOST";


    public static final String PARAM_JVM_ERROR_EXIT       = "JVM-ERROR-EXIT";
    public static final String PARAM_EBP_ENVIRONMENT      = "EBP-ENVIRONMENT";






    // Switch definitions
    public static final String PARAM_S1         =  "s1";
    /**
     * Each switch has only a category, a short label and TYPE_BOOLEAN; none has a list, default,
     * long text or level field. For s1 through s26, the label pairs the number with the letter at
     * the same position in the alphabet, from 1 with A to 26 with Z.
     */
    public static final String[] S1_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S1_SHORT         =  "Switch-1/Switch-A";
    public static final int S1_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S2         =  "s2";
    /**
     * Same three-field shape as s1: shared switch category array, label and boolean type.
     */
    public static final String[] S2_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S2_SHORT         =  "Switch-2/Switch-B";
    public static final int S2_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S3         =  "s3";
    public static final String[] S3_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S3_SHORT         =  "Switch-3/Switch-C";
    public static final int S3_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S4         =  "s4";
    public static final String[] S4_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S4_SHORT         =  "Switch-4/Switch-D";
    public static final int S4_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S5         =  "s5";
    public static final String[] S5_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S5_SHORT         =  "Switch-5/Switch-E";
    public static final int S5_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S6         =  "s6";
    public static final String[] S6_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S6_SHORT         =  "Switch-6/Switch-F";
    public static final int S6_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S7         =  "s7";
    public static final String[] S7_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S7_SHORT         =  "Switch-7/Switch-G";
    public static final int S7_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S8         =  "s8";
    public static final String[] S8_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S8_SHORT         =  "Switch-8/Switch-H";
    public static final int S8_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S9         =  "s9";
    public static final String[] S9_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S9_SHORT         =  "Switch-9/Switch-I";
    public static final int S9_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S10         =  "s10";
    public static final String[] S10_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S10_SHORT         =  "Switch-10/Switch-J";
    public static final int S10_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S11         =  "s11";
    public static final String[] S11_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S11_SHORT         =  "Switch-11/Switch-K";
    public static final int S11_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S12         =  "s12";
    public static final String[] S12_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S12_SHORT         =  "Switch-12/Switch-L";
    public static final int S12_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S13         =  "s13";
    public static final String[] S13_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S13_SHORT         =  "Switch-13/Switch-M";
    public static final int S13_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S14         =  "s14";
    public static final String[] S14_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S14_SHORT         =  "Switch-14/Switch-N";
    public static final int S14_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S15         =  "s15";
    public static final String[] S15_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S15_SHORT         =  "Switch-15/Switch-O";
    public static final int S15_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S16         =  "s16";
    public static final String[] S16_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S16_SHORT         =  "Switch-16/Switch-P";
    public static final int S16_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S17         =  "s17";
    public static final String[] S17_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S17_SHORT         =  "Switch-17/Switch-Q";
    public static final int S17_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S18         =  "s18";
    public static final String[] S18_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S18_SHORT         =  "Switch-18/Switch-R";
    public static final int S18_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S19         =  "s19";
    public static final String[] S19_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S19_SHORT         =  "Switch-19/Switch-S";
    public static final int S19_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S20         =  "s20";
    public static final String[] S20_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S20_SHORT         =  "Switch-20/Switch-T";
    public static final int S20_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S21         =  "s21";
    public static final String[] S21_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S21_SHORT         =  "Switch-21/Switch-U";
    public static final int S21_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S22         =  "s22";
    public static final String[] S22_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S22_SHORT         =  "Switch-22/Switch-V";
    public static final int S22_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S23         =  "s23";
    public static final String[] S23_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S23_SHORT         =  "Switch-23/Switch-W";
    public static final int S23_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S24         =  "s24";
    public static final String[] S24_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S24_SHORT         =  "Switch-24/Switch-X";
    public static final int S24_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S25         =  "s25";
    public static final String[] S25_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S25_SHORT         =  "Switch-25/Switch-Y";
    public static final int S25_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S26         =  "s26";
    public static final String[] S26_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S26_SHORT         =  "Switch-26/Switch-Z";
    public static final int S26_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S27         =  "s27";
    public static final String[] S27_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S27_SHORT         =  "Switch-27/Switch-Z";
    public static final int S27_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S28         =  "s28";
    public static final String[] S28_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S28_SHORT         =  "Switch-28/Switch-Z";
    public static final int S28_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S29         =  "s29";
    public static final String[] S29_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S29_SHORT         =  "Switch-29/Switch-Z";
    public static final int S29_TYPE             =  TYPE_BOOLEAN;

    public static final String PARAM_S30         =  "s30";
    public static final String[] S30_CATEGORY    =  CATEGORY_SWITCH_ARRAY;
    public static final String S30_SHORT         =  "Switch-30/Switch-Z";
    public static final int S30_TYPE             =  TYPE_BOOLEAN;


    // DISPLAY set
    public static final String PARAM_DISPLAY_0    = "display.0";
    /**
     * The "display." keys are spread across the interface: .0 and .5 here, .3 and .1 and .2 below,
     * then .s and .d further on.
     */
    public static final String PARAM_DISPLAY_5    = "display.5";


    /**
     * Bare keys in lower case, with no metadata fields.
     */
    public static final String PARAM_IE               = "ie";
    public static final String PARAM_ENCODENATIONAL   = "encodenational";


    public static final String PARAM_NUMPROC          = "NUMPROC";


    /**
     * Keys through FILE_STATUS_CODES are declared without metadata, mixing lower-case and
     * upper-case spellings.
     */
    public static final String PARAM_BE               = "be";
    public static final String PARAM_CACHE            = "CACHE";
    public static final String PARAM_DISPLAY_3       = "display.3";
    public static final String PARAM_FILE_STATUS_CODES     = "FILE_STATUS_CODES";


    public static final String PARAM_DISPLAY_1     = "display.1";
    public static final String PARAM_DISPLAY_2     = "display.2";


    public static final String PARAM_SEARCH_PROMPT = "SEARCH-PROMPT";


    public static final String PARAM_DEBUGGER      = "debugger";
    public static final String PARAM_UI            = "UI";


    /**
     * Three bare keys with no metadata.
     */
    public static final String PARAM_USERNAME       = "USERNAME";
    public static final String PARAM_USER           = "USER";
    public static final String PARAM_LOCALHOST      = "LOCALHOST";

    public static final String PARAM_COMPRESS_FACTOR = "COMPRESS_FACTOR";


    /**
     * The wide-size keys here are declared without category, type or level fields.
     */
    public static final String   PARAM_EF_UPPER_WIDE           = "EF-UPPER-WIDE";

    public static final String   PARAM_EF_WIDE_SIZE            = "EF-WIDE-SIZE";

    public static final String   PARAM_FONT_WIDE_SIZE_ADJUST   = "FONT-WIDE-SIZE-ADJUST";

    public static final String   PARAM_LOCKPORT                = "LOCKPORT";
    public static final String   PARAM_LOCKSERVER              = "LOCKSERVER";

    // Logging
    public static final String   PARAM_LOGGING                 = "LOGGING";
    /**
     * Companion key to LOGGING; only the key string is declared.
     */
    public static final String   PARAM_LOGGINGFILTER           = "LOGGINGFILTER";

    public static final String   PARAM_DISPLAY_S               = "display.s";
    public static final String   PARAM_DISPLAY_D               = "display.d";

    // Browser parameters
    public static final String   PARAM_BROWSER_SEARCH          = "browser.search";
    /**
     * Browser keys use the dotted lower-case style, like the SQL keys.
     */
    public static final String   PARAM_BROWSER_HOME            = "browser.home";

    public static final String   PARAM_LANG                    = "LANG";

    public static final String   PARAM_COBOL_EXCEPTION         = "COBOL-EXCEPTION";
    /**
     * The only metadata for this key is a list of five choices, with no null element after them,
     * so its length is 5. No default, type or level fields exist for it.
     */
    public static final String[] COBOL_EXCEPTION_LIST          = {  "IGNORE", "PROCEED", "EXIT", "TEXT", "DETAILS" };


    // COBOL dialect config choices
    public static final String PARAM_NUM_TO_ALPHANUMERIC       =   "numtoan";
    /**
     * Dialect keys use lower-case spelling and carry no metadata.
     */
    public static final String PARAM_BIGENDIAN                  =   "bigendian";



    public static final String PARAM_COMPARE_STYLE              = "COMPARESTYLE";



    public static final String PARAM_BUFFER_OVERRUN             = "BUFFER-OVERRUN";
    public static final String PARAM_CHECKNUM                   = "CHECKNUM";


    public static final String PARAM_CHARHIGHLOW                = "CHARHIGHLOW";
    public static final String PARAM_CONVERT_NUMERIC            = "CONVERT-NUMERIC";
    public static final String PARAM_INSERTNULL                 = "INSERTNULL";
    public static final String PARAM_STRIPNULL                  = "STRIPNULL";





    // I/O buffer size
    public static final String PARAM_IO_BUFFER_SIZE             = "IO-BUFFER-SIZE";

    // Database buffering
    public static final String PARAM_DB_BUFFER_SIZE             = "DB-BUFFER-SIZE";
    /**
     * Declared as a bare key, like DB-BUFFER-SIZE above it.
     */
    public static final String PARAM_DB_ROWS_TO_FETCH           = "DB-ROWS-TO-FETCH";






    /**
     * Has only a short text and a boolean type; there is no _LEVEL field for it.
     */
    public static final String PARAM_USEGFX                = "USEGFX";
    public static final String USEGFX_SHORT                = "Use graphical terminal.";
    public static final int    USEGFX_TYPE                 = TYPE_BOOLEAN;

    public static final String PARAM_USECURSES             = "USECURSES";
    public static final String USECURSES_SHORT             = "Use curses text terminal.";
    /**
     * The long text sets this against USEGFX: if both were on, curses would win even where the
     * graphical terminal is available.
     */
    public static final String USECURSES_LONG              = "Use curses text terminal rather than the graphical terminal, even if the graphical terminal is available.";
    public static final int    USECURSES_TYPE              = TYPE_BOOLEAN;


    public static final String PARAM_DEBUGGFX              = "DEBUGGFX";
    public static final String DEBUGGFX_SHORT              = "Output debug information for tracing graphics problems.";
    public static final int    DEBUGGFX_TYPE               = TYPE_BOOLEAN;
    /**
     * LEVEL_HIDDEN (2) marks this debugging switch as one to keep out of normal settings listings.
     */
    public static final int    DEBUGGFX_LEVEL              = LEVEL_HIDDEN;


    public static final String PARAM_SQLDRIVERSEARCH       = "SQLDRIVERSEARCH";
    public static final String SQLDRIVERSEARCH_SHORT       = "Attempt to load all SQL/JDBC drivers.";
    public static final String SQLDRIVERSEARCH_LONG        = "Attempt to load all SQL/JDBC drivers.  This is very inefficient and can only find certain known drivers.";
    /**
     * Holds the type code 3, TYPE_BOOLEAN, for PARAM_SQLDRIVERSEARCH. Note the field name has no
     * _TYPE suffix.
     */
    public static final int    SQLDRIVERSEARCH             = TYPE_BOOLEAN;


    public static final String PARAM_DEBUGVISIBLE          = "DEBUGVISIBLE";
    /**
     * Only a boolean type and hidden level; no descriptions exist for this key.
     */
    public static final int    DEBUGVISIBLE_TYPE           = TYPE_BOOLEAN;
    public static final int    DEBUGVISIBLE_LEVEL          = LEVEL_HIDDEN;


    public static final String PARAM_DEBUGMODE             = "DEBUGMODE";
    public static final String DEBUGMODE_SHORT             = "Execute in debugger if debug information present.";
    /**
     * The long text adds a precondition: the debugger applies only to programs compiled with the
     * debug flag set.
     */
    public static final String DEBUGMODE_LONG              = "Execute in debugger if debug information present.  "
                                                             + "This debug information must have been compiled into the "
                                                             + "program by setting the debug flag before compilation.";
    public static final int    DEBUGMODE_TYPE              = TYPE_BOOLEAN;


    public static final String PARAM_TEMPORARY_CONTROLS    = "TEMPORARY-CONTROLS";
    public static final String TEMPORARY_CONTROLS_SHORT    = "Graphical components default to temporary.";
    /**
     * Boolean that changes the default status of graphical components from permanent to temporary,
     * per the long text.
     */
    public static final String TEMPORARY_CONTROLS_LONG     = "Graphical component may default to temporary status or permanent status; "
                                                               + "this allows permanent to have the default of temporary status instead.";
    public static final int    TEMPORARY_CONTROLS_TYPE     = TYPE_BOOLEAN;


    public static final String PARAM_AS400CONNECT_DISPLAY_CALL
                                                           = "AS400CONNECT-DISPLAY-CALL";
    /**
     * Only the key and a boolean type are declared.
     */
    public static final int AS400CONNECT_DISPLAY_CALL_TYPE = TYPE_BOOLEAN;


    public static final String PARAM_VERBOSE_CALL          = "VERBOSE-CALL";
    public static final String VERBOSE_CALL_SHORT          = "Display dialog on call errors";
    /**
     * Boolean; the long text says the dialog lets the run be halted at the failing call.
     */
    public static final String VERBOSE_CALL_LONG           = "Display dialog on call errors, allowing the program to be halted.  "
                                                               + "This makes missing programs more evident.";
    public static final int    VERBOSE_CALL_TYPE           = TYPE_BOOLEAN;


    public static final String PARAM_DB_EXCEPTIONS         = "DB-EXCEPTIONS";
    public static final String DB_EXCEPTIONS_SHORT         = "Give notification of VDB errors by throwing exceptions";
    /**
     * Eight accepted spellings form four true/false pairs: true/false, yes/no, on/off and 1/0. The
     * default of true exists only in this text; there is no DB_EXCEPTIONS_DEFAULT field.
     */
    public static final String DB_EXCEPTIONS_LONG          = "Throw a RuntimeException (causing a traceback) if certain DB "
                                                               + "errors occur when opening DB-based files such as VDB, VSQL. "
                                                               + "Values are true|false|yes|no|on|off|1|0. (default: true)";
    public static final int    DB_EXCEPTIONS_TYPE          = TYPE_BOOLEAN;




    public static final String PARAM_SHOWNUMERICERROR           = "SHOWNUMERICERROR";
    public static final String SHOWNUMERICERROR_SHORT           = "Give notification of numeric errors";
    /**
     * Boolean that makes visible the case where a faulty numeric is silently set to zero, per the
     * long text.
     */
    public static final String SHOWNUMERICERROR_LONG            = "Certain numeric errors may be detected at runtime that have an automatically corrected "
                                                                  + "default behavior, bringing the numeric to zero.  This condition may be made visible in certain cases by setting this flag.";
    public static final int    SHOWNUMERICERROR_TYPE            = TYPE_BOOLEAN;


    public static final String PARAM_DEFSYS                     = "DEFSYS";
    public static final String DEFSYS_SHORT                     = "Default to SYSIN/SYSOUT";
    /**
     * Boolean; the long text says it can also be given at compile time.
     */
    public static final String DEFSYS_LONG                      = "Default to SYSIN/SYSOUT rather than CONSOLE or other runtime default.  This may also be specified at compilation time.";
    public static final int    DEFSYS_TYPE                      = TYPE_BOOLEAN;




    // allows setting a line separator
    public static final String PARAM_COBOL_LINE_SEPARATOR       = "COBOL.LINE.SEPARATOR";
    /**
     * Uses dots in its key. Each space-separated number is one ASCII code, so "13 10" gives the
     * two characters carriage return and line feed, and "10" gives line feed alone. The level is
     * LEVEL_EXPERT.
     */
    public static final String COBOL_LINE_SEPARATOR_SHORT       = "String of space separated integers, representing ASCII codes for line separators.";
    public static final String COBOL_LINE_SEPARATOR_LONG        = "String of space separated integers, representing ASCII codes for line separators.  The default in Windows is '13 10', in Unix just '10'.";
    public static final int    COBOL_LINE_SEPARATOR_TYPE        = TYPE_STRING;
    public static final int    COBOL_LINE_SEPARATOR_LEVEL       = LEVEL_EXPERT;




    // Lock managers
    public static final String PARAM_LOCK_RECORD                = "LOCK-RECORD";
    /**
     * The list holds two choices and no null element, so its length is 2. The default is element
     * 0. There is no _LEVEL field for this key.
     */
    public static final String LOCK_RECORD_SHORT                = "Specify the record lock manager";
    public static final String LOCK_RECORD_LONG                 = "JDK11 uses a TCP/IP network for record locking, JDK14 uses native record range locking.";
    /**
     * The brackets after the field name give the same String[] type as brackets after the type
     * name.
     */
    public static final String LOCK_RECORD_LIST[]               = { "JDK11", "JDK14" };
    public static final String LOCK_RECORD_DEFAULT              = "JDK11";
    public static final int    LOCK_RECORD_TYPE                 = TYPE_STRING;

    /**
     * Its key "SQL-READ-ONLY" is a different string from PARAM_SQL_READONLY's "sql.readonly", so
     * the two are separate parameters. There are three choices, no null element and no default
     * field.
     */
    public static final String PARAM_SQL_READ_ONLY              = "SQL-READ-ONLY";
    public static final String SQL_READ_ONLY_SHORT              = "Set or inquire SQL Connection's read-only status";
    public static final String SQL_READ_ONLY_LONG               = "A SQL Connection may be set to read-only, and the default value of the current SQL Connection may be output.";
    public static final String SQL_READ_ONLY_LIST[]             = { "Yes", "No", "Verbose" };
    public static final int    SQL_READ_ONLY_TYPE               = TYPE_STRING;
    public static final int    SQL_READ_ONLY_LEVEL              = LEVEL_PUBLIC;

    public static final String PARAM_RGB_TXT                    = "RGB.TXT";
    /**
     * The descriptions for this key are named PARAM_RGB_SHORT and PARAM_RGB_LONG, while its type
     * and level fields use the RGB_TXT_ prefix. Per the long text, a line such as "255 0 0 red"
     * names one color.
     */
    public static final String PARAM_RGB_SHORT                  = "RGB.TXT color provider filename";
    public static final String PARAM_RGB_LONG                   = "RGB.TXT is a text file with lines of 'R G B name' color name triplets.  This is the same as the X/Windows format.";
    /**
     * TYPE_FILENAME (6), so the value is presented as a file path.
     */
    public static final int    RGB_TXT_TYPE                     = TYPE_FILENAME;
    public static final int    RGB_TXT_LEVEL                    = LEVEL_PUBLIC;



    /**
     * Mirrors LOCK-RECORD: the same two choices, no null element and a default of element 0.
     * Unlike LOCK-RECORD, it also has a _LEVEL field.
     */
    public static final String PARAM_LOCK_FILE                  = "LOCK-FILE";
    public static final String LOCK_FILE_SHORT                  = "Specify the file lock manager";
    public static final String LOCK_FILE_LONG                   = "JDK11 uses a renaming scheme, JDK14 uses native file range locking (not available for SHARING READ ONLY).";
    public static final String LOCK_FILE_LIST[]                 = { "JDK11", "JDK14" };
    public static final String LOCK_FILE_DEFAULT                = "JDK11";
    public static final int    LOCK_FILE_TYPE                   = TYPE_STRING;
    public static final int    LOCK_FILE_LEVEL                  = LEVEL_PUBLIC;


    // For MPE sysintr.jar
    public static final String PARAM_INTRINSICSJAR    = "INTRINSICSJAR";
    /**
     * TYPE_FILENAME at LEVEL_HIDDEN; the long text limits its use to CALL INTRINSIC x FROM
     * library.
     */
    public static final String INTRINSICSJAR_SHORT    = "HP 3000 specific, location of sysintr.jar file";
    public static final String INTRINSICSJAR_LONG     = "Allow alternate replacement or location of sysintr.jar to be specified.  This mechanism "
                                                      + "is no longer used unless explicitly using CALL INTRINSIC x FROM library, "
                                                      + "having been replaced by Elastic COBOL intrinsics.";
    public static final int    INTRINSICSJAR_TYPE     = TYPE_FILENAME;
    public static final int    INTRINSICSJAR_LEVEL    = LEVEL_HIDDEN;

    /**
     * This key and HELP-PROGRAM have only a string type and hidden level, with no descriptions.
     */
    public static final String PARAM_SHOW_DOCUMENT_LOCATION     = "SHOW.DOCUMENT.LOCATION";
    public static final int    SHOW_DOCUMENT_LOCATION_TYPE      = TYPE_STRING;
    public static final int    SHOW_DOCUMENT_LOCATION_LEVEL     = LEVEL_HIDDEN;

    public static final String PARAM_HELP_PROGRAM               = "HELP-PROGRAM";
    public static final int    HELP_PROGRAM_TYPE                = TYPE_STRING;
    public static final int    HELP_PROGRAM_LEVEL               = LEVEL_HIDDEN;


    /**
     * Public boolean that reports which record-lock manager class is in use; it is paired with
     * LOCK_FILE_VERBOSE.
     */
    public static final String PARAM_LOCK_RECORD_VERBOSE        = "LOCK_RECORD_VERBOSE";
    public static final String LOCK_RECORD_VERBOSE_SHORT        = "Output the name of the lock record manager class in use.";
    public static final int    LOCK_RECORD_VERBOSE_TYPE         = TYPE_BOOLEAN;
    public static final int    LOCK_RECORD_VERBOSE_LEVEL        = LEVEL_PUBLIC;


    /**
     * Boolean at LEVEL_EXPERT; it has a short and long text but no default.
     */
    public static final String PARAM_LOG_SQL                    = "LOG_SQL";
    public static final String LOG_SQL_SHORT                    = "Enable verbose logging of runtime SQL activity.";
    public static final String LOG_SQL_LONG                     = "Enable verbose logging of runtime SQL activity; this is "
                                                                + "useful for tracking down lower-level activities of the SQL/JDBC access.";
    public static final int    LOG_SQL_TYPE                     = TYPE_BOOLEAN;
    public static final int    LOG_SQL_LEVEL                    = LEVEL_EXPERT;



    public static final String PARAM_KEY_DISPLAY_CALL           = "KEY_DISPLAY_CALL";
    /**
     * Only the key and a boolean type are declared.
     */
    public static final int    KEY_DISPLAY_CALL_TYPE            = TYPE_BOOLEAN;


    /**
     * The file-lock counterpart of LOCK_RECORD_VERBOSE, with the same type and level.
     */
    public static final String PARAM_LOCK_FILE_VERBOSE          = "LOCK_FILE_VERBOSE";
    public static final String LOCK_FILE_VERBOSE_SHORT          = "Output the name of the lock file manager class in use.";
    public static final int    LOCK_FILE_VERBOSE_TYPE           = TYPE_BOOLEAN;
    public static final int    LOCK_FILE_VERBOSE_LEVEL          = LEVEL_PUBLIC;



    /**
     * Hidden boolean with no descriptions, like LOG_NATIVE below.
     */
    public static final String PARAM_MPETRACE          = "MPETRACE";
    public static final int    MPETRACE_TYPE           = TYPE_BOOLEAN;
    public static final int    MPETRACE_LEVEL          = LEVEL_HIDDEN;


    public static final String PARAM_LOG_NATIVE          = "LOG_NATIVE";
    public static final int    LOG_NATIVE_TYPE           = TYPE_BOOLEAN;
    public static final int    LOG_NATIVE_LEVEL          = LEVEL_HIDDEN;

    // ViewJ mode
    public static final String PARAM_VIEWJ_MODE          = "VIEWJ_MODE";
    /**
     * Public string with no list, default or descriptions.
     */
    public static final int    VIEWJ_MODE_TYPE           = TYPE_STRING;
    public static final int    VIEWJ_MODE_LEVEL          = LEVEL_PUBLIC;


    /**
     * The only key field without the PARAM_ prefix; its string is in mixed case.
     */
    public static final String POINTER_ARCHITECTURE          = "pointerArchitecture";



}
