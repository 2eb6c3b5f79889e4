/*
 * PL/I parser for com.welbenex.compiler.CompilerPLI (lexer: PLIT.g4).
 * The rules, their order, labels and accessors are those PLIIVisitor, PLIDeclarationVisitor,
 * PLICodeVisitor, ExpressionParser and LabelParser use. The start rule is compilationUnit.
 */
parser grammar PLII;

options { tokenVocab = PLIT; }

// ENDFILE has no token of its own in PLIT yet; until it has, ON ENDFILE(f) parses as a plain condition
tokens { ENDFILE }

@parser::members {
	// names that may stand on the left of an assignment as pseudovariables
	private static final java.util.Set<String> PSEUDOVARIABLES = new java.util.HashSet<String>(java.util.Arrays.asList(
		"SUBSTR", "STRING", "UNSPEC", "REAL", "IMAG", "ONCHAR", "ONSOURCE", "ONGSOURCE", "ENTRYADDR", "TYPE"));

	private static boolean isPseudoVariable(String name) {
		return PSEUDOVARIABLES.contains(name.toUpperCase());
	}
}

compilationUnit
    : noise? (procedure noise?)+ EOF
    ;

packageStatement
    : labelPrefixes PACKAGE packageAttributes* semi
    ;

packageAttributes
    : EXPORTS LPAREN (STAR | identifier (COMMA identifier)*) RPAREN
    | RESERVES LPAREN (STAR | identifier (COMMA identifier)*) RPAREN
    | OPTIONS LPAREN packageOptions RPAREN
    ;

procedure
    : procedureBlock
    ;

conditionPrefix
    : LPAREN identifier (COMMA identifier)* RPAREN COLON
    ;

initialItem
    : LPAREN (NUMBER | STAR) RPAREN LPAREN initialItem (COMMA initialItem)* RPAREN
    | LPAREN (NUMBER | STAR) RPAREN constant
    | STAR
    | constant
    | reference
    | expression
    ;

constant
    : stringConstant
    | bitConstant
    | hexConstant
    | hexBitConstant
    | binaryConstant
    | graphicConstant
    | complexConstant
    | floatConstant
    | decimalConstant
    | integerConstant
    ;

expression
    : expression7
    ;

expression7
    : expression7 OR expression6
    | expression7 NOT expression6
    | expression6
    ;

expression6
    : expression6 AND expression5
    | expression5
    ;

expression5
    : expression5 (EQUAL | NE | LT | GT | LE | GE) expression4
    | expression4
    ;

expression4
    : expression4 CAT expression3
    | expression3
    ;

expression3
    : expression3 (PLUS | MINUS) expression2
    | expression2
    ;

expression2
    : expression2 (STAR | SLASH) expression1
    | expression1
    ;

expression1
    : expression0 EXPO expression1
    | (PLUS | MINUS | NOT) expression1
    | expression0
    ;

expression0
    : constant
    | reference
    | LPAREN expression7 RPAREN
    ;

lhsReference
    : pseudoVariable
    | reference
    ;

simpleReference
    : identifier
    ;

reference
    : reference (MINUSGT | EQUALGT) identifier
    | reference LPAREN (arrayExpression (COMMA arrayExpression)*)? RPAREN
    | reference DOT identifier
    | builtinFunction
    | simpleReference
    ;

qualified
    : reference DOT identifier
    ;

arrayExpression
    : STAR
    | expression
    ;

fetchList
    : fetchItem (COMMA fetchItem)*
    ;

fetchItem
    : entryName (SET LPAREN reference RPAREN)? (TITLE LPAREN expression RPAREN)?
    ;

charExpression
    : expression
    ;

dataset
    : quotedString
    | dottedDataset
    ;

dottedDataset
    : identifier (DOT identifier)*
    ;

procedureBlock
    : declareProcedureEntry statementList endStatement
    ;

beginBlock
    : labelPrefixes BEGIN beginOptions? semi statementList endStatement
    ;

doBlock
    : labelPrefixes doStatement statementList endStatement
    ;

doStatement
    : DO LOOP semi
    | DO (reference EQUAL doSpecification (COMMA doSpecification)*)?
        (WHILE LPAREN exp7=expression RPAREN)? (UNTIL LPAREN exp8=expression RPAREN)? semi
    | DO (reference EQUAL doSpecification (COMMA doSpecification)*)?
        UNTIL LPAREN exp8=expression RPAREN WHILE LPAREN exp7=expression RPAREN semi
    ;

doSpecification
    : exp1=expression TO exp2=expression (BY exp3=expression)?
    | exp1=expression BY exp3=expression (TO exp2=expression)?
    | exp1=expression UPTHRU exp4=expression
    | exp1=expression DOWNTHRU exp5=expression
    | exp1=expression REPEAT exp6=expression
    | exp1=expression
    ;

statementList
    : statement*
    ;

noise
    : compilerDirective+
    ;

compilerDirective
    : lineDirective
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

lineDirective
    : PERCENT LINE LPAREN lineNumber (COMMA dataset)? RPAREN semi
    ;

pageDirective
    : PERCENT PAGE semi
    ;

printDirective
    : PERCENT PRINT semi
    ;

noPrintDirective
    : PERCENT NOPRINT semi
    ;

commentDirective
    : PERCENT COMMENTDIR LPAREN quotedString (COMMA NUMBER)? RPAREN semi
    ;

noCommentDirective
    : PERCENT NOCOMMENT semi
    ;

pushDirective
    : PERCENT PUSH semi
    ;

popDirective
    : PERCENT POP semi
    ;

processDirective
    : (STAR | PERCENT) PROCESS aProcessOption* semi?
    ;

aProcessOption
    : processOption (LPAREN (expression (COMMA expression)*)? RPAREN)? COMMA?
    ;

processOption
    : identifier
    ;

skipDirective
    : PERCENT SCIP (LPAREN NUMBER RPAREN)? semi
    ;

statement
    : declarativeStatement
    | executableStatement
    | compilerDirective
    ;

declarativeStatement
    : declareStatement
    | defaultStatement
    | defineStatement
    | formatStatement
    | procedureBlock
    ;

executableStatement
    : beginBlock
    | doBlock
    | ifStatement
    | selectStatement
    | onStatement
    | signalStatement
    | revertStatement
    | putStatement
    | putStringStatement
    | getStatement
    | getStringStatement
    | openStatement
    | closeStatement
    | readStatement
    | writeStatement
    | rewriteStatement
    | locateStatement
    | deleteStatement
    | unlockStatement
    | flushStatement
    | returnStatement
    | callStatement
    | exitStatement
    | stopStatement
    | cancelThreadStatement
    | waitThreadStatement
    | detachThreadStatement
    | leaveStatement
    | gotoStatement
    | assertStatement
    | displayStatement
    | delayStatement
    | freeStatement
    | freeOptionStatement
    | allocateStatement
    | allocateDeclareStatement
    | fetchStatement
    | releaseStatement
    | execStatement
    | assignStatement
    | nullStatement
    ;

signalStatement
    : labelPrefixes SIGNAL condition semi
    ;

revertStatement
    : labelPrefixes REVERT condition semi
    ;

onStatement
    : labelPrefixes ON condition SNAP? (SYSTEM semi | statement)
    ;

formatStatement
    : labelPrefixes FORMAT LPAREN formatList RPAREN semi
    ;

putStatement
    : labelPrefixes PUT putGroup semi
    ;

putStringStatement
    : labelPrefixes PUT STRING LPAREN expression RPAREN dataSpecification semi
    ;

getStatement
    : labelPrefixes GET getGroup semi
    ;

getStringStatement
    : labelPrefixes GET STRING LPAREN expression RPAREN dataSpecification semi
    ;

unlockStatement
    : labelPrefixes UNLOCK FILE LPAREN fileReference RPAREN KEY LPAREN expression RPAREN semi
    ;

deleteStatement
    : labelPrefixes DELETE (FILE LPAREN file=fileReference RPAREN | KEY LPAREN key=expression RPAREN
        | EVENT LPAREN event=reference RPAREN)* semi
    ;

locateStatement
    : labelPrefixes LOCATE reference (FILE LPAREN file=fileReference RPAREN | SET LPAREN set=locatorReference RPAREN
        | KEYFROM LPAREN keyfrom=expression RPAREN)* semi
    ;

rewriteStatement
    : labelPrefixes REWRITE (FILE LPAREN file=fileReference RPAREN | FROM LPAREN from=reference RPAREN
        | KEY LPAREN key=expression RPAREN | EVENT LPAREN event=reference RPAREN)* semi
    ;

writeStatement
    : labelPrefixes WRITE (FILE LPAREN file=fileReference RPAREN | FROM LPAREN from=reference RPAREN
        | KEYFROM LPAREN keyfrom=expression RPAREN | KEYTO LPAREN keyto=reference RPAREN
        | EVENT LPAREN event=reference RPAREN)* semi
    ;

readStatement
    : labelPrefixes READ (FILE LPAREN file=fileReference RPAREN | INTO LPAREN into=reference RPAREN
        | SET LPAREN set=locatorReference RPAREN | IGNORE LPAREN ignore=expression RPAREN
        | KEY LPAREN key=expression RPAREN | KEYTO LPAREN keyto=reference RPAREN
        | EVENT LPAREN event=reference RPAREN | NOLOCK)* semi
    ;

flushStatement
    : labelPrefixes FLUSH FILE LPAREN (fileReference | STAR) RPAREN semi
    ;

closeStatement
    : labelPrefixes CLOSE closeOptionsGroup (COMMA closeOptionsGroup)* semi
    ;

openStatement
    : labelPrefixes OPEN openOptionsGroup (COMMA openOptionsGroup)* semi
    ;

returnStatement
    : labelPrefixes RETURN (LPAREN expression RPAREN)? semi
    ;

callStatement
    : labelPrefixes CALL (instanceName (MINUSGT | EQUALGT))? entryName (LPAREN actualParameterList? RPAREN)? semi
    ;

exitStatement
    : labelPrefixes EXIT semi
    ;

stopStatement
    : labelPrefixes STOP semi
    ;

cancelThreadStatement
    : labelPrefixes CANCEL THREAD LPAREN reference RPAREN semi
    ;

waitThreadStatement
    : labelPrefixes WAIT THREAD LPAREN reference RPAREN semi
    ;

detachThreadStatement
    : labelPrefixes DETACH THREAD LPAREN reference RPAREN semi
    ;

selectStatement
    : labelPrefixes SELECT (LPAREN selexpr=expression RPAREN)? semi
        (WHEN LPAREN expressionList RPAREN statement)*
        (OTHERWISE othstatement=statement)?
        END identifier? semi
    ;

nullStatement
    : labelPrefixes semi
    ;

leaveStatement
    : labelPrefixes (LEAVE | ITERATE) labelConstant? semi
    ;

ifStatement
    : labelPrefixes IF expression THEN thenPart=statement (ELSE elsePart=statement)?
    ;

gotoStatement
    : labelPrefixes (GO TO | GOTO) labelReference semi
    ;

assertStatement
    : labelPrefixes ASSERT (TRUE LPAREN test=expression RPAREN | UNREACHABLE)
        (TEXT LPAREN display=expression RPAREN)? semi
    ;

displayStatement
    : labelPrefixes DISPLAY LPAREN expression RPAREN semi
    ;

delayStatement
    : labelPrefixes DELAY LPAREN expression RPAREN semi
    ;

assignStatement
    : labelPrefixes lhsReference (COMMA lhsReference)*
        (EQUAL | ADDASSIGN | SUBASSIGN | MULASSIGN | DIVASSIGN | EXPASSIGN | ORASSIGN | ANDASSIGN)
        expression (COMMA BY NAME)? semi
    ;

freeOptionStatement
    : labelPrefixes FREE reference IN LPAREN reference RPAREN semi
    ;

freeStatement
    : labelPrefixes FREE reference (COMMA reference)* semi
    ;

allocateStatement
    : labelPrefixes ALLOCATE (controlledAllocate | basedAllocate) (COMMA (controlledAllocate | basedAllocate))* semi
    ;

controlledAllocate
    : level? reference controlledAttribute*
    ;

basedAllocate
    : reference basedAttribute+
    ;

genericAllocate
    : reference
    ;

controlledAttribute
    : (AREA | BIT | CHARACTER | GRAPHIC | WIDECHAR) LPAREN expression RPAREN
    | INITIAL LPAREN expression (COMMA expression)* RPAREN
    ;

basedAttribute
    : IN LPAREN reference RPAREN
    | SET LPAREN reference RPAREN
    ;

allocateDeclareStatement
    : labelPrefixes ALLOCATE genericAllocate (COMMA genericAllocate)* semi
    ;

fetchStatement
    : labelPrefixes FETCH fetchList semi
    ;

releaseStatement
    : labelPrefixes RELEASE (STAR | identifier (COMMA identifier)*) semi
    ;

defineStatement
    : labelPrefixes DEFINE ALIAS alias=identifier aliasAttribute* semi
    | labelPrefixes DEFINE ORDINAL ordinal=identifier LPAREN ordinalValue (COMMA ordinalValue)* RPAREN attribute* semi
    | labelPrefixes DEFINE STRUCTURE declareGroup semi
    ;

declareStatement
    : labelPrefixes DECLARE declareGroup semi
    ;

defaultStatement
    : labelPrefixes DEFAULT defaultSpecification (COMMA defaultSpecification)* semi
    ;

execStatement
    : labelPrefixes (execJava | execOther)
    ;

execJava
    : EXECSTMT1
    | EXECSTMT2
    | EXECSTMT3 SEMI?
    | EXECSTMT4
    ;

execOther
    : EXEC identifier (~SEMI)* semi
    ;

endStatement
    : labelPrefixes END label? semi
    ;

labelPrefixes
    : (conditionPrefix | labelPrefix)*
    ;

declareProcedureEntry
    : (entryName COLON)+ (PROCEDURE | ENTRY) (LPAREN formalParameterList? RPAREN)? optionsAndReturnss* semi
    ;

optionsAndReturnss
    : OPTIONS LPAREN procedureOptions RPAREN
    | RETURNS LPAREN attributeList RPAREN
    | procedureOptions
    ;

putGroup
    : putGroup putItem
    | putItem
    ;

putItem
    : FILE LPAREN fileReference RPAREN
    | PAGE
    | LINE LPAREN expression RPAREN
    | SCIP (LPAREN skipno=expression RPAREN)?
    | dataSpecification
    ;

getGroup
    : getGroup getItem
    | getItem
    ;

getItem
    : FILE LPAREN file=fileReference RPAREN
    | COPY (LPAREN copy=fileReference RPAREN)?
    | SCIP (LPAREN skipno=expression RPAREN)?
    | dataSpecification
    ;

declareGroup
    : declareGroup COMMA noise? level? declareItem
    | noise? level? declareItem
    ;

declareItem
    : name attributeList?
    | LPAREN declareGroup RPAREN attributeList?
    ;

attributeList
    : attribute+
    ;

dataAttribute
    : DIMENSION? LPAREN attributeBound (COMMA attributeBound)* RPAREN
    | PICTURE stringConstant
    | (CHARACTER | BIT) (LPAREN (length | STAR) RPAREN)?
    | VARYING
    | (FIXED | FLOAT | BINARY | DECIMAL) (LPAREN numberOfDigits (COMMA scalingFactor)? RPAREN)?
    | POINTER
    | identifier (LPAREN (STAR | expressionList)? RPAREN)?
    ;

attribute
    : BASED (LPAREN locatorReference RPAREN)?
    | DEFINED (LPAREN reference RPAREN | reference) (POSITION LPAREN expression RPAREN)?
    | LIKE structureVariable
    | INITIAL LPAREN initialItem (COMMA initialItem)* RPAREN
    | ENTRY (LPAREN parameterDescriptorsList? RPAREN)?
    | RETURNS LPAREN attributeList RPAREN
    | OPTIONS LPAREN entryOptions RPAREN
    | GENERIC LPAREN genericEntry RPAREN
    | BUILTIN
    | FILE fileAttributes?
    | dataAttribute
    ;

sqlType
    : identifier
    ;

parameterDescriptorsList
    : parameterDescriptors (COMMA parameterDescriptors)*
    ;

parameterDescriptors
    : parameterDescriptor+
    ;

parameterDescriptor
    : STAR
    | BYADDR
    | BYVALUE
    | OPTIONAL
    | alignAssignInoutConnAttr
    | dataAttribute
    ;

genericEntry
    : genericWhen (COMMA genericWhen)* (COMMA entryName OTHERWISE)?
    ;

genericWhen
    : entryName WHEN LPAREN (genericDescriptor (COMMA genericDescriptor)*)? RPAREN
    ;

genericDescriptor
    : (genericAttribute | alignAssignInoutConnAttr)+
    ;

alignAssignInoutConnAttr
    : ALIGNED | UNALIGNED | ASSIGNABLE | NONASSIGNABLE | INONLY | OUTONLY | INOUT | CONNECTED | NONCONNECTED
    ;

genericAttribute
    : STAR
    | identifier (LPAREN expressionList RPAREN)?
    ;

defineAttribute
    : attribute
    ;

aliasAttribute
    : attribute
    ;

attributeBound
    : STAR
    | (lowerBound COLON)? upperBound
    ;

expressionList
    : expression (COMMA expression)*
    ;

ordinalValue
    : name (VALUE LPAREN (MINUS | PLUS)? NUMBER RPAREN)?
    ;

defaultSpecification
    : (RANGE LPAREN defaultIdentifiers RPAREN | DESCRIPTORS | LPAREN attrExpression RPAREN) attributeList?
    ;

defaultIdentifiers
    : STAR
    | defaultIdentifierPair (COMMA defaultIdentifierPair)*
    ;

defaultIdentifierPair
    : lo=identifier (COLON hi=identifier)?
    ;

attrExpression
    : NOT attrExpression
    | attrExpression AND attrExpression
    | attrExpression OR attrExpression
    | LPAREN attrExpression RPAREN
    | attributeName
    ;

attributeName
    : identifier
    ;

formatList
    : formatItems (COMMA formatItems)*
    ;

formatAItem
    : A (LPAREN expression RPAREN)?
    ;

dataFormatItem
    : formatFEP
    ;

controlFormatItem
    : (COLUMN | PAGE | SCIP | X | LINE) (LPAREN expression RPAREN)?
    ;

remoteFormatItem
    : identifier LPAREN labelReference RPAREN
    ;

openOptionsGroup
    : FILE LPAREN fileReference RPAREN fileAttributes?
    ;

closeOptionsGroup
    : FILE LPAREN fileReference RPAREN (ENVIRONMENT LPAREN environmentList? RPAREN)?
    ;

fileAttributes
    : fileAttribute+
    ;

fileAttribute
    : STREAM | RECORD | INPUT | OUTPUT | UPDATE | PRINT | SEQUENTIAL | DIRECT | KEYED | BUFFERED | EXTERNAL | INTERNAL
    | TITLE LPAREN title=expression RPAREN
    | LINESIZE LPAREN linesize=expression RPAREN
    | PAGESIZE LPAREN pagesize=expression RPAREN
    | ENVIRONMENT LPAREN dcbEntry* RPAREN
    ;

dcbEntry
    : identifier (LPAREN (identifier | constant) (COMMA? (identifier | constant))* RPAREN)? COMMA?
    ;

actualParameterList
    : expression (COMMA expression)*
    ;

formalParameterList
    : identifier (COMMA identifier)*
    ;

environmentList
    : environmentItem (COMMA? environmentItem)*
    ;

environmentItem
    : identifier (LPAREN (expression (COMMA expression)*)? RPAREN)?
    ;

statementReference
    : reference
    ;

option
    : identifier
    ;

builtinFunction
    : identifier LPAREN (expression (COMMA expression)*)? RPAREN
    ;

pseudoVariable
    : {isPseudoVariable(_input.LT(1).getText())}? identifier LPAREN expression (COMMA expression)* RPAREN
    ;

statementOptionsGroup
    : option+
    ;

dataSpecification
    : LIST? LPAREN dataSpecificationDataList RPAREN
    | DATA (LPAREN dataSpecificationDataList RPAREN)?
    | EDIT (LPAREN dataSpecificationDataList RPAREN LPAREN dataSpecificationFormatList RPAREN)+
    ;

dataSpecificationDataList
    : dataListItem (COMMA dataListItem)*
    ;

dataListItem
    : dataListDo
    | expression
    ;

dataListDo
    : LPAREN dataListDoItem DO identifier EQUAL doSpecification RPAREN
    ;

dataListDoItem
    : dataListDo
    | reference
    | reference LPAREN identifier (COMMA identifier)* RPAREN
    ;

dataSpecificationFormatList
    : formatItems (COMMA formatItems)*
    ;

formatItems
    : (LPAREN NUMBER RPAREN | NUMBER)? formatItem
    | (LPAREN NUMBER RPAREN | NUMBER)? LPAREN formatItems (COMMA formatItems)* RPAREN
    ;

formatItem
    : A (LPAREN expression RPAREN)?
    | X LPAREN expression RPAREN
    | COLUMN LPAREN expression RPAREN
    | LINE LPAREN expression RPAREN
    | PAGE
    | SCIP (LPAREN expression RPAREN)?
    | formatFEP
    ;

formatFEP
    : F LPAREN expression (COMMA expression (COMMA expression)?)? RPAREN
    | E LPAREN expression (COMMA expression (COMMA expression)?)? RPAREN
    | P quotedString
    ;

scalingFactorCharacter
    : identifier
    ;

condition
    : ENDFILE (LPAREN fileReference RPAREN)?
    | CONDITION LPAREN name RPAREN
    | CHECK LPAREN identifier (COMMA identifier)* RPAREN
    | (ID | keywords) LPAREN fileReference RPAREN
    | (ID | keywords) LPAREN conditionReference RPAREN
    | (ID | keywords)
    ;

procedureOptions
    : procedureOption (COMMA? procedureOption)*
    ;

procedureOption
    : MAIN | NOEXECOPS | REENTRANT | RECURSIVE | ORDER | REORDER | BYADDR | BYVALUE | COBOL | JAVA | PLILINK
    | NOMAP (LPAREN nomaplist=formalParameterList RPAREN)?
    | NOMAPIN (LPAREN nomapinlist=formalParameterList RPAREN)?
    | NOMAPOUT (LPAREN nomapoutlist=formalParameterList RPAREN)?
    | LINKAGE LPAREN identifier RPAREN
    | identifier
    ;

entryOptions
    : entryOption (COMMA? entryOption)*
    ;

entryOption
    : ASSEMBLER | BYADDR | BYVALUE | CDECL | CLASS | COBOL | JAVA | METHOD | PACKAGE | PLILINK | STDCALL
    | LINKAGE LPAREN identifier RPAREN
    | identifier (LPAREN (identifier | quotedString) RPAREN)?
    ;

packageOptions
    : packageOption (COMMA? packageOption)*
    ;

packageOption
    : identifier
    ;

beginOptions
    : OPTIONS LPAREN beginOption (COMMA? beginOption)* RPAREN
    | beginOption+
    ;

beginOption
    : ORDER | REORDER | NOCHARGRAPHIC | CHARGRAPHIC
    ;

semi
    : SEMI
    ;

quotedString
    : SQUOTEDSTRING
    | DQUOTEDSTRING
    ;

repeatedStringConstant
    : (LPAREN NUMBER RPAREN)? quotedString
    ;

stringConstant
    : repeatedStringConstant+
    ;

binaryConstant
    : (LPAREN NUMBER RPAREN)? BINARYCONSTANT
    ;

decimalConstant
    : DECNUMBER
    ;

complexConstant
    : IMAGCONSTANT
    ;

floatConstant
    : FLOATNUMBER
    ;

integerConstant
    : (LPAREN NUMBER RPAREN)? NUMBER
    ;

hexConstant
    : (LPAREN NUMBER RPAREN)? HEXCONSTANT
    ;

bitConstant
    : (LPAREN NUMBER RPAREN)? BITCONSTANT
    ;

hexBitConstant
    : (LPAREN NUMBER RPAREN)? HEXBITCONSTANT
    ;

graphicConstant
    : stringConstant GRAPHIC
    ;

letter
    : ID
    ;

graphicSymbol
    : stringConstant GRAPHIC
    ;

identifier
    : ID
    | keywords
    ;

label
    : identifier
    ;

labelConstant
    : identifier
    ;

fileReference
    : reference
    ;

conditionReference
    : reference
    ;

areaReference
    : reference
    ;

locatorReference
    : reference
    ;

entryReference
    : reference
    ;

taskReference
    : reference
    ;

eventReference
    : reference
    ;

labelReference
    : reference
    ;

pointerReference
    : reference
    ;

name
    : identifier
    ;

entryName
    : identifier
    ;

instanceName
    : reference
    ;

labelPrefix
    : ID COLON
    ;

structureVariable
    : reference
    ;

elementVariable
    : reference
    ;

dimension
    : NUMBER
    ;

length
    : NUMBER
    ;

level
    : NUMBER
    ;

lowerBound
    : expression
    ;

upperBound
    : expression
    ;

fractionalDigits
    : NUMBER
    ;

significantDigits
    : NUMBER
    ;

numberOfDigits
    : NUMBER
    ;

lineNumber
    : NUMBER
    ;

relativeLine
    : (PLUS | MINUS) NUMBER
    ;

scalingFactor
    : (PLUS | MINUS)? NUMBER
    ;

fieldWidth
    : NUMBER
    ;

keywords
    : A | ALIAS | ALIGNED | ALLOCATE | AREA | ASSEMBLER | ASSERT | ASSIGNABLE | AUTOMATIC | BASED | BEGIN | BIGENDIAN
    | BINARY | BIT | BUFFERED | BUILTIN | BY | BYADDR | BYVALUE | CALL | CDECL | CHARACTER | CLASS | CLOSE | COBOL
    | COLUMN | COMMENTDIR | COMPLEX | CONDITION | CONNECTED | CONSTANT | CONTROLLED | COPY | DATA | DECIMAL | DECLARE
    | DEFAULT | DEFINE | DEFINED | DELAY | DELETE | DESCRIPTORS | DIMENSION | DIRECT | DISPLAY | DO | DOWNTHRU | E
    | EDIT | ELSE | END | ENTRY | ENVIRONMENT | EVENT | EXCLUSIVE | EXEC | EXIT | EXTERNAL | F | FETCH | FILE | FIXED
    | FLOAT | FLUSH | FORMAT | FREE | FROM | GENERIC | GET | GO | GOTO | GRAPHIC | HANDLE | IF | IGNORE | IN | INITIAL
    | INONLY | INOUT | INPUT | INTERNAL | INTO | ITERATE | JAVA | KEY | KEYED | KEYFROM | KEYTO | LABEL | LEAVE | LIKE
    | LINE | LINESIZE | LINKAGE | LIST | LITTLEENDIAN | LOCATE | LOOP | MAIN | METHOD | NAME | NOCOMMENT | NOEXECOPS
    | NOLOCK | NOMAP | NOMAPIN | NOMAPOUT | NONASSIGNABLE | NONCONNECTED | NONVARYING | NOPRINT | NORMAL | OFFSET | ON
    | OPEN | OPTIONAL | OPTIONS | OPTLINK | OR_KW | ORDER | ORDINAL | OTHERWISE | OUTONLY | OUTPUT | P | PACKAGE | PAGE
    | PAGESIZE | PARAMETER | PICTURE | PLILINK | POINTER | POP | POSITION | PRECISION | PRINT | PROCEDURE | PROCESS
    | PUSH | PUT | RANGE | READ | REAL | RECORD | RECURSIVE | REENTRANT | REFER | RELEASE | REORDER | REPEAT | RESERVED
    | RETURN | RETURNS | REVERT | REWRITE | SCIP | SELECT | SEQUENTIAL | SET | SIGNAL | SIGNED | SNAP | STATIC | STDCALL
    | STOP | STREAM | STRING | STRUCTURE | SYSTEM | TEXT | THEN | THREAD | TITLE | TO | TRUE | UNALIGNED | UNLOCK
    | UNREACHABLE | UNSIGNED | UNTIL | UPDATE | UPTHRU | VALUE | VARIABLE | VARYING | VARYINGZ | WAIT | WHEN | WHILE
    | WIDECHAR | WRITE | X | EXPORTS | RESERVES | CANCEL | DETACH | CHARGRAPHIC | NOCHARGRAPHIC | CHECK
    ;
