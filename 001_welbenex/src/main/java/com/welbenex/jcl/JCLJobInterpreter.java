/*
 * Runs JCL-style batch jobs in the ZOS dialect as host processes. The static canThisRun parses the
 * deck, expands INCLUDE members and cataloged procedures, applies scheduling rules and locks the
 * datasets the job names. The parse tree, card echo, error list and proc status pass between
 * phases through JobInput's remember/recall slots. scan opens msgPrintStream and reports deck
 * errors, so it has to run before analyze and execute. analyze settles the job class. execute
 * walks the steps, expands each PROC in place, evaluates COND, locks each step's datasets, turns
 * DDs into -D properties and standard streams, then finds and starts the program. Library paths,
 * command prefixes, debug ports and system symbols are static, so every interpreter shares them.
 */
package com.welbenex.jcl;

import com.welbenex.ebp.EBP;
import com.welbenex.ebp.EBPPlex;
import com.welbenex.ebp.JobClass;
import com.welbenex.ebp.JobGroup;
import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobInput.Remembered;
import com.welbenex.ebp.JobOutput;
import com.welbenex.ebp.Resource;
import com.welbenex.ecs.isamsql.DCB;
import com.welbenex.pgm.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

public class JCLJobInterpreter extends JobInterpreter {

	/**
	 * Command prefixes are split on single spaces when argument lists are built, so javacommand
	 * "java -Xss4m" becomes two leading arguments. javadebugport is null when the property is
	 * absent or "off", and then no debug agent is ever added.
	 */
	private static String javacommand, javajarcommand, javadebugport;
	/**
	 * Debug ports claimed by running steps. prepareForDebugging keeps the list ascending by
	 * inserting each claim at its slot, under the list's own monitor; finishedDebugging removes
	 * the claim again.
	 */
	private static Vector<Integer> javaDebugPortsInUse = new Vector<Integer>();
	/**
	 * Only the first character of javadebugsuspend reaches the jdwp suspend= option, e.g. "no"
	 * gives "n". An empty javadebugjobstep debugs every step; otherwise only steps whose job name
	 * or step name contains it get a debug port.
	 */
	private static String javadebugsuspend, javadebugjobstep;
	/**
	 * Relative to the home directory; added to the classpath only for programs found as
	 * package-style class files below a search root.
	 */
	private static final String LLKPARSERJAR = "WEB-INF/lib/antlr-runtime-4.6.jar";
	/**
	 * Property prefix for system symbols: "ebp.parmlib.HLQ" defines symbol HLQ for every job.
	 */
	private static final String PARMLIBPROPERTY = "ebp.parmlib.";
	/**
	 * Property prefix for program aliases: "ebp.alias.X" maps PGM=X to another program and
	 * optional leading PARM words.
	 */
	private static final String PGMALIASPROPERTY = "ebp.alias.";
	/**
	 * Limit passed to String.split for PARM words, clamped to 1..256 by reloadConfig; the value
	 * 254 with a java command passes the whole PARM as one argument instead.
	 */
	private static int parmcount = 256;
	/**
	 * Whether an empty PARM still passes one empty argument; a "parmempty" property makes it true
	 * only for "yes" in any case.
	 */
	private static boolean parmempty = true;
	/**
	 * Search roots loaded by reloadConfig; both constructors and canThisRun reload when any of
	 * SystemLib, JCLLib or ClassLib is still null.
	 */
	private static String[] SystemLib = null;
	private static String[] JCLLib = null;
	public static String[] DataLib = null;
	public static String[] ClassLib = null;
	public static String TempSpoolDir = null;
	/**
	 * Built once, by the first default construction; it holds dynamic date/time and job symbols
	 * plus the parmlib symbols from properties.
	 */
	private static NameValue systemSymbols = null;
	private static NameValue pgmAliases = null;
	/**
	 * Static, so one value serves every interpreter in the JVM; null means the current step runs
	 * without a debugger.
	 */
	private static Integer stepDebugPort = null;
	
	/**
	 * Execution phase of this interpreter; getReturnCode gives a value only once execute has
	 * reached AFTER.
	 */
	private enum Status {
		BEFORE,
		DURING,
		AFTER
	}
	private Status execStatus;
	/**
	 * Starts at -4 so getReturnCode can tell that no step ever raised it and report 0 instead.
	 * Step exits raise it upward; failures force it to -1 or -2.
	 */
	private int highestJobRC;
	/**
	 * Echo of every card read, plus a header line per proc or include member; scan matches error
	 * line numbers against this list, and CardIterator replays it for sort steps.
	 */
	public LinkedList<String> jclCards;
	/**
	 * Procs and INCLUDE members already read for this job, keyed by name exactly as written, so
	 * each member file is parsed only once.
	 */
	public ConcurrentHashMap<String, ProcCard> catalogedProcedures;

	/**
	 * canThisRun builds this variant only to parse and expand a deck. keepGoing is false, so its
	 * execute loop would not start a step. It is also where the shared system symbols and aliases
	 * are first built.
	 */
	public JCLJobInterpreter() {
		// default constructor
		super(null, null, null);
		exitValue = null;
		keepGoing = false;
		highestJobRC = -4;
		execStatus = Status.BEFORE;
		jclCards = new LinkedList<String>();
		catalogedProcedures = new ConcurrentHashMap<String, ProcCard>();
		setDialect(JobInterpreter.Dialects.ZOS);
		if (systemSymbols == null) {
			systemSymbols = InitSymbols();
		}
		if (pgmAliases == null) {
			pgmAliases = ReInitSymbols(null, PGMALIASPROPERTY);
		}
	}

	/**
	 * Ordered by severity in checkProcs and expand1Include: MISSING outranks MISSINGKEEPGOING,
	 * which outranks EXPANDED. The middle value means a member is missing but a COND with EVEN
	 * lets the job continue.
	 */
	public static enum ProcCheckStatus {
		EXPANDED, MISSING, MISSINGKEEPGOING
	}

	/**
	 * Running interpreter for one job. Unlike the default constructor it leaves jclCards to be
	 * recalled by scan. It starts with keepGoing true, so execute will run steps until pleaseStop,
	 * pleaseCheckpoint or a failure clears it.
	 */
	public JCLJobInterpreter(String workingdirectory, JobInput jobinput, JobOutput joboutput) {
		super(workingdirectory, jobinput, joboutput);
		exitValue = null;
		highestJobRC = -4;
		execStatus = Status.BEFORE;
		setDialect(JobInterpreter.Dialects.ZOS);
		if (SystemLib==null || JCLLib==null || ClassLib==null) {
			reloadConfig();
		}
		keepGoing = true;
	}

	/**
	 * Reads all library roots and launch settings from the properties into the static fields. A
	 * missing library or an unwritable temp spool directory is only logged, never fatal, so a job
	 * can still be accepted and fail later when it looks for a program.
	 */
	public static void reloadConfig() {
		SystemLib = Utils.SystemLib(null);
		if (SystemLib.length == 0) {
			EBP.log(true, "HCI827W");
		}
		ClassLib = Utils.ClassLib(null);
		if (ClassLib.length == 0) {
			EBP.log(true, "HCI829W");
		}
		DataLib=Utils.DataLib(true);
		if (DataLib.length==0)
		{
			EBP.log(true,"HCI824W");
		}
		TempSpoolDir = EBP.replaceEnv(EBP.getPropertyString("tempspool"))[0];
		String tsd;
		// A path starting with '/' or with a drive colon at index 1 is taken as absolute, e.g.
		// "/var/spool" or "C:\\spool". Anything else, such as "spool", is placed under the home
		// directory.
		if ((TempSpoolDir != null && TempSpoolDir.length() > 1 && TempSpoolDir.charAt(0) == '/') || (TempSpoolDir.length()>2 && TempSpoolDir.charAt(1)==':')) {
			tsd = TempSpoolDir;
		} else {
			tsd = EBP.getHome() + File.separator + TempSpoolDir;
		}
		File t = new File(tsd);
		if (!t.exists() || !t.canWrite()) {
			EBP.log(true, "HCI826W");
		}
		JCLLib = Utils.JCLLib(null);
		if (JCLLib.length == 0) {
			EBP.log(true, "HCI828W");
		}
		if ((javacommand = EBP.getPropertyString("javacommand")) == null) {
			javacommand = "java";
		}
		if ((javajarcommand = EBP.getPropertyString("javajarcommand")) == null) {
			javajarcommand = "java -jar";
		}
		if ((javadebugport = EBP.getPropertyString("javadebugport")) == null || "off".equals(javadebugport)) {
			javadebugport = null;
		}
		if ((javadebugsuspend = EBP.getPropertyString("javadebugsuspend")) == null) {
			javadebugsuspend = "no";
		}
		if ((javadebugjobstep = EBP.getPropertyString("javadebugjobstep")) == null) {
			javadebugjobstep = "";
		}
		// A configured start command is kept only if the file exists and is readable. A
		// non-executable one is given read+execute for owner, group and others; any failure there,
		// such as a file system without POSIX attributes, turns the feature off.
		if ((ebpstartcommand = EBP.getPropertyString("ebpstartcommand")) == null) {
			ebpstartcommand = "";
		} else if (!ebpstartcommand.isEmpty()) {
			File f = new File(ebpstartcommand);
			try {
				if (!f.exists() || !f.canRead()) {
					ebpstartcommand = "";
				} else {
					if (!f.canExecute()) {
						Set<PosixFilePermission> perms = new HashSet<PosixFilePermission>();
						perms.add(PosixFilePermission.OWNER_READ);
						perms.add(PosixFilePermission.OWNER_EXECUTE);
						perms.add(PosixFilePermission.GROUP_READ);
						perms.add(PosixFilePermission.GROUP_EXECUTE);
						perms.add(PosixFilePermission.OTHERS_READ);
						perms.add(PosixFilePermission.OTHERS_EXECUTE);
						Files.setPosixFilePermissions(f.toPath(), perms);
					}
				}
			} catch (Exception e) {
				ebpstartcommand = "";
			}
		}
		// Examples of the parmcount clamp: "0" gives 1, "500" gives 256, and "abc" fails to parse
		// and gives 256.
		if (EBP.getPropertyString("parmcount") == null) {
			parmcount = 256;
		} else {
			try {
				parmcount = Integer.parseInt(EBP.getPropertyString("parmcount"));
				if (parmcount < 1) {
					parmcount = 1;
				} else if (parmcount > 256) {
					parmcount = 256;
				}
			}
			catch (Exception e) {
				parmcount = 256;
			}
		}
		if (EBP.getPropertyString("parmempty")!=null) {
			parmempty = EBP.getPropertyString("parmempty").equalsIgnoreCase("yes");
		}
		// The shared system symbols are updated in place, so running interpreters see new values.
		// Aliases are rebuilt from scratch, so an alias removed from the properties disappears.
		ReInitSymbols(systemSymbols, PARMLIBPROPERTY);
		pgmAliases = ReInitSymbols(null, PGMALIASPROPERTY);
	}

	/**
	 * Checks the parsed deck for cross-reference errors, then echoes the cards with their errors
	 * into the job's MSG stream. Returns true when the job must stop, with exit value 32; that
	 * happens when the parse tree or cards are missing, or when any error exists and the job COND
	 * has no EVEN. New errors are appended with the card count as their line, so they print after
	 * the deck.
	 */
	public boolean scan() {
		@SuppressWarnings("unchecked")
		LinkedList<String> errorList = (LinkedList<String>) jobInput.recall(Remembered.ERRORLIST);
		jclCards = (LinkedList<String>) jobInput.recall(Remembered.CARD);
		JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);
		// canThisRun always stores cards and tree together, so either being absent means the deck
		// was never parsed for this job.
		if (jclCards == null || theJob == null) {
			highestJobRC = exitValue = 32;
			return true;
		}
		msgPrintStream = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
		EBP.log(false, msgPrintStream, "HCI117I", jobInput.getJobType(), "START");
		emptyJob = theJob.jobSteps.isEmpty();
		// Look for and complain about duplicate step names
		// Look for and complain about duplicate ddnames for a step
		for (StepCard stepA : theJob.jobSteps) {
			for (StepCard stepB : theJob.jobSteps) {
				if (stepA == stepB) {
					break;
				}
				if (stepA.stepName.equalsIgnoreCase(stepB.stepName)) {
					errorList.add("" + jclCards.size() + ":0:"
							+ String.format(EBP.getMessage("HCI147E"), stepA.stepName));
					break;
				}
			}
			// an unqualified DD belongs to the step of the override before it, else to the first step
			String firstProcStep = stepA.expandedProc == null || stepA.expandedProc.procSteps.isEmpty() ? null
					: stepA.expandedProc.procSteps.getFirst().stepName;
			String procStepA = firstProcStep;
			for (DDCard ddA : stepA.stepDDs) {
				if (ddA.ddProcStep != null) {
					procStepA = ddA.ddProcStep;
				}
				String procStepB = firstProcStep;
				for (DDCard ddB : stepA.stepDDs) {
					if (ddA == ddB) {
						break;
					}
					if (ddB.ddProcStep != null) {
						procStepB = ddB.ddProcStep;
					}
					// Two DDs clash when they have the same name, the same effective proc step
					// (both null, or equal ignoring case) and the same embedding; an unnamed
					// concatenation DD (ddName null) never clashes.
					if (ddA.ddName != null
							&& ddA.getDDName().equals(ddB.getDDName())
							&& (procStepA == null ? procStepB == null : procStepA.equalsIgnoreCase(procStepB))
							&& ddA.EmbeddedIn() == ddB.EmbeddedIn()) {
						errorList.add(
								"" + jclCards.size() + ":0:"
										+ String.format(EBP.getMessage("HCI148E"), ddA.getDDName(), stepA.stepName));
						break;
					}
				}
			}
		}
		// Look for and complain about undefined step parameter in cond= clauses
		for (StepCard aStep : theJob.jobSteps) {
			for (StepCard.StepCardCond scc = aStep.stepCond; scc != null; scc = scc.next) {
				if (scc.stepCardCondProcStepName==null && scc.stepCardCondStepName!=null) {
					boolean found = false;
					for (StepCard review : theJob.jobSteps) {
						if (review == aStep) {
							break;
						}
						if (review.stepName.equalsIgnoreCase(scc.stepCardCondStepName)) {
							found = true;
							break;
						}
					}
					if (!found) {
						errorList.add(
								"" + jclCards.size() + ":0:"
										+ String.format(EBP.getMessage("HCI143E"), aStep.stepName, scc.stepCardCondStepName));
					}
				}
			}
		}
		// Look for and complain about undefined cntl statements and outputs
		for (StepCard aStep : theJob.jobSteps) {
			for (DDCard aDD : aStep.stepDDs) {
				if (aDD.ddCntlLabel!=null) {
					if (aDD.ddCntlStep==null) {
						boolean found = false;
						if (aStep.findCntlGroup(aDD.ddCntlLabel)!=null) {
							found = true;
						}
						if (theJob.findCntlGroup(aDD.ddCntlLabel)!=null) {
							found = true;
						}
						if (!found) {
							errorList.add("" + jclCards.size() + ":0:"
									+ String.format(EBP.getMessage("HCI145E"), aDD.ddCntlLabel, aDD.getDDName(), aStep.stepName));
						}
					} else if (aDD.ddCntlProc==null) {
						boolean found = false;
						StepCard foundStep = theJob.findStep(aDD.ddCntlStep);
						if (foundStep!=null && foundStep.findCntlGroup(aDD.ddCntlLabel)!=null) {
							found = true;
						}
						if (!found) {
							errorList.add("" + jclCards.size() + ":0:"
									+ String.format(EBP.getMessage("HCI146E"), aDD.ddCntlLabel, aDD.ddCntlStep, aDD.getDDName(), aStep.stepName));
						}
					}
				}
				if (aDD.ddOutput!=null) {
					// An OUTPUT reference has one to three name parts: "*.name" is looked up in
					// the step, then the job; "*.step.name" in that job step; "*.proc.step.name"
					// in that step of the named proc. A match is attached to the DD with aDD.add.
					for (String[] sl : aDD.ddOutput) {
						if (sl.length==1) {
							boolean found = false;
							OutputCard oc = aStep.findOutput(sl[0]);
							if (oc!=null) {
								aDD.add(oc);
								found = true;
							} else {
								oc = theJob.findOutput(sl[0]);
								if (oc!=null) {
									aDD.add(oc);
									found = true;
								}
							}
							if (!found) {
								// When the job has no OUTPUT cards at all, the reference is
								// reported and dropped from the DD instead of being an error that
								// names the missing output.
								if (theJob.jobOutputs==null) {
									errorList.add("" + jclCards.size() + ":0:"
											+ String.format(EBP.getMessage("HCI158W"), aDD.getDDName(), aStep.stepName));
									aDD.ddOutput=null;
								} else {
									errorList.add("" + jclCards.size() + ":0:"
											+ String.format(EBP.getMessage("HCI159E"), aDD.getDDName(), aStep.stepName, "*."+sl[0]));
								}
							}
						} else if (sl.length==2) {
							boolean found = false;
							StepCard foundStep = theJob.findStep(sl[0]);
							if (foundStep!=null) {
								OutputCard oc = foundStep.findOutput(sl[1]);
								if (oc!=null) {
									aDD.add(oc);
									found = true;
								}
							}
							if (!found) {
								if (theJob.jobOutputs==null && foundStep!=null && foundStep.stepOutputs==null) {
									errorList.add("" + jclCards.size() + ":0:"
											+ String.format(EBP.getMessage("HCI158W"), aDD.getDDName(), aStep.stepName));
									aDD.ddOutput=null;
								} else {
									errorList.add("" + jclCards.size() + ":0:"
											+ String.format(EBP.getMessage("HCI159E"), aDD.getDDName(), aStep.stepName, "*."+sl[0]+"."+sl[1]));
								}
							}
						} else {
							boolean found = false;
							StepCard foundStep = null;
							ProcCard foundProc = theJob.findProc(sl[0]);
							if (foundProc!=null) {
								foundStep = foundProc.findStep(sl[1]);
							}
							if (foundStep!=null) {
								OutputCard oc = foundStep.findOutput(sl[2]);
								if (oc!=null) {
									aDD.add(oc);
									found = true;
								}
							}
							if (!found) {
								errorList.add("" + jclCards.size() + ":0:"
										+ String.format(EBP.getMessage("HCI159E"), aDD.getDDName(), aStep.stepName, "*."+sl[0]+"."+sl[1]+"."+sl[2]));
							}
						}
					}
				}
			}
		}
		// Look for and complain about parse errors
		int lineno = 1;
		int errors = 0;
		ListIterator<String> iter = null;
		String errorMsg = null;
		String[] errorMsgParts = null;
		int errorMsgLineNo = 0;
		if (errorList != null) {
			iter = errorList.listIterator();
			if (iter.hasNext()) {
				errorMsg = iter.next();
				errorMsgParts = errorMsg.split(":");
				errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
				errors++;
			} else {
				errorMsgLineNo = 10000;
			}
		}
		for (String aLine : jclCards) {
			if (aLine.contains("PASSWORD")) {
				// Masks the value after PASSWORD before the card is echoed. "PASSWORD=(SECRET)"
				// becomes "PASSWORD=(****)", and "PASSWORD=ABC," becomes "PASSWORD=****,". The
				// value must end with a quote, parenthesis or comma to be matched.
				aLine = aLine.replaceAll("(PASSWORD=?['(]?)[^'),]*(['),])","$1****$2");
			}
			if (theJob.jobMsglevel1 >= 2) {
				EBP.log(false, msgPrintStream, "HCI118I", aLine);
			}
			// A while rather than an if, because several errors can share one card; the caret is
			// printed only for a positive column, e.g. column 5 gives five spaces and "^".
			while (errorMsgLineNo <= lineno) {
				String caret = "";
				int pos = Integer.parseInt(errorMsgParts[1]);
				if (pos > 0) {
					for (int i = 0; i < pos; i++) {
						caret += " ";
					}
					caret += "^";
					EBP.log(false, msgPrintStream, "HCI119E", caret);
				}
				EBP.log(false, msgPrintStream, "HCI120E", jobInput.getJobType(), errorMsgParts[2]);
				if (iter.hasNext()) {
					errors++;
					errorMsg = iter.next();
					errorMsgParts = errorMsg.split(":");
					errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
				} else {
					errorMsgLineNo = 10000;
					errorMsg = null;
				}
			}
			lineno++;
		}
		// Errors numbered beyond the last card, such as the "1000:" entries from procedure checks
		// on a short deck, are printed here without carets.
		if (errorMsg != null) {
			EBP.log(false, msgPrintStream, "HCI120E", jobInput.getJobType(), errorMsgParts[2]);
			while (iter.hasNext()) {
				errors++;
				errorMsg = iter.next();
				errorMsgParts = errorMsg.split(":");
				errorMsgLineNo = Integer.parseInt(errorMsgParts[0].replace("line ", ""));
				EBP.log(false, msgPrintStream, "HCI120E", jobInput.getJobType(), errorMsgParts[2]);
			}
		}
		EBP.log(false, msgPrintStream, "HCI117I", jobInput.getJobType(), "END");
		// Errors are fatal unless the job COND contains EVEN; then the job goes on to run and the
		// errors only appear in the log.
		if (errors > 0
				&& (theJob.jobCond == null || !theJob.jobCond.anyEVEN())) {
			highestJobRC = exitValue = 32;
			return true;
		}
		return false;
	}

	/**
	 * Logs a summary of the job, its steps and their DDs at jobMsglevel1 2 or more. It prepares DD
	 * datasets and then settles the job class. It may hold or requeue the job and release its
	 * dataset allocations, so callers must check the job's state afterwards. It relies on
	 * msgPrintStream having been opened by scan.
	 */
	public void analyze() {
		JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);
		if (theJob == null) {
			return;
		}
		if (theJob.jobMsglevel1 >= 2) {
			EBP.log(false, msgPrintStream, "HCI006I");
			EBP.log(false, msgPrintStream, "HCI125I", "START");
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "NAME", theJob.jobName);
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "CLASS", theJob.jobClass);
			// jobTime is printed as a pair of quotient and remainder by 60; e.g. 125 prints
			// "(2,5)".
			if (theJob.jobTime != null) {
				EBP.log(false, msgPrintStream, "HCI126I", "JOB", "TIME",
						"(" + (theJob.jobTime / 60) + "," + (theJob.jobTime % 60) + ")");
			}
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "ACCOUNT", theJob.jobAcctinfo);
			EBP.log(false, msgPrintStream, "HCI126I", "JOB", "PROGRAMMER", theJob.jobProgrammer);
			EBP.log(false, msgPrintStream, "HCI006I");
		}
		if (theJob.jobSteps != null) {
			for (StepCard sc : theJob.jobSteps) {
				if (theJob.jobMsglevel1 >= 2) {
					EBP.log(false, msgPrintStream, "HCI126I", "STEP", "NAME", sc.stepName);
					if (sc.stepPgm != null) {
						EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PGM", sc.stepPgm);
					}
					if (sc.stepProc != null) {
						EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PROC", sc.stepProc);
					}
					if (sc.stepParm != null) {
						EBP.log(false, msgPrintStream, "HCI126I", "STEP", "PARM", sc.stepParm);
					}
				}
				for (DDCard dd : sc.stepDDs) {
					// Pipes never take NEW or OLD, since those would ask canThisRun and
					// acquireLocks for an exclusive lock; MOD lets acquireLocks treat the pipe
					// like a shared dataset.
					if (dd.ddDSNType == DDCard.DSNType.PIPE && (dd.ddDispStatus == DDCard.Disp.NEW || dd.ddDispStatus == DDCard.Disp.OLD)) {
						dd.ddDispStatus = DDCard.Disp.MOD; // convert NEW/OLD disposition to MOD for pipes automatically
					}
					// Only real datasets get fixUpDSN; dummies, in-stream data and SYSOUT DDs have
					// no dataset name to fix up.
					if (!dd.ddImmediate && !dd.ddDummy && !dd.isSysout()) {
						dd.fixUpDSN();
					}
					if (theJob.jobMsglevel1 >= 2) {
						if (dd.ddName != null) {
							EBP.log(false, msgPrintStream, "HCI126I", "DD", "NAME", dd.ddName);
						}
						if (dd.ddDSN != null) {
							EBP.log(false, msgPrintStream, "HCI126I", "DD", "DSN", dd.ddDSN);
						}
					}
				}
				if (theJob.jobMsglevel1 >= 2) {
					EBP.log(false, msgPrintStream, "HCI006I");
				}
			}
		}
		// We now know the time -- match up a job class if one was not explicitly provided
		if (theJob.jobTime != null) {
			String newClass = EBP.findAppropriateJobClass("JCL", theJob.jobClass, theJob.jobTime);
			if (newClass.isEmpty()) {
				if (!theJob.jobClass.isEmpty()) {
					jobInput.setClassName(theJob.jobClass);
				}
				jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI157E", getJobId(), theJob.jobName));
				jobInput.setHeld();
				jobOutput.deallocateDatasets(null);
			} else {
				if (!newClass.equals(theJob.jobClass) && !newClass.equals(jobInput.getClassName())) {
					jobInput.setLastMessage(
							EBP.log(true, msgPrintStream, "HCI156I", getJobId(), theJob.jobName, theJob.jobClass, newClass));
					jobInput.setClassName(newClass);
					theJob.jobClass = newClass;
					jobInput.setQueued();
					jobInput.save();
					jobOutput.deallocateDatasets(null);
				}
			}
		} else {
			// Without a TIME limit, the class on the JOB card wins, then the class already on the
			// queued job; only when both are empty is a class looked up with a fixed time of 10.
			if (!theJob.jobClass.isEmpty()) {
				jobInput.setClassName(theJob.jobClass);
			} else if (!jobInput.getClassName().isEmpty()) {
				theJob.setJobClass(jobInput.getClassName());
			} else {
				String newClass = EBP.findAppropriateJobClass("JCL", "", 10);
				if (newClass.isEmpty()) {
					jobInput.setLastMessage(EBP.log(true, msgPrintStream, "HCI157E", getJobId(), theJob.jobName));
					jobInput.setHeld();
					jobOutput.deallocateDatasets(null);
				} else {
					jobInput.setClassName(newClass);
					theJob.setJobClass(newClass);
				}
			}
		}
		if (theJob.jobMsglevel1 >= 2) {
			EBP.log(false, msgPrintStream, "HCI125I", "STOP");
			EBP.log(false, msgPrintStream, "HCI006I");
		}
	}

	/**
	 * Writes the parsed job back out to the MSG stream, as JCL when asJCL is true; like scan,
	 * returns true with exit value 32 when there is no parse tree.
	 */
	public boolean generate(boolean asJCL) {
		JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);
		if (theJob == null) {
			highestJobRC = exitValue = 32;
			return true;
		}
		msgPrintStream = jobOutput.getPrintStream(jobInput.getJobIdString(), "MSG");
		EBP.log(false, msgPrintStream, "HCI118I", jobInput.getJobType(), "GENERATE START");
		theJob.generate(msgPrintStream, asJCL);
		EBP.log(false, msgPrintStream, "HCI118I", jobInput.getJobType(), "GENERATE STOP");
		return false;
	}

	/**
	 * Reads one cataloged procedure (isProc true) or INCLUDE member from a file, echoing a header
	 * line and its cards into jclCards. Parse errors are numbered from the current card count so
	 * scan prints them after those cards. Returns null for any parse failure or a non-ZOS dialect,
	 * after adding an error; a successful result is labelled with the requested name so later
	 * lookups find it.
	 */
	public ProcCard readProc(int jobID, String name, File f, LinkedList<String> errorList, boolean isProc, StepCard includedMemberInStep) {
		ProcCard catProc = null;
		EchoInputStream eis = null;
		if (isProc) {
			jclCards.add(EBP.log(false, "HCI304I", name));
		} else {
			jclCards.add(EBP.log(false, "HCI307I", name));
		}

		// If the file vanished after the caller's canRead check, the error is recorded but parsing
		// still runs with a null stream.
		try {
			eis = new EchoInputStream(f, jclCards, true);
		} catch (java.io.FileNotFoundException e) {
			try {
				errorList.add(jclCards.size() + ":0:" + EBP.log(false, "HCI302E", f.getCanonicalPath()));
			} catch (java.io.IOException e2) {
				// do nothing
			}
		}
		if (isProc) {
			switch (getDialect()) {
			case ZOS:
				catProc = JCLParser.processProc(jobID, eis, errorList, jclCards.size());
				break;
			default:
				catProc = null;
			}
		} else {
			switch (getDialect()) {
			case ZOS:
				catProc = JCLParser.processInclude(jobID, eis, errorList, jclCards.size(), includedMemberInStep);
				break;
			default:
				catProc = null;
			}
		}
		if (catProc==null) {
			errorList.add(jclCards.size() + ":0:" + EBP.log(false, "HCI303E", name));
			return null;
		}
		catProc.procLabel = name;
		return catProc;
	}
	
	/**
	 * Pairs a job-step insertion index with a step taken from an INCLUDE member; checkProcs
	 * inserts the tuples in list order.
	 */
	private static class tuple
	{
		final int position;
		final StepCard step;
		public tuple(int position, StepCard step) {
			this.position = position;
			this.step = step;
		}
		public int getPosition() {
			return position;
		}
		public StepCard getStep() {
			return step;
		}
	}
	
	/**
	 * Expands a list of INCLUDE cards, in card order, into steps to insert at stepNo onward.
	 * Members are looked up through check1Proc and may nest further INCLUDEs, which are expanded
	 * first. Returns null when any member is MISSING; MISSINGKEEPGOING members are skipped.
	 * currentStep is null for job-level INCLUDEs and otherwise is the step whose DDs may be moved.
	 */
	private List<tuple> expand1Include(LinkedList<IncludeCard> includeList, JobCard theJob, StepCard currentStep, int stepNo,
			LinkedList<String> errorList) {
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;
		List<tuple> newSteps = new LinkedList<>();
		Iterator<IncludeCard> inciter = includeList.iterator();
		IncludeCard thisInclude = null;
		IncludeCard nextInclude = null;
		if (inciter.hasNext()) {
			thisInclude = inciter.next();
			if (inciter.hasNext()) {
				nextInclude = inciter.next();
			}
		}
		while (thisInclude != null) {
			switch (check1Proc(thisInclude.member, theJob, currentStep, errorList, false)) {
			case EXPANDED:
				ProcCard pc = catalogedProcedures.get(thisInclude.member);
				// Nested INCLUDEs are followed only while fewer than 100 steps have been numbered,
				// which stops a member that includes itself from recursing forever.
				if (pc.procIncludes != null && stepNo < 100) {
					List<tuple> recursiveSteps = expand1Include(pc.procIncludes, theJob, currentStep, stepNo, errorList);
					if (recursiveSteps != null) {
						newSteps.addAll(recursiveSteps);
						stepNo += recursiveSteps.size();
					}
				}
				if (pc.procSteps != null) {
					// Finds the first DD of the current step whose card follows this INCLUDE. That
					// DD and later ones, up to the next INCLUDE card, are moved to the member's
					// last step, so DDs written after an INCLUDE belong to the included step.
					DDCard aDD = null;
					Iterator<DDCard> iter = null;
					if (currentStep != null && currentStep.stepDDs != null) {
						iter = currentStep.stepDDs.iterator();
						while (iter.hasNext()) {
							if ((aDD = iter.next()).cardNumber() >= thisInclude.cardNumber()) {
								break;
							}
							aDD = null;
						}
					}
					StepCard lastProcStep = null;
					Iterator<StepCard> iter2 = pc.procSteps.iterator();
					while (iter2.hasNext()) {
						lastProcStep = iter2.next();
					}
					if (aDD != null && lastProcStep != null) {
						// The first found DD moves only if it precedes the next INCLUDE; otherwise
						// the loop below still runs, but it stops at once on the next DD at or
						// past the next INCLUDE.
						if (nextInclude == null || aDD.cardNumber() < nextInclude.cardNumber()) {
							lastProcStep.add(aDD);
							iter.remove();
						}
						while (iter.hasNext()) {
							aDD = iter.next();
							if (nextInclude != null && aDD.cardNumber() >= nextInclude.cardNumber()) {
								break;
							}
							lastProcStep.add(aDD);
							iter.remove();
						}
					}
					// Member steps get consecutive positions, so two member steps at stepNo 3
					// become tuples (3,a) and (4,b).
					for (StepCard ps : pc.procSteps) {
						newSteps.add(new tuple(stepNo, ps));
						stepNo++;
					}
				}
				rc = ProcCheckStatus.EXPANDED;
				break;
			case MISSING:
				rc = ProcCheckStatus.MISSING;
				break;
			case MISSINGKEEPGOING:
				// A later MISSINGKEEPGOING never lowers an earlier MISSING, and a later EXPANDED
				// resets rc, so only a missing last member decides the final status.
				if (rc == ProcCheckStatus.EXPANDED) {
					rc = ProcCheckStatus.MISSINGKEEPGOING;
				}
				break;
			default:
				// do nothing (no other possible values)
				break;
			}
			thisInclude = nextInclude;
			if (inciter.hasNext()) {
				nextInclude = inciter.next();
			} else {
				nextInclude = null;
			}
		}
		if (rc == ProcCheckStatus.MISSING) {
			return null;
		} else {
			return newSteps;
		}
	}
	
	/**
	 * Resolves every INCLUDE and PROC in the job and inserts the steps taken from INCLUDE members
	 * into jobSteps. Returns the worst status over the job's PROC steps. A fully MISSING INCLUDE
	 * list drops its steps, and its status is not folded in. A job with no steps gets an error
	 * numbered 1000.
	 */
	public ProcCheckStatus checkProcs(JobCard theJob, LinkedList<String> errorList) {
		ProcCheckStatus rc = ProcCheckStatus.EXPANDED;
		int stepNo = 0;
		List<tuple> newSteps = null;
		if (theJob.jobIncludes!=null) {
			newSteps = expand1Include(theJob.jobIncludes, theJob, null, stepNo, errorList);
			if (newSteps!=null) {
				stepNo += newSteps.size();
			}
		}
		if (theJob.jobSteps != null) {
			for (StepCard sc : theJob.jobSteps) {
				// stepNo is raised before the step's own INCLUDEs are expanded, so their steps
				// land right after it. For job steps A (with an INCLUDE giving X) and B, X gets
				// position 1.
				stepNo++;
				if (sc.stepProc != null) {
					switch (check1Proc(sc.stepProc, theJob, sc, errorList, true)) {
					case MISSING:
						rc = ProcCheckStatus.MISSING;
						break;
					case MISSINGKEEPGOING:
						if (rc == ProcCheckStatus.EXPANDED) {
							rc = ProcCheckStatus.MISSINGKEEPGOING;
						}
						break;
					default:
						// do nothing (no other possible values)
						break;
					}
				}
				if (sc.stepIncludes!=null) {
					List<tuple> moreSteps = expand1Include(sc.stepIncludes, theJob, sc, stepNo, errorList);
					if (moreSteps == null) {
						continue;
					}
					if (newSteps==null) {
						newSteps = moreSteps;
						stepNo += moreSteps.size();
					} else {
						newSteps.addAll(moreSteps);
						stepNo += moreSteps.size();
					}
				}
			}
		} else {
			errorList.add("1000:0:" + EBP.log(false, "HCI305E"));
			// empty job
		}
		// Tuples are inserted in ascending position order, so each index already counts the
		// earlier insertions. The A, X, B example ends as A, X, B.
		if (newSteps!=null) {
			for (tuple aTuple : newSteps) {
				if (theJob.jobSteps == null) {
					theJob.jobSteps = new LinkedList<StepCard>();
				}
				theJob.jobSteps.add(aTuple.getPosition(), aTuple.getStep());
				stepNo++;
			}
			newSteps = null;
		}
		return rc;
	}

	public ProcCheckStatus check1Proc(String procName, JobCard jc, StepCard sc, LinkedList<String> errorList, boolean isProc) {
		ProcCard catalogProc = null;

		if (jc.jobProcs != null) {
			for (ProcCard pc : jc.jobProcs) {
				if (procName.equalsIgnoreCase(pc.procLabel)) {
					catalogProc = pc;
					break;
				}
			}
		}
		if (catalogProc == null) {
			catalogProc = catalogedProcedures.get(procName);
		}
		// Each JCLLIB name has its symbols replaced first and may map to several directory forms;
		// the first readable "root/form/procName" is used, and the loops stop as soon as a proc is
		// loaded.
		if (catalogProc == null && jc.jobJCLLib != null) {
			for (String jcllib : jc.jobJCLLib) {
				jcllib = systemSymbols.replace(jcllib);
				for (String alts : EBP.alternativeDSNPaths(jcllib, false)) {
					for (String oneJCLLib : JCLLib) {
						String path = oneJCLLib + File.separator + alts + File.separator + procName;
						File f = new File(path);
						if (!f.canRead()) {
							continue;
						}
						// A member shorter than 14 bytes is rejected as MISSING without being
						// parsed.
						if (f.length() < 14) {
							errorList.add("1000:0:" + EBP.log(false, "HCI306E", procName));
							return ProcCheckStatus.MISSING;
						}
						catalogProc = readProc(jc.jobID, procName, f, errorList, isProc, sc);
						if (catalogProc == null) {
							return ProcCheckStatus.MISSING;
						}
						catalogedProcedures.put(procName, catalogProc);
						break;
					}
					if (catalogProc != null) {
						break;
					}
				}
				if (catalogProc != null) {
					break;
				}
			}
		}
		if (catalogProc == null) {
			for (String oneJCLLib : JCLLib) {
				String path = oneJCLLib + File.separator + procName;
				File f = new File(path);
				if (f.canRead()) {
					catalogProc = readProc(jc.jobID, procName, f, errorList, isProc, sc);
					if (catalogProc == null) {
						errorList.add("1000:0:" + EBP.log(false, "HCI306E", procName));
						return ProcCheckStatus.MISSING;
					}
					catalogedProcedures.put(procName, catalogProc);
					break;
				}
			}
		}
		// A missing member is fatal unless the step's COND has EVEN, or the step has no COND and
		// the job COND has EVEN; with no step, as for job-level INCLUDEs, it is always MISSING.
		if (catalogProc == null) {
			errorList.add("1000:0:" + EBP.log(false, "HCI301E", procName));
			if (sc!=null) {
				if (sc.stepCond!=null) {
					if (sc.stepCond.anyEVEN()) {
						return ProcCheckStatus.MISSINGKEEPGOING;
					}
				} else if (jc.jobCond!=null && jc.jobCond.anyEVEN()) {
					return ProcCheckStatus.MISSINGKEEPGOING;
				}
			}
			return ProcCheckStatus.MISSING;
		}
		if (isProc && sc!=null) {
			sc.expandedProc = catalogProc;
		}
		return ProcCheckStatus.EXPANDED;
	}

	/**
	 * Replaces the PROC call step under the iterator's cursor with one new step per proc step, all
	 * built with the merged symbols. It applies the caller's DD overrides and positions the
	 * iterator so its next() yields the second new step. The first new step is returned for the
	 * caller to run at once. A step whose proc was never resolved just loses its PROC name and
	 * runs as it is.
	 */
	public static StepCard expand1Proc(JobCard oneJob, StepCard sc, ListIterator<StepCard> posnInDeck,
			NameValue allSymbols) {
		// need to determine where we are in the StepCard LinkedList so we can insert our expanded cards
		ProcCard catalogProc = sc.expandedProc; 
		
		if (catalogProc==null) {
			sc.stepProc = null;
			return sc;
		}
		
		// need to derive an updated set of JCL symbol assignments, as the PROC may have used them
		oneJob.jobJCLSymbols = catalogProc.execute(allSymbols).append(oneJob.jobJCLSymbols).trim();
		// now we need to execute the PROC cards as if they were a JCL job

		StepCard firstStep = null;
		int backupCount = 0;
		NameValue expandedProcAssignments = null;
		// Each formal proc parameter takes the caller's actual value when the EXEC gives one, else
		// its default. Actuals that are not formal parameters are added as well, so PROC X=1
		// called with X=2,Y=3 yields X=2 and Y=3.
		if (catalogProc.procSymbols!=null) {
			for (NameValue formal : catalogProc.procSymbols) {
				NameValue actual=null;
				if (sc.stepSymbols!=null) {
					actual = sc.stepSymbols.get(formal.name);
				}
				if (actual!=null) {
					expandedProcAssignments = new NameValue(actual).add(expandedProcAssignments);
				} else {
					expandedProcAssignments = new NameValue(formal).add(expandedProcAssignments);
				}
			}
		}
		if (sc.stepSymbols!=null) {
			for (NameValue actual : sc.stepSymbols) {
				if (expandedProcAssignments!=null && expandedProcAssignments.contains(actual.name)) {
					continue;
				}
				expandedProcAssignments = new NameValue(actual).add(expandedProcAssignments);
			}
		}
		allSymbols.prepend(expandedProcAssignments);
		// The PROC call step leaves the deck; the replacement steps are added at the cursor in
		// proc order, so the job step list now shows the expanded steps.
		posnInDeck.remove();
		for (StepCard scc: catalogProc.procSteps) {
			scc.inJob = oneJob;
			StepCard replacementCard = new StepCard(scc, allSymbols);
			// Replacement steps keep the call step's card number, so SET cards and INCLUDE
			// placement still compare against the original EXEC position.
			replacementCard.cardNumber(sc.cardNumber());
			if (!replacementCard.isEmbedded()) {
				replacementCard.setEmbeddedIn(sc.EmbeddedIn());
			}
			if (firstStep==null) {
				firstStep = replacementCard;
			}
			// Expanded steps are named "callstep.procstep", e.g. "STEP1.PS1". The restart logic
			// and COND references in execute match on this form.
			replacementCard.stepName = sc.stepName + "." + scc.stepName;
			// an unqualified DD belongs to the step of the override before it, else to the first step
			String ddProcStep = catalogProc.procSteps.getFirst().stepName;
			for (DDCard jobstepdd : sc.stepDDs) {
				if (jobstepdd.ddProcStep!=null) {
					ddProcStep = jobstepdd.ddProcStep;
				}
				if (scc.stepName.equalsIgnoreCase(ddProcStep)) {
					// first we erase any catalog proc DD overrides
					DDCard overridden = null;
					ListIterator<DDCard> cleanup = replacementCard.stepDDs.listIterator();
					while (cleanup!=null && cleanup.hasNext()) {
						DDCard cleanupCandidate = cleanup.next();
						if (cleanupCandidate.getDDName().equalsIgnoreCase(jobstepdd.ddName)) {
							cleanup.remove();
							overridden = cleanupCandidate;
							break;
						}
					}
					DDCard override = new DDCard(jobstepdd, allSymbols);
					if (overridden != null) {
						// the DCB attributes the override does not code stay as the proc DD gives them
						DCB dcb = new DCB(overridden.ddDCB);
						dcb.merge(override.ddDCB);
						override.ddDCB = dcb;
					}
					replacementCard.add(override);
				}
			}
			posnInDeck.add(replacementCard);
			backupCount++;
		}
		// A proc with no steps yields a detached placeholder step running IEFBR14, which is not
		// inserted into the deck.
		if (firstStep==null) {
			firstStep = new StepCard(null, 0);
			firstStep.stepPgm = "IEFBR14";
		}
		// After N adds the cursor sits past the last new step; stepping back N-1 times leaves it
		// before the second one. For three proc steps it backs up twice, so the caller's next()
		// returns the second step.
		while (--backupCount>0) {
			posnInDeck.previous();
		}

		return firstStep;
	}

	/**
	 * Decides whether a queued job may start now. It parses and expands the deck when that has not
	 * succeeded before, and applies TYPRUN, schedule date, job group and WITH rules. It then locks
	 * every dataset the job names, all or nothing. Returns false when the job must wait, was held,
	 * cancelled or finished, or was handled here, with the reason left in the job's last message.
	 * Returns true only with all local and plex locks held.
	 */
	public static boolean canThisRun(JobInput inputJob) {
		if (SystemLib==null || JCLLib==null || ClassLib==null) {
			reloadConfig();
		}
		JobCard theJob = (JobCard) inputJob.recall(Remembered.PARSETREE);
		ProcCheckStatus procCheckStatus = (ProcCheckStatus) inputJob.recall(Remembered.STATUS);
		// Parsing is redone whenever the recalled status is not EXPANDED, so a job waiting for a
		// missing proc is retried on each call.
		if (theJob == null || procCheckStatus!=ProcCheckStatus.EXPANDED) {
			EchoInputStream eis = null;
			JCLJobInterpreter tmp = new JCLJobInterpreter();
			try {
				eis = new EchoInputStream(new File(inputJob.getJobDatasetPath()), tmp.jclCards,
						"JCL".equals(inputJob.getJobType()));
			} catch (java.io.FileNotFoundException e) {
				inputJob.setAborted();
				inputJob.setLastMessage("Can't find Input Dataset");
				return false;
			}

			@SuppressWarnings("unchecked")
			LinkedList<String> errorList = new LinkedList<String>();
			// The message class can carry a control character that overrides TYPRUN: '_' scan
			// only, '+' copy, '-' generate JCL, '=' generate XML.
			char special = inputJob.getJobMsgClass();
			switch (getDialect(inputJob.getJobType())) {
			case ZOS:
				theJob = JCLParser.processJob(inputJob.getJobId(), eis, errorList);
				break;
			case VSE:
				theJob = JCSParser.processJob(inputJob.getJobId(), eis, errorList);
				break;
			default:
				theJob = null;
			}
			if (theJob == null) {
				inputJob.setLastMessage("Can't parse Input Dataset");
				inputJob.setAborted();
				return false;
			}
			if (special == '_') {
				theJob.setJobTypRun(JobCard.TypRun.SCAN);
			} else if (special == '+') {
				theJob.setJobTypRun(JobCard.TypRun.COPY);
			} else if (special == '-') {
				theJob.setJobTypRun(JobCard.TypRun.GENJCL);
			} else if (special == '=') {
				theJob.setJobTypRun(JobCard.TypRun.GENXML);
			}
			inputJob.setJobName(theJob.getJobName());
			inputJob.setJobMsgClass(theJob.getJobMsgClass());
			// Procs are resolved with the temporary interpreter; its card echo and error list are
			// stored with the parse tree for scan to report when the job runs.
			procCheckStatus = tmp.checkProcs(theJob, errorList);
			inputJob.remember(Remembered.ERRORLIST, errorList);
			inputJob.remember(Remembered.CARD, tmp.jclCards);
			inputJob.remember(Remembered.PARSETREE, theJob);
			inputJob.remember(Remembered.STATUS, procCheckStatus);
			if (procCheckStatus == ProcCheckStatus.MISSING) {
				// Error entries have the form "line:column:text", so splitting at most three times
				// keeps any colons inside the message text.
				inputJob.setLastMessage(errorList.getLast().split(":",3)[2]);
				inputJob.setAborted();
				EBP.cancelJob(inputJob);
				return false;
			}
			if ((theJob.jobCond==null || theJob.jobCond.anyEVEN() == false) && !errorList.isEmpty()) {
				inputJob.setLastMessage(errorList.getLast().split(":",3)[2]);
				inputJob.setAborted();
				EBP.cancelJob(inputJob);
				return false;
			}
			// SCAN and COPY jobs stop after parsing and are marked finished; GENJCL and GENXML
			// produce their output and end.
			if (theJob.jobTypRun == JobCard.TypRun.SCAN || theJob.jobTypRun == JobCard.TypRun.COPY) {
				inputJob.setFinished();
				EBP.cancelJob(inputJob);
				return false;
			}
			if (theJob.jobTypRun == JobCard.TypRun.GENJCL || theJob.jobTypRun == JobCard.TypRun.GENXML) {
				EBP.generateJob(inputJob, theJob.jobTypRun==JobCard.TypRun.GENJCL);
				EBP.cancelJob(inputJob);
				return false;
			}
			if (theJob.jobTypRun == JobCard.TypRun.HOLD || theJob.jobTypRun == JobCard.TypRun.JCLHOLD) {
				inputJob.setHeld();
				return false;
			}
		}
		// STARTBY in the past holds the job indefinitely and clears the schedule, so a release
		// runs it without this check; HOLDUNTL in the future only waits. Once the date is
		// satisfied the last message is cleared.
		if (theJob.jobScheduleStartBy != null && theJob.jobScheduleDate != null) {
			if (theJob.jobScheduleStartBy && theJob.jobScheduleDate.before(EBP.getDateTimeRightNow())) {
				inputJob.setLastMessage("SCHEDULE STARTBY='" + EBP.getDateTime(theJob.jobScheduleDate) + "' HAS PASSED, JOB HELD INDEFINATELY. USE RESTART OR CANCEL");
				inputJob.setHeld();
				theJob.jobScheduleDate = null;
				theJob.jobScheduleStartBy = null;
				return false;
			}
			if (!theJob.jobScheduleStartBy && theJob.jobScheduleDate.after(EBP.getDateTimeRightNow())) {
				inputJob.setLastMessage("SCHEDULE HOLDUNTL='" + EBP.getDateTime(theJob.jobScheduleDate) + "'");
				return false;
			}
			inputJob.setLastMessage("");
		}
		// A job group that does not exist yet leaves the job queued. A group that does not list
		// this job name cancels it. A group that is not ready leaves it queued, unless the
		// readiness check cancelled it.
		if (theJob.jobScheduleJobGroup!=null) {
			JobGroup theJobGroup = EBP.findJobGroup(theJob.jobScheduleJobGroup);
			if (theJobGroup==null) {
				//error
				inputJob.setLastMessage("SCHEDULE JOBGROUP='"+theJob.jobScheduleJobGroup+"' NOT YET DEFINED, JOB QUEUED");
				return false;
			}
			if (!theJobGroup.isContained(inputJob.getJobName())) {
				LinkedList<String> errorList = (LinkedList<String>) inputJob.recall(Remembered.ERRORLIST);
				errorList.add("0:0:"+EBP.log(false, "HCI180E", inputJob.getJobId(), inputJob.getJobName(), theJobGroup.getJobGroupName()));
				inputJob.setLastMessage("SCHEDULE JOBGROUP='"+theJob.jobScheduleJobGroup+"' DOES NOT CONTAIN THIS JOB NAME '"+inputJob.getJobName()+"', JOB CANCELED");
				EBP.cancelJob(inputJob);
				return false;
			}
			if (!theJobGroup.isReady(inputJob)) {
				if (inputJob.isCanceled()) {
					inputJob.setLastMessage("DEPENDENCY FAILURE IN JOBGROUP '"+theJob.jobScheduleJobGroup+"' CAUSED JOB TO FAIL/FLUSH");
				} else {
					inputJob.setLastMessage("SCHEDULE JOBGROUP='"+theJob.jobScheduleJobGroup+"', JOB QUEUED UNTIL DEPENDENT JOBS COMPLETE");
				}
				return false;
			}
		}
		// For each comma-separated WITH name, only jobs of that name whose own WITH names this job
		// count as partners; with none found, this job keeps waiting.
		if (theJob.jobScheduleWith!=null) {
			for (String oneWithJob : theJob.jobScheduleWith.split(",")) {
				LinkedList<JobInput> otherJobs = EBP.findJob(oneWithJob);
				Iterator<JobInput> iter = otherJobs.iterator();
				while (iter.hasNext()) {
					JobInput examine = iter.next();
					JobCard examine2 = (JobCard) examine.recall(Remembered.PARSETREE);
					if (examine2!=null && !theJob.getJobName().equals(examine2.jobScheduleWith)) {
						iter.remove();
					}
				}
				if (otherJobs.isEmpty()) {
					inputJob.setLastMessage("SCHEDULE WITH='"+theJob.jobScheduleWith+"', WAITING FOR DEPENDENT JOBS TO SUBMITTED");
					return false;
				}
			}
		}
		// Once every partner is present, held partners are released so they start alongside this
		// job.
		if (theJob.jobScheduleWith!=null) {
			for (String oneWithJob : theJob.jobScheduleWith.split(",")) {
				for (JobInput ji: EBP.findJob(oneWithJob)) {
					if (ji.isHeld()) {
						ji.setQueued();
					}
				}
			}
		}
		// A job that passed its schedule or group checks is marked queued before the resources are
		// examined.
		if (theJob.jobScheduleStartBy != null || theJob.jobScheduleJobGroup != null) {
			inputJob.setQueued();
		}
		// The dataset list is computed once per job and remembered, so a job waiting for locks
		// does not re-resolve symbols on every call.
		Resource.ResourceGroup hmr = (Resource.ResourceGroup) inputJob.recall(Remembered.JOBRESOURCES);
		if (hmr == null) {
			hmr = new Resource.ResourceGroup();
			// get a list of all datasets used in this job -s ee if currently available -only update name database on start
			NameValue aggregateSymbols = systemSymbols.duplicate().add(theJob.jobJCLSymbols);
			if (theJob.jobSets != null) {
				for (SetCard aSet : theJob.jobSets) {
					if (aSet.isExecutable(aggregateSymbols)) {
						aggregateSymbols = aggregateSymbols.add(aSet.execute(aggregateSymbols));
					}
				}
			}
			for (StepCard aStep : theJob.jobSteps) {
				NameValue allSymbols = new NameValue(aStep.stepSymbols, aggregateSymbols);
				for (DDCard aDD : aStep.stepDDs) {
					// STEPNAME is updated for each DD, so DSNs using &STEPNAME resolve per step.
					NameValue stepNameSymbol = allSymbols.get("STEPNAME");
					if (stepNameSymbol!=null) {
						stepNameSymbol.set(aStep.getStepName());
					}
					if (aDD.ddDSN == null || aDD.ddDummy || aDD.ddImmediate || aDD.isSysout()) {
						continue;
					}
					String replacedDSN = allSymbols.replace(aDD.ddDSN);
					Resource aResource = hmr.get(replacedDSN);
					// NEW, OLD and MOD on anything but a pipe need exclusive use; everything else
					// is shared. A dataset seen first as shared and later as exclusive is
					// upgraded, never downgraded.
					if ((aDD.ddDispStatus == DDCard.Disp.NEW || aDD.ddDispStatus == DDCard.Disp.OLD || aDD.ddDispStatus == DDCard.Disp.MOD) && !(aDD.ddDSNType == DDCard.DSNType.PIPE)) {
						if (aResource == null) {
							aResource = new Resource(replacedDSN, Resource.LockType.EXC, inputJob.getJobId(), Resource.Term.SHORT);
							hmr.put(replacedDSN, aResource);
						} else {
							aResource.setIntent(Resource.LockType.EXC);
						}
					} else {
						if (aResource == null) {
							aResource = new Resource(replacedDSN, Resource.LockType.SHR, inputJob.getJobId(), Resource.Term.SHORT);
							hmr.put(replacedDSN, aResource);
						}
					}
				}
			}
			inputJob.remember(Remembered.JOBRESOURCES, hmr);
		}
		// Locks are taken in the map's iteration order. On the first failure, the locks taken
		// before it in the same order are released, so the job never holds part of its datasets
		// while waiting.
		for (Resource hmrHoldResource : hmr.values()) {
			boolean lockable = Resource.canLockResource(hmrHoldResource);
			if (!lockable) {
				// back out all the locks
				for (Resource hmrReleaseResource : hmr.values()) {
					if (hmrHoldResource==hmrReleaseResource) {
						inputJob.setLastMessage("WAITING FOR "+hmrHoldResource.getDSN());
						return false;
					} else {
						Resource.releaseResource(hmrReleaseResource);
					}
				}
				return false;
			}
		}
		// Plex-wide locks are requested only after every local lock succeeded; a failure here
		// leaves the local locks in place and the job waits.
		boolean rc = EBPPlex.Lock(theJob.getJobName(), theJob.jobID, hmr);
		if (!rc) {
			inputJob.setLastMessage("Waiting for EBP-Plex locked resource(s)");
		}
		return rc;
	}

	/**
	 * Checked before each step and while a program runs; clearing it makes execute stop after the
	 * current step.
	 */
	private boolean keepGoing;
	/**
	 * Stops the job: no further steps start, and a running program is destroyed and waited for
	 * before its debug port is released.
	 */
	public void pleaseStop() {
		keepGoing = false;
		if (theProcess != null) {
			theProcess.destroy();
			try {
				theProcess.waitFor();
			} catch (InterruptedException e) {
				// do nothing
			}
			finishedDebugging(); // remove debugging assignments
		}
	}

	/**
	 * Same effect as pleaseStop: it ends the job after killing the running program.
	 */
	public void pleaseCheckpoint() {
		keepGoing = false;
		if (theProcess != null) {
			theProcess.destroy();
			try {
				theProcess.waitFor();
			} catch (InterruptedException e) {
				// do nothing
			}
			finishedDebugging(); // remove debugging assignments
		}
	}

	/**
	 * Polls the running process. exitValue throws IllegalThreadStateException while it runs, which
	 * leaves the result null. An exit code of 1 is reported as 8. Any code above highestJobRC
	 * raises it. Once non-null, the value is cached until execute clears it for the next step.
	 */
	public Integer getStepReturnCode() {
		if (exitValue == null && theProcess != null) {
			try {
				exitValue = theProcess.exitValue();
				if (exitValue == 1) {
					exitValue = 8;
				}
				if (exitValue > highestJobRC) {
					highestJobRC = exitValue;
				}
			} catch (IllegalThreadStateException e) {
				exitValue = null;
			}
		}
		return exitValue;
	}

	/**
	 * Null until execute has finished; after that, the -4 start value is reported as 0, and the
	 * result is also stored on the job output.
	 */
	public Integer getReturnCode() {
		if (execStatus == Status.AFTER) {
			if (highestJobRC == -4) {
				highestJobRC = 0;
			}
			jobOutput.setReturnCode(highestJobRC);
			return highestJobRC;
		}
		return null;
	}

	/**
	 * A successful connection means something already listens on the port, so it is busy; a
	 * refused connection means it is free.
	 */
	private static boolean portIsAvailable(int port) 
	{
		Socket s = null;
	    try {
	        s = new Socket("localhost", port);
	        return false;
	    } catch (IOException e) {
	        return true;
	    } finally {
	        if (s != null) {
	            try {
	                s.close();
	            } catch (IOException e) {
	                return false;
	            }
	        }
	    }
	}
	
	/**
	 * Appends JVM options for one step: a jdwp agent on a free port when debugging applies to this
	 * job or step, -Xmx from the job class memory limit, and CPU and file-size limits as -D
	 * properties when a start command exists. Callers place the java command before these options.
	 */
	void prepareForDebugging(LinkedList<String> args) {
		stepDebugPort = null;
		if (javadebugport!=null && !javadebugport.isEmpty() && !"off".equals(javadebugport)) {
			if (javadebugjobstep.isEmpty() || jobName.contains(javadebugjobstep) || stepName.contains(javadebugjobstep)) {
				Integer start = Integer.parseInt(javadebugport);
				synchronized (javaDebugPortsInUse) {
					int index = 0;
					int candidate = start;
					while (true) {
						// The list is ascending, so it is walked alongside the candidates: with
						// start 8000 and ports 8000 and 8001 in use, candidate 8002 is claimed at
						// index 2. A busy port stays claimed and the search moves to the next one.
						if (index < javaDebugPortsInUse.size() && javaDebugPortsInUse.get(index)==candidate) {
							index++;
							candidate++;
							continue;
						}
						stepDebugPort = new Integer(candidate);
						javaDebugPortsInUse.insertElementAt(stepDebugPort, index);
						if (portIsAvailable(candidate)) {
							jobInput.setDebugPort(stepDebugPort);
							break;
						}
						candidate++;
						index++;
						// After 100 claims the search gives up and the step runs without a
						// debugger.
						if (index == 100) {
							stepDebugPort = null;
							jobInput.setDebugPort(stepDebugPort);
							return;
						}
					}
				}
				// Reached only when a port was found; the early return above skips the agent
				// option.
				args.add("-agentlib:jdwp=transport=dt_socket,address=" + stepDebugPort + ",server=y,suspend=" + (javadebugsuspend.charAt(0)));
			}
		}
		if (jobInput.getJobClass()!=null && jobInput.getJobClass().getMaxMemorySize()!=null && jobInput.getJobClass().getMaxMemorySize()>0) {
			args.add("-Xmx"+jobInput.getJobClass().getMaxMemorySize()+"M");
		}
		// The limits are passed only when a start command exists.
		if (!ebpstartcommand.isEmpty()) {
			if (jobInput.getJobClass()!=null && jobInput.getJobClass().getMaxCPUTime()!=null && jobInput.getJobClass().getMaxCPUTime()>0) {
				args.add("-DRLIMIT_CPU="+jobInput.getJobClass().getMaxCPUTime());
			}
			if (jobInput.getJobClass()!=null && jobInput.getJobClass().getMaxFileSize()!=null && jobInput.getJobClass().getMaxFileSize()>0) {
				args.add("-DRLIMIT_FSIZE="+jobInput.getJobClass().getMaxFileSize());
			}
		}
	}

	/**
	 * Releases this step's debug port claim; with no claim, stepDebugPort is null and nothing is
	 * removed.
	 */
	void finishedDebugging() {
		if (!"off".equals(javadebugport)) {
			javaDebugPortsInUse.remove(stepDebugPort);
			jobInput.setDebugPort(null);
		}
	}

	/**
	 * Appends path to the value after "-cp" in the argument list, when the path exists and is not
	 * already listed. item counts the index of the value after "-cp": for
	 * ["java","-cp","/a","Main"] and path "/b" it ends at 2, and "/a" becomes "/a" + pathSeparator
	 * + "/b". It returns early if the same path is the jar after "-jar", and changes nothing when
	 * there is no "-cp".
	 */
	private void modClassPath(String path, LinkedList<String> pgmArgs) {
		if (!(new File(path)).exists()) {
			return;
		}
		Iterator<String> iter = pgmArgs.iterator();
		String execp = iter.next();
		int item = 1;
		while (!execp.equals("-cp") && iter.hasNext()) {
			if (execp.equals("-jar")) {
				execp = iter.next();
				if (execp.equals(path)) {
					return;
				}
			} else {
				execp = iter.next();
			}
			++item;
		}
		if (iter.hasNext()) {
			execp = iter.next();
			// skip if the library is already in the classpath
			for (String aComponent : execp.split(File.pathSeparator)) {
				if (path.equals(aComponent)) {
					return;
				}
			}
			execp = execp + File.pathSeparator + path;
			pgmArgs.remove(item);
			pgmArgs.add(item, execp);
		}
	}

	/**
	 * Tries to find program pgm under one library path and, on success, adds the launch command to
	 * args around the -D options already there. It returns true once args can be run. A path
	 * ending in .jar is searched for the class inside it. Other paths are probed for many file
	 * name variants in the library, then under the install's classes directory. The first hit that
	 * is a jar, class file, executable or readable file wins.
	 */
	private boolean chkPathVariations(String path, String pgm, LinkedList<String> args) {
		String fullPath = "";
		String className = "";
		File f = null;
		boolean ourPgm = false;
		if (args == null) {
			return false;
		}
		if (pgm == null) {
			pgm = "";
		}
		String dir;
		// Relative library paths are resolved against the job's working directory; '/' and
		// drive-letter paths are used as they stand.
		if (!(path.length() == 0 || path.charAt(0) == '/' || (path.length() > 3 && path.charAt(1) == ':'))) { // check if we may have an absolute path in a non *nix system
			dir = workingDirectory;
		} else {
			dir = "";
		}

		// Looks for pgm as a class file in the jar root or in a package named by a dotted
		// SystemLib entry. With SystemLib "com.x.pgm" and pgm "MY-PGM", the entry
		// "com/x/pgm/MY_PGM.class" gives class "com.x.pgm.MY_PGM". The exact-case name is tried
		// before the lowercase one in each package.
		if (path.toLowerCase().endsWith(".jar")) { // means we need to scan the jar file for main class file
			String pgmClassFile = pgm.replace('-', '_') + ".class";
			String pgmClassFileLower = pgmClassFile.toLowerCase();
			LinkedList<String> packages = new LinkedList<String>();
			packages.add("");
			for (String oneSystemLib : SystemLib) {
				if (oneSystemLib.length() > 1 && oneSystemLib.contains(".") && !oneSystemLib.contains(File.separator)) {
					packages.add(oneSystemLib.replace('.', '/') + "/");
				}
			}

			try {
				File jf = new File(path);
				JarFile jff = new JarFile(jf);
				Enumeration<JarEntry> jffenum = jff.entries();
				entryLoop: while (jffenum.hasMoreElements()) {
					JarEntry je = jffenum.nextElement();
					if (!je.isDirectory()) {
						String name = je.getName();
						for (String onePackage : packages) {
							if (name.equals(onePackage + pgmClassFile)) {
								fullPath = path;
								className = onePackage.replace('/', '.')
										+ pgmClassFile.substring(0, pgmClassFile.length() - 6);
								break entryLoop;
							}
							if (name.equals(onePackage + pgmClassFileLower)) {
								fullPath = path;
								className = onePackage.replace('/', '.')
										+ pgmClassFileLower.substring(0, pgmClassFileLower.length() - 6);
								break entryLoop;
							}
						} // for onePackage
					} // if (!je.isDirectory())
				} // while (jffenum.hasmoreElements())
				jff.close();
			} catch (IOException e) {
				return false;
			}
			if (!(fullPath.isEmpty() || className.isEmpty())) {
				int argoffset = 0;
				if (!ebpstartcommand.isEmpty()) {
					args.add(0, ebpstartcommand);
					argoffset++;
				}
				// The java command goes in front of the existing -D options, after the start
				// command when one is set; debug options, -cp, the jar and the class name follow
				// at the end.
				String[] t = javacommand.split(" ");
				for (int i = 0; i < t.length; i++) {
					args.add(i + argoffset, t[i]);
				}
				prepareForDebugging(args);
				args.add("-cp");
				args.add(fullPath);
				args.add(className);
				return true;
			}
			return false;
		}

		// Four search bases: the library as a directory, the library with dots turned into
		// directories, and the same two under the install's WEB-INF/classes.
		String[][] check = { { dir, path }, { dir, path.replace('.', File.separator.charAt(0)) },
				{ EBP.getHome() + File.separator + "WEB-INF" + File.separator + "classes", path },
				{ EBP.getHome() + File.separator + "WEB-INF" + File.separator + "classes",
						path.replace('.', File.separator.charAt(0)) } };
		String[] doubleCheck = null;
		// On '/'-separated systems case matters, so upper, lower and capitalised forms are tried
		// with no suffix, .jar, .class and .dat; elsewhere the name is tried as given with common
		// executable suffixes.
		if (File.separatorChar == '/') {
			// this is Linux (Unix or OS-X)
			String[] doubleCheckLC = { pgm.toUpperCase(), pgm.toLowerCase(), pgm.toUpperCase() + ".jar",
					pgm.toLowerCase() + ".jar", pgm.toUpperCase() + ".class", pgm.toLowerCase() + ".class",
					pgm.substring(0, 1).toUpperCase() + pgm.substring(1).toLowerCase() + ".class",
					pgm.toUpperCase() + ".dat", pgm.toLowerCase() + ".dat" };
			doubleCheck = doubleCheckLC;
		} else {
			// probably Microsoft
			String[] doubleCheckNC = { pgm, pgm + ".exe", pgm + ".jar", pgm + ".class", pgm + ".dat", pgm + ".bat",
					pgm + ".sh", pgm + ".py", };
			doubleCheck = doubleCheckNC;
		}
		for (String[] s : check) {
			for (String t : doubleCheck) {
				if (s[0].isEmpty()) {
					fullPath = s[1] + File.separator + t;
				} else {
					fullPath = s[0] + File.separator + s[1] + File.separator + t;
				}
				f = new File(fullPath);
				if (f.exists()) {
					// A jar counts only if its manifest names a Main-Class; otherwise the search
					// goes on with the next variant.
					if (fullPath.toLowerCase().endsWith(".jar")) {
						try {
							JarFile jf = new JarFile(f);
							Manifest mf = jf.getManifest();
							Attributes manattrs = mf == null ? null : mf.getMainAttributes();
							jf.close();
							if (manattrs != null) {
								if (manattrs.getValue("Main-Class") != null) {
									break;
								}
							}
						} catch (IOException e) {
							// do nothing
						}
						f = null;
						continue;
					}
					break;
				}
				f = null;
			}
			// When no variant matched, base/lib-as-directories/pgm.class is tried; a hit marks a
			// program from the install's own packages (ourPgm).
			if (f == null) {
				fullPath = s[0] + File.separator + s[1].replace('.', File.separatorChar) + File.separator + pgm
						+ ".class";
				f = new File(fullPath);
				if (f.exists()) {
					ourPgm = true;
				} else {
					continue;
				}
			}
			// Builds javajarcommand options after the leading -D options. With "java -jar" and
			// args ["-Dx=1","-Xmx512M"], minusIndex is 2, and the result is java -Dx=1 -Xmx512M
			// -jar path.
			if (fullPath.toLowerCase().endsWith(".jar") && f.canRead()) {
				prepareForDebugging(args);
				int minusIndex = args.size();
				for (int i = 0; i < args.size(); i++) {
					if (!args.get(i).startsWith("-")) {
						minusIndex = i;
						break;
					}
				}
				int argoffset = 0;
				if (!ebpstartcommand.isEmpty()) {
					args.add(0, ebpstartcommand);
					argoffset++;
				}
				String[] t = javajarcommand.split(" ");
				args.add(argoffset, t[0]);
				for (int i = 1; i < t.length; ++i) {
					args.add(minusIndex + i + argoffset, t[i]);
				}
				args.add(argoffset + minusIndex + t.length, fullPath);
				return true;
			}
			// A class file runs with its directory as the classpath and its file name less
			// ".class" as the class; e.g. /lib/Main.class gives -cp /lib Main.
			if (fullPath.toLowerCase().endsWith(".class") && f.canRead()) {
				String cp;
				if (f.getParent() == null) {
					cp = "";
				} else {
					cp = f.getParent();
					pgm = f.getName();
					pgm = pgm.substring(0, pgm.length() - 6);
				}
				int argoffset = 0;
				if (!ebpstartcommand.isEmpty()) {
					args.add(0, ebpstartcommand);
					argoffset++;
				}
				String[] t = javacommand.split(" ");
				for (int i = 0; i < t.length; i++) {
					args.add(argoffset + i, t[i]);
				}
				prepareForDebugging(args);
				// Package-style programs use the search base and the parser runtime jar as
				// classpath, and "lib.pgm" as the class name, all appended after the debug
				// options.
				if (ourPgm) {
					// ANTLR library needs to be added as well to classpath
					args.add("-cp");
					cp = s[0];
					cp += File.pathSeparator + EBP.getHome() + File.separator + LLKPARSERJAR;
					args.add(cp);
					args.add(s[1] + "." + pgm);
				} else {
					// Here -cp and its directory go right after the java command, ahead of the -D
					// options.
					args.add(argoffset + t.length, "-cp");
					args.add(argoffset + t.length + 1, cp);
					args.add(pgm);
				}
				return true;
			}
			// Native executables run directly and receive no java or debug options.
			if (f.canExecute()) {
				int argoffset = 0;
				if (!ebpstartcommand.isEmpty()) {
					args.add(0, ebpstartcommand);
					argoffset++;
				}
				args.add(argoffset, fullPath);
				return true;
			}
			// A readable but non-executable file is placed first in the command as it stands, with
			// no start command.
			if (f.canRead()) {
				args.add(0, fullPath);
				return true;
			}
		}
		return false;
	}

	/**
	 * Searches STEPLIB (with its concatenations), then JOBLIB, then system libraries, then class
	 * libraries, stopping at the first hit. Returns the completed argument list, or null when the
	 * program is nowhere.
	 */
	private LinkedList<String> findPgmInLibs(String pgmName, DDCard jobLib, DDCard stepLib,
			LinkedList<String> pgmArgs) {
		boolean found = false;

		for (DDCard dd = stepLib; !found && dd != null; dd = dd.concatenatedNext) {
			found = chkPathVariations(dd.absolutePath, pgmName, pgmArgs);
		}

		for (DDCard dd = jobLib; !found && dd != null; dd = dd.concatenatedNext) {
			found = chkPathVariations(dd.absolutePath, pgmName, pgmArgs);
		}

		if (!found) {
			for (String oneSystemLib : SystemLib) {
				found = chkPathVariations(oneSystemLib, pgmName, pgmArgs);
				if (found) {
					break;
				}
			}
		}

		if (!found) {
			for (String oneClassLib : ClassLib) {
				found = chkPathVariations(oneClassLib, pgmName, pgmArgs);
				if (found) {
					break;
				}
			}
		}

		if (!found) {
			return null;
		}
		return pgmArgs;
	}

	/**
	 * Quotes each element and joins with spaces, e.g. ["a","b"] gives "'a' 'b'"; used only for log
	 * lines.
	 */
	private String join(String[] strarr) {
		String quotedstrarr = "";
		for (String astrarr : strarr) {
			quotedstrarr += "'" + astrarr + "' ";
		}
		return strarr.length > 0 ? quotedstrarr.substring(0, quotedstrarr.length() - 1) : quotedstrarr;
	}
	
	/**
	 * Runs each semicolon-separated command but the last in the working directory, polling until
	 * it ends. The last command's words are placed in front of the program's arguments, so the
	 * program is started through it.
	 */
	private void checkpointCommand(String cpcmd, LinkedList<String> pgm, boolean loglvl4) {
		if (cpcmd!=null) {
			String[] cpcmds = cpcmd.trim().split(";");
			for (int i=0; i<cpcmds.length; ++i) {
				if (i==cpcmds.length-1) {
					String[] tmp = EBP.shellFileExpand(cpcmds[i],workingDirectory);
					for (int j=0; j<tmp.length; ++j) {
						pgm.add(j,tmp[j]);
					}
				} else {
					String[] cpcmdargs = EBP.shellFileExpand(cpcmds[i],workingDirectory);
					ProcessBuilder pb = new ProcessBuilder(cpcmdargs);
					try {
						pb.directory(new File(workingDirectory));
						Process p = pb.start();
						int rc;
					    while (true) {
					        try {
					            rc=p.exitValue();
				        		if (loglvl4) {
				        		    EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D EXECUTING \"" + join(cpcmdargs) + "\" CC="+rc);
				        		}
					            break;
					        } catch (IllegalThreadStateException ignore) {
					           // this is not cpu intensive. Use it as most state checks can only be done
					           // with this hack
					           try {
					              Thread.sleep(EBP.JobStepDelay);
					           }
					           catch (InterruptedException ie) {
					              // do nothing
					           }
					        }
					     }
					} catch (IOException e) {
		        		if (loglvl4) {
		        		    EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D EXECUTING \"" + join(cpcmdargs) + "\" ABEND");
		        		}
					}
				}
			}
		}
	}

	/**
	 * Runs every semicolon-separated command but the last and waits for each. The last command
	 * replaces the whole program command, unless it contained '*' and some word still has '*'
	 * after expansion; then the program command is left as it is.
	 */
	private void restartCommand(String rscmd, LinkedList<String> pgm, boolean loglvl4) {
		if (rscmd!=null) {
			String[] rscmds = rscmd.trim().split(";");
			for (int i=0; i<rscmds.length; ++i) {
				boolean somethingtoexpand = rscmds[i].contains("*");
				String[] rscmdargs = EBP.shellFileExpand(rscmds[i],workingDirectory);
				if (i==rscmds.length-1) {
					if (somethingtoexpand) {
						for (int j=0; j<rscmdargs.length; ++j) {
							if (rscmdargs[j].contains("*")) {
								return;
							}
						}
					}
					pgm.clear();
					for (int j=0; j<rscmdargs.length; ++j) {
						pgm.add(rscmdargs[j]);
					}
				} else {
					ProcessBuilder pb = new ProcessBuilder(rscmdargs);
					try {
						Process p = pb.start();
						int rc = p.waitFor();
		        		if (loglvl4) {
		        			EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D EXECUTING \"" + join(rscmdargs) + "\" CC="+rc);
		        		}
					} catch (IOException | InterruptedException e) {
		        		if (loglvl4) {
		        			EBP.log(false, msgPrintStream, "HCI001D", "$HASP001D EXECUTING \"" + join(rscmdargs) + "\" ABEND");
		        		}
					}
				}
			}
		}
	}

	/**
	 * Adds STEPLIB, JOBLIB and class library paths to any -cp option in the arguments and returns
	 * them joined with ':' for the CLASSPATH variable, e.g. "/steplib:/joblib:/classes". Missing
	 * paths are skipped for -cp but still appear in the returned string.
	 */
	private String addClassPath(DDCard jobLib, DDCard stepLib, LinkedList<String> pgmArgs) {
		String totalClassPath = "";
		for (DDCard dd = stepLib; dd != null; dd = dd.concatenatedNext) {
			modClassPath(dd.absolutePath, pgmArgs);
			totalClassPath += dd.absolutePath + ":";
		}
		for (DDCard dd = jobLib; dd != null; dd = dd.concatenatedNext) {
			modClassPath(dd.absolutePath, pgmArgs);
			totalClassPath += dd.absolutePath + ":";
		}
		for (String oneClassLib : ClassLib) {
			modClassPath(oneClassLib, pgmArgs);
			totalClassPath += oneClassLib + ":";
		}
		if (!totalClassPath.isEmpty()) {
			totalClassPath = totalClassPath.substring(0, totalClassPath.length() - 1);
		}
		return totalClassPath;
	}

	/**
	 * Checks access and locks each DD's dataset for one step. Returns 0 when all succeeded, -1
	 * when a lock could not be obtained, or -2 for an access or disposition failure. After the
	 * first failure no further datasets are locked, though SYSOUT classes are still checked. A -2
	 * is never replaced by a later -1.
	 */
	private int acquireLocks(String stepName, LinkedList<DDCard> stepDDs, String userName, List<String> groupList) {
		int worstRC = 0;

		for (DDCard aDD : stepDDs) {
			// A SYSOUT DD needs update rights on its output class, the job's message class for
			// SYSOUT=*, and is never locked.
			if (aDD.isSysout()) {
				String outputclass;
				if ("*".equals(aDD.ddSysout)) {
					outputclass = ""+jobInput.getJobMsgClass();
				} else {
					outputclass = ""+aDD.ddSysout;
				}
				if (EBP.OurRAC!=null && !EBP.OurRAC.Authorize(userName, groupList, 2, outputclass, "update")) {
					EBP.log(false, msgPrintStream, "HCI175E", userName, "alter", "OUTPUT CLASS", outputclass);
					if (worstRC > -3) {
						worstRC = -2;
					}
				}
				continue;
			}
			if (aDD.ddDummy == false && aDD.ddIntrdr == false && aDD.ddImmediate == false) {
				String errDSN = aDD.ddDSN;
				if (aDD.hasPDS()) {
					errDSN += "(" + aDD.ddGDGorPDS + ")";
				} else if (aDD.hasGDG()) {
					errDSN += "(" + aDD.ddGDGorPDS + ")";
				}
				// Disposition is prepared first; a true result is treated as failure here and
				// reported with the best name known: DSN with member or generation, then recorded
				// failures, then the resolved path.
				boolean dispositionRC = aDD.carryOutDisposition(true, false);
				if (aDD.failures!=null) {
					errDSN = aDD.failures;
				}
				if (!aDD.absolutePath.isEmpty()) {
					errDSN = aDD.absolutePath;
				}
				boolean alreadyCheckedForAlter = false;
				// DELETE or UNCATLG in either disposition needs alter rights; a pass here is
				// remembered so NEW datasets are not checked twice.
				if (aDD.ddDispNormal==DDCard.Disp.DELETE || aDD.ddDispAbnormal==DDCard.Disp.DELETE ||
					aDD.ddDispNormal==DDCard.Disp.UNCATLG || aDD.ddDispAbnormal==DDCard.Disp.UNCATLG) {
					if (EBP.OurRAC!=null && !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "alter")) {
						EBP.log(false, msgPrintStream, "HCI175E", userName, "alter", "DATASET", aDD.ddDSN);
						if (worstRC > -3) {
							worstRC = -2;
						}
					} else {
						alreadyCheckedForAlter = true;
					}
				}
				if (worstRC==0) {
					if ((aDD.ddDispStatus == DDCard.Disp.NEW) && !(aDD.ddDSNType == DDCard.DSNType.PIPE)) {
						if (dispositionRC) {
							EBP.log(false, msgPrintStream, "HCI129E", stepName, aDD.getDDName(), errDSN);
							if (worstRC > -3) {
								worstRC = -2;
							}
						} else {
							if (!alreadyCheckedForAlter) {
								if (EBP.OurRAC!=null && !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "alter")) {
									EBP.log(false, msgPrintStream, "HCI175E", userName, "alter", "DATASET", aDD.ddDSN);
									if (worstRC > -3) {
										worstRC = -2;
									}
									continue;
								}
							}
							// lock returning true is treated as a failure to lock, which gives -1
							// so execute can end the job instead of failing one step.
							if (aDD.lock(Resource.LockType.EXC)) {
								EBP.log(false, msgPrintStream, "HCI130E", stepName, aDD.getDDName(), errDSN);
								if (worstRC > -1) {
									worstRC = -1;
								}
							}
						}
					} else if ((aDD.ddDispStatus == DDCard.Disp.OLD || aDD.ddDispStatus == DDCard.Disp.MOD) && !(aDD.ddDSNType == DDCard.DSNType.PIPE)) {
						if (dispositionRC) {
							EBP.log(false, msgPrintStream, "HCI133E", stepName, aDD.getDDName(), errDSN);
							if (worstRC > -2) {
								worstRC = -2;
							}
						} else {
							if (EBP.OurRAC!=null && !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "update")) {
								EBP.log(false, msgPrintStream, "HCI175E", userName, "update", "DATASET", aDD.ddDSN);
								if (worstRC > -3) {
									worstRC = -2;
								}
								continue;
							}
							if (aDD.lock(Resource.LockType.EXC)) {
								EBP.log(false, msgPrintStream, "HCI130E", stepName, aDD.getDDName(), errDSN);
								if (worstRC > -1) {
									worstRC = -1;
								}
							}
						}
					} else if (aDD.ddDispStatus == DDCard.Disp.SHR || aDD.ddDSNType == DDCard.DSNType.PIPE) {
						if (dispositionRC) {
							EBP.log(false, msgPrintStream, "HCI133E", stepName, aDD.getDDName(), errDSN);
							if (worstRC > -2) {
								worstRC = -2;
							}
						} else {
							if (EBP.OurRAC!=null && !EBP.OurRAC.Authorize(userName, groupList, 0, aDD.ddDSN, "read")) {
								EBP.log(false, msgPrintStream, "HCI175E", userName, "read", "DATASET", aDD.ddDSN);
								if (worstRC > -3) {
									worstRC = -2;
								}
								continue;
							}
							if (aDD.lock(Resource.LockType.SHR)) {
								EBP.log(false, msgPrintStream, "HCI131E", stepName, aDD.getDDName(), errDSN);
								if (worstRC > -1) {
									worstRC = -1;
								}
							}
						}
					}
				}
			}
		}
		return worstRC;
	}

	/**
	 * Drops this job's local and plex locks in one call.
	 */
	private void releaseLocks(JobCard theJob) {
		Resource.releaseAllResources(theJob.jobID);
		EBPPlex.Unlock(theJob.getJobName(), theJob.jobID);
	}

	/**
	 * Prepares every executable DD of a step and returns the -D options that tell the program
	 * where its datasets are. SYSIN, SYSOUT and SYSERR go to job output streams, and missing ones
	 * are tied to the null device. Unnamed DDs after a named one are concatenated onto it. Returns
	 * null on any allocation failure.
	 */
	private LinkedList<String> connectDDs(String stepname, NameValue localVars, LinkedList<DDCard> stepDDs) {
		boolean foundSysin = false;
		boolean foundSysout = false;
		boolean foundSyserr = false;
		boolean priorSysin = false;
		boolean priorSysout = false;
		boolean priorSyserr = false;
		LinkedList<String> ret = new LinkedList<String>();

		for (DDCard dd : stepDDs) {
			String sweep = null;
			// STEPLIB is skipped because findPgmInLibs and addClassPath use it directly.
			if ("STEPLIB".equals(dd.ddName)) { // path has already been setup ready for STEPLIB
				continue;
			}
			if (!dd.isExecutable(localVars)) {
				continue;
			}

			if (dd.ddDummy) {
				if (dd.createDummyDataset()) {
					return null;
				}
			} else if (dd.ddImmediate) {
				if (dd.createImmediateDataset(localVars)) {
					return null;
				}
			} else if (dd.hasPDS()) {
				File g = new File(dd.absolutePath);
				if (!g.exists()) {
					try {
						g.createNewFile();
					} catch (IOException e) {
						// do nothing
					}
				}
			} else if (dd.ddDCB!=null && dd.ddDCB.isOrganization(DCB.Organization.GDG) && !dd.hasGDG()) {
				File g = new File(dd.absolutePath);
				if (g.isDirectory() && g.canRead()) {
					FilenameFilter gdgMemberFilter = new FilenameFilter() {
						public boolean accept(File dir, String name) {
							if (name.matches("G([0-9]{4})V([0-9]{2})")) {
								return true;
							}
							return false;
						}
					};
					String[] files = g.list(gdgMemberFilter);
					if (files!=null && files.length>0) {
						Arrays.sort(files);
						for (String aFile : files) {
							if (sweep == null) {
								sweep = "";
							} else {
								sweep += "+";
							}
							sweep += dd.absolutePath + File.separator + aFile;
						}
					}
				}
			}

			if (dd.isSysout()) { // SYSOUT output file to JOBSLOT
				if (jobOutput.allocateDataset(stepname, dd.ddName, dd.ddSysout, jobInput.wasSuspended())) {
					return null;
				}
				dd.absolutePath = jobOutput.getDatasetPath(stepname, dd.ddName);
			} else if ("SYSIN".equalsIgnoreCase(dd.ddName)) {
				if (jobOutput.associateDataset(stepname, dd.ddName, dd.ddDSN, sweep == null ? dd.absolutePath : sweep, true, false)) {
					return null;
				}
			} else if ("SYSOUT".equalsIgnoreCase(dd.ddName)) {
				if (jobOutput.associateDataset(stepname, dd.ddName, dd.ddDSN, dd.absolutePath, false,
						dd.ddDispStatus == DDCard.Disp.MOD)) {
					return null;
				}
			} else if ("SYSERR".equalsIgnoreCase(dd.ddName)) {
				if (jobOutput.associateDataset(stepname, dd.ddName, dd.ddDSN, dd.absolutePath, false,
						dd.ddDispStatus == DDCard.Disp.MOD)) {
					return null;
				}
			}

			// The prior flags mark that the last named DD was a standard stream, so unnamed DDs
			// after it are handled as that stream's concatenation, not as a property.
			if ("SYSIN".equalsIgnoreCase(dd.ddName)) {
				foundSysin = true;
				priorSysin = true;
				continue;
			} else if ("SYSOUT".equalsIgnoreCase(dd.ddName)) {
				foundSysout = true;
				priorSysout = true;
				continue;
			} else if ("SYSERR".equalsIgnoreCase(dd.ddName)) {
				foundSyserr = true;
				priorSyserr = true;
				continue;
			}

			// A named DD with a path becomes "-Dname=path" with the name lowercased. A DCB adds
			// its protocol prefix, and MOD or BUFNO add extra properties. The job-output
			// allocation is released because the program opens the file itself.
			if (dd.ddName!=null && dd.absolutePath.length() > 0) { // convert the DD to a -D system property
				priorSyserr = false;
				priorSysout = false;
				priorSysin = false;
				if (dd.ddDispStatus == DDCard.Disp.MOD) {
					ret.add("-D" + dd.ddName.toLowerCase() + ".disp=mod");
				}
				if (dd.ddDCB!=null && dd.ddDCB.getBufno()!=null) {
					ret.add("-D" + dd.ddName.toLowerCase() + ".bufno="+dd.ddDCB.getBufno());
				}
				if (dd.ddDCB==null) {
					ret.add("-D" + dd.ddName.toLowerCase() + "=" + (sweep == null ? dd.absolutePath : sweep));
				} else {
					ret.add("-D" + dd.ddName.toLowerCase() + "=" + dd.ddDCB.getProtocol() + (sweep == null ? dd.absolutePath : sweep));
				}
				jobOutput.deallocateDataset(stepname, dd.ddName);
				continue;
			} else if (dd.ddName!=null && dd.ddDCB != null && (dd.ddDCB.hasProtocol(DCB.Protocol.VSQL) || dd.ddDCB.hasProtocol(DCB.Protocol.REMOTE) || dd.ddDCB.hasProtocol(DCB.Protocol.VDB))) {
				priorSyserr = false;
				priorSysout = false;
				priorSysin = false;
				if (dd.ddDispStatus == DDCard.Disp.MOD) {
					ret.add("-D" + dd.ddName.toLowerCase() + ".disp=mod");
				}
				if (dd.ddDCB!=null && dd.ddDCB.getBufno()!=null) {
					ret.add("-D" + dd.ddName.toLowerCase() + ".bufno="+dd.ddDCB.getBufno());
				}
				ret.add("-D" + dd.ddName.toLowerCase() + "=" + dd.ddDCB.getProtocol() + dd.ddDSN);
				continue;
			}
			// Unnamed DDs after SYSIN are added to the SYSIN input, one per GDG generation when
			// swept.
			if (priorSysin && dd.absolutePath.length()>0) {
				if (sweep==null) {
					jobOutput.concatenateDataset(dd.ddDSN, dd.absolutePath);
				} else {
					for (String aPath : sweep.split("\\+")) {
						jobOutput.concatenateDataset(dd.ddDSN, aPath);
					}
				}
			} else if (!priorSysout && !priorSyserr && dd.absolutePath.length()>0) { // concatenate onto the previous DD property
				ret.add(ret.removeLast() + "+" + (sweep==null ? dd.absolutePath : sweep));
			}
		}
		// Steps without SYSIN, SYSOUT or SYSERR still get those streams, tied to the platform's
		// null device.
		String dummyPath;
		if (File.separator.charAt(0) == '\\') {
			dummyPath = "NUL";
		} else {
			dummyPath = "/dev/null";
		}
		if (!foundSysin) {
			jobOutput.associateDataset(stepname, "SYSIN", "DUMMY", dummyPath, true, false);
		}
		if (!foundSysout) {
			jobOutput.associateDataset(stepname, "SYSOUT", "DUMMY", dummyPath, false, false);
		}
		if (!foundSyserr) {
			jobOutput.associateDataset(stepname, "SYSERR", "DUMMY", dummyPath, false, false);
		}
		return ret;
	}

	/**
	 * Frees each DD's job output allocation after the step and deletes temporary in-stream files.
	 * An internal reader DD's file is submitted as a new job owned by the same user. The outcome
	 * is logged by result code, and the file is then deleted.
	 */
	private void disconnectDDs(String stepname, LinkedList<DDCard> stepDDs) {
		for (DDCard dd : stepDDs) {
			jobOutput.deallocateDataset(stepname, dd.ddName);
			if (dd.ddImmediate) {
				File f = new File(dd.absolutePath);
				f.delete();
			}
			if (dd.ddIntrdr) {
				File f = new File(dd.absolutePath);
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(f);
				} catch (FileNotFoundException e) {
					// shouldn't happen!
				}
				if (fis != null) {
					EBP.ParmsDict dict = new EBP.ParmsDict();
					dict.put("class", ""); // default class
					dict.put("hold", "no"); // default hold status
					List<String> groups=null;
					if (jobInput.getOwnerUser()!=null) {
						dict.put("SYSUID",jobInput.getOwnerUser());
						dict.put("SYSGID",EBP.USERROLE);
						groups = jobInput.getOwnerGroups();
					}
					switch (EBP.submitJob(fis, dict, groups)) {
					case 0: { // success!!
						int jn;
						try {
							jn = Integer.parseInt(dict.get("job"));
						} catch (NumberFormatException e) {
							// A job number that cannot be parsed is logged as a fixed value.
							jn = 601;
						}
						EBP.log(true, msgPrintStream, "HCI151I", jn, dict.get("jobname"));
						break;
					}
					case 201: {
						EBP.log(true, msgPrintStream, "HCI152E", EBP.log(dict, "HCI706E", dict.get("class")).toUpperCase());
						break;
					}
					case 202: {
						EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI722E", dict.get("jobtype"), dict.get("class")).toUpperCase());
						break;
					}
					case 203: {
						EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI705E", dict.get("class"), dict.get("jobtype"), dict.get("decktype")).toUpperCase());
						break;
					}
					case 204: {
						EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI707E", dict.get("jobtype")).toUpperCase());
						break;
					}
					case 205: {
						EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI708E", dict.get("message"), dict.get("class")).toUpperCase());
						break;
					}
					case 206: {
						EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI731E"));
						break;
					}
					case 207: {
						EBP.log(true, msgPrintStream, "HCI152E",
								EBP.log(dict, "HCI175E", dict.get("SYSUID"), "SUBMIT", "JOB CLASS", dict.get("class")));
						break;
					}
					}
					f.delete();
				}
			}
		}
	}

	/**
	 * Runs the job's steps in order and returns the highest return code, or -1 or -2 when the job
	 * ended early. It locks JOBLIB datasets first and honours a restart or suspended step. Before
	 * each step it applies job SET cards that precede it and expands PROC calls in place. It then
	 * decides bypass from COND, locks the step's datasets, builds the command and runs the
	 * program, polling until it exits. Locks from canThisRun stay held until finish, unless the
	 * job ends early.
	 */
	public int execute() {
		jobInput.setLastMessage("");
		execStatus = Status.DURING;
		JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);
		jobName = jobInput.getJobName();
		if (jobInput.getOwnerUser()!=null) {
			theJob.setJobUser(jobInput.getOwnerUser());
		}
		// JOBLIB failures end the job before any step: a lock failure returns -1 without a
		// message, and an access or disposition failure returns -2 and is reported as abended.
		if (theJob.jobDDs != null) {
			int lockRC = acquireLocks("JOBLIB", theJob.jobDDs, jobInput.getOwnerUser(), jobInput.getOwnerGroups());
			if (lockRC != 0) {
				releaseLocks(theJob);
				if (lockRC==-1) {
					execStatus = Status.AFTER;
					highestJobRC = -1;
					return highestJobRC;
				}
				EBP.log(true, msgPrintStream, "HCI137I", getJobId(), theJob.jobName, "JOBLIB", "S0C0");
				execStatus = Status.AFTER;
				highestJobRC = -2;
				jobOutput.setReturnCode(highestJobRC);
				return highestJobRC;
			}
		}
		// SET cards are applied lazily as steps are reached; the cursor holds the next unapplied
		// SET.
		Iterator<SetCard> lockStepSets=null;
		SetCard nextJobSetCard=null;
		if (theJob.jobSets!=null) {
			lockStepSets = theJob.jobSets.iterator();
			nextJobSetCard = lockStepSets.next();
		}
		// A suspended step takes precedence over a restart on the JOB card; a restart with a proc
		// step becomes "step.procstep".
		String restartAtStep = null;
		if (jobInput.getSuspendedStep()!=null && !jobInput.getSuspendedStep().isEmpty()) {
			restartAtStep = jobInput.getSuspendedStep();
		}
		if (restartAtStep==null && theJob.jobRestartStepname != null) {
			restartAtStep = theJob.jobRestartStepname;
			if (theJob.jobRestartProcStepname != null) {
				restartAtStep += "." + theJob.jobRestartProcStepname;
			}
		}
		ListIterator<StepCard> sci = theJob.jobSteps.listIterator();
		while (keepGoing && sci.hasNext()) {
			StepCard step = sci.next();
			stepName = step.stepName;
			// Before the restart point, steps whose name is not a prefix of the restart name are
			// skipped without expansion. Restart "STEP2.PS1" skips STEP1 and expands STEP2; the
			// expanded steps are then checked with endsWith below.
			if (restartAtStep != null && !restartAtStep.startsWith(step.stepName)) {
				continue;
			}
			// SET cards with a card number before this step are applied, if executable, so a SET
			// between two EXECs affects only the later step.
			while (nextJobSetCard!=null) {
				NameValue allSymbols = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, systemSymbols);
				if (nextJobSetCard.cardNumber() < step.cardNumber()) {
					if (nextJobSetCard.isExecutable(allSymbols)) {
						theJob.jobJCLSymbols = nextJobSetCard.execute(allSymbols).append(theJob.jobJCLSymbols).trim();
					}
				} else {
					break;
				}
				if (lockStepSets.hasNext()) {
					nextJobSetCard = lockStepSets.next();
				} else {
					nextJobSetCard = null;
				}
			}
			NameValue allSymbols = new NameValue(step.stepSymbols, theJob.jobJCLSymbols, systemSymbols);
			NameValue stepNameSymbol = allSymbols.get("STEPNAME");
			if (stepNameSymbol!=null) {
				stepNameSymbol.set(stepName);
			}
			// Expansion repeats while the returned first step still names a procedure, so a proc
			// whose first step calls another proc is expanded down to a program step.
			if (step.stepProc != null) {
				while (step.stepProc!=null) {
					step = expand1Proc(theJob, step, sci, allSymbols);
					// returns the primary step in the proc
					// do other steps will follow in the iterator
				}
			} else {
				// A PGM step is replaced in the deck by a copy built with the current symbols, so
				// later steps and COND checks see the copy.
				step = new StepCard(step, allSymbols);
				sci.remove();
				sci.add(step);
			}
			if (restartAtStep != null) {
				if (!step.stepName.endsWith(restartAtStep)) { 
					continue;
				}
				EBP.log(false, msgPrintStream, "HCI006I");
				EBP.log(false, msgPrintStream, "HCI006I");
				EBP.log(true, msgPrintStream, "HCI167I", getJobId(), theJob.jobName, restartAtStep);
				restartAtStep = null;
			}
			// Embedded steps get RC, RUN and ABENDCC symbols for every earlier step as "name.RC"
			// and so on. A "call.proc" name also gets "proc.RC". Bare RC, RUN and ABENDCC describe
			// the step right before. Earlier step "S1.P1" ending with 4 gives S1.P1.RC=4, P1.RC=4
			// and S1.P1.RUN=true. ABENDCC is the negated step code.
			if (step.isEmbedded()) {
				ListIterator<StepCard> earlierSteps = theJob.jobSteps.listIterator();
				NameValue rcsAndAbends = null;
				StepCard mostRecentStep=null;
				while (earlierSteps.hasNext()) {
					StepCard anEarlierStep = earlierSteps.next();
					if (anEarlierStep == step) {
						if (mostRecentStep!=null && mostRecentStep.hasRun()) {
							rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RC").set(mostRecentStep.stepRC).append(
									rcsAndAbends);
							rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RUN").set(true).append(rcsAndAbends);
						} else {
							rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "RUN").set(false).append(rcsAndAbends);
						}
						if (mostRecentStep!=null && mostRecentStep.hasAbended()) {
							rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, "ABENDCC").set(-mostRecentStep.stepRC).append(rcsAndAbends);
						}
						break;
					} else {
						String name1 = anEarlierStep.getStepName();
						String name2=null;
						int i = name1.indexOf('.');
						if (i>0) {
							name2 = name1.substring(i+1)+".";
						}
						name1 += ".";
						if (anEarlierStep.hasRun()) {
							if (name2!=null) {
								rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RC").set(anEarlierStep.stepRC).append(
										rcsAndAbends);
								rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RUN").set(true).append(rcsAndAbends);
							}
							rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RC").set(anEarlierStep.stepRC).append(
									rcsAndAbends);
							rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RUN").set(true).append(rcsAndAbends);
						} else {
							if (name2!=null) {
								rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "RUN").set(false).append(rcsAndAbends);
							}
							rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "RUN").set(false).append(rcsAndAbends);
						}
						if (anEarlierStep.hasAbended()) {
							if (name2!=null) {
								rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name2 + "ABENDCC").set(-anEarlierStep.stepRC).append(
										rcsAndAbends);
							}
							rcsAndAbends = new NameValue(NameValue.SymType.PARAMETER, name1 + "ABENDCC").set(-anEarlierStep.stepRC).append(
									rcsAndAbends);
						}
						mostRecentStep = anEarlierStep;
					}
				}
				if (rcsAndAbends != null) {
					allSymbols = new NameValue(rcsAndAbends, allSymbols);
				}
				// The step's COND becomes EVEN, so its run is decided by the symbols above and not
				// by earlier abends.
				step.setStepCond(StepCard.StepCardCondOperator.EVEN);
			}
			// A step not executable under the current symbols is marked -1 (bypassed) without a
			// bypass message.
			if (!step.isExecutable(allSymbols)) {
				if (theJob != null && theJob.jobMsglevel2 > 0) {
					EBP.log(false, msgPrintStream, "HCI006I");
				}
				if (theJob != null && theJob.jobMsglevel2 > 0) {
					EBP.log(true, msgPrintStream, "HCI161I", getJobId(), theJob.jobName, step.stepName);
				}
				step.stepRC = -1;
				continue;
			}
			theProcessBuilder = null;
			theProcess = null;
			// A -2 already on the job output makes this step start as if a prior step had abended,
			// so only EVEN or ONLY steps run.
			if (jobOutput.getReturnCode()==-2) {
				// if any jobput steps had a return code of -2 then treat this step as an abend to force a flush
				step.stepRC = -2;
			} else {
				step.stepRC = 0;
			}
			if (step.stepPgm == null) {
				step.stepRC = -2; // no pgm in the step, so abort
			}
			// Every COND clause is checked in turn; a later clause can clear the -2 or set -1.
			// ONLY runs the step only after some earlier step abended (-2). EVEN clears an
			// inherited abend. A plain test bypasses if any earlier step that ran meets it. A test
			// naming a step checks that step, or the most recent run step of a proc with that
			// name. A test naming step and proc step checks only "step.procstep".
			stepConditions: for (StepCard.StepCardCond scc = step.stepCond; scc!=null; scc = scc.next) {
				if (scc.stepCardCondOperator1 == StepCard.StepCardCondOperator.ONLY) {
					step.stepRC = -1;
					for (StepCard review : theJob.jobSteps) {
						if (review == step) {
							continue stepConditions;
						}
						if (review.stepRC==-2) {
							step.stepRC = 0;
							break;
						}
					}
				} else if (scc.stepCardCondOperator1 == StepCard.StepCardCondOperator.EVEN) {
					if (step.stepRC == -2) {
						step.stepRC = 0;
					}
				} else if (scc.stepCardCondStepName == null) {
					for (StepCard review : theJob.jobSteps) {
						if (review == step) {
							continue stepConditions;
						}
						if (review.hasRun() && scc.ifBypass(review.stepRC)) {
							step.stepRC = -1;
							break;
						}
					}
				} else if (scc.stepCardCondProcStepName == null) {
					// cond field without a proc step
					boolean lastProcStepBypassed = false;
					for (StepCard review : theJob.jobSteps) {
						if (review == step) {
							if (lastProcStepBypassed) {
								step.stepRC = -1;
							}
							continue stepConditions;
						}
						if (review.stepName.equalsIgnoreCase(scc.stepCardCondStepName)) {
							if (review.hasRun() && scc.ifBypass(review.stepRC)) {
								step.stepRC = -1;
							}
							break;
						}
						// When the name refers to a called proc, expanded steps named "name.x"
						// with a non-negative code are checked, and the latest one decides.
						if (review.hasRun() && review.stepRC >= 0 && review.stepName.split("\\.")[0].equalsIgnoreCase(scc.stepCardCondStepName)) {
							// another step in the procedure, the most recent one decides the bypass
							lastProcStepBypassed = scc.ifBypass(review.stepRC);
						}
					}
				} else if (scc.stepCardCondProcStepName != null) {
					// cond field with a specific proc step
					for (StepCard review : theJob.jobSteps) {
						if (review == step) {
							continue stepConditions;
						}
						if (review.stepName.equalsIgnoreCase(scc.stepCardCondStepName + "." + scc.stepCardCondProcStepName)) {
							if (review.hasRun() && scc.ifBypass(review.stepRC)) {
								step.stepRC = -1;
							}
							continue stepConditions;
						}
					}
				}
			}
			// A -3 skips the step without messages, locks or disposition.
			if (step.stepRC == -3) {
				continue;
			}
			if (step.stepRC == -2) { // encountered unfixable error
				if (theJob != null && theJob.jobMsglevel2 > 0) {
					EBP.log(false, msgPrintStream, "HCI006I");
				}
				if (theJob != null && theJob.jobMsglevel2 > 0) {
					EBP.log(true, msgPrintStream, "HCI141I", getJobId(), theJob.jobName, step.stepName);
				}
			} else if (step.stepRC == -1) { // BYPASSED
				if (theJob != null && theJob.jobMsglevel2 > 0) {
					EBP.log(false, msgPrintStream, "HCI006I");
				}
				if (theJob != null && theJob.jobMsglevel2 > 0) {
					EBP.log(true, msgPrintStream, "HCI142I", getJobId(), theJob.jobName, step.stepName);
				}
			} else if (step.stepRC == 0) {
				// A -1 from locking ends the whole job with -2; any other lock failure abends only
				// this step with -2 and the loop goes on to the next step.
				int lockRC = acquireLocks(step.stepName, step.stepDDs, jobInput.getOwnerUser(), jobInput.getOwnerGroups());
				if (lockRC != 0) {
					if (lockRC == -1) {
						releaseLocks(theJob);
						execStatus = Status.AFTER;
						highestJobRC = -2;
						jobOutput.setReturnCode(highestJobRC);
						return highestJobRC;
					} else {
						step.stepRC = -2;
						highestJobRC = step.stepRC;
						jobOutput.setReturnCode(highestJobRC);
						EBP.log(true, msgPrintStream, "HCI137I", getJobId(), theJob.jobName, step.stepName, "S0C1");
						continue;
					}
				}
				if (theJob != null && theJob.jobMsglevel2 > 0) {
					EBP.log(false, msgPrintStream, "HCI006I");
					EBP.log(true, msgPrintStream, "HCI135I", getJobId(), theJob.jobName, step.stepName);
				}
				// Symbols are layered step, job, then the merged set, so step parameters win over
				// job symbols.
				LinkedList<String> pgmArguments = connectDDs(step.stepName, new NameValue(step.stepSymbols, theJob.jobJCLSymbols, allSymbols), step.stepDDs);
				// At jobMsglevel1 above 3 each DD's mapping is logged as an ls-style mode string
				// with size and time, e.g. "-rw-" for a readable, writable file.
				if (theJob != null && theJob.jobMsglevel1 > 3) {
					for (DDCard aDD : step.stepDDs) {
						String aMsg = "$HASP001D CONNECTED DD '" + aDD.getDDName() + "' TO DSN '" +
								(aDD.ddDSN==null ? "":aDD.ddDSN) + "' AS '" + aDD.absolutePath +
								"' PERMISSIONS ";
						File testFile = new File(aDD.absolutePath);
						if (testFile.isDirectory()) {
							aMsg += "d";
						} else {
							aMsg += "-";
						}
						if (testFile.canRead()) {
							aMsg += "r";
						} else {
							aMsg += "-";
						}
						if (testFile.canWrite()) {
							aMsg += "w";
						} else {
							aMsg += "-";
						}
						if (testFile.canExecute()) {
							aMsg += "x";
						} else {
							aMsg += "-";
						}
						aMsg += " SIZE "+testFile.length()+" MODIFIED "+new Date(testFile.lastModified()).toString()+" ";
						EBP.log(false, msgPrintStream, "HCI001D", aMsg);
					}
				}
				if (pgmArguments == null) {
					EBP.log(false, msgPrintStream, "HCI144E", step.stepName);
					highestJobRC = step.stepRC = -2;
					jobOutput.setReturnCode(highestJobRC);
				}
				// An alias value is split once at the first space: "NEWPGM -v X" runs NEWPGM, and
				// "-v X" is put in front of any existing PARM.
				if (pgmAliases!=null) {
					NameValue foundNV = pgmAliases.get(step.stepPgm);
					if (foundNV!=null && foundNV.hasValue()) {
						String replacement = foundNV.evaluate(null);
						if (replacement!=null && !replacement.isEmpty()) {
							EBP.log(false, msgPrintStream, "HCI173I", replacement, step.stepPgm);
							String[] tokens = replacement.split(" ",2);
							step.stepPgm = tokens[0];
							if (tokens.length>1) {
								if (step.stepParm==null) {
									step.stepParm = tokens[1];
								} else {
									step.stepParm = tokens[1] + " " + step.stepParm; 
								}
							}
						}
					}
				}
				pgmArguments = findPgmInLibs(step.stepPgm, theJob.jobLib, step.stepLib, pgmArguments);
				if (pgmArguments == null) {
					EBP.log(false, msgPrintStream, "HCI128E", getJobId(), theJob.jobName, step.stepName, step.stepPgm);
					highestJobRC = step.stepRC = -2;
					jobOutput.setReturnCode(highestJobRC);
					stepDebugPort = null;
					jobInput.setDebugPort(stepDebugPort);
				}
				if (step.stepRC==0) {
					// Only a command whose first word ends in "java" receives the data library,
					// user and password properties. Each is inserted at index 1, so the final
					// order is user, password, datalib.
					boolean isJava = pgmArguments.get(0).endsWith("java");
					if (isJava) {
						for (String dl : Utils.DataLib(true)) {
							File d = new File(dl);
							if (d.isDirectory() && d.canWrite()) {
								pgmArguments.add(1,"-Debp.datalib="+dl);
								break;
							}
						}
						if (theJob.getJobPassword()!=null) {
							pgmArguments.add(1, "-Debp.password="+theJob.getJobPassword());
						}
						if (theJob.getJobUser()!=null) {
							pgmArguments.add(1, "-Debp.user="+theJob.getJobUser());
						}
					}
					// PARM words are split on single whitespace characters, at most parmcount
					// pieces. Quoted runs are rejoined with single spaces, and unquoted words are
					// shell-expanded. "'A B' C" gives the arguments "A B" and "C". An unclosed
					// quote passes the rest as one argument.
					if (step.stepParm != null) {
						if (parmcount==254 && isJava) {
							pgmArguments.add(step.stepParm);
						} else {
							if (step.stepParm.isEmpty()) {
								if (parmempty) {
									pgmArguments.add("");
								}
							} else {
								String[] splits = step.stepParm.split("\\s",parmcount);
								boolean inQuote = false; // single quotes
								boolean inDoubleQuote = false; // double quotes
								String bufferUp=null;
								for (String parm : splits) {
									if (!inDoubleQuote && !inQuote && parm.length()>1 && parm.charAt(0)=='\'' && parm.charAt(parm.length()-1)=='\'') {
										pgmArguments.add(parm.substring(1, parm.length()-1));
									} else if (!inDoubleQuote && !inQuote && parm.length()>0 && parm.charAt(0)=='\'') {
										// start the single quotes
										inQuote = true;
										bufferUp = parm.substring(1);
									} else if (!inDoubleQuote && inQuote && parm.length()>0 && parm.charAt(parm.length()-1)=='\'') {
										inQuote = false;
										bufferUp = bufferUp + " " + parm.substring(0, parm.length()-1);
										pgmArguments.add(bufferUp);
									} else if (!inQuote && !inDoubleQuote && parm.length()>1 && parm.charAt(0)=='\"' && parm.charAt(parm.length()-1)=='\"') {
										pgmArguments.add(parm.substring(1, parm.length()-1));
									} else if (!inQuote && !inDoubleQuote && parm.length()>0 && parm.charAt(0)=='\"') {
										// start the double quotes
										inDoubleQuote = true;
										bufferUp = parm.substring(1);
									} else if (!inQuote && inDoubleQuote && parm.length()>0 && parm.charAt(parm.length()-1)=='\"') {
										inDoubleQuote = false;
										bufferUp = bufferUp + " " + parm.substring(0, parm.length()-1);
										pgmArguments.add(bufferUp);
									} else if (!inQuote && !inDoubleQuote) {
										if (parm.length()>0) {
											for (String oneExpandedParm : EBP.shellFileExpand (parm, workingDirectory)) {
												pgmArguments.add(oneExpandedParm);
											}
										}
									} else {
										bufferUp = bufferUp + " " + parm;
									}
								}
								// unfinished string 
								if (inQuote || inDoubleQuote) {
									pgmArguments.add(bufferUp);
								}
							}
						}
					}
					// Must follow all argument building, because it edits the -cp value already in
					// the list.
					String CLASSPATH = addClassPath(theJob.jobLib, step.stepLib, pgmArguments);
					JobClass jc = jobInput.getJobClass();
					// A resumed job runs the class's restart command, which may replace the
					// command; otherwise the checkpoint command may prefix it.
					if (jc != null) {
						if (jobInput.wasSuspended()) {
							restartCommand(jc.getRestartCommand(), pgmArguments, theJob.jobMsglevel1 > 3);
						} else {
							checkpointCommand(jc.getCheckpointCommand(), pgmArguments, theJob.jobMsglevel1 > 3);
						}
					}
					String[] cmdarray = new String[0];
					cmdarray = pgmArguments.toArray(cmdarray);
					theProcessBuilder = new ProcessBuilder(cmdarray);
					if (theJob != null && theJob.jobMsglevel1 > 3) {
						String aMsg = "$HASP001D EXECUTING \"";
						for (String oneParm : cmdarray) {
							// The password property is masked in the logged command line.
							if (oneParm.contains("ebp.password")) {
								oneParm = "-Debp.password=****";
							}
							aMsg += "'" + oneParm + "' ";
						}
						aMsg += "\"";
						EBP.log(false, msgPrintStream, "HCI001D", aMsg);
					}
					// Child processes see the job id, job name and step name in the environment;
					// CLASSPATH is set only when some library path exists.
					Map<String, String> env = theProcessBuilder.environment();
					InputStream sysin = null;
					PrintStream sysout = null;
					PrintStream syserr = null;
					env.put("HCI", "EBP");
					env.put("HCIJOBID", "JOB "+ jobInput.getJobId());
					env.put("HCIJOBNAME", jobInput.getJobName());
					env.put("HCISTEPNAME", step.stepName);
					// Any program whose name contains "sort" gets a sort.jcl file describing the
					// step in the working directory before it starts.
					if (step.stepPgm.toLowerCase().contains("sort")) {
						createSyncSortJCLFile(step, allSymbols);
					}
					if (!CLASSPATH.isEmpty()) {
						env.put("CLASSPATH", CLASSPATH);
					}
					theProcessBuilder.directory(new File(workingDirectory));
					Thread sysinThread=null; 
					Thread sysoutThread=null;
					Thread syserrThread=null;
					exitValue = null;
					// SYSIN is copied into the program and its output and error streams into the
					// job output on separate threads. A failure to start abends the step and stops
					// the job after releasing its locks.
					try {
						theProcess = theProcessBuilder.start();
						sysin = jobOutput.getInputStream(step.stepName, "SYSIN");
						if (sysin!=null) {
							sysinThread = Utils.pipe(sysin, theProcess.getOutputStream());
						}
						sysout = jobOutput.getPrintStream(step.stepName, "SYSOUT");
						if (sysout!=null) {
							sysoutThread = Utils.pipe(theProcess.getInputStream(), sysout);
						}
						syserr = jobOutput.getPrintStream(step.stepName, "SYSERR");
						if (syserr!=null) {
							syserrThread = Utils.pipe(theProcess.getErrorStream(), syserr);
						}
					} catch (IOException e) {
						EBP.log(true, msgPrintStream, "HCI128E", getJobId(), theJob.jobName, step.stepName, step.stepPgm); // Unable
																																// to
																																// find/load
																																// PGM
						EBP.log(true, msgPrintStream, "HCI128S", e.getMessage()); // Unable to find/load PGM
						releaseLocks(theJob);
						exitValue = highestJobRC = step.stepRC = -2;
						jobOutput.setReturnCode(highestJobRC);
						keepGoing=false;
						theProcess=null;
					}
					// Polls until the process exits or keepGoing is cleared. An interrupt kills
					// the process and records 16 for the step.
					while (keepGoing && getStepReturnCode() == null) {
						try {
							Thread.sleep(EBP.JobStepDelay);
						} catch (InterruptedException e) {
							if (Thread.interrupted()) {
								theProcess.destroy();
							}
							keepGoing = false;
							exitValue = 16;
							if (exitValue > highestJobRC) {
								highestJobRC = exitValue;
							}
						}
					}
					// Waiting for the copy threads ensures all of the program's output is in the
					// job output before dispositions run.
					if (theProcess!=null) {
						try {
							theProcess.waitFor();
							if (sysinThread != null) {
								sysinThread.join();
							}
							if (sysoutThread != null) {
								sysoutThread.join();
							}
							if (syserrThread != null) {
								syserrThread.join();
							}
						} catch (InterruptedException e) {
							// do nothing
						}
					}
					step.stepRC = getStepReturnCode();
					finishedDebugging(); // remove debugging assignments
					if (theJob != null) {
						// Exit codes 0 to 128 take the normal disposition. Anything else, or null
						// when the step was stopped, takes the abnormal one and is logged as an
						// abend code in hex, e.g. 137 gives "S089"; the step and job then become
						// -2.
						if (step.stepRC != null && step.stepRC >= 0 && step.stepRC <= 128) {
							// Went off OK (cc<=128 is okay), so handle dispositions appropriately
							for (DDCard aDD : step.stepDDs) {
								if (aDD.carryOutDisposition(false, true) && theJob.jobMsglevel2 > 0) {
									EBP.log(false, msgPrintStream, "HCI132E", step.stepName, aDD.getDDName(), aDD.ddDSN); // Disposition
																															// alter
																															// failure
								}
							}
							if (theJob.jobMsglevel2 > 0) {
								EBP.log(true, msgPrintStream, "HCI136I", getJobId(), theJob.jobName, step.stepName,
										"" + step.stepRC); // ended
							}
						} else {
							// Failed (Java code won't ABEND, we'll fake it to end cc>128)
							for (DDCard aDD : step.stepDDs) {
								if (aDD.carryOutDisposition(false, false) && theJob.jobMsglevel2 > 0) {
									EBP.log(false, msgPrintStream, "HCI132E", step.stepName, aDD.getDDName(), aDD.ddDSN); // disposition
																															// alter
																															// failure
								}
							}
							if (theJob.jobMsglevel2 > 0) {
								String abend = String.format("S%03X", step.stepRC);
								EBP.log(true, msgPrintStream, "HCI137I", getJobId(), theJob.jobName, step.stepName, abend); // abended condition
							}
							highestJobRC = step.stepRC = -2;
							jobOutput.setReturnCode(highestJobRC);
						}
					}
				}
				// Runs for every step that reached locking, including failed ones, so allocations
				// and in-stream files are always cleaned up.
				disconnectDDs(step.stepName, step.stepDDs);
			}
		}
		if (theJob != null && theJob.jobMsglevel2 > 0) {
			EBP.log(false, msgPrintStream, "HCI006I");
		}
		execStatus = Status.AFTER;
		return highestJobRC; // return 0 cc or job failure cc
	}

	/**
	 * Releases the job's locks and clears its remembered parse state and caches; the interpreter
	 * cannot run the job again afterwards.
	 */
	public void finish() {
		JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);
		if (theJob!=null) {
			releaseLocks(theJob);
		}
		jobInput.forget();
		jclCards = null;
		catalogedProcedures = null;
	}

	/**
	 * Collects the job-level OUTPUT cards as name to attribute map; null when there are none.
	 */
	public Map<String, Map<String, String>> outputDirectives() {
		Map<String, Map<String, String>> map = null;
		JobCard theJob = (JobCard) jobInput.recall(Remembered.PARSETREE);
		if (theJob != null) {
			if (theJob.jobOutputs != null) {
				if (theJob.jobOutputs.size() > 0) {
					map = new HashMap<String, Map<String, String>>();
					for (OutputCard anOutput : theJob.jobOutputs) {
						Map<String, String> attrMap = new HashMap<String, String>();
						NameValue attrNV = anOutput.getAttributes();
						while (attrNV != null) {
							attrMap.put(attrNV.name, attrNV.evaluate(null));
							attrNV = attrNV.next();
						}
						map.put(anOutput.getName(), attrMap);
					}
				}
			}
		}
		return map;
	}

	/**
	 * Adds or updates one symbol per property starting with propPrefix, except "...help" entries;
	 * list null starts a new chain, which is returned. For "ebp.parmlib.HLQ", the symbol name is
	 * "HLQ" and the value is read from "parmlib.HLQ", the name less its first four characters.
	 */
	private static NameValue ReInitSymbols(NameValue list, String propPrefix) {
		Set<String> allProps = EBP.getPropertyNames();
		for (String aString : allProps) {
			if (aString.startsWith(propPrefix) && !aString.endsWith(".help")) {
				String name1 = aString.substring(propPrefix.length());
				String name2 = aString.substring(4);
				if (list==null) {
					list = new NameValue(NameValue.SymType.STATICSYMBOL, name1).set(EBP.getPropertyString(name2));
					continue;
				}
				NameValue foundItem = list.get(name1);
				if (foundItem!=null) {
					foundItem.set(EBP.getPropertyString(name2));
				} else {
					list.append(new NameValue(NameValue.SymType.STATICSYMBOL, name1).set(EBP.getPropertyString(name2)));
				}
			}
		}
		return list;
	}

	/**
	 * Builds the dynamic symbols evaluated at use time, such as date, time, JOBNAME and STEPNAME,
	 * then adds the parmlib symbols from properties.
	 */
	private static NameValue InitSymbols() {
		NameValue head = null;

		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DATE").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LDATE").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "DS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "HHMMSS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LHHMMSS").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "HR").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LHR").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LJDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JOBNAME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "STEPNAME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "JOBID").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "MIN").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LMIN").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "MON").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LMON").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "SEC").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LSEC").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "SEQ").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "TIME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LTIME").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "WDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LWDAY").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YR2").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYR2").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YR4").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYR4").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "YYMMDD").add(head);
		head = new NameValue(NameValue.SymType.DYNAMICSYMBOL, "LYYMMDD").add(head);

		// adding system symbols from ebp.properties
		ReInitSymbols(head, PARMLIBPROPERTY); // setting potential MVS
												// system symbols that
												// might not have been
												// user defined
		return head;
	}
	
	private class CardIterator implements Iterator<String> {
		
		Iterator<String> iter;
		String nextCard;
		CardIterator nextLevelExpansion;
		boolean lastWasEOF;
		
		public CardIterator(LinkedList<String> cards, String name, boolean procOrStep) {
			iter = cards.iterator();
			nextCard=null;
			nextLevelExpansion=null;
			lastWasEOF=false;
			String ucCard = null;
			// For a procedure, the search starts after the echo line naming the cataloged
			// procedure, so the step is found in that copy and not in the job.
			if (procOrStep) {
				while (iter.hasNext()) {
					ucCard = iter.next();
					if (ucCard.contains("CATALOGED PROCEDURE "+name)) {
						break;
					}
				}
			}
			String lookFor = "^//"+name+" .*$";
			while (iter.hasNext()) {
				ucCard = iter.next();
				if (!ucCard.matches(lookFor)) {
					continue;
				}
				nextCard = ucCard; // save the card found
				// An EXEC of a program stops the search here; an EXEC of a procedure (third word,
				// "PROC=" removed, cut at a comma) starts a nested iterator that is replayed
				// first.
				if (ucCard.matches("^//.* +EXEC .*$")) {
					// in exec card we try for a proc expansion
					if (ucCard.contains("PGM=") || ucCard.contains("PROG=")) {
						// in program, won't obey sort= statements
						break;
					}
					String procName = ucCard.split("\\s+")[2];
					if (procName.startsWith("PROC=")) {
						procName = procName.substring(5);
					}
					procName = procName.split(",")[0];
					nextLevelExpansion = new CardIterator(cards, procName, true);
					if (nextLevelExpansion==null) {
						break;
					}
					if (iter.hasNext()) {
						nextCard = iter.next();
					}
					break;
				}
				// After a PROC card the search switches to the first EXEC running a program whose
				// name ends in SORT.
				if (ucCard.matches("^//[^ ]* +PROC.*$")) {
					lookFor = "^//.* EXEC .*PGM=[^, ]*SORT.*";
				}
			}
		}
		
		@Override
		public boolean hasNext() {
			if (nextLevelExpansion!=null) {
				return true;
			}
			return nextCard!=null;
		}
		
		/**
		 * Returns the prefetched card and fetches the following one; a null prefetch ends the
		 * iteration at the next EXEC or PEND.
		 */
		@Override
		public String next() {
			if (nextLevelExpansion!=null) {
				if(nextLevelExpansion.hasNext()) {
					return nextLevelExpansion.next();
				} else {
					nextLevelExpansion = null;
				}
			}
			String currentCard = nextCard;
			nextCard = null;
			while (iter.hasNext()) {
				nextCard = iter.next();
				if (nextCard.matches("^//.* EXEC .*$")) {
					// Time to stop looking at the data for this STEP
					 nextCard = null;
					break;
				}
				if (nextCard.matches("^//.* PEND.*$")) {
					// Time to stop looking at the data for this STEP
					 nextCard = null;
					break;
				}
				if (!nextCard.startsWith("//*") && !nextCard.contains("SYSOUT=")) { 
					if (lastWasEOF && nextCard.startsWith("/*")) {
						continue;
					}
					lastWasEOF = nextCard.startsWith("/*");
					break;
				}
			}
			return currentCard;
		}
		
		@Override
		public void remove() {
			iter.remove();
		}
	}
	
	/**
	 * Writes sort.jcl in the working directory. With SORTGEN absent or "1" it writes the step and
	 * its DDs, except internal reader and SYSOUT DDs. With "2" it writes the original cards with
	 * their symbols replaced. Any other SORTGEN leaves the file empty, and I/O errors are ignored.
	 */
	private void createSyncSortJCLFile(StepCard step, NameValue allSymbols)
	{
		File jclCardFile = new File(workingDirectory + File.separator +  "sort.jcl");
		
		try {
			jclCardFile.createNewFile();
			PrintStream jclCardStream = new PrintStream(jclCardFile);
			if (!allSymbols.contains("SORTGEN")) {
				step.generate(jclCardStream, true);
				for (DDCard aDD : step.stepDDs) {
					if (aDD.ddIntrdr || aDD.isSysout()) {
						continue;
					}
					aDD.generate(jclCardStream, true);
				}

			} else if ("1".equals(allSymbols.get("SORTGEN").evaluate(null))) {
				step.generate(jclCardStream, true);
				for (DDCard aDD : step.stepDDs) {
					if (aDD.ddIntrdr || aDD.isSysout()) {
						continue;
					}
					aDD.generate(jclCardStream, true);
				}
			} else if (allSymbols.contains("SORTGEN") && "2".equals(allSymbols.get("SORTGEN").evaluate(null))) {
				String ucCard;
				String[] tokens;
				String stepName = (step.getStepName().split("\\."))[0];
				CardIterator cardIter = new CardIterator(jclCards, stepName, false);
				
				while(cardIter.hasNext()) {
					ucCard = cardIter.next();
					// Each "&name" is replaced by its value, first with a trailing period.
					// "DSN=&HLQ..DATA" with HLQ=PROD becomes "DSN=PROD.DATA". Unknown symbols stay
					// as written.
					tokens = ucCard.split("[&]+");

					for (int i = 1; i < tokens.length; i++) {
						String name = tokens[i].split("[., ]")[0];
						NameValue pair = allSymbols.get(name);
						if (pair != null) {
							String value = pair.evaluate(allSymbols);
							if (value != null) {
								ucCard = ucCard.replace("&"+name+".", value);
								ucCard = ucCard.replace("&"+ name, value);
							}
						}
					}
					jclCardStream.println(ucCard);
				}
			}
			
			jclCardStream.close();
		} catch (IOException | SecurityException e) {
			
		}
	}
	
}
