package com.welbenex.ecd.debug.core;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;
import org.eclipse.debug.core.DebugException;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.IBreakpoint;
import org.eclipse.debug.core.model.IStackFrame;
import org.eclipse.jdt.debug.core.IJavaLineBreakpoint;
import org.eclipse.jdt.debug.core.IJavaStackFrame;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.internal.debug.core.model.CDIStackFrame;

/**
 * Static services of the COBOL debug model: the SMAP files the compiler writes beside the
 * generated Java (<code>&lt;intermediate&gt;/&lt;class&gt;.java.smap</code>) and the mapping of Java
 * lines back to COBOL lines through them.
 * <p>
 * A line entry of the <code>*L</code> section reads
 * <code>cobolLine!charStart!charEnd[#fileId]:javaLine[,javaLineIncrement]~[statementType[!copyReplaceIndex]]</code>;
 * an entry without a file id keeps the one before. The <code>*F</code> section lists
 * <code>[+ ]id name</code> (with the path on the next line after a <code>+</code> entry). The
 * <code>@REPLACE</code> part of the <code>*D</code> section lists <code>index#text</code>.
 * <p>
 * The mapped line info is an int[10]: 0 file id, 1 COBOL line, 2 repeat count, 3 first Java
 * line, 4 Java lines per COBOL line, 5 char start, 6 char end, 7 statement type, 8 unused,
 * 9 copy/replace index.
 */
public class CDIDebugModel {

	public static final String SMAP_EXT = ".java.smap";

	/** Parsed SMAP files by path, with the modification time they were read at. */
	private static final HashMap<String, Smap> smaps = new HashMap<String, Smap>();

	/**
	 * modified is the file time when the file was parsed; the cached copy is reused only while the
	 * file time is the same.
	 */
	static class Smap {
		long modified;
		final List<int[]> lines = new ArrayList<int[]>();
		final HashMap<Integer, String> files = new HashMap<Integer, String>();
		final HashMap<Integer, String> replace = new HashMap<Integer, String>();
	}

	public static String getPluginIdentifier() {
		return "com.welbenex.ecd.debug";
	}

	/**
	 * Synchronized because the cache is shared. Returns null for a missing file or any parse
	 * error. A failed parse is not cached, so the next call tries again.
	 */
	static synchronized Smap getSmap(String smapPath) {
		if (smapPath == null)
			return null;
		File f = new File(smapPath);
		if (!f.isFile())
			return null;
		Smap s = smaps.get(smapPath);
		if (s != null && s.modified == f.lastModified())
			return s;
		s = new Smap();
		s.modified = f.lastModified();
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String section = "";
			String line;
			int fileId = 0;
			boolean inReplace = false;
			while ((line = br.readLine()) != null) {
				if (line.startsWith("*")) {
					// Sections are told apart by their first two characters; lines of other
					// sections are skipped.
					section = line.length() > 1 ? line.substring(0, 2) : line;
					continue;
				}
				if (section.equals("*F")) {
					String[] t = line.trim().split("\\s+");
					// For "+ 2 PROG.cbl" the id is the second token, and the path on the next line
					// replaces the name.
					if (line.startsWith("+")) {
						String path = br.readLine();
						s.files.put(Integer.valueOf(t[1]), path);
					} else if (t.length >= 2) {
						s.files.put(Integer.valueOf(t[0]), t[1]);
					}
				} else if (section.equals("*L")) {
					int[] info = parseLine(line, fileId);
					if (info != null) {
						// Carries the file id forward to following entries that have no "#".
						fileId = info[0];
						s.lines.add(info);
					}
				} else if (section.equals("*D")) {
					// Only the lines of the @REPLACE block are kept; any other @ block ends it.
					if (line.startsWith("@"))
						inReplace = line.startsWith("@REPLACE");
					else if (inReplace && line.indexOf('#') > 0)
						s.replace.put(Integer.valueOf(line.substring(0, line.indexOf('#')).trim()),
								line.substring(line.indexOf('#') + 1));
				}
			}
		} catch (IOException | RuntimeException e) {
			return null;
		}
		smaps.put(smapPath, s);
		return s;
	}

	/** One <code>*L</code> entry as line info, or null when it does not parse. */
	static int[] parseLine(String line, int previousFileId) {
		try {
			int[] info = new int[10];
			int colon = line.indexOf(':');
			// The tilde is searched only after the colon.
			int tilde = line.indexOf('~', colon);
			String in = line.substring(0, colon);
			String out = tilde < 0 ? line.substring(colon + 1) : line.substring(colon + 1, tilde);
			info[0] = previousFileId;
			int hash = in.indexOf('#');
			if (hash >= 0) {
				info[0] = Integer.parseInt(in.substring(hash + 1).trim());
				in = in.substring(0, hash);
			}
			String[] cob = in.split("!");
			info[1] = Integer.parseInt(cob[0].trim());
			// The repeat count is always 1 here, so each entry covers info[4] Java lines.
			info[2] = 1;
			info[5] = cob.length > 1 ? Integer.parseInt(cob[1].trim()) : -1;
			info[6] = cob.length > 2 ? Integer.parseInt(cob[2].trim()) : -1;
			String[] java = out.split(",");
			info[3] = Integer.parseInt(java[0].trim());
			// At least 1, so every entry covers a Java line.
			info[4] = java.length > 1 ? Math.max(1, Integer.parseInt(java[1].trim())) : 1;
			if (tilde >= 0 && tilde + 1 < line.length()) {
				String[] tail = line.substring(tilde + 1).split("!");
				if (tail[0].trim().length() > 0)
					info[7] = Integer.parseInt(tail[0].trim());
				if (tail.length > 1)
					info[9] = Integer.parseInt(tail[1].trim());
			}
			return info;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** The line info of the entry whose Java lines hold the given Java line, or null. */
	public static int[] getReverseMappedLine(String smapPath, int javaLine) {
		Smap s = getSmap(smapPath);
		if (s == null || javaLine < 0)
			return null;
		int[] best = null;
		for (int[] info : s.lines) {
			if (javaLine >= info[3] && javaLine < info[3] + info[4] * info[2]
					&& (best == null || info[3] >= best[3]))
				best = info;
		}
		// A copy, so callers cannot change the cached entry.
		return best == null ? null : best.clone();
	}

	public static int[] getReverseMappedLine(IJavaStackFrame frame, String smapPath) {
		try {
			return getReverseMappedLine(smapPath, frame.getLineNumber());
		} catch (DebugException e) {
			return null;
		}
	}

	public static int[] getReverseMappedLine(CDIStackFrame frame, String smapPath) {
		return getReverseMappedLine(frame.getJavaStackFrame(), smapPath);
	}

	public static int[] getReverseMappedLine(CDIStackFrame frame) {
		return getReverseMappedLine(frame.getJavaStackFrame(), frame.getSMAPSourcePath());
	}

	/**
	 * Maps the given Java line rather than the frame's current line.
	 */
	public static int[] getReverseMappedExceptionLine(IJavaStackFrame frame, String smapPath, int javaLine) {
		return getReverseMappedLine(smapPath, javaLine);
	}

	/**
	 * The first Java line of a COBOL line (of the given file id, any file when negative), or -1;
	 * with line 0, the first mapped Java line of the program.
	 */
	public static int getMappedJavaLine(String smapPath, int fileId, int cobolLine) {
		Smap s = getSmap(smapPath);
		if (s == null)
			return -1;
		int best = -1;
		// Keeps the smallest Java line among the matching entries.
		for (int[] info : s.lines)
			if ((fileId < 0 || info[0] == fileId) && (cobolLine == 0 || info[1] == cobolLine)
					&& (best < 0 || info[3] < best))
				best = info[3];
		return best;
	}

	/**
	 * The COBOL line of the END-PERFORM (statement type 4) closing the in-line PERFORM (type 5)
	 * on the given COBOL line, or -1.
	 */
	public static int getCobolEndInLinePerform(int cobolLine, String smapPath) {
		Smap s = getSmap(smapPath);
		if (s == null)
			return -1;
		// Stays -1 until the opening PERFORM is found. After that, only entries of the same file
		// count: each nested type 5 adds one, and the type 4 that brings the depth back to 0
		// closes it.
		int depth = -1;
		int fileId = -1;
		for (int[] info : s.lines) {
			if (depth < 0) {
				if (info[1] == cobolLine && info[7] == 5) {
					depth = 1;
					fileId = info[0];
				}
			} else if (info[0] == fileId) {
				if (info[7] == 5)
					depth++;
				else if (info[7] == 4 && --depth == 0)
					return info[1];
			}
		}
		return -1;
	}

	/** The text of a COPY REPLACING (or REPLACE) the mapped line came through, or null. */
	public static String getCopyReplaceInfo(IJavaStackFrame frame, String smapPath, int index) {
		Smap s = getSmap(smapPath);
		// An index of 0 or below means the line came through no COPY REPLACING.
		return s == null || index <= 0 ? null : s.replace.get(Integer.valueOf(index));
	}

	/** The path of a source file of the SMAP, by file id, or null. */
	public static String getSourcePath(String smapPath, int fileId) {
		Smap s = getSmap(smapPath);
		return s == null ? null : s.files.get(Integer.valueOf(fileId));
	}

	/** The file id of a source in the SMAP (by its path, else by its name), or -1. */
	public static int getFileId(String smapPath, String sourcePath) {
		Smap s = getSmap(smapPath);
		if (s == null)
			return -1;
		int byName = -1;
		// An exact absolute path returns at once. Of several name matches, the last in HashMap
		// iteration order is kept.
		for (java.util.Map.Entry<Integer, String> e : s.files.entrySet()) {
			if (new File(e.getValue()).getAbsoluteFile().equals(new File(sourcePath).getAbsoluteFile()))
				return e.getKey().intValue();
			if (new File(e.getValue()).getName().equals(new File(sourcePath).getName()))
				byName = e.getKey().intValue();
		}
		return byName;
	}

	/** The class name a SMAP file belongs to: the file name less <code>.java.smap</code>. */
	public static String getSourceFileName(String smapPath) {
		if (smapPath == null)
			return null;
		String name = new File(smapPath).getName();
		// "PROG.java.smap" gives PROG.
		return name.endsWith(SMAP_EXT) ? name.substring(0, name.length() - SMAP_EXT.length()) : name;
	}

	/**
	 * The SMAP file of the frame's class: in the intermediate folder of the launched project,
	 * else in one of the folders of the <code>SMAP_DIR</code> environment variable; null when
	 * there is none (the frame is not COBOL).
	 */
	public static String getSMAPSourcePath(IJavaStackFrame frame) {
		try {
			return getSMAPPath(frame.getLaunch().getLaunchConfiguration(), frame.getDeclaringTypeName());
		} catch (DebugException e) {
			return null;
		}
	}

	/** The SMAP file of a generated class for a launch (see {@link #getSMAPSourcePath}). */
	public static String getSMAPPath(ILaunchConfiguration config, String type) {
		if (type == null)
			return null;
		// Uses the simple class name: "a.b.PROG" gives PROG.java.smap.
		String name = type.substring(type.lastIndexOf('.') + 1) + SMAP_EXT;
		List<String> dirs = new ArrayList<String>();
		try {
			String projectName = config == null ? null
					: config.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, (String) null);
			if (projectName != null) {
				IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
				IResource intr = CobolCore.getFolderResource(project, CobolCore.getBuildIntermediateFolder(project));
				if (intr != null && intr.getLocation() != null)
					dirs.add(intr.getLocation().toOSString());
			}
		} catch (CoreException | RuntimeException e) {
		}
		String env = System.getenv("SMAP_DIR");
		if (env != null)
			for (String d : env.split(File.pathSeparator))
				dirs.add(d);
		// The first folder holding the file wins, and the project's intermediate folder is first.
		for (String d : dirs) {
			File f = new File(d, name);
			if (f.isFile())
				return f.getPath();
		}
		return null;
	}

	/** The workspace file of the COBOL source the frame is stopped in, or null. */
	public static IResource getSourceResource(IStackFrame frame) {
		if (!(frame instanceof CDIStackFrame))
			return null;
		CDIStackFrame cf = (CDIStackFrame) frame;
		int[] info = getReverseMappedLine(cf);
		String path = info == null ? null : getSourcePath(cf.getSMAPSourcePath(), info[0]);
		if (path == null)
			return null;
		File f = new File(path);
		// A relative path is resolved against the folder of the SMAP file.
		if (!f.isAbsolute())
			f = new File(new File(cf.getSMAPSourcePath()).getParentFile(), path);
		return ResourcesPlugin.getWorkspace().getRoot().getFileForLocation(new Path(f.getAbsolutePath()));
	}

	/** The COBOL line breakpoint carried out by the given Java line breakpoint, or null. */
	public static ICobolLineBreakpoint getExistingCobolBreakpoint(IJavaLineBreakpoint javaBreakpoint) {
		IBreakpoint[] bps = DebugPlugin.getDefault().getBreakpointManager().getBreakpoints(getPluginIdentifier());
		for (IBreakpoint bp : bps) {
			try {
				// A breakpoint whose attributes cannot be read is skipped; the search goes on.
				if (bp instanceof ICobolLineBreakpoint && javaBreakpoint.equals(((ICobolLineBreakpoint) bp).getJavaLineBreakpoint()))
					return (ICobolLineBreakpoint) bp;
			} catch (CoreException e) {
			}
		}
		return null;
	}
}
