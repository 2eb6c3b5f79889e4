package com.welbenex.ebp;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A dataset a job holds (shared or exclusive) in this batch processor, and the table of all such
 * holds. Many jobs may share a dataset; an exclusive hold excludes every other job.
 */
public class Resource {

	public static enum LockType {
		SHR, EXC
	}

	public static enum Term {
		SHORT, LONG
	}

	/**
	 * The datasets of one job, by name.
	 */
	public static class ResourceGroup extends HashMap<String, Resource> {
		private static final long serialVersionUID = 1L;
	}

	/**
	 * Dataset name to its holders across all jobs; a name whose last holder goes is taken out, so
	 * a key means the dataset is held.
	 */
	private static final Map<String, List<Resource>> Held = new HashMap<String, List<Resource>>();

	private final String dsn;
	private LockType intent;
	private final int jobId;
	private final Term term;

	public Resource(String dsn, LockType intent, int jobId, Term term) {
		this.dsn = dsn;
		this.intent = intent;
		this.jobId = jobId;
		this.term = term;
	}

	public String getDSN() {
		return dsn;
	}

	public LockType getIntent() {
		return intent;
	}

	/**
	 * conflicts reads the intent live, so changing it on a held resource changes what it blocks at
	 * once.
	 */
	public void setIntent(LockType intent) {
		this.intent = intent;
	}

	private static boolean conflicts(String dsn, LockType intent, int jobId) {
		List<Resource> holders = Held.get(dsn);
		if (holders != null) {
			for (Resource r : holders) {
				// A job never conflicts with itself, and two shared holds never conflict.
				if (r.jobId != jobId && (intent == LockType.EXC || r.intent == LockType.EXC)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void hold(Resource r) {
		List<Resource> holders = Held.get(r.dsn);
		if (holders == null) {
			holders = new ArrayList<Resource>();
			Held.put(r.dsn, holders);
		}
		// Resource keeps Object's equals, so only the very same object counts as already there.
		if (!holders.contains(r)) {
			holders.add(r);
		}
	}

	/**
	 * Takes the hold r asks for when no other job's hold is in the way.
	 * @return true when held
	 */
	public static synchronized boolean canLockResource(Resource r) {
		if (conflicts(r.dsn, r.intent, r.jobId)) {
			return false;
		}
		// The hold is taken within the same synchronized call as the check, so no other job can
		// take the dataset in between.
		hold(r);
		return true;
	}

	public static synchronized void releaseResource(Resource r) {
		List<Resource> holders = Held.get(r.dsn);
		if (holders != null) {
			// Removal matches by identity; a new Resource for the same dataset and job is not
			// removed.
			holders.remove(r);
			if (holders.isEmpty()) {
				Held.remove(r.dsn);
			}
		}
	}

	public static synchronized void releaseAllResources(int jobId) {
		for (Iterator<List<Resource>> it = Held.values().iterator(); it.hasNext();) {
			List<Resource> holders = it.next();
			// Every hold of the job goes, on every dataset; datasets left with no holder leave the
			// table.
			holders.removeIf(r -> r.jobId == jobId);
			if (holders.isEmpty()) {
				it.remove();
			}
		}
	}

	/**
	 * @return true when the dataset cannot be held (another job holds it in the way), false when held
	 */
	public static synchronized boolean lockResource(String dsn, LockType type, int jobId) {
		// The answer is the reverse of canLockResource: true here means not held.
		if (conflicts(dsn, type, jobId)) {
			return true;
		}
		// Holds taken this way are always short term.
		hold(new Resource(dsn, type, jobId, Term.SHORT));
		return false;
	}

	public static synchronized boolean isLockedResource(String dsn) {
		return Held.containsKey(dsn);
	}

	public static synchronized void unlockResource(String dsn, int jobId) {
		List<Resource> holders = Held.get(dsn);
		if (holders != null) {
			// Removes every hold the job has on this dataset, shared or exclusive.
			holders.removeIf(r -> r.jobId == jobId);
			if (holders.isEmpty()) {
				Held.remove(dsn);
			}
		}
	}
}
