package com.welbenex.ebp;

import java.util.Arrays;
import java.util.List;

/**
 * A job group from ebp.properties ("ebp.jobgroup.&lt;name&gt;=JOBA,JOBB,..."): its jobs run in the
 * order listed, each once those before it have finished.
 */
public class JobGroup {

	private final String name;
	private final List<String> jobNames;

	public JobGroup(String name, String members) {
		this.name = name;
		this.jobNames = Arrays.asList(members.trim().split("\\s*,\\s*"));
	}

	public String getJobGroupName() {
		return name;
	}

	public boolean isContained(String jobName) {
		return jobNames.contains(jobName);
	}

	/**
	 * True when every job listed before this one has finished; a job before it that ended badly
	 * cancels this one.
	 */
	public boolean isReady(JobInput job) {
		for (String before : jobNames) {
			if (before.equals(job.getJobName())) {
				// Reaching the job itself means every job before it has finished.
				return true;
			}
			// A listed job that was never registered counts as not finished, so the ones after it
			// wait.
			boolean finished = false;
			for (JobInput other : EBP.findJob(before)) {
				if (other.isAborted() || other.isCanceled()) {
					job.setCanceled();
					return false;
				}
				finished |= other.isFinished();
			}
			if (!finished) {
				return false;
			}
		}
		// A job not in the list is ready only when every listed job has finished.
		return true;
	}
}
