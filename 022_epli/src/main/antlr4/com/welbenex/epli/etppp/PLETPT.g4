/*
 * PL/I transaction command preprocessor, lexer. White space and comments are tokens of their own,
 * so that the text outside EXEC CICS statements passes through unchanged. EXEC is a token only
 * where CICS follows it, a label only where EXEC CICS does; elsewhere they are plain text.
 */
lexer grammar PLETPT;

options { caseInsensitive = true; }

@members {
	/** Whether the input, after blanks, continues with the words (each a whole word). */
	private boolean follows(String... words) {
		int i = 1;
		for (String w : words) {
			while (Character.isWhitespace(_input.LA(i)))
				i++;
			int j = 0;
			while (j < w.length() && Character.toUpperCase(_input.LA(i + j)) == w.charAt(j))
				j++;
			int next = _input.LA(i + j);
			if (j < w.length() || Character.isLetterOrDigit(next) || next == '_')
				return false;
			i += j;
		}
		return true;
	}
}

EXEC			: 'EXEC' { follows("CICS") }? ;
/** A label prefix of an EXEC CICS statement (NOQ: EXEC CICS ...), kept on the generated statement. */
LABEL			: ID [ \t\r\n\f]* ':' { follows("EXEC", "CICS") }? ;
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
