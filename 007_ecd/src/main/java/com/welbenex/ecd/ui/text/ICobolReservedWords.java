/*
 * Holds COBOL reserved words as shared constant lists: one baseline list plus one extra list per
 * dialect, with no methods to choose between them. Fields of an interface are implicitly public,
 * static and final, so each list is built once when the interface is first used and is shared by
 * every implementer and caller. Final fixes only the reference: each ArrayList can still be
 * changed, and an add or remove made by one caller is seen by all the others. The dialect lists
 * overlap, so a word can sit in several of them.
 */
package com.welbenex.ecd.ui.text;

import java.util.ArrayList;
import java.util.Arrays;

////////////////////////////////////////////////////////////////////////
//
// ICobolReservedWords
//
// Interface providing lists of reserved words per COBOL dialect.
////////////////////////////////////////////////////////////////////////
public interface ICobolReservedWords
{
	 /**
	  * Baseline word list, in uppercase, with many hyphenated entries such as END-OF-PAGE and
	  * WORKING-STORAGE. ArrayList.contains compares with equals, so "move" or "Move" only matches
	  * MOVE if the caller uppercases first. A tokenizer that splits at hyphens would never produce
	  * a match for the hyphenated entries. The order is not strictly alphabetical (EXEC comes
	  * before EXCEPTION), so Collections.binarySearch can miss entries; a linear contains finds
	  * them all.
	  */
	 static ArrayList<String> CobolStandardWords = new ArrayList<String>(Arrays
             .asList(new String[] { "ACCEPT", "ACCESS", "ADD", "ADVANCING", "AFTER",
                     "ALL", "ALLOWING", "ALPHABETIC", "ALSO",
                     "ALTER", "ALTERNATE", "AND", "ARE", "AREA", "AREAS", "ASCENDING",
                     "ASSIGN", "AT", "AUTHOR", "BEFORE", "BLANK",
                     "BLOCK", "BOTTOM", "BY", "CALL", "CANCEL", "CHARACTER",
                     "CHARACTERS", "CLOSE", "CODE-SET", "COLLATING",
                     "COLUMN", "COM-REG", "COMMA", "COMP", "COMPUTATIONAL",
                     "COMPUTE", "CONFIGURATION", "CONTAINS",
                     "CONTROL", "COPY", "CORR", "CORRESPONDING", "COUNT", "CURRENCY",
                     "DATA", "DATE", "DATE-COMPILED", "DATE-WRITTEN",
                     "DAY", "DEBUGGING", "DECIMAL-POINT", "DECLARATIVES", "DELETE",
                     "DELIMITED", "DELIMITER", "DEPENDING",
                     "DESCENDING", "DISPLAY", "DIVIDE", "DIVISION", "DUPLICATES",
                     "DYNAMIC", "ELSE", "ENABLED", "END", "END-OF-PAGE",
                     "ENTER", "ENVIRONMENT", "EOP", "EQUAL",
                     "ERROR", "EXEC", "EXCEPTION", "EXIT", "EXTEND", "FD",
                     "FILE", "FILE-CONTROL",
                     "FILLER", "FIRST", "FOOTING", "FOR", "FROM", "FUNCTION",
                     "GIVING", "GO", "GREATER", "HIGH", "HIGH-VALUE",
                     "HIGH-VALUES", "I-O",
                     "I-O-CONTROL", "ID", "IDENTIFICATION", "IF", "IN", "INDEX",
                     "INDEXED", "INITIAL", "INITIATE", "INPUT",
                     "INPUT-OUTPUT", "INSPECT", "INSTALLATION", "INTO", "INVALID", "IS",
                     "JUST", "JUSTIFIED", "KEY", "LABEL",
                     "LAST", "LEADING", "LEFT", "LESS", "LINAGE", "LINAGE-COUNTER",
                     "LINE", "LINES", "LINKAGE", "LOCK", "LOW-VALUE", "LOW-VALUES",
                     "MEMORY", "MERGE", "MODE", "MODULES", "MOVE",
                     "MULTIPLE", "MULTIPLY", "NATIONAL", "NATIONAL-EDITED", "NATIVE",
                     "NEGATIVE", "NEXT", "NO", "NOT", "NUMBER",
                     "NUMERIC", "OBJECT-COMPUTER", "OCCURS", "OF", "OFF", "OMITTED", "ON",
                     "OPEN", "OR", "ORGANIZATION", "OUTPUT", "OVERFLOW",
                     "PAGE", "PERFORM", "PIC", "PICTURE", "PLUS",
                     "POINTER", "POSITION", "POSITIVE", "PROCEDURE",
                     "PROCEED", "PROGRAM", "PROGRAM-ID", "QUOTE", "QUOTES",
                     "RANDOM", "READ", "RECEIVE", "RECORD", "RECORDS",
                     "REDEFINES", "REEL", "RELATIVE", "RELEASE", "REMAINDER",
                     "REMOVAL", "RENAMES", "REPLACING", "REPORTING",
                     "RESERVE", "RETURN", "RETURNING", "RETURN-CODE",
                     "RETURN-UNSIGNED", "REVERSED", "REWIND",
                     "REWRITE", "RIGHT", "ROLLBACK", "ROUNDED", "RUN", "SAME", "SD",
                     "SEARCH", "SECTION", "SECURITY", "SEGMENT-LIMIT",
                     "SELECT", "SEND", "SENTENCE", "SEPARATE", "SEQUENCE",
                     "SEQUENTIAL", "SET", "SIGN", "SIZE", "SORT",
                     "SORT-MERGE", "SOURCE-COMPUTER", "SPACE", "SPACES",
                     "SPECIAL-NAMES", "STANDARD", "STANDARD-1",
                     "START", "STATUS", "STOP", "STRING",
                     "SUBTRACT", "SYNC", "SYNCHRONIZED", "SYSOUT", "TALLYING", "TAPE",
                     "TEXT", "THAN", "THROUGH", "THRU", "TIME", "TIMES",
                     "TO", "TOP", "TRAILING", "UNIT", "UNSTRING", "UNTIL",
                     "UP", "UPON", "USAGE", "USE", "USING", "VALUE",
                     "VALUES", "VARYING", "WHEN", "WITH", "WORKING-STORAGE", "WORDS",
                     "WRITE", "ZERO", "ZEROES", "ZEROS" }  ));

	 /**
	  * Largest dialect list, including GUI and screen words such as WINDOW, FOREGROUND-COLOR and
	  * TOOL-BAR, with both COLOR and COLOUR spellings. It overlaps heavily with the other lists.
	  * APPLY through END-ACCEPT repeat the first entries of VaxWords in the same order. BACKWARD,
	  * RECORDING, AUTO, COL, ESCAPE, FULL, REQUIRED, SECURE, BLINK, PREVIOUS and SCREEN are also
	  * in DGWords, and BEEP, EOL, EOS and PROMPT are also in RMWords. TYPE is also in
	  * Cobol85Words. Merging lists with addAll keeps every duplicate, while a HashSet collapses
	  * them.
	  */
	 static ArrayList<String> ACUGTWords = new ArrayList<String>( Arrays
	             .asList(new String[] {"ADDRESS", "ASSEMBLY-NAME", "ATTRIBUTE", "AUTO-MINIMIZE",
	                                 "AUTO-RESIZE", "AUTOMATIC", "BACKGROUND-HIGH", "BACKGROUND-LOW",
	                                 "BACKGROUND-STANDARD", "BIND", "BOX", "BOXED",
	                                 "BULK-ADDITION", "CCOL", "CELL", "CELLS",
	                                 "CENTERED", "CENTURY-DATE", "CENTURY-DAY", "CHAIN", "CHAINING",
	                                 "CHART", "CLASS-NAME", "CLINE", "CLINES", "COLOR", "COLOUR",
	                                 "COMMAND-LINE", "COMMIT", "COMP-2",
	                                 "COMP-5", "COMP-N", "COMP-X", "COMPRESSION",
	                                 "COMPUTATIONAL-2", "COMPUTATIONAL-5", "COMPUTATIONAL-N",
	                                 "COMPUTATIONAL-X", "CONSTRUCTOR", "CONTROLS", "CREATE", "CSIZE",
	                                 "CULTURE", "CYCLE", "DATE ", "DAY ", "DESTROY", "DOUBLE", "DOWN", "DRAW",
	                                 "ENCRYPTION", "END-CHAIN", "END-DISPLAY", "END-MODIFY",
	                                 "END-MOVE", "END-USE", "END-WAIT", "EVENT", "EXTERNAL-FORM",
	                                 "FILE-PATH", "FILE-PREFIX", "FLOAT", "FLOATING",
	                                 "FONT", "GRAPHICAL", "HANDLE", "HEIGHT", "HELP-ID", "ICON",
	                                 "IDENTIFIED", "INDEPENDENT", "INQUIRE", "KEPT", "LAYOUT-DATA",
	                                 "LAYOUT-MANAGER", "LINK", "LOWER", "MANUAL",
	                                 "MASS-UPDATE", "MENU", "MESSAGE",
	                                 "MESSAGES", "MODAL", "MODELESS", "MODIFY",
	                                 "MODULE", "NAMESPACE", "NULL", "NULLS",
	                                 "NUMERIC-FILL", "OBJECT", "ONLY", "OVERLAPPED",
	                                 "PARAGRAPH", "PIXEL", "PIXELS", "POP-UP",
	                                 "PRIORITY", "PROPERTY", "RECORD-POSITION", "REMARKS", "RESIDENT",
	                                 "RESIZABLE", "SCROLL", "SHADOW", "SIGNED-INT",
	                                 "SIGNED-LONG", "SIGNED-SHORT",   "STRONG-NAME",
	                                 "STYLE", "SUBWINDOW", "SYSTEM", "SYSTEM-INFO", "TABLE", "TALLY",
	                                 "TERMINAL-INFO", "THREAD", "THREADS", "TITLE", "TITLE-BAR",
	                                 "TOOL-BAR", "TRANSACTION", "TRANSACTION-STATUS",
	                                 "UNSIGNED-INT", "UNSIGNED-LONG",  "UNSIGNED-SHORT", "UPPER",
	                                 "VERSION", "VISIBLE", "WAIT", "WIDTH", "WIDE", "WINDOW", "WRAP",
	                                 "AUTO-SKIP", "BACKGROUND-COLOR", "BACKGROUND-COLOUR", "CONSOLE",
	                                 "CRT", "EMPTY-CHECK", "FOREGROUND-COLOR",
	                                 "FOREGROUND-COLOUR", "GRID", "HIGHLIGHT", "LEFTLINE",
	                                 "LENGTH", "LENGTH-CHECK", "LOWLIGHT", "NO-ECHO",
	                                 "OVERLINE", "POS", "REVERSE-VIDEO", "UNDERLINE",
	                                 "ZERO-FILL", "APPLY", "AUTOTERMINATE", "BLINKING", "BOLD",
	                                 "CONVERSION", "DEFAULT", "DESCRIPTOR", "FILE-ID", "LOCK-HOLDING",
	                                 "OTHERS", "PRINT-CONTROL", "READERS", "UNDERLINED",
	                                 "UPDATERS", "WRITERS", "END-ACCEPT", "BACKWARD",
	                                 "RECORDING", "AUTO", "COL", "ESCAPE", "FULL", "REQUIRED", "SECURE",
	                                 "BEEP", "EOL", "EOS", "PROMPT", "BELL",
	                                 "BLINK", "ENDING", "ENTRY", "PREVIOUS", "SCREEN", "TYPE"}));

	 /**
	  * Extra words for the IBM dialect, some containing digits (SKIP1 to SKIP3), so a matcher must
	  * treat digits as word characters. The last six entries are shared with other lists. ACTUAL,
	  * CURRENT-DATE, EXAMINE and TIME-OF-DAY also open HPWords, and ENDING and ENTRY also appear
	  * in ACUGTWords. Removing one of these from this list alone leaves it in the other list.
	  */
	 static ArrayList<String> IBMWords= new ArrayList<String>( Arrays
	             .asList(new String[] { "CORE-INDEX", "CYL-INDEX", "CYL-OVERFLOW", "DISPLAY-ST",
	                                 "EJECT", "MASTER-INDEX", "NOMINAL", "NOTE", "OTHERWISE",
	                                 "PASSWORD", "POSITIONING", "PROCESSING",
	                                 "SKIP1", "SKIP2", "SKIP3", "SORT-CORE-SIZE",
	                                 "SORT-FILE-SIZE", "SORT-MODE-SIZE", "SORT-RETURN",
	                                 "SUPPRESS", "TRACK-AREA", "TRACKS", "TRANSFORM",
	                                 "WHEN-COMPILED", "WRITE-VERIFY", "WRITE-ONLY",
	                                 "ACTUAL", "CURRENT-DATE", "EXAMINE", "TIME-OF-DAY", "ENDING", "ENTRY"}));

	 /**
	  * Extra words for COBOL-85, among them the END-xxx terms that close statements, such as
	  * END-IF and END-PERFORM, and the YYYYMMDD and YYYYDDD forms. REPORTING is already in
	  * CobolStandardWords, BINARY is also in RMWords, and TYPE is also in ACUGTWords. Combining
	  * this list with the baseline therefore yields REPORTING twice unless the result is
	  * deduplicated.
	  */
	 static ArrayList<String> Cobol85Words =  new ArrayList<String>( Arrays
	             .asList(new String[] { "CD", "CF", "CH", "CLOCK-UNITS",
	                                 "COBOL", "CODE", "COMMUNICATION", "DE", "DEBUG-CONTENTS",
	                                 "DEBUG-ITEM", "DEBUG-LINE", "DEBUG-NAME",
	                                 "DEBUG-SUB-1", "DEBUG-SUB-2", "DEBUG-SUB-3", "DETAIL", "DISABLE",
	                                 "EGI", "EMI", "ESI", "EVERY", "FINAL",
	                                 "GENERATE", "GROUP", "HEADING", "INDICATE", "LIMIT",
	                                 "LIMITS", "LINE-COUNTER", "PAGE-COUNTER", "PF", "PH",
	                                 "PRINTING", "PROCEDURES", "PURGE", "QUEUE",
	                                 "RD", "REFERENCES", "REPORT", "REPORTING", "REPORTS",
	                                 "RERUN", "RESET", "RF", "RH", "SEGMENT",
	                                 "SOURCE", "SUB-QUEUE-1", "SUB-QUEUE-2", "SUB-QUEUE-3", "SUM",
	                                 "TERMINAL", "TERMINATE", "ALPHABET", "ALPHABETIC-LOWER", "ALPHABETIC-UPPER",  "ALPHANUMERIC", "ALPHANUMERIC-EDITED",
	                                 "ANY", "CLASS", "CONTENT", "CONTINUE", "CONVERTING", "DAY-OF-WEEK",
	                                 "DESTINATION", "END-ADD", "END-CALL", "END-COMPUTE", "END-DELETE",
	                                 "END-DIVIDE", "END-EVALUATE", "END-IF", "END-MULTIPLY",
	                                 "END-PERFORM", "END-READ", "END-RECEIVE", "END-RETURN", "END-REWRITE",
	                                 "END-SEARCH", "END-START", "END-STRING", "END-SUBTRACT", "END-UNSTRING",
	                                 "END-WRITE", "EVALUATE", "EXTERNAL", "FALSE", "GLOBAL",
	                                 "INITIALIZE", "NUMERIC-EDITED", "OPTIONAL", "ORDER",
	                                 "OTHER", "PACKED-DECIMAL", "PADDING", "REFERENCE",
	                                 "REPLACE", "STANDARD-2", "SYMBOLIC", "TEST",
	                                 "THEN", "TRUE", "YYYYDDD", "YYYYMMDD", "BINARY",
	                                 "TYPE"

	                               }));

	/**
	 * Extra words for the VAX dialect. Its first sixteen entries, APPLY through END-ACCEPT, are
	 * exactly ACUGTWords' run starting at APPLY, and BELL and SCREEN are also in ACUGTWords.
	 * COMP-1, COMP-3, COMPUTATIONAL-1, COMPUTATIONAL-3, ECHO, ERASE, UPDATE and UNLOCK are also in
	 * RMWords. PROTECTED, SCREEN and UNLOCK are also in DGWords. Little here is unique: of the
	 * entries listed, only PROTECTED appears in no other list besides DGWords.
	 */
	static ArrayList<String> VaxWords = new ArrayList<String>( Arrays
	             .asList(new String[] { "APPLY", "AUTOTERMINATE", "BLINKING", "BOLD", "CONVERSION", "DEFAULT",
	                                 "DESCRIPTOR", "FILE-ID", "LOCK-HOLDING", "OTHERS", "PRINT-CONTROL",
	                                 "READERS", "UNDERLINED", "UPDATERS", "WRITERS",
	                                 "END-ACCEPT", "BELL", "COMP-1", "COMP-3",
	                                 "COMPUTATIONAL-1", "COMPUTATIONAL-3", "ECHO",
	                                 "ERASE", "UPDATE", "PROTECTED", "SCREEN", "UNLOCK"}));

	/**
	 * Extra words for the RM dialect, including storage forms COMP-4 and COMP-6 with their long
	 * COMPUTATIONAL-4 and COMPUTATIONAL-6 spellings; both spellings are listed separately, since
	 * matching is by exact string. SEEK is shared with HPWords, UNLOCK with VaxWords and DGWords,
	 * and BLINK with ACUGTWords and DGWords. Removing one of these from this list leaves it in the
	 * others.
	 */
	static ArrayList<String> RMWords = new ArrayList<String>( Arrays
	             .asList(new String[] { "COMP-4", "COMP-6", "COMPUTATIONAL-4", "COMPUTATIONAL-6", "CONVERT", "CURSOR",
	                                 "EXTENDED-SEARCH", "FILE-LIMIT", "FILE-LIMITS",
	                                 "GOBACK", "LOW", "REVERSE", "TAB", "END-ACCEPT",
	                                 "BEEP", "EOL", "EOS", "PROMPT", "BINARY", "COMP-1", "COMP-3",
	                                 "COMPUTATIONAL-1", "COMPUTATIONAL-3", "ECHO",
	                                 "ERASE", "UPDATE", "BLINK", "SEEK", "UNLOCK"}));

	/**
	 * Short list of extra words for the HP dialect. Its first four entries repeat the last part of
	 * IBMWords. EXCLUSIVE is also in DGWords, and SEEK is also in RMWords.
	 */
	static ArrayList<String> HPWords = new ArrayList<String>( Arrays
	             .asList(new String[] { "ACTUAL", "CURRENT-DATE", "EXAMINE", "TIME-OF-DAY",
	                                 "FREE",  "NOLIST", "UN-EXCLUSIVE", "EXCLUSIVE", "SEEK"}));

	/**
	 * Extra words for the DG dialect, almost all found in other lists. BACKWARD through SECURE,
	 * BLINK, PREVIOUS and SCREEN are in ACUGTWords, EXCLUSIVE is in HPWords, and PROTECTED and
	 * UNLOCK are in VaxWords. A union of all dialect lists therefore needs deduplication to list
	 * each word once.
	 */
	static ArrayList<String> DGWords = new ArrayList<String>( Arrays
	             .asList(new String[] { "BACKWARD", "RECORDING", "AUTO", "COL", "ESCAPE", "FULL", "REQUIRED", "SECURE",
                                 "BLINK", "EXCLUSIVE", "PREVIOUS", "PROTECTED", "SCREEN", "UNLOCK"}));
}
