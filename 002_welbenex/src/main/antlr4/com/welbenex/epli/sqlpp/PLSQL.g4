/*
 * PL/I SQL preprocessor, parser. EPLSQLActions writes the text outside the EXEC SQL statements
 * unchanged, registers the variables of the PL/I DECLARE statements as host variables (VarSymbol),
 * and turns each EXEC SQL statement into an EXEC JAVA block calling the runtime's SqlContext.
 * A DECLARE that is not a plain variable declaration passes through as text.
 */
parser grammar PLSQL;

options { tokenVocab = PLSQLT; }

compilationUnit			: preprocessorUnit* EOF ;

preprocessorUnit		: execStatement
						| declareVarStatement
						| PERCENT lineDirective
						| nonPreprocessorInput
						;

nonPreprocessorInput	: passThrough ;

// one token each, so that the source map (SMAP) maps each token of the output to its source token
passThrough				: ~(EXEC | PERCENT | DECLARE)
						| DECLARE
						;

lineDirective			: LINE ws? LPAREN ws? NUMBER ws? (COMMA ws? stringConstant ws?)? RPAREN ws? SEMI ;

// ---- PL/I declarations (host variables)

declareVarStatement		: DECLARE ws declareGroup ws? SEMI ;

declareGroup			: declareItem (ws? COMMA ws? declareItem)* ;

declareItem				: (level ws)? declareNames (ws? alloc)? (ws attributeList)? ;

level					: NUMBER ;

declareNames			: name
						| LPAREN ws? name (ws? COMMA ws? name)* ws? RPAREN
						;

name					: ID ;

alloc					: LPAREN (~(LPAREN | RPAREN | SEMI) | alloc)* RPAREN ;

attributeList			: attribute (ws? attribute)* ;

attribute				: ID (ws? alloc)?
						| stringConstant
						| NUMBER
						;

// ---- EXEC SQL

execStatement			: EXEC ws SQL ws sqlStatement ws? SEMI ;

sqlStatement			: includeStatement
						| selectStatement
						| insertStatement
						| updateStatement
						| deleteStatement
						| commentStatement
						| commitStatement
						| connectStatement
						| setConnectStatement
						| createTableStatement
						| dropTableStatement
						| rollbackStatement
						| declareTableStatement
						| declareStatement
						| openStatement
						| closeStatement
						| fetchStatement
						| wheneverStatement
						| allocateStatement
						| associateStatement
						| describeStatement
						| callStatement
						;

includeStatement		: INCLUDE ws member ;

member					: identifier | var | stringConstant ;

selectStatement			: SELECT ws (DISTINCT ws)? columns ws (intoClause ws)? FROM ws tables (ws joinClause)* (ws whereClause)?
						  (ws unionClause ws selectStatement)? ;

columns					: (allCol | caseExpr | catcol | arithExpr | column) (ws? COMMA ws? (allCol | caseExpr | catcol | arithExpr | column))* ;

allCol					: STAR | identifier DOT STAR ;

caseExpr				: CASE (~END)* END (ws (AS ws)? ID)? ;

catcol					: (column | var) (ws? catOp ws? (column | var))+ ;

arithExpr				: (column | var) (ws? (PLUS | MINUS | STAR | SLASH) ws? (column | var))+ ;

catOp					: CAT ;

column					: function ws? LPAREN ws? (column | STAR)? (ws? COMMA ws? stringConstant)? ws? RPAREN (ws (AS ws)? ID)?
						| identifier (ws (AS ws)? ID (ws? LPAREN ws? NUMBER (ws? COMMA ws? NUMBER)? ws? RPAREN)?)?
						| stringConstant
						| MINUS? NUMBER
						;

function				: ID ;

identifier				: ID (DOT ID)* ;

intoClause				: INTO ws? (vars | table) ;

vars					: var (ws? nvar)? (ws? COMMA ws? var (ws? nvar)?)* ;

var						: COLON ws? varid
						| function ws? LPAREN ws? COLON ws? varid ws? RPAREN
						| specialReg
						;

nvar					: (INDICATOR ws)? COLON ws? varid ;

varid					: identifier (ws? LPAREN ws? (NUMBER | identifier) (ws? COMMA ws? (NUMBER | identifier))* ws? RPAREN)? (DOT identifier)* ;

specialReg				: CURRENT ws ID | USER ;

tables					: table (ws? COMMA ws? table)* ;

table					: identifier (ws (AS ws)? ID)? ;

joinClause				: ((INNER | LEFT | RIGHT | FULL) ws (OUTER ws)?)? JOIN ws table ws ON ws preds ;

whereClause				: WHERE ws preds ;

preds					: expr (ws conjunction ws expr)* ;

conjunction				: AND | OR ;

expr					: (exprId | compareOp | lparen | rparen | comma | between) (ws? (exprId | compareOp | lparen | rparen | comma | between | conjunction))* ;

exprId					: var | column | selectStatement ;

compareOp				: EQ | NE | LT | GT | LE | GE | (NOT ws)? LIKE | (NOT ws)? IN | IS ws (NOT ws)? NULL ;

between					: BETWEEN ;
lparen					: LPAREN ;
rparen					: RPAREN ;
comma					: COMMA ;

unionClause				: UNION (ws ALL)? ;

insertStatement			: INSERT ws intoClause ws? (LPAREN ws? columns ws? RPAREN ws?)? VALUES ws? LPAREN ws? valueList ws? RPAREN ;

// host variables, constants and NULL
valueList				: (var (ws? nvar)? | column | NULL) (ws? COMMA ws? (var (ws? nvar)? | column | NULL))* ;

updateStatement			: UPDATE ws table ws setClause (ws whereClause)? ;

setClause				: SET ws setPreds ;

setPreds				: setPredExpr (ws? COMMA ws? setPredExpr)* ;

setPredExpr				: column ws? EQ ws? setVal ;

setVal					: var (ws? (catOp | PLUS | MINUS | STAR | SLASH) ws? setVal)?
						| stringConstant
						| LPAREN ws? selectStatement ws? RPAREN
						| column ws? (catOp | PLUS | MINUS | STAR | SLASH) ws? setVal
						| column
						| NULL
						;

deleteStatement			: DELETE ws FROM ws table (ws whereClause)? ;

commentStatement		: COMMENT ws ON (~SEMI)* ;

commitStatement			: COMMIT (ws WORK)? ;

rollbackStatement		: ROLLBACK (ws WORK)? ;

connectStatement		: CONNECT ws TO ws url ws USER ws user ws USING ws password ws DRIVER ws driver ;

url						: var | stringConstant ;
user					: var | stringConstant ;
password				: var | stringConstant ;
driver					: var | stringConstant ;

setConnectStatement		: SET ws CONNECTION ws member ;

createTableStatement	: CREATE ws TABLE ws table ws? LPAREN ws? columns ws? RPAREN ;

dropTableStatement		: DROP ws TABLE ws table ;

declareTableStatement	: DECLARE ws table ws TABLE ws? alloc ;

declareStatement		: DECLARE ws cursname ws CURSOR ws (withHoldClause ws)? FOR ws selectStatement ;

cursname				: ID ;

withHoldClause			: WITH ws HOLD | WITHOUT ws HOLD ;

openStatement			: OPEN ws cursname ;

closeStatement			: CLOSE ws cursname ;

fetchStatement			: FETCH ws (NEXT ws)? (FROM ws)? cursname ws intoClause ;

wheneverStatement		: WHENEVER ws (SQLERROR | SQLWARNING | NOT ws FOUND) ws (CONTINUE | STOP | GOTO ws ID) ;

allocateStatement		: ALLOCATE ws cursname ws CURSOR ws FOR ws RESULT ws SET ws var ;

associateStatement		: ASSOCIATE ws (RESULT ws SET ws)? LOCATORS ws? LPAREN ws? vars ws? RPAREN ws WITH ws PROCEDURE ws procname ;

describeStatement		: DESCRIBE (~SEMI)* ;

callStatement			: CALL ws procname ws? procparms ;

procname				: identifier ;

procparms				: LPAREN ws? vars ws? RPAREN ;

stringConstant			: SQUOTEDSTRING | DQUOTEDSTRING ;

ws						: (WS | PLICOMMENT)+ ;
