/*
 * PL/I DL/I preprocessor, parser (the rules of DLIPPVisitor, in its order). DLIPPActions writes
 * the text outside EXEC DLI statements and the directives unchanged and drops the EXEC DLI
 * statements.
 */
parser grammar DLIPP;

options { tokenVocab = DLIPPT; }

compilationUnit			: preprocessorUnit EOF ;

preprocessorUnit		: (preprocessorStatement | nonPreprocessorInput)* ;

nonPreprocessorInput	: passThrough ;

passThrough				: (~(EXEC | PERCENT))+ ;

preprocessorStatement	: execStatement
						| preprocessorDirectives
						;

execStatement			: EXEC optws DLI optws dliStatement optws SEMI ;

dliStatement			: scheduleStatement
						| getUniqueStatement
						;

scheduleStatement		: SCHEDULE optws PSB optws LPAREN optws identifier optws RPAREN ;

getUniqueStatement		: (GU | GET optws UNIQUE) (optws getClause)* ;

getClause				: keyword optws LPAREN optws (identifier | constant) optws RPAREN
						| keyword
						;

preprocessorDirectives	: lineDirective
						| pageDirective
						| printDirective
						| noPrintDirective
						| commentDirective
						| noCommentDirective
						| pushDirective
						| popDirective
						| processDirective
						| skipDirective
						;

lineDirective			: PERCENT optws LINE optws LPAREN optws INT optws (COMMA optws stringConstant optws)? RPAREN optws SEMI ;
pageDirective			: PERCENT optws PAGE optws SEMI ;
printDirective			: PERCENT optws PRINT optws SEMI ;
noPrintDirective		: PERCENT optws NOPRINT optws SEMI ;
commentDirective		: PERCENT optws COMMENT optws SEMI ;
noCommentDirective		: PERCENT optws NOCOMMENT optws SEMI ;
pushDirective			: PERCENT optws PUSH optws SEMI ;
popDirective			: PERCENT optws POP optws SEMI ;
processDirective		: PERCENT optws PROCESS optws processOptionList optws SEMI ;
processOptionList		: processOption (optws COMMA? optws processOption)* ;
processOption			: identifier (optws LPAREN optws (constant | identifier) (optws COMMA optws (constant | identifier))* optws RPAREN)? ;
skipDirective			: PERCENT optws SKIPKW optws (LPAREN optws INT optws RPAREN optws)? SEMI ;

constant				: stringConstant | hexConstant | INT ;

keyword					: DLI | SCHEDULE | TERMINATE | GU | GET | UNIQUE | PSB | USING | PCB | SEGMENT | INTO | WHERE
						| FIELDLENGTH | SEGLENGTH | KEYFEEDBACK | LINE | PAGE | PRINT | NOPRINT | COMMENT | NOCOMMENT | PUSH
						| POP | PROCESS | SKIPKW
						;

identifier				: compoundID (DOT compoundID)* ;

compoundID				: simpleID (MINUS (simpleID | INT))* ;

simpleID				: ID | keyword ;

stringConstant			: SQUOTEDSTRING | DQUOTEDSTRING ;

hexConstant				: HEXCONSTANT ;

optws					: (WS | PLICOMMENT)* ;
