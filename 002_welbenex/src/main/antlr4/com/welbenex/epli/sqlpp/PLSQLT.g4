/*
 * PL/I SQL preprocessor, lexer. White space and comments are tokens of their own, so that the text
 * outside EXEC SQL statements passes through unchanged and the statement parts keep their text.
 * EXEC is a token only where SQL follows it, and '%' only where LINE follows it; elsewhere they
 * are plain text.
 */
lexer grammar PLSQLT;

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

EXEC			: 'EXEC' { follows("SQL") }? ;
PERCENT			: '%' { follows("LINE") }? ;
SQL				: 'SQL' ;
LINE			: 'LINE' ;

ALL				: 'ALL' ;
ALLOCATE		: 'ALLOCATE' ;
AND				: 'AND' ;
AS				: 'AS' ;
ASSOCIATE		: 'ASSOCIATE' ;
BETWEEN			: 'BETWEEN' ;
CALL			: 'CALL' ;
CASE			: 'CASE' ;
CLOSE			: 'CLOSE' ;
COMMENT			: 'COMMENT' ;
COMMIT			: 'COMMIT' ;
CONNECT			: 'CONNECT' ;
CONNECTION		: 'CONNECTION' ;
CONTINUE		: 'CONTINUE' ;
CREATE			: 'CREATE' ;
CURRENT			: 'CURRENT' ;
CURSOR			: 'CURSOR' ;
DECLARE			: 'DECLARE' | 'DCL' ;
DELETE			: 'DELETE' ;
DESCRIBE		: 'DESCRIBE' ;
DISTINCT		: 'DISTINCT' ;
DRIVER			: 'DRIVER' ;
DROP			: 'DROP' ;
END				: 'END' ;
FETCH			: 'FETCH' ;
FOR				: 'FOR' ;
FOUND			: 'FOUND' ;
FROM			: 'FROM' ;
FULL			: 'FULL' ;
GOTO			: 'GOTO' | 'GO' [ \t]+ 'TO' ;
HOLD			: 'HOLD' ;
IN				: 'IN' ;
INCLUDE			: 'INCLUDE' ;
INDICATOR		: 'INDICATOR' ;
INNER			: 'INNER' ;
INSERT			: 'INSERT' ;
INTO			: 'INTO' ;
IS				: 'IS' ;
JOIN			: 'JOIN' ;
LEFT			: 'LEFT' ;
LIKE			: 'LIKE' ;
LOCATORS		: 'LOCATORS' | 'LOCATOR' ;
NEXT			: 'NEXT' ;
NOT				: 'NOT' ;
NULL			: 'NULL' ;
ON				: 'ON' ;
OPEN			: 'OPEN' ;
OR				: 'OR' ;
OUTER			: 'OUTER' ;
PROCEDURE		: 'PROCEDURE' ;
RESULT			: 'RESULT' ;
RIGHT			: 'RIGHT' ;
ROLLBACK		: 'ROLLBACK' ;
SELECT			: 'SELECT' ;
SET				: 'SET' ;
SQLERROR		: 'SQLERROR' ;
SQLWARNING		: 'SQLWARNING' ;
STOP			: 'STOP' ;
TABLE			: 'TABLE' ;
TO				: 'TO' ;
UNION			: 'UNION' ;
UPDATE			: 'UPDATE' ;
USER			: 'USER' ;
USING			: 'USING' ;
VALUES			: 'VALUES' ;
WHENEVER		: 'WHENEVER' ;
WHERE			: 'WHERE' ;
WITH			: 'WITH' ;
WITHOUT			: 'WITHOUT' ;
WORK			: 'WORK' ;

PLICOMMENT		: '/*' .*? '*/' ;
SQUOTEDSTRING	: '\'' (~'\'' | '\'\'')* '\'' ;
DQUOTEDSTRING	: '"' (~'"' | '""')* '"' ;
ID				: [A-Z_@#$] [A-Z0-9_@#$]* ;
NUMBER			: [0-9]+ ('.' [0-9]*)? ;
LPAREN			: '(' ;
RPAREN			: ')' ;
COMMA			: ',' ;
SEMI			: ';' ;
COLON			: ':' ;
DOT				: '.' ;
CAT				: '||' ;
LE				: '<=' ;
GE				: '>=' ;
NE				: '<>' | '!=' | '¬=' | '^=' ;
EQ				: '=' ;
LT				: '<' ;
GT				: '>' ;
PLUS			: '+' ;
MINUS			: '-' ;
STAR			: '*' ;
SLASH			: '/' ;
WS				: [ \t\r\n\f]+ ;
OTHER			: . ;
