/*
 * Gathers the numeric codes that the file-handling code shares: relational codes, bit flags for
 * open, lock and sharing options, access-mode bits, file status and error codes in several
 * separate numbering ranges, and small enumerations for record types, organizations, formats and
 * lock-retry results. Every field of an interface is implicitly public, static and final, and
 * these are compile-time constants, so the compiler copies their values into each class that uses
 * them. After changing a value, every such class must be recompiled or it keeps the old number.
 * Several names share one value, and a flag word is decoded by masking, as the comments below
 * show.
 */
package com.welbenex.ecs.exec;

/**
 * Constants used by COBOL and internally by ESC.
 */
public interface FileConstants
{
    /**
     * LT and LS both equal -2, and GR and GT both equal 2, so a switch can carry only one name of
     * each pair as a case label, because Java rejects two case constants with the same value. LT,
     * LE, EQ, GE and GT sit at -2, -1, 0, 1 and 2, so these five relations keep their natural
     * order; LK at 3 lies outside that order.
     */
    public static final int LT = -2;
    public static final int LS = -2;
    public static final int LE = -1;
    public static final int EQ = 0;
    public static final int GE = 1;
    public static final int GR = 2;
    public static final int GT = 2;
    public static final int LK = 3;

    /**
     * OPEN MODE VALUES
     */
    public static final int READ = 1;
    /**
     * READ (just above), WRITE and EXTEND are the single bits 1, 2 and 4, and IO_2 is READ |
     * WRITE, that is 3. A mode is read back by masking with OPEN_MODES rather than by testing one
     * bit, since IO_2 & READ is nonzero too.
     */
    public static final int WRITE = 2;
    public static final int IO_2 = 3;
    public static final int EXTEND = 4;
    /**
     * OPEN_MODES is 7, the low three bits. Example: a word built as IO_2 | OPTIONAL | LOCK is 3 +
     * 8 + 16 = 27, and 27 & 7 gives 3, which is IO_2.
     */
    public static final int OPEN_MODES = 7;
    /**
     * OPTIONAL through MULTI each hold one bit from 8 up to 2048, above the mode bits, so any of
     * them can be ORed onto a mode without changing the result of masking with OPEN_MODES.
     */
    public static final int OPTIONAL = 8;
    public static final int LOCK = 16;
    public static final int REEL_UNIT = 32;
    public static final int NO_REWIND = 64;
    public static final int FOR_REMOVAL = 128;
    public static final int REVERSED = 256;
    public static final int DUPLICATES = 512;
    public static final int CREATE = 1024;
    public static final int MULTI = 2048;
    /**
     * NO_DUPLICATES is zero, so it marks the absence of the DUPLICATES bit; flags & NO_DUPLICATES
     * is always zero, and the test that means no duplicates is (flags & DUPLICATES) == 0.
     */
    public static final int NO_DUPLICATES = 0;
    /**
     * EXCLUSIVE_LOCK, MANUAL_LOCK, AUTOMATIC_RECORD_LOCK and AUTOMATIC_LOCK equal OPEN_EXCLUSIVE,
     * OPEN_MANUAL, OPEN_AUTOMATIC and OPEN_MASS_UPDATE respectively, so either name of a pair sets
     * and tests the same bit.
     */
    public static final int EXCLUSIVE_LOCK = 4096;
    public static final int MANUAL_LOCK = 8192;
    public static final int AUTOMATIC_RECORD_LOCK = 16384;
    public static final int AUTOMATIC_LOCK = 32768;
    public static final int OPEN_EXCLUSIVE = 4096;
    public static final int OPEN_MANUAL = 8192;
    public static final int OPEN_AUTOMATIC = 16384;
    public static final int OPEN_MASS_UPDATE = 32768;
    public static final int OPEN_MULTIPLE = 65536;
    /**
     * OPEN_RECORD_MODES is 90112, which is OPEN_MULTIPLE + OPEN_AUTOMATIC + OPEN_MANUAL (65536 +
     * 16384 + 8192); the OPEN_EXCLUSIVE bit 4096 and the OPEN_MASS_UPDATE bit 32768 are not part
     * of it.
     */
    public static final int OPEN_RECORD_MODES = 90112;
    public static final int SHARING_ALL_OTHERS = 131072;
    public static final int SHARING_NO_OTHERS = 262144;
    public static final int SHARING_READ_ONLY = 524288;
    /**
     * SHARING_LOCK_ACTIVE is 655360, the sum of SHARING_READ_ONLY and SHARING_ALL_OTHERS, so it
     * holds two bits; flags & SHARING_LOCK_ACTIVE is nonzero when either bit is set, and only
     * (flags & SHARING_LOCK_ACTIVE) == SHARING_LOCK_ACTIVE confirms both.
     */
    public static final int SHARING_LOCK_ACTIVE = 655360;
    /**
     * WITH_LOCK is bit 24 (16777216), while WITH_NO_LOCK, IGNORING_LOCK and ADVANCING_LOCK follow
     * as bits 21, 22 and 23, so these four lines are not in numeric order.
     */
    public static final int WITH_LOCK = 16777216;
    public static final int WITH_NO_LOCK = 2097152;
    public static final int IGNORING_LOCK = 4194304;
    public static final int ADVANCING_LOCK = 8388608;
    /**
     * WITH_LOCK_MODES is 31457280, the sum of the four bits from WITH_NO_LOCK (2097152) through
     * WITH_LOCK (16777216); masking with it keeps only those four bits.
     */
    public static final int WITH_LOCK_MODES = 31457280;
    /**
     * TIMEOUT_SECONDS is bit 20, one above the top of LOCKING_MASK, and TIMEOUT_RETRIES is bit 25,
     * one above WITH_LOCK, so neither falls inside either mask.
     */
    public static final int TIMEOUT_SECONDS = 1048576;
    public static final int TIMEOUT_RETRIES = 33554432;
    /**
     * LOCKING_MASK is 1044480, every bit from 4096 through 524288: the five OPEN_ lock bits from
     * OPEN_EXCLUSIVE to OPEN_MULTIPLE plus the three SHARING_ bits. It leaves out the mode,
     * option, timeout and WITH_ bits.
     */
    public static final int LOCKING_MASK = 1044480;
    /**
     * OPEN_ROLLBACK is bit 27 and VARIABLE bit 26, the highest flags in this word.
     */
    public static final int OPEN_ROLLBACK = 134217728;
    public static final int VARIABLE = 67108864;
    /**
     * SEQUENTIAL, RANDOM and DYNAMIC reuse the values 1, 2 and 4 of READ, WRITE and EXTEND, so an
     * access mode ORed into the open flags could not be told apart from the open mode.
     */
    public static final int SEQUENTIAL = 1;
    public static final int RANDOM = 2;
    public static final int DYNAMIC = 4;

    /**
     * Recovery format file open flags
     */
    public static final int SEQ = 1;
    /**
     * SEQ (just above), RND and DYN have the same values as SEQUENTIAL, RANDOM and DYNAMIC, so the
     * two sets compare equal.
     */
    public static final int RND = 2;
    public static final int DYN = 4;

    /**
     * File status codes
     */
    public static final int ERROR_OK = 0;
    /**
     * ERROR_OK (just above) is zero and most codes in this group are negative;
     * ERROR_OK_LEN_MISMATCH and ERROR_OK_PARTIAL both equal -4, so a received -4 matches both
     * names.
     */
    public static final int ERROR_OK_LEN_MISMATCH = -4;
    public static final int ERROR_OK_OPT_MISSING = -5;
    public static final int ERROR_OK_NON_REEL = -7;
    public static final int ERROR_OK_NEWFILE = -8;
    public static final int ERROR_OK_EOP = -9;
    /**
     * ERROR_FILE_DELETED equals ERROR_OK (0) and ERROR_FILE_NOT_DELETED equals
     * ERROR_OK_OPT_MISSING (-5), so which name applies depends on the operation that returned the
     * code.
     */
    public static final int ERROR_FILE_DELETED = 0;
    public static final int ERROR_FILE_NOT_DELETED = -5;
    public static final int ERROR_EOF = -10;
    public static final int ERROR_PERM = -30;
    public static final int ERROR_PERM_BOUNDARY = -34;
    public static final int ERROR_PERM_NON_OPT_MISSING = -35;
    public static final int ERROR_PERM_OPEN_MODE_NOT_SUPPORTED = -37;
    public static final int ERROR_PERM_OPEN_LOCKED = -38;
    public static final int ERROR_PERM_OPEN_ATTRIBUTE_MISMATCH = -39;
    public static final int ERROR_LOGIC_ALREADY_OPEN = -41;
    public static final int ERROR_LOGIC_ALREADY_CLOSED = -42;
    /**
     * The pairs for REWRITE and DELETE not after READ (-43), READ and START not in input (-47),
     * and REWRITE and DELETE not in I-O (-49) each share one value, so only one name per pair can
     * be a case label.
     */
    public static final int ERROR_LOGIC_REWRITE_NOT_AFTER_READ = -43;
    public static final int ERROR_LOGIC_DELETE_NOT_AFTER_READ = -43;
    public static final int ERROR_LOGIC_BOUNDARY = -44;
    public static final int ERROR_LOGIC_READ_ALREADY_ERRORED = -46;
    public static final int ERROR_LOGIC_READ_NOT_INPUT = -47;
    public static final int ERROR_LOGIC_START_NOT_INPUT = -47;
    public static final int ERROR_LOGIC_WRITE_NOT_OUTPUT = -48;
    public static final int ERROR_LOGIC_REWRITE_NOT_I_O = -49;
    public static final int ERROR_LOGIC_DELETE_NOT_I_O = -49;
    /**
     * ERROR_FILE_LOCKED (-93) equals ERROR_IMPLEMENTOR_3 and ERROR_NETWORK, and
     * ERROR_RECORD_LOCKED (-99) equals ERROR_IMPLEMENTOR_9.
     */
    public static final int ERROR_FILE_LOCKED = -93;
    public static final int ERROR_RECORD_LOCKED = -99;
    /**
     * These record-lock and sharing codes, 51 to 55 and 61, are positive unlike the rest of the
     * group, so a status cannot be classed as success or failure by its sign alone.
     */
    public static final int ERROR_RECORD_IO_CURRENT_LOCKED_BY_OTHER_RUN_UNIT = 51;
    public static final int ERROR_RECORD_IO_DEADLOCK = 52;
    public static final int ERROR_RECORD_IO_MAX_LOCKS_RUN_UNIT = 53;
    public static final int ERROR_RECORD_IO_MAX_LOCKS_FILE_CONNECTOR = 54;
    public static final int ERROR_RECORD_READ_ALREADY_LOCKED = 55;
    public static final int ERROR_FILE_SHARING_CONFLICT = 61;
    /**
     * ERROR_IMPLEMENTOR_0 to ERROR_IMPLEMENTOR_9 run from -90 to -99, and each named alias beside
     * them takes the value of one of those slots; -90, for example, is shared by IMPLEMENTOR_0,
     * NOT_SEEKABLE and OTHER.
     */
    public static final int ERROR_IMPLEMENTOR_0 = -90;
    public static final int ERROR_NOT_SEEKABLE = -90;
    public static final int ERROR_OTHER = -90;
    public static final int ERROR_IMPLEMENTOR_1 = -91;
    public static final int ERROR_CANCELED = -91;
    public static final int ERROR_IMPLEMENTOR_2 = -92;
    public static final int ERROR_INCORRECT_VERSION = -92;
    public static final int ERROR_IMPLEMENTOR_3 = -93;
    public static final int ERROR_NETWORK = -93;
    public static final int ERROR_IMPLEMENTOR_4 = -94;
    public static final int ERROR_IMPLEMENTOR_5 = -95;
    public static final int ERROR_READ_LOCK = -95;
    public static final int ERROR_IMPLEMENTOR_6 = -96;
    public static final int ERROR_WRITE_LOCK = -96;
    public static final int ERROR_IMPLEMENTOR_7 = -97;
    public static final int ERROR_JAVA_EXCEPTION = -98;
    public static final int ERROR_IMPLEMENTOR_8 = -98;
    public static final int ERROR_IMPLEMENTOR_9 = -99;
    public static final int ERROR_OK_PARTIAL = -4;
    /**
     * The SAX codes overlap other statuses: ERROR_SAX_FATAL equals ERROR_PERM (-30),
     * ERROR_START_ELEMENT equals ERROR_EOF_READ_TOO_MANY_DIGITS (-14), and ERROR_SKIPPED_ENTITY
     * equals ERROR_INVALID_KEY_SEQUENCE (-21).
     */
    public static final int ERROR_SAX_WARNING = -11;
    public static final int ERROR_SAX_ERROR = -20;
    public static final int ERROR_SAX_FATAL = -30;
    public static final int ERROR_START_ELEMENT = -14;
    public static final int ERROR_END_ELEMENT = -15;
    public static final int ERROR_START_PREFIX = -16;
    public static final int ERROR_END_PREFIX = -17;
    public static final int ERROR_PROCESSING = -18;
    public static final int ERROR_SKIPPED_ENTITY = -21;
    public static final int ERROR_EOF_READ_TOO_MANY_DIGITS = -14;
    public static final int ERROR_INVALID_KEY_WRITE_DUPLICATE = -22;
    public static final int ERROR_INVALID_KEY_RANDOM_RECORD_MISSING = -23;
    public static final int ERROR_INVALID_KEY_WRITE_BEYOND_BOUNDARY = -24;
    /**
     * ERROR_OK_DUP_KEY is -2, the same number as LT, but the two belong to different tables and
     * mean different things.
     */
    public static final int ERROR_OK_DUP_KEY = -2;
    public static final int ERROR_INVALID_KEY_SEQUENCE = -21;
    /**
     * RETRY_DELAY is listed among the status codes but is a delay, not a status value.
     */
    public static final int RETRY_DELAY = 500;

    /**
     * ESC specific error codes
     */
    public static final int E_SYS_ERR = -80001;
    /**
     * The E_ codes run from -80001 (E_SYS_ERR, just above) down to -80021, with the warnings
     * W_NO_SUPPORT and W_DUP_OK at -80100 and -80101, apart from the error run.
     */
    public static final int E_PARAM_ERR = -80002;
    public static final int E_TOO_MANY_FILES = -80003;
    public static final int E_MODE_CLASH = -80004;
    public static final int E_REC_LOCKED = -80005;
    public static final int E_BROKEN = -80006;
    public static final int E_DUPLICATE = -80007;
    public static final int E_NOT_FOUND = -80008;
    public static final int E_UNDEF_RECORD = -80009;
    public static final int E_DISK_FULL = -80010;
    public static final int E_FILE_LOCKED = -80011;
    public static final int E_REC_CHANGED = -80012;
    public static final int E_MISMATCH = -80013;
    public static final int E_NO_MEMORY = -80014;
    public static final int E_MISSING_FILE = -80015;
    public static final int E_PERMISSION = -80016;
    public static final int E_NO_SUPPORT = -80017;
    public static final int E_NO_LOCKS = -80018;
    public static final int E_INTERFACE = -80019;
    public static final int E_LICENSE_ERR = -80020;
    public static final int E_UNKNOWN_ERR = -80021;
    public static final int W_NO_SUPPORT = -80100;
    public static final int W_DUP_OK = -80101;

    /**
     * ESC specific logging status results
     */
    public static final int E_LOG_EXTERNAL = -80001;
    /**
     * The logging results reuse the numbers of the E_ codes: E_LOG_EXTERNAL (just above) and
     * E_SYS_ERR are both -80001, E_LOG_TOO_MANY and E_PARAM_ERR both -80002, and so on, and
     * W_LOG_NO_SUPPORT equals W_NO_SUPPORT, so a code has to be read against the group it was
     * returned from.
     */
    public static final int E_LOG_TOO_MANY = -80002;
    public static final int E_LOG_MISSING = -80003;
    public static final int E_LOG_PERMISSION = -80004;
    public static final int E_LOG_SYS_ERR = -80005;
    public static final int E_LOG_CORRUPT = -80006;
    public static final int E_LOG_LOCKED = -80007;
    public static final int E_LOG_NO_MEMORY = -80008;
    public static final int E_LOG_DISK_FULL = -80009;
    public static final int E_NO_LOG = -80010;
    public static final int E_RB_LOG_CORRUPT = -80011;
    public static final int E_LOG_INCOMPLETE = -80012;
    public static final int E_OPEN_NOT_LOGGED = -80013;
    public static final int E_LOG_INTERFACE = -80014;
    public static final int E_LOG_REMOTE = -80015;
    public static final int E_LOG_NESTED_START = -80016;
    public static final int E_LOG_TEMP = -80017;
    public static final int W_LOG_NO_SUPPORT = -80100;

    /**
     * Micro Focus Server Express Status Errors
     */
    public static final int MF_INSUFFICIENT_BUFFER_SPACE = -90001;
    /**
     * Each MF_ status is -90000 minus a number, and the numbers have gaps: -90011 and -90044, for
     * example, have no name.
     */
    public static final int MF_FILE_NOT_OPEN_WHEN_ACCESSED = -90002;
    public static final int MF_SERIAL_MODE_ERROR = -90003;
    public static final int MF_ILLEGAL_FILE_NAME = -90004;
    public static final int MF_ILLEGAL_DEVICE_SPECIFICATION = -90005;
    public static final int MF_ATTEMPT_TO_WRITE_TO_FILE_OPENED_FOR_INPUT = -90006;
    public static final int MF_DISK_SPACE_EXHAUSTED = -90007;
    public static final int MF_ATTEMPT_TO_INPUT_FROM_A_FILE_OPENED_FOR_OUTPUT = -90008;
    public static final int MF_NO_ROOM_IN_DIRECTORY = -90009;
    public static final int MF_FILE_NAME_NOT_SUPPLIED = -90010;
    public static final int MF_ATTEMPT_TO_OPEN_FILE_ALREADY_OPEN = -90012;
    public static final int MF_FILE_NOT_FOUND = -90013;
    public static final int MF_TOO_MANY_FILES_OPEN_SIMULTANEOUSLY = -90014;
    public static final int MF_TOO_MANY_INDEXED_FILES = -90015;
    public static final int MF_TOO_MANY_DEVICE_FILES_OPEN = -90016;
    public static final int MF_RECORD_ERROR_PROBABLY_ZERO_LENGTH = -90017;
    public static final int MF_READ_PART_RECORD_ERROR_EOF_BEFORE_EOR_WRONG_MODE = -90018;
    public static final int MF_REWRITE_ERROR_OPEN_MODE_OR_ACCESS_MODE_WRONG = -90019;
    public static final int MF_DEVICE_OR_RESOURCE_BUSY = -90020;
    public static final int MF_FILE_IS_A_DIRECTORY = -90021;
    public static final int MF_ILLEGAL_OR_IMPOSSIBLE_ACCESS_MODE_FOR_OPEN = -90022;
    public static final int MF_ILLEGAL_OR_IMPOSSIBLE_ACCESS_MODE_FOR_CLOSE = -90023;
    public static final int MF_DISK_IO_ERROR = -90024;
    public static final int MF_OPERATING_SYSTEM_DATA_ERROR = -90025;
    public static final int MF_BLOCK_IO_ERROR = -90026;
    public static final int MF_DEVICE_NOT_AVAILABLE = -90027;
    public static final int MF_NO_SPACEON_DEVICE = -90028;
    public static final int MF_ATTEMPT_TO_DELETE_OPEN_FILE = -90029;
    public static final int MF_FILE_SYSTEM_IS_READ_ONLY = -90030;
    public static final int MF_NOT_OWNER_OF_FILE = -90031;
    public static final int MF_TOO_MANY_NDEXED_FILES_OR_NO_SUCH_PROCESS = -90032;
    public static final int MF_PHYSICAL_IO_ERROR = -90033;
    public static final int MF_INCORRECT_MODE_OR_FILE_DESCRITOR = -90034;
    public static final int MF_ATTEMPT_TO_ACCESS_A_FILE_WITH_INCORRECT_PERMISSION = -90035;
    public static final int MF_FILE_ALREADY_EXISTS = -90036;
    public static final int MF_FILE_ACCESSED_DENIED = -90037;
    public static final int MF_DISK_NOT_COMPATIBLE = -90038;
    public static final int MF_FILE_NOT_COMPATIBLE = -90039;
    public static final int MF_LANGUAGE_INITIALIZATION_NOT_SETUP_CORRECTLY = -90040;
    public static final int MF_CORRUPT_INDEX_FILE = -90041;
    public static final int MF_ATTEMPT_TO_WRITE_ON_A_BROKEN_PIPE = -90042;
    public static final int MF_FILE_INFORMATION_MISSING_FOR_INDEXED_FILE = -90043;
    public static final int MF_ATTEMPT_TO_OPEN_AN_NLS_FILE_USING_AN_INCOMPATIBLE_PROGRAM = -90045;
    public static final int MF_INDEXED_STRUCTURE_OVERFLOW = -90047;
    /**
     * MF_FILE_LOCKED (-90065), ERROR_FILE_LOCKED (-93) and E_FILE_LOCKED (-80011) are three
     * different numbers in three ranges, so a comparison must use the constant from the range the
     * status came from.
     */
    public static final int MF_FILE_LOCKED = -90065;
    public static final int MF_ATTEMPT_TO_ADD_DUPLICATE_RECORD_TO_INDEXED_FILE = -90066;
    public static final int MF_INDEXED_FILE_NOT_OPEN = -90067;
    public static final int MF_RECORD_LOCKED = -90068;
    public static final int MF_ILLEGAL_ARGUMENT_ISAM_MODULE = -90069;
    public static final int MF_TOO_MANY_INDEXED_FILES_OPEN = -90070;
    public static final int MF_BAD_INDEXED_FILE_FORMAT = -90071;
    public static final int MF_END_OF_INDEXED_FILE = -90072;
    public static final int MF_NO_RECORD_FOUND_IN_INDEXED_FILE = -90073;
    public static final int MF_NO_CURRENT_RECORD_IN_INDEXED_FILE = -90074;
    public static final int MF_INDEXED_DATA_FILE_NAME_TOO_LONG = -90075;
    public static final int MF_INTERNAL_ISAM_MODULE_FAILURE = -90077;
    public static final int MF_ILLEGAL_KEY_DESCRIPTION_IN_INDEXED_FILE = -90078;
    public static final int MF_KEY_ALREADY_EXISTS_IN_INDEXED_FILE = -90081;
    public static final int MF_INVALID_FILE_OPERATION = -90100;
    public static final int MF_ILLEGAL_OPERATION_ON_AN_INDEXED_FILE = -90101;
    public static final int MF_SEQUENTIAL_FILE_WITH_NON_INTEGRAL_NUMBER_O_RECORDS = -90102;
    public static final int MF_NULL_FILE_NAME_USED_IN_A_FILE_OPERATION = -90104;
    public static final int MF_MEMORY_ALLOCATION_ERROR = -90105;
    public static final int MF_ATTEMPT_TO_ACCESS_RECORD_ZERO_OF_RELATIVE_FILE = -90129;
    public static final int MF_FILE_MUST_NOT_EXIST = -90135;
    public static final int MF_FILE_CLOSED_WITH_LOCK_CANNOT_BE_OPENED = -90138;
    public static final int MF_RECORD_LENGTH_ORKEY_DATA_INCONSISTENTENCY = -90139;
    public static final int MF_FILE_ALREADY_OPENE = -90141;
    public static final int MF_FILE_NOT_OPEN_CANNOT_BE_CLOSED = -90142;
    public static final int MF_REWRITE_DELETE_IN_SEQUENTIAL_MODE_NOT_PRECEDED_BY__SUCCESSFUL_READ = -90143;
    public static final int MF_NO_CURRENT_RECORD_DEFINED_FOR_SEQUENTIAL_READ = -90146;
    public static final int MF_WRONG_OPEN_MODE_OR_ACCESS_MODE_FOR_READ_START = -90147;
    public static final int MF_WRONG_OPEN_MODE_OR_ACCESS_MODE_FOR_WRITE = -90148;
    public static final int MF_WRONG_OPEN_MODE_OR_ACCESS_MODE_FOR_REWRITE_DELETE = -90149;
    public static final int MF_PROGRAM_ABONDONED_AT_USER_REQUEST = -90150;
    public static final int MF_RANDOM_READ_ON_SEQUENTIAL_FILE = -90151;
    public static final int MF_REWRITE_ON_FILE_NOT_OPENED_IO = -90152;
    public static final int MF_ATTEMPT_TO_REWRITE_TO_A_LINE_SEQUENTILA_FILE = -90158;
    public static final int MF_MALFORMED_LINE_SEQUENTIAL_FILE = -90159;
    public static final int MF_FILE_HEADER_NOT_FOUND = -90161;
    public static final int MF_CALLED_PROGRAM_NOT_FOUND = -90173;
    public static final int MF_END_OF_FILE_MARKER_ERROR = -90180;
    public static final int MF_CONSOLE_INPUT_OR_CONSOLE_OUTPUT_OPEN_IN_WRONG_DIRECTION = -90182;
    public static final int MF_ATTEMPT_TO_OPEN_LINE_SEQUENTIAL_FOR_I_O = -90183;
    public static final int MF_FILE_NAME_TOO_LARGE = -90188;
    public static final int MF_ERRO_IN_VARIABLE_LENGTH_COUNT = -90193;
    public static final int MF_FILE_SIZE_TOO_LARGE = -90194;
    public static final int MF_DELETE_REWRITE_NOT_PRECEDED_BY_A_READ = -90195;
    public static final int MF_RECORD_NUMBER_TOO_LARGE_INRELATIVE_OR_INDEXED_FILE = -90196;
    public static final int MF_FILE_IS_CLOSED_WITH_LOCK = -90210;
    public static final int MF_TOO_MANY_LOCKS = -90213;
    public static final int MF_MALFORMED_MULTIPLE_REEL_UNIT_FILE = -90218;
    public static final int MF_OPERATING_SYSTEM_SHARED_FILE_LIMIT_EXCEEDED = -90219;

    /**
     * 0x1A is the control character DOS text files use to mark end of file; it is a character
     * value, not a status code.
     */
    public static final int DOS_EOF = 0x1A;

    /**
     * Micro Focus file record types
     */
    public static final int MF_RT_SYSTEM_RECORD_IDXFORMAT4 = 1;
    /**
     * The record types are consecutive values 1 to 8, not bits, so they are compared with ==
     * rather than masked.
     */
    public static final int MF_RT_DELETED_RECORD = 2;
    public static final int MF_RT_SYSTEM_RECORD = 3;
    public static final int MF_RT_USER_RECORD = 4;
    public static final int MF_RT_REDUCED_USER_RECORD = 5;
    public static final int MF_RT_POINTER_RECORD = 6;
    public static final int MF_RT_USER_RECORD_REFD_POINTER = 7;
    public static final int MF_RT_REDUCED_USER_RECORD_REFD_POINTER = 8;


    /**
     * Micro Focus File organization types
     */
    public static final int MF_ORG_SEQ = 1;
    /**
     * Organization types 1 to 3 are likewise plain values.
     */
    public static final int MF_ORG_IDX = 2;
    public static final int MF_ORG_REL = 3;

    // Compression codes
    public static final int MF_COMPRESS_NONE =0;
    /**
     * MF_COMPRESS_NONE (just above) is 0, so a zero compression field means no compression.
     */
    public static final int MF_COMPRESS_CBLDC001 =1;

    // File formats
    public static final int MF_FORMAT_DEFAULT = 0;
    /**
     * MF_FORMAT_DEFAULT (just above) is 0, so a zero format field selects the default format; the
     * other formats are 1 to 4.
     */
    public static final int MF_FORMAT_CISAM = 1;
    public static final int MF_FORMAT_LEVEL_II = 2;
    public static final int MF_FORMAT_MF = 3;
    public static final int MF_FORMAT_IDXFORMAT4 = 4;

    // Record IO types
    public static final int MF_FIXED = 0;
    /**
     * MF_FIXED (0) and MF_VARIABLE (1) are record IO types and differ from the VARIABLE open flag
     * (67108864), which is a bit in the open-flag word.
     */
    public static final int MF_VARIABLE = 1;

    // Record Status
    public static final int MF_STATUS_DELETED = 0;
    /**
     * Record status values 0, 10 and 13 are distinct codes, not bits.
     */
    public static final int MF_STATUS_PRESENT = 10;
    public static final int MF_STATUS_NEXTBYTE = 13;

    /**
     * Recording modes
     */
    public static final int RECORDING_MODE_F = 1;
    /**
     * Recording modes are single bits from 1 to 0x10, so several can be held in one int and tested
     * with &.
     */
    public static final int RECORDING_MODE_V = 2;
    public static final int RECORDING_MODE_VARYING = 4;
    public static final int RECORDING_MODE_U = 8;
    public static final int RECORDING_MODE_S = 0x10;

    /**
     * File Sharing
     */
    public static final int OPEN_SHARING_ALL_OTHERS = 0x20;
    /**
     * The OPEN_SHARING_ values 0x20, 0x40 and 0x80 equal REEL_UNIT, NO_REWIND and FOR_REMOVAL and
     * are unrelated to the SHARING_ bits 131072 to 524288, so a word holding them cannot also hold
     * those open flags distinguishably.
     */
    public static final int OPEN_SHARING_NO_OTHERS = 0x40;
    public static final int OPEN_SHARING_READ_ONLY = 0x80;

    /**
     * File locking
     */
    public static final int SHARE_NO_LOCK = 0x00;

    /**
     * Timers
     */
    public static final long DEFAULT_BLOCK_TIME = 30000L;

    /**
     * Retrymodes for XA enabled databases
     */
    public static final int STATUS_LOCK_REJECTED = 0x0;
    /**
     * STATUS_LOCK_REJECTED (just above) is 0, so rejection is the absence of every bit; the other
     * results are single bits 1 to 0x10 and are tested with &, for example (status &
     * STATUS_LOCK_OBTAINED) != 0.
     */
    public static final int STATUS_LOCK_OBTAINED = 0x01;
    public static final int STATUS_FILE_CHANGED = 0x02;
    public static final int STATUS_RECORD_CHANGED = 0x04;
    public static final int STATUS_ERROR_UNKNOWN = 0x08;
    public static final int STATUS_ERROR_TOO_MANY = 0x10;

    // Special file separator records for MULTIREEL files
    public static final char NO_FILE_SEPARATOR = (char)0xFFFF;

}
