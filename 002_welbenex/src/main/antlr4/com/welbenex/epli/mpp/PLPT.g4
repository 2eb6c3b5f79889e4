/*
 * PL/I macro preprocessor, lexer. Outside a preprocessor statement the source is kept token by
 * token, white space and comments included, so that the text passed through keeps its lines. A '%'
 * (or *PROCESS in column 1) starts a preprocessor statement, which runs to its ';'; the body of a
 * %PROCEDURE runs to its END.
 */
lexer grammar PLPT;

options { caseInsensitive = true; }

@members {
	// inside a preprocessor procedure: its statements need no '%', and it ends at the END that
	// closes it
	private boolean inProc = false;
	private int procNesting = 0;
}

STARPROCESS		: {getCharPositionInLine() == 0}? '*PROCESS' ~[\r\n]* ;
PERCENT			: '%' -> skip, pushMode(PP) ;
COMMENT			: '/*' .*? '*/' ;
SQUOTEDSTRING	: '\'' (~'\'' | '\'\'')* '\'' ([BXG] [X1-4UN]? | 'N' | 'U')? ;
DQUOTEDSTRING	: '"' (~'"' | '""')* '"' ([BXG] [X1-4UN]? | 'N' | 'U')? ;
ID				: [A-Z_@#$] [A-Z0-9_@#$]* ;
INT				: [0-9]+ ;
LPAREN			: '(' ;
RPAREN			: ')' ;
COMMA			: ',' ;
TEXTSEMI		: ';' ;
TEXTCOLON		: ':' ;
DOT				: '.' ;
EXPO			: '**' ;
STAR			: '*' ;
SLASH			: '/' ;
PLUS			: '+' ;
MINUS			: '-' ;
CAT				: '||' | '!!' ;
OR				: '|' | '!' ;
AND				: '&' ;
LE				: '<=' | '¬>' | '^>' ;
GE				: '>=' | '¬<' | '^<' ;
NE				: '¬=' | '^=' | '<>' ;
NOT				: '¬' | '^' ;
EQ				: '=' ;
LT				: '<' ;
GT				: '>' ;
WS				: [ \t\r\n\f]+ ;
OTHER			: . ;

mode PP;

PP_WS			: [ \t\r\n\f]+ -> channel(HIDDEN) ;
PP_COMMENT		: '/*' .*? '*/' -> channel(HIDDEN) ;
PP_PERCENT		: '%' -> skip ;
SEMI			: ';' { if (!inProc) popMode(); } ;

ACTIVATE		: 'ACTIVATE' | 'ACT' ;
BUILTIN			: 'BUILTIN' ;
BY				: 'BY' ;
CHARACTER		: 'CHARACTER' | 'CHAR' ;
DEACTIVATE		: 'DEACTIVATE' | 'DEACT' ;
DECLARE			: 'DECLARE' | 'DCL' ;
DO				: 'DO' { if (inProc) procNesting++; } ;
ELSE			: 'ELSE' ;
END				: 'END' { if (inProc) { if (procNesting == 0) inProc = false; else procNesting--; } } ;
ENTRY			: 'ENTRY' ;
FIXED			: 'FIXED' ;
FOREVER			: 'FOREVER' | 'LOOP' ;
GOTO			: 'GOTO' | 'GO' [ \t]+ 'TO' ;
IF				: 'IF' ;
INCLUDE			: 'INCLUDE' | 'XINCLUDE' ;
LINE			: 'LINE' ;
NOPRINT			: 'NOPRINT' ;
NORESCAN		: 'NORESCAN' ;
OTHERWISE		: 'OTHERWISE' | 'OTHER' ;
PAGE			: 'PAGE' ;
POP				: 'POP' ;
PRINT			: 'PRINT' ;
PROCEDURE		: ('PROCEDURE' | 'PROC') { inProc = true; procNesting = 0; } ;
PROCESS			: 'PROCESS' ;
PUSH			: 'PUSH' ;
REPEAT			: 'REPEAT' ;
RESCAN			: 'RESCAN' ;
RETURN			: 'RETURN' ;
RETURNS			: 'RETURNS' ;
SELECT			: 'SELECT' { if (inProc) procNesting++; } ;
SKIPKW			: 'SKIP' ;
THEN			: 'THEN' ;
TO				: 'TO' ;
UNTIL			: 'UNTIL' ;
WHEN			: 'WHEN' ;
WHILE			: 'WHILE' ;

PP_SQUOTEDSTRING: '\'' (~'\'' | '\'\'')* '\'' -> type(SQUOTEDSTRING) ;
PP_DQUOTEDSTRING: '"' (~'"' | '""')* '"' -> type(DQUOTEDSTRING) ;
PP_ID			: [A-Z_@#$] [A-Z0-9_@#$]* -> type(ID) ;
PP_INT			: [0-9]+ -> type(INT) ;
PP_LPAREN		: '(' -> type(LPAREN) ;
PP_RPAREN		: ')' -> type(RPAREN) ;
PP_COMMA		: ',' -> type(COMMA) ;
COLON			: ':' ;
PP_DOT			: '.' -> type(DOT) ;
PP_EXPO			: '**' -> type(EXPO) ;
PP_STAR			: '*' -> type(STAR) ;
PP_SLASH		: '/' -> type(SLASH) ;
PP_PLUS			: '+' -> type(PLUS) ;
PP_MINUS		: '-' -> type(MINUS) ;
PP_CAT			: ('||' | '!!') -> type(CAT) ;
PP_OR			: ('|' | '!') -> type(OR) ;
PP_AND			: '&' -> type(AND) ;
PP_LE			: ('<=' | '¬>' | '^>') -> type(LE) ;
PP_GE			: ('>=' | '¬<' | '^<') -> type(GE) ;
PP_NE			: ('¬=' | '^=' | '<>') -> type(NE) ;
PP_NOT			: ('¬' | '^') -> type(NOT) ;
PP_EQ			: '=' -> type(EQ) ;
PP_LT			: '<' -> type(LT) ;
PP_GT			: '>' -> type(GT) ;
PP_OTHER		: . -> type(OTHER) ;
