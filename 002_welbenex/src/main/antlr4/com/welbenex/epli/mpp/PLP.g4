/*
 * PL/I macro preprocessor, parser. EPLPPhase1 collects the labels and procedures, EPLPPhase2
 * (EPLPPhase2A/2B) walks the tree, runs the preprocessor statements and writes the expanded source.
 * PROCESS options reach EPLICompiler.Directive while the parse runs.
 */
parser grammar PLP;

options { tokenVocab = PLPT; }

@header {
import com.welbenex.epli.EPLICompiler;
}

@members {
	/** The options of a PROCESS directive, separated by blanks instead of commas outside parentheses. */
	private static String processOptions(String text) {
		StringBuilder sb = new StringBuilder();
		int depth = 0;
		for (char c : text.toCharArray()) {
			if (c == '(')
				depth++;
			else if (c == ')')
				depth--;
			sb.append(c == ',' && depth == 0 ? ' ' : c);
		}
		return sb.toString().trim();
	}
}

compilationUnit				: preprocessorUnit EOF ;

preprocessorUnit			: preprocessorInput* ;

preprocessorInput			: preprocessorStatement
							| nonPreprocessorInput
							| possibleMacroReplacement
							;

nonPreprocessorInput		: passThrough ;

passThrough					: (WS | COMMENT | SQUOTEDSTRING | DQUOTEDSTRING | INT | LPAREN | RPAREN | COMMA | TEXTSEMI | TEXTCOLON
							| DOT | EXPO | STAR | SLASH | PLUS | MINUS | CAT | OR | AND | LE | GE | NE | NOT | EQ | LT | GT
							| OTHER)+ ;

// only an ID of the source text: the keywords are those of preprocessor statements
possibleMacroReplacement	: {_input.LA(1) == ID}? idArrayPPVarPPFunction ;

idArrayPPVarPPFunction		: (ID | keyword) (LPAREN (actualParameter (COMMA actualParameter)*)? RPAREN)? ;

actualParameter				: WS? nonPpExpression WS? ;

nonPpExpression				: nonPpExpression2
							| nonPpExpression oper nonPpExpression
							;

nonPpExpression2			: constant
							| nonPpIdentifier
							| idArrayPPVarPPFunction
							| LPAREN nonPpExpression RPAREN
							;

nonPpIdentifier				: nonPpCompoundID (nonPpQualifier nonPpCompoundID)* ;

nonPpQualifier				: DOT ;

nonPpCompoundID				: nonPpSimpleID nonPpSimpleExtension* ;

nonPpSimpleExtension		: MINUS (nonPpSimpleID | INT) ;

nonPpSimpleID				: ID | keyword ;

oper						: WS? (EXPO | STAR | SLASH | PLUS | MINUS | CAT | OR | AND | LE | GE | NE | NOT | EQ | LT | GT) WS? ;

constant					: INT | SQUOTEDSTRING | DQUOTEDSTRING ;

keyword						: ACTIVATE | BUILTIN | BY | CHARACTER | DEACTIVATE | DECLARE | DO | ELSE | END | ENTRY | FIXED
							| FOREVER | IF | INCLUDE | LINE | NOPRINT | NORESCAN | OTHERWISE | PAGE | POP | PRINT | PROCESS
							| PUSH | REPEAT | RESCAN | RETURN | RETURNS | SELECT | SKIPKW | THEN | TO | UNTIL | WHEN | WHILE
							;

// ---- statements outside a procedure ('%' statements)

preprocessorStatement		: procedureBlock
							| label* ( declareStatement
									 | assignStatement
									 | ifBlock
									 | doBlock
									 | selectBlock
									 | gotoStatement
									 | activateStatement
									 | deactivateStatement
									 | includeStatement
									 | preprocessorDirectives
									 | nullStatement
									 )
							;

label						: ID COLON ;

nullStatement				: SEMI ;

declareStatement			: DECLARE preprocessorDeclareItem (COMMA preprocessorDeclareItem)* SEMI ;

preprocessorDeclareItem		: (ppIdentifier | LPAREN ppIdentifier (COMMA ppIdentifier)* RPAREN)
							  (FIXED | CHARACTER | ENTRY entryDescription? returnsAttribute? | BUILTIN)? (NORESCAN | RESCAN)? ;

entryDescription			: LPAREN ((FIXED | CHARACTER) (COMMA (FIXED | CHARACTER))*)? RPAREN ;

returnsAttribute			: RETURNS LPAREN (FIXED | CHARACTER) RPAREN ;

ppIdentifier				: ID ;

ppVariable					: ID ;

assignStatement				: ppVariable EQ ppExpression SEMI ;

activateStatement			: ACTIVATE ppIdentifier (COMMA? ppIdentifier)* (RESCAN | NORESCAN)? SEMI ;

deactivateStatement			: DEACTIVATE ppIdentifier (COMMA? ppIdentifier)* SEMI ;

gotoStatement				: GOTO ID SEMI ;

includeStatement			: INCLUDE dataset (COMMA dataset)* SEMI ;

dataset						: ID (LPAREN ID RPAREN)? | SQUOTEDSTRING | DQUOTEDSTRING ;

ifBlock						: IF ppExpression THEN withinIfStatement (WS? ELSE withinIfStatement)? ;

withinIfStatement			: preprocessorStatement ;

doBlock						: doType1Statement preprocessorUnit endStatement
							| doType2Statement preprocessorUnit endStatement
							| doType3Statement preprocessorUnit endStatement
							| doType4Statement preprocessorUnit endStatement
							| doType5Statement
							;

doType1Statement			: DO SEMI ;
doType2Statement			: DO whileAndOrUntil SEMI ;
doType3Statement			: DO ppIdentifier EQ ppExpr5 toAndOrByOrRepeat whileAndOrUntil? SEMI ;
doType4Statement			: DO FOREVER SEMI ;
doType5Statement			: DO SEMI END SEMI ;

toAndOrByOrRepeat			: TO to1=ppExpression (BY by1=ppExpression)?
							| BY by2=ppExpression (TO to2=ppExpression)?
							| REPEAT repeat=ppExpression
							;

whileAndOrUntil				: WHILE LPAREN while1=ppExpression RPAREN (UNTIL LPAREN until1=ppExpression RPAREN)?
							| UNTIL LPAREN until2=ppExpression RPAREN (WHILE LPAREN while2=ppExpression RPAREN)?
							;

endStatement				: label* END ID? SEMI ;

selectBlock					: SELECT (LPAREN ppExpression RPAREN)? SEMI (WS? whenClause)* (WS? otherwiseClause)? WS? END SEMI ;

whenClause					: WHEN LPAREN ppExpression (COMMA ppExpression)* RPAREN withinIfStatement ;

otherwiseClause				: OTHERWISE withinIfStatement ;

// ---- preprocessor procedures (their statements need no '%')

procedureBlock				: label+ procedureStatement procedureBody ;

procedureStatement			: PROCEDURE (LPAREN (ppIdentifier (COMMA ppIdentifier)*)? RPAREN)? returnsAttribute? SEMI ;

procedureBody				: withinProcedureStatement* label* END ID? SEMI ;

withinProcedureStatement	: label* ( declareStatement
									 | assignStatement
									 | ifBlockWithinProcedure
									 | doBlockWithinProcedure
									 | selectBlockWithinProcedure
									 | returnStatement
									 | gotoStatement
									 | activateStatement
									 | deactivateStatement
									 | nullStatement
									 ) ;

returnStatement				: RETURN LPAREN ppExpression RPAREN SEMI ;

ifBlockWithinProcedure		: IF ppExpression THEN withinIfStatementWithinProcedure (ELSE withinIfStatementWithinProcedure)? ;

withinIfStatementWithinProcedure : withinProcedureStatement ;

doBlockWithinProcedure		: doType1Statement withinProcedureStatement* endStatement
							| doType2Statement withinProcedureStatement* endStatement
							| doType3Statement withinProcedureStatement* endStatement
							| doType4Statement withinProcedureStatement* endStatement
							| doType5Statement
							;

selectBlockWithinProcedure	: SELECT (LPAREN ppExpression RPAREN)? SEMI whenWithinProcedure* otherwiseWithinProcedure? END SEMI ;

whenWithinProcedure			: WHEN LPAREN ppExpression (COMMA ppExpression)* RPAREN withinIfStatementWithinProcedure ;

otherwiseWithinProcedure	: OTHERWISE withinIfStatementWithinProcedure ;

// ---- preprocessor expressions (evaluated)

ppExpression				: ppExpr5 ;

ppExpr5						: ppPrimary
							| (MINUS | PLUS | NOT) ppExpr5
							| <assoc=right> ppExpr5 EXPO ppExpr5
							| ppExpr5 (STAR | SLASH) ppExpr5
							| ppExpr5 (PLUS | MINUS) ppExpr5
							| ppExpr5 CAT ppExpr5
							| ppExpr5 (EQ | NE | LT | GT | LE | GE) ppExpr5
							| ppExpr5 AND ppExpr5
							| ppExpr5 OR ppExpr5
							;

ppPrimary					: constant
							| ppReference
							| LPAREN ppExpression RPAREN
							;

ppReference					: ID (LPAREN (ppExpression (COMMA ppExpression)*)? RPAREN)? ;

// ---- listing and other directives

preprocessorDirectives		: lineDirective
							| noPrintDirective
							| pageDirective
							| popDirective
							| pushDirective
							| printDirective
							| skipDirective
							| processDirective
							;

lineDirective				: LINE LPAREN INT (COMMA dataset)? RPAREN SEMI ;
noPrintDirective			: NOPRINT SEMI ;
pageDirective				: PAGE SEMI ;
popDirective				: POP SEMI ;
pushDirective				: PUSH SEMI ;
printDirective				: PRINT SEMI ;
skipDirective				: SKIPKW (LPAREN INT RPAREN)? SEMI ;

processDirective			: p=STARPROCESS
							  { EPLICompiler.Directive("PROCESS", $p.getLine(), processOptions($p.getText().substring(8).replaceAll(";\\s*$", "")), null); }
							| PROCESS processOptionList SEMI
							  { EPLICompiler.Directive("PROCESS", $start.getLine(), processOptions(_input.getText($processOptionList.start, $processOptionList.stop)), null); }
							;

processOptionList			: (~SEMI)* ;
