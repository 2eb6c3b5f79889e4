/*
 * Runs JCL jobs end to end through EBP's main in a child JVM, against a home in the test directory
 * whose ebp.properties points the data, class and JCL libraries below it. Other tests check the
 * parser, IF expressions, symbol lists, dispositions and GDG numbering directly in this JVM. setUp
 * publishes the home through the ebp.home system property and reloads both EBP's and the
 * interpreter's settings, and the AfterEach hook clears the property again. Every job step runs
 * UPPER, compiled by upper() into the class library, and what UPPER writes shows which DD reached
 * which step.
 */
package com.welbenex.jcl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedList;
import java.util.Properties;

import javax.tools.ToolProvider;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.welbenex.ebp.EBP;
import com.welbenex.testutil.ChildJava;

/**
 * A JCL job run from the command line (EBP's main) on a program, procedure, member and datasets of
 * the test's own, then the rules the run rests on: COND and IF decisions, symbol substitution, DISP
 * handling and GDG numbering.
 */
class JCLJobInterpreterTest {
	@TempDir
	File dir;

	/**
	 * ISO-8859-1 gives one byte per character, so JCL and data files hold exactly the text given;
	 * parent folders are made first because files go into procs, lib and data.
	 */
	private static void write(File f, String text) throws Exception {
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.ISO_8859_1));
	}

	/**
	 * Read with the same one-byte charset, so dataset bytes compare directly with an expected
	 * string.
	 */
	private static String read(File f) throws Exception {
		return new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
	}

	/** ebp.properties with a data, class and JCL library below dir; the settings loaded. */
	private void setUp() throws Exception {
		// The libraries, the spool and the work directory passed to EBP's main as its second
		// argument must exist before a job runs.
		for (String sub : new String[] { "data", "lib", "procs", "spool", "work" }) {
			new File(dir, sub).mkdirs();
		}
		// Paths are absolute because dir is; ebp.classes=A matches the CLASS=A that every job run
		// here codes.
		write(new File(dir, "ebp.properties"), "ebp.datalib.1=" + dir + "/data\nebp.classlib.1=" + dir + "/lib\n"
				+ "ebp.jcllib.1=" + dir + "/procs\nebp.tempspool=spool\nebp.classes=A\n");
		// The property is set before both reloads so that they pick up the ebp.properties just
		// written.
		System.setProperty("ebp.home", dir.getPath());
		EBP.ReloadConfig();
		JCLJobInterpreter.reloadConfig();
	}

	@AfterEach
	void forgetTheSettings() {
		// Without this, EBP's static settings would keep pointing at a directory that @TempDir
		// deletes after the test.
		System.clearProperty("ebp.home");
		EBP.ReloadConfig();
	}

	/** The program UPPER in the class library: stdin upper-cased, OUTFILE written, exit code PARM. */
	private void upper() throws Exception {
		// UPPER copies stdin upper-cased to stdout, then, if the outfile property is set, writes
		// "by ", the HCISTEPNAME value and, when infile is set, " from " plus that file's first
		// line; it appends only for outfile.disp mod and exits with its first argument or 0.
		write(new File(dir, "lib/UPPER.java"), "import java.io.*;\npublic class UPPER {\n"
				+ " public static void main(String[] a) throws Exception {\n"
				+ "  BufferedReader in = new BufferedReader(new InputStreamReader(System.in));\n"
				+ "  for (String l = in.readLine(); l != null; l = in.readLine()) System.out.println(l.toUpperCase());\n"
				+ "  String out = System.getProperty(\"outfile\"), src = System.getProperty(\"infile\");\n"
				+ "  if (out != null) try (PrintStream ps = new PrintStream(new FileOutputStream(out, \"mod\".equals(System.getProperty(\"outfile.disp\"))))) {\n"
				+ "   ps.println(\"by \" + System.getenv(\"HCISTEPNAME\") + (src == null ? \"\" : \" from \" + new BufferedReader(new FileReader(src)).readLine()));\n"
				+ "  }\n  System.exit(a.length > 0 ? Integer.parseInt(a[0]) : 0);\n }\n}\n");
		// The system compiler exists only on a JDK; 0 means UPPER.class was written to lib, where
		// ebp.classlib.1 points.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-d", dir + "/lib", dir + "/lib/UPPER.java"));
	}

	@Test
	void jobRunsItsStepsFromTheCommandLine() throws Exception {
		setUp();
		upper();
		// STEP4 overrides both defaults: RC=2 becomes PS1's PARM and so its condition code, and
		// the PS1.OUTFILE override replaces DSN=&OUT, so MY.OUT is never created.
		write(new File(dir, "procs/MYPROC"), "//MYPROC  PROC RC=0,OUT=MY.OUT\n//PS1     EXEC PGM=UPPER,PARM='&RC'\n"
				+ "//SYSIN   DD *\nproc data\n/*\n//SYSOUT  DD SYSOUT=*\n//OUTFILE DD DSN=&OUT,DISP=(NEW,CATLG),DCB=(RECFM=FB,LRECL=20)\n");
		write(new File(dir, "procs/MEMBER"), "//INC1    EXEC PGM=UPPER\n//SYSIN   DD *\nincluded\n/*\n//SYSOUT  DD SYSOUT=*\n");
		File jcl = new File(dir, "job1.jcl");
		// Trace: STEP1 ends with 4; STEP2's COND=(4,LT) holds only if 4 is below an earlier code,
		// so it runs; STEP3 is bypassed since 4 LE 4 holds; STEP1.RC = 4 takes the IF branch, so
		// STEP4 runs and STEP5 does not; INC1 from MEMBER follows, then STEP6 ends with 20.
		write(jcl, "//JOB1     JOB (ACCT),'TESTER',CLASS=A,MSGCLASS=X\n"
				+ "//         SET HLQ=MY\n"
				+ "//STEP1    EXEC PGM=UPPER,PARM='4'\n//SYSIN    DD *,SYMBOLS=JCLONLY\nhello &HLQ\n/*\n//SYSOUT   DD SYSOUT=*\n"
				+ "//OUTFILE  DD DSN=&HLQ..FIRST,DISP=(NEW,CATLG,DELETE)\n"
				+ "//STEP2    EXEC PGM=UPPER,COND=(4,LT)\n//INFILE   DD DSN=MY.FIRST,DISP=SHR\n"
				+ "//OUTFILE  DD DSN=MY.GDG(+1),DISP=(NEW,CATLG)\n"
				+ "//STEP3    EXEC PGM=UPPER,COND=((4,LE,STEP1),(0,GT,STEP2))\n//SYSOUT   DD SYSOUT=*\n"
				+ "//         IF (STEP1.RC = 4) THEN\n//STEP4    EXEC MYPROC,RC=2\n"
				+ "//PS1.OUTFILE DD DSN=&HLQ..PROCOUT,DISP=(MOD,CATLG)\n"
				+ "//         ELSE\n//STEP5    EXEC PGM=UPPER\n//SYSOUT   DD SYSOUT=*\n//         ENDIF\n"
				+ "//         INCLUDE MEMBER=MEMBER\n"
				+ "//STEP6    EXEC PGM=UPPER,PARM='20'\n//INFILE   DD DSN=MY.GDG(+1),DISP=OLD\n"
				+ "//OUTFILE  DD DSN=MY.FIRST,DISP=(OLD,DELETE)\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		// The codes 4, 0, 2, 0 and 20 leave 20 as the job's exit code.
		assertEquals(20, run.exitCode, run.out + run.err);
		// SYMBOLS=JCLONLY makes &HLQ in the in-stream data become MY before UPPER upper-cases it.
		assertTrue(run.out.contains("HELLO MY"), run.out);
		assertTrue(run.out.contains("STEP STEP2 ENDED CC=0"), run.out);
		assertTrue(run.out.contains("STEP STEP3 BYPASSED"), run.out);
		// A procedure step is named job step, dot, procedure step, which is also the HCISTEPNAME
		// UPPER writes.
		assertTrue(run.out.contains("STEP STEP4.PS1 ENDED CC=2"), run.out);
		assertTrue(run.out.contains("STEP STEP5 NOT RUN"), run.out);
		assertTrue(run.out.contains("INCLUDED"), run.out);
		// MY.GDG had no generations, so +1 became G0001V00; its line names MY.FIRST's first line,
		// written by STEP1.
		assertEquals("by STEP2 from by STEP1\n", read(new File(dir, "data/MY.GDG/G0001V00")));
		// DISP=MOD on a dataset that did not exist leaves only STEP4.PS1's line.
		assertEquals("by STEP4.PS1\n", read(new File(dir, "data/MY.PROCOUT")));
		Properties catalogue = new Properties();
		// The catalogue is a properties file keyed by dataset name, a dash and the attribute.
		catalogue.load(new StringReader(read(new File(dir, "data/.dcb"))));
		assertEquals("FB", catalogue.getProperty("MY.PROCOUT-recfm"), "the override keeps the DCB it does not code");
		assertEquals("20", catalogue.getProperty("MY.PROCOUT-lrecl"));
		assertFalse(new File(dir, "data/MY.OUT").exists());
		// STEP6's DISP=(OLD,DELETE) removes MY.FIRST at its normal end.
		assertFalse(new File(dir, "data/MY.FIRST").exists());
	}

	@Test
	void restartedJobTestsOnlyTheStepsThatRan() throws Exception {
		setUp();
		upper();
		File jcl = new File(dir, "restart.jcl");
		// RESTART=R2 skips R1. R3's test names R1, which never ran, so R3 runs with 2; R4 runs
		// since 4 LT 0 fails; R5's COND=(4,LT) sees only 0, 2 and 3, so it runs too.
		write(jcl, "//J        JOB CLASS=A,RESTART=R2\n//R1       EXEC PGM=UPPER,PARM='4'\n//R2       EXEC PGM=UPPER,PARM='0'\n"
				+ "//R3       EXEC PGM=UPPER,PARM='2',COND=(4,LT,R1)\n//R4       EXEC PGM=UPPER,PARM='3',COND=(4,LT,R2)\n"
				+ "//R5       EXEC PGM=UPPER,PARM='2',COND=(4,LT)\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		// 3 is R4's code, not the last step's 2, so the job ends with its highest code.
		assertEquals(3, run.exitCode, run.out + run.err);
		assertFalse(run.out.contains("STEP R1 "), run.out);
		assertTrue(run.out.contains("STEP R5 ENDED CC=2"), run.out);
	}

	@Test
	void unqualifiedProcOverrideKeepsTheProcDCB() throws Exception {
		setUp();
		upper();
		write(new File(dir, "procs/OUTP"), "//OUTP    PROC\n//PS1     EXEC PGM=UPPER\n"
				+ "//OUTFILE DD DSN=MY.OUT,DISP=(NEW,CATLG),DCB=(RECFM=FB,LRECL=20)\n");
		File jcl = new File(dir, "over.jcl");
		// An OUTFILE override without a procedure step name goes to PS1 and replaces DSN and DISP
		// only; the catalogue shows MY.POUT kept the procedure's RECFM and LRECL.
		write(jcl, "//J        JOB CLASS=A\n//S1       EXEC OUTP\n//OUTFILE  DD DSN=MY.POUT,DISP=(NEW,CATLG,DELETE)\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		assertEquals(0, run.exitCode, run.out + run.err);
		Properties catalogue = new Properties();
		catalogue.load(new StringReader(read(new File(dir, "data/.dcb"))));
		assertEquals("FB", catalogue.getProperty("MY.POUT-recfm"));
		assertEquals("20", catalogue.getProperty("MY.POUT-lrecl"));
	}

	@Test
	void unqualifiedProcDDBelongsToOneStep() throws Exception {
		setUp();
		upper();
		write(new File(dir, "procs/TWOP"), "//TWOP    PROC\n//PS1     EXEC PGM=UPPER\n//OUTFILE DD DSN=MY.P1,DISP=(NEW,CATLG)\n"
				+ "//PS2     EXEC PGM=UPPER\n//OUTFILE DD DSN=MY.P2,DISP=(NEW,CATLG)\n");
		File jcl = new File(dir, "two.jcl");
		// The unqualified OUTFILE goes to PS1; once PS2.SYSOUT names PS2, the unqualified INFILE
		// after it is added to PS2.
		write(jcl, "//J        JOB CLASS=A\n//S1       EXEC TWOP\n//OUTFILE  DD DSN=MY.MINE,DISP=(NEW,CATLG)\n"
				+ "//PS2.SYSOUT DD SYSOUT=*\n//INFILE   DD DSN=MY.MINE,DISP=SHR\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		assertEquals(0, run.exitCode, run.out + run.err);
		assertEquals("by S1.PS1\n", read(new File(dir, "data/MY.MINE")), "the first one to the first step");
		// PS2 read MY.MINE, which PS1 wrote in its place of MY.P1.
		assertEquals("by S1.PS2 from by S1.PS1\n", read(new File(dir, "data/MY.P2")), "INFILE to PS2 after PS2.SYSOUT");
	}

	@Test
	void unqualifiedThenQualifiedProcDDOfOneNameEachGoToTheirStep() throws Exception {
		setUp();
		upper();
		write(new File(dir, "procs/TWOP"), "//TWOP    PROC\n//PS1     EXEC PGM=UPPER\n//OUTFILE DD DSN=MY.P1,DISP=(NEW,CATLG)\n"
				+ "//PS2     EXEC PGM=UPPER\n//OUTFILE DD DSN=MY.P2,DISP=(NEW,CATLG)\n");
		File jcl = new File(dir, "two.jcl");
		// Each override replaces the OUTFILE of its own step instead of both landing on PS1.
		write(jcl, "//J        JOB CLASS=A\n//S1       EXEC TWOP\n//OUTFILE  DD DSN=MY.O1,DISP=(NEW,CATLG)\n"
				+ "//PS2.OUTFILE DD DSN=MY.O2,DISP=(NEW,CATLG)\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		assertEquals(0, run.exitCode, run.out + run.err);
		assertEquals("by S1.PS1\n", read(new File(dir, "data/MY.O1")));
		assertEquals("by S1.PS2\n", read(new File(dir, "data/MY.O2")));
	}

	@Test
	void concatenationAddedToAProcStepIsReadWhole() throws Exception {
		setUp();
		upper();
		write(new File(dir, "procs/TWOP"), "//TWOP    PROC\n//PS1     EXEC PGM=UPPER\n//SYSOUT  DD SYSOUT=*\n"
				+ "//OUTFILE DD DSN=MY.P1,DISP=(NEW,CATLG)\n");
		write(new File(dir, "data/MY.ADD"), "add one\n");
		write(new File(dir, "data/MY.ADD2"), "add two\n");
		File jcl = new File(dir, "cat.jcl");
		// The unnamed DD continues SYSIN as a concatenation, so UPPER reads MY.ADD and then
		// MY.ADD2 as one input.
		write(jcl, "//J        JOB CLASS=A\n//S1       EXEC TWOP\n//PS1.SYSIN DD DSN=MY.ADD,DISP=SHR\n"
				+ "//         DD DSN=MY.ADD2,DISP=SHR\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		assertEquals(0, run.exitCode, run.out + run.err);
		assertTrue(run.out.contains("ADD ONE\nADD TWO\n"), run.out);
		assertEquals("by S1.PS1\n", read(new File(dir, "data/MY.P1")));
	}

	@Test
	void newDatasetTakesTheDefaultDCBItDoesNotCode() throws Exception {
		setUp();
		upper();
		File settings = new File(dir, "ebp.properties");
		// The child JVM reads the settings when it starts, so defaults appended after setUp still
		// reach the run.
		write(settings, read(settings) + "ebp.dcb.recfm=FB\nebp.dcb.charset=IBM1047\n");
		File jcl = new File(dir, "dflt.jcl");
		// No DCB is coded, so FB and IBM1047 in the catalogue can only come from the ebp.dcb
		// defaults.
		write(jcl, "//J        JOB CLASS=A\n//S1       EXEC PGM=UPPER\n//D1       DD DSN=MY.D1,DISP=(NEW,CATLG)\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		assertEquals(0, run.exitCode, run.out + run.err);
		Properties catalogue = new Properties();
		catalogue.load(new StringReader(read(new File(dir, "data/.dcb"))));
		assertEquals("FB", catalogue.getProperty("MY.D1-recfm"));
		assertEquals("IBM1047", catalogue.getProperty("MY.D1-charset"));
	}

	/**
	 * Parses without running: a job card goes in front, any parse error fails the test, and the
	 * last step is returned.
	 */
	private static StepCard stepWithCond(String jcl) throws Exception {
		File f = File.createTempFile("cond", ".jcl");
		Files.write(f.toPath(), ("//J JOB\n" + jcl).getBytes(StandardCharsets.ISO_8859_1));
		LinkedList<String> errors = new LinkedList<String>();
		JobCard job = JCLParser.processJob(1, new EchoInputStream(f, new LinkedList<String>(), true), errors);
		assertTrue(errors.isEmpty(), errors.toString());
		return job.jobSteps.getLast();
	}

	@Test
	void condBypassesWhenAnyTestHolds() throws Exception {
		setUp();
		// stepCond is (8,EQ,S0) and its next is (4,LT); (4,LT) bypasses when 4 is less than the
		// code, so 5 bypasses and 4 does not, and (8,EQ,S0) bypasses only on 8.
		StepCard step = stepWithCond("//S1 EXEC PGM=X,COND=((4,LT),(8,EQ,S0))\n");
		StepCard.StepCardCond lt = step.stepCond.next;
		assertTrue(lt.ifBypass(5));
		assertFalse(lt.ifBypass(4));
		assertEquals("S0", step.stepCond.stepCardCondStepName);
		assertTrue(step.stepCond.ifBypass(8));
		assertFalse(step.stepCond.ifBypass(0));
		assertFalse(step.stepCond.anyEVEN());
		assertTrue(stepWithCond("//S1 EXEC PGM=X,COND=((4,LT),EVEN)\n").stepCond.anyEVEN());
	}

	@Test
	void commentBetweenContinuationsIsPassedOver() throws Exception {
		assertEquals("RC=3", stepWithCond("//C1 EXEC PGM=X,\n//* note\n//            PARM='RC=3'\n").stepParm);
	}

	@Test
	void jcsDeckGivesStepsWithTheirFilesAndData() throws Exception {
		setUp();
		File f = new File(dir, "vse.jcs");
		write(f, "* $$ JOB JNM=VSEJOB\n// JOB VSEJOB\n// DLBL OUTFILE,'V.OUT',0,SD\n// EXEC UPPER,PARM='5'\nvse data\n/*\n"
				+ "// EXEC PGM=OTHER\n/&\n// EXEC PGM=AFTER\n");
		LinkedList<String> errors = new LinkedList<String>();
		JobCard job = JCSParser.processJob(3, new EchoInputStream(f, null, false), errors);
		assertTrue(errors.isEmpty(), errors.toString());
		assertEquals("VSEJOB", job.getJobName());
		assertEquals(2, job.jobSteps.size(), "the deck ends at /&");
		StepCard first = job.jobSteps.getFirst();
		assertEquals("UPPER", first.stepPgm);
		assertEquals("5", first.stepParm);
		assertEquals("V.OUT", first.stepDDs.get(0).ddDSN);
		assertEquals(DDCard.Disp.MOD, first.stepDDs.get(0).ddDispStatus);
		// The in-stream data becomes a second DD after the DLBL one.
		assertEquals("[vse data]", first.stepDDs.get(1).ddImmediateData.toString());
		assertEquals("OTHER", job.jobSteps.getLast().stepPgm);
		assertTrue(job.jobSteps.getLast().stepDDs.isEmpty());
	}

	@Test
	void ifExpressionsReadTheStepSymbols() {
		// S1 ran with RC 4, S2 did not run, S3 has an abend code.
		NameValue symbols = new NameValue(NameValue.SymType.PARAMETER, "S1.RC").set(4)
				.append(new NameValue(NameValue.SymType.PARAMETER, "S1.RUN").set(true))
				.append(new NameValue(NameValue.SymType.PARAMETER, "S2.RUN").set(false))
				.append(new NameValue(NameValue.SymType.PARAMETER, "S3.ABENDCC").set(2));
		assertTrue(new Expression("(S1.RC = 4)").evaluate(symbols));
		assertTrue(new Expression("S1.RC GT 0 & S1.RUN").evaluate(symbols));
		assertFalse(new Expression("S1.RC < 4 | S2.RUN").evaluate(symbols));
		// S3.ABEND holds because S3.ABENDCC is set; S1 has none. Word and sign operators (GT, &,
		// |, NOT, AND) are both read.
		assertTrue(new Expression("NOT S2.RUN AND S3.ABEND").evaluate(symbols));
		assertFalse(new Expression("S1.ABEND").evaluate(symbols));
		assertFalse(new Expression("S9.RC = 0").evaluate(symbols), "a step that did not run has no RC");
		IfThenElseCard ifCard = new IfThenElseCard(null, null, new Expression("S1.RC <= 4"));
		assertTrue(ifCard.isTaken(symbols));
		// An ELSE built from its IF is taken only when the IF is not; S1.RC <= 4 holds here.
		assertFalse(new IfThenElseCard(ifCard).isTaken(symbols), "ELSE is taken when IF is not");
	}

	@Test
	void ifComparesTruthValues() {
		NameValue symbols = new NameValue(NameValue.SymType.PARAMETER, "S1.RUN").set(true)
				.append(new NameValue(NameValue.SymType.PARAMETER, "S2.RUN").set(false));
		assertTrue(new Expression("S1.RUN = TRUE").evaluate(symbols));
		assertTrue(new Expression("S2.RUN = FALSE").evaluate(symbols));
		// S1.ABEND, with no ABENDCC symbol, is false and so NE TRUE.
		assertTrue(new Expression("S1.ABEND NE TRUE").evaluate(symbols));
		assertFalse(new Expression("S1.RUN = FALSE").evaluate(symbols));
	}

	@Test
	void outputReferenceFindsTheStatementInTheNamedStep() throws Exception {
		setUp();
		upper();
		File jcl = new File(dir, "out.jcl");
		// OUTPUT=*.S1.REPORT refers back to the OUTPUT statement REPORT in step S1; the job still
		// ends with S2's 3.
		write(jcl, "//J        JOB CLASS=A\n//S1       EXEC PGM=UPPER\n//REPORT   OUTPUT CLASS=A\n"
				+ "//S2       EXEC PGM=UPPER,PARM='3'\n//SYSOUT   DD SYSOUT=A,OUTPUT=*.S1.REPORT\n");
		ChildJava run = ChildJava.run(dir, "com.welbenex.ebp.EBP", jcl.getPath(), dir + "/work");
		assertEquals(3, run.exitCode, run.out + run.err);
		assertTrue(run.out.contains("STEP S2 ENDED CC=3"), run.out);
	}

	@Test
	void symbolsAreReplacedFirstMatchFirst() {
		NameValue symbols = new NameValue(NameValue.SymType.PARAMETER, "HLQ").set("PROD")
				.append(new NameValue(NameValue.SymType.PARAMETER, "ENV").set("&HLQ.X"))
				.append(new NameValue(NameValue.SymType.PARAMETER, "HLQ").set("TEST"));
		// The first period after a name ends the symbol and is dropped, so "..DATA" keeps one
		// period; ENV's value is replaced again, giving PRODX.A; && and the unknown &NONE stay as
		// written.
		assertEquals("PROD.DATA", symbols.replace("&HLQ..DATA"));
		assertEquals("PRODDATA", symbols.replace("&HLQ.DATA"));
		assertEquals("PRODX.A", symbols.replace("&ENV..A"));
		assertEquals("&&TEMP.&NONE", symbols.replace("&&TEMP.&NONE"));
		NameValue front = new NameValue(NameValue.SymType.PARAMETER, "HLQ").set("USER");
		// The two-argument constructor puts front ahead, so USER wins, and trim leaves a single
		// HLQ.
		NameValue all = new NameValue(front, symbols);
		assertEquals("USER", all.replace("&HLQ"));
		assertEquals(1, countNamed(all.trim(), "HLQ"));
		symbols.prepend(front);
		assertEquals("USER", symbols.replace("&HLQ"));
	}

	private static int countNamed(NameValue list, String name) {
		int n = 0;
		for (NameValue nv : list) {
			n += name.equals(nv.name) ? 1 : 0;
		}
		return n;
	}

	/**
	 * A DD named OUT with the given DSN, generation or member suffix and DISP parts; null leaves a
	 * part uncoded.
	 */
	private DDCard dd(String dsn, String gen, String status, String normal, String abnormal) {
		DDCard dd = new DDCard(null, 7);
		dd.setDDName("OUT");
		dd.setDDDSN(dsn, gen);
		dd.setDDDisp(status, normal, abnormal);
		return dd;
	}

	@Test
	void dispositionsCreateFindAndDeleteDatasets() throws Exception {
		setUp();
		File ds = new File(dir, "data/MY.NEW");
		// carryOutDisposition returns true on failure; with true first it applies the status, so
		// NEW creates data/MY.NEW.
		DDCard dnew = dd("MY.NEW", null, "NEW", "CATLG", "DELETE");
		assertFalse(dnew.carryOutDisposition(true, false));
		assertTrue(ds.exists());
		assertTrue(dd("MY.MISSING", null, "OLD", "KEEP", null).carryOutDisposition(true, false), "OLD needs the dataset");
		DDCard dold = dd("MY.NEW", null, "OLD", "DELETE", "KEEP");
		assertFalse(dold.carryOutDisposition(true, false));
		assertEquals(ds.getPath(), dold.absolutePath);
		// With false first, the second argument picks the end: false applies the abnormal KEEP,
		// true the normal DELETE.
		assertFalse(dold.carryOutDisposition(false, false), "abnormal end keeps");
		assertTrue(ds.exists());
		assertFalse(dold.carryOutDisposition(false, true), "normal end deletes");
		assertFalse(ds.exists());
		// The member in parentheses makes MY.PDS a directory holding the file MEM1.
		DDCard member = dd("MY.PDS", "(MEM1)", "NEW", "CATLG", null);
		assertFalse(member.carryOutDisposition(true, false));
		assertTrue(new File(dir, "data/MY.PDS/MEM1").isFile());
		// Uncoded abnormal disposition is DELETE for NEW and KEEP for SHR.
		assertEquals(DDCard.Disp.DELETE, dd("A", null, "NEW", null, null).ddDispAbnormal);
		assertEquals(DDCard.Disp.KEEP, dd("A", null, "SHR", null, null).ddDispAbnormal);
	}

	@Test
	void gdgGenerationsNumberFromTheNewestAndKeepTheLimit() throws Exception {
		setUp();
		File gdg = new File(dir, "data/MY.G");
		gdg.mkdirs();
		// Created out of order, so numbering must follow the highest number, not the listing
		// order.
		for (String g : new String[] { "G0001V00", "G0003V00", "G0002V00" }) {
			new File(gdg, g).createNewFile();
		}
		DDCard probe = new DDCard(null, 8);
		// Newest is 3: +1 gives 4, 0 gives 3, -1 gives 2.
		assertEquals("G0004V00", probe.mapGDG(gdg.getPath(), 1));
		assertEquals("G0003V00", probe.mapGDG(gdg.getPath(), 0));
		assertEquals("G0002V00", probe.mapGDG(gdg.getPath(), -1));
		assertNull(probe.mapGDG(new File(gdg, "G0001V00").getPath(), 0));
		File versioned = new File(dir, "data/MY.V");
		versioned.mkdirs();
		new File(versioned, "G0005V01").createNewFile();
		assertEquals("G0005V01", probe.mapGDG(versioned.getPath(), 0), "the newest keeps its version");
		DDCard next = dd("MY.G", "(+1)", "NEW", "CATLG", "DELETE");
		next.ddDCB.setLimit(2);
		assertFalse(next.carryOutDisposition(true, false));
		// The new generation is written as P0001V00; at the normal end G0004V00 exists, G0002V00
		// is removed and G0003V00 stays.
		assertTrue(next.absolutePath.endsWith("P0001V00"), next.absolutePath);
		assertFalse(next.carryOutDisposition(false, true));
		assertTrue(new File(gdg, "G0004V00").exists());
		assertFalse(new File(gdg, "G0002V00").exists(), "LIMIT 2 drops the oldest");
		assertTrue(new File(gdg, "G0003V00").exists());
	}
}
