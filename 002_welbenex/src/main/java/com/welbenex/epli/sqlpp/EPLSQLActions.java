/*
 * Rewrites a PL/I source stream with embedded SQL as an ANTLR visitor over the PLSQL parse tree.
 * Ordinary text and declarations are copied to the output stream unchanged. Each EXEC SQL
 * statement is replaced by an EXEC JAVA ... END EXEC block of JDBC code that resets sqlca, runs
 * the statement and copies any SQLException into sqlca. Every write goes through print/println,
 * which advance EPLICompiler.outCntr; when GenerateSMAP is on, updateSourceToken records those
 * output offsets in EPLICompiler.workTokens to build a source map. Host-variable types come from
 * the SymbolTable when one is given, otherwise from the VarSymbol built from DECLARE statements,
 * and from column metadata when the optional JDBC connection exists. State shared across
 * statements includes whereClauseList, placeholderPos, cursorParms and the %LINE mapping;
 * include() parses members recursively with this same visitor and restores that mapping
 * afterwards.
 */
package com.welbenex.epli.sqlpp;

import com.welbenex.compiler.generator.Utils;
import com.welbenex.compiler.symtab.Scope;
import com.welbenex.compiler.symtab.Symbol;
import com.welbenex.compiler.symtab.SymbolTable;
import com.welbenex.compiler.symtab.SymbolTypeSpecifier;
import com.welbenex.compiler.symtab.spec.ArithmeticSpecifier;
import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.ErrorHandler;
import com.welbenex.epli.MarginsInputStream;
import com.welbenex.epli.tokens.SourceToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.Token;
import org.antlr.v4.runtime.misc.Interval;
import org.antlr.v4.runtime.tree.ParseTree;
import org.antlr.v4.runtime.tree.Trees;

@SuppressWarnings("unused")
public class EPLSQLActions extends PLSQLBaseVisitor<Object> {

	/**
	 * Destination of all generated text; writing only through print/println keeps
	 * EPLICompiler.outCntr equal to the characters written.
	 */
	private PrintStream ppOut;
	/**
	 * Generated line minus source line as of the last %LINE written by reaLINE; the start value of
	 * -999 makes the first reaLINE call see a change and write a directive.
	 */
	private int lineDelta=-999;
	/**
	 * Output line count as reaLINE tracks it; only reaLINE increments it.
	 */
	private int gennedLineNumber=1;
	/**
	 * Added to the source line of every %LINE that reaLINE writes; it is static, so every instance
	 * shares one value.
	 */
	public static int skippedLines=0;
	/**
	 * Whether the last output tracked by reaLINE ended a line; reaLINE first ends an open line
	 * when this is false.
	 */
	private boolean lastGennedWasNL=true;
	/**
	 * Source line number written in the last %LINE from reaLINE.
	 */
	private int lastsourceLineNumber=0;
	/**
	 * Path of the compilation unit named in the last %LINE; a different current path forces a new
	 * directive even when the delta is unchanged.
	 */
	private String lastCurrentPath=null;
	private int lineShift=0;			// source line minus input line, as the %LINE directives of the input (the macro stage's) give it
	private String linePath=null;		// and the file they name
	/**
	 * Set once SQLCA declarations are known to be present: from an INCLUDE statement, from a
	 * declaration found in varSyms, or from the automatic include. It is never cleared, so SQLCA
	 * is included at most once per visitor.
	 */
	private boolean sqlcaIncluded=false;
	/**
	 * When non-null, every generated catch block ends by throwing Goto to this label after setting
	 * sqlca.
	 */
	private String sqlWheneverId=null;
	/**
	 * Connection used only at translation time to read column metadata; null when the system
	 * properties are missing or connecting fails, and then types come from host-variable
	 * declarations.
	 */
	private Connection connection;
	/**
	 * One-based index of the next '?' for which a setObject call is generated;
	 * visitSelectStatement and visitDeclareStatement reset it to 1.
	 */
	private int placeholderPos;
	/**
	 * Three lists shared by getSelectStatement, getWhereClauseList and the statement visitors:
	 * index 0 the WHERE text, 1 the bound value expressions, 2 the column each value is compared
	 * with.
	 */
	private List<List<String>> whereClauseList;
	/**
	 * Host variables collected from DECLARE statements, keyed by name qualified with their
	 * parents; the type fallback when no symbol table is given.
	 */
	private VarSymbol varSyms;
	/**
	 * Optional; when present, host variables resolve to Java names and to types from their
	 * arithmetic specifiers.
	 */
	private SymbolTable symbolTable;
	private Map<String, String> cursorParms = new java.util.HashMap<>();	// the host value bindings of each declared cursor, for its OPEN
	private static final Pattern UNITAFTER = Pattern.compile("(?is)\\b(THEN|ELSE|OTHER(WISE)?|WHEN\\s*\\([^;]*\\))(\\s|/\\*.*?\\*/)*$");
		
	/**
	 * Without a symbol table, host-variable types come only from varSyms and database metadata.
	 * The constructor resets ErrorHandler's source state, tries the default connection and creates
	 * the three empty where lists.
	 */
	public EPLSQLActions(PrintStream out) {
		this.ppOut=out;
		ErrorHandler.SourceReset();
		createConnection();
		setPlaceholderPos(0);
		setWhereClauseList(new ArrayList<List<String>>());
		setVarSyms(new VarSymbol());
	}	
	
	/**
	 * Same setup as the other constructor, with host variables resolved through the given symbol
	 * table.
	 */
	public EPLSQLActions(PrintStream out, SymbolTable symbolTable) {
		this.ppOut=out;
		this.symbolTable = symbolTable;
		ErrorHandler.SourceReset();
		createConnection();
		setPlaceholderPos(0);
		setWhereClauseList(new ArrayList<List<String>>());
		setVarSyms(new VarSymbol());
	}	

	/**
	 * compilationUnit
	 *   : (  preprocessorUnit  )*
	 *      EOF
	 */
	@Override 
	public Object visitCompilationUnit(PLSQL.CompilationUnitContext ctx) {
		// Units are visited in source order, so output keeps the order of the input.
		for ( PLSQL.PreprocessorUnitContext prctx:ctx.preprocessorUnit() ) {
			this.visit(prctx);
		}
		// The stop token of this rule is EOF; its line closes the current compilation unit, which
		// include() pushed before parsing a member.
		int sourceLineNumber = ctx.getStop().getLine();
		EPLICompiler.CompUnitPop(sourceLineNumber);
		// The compiler's return code is the result of the top-level visit.
		return EPLICompiler.GetRC();
	}
	
	/**
	* nonPreprocessorInput
	* : ( passThrough )
	*   ;
	*/
	@Override
	public Object visitNonPreprocessorInput(PLSQL.NonPreprocessorInputContext ctx) {
		int newOffSet = EPLICompiler.outCntr;			// keep offset where new src line is started in intermediate file 
		// The trimmed text only decides whether this input gets a source-map entry.
		String str = ctx.getText().trim();
		// Children are visited before the text is written, so nested visitors such as visitWs can
		// update SourceLineNumber first.
		this.visit(ctx.passThrough());
		// The input text is written unchanged; outCntr grows by its length.
		print(ctx.getText());
	
		if (EPLICompiler.GenerateSMAP) {			// for the condition it matche the original source input
			// Only text with something besides whitespace gets an entry, keyed at the output
			// offset where it started.
			if (str != null && !str.isEmpty() && !str.matches(System.lineSeparator())) {
				updateSourceToken(ctx.getStart(), newOffSet); 
			}
		}
		return null;
	}
	
	/**
	 * Line directive
	 */
	@Override 
	public Object visitLineDirective(PLSQL.LineDirectiveContext ctx) {
		// Children are visited first, so whitespace inside the directive updates SourceLineNumber.
		this.visitChildren(ctx);
		// the line after %LINE(n[, file]) is line n: the %LINE lines written here count on from it
		lineShift = Integer.parseInt(ctx.NUMBER().getText()) - ctx.getStart().getLine() - 1;
		// Without a file name the directive keeps the previous linePath.
		if (ctx.stringConstant() != null)
			linePath = ctx.stringConstant().getText().replaceAll("^'(.*)'$", "$1");
		// The directive is written back with its % prefix so the next stage sees the same line
		// mapping.
		print("%" + ctx.getText());
		return null;
	}
	
	@Override
	public Object visitDeclareVarStatement(PLSQL.DeclareVarStatementContext ctx) {
		int newOffSet = EPLICompiler.outCntr;		// keep offset where new src line is started in intermediate file
		this.setVarSymbols(ctx);				    // for static variable allocation
		
		// The declaration passes through unchanged, so input and output offsets inside it differ
		// by one constant amount.
		print(ctx.getText());
		if (EPLICompiler.GenerateSMAP) {
			// One entry maps the statement start and another each declared name.
			updateSourceToken(ctx.getStart(), newOffSet);
			// adj turns an input index inside the statement into an output offset; e.g. a
			// statement at input 100 written at output 500 gives adj 400, so a name at input 108
			// maps to output 508.
			updateDclItemSourceToken(ctx, newOffSet - ctx.getStart().getStartIndex());
		}
		return null;
	}
	
	/**
     * Visit LineDirective for exec sql	like below example
     * 
// original source line statement#3
	%LINE (3, '.\resource\sqlpp\indexing.pli');
	EXEC SQL select count(*) into :recCount from indexTest;
	%LINE (4, '.\resource\sqlpp\indexing.pli');

// converted src line statement #3
	%LINE (3, '.\resource\sqlpp\indexing.pli');
	EXEC JAVA
	%LINE (3, '.\resource\sqlpp\indexing.pli');
	<converted code from file left-margin to right-margin >
	%LINE (3, '.\resource\sqlpp\indexing.pli');
	END EXEC;
	%LINE (4, '.\resource\sqlpp\indexing.pli');


	ctx.getStart().getLine();  =  3
	ctx.getStop().getLine();   =  3
	 */
	@Override 
	public Object visitExecStatement(PLSQL.ExecStatementContext ctx) {
		/**
		 * update SourceLineNumber for the EXEC SQL statement.
		 */
		EPLICompiler.SourceLineNumber = ctx.getStart().getLine() - 1;
		int origExecLineCount = ctx.getStop().getLine() - (ctx.getStart().getLine() - 1);
		// Captured before anything is written, so the source-map entry for the statement starts at
		// the rewrite's first character.
		int newOffSet = EPLICompiler.outCntr;		// keep offset where new src line is started in intermediate file - based on
													// statement saved for all token of the statement
		// after THEN, ELSE, WHEN (...) or OTHERWISE the statement is the unit: a DO group holds its block and the %LINE after it
		boolean unit = UNITAFTER.matcher(ctx.getStart().getInputStream().getText(Interval.of(0, ctx.getStart().getStartIndex() - 1))).find();
		// The rewrite emits several statements; wrapping them in DO ... END keeps them one unit
		// under the THEN, ELSE, WHEN or OTHERWISE.
		if (unit) {
			print("DO;");
		}
		Object o = this.visit(ctx.sqlStatement());		// visit sqlStatement of EXEC SQL statement - Keep in mind every sqlStatement alone brings one statement from Exec SQL
		// To determine if Adjustment LINE needs to inserted, original statement of exec statement is compared with generated java statement of rule sqlStatement

		if (o instanceof Integer) {
			int adjustLineCount = (Integer)o - origExecLineCount;
			if (adjustLineCount != 0) {
				print(String.format("%%LINE (%d);", ctx.getStop().getLine() + 1 + lineShift));
			}
		}
		if (unit) {
			print(" END;");
			if (EPLICompiler.GenerateSMAP) {		// the group's END and its semicolon map to the statement's EXEC, which each stage before maps
				// After " END;" is written, outCntr - 4 is the offset of its E and outCntr - 1
				// that of its semicolon.
				updateSourceToken(ctx.getStart(), EPLICompiler.outCntr - 4);
				updateSourceToken(ctx.getStart(), EPLICompiler.outCntr - 1);
			}
		}
		if (EPLICompiler.GenerateSMAP) {
			// The whole rewrite maps back to the statement's first token.
			updateSourceToken(ctx.getStart(), newOffSet);
		}
		return null;
	}
	
	/**
	 * Walks declareGroup, then declareItem, then declareNames, then name, looking only at direct
	 * children at each level; a name nested inside any other rule gets no entry.
	 */
	private void updateDclItemSourceToken(PLSQL.DeclareVarStatementContext ctx, int adj) {
		for (ParseTree pTree : ctx.children) {
			if (pTree instanceof PLSQL.DeclareGroupContext) {
				for (ParseTree pTree2 : ((PLSQL.DeclareGroupContext)pTree).children) {
					if (pTree2 instanceof PLSQL.DeclareItemContext) {
						for (ParseTree pTree3 : ((PLSQL.DeclareItemContext)pTree2).children) {
							if (pTree3 instanceof PLSQL.DeclareNamesContext) {
								for (ParseTree pTree4 : ((PLSQL.DeclareNamesContext)pTree3).children) {
									if (pTree4 instanceof PLSQL.NameContext) {
										updateSourceToken(((PLSQL.NameContext)pTree4).getStart(), ((PLSQL.NameContext)pTree4).getStart().getStartIndex() + adj);
									}
								}
							}
						}
					}
				}
			}
		} 
	}

	/* Update SourceToken to be used for generating the Source Map */
	private void updateSourceToken(Token ctxStart, int newOffSet) {
		// A non-zero fileID means the input is an included member: the token is recorded with its
		// own input positions and line under that file id.
		if (EPLICompiler.fileID != 0) {
			EPLICompiler.workTokens.put(newOffSet, new SourceToken(EPLICompiler.fileID, ctxStart.getStartIndex(), ctxStart.getStopIndex(), ctxStart.getLine(), ctxStart.getText()));
		} else {
			// For the main input, the earlier stage's token is looked up by input start index; a
			// token with no earlier entry gets no mapping.
			SourceToken tok = EPLICompiler.origSrcTokens.get(ctxStart.getStartIndex());
			if (tok != null) {
				// When the text landed exactly where the earlier token lies and ends at the
				// current outCntr, that token is reused; otherwise a new token spans newOffSet to
				// outCntr with line -1 and links to the earlier one.
				if (newOffSet == tok.getTokenStartIndex() && EPLICompiler.outCntr == tok.getTokenStopIndex()) {
					EPLICompiler.workTokens.put(tok.getTokenStartIndex(), tok);
				} else {
					EPLICompiler.workTokens.put(newOffSet, new SourceToken(EPLICompiler.fileID, newOffSet, EPLICompiler.outCntr, -1, tok, ctxStart.getText()));
				}
			}
		}
	}

	@Override
	public Object visitSqlStatement(PLSQL.SqlStatementContext ctx) {
		// Empties the three sublists rather than replacing them, since getWhereClauseList writes
		// into the same lists afterwards.
		clearWhereClauseList();   // renew whereClauseList

		// INCLUDE is the one alternative that does not trigger the automatic SQLCA include;
		// visitIncludeStatement sets the flag itself.
		if (ctx.includeStatement() != null) {
			return visit(ctx.includeStatement());
		} else if (ctx.selectStatement() != null) {
			// Every other alternative first makes sure SQLCA is present, since the generated code
			// assigns sqlca fields.
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}
			
			// SELECT is the one alternative where this method writes the EXEC JAVA wrapper,
			// because createSelectStatement returns only the body.
			StringBuilder sb = (StringBuilder)visit(ctx.selectStatement());
			print(String.format("EXEC JAVA%n"));
			print(sb.toString());
			print(String.format("END EXEC;%n"));
			println();

			// The count is the body's newlines plus 2, e.g. a body with 30 newlines returns 32;
			// visitExecStatement compares it with the input line span.
			int num = 0;					// count inserted lines for the EXEC JAVA translated from EXEC SQL
			for (int i=0; i < sb.length(); ){
				num += (sb.charAt(i++)=='\n' ? 1 : 0);
			}
			return num += 2;
		} else if (ctx.insertStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.insertStatement());
		} else if (ctx.updateStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.updateStatement());
		} else if (ctx.deleteStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.deleteStatement());
		} else if (ctx.commentStatement() != null) {	// UNSUPPORTED
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.commentStatement());
		} else if (ctx.commitStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.commitStatement());
		} else if (ctx.connectStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.connectStatement());
		} else if (ctx.setConnectStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.setConnectStatement());
		} else if (ctx.createTableStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.createTableStatement());
		} else if (ctx.dropTableStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.dropTableStatement());
		} else if (ctx.rollbackStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.rollbackStatement());
		} else if (ctx.declareStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.declareStatement());
		} else if (ctx.openStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.openStatement());
		} else if (ctx.closeStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.closeStatement());
		} else if (ctx.fetchStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.fetchStatement());
		} else if (ctx.wheneverStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}

			return visit(ctx.wheneverStatement());
		} else if (ctx.allocateStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}
			return visit(ctx.allocateStatement());
		} else if (ctx.associateStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}
			return visit(ctx.associateStatement());
		} else if (ctx.describeStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}
			return visit(ctx.describeStatement());
		} else if (ctx.callStatement() != null) {
			if (!isSqlcaIncluded()) {
				includeSqlca(ctx);
			}
			return visit(ctx.callStatement());
		}

		// An alternative matching none of the branches returns null, so visitExecStatement writes
		// no %LINE.
		return null;
	}

	@Override
	public Object visitCommitStatement(PLSQL.CommitStatementContext ctx) {
		// The generated block resets sqlca to success and commits through SqlContext; an
		// SQLException with SQLSTATE 02000 sets sqlcode 100, any other copies its code, message
		// and state.
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		sb.append(String.format("%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%nSqlContext.getInstance().commit();%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		// With a WHENEVER label, the error branch then jumps there.
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		// Newlines in the block plus one for the line println ends; e.g. 18 newlines return 19.
		int num = 0;					// count inserted lines for the EXEC JAVA translated from EXEC SQL
		for (int i=0; i < sb.length(); ){
			num += (sb.charAt(i++)=='\n' ? 1 : 0);
		}
		return ++num;
	}

	@Override
	public Object visitRollbackStatement(PLSQL.RollbackStatementContext ctx) {
		// Same shape as the commit block, calling rollback instead.
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		sb.append(String.format("%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%nSqlContext.getInstance().rollback();%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		// Counted the same way as in the commit block.
		int num = 0;					// count inserted lines for the EXEC JAVA translated from EXEC SQL
		for (int i=0; i < sb.length(); ){
			num += (sb.charAt(i++)=='\n' ? 1 : 0);
		}
		return ++num;
	}

	@Override
	public Object visitConnectStatement(PLSQL.ConnectStatementContext ctx) {
		// a host variable keeps its colon, which EXEC JAVA resolves; a literal comes as a Java string from visitStringConstant
		String url = (String)visit(ctx.url());
		String user = (String)visit(ctx.user());
		String pass = (String)visit(ctx.password());
		String driver = (String)visit(ctx.driver());

		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		// The four values are bound to final locals and passed to connect, whose first and last
		// arguments are null.
		sb.append("final String locDriver = ").append(driver).append(String.format(";%n"));
		sb.append("final String locUrl = ").append(url).append(String.format(";%n"));
		sb.append("final String locUser = ").append(user).append(String.format(";%n"));
		sb.append("final String locPass = ").append(pass).append(String.format(";%n"));
		sb.append(String.format("%njava.sql.Connection connection = null;%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%nconnection = SqlContext.getInstance().connect(%n(String)null, locUrl, locDriver, locUser, locPass, null);%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		// The count includes the four local declarations, so the %LINE decision reflects them.
		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitCreateTableStatement(PLSQL.CreateTableStatementContext ctx) {
		StringBuilder stmtBuilder = new StringBuilder();
		stmtBuilder.append("CREATE TABLE ");
		String tableName = ctx.table().getText();
		stmtBuilder.append(tableName);
		stmtBuilder.append(" (");
		// Each column text comes padded with spaces from getColumnList; a comma follows each, and
		// the last is removed below.
		List<String> colList = getColumnList(ctx.columns());
		for (String col : colList) {
			stmtBuilder.append(col).append(",");
		}
		// remove the last comma of the served argument list
		stmtBuilder.deleteCharAt(stmtBuilder.lastIndexOf(","));
		stmtBuilder.append(")");
		// In TRANSACTION mode the connection is looked up with the generated code's _transenv
		// variable; otherwise the single argument is null.
		String connParms = (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)?"_transenv, null":"null");
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		// The statement text is embedded in a Java string literal and run with a plain Statement.
		sb.append(String.format("%njava.sql.Statement _sqlStatement=null;%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n_sqlStatement = %nSqlContext.getInstance().%ngetConnection(%1$s).%ncreateStatement();%n_sqlStatement.execute(\"%2$s\");%n}", connParms, stmtBuilder.toString()));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		// The finally block closes the statement and ignores any error from closing.
		sb.append(String.format("%nfinally {%ntry {%n_sqlStatement.close();%n}%ncatch(Exception _statementCloseException) {%n;%n}%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitDeclareStatement(PLSQL.DeclareStatementContext ctx) {
		// This cursor's parameters are numbered from 1.
		setPlaceholderPos(1);
		// Builds the SELECT text and, as it goes, appends each join and WHERE host variable to
		// whereClauseList index 1 in order of appearance.
		StringBuilder stmtBuilder = getSelectStatement(ctx.selectStatement());
		String cursorName = ctx.cursname().getText();
		String withHold = "false";
		if (ctx.withHoldClause() != null) {
			// WITH HOLD counts unless its text contains "without", in any case.
			if (!ctx.withHoldClause().getText().toLowerCase().contains("without")) {
				withHold = "true";
			}
		}
		String resultSetType = "java.sql.ResultSet.TYPE_SCROLL_INSENSITIVE";
		String resultSetConcur = "java.sql.ResultSet.CONCUR_READ_ONLY";

		// The parameter expressions in the order of the '?' marks in the text.
		List<String> whereParms = getWhereClauseList().get(1);
		String connParms = (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)?"_transenv, null":"null");
		StringBuilder sb = new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		// The generated code registers the cursor by name with its hold flag, attaches a
		// scrollable read-only prepared statement, then fetches the cursor again by name.
		sb.append(String.format("%nSqlCursor _sqlCursor=null;%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n _sqlCursor=SqlContext.getInstance().getCursors().allocateOpen(\"%1$s\",%2$s);" +
									"%n_sqlCursor.declare(SqlContext.getInstance().%ngetConnection(%3$s).%nprepareStatement(%n\"%4$s\",%n%5$s,%n%6$s%n));%n_sqlCursor=SqlContext.getInstance().%n" +
									"getCursors().getCursor(\"%1$s\");",
									cursorName, withHold, connParms, stmtBuilder.toString(), resultSetType, resultSetConcur));
		// The host values are bound when the cursor is opened, so OPEN takes them as they are then
		StringBuilder parms = new StringBuilder();
		// For parameters :A and :B this records setObject(1, A, null) and setObject(2, B, null),
		// with names resolved through the symbol table when there is one; none go into the DECLARE
		// block itself.
		for (String ph : whereParms) {
			parms.append(String.format("%n_sqlCursor.setObject(%d, %s, null);", getPlaceholderPos(), resolveWithSymbolTable(ph)));
			setPlaceholderPos(getPlaceholderPos() + 1);
		}
		// Keyed in lower case so OPEN finds it whatever the case; a later DECLARE of the same
		// cursor name replaces the bindings.
		cursorParms.put(cursorName.toLowerCase(), parms.toString());
		sb.append(String.format("%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitDeclareTableStatement(PLSQL.DeclareTableStatementContext ctx) {
		// Emits an EXEC JAVA block holding only a comment line; nothing is run for a table
		// declaration.
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		sb.append(String.format("//Declare table here%n"));
		sb.append(String.format("END EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitFetchStatement(PLSQL.FetchStatementContext ctx) {
		StringBuilder stmtBuilder = new StringBuilder();
		int parmPos = 1;

		// Index 0 holds the target variables and index 1 their indicators, in the same order, with
		// "" where a target has none.
		List<String> intoVarList = getIntoList(ctx.intoClause()).get(0);
		List<String> nvarList = getIntoList(ctx.intoClause()).get(1);

		for (String intoVar : intoVarList) {
			// colIdx indexes the lists from 0 while parmPos is the 1-based JDBC column.
			int colIdx = parmPos - 1;
			// The type comes from the host variable only, since FETCH names no table for metadata.
			String resultType = getResultType(intoVar);

			// With an indicator variable, the target is assigned only when the column is non-null,
			// and the indicator receives the column display size, or -1 when the column is NULL.
			if (nvarList.get(colIdx) != null && !nvarList.get(colIdx).isEmpty()) {
				// The (short) cast appears only when a symbol table types the indicator Short,
				// since getColumnDisplaySize returns an int.
				stmtBuilder.append(String.format("%nif (_resultSet.getObject(%d) != null) {%n%s = %s_resultSet.getMetaData().getColumnDisplaySize(%d);",
						parmPos, nvarList.get(colIdx), symbolTable != null && "Short".equals(getResultType(nvarList.get(colIdx))) ? "(short)" : "", parmPos));
				stmtBuilder.append(String.format("%n"));
				String javaName = resolveWithSymbolTable(intoVar);
				stmtBuilder.append(javaName);
				stmtBuilder.append(" = ");
				// The getter name is built from the type, e.g. Int for column 2 gives
				// _resultSet.getInt(2).
				if ("BigDecimal".equals(resultType)) {
					stmtBuilder.append(String.format("(java.math.BigDecimal)_resultSet.get%s(%d);", resultType, parmPos));
				} else {
					stmtBuilder.append(String.format("_resultSet.get%s(%d);", resultType, parmPos));
				}
				stmtBuilder.append(String.format("%n} else {%n%s = -1;%n}", nvarList.get(colIdx)));

			} else {
				stmtBuilder.append(String.format("%n"));
				String javaName = resolveWithSymbolTable(intoVar);
				stmtBuilder.append(javaName);
				stmtBuilder.append(" = ");
				if ("BigDecimal".equals(resultType)) {
					stmtBuilder.append(String.format("(java.math.BigDecimal)_resultSet.get%s(%d);", resultType, parmPos));
				} else {
					stmtBuilder.append(String.format("_resultSet.get%s(%d);", resultType, parmPos));
				}
			}
			parmPos++;
		}

		String cursName = ctx.cursname().getText();
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		// The generated code finds the cursor by name (24000 if unknown), requires a result set
		// (02000 otherwise) and assigns the targets from the next row; with no next row it throws
		// 02000, which the catch turns into sqlcode 100.
		sb.append(String.format("%nSqlCursor _sqlCursor=null;%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n_sqlCursor=SqlContext.getInstance().getCursors().getCursor(\"%1$s\");%nif(_sqlCursor==null) throw new java.sql.SQLException(" +
				"%n\"Elastic PL/I SQL: 24000: Invalid cursor name\",\"24000\"%n);" +
				"%njava.sql.ResultSet _resultSet=_sqlCursor.getResultSet();" +
				"%nif(_resultSet==null) {" +
				"%nthrow new java.sql.SQLException(%n" +
				"\"Elastic PL/I SQL: 02000.C3: No result-set/null found\",\"02000\"%n" +
				");" +
				"%n}" +
				"%nif(_resultSet.next()) {", cursName));
		sb.append(stmtBuilder.toString());
		sb.append(String.format("%n}"));
		sb.append(String.format("%nelse {" +
				"%nthrow new java.sql.SQLException(%n" +
				"\"Elastic PL/I SQL: 02000.C4: No next row in result-set\",\"02000\"%n" +
				");" +
				"%n}%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitOpenStatement(PLSQL.OpenStatementContext ctx) {
		// The name is used as written for the runtime lookup, but lower-cased for the cursorParms
		// lookup.
		String cursorName = ctx.cursname().getText();
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		// The bindings DECLARE recorded are inserted before open(), so the host values are read at
		// OPEN time; a cursor declared nowhere earlier in this input gets no setObject calls.
		sb.append(String.format("%nSqlCursor _sqlCursor=null;%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n _sqlCursor=SqlContext.getInstance().getCursors().getCursor(\"%1$s\");" +
									"%nif (_sqlCursor==null) throw new java.sql.SQLException(" +
									"%n\"Elastic PL/I SQL: 24001: Cursor '\"+\"%1$s\"+\"' not declared.\",\"24001\"%n" +
									");" +
									"%2$s%n_sqlCursor.open();%n}", cursorName, cursorParms.getOrDefault(cursorName.toLowerCase(), "")));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitCloseStatement(PLSQL.CloseStatementContext ctx) {
		String cursorName = ctx.cursname().getText();
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		// Closes the cursor by name through SqlContext; any SQLException goes to the usual catch.
		sb.append(String.format("%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%nSqlContext.getInstance().getCursors().close(\"%1$s\");%n}", cursorName));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitDropTableStatement(PLSQL.DropTableStatementContext ctx) {
		StringBuilder stmtBuilder = new StringBuilder();
		stmtBuilder.append("DROP TABLE ");
		String tableName = ctx.table().getText();
		stmtBuilder.append(tableName);
		String connParms = (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)?"_transenv, null":"null");
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		// Same statement pattern as CREATE TABLE, with DROP TABLE and the table name.
		sb.append(String.format("%njava.sql.Statement _sqlStatement=null;%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n_sqlStatement = %nSqlContext.getInstance().%ngetConnection(%1$s).%ncreateStatement();%n_sqlStatement.execute(\"%2$s\");%n}", connParms, stmtBuilder.toString()));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nfinally {%ntry {%n_sqlStatement.close();%n}%ncatch(Exception _statementCloseException) {%n;%n}%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitDeleteStatement(PLSQL.DeleteStatementContext ctx) {
		StringBuilder stmtBuilder = new StringBuilder();
		stmtBuilder.append("DELETE FROM ");
		String tableName = ctx.table().getText();
		stmtBuilder.append(tableName);
		stmtBuilder.append(" ");

		// Appends to the lists cleared in visitSqlStatement and stores the WHERE text at index 0.
		List<List<String>> whereList = getWhereClauseList(ctx.whereClause());
		// without WHERE every row is taken
		if (!whereList.get(0).isEmpty()) {
			stmtBuilder.append(whereList.get(0).get(0));
		}
		// Parameters and their compared columns are parallel lists of equal length.
		List<String> whereParms = whereList.get(1);
		List<String> whereCols = whereList.get(2);

		String connParms = (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)?"_transenv, null":"null");
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		sb.append(String.format("%njava.sql.PreparedStatement _sqlPreparedStatement=null;"+
				"%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n_sqlPreparedStatement=SqlContext.getInstance().%n" +
				"getConnection(%1$s).%nprepareStatement(%n" +
				"\"%2$s\"%n" +
				");%n" +
				"Object _sqlObject=null;", connParms, stmtBuilder.toString()));

		int listIdx = 0;
		int setIdx = 1;
		// Each parameter is bound in order with a setter picked by getSetType; e.g. WHERE ID = :K
		// with ID an INTEGER column gives setInt(1, :K).
		for (String whereName : whereCols) {
			String setType = getSetType(tableName, whereName, whereParms.get(listIdx));
			sb.append(String.format("%n_sqlPreparedStatement.set%s(%d, %s);", setType, setIdx, whereParms.get(listIdx)));
			listIdx++;
			setIdx++;
		}

		// The row count goes to sqlca.sqlerrd(3) through the PL/I host reference; zero rows throw
		// 02000, so sqlcode becomes 100.
		sb.append(String.format("%nint _rowCount=_sqlPreparedStatement.executeUpdate();" +
				"%n:sqlca.sqlerrd(3)=_rowCount;" +
				"%nif(_rowCount==0)" +
				"%n    throw new java.sql.SQLException(" +
				"%n\"Elastic PLI SQL: 02000.C6: No rows affected\",\"02000\"" +
				"%n);" +
				"%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nfinally {%ntry {%n_sqlPreparedStatement.close();%n}%ncatch(Exception _statementCloseException) {%n;%n}%n}"));
		// No leading newline here, so END EXEC follows the finally block's closing brace on the
		// same line, and the returned count reflects that.
		sb.append(String.format("END EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitInsertStatement(PLSQL.InsertStatementContext ctx) {
		StringBuilder stmtBuilder = new StringBuilder();
		stmtBuilder.append("INSERT INTO ");

		// fetch table name
		String tableName = getIntoList(ctx.intoClause()).get(0).get(0);
		stmtBuilder.append(tableName);

		// without a column list the values go to the table's columns in their order
		List<String> colList = ctx.columns() == null ? new ArrayList<String>() : getColumnList(ctx.columns());
		if (!colList.isEmpty()) {
			stmtBuilder.append(" (");
			for (String col : colList) {
				// After each column the SQL literal is closed and reopened on a new line in the
				// generated Java; the comma after the last column is then removed.
				stmtBuilder.append(col).append(String.format("\" +%n\","));
			}
			// remove the last comma of the served argument list
			stmtBuilder.deleteCharAt(stmtBuilder.lastIndexOf(","));
			stmtBuilder.append(")");
		}
		stmtBuilder.append(" VALUES (");

		List<String> varPlaceHolders = new ArrayList<String>();
		for (ParseTree vt : ctx.valueList().children) {
			// A constant or NULL goes into the SQL text; its null entry keeps varPlaceHolders
			// aligned with the column list.
			if (vt instanceof PLSQL.ColumnContext || vt.getText().equalsIgnoreCase("NULL")) {
				// a constant or NULL stays in the SQL, as in SET; null keeps its place among the columns
				stmtBuilder.append(vt.getText()).append(",");
				varPlaceHolders.add(null);
			}
			// Commas, whitespace and the constants already written are skipped; only host
			// variables become '?'.
			if (!(vt instanceof PLSQL.VarContext)) {
				continue;
			}
			PLSQL.VarContext vc = (PLSQL.VarContext)vt;
			stmtBuilder.append(String.format("\" +%n\"?,"));

			// A special register is quoted so it is bound as a Java string literal.
			if (vc.specialReg() != null) {
				String var="\"" + vc.getText() + "\"";
				varPlaceHolders.add(var);
			} else {
				varPlaceHolders.add(vc.getText());
			}
		}
		// Removes the comma after the last value.
		stmtBuilder.deleteCharAt(stmtBuilder.lastIndexOf(","));
		stmtBuilder.append(")");

		String connParms = (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)?"_transenv, null":"null");
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		sb.append(String.format("%njava.sql.PreparedStatement _sqlPreparedStatement=null;"+
								"%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n_sqlPreparedStatement=SqlContext.getInstance().%n" +
								"getConnection(%1$s).%nprepareStatement(%n" +
								"\"%2$s\"%n" +
								");%n" +
								"Object _sqlObject=null;", connParms, stmtBuilder.toString()));

		int listIdx = 0;
		int setIdx = 1;
		// A null entry advances listIdx but not setIdx, so the '?' numbering counts only host
		// variables; e.g. columns X, Y, Z with VALUES (:A, 5, :B) bind :A as parameter 1 typed by
		// X and :B as parameter 2 typed by Z.
		for (String var : varPlaceHolders) {
			if (var == null) {
				listIdx++;
				continue;
			}
			// Columns and values are paired by position; a value without a named column is bound by its own type.
			String setType = getSetType(tableName, listIdx < colList.size() ? colList.get(listIdx) : "", var);
			sb.append(String.format("%n_sqlPreparedStatement.set%s(%d, %s);", setType, setIdx, varPlaceHolders.get(listIdx)));
			listIdx++;
			setIdx++;
		}

		sb.append(String.format("%nint _rowCount=_sqlPreparedStatement.executeUpdate();" +
				"%n:sqlca.sqlerrd(3)=_rowCount;" +
				"%nif(_rowCount==0)" +
				"%n    throw new java.sql.SQLException(" +
				"%n\"Elastic PLI SQL: 02000.C6: No rows affected\",\"02000\"" +
				"%n);" +
				"%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nfinally {%ntry {%n_sqlPreparedStatement.close();%n}%ncatch(Exception _statementCloseException) {%n;%n}%n}"));
		sb.append(String.format("END EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}
	
	@Override
	public Object visitSelectStatement(PLSQL.SelectStatementContext ctx) {
		// A fresh list object is installed here, unlike DECLARE CURSOR, which uses the lists
		// cleared by visitSqlStatement.
		setPlaceholderPos(1);
		setWhereClauseList(new ArrayList<List<String>>());
		// fetch columns and table
		StringBuilder sb = createSelectStatement(ctx);

		return sb;
	}

	@Override
	public Object visitSetConnectStatement(PLSQL.SetConnectStatementContext ctx) {
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		// The member text is inserted as written as the argument of setConnection.
		sb.append(String.format("%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%nSqlContext.getInstance().setConnection(%1$s);%n}", ctx.member().getText()));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nEND EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitUpdateStatement(PLSQL.UpdateStatementContext ctx) {
		StringBuilder stmtBuilder = new StringBuilder();
		stmtBuilder.append("UPDATE ");

		// fetch table name
		String tableName = ctx.table().getText();
		stmtBuilder.append(tableName);
		stmtBuilder.append(" ");

		// Index 0 holds the SET text, 1 the bound values and 2 their columns.
		List<List<String>> setList = getSetClauseList(ctx.setClause());
		stmtBuilder.append(setList.get(0).get(0));
		List<String> setParms = setList.get(1);
		List<String> setCols = setList.get(2);

		stmtBuilder.append(" ");

		List<List<String>> whereList = getWhereClauseList(ctx.whereClause());
		// without WHERE every row is taken
		if (!whereList.get(0).isEmpty()) {
			stmtBuilder.append(whereList.get(0).get(0));
		}
		List<String> whereParms = whereList.get(1);
		List<String> whereCols = whereList.get(2);

		String connParms = (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)?"_transenv, null":"null");
		StringBuilder sb=new StringBuilder();
		sb.append(String.format("EXEC JAVA%n"));
		sb.append(String.format("%njava.sql.PreparedStatement _sqlPreparedStatement=null;"+
				"%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n_sqlPreparedStatement=SqlContext.getInstance().%n" +
				"getConnection(%1$s).%nprepareStatement(%n" +
				"\"%2$s\"%n" +
				");%n" +
				"Object _sqlObject=null;", connParms, stmtBuilder.toString()));

		// SET values take parameters 1 upward and WHERE values continue from there, matching the
		// order of '?' in the text; e.g. SET A = :X WHERE B = :Y binds :X as 1 and :Y as 2.
		int listIdx = 0;
		int setIdx = 1;
		for (String colName : setCols) {
			String setType = getSetType(tableName, colName, setParms.get(listIdx));
			sb.append(String.format("%n_sqlPreparedStatement.set%s(%d, %s);", setType, setIdx, setParms.get(listIdx)));
			listIdx++;
			setIdx++;
		}

		// listIdx restarts because it indexes each list separately, while setIdx keeps counting.
		listIdx = 0;
		for (String whereName : whereCols) {
			String setType = getSetType(tableName, whereName, whereParms.get(listIdx));
			sb.append(String.format("%n_sqlPreparedStatement.set%s(%d, %s);", setType, setIdx, whereParms.get(listIdx)));
			listIdx++;
			setIdx++;
		}

		sb.append(String.format("%nint _rowCount=_sqlPreparedStatement.executeUpdate();" +
				"%n:sqlca.sqlerrd(3)=_rowCount;" +
				"%nif(_rowCount==0)" +
				"%n    throw new java.sql.SQLException(" +
				"%n\"Elastic PLI SQL: 02000.C6: No rows affected\",\"02000\"" +
				"%n);" +
				"%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nfinally {%ntry {%n_sqlPreparedStatement.close();%n}%ncatch(Exception _statementCloseException) {%n;%n}%n}"));
		sb.append(String.format("END EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitWheneverStatement(PLSQL.WheneverStatementContext ctx) {
		// Generates nothing and returns null, so no %LINE follows; sqlWheneverId is not changed
		// here.
		return null;
	}

	@Override
	public Object visitAllocateStatement(PLSQL.AllocateStatementContext ctx) {
		StringBuilder sb=new StringBuilder();
		String cursName=ctx.cursname().getText();
		String locator=ctx.var().getText();
		sb.append(String.format("EXEC JAVA%n"));
		// The cursor is registered through allocateOpen with the locator variable's text as its
		// second argument.
		sb.append(String.format("%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%nSqlContext.getInstance().getCursors().allocateOpen(%n" +
									"\"%1$s\", %2$s);%n}", cursName, locator));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("END EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitAssociateStatement(PLSQL.AssociateStatementContext ctx) {
		StringBuilder sb=new StringBuilder();
		String procName=ctx.procname().getText();
		String locator=ctx.vars().getText();
		sb.append(String.format("EXEC JAVA%n"));
		// The vars text goes inside an Integer array initializer, e.g. ":L1,:L2" gives new
		// Integer[]{:L1,:L2}.
		sb.append(String.format("%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%nSqlContext.getInstance().getCursors().associateLocator(%n" +
									"\"%1$s\", new Integer[]{%2$s});%n}", procName, locator));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("END EXEC;%n"));
		print(sb.toString());
		println();

		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitDescribeStatement(PLSQL.DescribeStatementContext ctx) {
		// Generates nothing and returns null.
		return null;
	}
	
	@Override
	public Object visitCallStatement(PLSQL.CallStatementContext ctx) {
		StringBuilder stmtBuilder = new StringBuilder();
		StringBuilder sb=new StringBuilder();
		String procName = ctx.procname().getText();
		List<PLSQL.VarContext> varList = ctx.procparms().vars().var();
		String connParms = (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)?"_transenv, null":"null");
		stmtBuilder.append("CALL ").append(procName).append("(");
		// One '?' per argument, e.g. three arguments give CALL P(?,?,?) after the last comma is
		// removed.
		for (int i=0 ; i < varList.size(); i++) {
			stmtBuilder.append("?,");
		}
		// remove the last comma of the served argument list
		stmtBuilder.deleteCharAt(stmtBuilder.lastIndexOf(","));
		stmtBuilder.append(")");

		sb.append(String.format("EXEC JAVA%n"));
		sb.append(String.format("%njava.sql.CallableStatement _sqlCallableStatement=null;"+
				"%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n_sqlCallableStatement=SqlContext.getInstance().%n" +
				"getConnection(%1$s).%nprepareCall(%n" +
				"\"%2$s\"%n" +
				");", connParms, stmtBuilder.toString()));
		
		int idx = 1;
		for (PLSQL.VarContext vc : varList) {
			String var = vc.getText();
			// Parentheses are stripped so the type forms a setter name.
			String type = getResultType(var).replaceAll("\\(", "").replaceAll("\\)", "");
			String javaName = resolveWithSymbolTable(var);
			// Every argument is bound as an input first.
			sb.append(String.format("%n_sqlCallableStatement.set%1$s(%2$d,%3$s);", type, idx, javaName));
			idx++;
		}
		
		idx = 1;
		for (PLSQL.VarContext vc : varList) {
			String var = vc.getText();
			// Then every argument is registered as an output, typed from its declaration in
			// varSyms.
			String type = "java.sql.Types." + getSQLType(var);
			sb.append(String.format("%n_sqlCallableStatement.registerOutParameter(%1$d,%2$s);", idx, type));
			idx++;
		}
		
		// When execute returns a result set, each result set is saved under the procedure name
		// until getMoreResults is false; sqlcode is set to 466 after the if in either case.
		sb.append(String.format("%nif (_sqlCallableStatement.execute())"+
								    "%n{%n"+
								      "do%n"+
								      "{%n"+
								        "SqlContext.getInstance().getCursors().saveResultSet(%n" +
								        "\"%1$s\"%n, _sqlCallableStatement.getResultSet());%n" +
								      "}%n"+
								      "while (_sqlCallableStatement.getMoreResults());%n"+
								    "}%n"+
								    "sqlca.sqlcode=466;", procName));		
		sb.append(String.format("%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
				"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		sb.append(String.format("%nfinally {%n" +
				"try {%n" +
				"_sqlCallableStatement.close();%n" +
				"}%n" +
				"catch(Exception _statementCloseException) {%n" +
				";%n" +
				"}%n" +
		"}"));
		
		sb.append(String.format("END EXEC;%n"));
		print(sb.toString());
		println();
		
		int num=0;
		for (int i=0; i < sb.length(); ) {
			num += (sb.charAt(i++)=='\n'?1:0);
		}
		return ++num;
	}

	@Override
	public Object visitIncludeStatement(PLSQL.IncludeStatementContext ctx) {
		// The member is an identifier's text, a variable's text, or an unquoted string constant.
		String member = (String)visit(ctx.member());
		if (member != null) {
			if (member.contains("(")) {
				// e.g. truncate(10)
				String[] split = member.split("[()]");
				if (split.length >= 2) {
					// e.g. split[0]=truncate, split[1]={10}
					member = split[0] + File.separator + split[1];   // 10 -> /10
				}
			}
			// as in includeSqlca, the %LINE emitted by include resumes at this statement's line
			EPLICompiler.SourceLineNumber = ctx.getStart().getLine() + lineShift;
			include(member);
			
			// Any member found or not, a non-null INCLUDE marks SQLCA as present.
			setSqlcaIncluded(true);
		}
		return null;
	}

	@Override
	public Object visitMember(PLSQL.MemberContext ctx) {
		if (ctx.identifier() != null) {
			return visit(ctx.identifier());
		} else if (ctx.var() != null) {
			return visit(ctx.var());
		} else {
			// visitStringConstant returns a double-quoted Java literal; the substring strips those
			// quotes, so 'abc' gives abc.
			String path = (String)visit(ctx.stringConstant());
			if (path != null) {
				return path.substring(1, path.length() - 1);
			} else {
				return path;
			}
		}
	}

	@Override
	public Object visitIdentifier(PLSQL.IdentifierContext ctx) {
		this.visitChildren(ctx);
		return ctx.getText();
	}

	@Override
	public Object visitStringConstant(PLSQL.StringConstantContext ctx) {
		if(ctx.SQUOTEDSTRING() != null) {
			this.visit(ctx.SQUOTEDSTRING());
			String ret = ctx.SQUOTEDSTRING().getText();
			// Doubled single quotes collapse and double quotes are escaped: 'it''s "x"' gives
			// "it's \"x\"".
			return "\"" + ret.substring(1, ret.length() - 1).replace("''", "'").replace("\"", "\\\"") + "\"";
		} else {
			this.visit(ctx.DQUOTEDSTRING());
			String ret = ctx.DQUOTEDSTRING().getText();
			// Doubled double quotes collapse: "a""b" keeps a, one quote and b between new quotes.
			return "\"" + ret.substring(1, ret.length() - 1).replace("\"\"", "\"") + "\"";
		}
	}

	@Override
	public Object visitWs(PLSQL.WsContext ctx) {
		// Whitespace moves SourceLineNumber to its last line, so later %LINE output and includes
		// see the current line.
		EPLICompiler.SourceLineNumber=ctx.getStop().getLine();
		return null;
	}
	
	@Override
	public Object visitVar(PLSQL.VarContext ctx) {
		if (ctx.varid() != null) {
			this.visit(ctx.varid());
		}
		return ctx.getText();
	}

	/**
	 * reaLINE - Keep LINE adjusted for display in listings according to l option in effect
	 */
	private void reaLINE(boolean nextToBeGennedIsNl) {
		int newDelta = this.gennedLineNumber - EPLICompiler.SourceLineNumber;
		// A delta one larger also counts as unchanged when the last output did not end in a
		// newline, since the pending line has not yet been counted.
		boolean deltaUnchanged = (lineDelta == newDelta || (lineDelta == newDelta + 1 && !lastGennedWasNL));
		// A directive is written when the delta changes or the current compilation unit's path
		// differs from the last one written.
		if (!(deltaUnchanged) || !EPLICompiler.CurrentPath.equals(this.lastCurrentPath)) {
			this.lastsourceLineNumber = EPLICompiler.SourceLineNumber;
			this.lastCurrentPath = EPLICompiler.CurrentPath;
			// An open output line is ended first, so the directive starts its own line.
			if (!(lastGennedWasNL)) {
				println();
				gennedLineNumber++;
			}
			// With nextToBeGennedIsNl the caller's next output ends the line, so it is not counted
			// here.
			if (nextToBeGennedIsNl) {
				// The number is the source line plus skippedLines; the path comes from the input's
				// %LINE when known, else from the compilation unit.
				print(String.format("%%LINE (%d, '%s');", lastsourceLineNumber + skippedLines, linePath != null ? linePath : lastCurrentPath));
				// Line stitching case into converted Java source
			} else {
				println(String.format("%%LINE (%d, '%s');", lastsourceLineNumber + skippedLines, linePath != null ? linePath : lastCurrentPath));
				gennedLineNumber++;
			}
			lastGennedWasNL=true;
			// The delta is re-based on the line numbers as they now stand.
			lineDelta = gennedLineNumber - EPLICompiler.SourceLineNumber;
		}
	}

	/**
	 * include: insert include from member
	 * 
	 * @param member name of the member to include
	 */
	@SuppressWarnings("unused")
	private void include(String member) {
		String fullPath = null;		// Full search path from which member was found
		InputStream is = null;

		if (member != null) {
			// The lower-case name is tried as a second choice only when it differs from the name
			// as written.
			String lcMember = member.toLowerCase();
			if (lcMember.equals(member)) {
				lcMember = null;
			}

			/* First search COPY_LIBs */
			if (EPLICompiler.CopyLibs != null) {
				// Search order: each copy library, each suffix, the exact name then the lower-case
				// name; the first readable regular file wins.
				search: for (String aCopyLib : EPLICompiler.CopyLibs) {
					for (String suffix : EPLICompiler.SUFFIXES) {
						String fn = aCopyLib + File.separator + member + suffix;
						File cpFile = new File(fn);
						if (cpFile.exists() && cpFile.isFile() && cpFile.canRead()) {
							fullPath = fn;
							break search;
						} else if (lcMember != null) {
							fn = aCopyLib + File.separator + lcMember + suffix;
							cpFile = new File(fn);
							if (cpFile.exists() && cpFile.isFile() && cpFile.canRead()) {
								fullPath = fn;
								break search;
							}
						}
					}
				}
			}

			/* If still undetermined, search the packaged /include resources */
			if (fullPath == null) {
				// Otherwise classpath resources under /include are tried in the same suffix order.
				for (String suffix : EPLICompiler.SUFFIXES) {
					String fn = "/include/" + member + suffix;
					is = EPLSQLActions.class.getResourceAsStream(fn);
					if ((is == null) && (lcMember != null)) {
						fn = "/include/" + lcMember + suffix;
						is = EPLSQLActions.class.getResourceAsStream(fn);
					}
					if (is != null) {
						fullPath = fn;
						break;
					}
				}
			} else {
				// When opening fails, is stays null and the member is reported with error 802.
				try {
					is = new FileInputStream(fullPath);
				} catch (FileNotFoundException fnf) {
					;
				}
			}

			/*
			 * If found, create input buffer
			 */
			if (is != null) {
				// The member becomes the current compilation unit; the nested visitCompilationUnit
				// pops it at the member's EOF.
				EPLICompiler.CompUnitPush(fullPath);
				// the member counts its own lines: the including input's %LINE directives don't hold in it
				int shift = lineShift;
				String path = linePath;
				lineShift = 0;
				linePath = null;

				/* Emit LINE directive to establish new path in the compiler */
				reaLINE(false);

				/* Assign fileID */
				if (EPLICompiler.inputfileList.containsValue(EPLICompiler.CurrentPath)) {
					// traverse the input file list to find the fileID associated with the path
					for (Map.Entry<Integer, String> keyval : EPLICompiler.inputfileList.entrySet()) {
						// When several ids map the same path, the last one iterated wins.
						if (keyval.getValue().equals(EPLICompiler.CurrentPath)) {
							EPLICompiler.fileID = keyval.getKey();
						}
					}
				} else {
					// Takes the next id above the current one that no file uses yet.
					while (EPLICompiler.inputfileList.containsKey(++EPLICompiler.fileID))
						;		// find an unused ID for the tokens
					EPLICompiler.inputfileList.put(EPLICompiler.fileID, EPLICompiler.CurrentPath);
				}

				try {
					CharStream in;
					// Default margins without an SQL listing read the stream as is; otherwise
					// margins are applied, with a listing file when SQLLISTING is on.
					if (EPLICompiler.DefaultMargins && !EPLICompiler.DoListing(EPLICompiler.MODES.SQLLISTING)) {
						in = CharStreams.fromStream(is);
					} else if (EPLICompiler.DoListing(EPLICompiler.MODES.SQLLISTING)) {
						ErrorHandler.GenerateListingFileName(fullPath);
						in = CharStreams.fromStream(new MarginsInputStream(is, EPLICompiler.MODES.SQLLISTING));
					} else {
						in = CharStreams.fromStream(new MarginsInputStream(is, EPLICompiler.MODES.NOLISTING));
					}

					// Visit(Include File)
					PLSQLT psqllexer = new PLSQLT(in);
					// Lexer and parser errors go to the shared ErrorHandler instead of the
					// console.
					psqllexer.removeErrorListeners();
					psqllexer.addErrorListener(ErrorHandler.INSTANCE);

					CommonTokenStream tokens = new CommonTokenStream(psqllexer);
					PLSQL psqlparser = new PLSQL(tokens);
					psqlparser.removeErrorListeners();
					psqlparser.addErrorListener(ErrorHandler.INSTANCE);

					ParseTree psqltree = psqlparser.compilationUnit();
					// The same visitor parses the member, so sqlcaIncluded, cursorParms and
					// varSyms carry into and out of it.
					this.visit(psqltree);
				} catch (IOException e) {
					// A read failure is reported as 404 unless QUIET, and the return code is set
					// to 16; the mapping below is still restored.
					if (!EPLICompiler.is(EPLICompiler.MODES.QUIET)) {
						ErrorHandler.Error(8, null, 404, fullPath);
					}
					EPLICompiler.SetRC(16);
				}

				// Restored before the resume directive, so it names the including input's line and
				// path.
				lineShift = shift;
				linePath = path;
				/* Emit LINE to resume the parent coordinates */
				reaLINE(false);

				// regain the fileID of the parent file as the current fileID
				for (Map.Entry<Integer, String> keyval : EPLICompiler.inputfileList.entrySet()) {
					// The fileID reverts to the id of the path that is current again.
					if (keyval.getValue().equals(EPLICompiler.CurrentPath)) {
						EPLICompiler.fileID = keyval.getKey();
					}
				}
			} else {
				// A member found nowhere is reported with error 802 and nothing is written.
				ErrorHandler.Error(8, null, 802, member);
			}
		}
	}

	@SuppressWarnings("unused")
	private void includeSqlca(PLSQL.SqlStatementContext ctx) {
		VarSymbol varSyms = getVarSyms();
		// Looks for candidates under SQL and, when there are none, under sql; a candidate whose
		// text contains SQLCA= counts as an existing SQLCA declaration.
		List<String> cans = (varSyms.getBestCandidatesList("SQL").isEmpty() ? varSyms.getBestCandidatesList("sql") : varSyms.getBestCandidatesList("SQL"));
		for (String s : cans) {
			if (s.contains("SQLCA=") || s.contains("sqlca=")) {
				setSqlcaIncluded(true);
				break;
			}
		}
		if (!isSqlcaIncluded()) {  // set if SQLCA is include program. Otherwise, 'include SQLCA' is set at this point.
			// The %LINE that include writes after the member then resumes at this statement's
			// source line.
			EPLICompiler.SourceLineNumber=ctx.getStart().getLine() + lineShift;
			include("sqlca.inc");
			setSqlcaIncluded(true);
		}
	}

	private StringBuilder createSelectStatement(PLSQL.SelectStatementContext ctx) {
		// The column texts are used to look up each target's type in the metadata.
		List<String> colList = getColumnList(ctx.columns());
		StringBuilder stmtBuilder = getSelectStatement(ctx);
		// Parameters collected while getSelectStatement built the text, in '?' order.
		List<String> whereParms = getWhereClauseList().get(1);
		String connParms = (EPLICompiler.is(EPLICompiler.MODES.TRANSACTION)?"_transenv, null":"null");
		// The generated code allocates a cursor named default and declares it with the prepared
		// statement.
		StringBuilder block1 = new StringBuilder(String.format("%nSqlCursor _sqlCursor=null;%ntry {%nsqlca.sqlcode=0;%nsqlca.sqlerrm=\"\";%nsqlca.sqlext.sqlstate=\"00000\";%n_sqlCursor=SqlContext.getInstance()" +
														".getCursors().allocate(\"default\");%n_sqlCursor.declare(" +
														"SqlContext.getInstance().%ngetConnection(%1$s).%n" +
														"prepareStatement(" +
														"%n\"%2$s\"));",
														connParms, stmtBuilder.toString()));
		StringBuilder sb=new StringBuilder();
		sb.append(block1.toString());
		// Binds each parameter from placeholderPos, which visitSelectStatement set to 1.
		for (String ph : whereParms) {
			sb.append(String.format("%n_sqlCursor.setObject(%d, %s, null);", getPlaceholderPos(), resolveWithSymbolTable(ph)));
			setPlaceholderPos(getPlaceholderPos() + 1);
		}
		// open() returning false throws 24000; the first row is then required.
		sb.append(String.format("%nif(!_sqlCursor.open()) throw new java.sql.SQLException(" +
									"%n\"Elastic PLI SQL: 24000: Cannot open an already opened cursor\",\"24000\"" +
									"%n);" +
									"%njava.sql.ResultSet _resultSet=_sqlCursor.getResultSet();" +
								"%nif(_resultSet.next()) {"));
		// Only the first table in FROM is used for metadata lookup.
		String tableName = ctx.tables().table().get(0).getText();
		int parmPos = 1;

		List<String> intoVarList = getIntoList(ctx.intoClause()).get(0);
		List<String> nvarList = getIntoList(ctx.intoClause()).get(1);

		for (String intoVar : intoVarList) {
			int colIdx = parmPos - 1;
			// The result type comes from database metadata for the column when a connection
			// exists, and otherwise from the host variable declaration, as it does where no
			// column is named at this place (SELECT *, fewer select items than variables).
			String resultType = colIdx < colList.size() ? getResultType(tableName, colList.get(colIdx), intoVar) : getResultType(intoVar);

			if (nvarList.get(colIdx) != null && !nvarList.get(colIdx).isEmpty()) {
				// The indicator variable receives the column display size and the target is assigned
				// when the column is non-null; a NULL column sets the indicator to -1.
				String javaName = resolveWithSymbolTable(nvarList.get(colIdx));
				// The indicator is resolved to its Java name before the display size is assigned.
				sb.append(String.format("%nif (_resultSet.getObject(%d) != null) {%n%s = %s_resultSet.getMetaData().getColumnDisplaySize(%d);",
						parmPos, javaName, symbolTable != null && "Short".equals(getResultType(nvarList.get(colIdx))) ? "(short)" : "", parmPos));
				sb.append(String.format("%n"));
				javaName = resolveWithSymbolTable(intoVar);
				sb.append(javaName);
				sb.append(" = ");
				if ("BigDecimal".equals(resultType)) {
					sb.append(String.format("(java.math.BigDecimal)_resultSet.get%s(%d);", resultType, parmPos));
				} else {
					sb.append(String.format("_resultSet.get%s(%d);", resultType, parmPos));
				}
				sb.append(String.format("%n} else {%n%s = -1;%n}", resolveWithSymbolTable(nvarList.get(colIdx))));

			} else {
				sb.append(String.format("%n"));
				String javaName = resolveWithSymbolTable(intoVar);
				sb.append(javaName);
				sb.append(" = ");
				if ("BigDecimal".equals(resultType)) {
					sb.append(String.format("(java.math.BigDecimal)_resultSet.get%s(%d);", resultType, parmPos));
				} else {
					sb.append(String.format("_resultSet.get%s(%d);", resultType, parmPos));
				}
			}
			parmPos++;
		}

		// A second row throws 21000 with error code -811; no first row throws 02000, which becomes
		// sqlcode 100.
		sb.append(String.format("%n%nif(_resultSet.next()) throw new java.sql.SQLException(" +
									"%n\"Elastic PLI SQL: 21000: Unexpected next row in ResultSet\",\"21000\",-811" +
									"%n); // verify no next row" +
									"%n}" +
									"%nelse {" +
									"%nthrow new java.sql.SQLException(" +
									"%n\"Elastic PLI SQL: 02000.C5: No next row in resultset\",\"02000\"" +
									"%n);" +
									"%n}%n}"));
		sb.append(String.format("%ncatch (java.sql.SQLException _sqlException) {%nif ( \"02000\".equals(_sqlException.getSQLState()) ) {%nsqlca.sqlcode=100;%n}" +
								"%nelse {%nsqlca.sqlcode=_sqlException.getErrorCode();%nsqlca.sqlerrm=_sqlException.getMessage();%nsqlca.sqlext.sqlstate=_sqlException.getSQLState();"));
		if (getSqlWheneverId() != null) {
			sb.append(String.format("%n throw new Goto(:%1$s);", getSqlWheneverId()));
		}
		sb.append(String.format("%n}"));
		sb.append(String.format("%n}"));
		// The finally block closes the cursor and ignores any error, including the 24000 thrown
		// when close() returns false.
		sb.append(String.format("%nfinally {%n" +
									"try {%n" +
										"if(!_sqlCursor.close()) throw new java.sql.SQLException(" +
										"%n\"Elastic PLI SQL: 24000: Cannot close an already closed cursor\",\"24000\"" +
										"%n);%n" +
									"}%n" +
									"catch(Exception _statementCloseException) {%n" +
										";%n" +
									"}%n" +
								"}"));

		return sb;
	}

	private String resolveWithSymbolTable(String intoVar) {
		if (symbolTable != null) {
			Symbol symbol = null;
			// The first character, the colon, is dropped; the first scope in getScopes order that
			// resolves the name wins.
			String name = intoVar.substring(1).trim();
			for (Scope s: symbolTable.getScopes()) {
				symbol = s.resolve(name);
				if (symbol != null) {
					break;
				}
			}
			if (symbol != null) {
				// The fully qualified name is converted by Utils.toCamelCase with '_' as
				// separator.
				return Utils.toCamelCase(symbol.getFullyQualifiedName(), false, '_');
			}
			// An unresolved name, or any name when there is no symbol table, comes back unchanged
			// with its colon.
			return intoVar;
		} else {
			return intoVar;
		}
	}

	private StringBuilder getSelectStatement(PLSQL.SelectStatementContext ss_ctx) {
		StringBuilder stmtBuilder = new StringBuilder();
		// Pieces of FROM or join text longer than the width between the margins are split.
		int width = EPLICompiler.RightMargin() - EPLICompiler.LeftMargin();

		// Each nested selectStatement child is appended after the current one, so a chain of
		// selects becomes one text.
		for (PLSQL.SelectStatementContext ctx = ss_ctx; ctx != null; ctx = ctx.selectStatement()) {
			stmtBuilder.append("SELECT ");
			List<String> colList = getColumnList(ctx.columns());
			if (ctx.getParent() instanceof PLSQL.DeclareStatementContext) {
			}
		
	
			for (String col : colList) {
				// Like INSERT's column list, each column closes and reopens the Java string
				// literal on a new line.
				stmtBuilder.append(col).append(String.format("\" +%n\","));
			}

			// remove the last comma of the served argument list
			stmtBuilder.deleteCharAt(stmtBuilder.lastIndexOf(","));
			stmtBuilder.append(" FROM ");

			// add table name
			String tableName = " " + ctx.tables().getText().trim().replaceAll("(\\r\\n|\\n)+?", " ").replaceAll("\\s{2,}", " ") + " ";
			if (tableName.length() > width) {
				// For example a width of 72 splits the text into 36-character chunks, each
				// followed by a literal break.
				String[] parts = splitByNumber(tableName, width / 2);
				for (String s : parts) {
					stmtBuilder.append(s).append(String.format("\" +%n\""));
				}
			} else {
				stmtBuilder.append(tableName).append(String.format("\" +%n\""));
			}
			
			if (ctx.joinClause() != null) {
				List<PLSQL.JoinClauseContext> jc_ctx_list = ctx.joinClause();
				for (PLSQL.JoinClauseContext jc_ctx : jc_ctx_list) {
					// Each host variable in the join condition becomes a '?' bound in order, before those of WHERE.
					StringBuilder joinText = new StringBuilder();
					// The join text is rebuilt from the input character stream rather than
					// getText, so its whitespace is kept.
					CharStream in = jc_ctx.getStart().getInputStream();
					int from = jc_ctx.getStart().getStartIndex();
					for (ParseTree v : Trees.findAllRuleNodes(jc_ctx, PLSQL.RULE_var)) {
						PLSQL.VarContext vc = (PLSQL.VarContext)v;
						if (vc.varid() != null) {
							// Text up to the colon is copied, then '?'; e.g. ON T.A = :X becomes
							// ON T.A = ? and :X is recorded.
							joinText.append(in.getText(Interval.of(from, vc.COLON().getSymbol().getStartIndex() - 1))).append("?");
							// Join parameters go into the shared list before any WHERE parameters,
							// matching their order in the text.
							getWhereClauseList().get(1).add(":" + vc.varid().getText());
							from = vc.varid().getStop().getStopIndex() + 1;
						}
					}
					joinText.append(in.getText(Interval.of(from, jc_ctx.getStop().getStopIndex())));
					String joinStmt = " " + joinText.toString().trim().replaceAll("(\\r\\n|\\n)+?", " ").replaceAll("\\s{2,}", " ") + " ";
					if (joinStmt.length() > width) {
						String[] parts = splitByNumber(joinStmt, width / 2);
						for (String s : parts) {
							stmtBuilder.append(s).append(String.format("\" +%n\""));
						}
					} else {
						stmtBuilder.append(joinStmt).append(String.format("\" +%n\""));
					}
				}
			}

			List<List<String>> whereList = getWhereClauseList(ctx.whereClause());
			// index 0 still holds the text of an earlier WHERE when this select has none
			if (ctx.whereClause() != null && !whereList.get(0).isEmpty()) {
				stmtBuilder.append(" " +whereList.get(0).get(0));		
			}

			if (ctx.unionClause() != null) {
				// The UNION text is appended and the loop continues with the nested select.
				stmtBuilder.append(" ").append(ctx.unionClause().getText()).append(" ");
			}
		}
		return stmtBuilder;
	}

	private List<String> getColumnList(PLSQL.ColumnsContext ctx) {
		List<String> colList = new ArrayList<String>();

		if (!ctx.isEmpty()) {
			for (int i=0; i < ctx.getChildCount(); i++) {
				Object obj = ctx.getChild(i);
				// Only these child kinds count as columns; commas and whitespace between them are
				// skipped.
				if (obj instanceof PLSQL.ArithExprContext
					|| obj instanceof PLSQL.ColumnContext
					|| obj instanceof PLSQL.CatcolContext
					|| obj instanceof PLSQL.AllColContext
					|| obj instanceof PLSQL.CaseExprContext) {
					// Runs of whitespace collapse and the text is padded, e.g. "A  +  B" gives " A
					// + B ".
					String col = " " + ctx.getChild(i).getText().trim().replaceAll("\\s{2,}", " ") + " ";
					colList.add(col);
				}
			}
		}
		return colList;
	}

	/*** ********************
>
Rule	intoClause			
					vars 					
							var		
									varid 	
											id	
													identifier	
															FNDX 	
																S 	
						nvar	
								varid 	
										id	
												identifier	
														FLGI 	
															D 	
												id	
												argi 	
														LPAREN 		
														varid 		
															id 		
																	identifier 	
																			IDX	

>
	***********************/
	private List<List<String>> getIntoList(PLSQL.IntoClauseContext intoCtx) {
		List<List<String>> intoListList = new ArrayList<List<String>>();
		List<String> intoList = new ArrayList<String>();
		List<String> nvarList = new ArrayList<String>();

		if (intoCtx != null) {
			PLSQL.VarsContext varsCtx = intoCtx.vars();
			if (varsCtx != null) {
				int i=0;
				// One target per variable, with spaces removed from its text.
				for (PLSQL.VarContext vc : varsCtx.var()) {
					String var = vc.getText();
					intoList.add(var.replaceAll(" ", ""));
					// The indicator variable is paired with the host variable it follows, at most a blank
					// between them (i counts the indicators paired so far); INDICATOR before it is dropped.
					if (varsCtx.nvar(i) != null && varsCtx.children.indexOf(varsCtx.nvar(i)) <= varsCtx.children.indexOf(vc) + 2) {
						// The indicator is returned with a colon prefix, like the target.
						nvarList.add(":" + varsCtx.nvar(i).varid().getText());
						i++;
					} else {
						nvarList.add("");
					}
				}
			} else {
				// INTO a table gives the table text as the single target and an empty indicator
				// list.
				intoList.add(intoCtx.table().getText());
			}
			intoListList.add(intoList);
			intoListList.add(nvarList);
		}
		return intoListList;
	}

	private List<List<String>> getWhereClauseList(PLSQL.WhereClauseContext whereCtx) {
		// Writes into the shared lists: the text at index 0 is replaced, while parameters and
		// columns are appended.
		List<List<String>> whereClauseList = getWhereClauseList();
		List<String> whereList = whereClauseList.get(0);
		List<String> whereParms = whereClauseList.get(1);
		List<String> whereCols = whereClauseList.get(2);

		StringBuilder clauseBuilder = new StringBuilder();

		if (whereCtx != null) {
			clauseBuilder.append(" WHERE ");
			PLSQL.PredsContext predsCtx = whereCtx.preds();
			List<PLSQL.ExprContext> expCtxList = predsCtx.expr();
			List<PLSQL.ConjunctionContext> conjCtxList = predsCtx.conjunction();

			int i = 0;
			String col = "";	// the column named last: each parameter is bound as the column it is compared with

			for (PLSQL.ExprContext ec : expCtxList) {
				for (int j=0; j < ec.getChildCount(); j++) {
					Object childCtx = ec.getChild(j);
					if (childCtx instanceof PLSQL.ExprIdContext) {
						PLSQL.ExprIdContext exprIdCtx = (PLSQL.ExprIdContext)childCtx;
						if (exprIdCtx.var() != null) {
							if (exprIdCtx.var().function() != null) {
								// A host variable inside a function call: its first occurrence in
								// the call text becomes '?'.
								String var = ":" + exprIdCtx.var().varid().getText();
								String sqlText = exprIdCtx.var().getText().trim().replaceAll("(\\r\\n|\\n)+?", " ").
										replaceAll("\\s{2,}", " ") + " ";
								String sqlNew = sqlText.replaceFirst(var, "?");
								clauseBuilder.append(" ").append(sqlNew);
								whereParms.add(var);
							} else {
								// A plain host variable becomes " ? " and its text, with a
								// trailing space, is recorded.
								clauseBuilder.append(" ? ");
								String var = exprIdCtx.var().getText().trim().replaceAll("(\\r\\n|\\n)+?", "").
										replaceAll("\\s{2,}", "") + " ";
								whereParms.add(var);
							}
						} else if (exprIdCtx.column() != null) {
							if (exprIdCtx.column().function() != null) {
								if (exprIdCtx.column().column() != null) {
									// A function over a column with a string constant: the
									// constant becomes '?' and is bound as a Java string, 'X'
									// giving "X".
									if (exprIdCtx.column().stringConstant() != null) {
										String strConst = exprIdCtx.column().stringConstant().getText();
										String sqlText = exprIdCtx.column().getText().trim().replaceAll("(\\r\\n|\\n)+?", " ").
												replaceAll("\\s{2,}", " ") + " ";
										String sqlNew = sqlText.replaceFirst(strConst, "?");
										String strConstNew=strConst.replaceAll("'", "\"");
										clauseBuilder.append(" ").append(sqlNew);
										whereParms.add(strConstNew);
									} else {
										clauseBuilder.append(" ").append(exprIdCtx.getText());
										col = exprIdCtx.getText();
									}
								} else if (exprIdCtx.column().identifier() != null) {
									clauseBuilder.append(" ").append(exprIdCtx.getText());
									col = exprIdCtx.getText();
								}
							} else if (exprIdCtx.column().stringConstant() != null) {
								// A bare string constant becomes '?' and is bound as a Java string
								// literal with its quotes swapped.
								clauseBuilder.append(" ? ");
								whereParms.add(exprIdCtx.getText().replaceAll("'", "\""));
							} else {
								String txt = exprIdCtx.getText();
								// Numeric constants become bound parameters, as Java literals of their type (a long
								// beyond nine digits, a BigDecimal with a point), save after ORDER BY or GROUP BY,
								// where a number names a column by its place and stays in the SQL; any other bare
								// token is treated as a column name, the one the parameters after it are compared with.
								if (txt.matches("-?\\d+(\\.\\d*)?") && !clauseBuilder.toString().toUpperCase().matches("(?s).*\\bBY\\b.*")) {
									clauseBuilder.append(" ? ");
									// For example 12.5 gives new java.math.BigDecimal("12.5"),
									// 1234567890 gives 1234567890L, and 42 stays 42.
									whereParms.add(txt.contains(".") ? "new java.math.BigDecimal(\"" + txt + "\")" : txt.matches("-?\\d{10,}") ? txt + "L" : txt);
								} else {
									clauseBuilder.append(" ").append(txt);
									col = txt;
								}
							}
						} else if (exprIdCtx.selectStatement() != null) { // sub query 
							// A subquery's text is inlined through getSelectStatement, which uses
							// the same shared lists.
							StringBuilder subSelect = getSelectStatement(exprIdCtx.selectStatement());
							clauseBuilder.append(" ").append(subSelect.toString());		// sub-query string is processed as it is missing the 
														// substitution of var replaced by '?'
						} else {
							clauseBuilder.append(" ").append(exprIdCtx.getText());
							col = exprIdCtx.getText();
						}
					} else if (childCtx instanceof PLSQL.CompareOpContext) {
						PLSQL.CompareOpContext cmpOpCtx = (PLSQL.CompareOpContext)childCtx;
						clauseBuilder.append(" ").append(cmpOpCtx.getText()).append(" ");
					} else if (childCtx instanceof PLSQL.LparenContext) {
						clauseBuilder.append("(");
					} else if (childCtx instanceof PLSQL.RparenContext) {
						clauseBuilder.append(")");
					} else if (childCtx instanceof PLSQL.CommaContext) {
						clauseBuilder.append(",");
					} else if (childCtx instanceof PLSQL.BetweenContext) {
						clauseBuilder.append(" BETWEEN ");
					} else if (childCtx instanceof PLSQL.ConjunctionContext) {
						PLSQL.ConjunctionContext cjunCtx = (PLSQL.ConjunctionContext)childCtx;
						clauseBuilder.append(" ").append(cjunCtx.getText()).append(" ");
					}
					// Runs after every child, so each new parameter takes the column named last
					// before it; e.g. A = :X AND B = :Y gives columns A then B.
					while (whereCols.size() < whereParms.size()) {
						whereCols.add(col);
					}
				}
				// A conjunction between expressions is written, then the literal is broken onto a
				// new line.
				if (i < conjCtxList.size()) {
					clauseBuilder.append(" ");
					clauseBuilder.append(conjCtxList.get(i).getText());
					clauseBuilder.append(String.format("\" +%n\""));
				}
				i++;
			}
			// Only the latest WHERE text is kept at index 0.
			if (whereList.isEmpty()) {
				whereList.add(clauseBuilder.toString());
			} else {
				whereList.set(0, clauseBuilder.toString());
			}
		}
		return whereClauseList;
	}

	/*
	<update statement>::= UPDATE <target table> SET <set clause list> [<where clause>]			
	<target table>::= <table name> | ONLY <left paren> <table name> <right paren>				
	<set clause list>::= <set clause> [ { <comma> <set clause> }...]									
	<set clause> ::= <target column> <equals operator> <update source>								
	<target column> ::= <column name>																
	<update source> ::= <value expression> | <null specification> | DEFAULT							
	<where clause> ::= WHERE <predicate list>														
	* Here <value expression> is a subset e.g. column, var, stringConstant, and arithmetic (+ - * /) of these, not a function.
	 */
	private List<List<String>> getSetClauseList(PLSQL.SetClauseContext setCtx) {
		List<List<String>> setClauseList = new ArrayList<List<String>>();
		List<String> setList = new ArrayList<String>();
		List<String> setParms = new ArrayList<String>();
		List<String> setCols = new ArrayList<String>();

		StringBuilder clauseBuilder = new StringBuilder();
		clauseBuilder.append("SET ");

		if (setCtx != null) {
			for (PLSQL.SetPredExprContext ec : setCtx.setPreds().setPredExpr()) {
				// Each item is written as the column name and " = ".
				clauseBuilder.append(ec.column().getText());
				clauseBuilder.append(" = ");

				if (ec.setVal().selectStatement() != null) {
					// sub-query values are not translated
				} else if (ec.setVal().var() != null && (ec.setVal().catOp() != null || ec.setVal().setVal() == null)) {
					// For simple host-variables/parameters, place '?' placeholder into the SQL
					String var = ec.setVal().var().getText();
					if (ec.setVal().var().specialReg() != null) {
						var = "\""+var+"\"";
					}
					// A concatenation is rewritten to Java and bound as one parameter: || becomes
					// + and single quotes become double, e.g. :A||'x' gives :A+"x".
					if (ec.setVal().catOp() != null) {
						String sqlText = ec.setVal().getText().trim().replaceAll("(\\r\\n|\\n)+?", " ").
								replaceAll("\\s{2,}", " ") + " ";
						String sqlParm="";
						sqlParm=sqlText.replaceAll("\\|\\|", "+").replaceAll("'","\"");
						clauseBuilder.append(String.format("\" +%n\"?,"));
						setParms.add(sqlParm);
						setCols.add(ec.column().getText());
					} else {
						// A plain host variable becomes '?', with the variable bound and typed by
						// its column.
						clauseBuilder.append(String.format("\" +%n\"?,"));
						setParms.add(var);
						setCols.add(ec.column().getText());
					}
				} 
				// For constants, place the real value into the SQL
				else if (ec.setVal().stringConstant() != null) {
					// A string constant goes into the SQL as written.
					clauseBuilder.append(ec.setVal().stringConstant().getText()).append(",");
				} 
				// Process oddball setVal's anything else (that is not var or constant as check above) that has varid as child, e.g. function/column
				else {
					String sqlText = ec.setVal().getText();
					if (ec.setVal().setVal() != null) {
						// an expression stays in the SQL, each host variable in it a '?' bound in order
						StringBuilder sqlNew = new StringBuilder();
						// Walks the chain of nested setVal nodes; whitespace becomes one space,
						// e.g. A = :X + 1 gives "? + 1" with :X bound for column A.
						for (PLSQL.SetValContext sv = ec.setVal(); sv != null; sv = sv.setVal()) {
							for (ParseTree part : sv.children) {
								if (part instanceof PLSQL.VarContext && ((PLSQL.VarContext)part).varid() != null) {
									sqlNew.append("?");
									setParms.add(part.getText());
									setCols.add(ec.column().getText());
								} else if (!(part instanceof PLSQL.SetValContext)) {
									sqlNew.append(part instanceof PLSQL.WsContext ? " " : part.getText());
								}
							}
						}
						clauseBuilder.append(sqlNew).append(String.format(" \" +%n\","));
					} else {
						// a column, a numeric constant or NULL stays in the SQL as it is
						clauseBuilder.append(sqlText).append(",");
					}
				}
			}
			// remove the last comma
			clauseBuilder.deleteCharAt(clauseBuilder.lastIndexOf(","));
			setList.add(clauseBuilder.toString());
			setClauseList.add(setList);
			setClauseList.add(setParms);
			setClauseList.add(setCols);
		}
		return setClauseList;
	}

	private boolean isSqlcaIncluded() {
		return sqlcaIncluded;
	}

	private void setSqlcaIncluded(boolean sqlcaIncluded) {
		this.sqlcaIncluded = sqlcaIncluded;
	}

	private String getSqlWheneverId() {
		return sqlWheneverId;
	}

	private void setSqlWheneverId(String sqlWheneverId) {
		this.sqlWheneverId = sqlWheneverId;
	}

	private void createConnection() {
		String sqlUrl = System.getProperty("sql.default.url");
		String sqlUser = System.getProperty("sql.default.user");
		String sqlPass = System.getProperty("sql.default.password");
		Connection con = null;
		// Connects only when all three properties are set; a failed connect leaves the connection
		// null without any message.
		if (sqlUrl != null && sqlUser != null && sqlPass != null) {
			try {
				con = DriverManager.getConnection(sqlUrl, sqlUser, sqlPass);
			} catch (SQLException e) {}
		}
		setConnection(con);
	}

	private Connection getConnection() {
		return connection;
	}

	private void setConnection(Connection connection) {
		this.connection = connection;
	}

	private String getResultType(String tableName, String colName, String varName) {
		String type = "String";
		if (getConnection() != null) {
			String catalog = null;
			String schemaPattern = null;
			// Names are tried upper-cased first.
			String tableNamePattern = tableName.toUpperCase();
			String columnNamePattern = colName.toUpperCase();
			String typeName = null;
			Integer columnType = null;
			try {
				ResultSet result = getConnection().getMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
				// Column 5 of getColumns is DATA_TYPE; when several rows match, the last one wins.
				while (result.next()) {
					columnType = result.getInt(5);
				}
				// databases that fold unquoted names to lower case (PostgreSQL) hold them so
				if (columnType == null) {
					result = getConnection().getMetaData().getColumns(catalog, schemaPattern, tableName.toLowerCase(), colName.toLowerCase());
					while (result.next())
						columnType = result.getInt(5);
				}
			} catch (SQLException e) {
			}
			if (columnType != null) {
				// A type getJavaTypeName does not map leaves the result "String".
				typeName = getJavaTypeName(columnType);
				if (typeName.length() > 0) {
					type = typeName;
				}
			} else {
				// No matching column falls back to the host variable's declaration.
				String varType = getResultType(varName);
				if (varType != null) {
					type = varType;
				}
			}
		} else {
			String varType = getResultType(varName);
			if (varType != null) {
				type = varType;
			}
		}

		return type;
	}


	private String getResultType(String intoVar) 
	{
		String varName = "";
		// The colon is dropped and whitespace trimmed.
		if (intoVar.startsWith(":")) {
			varName = intoVar.substring(1).trim();
		} else {
			varName = intoVar.trim();
		}
		
		// Dotted names are reversed to match how setVarSymbols qualifies them: A.B.C becomes
		// C.B.A.
		if (varName.contains(".")) {
			String [] nodes = varName.split("\\.");
			if (nodes.length > 1) {
				StringBuilder sb = new StringBuilder();
				for (int i = nodes.length - 1; i > -1; i--) {
					sb.append(nodes[i]).append(".");
				}
				sb.deleteCharAt(sb.lastIndexOf("."));
				varName = sb.toString();
			}
		}
		
		String type = "String";
		if (symbolTable != null) { // new symbol table
			Symbol symbol = null;
			for (Scope s: symbolTable.getScopes()) {
				symbol = s.resolve(varName);
				if (symbol != null) {
					break;
				}
			}
			if (symbol != null) {
				SymbolTypeSpecifier specifier = (SymbolTypeSpecifier)symbol.getSpecifier();
				if (specifier.isArithmetic()) {
					ArithmeticSpecifier arithmetic = (ArithmeticSpecifier)symbol.getSpecifier();
					// A DECIMAL scale maps to BigDecimal whatever the precision.
					if (arithmetic.getScale() == ArithmeticSpecifier.Scale.DECIMAL) {
						return "BigDecimal";
					} else {
						int precision = arithmetic.getPrecision();
						// Binary precision maps as the generated field does: below 8 gives Byte, up
						// to 15 Short, above 63 BigInteger, above 32 Long, and anything else Int; for
						// example FIXED BIN(16) gives Int and FIXED BIN(63) Long.
						if (precision < 8) {
							return "Byte";
						} else if (precision <= 15) {
							return "Short";
						} else if (precision > 63) {
							return "BigInteger";
						} else if (precision > 32) {
							return "Long";
						} else {
							return "Int";
						}
					}
				}
			}
			// Unresolved or non-arithmetic variables give "String".
			return type;
		} else { // old symbol table
			VarSymbol vs = getVarSyms();
			if (vs != null) {
				List<String> cans = vs.getBestCandidatesList(varName);
				if (!cans.isEmpty()) {
					// The candidate's text after the name is searched for attribute keywords.
					String val = cans.get(0).substring(varName.length());
					if (val.contains("DEC") || val.contains("dec")) {
						type = "BigDecimal";
					} else if (val.contains("BIN") || val.contains("bin")) {
						// The first parenthesized number is taken, e.g. FIXED BIN(31) gives 31 and
						// so Int, BIN(15) gives Short, and BIN with no number gives Int; this path
						// never returns Byte.
						Pattern pattern = Pattern.compile("\\((\\d+)\\)");
						Matcher matcher = pattern.matcher(val);
						String match = null;
						if (matcher.find()) {
							match = matcher.group(1);
						}
						if (match != null) {
							int allocVal = Integer.parseInt(match);
							if (allocVal < 16) {
								type = "Short";
							} else if (allocVal > 63) {
								type = "BigInteger";
							} else if (allocVal > 31) {
								type = "Long";
							} else {
								type =  "Int";
							}
						} else {
							type = "Int";
						}
					}
				}
			}
		}
		return type;
	}

	private String getSQLType(String intoVar) 
	{
		String varName = "";
		if (intoVar.startsWith(":")) {
			// Unlike getResultType, the name is not trimmed.
			varName = intoVar.substring(1);
		} else {
			varName = intoVar;
		}
		
		if (varName.contains(".")) {
			String [] nodes = varName.split("\\.");
			if (nodes.length > 1) {
				StringBuilder sb = new StringBuilder();
				for (int i = nodes.length - 1; i > -1; i--) {
					sb.append(nodes[i]).append(".");
				}
				sb.deleteCharAt(sb.lastIndexOf("."));
				varName = sb.toString();
			}
		}
		
		// Anything not recognised as DEC or BIN maps to VARCHAR.
		String type = "VARCHAR";
		VarSymbol vs = getVarSyms();
		if (vs != null) {
			List<String> cans = vs.getBestCandidatesList(varName);
			if (!cans.isEmpty()) {
				String val = cans.get(0).substring(varName.length());
				if (val.contains("DEC") || val.contains("dec")) {
					type = "DECIMAL";
				} else if (val.contains("BIN") || val.contains("bin")) {
					Pattern pattern = Pattern.compile("\\((\\d+)\\)");
					Matcher matcher = pattern.matcher(val);
					String match = null;
					if (matcher.find()) {
						match = matcher.group(1);
					}
					if (match != null) {
						int allocVal = Integer.parseInt(match);
						// BIN(n): below 16 gives SMALLINT, above 31 BIGINT, otherwise INTEGER;
						// e.g. BIN(31) gives INTEGER.
						if (allocVal < 16) {
							type = "SMALLINT";
						} else if (allocVal > 31) {
							type = "BIGINT";
						} else {
							type =  "INTEGER";
						}
					} else {
						type = "INTEGER";
					}
				} else if (val.contains("VARYING") || val.contains("varying")) {
					type = "VARCHAR";
				}
			}
		}
		return type;
	}

	private String getSetType(String tableName, String colName, String varName) {
		// a constant is bound by its own type, whatever its column's: digits as an int, a long or a BigDecimal, a string as a String
		if (varName.trim().matches("-?\\d{1,9}"))
			return "Int";
		if (varName.trim().matches("-?\\d+L"))
			return "Long";
		if (varName.trim().startsWith("new java.math.BigDecimal("))
			return "BigDecimal";
		// Quoted values include special registers quoted by INSERT and SET.
		if (varName.trim().startsWith("\""))
			return "String";
		String type = "String";
		// an empty column name would match every column of the table: such a value is bound by its own type
		if (getConnection() != null && !colName.isEmpty()) {
			String catalog = null;
			String schemaPattern = null;
			String tableNamePattern = tableName.toUpperCase();
			String columnNamePattern = colName.toUpperCase();
			String typeName = null;
			Integer columnType = null;
			try {
				ResultSet result = getConnection().getMetaData().getColumns(catalog, schemaPattern, tableNamePattern, columnNamePattern);
				while (result.next()) {
					columnType = result.getInt(5);
				}
				// databases that fold unquoted names to lower case (PostgreSQL) hold them so
				if (columnType == null) {
					result = getConnection().getMetaData().getColumns(catalog, schemaPattern, tableName.toLowerCase(), colName.toLowerCase());
					while (result.next())
						columnType = result.getInt(5);
				}
			} catch (SQLException e) {
			}
			if (columnType != null) {
				// getSetName maps any unknown type to String.
				typeName = getSetName(columnType);
				if (typeName.length() > 0) {
					type = typeName;
				}
			} else {
				String varType = getResultType(varName);
				if (varType != null) {
					// Parentheses and Integer are normalised so the result forms a setter name
					// such as setInt.
					type = varType.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("Integer", "Int");
				}
			}
		} else {
			String varType = getResultType(varName);
			if (varType != null) {
				type = varType.replaceAll("\\(", "").replaceAll("\\)", "").replaceAll("Integer", "Int");
			}
		}

		return type;
	}

	/**
	 * Maps a java.sql.Types code to the suffix of a ResultSet getter; dates and times are read as
	 * String, and an unknown code gives "" so the caller keeps String.
	 */
	private static String getJavaTypeName(int type) {
		switch (type) {
			case Types.BIT:
				return "Boolean";
			case Types.TINYINT:
				return "Byte";
			case Types.SMALLINT:
				return "Short";
			case Types.INTEGER:
				return "Int";
			case Types.BIGINT:
				return "Long";
			case Types.FLOAT:
				return "Double";
			case Types.REAL:
				return "Float";
			case Types.DOUBLE:
				return "Double";
			case Types.NUMERIC:
				return "BigDecimal";
			case Types.DECIMAL:
				return "BigDecimal";
			case Types.NULL:
				return "String";
			case Types.CHAR:
				return "String";
			case Types.VARCHAR:
				return "String";
			case Types.LONGVARCHAR:
				return "String";
			case Types.DATE:
				return "String";
			case Types.TIME:
				return "String";
			case Types.TIMESTAMP:
				return "String";
			case Types.BINARY:                      // byte[] case
				return "Bytes";
			case Types.VARBINARY:                   // byte[] case
				return "Bytes";
			case Types.LONGVARBINARY:
				return "Bytes";
			default:
				return "";
		}
	}

	/**
	 * Same table as getJavaTypeName, for PreparedStatement setters, except that an unknown code
	 * gives String.
	 */
	private static String getSetName(int type) {
		switch (type) {
			case Types.BIT:
				return "Boolean";
			case Types.TINYINT:
				return "Byte";
			case Types.SMALLINT:
				return "Short";
			case Types.INTEGER:
				return "Int";
			case Types.BIGINT:
				return "Long";
			case Types.FLOAT:
				return "Double";
			case Types.REAL:
				return "Float";
			case Types.DOUBLE:
				return "Double";
			case Types.NUMERIC:
				return "BigDecimal";
			case Types.DECIMAL:
				return "BigDecimal";
			case Types.NULL:
				return "String";
			case Types.CHAR:
				return "String";
			case Types.VARCHAR:
				return "String";
			case Types.LONGVARCHAR:
				return "String";
			case Types.DATE:
				return "String";
			case Types.TIME:
				return "String";
			case Types.TIMESTAMP:
				return "String";
			case Types.BINARY:							// byte[] case
				return "Bytes";
			case Types.VARBINARY:						// byte[] case
				return "Bytes";
			case Types.LONGVARBINARY:
				return "Bytes";
			default:
				return "String";
		}
	}

	private int getPlaceholderPos() {
		return placeholderPos;
	}

	private void setPlaceholderPos(int placeholderPos) {
		this.placeholderPos = placeholderPos;
	}

	private List<List<String>> getWhereClauseList() {
		return this.whereClauseList;
	}

	private void setWhereClauseList(List<List<String>> whereClauseList) {
		// Adds three new sublists to the given list; callers pass a fresh empty list so the
		// indices stay 0 to 2.
		this.whereClauseList = whereClauseList;
		// Three sublists are created: index 0 holds the clause text, 1 the parameter expressions,
		// and 2 the column of each parameter.
		this.whereClauseList.add(new ArrayList<String>());
		this.whereClauseList.add(new ArrayList<String>());
		this.whereClauseList.add(new ArrayList<String>());
	}

	// renew whereClauseList
	private void clearWhereClauseList() {
		// Empties each sublist but keeps all three, so index 0 to 2 lookups stay valid.
		List<List<String>> wcl = getWhereClauseList();
		Iterator<List<String>> itr = wcl.iterator();
		while (itr.hasNext()) {
			itr.next().clear();
		}
	}

	// create all symbols in programs and attach to the structure
	private void setVarSymbols(PLSQL.DeclareVarStatementContext ctx) {
		PLSQL.DeclareGroupContext dgc = ctx.declareGroup();
		if (dgc != null) {
			// One declared item with its level, name, attributes, allocation and the parent found
			// for it below.
			class Vars {
				private String level;
				private String name;
				private String type;
				private String alloc;
				private Vars parent;

				public Vars(String level, String name, String type, String alloc) {
					this.setLevel(level);
					this.setName(name);
					this.setType(type);
					this.setAlloc(alloc);
				}

				public String getLevel() {
					return level;
				}

				public void setLevel(String level) {
					this.level = level;
				}

				public String getName() {
					return name;
				}

				public void setName(String name) {
					this.name = name;
				}

				public String getType() {
					return type;
				}

				public void setType(String type) {
					this.type = type;
				}

				public String getAlloc() {
					return alloc;
				}

				public void setAlloc(String alloc) {
					this.alloc = alloc;
				}

				public Vars getParent() {
					return parent;
				}

				public void setParent(Vars parent) {
					this.parent = parent;
				}
			}

			// One entry per declareItem, in declaration order.
			List<Vars> varList = new ArrayList<Vars>();
			for (PLSQL.DeclareItemContext dic : dgc.declareItem()) {
				String level = "";
				String name = "";
				String type = null;
				String alloc = null;

				if (dic.level() != null) {
					// An item without a level keeps the empty string.
					level = dic.level().getText();
				}

				name = dic.declareNames().getText();

				if (dic.attributeList() != null) {
					type = dic.attributeList().getText();
				}

				if (dic.alloc() != null) {
					alloc = dic.alloc().getText();
				}
				varList.add(new Vars(level, name, type, alloc));
			}

			int j = 0;
			for (Vars v : varList) {
				String v_level = v.getLevel();
				// A parent is the nearest earlier item whose level text compares lower as a
				// string; level 1 items get none.
				if (!("1".equals(v_level))) {
					for (int k = j; --k > -1; ) {
						if (varList.get(k).getLevel().compareTo(v_level) < 0) {
							v.setParent(varList.get(k));
							break;
						}
					}
				}
				j++;
			}

			// register each typed variable, qualified by the names of its parents
			for (Vars v : varList) {
				if (v.getType() != null) {
					String alloc = v.getAlloc();
					// The allocation text is appended directly to the attribute text.
					String type = alloc != null ? (v.getType() + alloc) : v.getType();
					String name = v.getName();
					Vars parent = v.getParent();

					// Qualified child first: C inside B inside A is registered as C.B.A.
					while (parent != null) {
						name += "." + parent.getName();
						parent = parent.getParent();
					}
					// Only items with attributes are registered; structure items without them are
					// not.
					getVarSyms().addSymbol(name, type);
				}
			}
		}
	}

	private VarSymbol getVarSyms() {
		return varSyms;
	}

	private void setVarSyms(VarSymbol varSyms) {
		this.varSyms = varSyms;
	}

	private static String[] splitByNumber(String str, int size) {
		if (size < 1 || str == null)
			return null;

		// \G splits after every size characters, e.g. "abcdefg" with 3 gives abc, def, g; a size
		// below 1 or a null string gives null.
		return str.split("(?<=\\G.{" + size + "})");
	}

	protected void print(String out) {
		// outCntr counts String characters written, the same offsets the source-map entries use.
		EPLICompiler.outCntr += out.length();
		ppOut.print(out);
	}
	
	protected void println() {
		println(null);
	}

	protected void println(String out) {
		if (out == null) {
			// The line separator's length is counted too, so outCntr stays in step with the
			// stream.
			EPLICompiler.outCntr += System.lineSeparator().length();
			ppOut.println();
		} else {
			EPLICompiler.outCntr += out.length() + System.lineSeparator().length();
			ppOut.println(out);
		}
    }
}
