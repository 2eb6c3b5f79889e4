/*
 * Carries one job through the batch processor: its fixed number, deck path and deck type, the
 * name, class and owner set at submission, and its queue state. EBP.submitJob and main create and
 * register it, runJob marks it finished or aborted, and queuedJobs and JobGroup.isReady read those
 * marks to decide what runs next. The interpreter stores working data in a per-job map between
 * canThisRun and the run, and save writes a summary file next to the deck.
 */
package com.welbenex.ebp;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * A job the batch processor holds: its deck, its state in the queue, and what the interpreter
 * remembers of it between canThisRun and the run.
 */
public class JobInput {

	/**
	 * Keys of the remembered-data map; each key holds one value, and a later remember replaces it.
	 */
	public static enum Remembered {
		ERRORLIST, CARD, PARSETREE, STATUS, JOBRESOURCES
	}

	/**
	 * A job is in exactly one of these states, and each setter overwrites the last one.
	 */
	private static enum State {
		QUEUED, HELD, FINISHED, ABORTED
	}

	private final int jobId;
	private final String jobDatasetPath;
	private final String jobType;
	private String jobName = "";
	private char jobMsgClass = 'A';
	private String className = "";
	private String lastMessage = "";
	private State state = State.QUEUED;
	/**
	 * Cancelling is kept outside State, so a cancelled job keeps its last state; queuedJobs
	 * therefore has to test both.
	 */
	private boolean canceled;
	private String ownerUser;
	private List<String> ownerGroups;
	private String suspendedStep;
	private Integer debugPort;
	/**
	 * An EnumMap rejects null keys, so remember or recall with a null key throws
	 * NullPointerException.
	 */
	private final Map<Remembered, Object> memory = new EnumMap<Remembered, Object>(Remembered.class);

	public JobInput(int jobId, String jobDatasetPath, String jobType) {
		this.jobId = jobId;
		this.jobDatasetPath = jobDatasetPath;
		this.jobType = jobType;
	}

	public int getJobId() {
		return jobId;
	}

	public String getJobIdString() {
		// Pads to five digits, for example jobId 42 gives "JOB00042", the name of the job's spool
		// folder.
		return String.format("JOB%05d", jobId);
	}

	public String getJobDatasetPath() {
		return jobDatasetPath;
	}

	public String getJobType() {
		return jobType;
	}

	public String getJobName() {
		return jobName;
	}

	public void setJobName(String jobName) {
		this.jobName = jobName;
	}

	public char getJobMsgClass() {
		return jobMsgClass;
	}

	public void setJobMsgClass(char msgClass) {
		jobMsgClass = msgClass;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public JobClass getJobClass() {
		// Builds a new JobClass on each call and returns null while className is still "" or is
		// not a listed class.
		return JobClass.find(className);
	}

	public String getLastMessage() {
		return lastMessage;
	}

	public void setLastMessage(String message) {
		lastMessage = message;
	}

	public void setQueued() {
		state = State.QUEUED;
	}

	public void setHeld() {
		state = State.HELD;
	}

	public boolean isHeld() {
		return state == State.HELD;
	}

	public void setFinished() {
		state = State.FINISHED;
	}

	public boolean isFinished() {
		return state == State.FINISHED;
	}

	public void setAborted() {
		state = State.ABORTED;
	}

	public boolean isAborted() {
		return state == State.ABORTED;
	}

	public void setCanceled() {
		canceled = true;
	}

	public boolean isCanceled() {
		return canceled;
	}

	public String getOwnerUser() {
		return ownerUser;
	}

	public List<String> getOwnerGroups() {
		return ownerGroups;
	}

	public void setOwner(String user, List<String> groups) {
		ownerUser = user;
		ownerGroups = groups;
	}

	public String getSuspendedStep() {
		return suspendedStep;
	}

	public boolean wasSuspended() {
		return suspendedStep != null && !suspendedStep.isEmpty();
	}

	public void setDebugPort(Integer port) {
		debugPort = port;
	}

	public void remember(Remembered what, Object value) {
		memory.put(what, value);
	}

	public Object recall(Remembered what) {
		return memory.get(what);
	}

	public void forget() {
		memory.clear();
	}

	/**
	 * Writes the job's queue entry (name, class, state, last message) beside its deck.
	 */
	public void save() {
		Properties p = new Properties();
		p.setProperty("jobname", jobName);
		p.setProperty("class", className);
		p.setProperty("msgclass", String.valueOf(jobMsgClass));
		p.setProperty("state", state.name());
		// Properties does not accept null values, so a null message is stored as an empty string.
		p.setProperty("message", lastMessage == null ? "" : lastMessage);
		// For a deck at spool/JOB00007.jcl, this writes spool/JOB00007.jcl.job, using the job id
		// string as the header comment.
		try (OutputStream out = new FileOutputStream(new File(jobDatasetPath + ".job"))) {
			p.store(out, getJobIdString());
		} catch (IOException e) {
			// A failed write is only reported on the console and leaves the job's state in memory
			// unchanged.
			EBP.log(true, "HCI250E", jobDatasetPath + ".job");
		}
	}
}
