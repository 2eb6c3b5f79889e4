package com.welbenex.ebp;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;

/**
 * Dataset holds across the batch processors of a plex, which share the folder named by
 * "ebp.plexdir": each hold is a file &lt;dsn&gt;#&lt;job name&gt;#&lt;job id&gt;#&lt;SHR|EXC&gt; there. Without
 * that setting this processor is alone and its own Resource table is all there is.
 */
public class EBPPlex {

	private static File plexDir() {
		String dir = EBP.getPropertyString("plexdir");
		if (dir == null || dir.isEmpty()) {
			return null;
		}
		File d = new File(EBP.replaceEnv(dir)[0]);
		d.mkdirs();
		// Null, as without the setting, when the folder cannot be made; holds then stay local.
		return d.isDirectory() ? d : null;
	}

	private static String owner(String jobName, int jobID) {
		return jobName + "#" + jobID;
	}

	/**
	 * Takes the holds of the job's datasets in the plex; none when one is in another job's way.
	 * @return true when held
	 */
	public static synchronized boolean Lock(String jobName, int jobID, Resource.ResourceGroup resources) {
		File dir = plexDir();
		if (dir == null) {
			return true;
		}
		String me = owner(jobName, jobID);
		// The OS lock on .lock makes checking and taking holds one step across processors; the
		// synchronized method does so inside this JVM, where a second overlapping lock on the same
		// file would throw.
		try (RandomAccessFile guard = new RandomAccessFile(new File(dir, ".lock"), "rw");
				FileLock held = guard.getChannel().lock()) {
			File[] existing = dir.listFiles();
			for (Resource r : resources.values()) {
				for (File f : existing == null ? new File[0] : existing) {
					String[] parts = f.getName().split("#");
					// A hold of this same job never blocks, and a conflict needs an exclusive hold
					// on one side; the length check passes over .lock and other files.
					if (parts.length == 4 && parts[0].equals(r.getDSN()) && !(parts[1] + "#" + parts[2]).equals(me)
							&& (r.getIntent() == Resource.LockType.EXC || "EXC".equals(parts[3]))) {
						return false;
					}
				}
			}
			for (Resource r : resources.values()) {
				// createNewFile leaves an existing hold file as it is.
				new File(dir, r.getDSN() + "#" + me + "#" + r.getIntent()).createNewFile();
			}
		} catch (IOException e) {
			// Holds taken before the failure are dropped again.
			Unlock(jobName, jobID);
			return false;
		}
		return true;
	}

	public static synchronized void Unlock(String jobName, int jobID) {
		File dir = plexDir();
		File[] files = dir == null ? null : dir.listFiles();
		if (files != null) {
			// The '#' on both sides keeps job 1 from matching job 12: "#PAY#1#" is not in
			// "DSN#PAY#12#SHR".
			String me = "#" + owner(jobName, jobID) + "#";
			for (File f : files) {
				if (f.getName().contains(me)) {
					f.delete();
				}
			}
		}
	}
}
