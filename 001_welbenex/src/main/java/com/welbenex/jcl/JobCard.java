/*
 * Collects everything parsed for one job and writes it back as JCL text. The add overloads fill
 * separate lists, most created on first use. jobProcs, jobSets, jobIncludes, jobOutputs,
 * jobCntlGroups and jobDDs stay null until something is added, while jobSteps, jobGDGs and
 * jobJCLSymbols exist from construction. The find methods search those lists by name and return
 * null when nothing matches. generate writes the JOB statement, then the procedures, the SET
 * statements and each step followed by its DDs; includes, outputs, CNTL groups and job-level DDs
 * are not written by it.
 */
package com.welbenex.jcl;

import java.io.PrintStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * A job as parsed: the JOB statement's parameters and the job's steps, procedures, SETs, INCLUDEs,
 * OUTPUTs, CNTL groups and job-level DDs (JOBLIB).
 */
public class JobCard extends Statement {

	public static enum Flavor {
		JCL, JCS
	}

	public static enum TypRun {
		RUN, SCAN, COPY, GENJCL, GENXML, HOLD, JCLHOLD
	}

	public int jobID;
	public String jobName = "";
	public String jobClass = "";
	public char jobMsgClass = 'A';
	public String jobAcctinfo = "";
	public String jobProgrammer = "";
	public Integer jobTime;
	public int jobMsglevel1 = 1;
	public int jobMsglevel2 = 1;
	public StepCard.StepCardCond jobCond;
	public TypRun jobTypRun = TypRun.RUN;
	public Flavor jobFlavor = Flavor.JCL;
	public String jobRestartStepname;
	public String jobRestartProcStepname;
	public Boolean jobScheduleStartBy;
	public Date jobScheduleDate;
	public String jobScheduleJobGroup;
	public String jobScheduleWith;
	/**
	 * Starts as one placeholder symbol named "$$UNDEFINED$$" with no value, the same placeholder
	 * NameValue uses for a list that holds no symbols.
	 */
	public NameValue jobJCLSymbols = new NameValue("$$UNDEFINED$$");
	public LinkedList<StepCard> jobSteps = new LinkedList<StepCard>();
	public LinkedList<ProcCard> jobProcs;
	public LinkedList<SetCard> jobSets;
	public LinkedList<IncludeCard> jobIncludes;
	public LinkedList<OutputCard> jobOutputs;
	public LinkedList<CNTLGroup> jobCntlGroups;
	public LinkedList<DDCard> jobDDs;
	public LinkedList<String> jobJCLLib;
	public DDCard jobLib;
	public HashMap<String, Integer> jobGDGs = new HashMap<String, Integer>();
	private String jobUser;
	private String jobPassword;
	/**
	 * A detached StepCard used only so the JOB statement's COND can be parsed by
	 * StepCard.setStepCond; jobCond then points at its stepCond.
	 */
	private final StepCard condHolder = new StepCard(null, 0);

	public JobCard(int jobid) {
		super((IfThenElseCard) null);
		jobID = jobid;
	}

	public int getJobID() {
		return jobID;
	}

	public String getJobName() {
		return jobName;
	}

	public char getJobMsgClass() {
		return jobMsgClass;
	}

	public void setJobClass(String jobClass) {
		this.jobClass = jobClass;
	}

	public void setJobTypRun(TypRun typRun) {
		jobTypRun = typRun;
	}

	public String getJobUser() {
		return jobUser;
	}

	public void setJobUser(String user) {
		jobUser = user;
	}

	public String getJobPassword() {
		return jobPassword;
	}

	public void setJobPassword(String password) {
		jobPassword = password;
	}

	/**
	 * COND=(code,operator) of the JOB statement, or EVEN/ONLY.
	 */
	public void setJobCond(Expression.RelationalOperator op, String code) {
		condHolder.setStepCond(op, code, null, null);
		jobCond = condHolder.stepCond;
	}

	public void add(StepCard step) {
		step.inJob = this;
		jobSteps.add(step);
	}

	public void add(ProcCard proc) {
		if (jobProcs == null) {
			jobProcs = new LinkedList<ProcCard>();
		}
		jobProcs.add(proc);
	}

	public void add(SetCard set) {
		if (jobSets == null) {
			jobSets = new LinkedList<SetCard>();
		}
		jobSets.add(set);
	}

	public void add(IncludeCard include) {
		if (jobIncludes == null) {
			jobIncludes = new LinkedList<IncludeCard>();
		}
		jobIncludes.add(include);
	}

	public void add(OutputCard output) {
		if (jobOutputs == null) {
			jobOutputs = new LinkedList<OutputCard>();
		}
		jobOutputs.add(output);
	}

	public void add(CNTLGroup group) {
		if (jobCntlGroups == null) {
			jobCntlGroups = new LinkedList<CNTLGroup>();
		}
		jobCntlGroups.add(group);
	}

	public void add(DDCard dd) {
		if (jobDDs == null) {
			jobDDs = new LinkedList<DDCard>();
		}
		// An unnamed DD continues a concatenation, so it is linked both ways with the DD added
		// just before it; an unnamed first DD has nothing to link to and stays unlinked.
		if (dd.ddName == null && !jobDDs.isEmpty()) {
			dd.concatenatedPrior = jobDDs.getLast();
			jobDDs.getLast().concatenatedNext = dd;
		}
		jobDDs.add(dd);
		// Only the named JOBLIB card is kept here; its concatenated cards are reached through
		// concatenatedNext, and a later JOBLIB card replaces this one.
		if ("JOBLIB".equals(dd.ddName)) {
			jobLib = dd;
		}
	}

	public StepCard findStep(String name) {
		for (StepCard sc : jobSteps) {
			// Case-insensitive, and the first matching step wins, as in findProc; findOutput and
			// findCntlGroup compare case-sensitively and need a non-null name.
			if (sc.stepName.equalsIgnoreCase(name)) {
				return sc;
			}
		}
		return null;
	}

	public ProcCard findProc(String name) {
		if (jobProcs != null) {
			for (ProcCard pc : jobProcs) {
				if (pc.procLabel.equalsIgnoreCase(name)) {
					return pc;
				}
			}
		}
		return null;
	}

	public OutputCard findOutput(String name) {
		if (jobOutputs != null) {
			for (OutputCard oc : jobOutputs) {
				if (name.equals(oc.outputName)) {
					return oc;
				}
			}
		}
		return null;
	}

	public CNTLGroup findCntlGroup(String label) {
		if (jobCntlGroups != null) {
			for (CNTLGroup cg : jobCntlGroups) {
				if (label.equals(cg.cntlLabel)) {
					return cg;
				}
			}
		}
		return null;
	}

	@Override
	public void generate(PrintStream ps, boolean asJCL) {
		// Only these JOB parameters are written; for example, name PAYROLL, accounting 123,
		// programmer OPS, class A and the defaults give //PAYROLL JOB
		// (123),'OPS',CLASS=A,MSGCLASS=A,MSGLEVEL=(1,1).
		ps.println("//" + jobName + " JOB (" + jobAcctinfo + "),'" + jobProgrammer + "',CLASS=" + jobClass
				+ ",MSGCLASS=" + jobMsgClass + ",MSGLEVEL=(" + jobMsglevel1 + "," + jobMsglevel2 + ")");
		if (jobProcs != null) {
			for (ProcCard pc : jobProcs) {
				pc.generate(ps, asJCL);
			}
		}
		if (jobSets != null) {
			for (SetCard sc : jobSets) {
				sc.generate(ps, asJCL);
			}
		}
		for (StepCard sc : jobSteps) {
			sc.generate(ps, asJCL);
			for (DDCard dd : sc.stepDDs) {
				dd.generate(ps, asJCL);
			}
		}
	}
}
