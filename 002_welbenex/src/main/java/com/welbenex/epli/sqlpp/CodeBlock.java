/*
 * Holds String.format templates that emit Java source as text: preprocessor markers, comments and
 * JDBC code that reports outcomes through sqlca fields. Each template starts with %n, so every
 * fragment begins on a new line. Many templates open a try block, an if or an else and leave it
 * open, so the caller must emit the matching closers in order. For example, one sequence is
 * PREPSTMTBLOCK1, PREPSTMTBLOCK2, the column code, PREPSTMTBLOCK3, SQLCATCH with its closing
 * braces, then PREPSTMTBLOCK4. Format is the one place the templates are filled in.
 */
package com.welbenex.epli.sqlpp;

public class CodeBlock {
        /**
         * This is a format specifier, not a newline character, so it becomes the platform line
         * separator only after passing through Format; a template used without formatting keeps
         * the literal "%n".
         */
        static final String NL = "%n";                                      // a new line
        /**
         * NL1 to NL3 start a new line with one, two or three string arguments joined together,
         * e.g. Format(NL2, "  ", "x") gives a line break followed by "  x".
         */
        static final String NL1 = NL + "%1$s";
        static final String NL2 = NL + "%1$s%2$s";
        static final String NL3 = NL + "%1$s%2$s%3$s";

        // comment templates, a valid block could be a single line or multiple lines
        // also note that block comment should not have a semi-colon
        static final String LINECOMMENTA = NL + "// %1$s";
        static final String LINECOMMENTB = NL + "/* %1$s */";
        static final String BLOCKCOMMENT0 = NL + "/* %1$s */";
        static final String BLOCKCOMMENT1 = NL + "/*" + NL + " * %1$s" + NL + " */";
        static final String BLOCKCOMMENT2 = NL + "/*" + NL + " * %1$s" + NL + " * %2$s" + NL + " */";
        static final String BLOCKCOMMENT3 = NL + "/*" + NL + " * %1$s" + NL + " * %2$s" + NL + " * %3$s" + NL + " */";

        // pre-processor tokens
        static final String LINE = NL + "%%LINE (%1$d);";
        /**
         * EXECJAVA emits PUSH and ENDEXEC emits POP, so emit them as a pair to keep each PUSH
         * matched.
         */
        static final String EXECJAVA = NL + "%%PUSH;" + NL + "%%NOCOMMENT;" + NL + "EXEC JAVA";
        static final String ENDEXEC = NL + "END EXEC" + NL + "%%POP;";
        // parse tokens

        static final String TRY = NL + "try {";
        /**
         * The single argument is used as both the exception type and the variable name, e.g.
         * Format(CATCH, "E") gives "} catch(E E) {".
         */
        static final String CATCH = NL + "} catch(%1$s %1$s) {";
        static final String END = NL + "}";

        /**
         * Takes the method name followed by its two call arguments, so three arguments are used.
         */
        static final String INVOKE3 = NL + "%1$s(%2$s, %3$s);";

        static final String THROWUNWIND = NL + "throw new com.welbenex.ecs.exec.UnwindException(" +
                NL + "com.welbenex.ecs.exec.UnwindException.RETURN" + NL + ");";

        /**
         * The arguments are applied in order: setter suffix, 1-based parameter index (which must
         * be integral for %d), then the value expression, e.g. ("Int", 2, "x") gives
         * "_sqlPreparedStatement.setInt(2, x);".
         */
        static final String PREPSTMTSET1 = NL + "_sqlPreparedStatement.set%s(%d, %s);";

        /**
         * NULL and TRANSENV have no leading line break, so they fit inline as argument text rather
         * than standing as fragments.
         */
        static final String NULL = "null";
        static final String TRANSENV = "_transenv, null";

        /**
         * Arguments are: cursor name, used twice; the rest of allocateOpen's arguments; connection
         * expression; SQL text; and two more prepareStatement arguments. The SQL is placed inside
         * a Java string literal unchanged, so it must already be escaped, and the try is left
         * open.
         */
        static final String DECLAREBLOCK1 = NL + "SqlCursor _sqlCursor=null;" + NL + "try {" + NL +
                " _sqlCursor=SqlContext.getInstance().getCursors().allocateOpen(\"%1$s\",%2$s);" + NL +
                "_sqlCursor.declare(SqlContext.getInstance().%n" +
                "getConnection(%3$s).%n" +
                "prepareStatement(%n\"%4$s\",%n%5$s,%n%6$s" + NL + "));" +
                NL + "_sqlCursor=SqlContext.getInstance().%ngetCursors().getCursor(\"%1$s\");";

        /**
         * The try is closed here, so a catch or finally must be emitted next for the output to
         * compile; a cursor that is not found throws SQLState 24001.
         */
        static final String OPENBLOCK = NL + "SqlCursor _sqlCursor=null;" + NL +
                "try {%n _sqlCursor=SqlContext.getInstance().getCursors().getCursor(" +
                "\"%1$s\");" + NL +
                "if (_sqlCursor==null) throw new java.sql.SQLException(" + NL +
                "\"Elastic PL/I SQL: 24001: Cursor '\"+\"%1$s\"+\"' not declared.\",\"24001\"" + NL +
                ");" + NL +
                "_sqlCursor.open();" + NL +
                "}";

        /**
         * CLOSEBLOCK, COMMITBLOCK, ROLLBACKBLOCK, SETCONNECTBLOCK, ASSOCBLOCK1 and ALLOCOPENBLOCK1
         * all close their try, so each must be followed by a catch or finally.
         */
        static final String CLOSEBLOCK = NL + "try {" + NL +
                "SqlContext.getInstance().getCursors().close(\"%1$s\");" + NL +
                "}";

        static final String COMMITBLOCK = NL + "try {" + NL +
                "SqlContext.getInstance().commit();" + NL +
                "}";

        static final String ROLLBACKBLOCK = NL + "try {" + NL +
                "SqlContext.getInstance().rollback();" + NL +
                "}";

        /**
         * This has no placeholders, so the emitted code needs locUrl, locDriver, locUser and
         * locPass in scope where it is inserted.
         */
        static final String CONNECTBLOCK = NL + "java.sql.Connection connection = null;" + NL +
                "try {" + NL +
                "connection = SqlContext.getInstance().connect(" + NL +
                "(String)null, " +
                "locUrl, locDriver, locUser, locPass, null" +
                ");" + NL +
                "}";

        static final String SETCONNECTBLOCK = NL + "try {" + NL +
                "SqlContext.getInstance().setConnection(%1$s);" + NL +
                "}";

        /**
         * %1$s is the connection expression and %2$s the SQL text, which goes into a string
         * literal and must already be escaped.
         */
        static final String STMNTBLOCK = NL + "java.sql.Statement _sqlStatement=null;" + NL +
                "try {" + NL +
                "_sqlStatement = " + NL +
                "SqlContext.getInstance().%n" +
                "getConnection(%1$s).%n" +
                "createStatement();" + NL +
                "_sqlStatement.execute(\"%2$s\");" + NL +
                "}";

        /**
         * This ends inside an open if(_resultSet.next()) block that holds the column assignments,
         * and a "}" must close that block before FETCHBLOCK2.
         */
        static final String FETCHBLOCK1 = NL + "SqlCursor _sqlCursor=null;" + NL +
                "try {" + NL +
                "_sqlCursor=SqlContext.getInstance().getCursors().getCursor(\"%1$s\");" + NL +
                "if(_sqlCursor==null) throw new java.sql.SQLException(" + NL +
                "\"Elastic PL/I SQL: 24000: Invalid cursor name\",\"24000\"" + NL +
                ");" + NL +
                "java.sql.ResultSet _resultSet=_sqlCursor.getResultSet();" + NL +
                "if(_resultSet==null) {" + NL +
                "throw new java.sql.SQLException(" + NL +
                "\"Elastic PL/I SQL: 02000.C3: No result-set/null found\",\"02000\"" + NL +
                ");" + NL +
                "}" + NL +
                "if(_resultSet.next()) {";

        /**
         * FETCHBLOCK2 starts with else, so it must follow the closing brace of FETCHBLOCK1's if.
         * When no row is left it throws SQLState 02000, which SQLCATCH turns into sqlcode 100. Its
         * last brace closes the try.
         */
        static final String FETCHBLOCK2 = NL + "else {" + NL +
                "throw new java.sql.SQLException(" + NL +
                "\"Elastic PL/I SQL: 02000.C4: No next row in result-set\",\"02000\"" + NL +
                ");" + NL +
                "}" + NL +
                "}";

        /**
         * The statement is declared on the cursor allocated under the name "default". %1$s is the
         * connection expression and %2$s the SQL, and the try stays open.
         */
        static final String PREPSTMTBLOCK1 = NL + "SqlCursor _sqlCursor=null;" + NL +
                "try {" + NL +
                "_sqlCursor=SqlContext.getInstance().getCursors().allocate(\"default\");" + NL +
                "_sqlCursor.declare(SqlContext.getInstance().%n" +
                "getConnection(%1$s).%n" +
                "prepareStatement(%n\"%2$s\"" +
                "));";

        /**
         * When open() returns false, SQLState 24000 is thrown; otherwise the first row's if block
         * is left open for the column code.
         */
        static final String PREPSTMTBLOCK2 = NL + "if(!_sqlCursor.open()) throw new java.sql.SQLException(" + NL +
                "\"Elastic PLI SQL: 24000: Cannot open an already" +
                " opened cursor\",\"24000\"" +
                NL +
                ");" + NL +
                "java.sql.ResultSet _resultSet=_sqlCursor.getResultSet();" + NL +
                "if(_resultSet.next()) {";

        /**
         * A second row throws state 21000 with vendor code -811, which SQLCATCH copies into
         * sqlcode. No first row gives 02000, which becomes sqlcode 100. The last two braces close
         * the else and the try.
         */
        static final String PREPSTMTBLOCK3 = NL + NL + "if(_resultSet.next()) throw new java.sql.SQLException(" + NL +
                "\"Elastic PLI SQL: 21000: Unexpected next row in " +
                "ResultSet\",\"21000\",-811" + NL +
                "); // verify no next row" + NL +
                "}" + NL +
                "else {" + NL +
                "throw new java.sql.SQLException(" + NL +
                "\"Elastic PLI SQL: 02000.C5: No next row in " +
                "resultset\",\"02000\"" + NL +
                ");" + NL +
                "}" + NL +
                "}";

        /**
         * Any exception from closing the cursor, including the 24000 thrown here, is caught by the
         * empty catch, so the finally never replaces the outcome recorded in sqlca.
         */
        static final String PREPSTMTBLOCK4 = NL + "finally {" + NL + "try {" + NL +
                "if(!_sqlCursor.close()) throw new java.sql.SQLException(" + NL +
                "\"Elastic PLI SQL: 24000: Cannot close an already " +
                "closed cursor\",\"24000\"" + NL + ");" + NL + "}" + NL +
                "catch(Exception _statementCloseException) {" + NL +
                ";" + NL + "}" + NL + "}";

        /**
         * This opens the try that PREPSTMTUPDATE2 closes; %1$s is the connection expression and
         * %2$s the SQL text.
         */
        static final String PREPSTMTUPDATE1 = NL + "java.sql.PreparedStatement _sqlPreparedStatement=null;" + NL +
                "try {" + NL +
                "_sqlPreparedStatement=SqlContext.getInstance().%n" +
                "getConnection(%1$s).%n" +
                "prepareStatement(%n\"%2$s\"" + NL + ");" + NL +
                "Object _sqlObject=null;";

        /**
         * Zero affected rows throws 02000, so SQLCATCH sets sqlcode 100 even though the update
         * ran.
         */
        static final String PREPSTMTUPDATE2 = NL + "int _rowCount=_sqlPreparedStatement.executeUpdate();" + NL +
                ":sqlca.sqlerrd(3)=_rowCount;" + NL +
                "if(_rowCount==0)" + NL + "    throw new java.sql.SQLException(" + NL +
                "\"Elastic PLI SQL: 02000.C6: No rows affected\"" +
                ",\"02000\"" + NL + ");" + NL + "}";

        static final String PREPSTMTUPDATE3 = NL + "finally {" + NL + "try {" +
                NL + "_sqlPreparedStatement.close();" + NL +
                "}" + NL + "catch(Exception _statementCloseException) {"
                + NL + ";" + NL + "}" + NL + "}";

        /**
         * The try is left open; PREPCALLSTMT2 does not close it, so a brace must follow before
         * SQLCATCH.
         */
        static final String PREPCALLSTMT1 = NL + "java.sql.CallableStatement _sqlCallableStatement=null;" +
                NL + "try {" + NL + "_sqlCallableStatement=SqlContext.getInstance().%n" +
                "getConnection(%1$s).%n" +
                "prepareCall(%n\"%2$s\"" + NL + ");";

        /**
         * Each result set is saved under the %1$s name while getMoreResults() returns true, which
         * per JDBC happens only when the next result is a ResultSet. The sqlcode 466 assignment
         * sits outside the if, so it runs whenever execute() returns without throwing.
         */
        static final String PREPCALLSTMT2 = NL + "if (_sqlCallableStatement.execute())" + NL + "{" + NL +
                "do" + NL + "{" + NL +
                "SqlContext.getInstance().getCursors().saveResultSet(" +
                NL + "\"%1$s\"" + NL +
                ", _sqlCallableStatement.getResultSet());" +
                NL + "}" + NL +
                "while (_sqlCallableStatement.getMoreResults());" + NL +
                "}" + NL +
                "sqlca.sqlcode=466;";

        static final String PREPCALLSTMT3 = NL + "finally {" + NL + "try {" +
                NL + "_sqlCallableStatement.close();" + NL +
                "}" + NL + "catch(Exception _statementCloseException) {"
                + NL + ";" + NL + "}" + NL + "}";

        // opens the SQLException catch clause: state 02000 sets sqlcode 100, anything else fills sqlca from the exception
        static final String SQLCATCH = NL + "catch (java.sql.SQLException _sqlException) {" + NL +
                "if ( \"02000\".equals(_sqlException.getSQLState()) ) {" + NL +
                "sqlca.sqlcode=100;" + NL + "}" + NL + "else {" + NL + "sqlca.sqlcode=_sqlException.getErrorCode();" + NL +
                "sqlca.sqlerrm=_sqlException.getMessage();" + NL +
                "sqlca.sqlext.sqlstate=_sqlException.getSQLState();";

        // jump to the label named by the WHENEVER action
        static final String WHENEVER = NL + " throw new Goto(:%1$s);";

        /**
         * There are three arguments in order: column index, target variable, and the column index
         * again; the if block stays open.
         */
        static final String NULLIND1 = NL + "if (_resultSet.getObject(%d) != null) {" + NL + "%s = _resultSet.getMetaData().getColumnDisplaySize(%d);";

        // parameters (quoted name, contents of an Integer array initializer)
        static final String ASSOCBLOCK1 = NL + "try {" + NL +
                "SqlContext.getInstance().getCursors().associateLocator(" + NL +
                "\"%1$s\", new Integer[]{%2$s});" +
                NL + "}";

        // parameters (cursor name, remaining allocateOpen arguments)
        static final String ALLOCOPENBLOCK1 = NL + "try {" + NL + "SqlContext.getInstance().getCursors().allocateOpen(" + NL +
                "\"%1$s\", %2$s);" +
                NL +
                "}";

        /**
         * Extra replacements are ignored and too few throw
         * java.util.MissingFormatArgumentException, so the count must match the highest
         * placeholder used.
         */
        public static String Format(String idiom, Object... replacements) {
            return String.format(idiom, replacements);
        }

}
