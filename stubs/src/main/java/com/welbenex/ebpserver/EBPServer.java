package com.welbenex.ebpserver;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.welbenex.ebp.EBP;
import com.welbenex.ecs.exec.Version;

/**
 * Stand-in (stubs/) for the EBP job server that the COBOL IDE's job-server view
 * (com.welbenex.ecd.ui.views.JesServerView) talks to over HTTP; its code is not in the tree. It
 * serves /config, /list, /list?output=, /cancel, /restart and /purge on 127.0.0.1 and answers from
 * real job runs: each job is run, one at a time, by the JCL start
 * (java com.welbenex.ebp.EBP &lt;job.jcl&gt; &lt;working folder&gt;) in a child JVM, and its
 * output is read from its spool folder (EBP.getSpool()/JOBnnnnn: the message listing MSG and the
 * SYSOUT datasets step.dd.class).
 *   java -cp CP -Debp.home=HOME com.welbenex.ebpserver.EBPServer &lt;port&gt; &lt;working folder&gt; &lt;job.jcl&gt;...
 */
public class EBPServer {

	private static final Pattern JOBCARD = Pattern.compile("^//(\\S+)\\s+JOB\\b(?:.*?\\bCLASS=(\\w+))?.*$");
	private static final Pattern SPOOLED = Pattern.compile("JOB[0-9]{5}");

	private class Job {
		String id, name = "", cls = "", type, state = "QUEUED", message = "";
		File jcl, output;
		Date submitted = new Date(), initiated, completed;
		Process process;

		String describe() {
			String time = initiated == null ? "" : String.format(Locale.ROOT, "%.2f",
					((completed == null ? new Date() : completed).getTime() - initiated.getTime()) / 1000.0);
			String desc = String.join(",", id, name, cls, type, System.getProperty("user.name"), state, date(submitted),
					date(initiated), date(completed), time, message);
			// every field has a value: the view sorts on any column and split(",") drops empty trailing ones
			return desc.replaceAll(",(?=,|$)", ",-");
		}
	}

	private final HttpServer server;
	private final String workdir;
	private final Map<String, Job> jobs = new LinkedHashMap<String, Job>();
	private final LinkedBlockingQueue<Job> queue = new LinkedBlockingQueue<Job>();
	private int lastId;

	public EBPServer(int port, String workdir) throws IOException {
		this.workdir = workdir;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		Thread initiator = new Thread(this::initiate, "EBP initiator");
		initiator.setDaemon(true);
		initiator.start();
	}

	public static void main(String[] args) throws IOException {
		if (args.length < 2) {
			System.err.println("usage: java com.welbenex.ebpserver.EBPServer <port> <working folder> <job.jcl>...");
			System.exit(16);
		}
		EBPServer s = new EBPServer(Integer.parseInt(args[0]), args[1]);
		for (int i = 2; i < args.length; i++) {
			s.submit(new File(args[i]));
		}
	}

	public void stop() {
		server.stop(0);
	}

	private static String date(Date d) {
		return d == null ? "" : EBP.getDateTime(d);
	}

	private static Set<String> spooled() {
		String[] names = new File(EBP.getSpool()).list();
		Set<String> found = new HashSet<String>();
		for (String n : names == null ? new String[0] : names) {
			if (SPOOLED.matcher(n).matches()) {
				found.add(n);
			}
		}
		return found;
	}

	/** Queues a job deck under the number the spool gives next. */
	public synchronized String submit(File jcl) throws IOException {
		Job job = new Job();
		for (String n : spooled()) {
			lastId = Math.max(lastId, Integer.parseInt(n.substring(3)));
		}
		job.id = String.format("JOB%05d", ++lastId);
		job.jcl = jcl.getAbsoluteFile();
		job.type = jcl.getName().toLowerCase().endsWith(".jcs") ? "JCS" : "JCL";
		for (String card : Files.readAllLines(jcl.toPath(), StandardCharsets.ISO_8859_1)) {
			Matcher m = JOBCARD.matcher(card);
			if (m.matches()) {
				job.name = m.group(1);
				job.cls = m.group(2) == null ? "" : m.group(2);
				break;
			}
		}
		jobs.put(job.id, job);
		queue.add(job);
		return job.id;
	}

	/** The one initiator: runs the queued jobs in turn, each in a child JVM. */
	private void initiate() {
		while (true) {
			Job job;
			Set<String> before;
			try {
				job = queue.take();
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				if (!job.state.equals("QUEUED")) {
					continue;
				}
				before = spooled();
				job.initiated = new Date();
				job.completed = null;
				job.message = "";
				try {
					job.process = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
							"-cp", System.getProperty("java.class.path"), "-Debp.home=" + EBP.getHome(),
							"com.welbenex.ebp.EBP", job.jcl.getPath(), workdir).directory(new File(EBP.getHome()))
							.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.INHERIT).start();
				} catch (IOException e) {
					job.state = "FAILED";
					job.message = e.getMessage().replace(',', ';');
					job.completed = new Date();
					continue;
				}
				job.state = "RUNNING";
			}
			int rc;
			try {
				rc = job.process.waitFor();
			} catch (InterruptedException e) {
				return;
			}
			synchronized (this) {
				job.completed = new Date();
				List<String> made = new ArrayList<String>(spooled());
				made.removeAll(before);
				made.sort(null);
				File previous = job.output;
				job.output = made.isEmpty() ? null : new File(EBP.getSpool(), made.get(0));
				if (previous != null && !previous.equals(job.output)) {
					delete(previous);
				}
				if (job.state.equals("RUNNING")) {
					job.state = rc >= 32 ? "FAILED" : "COMPLETED";
				}
				job.message = String.format("RC=%04d", rc);
			}
		}
	}

	private static void delete(File f) {
		File[] inside = f.listFiles();
		for (File c : inside == null ? new File[0] : inside) {
			delete(c);
		}
		f.delete();
	}

	private static Map<String, String> query(String q) throws UnsupportedEncodingException {
		Map<String, String> params = new HashMap<String, String>();
		for (String p : q == null ? new String[0] : q.split("&")) {
			int eq = p.indexOf('=');
			params.put(URLDecoder.decode(eq < 0 ? p : p.substring(0, eq), "UTF-8"),
					eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
		}
		return params;
	}

	private static String xml(String text) {
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		String action = path.substring(path.lastIndexOf('/') + 1);
		Map<String, String> params = query(ex.getRequestURI().getRawQuery());
		String type = "text/xml";
		int status = 200;
		String body;
		synchronized (this) {
			Job job = jobs.get(params.containsKey("output") ? params.get("output") : params.get("job"));
			if (action.equals("config")) {
				body = "<config><builddate>" + xml(Version.getBuildDateTime()) + "</builddate><buildversion>" + Version.getMajor()
						+ "." + Version.getMinor() + "." + Version.getSubMinor() + "</buildversion></config>";
			} else if (action.equals("list") && !params.containsKey("output")) {
				StringBuilder sb = new StringBuilder("<jobs>");
				for (Job j : jobs.values()) {
					sb.append("<jobdesc>").append(xml(j.describe())).append("</jobdesc>");
				}
				body = sb.append("</jobs>").toString();
			} else if (job == null) {
				body = "<result><error>No such job: " + xml(String.valueOf(params.get("job"))) + "</error></result>";
				status = action.equals("list") ? 404 : 200;
			} else if (action.equals("list") && params.containsKey("dd")) {
				File f = dataset(job, params.get("step"), params.get("dd"));
				if (f == null) {
					status = 404;
					body = "No such output: " + params.get("step") + " " + params.get("dd");
				} else {
					body = new String(Files.readAllBytes(f.toPath()), StandardCharsets.ISO_8859_1);
				}
				type = "text/plain";
			} else if (action.equals("list")) {
				body = outputList(job);
			} else if (action.equals("cancel") && (job.state.equals("QUEUED") || job.state.equals("RUNNING"))) {
				if (job.process != null && job.process.isAlive()) {
					job.process.destroy();
				} else {
					job.completed = new Date();
				}
				job.state = "CANCELED";
				body = "<result><job>" + job.id + "</job><state>" + job.state + "</state></result>";
			} else if (action.equals("restart") && !job.state.equals("QUEUED") && !job.state.equals("RUNNING")) {
				job.state = "QUEUED";
				job.submitted = new Date();
				job.initiated = job.completed = null;
				job.message = "";
				queue.add(job);
				body = "<result><job>" + job.id + "</job><state>" + job.state + "</state></result>";
			} else if (action.equals("purge") && !job.state.equals("RUNNING")) {
				job.state = "PURGED";
				jobs.remove(job.id);
				if (job.output != null) {
					delete(job.output);
				}
				body = "<result><job>" + job.id + "</job><state>" + job.state + "</state></result>";
			} else {
				body = "<result><error>" + xml(action) + " is not possible for " + job.id + " (" + job.state + ")</error></result>";
			}
		}
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=ISO-8859-1");
		ex.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(bytes);
		}
	}

	/** The job's SYSOUT datasets (step.dd.class) in the order the steps wrote them. */
	private static List<File> sysouts(Job job) {
		File[] files = job.output == null ? null : job.output.listFiles(f -> f.getName().split("\\.").length >= 3);
		List<File> list = new ArrayList<File>(Arrays.asList(files == null ? new File[0] : files));
		list.sort(Comparator.comparingLong(File::lastModified).thenComparing(File::getName));
		return list;
	}

	private static String[] stepAndDD(File f) {
		String n = f.getName();
		int c = n.lastIndexOf('.'), d = n.lastIndexOf('.', c - 1);
		return new String[] { n.substring(0, d), n.substring(d + 1, c) };
	}

	private static File dataset(Job job, String step, String dd) {
		if (step == null || step.isEmpty()) {
			File msg = job.output == null ? null : new File(job.output, dd);
			return msg != null && msg.isFile() ? msg : null;
		}
		for (File f : sysouts(job)) {
			String[] sd = stepAndDD(f);
			if (sd[0].equals(step) && sd[1].equals(dd)) {
				return f;
			}
		}
		return null;
	}

	private static String outputList(Job job) {
		StringBuilder sb = new StringBuilder("<output><job>" + job.id + "</job>");
		if (job.output != null && new File(job.output, "MSG").isFile()) {
			sb.append("<msgddname>MSG</msgddname><msgdatasetname>").append(job.id).append(".MSG</msgdatasetname>");
		}
		String step = null;
		for (File f : sysouts(job)) {
			String[] sd = stepAndDD(f);
			if (!sd[0].equals(step)) {
				sb.append(step == null ? "" : "</step>").append("<step><name>").append(xml(sd[0])).append("</name>");
				step = sd[0];
			}
			sb.append("<dd><ddname>").append(xml(sd[1])).append("</ddname><datasetname>").append(xml(f.getName()))
					.append("</datasetname></dd>");
		}
		return sb.append(step == null ? "" : "</step>").append("</output>").toString();
	}
}
