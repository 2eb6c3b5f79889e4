/*
 * Runs the transaction command preprocessor on small PL/I sources and checks the Java that
 * replaces each EXEC CICS command. A shared helper writes each source as menu.pli, resets the
 * shared error state, parses the file with ErrorHandler as listener and returns what EPLETPActions
 * writes. Most tests split that text on "END EXEC;" so that each command's block can be checked
 * alone. Some tests pass the output on to the EPLICompilerTest helpers; the assertions treat the
 * results as a return code, the generated Java, and javac's messages, which must be empty.
 */
package com.welbenex.epli.etppp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.welbenex.epli.EPLICompiler;
import com.welbenex.epli.EPLICompilerTest;
import com.welbenex.epli.ErrorHandler;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.antlr.v4.runtime.CharStreams;
import org.antlr.v4.runtime.CommonTokenStream;
import org.antlr.v4.runtime.tree.ParseTree;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The transaction command preprocessor stage as EPLICompiler.Compile runs it (behind its licence
 * check): PLETPT/PLETP and EPLETPActions, on a PL/I source of the test's own.
 */
public class TransactionPreprocessorTest {

	@TempDir
	Path dir;

	/**
	 * Every call overwrites menu.pli and resets the shared counters and return code, so a test
	 * that calls it twice checks only the state left by the second call.
	 */
	private String preprocess(String source) throws Exception {
		Path file = dir.resolve("menu.pli");
		Files.write(file, source.getBytes(StandardCharsets.UTF_8));
		ErrorHandler.StatsReset();
		EPLICompiler.SetRC(-2);
		EPLICompiler.CompUnitPush(file.toString());
		PLETPT lexer = new PLETPT(CharStreams.fromPath(file));
		lexer.removeErrorListeners();
		lexer.addErrorListener(ErrorHandler.INSTANCE);
		PLETP parser = new PLETP(new CommonTokenStream(lexer));
		parser.removeErrorListeners();
		parser.addErrorListener(ErrorHandler.INSTANCE);
		ParseTree tree = parser.compilationUnit();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream ps = new PrintStream(out, true, "UTF-8");
		new EPLETPActions(ps).visit(tree);
		// The stream already flushes automatically, but flushing again makes sure all text is in
		// the buffer before it is turned into a string.
		ps.flush();
		return out.toString("UTF-8");
	}

	@Test
	public void turnsCommandsIntoServiceCalls() throws Exception {
		String out = preprocess(
				"DCL STATE CHAR(10);\n" +
				"EXEC CICS SEND MAP('MENUMAP') MAPSET('MENUSET') MAPONLY ERASE;\n" +
				"EXEC CICS LINK PROGRAM('SUBPGM') COMMAREA(STATE);\n" +
				"EXEC CICS WRITEQ TS QUEUE('Q1') FROM(STATE) ITEM(1);\n" +
				"EXEC CICS RETURN TRANSID('MENU') COMMAREA(STATE);\n" +
				"X = 'EXEC CICS IN A STRING';\n");
		// There are four commands, so there are four "END EXEC;" markers; the fifth piece is the
		// text after the last command.
		String[] blocks = out.split("END EXEC;");
		assertEquals(5, blocks.length);
		assertTrue(out.startsWith("DCL STATE CHAR(10);\n"), out);
		// Option names become a string array in source order. Option values go into a parallel
		// Object array, where options without a value, such as MAPONLY and ERASE, are null.
		assertTrue(blocks[0].contains("TransactionTags.valueOf(new String[] {\"MAP\",\"MAPSET\",\"MAPONLY\",\"ERASE\"});"), blocks[0]);
		assertTrue(blocks[0].contains("new Object[] {\"MENUMAP\",\"MENUSET\",null,null};"), blocks[0]);
		assertTrue(blocks[0].contains("_transenv.obtainServiceBasicMappingSupport(null).sendMap(_transenv,_transactionTags,_transactionParameters);"), blocks[0]);
		// A variable operand is written as a host reference such as :STATE, while a quoted literal
		// becomes a Java string.
		assertTrue(blocks[1].contains("{\"PROGRAM\",\"COMMAREA\"}") && blocks[1].contains("{\"SUBPGM\",:STATE}"), blocks[1]);
		assertTrue(blocks[1].contains("_transenv.obtainServiceProgramControl(null).link("), blocks[1]);
		// Each command type sets its own function code on the exception; the test pins the exact
		// code for LINK.
		assertTrue(blocks[1].contains("_transactionException.setFcn(0x0E02)"), blocks[1]);
		assertTrue(blocks[2].contains("obtainServiceTemporaryStorageControl(null).writeQueue(") && blocks[2].contains("{\"Q1\",:STATE,1}"), blocks[2]);
		// RETURN maps to returnProgram on the program control service.
		assertTrue(blocks[3].contains("obtainServiceProgramControl(null).returnProgram("), blocks[3]);
		// the lines after each statement keep their numbers; text that only mentions the words stays
		assertEquals("\n%POP;\n%LINE (6);\nX = 'EXEC CICS IN A STRING';\n", blocks[4]);
	}

	@Test
	public void handlersAndAbendsGoToTheProgramsContext() throws Exception {
		String out = preprocess(
				"EXEC CICS HANDLE CONDITION NOTFND QIDERR;\n" +
				"EXEC CICS IGNORE CONDITION LENGERR;\n" +
				"EXEC CICS HANDLE ABEND PROGRAM('ABPGM');\n" +
				"EXEC CICS HANDLE ABEND CANCEL;\n" +
				"NOQ: EXEC CICS ABEND ABCODE('X1');\n");
		String[] blocks = out.split("END EXEC;");
		// HANDLE CONDITION with several names gives one registerHandler call for each name, in
		// order, each with a null procedure pointer.
		assertTrue(blocks[0].contains("_context.registerHandler(\"NOTFND\",(com.welbenex.ecs.exec.ProcedurePointer) null);\n"
				+ "_context.registerHandler(\"QIDERR\",(com.welbenex.ecs.exec.ProcedurePointer) null);"), blocks[0]);
		assertTrue(blocks[1].contains("_context.ignoreHandler(\"LENGERR\");"), blocks[1]);
		assertTrue(blocks[2].contains("_context.registerHandlerAbend(\"ABPGM\");") && blocks[2].contains("setFcn(0x0E0E)"), blocks[2]);
		assertTrue(blocks[3].contains("_context.registerHandlerAbendCancel();"), blocks[3]);
		// HANDLE and IGNORE go to the program's context; they must not turn into calls on the
		// program control service.
		assertTrue(!out.contains("obtainServiceProgramControl(null).handle") && !out.contains("obtainServiceProgramControl(null).ignore"), out);
		// the label stays on the statement that replaces the command
		assertTrue(blocks[4].contains("%NOCOMMENT;\nNOQ: EXEC JAVA") && blocks[4].contains("setFcn(0x0E0C)"), blocks[4]);
	}

	@Test
	public void outputOperandsAreAssignedBackAndLiteralsStay() throws Exception {
		String out = preprocess(
				"EXEC CICS READQ TS QUEUE('Q1') INTO(REC) LENGTH(LEN) ITEM(1) NUMITEMS(NUM);\n" +
				"EXEC CICS GETMAIN SET(P) FLENGTH(100) INITIMG('0a'X);\n" +
				"EXEC CICS RECEIVE MAP('M') INTO(MAPI);\n");
		String[] blocks = out.split("END EXEC;");
		// Literals such as ITEM(1) stay as values in the Object array, while INTO, LENGTH and
		// NUMITEMS are passed as host references.
		assertTrue(blocks[0].contains("new Object[] {\"Q1\",:REC,:LEN,1,:NUM};"), blocks[0]);
		// Only the variable operands are copied back, each by its own index in the array: REC from
		// index 1, LEN from 2 and NUM from 4. The literal at index 3 is skipped.
		assertTrue(blocks[0].contains("readQueue(_transenv,_transactionTags,_transactionParameters);\n:REC = _transactionParameters[1];\n"
				+ ":LEN = _transactionParameters[2];\n:NUM = _transactionParameters[4];\n\n"), blocks[0]);
		// SET is an output-only operand and gets null. FLENGTH(100) becomes 100, and the hex
		// literal '0a'X becomes a one-element byte array.
		assertTrue(blocks[1].contains("new Object[] {null,100,new byte[] {(byte) 0x0a,}};"), blocks[1]);
		// a RECEIVE ends in the AID's condition, which its operands are assigned back before
		assertTrue(blocks[2].contains("receiveMap(_transenv,_transactionTags,_transactionParameters);\n"
				+ "} catch (com.welbenex.etp.transaction.exception.AIDException _aidException) {\n:MAPI = _transactionParameters[1];\nthrow _aidException;\n}\n"
				+ ":MAPI = _transactionParameters[1];\n"), blocks[2]);
	}

	/** RESP and RESP2 get EIBRESP and EIBRESP2 when the command ends, normally or not, and the condition is not raised. */
	@Test
	public void respOptionsTakeTheResponseInsteadOfTheCondition() throws Exception {
		// RESP and RESP2 are not listed among the option names, so only FILE, INTO and RIDFLD
		// reach the service.
		String out = preprocess("EXEC CICS READ FILE('KSDS') INTO(REC) RIDFLD(KEY) RESP(RC) RESP2(RC2);\n");
		// parts[0] holds the normal path; parts[1] starts in the handler for the transaction
		// exception.
		String[] parts = out.split("catch \\(com.welbenex.etp.transaction.exception.TransactionException _transactionException\\)");
		assertTrue(parts[0].contains("{\"FILE\",\"INTO\",\"RIDFLD\"}") && parts[0].contains("{\"KSDS\",:REC,:KEY}"), parts[0]);
		assertTrue(parts[0].contains("DEFAULT_ERROR_MESSAGE;\n:RC = __dfheiblk.eibresp;\n:RC2 = __dfheiblk.eibresp2;\n"), parts[0]);
		// The handler text runs up to the catch for Throwable, so the checks apply only to the
		// transaction exception's handler.
		String caught = parts[1].split("catch \\(java.lang.Throwable")[0];
		assertTrue(caught.contains("getExceptionText();\n:RC = __dfheiblk.eibresp;\n:RC2 = __dfheiblk.eibresp2;\n"), caught);
		assertTrue(!caught.contains("handleException"), caught);
	}

	/** After THEN the command is the IF's unit (a CLEAR's RC must not start PRET), and an ELSE follows it; the Java javac takes. */
	@Test
	public void aCommandAfterThenIsTheUnitAndElseFollows() throws Exception {
		// The first IF has no ELSE. The second IF has an ELSE after the command, which must attach
		// to the same IF in the generated Java.
		String out = preprocess(" PRET: PROC OPTIONS(MAIN);\n   DCL RC FIXED BIN(31);\n   DCL NAME CHAR(12);\n"
				+ "   IF RC = 0 THEN EXEC CICS START TRANSID('PRET') FROM(NAME) LENGTH(12);\n"
				+ "   IF RC = 0 THEN EXEC CICS RETURN; ELSE RC = 2;\n END PRET;\n");
		assertEquals(0, EPLICompilerTest.compile(dir, true, out));
		String java = EPLICompilerTest.generated(dir);
		// Splitting on the generated if header gives three pieces when exactly two IFs were
		// generated.
		String[] ifs = java.split("if \\(\\(rc\\.equals\\(Integer\\.valueOf\\(\\(int\\)0\\)\\)\\)\\) \\{");
		assertEquals(3, ifs.length, java);
		assertTrue(ifs[1].matches("(?s)\\s+\\{ // EXEC JAVA.*\\.start\\(.*"), ifs[1]);
		// The EXEC JAVA block closes before "} else {", so RC = 2 runs only when the test fails.
		assertTrue(ifs[2].matches("(?s)\\s+\\{ // EXEC JAVA.*\\.returnProgram\\(.*\\} // of EXEC JAVA\\s+\\} else \\{\\s+rc = Integer\\.valueOf\\(\\(int\\)2\\);.*"), ifs[2]);
		assertEquals("", EPLICompilerTest.javac(dir));
	}

	/** After WHEN or OTHERWISE the command is the unit, and after ON it is the ON unit, run when the condition is raised; the Java javac takes. */
	@Test
	public void aCommandAfterWhenOtherwiseOrOnIsTheUnit() throws Exception {
		// The ON ERROR unit, the WHEN (0) unit and the OTHERWISE unit are each a single command.
		String out = preprocess(" PRET: PROC OPTIONS(MAIN);\n   DCL RC FIXED BIN(31);\n   DCL NAME CHAR(12);\n   ON ERROR EXEC CICS RETURN;\n"
				+ "   SELECT (RC); WHEN (0) EXEC CICS START TRANSID('PRET') FROM(NAME) LENGTH(12);\n"
				+ "   OTHERWISE EXEC CICS RETURN; END;\n END PRET;\n");
		assertEquals(0, EPLICompilerTest.compile(dir, true, out));
		String java = EPLICompilerTest.generated(dir);
		// The ON unit is generated as a handler method, and the text between its header and its
		// closing marker is checked on its own.
		String handler = java.split("public void handler\\(Condition _condition\\) \\{")[1].split("\\} // of handler")[0];
		assertTrue(handler.matches("(?s)\\s+// BEGIN\\w*\\s+\\{\\s+\\{ // EXEC JAVA.*\\.returnProgram\\(.*"), handler);
		// WHEN (0) becomes case 0 and OTHERWISE becomes default, each holding an EXEC JAVA block.
		assertTrue(java.matches("(?s).*case 0:\\s+\\{ // EXEC JAVA.*\\.start\\(.*break;\\s+default:\\s+\\{ // EXEC JAVA.*\\.returnProgram\\(.*"), java);
		assertEquals("", EPLICompilerTest.javac(dir));
	}

	/** A command in an ON unit reads an automatic variable the procedure also sets through the Pointer it is then held in: its value at the time. */
	@Test
	public void aCommandInAnOnUnitReadsAnAutomaticVariable() throws Exception {
		// MSG is set before and after the ON statement, so the ON unit must read the variable
		// itself rather than a copy.
		String out = preprocess(" H4P: PROC OPTIONS(MAIN);\n   DCL MSG CHAR(40);\n   MSG = 'ZD UNIT';\n"
				+ "   ON ZERODIVIDE EXEC CICS WRITEQ TS QUEUE('H4PRETQ') FROM(MSG) LENGTH(40);\n   MSG = 'ZD AGAIN';\n END H4P;\n");
		assertEquals(0, EPLICompilerTest.compile(dir, true, out));
		// The FROM operand is passed as msg.ref(), not as a value taken when the handler was
		// built.
		assertTrue(EPLICompilerTest.generated(dir).contains("new Object[] {\"H4PRETQ\",msg.ref(),40};"), EPLICompilerTest.generated(dir));
		assertEquals("", EPLICompilerTest.javac(dir));
	}

	@Test
	public void reportsUnknownCommands() throws Exception {
		// System.err is swapped to capture ErrorHandler's messages and put back in finally, so a
		// failing preprocess does not leave later tests writing to the buffer.
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true, "UTF-8"));
		try {
			preprocess("EXEC CICS FROBNICATE THING(1);\nEXEC CICS LINK PROGRAM('X';\nEXEC CICS HANDLE CONDITION NOTFND(NOQ);\n");
		} finally {
			System.setErr(err);
		}
		String messages = captured.toString("UTF-8");
		// In "EXEC CICS LINK PROGRAM('X';" the ';' is character 27, where the missing ')' was
		// expected, so the syntax error is reported at column 27.
		assertTrue(messages.contains("menu.pli 1: (Col 1) 0430E"), messages);
		assertTrue(messages.contains("menu.pli 2: (Col 27) 0200E Syntax error"), messages);
		// a label handler has no case in the generated code to go to
		assertTrue(messages.contains("menu.pli 3: (Col 1) 0336W Not supported: a label as handler, NOTFND(NOQ)"), messages);
	}
}
