package com.welbenex.ecd.ui.views;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;

/**
 * The record editor's open dataset, as far as the transform dialog uses it: the conversion of
 * the dataset into the output dataset whose control block the dialog has saved. The conversion
 * is the runtime's command-line <code>com.welbenex.ecs.util.Transform</code>, run in a child
 * JVM on the runtime's class path with a profile made for the run; its output goes to the log,
 * its counts to the three labels and any other line to the read label.
 */
public class RecordEditorView {

	/** The profile keys of the output's control block, and the DCB getters that give them. */
	private static final String[][] OUT_DCB_KEYS = { { "OUTFILE-ORIENT", "getOrientation" },
			{ "OUTFILE-FORMAT", "getRecordFormat" }, { "OUTFILE-PRIMARY-OFFSETS", "getKeyOffset" },
			{ "OUTFILE-PRIMARY-LENGTHS", "getKeyLength" }, { "OUTFILE-ALTKEY-OFFSETS", "getAltKeyOffsets" },
			{ "OUTFILE-ALTKEY-LENGTHS", "getAltKeyLengths" }, { "OUTFILE-ALTKEY-DUPS", "getAltKeyDuplicates" },
			{ "OUTFILE-ALTKEY-GROUPS", "getAltKeyGroups" }, { "OUTFILE-REC-MINIMUM", "getRecordMinimum" },
			{ "OUTFILE-REC-MAXIMUM", "getRecordMaximum" }, { "OUTFILE-REC-AVG", "getRecordAverage" },
			{ "OUTFILE-PROTOCOL", "getProtocol" }, { "OUTFILE-CHARSET", "getCharset" } };

	/** Set by the dialog's Stop button; ends the running conversion. */
	public volatile boolean stopConversionJob;

	private final String inDsnPath;
	private final URLClassLoader runtimeLoader;

	public RecordEditorView(String inDsnPath, URLClassLoader runtimeLoader) {
		this.inDsnPath = inDsnPath;
		this.runtimeLoader = runtimeLoader;
	}

	/**
	 * Starts the conversion in the background; records from..to (a count when to is 0, all when
	 * both are 0). The Start and Exit buttons are enabled again, and Stop disabled, when it ends.
	 * 
	 * @return false when it could not be started
	 */
	public boolean beginTransForm(final Label readLabel, final Label writeLabel, final Label dupsLabel,
			final Button start, final Button stop, final Button exit, String driverInfo, String[] sqlconnValues,
			String dsnName, String dsnPath, int recFrom, int recTo, final PrintWriter log) {
		// The flag is cleared first so that a Stop from an earlier run does not end this one at
		// once.
		stopConversionJob = false;
		final Process process;
		try {
			List<String> prof = new ArrayList<String>();
			prof.add("INFILE-DSNPATH:" + inDsnPath);
			prof.add("OUTFILE-DSNPATH:" + dsnPath);
			// recFrom 10 and recTo 20 give CONVERTRANGE:10-20. recTo 0 with recFrom 50 gives
			// CONVERTCOUNT:50. When both are 0 neither key is added, so every record is converted.
			if (recTo > 0)
				prof.add("CONVERTRANGE:" + recFrom + "-" + recTo);
			else if (recFrom > 0)
				prof.add("CONVERTCOUNT:" + recFrom);
			// Transform makes the output's control block anew from the profile: the layout is the
			// one the dialog has saved for the output.
			Class<?> dcbClass = runtimeLoader.loadClass("com.welbenex.ecs.isamsql.DCB");
			// The DCB is made by reflection through the runtime's loader, so the runtime classes
			// need not be on this plug-in's class path.
			Object dcb = dcbClass.getConstructor(String.class, String.class, boolean.class).newInstance(dsnName, dsnPath, false);
			for (String[] k : OUT_DCB_KEYS) {
				Object v = dcbClass.getMethod(k[1]).invoke(dcb);
				// Array values become text like "[a, b]". A null or empty value adds no key.
				if (v instanceof Object[])
					v = Arrays.toString((Object[]) v);
				if (v != null && !v.toString().isEmpty())
					prof.add(k[0] + ":" + v.toString().split(":")[0]);
			}
			if (sqlconnValues != null)
				for (String v : sqlconnValues)
					prof.add(v);
			// The profile is deleted when this JVM exits, not when the child ends, so it stays
			// readable for the whole run.
			File profFile = File.createTempFile("transform", ".prof");
			profFile.deleteOnExit();
			Files.write(profFile.toPath(), prof);
			StringBuilder cp = new StringBuilder();
			for (URL u : runtimeLoader.getURLs())
				cp.append(cp.length() > 0 ? File.pathSeparator : "").append(new File(u.toURI()).getPath());
			if (driverInfo != null && !driverInfo.isEmpty())
				cp.append(File.pathSeparator).append(driverInfo);
			// The child runs on the same Java installation as this workbench.
			ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp",
					cp.toString(), "com.welbenex.ecs.util.Transform", profFile.getPath());
			// Error output is merged into the one stream read below, so the child cannot block on
			// a full error pipe.
			pb.redirectErrorStream(true);
			process = pb.start();
		} catch (Exception e) {
			// A failure before the child starts is logged and reported as false. The buttons are
			// left unchanged.
			if (log != null)
				e.printStackTrace(log);
			return false;
		}
		final Display display = readLabel.getDisplay();
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
				String line;
				// Stop is seen only when the next line arrives or the output ends.
				while (!stopConversionJob && (line = r.readLine()) != null) {
					if (log != null)
						log.println(line);
					// Transform ends with its counts: "Records read:n", "Records written:n", "Duplicates :n"
					final boolean count = line.startsWith("Records ") || line.startsWith("Duplicates :");
					// A count line shows only what follows the first colon, so "Records
					// written:120" shows "120".
					final String shown = count ? line.substring(line.indexOf(':') + 1) : line;
					// "Records read" lines and any other line go to the read label.
					final Label label = line.startsWith("Records written:") ? writeLabel
							: line.startsWith("Duplicates :") ? dupsLabel : readLabel;
					// Labels are set on the UI thread, and a label disposed in the meantime is
					// skipped.
					display.asyncExec(() -> {
						if (!label.isDisposed())
							label.setText(shown);
					});
				}
			} catch (Exception e) {
				if (log != null)
					e.printStackTrace(log);
			}
			// The child is destroyed either way, which also ends it when Stop left it running.
			process.destroy();
			// The log is closed here, so the caller must not write to it after a successful start.
			if (log != null)
				log.close();
			display.asyncExec(() -> {
				if (!start.isDisposed()) {
					start.setEnabled(true);
					exit.setEnabled(true);
					stop.setEnabled(false);
				}
			});
		}, "Transform");
		// As a daemon, the thread does not keep the workbench JVM alive.
		t.setDaemon(true);
		t.start();
		return true;
	}
}
