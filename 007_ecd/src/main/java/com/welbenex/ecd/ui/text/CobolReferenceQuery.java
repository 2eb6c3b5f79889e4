/*
 * Builds the set of program entries from the given entries and from every program of each given
 * project. It scans each program and its copy files line by line for the word. Each match is added
 * to the result with its file, line and column.
 */
package com.welbenex.ecd.ui.text;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.search.ui.ISearchQuery;
import org.eclipse.search.ui.ISearchResult;

import com.welbenex.ecd.core.CobolCore;
import com.welbenex.ecd.core.CobolProjectInfo;

/**
 * Finds the lines of COBOL programs, and of the copy files they copy, that use a word (any
 * case, as a whole COBOL word). The programs are given as <code>project?path</code> entries
 * or as whole projects.
 */
public class CobolReferenceQuery implements ISearchQuery {

	private final String word;
	private final Set<String> projects;
	private final Set<String> programs;
	private final CobolReferenceResults result;
	private int scannedPrograms;
	private int referencesFound;

	public CobolReferenceQuery(String word, Set<String> projects, Set<String> programs) {
		this.word = word;
		this.projects = projects;
		this.programs = programs;
		this.result = new CobolReferenceResults(this);
	}

	public IStatus run(IProgressMonitor monitor) {
		// Results and counters are reset, so a rerun starts fresh.
		result.removeAll();
		scannedPrograms = 0;
		referencesFound = 0;
		// A LinkedHashSet keeps the given order and drops a program that is both listed and part
		// of a listed project.
		Set<String> todo = new LinkedHashSet<String>(programs);
		for (String name : projects) {
			IProject p = ResourcesPlugin.getWorkspace().getRoot().getProject(name);
			CobolProjectInfo info = CobolCore.getProjectInfo(p);
			if (info != null)
				for (String prg : info.getProgramsInProject())
					todo.add(name + "?" + prg);
		}
		// The match ignores case and may not touch a letter, digit or hyphen on either side. So
		// "CUST" matches "MOVE CUST" but not "CUST-ID" or "WS-CUST". Pattern.quote takes the word
		// literally.
		Pattern pattern = Pattern.compile("(?i)(?<![A-Za-z0-9-])" + Pattern.quote(word) + "(?![A-Za-z0-9-])");
		for (String entry : todo) {
			if (monitor.isCanceled())
				return Status.CANCEL_STATUS;
			// Splits at the first '?'; "P1?/src/a.cbl" gives project "P1" and program
			// "/src/a.cbl".
			String project = entry.substring(0, entry.indexOf('?'));
			String program = entry.substring(entry.indexOf('?') + 1);
			ProgramElement pe = new ProgramElement(new ProjectElement(project), new File(program).getName());
			List<String> files = new ArrayList<String>();
			files.add(program);
			CobolProjectInfo info = CobolCore.getProjectInfo(ResourcesPlugin.getWorkspace().getRoot().getProject(project));
			if (info != null)
				for (String c : info.getSourceCopyfiles(program))
					files.add(c);
			// Counts the program even if none of its files can be read.
			scannedPrograms++;
			for (String f : files) {
				FileElement fe = new FileElement(pe, f);
				List<String> lines;
				try {
					// ISO-8859-1 maps every byte to one character, so any file content reads
					// without a decoding error.
					lines = Files.readAllLines(new File(f).toPath(), StandardCharsets.ISO_8859_1);
				} catch (Exception e) {
					// An unreadable file is skipped, and the scan goes on with the next one.
					continue;
				}
				for (int i = 0; i < lines.size(); i++) {
					Matcher m = pattern.matcher(lines.get(i));
					// One line element is created, on the first match, and shared by all matches
					// on that line.
					LineElement le = null;
					while (m.find()) {
						if (le == null)
							le = new LineElement(fe, lines.get(i), i + 1);
						// The line is 1-based and the column is m.start(), 0-based. The length is
						// that of the matched text.
						result.addMatch(new CobolReferenceMatch(le, i + 1, m.start(), m.end() - m.start()));
						referencesFound++;
					}
				}
			}
		}
		return Status.OK_STATUS;
	}

	public String getLabel() {
		return "'" + word + "' -";
	}

	public int getScannedPrograms() {
		return scannedPrograms;
	}

	public int getReferencesFound() {
		return referencesFound;
	}

	public boolean canRerun() {
		return true;
	}

	public boolean canRunInBackground() {
		return true;
	}

	public ISearchResult getSearchResult() {
		return result;
	}
}
