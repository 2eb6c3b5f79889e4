package com.welbenex.jcl;

import com.welbenex.ebp.JobInput;
import com.welbenex.ebp.JobOutput;

import java.io.PrintStream;

/**
 * What every job interpreter of the batch processor shares: the job's input and output, its working
 * folder, the step's process and the dialect of its job control language.
 */
public abstract class JobInterpreter {

	public static enum Dialects {
		ZOS, VSE
	}

	/**
	 * This field is static, so one start command is shared by every interpreter.
	 */
	protected static String ebpstartcommand = "";
	protected String workingDirectory;
	protected JobInput jobInput;
	protected JobOutput jobOutput;
	protected PrintStream msgPrintStream;
	protected Integer exitValue;
	protected boolean emptyJob;
	protected ProcessBuilder theProcessBuilder;
	protected Process theProcess;
	protected String jobName;
	protected String stepName;
	private Dialects dialect = Dialects.ZOS;

	public JobInterpreter(String workingdirectory, JobInput jobinput, JobOutput joboutput) {
		workingDirectory = workingdirectory;
		jobInput = jobinput;
		jobOutput = joboutput;
		// jobinput may be null. jobName is then null, and getJobId must not be called.
		jobName = jobinput == null ? null : jobinput.getJobName();
		stepName = "";
	}

	public Dialects getDialect() {
		return dialect;
	}

	public void setDialect(Dialects dialect) {
		this.dialect = dialect;
	}

	/**
	 * JCS decks (job type "JCS") are the VSE dialect, all others z/OS JCL.
	 */
	public static Dialects getDialect(String jobType) {
		// The match ignores case. A null jobType gives ZOS.
		return "JCS".equalsIgnoreCase(jobType) ? Dialects.VSE : Dialects.ZOS;
	}

	public int getJobId() {
		return jobInput.getJobId();
	}
}
