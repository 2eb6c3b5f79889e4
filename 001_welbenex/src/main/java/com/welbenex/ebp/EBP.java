package com.welbenex.ebp;

import com.welbenex.ecc.IRAC;
import com.welbenex.ecc.RACFactory;
import com.welbenex.jcl.JCLJobInterpreter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The batch processor's settings and services that the job interpreter and the batch utilities
 * share. Settings come from ebp.properties (keys "ebp.&lt;name&gt;") in the folder named by the
 * environment variable ebppropdir, else by the system property ebp.home, else the working folder
 * (without one there, the plain settings on the class path);
 * messages ("msg.&lt;id&gt;") from ebp_&lt;language&gt;_&lt;country&gt;.properties there or on the class path.
 */
public class EBP {

	/**
	 * False until ReloadConfig has run; every settings getter loads the settings first while it is
	 * false.
	 */
	public static boolean Loaded = false;
	/** Milliseconds between two looks at a running step. */
	public static int JobStepDelay = 50;
	/** The access check ("ebp.rac" names its IRAC class); null: no checks. */
	public static IRAC OurRAC = null;
	/** The group a job submitted by a step's internal reader runs under. */
	public static String USERROLE = "EBPUSER";

	/**
	 * The answers of submitJob (job, jobname, class, ...) and its inputs (class, hold, SYSUID, SYSGID).
	 */
	public static class ParmsDict extends HashMap<String, String> {
		private static final long serialVersionUID = 1L;
	}

	private static final List<JobInput> Jobs = new ArrayList<JobInput>();
	private static final AtomicLong UniqueId = new AtomicLong();
	/**
	 * Zero until the first nextJobId call, which then seeds it from "ebp.firstjobid" and the spool
	 * folder.
	 */
	private static int NextJobId = 0;

	private static Properties Config = new Properties();
	private static Properties Messages = null;
	/**
	 * Group 1 holds the name of the ${NAME} form and group 2 that of the bare $NAME form; \w ends
	 * a bare name at the first character that is not a letter, digit or underscore.
	 */
	private static final Pattern ENVVAR = Pattern.compile("\\$\\{(\\w+)\\}|\\$(\\w+)");

	public static String getHome() {
		String home = System.getenv("ebppropdir");
		if (home == null || home.isEmpty()) {
			home = System.getProperty("ebp.home", System.getProperty("user.dir"));
		}
		return home;
	}

	public static synchronized void ReloadConfig() {
		Properties props = new Properties();
		File f = new File(getHome(), "ebp.properties");
		// A readable file in the home folder wins over the class-path copy; with neither, in is
		// null and no setting is set.
		try (InputStream in = f.canRead() ? new FileInputStream(f) : EBP.class.getResourceAsStream("/ebp.properties")) {
			if (in != null) {
				props.load(in);
			}
		} catch (IOException e) {
			// no settings file: every setting takes its default
		}
		// The settings are swapped in whole, and the messages are dropped so the next getMessage
		// reads them again.
		Config = props;
		Messages = null;
		Loaded = true;
		String rac = getPropertyString("rac");
		// An empty "ebp.rac" means no checks, as an absent one does.
		OurRAC = rac == null || rac.isEmpty() ? null : RACFactory.getRAC(rac, null);
		try {
			// Integer.parseInt throws NumberFormatException on null as well, so a missing or
			// non-numeric setting keeps the current delay.
			JobStepDelay = Integer.parseInt(getPropertyString("jobstepdelay"));
		} catch (NumberFormatException e) {
			// keep the default
		}
	}

	/**
	 * Every setting's full name ("ebp.&lt;name&gt;").
	 */
	public static Set<String> getPropertyNames() {
		if (!Loaded) {
			ReloadConfig();
		}
		return Config.stringPropertyNames();
	}

	/**
	 * The default attributes of new datasets ("ebp.dcb.&lt;key&gt;", keys as in a .dcb file: dsorg,
	 * recfm, lrecl, blksize, charset, ...).
	 */
	public static Properties getDCBProperties() {
		Properties props = new Properties();
		for (String name : getPropertyNames()) {
			if (name.startsWith("ebp.dcb.")) {
				// substring(8) drops the "ebp.dcb." prefix, so "ebp.dcb.lrecl" becomes "lrecl".
				props.setProperty(name.substring(8), Config.getProperty(name).trim());
			}
		}
		return props;
	}

	public static String getPropertyString(String name) {
		if (!Loaded) {
			ReloadConfig();
		}
		String value = Config.getProperty("ebp." + name);
		return value == null ? null : value.trim();
	}

	public static String getDateTime() {
		return getDateTime(new Date());
	}

	public static String getDateTime(Date date) {
		// A new formatter is made per call because SimpleDateFormat instances are not meant to be
		// shared between threads.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(date);
	}

	public static Date getDateTimeRightNow() {
		return new Date();
	}

	public static long acquireUniqueId() {
		// Starts at 1 and never repeats within one run.
		return UniqueId.incrementAndGet();
	}

	/**
	 * Replaces the VSE dynamic-allocation partition mark "%%" of a dataset name by the partition
	 * ("ebp.partition", default BG).
	 */
	public static String replaceDynam(String dsn) {
		String partition = getPropertyString("partition");
		// With the default partition, "WORK.%%.TEMP" becomes "WORK.BG.TEMP".
		return dsn.replace("%%", partition == null || partition.isEmpty() ? "BG" : partition);
	}

	/**
	 * Splits a command line into words and expands each word holding * or ? into the matching
	 * files (sorted; relative to folder); a pattern that matches nothing stays as written.
	 */
	public static String[] shellFileExpand(String command, String folder) {
		List<String> out = new ArrayList<String>();
		// Trimming first keeps leading blanks from giving an empty first word; an empty command
		// still yields one empty word, which is skipped.
		for (String word : command.trim().split("\\s+")) {
			if (word.isEmpty()) {
				continue;
			}
			if (word.indexOf('*') < 0 && word.indexOf('?') < 0) {
				out.add(word);
				continue;
			}
			int slash = word.lastIndexOf('/');
			String dir = slash < 0 ? "" : word.substring(0, slash + 1);
			Path base = Paths.get(folder == null ? "." : folder).resolve(dir.isEmpty() ? "." : dir);
			List<String> matches = new ArrayList<String>();
			try (DirectoryStream<Path> ds = Files.newDirectoryStream(base, word.substring(slash + 1))) {
				for (Path p : ds) {
					matches.add(dir + p.getFileName());
				}
			} catch (IOException e) {
				// no such folder: the word stays
			}
			Collections.sort(matches);
			if (matches.isEmpty()) {
				out.add(word);
			} else {
				out.addAll(matches);
			}
		}
		return out.toArray(new String[0]);
	}

	/**
	 * The class a job goes to: the one asked for when its time limit (class.&lt;c&gt;.time, seconds)
	 * allows the job's time, else the first class that does.
	 * @return the class name, or "" when none fits
	 */
	public static String findAppropriateJobClass(String jobType, String className, int seconds) {
		JobClass asked = JobClass.find(className);
		// A class without a time limit takes any job.
		if (asked != null && (asked.getMaxTime() == null || asked.getMaxTime() >= seconds)) {
			return className;
		}
		// Classes are tried in the order "ebp.classes" lists them.
		for (String name : JobClass.names()) {
			Integer max = JobClass.find(name).getMaxTime();
			if (max == null || max >= seconds) {
				return name;
			}
		}
		return "";
	}

	public static JobGroup findJobGroup(String name) {
		String members = getPropertyString("jobgroup." + name);
		return members == null || members.isEmpty() ? null : new JobGroup(name, members);
	}

	public static synchronized void register(JobInput job) {
		Jobs.add(job);
	}

	/**
	 * The next job number: after the highest whose output is in the spool folder (at least
	 * "ebp.firstjobid", default 1).
	 */
	public static synchronized int nextJobId() {
		if (NextJobId == 0) {
			String first = getPropertyString("firstjobid");
			// A firstjobid that is not a number makes this throw.
			NextJobId = first == null ? 1 : Integer.parseInt(first);
			String[] spooled = new File(getSpool()).list();
			for (String name : spooled == null ? new String[0] : spooled) {
				// Only names of exactly JOB and five digits count, so the .jcl decks beside the
				// job folders are passed over. With JOB00041 there and firstjobid unset, the first
				// id is 42.
				if (name.matches("JOB[0-9]{5}")) {
					NextJobId = Math.max(NextJobId, Integer.parseInt(name.substring(3)) + 1);
				}
			}
		}
		// Later calls only count up; the spool folder is not looked at again.
		return NextJobId++;
	}

	public static synchronized LinkedList<JobInput> findJob(String jobName) {
		LinkedList<JobInput> found = new LinkedList<JobInput>();
		for (JobInput ji : Jobs) {
			// Every job of that name in the order registered; the list is new, so callers may walk
			// it without the lock.
			if (ji.getJobName().equals(jobName)) {
				found.add(ji);
			}
		}
		return found;
	}

	/**
	 * Takes the job off the queue.
	 */
	public static synchronized void cancelJob(JobInput job) {
		// The job is marked before it leaves the queue, so code that still holds it, such as a job
		// group's check, sees it canceled.
		job.setCanceled();
		Jobs.remove(job);
	}

	/**
	 * Lists the job as JCL (or XML) in its message listing.
	 */
	public static void generateJob(JobInput job, boolean asJCL) {
		JobOutput output = new JobOutput(getSpool(), job);
		new JCLJobInterpreter(getHome(), job, output).generate(asJCL);
		output.close();
	}

	/**
	 * The spool folder ("ebp.spool", default the temporary spool "ebp.tempspool"), below the home
	 * folder when relative.
	 */
	public static String getSpool() {
		String spool = getPropertyString("spool");
		if (spool == null || spool.isEmpty()) {
			spool = getPropertyString("tempspool");
		}
		// replaceEnv splits on the path separator; only the first part is used.
		spool = replaceEnv(spool == null ? "spool" : spool)[0];
		return new File(spool).isAbsolute() ? spool : getHome() + File.separator + spool;
	}

	/**
	 * Puts a job deck (from a step's internal reader) on the queue, held when dict's "hold" is yes.
	 * @return 0, with "job" and "jobname" in dict; 201 when dict's class is not a job class,
	 *         205 when the deck cannot be stored, 207 when the submitter may not use the class
	 */
	public static int submitJob(InputStream deck, ParmsDict dict, List<String> groups) {
		String cls = dict.get("class");
		// An absent or empty class is let through; only a named class must exist.
		if (cls != null && !cls.isEmpty() && JobClass.find(cls) == null) {
			return 201;
		}
		// Access is checked only when an access check is set and both a submitter id and a class
		// are given.
		if (OurRAC != null && dict.get("SYSUID") != null && cls != null && !cls.isEmpty()
				&& !OurRAC.Authorize(dict.get("SYSUID"), groups, IRAC.RESOURCETYPE_JOBCLASS, cls, IRAC.RESOURCERIGHT_SUBMIT)) {
			return 207;
		}
		// The id is taken before the deck is stored, so a failed store still uses up a number.
		int id = nextJobId();
		File spool = new File(getSpool());
		spool.mkdirs();
		File f = new File(spool, String.format("JOB%05d.jcl", id));
		String jobName = "";
		try {
			// The deck replaces any file of the same name already in the spool folder.
			Files.copy(deck, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
			try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(f)))) {
				String first = br.readLine();
				if (first != null && first.startsWith("//")) {
					// The job name is the first word after "//" on the first line: "//PAYROLL JOB
					// ..." gives PAYROLL; otherwise it stays empty.
					jobName = first.substring(2).split("\\s+")[0];
				}
			}
		} catch (IOException e) {
			dict.put("message", e.getMessage());
			return 205;
		}
		JobInput job = new JobInput(id, f.getPath(), "JCL");
		job.setJobName(jobName);
		if (cls != null) {
			job.setClassName(cls);
		}
		if (dict.get("SYSUID") != null) {
			job.setOwner(dict.get("SYSUID"), groups);
		}
		// Only "yes", in any case, holds the job; any other value or none queues it.
		if ("yes".equalsIgnoreCase(dict.get("hold"))) {
			job.setHeld();
		}
		register(job);
		dict.put("job", Integer.toString(id));
		dict.put("jobname", jobName);
		return 0;
	}

	/**
	 * The jobs on the queue that are neither held nor done.
	 */
	public static synchronized List<JobInput> queuedJobs() {
		List<JobInput> queued = new ArrayList<JobInput>();
		for (JobInput ji : Jobs) {
			// Canceled is a flag apart from the state, so it is checked on its own.
			if (!ji.isHeld() && !ji.isFinished() && !ji.isAborted() && !ji.isCanceled()) {
				queued.add(ji);
			}
		}
		return queued;
	}

	/**
	 * Runs one job to its end: checks and parses it, runs its steps and prints its output listing.
	 * @return the job's return code (the highest of its steps; 16 when it abended, 32 for a JCL error)
	 */
	public static int runJob(JobInput job, String workdir, PrintStream listing) {
		JobOutput output = new JobOutput(getSpool(), job);
		int rc;
		if (!JCLJobInterpreter.canThisRun(job)) {
			output.getPrintStream(job.getJobIdString(), "MSG").println(job.getLastMessage());
			// A held job that cannot run yet ends with 0 and stays held; any other refusal counts
			// as a JCL error.
			rc = job.isHeld() ? 0 : 32;
		} else {
			String tsd = JCLJobInterpreter.TempSpoolDir;
			// The temporary spool folder lies below home when relative, as the spool does.
			new File(new File(tsd).isAbsolute() ? tsd : getHome() + File.separator + tsd, "JOB" + job.getJobId()).mkdirs();
			JCLJobInterpreter interpreter = new JCLJobInterpreter(workdir, job, output);
			// True from scan means a JCL error.
			if (interpreter.scan()) {
				rc = 32;
			} else {
				interpreter.analyze();
				// A held job is parsed but its steps are not run.
				if (!job.isHeld()) {
					interpreter.execute();
				}
				Integer jobRC = interpreter.getReturnCode();
				// No return code counts as 0, a negative one as an abend (16).
				rc = jobRC == null ? 0 : jobRC < 0 ? 16 : jobRC;
			}
			interpreter.finish();
		}
		// 32 or more marks the job aborted, which cancels the jobs after it in a job group.
		if (rc >= 32) {
			job.setAborted();
		} else if (!job.isHeld()) {
			job.setFinished();
		}
		output.print(listing);
		output.close();
		return rc;
	}

	/**
	 * Runs a JCL job from the command line, then the jobs its steps submitted through the internal
	 * reader: EBP &lt;job.jcl&gt; [working folder] (a VSE JCS deck when its name ends in .jcs). Settings come from ebp.properties in the home folder
	 * (-Debp.home=...). Ends with the first job's return code.
	 */
	public static void main(String[] args) {
		if (args.length < 1) {
			System.err.println("usage: java com.welbenex.ebp.EBP <job.jcl> [working folder]");
			System.exit(16);
		}
		String workdir = args.length > 1 ? args[1] : System.getProperty("user.dir");
		ReloadConfig();
		JobInput job = new JobInput(nextJobId(), new File(args[0]).getAbsolutePath(),
				args[0].toLowerCase().endsWith(".jcs") ? "JCS" : "JCL");
		register(job);
		int rc = runJob(job, workdir, System.out);
		List<JobInput> done = new ArrayList<JobInput>();
		done.add(job);
		while (true) {
			List<JobInput> queued = queuedJobs();
			// Jobs already run are taken off so none runs twice; jobs that a run submits join the
			// queue and are picked up on a later pass.
			queued.removeAll(done);
			if (queued.isEmpty()) {
				break;
			}
			done.add(queued.get(0));
			runJob(queued.get(0), workdir, System.out);
		}
		// Only the first job's return code becomes the exit code.
		System.exit(rc);
	}

	/**
	 * Replaces ${NAME} and $NAME by the environment variable's value (empty when unset), then
	 * splits the result into its path-separated parts.
	 */
	public static String[] replaceEnv(String text) {
		Matcher m = ENVVAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			// An unset variable becomes empty: "$NOPE/x" gives "/x".
			String value = System.getenv(m.group(1) != null ? m.group(1) : m.group(2));
			// quoteReplacement keeps '$' and '\' in a value from being read as group references.
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
		// Where the path separator is ':', "a:b" gives "a" and "b"; text without one gives a
		// single part.
		return sb.toString().split(File.pathSeparator);
	}

	/**
	 * The names a dataset may have below a data library: the dataset name itself (left out with
	 * nodefault) and its qualifiers as nested folders.
	 */
	public static String[] alternativeDSNPaths(String dsn, boolean nodefault) {
		List<String> paths = new ArrayList<String>();
		if (!nodefault) {
			paths.add(dsn);
		}
		// A name that has no '.' or starts with one gets no folder form; "A.B.C" also gives A, B,
		// C as nested folders.
		if (dsn.indexOf('.') > 0) {
			paths.add(dsn.replace('.', File.separatorChar));
		}
		return paths.toArray(new String[0]);
	}

	public static synchronized String getMessage(String msgid) {
		if (Messages == null) {
			Messages = new Properties();
			String locale = java.util.Locale.getDefault().getLanguage() + "_" + java.util.Locale.getDefault().getCountry();
			// The default locale's file comes first, then the US English one; only the first one
			// found is loaded.
			for (String name : new String[] { "ebp_" + locale + ".properties", "ebp_en_US.properties" }) {
				File f = new File(getHome(), name);
				try (InputStream in = f.canRead() ? new FileInputStream(f) : EBP.class.getResourceAsStream("/" + name)) {
					if (in != null) {
						Messages.load(in);
						break;
					}
				} catch (IOException e) {
					// try the next
				}
			}
		}
		String msg = Messages.getProperty("msg." + msgid);
		// A missing message yields a placeholder holding the id, never null.
		return msg == null ? "$HASP001E [missing " + msgid + " error message or message file]" : msg;
	}

	public static String log(boolean console, String msgid, Object... elements) {
		return log(console, null, msgid, elements);
	}

	/**
	 * Formats the message for the answers of a job submission and keeps it in dict under "message".
	 */
	public static String log(ParmsDict dict, String msgid, Object... elements) {
		String msg = log(false, null, msgid, elements);
		dict.put("message", msg);
		return msg;
	}

	/**
	 * Formats the message and prints it to ps (when given) and, with console, to the console.
	 */
	public static String log(boolean console, PrintStream ps, String msgid, Object... elements) {
		String msg;
		try {
			msg = String.format(getMessage(msgid), elements);
		} catch (Exception e) {
			msg = getMessage(msgid);
		}
		if (console) {
			System.err.println(getDateTime() + " === " + msg);
		}
		if (ps != null) {
			ps.println(msg);
		}
		return msg;
	}
}
