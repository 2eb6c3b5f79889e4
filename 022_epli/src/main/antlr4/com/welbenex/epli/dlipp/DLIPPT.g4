/*
 * PL/I DL/I preprocessor, lexer. White space and comments are tokens of their own, so that the
 * text outside EXEC DLI statements passes through unchanged. EXEC is a token only where DLI
 * follows it, and '%' only where a directive follows it; elsewhere they are plain text.
 */
lexer grammar DLIPPT;

options { caseInsensitive = true; }

@members {
	/** Whether the input, after blanks, continues with one of the words (as a whole word). */
	private boolean follows(String... words) {
		int i = 1;
		while (Character.isWhitespace(_input.LA(i)))
			i++;
		for (String w : words) {
			int j = 0;
			while (j < w.length() && Character.toUpperCase(_input.LA(i + j)) == w.charAt(j))
				j++;
			int next = _input.LA(i + j);
			if (j == w.length() && !Character.isLetterOrDigit(next) && next != '_')
				return true;
		}
		return false;
	}
}

EXEC			: 'EXEC' { follows("DLI") }? ;
PERCENT			: '%' { follows("LINE", "PAGE", "PRINT", "NOPRINT", "COMMENT", "NOCOMMENT", "PUSH", "POP", "PROCESS", "SKIP") }? ;

DLI				: 'DLI' ;
SCHEDULE		: 'SCHEDULE' | 'SCHD' ;
TERMINATE		: 'TERMINATE' | 'TERM' ;
GU				: 'GU' ;
GET				: 'GET' ;
UNIQUE			: 'UNIQUE' ;
PSB				: 'PSB' ;
USING			: 'USING' ;
PCB				: 'PCB' ;
SEGMENT			: 'SEGMENT' ;
INTO			: 'INTO' ;
WHERE			: 'WHERE' ;
FIELDLENGTH		: 'FIELDLENGTH' ;
SEGLENGTH		: 'SEGLENGTH' ;
KEYFEEDBACK		: 'KEYFEEDBACK' ;
LINE			: 'LINE' ;
PAGE			: 'PAGE' ;
PRINT			: 'PRINT' ;
NOPRINT			: 'NOPRINT' ;
COMMENT			: 'COMMENT' ;
NOCOMMENT		: 'NOCOMMENT' ;
PUSH			: 'PUSH' ;
POP				: 'POP' ;
PROCESS			: 'PROCESS' ;
SKIPKW			: 'SKIP' ;

PLICOMMENT		: '/*' .*? '*/' ;
SQUOTEDSTRING	: '\'' (~'\'' | '\'\'')* '\'' ;
DQUOTEDSTRING	: '"' (~'"' | '""')* '"' ;
HEXCONSTANT		: SQUOTEDSTRING 'X' | DQUOTEDSTRING 'X' ;
ID				: [A-Z_@#$] [A-Z0-9_@#$]* ;
INT				: [0-9]+ ;
LPAREN			: '(' ;
RPAREN			: ')' ;
COMMA			: ',' ;
SEMI			: ';' ;
DOT				: '.' ;
MINUS			: '-' ;
WS				: [ \t\r\n\f]+ ;
OTHER			: . ;
