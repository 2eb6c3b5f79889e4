package com.welbenex.ebp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.SequenceInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * A job's output: its spool folder (&lt;spool&gt;/JOBnnnnn) with the message listing (MSG) and the
 * SYSOUT datasets, and the datasets each step's standard input, output and error are joined to.
 */
public class JobOutput {

	/**
	 * A dataset joined to a step stream: one path for output, one or more read in order for input.
	 */
	private static class Dataset {
		final List<String> paths = new ArrayList<String>();
		final boolean mod;

		Dataset(String path, boolean input, boolean mod) {
			this.mod = mod;
			// Only input paths are split on '+': "a.txt+b.txt" reads a.txt then b.txt; an output
			// path is taken whole.
			for (String p : input ? path.split("\\+") : new String[] { path }) {
				paths.add(p);
			}
		}
	}

	private final File spoolDir;
	private final Map<String, Dataset> datasets = new HashMap<String, Dataset>();
	private final List<File> listing = new ArrayList<File>();
	private final Map<String, PrintStream> jobStreams = new HashMap<String, PrintStream>();
	private Dataset lastInput;
	private int returnCode;

	public JobOutput(String spool, JobInput job) {
		spoolDir = new File(spool, job.getJobIdString());
		spoolDir.mkdirs();
	}

	private static String key(String step, String dd) {
		// DD names are upper-cased, so "sysout" and "SYSOUT" name the same dataset; a null DD
		// gives the key "step.".
		return step + "." + (dd == null ? "" : dd.toUpperCase());
	}

	/**
	 * The job's own listings (such as MSG) stay open for the whole job; a step's dataset is opened
	 * anew (the step's pipe closes it).
	 * @return the stream, or null when nothing is allocated under that name
	 */
	public PrintStream getPrintStream(String stepOrJob, String dd) {
		Dataset ds = datasets.get(key(stepOrJob, dd));
		try {
			if (ds != null) {
				// Opened anew on each call, appending when mod and emptying the file otherwise;
				// the caller closes it.
				return new PrintStream(new FileOutputStream(ds.paths.get(0), ds.mod), true);
			}
			PrintStream ps = jobStreams.get(key(stepOrJob, dd));
			// Anything not allocated falls to a job listing named by the DD in the spool folder,
			// opened once and kept for the job.
			if (ps == null) {
				File f = new File(spoolDir, dd);
				// Opened to append, so a file already there keeps its lines.
				ps = new PrintStream(new FileOutputStream(f, true), true);
				jobStreams.put(key(stepOrJob, dd), ps);
				// Job listings go ahead of the SYSOUT datasets in the printout, the latest opened
				// first.
				listing.add(0, f);
			}
			return ps;
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	public InputStream getInputStream(String step, String dd) {
		Dataset ds = datasets.get(key(step, dd));
		if (ds == null) {
			return null;
		}
		List<InputStream> streams = new LinkedList<InputStream>();
		try {
			for (String p : ds.paths) {
				streams.add(new FileInputStream(p));
			}
		} catch (FileNotFoundException e) {
			// One missing file makes the whole input null.
			return null;
		}
		return new SequenceInputStream(Collections.enumeration(streams));
	}

	/**
	 * A SYSOUT dataset of the given class in the spool folder.
	 * @return true on failure
	 */
	public boolean allocateDataset(String step, String dd, String sysoutClass, boolean restarted) {
		// Step S1, DD SYSPRINT, class A gives the file S1.SYSPRINT.A.
		File f = new File(spoolDir, step + "." + dd + "." + sysoutClass.trim());
		try {
			// A restarted step keeps the file already there; otherwise the file starts empty.
			if (!restarted || !f.exists()) {
				Files.deleteIfExists(f.toPath());
				f.createNewFile();
			}
		} catch (IOException e) {
			return true;
		}
		// Joined with mod, so each getPrintStream appends rather than overwrites.
		datasets.put(key(step, dd), new Dataset(f.getPath(), false, true));
		// A file allocated again, as on a restart, is listed only once.
		if (!listing.contains(f)) {
			listing.add(f);
		}
		return false;
	}

	public String getDatasetPath(String step, String dd) {
		Dataset ds = datasets.get(key(step, dd));
		return ds == null ? null : ds.paths.get(0);
	}

	/**
	 * Joins a step's standard stream (SYSIN, SYSOUT, SYSERR) to a dataset; an input path may list
	 * several files joined by '+'.
	 * @return true on failure
	 */
	public boolean associateDataset(String step, String dd, String dsn, String path, boolean input, boolean mod) {
		if (path == null || path.isEmpty()) {
			return true;
		}
		Dataset ds = new Dataset(path, input, mod);
		datasets.put(key(step, dd), ds);
		if (input) {
			lastInput = ds;
		}
		return false;
	}

	/**
	 * Adds a dataset to the end of the input stream joined last.
	 */
	public void concatenateDataset(String dsn, String path) {
		if (lastInput != null) {
			// With no input stream joined before, the dataset is not added anywhere.
			lastInput.paths.add(path);
		}
	}

	public void deallocateDataset(String step, String dd) {
		datasets.remove(key(step, dd));
	}

	/**
	 * Lets go of the datasets of the given step (all steps when null).
	 */
	public void deallocateDatasets(String step) {
		// The "." after the step keeps step S1 from matching the datasets of S10.
		datasets.keySet().removeIf(k -> step == null || k.startsWith(step + "."));
	}

	public int getReturnCode() {
		return returnCode;
	}

	public void setReturnCode(int rc) {
		returnCode = rc;
	}

	/**
	 * Prints the message listing and then every SYSOUT dataset, each under a header line.
	 */
	public void print(PrintStream ps) {
		// Job listings are flushed first so the printout holds everything written to them.
		for (PrintStream s : jobStreams.values()) {
			s.flush();
		}
		for (File f : listing) {
			ps.println("---- " + f.getName());
			try {
				ps.write(Files.readAllBytes(f.toPath()));
			} catch (IOException e) {
				ps.println(EBP.log(false, "HCI250E", f.getPath()));
			}
		}
		ps.flush();
	}

	public void close() {
		for (PrintStream s : jobStreams.values()) {
			s.close();
		}
	}
}
