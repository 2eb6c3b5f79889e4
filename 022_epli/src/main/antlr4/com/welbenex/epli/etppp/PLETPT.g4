/*
 * PL/I transaction command preprocessor, lexer. White space and comments are tokens of their own,
 * so that the text outside EXEC CICS statements passes through unchanged. EXEC is a token only
 * where CICS follows it; elsewhere it is plain text.
 */
lexer grammar PLETPT;

options { caseInsensitive = true; }

@members {
	/** Whether the input, after blanks, continues with the word (as a whole word). */
	private boolean follows(String w) {
		int i = 1;
		while (Character.isWhitespace(_input.LA(i)))
			i++;
		int j = 0;
		while (j < w.length() && Character.toUpperCase(_input.LA(i + j)) == w.charAt(j))
			j++;
		int next = _input.LA(i + j);
		return j == w.length() && !Character.isLetterOrDigit(next) && next != '_';
	}
}

EXEC			: 'EXEC' { follows("CICS") }? ;
CICS			: 'CICS' ;
END_EXEC		: 'END-EXEC' ;

PLICOMMENT		: '/*' .*? '*/' ;
SQUOTEDSTRING	: '\'' (~'\'' | '\'\'')* '\'' ;
DQUOTEDSTRING	: '"' (~'"' | '""')* '"' ;
ID				: [A-Z_@#$] [A-Z0-9_@#$]* ;
NUMBER			: [0-9]+ ('.' [0-9]*)? ;
LPAREN			: '(' ;
RPAREN			: ')' ;
COMMA			: ',' ;
SEMI			: ';' ;
DOT				: '.' ;
MINUSGT			: '->' ;
WS				: [ \t\r\n\f]+ ;
OTHER			: . ;
