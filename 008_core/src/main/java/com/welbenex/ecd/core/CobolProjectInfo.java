package com.welbenex.ecd.core;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectNature;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.Path;

/**
 * The COBOL nature of a project (<code>com.welbenex.ecd.core.cobolnature</code>) and what it
 * knows of its programs and copy files. Paths are file system paths; copy files are found from
 * the COPY statements of the programs in the COBOL source folder, resolved in the copy library
 * and source folders.
 */
public class CobolProjectInfo implements IProjectNature, ICobolProject {

	/**
	 * Matches COPY as a whole word, in any case, at the line start or after blanks, with the name
	 * optionally quoted. The name is lazy so that a closing period ends it: "COPY CUSTREC." gives
	 * CUSTREC, and "COPY 'A-B.cpy'." gives A-B.cpy.
	 */
	private static final Pattern COPY = Pattern.compile("(?i)(?:^|\\s)COPY\\s+[\"']?([A-Za-z0-9_$#@.-]+?)[\"']?(?:\\s|\\.\\s*$|\\.\\s|$)");

	private IProject project;

	public void configure() throws CoreException {
	}

	public void deconfigure() throws CoreException {
	}

	public IProject getProject() {
		return project;
	}

	public void setProject(IProject project) {
		this.project = project;
	}

	/**
	 * Null when the folder resource is missing or has no location on the local file system.
	 */
	private File folder(String workspacePath) {
		IResource r = CobolCore.getFolderResource(project, workspacePath);
		return r == null || r.getLocation() == null ? null : r.getLocation().toFile();
	}

	/** The COBOL program sources of the project (not the copy files). */
	public String[] getProgramsInProject() {
		List<String> l = new ArrayList<String>();
		File src = folder(CobolCore.getCobolSourceFolder(project));
		File[] files = src == null ? null : src.listFiles();
		if (files != null)
			for (File f : files) {
				String n = f.getName();
				String ext = n.lastIndexOf('.') < 0 ? "" : n.substring(n.lastIndexOf('.') + 1);
				if (f.isFile() && CobolCore.fileTypeExts.contains(ext) && !ext.equalsIgnoreCase("cpy"))
					l.add(f.getPath());
			}
		return l.toArray(new String[l.size()]);
	}

	public boolean isSourceInProject(String path) {
		for (String p : getProgramsInProject())
			if (new File(p).equals(new File(path)))
				return true;
		return false;
	}

	/** The copy files a program copies, directly or through other copy files. */
	public String[] getSourceCopyfiles(String program) {
		Set<String> found = new LinkedHashSet<String>();
		collectCopies(new File(program), found);
		return found.toArray(new String[found.size()]);
	}

	private void collectCopies(File source, Set<String> found) {
		List<String> lines;
		try {
			// ISO-8859-1 maps every byte to a character, so decoding never fails. A file that
			// cannot be read adds no copies.
			lines = Files.readAllLines(source.toPath(), StandardCharsets.ISO_8859_1);
		} catch (Exception e) {
			return;
		}
		for (String line : lines) {
			// A '*' or '/' in column 7 marks a fixed-format comment line.
			if (line.length() > 6 && (line.charAt(6) == '*' || line.charAt(6) == '/'))
				continue;
			Matcher m = COPY.matcher(line);
			// Only the first COPY on a line is taken.
			if (m.find()) {
				File copy = resolveCopy(m.group(1));
				// add returns false for a file already found, which stops the recursion, so copy
				// files that copy each other still terminate. The set keeps the order of
				// discovery.
				if (copy != null && found.add(copy.getPath()))
					collectCopies(copy, found);
			}
		}
	}

	private File resolveCopy(String name) {
		// The copy library is searched before the source folder. In each, the exact name is tried
		// first, then the name with each extension in fileTypeExts order.
		for (File dir : new File[] { folder(CobolCore.getCopylibFolder(project)), folder(CobolCore.getCobolSourceFolder(project)) }) {
			if (dir == null)
				continue;
			File f = new File(dir, name);
			if (f.isFile())
				return f;
			for (String ext : CobolCore.fileTypeExts) {
				f = new File(dir, name + "." + ext);
				if (f.isFile())
					return f;
			}
		}
		return null;
	}

	/** The programs that copy the given copy file. */
	public String[] getCopyfileSourcesAsStrings(String copyfile) {
		List<String> l = new ArrayList<String>();
		File cf = new File(copyfile);
		for (String prg : getProgramsInProject())
			for (String c : getSourceCopyfiles(prg))
				if (new File(c).equals(cf)) {
					l.add(prg);
					// Lists each program once, however many paths lead it to the copy file.
					break;
				}
		return l.toArray(new String[l.size()]);
	}

	public String[] getCopyfileSourcesAsStrings(IResource copyfile) {
		return copyfile.getLocation() == null ? new String[0] : getCopyfileSourcesAsStrings(copyfile.getLocation().toOSString());
	}

	public String[] getCopyfileSourcesAsStrings(IFile copyfile) {
		return getCopyfileSourcesAsStrings((IResource) copyfile);
	}

	/** The program most recently compiled (newest generated Java) that copies the file, or "". */
	public String getCopyFileLastCompileSrc(String copyfile) {
		String best = "";
		// A missing Java file gives time 0, which still beats -1, so a program is chosen whenever
		// any copies the file. On equal times the first one wins.
		long bestTime = -1;
		File java = folder(CobolCore.getJavaSourceFolder(project));
		for (String prg : getCopyfileSourcesAsStrings(copyfile)) {
			String n = new File(prg).getName();
			n = n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'));
			long t = java == null ? 0 : new File(java, n + ".java").lastModified();
			if (t > bestTime) {
				bestTime = t;
				best = prg;
			}
		}
		return best;
	}

	/** Whether the edited file is the program's source or one of its copy files. */
	public boolean isSourceofProg(String editorPath, String programPath) {
		if (new File(editorPath).equals(new File(programPath)))
			return true;
		for (String c : getSourceCopyfiles(programPath))
			if (new File(c).equals(new File(editorPath)))
				return true;
		return false;
	}

	/** The COBOL program a generated Java file was made from (same base name), or null. */
	public IResource getCobolFileResource(IResource javaFile) {
		// Compares base names case-insensitively; the first program that matches wins.
		String n = javaFile.getName();
		n = n.lastIndexOf('.') < 0 ? n : n.substring(0, n.lastIndexOf('.'));
		for (String prg : getProgramsInProject()) {
			String p = new File(prg).getName();
			if (p.substring(0, p.lastIndexOf('.')).equalsIgnoreCase(n))
				return project.getWorkspace().getRoot().getFileForLocation(new Path(prg));
		}
		return null;
	}
}
