/*
 * PL/I transaction command preprocessor, parser. EPLETPActions writes the text outside the EXEC
 * CICS statements unchanged and turns each statement into an EXEC JAVA block that calls the
 * transaction service of its command (EPLETPActionsB).
 */
parser grammar PLETP;

options { tokenVocab = PLETPT; }

compilationUnit			: preprocessorUnit EOF ;

preprocessorUnit		: (execStatement | nonPreprocessorInput)* ;

nonPreprocessorInput	: passThrough ;

passThrough				: (~(EXEC | LABEL))+ ;

execStatement			: (LABEL ws?)* EXEC ws CICS (ws etpOption)+ ws? (END_EXEC ws?)? SEMI ;

etpOption				: ID ws? LPAREN ws? etpArgument ws? RPAREN
						| ID
						;

etpArgument				: (etpArgumentItem | LPAREN etpArgument RPAREN)+ ;

etpArgumentItem			: ID | NUMBER | SQUOTEDSTRING | DQUOTEDSTRING | COMMA | DOT | MINUSGT | OTHER | WS | PLICOMMENT | CICS ;

ws						: (WS | PLICOMMENT)+ ;
