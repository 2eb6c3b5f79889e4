/*
 * Parses PL/I source with the PLIT lexer and PLI parser and checks both that there are no syntax
 * errors and the shape of the tree and token stream. parse wires a single error listener into both
 * lexer and parser, so every error lands in one list with its line and column, then runs
 * compilationUnit once. The tests walk the tree through the parser's context accessors, look at
 * token types and channels in the buffered stream, and check that a bad statement reports its
 * line.
 */
package com.welbenex.epli.pli;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.antlr.v4.runtime.BaseErrorListener;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.RecognitionException;
import org.antlr.v4.runtime.Recognizer;
import org.antlr.v4.runtime.Token;
import org.junit.jupiter.api.Test;

/**
 * The PLIT lexer and PLI parser on PL/I programs, as EPLICompiler.Compile runs them after the
 * licence check (lexer, token stream, parser, compilationUnit).
 */
class PLIGrammarTest {

	/**
	 * One program with declarations, an ON unit, DO forms, SELECT, stream and record I/O, EXEC
	 * JAVA, GOTO and a nested procedure; the trailing "" gives a final newline after end Sample.
	 */
	static final String PROGRAM = String.join("\n",
		" /* a comment the listing keeps */",
		" Sample: proc options(main);",
		"   dcl I fixed bin(31) init(0), (A, B) fixed dec(7,2);",
		"   dcl S char(20) varying init('it''s');",
		"   dcl ARR(10) fixed bin(15);",
		"   dcl 1 REC, 2 NAME char(10), 2 AGE pic '999';",
		"   dcl P pointer, X float bin(53), BITS bit(8) init('1010'B);",
		"   dcl F file stream output;",
		"   on zerodivide begin; put skip list('zero'); end;",
		"   A = 1.5; B = A * 2 + 1E3;",
		"   do I = 1 to 10 by 1; ARR(I) = I ** 2; end;",
		"   do while (I > 0); I = I - 1; end;",
		"   if A > B then put skip list('A'); else put skip list('B', A);",
		"   select (I); when (1, 2) S = 'one'; otherwise S = S || 'x'; end;",
		"   substr(S, 1, 1) = 'Z';",
		"   REC.NAME = 'JOE';",
		"   call SUB2(I);",
		"   put edit (A, S) (f(10,2), x(2), a(5));",
		"   get list (I);",
		"   open file(F); write file(F) from(REC); close file(F);",
		"   signal condition(MYCOND);",
		"   exec java { System.out.println(\"hi\"); };",
		"   goto DONE;",
		" DONE:",
		"   return;",
		" SUB2: proc(N);",
		"   dcl N fixed bin(31);",
		"   N = N + 1;",
		" end SUB2;",
		" end Sample;",
		"");

	/**
	 * Keeps parser, token stream, tree and errors from one run together, so tests can check tokens
	 * and tree side by side.
	 */
	static class Parsed {
		PLI parser;
		CommonTokenStream tokens;
		PLI.CompilationUnitContext tree;
		List<String> errors = new ArrayList<>();
	}

	static Parsed parse(String source) {
		Parsed p = new Parsed();
		// Shared by lexer and parser; each message is stored as "line:col msg".
		BaseErrorListener listener = new BaseErrorListener() {
			@Override
			public void syntaxError(Recognizer<?, ?> r, Object o, int line, int col, String msg, RecognitionException e) {
				p.errors.add(line + ":" + col + " " + msg);
			}
		};
		PLIT lexer = new PLIT(CharStreams.fromString(source));
		// Removing the default listeners sends errors only to p.errors; the same is done for the
		// parser below.
		lexer.removeErrorListeners();
		lexer.addErrorListener(listener);
		p.tokens = new CommonTokenStream(lexer);
		p.parser = new PLI(p.tokens);
		p.parser.removeErrorListeners();
		p.parser.addErrorListener(listener);
		// p.tokens holds the tokens this parse pulled from the lexer, so it is read only after
		// this call.
		p.tree = p.parser.compilationUnit();
		return p;
	}

	@Test
	void parsesAProgramWithEveryStatementKind() {
		Parsed p = parse(PROGRAM);
		// List.of() is empty, so any collected message fails the test and shows up in the
		// assertion output.
		assertEquals(List.of(), p.errors);
		PLI.ProcedureBlockContext main = p.tree.procedure().procedureBlock();
		assertEquals("Sample", main.declareProcedureEntry().entryName(0).getText());
		// the nested procedure is a declarative statement of the outer one
		long nested = main.statementList().statement().stream()
				.filter(s -> s.declarativeStatement() != null && s.declarativeStatement().procedureBlock() != null).count();
		assertEquals(1, nested);
	}

	@Test
	void assignmentTargetsAndReferences() {
		Parsed p = parse(" T: proc; substr(S,1,1) = 'Z'; ARR(I) = 1; REC.NAME = 'X'; P->V = 2; end;");
		assertEquals(List.of(), p.errors);
		List<PLI.StatementContext> st = p.tree.procedure().procedureBlock().statementList().statement();
		PLI.AssignStatementContext substr = st.get(0).executableStatement().assignStatement();
		// SUBSTR on the left side parses as a pseudoVariable; the next statement shows that ARR(I)
		// does not, and instead parses as a reference carrying a builtinFunction node.
		assertNotNull(substr.lhsReference(0).pseudoVariable(), "SUBSTR is a pseudovariable");
		PLI.AssignStatementContext arr = st.get(1).executableStatement().assignStatement();
		assertNull(arr.lhsReference(0).pseudoVariable(), "an array element is no pseudovariable");
		assertNotNull(arr.lhsReference(0).reference().builtinFunction());
		// DOT marks the qualified name REC.NAME, and MINUSGT marks the locator reference P->V.
		assertNotNull(st.get(2).executableStatement().assignStatement().lhsReference(0).reference().DOT());
		assertNotNull(st.get(3).executableStatement().assignStatement().lhsReference(0).reference().MINUSGT());
	}

	@Test
	void lexerRules() {
		// Covers mixed-case keywords, doubled quotes inside both quote forms, a comment, and exec
		// java ... end-exec without braces.
		Parsed p = parse(" t: PROC; Dcl s Char(5) Init(\"a\"\"b\"); /* kept */ put list('x''y'); exec java x = 1; end-exec; END t;");
		assertEquals(List.of(), p.errors);
		List<Token> all = p.tokens.getTokens();
		Token comment = all.stream().filter(t -> t.getText().equals("/* kept */")).findFirst().orElseThrow();
		// The comment stays in the token stream on the COMMENTS channel, so it is present among
		// the tokens but hidden from the parser.
		assertEquals(PLIT.COMMENTS, comment.getChannel());
		assertTrue(all.stream().anyMatch(t -> t.getType() == PLIT.DQUOTEDSTRING && t.getText().equals("\"a\"\"b\"")));
		assertTrue(all.stream().anyMatch(t -> t.getType() == PLIT.SQUOTEDSTRING && t.getText().equals("'x''y'")));
		assertTrue(all.stream().anyMatch(t -> t.getType() == PLIT.EXECSTMT3));
		// PROC is lexed as the PROCEDURE token, and its text stays as written.
		assertTrue(all.stream().anyMatch(t -> t.getType() == PLIT.PROCEDURE && t.getText().equals("PROC")));
	}

	@Test
	void doLoopSpecificationsAndConstants() {
		Parsed p = parse(" t: proc; do I = 1 to N by 2 while (X > 0); end; B = '0F'X; C = (3)'ab'; end;");
		assertEquals(List.of(), p.errors);
		List<PLI.StatementContext> st = p.tree.procedure().procedureBlock().statementList().statement();
		PLI.DoStatementContext d = st.get(0).executableStatement().doBlock().doStatement();
		PLI.DoSpecificationContext spec = d.doSpecification(0);
		// exp1, exp2 and exp3 hold the start, TO and BY expressions; exp7 holds the WHILE
		// condition, and getText drops whitespace, which gives "X>0".
		assertEquals("1", spec.exp1.getText());
		assertEquals("N", spec.exp2.getText());
		assertEquals("2", spec.exp3.getText());
		assertEquals("X>0", d.exp7.getText());
		assertNotNull(st.get(1).executableStatement().assignStatement().expression().getText());
		// The repeated string (3)'ab' is reached by going down every expression level from
		// expression7 to expression0, so any change to those rules changes this path.
		PLI.RepeatedStringConstantContext rep = st.get(2).executableStatement().assignStatement().expression()
				.expression7().expression6().expression5().expression4().expression3().expression2().expression1()
				.expression0().constant().stringConstant().repeatedStringConstant(0);
		assertEquals("3", rep.NUMBER().getText());
	}

	@Test
	void syntaxErrorsComeWithTheirLine() {
		Parsed p = parse(" t: proc;\n  x = ;\n end t;");
		assertFalse(p.errors.isEmpty());
		// The error is at "x = ;" on the second line, so the first message starts with "2:".
		assertTrue(p.errors.get(0).startsWith("2:"), p.errors.toString());
	}
}
