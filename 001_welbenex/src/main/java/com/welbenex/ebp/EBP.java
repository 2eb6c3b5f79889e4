package com.welbenex.ebp;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The batch processor's settings and services that the job interpreter and the batch utilities
 * share. Settings come from ebp.properties (keys "ebp.&lt;name&gt;") in the folder named by the
 * environment variable ebppropdir, else by the system property ebp.home, else the working folder;
 * messages ("msg.&lt;id&gt;") from ebp_&lt;language&gt;_&lt;country&gt;.properties there or on the class path.
 */
public class EBP {

	public static boolean Loaded = false;

	private static Properties Config = new Properties();
	private static Properties Messages = null;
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
		try (InputStream in = new FileInputStream(getHome() + File.separator + "ebp.properties")) {
			props.load(in);
		} catch (IOException e) {
			// no settings file: every setting takes its default
		}
		Config = props;
		Messages = null;
		Loaded = true;
	}

	public static String getPropertyString(String name) {
		if (!Loaded) {
			ReloadConfig();
		}
		String value = Config.getProperty("ebp." + name);
		return value == null ? null : value.trim();
	}

	public static String getDateTime() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * Replaces ${NAME} and $NAME by the environment variable's value (empty when unset), then
	 * splits the result into its path-separated parts.
	 */
	public static String[] replaceEnv(String text) {
		Matcher m = ENVVAR.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			String value = System.getenv(m.group(1) != null ? m.group(1) : m.group(2));
			m.appendReplacement(sb, Matcher.quoteReplacement(value == null ? "" : value));
		}
		m.appendTail(sb);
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
		if (dsn.indexOf('.') > 0) {
			paths.add(dsn.replace('.', File.separatorChar));
		}
		return paths.toArray(new String[0]);
	}

	public static synchronized String getMessage(String msgid) {
		if (Messages == null) {
			Messages = new Properties();
			String locale = java.util.Locale.getDefault().getLanguage() + "_" + java.util.Locale.getDefault().getCountry();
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
		return msg == null ? "$HASP001E [missing " + msgid + " error message or message file]" : msg;
	}

	public static String log(boolean console, String msgid, Object... elements) {
		return log(console, null, msgid, elements);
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
